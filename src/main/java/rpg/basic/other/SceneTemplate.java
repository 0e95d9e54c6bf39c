/*
 * Abstract base that keeps parallel per-entry arrays (names, values, codes, details) which share
 * one entry index, and exposes them through read-only getters. Subclasses fill the protected
 * fields and supply event handling, text formatting and a per-entry delay.
 */
package rpg.basic.other;

import rpg.basic.db.DataRecord;
import rpg.extend.db.DataManager;

/**
 * 抽象模板基类。
 * <p>
 * 保存名称、数值、详情等条目数据，由子类实现事件处理与文本格式化。
 */
public abstract class SceneTemplate {
   public abstract void onEvent(int keyCode);

   public abstract String formatText(int value0, int value1, int state);

   /**
    * Each getter indexes its array directly, so an index outside that array throws
    * ArrayIndexOutOfBoundsException; there is no other bounds check.
    */
   public String getName(int index) {
      return this.names[index];
   }

   public int getValue(int index) {
      return this.values[index];
   }

   public int getCode(int index) {
      return this.codes[index];
   }

   public abstract int getDelay(int index);

   public int getCount() {
      return this.count;
   }

   public String[] getDetails(int index) {
      return this.details[index];
   }

   protected String[] names;
   protected int[] values;
   protected int[] codes;
   protected String[][] details;
   protected int count;
   protected int type;
   protected DataRecord[] entries;
   protected DataManager dataTable;
   protected String title;
   protected int level;
   protected int[] steps;
}
