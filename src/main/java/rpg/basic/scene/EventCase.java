/*
 * Parses and evaluates one conditional script block. read takes from a stream a 3x3 condition
 * table, a mode byte, a kind byte and a list of script commands. isSatisfied tests that table
 * against player state, so a caller can decide whether this block's commands may run.
 */
package rpg.basic.scene;

import java.io.DataInputStream;

import rpg.extend.game.PlayerData;
import rpg.extend.script.ScriptCommand;

/**
 * 事件脚本块。一个场景事件可包含多个EventCase，
 * 每个块有独立的触发条件和脚本列表。
 */
public class EventCase {
   /**
    * enabled[row][i] says whether values[row][i] is tested; isSatisfied tests rows 0 and 1.
    */
   private boolean enabled[][];
   private byte values[][];
   private byte mode;
   private byte kind;
   private ScriptCommand scripts[];

   public final byte getKind() {
      return this.kind;
   }

   /**
    * Every enabled condition must hold, and disabled ones are skipped, so a block with no enabled
    * conditions is always satisfied. In row 0 the column doubles as the operator: enabled[0][2]
    * with values[0][2] = 5 requires the first command slot to be below 5.
    */
   public final boolean isSatisfied() {
      PlayerData game = PlayerData.getInstance();
      int value = game.getCommandSlots()[0];

      for(int i = 0; i < 3; ++i) {
         if (this.enabled[0][i] && !this.compare(value, this.values[0][i], i)) {
            return false;
         }
      }

      for(int i = 0; i < 3; ++i) {
         if (this.enabled[1][i] && !game.compareGridCell(this.values[1][i], i)) {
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

   public final ScriptCommand[] getActions() {
      return this.scripts;
   }

   /**
    * Stream layout is nine flag/value pairs, where a value byte follows only a true flag, then
    * mode, kind and a signed count of commands. Any exception, including end of stream or a
    * negative count failing the allocation, makes the result null rather than a partly filled
    * block.
    */
   public static EventCase read(DataInputStream input) {
      EventCase eventCase = new EventCase();

      try {
         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               eventCase.enabled[i][j] = input.readBoolean();
               if (eventCase.enabled[i][j]) {
                  eventCase.values[i][j] = input.readByte();
               }
            }
         }

         eventCase.mode = input.readByte();
         eventCase.kind = input.readByte();
         int count = input.readByte();
         eventCase.scripts = new ScriptCommand[count];

         for(int i = 0; i < count; ++i) {
            eventCase.scripts[i] = ScriptCommand.read(input);
         }

         return eventCase;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Private, so blocks are made only through read; the tables are allocated here for read to
    * fill.
    */
   private EventCase() {
      this.enabled = new boolean[3][3];
      this.values = new byte[3][3];
   }
}
