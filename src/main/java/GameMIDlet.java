/*
 * Hands GameUtils a reference to itself, builds the GameEngine and runs its game loop on a new
 * thread. The MIDlet destroys itself when that loop returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    public GameEngine engine;

    public GameMIDlet() {
        GameUtils.midlet = this;
        this.engine = new GameEngine();
        new Thread(this).start();
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        this.engine.update();
        destroyApp(true);
    }
}
