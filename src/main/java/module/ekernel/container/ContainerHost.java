package module.ekernel.container;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import module.ekernel.input.InputManager;

/**
 * Full-screen 320x240 canvas that drives the attached Screen: each frame paints it into one
 * off-screen Graphics (which the game may keep between frames) and flushes it to the display.
 */
public class ContainerHost extends GameCanvas implements Runnable {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	/** Milliseconds per frame; the game counts frames, not time. */
	public static final int FRAME_PERIOD = 80;

	private final Image buffer;
	private final Graphics graphics;
	private final InputManager input;
	private Screen screen;
	private Thread thread;
	private volatile boolean running;

	public ContainerHost() {
		// false keeps key events delivered, so keyPressed and keyReleased below are called.
		super(false);
		setFullScreenMode(true);
		// GameCanvas sizes its own buffer before full-screen mode is set, so the host keeps one of
		// the fixed game size.
		buffer = Image.createImage(WIDTH, HEIGHT);
		graphics = buffer.getGraphics();
		input = InputManager.getInstance();
	}

	/**
	 * Makes the screen the one painted each frame and gives it the shared key state.
	 */
	public void attach(Screen screen) {
		screen.setKeyInput(input);
		this.screen = screen;
	}

	/**
	 * Runs one frame on the calling thread: paints the screen into the off-screen Graphics,
	 * flushes it and ends the frame for the key state.
	 */
	public void runFrame() {
		// The Graphics is kept between frames, so a clip left by the last frame is reset first.
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		if (screen != null) {
			screen.paint(graphics);
		}
		flushGraphics();
		// This must run after paint, so a tap lasts through exactly one painted frame.
		input.nextFrame();
	}

	public void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Starts the frame thread; does nothing if it is already running.
	 */
	public synchronized void start() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Stops the frame thread and, unless called from it, waits until it has ended.
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			running = false;
			t = thread;
			thread = null;
		}
		// Joining from the frame thread itself would wait forever.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			runFrame();
			// A 30 ms frame sleeps 50 ms. A 100 ms frame still sleeps 1 ms, which gives other
			// threads a turn.
			long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		input.keyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		// A repeat counts as a new press and latches the key as current again.
		input.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		input.keyReleased(keyCode);
	}

	protected void hideNotify() {
		// An open overlay keeps the screen running while the host is hidden.
		if (screen != null && !screen.isOverlayOpen()) {
			screen.suspend();
		}
	}
}
