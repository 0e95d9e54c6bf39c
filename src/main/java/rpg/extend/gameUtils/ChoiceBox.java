/*
 * One reusable dialog whose mode is chosen by state: 0 a text list, 1 a ring command menu, 2 and 3
 * paged skill or item lists, 5 an animation, 6 a volume gauge and 7 a titled option box. Each
 * entry method (showList, showCommandMenu, showDialog, show, open) sets state and computes a
 * layout centered on a 320x240 screen. Once per frame, paint then draws that mode and handles its
 * input. Handlers read keys from GameController, report through onSelect(index) or close, and
 * clear the key input so one press acts once. create and obtain hand out a single shared instance
 * and swap its listener each time.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.db.DataRecord;
import rpg.basic.gameUtil.DialogBase;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.game.GameController;
import rpg.extend.gameUI.Handler;
import rpg.extend.gameUI.PagedList;

/**
 * 游戏选项框
 * 
 */
public class ChoiceBox extends DialogBase implements Handler {

	/**
	 * Mode run by paint; values other than 0, 1, 2, 3, 5, 6 and 7 draw nothing and ignore keys.
	 */
	public int state;

	// 选择器
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;

	private int listX;
	private int listY;
	private int listW;
	private int listH;

	private int textX;
	private int textY;

	private String[] texts;
	private boolean[] enabledFlags;
	/**
	 * Paged list for the skill and item modes; it receives this object as its Handler.
	 */
	private PagedList choiceList = new PagedList(this);

	private int cursor = 0;
	private int cursorMax;
	private int markerW;
	private int markerX;
	private int markerY;

	/**
	 * Created on the first showDialog and reused by every later one, across all ChoiceBox users.
	 */
	public static Actor animActor;
	/**
	 * animTicks counts frames drawn in animation mode; waitCount counts presses of the special key
	 * there.
	 */
	public int animTicks;
	public int waitCount;

	// 列举框
	private int selectedLine;
	/**
	 * Fixed at six slots: initList copies options in with System.arraycopy, so more than six
	 * options throws ArrayIndexOutOfBoundsException.
	 */
	private String[] lines = new String[6];
	private int[] lineRows = new int[6]; // 每行占多少行
	private int lastLine; // 结尾行
	private int lineCount; // 总共行数
	private int boxX; // 矩形框X坐标
	private int boxW; // 矩形框宽
	private int boxY; // 矩形框Y坐标
	private int boxH; // 矩形框高
	private int textCenterX; // 文本X坐标
	private int firstLineY; // 文本Y坐标
	private int lineHeight; // 行高
	private int charsPerLine; // 每行字数

	// 对话框
	private int titleY; // 标题Y坐标
	private String dialogTitle; // 标题
	private String[] dialogOptions; // 选项
	private int dialogX; // 矩形框X坐标
	private int dialogW;
	private int dialogY; // 矩形框Y坐标
	private int dialogH; // 矩形框高
	private int dialogLineH; // 行高
	public int optionIndex; // 选项位置索引
	private int optionsY; // 选项Y坐标

	/**
	 * Shared by all callers. create replaces the listener on every call.
	 */
	public static ChoiceBox instance;

	// 音量条
	private int volume;
	/**
	 * Pixels the volume marker can travel: frame 121's width minus 6.
	 */
	private int gaugeFullW;
	/**
	 * Current marker offset from the left end of the gauge, in pixels.
	 */
	private int gaugeFill;
	private int gaugeX;
	private int gaugeY;
	private int gaugeW;
	private int gaugeH;

	public ChoiceBox() {
		initLayout();
	}

	public void paint(Graphics g) {
		// Each mode draws first and then handles keys, so a selection shows on the next frame.
		switch (state) {
		case 0:
			drawList(g);
			updateList();
			break;
		case 1:
			drawCursor(g);
			updateCursor();
			break;
		case 2:
		case 3:
			drawChoices(g);
			updateChoices(g);
			break;
		case 5:
			drawAnimation(g);
			updateAnimation();
			break;
		case 6:
			drawVolume(g);
			updateVolume();
			break;
		case 7:
			drawDialog(g);
			updateDialog();
			break;
		}
	}

	public void initLayout() {
		// A 176x208 panel centered on 320x240 lands at (72, 16). The list sits 3 pixels inside it,
		// and the description line sits below the list.
		panelW = 176;
		panelH = 208;
		panelX = (320 - panelW) / 2;
		panelY = (240 - panelH) / 2;

		listX = panelX + 3;
		listY = panelY + 3;
		listW = panelW - 10;
		listH = panelH - GameUtil.fontHeight - 20;

		textX = listX;
		textY = listY + listH + GameUtil.fontHeight + 2;
		initGauge();
	}

