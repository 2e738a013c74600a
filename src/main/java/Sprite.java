/*
 * Holds one animated sprite made of image parts, built from a packed byte array. load reads parts,
 * frames that list parts, sequences that list frames and per-frame hit shape lists, then
 * precomputes part and shape tables for each transform state a flag byte enables. setTransform
 * composes a new transform onto the current state through TRANSFORMS and switches to that state's
 * tables, while the frame-stepping methods move sequenceIndex and refresh currentFrame. Every
 * mover recomputes posX/posY from logicalX/logicalY, and painting and collision use those integer
 * positions. imageSet and the anchors must be set before load, and copies share all loaded tables.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite 
{

  /**
   * load reads part widths and heights from this bank, so it must be assigned before load is
   * called.
   */
  public ImageBank imageSet;
  
  public byte blendMode;
  public byte layer;
  public byte depth;
  
  // Integer position derived from logicalX/logicalY
  public short posX;
  public short posY;
  
  // Pivot offsets used when applying transforms
  public byte anchorX;
  public byte anchorY;
  
  public byte unitSize;
  
  // Current animation transform state index into TRANSFORMS (0..7)
  public byte transform;
  
  // Flags toggled by state code
  public boolean visible;
  public boolean enabled;
  public boolean interactive;
  
  // Shared part tables and per-transform derived part/frame data
  private byte partCount;
  /**
   * Both counts are set from the part count byte in load and are only carried over by copy.
   */
  private byte initialPartCount;
  /**
   * partTransforms[state][part] and partOffsetTable[state][part] hold each part's image transform
   * and packed offset/size per transform state; partTransform and partOffsets point at the rows
   * for the current state.
   */
  public byte[] partImageIds;
  public byte[][] partTransforms;
  public int[][] partOffsetTable;
  public int[] partOffsets;
  public byte[] partTransform;
  
  public byte blinkTicks;
  /**
   * frameTable[state] holds the hit shape lists for one transform state, and frameIndices[frame]
   * picks one list per frame.
   */
  public ShapeList[][] frameTable;
  public ShapeList currentFrame;
  /**
   * sequenceParts[frame] lists the part indices drawn for a frame, and sequences[sequence] lists
   * frame indices; sequence and sequenceIndex select the playing frame.
   */
  private byte[][] sequenceParts;
  private byte[] frameIndices;
  private byte[][] sequences;
  public byte sequence;
  public byte sequenceIndex;
  
  public byte[] scratchBytes;
  public short[] scratchShorts;
  public int[] scratchInts;
  
  // Velocity added to the logical position by moveByVelocity
  public int velocityX;
  public int velocityY;
  
  // Direction signs; flipX is negated whenever transform 2 is applied
  public byte flipX;
  public byte flipY;
  
  // Logical position; posX/posY are derived from it
  public int logicalX;
  public int logicalY;
  
  /**
   * Packed local box: left and top are signed bytes in the top two bytes, width and height
   * unsigned bytes below, as the four getters read them.
   */
  public int bounds;
  
  // Composition table for the eight transform states: TRANSFORMS[current][applied]
  public static final byte[][] TRANSFORMS;
  
  static 
  {
    // Example: state 1 with transform 2 applied gives TRANSFORMS[1][2] = 3, and applying 2 again
    // gives TRANSFORMS[3][2] = 1.
    TRANSFORMS = new byte[][] {
      {0, 1, 2, 3, 4, 5, 6, 7},
      {1, 0, 3, 2, 5, 4, 7, 6},
      {2, 3, 0, 1, 6, 7, 4, 5},
      {3, 2, 1, 0, 7, 6, 5, 4},
      {4, 6, 5, 7, 0, 2, 1, 3},
      {5, 7, 4, 6, 1, 3, 0, 2},
      {6, 4, 7, 5, 2, 0, 3, 1},
      {7, 5, 6, 4, 3, 1, 2, 0}
    };
  }
  
  public Sprite() 
  {
    // load fills row 0 and the rows of flagged states; other partTransforms and partOffsetTable
    // rows stay null, while frameTable rows start as empty arrays.
    this.partTransforms = new byte[8][];
    this.partOffsetTable = new int[8][];
    this.frameTable = new ShapeList[8][0];
    this.posX = 0;
    this.posY = 0;
    this.transform = 0;
    this.visible = true;
    this.enabled = true;
    this.interactive = true;
    this.blinkTicks = 0;
    this.sequences = new byte[0][];
    this.sequence = 0;
    this.sequenceIndex = 0;
    this.flipX = 1;
    this.flipY = 1;
    this.anchorX = 0;
    this.anchorY = 0;
    // Empty-box value: left and top 127, the largest signed byte, and zero size, so expandBounds
    // takes the first part's edges.
    this.bounds = 0x7F7F0000;
  }
  
  public final void load(byte[] src) 
  {
    // Skips two leading bytes plus the number of bytes given by src[1].
    int offset = 2 + src[1];
    final byte partCount = src[offset++];
    this.initialPartCount = partCount;
    this.partCount = partCount;
    this.partImageIds = new byte[partCount];
    this.partOffsetTable[0] = new int[partCount];
    this.partTransforms[0] = new byte[partCount];
    // Each part takes four bytes: image id, signed x and y offsets, and its transform state.
    for (int i = 0; i < partCount; ++i) 
    {
      this.partImageIds[i] = src[offset++];
      final byte offsetX = src[offset++];
      final byte offsetY = src[offset++];
      
      int partWidth;
      int partHeight;
      
      this.partTransforms[0][i] = src[offset++];
      // States 4 to 7 put the image's height as the part width and its width as the part height,
      // in both the packed rectangle and the bounds.
      if (this.partTransforms[0][i] < 4) 
      {
        partWidth = this.imageSet.getWidth(this.partImageIds[i]);
        partHeight = this.imageSet.getHeight(this.partImageIds[i]);
      }
      else 
      {
        partWidth = this.imageSet.getHeight(this.partImageIds[i]);
        partHeight = this.imageSet.getWidth(this.partImageIds[i]);
      }
      this.partOffsetTable[0][i] = GameUtils.packRect(offsetX, offsetY, partWidth, partHeight);
      this.expandBounds(offsetX, offsetY, partWidth, partHeight);
    }
    // Each frame is a part count, that many part indices, then one signed hit list index.
    final byte frameCount = src[offset++];
    this.sequenceParts = new byte[frameCount][];
    this.frameIndices = new byte[frameCount];
    for (int i = 0; i < frameCount; ++i) 
    {
      final byte framePartCount = src[offset++];
      this.sequenceParts[i] = new byte[framePartCount];
      System.arraycopy(src, offset, this.sequenceParts[i], 0, framePartCount);
      offset += framePartCount;
      this.frameIndices[i] = src[offset++];
    }
    // Each sequence is a length followed by that many frame indices.
    final byte animationCount = src[offset++];
    this.sequences = new byte[animationCount][];
    for (int i = 0; i < animationCount; ++i) 
    {
      final byte animationFrameCount = src[offset++];
      this.sequences[i] = new byte[animationFrameCount];
      System.arraycopy(src, offset, this.sequences[i], 0, animationFrameCount);
      offset += animationFrameCount;
    }
    
    // Each hit list is a shape count, then five bytes per shape; offsets are signed, and width and
    // height are masked to 0..255.
    final byte hitShapeCount = src[offset++];
    this.frameTable[0] = new ShapeList[hitShapeCount];
    for (int i = 0; i < hitShapeCount; ++i) 
    {
      final byte shapeTypeCount = src[offset++];
      this.frameTable[0][i] = new ShapeList();
      for (int j = 0; j < shapeTypeCount; j++) 
      {
        final byte shapeType = src[offset++];
        final byte shapeOffsetX = src[offset++];
        final byte shapeOffsetY = src[offset++];
        final int shapeWidth = src[offset++] & 0xFF;
        final int shapeHeight = src[offset++] & 0xFF;
        this.frameTable[0][i].add(0, shapeType, shapeOffsetX, shapeOffsetY, shapeWidth, shapeHeight);
      }
    }
    // Bit i, for i from 1 to 7, requests state i's tables; bit 0 is not read because state 0 is
    // built above. For example 0x04 derives only state 2.
    final byte flags = src[offset++];
    for (int i = 1; i < 8; ++i) 
    {
      if (GameUtils.hasFlag(flags, 1 << i)) 
      {
        this.deriveTransform(i);
      }
    }
    this.partTransform = this.partTransforms[0];
    this.partOffsets = this.partOffsetTable[0];
    // Needs at least one sequence with at least one frame; a negative hit list index here leaves
    // currentFrame null.
    if (this.frameIndices[this.sequences[0][0]] >= 0) 
    {
      this.currentFrame = this.frameTable[this.transform][this.frameIndices[this.sequences[0][0]]];
    }
    // One byte holds depth in its low nibble and layer in its high nibble: 0x53 gives depth 3 and
    // layer 5.
    this.depth = (byte)(src[offset] & 0xF);
    this.layer = (byte)((src[offset++] & 0xFF) >>> 4);
    this.blendMode = src[offset++];
    this.scratchBytes = new byte[src[offset++]];
    this.scratchShorts = new short[src[offset++]];
    this.scratchInts = new int[src[offset]];
  }
  
  /**
   * Builds a state's tables from state 0: each part's transform is composed with the state and its
   * rectangle is moved around the anchor. Hit lists are copied before transforming, so the state-0
   * lists keep their values.
   */
  private void deriveTransform(int transform) 
  {
    final int partCount = this.partTransforms[0].length;
    this.partTransforms[transform] = new byte[partCount];
    this.partOffsetTable[transform] = new int[partCount];
    for (int i = 0; i < partCount; ++i) 
    {
      this.partTransforms[transform][i] = transformState(this.partTransforms[0][i], transform);
      this.partOffsetTable[transform][i] = GameUtils.transformRect(this.partOffsetTable[0][i], this.anchorX, this.anchorY, transform);
    }
    final int frameCount = this.frameTable[0].length;
    this.frameTable[transform] = new ShapeList[frameCount];
    for (int i = 0; i < frameCount; ++i) 
    {
      this.frameTable[transform][i] = this.frameTable[0][i].copy();
      this.frameTable[transform][i].transform(transform, this.anchorX, this.anchorY);
    }
  }
  
  /**
   * Positive offset opens that many null slots at index; negative offset drops -offset sprites
   * starting at index. Length 5, index 2: offset 3 moves items 2..4 to 5..7; offset -2 keeps items
   * 0, 1 and 4. Offset 0 returns a plain copy.
   */
  public static final Sprite[] insertSprites(final Sprite[] sprites, final int index, final int offset) 
  {
    final int n = sprites.length;
    final Sprite[] insertedSprites = new Sprite[n + offset];
    System.arraycopy(sprites, 0, insertedSprites, 0, index);
    if (offset > 0) 
    {
      System.arraycopy(sprites, index, insertedSprites, index + offset, n - index);
    }
    else 
    {
      System.arraycopy(sprites, index - offset, insertedSprites, index, n + offset - index);
    }
    return insertedSprites;
  }
  
  /**
   * Grows bounds to cover one part. Empty box, part (-4,-6) sized 8x12 gives left -4, top -6,
   * 8x12; adding part (2,0) sized 10x4 moves the right edge from 4 to 12, giving width 16.
   */
  private void expandBounds(int partOffsetX, int partOffsetY, int partWidth, int partHeight) 
  {
    int minX = this.getLeft();
    // A zero width or height marks an empty box, so its far edge starts at the minimum int and the
    // part's edge replaces it.
    final int maxX = (this.getWidth() == 0) ? Integer.MIN_VALUE : (minX + this.getWidth());
    int minY = this.getTop();
    final int maxY = (this.getHeight() == 0) ? Integer.MIN_VALUE : (minY + this.getHeight());
    if (partOffsetX < minX) 
    {
      minX = partOffsetX;
    }
    if (partOffsetY < minY) 
    {
      minY = partOffsetY;
    }
    // partWidth and partHeight are reused as right and bottom edges, then turned back into sizes
    // by subtracting minX and minY.
    if (partOffsetX + partWidth > maxX) 
    {
      partWidth = partOffsetX + partWidth;
    }
    else 
    {
      partWidth = maxX;
    }
    if (partOffsetY + partHeight > maxY) 
    {
      partHeight = partOffsetY + partHeight;
    }
    else 
    {
      partHeight = maxY;
    }
    this.bounds = GameUtils.packRect(minX, minY, partWidth - minX, partHeight - minY);
  }
  
  public final void setSequence(final int sequence) 
  {
    // Asking for the sequence already playing does not rewind it; setSequenceAt always resets the
    // index.
    if (this.sequence == sequence) 
    {
      return;
    }
    this.sequence = (byte)sequence;
    this.sequenceIndex = 0;
    this.updateCurrentFrame();
  }
  
  public final void setSequenceAt(final int sequence, final int index) 
  {
    this.sequence = (byte)sequence;
    this.sequenceIndex = (byte)index;
    this.updateCurrentFrame();
  }
  
  public final void previousFrame() 
  {
    // Stepping back from index 0 wraps to the sequence's last frame.
    --this.sequenceIndex;
    if (this.sequenceIndex < 0) 
    {
      this.sequenceIndex = (byte)(this.sequences[this.sequence].length - 1);
    }
    this.updateCurrentFrame();
  }
  
  /**
   * Returns true, without moving, when already on the last frame; otherwise steps forward and
   * returns false.
   */
  public final boolean advanceFrame() 
  {
    if (this.sequenceIndex < this.sequences[this.sequence].length - 1) 
    {
      ++this.sequenceIndex;
      this.updateCurrentFrame();
      return false;
    }
    return true;
  }
  
  public final void nextFrame() 
  {
    // Stepping past the last frame wraps to index 0.
    ++this.sequenceIndex;
    if (this.sequenceIndex >= this.sequences[this.sequence].length) 
    {
      this.sequenceIndex = 0;
    }
    this.updateCurrentFrame();
  }
  
  private final void updateCurrentFrame() 
  {
    final byte currentFrame;
    // A negative hit list index keeps the previous currentFrame.
    if ((currentFrame = this.frameIndices[this.sequences[this.sequence][this.sequenceIndex]]) >= 0) 
    {
      this.currentFrame = this.frameTable[this.transform][currentFrame];
    }
  }
  
  /**
   * posX and posY are recomputed from the logical position after each move and cast to short.
   */
  public final void translate(final int dx, final int dy) 
  {
    this.logicalX += dx;
    this.logicalY += dy;
    this.posX = (short)TrigTable.blockIndex(this.logicalX);
    this.posY = (short)TrigTable.blockIndex(this.logicalY);
  }
  
  public final void moveByVelocity() 
  {
    this.logicalX += this.velocityX;
    this.logicalY += this.velocityY;
    this.posX = (short)TrigTable.blockIndex(this.logicalX);
    this.posY = (short)TrigTable.blockIndex(this.logicalY);
  }
  
  public final void setPosition(final int x, final int y) 
  {
    this.logicalX = x;
    this.logicalY = y;
    this.posX = (short)TrigTable.blockIndex(this.logicalX);
    this.posY = (short)TrigTable.blockIndex(this.logicalY);
  }
  
  public final int getLeft() 
  {
    // The byte cast sign-extends, so a top byte of 0xFC gives a left edge of -4.
    return (byte)(this.bounds >>> 24);
  }
  
  public final int getTop() 
  {
    return (byte)(this.bounds >>> 16);
  }
  
  public final int getHeight() 
  {
    return this.bounds & 0xFF;
  }
  
  public final int getWidth() 
  {
    return this.bounds >>> 8 & 0xFF;
  }
  
  /**
   * Composes transform onto the current state. The new state's rows in partTransforms and
   * partOffsetTable are filled only for state 0 and for states flagged in load.
   */
  public final void setTransform(int transform) 
  {
    this.transform = transformState(this.transform, transform);
    // bounds already describes the current state, so only the newly applied transform is used
    // here.
    this.bounds = GameUtils.transformRect(this.bounds, this.anchorX, this.anchorY, transform);
    this.partTransform = this.partTransforms[this.transform];
    this.partOffsets = this.partOffsetTable[this.transform];
    this.updateCurrentFrame();
    // flipX flips sign only when transform 2 is applied, whatever the resulting state.
    if (transform == 2) 
    {
      this.flipX = (byte)-this.flipX;
    }
  }
  
  private static byte transformState(final int current, final int transform) 
  {
    return TRANSFORMS[current][transform];
  }
  
  public final void paintParts(final Graphics graphics, final int drawX, final int drawY) 
  {
    if (!this.visible) 
    {
      return;
    }
    // Parts are drawn from last to first, so the frame's first part is drawn last.
    for (int i = this.sequenceParts[this.sequences[this.sequence][this.sequenceIndex]].length - 1; i >= 0; --i) 
    {
      final byte part = this.sequenceParts[this.sequences[this.sequence][this.sequenceIndex]][i];
      // Offsets come from the current state's packed rectangle: x from the top byte, y from the
      // next, both signed.
      this.imageSet.draw(graphics, this.partImageIds[part], this.posX + (byte)(this.partOffsets[part] >>> 24) + drawX, this.posY + (byte)(this.partOffsets[part] >>> 16) + drawY, this.partTransform[part]);
    }
  }
  
  public final void paintFrame(final Graphics graphics, final int drawX, final int drawY, final int visibilityFlags) 
  {
    if (!this.visible) 
    {
      return;
    }
    // Shape i gets visibilityFlags shifted right by 8 * i, so shape 0 reads the lowest byte.
    for (int i = 0; i < this.currentFrame.count; ++i) 
    {
      if (this.currentFrame.active[i] != 0) 
      {
        this.currentFrame.drawShape(graphics, i, this.posX + drawX, this.posY + drawY, visibilityFlags >>> 8 * i);
        // Marks the anchor with one pixel for each active shape, in the current graphics colour.
        graphics.fillRect(this.posX + drawX + this.anchorX, this.posY + drawY + this.anchorY, 1, 1);
      }
    }
  }
  
  public static final boolean collides(final Sprite spriteA, final int shapeA, final Sprite spriteB, final int shapeB, final boolean matchAttributes) 
  {
    // Tests one shape of each sprite's current hit list at their integer positions; both
    // currentFrame values must be set.
    return ShapeList.collides(spriteA.currentFrame, shapeA, spriteA.posX, spriteA.posY, spriteB.currentFrame, shapeB, spriteB.posX, spriteB.posY, matchAttributes);
  }
  
  public static final boolean collidesWithFrame(final Sprite sprite, final int shapeA, final ShapeList shapeList, final int shapeB, final int listX, final int listY, final boolean matchAttributes) 
  {
    return ShapeList.collides(sprite.currentFrame, shapeA, sprite.posX, sprite.posY, shapeList, shapeB, listX, listY, matchAttributes);
  }
  
  public final Sprite copy() 
  {
    // All tables and currentFrame are shared with this sprite, so changes to their contents show
    // in both; blinkTicks and unitSize keep the constructor's defaults.
    final Sprite sprite = new Sprite();
    sprite.imageSet = this.imageSet;
    sprite.blendMode = this.blendMode;
    sprite.layer = this.layer;
    sprite.depth = this.depth;
    sprite.posX = this.posX;
    sprite.posY = this.posY;
    sprite.logicalX = this.logicalX;
    sprite.logicalY = this.logicalY;
    sprite.velocityX = this.velocityX;
    sprite.velocityY = this.velocityY;
    sprite.bounds = this.bounds;
    sprite.transform = this.transform;
    sprite.anchorX = this.anchorX;
    sprite.anchorY = this.anchorY;
    sprite.visible = this.visible;
    sprite.enabled = this.enabled;
    sprite.interactive = this.interactive;
    sprite.partCount = this.partCount;
    sprite.initialPartCount = this.initialPartCount;
    sprite.partImageIds = this.partImageIds;
    sprite.partTransforms = this.partTransforms;
    sprite.partOffsetTable = this.partOffsetTable;
    sprite.partTransform = this.partTransform;
    sprite.partOffsets = this.partOffsets;
    sprite.frameTable = this.frameTable;
    sprite.currentFrame = this.currentFrame;
    sprite.sequenceParts = this.sequenceParts;
    sprite.frameIndices = this.frameIndices;
    sprite.sequences = this.sequences;
    sprite.sequence = this.sequence;
    sprite.sequenceIndex = this.sequenceIndex;
    // Scratch arrays are copied per sprite, so each copy keeps its own values.
    if (this.scratchBytes != null) 
    {
      sprite.scratchBytes = new byte[this.scratchBytes.length];
      System.arraycopy(this.scratchBytes, 0, sprite.scratchBytes, 0, this.scratchBytes.length);
    }
    if (this.scratchShorts != null) 
    {
      sprite.scratchShorts = new short[this.scratchShorts.length];
      System.arraycopy(this.scratchShorts, 0, sprite.scratchShorts, 0, this.scratchShorts.length);
    }
    if (this.scratchInts != null) 
    {
      sprite.scratchInts = new int[this.scratchInts.length];
      System.arraycopy(this.scratchInts, 0, sprite.scratchInts, 0, this.scratchInts.length);
    }
    sprite.flipX = this.flipX;
    sprite.flipY = this.flipY;
    return sprite;
  }
}
