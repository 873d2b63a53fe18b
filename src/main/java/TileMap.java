/*
 * Loads one tile map and its sprites from map.bin and draws it through a wrapping offscreen buffer
 * plus a depth-sorted draw list. loadMap reads the map's three layers, its tile and object tables
 * and its building part lists, then loads only the sprites those tables reference, and
 * computeViewSize sizes the shared buffer. Each render blits the buffer to the screen in up to
 * four pieces, then drawTiles queues the buildings near the view into the sorted list and
 * drawNodes paints actors, buildings, projectiles and effects in list order. The list, buffer and
 * view bounds are static, so all instances share them, and the 141 node slots are freed only by
 * clearList or resetNodes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/** 排序列表中结点的数据 **/
	private static short[][] nodeData;
	/** 排序列表中结点的类型 **/
	private static byte[] nodeKinds;
	/** 排序列表中第一个结点的索引 **/
	private static int head;
	/** 排序列表中结点的数量 **/
	private static int count;

	/**
	 * Indexed by global sprite id; loadMap fills only the entries this map uses and leaves the
	 * others untouched.
	 */
	public static Sprite[] sprites;

	private short width;
	private short height;
	public byte tileW;
	public byte tileH;
	public short pixelW;
	public short pixelH;
	/**
	 * Each layer holds width*height bytes in row-major order, so a cell's index is row*width+col.
	 */
	private byte[] mapLayer;
	private byte[] buildLayer;
	private byte[] dataLayer;
	private byte groupIndex;
	private short[] groupIds;
	private short[][] groupTiles;
	/**
	 * tileFrames holds (sprite id, frame) pairs; tileSprites holds (tileFrames slot, transform)
	 * pairs indexed by the map layer value.
	 */
	private byte[] tileFrames;
	private byte[] tileSprites;
	private byte groupCount;
	private byte objIndex;
	private short[] objIds;
	private short[][] objTiles;
	/**
	 * (sprite id, frame) pairs addressed by the slot byte of a building part.
	 */
	private byte[] objSprites;
	/**
	 * One entry per building id: 4 bytes per part, namely objSprites slot, transform, dx and dy.
	 */
	private byte[][] buildFrames;
	private byte objCount;

	/**
	 * Tile bounds of the view set by render, then widened by drawTiles.
	 */
	private static int firstCol;
	private static int firstRow;
	private static int lastCol;
	private static int lastRow;
	private static byte visibleCols;
	private static byte visibleRows;
	private static int bufferW;
	private static int bufferH;
	private static Image buffer;
	private static Graphics bufferGraphics;
	/**
	 * Column and row range the buffer currently holds, used by updateView to redraw only what
	 * scrolled in.
	 */
	private static int cachedCol0;
	private static int cachedCol1;
	private static int cachedRow0;
	private static int cachedRow1;
	private static boolean firstDraw;

	static {
		// 141 pooled slots, each row holding previous index, id, x, y, z and next index, with -1
		// meaning no link.
		TileMap.nodeData = new short[141][6];
		TileMap.nodeKinds = new byte[141];
	}

	/**
	 * 清空排序列表
	 */
	public static final void clearList() {
		// Only the links are reset; old slot contents stay and are overwritten as addNode refills
		// slots from index 0.
		TileMap.head = -1;
		TileMap.count = 0;
	}

	/**
	 * 重置结点列表
	 */
	public static final void resetNodes() {
		for (int i = 0; i < TileMap.nodeData.length; ++i) {
			TileMap.nodeKinds[i] = -1;
			for (int j = 0; j < TileMap.nodeData[i].length; ++j) {
				TileMap.nodeData[i][j] = -1;
			}
		}
		clearList();
	}

	/**
	 * 添加Sort节点
	 * 
	 * @param kind
	 *            0：演员
	 *            1：地图组装体
	 *            2：投射物
	 *            3：效果
	 */
	public static final boolean addNode(final short nodeId, final byte kind,
			final short x, final short y, final short z) {
		// A new node always takes slot count; once all 141 slots are used the call returns false
		// and nothing is queued.
		if (TileMap.count >= 0 && TileMap.count < TileMap.nodeData.length) {
			if (TileMap.head < 0) {
				TileMap.nodeData[TileMap.count][0] = -1;
				TileMap.nodeData[TileMap.count][1] = nodeId;
				TileMap.nodeData[TileMap.count][2] = x;
				TileMap.nodeData[TileMap.count][3] = y;
				TileMap.nodeData[TileMap.count][4] = z;
				TileMap.nodeData[TileMap.count][5] = -1;
				TileMap.nodeKinds[TileMap.count] = kind;
				TileMap.head = TileMap.count;
				TileMap.count++;
				return true;
			}

			// Walks from head and inserts the new node before the first node it sorts ahead of, or
			// appends it after the tail.
			int current = TileMap.head;
			while (true) {
				if (compareNodes(x, y, z,
						TileMap.nodeData[current][2],
						TileMap.nodeData[current][3],
						TileMap.nodeData[current][4])) {
					final short previous = TileMap.nodeData[current][0];
					TileMap.nodeData[TileMap.count][0] = previous;
					TileMap.nodeData[TileMap.count][1] = nodeId;
					TileMap.nodeData[TileMap.count][2] = x;
					TileMap.nodeData[TileMap.count][3] = y;
					TileMap.nodeData[TileMap.count][4] = z;
					TileMap.nodeData[TileMap.count][5] = (short) current;
					TileMap.nodeKinds[TileMap.count] = kind;
					// The old node now points back to the new one; a negative previous means the
					// old node was head, so the new node becomes head.
					TileMap.nodeData[current][0] = (short) TileMap.count;
					if (TileMap.nodeData[TileMap.count][0] < 0) {
						TileMap.head = TileMap.count;
						break;
					}
					TileMap.nodeData[previous][5] = (short) TileMap.count;
					break;
				} else {
					// End of list reached without finding a later node, so the new node is linked
					// after the tail. Example with z equal: list y=10,y=30, adding y=20 passes
					// y=10 (20<10 is false) and lands before y=30.
					if (TileMap.nodeData[current][5] == -1) {
						TileMap.nodeData[TileMap.count][0] = (short) current;
						TileMap.nodeData[TileMap.count][1] = nodeId;
						TileMap.nodeData[TileMap.count][2] = x;
						TileMap.nodeData[TileMap.count][3] = y;
						TileMap.nodeData[TileMap.count][4] = z;
						TileMap.nodeData[TileMap.count][5] = -1;
						TileMap.nodeKinds[TileMap.count] = kind;
						TileMap.nodeData[current][5] = (short) TileMap.count;
						break;
					}
					current = TileMap.nodeData[current][5];
				}
			}
			TileMap.count++;
			return true;
		}
		return false;
	}

	/**
	 * 比较一个Node是否位于另一个Node之前
	 * 
	 * @return Z为-1的结点排在最后，其余按Z、再按Y从小到大排序，位于之前时返回true
	 */
	private static boolean compareNodes(final short nodeX, final short nodeY,
			final short nodeZ,
			final short nodeX2, final short nodeY2, final short nodeZ2) {
		// Z of -1 goes last; otherwise lower Z first, then lower Y. Equal Z and Y return false, so
		// a new node goes after existing equal ones. X does not affect the result.
		if (nodeZ == -1 && nodeZ2 != -1) {
			return false;
		}
		if (nodeZ != -1 && nodeZ2 == -1) {
			return true;
		}
		if (nodeZ > nodeZ2) {
			return false;
		}
		if (nodeZ < nodeZ2) {
			return true;
		}
		if (nodeY < nodeY2) {
			return true;
		}
		return false;
	}

	/**
	 * 绘制Node列表
	 * 
	 * @param graphics
	 */
	private static void drawNodes(final Graphics graphics) {
		if (TileMap.head < 0) {
			return;
		}
		// Follows next links from head until a -1 link ends the walk.
		for (int index = TileMap.head, finished = 0; finished == 0;) {
			final short value = TileMap.nodeData[index][1];
			switch (TileMap.nodeKinds[index]) {
			case 0: {
				final Actor actor;
				// An actor is painted only with flag 16 set and flag 256 clear, at stats[8] and
				// stats[9] minus the camera origin.
				if ((actor = Game.getActor(value)) != null && actor.hasFlag(16)
						&& !actor.hasFlag(256)) {
					actor.paint(graphics,
							actor.stats[8] - Camera.getViewX(),
							actor.stats[9] - Camera.getViewY());
					break;
				}

				break;
			}
			case 1: {
				// Building nodes store world pixel positions, converted here to screen positions.
				final int x = TileMap.nodeData[index][2]
						- Camera.getViewX();
				final int y = TileMap.nodeData[index][3]
						- Camera.getViewY();
				final TileMap map = Game.tileMap;
				map.drawBuild(graphics, x, y, value);
				break;
			}
			case 2: {
				Projectiles.render(graphics, value);
				break;
			}
			case 3: {
				Effect.drawSlot(graphics, value);
				break;
			}
			}
			if ((index = TileMap.nodeData[index][5]) < 0) {
				finished = 1;
			}
		}
	}

	private void drawTiles(final Graphics graphics) {
		int col = 0;
		int row = 0;
		// Widens the range by 4 tiles on each side so buildings anchored just outside the view are
		// still queued; render recomputes these bounds each frame.
		firstRow -= 4;
		lastRow += 4;
		firstCol -= 4;
		lastCol += 4;
		for (row = firstRow; row < lastRow; ++row) {
			if (row >= 0) {
				// Rows and columns below 0 are skipped and the loops stop at the map edge.
				if (row >= this.height) {
					break;
				}
				for (int rowStart = row * this.width, column = firstCol; column < lastCol; ++column) {
					if (column >= 0) {
						if (column >= this.width) {
							break;
						}
						final byte buildId;
						// Build layer values of -1 or less mean no building; each queued building
						// gets Z 1.
						if ((buildId = this.buildLayer[rowStart + column]) > -1) {
							addNode((short) buildId, (byte) 1,
									(short) (column * Game.tileMap.tileW),
									(short) (row * Game.tileMap.tileH), (short) 1);
						}
					}
				}
			}
		}
		drawNodes(graphics);
	}

	private void drawBuild(final Graphics graphics, final int x, final int y,
			final int index) {
		if (Game.isPaintLocked()) {
			return;
		}
		// 4 bytes per part, so a 12-byte entry draws 3 parts in stored order.
		final int partCount = this.buildFrames[index].length >> 2;
		for (int i = 0; i < partCount; ++i) {
			int offset = i << 2;
			final byte spriteSlot = this.buildFrames[index][offset++];
			final byte transform = this.buildFrames[index][offset++];
			final byte dx = this.buildFrames[index][offset++];
			final byte dy = this.buildFrames[index][offset];
			int slotOffset = spriteSlot << 1;
			final byte spriteId = this.objSprites[slotOffset++];
			final byte frame = this.objSprites[slotOffset];
			// Anchor 20 is Graphics.TOP | LEFT, so dx and dy offset the part's top-left corner.
			TileMap.sprites[spriteId].drawFrame(graphics, frame, x + dx, y + dy, 20,
					transform);
		}
	}

	public static final TileMap loadMap(final int index) {
		DataInputStream stream = null;
		try {
			// One bit per sprite id in 64-bit words; id 70 sets bit 6 of word 1.
			final long[] usedSprites = new long[Game.spriteCount / 64 + 1];
			stream = Game.
					openStream("map.bin");

			// Each section starts with a count byte and count+1 offsets; skip then moves relative
			// to the end of that table.
			final int[] fileOffsets = new int[stream.readByte() + 1];
			for (int i = 0; i < fileOffsets.length; ++i) {
				fileOffsets[i] = stream.readInt();
			}

			final int[] mapOffsets = new int[stream.readByte() + 1];
			for (int j = 0; j < mapOffsets.length; ++j) {
				mapOffsets[j] = stream.readInt();
			}

			stream.skip(mapOffsets[index]);
			final TileMap map;
			(map = new TileMap()).width = (short) (stream
					.readByte() & 0xFF);
			map.height = (short) (stream.readByte()
					& 0xFF);
			map.tileW = stream.readByte();
			map.tileH = stream.readByte();
			map.pixelW = (short) (map.width *
					map.tileW);
			map.pixelH = (short) (map.height *
					map.tileH);
			map.groupIndex = stream.readByte();
			map.objIndex = stream.readByte();
			map.mapLayer = new byte[map.width *
					map.height];
			stream.readFully(map.mapLayer);
			map.buildLayer = new byte[map.width *
					map.height];
			stream.readFully(map.buildLayer);
			map.dataLayer = new byte[map.width *
					map.height];
			stream.readFully(map.dataLayer);
			stream.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[index + 1]);
			final int[] groupOffsets;
			final int groupOffsetCount = (groupOffsets = new int[(stream.readByte()
					& 0xFF) + 1]).length;
			for (int k = 0; k < groupOffsetCount; ++k) {
				groupOffsets[k] = stream.readInt();
			}

			// Same table-then-record pattern as the map section, selected by the map's groupIndex.
			stream.skip(groupOffsets[map.groupIndex]);
			final byte groupCount = stream.readByte();
			map.groupCount = groupCount;
			map.groupIds = new short[groupCount];
			map.groupTiles = new short[groupCount][];
			for (int g = 0; g < groupCount; ++g) {
				map.groupIds[g] = stream.readShort();
				usedSprites[map.groupIds[g] / 64] |= 1L << map.groupIds[g] % 64;
			}

			for (int g = 0; g < groupCount; ++g) {
				final short tileCount = stream.readShort();
				map.groupTiles[g] = new short[tileCount];
				for (int t = 0; t < tileCount; ++t) {
					map.groupTiles[g][t] = stream
							.readShort();
				}
			}

			// The count byte is read unsigned and doubled because entries are byte pairs.
			map.tileFrames = new byte[(stream.readByte() &
					0xFF) << 1];

			stream.readFully(map.tileFrames);
			map.tileSprites = new byte[(stream.readByte() &
					0xFF) << 1];
			stream.readFully(map.tileSprites);
			stream.skip(groupOffsets[groupOffsets.length - 1] - groupOffsets[map.groupIndex + 1]);
			final int[] objOffsets = new int[stream.readByte() + 1];
			for (int objOffsetCount = objOffsets.length, o = 0; o < objOffsetCount; ++o) {
				objOffsets[o] = stream.readInt();
			}

			stream.skip(objOffsets[map.objIndex]);
			final byte objCount = stream.readByte();
			map.objCount = objCount;
			map.objIds = new short[objCount];
			map.objTiles = new short[objCount][];
			for (int o = 0; o < objCount; ++o) {
				map.objIds[o] = stream.readShort();
				usedSprites[map.objIds[o] / 64] |= 1L << map.objIds[o] % 64;
			}

			for (int o = 0; o < objCount; ++o) {
				final short tileCount = stream.readShort();
				map.objTiles[o] = new short[tileCount];
				for (int t = 0; t < tileCount; ++t) {
					map.objTiles[o][t] = stream
							.readShort();
				}
			}

			map.objSprites = new byte[stream.readByte() << 1];
			stream.readFully(map.objSprites);
			final int buildCount = stream.readByte();
			map.buildFrames = new byte[buildCount][];
			for (int b = 0; b < buildCount; ++b) {
				// Part count times 4 bytes per part.
				final int partBytes = stream.readByte() << 2;
				map.buildFrames[b] = new byte[partBytes];
				stream.readFully(map.buildFrames[b]);
			}

			stream.skip(objOffsets[objOffsets.length - 1] - objOffsets[map.objIndex + 1]);
			// spriteCount+1 offsets, so sprite s occupies offsets[s+1]-offsets[s] bytes and unused
			// sprites can be skipped by that length.
			final int[] spriteOffsets = new int[Game.spriteCount + 1];
			for (int spriteOffsetCount = spriteOffsets.length, s = 0; s < spriteOffsetCount; ++s) {
				spriteOffsets[s] = stream.readInt();
			}

			// 只加载本地图用到的精灵，其余跳过
			for (int s = 0; s < Game.spriteCount; ++s) {
				if ((usedSprites[s / 64] & 1L << s % 64) != 0x0L) {
					TileMap.sprites[s] = Sprite.load(stream);
				} else {
					stream.skip(spriteOffsets[s + 1] - spriteOffsets[s]);
				}
			}

			stream.close();
			map.computeViewSize();
			return map;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

	private void computeViewSize() {
		// Example tileW 32: 240/32 is 7 with remainder, so 8, then one more for a partly shown
		// column, giving 9.
		TileMap.visibleCols = (byte) (240 / this.tileW);
		TileMap.visibleRows = (byte) (320 / this.tileH);
		if (240 % this.tileW != 0) {
			TileMap.visibleCols++;
		}
		if (320 % this.tileH != 0) {
			TileMap.visibleRows++;
		}
		TileMap.visibleCols++;
		TileMap.visibleRows++;
		TileMap.firstDraw = true;
		createBuffer();
	}

	private void setLayerValue(final byte layer, final byte value, final int cell) {
		switch (layer) {
		case 0: {
			this.mapLayer[cell] = value;
			return;
		}
		case 1: {
			this.buildLayer[cell] = value;
			return;
		}
		case 2: {
			this.dataLayer[cell] = value;
			break;
		}
		default:
			break;
		}
	}

	public final short setLayerData(final byte layer, final int col,
			final int row, final byte value) {
		int maxCount = 0;
		if (layer == 0) {
			maxCount = this.tileSprites.length >> 1;
		} else if (layer == 1) {
			maxCount = this.buildFrames.length;
		}
		// Layer 0 values must be below the tileSprites pair count and layer 1 values below the
		// building count; layer 2 is not checked. -1 passes, which clears a build cell since
		// drawTiles queues only values above -1. Returns the cell index, or -1 on rejection.
		if (layer != 2 && value > maxCount - 1) {
			final String layerName = (layer == 0) ? "MAP"
					: ((layer == 1) ? "BUILD" : "DATA");
			System.out
					.println("ERROR! setLayerData():value is invalid, exceed the max index, oprate \""
							+ layerName + "\", value=" + value);
			return -1;
		}
		final int cell = row * this.width + col;
		setLayerValue(layer, value, cell);
		return (short) cell;
	}

	public final byte getTileType(final int x, final int y) {
		int index;
		// Converts pixels to a cell index; out-of-range indexes return 3. Example tileW=tileH=16,
		// width 30: x=40,y=20 gives 1*30+2=32.
		if ((index = y / this.tileH * this.width + x
				/ this.tileW) < 0 || index >= this.mapLayer.length) {
			return 3;
		}
		byte type;
		// Data value 1 maps to 3, 2 to 1, 7 to 4; every other value gives 0.
		if ((type = this.dataLayer[index]) > 0) {
			switch (type) {
			case 1: {
				return 3;
			}
			case 2: {
				return 1;
			}
			case 7: {
				return 4;
			}
			}
		}
		return 0;
	}

	/**
	 * Drops the per-map arrays only; the shared buffer is dropped separately by releaseBuffer.
	 */
	public final void release() {
		this.mapLayer = null;
		this.buildLayer = null;
		this.dataLayer = null;
		this.groupIds = null;
		this.groupTiles = null;
		this.tileFrames = null;
		this.tileSprites = null;
		this.objIds = null;
		this.objTiles = null;
		this.objSprites = null;
		this.buildFrames = null;
	}

	public final void render(final Graphics graphics,
			final int left, final int top) {
		// Buffer coordinates are world coordinates modulo the buffer size. Example bufferW 256,
		// left 100: startX 100, endX 340%256=84, so columns wrap and two strips are drawn, 156
		// pixels from x 100 then 84 pixels from x 0 at screen x 156.
		final int startX = left % TileMap.bufferW;
		final int startY = top % TileMap.bufferH;
		final int endX = (left + 240) % TileMap.bufferW;
		final int endY = (top + 320) % TileMap.bufferH;
		TileMap.firstRow = top / this.tileH;
		TileMap.firstCol = left / this.tileW;
		TileMap.lastRow = TileMap.firstRow + TileMap.visibleRows;
		TileMap.lastCol = TileMap.firstCol + TileMap.visibleCols;
		// Here updateView runs only on the first draw after computeViewSize, filling the whole
		// buffer.
		if (TileMap.firstDraw) {
			updateView(left, top, TileMap.firstDraw);
			TileMap.firstDraw = !TileMap.firstDraw;
		}
		// 缓冲区是环形的，视口跨越边界时分块绘制
		if (endX > startX) {
			if (endY > startY) {
				blitBuffer(graphics, startX, startY, 240, 320, 0, 0);
			} else {
				blitBuffer(graphics, startX, startY, 240, 320 - endY, 0, 0);
				blitBuffer(graphics, startX, 0, 240, endY, 0, 320 - endY);
			}
		} else if (endY > startY) {
			blitBuffer(graphics, startX, startY, 240 - endX, 320, 0, 0);
			blitBuffer(graphics, 0, startY, endX, 320, 240 - endX, 0);
		} else {
			blitBuffer(graphics, startX, startY, 240 - endX, 320 - endY, 0, 0);
			blitBuffer(graphics, startX, 0, 240 - endX, endY, 0, 320 - endY);
			blitBuffer(graphics, 0, startY, endX, 320 - endY, 240 - endX, 0);
			blitBuffer(graphics, 0, 0, endX, endY, 240 - endX, 320 - endY);
		}
		// Buildings and other nodes are drawn after the background so they appear on top.
		drawTiles(graphics);
	}

	private void createBuffer() {
		int w;
		// Exact fits get one spare column and two spare rows; otherwise floor plus two tiles.
		// Example tileH 16: 320+32=352. The image is recreated only when the size changes.
		if (240 % this.tileW == 0) {
			w = 240 + this.tileW;
		} else {
			w = (240 / this.tileW + 2) *
					this.tileW;
		}
		int h;
		if (320 % this.tileH == 0) {
			h = 320 + 2 *
					this.tileH;
		} else {
			h = (320 / this.tileH + 2) *
					this.tileH;
		}
		if (w != TileMap.bufferW || h != TileMap.bufferH) {
			TileMap.bufferW = w;
			TileMap.bufferH = h;
			TileMap.buffer = Image.createImage(TileMap.bufferW,
					TileMap.bufferH);
			TileMap.bufferGraphics = TileMap.buffer.getGraphics();
		}
	}

	public final void releaseBuffer() {
		TileMap.bufferGraphics = null;
		TileMap.buffer = null;
	}

	/**
	 * 更新缓冲区，只重绘新进入视野的行列
	 */
	public final void updateView(final int x, final int y,
			final boolean full) {
		if (Game.isPaintLocked()) {
			return;
		}
		final int startCol;
		// endCol = startCol + ceil(240/tileW) and endRow = startRow + 320/tileH + 1. Example
		// x=100, tileW 16: columns 6 to 21.
		final int endCol = (startCol = x / this.tileW) + (240 + this.tileW - 1) / this.tileW;
		final int startRow;
		final int endRow = (startRow = y / this.tileH) + 320 / this.tileH + 1;
		// After a full draw the cached range equals the new one, so the scroll steps below do
		// nothing.
		if (full) {
			drawCells(startCol, startRow, endCol, endRow);
			TileMap.cachedCol0 = startCol;
			TileMap.cachedRow0 = startRow;
			TileMap.cachedCol1 = endCol;
			TileMap.cachedRow1 = endRow;
		}
		// Moving right draws from just past the old end to the new end; moving left draws from the
		// new start to just before the old start. Example cached 6..21, now 7..22: only column 22
		// is drawn.
		if (TileMap.cachedCol0 != startCol || TileMap.cachedCol1 != endCol) {
			int fromCol;
			int toCol;
			if (TileMap.cachedCol0 < startCol) {
				fromCol = TileMap.cachedCol1 + 1;
				toCol = endCol;
			} else {
				fromCol = startCol;
				toCol = TileMap.cachedCol0 - 1;
			}
			drawCells(fromCol, startRow, toCol, endRow);
			TileMap.cachedCol0 = startCol;
			TileMap.cachedCol1 = endCol;
		}
		// Same update for rows, over the new column range.
		if (TileMap.cachedRow0 != startRow || TileMap.cachedRow1 != endRow) {
			int fromRow;
			int toRow;
			if (TileMap.cachedRow0 < startRow) {
				fromRow = TileMap.cachedRow1 + 1;
				toRow = endRow;
			} else {
				fromRow = startRow;
				toRow = TileMap.cachedRow0 - 1;
			}
			drawCells(startCol, fromRow, endCol, toRow);
			TileMap.cachedRow0 = startRow;
			TileMap.cachedRow1 = endRow;
		}
	}

	private void drawCells(int startCol, int startRow, int endCol, int endRow) {
		// Clamps the range to the map; an empty range after clamping draws nothing.
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		if (endCol >= this.width) {
			endCol = this.width - 1;
		}
		if (endRow >= this.height) {
			endRow = this.height - 1;
		}
		// Start positions are taken modulo the buffer size and wrap as they cross its edge, so
		// each cell lands at its world position modulo the buffer.
		int py = startRow * this.tileH % TileMap.bufferH;
		for (int row = startRow; row <= endRow; ++row) {
			int px = startCol * this.tileW % TileMap.bufferW;
			for (int col = startCol; col <= endCol; ++col) {
				int tile;
				// A stored -1 reads as 255 unsigned and is not drawn, leaving the buffer's
				// previous pixels in that cell.
				if ((tile = this.mapLayer[this.width * row + col] & 0xFF) != 0xFF) {
					final int frameSlot = this.tileSprites[tile << 1] & 0xFF;
					final int transform = this.tileSprites[
							(tile << 1) + 1] & 0xFF;
					int slotOffset = frameSlot << 1;
					final int spriteId = this.tileFrames[slotOffset++] & 0xFF;
					final int frame = this.tileFrames[slotOffset] & 0xFF;
					TileMap.sprites[spriteId].drawFrame(
							TileMap.bufferGraphics, frame, px,
							py, 20, transform);
				}
				if ((px += this.tileW) >= TileMap.bufferW) {
					px -= TileMap.bufferW;
				}
			}
			if ((py += this.tileH) >= TileMap.bufferH) {
				py -= TileMap.bufferH;
			}
		}
	}

	private void blitBuffer(final Graphics graphics, final int x,
			final int y, final int w, final int h, final int tx,
			final int ty) {
		// Clips to the target rectangle and draws the whole buffer shifted so buffer point (x, y)
		// lands at (tx, ty).
		Game.setClip(graphics, tx, ty, w, h, true);
		graphics.drawImage(TileMap.buffer, tx - x, ty - y, 20);
		Game.resetClip(graphics);
	}
}
