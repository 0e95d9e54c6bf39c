/*
 * Gives the script engine its view of the game. Each hook either looks an actor up through
 * core.getActor and calls one method on it, forwards to a GameCore method, or edits the PlayerData
 * singleton. Positions and counters read back from the core carry 10 fraction bits and are shifted
 * right by 10 before returning, while tile coordinates passed in are shifted left. runCommand
 * works as a small command table, and its two-digit ids go to the core after the switch. The
 * enemies array is the only state kept between calls.
 */
package rpg.extend.script;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import rpg.basic.actor.Actor;
import rpg.extend.game.BattleConfig;
import rpg.extend.game.GameController;
import rpg.extend.game.GameCore;
import rpg.extend.game.Hero;
import rpg.extend.game.PlayerActor;
import rpg.extend.game.PlayerData;

/**
 * Routes script callbacks to GameCore and PlayerData. Most hooks dereference the looked-up actor
 * directly. Only setFacing checks for null, and hasLink catches any exception.
 */
public class GameScriptHandler extends ScriptRunner
{
  private GameCore core;
  /**
   * Reused for each battle: startBattle rewrites all six slots before handing the same array to
   * the core.
   */
  private int[] enemies = new int[6];
  
  public GameScriptHandler(Graphics g, GameCore core)
  {
    super(g);
    this.core = core;
  }
  
  public Actor getActor(int actorId) {
    return this.core.getActor(actorId);
  }
  
  /**
   * Action 0 stops the actor and, for animated types, turns it to its default facing. Any other
   * value starts its action.
   */
  public void onActorAction(int actorId, int action) {
    Actor actor = this.core.getActor(actorId);
    switch (action)
    {
    case 0: 
      actor.standStill();
      if (Actor.isAnimatedType(actor.getType())) {
        actor.faceDefault();
      }
      break;
    default: 
      actor.startAction();
      break;
    }
  }
  
  public void setFacing(int actorId, int direction, int mirrored) {
    // a non-zero flag sets the mirror bit of the direction
    int mirrorBit = mirrored == 0 ? 0 : Integer.MIN_VALUE;
    Actor actor = this.core.getActor(actorId);
    if (actor != null) {
      actor.setFrame(direction | mirrorBit);
    }
  }
  
  public boolean canContinue()
  {
    return true;
  }
  
  public void onRun(int actorId, int x, int y) {
    this.core.getActor(actorId).findPath(x, y);
  }
  
  public void resetActor(int actorId) {
    this.core.getActor(actorId).resetState();
  }
  
  public void showText(int tone, String text, int side, int p3) {
    this.core.showScriptMessage(tone, text, side, p3);
  }
  
  public boolean isWaiting()
  {
    return true;
  }
  
  /**
   * Drops the 10 fraction bits, e.g. a posX of 5120 returns 5. Negative positions round down.
   */
  public int getActorX(int actorId) {
    return this.core.getActor(actorId).posX >> 10;
  }
  
  public int getActorY(int actorId) {
    return this.core.getActor(actorId).posY >> 10;
  }
  
  public int getVar(int param) {
    return 0;
  }
  
  /**
   * The looked-up actor must be a PlayerActor, or the cast throws ClassCastException.
   */
  public void controlActor(int actorId) {
    Actor actor = this.core.getActor(actorId);
    this.core.setPlayer((PlayerActor)actor);
  }
  
  public void enableActor(int actorId) {
    // 100 addresses every actor of type 0 or 1
    if (actorId == 100) {
      Enumeration enumeration = this.core.getActors().elements();
      while (enumeration.hasMoreElements())
      {
        Actor actor = (Actor)enumeration.nextElement();
        
        switch (actor.getType()) {
        case 0: 
        case 1: 
          actor.setActive(true);
        }
      }
      
      return;
    }
    // Any other id enables only that actor, which must exist.
    this.core.getActor(actorId).setActive(true);
  }
  
