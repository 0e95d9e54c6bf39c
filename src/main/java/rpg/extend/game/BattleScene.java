/*
 * Runs one battle as a state machine driven by render, which is called once per frame and, for the
 * current state, draws the scene and then moves it on. startBattle picks one of five cover
 * animations. Once the cover is complete, setupBattle fills the units from the party mask and
 * BattleConfig, and a reverse animation reveals the field; endTransition then dispatches the
 * battle script and a short pause follows. Units whose canUseAction is true are stepped through
 * one at a time in STATE_BATTLE, each moving on when queueTurn is called, and then
 * STATE_ROUND_UNITS lets each ready unit run its action, with a short wait between actions and any
 * pending victory or defeat check resolved after each. Victory sums experience, drops and gold and
 * chains message boxes through onExit until the stage reloads, while defeat either reloads the
 * stage or exits to a menu.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.input.InputManager;
import module.utils.ResourceLoader;
import rpg.basic.db.DataRecord;
import rpg.basic.gameUtil.Disposable;
import rpg.basic.scene.EventCase;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUtils.MessageBox;
import rpg.extend.script.ScriptManager;
import rpg.extend.script.ScriptRunner;

/**
 * BattleScene 是战斗系统的主场景，负责整场战斗的状态机和表现协调。
 * 它统一管理战斗开始、轮次推进、角色行动、奖励结算以及战斗后的脚本推进。
 *
 * 职责边界：
 * 1. 负责持有和调度所有参战单位，包括主角队伍和敌方单位。
 * 2. 维护战斗阶段状态机，决定当前是推进行动、播放转场、结算奖励还是推进剧情。
 * 3. 协调战斗 HUD、背景、转场、提示框和特效等表现。
 *
 * 核心依赖关系：
 * 1. 依赖 BattleUnit 与 EnemyActor 提供具体的战斗行为和状态数据。
 * 2. 依赖 BattleConfig 读取本场战斗的敌人配置。
 * 3. 依赖 PlayerData 读取队伍成员，并写入金钱和技能等级。
 * 4. 依赖 ScriptRunner 在战斗结束时推进脚本。
 * 5. 依赖 GameUtil 播放音乐、绘图、生成随机数。
 * 6. 依赖 rpg.extend.db.DataManager 获取奖励结算界面的文案。
 */
public class BattleScene implements Disposable {

    // 状态常量

    private static final int STATE_BATTLE = 0;

    /**
     * Entered from beginRound and restartRound; in it advanceTurnOrder hands control to each unit
     * whose isReadyToAct is true, in units order.
     */
    private static final int STATE_ROUND_UNITS = 1;

    private static final int STATE_VICTORY = 2;

    private static final int STATE_DEFEATED = 3;

    /**
     * Entered once no unit is left to act in a round; runRoundEnd waits until every unit reports
     * canAct, calls finishRound on all of them and then pauses.
     */
    private static final int STATE_POST = 4;

    /**
     * Set by onEscapeSuccess; resolvePendingCheck counts it as an ended battle, and each popup
     * closed in this state advances the reward chain.
     */
    private static final int STATE_FLED = 6;

    private static final int STATE_STORY = 7;

    /**
     * Pause of a few frames used after the opening reveal and after each round; tickPause then
     * starts the next STATE_BATTLE pass.
     */
    private static final int STATE_PAUSE = 8;

    private static final int STATE_TRANSITION_IN = 9;

    private static final int STATE_TRANSITION_OUT = 10;

    /**
     * Six-frame gap between two unit actions inside a round, after which restartRound resumes the
     * scan from the unit after the last one.
     */
    private static final int STATE_WAIT = 11;

    /**
     * Ten-frame delay after the last enemy falls, during which units keep updating before
     * prepareResults shows the rewards.
     */
    private static final int STATE_ROUND_SETTLE = 12;

    /**
     * Lasts a single frame: runEndPhase moves straight on to STATE_DEFEATED and either leaves or
     * exits the battle.
     */
    private static final int STATE_DEFEAT = 13;

    private static final int STATE_FLEE_FAILED = 14;

    // 胜负判定请求

    private static final int PENDING_DEFEAT = 1;

    /**
     * Together with PENDING_DEFEAT, these are the values of pendingKind; 0 means no check is
     * pending.
     */
    private static final int PENDING_VICTORY = 2;

    // 字段声明

    /** 当前战斗状态。 */
    protected int state = STATE_BATTLE;

    /**
     * Static, so it outlives the scene; loadBackground sets it together with the image, and render
     * passes it to setupBattle.
     */
    public static int backgroundId;// 战斗背景图 ID
    private static ScreenManager resultPanel; // 状态 15 时绘制的界面
    public int nextScene;

    private static final int MODE_MANUAL = 2;

    private int mode = MODE_MANUAL;

    /**
     * Set only by endCombat, which runScript calls once the battle script has finished.
     */
    private boolean exitRequested;

    /* ========== 队伍 ========== */

    public BattleUnit[] playerUnits;// 主角团队

    public EnemyActor[] enemyUnits;// 敌人队伍

    /**
     * Heroes take the first slots, followed by enemies in BattleConfig order; only the first
     * unitCount entries are filled, and this order is also the action order.
     */
    public Combatant[] units; // 所有参战单位（主角团 + 敌人）

    private int unitCount; // 参战单位总数

    /**
     * Filled from units by copyUnitOrder and re-sorted on every draw; loops over it stop at the
     * first null, so the filled part must start at index 0.
     */
    private Combatant[] drawOrder;// 按 Y 坐标排序后的单位数组

    private PartyPanel hud; // HUD

    /* ========== UI ========== */

    public static MessageBox popup;// 弹窗消息框

    private String[] resultLines;//战斗结算文本

    private String[] summaryLines;

    private int rowCount; //结算文本行数

    /**
     * Text groups returned by collectRewards for the unit at currentIndex during the reward chain;
     * null means that unit has not been asked yet or is finished.
     */
    String[][] pendingTexts;// 当前单位待显示的结算文本

    /**
     * Next group of pendingTexts to show; it goes back to 0 once the group list is used up.
     */
    private int pendingIndex;

    /* ========== 战局状态 ========== */

    public int currentIndex;// 当前行动单位索引

    /**
     * Counted down once per tickShake; each shaken frame flips shakeOffset between plus and minus
     * shakeAmplitude.
     */
    public int shakeTime;// 震动剩余帧数
    public int shakeOffset;
    public ScriptRunner script;//剧情脚本

    private boolean darkened;//是否绘制半透明遮罩

    public int shakeAmplitude;// 抖动幅度

    public static Image background; // 背景图资源

    public boolean randomEncounter;

    public EventCase[] subScenes;

    private static SpriteEffect[] effects;

