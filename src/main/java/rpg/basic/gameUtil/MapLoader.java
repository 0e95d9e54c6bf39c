package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.TileMap;

/**
 * 寻路：在 TileMap 的格子上查找一条避开墙（格子值 1 与 30，同 Actor.isWallTile）的路径。
 */
public class MapLoader {
	private static MapLoader instance;

	private static final int[] DX = { 1, -1, 0, 0 };

	private static final int[] DY = { 0, 0, 1, -1 };

	public static MapLoader getInstance() {
		if (instance == null) {
			instance = new MapLoader();
		}
		return instance;
	}

	/**
	 * Breadth-first search over the four neighbours of each tile, so the path is a shortest one.
	 * path[0] is the start tile and the last entry the target; path[i][0] is the tile x and
	 * path[i][1] the tile y. Returns null when the target is a wall, off the map or unreachable.
	 */
	public byte[][] findPath(int fromX, int fromY, int toX, int toY, TileMap map) {
		int cols = map.columnCount;
		int rows = map.rowCount;
		// The start is only bounds-checked, so a start on a wall still searches outward from it.
		if (fromX < 0 || fromY < 0 || fromX >= cols || fromY >= rows || !isOpen(map, toX, toY)) {
			return null;
		}
		int[] prev = new int[cols * rows];
		for (int i = 0; i < prev.length; i++) {
			prev[i] = -1;
		}
		// Each cell is enqueued at most once, because prev marks it first, so cols * rows slots
		// are enough.
		int[] queue = new int[cols * rows];
		int start = fromY * cols + fromX;
		int target = toY * cols + toX;
		// A start that points to itself marks it visited and ends the walk back from the target.
		prev[start] = start;
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		// The search stops as soon as the target has a predecessor.
		while (head < tail && prev[target] < 0) {
			int cell = queue[head++];
			for (int d = 0; d < 4; d++) {
				int nx = cell % cols + DX[d];
				int ny = cell / cols + DY[d];
				if (isOpen(map, nx, ny) && prev[ny * cols + nx] < 0) {
					prev[ny * cols + nx] = cell;
					queue[tail++] = ny * cols + nx;
				}
			}
		}
		if (prev[target] < 0) {
			return null;
		}
		int length = 1;
		// length counts both ends, so a start equal to the target gives a one-entry path.
		for (int cell = target; cell != start; cell = prev[cell]) {
			length++;
		}
		byte[][] path = new byte[length][2];
		int cell = target;
		for (int i = length - 1; i >= 0; i--) {
			path[i][0] = (byte) (cell % cols);
			path[i][1] = (byte) (cell / cols);
			cell = prev[cell];
		}
		return path;
	}

	private static boolean isOpen(TileMap map, int x, int y) {
		if (x < 0 || y < 0 || x >= map.columnCount || y >= map.rowCount) {
			return false;
		}
		// Tile coordinates become the pixel of the tile's top-left corner.
		int value = map.getCellValue(x * map.cellWidth, y * map.cellHeight);
		return value != 1 && value != 30;
	}
}
