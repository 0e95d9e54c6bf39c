/*
 * A battle enemy driven by its data record. loadEnemyData fills stats, skill ids and skill chances
 * from the record. On each turn, once the actor is finished, chooseAction advances the skill
 * index, rolls that skill's chance in executeSkill, and routes the result to initProps, a flee,
 * loadSkill or loadDbEntry; dispatchTurn then picks targets from props[1]. Experience, gold and
 * drops come from the record only after death, and both death and fleeing ask the battle for a
 * victory check. Positions carry ten fractional bits, as the >>10 in paintLayer shows.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.db.DataRecord;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;
import rpg.extend.gameUtils.UiRenderer;

public class EnemyActor extends Combatant {
    private int[] statusTimers2 = new int[3];
    /**
     * Index into skillIds and skillChances of the current skill. It is -1 before the first entry,
     * both after loadEnemyData and after advanceSkillIndex passes the last entry.
     */
    private int skillIndex;
    public DataRecord enemyRecord;
    /**
     * skillIds and skillChances are parallel arrays copied from record fields 7 and 8;
     * skillChances[i] is the chance, in tenths, for skillIds[i].
     */
    private int[] skillIds;
    private int[] skillChances;

    protected void onStartTurn() {
        // While the actor is not finished, only onEnter runs and no new action is chosen.
        if (isNotFinished()) {
            onEnter();
            return;
        }
        chooseAction();
    }

    private final void chooseAction() {
        // A stunned enemy skips its whole turn, onEnter included.
        if (isStunned()) return;
        tryNextSkill();
        executeSkill();
        dispatchTurn();
        onEnter();
    }

    protected void onStartFrame() {
    }

    private final void initAttributes() {
    }

    /**
     * Only -1 counts as unusable; every other id, 0 included, is accepted.
     */
    private final boolean isSkillUsable(int skillId) {
        switch (skillId) {
            case -1:
                return false;
            case 0:
                return true;
            default:
                return true;
        }
    }

    private final boolean isLowHealth() {
        // Integer percentage: with maxHp 95, 95*20/100 = 19, so hp of 19 or lower counts as low.
        return hp <= maxHp * 20 / 100;
    }

    public final void onIdle2() {
    }

    public final void raiseCriticalRate() {
        criticalRate = 40;
    }

    private final void tryNextSkill() {
        if (isStunned()) return;
        advanceSkillIndex();
    }

    /**
     * Moves to the next usable skill id. After the last one the index becomes -1, and executeSkill
     * then searches again from the start, so the list starts over. Ids of -1 are skipped.
     */
    private final void advanceSkillIndex() {
        do {
            if (skillIndex >= skillIds.length - 1) {
                skillIndex = -1;
                return;
            }
        } while (!isSkillUsable(skillIds[++skillIndex]));
    }

    private final void executeSkill() {
        if (isStunned()) return;
        if (!shouldRetreat()) {
            onIdle2();
        }
        // If skillIds is empty or holds only -1 ids, this search leaves the index at -1, and
        // action 0 (initProps) is used.
        if (skillIndex <= -1) {
            advanceSkillIndex();
        }
        // While animating, selectSkill returns 1, which falls to the default branch as
        // loadDbEntry(1, 0).
        int action = skillIndex <= -1 ? 0 : selectSkill();
        switch (action) {
            case 0:
                initProps();
                break;
            case 100:
                flee();
                break;
            case 101:
                loadSkill(0);
                break;
            case 102:
                loadSkill(0);
                break;
            default:
                loadDbEntry(action, 0);
                break;
        }
    }

    /**
     * Chance values are in tenths. For example a chance of 7 fires when the roll is below 70,
     * about 70%. A failed roll returns action 0. When the animation state is not 0 the result is 1.
     */
    public int selectSkill() {
        if (isNotAnimating()) {
            return GameUtil.randomInt(100, true) < skillChances[skillIndex] * 10 ? skillIds[skillIndex] : 0;
        }
        return 1;
    }

    private void flee() {
        startFlee();
    }

    private final void dispatchTurn() {
        // Order of checks: a fleeing enemy (props[0] 4) is left alone; props[1] 7 or 2 clears the
        // slots and resets the row; props[1] 1 targets itself; any other value takes the same
        // clear-and-reset path through skipTurn.
        if (isFleeing()) return;
        if (isDisabled()) {
            clearSlots();
            resetRow();
            return;
        }
        if (isPreparing()) {
            startTargeting();
            return;
        }
        skipTurn();
    }

    private final void startTargeting() {
        // The member list is cut down to this actor before buildSlotsFlat runs, so it sees a
        // one-entry list.
        members[0] = this;
        memberCount = 1;
        buildSlotsFlat();
        row = 0;
    }

    private final void performDefaultTurn() {
        clearSlots();
        resetRow();
    }

    private final void skipTurn() {
        performDefaultTurn();
    }

    private final boolean isPreparing() {
        return props[1] == 1;
    }

    private final boolean isDisabled() {
        return props[1] == 7 || props[1] == 2;
    }

    protected boolean showsLowHpPose() {
        return false;
    }

    protected boolean shouldRetreat() {
        // In this class canCounter returns false, so this is false. A subclass whose canCounter
        // returns true makes it true when hp is at or below 20% of maxHp.
        return canCounter() && isLowHealth();
    }

    public boolean isNotAnimating() {
        return animation.playState == 0;
    }

    public boolean canCounter() {
        return false;
    }

    private final boolean isFleeing() {
        return props[0] == 4;
    }

    protected final void prepareRows() {
        // memberCount takes the count that the battle returns after filling members.
        memberCount = battle.collectReadyHeroes(members);
    }

    protected final void rebuildRows() {
        memberCount = battle.collectReadyEnemies(members);
    }

    protected boolean isDrawn() {
        return !hasFled();
    }

    protected void onSpecialEnd() {
        props[0] = 5;
    }

    protected int getExpReward() {
        if (isDead()) {
            // Record field 1 is paid out only after death; otherwise the result is 0.
            return enemyRecord.getInt(1);
        }
        return 0;
    }

    public void beginFleeMove() {
        // With getAttackX() = posX + 10240, velX = -10240/3 = -3413 after truncation, and velY is
        // 0, since getAttackY() equals posY.
        velX = -(getAttackX() - posX) / 3;
        velY = -(getAttackY() - posY) / 3;
        frameCount = 3;
    }

    protected int[] getDrops() {
        if (!isDead()) {
            return null;
        }
        return enemyRecord.getIntArray(5);
    }

    protected int getGoldReward() {
        if (isDead()) {
            return enemyRecord.getInt(6);
        }
        return 0;
    }

    protected boolean sharesExp() {
        return false;
    }


    protected String[][] collectRewards(int exp) {
        return null;
    }

    protected final void onStatusEnd(int status) {
    }

    public void onFleeFailed() {
        returnToIdle();
    }

    protected int getBodyWidth() {
        // The offsets in these getters share posX's ten fractional bits: 51200, 10240, 25600 and
        // 24576 become 50, 10, 25 and 24 after >>10.
        return posX - 51200;
    }

    protected int getTargetY() {
        return this.posY + 2;
    }


    protected int getAttackX() {
        return posX + 10240;
    }

    protected int getAttackY() {
        return posY;
    }

    protected int getMoveX() {
        return posX - 25600;
    }

    protected int getMoveY() {
        return posY - 10240;
    }

    protected int getSkillX() {
        return posX;
    }

    protected int getSkillY() {
        return posY - 24576;
    }

    protected void paintLayer(Graphics graphics) {
        // The position is shifted to pixels before the hp/maxHp gauge is placed 7 to the left of
        // it and 50 above it.
        UiRenderer.drawGaugeBarsThree(graphics, (posX >> 10) - 7, (posY >> 10) - 50, 15, 4,hp, maxHp);
    }

    protected void onFled() {
        // Velocity is zeroed so the fled actor stays where it is.
        velX = 0;
        velY = 0;
        battle.requestVictoryCheck();
    }

    public boolean fleeSucceeds() {
        return true;
    }

    protected boolean isInteractive() {
        return true;
    }

    protected void onDeath() {
        battle.requestVictoryCheck();
    }

    protected void paintAtPos(Graphics graphics,int x,int y) {
    }

    protected void paintExtra(Graphics graphics) {
    }


    public void loadEnemyData(int enemyId, int positionKey) {
        BattleConfig config = BattleConfig.getInstance();
        this.enemyRecord = config.loadRecord(enemyId);
        // Both arrays are sized from field 7. Field 8 must hold at least that many entries, or
        // arraycopy throws.
        this.skillIds = new int[this.enemyRecord.getIntArray(7).length];
        this.skillChances = new int[this.enemyRecord.getIntArray(7).length];
        System.arraycopy(this.enemyRecord.getIntArray(7), 0, this.skillIds, 0, this.skillIds.length);
        System.arraycopy(this.enemyRecord.getIntArray(8), 0, this.skillChances, 0, this.skillChances.length);
        int animId = this.enemyRecord.getInt(9);
        // The animation id also becomes typeId, which playCastStep passes to
        // BattleConfig.clampLevel to pick the fallback animation.
        this.typeId = animId;
        this.animation = Animation.load("/res/ani.bin", animId, 2);
        this.maxHp = this.enemyRecord.getInt(2);
        this.attack = this.enemyRecord.getInt(3);
        // Record field 3 seeds both attack and actionGauge.
        this.actionGauge = this.enemyRecord.getInt(3);
        this.defence = this.enemyRecord.getInt(4);
        // Critical rate and accuracy come from config entry 1, not from the enemy record.
        this.criticalRate = config.getCriticalRate(1);
        this.accuracy = config.getAccuracy(1);
        this.hp = this.maxHp;
        this.initAttributes();
        // Resetting to -1 makes the first turn's advanceSkillIndex start at entry 0.
        this.skillIndex = -1;
        this.position = positionKey;
        this.initFromData(config.findPosition(positionKey));
        this.clearCounters();
        this.layer = this.enemyRecord.getInt(10);
    }


    public final void releaseData() {
        // Call this only after rewards are read, because getExpReward, getGoldReward and getDrops
        // all read enemyRecord.
        enemyRecord = null;
        animation = null;
    }

    public void onMiss() {
        super.onMiss();
        // Assigned after super.onMiss, so it overrides any frameCount the base class set.
        frameCount = 5;
    }


    protected void onSkillTick() {
        // props[2] is set to 2 here, to 0 in onSkillEnd and to 1 in updateNormal.
        props[2] = 2;
        frameCount = 0;
    }

    protected void onSkillEnd() {
        frameCount = 0;
        // castStep returns to 0 so the next playCastStep starts at the first step.
        castStep = 0;
        props[2] = 0;
        startHit();
    }

    /**
     * Plays one step animation per call, using castStep as the step index. After the last step it
     * plays the level's fallback animation and holds.
     */
    protected void playCastStep() {
        // The skill record comes from table 5 at id props[12]. Field 11 lists the step animations,
        // field 10 scaled by attack/10 gives the amount, and field 4 gives the kind.
        DataRecord skillRecord = DataManager.getInstance().getRecord(5, props[12]);
        int[] steps = skillRecord.getIntArray(11);
        // Example: field 10 of 15 with attack 42 gives 15*42/10 = 63.
        int amount = skillRecord.getInt(10) * attack / 10;
        int kind = skillRecord.getInt(4);
        if (this.castStep < steps.length) {
            playAnim(steps[this.castStep]);
            // castStep is incremented after it is read, so the frame count belongs to the step
            // just played.
            this.frameCount = animation.getFrameCount(steps[this.castStep++]);
        }else{
            this.castStep++;
            this.frameCount = 0;
            playAnim(BattleConfig.skillTable[BattleConfig.clampLevel(typeId)][0]);
            enterHold();
        }
        // Damage-kind skills split the amount over the steps and apply it to the row once castStep
        // is above 1. The amount is negated, and the division truncates.
        if (this.castStep > 1 && isDamageKind(kind)) {
            if (amount > 0) {
                this.applyToRow(-amount / steps.length);
            }
        }
    }


    public void onHurt() {
        // When hurt, the enemy takes STATE_DEFEND and moves left for 3 frames.
        state = STATE_DEFEND;
        frameCount = 3;
        velX = -4096;
        if (shouldRetreat()) {
            raiseCriticalRate();
        }
    }


    public void updateNormal() {
        frameCount = 0;
        props[2] = 1;
    }

    public EnemyActor(BattleScene battle) {
        super(battle);
    }
}
