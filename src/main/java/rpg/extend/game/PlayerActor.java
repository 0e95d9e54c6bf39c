/*
 * Player actor that also serves as the camera position through Viewport. Each tick, onTick stops a
 * finished ranged move and, once stopped, reads one key: handleKeys turns a direction key into a 7
 * << 10 velocity and a frame through onDirection, any other unmapped key makes onStopped zero the
 * velocity, and key 128 cycles through the party animations that loadAnimations builds.
 * updateMotion then applies acceleration, resolves tile collisions (or only clamps to the map
 * while paused), moves, and pushes the player out of the first overlapping actor.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import module.ekernel.input.KeyInput;
import module.extend.bind.Viewport;
import rpg.basic.actor.Actor;
import rpg.basic.scene.MapScene;

public class PlayerActor extends Actor implements Viewport {
	Animation[] animations;

	/**
	 * Being static, the chosen member index outlives any single PlayerActor, and attachTo and
	 * setActive apply it again.
	 */
	public static int animIndex = 0;

	/**
	 * Set by checkCollisions when an attached actor reports collidesWithPlayer; while it is true
	 * the cycle key is ignored.
	 */
	public boolean touchingTrigger = false;

	public PlayerActor(int actType, Animation anim) {
		super(actType, anim);
		loadAnimations();
	}

	public void onTick() {
		// A ranged move that has left its range or hit a side wall zeroes both velocities before
		// input is read.
		if (isRangedMoveOver()) {
			velY = 0;
			velX = 0;
		}

		if (isStopped()) {
			onReady();
			handleInput();
		}
	}

	public void render(Graphics g, int x, int y, int offset) {
		super.render(g, x, y, 0);
	}

	public boolean isControlled() {
		return Actor.paused && scene.isComplete();
	}

	public Actor attachTo(MapScene scene, int slot) {
		super.attachTo(scene, slot);
		if (GameCore.containsActor(slot)) {
			scene.setPlayer(this);
			if (animIndex != type) {
				setAnimation(animIndex);
			}
		}
		return this;
	}

	public void setActive(boolean active) {
		if (active) {
			setAnimation(animIndex);
		} else {
			setAnimation(0);
		}
		super.setActive(active);
	}

	public void updateMotion() {
		if (isFree()) {
			advanceFrame();
			velX += accX;
			velY += accY;
			// moveRemainX and moveRemainY are what is added to the position below, after the
			// collision steps have run.
			moveRemainX = velX;
			moveRemainY = velY;
			resetTileType();

			if (this.map != null) {
				tileType = this.map.getTileType(posX >> 10, posY >> 10, boxLeft, boxRight, boxTop, boxBottom);
			}

			if (!paused) {
				resolveLeftCollision();
				resolveRightCollision();
				resolveUpCollision();
				resolveDownCollision();
			} else {
				// While paused, tiles are ignored and the position is only kept inside the map
				// bounds.
				clampToMap();
			}

			posX += moveRemainX;
			posY += moveRemainY;
			checkCollisions();
		}
	}

	private void clampToMap() {
		int left = posX >> 10;
		int top = posY >> 10;

		// Bounds are compared in whole pixels but written back scaled, so a position past an edge
		// is set exactly onto that edge and that axis's velocity is zeroed.
		if (left > map.getWidth()) {
			posX = map.getWidth() << 10;
			velX = 0;
		}
		if (left < 0) {
			posX = 0;
			velX = 0;
		}
		if (top < 0) {
			posY = 0;
			velY = 0;
		}
		if (top > map.getHeight()) {
			posY = map.getHeight() << 10;
			velY = 0;
		}
	}

	private final boolean isScriptRunning() {
		return rpg.extend.script.ScriptManager.getInstance().isRunning();
	}

	private final void checkCollisions() {
		// No actor checks run while a script is running, so touchingTrigger keeps its last value.
		if (isScriptRunning()) {
			return;
		}
		touchingTrigger = false;
		int[] sizeRef = { 0 };
		Actor[] actors = scene.getActorArray(sizeRef);
		// The loop takes sizeRef[0], filled in by getActorArray, as the number of valid entries.
		for (int i = 0; i < sizeRef[0]; i++) {
			Actor actor = actors[i];
			if (!actor.attached || actor == this || actor.getType() == 109
					|| actor.getType() == 100) {
				continue;
			}
			if (actor.collidesWithPlayer()) {
				touchingTrigger = true;
			}
			if (collidesWith(actor)) {
				resolveCollision(actor);
				// Only the first overlapping actor is resolved per tick, so touchingTrigger
				// reflects only the actors up to that one.
				break;
			}
		}
	}

	protected final void resolveCollision(Actor other) {
		// These are the edges of the other actor's box in scaled units; box offsets are pixels
		// shifted by 10 to match posX.
		int otherLeft = other.posX + (other.boxLeft << 10);
		int otherRight = other.posX + (other.boxRight << 10);
		int otherTop = other.posY + (other.boxTop << 10);
		int otherBottom = other.posY + (other.boxBottom << 10);

		switch (frameCode) {
		case -2147483646:
		case -2147483643:
		case 2:
		case 5:
			// For these frame codes the player is pushed out along x. Example: with the other's
			// left edge at 100 px and boxRight 8, a player left of the other's origin ends at posX
			// 92 px.
			if (posX < other.posX) {
				posX = otherLeft - (boxRight << 10);
			} else {
				posX = otherRight - (boxLeft << 10);
			}
			velX = 0;
			break;
		case 0:
		case 1:
		case 3:
		case 4:
			// The remaining frame codes push out along y the same way and leave velY unchanged.
			if (posY < other.posY) {
				posY = otherTop - (boxBottom << 10);
			} else {
				posY = otherBottom - (boxTop << 10);
			}
			break;
		}
	}

	public void onReady() {
	}

	public void handleInput() {
		// Keys are ignored until the scene reports itself complete.
		if (!scene.isComplete()) {
			return;
		}

		handleKeys();
	}

	private final void handleKeys() {
		final int key = KeyInput.getInstance().getKey();
		switch (key) {
		case 1:
			onDirection(-2147483643);
			break;
		case 2:
			onDirection(5);
			break;
		case 4:
			onDirection(4);
			break;
		case 8:
			onDirection(3);
			break;
		case 128:
			if (!touchingTrigger) {
				cycleAnimation();
				GameController.clearKeyInput();
			}
			break;
		default:
			/*
			 * No movement key pressed.
			 */
			onStopped();
			break;
		}
	}

	public void loadAnimations() {
		PlayerData data = PlayerData.getInstance();
		/*
		 * Load the animations according to the number of party members.
		 */
		boolean[] slots = data.getPartyMask();
		int memberCount = data.countPartyMembers();
		// An empty party still gets one array entry, filled with animation 0 below, so animations
		// always has at least one element.
		if (memberCount == 0) {
			memberCount = 1;
		}
		animations = new Animation[memberCount];
		int i = 0;
		for (int j = 0; j < slots.length; j++) {
			if (slots[j]) {
				// Animation ids are the party slot indices, packed in slot order.
				animations[i++] = Animation.get(j);
			}
		}
		if (i == 0) {
			animations[0] = Animation.get(0);
		}
	}

	private void cycleAnimation() {
		// The index wraps to 0 after the last member, so three members cycle 0, 1, 2, 0.
		if (++animIndex > animations.length - 1) {
			animIndex = 0;
		}
		setAnimation(animIndex);
	}

	// Reloads the party animations after a member joins or leaves.
	public void refreshParty() {
		loadAnimations();
		setAnimation(animIndex);
	}

	public void setAnimation(int index) {
		// An out-of-range index keeps the current animation, and the current frame code is applied
		// again either way.
		if (index >= 0 && index < animations.length) {
			animation = animations[index];
		}
		setFrame(frameCode);
	}

	protected void onDirection(int direction) {
		// Code -2147483643 gives an x velocity of -7 << 10 and code 5 gives +7 << 10; code 3 gives
		// a y velocity of +7 << 10 and code 4 gives -7 << 10.
		if (getPath() != null) {
			switch (direction) {
			case -2147483643:
				velX = -7 << 10;
				velY = 0;
				break;
			case 5:
				velX = 7 << 10;
				velY = 0;
				break;
			case 3:
				velX = 0;
				velY = 7 << 10;
				break;
			case 4:
				velX = 0;
				velY = -7 << 10;
				break;
			}
		} else {
			switch (direction) {
			case -2147483643:
				velX = -7 << 10;
				velY = 0;
				break;
			case 5:
				velX = 7 << 10;
				velY = 0;
				break;
			case 3:
				velX = 0;
				velY = 7 << 10;
				break;
			case 4:
				velX = 0;
				velY = -7 << 10;
				break;
			}
		}
		
		// When controlled, the moving code is replaced by the same code that onStopped switches
		// to, while the velocity set above stays.
		if (this.isControlled()) {
			switch (direction) {
			case -2147483643:
				direction = -2147483646;
				break;
			case 5:
				direction = 2;
				break;
			case 3:
				direction = 0;
				break;
			case 4:
				direction = 1;
				break;
			}
		}
		
		// On tile type 7, applyMoveDirection may take over the move and skip the frame change; on
		// type 6 the mirrored variant runs and the frame is still set.
		if (tileType == 7) {
			if (applyMoveDirection(direction)) {
				return;
			}
		} else if (tileType == 6) {
			applyMoveDirectionMirror(direction);
		}
		
		if (frameCode == direction) {
			return;
		}		
		
		setFrame(direction);
	}

	/*
	 * Reset the direction variables
	 */
	protected void onStopped() {
		velY = 0;
		velX = 0;

		// Each moving frame code switches to its counterpart; any other code is left unchanged.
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
		}
	}

	/*
	 * Horizontal move limited to a range around a start x
	 */

	private int rangeStartX;

	/**
	 * Allowed distance in pixels from rangeStartX; 0 means no ranged move is active.
	 */
	private int range;

	/**
	 * speed is given in pixels and scaled here; onTick then checks fromX and moveRange through
	 * isRangedMoveOver.
	 */
	public void startRangedMove(int fromX, int moveRange, int speed) {
		resetRange();
		velX = speed << 10;
		rangeStartX = fromX;
		range = moveRange;
	}

	private boolean isRangedMoveOver() {
		// A range of 0 turns this check off; startRangedMove sets it, and the distance is measured
		// in whole pixels from rangeStartX.
		final int currentX = posX >> 10;

		if (range > 0) {
			if (Math.abs(currentX - rangeStartX) <= range) {
				// Inside the range, the move still ends when a side collision resolve returns
				// true. Example: start 50, range 30, current 81 gives 31 > 30, so the move is
				// over.
				if (resolveRightCollision() || resolveLeftCollision()) {
					return true;
				}
			} else {
				return true;
			}
		}

		return false;
	}

	private void resetRange() {
		rangeStartX = range = 0;
	}

	/**
	 * The viewport receives the scaled position, not pixels.
	 */
	public int getOffsetX() {
		return posX;
	}

	public int getOffsetY() {
		return posY;
	}

	public int getCategory() {
		int cate = 0;
		if (paused) {
			cate = 10;
		}
		return cate;
	}
}
