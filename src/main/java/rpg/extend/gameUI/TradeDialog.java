/*
 * Draws and updates a shop dialog on top of TradeScreen, which holds the mode, tab, list, quantity
 * and item arrays. Mode 0 draws a two-button choice, and mode 1 draws the paged item list with a
 * quantity and total box while confirming. refreshList fills row 0 from currentList for the shop's
 * category. Any message dialog is painted last, and key input is cleared after every update.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.other.SceneTemplate;
import rpg.basic.util.GameUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.GameCore;
import rpg.extend.gameUtils.UiRenderer;

/**
 * TradeDialog 交易行为的封装.
 * <pre>
 * 描述：
 * 两种模式的交易：买与卖。选择买卖后进入物品列表，选择物品并输入数量
 * </pre>
 *
 */
public class TradeDialog extends TradeScreen implements Handler {
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int listWidth;
	private int listHeight;
	private int rowX;
	private int rowY;

	private static final String[] buttonNames = { "买", "卖", "价钱", "数量" };

	public TradeDialog(SceneTemplate buyList, SceneTemplate sellList, int category) {
		init(buyList, sellList, category);
	}

	protected void setup() {
		list = new PagedList(this);
		panelWidth = 176;
		panelHeight = 208;
		panelX = (320 - panelWidth) / 2;
		panelY = (240 - panelHeight) / 2;
		// With the panel at (72, 16), left is 75 and top is 19.
		left = panelX + 3;
		top = panelY + 3;
		listWidth = panelWidth - 10;
		// The list takes the panel height minus one font row and 20 px; rowY puts the description
		// line fontHeight + 2 below the list.
		listHeight = panelHeight - GameUtil.fontHeight - 20;
		rowX = left;
		rowY = top + listHeight + GameUtil.fontHeight + 2;
	}

	@Override
	public void paint(Graphics g) {
		// The message dialog is drawn after either mode so it sits on top.
		switch (this.mode) {
		case 0:
			drawSelectMode(g);
			break;
		case 1:
			drawListMode(g);
			break;
		}
		if (this.messageDialog != null) {
			this.messageDialog.paint(g);
		}
	}