  public void disableActor(int actorId) {
    // 100 deactivates every actor of type 0 or 1. It mirrors enableActor, which activates them.
    if (actorId == 100) {
      Enumeration enumeration = this.core.getActors().elements();
      while (enumeration.hasMoreElements())
      {
        Actor actor = (Actor)enumeration.nextElement();
        
        switch (actor.getType()) {
        case 0: 
        case 1: 
          actor.setActive(false);
        }
      }
      
      return;
    }
    this.core.getActor(actorId).setActive(false);
  }
  
  public void onSetup(int actorId, int x, int y) {
    this.core.getActor(actorId).setTilePosition(x, y);
  }
  
  /**
   * Only action 1 shows the actor, and every other value hides it.
   */
  public void showActor(int actorId, int action) {
    this.core.getActor(actorId).setVisible(action == 1);
  }
  
  /**
   * Any exception from either lookup or from the collision test reads as no link.
   */
  public boolean hasLink(int actorId, int targetId) {
    try {
      return this.core.getActor(actorId).collidesWith(this.core.getActor(targetId));
    } catch (Exception e) {
      return false;
    }
  }
  
  public void onSelect(int actorId, int x, int y) {
    this.core.getActor(actorId).findPath(x, y);
  }
  
  public void onHide(int actorId, int direction) {
    this.core.getActor(actorId);
  }
  
  public void onShow(int actorId, int x, int y)
  {
    this.core.getActor(actorId).findPath(x, y);
  }
  
  /**
   * Creates a new actor instead of looking one up. A tile x of 3 with 16-pixel cells gives (3 <<
   * 10) * 16 = 49152, which is 48 pixels in fixed point. A duration of 0 sets looping, and any
   * other value sets repeatsLeft and turns looping off.
   */
  public void onSpawn(int actorId, int x, int y, int direction, int duration) {
    Actor actor = this.core.createActor(actorId, -1);
    // tile coordinates become 10-bit fixed point map positions
    actor.spawnAt((x << 10) * this.core.getMap().cellWidth, (y << 10) * this.core.getMap().cellHeight, direction);
    if (duration == 0) {
      actor.looping = true;
    } else {
      actor.repeatsLeft = duration;
      actor.looping = false;
    }
  }
  
  public void onSpawnAt(int actorId, int x, int y, int direction, int layer)
  {
    // Places the actor the same way as onSpawn, without touching the looping settings.
    this.core.createActor(actorId, -1).spawnAt((x << 10) * this.core.getMap().cellWidth, (y << 10) * this.core.getMap().cellHeight, direction);
  }
  
  public void onMove(int actorId, int x, int y, int mode) {
    this.core.getActor(actorId).startMove(x, y, mode);
  }
  
  public void onEffect(int actorId, int effectType, int particleRate, int duration) {
    this.core.getActor(actorId).placeAtTile(effectType, particleRate, duration);
  }
  
  public boolean canSkip(int actorId) {
    return this.core.getActor(actorId).hasNoPath();
  }
  
  /**
   * Copies the target's position onto the actor, so both ids must resolve.
   */
  public void onLink(int actorId, int targetId) {
    Actor actor = this.core.getActor(actorId);
    Actor target = this.core.getActor(targetId);
    actor.setPosition(target.getX(), target.getY());
  }
  
  public boolean check(int actorId) {
    return this.core.getActor(actorId).isStopped();
  }
  
