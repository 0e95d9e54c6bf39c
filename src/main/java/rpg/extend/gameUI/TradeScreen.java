/*
 * Base for a two-step trade screen. A subclass calls init with a buy list, a sell list and a
 * category, and init then runs setup. In mode 0 the player picks the buy or sell tab. In mode 1
 * the chosen SceneTemplate list is shown through a PagedList, where a quantity is chosen and
 * confirmed. Each update dispatches on mode and then clears input; subclasses supply the drawing,
 * the confirm and cancel tests, and the top-level cancel action.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.InputManager;
import rpg.basic.gameUtil.Disposable;
import rpg.basic.other.SceneTemplate;
import rpg.extend.game.GameController;
import rpg.extend.game.PlayerData;
import rpg.extend.gameUtils.MessageBox;

public abstract class TradeScreen implements UiPanel, Disposable {
  
  
   
   public static final String[] shopTitle={ "商店"};
   /**
    * Index 0 is shown when the money limit is reached, and index 1 after each completed trade.
    */
   public static final String[] tradeMessages={ "钱不够了!", "交易成功!"};
 
   protected int left;
   protected int top;
   protected int width;
   protected int height;

   /**
    * Each of these holds a single row, so the PagedList shows one list. The row is rebuilt in
    * refreshList.
    */
   protected String[][] itemNames=new String[1][];
   
   protected int [][] itemIcons=new int[1][];
   protected String[][] priceTexts=new String[1][];
   protected String[][] itemDescriptions=new String[1][];
   
   protected SceneTemplate buyList;
   protected SceneTemplate sellList;
   protected SceneTemplate currentList;  

   
   /**
    * 0 means choosing buy or sell; 1 means browsing the chosen list.
    */
   protected int mode;
   protected int category;
   protected int tab;
   protected int lastSelected;
  
   
   /**
    * While true, keys 4 and 8 change quantity instead of moving the selection.
    */
   protected boolean confirming;
   protected int quantity;
   
   /**
    * Must be assigned before enterList runs.
    */
   protected PagedList list;
   protected InputManager input = InputManager.getInstance();
   
   protected void showMessage(String message){
     
        messageDialog=MessageBox.create(this);
        messageDialog.show(message, 18);
   }
   protected final void init(SceneTemplate buyList,SceneTemplate sellList,int type) {  
      this.buyList=buyList;
      this.sellList=sellList;
      this.category=type;
      setup();
   }
   
   protected abstract void setup();
   
   public void draw(Graphics g) {
      switch (mode) {
         case 0:
            drawSelectMode(g);
            break;
         case 1:
            drawListMode(g);
            break;
      }
   }

     protected abstract void drawSelectMode(Graphics g);
     
     protected abstract void drawListMode(Graphics g);
     
     
   
   public void reset() {
      mode = 0;
      tab = 0;
      lastSelected = 0;
      confirming = false;
   }
   
   
   

   public void update() {
      switch (mode) {
         case 0:
            updateSelectMode();
            break;
         case 1:
            updateListMode();
            break;
      }
input.clear();
   }
   
   
   
    protected void updateSelectMode() {
      if (isConfirmPressed()) {
         enterList();
      }
      if (isCancelPressed()) {
      		// Cancel closes the controller's active view if there is one, and only otherwise calls
      		// onCancel.
      		if (GameController.getInstance().isViewActive()){
	          GameController.getInstance().getView().close();
	       } else {
           onCancel();         
         }
      }
      // Keys 4 and 8 toggle tab between 0 (buy list) and 1 (sell list), wrapping at both ends.
      switch (input.getKey()) {
         case 4: 
            tab--;
            if (tab < 0) {
               tab = 1;
            }
            break;
         case 8: 
            tab++;
            if (tab > 1) {
               tab = 0;
            }
            break;
      }
      
   }
   
  
   
   protected void enterList() {
     if (tab == 0) currentList= buyList;
     else currentList= sellList;
      refreshList();
      mode = 1;
   }
   
   protected void refreshList(){
     // quantity is reset so a freshly built list never starts with a pending amount, and category
     // is passed as the list kind.
     quantity=0;
     currentList.onEvent(category);
     itemNames[0]=new String[currentList.getCount()];
     priceTexts[0]=new String[currentList.getCount()];
     itemIcons[0]=new int[currentList.getCount()];
     itemDescriptions[0]=new String[currentList.getCount()];
     // Column 0 is the name and column 1 is shown as the value text. The int value is the item's
     // icon.
     for (int i=0;i<itemNames[0].length;i++){
       itemNames[0][i]=currentList.getDetails(i)[0];
       priceTexts[0][i]=currentList.getDetails(i)[1];
       itemIcons[0][i]=currentList.getValue(i);
       itemDescriptions[0][i]=currentList.getName(i);
       
       }
    // Loading the rows also resets the PagedList selection to the first item.
    list.setRowsWithValues(itemNames, priceTexts,itemIcons, left,  top,  width, height); 
}
   
    
    private boolean limitReached;
    protected MessageBox messageDialog;
    
   protected void updateListMode() {
      if (confirming) {
         if (isConfirmPressed()&&hasItems()&&quantity>0) {//确认买卖操作          
            currentList.formatText(category,list.getSelectedIndex(), quantity);
            
            // A sale rebuilds the list so the entries and counts match what is still held. A
            // purchase only resets quantity.
            if (currentList instanceof InventoryList){
            refreshList();
            } else quantity=0;
            showMessage( tradeMessages[1] );
            confirming = false;
         }
         if (isCancelPressed()) {
            confirming = false;
            quantity = 0;
         }
         switch (input.getKey()) {
            case 4: {
               quantity++;
              
               // getDelay gives the largest quantity allowed. For a shop this is limited by money
               // and by 99 held, and reaching the money limit shows the not-enough-money message.
               if (quantity > currentList.getDelay(list.getSelectedIndex())) {
                  quantity = currentList.getDelay(list.getSelectedIndex());
                  // For example, 100 gold at price 30 with room for 10 gives a getDelay of 3. A
                  // fourth press clamps back to 3, and since 100 / 30 = 3 ≤ 3 the message shows.
                  // With 97 held the cap is 2, and 3 ≤ 2 fails, so no message appears.
                  if (currentList instanceof ShopItemList && PlayerData.getInstance().getGold()
                        / currentList.getCode(list.getSelectedIndex()) <= quantity) {//已达可购买上限
                    showMessage(tradeMessages[0]);
                   
                     limitReached=true;
                  }  
                  
                }
            }
            break;
            
            case 8: {
               quantity--;
               // Quantity stops at 0, and confirming is refused while it is 0.
               if (quantity < 0) {
                  quantity = 0;
                 
               }
            }
            break;
         }
         
      } else {
         if (isConfirmPressed()&&hasItems()) {
            confirming = true;
         }
         if (isCancelPressed()) {
            mode = 0;
         }
         // The row keys are dropped because the list has only one row, and switching rows would
         // reset the selection.
         if (input.getKey() == 1 || input.getKey() == 2) {
         	input.clear();
            return;
         }
         list.handleKey(input.getKey());
      }
      // Updated after every list-mode frame, so it follows the selection even while confirming.
      lastSelected = list.getSelectedIndex();
input.clear();
   }
   
    protected boolean hasItems(){
          return itemNames[0].length>0;
    }
   
    protected abstract boolean isConfirmPressed();
   
    protected abstract boolean isCancelPressed();
   
    protected abstract void onCancel();
  
  
   public void onExit() {
      
     
      // Leaving the screen clears the limit flag and drops the message box.
      if(limitReached) limitReached=false;
      messageDialog=null;
   }
}
