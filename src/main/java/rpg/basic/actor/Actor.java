/*
 * Base actor for map scenes. It holds a fixed-point position (pixels shifted left by 10), the
 * current animation action, and collision, clip and hit boxes mirrored to match that action.
 * isFree picks how the actor moves each tick: a MapLoader tile path walked waypoint by waypoint,
 * then a timed startMove step, and only when neither runs does updateMotion apply velocity and
 * acceleration. The resolve*Collision methods clamp a pending move (moveRemainX/Y) against wall
 * and special tiles using findSolidAlong and findTileAlong. render draws the sprite, an optional
 * wave effect and a timed head icon; attachTo must run before any tile-based call, since it
 * supplies the map.
 */
package rpg.basic.actor;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.container.ContainerHost;
import module.ekernel.input.InputManager;
import module.ekernel.map.mutilayers.TileMap;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.gameUtil.MapLoader;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SceneEvent;
import rpg.basic.util.GameUtil;
import rpg.extend.game.ActionScene;
import rpg.extend.game.BattleActor;
import rpg.extend.game.MonsterActor;
import rpg.extend.game.PlayerActor;
import rpg.extend.game.RoamingActor;

/**
 * 演员类，是游戏中所有演员的基类，对场景的各种判断（例如障碍，碰撞）均建立在该类上。
 */
public class Actor {

	/**
	 * Set true only by attachTo; the constructor starts it false.
	 */
	public boolean attached;

	/**
	 * True when any of the top four bits of frameCode is set; setFrame keeps this and flagBits in
	 * step with frameCode.
	 */
	protected boolean flagged;

	protected boolean active;

	protected boolean visible;

	/**
	 * When false, advanceFrame counts repeatsLeft down and holds the last tick once the repeats
	 * run out.
	 */
	public boolean looping;

	protected boolean frameEnd;

	public int repeatsLeft;
	
	protected int type;

	protected int frameCount;

	/**
	 * Low 16 bits pick the action; in setFrame, bit 31 mirrors the boxes horizontally and bit 30
	 * vertically. Example: 5 | Integer.MIN_VALUE is action 5 mirrored left to right.
	 */
	protected int frameCode;

	protected int frameIndex;

	protected int flagBits;

	/**
	 * Counts from 0 up to frameLength - 1 within the current action; setFrame resets it to 0.
	 */
	protected int frameTick;

	protected short frameLength;

	/**
	 * Collision box edges in pixels, relative to posX >> 10 and posY >> 10; a box whose left
	 * equals its right, or whose top equals its bottom, never overlaps anything.
	 */
	public int boxLeft;

	public int boxRight;

	public int boxTop;

	public int boxBottom;

	/**
	 * Drawing extents relative to the actor's pixel position; render uses them to skip off-screen
	 * actors and drawWave uses them as the sprite's corner.
	 */
	protected int clipLeft;

	protected int clipRight;

	protected int clipTop;

	protected int clipBottom;

	protected int hitLeft;

	protected int hitRight;

	protected int hitTop;

	protected int hitBottom;

	/**
	 * Index the scene receives in removeActor and detachActor; a value above 0x0FFFFFFF also makes
	 * a finished non-looping action remove the actor.
	 */
	public int slot;

	/**
	 * Fixed point with 10 fraction bits, so posX >> 10 is the pixel column; velocities,
	 * accelerations, targets and moveRemainX/Y use the same scale.
	 */
	public int posX;

	public int posY;

	public int velX;

	public int velY;

	public int accX;

	public int accY;

	/**
	 * Passed through to the animation's paint calls; loadData takes it from element 5 of the
	 * event's extra data, or uses 0.
	 */
	public int extra;

	public int tileType;

	public int moveState;

	/**
	 * Movement still to apply, in fixed point; the resolve methods shrink it to stop at walls and
	 * may set the other axis to slide round a corner.
	 */
	public int moveRemainX;

	public int moveRemainY;

	public int startX;

	public int startY;

	protected Animation animation;

	protected TileMap map;

	protected MapScene scene;

	protected SceneEvent sceneData;

	/**
	 * Starts true; startMove clears it and arrive sets it again, which isMoveDone reports.
	 */
	private boolean reached = true;

	public static boolean paused;

	protected int[] pathBuffer = new int[8];

	/**
	 * One-off offsets toward the first path step, in fixed point, consumed x first and then y
	 * before any waypoint is read.
	 */
	private int pendingX;

	private int pendingY;

	/**
	 * Rows of [tileX, tileY] from MapLoader, with path[0] read as the start tile; null means no
	 * path is being walked.
	 */
	private byte[][] path;

	private int waypointIndex;

	/**
	 * True when the current target has been reached and advancePath should choose the next one;
	 * onWaypointReached clears it and arrive sets it.
	 */
	private boolean pathActive;

	private int targetX;

	private int targetY;

	/**
	 * One-element out parameter shared by the tile scans; it holds the pixel coordinate of the
	 * last hit along the scanned axis.
	 */
	int[] hitTile = new int[1];

	private int effectStep;

	private int effectTime;

	private int effectType;

	private boolean effecting;

	private boolean effectDone;

	private int effectEndFrame;

	/**
	 * Action of animation 110 drawn above the actor, with -1 meaning none; the default 0 with
	 * iconTimer 0 is cleared on the first drawIcon without being painted.
	 */
	private int iconId;

	private int iconTimer;

	private int iconFrames;

	private boolean iconPinned;

	private int iconFrame;

	/**
	 * The actor has no map until attachTo runs, and no frame until setFrame, loadData or spawnAt
	 * runs.
	 */
	public Actor(int type,Animation animation){
		this.type = type;
		this.animation  = animation;
		this.frameCount = animation.getActionCount();
		attached = false;
	}
   
	public void setScene(MapScene scene){
		this.scene = scene;
	}

	public Animation getAnimation(){
		return animation;
	}

	public int getType(){
		return type;
	}

	public int getFrameTick() {
		return frameTick;
	}
   
	/**
	 * 根据类型创建对应的演员实例。
	 * 
	 * @param type 演员类型
	 * @param anim 动画
	 * @return 演员实例
	 */
	public static final Actor createActor(int type, Animation anim) {
		// Types 115 and 116 share ActionScene; any type not listed, negative ones included,
		// becomes a BattleActor.
		switch (type) {
		case 0:
			return new PlayerActor(type,anim);

		case 115:
		case 116:
			return new ActionScene(type,anim);

		case 109:
			return new RoamingActor(type,anim);

		case 52:
			return new MonsterActor(type,anim);

		default:
			break;
		}
		return new BattleActor(type,anim);
	}
  