	public void showList(int[] ids, int[] counts, boolean[] enabled, int type) {
		state = type;
		enabledFlags = enabled;

		// Skills come from table 5 and items from table 6. For any other type the arrays stay full
		// of nulls and zeros.
		DataManager dm = DataManager.getInstance();
		String[] names = new String[ids.length];
		String[] quantities = new String[ids.length];
		int[] images = new int[ids.length];
		texts = new String[ids.length];

		// 技能
		if (state == 2) {
			for (int i = 0; i < ids.length; i++) {
				DataRecord skill = dm.getRecord(5, ids[i]);
				names[i] = skill.getString(0);
				quantities[i] = String.valueOf(skill.getInt(8));
				images[i] = skill.getInt(12);
				texts[i] = skill.getString(5);
			}
		} else if (state == 3) {
			// 物品
			for (int i = 0; i < ids.length; i++) {
				DataRecord item = dm.getRecord(6, ids[i]);
				names[i] = item.getString(0);
				// counts is read only for items, so it is never touched for skills.
				quantities[i] = "x" + counts[i];
				images[i] = item.getInt(10);
				texts[i] = item.getString(1);
			}
		}
		// Rows start 10 pixels below the list top, and the list is 10 pixels shorter to match.
		choiceList.setSingleRow(names, quantities, images, listX, listY + 10,
				listW, listH - 10);
	}

	public void updateChoices(Graphics g) {

		if (GameController.isSpecialKeyPressed()) {
			// 选择技能
			if (state == 2) {
				// In skill mode a row is picked only if its enabledFlags entry is true; items are
				// picked whenever the list has any.
				if (!choiceList.isEmpty()
						&& enabledFlags[choiceList.getSelectedIndex()]) {
					onSelect(choiceList.getSelectedIndex());
				}
			}
			// 选择物品
			else if (state == 3) {
				if (!choiceList.isEmpty()) {
					onSelect(choiceList.getSelectedIndex());
				}
			}
			GameController.clearKeyInput();
			return;
		} else if (GameController.isConfirmKey()) { // 取消选择
			close();
			GameController.clearKeyInput();
			return;
		}

		int key = GameController.getCurrentKeyCode();
		choiceList.handleKey(key);

		GameController.clearKeyInput();
	}

	public void drawChoices(Graphics g) {
		UiRenderer.drawRoundBox(g, panelX, panelY, panelW, panelH);
		UiRenderer.drawCornerIcons(g, panelX, panelY, panelW, panelH - 20);

		UiRenderer.drawFooterBox(g, panelX, panelY, panelW, panelH, true);
		UiRenderer.drawHeaderBox(g, listX, listY, listW, listH,
				choiceList.getCurrentPage(), choiceList.getPageCount());

		g.setClip(0, 0, 320, 240);

		choiceList.draw(g);
		UiRenderer.drawScrollBar(g, listX + listW - 10, listY, listH,
				choiceList.getCurrentPage(), choiceList.getPageCount());

		drawChoiceText(g);
	}

	public void drawChoiceText(Graphics g) {
		if (choiceList.getSelectedIndex() < texts.length) {
			UiRenderer.drawScrollingText(g,
					texts[choiceList.getSelectedIndex()], textX, textY, listW);
		}
	}

	public void showCommandMenu() {
		state = 1;
		cursor = 0;
		// Five entries on a ring centered at (160, 80) with a 36-pixel marker; initRing receives
		// the same values.
		cursorMax = 5;

		markerW = 36;
		markerX = 160;
		markerY = 80;
		UiRenderer.initRing(markerX, markerY, markerW, cursorMax);
	}

	public void updateCursor() {

		if (GameController.isSpecialKeyPressed()) { // 选择选项
			onSelect(cursor);
			GameController.clearKeyInput();
			return;
		} else if (GameController.isConfirmKey()) { // 取消选择
			close();
			GameController.clearKeyInput();
			return;
		}

		int key = GameController.getCurrentKeyCode();

		// Keys 2 and 8 step back and keys 1 and 4 step forward, wrapping at both ends: stepping
		// back from 0 gives 4.
		switch (key) {
		case 2:
		case 8:
			if (cursor > 0) {
				cursor--;
			} else {
				cursor = cursorMax - 1;
			}
			break;
		case 1:
		case 4:
			if (cursor < cursorMax - 1) {
				cursor++;
			} else {
				cursor = 0;
			}
			break;
		}

		GameController.clearKeyInput();
	}

