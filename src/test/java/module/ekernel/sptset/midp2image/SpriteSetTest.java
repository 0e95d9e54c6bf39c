package module.ekernel.sptset.midp2image;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Midp;

/**
 * Checks SpriteSet drawing on a 2x2 test frame: anchor placement, flips carried in the top bits of
 * the frame argument, and ignored out-of-range frames. The frame, colours and pixel reader are
 * shared with AnimationTest.
 */
public class SpriteSetTest {
	/**
	 * Fully opaque ARGB values, the form getRGB returns.
	 */
	public static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	@BeforeClass
	public static void device() {
		Midp.setUp();
	}

	/** One frame, 2x2: red green on top, blue white below. */
	public static SpriteSet quad() {
		SpriteSet set = new SpriteSet();
		set.image = Image.createImage(2, 2);
		Graphics g = set.image.getGraphics();
		g.setColor(RED);
		g.fillRect(0, 0, 1, 1);
		g.setColor(GREEN);
		g.fillRect(1, 0, 1, 1);
		g.setColor(BLUE);
		g.fillRect(0, 1, 1, 1);
		// One frame covering the whole image. The lower-right pixel is never filled, so it keeps
		// the mutable image's initial white.
		set.frameX = new short[] { 0 };
		set.frameY = new short[] { 0 };
		set.frameW = new short[] { 2 };
		set.frameH = new short[] { 2 };
		return set;
	}

	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private final Image canvas = Image.createImage(20, 20);
	private final Graphics g = canvas.getGraphics();

	@Test
	public void plainFrameHangsFromItsAnchor() {
		// BOTTOM|RIGHT makes the frame end at the anchor, so it covers (8,8) to (9,9).
		quad().draw(g, 10, 10, 0, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(RED, pixel(canvas, 8, 8));
		assertEquals(GREEN, pixel(canvas, 9, 8));
		assertEquals(BLUE, pixel(canvas, 8, 9));
	}

	@Test
	public void horizontalFlipReflectsAboutTheAnchor() {
		// drawAt puts the top edge at y 10, and the flip maps columns 10 and 11 to 9 and 8,
		// leaving (10,10) untouched.
		quad().drawAt(g, 10, 10, 0x80000000, 0);
		assertEquals(RED, pixel(canvas, 9, 10));
		assertEquals(GREEN, pixel(canvas, 8, 10));
		assertEquals(BLUE, pixel(canvas, 9, 11));
		assertEquals(WHITE, pixel(canvas, 10, 10));
	}

	@Test
	public void bothFlipsRotateAboutTheAnchor() {
		// Both bits turn the frame half a turn about the anchor: offset (dx,dy) lands at (9-dx,
		// 9-dy), so blue, at (0,1), ends up at (9,8).
		quad().draw(g, 10, 10, 0xC0000000, Graphics.TOP | Graphics.LEFT);
		assertEquals(RED, pixel(canvas, 9, 9));
		assertEquals(GREEN, pixel(canvas, 8, 9));
		assertEquals(BLUE, pixel(canvas, 9, 8));
	}

	@Test
	public void framesOutOfRangeAreIgnored() {
		SpriteSet set = quad();
		// Only frame 0 exists, so frame 1 draws nothing, and charWidth of a missing frame is 0.
		set.draw(g, 10, 10, 1, 0);
		assertEquals(0, set.charWidth(5));
		assertEquals(WHITE, pixel(canvas, 10, 10));
	}
}
