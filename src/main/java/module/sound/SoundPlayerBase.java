/*
 * Holds the state and helpers shared by the sound players. create builds one of eight
 * implementations from a type number and loads it. openStream reads a sound either as its own
 * resource or as a slice of a pack, and the volume methods act on the sound at currentIndex. The
 * players that check volume return from play without sound when it is zero or less.
 */
package module.sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayerBase {
	protected String[] soundNames;
	protected Player[] players;
	protected String packName;
	protected int playerCount;
	protected int volume = 60;
	/**
	 * Index of the last played sound, or -1 when there is none; stop resets it.
	 */
	protected int currentIndex;
	/**
	 * When true, openStream reads from the pack named by packName instead of a per-sound resource.
	 */
	protected boolean packed;

	public static final SoundPlayerBase create(int type, String[] bgm) {
		SoundPlayerBase p = null;
		switch (type) {
		case 0:
			p = new PreloadSoundPlayer(bgm.length);
			break;
		case 1:
			p = new LazySoundPlayer(bgm.length);
			break;
		case 2:
			p = new PrefetchSoundPlayer(bgm.length);
			break;
		case 3:
			p = new ToneSoundPlayer(bgm.length);
			break;
		case 4:
			p = new ClipSoundPlayer(bgm.length);
			break;
		case 5:
			p = new RepeatSoundPlayer(bgm.length);
			break;
		case 6: 
			p = new ResumeSoundPlayer(bgm.length);
			break;
		case 7:
			p = new RewindSoundPlayer(bgm.length);
			break;
		default:
			break;
		}
		// A sound that fails to load leaves null players: the lazy player (type 1) opens each on play.
		if (!p.load(bgm)) {
			p = create(1, bgm);
		}
		return p;
	}

	protected final int readInt(byte[] b, int offset, int len) {
		int value = 0;

		// Bytes are read little-endian, with the top byte sign-extended; for example, 10 00 00 00
		// gives 16.
		for (int i = len - 1; i >= 0; i--) {
			value <<= 8;
			if (i == len - 1) {
				value |= b[i + offset];
			} else {
				value |= (b[i + offset] & 0xff);
			}
		}
		return value;
	}

	protected final InputStream openStream(int id) {
		InputStream is = null;
		try {
			if (packed) {
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(packName));
				byte[] b = new byte[4];
				int offset = 0;
				int length = 0;

				in.readFully(b);
				// The pack starts with an entry count, followed by that many 4-byte offsets.
				int amount = readInt(b, 0, 4);
				for (int i = 0; i < amount; i++) {
					in.readFully(b);
					if (i == id) {
						offset = readInt(b, 0, 4);
					} else if (i == id + 1) {
						// A sound's length is the next entry's offset minus its own; offsets 0,
						// 500, 1200 give id 1 an offset of 500 and a length of 700.
						length = readInt(b, 0, 4) - offset;
					}
				}
				// The offset is skipped from just after the offset table, so offsets count from
				// there.
				in.skipBytes(offset);
				b = new byte[length];
				in.readFully(b);
				in.close();
				return new ByteArrayInputStream(b);
			} else {
				is = getClass().getResourceAsStream(soundNames[id]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	public final void stopIfMuted() {
		if (this.isPlaying() && volume <= 0) {
			stop();
		}
	}

	public final void setVolume(int volume) {
		this.volume = volume;
		if (this.isPlaying()) {
			VolumeControl vc = (VolumeControl) players[currentIndex]
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(this.volume);
			}
		}
	}

	public final void setEnabled(boolean enabled) {
		if (enabled) {
			// Re-enabling restores the default level 60 rather than any earlier setting.
			setVolume(60);
		} else {
			setVolume(0);
			stopIfMuted();
		}
	}

	public final boolean isPlaying() {
		return currentIndex >= 0 && players[currentIndex] != null
				&& players[currentIndex].getState() == Player.STARTED;
	}

	public abstract void play(int id, int repeat);
	public abstract void stop();

	public final int getVolume() {
		return volume;
	}

	protected abstract boolean load(String[] bgm);

}
