package module.ekernel.animation;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import module.ekernel.sptset.midp2image.SpriteSet;
import module.extend.bind.AnimationData;
import module.utils.ResourceLoader;

/**
 * Actions made of frames, each frame a list of parts: a frame of SpriteSet id (same id as the
 * animation) placed with its top-left at (dx,dy) from the anchor (the foot point). An action code
 * carries the action index in its low 16 bits; bit 31 mirrors horizontally and bit 30 vertically,
 * reflecting the whole frame about the anchor. Animations live in a pool by id (entry id of
 * /res/ani.bin).
 */
public class Animation {
	/**
	 * Pack of animation entries; entry id is also the id of the matching sprite set in
	 * /res/spt.bin.
	 */
	public static final String PATH = "/res/ani.bin";

	private static Animation[] pool;

	public int id;
	public int type;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	/** Portrait width. */
	public int width;
	/** Above 3 the animation is drawn mirrored by its users. */
	public int flipMode;
	public int iconId;
	/** 0 while not animating; nothing sets it. */
	public int playState;
	public boolean hasBounds;
	public boolean hasHitBox;
	public short[] boundsLeft;
	public short[] boundsRight;
	public short[] boundsTop;
	public short[] boundsBottom;
	public short[] hitLeft;
	public short[] hitRight;
	public short[] hitTop;
	public short[] hitBottom;
	/** Binding table for sprites that follow this animation, or null. */
	public AnimationData frames;
	/** parts[action][frame] = {spriteFrame, dx, dy, spriteFrame, dx, dy, ...}. */
	int[][][] parts;
	SpriteSet sprites;

	public static void initPool(int size) {
		pool = new Animation[size];
	}

