/*
 * Runs the game's front end as a state machine. Each frame, paint switches on screenState to one
 * routine, which reads and clears the shared GameController key state and often sets the next
 * screenState itself. After construction, the flow goes from the logo screen (27) through states
 * 0, 1, 14 and 15 (black frame, loading, logo animation) to the main menu (2). The menu leads to
 * the save slots (31), the help and about pages, a more-games prompt or the exit screens, and
 * starting play ends in the progress screen (4). An open ChoiceBox is drawn over every screen and
 * blocks menu and slot input until a callback clears it.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.utils.ResourceLoader;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.info.IntroText;
import rpg.basic.util.GameUtil;
import rpg.extend.gLogo.LogoScreen;
import rpg.extend.gLogo.LogoStage;
import rpg.extend.gameUtils.Alerts;
import rpg.extend.gameUtils.ChoiceBox;
import rpg.extend.gameUtils.UiRenderer;

public class GameMenu implements DialogListener, LogoStage {
    /**
     * Step of updateLogo: 0 creates the logo screen on the next frame, 1 draws it until it reports
     * finished.
     */
    private int stage;
    private LogoScreen logoAnimation;
    /**
     * Shared by two screens: drawLogoSequence uses it as its step, and advanceProgress copies
     * progress into it, which is what getProgress returns. clearProgress and finishLogo reset it
     * to 0.
     */
    private int phase;
    private int progress;
    /**
     * Chooses the branch paint runs each frame; a value with no case draws nothing but the dialog
     * overlay.
     */
    private int screenState;
    GameController host;
    private long now;
    private long startTime;
    private static Image[] logoImages;
    /**
     * Main-menu item 0 to 6, wrapping at both ends; onDialogResult also reads it, and a save is
     * loaded only when it is 1.
     */
    private int cursor;
    /**
     * When true, confirming on the exit-confirm screen sets host state 1 instead of returning to
     * the menu; menu item 6 clears it before opening that screen.
     */
    public static boolean exitRequested;
    /**
     * Set for the one frame after the cursor moves and passed to drawButtonPair; each menu frame
     * without a dialog clears both first.
     */
    private boolean moveDown;
    private boolean moveUp;
    private static String[] itemNames;
    /**
     * Edited by the value editor and matched by index to itemNames, so it needs at least as many
     * entries as itemNames.
     */
    public static int[] values;
    public static boolean valuesActive;
    public static boolean valuesApplied;
    private int selectedItem;
    /**
     * 1 makes the next digit replace the selected value and 0 appends it; each digit flips it, so
     * after a move to another item the value holds at most two typed digits.
     */
    private int editMode;
    private int itemX;
    private int itemY;
    /**
     * Five ints filled by ResourceLoader.loadString; the help and about pages compare [0] with [1]
     * for paging, scroll by [1], and pass [3] and [4] on to drawWrappedText.
     */
    private static int[] stringInfo;
    /**
     * Offset passed to drawWrappedText; it moves in steps of stringInfo[1] and does not go below
     * 0.
     */
    private int scrollOffset;
    private String helpText;
    /**
     * Help and about panel, 176 by 208, centred on the 320 by 240 screen by the constructor.
     */
    int boxWidth;
    int boxHeight;
    int boxX;
    int boxY;
    private int[] logoSteps = {8, 4, 4, 8, 4, 8, 8};
    private int fadeStep = 0;
    public int fadeValue;
    private int dotCount = 0;
    Image[] gameLogos;
    /**
     * One row per game logo: [0] is x, [1] is y, and [2] is 1 when the logo is drawn; animateLogos
     * edits the rows frame by frame.
     */
    int[][] logoLayout;
    protected Image background;
    /**
     * Frame counter of animateLogos; each value triggers at most one layout change.
     */
    private int logoStep;
    private int leftLinesX;
    private int leftLinesY;
    private int rightLinesX;
    private int rightLinesY;
    /**
     * Frame counter of drawCredits that decides which intro lines are shown; the credits end once
     * it passes revealTotal + 10.
     */
    private int revealCount;
    private int revealTotal;
    private Font font;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;
    /**
     * Open ChoiceBox or null; while it is set, it is drawn over every screen and menu and slot
     * input is ignored.
     */
    private ChoiceBox dialog;
    /**
     * 1 draws the slot panel as an outline and 0 as a filled box; set by startLoadGame and
     * startNewGame.
     */
    private int dialogChoice = 0;
    public static final String[] saveSlotNames;
    private int scrollLimit;
    private int scrollSpeed;
    /**
     * Highlighted save slot, 0 or 1; moving past either end wraps to the other.
     */
    private int slotIndex = 0;
    private int slotX;
    private int slotY;
    private int slotGap;
    /**
     * Flag per slot that a save is present; resetSlotLayout allocates it lazily, so isSlotSaved
     * and loadSlotStates rely on that having run first.
     */
    private static boolean[] slotUsed;
    private static final String[] exitMessages;
    private static final String[] moreGamesPrompt;
    private static final String[] exitChoices;
    /**
     * Loaded on the first exit-screen frame and kept for the later ones.
     */
    Image logoPng;
    
    static {
        GameMenu.logoImages = new Image[4];
        // drawValueEditor draws these eight names one per row, and selectedItem wraps at their
        // count.
        GameMenu.itemNames = new String[] { "\u602a\u7269\u89e6\u53d1\u6218\u6597", "\u573a\u666f\u5207\u6362", "\u573a\u666f\u4e2d\u7684\u4e3b\u89d2\u63a7\u5236", "\u6218\u6597\u4e2d\u4e3b\u89d2\u63a7\u5236", "\u5267\u60c5\u4e4b\u4fee\u6539", "\u4e3b\u89d2\u7b49\u7ea7", "\u4e3b\u89d2\u7ecf\u9a8c", "\u4eba\u6c11\u5e01" };
        GameMenu.stringInfo = new int[5];
        saveSlotNames = new String[] { "\u8bfb\u6863", "\u5b58\u6863", "\u58f0\u97f3" };
        exitMessages = new String[] { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
        moreGamesPrompt = new String[] { "\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f" };
        // drawExitScreen draws these two in either order, depending on the host's secondary key
        // code.
        exitChoices = new String[] { "\u786e\u8ba4", "\u9000\u51fa" };
    }
    
    public GameMenu(final GameController host) {
        this.boxWidth = 176;
        this.boxHeight = 208;
        // Centres the panel: (320 - 176) / 2 = 72 and (240 - 208) / 2 = 16.
        this.boxX = (320 - this.boxWidth) / 2;
        this.boxY = (240 - this.boxHeight) / 2;
        this.host = host;
        this.phase = 0;
        // resetGame puts the menu on the logo screen (27) and sets up sound before the first
        // paint.
        this.resetGame();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    /**
     * Each frame runs the branch for screenState. Branches 10 and 11 return to the menu on the
     * confirm key and consume input every frame, and branch 31 draws the slot screen and handles
     * its input in the same frame.
     */
    public final void paint(final Graphics g) {
        switch (this.screenState) {
            case 0: {
                this.drawLogoSequence(g);
                break;
            }
            case 1: {
                this.drawLoading(g);
                break;
            }
            case 2: {
                this.drawMainMenu(g);
                break;
            }
            case 4: {
                this.drawProgress(g);
                break;
            }
            case 5: {
                this.drawEmpty(g);
                break;
            }
            case 7: {
                this.drawIntroSkip(g);
                break;
            }
            case 8: {
                this.drawCredits(g);
                break;
            }
            case 10: {
                this.drawBackground(g);
                this.drawHelpPage(g);
                if (GameController.isConfirmKey()) {
                    this.screenState = 2;
                }
                GameController.clearKeyInput();
                break;
            }
            case 11: {
                this.drawBackground(g);
                this.drawAboutPage(g);
                if (GameController.isConfirmKey()) {
                    this.screenState = 2;
                }
                GameController.clearKeyInput();
                break;
            }
            case 14: {
                this.drawGoto(g);
                break;
            }
            case 15: {
                this.animateLogos(g);
                break;
            }
            case 16: {
                this.drawPlaceholder(g);
                break;
            }
            case 17: {
                this.drawExitConfirm(g);
                break;
            }
            case 18: {
                this.drawBlankPage(g);
                break;
            }
            case 24: {
                this.drawBlank(g);
                break;
            }
            case 27: {
                this.updateLogo(g);
                break;
            }
            case 28: {
                this.drawExitScreen(g);
                break;
            }
            case 29: {
                this.drawMoreGamesPrompt(g);
                break;
            }
            case 30: {
                this.drawValueEditor(g);
                break;
            }
            case 31: {
                this.drawBackground(g);
                UiRenderer.drawButtonPair(g, this.cursor, this.moveUp, this.moveDown);
                this.drawSaveDialog(g);
                this.handleInput();
                break;
            }
        }
        // The dialog is drawn last, so it lies over the screen below. The two corner label indices
        // are swapped when the host's secondary key code is 262144, the same rule the help, about
        // and slot screens use.
        if (this.dialog != null) {
            this.dialog.draw(g);
            if (GameController.getInstance().getSecondaryKeyCode() == 262144) {
                UiRenderer.drawCornerPairs(g, 35, 34);
            }
            else {
                UiRenderer.drawCornerPairs(g, 34, 35);
            }
        }
    }
    
    public void onUpdate() {
    }
    
    private void drawBlank(final Graphics g) {
    }
    
    /**
     * Stores the new state and runs its setup: 8 prepares the intro text, 10 and 11 load their
     * page text, and 2 calls GameUtil.playBgm and then falls through to the plain store.
     */
    public final void setScreen(final int screen) {
        this.screenState = screen;
        switch (screen) {
            case 8: {
                this.initIntroText();
                this.screenState = screen;
                break;
            }
            case 10: {
                this.initHelp();
                break;
            }
            case 11: {
                this.initAbout();
                break;
            }
            case 2: {
                GameUtil.playBgm(6, -1);
            }
            default: {
                this.screenState = screen;
                break;
            }
        }
    }
    
    /**
     * Draws the menu buttons and, when no dialog is open, handles input: the special key acts on
     * the current item, and key codes 1 and 2 move up and down across seven items with wrapping.
     * The key code is read before clearKeyInput, so the switch still sees this frame's key.
     */
    private void drawMainMenu(final Graphics g) {
        this.drawBackground(g);
        final int key = GameController.getCurrentKeyCode();
        UiRenderer.drawButtonPair(g, this.cursor, this.moveUp, this.moveDown);
        if (this.dialog != null) {
            return;
        }
        this.moveUp = false;
        this.moveDown = false;
        final int count = 7;
        // Checked before the movement switch, so the action uses the cursor as it was before this
        // frame's move.
        if (GameController.isSpecialKeyPressed()) {
            this.handleMenuAction(this.cursor);
        }
        GameController.clearKeyInput();
        switch (key) {
            case 1: {
                // For example, cursor 0 with key code 1 becomes -1 and wraps to 6.
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = count - 1;
                    this.moveUp = true;
                    break;
                }
                this.moveUp = true;
                break;
            }
            case 2: {
                ++this.cursor;
                if (this.cursor >= count) {
                    this.cursor = 0;
                    this.moveDown = true;
                    break;
                }
                this.moveDown = true;
                break;
            }
        }
    }
    
    /**
     * Clears game state through Alerts, gives the host a zeroed two-element play time, then opens
     * the progress screen with a reset bar.
     */
    private final void startFreshGame() {
        Alerts.resetGameState();
        this.host.setPlayTime(new int[2]);
        this.goToStart();
    }
    
    /**
     * Menu items: 0 continues, 1 opens the save slots, 2 the more-games prompt, 3 a ChoiceBox
     * opened without a prompt, 4 help, 5 about, and 6 the exit confirmation.
     */
    private final void handleMenuAction(final int mode) {
        switch (mode) {
            case 0: {
                // Asks first only when at least one slot holds a save; onDialogResult, in state 2
                // with cursor 0, then opens the slot screen on result 0 or starts fresh otherwise.
                // This relies on slotUsed already being allocated.
                if (this.isSlotSaved(0) || this.isSlotSaved(1)) {
                    (this.dialog = ChoiceBox.create(this)).show("\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f", GameConstants.yesNoOptions);
                    break;
                }
                this.startFreshGame();
                break;
            }
            case 1: {
                // Set before startNewGame lays out the slots; the cursor is already 1 for this
                // item, which onDialogResult needs before it allows a load.
                this.screenState = 31;
                this.startNewGame();
                break;
            }
            case 2: {
                this.setScreen(29);
                break;
            }
            case 3: {
                this.dialog = ChoiceBox.create(this);
                this.dialog.open();
                break;
            }
            case 4: {
                this.setScreen(10);
                break;
            }
            case 5: {
                this.setScreen(11);
                break;
            }
            case 6: {
                // Cleared, so confirming on screen 17 returns to the menu instead of changing the
                // host state.
                GameMenu.exitRequested = false;
                this.screenState = 17;
                break;
            }
        }
    }
    
    public static boolean areValuesActive() {
        return GameMenu.valuesActive;
    }
    
    // Value editor: digit keys enter the selected value, the soft keys go to the next item or continue.
    private void drawValueEditor(final Graphics g) {
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
        for (int idx = 0; idx < GameMenu.itemNames.length; ++idx) {
            // The selected row draws its name and value with the two colours 16777215 and 0
            // swapped.
            if (this.selectedItem == idx) {
                GameUtil.drawOutlinedText(g, GameMenu.itemNames[idx], this.itemX, this.itemY + idx * GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT, 16777215, 0);
                // Values are right-aligned at 320 - itemX, mirroring the names' left margin.
                GameUtil.drawOutlinedText(g, String.valueOf(GameMenu.values[idx]), 320 - this.itemX, this.itemY + idx * GameUtil.fontHeight, Graphics.TOP | Graphics.RIGHT, 16777215, 0);
            }
            else {
                GameUtil.drawOutlinedText(g, GameMenu.itemNames[idx], this.itemX, this.itemY + idx * GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 16777215);
                GameUtil.drawOutlinedText(g, String.valueOf(GameMenu.values[idx]), 320 - this.itemX, this.itemY + idx * GameUtil.fontHeight, Graphics.TOP | Graphics.RIGHT, 0, 16777215);
            }
        }
        GameUtil.drawOutlinedText(g, "\u4e0b\u4e00\u9879", 2, 238, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
        GameUtil.drawOutlinedText(g, "\u7ee7\u7eed", 318, 238, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
        final int key = GameController.getCurrentKeyCode();
        switch (key) {
            // Moves to the next item, wrapping after the last, and sets editMode 1 so the first
            // digit typed replaces the old value.
            case 262144: {
                ++this.selectedItem;
                if (this.selectedItem > GameMenu.itemNames.length - 1) {
                    this.selectedItem = 0;
                }
                this.editMode = 1;
                GameController.clearKeyInput();
                break;
            }
            case 524288: {
                // Stops at the first nonzero value, so i reaches values.length only when every
                // entry is 0.
                int i = 0;
                while (i < GameMenu.values.length) {
                    if (GameMenu.values[i] != 0) {
                        break;
                    }
                    ++i;
                }
                // Only an all-zero table clears valuesActive and sets valuesApplied; otherwise both
                // flags keep their values.
                if (i >= GameMenu.values.length) {
                    GameMenu.valuesActive = false;
                    GameMenu.valuesApplied = true;
                }
                // Screen 14 forwards to the logo animation on the next frame.
                this.setScreen(14);
                GameController.clearKeyInput();
                break;
            }
            default: {
                // Any other key, including none, goes through keyToDigit; editValue ignores the -1
                // for unmapped codes, and input is cleared every frame.
                this.editValue(this.keyToDigit(key));
                GameController.clearKeyInput();
                break;
            }
        }
    }
    
    /**
     * Example after a move to another item (editMode 1): digit 4 gives 4 and mode 0, then digit 7
     * gives 7 + 4 * 10 = 47 and mode 1, and a third digit replaces the value again. editMode
     * starts at 0, so the first digit before any move appends to the existing value, e.g. 5 after
     * 3 gives 35.
     */
    private void editValue(final int value) {
        if (value < 0) {
            return;
        }
        switch (this.editMode) {
            case 0: {
                GameMenu.values[this.selectedItem] = value + GameMenu.values[this.selectedItem] * 10;
                break;
            }
            case 1: {
                GameMenu.values[this.selectedItem] = value;
                break;
            }
        }
        if (this.editMode == 0) {
            this.editMode = 1;
        }
        else {
            this.editMode = 0;
        }
    }
    
    /**
     * Maps each listed key code to one digit by table, e.g. code 16 gives 5 and code 512 gives 0;
     * any other code gives -1, which editValue treats as no input.
     */
    private int keyToDigit(final int key) {
        switch (key) {
            case 1: {
                return 4;
            }
            case 2: {
                return 6;
            }
            case 4: {
                return 2;
            }
            case 8: {
                return 8;
            }
            case 16: {
                return 5;
            }
            case 512: {
                return 0;
            }
            case 1024: {
                return 1;
            }
            case 4096: {
                return 3;
            }
            case 32768: {
                return 7;
            }
            case 131072: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }
    
    private final void drawLogoSequence(final Graphics g) {
        // The splash phases are skipped; the sequence always starts at the last phase.
        this.phase = 4;
        if (this.phase == 0) {
            this.loadLogoImages();
            ++this.phase;
            this.startTime = System.currentTimeMillis();
        }
        else if (this.phase == 1) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(GameMenu.logoImages[0], 160, (240 - GameMenu.logoImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            this.now = System.currentTimeMillis();
            if (this.now - this.startTime > 1700L) {
                ++this.phase;
                this.startTime = System.currentTimeMillis();
                GameMenu.logoImages[0] = null;
            }
        }
        else if (this.phase == 2) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(GameMenu.logoImages[1], 6, 6, Graphics.LEFT | Graphics.TOP);
            g.drawImage(GameMenu.logoImages[2], 160, (240 - GameMenu.logoImages[2].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(155, 166, 173);
            g.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 160, (240 - GameMenu.logoImages[2].getHeight()) / 2 + GameMenu.logoImages[2].getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
            this.now = System.currentTimeMillis();
            if (this.now - this.startTime > 1700L) {
                ++this.phase;
                this.startTime = System.currentTimeMillis();
                GameMenu.logoImages[1] = null;
                GameMenu.logoImages[2] = null;
            }
        }
        else if (this.phase == 3) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(GameMenu.logoImages[3], 160, 240 - GameMenu.logoImages[3].getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            this.now = System.currentTimeMillis();
            if (this.now - this.startTime > 1700L) {
                ++this.phase;
                GameMenu.logoImages[3] = null;
            }
        }
        else if (this.phase == 4) {
            // Clears to black and moves to the loading screen through advanceFromLogo and
            // goToMain, which also reset progress and phase.
            GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
            this.advanceFromLogo();
        }
    }
    
    private void loadLogoImages() {
        for (int i = 0; i < GameMenu.logoImages.length; ++i) {
            try {
                GameMenu.logoImages[i] = ResourceLoader.loadImage("/res/logo.bin", i);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Polled once per loading frame; the host's result decides when the loading screen ends.
     */
    private boolean isLoadFinished() {
        return this.host.loadResources();
    }
    
    /**
     * Resets the menu cursor and enters state 14, whose single frame forwards to the logo
     * animation.
     */
    private final void beginIntro() {
        this.cursor = 0;
        this.screenState = 14;
    }
    
    /**
     * Loads text entry 0 of the string resource, which also fills stringInfo with the numbers the
     * page uses, and rewinds to the top.
     */
    public void initHelp() {
        this.scrollLimit = 120;
        this.scrollSpeed = 45;
        this.helpText = ResourceLoader.loadString("/res/string.bin", 0, GameMenu.stringInfo);
        this.scrollOffset = 0;
        GameUtil.setFillColor(0, 70);
    }
    
    /**
     * Draws the panel, title frame 124, text box, page counter and wrapped text, then scrolls one
     * stringInfo[1] step per key; paint clears the key input right after this returns.
     */
    public final void drawHelpPage(final Graphics g) {
        UiRenderer.drawPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        Alerts.fillColorRect(g, this.boxX + 60, this.boxY + 5, 49, 28, 2899582);
        UiRenderer.fontMain.drawFrame(g, this.boxX + 85, this.boxY + 30, 124, Graphics.BOTTOM | Graphics.HCENTER);
        UiRenderer.drawRoundOutline(g, this.boxX + 4, this.boxY + 32, this.boxWidth - 8, this.boxHeight - 56);
        // The counter appears only when stringInfo[0] exceeds stringInfo[1]. Example: 23 and 10
        // give pageCount (23 + 9) / 10 = 3, and scrollOffset 10 gives page 10 / 10 + 1 = 2.
        if (GameMenu.stringInfo[0] > GameMenu.stringInfo[1]) {
            final int page = this.scrollOffset / GameMenu.stringInfo[1] + 1;
            final int pageCount = (GameMenu.stringInfo[0] + GameMenu.stringInfo[1] - 1) / GameMenu.stringInfo[1];
            final StringBuffer buffer = new StringBuffer().append(page).append("/").append(pageCount);
            g.setColor(0);
            g.drawString(buffer.toString(), 160, this.boxY + this.boxHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The returned flag says the end of the text is shown, which stops further scrolling down.
        final boolean atEnd = GameUtil.drawWrappedText(g, this.helpText, this.scrollOffset, GameMenu.stringInfo[1], 160, GameMenu.stringInfo[3], GameMenu.stringInfo[4], Graphics.HCENTER | Graphics.TOP);
        final int key = GameController.getCurrentKeyCode();
        // Key code 2 scrolls forward unless the end is shown; key code 1 scrolls back only while
        // the offset is above 0.
        if (key == 2) {
            if (!atEnd) {
                this.scrollOffset += GameMenu.stringInfo[1];
            }
        }
        else if (key == 1 && this.scrollOffset > 0) {
            this.scrollOffset -= GameMenu.stringInfo[1];
        }
        if (GameController.getInstance().getSecondaryKeyCode() == 262144) {
            UiRenderer.drawCornerPairs(g, 35, 34);
        }
        else {
            UiRenderer.drawCornerPairs(g, 34, 35);
        }
    }
    
    /**
     * Same as initHelp but with text entry 1.
     */
    public void initAbout() {
        this.scrollLimit = 120;
        this.scrollSpeed = 45;
        this.helpText = ResourceLoader.loadString("/res/string.bin", 1, GameMenu.stringInfo);
        this.scrollOffset = 0;
        GameUtil.setFillColor(0, 70);
    }
    
    /**
     * Same as drawHelpPage except for title frame 125; keep the two in step when changing either.
     */
    public final void drawAboutPage(final Graphics g) {
        UiRenderer.drawPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        Alerts.fillColorRect(g, this.boxX + 60, this.boxY + 5, 49, 28, 2899582);
        UiRenderer.fontMain.drawFrame(g, this.boxX + 85, this.boxY + 30, 125, Graphics.BOTTOM | Graphics.HCENTER);
        UiRenderer.drawRoundOutline(g, this.boxX + 4, this.boxY + 32, this.boxWidth - 8, this.boxHeight - 56);
        if (GameMenu.stringInfo[0] > GameMenu.stringInfo[1]) {
            final int page = this.scrollOffset / GameMenu.stringInfo[1] + 1;
            final int pageCount = (GameMenu.stringInfo[0] + GameMenu.stringInfo[1] - 1) / GameMenu.stringInfo[1];
            final StringBuffer buffer = new StringBuffer().append(page).append("/").append(pageCount);
            g.setColor(0);
            g.drawString(buffer.toString(), 160, this.boxY + this.boxHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        final boolean atEnd = GameUtil.drawWrappedText(g, this.helpText, this.scrollOffset, GameMenu.stringInfo[1], 160, GameMenu.stringInfo[3], GameMenu.stringInfo[4], Graphics.HCENTER | Graphics.TOP);
        final int key = GameController.getCurrentKeyCode();
        if (key == 2) {
            if (!atEnd) {
                this.scrollOffset += GameMenu.stringInfo[1];
            }
        }
        else if (key == 1 && this.scrollOffset > 0) {
            this.scrollOffset -= GameMenu.stringInfo[1];
        }
        if (GameController.getInstance().getSecondaryKeyCode() == 262144) {
            UiRenderer.drawCornerPairs(g, 35, 34);
        }
        else {
            UiRenderer.drawCornerPairs(g, 34, 35);
        }
    }
    
    /**
     * Zeroes fadeValue, the bar and phase before the loading or progress screen starts.
     */
    private final void resetProgress() {
        this.fadeValue = 0;
        this.clearProgress();
    }
    
    private void drawLoading(final Graphics g) {
        // Increments before the wrap check, so the count cycles 1 to 6 and then 0, giving from
        // zero to six dots.
        ++this.dotCount;
        if (this.dotCount > 6) {
            this.dotCount = 0;
        }
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
        GameUtil.drawOutlinedText(g, "\u52a0\u8f7d\u6570\u636e\u4e2d", 160, 180, Graphics.HCENTER | Graphics.TOP, 16777215, 255);
        for (int i = 0; i < this.dotCount; ++i) {
            // Dots start two and a half CJK character widths right of centre, half a width apart;
            // with a width of 12 they sit at x 190, 196, 202 and so on.
            GameUtil.drawOutlinedText(g, ".", 160 + GameUtil.cjkCharWidth * 5 / 2 + i * GameUtil.cjkCharWidth / 2, 180, Graphics.LEFT | Graphics.TOP, 16777215, 255);
        }
        if (this.isLoadFinished()) {
            this.beginIntro();
        }
    }
    
    /**
     * Allocates 13 logo slots and their layout rows, loads the background from entry 13 and logos
     * 0 and 1, and marks row 0 visible at (0, 0); loadLogoRange fills other indices. An
     * IOException is printed and the remaining fields keep their values.
     */
    protected void loadGameLogos() {
        try {
            this.gameLogos = new Image[13];
            this.background = ResourceLoader.loadImage("/res/gamelogo.bin", 13);
            this.logoLayout = new int[this.gameLogos.length][3];
            this.logoLayout[0][1] = 0;
            this.logoLayout[0][2] = 1;
            for (int i = 0; i < 2; ++i) {
                this.gameLogos[i] = ResourceLoader.loadImage("/res/gamelogo.bin", i);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads entries from through to - 1 into gameLogos, which loadGameLogos must have allocated;
     * an IOException ends the loop at the index that failed.
     */
    protected void loadLogoRange(final int from, final int to) {
        try {
            for (int i = from; i < to; ++i) {
                this.gameLogos[i] = ResourceLoader.loadImage("/res/gamelogo.bin", i);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws each logo whose row has [2] == 1 at its x and y, anchored top-left, in index order, so
     * higher indices are drawn on top.
     */
    private void drawGameLogos(final Graphics g) {
        for (int idx = 0; idx < this.gameLogos.length; ++idx) {
            if (this.logoLayout[idx][2] == 1) {
                if (idx > 7) {
                    g.drawImage(this.gameLogos[idx], this.logoLayout[idx][0], this.logoLayout[idx][1], Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(this.gameLogos[idx], this.logoLayout[idx][0], this.logoLayout[idx][1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Draws the current layout, then advances logoStep and applies that step's change, so the
     * change shows on the next frame. A logo typically appears at a start position and jumps to
     * its place a frame later; e.g. logo 5 appears at x -120 on step 2 and lands at x 40 on step
     * 3.
     */
    private void animateLogos(final Graphics g) {
        this.drawGameLogos(g);
        ++this.logoStep;
        switch (this.logoStep) {
            case 2: {
                this.logoLayout[5][0] = -120;
                this.logoLayout[5][1] = 102;
                this.logoLayout[5][2] = 1;
                break;
            }
            case 3: {
                this.logoLayout[5][0] = 40;
                break;
            }
            case 4: {
                this.logoLayout[3][0] = 280;
                this.logoLayout[3][1] = 84;
                this.logoLayout[3][2] = 1;
                break;
            }
            case 5: {
                this.logoLayout[3][0] = 159;
                break;
            }
            case 6: {
                this.logoLayout[4][0] = -120;
                this.logoLayout[4][1] = 60;
                this.logoLayout[4][2] = 1;
                break;
            }
            case 7: {
                this.logoLayout[4][0] = -26;
                break;
            }
            case 8: {
                this.logoLayout[2][0] = 288;
                this.logoLayout[2][1] = 62;
                this.logoLayout[2][2] = 1;
                break;
            }
            case 9: {
                this.logoLayout[2][0] = 225;
                break;
            }
            case 10: {
                this.logoLayout[1][0] = 160 - this.gameLogos[1].getWidth() / 2;
                this.logoLayout[1][1] = 140;
                this.logoLayout[1][2] = 1;
                break;
            }
            case 11: {
                this.logoLayout[1][1] = 50;
                break;
            }
            case 12: {
                // Steps 12 to 17 show logos 8 to 12 one at a time at the same spot, each step
                // hiding the previous one. The spot's y is 50 - height of logo 1 + 40, e.g. 30 for
                // a height of 60.
                this.logoLayout[8][0] = 160;
                this.logoLayout[8][1] = this.logoLayout[1][1] - this.gameLogos[1].getHeight() + 40;
                this.logoLayout[8][2] = 1;
                break;
            }
            case 14: {
                this.logoLayout[9][0] = this.logoLayout[8][0];
                this.logoLayout[9][1] = this.logoLayout[8][1];
                this.logoLayout[9][2] = 1;
                this.logoLayout[8][2] = 0;
                break;
            }
            case 15: {
                this.logoLayout[10][0] = this.logoLayout[8][0];
                this.logoLayout[10][1] = this.logoLayout[8][1];
                this.logoLayout[10][2] = 1;
                this.logoLayout[9][2] = 0;
                break;
            }
            case 16: {
                this.logoLayout[11][0] = this.logoLayout[8][0];
                this.logoLayout[11][1] = this.logoLayout[8][1];
                this.logoLayout[11][2] = 1;
                this.logoLayout[10][2] = 0;
                break;
            }
            case 17: {
                this.logoLayout[12][0] = this.logoLayout[8][0];
                this.logoLayout[12][1] = this.logoLayout[8][1];
                this.logoLayout[12][2] = 1;
                this.logoLayout[11][2] = 0;
                break;
            }
            case 21: {
                // Step 21 hides the last logo of that sequence and brings in logo 6, whose y then
                // changes each frame through step 26.
                this.logoLayout[12][2] = 0;
                this.logoLayout[6][0] = 57;
                this.logoLayout[6][1] = -15;
                this.logoLayout[6][2] = 1;
                break;
            }
            case 22: {
                this.logoLayout[6][1] = -1;
                break;
            }
            case 23: {
                this.logoLayout[6][1] = -3;
                // Logo 1 stays visible until step 23.
                this.logoLayout[1][2] = 0;
                break;
            }
            case 24: {
                this.logoLayout[6][1] = -12;
                break;
            }
            case 25: {
                this.logoLayout[6][1] = -7;
                break;
            }
            case 26: {
                this.logoLayout[6][1] = -1;
                break;
            }
            case 27: {
                // Logo 7 enters at x -35 on step 27, moves to 100, then to 70, and settles at 87
                // by step 32.
                this.logoLayout[7][0] = -35;
                this.logoLayout[7][1] = 69;
                this.logoLayout[7][2] = 1;
                break;
            }
            case 28: {
                this.logoLayout[7][0] = 60;
                break;
            }
            case 29: {
                this.logoLayout[7][0] = 100;
                break;
            }
            case 30: {
                this.logoLayout[7][0] = 70;
                break;
            }
            case 31: {
                this.logoLayout[7][0] = 85;
                break;
            }
            case 32: {
                this.logoLayout[7][0] = 87;
                break;
            }
            // Step 35 drops both arrays and opens the menu with its music; the arrays must be
            // loaded again before state 15 is entered another time, and logoStep is not reset
            // here.
            case 35: {
                this.logoLayout = null;
                this.gameLogos = null;
                this.setScreen(2);
                break;
            }
        }
    }
    
    private void drawBlankPage(final Graphics g) {
    }
    
    /**
     * Each frame asks the host to load more of the scene, then advances and draws the bar; no
     * shown code in this class leaves state 4 on its own.
     */
    private void drawProgress(final Graphics g) {
        this.host.loadScene();
        this.drawFill(g);
    }
    
    private void advanceProgress() {
        // Moves 4 per frame and clamps at 100, so it reaches full in 25 frames; phase mirrors it,
        // so getProgress reports progress.
        this.progress += 4;
        if (this.progress >= 100) {
            this.progress = 100;
        }
        this.phase = this.progress;
    }
    
    /**
     * Zeroes both the bar and its copy in phase.
     */
    public void clearProgress() {
        this.progress = 0;
        this.phase = 0;
    }
    
    private final void drawFill(final Graphics g) {
        // Advances before drawing, so the first frame after a reset already shows 4.
        this.advanceProgress();
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        UiRenderer.drawSlider(g, this.progress);
    }
    
    private void drawExitConfirm(final Graphics g) {
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
        GameUtil.drawOutlinedText(g, "\u662f\u5426\u9000\u51fa", 160, 120, Graphics.TOP | Graphics.HCENTER, 255, 16777215);
        final int y = 238;
        GameUtil.drawOutlinedText(g, "\u662f", 2, y, Graphics.LEFT | Graphics.BOTTOM, 255, 16777215);
        GameUtil.drawOutlinedText(g, "\u5426", 318, y, Graphics.RIGHT | Graphics.BOTTOM, 255, 16777215);
        // The special key is checked first: it moves to the exit screen and stops the music.
        // Confirm is handled only if the special key was not pressed.
        if (GameController.isSpecialKeyPressed()) {
            this.screenState = 28;
            GameUtil.stopMusic();
        }
        else if (GameController.isConfirmKey()) {
            // exitRequested decides whether confirming changes the host state or just returns to
            // the menu.
            if (GameMenu.exitRequested) {
                this.host.setState(1);
            }
            else {
                this.screenState = 2;
            }
        }
        GameController.clearKeyInput();
    }
    
    /**
     * Dims the current buffer through GameUtil and places right lines at x 192, y 2
     * (right-aligned) and left lines at x 128, y 42. revealTotal allows five frames per line, e.g.
     * 2 right and 3 left lines give 25.
     */
    public void initIntroText() {
        GameUtil.setFillColor(0, 50);
        GameUtil.drawBufferRegion(GameController.getGraphics(), 0, 0, 320, 240);
        this.leftLinesX = 128;
        this.rightLinesY = 2;
        this.leftLinesY = this.rightLinesY + 40;
        this.rightLinesX = 192;
        this.revealCount = 0;
        this.revealTotal = (IntroText.rightLines.length + IntroText.leftLines.length) * 5;
    }
    
    private final void drawCredits(final Graphics g) {
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
        for (int idx = 0; idx < IntroText.leftLines.length; ++idx) {
            if (this.revealCount > (idx + IntroText.rightLines.length) * 3) {
                GameUtil.drawOutlinedText(g, IntroText.leftLines[idx], this.leftLinesX, this.leftLinesY + idx * (GameUtil.fontHeight + 1), Graphics.TOP | Graphics.LEFT, 16018209, 16771415);
            }
        }
        for (int idx = 0; idx < IntroText.rightLines.length; ++idx) {
            if (this.revealCount > idx * 3) {
                GameUtil.drawOutlinedText(g, IntroText.rightLines[idx], this.rightLinesX, this.rightLinesY + idx * (GameUtil.fontHeight + 1), Graphics.TOP | Graphics.RIGHT, 16018209, 16771415);
            }
        }
        ++this.revealCount;
        // Ends when the count passes revealTotal + 10 (36 in the 25 example). setScreen(2) starts
        // the menu music, but the state is replaced at once by the slot screen with cursor 1, so
        // the slots open ready to load a save.
        if (this.revealCount > this.revealTotal + 10) {
            this.revealCount = this.revealTotal + 10;
            this.setScreen(2);
            this.cursor = 1;
            this.screenState = 31;
            this.startNewGame();
        }
    }
    
    /**
     * A single frame of this screen jumps straight to the progress screen with a reset bar.
     */
    private void drawIntroSkip(final Graphics g) {
        this.goToStart();
    }
    
    private void drawPlaceholder(final Graphics g) {
        this.fillScreen(g);
    }
    
    /**
     * Forwards to the logo animation in one frame; setScreen(15) has no setup, so the logo arrays
     * must already be loaded.
     */
    private void drawGoto(final Graphics g) {
        this.setScreen(15);
    }
    
    private final void drawEmpty(final Graphics g) {
    }
    
    /**
     * Opens the loading screen (1) with a cleared bar; advanceFromLogo reaches it from the logo
     * sequence.
     */
    public void goToMain() {
        this.screenState = 1;
        this.resetProgress();
    }
    
    /**
     * Opens the progress screen (4) with a cleared bar; new games, loaded saves and the intro skip
     * all end here.
     */
    public void goToStart() {
        this.screenState = 4;
        this.resetProgress();
    }
    
    public void advanceFromLogo() {
        this.goToMain();
    }
    
    public void drawBackground(final Graphics g) {
        // Needs background, which loadGameLogos loads; unlike the logo arrays, step 35 keeps it.
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public void fillScreen(final Graphics g) {
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
    }
    
    /**
     * Lays out the slot panel and selects its filled style.
     */
    public void startNewGame() {
        this.resetSlotLayout();
        this.dialogChoice = 0;
    }
    
    /**
     * slot must be 0 or 1, and slotUsed must already be allocated by resetSlotLayout.
     */
    public static boolean isSlotSaved(final int slot) {
        return GameMenu.slotUsed[slot];
    }
    
    /**
     * Lays out the slot panel and selects its outlined style.
     */
    public void startLoadGame() {
        this.resetSlotLayout();
        this.dialogChoice = 1;
    }
    
    /**
     * Hands the slot data to Alerts and marks the slot used, so the slot screen shows it and
     * offers the load prompt.
     */
    public void setSlotInfo(final int slotIndex, final boolean[] party, final int placeId, final int hours, final int minutes, final int rank) {
        Alerts.setSlotData(slotIndex, party, placeId, hours, minutes, rank);
        GameMenu.slotUsed[slotIndex] = true;
    }
    
    public void drawSaveDialog(final Graphics g) {
        this.drawSlots(g);
    }
    
    /**
     * Checks run in order: an open dialog blocks everything; the special key asks to load only on
     * a saved slot and otherwise just consumes the key; confirm returns to the menu; and key codes
     * 4 and 8 move the selection.
     */
    public void handleInput() {
        if (this.dialog != null) {
            return;
        }
        if (GameController.isSpecialKeyPressed()) {
            if (isSlotSaved(this.slotIndex)) {
                (this.dialog = ChoiceBox.create(this)).show("\u662f\u5426\u8bfb\u53d6\u5b58\u6863", GameConstants.yesNoOptions);
            }
            GameController.clearKeyInput();
            return;
        }
        if (GameController.isConfirmKey()) {
            this.screenState = 2;
            GameController.clearKeyInput();
            return;
        }
        final int key = GameController.getCurrentKeyCode();
        GameController.clearKeyInput();
        switch (key) {
            case 4: {
                this.moveSlotUp();
                break;
            }
            case 8: {
                this.moveSlotDown();
                break;
            }
        }
    }
    
    /**
     * Draws two slots 53 apart from (slotX, slotY), 120 by 42 each; with the panel at (72, 16)
     * they sit at (109, 86) and (109, 139). Each slot takes its data from the Alerts tables at its
     * index, and slotPlace must be a valid index into placeNames.
     */
    private void drawSlots(final Graphics g) {
        if (this.dialogChoice == 1) {
            UiRenderer.drawRoundOutline(g, this.dialogX + 10, this.dialogY + 54, 160, 122);
        }
        else {
            UiRenderer.drawRoundBox(g, this.dialogX + 10, this.dialogY + 54, 160, 122);
        }
        for (int idx = 0; idx < 2; ++idx) {
            UiRenderer.drawSaveSlot(g, this.slotX, this.slotY + 53 * idx, 120, 42, Alerts.slotRank[idx], GameConstants.placeNames[Alerts.slotPlace[idx]], Alerts.slotHours[idx], Alerts.slotMinutes[idx], idx == this.slotIndex, GameMenu.slotUsed[idx], Alerts.slotParty[idx]);
        }
        if (GameController.getInstance().getSecondaryKeyCode() == 262144) {
            UiRenderer.drawCornerPairs(g, 35, 34);
        }
        else {
            UiRenderer.drawCornerPairs(g, 34, 35);
        }
    }
    
    /**
     * Uses the same centring as the constructor, giving the panel x 72 and y 16.
     */
    private void resetSlotLayout() {
        this.dialogW = 176;
        this.dialogH = 208;
        this.dialogX = (320 - this.dialogW) / 2;
        this.dialogY = (240 - this.dialogH) / 2;
        if (GameMenu.slotUsed == null) {
            GameMenu.slotUsed = new boolean[2];
        }
        this.scrollLimit = 60;
        this.scrollSpeed = 35;
        this.slotX = this.dialogX + 37;
        this.slotY = this.dialogY + 70;
        this.slotGap = 10;
    }
    
    public void refreshSlots() {
        // Runs first because it allocates slotUsed, which loadSlotStates then writes.
        this.resetSlotLayout();
        this.loadSlotStates();
    }
    
    public void loadSlotStates() {
        for (int idx = 0; idx < 2; ++idx) {
            if (!Alerts.hasSlot(idx)) {
                GameMenu.slotUsed[idx] = false;
            }
            else {
                // Slot data is read only for slots that hold a save; empty slots, and slots whose
                // header cannot be read, are flagged false.
                GameMenu.slotUsed[idx] = Alerts.readSlot(idx);
            }
        }
    }
    
    /**
     * Wraps from 0 to 1; with two slots, moving up and moving down both toggle the selection.
     */
    public void moveSlotUp() {
        --this.slotIndex;
        if (this.slotIndex < 0) {
            this.slotIndex = 1;
        }
    }
    
    public void moveSlotDown() {
        ++this.slotIndex;
        if (this.slotIndex > 1) {
            this.slotIndex = 0;
        }
    }
    
    public int getSlotIndex() {
        return this.slotIndex;
    }
    
    /**
     * Returns phase, which equals progress while the bar runs; the logo sequence also writes it.
     */
    public int getProgress() {
        return this.phase;
    }
    
    /**
     * Closing without a result only removes the dialog; screenState stays as it is.
     */
    public void onCancel() {
        this.dialog = null;
    }
    
    /**
     * Clears the dialog first, so the screen regains input, then acts on result by screen. In
     * state 8, 0 returns to the menu. In state 2 with cursor 0, 0 opens the slots for loading and
     * any other result starts fresh. In state 31, only a saved slot with result 0 and cursor 1
     * loads: success opens the progress screen and failure starts fresh.
     */
    @Override
    public void onDialogResult(final int result) {
        this.dialog = null;
        switch (this.screenState) {
            case 8: {
                if (result == 0) {
                    this.setScreen(2);
                    break;
                }
                break;
            }
            case 2: {
                if (this.cursor == 0) {
                    if (result == 0) {
                        this.cursor = 1;
                        this.screenState = 31;
                        this.startNewGame();
                        break;
                    }
                    this.startFreshGame();
                    break;
                }
                break;
            }
            case 31: {
                if (isSlotSaved(this.slotIndex)) {
                    if (result == 0 && this.cursor == 1) {
                        if (Alerts.loadSlot(this.slotIndex)) {
                            this.goToStart();
                        } else {
                            this.startFreshGame();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Puts the class at the start of the flow, state 27 with stage 0, and initializes sound from
     * the MIDI path list.
     */
    public final void resetGame() {
        this.screenState = 27;
        this.stage = 0;
        GameUtil.initSound(GameConstants.midiPaths);
    }
    
    /**
     * Stage 0 creates the LogoScreen in one frame, passing 3, this class as the LogoStage
     * callback, the sound player type, the screen size and the MIDlet. From the next frame it is
     * drawn over black until it reports finished; then finishLogo moves to state 0 and the
     * reference is dropped.
     */
    public final void updateLogo(final Graphics g) {
        switch (this.stage) {
            case 0: {
                final int channel = GameUtil.soundPlayerType();
                this.logoAnimation = LogoScreen.create(3, this, channel, 320, 240, GameController.midlet);
                ++this.stage;
                break;
            }
            case 1: {
                GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
                this.logoAnimation.updateAndDraw(g);
                if (this.logoAnimation.isFinished()) {
                    this.finishLogo();
                    this.logoAnimation = null;
                    break;
                }
                break;
            }
        }
    }
    
    public final void finishLogo() {
        // Resets phase before drawLogoSequence takes over.
        this.phase = 0;
        this.screenState = 0;
    }
    
    // Maps the two soft keys to the key codes the logo screen expects.
    @Override
    public int getStage() {
        // Only these two codes consume the input, so each is reported once; any other key gives 0
        // and stays pending.
        switch (GameController.getCurrentKeyCode()) {
            case 262144: {
                GameController.clearKeyInput();
                return 65536;
            }
            case 524288: {
                GameController.clearKeyInput();
                return 131072;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Passes false, so the game keeps running whatever platformRequest returns.
     */
    public void openMoreGames() {
        this.openUrl("http://portal.example/gamecms/go/jpgd", false);
    }
    
    /**
     * In MIDP, platformRequest returns true when the MIDlet must exit before the request can be
     * served. host.exitGame runs only when exit is true, and any exception from the request, such
     * as an unsupported address, is swallowed.
     */
    public void openUrl(final String url, final boolean exit) {
        try {
            if (GameController.midlet.platformRequest(url) || exit) {
                if (exit) {
                    this.host.exitGame();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public void drawMoreGamesPrompt(final Graphics g) {
        this.fillScreen(g);
        g.setColor(16442677);
        g.drawRect(4, 4, 312, 232);
        g.setColor(14219722);
        g.drawRect(5, 5, 310, 230);
        for (int idx = 0; idx < GameMenu.moreGamesPrompt.length; ++idx) {
            // With the single prompt line, (idx - 1) places it one font height above y 120.
            GameUtil.drawOutlinedText(g, GameMenu.moreGamesPrompt[idx], 160, 120 + (idx - 1) * GameUtil.fontHeight, Graphics.TOP | Graphics.HCENTER, 11878689, 16777215);
        }
        final int y = 232;
        String yes;
        String no;
        // The label order swaps with the host's secondary key code, as on the exit screen.
        if (this.host.getSecondaryKeyCode() == 262144) {
            yes = GameConstants.yesNoOptions[0];
            no = GameConstants.yesNoOptions[1];
        }
        else {
            yes = GameConstants.yesNoOptions[1];
            no = GameConstants.yesNoOptions[0];
        }
        GameUtil.drawOutlinedText(g, yes, 10, y, Graphics.LEFT | Graphics.BOTTOM, 11878689, 16777215);
        GameUtil.drawOutlinedText(g, no, 310, y, Graphics.RIGHT | Graphics.BOTTOM, 11878689, 16777215);
        // Input is cleared only when one of the two keys acted; the special key opens the
        // more-games address and stays on this screen, while confirm returns to the menu.
        boolean handled = false;
        if (GameController.isSpecialKeyPressed()) {
            this.openMoreGames();
            handled = true;
        }
        else if (GameController.isConfirmKey()) {
            this.setScreen(2);
            handled = true;
        }
        if (handled) {
            GameController.clearKeyInput();
        }
    }
    
    public void drawExitScreen(final Graphics g) {
        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0);
        // Loaded once, on the first frame of this screen.
        if (this.logoPng == null) {
            try {
                this.logoPng = ResourceLoader.loadImage("/res/logoPng.bin", 14);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Subtraction binds tighter than the shift, so this centres the image, e.g. a width of 100
        // gives x (320 - 100) >> 1 = 110.
        g.drawImage(this.logoPng, 320 - this.logoPng.getWidth() >> 1, 240 - this.logoPng.getHeight() >> 1, 0);
        for (int idx = 0; idx < GameMenu.exitMessages.length; ++idx) {
            GameUtil.drawOutlinedText(g, GameMenu.exitMessages[idx], 160, 90 + idx * GameUtil.lineHeight, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
        }
        final int y = 232;
        final int color = 0;
        final int color2 = 16771377;
        String yes;
        String no;
        if (this.host.getSecondaryKeyCode() == 262144) {
            yes = GameMenu.exitChoices[0];
            no = GameMenu.exitChoices[1];
        }
        else {
            yes = GameMenu.exitChoices[1];
            no = GameMenu.exitChoices[0];
        }
        GameUtil.drawOutlinedText(g, yes, 10, y, Graphics.LEFT | Graphics.BOTTOM, color, color2);
        GameUtil.drawOutlinedText(g, no, 310, y, Graphics.RIGHT | Graphics.BOTTOM, color, color2);
        // Either key ends the game through host.exitGame; the special key first opens the
        // more-games address without asking for an exit.
        boolean handled = false;
        if (GameController.isSpecialKeyPressed()) {
            this.openUrl("http://portal.example/gamecms/go/jpgd", false);
            handled = true;
        }
        else if (GameController.isConfirmKey()) {
            handled = true;
        }
        if (handled) {
            this.host.exitGame();
        }
    }
}
