package com.lanteria.material.components;

import java.io.InputStream;
import java.util.Map;

import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A flat round button that shows an icon: a text glyph picked by icon name, or an image loaded
 * from the classpath. Without a colour it is transparent with a grey glyph; with one it is a
 * circle of that colour with a white glyph.
 */
public class MaterialIconButton extends Button {
    private static final Map<String, String> GLYPHS = Map.of(
            "ic_close", "\u2715",
            "ic_edit", "\u270E",
            "ic_delete", "\u2716",
            "ic_more_vert", "\u22EE",
            "ic_save", "\u2714",
            "ic_plus", "+",
            "ic_search", "\u26B2",
            "ic_plus_box", "\u229E",
            "ic_color_edit", "\u25D0");

    private MaterialColor color;

    /** @param iconName an icon name such as "ic_close"; an unknown or empty name shows nothing */
    public MaterialIconButton(String iconName) {
        setMaterialIcon(iconName);
        updateStyle();
    }

    /** Shows the glyph of the named icon, replacing any previous icon. */
    public void setMaterialIcon(String iconName) {
        setGraphic(null);
        setText(glyph(iconName));
    }

    /**
     * Shows the image at the classpath path, such as "/icons/ic_exit_48.png". A missing or
     * unreadable image leaves the button without an icon.
     */
    public void setIcon(String resourcePath) {
        setText("");
        setGraphic(null);
        try (InputStream in = MaterialIconButton.class.getResourceAsStream(resourcePath)) {
            if (in != null) {
                Image image = new Image(in);
                if (!image.isError()) {
                    ImageView view = new ImageView(image);
                    view.setFitWidth(24);
                    view.setFitHeight(24);
                    view.setPreserveRatio(true);
                    setGraphic(view);
                }
            }
        } catch (Exception e) {
            setGraphic(null);
        }
    }

    public void setColorCode(MaterialColor color) {
        this.color = color;
        updateStyle();
    }

    /** Same as setOnAction. */
    public void setOnClick(EventHandler<ActionEvent> handler) {
        setOnAction(handler);
    }

    /** The colour set with setColorCode, or null. */
    MaterialColor getColorCode() {
        return color;
    }

    void updateStyle() {
        String background = color == null ? "transparent" : color.getStandardWebCode();
        String fill = color == null ? "rgba(0,0,0,0.54)" : "white";
        setStyle("-fx-background-color: " + background + "; -fx-background-radius: 20; -fx-text-fill: " + fill + "; "
                + "-fx-font-size: 16px; -fx-min-width: 40; -fx-min-height: 40; -fx-max-width: 40; -fx-max-height: 40; "
                + "-fx-padding: 0; -fx-cursor: hand;");
    }

    /** The text glyph of an icon name, or "" when the name is unknown. */
    static String glyph(String iconName) {
        return iconName == null ? "" : GLYPHS.getOrDefault(iconName, "");
    }
}