	/**
	 * Reads entry id of the pack at path, with sprite set id from /res/spt.bin, and keeps it in
	 * the pool; an animation already loaded is returned as it is. A read error is printed and
	 * gives null.
	 */
	public static Animation load(String path, int id, int scope) {
		// An id outside the pool is still loaded, but it is never cached, so each call reads it
		// again.
		if (pool != null && id >= 0 && id < pool.length && pool[id] != null) {
			return pool[id];
		}
		try {
			DataInputStream in = ResourceLoader.openStream(path, id);
			Animation animation = read(in);
			in.close();
			animation.id = id;
			// The sprite set shares the animation's id. A failed set load leaves sprites null, and
			// then draw paints nothing.
			animation.sprites = SpriteSet.load(SpriteSet.PATH, id, scope);
			if (pool != null && id >= 0 && id < pool.length) {
				pool[id] = animation;
			}
			return animation;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The pooled animation, loaded from /res/ani.bin on first use; null for ids outside the pool.
	 */
	public static Animation get(int id) {
		if (pool == null || id < 0 || id >= pool.length) {
			return null;
		}
		if (pool[id] == null) {
			load(PATH, id, 1);
		}
		return pool[id];
	}

	public static Animation load(int id) {
		return get(id);
	}

	public static Animation forId(int id) {
		return get(id);
	}

	public static Animation getAnimation(int id) {
		return get(id);
	}

	/**
	 * Entry layout (/res/ani.bin): see ani() in tools/make_res.py, which writes it.
	 */
	private static Animation read(DataInputStream in) throws IOException {
		Animation a = new Animation();
		// Counts are read as signed int16, and the part count as a signed byte.
		int actions = in.readShort();
		a.parts = new int[actions][][];
		for (int i = 0; i < actions; ++i) {
			int frameCount = in.readShort();
			a.parts[i] = new int[frameCount][];
			for (int j = 0; j < frameCount; ++j) {
				// Each part takes three slots: the int32 sprite frame with its own flip bits, then
				// dx and dy.
				int partCount = in.readByte();
				int[] p = new int[partCount * 3];
				for (int k = 0; k < p.length; k += 3) {
					p[k] = in.readInt();
					p[k + 1] = in.readShort();
					p[k + 2] = in.readShort();
				}
				a.parts[i][j] = p;
			}
		}
		a.minX = in.readShort();
		a.maxX = in.readShort();
		a.minY = in.readShort();
		a.maxY = in.readShort();
		a.width = in.readShort();
		a.flipMode = in.readByte();
		a.iconId = in.readByte();
		// Only a flag byte of exactly 1 means the four per-action boxes follow; any other value
		// means none.
		a.hasBounds = in.readByte() == 1;
		if (a.hasBounds) {
			a.boundsLeft = new short[actions];
			a.boundsRight = new short[actions];
			a.boundsTop = new short[actions];
			a.boundsBottom = new short[actions];
			readBoxes(in, a.boundsLeft, a.boundsRight, a.boundsTop, a.boundsBottom);
		}
		a.hasHitBox = in.readByte() == 1;
		if (a.hasHitBox) {
			a.hitLeft = new short[actions];
			a.hitRight = new short[actions];
			a.hitTop = new short[actions];
			a.hitBottom = new short[actions];
			readBoxes(in, a.hitLeft, a.hitRight, a.hitTop, a.hitBottom);
		}
		// The binding table is read only when its flag byte is 1.
		if (in.readByte() == 1) {
			a.frames = new AnimationData(in);
		}
		return a;
	}

	private static void readBoxes(DataInputStream in, short[] left, short[] right, short[] top,
			short[] bottom) throws IOException {
		for (int i = 0; i < left.length; ++i) {
			left[i] = in.readShort();
			right[i] = in.readShort();
			top[i] = in.readShort();
			bottom[i] = in.readShort();
		}
	}

	public int getActionCount() {
		return parts.length;
	}

	/**
	 * Number of frames of the action in code & 0xFFFF, 0 for an unknown action.
	 */
	public short getFrameCount(int code) {
		// The flip bits are masked off, so a mirrored code has the same frame count.
		int action = code & 0xFFFF;
		return action < parts.length ? (short) parts[action].length : 0;
	}

	public short getFrameLength(int code) {
		return getFrameCount(code);
	}

	public short getDuration(int code) {
		return getFrameCount(code);
	}

	/**
	 * Draws frame tick of the action in code with its anchor at (x,y), mirrored by the flip bits
	 * of code. param (a per-instance variant) is not used. Out-of-range frames draw nothing.
	 */
	public void draw(Graphics g, int x, int y, int code, int tick, int param) {
		int action = code & 0xFFFF;
		if (sprites == null || action >= parts.length || tick < 0
				|| tick >= parts[action].length) {
			return;
		}
		// tick picks the frame directly; the caller keeps it below getFrameCount(code).
		int[] p = parts[action][tick];
		for (int k = 0; k < p.length; k += 3) {
			int frame = p[k];
			int px = x + p[k + 1];
			int py = y + p[k + 2];
			if ((code & 0x80000000) != 0) {
				// Reflects the part about x. Anchor 100, dx 10, width 20: the part at 110..130
				// moves to 70..90. Toggling the part's own flip bit means an already mirrored part
				// ends up unmirrored.
				px = 2 * x - px - sprites.charWidth(frame);
				frame ^= 0x80000000;
			}
			if ((code & 0x40000000) != 0) {
				// This is the vertical counterpart of the step above: it reflects about y using
				// the part's height.
				py = 2 * y - py - sprites.charHeight(frame);
				frame ^= 0x40000000;
			}
			sprites.paintFrame(g, px, py, frame);
		}
	}

	public void paint(Graphics g, int x, int y, int code, int tick, int param) {
		draw(g, x, y, code, tick, param);
	}

	/**
	 * Draws like draw, clipped to (clipX,clipY,clipW,clipH) within the current clip, which is
	 * restored afterwards.
	 */
	public void paintRegion(Graphics g, int x, int y, int code, int tick,
			int param, int clipX, int clipY, int clipW, int clipH) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		// clipRect intersects with the current clip, so the region can only narrow it.
		g.clipRect(clipX, clipY, clipW, clipH);
		draw(g, x, y, code, tick, param);
		// The old clip is restored so later drawing on the shared Graphics is not clipped.
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