	//从场景事件载入位置、朝向与显示状态。
	public boolean loadData(SceneEvent event) {
		sceneData = event;
		resetState();
		// Event offsets are pixels, and the shift converts them to fixed point: offset 40 becomes
		// 40960.
		posX = (event.getOffsetX() << 10);
		posY = (event.getOffsetY() << 10);
		startX = posX;
		startY = posY;
		// The event level becomes the frame code; a locked event adds bit 31 and a hidden one adds
		// bit 30, which setFrame reads as horizontal and vertical mirroring.
		int flags = event.getLevel();
		if (event.isLocked()) {
			flags |= Integer.MIN_VALUE;
		}
		if (event.isHidden()) {
			flags |= 1073741824;
		}
		if (event.getExtra() != null) {
			extra = event.getExtra()[5];
		} else {
			extra = 0;
		}
		// Overrides the visible = true set by resetState above, so the event's conditions decide
		// whether the actor shows.
		visible = event.checkConditions();
		
		setFrame(flags);
		return true;
	}

	public void resetState() {
		active = true;
		visible = true;
		velY = 0;
		velX = 0;
		looping = true;
	}

	/**
	 * Unlike loadData, the position arrives already in fixed point and no state is reset.
	 */
	public void spawnAt(int posX, int posY, int flags) {
		this.posX = posX;
		this.posY = posY;
		startX = posX;
		startY = posY;
		setFrame(flags);
	}

	public void setActive(boolean active) {
		this.active = active;
		// The onStopped hook runs whichever value is passed.
		onStopped();
	}

	/**
	 * Must run before any tile, path or collision method, because map is assigned only here;
	 * returns this for chaining.
	 */
	public Actor attachTo(MapScene scene, int slot) {
		this.slot = slot;
		attached = true;
		this.scene = scene;
		map = scene.map;
		return this;
	}
	
	public final void setVisible(boolean visible) {
		this.visible = visible;
		// Needs a scene set by setScene or attachTo.
		scene.invalidateActors();
	}

	public void removeFromScene() {
		sceneData = null;
		scene.removeActor(slot);
	}

	public void detachFromScene() {
		sceneData = null;
		scene.detachActor(slot);
	}

	public void setFrame(int frameCode) {//设置当前动作，并根据翻转标志更新碰撞框与裁剪范围。
		this.frameCode = frameCode;
		// Only the low 16 bits index the animation tables; the flag bits stay in frameCode.
		// Example: -2147483643 gives index 5 with bit 31 set.
		int index = frameCode & 65535;
		if ((this.frameCode & Integer.MIN_VALUE) == 0) {

			// Box edges keep their previous values when the animation has no bounds table or no
			// hit-box table.
			if (animation.hasBounds) {
				boxLeft = animation.boundsLeft[index];
				boxRight = animation.boundsRight[index];
			}
			if (animation.hasHitBox) {
				hitLeft = animation.hitLeft[index];
				hitRight = animation.hitRight[index];
			}
			clipLeft = animation.minX;
			clipRight = animation.maxX;
		} else {
			
			// Mirroring swaps and negates the edges: bounds left -3 and right 9 become left -9 and
			// right 3.
			if (animation.hasBounds) {
				boxLeft = -animation.boundsRight[index];
				boxRight = -animation.boundsLeft[index];
			}
			if (animation.hasHitBox) {
				hitLeft = -animation.hitRight[index];
				hitRight = -animation.hitLeft[index];
			}
			clipLeft = -animation.maxX;
			clipRight = -animation.minX;
		}
		if ((this.frameCode & 1073741824) == 0) {
			
			if (animation.hasBounds) {
				boxTop = animation.boundsTop[index];
				boxBottom = animation.boundsBottom[index];
			}
			if (animation.hasHitBox) {
				hitTop = animation.hitTop[index];
				hitBottom = animation.hitBottom[index];
			}
			clipTop = animation.minY;
			clipBottom = animation.maxY;
		} else {
			
			// Same swap and negation on the vertical axis when bit 30 is set.
			if (animation.hasBounds) {
				boxTop = -animation.boundsBottom[index];
				boxBottom = -animation.boundsTop[index];
			}
			if (animation.hasHitBox) {
				hitTop = -animation.hitBottom[index];
				hitBottom = -animation.hitTop[index];
			}
			clipTop = -animation.maxY;
			clipBottom = -animation.minY;
		}
		// Setting a frame always restarts it at tick 0, so callers compare frameCode first to
		// avoid restarting a running action.
		frameLength = animation.getFrameCount(index);
		frameTick = 0;
		frameIndex = index;
		frameEnd = false;
		flagBits = (this.frameCode & 0xF0000000);
		flagged = ((this.frameCode & 0xF0000000) != 0);
	}

	/**
	 * Example with frameLength 4, looping false and repeatsLeft 1: ticks go 1, 2, 3 and frameEnd
	 * turns true at 3; the next call reaches 4, drops repeatsLeft to 0 and steps back to 3,
	 * holding the last tick.
	 */
	public final void advanceFrame() {
		frameTick += 1;
		if (frameTick >= frameLength) {
			if (looping) {
				frameTick = 0;
				frameEnd = false;
			} else {
				repeatsLeft -= 1;
				if (repeatsLeft > 0) {
					frameTick = 0;
					frameEnd = false; 
				} else {
					frameTick -= 1;
					if (slot > 268435455) {
						removeFromScene();
					}
				}
			}
		}
		// After a wrap this is already true when frameLength is 1, since tick 0 is then the last
		// tick.
		if (frameTick == frameLength - 1) {
			frameEnd = true;
		}
	}

	public final boolean isFinished() {
		return frameEnd;
	}

	public void updateMotion() {
		// isFree is not a pure test: it already moves the actor along a path or a startMove step,
		// and only when neither runs does this block integrate acceleration and velocity.
		if (isFree()) {
			advanceFrame(); 
			velX += accX;
			velY += accY;
			posX += velX;
			posY += velY;
		}
	}

	public void onTick() {
	}

	public final boolean isVisible() {
		return visible;
	}

	public final boolean isStopped() {
		// advancePath has side effects: with a path set it may choose the next target and facing.
		// The result is true only when there is no path and the actor is active.
		return (!advancePath()) && active;
	}

