import javax.microedition.lcdui.Graphics;

/**
 * The collision shapes of one sprite frame or of every tile type: rectangles kept packed as
 * GameUtils.transformRect reads them (x and y signed bytes, width and height unsigned bytes), in
 * pixels from the owner's position, each with an attribute mask in active.
 */
public final class ShapeList {
    public int count;
    public int[] active = new int[0];
    private int[] rects = new int[0];

    /**
     * Appends a shape. Kind 0, the rectangle, is the only kind the data uses.
     */
    public final void add(int kind, int mask, int x, int y, int width, int height) {
        active = GameUtils.insertInts(active, count, 1);
        rects = GameUtils.insertInts(rects, count, 1);
        active[count] = mask;
        rects[count] = GameUtils.packRect(x, y, width, height);
        count++;
    }

    public final int getX(int i) {
        return (byte) (rects[i] >>> 24);
    }

    public final int getY(int i) {
        return (byte) (rects[i] >>> 16);
    }

    public final int getWidth(int i) {
        return (rects[i] >>> 8) & 0xFF;
    }

    public final int getHeight(int i) {
        return rects[i] & 0xFF;
    }

    public final ShapeList copy() {
        ShapeList list = new ShapeList();
        list.count = count;
        list.active = new int[count];
        list.rects = new int[count];
        System.arraycopy(active, 0, list.active, 0, count);
        System.arraycopy(rects, 0, list.rects, 0, count);
        return list;
    }

    /**
     * Applies one of the eight transform states of Sprite.TRANSFORMS about a centre given in 1/32
     * pixel.
     */
    public final void transform(int t, int centreX, int centreY) {
        for (int i = 0; i < count; i++) {
            rects[i] = GameUtils.transformRect(rects[i], centreX >> 5, centreY >> 5, t);
        }
    }

    /**
     * True when shape ia of a at (ax, ay) and shape ib of b at (bx, by) overlap and both are active;
     * with match set, their masks must also share a bit.
     */
    public static boolean collides(ShapeList a, int ia, int ax, int ay, ShapeList b, int ib, int bx, int by,
            boolean match) {
        if (a.active[ia] == 0 || b.active[ib] == 0 || (match && (a.active[ia] & b.active[ib]) == 0)) {
            return false;
        }
        int x1 = ax + a.getX(ia);
        int y1 = ay + a.getY(ia);
        int x2 = bx + b.getX(ib);
        int y2 = by + b.getY(ib);
        return x1 < x2 + b.getWidth(ib) && x2 < x1 + a.getWidth(ia)
                && y1 < y2 + b.getHeight(ib) && y2 < y1 + a.getHeight(ia);
    }

    public final void drawShape(Graphics g, int i, int x, int y, int colour) {
        g.setColor(colour);
        g.drawRect(x + getX(i), y + getY(i), getWidth(i) - 1, getHeight(i) - 1);
    }
}
