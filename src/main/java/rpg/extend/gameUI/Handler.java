package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one page of a PagedList: the arrays hold the page's labels, value texts and icon frames,
 * rowHeight is the row pitch and selected is the selected row within the page.
 */
public interface Handler {
	/**
	 * Entry i of labels, values and icons all describe the same row of the page.
	 */
	void drawMenu(Graphics g, int x, int y, int w, String[] labels, String[] values, int[] icons,
			int rowHeight, int selected);
}
