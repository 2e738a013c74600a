import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in MicroEmulator's headless host, with an in-memory record
 * store, and drives it as a player does: key codes through GameEngine.instance, waiting on frames.
 * Surefire gives every test class a JVM of its own, so each class starts from a fresh phone.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final long TIMEOUT_MS = 30000;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet; returns while the splash screen is up. */
    static void startGame() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        // Record store calls from this thread go to the MIDlet's own store.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return GameEngine.instance != null && screen() != null;
            }
        });
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at frame " + GameEngine.getFrame() + " on " + screen());
            }
            Thread.sleep(5);
        }
    }

    static void waitFrames(int frames) throws Exception {
        final int end = GameEngine.getFrame() + frames;
        waitUntil(new Condition() {
            public boolean holds() {
                return GameEngine.getFrame() >= end;
            }
        });
    }

    /** Waits until the current scene is of the given class and no change is pending or running. */
    static <T> T waitScreen(final Class<T> type) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return type.isInstance(screen());
            }
        });
        waitIdle();
        return type.cast(screen());
    }

    /**
     * Waits until no screen or overlay change is pending or running across a whole frame: an
     * overlay change rebuilds the scene between clearing its flag and starting its transition.
     */
    static void waitIdle() throws Exception {
        Condition idle = new Condition() {
            public boolean holds() throws Exception {
                return !GameEngine.isTransitioning() && !(Boolean) get(GameEngine.class, "screenPending")
                    && !(Boolean) get(GameEngine.class, "overlayPending");
            }
        };
        do {
            waitUntil(idle);
            waitFrames(1);
        } while (!idle.holds());
    }

    static Object screen() throws Exception {
        return get(GameEngine.class, "screen");
    }

    /** Presses and releases a key once no transition swallows it. */
    static void press(int key) throws Exception {
        hold(key, 2);
    }

    static void hold(int key, int frames) throws Exception {
        waitIdle();
        GameEngine.instance.keyPressed(key);
        waitFrames(frames);
        GameEngine.instance.keyReleased(key);
        waitFrames(1);
    }

    /** Reads a field, static when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Class<?> type, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    /** Writes a saved record through the game's own writer: stats, then flags. */
    static void saveRecord(int[] stats, int[] flags) throws Exception {
        for (int i = 0; i < stats.length; i++) {
            GameEngine.setStat(i, stats[i]);
        }
        for (int i = 0; i < flags.length; i++) {
            GameEngine.setFlag(i, flags[i]);
        }
        GameEngine.saveStats();
    }

    /** The lines a dialog text shows, without the lines that choose the speaker layout. */
    static List<String> shownLines(int text) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : GameUtils.split(new String(GameEngine.texts[text], "UTF-8"), '`')) {
            if (!line.matches("[0-4]")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static String shownText(GameScreen game) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : (String[]) get(game.textBox, "lines")) {
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        return text.toString();
    }

    static Sprite player(GameScreen game) throws Exception {
        return (Sprite) get(game, "player");
    }

    static Sprite[] spriteList(GameScreen game, int list) throws Exception {
        return ((TileMap) get(game, "tileMap")).spriteLists[list];
    }
}
