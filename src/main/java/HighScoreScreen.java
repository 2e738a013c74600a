/*
 * Shows a high score table, and first, when a new score earned a row, a letter grid for entering a
 * name. Scores and names live in GameEngine's stats and names, addressed through scoreOffset,
 * nameOffset and newScoreIndex. init draws the static parts once into an offscreen image; paint
 * copies it and adds the pulsing highlight or cursor; update handles keys and leaves through
 * requestScreen or requestOverlay. Entering a name can end with requestOverlay(0), whose setMode
 * and init redraw this same screen as the table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the high score table and the name entry for a new high score.
 */
public final class HighScoreScreen implements Scene {
	/**
	 * colors of the letter grid squares.
	 */
	private static final int[] stripeColors = new int[] {
		0xFF222222, 0xFF111111};
	/**
	 * Y location of the entered name
	 */
	private static final int hintY = GameUtils.maxHeight - 36;
	/**
	 * height of the area for the first hint text
	 */
	private static final int titleHeight = GameUtils.maxHeight;
	/**
	 * height of the area for the second hint text
	 */
	private static final int footerHeight = GameUtils.maxHeight;
	/**
	 * highscore row background colors.
	 */
	private static final int[] rowBackground = new int[] {
		0xFF000000, 0xFF333333, 0xFF000000, 0xFF333333,
		0xFF000000};
	/**
	 * height of the area for the text below the table
	 */
	private static final int buttonHeight = GameUtils.maxHeight;
	/**
	 * whether the labels have been loaded
	 */
	private static boolean highscoresLoaded = false;
	/**
	 * whether to go to another screen after the name is entered
	 */
	private static boolean returnToMenu;
	/**
	 * screen requested when leaving
	 */
	private static int menuIndex = 2;
	/**
	 * number of rows in the table
	 */
	private static int rowCount;
	/**
	 * first stat index of the scores
	 */
	private static int scoreOffset;
	/**
	 * first index of the names
	 */
	private static int nameOffset;
	/**
	 * stat index of the new score
	 */
	private static int newScoreIndex;
	/**
	 * whether the new score is cleared when the table is shown
	 */
	private static boolean newScore;
	/**
	 * whether scores are shown as times
	 */
	private static boolean formatText;
	/**
	 * row of the new score, or -1
	 */
	private static int selectedRow = -1;
	/**
	 * Static, so the mode left by one instance carries into the next, whose constructor calls init
	 * with it; 1 is name entry, 0 the table.
	 */
	private static int screenMode = 1;
//	0 : 通常の画面で一覧を表示。
//	1 : 入力画面(新記録が出来た場合)。
	/**
	 * selected column of the letter grid
	 */
	private int cursorX = 0;
	/**
	 * selected row of the letter grid
	 */
	private int cursorY = 0;
	/**
	 * Offscreen image of the whole column, drawn once per init; paint copies it each frame instead
	 * of redrawing every string.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * the name being entered
	 */
	private StringBuffer nameBuffer;
	/**
	 * translatable labels
	 */
	private static String[] labels;

    /**
     * Labels come from the first resource of highscore.pak, UTF-8 decoded and split on newlines;
     * the static flag loads them once per run, and indices 0 to 5 are used, so at least six lines
     * are needed.
     */
    private void loadLabels() {
        if(highscoresLoaded) {
			return;
        }
        highscoresLoaded = true;

        GameUtils.loadResourceTable("/highscore.pak");
        labels = GameUtils.split(GameUtils
                .decodeUtf8(GameUtils.copyResource(0)), '\n');
        GameUtils.clearResources();
	}

	public HighScoreScreen() {
		init();
	}

	public final void setMode(int mode) {
		screenMode = mode;
	}

