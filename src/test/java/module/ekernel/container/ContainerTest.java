/*
 * Starts a Container midlet through the Midp harness. It checks that start builds exactly one
 * ContainerHost and reuses it on a second start, that the host's loop keeps painting the attached
 * screen, and that destroy stops the loop.
 */
package module.ekernel.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputManager;

import org.junit.Test;

import testsupport.Midp;

public class ContainerTest {

	public static class Counter implements Screen {
		/**
		 * Written by the paint loop's thread and read by the test thread.
		 */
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
			// Counted so the test can check that two starts call createRoot only once.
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
		Displayable host = Midp.current(midlet);
		assertTrue(host instanceof ContainerHost);
		// A second start must find the same host on the display.
		Midp.start(midlet);
		assertSame(host, Midp.current(midlet));
		assertEquals(1, midlet.roots);
		Midp.await(() -> midlet.screen.frames > 1);
		assertTrue("frames " + midlet.screen.frames, midlet.screen.frames > 1);
		Midp.destroy(midlet);
		// Frames are sampled after destroy; a count unchanged 200 ms later shows the loop has
		// stopped.
		int frames = midlet.screen.frames;
		Thread.sleep(200);
		assertEquals(frames, midlet.screen.frames);
	}
}
