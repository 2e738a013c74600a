import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A growing list of images, drawn by index; transforms 0 to 7 are those of GameUtils.flagTable.
 */
public final class ImageBank {
    private Image[] images = new Image[0];

    public final void add(Image image) {
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = image;
        images = grown;
    }

    public final Image getImage(int i) {
        return images[i];
    }

    public final int getWidth(int i) {
        return images[i].getWidth();
    }

    public final int getHeight(int i) {
        return images[i].getHeight();
    }

    public final void draw(Graphics g, int i, int x, int y) {
        g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int i, int x, int y, int transform) {
        drawDirect(g, i, x, y, transform);
    }

    public final void drawDirect(Graphics g, int i, int x, int y, int transform) {
        GameUtils.drawImageAligned(g, images[i], x, y, 0, 0, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws image i aligned by anchor inside the box at (x, y) of width by height.
     */
    public final void drawRegion(Graphics g, int i, int x, int y, int width, int height, int transform, int anchor) {
        GameUtils.drawImageAligned(g, images[i], x, y, width, height, transform, anchor);
    }
}
