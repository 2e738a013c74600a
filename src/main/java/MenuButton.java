import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog's text box: lays a text out in lines that fit its width in the current font and draws
 * them with GameUtils.drawAlignedString. The line shown stays until the player confirms it.
 */
public final class MenuButton {
    /** The dialog's confirm keys: select, right, 5 and 6. */
    private static final int CONFIRM_KEYS = 295008;

    public int textHeight;
    private final int alignment;
    private final int width;
    private final int height;
    private final int fillColor;
    private final int outlineMask;
    private final int outlineColor;
    private final int lineSpacing;
    private String[] lines = new String[0];

    public MenuButton(int alignment, int width, int height, int fillColor, int outlineMask, int outlineColor,
            int lineSpacing) {
        this.alignment = alignment;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.outlineMask = outlineMask;
        this.outlineColor = outlineColor;
        this.lineSpacing = lineSpacing;
    }

    /**
     * Breaks text at its '\n' and wherever the next word would pass the width, then sets
     * textHeight to the height of the lines.
     */
    public final void setText(String text) {
        Vector out = new Vector();
        String[] paragraphs = GameUtils.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            String[] words = GameUtils.split(paragraphs[p], ' ');
            for (int w = 0; w < words.length; w++) {
                String joined = line.length() == 0 ? words[w] : line + " " + words[w];
                if (line.length() > 0 && GameUtils.stringWidth(joined) > width) {
                    out.addElement(line);
                    joined = words[w];
                }
                line = joined;
            }
            out.addElement(line);
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        textHeight = lines.length * GameUtils.fontHeight + (lines.length - 1) * lineSpacing;
    }

    public final void drawText(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            GameUtils.drawAlignedString(g, lines[i], fillColor, outlineColor, x,
                    y + i * (GameUtils.fontHeight + lineSpacing), width, GameUtils.fontHeight, outlineMask, alignment);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True in the frame the player presses a confirm key.
     */
    public final boolean isDone() {
        return GameEngine.isPressed(CONFIRM_KEYS);
    }
}