	public final boolean isFree() {
		// followPath runs first, so a path takes priority over a startMove step in the same tick.
		if ((followPath()) || (stepMove())) {
			return false;
		}
		return true;
	}

	//绘制演员，完全在屏幕外时跳过。
	public void render(Graphics graphics, int viewX, int viewY, int offset) {
		// Converts the fixed-point position to screen pixels: posX 81920 (80 px) with viewX 50 and
		// offset 0 gives screenX 30.
		int screenX = (posX >> 10) - viewX + offset;
		int screenY = (posY >> 10) - viewY + offset;
		if ((clipRight + screenX < 0) || (clipLeft + screenX > ContainerHost.WIDTH)) {
			return;
		}
		if ((clipBottom + screenY < 0) || (clipTop + screenY > ContainerHost.HEIGHT)) {
			return;
		}

		// Drawn before the sprite, so it appears beneath it.
		drawEffect(graphics, screenX, screenY, viewX, viewY, offset);
		
		if (effecting) {
			// The last two arguments are the sprite width and height, taken from the clip extents.
			runEffect(graphics, screenX, screenY, this.frameCode, this.frameTick, extra, -clipLeft + clipRight, -clipTop + clipBottom);
		} else {
			animation.paint(graphics, screenX, screenY, frameCode, frameTick, extra);
		}
		
		drawIcon(graphics, screenX, screenY);
	}

	private void drawEffect(Graphics graphics, int screenX, int screenY,
			int viewX, int viewY, int offset) {
		
		if (frameCode == 0 || (frameCode & 65535) == 0) {
			return;
		}
		
		// Types 5 to 18, except 8, get sprite set 80 drawn under them, and only while the action
		// index is nonzero.
		if (type > 4 && type <= 18 && type != 8) {
			SpriteSet.get(80).draw(graphics, screenX, screenY, 0, 33);
		}
	}

	public void drawCoveringTiles(Graphics graphics) {
		if ((map == null) || (getType() == 52)) {
			return;
		}

		int cx = posX >> 10;
		int cy = posY >> 10;
		// Repaints the map in a window from 20 pixels left to 20 pixels right, and from 56 above
		// to 4 below, the actor's pixel position.
		map.paintView(graphics, cx - 20, cy - 56, cx + 20, cy + 4);
	}

	//碰撞判断
	public boolean overlaps(int left, int top, int right, int bottom) {
		if ((boxLeft == boxRight) || (boxTop == boxBottom) || (left == right) || (top == bottom)) {
			return false;
		}
		int x1 = (posX >> 10) + boxLeft;
		int x2 = (posX >> 10) + boxRight;
		int y1 = (posY >> 10) + boxTop;
		int y2 = (posY >> 10) + boxBottom;

		// The comparisons are strict, so boxes that only share an edge do not overlap: a box
		// spanning 10..20 against left 20 gives 20 > 20, false.
		return ((x2 > left) && (x1 < right) && (y2 > top) && (y1 < bottom));
	}

	public final boolean overlapsBounds(SceneEvent event) {
		short[] b = event.getBounds();
		// Event bounds are stored as left, right, top, bottom and are reordered here into the
		// left, top, right, bottom order of overlaps.
		return overlaps(b[0], b[2], b[1], b[3]);
	}

	public boolean collidesWith(Actor other) {
		if ((boxLeft == boxRight) || (boxTop == boxBottom)) {
			return false;
		}
		int x1 = boxLeft + (posX >> 10);
		int x2 = boxRight + (posX >> 10);
		int y1 = boxTop + (posY >> 10);
		int y2 = boxBottom + (posY >> 10);
		// Passes this actor's world box to the other actor, so the other actor's empty-box check
		// also applies.
		return other.overlaps(x1, y1, x2, y2);
	}

	public int getLeft(int width) {
		// Works in posX's fixed-point units, so width must be in the same units.
		return posX - (width >> 1);
	}

	public int getTop(int height) {
		return posY - (height >> 1);
	}

	public final int getTileX() {
		// Pixel position divided by cell size: 80 px with 16 px cells gives tile 5.
		return (posX >> 10) / map.cellWidth;
	}

	public final int getTileY() {
		return (posY >> 10) / map.cellHeight;
	}

	public final int getX() {
		return posX; 
	}

	public final int getY() {
		return posY;
	}

	/**
	 * 设置人物位置
	 * @param posX
	 * @param posY
	 */
	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	protected void onDirection(int frameCode) {
	}

	//停止移动
	public final void standStill() {
		onStopped();
	}

	// Hero (0-3) and NPC (4-18) animations use the walk/stand action layout of onStopped.
	public static boolean isAnimatedType(int type) {
		return type >= 0 && type <= 18;
	}

	// Stands facing down (action 0).
	public void faceDefault() {
		setFrame(0);
	}

	// The inverse of onStopped: plays the walk action of the current facing in place.
	public void startAction() {
		// Stand actions 0, 1 and 2 become walk actions 3, 4 and 5, and the mirror bit is kept for
		// the mirrored side stand; any other frame code is left unchanged.
		switch (frameCode) {
		case -2147483646:
			setFrame(-2147483643);
			break;
		case 0:
			setFrame(3);
			break;
		case 1:
			setFrame(4);
			break;
		case 2:
			setFrame(5);
			break;
		}
	}

	public final boolean isActive() {
		return active;
	}

	protected void onStopped() {
	}

	//此方法为脚色每步移动切换帧核心算法。
	public boolean stepMove() {
		if (moveState == 1) {
			// Unlike followPath, this step adds acceleration to velocity before moving.
			advanceFrame();
			velX += accX;
			velY += accY;
			posX += velX;
			posY += velY;
			stopAtTarget();
			return true;
		}
		return false;
	}

	/**
	 * Targets are tiles, and the aim point is the tile's top-left corner, not its centre as in
	 * setTilePosition. speed is the step count: with 16 px cells, tile 3 gives 49152, and from
	 * posX 16384 with speed 4 velX is 8192, or 8 px per step. A speed of 0 throws
	 * ArithmeticException.
	 */
	public void startMove(int targetX, int targetY, int speed) {
		reached = false;
		moveState = 1;
		this.targetX = (targetX << 10) * map.cellWidth;
		this.targetY = (targetY << 10) * map.cellHeight;
		velY = (this.targetY - posY) / speed; //算出的应该是两帧之间的速度 
		velX = (this.targetX - posX) / speed; //算出的应该是两帧之间的速度 
	}

	private void stopAtTarget() {
		if (arrive()) {
			velX = 0;
			velY = 0;
		}
	}

