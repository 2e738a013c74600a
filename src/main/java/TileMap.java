/*
 * Loads shared game data once in a static initializer: layer shapes, pak section starts and every
 * tile image, while raising GameUtils.loadTarget step by step as loading goes on. loadPage then
 * builds one map page from a config pak entry: sprite definitions, a type table per tile,
 * multi-cell block data, the tile grid, marker cells and block placements. setTile and resetTile
 * keep the packed grid cells consistent and ask MapView listeners to redraw what changed.
 * moveSprite steps a sprite through its velocity and tests each step with checkTerrain against the
 * grid and collidesWithAny against the sprite lists. loadPage must run before moves, drawing or
 * addListener, since it creates the grid, the block table and the listener array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static boolean initialized = false;

    public static short[] imageOffsets;
    public static byte[] sectionOffsets;
    public static ShapeList[] layers;
    public static Image[] tileImages;
    public static byte[][] pakEntries;
    public static int definitionCount;
    /** Draws each cell's type and each sprite's shapes over the map when set; off in play. */
    public static boolean debugOverlay = false;
    public static ImageBank[] overlayImages;

    /**
     * Index of the page and the block set built by the last loadPage; a matching index lets the
     * next page reuse them, and -1 forces the first build.
     */
    private int lastPage = -1;
    private int lastBackPage = -1;
    /**
     * Sized from the static definitionCount, which class initialization sets before any instance
     * exists: one slot for each sprite definition in config pak section 3.
     */
    public Sprite[] sprites = new Sprite[definitionCount];
    public Sprite[][] spriteLists;
    /**
     * Replaced by an empty array on every loadPage, so listeners must be added again after each
     * page load.
     */
    private MapView[] listeners;

    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public ImageBank pageImages;
    public short[][] tileMap;
    public byte[] paletteIndices;
    public int pixelWidth;
    public int pixelHeight;
    public ImageBank altImages;
    public int[] tileInfo;
    public byte edgeLeft;
    public byte edgeRight;
    public byte edgeTop;
    public byte edgeBottom;

    static {
        int pos;
        byte[] configData = GameUtils.readResource("/gameconfig");
        GameUtils.loadTarget = 10;
        // The first byte counts 9-byte records: a byte, a 4-byte int read by readInt, then four
        // more bytes. Only layers[0] is filled here; updateLayers derives layers 1 to 3 from it.
        int layerCount = configData[0] & 0xFF;
        layers = new ShapeList[4];
        layers[0] = new ShapeList();
        pos = 1;
        for (int l = 0; l < layerCount; l++) {
            layers[0].add(configData[pos], GameUtils.readInt(configData, pos + 1),
                    configData[pos + 5], configData[pos + 6], configData[pos + 7], configData[pos + 8]);
            pos += 9;
        }

        // One byte per section, giving the index in pakEntries where that section starts; loadPage
        // reads sections 1, 2 and 3.
        int sectionCount = configData[pos++] & 0xFF;
        sectionOffsets = new byte[sectionCount];
        for (int s = 0; s < sectionCount; s++) {
            sectionOffsets[s] = configData[pos++];
        }

        // Turns the per-group image counts into starting offsets. For example, counts 3, 5 and 2
        // give offsets 0, 3 and 8 and a total of 10, so an image is addressed as
        // imageOffsets[group] plus its index.
        int imageCount = configData[pos++] & 0xFF;
        imageOffsets = new short[imageCount];
        int totalImages = 0;
        for (int s = 0; s < imageCount; s++) {
            imageOffsets[s] = (short) totalImages;
            totalImages += configData[pos++] & 0xFF;
        }

        tileImages = new Image[totalImages];
        GameUtils.loadResourceTable("/imgmain.pak");
        for (int i = 0; i < totalImages; i++) {
            // Spreads progress from 10 toward 80 over the load; with 100 images, image 50 sets 10
            // + 3500/100 = 45.
            GameUtils.loadTarget = 10 + (70 * i / totalImages);
            tileImages[i] = GameUtils.getImage(i);
        }

        pakEntries = GameUtils.loadResourceTable("/config.pak");
        GameUtils.loadTarget = 80;
        GameUtils.clearResources();
        // Every entry from section 3 to the end of the pak counts as a sprite definition; for
        // example, 40 entries with section 3 starting at 30 give 10.
        definitionCount = pakEntries.length - sectionOffsets[3];
    }

    public TileMap() {
        clearSpriteLists();
    }

    /**
     * Rebuilds all per-page state from one entry. The header holds shorts at 0, 2, 4, 6 and 8
     * (marker list, block list, tail bounds, sprite list), a page index and layer flags in byte
     * 10, a block set index in byte 11, edge nibbles in 12 and 13, and grid size in 16 to 19; the
     * grid itself starts at 20. Returns the tail bytes that follow the block list.
     */
    public final byte[] loadPage(int pageIndex) {
        clearListeners();
        clearSpriteLists();

        byte pageData[] = pakEntries[pageIndex];

        // Only the low 5 bits select the shared type table; the upper bits become layer flags for
        // updateLayers.
        int pageIdx = pageData[10] & 0x1F;
        if (lastPage != pageIdx) {
            pageImages = null;
            paletteIndices = null;
        }

        byte pal[] = pakEntries[sectionOffsets[1] + pageIdx];
        byte backPageIdx = pageData[11];
        if (lastPage != pageIdx) {
            tileInfo = null;
            altImages = null;
            lastBackPage = -1;
        }

        byte backData[] = null;
        // A block set index of -1 means the page loads no block data.
        if (backPageIdx != -1) {
            backData = pakEntries[sectionOffsets[2] + backPageIdx];
        }

        // Working copy of the definition entries: clearing its slots after use leaves pakEntries
        // intact for later pages.
        byte spriteData[][] = new byte[definitionCount][];
        System.arraycopy(pakEntries, sectionOffsets[3], spriteData, 0, spriteData.length);

        GameUtils.loadTarget = 85;
        int spritePos = GameUtils.readShort(pageData, 8);
        // The sprite list is a count byte followed by one definition index per byte; a repeated
        // index just sets the same flag again.
        int spriteCount = pageData[spritePos++] & 0xFF;

        boolean spriteInUse[] = new boolean[definitionCount];
        for (int i = 0; i < spriteCount; i++) {
            spriteInUse[pageData[spritePos++]] = true;
        }

        // Sprites the new page does not use are dropped, while those still in use keep their
        // objects and are not rebuilt.
        for (int i = 0; i < definitionCount; i++) {
            if (sprites[i] != null && !spriteInUse[i]) sprites[i] = null;
        }

        for (int i = 0; i < definitionCount; i++) {
            if (spriteInUse[i] && sprites[i] == null) {
                // Definition layout is byte 0 image
                // group, byte 1 frame count, then one image index per frame; with imageOffsets[2]
                // = 8 and frame bytes 0 and 1, group 2 yields tileImages[8] and [9]. imageSet is
                // assigned before load is called.
                byte frameCount = spriteData[i][1];
                ImageBank frameImages = new ImageBank();
                int row = 2;
                for (int f = 0; f < frameCount; f++) {
                    frameImages.add(tileImages[imageOffsets[spriteData[i][0]] + spriteData[i][row++]]);
                }
                sprites[i] = new Sprite();
                sprites[i].imageSet = frameImages;
                sprites[i].load(spriteData[i]);
            }
            spriteData[i] = null;
        }

        GameUtils.loadTarget = 90;
        int count;
        int idx;

        if (lastPage != pageIdx) {
            // The type table entry starts with a count, then triplets of group, first index and
            // run length that add images until at least count images exist; packed type nibbles
            // follow the triplets.
            count = pal[0];
            idx = 1;
            int ptr = 0;
            pageImages = new ImageBank();
            while (ptr < count) {
                for (int k = 0; k < pal[idx + 2]; k++) {
                    pageImages.add(tileImages[imageOffsets[pal[idx]] + (pal[idx + 1] & 0xFF) + k]);
                    ptr++;
                }
                idx += 3;
            }
            paletteIndices = new byte[count];
            for (int j = 0; j < count; j++) {
                // Even entries take the high nibble and odd ones the low nibble, and idx advances
                // only after an odd entry; byte 0x2A gives types 2 and 10.
                paletteIndices[j] = (byte) ((j & 1) == 0 ? (pal[idx] & 0xFF) >>> 4 : pal[idx++] & 0xF);
            }
            lastPage = pageIdx;
        }

        // Each 4-byte entry packs an image group in bits 27 to 30, an image index in bits 19 to
        // 26, a column extent in bits 16 to 18, a row extent in bits 13 to 15 and a tile type in
        // bits 0 to 4. For example, 0x08234005 means group 1, image 4, 3 by 2 cells, type 5.
        if (backData != null && lastBackPage != backPageIdx) {
            count = backData[0];
            idx = 1;
            tileInfo = new int[count];
            altImages = new ImageBank();
            for (int i = 0; i < count; i++) {
                tileInfo[i] = GameUtils.readInt(backData, idx);
                altImages.add(tileImages[imageOffsets[(tileInfo[i] & 0x78000000) >>> 27] + ((tileInfo[i] & 0x7F80000) >>> 19)]);
                idx += 4;
            }
            lastBackPage = backPageIdx;
        }

        // Edge nibbles widen the area resetTile asks listeners to redraw around a changed block.
        edgeBottom = (byte) ((pageData[12] & 0xF0) >>> 4);
        edgeTop    = (byte)  (pageData[12] & 0x0F);
        edgeRight  = (byte) ((pageData[13] & 0xF0) >>> 4);
        edgeLeft   = (byte)  (pageData[13] & 0x0F);
        columns    = pageData[16] & 0xFF;
        rows       = pageData[17] & 0xFF;
        tileWidth  = pageData[18];
        tileHeight = pageData[19];
        pixelWidth  = tileWidth * columns;
        pixelHeight = tileHeight * rows;
        tileMap = new short[rows][columns];

        // cell layout: bits 0-6 tile, 0x80 marker, 0x100 flag, bits 9-12 type, bits 13-14 layer, 0x8000 block origin
        int row = 20;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Byte 0x83 gives tile 3, moves the byte's high bit to 0x100, and then stores
                // paletteIndices[3] as the 4-bit type in bits 9 to 12. This is why the type table
                // must already be built.
                tileMap[r][c] = (short) (pageData[row] & 0x7F);
                if (GameUtils.hasFlag(pageData[row], 0x80)) tileMap[r][c] |= 0x100;
                row++;
                tileMap[r][c] |= (paletteIndices[tileMap[r][c] & 0x7F]) << 9;
            }
        }

        // Marker list: a short count, then column and row byte pairs. The cell bit 0x80 it sets is
        // free, because the grid byte's own high bit was moved to 0x100.
        int pos = GameUtils.readShort(pageData, 0);
        count = GameUtils.readShort(pageData, pos);
        pos += 2;
        for (int i = 0; i < count; i++) {
            tileMap[pageData[pos + 1] & 0xFF][pageData[pos] & 0xFF] |= 0x0080;
            pos += 2;
        }

        // The count is in cells, not records. Each record has a header byte (bit 7 means a width
        // byte follows, bit 6 a height byte, bit 5 picks layer 2, low nibble is the block index),
        // then start column and row.
        pos = GameUtils.readShort(pageData, 2);
        count = GameUtils.readShort(pageData, pos);
        pos += 2;

        int placed = 0;
        while (placed < count) {
            byte b = pageData[pos++];
            int blockWidth = (b & 0x80) == 0 ? 1 : pageData[pos++] & 0xFF;
            int blockHeight = (b & 0x40) == 0 ? 1 : pageData[pos++] & 0xFF;
            int startCol = pageData[pos++] & 0xFF;
            int startRow = pageData[pos++] & 0xFF;
            int layerFlag = (b >> 4) & 2;
            int xStep = (tileInfo[b & 0xF] & 0x70000) >>> 16;
            int yStep = (tileInfo[b & 0xF] & 0xE000) >>> 13;

            // Copies are placed at steps of the block's own extent, so they sit side by side.
            // Header 0xC3 with width 2, height 1 and a 3 by 2 block at column 4, row 1 sets block
            // 3 at columns 4 and 7 and adds 2 to placed.
            for (int j2 = 0; j2 < blockHeight; j2++, startRow += yStep) {
                int tc = startCol;
                for (int bx = 0; bx < blockWidth; bx++, tc += xStep, placed++) {
                    setTile(tc, startRow, b & 0xF, layerFlag);
                }
            }
        }

        // Length comes from header shorts 6 minus 4, for example 340 - 300 = 40 bytes, copied from
        // where the placement list ended.
        byte installData[] = new byte[GameUtils.readShort(pageData, 6) - GameUtils.readShort(pageData, 4)];
        System.arraycopy(pageData, pos, installData, 0, installData.length);
        updateLayers(pageData[10] >>> 4);

        GameUtils.loadTarget = 95;
        return installData;
    }

    /**
     * For layers 1 to 3, bit i of the flags keeps or creates a copy of layer 0, transformed with i
     * and half the tile size in 32nds (16 px tiles give 256); a clear bit drops it. An existing
     * copy is reused unchanged.
     */
    private void updateLayers(int newFlags) {
        for (int i = 1; i < 4; i++) {
            if (GameUtils.hasFlag(newFlags, 1 << i)) {
                if (layers[i] == null) {
                    layers[i] = layers[0].copy();
                    layers[i].transform(i, tileWidth << 5 >> 1, tileHeight << 5 >> 1);
                }
            } else {
                layers[i] = null;
            }
        }
    }

    /**
     * Appends by growing the list by one through Sprite.insertSprites. List 0 is tested in every
     * collision check in moveSprite.
     */
    public final void addSpriteToList(int listIndex, Sprite sprite) {
        int length = spriteLists[listIndex].length;
        spriteLists[listIndex] = Sprite.insertSprites(spriteLists[listIndex], length, 1);
        spriteLists[listIndex][length] = sprite;
    }

    public final void removeSpriteFromList(int listIndex, int listPos) {
        // Calls Sprite.insertSprites with the position and a delta of -1, mirroring the append call
        // that passes the old length and +1.
        spriteLists[listIndex] = Sprite.insertSprites(spriteLists[listIndex], listPos, -1);
    }

    /**
     * Seven empty lists, recreated on each loadPage, so sprites must be added again for every
     * page.
     */
    private void clearSpriteLists() {
        spriteLists = null;
        spriteLists = new Sprite[7][0];
    }

    /**
     * Grows the array by one, keeps registration order, then binds the listener back to this map
     * with setMap.
     */
    public final void addListener(MapView listener) {
        int length = listeners.length;
        MapView[] temp = listeners;
        listeners = new MapView[length + 1];
        System.arraycopy(temp, 0, listeners, 0, length);
        listeners[length] = listener;
        listener.setMap(this);
    }

    private void clearListeners() {
        listeners = null;
        listeners = new MapView[0];
    }

    /**
     * Acts only on a block origin cell, whose bits 9 to 12 hold the block index rather than a
     * type. It strips every cell in the block's extent, clipped to the grid, back to its low 9
     * bits and restores the tile's table type. A 3 by 2 block at column 4 of a 6-column grid
     * clears columns 4 and 5 only. Listeners then redraw the area widened by the edge margins.
     */
    public final void resetTile(int startCol, int startRow) {
        if (GameUtils.hasFlag(tileMap[startRow][startCol], 0x8000)) {
            int block = (tileMap[startRow][startCol] & 0x1E00) >>> 9;
            int xr = (tileInfo[block] & 0x70000) >>> 16;
            int yr = (tileInfo[block] & 0xE000) >>> 13;
            int x2 = startCol + xr > columns ? columns : startCol + xr;
            int y2 = startRow + yr > rows ? rows : startRow + yr;
            for (int y = startRow; y < y2; y++) {
                for (int x = startCol; x < x2; x++) {
                    tileMap[y][x] &= 0x1FF;
                    tileMap[y][x] |= (paletteIndices[tileMap[y][x] & 0x7F]) << 9;
                }
            }
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].redrawArea(startCol - edgeLeft, startRow - edgeTop, startCol + edgeRight, startRow + edgeBottom);
            }
        }
    }

    /**
     * Clears any block already starting here first. The origin then gets 0x8000, the block index
     * and the layer; the other covered cells get the block's tile type and layer ORed in.
     */
    private void setTile(int x, int y, int block, int layer) {
        resetTile(x, y);
        tileMap[y][x] &= 0x1FF;
        tileMap[y][x] |= 0x8000 | (block << 9) | (layer << 13);
        int x2 = x + ((tileInfo[block] & 0x70000) >>> 16) > columns ? columns : x + ((tileInfo[block] & 0x70000) >>> 16);
        int y2 = y + ((tileInfo[block] & 0xE000) >>> 13) > rows ? rows : y + ((tileInfo[block] & 0xE000) >>> 13);
        for (int y3 = y; y3 < y2; y3++) {
            for (int x3 = x; x3 < x2; x3++) {
                if (y3 != y || x3 != x) {
                    tileMap[y3][x3] |= ((tileInfo[block] & 0x1F) << 9) | (layer << 13);
                }
            }
        }
    }

    /**
     * An origin cell resolves its type through the block's low 5 bits in tileInfo; any other cell
     * holds its type directly in bits 9 to 12.
     */
    public final int getTileType(int col, int row) {
        if (GameUtils.hasFlag(tileMap[row][col], 0x8000))
            return tileInfo[(tileMap[row][col] & 0x1E00) >>> 9] & 0x1F;
        return (tileMap[row][col] & 0x1E00) >>> 9;
    }

    public final MapView getListener(int index) {
        return listeners[index];
    }

    // result bits: 2 blocked moving down, 0x80 blocked moving up, 8 blocked moving right,
    // 4 blocked moving left, 0x100 touched a sprite of listIndex
    public final int moveSprite(Sprite sprite, int listIndex, boolean onHitStop) {
        int motion = 0;

        // When falling into a new row, probes one unit lower with frame 0 against terrain mask 1
        // and with frame 1 against mask 2. A hit reports bit 2 and stops vertical motion; posY is
        // restored afterward.
        if (sprite.velocityY > 0 && TrigTable.blockIndex(sprite.logicalY + sprite.velocityY) > sprite.posY) {
            sprite.posY++;
            if (checkTerrain(sprite, 0, 1, true) || collidesWithAny(sprite, 0, spriteLists[0], 0, true)
                    || checkTerrain(sprite, 1, 2, true) || collidesWithAny(sprite, 1, spriteLists[0], 1, true)) {
                motion = 2;
                if (onHitStop) sprite.velocityX = 0;
                sprite.velocityY = 0;
            }
            sprite.posY--;
        }

        // Returns at once if the velocity leaves the sprite in the same block on both axes.
        if (TrigTable.blockIndex(sprite.logicalX + sprite.velocityX) == sprite.posX &&
            TrigTable.blockIndex(sprite.logicalY + sprite.velocityY) == sprite.posY) {
            return motion;
        }

        int startX = sprite.logicalX;
        int startY = sprite.logicalY;
        int scalarVelocityX = sprite.velocityX;
        int scalarVelocityY = sprite.velocityY;

        // h is the larger velocity magnitude, and h>>>5 is the number of whole steps. A remainder
        // in h's low 5 bits adds a final fractional step: velocity (80, -40) gives 2 whole steps
        // plus one fractional one, so the loop starts at i = 3.
        int h = Math.max(Math.abs(scalarVelocityX), Math.abs(scalarVelocityY));
        int frame_x = TrigTable.divideScaled(scalarVelocityX, h);
        int frame_y = TrigTable.divideScaled(scalarVelocityY, h);

        boolean fractional = (h & 0x1F) != 0;
        int fraction_x = 0;
        int fraction_y = 0;
        if (fractional) {
            int d = h >>> 5;
            fraction_x = scalarVelocityX - (frame_x * d);
            fraction_y = scalarVelocityY - (frame_y * d);
        }

        boolean repeat = false;
        // Number of steps that fit within frame 0's width or height, so a batch never jumps past
        // something as wide as the sprite. Width 8 with frame_x 32 allows 8 steps; it stays
        // Integer.MAX_VALUE when both components are zero.
        int increment = Integer.MAX_VALUE;
        if (frame_x != 0) {
            increment = (sprite.currentFrame.getWidth(0) << 5) / Math.abs(frame_x);
        }
        if (frame_y != 0) {
            increment = Math.min(increment, (sprite.currentFrame.getHeight(0) << 5) / Math.abs(frame_y));
        }

        // i counts the steps left, including the fractional one; the last batch ends with the
        // fraction instead of a full step.
        for (int i = (h >>> 5) + 1; i > 0; i -= increment) {
            increment = Math.min(increment, i);
            if (i - increment == 0) {
                if ((i == 1) && !fractional) return motion;
                sprite.setPosition(sprite.logicalX + (increment - 1) * frame_x + fraction_x,
                                   sprite.logicalY + (increment - 1) * frame_y + fraction_y);
            } else {
                sprite.setPosition(sprite.logicalX + increment * frame_x,
                                   sprite.logicalY + increment * frame_y);
            }

            // A hit anywhere in the batch rewinds to the batch start and replays it one step at a
            // time.
            if (checkTerrain(sprite, 0, -1, false) ||
                collidesWithAny(sprite, 0, spriteLists[0], 0, false) ||
                (listIndex != -1 && collidesWithAny(sprite, 0, spriteLists[listIndex], 0, false))) {

                sprite.setPosition(startX, startY);
                for (int j = 0; j < increment; j++) {
                    boolean movedX;
                    boolean movedY;

                    // On the final step of the last batch the fraction replaces the full step;
                    // with no fraction, stepping ends.
                    if (((i - increment) == 0) && (j == increment - 1)) {
                        if (!fractional) break;
                        frame_x = fraction_x;
                        frame_y = fraction_y;
                    }

                    short oldx = sprite.posX;
                    short oldy = sprite.posY;
                    sprite.translate(frame_x, frame_y);
                    movedX = sprite.posX != oldx;
                    movedY = sprite.posY != oldy;

                    // Blocked bits only change once the sprite enters a new block; a move along an
                    // axis clears that axis's stale bits.
                    if (movedX || movedY) {
                        boolean hit;
                        if (movedX) {
                            motion &= ~0xC;
                        }
                        if (movedY) {
                            motion &= ~0x82;
                        }

                        hit = (listIndex != -1) && collidesWithAny(sprite, 0, spriteLists[listIndex], 0, true);
                        if (hit) motion |= 0x100;

                        // After a hit, the x part is undone first. If that clears the hit, x alone
                        // was blocked and logicalX snaps back to the block edge. Otherwise x is
                        // redone and y undone, y is reported blocked, and x is undone too if the
                        // sprite still collides.
                        if (hit ||
                            checkTerrain(sprite, 0, 1, true) ||
                            collidesWithAny(sprite, 0, spriteLists[0], 0, true) ||
                             ((sprite.posY > oldy) &&
                                (checkTerrain(sprite, 1, 2, true) ||
                                collidesWithAny(sprite, 1, spriteLists[0], 1, true)))) {
                            sprite.translate(-frame_x, 0);
                            if (movedX &&
                                ((listIndex == -1) || !collidesWithAny(sprite, 0, spriteLists[listIndex], 0, true)) &&
                                !checkTerrain(sprite, 0, 1, true) &&
                                !collidesWithAny(sprite, 0, spriteLists[0], 0, true) &&
                                ((sprite.posY <= oldy) ||
                                 !(checkTerrain(sprite, 1, 2, true) ||
                                collidesWithAny(sprite, 1, spriteLists[0], 1, true)))) {
                                if (scalarVelocityX > 0) {
                                    motion |= 8;
                                } else {
                                    motion |= 4;
                                }
                                sprite.logicalX = oldx << 5;
                            } else {
                                sprite.translate(frame_x, -frame_y);
                                sprite.logicalY = oldy << 5;
                                if (scalarVelocityY > 0) {
                                    motion |= 2;
                                } else {
                                    motion |= 0x80;
                                }
                                if (movedX &&
                                    ((listIndex != -1 && collidesWithAny(sprite, 0, spriteLists[listIndex], 0, true)) ||
                                    checkTerrain(sprite, 0, 1, true) ||
                                    collidesWithAny(sprite, 0, spriteLists[0], 0, true))) {
                                    sprite.translate(-frame_x, 0);
                                    if (scalarVelocityX > 0) {
                                        motion |= 8;
                                    } else {
                                        motion |= 4;
                                    }
                                    sprite.logicalX = oldx << 5;
                                }
                            }
                            // With onHitStop, the first resolved hit ends both loops.
                            repeat = onHitStop;
                        }
                    }

                    // Each step zeroes the velocity on a blocked axis and restores the original
                    // value otherwise, so clearing a bit resumes motion.
                    if ((motion & 0xC) != 0) {
                        sprite.velocityX = 0;
                    } else {
                        sprite.velocityX = scalarVelocityX;
                    }

                    if ((motion & 0x82) != 0) {
                        sprite.velocityY = 0;
                    } else {
                        sprite.velocityY = scalarVelocityY;
                    }

                    if (((sprite.velocityX == 0) && (sprite.velocityY == 0)) || repeat) break;
                }
            }
            if (repeat) break;
            // The rewind point moves forward only after a batch completes.
            startX = sprite.logicalX;
            startY = sprite.logicalY;
        }
        return motion;
    }

    public static boolean collidesWith(Sprite a, int shapeA, Sprite b, int shapeB, boolean onHitStop) {
        // Both sprites must be enabled and each shape index within its sprite's shape count before
        // Sprite.collides runs.
        return ((a.enabled) && (b.enabled) && (shapeA < a.currentFrame.count) && (shapeB < b.currentFrame.count)
                    && Sprite.collides(a, shapeA, b, shapeB, onHitStop));
    }

    public static boolean collidesWithAny(Sprite a, int shapeA, Sprite[] b, int shapeB, boolean onHitStop) {
        if (shapeA >= a.currentFrame.count || (!a.enabled)) return false;
        // Scans from the end, skipping the sprite itself and disabled ones, and returns on the
        // first hit; an empty list gives false.
        for (int i = b.length - 1; i >= 0; i--) {
            if (a != b[i] && b[i].enabled) {
                if (Sprite.collides(a, shapeA, b[i], shapeB, onHitStop)) return true;
            }
        }
        return false;
    }

    /**
     * Here layer is a bit mask tested against layers[0].active for each tile type, so -1 matches
     * any type that has a bit set there.
     */
    public final boolean checkTerrain(Sprite sprite, int frameNum, int layer, boolean onHitStop) {
        if (frameNum >= sprite.currentFrame.count || !sprite.interactive || sprite.currentFrame.active[frameNum] == 0) {
            return false;
        }

        // Tile range covered by the frame's rectangle; with 16 px tiles, x 20 and width 16 covers
        // columns 1 (20/16) to 2 (35/16). The range is then clipped to the grid.
        int tc = (sprite.posX + sprite.currentFrame.getX(frameNum)) / tileWidth;
        int tr = (sprite.posY + sprite.currentFrame.getY(frameNum)) / tileHeight;
        int w  = (sprite.posX + sprite.currentFrame.getX(frameNum) + sprite.currentFrame.getWidth(frameNum) - 1) / tileWidth;
        int h  = (sprite.posY + sprite.currentFrame.getY(frameNum) + sprite.currentFrame.getHeight(frameNum) - 1) / tileHeight;

        if (tc < 0) tc = 0;
        if (w >= columns) w = columns - 1;
        if (tr < 0) tr = 0;
        if (h >= rows) h = rows - 1;

        int sh_x = tc * tileWidth;
        int sh_y = tr * tileHeight;
        int shape_x;
        int shape_y = sh_y;

        for (int r = tr; r <= h; shape_y += tileHeight, r++) {
            shape_x = sh_x;
            for (int c = tc; c <= w; shape_x += tileWidth, c++) {
                int tileType = getTileType(c, r);
                if ((layers[0].active[tileType] & layer) != 0) {
                    // Bit 14 picks shape list 2; non-origin cells without it also use list 2 when
                    // bit 8 (the grid byte's high bit) is set.
                    int lay_over = tileMap[r][c] >> 13 & 2;
                    if (lay_over == 0 && !GameUtils.hasFlag(tileMap[r][c], 0x8000)) {
                        lay_over = tileMap[r][c] >> 7 & 2;
                    }
                    if (Sprite.collidesWithFrame(sprite, frameNum, layers[lay_over], tileType, shape_x, shape_y, onHitStop)) return true;
                }
            }
        }
        return false;
    }

    public final void draw(Graphics g) {
        // Each listener paints its map, then its sprites, in registration order, so later
        // listeners draw over earlier ones.
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].paint(g);
            listeners[i].paintSprites(g);
        }
    }
}
