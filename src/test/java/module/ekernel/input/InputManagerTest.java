package module.ekernel.input;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputManagerTest {
	private final InputManager input = new InputManager();

	@Test
	public void heldKeyStaysCurrentUntilReleased() {
		input.keyPressed(-3);
		input.nextFrame();
		assertEquals(1, input.getKeyCode());
		assertEquals(1, input.getKeyCode());
		input.nextFrame();
		assertEquals(1, input.getKey());
		input.keyReleased(-3);
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}

	@Test
	public void tapReleasedBeforeAFrameIsKeptForOneFrame() {
		input.keyPressed(-5);
		input.keyReleased(-5);
		assertEquals(16, input.getKeyCode());
		assertEquals(16, input.getKeyState());
		input.nextFrame();
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}

	@Test
	public void clearKeyDropsTheCodeButNotTheHeldState() {
		input.keyPressed('8');
		input.clearKey();
		assertEquals(0, input.getKeyCode());
		assertEquals(8, input.getKeyState());
		input.keyPressed('*');
		input.keyReleased('8');
		assertEquals(128, input.getKeyCode());
	}

	@Test
	public void shiftedKeyReleasedAsItsDigitEnds() {
		input.keyPressed('#');
		input.nextFrame();
		input.keyReleased('3');
		assertEquals(0, input.getKeyCode());
		assertEquals(0, input.getKeyState());
	}

	@Test
	public void midpCodesMapToEngineBits() {
		int[] midp = { -1, -2, -3, -4, -5, '2', '4', '6', '8', '5', '*', '#', '0', '1', '3', '7',
				'9', -6, -7, 'x' };
		int[] bits = { 4, 8, 1, 2, 16, 4, 1, 2, 8, 16, 128, 256, 512, 1024, 4096, 32768, 131072,
				262144, 524288, 0 };
		for (int i = 0; i < midp.length; ++i) {
			assertEquals("key " + midp[i], bits[i], InputManager.toEngineKey(midp[i]));
		}
	}

	@Test
	public void keyInputSharesTheSingleton() {
		assertEquals(InputManager.getInstance(), KeyInput.getInstance());
	}
}
