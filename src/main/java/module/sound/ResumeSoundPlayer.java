package module.sound;

/**
 * Players are kept realized and stop only pauses them, so playing a sound again resumes it where
 * it stopped.
 */
class ResumeSoundPlayer extends PreloadSoundPlayer {

	ResumeSoundPlayer(int playerCount) {
		// This adds nothing to PreloadSoundPlayer beyond passing on playerCount.
		super(playerCount);
	}

}