  /**
   * Single-digit ids are handled in the switch, and ids 3 and 8, along with negatives other than
   * -1, do nothing there. Any id above 9 falls to the check after it: 10 to 19 run core command id
   * % 10, so 13 runs command 3, and 20 or higher call finishCommand.
   */
  public void runCommand(int id, int param, int targetId, int targetEntryId, int routeId) {
    switch (id)
    {
    case -1: 
      this.core.onEventCommand(param, targetId);
      break;
    case 0: 
      if (param == 1) {
        this.core.addDestination(targetId);
        break;
      }
      this.core.openDestinations();
      break;
    case 1: 
      // Pays param gold and resets actors only when the balance covers it. Otherwise script
      // targetId is ended through the ScriptManager.
      if (PlayerData.getInstance().getGold() >= param) {
        PlayerData.getInstance().spendGold(param);
        this.core.resetActors();
        break;
      }
      notifyScriptEnd(targetId);
      break;
    case 2: 
      if (targetId == 1) {
        this.core.setEffect(param);
        break;
      }
      this.core.stopEffect();
      break;
    case 4: 
      this.core.getActor(param).startEffect(2, targetId);
      break;
    case 5: 
      // targetEntryId is passed to setFacing as the mirror flag before effect type 1 starts on the
      // same actor.
      setFacing(param, targetId, targetEntryId);
      this.core.getActor(param).startEffect(1, targetId);
      break;
    case 6: 
      this.core.getActor(param).setIcon(targetId, targetEntryId);
      break;
    case 7: 
      BattleConfig.markInfo(param, targetId);
      break;
    case 9: 
      // A routeId of 0 or less negates targetId, so 5 becomes -5.
      if (routeId <= 0) {
        targetId = -targetId;
      }
      this.core.moveActor(param, targetId, targetEntryId);
      break;
    default: 
      break;
    }
    // two-digit commands are handed to the core
    if (id > 9) {
      if (id / 10 == 1) {
        this.core.executeCommand(id % 10, param, targetId, targetEntryId, routeId);
      } else {
        this.core.finishCommand();
      }
    }
  }
  
  /**
   * When a party member has more than 1 HP, returns false without restoring. Otherwise refills HP
   * and MP of members 0 to 3 and returns true, so four members must exist.
   */
  public boolean isBusy() {
    PlayerData data = PlayerData.getInstance();
    
    if (data.hasMemberAboveOneHp()) {
      return false;
    }
    int i = 0;
    while (i < 4) {
      data.getHero(i).restoreHp();
      data.getHero(i).restoreMp();
      i++;
    }
    
    return true;
  }
  
  /**
   * The command is recorded and events are updated before either menu opens.
   */
  public void onCommand(int uiType, int itemId)
  {
    PlayerData data = PlayerData.getInstance();
    data.setCommand(uiType, itemId);
    
    this.core.updateEvents();
    
    // uiType 0 with item 7 opens menu 0. uiType 0 with item 102 sends screen 2 to the controller.
    if ((uiType == 0) && (itemId == 7)) {
      this.core.openQuestMenu();
    } else if ((uiType == 0) && (itemId == 102))
    {
      GameController.getInstance().showMenuScreen(2);
    }
  }
  
  public void onMessage(String message) {
    this.core.showMessage(message);
  }
  
  public void onResume() {}
  
  public void onSelected(int itemId) {}
  
  public void onReset() {}
  
  public void onNamed(int param, String name, int targetId, int targetEntryId) {}
  
  /**
   * Mode 0 dismisses the member and resets PlayerActor.animIndex to 0. Any other mode recruits
   * them at hero 0's rank with the gauge set to 100. The player's party is refreshed in both
   * cases.
   */
  public void onPick(int mode, int memberId)
  {
    PlayerData data = PlayerData.getInstance();
    if (mode == 0) {
      data.dismiss(memberId);
    } else {
      data.recruit(memberId);
      data.getHero(memberId).setRank(data.getHero(0).getRank());
      data.getHero(memberId).setGauge(100);
    }
    
    if (mode == 0) {
      PlayerActor.animIndex = 0;
    }
    this.core.getPlayer().refreshParty();
  }
  
