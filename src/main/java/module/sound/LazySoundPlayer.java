/*
 * Creates a player only when a sound is played and releases it again on stop. load only records
 * the names. play opens the stream, picks a content type from the file name, then realizes,
 * prefetches, sets volume and loop count, and starts the player.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class LazySoundPlayer extends SoundPlayerBase {

	LazySoundPlayer(int playerCount) {
		this.playerCount = playerCount;
		this.currentIndex = -1;
		players = new Player[playerCount];
	}

	protected boolean load(String[] bgm) {
		this.soundNames = bgm;
		packed = false;
		return true;
	}

	public void play(int id, int repeat) {
		if (volume <= 0) {
			return;
		}
		if (currentIndex >= 0) {
			stop();
		}
		try {
			InputStream is = openStream(id);
			if (packed) {
				players[id] = Manager.createPlayer(is, "audio/midi");
			} else {
				// The first matching extension wins, checked in the order .mid, .wav, .amr, .mp3,
				// anywhere in the name.
				players[id] = Manager
						.createPlayer(
								is,
								(soundNames[id].indexOf(".mid") >= 0 ? "audio/midi"
										: (soundNames[id].indexOf(".wav") >= 0 ? "audio/x-wav"
												: (soundNames[id]
														.indexOf(".amr") >= 0 ? "audio/amr"
														: (soundNames[id]
																.indexOf(".mp3") >= 0 ? "audio/mpeg"
																: "audio/unknow")))));
			}
			players[id].realize();
			players[id].prefetch();

			VolumeControl vc = (VolumeControl) players[id]
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			players[id].setLoopCount(repeat);
			players[id].start();
			currentIndex = id;
		} catch (Exception e) {
			// A player created before the failure is deallocated and closed by the next stop.
			currentIndex = id;
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				// Spins until the player leaves STARTED, so deallocation runs on a stopped player.
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				// Clearing the slot makes the next play create a fresh player and keeps isPlaying
				// false for this id.
				players[currentIndex] = null;
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
