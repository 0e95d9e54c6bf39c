package rpg.extend.gameUI;

import rpg.basic.db.Record;
import rpg.basic.other.SceneTemplate;
import rpg.extend.db.Database;
import rpg.extend.game.PlayerData;

public class ShopItemList extends SceneTemplate {
  
   public int getDelay(int index) {
      // The cap is 99 per item. Holding 95 leaves room for 4.
      capacity = 99 - PlayerData.getInstance().getItemCount(itemIds[index]);
      // With 250 money and a price of 60, 250/60 = 4, so the result is min(4, 4) = 4. A price of 0
      // would divide by zero.
      return Math.min(PlayerData.getInstance().getMoney() / prices[index], capacity);
   }
   
   public String formatText(int type,int index, int quantity) {
        if(quantity==0) return null;
      
         int cost = quantity * getUnitPrice(index);
         PlayerData data=PlayerData.getInstance();
         // Money is taken before the items are added. type 0 adds equipment, and types 1 and 2 add
         // items.
         data.spendMoney(cost);
         switch (type) {
            case 0:
               data.addEquipment(itemIds[index], quantity);
               break;
            case 1:
            case 2:
               data.addItem(itemIds[index], quantity);
               break;
         }
         money = PlayerData.getInstance().getMoney();
         return resultMessage;         
   }
   
   public void onEvent(int type) {
      money = PlayerData.getInstance().getMoney();
      database = Database.getInstance();
      // 表7的前22项属于类型2，其余属于类型1
      int offset = 22;
      switch (type) {
         case 0:
            count = database.getRecordCount(6);
            break;
         case 1:
            count = database.getRecordCount(7) - offset;
            break;
         case 2:
            count = offset;
            break;
      }
      // All the parallel arrays are sized by count and filled at the same index.
      records = new Record[count];
      descriptions = new String[count];
      kinds = new int[count];
      prices = new int[count];
      itemIds = new int[count];
      details = new String[count][2];
      switch (type) {
         case 0:
            for (int i = 0; i < count; i++) {
               records[i] = database.getRecord(6, i);
               descriptions[i] = records[i].getString(1);
               kinds[i] = records[i].getInt(10);
               prices[i] = records[i].getInt(8);
               itemIds[i] = i;
               details[i][0] = records[i].getString(0);
               details[i][1] = Integer.toString(prices[i]);
            }
            break;
         case 1:
            for (int i = 0; i < count; i++) {
               records[i] = database.getRecord(7, i + offset);
               descriptions[i] = records[i].getString(1);
               prices[i] = records[i].getInt(6);
               kinds[i] = records[i].getInt(8);
               itemIds[i] = i + offset;
               details[i][0] = records[i].getString(0);
               details[i][1] = Integer.toString(prices[i]);
            }
            break;
         case 2:
            for (int i = 0; i < count; i++) {
               records[i] = database.getRecord(7, i);
               descriptions[i] = records[i].getString(1);
               kinds[i] = records[i].getInt(8);
               prices[i] = records[i].getInt(6);
               itemIds[i] = i;
               details[i][0] = records[i].getString(0);
               details[i][1] = Integer.toString(prices[i]);
            }
            break;
      }
   }
}
