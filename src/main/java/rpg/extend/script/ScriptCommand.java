package rpg.extend.script;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One script command as stored in an EventCase: u8 op, u8 argc, argc x s16 args, then a UTF
 * string only for the ops that carry text (TEXT, MSG, NOTICE). A missing argument reads as 0.
 *
 * Opcodes (args in order; "L" = listener callback; "label" = the id of a LABEL command):
 *  0 END                              ends the run
 *  1 TEXT     tone,side,p3 +UTF       L.showText(tone,text,side,p3); waits isReady if isWaiting
 *  2 MSG      +UTF                    L.onMessage(text); waits isReady if isWaiting
 *  3 RUNCMD   id,p,t,e,r              L.runCommand(id,p,t,e,r)
 *  4 COLLECT  k,a,b                   L.onCollect(k,a,b)
 *  5 USE      k,a,b                   L.onUse(k,a,b)
 *  6 STORY    slot,val                L.onCommand(slot,val)
 *  7 PARTY    mode,member             L.onPick(mode,member)
 *  8 FACE     id,dir,mirror           L.setFacing(id,dir,mirror)
 *  9 SHOW     id,v                    L.showActor(id,v)           (1 shows, else hides)
 * 10 MOVE     id,tx,ty,frames         L.onMove(id,tx,ty,frames)   (no wait: use WAIT frames)
 * 11 PATH     id,tx,ty                L.onRun(id,tx,ty), then waits canSkip(id)
 * 12 SETPOS   id,tx,ty                L.onSetup(id,tx,ty)
 * 13 TELEPORT map,tx,ty,dir           L.teleport(map,tx,ty,dir), then stops here; the run stays
 *                                     (so the exit cannot fire again) until the map change resets it
 * 14 BATTLE   e1,e2,e3,bg,side        L.startBattle(e1,e2,e3,bg,side), then yields the frame
 * 15 SHOP     cat                     L.openShop(cat), then yields the frame
 * 16 WAIT     n                       waits n frames
 * 17 IF       q,a,b,label             if boolean query q is false, goes on after LABEL label:
 *                                     q 0 hasLink(a,b), 1 check(a), 2 canSkip(a), 3 isDone,
 *                                     4 isBusy, 5 isReady, 6 isOpen, 7 canContinue, 8 isWaiting
 * 18 IFVAL    q,a,cmp,v,label         if (int query q) cmp v is false, goes on after LABEL label:
 *                                     q 0 getActorX(a), 1 getActorY(a), 2 getVar(a), 3 getStatus,
 *                                     4 getCounter, 5 getTimer, 6 getOffset, 7 getIndex, 8 mapKey;
 *                                     cmp 0 >, 1 ==, 2 <
 * 19 LABEL    id                      no effect; target of IF/IFVAL/GOTO and dispatchEnd(id)
 * 20 ACTION   id,a                    L.onActorAction(id,a)       (0 stop, else start)
 * 21 RESET    id                      L.resetActor(id)
 * 22 CONTROL  id                      L.controlActor(id)          (controlled hero)
 * 23 ENABLE   id                      L.enableActor(id)           (100 = all type 0/1 actors)
 * 24 DISABLE  id                      L.disableActor(id)          (100 = all type 0/1 actors)
 * 25 LINK     id,other                L.onLink(id,other)
 * 26 SELECT   id,tx,ty                L.onSelect(id,tx,ty)        (no wait: use WAITPATH)
 * 27 SHOWPATH id,tx,ty                L.onShow(id,tx,ty)          (no wait: use WAITPATH)
 * 28 HIDE     id,x                    L.onHide(id,x)
 * 29 SPAWN    type,tx,ty,frame,dur    L.onSpawn(type,tx,ty,frame,dur)
 * 30 SPAWNAT  type,tx,ty,frame,layer  L.onSpawnAt(type,tx,ty,frame,layer)
 * 31 PLACE    id,tx,ty,frame          L.onEffect(id,tx,ty,frame)
 * 32 SCROLL   tx,ty                   L.onScroll(tx,ty)
 * 33 CLEAR                            L.onClear()
 * 34 BIND     a,b,c                   L.onBind(a,b,c)
 * 35 NOTICE   +UTF                    L.onNotice(p1,p2,p3), the text split at '\n' into 3 parts
 * 36 WAITREADY                        waits isReady
 * 37 WAITSTOP id                      waits check(id)
 * 38 WAITPATH id                      waits canSkip(id)
 * 39 WAITPARTY                        waits isDone
 * 40 GOTO     label                   goes on after LABEL label (a jump back yields the frame)
 * A jump to a label that does not exist ends the run.
 */
