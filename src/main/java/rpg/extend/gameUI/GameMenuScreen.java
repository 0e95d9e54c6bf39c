/*
 * Runs the in-game pause menu inside a centred 176×208 panel. It moves between three states: 0
 * with focus on the tab bar, 1 choosing one of the six entries held in a PagedList, and 2 showing
 * either the help page or the save-slot screen from the controller's GameMenu. update reads the
 * controller's current key each frame and clears it after handling it. paint draws the panel, tab
 * bar, list or sub-page, and then any open ChoiceBox on top. The screen is also the list's row
 * drawer through drawMenu and the dialog listener, so a yes/no answer arrives in onDialogResult
 * and is read against the selected entry.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.gameUtil.DialogListener;
import rpg.basic.util.GameUtil;
import rpg.extend.game.GameConstants;
import rpg.extend.game.GameController;
import rpg.extend.game.GameMenu;
import rpg.extend.gameUtils.Alerts;
import rpg.extend.gameUtils.ChoiceBox;
import rpg.extend.gameUtils.UiRenderer;

public class GameMenuScreen implements UiPanel,Handler, DialogListener {
    // 菜单栏目
    public static final String[][] menuItems = {
        {"继续游戏", "存档",  "声音",  "帮助", "返回主菜单","退出游戏"}
    };

    /**
     * Column 0 of the tab bar uses ScreenManager.currentIndex. In paint, state 0 keeps the
     * highlight on the tab bar.
     */
    public static final int[] menuCodes = { 
       14, 22, 18,23
    };

    /**
     * Draws the help and save pages and moves the save-slot cursor while state is 2. It is fetched
     * once in the constructor.
     */
    private GameMenu saveSystem;
    /**
     * The list is built with this screen as its Handler, so PagedList.draw calls back into
     * drawMenu. Its rows are loaded only in open, and until then draw shows the empty marker.
     */
    private PagedList menu=new PagedList(this);
    /**
     * Non-null while a volume or yes/no box is open. paint draws it last, and onDialogResult and
     * onCancel set it back to null.
     */
    public ChoiceBox dialog;
    
    private int state;
    
    private int offsetX, offsetY;
    private int menuWidth, menuHeight;

    // 状态: 0=标签栏, 1=菜单项, 2=存档/帮助页
    
    public GameMenuScreen() {
    saveSystem=GameController.getInstance().getSceneManager();
    initLayout();
    }

    private void initLayout() {
        // 计算居中位置
        menuWidth = 176;
        menuHeight = 208;
        // Centres the panel on a 320×240 screen: (320 − 176) / 2 = 72 and (240 − 208) / 2 = 16, so
        // the panel spans x 72–247 and y 16–223.
        offsetX = (320 - menuWidth) / 2;
        offsetY = (240 - menuHeight) / 2;
    }

    public void paint(Graphics g) {
        // 绘制主背景
        UiRenderer.drawPanel(g, offsetX, offsetY, menuWidth, menuHeight);
        
        // 绘制标签栏
        UiRenderer.drawTabBar(g, offsetX, offsetY, ScreenManager.currentIndex,  (state == 0));
        
        // 绘制内容框架
        UiRenderer.drawRoundOutline(g, 
            offsetX + 4, offsetY + 32,
            menuWidth - 8, menuHeight - 56);
        
        // States 0 and 1 both draw the list, but drawMenu highlights a row only when state is not
        // 0. In the tab-bar state the entries therefore appear without a cursor.
        switch (state) {
            case 0:
            case 1:
                // 绘制菜单
                menu.draw(g);            
                // 绘制滚动条
                UiRenderer.drawScrollBar(g, offsetX + menuWidth - 14, offsetY + 32, 
                    menuHeight - 56, menu.getCurrentPage(), menu.getPageCount());
                break;
                
            case 2:
                // Entry 3 is Help, so it shows the help page; any other selection in state 2 shows
                // the save screen. This is why openSaveScreen forces index 1.
                if(menu.getSelectedIndex()== 3){
                    saveSystem.drawHelpPage(g);
                } else {
                    saveSystem.drawSaveDialog(g);
                }
                break;
        }
        
        // 绘制对话框
        if (dialog != null) {
            dialog.draw(g);
        }
    }
    
    /**
     * 打开存档界面
     */
    public void openSaveScreen() {
        // Selecting entry 1 first makes paint, update and onDialogResult treat state 2 as the save
        // screen rather than help.
        menu.setSelectedIndex(1);
        state = 2;
        saveSystem.startLoadGame();
    }

    /**
     * 更新菜单逻辑
     */
    public void update() {
        int key = GameController.getCurrentKeyCode();
        
        switch (state) {
            case 0: // 标签栏状态
                // Either the special key or key code 8 moves focus down into the entry list. Any
                // other key goes to ScreenManager, whose currentIndex the tab bar paints.
                if(GameController.isSpecialKeyPressed() || key==8){
                         // 进入菜单项选择
                	 state=1;
                         }else  {
                    ScreenManager.handleKey(key);
                   
                }
                GameController.clearKeyInput();    
                break;
                
            case 1: // 菜单项状态
                
                 // The confirm key leaves the list for the tab bar, but that key still reaches
                 // menu.handleKey below. The special key runs the selected entry and returns
                 // early, so the list does not also react to it.
                 if(GameController.isConfirmKey()){
                     state=0;
                 } else if(GameController.isSpecialKeyPressed()){
                     // 执行选中的菜单项
                	 handleMenuSelect();
                     GameController.clearKeyInput();
                     return; // 无需再处理menu的按键事件
                 }

                
                // menuItems has a single row, so the row keys wrap back to row 0 and reload it,
                // which resets the selection to the first entry.
                menu.handleKey(key);
                GameController.clearKeyInput();                       
                break;
                    
            case 2: // 存档/帮助页状态
            	// In help, the confirm key returns to the list. In the save screen, every key goes
            	// through handleMenuConfirm, which clears the input itself.
            	if(menu.getSelectedIndex()==3){
            		if(GameController.isConfirmKey()){
            			state=1;
            		}
            		
            		GameController.clearKeyInput();                  
            	} else {
                    // 存档时的特殊处理
                    handleMenuConfirm();
                }

                break;
        }
    }
    
    /**
     * 显示主菜单
     */
    public void open() {
        state = 0;
        menu.setRows(menuItems, offsetX + 15, offsetY + 40, 130, 150, GameUtil.fontHeight*3/2);
    }

    /**
    * 处理菜单选择
    */
    private void handleMenuSelect() {
       // The case numbers follow the order of menuItems[0].
       switch (menu.getSelectedIndex()) {
           case 0: // 继续游戏
               state = 0;
               ScreenManager.resetCurrent();
               break;
               
           case 1: // 存档
               state = 2;
               saveSystem.startLoadGame();       
               break;
               
           case 2: // 声音
               // The volume box is answered through onDialogResult with entry 2 selected, and that
               // answer only closes the box.
               dialog = ChoiceBox.create(this);
               // Opens the volume gauge.
               dialog.open();
               
               break;
               
           case 3: // 帮助
               state = 2;
               saveSystem.initHelp();
               break;
           case 4: // 返回主菜单
               // Answer 0 is the first of yesNoOptions, and onDialogResult treats it as a request
               // to open screen 2.
               dialog = ChoiceBox.create(this);//对话方法
               dialog.show("是否返回主菜单",GameConstants.yesNoOptions);
               break;  
           case 5://退出游戏
               GameMenu.exitRequested= true;
        	   // Screen 17 is handed to the controller, but only after exitRequested is set.
        	   GameController.getInstance().showMenuScreen(17);
        	   break;	   
       }
    }


    
    /**
     * 处理存档状态下的确认选择
     */
    
    private void handleMenuConfirm() {
    	
        // The confirm key backs out to the list. The special key saves into the current slot:
        // directly if the slot is empty, or after a yes/no box when GameMenu reports it already
        // holds a save.
        if(GameController.isConfirmKey()){
         state=1;
        } else if(GameController.isSpecialKeyPressed()){
        	    
            // 根据存档状态执行不同操作
            if (GameMenu.isSlotSaved(saveSystem.getSlotIndex())) {
            // 已存在存档 - 询问是否覆盖
            dialog = ChoiceBox.create(this);//对话方法
            dialog.show("是否覆盖存档?",GameConstants.yesNoOptions);
            
            } else {
           Alerts.saveSlot(saveSystem.getSlotIndex());   
            }
        }
         // Key 4 and key 8 move the slot cursor through GameMenu. They are handled in the same
         // call as the confirm and special keys above.
         switch(GameController.getCurrentKeyCode()){
            case 4:{
               saveSystem.moveSlotUp();
            }
                break;

            case 8:{
            	saveSystem.moveSlotDown();
            }
            	break;
            	   
            default:
        }
        GameController.clearKeyInput();   
     
    }
    
    /**
     * PagedList.draw calls this with only the current page's labels and the page-relative
     * selectionOffset. selected therefore ranges from 0 to the page size − 1, and row i is drawn
     * at y + i × rowHeight.
     */
    public void drawMenu(Graphics g,int x, int y, int w, String[] labels,String[] values,int[] icons, int rowHeight, int selected){
    	 int color,bgColor,shift;
    	 for (int i = 0; i < labels.length; i++) {
    		 // The selected row is highlighted, shifted 2 px right and down, and given a cursor
    		 // icon, but only outside the tab-bar state.
    		 if (selected == i&&state !=0) {
            // 选中项
            color = 0xFFEBC8; 
            bgColor = 0xF26B6F;   
            shift=2;            
        } else {
        	shift=0;
            color = 0x2C3E7E;
            bgColor = 0xA89C95;
        }
        //绘制背景
        g.setColor(bgColor); 
        // Each row's box is fontHeight + 4 tall with 12 px corners, and the label is centred at x
        // + w/2. For example, with rowHeight 18 and row 2 selected, the box starts at y + 2 × 18 +
        // 2 = y + 38.
        g.fillRoundRect(x+shift, y  + i * rowHeight+shift, w, GameUtil.fontHeight+4, 12, 12);
        //绘制文字
        g.setColor(color);
        g.drawString(labels[i],x+w/2+shift,y + i * rowHeight+shift,Graphics.HCENTER|Graphics.TOP);
        //绘制游标
        if (selected==i&&state!=0)   UiRenderer.drawSpecialIcon(g, x+shift+w, y +i * rowHeight+shift+GameUtil.fontHeight+4,  Graphics.BOTTOM|Graphics.RIGHT);
     
         }

    }
   
   
    
    /**
     * The dialog is cleared first, then the selected entry decides what the answer means. Entry 4
     * with answer 0 opens screen 2, and entry 1 with answer 0 writes the current slot. Any other
     * pairing, such as the volume box, only closes the dialog.
     */
    public void onDialogResult(int result) {
        dialog=null;
        int currentIndex = menu.getSelectedIndex();
       if(currentIndex==4){//返回主菜单时
           if(result==0)  //确认返回主菜单     
           GameController.getInstance().showMenuScreen(2);
           
       } else if(currentIndex==1 && result==0){//确认覆盖存档
            Alerts.saveSlot(saveSystem.getSlotIndex());
       }
    }
    
    /**
     * Closing without an answer leaves state unchanged, so the save screen or list stays where it
     * was.
     */
    public void onCancel(){
        dialog=null;
    }

}
