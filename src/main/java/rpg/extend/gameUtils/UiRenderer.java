/*
 * Static drawing helpers for a 320x240 menu interface built on MIDP Graphics: panels, tab bars,
 * icon rows, scroll bars, gauges, character and save cards, a ring menu, a slider and soft-key
 * hints. Numbers are never drawn as text; drawNumberWithLabels and drawNumberWithFont emit one
 * sprite per digit (base index plus digit) from the right edge leftward, and most numeric widgets
 * funnel into them. Several methods share mutable static state across calls: shakeOffsets,
 * scrollOffset, frameCounter, blinkState and ringPositions, which initRing must fill before
 * drawRingMenu runs. Many methods reset the clip to the full 320x240 screen, so a caller's own
 * clip does not survive them.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.actor.Actor;
import rpg.basic.util.GameUtil;
import rpg.extend.game.AnimationPlayer;
import rpg.extend.game.Hero;
import rpg.extend.game.PlayerData;

/**
 * Every drawing method is static; the sprite sets below are fetched once at class initialization
 * and shared by all of them.
 */
public class UiRenderer {
	/**
	 * Main glyph sheet for nearly all icons, digits, frames and arrows drawn here.
	 */
	public static final SpriteSet fontMain = SpriteSet.get(114);
	public static final SpriteSet fontSmall = SpriteSet.get(65);
	public static final SpriteSet iconSet = SpriteSet.get(66);
	public static final SpriteSet fontWide = SpriteSet.get(119);
	public static final SpriteSet fontKey = SpriteSet.get(91);
	
	/**
	 * Parallel to tabIcons (both six entries), so one frameIndex selects a tab's centre icon while
	 * its neighbours index this array for the side arrows.
	 */
	public static final int[] arrowFrames = { 1, 0, 2, 4, 3, 5 };
	/**
	 * Centre icon per tab position, indexed directly by drawTabBar's frameIndex, so that index
	 * must stay within 0..5.
	 */
	public static final int[] tabIcons = { 52, 53, 54, 55, 56, 57 };
	public static final int[] slotIcons = { 72, 73, 74 };
	public static final int[] slotIconsAlt = { 72, 73, 74 };
	/**
	 * Per-label horizontal nudge for drawSlotLabels; entries are zero between calls because the
	 * shaken slot is reset before the method returns.
	 */
	private static int[] shakeOffsets = new int[6];

	/**
	 * One row per frameSet in drawSlotLabels; the five columns feed the five label positions in
	 * order, so frameSet must be 0..3.
	 */
	private static int[][] labelFrames = {
		{ 7, 19, 22, 20, 10 },
		{ 6, 18, 9, 20, 10 },
		{ 8, 18, 9, 20, 10 },
		{ 7, 18, 9, 20, 10 }
	};
	
	/**
	 * Indexed by a hero's base value in drawCharacterCard and drawPortraitCard, so that value must
	 * be 0..3.
	 */
	public static int[] statusIcons = { 46, 51, 50, 71 };
	/**
	 * Horizontal scroll in pixels for drawScrollingText; one shared counter, so two scrolling
	 * texts drawn in the same frame advance it twice.
	 */
	public static int scrollOffset = 0;
	/**
	 * Top-left positions of ring menu icons, built once by initRing and read by drawRingMenu; null
	 * until initRing runs.
	 */
	public static int[][] ringPositions; 


	/**
	 * Ring icons in ring order; drawRingMenu indexes this by ring position, so the ring may hold
	 * at most five entries.
	 */
	public static final int[] menuIcons = { 32, 30, 25, 29, 31 };

	/**
	 * Two overlay glyphs per ring entry, parallel to menuIcons and indexed by the selected ring
	 * index.
	 */
	public static final int[][] menuOverlayIcons = { 
		{ 66, 67 }, 
		{ 64, 65 }, 
		{ 58, 59 }, 
		{ 62, 63 }, 
		{ 60, 61 }
    };
    
    private static AnimationPlayer animator = new AnimationPlayer(0, Animation.get(114)); 


	/**
	 * One six-colour row per stat bar in drawStatBars (row i for bar i), each colour painting one
	 * pixel line of the fill; row 1 is also the fill palette of drawGaugeBarsPlain.
	 */
	public static int[][] barColors = {  
		{ 16711684, 16362934, 15690496, 15690496, 16711684, 13172739 },
		{ 35839, 60927, 48383, 48383, 27903, 16053 },
		{ 11823360, 16776704, 16776704, 14135040, 11823360, 10370816 },
	}; 
	
    /**
     * Spacing used by drawStatBars: each row is rowHeight tall plus rowGap below it, so rows start
     * at y, y+11, y+22.
     */
    private  static int rowGap = 1;
    private  static int rowHeight = 10;
    
    static int[] cursorFrames = { 109, 111, 110 };
    
    static int[] cursorFramesAlt = { 106, 107, 108 };
    
	/**
	 * Colour per pixel line for the unfilled part of a gauge; barBottomColors holds the filled
	 * part, and both have six entries so gauges are six lines tall.
	 */
	public static int[] barTopColors = { 11909055, 11909055, 9674142, 9674142, 6711923, 6711923 }; // 配色表
	public static int[] barBottomColors = { 16275791, 16275791, 13511714, 13511714, 10753809, 10753809 };
	/**
	 * Shared pulse counter for drawBlinkFrame, cycling 0..50.
	 */
	private static int frameCounter = 0;
	private int stateValue = 3;
	
	private static SpriteSet sliderFont; 
	private static int sliderLength; 
	private static int sliderStep;  
	private static int sliderX;     
	private static int sliderY;  
	private static AnimationPlayer sliderKnob;

	public UiRenderer() {
		init();
	}

	private void init() {}

	// 在区域右下角绘制两个图标
	public static final void drawCornerIcons(Graphics g, int x, int y, int w, int h) {
		// Clips to the target area so the right/bottom anchored glyphs cannot spill outside it;
		// the second glyph sits one 'D' glyph width left of the first.
		g.setClip(x, y, w, h);
		fontMain.draw(g, x + w, y + h, 68, Graphics.BOTTOM | Graphics.RIGHT);
		fontMain.draw(g, x + w - fontMain.charWidth('D'), y + h,
				69, Graphics.BOTTOM | Graphics.RIGHT);
		// Restores the full-screen clip rather than the caller's previous clip.
		g.setClip(0, 0, 320, 240);
	}

