/*
 * Builds a shop's buy list and carries out a purchase. onEvent stores the kind and fills the
 * inherited parallel arrays, from all of table 6 for kind 0 or from a slice of table 7 for kinds 1
 * and 2, and records the current gold. getDelay limits the purchase quantity by both gold and the
 * room left below 99. formatText takes the money and adds the goods.
 */
package rpg.extend.gameUI;

import rpg.basic.db.DataRecord;
import rpg.basic.other.SceneTemplate;
import rpg.extend.db.DataManager;
import rpg.extend.game.PlayerData;

public class ShopItemList extends SceneTemplate {
  
   public int getDelay(int index) {
      // The cap is 99 per item. Holding 95 leaves room for 4. Kind 0 holds consumables (table 6).
      int capacity = 99 - (type == 0 ? PlayerData.getInstance().getSkillLevel(steps[index])
            : PlayerData.getInstance().getItemCount(steps[index]));
      // Reads type as set by onEvent, so onEvent must run first. For example, 250 gold at price 30
      // affords 8, but with 95 held the cap leaves 4, so 4 is returned.
      return Math.min(PlayerData.getInstance().getGold() / codes[index], capacity);
   }
   
   public String formatText(int type,int index, int quantity) {
        if(quantity==0) return null;
      
         int cost = quantity * getCode(index);
         PlayerData data=PlayerData.getInstance();
         // No gold check is made here. TradeScreen never passes a quantity above getDelay, and
         // that bound keeps the cost within the gold held.
         data.spendGold(cost);
         switch (type) {
            case 0:
               data.addSkillLevels(steps[index], quantity);
               break;
            case 1:
            case 2:
               data.addItems(steps[index], quantity);
               break;
         }
         level = PlayerData.getInstance().getGold();
         return title;         
   }
   
   public void onEvent(int type) {
      this.type = type;
      level = PlayerData.getInstance().getGold();
      dataTable = DataManager.getInstance();
      // 表7的前22项属于类型2，其余属于类型1
      int offset = 22;
      switch (type) {
         case 0:
            count = dataTable.getCount(6);
            break;
         case 1:
            // For example, with 50 records in table 7, kind 1 lists 28 records with ids 22 to 49.
            // steps keeps those real ids, so formatText adds the right item.
            count = dataTable.getCount(7) - offset;
            break;
         case 2:
            count = offset;
            break;
      }
      entries = new DataRecord[count];
      names = new String[count];
      values = new int[count];
      codes = new int[count];
      steps = new int[count];
      details = new String[count][2];
      switch (type) {
         case 0:
            for (int i = 0; i < count; i++) {
               entries[i] = dataTable.getRecord(6, i);
               names[i] = entries[i].getString(1);
               values[i] = entries[i].getInt(10);
               // Buy prices come from column 8 here and from column 6 for table 7. InventoryList
               // sells using columns 9 and 7 instead.
               codes[i] = entries[i].getInt(8);
               steps[i] = i;
               details[i][0] = entries[i].getString(0);
               details[i][1] = Integer.toString(codes[i]);
            }
            break;
         case 1:
            for (int i = 0; i < count; i++) {
               entries[i] = dataTable.getRecord(7, i + offset);
               names[i] = entries[i].getString(1);
               codes[i] = entries[i].getInt(6);
               values[i] = entries[i].getInt(8);
               steps[i] = i + offset;
               details[i][0] = entries[i].getString(0);
               details[i][1] = Integer.toString(codes[i]);
            }
            break;
         case 2:
            for (int i = 0; i < count; i++) {
               entries[i] = dataTable.getRecord(7, i);
               names[i] = entries[i].getString(1);
               values[i] = entries[i].getInt(8);
               codes[i] = entries[i].getInt(6);
               steps[i] = i;
               details[i][0] = entries[i].getString(0);
               details[i][1] = Integer.toString(codes[i]);
            }
            break;
      }
   }
}
