/*
 * Abstract base for one layer of a TileMap. TileMap.load reads the layer's data through load.
 * paint fills the wrapping scroll buffer and paintClipped draws over the view. update runs after
 * each TileMap.paint, and release drops the data.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer {
	protected TileMap map;

	public MapLayer(TileMap map) {
		this.map = map;
	}

	public abstract void load(DataInputStream in) throws IOException;

	public abstract void paint(Graphics g, int left, int top, int right,
			int bottom, int bufferWidth, int bufferHeight);

	public abstract void paintClipped(Graphics g, int viewX, int viewY,
			int viewWidth, int viewHeight, int areaLeft, int areaTop,
			int areaRight, int areaBottom);

	protected abstract void update();

	public abstract int getValue(int column, int row);

	public abstract void release();

	/**
	 * Returns 0 for no hit; TileMap.getTileType stops at the first layer giving a nonzero value.
	 */
	protected int checkHit(int x, int y, int left, int right, int top,
			int bottom) {
		return 0;
	}
}
