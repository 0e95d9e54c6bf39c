/*
 * The top-level screen, which owns the game's mode and routes paint and input to the active part.
 * State 0 draws the menu scene, 1 updates and draws the map stage, 2 renders the battle view, 5
 * shows the pause screen and 30 shows an error message. create builds the single instance, which
 * starts in state 0 with a GameMenu. loadResources and loadScene are called repeatedly, one step
 * per call, until they return true; enterScene, startLoad and openView then move into the map and
 * battle states. An exception while painting is captured in errorMessage and switches to state 30.
 * Key queries read a shared InputManager, and play time is counted in whole seconds between
 * markTime calls.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.ekernel.container.Container;
import module.ekernel.container.Screen;
import module.ekernel.input.InputHandler;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.info.GameInfo;
import rpg.basic.scene.MapScene;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.script.ScriptManager;

/**
 * 游戏主控制类
 * 负责游戏状态的切换、各状态的绘制、暂停处理、按键判断、资源分步加载和游戏时间统计。
 */
public class GameController implements Screen {


    /**
     * Set by create; getInstance returns null before that.
     */
    private static GameController instance;

    public GameMenu scene;

    protected GameCore stage;

    public BattleScene view;

    /**
     * Static so the static key queries can read it. initGame assigns the InputManager singleton,
     * and setKeyInput can replace it.
     */
    protected static InputManager keyInput;

    protected InputHandler inputHandler;

    /**---------------------------------------状态字段---------------------------------**/
    private int state;
    /**
     * The state to return to from pause. showMenuScreen also reads it to tell the main menu (0)
     * apart from other callers.
     */
    private int previousState;
    /**
     * sceneStep and sceneId hold the progress and target map of the stepwise loadScene.
     */
    private int sceneStep;
    private int sceneId;

    private static Graphics graphics;

    public static RPGGameMidlet midlet;

    /**
     * Becomes true once a scene has been entered, so the next loadScene disposes the old stage
     * first.
     */
    private boolean sceneReady;
    //程序错误状态
    private final int errorState;
    private String errorMessage;
    /**
     * The next step of loadResources. Step 16 returns true without advancing it, so further calls
     * repeat step 16 and return true again.
     */
    private int resourceStep;

    private long lastTimeSeconds;
    /**
     * Total play time in seconds; lastTimeSeconds is the wall-clock second of the last mark.
     */
    private long playTime;
    /**
     * Index 9 is read by isUnlocked and index 4 by getMaxMoney.
     */
    public int[] flags;
    public boolean busy;

    protected GameController(Container container) {
        errorState = 30;
        flags = new int[11];
        busy = false;
        sceneReady = false;
    }

    public static final GameController create(Container container) {
        // instance is assigned before initGame because initGame works through the static field.
        // midlet is set afterwards, so it is still null during initGame, and the container must be
        // an RPGGameMidlet or the cast throws.
        instance = new GameController(container);
        instance.initGame();
        midlet = (RPGGameMidlet)container;
        return instance;
    }

    public void paint(Graphics canvas) {
        try {
            // Stored on every frame so getGraphics returns the current canvas to code outside
            // paint.
            graphics = canvas;
            switch (state) {
                case 0:
                    scene.paint(canvas);
                    break;
                case 1:
                    // State 1 updates the stage inside paint, so map logic advances once per
                    // painted frame.
                    stage.update();
                    stage.paint(canvas);
                    break;
                case 2:
                    view.render(canvas);
                    break;
                case 5:
                    drawPauseMenu(canvas);
                    break;
                case 30:
                    drawError(canvas);
            }

        } catch (Exception error) {
            recordError(error);
            error.printStackTrace();

        }
    }

    private void recordError(Exception error) {
        // The message records the failing state; for example, a NullPointerException during battle
        // rendering reads "java.lang.NullPointerException_state:2".
        errorMessage = new StringBuffer().append(error.toString()).append("_state:")
                .append(state).toString();
        state = 30;
    }

