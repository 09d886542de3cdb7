/*
 * Displays the bundled progress.gif animation scaled to a 38 by 38 pixel box.
 */
package com.lanteria.pos;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ProgressCircle extends ImageView{
	
	public ProgressCircle(){
		super(new Image("/com/lanteria/pos/resources/images/progress.gif"));
		this.setFitWidth(38);
		this.setFitHeight(38);
	}
	
}
