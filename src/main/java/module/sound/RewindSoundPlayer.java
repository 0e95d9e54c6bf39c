/*
 * Reuses the preloaded players but prefetches and rewinds each to time zero before starting, so
 * every play begins at the start of the sound. stop only halts the player.
 */
package module.sound;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class RewindSoundPlayer extends PreloadSoundPlayer {

	RewindSoundPlayer(int playerCount) {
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
			players[id].prefetch();
			// rewind to the start; failures are ignored
			try {
				players[id].setMediaTime(0);
			} catch (Exception error) {
			}
			players[id].setLoopCount(repeat);
			// Starting after the rewind makes play independent of where the last stop left off.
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
			// The player stays allocated; the next play rewinds it rather than creating it again.
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