	public void drawCursor(Graphics g) {
		UiRenderer.drawRingMenu(g, markerX, markerY, cursor);
	}

	public void showDialog() {
		// Both counters restart, so each showing gets the full frame and press allowance.
		animTicks = 0;
		waitCount = 0;
		state = 5;

		if (animActor == null) {
			Animation animation = Animation.load(120);
			animActor = new Actor(120,animation);
			animActor.spawnAt(2560 << 6, 1920 << 6, 0);
			animActor.looping = true;
		}
	}

	public final void drawAnimation(Graphics g) {
		animTicks++;
		animActor.render(g, 0, 0, 0);
		animActor.updateMotion();
	}

	public final void updateAnimation() {
		GameController control = GameController.getInstance();
		// Earlier presses are only counted. When unlocked, the second special press calls
		// onSelect(0). Otherwise presses 1 to 5 raise waitCount to 5 and the sixth selects.
		final int maxLoops = control.isUnlocked() ? 1 : 5;

		if (GameController.isSpecialKeyPressed()) {
			if (waitCount < maxLoops) {
				waitCount++;
				GameController.clearKeyInput();
			} else {
				onSelect(0);
				GameController.clearKeyInput();
			}
		} else if (GameController.isConfirmKey() || animTicks > 20) {
			close();
			GameController.clearKeyInput();
		}

	}

	public final void showList(String[] options, int currentIndex) {
		initList(options, currentIndex);
	}

	private final void initList(String[] options, int currentIndex) {
		state = 0;
		selectedLine = 0;
		lineCount = options.length;
		lastLine = lineCount - 1;
		System.arraycopy(options, 0, lines, 0, options.length);

		layoutList();
		refreshList();
	}

	private final void layoutList() {
		if ((lines[0] != null) && (lines[0].length() > 4)) {
			// A first line longer than 4 characters sizes the box at its length plus 2 CJK cells;
			// shorter ones use 213 pixels.
			boxW = (lines[0].length() + 2) * GameUtil.cjkCharWidth;
		} else {
			boxW = 213;
		}
		boxX = (320 - boxW) / 2;
		// 10 pixels of padding on each side. Example: 8 characters at 12-pixel cells give boxW 120
		// and (120 - 20) / 12 = 8 characters per line.
		charsPerLine = (boxW - 10 * 2) / GameUtil.cjkCharWidth;
		textCenterX = boxX + (boxW / 2);

		lineHeight = GameUtil.fontHeight;
		for (int i = 0; i < lineCount; i++) {
			// Rows per line by ceiling division: 9 characters at 8 per line take 2 rows.
			lineRows[i] = lines[i].length() / charsPerLine;
			if (lines[i].length() % charsPerLine != 0) {
				lineRows[i] = lineRows[i] + 1;
			}
		}
		int totalRows = 0;
		for (int i = 0; i < lineCount; i++) {
			totalRows += lineRows[i];
		}

		boxH = GameUtil.fontHeight * 2 + totalRows * lineHeight;

		boxY = (240 - boxH) / 2;
		firstLineY = boxY + GameUtil.fontHeight;
	}

	private final void drawList(Graphics g) {
		UiRenderer.drawRoundBox(g, boxX, boxY, boxW, boxH);

		// 画选项
		int currentY = firstLineY;
		g.setColor(0x000000);
		for (int i = 0; i < lineCount; i++) {
			g.drawString(lines[i], textCenterX, currentY, Graphics.HCENTER
					| Graphics.TOP);
			// Each line reserves as many rows as layoutList counted for it.
			currentY += lineRows[i] * lineHeight;
		}

		// 画选择标记箭头
		int arrowY = 0;
		int rowsBefore = 0;
		for (int i = 0; i < selectedLine + 1; i++) {
			rowsBefore += lineRows[i];
		}
		arrowY = firstLineY + rowsBefore * lineHeight;

		UiRenderer.fontMain.drawFlaggedFrame(g, 2 * GameUtil.cjkCharWidth + boxX, arrowY,
				0x8000001A, 0);
	}