    private void drawError(Graphics graphics) {
        // The clip is reset to the full 320x240 area so the text shows whatever clip the failing
        // code left behind.
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16711680);
        graphics.drawString(errorMessage, 10, 10, Graphics.TOP | Graphics.LEFT);
    }

    public boolean isViewActive() {
        return 2 == state;
    }


    public void pause() {
        // The guard stops a second pause from overwriting previousState with 5, which would make
        // resume return to the pause screen.
        if (state != 5) {
            previousState = state;
            state = 5;
            GameUtil.stopMusic();
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        GameUtil.fillColorRect(graphics, 0, 0, 320, 240, 0);
        GameUtil.drawOutlinedText(graphics, "暂停游戏", 160, 120, Graphics.HCENTER | Graphics.TOP, 255, 16777215);
        GameUtil.drawOutlinedText(graphics, "返回", 310, 232, Graphics.RIGHT | Graphics.BOTTOM, 255, 16777215);
        // The pause screen polls the confirm key while drawing. The key is cleared before resuming
        // so the resumed state does not see the same press.
        if (isConfirmKey()) {
            clearKeyInput();
            resume();
        }
    }

    public void resume() {
        // Assigns state directly, not through setState, so previousState keeps its value.
        state = previousState;
        GameUtil.resumeBgm();
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    /**
     * Called before getGraphics() is handed to a script context. paint() stores the Graphics on
     * every frame, so nothing is left to prepare.
     */
    public static void prepare() {
    }


    /**---------------------------------------游戏初始化----------------------------------------**/

    /**
     * 游戏初始化
     */
    protected void initGame() {
        // On a new instance the state is 0, so previousState also becomes 0.
        instance.setState(0);
        instance.scene = new GameMenu(instance);
        keyInput = InputManager.getInstance();
    }

    protected void setState(int newState) {
        previousState = this.state;
        this.state = newState;
    }

    public final void startLoad() {
        // The stage is reset and started before the switch to state 1, so the first state-1 paint
        // updates a started stage.
        stage.resetStage();
        stage.startStage();
        setState(1);
    }

    public final void showMenuScreen(int screen) {
        // The state from before the change is stored first; screens 31 and 25 then use it to
        // choose between a new game (from the menu, state 0) and loading a game.
        previousState = state;
        this.scene.setScreen(screen);
        // Screens 31 and 25 make the same choice between a new game and loading a game. Each other
        // listed screen runs only its own init, and unlisted numbers only set the screen.
        if (screen == 31) {
            if (previousState == 0) {
                this.scene.startNewGame();
            } else {
                this.scene.startLoadGame();
            }
        }
        if (screen == 10) {
            this.scene.initHelp();
        } else if (screen == 11) {
            this.scene.initAbout();
        } else if (screen == 8) {
            GameUtil.stopMusic();
        } else if (screen == 24) {
            this.scene.onUpdate();
        } else if (screen == 25) {
            if (previousState == 0) {
                this.scene.startNewGame();
            } else {
                this.scene.startLoadGame();
            }
        }
        // Always returns to the menu state after the screen is set, whichever branch ran.
        setState(0);
    }

    public GameCore getStage() {
        return stage;
    }

    public BattleScene getView() {
        return view;
    }

    /**---------------------------------------游戏资源加载----------------------------------------**/

    /**
     * 加载游戏资源，每次调用推进一步
     * @return 是否完成资源加载
     */
    public boolean loadResources() {
        // Each call performs one step and advances resourceStep, so the caller can draw progress
        // between steps. Step 0 sizes the Animation and SpriteSet pools before anything is loaded.
        switch(resourceStep){
            case 0:
                Animation.initPool(135);
                SpriteSet.initPool(135);
                ++resourceStep;
                break;
            case 1:
                scene.refreshSlots();
                ++resourceStep;
                break;
            case 2:
                DataManager.load(11);
                // 加载动画
                for(int id = 59; id < 65; ++id) {
                    Animation.load("/res/ani.bin", id, 1);
                }
                ++resourceStep;
                break;
            case 3:
                // 加载动画
                Animation.load("/res/ani.bin", 0, 1);
                Animation.load("/res/ani.bin", 1, 1);
                Animation.load("/res/ani.bin", 2, 1);
                Animation.load("/res/ani.bin", 3, 1);
                Animation.load("/res/ani.bin", 81, 1);
                GameInfo.load();
                ++resourceStep;
                break;
            case 4:
                // 加载动画
                Animation.load("/res/ani.bin", 110, 1);
                Animation.load("/res/ani.bin", 102, 1);
                Animation.load("/res/ani.bin", 120, 1);
                Animation.load("/res/ani.bin", 104, 1);
                ++resourceStep;
                break;
            case 5:
                Animation.load("/res/ani.bin", 70, 1);
                Animation.load("/res/ani.bin", 71, 1);
                ++resourceStep;
                break;
            case 6:
                Animation.load("/res/ani.bin", 72, 1);
                Animation.load("/res/ani.bin", 73, 1);
                ++resourceStep;
                break;
            case 7:
                Animation.load("/res/ani.bin", 74, 1);
                Animation.load("/res/ani.bin", 75, 1);
                Animation.load("/res/ani.bin", 121, 1);
                Animation.load("/res/ani.bin", 108, 1);
                ++resourceStep;
                break;
            case 8:
                scene.loadGameLogos();
                ++resourceStep;
                break;
            case 9:
                scene.loadLogoRange(2, 4);
                ++resourceStep;
                break;
            case 10:
                scene.loadLogoRange(4, 6);
                ++resourceStep;
                break;
            case 11:
                scene.loadLogoRange(6, 8);
                ++resourceStep;
                break;
            case 12:
                scene.loadLogoRange(8, 10);
                ++resourceStep;
                break;
            case 13:
                scene.loadLogoRange(10, 12);
                ++resourceStep;
                break;
            case 14:
                scene.loadLogoRange(12, 13);
                ++resourceStep;
                break;
            case 15:
                SpriteSet.load("/res/spt.bin", 119, 1);
                Animation.load("/res/ani.bin", 114, 1);
                ++resourceStep;
                break;
            case 16:
                SpriteSet.load("/res/spt.bin", 78, 1);
                SpriteSet.load("/res/spt.bin", 80, 1);
                SpriteSet.load("/res/spt.bin", 66, 1);
                SpriteSet.load("/res/spt.bin", 65, 1);
                SpriteSet.load("/res/spt.bin", 91, 1);
                // Play-time counting starts when loading completes.
                markTime();
                return true;
        }
        return false;
    }

    protected boolean loadScene() {
        // Three steps. Step 0 reads the map id and, if a scene was already entered, resets scripts
        // and disposes the old stage. Step 1 repeats GameCore.advanceLoad until it reports done.
        // Step 2 enters the scene and sets sceneStep back to 0, so the next call starts a new
        // load.
        switch (sceneStep) {
            case 0:
                sceneId = PlayerData.getInstance().getMapId();
                MapScene.loadIndex = 0;
                if (sceneReady) {
                    ScriptManager.getInstance().reset();
                    stage.dispose();
                    sceneStep = 1;
                    break;
                }
                sceneStep = 1;
                break;
            case 1:
                if (GameCore.advanceLoad(this, sceneId)) {
                    // stage is taken from GameCore.getInstance only after advanceLoad returns
                    // true.
                    stage = GameCore.getInstance();
                    sceneStep = 2;
                }
                break;
            case 2:
                enterScene();
                sceneStep = 0;
                return true;
        }
        return false;
    }


    protected void enterScene() {
        stage.reloadStage();
        stage.refreshView();
        sceneReady = true;
        setState(1);
    }

    public void openView(boolean rewardFlag, boolean autoFlag, boolean escapeFlag) {
        view = BattleScene.getInstance();
        // Assigns state directly, not through setState, so previousState keeps the state from
        // before the battle.
        state = 2;
        view.startBattle(rewardFlag, autoFlag, escapeFlag);
    }

    public void setKeyInput(InputManager input) {
        keyInput = input;
    }

    public void setInputHandler(InputHandler handler) {
        this.inputHandler = handler;
    }

    public void suspend() {
        // onSuspend is empty here; pause then stores the current state and stops the music.
        onSuspend();
        pause();
    }

    public void onSuspend() {
    }

    public boolean isOverlayOpen() {
        return false;
    }

    public static GameController getInstance() {
        return instance;
    }

    /** -----------------------------------------键盘输入方法--------------------------------------**/
    // 按键布局固定为方案 0
    public static final boolean isKeyAPressed() {
        switch (0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyInput.getKeyCode() == 262144;
            case 2:
            case 3:
                return keyInput.getKeyCode() == 524288;
            default:
                return false;
        }
    }

    public static final boolean isKeyBPressed() {
        switch (0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyInput.getKeyCode() == 524288;
            case 2:
            case 3:
                return keyInput.getKeyCode() == 262144;
            default:
                return false;
        }
    }

    public final int getSecondaryKeyCode() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 262144;
            case 1:
                return 524288;
            default:
                return 0;
        }
    }

    public static final boolean isSpecialKeyPressed() {
        // Because D resolves to the same code as A, this is true for key code 16 or 262144.
        return isKeyCPressed() || isKeyDPressed();
    }

    public static final boolean isConfirmKey() {
        return isConfirmKeyDown();
    }

    public static boolean isConfirmKeyDown() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyInput.getKeyCode() == 524288;
            case 1:
                return keyInput.getKeyCode() == 262144;
            default:
                return false;
        }
    }

    public static int getPrimaryKeyCode() {
        switch (0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return 262144;
            case 2:
            case 3:
                return 524288;
            default:
                return 0;
        }
    }

    public static final boolean isKeyCPressed() {
        return keyInput.getKeyCode() == 16;
    }

    public static final boolean isKeyDPressed() {
        switch (0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyInput.getKeyCode() == 262144;
            case 1:
                return keyInput.getKeyCode() == 524288;
            default:
                return false;
        }
    }

    public static void clearKeyInput() {
        keyInput.clearKey();
    }

    public static int getCurrentKeyCode() {
        return keyInput.getKeyCode();
    }

    public GameMenu getSceneManager() {
        return scene;
    }

    public void exitGame() {
        try {
            midlet.exitGame();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public void markTime() {
        // Stored as whole seconds. accumulatePlayTime adds the difference to the previous mark and
        // then marks again, so consecutive intervals chain without gaps.
        lastTimeSeconds = System.currentTimeMillis() / 1000L;
    }

    public void accumulatePlayTime() {
        playTime = playTime + System.currentTimeMillis() / 1000L - lastTimeSeconds;
        markTime();
    }

    public byte[] getPlayTimeBytes() {
        byte[] bs = new byte[]{0, 0};
        accumulatePlayTime();
        // Example: playTime 7500 gives hours 7500/60/60 = 2 and minutes 125 % 60 = 5. An hour
        // count above 127 wraps when cast to byte.
        bs[0] = (byte) (playTime / 60L / 60L);
        bs[1] = (byte) (playTime / 60L % 60L);
        return bs;
    }

    public void setPlayTime(int[] values) {
        // The inverse of getPlayTimeBytes: {2, 5} gives (2*60+5)*60 = 7500 seconds. Seconds within
        // the minute are not saved, so they are lost.
        playTime = (values[0] * 60 + values[1]) * 60;
        markTime();
    }

    public boolean isUnlocked() {
        return flags[9] == 1;
    }

    public int getMaxMoney() {
        // For example, flags[4] of 3 gives 15000.
        return 5000 * flags[4];
    }
}
