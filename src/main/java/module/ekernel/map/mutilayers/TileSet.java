package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One tile graphic. File layout: int32 pngLength, int32 layerMode, int32 baseOffset, int16
 * unused, then pngLength PNG bytes. layerMode 0 draws the tile only into the background, 2
 * redraws it over every actor it overlaps; otherwise it is redrawn over actors standing above
 * tileY + baseOffset.
 */
public class TileSet {
	public Image image;
	public int layerMode;
	public int baseOffset;

	public void load(String path) throws IOException {
		InputStream is = TileSet.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException("resource not found: " + path);
		}
		DataInputStream in = new DataInputStream(is);
		try {
			// The PNG length comes first, so the buffer is sized before the other header fields
			// are read.
			byte[] data = new byte[in.readInt()];
			this.layerMode = in.readInt();
			this.baseOffset = in.readInt();
			// This skips the unused int16 so the PNG bytes line up.
			in.readShort();
			in.readFully(data);
			this.image = Image.createImage(data, 0, data.length);
		} finally {
			// The stream is closed even when a read or the image decode fails.
			in.close();
		}
	}

	public void release() {
		this.image = null;
	}
}