	private final void updateList() {
		int key = GameController.getCurrentKeyCode();
		refreshList();
		switch (key) {
		case 8:
			if (selectedLine < lastLine - 1) {
				selectedLine++;
			} else {
				selectedLine = 0;
			}
			break;
		case 4:
			if (selectedLine > 0) {
				selectedLine--;
			} else {
				selectedLine = lastLine - 1;
			}
			break;
		case 16:
			if (!lines[selectedLine].equals("返回")) {
				onSelect(selectedLine);
			} else {
				close();
			}
			break;
		}
		GameController.clearKeyInput();
	}

	/**
	 * 对话框
	 * 
	 * @param title
	 * @param options
	 */
	public void show(String title, String[] options) {
		state = 7;
		dialogTitle = title;
		dialogOptions = options;

		dialogLineH = GameUtil.fontHeight + 2;
		// 判断是否带标题
		if (dialogTitle != null) {
			// Titles over 13 chars are split onto two rows, and the height adds those rows.
			// Example: 3 options with a short title give 4*dialogLineH + fontHeight. Without a
			// title, the widest option sets the width the same way.
			dialogW = (title.length() + 2) * GameUtil.cjkCharWidth;
			dialogX = (320 - dialogW) >> 1;

			if (title.length() > 13) {
				dialogH = (options.length + 3) * dialogLineH + GameUtil.fontHeight;
			} else {
				dialogH = (options.length + 1) * dialogLineH + GameUtil.fontHeight;
			}
			dialogY = (240 - dialogH) >> 1;

			// The title starts half a font height below the box top, and the options follow one or
			// two title rows below it.
			titleY = dialogY + (GameUtil.fontHeight / 2);

			if (title.length() > 13) {
				optionsY = titleY + dialogLineH * 2;
			} else {
				optionsY = titleY + dialogLineH;
			}

		} else {
			// Without a title, the box is as wide as the widest option plus 2 CJK cells, and the
			// options start half a font height from the top.
			dialogW = 0;
			for (int i = 0; i < options.length; i++)
				dialogW = Math.max(dialogW, (options[i].length() + 2) * GameUtil.cjkCharWidth);
			dialogX = (320 - dialogW) >> 1;
			dialogH = options.length * dialogLineH + GameUtil.fontHeight;
			dialogY = (240 - dialogH) / 2;
			optionsY = dialogY + (GameUtil.fontHeight / 2);
		}

		optionIndex = 0; // 重置选项索引位置
	}

