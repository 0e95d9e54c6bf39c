/*
 * Builds a 2x2 TileMap with 16-pixel cells and one ObjectLayer loaded from four bytes. It checks
 * pixel lookups: cells past either edge read 0, and getTileType reports the value under a box
 * around a point.
 */
package module.ekernel.map.mutilayers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ObjectLayerTest {

	/** 2x2 cells of 16 px: wall, free / free, door. */
	private static TileMap map() throws Exception {
		TileMap map = new TileMap(320, 240);
		map.columnCount = 2;
		map.rowCount = 2;
		map.cellWidth = 16;
		map.cellHeight = 16;
		ObjectLayer layer = new ObjectLayer(map);
		// One byte per cell: (0,0) is 1 and (1,1) is 9, and the two others are 0.
		layer.load(new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 0, 0, 9 })));
		map.layers = new MapLayer[] { layer };
		map.layerCount = 1;
		return map;
	}

	@Test
	public void cellsOutsideTheMapAreFree() throws Exception {
		TileMap map = map();
		assertEquals(1, map.getCellValue(0, 0));
		// Pixel 31 falls in cell 1 (31 / 16 = 1), while pixel 32 falls in cell 2, past the two
		// cells, so it reads 0.
		assertEquals(9, map.getCellValue(31, 31));
		assertEquals(0, map.getCellValue(32, 0));
		assertEquals(0, map.getCellValue(0, 32));
		assertEquals(0, map.layers[0].getValue(-1, 0));
		assertEquals(0, map.layers[0].getValue(0, -1));
	}

	@Test
	public void tileTypeLooksUnderTheBox() throws Exception {
		TileMap map = map();
		// The box -4 to 4 around (24,24) spans pixels 20 to 28, all inside cell (1,1).
		assertEquals(9, map.getTileType(24, 24, -4, 4, -4, 4));
		assertEquals(0, map.getTileType(24, 8, -4, 4, -4, 4));
		assertEquals(0, map.getTileType(-8, 40, -4, 4, -4, 4));
	}
}
