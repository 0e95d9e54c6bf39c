/*
 * Loads every sound up front as a tone sequence: each sound's stream is read whole into memory,
 * then a tone-device player is created and realized, and its ToneControl is given those bytes.
 */
package module.sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

/**
 * Each sound is a ToneControl tone sequence played on the tone device; otherwise it behaves like
 * the preload player.
 */
class ToneSoundPlayer extends PreloadSoundPlayer {

	ToneSoundPlayer(int playerCount) {
		super(playerCount);
	}

	protected boolean load(String[] bgm) {
		packed = false;
		this.soundNames = bgm;
		try {
			for (int id = 0; id < playerCount; id++) {
				InputStream is = openStream(id);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[256];
				int n;
				while ((n = is.read(b)) > 0) {
					out.write(b, 0, n);
				}
				is.close();
				// The player is realized before getControl, since a player's controls are only
				// available once it is realized.
				players[id] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
				players[id].realize();
				((ToneControl) players[id].getControl("ToneControl"))
						.setSequence(out.toByteArray());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
