/*
 * Runs one level of a scrolling platform game, from loading its map to drawing its HUD. init picks
 * the text, the map page and the scroll direction from the static world and level indices, parses
 * the packed spawn list into a sorted spawnTable, places the player, prepares one prototype sprite
 * per type and builds the view. update then advances the level each frame by mode and phase: new
 * sprites are copied from prototypes as the camera reaches their spawn rows, each TileMap sprite
 * list runs its own update, the player state machine runs, and the camera follows. The player
 * keeps its state bit, allowed-action flags, status bits and carried speed in scratchInts 0 to 3.
 * setState writes a state's flags and animation once, and applyState advances the current state
 * every frame. Lives, coins, health, phase and the level position are static, so they outlive one
 * GameScreen, and nextLevel saves them before asking the engine for the next overlay.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Scene whose setMode and showNotify do nothing. hideNotify turns play into pause. All level
 * state lives in the fields below, and init resets them for the current static world and level.
 */
public final class GameScreen implements Scene {

    // game states
    public byte mode = 0;       // 0 = playing, 1 = paused, 2 = quit prompt, 3 = game over
    /**
     * Static, so it survives from one GameScreen to the next until init overwrites it. During
     * play, updateEnemies sets 2, behaviour 17 sets 1 and behaviour 19 sets 3.
     */
    public static byte phase = 0;       // 0 = action, 1 = dialog, 2 = boss defeated, 3 = ending

    // timing
    private static final int ticksPerSecond = 1000 / GameUtils.frameMillis;
    /**
     * Owns the tile grid, the per-type prototype sprites in its sprites array, and the live sprite
     * lists. This class uses list 0 for scenery, 1 for blocks, 2 for enemies, 3 for the player, 4
     * for loose and carried objects, 5 for projectiles and 6 for attached child sprites and the
     * partner.
     */
    private TileMap tileMap = new TileMap();
    /**
     * Stays null until init builds it after placePlayer, so nothing before that point may read
     * scroll or view sizes. Every later visibility and edge test uses its scrollX, scrollY,
     * viewWidth and viewHeight.
     */
    private MapView view;

    // camera
    public int cameraX;
    public int cameraY;
    /**
     * Chooses the scroll axis and the spawn order. True means horizontal scrolling, with spawns
     * sorted by x. False means vertical scrolling, with spawns sorted by y.
     */
    public boolean wideLevel;
    /**
     * When set on a vertical level, followCamera ignores the player and moves the camera up by
     * itself. On a wide level it leaves the camera where it is.
     */
    public boolean autoScroll;

    // flags
    public boolean inputEnabled;
    /**
     * Set for level 7 of every world except world 2. paint then shows a ten-second countdown
     * driven by tick and calls nextLevel when it runs out.
     */
    public boolean countdownLevel;

    // ui graphics
    private Image imgPaused;
    private Image imgQuitPrompt;
    private Image imgQuitYes;
    private Image imgQuitNo;
    private Image imgGameOver;
    /**
     * Two frames taken from images 29 and 30. They are loaded only for levels with text and
     * dropped again by releaseDialog.
     */
    private ImageBank dialogFrame;
    /**
     * Eight frames from images 18 to 25, in pairs per speaker layout. paintDialog draws an even
     * frame as the portrait and the odd frame after it as a blinking overlay.
     */
    private ImageBank speakerPortraits;
    private ImageBank hudOverlay;

    // dialog text
    private String[] textLines;
    /**
     * Frame 0 is drawn once as the bar background. Frame 1 is repeated once per health point. The
     * height of frame 0 also offsets the view below the bar.
     */
    private ImageBank statusBar;
    /**
     * Thirteen frames from images 0 to 12. paint uses frames 0 to 9 for numbers and frames 10 to
     * 12 as worldIndex + 10.
     */
    private ImageBank digitFont;
    /**
     * Loaded only in world 0 and drawn as two scrolling strips at the bottom of the view.
     */
    private ImageBank waterLayer;
    /**
     * Text area sized inside the dialog frame. update polls isDone to decide when to advance to
     * the next line.
     */
    public MenuButton textBox;
    /**
     * Index of the next entry of textLines that showNextLine will read. It advances past style
     * lines as well.
     */
    public byte textIndex = 0;
    /**
     * Speaker layout chosen by the last "0" to "4" line. 0 puts the portrait on the left, 1 to 3
     * on the right, and 4 draws no portrait and no overlay.
     */
    public byte textStyle = 0;
    /**
     * Counts unpaused frames of the dialog phase. Pressing any key in mask 295008 resets it. The
     * portrait overlay animates only while it is below 49.
     */
    public int idleTicks = 0;

    // player stats
    public static byte lives = 4;
    /**
     * Wraps at 50. Each wrap spawns a floating extra-life bonus, so the HUD's two digits never
     * exceed 49.
     */
    public static byte coins = 0;
    /**
     * Player hit points, capped at 3 by every pickup. hurtPlayer enters the dying state when a hit
     * brings it to 0.
     */
    public static byte health = 3;

    // sprite references
    private Sprite player;
    /**
     * Prototype 35, kept in list 6. updateCompanion shows it only in a few carrying states.
     */
    private Sprite partner;
    /**
     * The block or object currently held. While it is non-null, handleInput chooses the carrying
     * variant of each state, and releaseBlock clears it.
     */
    private Sprite target;
    /**
     * Set when a spawn row in placement mode 5 is spawned. While it is non-null the camera stops
     * following, and the end of the dialog sends this sprite away instead of releasing the dialog.
     */
    private Sprite boss;
    /**
     * Prototype per sprite type, filled by setupSprite and indexed by the type stored in spawn
     * rows. Every spawned object is a copy of one entry.
     */
    private Sprite[] sprites;

    // level progress
    public static byte worldIndex = 0;
    /**
     * 0 to 7 within a world. Level 0 and level 7 load text, and level 7 of worlds 0 and 1 also has
     * the countdown.
     */
    public static byte levelIndex = 0;

    /**
     * Counts frames of the action phase and the boss-defeated phase only. The countdown, sine
     * motion, blinking and water scrolling all read it.
     */
    private int tick = 0;

    // fuse time of timed objects
    private static final int fuseTicks = 5 * ticksPerSecond;

    // level data
    private byte[] mapData;
    /**
     * One row per spawn: type, flip bits, pixel x, pixel y and unit size. The rows are sorted in
     * the direction of scrolling.
     */
    private short[][] spawnTable;
    /**
     * Cursor into spawnTable. spawnSprites resumes from it each frame, so rows that have already
     * spawned are never copied again.
     */
    private int spawnIndex;
    /**
     * Vertical padding that centres five lines of small text inside the dialog frame. initDialog
     * computes it, and paintDialog adds it.
     */
    private int textOffsetY;
    /**
     * Set and cleared within one pass of updateScenery's loop. It holds a platform the player
     * landed on so the player can be snapped onto it.
     */
    public Sprite platform;

    /**
     * All setup happens in init, using the static world and level indices as they were when the
     * screen was created.
     */
    public GameScreen() {
        init();
    }

    @Override
    public final void setMode(int mode) {
    }

    /**
     * The order matters here. wideLevel must be known before parseMap sorts the spawns,
     * placePlayer runs before the view exists, the camera needs the placed player, and
     * spawnSprites needs the view. loadTarget is raised from 97 to 100 as the stages finish.
     */
    public final void init() {
        tick = 0;
        spawnIndex = 0;
        player = null;
        partner = null;
        target = null;
        boss = null;
        sprites = null;
        mode = 0;

        inputEnabled = true;
        countdownLevel = false;

        // Action starts right away only on ordinary levels and on level 7 of world 2. For example,
        // world 0 level 0 and the intro fail the first two tests, and world 1 level 7 fails the
        // last, so all of them start in dialog.
        if (worldIndex != -1 && levelIndex != 0 && (worldIndex == 2 || levelIndex != 7)) {
            phase = 0;
        } else {
            phase = 1;
        }

        // Only level 7 counts down, and not in world 2, whose level 7 ends with the boss sequence
        // instead.
        if (worldIndex != 2 && levelIndex == 7) {
            countdownLevel = true;
        }

        // dialog graphics
        if (worldIndex == -1 || levelIndex == 0 || levelIndex == 7) {
            // Covers the same cases that load text below, so the portraits and the frame exist
            // before initDialog sizes the text box.
            loadDialogGraphics();
        }

        // The HUD images and banks are created only once per instance, guarded by imgPaused still
        // being null.
        if (imgPaused == null) {
            imgPaused = GameEngine.images[13];
            imgQuitPrompt = GameEngine.images[16];
            imgQuitYes = GameEngine.images[31];
            imgQuitNo = GameEngine.images[15];
            imgGameOver = GameEngine.images[14];

            statusBar = new ImageBank();
            statusBar.add(GameEngine.images[26]);
            statusBar.add(GameEngine.images[27]);

            digitFont = new ImageBank();
            // Thirteen frames: the digits used for coins, lives and level numbers, plus the frames
            // reached by worldIndex + 10.
            for (int i = 0; i < 13; ++i) {
                digitFont.add(GameEngine.images[i]);
            }
        }

        // water layer of the first world
        if (worldIndex == 0) {
            // Created once and kept for any later world-0 level.
            if (waterLayer == null) {
                waterLayer = new ImageBank();
                waterLayer.add(GameEngine.images[17]);
            }
        }

        // Chooses the text page. The intro reads page 0 and the first level of world w reads page
        // w + 1, so world 1 gets page 2. Level 7 reads page 4 in worlds 0 and 1 and page 5 in
        // world 2.
        if (worldIndex == -1 || levelIndex == 0 || levelIndex == 7) {
            if (levelIndex != 7) {
                loadText(worldIndex + 1);
            } else {
                if (worldIndex < 2) {
                    loadText(4);
                } else {
                    loadText(5);
                    // The world 2 level 7 text plays with the player frozen. Only the falling
                    // sprite's behaviour 17 later opens the dialog.
                    inputEnabled = false;
                }
            }

            // Resets the index, style and idle counter and shows the first real line at once.
            initDialog();
        }

        // load level data
        if (worldIndex == -1) {
            // The intro has its own page 0, ahead of all level pages.
            mapData = tileMap.loadPage(0);
        } else {
            // Eight pages per world after the intro page. For example, world 1 level 3 gives 1 + 8
            // + 3 = 12, and the last page, world 2 level 7, is 24.
            int layoutIdx = 1 + worldIndex * 8 + levelIndex;
            mapData = tileMap.loadPage(layoutIdx);
        }

        // the view climbs on its own in every third level of the first world
        if (worldIndex == 0 && (levelIndex + 1) % 3 == 0) {
            // (levelIndex + 1) % 3 == 0 holds only for level indices 2 and 5 within 0 to 7.
            autoScroll = true;
        } else {
            autoScroll = false;
        }

        // Shared progress value for the loading screen. The three later steps raise it to 98, 99
        // and 100.
        GameUtils.loadTarget = 97;

        // horizontal if wide enough or level index >= 6
        if (tileMap.pixelWidth > tileMap.pixelHeight || levelIndex >= 6 || worldIndex == -1) {
            // The intro page is always laid out as a horizontal level, whatever its size.
            wideLevel = true;
        } else {
            wideLevel = false;
        }

        // parse spawns
        parseMap(mapData);

        // Spawns are parsed and sorted by now. Only the player and the prototypes remain before
        // the view is built.
        GameUtils.loadTarget = 98;

        // Works only from spawnTable and tileMap, because view is still null at this point.
        placePlayer();

        // Next comes the view, so the camera can be computed from the placed player.
        GameUtils.loadTarget = 99;

        // minus header
        view = new MapView(GameUtils.cursorX, GameUtils.cursorY + statusBar.getHeight(0), 176, GameUtils.maxHeight - statusBar.getHeight(0), 0xff000000, true);
        // Registers the view so that TileMap scrolling reaches it. getListener(0) below relies on
        // it being the first listener.
        tileMap.addListener(view);

        // An auto-scrolling vertical level starts centred horizontally with the view at the bottom
        // of the map. A wide auto-scrolling level leaves cameraX and cameraY at their current
        // values, which are 0 for a new screen.
        if (autoScroll) {
            if (!wideLevel) {
                cameraX = (tileMap.pixelWidth - view.viewWidth) >> 1;
                cameraY = tileMap.pixelHeight - view.viewHeight;
            }
        } else {
            if (wideLevel) {
                // Puts the player two fifths across the view. With a 176-pixel view that is 70
                // pixels from its left edge.
                cameraX = player.posX - ((view.viewWidth * 2) / 5);
                cameraY = tileMap.pixelHeight - view.viewHeight;
            } else {
                // Vertical levels always centre the map horizontally. A map narrower than the view
                // gives a negative offset.
                cameraX = (tileMap.pixelWidth - view.viewWidth) >> 1;
                // Puts the player three fifths down the view at the start. followCamera later aims
                // at one third, so the camera eases towards that.
                cameraY = player.posY - ((view.viewHeight * 3) / 5);
            }
        }

        // Applies the starting camera before the first spawn pass, so the range tests below use
        // the real scroll position.
        tileMap.getListener(0).scrollTo(cameraX, cameraY);

        // Spawns everything already within range of the first view instead of waiting for the
        // first update.
        spawnSprites();

        // Loading is done. Nothing after this reads the progress value.
        GameUtils.loadTarget = 100;
    }

    private final void loadDialogGraphics() {
        // Loads the dialog art only once. releaseDialog nulls speakerPortraits so that a later
        // call reloads it.
        if (speakerPortraits == null) {
            speakerPortraits = new ImageBank();
            // Images 18 to 25 fill portrait frames 0 to 7.
            for (int i = 0; i < 8; ++i) {
                speakerPortraits.add(GameEngine.images[18 + i]);
            }
            // A single frame from image 28 drawn over the dialog frame. It is mirrored for speaker
            // layouts 1 to 3.
            hudOverlay = new ImageBank();
            hudOverlay.add(GameEngine.images[28]);
            dialogFrame = new ImageBank();
            // Frames 0 and 1 come from images 29 and 30. The text box size below depends on both.
            for (int i = 0; i < 2; ++i) {
                dialogFrame.add(GameEngine.images[29 + i]);
            }
        }
    }

    // dialog box
    private final void initDialog() {
        // textIndex must be 0 here, because showNextLine reads from it at the end of this method.
        textIndex = 0;
        textStyle = 0;
        idleTicks = 0;

        // The text area has the width of frame 1 and the height of frame 0 less two frame-1
        // heights. It gets its own colour values and the last argument 2.
        textBox = new MenuButton(
                1,
                dialogFrame.getWidth(1),
                dialogFrame.getHeight(0) - (dialogFrame.getHeight(1) << 1),
                0xfffef9bd,
                0,
                0xff382212,
                2);
        // The font size must be set before setText, because textHeight is measured in the current
        // font.
        GameUtils.setFontSize(Font.SIZE_SMALL);
        // Five empty lines make textBox measure the height of a full box, so textOffsetY centres
        // any shorter text the same way.
        textBox.setText("\n\n\n\n\n");
        // Splits the spare height evenly above and below. For example, an inner height of 60 and a
        // text height of 50 give an offset of 5.
        textOffsetY = ((dialogFrame.getHeight(0) - (dialogFrame.getHeight(1) << 1)) - textBox.textHeight) >> 1;

        // Its return value is ignored here. An empty text leaves the box showing the five blank
        // lines.
        showNextLine();
    }

    /**
     * Called only when the dialog ends on a level without a boss. Boss levels keep these objects,
     * because behaviour 19 reuses textBox for the ending text.
     */
    private final void releaseDialog() {
        speakerPortraits = null;
        hudOverlay = null;
        dialogFrame = null;
        textBox = null;
        textLines = null;
    }

