/*
 * An actor that moves in set directions, can be held inside a fixed horizontal range, and starts
 * its scene event's scripts when that event's trigger condition holds. Each onTick first stops
 * movement that has left its range or collided. While isStopped() is false, nothing else runs.
 * Once stopped, the actor asks canMove to start a script, then waits in STATUS_WAIT until the
 * shared ScriptManager stops running, and after that returns to IDLE or WANNA. As a Sprite,
 * update() and setFrame(int[], int) switch a suspended flag that render obeys unless paint forced
 * drawing.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.extend.bind.Sprite;
import rpg.basic.actor.Actor;
import rpg.basic.scene.SceneEvent;
import rpg.basic.util.GameUtil;
import rpg.extend.script.ScriptCommand;
import rpg.extend.script.GameScriptHandler;
import rpg.extend.script.ScriptManager;

public class BattleActor extends Actor implements Sprite {
	// 定点移动：起点与允许偏离的距离
	private int	startPos;
	private int	moveRange;

	public BattleActor(int type, Animation animation) {
		super(type, animation);
	}

	static final int	STATUS_IDLE		= 0;
	static final int	STATUS_WANNA	= 1;
	static final int	STATUS_WAIT		= 3;

	// Scene
	protected SceneEvent	sceneEvent;
	// Status
	private int				actionState;
	private int				actionTimer;

	/**
	 * The frameCode saved when a script starts; it is passed to stop once the script ends.
	 */
	private int				pendingAction;

	/**
	 * Set by update() and cleared by setFrame(int[], int). While it is set, render draws only if
	 * the last paint call passed show = true.
	 */
	private boolean			suspended;
	private boolean			forceDraw;

	private static final int[]	defaultDirs		= { 2, -2147483646, 0, 1 };

	public BattleActor() {
		super();
	}

	public boolean loadData(SceneEvent d) {
		this.sceneEvent = d;
		return super.loadData(d);
	}

	public void spawnAt(int xp, int yp, int d) {
		super.spawnAt(xp, yp, d);
		updateState();
	}

	private final void updateState() {
		// A scene event with extra data makes the actor eager (WANNA); without one it idles.
		if (hasScene()) {
			this.actionState = STATUS_WANNA;
			// 随机计时
			resetTimer();
		} else {
			this.actionState = STATUS_IDLE;
		}
	}

	/** 停止移动 */
	public void stop(int actionType) {
		this.velX = 0;
		this.velY = 0;
	}

	/**
	 * If the Guy has no scene assigned, impossible for him to do something
	 */
	private final boolean hasScene() {
		return this.sceneEvent != null && this.sceneEvent.getExtra() != null;
	}

	private final void resetTimer() {
		this.actionTimer = GameUtil.randomInt(20, true) + 20;
	}

	// Remove from scene
	public void removeFromScene() {
		sceneEvent = null;
		super.removeFromScene();
	}

	// 每帧更新
	public void onTick() {
		// This check only applies after start has set a positive moveRange.
		if (shouldStop()) {
			velY = 0;
			velX = 0;
		}

		// 在没有停止移动的时候，不作任何逻辑判断
		if (!isStopped()) {
			return;
		}

		// Type 0 actors bypass the state machine and try to start a script on every stopped tick.
		if (isIdle()) {
			if (canMove()) {
				beginAction();
			}
			return;
		}

		switch (this.actionState) {
		case STATUS_IDLE:
			updateIdle();
			break;

		case STATUS_WANNA:
			updateWalk();
			break;

		case STATUS_WAIT:
			updateWait();
			break;
		}
	}

	public boolean isIdle() {
		switch (type) {
		case 0:
			return true;
		}
		return false;
	}

	public void updateWalk() {
		if (canMove()) {
			beginAction();
			return;
		}
	}

	public final void updateIdle() {
		if (canMove()) {
			beginAction();
			return;
		}
	}

	/**
	 * 脚本执行结束后恢复状态并停止移动
	 */
	public final void updateWait() {
		// The ScriptManager singleton is shared, so any running script keeps this actor in WAIT,
		// not just its own.
		if (!ScriptManager.getInstance().isRunning()) {
			updateState();
			stop(pendingAction);
		}
	}

	public final void beginAction() {
		// The frame is saved before the onActionBegin hook runs; WAIT is set last, so the
		// following ticks poll updateWait.
		this.pendingAction = this.frameCode;
		this.onActionBegin();

		this.actionState = STATUS_WAIT;
	}

	protected void onDirection(int dir) {
		// Speed is applied only along a path. 28 << 8 = 7168, which is 7 after the >> 10 shift
		// that shouldStop applies to positions.
		if (getPath() != null) {
			switch (dir) {
			case -2147483643:
				velX = -(28 << 8);
				velY = 0;
				break;
			case 3:
				velX = 0;
				velY = 28 << 8;
				break;
			case 4:
				velX = 0;
				velY = -(28 << 8);
				break;
			case 5:
				velX = 28 << 8;
				velY = 0;
				break;
			default:
				break;
			}
		}
		// setFrame is called only when the direction actually changes the frame code.
		if (frameCode == dir) {
			return;
		}
		setFrame(dir);
	}

	protected void onStopped() {
		velY = 0;
		velX = 0;
		// Each of the four moving frame codes maps to a resting frame code; any other code keeps
		// its frame.
		switch (frameCode) {
		case -2147483643:
			setFrame(-2147483646);
			break;
		case 3:
			setFrame(0);
			break;
		case 4:
			setFrame(1);
			break;
		case 5:
			setFrame(2);
			break;
		default:
			break;
		}
	}

	public void detachFromScene() {
		sceneEvent = null;
		super.detachFromScene();
	}

	protected boolean canMove() {
		// A script can start only after the scene has completed and checkScene passes. The result
		// is whatever ScriptManager.start returns.
		if (scene.isComplete()) {
			if (checkScene()) {
				return runScript();
			}
		}
		return false;
	}

	protected boolean checkScene() {
		if (sceneEvent == null) {
			return false;
		}

		// Priority 0 or an unknown value never triggers. Priority 1 needs the action key plus
		// contact with the player, 2 needs contact only, and 3 always triggers.
		switch (sceneEvent.getPriority()) {
		case 0:
			break;

		case 1:
			return isActionKeyDown() && collidesWithPlayer();

		case 2:
			return collidesWithPlayer();

		case 3:
			return true;
		}

		return false;
	}

	public void render(Graphics g, int xp, int yp, int transform) {
		if (suspended && !forceDraw) {
			return;
		}
		super.render(g, xp, yp, transform);

		// The icon is pinned only for types 4..18 touching the player in a completed scene; in
		// every other case it is unpinned each frame.
		if (scene.isComplete() && isInAction(type)) {
			if (collidesWithPlayer()) {
				pinIcon();
			} else {
				unpinIcon();
			}
		} else {
			unpinIcon();
		}
	}

	public boolean isInAction(int type) {
		if (type >= 4 && type <= 18) {
			return true;
		}
		return false;
	}

	/**
	 * 执行场景脚本
	 */
	protected boolean runScript() {
		ScriptCommand[] script = sceneEvent.getScripts();
		if (script != null) {
			ScriptManager runner = ScriptManager.getInstance();
			// The handler is created once per GameCore and then reused. GameController.prepare()
			// runs before getGraphics() supplies its Graphics.
			if (((GameCore) scene).script == null) {
				GameCore core = (GameCore) scene;
				GameController.prepare();
				core.script = new GameScriptHandler(GameController.getGraphics(), core);
			}
			return runner.start(script, ((GameCore) scene).script);
		}
		return false;
	}

	public void onActionBegin() {
	};

	// 设置定点移动：起点、允许偏离的距离、水平速度
	public void start(int x, int dist, int velX) {
		clearMove();

		// Speed is scaled by << 10 to match positions read with >> 10. For example, velX 3 is
		// stored as 3072.
		this.velX = velX << 10;
		this.startPos = x;
		this.moveRange = dist;
	}

	private boolean shouldStop() {
		int pos = this.posX >> 10;
		// moveRange of 0, set by clearMove, disables the fixed-point check.
		if (moveRange > 0) {
			// 超出距离、碰撞或已停在起点时停止
			if (Math.abs(pos - startPos) > moveRange ||
					resolveRightCollision() || resolveLeftCollision() ||
					pos - startPos == 0 && this.velX == 0) {
				return true;
			}
		}
		return false;
	}

	private void clearMove() {
		startPos = 0;
		moveRange = 0;
	}

	public int getCategory() {
		if (getType() == 58) {
			return -1;
		}
		if (getType() == 0x46 || getType() == 0x49) {
			return 1;
		}
		return 0;
	}

	public void update() {
		suspended = true;
	}

	public void setFrame(int[] frames, int speed) {
		suspended = false;
	}

	public void setPosition(int frame, int flip, int x, int y) {
		if (frame < 0) {
			return;
		}
		// 按 flip 在帧号高位加翻转标志
		switch (flip) {
		case 1: {
			frame |= 0x40000000;
			break;
		}
		case 2: {
			frame |= 0x80000000;
			break;
		}
		case 3: {
			frame = frame | 0x80000000 | 0x40000000;
			break;
		}
		}
		// Flip 1 sets bit 30, 2 sets bit 31, and 3 sets both, so frame 5 with flip 3 becomes
		// 0xC0000005. Any other flip leaves the frame as it is.
		setFrame(frame);
		setPosition(x, y);
	}

	public int getTypeId() {
		return type;
	}

	public void paint(Graphics g, int x, int y, boolean show) {
		// The flag is set before render, so a suspended actor still draws here. It stays set for
		// later render calls until the next paint.
		forceDraw = show;
		// Nothing is drawn when show is false; the flag is still recorded for render.
		if (show) {
			render(g, x, y, 0);
			advanceFrame();
		}
	}
}
