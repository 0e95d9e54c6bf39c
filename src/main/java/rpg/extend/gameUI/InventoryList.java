/*
 * Builds the sell list from what the player holds and carries out a sale. onEvent fills the
 * inherited parallel arrays, from table 6 for kind 0 and from table 7 for kinds 1 and 2, with one
 * slot per held entry, and records each held amount. getDelay then caps the sale quantity at that
 * amount. formatText pays the player and removes the sold quantity.
 */
package rpg.extend.gameUI;

import rpg.basic.db.DataRecord;
import rpg.basic.other.SceneTemplate;
import rpg.extend.db.DataManager;
import rpg.extend.game.PlayerData;

public class InventoryList extends SceneTemplate {
  
 /**
  * Held amount for each list slot, parallel to steps. It is the largest quantity getDelay allows
  * to be sold.
  */
 private int []heldCounts;
   
   public int getDelay(int index) {
       //max value
      return heldCounts[index];
   }

   public String formatText(int type,int index, int quantity) {
      if (quantity == 0) return null;
      // For example, selling 3 at a code of 20 gives 60. With 999980 gold already held, only 20 is
      // added.
      int income = quantity * getCode(index);
      PlayerData data = PlayerData.getInstance();
      // Money is added before the stock is removed, only up to the 999999 cap, which addGold
      // would otherwise refuse whole. type 0 sells equipment, and types 1 and 2 sell items.
      data.addGold(Math.min(income, 999999 - data.getGold()));
      switch (type) {
         case 0:
            data.removeSkillLevels(steps[index], quantity);
            break;
         case 1:
         case 2:
            data.removeItems(steps[index], quantity);
            break;
      }
      // level is refreshed to the gold total after the sale.
      level = PlayerData.getInstance().getGold();
      return title;
   }

   public void onEvent(int type) {
      PlayerData data = PlayerData.getInstance();
      dataTable = DataManager.getInstance();
      switch (type) {
         case 0:
            count = data.getSkillKindCount();
            break;
         case 1:
         case 2:
            count = data.getItemKindCount();
            break;
      }
      // Every array is reallocated with the new count, so the refresh that follows a sale reflects
      // the current holdings.
      entries = new DataRecord[count];
      names = new String[count];
      values = new int[count];
      codes = new int[count];
      steps = new int[count];
      details = new String[count][2];
      heldCounts = new int[count];
      switch (type) {
         case 0:
            for (int i = 0; i < count; i++) {
               // The first byte of each held entry is the record id. It is used to look up the
               // record and, through steps, to remove stock in formatText.
               byte id = data.getSkillEntries()[i][0];
               entries[i] = dataTable.getRecord(6, id);
               names[i] = entries[i].getString(1);
               values[i] = entries[i].getInt(10);
               codes[i] = entries[i].getInt(9);
               steps[i] = id;
               details[i][0] = entries[i].getString(0);
               details[i][1] = Integer.toString(codes[i]);
               heldCounts[i] = data.getSkillLevel(id);
            }
            break;
         case 1:
         case 2:
            for (int i = 0; i < count; i++) {
               byte id = data.getItemEntries()[i][0];
               entries[i] = dataTable.getRecord(7, id);
               names[i] = entries[i].getString(1);
               values[i] = entries[i].getInt(8);
               codes[i] = entries[i].getInt(7);
               steps[i] = id;
               details[i][0] = entries[i].getString(0);
               details[i][1] = Integer.toString(codes[i]);
               heldCounts[i] = data.getItemCount(id);
            }
            break;
      }
   }
}
