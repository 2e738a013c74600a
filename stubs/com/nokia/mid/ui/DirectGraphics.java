/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It keeps the members
 * the game calls: fillPolygon blends an ARGB colour into the polygon's pixels, and drawImage draws
 * an image flipped and rotated (counter-clockwise degrees) through MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    /** MIDP transforms for 0, 90, 180 and 270 degrees counter-clockwise, without and with a mirror. */
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon (even-odd rule, pixel centres) with argb, blended by its alpha byte.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        // Only the part inside the clip is worked out.
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
        int width = maxX - minX;
        int height = maxY - minY;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        double[] crossings = new double[nPoints];
        for (int row = 0; row < height; row++) {
            // Where the edges cross this row's pixel centres; pixels between pairs are inside.
            double y = minY + row + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                if ((yi > y) != (yj > y)) {
                    crossings[count++] = (xj - xi) * (y - yi) / (yj - yi) + xi;
                }
            }
            Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(0, (int) Math.ceil(crossings[k] - minX - 0.5));
                int to = Math.min(width, (int) Math.ceil(crossings[k + 1] - minX - 0.5));
                if (from < to) {
                    Arrays.fill(pixels, row * width + from, row * width + to, argb);
                }
            }
        }
        // An image with alpha is blended where it is drawn.
        g.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws img at (x, y) with the anchor, after the flips and the rotation in manipulation.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int degrees = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // A vertical flip is a horizontal one turned by 180 degrees.
            mirror = !mirror;
            degrees += 180;
        }
        int quarter = (degrees / 90) & 3;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), (mirror ? MIRRORED : PLAIN)[quarter], x, y, anchor);
    }
}
