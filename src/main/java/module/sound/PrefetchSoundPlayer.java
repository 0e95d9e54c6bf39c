/*
 * Keeps the players realized at load, as its parent does, but acquires their resources with
 * prefetch on each play and gives them back with deallocate on stop.
 */
package module.sound;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PrefetchSoundPlayer extends PreloadSoundPlayer {

	PrefetchSoundPlayer(int playerCount) {
		super(playerCount);
	}

	public void play(int id, int repeat) {
		try {
			if (volume <= 0) {
				return;
			}
			if (currentIndex >= 0) {
				stop();
			}
			VolumeControl vc = (VolumeControl) players[id]
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			// Needed on every play because stop returns the player to the realized state.
			players[id].prefetch();
			players[id].setLoopCount(repeat);
			players[id].start();
			currentIndex = id;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			if (currentIndex >= 0 && players[currentIndex] != null) {
				// Releases the acquired resources but keeps the player object, so later plays of
				// this id reuse it.
				players[currentIndex].deallocate();
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
