package module.sound;

/**
 * Every sound repeats until it is stopped, and starts from the beginning on each play.
 */
class RepeatSoundPlayer extends PreloadSoundPlayer {

	RepeatSoundPlayer(int playerCount) {
		super(playerCount);
	}

	public void play(int id, int repeat) {
		try {
			// Rewinds so each play starts from the beginning. A failed rewind is ignored and the
			// sound still plays.
			players[id].setMediaTime(0);
		} catch (Exception e) {
		}
		super.play(id, -1);
	}

}
