/*
 * A single shared instance, made by obtain or create, shows one of four dialog modes chosen by
 * state. Each show method (showDialog, showTimed with its aliases show and setText, showHint,
 * setLines) sets state and fills that mode's layout fields. Of these, showDialog and showTimed
 * also call activate. paint then runs once per frame: it first draws from those fields and then
 * updates them, so an update sees flags such as pageFinished or scrollFinished that the same
 * frame's draw set. Each mode's update calls close when its end condition is met: key 16 on the
 * last page, a key or an expired frame count, a special key, or a finished scroll.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.gameUtil.DialogBase;
import rpg.basic.gameUtil.Disposable;
import rpg.basic.util.GameUtil;
import rpg.extend.game.AnimationPlayer;
import rpg.extend.game.GameController;

/**
 * Singleton dialog with four modes chosen by state: 0 paged speaker text, 1 centered timed
 * message, 2 option list, 4 scrolling wait text. Each paint call draws and then advances the
 * current mode, so one call is one frame.
 */
public class MessageBox extends DialogBase
{
  /**
   * Selects the mode that paint runs: 0, 1, 2 and 4 have handlers, and any other value draws and
   * updates nothing.
   */
  public int state;
  /**
   * Created lazily by obtain, so the same object and its text fields persist from one dialog to
   * the next.
   */
  public static MessageBox instance;
  
  /**
   * Set from showDialog's animId. drawPortrait tests this id, not the portrait reference, so -1
   * skips the portrait.
   */
  private int portraitId;
  
  private String speakerName;
  
  private int direction;
  
  private int boxSide;
  
  /**
   * Page slots reused by every dialog. splitText overwrites them from slot 0, and only the first
   * pageCount slots are read.
   */
  private String[] pages = new String[100];
  
  private Animation portrait;
  
  private int pageCount;
  
  private int pageIndex;
  
  /**
   * Reveal count handed to Alerts.drawHighlightedText. It rises by 2 each frame and by 10 more on
   * a frame with key 16, and nextLine sets it back to 0.
   */
  private int textProgress;
  
  /**
   * Result of the last drawHighlightedText call. updateText turns the page or closes only while it
   * is true.
   */
  private boolean pageFinished;
  
  private int boxX;
  
  private int boxY;
  
  private int boxWidth;
  
  private int boxHeight;
  
  private int charsPerLine;
  
  private int textX;
  
  private int textY;
  
  private int linesPerPage;
  
  private int nameX;
  
  private int nameY;
  
  private int nameWidth;
  
  private int nameHeight;
  
  /**
   * While true, updateText skips key handling, so this class neither turns pages nor closes the
   * box.
   */
  private boolean autoAdvance;
  
  /**
   * Portrait frame counter shared by every drawAnimation call. showDialog does not reset it.
   */
  private int frame;
  
  /**
   * Built on the first showDialog and kept for later dialogs.
   */
  private AnimationPlayer indicator;
  
  private String timedMessage;
  
  private int timedX;
  
  private int timedY;
  
  private int timedWidth;
  
  private int timedHeight;
  
  private int timedTextX;
  
  private int timedTextY;
  
  private int timedCharsPerLine;
  
  private int timedLineCount;
  
  /**
   * Frames left for a timed message, counted down by updateTimed.
   */
  private int duration = 0;
  
  private boolean waitForKey = false;
  
  private String scrollText;
  
  private boolean scrollFinished;
  private int optionX;
  private int optionY;
  private int optionSpacing;
  private String[] options;
  private int optionCount;
  
  private MessageBox() {
    init();
  }
  
  private final void init() {
    initLayout();
  }
  
  /**
   * Drawing comes before updating, so a key pressed this frame acts on what was just drawn.
   */
  public final void paint(Graphics g) {
    switch (this.state) {
    case 0: 
      drawBox(g);
      updateText();
      break;
    case 1: 
      drawTimed(g);
      updateTimed();
      break;
    case 2: 
      drawOptions(g);
      updateOptions();
      break;
    case 4: 
      drawWaitText(g);
      updateWaitText();
      break;
    default: 
      System.out.print("");
      break;
    }
  }
  
