/*
 * Plays a new game on a phone with no save, in the order a player meets each part: loading and the
 * intro, the first level's dialog and goal, pause and the quit prompt, continuing, losing every
 * life, and transition settings. Methods run in name order on one shared game, each starting from
 * the screen the one before left, so reordering or skipping one breaks the rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 6, 5, 8, 4, 7 and 14 in the order a player meets them: a new game from the menu, the
 * dialogs, the first level played to its goal, pause and the quit prompt, continuing the saved
 * game, losing every life, and the screen transitions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    static GameScreen game() throws Exception {
        // Waits for pending changes to settle, so callers get the current GameScreen.
        return waitScreen(GameScreen.class);
    }

    @Test
    public void a_newGameLoadsThenShowsTheIntro() throws Exception {
        waitScreen(MenuScreen.class);
        // SELECT on item 0 is New game, as no save lists Continue; the key stays down until
        // loading starts, so the loop below begins while loading runs.
        GameEngine.instance.keyPressed(SELECT);
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return (Boolean) get(GameEngine.class, "loading");
            }
        });
        GameEngine.instance.keyReleased(SELECT);
        boolean partlyShown = false;
        // At least one loadProgress value strictly between 0 and 100 must be seen, proving the
        // load passed through a middle step.
        while ((Boolean) get(GameEngine.class, "loading")) {
            int progress = (Integer) get(GameEngine.class, "loadProgress");
            partlyShown |= progress > 0 && progress < 100;
            Thread.sleep(5);
        }
        assertTrue(partlyShown);
        assertEquals(100, GameUtils.loadTarget);
        GameScreen game = game();
        // World -1 is the intro page that New game sets; its dialog is text 0.
        assertEquals(-1, GameScreen.worldIndex);
        assertEquals(1, GameScreen.phase);
        assertEquals(shownLines(0).get(0), shownText(game));
    }

    @Test
    public void b_dialogShowsEachLineThenLevelOneOpens() throws Exception {
        GameScreen game = game();
        List<String> intro = shownLines(0);
        // One press per line; shownText rejoins the box's wrapped lines with single spaces, so it
        // equals a source line that has no line breaks or double spaces.
        for (String line : intro) {
            assertEquals(line, shownText(game));
            press(SELECT);
        }
        // The same GameScreen carries on into world 0: the level change makes no new scene.
        assertSame(game, game());
        assertEquals(0, GameScreen.worldIndex);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(1, GameScreen.phase);
        List<String> opening = shownLines(1);
        assertEquals(opening.get(0), shownText(game));
        for (int i = 0; i < opening.size(); i++) {
            press(SELECT);
        }
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void c_firstLevelPlayedToTheGoal() throws Exception {
        GameScreen game = game();
        Sprite player = player(game);
        // Thirty frames of RIGHT pick up one coin and end against a block at posX 74.
        hold(RIGHT, 30);
        assertEquals(1, GameScreen.coins);
        assertEquals("stopped by the block", 74, player.posX);

        // SELECT sets a target and a second SELECT eight frames later clears it; the wait below
        // then needs sprite list 1 down to one sprite of depth 5.
        press(SELECT);
        assertNotNull(get(game, "target"));
        waitFrames(8);
        press(SELECT);
        assertNull(get(game, "target"));
        final GameScreen screen = game;
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                Sprite[] blocks = spriteList(screen, 1);
                return blocks.length == 1 && blocks[0].depth == 5;
            }
        });

        hold(RIGHT, 20);
        press(SELECT);
        assertEquals(5, ((Sprite) get(game, "target")).depth);
        waitFrames(8);
        press(SELECT);
        // RIGHT stays down until level 1 is reached, then is released.
        GameEngine.instance.keyPressed(RIGHT);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameScreen.levelIndex == 1;
            }
        });
        GameEngine.instance.keyReleased(RIGHT);
        assertSame(game, game());
        assertEquals(0, GameScreen.phase);
        // Ending level 0 saves world 0, level 1 with stat 2 still 0, and writes health, lives and
        // one coin into flags 0 to 2.
        assertArrayEquals(new int[] {0, 1, 0}, new int[] {GameEngine.getStat(3), GameEngine.getStat(4),
            GameEngine.getStat(2)});
        assertArrayEquals(new int[] {GameScreen.health, GameScreen.lives, 1},
            new int[] {GameEngine.getFlag(0), GameEngine.getFlag(1), GameEngine.getFlag(2)});
    }

    @Test
    public void d_pauseAndQuitPrompt() throws Exception {
        GameScreen game = game();
        // SOFT_RIGHT toggles mode 1, in which tick stays frozen across five frames.
        press(SOFT_RIGHT);
        assertEquals(1, game.mode);
        int tick = (Integer) get(game, "tick");
        waitFrames(5);
        assertEquals(tick, get(game, "tick"));
        press(SOFT_RIGHT);
        assertEquals(0, game.mode);

        // hideNotify alone enters mode 1, as when the phone interrupts the game.
        GameEngine.instance.hideNotify();
        assertEquals(1, game.mode);
        press(SOFT_RIGHT);
        assertEquals(0, game.mode);

        // SOFT_LEFT opens mode 2; SOFT_RIGHT cancels it, and a second SOFT_LEFT from it confirms
        // and returns to the menu.
        press(SOFT_LEFT);
        assertEquals(2, game.mode);
        press(SOFT_RIGHT);
        assertEquals(0, game.mode);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitScreen(MenuScreen.class);
    }

    @Test
    public void e_continueThenLoseEveryLife() throws Exception {
        MenuScreen menu = waitScreen(MenuScreen.class);
        // The flags written at the level's end now put Continue first.
        assertArrayEquals(new int[] {0, 1, 2, 3}, (int[]) get(menu, "items"));
        // Zeroing the static lives shows Continue reloads it from flag 1, which holds 4.
        GameScreen.lives = 0;
        press(SELECT);
        GameScreen game = game();
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(4, GameScreen.lives);
        Sprite player = player(game);
        // Each fall takes a life, 3 down to 0; the fall at 0 brings lives to -1, which ends the
        // loop and leaves mode 3.
        for (int lives = 3; lives >= -1; lives--) {
            // walk into the pit at column 5; the fall out of the view costs a life
            int towardsPit = player.posX < 88 ? RIGHT : LEFT;
            GameEngine.instance.keyPressed(towardsPit);
            final int left = lives;
            waitUntil(new Condition() {
                public boolean holds() {
                    return GameScreen.lives == left;
                }
            });
            GameEngine.instance.keyReleased(towardsPit);
            waitFrames(1);
            if (lives < 0) {
                break;
            }
            // the player floats back in and drops at the select key
            assertTrue((player.scratchInts[2] & 4096) != 0);
            press(SELECT);
            waitFrames(30);
            assertEquals(0, player.scratchInts[2] & 4096);
        }
        // Mode 3 follows the last life, and SELECT from it returns to the menu.
        assertEquals(3, game.mode);
        press(SELECT);
        waitScreen(MenuScreen.class);
    }

    @Test
    public void f_transitionsTakeTheTypeAndStepAsked() throws Exception {
        waitScreen(MenuScreen.class);
        // Transition type 3 at speed 2; the two DOWNs move from Continue to High scores.
        GameEngine.setTransitionType(3);
        GameEngine.setTransitionSpeed(2);
        press(DOWN);
        press(DOWN);
        GameEngine.instance.keyPressed(SELECT);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameEngine.isTransitioning();
            }
        });
        waitFrames(1);
        GameEngine.instance.keyReleased(SELECT);
        assertEquals(8, get(GameEngine.class, "transitionLength"));
        List<Integer> steps = new ArrayList<Integer>();
        while (!(screen() instanceof HighScoreScreen) || GameEngine.isTransitioning()) {
            Integer progress = (Integer) get(GameEngine.class, "transitionProgress");
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(progress)) {
                steps.add(progress);
            }
            assertEquals(3, get(GameEngine.class, "transitionType"));
            Thread.sleep(2);
        }
        // Speed 2 steps the progress by two, so only even values may be recorded.
        for (int step : steps) {
            assertEquals(0, step % 2);
        }

        // Type -2 turns on randomTransition, which picks a type from 0 to 6 for the change back to
        // the menu; setting a fixed type turns it off again.
        GameEngine.setTransitionType(-2);
        GameEngine.setTransitionSpeed(1);
        press(SOFT_RIGHT);
        waitScreen(MenuScreen.class);
        assertTrue((Boolean) get(GameEngine.class, "randomTransition"));
        int type = (Integer) get(GameEngine.class, "transitionType");
        assertTrue(type >= 0 && type <= 6);
        GameEngine.setTransitionType(5);
        assertFalse((Boolean) get(GameEngine.class, "randomTransition"));
    }
}
