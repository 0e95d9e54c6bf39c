/*
 * Base class for script callbacks. Most hooks are empty or return a fixed value such as true,
 * false, 0 or null, and subclasses override the ones they need. Seven are left abstract:
 * setFacing, showText, isWaiting, isReady, onMessage, getStatus and onNotice. The resource loaders
 * return null after printing an IOException. The draw helpers forward to the Graphics given at
 * construction, so colour and clip changes stay on that object for later calls.
 */
package rpg.extend.script;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.input.InputManager;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.ResourceLoader;
import rpg.basic.actor.Actor;
import rpg.extend.game.GameController;

public abstract class ScriptRunner
{
  /**
   * Drawing target for every helper below; it is never replaced after construction.
   */
  private Graphics g;
  
  public ScriptRunner(Graphics g)
  {
    this.g = g;
  }
  
  /**
   * Returns null when loading fails with an IOException, so callers must handle null.
   */
  public String readText(String filePath, int textIndex)
  {
    String text = null;
    try {
      text = ResourceLoader.loadText(filePath, textIndex);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return text;
  }
  
  public Image loadImageFile(String filePath, int imageIndex) {
    Image img = null;
    try {
      img = ResourceLoader.loadImage(filePath, imageIndex);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return img;
  }
  
  /**
   * Returns null unless a subclass supplies animations, and getSpriteSet does the same for sprite
   * sets.
   */
  public Animation getAnimation(int animId) {
    return null;
  }
  
  public SpriteSet getSpriteSet(int animId) {
    return null;
  }
  
  public void onEvent(int param, int value) {}
  
  /**
   * Goes through the ScriptManager singleton, which needs a running script.
   */
  public void notifyScriptEnd(int scriptId) { ScriptManager.getInstance().dispatchEnd(scriptId); }
  
  public Actor getActor(int actorId) { return null; }
  
  public void onActorAction(int actorId, int action) {}
  
  public abstract void setFacing(int actorId, int direction, int mirrored);
  
  public void showActor(int actorId, int actionType) {}
  
  public void onSelect(int actorId, int targetX, int targetY) {}
  
  public void onShow(int actorId, int x, int y) {}
  
  public void onHide(int actorId, int targetId) {}
  
  public void onSpawn(int actorId, int x, int y, int direction, int duration) {}
  
  public void onSpawnAt(int actorId, int x, int y, int direction, int mapLayer) {}
  
  public void onMove(int actorId, int x, int y, int mode) {}
  
  public void onEffect(int actorId, int effectType, int param2, int param3) {}
  
  /**
   * Defaults to true, as do check, isDone, canContinue and isOpen, while hasLink and isBusy
   * default to false.
   */
  public boolean canSkip(int actorId) { return true; }
  
  public void onRun(int actorId, int x, int y) {}
  
  public void resetActor(int actorId) {}
  
  public abstract void showText(int tone, String text, int side, int p3);
  
  public abstract boolean isWaiting();
  
  public int getActorX(int actorId) { return 0; }
  
  public int getActorY(int actorId) { return 0; }
  
  public int getVar(int param) { return 0; }
  
  public void controlActor(int actorId) {}
  
  public void enableActor(int actorId) {}
  
  public void disableActor(int actorId) {}
  
  public void onSetup(int actorId, int x, int y) {}
  
  public void onLink(int actorId, int targetId) {}
  
  public boolean hasLink(int actorId, int targetId) { return false; }
  
  public boolean check(int actorId) { return true; }
  
  public abstract boolean isReady();
  
  public void runCommand(int command, int param, int targetId, int targetEntryId, int routeId) {}
  
  public boolean isBusy() { return false; }
  
  public boolean isDone() { return true; }
  
  public boolean canContinue() { return true; }
  
  public void onBegin() {}
  
  public void onEnd() {}
  
  public void onPause() {}
  
  public abstract void onMessage(String message);
  
  public void onResume() {}
  
  public void onSelected(int itemId) {}
  
  public void onReset() {}
  
  public void onNamed(int param, String name, int p2, int p3) {}
  
  public void onCollect(int param, int targetId, int targetEntryId) {}
  
  public void onUse(int param, int targetId, int targetEntryId) {}
  
  public void onGet(int param, int p1) {}
  
  public void onStart() {}
  
  public void onFinish() {}
  
  public void onIdle() {}
  
  public void onSignal(int param) {}
  
  public void onBind(int p0, int p1, int p2) {}
  
  public int getCounter() { return 0; }
  
  public int getTimer() { return 0; }
  
  public int getOffset() { return 0; }
  
  public int getIndex() { return 0; }
  
  public void onScroll(int p0, int p1) {}
  
  public void onClear() {}
  
  public boolean isOpen() { return true; }
  
  public abstract int getStatus();
  
  public abstract void onNotice(String p, String p2, String p3);
  
  public void openShop(int category) {}
  
  public void onWaitEnd() {}
  
  public void onHold() {}
  
  public void onSkip(int p0) {}
  
  public void onCommand(int uiType, int itemId) {}
  
  public void onPick(int param, int targetId) {}
  
  public void teleport(int regionId, int targetX, int targetY, int layer) {}
  
  public void startBattle(int enemy1, int enemy2, int enemy3, int background, int side) {}
  
  // maps the current key state to a keypad digit, -1 if none
  public int mapKey()
  {
    int keyState = InputManager.getInstance().getKeyState();
    int mappedKey = -1;
    // Only an exact single value matches: 4 gives 2, 2 gives 6, 1 gives 4, 8 gives 8 and 16 gives
    // 5. A combined state such as 4 | 16 = 20 gives -1.
    switch (keyState)
    {
    case 4: 
      mappedKey = 2;
      break;
    case 2: 
      mappedKey = 6;
      break;
    case 1: 
      mappedKey = 4;
      break;
    case 8: 
      mappedKey = 8;
      break;
    case 16: 
      mappedKey = 5;
    }
    
    return mappedKey;
  }
  
  public void onRelease(int indexId) {}
  
  /**
   * Clears the same GameController key input that the dialogs clear.
   */
  public void clearInput() { GameController.clearKeyInput(); }
  
  public void onLeave() {}
  
  public void onEnter() {}
  
  /**
   * These helpers draw with the stored Graphics' current clip and colour, so a setClip stays in
   * force until it is changed again.
   */
  public void setColor(int red, int green, int blue) { this.g.setColor(red, green, blue); }
  
  public void setClip(int x, int y, int w, int h) { this.g.setClip(x, y, w, h); }
  
  public void drawLine(int x1, int y1, int x2, int y2) { this.g.drawLine(x1, y1, x2, y2); }
  
  public void drawRect(int x, int y, int w, int h) { this.g.drawRect(x, y, w, h); }
  
  public void fillRect(int x, int y, int w, int h) { this.g.fillRect(x, y, w, h); }
  
  public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) { this.g.drawRoundRect(x, y, w, h, arcWidth, arcHeight); }
  
  public void drawImage(Image img, int x, int y, int anchor) { this.g.drawImage(img, x, y, anchor); }
  
  public void drawString(String str, int x, int y, int anchor) {
    this.g.drawString(str, x, y, anchor);
  }
}