	public final void init() {
		loadLabels();
		// create backbuffer in which to create the scores text.
		buffer = Image.createImage(176, GameUtils.maxHeight);
		bufferGraphics = buffer.getGraphics();
		switch (screenMode) {
		// 1 : 入力画面(新記録が出来た場合)。
		case 1:
			// With no row earned (selectedRow below 0) this case skips its break, switches to the
			// table mode and falls through into case 0.
			if (selectedRow >= 0) {
				// shift the other entries down
				for (int i = rowCount - 1; i > selectedRow; i--) {
					// Moves the rows below selectedRow down by one and drops the last: rowCount 5,
					// selectedRow 2 copies row 3 into 4, then row 2 into 3, freeing row 2. Walking
					// from the bottom keeps each row from being overwritten before it is copied.
					GameEngine.setStat(scoreOffset + i, GameEngine.getStat(scoreOffset
                            + i - 1));
					GameEngine.setName(nameOffset + i, GameEngine.getName(nameOffset + i
                            - 1));
				}
				// put the new score into its row
				GameEngine.setStat(scoreOffset + selectedRow, GameEngine.getStat(newScoreIndex));

				// new name
				nameBuffer = new StringBuffer("");

				// create the text here so we don't do it every frame...
				// the header
				bufferGraphics.setColor(stripeColors[0]);
				bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

				GameUtils.setFontSize(16);
				GameUtils.drawAlignedString(bufferGraphics, labels[0], 0xFF00FF00,
                        0xFFFFFFFF, 0, 0, 176, 30, 0,
                        Graphics.HCENTER | Graphics.VCENTER);

				String htxt;

				if (formatText) {
					htxt = GameUtils.formatTime(GameEngine.getStat(newScoreIndex));
				} else {
					htxt = String.valueOf(GameEngine.getStat(newScoreIndex));
				}

				GameUtils.setFontSize(16);
				GameUtils.drawAlignedString(bufferGraphics, htxt, 0xFF00FF00, 0xFFFFFFFF,
                        0, 32, 176, 26, 0,
                        Graphics.HCENTER | Graphics.VCENTER);

				// letter grid
				for (int x = 0; x < 7; x++) {
					for (int y = 0; y < 4; y++) {
						bufferGraphics.setColor(stripeColors[(x + y) % 2]);

						bufferGraphics.fillRect(32 + (x * 16), 50 + (y * 16), 16, 16);

						// 7 columns by 4 rows give 28 cells for 26 letters; index x + 7y maps to
						// 'A' + index and the last two cells stay empty. update uses the same
						// index to turn the cursor into a letter.
						int txi = x + (y * 7);

						if (txi >= 26) {
							continue;
						}

						GameUtils.setFontSize(16);
						GameUtils.drawAlignedString(bufferGraphics, new StringBuffer()
                                .append((char)(65 + txi)).toString(), 0xFF00FF00,
                                0xFFFFFFFF, 32 + (x * 16), 50 + (y * 16), 16, 16, 0,
                                Graphics.HCENTER | Graphics.VCENTER);
					}
				}

				GameUtils.setFontSize(8);
				GameUtils.drawAlignedString(bufferGraphics, labels[1], 0xFF00FF00, 0xFFFFFFFF,
                        0, 0, 176, titleHeight, 0,
                        Graphics.BOTTOM | Graphics.LEFT);

				GameUtils.setFontSize(8);
				GameUtils.drawAlignedString(bufferGraphics, labels[2], 0xFF00FF00, 0xFFFFFFFF,
                        0, 0, 176, footerHeight, 0,
                        Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			// Reached only when no row was earned; from here update and paint treat the screen as
			// the table.
			screenMode = 0;
		// 0 : 通常の画面で一覧を表示。
		case 0:
			// clear the new score
			if (newScore) {
				GameEngine.setStat(newScoreIndex, 0);
			}
			// create the text here so we don't do it every frame...
			// the header
			bufferGraphics.setColor(stripeColors[0]);
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

			GameUtils.setFontSize(0);
			GameUtils.drawAlignedString(bufferGraphics, labels[3], 0xFF00FF00, 0xFFFFFFFF, 0,
                    0, 176, 30, 0, Graphics.HCENTER | Graphics.VCENTER);

			// the rows for each high score
			for (int i = 0; i < rowCount; i++) {
				// rowBackground has five entries, so rowCount must not exceed 5; rows are 28
				// pixels tall from y 31.
				bufferGraphics.setColor(rowBackground[i]);
				bufferGraphics.fillRect(1, 31 + (i * 28), 174, 28);

				GameUtils.setFontSize(0);
				GameUtils.drawAlignedString(bufferGraphics,
                        GameEngine.getName(nameOffset + i), 0xFFEEEEEE, 0xFFFFFFFF, 2,
                        32 + (i * 28), 104, 26, 0,
                        Graphics.BOTTOM | Graphics.LEFT);

				String txt;
				if (formatText) {
				    txt = GameUtils.formatTime(GameEngine.getStat(scoreOffset + i));
				} else {
				    txt = String.valueOf(GameEngine.getStat(scoreOffset + i));
				}
				GameUtils.setFontSize(8);
				GameUtils.drawAlignedString(bufferGraphics, txt, 0xFFFFFF00, 0xFFFFFFFF, 107,
                        32 + (i * 28), 67, 26, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}

			GameUtils.setFontSize(8);
			GameUtils.drawAlignedString(bufferGraphics, labels[5], 0xFF00FF00,
					0xFFFFFFFF, 0, 0, 176, buttonHeight, 0,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
		}
	}

	public final void update() {
		switch (screenMode) {
		// 0 : 通常の画面で一覧を表示。
		case 0:
			// right soft key
			if (GameEngine.isPressed(131072)) {
				// 131072 is the bit keyToBit returns for key code -7.
				GameEngine.requestScreen(menuIndex);
			}
			break;
		// 1 : 入力画面(新記録が出来た場合)。
		case 1:
			// left
			if (GameEngine.isPressed(16400)) {
				// Each direction mask ORs two keyToBit bits: 16400 is code -3 with KEY_NUM4, 32832
				// is -4 with KEY_NUM6, 4100 is -1 with KEY_NUM2, 8448 is -2 with KEY_NUM8. The
				// else-if chain takes one action per frame, first match winning, and the cursor
				// wraps across the 7 by 4 grid.
				if (--cursorX < 0) {
				    cursorX = 6;
				}
			// right
			} else if (GameEngine.isPressed(32832)) {
				if (++cursorX >= 7) {
				    cursorX = 0;
				}
			// up
			} else if (GameEngine.isPressed(4100)) {
				if (--cursorY < 0) {
				    cursorY = 3;
				}
			// down
			} else if (GameEngine.isPressed(8448)) {
				if (++cursorY >= 4) {
				    cursorY = 0;
				}
			// add the selected letter
			} else if (GameEngine.isPressed(4456480)) {
				// 4456480 combines the bits for key codes -50 and -5 with KEY_NUM5; the two empty
				// cells and a full six-letter name add nothing.
				int txi = cursorX + (cursorY * 7);

				if (nameBuffer.length() < 6 && txi < 26) {
					nameBuffer.append((char)(65 + txi));
				}
			// delete a letter
			} else if (GameEngine.isPressed(2228224)) {
				// 2228224 combines the bits for key codes -8 and -7. On an empty name both delete
				// and accept put in a six-letter default and stop for this frame, so an empty name
				// is never stored.
				if (nameBuffer.length() == 0) {
					nameBuffer.append("SOTODO");
					break;
				}
				nameBuffer.setLength(nameBuffer.length() - 1);
			// accept the name
			} else if (GameEngine.isPressed(65536)) {
				if (nameBuffer.length() == 0) {
					nameBuffer.append("SOTODO");
					break;
				}

				// The name goes into the row freed in init. returnToMenu then picks between a full
				// screen change and an overlay change that rebuilds this screen in mode 0, where
				// the new row is highlighted.
				GameEngine.setName(nameOffset + selectedRow, nameBuffer.toString());
				GameEngine.saveStats();

				// save and go to the next screen.
				if (returnToMenu) {
					GameEngine.requestScreen(menuIndex);
				} else {
					GameEngine.requestOverlay(0);
				}
			}
			break;
		default:
		}
	}

	public final void paint(Graphics g) {
		int c2 = 0;
		switch (screenMode) {
		// 0 : 通常の画面で一覧を表示。
		case 0:
			// highlight the new score
			if (selectedRow >= 0 && selectedRow < rowCount) {
				// c2 runs 0, 1, 2, 3 then 3, 2, 1, 0 over eight frames, moving the colour from
				// yellow (255, 255, 0) through (170, 170, 85) to blue (0, 0, 255). The row is
				// redrawn into the buffer each frame over its previous highlight.
				if ((GameEngine.getFrame() / 4) % 2 == 0) {
					c2 = GameEngine.getFrame() % 4;
				} else {
					c2 = 3 - GameEngine.getFrame() % 4;
				}

				bufferGraphics.setColor(255 + ((-255 * c2) / 3), 255 + ((-255 * c2)
                        / 3), 0 + ((255 * c2) / 3));
				bufferGraphics.fillRect(1, 31 + (selectedRow * 28), 174, 28);

				GameUtils.setFontSize(0);
				GameUtils.drawAlignedString(bufferGraphics,
                        GameEngine.getName(nameOffset + selectedRow), 0xFFEEEEEE,
                        0xFFFFFFFF, 2, 32 + (selectedRow * 28), 104, 26, 0,
                        Graphics.BOTTOM | Graphics.LEFT);

				String htxt;
				if (formatText) {
					htxt = GameUtils.formatTime(GameEngine.getStat(scoreOffset + selectedRow));
				} else {
					htxt = String.valueOf(GameEngine.getStat(scoreOffset + selectedRow));
				}

				GameUtils.setFontSize(8);
				GameUtils.drawAlignedString(bufferGraphics, htxt, 0xFFFFFF00, 0xFFFFFFFF,
                        107, 32 + (selectedRow * 28), 67, 26, 0,
                        Graphics.BOTTOM | Graphics.RIGHT);
			}

			g.drawImage(buffer, GameUtils.cursorX, GameUtils.cursorY,
                    Graphics.TOP | Graphics.LEFT);
			break;
		// 1 : 入力画面(新記録が出来た場合)。
		case 1:
			g.drawImage(buffer, GameUtils.cursorX, GameUtils.cursorY,
                    Graphics.TOP | Graphics.LEFT);

			GameUtils.setFontSize(16);
			// Until a letter is entered, label 4 is shown where the name goes, hintY pixels down
			// the column.
			if (nameBuffer.length() <= 0) {
                GameUtils.drawAlignedString(g, labels[4], 0xFF00FF00,
                        0xFFFFFFFF, GameUtils.cursorX + 0, GameUtils.cursorY
                        + hintY, 176, 20, 0,
                        Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameUtils.drawAlignedString(g, nameBuffer.toString(), 0xFF00FF00,
                        0xFFFFFFFF, GameUtils.cursorX + 0, GameUtils.cursorY
                        + hintY, 176, 20, 0,
                        Graphics.HCENTER | Graphics.VCENTER);
			}

			if ((GameEngine.getFrame() / 4) % 2 == 0) {
				c2 = GameEngine.getFrame() % 4;
			} else {
				c2 = 3 - GameEngine.getFrame() % 4;
			}

			// cursor on the letter grid
			g.setColor(255 + ((-255 * c2) / 3), 255 + ((-255 * c2) / 3), 0
                    + ((255 * c2) / 3));
			// Outlines the cell init drew at 32 + 16x, 50 + 16y, shifted by the column's cursor
			// offset and pulsing in the same colours as the table highlight.
			g.drawRect(GameUtils.cursorX + 32 + (cursorX * 16), GameUtils.cursorY
                    + 50 + (cursorY * 16),
                    15, 15);

			break;
		default:
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
