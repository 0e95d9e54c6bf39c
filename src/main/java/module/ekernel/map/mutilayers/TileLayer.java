/*
 * Draws freely placed tiles, each a packed id plus a pixel position; the id's low 12 bits pick a
 * TileSet of the map and bits 4096 and 8192 flip the image. load reads the tiles, and buildGrid
 * sorts them into view-sized cells so that paint and collectVisible scan only one cell's list.
 * paint cuts tiles to an area of the wrapping scroll buffer. paintClipped instead redraws, over
 * the view, the tiles that must cover a given area, as gathered by collectVisible and collectRest
 * into drawList and overlapList. overlapList keeps growing across paintClipped calls until update
 * clears it.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileLayer extends MapLayer {
	/**
	 * Parallel arrays indexed by tile number, filled in file order by load; that number is what
	 * the cell lists and draw lists store.
	 */
	private short[] tileIds;
	private short[] tileXs;
	private short[] tileYs;
	/**
	 * One list of tile numbers per grid cell, indexed row * columns + column, built by buildGrid.
	 */
	private short[][] cellTiles;
	private int drawCount;
	private int overlapCount;
	/**
	 * Rows of {tile number, position in the current cell's list}; the count fields say how many
	 * rows are in use, and each list has room for 100.
	 */
	private short[][] drawList;
	private short[][] overlapList;

	public TileLayer(TileMap map) {
		super(map);
	}

	public void release() {
		this.tileIds = null;
		this.tileXs = null;
		this.tileYs = null;

		for (int i = 0;
				i < this.map.getHeight() / this.map.viewHeight; ++i) {
			this.cellTiles[i] = null;
		}

		this.cellTiles = null;
		this.drawList = null;
		this.overlapList = null;
	}

	public void paint(Graphics g, int left, int top, int right, int bottom,
			int bufferWidth, int bufferHeight) {
		// Callers pass right and bottom as the start of the last cell to repaint, so one cell is
		// added to make them exclusive ends.
		right += this.map.cellWidth;
		bottom += this.map.cellHeight;
		int mapWidth = this.map.getWidth();
		int mapHeight = this.map.getHeight();
		int viewWidth = this.map.viewWidth;
		int viewHeight = this.map.viewHeight;
		int columns = mapWidth / viewWidth;
		int row = top / viewHeight;
		int column = left / viewWidth;
		// Steps back one cell when the area runs past the map edge, which keeps the index inside
		// the cells buildGrid made: with map height 1000 and view height 320 there are 3 rows, and
		// top 980 gives row 3, moved back to row 2.
		if (row > 0 && top + viewHeight > mapHeight) {
			--row;
		}

		if (column > 0 && left + viewWidth > mapWidth) {
			--column;
		}

		short[] tiles = this.cellTiles[row * columns + column];

		for (int i = 0; i < tiles.length; ++i) {
			short tile = tiles[i];
			short id = this.tileIds[tile];
			short x = this.tileXs[tile];
			short y = this.tileYs[tile];
			Image image = this.map.tileSets[id & 4095].image;
			int tileRight = this.tileXs[tile] + image.getWidth();
			int tileBottom = this.tileYs[tile] + image.getHeight();
			if (tileRight > left && x < right && tileBottom > top && y < bottom) {
				this.drawTileClipped(g, left, top, right, bottom, bufferWidth,
						bufferHeight, tile);
			}
		}

	}

	public void paintClipped(Graphics g, int viewX, int viewY,
			int viewWidth, int viewHeight, int areaLeft, int areaTop,
			int areaRight, int areaBottom) {
		// drawList is rebuilt for this call, while overlapList still holds tiles from earlier
		// calls since the last update; both are drawn at map position minus view origin, overlap
		// tiles last.
		this.collectVisible(viewX, viewY, viewWidth, viewHeight, areaLeft,
				areaTop, areaRight, areaBottom);
		this.drawList(g, viewX, viewY, this.drawCount, this.drawList);
		this.drawList(g, viewX, viewY, this.overlapCount, this.overlapList);
	}

	/**
	 * TileMap.paint calls this after each scroll repaint, so overlap tiles gathered by
	 * paintClipped last until the next TileMap.paint.
	 */
	protected void update() {
		this.resetOverlapList();
	}

	private void collectVisible(int viewX, int viewY, int viewWidth,
			int viewHeight, int areaLeft, int areaTop, int areaRight,
			int areaBottom) {
		this.resetDrawList();
		int mapWidth = this.map.getWidth();
		int mapHeight = this.map.getHeight();
		int columns = mapWidth / viewWidth;
		int row = viewY / viewHeight;
		int column = viewX / viewWidth;
		if (row > 0 && viewY + viewHeight > mapHeight) {
			--row;
		}

		if (column > 0 && viewX + viewWidth > mapWidth) {
			--column;
		}

		short[] tiles = this.cellTiles[row * columns + column];

		for (int i = 0; i < tiles.length; ++i) {
			short tile = tiles[i];
			int setIndex = this.tileIds[tile] & 4095;
			// A tile set with layerMode 0 is never picked here, though collectRest can still add
			// its tiles.
			if (this.map.tileSets[setIndex].layerMode != 0) {
				Image image = this.map.tileSets[setIndex].image;
				short x = this.tileXs[tile];
				short y = this.tileYs[tile];
				int tileRight = this.tileXs[tile] + image.getWidth();
				int tileBottom = this.tileYs[tile] + image.getHeight();
				// The tile must intersect both the view and the given area.
				if (tileRight > viewX && x < viewX + viewWidth && tileBottom > viewY
						&& y < viewY + viewHeight && tileRight > areaLeft
						&& x < areaRight && tileBottom > areaTop
						&& y < areaBottom) {
					// Mode 2 tiles always go to the overlap list; other tiles go to the draw list
					// only when y plus the set's baseOffset lies below areaBottom, e.g. y 100 with
					// baseOffset 40 passes for areaBottom 130 but not for 150.
					if (this.map.tileSets[setIndex].layerMode == 2) {
						this.addOverlapTile(tile, i);
					} else if (y
							+ this.map.tileSets[setIndex].baseOffset > areaBottom) {
						this.addDrawTile(tile, i);
					}
				}
			}
		}

		// Overlap tiles alone do not start the search for the tiles that cover the ones found.
		if (this.drawCount > 0) {
			this.collectRest(tiles, 0, viewX, viewY, viewWidth, viewHeight);
			this.sortList(this.drawCount, this.drawList);
			this.sortList(this.overlapCount, this.overlapList);
		}

	}

	// Adds every later tile in the cell that overlaps an already collected tile.
	private void collectRest(short[] tiles, int index, int viewX, int viewY,
			int viewWidth, int viewHeight) {
		// Scanning starts after this entry's own position in the cell list, so each tile is tested
		// only against later tiles, and tiles of any layerMode can be added.
		short tile = this.drawList[index][0];
		short id = this.tileIds[tile];
		Image image = this.map.tileSets[id & 4095].image;
		short x = this.tileXs[tile];
		short y = this.tileYs[tile];
		int tileRight = this.tileXs[tile] + image.getWidth();
		int tileBottom = this.tileYs[tile] + image.getHeight();

		for (int i = this.drawList[index][1] + 1;
				i < tiles.length; ++i) {
			short other = tiles[i];
			short otherId = this.tileIds[other];
			Image otherImage = this.map.tileSets[otherId & 4095].image;
			short otherX = this.tileXs[other];
			short otherY = this.tileYs[other];
			int otherRight = this.tileXs[other] + otherImage.getWidth();
			int otherBottom = this.tileYs[other] + otherImage.getHeight();
			if (otherRight > viewX && otherX < viewX + viewWidth
					&& otherBottom > viewY && otherY < viewY + viewHeight
					&& otherRight > x && otherX < tileRight
					&& otherBottom > y && otherY < tileBottom) {
				if (this.map.tileSets[otherId & 4095].layerMode == 2) {
					this.addOverlapTile(other, i);
				} else {
					this.addDrawTile(other, i);
				}
			}
		}

		// drawCount grows as tiles are added above, so entries added during this scan are visited
		// too; recursion depth equals the number of draw entries.
		if (index + 1 < this.drawCount) {
			this.collectRest(tiles, index + 1, viewX, viewY, viewWidth,
					viewHeight);
		}

	}

	private void drawList(Graphics g, int viewX, int viewY, int count,
			short[][] list) {
		for (int i = 0; i < count; ++i) {
			// Tiles are drawn whole; the clip set by TileMap.paintView bounds them.
			short tile = list[i][0];
			short id = this.tileIds[tile];
			Image image = this.map.tileSets[id & 4095].image;
			short x = this.tileXs[tile];
			short y = this.tileYs[tile];
			this.drawImagePart(g, 0, 0, image.getWidth(), image.getHeight(),
					x - viewX, y - viewY, image, id & 0xF000);
		}

	}

	/**
	 * Selection sort by tile number, so tiles are drawn in ascending load order; only column 0 is
	 * swapped, and positions are not read once collection ends.
	 */
	private void sortList(int count, short[][] list) {
		for (int i = 0; i < count - 1; ++i) {
			int min = i;

			for (int j = i + 1; j < count; ++j) {
				if (list[j][0] < list[min][0]) {
					min = j;
				}
			}

			if (i != min) {
				short swap = list[i][0];
				list[i][0] = list[min][0];
				list[min][0] = swap;
			}
		}

	}

	private void resetDrawList() {
		if (this.drawList == null) {
			this.drawList = new short[100][2];
		}

		this.drawCount = 0;
	}

	private void resetOverlapList() {
		if (this.overlapList == null) {
			this.overlapList = new short[100][2];
		}

		this.overlapCount = 0;
	}

	/**
	 * Skips tiles already listed, so a tile overlapping several collected tiles is added once;
	 * position is its index in the cell list, where collectRest resumes.
	 */
	private void addDrawTile(int tile, int position) {
		for (int i = 0; i < this.drawCount; ++i) {
			if (this.drawList[i][0] == tile) {
				return;
			}
		}

		this.drawList[this.drawCount][0] = (short) tile;
		this.drawList[this.drawCount][1] = (short) position;
		++this.drawCount;
	}

	private void addOverlapTile(int tile, int position) {
		for (int i = 0; i < this.overlapCount; ++i) {
			if (this.overlapList[i][0] == tile) {
				return;
			}
		}

		this.overlapList[this.overlapCount][0] = (short) tile;
		this.overlapList[this.overlapCount][1] = (short) position;
		++this.overlapCount;
	}

	/**
	 * Reads a short count, then id, x and y shorts per tile; buildGrid needs the map's size and
	 * tile sets, which TileMap.load reads before the layers.
	 */
	public void load(DataInputStream in) throws IOException {
		short count = in.readShort();
		this.tileIds = new short[count];
		this.tileXs = new short[count];
		this.tileYs = new short[count];

		for (int i = 0; i < count; ++i) {
			this.tileIds[i] = in.readShort();
			this.tileXs[i] = in.readShort();
			this.tileYs[i] = in.readShort();
		}

		this.buildGrid();
	}

	/**
	 * TileMap.getCellValue stops only on a positive value, so this never ends its search; -1 comes
	 * back only when this is the last layer.
	 */
	public int getValue(int column, int row) {
		return -1;
	}

	private final void drawTileClipped(Graphics g, int left, int top,
			int right, int bottom, int bufferWidth, int bufferHeight, int tile) {
		short id = this.tileIds[tile];
		int flags = id & 0xF000;
		Image image = this.map.tileSets[id & 4095].image;
		short x = this.tileXs[tile];
		short y = this.tileYs[tile];
		int tileRight = this.tileXs[tile] + image.getWidth();
		int tileBottom = this.tileYs[tile] + image.getHeight();
		// Cuts the tile's rectangle to the area; srcX and srcY are where the cut starts inside the
		// image.
		int clipLeft = x < left ? left : x;
		int clipTop = y < top ? top : y;
		int clipRight = tileRight > right ? right : tileRight;
		int clipBottom = tileBottom > bottom ? bottom : tileBottom;
		int width = clipRight - clipLeft;
		int height = clipBottom - clipTop;
		int srcX = clipLeft - x;
		int srcY = clipTop - y;
		// Buffer coordinates wrap through the modulo, so a piece crossing the buffer's right or
		// bottom edge is split and its rest drawn from 0. With buffer width 256, clipLeft 240 and
		// clipRight 272, destX is 240 and wrapX 16: 16 pixels go to x 240 and the last 16 to x 0.
		int destX = clipLeft % bufferWidth;
		int destY = clipTop % bufferHeight;
		int wrapX = clipRight % bufferWidth;
		int wrapY = clipBottom % bufferHeight;
		if (wrapX > destX) {
			if (wrapY > destY) {
				this.drawImagePart(g, srcX, srcY, width, height, destX,
						destY, image, flags);
			} else {
				this.drawImagePart(g, srcX, srcY, width, height - wrapY,
						destX, destY, image, flags);
				this.drawImagePart(g, srcX, srcY + height - wrapY, width,
						wrapY, destX, 0, image, flags);
			}
		} else if (wrapY > destY) {
			this.drawImagePart(g, srcX, srcY, width - wrapX, height,
					destX, destY, image, flags);
			this.drawImagePart(g, srcX + width - wrapX, srcY,
					wrapX, height, 0, destY, image, flags);
		} else {
			this.drawImagePart(g, srcX, srcY, width - wrapX,
					height - wrapY, destX, destY, image, flags);
			this.drawImagePart(g, srcX, srcY + height - wrapY,
					width - wrapX, wrapY, destX, 0, image, flags);
			this.drawImagePart(g, srcX + width - wrapX, srcY,
					wrapX, height - wrapY, 0, destY, image, flags);
			this.drawImagePart(g, srcX + width - wrapX,
					srcY + height - wrapY, wrapX, wrapY, 0, 0, image, flags);
		}

	}

	private final void drawImagePart(Graphics g, int srcX, int srcY, int width,
			int height, int destX, int destY, Image image, int flags) {
		int transform = Sprite.TRANS_NONE;
		int regionX = srcX;
		int regionY = srcY;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// drawRegion selects the region before transforming, so the region is taken from the
		// mirrored side: with image width 32, srcX 0 and width 10 mirrored, regionX is 22, whose
		// flipped pixels are the left 10 of the flipped image. TRANS_MIRROR_ROT180 is a vertical
		// flip and TRANS_ROT180 flips both ways.
		if ((flags & 4096) != 0 && (flags & 8192) != 0) {
			transform = Sprite.TRANS_ROT180;
			regionX = imageWidth - srcX - width;
			regionY = imageHeight - srcY - height;
		} else if ((flags & 4096) != 0) {
			transform = Sprite.TRANS_MIRROR;
			regionX = imageWidth - srcX - width;
		} else if ((flags & 8192) != 0) {
			transform = Sprite.TRANS_MIRROR_ROT180;
			regionY = imageHeight - srcY - height;
		}

		g.drawRegion(image, regionX, regionY, width, height, transform, destX, destY,
				Graphics.TOP | Graphics.LEFT);
	}

	// Each grid cell lists the tiles touching an area two view sizes wide and high.
	private final void buildGrid() {
		int mapWidth = this.map.getWidth();
		int mapHeight = this.map.getHeight();
		int viewWidth = this.map.viewWidth;
		int viewHeight = this.map.viewHeight;
		int columns = mapWidth / viewWidth;
		int rows = mapHeight / viewHeight;
		this.cellTiles = new short[columns * rows][];
		// Scratch array sized for every tile; each cell keeps a trimmed copy.
		short[] found = new short[this.tileIds.length];

		for (int row = 0; row < rows; ++row) {
			for (int column = 0; column < columns; ++column) {
				int left = column * viewWidth;
				int top = row * viewHeight;
				// A cell covers its own view-sized square and the next one right and below, so any
				// view window whose corner lies in the cell fits inside; with view width 240,
				// column 1 spans x 240 to 720.
				int right = (column + 2) * viewWidth;
				int bottom = (row + 2) * viewHeight;
				int count = 0;

				for (int i = 0; i < this.tileIds.length; ++i) {
					short id = this.tileIds[i];
					Image image = this.map.tileSets[id & 4095].image;
					short x = this.tileXs[i];
					short y = this.tileYs[i];
					int tileRight = this.tileXs[i] + image.getWidth();
					int tileBottom = this.tileYs[i] + image.getHeight();
					// Inclusive tests also list tiles that only touch the edges.
					if (tileRight >= left && x <= right && tileBottom >= top
							&& y <= bottom) {
						found[count++] = (short) i;
					}
				}

				this.cellTiles[row * columns + column] = new short[count];
				System.arraycopy(found, 0, this.cellTiles[row * columns + column], 0,
						count);
			}
		}

	}
}
