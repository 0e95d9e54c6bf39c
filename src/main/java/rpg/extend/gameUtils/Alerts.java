/*
 * Static helpers for a 320x240 screen: fixed-width text grids, scrolling text boxes, option lists,
 * dividers and save slots. stripHighlightMarks removes ‘ and ’ marks and records in quoteIndexes
 * which characters lay between them. drawHighlightedText colors exactly those positions, so the
 * strip must run on the text before it is drawn. saveSlot and loadSlot pass PlayerData through
 * in-memory byte streams to SaveSlotStore records, and readSlot fills the per-slot summary arrays.
 * drawText and scrollTextFinished share scrollOffset, which reset zeroes.
 */
package rpg.extend.gameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import rpg.basic.actor.Actor;
import rpg.basic.util.GameUtil;
import rpg.extend.game.BattleConfig;
import rpg.extend.game.GameController;
import rpg.extend.game.GameMenu;
import rpg.extend.game.PlayerData;

public class Alerts {

	/**
	 * Not cleared at the start of stripHighlightMarks, so a string that ends inside an open ‘
	 * makes the next string start highlighted.
	 */
	public static boolean quoteOpen = false;
	/**
	 * Holds positions in the stripped text as decimal Strings, which is why lookups build the key
	 * with String.valueOf.
	 */
	public static Vector quoteIndexes = new Vector();
	private static SaveSlotStore saveStore = new SaveSlotStore();

	/**
	 * Summary arrays for save slots 0 and 1.
	 */
	public static boolean[][] slotParty = new boolean[2][4];
	public static int[] slotPlace = new int[2];
	public static int[] slotHours = new int[2];
	public static int[] slotMinutes = new int[2];
	public static int[] slotRank = new int[2];
	/**
	 * Pixels the text has moved up from its start position at the bottom of the box.
	 */
	private static int scrollOffset;
	static {
		scrollOffset = GameUtil.fontHeight;
	}
	/**
	 * Only ever grows by 3 or drops to 0 below, so the %3 test passes on each call and the text
	 * moves one pixel per frame.
	 */
	static int scrollTick = 0;

	/**
	 * 画圆形文本框
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param color
	 */
	public final static void fillColorRect(Graphics g, int x, int y, int w,
			int h, int color) {
		g.setColor(color); // fillrectcolor
		// Arcs of w/3 give a corner radius of w/6. The fillRect then covers everything from y +
		// w/6 down, squaring the bottom corners so only the top ones stay round (w = 60: 20-pixel
		// arcs, rect from y + 10).
		g.fillRoundRect(x, y, w, h, w / 3, w / 3);
		g.fillRect(x, y + w / 6, w, h - w / 6);
	}