	/**
	 * 绘制选择模式
	 */
	protected void drawSelectMode(Graphics g) {
		UiRenderer.drawRoundBox(g, 80, 80, 160, 60);
		int x = 160;
		int y = 90;
		// tab 0 colours the first button and places the fontMain glyph on its row; otherwise the
		// second button is coloured and the glyph moves down one font row.
		if (tab == 0) {
			UiRenderer.fontMain.drawText(g, x, y, -2147483622,
					Graphics.RIGHT | Graphics.TOP);

			g.setColor(0xED6D6C);
			g.drawString(buttonNames[0], x, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x424b6b);
			g.drawString(buttonNames[1], x, y + GameUtil.fontHeight,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0xED6D6C);
			g.drawString(buttonNames[1], x, y + GameUtil.fontHeight,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x424b6b);
			g.drawString(buttonNames[0], x, y, Graphics.TOP | Graphics.HCENTER);
			UiRenderer.fontMain.drawText(g, x, y + GameUtil.fontHeight, -2147483622,
					Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * 绘制列表模式交易界面
	 */
	protected void drawListMode(Graphics g) {
		UiRenderer.drawRoundBox(g, panelX, panelY, panelWidth, panelHeight);
		UiRenderer.drawCornerIcons(g, panelX, panelY, panelWidth,
				panelHeight - 20);
		UiRenderer.drawFooterBox(g, panelX, panelY, panelWidth, panelHeight, true);
		UiRenderer.drawHeaderBox(g, left, top, listWidth, listHeight,
				list.getCurrentPage(), list.getPageCount());
		// The clip is reset to the full screen before the list draws.
		g.setClip(0, 0, 320, 240);
		list.draw(g);
		// The price box is shown only while confirming and only when the list has items.
		if (confirming && hasItems()) {
			// With the panel at (72, 16) the box sits at (82, 50), listWidth - 20 = 146 wide and
			// four font rows tall.
			paintPrice(g, panelX + 10, panelY + panelHeight / 6, listWidth - 20,
					GameUtil.fontHeight * 4);
		}
		UiRenderer.drawScrollBar(g, left + listWidth - 10, top, listHeight,
				list.getCurrentPage(), list.getPageCount());

		this.paintCursor(g);
	}

	/**
	 * 绘制价钱输入框
	 */
	public void paintPrice(Graphics g, int x, int y, int width, int height) {
		UiRenderer.drawRoundBox(g, x, y, width, height);
		g.setColor(0);
		// The quantity label and its value share the top row, and the fontMain glyphs are drawn
		// just above and below the value.
		g.drawString(buttonNames[3], x + GameUtil.cjkCharWidth, y
				+ GameUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(quantity), x + width - GameUtil.cjkCharWidth
				* 2, y + GameUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);

		// The price label sits on the bottom row beside the right-aligned total; quantity 3 with
		// price text "25" shows 75.
		g.drawString(buttonNames[2], x + GameUtil.cjkCharWidth,
				y + height - GameUtil.fontHeight / 2, Graphics.LEFT
						| Graphics.BOTTOM);
		// The total is quantity times the selected price column parsed as an integer; a
		// non-numeric entry there throws NumberFormatException.
		g.drawString(String.valueOf(quantity
															* Integer.parseInt(priceTexts[0][lastSelected])),
				x + width - GameUtil.cjkCharWidth,
				y + height - GameUtil.fontHeight / 2, Graphics.RIGHT
						| Graphics.BOTTOM);
		UiRenderer.fontMain.drawText(g, x + width - GameUtil.cjkCharWidth * 2, y
				+ GameUtil.fontHeight - 7,
				17,
				Graphics.TOP | Graphics.HCENTER);
		UiRenderer.fontMain.drawText(g, x + width - GameUtil.cjkCharWidth * 2, y
				+ GameUtil.fontHeight * 2 + 4, 1073741841,
				Graphics.TOP | Graphics.HCENTER);

	}

	public void paintCursor(Graphics g) {
		// The selected index can exceed the row length, for example on an empty list, and then no
		// description is drawn.
		if (list.getSelectedIndex() < itemDescriptions[list.getCurrentRow()].length) {
			UiRenderer.drawScrollingText(g, itemDescriptions[list.getCurrentRow()][list
					.getSelectedIndex()], rowX, rowY, listWidth);
		}
	}

	/**
	 * 重置交易窗口状态
	 */
	public void open() {
		// Resets the selection state only; the item lists are not reloaded here.
		mode = 0;
		tab = 0;
		lastSelected = 0;
		confirming = false;
	}

	public void update() {
		switch (this.mode) {
		case 0:
			updateSelectMode();
			break;
		case 1:
			updateListMode();
			break;
		}
		GameController.clearKeyInput();
	}

	protected void refreshList() {
		// quantity is reset so a freshly loaded list never starts with an old count.
		quantity = 0;
		// onEvent runs first so getCount and getDetails reflect the category; details[1] is the
		// price text that paintPrice parses.
		currentList.onEvent(category);
		itemNames[0] = new String[currentList.getCount()];
		priceTexts[0] = new String[currentList.getCount()];
		itemIcons[0] = new int[currentList.getCount()];
		itemDescriptions[0] = new String[currentList.getCount()];
		for (int i = 0; i < itemNames[0].length; i++) {
			itemNames[0][i] = currentList.getDetails(i)[0];	// name
			priceTexts[0][i] = currentList.getDetails(i)[1];
			itemIcons[0][i] = currentList.getValue(i);
			itemDescriptions[0][i] = currentList.getName(i);	// desc
		}
		// The list begins 10 px below top so it clears the header box.
		list.setRowsWithValues(itemNames, priceTexts, itemIcons, left, top + 10, listWidth, listHeight - 10);
	}

	protected boolean isConfirmPressed() {
		// Either of two raw key codes counts as confirm.
		return GameController.getCurrentKeyCode() == 0x40000 || GameController.getCurrentKeyCode() == 0x10;
	}

	protected boolean isCancelPressed() {
		return GameController.getCurrentKeyCode() == 0x80000;
	}

	protected void onCancel() {
		// Cancel leaves the trade through GameCore.returnToMap.
		GameCore.getInstance().returnToMap();
	}

	@Override
	public void drawMenu(Graphics g, int x, int y, int width,
			String[] labels, String[] values, int[] icons, int rowHeight, int selected) {
		// The highlight is filled before the text so the labels draw over it.
		if (!list.isEmpty()) {
			g.setColor(0x65D2BD);
			g.fillRect(x + 1, y + list.itemHeight
					* list.getSelectionOffset(), width, list.itemHeight);
		}
		UiRenderer.drawMenuList(g, x + 18 + 5, y, labels, rowHeight, selected,
				Graphics.TOP | Graphics.LEFT);
		UiRenderer.drawMenuList(g, x + width - GameUtil.cjkCharWidth, y, values, rowHeight, selected,
				Graphics.TOP | Graphics.RIGHT);

		UiRenderer.drawIconList(g, x + 2, y + 1, rowHeight, icons);
	}
}