  /**
   * Each call replaces the owner, so the most recent caller owns the shared dialog.
   */
  public static final MessageBox obtain(Disposable owner)
  {
    if (instance == null)
      instance = new MessageBox();
    instance.setOwner(owner);
    return instance;
  }
  
  public static final MessageBox create(Disposable owner) {
    return obtain(owner);
  }
  
  public final void draw(Graphics g) {
    paint(g);
  }
  
  /**
   * An animId of -1 means no portrait. chrName must not be null because it is trimmed. Order
   * matters here: layoutBox needs the trimmed name, and startLines resets to page 0 only after
   * splitText has filled pages. Every showDialog turns autoAdvance off again.
   */
  public final void showDialog(int animId, String chrName, String msg, int direction, int boxSide) {
    this.state = 0;
    this.boxSide = boxSide;
    
    this.portraitId = animId;
    this.speakerName = chrName.trim();
    this.direction = direction;
    
    if (animId != -1) {
      this.portrait = Animation.get(animId);
    } else {
      this.portrait = null;
    }
    if (this.indicator == null) {
      this.indicator = new AnimationPlayer(0, Animation.get(108));
    }
    layoutBox();
    splitText(msg);
    startLines();
    activate();
    setAutoAdvance(false);
  }
  
  /**
   * The name label's width is textX plus one character cell per name character and one extra cell,
   * e.g. a three-character name gives textX + 4 * cjkCharWidth. Side 2 puts the name centre 48
   * pixels from the left, and any other side puts it 48 pixels left of the box's right edge. It
   * reads speakerName, so a name must first be set by showDialog.
   */
  public final void layoutBox() {
    this.nameWidth = (this.textX + GameUtil.cjkCharWidth * (1 + this.speakerName.length()));
    this.nameHeight = (GameUtil.fontHeight + 4);
    if (this.boxSide == 2) {
      this.nameX = 48;
    } else {
      this.nameX = (this.boxWidth - 48);
    }
    this.nameY = (this.boxY - GameUtil.fontHeight - 4);
  }
  
  /**
   * Cuts the stripped text into pages of charsPerLine * linesPerPage characters. With 24
   * characters per line and 2 lines, a 100-character message gives pages 0-47, 48-95 and 96-99, so
   * pageCount is 3. The do-while turns an empty message into one empty page, never zero pages.
   */
  private final void splitText(String text) {
    String processed = Alerts.stripHighlightMarks(text);
    
    this.pageCount = 0;
    
    int total = processed.length();
    
    int charsInBox = this.charsPerLine * this.linesPerPage;
    int index = 0;
    do {
      int end = Math.min(index + charsInBox, total);
      this.pages[(this.pageCount++)] = processed.substring(index, end);
      
      index = end;
    } while (index < total);
  }
  
  /**
   * pageIndex starts at -1 so that nextLine's increment lands on page 0 with a fresh reveal count.
   */
  private final void startLines() {
    this.pageIndex = -1;
    nextLine();
  }
  
  private final void nextLine() {
    this.pageIndex += 1;
    this.textProgress = 0;
    this.pageFinished = false;
  }
  
  public final void setAutoAdvance(boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
  }
  
  /**
   * True while a later page exists: with pageCount 3 this holds for pages 0 and 1 only.
   */
  private final boolean hasMoreLines() {
    return this.pageIndex < this.pageCount - 1;
  }
  
  /**
   * Lays out a two-line box across the bottom of a 320 by 240 screen, with 13 pixels of side
   * padding and 10 of top padding.
   */
  private final void initLayout() {
    int paddingLeft = 13;
    int paddingTop = 10;
    
    // room for two text lines plus the top and bottom padding
    this.boxHeight = GameUtil.fontHeight * 2 + paddingTop * 2 + 2;
    this.boxX = 0;
    this.boxY = (240 - this.boxHeight);
    this.boxWidth = 320;
    
    this.linesPerPage = 2;
    this.textY = (this.boxY + paddingTop);
    
    this.textX = (this.boxX + paddingLeft);
    // Integer division drops any partial cell: with a 12-pixel character width, (320 - 26) / 12
    // gives 24.
    this.charsPerLine = ((this.boxWidth - paddingLeft * 2) / GameUtil.cjkCharWidth);
  }
  