	public void placeAtTile(int tileX, int tileY, int frame) {
		setTilePosition(tileX, tileY);
		setFrame(frame);
	}

	public void setTilePosition(int tileX, int tileY) {
		// Centres the actor in the cell: tile 2 with 16 px cells gives pixel 40, or 40960 in fixed
		// point.
		int cx = tileX * map.cellWidth + (map.cellWidth >> 1);
		int cy = tileY * map.cellHeight + (map.cellHeight >> 1);
		posX = (cx << 10);
		posY = (cy << 10);
	}

	private final boolean hasPendingOffset() {
		return (pendingX != 0) || (pendingY != 0);
	}

	//沿已找到的路径移动一步。
	private boolean followPath() { 
		if (path != null) { 
			// Moves by the current velX and velY without acceleration; nothing on the path route
			// in this class assigns them.
			advanceFrame();
			posX += velX;
			posY += velY;
			// The result of arrive is not used here; what matters is that arrive sets pathActive,
			// so the next isStopped call picks the next target.
			arrive();
			return true;
		}
		return false;
	}

	//到达当前路点后选取下一个目标并设定方向。
	private boolean advancePath() { 
		if (path == null) return false;
		// While pathActive is false the actor is still heading for its current target, so nothing
		// changes.
		if (!pathActive) {
			return true;
		}
		if (hasPendingOffset()) {
			applyPendingOffset();
		} else {
			nextWaypoint();
		}
		onWaypointReached();
		return true;
	}

	private final void applyPendingOffset() {
		// Handles only one axis per call, x before y, so the first leg is walked as an L shape.
		if (pendingX != 0) {
			targetX = posX + pendingX;
			targetY = posY;
			pendingX = 0;
		} else if (pendingY != 0) {
			targetX = posX;
			targetY = posY + pendingY;
			pendingY = 0;
		}
	}

	public final byte[][] getPath() {
		return path;
	}

	public final boolean hasNoPath() {
		return path == null;
	}
	
	//查找路径，打开路径存入path[][] byte二维数组
	public final void findPath(int tileX, int tileY) {
		MapLoader loader = MapLoader.getInstance();
		TileMap  map	 = this.map;
		
		path = loader.findPath(getTileX(), getTileY(), tileX, tileY, map);
		// If the loader returns null, path.length throws inside computePendingOffset; the
		// exception is printed and path stays null, so advancePath and followPath do nothing.
		try {
			computePendingOffset();//计算方向
		} catch (Exception e) {
			e.printStackTrace(); //显示异常发生时调用堆栈
		}
		
		// A target equal to the current position, with pathActive true, makes the next advancePath
		// choose the first leg at once.
		targetX = posX;
		targetY = posY;
		pathActive = true;
		waypointIndex = 1;

	}

	//计算方向的逻辑过程
	private final void computePendingOffset() {
		if (path.length < 2) {
			return;
		}
		//获得地图
		TileMap map = this.map;
		//获得当前人体像素位置
		int px = posX >> 10;
		int py = posY >> 10;
		
		
		//路径起点的像素坐标
		int x0 = path[0][0] * map.cellWidth + (map.cellWidth >> 1);
		int y0 = path[0][1] * map.cellHeight + (map.cellHeight >> 1);
		
		//下一个路点的像素坐标
		int x1 = path[1][0] * map.cellWidth + (map.cellWidth >> 1);
		int y1 = path[1][1] * map.cellHeight + (map.cellHeight >> 1);

		//描述方向
		if (x0 < x1) {
			pendingX = (x1 - px);
		} else if (x0 > x1) {
			pendingX = (x1 - px);
		} else {
			pendingX = 0;
		}

		if (y0 < y1) {
			pendingY = (y1 - py);
		} else if (y0 > y1) {
			pendingY = (y1 - py);
		} else {
			pendingY = 0;
		}
		
		// The shift to fixed point comes last, so 18 px becomes 18432.
		pendingX <<= 10;
		pendingY <<= 10;
	}

	public boolean isMoveDone() {
		return reached;
	}

	private final void nextWaypoint() {
		// After the last waypoint the path is dropped and onStopped runs; targetX and targetY keep
		// their last values.
		if (waypointIndex >= path.length) {
			onStopped();

			path = null;
			return;
		}
		
		TileMap map = this.map;
		
		//获得坐标
		targetX = ((path[waypointIndex][0] * map.cellWidth + (map.cellWidth >> 1)) << 10);
		targetY = ((path[waypointIndex][1] * map.cellHeight + (map.cellHeight >> 1)) << 10);
		
		waypointIndex += 1;
	}

	private final void onWaypointReached() {
		pathActive	 = false;

		// The horizontal difference is checked first, so a diagonal target faces left or right.
		// Codes are 5 with bit 31 for left, 5 for right, 4 for up and 3 for down; when the actor
		// is already on target, onStopped runs instead.
		if (posX > targetX) {
			onDirection(-2147483643);
		} else if (posX < targetX) {
			onDirection(5);
		} else if (posY > targetY) {
			onDirection(4);
		} else if (posY < targetY) {
			onDirection(3);
		} else
			onStopped();
	}

	private final boolean arrive() {//是否已到达目标点，到达时对齐到目标

		// Only one axis is compared: x when velX is nonzero, otherwise y, and with both zero the
		// actor counts as arrived at once. Example: with velX 2048 and targetX 16384, posX 15360
		// has not arrived, while posX 16500 has overshot and is snapped back to 16384.
		if (velX > 0) {
			if (posX < targetX)
				return false;
		} else if (velX < 0) {
			if (posX > targetX)
				return false;
		} else if (velY > 0) {
			if (posY < targetY)
				return false;
		} else if ((velY < 0) && 
				(posY > targetY)) return false;

		 
		// Snapping both axes removes the remainder lost when startMove divided the distance by
		// speed.
		posX = (targetX);
		posY = (targetY);
		moveState = 0;
		pathActive = true;
		reached = true;
		return true;
	}

	/**
	 * Leaves animation null, so setFrame and render need one supplied before use.
	 */
	protected Actor() {}

	public int getCategory() {
		if ((getType() == 70) || (getType() == 73)) {
			return 1;
		}
		return 0;
	}

	public void onDispose() {
	}

	public static boolean canPass(int properties) {
		return false;
	}

	public final boolean isActionKeyDown() {
		// Tests the whole key state for equality with 16, not a single bit.
		return InputManager.getInstance().getKeyState() == 16;
	}
	