	// 标签栏显示
	public static void drawTabBar(Graphics g, int x, int y, int frameIndex, boolean focused) {
		int paddingx=21;
		int offsetx=4;//间距
		int paddingy=5;
		int blockWidth = 49; //框大小
		int blockHeight = 28;
 
		// Wraps around arrowFrames: frameIndex 0 gives prev 5 and next 1, frameIndex 5 gives prev
		// 4 and next 0.
		int prevFrame = (frameIndex > 0) ? (frameIndex - 1) : (arrowFrames.length - 1);
		int nextFrame = (frameIndex < arrowFrames.length - 1) ? (frameIndex + 1) : 0;
		// Only the middle block changes colour with focus; the two side blocks always use the
		// unfocused colour.
		int selectBgColor;
		if(focused){
			selectBgColor = 2899582;
		}else{
			selectBgColor = 11050133;
		}
		// Three 49x28 blocks 4 px apart starting at x+11: x+11, x+64 and x+117.
		Alerts.fillColorRect(g, x + 11, y +paddingy , blockWidth, blockHeight, 11050133);
		Alerts.fillColorRect(g, x + 11 + blockWidth+offsetx, y + paddingy, blockWidth, blockHeight, selectBgColor);
		Alerts.fillColorRect(g, x + 11 + blockWidth * 2+offsetx*2, y +paddingy , blockWidth, blockHeight, 11050133);
		//框以外的左右图标
		fontMain.drawAt(g, x + 2, y + 18, 42, 0);
		fontMain.drawAt(g, x + 174, y + 18, -2147483606, 0);
		//框以内的左中右图标
		fontMain.drawAt(g, x + paddingx, y + paddingy+1, arrowFrames[prevFrame], 0);
		// The centre icon follows frameIndex itself, while the side blocks show the wrapped
		// previous and next arrow frames.
		fontMain.drawAt(g, x + paddingx + blockWidth+1, y + paddingy+6, tabIcons[frameIndex],  0);// 中心主图标
		if(focused){
			drawSpecialIcon(g, x + paddingx + blockWidth * 2+1, y +paddingy+blockHeight,  Graphics.RIGHT | Graphics.BOTTOM);
		}
		fontMain.drawAt(g, x + paddingx + blockWidth * 2 + offsetx*2+2, y +paddingy + 1, arrowFrames[nextFrame], 0);
		g.setClip(0, 0, 320, 240);
	}
 
	/**
	 * Same selectable row as drawIconRow but with fixed slotIcons and narrower 33 px boxes.
	 */
	public static final void drawIconSelector(Graphics g, int x, int y, int selected, boolean focused, boolean blink) {
		drawIconRowWithSelection(g, slotIcons, x, y,33, selected, focused, blink);
	}
    
	public static final void drawIconRow(Graphics g, int[] slotTypes, int x, int y, int selected, boolean focused, boolean blink) {
		drawIconRowWithSelection(g, slotTypes, x, y, 42, selected, focused, blink);
	}
    
	/**
	 * Box i starts at x+11+i*(width+2); only the selected box, and only while focused, gets the
	 * highlight colour. slotTypes must be non-empty because element 0 is read unconditionally.
	 */
	public static void drawIconRowWithSelection(Graphics g, int[] slotTypes, int x, int y, int width, int selected, boolean focused,
			boolean blink) {
		int paddingx=14;
		int offsetx=2;
		int paddingy=9;
		int blockHeight=16;
         
		// With width 42, boxes start at x+11, x+55 and x+99.
		for (int i = 0; i < slotTypes.length; i++) { //  槽位框
			if (i == selected && focused) {
				Alerts.fillColorRect(g, x + 11 + width * i + offsetx * i, y + paddingy, width,blockHeight, 2899582);
			} else {
				Alerts.fillColorRect(g, x + 11 + width * i + offsetx * i, y + paddingy, width, blockHeight, 11050133);
			}
		}   
		

		// At most the first three icons are drawn even if slotTypes is longer; the box loop above
		// covers every entry.
		fontMain.drawAt(g, x + paddingx, y + paddingy +1, slotTypes[0], 0);// icon
		if (slotTypes.length > 1) {	
			fontMain.drawAt(g, x + paddingx + width + offsetx, y + paddingy +1, slotTypes[1], 0);
		}
		if (slotTypes.length > 2) {	
			fontMain.drawAt(g, x + paddingx + width*2+offsetx+offsetx*2, y + paddingy+1, slotTypes[2], 0);
		}
		
		// The marker glyph is anchored at the bottom-right corner of the selected box and appears
		// only when blink and focused are both true, so toggling blink per frame makes it flash.
		for (int i = 0; i < slotTypes.length; i++) {
			if (i == selected && blink && focused) {
				drawSpecialIcon(g, x + 11 + width * i + offsetx * i + width, y +paddingy+blockHeight,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
		// Drawing ends with a full-screen clip whatever clip the caller had.
		g.setClip(0, 0, 320, 240);
	}

	// 显示滚动条
	public static void drawScrollBar(Graphics g, int x, int y, int height, int page, int pageCount) {
		// Zero or negative page counts draw nothing, which also keeps the division below from ever
		// seeing zero.
		if (pageCount <= 0) {
			return;
		}
		// Both values are dropped by one so the last position lands at the bottom of the track.
		// With pageCount 5, page 1..5 becomes 0..4 over 4 steps. With pageCount 1
		// nothing is decremented, so the divisor stays 1.
		if (pageCount > 1) {
			page--;
			pageCount--;
		}
        
		// The clip is reset before drawing, so the bar is never clipped by the caller's area.
		g.setClip(0, 0, 320, 240);
		
		g.setColor(2899582); //  滚动条框体
		g.fillRoundRect(x, y, 11, height, 12, 12);
		g.fillRect(x, y, 5, height);
		g.setColor(16772040); 
		g.drawRect(x + 2, y + 9, 6, height - 19);
		g.setColor(11050133);
		g.fillRect(x + 3, y + 10, 5, height - 20);
         
		fontMain.drawAt(g, x + 2, y + 2, 41, 0);
		fontMain.drawAt(g, x + 2, y + height - 2, 1073741865, 0);
		
		// Thumb travel is the track length (height-19) minus the thumb glyph height. Example:
		// pageCount 5 and page 3 become 4 and 2, so the thumb sits halfway down that travel.
		fontMain.drawAt(g, x + 2, y + 9+ page * (height - 19-fontMain.charHeight(27))/ pageCount, 27, 0);// 中间滑动滑块				
	}

	//显示进度行
	public static void drawProgressRow(Graphics g, int x, int y, int width, int height, int currentValue, int maxValue,int labelCode) {
		// Separator 100 equals 'd', which makes drawTitledBar also draw a gauge when labelCode is
		// 45 or 49.
		drawTitledBar(g, x, y, width, height, currentValue, maxValue, labelCode, 100, 11511716, 0);
	}

	/**
	 * delta is passed as the maximum, and drawNumberWithLabels drops its sign, so delta -5 shows
	 * as 5 next to the 'u' separator frame.
	 */
	public static void drawArrowBar(Graphics g, int x, int y, int width, int height, int currentValue, int delta,int labelCode) {
		// A positive delta selects the 't' label and a negative one selects 'u'. Zero falls
		// back to a plain value with no maximum.
		if (delta > 0) {
			drawTitledBar(g, x, y, width, height, currentValue, delta, labelCode, 't', 11511716, 0);
		} else {
			if (delta == 0) {
				drawValueBar(g, x, y, width, height, currentValue, labelCode, 11511716, 0);
			} else {
				// 't' is 116 and 'u' is 117 as char values, so neither enables the gauge branch in
				// drawTitledBar.
				drawTitledBar(g, x, y, width, height, currentValue, delta, labelCode, 'u', 11511716, 0);
			}
		}
	}

	//一横排，ICON格和值
	public static void drawSimpleBar(Graphics g, int x, int y, int width, int height, int value, int labelCode) {
		drawValueBar(g, x, y, width, height, value, labelCode, 11511716, 0);
	}

	//一横排，ICON格和值
	public static void drawLabeledLine(Graphics g, int x, int y, int width, int height, String text, int labelCode) {
		// Text variant of drawSimpleBar: the right side shows a string instead of sprite digits.
		drawLabeledValueLine(g, x, y, width, height, text, labelCode, 11511716, 0);
	}

	/**
	 * Layout shared by the bar helpers: a 32 px coloured cell for the label icon, an underline
	 * across the full width, and the value right-aligned at x+width.
	 */
	public static void drawLabeledValueLine(Graphics g, int x, int y, int width, int height, String text, int labelCode, int bgColor,
			int textColor) {
		Alerts.fillColorRect(g, x, y, 32, height, bgColor);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);		
		g.setColor(0);
		// The string is top-anchored 2 px above y, with its right edge on the underline's end.
		g.drawString(text, x + width, y - 2, Graphics.RIGHT | Graphics.TOP);
		fontMain.draw(g, x + 3, y + height - 1, labelCode, Graphics.BOTTOM
				| Graphics.LEFT);// icon
	}

	/**
	 * The value is drawn right-aligned with main-font digits starting at base sprite 76.
	 */
	public static void drawValueBar(Graphics g, int x, int y, int width, int height, int value, int labelCode, int bgColor, int textColor) {
		Alerts.fillColorRect(g, x, y, 32, height, bgColor);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);		
		g.setColor(textColor);
		// Values below 9999 are right-aligned at three quarters of the width, larger ones at the
		// right edge; with width 80 that is x+60 versus x+80.
		if (value < 9999) {
			drawSmallNumber(g, x + width * 3 / 4, y + height / 2, value);
		} else {
			drawSmallNumber(g, x + width, y + height / 2, value);
		}		 
		fontMain.draw(g, x + 3, y + height - 1, labelCode, Graphics.BOTTOM | Graphics.LEFT);// icon
	}

	/**
	 * separatorFrame is both the sprite drawn between value and maximum and the switch for a
	 * gauge: only 'd' (100) with labelCode 49 or 45 adds one, starting at x+33 just right of the
	 * 32 px label cell.
	 */
	public static void drawTitledBar(Graphics g, int x, int y, int width, int height, int value, int maxValue, int labelCode, int separatorFrame, int bgColor,int textColor) {
		Alerts.fillColorRect(g, x, y, 32, height, bgColor);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);	
		
		// The two label codes choose the gauge palette: 49 uses barBottomColors, 45 uses
		// barColors[1].
		if (separatorFrame == 'd') {
			if (labelCode == 49) {
				drawGaugeBars(g, x + 33, y + height / 2, width - 33, 0,value, maxValue);
			} else if (labelCode == 45) {
				drawGaugeBarsPlain(g, x + 33, y + height / 2, width - 33, 0,value, maxValue);
			}
		}
		 
		// Reads "value separator maximum" from left to right, ending at x+width.
		drawNumberWithLabels(g, x + width, y + height / 2, value,maxValue, 76,  separatorFrame);
		fontMain.draw(g, x + 3, y + height - 1, labelCode, Graphics.BOTTOM | Graphics.LEFT);// icon
	}
  