  private final void drawBox(Graphics g) {
    drawPortrait(g);
    drawBoxFrame(g);
    drawText(g);
  }
  
  private final void drawBoxFrame(Graphics g) {
    UiRenderer.drawSlotBox(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.boxSide);
  }
  
  /**
   * The frame count comes from the stored direction, while the frame is drawn with the direction
   * argument, which may carry the mirror bit. The counter steps before drawing and wraps after the
   * last frame, so with 4 frames it runs 1, 2, 3, 0.
   */
  public final void drawAnimation(Graphics g, Animation animation, int x, int y, int direction) {
    short sequenceLength = animation.getFrameCount(this.direction);
    if (this.frame < sequenceLength - 1) {
      this.frame += 1;
    } else {
      this.frame = 0;
    }
    animation.draw(g, x, y + 2, direction, this.frame, 0);
  }
  
  private final void drawPortrait(Graphics g) {
    // Resets the clip to the full screen before the portrait and name are drawn.
    g.setClip(0, 0, 320, 240);
    if (this.portraitId != -1) {
      // Side 2 puts the portrait at the right edge and the icon at the left, and side 4 swaps
      // them. Other sides draw no portrait or icon.
      switch (this.boxSide) {
      case 2: 
        drawAnimation(g, this.portrait, 320 - this.portrait.width, this.boxY, this.direction);
        UiRenderer.drawHpIcon(g, 0, this.boxY - 3, Graphics.BOTTOM | Graphics.LEFT);
        break;
      case 4: 
        // the high bit mirrors the portrait
        drawAnimation(g, this.portrait, this.portrait.width, this.boxY - 1, this.direction | 0x80000000);
        UiRenderer.drawHpIcon(g, 320, this.boxY - 3, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      default: 
        break;
      }
      
    } else {
      UiRenderer.drawHpIcon(g, 0, this.boxY - 3, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    // The name is centred just above the box.
    GameUtil.drawOutlinedText(g, this.speakerName, this.nameX, this.boxY - 4, Graphics.HCENTER | Graphics.BOTTOM, 255, 16777215);
  }
  
  private final void drawText(Graphics g) {
    int x = this.textX;
    // Sides 2 and 4 draw the text the same way, and any other side is drawn like side 4.
    switch (this.boxSide) {
    case 2: 
      this.pageFinished = Alerts.drawHighlightedText(g, x, this.textY, GameUtil.cjkCharWidth, GameUtil.fontHeight, this.pages[this.pageIndex], this.textProgress, this.charsPerLine, 0, this.pageIndex);
      
      break;
    case 4: 
    default: 
      this.pageFinished = Alerts.drawHighlightedText(g, x, this.textY, GameUtil.cjkCharWidth, GameUtil.fontHeight, this.pages[this.pageIndex], this.textProgress, this.charsPerLine, 0, this.pageIndex);
      
      break;
    }
  }
  
  /**
   * The reveal count rises every frame, even with autoAdvance on. With key 16, pageFinished still
   * holds this frame's drawText result. A page turn breaks out before clearKeyInput, while the
   * close path and the still-revealing path both clear the input.
   */
  private final void updateText() {
    this.textProgress += 2;
    if (this.autoAdvance) {
      return;
    }
    switch (GameController.getCurrentKeyCode()) {
    case 16: 
      this.textProgress += 10;
      if (this.pageFinished) {
        if (hasMoreLines()) {
          nextLine();
          break;
        }
        close();
      }
      GameController.clearKeyInput();
      break;
    default: 
      break;
    }
  }
  
  /**
   * Sizes a 240-pixel-wide box centred on the screen, with one character cell of margin on each
   * side. With a 12-pixel width, a line holds (240 - 24) / 12 = 18 characters, and a 20-character
   * message gets 20 / 18 + 1 = 2 lines. The height adds one font height above and below the text.
   */
  private final void layoutTitle() {
    int titleOffsetY = GameUtil.fontHeight;
    
    this.timedWidth = 240;
    this.timedCharsPerLine = ((this.timedWidth - GameUtil.cjkCharWidth * 2) / GameUtil.cjkCharWidth);
    this.timedLineCount = (this.timedMessage.length() / this.timedCharsPerLine + 1);
    
    this.timedHeight = (GameUtil.fontHeight * this.timedLineCount + titleOffsetY * 2);
    
    this.timedX = ((320 - this.timedWidth) / 2);
    this.timedY = ((240 - this.timedHeight) / 2);
    
    // With 18 characters per line and a 10-character message, the text starts (18 - 10) * 12 / 2 +
    // 12 = 60 pixels into the box.
    if (this.timedLineCount == 1) {
      // center a single line inside the box
      this.timedTextX = (this.timedX + (this.timedCharsPerLine - this.timedMessage.length()) * GameUtil.cjkCharWidth / 2 + GameUtil.cjkCharWidth);
    } else {
      this.timedTextX = (this.timedX + GameUtil.cjkCharWidth);
    }
    this.timedTextY = (this.timedY + titleOffsetY);
  }
  
  /**
   * A duration of 0 or less waits for key 16 instead of counting down. Otherwise the box closes on
   * the update where the count drops below zero: a duration of 3 goes 2, 1, 0, -1 and closes on
   * the fourth frame.
   */
  public final void showTimed(String message, int duration) {
    this.duration = duration;
    
    if (duration <= 0) {
      this.waitForKey = true;
    } else {
      this.waitForKey = false;
    }
    this.state = 1;
    
    this.timedMessage = message;
    layoutTitle();
    activate();
  }
  
  public final void show(String message, int duration) {
    showTimed(message, duration);
  }
  
  public final void setText(String message, int duration) {
    showTimed(message, duration);
  }
  
  private final void drawTimed(Graphics g) {
    UiRenderer.drawFramedBox(g, this.timedX, this.timedY, this.timedWidth, this.timedHeight);
    Alerts.drawCenteredText(g, this.timedMessage, this.timedTextX, this.timedTextY, GameUtil.cjkCharWidth, GameUtil.fontHeight, this.timedCharsPerLine, 0);
  }
  
  /**
   * activate runs on every frame, so the dialog stays active until close.
   */
  private final void updateTimed() {
    int keyCode = GameController.getCurrentKeyCode();
    
    activate();
    
    if (this.waitForKey) {
      if (keyCode == 16) {
        close();
      }
    } else {
      this.duration -= 1;
      if (this.duration < 0) {
        this.duration = 0;
        close();
      }
    }
  }
  
  /**
   * Unlike showDialog and showTimed, it does not call activate. Alerts.reset runs before the first
   * scroll frame.
   */
  public void showHint(String text) {
    this.state = 4;
    this.scrollText = text;
    this.scrollFinished = false;
    Alerts.reset();
  }
  
  private void drawWaitText(Graphics g) {
    this.scrollFinished = Alerts.scrollTextFinished(g, this.scrollText, 50, 100, 100, 16777215);
  }
  
  private void updateWaitText() {
    if (this.scrollFinished) {
      close();
    }
  }
  
  /**
   * Keeps the caller's array itself and draws its first optionCount entries, so optionCount must
   * not exceed options.length. Like showHint, it does not call activate.
   */
  public void setLines(String[] options, int optionCount) {
    this.state = 2;
    this.optionCount = optionCount;
    this.optionX = 160;
    this.optionY = 30;
    this.optionSpacing = GameUtil.fontHeight;
    this.options = options;
    Alerts.initDefaults();
  }
  
  private void drawOptions(Graphics g) {
    // The divider spans all options plus 20 pixels and starts 5 pixels above the first option.
    Alerts.drawDivider(g, this.optionY - 5, this.optionCount * GameUtil.fontHeight + 20);
    
    for (int i = 0; i < this.optionCount; i++) {
      GameUtil.drawOutlinedText(g, this.options[i], this.optionX, this.optionY + i * this.optionSpacing, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
    }
  }
  
  private void updateOptions() {
    if (GameController.isSpecialKeyPressed()) {
      close();
    }
    // Key input is cleared on every frame while the list is up, not only when it closes.
    GameController.clearKeyInput();
  }
}