	//是否与玩家碰撞
	public final boolean collidesWithPlayer() {
		
		// Only an all-zero box on this actor is rejected here; the player's box is rejected when
		// it has zero width or zero height.
		if ((boxLeft == 0) && (boxRight == 0) && (boxTop == 0) && (boxBottom == 0)) {
			return false;
		}
		
		Actor p = scene.getPlayer();
		int x1 = (p.posX >> 10) + p.boxLeft;
		int x2 = (p.posX >> 10) + p.boxRight;
		int y1 = (p.posY >> 10) + p.boxTop;
		int y2 = (p.posY >> 10) + p.boxBottom;

		if ((x1 == x2) || (y1 == y2)) {
			return false;
		}

		int left = (posX >> 10) + boxLeft;
		int right = (posX >> 10) + boxRight;
		int top = (posY >> 10) + boxTop;
		int bottom = (posY >> 10) + boxBottom;

		// Unlike overlaps, these comparisons are inclusive, so boxes touching along an edge count
		// as a collision.
		return (right >= x1) && (left <= x2) && (bottom >= y1) && (top <= y2);
	}

	public final int floorTileX(int px) {
		// Java division rounds toward zero, so a negative pixel is moved down one tile: -5 with 16
		// px cells gives 0, then -1.
		int tile = px / map.cellWidth;
		return px < 0 ? tile - 1 : tile;							// 三元操作符，if( a ) { b } else { c} 等同 a ? b : c
	}

	public final int ceilTileX(int px) {
		// Returns the tile holding the pixel just before px, which suits exclusive right and
		// bottom edges: px 32 with 16 px cells gives tile 1, px 33 gives tile 2.
		return (px - 1) / map.cellWidth;
	}

	public final int floorTileY(int py) {
		return py / map.cellHeight;
	}

	public final int ceilTileY(int py) {
		return (py - 1) / map.cellHeight;
	}

	public boolean isWallTile(int cellValue) {
		return (cellValue == 1) || (cellValue == 30);
	}

	public boolean isDoorTile(int cellValue) {
		return cellValue == 9;
	}

	public boolean isStairTile(int cellValue) {
		return cellValue == 10;
	}

	public boolean isLadderTile(int cellValue) {
		return cellValue == 12;
	}

	public boolean isGateTile(int cellValue) {
		return cellValue == 11;
	}

	/**
	 * Walks cells from one point to another, one step at a time along a single axis, and stores
	 * the first special tile it finds in out[0]. doorStairMode filters doors and stairs on
	 * horizontal scans; ladderGateMode filters ladders and gates on vertical scans. Some hits are
	 * reported 8 pixels early, depending on direction.
	 */
	public boolean findTileAlong(int fromX, int fromY, int toX, int toY,
			int stepX, int stepY, int[] out, int doorStairMode, int ladderGateMode) {

		TileMap map = this.map;
		
		int x = fromX;
		int y = fromY;

		// Coordinates are pixels, stepped by the caller's step, and both ends are scanned. When
		// stepX is 0, stepY must be nonzero, or the last loop never advances.
		if (stepX != 0) {
			if (stepX < 0) {
				while (x >= toX) {
					int cellValue = map.getCellValue(x, fromY);

					// Leftward, doors are skipped when doorStairMode is 2 and stairs when it is 1;
					// ladders and gates always stop the scan.
					if ((isDoorTile(cellValue)) && 
							(doorStairMode != 2)) {
						out[0] = x;
						return true;
					}
					if ((isStairTile(cellValue)) && 
							(doorStairMode != 1)) {
						out[0] = x;
						return true;
					}
					if (isLadderTile(cellValue)) {
						out[0] = x;
						return true;
					}
					if (isGateTile(cellValue)) {
						out[0] = x - 8;
						return true;
					}
					x += stepX;
				}
				return false;
			}
			while (x <= toX) {
				int cellValue = map.getCellValue(x, fromY);

				if ((isDoorTile(cellValue)) && (doorStairMode != 2)) {
					out[0] = x;
					return true;
				}
				if ((isStairTile(cellValue)) && (doorStairMode != 1)) {
					out[0] = x;
					return true;
				}
				if (isLadderTile(cellValue)) {
					out[0] = (x - 8);
					return true;
				}
				if (isGateTile(cellValue)) {
					out[0] = x;
					return true;
				}
				x += stepX;
			}
			return false;
		}

		if (stepY < 0) {
			while (y >= toY) {
				int cellValue = map.getCellValue(fromX, y);

				// Vertical scans always stop on doors and stairs; ladders are skipped when
				// ladderGateMode is 3 and gates when it is 4.
				if (isDoorTile(cellValue)) {
					out[0] = (y - 8);
					return true;
				}
				if (isStairTile(cellValue)) {
					out[0] = y;
					return true;
				}
				if ((isLadderTile(cellValue)) && 
						(ladderGateMode != 3)) {
					out[0] = y;
					return true;
				}
				if ((isGateTile(cellValue)) && 
						(ladderGateMode != 4)) {
					out[0] = y;
					return true;
				}
				y += stepY;
			}
			return false;
		}
		while (y <= toY) {
			int cellValue = map.getCellValue(fromX, y);

			if (isDoorTile(cellValue)) {
				out[0] = y;
				return true;
			}
			if (isStairTile(cellValue)) {
				out[0] = (y - 8);
				return true;
			}
			if ((isLadderTile(cellValue)) && 
					(ladderGateMode != 3)) {
				out[0] = y;
				return true;
			}
			if ((isGateTile(cellValue)) && 
					(ladderGateMode != 4)) {
				out[0] = y;
				return true;
			}
			y += stepY;
		}
		return false;
	}

