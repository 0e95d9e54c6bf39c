package rpg.extend.gameUI;

import rpg.basic.db.Record;
import rpg.basic.other.SceneTemplate;
import rpg.extend.db.Database;
import rpg.extend.game.PlayerData;

public class InventoryList extends SceneTemplate {
  
 private int []sellPrices;
   
   /**
    * The maximum sell quantity is the amount held, saved in onEvent, not a price.
    */
   public int getDelay(int index) {
       //max value
      return sellPrices[index];
   }

   public String formatText(int type,int index, int quantity) {
      if (quantity == 0) return null;
      int income = quantity * getUnitPrice(index);
      PlayerData data = PlayerData.getInstance();
      // Money is added before the stock is removed. type 0 sells equipment, and types 1 and 2 sell
      // items.
      data.addMoney(income);
      switch (type) {
         case 0:
            data.removeEquipment(itemIds[index], quantity);
            break;
         case 1:
         case 2:
            data.removeItem(itemIds[index], quantity);
            break;
      }
      money = PlayerData.getInstance().getMoney();
      return resultMessage;
   }

   public void onEvent(int type) {
      PlayerData data = PlayerData.getInstance();
      database = Database.getInstance();
      switch (type) {
         case 0:
            count = data.getEquipmentKindCount();
            break;
         case 1:
         case 2:
            count = data.getItemKindCount();
            break;
      }
      records = new Record[count];
      descriptions = new String[count];
      kinds = new int[count];
      prices = new int[count];
      itemIds = new int[count];
      details = new String[count][2];
      sellPrices = new int[count];
      switch (type) {
         case 0:
            for (int i = 0; i < count; i++) {
               // Slot column 0 holds the item ID used to read the table row. Equipment uses table
               // 6 and items use table 7.
               byte id = data.getEquipmentSlots()[i][0];
               records[i] = database.getRecord(6, id);
               descriptions[i] = records[i].getString(1);
               kinds[i] = records[i].getInt(10);
               // The sell list shows table 6 column 9, while the shop uses column 8 as its price.
               prices[i] = records[i].getInt(9);
               itemIds[i] = id;
               details[i][0] = records[i].getString(0);
               details[i][1] = Integer.toString(prices[i]);
               sellPrices[i] = data.getEquipmentCount(id);
            }
            break;
         case 1:
         case 2:
            for (int i = 0; i < count; i++) {
               byte id = data.getItemSlots()[i][0];
               records[i] = database.getRecord(7, id);
               descriptions[i] = records[i].getString(1);
               kinds[i] = records[i].getInt(8);
               // The sell list shows table 7 column 7, while the shop uses column 6 as its price.
               prices[i] = records[i].getInt(7);
               itemIds[i] = id;
               details[i][0] = records[i].getString(0);
               details[i][1] = Integer.toString(prices[i]);
               sellPrices[i] = data.getItemCount(id);
            }
            break;
      }
   }
}
