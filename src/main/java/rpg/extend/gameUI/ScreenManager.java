/*
 * Holds a static table of seven UiPanel screens and the static currentIndex of the one shown. Each
 * frame, paintCurrent paints that screen and then lets it handle input. Screens call handleKey to
 * cycle to a neighbouring screen, which is opened through switchTo. The confirm key leaves the
 * menus through GameCore. Slot 6 is filled only by enterTrade.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.other.SceneTemplate;
import rpg.basic.util.GameUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.GameCore;
import rpg.extend.gameUtils.UiRenderer;

public class ScreenManager {
    private int screenState;
    public static int currentIndex;
    private static UiPanel[] screens;
    public boolean needsRefresh;
    private static ScreenManager instance;

    private final void init() {
        this.screenState = 0;
        this.needsRefresh = true;
        // Every init starts on screen 5 and opens it. getInstance calls init on each call, so each
        // access resets the menu to that screen.
        currentIndex = 5;
        screens[5].open();
        GameUtil.setFillColor(0, 30);
    }

    public void enterTrade(final SceneTemplate buyList, final SceneTemplate sellList, final int category) {
        this.screenState = 0;
        this.needsRefresh = true;
        currentIndex = 6;
        // Each call builds a new TradeDialog, replacing any earlier one in slot 6.
        screens[6] = new TradeDialog(buyList, sellList, category);
        screens[6].open();
    }

    public QuestPanel getQuestPanel() {
        return (QuestPanel)ScreenManager.screens[4];
    }

    public ItemMenu getItemMenu() {
        return (ItemMenu)ScreenManager.screens[3];
    }

    public GameMenuScreen getGameMenuScreen() {
        return (GameMenuScreen)ScreenManager.screens[5];
    }

    /**
     * An empty slot sends the index to 0 without calling open() on slot 0, so that screen keeps
     * whatever state it last had.
     */
    public static final void switchTo(final int index) {
        currentIndex = index;
        if (ScreenManager.screens[currentIndex] == null) {
            currentIndex = 0;
            System.out.print("\u8be5\u754c\u9762\u6b63\u5728\u5236\u4f5c");
        }
        else {
            ScreenManager.screens[currentIndex].open();
        }
    }

    public final void paint(final Graphics g) {
        switch (this.screenState) {
            case 0: {
                this.paintCurrent(g);
                break;
            }
        }
    }

    private final void paintCurrent(final Graphics g) {
        ScreenManager.screens[currentIndex].paint(g);
        // paint runs before update, so a state or screen change made during update shows from the
        // next frame.
        ScreenManager.screens[currentIndex].update();
        // The order of the corner frame pair depends on whether the secondary key code equals
        // 262144.
        if (GameController.getInstance().getSecondaryKeyCode() == 262144) {
            UiRenderer.drawCornerPairs(g, 35, 34);
        } else {
            UiRenderer.drawCornerPairs(g, 34, 35);
        }
    }

    public static final ScreenManager getInstance() {
        if (ScreenManager.instance == null) {
            ScreenManager.instance = new ScreenManager();
        }
        ScreenManager.instance.init();
        return ScreenManager.instance;
    }

    public static void handleKey(final int keyCode) {
        // The confirm key returns to the map and sets the index to 0, but the key code is still
        // handled below.
        if (GameController.isConfirmKey()) {
            resetCurrent();
        }
        switch (keyCode) {
            case 1: {
                if (currentIndex > 0) {
                    --currentIndex;
                }
                else {
                    // The wrap limit is arrowFrames.length - 1, not the size of the screen table.
                    // For example, from 0, key 1 goes to that last index, and switchTo sends it to
                    // 0 if that slot is empty.
                    currentIndex = UiRenderer.arrowFrames.length - 1;
                }
                switchTo(currentIndex);
                break;
            }
            case 2: {
                if (currentIndex < UiRenderer.arrowFrames.length - 1) {
                    ++currentIndex;
                }
                else {
                    currentIndex = 0;
                }
                switchTo(currentIndex);
                break;
            }
        }
        GameController.clearKeyInput();
    }

    static final void resetCurrent() {
        GameCore.getInstance().returnToMap();
        currentIndex = 0;
    }

    private ScreenManager() {
        // Slot 6 stays null until enterTrade runs. Because the table is static, creating the
        // instance replaces every screen.
        ScreenManager.screens = new UiPanel[7];
        ScreenManager.screens[0] = new CharSelectPanel();
        ScreenManager.screens[1] = new EquipScreen();
        ScreenManager.screens[2] = new ItemScreen();
        ScreenManager.screens[3] = new ItemMenu();
        ScreenManager.screens[4] = new QuestPanel();
        ScreenManager.screens[5] = new GameMenuScreen();
    }
}
