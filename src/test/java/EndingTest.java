/*
 * Continues a game saved on world 2, level 7 and follows it to the end: the level moves on its
 * own, text 5 shows in phase 1, text 6 in phase 3, and the menu follows with the saved world and
 * level back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the last level plays itself through the two dialogs to the ending and the menu. */
public class EndingTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        saveRecord(new int[] {1, 0, 2, 2, 7, 0}, new int[] {3, 2, 0});
    }

    @Test
    public void lastLevelLeadsToTheEnding() throws Exception {
        waitScreen(MenuScreen.class);
        press(SELECT);
        final GameScreen game = waitScreen(GameScreen.class);
        assertEquals(0, GameScreen.phase);
        assertFalse(game.inputEnabled);
        Sprite player = player(game);
        int x = player.posX;
        hold(LEFT, 10);
        // Ten frames of LEFT leave posX unchanged while inputEnabled is false.
        assertEquals("no player input", x, player.posX);

        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.phase == 1;
            }
        });
        assertEquals(shownLines(5).get(0), shownText(game));
        for (int i = 0; i < shownLines(5).size(); i++) {
            press(SELECT);
        }
        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.phase == 3;
            }
        });
        waitFrames(1);
        assertEquals(31, player.sequence);
        assertEquals(shownLines(6).get(0), shownText(game));
        for (int i = 0; i < shownLines(6).size(); i++) {
            press(SELECT);
        }
        waitScreen(MenuScreen.class);
        assertEquals(0, GameEngine.getStat(3));
        assertEquals(0, GameEngine.getStat(4));
        // Stat 0 is read from byte 0 and stat 5 from byte 20 as big-endian ints, so byte 15 is the
        // low byte of stat 3: the reset world reached the store too.
        assertEquals(0, GameUtils.loadSavedRecord()[15]);
    }
}
