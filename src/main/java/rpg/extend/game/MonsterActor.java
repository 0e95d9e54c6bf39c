/*
 * Drives a wandering monster sprite with random rolls each tick. While resting it is not drawn,
 * and each tick has a chance of waking it. Otherwise onTick moves between frames 0, 1 and 2 at
 * random and then adjusts the horizontal velocity, which is scaled by 1024 per pixel. Frames 4 and
 * 5 skip the velocity step.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.util.GameUtil;

public class MonsterActor extends Actor {

	private boolean resting;

	private int poseTicks;

	private int rangeStart;

	private int rangeEnd;

	public MonsterActor(int actType, Animation anim) {
		super(actType, anim);
	}

	public void render(Graphics g, int x, int y, int layer) {
		if (!resting) {
			super.render(g, x, y, layer);
		}
	}

	public void onTick() {
		if (resting) {
			if (GameUtil.randomInt(40, false) == 1) {
				resting = false;
			}
			return;
		}

		switch (frameCode) {
		case 0:
			if (GameUtil.randomInt(150, false) == 1) {
				setFrame(2);
			}
			if (GameUtil.randomInt(200, false) == 1) {
				resting = true;
			}
			break;
		case 1:
			// Frame 1 is held for nine ticks, because poseTicks is zeroed when the frame is
			// entered and the ninth increment passes 8.
			if (++poseTicks > 8) {
				setFrame(2);
			}
			break;
		case 2:
			if (GameUtil.randomInt(20, false) == 1) {
				setFrame(1);
				poseTicks = 0;
			} else if (GameUtil.randomInt(250, false) == 1) {
				setFrame(0);
			}
			break;
		case 4:
		case 5:
			return;
		}

		// A zero velocity becomes 2 << 10 = 2048, two pixels in the 1024-per-pixel scale, so velX
		// is never zero after this step.
		if (velX == 0) {
			velX = 2 << 10;
		}
		if (GameUtil.randomInt(150, false) == 1) {
			velX = -velX;
		}
		if ((posX <= 0) || (GameUtil.randomInt(150, false) == 1)) {
			velX = 2 << 10;
		}
		// This check runs last, so a position past the map width forces a negative velocity even
		// when the reset above just made it positive.
		if ((posX >> 10) > this.map.getWidth()) {
			velX = -2 << 10;
		}
	}

	/*
	 * Movement range setup
	 */
	public void startPatrol(int startX, int endX, int speed) {
		resetRange();
		velX = speed << 10;
		rangeStart = startX;
		rangeEnd = endX;
	}

	private void resetRange() {
		rangeStart = rangeEnd = 0;
	}
}
