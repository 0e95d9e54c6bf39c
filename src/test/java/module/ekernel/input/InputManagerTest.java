/*
 * Exercises InputManager's per-frame key state. A held key stays current until it is released, a
 * tap pressed and released within a frame is kept for that frame, and '*' or '#' end when their
 * digit ('8' or '3') is released.
 */
package module.ekernel.input;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputManagerTest {
	private final InputManager input = new InputManager();

	@Test
	public void heldKeyStaysCurrentUntilReleased() {
		input.keyPressed(-3);
		input.nextFrame();
		// Key -3 reads back as 1 once a frame has latched it, and reading it does not consume it.
		assertEquals(1, input.getKeyCode());
		assertEquals(1, input.getKeyCode());
		input.nextFrame();
		assertEquals(1, input.getKey());
		// The release clears both readings at once, without waiting for a frame.
		input.keyReleased(-3);
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}

	@Test
	public void tapReleasedBeforeAFrameIsKeptForOneFrame() {
		input.keyPressed(-5);
		input.keyReleased(-5);
		// The tap is visible right after its release and is gone after the next nextFrame.
		assertEquals(16, input.getKeyCode());
		assertEquals(16, input.getKeyState());
		input.nextFrame();
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}

	/** The host's path: '*' is released as '8' after the game cleared it or another key came. */
	@Test
	public void aClearedKeyIsNotHeldAgainUntilPressedAnew() {
		input.keyPressed('*');
		input.nextFrame();
		input.clearKey();
		input.keyReleased('8');
		input.keyPressed(-5);
		input.nextFrame();
		// After clearKey the release as '8' only ends '*', so the state holds just the -5 key's
		// 16.
		assertEquals(16, input.getKeyState());
		input.clearKey();
		input.nextFrame();
		assertEquals(0, input.getKeyState());
		input.keyPressed('*');
		input.keyPressed(-4);
		input.keyReleased('8');
		input.nextFrame();
		// '*' is pressed anew but released as '8' within the frame, leaving only -4's value 2.
		assertEquals(2, input.getKeyState());
	}

	@Test
	public void shiftedKeyReleasedAsItsDigitEnds() {
		input.keyPressed('#');
		input.nextFrame();
		input.keyReleased('3');
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}
}