    private final void placePlayer() {
        // Sized to the prototype count so that setupSprite can index it by type number.
        sprites = new Sprite[tileMap.sprites.length];

        // Only the first row with type 0 is used, thanks to the break below. Later player rows are
        // skipped by spawnSprites as well.
        for (int i = 0; i < spawnTable.length; ++i) {
            // find the player's spawn
            if (spawnTable[i][0] != 0) {
                continue;
            }

            // Runs before the position is set, so that the state's animation frame and its
            // collision box exist for the placement below.
            initPlayer();

            // Flip value 3 means the player starts facing the other way. The code relies on
            // setTransform(2) toggling between transform 0 and 2, as the paired checks here and in
            // handleInput show.
            if (spawnTable[i][1] == 3) {
                if (player.transform == 0) {
                    player.setTransform(2);
                }
            } else if (player.transform == 2) {
                player.setTransform(2);
            }

            // Positions are passed in 32 sub-units per pixel, which is why every coordinate is
            // shifted left by 5. For example, with 16-pixel tiles, a spawn at y 160 and a box at y
            // -20 with height 20 give posY 176, and the box bottom lands on pixel 175, the last
            // row of that tile.
            player.setPosition(
                    ((spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5),
                    (((spawnTable[i][3] + tileMap.tileHeight) - player.currentFrame.getY(0) - player.currentFrame.getHeight(0)) << 5));
            break;
        }

        // prototypes of the other types
        for (int i = 1; i < tileMap.sprites.length; ++i) {
            // Types without a prototype in tileMap are skipped. Their sprites entries stay null,
            // so a spawn row of such a type would fail in spawnSprites.
            if (tileMap.sprites[i] != null) {
                // Type 0 is not prepared here, because initPlayer has already set the player up
                // from tileMap.sprites[0].
                setupSprite(i);
            }
        }
    }

    private final void initPlayer() {
        // Uses the prototype object itself, so this player is the one TileMap draws once it is
        // added to list 3.
        player = tileMap.sprites[0];
        // Byte 0 is the knockback direction, which hurt code writes. Byte 1 counts the rising
        // frames of the dying state. Bytes 2 and 3 are the x and y offset of child sprites spawned
        // on the player.
        player.scratchBytes = new byte[]{
            0, 10,
            0, -10};

        // The countdowns behind the stunned states and the knockback states restart from 30 and
        // 10. Entry 2 counts invulnerable frames.
        player.scratchShorts = new short[]{
            30, 10, 0
        };

        // State, flags, status and carried speed. setState(1) below writes the same state and
        // flags and also starts animation sequence 0.
        player.scratchInts = new int[]{1, 6421, 0, 0};

        // The death state clears both interactive and enabled, and the respawn sets them again.
        player.interactive = true;
        player.enabled = true;

        // setState switches on the new state, so this starts the player in its state-1 animation.
        setState(1);

        // Status 256 enables the decaying slide speed in updatePlayerAir, so only world 2 has that
        // momentum.
        if (worldIndex == 2) {
            addStatus(256);
        }

        // List 3 is reserved for the player in this class.
        tileMap.addSpriteToList(3, player);

        // Prototype 35 is used directly, hidden, and moved with the player in updateCompanion.
        partner = tileMap.sprites[35];
        partner.visible = false;
        tileMap.addSpriteToList(6, partner);
    }

    /**
     * Gives each prototype its scratch layout. For objects, byte 0 is the kind, byte 1 is the
     * damage dealt when thrown, bytes 2 and 3 are the child offset, byte 4 marks whether the
     * object can be hit (0), byte 5 is hit points, byte 6 enables stunning, byte 7 is the knockout
     * direction and byte 8 is the spawn placement. Shorts 0 to 2 and 5 to 6 name the behaviour run
     * in each state, 3 is the wall rule and 4 is the ledge rule. Ints hold state, spawn row,
     * speeds, ranges and counters.
     */
    private final void setupSprite(int type) {
        // Keeps the prototype itself. spawnSprites makes the copies, so changes here reach every
        // later copy.
        sprites[type] = tileMap.sprites[type];
        // Stores the type number in depth. All later per-type switches read depth, not the spawn
        // row.
        sprites[type].depth = (byte) type;

        // Several ranges and distances below are given in tile widths.
        int tw = tileMap.tileWidth;

        switch (type) {
            // Kinds 1 to 3 are liftable blocks. The second byte is the damage they deal when
            // thrown, and the two ints are the carry state and the fuse counter.
            case 1:
                sprites[type].scratchInts = new int[]{0, 0};
                sprites[type].scratchBytes = new byte[]{1, 1};
                break;
            case 2:
                sprites[type].scratchInts = new int[]{0, 0};
                sprites[type].scratchBytes = new byte[]{2, 3};
                break;
            case 3:
                sprites[type].scratchInts = new int[]{0, 0};
                sprites[type].scratchBytes = new byte[]{3, 3};
                break;
            // Kind 0 with no damage. This prototype is also copied for the floating extra-life
            // bonus and the life that bounces out of a pickup.
            case 4:
                sprites[type].scratchInts = new int[]{0, 0};
                sprites[type].scratchBytes = new byte[]{0, 0};
                break;
            // An enemy. In states 0 and 2 it patrols with behaviour 4 and turns every 5 tiles, and
            // in state 1 it plays behaviour 10 once. spawnSprites replaces the 5-tile patrol with
            // unit size times tile width.
            case 5:
                // Four hit points, stunnable (byte 6 is 1), with a child offset of 0, -18, and it
                // can be hit because byte 4 is 0.
                sprites[type].scratchBytes = new byte[]{4, 3, 0, -18, 0, 2, 1, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    4, 10, 4, 80, 91, 70, 100
                };
                // Speed 96 sub-units, which is 3 pixels per frame. It triggers when the player is
                // within 3 tiles horizontally and 3 tiles vertically.
                sprites[type].scratchInts = new int[]{
                    0, 0, 96, 512, 5 * tw, 0, 3 * tw, 3 * tw, 3 * tw, 0, 0
                };
                break;
            case 8:
                // Placement mode 1 drops it in from the top-right corner. Its vertical trigger
                // range is a full screen height either way.
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 0, 1, 0, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    1, 8, 8, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 512, 0, 0, 2 * tw, GameUtils.maxHeight, GameUtils.maxHeight, 0, 0
                };
                break;
            case 9:
                sprites[type].scratchBytes = new byte[]{4, 3, 5, -18, 0, 2, 1, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    4, 3, 3, 82, 92, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 96, 512, 5 * tw, 0, 3 * tw, 3 * tw, 3 * tw, 0, 0
                };
                break;
            // Wall rule 81 lets this walker knock block tiles and block sprites out of its way in
            // moveSprite.
            case 10:
                sprites[type].scratchBytes = new byte[]{4, 3, 18, -22, 0, 2, 1, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    3, 3, 3, 81, 92, 70, 100
                };
                // The trigger ranges are 0, so the player must stand exactly level with it. The
                // range test uses less-or-equal, so equal positions still trigger.
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 512, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 11:
                sprites[type].scratchBytes = new byte[]{4, 3, 8, -22, 0, 2, 1, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    3, 14, 3, 82, 92, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 512, 0, 0, 4 * tw, 3 * tw, 3 * tw, 0, 0
                };
                break;
            case 12:
                // Byte 4 is 1, so hitEnemiesWith never damages this sprite. It is the bullet
                // prototype that behaviour 14 fires.
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 1, 0, 0, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    5, 5, 5, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 192, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 13:
                sprites[type].scratchBytes = new byte[]{4, 3, 12, -22, 0, 2, 1, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    0, 0, 0, 80, 90, 72, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            // Placement mode 1 again, and speed 256 is 8 pixels per frame. Its horizontal trigger
            // range of 176 is the full view width.
            case 17:
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 0, 1, 0, 0, 1};
                sprites[type].scratchShorts = new short[]{
                    6, 7, 5, 80, 91, 70, 100
                };
                // Entry 8 is a vertical range of one tile when the sprite is above the player.
                sprites[type].scratchInts = new int[]{
                    0, 0, 256, 192, 0, 0, 176, GameUtils.maxHeight, tw, 0, 0
                };
                break;
            // The child marker. Its only int is the owner key that spawnChild and updateGroup
            // match on.
            case 18:
                sprites[type].scratchInts = new int[]{
                    0
                };
                break;
            // Placement 5 makes it a boss. Its states run behaviours 5 and 40, and its 5 hit
            // points come from byte 5.
            case 19:
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 0, 4, 0, 0, 5};
                sprites[type].scratchShorts = new short[]{
                    5, 40, 40, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 704, 0, 0, tw, GameUtils.maxHeight << 1, 0, 0, 0
                };
                break;
            // Kind 5 projectile fired by type 19. Behaviour 50 lets it bounce off the view sides
            // and can turn it into a block.
            case 20:
                sprites[type].scratchBytes = new byte[]{5, 1, 0, 0, 2, 0, 0, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    50, 50, 50, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 448, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 21:
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 0, 5, 0, 0, 5};
                sprites[type].scratchShorts = new short[]{
                    41, 41, 41, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 22:
                sprites[type].scratchBytes = new byte[]{5, 1, 0, 0, 2, 0, 0, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    51, 51, 51, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 320, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 23:
                sprites[type].scratchBytes = new byte[]{4, 0, 0, 0, 0, 6, 0, 0, 5};
                sprites[type].scratchShorts = new short[]{
                    42, 42, 42, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 192, 192, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 24:
                sprites[type].scratchBytes = new byte[]{5, 1, 0, 0, 2, 0, 0, 0, 0};
                sprites[type].scratchShorts = new short[]{
                    52, 52, 52, 82, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 320, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            // Scenery (kind 0) with placement 3, so updateScenery moves it to the opposite view
            // edge instead of deleting it. Its speed 32 moves it one pixel per frame.
            case 30:
                sprites[type].scratchBytes = new byte[]{
                    0, 0, 0, 0, 2, 0, 0, 0, 3
                };
                sprites[type].scratchShorts = new short[]{
                    9, 9, 9, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 32, 640, 4, 0, 0, 0, 0, 0, 0
                };
                break;
            case 31:
                sprites[type].scratchBytes = new byte[]{
                    4, 0, 0, 0, 2, 0, 0, 0, 4
                };
                sprites[type].scratchShorts = new short[]{
                    13, 13, 13, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 10, 10, 0, 0, 0, 0, 0
                };
                break;
            // Plain animated scenery. They share one layout, so the only behaviour they run is
            // behaviour 1.
            case 32:
            case 34:
            case 36:
            case 38:
            case 42:
                sprites[type].scratchBytes = new byte[]{
                    0, 0, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    1, 1, 1, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 33:
                sprites[type].scratchBytes = new byte[]{
                    4, 0, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    15, 15, 15, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 37:
                sprites[type].scratchBytes = new byte[]{
                    0, 0, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    16, 16, 16, 80, 90, 70, 100
                };
                // Behaviour 16 swings it between 192 sub-units and its own width in pixels shifted
                // by 5, which is why entry 4 is set from getWidth.
                sprites[type].scratchInts = new int[]{
                    0, 0, 32, 0, sprites[type].getWidth(), 0, 0, 0, 0, 0, 0
                };
                break;
            case 39:
                sprites[type].scratchBytes = new byte[]{
                    4, 0, 0, 0, 1, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    1, 11, 11, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, tw, GameUtils.maxHeight, GameUtils.maxHeight, 0, 0
                };
                break;
            case 40:
                sprites[type].scratchBytes = new byte[]{
                    0, 3, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    3, 3, 3, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 41:
                sprites[type].scratchBytes = new byte[]{
                    0, 0, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    1, 12, 12, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
            case 43:
                sprites[type].scratchBytes = new byte[]{
                    4, 0, 0, 0, 2, 0, 0, 0, 0
                };
                sprites[type].scratchShorts = new short[]{
                    17, 18, 18, 80, 90, 70, 100
                };
                sprites[type].scratchInts = new int[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                break;
        }
    }

    /**
     * The page starts with a count byte, then groups of a type byte, a count byte and count
     * entries of column, row and flags. Example: 2, 5, 2, 3, 4, 7, 10, 1, 1 with 16-pixel tiles
     * gives two type-5 rows, (48, 64) with flip 3 and unit 1, then (160, 16) with flip 1 and unit
     * 0. The group counts must add up to the header count.
     */
    private void parseMap(byte[] data) {
        int pos = 0;
        // Skips the count byte, which is read directly from index 0 below.
        pos++;

        // number of spawn entries
        int total = data[0] & 0xff;

        // Each entry becomes its own five-element short row. Pixel positions fit in a short, since
        // 255 times a tile width stays well below 32767.
        spawnTable = new short[total][];

        int index = 0;

        // The groups are read until the header count is reached. A group with count 0 only
        // consumes its two header bytes.
        while (index < total) {
            // Masking with 0xff turns the signed byte into 0 to 255.
            int type = data[pos++] & 0xff;
            int count = data[pos++] & 0xff;

            for (int j = 0; j < count; ++j) {

                // Grid cells are converted to pixels here, so all spawn positions after parsing
                // are pixels.
                int col = (data[pos++] & 0xff) * tileMap.tileWidth;
                int row = (data[pos++] & 0xff) * tileMap.tileHeight;

                // The low two bits are the flip, which is compared with 3 later, and the upper six
                // bits are the unit size, 0 to 63.
                int flip = data[pos++] & 0xff;
                int f = flip & 0x03;

                int unit = flip >>> 2;

                spawnTable[index] = new short[]{
                    (short) type,
                    (short) f,
                    (short) col,
                    (short) row,
                    (short) unit};
                index++;
            }
        }
        // spawnSprites stops at the first row still out of range, so the rows must be ordered
        // along the scroll direction. Wide levels sort by x, and vertical levels sort by y with
        // the opposite flag.
        if (wideLevel) {
            GameUtils.sortRows(spawnTable, 2, true);
        } else {
            GameUtils.sortRows(spawnTable, 3, false);
        }
    }

    /**
     * Advances the level by one frame. Most key tests use isPressed, so a key held down triggers
     * its action only once.
     */
    @Override
    public final void update() {
        // Only mode 0 runs the game. The other modes only wait for their own keys, so a paused
        // frame changes nothing.
        if (mode == 0) {
            // Pausing returns at once, so no sprite moves in the frame the key is pressed.
            if (GameEngine.isPressed(131072)) {
                // pause
                mode = 1;
                return;
            }

            // Goes to the quit prompt. Pressing the same mask again there leaves to screen 2.
            if (GameEngine.isPressed(65536)) {
                // quit prompt
                mode = 2;
                return;
            }

            // Phase 0 is the only phase that spawns and updates enemies and moves the camera.
            if (phase == 0) {
                // Nothing moves while the engine is in a screen transition, so the level appears
                // frozen until it finishes.
                if (GameEngine.isTransitioning()) {
                    return;
                }

                // Spawns before the updates so that new sprites take part in this frame.
                spawnSprites();

                // Scenery goes first because it snaps the player onto platforms and pushes the
                // player before the player's own move.
                updateScenery();
                updateBlocks();
                updateProjectiles();
                updateEnemies();
                updateLooseObjects();
                // The player updates after enemies and projectiles, so contact in this frame is
                // judged against their new positions.
                updatePlayer();

                // The camera moves last, using the player's final position for the frame.
                followCamera();

                // Counts only action frames, so the countdown and the fuse display stop during
                // dialogs and pauses.
                ++tick;
            } else if (phase == 1) {
                // Idle time stops counting during transitions, so the portrait animation does not
                // run out behind a transition.
                if (!GameEngine.isTransitioning()) {
                    ++idleTicks;
                }

                // Mask 295008 combines masks 262176 and 32832, so either key counts as activity.
                if (GameEngine.isPressed(295008)) {
                    idleTicks = 0;
                }

                // show dialog
                if (textBox.isDone() && !showNextLine()) {
                    // go to next level
                    if (worldIndex == -1) {
                        // The intro goes straight to world 0 level 0 once its text is done.
                        nextLevel();
                        return;
                    }

                    // Hands control back to action. On a boss level the text stays loaded for the
                    // ending.
                    phase = 0;

                    // The dialog opened by behaviour 17 ends by sending the boss away.
                    if (boss != null) {
                        // boss starts to leave
                        boss.scratchShorts[0] = 19;
                        // With all three behaviour slots set to 19, the boss leaves whatever its
                        // state, and behaviour 19 starts phase 3 once it is out of view.
                        boss.scratchShorts[1] = 19;
                        boss.scratchShorts[2] = 19;
                    } else {
                        // Frees the dialog art. A later dialog in the same screen would need
                        // loadDialogGraphics again.
                        releaseDialog();
                    }
                }
            } else if (phase == 2) {
                // The boss is defeated and the player only waits for key mask 262176 to move on.
                if (GameEngine.isPressed(262176)) {
                    nextLevel();
                }

                // Effects and projectiles keep animating, but enemies, blocks and the player state
                // machine are frozen in this phase.
                updateScenery();
                updateProjectiles();
                updateLooseObjects();

                // Keeps the player in its fixed pose, sequence 31.
                resetPlayerAnim();

                // Keeps counting so that sine motion and water keep moving.
                ++tick;
            } else if (phase == 3) {
                // The ending shows its text with the player in the same pose.
                resetPlayerAnim();
                // show dialog
                if (textBox.isDone() && !showNextLine()) {
                    // Stats 3 and 4 are the saved world and level, set here to world 0 level 0 for
                    // the next game.
                    GameEngine.setStat(3, 0);
                    GameEngine.setStat(4, 0);

                    // Stats must be saved before leaving, or the reset position would be lost.
                    GameEngine.saveStats();

                    // Screen 2 is also the target of the quit prompt and the game over screen.
                    GameEngine.requestScreen(2);
                }
            }
        } else if (mode == 1) {
            // The same key that paused the game resumes it.
            if (GameEngine.isPressed(131072)) {
                // unpause
                mode = 0;
            }
        } else if (mode == 2) {
            // A press of 65536 in the prompt confirms quitting without saving progress. A press of
            // 131072 returns to play.
            if (GameEngine.isPressed(65536)) {
                // Quitting from the prompt does not touch stats, unlike the ending.
                GameEngine.requestScreen(2);
            } else if (GameEngine.isPressed(131072)) {
                mode = 0;
            }
        } else if (mode == 3) {
            // Game over waits for the same key mask that confirms elsewhere.
            if (GameEngine.isPressed(262176)) {
                GameEngine.requestScreen(2);
            }
        }
    }

    /**
     * Moves the camera only while the player is neither floating in after a death nor dead, and no
     * boss is present. Boss fights therefore keep a fixed view.
     */
    private final void followCamera() {
        // scroll
        if (!hasStatus(4096) && health > 0 && boss == null) {
            // Auto scroll ignores the player on vertical levels and does nothing on wide ones.
            if (autoScroll) {
                if (!wideLevel) {
                    // Re-centred every frame, which matters if the view changes the scroll on its
                    // own.
                    cameraX = ((tileMap.pixelWidth - view.viewWidth) >> 1);

                    // Rises one pixel every other frame, half a pixel per frame on average.
                    if (tick % 2 == 0) {
                        --cameraY;
                    }
                }
            } else {
                // Wide levels keep the bottom of the map in view and only scroll in x.
                if (wideLevel) {
                    cameraY = tileMap.pixelHeight - view.viewHeight;

                    // Target x that puts the player two fifths across the view.
                    int max = player.posX - ((view.viewWidth * 2) / 5);

                    // Moves a quarter of the remaining gap per frame but never left of the current
                    // scroll, so the camera never scrolls back. Example: camera 100 and target 140
                    // give 110 on the next frame.
                    cameraX = Math.max(view.scrollX, cameraX + ((max - cameraX) >> 2));
                } else {
                    // Vertical levels keep the map centred in x, as in init.
                    cameraX = (tileMap.pixelWidth - view.viewWidth) >> 1;

                    // Target y that puts the player one third down the view.
                    int max = player.posY - (view.viewHeight / 3);

                    // Eases a quarter of the gap per frame but never below the current scroll, so
                    // the view only climbs. Example: camera 300 and target 260 give 290.
                    cameraY = Math.min(view.scrollY, cameraY + ((max - cameraY) >> 2));
                }

            }
            // The view is moved only when the conditions above allow it, so during a boss fight or
            // a respawn it stays fixed.
            tileMap.getListener(0).scrollTo(cameraX, cameraY);
        }
    }

    /**
     * Copies prototypes for spawn rows that the camera has come near. It walks the sorted table
     * from spawnIndex and stops at the first row still out of range, which is why parseMap sorts
     * it.
     */
    private final void spawnSprites() {
        // Usually resumes at the row that stopped the previous pass. When the previous pass
        // spawned the last row, the loop does not run at all.
        for (int i = spawnIndex; i < spawnTable.length; ++i) {
            // Saved before the range test, so a return below resumes at this same row in the next
            // frame.
            spawnIndex = i;

            // skip player
            if (spawnTable[i][0] == 0) {
                // The player's row was already used by placePlayer.
                continue;
            }

            // distance check
            if (wideLevel) {
                // Wide levels spawn a row once its x is within 48 pixels beyond the right edge of
                // the view.
                if (spawnTable[i][2] > view.scrollX + view.viewWidth + 48) {
                    return;
                }
            } else {
                // Vertical levels spawn a row once the bottom of its tile is within 48 pixels
                // above the top of the view.
                if ((spawnTable[i][3] + tileMap.tileHeight) < view.scrollY - 48) {
                    return;
                }
            }

            // After the last row the cursor is moved past the end, so later passes skip the loop
            // entirely.
            if (i + 1 >= spawnTable.length) {
                spawnIndex = i + 1;
            }

            // The spawned sprite is a copy, so changes made below and during play never reach the
            // prototype.
            Sprite sp = sprites[spawnTable[i][0]].copy();
            // Unit size from the spawn flags. Patrol distances and drop-in thresholds below
            // multiply it by the tile width.
            sp.unitSize = (byte) spawnTable[i][4];

            // enemies
            if (sp.scratchBytes[0] == 4) {
                // Remembers the spawn row, so that later respawns, boss re-entries and child
                // sprites can find it again.
                sp.scratchInts[1] = i;

                // Flip value 3 turns the copy around before it is placed.
                if (spawnTable[i][1] == 3) {
                    sp.setTransform(2);
                }

                // Byte 8 of the prototype picks the placement rule, and each rule computes the
                // position differently.
                switch (sp.scratchBytes[8]) {
                    case 1: {
                        // Starts hidden just above the top-right corner of the view. Behaviour 6
                        // or 7 then holds it there until its timer runs out.
                        sp.setPosition(
                                ((view.scrollX + view.viewWidth - sp.getLeft() - sp.getWidth()) << 5),
                                ((view.scrollY - sp.getTop() - sp.getHeight()) << 5));

                        // Threshold in sub-units, since posX is scaled by 32 while scratchInts[5]
                        // is stored as pixels. updateEnemies compares it to the view edge to
                        // decide whether a drop-in may re-arm.
                        sp.scratchInts[5] = sp.posX + (sp.unitSize * tileMap.tileWidth);

                        break;
                    }
                    case 4: {
                        // Placed at the spawn x without the half-tile offset used elsewhere. The
                        // vertical term adds a tile width.
                        sp.setPosition(
                                spawnTable[i][2] << 5,
                                ((spawnTable[i][3] + tileMap.tileWidth) - sp.currentFrame.getY(0) - sp.currentFrame.getHeight(0)) << 5);

                        break;
                    }
                    case 5: {
                        // Only one boss is tracked. A second mode-5 row would replace it.
                        boss = sp;

                        switch (sp.depth) {
                            // Boss type 19 starts just outside the right edge of the view at the
                            // height of its spawn row.
                            case 19: {
                                sp.setPosition(
                                        ((view.scrollX + view.viewWidth - sp.getLeft()) << 5),
                                        ((spawnTable[i][3] + tileMap.tileWidth) << 5));

                                break;
                            }
                            case 21: {
                                // Boss type 21 starts centred in x just above the view.
                                sp.setPosition(
                                        ((view.scrollX + (view.viewWidth >> 1)) << 5),
                                        ((view.scrollY - sp.getTop() - sp.getHeight()) << 5));

                                break;
                            }
                            case 23: {
                                // On level 7 this boss runs behaviour id 20 in every state, which
                                // has no case in updateSprite, so it stays still in its sequence-2
                                // pose at its spawn cell.
                                if (levelIndex == 7) {
                                    sp.scratchShorts[0] = 20;
                                    sp.scratchShorts[1] = 20;
                                    sp.scratchShorts[2] = 20;

                                    sp.setSequenceAt(0, 2);

                                    // Centred on its spawn tile, resting on the cell below.
                                    sp.setPosition(
                                            ((spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5),
                                            (((spawnTable[i][3] + tileMap.tileWidth) - sp.getTop() - sp.getHeight()) << 5));
                                } else {
                                    // Elsewhere it enters from the right edge, like type 19.
                                    sp.setPosition(
                                            ((view.scrollX + view.viewWidth - sp.getLeft()) << 5),
                                            ((spawnTable[i][3] + tileMap.tileWidth) << 5));
                                }
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        // Any other placement value is handled by type.
                        switch (sp.depth) {
                            // Type 33 hangs from the top of its cell instead of resting on the
                            // bottom.
                            case 33: {
                                sp.setPosition(
                                        (spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5,
                                        spawnTable[i][3] << 5);
                                break;
                            }
                            case 39: {
                                // Type 39 is placed so that the top of its box meets the top of
                                // its cell.
                                sp.setPosition(
                                        (spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5,
                                        (spawnTable[i][3] - sp.currentFrame.getY(0)) << 5);
                                break;
                            }
                            case 43: {
                                // Type 43 starts just above the view, centred on its spawn column,
                                // and then falls.
                                sp.setPosition(
                                        (spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5,
                                        ((view.scrollY - sp.getTop() - sp.getHeight())) << 5);
                                break;
                            }
                            default: {
                                // The usual rule: centred on the tile, with the bottom of its box
                                // on the bottom of the cell.
                                sp.setPosition(
                                        (spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5,
                                        ((spawnTable[i][3] + tileMap.tileHeight) - sp.currentFrame.getY(0) - sp.currentFrame.getHeight(0)) << 5);

                                switch (sp.depth) {
                                    case 5:
                                    case 9: {
                                        // Patrol length for behaviour 4 from the spawn's unit
                                        // size. For example, unit 2 with 16-pixel tiles gives 32
                                        // pixels, which is 1024 sub-units and so a turn about
                                        // every 11 frames at speed 96.
                                        sp.scratchInts[4] = sp.unitSize * tileMap.tileWidth;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }

                // List 2 is where updateEnemies runs them and contact with the player is checked.
                tileMap.addSpriteToList(2, sp);
            } else if (sp.scratchBytes[0] == 0) {
                // scenery
                if (spawnTable[i][1] == 3) {
                    // Scenery flips the same way as enemies.
                    sp.setTransform(2);
                }

                // Types 37 and 38 are anchored to opposite sides of their cell, depending on
                // facing, so mirrored copies stay inside the cell.
                switch (sp.depth) {
                    case 37: {
                        if (sp.transform == 0) {
                            sp.setPosition(
                                    ((spawnTable[i][2] + tileMap.tileWidth - sp.getLeft() - sp.getWidth()) << 5),
                                    ((spawnTable[i][3] - sp.getTop()) << 5));
                        } else {
                            sp.setPosition(
                                    ((spawnTable[i][2] - sp.getLeft()) << 5),
                                    ((spawnTable[i][3] - sp.getTop()) << 5));
                        }
                        break;
                    }
                    case 38: {
                        if (sp.transform == 0) {
                            sp.setPosition(
                                    ((spawnTable[i][2] - sp.getLeft()) << 5),
                                    ((spawnTable[i][3] - sp.getTop()) << 5));
                        } else {
                            sp.setPosition(
                                    ((spawnTable[i][2] + tileMap.tileWidth - sp.getLeft() - sp.getWidth()) << 5),
                                    ((spawnTable[i][3] - sp.getTop()) << 5));
                        }
                        break;
                    }
                    // Type 42 is shifted a full tile to the right of its cell.
                    case 42: {
                        sp.setPosition(
                                ((spawnTable[i][2] + tileMap.tileWidth) << 5),
                                (((spawnTable[i][3] + tileMap.tileHeight) - sp.currentFrame.getY(0) - sp.currentFrame.getHeight(0)) << 5));
                        break;
                    }
                    default: {
                        // The remaining scenery rests centred on its cell, with its vertical
                        // anchor computed from the tile width.
                        sp.setPosition(
                                ((spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5),
                                (((spawnTable[i][3] + tileMap.tileWidth) - sp.currentFrame.getY(0) - sp.currentFrame.getHeight(0)) << 5));
                        break;
                    }
                }

                // Scenery goes to list 0, where updateScenery runs it and platforms are detected.
                tileMap.addSpriteToList(0, sp);
            } else {
                // blocks
                sp.scratchInts[0] = 3;
                // State 3 marks a block lying still. The same value is given when a falling heavy
                // block settles.
                sp.setPosition(
                        ((spawnTable[i][2] + (tileMap.tileWidth >> 1)) << 5),
                        (((spawnTable[i][3] + tileMap.tileWidth) - sp.currentFrame.getY(0) - sp.currentFrame.getHeight(0)) << 5));
                // Blocks go to list 1, which liftable tests, overlap lifting and drop-through
                // checks all read.
                tileMap.addSpriteToList(1, sp);
            }
        }
    }

    // floating bonus entering from the right edge
    private final void spawnExtraLife() {
        // Uses prototype 4. State 6 makes updateLooseObjects float it in a sine wave until the
        // player touches it.
        Sprite sp = sprites[4].copy();
        // Enters just past the right edge of the view at half its height.
        sp.setPosition(
                ((view.scrollX + view.viewWidth - sp.getLeft()) << 5),
                ((view.scrollY + (view.viewHeight >> 1)) << 5));
        sp.scratchInts[0] = 6;
        // Drifts left 2 pixels per frame, since 64 sub-units make 2 pixels.
        sp.velocityX = -64;
        // List 4 holds loose objects, so it is removed once it is far off screen.
        tileMap.addSpriteToList(4, sp);
    }

    /**
     * Plays sequence 31. Each time the sequence completes, the player turns around and the
     * sequence restarts at frame 0.
     */
    private final void resetPlayerAnim() {
        // setSequence is called every frame here. The frame still advances, because advanceFrame
        // below moves it on.
        player.setSequence(31);
        if (player.advanceFrame()) {
            player.setTransform(2);
            player.setSequenceAt(player.sequence, 0);
        }
    }

    private final void updatePlayer() {
        // Status 4096 marks the float-in after a lost life. It bypasses input, gravity and the
        // state machine.
        if (hasStatus(4096)) {
            updatePlayerRespawn();
            return;
        }

        updatePlayerAir();
    }

    // player floats in after losing a life
    private final void updatePlayerRespawn() {
        // Status 8192 means the landing animation has started. The next state is entered only when
        // it finishes.
        if (hasStatus(8192)) {
            if (player.advanceFrame()) {
                // 12288 is 4096 + 8192, so both respawn bits clear together.
                clearStatus(12288);

                // Lands in the airborne state with animation 29 instead of the usual fall
                // animation.
                setState(128);

                player.setSequenceAt(29, 0);
            }
            return;
        }

        // Bounces between the top and bottom of the view at 4 pixels per frame, since 128
        // sub-units make 4 pixels.
        if (bottomEdge(player) >= view.scrollY + view.viewHeight) {
            player.velocityY = -128;
        } else if (topEdge(player) <= view.scrollY) {
            player.velocityY = 128;
        }

        // Masks 16400 and 32832 steer in opposite directions at 4 pixels per frame. Without either
        // key the last horizontal speed is kept.
        if (GameEngine.isPressed(16400)) {
            player.velocityX = -128;
        } else if (GameEngine.isPressed(32832)) {
            player.velocityX = 128;
        }

        // Turns back at the view sides. wallPush is negative at the right edge and positive at the
        // left edge.
        int side = wallPush(player);
        if (side < 0) {
            player.velocityX = -128;
        } else if (side > 0) {
            player.velocityX = 128;
        }

        // Moves without terrain collision, so the player floats through walls while respawning.
        player.moveByVelocity();

        // Landing is allowed only while the key is held and the player's box overlaps no terrain,
        // no block and no scenery, so the player cannot land inside something.
        if (GameEngine.isHeld(262176)
                && !tileMap.checkTerrain(player, 0, 1, true)
                && !TileMap.collidesWithAny(player, 0, tileMap.spriteLists[1], 0, true)
                && !TileMap.collidesWithAny(player, 0, tileMap.spriteLists[0], 0, true)) {
            player.velocityX = 0;
            player.velocityY = 0;

            // Advances one frame right away, so the landing animation has already started when the
            // next frame checks it.
            player.advanceFrame();

            addStatus(8192);
        }
    }

    private final void updatePlayerAir() {
        // Made visible every frame first, so the blink below hides it only on odd ticks.
        player.visible = true;

        // Counts down the invulnerable frames that the knockback states set to 30. The clamp keeps
        // it at 0, which hurtPlayer requires before it takes damage.
        --player.scratchShorts[2];
        if (player.scratchShorts[2] < 0) {
            player.scratchShorts[2] = 0;
        } else if (player.scratchShorts[2] > 0) {
            // blink while invulnerable
            if (tick % 2 == 1) {
                player.visible = false;
            }
        }

        // Falling out of the view starts the death state once. Status 32768 gives it the stronger
        // upward kick in applyState.
        if (!hasState(4194304) && fellBelowView()) {
            addStatus(32768);
            setState(4194304);
        }

        // Gravity of 64 sub-units, or 2 pixels, per frame per frame. States that must rise or
        // hover set their velocity again after this.
        player.velocityY += 64;

        // Skipped during the world 2 ending, so the player only falls and animates then.
        if (inputEnabled) {
            handleInput();
        }

        // Slide momentum, used only in world 2 through status 256.
        if (hasStatus(256)) {
            // slide on with decaying speed
            if (canMoveUp()
                    && !hasStatus(1)
                    && !hasState(201392160)) {
                // Brings the stored speed 6 sub-units closer to 0 each frame. A speed of 96 stops
                // after 16 frames.
                if (player.scratchInts[3] > 0) {
                    player.scratchInts[3] -= 6;
                } else if (player.scratchInts[3] < 0) {
                    player.scratchInts[3] += 6;
                }

                // Overrides any speed chosen by input this frame while sliding.
                player.velocityX = player.scratchInts[3];
            } else {
                // The stored speed is dropped when the conditions fail, so a slide never resumes
                // later.
                player.scratchInts[3] = 0;
            }
        }

        // Works out whether the player should be in the state for riding a type-40 platform, which
        // is Integer.MIN_VALUE, or leave it.
        int s = player.scratchInts[0];

        // If the player is still in the riding state, the default is to return to state 1. The
        // next test keeps the riding state while status 2048 holds.
        if (hasState(Integer.MIN_VALUE)) {
            s = 1;
        }

        // updateScenery sets status 2048 again every frame the player rides a type-40 platform.
        // State 64 is excluded so that a rise can leave the platform.
        if (hasStatus(2048) && !hasState(64)) {
            s = Integer.MIN_VALUE;
        }

        // Calls setState only on a change, since setState restarts animations and rewrites flags.
        if (s != player.scratchInts[0]) {
            setState(s);
        }

        // The partner is placed from the player's position before this frame's move.
        updateCompanion();

        // Adds whatever keeps the player's box inside the view horizontally.
        player.velocityX += wallPush(player);

        // Moves with terrain collision, which stops the player at walls and floors.
        tileMap.moveSprite(player, 1, false);

        // Runs after the move, so each state sees whether the move stopped the vertical speed.
        applyState();

        // A dying player collects nothing, takes no tile damage and is not lifted out of blocks.
        if (!hasState(4194304)) {
            collectPickups();
            checkHurtTiles();
            // Lifts the player out of any block or terrain the move left it in.
            resolveOverlap(player);
        }

        // Runs last, so the held block follows the player's final position and animation frame.
        updateCarriedBlock();
    }

    /**
     * Turns key states into player states. Each action needs its bit in the flags word that
     * setState wrote, and target chooses the carrying variant, whose state number is the
     * free-handed one shifted left by 11.
     */
    private final void handleInput() {
        // Flag 8192 appears only in carrying states. Status 256 drops the slide speed first, so
        // the player releases the block from a standstill.
        if (GameEngine.isPressed(262176) && hasFlags(8192)) {
            if (hasStatus(256)) {
                player.scratchInts[3] = player.velocityX = 0;
            }
            // Airborne status 1 picks the airborne release. The state-8192 case picks its own
            // release, and any other carrying state picks the plain one.
            if (hasStatus(1)) {
                setState(536870912);
            } else if (player.scratchInts[0] == 8192) {
                setState(67108864);
            } else {
                setState(134217728);
            }
        }
        // Mask 641 selects the other pair of release states.
        if (GameEngine.isPressed(641) && hasFlags(8192)) {
            if (hasStatus(1)) {
                setState(1073741824);
            } else {
                setState(268435456);
            }
        }

        // Mask 4100 while airborne and carrying also leads to an airborne release state.
        if (GameEngine.isPressed(4100) && hasFlags(8192) && hasStatus(1)) {
            setState(1073741824);
        }

        // Mask 262817 is 262176 combined with 641, so either key tries to lift when flag 4096
        // allows it.
        if (GameEngine.isHeld(262817) && hasFlags(4096)) {
            if (hasStatus(256)) {
                player.scratchInts[3] = player.velocityX = 0;
            }
            if (hasStatus(1)) {
                // An airborne lift uses the hovering pick-up state. Both states start only if
                // tryPickUp finds something.
                tryPickUp(16777216);
            } else {
                tryPickUp(8388608);
            }
        }

        // Mask 4100 held. Flag 16 starts a rise, flag 512 starts the state-16 animation, and flag
        // 128 pushes up by 2 pixels per frame.
        if (GameEngine.isHeld(4100)) {
            // Flag 16 comes from the standing and walking flag sets, such as 6421 = 4096 | 2048 |
            // 256 | 16 | 4 | 1.
            if (hasFlags(16)) {
                if (hasStatus(256)) {
                    player.scratchInts[3] = player.velocityX = 0;
                }
                if (target == null) {
                    setState(64);
                } else {
                    setState(131072);
                }
            } else if (hasFlags(512)) {
                if (target == null) {
                    setState(16);
                } else {
                    setState(32768);
                }
            } else if (hasFlags(128)) {
                // Cancels gravity for this frame, since updatePlayerAir added the same 64 before
                // calling this method.
                player.velocityY -= 64;
            }
        }

        // Mask 8448 held. Flag 256 starts state 8, and flag 128 pushes down 2 pixels per frame.
        if (GameEngine.isHeld(8448)) {
            // Landing flags 277 = 256 | 16 | 4 | 1 include 256. Carrying states under status 4
            // swap it for 1024.
            if (hasFlags(256)) {
                if (target == null) {
                    setState(8);
                } else {
                    setState(16384);
                }
            } else if (hasFlags(128)) {
                // Adds to gravity, so the fall is twice as fast.
                player.velocityY += 64;
            }
        }

        // Drops through the floor only if flag 1024 allows it and canDropThrough finds nothing
        // solid below.
        if (GameEngine.isPressed(8448) && hasFlags(1024) && canDropThrough()) {
            // Status 16384 makes the falling state start its animation at frame 0 instead of frame
            // 1. setState then clears the bit.
            addStatus(16384);

            if (target == null) {
                setState(128);
            } else {
                setState(262144);
            }
            // Moves the player down one pixel (32 sub-units), past the floor that held it.
            player.translate(0, 32);
        }

        // Masks 16400 and 32832 walk in opposite directions at 3 pixels per frame. The first
        // tested wins if both are held.
        if (GameEngine.isHeld(16400)) {
            // Flag 4 enters the walking state, or its carrying variant, with speed -96.
            if (hasFlags(4)) {
                if (target == null) {
                    setState(32);
                } else {
                    setState(65536);
                }
                // Set after setState, because setState for the walking states does not clear the
                // speed.
                player.velocityX = -96;
            } else if (hasFlags(32)) {
                // Flag 32 is in the airborne sets, such as 4193 = 4096 | 64 | 32 | 1, so the
                // player can steer in the air.
                player.velocityX = -96;

                // 24 is 8 | 16. Clearing both stops the forced drift of the jumping and falling
                // states, and steering takes over.
                clearStatus(24);
            }

            // Flag 1 allows turning. With transform 0 this key turns the player, and flag 8 is
            // cleared so the turn animation is not also started.
            if (player.transform == 0 && hasFlags(1)) {
                // Turns the player to transform 2. The mirrored branch turns it back.
                player.setTransform(2);

                // Flag 8 is set by releasing a horizontal key in a state with flag 512.
                clearFlags(8);
            } else if (hasFlags(8) && !GameEngine.isHeld(8448)) {
                // Flag 8 without the 8448 key plays the state-16 animation, or its carrying
                // variant.
                if (target == null) {
                    setState(16);
                } else {
                    setState(32768);
                }
            }
        } else if (GameEngine.isHeld(32832)) {
            // Mirror of the branch above with positive speed. Facing turns only from transform 2.
            if (hasFlags(4)) {
                if (target == null) {
                    setState(32);
                } else {
                    setState(65536);
                }
                player.velocityX = 96;
            } else if (hasFlags(32)) {
                player.velocityX = 96;

                clearStatus(24);
            }

            // setTransform(2) from transform 2 is the toggle back to transform 0.
            if (player.transform == 2 && hasFlags(1)) {
                player.setTransform(2);

                clearFlags(8);
            } else if (hasFlags(8) && !GameEngine.isHeld(8448)) {
                if (target == null) {
                    setState(16);
                } else {
                    setState(32768);
                }
            }
        }

        // Masks 2 and 8 are another direction pair. They start a rise already drifting sideways.
        if (GameEngine.isHeld(2)) {
            // Flag 16 enters the rise, and status 8 makes states 64 and 128 keep a speed of -96
            // until landing.
            if (hasFlags(16)) {
                if (target == null) {
                    setState(64);
                } else {
                    setState(131072);
                }
                // The rise's state code overwrites this speed with the status-based one, so status
                // 8 is what really carries it.
                player.velocityX = -96;

                // Status 8 is cleared again by landing, through clearStatus(25), or by air
                // steering.
                addStatus(8);
            } else if (hasFlags(512)) {
                if (target == null) {
                    setState(16);
                } else {
                    setState(32768);
                }
            } else if (hasFlags(32)) {
                player.velocityX = -96;

                clearStatus(16);
            }

            // These keys also turn the player, without needing flag 1.
            if (player.transform == 0) {
                player.setTransform(2);
            }
        } else if (GameEngine.isHeld(8)) {
            // Mirror with status 16 and positive drift.
            if (hasFlags(16)) {
                if (target == null) {
                    setState(64);
                } else {
                    setState(131072);
                }
                player.velocityX = 96;

                // Status 16 sets positive drift. Air steering with the other key clears it through
                // clearStatus(8) in the other branch.
                addStatus(16);
            } else if (hasFlags(512)) {
                if (target == null) {
                    setState(16);
                } else {
                    setState(32768);
                }
            } else if (hasFlags(32)) {
                player.velocityX = 96;

                clearStatus(8);
            }

            // Turns back to transform 0 when facing transform 2.
            if (player.transform == 2) {
                player.setTransform(2);
            }
        }

        // 49232 is 16400 | 32832, so letting go of either walking key triggers this.
        if (GameEngine.isReleased(49232)) {
            // Flag 2 is only in the walking sets (4375 and 8471), so releasing the key returns to
            // standing.
            if (hasFlags(2)) {
                if (target == null) {
                    setState(1);
                } else {
                    setState(2048);
                }
            } else if (hasFlags(64)) {
                // Flag 64 in the airborne sets stops sideways motion in the air when the key is
                // let go.
                player.velocityX = 0;
            } else if (hasFlags(512)) {
                // Queues the state-16 animation, which the walking keys start on their next press.
                addFlags(8);
            }
        }
    }

    /**
     * Runs the current state for one frame after movement. It sets horizontal speed, advances the
     * animation and moves to the next state when a condition is met. States 2048 and above mirror
     * states 1 to 1024 while carrying, with the same timing.
     */
    private final void applyState() {
        // The state is a single bit in scratchInts[0]. Integer.MIN_VALUE is the highest bit.
        switch (player.scratchInts[0]) {
            // Riding a type-40 platform: the animation plays backwards, and updateScenery moves
            // the player.
            case Integer.MIN_VALUE: {
                // previousFrame steps the animation back one frame while the platform carries the
                // player.
                player.previousFrame();
                break;
            }
            // Standing. Any downward speed after the move means the ground is gone, so the player
            // starts falling.
            case 1: {
                player.velocityX = 0;
                player.nextFrame();

                // Positive velocityY after moveSprite means the move did not stop the fall.
                if (player.velocityY > 0) {
                    setState(128);
                    break;
                }

                // isOnLedgeEdge may turn the player. State 2 is the pose used at an edge.
                if (isOnLedgeEdge()) {
                    setState(2);
                    break;
                }
                break;
            }
            // Standing at an edge. The player returns to state 1 once it is no longer over an
            // edge.
            case 2: {
                player.velocityX = 0;
                player.nextFrame();

                if (player.velocityY > 0) {
                    setState(128);
                    break;
                }

                // Checked every frame, so moving away from the edge returns to normal standing.
                if (!isOnLedgeEdge()) {
                    setState(1);
                    break;
                }
                break;
            }
            // Held pose entered after the state-8 animation. It only ends by falling or by input.
            case 4: {
                player.velocityX = 0;
                player.nextFrame();

                if (player.velocityY > 0) {
                    setState(128);
                    break;
                }
                break;
            }
            // Plays the state-8 animation once, then holds the state-4 pose.
            case 8: {
                player.velocityX = 0;

                // advanceFrame returns true when the sequence has finished. Several states use it
                // to chain animations this way.
                if (player.advanceFrame()) {
                    setState(4);
                }
                break;
            }
            // One-shot animation, then back to standing.
            case 16: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(1);
                }
                break;
            }
            // Walking. The speed chosen by input is stored in scratchInts[3] and then cleared, so
            // the player stops as soon as no key sets it again.
            case 32: {
                // Stored for world 2's slide. When handleInput stops setting speed, this stored
                // value makes the player slide.
                player.scratchInts[3] = player.velocityX;
                player.velocityX = 0;
                player.nextFrame();

                if (player.velocityY > 0) {
                    setState(128);
                    break;
                }
                break;
            }
            // Rising. The horizontal drift comes only from status 8 or 16, and falling starts at
            // the top of the rise.
            case 64: {
                // Keeps the last non-zero speed for the slide after landing.
                if (player.velocityX != 0) {
                    player.scratchInts[3] = player.velocityX;
                }

                // Status 8 and 16 come from the rising keys in handleInput. Without them the rise
                // goes straight up.
                if (hasStatus(8)) {
                    player.velocityX = -96;
                } else if (hasStatus(16)) {
                    player.velocityX = 96;
                } else {
                    player.velocityX = 0;
                }

                player.advanceFrame();

                // From -512 with gravity of 64 per frame, the top is reached after about 8 frames.
                if (player.velocityY >= 0) {
                    setState(128);
                    break;
                }
                break;
            }
            // Falling. It keeps drifting the same way as the rise and ends when the move leaves
            // velocityY at 0.
            case 128: {
                if (player.velocityX != 0) {
                    player.scratchInts[3] = player.velocityX;
                }

                if (hasStatus(8)) {
                    player.velocityX = -96;
                } else if (hasStatus(16)) {
                    player.velocityX = 96;
                } else {
                    player.velocityX = 0;
                }

                player.advanceFrame();

                // Assumes that a stopped fall leaves velocityY at exactly 0 after moveSprite. A
                // slower fall that is not stopped keeps its value.
                if (player.velocityY == 0) {
                    // touch ground
                    setState(256);
                    break;
                }
                break;
            }
            // Landing animation, then standing.
            case 256: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(1);
                }
                break;
            }
            // Stunned by a caught or bounced object. The attached child stays with the player
            // until the countdown ends.
            case 512: {
                // Key -1 is the player's children. Enemy children use their spawn row index
                // instead.
                updateGroup(player, -1);

                player.velocityX = 0;

                // Starts at 30 and returns at -1, which is 31 frames stunned, then resets for next
                // time.
                --player.scratchShorts[0];

                // The child from setState(512) is removed and the counter is reset to 30.
                if (player.scratchShorts[0] < 0) {
                    // Removes the first child with key -1, which is the one spawned on entry.
                    removeChild(-1);
                    player.scratchShorts[0] = 30;
                    setState(1);
                }
                break;
            }
            // Knockback. The launch from setState runs its course for 11 frames, after which the
            // player is falling.
            case 1024: {
                // Starts at 10 from initPlayer and is reset to 10 on exit, so each knockback lasts
                // the same time.
                --player.scratchShorts[1];
                if (player.scratchShorts[1] < 0) {
                    player.scratchShorts[1] = 10;
                    setState(128);
                }
                break;
            }
            // Carrying variant of state 1. The state numbers are shifted by 11, so 1 becomes 2048.
            case 2048: {
                player.velocityX = 0;
                player.nextFrame();

                if (player.velocityY > 0) {
                    setState(262144);
                    break;
                }

                if (isOnLedgeEdge()) {
                    setState(4096);
                    break;
                }
                break;
            }
            // Carrying edge pose. Unlike state 2, the edge test comes before the fall test.
            case 4096: {
                player.velocityX = 0;
                player.nextFrame();

                if (!isOnLedgeEdge()) {
                    setState(2048);
                    break;
                }

                if (player.velocityY > 0) {
                    setState(262144);
                    break;
                }
                break;
            }
            // Carrying variant of state 4. It is the state from which the 8192 release key picks
            // its own release state.
            case 8192: {
                player.velocityX = 0;

                if (player.velocityY > 0) {
                    setState(262144);
                    break;
                }
                break;
            }
            // Carrying variant of state 8: a one-shot animation into state 8192.
            case 16384: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(8192);
                }
                break;
            }
            // Carrying variant of state 16.
            case 32768: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(2048);
                }
                break;
            }
            // Carrying walk. The speed is stored for sliding and then cleared, as in state 32.
            case 65536: {
                player.scratchInts[3] = player.velocityX;
                player.velocityX = 0;
                player.nextFrame();

                if (player.velocityY > 0) {
                    setState(262144);
                    break;
                }
                break;
            }
            // Carrying rise. The release ends it as soon as the vertical speed is no longer
            // negative.
            case 131072: {
                if (player.velocityX != 0) {
                    player.scratchInts[3] = player.velocityX;
                }

                if (hasStatus(8)) {
                    player.velocityX = -96;
                } else if (hasStatus(16)) {
                    player.velocityX = 96;
                } else {
                    player.velocityX = 0;
                }

                player.advanceFrame();

                if (player.velocityY >= 0) {
                    setState(262144);
                    break;
                }
                break;
            }
            // Carrying fall, ending in the carrying landing state 524288.
            case 262144: {
                if (player.velocityX != 0) {
                    player.scratchInts[3] = player.velocityX;
                }

                if (hasStatus(8)) {
                    player.velocityX = -96;
                } else if (hasStatus(16)) {
                    player.velocityX = 96;
                } else {
                    player.velocityX = 0;
                }

                player.advanceFrame();

                if (player.velocityY == 0) {
                    setState(524288);
                    break;
                }
                break;
            }
            // Carrying landing animation, then the carrying stand.
            case 524288: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(2048);
                }
                break;
            }
            // Carrying stun. The player keeps its block and returns to state 2048 after 31 frames.
            case 1048576: {
                updateGroup(player, -1);

                player.velocityX = 0;

                --player.scratchShorts[0];

                if (player.scratchShorts[0] < 0) {
                    removeChild(-1);
                    player.scratchShorts[0] = 30;
                    setState(2048);
                }
                break;
            }
            // Carrying knockback. After 11 frames the player is in the carrying fall.
            case 2097152: {
                --player.scratchShorts[1];
                if (player.scratchShorts[1] < 0) {
                    player.scratchShorts[1] = 10;
                    setState(262144);
                }
                break;
            }
            // Dying. The player rises slowly for ten frames, gets one kick upward, then falls with
            // gravity until below the view.
            case 4194304: {
                // byte 1 starts at 10, so the first ten frames hold the player at -64, which
                // cancels gravity into a slow drift.
                if (player.scratchBytes[1] > 0) {
                    --player.scratchBytes[1];

                    // -64 against the +64 already added this frame leaves the speed at -64 during
                    // the move of the next frame.
                    player.velocityY = -64;
                } else if (player.scratchBytes[1] == 0) {
                    --player.scratchBytes[1];

                    // A death caused by falling off the bottom kicks twice as hard, so the player
                    // reappears in view before falling out again.
                    if (hasStatus(32768)) {
                        // 12 times 64 is 768 sub-units, or 24 pixels per frame upward.
                        player.velocityY = -64 * 12;
                        clearStatus(32768);
                    } else {
                        player.velocityY = -64 * 6;
                    }
                }

                // fellBelowView clamps the player 14 pixels below the view. This test then needs
                // posY - 16 above the bottom, so the same fall is not counted twice in one frame.
                if (fellBelowView()) {
                    // lives may reach -1. The HUD clamps the digit to 0, and mode 3 stops play.
                    --lives;
                    if (lives < 0) {
                        mode = 3;
                        break;
                    }

                    // Hands control to updatePlayerRespawn. The state itself stays 4194304 until
                    // the landing there sets state 128.
                    addStatus(4096);

                    player.setSequenceAt(28, 0);
                    player.velocityX = 128;
                    player.velocityY = 0;
                    player.interactive = true;
                    player.enabled = true;
                    // Health refills for the new life. scratchBytes[1] is reset so that the next
                    // death has its slow rise again.
                    health = 3;

                    player.scratchBytes[1] = 10;

                    // Reappears a third of the way across the view, just above its top edge.
                    player.setPosition(
                            ((view.scrollX + (view.viewWidth / 3)) << 5),
                            ((view.scrollY - player.currentFrame.getY(0) - player.currentFrame.getHeight(0)) << 5));

                    // Restores transform 0 if the player died facing transform 2.
                    if (player.transform == 2) {
                        player.setTransform(2);
                    }
                }
                break;
            }
            // Lifting a block on the ground. The animation ends in the carrying stand.
            case 8388608: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(2048);
                }
                break;
            }
            // Lifting in the air hovers: -64 after gravity cancels the next frame's +64.
            case 16777216: {
                player.velocityX = 0;
                // The net speed stays 0 while the lift animation plays.
                player.velocityY = -64;

                if (player.advanceFrame()) {
                    player.velocityY = 0;

                    setState(262144);
                }
                break;
            }
            // Entered when a carried block knocks out an enemy by contact. The animation ends in
            // the state-4 pose.
            case 33554432: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(4);
                }
                break;
            }
            // The three ground releases. releaseBlock already ran when setState entered them, and
            // here only the animation is finished.
            case 67108864:
            case 134217728:
            case 268435456: {
                player.velocityX = 0;

                if (player.advanceFrame()) {
                    setState(1);
                }
                break;
            }
            // The airborne releases hover like the airborne lift and end in free fall.
            case 536870912:
            case 1073741824: {
                player.velocityX = 0;
                player.velocityY = -64;

                if (player.advanceFrame()) {
                    player.velocityY = 0;

                    setState(128);
                }
                break;
            }
        }
    }

    /**
     * Enters a state once. It sets airborne status 1 on or off, writes the allowed-action flags,
     * sets any entry speed and starts the animation. Every transition in this class goes through
     * here.
     */
    private final void setState(int state) {
        // The previous state is kept for the fall states, whose first frame depends on where the
        // fall started.
        int s = player.scratchInts[0];

        // The new state is written first. releaseBlock, called from some cases below, switches on
        // it to choose how the block leaves the hands.
        player.scratchInts[0] = state;

        // The flags values are sums of action bits. For example, carrying states swap 4096 (lift)
        // for 8192 (release): 10517 is 6421 - 4096 + 8192.
        switch (state) {
            // Riding a type-40 platform allows only flags 16 | 1, a rise or a turn, and drops any
            // block.
            case Integer.MIN_VALUE: {
                clearStatus(1);

                // 17 is flag 16 (rise) plus flag 1 (turn).
                setFlags(17);

                // A held block is dropped before riding, so target is null on the platform.
                releaseBlock();

                player.setSequence(10);
                break;
            }
            // Standing: lift, release-free actions, walking, rising, state 8 and turning are
            // allowed, and sideways speed stops.
            case 1: {
                clearStatus(1);

                // 6421 = 4096 | 2048 | 256 | 16 | 4 | 1.
                setFlags(6421);

                player.velocityX = 0;

                player.setSequenceAt(0, 0);
                break;
            }
            case 2: {
                clearStatus(1);

                setFlags(6421);

                player.velocityX = 0;

                player.setSequenceAt(2, 0);
                break;
            }
            // Held pose. 5641 = 4096 | 1024 | 512 | 8 | 1 allows lifting, drop-through and the
            // state-16 animation, but not walking.
            case 4: {
                clearStatus(1);

                // Flag 1024 here lets the player drop through a floor from this pose.
                setFlags(5641);

                player.setSequenceAt(4, 0);
                break;
            }
            case 8: {
                clearStatus(1);

                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(6, 0);
                break;
            }
            case 16: {
                clearStatus(1);

                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(8, 0);
                break;
            }
            // Walking. 4375 = 4096 | 256 | 16 | 4 | 2 | 1 adds flag 2, so releasing the walk key
            // stands the player up.
            case 32: {
                clearStatus(1);

                // setSequence, not setSequenceAt, presumably so re-entering from walk to walk
                // keeps the animation running.
                setFlags(4375);

                player.setSequence(10);
                break;
            }
            // A rise starts at -512, which is 16 pixels per frame upward.
            case 64: {
                addStatus(1);

                // 4193 = 4096 | 64 | 32 | 1: lifting, stopping, steering and turning in the air.
                setFlags(4193);

                // -64 * 8 = -512. Gravity of 64 per frame ends the rise after 8 frames.
                player.velocityY = -64 * 8;

                player.setSequenceAt(12, 0);
                break;
            }
            // Falling. The animation depends on the state the fall came from and on a
            // drop-through.
            case 128: {
                addStatus(1);

                setFlags(4193);

                // Falls from the top of a rise use animation 14.
                if (s == 64) {
                    player.setSequenceAt(14, 0);
                } else if (s == 4) {
                    // A drop-through starts its animation from frame 0. An ordinary fall starts
                    // from frame 1.
                    if (hasStatus(16384)) {
                        player.setSequenceAt(18, 0);
                        clearStatus(16384);
                    } else {
                        player.setSequenceAt(18, 1);
                    }
                } else {
                    if (hasStatus(16384)) {
                        player.setSequenceAt(16, 0);
                        clearStatus(16384);
                    } else {
                        player.setSequenceAt(16, 1);
                    }
                }
                break;
            }
            // Landing clears airborne status and both forced drift bits. 25 is 16 | 8 | 1.
            case 256: {
                // Drift bits 8 and 16 must be cleared, or the next rise would drift without a key.
                clearStatus(25);

                // 277 = 256 | 16 | 4 | 1: the player can crouch into state 8, rise, walk or turn
                // while landing.
                setFlags(277);

                player.velocityX = 0;

                player.setSequenceAt(20, 0);
                break;
            }
            // Stunned with no allowed actions. The child spawned on the player is removed when the
            // state ends.
            case 512: {
                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(22, 0);

                // Key -1 marks children of the player, as opposed to enemy children keyed by spawn
                // row.
                spawnChild(player, -1);
                break;
            }
            // Knockback gives 30 frames of invulnerability and a launch away from the hit.
            case 1024: {
                // hurtPlayer requires this counter to be 0, so the player cannot be hit again for
                // the next 30 frames.
                player.scratchShorts[2] = 30;

                addStatus(1);

                setFlags(0);

                // Byte 0 was set by the code that caused the hit. 0 launches with -128 and 1 with
                // +128.
                if (player.scratchBytes[0] == 0) {
                    player.velocityX = -128;
                } else {
                    player.velocityX = 128;
                }

                // -384 is 12 pixels per frame upward.
                player.velocityY = -384;

                player.setSequenceAt(22, 0);
                break;
            }
            // Carrying stand. Status 4, set when a kind-3 or kind-5 object is lifted, swaps state
            // 8 for drop-through.
            case 2048: {
                clearStatus(1);

                // 10517 = 8192 | 2048 | 256 | 16 | 4 | 1.
                setFlags(10517);

                // The same swap is repeated in every carrying ground state that includes flag 256.
                if (hasStatus(4)) {
                    clearFlags(256);
                    addFlags(1024);
                }

                player.velocityX = 0;

                player.setSequenceAt(1, 0);
                break;
            }
            case 4096: {
                clearStatus(1);

                setFlags(10517);

                if (hasStatus(4)) {
                    clearFlags(256);
                    addFlags(1024);
                }

                player.velocityX = 0;

                player.setSequenceAt(3, 0);
                break;
            }
            case 8192: {
                clearStatus(1);

                // 9737 = 8192 | 1024 | 512 | 8 | 1, the carrying form of 5641.
                setFlags(9737);

                player.setSequenceAt(5, 0);
                break;
            }
            case 16384: {
                clearStatus(1);

                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(7, 0);
                break;
            }
            case 32768: {
                clearStatus(1);

                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(9, 0);
                break;
            }
            case 65536: {
                clearStatus(1);

                // 8471 = 8192 | 256 | 16 | 4 | 2 | 1, the carrying form of the walk flags.
                setFlags(8471);

                if (hasStatus(4)) {
                    clearFlags(256);
                    addFlags(1024);
                }

                player.setSequence(11);
                break;
            }
            // Carrying rise, which is weaker when status 2 is set by lifting a kind-4 object.
            case 131072: {
                addStatus(1);

                setFlags(8289);

                // -64 * 6 = -384 instead of -512, so the top comes after 6 frames instead of 8.
                if (hasStatus(2)) {
                    player.velocityY = -64 * 6;
                } else {
                    player.velocityY = -64 * 8;
                }

                player.setSequenceAt(13, 0);
                break;
            }
            // Carrying fall. Animations 15, 19 and 17 mirror 14, 18 and 16 of the free fall.
            case 262144: {
                addStatus(1);

                setFlags(8289);

                // The previous state was read before the overwrite, which is why it was saved at
                // the top.
                if (s == 131072) {
                    player.setSequenceAt(15, 0);
                } else if (s == 8192) {
                    if (hasStatus(16384)) {
                        player.setSequenceAt(19, 0);
                        clearStatus(16384);
                    } else {
                        player.setSequenceAt(19, 1);
                    }
                } else {
                    if (hasStatus(16384)) {
                        player.setSequenceAt(17, 0);
                        clearStatus(16384);
                    } else {
                        player.setSequenceAt(17, 1);
                    }
                }
                break;
            }
            // Carrying landing, with the same status clears and flags as state 256 plus the
            // status-4 swap.
            case 524288: {
                clearStatus(25);

                setFlags(277);

                if (hasStatus(4)) {
                    clearFlags(256);
                    addFlags(1024);
                }

                player.velocityX = 0;

                player.setSequenceAt(21, 0);
                break;
            }
            case 1048576: {
                setFlags(0);

                player.velocityX = 0;

                player.setSequenceAt(23, 0);

                spawnChild(player, -1);
                break;
            }
            case 2097152: {
                player.scratchShorts[2] = 30;

                addStatus(1);

                setFlags(0);

                if (player.scratchBytes[0] == 0) {
                    player.velocityX = -128;
                } else {
                    player.velocityX = 128;
                }

                player.velocityY = -384;

                player.setSequenceAt(23, 0);
                break;
            }
            // Death: the player stops colliding and moving, drops what it holds, and health reads
            // 0.
            case 4194304: {
                addStatus(1);

                setFlags(0);

                releaseBlock();

                player.velocityX = 0;

                player.velocityY = 0;

                // Setting health to 0 also stops followCamera until the respawn refills it.
                health = 0;

                // With both cleared, TileMap presumably skips the player for collision, while
                // applyState keeps moving it.
                player.interactive = false;

                player.enabled = false;

                player.setSequenceAt(30, 0);
                break;
            }
            // Ground lift. Only flag 8192 is allowed, so the player cannot act again until the
            // animation ends.
            case 8388608: {
                clearStatus(1);

                setFlags(8192);

                player.setSequenceAt(24, 0);
                break;
            }
            // Airborne lift, which marks the player as airborne for the hover.
            case 16777216: {
                addStatus(1);

                setFlags(8192);

                player.setSequenceAt(24, 0);
                break;
            }
            // Contact knockout with a carried block. releaseBlock sees this state and throws the
            // block.
            case 33554432: {
                clearStatus(1);

                setFlags(0);

                releaseBlock();

                player.velocityX = 0;

                player.setSequenceAt(27, 0);
                break;
            }
            // Ground releases. releaseBlock places and launches the block according to which of
            // the three it is.
            case 67108864:
            case 134217728:
            case 268435456: {
                clearStatus(1);

                setFlags(0);

                releaseBlock();

                player.velocityX = 0;

                player.setSequenceAt(25, 0);
                break;
            }
            // Airborne releases. They are counted as airborne, which decides whether a later catch
            // hovers or stands.
            case 536870912:
            case 1073741824: {
                addStatus(1);

                setFlags(0);

                releaseBlock();

                player.velocityX = 0;

                player.setSequenceAt(25, 0);
                break;
            }
        }
    }

    private final void updateCompanion() {
        // Copies the player's sub-unit position, so the partner overlays the player exactly.
        partner.setPosition(player.logicalX, player.logicalY);

        // setTransform(2) toggles, so the facings stay paired.
        if (player.transform != partner.transform) {
            partner.setTransform(2);
        }

        // 460800 = 262144 | 131072 | 65536 | 2048. The partner shows only in those carrying
        // states, and only with status 2 from a kind-4 lift.
        if (hasStatus(2)
                && hasState(460800)) {
            partner.setSequence(0);
            partner.visible = true;

            partner.nextFrame();
            return;
        }

        // Hidden in every other case. While hidden, its animation frame does not advance.
        partner.visible = false;
    }

    /**
     * Returns the speed in sub-units that would put the sprite's box exactly on the view edge it
     * would cross this frame, or 0. A positive result pushes right off the left edge, and a
     * negative result pushes left off the right edge.
     */
    private final int wallPush(Sprite sp) {
        // Left edge of box 0 after this frame's move, in sub-units.
        int px = sp.logicalX + sp.velocityX + (sp.currentFrame.getX(0) << 5);
        // Example: if that edge would be 64 sub-units left of scrollX << 5, the result is +64,
        // exactly enough to stop at the edge.
        if (px < (view.scrollX << 5)) {
            int a = ((view.scrollX - sp.currentFrame.getX(0)) << 5);
            return a - (sp.logicalX + sp.velocityX);
        }

        // Right edge after the move. Only the right side is checked when the left side is fine.
        px = sp.logicalX + sp.velocityX + ((sp.currentFrame.getX(0) + sp.currentFrame.getWidth(0)) << 5);
        if (px > ((view.scrollX + view.viewWidth) << 5)) {
            int a = ((view.scrollX + view.viewWidth - sp.currentFrame.getX(0) - sp.currentFrame.getWidth(0)) << 5);
            return a - (sp.logicalX + sp.velocityX);
        }

        return 0;
    }

    /**
     * True once the player is more than 16 pixels below the view bottom. The player is then
     * clamped to 14 pixels below, so the test does not fire again in the next frame.
     */
    private final boolean fellBelowView() {
        // The 14 and 2 together give the 16-pixel margin.
        if (player.posY - 14 - 2 > (view.scrollY + view.viewHeight)) {
            // Keeps the sub-unit x and sets y to 14 pixels below the view.
            player.setPosition(
                    player.logicalX,
                    (view.scrollY + view.viewHeight + 14) << 5);

            return true;
        }

        return false;
    }

    /**
     * Tries the player's box 2 first and box 3 only if box 2 found nothing. The state is entered
     * only on success.
     */
    private final void tryPickUp(int state) {
        if (pickUpBlock(2)) {
            setState(state);
            return;
        }
        if (pickUpBlock(3)) {
            setState(state);
        }
    }

    // picks up a block next to the player, either a sprite or a tile
    private final boolean pickUpBlock(int shape) {
        // Blocks are searched from the end, so when several overlap, the block added most recently
        // is lifted.
        Sprite[] blocks = tileMap.spriteLists[1];

        for (int i = blocks.length - 1; i >= 0; --i) {
            // Uses the terrain-aware collision test between the player's given box and the block's
            // box 0.
            if (TileMap.collidesWith(player, shape, blocks[i], 0, true)) {
                target = blocks[i];

                // State 1 means held. updateLooseObjects then runs only the fuse for kind 3, and
                // held objects are kept off screen.
                target.scratchInts[0] = 1;

                // Status bits 2 and 4 record what kind was lifted. Bit 4 swaps crouch for
                // drop-through, and bit 2 weakens the rise and shows the partner.
                switch (target.scratchBytes[0]) {
                    case 1:
                    case 2: {
                        clearStatus(6);
                        break;
                    }
                    case 3:
                    case 5: {
                        addStatus(4);
                        clearStatus(2);
                        break;
                    }
                    // Kind 4 is a stunned enemy. Its stun marker child is removed, and it shows
                    // sequence 1 while held.
                    case 4: {
                        // The enemy's child is keyed by its spawn row, stored in its
                        // scratchInts[1].
                        removeChild(blocks[i].scratchInts[1]);
                        addStatus(6);
                        target.setSequenceAt(1, 1);
                        break;
                    }
                }

                // Blinks for 8 frames and moves from the block list to the loose list. The order
                // matters, because i indexes list 1.
                blocks[i].blinkTicks = 8;
                // Added before the removal so that the object is in some list at all times.
                tileMap.addSpriteToList(4, blocks[i]);
                tileMap.removeSpriteFromList(1, i);
                return true;
            }
        }

        // No block sprite was touched, so the single point at the origin of the chosen box is
        // tested for a liftable tile.
        int x = player.posX + player.currentFrame.getX(shape);
        int y = player.posY + player.currentFrame.getY(shape);
        // Tile types 3, 4 and 5 become copies of prototypes 1, 2 and 3, and the tile is cleared
        // from the map.
        switch (tileAt(x, y)) {
            // Prototype 1 is kind 1, so the lift clears both kind bits.
            case 3: {
                clearStatus(6);
                tileMap.resetTile(x / tileMap.tileWidth, y / tileMap.tileHeight);

                // A new copy, because the tile had no sprite of its own.
                target = sprites[1].copy();

                target.blinkTicks = 8;
                tileMap.addSpriteToList(4, target);
                target.scratchInts[0] = 1;
                return true;
            }
            case 4: {
                clearStatus(6);
                tileMap.resetTile(x / tileMap.tileWidth, y / tileMap.tileHeight);

                target = sprites[2].copy();
                target.blinkTicks = 8;
                tileMap.addSpriteToList(4, target);
                target.scratchInts[0] = 1;
                return true;
            }
            // Type 5 becomes prototype 3, which is kind 3 with a fuse, and sets status 4.
            case 5: {
                addStatus(4);
                clearStatus(2);
                tileMap.resetTile(x / tileMap.tileWidth, y / tileMap.tileHeight);

                target = sprites[3].copy();
                // Starts the held object on sequence 1.
                target.setSequenceAt(1, 0);

                target.blinkTicks = 8;
                tileMap.addSpriteToList(4, target);
                target.scratchInts[0] = 1;
                return true;
            }
        }

        return false;
    }

    // releases the carried block depending on the player state
    private final void releaseBlock() {
        // The kind bits describe only a held object, so they are cleared even when nothing is
        // held.
        clearStatus(6);

        // States that always call this may run with empty hands.
        if (target == null) {
            return;
        }

        // Carry sequence 24 may have hidden it, so it is made visible before it moves on its own.
        target.visible = true;

        // setState has already stored the new state, so this switch sees the release, death or
        // platform state that is being entered.
        switch (player.scratchInts[0]) {
            case Integer.MIN_VALUE:
            case 4194304:
            case 268435456:
            case 1073741824: {
                // The + binds before <<, so this is (posX ± 1) << 5. The y places the block a tile
                // above the player's chest, with 28 taken as the reference height.
                target.setPosition(
                        player.posX + (player.transform == 0 ? -1 : 1) << 5,
                        (player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1) - tileMap.tileHeight - 1) << 5);

                // State 2 makes updateLooseObjects run it as thrown. Kinds 1, 3, 4 and 5 pop
                // straight up at 12 pixels per frame.
                target.scratchInts[0] = 2;

                switch (target.scratchBytes[0]) {
                    case 1:
                    case 3:
                    case 4:
                    case 5: {
                        target.velocityX = 0;
                        target.velocityY = -384;
                        break;
                    }
                    // Kind 2 is moved once with terrain collision and lifted out of blocks before
                    // its upward pop is set again, so it does not start inside anything.
                    case 2: {
                        target.velocityX = 0;
                        target.velocityY = -384;

                        // The move can change its velocity, which is why it is set a second time
                        // after the lift.
                        tileMap.moveSprite(target, 1, true);

                        resolveOverlap(target);

                        target.velocityX = 0;
                        target.velocityY = -384;
                        break;
                    }
                }

                break;
            }
            // The contact knockout drops the block. Kinds other than 2 tumble away in state 4,
            // which moves without collision.
            case 33554432: {
                target.setPosition(
                        player.posX + (player.transform == 0 ? -1 : 1) << 5,
                        (player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1) - tileMap.tileHeight - 1) << 5);

                switch (target.scratchBytes[0]) {
                    case 1:
                    case 3:
                    case 4:
                    case 5: {
                        // State 4 is the tumbling state in updateLooseObjects: moveByVelocity
                        // only.
                        target.scratchInts[0] = 4;
                        target.velocityX = 0;
                        target.velocityY = -384;
                        break;
                    }
                    // Kind 2 is left in place as thrown, so gravity and landing handle it.
                    case 2: {
                        target.scratchInts[0] = 2;
                        target.velocityX = 0;
                        target.velocityY = 0;
                        break;
                    }
                }
                break;
            }
            // The first ground release throws kind 1 flat at 12 pixels per frame from the side of
            // the player it faces. Kind 2 is set down.
            case 67108864: {
                target.scratchInts[0] = 2;

                switch (target.scratchBytes[0]) {
                    case 1: {
                        // Transform 0 starts it just past the player's right edge and throws it
                        // right, and transform 2 does the mirror.
                        if (player.transform == 0) {
                            target.setPosition(
                                    ((rightEdge(player) + 1 + target.currentFrame.getX(0) + target.currentFrame.getWidth(0)) << 5),
                                    ((player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1)) << 5));
                            // 64 * 6 = 384 sub-units, which is 12 pixels per frame.
                            target.velocityX = 64 * 6;
                        } else {
                            target.setPosition(
                                    ((leftEdge(player) - 1 + target.currentFrame.getX(0)) << 5),
                                    ((player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1)) << 5));
                            target.velocityX = -64 * 6;
                        }

                        target.velocityY = 0;
                        break;
                    }
                    // Kind 2 is too heavy to throw and is set down in front of the player.
                    case 2: {
                        putDownHeavyBlock();
                        break;
                    }
                }
                break;
            }
            // These releases throw the kinds 1, 3, 4 and 5 flat one tile higher, and also set kind
            // 2 down.
            case 134217728:
            case 536870912: {
                target.scratchInts[0] = 2;

                switch (target.scratchBytes[0]) {
                    case 1:
                    case 3:
                    case 4:
                    case 5: {
                        if (player.transform == 0) {
                            // Same as the flat throw, but one tile height plus a pixel higher.
                            target.setPosition(
                                    ((rightEdge(player) + 1 + target.currentFrame.getX(0) + target.currentFrame.getWidth(0)) << 5),
                                    ((player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1)) - tileMap.tileHeight - 1) << 5);
                            target.velocityX = 64 * 6;
                        } else {
                            target.setPosition(
                                    ((leftEdge(player) - 1 + target.currentFrame.getX(0)) << 5),
                                    ((player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1)) - tileMap.tileHeight - 1) << 5);
                            target.velocityX = -64 * 6;
                        }

                        target.velocityY = 0;
                        break;
                    }
                    case 2: {
                        putDownHeavyBlock();
                        break;
                    }
                }
                break;
            }
        }

        // Held no longer. handleInput picks the free-handed state variants again from now on.
        target = null;
    }

    // puts a heavy block down in front of the player
    private final void putDownHeavyBlock() {
        // Starts at the player's x and one tile above chest height. The velocity below then
        // carries it to its landing spot in a single collision-checked move.
        target.setPosition(
                ((player.posX + (player.transform == 0 ? -1 : 1)) << 5),
                (player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1) - tileMap.tileHeight) << 5);

        // The x distance in pixels that puts the block's left edge just past the player's right
        // edge, or mirrored. It is converted to sub-units by the shift.
        if (player.transform == 0) {
            target.velocityX = (rightEdge(player) + 1) - leftEdge(target);
            target.velocityX <<= 5;
        } else {
            target.velocityX = (leftEdge(player) - 1) - rightEdge(target);
            target.velocityX <<= 5;
        }

        // The vertical distance to that spot, converted the same way.
        target.velocityY = (player.posY + ((28 - target.currentFrame.getHeight(0)) >> 1) - tileMap.tileHeight) - target.posY;
        target.velocityY <<= 5;

        // Box 1 is switched off while the block moves, so that only box 0 takes part in this move.
        // It is switched on again with 2 afterwards.
        target.currentFrame.active[1] = 0;

        // The returned mask tells which sides hit something during the move.
        int side = tileMap.moveSprite(target, 1, true);

        // 0x8c is 128 | 8 | 4. Bits 4 and 8 are the side bits that moveSprite uses as walls. On
        // such a hit the block is lifted clear and bounced back over the player.
        if ((side & 0x8c) != 0) {
            resolveOverlap(target);

            // Bounces against the player's facing at 5 pixels per frame, and upward at 12.
            target.velocityX = (player.transform == 0 ? -160 : 160);
            target.velocityY = -384;
        } else {
            // Without a hit it stays where the move put it.
            target.velocityY = 0;
            target.velocityX = 0;
        }

        // Restores box 1 after the move.
        target.currentFrame.active[1] = 2;
    }

