/*
 * Holds an animation built from sprite parts, read from a binary stream into packed tables. Parts
 * refer by index into one static Sprite array shared by all instances, so setSprites must be
 * called before any drawing. For each part, a mapping short chooses the base sprite or an
 * alternative plus a palette. drawParts then follows the frame's link word to a region and draws
 * that region's placed parts with their offsets and transforms, mirrored when flipped. Callers
 * keep a two-short state of frame index and tick, which advance steps through the group's frames
 * and wraps to the first. The remaining getters read per-frame metadata from the same link table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Animated image built from sprite parts, loaded from a data stream
public final class TileMap2 {

	/**
	 * Shared scratch buffers returned by getRegion; each call overwrites them, so callers must
	 * copy a result before the next call on any instance.
	 */
	private static short[] tmpA = new short[4];
	private static short[] tmpB = new short[4];
    /**
     * The sprite index picked for each part by the last drawWithMapping; findPart reads it, so
     * drawParts alone reuses that choice.
     */
    private short[] currentTiles;
    /**
     * All zero after load, which means base sprites with sub-palette 0.
     */
    private short[] defaultMapping;
    private static Sprite[] sprites;
    public short count;
    private short[] baseTiles;
    private short[][] paletteMaps;
    private short[][] altMaps;
    private short opCount;
    /**
     * Each op packs a base tile id in the high 16 bits and that sprite's frame in the low 16.
     */
    private int[] ops;
    private short regionCount;
    private byte[] regionData;
    /**
     * regionSizes holds the part count per region, and regionStarts the index of each region's
     * first entry in pairs.
     */
    private byte[] regionSizes;
    private short[] regionStarts;
    private short pairCount;
    /**
     * Each pair packs an op index in bits 18-27, a 9-bit signed x offset in bits 9-17, a y offset
     * in bits 0-8 and a transform code in bits 28-30.
     */
    private int[] pairs;
    public short groupCount;
    private byte[] groupData;
    /**
     * Used as the number of frames in each group; groupStarts gives each group's first index into
     * links.
     */
    public byte[] groupFlags;
    public short[] groupStarts;
    private short linkCount;
    /**
     * Two shorts per frame: the first holds a region index in bits 0-9 and a tick count in bits
     * 10-14, the second holds four flag nibbles.
     */
    public short[] links;
    private short rowCount;
    private short colCount;
    private short[] rowData;
    private short[] colData;
    private short extraCount;
    private byte[] extraData;
  
    public final static void setSprites(Sprite[] pointer) {
    	sprites =  pointer;
    }
    
    public final static Sprite[] getSprites() {
    	return sprites;
    }
    
    /**
     * Draws the frame in state[0] without advancing, unlike drawFrameWithOffsets, which draws with
     * the default mapping and then advances the state by one tick.
     */
    public final void drawFrame(Graphics g, int group, short state[], int x, int y, boolean flipped, short[] mapping) {
    	this.drawWithMapping(g, group, state[0], x, y, flipped, mapping);
    }
    
    public final void drawFrameWithOffsets(Graphics g, int group, short state[], int x, int y, boolean flipped) {
    	this.drawWithMapping(g, group, state[0], x, y, flipped, this.defaultMapping);
    	this.advance((short)group, state);
    }
    
    public final void drawWithMapping(Graphics g, int group, int frame, int x, int y, boolean flipped, short[] mapping) {
    	// While painting is locked nothing is drawn and currentTiles keeps its last choice.
    	if (Game.isPaintLocked()) {
    		return;
    	}
    	short[] ss1 = mapping == null ? this.defaultMapping : mapping;
    	for (int i = 0; i < this.count; i++) {
    		// For example, a mapping of 0x0203 chooses altMaps[i][1] with sub-palette 3; a high
    		// byte of 0 keeps the base sprite.
    		short palTile = (short)((ss1[i] >> 8) & 0xff);
    		short subPal = (short)(ss1[i] & 0xff);
    		
    		this.currentTiles[i] = palTile == 0 ? this.baseTiles[i] : this.altMaps[i][palTile - 1];
    		// The chosen sprite takes its colours from the base sprite through the sub-palette.
    		TileMap2.sprites[this.currentTiles[i]].applyPalette(TileMap2.sprites[this.baseTiles[i]], subPal);
    	}
    	this.drawParts(g, group, frame, x, y, flipped);
    }

    public final void drawParts(Graphics g, int group, int frame, int x, int y, boolean flipped) {
    	// The region index comes from the first link short of the frame, at groupStarts[group] +
    	// frame*2.
    	int regionIndex = this.links[this.groupStarts[group] + (frame << 1)] & 0x3ff;
    	for (int i = 0; i < this.regionSizes[regionIndex]; i++) {
    		int pairIndex = this.regionStarts[regionIndex] + i;
    		int opIndex = (this.pairs[pairIndex] >> 18) & 0x3ff;
    		int xoffset = (this.pairs[pairIndex] >> 9) & 0x1ff;
    		int yoffset = this.pairs[pairIndex] & 0x1ff;
    		int effect = (this.pairs[pairIndex] >> 28) & 0x7;
    		// sign-extend the 9-bit offsets
    		if ((xoffset & 0x100) != 0) {
    			// For example, 0x1FE (510) becomes -2.
    			xoffset |= 0xfffffe00;
    		}
    		if ((yoffset & 0x100) != 0) {
    			yoffset |= 0xfffffe00;
    		}
    		int tileId = (this.ops[opIndex] >> 16) & 0xffff;
    		int partFrame = this.ops[opIndex] & 0xffff;
    		Sprite part = this.findPart(tileId);
    		if (flipped) {
    			// Flipping swaps transform codes 0 and 4, and 2 and 5, and turns 1 into 6 and 3
    			// into 7. For codes 6 and 7 the frame height is used as the drawn width.
    			effect = effect == 0 ? 4 : (effect == 4 ? 0 : (effect == 2 ? 5 : (effect == 5 ? 2 : (effect == 1 ? 6 : (effect == 3 ? 7 : effect)))));
    			if (effect == 6 || effect == 7) {
    				xoffset = -xoffset - part.getFrameHeight(partFrame);
    			} else {
    				// The offset is mirrored about x so the part's far edge lands where its near
    				// edge was; an offset of 3 with width 10 becomes -13.
    				xoffset = -xoffset - part.getFrameWidth(partFrame);
    			}
    		}
    		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
    		part.drawFrame(g, partFrame, x + xoffset, y + yoffset, 20, effect);
    	}
    }
    
    /**
     * Finds the part by its base tile id and returns the sprite currently chosen for it; the id
     * must be among baseTiles.
     */
    private Sprite findPart(int tile) {
    	int index = 0;
    	while (index < this.count) {
    		if (this.baseTiles[index] == tile) {
    			break;
    		}
    		index++;
    	}
    	return TileMap2.sprites[this.currentTiles[index]];
    }
    
    /**
     * Creates the all-zero default mapping on first use and returns a separate copy, so callers
     * can edit their mapping without changing the default.
     */
    public final short[] copyOffsets() {
    	if (this.defaultMapping == null) {
    		this.defaultMapping = new short[this.count];
    	}
    	short[] ss = new short[this.count];
    	System.arraycopy(this.defaultMapping, 0, ss, 0, this.count);
    	return ss;
    }
    
    /**
     * Key 1 uses the region's first byte to pick four shorts from rowData, key 2 uses its second
     * byte to pick four from colData; a byte of 3 gives offset 12. Any other key returns null.
     */
    public final short[] getRegion(byte key, int group, int frame) {
    	int regionIndex = this.links[this.groupStarts[group] + (frame << 1)] & 0x3ff;
    	int offset = 0;
    	switch (key) {
    	case 1: {
    		offset = (this.regionData[regionIndex << 1] & 0xff) << 2;
    		System.arraycopy(this.rowData, offset, TileMap2.tmpB, 0, 4);
    		return TileMap2.tmpB;
    	}
    	case 2: {
    		offset = (this.regionData[(regionIndex << 1) + 1] & 0xff) << 2;
    		System.arraycopy(this.colData, offset, TileMap2.tmpA, 0, 4);
    		return TileMap2.tmpA;
    	}
    	default: {
    		return null;
    	}
    	}
    }
    
    public final boolean hasFlag(int group, int frame) {
    	// True when any bit of the frame's second link short is set.
    	if (this.links[this.groupStarts[group] + ((frame << 1) + 1)] != 0) {
    		return true;
    	}
    	return false;
    }
    
    public final int getLowNibble(int group, int frame) { // (x >> 0) & 0xf;
    	short value = this.links[this.groupStarts[group] + ((frame << 1) + 1)];
    	return value & 0xf;
    }
    
    public final int getSecondNibble(int group, int frame) { // (x >> 4) & 0xf
    	short value = this.links[this.groupStarts[group] + ((frame << 1) + 1)];
    	return (value & 0xf0) >> 4;
    }
    
    public final int getThirdNibble(int group, int frame) { // (x >> 8) & 0xf
    	short value = this.links[this.groupStarts[group] + ((frame << 1) + 1)];
    	return (value & 0xf00) >> 8;
    }
    
    public final int getTopNibble(int group, int frame) { // (x >> 12) & 0xf
    	short value = this.links[this.groupStarts[group] + ((frame << 1) + 1)];
    	return (value & 0xf000) >> 12;
    }
    
    /**
     * Total ticks in one loop of the group, summing each frame's 5-bit count.
     */
    public final int sumCounts(int group) {
    	int sum = 0;
    	for (int i = 0; i < this.groupFlags[group]; i++) {
    		int frameCount = (this.links[this.groupStarts[group] + (i << 1)] >> 10) & 0x1f;
    		sum += frameCount;
    	}
    	return sum;
    }
    
    /**
     * Ticks passed in the loop: counts of the frames before indices[0] plus the tick indices[1].
     * With counts 3, 2 and 4, state [2,1] gives 3+2+1 = 6.
     */
    public final int sumUpTo(int group, short[] indices) { // ((x >> 10) & 0x1f)
    	int sum = 0;
    	for (int i = 0; i < indices[0]; i++) {
    		int frameCount = (this.links[this.groupStarts[group] + (i << 1)] >> 10) & 0x1f;
    		sum += frameCount;
    	}
    	return sum + indices[1];
    }
    
    public final boolean isLastIndex(int group, short[] indices) {
    	int total = this.sumCounts(group);
    	// With the counts above, the total is 9, so this is true only at position 8, state [2,3].
    	if (this.sumUpTo(group, indices) == total - 1) {
    		return true;
    	}
    	return false;
    }
    
    public final int getCount(int group, int index) {
    	return (this.links[this.groupStarts[group] + (index << 1)] >> 10) & 0x1f;
    }
    
    public final void advance(short group, short[] indices) { // next tick, then next frame, wrapping to the first frame
    	indices[1]++;
    	// Example with counts 3 and 2: state [1,1] becomes [2,0], and 2 is not below 2 frames, so
    	// it wraps to [0,0]. A frame with count 0 still lasts one tick because the test follows
    	// the increment.
    	if (indices[1] < ((this.links[this.groupStarts[group] + (indices[0] << 1)] >> 10) & 0x1f)) {
    		return;
    	}
    	indices[1] = 0;
    	indices[0]++;
    	if (indices[0] < this.groupFlags[group]) {
    		return;
    	}
    	indices[0] = 0;
    }
    
    /**
     * Tables are read in fixed stream order. regionStarts and groupStarts hold one extra entry,
     * links holds two shorts per linkCount, row and column entries are four shorts each, and extra
     * entries are five bytes each.
     */
    public static final TileMap2 load(DataInputStream di) throws Exception {
    	TileMap2 sff = new TileMap2();
    	sff.count = di.readShort();
    	
    	sff.baseTiles = new short[sff.count];
    	sff.currentTiles = new short[sff.count];
    	sff.paletteMaps   = new short[sff.count][];
    	sff.altMaps   = new short[sff.count][];
    	for (int i = 0; i < sff.count; i++) {
    		sff.baseTiles[i] = di.readShort();
    		sff.currentTiles[i] = sff.baseTiles[i];
    	}
    	for (int i = 0; i < sff.count; i++) {
    		short mapLength = di.readShort();
    		sff.paletteMaps[i] = new short[mapLength];
    		for (int j = 0; j < mapLength; j++) {
    			sff.paletteMaps[i][j] = di.readShort();
    		}
    	}
    	for (int i = 0; i < sff.count; i++) {
    		byte mapLength = di.readByte();
    		sff.altMaps[i] = new short[mapLength];
    		for (int j = 0; j < mapLength; j++) {
    			sff.altMaps[i][j] = di.readShort();
    		}
    	}
    	sff.opCount = di.readShort();
    	sff.ops     = new int[sff.opCount];
    	for (int i = 0; i < sff.opCount; i++) {
    		sff.ops[i] = di.readInt();
    	}
    	sff.regionCount   = di.readShort();
    	sff.regionData    = new byte[sff.regionCount << 1];
    	di.readFully(sff.regionData);
    	sff.regionSizes   = new byte[sff.regionCount];
    	di.readFully(sff.regionSizes);
    	sff.regionStarts   = new short[sff.regionCount + 1];
    	for (int i = 0; i < sff.regionStarts.length; i++) {
    		sff.regionStarts[i] = di.readShort();
    	}
    	sff.pairCount   = di.readShort();
    	sff.pairs       = new int[sff.pairCount];
    	for (int i = 0; i < sff.pairCount; i++) {
    		sff.pairs[i] = di.readInt();
    	}
    	sff.groupCount   = di.readShort();
    	sff.groupData    = new byte[sff.groupCount];
    	di.readFully(sff.groupData);
    	sff.groupFlags    = new byte[sff.groupCount];
    	di.readFully(sff.groupFlags);
    	sff.groupStarts   = new short[sff.groupCount + 1];
    	for (int i = 0; i < sff.groupStarts.length; i++) {
    		sff.groupStarts[i] = di.readShort();
    	}
    	sff.linkCount   = di.readShort();
    	sff.links       = new short[sff.linkCount << 1];
    	for (int i = 0; i < sff.links.length; i++) {
    		sff.links[i] = di.readShort();
    	}
    	sff.rowCount   = di.readShort();
    	sff.colCount   = di.readShort();
    	sff.rowData    = new short[sff.rowCount << 2];
    	sff.colData    = new short[sff.colCount << 2];
    	for (int i = 0; i < sff.rowData.length; i++) {
    		sff.rowData[i] = di.readShort();
    	}
    	for (int i = 0; i < sff.colData.length; i++) {
    		sff.colData[i] = di.readShort();
    	}
    	sff.extraCount   = di.readShort();
    	sff.extraData    = new byte[sff.extraCount * 5];
    	di.readFully(sff.extraData);
    	// Called here so defaultMapping exists before any draw uses it.
    	sff.copyOffsets();
    	return sff;
    }
    
    /**
     * Sets one bit per sprite index used, base or alternative, across 64-bit words; index 70 sets
     * bit 6 of bits[1]. The array must cover the largest index.
     */
    public final void markBits(long[] bits) {
    	for (int i = 0; i < this.baseTiles.length; i++) {
    		bits[this.baseTiles[i] / 64] |= 1L << (this.baseTiles[i] % 64);
    		for (int j = 0; j < this.altMaps[i].length; j++) {
        		bits[this.altMaps[i][j] / 64] |= 1L << (this.altMaps[i][j] % 64);
    		}
    	}
    }
    
    /**
     * After this, drawing and the frame queries that read links or groupFlags can no longer run;
     * markBits still works because baseTiles and altMaps are kept.
     */
    public final void release() {
    	this.ops = null;
    	this.regionData = null;
    	this.regionSizes = null;
    	this.pairs = null;
    	this.groupData = null;
    	this.groupFlags = null;
    	this.links = null;
    	this.rowData = null;
    	this.colData = null;
    	this.extraData = null;
    }
}