	/**
	 * Never moves the actor: it only zeroes velX and clamps moveRemainX, scanning each row the box
	 * covers from the left edge's column to the column reached after the move, and returns true
	 * when blocked.
	 */
	public boolean resolveLeftCollision() {

		int left = boxLeft;
		
		if (moveRemainX >= 0) {
			return false; 
		}
		
		TileMap map = this.map;
		
		int cw = map.cellWidth;
		int ch = map.cellHeight;

		// Column starts in pixels: a left edge at 50 px, with 20 px of leftward move and 16 px
		// cells, gives x0 48 and x1 16.
		int x0 = floorTileX((posX >> 10) + left) * cw;
		int x1 = floorTileX((posX + moveRemainX >> 10) + left) * cw;

		int y0 = floorTileY((posY >> 10) + boxTop) * ch;
		int y1 = ceilTileY((posY >> 10) + boxBottom) * ch;

		int y = y0;
		while (y <= y1) {
			if (findSolidAlong(x0, y, x1, y, -cw, 0, hitTile)) {
				velX = 0;
				// Puts the left edge one pixel past the wall cell's right side: a wall cell at 16
				// with 16 px cells leaves the edge at 33.
				moveRemainX = ((hitTile[0] + cw << 10) - (posX + (boxLeft - 1 << 10)));

				// Sets moveRemainY to half a cell toward an open side so the actor slides round
				// the corner, trying downward first when velY is 0; if neither side is clear, only
				// the x clamp stands.
				if ((velY >= 0)
						&& (!findSolidAlong(x0, y1, x0, y1 + ch, 0, ch, hitTile))
						&& (!findSolidAlong(x0 - cw, y1 + ch, x1 - cw, y1 + ch,
								-cw, 0, hitTile))) {
					moveRemainY = (ch / 2 << 10);
					return true;
				}
				if ((velY <= 0)
						&& (!findSolidAlong(x0, y0, x0, y0 - ch, 0, -ch, hitTile))
						&& (!findSolidAlong(x0 - cw, y0 - ch, x1 - cw, y0 - ch,
								-cw, 0, hitTile))) {
					moveRemainY = (-ch / 2 << 10);
					return true;
				}
				return true;
			}
			y += ch;
		}
		// Special tiles block the same way, but the top and bottom rows choose to ignore doors or
		// stairs by how far the box edge, after the current moveRemainY, lies from the row's top
		// pixel; middle rows check both kinds.
		y = y0;
		while (y <= y1) {
			int doorStairMode = -1;

			if (y == y0) {
				if (((posY + moveRemainY >> 10) + boxTop - y) > 8)
					doorStairMode = 2;
				else
					doorStairMode = 1;
			} else if (y == y1) {
				if (y - ((posY + moveRemainY >> 10) + boxBottom) > 8)
					doorStairMode = 1;
				else
					doorStairMode = 2;
			}

			if (findTileAlong(x0, y, x1, y, -cw, 0, hitTile, doorStairMode, 0)) {
				velX = 0;
				moveRemainX = (hitTile[0] + cw << 10) - (posX + (boxLeft - 1 << 10));
				return true;
			}
			y += ch;
		}

		return false;
	}

	/**
	 * Mirrors resolveLeftCollision for a positive moveRemainX, using ceilTileX because the right
	 * edge is exclusive.
	 */
	public boolean resolveRightCollision() {

		int right = boxRight;

		if (moveRemainX <= 0) {
			return false;
		}
		
		TileMap map = this.map;
		int cw = map.cellWidth;
		int ch = map.cellHeight;

		int x0 = ceilTileX((posX >> 10) + right) * cw;
		int x1 = ceilTileX((posX + moveRemainX >> 10) + right) * cw;

		int y0 = floorTileY((posY >> 10) + boxTop) * ch;
		int y1 = ceilTileY((posY >> 10) + boxBottom) * ch;

		int y = y0;
		while (y <= y1) {
			if (findSolidAlong(x0, y, x1, y, cw, 0, hitTile)) {
				velX = 0;
				// Puts the right edge one pixel before the wall cell: a wall cell at 64 leaves the
				// edge at 63.
				moveRemainX = (hitTile[0] << 10) - (posX + (boxRight + 1 << 10));

				if ((velY >= 0)
						&& (!findSolidAlong(x0, y1, x0, y1 + ch, 0, ch, hitTile))
						&& (!findSolidAlong(x0 + cw, y1 + ch, x1 + cw, y1 + ch,
								cw, 0, hitTile))) {
					moveRemainY = (ch / 2 << 10);
					return true;
				}
				if ((velY <= 0)
						&& (!findSolidAlong(x0, y0, x0, y0 - ch, 0, -ch, hitTile))
						&& (!findSolidAlong(x0 + cw, y0 - ch, x1 + cw, y0 - ch,
								cw, 0, hitTile))) {
					moveRemainY = (-ch / 2 << 10);
					return true;
				}
				return true;
			}
			y += ch;
		}

		y = y0;
		while (y <= y1) {
			int doorStairMode = -1;

			if (y == y0) {
				if (((posY + moveRemainY >> 10) + boxTop - y) > 8)
					doorStairMode = 2;
				else
					doorStairMode = 1;
			} else if (y == y1) {
				if (y - ((posY + moveRemainY >> 10) + boxBottom) > 8)
					doorStairMode = 1;
				else
					doorStairMode = 2;
			}

			if (findTileAlong(x0, y, x1, y, cw, 0, hitTile, doorStairMode, 0)) {
				velX = 0;
				moveRemainX = (hitTile[0] << 10) - (posX + (boxRight + 1 << 10));
				return true;
			}
			y += ch;
		}

		return false;
	}

	/**
	 * Scans each column the box covers, upward from the top edge's row to the row reached after
	 * moveRemainY; the corner slide then sets moveRemainX, trying left first when velX is 0.
	 */
	public boolean resolveUpCollision() {

		int left = boxLeft;
		int right = boxRight;

		if (moveRemainY >= 0) {
			return false;
		}
		
		TileMap map = this.map;
		
		int cw = map.cellWidth;
		int ch = map.cellHeight;

		int x0 = floorTileX((posX >> 10) + left) * cw;
		int x1 = ceilTileX((posX >> 10) + right) * cw;

		int y0 = floorTileY((posY >> 10) + boxTop) * ch;
		int y1 = floorTileY((posY + moveRemainY >> 10) + boxTop) * ch;

		int x = x0;
		while (x <= x1) {
			if (findSolidAlong(x, y0, x, y1, 0, -ch, hitTile)) {
				velY = 0;
				// The top edge ends one pixel below the wall cell: a cell at 32 with 16 px cells
				// puts it at 49.
				moveRemainY = ((hitTile[0] + ch << 10) - (posY + (boxTop - 1 << 10)));

				if ((velX <= 0)
						&& (!findSolidAlong(x0, y0, x0 - cw, y0, -cw, 0, hitTile))
						&& (!findSolidAlong(x0 - cw, y0 - ch, x0 - cw, y1 - ch,
								0, -ch, hitTile))) {
					moveRemainX = (-cw / 2 << 10);
					return true;
				}
				if ((velX >= 0)
						&& (!findSolidAlong(x1, y0, x1 + cw, y1, cw, 0, hitTile))
						&& (!findSolidAlong(x1 + cw, y0 - ch, x1 + cw, y1 - ch,
								0, -ch, hitTile))) {
					moveRemainX = (cw / 2 << 10);
					return true;
				}
				return true;
			}
			x += cw;
		}

		x = x0;
		while (x <= x1) {
			int ladderGateMode = -1;
			// The outer columns pick which of ladders or gates to ignore from the box edge after
			// the current moveRemainX, with the same 8 pixel threshold as the horizontal passes.
			if (x == x0) {
				if (((posX + moveRemainX >> 10) + left - x) > 8)
					ladderGateMode = 4;
				else
					ladderGateMode = 3;
			} else if (x == x1) {
				if (x - ((posX + moveRemainX >> 10) + right) > 8)
					ladderGateMode = 3;
				else
					ladderGateMode = 4;
			}
			// The mode worked out here goes into the ladderGateMode slot, which vertical scans
			// read for ladder and gate tiles.
			if (findTileAlong(x, y0, x, y1, 0, -ch, hitTile, 0, ladderGateMode)) {
				velY = 0;
				moveRemainY = ((hitTile[0] + ch << 10) - (posY + (boxTop - 1 << 10)));
				return true;
			}
			x += cw;
		}
		return false;
	}

