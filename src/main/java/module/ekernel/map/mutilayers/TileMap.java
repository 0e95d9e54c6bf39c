/*
 * Loads a multi-layer map from a stream and draws it through a scroll buffer. load reads resource
 * entries, loads images and tile sets, then builds and loads each layer, and only then makes the
 * buffer, whose size depends on the cell size just read. paint brings the buffer up to date for
 * the current offset, repainting only the strips that scrolled in, copies it to the screen and
 * then calls update on every layer; paintView then lets each layer draw over the view. Offsets,
 * the buffer and the last painted range are static, so all maps share them.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int viewWidth;
	public int viewHeight;
	/**
	 * Static, so setOffset sets them for every map; paint and paintView read them.
	 */
	public static int offsetX;
	public static int offsetY;
	public int columnCount;
	public int rowCount;
	public int cellWidth;
	public int cellHeight;
	protected int layerCount;
	protected Image[] images;
	protected TileSet[] tileSets;
	protected String[] resourcePaths;
	protected int[] resourceTypes;
	protected int[] resourceValues;
	protected MapLayer[] layers;
	/**
	 * Cell-aligned range painted into the buffer last time; lastX below 0 means the buffer must be
	 * painted in full.
	 */
	private static int lastX;
	private static int lastY;
	private static int lastRight;
	private static int lastBottom;
	private static Image buffer;
	private static Graphics bufferGraphics;

	public TileMap(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public void load(DataInputStream in) {
		try {
			this.loadStrings(in);
			this.loadResources();
			this.loadLayers(in);
			ensureBuffer(this.viewWidth, this.viewHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void loadStrings(DataInputStream in) throws IOException {
		// Three header ints are skipped; then a short count of resource entries follows, each a
		// UTF path, a type and a value.
		in.readInt();
		in.readInt();
		in.readInt();
		short count = in.readShort();
		if (count > 0) {
			this.resourcePaths = new String[count];
			this.resourceTypes = new int[count];
			this.resourceValues = new int[count];

			for (int i = 0; i < count; ++i) {
				this.resourcePaths[i] = in.readUTF();
				this.resourceTypes[i] = in.readInt();
				this.resourceValues[i] = in.readInt();
			}
		}

	}

	protected void loadResources() throws IOException {
		int imageCount = 0;
		int tileSetCount = 0;

		// Counts first so the arrays are sized exactly; type 1 is an image, type 22 a tile set,
		// and other types load nothing.
		for (int i = 0; i < this.resourceTypes.length; ++i) {
			switch (this.resourceTypes[i]) {
				case 1
				:
					++imageCount;
					break;
				case 22
				:
					++tileSetCount;
			}
		}

		this.images = new Image[imageCount];
		this.tileSets = new TileSet[tileSetCount];
		int imageIndex = 0;
		int tileSetIndex = 0;

		// Paths are looked up under /res; images and tile sets keep their order among the entries.
		for (int j = 0; j < this.resourcePaths.length; ++j) {
			switch (this.resourceTypes[j]) {
				case 1
				:
					this.images[imageIndex++] = this
							.loadImage("/res" + this.resourcePaths[j]);
					break;
				case 22
				:
					this.tileSets[tileSetIndex++] = this.loadTileSet("/res"
							+ this.resourcePaths[j]);
			}
		}

	}

	private Image loadImage(String path) throws IOException {
		DataInputStream in = new DataInputStream(TileMap.class
				.getResourceAsStream(path));
		// The resource starts with the byte length of the image data, then an int, an int and a
		// short that are skipped.
		int length = in.readInt();
		in.readInt();
		in.readInt();
		in.readShort();
		byte[] data = new byte[length];
		in.readFully(data);
		Image image = Image.createImage(data, 0,
				data.length);
		in.close();
		return image;
	}

	private TileSet loadTileSet(String path) throws IOException {
		TileSet tileSet = new TileSet();
		tileSet.load(path);
		return tileSet;
	}

	public int getTileType(int x, int y, int left, int right, int top,
			int bottom) {
		// Layers are asked in order and the first nonzero answer wins; 0 means no hit.
		for (int i = 0; i < this.layerCount; ++i) {
			int hit = this.layers[i].checkHit(x, y, left, right,
					top, bottom);
			if (hit != 0) {
				return hit;
			}
		}

		return 0;
	}

	protected void loadLayers(DataInputStream in) throws IOException {
		// Cell sizes and the layer count are read as signed bytes, so they come through as
		// positive only up to 127.
		this.columnCount = in.readShort();
		this.rowCount = in.readShort();
		this.cellWidth = in.readByte();
		this.cellHeight = in.readByte();
		this.layerCount = in.readByte();
		this.layers = new MapLayer[this.layerCount];

		for (int i = 0; i < this.layerCount; ++i) {
			byte type = in.readByte();
			// Type 0 makes an ObjectLayer and type 1 a TileLayer; for any other type no layer is
			// made and none of its data is read.
			switch (type) {
				case 0
				:
					this.layers[i] = new ObjectLayer(this);
					break;
				case 1
				:
					this.layers[i] = new TileLayer(this);
			}

			if (this.layers[i] != null) {
				// A layer's data follows its type byte directly, so layers are loaded in file
				// order.
				this.layers[i].load(in);
			}
		}

	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void resetScroll() {
		// Makes the next paintScrolled repaint the whole buffer.
		lastX = lastY = -1;
	}

	public int getWidth() {
		return this.cellWidth * this.columnCount;
	}

	public int getHeight() {
		return this.cellHeight * this.rowCount;
	}

	public int getCellValue(int x, int y) {
		int value = 0;

		for (int i = 0; i < this.layerCount; ++i) {
			// Pixel positions become cell column and row; the first positive value wins, otherwise
			// the last layer's value is returned, or 0 with no layers.
			value = this.layers[i].getValue(x / this.cellWidth,
					y / this.cellHeight);
			if (value > 0) {
				break;
			}
		}

		return value;
	}

	public void paint(Graphics g, int offset) {
		// The same offset is added to both axes; update runs after the buffer is painted, clearing
		// TileLayer overlap lists.
		this.paintScrolled(g, offsetX + offset, offsetY + offset, this.viewWidth,
				this.viewHeight);

		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].update();
		}

	}

	public void paintView(Graphics g, int areaLeft, int areaTop, int areaRight,
			int areaBottom) {
		// Clip to the view, since TileLayer.paintClipped draws tiles whole.
		g.setClip(0, 0, this.viewWidth, this.viewHeight);

		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].paintClipped(g, offsetX, offsetY,
					this.viewWidth, this.viewHeight, areaLeft, areaTop,
					areaRight, areaBottom);
		}

	}

	public void release() {
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].release();
			this.layers[i] = null;
		}

		this.layers = null;

		for (int i = 0; i < this.images.length; ++i) {
			this.images[i] = null;
		}

		this.images = null;

		for (int i = 0; i < this.tileSets.length; ++i) {
			this.tileSets[i].release();
			this.tileSets[i] = null;
		}

		this.tileSets = null;
		this.resourcePaths = null;
		this.resourceTypes = null;
		this.resourceValues = null;
		System.gc();
	}

	// The buffer wraps around; only the cells scrolled into view are repainted.
	protected void paintScrolled(Graphics g, int x, int y, int width,
			int height) {
		int bufferWidth = buffer.getWidth();
		int bufferHeight = buffer.getHeight();
		bufferGraphics.setColor(16777215);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		// left and top are rounded down to cell starts; right and bottom are the starts of the
		// last cells that fit the buffer. With cell width 16, buffer width 256 and x 37: left is
		// 32, and right is 37 + 256 - 16 = 277, rounded to 272.
		int left = x - x % this.cellWidth;
		int top = y - y % this.cellHeight;
		int right = x + bufferWidth - this.cellWidth;
		right = right - right % this.cellWidth;
		int bottom = y + bufferHeight - this.cellHeight;
		bottom = bottom - bottom % this.cellHeight;
		if (lastX < 0) {
			this.paintLayers(bufferGraphics, left, top, right, bottom,
					bufferWidth, bufferHeight);
			lastX = left;
			lastY = top;
			lastRight = right;
			lastBottom = bottom;
		} else {
			if (lastX != left) {
				int from;
				int to;
				// Moving right repaints from just after the old range to the new right; moving
				// left repaints from the new left to the cell before the old left.
				if (lastX < left) {
					from = lastRight + this.cellWidth;
					to = right;
				} else {
					from = left;
					to = lastX - this.cellWidth;
				}

				this.paintLayers(bufferGraphics, from, top, to, bottom,
						bufferWidth, bufferHeight);
				lastX = left;
				lastRight = right;
			}

			// Rows that scrolled in are painted across the full new width.
			if (lastY != top) {
				int from;
				int to;
				if (lastY < top) {
					from = lastBottom + this.cellHeight;
					to = bottom;
				} else {
					from = top;
					to = lastY - this.cellHeight;
				}

				this.paintLayers(bufferGraphics, left, from, right, to,
						bufferWidth, bufferHeight);
				lastY = top;
				lastBottom = bottom;
			}
		}

		// The view is copied from the wrapping buffer in up to four pieces. With buffer width 256,
		// x 200 and width 240, srcX is 200 and wrapX 184: 56 pixels come from x 200 to screen x 0,
		// and 184 from x 0 to screen x 56.
		int srcX = x % bufferWidth;
		int srcY = y % bufferHeight;
		int wrapX = (x + width) % bufferWidth;
		int wrapY = (y + height) % bufferHeight;
		g.setClip(0, 0, width, height);
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				this.fillBackground(g, srcX, srcY, width, height, 0, 0);

			} else {
				this.fillBackground(g, srcX, srcY, width, height - wrapY, 0,
						0);
				this.fillBackground(g, srcX, 0, width, wrapY, 0, height - wrapY);
			}
		} else if (wrapY > srcY) {
			this.fillBackground(g, srcX, srcY, width - wrapX, height, 0, 0);
			this.fillBackground(g, 0, srcY, wrapX, height, width - wrapX, 0);
		} else {
			this.fillBackground(g, srcX, srcY, width - wrapX, height - wrapY,
					0, 0);
			this.fillBackground(g, srcX, 0, width - wrapX, wrapY,
					0, height - wrapY);
			this.fillBackground(g, 0, srcY, wrapX, height - wrapY,
					width - wrapX, 0);
			this.fillBackground(g, 0, 0, wrapX, wrapY, width - wrapX,
					height - wrapY);
		}

	}

	protected void paintLayers(Graphics g, int left, int top, int right,
			int bottom, int bufferWidth, int bufferHeight) {
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].paint(g, left, top, right, bottom, bufferWidth,
					bufferHeight);
		}

	}

	private final void fillBackground(Graphics g, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		// The clip limits drawing to the destination piece, and the whole buffer is shifted so
		// srcX, srcY lands at destX, destY.
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	private void ensureBuffer(int width, int height) {
		if (buffer == null) {
			// Width becomes a cell multiple plus one spare cell: 240 with 16-wide cells gives 256,
			// and 250 gives 272. The buffer is made only once and is shared, so later maps reuse
			// the first map's size.
			int bufferWidth = width % this.cellWidth == 0 ? width + this.cellWidth
					: width - width % this.cellWidth + this.cellWidth * 2;
			int bufferHeight = height % this.cellHeight == 0 ? this.viewHeight
					+ this.cellHeight : height - height % this.cellHeight + this.cellHeight
							* 2;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}

		this.resetScroll();
	}
}