    // keeps the carried block at the player's hands
    private final void updateCarriedBlock() {
        // Called every frame. Without a held object there is nothing to place.
        if (target == null) {
            return;
        }

        // Hand anchors 6 pixels left and 7 pixels right of the player's x. Each sequence then adds
        // an offset for the side it faces.
        int x1 = player.posX - 6;
        int x2 = (player.posX + 7);
        // Centres the block vertically 8 pixels below the player's y.
        int y = (player.posY + 8 - (target.currentFrame.getHeight(0) >> 1));
        // Only the player's odd sequences and 23 and 24 are carrying or lifting animations. Any
        // other sequence leaves the block where it is.
        switch (player.sequence) {
            // Carrying stand. The block is held 10 pixels out and bobs 2 pixels for half of each
            // 32-frame cycle.
            case 1: {
                // Example: sequence index 20 gives 20 % 32 = 20, which is not below 16, so the
                // block sits 2 pixels lower.
                if ((player.sequenceIndex % 32) < 16) {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            y << 5);
                } else {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y + 2) << 5);
                }
                break;
            }
            // Carrying edge pose. It bobs on alternate frames.
            case 3: {
                if ((player.sequenceIndex % 2) == 0) {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            y << 5);
                } else {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y + 2) << 5);
                }
                break;
            }
            // Held to the other side during the held pose of state 8192.
            case 5: {
                target.setPosition(
                        (player.transform == 0 ? x2 : x1) << 5,
                        y << 5);
                break;
            }
            // Moves the block overhead over three frames of the state-16384 animation.
            case 7: {
                switch (player.sequenceIndex) {
                    case 0:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                                y << 5);
                        break;
                    case 1:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 5) : (x2 + 5)) << 5),
                                (y - 4) << 5);
                        break;
                    case 2:
                        target.setPosition(
                                player.posX << 5,
                                (y - 12) << 5);
                        break;
                }
                break;
            }
            // The reverse motion, from overhead back to the other side.
            case 9: {
                switch (player.sequenceIndex) {
                    case 0:
                        target.setPosition(
                                (player.transform == 0 ? x2 : x1) << 5,
                                y << 5);
                        break;
                    case 1:
                        target.setPosition(
                                player.posX << 5,
                                (y - 12) << 5);
                        break;
                    case 2:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 5) : (x2 + 5)) << 5),
                                (y - 4) << 5);
                        break;
                }
                break;
            }
            // Carrying walk. It bobs two frames down and two frames up.
            case 11: {
                if ((player.sequenceIndex % 4) < 2) {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            y << 5);
                } else {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y + 2) << 5);
                }
                break;
            }
            // Carrying rise. The block sinks 2, then 6 pixels over the first frames.
            case 13: {
                switch (player.sequenceIndex) {
                    case 0:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                                y << 5);
                        break;
                    case 1:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                                (y + 2) << 5);
                        break;
                    case 2:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                                (y + 6) << 5);
                        break;
                }
                break;
            }
            // Carrying falls. The block swings 2 pixels up and down on alternate frames.
            case 15:
            case 17: {
                if ((player.sequenceIndex % 2) == 0) {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y + 2) << 5);
                } else {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y - 2) << 5);
                }
                break;
            }
            // The carrying fall after state 8192 swings the block from the other side over the
            // top.
            case 19: {
                switch (player.sequenceIndex) {
                    case 0:
                        target.setPosition(
                                (player.transform == 0 ? x2 : x1) << 5,
                                y << 5);
                        break;
                    case 1:
                        target.setPosition(
                                player.posX << 5,
                                (y - 12) << 5);
                        break;
                    case 2:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 5) : (x2 + 5)) << 5),
                                (y - 4) << 5);
                        break;
                    case 3:
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                                (y - 2) << 5);
                        break;
                }
                break;
            }
            // Carrying landing. The block dips 2 pixels after the first frame.
            case 21: {
                if (player.sequenceIndex == 0) {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            y << 5);
                } else {
                    target.setPosition(
                            ((player.transform == 0 ? (x1 - 10) : (x2 + 10)) << 5),
                            (y + 2) << 5);
                }
                break;
            }
            // Carrying stun and knockback. The block is held 16 pixels out and forced visible.
            case 23: {
                target.visible = true;
                target.setPosition(
                        ((player.transform == 0 ? (x1 - 16) : (x2 + 16)) << 5),
                        (y << 5));
                break;
            }
            // Lifting. Hidden for two frames, then swung from the far side over the top to the
            // front.
            case 24: {
                switch (player.sequenceIndex) {
                    // Frames 0 and 1 hide it while the player reaches for it.
                    case 0:
                    case 1: {
                        target.visible = false;
                        break;
                    }
                    // The frames from 2 on move it from the far side across the player.
                    case 2: {
                        target.visible = true;
                        target.setPosition(
                                (player.transform == 0 ? (x2 + 10) : (x1 - 10)) << 5,
                                y << 5);
                        break;
                    }
                    case 3: {
                        target.visible = true;
                        target.setPosition(
                                ((player.transform == 0 ? (x2 + 2) : (x1 - 2)) << 5),
                                y << 5);
                        break;
                    }
                    case 4: {
                        target.visible = true;
                        target.setPosition(
                                player.posX << 5,
                                (y) << 5);
                        break;
                    }
                    case 5: {
                        target.visible = true;
                        target.setPosition(
                                ((player.transform == 0 ? (x1 - 2) : (x2 + 2)) << 5),
                                y << 5);
                        break;
                    }
                }
                break;
            }
        }

        // setTransform(2) toggles, so the held object always faces the same way as the player.
        if (target.transform != player.transform) {
            target.setTransform(2);
        }
    }

    // collects pickups touched by the player
    private final void collectPickups() {
        // Six probe points: the top, middle and bottom of the left and right edges of the player's
        // box 0.
        int[][] pts = {
                {leftEdge(player), topEdge(player)},
                {leftEdge(player), player.posY},
                {leftEdge(player), bottomEdge(player)},
                {rightEdge(player), topEdge(player)},
                {rightEdge(player), player.posY},
                {rightEdge(player), bottomEdge(player)},};

        // Each point is tested separately, so a pickup touched by two points is cleared by the
        // first point.
        for (int i = 0; i < pts.length; ++i) {
            // Grid cell of the point. tileAt returns -1 for points outside the map, so no pickup
            // fires there.
            int x = pts[i][0] / tileMap.tileWidth;
            int y = pts[i][1] / tileMap.tileHeight;

            int tile = tileAt(pts[i][0], pts[i][1]);
            // Types 6 to 10 are pickups. Other code also treats them as empty when testing ground.
            if (tile >= 6 && tile <= 10) {
                // The tile is cleared before its effect, so it cannot be collected twice.
                tileMap.resetTile(x, y);

                switch (tile) {
                    // One coin. Every 50 coins spawns a floating extra life, and the count drops
                    // back below 50.
                    case 6: {
                        ++coins;

                        // coins / 50 is non-zero only at 50 or more.
                        if ((coins / 50) != 0) {
                            spawnExtraLife();

                            // Example: 49 coins plus 10 gives 59. A bonus spawns and 9 remain.
                            coins = (byte) (coins % 50);
                        }
                        break;
                    }
                    // Ten coins at once. The wrap rule is the same.
                    case 7: {
                        coins += 10;

                        if ((coins / 50) != 0) {
                            spawnExtraLife();

                            coins = (byte) (coins % 50);
                        }
                        break;
                    }
                    // One health point, capped at 3.
                    case 8: {
                        ++health;

                        if (health > 3) {
                            health = 3;
                        }
                        break;
                    }
                    // Full health.
                    case 9: {
                        health = 3;
                        break;
                    }
                    // A life, or full health once 9 lives are reached. A bonus sprite also bounces
                    // out of the tile for show.
                    case 10: {
                        // 9 is the largest value a single HUD digit can show.
                        if (lives < 9) {
                            ++lives;
                        } else {
                            health = 3;
                        }
                        // Copy of prototype 4, centred on the cleared cell with its bottom on the
                        // cell's bottom.
                        Sprite sp = sprites[4].copy();
                        sp.setPosition(
                                ((x * tileMap.tileWidth) + (tileMap.tileWidth >> 1)) << 5,
                                (((y + 1) * tileMap.tileHeight) - sp.getTop() - sp.getHeight()) << 5);
                        // State 4 tumbles it away up and right at 12 pixels per frame, with no
                        // further effect.
                        sp.scratchInts[0] = 4;
                        sp.velocityX = 64 * 6;
                        sp.velocityY = -384;

                        tileMap.addSpriteToList(4, sp);
                        break;
                    }
                }
            }
        }
    }

    // tile 11 hurts the player
    private final void checkHurtTiles() {
        // 7341568 = 4194304 | 2097152 | 1048576 | 1024 | 512, so dying, knocked-back or stunned
        // players cannot take tile damage.
        if (hasState(7341568)) {
            return;
        }

        // Probes one pixel outside the top and bottom corners of box 0, so touching tile 11 above
        // or below hurts, not only overlapping it.
        int[][] pts = {
                {leftEdge(player), topEdge(player) - 1},
                {leftEdge(player), bottomEdge(player) + 1},
                {rightEdge(player), topEdge(player) - 1},
                {rightEdge(player), bottomEdge(player) + 1},};

        // One hit per frame at most. The loop returns after the first tile 11.
        for (int i = 0; i < pts.length; ++i) {
            int t = tileAt(pts[i][0], pts[i][1]);
            if (t == 11) {
                // The knockback goes against the player's facing, since only the facing is known
                // here, not where the tile is.
                player.scratchBytes[0] = player.transform == 0 ? (byte) 0 : (byte) 1;
                hurtPlayer();
                return;
            }
        }
    }

    private final void updateBlocks() {
        // Iterates backwards, so removing entry i does not skip the next entry.
        Sprite[] sprites = tileMap.spriteLists[1];

        for (int i = sprites.length - 1; i >= 0; --i) {
            int type = sprites[i].scratchBytes[0];

            // Kinds 4 and 5 in the block list are stunned enemies and settled projectiles. They
            // fall with gravity and carry their child marker.
            if (type == 4 || type == 5) {
                sprites[i].velocityY += 64;

                // Moves with terrain collision, so stunned enemies land on the ground.
                tileMap.moveSprite(sprites[i], 1, true);

                // Child markers are keyed by the stored spawn row. That value is -1 only for the
                // player.
                updateGroup(sprites[i], sprites[i].scratchInts[1]);
            }

            // Every block, moving or not, is removed once it is more than 48 to 64 pixels out of
            // view.
            if (isFarOffscreen(sprites[i])) {
                tileMap.removeSpriteFromList(1, i);
            }
        }
    }

    private final void updateLooseObjects() {
        Sprite[] sprites = tileMap.spriteLists[4];

        // Walks the loose list backwards because entries may move to other lists during the loop.
        for (int i = sprites.length - 1; i >= 0; --i) {
            // scratchInts[0] is the object's state: 1 held, 2 thrown, 4 tumbling, 5 exploding, 6
            // floating bonus.
            switch (sprites[i].scratchInts[0]) {
                // A held object is placed by updateCarriedBlock. Only kind 3 does anything here:
                // its fuse.
                case 1: {
                    switch (sprites[i].scratchBytes[0]) {
                        // The fuse counts in frames. At fuseTicks the object explodes in the
                        // player's hands.
                        case 3: {
                            sprites[i].nextFrame();

                            ++sprites[i].scratchInts[1];

                            // Example: with 20 ticks per second, the fuse lasts 100 frames.
                            if (sprites[i].scratchInts[1] >= fuseTicks) {
                                // The player's hands are emptied first, so the explosion hurts a
                                // player who is no longer holding anything.
                                target = null;
                                clearStatus(6);
                                sprites[i].scratchInts[0] = 5;
                                sprites[i].setSequenceAt(2, 0);
                                // true bases the knockback on the relative x of the player and the
                                // explosion.
                                checkPlayerContact(sprites[i], true);

                                hitEnemiesWith(sprites[i]);
                                breakCracks(sprites[i]);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Thrown objects move by kind and then hit any enemy they touch.
                case 2: {
                    switch (sprites[i].scratchBytes[0]) {
                        // Kind 1 flies straight without gravity or terrain collision and can be
                        // caught or can stun the player.
                        case 1: {
                            sprites[i].moveByVelocity();

                            catchOrGetHit(sprites[i]);
                            break;
                        }
                        // Kind 2 falls with strong gravity, 96 per frame, and settles into a block
                        // when it lands.
                        case 2: {
                            // 96 sub-units is 3 pixels per frame of extra speed each frame.
                            sprites[i].velocityY += 96;

                            // When the move reports bit 2, it becomes a lying block again (state
                            // 3) in list 1.
                            if ((tileMap.moveSprite(sprites[i], 1, true) & 2) != 0) {
                                // State 3 is the same value spawnSprites gives blocks.
                                sprites[i].scratchInts[0] = 3;
                                sprites[i].blinkTicks = 4;
                                // Moved while i still indexes list 4, so removing entry i
                                // afterwards takes out the right entry.
                                tileMap.addSpriteToList(1, sprites[i]);
                                tileMap.removeSpriteFromList(4, i);
                            }

                            // Even after landing it can still stun the player in this frame.
                            catchOrGetHit(sprites[i]);
                            break;
                        }
                        // Kind 3 thrown explodes as soon as its move hits anything, or when its
                        // fuse runs out.
                        case 3: {
                            // Any non-zero side mask counts as a hit.
                            if (tileMap.moveSprite(sprites[i], 1, false) != 0) {
                                sprites[i].scratchInts[0] = 5;
                                sprites[i].setSequenceAt(2, 0);
                                checkPlayerContact(sprites[i], true);

                                break;
                            }

                            sprites[i].nextFrame();

                            ++sprites[i].scratchInts[1];

                            // The fuse keeps running after the throw, so a throw into open air
                            // still explodes when the counter reaches the limit.
                            if (sprites[i].scratchInts[1] >= fuseTicks) {
                                sprites[i].scratchInts[0] = 5;
                                sprites[i].setSequenceAt(2, 0);
                                checkPlayerContact(sprites[i], true);
                            }
                            break;
                        }
                        // Kinds 4 and 5 fly on their velocity without collision.
                        case 4:
                        case 5: {
                            sprites[i].moveByVelocity();
                            break;
                        }
                    }
                    // Every thrown object is checked against enemies in each frame it is thrown.
                    hitEnemiesWith(sprites[i]);
                    break;
                }
                // Tumbling objects fly without terrain collision. A kind-3 object keeps its fuse
                // running here too.
                case 4: {
                    // No gravity is added here, so the object keeps the velocity it was given.
                    sprites[i].moveByVelocity();

                    switch (sprites[i].scratchBytes[0]) {
                        case 3: {
                            sprites[i].nextFrame();

                            ++sprites[i].scratchInts[1];

                            if (sprites[i].scratchInts[1] >= fuseTicks) {
                                sprites[i].scratchInts[0] = 5;
                                sprites[i].setSequenceAt(2, 0);
                                // false bases the knockback on the player's facing.
                                checkPlayerContact(sprites[i], false);

                                hitEnemiesWith(sprites[i]);
                                breakCracks(sprites[i]);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Exploding: it hurts, damages and breaks cracks on every frame of the explosion
                // animation, then disappears.
                case 5: {
                    checkPlayerContact(sprites[i], false);

                    hitEnemiesWith(sprites[i]);
                    breakCracks(sprites[i]);

                    // Removed when the explosion animation completes.
                    if (sprites[i].advanceFrame()) {
                        tileMap.removeSpriteFromList(4, i);
                    }
                    break;
                }
                // Floating bonus. It moves in a sine wave until the player touches it.
                case 6: {
                    // The difference of two sine samples 640 apart in phase gives the step this
                    // frame, scaled by 12, so the position follows the sine curve itself.
                    sprites[i].velocityY = (TrigTable.sinValue(tick * 640) - TrigTable.sinValue((tick - 1) * 640)) * 12;
                    sprites[i].moveByVelocity();

                    // add life
                    if (TileMap.collidesWith(player, 0, sprites[i], 0, false)) {
                        // The same rule as the life pickup: a life below 9, otherwise full health.
                        if (lives < 9) {
                            ++lives;
                        } else {
                            health = 3;
                        }
                        // Tumbles away after collection. Its state changes, so it cannot be
                        // collected again.
                        sprites[i].scratchInts[0] = 4;
                        sprites[i].velocityX = 64 * 6;
                        sprites[i].velocityY = -384;
                    }
                    break;
                }
            }

            // clear
            if (sprites[i].scratchInts[0] != 1 && isFarOffscreen(sprites[i])) {
                tileMap.removeSpriteFromList(4, i);
            }
        }
    }

    // breaks crack tiles and crack sprites touched by the sprite
    private final void breakCracks(Sprite sp) {
        // First checks crack sprites already in the scenery list, then crack tiles under the
        // sprite's box.
        Sprite[] scenery = tileMap.spriteLists[0];

        for (int i = scenery.length - 1; i >= 0; --i) {
            // Type 41 with state other than 1 is an unbroken crack sprite. Breaking it sets state
            // 1 and plays sequence 1.
            if (scenery[i].depth == 41 && scenery[i].scratchInts[0] != 1
                    && TileMap.collidesWith(sp, 0, scenery[i], 0, false)) {
                scenery[i].scratchInts[0] = 1;
                scenery[i].blinkTicks = 8;
                scenery[i].setSequenceAt(1, 0);
            }
        }

        // Box 0 edges in pixels, inclusive on both sides.
        int x1 = leftEdge(sp);
        int x2 = rightEdge(sp);

        int y1 = topEdge(sp);
        int y2 = bottomEdge(sp);

        // Steps one tile at a time but clamps the last step to x2, so the right edge is always
        // sampled. Example: x1 10, x2 40 and 16-pixel tiles sample x 10, 26 and 40.
        for (int x = x1; x <= x2; x = Math.min(x + tileMap.tileWidth, x2)) {
            // The same clamped stepping down the box.
            for (int y = y1; y <= y2; y = Math.min(y + tileMap.tileHeight, y2)) {
                int tile = tileAt(x, y);
                int col = x / tileMap.tileWidth;
                int row = y / tileMap.tileHeight;

                // Tile 13 is a crack tile. It is cleared and replaced by a breaking copy of
                // prototype 41, centred on the cell.
                if (tile == 13) {
                    tileMap.resetTile(col, row);

                    // Prototype 41 is the same type as the crack sprites tested above.
                    Sprite crack = sprites[41].copy();

                    crack.scratchInts[0] = 1;
                    crack.blinkTicks = 8;
                    crack.setSequenceAt(1, 0);

                    crack.setPosition(
                            ((col * tileMap.tileWidth) + (tileMap.tileWidth >> 1)) << 5,
                            ((row * tileMap.tileHeight) + (tileMap.tileHeight >> 1)) << 5);

                    tileMap.addSpriteToList(0, crack);
                }

                // Without this break the clamped step would stay at y2 forever.
                if (y == y2) {
                    break;
                }
            }

            // The same guard for the outer loop.
            if (x == x2) {
                return;
            }
        }
    }

    // damage dealt by a thrown object
    private final void hitEnemiesWith(Sprite sp) {
        // First pass: a thrown object that touches a stunned enemy knocks it out and puts it back
        // in the enemy list.
        Sprite[] sprites = tileMap.spriteLists[1];

        for (int i = sprites.length - 1; i >= 0; --i) {
            // Kind 4 in the block list marks an enemy that was stunned down to its last hit point.
            if (sprites[i].scratchBytes[0] == 4 && TileMap.collidesWith(sp, 0, sprites[i], 0, true)) {
                sprites[i].scratchInts[0] = 6;

                // Its stun marker is removed by its spawn-row key.
                removeChild(sprites[i].scratchInts[1]);

                tileMap.addSpriteToList(2, sprites[i]);
                tileMap.removeSpriteFromList(1, i);
            }
        }

        // Second pass: live enemies in list 2 whose byte 4 is 0 take damage or guard.
        sprites = tileMap.spriteLists[2];

        for (int i = sprites.length - 1; i >= 0; --i) {
            // Byte 4 of 1 or 2 makes a sprite immune to thrown objects.
            if (sprites[i].scratchBytes[4] == 0 && TileMap.collidesWith(sp, 0, sprites[i], 0, true)) {
                // false means the enemy guarded. It then skips the blink and stun handling below.
                boolean hurt = true;

                // The hitter's kind decides the effect. Byte 1 of the hitter is the damage dealt.
                switch (sp.scratchBytes[0]) {
                    // Kind 0 objects, such as a type-40 platform passed in by updateScenery, only
                    // take away hit points.
                    case 0: {
                        sprites[i].scratchBytes[5] -= sp.scratchBytes[1];
                        break;
                    }
                    // Kinds 1 and 5 can be guarded against. After any outcome they bounce off the
                    // enemy and tumble away.
                    case 1:
                    case 5: {
                        // Guard rule 72 blocks hits from above while the enemy is not knocked out.
                        if (sprites[i].scratchShorts[5] == 72 && sp.posY < sprites[i].posY
                                && sprites[i].scratchInts[0] != 6) {
                            hurt = false;

                            // Facing each other: the hitter is turned back and the enemy plays its
                            // guard animation through state 5.
                            if (sp.transform != sprites[i].transform) {
                                sp.velocityX = -sp.velocityX;
                                sp.setTransform(2);
                                sprites[i].scratchInts[0] = 5;
                                sprites[i].setSequenceAt(2, 0);
                            }
                            break;
                        }

                        // Guard rule 71 blocks hits when the two face each other. The enemy still
                        // blinks, because hurt stays true.
                        if (sprites[i].scratchShorts[5] == 71
                                && sprites[i].transform != sp.transform) {
                            sprites[i].scratchInts[0] = 5;
                            sprites[i].setSequenceAt(2, 0);
                        } else {
                            sprites[i].scratchBytes[5] -= sp.scratchBytes[1];
                        }

                        // State 4 is tumbling. The hitter leaves against its own facing at 12
                        // pixels per frame and upward.
                        sp.scratchInts[0] = 4;
                        sp.velocityX = (sp.transform == 0 ? -(64 * 6) : (64 * 6));
                        sp.velocityY = -384;
                        break;
                    }
                    // Kinds 2 and 4 only deal damage and keep their own motion.
                    case 2:
                    case 4: {
                        sprites[i].scratchBytes[5] -= sp.scratchBytes[1];
                        break;
                    }
                    // Kind 3 also starts its explosion unless it is already exploding.
                    case 3: {
                        sprites[i].scratchBytes[5] -= sp.scratchBytes[1];

                        // Without this check each frame of contact would restart the explosion
                        // animation.
                        if (sp.scratchInts[0] != 5) {
                            sp.setSequenceAt(2, 0);
                            sp.scratchInts[0] = 5;
                        }
                        break;
                    }
                }

                // Out of hit points: state 6 runs behaviour 100, which knocks it away.
                if (sprites[i].scratchBytes[5] <= 0) {
                    // dead
                    sprites[i].scratchInts[0] = 6;
                    // Byte 7 of 1 sends it in the positive x direction in behaviour 100. A hitter
                    // facing transform 0 gives 1.
                    sprites[i].scratchBytes[7] = sp.transform == 0 ? (byte) 1 : (byte) 0;
                } else if (hurt) {
                    // A blink marks a hit that was not guarded.
                    sprites[i].blinkTicks = 8;
                    // Stunnable enemies (byte 6 is 1) are stunned at exactly 1 hit point. They
                    // stop, get a child marker, and move into the block list to be lifted.
                    if (sprites[i].scratchBytes[5] == 1 && sprites[i].scratchBytes[6] == 1) {
                        sprites[i].velocityX = 0;
                        sprites[i].velocityY = 0;

                        sprites[i].scratchInts[0] = 0;
                        sprites[i].setSequenceAt(1, 0);
                        // The child is keyed by the enemy's spawn row, so that removeChild can
                        // find it when the enemy is lifted or knocked out.
                        spawnChild(sprites[i], sprites[i].scratchInts[1]);

                        sprites[i].blinkTicks = 4;
                        // While it sits in the block list it can be lifted as kind 4.
                        tileMap.addSpriteToList(1, sprites[i]);
                        tileMap.removeSpriteFromList(2, i);
                    }
                }
            }
        }
    }

    private final void updateScenery() {
        // Cleared each frame and set again below only while the player is still on a type-40
        // platform.
        clearStatus(2048);

        // Scenery runs before the player, so the platform snaps and pushes below are made before
        // the player moves.
        Sprite[] sprites = tileMap.spriteLists[0];

        // Walks backwards, so that removal and wrap-around of entry i do not disturb earlier
        // entries.
        for (int i = sprites.length - 1; i >= 0; --i) {
            // Types 30, 37 and 40 carry the player when the player is not rising and the player's
            // box 4 touches the sprite's box 1.
            if ((sprites[i].depth == 30 || sprites[i].depth == 37 || sprites[i].depth == 40)
                    && player.velocityY >= 0
                    && TileMap.collidesWith(player, 4, sprites[i], 1, false)) {
                platform = sprites[i];
            }
            // Type 36 shows sequence 1 while the player stands on it and sequence 0 otherwise.
            if (sprites[i].depth == 36) {
                if (player.velocityY >= 0 && TileMap.collidesWith(player, 4, sprites[i], 1, false)) {
                    sprites[i].setSequenceAt(1, 0);
                } else {
                    sprites[i].setSequenceAt(0, 0);
                }
            }

            // Type 34 is the level exit. It triggers only on the ground, because status 1 means
            // airborne.
            if (sprites[i].depth == 34 && !hasStatus(1)
                    && TileMap.collidesWith(player, 0, sprites[i], 0, false)) {
                nextLevel();
            }

            // Runs the scenery behaviour first. A result of 1 asks for removal.
            byte result = updateSprite(sprites[i]);

            // If the moved scenery now overlaps the player, the player is pushed with the sprite's
            // horizontal speed through terrain collision. The player's own velocity is then
            // restored.
            if (TileMap.collidesWith(player, 0, sprites[i], 0, true)) {
                // pushed along by the sprite
                int a = player.velocityX;
                int b = player.velocityY;
                // Scenery that is not moving sideways leaves the player's speed unchanged in the
                // push move.
                if (sprites[i].velocityX != 0) {
                    player.velocityX = sprites[i].velocityX;
                }
                // Vertical speed is zeroed for the push, so the push does not also apply gravity.
                player.velocityY = 0;
                // The list-1 collision in this move keeps the push from driving the player into
                // walls.
                tileMap.moveSprite(player, 1, false);
                player.velocityX = a;
                player.velocityY = b;
            }

            // platform was set in this same iteration and is cleared at its end.
            if (platform != null) {
                switch (platform.depth) {
                    // Type 30 snaps the player onto its top and carries the player by its
                    // horizontal speed.
                    case 30: {
                        // Puts the bottom of the player's box on the top of the platform's box.
                        player.setPosition(
                                player.logicalX,
                                ((platform.posY + platform.currentFrame.getY(0) - player.currentFrame.getY(0) - player.currentFrame.getHeight(0)) << 5));

                        // Saves the player's velocity, moves with the platform's speed, then
                        // restores it, so the player's own motion is unchanged.
                        int a = player.velocityX;
                        int b = player.velocityY;
                        player.velocityX = platform.velocityX;
                        player.velocityY = 0;
                        tileMap.moveSprite(player, 1, false);
                        player.velocityX = a;
                        player.velocityY = b;
                        break;
                    }
                    // Type 37 only snaps the player on top and does not carry it.
                    case 37: {
                        player.setPosition(
                                player.logicalX,
                                (platform.posY + platform.currentFrame.getY(0) - player.currentFrame.getY(0) - player.currentFrame.getHeight(0)) << 5);

                        break;
                    }
                    // Type 40 is ridden: the player is locked to it, it damages enemies it
                    // touches, and it gets a speed.
                    case 40: {
                        // Status 2048 keeps the player in the riding state through
                        // updatePlayerAir.
                        addStatus(2048);

                        // Passes the current sprite, which is the platform itself, since platform
                        // was set from it earlier in this iteration.
                        hitEnemiesWith(sprites[i]);

                        // Plays sequence 1 while ridden.
                        platform.setSequence(1);

                        if (player.transform != platform.transform) {
                            platform.setTransform(2);
                        }

                        // Entry 2 is the speed read by behaviour 3. The prototype has 0, so it
                        // stays still until someone rides it.
                        platform.scratchInts[2] = 64;

                        // The player's sub-unit x is set to the platform's, so the rider does not
                        // slide along it.
                        player.setPosition(
                                platform.logicalX,
                                ((platform.posY + platform.currentFrame.getY(0) - player.currentFrame.getY(0) - player.currentFrame.getHeight(0)) << 5));
                        break;
                    }
                }
                // Cleared so the next scenery sprite does not reuse it.
                platform = null;
            }

            // Far off screen or finished: placement 3 wraps to the other side of the view, and
            // everything else is removed.
            if (isFarOffscreen(sprites[i]) || result == 1) {
                // Placement 3 belongs to type 30, which keeps crossing the screen.
                if (sprites[i].scratchBytes[8] == 3) {
                    // A sprite right of the view left edge wraps to just left of the view, and any
                    // other sprite wraps to just past the right edge. Its y stays the same.
                    if (sprites[i].posX > view.scrollX) {
                        sprites[i].setPosition(
                                ((view.scrollX - sprites[i].getLeft() - sprites[i].getWidth()) << 5),
                                sprites[i].logicalY);
                    } else {
                        sprites[i].setPosition(
                                ((view.scrollX + view.viewWidth - sprites[i].getLeft()) << 5),
                                sprites[i].logicalY);
                    }
                } else {
                    // Plain removal. Crack sprites leave this way after their break animation.
                    tileMap.removeSpriteFromList(0, i);
                }
            }
        }
    }

    private final void updateEnemies() {
        Sprite[] sprites = tileMap.spriteLists[2];

        for (int i = sprites.length - 1; i >= 0; --i) {
            // Behaviour first, then contact, so contact is tested at the sprite's new position.
            byte result = updateSprite(sprites[i]);

            // Knocked-out enemies are harmless while they fly away.
            if (sprites[i].scratchInts[0] != 6) {
                checkPlayerContact(sprites[i], true);
            }

            // Removal requests and sprites leaving the view are handled by placement rule.
            if (result == 1 || isFarOffscreen(sprites[i])) {
                // Drop-in sprites re-arm while the top-right drop point has not yet passed their
                // spawn threshold in scratchInts[5]. Past it they are removed.
                if (sprites[i].scratchBytes[8] == 1
                        && (view.scrollX + view.viewWidth - sprites[i].getLeft() - sprites[i].getWidth()) <= sprites[i].scratchInts[5]) {
                    // Knocked-out drop-ins wait 30 frames before returning, and ones that left
                    // alive wait 20.
                    if (sprites[i].scratchInts[0] == 6) {
                        sprites[i].scratchInts[4] = 30;
                    } else {
                        sprites[i].scratchInts[4] = 20;
                    }
                    // State 0 hides it at the drop point until the behaviour 6 or 7 timer in
                    // scratchInts[4] runs out.
                    sprites[i].scratchInts[0] = 0;
                    sprites[i].velocityX = 0;
                    sprites[i].velocityY = 0;
                    sprites[i].setSequenceAt(0, 0);

                    // Set back to just above the top-right corner, the same spot spawnSprites
                    // used.
                    sprites[i].setPosition(
                            ((view.scrollX + view.viewWidth - sprites[i].getLeft() - sprites[i].getWidth()) << 5),
                            ((view.scrollY - sprites[i].getTop() - sprites[i].getHeight()) << 5));
                } else if (sprites[i].scratchBytes[8] == 5) {
                    // boss
                    if (sprites[i].scratchInts[0] == 6) {
                        // Phase 2 begins only once the player is grounded and only once. The
                        // player is frozen in its sequence-31 pose.
                        if (phase != 2 && !hasStatus(1)) {
                            phase = 2;
                            player.setSequenceAt(31, 0);
                            player.visible = true;
                            player.enabled = false;
                        }
                    } else {
                        // A boss that left the view without being beaten is reset to state 0 and
                        // re-enters according to its type.
                        sprites[i].scratchInts[0] = 0;
                        sprites[i].velocityX = 0;
                        sprites[i].velocityY = 0;
                        sprites[i].setSequenceAt(0, 0);

                        switch (sprites[i].depth) {
                            // Type 19 turns around and enters from the edge it faces, at its spawn
                            // row's height.
                            case 19: {
                                // setTransform(2) toggles, so each pass crosses the screen the
                                // other way.
                                sprites[i].setTransform(2);

                                if (sprites[i].transform == 0) {
                                    sprites[i].setPosition(
                                            ((view.scrollX - sprites[i].getLeft() - sprites[i].getWidth()) << 5),
                                            ((spawnTable[sprites[i].scratchInts[1]][3] + tileMap.tileWidth) << 5));
                                } else {
                                    sprites[i].setPosition(
                                            ((view.scrollX + view.viewWidth - sprites[i].getLeft()) << 5),
                                            ((spawnTable[sprites[i].scratchInts[1]][3] + tileMap.tileWidth) << 5));
                                }
                                break;
                            }
                            // Type 21 drops back in from just above the view, over the player's x.
                            case 21: {
                                sprites[i].setPosition(
                                        player.logicalX,
                                        ((view.scrollY - sprites[i].getTop() - sprites[i].getHeight()) << 5));
                                break;
                            }
                            // Type 23 cycles through three heights: top, bottom and middle of the
                            // view, entering from the edge it faces.
                            case 23: {
                                // Example: 0 becomes 1, then 2, then 0 again, so the boss visits
                                // the slots in the order top, bottom, middle.
                                ++sprites[i].scratchInts[5];

                                // Behaviour 42 reads this slot to choose its firing pattern, so
                                // slot 2 does not fire.
                                sprites[i].scratchInts[5] = (sprites[i].scratchInts[5] % 3);

                                int wh = 0;

                                // The slot sets the entry y: 0 is mid-view, 1 is just above the
                                // top, 2 is just below the bottom plus 14.
                                switch (sprites[i].scratchInts[5]) {
                                    case 0: {
                                        wh = (view.scrollY + (view.viewHeight >> 1)) << 5;
                                        break;
                                    }
                                    case 1: {
                                        wh = (view.scrollY - sprites[i].getTop()) << 5;
                                        break;
                                    }
                                    case 2: {
                                        wh = (view.scrollY + view.viewHeight - sprites[i].getTop() - sprites[i].getHeight() + 14) << 5;
                                        break;
                                    }
                                }

                                // Alternates the side it enters from.
                                sprites[i].setTransform(2);

                                if (sprites[i].transform == 0) {
                                    sprites[i].setPosition(
                                            ((view.scrollX - sprites[i].getLeft() - sprites[i].getWidth()) << 5),
                                            wh);
                                } else {
                                    sprites[i].setPosition(
                                            ((view.scrollX + view.viewWidth - sprites[i].getLeft()) << 5),
                                            wh);
                                }
                                break;
                            }
                        }
                    }
                } else if (sprites[i].scratchBytes[8] == 4
                        && (spawnTable[sprites[i].scratchInts[1]][2] + sprites[i].getLeft() + sprites[i].getWidth()) >= view.scrollX) {
                    // back to the spawn point
                    sprites[i].velocityX = 0;
                    // Placement-4 sprites return to their spawn cell while that cell is not yet
                    // left of the view.
                    sprites[i].velocityY = 0;

                    // Type 31 is also hidden and its delay counter is reset, so behaviour 13 waits
                    // its full delay before dropping again.
                    if (sprites[i].depth == 31) {
                        // Behaviour 13 counts entry 5 up to entry 4 before it shows the sprite.
                        sprites[i].scratchInts[5] = 0;

                        sprites[i].visible = false;
                        sprites[i].enabled = false;

                        // Both branches place the sprite at the same spawn cell.
                        sprites[i].setPosition(
                                spawnTable[sprites[i].scratchInts[1]][2] << 5,
                                ((spawnTable[sprites[i].scratchInts[1]][3] + tileMap.tileWidth) - sprites[i].currentFrame.getY(0) - sprites[i].currentFrame.getHeight(0)) << 5);
                    } else {
                        sprites[i].setPosition(
                                spawnTable[sprites[i].scratchInts[1]][2] << 5,
                                ((spawnTable[sprites[i].scratchInts[1]][3] + tileMap.tileWidth) - sprites[i].currentFrame.getY(0) - sprites[i].currentFrame.getHeight(0)) << 5);
                    }
                } else {
                    // Any other sprite that left the view, or that asked for removal, is removed.
                    tileMap.removeSpriteFromList(2, i);
                }
            }
        }
    }

    /**
     * Hurts the player when boxes 0 overlap. The exception is a player in state 8192 or 16384
     * holding a block, who knocks the sprite out instead.
     */
    private final void checkPlayerContact(Sprite sp, boolean fromSpriteSide) {
        // The collision test without terrain, box 0 against box 0.
        if (TileMap.collidesWith(player, 0, sp, 0, false)) {
            // 24576 = 8192 | 16384. Byte 4 of 2 marks sprites that cannot be knocked out this way.
            if (hasState(24576) && target != null && (sp.scratchBytes[4] != 2)) {
                // Zero hit points and state 6 send it flying in behaviour 100, opposite to the
                // block's facing.
                sp.scratchBytes[5] = 0;
                sp.scratchInts[0] = 6;
                sp.scratchBytes[7] = target.transform == 0 ? (byte) 1 : (byte) 0;
                // The player drops the block through releaseBlock on entering state 33554432.
                setState(33554432);
                return;
            }
            if (fromSpriteSide) {
                // true means contact from a sprite's body, so the player is pushed away from the
                // sprite's x.
                player.scratchBytes[0] = player.posX < sp.posX ? (byte) 0 : (byte) 1;
            } else {
                // false is used for explosions, where the knockback goes against the player's
                // facing.
                player.scratchBytes[0] = player.transform == 0 ? (byte) 0 : (byte) 1;
            }
            // hurtPlayer ignores the hit during invulnerable frames.
            hurtPlayer();
        }
    }

    // player takes a hit
    private final void hurtPlayer() {
        // No damage during the 30 invulnerable frames or while already hurt, stunned or dying.
        // 7341568 covers those states.
        if (player.scratchShorts[2] == 0 && !hasState(7341568)) {
            // health is a static byte. It is never below 0 here, because reaching 0 enters the
            // dying state.
            --health;

            // Knockback keeps the carried block, through the carrying variant.
            if (health > 0) {
                if (target == null) {
                    setState(1024);
                } else {
                    setState(2097152);
                }
            } else {
                // The last hit point starts the dying state, which drops any block.
                setState(4194304);
            }
        }
    }

    // runs the behaviour of a sprite; 1 = remove it, 2 = turn it into a block
    private final byte updateSprite(Sprite sp) {
        // 1 asks for removal and 2 asks to become a block. Only behaviours 11, 12, 50, 51 and 52
        // return non-zero.
        int v = 0;

        // Idle sprites attack when on screen and within the horizontal range in entry 6 of the
        // player.
        if (sp.scratchInts[0] == 0 && !isOutsideView(sp)
                && Math.abs(player.posX - sp.posX) <= sp.scratchInts[6]) {
            // A sprite below the player uses the range in entry 7, and one above uses entry 8.
            int offset = (sp.posY > player.posY ? sp.scratchInts[7] : sp.scratchInts[8]);

            // Example: type 5 with 16-pixel tiles uses 48 pixels for both ranges.
            if (Math.abs(sp.posY - player.posY) <= offset) {
                // startAttack only sets the animation. Behaviour 10 or the like runs from state 1.
                startAttack(sp);

                sp.scratchInts[0] = 1;
            }
        }
        // The state indexes the behaviour table in scratchShorts. State 5 uses entry 5, the guard
        // rule, and state 6 uses entry 6, which is 100.
        switch (sp.scratchShorts[sp.scratchInts[0]]) {
            // Behaviour 0: animates in place, turned towards the player.
            case 0: {
                sp.nextFrame();

                facePlayer(sp);
                break;
            }
            case 1: {
                sp.nextFrame();
                break;
            }
            // Behaviour 3: moves along its facing with the walking rules of moveSprite.
            case 3: {
                sp.nextFrame();

                sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                moveSprite(sp);
                break;
            }
            // Behaviour 4: patrols and turns after covering entry 4 in pixels. Entry 5 sums the
            // speed in sub-units.
            case 4: {
                sp.nextFrame();

                sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                moveSprite(sp);

                // Distance is counted in sub-units, so entry 4 is shifted by 5 before the
                // comparison.
                sp.scratchInts[5] += sp.scratchInts[2];

                // Example: a patrol of 32 pixels at speed 96 turns once 1056 sub-units are passed,
                // after 11 frames.
                if (sp.scratchInts[5] >= (sp.scratchInts[4] << 5)) {
                    sp.scratchInts[5] = 0;

                    sp.setTransform(2);
                }
                break;
            }
            // Behaviour 5: glides horizontally without gravity or collision.
            case 5: {
                sp.nextFrame();

                sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                sp.velocityY = 0;
                // Moves without terrain, so it passes through walls.
                sp.moveByVelocity();
                break;
            }
            // Behaviour 6: waits hidden at the top-right drop point for entry 4 frames, then
            // descends at entry 3, facing the player.
            case 6: {
                // Re-armed drop-ins get 20 or 30 here from updateEnemies.
                if (sp.scratchInts[4] > 0) {
                    --sp.scratchInts[4];

                    // Kept at the drop point while waiting, in case the view scrolled.
                    sp.setPosition(
                            ((view.scrollX + view.viewWidth - sp.getLeft() - sp.getWidth()) << 5),
                            ((view.scrollY - sp.getTop() - sp.getHeight()) << 5));

                    sp.visible = false;
                    sp.enabled = false;
                } else {
                    // Shown again and dropping straight down at its vertical speed.
                    sp.visible = true;
                    sp.enabled = true;

                    sp.nextFrame();

                    sp.velocityX = 0;
                    sp.velocityY = sp.scratchInts[3];
                    sp.moveByVelocity();
                }

                facePlayer(sp);
                break;
            }
            // Behaviour 7: like 6, but it descends only until fully inside the view, then finishes
            // its animation and moves to state 2.
            case 7: {
                if (sp.scratchInts[4] > 0) {
                    --sp.scratchInts[4];

                    sp.setPosition(
                            ((view.scrollX + view.viewWidth - sp.getLeft() - sp.getWidth()) << 5),
                            ((view.scrollY - sp.getTop() - sp.getHeight()) << 5));

                    sp.visible = false;
                    sp.enabled = false;
                    break;
                }

                sp.visible = true;
                sp.enabled = true;

                // Stops descending as soon as it is fully inside the view.
                if (!isInside(sp)) {
                    sp.velocityX = 0;
                    sp.velocityY = sp.scratchInts[3];
                    sp.moveByVelocity();
                }

                // State 2 runs entry 2 of the behaviour table next.
                if (sp.advanceFrame()) {
                    sp.scratchInts[0] = 2;
                    sp.setSequenceAt(1, 0);
                }
                break;
            }
            // Behaviour 8: bounces on the ground with a fixed launch speed, entry 3.
            case 8: {
                sp.nextFrame();

                // Bit 2 of the move mask relaunches it and switches to sequence 1.
                if ((tileMap.moveSprite(sp, 1, false) & 2) != 0) {
                    sp.velocityY = -sp.scratchInts[3];
                    sp.setSequenceAt(1, 0);
                }
                sp.velocityY += 64;
                break;
            }
            // Behaviour 9: flies horizontally while following a sine wave. The sine phase step is
            // entry 3 and the amplitude is entry 4.
            case 9: {
                sp.nextFrame();

                sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                // The difference of consecutive samples gives this frame's vertical step.
                sp.velocityY = (TrigTable.sinValue(tick * sp.scratchInts[3]) - TrigTable.sinValue((tick - 1) * sp.scratchInts[3])) * sp.scratchInts[4];
                sp.moveByVelocity();
                break;
            }
            // Behaviour 10: one attack animation, then state 2 with sequence 2.
            case 10: {
                if (sp.advanceFrame()) {
                    sp.scratchInts[0] = 2;
                    sp.setSequenceAt(2, 0);
                }
                break;
            }
            // Behaviour 11: falls in sequence 0 until it lands, then plays sequence 1 and asks for
            // removal.
            case 11: {
                // Sequence 0 means still falling.
                if (sp.sequence == 0) {
                    sp.velocityY += 64;

                    if ((tileMap.moveSprite(sp, 1, true) & 2) != 0) {
                        sp.setSequenceAt(1, 0);
                    }
                    break;
                }

                // The landing animation has finished, so the caller removes the sprite.
                if (sp.advanceFrame()) {
                    v = 1;
                }
                break;
            }
            // Behaviour 12: one animation, then removal.
            case 12: {
                if (sp.advanceFrame()) {
                    v = 1;
                }
                break;
            }
            // Behaviour 13: waits entry 4 frames counted in entry 5, then appears and falls
            // without terrain collision.
            case 13: {
                // Type 31's prototype starts with both entries at 10, so the first copy falls at
                // once. updateEnemies resets entry 5 to 0 for later returns.
                if (sp.scratchInts[5] < sp.scratchInts[4]) {
                    ++sp.scratchInts[5];
                    break;
                }

                // It may have been hidden by updateEnemies when it returned to its spawn point.
                sp.enabled = true;
                sp.visible = true;

                sp.velocityY += 64;
                sp.moveByVelocity();
                break;
            }
            // Behaviour 14: after the animation, fires a copy of prototype 12 25 pixels ahead of
            // itself, then returns to state 2.
            case 14: {
                if (sp.advanceFrame()) {
                    sp.scratchInts[0] = 2;

                    // Its facing is matched to the shooter's with the toggle.
                    Sprite bullet = sprites[12].copy();
                    if (bullet.transform != sp.transform) {
                        bullet.setTransform(2);
                    }
                    // Fired at the shooter's sub-unit y, 25 pixels ahead.
                    if (bullet.transform == 0) {
                        bullet.setPosition(
                                (sp.posX + 25) << 5,
                                sp.logicalY);
                    } else {
                        bullet.setPosition(
                                (sp.posX - 25) << 5,
                                sp.logicalY);
                    }
                    // Projectiles go to list 5, which updateProjectiles runs and checks against
                    // the player.
                    tileMap.addSpriteToList(5, bullet);

                    sp.setSequenceAt(0, 0);
                }
                break;
            }
            // Behaviour 15: walks without collision and turns when the pixel ahead is tile type
            // 12.
            case 15: {
                sp.nextFrame();

                // Probes the tile just past the front edge of the box, at the sprite's y.
                if (tileAt((sp.transform == 0 ? (sp.posX + sp.getLeft() + sp.getWidth()) : (sp.posX + sp.getLeft())), sp.posY) == 12) {
                    sp.setTransform(2);
                }

                sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                sp.moveByVelocity();
                break;
            }
            // Behaviour 16: swings back and forth. It goes forward while entry 5 is at most 192
            // and back once entry 5 reaches entry 4 << 5, with the animation following the
            // direction.
            case 16: {
                // Between the two limits the previous direction is kept.
                if (sp.scratchInts[5] <= 192) {
                    sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                } else if (sp.scratchInts[5] >= (sp.scratchInts[4] << 5)) {
                    sp.velocityX = (sp.transform == 0 ? -sp.scratchInts[2] : sp.scratchInts[2]);
                }

                // Moving the way it faces counts as forward: the distance grows and the animation
                // plays forward.
                if ((sp.transform == 0 && sp.velocityX > 0) || (sp.transform == 2 && sp.velocityX < 0)) {
                    sp.scratchInts[5] += sp.scratchInts[2];
                    sp.nextFrame();
                } else {
                    sp.scratchInts[5] -= sp.scratchInts[2];

                    sp.previousFrame();
                }
                sp.moveByVelocity();
                break;
            }
            // Behaviour 17 is used by type 43 in world 2 level 7. Landing on the boss opens the
            // dialog phase.
            case 17: {
                // falls until it lands on the boss
                sp.velocityY += 64;
                // Moves without terrain collision, so only the boss can stop it.
                sp.moveByVelocity();

                // Needs boss to be set. On a level without a boss this test would have no sprite
                // to test against.
                if (TileMap.collidesWith(sp, 0, boss, 0, false)) {
                    sp.setSequenceAt(1, 0);
                    // Perched 3 pixels above the boss's y. State 1 then runs behaviour 18.
                    sp.setPosition(boss.logicalX, (boss.posY - 3) << 5);

                    sp.scratchInts[0] = 1;

                    // Starting phase 1 shows the loaded text. Its end sends the boss away with
                    // behaviour 19.
                    phase = 1;
                }
                break;
            }
            // Behaviour 18: keeps its perch on the boss, using the boss's velocity for this frame.
            case 18: {
                // rides on the boss
                sp.setPosition(
                        boss.logicalX + boss.velocityX,
                        ((boss.posY - 3) << 5) + boss.velocityY);
                // Follows one frame ahead, so the two move together.
                break;
            }
            // Behaviour 19: flies up and to one side. Once out of view, the ending phase starts
            // with text page 6.
            case 19: {
                sp.nextFrame();

                // Moves up and to the negative x side by the speeds in entries 2 and 3, whatever
                // the facing.
                sp.velocityX = -sp.scratchInts[2];
                sp.velocityY = -sp.scratchInts[3];
                sp.moveByVelocity();

                // Starts the ending once it is fully outside the view.
                if (isOutsideView(sp)) {
                    // Phase 3 freezes the player in sequence 31 and shows the ending text.
                    phase = 3;
                    player.setSequenceAt(31, 0);
                    player.visible = true;
                    player.enabled = false;

                    // The index is reset because textLines is replaced by page 6 below.
                    textIndex = 0;

                    // Loads text 6, the ending page, and shows its first real line at once.
                    loadText(6);

                    showNextLine();
                }
                break;
            }
            // Behaviour 40, used by the type-19 boss: wind up, jump, fire at the top of the jump,
            // then fall.
            case 40: {
                switch (sp.sequence) {
                    // Sequence 1 is the wind-up started by startAttack.
                    case 1: {
                        if (sp.advanceFrame()) {
                            sp.setSequenceAt(2, 0);

                            // Launch speed from entry 3. For type 19 that is 704, or 22 pixels per
                            // frame.
                            sp.velocityY = -sp.scratchInts[3];
                        }
                        break;
                    }
                    // Rises without terrain until the speed turns downward.
                    case 2: {
                        sp.nextFrame();

                        sp.velocityY += 64;
                        sp.moveByVelocity();

                        // At the top of the jump, the firing animation starts.
                        if (sp.velocityY >= 0) {
                            sp.setSequenceAt(3, 0);
                        }
                        break;
                    }
                    // Fires when the firing animation ends, then recovers.
                    case 3: {
                        if (sp.advanceFrame()) {
                            // Fires prototype 20 towards the player.
                            spawnProjectile(sp);

                            sp.setSequenceAt(4, 0);
                        }
                        break;
                    }
                    // Recovery animation, then falling.
                    case 4: {
                        if (sp.advanceFrame()) {
                            sp.setSequenceAt(5, 0);
                        }
                        break;
                    }
                    // Falls with gravity until updateEnemies sees it leave the view and reset it.
                    case 5: {
                        sp.nextFrame();

                        sp.velocityY += 64;
                        sp.moveByVelocity();
                        break;
                    }
                }
                break;
            }
            // Behaviour 41, used by the type-21 boss: descend into view, dive to the ground, rise,
            // and fire at the top.
            case 41: {
                switch (sp.sequence) {
                    // Sequence 0 comes in two forms: entering from above while entry 5 is 0, or
                    // diving with collision while entry 5 is 1.
                    case 0: {
                        sp.nextFrame();

                        sp.velocityY = sp.scratchInts[3];
                        // Entering: moves down without collision until its y reaches the top of
                        // the view.
                        if (sp.scratchInts[5] == 0) {
                            sp.moveByVelocity();

                            // Reaching the view's top starts the pause in sequence 1.
                            if (sp.posY >= view.scrollY) {
                                sp.setSequenceAt(1, 0);
                            }
                            break;
                        }

                        // Bit 2 marks the landing, so the boss turns to rise at the same speed.
                        if ((tileMap.moveSprite(sp, 1, true) & 2) != 0) {
                            sp.setSequenceAt(2, 0);
                            sp.velocityY = -sp.scratchInts[3];
                        }
                        break;
                    }
                    // The pause ends with the dive, and entry 5 set to 1.
                    case 1: {
                        if (sp.advanceFrame()) {
                            sp.setSequenceAt(0, 0);
                            // Entry 5 of 1 makes sequence 0 use collision and lets sequence 2 stop
                            // at the top.
                            sp.scratchInts[5] = 1;
                        }
                        break;
                    }
                    // Rising. With entry 5 at 1 it fires once it climbs back to the view's top.
                    // With entry 5 at 0 it keeps rising out of view.
                    case 2: {
                        sp.nextFrame();

                        sp.moveByVelocity();

                        // Example: after firing, entry 5 is 0, so the boss flies off the top and
                        // updateEnemies drops it over the player again.
                        if (sp.scratchInts[5] == 1 && sp.posY <= view.scrollY) {
                            sp.setSequenceAt(3, 0);
                        }
                        break;
                    }
                    // Fires prototype 22 when the firing animation ends.
                    case 3: {
                        if (sp.advanceFrame()) {
                            spawnProjectile(sp);

                            sp.setSequenceAt(2, 0);
                            sp.scratchInts[5] = 0;
                        }
                        break;
                    }
                }
                break;
            }
            // Behaviour 42, used by the type-23 boss: crosses the view at entry 2 speed and fires
            // when it passes set points, chosen by its height slot.
            case 42: {
                if (sp.transform == 0) {
                    sp.velocityX = sp.scratchInts[2];
                } else {
                    sp.velocityX = -sp.scratchInts[2];
                }

                sp.nextFrame();
                sp.moveByVelocity();

                // Half-width of the firing window in pixels. Speed 192 is 6 pixels per frame and
                // gives 3, so the boss is inside the 6-pixel window for exactly one frame.
                int pos = (sp.scratchInts[2] >> 6);

                // trigger shoot
                switch (sp.scratchInts[5]) {
                    // Slot 0, mid-height: fires at the horizontal centre of the view.
                    case 0: {
                        // The window is centred on the middle of the view.
                        if (sp.posX >= (view.scrollX + (view.viewWidth >> 1)) - pos
                                && sp.posX < (view.scrollX + (view.viewWidth >> 1)) + pos) {
                            spawnProjectile(sp);
                            sp.setSequenceAt(1, sp.sequenceIndex);
                            sp.scratchInts[4] = 0;
                        }
                        break;
                    }
                    // Slot 1, at the top: fires at the quarter and three-quarter points.
                    case 1: {
                        // Two windows, centred on the quarter and three-quarter points of the
                        // view.
                        if ((sp.posX >= (view.scrollX + (view.viewWidth >> 2)) - pos
                                && sp.posX < (view.scrollX + (view.viewWidth >> 2)) + pos)
                                || (sp.posX > (view.scrollX + ((view.viewWidth >> 2) * 3)) - pos
                                && sp.posX <= (view.scrollX + ((view.viewWidth >> 2) * 3)) + pos)) {
                            spawnProjectile(sp);
                            sp.setSequenceAt(1, sp.sequenceIndex);
                            sp.scratchInts[4] = 0;
                        }
                        break;
                    }
                }

                // Firing animation: sequence 1, then 2 after two frames, then back to 1 after four
                // frames. It returns to 0 after five frames in sequence 1.
                switch (sp.sequence) {
                    case 0: {
                        sp.nextFrame();
                        break;
                    }
                    // The counter was reset when firing, so this sequence shows for frames 1 and
                    // 2.
                    case 1: {
                        sp.nextFrame();

                        ++sp.scratchInts[4];

                        // Entry 4 keeps counting across the switches between sequences 1 and 2, so
                        // one shot runs the whole cycle.
                        if (sp.scratchInts[4] > 4) {
                            sp.setSequenceAt(0, sp.sequenceIndex);
                        } else if (sp.scratchInts[4] > 1) {
                            sp.setSequenceAt(2, sp.sequenceIndex);
                        }
                        break;
                    }
                    // The counter is shared with sequence 1, so this only lasts a few frames.
                    case 2: {
                        sp.nextFrame();

                        ++sp.scratchInts[4];

                        if (sp.scratchInts[4] > 3) {
                            sp.setSequenceAt(1, sp.sequenceIndex);
                        }
                        break;
                    }
                }
                break;
            }
            // Behaviour 50, used by type 20 bullets: falls and turns back at the view sides. Fired
            // while no blocks exist, it lands and becomes a block.
            case 50: {
                sp.velocityY += 64;

                // The result of wallPush gives the side only. The speed itself comes from entry 2.
                int a = wallPush(sp);

                if (a < 0) {
                    sp.velocityX = -sp.scratchInts[2];
                } else if (a > 0) {
                    sp.velocityX = sp.scratchInts[2];
                }

                // Entry 5 is 0 only when spawnProjectile found both the block list and the loose
                // list empty.
                if (sp.scratchInts[5] == 0) {
                    // Landing returns 2, so updateProjectiles moves it into the block list.
                    if ((tileMap.moveSprite(sp, 1, true) & 2) != 0) {
                        v = 2;
                    }
                    break;
                }
                // Otherwise it flies through terrain until it leaves the view.
                sp.moveByVelocity();
                break;
            }
            // Behaviour 51, used by type 22 bullets: bounces, losing a third of its speed each
            // bounce.
            case 51: {
                // bouncing
                sp.setSequenceAt(0, 0);

                // Reverses only when the push opposes the current motion, so it does not flip
                // twice at one edge.
                int a = wallPush(sp);
                if (a * sp.velocityX < 0) {
                    sp.velocityX = -sp.velocityX;
                }
                sp.velocityY += 64;

                // Saved because the terrain move changes the velocity when it lands.
                int velocityX = sp.velocityX;
                int velocityY = sp.velocityY;

                // Entry 5 of 2 means the bounces are over, and it then flies through terrain.
                if (sp.scratchInts[5] != 2) {
                    if ((tileMap.moveSprite(sp, 1, true) & 2) != 0) {
                        sp.velocityX = velocityX;
                        // Bounces back at two thirds of the landing speed. Example: landing at 600
                        // gives -400.
                        sp.velocityY = (-velocityY * 2) / 3;

                        // A bounce weaker than 256 upward ends the bouncing. The bullet then
                        // becomes a block if entry 5 was 0.
                        if (sp.velocityY > -256) {
                            v = 2;
                        } else {
                            sp.setSequenceAt(1, 0);
                        }

                        // Bullets fired while blocks existed (entry 5 of 1) stop colliding once a
                        // bounce is weaker than 512.
                        if (sp.scratchInts[5] == 1 && sp.velocityY > -512) {
                            sp.scratchInts[5] = 2;
                        }
                    }
                    break;
                }
                // Flies through terrain after its bounces are done.
                sp.moveByVelocity();
                break;
            }
            // Behaviour 52, used by type 24 bullets: falls, then either becomes a block or hatches
            // and walks towards the player.
            case 52: {
                switch (sp.sequence) {
                    case 0: {
                        sp.velocityY += 64;

                        if ((tileMap.moveSprite(sp, 1, true) & 2) != 0) {
                            // Entry 5 of 0 means no blocks existed, so it becomes one.
                            if (sp.scratchInts[5] == 0) {
                                v = 2;
                            } else {
                                sp.setSequenceAt(1, 0);
                            }
                        }
                        break;
                    }
                    // The hatching animation ends with the walker turned towards the player.
                    case 1: {
                        if (sp.advanceFrame()) {
                            sp.setSequenceAt(2, 0);

                            // Turns only if the player is at its x or to the negative side of it.
                            if (sp.posX >= player.posX) {
                                sp.setTransform(2);
                            }
                        }
                        break;
                    }
                    case 2: {
                        sp.nextFrame();

                        sp.velocityX = (sp.transform == 0 ? sp.scratchInts[2] : -sp.scratchInts[2]);
                        moveSprite(sp);
                        break;
                    }
                }
                break;
            }
            // Behaviours 71 and 72 are guard reactions entered as state 5. The enemy returns to
            // state 0 afterwards.
            case 71:
            case 72: {
                if (sp.advanceFrame()) {
                    sp.setSequenceAt(0, 0);
                    sp.scratchInts[0] = 0;
                }
                break;
            }
            // Behaviour 100 is the knockout in state 6. It flies off diagonally at 12 pixels per
            // frame without collision until removed.
            case 100: {
                // knocked out of the level
                sp.velocityX = (sp.scratchBytes[7] == 1 ? 384 : -384);
                sp.velocityY = -384;
                sp.moveByVelocity();
                break;
            }
        }

        // Only behaviours 11, 12, 50, 51 and 52 change v from 0.
        return (byte) v;
    }

    /**
     * Fires the projectile of each boss type. A projectile's entry 5 records whether any blocks or
     * loose objects existed, which later decides whether it may become a block.
     */
    private final void spawnProjectile(Sprite sp) {
        switch (sp.depth) {
            // Type 19 fires prototype 20 from 18 pixels ahead and 28 pixels above its y, thrown up
            // and towards the player.
            case 19: {
                Sprite bullet = sprites[20].copy();

                if (sp.transform == 0) {
                    bullet.setPosition(
                            (sp.posX + 18) << 5,
                            (sp.posY - 28) << 5);
                } else {
                    bullet.setPosition(
                            (sp.posX - 18) << 5,
                            (sp.posY - 28) << 5);
                }

                // Its own vertical speed from entry 3 launches it upward.
                bullet.velocityY = -bullet.scratchInts[3];

                // Aims horizontally at the player's side and faces that way.
                if (player.posX > bullet.posX) {
                    bullet.velocityX = bullet.scratchInts[2];
                } else {
                    bullet.setTransform(2);
                    bullet.velocityX = -bullet.scratchInts[2];
                }

                // With no blocks or loose objects, entry 5 is 0, so behaviour 50 lets the shot
                // settle into a block.
                if (tileMap.spriteLists[1].length == 0 && tileMap.spriteLists[4].length == 0) {
                    bullet.scratchInts[5] = 0;
                } else {
                    bullet.scratchInts[5] = 1;
                }

                tileMap.addSpriteToList(5, bullet);
                break;
            }
            // Type 21 fires prototype 22 from 29 pixels below its y, downward and towards the
            // player.
            case 21: {
                Sprite bullet = sprites[22].copy();

                bullet.setPosition(
                        sp.logicalX,
                        (sp.posY + 29) << 5);

                // Positive entry 3 sends it down.
                bullet.velocityY = bullet.scratchInts[3];

                if (player.posX > bullet.posX) {
                    bullet.velocityX = bullet.scratchInts[2];
                } else {
                    bullet.velocityX = -bullet.scratchInts[2];
                }

                if (tileMap.spriteLists[1].length == 0 && tileMap.spriteLists[4].length == 0) {
                    bullet.scratchInts[5] = 0;
                } else {
                    bullet.scratchInts[5] = 1;
                }

                tileMap.addSpriteToList(5, bullet);
                break;
            }
            // Type 23 fires prototype 24 from 40 pixels below, with no starting speed. Behaviour
            // 52 makes it fall.
            case 23: {
                Sprite bullet = sprites[24].copy();

                bullet.setPosition(
                        sp.logicalX,
                        (sp.posY + 40) << 5);

                // Only gravity in behaviour 52 moves it after it is fired.
                bullet.velocityY = 0;

                if (tileMap.spriteLists[1].length == 0 && tileMap.spriteLists[4].length == 0) {
                    bullet.scratchInts[5] = 0;
                } else {
                    bullet.scratchInts[5] = 1;
                }

                tileMap.addSpriteToList(5, bullet);
                break;
            }
        }
    }

    // walks with gravity and turns at walls or edges
    private final int moveSprite(Sprite sp) {
        // Wall rule 81 clears a path: liftable tiles and type-1 blocks in front are knocked away
        // as tumbling copies.
        if (sp.scratchShorts[3] == 81) {
            // knocks blocks out of the way
            int[] px = {
                    sp.posY + (tileMap.tileHeight >> 1),
                    sp.posY - (tileMap.tileHeight >> 1)
            };

            // The probe column is the front edge plus this frame's step in pixels. It is tested at
            // half a tile above and below the sprite's y.
            int x = (sp.transform == 0 ? (rightEdge(sp) + (sp.velocityX >> 5)) : (leftEdge(sp) + (sp.velocityX >> 5)));
            // Two rows are probed, so a walker can clear a block at foot height and one above.
            for (int i = 0; i < px.length; ++i) {
                int xx = x / tileMap.tileWidth;
                int yy = px[i] / tileMap.tileHeight;

                // Only tile type 3 is knocked away. It turns into a tumbling copy of prototype 1
                // at the cell's corner.
                if (tileAt(x, px[i]) == 3) {
                    tileMap.resetTile(xx, yy);

                    // State 4 tumbles it away without collision, up and in the walker's direction.
                    Sprite sp2 = sprites[1].copy();
                    sp2.scratchInts[0] = 4;
                    sp2.setPosition(
                            (xx * tileMap.tileWidth) << 5,
                            (yy * tileMap.tileHeight) << 5);
                    sp2.velocityX = (sp.transform == 0 ? 384 : -384);
                    sp2.velocityY = -384;
                    sp2.blinkTicks = 8;
                    tileMap.addSpriteToList(4, sp2);
                }
            }

            // Steps forward to test for block sprites, then steps back, so the real move below is
            // not doubled.
            sp.translate(sp.velocityX, 0);

            Sprite[] blocks = tileMap.spriteLists[1];

            // Backwards, because matches are moved from list 1 to list 4 during the loop.
            for (int i = blocks.length - 1; i >= 0; --i) {
                // Only type-1 blocks are knocked away. Heavier blocks still stop the walker.
                if (blocks[i].depth == 1 && TileMap.collidesWith(sp, 0, blocks[i], 0, false)) {
                    blocks[i].scratchInts[0] = 4;
                    blocks[i].velocityX = (sp.transform == 0 ? 384 : -384);
                    blocks[i].velocityY = -384;
                    blocks[i].blinkTicks = 8;
                    tileMap.addSpriteToList(4, blocks[i]);
                    tileMap.removeSpriteFromList(1, i);
                }
            }

            // Undoes the test step.
            sp.translate(-sp.velocityX, 0);
        }

        // Gravity for walkers, applied before the collision move.
        sp.velocityY += 64;

        // The mask of sides hit. The code treats 4 and 8 as walls and 2 as ground.
        int a = tileMap.moveSprite(sp, 1, false);

        // On hitting a wall: rules 80 and 81 turn around, and rule 82 turns or hops.
        if ((a & (4 | 8)) != 0) {
            // Entry 3 of the scratch shorts is the wall rule.
            switch (sp.scratchShorts[3]) {
                // Turning resets the patrol distance in entry 5, so the patrol starts again from
                // the wall.
                case 80:
                case 81: {
                    sp.scratchInts[5] = 0;

                    sp.setTransform(2);
                    break;
                }
                // Rule 82 hops at walls. It turns only if it is falling back at the same x it last
                // hopped from, which means it could not climb.
                case 82: {
                    // Entry 9 remembers the x of the last hop.
                    if ((sp.velocityY > 0) && (sp.posX == sp.scratchInts[9])) {
                        sp.scratchInts[5] = 0;
                        sp.setTransform(2);
                    }
                    // On the ground it hops with entry 3 as speed and records this x.
                    if ((a & 2) != 0) {
                        sp.velocityY = -sp.scratchInts[3];
                        sp.scratchInts[9] = sp.posX;
                    }
                    break;
                }
            }
        }

        // Checks for an edge: landed, not rule 90, and the tile under box 2 is empty, outside the
        // map or a pickup, with no block under box 2.
        int below;
        // Box 2 of the current frame serves as the probe. Pickups count as empty for this test.
        if ((a & 2) != 0
                && sp.scratchShorts[4] != 90
                && ((below = tileAt(sp.posX + sp.currentFrame.getX(2), sp.posY + sp.currentFrame.getY(2))) <= 0
                || below >= 6 && below <= 10)
                && !TileMap.collidesWithAny(sp, 2, tileMap.spriteLists[1], 0, false)) {
            // Entry 4 of the scratch shorts is the ledge rule: 91 turns back at edges, and 92 hops
            // off them.
            switch (sp.scratchShorts[4]) {
                case 91: {
                    sp.scratchInts[5] = 0;
                    sp.setTransform(2);
                    break;
                }
                case 92: {
                    sp.velocityY = -sp.scratchInts[3];
                    break;
                }
            }
        }

        // Returned so that behaviours 3, 4 and 52 can react to the mask. In the code shown they
        // only use it through this method.
        return a;
    }

    private final void facePlayer(Sprite sp) {
        // Turns with the toggle when the sprite faces away from the player. A sprite at exactly
        // the player's x is left as it is.
        if ((sp.posX < player.posX && sp.transform == 2)
                || (sp.posX > player.posX && sp.transform == 0)) {
            sp.setTransform(2);
        }
    }

    /**
     * Starts the attack animation for types that have one, and adjusts motion. Types without a
     * case here change only their state.
     */
    private final void startAttack(Sprite sp) {
        switch (sp.depth) {
            // Type 5 stops its vertical motion and plays sequence 3.
            case 5: {
                sp.setSequenceAt(3, 0);
                sp.velocityY = 0;
                break;
            }
            case 8: {
                sp.setSequenceAt(1, 0);
                break;
            }
            // Type 9 turns to the player and speeds up from 96 to 160 sub-units for the rest of
            // its life.
            case 9: {
                sp.setSequenceAt(2, 0);
                facePlayer(sp);
                // The copy keeps the faster speed after the attack.
                sp.scratchInts[2] = 160;
                break;
            }
            case 11: {
                sp.setSequenceAt(2, 0);
                sp.velocityY = 0;
                break;
            }
            case 17: {
                sp.setSequenceAt(2, 0);
                break;
            }
            case 19: {
                sp.velocityX = 0;
                sp.setSequenceAt(1, 0);
                break;
            }
        }
    }

    private final void updateProjectiles() {
        Sprite[] sprites = tileMap.spriteLists[5];

        for (int i = sprites.length - 1; i >= 0; --i) {
            // Projectiles run through the same behaviour code as enemies.
            byte result = updateSprite(sprites[i]);

            // Every projectile hurts on contact, with knockback away from its x.
            checkPlayerContact(sprites[i], true);

            // Removal takes priority over turning into a block.
            if (result == 1 || isFarOffscreen(sprites[i])) {
                tileMap.removeSpriteFromList(5, i);
            } else if (result == 2) {
                sprites[i].blinkTicks = 4;
                tileMap.addSpriteToList(1, sprites[i]);
                tileMap.removeSpriteFromList(5, i);
            }
        }
    }

    // lifts the sprite until it no longer overlaps blocks
    private final void resolveOverlap(Sprite sp) {
        // Moves the sprite up one pixel (32 sub-units) per overlapping block or terrain hit,
        // repeating until neither overlaps. There is no upper limit on the steps.
        boolean repeat;
        // The list is read once. Nothing in the loop adds to it.
        Sprite[] sprites = tileMap.spriteLists[1];
        // Repeats until a whole pass finds no overlap.
        do {
            repeat = false;

            for (int i = sprites.length - 1; i >= 0; --i) {
                // A sprite that overlaps two blocks moves up two pixels in one pass.
                if (TileMap.collidesWith(sp, 0, sprites[i], 0, true)) {
                    // The up-shift is applied per overlap.
                    sp.translate(0, -32);

                    repeat = true;
                }
            }

            // Terrain overlap of the sprite's box 0 also lifts it.
            if (tileMap.checkTerrain(sp, 0, 1, true)) {
                sp.translate(0, -32);

                repeat = true;
            }
        } while (repeat);
    }

    // true when the player stands on a ledge edge; may turn the player towards the ground
    private final boolean isOnLedgeEdge() {
        // Probes the row one pixel below the player's box.
        int y = bottomEdge(player) + 1;

        // A solid tile under the centre means the player is not at an edge. Types 0 and 6 to 10,
        // and -1 off the map, count as empty.
        int a = tileAt(player.posX, y);
        // Any tile outside 6 to 10 other than 0 is solid for this test.
        if (a != 0 && (a < 6 || a > 10)) {
            return false;
        }

        // turn decides whether the player is flipped before true is returned.
        boolean turn = false;
        boolean behindSolid = false;

        // The back corner, which is the left edge when the transform is 0.
        a = tileAt(player.transform == 0 ? leftEdge(player) : rightEdge(player), y);
        if (a != 0 && (a < 6 || a > 10)) {
            behindSolid = true;
        } else {
            turn = true;
        }

        // The front corner.
        boolean aheadSolid = false;

        // If both corners have support, the player is simply standing on ground with a gap under
        // the centre.
        a = tileAt(player.transform == 0 ? rightEdge(player) : leftEdge(player), y);
        if (a != 0 && (a < 6 || a > 10)) {
            aheadSolid = true;
        }
        // Support under both corners means the player is not at an edge.
        if (behindSolid && aheadSolid) {
            return false;
        }

        // Blocks and scenery are merged, so both can hold the player up.
        Sprite[] sprites = tileMap.spriteLists[1];
        Sprite[] sprites2 = tileMap.spriteLists[0];
        // A new merged array each call, so the lists themselves are not changed.
        Sprite[] merged = new Sprite[sprites.length + sprites2.length];
        System.arraycopy(sprites, 0, merged, 0, sprites.length);
        System.arraycopy(sprites2, 0, merged, sprites.length, sprites2.length);

        // turn ends up set by the last entries checked. An entry that is not touched by box 5 sets
        // it to false.
        for (int i = merged.length - 1; i >= 0; --i) {
            // Box 5 touching a block or a scenery sprite counts as support from an object.
            if (TileMap.collidesWith(player, 5, merged[i], 0, false)) {
                // Support from an object together with a solid back corner means the player is not
                // at an edge.
                if (behindSolid) {
                    return false;
                }
                // Box 6 touching any object also rules out an edge. Otherwise turn is set.
                for (int j = merged.length - 1; j >= 0; --j) {
                    if (TileMap.collidesWith(player, 6, merged[j], 0, false)) {
                        return false;
                    }
                    // Set once for each entry that box 6 does not touch, before the break.
                    turn = true;
                }
                break;
            }
            // Reached for each entry that box 5 does not touch.
            turn = false;
        }

        // With a solid front corner, box 6 is tested against all objects as well.
        if (aheadSolid) {
            for (int j = merged.length - 1; j >= 0; --j) {
                if (TileMap.collidesWith(player, 6, merged[j], 0, false)) {
                    return false;
                }
                turn = true;
            }
        }

        // Turns the player with the toggle before reporting the edge.
        if (turn) {
            player.setTransform(2);
        }

        return true;
    }

    /**
     * Used only by the world 2 slide. It is true when no tile of types 3 to 12 lies under the
     * centre or either corner, and box 4 touches no block.
     */
    private final boolean canMoveUp() {
        // The row just below the player's box.
        int y = bottomEdge(player) + 1;

        int a = tileAt(player.posX, y);
        // Types 3 to 12 stop the slide.
        if (a > 2 && a < 13) {
            return false;
        }

        a = tileAt(leftEdge(player), y);
        if (a > 2 && a < 13) {
            return false;
        }

        a = tileAt(rightEdge(player), y);
        if (a > 2 && a < 13) {
            return false;
        }

        // A block under box 4 also stops the slide.
        Sprite[] sprites = tileMap.spriteLists[1];
        for (int i = sprites.length - 1; i >= 0; --i) {
            if (TileMap.collidesWith(player, 4, sprites[i], 0, true)) {
                return false;
            }
        }

        return true;
    }

    // player touched by a flying object: catch it or get hit
    private final void catchOrGetHit(Sprite sp) {
        // Ignored while invulnerable, or while stunned, knocked back, dying or knocking out by
        // contact. 40896000 covers those states.
        if (player.scratchShorts[2] != 0 || hasState(40896000)) {
            return;
        }

        // Only objects that are not rising can catch the player.
        if (sp.velocityY >= 0 && TileMap.collidesWith(player, 0, sp, 0, false)) {
            // Kind 1 can be caught with the pick-up key held and empty hands. Otherwise it bounces
            // off and stuns the player.
            if (sp.scratchBytes[0] == 1) {
                // Held, not pressed, so holding the key in advance catches the object.
                if (GameEngine.isHeld(262176) && target == null) {
                    target = sp;

                    target.scratchInts[0] = 1;

                    clearStatus(6);

                    if (hasStatus(1)) {
                        setState(16777216);
                    } else {
                        setState(8388608);
                    }
                    return;
                }

                // The object bounces away against its facing without collision.
                sp.scratchInts[0] = 4;
                sp.velocityX = (sp.transform == 0 ? -384 : 384);
                sp.velocityY = -384;

                // Stun, or the carrying stun, which the empty-hands test rules out here.
                if (target == null) {
                    setState(512);
                } else {
                    setState(1048576);
                }
                return;
            }

            // Kind 2 always stuns. It is not sent away and keeps falling.
            if (sp.scratchBytes[0] == 2) {
                if (target == null) {
                    setState(512);
                } else {
                    setState(1048576);
                }
            }
        }
    }

    private final void spawnChild(Sprite sp, int index) {
        // Prototype 18 is the child marker. Its entry 0 is the owner key: -1 for the player, or an
        // enemy's spawn row.
        Sprite child = sprites[18].copy();

        // The key is what updateGroup and removeChild match on.
        child.scratchInts[0] = index;

        // The offset comes from the owner's bytes 2 and 3. Flipped owners mirror x with an extra
        // -1 pixel.
        if (sp.transform == 0) {
            child.setPosition(
                    (sp.posX + sp.scratchBytes[2]) << 5,
                    (sp.posY + sp.scratchBytes[3]) << 5);
        } else {
            // A flipped owner also flips the child.
            child.setTransform(2);

            child.setPosition(
                    ((sp.posX - sp.scratchBytes[2] - 1) << 5),
                    (sp.posY + sp.scratchBytes[3]) << 5);
        }

        // List 6 is shared with the partner, which has a different depth.
        tileMap.addSpriteToList(6, child);
    }

    // moves the children of a sprite along with it
    private final void updateGroup(Sprite owner, int index) {
        // Walks backwards, since entries may be removed during the loop.
        Sprite[] children = tileMap.spriteLists[6];

        for (int i = children.length - 1; i >= 0; --i) {
            // Every child with the key follows the owner, using the same offset rule as
            // spawnChild.
            if (children[i].depth == 18 && children[i].scratchInts[0] == index) {
                children[i].nextFrame();

                if (owner.transform == 0) {
                    children[i].setPosition(
                            (owner.posX + owner.scratchBytes[2]) << 5,
                            (owner.posY + owner.scratchBytes[3]) << 5);
                } else {
                    children[i].setPosition(
                            ((owner.posX - owner.scratchBytes[2] - 1) << 5),
                            (owner.posY + owner.scratchBytes[3]) << 5);
                }
            }
            // Any far off-screen entry of list 6 is removed, whatever its owner.
            if (isFarOffscreen(children[i])) {
                tileMap.removeSpriteFromList(6, i);
            }
        }
    }

    private final void removeChild(int index) {
        Sprite[] children = tileMap.spriteLists[6];

        for (int i = children.length - 1; i >= 0; --i) {
            // The partner and any other non-child entries in list 6 are skipped.
            if (children[i].depth != 18) {
                continue;
            }

            // Only the first match from the end is removed, which is the child added last.
            if (children[i].scratchInts[0] == index) {
                tileMap.removeSpriteFromList(6, i);
                return;
            }
        }
    }

    /**
     * True when neither bottom corner is over tile type 1, 3, 4, 5 or 13, and box 4 touches no
     * block or scenery.
     */
    private final boolean canDropThrough() {
        int y = bottomEdge(player) + 1;

        int a = tileAt(rightEdge(player), y);
        // These types block dropping through. Other tile types under the feet allow it.
        if (a == 1 || a == 3 || a == 4 || a == 5 || a == 13) {
            return false;
        }

        a = tileAt(leftEdge(player), y);
        if (a == 1 || a == 3 || a == 4 || a == 5 || a == 13) {
            return false;
        }

        // Blocks and scenery under the player also prevent the drop.
        Sprite[] sprites = tileMap.spriteLists[1];
        Sprite[] sprites2 = tileMap.spriteLists[0];
        Sprite[] merged = new Sprite[sprites.length + sprites2.length];
        System.arraycopy(sprites, 0, merged, 0, sprites.length);
        System.arraycopy(sprites2, 0, merged, sprites.length, sprites2.length);
        for (int i = merged.length - 1; i >= 0; --i) {
            if (TileMap.collidesWith(player, 4, merged[i], 0, true)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True once the sprite is more than 48 pixels beyond the view's sides or bottom, or 64 pixels
     * above its top. The larger top margin gives sprites dropping in from above more room.
     */
    private final boolean isFarOffscreen(Sprite sp) {
        // The width uses getLeft and getWidth, not the frame box, so the whole sprite image
        // counts.
        if (((sp.posX + sp.getLeft() + sp.getWidth()) < (view.scrollX - 48))
                || ((sp.posX + sp.getLeft()) > (view.scrollX + view.viewWidth + 48))) {
            return true;
        }

        // The same margins for height, with 64 above the view.
        if (((sp.posY + sp.getTop() + sp.getHeight()) < (view.scrollY - 64))
                || ((sp.posY + sp.getTop()) > (view.scrollY + view.viewHeight + 48))) {
            return true;
        }

        return false;
    }

    /**
     * True only when the sprite lies completely outside the view.
     */
    private final boolean isOutsideView(Sprite sp) {
        if (((sp.posX + sp.getLeft() + sp.getWidth()) < view.scrollX)
                || ((sp.posX + sp.getLeft()) > (view.scrollX + view.viewWidth))) {
            return true;
        }

        if (((sp.posY + sp.getTop() + sp.getHeight()) < view.scrollY)
                || ((sp.posY + sp.getTop()) > (view.scrollY + view.viewHeight))) {
            return true;
        }

        return false;
    }

    /**
     * True only when the sprite lies completely inside the view.
     */
    private final boolean isInside(Sprite sp) {
        if (((sp.posX + sp.getLeft()) < view.scrollX)
                || ((sp.posX + sp.getLeft() + sp.getWidth()) > (view.scrollX + view.viewWidth))) {
            return false;
        }

        if (((sp.posY + sp.getTop()) < view.scrollY)
                || ((sp.posY + sp.getTop() + sp.getHeight()) > (view.scrollY + view.viewHeight))) {
            return false;
        }

        return true;
    }

    /**
     * scratchInts[0] holds one state bit, so a mask tests for any of several states at once.
     */
    private final boolean hasState(int mask) {
        if ((player.scratchInts[0] & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the whole flags word. Each setState case calls it once.
     */
    private final void setFlags(int flags) {
        player.scratchInts[1] = flags;
    }

    /**
     * ORs flags in, such as 1024 for carrying states or flag 8 queued by a key release.
     */
    private final void addFlags(int flags) {
        player.scratchInts[1] |= flags;
    }

    /**
     * Clears the given flags. ~flags keeps all other bits.
     */
    private final void clearFlags(int flags) {
        player.scratchInts[1] &= ~flags;
    }

    /**
     * True if any of the given flag bits is set.
     */
    private final boolean hasFlags(int flags) {
        if ((player.scratchInts[1] & flags) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Status bits persist across states, unlike the flags word that each setState call replaces.
     */
    private final void addStatus(int flags) {
        player.scratchInts[2] |= flags;
    }

    /**
     * Clears only the given status bits.
     */
    private final void clearStatus(int flags) {
        player.scratchInts[2] &= ~flags;
    }

    /**
     * True if any of the given status bits is set.
     */
    private final boolean hasStatus(int flags) {
        if ((player.scratchInts[2] & flags) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tile type at a pixel, or -1 outside the map.
     */
    private final int tileAt(int x, int y) {
        // Negative coordinates are tested before dividing, because Java division rounds toward
        // zero: -5 / 16 is 0 and would look like column 0.
        if ((x < 0 || (x / tileMap.tileWidth) >= tileMap.columns
                || y < 0 || (y / tileMap.tileHeight) >= tileMap.rows)) {
            return -1;
        }
        // In-range pixels are converted to a cell and asked of the map.
        return tileMap.getTileType(x / tileMap.tileWidth, y / tileMap.tileHeight);
    }

    /**
     * Inclusive pixel edges of box 0. The right and bottom edges subtract 1, so a box of width 10
     * at x 0 spans 0 to 9.
     */
    private static int leftEdge(Sprite sp) {
        return (sp.posX + sp.currentFrame.getX(0));
    }

    private static int rightEdge(Sprite sp) {
        return (sp.posX + sp.currentFrame.getX(0) + sp.currentFrame.getWidth(0) - 1);
    }

    private static int topEdge(Sprite sp) {
        return (sp.posY + sp.currentFrame.getY(0));
    }

    private static int bottomEdge(Sprite sp) {
        return (sp.posY + sp.currentFrame.getY(0) + sp.currentFrame.getHeight(0) - 1);
    }

    @Override
    public final void paint(Graphics g) {
        // The map and its sprite lists are drawn first, so everything below appears on top of
        // them.
        tileMap.draw(g);

        // Boss type 21 hangs from a 2-pixel white line that runs from the top of the view to 7
        // pixels below the top of the boss.
        if (boss != null && boss.depth == 21) {
            // Screen x is the view's x plus the boss's x minus the scroll.
            GameUtils.fillColorRect(
                    g,
                    (view.viewX - view.scrollX + boss.posX - 1),
                    view.viewY,
                    2,
                    (boss.posY + boss.getTop() + 7 - view.scrollY),
                    0xffffffff);
        }

        // fuse countdown of timed objects
        Sprite[] sprites = tileMap.spriteLists[4];

        // Draws a countdown digit above each timed object that has not yet exploded.
        for (int i = sprites.length - 1; i >= 0; --i) {
            // Only kind 3 has a fuse.
            if (sprites[i].scratchBytes[0] != 3) {
                continue;
            }

            // An exploding object shows no digit.
            if (sprites[i].scratchInts[0] == 5) {
                continue;
            }

            // Seconds left, rounded up. Example: with 20 ticks per second, a counter of 30 gives
            // 70 / 20 + 1 = 4. A counter of 0 shows 6 for one frame.
            int frame = (fuseTicks - sprites[i].scratchInts[1]) / ticksPerSecond + 1;

            // Drawn two digit heights above the top of the object's box, centred on its x.
            digitFont.drawRegion(
                    g,
                    frame,
                    view.viewX + sprites[i].posX - view.scrollX - (digitFont.getWidth(0) >> 1),
                    view.viewY + sprites[i].posY - view.scrollY + sprites[i].currentFrame.getY(0) - (digitFont.getHeight(0) << 1),
                    digitFont.getWidth(0),
                    digitFont.getHeight(0),
                    0,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // World 0 draws two water strips that scroll at different speeds and bob with cosine and
        // sine.
        if (worldIndex == 0) {
            // The scroll offset within one strip width keeps the strips fixed to the map.
            int fixed = view.scrollX;
            // Example: with a 64-pixel strip and scrollX 100, fixed is 36.
            fixed = (fixed % waterLayer.getWidth(0));

            int fixed2;
            int py;

            // far layer
            {
                // The far strip drifts 3 pixels per tick.
                fixed2 = tick * 3;
                fixed2 = fixed2 % waterLayer.getWidth(0);
                fixed2 = fixed2 - fixed;
                // Starts one strip width to the left, so the first copy covers the left edge.
                // Example: tick 10, strip 64, fixed 36 gives -64 + (30 - 36) = -70.
                fixed2 = -waterLayer.getWidth(0) + fixed2;

                // 15 pixels above the bottom of the view, offset by the bob.
                py = view.viewY + view.viewHeight - 15;
                // The bob uses cosine here and sine for the near strip, so the two move out of
                // step.
                py = py - ((4 * TrigTable.cosValue(tick * 640)) >> 5);
                // Tiles strips across the view until they pass its width. In the example they are
                // drawn at -70, -6, 58 and 122.
                for (int i = fixed2; i < view.viewWidth; i += waterLayer.getWidth(0)) {
                    waterLayer.draw(g, 0, view.viewX + i, py);
                }
            }

            // near layer
            {
                // The near strip drifts 5 pixels per tick, faster than the far one.
                fixed2 = tick * 5;
                fixed2 = fixed2 % waterLayer.getWidth(0);
                fixed2 = fixed2 - fixed;
                fixed2 = -waterLayer.getWidth(0) + fixed2;

                py = view.viewY + view.viewHeight - 15;
                py = py - ((4 * TrigTable.sinValue(tick * 640)) >> 5);
                for (int i = fixed2; i < view.viewWidth; i += waterLayer.getWidth(0)) {
                    waterLayer.draw(g, 0, view.viewX + i, py);
                }
            }
        }

        // The dialog is drawn only in the phases that show text.
        if (phase == 1 || phase == 3) {
            paintDialog(g);
        }

        // The status bar is drawn after the dialog and the water, so it always stays on top.
        statusBar.draw(g, 0, GameUtils.cursorX, GameUtils.cursorY);

        // One icon per health point, 18 pixels apart, starting 4 pixels in: x 4, 22 and 40 for 3
        // points.
        for (int i = 1; i <= health; ++i) {
            // Drawn 7 pixels below the top of the bar.
            statusBar.draw(g, 1, GameUtils.cursorX - 14 + (18 * i), GameUtils.cursorY + 7);
        }

        // Coins as two digits. The wrap at 50 keeps the tens digit between 0 and 4.
        digitFont.drawRegion(
                g,
                coins / 10,
                GameUtils.cursorX + 88,
                GameUtils.cursorY,
                digitFont.getWidth(0),
                statusBar.getHeight(0),
                0,
                Graphics.VCENTER | Graphics.HCENTER);
        digitFont.drawRegion(
                g,
                coins % 10,
                GameUtils.cursorX + 97,
                GameUtils.cursorY,
                digitFont.getWidth(0),
                statusBar.getHeight(0),
                0,
                Graphics.VCENTER | Graphics.HCENTER);

        // Lives become -1 on game over. The clamp shows 0 instead of a frame index that does not
        // exist.
        digitFont.drawRegion(
                g,
                Math.max(lives, 0),
                GameUtils.cursorX + 136,
                GameUtils.cursorY,
                digitFont.getWidth(0),
                statusBar.getHeight(0),
                0,
                Graphics.VCENTER | Graphics.HCENTER);

        // The intro has no level number to show.
        if (worldIndex >= 0) {
            // Frames 10 to 12 are the world markers, chosen by worldIndex + 10.
            digitFont.drawRegion(
                    g,
                    worldIndex + 10,
                    GameUtils.cursorX + 149,
                    GameUtils.cursorY,
                    digitFont.getWidth(0),
                    statusBar.getHeight(0),
                    0,
                    Graphics.VCENTER | Graphics.HCENTER);

            // Levels are shown counting from 1.
            digitFont.drawRegion(
                    g,
                    levelIndex + 1,
                    GameUtils.cursorX + 164,
                    GameUtils.cursorY,
                    digitFont.getWidth(0),
                    statusBar.getHeight(0),
                    0,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        // Countdown levels show a large digit in the middle of the screen and move on when it runs
        // out.
        if (countdownLevel) {
            // Seconds left. Example: with 20 ticks per second, tick 0 gives 199 / 20 = 9 and tick
            // 179 gives 1.
            int s = ((ticksPerSecond * 10 - 1) - tick) / ticksPerSecond;
            // The digit shows while tick is below nine seconds' worth. After that, 0 is drawn and
            // the level ends.
            if (ticksPerSecond * 9 > tick) {
                digitFont.drawRegion(g, s, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                // Ending the level from paint means the check runs once per drawn frame, not once
                // per update.
                digitFont.drawRegion(g, 0, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);

                // nextLevel saves the new position and asks the engine for its overlay.
                nextLevel();
            }
        }

        // The mode overlays are drawn last, over everything else.
        if (mode == 1) {
            GameUtils.drawImageAligned(g, imgPaused, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (mode == 2) {
            // The quit prompt shows its question centred and the two answers in the bottom
            // corners.
            GameUtils.drawImageAligned(g, imgQuitPrompt, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
            GameUtils.drawImageAligned(g, imgQuitYes, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
            GameUtils.drawImageAligned(g, imgQuitNo, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (mode == 3) {
            GameUtils.drawImageAligned(g, imgGameOver, GameUtils.cursorX, GameUtils.cursorY, 176, GameUtils.maxHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the speaker portrait, the blinking overlay, the dialog frame and the current text at
     * the bottom of the screen.
     */
    private final void paintDialog(Graphics g) {
        // aligned bottom
        switch (textStyle) {
            // Style 0 draws portrait 0 on the left, resting on the top of the dialog frame.
            case 0: {
                speakerPortraits.draw(g, 0, GameUtils.cursorX + 5, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(0));
                break;
            }
            // Styles 1 to 3 draw portraits 2, 4 and 6 on the right, 5 pixels from the edge.
            case 1: {
                speakerPortraits.draw(g, 2, GameUtils.cursorX + 176 - speakerPortraits.getWidth(2) - 5, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(2));
                break;
            }
            case 2: {
                speakerPortraits.draw(g, 4, GameUtils.cursorX + 176 - speakerPortraits.getWidth(4) - 5, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(4));
                break;
            }
            case 3: {
                speakerPortraits.draw(g, 6, GameUtils.cursorX + 176 - speakerPortraits.getWidth(6) - 5, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(6));
                break;
            }
        }

        // hud anim
        if (mode == 0 && idleTicks < 49) {
            // Two frames out of every four draw the odd portrait frame at its own offset, which
            // makes it blink. It stops once the player has been idle for 49 frames.
            if ((GameEngine.getFrame() % 4) > 1) {
                switch (textStyle) {
                    case 0: {
                        speakerPortraits.draw(g, 1, GameUtils.cursorX + 5 + 14, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(0) + 26);
                        break;
                    }
                    case 1: {
                        speakerPortraits.draw(g, 3, GameUtils.cursorX + 176 - speakerPortraits.getWidth(2) - 5 + 11, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(2) + 26);
                        break;
                    }
                    case 2: {
                        speakerPortraits.draw(g, 5, GameUtils.cursorX + 176 - speakerPortraits.getWidth(4) - 5 + 16, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(4) + 18);
                        break;
                    }
                    case 3: {
                        speakerPortraits.draw(g, 7, GameUtils.cursorX + 176 - speakerPortraits.getWidth(6) - 5 + 10, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - speakerPortraits.getHeight(6) + 31);
                        break;
                    }
                }
            }
        }

        // Frame 0 is drawn at the right end of the box and mirrored at the left end below. Frame 1
        // spans the top and bottom edges.
        dialogFrame.draw(g, 0, GameUtils.cursorX + 176 - dialogFrame.getWidth(0), GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0));

        // The top edge strip starts after the left end piece.
        dialogFrame.draw(g, 1, GameUtils.cursorX + dialogFrame.getWidth(0), GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0));
        dialogFrame.draw(g, 1, GameUtils.cursorX + dialogFrame.getWidth(0), GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(1));

        // Transform 2 mirrors frame 0 for the left end.
        dialogFrame.drawDirect(g, 0, GameUtils.cursorX, GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0), 2);

        // Style 0 draws the overlay as it is. Styles 1 to 3 mirror it, and style 4 has none.
        if (textStyle == 0) {
            hudOverlay.drawDirect(g, 0, GameUtils.cursorX + ((176 - hudOverlay.getWidth(0)) >> 1), GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - hudOverlay.getHeight(0) + 5, 0);
        } else if (textStyle != 4) {
            hudOverlay.drawDirect(g, 0, GameUtils.cursorX + ((176 - hudOverlay.getWidth(0)) >> 1), GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) - hudOverlay.getHeight(0) + 5, 2);
        }

        // Fills the area between the edge strips with the same colour given to textBox as its
        // third colour.
        GameUtils.fillColorRect(
                g,
                GameUtils.cursorX + dialogFrame.getWidth(0),
                GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) + dialogFrame.getHeight(1),
                dialogFrame.getWidth(1),
                dialogFrame.getHeight(0) - (dialogFrame.getHeight(1) << 1),
                0xff382212);

        // Text starts after the left end piece and below the top strip, pushed down by the
        // centring offset.
        textBox.drawText(
                g,
                GameUtils.cursorX + dialogFrame.getWidth(0),
                GameUtils.cursorY + GameUtils.maxHeight - dialogFrame.getHeight(0) + dialogFrame.getHeight(1) + textOffsetY);
    }

    /**
     * Static, so both update and paint can call it. It advances the level, saves position and
     * counters, and asks the engine for overlay 0.
     */
    private static void nextLevel() {
        // The intro is followed by world 0 level 0. The level index is not touched, so it stays 0.
        if (worldIndex == -1) {
            ++worldIndex;
        } else {
            // Eight levels per world. After level 7 comes level 0 of the next world, with full
            // health.
            ++levelIndex;

            if (levelIndex > 7) {
                ++worldIndex;
                // After world 2 the worlds start again at 0.
                if (worldIndex > 2) {
                    worldIndex = 0;
                }
                levelIndex = 0;
                // Health refills only when a world changes. Between levels it carries over.
                health = 3;
            }
        }

        // Stats 3 and 4 hold the current world and level. Stat 2 keeps the highest world reached.
        GameEngine.setStat(3, worldIndex);
        GameEngine.setStat(4, levelIndex);

        // Example: finishing world 1 lifts stat 2 to 2 if it was lower.
        if (worldIndex > GameEngine.getStat(2)) {
            GameEngine.setStat(2, worldIndex);
        }

        // Flags 0 to 2 keep health, lives and coins for the next screen.
        GameEngine.setFlag(0, health);
        GameEngine.setFlag(1, lives);
        GameEngine.setFlag(2, coins);

        // Saved before the overlay request, so the position is stored even if the game stops
        // there.
        GameEngine.saveStats();

        // The next level is built elsewhere in response to this overlay request.
        GameEngine.requestOverlay(0);
    }

    /**
     * Decodes a text page as UTF-8 and splits it at backquotes. If decoding fails, the previous
     * textLines stay in place.
     */
    private final void loadText(int index) {
        try {
            // The platform must support UTF-8. The exception is only caught, and nothing else
            // happens.
            textLines = GameUtils.split(new String(GameEngine.texts[index], "UTF-8"), '`');
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * Returns null past the end, which showNextLine reads as the end of the text.
     */
    private final String getText(int index) {
        // textLines must be non-null here, or the length check throws.
        if (index < textLines.length) {
            return textLines[index];
        }
        return null;
    }

    // lines "0" to "4" only select the speaker layout
    private boolean showNextLine() {
        // Reads lines until it reaches one that is text. Example: "1", "Hi", "0", "Bye" shows "Hi"
        // with style 1, then "Bye" with style 0, and then returns false.
        String s;
        // Style lines never reach the text box, and several in a row apply only the last one.
        while (true) {
            s = getText(textIndex);
            // Advances even past null, so an ended text stays ended.
            ++textIndex;

            // Returns false at the end, leaving the box showing its last line.
            if (s == null) {
                return false;
            } else if (s.equals("0")) {
                textStyle = 0;
                continue;
            } else if (s.equals("1")) {
                textStyle = 1;
                continue;
            } else if (s.equals("2")) {
                textStyle = 2;
                continue;
            } else if (s.equals("3")) {
                textStyle = 3;
                continue;
            } else if (s.equals("4")) {
                textStyle = 4;
                continue;
            }
            // The first line that is not a style line ends the search.
            break;
        }
        // isDone goes false again until the box has finished with this line.
        textBox.setText(s);
        return true;
    }

    @Override
    public final void hideNotify() {
        // When the app is hidden during play, the game is paused. A game already paused or in a
        // prompt is left as it is.
        if (mode == 0) {
            mode = 1;
        }
    }

    @Override
    public final void showNotify() {
    }
}
