package module.sound;

/**
 * Short clips: each play creates a fresh player that plays the sound once.
 */
class ClipSoundPlayer extends LazySoundPlayer {

	ClipSoundPlayer(int playerCount) {
		super(playerCount);
	}

	public void play(int id, int repeat) {
		// The caller's repeat is ignored; each play sounds once.
		super.play(id, 1);
	}

}
