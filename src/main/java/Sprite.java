/*
 * Keeps sprite frames as solid-colour rectangles. load reads each frame's width and height plus
 * one or more palettes that give every frame a colour, and makes palette 0 active. drawFrame
 * shifts the position by the anchor and fills the frame's rectangle in its active colour, and
 * applyPalette points the active colours at a palette row of another sprite.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 精灵 - 游戏自己的图片条，每帧是一个纯色块（占位美术）
public final class Sprite {
	private byte[] widths;      // 每帧宽度
	private byte[] heights;     // 每帧高度
	private int[][] palettes;   // 调色板：[调色板][帧] -> 颜色
	private int[] colors;       // 当前使用的颜色

	/**
	 * 从数据流读取：帧数，每帧宽高，调色板数，每个调色板每帧一个颜色
	 */
	public static final Sprite load(DataInputStream dis) throws Exception {
		Sprite sprite = new Sprite();
		// A sprite needs at least one palette, since palette 0 becomes active at the end.
		int frameCount = dis.readByte();
		sprite.widths = new byte[frameCount];
		sprite.heights = new byte[frameCount];
		for (int i = 0; i < frameCount; i++) {
			sprite.widths[i] = dis.readByte();
			sprite.heights[i] = dis.readByte();
		}
		sprite.palettes = new int[dis.readByte()][frameCount];
		for (int p = 0; p < sprite.palettes.length; p++) {
			for (int i = 0; i < frameCount; i++) {
				sprite.palettes[p][i] = dis.readInt();
			}
		}
		sprite.colors = sprite.palettes[0];
		return sprite;
	}

	public final int getFrameWidth(int frame) {
		return this.widths[frame];
	}

	public final int getFrameHeight(int frame) {
		return this.heights[frame];
	}

	/**
	 * 用基础精灵的调色板重新着色
	 */
	public final void applyPalette(Sprite base, int palette) {
		if (palette < base.palettes.length) {
			// The base sprite's palette row is shared rather than copied; an index past its
			// palettes leaves the current colours in place.
			this.colors = base.palettes[palette];
		}
	}

	/**
	 * 绘制一帧，按锚点定位；变换6和7交换宽高
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		int w = this.widths[frame];
		int h = this.heights[frame];
		if (transform == 6 || transform == 7) {
			w = this.heights[frame];
			h = this.widths[frame];
		}
		// Example: a 20 px wide frame drawn HCENTER at x 100 starts at x 90; with LEFT or no
		// horizontal bit, it starts at x.
		x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : ((anchor & Graphics.RIGHT) != 0 ? w : 0);
		y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : ((anchor & Graphics.BOTTOM) != 0 ? h : 0);
		g.setColor(this.colors[frame]);
		g.fillRect(x, y, w, h);
	}
}
