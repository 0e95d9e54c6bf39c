/*
 * A map enemy that wanders near its spawn point and starts a random battle on contact. On each
 * onTick while the stage has a pending script, it chases the player if the player is within 0xC800
 * of the spawn point on both axes. Otherwise it keeps or randomly flips its direction. It is then
 * clamped to that same box and checked for an encounter. Without a pending script it stops moving
 * and render draws nothing. On contact, a roll and the party size decide how many enemies appear,
 * each drawn at random from the map's enemy table, and the stage starts the battle before the
 * actor removes itself from the scene.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.util.GameUtil;
import rpg.extend.db.DataManager;

public class RoamingActor extends Actor {
    private int[] enemyIds;
    /**
     * Captured when the actor is constructed, so it refers to the GameCore instance current at
     * that moment.
     */
    private GameCore stage = GameCore.getInstance();

    public RoamingActor(int typeId, Animation animation) {
        super(typeId, animation);
    }

    public void spawnAt(int posX, int posY, int flags) {
        super.spawnAt(posX, posY, flags);
    }

    public void render(Graphics graphics, int viewX, int viewY, int offset) {
        if (stage.hasScriptPending()) {
            super.render(graphics, viewX, viewY, offset);
        }
    }

    public void onTick() {
        if (stage.hasScriptPending()) {
            if (!this.chaseIfInRange()) {
                this.turnHorizontal();
                this.turnVertical();
            }
            this.clampToBounds();
            this.checkEncounter();
        } else {
            this.velX = 0;
            this.velY = 0;
        }
    }
    public void updateMotion() {
        this.advanceFrame();
        // Collisions are resolved before saveVelocity copies velocity into moveRemain, so a
        // collision's reversed velocity is what moves the actor this frame.
        this.resolveLeftCollision();
        this.resolveDownCollision();
        this.resolveRightCollision();
        this.resolveUpCollision();
        this.saveVelocity();
        this.posX += this.moveRemainX;
        this.posY += this.moveRemainY;
    }
    public void saveVelocity() {
        this.moveRemainX = this.velX;
        this.moveRemainY = this.velY;
    }

    public int getBattleBackground() {
        // Every map focus id gives background 2.
        switch (scene.focusId) {
            default:
                return 2;
        }
    }

    /**
     * A battle starts only when the owner is active, a script is pending, the stage is idle, the
     * actor touches the player, and GameMenu.values[0] is 0 or the editor values are not active.
     */
    public void checkEncounter() {
        if (stage.getOwner().isActive() && stage.hasScriptPending() && stage.isIdle()) {
            if(!collidesWithPlayer()) {
                return;
            }

            if(GameMenu.areValuesActive() && GameMenu.values[0]  != 0) {
                return;
            }

            // Example with 3 party members: a roll of 80 falls in 71–85 and gives 4 enemies, a
            // roll of 90 gives 5, and any roll above 95 gives 6. Party sizes other than 1 to 3 get
            // one enemy.
            int roll = GameUtil.randomInt(100, true);
            int enemyCount;
            switch (PlayerData.getInstance().countPartyMembers()) {
                case 1:
                    if (roll <= 50) {
                        enemyCount = 1;
                    } else {
                        enemyCount = 2;
                    }
                    break;
                case 2:
                    if (roll <= 70) {
                        enemyCount = 2;
                    } else {
                        enemyCount = 3;
                    }
                    break;
                case 3:
                    if (roll <= 70) {
                        enemyCount = 3;
                    } else if (roll > 70 && roll <= 85) {
                        enemyCount = 4;
                    } else if (roll > 85 && roll <= 95) {
                        enemyCount = 5;
                    } else {
                        enemyCount = 6;
                    }
                    break;
                default:
                    enemyCount = 1;
            }
            stage.startMonsterBattle(pickEnemies(enemyCount), getBattleBackground());
            // The handover to the battle sets the BattleScene's sub-scenes and script and records
            // this actor's sceneData as the stage foe.
            BattleScene.getInstance().subScenes = sceneData.getActions();
            BattleScene.getInstance().script = stage.script;
            stage.foe = sceneData;
            removeFromScene();
        }
    }

    public int[] pickEnemies(int count) {
        // A new array is built on each call. Each slot draws independently from the table, so the
        // same id can appear more than once.
        enemyIds = new int[count];
        int[] table = loadTable(scene.getFocusId());

        for(int idx = 0; idx < enemyIds.length; ++idx) {
            enemyIds[idx] = table[GameUtil.randomInt(table.length, true)];
        }
        return enemyIds;
    }

    public int[] loadTable(int id) {
        // Field 0 of table 10's record, looked up by map focus id, holds the enemy ids to draw
        // from.
        return DataManager.getInstance().getRecord(10,
                id)
                .getIntArray(0);
    }

    public void clampToBounds() {
        // The box reaches 0xC800 (51200) on each side of the spawn point. On leaving it, the actor
        // is put back on the edge and sent inward at speed 3072.
        if (this.posX < this.startX - 0xC800) {
            this.posX = this.startX - 0xC800;
            this.velX = 3072;
        } else if (this.posX > this.startX + 0xC800) {
            this.posX = this.startX + 0xC800;
            this.velX = -3072;
        }

        if (this.posY < this.startY - 0xC800) {
            this.posY = this.startY - 0xC800;
            this.velY = 3072;
        } else if (this.posY > this.startY + 0xC800) {
            this.posY = this.startY + 0xC800;
            this.velY = -3072;
        }

    }

    public void turnHorizontal() {
        // A stopped axis starts moving in the positive direction before the flip roll is made.
        if (this.velX == 0) {
            this.velX = 3072;
        }

        if (GameUtil.randomInt(100, true) > 88) {
            this.velX = -this.velX;
        }

    }

    public void turnVertical() {
        if (this.velY == 0) {
            this.velY = 3072;
        }

        // A vertical flip needs a roll above 95, against 88 for a horizontal flip, so vertical
        // flips happen no more often than horizontal ones.
        if (GameUtil.randomInt(100, true) > 95) {
            this.velY = -this.velY;
        }

    }

    public boolean resolveLeftCollision() {
        // Hitting a wall sends the actor back away from it at speed 3072.
        if (super.resolveLeftCollision()) {
            this.velX = 3072;
            return true;
        } else {
            return false;
        }
    }

    public boolean resolveRightCollision() {
        if (super.resolveRightCollision()) {
            this.velX = -3072;
            return true;
        } else {
            return false;
        }
    }

    public boolean resolveDownCollision() {
        if (super.resolveDownCollision()) {
            this.velY = -3072;
            return true;
        } else {
            return false;
        }
    }


    private boolean chaseIfInRange() {
        if (this.isPlayerNear()) {
            this.moveTowardPlayer();
            return true;
        } else {
            return false;
        }
    }

    private boolean isPlayerNear() {
        // The box is measured from the spawn point, not the current position, so the chase range
        // is the same box that clampToBounds enforces.
        int minX = this.startX - 0xC800;
        int maxX = this.startX + 0xC800;
        int minY = this.startY - 0xC800;
        int maxY = this.startY + 0xC800;
        int playerX = this.scene.getPlayer().posX;
        int playerY = this.scene.getPlayer().posY;
        return playerX <= maxX && playerX >= minX && playerY <= maxY && playerY >= minY;
    }

    public void moveTowardPlayer() {
        Actor target = this.scene.getPlayer();
        // On an axis where the positions are equal, the current velocity is kept.
        if (this.posX < target.posX) {
            this.velX = 3072;
        } else if (this.posX > target.posX) {
            this.velX = -3072;
        }

        if (this.posY < target.posY) {
            this.velY = 3072;
        } else if (this.posY > target.posY) {
            this.velY = -3072;
        }

    }

}
