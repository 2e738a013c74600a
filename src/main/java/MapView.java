/*
 * Scrolls and paints a rectangular view onto a TileMap, and draws the map's sprites over it.
 * setMap must run first. It sizes a tile window one tile larger than the view on each axis,
 * allocates the off-screen images when buffering is on, and sets the first position through
 * scrollTo. With buffering, the window sits in a wrapping image whose origin moves with the
 * scroll, so scrollTo redraws only the tile strips that come into view and paint joins the image
 * back together from up to four pieces. Without buffering, paint redraws every window tile
 * straight to the screen. drawTiles is the tile and decoration renderer both modes share, and
 * paintSprites culls, sorts by depth and draws the sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
   /**
    * Gate for paint and paintSprites; set in the constructor and checked before any drawing.
    */
   private boolean enabled;
   private TileMap map;
   /**
    * Size of the tile window in tiles: enough to cover the view plus one extra tile, so a partly
    * scrolled edge tile is still inside the window.
    */
   private int columns;
   private int rows;
   /**
    * Map pixel coordinate shown at the view's top-left corner; negative on an axis where the map
    * is smaller than the view and clampScroll centres it.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Map cell held at the top-left of the tile window; negative when the map is centred.
    */
   private int firstColumn;
   private int firstRow;
   /**
    * Scratch image where drawTiles composes tiles and decorations before copying them into the
    * wrapping buffer.
    */
   private Image bufferImage;
   private Graphics bufferGraphics;
   /**
    * Wrapping buffer holding the whole tile window, which paint copies to the screen.
    */
   private Image bufferImageCopy;
   public Graphics bufferGraphicsCopy;
   private int bufferWidth;
   private int bufferHeight;
   /**
    * In buffered mode, the pixel position in the wrapping buffer that maps to the view's top-left
    * corner, kept inside the buffer's width and height.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Buffer tile slot holding firstColumn and firstRow; slot b holds map column firstColumn + ((b
    * - bufferColumn) mod columns), and rows work the same way.
    */
   private int bufferColumn;
   private int bufferRow;
   /**
    * In buffered mode, where the buffer's left and top pieces are placed relative to the view;
    * otherwise, the screen position of the window's first tile.
    */
   private int drawX;
   private int drawY;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   private int fillColor;
   /**
    * Must be set before setMap, which allocates the images only when it is true.
    */
   public boolean useBuffer;
   /**
    * Visible sprites found by the last paintSprites, one array per map sprite layer, matching
    * map.spriteLists.
    */
   public Sprite[][] spritesByLayer;
   /**
    * The same sprites in one array sorted by ascending depth, in the order paintSprites draws
    * them.
    */
   public Sprite[] visibleSprites;

   /**
    * Stores the view rectangle in screen coordinates, the colour for cells outside the map, and
    * the buffering mode; setMap must be called before scrolling or painting.
    */
   public MapView(int x, int y, int width, int height, int color, boolean buffered) {
      this.enabled = true;
      this.viewX = x;
      this.viewY = y;
      this.viewWidth = width;
      this.viewHeight = height;
      this.fillColor = color;
      this.useBuffer = buffered;
   }

   public final void setMap(TileMap map) {
      this.map = map;
      int tileWidth = map.tileWidth;
      int tileHeight = map.tileHeight;
      // (size + 2 * tile - 1) / tile equals the tiles needed to cover the view, rounded up, plus
      // one; a 176-pixel view with 16-pixel tiles gives 207 / 16 = 12 columns.
      this.columns = (this.viewWidth + (tileWidth << 1) - 1) / tileWidth;
      this.rows = (this.viewHeight + (tileHeight << 1) - 1) / tileHeight;
      this.bufferImageCopy = null;
      if (this.useBuffer) {
         this.bufferWidth = this.columns * tileWidth;
         this.bufferHeight = this.rows * tileHeight;
         // Two images of the window's size: the wrapping buffer that is shown, and the scratch
         // image that drawTiles composes in.
         this.bufferImageCopy = Image.createImage(this.bufferWidth, this.bufferHeight);
         this.bufferGraphicsCopy = this.bufferImageCopy.getGraphics();
         this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      // An old scroll of Integer.MAX_VALUE makes the delta in scrollTo far larger than the buffer,
      // which forces the full-redraw branch for the first position.
      this.scrollX = Integer.MAX_VALUE;
      this.scrollY = Integer.MAX_VALUE;
      this.scrollTo(0, 0);
      // Starts with seven empty sprite layers, so the sprite arrays exist before the first
      // paintSprites.
      this.spritesByLayer = new Sprite[7][0];
      this.visibleSprites = this.spritesByLayer[0];
   }

   /**
    * Keeps the view inside the map on each axis, or centres the map when it fits completely.
    * Subtraction binds tighter than the shift, so a 176-pixel view over a 160-pixel map gives -(16
    * >> 1) = -8, and the map starts 8 pixels into the view.
    */
   private void clampScroll() {
      if (this.map.pixelWidth <= this.viewWidth) {
         this.scrollX = -(this.viewWidth - this.map.pixelWidth >> 1);
      } else if (this.scrollX < 0) {
         this.scrollX = 0;
      } else if (this.scrollX + this.viewWidth > this.map.pixelWidth) {
         this.scrollX = this.map.pixelWidth - this.viewWidth;
      }

      if (this.map.pixelHeight <= this.viewHeight) {
         this.scrollY = -(this.viewHeight - this.map.pixelHeight >> 1);
      } else if (this.scrollY < 0) {
         this.scrollY = 0;
      } else if (this.scrollY + this.viewHeight > this.map.pixelHeight) {
         this.scrollY = this.map.pixelHeight - this.viewHeight;
      }

   }

   /**
    * Moves the view to map pixel (x, y) after clamping. It then either updates the wrapping buffer
    * step by step or resets the window. The step-by-step branch runs only with buffering on and a
    * move smaller than the buffer on both axes. It first draws the new rows across the columns the
    * old and new windows share, then the new columns across the full new row range, so each corner
    * tile is drawn once.
    */
   public final void scrollTo(int x, int y) {
      int tileWidth = this.map.tileWidth;
      int tileHeight = this.map.tileHeight;
      int oldScrollX = this.scrollX;
      int oldScrollY = this.scrollY;
      this.scrollX = x;
      this.scrollY = y;
      this.clampScroll();
      int deltaX = this.scrollX - oldScrollX;
      int deltaY = this.scrollY - oldScrollY;
      // Floor division, which plain division does not give for negative values: a scrollX of -8
      // with 16-pixel tiles gives (-8 - 15) / 16 = -1, not 0.
      int column = this.scrollX < 0 ? (this.scrollX - tileWidth + 1) / tileWidth : this.scrollX / tileWidth;
      int row = this.scrollY < 0 ? (this.scrollY - tileHeight + 1) / tileHeight : this.scrollY / tileHeight;
      if (Math.abs(deltaX) < this.bufferWidth && Math.abs(deltaY) < this.bufferHeight && this.useBuffer) {
         // small scroll: keep the wrapped buffer and redraw only the rows and columns that came into view
         int newOffsetX = this.offsetX + deltaX;
         // The new left slot moves by the number of tile columns crossed, and is wrapped by
         // columns whenever the pixel offset wraps past a buffer edge, so slot and pixel offset
         // stay in step.
         int newBufferColumn = this.bufferColumn + column - this.firstColumn;
         if (newOffsetX >= this.bufferWidth) {
            newBufferColumn -= this.columns;
            newOffsetX -= this.bufferWidth;
         } else if (newOffsetX < 0) {
            newBufferColumn += this.columns;
            newOffsetX += this.bufferWidth;
         }

         if (row != this.firstRow) {
            int startBufferRow;
            int bufferY;
            int startRow;
            // Scrolling down, the new map rows start just below the old window and fill the slots
            // the old top rows give up. Scrolling up, the slot pointer moves back first, and the
            // new rows start at the new top row.
            if (row > this.firstRow) {
               startBufferRow = this.bufferRow;
               bufferY = this.bufferRow * tileHeight;
               startRow = this.firstRow + this.rows;
               this.bufferRow += row - this.firstRow;
               if (this.bufferRow >= this.rows) {
                  this.bufferRow -= this.rows;
               }
            } else {
               this.bufferRow += row - this.firstRow;
               if (this.bufferRow < 0) {
                  this.bufferRow += this.rows;
               }

               startBufferRow = this.bufferRow;
               bufferY = this.bufferRow * tileHeight;
               startRow = row;
            }

            // Rows are drawn only across the columns the old and new windows share; the column
            // pass below fills in the newly exposed columns.
            int bufferX = (column > this.firstColumn ? newBufferColumn : this.bufferColumn) * tileWidth;
            // Map column held at buffer slot 0, where the horizontal wrap splits each strip into
            // two drawTiles calls. With 12 columns, firstColumn 5 and bufferColumn 3 this gives
            // 14, so map columns 5 to 13 go to slots 3 to 11 and columns 14 to 16 go to slots 0 to
            // 2.
            int splitColumn = this.firstColumn + this.columns - this.bufferColumn;
            int lastRowOffset = Math.abs(row - this.firstRow) - 1;
            // When the new rows run past the last slot, the wrapped part is drawn first at y 0,
            // and lastRowOffset is then cut to end at the last slot. With 10 rows and
            // startBufferRow 8, three new rows put map row startRow + 2 at slot 0 and the other
            // two at slots 8 and 9.
            if (startBufferRow + lastRowOffset >= this.rows) {
               if (column > this.firstColumn) {
                  drawTiles(this.bufferGraphicsCopy, bufferX, 0, column, startRow + this.rows - startBufferRow, splitColumn - 1, startRow + lastRowOffset, this.fillColor);
                  drawTiles(this.bufferGraphicsCopy, 0, 0, splitColumn, startRow + this.rows - startBufferRow, this.firstColumn + this.columns - 1, startRow + lastRowOffset, this.fillColor);
               } else {
                  drawTiles(this.bufferGraphicsCopy, bufferX, 0, this.firstColumn, startRow + this.rows - startBufferRow, splitColumn - 1, startRow + lastRowOffset, this.fillColor);
                  drawTiles(this.bufferGraphicsCopy, 0, 0, splitColumn, startRow + this.rows - startBufferRow, column + this.columns - 1, startRow + lastRowOffset, this.fillColor);
               }

               lastRowOffset = this.rows - 1 - startBufferRow;
            }

            if (column > this.firstColumn) {
               drawTiles(this.bufferGraphicsCopy, bufferX, bufferY, column, startRow, splitColumn - 1, startRow + lastRowOffset, this.fillColor);
               drawTiles(this.bufferGraphicsCopy, 0, bufferY, splitColumn, startRow, this.firstColumn + this.columns - 1, startRow + lastRowOffset, this.fillColor);
            } else {
               drawTiles(this.bufferGraphicsCopy, bufferX, bufferY, this.firstColumn, startRow, splitColumn - 1, startRow + lastRowOffset, this.fillColor);
               drawTiles(this.bufferGraphicsCopy, 0, bufferY, splitColumn, startRow, column + this.columns - 1, startRow + lastRowOffset, this.fillColor);
            }

            this.firstRow = row;
         }

         // offsetY moves by the pixel delta and wraps back into the buffer height; bufferRow was
         // already wrapped above.
         this.offsetY += deltaY;
         if (this.offsetY >= this.bufferHeight) {
            this.offsetY -= this.bufferHeight;
         } else if (this.offsetY < 0) {
            this.offsetY += this.bufferHeight;
         }

         // The column pass runs after firstRow and bufferRow are updated, so each new column
         // covers the whole new row range.
         if (column != this.firstColumn) {
            int bufferX;
            int startBufferColumn;
            int startColumn;
            // Moving right, the new columns start after the old window and fill the slots from the
            // old bufferColumn. Moving left, they start at column and fill the slots from the new
            // bufferColumn.
            if (column > this.firstColumn) {
               bufferX = this.bufferColumn * tileWidth;
               startBufferColumn = this.bufferColumn;
               this.bufferColumn = newBufferColumn;
               startColumn = this.firstColumn + this.columns;
            } else {
               this.bufferColumn = newBufferColumn;
               startBufferColumn = this.bufferColumn;
               bufferX = this.bufferColumn * tileWidth;
               startColumn = column;
            }

            int bufferY = this.bufferRow * tileHeight;
            // Map row held at buffer slot 0, worked out the same way as splitColumn.
            int splitRow = this.firstRow + this.rows - this.bufferRow;
            int lastColumnOffset = Math.abs(column - this.firstColumn) - 1;
            // Same wrap handling as for rows: the part of the new columns past the last slot is
            // drawn at x 0, then the range is cut to end at the last slot.
            if (startBufferColumn + lastColumnOffset >= this.columns) {
               drawTiles(this.bufferGraphicsCopy, 0, bufferY, startColumn + this.columns - startBufferColumn, this.firstRow, startColumn + lastColumnOffset, splitRow - 1, this.fillColor);
               drawTiles(this.bufferGraphicsCopy, 0, 0, startColumn + this.columns - startBufferColumn, splitRow, startColumn + lastColumnOffset, this.firstRow + this.rows - 1, this.fillColor);
               lastColumnOffset = this.columns - 1 - startBufferColumn;
            }

            drawTiles(this.bufferGraphicsCopy, bufferX, bufferY, startColumn, this.firstRow, startColumn + lastColumnOffset, splitRow - 1, this.fillColor);
            drawTiles(this.bufferGraphicsCopy, bufferX, 0, startColumn, splitRow, startColumn + lastColumnOffset, this.firstRow + this.rows - 1, this.fillColor);
            this.firstColumn = column;
         }

         this.offsetX = newOffsetX;
         // The left and top pieces of the buffer are placed where the right and bottom pieces end.
         this.drawX = this.bufferWidth - this.offsetX;
         this.drawY = this.bufferHeight - this.offsetY;
      } else {
         // Full reset: the window starts at slot 0, and offsetX and offsetY become the pixel
         // offset inside the first tile. They are corrected to be non-negative because % keeps the
         // sign of a negative scroll, so -8 % 16 is -8, corrected to 8.
         this.firstColumn = column;
         this.firstRow = row;
         this.offsetX = this.scrollX % tileWidth;
         this.offsetY = this.scrollY % tileHeight;
         this.bufferColumn = 0;
         this.bufferRow = 0;
         if (this.offsetX < 0) {
            this.offsetX += tileWidth;
         }

         if (this.offsetY < 0) {
            this.offsetY += tileHeight;
         }

         if (!this.useBuffer) {
            // Without buffering, drawX and drawY are the screen coordinates of the window's first
            // tile, moved left and up by the offset inside the tile.
            this.drawX = this.viewX - this.offsetX;
            this.drawY = this.viewY - this.offsetY;
         } else {
            this.drawX = this.viewWidth - this.offsetX;
            this.drawY = this.viewHeight - this.offsetY;
            // The buffer is cleared to the fill colour before the whole window is drawn into it.
            this.bufferGraphicsCopy.setColor(this.fillColor);
            this.bufferGraphicsCopy.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            drawTiles(this.bufferGraphicsCopy, 0, 0, this.firstColumn, this.firstRow, this.firstColumn + this.columns - 1, this.firstRow + this.rows - 1, this.fillColor);
         }
      }

   }

   /**
    * Repaints the map cells in the inclusive range into the wrapping buffer, skipping cells
    * outside the current window; it draws nothing when buffering is off. Each cell's slot wraps
    * with %: with 12 columns of 16 pixels, bufferColumn 10, firstColumn 5 and column 8, x is (10 +
    * 3) * 16 % 192 = 16, which is slot 1.
    */
   public final void redrawArea(int left, int top, int right, int bottom) {
      if (this.useBuffer) {
         for(int row = top; row <= bottom; ++row) {
            for(int column = left; column <= right; ++column) {
               if (column >= this.firstColumn && column < this.firstColumn + this.columns && row >= this.firstRow && row < this.firstRow + this.rows) {
                  drawTiles(this.bufferGraphicsCopy, (this.bufferColumn + column - this.firstColumn) * this.map.tileWidth % this.bufferWidth, (this.bufferRow + row - this.firstRow) * this.map.tileHeight % this.bufferHeight, column, row, column, row, this.fillColor);
               }
            }
         }

      }
   }

   /**
    * Draws map cells left..right by top..bottom, inclusive, with the top-left cell at (destX,
    * destY) on graphics; an empty range draws nothing. Parts of the range outside the map are
    * filled with color, sized from the original range, and the range is cut to the map before
    * tiles are drawn. Decorations come after the tiles, over a range widened by the map's edge
    * margins, so images anchored in nearby cells can still reach this area.
    */
   private void drawTiles(Graphics graphics, int destX, int destY, int left, int top, int right, int bottom, int color) {
      if (right >= left && bottom >= top) {
         if (this.useBuffer) {
            int x = destX;
            int y = destY;
            int originalLeft = left;
            int originalTop = top;
            int originalRight = right;
            int originalBottom = bottom;
            int tileWidth = this.map.tileWidth;
            int tileHeight = this.map.tileHeight;
            int mapColumns = this.map.columns;
            int mapRows = this.map.rows;
            // cells outside the map are filled with the background color
            if (left < 0) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY, -originalLeft * tileWidth, (originalBottom - originalTop + 1) * tileHeight);
               x += -left * tileWidth;
               left = 0;
            }

            if (top < 0) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY, (originalRight - originalLeft + 1) * tileWidth, -originalTop * tileHeight);
               y += -top * tileHeight;
               top = 0;
            }

            if (right >= mapColumns) {
               graphics.setColor(color);
               // The right-hand fill starts where map column mapColumns would be drawn: with
               // originalLeft 10 and 12 map columns, that is 2 tiles in from destX.
               graphics.fillRect(destX + (mapColumns - originalLeft) * tileWidth, destY, (originalRight - mapColumns + 1) * tileWidth, (originalBottom - originalTop + 1) * tileHeight);
               right = mapColumns - 1;
            }

            if (bottom >= mapRows) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY + (mapRows - originalTop) * tileHeight, (originalRight - originalLeft + 1) * tileWidth, (originalBottom - mapRows + 1) * tileHeight);
               bottom = mapRows - 1;
            }

            if (right >= left && bottom >= top) {
               int targetX = x;
               int targetY = y;
               int tileY = 0;

               // compose the tiles in the scratch image first
               for(int row = top; row <= bottom; ++row) {
                  int tileX = 0;

                  for(int column = left; column <= right; ++column) {
                     // In the tile word, bits 0 to 6 select the tile image, and bits 7 to 8 are
                     // passed as drawDirect's last argument and also pick the overlay image set.
                     this.map.pageImages.drawDirect(this.bufferGraphics, this.map.tileMap[row][column] & 127, tileX, tileY, (this.map.tileMap[row][column] & 384) >>> 7);
                     // With the debug overlay on, each cell's tile type is drawn over its tile.
                     if (TileMap.debugOverlay) {
                        TileMap.overlayImages[(this.map.tileMap[row][column] & 384) >>> 7].drawDirect(this.bufferGraphics, this.map.getTileType(column, row), tileX, tileY, -256);
                     }

                     tileX += tileWidth;
                  }

                  tileY += tileHeight;
               }

               // The decoration range is widened by the edge margins and clamped to the map; the
               // start position moves right or down by the number of tiles cut off.
               int frameStartX = -this.map.edgeLeft * tileWidth;
               int frameY = -this.map.edgeTop * tileHeight;
               int frameLeft = originalLeft - this.map.edgeLeft;
               int frameTop = originalTop - this.map.edgeTop;
               int frameRight = originalRight + this.map.edgeRight;
               int frameBottom = originalBottom + this.map.edgeBottom;
               if (frameLeft < 0) {
                  frameStartX += -frameLeft * tileWidth;
                  frameLeft = 0;
               }

               if (frameTop < 0) {
                  frameY += -frameTop * tileHeight;
                  frameTop = 0;
               }

               if (frameRight >= mapColumns) {
                  frameRight = mapColumns - 1;
               }

               if (frameBottom >= mapRows) {
                  frameBottom = mapRows - 1;
               }

               for(int row = frameTop; row <= frameBottom; ++row) {
                  int frameX = frameStartX;

                  for(int column = frameLeft; column <= frameRight; ++column) {
                     // Bit 15 marks a cell that carries a decoration. Bits 9 to 12 index tileInfo
                     // and altImages, and bits 13 to 14 are passed to drawImageAligned. In the
                     // tileInfo entry, bits 16 to 18 and 13 to 15 are multiplied by the tile width
                     // and height, and bits 7 to 12 lift the bottom-centre anchor upward in
                     // pixels.
                     if (GameUtils.hasFlag(this.map.tileMap[row][column], 32768)) {
                        int frame = (this.map.tileMap[row][column] & 7680) >>> 9;
                        int flags = this.map.tileInfo[frame];
                        GameUtils.drawImageAligned(this.bufferGraphics, this.map.altImages.getImage(frame), frameX, frameY - ((flags & 8064) >>> 7), ((flags & 458752) >>> 16) * tileWidth, ((flags & 57344) >>> 13) * tileHeight, (this.map.tileMap[row][column] & 24576) >>> 13, Graphics.BOTTOM | Graphics.HCENTER);
                     }

                     frameX += tileWidth;
                  }

                  frameY += tileHeight;
               }

               // Copies only the part of the scratch image that holds the clipped tile range, so
               // decoration pixels drawn beyond it are not transferred.
               GameUtils.drawImageClipped(graphics, this.bufferImage, 0, 0, (right - left + 1) * tileWidth, (bottom - top + 1) * tileHeight, targetX, targetY);
            }
         } else {
            // Unbuffered path: the same fills, tiles and decorations, drawn straight onto
            // graphics, with decoration positions measured from destX and destY.
            int x = destX;
            int y = destY;
            int originalLeft = left;
            int originalTop = top;
            int originalRight = right;
            int originalBottom = bottom;
            int tileWidth = this.map.tileWidth;
            int tileHeight = this.map.tileHeight;
            int mapColumns = this.map.columns;
            int mapRows = this.map.rows;
            if (left < 0) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY, -originalLeft * tileWidth, (originalBottom - originalTop + 1) * tileHeight);
               x += -left * tileWidth;
               left = 0;
            }

            if (top < 0) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY, (originalRight - originalLeft + 1) * tileWidth, -originalTop * tileHeight);
               y += -top * tileHeight;
               top = 0;
            }

            if (right >= mapColumns) {
               graphics.setColor(color);
               graphics.fillRect(destX + (mapColumns - originalLeft) * tileWidth, destY, (originalRight - mapColumns + 1) * tileWidth, (originalBottom - originalTop + 1) * tileHeight);
               right = mapColumns - 1;
            }

            if (bottom >= mapRows) {
               graphics.setColor(color);
               graphics.fillRect(destX, destY + (mapRows - originalTop) * tileHeight, (originalRight - originalLeft + 1) * tileWidth, (originalBottom - mapRows + 1) * tileHeight);
               bottom = mapRows - 1;
            }

            if (this.useBuffer) {
               graphics.setClip(x, y, (right - left + 1) * tileWidth, (bottom - top + 1) * tileHeight);
            }

            for(int row = top; row <= bottom; ++row) {
               int tileX = x;

               for(int column = left; column <= right; ++column) {
                  this.map.pageImages.drawDirect(graphics, this.map.tileMap[row][column] & 127, tileX, y, (this.map.tileMap[row][column] & 384) >>> 7);
                  if (TileMap.debugOverlay) {
                     TileMap.overlayImages[(this.map.tileMap[row][column] & 384) >>> 7].drawDirect(graphics, this.map.getTileType(column, row), tileX, y, -256);
                  }

                  tileX += tileWidth;
               }

               y += tileHeight;
            }

            int frameStartX = destX - this.map.edgeLeft * tileWidth;
            int frameY = destY - this.map.edgeTop * tileHeight;
            int frameLeft = originalLeft - this.map.edgeLeft;
            int frameTop = originalTop - this.map.edgeTop;
            int frameRight = originalRight + this.map.edgeRight;
            int frameBottom = originalBottom + this.map.edgeBottom;
            if (frameLeft < 0) {
               frameStartX += -frameLeft * tileWidth;
               frameLeft = 0;
            }

            if (frameTop < 0) {
               frameY += -frameTop * tileHeight;
               frameTop = 0;
            }

            if (frameRight >= mapColumns) {
               frameRight = mapColumns - 1;
            }

            if (frameBottom >= mapRows) {
               frameBottom = mapRows - 1;
            }

            for(int row = frameTop; row <= frameBottom; ++row) {
               int frameX = frameStartX;

               for(int column = frameLeft; column <= frameRight; ++column) {
                  if (GameUtils.hasFlag(this.map.tileMap[row][column], 32768)) {
                     int frame = (this.map.tileMap[row][column] & 7680) >>> 9;
                     int flags = this.map.tileInfo[frame];
                     GameUtils.drawImageAligned(graphics, this.map.altImages.getImage(frame), frameX, frameY - ((flags & 8064) >>> 7), ((flags & 458752) >>> 16) * tileWidth, ((flags & 57344) >>> 13) * tileHeight, (this.map.tileMap[row][column] & 24576) >>> 13, Graphics.BOTTOM | Graphics.HCENTER);
                  }

                  frameX += tileWidth;
               }

               frameY += tileHeight;
            }

            if (this.useBuffer) {
               graphics.setClip(0, 0, this.bufferImageCopy.getWidth(), this.bufferImageCopy.getHeight());
            }

         }
      }
   }

   /**
    * Draws the tile window into the view rectangle, intersecting the caller's clip with the view
    * and restoring the caller's clip afterwards.
    */
   public final void paint(Graphics graphics) {
      if (this.enabled) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         if (!this.useBuffer) {
            // Without buffering, every window tile is drawn again, starting at the screen position
            // that scrollTo set.
            drawTiles(graphics, this.drawX, this.drawY, this.firstColumn, this.firstRow, this.firstColumn + this.columns - 1, this.firstRow + this.rows - 1, this.fillColor);
         } else {
            // the buffer wraps around, so it is drawn in up to four pieces
            int rightWidth = this.bufferWidth - this.offsetX;
            int bottomHeight = this.bufferHeight - this.offsetY;
            // A piece is skipped when its width or height is zero. With bufferWidth 192 and
            // offsetX 40, buffer x 40 to 191 goes to the view's left edge, and x 0 to 39 is placed
            // 152 pixels to its right.
            if (this.offsetX > 0 && this.offsetY > 0) {
               GameUtils.drawImageClipped(graphics, this.bufferImageCopy, 0, 0, this.offsetX, this.offsetY, this.viewX + this.drawX, this.viewY + this.drawY);
            }

            if (rightWidth > 0 && this.offsetY > 0) {
               GameUtils.drawImageClipped(graphics, this.bufferImageCopy, this.offsetX, 0, rightWidth, this.offsetY, this.viewX, this.viewY + this.drawY);
            }

            if (this.offsetX > 0 && bottomHeight > 0) {
               GameUtils.drawImageClipped(graphics, this.bufferImageCopy, 0, this.offsetY, this.offsetX, bottomHeight, this.viewX + this.drawX, this.viewY);
            }

            if (rightWidth > 0 && bottomHeight > 0) {
               GameUtils.drawImageClipped(graphics, this.bufferImageCopy, this.offsetX, this.offsetY, rightWidth, bottomHeight, this.viewX, this.viewY);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Rebuilds the visible sprite lists and draws them over the view. The clip is replaced by the
    * view rectangle, not intersected as in paint, and restored at the end. A sprite is visible
    * when its visible flag is set and its box, from posX + getLeft() with width getWidth() and the
    * same vertically, overlaps the scroll window.
    */
   public final void paintSprites(Graphics graphics) {
      if (this.enabled) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         // Screen position of map pixel (0, 0), passed to each sprite's painting calls.
         int originX = this.viewX - this.scrollX;
         int originY = this.viewY - this.scrollY;
         // The layer lists and the sorted list are rebuilt from empty on every call.
         this.spritesByLayer = null;
         this.spritesByLayer = new Sprite[7][0];
         this.visibleSprites = this.spritesByLayer[0];

         // Layers are scanned from 0 to 6; each visible sprite is appended to its layer's list and
         // inserted into visibleSprites.
         for(int layer = 0; layer < 7; ++layer) {
            Sprite[] sprites = this.map.spriteLists[layer];

            for(int index = 0; index < sprites.length; ++index) {
               if (sprites[index].visible && sprites[index].posX + sprites[index].getLeft() + sprites[index].getWidth() > this.scrollX && sprites[index].posX + sprites[index].getLeft() < this.scrollX + this.viewWidth && sprites[index].posY + sprites[index].getTop() + sprites[index].getHeight() > this.scrollY && sprites[index].posY + sprites[index].getTop() < this.scrollY + this.viewHeight) {
                  this.spritesByLayer[layer] = Sprite.insertSprites(this.spritesByLayer[layer], this.spritesByLayer[layer].length, 1);
                  this.spritesByLayer[layer][this.spritesByLayer[layer].length - 1] = sprites[index];

                  // find the insertion point that keeps visibleSprites ordered by depth
                  int insertAt;
                  // Walks back past sprites of greater depth, so a sprite of equal depth lands
                  // after those already there and ties keep scan order. For depths 1, 3, 3, 5, a
                  // new sprite of depth 3 makes the loop stop at index 2, so it is inserted at 3.
                  for(insertAt = this.visibleSprites.length - 1; insertAt >= 0 && sprites[index].depth < this.visibleSprites[insertAt].depth; --insertAt) {
                     ;
                  }

                  ++insertAt;
                  this.visibleSprites = Sprite.insertSprites(this.visibleSprites, insertAt, 1);
                  this.visibleSprites[insertAt] = sprites[index];
               }
            }
         }

         for(int index = 0; index < this.visibleSprites.length; ++index) {
            // A blinking sprite is drawn only on even tick counts, and the count drops by one each
            // paint. A count of 5 gives hidden, shown, hidden, shown, hidden, then it stays shown
            // at 0. A negative odd count gives -1 from %, so that sprite stays hidden and is never
            // counted down.
            if (this.visibleSprites[index].blinkTicks % 2 == 0) {
               this.visibleSprites[index].paintParts(graphics, originX, originY);
            }

            if (this.visibleSprites[index].blinkTicks > 0) {
               --this.visibleSprites[index].blinkTicks;
            }

            // With the debug overlay on, each sprite's frame is drawn as well.
            if (TileMap.debugOverlay) {
               this.visibleSprites[index].paintFrame(graphics, originX, originY, -65536);
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }
}
