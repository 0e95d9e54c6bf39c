package module.ekernel.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputManager;

import org.junit.Test;

import testsupport.Midp;

public class ContainerTest {

	public static class Counter implements Screen {
		volatile int frames;
		volatile int lastKey;
		InputManager input;

		public void paint(Graphics g) {
			lastKey = input.getKeyCode();
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 320, 240);
			++frames;
		}

		public void suspend() {
		}

		public boolean isOverlayOpen() {
			return false;
		}

		public void setKeyInput(InputManager input) {
			this.input = input;
		}
	}

	public static class TestMidlet extends Container {
		int roots;
		final Counter screen = new Counter();

		protected Container createRoot() {
			++roots;
			return this;
		}

		protected void attachEngine(ContainerHost host) {
			host.attach(screen);
		}
	}

	@Test
	public void startBuildsOneHostAndRunsItsLoop() throws Exception {
		TestMidlet midlet = Midp.create(TestMidlet.class);
		Midp.start(midlet);
		ContainerHost host = midlet.getHost();
		Midp.start(midlet);
		assertSame(host, midlet.getHost());
		assertEquals(1, midlet.roots);
		Thread.sleep(400);
		assertSame(host, Display.getDisplay(midlet).getCurrent());
		Midp.destroy(midlet);
		int frames = midlet.screen.frames;
		assertTrue("frames " + frames, frames > 1);
		Thread.sleep(200);
		assertEquals(frames, midlet.screen.frames);
	}

	@Test
	public void runFramePaintsTheScreenAndFeedsKeys() throws Exception {
		Midp.setUp();
		ContainerHost host = new ContainerHost();
		Counter screen = new Counter();
		host.attach(screen);
		host.keyPressed(-7);
		host.keyReleased(-7);
		host.runFrame();
		assertEquals(1, screen.frames);
		assertEquals(524288, screen.lastKey);
		int[] rgb = new int[1];
		host.getImage().getRGB(rgb, 0, 1, 319, 239, 1, 1);
		assertEquals(0xFFFF0000, rgb[0]);
		host.runFrame();
		assertEquals(0, screen.lastKey);
	}
}
