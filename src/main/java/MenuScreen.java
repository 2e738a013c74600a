/*
 * The main menu: continue (once a game has been saved), new game, high scores and exit. Labels
 * come from the first resource of menu.pak, one per line; up and down move, select or the left
 * soft key chooses.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Scene {
	private static final int CONTINUE = 0;
	private static final int NEW_GAME = 1;
	private static final int HIGH_SCORES = 2;
	private static final int EXIT = 3;
	/**
	 * height of one menu row
	 */
	private static final int rowHeight = 24;
	private static String[] labels;
	/**
	 * label index of each item shown
	 */
	private int[] items;
	private int selected;

	public MenuScreen() {
		init();
	}

	public final void setMode(int mode) {
	}

	public final void init() {
		if (labels == null) {
			GameUtils.loadResourceTable("/menu.pak");
			labels = GameUtils.split(GameUtils.decodeUtf8(GameUtils.copyResource(0)), '\n');
			GameUtils.clearResources();
		}
		// nextLevel writes health, lives and coins into flags 0 to 2; a fresh record holds zeros.
		boolean saved = GameEngine.getFlag(0) != 0 || GameEngine.getFlag(1) != 0 || GameEngine.getFlag(2) != 0;
		items = saved ? new int[] {CONTINUE, NEW_GAME, HIGH_SCORES, EXIT} : new int[] {NEW_GAME, HIGH_SCORES, EXIT};
		selected = 0;
	}

	public final void update() {
		// up
		if (GameEngine.isPressed(4100)) {
			selected = (selected + items.length - 1) % items.length;
		// down
		} else if (GameEngine.isPressed(8448)) {
			selected = (selected + 1) % items.length;
		// select or left soft key
		} else if (GameEngine.isPressed(4456480 | 65536)) {
			choose(items[selected]);
		}
	}

	private void choose(int item) {
		switch (item) {
		case CONTINUE:
			GameScreen.worldIndex = (byte) GameEngine.getStat(3);
			GameScreen.levelIndex = (byte) GameEngine.getStat(4);
			GameScreen.health = GameEngine.getFlag(0);
			GameScreen.lives = GameEngine.getFlag(1);
			GameScreen.coins = GameEngine.getFlag(2);
			GameEngine.requestScreen(6);
			break;
		case NEW_GAME:
			// world -1 is the intro page
			GameScreen.worldIndex = -1;
			GameScreen.levelIndex = 0;
			GameScreen.lives = 4;
			GameScreen.coins = 0;
			GameScreen.health = 3;
			GameEngine.requestScreen(6);
			break;
		case HIGH_SCORES:
			GameEngine.requestScreen(4);
			break;
		default:
			// screen 0 has no case in GameEngine, which saves and ends the game
			GameEngine.requestScreen(0);
		}
	}

	public final void paint(Graphics g) {
		GameEngine.fillBackground(g, 0xFF000000);
		GameUtils.setFontSize(0);
		int top = GameUtils.cursorY + ((GameUtils.maxHeight - items.length * rowHeight) >> 1);
		for (int i = 0; i < items.length; i++) {
			GameUtils.drawAlignedString(g, labels[items[i]], i == selected ? 0xFFFFFF00 : 0xFFEEEEEE, 0xFF382212,
					GameUtils.cursorX, top + i * rowHeight, 176, rowHeight, i == selected ? 0x1FF : 0,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