	/**
	 * Mirrors resolveUpCollision for a positive moveRemainY; the bottom edge ends one pixel above
	 * the wall cell's top.
	 */
	public boolean resolveDownCollision() {

		int left = boxLeft;
		int right = boxRight;

		if (moveRemainY <= 0) {
			return false;
		}
		
		TileMap map = this.map;
		
		int cw = map.cellWidth;
		int ch = map.cellHeight;

		int x0 = floorTileX((posX >> 10) + left) * cw;
		int x1 = ceilTileX((posX >> 10) + right) * cw;

		int y0 = ceilTileY((posY >> 10) + boxBottom) * ch;
		int y1 = ceilTileY((posY + moveRemainY >> 10) + boxBottom) * ch;

		int x = x0;
		while (x <= x1) {
			if (findSolidAlong(x, y0, x, y1, 0, ch, hitTile)) {
				velY = 0;
				moveRemainY = ((hitTile[0] << 10) - (posY + (boxBottom + 1 << 10)));
				if ((velX <= 0)
						&& (!findSolidAlong(x0, y0, x0 - cw, y0, -cw, 0, hitTile))
						&& (!findSolidAlong(x0 - cw, y0 + ch, x0 - cw, y1 + ch,
								0, ch, hitTile))) {
					moveRemainX = (-cw / 2 << 10);
					return true;
				}
				if ((velX >= 0)
						&& (!findSolidAlong(x1, y0, x1 + cw, y0, cw, 0, hitTile))
						&& (!findSolidAlong(x1 + cw, y0 + ch, x1 + cw, y1 + ch,
								0, ch, hitTile))) {
					moveRemainX = (cw / 2 << 10);
					return true;
				}
				return true;
			}
			x += cw;
		}
		x = x0;
		while (x <= x1) {
			int ladderGateMode = -1;
			if (x == x0) {
				if (((posX + moveRemainX >> 10) + left - x) > 8)
					ladderGateMode = 4;
				else
					ladderGateMode = 3;
			} else if (x == x1) {
				if (x - ((posX + moveRemainX >> 10) + right) > 8)
					ladderGateMode = 3;
				else
					ladderGateMode = 4;
			}
			if (findTileAlong(x, y0, x, y1, 0, ch, hitTile, 0, ladderGateMode)) {
				velY = 0;
				moveRemainY = ((hitTile[0] << 10) - (posY + (boxBottom + 1 << 10)));
				return true;
			}
			x += cw;
		}
		return false;
	}

	/**
	 * Same scan shape and step rule as findTileAlong, but it stops only on tiles isWallTile
	 * accepts and reports the hit coordinate with no offset.
	 */
	public boolean findSolidAlong(int fromX, int fromY, int toX, int toY,
			int stepX, int stepY, int[] out) {

		TileMap map = this.map;
		int x = fromX;
		int y = fromY;

		if (stepX != 0) {
			if (stepX < 0) {
				while (x >= toX) {
					int cellValue = map.getCellValue(x, fromY);
					if (isWallTile(cellValue)) {
						out[0] = x;
						return true;
					}
					x += stepX;
				}
				return false;
			}
			while (x <= toX) {
				int cellValue = map.getCellValue(x, fromY);
				if (isWallTile(cellValue)) {
					out[0] = x;
					return true;
				}
				x += stepX;
			}
			return false;
		}
		if (stepY < 0) {
			while (y >= toY) {
				int cellValue = map.getCellValue(fromX, y);
				if (isWallTile(cellValue)) {
					out[0] = y;
					return true;
				}
				y += stepY;
			}
			return false;
		}
		while (y <= toY) {
			int cellValue = map.getCellValue(fromX, y);
			if (isWallTile(cellValue)) {
				out[0] = y;
				return true;
			}
			y += stepY;
		}
		return false;
	}

	public int getFrameCode() {
		return frameCode;
	}

	/**
	 * 特技效果类型
	 */
	static final int EF_SHOW      = 1;
	static final int EF_DESTROY   = 2;
	
	/** 开始特技效果
	 * 
	 * @param effect 效果类型
	 * @param frame 消失效果结束后切换的动作
	 * 
	 */
	public void startEffect(int effect, int frame) {
		effectType = effect;
		effecting  = true;
		effectDone = false;
		
		// Only 1 (show) and 2 (destroy) set a start step: show grows from 0 and destroy shrinks
		// from 10, over effectTime of 10 renders.
		switch (effect){
		case EF_SHOW:
			effectStep = 0;
			break;
		case EF_DESTROY:
			effectEndFrame= frame;
			effectStep	= 10;
			break;
		}
		
		effectTime = 10;
	}
	
