/*
 * Checks that a SoundPlayerBase still plays one sound when another of its sounds fails to load.
 */
package module.sound;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.Midp;

public class SoundPlayerBaseTest {

	@Test
	public void aSoundThatFailsToLoadLeavesTheOthersPlaying() throws Exception {
		Midp.setUp();
		SoundPlayerBase sound = SoundPlayerBase.create(7, new String[] { "/res/0.mid", "/res/0.amr" });
		sound.play(1, 1);
		sound.play(0, 1);
		assertTrue(sound.isPlaying());
		sound.stop();
	}
}
