/*
 * Checks that an Animation draws its frame parts through its SpriteSet at offsets from the anchor,
 * both from fields set by hand and from a packed resource file. It also checks that the high flag
 * bit mirrors a frame about the anchor. The sprite image, colours and pixel reader come from
 * SpriteSetTest, and Midp provides the device that Image needs.
 */
package module.ekernel.animation;

import static module.ekernel.sptset.midp2image.SpriteSetTest.GREEN;
import static module.ekernel.sptset.midp2image.SpriteSetTest.RED;
import static module.ekernel.sptset.midp2image.SpriteSetTest.WHITE;
import static module.ekernel.sptset.midp2image.SpriteSetTest.pixel;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import module.ekernel.sptset.midp2image.SpriteSet;
import module.ekernel.sptset.midp2image.SpriteSetTest;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Midp;
import testsupport.TestFiles;

public class AnimationTest {

	@BeforeClass
	public static void device() {
		// Images are created by the tests, so the device setup must run once before any of them.
		Midp.setUp();
	}

	/** Action 0, one frame: the 2x2 quad with its top-left at (1,-2) from the anchor. */
	private static Animation oneFrame() {
		Animation a = new Animation();
		// Action 0, frame 0, holding one part: sprite frame 0 shifted by (1,-2).
		a.parts = new int[][][] { { { 0, 1, -2 } } };
		a.sprites = SpriteSetTest.quad();
		return a;
	}

	@Test
	public void mirroredFrameIsReflectedAboutTheAnchor() {
		Image plain = Image.createImage(20, 20);
		// The anchor (10,10) plus the offset (1,-2) puts the quad's top-left at (11,8), so red is
		// at (11,8) and green one pixel right.
		oneFrame().draw(plain.getGraphics(), 10, 10, 0, 0, 0);
		assertEquals(RED, pixel(plain, 11, 8));
		assertEquals(GREEN, pixel(plain, 12, 8));

		Image mirrored = Image.createImage(20, 20);
		// With the flip bit, each column c lands at 19 - c. Red moves from 11 to 8, green from 12
		// to 7, and column 11 stays the image's initial white.
		oneFrame().paint(mirrored.getGraphics(), 10, 10, 0x80000000, 0, 0);
		assertEquals(RED, pixel(mirrored, 8, 8));
		assertEquals(GREEN, pixel(mirrored, 7, 8));
		assertEquals(WHITE, pixel(mirrored, 11, 8));
	}

	@Test
	public void loadsAPackedEntryWithTheSpriteSetOfItsId() throws Exception {
		// Column 0 stays black, so only a frame cut from columns 1 to 2 yields exactly red then
		// green.
		BufferedImage png = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		png.setRGB(1, 0, RED);
		png.setRGB(2, 0, GREEN);
		ByteArrayOutputStream spt = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(spt);
		// Frame count, then the x, y, width and height of that frame.
		out.writeShort(1);
		out.writeShort(1); // frame 0 = (1,0) 2x1
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(1);
		ImageIO.write(png, "png", out);
		ByteArrayOutputStream ani = new ByteArrayOutputStream();
		out = new DataOutputStream(ani);
		out.writeShort(1); // one action of one frame with one part
		out.writeShort(1);
		out.writeByte(1);
		out.writeInt(0);
		out.writeShort(-2);
		out.writeShort(-1);
		out.write(new byte[] { -1, -2, 0, 2, -1, -3, 0, 0, 0, 9, 4, 0x1C });
		out.write(new byte[] { 1, -1, -2, 0, 2, -1, -3, 0, 0 }); // bounds, no hit box
		out.write(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 }); // hit box flag 0, AnimationData
		// Both pools are set up before loading, and the sprite set is loaded first so the
		// animation can find it by id.
		SpriteSet.initPool(3);
		Animation.initPool(3);
		SpriteSet.load(TestFiles.write("/enginetest/spt.bin", TestFiles.pack(new byte[0],
				spt.toByteArray())), 1, 1);
		Animation a = Animation.load(TestFiles.write("/enginetest/ani.bin",
				TestFiles.pack(new byte[0], ani.toByteArray())), 1, 2);

		Image image = Image.createImage(20, 20);
		a.draw(image.getGraphics(), 10, 10, 0, 0, 0);
		// Anchor (10,10) shifted by (-2,-1) gives the 2x1 frame's top-left at (8,9): red there and
		// green at (9,9).
		assertEquals(RED, pixel(image, 8, 9));
		assertEquals(GREEN, pixel(image, 9, 9));
	}
}