	private void drawDialog(Graphics g) {
		UiRenderer.drawFramedBox(g, dialogX, dialogY, dialogW, dialogH);

		// 画标题
		if (dialogTitle != null) {
			g.setColor(0x000000);
			if (dialogTitle.length() > 13) {
				// The first 13 characters go on row one and the rest on row two, both centered at
				// x = 160.
				String firstRow = dialogTitle.substring(0, 13);
				String secondRow = dialogTitle.substring(13, dialogTitle.length());
				g.drawString(firstRow, 160, titleY, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString(secondRow, 160, titleY + dialogLineH,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(dialogTitle, 160, titleY, Graphics.TOP
						| Graphics.HCENTER);
			}
		}

		// 画选项
		Alerts.drawOptionList(g, 160, optionsY, dialogOptions, dialogLineH,
				optionIndex, Graphics.TOP | Graphics.HCENTER);

	}

	private void updateDialog() {
		if (GameController.isSpecialKeyPressed()) { // 选择选项
			onSelect(optionIndex);
			GameController.clearKeyInput();
			return;
		} else if (GameController.isConfirmKey()) { // 取消选择
			close();
			GameController.clearKeyInput();
			return;
		}

		int key = GameController.getCurrentKeyCode();
		// The key is saved and input cleared before the switch. Key 4 moves up and key 8 moves
		// down, wrapping past either end.
		GameController.clearKeyInput();
		switch (key) {
		case 4:
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = dialogOptions.length - 1;
			}
			break;
		case 8:
			optionIndex++;
			if (optionIndex > dialogOptions.length - 1) {
				optionIndex = 0;
			}
			break;
		}
	}

	public static final ChoiceBox create(DialogListener listener) {
		// Built on first use; later calls return the same object with only the listener changed.
		if (instance == null) {
			instance = new ChoiceBox();
		}
		instance.setListener(listener);
		return instance;
	}

	public static final ChoiceBox obtain(DialogListener listener) {
		return create(listener);
	}

	public void draw(Graphics g) {
		paint(g);
	}

	public void ask(String title, String[] options) {
		show(title, options);
	}

	/**
	 * 绘制选项(多选框和图标)
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param names
	 * @param quantities
	 * @param images
	 * @param rowHeight
	 * @param selected
	 */
	public void drawMenu(Graphics g, int x, int y, int w, String[] names,
			String[] quantities, int[] images, int rowHeight, int selected) {
		switch (state) {
		case 2:
		case 3:
			// 画选择条
			if (!choiceList.isEmpty()) {
				// The highlight bar sits getSelectionOffset rows below y, one itemHeight per row.
				g.setColor(0x65d2bd);
				g.fillRect(x + 1, y + choiceList.itemHeight
						* choiceList.getSelectionOffset(), w,
						choiceList.itemHeight);
			}
			// 画选项
			UiRenderer.drawCheckList(g, x + 23, y, names, rowHeight,
					(choiceList.getCurrentPage() - 1) * choiceList.getPageSize(),
					Graphics.TOP | Graphics.LEFT, enabledFlags);
			// Names and quantities both receive the current page's first index, (page - 1) *
			// pageSize, plus enabledFlags; page 2 at 5 per page gives 5. Quantities are
			// right-aligned one CJK cell in from the right edge.
			UiRenderer.drawCheckList(g, x + w - GameUtil.cjkCharWidth, y, quantities,
					rowHeight, (choiceList.getCurrentPage() - 1)
							* choiceList.getPageSize(), Graphics.TOP
							| Graphics.RIGHT, enabledFlags);
			// Icons sit at x + 2, left of the names drawn from x + 23.
			UiRenderer.drawIconList(g, x + 2, y + 1, rowHeight, images);
			break;
		}
	}

	private void initGauge() {
		gaugeW = 140;
		gaugeH = 40;
		// A 140x40 box centered on screen lands at (90, 100).
		gaugeX = (320 - gaugeW) / 2;
		gaugeY = (240 - gaugeH) / 2;

		gaugeFullW = UiRenderer.fontMain.getFrameWidth(121) - 6;
	}

	public void open() {
		state = 6;
		if (GameUtil.isSoundOn()) {
			volume = GameUtil.getVolume();
		} else {
			volume = 0;
		}
		// Volume runs from 0 to 80 and the fill scales linearly: volume 40 with gaugeFullW 100
		// gives 50.
		gaugeFill = gaugeFullW * volume / 80;
	}

	private void drawVolume(Graphics g) {
		// 画窗口
		UiRenderer.drawFramedBox(g, gaugeX, gaugeY, gaugeW, gaugeH);

		UiRenderer.fontMain.drawFrame(g, gaugeX + gaugeW / 2, gaugeY + gaugeH / 2, 121,
				Graphics.HCENTER | Graphics.TOP);

		UiRenderer.fontMain.drawFrame(g, gaugeX + 5, gaugeY + gaugeH / 2, 122,
				Graphics.LEFT | Graphics.VCENTER);
		UiRenderer.fontMain.drawFrame(g, gaugeX + gaugeW - 5, gaugeY + gaugeH / 2, 123,
				Graphics.RIGHT | Graphics.VCENTER);

		// The marker is drawn at the left end of the centered gauge frame plus gaugeFill.
		UiRenderer.fontMain.drawFrame(g, gaugeX + (gaugeW - UiRenderer.fontMain.getFrameWidth(121))
				/ 2 + gaugeFill, gaugeY + gaugeH / 2, 27, Graphics.LEFT
				| Graphics.VCENTER);
	}

	private void updateVolume() {

		// Either the confirm key or the special key ends the gauge with onSelect(0); each step has
		// already applied the volume.
		if (GameController.isConfirmKey()
				|| GameController.isSpecialKeyPressed()) {
			onSelect(0);
			GameController.clearKeyInput();
			return;
		}

		int key = GameController.getCurrentKeyCode();
		GameController.clearKeyInput();
		// Keys 1 and 2 change the volume by 20 within 0 to 80. The fill moves a quarter of
		// gaugeFullW only when no clamp occurred, so going from 0 to 80 takes four steps.
		switch (key) {
		case 1:
			volume -= 20;
			if (volume < 0) {
				volume = 0;
			} else {
				gaugeFill -= gaugeFullW / 4;
			}
			GameUtil.setVolume(volume);
			break;
		case 2:
			volume += 20;
			if (volume > 80) {
				volume = 80;
			} else {
				gaugeFill += gaugeFullW / 4;
			}
			GameUtil.setVolume(volume);
			break;
		}
	}

}