	// 绘制五个标签，指定的一项临时偏移5像素
	public static void drawSlotLabels(Graphics g, int x, int y, int width, int height, int shakenIndex, int frameSet) {
		// The chosen label is shifted 5 px for this call only and reset at the end, giving a
		// one-frame shake when the caller passes an index for a single frame; -1 means no shake.
		if (shakenIndex != -1) {
			shakeOffsets[shakenIndex] = 5;
		}
		// Labels 0..2 form a left column at thirds of the height and move right when shaken;
		// labels 3 and 4 sit 50 px to the right and move left, because their offset is subtracted.
		fontMain.drawAt(g, x + shakeOffsets[0], y, 16, 0);
		fontMain.drawAt(g, x + shakeOffsets[1], y + height / 3 + 1, 16, 0);
		fontMain.drawAt(g, x + shakeOffsets[2], y + height * 2 / 3 + 1, 16, 0);
		// The background glyph 16 goes under each label first, so the label frames drawn
		// afterwards sit on top of it.
		fontMain.drawAt(g, x - shakeOffsets[3] + 50, y, 16, 0);
		fontMain.drawAt(g, x - shakeOffsets[4] + 50, y + height / 3 + 1, 16, 0);
		fontMain.drawAt(g, x + shakeOffsets[0] + 1, y + 1, labelFrames[frameSet][0], 0);
		fontMain.drawAt(g, x + shakeOffsets[1] + 1, y + height / 3 + 1, labelFrames[frameSet][1], 0);
		fontMain.drawAt(g, x + shakeOffsets[2] + 1, y + height * 2 / 3 + 1, labelFrames[frameSet][2], 0);
		fontMain.drawAt(g, x - shakeOffsets[3] + 51, y + 1, labelFrames[frameSet][3], 0);
		fontMain.drawAt(g, x - shakeOffsets[4] + 50, y + height / 3 + 1, labelFrames[frameSet][4], 0);
		// Resetting here keeps every shakeOffsets entry at zero between calls.
		if (shakenIndex != -1) {
			shakeOffsets[shakenIndex] = 0;
		}
	}

	/**
	 * Draws a header strip 8 px tall inside a rounded outline, with page over pageCount 20 px left
	 * of the right edge.
	 */
	public static void drawHeaderBox(Graphics g, int x, int y, int width, int height, int page, int pageCount) {
		g.setColor(11050133);
		g.fillRoundRect(x, y, width, 8, 12, 12);
		// Refills the lower half of the strip so only its top corners stay rounded.
		g.fillRect(x, y + 4, width, 4);
		g.setColor(2899582);
		g.drawRoundRect(x, y, width, height, 12, 12);
		// Uses drawNumber, so the pair is drawn with digit base 86 and separator 102.
		drawNumber(g, x + width - 20, y + 2, page, pageCount);
	}

