package module.ekernel.sptset.midp2image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import module.utils.ResourceLoader;

/**
 * One image and a table of frame rectangles in it. A frame argument carries the index in its low
 * 16 bits and flip bits: bit 31 mirrors horizontally, bit 30 vertically. A mirrored frame is
 * reflected about its anchor point. Sets live in a pool by id (entry id of /res/spt.bin).
 */
public class SpriteSet {
	public static final String PATH = "/res/spt.bin";

	private static SpriteSet[] pool;

	public Image image;
	public short[] frameX;
	public short[] frameY;
	public short[] frameW;
	public short[] frameH;

	public static void initPool(int size) {
		pool = new SpriteSet[size];
	}

	/**
	 * Reads entry id of the pack at path and keeps it in the pool; a set already loaded is
	 * returned as it is. A read error is printed and gives null.
	 */
	public static SpriteSet load(String path, int id, int scope) {
		// An id outside the pool is loaded on every call and never cached.
		if (pool != null && id >= 0 && id < pool.length && pool[id] != null) {
			return pool[id];
		}
		try {
			byte[] data = ResourceLoader.loadBytes(path, id);
			SpriteSet set = read(new DataInputStream(new ByteArrayInputStream(data)), data.length);
			if (pool != null && id >= 0 && id < pool.length) {
				pool[id] = set;
			}
			return set;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The pooled set, loaded from /res/spt.bin on first use; null for ids outside the pool.
	 */
	public static SpriteSet get(int id) {
		if (pool == null || id < 0 || id >= pool.length) {
			return null;
		}
		if (pool[id] == null) {
			load(PATH, id, 1);
		}
		return pool[id];
	}

	/**
	 * Entry layout: int16 frameCount, frameCount x {int16 x, y, w, h}, then the PNG image to the
	 * end of the entry (length bytes in all).
	 */
	private static SpriteSet read(DataInputStream in, int length) throws IOException {
		SpriteSet set = new SpriteSet();
		int count = in.readShort();
		set.frameX = new short[count];
		set.frameY = new short[count];
		set.frameW = new short[count];
		set.frameH = new short[count];
		for (int i = 0; i < count; ++i) {
			set.frameX[i] = in.readShort();
			set.frameY[i] = in.readShort();
			set.frameW[i] = in.readShort();
			set.frameH[i] = in.readShort();
		}
		// The PNG is what remains after the header. A 1000-byte entry with 3 frames leaves 1000 -
		// 2 - 24 = 974 bytes.
		byte[] png = new byte[length - 2 - count * 8];
		in.readFully(png);
		set.image = Image.createImage(png, 0, png.length);
		return set;
	}

	/**
	 * Draws a frame at its anchor (0 means TOP|LEFT). A horizontal flip swaps LEFT and RIGHT, a
	 * vertical flip TOP and BOTTOM, so the frame is reflected about (x,y). Frames out of range
	 * are ignored.
	 */
	public void draw(Graphics g, int x, int y, int frame, int anchor) {
		int index = frame & 0xFFFF;
		// Only the low 16 bits index the table, so the flip bits never make the index negative.
		if (index >= frameW.length) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		// Only LEFT or RIGHT is swapped. HCENTER is symmetric and stays, so a centred frame
		// mirrors in place.
		if ((frame & 0x80000000) != 0 && (anchor & (Graphics.LEFT | Graphics.RIGHT)) != 0) {
			anchor ^= Graphics.LEFT | Graphics.RIGHT;
		}
		// Only TOP or BOTTOM is swapped; VCENTER stays as it is.
		if ((frame & 0x40000000) != 0 && (anchor & (Graphics.TOP | Graphics.BOTTOM)) != 0) {
			anchor ^= Graphics.TOP | Graphics.BOTTOM;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			// Integer division: a frame 21 wide shifts x by 10.
			x -= frameW[index] / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameW[index];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameH[index] / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameH[index];
		}
		paintFrame(g, x, y, frame);
	}

	public void drawAt(Graphics g, int x, int y, int frame, int anchor) {
		draw(g, x, y, frame, anchor);
	}

	public void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		draw(g, x, y, frame, anchor);
	}

	public void drawText(Graphics g, int x, int y, int frame, int anchor) {
		draw(g, x, y, frame, anchor);
	}

	public void drawIcon(Graphics g, int x, int y, int frame, int anchor) {
		draw(g, x, y, frame, anchor);
	}

	public void drawFlaggedFrame(Graphics g, int x, int y, int frame, int anchor) {
		draw(g, x, y, frame, anchor);
	}

	/**
	 * Draws a frame, transformed by its flip bits, with the top-left of the result at (x,y).
	 */
	public void paintFrame(Graphics g, int x, int y, int frame) {
		int index = frame & 0xFFFF;
		// Frames with zero or negative size draw nothing.
		if (index >= frameW.length || frameW[index] <= 0 || frameH[index] <= 0) {
			return;
		}
		int transform = Sprite.TRANS_NONE;
		// drawRegion places the transformed region's top-left at (x,y). Reflecting about an anchor
		// is left to callers such as draw and Animation.draw. Both flips are a 180 degree turn; a
		// vertical flip alone is a mirror plus a 180 degree turn.
		switch (frame & 0xC0000000) {
		case 0x80000000:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 0x40000000:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 0xC0000000:
			transform = Sprite.TRANS_ROT180;
			break;
		}
		g.drawRegion(image, frameX[index], frameY[index], frameW[index], frameH[index],
				transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Width of a frame (a "char" is a frame index), 0 if out of range.
	 */
	public int charWidth(int frame) {
		int index = frame & 0xFFFF;
		// An out-of-range frame gives 0, so mirroring in Animation.draw then just reflects the
		// part's top-left.
		return index < frameW.length ? frameW[index] : 0;
	}

	public int getFrameWidth(int frame) {
		return charWidth(frame);
	}

	public int charHeight(int frame) {
		int index = frame & 0xFFFF;
		return index < frameH.length ? frameH[index] : 0;
	}

	public int getHeight(int frame) {
		return charHeight(frame);
	}
}
