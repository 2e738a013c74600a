/*
 * Continues a game saved on world 0, level 7 and then lets that level run out with no input. Both
 * methods run in name order on one running game, so b picks up the GameScreen that a opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 and 9: continuing a game saved on the countdown level of world 1, and the countdown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        // Stat 0 starts at 3 so the next start makes it 4; stats 3 and 4 give world 0, level 7,
        // and the flags give health 2, lives 5 and coins 7, in the order MenuScreen.choose reads
        // them.
        saveRecord(new int[] {3, 0, 0, 0, 7, 0}, new int[] {2, 5, 7});
    }

    @Test
    public void a_continueRestoresTheSavedGame() throws Exception {
        MenuScreen menu = waitScreen(MenuScreen.class);
        assertEquals(4, GameEngine.getStat(0));
        // Item 0 is CONTINUE, listed because the flags are not all zero.
        assertEquals(0, ((int[]) get(menu, "items"))[0]);
        press(SELECT);
        waitScreen(GameScreen.class);
        assertArrayEquals(new int[] {0, 7, 2, 5, 7}, new int[] {GameScreen.worldIndex, GameScreen.levelIndex,
            GameScreen.health, GameScreen.lives, GameScreen.coins});
    }

    @Test
    public void b_countdownLevelEndsAfterNineSeconds() throws Exception {
        GameScreen game = waitScreen(GameScreen.class);
        assertEquals(1, GameScreen.phase);
        assertTrue(game.countdownLevel);
        assertEquals(shownLines(4).get(0), shownText(game));
        for (int i = 0; i < shownLines(4).size(); i++) {
            press(SELECT);
        }
        assertEquals(0, GameScreen.phase);
        int start = GameEngine.getFrame();
        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.worldIndex == 1;
            }
        });
        int frames = GameEngine.getFrame() - start;
        // 180 frames is nine seconds at the 50 ms frame budget, with ten frames allowed either
        // way.
        assertTrue("took " + frames + " frames", frames >= 170 && frames <= 190);
        waitScreen(GameScreen.class);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(1, GameScreen.phase);
        assertEquals(shownLines(2).get(0), shownText(game));
        // Reaching world 1 also stores it: stat 3 becomes 1 and stat 4 becomes 0.
        assertArrayEquals(new int[] {1, 0}, new int[] {GameEngine.getStat(3), GameEngine.getStat(4)});
    }
}