    /* 静态 */

    private static BattleScene instance;// 战斗场景单例

    private GameController context;// 上下文

    /* 轮次 */

    private boolean needSort;

    /**
     * Comes from startBattle; when true, a defeat reloads the current stage instead of exiting to
     * the menu.
     */
    private boolean defeatGoesOn;

    private boolean allowEscape;

    /**
     * Set through queueTurn and consumed at the end of the next tickTurn, which then moves to the
     * next unit.
     */
    private boolean turnPending;

    /**
     * Frame countdown shared by enterPause (3), enterWait (6) and startVictory (10); tickTimer
     * decrements it.
     */
    private int timer;

    private int pendingKind;//待处理的胜负判定类型

    /**
     * Total from computeGoldGain, written into the result text by buildResultLines.
     */
    private int goldGained;

    /**
     * Per-unit experience passed to collectRewards in the reward chain; set to 0 by an escape or a
     * defeat.
     */
    private int expShare;

    private boolean effectDone;//转场动画是否已完成

    private int effectType;// 转场动画类型

    private static final int[] effectIndices = {0, 1, 2, 3, 4};//可选的转场动画类型

    /**
     * Half-width of each wipe bar, from 0 to 16.
     */
    private int effectCounter;

    /**
     * Sweep in degrees of each of the six spiral sectors, from 0 to 60.
     */
    private int arcAngle;

    /**
     * Horizontal offset of the slide rows, from OFF_RIGHT up to 0.
     */
    private int scrollX;

    /**
     * Half-height of each blind stripe, from 0 to 10.
     */
    private int stripeWidth;

    /**
     * Vertical offset of the shutter columns, from OFF_DOWN up to 0.
     */
    private int scrollY;

    /**
     * Item ids rolled by rollRewardItems, with -1 for an empty slot; buildResultLines adds one
     * line for each filled slot.
     */
    private int[] dropIds = new int[5];

    /**
     * Doubled experience sum from computeExp, shown in the result text and split by
     * computeExpShare.
     */
    private int expGained;

    /**
     * State restored by close when the result panel is dismissed.
     */
    private int returnState;

    private static final int OFF_RIGHT = -320;//入变动画中，左右移动的距离

    private static final int OFF_DOWN = -240;//入变动画中，上下移动的距离

    private static final int BAR_STEP = 32;//入变动画中，条形块的步长

    private static final int ARC_STEP = 10;//入变动画中，弧形块角度的步长

    private static final int ARC_MAX = 60;//入变动画中，弧形块的最大角度

    /**
     * onEscapeSuccess shows entry 0.
     */
    private static final String[] messages = {
        "逃跑成功！",
        "失败了！请重新开始",
        "获得：",
        "经验",
        "金钱：",
        "钱",};

    /**
     * Only raises exitRequested; no battle state is changed here.
     */
    public void endCombat() {
        exitRequested = true;
    }

