import javax.microedition.lcdui.Graphics;

/**
 * A screen the GameEngine runs: setMode then init rebuild it on an overlay change, update runs
 * once a frame and paint draws it.
 */
public interface Scene {
    void setMode(int mode);

    void init();

    void update();

    void paint(Graphics g);

    void hideNotify();

    void showNotify();
}
