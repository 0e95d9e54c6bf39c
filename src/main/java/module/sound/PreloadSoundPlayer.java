/*
 * Creates and realizes a player for every sound name at load, so play only sets volume and loop
 * count and starts it. stop only halts it, keeping every player for reuse. A failed load makes
 * create fall back to the lazy player.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PreloadSoundPlayer extends SoundPlayerBase {

	PreloadSoundPlayer(int playerCount) {
		this.playerCount = playerCount;
		this.currentIndex = -1;
		players = new Player[playerCount];
	}

	protected boolean load(String[] bgm) {
		packed = false;
		this.soundNames = bgm;
		try {
			// One player per name, because create set playerCount from the length of the same
			// array.
			for (int id = 0; id < playerCount; id++) {
				InputStream is = openStream(id);
				players[id] = Manager
						.createPlayer(
								is,
								(this.soundNames[id].indexOf(".mid") >= 0 ? "audio/midi"
										: (this.soundNames[id].indexOf(".wav") >= 0 ? "audio/x-wav"
												: (this.soundNames[id]
														.indexOf(".amr") >= 0 ? "audio/amr"
														: (this.soundNames[id]
																.indexOf(".mp3") >= 0 ? "audio/mpeg"
																: "audio/unknow")))));
				players[id].realize();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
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
			players[id].setLoopCount(repeat);
			// start on a player that was stopped earlier resumes it from where it stopped, not
			// from the beginning.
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
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
