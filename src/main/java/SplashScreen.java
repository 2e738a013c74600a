/*
 * Shows the splash image from menu.pak on black for about two seconds, or until a key is pressed,
 * then asks for the main menu (screen 2).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
	/**
	 * frames the splash stays: two seconds at the 50 ms frame budget
	 */
	private static final int showFrames = 40;
	private Image splash;
	private int frames;

	public SplashScreen() {
		init();
	}

	public final void setMode(int mode) {
	}

	public final void init() {
		splash = GameUtils.loadImage("/menu.pak", 1);
		frames = 0;
	}

	public final void update() {
		// -1 tests every input bit, so any key counts.
		if (++frames >= showFrames || GameEngine.isPressed(-1)) {
			GameEngine.requestScreen(2);
		}
	}

	public final void paint(Graphics g) {
		GameEngine.fillBackground(g, 0xFF000000);
		GameUtils.drawImageAligned(g, splash, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
