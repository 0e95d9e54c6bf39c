/*
 * Plays a battle animation in a table of 20 slots. start clears the slots, stores the animation,
 * sequence and mode in params, and lets initMode place slots: one per target for mode 1, one
 * sprite moving from source to each target for mode 2, one per layout position for mode 6, or a
 * random burst for mode 3. Mode 0 stops on its first update. Each update advances the playing
 * slots' frame counters and each draw renders them; once all are idle the effect resets and
 * isActive turns false. Slot positions are scaled by 1024 per pixel.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.util.GameUtil;

public class SpriteEffect {

	private int phase;

	private int PARAMS_LENGTH = 14;

	/**
	 * Description of effect.
	 * 
	 * 0.Animation id.
	 * 
	 * 1.Sequence id.
	 * 
	 * 2.Effect mode.
	 * 
	 * 3.Slot count.
	 * 
	 * 4, 5.Spawn offset of mode 3.
	 */
	private int[] params = new int[PARAMS_LENGTH];

	private Combatant source;

	private Combatant[] targets;
	
	private final int SLOT_COUNT = 20;
	
	private final int SLOT_FIELDS = 14;
	
	/**
	 * Each row is a slot: [0] is 1 while playing, [2] and [3] hold the position, [5] and [7] the
	 * per-frame step in mode 2, [9] the current frame starting at -1, and [10] the frame count.
	 */
	private int[][] slots = new int[SLOT_COUNT][SLOT_FIELDS];

	/**
	 * Number of slots in use; -1 once the effect has finished.
	 */
	private int activeCount;

	private boolean active;
	
	/**
	 * Passed to randomInt for the x offset of mode 3, and the result is multiplied by 10 pixels.
	 */
	public int spawnRange;

	public final void update() {
		if (!active) {
			return;
		}
		// Phase 1 freezes updates, and the next draw then resets the effect.
		if (phase == 1) {
			return;
		}
		switch (params[2]) {
		case 0:
			stop();
			break;
		case 1:
		case 6:
			updateFrames();
			break;
		case 2:
			updateInterpolated();
			break;
		case 3:
			updateBurst();
			break;
		}
	}

	public final void draw(Graphics g) {
		if (!active) {
			return;
		}
		if (phase == 1) {
			reset();
			return;
		}
		switch (params[2]) {
		case 0:
			drawNone(g);
			break;
		case 1:
		case 6:
			drawFrames(g);
			break;
		case 2:
			drawInterpolated(g);
			break;
		case 3:
			drawBurst(g);
			break;
		}
	}

	public final void start(int mode, int animId, int sequence, Combatant source, Combatant[] targets) {
		/*
		 * The slots should be cleaned before using them.
		 */
		clearSlots();
		
		phase = 0;
		this.params[2] = mode;
		this.params[0] = animId;
		this.params[1] = sequence;
		this.source = source;
		this.targets = targets;
		active = true;

		// params[3] is clamped to the table size, and the init methods for modes 1, 2, 3 and 6
		// then overwrite it.
		this.params[3] = Math.min(this.params[3], SLOT_COUNT);
		initMode(mode);

		handleStartEvent(animId, sequence);
	}

	private final void handleStartEvent(int animId, int sequence) {
		// Only animation 73 with sequence 2 shakes the scene (9 frames, amplitude 3) when started.
		if (animId == 73 && sequence == 2) {
			shakeScene();
		}
	}

	private final void shakeScene() {
		GameController.getInstance().getView().startShake(9, 3);
	}

	private final void initMode(int m) {
		switch (m) {
		case 0:
			initNone();
			break;
		case 1:
			initFromTargets();
			break;
		case 2:
			initInterpolated();
			break;
		case 3:
			initBurst();
			break;
		case 6:
			initLayout();
			break;
		default:
			break;
		}
	}

	public final boolean isActive() {
		return active;
	}

	private void finish() {
		reset();
	}

	private final void cleanup() {
	}

	private final void reset() {
		source = null;
		targets = null;
		active = false;
	}

	public void clearSlots() {
		for (int i = 0; i < SLOT_COUNT; i++) {
			for (int j = 0; j < SLOT_FIELDS; j++) {
				slots[i][j] = 0;
			}
		}
		activeCount = 0;
	}

	private final void stop() {
		cleanup();
		reset();
	}

	/*
	 * Mode 0
	 */
	private final void drawNone(Graphics g) {
	}

	private final void initNone() {
	}

	/*
	 * Mode 1: plays on every living target
	 */
	private void initFromTargets() {
		params[3] = 0;
		// Slot i matches targets[i]. Dead or null targets still take a slot and count in
		// activeCount but start idle, so the indices stay aligned.
		params[3] = targets.length;
		activeCount = 0;
		
		for (int i = 0; i < params[3]; i++) {
			if (targets[i] != null && targets[i].isAlive()) {
				slots[i][0] = 1;
				slots[i][2] = targets[i].getSkillX();
				slots[i][3] = targets[i].getSkillY();
				slots[i][9] = -1;
				// The frame count is looked up with the low 16 bits of the sequence id.
				slots[i][10] = Animation.get(params[0]).getFrameCount(
						params[1] & 0xFFFF);
				activeCount++;
			} else {
				activeCount++;
				slots[i][0] = 0;
			}
		}
	}

	private void updateFrames() {
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				// The counter starts at -1, so a 4-frame sequence draws frames 0 to 3 and the slot
				// goes idle on the fifth update.
				if (++slots[i][9] >= this.slots[i][10]) {
					this.slots[i][0] = 0;
				}
			}
		}

		/*
		 * -1 marks the effect as finished so that finish() runs only once.
		 */
		if (activeCount != -1 && allFinished()) {
			activeCount = -1;
			finish();
		}
	}

	/**
	 * Whether every slot has finished playing.
	 */
	private boolean allFinished() {
		// With activeCount 0 this returns true, so an effect with no targets finishes on its first
		// update.
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] != 0)
				return false;
		}
		return true;
	}

	private void drawFrames(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				Animation.get(params[0])
						.draw(g, slots[i][2] >> 10,
								slots[i][3] >> 10, params[1],
								slots[i][9], 0);
			}
		}
	}

	/*
	 * Mode 2: moves from the source to each living target
	 */

	private void initInterpolated() {
		params[3] = 0;
		params[3] = targets.length;
		activeCount = 0;

		for (int i = 0; i < params[3]; i++) {
			if (targets[i] != null && targets[i].isAlive()) {
				slots[i][10] = Animation.get(params[0]).getFrameCount(
						params[1] & 0xFFFF);
				slots[i][0] = 1;
				slots[i][2] = source.getPosXRaw();
				slots[i][3] = source.getPosYRaw();
				// The step is the distance divided by the frame count in scaled units, and any
				// remainder is dropped. Example: 100 px = 102400 over 8 frames gives a step of
				// 12800.
				slots[i][7] = (targets[i].getSkillY() - source
						.getPosYRaw())
						/ slots[i][10];
				slots[i][5] = (targets[i].getSkillX() - source
						.getPosXRaw())
						/ slots[i][10];
				slots[i][9] = -1;
				activeCount++;
			} else {
				activeCount++;
				slots[i][0] = 0;
			}
		}
	}

	private void updateInterpolated() {
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				// The position advances with each frame, so after frameCount updates it has moved
				// frameCount steps, and the next update idles the slot.
				if (++slots[i][9] < this.slots[i][10]) {
					this.slots[i][2] += this.slots[i][5];
					this.slots[i][3] += this.slots[i][7];
				} else {
					slots[i][0] = 0;
				}
			}
		}
		if (activeCount != -1 && allFinished()) {
			activeCount = -1;
			finish();
		}
	}

	private void drawInterpolated(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				Animation.get(params[0])
						.draw(g, slots[i][2] >> 10,
								slots[i][3] >> 10, params[1],
								slots[i][9], 0);
			}
		}
	}

	/**
	 * Mode 6: plays on the three layout positions.
	 */

	private void initLayout() {
		BattleConfig config = BattleConfig.getInstance();
		params[3] = 0;
		params[3] = 3;
		activeCount = 0;

		for (int i = 0; i < params[3]; i++) {
			slots[i][0] = 1;
			// Positions come from BattleConfig.findRow(i, 0) in pixels and are scaled here.
			slots[i][2] = config.findRow(i, 0)[0] << 10;
			slots[i][3] = config.findRow(i, 0)[1] << 10;
			slots[i][9] = -1;
			slots[i][10] = Animation.get(params[0]).getFrameCount(
					params[1] & 0xFFFF);
			activeCount++;
		}
	}

	/*
	 * Mode 3: spawns one sprite per tick at random positions
	 */
	private void initBurst() {
		params[3] = 20;
		activeCount = 0;

		// The burst origin depends on which side of x = 160 px the source stands: (80, 120) px or
		// (106, 120) px.
		if (source.posX <= 160 << 10) {
			params[4] = 80;
			params[5] = 120;
		} else {
			params[4] = 106;
			params[5] = 120;
		}
		
		spawnRange = 17;
	}

	private void updateBurst() {
		final int MIN_X = 0, MIN_Y = 0;

		int posX, posY;

		// One new slot spawns per update until params[3] (20) have spawned. The new slot also
		// advances in the loop below, so it shows frame 0 on its first draw.
		if (activeCount != -1 && activeCount < params[3]) {
			slots[activeCount][0] = 1;

			// Offsets are random multiples of 10 pixels, because * binds before <<; x comes from
			// randomInt(spawnRange, true) and y from randomInt(10, false).
			posX = MIN_X + (10 * GameUtil.randomInt(spawnRange, true) << 10);
			posY = MIN_Y + (10 * GameUtil.randomInt(10, false) << 10);
			
			slots[activeCount][2] = posX + (params[4] << 10);
			slots[activeCount][3] = posY + (params[5] << 10);
			
			slots[activeCount][9] = -1;
			slots[activeCount][10] = Animation.get(params[0]).getFrameCount(
					params[1] & 0xFFFF);
			activeCount++;
		}

		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				if (++slots[i][9] >= this.slots[i][10]) {
					slots[i][0] = 0;
				}
			}
		}

		if (activeCount != -1) {
			// finished once every slot up to the total count is idle
			int i = 0;
			// Slots not yet spawned still hold 0 from clearSlots and count as idle in this scan.
			while (i < params[3] && slots[i][0] == 0) {
				i++;
			}
			if (i >= params[3]) {
				activeCount = -1;
				finish();
			}
		}
	}

	private void drawBurst(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (slots[i][0] == 1) {
				Animation.get(params[0])
						.draw(g, slots[i][2] >> 10,
								slots[i][3] >> 10, params[1],
								slots[i][9], 0);
			}
		}
	}
}