	/**
	 * Plain filled rounded box with outline; it draws no corner icons, unlike drawPanel and
	 * drawFramedBox.
	 */
	public static void drawRoundBox(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, 320, 240);
		g.setColor(16772040);
		g.fillRoundRect(x, y, width, height, 12, 12);
		g.setColor(2899582);
		g.drawRoundRect(x, y, width, height, 12, 12);
	}

	/**
	 * Shrinks the area by 2 px on each side before drawing the framed box.
	 */
	public static void drawSlotBox(Graphics g, int x, int y, int width, int height, int side) {
		x+=2;
		width-=4;
		// The outer border drawn by drawFramedBox extends 3 px beyond the shrunken area, so it
		// lands 1 px outside the original x and width.
		drawFramedBox(g, x, y, width, height);
		g.setColor(2899582);
	}
 
	/**
	 * Order matters: the outer border fill first, then the background over it, then the corner
	 * icons, and the inner outline last so nothing covers it.
	 */
	public static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, 320, 240);
		g.setColor(11577248); 	//板外框色
		// Grows the rounded rect by 3 px on every side, which leaves a 3 px visible border around
		// the background.
		g.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 12, 12);
		g.setColor(16772040); //板背景色
		g.fillRoundRect(x, y, width, height, 12, 12);			 
		// Corner icons are placed inside an area inset 10 px horizontally and 5 px from the top,
		// ending 7 px above the bottom.
		drawCornerIcons(g, x+10, y+5, width-20, height-12);
		g.setColor(11577248); //板子中心框颜色
		// The inner outline stops 7 px above the bottom edge (4 px inset plus height-11), which
		// leaves room for the corner icons.
		g.drawRoundRect(x + 4, y + 4, width - 8, height-11, 12, 12);
	}

	// 圆角矩形面板
	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		// Same fill and outline as drawRoundBox, plus the corner icons.
		g.setClip(0, 0, 320, 240);
		g.setColor(16772040);
		g.fillRoundRect(x, y, width, height, 12, 12);
		g.setColor(2899582);
		g.drawRoundRect(x, y, width, height, 12, 12);
		// The icon area ends 20 px above the panel bottom, so the icons sit above the lower band.
		drawCornerIcons(g, x, y, width, height-20);
	}
	
	//外框 没填充背景
	public static void drawRoundOutline(Graphics g, int x, int y, int width, int height) {  
		g.setColor(2899582); 
		g.drawRoundRect(x, y, width, height, 12, 12);
	}

	/**
	 * Footer band 10 px tall along the bottom edge, showing the player's gold centred and two
	 * optional side glyphs.
	 */
	public static void drawFooterBox(Graphics g, int x, int y, int width, int height, boolean showIcon) {
		g.setColor(11511716);
		g.fillRoundRect(x, y + height - 10, width, 10, 16, 16);
		// Squares off the top half of the band so only its bottom corners follow the rounded
		// outline.
		g.fillRect(x, y + height - 10, width, 5);

		fontMain.drawAt(g, x + width / 2 + 3, y + height - 9, 40, 0);
		// Gold is read from the PlayerData singleton on every draw and right-aligned 5 px left of
		// the centre glyph.
		drawSmallNumber(g, x + width / 2 - 5, y + height - 8, PlayerData.getInstance().getGold());
		if (showIcon) {
			fontMain.drawAt(g, x + width - 16, y + height - 10, 130, 0);
			fontMain.drawAt(g, x + 10, y + height - 10, 129, 0);
		}
		g.setColor(2899582); 		
		g.drawRoundRect(x, y, width, height, 16, 16);
	}
 
	//人物画像框 
	public static void drawCharacterCard(Graphics g, int x, int y, int width, int height, Actor actor, Hero hero, boolean selected) {
		// The portrait is a square with side height on the left; everything else is laid out to
		// the right of it.
		int radius = 12;
		// Bar length leaves room for the portrait and margins; width 150 and height 48 give 90 px.
		int barWidth=width-height-12;
		int borderColor = selected ? 5135763 : 11050133;
		int fillColor = 	selected ? 12706499 : 16772040;
		int offsetx=10;
		int tagWidth=width / 2-11;
		
		g.setClip(0, 0, 320, 240);
		// Name tag strip above the stat panel: one third of the height tall, starting 5 px right
		// of the portrait.
		Alerts.fillColorRect(g, x + height + 5, y, tagWidth, height/3, borderColor);
	
		g.setColor(fillColor);
		g.fillRoundRect(x, y, height, height, radius, radius);  //角色图片框
		g.setColor(borderColor);
		g.drawRoundRect(x, y, height, height, radius, radius);	//角色图片框外框
		
		g.setColor(fillColor); 
		g.fillRoundRect(x + height-offsetx, y+height/3,  width - height+offsetx, height*2/3+1, radius, radius);
		g.setColor(borderColor);
		g.drawRoundRect(x + height-offsetx, y+height/3,  width - height+offsetx, height*2/3+1, radius, radius);
		g.setColor(fillColor); 
		// Covers the seam where the rounded stat panel overlaps the portrait's right edge, so the
		// two read as one shape.
		g.fillRect(x + height-11, y+height/3, 11, height*2/3+1);
			
		g.setColor(5135763); // 三个条的框体
		g.fillRoundRect(x + height + 1, y + height/3+3,  width - height-5, 7, 2, 2);
		g.fillRoundRect(x + height + 1, y + height/3+3+8,  width - height-5, 7, 2,  2);
		g.fillRoundRect(x + height + 1, y + height/3+3+8+8,   width - height-5, 7, 2,  2);
 
		g.setColor(9997703);
		g.fillRect(x + height + 4, y + height/3+4, barWidth, 5);
		g.fillRect(x + height + 4, y + height/3+4+8, barWidth, 5);
		g.fillRect(x + height + 4, y + height/3+4+8+8, barWidth, 5);
		
		g.setColor(16671841);
		// Fill lengths are proportional: HP 30 of 60 on a 90 px bar gives 45 px. stats[0] and
		// stats[1] must be nonzero.
		g.fillRect(x + height + 4, y + height/3+4, barWidth* hero.getHp()/ hero.stats[0], 5);
		g.setColor(4220862);
		g.fillRect(x + height + 4, y + height/3+4+8, barWidth* hero.getMp()/ hero.stats[1], 5);
		g.setColor(16038512);
		// The third bar uses a fixed maximum of 100 for the gauge value.
		g.fillRect(x + height + 4, y + height/3+4+8+8, barWidth* hero.getGauge() / 100, 5);
		
		if (actor != null) { //人物 
			// Position is given in fixed point shifted left by 10 bits; + binds tighter than <<,
			// so this is (x+16)<<10 and (y+height-1)<<10.
			actor.setPosition(x + 16 << 10, y + height - 1  << 10); 
			actor.render(g, 0, 0, 0); //人画像
			// Advances the actor's animation once for every card draw, so animation speed follows
			// how often the card is drawn.
			actor.updateMotion();
		}
		
		// statusIcons is indexed by getBaseValue, which must therefore be 0..3.
		fontMain.drawAt(g, x + height + 9, y + 1, statusIcons[hero.getBaseValue()], 0);

        // Only the selected card shows the numeric HP, MP and gauge readouts, right-aligned at the
        // end of each bar.
        if (selected) {
			fontMain.drawAt(g, x, y + 12, -2147483622, 0);
			drawNumber(g, x + barWidth + height, y + height/3+4, hero.getHp(),  hero.stats[0]);
			drawNumber(g, x + barWidth + height, y + height/3+4+8, hero.getMp(),  hero.stats[1]);
			drawNumber(g, x + barWidth + height, y + height/3+4+8+8, hero.getGauge(), 100);
		}		
	}
 
	//存档框每项
	public static void drawSaveSlot(Graphics g, int x, int y, int width, int height, int rank,
			String placeName, int hours, int minutes, boolean selected, boolean hasEntry, boolean[] partyFlags) {
		 
		// Width of the portrait box as 14/23 of the slot; width 230 gives 140.
		int iconSize = width * 14 / 23;
		int radius = 12;
		int borderColor = selected ? 5135763 : 11050133;
		int fillColor = selected ? 12706499 : 16772040;
		
		// Same portrait-plus-panel shape as drawCharacterCard, with a 12 px corner radius.
		g.setColor(fillColor);
		g.fillRoundRect(x, y, iconSize, height, radius, radius); //角色头像框
		g.setColor(borderColor);
		g.drawRoundRect(x, y, iconSize, height, radius, radius); //角色头像框

		g.setColor(fillColor); 
		g.fillRoundRect(x + iconSize-10, y+height/3,  width - iconSize+10, height*2/3, radius, radius);
		g.setColor(borderColor);		
		g.drawRoundRect(x + iconSize-10, y+height/3,  width - iconSize+10, height*2/3, radius, radius);

		g.setColor(fillColor); 
		g.fillRect(x + iconSize-11, y+height/3,  11, height*2/3);
		g.setColor(3422587);

		// An empty slot shows only the placeholder text. Rank, place and play time are drawn only
		// when hasEntry is true.
		if (!hasEntry) { //无存档
			g.drawString("暂无存档",  x + width / 2, y + height,  Graphics.BOTTOM | Graphics.HCENTER);			
            if (selected) {
				fontMain.drawAt(g, x, y+height/2, -2147483622, 0);
			}
		} else {
			Alerts.fillColorRect(g, x + iconSize + 5, y, 37, 16, borderColor);
			// Rank is drawn with the wide font starting at digit sprite 10, right-aligned just
			// before glyph 47.
			drawWideNumber(g, x + iconSize + 22, y, rank, 10); // 等级
			fontMain.draw(g, x + iconSize + 24, y, 47, Graphics.TOP | Graphics.LEFT);
			g.drawString(placeName, x + width, y+height,  Graphics.BOTTOM  | Graphics.RIGHT);

			// Uses the colour set earlier (3422587) as the backdrop for the play time.
			g.fillRect(x + 2, y + height - 11, 23, 7);
			drawNumberAlt(g, x + 23, y+height-11, hours, minutes);

			// Party icons are packed left to right 20 px apart; flags that are false leave no gap.
			// Example: flags {true,false,true} draw icon 0 at x+4 and icon 2 at x+24.
			int iconCount = 0;
			for (int i = 0; i < partyFlags.length; i++) {
				if (partyFlags[i]) {
					// The flag index doubles as the frame in iconSet, so each member keeps its own
					// icon wherever it is packed.
					iconSet.drawAt(g, x + iconCount * 20 + 4, y + 4, i, 0);
					iconCount++;
				}
			}
			if (selected) {
				fontMain.drawAt(g, x, y+height / 2, -2147483622, 0);
			}
		}
	}

	// 右对齐
	public static void drawNumber(Graphics g, int x, int y, int value, int maxValue) {
		// Separator 102, digit base 86; drawNumberAlt differs only in the separator (103).
		drawNumberWithLabels(g, x, y, value, maxValue, 86, 102);
	}

	// 右对齐
	public static void drawNumberAlt(Graphics g, int x, int y, int value, int maxValue) {
		// drawSaveSlot passes hours and minutes here as value and maximum, so the minutes print to
		// the right of the separator.
		drawNumberWithLabels(g, x, y, value, maxValue, 86, 103);
	}
    
	// 从右向左绘制 当前值、分隔符、最大值
	public static void drawNumberWithLabels(Graphics g, int x, int y, int value, int maxValue, int baseSpriteIndex, int separatorFrame) {
		// Signs are dropped, so -7 prints as 7; Integer.MIN_VALUE stays negative after negation
		// and then takes the single-zero branch below.
		if (value < 0) {
			value = -value;
		}
		if (maxValue < 0) {
			maxValue = -maxValue;
		}

		// position counts glyph slots leftward from x, so each glyph's right edge sits at x -
		// position*digitWidth.
		int position = 0;
		// All digits share the width of the base glyph plus 1 px spacing, so the digits are
		// treated as fixed width.
		int digitWidth = fontMain.charWidth(baseSpriteIndex) + 1;

		// A zero maximum still prints a single base glyph, which stands for digit 0.
		if (maxValue <= 0) {
			fontMain.draw(g, x - position * digitWidth, y, baseSpriteIndex,Graphics.TOP | Graphics.RIGHT);
			position++;
		}
		// Maximum digits come out least significant first, which fits the right-to-left placement.
		// Example: max 120 puts 0, 2, 1 at slots 0, 1, 2.
		while (maxValue > 0) {//单个数字显示
			int digit = maxValue % 10;
			maxValue /= 10;
			fontMain.draw(g, x - position * digitWidth, y, baseSpriteIndex + digit,Graphics.TOP | Graphics.RIGHT);
			position++;
		}
 
		// The separator follows in the next slot, slot 3 in the example above.
		fontMain.draw(g, x - position * digitWidth, y, separatorFrame,  Graphics.TOP | Graphics.RIGHT);
		position++;

		// The value then fills the remaining slots; value 45 puts 5 and 4 at slots 4 and 5,
		// reading "45" separator "120".
		if (value <= 0) {
			fontMain.draw(g, x - position * digitWidth, y, baseSpriteIndex,  Graphics.TOP | Graphics.RIGHT);
			position++;
		}
		while (value > 0) {//当前数字显示
			int digit = value % 10;
			value /= 10;
			fontMain.draw(g, x - position * digitWidth, y, baseSpriteIndex + digit, Graphics.TOP | Graphics.RIGHT);
			position++;
		}
	}
    
	/**
	 * Main-font digits starting at base sprite 76, right-aligned at x.
	 */
	public static void drawSmallNumber(Graphics g, int x, int y, int value) {
		drawNumberWithFont(g, fontMain, x, y, value, 76);
	}

	/**
	 * The caller chooses the base sprite; the save slot and portrait card use 10.
	 */
	public static void drawWideNumber(Graphics g, int x, int y, int value,int baseSpriteIndex) {
		drawNumberWithFont(g, fontWide, x, y, value, baseSpriteIndex);
	}

	/**
	 * Places the '(' glyph so its right edge touches x, and the ')' glyph starting at x.
	 */
	public static void drawPairIcons(Graphics g, int x, int y) {
		fontWide.drawAt(g, x - fontWide.charWidth('(') - 0, y, '(', 0);
		fontWide.drawAt(g, x, y, ')', 0);
	}

	/**
	 * Single-number version of the digit loop in drawNumberWithLabels, for any font and base
	 * sprite.
	 */
	public static void drawNumberWithFont(Graphics g, SpriteSet font, int x, int y, int value,int baseSpriteIndex) {
		int position = 0;
		int digitWidth = font.charWidth(baseSpriteIndex) + 1;
		// Zero and negative values both print one base glyph, so negatives show as zero.
		if (value <= 0) {
			font.draw(g, x - position * digitWidth, y, baseSpriteIndex, Graphics.TOP | Graphics.RIGHT);
			position++;
		}
		while (value > 0) {
			int digit = value % 10;
			value /= 10;
			font.draw(g, x - position * digitWidth, y,baseSpriteIndex + digit, Graphics.TOP | Graphics.RIGHT);
			position++;
		}
	}
 
	/**
	 * Fixed 72 px card with a 15 px header band holding the status icon and a rank readout.
	 */
	public static void drawPortraitCard(Graphics g, int x, int y, boolean selected, int baseValue, int rank, Actor actor) {
		int cardSize = 72;
		int cornerRadius = 17;
 
		if (selected) {
			g.setColor(12113602);
		} else {
			g.setColor(11050133);
		}
		g.fillRoundRect(x, y, cardSize, cardSize, cornerRadius, cornerRadius);
 
		g.setColor(5135763);//上面个矩形框
		g.fillRoundRect(x, y, cardSize, 15, cornerRadius, cornerRadius);
		g.fillRect(x, y + 8, cardSize, 7);

		g.setColor(2899582);
		g.drawRoundRect(x, y, cardSize, cardSize, cornerRadius, cornerRadius);
        
		// baseValue indexes statusIcons and must be 0..3.
		fontMain.draw(g, x+2, y+1, statusIcons[baseValue], Graphics.TOP | Graphics.LEFT);
		drawWideNumber(g, x + cardSize - fontMain.charWidth(47)-3, y+2, rank, 10);
		fontMain.draw(g, x+  cardSize-2, y+1, 47, Graphics.TOP | Graphics.RIGHT);
		 
		// actor is required here (no null check) and is rendered at its own current position; the
		// card does not move it.
		actor.render(g, 0, 0, 0); //人画像
		actor.updateMotion();

	    if (selected) {
			drawSpecialIcon(g, x + cardSize, y + cardSize, Graphics.BOTTOM | Graphics.RIGHT);
		}
	
	}

	/**
	 * Call this when the scrolled text changes so the next string starts from the centre.
	 */
	public static void resetScroll() {
		scrollOffset = 0;
	}

	// 滚动字幕
	public static void drawScrollingText(Graphics g, String text, int x, int y, int width) {
		// The clip confines the text to a band from 20 px above y to 10 px below, within the given
		// width.
		g.setClip(x, y - 20, width, 30);
		g.setColor(0);
		// Resets once the text's starting point has moved a whole text width past the left edge,
		// that is when scrollOffset exceeds width/2 plus text length times cjkCharWidth. Example:
		// width 100, 5 characters 12 px wide: reset after 110.
		if (x + width / 2 - scrollOffset < x - text.length() * GameUtil.cjkCharWidth) {
			scrollOffset = 0;
		}else{
			// The two increments move the text 2 px per call.
			scrollOffset++;//文本速度
            scrollOffset++;//文本速度
		}
		g.drawString(text, x + width / 2 - scrollOffset, y,  Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * All rows use the same colour; the selected row is marked by a 2 px right and 1 px down
	 * shift.
	 */
	public static void drawMenuList(Graphics g, int x, int y, String[] labels, int rowHeight,int selectedIndex, int anchor) {
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < labels.length; i++) {
			g.setColor(2899582);
			if (i == selectedIndex) {
				g.drawString(labels[i], x + 2, y + i * rowHeight+1, anchor);
				
				// The selection marker is drawn only for RIGHT|TOP anchored lists, three CJK
				// character widths left of x.
				if (anchor == (Graphics.RIGHT | Graphics.TOP)) {
					drawSpecialIcon( g, x - GameUtil.cjkCharWidth * 3, y + i * rowHeight + GameUtil.fontHeight / 3, anchor);
				}
				 
			} else {
				g.drawString(labels[i], x, y + i * rowHeight, anchor);
			}
		}
	}

	/**
	 * enabledFlags is read at i+dataIndexOffset so a visible page of labels can map into a longer
	 * flag array; null marks every row enabled.
	 */
	public static void drawCheckList(Graphics g, int x, int y, String[] labels, int rowHeight,int dataIndexOffset, int anchor, boolean[] enabledFlags) {
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < labels.length; i++) {
			// Disabled rows are still drawn, only in the dimmer colour.
			if (enabledFlags == null || enabledFlags[i + dataIndexOffset]) {
				g.setColor(2899582);
			} else {
				g.setColor(11050133);
			}
			g.drawString(labels[i], x, y + i * rowHeight, anchor);
		}
	}
 
	/**
	 * Each row draws the background glyph 16 and then the icon offset by (2,1) on top of it.
	 */
	public static void drawIconList(Graphics g, int x, int y, int rowHeight, int[] icons) {
		for (int i = 0; i < icons.length; i++) {
			fontMain.drawAt(g, x, y + rowHeight * i, 16, 0); //背景
			fontMain.drawAt(g, x + 2, y + 1 + rowHeight * i, icons[i], 0); //图标
		}
	}

	/**
	 * x equal to 0 takes a separate branch; any other x ignores the anchor argument.
	 */
	public static void drawHpIcon(Graphics g, int x, int y, int anchor) {
		// At x 0 the glyph is shifted right by the width of glyph 104 and drawn with the caller's
		// anchor.
		if ( x==0 ) { 
			fontMain.draw(g, x+fontMain.charWidth(104), y, -2147483544, anchor);
		} else{
		    
			// Here the icon is always anchored bottom-right at (x,y).
			fontMain.draw(g, x, y, 104,  Graphics.RIGHT | Graphics.BOTTOM);
		}
		
	}

	/**
	 * Positions are computed only on the first call; later calls return at once even with
	 * different centre, radius or count.
	 */
	public static void initRing(int centerX, int centerY, int radius, int count) {
		if (ringPositions != null) {
			return;
		}
		// Subtracts half the size of the first icon so that top-left drawn icons end up centred on
		// the circle.
		int xCentre = centerX - fontMain.charWidth(menuIcons[0]) / 2; 
        int yCentre= centerY - fontMain.charHeight(menuIcons[0]) / 2;
		// count becomes the ring length, and drawRingMenu indexes menuIcons with it, so count must
		// not exceed five.
		ringPositions = new int[count][2];
         
		for (int i = 0; i < ringPositions.length; i++) {
			// Angles are 360*i/count degrees; count 5 gives 0, 72, 144, 216, 288. The sin and cos
			// results are scaled by radius and divided by 1024, and both are subtracted from the
			// centre.
			ringPositions[i][0] = xCentre - GameUtil.sin(360 * i / count) * radius / 1024;
			ringPositions[i][1] = yCentre - GameUtil.cos(360 *  i / count) * radius / 1024; //在sin cos 的基础上，扩增环半径倍。
		}
		
    }
 
	/**
	 * Requires initRing to have run, because ringPositions is read unconditionally.
	 */
	public static void drawRingMenu(Graphics g, int x, int y, int selectedIndex) {
        
		// Background glyph 28 first, then three more draws of frame values derived from it, all at
		// the same point.
		fontMain.drawAt(g, x, y, 28, 0); // 背景

		fontMain.drawAt(g, x, y, -2147483620, 0);
		fontMain.drawAt(g, x, y, -1073741796, 0);
		fontMain.drawAt(g, x, y, 1073741852, 0);

		// selectedIndex indexes menuOverlayIcons before any range check, so it must already be
		// 0..4.
		fontMain.draw(g, x + 3, y + 3, menuOverlayIcons[selectedIndex][0], Graphics.RIGHT | Graphics.BOTTOM);
		fontMain.draw(g, x - 3, y - 3, menuOverlayIcons[selectedIndex][1], Graphics.LEFT | Graphics.TOP);
         
		int offset = 0;
		for (int i = 0; i < ringPositions.length; i++) { 
			// The selected icon is pushed 4 px right and down; the others stay on their ring
			// position.
			offset = (i == selectedIndex) ? 4 : 0;
			if(i==0){
				fontMain.drawAt(g, ringPositions[i][0] + offset, ringPositions[i][1] + offset, menuIcons[i], 0);
			}else{
				fontMain.drawAt(g, ringPositions[i][0] + offset, ringPositions[i][1] + offset, menuIcons[i], 0);
			}
			
			
		}
		offset = 4;
		 
		// The blinking frame goes around the selected icon at the same 4 px offset, as a square
		// sized by the width of glyph 32.
		if (selectedIndex >= 0 && selectedIndex < ringPositions.length) { //选中框
			drawBlinkFrame(g,ringPositions[selectedIndex][0] + offset, ringPositions[selectedIndex][1] + offset,
							fontMain.charWidth(32), fontMain.charWidth(32));
		}
	}

	/**
	 * Draws three stacked bars; currentValues is read at 0..2 and maxValues at 3..5, so maxValues
	 * needs at least six entries, all nonzero.
	 */
	public static void drawStatBars(Graphics g, int x, int y, int width, int height, int[] currentValues,int[] maxValues, int labelCode, boolean selected) {
		// Leaves rowHeight plus margins on the left for the first row's icon; width 100 gives 86
		// px.
		int barWidth = (width - rowHeight - 4) ;
		int maxIndex = 2;
		int barX = x + rowHeight + 2;
		int barY = y;
        
		for (int i = 0; i <= maxIndex; i++) {
			// Row i starts at y + 11*i, from the static rowHeight and rowGap rather than the
			// height argument.
			int rowOffset = barY + rowGap * i + rowHeight * i;
            
			if (selected) {  // 选择框框
				g.setColor(16771780);
				g.fillRoundRect(barX, rowOffset, barWidth, rowHeight, 4, 4);
				g.setColor(67388);
				g.fillRoundRect(barX+1, rowOffset+1, barWidth-2, rowHeight - 2, 4,  4);
			} else {
				g.setColor(67388);
				g.fillRoundRect(barX, rowOffset, barWidth, rowHeight, 4, 4);
			} 
			
			// Each of the six colours paints one pixel line of the fill, from top to bottom of the
			// row.
			for (int j = 0; j < barColors[i].length; j++) {
				g.setColor(barColors[i][j]);
				// The first and last lines are inset 2 px instead of 1, which rounds the fill's
				// ends.
				if (j == 0 || j == barColors[i].length - 1) {
					g.drawRect(barX + 2, rowOffset + j + 1, (barWidth - 4) * currentValues[i] / maxValues[(3 + i)], 1);
				} else {
					g.drawRect(barX + 1, rowOffset + j + 1, (barWidth - 2) * currentValues[i] / maxValues[(3 + i)], 1);
				}
			} 
			  
			// Right-aligned readout of current over maximum, with separator 100 and digit base 76.
			drawNumberWithLabels(g, (x + width - 3), rowOffset + 1, currentValues[i],maxValues[(3 + i)], 76, 100);
            
			// Only the first row gets a leading icon, which changes with selection.
			if (i == 0) {
				if (selected) {
					fontMain.drawAt(g, x, rowOffset, 128, 0);
				} else {
					fontMain.drawAt(g, x, rowOffset, 127, 0);
				}
			}
		}
	}

	/**
	 * Six pixel lines: the filled part from x to barLength in barBottomColors, the rest up to
	 * width-1 in barTopColors. Example: width 60, value 30, max 120 gives barLength 15.
	 */
	public static void drawGaugeBars(Graphics g, int x, int y, int width, int i, int currentValue, int maxValue) { // 填充部分
		g.setClip(0, 0, 320, 240);
		// maxValue is the divisor here, so it must be nonzero. barLength is clamped by nothing,
		// so a value above the maximum draws past width.
		int barLength = width * currentValue / maxValue;
		// y advances one line per colour, so the gauge occupies y..y+5.
		for (int j = 0; j < barBottomColors.length; j++) {
			g.setColor(barTopColors[j]);
			// The unfilled part is drawn first, then the filled part; the shared pixel at
			// x+barLength ends up in the filled colour.
			g.drawLine((x + barLength), y, (x + width - 1), y);
			g.setColor(barBottomColors[j]);
			g.drawLine(x, y, (x + barLength), y);
			y++;
		} 
	}

	/**
	 * Same layout as drawGaugeBars, but only the first three colour lines, making a gauge 3 px
	 * tall.
	 */
	public static void drawGaugeBarsThree(Graphics g, int x, int y, int width, int i, int value, int maxValue) { // 填充部分
		g.setClip(0, 0, 320, 240);
		int barLength = width * value / maxValue;
		// The loop uses the first three entries of both colour tables.
		for (int j = 0; j < 3; j++) {
			g.setColor(barTopColors[j]);
			g.drawLine((x + barLength), y, (x + width - 1), y);
			g.setColor(barBottomColors[j]);
			g.drawLine(x, y, (x + barLength), y);
			y++;
		}
	}

	/**
	 * Six-line gauge whose filled part uses barColors[1] instead of barBottomColors; the unfilled
	 * part still uses barTopColors.
	 */
	public static void drawGaugeBarsPlain(Graphics g, int x, int y, int width, int i, int value, int maxValue) { // 填充部分
		g.setClip(0, 0, 320, 240);
		int barLength = width * value / maxValue;
		// Bounded by barColors[1], which has six entries, the same as barTopColors.
		for (int j = 0; j < barColors[1].length; j++) {
			g.setColor(barTopColors[j]);
			g.drawLine((x + barLength), y, (x + width - 1), y);
			g.setColor(barColors[1][j]);
			g.drawLine(x, y, (x + barLength), y);
			y++;
		}
	}
  
	// 闪烁的选中框，四个角
	public static void drawBlinkFrame(Graphics g, int x, int y, int width, int height) {
		// The corners spread 1 px when frameCounter is a multiple of 4 and 3 px otherwise, so the
		// frame pulses once every four calls.
		int step = (frameCounter % 4 == 0) ? 1 : 3;
		// The counter is shared by every blinking frame and wraps after 50 back to 0.
		if (++frameCounter > 50) {
			frameCounter = 0;
		}

		// Grows the rectangle by step on every side; the four corner glyphs then sit at its
		// corners.
		int left = x - step;
		int top = y - step;
		int frameW = width + step * 2;
		int frameH = height + step * 2;
        
		fontMain.drawAt(g, left, top, 126, 0);
		fontMain.drawAt(g, left + frameW, top, -2147483522, 0);
		fontMain.drawAt(g, left, top + frameH, 1073741950, 0);
		fontMain.drawAt(g, left + frameW, top + frameH, -1073741698, 0);
	}

	/**
	 * Runs once from the static block at the end of the class, after every field initializer, so
	 * nothing resets these slider fields afterwards.
	 */
	private static void initStatics() {
		// Slider glyphs: 0 and 1 are the track end caps, 2 the first segment, 3 the repeated
		// segment, and 3's width is the segment step.
		sliderFont = SpriteSet.get(121);  
		sliderLength = 240; 
		sliderStep = sliderFont.charWidth(3); 
		sliderX = 40;  
		// Baseline of the slider row; the track is drawn 12 px above it.
		sliderY = 80+80; 
		sliderKnob = new AnimationPlayer(0, Animation.get(121));  
	}
	
	/**
	 * percent is expected in 0..100; the track, filled segments and knob all scale from the fixed
	 * 240 px length.
	 */
	public static final void drawSlider(Graphics g, int percent) {
		// Number of segments after the first. Example: step 8 and percent 50 give 240*50/800 = 15,
		// so 16 glyphs are drawn.
		int stepCount = sliderLength * percent / (100 * sliderStep);
		drawSliderTrack(g, sliderX, sliderY - 12, sliderLength, 12);
		// Inclusive bound: segment 0 uses glyph 2 and the rest glyph 3, each anchored bottom-right
		// at sliderX + step*i.
		for (int i = 0; i <= stepCount; i++) {
			sliderFont.draw(g, sliderX + sliderStep * i, sliderY, i == 0 ? 2 : 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
 
		// The knob sits at the exact proportional position, 40+120 = 160 for 50 percent, not
		// snapped to a segment.
		sliderKnob.draw(g, sliderX + sliderLength * percent / 100, sliderY);
	}

	/**
	 * Fills the track between 7 px insets, adds a 2 px top line, then places the end caps at both
	 * ends.
	 */
	private static final void drawSliderTrack(Graphics g, int x, int y, int width, int height) {
		g.setColor(4592184); //背景色
		// The insets keep the fill from covering the end cap glyphs drawn next.
		g.fillRect(x + 7, y, width - 14, height);
		g.setColor(16769792);
		g.fillRect(x + 7, y, width - 14, 2);
		// Left cap at the top-left, right cap right-aligned at x+width.
		sliderFont.drawAt(g, x, y, 0, 0);
		sliderFont.draw(g, x + width, y, 1, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Fixed bottom-left and bottom-right hints on the 320x240 screen: glyph 33 as a base, with the
	 * caller's style glyph 10 px in from the edge and 4 px higher.
	 */
	public static void drawCornerPairs(Graphics g, int leftStyle, int rightStyle) {
		// 左下
		fontMain.draw(g, 3, 237, 33, Graphics.LEFT | Graphics.BOTTOM);
		// leftStyle and rightStyle are frame indices in fontMain.
		fontMain.draw(g, 13, 233, leftStyle, Graphics.LEFT | Graphics.BOTTOM);// icon
		 
		// 右下
		fontMain.draw(g, 317, 237, 33, Graphics.RIGHT | Graphics.BOTTOM);
		fontMain.draw(g, 317-10, 233, rightStyle, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Marker glyph 115 used by the selectors, menus and cards to flag the current choice.
	 */
	public static final void drawSpecialIcon(Graphics g, int x, int y, int dstAnchor) {
		fontMain.draw(g, x, y, 115, dstAnchor);
	}

	/**
	 * Soft-key hint centred at the bottom of the screen: left and right key glyphs around a middle
	 * label chosen by frameIndex.
	 */
	public static final void drawButtonPair(Graphics g, int frameIndex, boolean leftHighlight,  boolean rightHighlight) {
		
		// Baseline 10 px above the bottom of the 240 px screen; x below is the screen centre, 160.
		int y=240-10;
		int textY;
		int stateLeft = leftHighlight ? 2 : 1;
		int stateRight = rightHighlight ? 2 : 1;
		
		// Left and right pieces are placed one glyph-0 width away from this centre.
		int x=320 / 2;
		
		// 左右键
		fontKey.draw(g, x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
        // The second centre draw uses Integer.MIN_VALUE as its frame value, and the left key ORs
        // the same value into its state, while the right key uses the plain state 1 or 2.
        fontKey.draw(g, x, y, Integer.MIN_VALUE, Graphics.BOTTOM | Graphics.LEFT);
        fontKey.draw(g, x + fontKey.charWidth(0), y, stateRight, Graphics.BOTTOM | Graphics.LEFT);
        fontKey.draw(g, x - fontKey.charWidth(0), y, stateLeft|Integer.MIN_VALUE, Graphics.BOTTOM | Graphics.LEFT);
        
		// 中键
		textY = y - (fontKey.charHeight(0) - fontKey.charHeight(4)) / 2;
        // Cases 0 and 6 draw two glyphs that meet at the centre; 1..5 draw one centred glyph;
        // other values draw no middle label. textY centres glyph 4's height within glyph 0's.
        switch (frameIndex) {
		case 0:
			fontKey.draw(g, x, textY, 4, Graphics.BOTTOM | Graphics.LEFT);
			fontKey.draw(g, x, textY, 3, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			fontKey.draw(g, x, textY, 6, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 2:
			fontKey.draw(g, x, textY, 12, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 3:
			fontKey.draw(g, x, textY, 8, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 4:
			fontKey.draw(g, x, textY, 5, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 5:
			fontKey.draw(g, x, textY, 7, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 6:
			fontKey.draw(g, x, textY, 4, Graphics.BOTTOM | Graphics.LEFT);
			fontKey.draw(g, x, textY, 9, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Toggled on every drawBlinkArrows call, shared by all callers.
	 */
	private static boolean blinkState;
	
	/**
	 * Each call flips blinkState, so the arrow shifts 3 px right and down on every other call.
	 */
	public static void drawBlinkArrows(Graphics g, int x, int y, boolean isClose,int index) {
        
		// The flip happens before drawing, so the first call after class initialization draws the
		// shifted position.
		if(blinkState){
			blinkState=false;
		}else{
		    blinkState=true;
		}
		
		// Index 1 draws one arrow 70 px above y, 30 px right of x when isClose and 30 px left
		// otherwise; any other index draws a still glyph 0 vertically centred 20 px left of x.
		if(index==1){
			
		    if(isClose){  
		    	SpriteSet.get(78).drawAt(g, x+30+(blinkState?3:0), y-70+(blinkState?3: 0) , -2147483647, 0);
		    }else{
		    	SpriteSet.get(78).drawAt(g, x-30+(blinkState?3:0), y-70+(blinkState?3: 0), 1, 0);
		    }    
		}else{
		    // This branch does not use blinkState, so it does not blink.
		    SpriteSet.get(78).draw(g, x-20, y, 0, Graphics.LEFT | Graphics.VCENTER);	
		}
		
	}

	static {
		// Fills the slider fields; kept last so it runs after the sprite sets above are loaded.
		initStatics();
	}
}
