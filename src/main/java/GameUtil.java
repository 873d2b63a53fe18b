/*
 * Collects static helpers shared by the game: presence-flagged array serialization over Data
 * streams, random rolls, PNG loading, outlined, scrolling and wrapped text drawing, rectangle
 * tests, and whole-degree trigonometry from lookup tables in fixed point with 12 fraction bits.
 * Each writeX pairs with the matching readX, which expects the same flag and length layout.
 * drawScrollingText and the transition methods keep state in static fields, so only one scroller
 * and one transition run at a time. initTransition must precede the per-frame drawTransition
 * calls, and isTransitionDone reports when they end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	public final static Random random = new Random();
	
	private GameUtil() {
	}

	/**
	 * The layout is a boolean presence flag, then an int length and one byte per entry; null
	 * writes only false, and readBytes returns null for it.
	 */
	public final static void writeBytes(byte[] data, DataOutputStream dos)
			throws Exception {
		if (data == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int n = data.length;
			dos.writeInt(n);
			for (int i = 0; i < n; i++) {
				dos.writeByte(data[i]);
			}
		}
	}

	public final static byte[] readBytes(DataInputStream dis) throws Exception {
		if (!dis.readBoolean())
			return null;
		byte[] data = new byte[dis.readInt()];
		for (int i = 0; i < data.length; i++) {
			data[i] = dis.readByte();
		}
		return data;
	}

	// 2维
	public final static void writeBytes2D(byte[][] data, DataOutputStream dos)
			throws Exception {
		// Each row carries its own int length, so ragged rows round-trip; rows must be non-null
		// because each row's length is read.
		if (data == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			dos.writeInt(data.length);
			for (int i = 0; i < data.length; i++) {
				dos.writeInt(data[i].length);
				for (int j = 0; j < data[i].length; j++) {
					dos.writeByte(data[i][j]);
				}
			}
		}
	}

	public final static byte[][] readBytes2D(DataInputStream dis)
			throws Exception {
		if (!dis.readBoolean())
			return null;
		byte[][] datas = new byte[dis.readInt()][];
		for (int i = 0; i < datas.length; i++) {
			datas[i] = new byte[dis.readInt()];
			for (int j = 0; j < datas[i].length; j++) {
				datas[i][j] = dis.readByte();
			}
		}
		return datas;
	}

	public final static void writeShorts(short[] sarray, DataOutputStream dos)
			throws Exception {
		if (sarray == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int n = sarray.length;
			// The length goes out as a short, so readShorts only restores arrays of up to 32767
			// entries.
			dos.writeShort(n);
			for (int i = 0; i < n; i++) {
				dos.writeShort(sarray[i]);
			}
		}
	}

	public final static void writeInts(int[] iarray, DataOutputStream dos)
			throws Exception {
		if (iarray == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int n = iarray.length;
			// The length is written as a short here as well, matching readInts, which limits
			// arrays to 32767 entries.
			dos.writeShort(n);
			for (int i = 0; i < n; i++) {
				dos.writeInt(iarray[i]);
			}
		}
	}

	// 2维
	public final static void writeShorts2D(short[][] sarray, DataOutputStream dos)
			throws Exception {
		if (sarray == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int n = sarray.length;
			dos.writeShort(n);
			for (int i = 0; i < n; i++) {
				dos.writeShort(sarray[i].length);
				for (int j = 0; j < sarray[i].length; j++) {
					dos.writeShort(sarray[i][j]);
				}
			}
		}
	}

	public final static short[] readShorts(DataInputStream dis)
			throws Exception {
		if (!dis.readBoolean())
			return null;
		short n = dis.readShort();
		short[] sarray = new short[n];
		for (int i = 0; i < n; i++) {
			sarray[i] = dis.readShort();
		}
		return sarray;
	}

	public final static int[] readInts(DataInputStream dis) throws Exception {
		if (!dis.readBoolean())
			return null;
		int n = dis.readShort();
		int[] iarray = new int[n];
		for (int i = 0; i < n; i++) {
			iarray[i] = dis.readInt();
		}
		return iarray;
	}

	// 2维
	public final static short[][] readShorts2D(DataInputStream dis)
			throws Exception {
		if (!dis.readBoolean())
			return null;
		short[][] sarray = new short[dis.readShort()][];
		for (int i = 0; i < sarray.length; i++) {
			sarray[i] = new short[dis.readShort()];
			for (int j = 0; j < sarray[i].length; j++) {
				sarray[i][j] = dis.readShort();
			}
		}
		return sarray;
	}

	/**
	 * Reads n bytes big-endian starting at src[start], so {0x01, 0x02} with n 2 gives 258. The
	 * mask keeps each byte unsigned while shifting; n 1 and 2 are then sign-extended, so {0xFF}
	 * with n 1 gives -1, while n 3 stays unsigned.
	 */
	public final static int bytesToInt(byte[] src, int start, int n) {
		int ret = 0;
		int i, temp;
		for (i = n - 1; i >= 0; i--) {
			temp = ((n - i - 1) << 3);
			ret = ret | (((src[start + i] << temp) & (0xff << temp)));
		}

		switch (n) {
		case 1:
			ret = (byte) ret;
			break;
		case 2:
			ret = (short) ret;
			break;
		case 4:
			break;
		}
		return ret;
	}

	// 百分概率
	public final static boolean rollPercent(int chance) {
		return rollChance(chance, 100);
	}

	/**
	 * Succeeds with probability chance out of of: a non-positive chance always fails and a chance
	 * of at least of always succeeds. For example, 30 of 100 succeeds when the draw modulo 100 is
	 * 0 to 29.
	 */
	public final static boolean rollChance(int chance, int of) {
		if (chance <= 0) {
			return false;
		}
		if (chance >= of) {
			return true;
		}

		if (Math.abs(random.nextInt()) % of < chance) {
			return true;
		} else {
			return false;
		}
	}

	// 不超过
	public final static int randomBelow(int exclude) {
		// Returns 0 up to exclude minus 1; zero returns 0 instead of dividing by zero.
		if (exclude == 0) {
			return 0;
		}
		return Math.abs(random.nextInt()) % exclude;
	}

	/**
	 * Draws from from up to to minus 1; equal bounds return from.
	 */
	public final static int randomBetween(int from, int to) {
		return randomBelow(to - from) + from;
	}

	/**
	 * Looks up /bin/<path>.png on the classpath and returns null on any failure, so callers must
	 * test the result.
	 */
	public final static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage("/bin/" + path + ".png");
		} catch (Exception _ex) {
		}
		return image;
	}

	/**
	 * Draws the string four times offset by one pixel in coutline, then once in ctext on top, and
	 * restores the previous colour.
	 */
	public final static void drawOutlinedText(Graphics g, String c, int x, int y,
			int anchor, int ctext, int coutline) {
		int cbk = g.getColor();

		// Only the BASELINE with HCENTER anchor gets the GameConfig.baselineOffset shift.
		if (anchor == (Graphics.BASELINE | Graphics.HCENTER)) {
			y = y + GameConfig.baselineOffset;
		}

		g.setColor(coutline);
		g.drawString(c, x - 1, y, anchor);
		g.drawString(c, x + 1, y, anchor);
		g.drawString(c, x, y - 1, anchor);
		g.drawString(c, x, y + 1, anchor);

		g.setColor(ctext);
		g.drawString(c, x, y, anchor);

		g.setColor(cbk);
	}

	/**
	 * Fills through the Nokia DirectGraphics polygon call, whose colour argument is ARGB, so alpha
	 * applies.
	 */
	public final static void fillRectPolygon(Graphics g, int x, int y, int width,
			int height, int color) {
		int[] x_points = { x, x + width, x + width, x };
		int[] y_points = { y, y, y + height, y + height };
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(x_points, 0, y_points, 0, 4, color);
	}

	/**
	 * Moves a [left, top, right, bottom] rectangle in place; the compound assignment narrows each
	 * result back to short.
	 */
	public final static void offsetRect(short[] r, int offsetx, int offsety) {
		if (r == null) {
			return;
		}
		r[0] += offsetx;
		r[1] += offsety;
		r[2] += offsetx;
		r[3] += offsety;
	}

	/**
	 * Writes only the first four entries, and does nothing if either array is null or the lengths
	 * differ.
	 */
	public final static void copyOffsetRect(short[] ssrc, short[] sdest, int offsetx,
			int offsety) {
		if (ssrc == null || sdest == null || ssrc.length != sdest.length) {
			return;
		}

		sdest[0] = (short) (ssrc[0] + offsetx);
		sdest[1] = (short) (ssrc[1] + offsety);
		sdest[2] = (short) (ssrc[2] + offsetx);
		sdest[3] = (short) (ssrc[3] + offsety);
	}

	/**
	 * Accepts the corners in either order and counts points on the edges as inside.
	 */
	public final static boolean isPointInBox(int x, int y, int x1, int y1, int x2,
			int y2) {
		if (x1 > x2) {
			if (x > x1 || x < x2) {
				return false;
			}
		} else {
			if (x < x1 || x > x2) {
				return false;
			}
		}

		if (y1 > y2) {
			if (y > y1 || y < y2) {
				return false;
			}
		} else {
			if (y < y1 || y > y2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as intersecting; a null argument
	 * gives false.
	 */
	public final static boolean rectsIntersect(short[] rectA, short[] rectB) {
		if (rectA != null && rectB != null) {
			if (rectA[0] <= rectB[2] && rectB[0] <= rectA[2]
					&& rectA[1] <= rectB[3] && rectB[1] <= rectA[3]) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Horizontal offset of the marquee, reset whenever a different string arrives.
	 */
	private static int scrollOffset = 0;
	private static String scrollText = "";

	/**
	 * Call once per frame: the text shifts left 6 pixels per call, and once its width in
	 * GameConfig.smallFont is passed it restarts at minus width, entering again from the right
	 * edge. The clip is then set to the full 240 by 320 screen rather than the caller's clip.
	 */
	public final static void drawScrollingText(Graphics g, String text, int x, int y,
			int width, int height) {
		if (text != null && text != "") {
			if (!scrollText.equals(text)) {
				scrollOffset = 0;
				scrollText = text;
			}
			g.setClip(x, y, width - 3, height);
			g.drawString(text, x - scrollOffset, y,
					Graphics.TOP | Graphics.LEFT);
			scrollOffset += 6;

			if (scrollOffset > GameConfig.smallFont.stringWidth(text)) {
				scrollOffset = -width;
			}

			g.setClip(0, 0, 240, 320);
		}
	}

	// 距离近似值
	public final static int approxDistance(int dx, int dy) {
		// Approximates the length of (dx, dy) as max plus about 0.375 times min using shifts; dx 3
		// and dy 4 give 4 + 3 - 1 - 0 + 0 = 6 against a true 5.
		int min, max, approx;

		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}

		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}

		approx = max + min - (min >> 1) - (min >> 2) + (min >> 3);
		return approx;
	}

	/**
	 * Entries for 0 to 90 degrees in units of 1/4096, read by sin and cos after they fold the
	 * angle into that quarter.
	 */
	private static final int[] sinTable = new int[] { 0, 71, 142, 214, 285, 357,
			428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197,
			1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922,
			1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
			2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137,
			3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582,
			3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895,
			3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065,
			4073, 4080, 4086, 4090, 4093, 4095, 4096 };

	/**
	 * Indexed by degree from 0 to 89 on the same 1/4096 scale; atan2Degrees searches it by value,
	 * so it must stay ascending.
	 */
	private static final int[] tanTable = new int[] { 0, 71, 142, 214, 285, 358,
			430, 502, 575, 649, 722, 795, 870, 945, 1020, 1097, 1173, 1251,
			1330, 1410, 1489, 1572, 1654, 1738, 1822, 1908, 1997, 2086, 2177,
			2269, 2364, 2461, 2559, 2659, 2762, 2867, 2975, 3085, 3199, 3316,
			3436, 3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881,
			5059, 5243, 5437, 5637, 5850, 6072, 6307, 6555, 6816, 7094, 7391,
			7706, 8039, 8399, 8788, 9203, 9651, 10138, 10666, 11261, 11897,
			12611, 13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233,
			25847, 29146, 33367, 38978, 46811, 58723, 78283, 118062, 236241 };

	// 正弦函数(计算角度)
	public final static int sin(int angle) {
		// For example, 210 gets factor -1 and folds to 30, giving -sinTable[30]; -90 normalises to
		// 270 and folds to 90.
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}

		int factor = 1;
		if (angle > 180) {
			factor = -1;
			angle -= 180;
		}
		if (angle > 90) {
			angle = 180 - angle;
		}

		return sinTable[angle] * factor;
	}

	// cos(angle)=sin(90-angle)
	public final static int cos(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}

		int factor = 1;
		// For example, 120 is negative and folds to 60, reading sinTable[30]; 300 stays positive
		// and also folds to 60.
		if (angle > 90 && angle < 270) {
			factor = -1;
		}

		if (angle >= 270) {
			angle = 360 - angle;
		}

		if (angle >= 180) {
			angle -= 180;
		}
		if (angle >= 90) {
			angle = 180 - angle;
		}

		return sinTable[(90 - angle)] * factor;
	}

	// 正切函数(计算角度)
	// 注：角度为90°时抛出异常
	public final static int tan(int angle) throws Exception {
		// Any angle equal to 90 modulo 180, such as 270 or -90, reaches the throw.
		angle %= 180;
		if (angle < 0) {
			angle += 180;
		}

		if (angle != 90) {
			int factor = 1;

			if (angle > 90) {
				factor = -1;
			}
			if (angle > 90) {
				angle = 180 - angle;
			}

			return tanTable[angle] * factor;
		} else if (angle == 90) {
			throw new Exception("tan(int angle):angle is unavailable!");
		}

		return 0;
	}

	// 距离*正弦（按角度）
	public final static int scaledSin(int distance, int angle) {
		// Multiplies before shifting to keep precision; the shift divides by 4096 rounding toward
		// negative infinity, so distance 10 gives 10 at 90 degrees and -10 at 270.
		return distance * sin(angle) >> 12;
	}

	// 距离*余弦（按角度）
	public final static int scaledCos(int distance, int angle) {
		return distance * cos(angle) >> 12;
	}

	// 反正切函数
	public final static int atan2Degrees(int x, int y) {
		// Angles are whole degrees counter-clockwise with y pointing up; callers working in screen
		// coordinates pass negated y. An x of 0 gives 90 or 270, and the origin itself gives 90.
		if (x == 0) {
			if (y >= 0) {
				return 90;
			} else {
				return 270;
			}
		}

		// The slope |y|/|x| scaled by 4096 is matched to the nearest tanTable entry to get the
		// first-quadrant angle, which the branches below mirror into the right quadrant.
		int index = ((y < 0 ? -y : y) << 12) / (x < 0 ? -x : x);
		index = nearestIndex(index, tanTable);

		if (x < 0 || y < 0) {
			if (x < 0 && y >= 0) {
				index = 180 - index;
			} else if (x < 0 && y < 0) {
				index += 180;
			} else if (x >= 0 && y < 0) {
				index = 360 - index;
			}
		}

		return index;
	}

	/**
	 * Binary search of an ascending table that narrows to two neighbouring indices and returns the
	 * closer one, with ties going to the higher index; values beyond either end return the first
	 * or last index.
	 */
	public final static int nearestIndex(int index, int[] tab) {
		int x1 = 0;
		int x2 = tab.length - 1;
		int x0 = 0;
		int length = tab.length;

		while (length > 2) {
			x0 = x1 + (length >> 1);
			if (tab[x0] == index) {
				return x0;
			} else if (index > tab[x0]) {
				x1 = x0;
				length = x2 - x1 + 1;
			} else {
				x2 = x0;
				length = x2 - x1 + 1;
			}
		}

		return ((index - tab[x1]) < (tab[x2] - index)) ? x1 : x2;
	}

	// 整数平方根计算函数
	public final static int isqrt(int x) {
		// Newton iteration starting from x itself, stopping once an estimate no longer drops: 10
		// goes 10, 5, 3, 3 and returns 3; zero or negative input returns 0.
		if (x <= 0)
			return 0; // error
		int xk, xk1;
		xk = x;
		while (true) {
			xk1 = xk;

			if ((xk = xk + x / xk >> 1) >= xk1)
				return xk;
			if (xk <= 0)
				return xk;
		}
	}

	// x0,y0中心点, lengh 宽度角 , distance半径 x,y检查点
	public final static boolean isInSector(int angle, int x0, int y0, int length,
			int distance, int x, int y) {
		// angle is the sector centre and length its full width in degrees, measured like
		// atan2Degrees with y negated for screen coordinates.
		int _dx = x - x0;
		int _dy = y - y0;
		// Test distance first
		if (isqrt(Math.abs(_dx * _dx) + Math.abs(_dy * _dy)) > distance) {
			return false;
		}

		// Then test whether the sector conrains the point.
		int sectorSinister = angle - (length >> 1);
		int sectorDexter = angle + (length >> 1);
		int pointAngle = atan2Degrees(_dx, -_dy);

		// A sector crossing 0 degrees is handled by shifting both edges below 360 and then testing
		// the gap outside it: angle 350 with width 40 gives edges -30 and 10, and a point at 5
		// degrees counts as inside.
		if (sectorDexter >= 360) {
			sectorDexter -= 360;
			sectorSinister -= 360;
		}

		if (sectorSinister < 0) {
			if (pointAngle > sectorDexter && pointAngle < sectorSinister + 360) {
				return false;
			} else {
				return true;
			}
		} else {
			if (pointAngle > sectorSinister && pointAngle < sectorDexter) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Splits c into lines at '&' or where the summed character widths would exceed lineWidth,
	 * drawing each line clipped to the box and spacing lines by font height plus 2. Returns the
	 * total height used, for example 42 for three lines in a 12-pixel font. Only the TOP with
	 * HCENTER and TOP with LEFT anchors draw, but lines are counted for any anchor.
	 */
	public final static int drawWrappedText(Graphics g, String c, int yoffset, int x,
			int y, int lineWidth, int alignHeight, int anchor) {
		int tempX = 0, lastY = 0, width = -1, height = -1, lineLen = 0, endY = 0;
		String line = null;

		tempX = x;
		lastY = y;
		height = 0;
		width = lineWidth;

		for (int i = 0; i < c.length(); i++) {
			height += g.getFont().charWidth(c.charAt(i));

			// 换行符
			if (c.charAt(i) == '&') {
				line = c.substring(lineLen, i - 1 + 1);
				lineLen = i + 1;
				height = 0;
			} else {
				if (height > width) {
					// Steps back one character so the character that overflowed starts the next
					// line when the loop increments i.
					i--;
					line = c.substring(lineLen, i + 1);
					height = 0;
					lineLen = i + 1;
				} else if (i == c.length() - 1) {
					line = c.substring(lineLen, i + 1);
					height = 0;
				}
			}

			if (line != null) {
				Game.setClip(g, x, y, lineWidth, alignHeight, true);

				switch (anchor) {
				// Falls through into the LEFT case after moving x to the box centre.
				case (Graphics.TOP | Graphics.HCENTER):
					tempX = x + lineWidth / 2;
				case (Graphics.TOP | Graphics.LEFT):
					g.drawString(line, tempX, lastY + yoffset, anchor);
					break;
				default:
					break;
				}

				endY = lastY = lastY + g.getFont().getHeight() + 2;
				line = null;

				Game.resetClip(g);
			}
		}

		return endY - y;
	}

	public final static int drawWrappedTextInRect(Graphics g, String c, int yoffset,
			int rect[], int anchor) {
		// rect[1] to rect[4] are x, y, width and height; rect[0] is not read.
		return drawWrappedText(g, c, yoffset, rect[1], rect[2], rect[3],
				rect[4], anchor);
	}

	// 求两个矩形的交集
	public final static boolean clipRects(int[] a, int[] b) {
		// Shrinks a to its overlap with b in place and returns true; a disjoint or inverted a
		// returns false and stays unchanged. For example, a 0,0,100,100 and b 50,20,200,80 leave a
		// as 50,20,100,80.
		if (a[0] < b[0] && a[2] < b[0])
			return false;
		if (a[0] > b[2] || a[0] > a[2])
			return false;
		if (a[1] < b[1] && a[3] < b[1])
			return false;
		if (a[1] > b[3] || a[1] > a[3])
			return false;
		a[0] = a[0] >= b[0] ? a[0] : b[0];
		a[1] = a[1] >= b[1] ? a[1] : b[1];
		a[2] = a[2] <= b[2] ? a[2] : b[2];
		a[3] = a[3] <= b[3] ? a[3] : b[3];
		return true;
	}

	/**
	 * Start angles of four quarter circles; together with transitionDirection they carry a
	 * transition across frames, and direction 0 means idle.
	 */
	private static short[] arcAngles = null;
	private static byte transitionDirection = 0;

	/**
	 * -1 starts the quarters fully drawn and opens them, and 1 starts them empty and closes them;
	 * other values leave the angles as they were.
	 */
	public final static void initTransition(byte direction) {
		if (arcAngles == null) {
			arcAngles = new short[4];
		}
		transitionDirection = direction;

		if (transitionDirection == -1) {
			arcAngles[0] = 0;
			arcAngles[1] = 90;
			arcAngles[2] = 180;
			arcAngles[3] = 270;
		} else if (transitionDirection == 1) {
			arcAngles[0] = 90;
			arcAngles[1] = 180;
			arcAngles[2] = 270;
			arcAngles[3] = 360;
		}
	}

	public final static boolean isTransitionDone() {
		if (transitionDirection == 0)
			return true;
		else
			return false;
	}

	public final static void drawTransition(Graphics g) {
		if (transitionDirection != 0) {
			g.setColor(0);

			// Radius isqrt(40000) is 200, and the circle is centred on the 240 by 320 screen at
			// 120, 160.
			int r = isqrt(40000);
			int X = 120 - r;
			int Y = 160 - r;

			for (int i = 0; i < arcAngles.length; ++i) {
				// Each quarter sweeps 90 minus arcAngles[0] degrees from its own start, so all
				// four shrink or grow together.
				g.fillArc(X, Y, r << 1, r << 1, -arcAngles[i], 90
						- arcAngles[0]);
			}

			for (int i = 0; i < arcAngles.length; ++i) {
				arcAngles[i] += ((transitionDirection == -1) ? 8
						: -8);
			}

			// At 8 degrees per frame, either direction ends after 12 calls: -1 reaches 96 and 1
			// reaches -6.
			if ((transitionDirection == -1 && arcAngles[0] >= 90)
					|| (transitionDirection == 1 && arcAngles[0] < 0)) {
				transitionDirection = 0;
			}
		}
	}
}
