/*
 * Describes one event placed in a scene and how its script is chosen. read parses the id and
 * offset, then either a five-byte info block with three conditions (mode >= 0) or a rectangle
 * shifted by the offset (mode < 0), then priority, optional six extra bytes and the EventCase
 * blocks. MapScene deactivates the event when it binds an actor to it and activates it again in
 * removeActor. getScripts picks the case lazily, recomputing only after markDirty.
 */
package rpg.basic.scene;

import java.io.DataInputStream;

import rpg.extend.game.PlayerData;
import rpg.extend.script.ScriptCommand;

/**
 * 场景事件。mode >= 0 时带属性与触发条件，< 0 时带矩形范围；
 * 另含优先级以及多个EventCase脚本块。
 */
public class SceneEvent {
   /**
    * Starts false after read; activate and deactivate are its only writers here.
    */
   private boolean active;
   private int id;
   private int offsetX;
   private int offsetY;
   private int mode;
   private boolean[] enabled;
   private byte[] compareValues;
   private byte[] info;
   private short[] bounds;
   private int priority;
   private byte[] extra;
   private EventCase[] actions;
   private EventCase selected;
   private int index;
   private boolean dirty;

   public final boolean isActive() {
      return this.active;
   }

   public final void deactivate() {
      this.active = false;
   }

   public final void activate() {
      this.active = true;
   }

   /**
    * Only for mode >= 0 events, which have these arrays. Only the first command slot is compared,
    * and i selects both the stored value and the operator: enabled[1] with compareValues[1] = 3
    * requires slot == 3. No enabled entry means true.
    */
   public final boolean checkConditions() {
      int[] commandSlots = PlayerData.getInstance().getCommandSlots();

      for(int i = 0; i < 3; ++i) {
         if (this.enabled[i] && !this.compare(commandSlots[0], this.compareValues[i], i)) {
            return false;
         }
      }

      return true;
   }

   private final boolean compare(int currentValue, int targetValue, int compareOp) {
      switch(compareOp) {
      case 0:
         return currentValue > targetValue;
      case 1:
         return currentValue == targetValue;
      case 2:
         return currentValue < targetValue;
      default:
         return false;
      }
   }

   public final short[] getBounds() {
      return this.bounds;
   }

   /**
    * Indexes 0 and 1 are x edges shifted by offsetX, 2 and 3 are y edges shifted by offsetY, with
    * sums cut to short. {10,20,5,8} with offset (100,50) becomes {110,120,55,58}.
    */
   private final void applyOffset() {
      this.bounds[0] = (short)(this.bounds[0] + this.offsetX);
      this.bounds[1] = (short)(this.bounds[1] + this.offsetX);
      this.bounds[2] = (short)(this.bounds[2] + this.offsetY);
      this.bounds[3] = (short)(this.bounds[3] + this.offsetY);
   }

   public final int getPriority() {
      return this.priority;
   }

   public final byte[] getExtra() {
      return this.extra;
   }

   public final void markDirty() {
      this.dirty = true;
   }

   /**
    * Strict greater-than keeps the earliest satisfied case among equal kinds; since bestKind
    * starts at -1, a case with kind -1 or lower is never chosen, and selected stays null if
    * nothing qualifies.
    */
   private final void selectAction() {
      if (!this.dirty) {
         return;
      }
      this.dirty = false;
      this.selected = null;

      byte bestKind = -1;

      for(int i = 0; i < this.actions.length; ++i) {
         byte actionKind = this.actions[i].getKind();
         if (actionKind > bestKind && this.actions[i].isSatisfied()) {
            bestKind = actionKind;
            this.selected = this.actions[i];
         }
      }
   }

   /**
    * Returns null for both a missing and an empty array, so callers need only one check.
    */
   public EventCase[] getActions() {
      return this.actions == null || this.actions.length == 0 ? null : this.actions;
   }

   public final ScriptCommand[] getScripts() {
      this.selectAction();
      return this.selected == null ? null : this.selected.getActions();
   }

   public final int getIndex() {
      return this.index;
   }

   public final int getId() {
      return this.id;
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   /**
    * info exists only for mode >= 0 events; index 0 is the level, and indexes 3 and 4 flag locked
    * and hidden when equal to 1.
    */
   public final int getLevel() {
      return this.info[0];
   }

   public final boolean isLocked() {
      return this.info[3] == 1;
   }

   public final boolean isHidden() {
      return this.info[4] == 1;
   }

   public final int getMode() {
      return this.mode;
   }

   /**
    * Any exception, including a truncated stream, gives null instead of a half-read event.
    */
   public static final SceneEvent read(DataInputStream input) {
      try {
         SceneEvent event = new SceneEvent();
         event.id = input.readInt();
         event.offsetX = input.readShort();
         event.offsetY = input.readShort();
         event.mode = input.readShort();
         if (event.mode >= 0) {
            event.info = new byte[5];
            input.read(event.info);
            event.enabled = new boolean[3];
            event.compareValues = new byte[3];

            for(int i = 0; i < 3; ++i) {
               event.enabled[i] = input.readBoolean();
               if (event.enabled[i]) {
                  event.compareValues[i] = input.readByte();
               }
            }
         } else {
            event.bounds = new short[4];

            for(int i = 0; i < 4; ++i) {
               event.bounds[i] = input.readShort();
            }

            event.applyOffset();
         }

         // Shared tail of both layouts, read after the mode-specific block.
         event.priority = input.readByte();
         if (input.readBoolean()) {
            event.extra = new byte[6];
            input.read(event.extra);
         }

         int count = input.readByte();
         event.actions = new EventCase[count];

         for(int i = 0; i < count; ++i) {
            event.actions[i] = EventCase.read(input);
         }

         // Marked dirty so the first getScripts selects a case.
         event.markDirty();
         return event;
      } catch (Exception e) {
         return null;
      }
   }

   private SceneEvent() {
   }
}