	/**
	 * 此方法从render()方法中调用。参数由render()中获得。
	 */
	public void runEffect(Graphics graphics, int x, int y, int frameCode,
			int frameTick, int extra, int w, int h) {
		// Advances one step per render. Show draws steps 1 to 10, then a further call sets
		// effectDone and draws nothing; destroy draws steps 9 down to 0, then switches to
		// effectEndFrame.
		switch(effectType){
		case EF_SHOW:
			if( effectStep < effectTime ){
				effectStep = effectStep + 1;
				drawWave( graphics, effectStep, effectTime, 0, 
						animation, frameCode, frameTick, extra, x, y, w, h, 5);
			}	else {
				effectDone = true;
			}
			break;
		case EF_DESTROY:
			if( effectStep > 0 ){
				effectStep = effectStep - 1;
				drawWave( graphics, effectStep, effectTime, 0, 
						animation, frameCode, frameTick, extra, x, y, w, h, 5);
			}	else {
				effectDone = true;
				setFrame( effectEndFrame );
			}
			break;
		}

		// Clearing effecting sends the next render back to animation.paint.
		if ( effectDone ){
			effectDone = false;
			effecting  = false;
		}
	}
	/**
	 * 按当前形态逐行绘制带波动偏移的动画帧。
	 */
	public void drawWave( Graphics g, int step, int steps, int dir, 
			   Animation anim, int code, int tick, int param, 
			   int x, int y, int w, int h, int waves) {
			
			int lineCount, lineWidth;
			if( dir == 0 ) {
			  lineWidth = w;					// 每条横线的长度都是等于 w
			  lineCount  = h;				// 竖直方向一共有 h 条水平线
			  }	else {
			  lineCount  = h;
			  lineWidth = w;
			  }
			int mid = lineWidth/2;

			int curW = (lineWidth * step) / steps;			//当前形态
			// The sway amplitude shrinks as step nears steps: w 40, steps 10 and step 5 give strip
			// width 20 and amplitude 5; at step 10 the width is 40 and the sway 0, which is the
			// plain frame.
			int offset = (lineWidth * (steps - step)/(steps*4));
			
			int angle = (360*step)/steps; // 当前角度
			// The phase rises by 360*waves/lineCount degrees per line, so that many full waves
			// cover the sprite height. h must be nonzero.
			int angleStep = (360*waves)/lineCount;			// 每条线之间的角度增量
			for ( int i = 0; i < lineCount; i++ ){
			  // Each line's sideways shift is the amplitude times the cosine of its phase, shifted
			  // right by 10.
			  int bias = (offset * GameUtil.cos(angle))>>10; 
			  if( dir == 0 ){
			    int sx     = x + bias;
			    int sy     = y ;
				// The whole frame is painted at the shifted position but clipped to one pixel row,
				// at clipTop + i below the anchor, centred and curW wide.
				int ex     = x + clipLeft + mid  - (curW / 2) + bias;
				int ey     = y + clipTop + i ;
				int width  = curW;
				int height = 1;
				anim.paintRegion(g,sx,sy,code,tick,param,ex,ey,width,height);
			    }
			  else {
			    int sx     = x ;
			    int sy     = y + bias;
			    int ex     = x + clipLeft + i ; 
				int ey     = y + clipTop + mid - (curW/2) + bias ;
				int width  = 1;
				int height = curW;
				anim.paintRegion(g,sx,sy,code,tick,param,ex,ey,width,height);
			    }
			  angle = angle + angleStep;
			  }
	}
	
	/**
	* 设置Actor上方的头顶图标，通常表示人物状态。
	*/
	public final void setIcon(int iconID, int timer) {
		iconId     = iconID;
		iconTimer  = timer;
		// iconFrame is not reset, so a new icon continues the old frame counter, which drawIcon
		// wraps to 0 when it passes the end.
		iconFrames = Animation.getAnimation(110).getFrameCount(iconId);
		iconPinned = false;
	}
	//此方法为Actor头顶图标处理方法
	protected final void drawIcon(Graphics g, int x, int y) {
		if (iconId == -1)
			return;
		
		// Pinned icons skip the countdown because && stops early; a timer of 3 draws on three
		// renders and clears the icon on the fourth.
		if ((!iconPinned && --iconTimer < 0)){
			iconId = -1;
		} else {
			if ( iconFrame >= iconFrames )
				iconFrame = 0;
			int xOff = 0 ;
			int yOff = -35;
			
			Animation.getAnimation(110).paint(g,x + xOff, y + yOff, iconId, iconFrame, 0);
			iconFrame += 1;
		}
		
	}

	/**
	* 凝固Actor头顶的图标
	*/
	public void pinIcon() {
		iconPinned = true;
		// Pins icon 7 whatever icon was set; after unpinIcon the countdown resumes from the
		// current iconTimer.
		iconId     = 7;
		iconFrames = Animation.getAnimation(110).getFrameCount(iconId);
	}

	/**
	 * 解除Actor头顶的图标
	 */
	public void unpinIcon() {
		iconPinned = false;
	}

	/** 
	 * 清除脚下的格子类型
	 */
	public void resetTileType() {
		tileType = 0;
	}
	/**
	 * 按方向设置斜向移动速度。
	 * @param direction
	 * @return
	 */
	protected boolean  applyMoveDirection(int direction) {
		switch (direction) {
		// 4, and 5 with bit 31, move up-left; 3 and 5 move down-right; any other code returns
		// false and leaves velocity alone.
		case -2147483643:
		case 4:
			// Each axis gets 7 times sin 45 divided by 1024, truncated to whole pixels before the
			// shift to fixed point, so both axes move the same amount.
			velX = -((7*GameUtil.sin(45))/1024)<<10;
			velY = -((7*GameUtil.sin(45))/1024)<<10;
			
			// The frame is set only when it changes, since setFrame restarts the action at tick 0.
			if ( frameCode != direction)
				setFrame(direction);
			
			return true;
		case 3:
		case 5:
			velX = ( (7*GameUtil.sin(45)) / 1024 )<<10;
			velY = ( (7*GameUtil.sin(45)) / 1024 )<<10;
			if ( frameCode != direction)
				setFrame(direction);
			
			return true;
		}
		return false;
		
	}
	/**
	 * 方向镜像
	 * @param direction
	 * @return
	 */
	protected boolean  applyMoveDirectionMirror(int direction) {
		switch (direction) {
		// Swaps the diagonals: 5 with bit 31, and 3, move down-left; 4 and 5 move up-right.
		case -2147483643:
		case 3:
			velX = -( (7*GameUtil.sin(45)) / 1024 )<<10;
			velY =  ( (7*GameUtil.sin(45)) / 1024 )<<10;
			if ( frameCode != direction)
				setFrame(direction);
			return true;
		case 4:
		case 5:
			velX =  ( (7*GameUtil.sin(45)) / 1024 )<<10;
			velY = -( (7*GameUtil.sin(45)) / 1024 )<<10;
			if ( frameCode != direction)
				setFrame(direction);
			return true;
		}
		return false;
		
	}
}
