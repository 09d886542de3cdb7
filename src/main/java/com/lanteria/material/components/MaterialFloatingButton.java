package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

/**
 * A raised round action button with a white icon on a coloured circle, 56 px across or 40 px in
 * its mini size.
 */
public class MaterialFloatingButton extends MaterialIconButton {
    private boolean mini;

    public MaterialFloatingButton(String iconName) {
        super(iconName);
    }

    public void setMini(boolean mini) {
        this.mini = mini;
        updateStyle();
    }

    @Override
    void updateStyle() {
        MaterialColor color = getColorCode() != null ? getColorCode() : MaterialColor.material.INDIGO;
        int size = mini ? 40 : 56;
        setStyle("-fx-background-color: " + color.getStandardWebCode() + "; -fx-background-radius: " + size / 2 + "; "
                + "-fx-text-fill: white; -fx-font-size: " + (mini ? 16 : 22) + "px; -fx-padding: 0; -fx-cursor: hand; "
                + "-fx-min-width: " + size + "; -fx-min-height: " + size + "; -fx-max-width: " + size + "; -fx-max-height: " + size + "; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 6, 0, 0, 2);");
    }
}
