package com.lanteria.material.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes small JPEG copies of images.
 */
public class ImageScaler {

    /**
     * Reads an image and shrinks it to fit in width x height, keeping its proportions (smaller
     * images keep their size).
     *
     * @return the JPEG bytes, or null if the file cannot be read as an image
     */
    public static byte[] resizeImageFromFile(File file, int width, int height) {
        try {
            BufferedImage source = file == null ? null : ImageIO.read(file);
            if (source == null) {
                return null;
            }
            double scale = Math.min(1.0, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));

            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(scaled, "jpg", out) ? out.toByteArray() : null;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