public class ScriptCommand {
  public static final int END = 0;
  public static final int TEXT = 1;
  public static final int MSG = 2;
  public static final int RUNCMD = 3;
  public static final int COLLECT = 4;
  public static final int USE = 5;
  public static final int STORY = 6;
  public static final int PARTY = 7;
  public static final int FACE = 8;
  public static final int SHOW = 9;
  public static final int MOVE = 10;
  public static final int PATH = 11;
  public static final int SETPOS = 12;
  public static final int TELEPORT = 13;
  public static final int BATTLE = 14;
  public static final int SHOP = 15;
  public static final int WAIT = 16;
  public static final int IF = 17;
  public static final int IFVAL = 18;
  public static final int LABEL = 19;
  public static final int ACTION = 20;
  public static final int RESET = 21;
  public static final int CONTROL = 22;
  public static final int ENABLE = 23;
  public static final int DISABLE = 24;
  public static final int LINK = 25;
  public static final int SELECT = 26;
  public static final int SHOWPATH = 27;
  public static final int HIDE = 28;
  public static final int SPAWN = 29;
  public static final int SPAWNAT = 30;
  public static final int PLACE = 31;
  public static final int SCROLL = 32;
  public static final int CLEAR = 33;
  public static final int BIND = 34;
  public static final int NOTICE = 35;
  public static final int WAITREADY = 36;
  public static final int WAITSTOP = 37;
  public static final int WAITPATH = 38;
  public static final int WAITPARTY = 39;
  public static final int GOTO = 40;
  
  /**
   * Raw byte, 0..255; an op above GOTO matches no case in the executor and runs as a no-op.
   */
  public int op;
  
  /**
   * Length comes from the argc byte (0..255); each entry is a signed 16-bit value, -32768..32767.
   */
  public int[] args;
  
  /**
   * Non-null only for TEXT, MSG and NOTICE when built by read; null for every other op.
   */
  public String text;
  
  public ScriptCommand(int op, int[] args, String text) {
    this.op = op;
    this.args = args;
    this.text = text;
  }
  
  /**
   * Must match the stream format exactly: an op wrongly added here or left out makes read consume
   * or skip a UTF string, and every later command is read from the wrong offset.
   */
  public static boolean hasText(int op) {
    return op == TEXT || op == MSG || op == NOTICE;
  }
  
  public static ScriptCommand read(DataInputStream input) throws IOException {
    // Read unsigned, so the opcode is 0..255, never negative.
    int op = input.readUnsignedByte();
    int[] args = new int[input.readUnsignedByte()];
    for (int i = 0; i < args.length; i++) {
      // readShort sign-extends, so a stored 0xFFFF arrives as -1; this is how negative ids and
      // offsets reach the listener.
      args[i] = input.readShort();
    }
    // The text comes after the args, so the writer must put it in that order.
    return new ScriptCommand(op, args, hasText(op) ? input.readUTF() : null);
  }
  
  /**
   * Trailing zero arguments may be left out of the data: arg(3) on a two-argument command is 0. A
   * negative index still throws.
   */
  public final int arg(int index) {
    return index < this.args.length ? this.args[index] : 0;
  }
}
