/*
 * Checks the first run on a phone with no save: splash to menu with the start counted, menu moves,
 * an empty high-score table, and Exit saving the stats and stopping the game. Methods run in name
 * order on one game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 11 and 12: start, main menu, high-score table and exit, on a phone with no save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void a_splashThenMenuCountsTheStart() throws Exception {
        assertTrue(screen() instanceof SplashScreen);
        waitScreen(MenuScreen.class);
        // Stat 0 counts starts and is stored first, as a big-endian int, in the 27-byte record.
        assertEquals(1, GameEngine.getStat(0));
        byte[] record = GameUtils.loadSavedRecord();
        assertEquals(27, record.length);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(record)).readInt());
    }

    @Test
    public void b_menuMovesAndChooses() throws Exception {
        MenuScreen menu = waitScreen(MenuScreen.class);
        // nothing saved yet: no Continue
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) get(menu, "items"));
        // With three items UP wraps from 0 to 2, as (0 + 3 - 1) % 3 = 2; two DOWNs then go 2, 0,
        // 1, which is High scores.
        press(UP);
        assertEquals(2, get(menu, "selected"));
        press(DOWN);
        press(DOWN);
        assertEquals(1, get(menu, "selected"));
        press(SOFT_LEFT);
        waitScreen(HighScoreScreen.class);
    }

    @Test
    public void c_highScoresReturnToMenu() throws Exception {
        waitScreen(HighScoreScreen.class);
        assertEquals(0, get(HighScoreScreen.class, "rowCount"));
        press(SOFT_RIGHT);
        waitScreen(MenuScreen.class);
    }

    @Test
    public void d_exitSavesAndEnds() throws Exception {
        waitScreen(MenuScreen.class);
        // Stat 5 changes only in memory; the read below proves Exit writes it.
        GameEngine.setStat(5, 42);
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // init reset selected to 0, so UP wraps to item 2, Exit.
        press(UP);
        press(SELECT);
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext((GameMIDlet) midlet) == null;
            }
        });
        assertTrue(GameUtils.quitRequested);
        int frame = GameEngine.getFrame();
        Thread.sleep(300);
        // The frame counter stays put for 300 ms, so the loop has stopped.
        assertEquals(frame, GameEngine.getFrame());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameUtils.loadSavedRecord()));
        // Skipping 20 bytes passes stats 0 to 4, so the int read is stat 5.
        saved.skipBytes(20);
        assertEquals(42, saved.readInt());
    }
}