  /**
   * param picks what is granted: 5 a skill for hero targetEntryId, with its skills rebuilt right
   * after learning, 6 skill levels, 7 items, 8 and 9 flags, and 11 gold in hundreds, so a targetId
   * of 3 adds 300.
   */
  public void onCollect(int param, int targetId, int targetEntryId)
  {
    PlayerData data = PlayerData.getInstance();
    switch (param) {
    case 5: 
      {
        Hero hero = data.getHero(targetEntryId);
        hero.learnSkill(targetId);
        hero.rebuildSkills();
        break;
      }
    case 6: 
      data.addSkillLevels(targetId, targetEntryId);
      break;
    case 7: 
      data.addItems(targetId, targetEntryId);
      break;
    case 8: 
      data.markLearned(targetId);
      break;
    case 9: 
      data.markCollected(targetId);
      break;
    case 11: 
      data.addGold(targetId * 100);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Takes away what onCollect grants for codes 5 to 9. Gold is code 10 here, not 11, and is also
   * counted in hundreds.
   */
  public void onUse(int param, int targetId, int targetEntryId)
  {
    PlayerData data = PlayerData.getInstance();
    switch (param) {
    case 5: 
      data.getHero(targetEntryId).forgetSkill(targetId);
      break;
    case 6: 
      data.removeSkillLevels(targetId, targetEntryId);
      break;
    case 7: 
      data.removeItems(targetId, targetEntryId);
      break;
    case 8: 
      data.unmarkLearned(targetId);
      break;
    case 9: 
      data.unmarkCollected(targetId);
      break;
    case 10: 
      data.spendGold(targetId * 100);
      break;
    default: 
      break;
    }
  }
  
  public void onGet(int param, int targetId) {}
  
  public void onStart() {}
  
  public void onFinish() {}
  
  public void onIdle() {}
  
  public void onSignal(int param) {}
  
  public void openShop(int category) {
    // Any pending key input is cleared after the shop opens.
    this.core.openTrade(category);
    GameController.clearKeyInput();
  }
  
  public boolean isDone()
  {
    return this.core.isAllDone();
  }
  
  public void onBegin() {
    this.core.onScriptBegin();
  }
  
  public void teleport(int mapId, int startX, int startY, int direction) {
    this.core.enterLocation(mapId, startX, startY);
  }
  
  public void onPause()
  {
    this.core.onScriptPause();
  }
  
  public void onEnd() {
    this.core.onScriptEnd();
  }
  
  public boolean isReady()
  {
    return this.core.isIdle();
  }
  
  public int getStatus()
  {
    return this.core.getCount();
  }
  
  public void onNotice(String scriptId, String name, String text)
  {
    this.core.onNoticeText(scriptId, name, text);
  }
  
  public void onBind(int p0, int p1, int p2)
  {
    this.core.bindEvent(p0, p1, p2);
  }
  
  /**
   * ticks, timer, offset and index are stored with 10 fraction bits, so each of these getters
   * returns whole units.
   */
  public int getCounter()
  {
    return this.core.ticks >> 10;
  }
  
  public int getTimer()
  {
    return this.core.timer >> 10;
  }
  
  public int getOffset()
  {
    return this.core.offset >> 10;
  }
  
  public int getIndex()
  {
    return this.core.index >> 10;
  }
  
  /**
   * Subtraction binds before the shift, so tile (20, 15) gives ((320 - 160) << 10, (240 - 120) <<
   * 10), a view whose top-left corner is at 160, 120 pixels.
   */
  public void onScroll(int tileX, int tileY) {
    // centers the 320x240 view on the given 16-pixel tile
    this.core.setTarget((tileX << 4) - 160 << 10, (tileY << 4) - 120 << 10);
  }
  
  public void onClear() {
    this.core.clearTarget();
    this.core.stopEffect();
  }
  
  public boolean isOpen()
  {
    return this.core.isCurrent();
  }
  
  /**
   * Map mode 2 repeats the three enemies in slots 3 to 5, and other modes fill those slots with
   * -1. Side 1 passes the flags true, false, false, side 3 passes true, false, true, and any other
   * side passes all false.
   */
  public void startBattle(int enemy1, int enemy2, int enemy3, int background, int side)
  {
    this.enemies[0] = enemy1;
    this.enemies[1] = enemy2;
    this.enemies[2] = enemy3;
    if (this.core.getMapMode() == 2) {
      this.enemies[3] = enemy1;
      this.enemies[4] = enemy2;
      this.enemies[5] = enemy3;
    } else {
      this.enemies[3] = -1;
      this.enemies[4] = -1;
      this.enemies[5] = -1;
    }
    this.core.startBattle(this.enemies, background, (side == 1) || (side == 3), false, side == 3);
  }
}