	public static String stripHighlightMarks(String s) {
		StringBuffer out = new StringBuffer();
		int offset = 0;
		quoteIndexes.removeAllElements();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ("\u2018".equals(String.valueOf(ch))) { // ‘
				offset++;
				quoteOpen = true;
			} else if ("\u2019".equals(String.valueOf(ch))) { // ’
				offset++;
				quoteOpen = false;
			} else {
				out.append(ch);
				if (quoteOpen) {
					// offset counts the quote marks removed so far, so i - offset is the
					// character's position in the output. Example: in "a‘bc’", b (i = 2) is stored
					// as 1 and c as 2.
					quoteIndexes.addElement(String.valueOf(i - offset));
				}
			}
		}
		return out.toString();
	}

	public static final boolean drawHighlightedText(Graphics graphics,
			int fromX, int fromY, int dX, int dY, String text, int maxChars,
			int perRow, int basecolor, int page) {
		// Each page holds two rows of perRow characters, so offset maps this page's characters
		// back to stripped-string indexes. Example: perRow 10 and page 1 give offset 20, so i = 0
		// is looked up as 20.
		int offset = page * perRow * 2;
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(basecolor);
		int length = text.length();
		int end = maxChars < length ? maxChars : length;

		int x = fromX;
		int y = fromY;

		for (int i = 0; i < end; i++) {
			if (quoteIndexes.contains(String.valueOf(i + offset))) {
				graphics.setColor(0xfc8c04); 
			} else {
				graphics.setColor(basecolor);
			}
			char ch = text.charAt(i);
			// Each character is centered in a cell dX wide: x plus half the cell's unused width.
			graphics.drawChar(ch, x + ((dX - graphics.getFont().charWidth(ch))
					>> 1), y, Graphics.TOP | Graphics.LEFT);

			if ((i + 1) % perRow == 0) {
				x = fromX;
				y += dY;
			} else {
				x += dX;
			}
		}
		return (end >= length);
	}

	/**
	 * Exceptions are only printed; the slot cards are then re-read from the store, so a failed
	 * save does not look saved.
	 */
	public final static void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The whole player state is written into a memory buffer first, and only the finished
			// byte array goes to the store.
			PlayerData.getInstance().save(dos, slot);

			// 保存数据
			saveStore.saveRecord(bos.toByteArray(), slot);

			bos.close();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameController.getInstance().scene.loadSlotStates();
	}

	/**
	 * An empty slot resets the game state and returns false. A slot whose load throws returns
	 * false, and the caller starts a new game.
	 */
	public final static boolean loadSlot(int slot) {
		try {
			if (!GameMenu.isSlotSaved(slot)) {
				resetGameState();
				return false;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(saveStore
					.loadRecord(slot));
			DataInputStream dis = new DataInputStream(bis);
			// 读取数据
			PlayerData.getInstance().load(dis);
			bis.close();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads the slot header in a fixed order: one boolean per slotParty entry, an int, then three
	 * signed bytes. This must match the writer's order. Returns false when reading fails.
	 */
	public final static boolean readSlot(int slot) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(saveStore
					.loadRecord(slot));
			DataInputStream dis = new DataInputStream(bis);
			for (int i = 0; i < slotParty[slot].length; i++)
				slotParty[slot][i] = dis.readBoolean();
			slotPlace[slot] = dis.readInt();
			// readByte is signed, so each of these three fields reads back in the range -128 to
			// 127.
			slotHours[slot] = dis.readByte();
			slotMinutes[slot] = dis.readByte();
			slotRank[slot] = dis.readByte();
			bis.close();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * party may hold at most slotParty[slot].length (4) entries.
	 */
	public static void setSlotData(int slot, boolean[] party, int placeId,
			int hours, int minutes, int rank) {
		// Entries past party.length keep whatever the slot held before.
		for (int i = 0; i < party.length; i++)
			slotParty[slot][i] = party[i];
		slotPlace[slot] = placeId;
		slotHours[slot] = hours;
		slotMinutes[slot] = minutes;
		slotRank[slot] = rank;
	}

	/**
	 * 重置游戏信息
	 */
	public final static void resetGameState() {
		PlayerData.getInstance().reset(); // 重置游戏信息
		BattleConfig.clearInfo();
		BattleConfig.initInfo();
		Actor.paused = false;
	}

	/**
	 * 有无存档
	 * 
	 * @param slot
	 * @return
	 */
	public final static boolean hasSlot(int slot) {
		return saveStore.getRecordCount(slot) > 0;
	}

	/**
	 * 画居中文本
	 * 
	 * @param graphics
	 * @param text
	 * @param fromX
	 * @param fromY
	 * @param dX
	 * @param dY
	 * @param perRow
	 * @param color
	 * @return
	 */
	public final static boolean drawCenteredText(Graphics graphics,
			String text, int fromX, int fromY, int dX, int dY, int perRow,
			int color) {
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(color);
		int length = text.length();
		// end always equals length here, so every character is drawn and the method always returns
		// true.
		int end = text.length() < length ? text.length() : length;

		int x = fromX;
		int y = fromY;

		for (int i = 0; i < end; i++) {
			char ch = text.charAt(i);
			graphics.setColor(color);
			graphics.drawChar(ch, x + ((dX - graphics.getFont().charWidth(ch))
					>> 1), y, Graphics.TOP | Graphics.LEFT);

			if ((i + 1) % perRow == 0) {
				x = fromX;
				y += dY;
			} else {
				x += dX;
			}
		}
		return (end >= length);
	}

	public static void reset() {
		scrollOffset = 0;
	}

	public static void drawText(Graphics g, String s, int x, int y,
			int h, int color) {
		int lineH = GameUtil.fontHeight;
		// Equal margins of x on both sides: x = 20 leaves 280 pixels, which splitText fills with
		// at most 280 / cjkCharWidth characters per line.
		int maxW = 320 - (x << 1);
		int maxLen = maxW / GameUtil.cjkCharWidth;
		String[] lines = GameUtil.splitText(s, maxLen);

		int count = lines.length;
		int visibleLines = h / lineH;
		if (count <= visibleLines) {
			scrollOffset = visibleLines * lineH;
		}

		g.setClip(x - 5, y, 320 - x * 2 + 10, h);
		for (int i = 0; i < count; i++) {
			g.setColor(color);
			g.drawString(lines[i], x, y + h + i * lineH - scrollOffset,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 320, 240);
		if (count > visibleLines) {
			if (scrollTick % 3 == 0) {
				scrollOffset++;
				scrollTick = 0;
			}

			// Once the offset passes the height of all lines plus the box height, the last line
			// has left the top edge and the text restarts just below the bottom. Example: 6 lines
			// of 15 in a 60-pixel box wrap after 150.
			if (scrollOffset > lineH * count + h) {
				scrollOffset = 1;
			}
			scrollTick += 3;
		}
	}

	/**
	 * Scrolls like drawText but never wraps. It returns true once the text has scrolled
	 * past, and keeps the offset, so call reset before the next text.
	 */
	public static boolean scrollTextFinished(Graphics g, String s, int x, int y,
			int h, int color) {
		int lineH = GameUtil.fontHeight;
		int maxW = 320 - (x << 1);
		int maxLen = maxW / GameUtil.cjkCharWidth;
		String[] lines = GameUtil.splitText(s, maxLen);

		int count = lines.length;

		g.setClip(x - 5, y, 320 - x * 2 + 10, h);
		for (int i = 0; i < count; i++) {
			g.setColor(color);
			g.drawString(lines[i], x, y + h + i * lineH - scrollOffset,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 320, 240);

		if (scrollTick % 3 == 0) {
			scrollOffset++;
			scrollTick = 0;
		}

		if (scrollOffset > lineH * count + h) {
			return true;
		}
		scrollTick += 3;
		return false;
	}

	public static void drawOptionList(Graphics g, int x, int y, String[] options,
			int lineH, int index, int anchor) {
		for (int i = 0; i < options.length; i++) {
			// Only the entry at index is drawn outlined in red on white; an index outside the
			// array leaves every entry plain black.
			if (i == index) {
				GameUtil.drawOutlinedText(g, options[i], x, y + i
						* lineH, anchor, 0xff0033, 0xffffff);
			} else {
				g.setColor(0x000000);
				g.drawString(options[i], x, y + i * lineH, anchor);
			}
		}
	}

	/**
	 * 初始化默认参数
	 */
	public static void initDefaults() {
		GameUtil.setFillColor(0, 50);
	}

	/**
	 * 画分隔栏
	 * 
	 * @param g
	 * @param y
	 * @param h
	 */
	public static void drawDivider(Graphics g, int y, int h) {
		GameUtil.drawBufferRegion(g, 0, y, 320, h);
		g.setColor(0x86f2cc);
		g.drawLine(0, y, 320, y);
		g.setColor(0x86f2cc);
		g.drawLine(0, y + h - 1, 320, y + h - 1);
	}

}
