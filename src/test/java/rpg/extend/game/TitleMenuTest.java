package rpg.extend.game;

import static org.junit.Assert.*;

import org.junit.Test;

import rpg.basic.util.GameUtil;
import testsupport.Game;

public class TitleMenuTest {
	static void shot(Game g, String name) throws Exception {
		javax.microedition.lcdui.Image img = g.host.getImage();
		int[] px = new int[320 * 240];
		img.getRGB(px, 0, 320, 0, 0, 320, 240);
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 320, 240, px, 0, 320);
		javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/start3-" + name + ".png"));
	}

	@Test
	public void explore() throws Exception {
		Game g = Game.start();
		g.newGame();
		for (int i = 0; i < 30; i++) {
			g.frames(10);
			System.out.println("f" + i + " state=" + g.state() + " frame=" + Game.get(g.controller.getStage(), "frame"));
			if (i % 5 == 0) shot(g, "map" + i);
		}
	}
}
