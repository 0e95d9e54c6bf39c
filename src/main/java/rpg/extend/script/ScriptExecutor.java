/*
 * Keeps a program counter into the command array and at most one pending wait, a kind plus one
 * argument. Each update re-checks that wait against the listener and then runs commands until
 * execute reports a stop. A jump looks up the matching LABEL and drops any pending wait; a jump
 * backwards also yields, so a loop runs at most one pass per update. The end's side effects run
 * once at most, and dispatch can swap the listener without touching the position or the wait.
 */
package rpg.extend.script;

/**
 * Runs one script's commands in order against a ScriptRunner listener (opcodes: ScriptCommand).
 * update() runs commands until one has to wait, yields the frame or ends the run. The end calls
 * onEnd and clearInput and clears the ScriptManager.
 */
public class ScriptExecutor {
  /**
   * The wait kinds isWaiting tests. WAIT_MAP has no release condition there, so only a jump (for
   * example through dispatchEnd) clears it.
   */
  private static final int WAIT_NONE = 0;
  private static final int WAIT_READY = 1;
  private static final int WAIT_STOP = 2;
  private static final int WAIT_PATH = 3;
  private static final int WAIT_PARTY = 4;
  private static final int WAIT_FRAMES = 5;
  private static final int WAIT_MAP = 6;
  
  private ScriptCommand[] commands;
  
  private ScriptRunner listener;
  
  /**
   * Index of the next command to run. It is advanced before execute runs the command, so jump
   * compares label positions against the index just past the jumping command.
   */
  private int pc;
  
  private int waitKind;
  
  /**
   * Actor id for WAIT_STOP and WAIT_PATH, frames left for WAIT_FRAMES, and unused for the other
   * kinds.
   */
  private int waitArg;
  
  private boolean ended;
  
  public ScriptExecutor(ScriptCommand[] commands, ScriptRunner listener) {
    this.commands = commands;
    this.listener = listener;
    // onBegin fires here, before the first update.
    listener.onBegin();
  }
  
  public void update() {
    // When canContinue is false the whole update is skipped, so a WAIT_FRAMES countdown does not
    // advance either.
    if (this.ended || !this.listener.canContinue()) {
      return;
    }
    while (!this.ended) {
      // The wait is checked before every command. A command that sets a wait but lets execute
      // return true therefore still stops this update at the next pass.
      if (isWaiting()) {
        return;
      }
      // Running off the end of the array ends the run the same way END does.
      if (this.pc >= this.commands.length) {
        end();
        return;
      }
      if (!execute(this.commands[this.pc++])) {
        return;
      }
    }
  }
  
  // ends the block with this id: the run goes on after LABEL id, or ends if there is none
  public void dispatchEnd(int id) {
    // jump's result is dropped here. The pc and the cleared wait take effect on the next update,
    // which also releases a pending WAIT_MAP.
    jump(id);
  }
  
  /**
   * A null argument keeps the current listener; pc and the pending wait carry over either way.
   */
  public void dispatch(ScriptRunner listener) {
    if (listener != null) {
      this.listener = listener;
    }
  }
  
  private boolean isWaiting() {
    ScriptRunner l = this.listener;
    switch (this.waitKind) {
    case WAIT_READY:
      if (!l.isReady()) return true;
      break;
    case WAIT_STOP:
      if (!l.check(this.waitArg)) return true;
      break;
    case WAIT_PATH:
      if (!l.canSkip(this.waitArg)) return true;
      break;
    case WAIT_PARTY:
      if (!l.isDone()) return true;
      break;
    case WAIT_FRAMES:
      // The post-decrement counts this check too. After WAIT 3, the issuing update leaves 2, the
      // next two updates leave 1 and then 0, and the third update after it finds 0 > 0 false and
      // goes on. WAIT 0 goes on at once.
      if (this.waitArg-- > 0) return true;
      break;
    case WAIT_MAP:
      return true;
    }
    // Reached when the wait is satisfied or there was none; clearing the kind stops it from being
    // re-tested.
    this.waitKind = WAIT_NONE;
    return false;
  }
  
