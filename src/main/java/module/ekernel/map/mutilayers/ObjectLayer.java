package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The collision grid: one signed byte per cell, row by row (0 free, 1 and 30 wall, 9 door, 10
 * stair, 11 gate, 12 ladder, 6 and 7 special). It draws nothing.
 */
public class ObjectLayer extends MapLayer {
	private byte[] cells;

	public ObjectLayer(TileMap map) {
		super(map);
	}

	public void load(DataInputStream in) throws IOException {
		// Cells are stored row-major. readFully throws if the stream holds fewer than rowCount *
		// columnCount bytes.
		this.cells = new byte[this.map.rowCount * this.map.columnCount];
		in.readFully(this.cells);
	}

	public void paint(Graphics g, int left, int top, int right, int bottom,
			int bufferWidth, int bufferHeight) {
	}

	public void paintClipped(Graphics g, int viewX, int viewY,
			int viewWidth, int viewHeight, int areaLeft, int areaTop,
			int areaRight, int areaBottom) {
	}

	protected void update() {
	}

	/**
	 * The cell value, 0 outside the map.
	 */
	public int getValue(int column, int row) {
		if (column < 0 || row < 0 || column >= this.map.columnCount
				|| row >= this.map.rowCount) {
			return 0;
		}
		// Cells are signed bytes, so values run from -128 to 127.
		return this.cells[row * this.map.columnCount + column];
	}

	/**
	 * The first non-zero cell under the box [x+left, x+right) x [y+top, y+bottom) in map pixels
	 * (TileMap.getTileType passes the actor position and its box edges).
	 */
	protected int checkHit(int x, int y, int left, int right, int top,
			int bottom) {
		// The right and bottom edges are exclusive. With x 10, right 16 and cells 16 wide, the
		// last pixel is 25, which is column 1.
		int lastColumn = cellOf(x + right - 1, this.map.cellWidth);
		int lastRow = cellOf(y + bottom - 1, this.map.cellHeight);
		for (int row = cellOf(y + top, this.map.cellHeight); row <= lastRow; ++row) {
			for (int column = cellOf(x + left, this.map.cellWidth); column <= lastColumn; ++column) {
				int value = getValue(column, row);
				if (value != 0) {
					return value;
				}
			}
		}
		return 0;
	}

	private static int cellOf(int pixel, int cellSize) {
		// This floors negative pixels: -1 and -16 give cell -1, and -17 gives -2, so getValue
		// returns 0 for them.
		return pixel >= 0 ? pixel / cellSize : (pixel + 1) / cellSize - 1;
	}

	public void release() {
		this.cells = null;
	}
}