    /**
     * Each case draws first and then steps the state, so a state change shows from the next frame
     * on. Any exception is printed and swallowed, so one failing frame does not stop the frames
     * after it.
     */
    public final void render(Graphics g) {
        try {
            switch (state) {//这里表示当前状态下对应的操作
                case STATE_BATTLE:             //我方逐个行动
                    drawScene(g);
                    drawCurrentUnit(g);
                    tickTurn();
                    break;
                case STATE_ROUND_UNITS:        //回合中各单位行动
                    drawScene(g);
                    paintUnits(g);
                    runRoundStep();
                    updateEffects();
                    break;
                case STATE_VICTORY:            //胜利结算
                    drawScene(g);
                    tickBattle();
                    BattleUnit.setAutoPlay(false);
                    break;
                case STATE_DEFEATED:           //我方全灭后的收尾
                    drawScene(g);
                    tickUnitsLate();
                    BattleUnit.setAutoPlay(false);
                    break;
                case STATE_POST:               //回合结束后推进状态
                    drawScene(g);
                    runRoundEnd();
                    break;
                case STATE_FLED:               //逃跑成功
                    drawScene(g);
                    tickUnits();
                    BattleUnit.setAutoPlay(false);
                    break;
                case STATE_STORY:              //脚本
                    drawScene(g);
                    runScript();
                    break;
                case STATE_PAUSE:              //等待计时结束
                    drawScene(g);
                    tickPause();
                    break;
                case STATE_TRANSITION_IN:      //转场动画
                    drawTransition(g);
                    // The field is built only once the cover animation is complete, so setupBattle
                    // runs while the screen is fully black.
                    if (effectDone) {
                        setupBattle(backgroundId, randomEncounter);
                    }
                    break;
                case STATE_TRANSITION_OUT:     //退出转场动画
                    drawTransitionAndStep(g);
                    break;
                case STATE_WAIT:               //等待时间结束后开始新回合
                    drawScene(g);
                    tickWaitThenStart();
                    BattleUnit.setAutoPlay(false);
                    break;
                case STATE_ROUND_SETTLE:       //敌方全灭后计时，然后进入结算
                    drawScene(g);
                    timedSettle();
                    break;
                case STATE_DEFEAT:             //我方全灭
                    drawScene(g);
                    runEndPhase(g);
                    tickUnitsLate();
                    break;
                case STATE_FLEE_FAILED:        //逃跑失败提示
                    drawScene(g);
                    tickUnits();
                    BattleUnit.setAutoPlay(false);
                    break;
                // Result panel state; resultPanel must be set before this state is entered, and
                // close leaves it.
                case 15:                       // 界面状态
                    drawScene(g);
                    resultPanel.paint(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void drawScene(Graphics g) {
        // The shake step runs first, so the background and every unit use the same offset within a
        // frame.
        tickShake();

        // Layers go from back to front: background, darkening, overlay, units, effects, popup, and
        // the HUD on top.
        drawBackground(g);
        drawDarken(g);
        drawOverlay(g);
        drawUnits(g);
        drawEffects(g);
        drawPopup(g);
        drawHud(g);
    }

    public void beginDarken() {
        darkened = true;
    }

    public void endDarken() {

        darkened = false;
    }

    /**
     * Draws a dark overlay with alpha 60 over the whole 320x240 screen while beginDarken is active.
     */
    public void drawDarken(Graphics g) {
        if (darkened) {
            GameUtil.setFillColor(0, 60);

            GameUtil.drawBufferClipped(
                    g, 0, 320, 0, 0, 320, 240, true);
        }
    }

    // HUD (只显示Ui)

    private final void drawHud(Graphics g) {
        // The HUD is hidden while any message box is shown.
        if (popup == null) {
            hud.paint(g);
        }
    }

    public void onEscapeFailed() {
        // Closing the message box brings the scene back to STATE_BATTLE through onExit.
        state = STATE_FLEE_FAILED;

        showMessage("逃跑失败");
    }

    /**
     * finishRound is called on every unit, living or dead, before the ten-frame settle delay
     * starts.
     */
    private final void startVictory() {
        timer = 10;
        state = STATE_ROUND_SETTLE;

        final int count = unitCount;

        final Combatant[] list = units;

        for (int i = 0; i < count; ++i) {
            list[i].finishRound();
        }
    }

    private final void timedSettle() {
        updateAllUnits();

        // tickTimer runs once per frame here, so with timer 10 the results appear on the tenth
        // frame.
        if (tickTimer()) {
            prepareResults();
        }
    }

// 我方全灭后进入收尾阶段

    private final void enterDefeat() {
        state = STATE_DEFEAT;
    }

    private final void runEndPhase(Graphics g) {
        // Only forwards; nothing is drawn on the Graphics argument.
        startEndSequence();
    }

    private final void showMessage(String text) {
        showPopup(text);
    }

// 显示多行文本

    private final void showLines(String[] list, int count, boolean flag) {
        // Each call replaces popup with a box obtained for this scene, and that box calls onExit
        // back when it closes.
        popup = MessageBox.obtain(this);

        popup.setLines(list, count);
    }

    private final void showTimedLines(String[] list, int count) {
        popup = MessageBox.obtain(this);

        popup.setLines(list, count);
    }

    private final void drawPopup(Graphics g) {
        if (popup != null) {
            popup.paint(g);
        }
    }

    /**
     * The MessageBox calls this when it closes. In the victory and escape states, each close shows
     * the next loot popup, which chains the popups until the battle is left. After a failed escape
     * (STATE_FLEE_FAILED), control returns to STATE_BATTLE.
     */
    public void onExit() {
        // Cleared first, so canEndRound and drawHud see no popup, and so a popup opened by
        // distributeLoot below is not wiped afterwards.
        popup = null;

        switch (state) {
            case STATE_VICTORY:
                distributeLoot();
                break;

            case STATE_FLED:
                distributeLoot();
                break;

            case STATE_FLEE_FAILED:
                state = STATE_BATTLE;
                break;
        }
    }

    /**
     * Gives every drawn unit the same shake time and amplitude; the scene offset itself is moved
     * by tickShake. For example, startShake(4, 3) shakes the background for four frames with
     * offsets -3, 3, -3, 3.
     */
    public final void startShake(int amplitudeTime, int amplitude) {
        shakeTime = amplitudeTime;

        shakeAmplitude = amplitude;

        try {
            for (int i = 0; i < drawOrder.length; i++) {
                if (drawOrder[i] != null) {
                    drawOrder[i].setShake(amplitudeTime, amplitude);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the scene shake at once and resets the shake of each unit, stopping at the first empty
     * drawOrder slot.
     */
    public void resetUnits() {
        shakeTime = 0;

        shakeOffset = 0;

        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] == null) {
                return;
            }

            (drawOrder[i]).resetShake();
        }
    }

    private final boolean isShakeDone() {

        return shakeTime <= 0;
    }

    public void tickShake() {

        if (shakeTime > 0) {
            // Pre-decrement and then parity: the remaining count sets the sign, so the offset
            // alternates every frame and is plus shakeAmplitude on the frame the count reaches 0.
            if ((--shakeTime & 1) == 0) {
                shakeOffset = shakeAmplitude;
            } else {
                shakeOffset = -shakeAmplitude;
            }

        } else {
            shakeOffset = 0;
        }

        // Units update their own shake on every frame, even after the scene shake has ended.
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] == null) {
                return;
            }

            (drawOrder[i]).updateShake();

        }

    }

    private final void drawBackground(Graphics g) {

        // The same offset is used on both axes, so the background shakes diagonally.
        g.drawImage(background, shakeOffset, shakeOffset, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawUnits(Graphics g) {
        // Sorting runs on every draw, whatever needSort holds, so a unit that changes its Y
        // position is restacked on the next frame.
        sortDrawOrder();
        final int count = this.unitCount;
        final Combatant[] list = this.drawOrder;

        // Layer 0 of the current unit is painted under all units, and layer 1 over them.
        drawLayer(g, 0);
        for (int i = 0; i < count; i++) {
            if (list[i].isDrawn()) {
                // The clip is reset to the full 320x240 screen before each unit, so no unit is
                // clipped by the one drawn before it.
                g.setClip(0, 0, 320, 240);
                try {
                    list[i].paintAt(
                            g,
                            list[i].getShake()
                    );
                } catch (Exception e) {
                    System.out.print("animation null id:" + list[i].typeId);
                    e.printStackTrace();
                }
            }
        }
        drawLayer(g, 1);

    }

    private final void drawLayer(Graphics g, int layer) {
        if (currentIndex >= 0) {
            units[currentIndex].paintBack(g, layer);
        }
    }

    /**
     * Stable insertion sort by getPosY in ascending order over the first unitCount entries, so
     * units lower on the screen are drawn later and appear in front. Equal Y values keep their
     * previous order. For example, Y values 120, 90, 150 become 90, 120, 150.
     */
    private final void sortDrawOrder() {
        final int count = this.unitCount;
        final Combatant[] list = this.drawOrder;

        for (int i = 1; i < count; i++) {
            final Combatant current = list[i];
            final int key = current.getPosY();
            int j = i;
            while (j > 0 && (list[j - 1]).getPosY() > key) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = current;
        }

        clearSortFlag();
    }

    public final void markNeedSort() {
        needSort = true;
    }

    private final void clearSortFlag() {
        needSort = false;
    }

    /**
     * Draws the core of each unit in the current draw order; used in STATE_ROUND_UNITS after
     * drawScene.
     */
    private final void paintUnits(Graphics g) {
        final int count = this.unitCount;
        final Combatant[] list = this.drawOrder;

        for (int i = 0; i < count; i++) {
            list[i].paintCore(g);
        }
    }

    /**
     * Paints the extra view of the current unit during STATE_BATTLE.
     */
    private final void drawCurrentUnit(Graphics g) {
        try {
            units[currentIndex].paintExtra(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// 行动回合

    private final void resetToIdle() {
        // Starts a new pass from the first unit; if no unit can act, the round starts at once
        // through beginRound.
        state = STATE_BATTLE;
        currentIndex = -1;

        advanceToNextUnit();
    }

    /**
     * The order matters: units animate, the current unit gets its per-frame call, and only then
     * does a queued advance move currentIndex, so the onStartTurn of the next unit first runs on
     * the following frame.
     */
    private final void tickTurn() {
        updateAllUnits();

        tickCurrentUnit();
        processPendingTurn();
    }

    private final void markTurnPending() {
        turnPending = true;
    }

    private final void clearTurnPending() {
        turnPending = false;
    }

    private final void processPendingTurn() {
        if (turnPending) {
            clearTurnPending();
            advanceToNextUnit();
        }
    }

    /**
     * The move to the next unit is deferred to the end of tickTurn instead of being made at once,
     * so it never happens in the middle of the current unit's update.
     */
    public final void queueTurn() {
        markTurnPending();
    }

    private final void tickCurrentUnit() {
        units[currentIndex].onStartTurn();
    }

    private final void advanceToNextUnit() {
        currentIndex = findNextActiveIndex();

        if (currentIndex == -1) {
            beginRound();
        } else {
            startCurrentUnit();
        }
    }

    /**
     * Scans forward from the unit after currentIndex and returns the first one whose canUseAction
     * is true, or -1 past the end; with currentIndex -1 the scan starts at 0. For example, with
     * five units and currentIndex 2, it tries 3 and 4 and then returns -1.
     */
    private final int findNextActiveIndex() {
        int index = currentIndex;

        while (true) {
            ++index;
            if (index >= unitCount) {
                return -1;
            }
            if (units[index].canUseAction()) {
                return index;
            }
        }
    }

    private final void startCurrentUnit() {
        units[currentIndex].onStartFrame();
    }

    private final void updateAllUnits() {
        if (this.units == null) {
            return;
        }
        final int count = unitCount;
        final Combatant[] list = this.units;

        for (int i = 0; i < count; ++i) {
            if (list[i] != null) {
                list[i].tickAnim();
            }
        }
    }

    /**
     * Scans backward for a hero that can act; enemies are skipped, so a rewind never lands on an
     * enemy.
     */
    private final int findPrevPlayerIndex() {
        int index = currentIndex;
        final Combatant[] list = this.units;

        while (true) {
            if (--index < 0) {
                return -1;
            }
            if (list[index] instanceof BattleUnit
                    && list[index].canUseAction()) {
                return index;
            }
        }
    }

    /**
     * If there is no earlier hero, currentIndex is kept and the current unit restarts through
     * startCurrentUnit; otherwise the earlier hero gets onBattleStart before it restarts.
     */
    private final void stepBackUnit() {
        int index = findPrevPlayerIndex();

        currentIndex = (index == -1) ? currentIndex : index;

        if (index != -1) {
            units[currentIndex].onBattleStart();
        }

        startCurrentUnit();
    }

    public final void rewindTurn() {
        stepBackUnit();
    }

    /**
     * currentIndex is reset so that advanceTurnOrder scans from the first unit again.
     */
    private final void beginRound() {
        state = STATE_ROUND_UNITS;
        currentIndex = -1;

        advanceTurnOrder();
    }

    private final void runRoundStep() {
        updateAllUnits();

        prepareUnits();

        processRoundEnd();
    }

    /**
     * Runs on each frame of a round but acts only once shake, popup, effects and units have all
     * settled. If a pending victory or defeat check succeeds, the state has already changed;
     * otherwise the six-frame wait starts and the round resumes after the unit that just acted.
     */
    private final void processRoundEnd() {
        if (canEndRound()) {

            // canEndRound has already required idle effects, so the darkening always ends at this
            // point.
            if (effectsIdle()) {
                endDarken();
            }

            // 尚未分出胜负时，等待片刻后开始下一回合
            if (state != STATE_BATTLE && !resolvePendingCheck()) {
                enterWait();
            }
        }
    }

    /**
     * All five checks must pass in the same frame: a running shake, an open popup, an active
     * effect, a unit not in canAct or a unit whose isEffectQueueEmpty is false holds the round.
     */
    private final boolean canEndRound() {
        return isShakeDone()
                && isPopupClosed()
                && allEffectsIdle()
                && allUnitsReady()
                && allUnitsFinished();
    }

    private final boolean effectsIdle() {
        return allEffectsIdle();
    }

    private final boolean allUnitsReady() {
        final int count = this.unitCount;

        final Combatant[] list = this.units;

        for (int i = 0; i < count; i++) {
            if (list[i].canAct()) {
                continue;
            }
            return false;
        }

        return true;
    }

    private final boolean allUnitsFinished() {
        final int count = this.unitCount;
        final Combatant[] list = this.units;

        for (int i = 0; i < count; ++i) {
            if (list[i].isEffectQueueEmpty()) {
                continue;
            }

            return false;
        }

        return true;
    }

// 依次寻找下一个可行动单位

    private final void advanceTurnOrder() {
        // Scans forward from currentIndex for a unit whose isReadyToAct is true; when none is
        // left, the round moves to STATE_POST.
        currentIndex = findNextUnit();

        if (currentIndex == -1) {
            enterIdleState();
        } else {
            activateUnit();
        }
    }

    private final int findNextUnit() {
        int index = currentIndex;

        while (true) {
            ++index;
            if (index >= unitCount) {
                return -1;
            }
            if (units[index].isReadyToAct()) {
                return index;
            }
        }
    }

// 设定索引到的角色开始行动

    private final void activateUnit() {
        // runStep is called once for each selected unit; after that, prepareUnits ticks every unit
        // each frame until the round can end.
        units[currentIndex].runStep();

    }

// 每帧更新所有单位

    private final void prepareUnits() {
        final int count = unitCount;
        final Combatant[] list = this.units;

        for (int i = 0; i < count; ++i) {
            list[i].tick();

        }

    }

    /**
     * At the end of a round, living units get onSpecialEnd and units whose isActive is true get
     * tickStatusAll, both in units order.
     */
    private final void enterIdleState() {
        state = STATE_POST;
        startIdleUnits();
        triggerUnitEvents();
    }

    /**
     * Waits in STATE_POST until every unit can act again, then finishes the round for all units
     * and pauses three frames before the next STATE_BATTLE pass.
     */
    private final void runRoundEnd() {
        updateAllUnits();
        prepareUnits();

        if (allUnitsReady()) {
            final int count = unitCount;
            final Combatant[] list = this.units;

            for (int i = 0; i < count; ++i) {
                list[i].finishRound();
            }

            enterPause();
        }
    }

    private final void startIdleUnits() {
        final int count = unitCount;
        final Combatant[] list = this.units;

        for (int i = 0; i < count; ++i) {
            if (list[i].isDead()) {
                continue;
            }

            list[i].onSpecialEnd();
        }
    }

    private final void triggerUnitEvents() {
        final int count = unitCount;
        final Combatant[] list = this.units;

        for (int i = 0; i < count; ++i) {
            if (list[i].isActive()) {
                list[i].tickStatusAll();
            }
        }
    }

// 胜负判定请求

    public final void requestDefeatCheck() {
        // A request only records its kind, and a later request overwrites an earlier one; the
        // check runs when processRoundEnd calls resolvePendingCheck.
        pendingKind = PENDING_DEFEAT;
    }

    public final void requestVictoryCheck() {
        pendingKind = PENDING_VICTORY;
    }

    public final void clearPendingCheck() {
        pendingKind = 0;
    }

    /**
     * Consumes a single pending check and reports whether the battle phase changed. With nothing
     * pending, only an escape (STATE_FLED) counts as ended.
     */
    public final boolean resolvePendingCheck() {
        // The request is cleared before the test, so a check that fails is not tried again on
        // later frames.
        switch (pendingKind) {
            case PENDING_DEFEAT:
                clearPendingCheck();
                return tryDefeat();

            case PENDING_VICTORY:
                clearPendingCheck();
                return tryVictory();

            default:
                return state == STATE_FLED;
        }
    }

    private final boolean tryDefeat() {
        if (!anyHeroActive()) {
            enterDefeat();
            return true;
        }

        return false;
    }

    private final boolean tryVictory() {
        if (!anyEnemyActive()) {
            startVictory();
            return true;
        }

        return false;
    }

// 判断我方/敌方是否仍有存活单位

    private final boolean anyHeroActive() {
        // Counts only BattleUnit entries whose isAlive is true; with no heroes at all it returns
        // false, which tryDefeat treats as a defeat.
        for (int i = 0; i < unitCount; ++i) {
            if ((units[i] instanceof BattleUnit)
                    && units[i]
                    .isAlive()) {
                return true;

            }
        }

        return false;
    }

    /**
     * Counts only EnemyActor entries whose isAlive is true; with no enemies it returns false,
     * which tryVictory treats as a victory.
     */
    public final boolean anyEnemyActive() {
        for (int i = 0; i < unitCount; ++i) {
            if ((units[i] instanceof EnemyActor)
                    && units[i]
                    .isAlive()) {
                return true;
            }
        }

        return false;

    }

    /**
     * An escape grants no experience: expShare is 0, and the escape popup's closing starts the
     * per-unit text chain.
     */
    public final void onEscapeSuccess() {
        state = STATE_FLED;
        // A currentIndex of -1 makes the reward chain begin at the first unit when the escape
        // popup closes.
        currentIndex = -1;

        expShare = 0;

        showMessage(messages[0]);

    }

// 离开战斗：释放单位、加载场景、运行场景脚本并播放场景音乐

    private final void leaveBattle() {
        // Units are released before the stage is loaded; the scene singleton is kept, unlike in
        // exitBattle.
        releaseBattle();
        context.startLoad();
        ScriptManager.getInstance().dispatch(context.stage.script);

        GameUtil.playBgm(
                GameConstants.getSceneType(context.getStage().getFocusId()),
                -1
        );
    }

    /**
     * Clearing instance makes the next getInstance build a fresh scene with new unit objects.
     */
    public final void exitBattle() {
        releaseBattle();
        instance = null;

        context.showMenuScreen(8);
    }

    private final void tickUnits() {
        updateAllUnits();
    }

    /**
     * This is the defeat path. When a defeat goes on, heroes are returned to idle and the
     * current stage is reloaded. Otherwise the battle is exited through menu screen 8.
     */
    private final void startEndSequence() {
        state = STATE_DEFEATED;

        currentIndex = -1;

        expShare = 0;

        if (defeatGoesOn) {

// 恢复符合条件的单位后离开战斗

            for (int i = 0; i < this.units.length; i++) {
                // Walks the whole units array and skips empty slots; each hero is returned to idle
                // and collectRewards is called with no experience, and the texts it returns are
                // dropped here.
                if (this.units[i] != null) {

                    if (BattleConfig.isHeroType(this.units[i].typeId)) {
                        this.units[i].returnToIdle();

                        this.units[i].collectRewards(0);
                    }
                }
            }
            leaveBattle();
        } else {

            exitBattle();
        }
    }

    private final void tickUnitsLate() {
        updateAllUnits();
    }

// 展示赢得战斗之后的奖励

    private final void prepareResults() {
        // The order matters: experience must be summed before it is shared, and drops and gold
        // must be known before buildResultLines writes the text. A currentIndex of -1 lets the
        // reward chain start at unit 0 when this popup closes.
        state = STATE_VICTORY;
        currentIndex = -1;

        clearResultLines();
        computeExp();
        computeExpShare();
        rollRewardItems();
        computeGoldGain();
        buildResultLines();

        showLines(resultLines, rowCount, true);
    }

    private final void clearResultLines() {
        // Clears all 20 slots, so lines from an earlier battle do not linger in the shared buffer.
        for (int i = 0; i < resultLines.length; i++) {

            resultLines[i] = null;
        }
    }

    /**
     * Sums getGoldReward over every unit, heroes included, and adds the total to PlayerData as soon
     * as it is computed.
     */
    private final void computeGoldGain() {
        goldGained = 0;

        for (int i = 0; i < unitCount; i++) {

            goldGained += units[i].getGoldReward();
        }

        PlayerData.getInstance().addGold(goldGained);

    }

    /**
     * Only units that are dead give drops. Each entry of a unit's list drops with a chance of 1 in
     * 10, and the result goes straight to PlayerData. Rolling stops after 2 drops, so dropIds
     * never holds more than two values, even though it has 5 slots.
     */
    private final void rollRewardItems() {
        final PlayerData pd = PlayerData.getInstance();
        int index = 0;

        for (int i = 0; i < 5; i++) {
            dropIds[i] = -1;

        }

        // The scan runs in units order, so earlier units take the two drop slots first.
        for (int i = 0; i < unitCount; ++i) {
            if (!units[i].isDead()) {
                continue;
            }

            final int[] list = units[i].getDrops();

            if (list == null) {
                continue;
            }

            for (int j = 0; j < list.length; j++) {
                if (GameUtil.randomInt(10, true) == 0) {
                    dropIds[index++] = list[j];

                    // Each drop is applied at once through addSkillLevel, before the results are
                    // shown.
                    pd.addSkillLevel(list[j]);

                    if (index >= 2) {
                        return;

                    }
                }
            }
        }

    }

    /**
     * Writes three fixed lines for victory, experience and gold, then one line for each filled
     * drop slot, taking the name from field 0 of getRecord(6, id); a missing record gives an empty
     * line. For example, one drop gives a rowCount of 4.
     */
    private final void buildResultLines() {
        int index = 0;
        DataManager dm;
        DataRecord dr;
        StringBuffer buffer;

        // Each line takes a buffer from GameUtil.getTextBuffer and is copied out with toString
        // before the next buffer is taken.
        buffer = GameUtil.getTextBuffer();
        buffer.append("战斗胜利");

        resultLines[index++] = buffer.toString();

        buffer = GameUtil.getTextBuffer();
        buffer.append("获得经验值").append(expGained);
        resultLines[index++] = buffer.toString();

        buffer = GameUtil.getTextBuffer();
        buffer.append("打败敌人获得").append(goldGained).append("文钱");
        resultLines[index++] = buffer.toString();

        dm = DataManager.getInstance();

        for (int i = 0; i < 5; i++) {
            buffer = GameUtil.getTextBuffer();

            if (dropIds[i] != -1) {
                dr = dm.getRecord(
                        6,
                        dropIds[i]
                );
                buffer.append(dr != null ? dr.getString(0) : "");
                resultLines[index++] = buffer.toString();
            }
        }
        rowCount = index;
    }

    /**
     * Doubles the sum of getExpReward over all units. For example, rewards of 10 and 15 give 50.
     */
    private final void computeExp() {
        int total = 0;

        for (int i = 0; i < unitCount; i++) {

// 累加所有单位的经验值
            total += units[i].getExpReward();
        }

        expGained = total * 2;
    }

    /**
     * Divides the experience evenly over the units for which sharesExp is true. For example, 50
     * experience shared by 2 units gives 25. This needs at least one such unit, because a count of
     * 0 throws on the division.
     */
    private final void computeExpShare() {
        int survivors = countSurvivors();
        expShare = expGained / survivors;
    }

    private final int countSurvivors() {
        int count = 0;

        for (int i = 0; i < unitCount; ++i) {
            if (units[i].sharesExp()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Called on each popup close in STATE_VICTORY and STATE_FLED; once nextLootStep reports that
     * every unit is done, the battle is left and the stage reloads.
     */
    private final void distributeLoot() {
        if (nextLootStep()) {
            leaveBattle();
        }
    }

    /**
     * Shows at most one text group per call and returns false, or returns true when all units are
     * done. For example, if unit 0 returns two groups and unit 1 returns null, three calls show
     * group 0, show group 1 and then return true.
     */
    private final boolean nextLootStep() {
        while (true) {

            if (pendingTexts == null) {
                ++currentIndex;

                if (currentIndex >= unitCount) {
                    return true;
                }

                // collectRewards is called once per unit; a null result keeps the loop moving to
                // the next unit at once.
                pendingTexts = units[currentIndex].collectRewards(expShare);
                continue;
            }

            if (pendingIndex < pendingTexts.length) {

                showTimedLines(pendingTexts[pendingIndex], pendingTexts[pendingIndex].length);
                pendingIndex++;
                return false;

            }

            pendingIndex = 0;
            pendingTexts = null;

        }

    }

    private final void tickBattle() {
        updateAllUnits();
        updateEffects();
    }

    /**
     * Builds the single scene on first use; it stays until exitBattle clears it.
     */
    public static final BattleScene getInstance() {

        if (instance == null) {

            instance = create();

        }

        return instance;
    }

    /**
     * Capacity is fixed at 3 heroes plus 6 enemies, which is why units and drawOrder hold 9. The
     * effects array is static and shared, and every creation replaces its entries with new ones.
     */
    private static BattleScene create() {
        BattleScene battle = new BattleScene();

        battle.context = GameController.getInstance();

        battle.playerUnits = new BattleUnit[3];

        for (int i = 0; i < 3; i++) {
            battle.playerUnits[i] = new BattleUnit(battle);
        }

        battle.enemyUnits = new EnemyActor[6];

        for (int i = 0; i < 6; i++) {
            battle.enemyUnits[i] = new EnemyActor(battle);
        }

        if (effects == null) {
            effects = new SpriteEffect[3];
        }

        battle.units = new Combatant[9];
        battle.drawOrder = new Combatant[9];

        for (int i = 0; i < effects.length; i++) {
            effects[i] = new SpriteEffect();
        }

        return battle;
    }

    /**
     * The result buffer holds 20 lines, while buildResultLines uses 3 fixed lines plus at most 2
     * drops.
     */
    private BattleScene() {
        this.resultLines = new String[20];
        this.summaryLines = new String[20];
    }

    // 收集符合条件的单位，返回数量

    public final int collectActiveHeroes(Combatant[] list) {
        // The caller's array must have room for every match; it is filled from index 0 and the
        // count is returned, leaving later slots as they were. The four collectors differ only in
        // side (BattleUnit or EnemyActor) and in test (isInteractive or isEnabled).
        int count = 0;

        for (int i = 0; i < unitCount; i++) {
            if ((units[i] instanceof BattleUnit)
                    && units[i].isInteractive()) {

                list[count++] = units[i];
            }
        }

        return count;
    }

    public final int collectReadyHeroes(Combatant[] list) {
        int count = 0;

        for (int i = 0; i < unitCount; i++) {
            if ((units[i] instanceof BattleUnit)
                    && units[i].isEnabled()) {
                list[count++] = units[i];
            }
        }

        return count;
    }

    public final int collectActiveEnemies(Combatant[] list) {
        int count = 0;

        for (int i = 0; i < unitCount; i++) {
            if ((units[i] instanceof EnemyActor)
                    && units[i].isInteractive()) {
                list[count++] = units[i];
            }
        }

        return count;
    }

    public final int collectReadyEnemies(Combatant[] list) {
        int count = 0;

        for (int i = 0; i < unitCount; i++) {
            if ((units[i] instanceof EnemyActor)
                    && units[i].isEnabled()) {
                list[count++] = units[i];
            }
        }

        return count;
    }

// 开始战斗：选择转场动画并播放战斗音乐

    public final void startBattle(boolean defeatFlag,
            boolean randomFlag, boolean escapeFlag) {
        // Only prepares the transition and the music; the field is built later by render when the
        // cover completes, using the static backgroundId and the stored randomEncounter.
        chooseTransition();

        allowEscape = escapeFlag;
        defeatGoesOn = defeatFlag;
        randomEncounter = randomFlag;
        // Called on the class, so it resets state that all hero units share.
        BattleUnit.resetCounter();

        if (randomEncounter) {
            GameUtil.playBgm(2, -1);
        } else {
            GameUtil.playBgm(3, -1);
        }
    }

    private final void chooseTransition() {
        state = STATE_TRANSITION_IN;
        effectDone = false;
        // One of five animations is picked at random; the same effectType drives both the cover
        // and the reveal.
        effectType = effectIndices[
                GameUtil.randomInt(effectIndices.length, true)];

        switch (effectType) {
            case 0:
                resetWipe();
                break;

            case 1:
                resetSpiral();
                break;

            case 2:
                resetSlide();
                break;

            case 3:
                resetBlind();
                break;
            case 4:
                resetShutter();
                break;

            default:
                break;
        }

    }

    private final boolean isTransitionDone() {
        return effectDone;
    }

    private final void drawTransition(Graphics g) {

        switch (effectType) {
            case 0:
                wipeIn(g);
                break;
            case 1:
                spiralIn(g);
                break;
            case 2:
                slideIn(g);
                break;
            case 3:
                blindIn(g);
                break;
            case 4:
                shutterIn(g);
                break;
            default:
                break;
        }

    }

    private final void drawTransitionAndStep(Graphics g) {
        drawScene(g);

        switch (effectType) {
            case 0:
                wipeOut(g);
                break;

            case 1:
                spiralOut(g);
                break;

            case 2:
                slideOut(g);
                break;
            case 3:
                blindOut(g);
                break;

            case 4:
                shutterOut(g);
                break;

            default:
                break;
        }

    }

    /**
     * Eleven black bars are centred every 32 pixels from x=16 to x=336, each twice effectCounter
     * wide; at 16 they meet and cover the screen.
     */
    private final void drawWipeBars(Graphics g) {

        g.setClip(0, 0, 320, 240);

        g.setColor(0);

// 用竖条遮盖画面
        for (int x = BAR_STEP / 2; x <= 320 + BAR_STEP / 2; x += BAR_STEP) {
            g.fillRect(x - this.effectCounter, 0,
                    this.effectCounter << 1, 240);
        }

    }

    private final void resetWipe() {
        effectCounter = 0;
    }

    /**
     * The counter reaches 16 on the 16th call, and the cover is marked done on the 17th.
     */
    private final void wipeIn(Graphics g) {

        effectCounter++;

        if (effectCounter > 16) {
            effectCounter = 16;
            effectDone = true;

        }

        drawWipeBars(g);
    }

    /**
     * Runs the wipe back down; endTransition fires once the counter would drop below 0.
     */
    private final void wipeOut(Graphics g) {
        effectCounter--;

        if (effectCounter < 0) {
            effectCounter = 0;
            endTransition();
        }

        drawWipeBars(g);
    }

    /**
     * Six black sectors start every 60 degrees on a 532x400 ellipse centred at (160,120), which is
     * larger than the screen so the corners are reached; at arcAngle 60 they join into a full
     * cover.
     */
    private final void drawSpiral(Graphics g) {

        g.setClip(0, 0, 320, 240);

        g.setColor(0);

        final int x = -106;
        final int y = -80;

        for (int i = 0; i < 6; i++) {
            g.fillArc(x, y,
                    532, 400,
                    60 * i, arcAngle);

        }

    }

    private final void resetSpiral() {
        arcAngle = 0;

    }

    /**
     * Grows by 10 degrees per frame, so the screen is covered after 6 steps, at ARC_MAX (60).
     */
    private final void spiralIn(Graphics g) {
        arcAngle += ARC_STEP;

        if (arcAngle > ARC_MAX) {
            arcAngle = ARC_MAX;
            effectDone = true;
        }

        drawSpiral(g);
    }

    private final void spiralOut(Graphics g) {
        arcAngle -= ARC_STEP;

        if (arcAngle < 0) {
            arcAngle = 0;
            endTransition();
        }

        drawSpiral(g);
    }

    /**
     * The 8-pixel rows alternate: even rows slide in from the left at scrollX and odd rows from
     * the right at -scrollX, and at 0 the rows tile the screen.
     */
    private final void drawSlideBars(Graphics g) {

        g.setClip(0, 0, 320, 240);

        g.setColor(0);

        final int step = 16;

        int x = scrollX;
        for (int y = 0; y < 240; y += (step)) {
            g.fillRect(x, y, 320, 8);
        }

        x = -scrollX;
        for (int y = 8; y < 240; y += (step)) {
            g.fillRect(x, y, 320, 8);
        }

    }

    private final void resetSlide() {
        scrollX = OFF_RIGHT;
    }

    /**
     * Moves 20 pixels a frame from -320, so it reaches 0 after 16 calls and is marked done on the
     * 17th.
     */
    private final void slideIn(Graphics g) {

        scrollX += 20;

        if (scrollX > 0) {
            scrollX = 0;
            effectDone = true;
        }

        drawSlideBars(g);
    }

    private final void slideOut(Graphics g) {

        scrollX -= 20;

        if (scrollX < OFF_RIGHT) {
            scrollX = OFF_RIGHT;
            endTransition();

        }
        drawSlideBars(g);
    }

    /**
     * Thirteen stripes are centred every 20 pixels (BAR_STEP*10/16) from y=10 to y=250, each twice
     * stripeWidth tall; at 10 they cover all 240 rows.
     */
    private final void drawBlindBars(Graphics g) {

        g.setClip(0, 0, 320, 240);

        g.setColor(0);
        for (int y = 10; y <= 250; y += (BAR_STEP * 10 / 16)) {
            g.fillRect(0, y - this.stripeWidth,
                    320, this.stripeWidth << 1);
        }

    }

    private final void resetBlind() {
        stripeWidth = 0;
    }

    private final void blindIn(Graphics g) {
        stripeWidth++;

        if (stripeWidth > 10) {
            stripeWidth = 10;
            effectDone = true;
        }

        drawBlindBars(g);

    }

    private final void blindOut(Graphics g) {
        stripeWidth--;
        if (stripeWidth < 0) {
            stripeWidth = 0;
            endTransition();
        }
        drawBlindBars(g);

    }

    /**
     * The slide turned on its side: 8-pixel columns alternate, dropping from above at scrollY and
     * rising from below at -scrollY.
     */
    private final void drawShutterBars(Graphics g) {

        g.setClip(0, 0, 320, 240);

        g.setColor(0);

        final int step = 16;

        int y = scrollY;

        for (int x = 0; x < 320; x += (step)) {
            g.fillRect(x, y, 8, 240);
        }

        y = -scrollY;

        for (int x = 8; x < 320; x += (step)) {
            g.fillRect(x, y, 8, 240);
        }

    }

    private final void resetShutter() {
        scrollY = OFF_DOWN;
    }

    /**
     * Starting from -240 in steps of 20, it reaches 0 after 12 calls and is marked done on the
     * 13th.
     */
    private final void shutterIn(Graphics g) {

        scrollY += 20;

        if (scrollY > 0) {
            scrollY = 0;
            effectDone = true;
        }

        drawShutterBars(g);
    }

    private final void shutterOut(Graphics g) {

        scrollY -= 20;

        if (scrollY < OFF_DOWN) {
            scrollY = OFF_DOWN;
            endTransition();
        }

        drawShutterBars(g);

    }

    /**
     * Runs inside render once the cover is complete. The order matters: initViews must set the HUD
     * before addPlayerUnits adds members, heroes go in before enemies, units must be filled before
     * copyUnitOrder copies them, and drawOrder must be filled before resetUnits walks it.
     */
    private final void setupBattle(int bgId, boolean randomEncounter) {
        initViews(bgId);
        resetBattleState();
        addPlayerUnits(randomEncounter);
        addEnemyUnits();
        copyUnitOrder();
        onBattleStart();
        resetUnits();
        waitTransition();
    }

    /**
     * setupBattle is reached only when effectDone is already true, so the loop exits without
     * sleeping and the state moves to the reveal animation.
     */
    private final void waitTransition() {
        try {
            while (!isTransitionDone()) {
                Thread.sleep(100);
            }

            state = STATE_TRANSITION_OUT;
        } catch (Exception e) {
        }

    }

    /**
     * Called by the reveal animations when they finish. The battle script is dispatched first,
     * then the scene pauses, and queued input is cleared so that keys pressed during the
     * transition are not acted on afterwards.
     */
    public final void endTransition() {

        ScriptManager.getInstance().dispatch(this.script);

        if (shouldExit()) {
            enterFinish();
        } else {
            enterPause();

        }

        clearInput();
    }

    public void onBattleStart() {
    }

    private final void clearInput() {
        InputManager.getInstance().clear();

    }

    /**
     * Resets the per-battle counters; a unitCount of 0 lets addPlayerUnits and addEnemyUnits
     * append from slot 0.
     */
    private final void resetBattleState() {
        clearPendingCheck();
        clearTurnPending();
        markNeedSort();
        unitCount = 0;
        currentIndex = -1;

    }

    /**
     * The index into the party mask is the member id and slot is the compact position, so the mask
     * {true, false, true} loads member 0 into slot 0 and member 2 into slot 1. At most three
     * entries may be true, the size of playerUnits.
     */
    private final void addPlayerUnits(boolean randomEncounter) {

        boolean[] party = PlayerData.getInstance().getPartyMask();

        int length = party.length;
        int slot = 0;

        for (int i = 0; i < length; i++) {
            if (party[i]) {

// 按队伍中的顺序装载角色，并加入参战单位和 HUD
                playerUnits[slot].loadUnit(i, slot, randomEncounter);
                units[unitCount++] = playerUnits[slot];
                hud.addMember(playerUnits[slot]);
                slot++;

            }
        }
    }

    /**
     * Enemies follow the heroes in units; cfg.getCount() must not exceed the six EnemyActor slots.
     */
    private final void addEnemyUnits() {
        BattleConfig cfg = BattleConfig.getInstance();

        final int count = cfg.getCount();

        for (int i = 0; i < count; i++) {
            enemyUnits[i].loadEnemyData(cfg.getSlot(i), cfg.indexOfOrder(i));

            units[unitCount++] = enemyUnits[i];

            if (enemyUnits[i].canCounter()) {

            }
        }

    }

    /**
     * drawOrder starts out in units order and is sorted by Y on the first draw.
     */
    private final void copyUnitOrder() {
        System.arraycopy(this.units, 0, this.drawOrder, 0, this.unitCount);

    }

    /**
     * Releases all three hero objects and all six enemy objects whatever unitCount was, then nulls
     * every slot of units and drawOrder; the unit objects themselves stay in playerUnits and
     * enemyUnits.
     */
    public void releaseBattle() {
        for (int i = 0; i < 3; i++) {
            playerUnits[i].release();
        }

        for (int i = 0; i < 6; i++) {
            enemyUnits[i].releaseData();
        }

        hud.resetMembers();

        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }

        if (subScenes != null) {
            for (int i = 0; i < subScenes.length; i++) {
                subScenes[i] = null;
            }
        }

        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = null;
        }

        if (popup != null) {
            popup = null;
        }
    }

    public final GameController getContext() {
        return context;
    }

    public final SpriteEffect[] getEffects() {

        return effects;

    }

    /**
     * The effects array is static, so effects started through any scene instance count here.
     */
    private final boolean allEffectsIdle() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only STATE_ROUND_UNITS and STATE_VICTORY advance effects; in the other states, active
     * effects are drawn but not updated.
     */
    private final void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                effects[i].update();
            }
        }
    }

    private final void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].isActive()) {
                effects[i].draw(g);
            }
        }
    }

    private final void drawOverlay(Graphics g) {
    }

    private final void initViews(int bgId) {
        hud = PartyPanel.getInstance();
        backgroundId = bgId;
    }

    /**
     * With timer 3, tickPause acts on its third frame.
     */
    private final void enterPause() {
        state = STATE_PAUSE;
        timer = 3;

    }

    private final boolean tickTimer() {
        return --timer <= 0;
    }

    /**
     * With shouldExit returning false as defined here, the pause ends in resetToIdle.
     */
    private final void tickPause() {
        updateAllUnits();

        if (tickTimer()) {
            if (shouldExit()) {
                enterFinish();
            } else if (state != STATE_BATTLE) {
                resetToIdle();
            }
        }
    }

    private final void enterWait() {
        state = STATE_WAIT;

        timer = 6;

    }

    private final void tickWaitThenStart() {
        updateAllUnits();

        if (tickTimer()) {
            restartRound();
        }
    }

    /**
     * currentIndex is not reset, so the scan continues after the unit that acted last.
     */
    private final void restartRound() {
        state = STATE_ROUND_UNITS;
        advanceTurnOrder();
    }

    public void setNextScene(int sceneId) {

        nextScene = sceneId;
    }

    /**
     * Returns false in this class, so endTransition and tickPause do not take the STATE_STORY path
     * through enterFinish.
     */
    public boolean shouldExit() {
        return false;
    }

    /**
     * Replaces any open box; the new box calls onExit when it is closed.
     */
    public final void showPopup(String text) {
        popup = MessageBox.obtain(this);

        popup.setText(text, 15);
    }

    public final boolean isPopupClosed() {

        return popup == null;
    }

    private final void enterFinish() {
        state = STATE_STORY;
    }

    /**
     * Updates the script manager on each frame; once no script is running, the scene goes back to
     * a STATE_BATTLE pass through resetToIdle and exitRequested is raised.
     */
    private final void runScript() {
        updateAllUnits();
        final ScriptManager runner = ScriptManager.getInstance();

        runner.update();

        if (!runner.isRunning()) {
            resetToIdle();
            endCombat();
        }
    }

    /**
     * The path is built as /res/bk/0 followed by the id, so id 3 loads /res/bk/03.png. On an
     * IOException the trace is printed and the previous image stays, while backgroundId already
     * holds the new id.
     */
    public static void loadBackground(int bgId) {
        try {

            backgroundId = bgId;
            background = ResourceLoader.loadImage(
                    "/res/bk/0" + bgId + ".png", -1);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the state saved in returnState and drops the panel that state 15 paints.
     */
    public void close() {
        state = returnState;
        resultPanel = null;
    }
}