  /**
   * Replaces any earlier wait, because only one wait is held at a time.
   */
  private void waitFor(int kind, int arg) {
    this.waitKind = kind;
    this.waitArg = arg;
  }
  
  // returns false when the run must stop for this frame
  private boolean execute(ScriptCommand c) {
    ScriptRunner l = this.listener;
    switch (c.op) {
    case ScriptCommand.END:
      end();
      return false;
    case ScriptCommand.TEXT:
      l.showText(c.arg(0), c.text, c.arg(1), c.arg(2));
      // The executor waits only if the listener reports isWaiting right after the text is shown.
      if (l.isWaiting()) waitFor(WAIT_READY, 0);
      break;
    case ScriptCommand.MSG:
      l.onMessage(c.text);
      if (l.isWaiting()) waitFor(WAIT_READY, 0);
      break;
    case ScriptCommand.RUNCMD:
      l.runCommand(c.arg(0), c.arg(1), c.arg(2), c.arg(3), c.arg(4));
      break;
    case ScriptCommand.COLLECT:
      l.onCollect(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.USE:
      l.onUse(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.STORY:
      l.onCommand(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.PARTY:
      l.onPick(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.FACE:
      l.setFacing(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.SHOW:
      l.showActor(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.MOVE:
      l.onMove(c.arg(0), c.arg(1), c.arg(2), c.arg(3));
      break;
    case ScriptCommand.PATH:
      l.onRun(c.arg(0), c.arg(1), c.arg(2));
      // Waits on canSkip for the same actor id the path was started for.
      waitFor(WAIT_PATH, c.arg(0));
      break;
    case ScriptCommand.SETPOS:
      l.onSetup(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.TELEPORT:
      l.teleport(c.arg(0), c.arg(1), c.arg(2), c.arg(3));
      // Returns false and parks on WAIT_MAP, so later updates do nothing until a jump resets
      // waitKind.
      waitFor(WAIT_MAP, 0);
      return false;
    case ScriptCommand.BATTLE:
      l.startBattle(c.arg(0), c.arg(1), c.arg(2), c.arg(3), c.arg(4));
      // BATTLE and SHOP set no wait. The next update that passes canContinue resumes with the
      // following command.
      return false;
    case ScriptCommand.SHOP:
      l.openShop(c.arg(0));
      return false;
    case ScriptCommand.WAIT:
      waitFor(WAIT_FRAMES, c.arg(0));
      break;
    case ScriptCommand.IF:
      // An unknown query makes test return false, so the IF takes the jump.
      if (!test(c.arg(0), c.arg(1), c.arg(2))) return jump(c.arg(3));
      break;
    case ScriptCommand.IFVAL:
      // An unknown comparison code also yields false and takes the jump.
      if (!compare(value(c.arg(0), c.arg(1)), c.arg(2), c.arg(3))) return jump(c.arg(4));
      break;
    case ScriptCommand.ACTION:
      l.onActorAction(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.RESET:
      l.resetActor(c.arg(0));
      break;
    case ScriptCommand.CONTROL:
      l.controlActor(c.arg(0));
      break;
    case ScriptCommand.ENABLE:
      l.enableActor(c.arg(0));
      break;
    case ScriptCommand.DISABLE:
      l.disableActor(c.arg(0));
      break;
    case ScriptCommand.LINK:
      l.onLink(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.SELECT:
      l.onSelect(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.SHOWPATH:
      l.onShow(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.HIDE:
      l.onHide(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.SPAWN:
      l.onSpawn(c.arg(0), c.arg(1), c.arg(2), c.arg(3), c.arg(4));
      break;
    case ScriptCommand.SPAWNAT:
      l.onSpawnAt(c.arg(0), c.arg(1), c.arg(2), c.arg(3), c.arg(4));
      break;
    case ScriptCommand.PLACE:
      l.onEffect(c.arg(0), c.arg(1), c.arg(2), c.arg(3));
      break;
    case ScriptCommand.SCROLL:
      l.onScroll(c.arg(0), c.arg(1));
      break;
    case ScriptCommand.CLEAR:
      l.onClear();
      break;
    case ScriptCommand.BIND:
      l.onBind(c.arg(0), c.arg(1), c.arg(2));
      break;
    case ScriptCommand.NOTICE:
      // Splits at the first two newlines at most. "a\nb\nc\nd" gives "a", "b", "c\nd", and "a"
      // gives "a", "", "".
      String[] parts = { "", "", "" };
      String rest = c.text;
      int part = 0;
      for (int cut; part < 2 && (cut = rest.indexOf('\n')) >= 0; part++) {
        parts[part] = rest.substring(0, cut);
        rest = rest.substring(cut + 1);
      }
      parts[part] = rest;
      l.onNotice(parts[0], parts[1], parts[2]);
      break;
    case ScriptCommand.WAITREADY:
      waitFor(WAIT_READY, 0);
      break;
    case ScriptCommand.WAITSTOP:
      waitFor(WAIT_STOP, c.arg(0));
      break;
    case ScriptCommand.WAITPATH:
      waitFor(WAIT_PATH, c.arg(0));
      break;
    case ScriptCommand.WAITPARTY:
      waitFor(WAIT_PARTY, 0);
      break;
    case ScriptCommand.GOTO:
      return jump(c.arg(0));
    }
    return true;
  }
  
  /**
   * Query codes outside 0 to 8 answer false.
   */
  private boolean test(int query, int a, int b) {
    ScriptRunner l = this.listener;
    switch (query) {
    case 0: return l.hasLink(a, b);
    case 1: return l.check(a);
    case 2: return l.canSkip(a);
    case 3: return l.isDone();
    case 4: return l.isBusy();
    case 5: return l.isReady();
    case 6: return l.isOpen();
    case 7: return l.canContinue();
    case 8: return l.isWaiting();
    }
    return false;
  }
  
  /**
   * Query codes outside 0 to 8 answer 0.
   */
  private int value(int query, int a) {
    ScriptRunner l = this.listener;
    switch (query) {
    case 0: return l.getActorX(a);
    case 1: return l.getActorY(a);
    case 2: return l.getVar(a);
    case 3: return l.getStatus();
    case 4: return l.getCounter();
    case 5: return l.getTimer();
    case 6: return l.getOffset();
    case 7: return l.getIndex();
    case 8: return l.mapKey();
    }
    return 0;
  }
  
  // same comparison order as EventCase: 0 >, 1 ==, 2 <
  private static boolean compare(int value, int cmp, int target) {
    switch (cmp) {
    case 0: return value > target;
    case 1: return value == target;
    case 2: return value < target;
    }
    return false;
  }
  
  // goes on after LABEL id; a jump back yields the frame; no such label ends the run
  private boolean jump(int id) {
    // When several labels share an id, the first one in array order wins.
    for (int i = 0; i < this.commands.length; i++) {
      if (this.commands[i].op == ScriptCommand.LABEL && this.commands[i].arg(0) == id) {
        // A label before pc counts as backwards. With GOTO at index 5 (pc now 6), a label at 2
        // returns false and yields, while a label at 8 returns true and the run goes on.
        boolean back = i < this.pc;
        this.pc = i + 1;
        // Dropping the wait lets a jump from dispatchEnd release a command that is still waiting.
        this.waitKind = WAIT_NONE;
        return !back;
      }
    }
    // No matching label ends the run.
    end();
    return false;
  }
  
  private void end() {
    if (this.ended) {
      return;
    }
    // The flag is set before the callbacks, so a callback that reaches end again returns at once.
    this.ended = true;
    ScriptManager.getInstance().clear();
    this.listener.onEnd();
    this.listener.clearInput();
  }
}
