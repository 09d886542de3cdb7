/*
 * Sets up a Capital tab with only a title and icon; showing it does nothing.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialTabPane;

public class CapitalPane extends MaterialTabPane
{

	public CapitalPane()
	{
		setTitle("Capital");
		setIcon("/icons/money_bag-48.png");
	}

	@Override
	public void onPaneShown() {	}
	
}
