/*
 * Checks how TileMap.moveSprite stops the player's sprite on the shipped pages. The helpers place
 * the map's first sprite and then step it until a move result is non-zero. The tests compare where
 * the sprite comes to rest against ground, a block side, a one-way platform and mirrored posts.
 * The last test checks that frames without shapes keep the previous ShapeList, and that copies
 * keep the sprite's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Moves and hit tests through TileMap.moveSprite and its ShapeLists, on pages of the shipped data,
 * with the player's shapes: body 12 wide from x - 6, bottom at y + 11, feet on its last row.
 */
public class TileMapTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        waitScreen(MenuScreen.class);
    }

    /**
     * Takes whole units and shifts them left by 5 to get the sprite's fixed-point position, 32
     * sub-units per unit; both velocities are cleared so earlier tests leave no motion behind.
     */
    static Sprite placed(TileMap map, int x, int y) {
        Sprite sprite = map.sprites[0];
        sprite.setPosition(x << 5, y << 5);
        sprite.velocityX = 0;
        sprite.velocityY = 0;
        return sprite;
    }

    /** Lets the sprite fall until the map stops it; returns where its origin came to rest. */
    static int fall(TileMap map, Sprite sprite) {
        for (int i = 0; i < 100; i++) {
            // Gravity adds 64 per step up to 512, so the first step moves 64 and a steady fall
            // moves 512 per step; bit 2 of the result marks a landing.
            sprite.velocityY = Math.min(sprite.velocityY + 64, 512);
            if ((map.moveSprite(sprite, -1, false) & 2) != 0) {
                assertEquals(0, sprite.velocityY);
                return sprite.posY;
            }
        }
        fail("never landed");
        return 0;
    }

    /**
     * Any non-zero result ends the walk, so the caller can check which side bit stopped it.
     */
    static int walk(TileMap map, Sprite sprite, int velocity) {
        for (int i = 0; i < 100; i++) {
            sprite.velocityX = velocity;
            int result = map.moveSprite(sprite, -1, false);
            if (result != 0) {
                return result;
            }
        }
        fail("never stopped");
        return 0;
    }

    @Test
    public void fallingSpriteStopsOnSolidGround() throws Exception {
        TileMap map = new TileMap();
        map.loadPage(1);
        assertEquals(164, fall(map, placed(map, 24, 40)));
    }

    @Test
    public void walkingIntoABlockStopsAtItsSide() throws Exception {
        TileMap map = new TileMap();
        map.loadPage(1);
        Sprite sprite = placed(map, 40, 164);
        assertEquals(8, walk(map, sprite, 96));
        // With the body running from x - 6 to x + 5, 74 puts the right edge at 79, next to a block
        // that covers 80 to 95.
        assertEquals("right side against the block at column 5", 74, sprite.posX);
        sprite = placed(map, 130, 164);
        assertEquals(4, walk(map, sprite, -96));
        // 102 - 6 = 96 puts the left edge just past that block's right edge at 95.
        assertEquals(102, sprite.posX);
    }

    @Test
    public void platformIsPassedFromBelowAndLandedOnFromAbove() throws Exception {
        TileMap map = new TileMap();
        map.loadPage(3);
        Sprite sprite = placed(map, 88, 150);
        for (int i = 0; i < 10; i++) {
            sprite.velocityY = -320;
            // Going upward through the platform reports no contact at all.
            assertEquals(0, map.moveSprite(sprite, -1, false));
        }
        assertTrue(sprite.posY < 100);
        assertEquals("feet on the platform's top row, 128", 116, fall(map, sprite));
    }

    @Test
    public void mirroredTileBlocksWhereItsMirroredShapeIs() throws Exception {
        TileMap map = new TileMap();
        map.loadPage(4);
        // column 3 holds a post on its left half (48 to 55), column 6 the mirrored post (104 to 111)
        assertEquals(148, fall(map, placed(map, 54, 40)));
        assertEquals(164, fall(map, placed(map, 62, 40)));
        assertEquals(164, fall(map, placed(map, 98, 40)));
        assertEquals(148, fall(map, placed(map, 106, 40)));
    }

    @Test
    public void frameWithoutShapesKeepsTheLastOnesAndCopiesKeepTheirPlace() throws Exception {
        // one 8 x 8 part; frame 0 has shape list 0, frame 1 none (-1); sequence 0 shows 0 then 1
        byte[] definition = {1, 1, 0, 1, 0, -4, -4, 0, 2, 1, 0, 0, 1, 0, -1, 1, 2, 0, 1,
            1, 1, 1, -4, -4, 8, 8, 0x04, 0, 0, 0, 0, 0};
        Sprite sprite = new Sprite();
        sprite.imageSet = new ImageBank();
        sprite.imageSet.add(Image.createImage(8, 8));
        sprite.load(definition);
        ShapeList shapes = sprite.currentFrame;
        sprite.nextFrame();
        sprite.setTransform(2);
        // Frame 1 has no shape list and the transform changes, yet the shapes from frame 0 stay
        // current.
        assertSame(shapes, sprite.currentFrame);
        assertSame(shapes, sprite.copy().currentFrame);

        sprite.setPosition(40 << 5, 30 << 5);
        Sprite copy = sprite.copy();
        // Translate takes sub-units, so 32 moves the copy one whole unit.
        copy.translate(32, 0);
        assertEquals(41, copy.posX);
        assertEquals(30, copy.posY);
    }
}
