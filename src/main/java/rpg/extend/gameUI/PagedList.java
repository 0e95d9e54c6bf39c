/*
 * Pages a list of text rows for key navigation. Callers load rows with setRows or
 * setRowsWithValues, and loadRow takes the current row's labels plus its optional value and int
 * arrays. refreshPage splits them into pages of height / itemHeight entries and copies only the
 * visible slice into the page arrays. handleKey switches rows, moves the selection with
 * wrap-around, or jumps a page. draw hands the visible slice and the page-relative selection to
 * the Handler's drawMenu. selectedIndex is absolute within the row, while selectionOffset is its
 * position on the current page.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.extend.gameUtils.UiRenderer;

public class PagedList {
   
   /**
    * Row pitch in pixels. It is 18 from initDefaults until setRows replaces it, and
    * setRowsWithValues keeps whatever value was last set.
    */
   public int itemHeight;
   private int top;
   private int left;
   private int height;
   private int width;
   private String[] pageItems;
   private String[] items;
   private String[] pageValues;
   private String[] values;
   private int[] pageIntValues;
   private int[] rowIntValues;
   private int itemCount;
   private int pageSize;         
   private int pageCount;         
   /**
    * Page text built in refreshPage as currentPage/pageCount, for example "2/3".
    */
   private String pageLabel;         
   private int currentPage;         
   /**
    * Number of entries on the current page: pageSize, except on the last page, which holds the
    * remainder.
    */
   private int lastPageSize;         
   private int selectedIndex;   
   /**
    * Equals selectedIndex % pageSize.
    */
   private int selectionOffset;         
   private int rowCount; 
   private String[][] rows;  
   private String[][] valueRows;  
   private int[][] intRows;  
   private boolean changed; 
   private int currentRow;
   
   private static final SpriteSet imageSet=UiRenderer.fontMain;
    Handler renderer;
   private boolean loaded;
  
    public PagedList(Handler r){
    	renderer=r;
    	initDefaults();
    }

    public void setRows(String[][] items, int left, int top, int width, int height, int itemheight){
    	itemHeight=itemheight;
    	changed=false;
        rowCount=items.length;
        this.rows=items;
        this.valueRows=null;
        this.intRows=null;
        this.left=left;
        this.height=height;
        this.top=top;
        this.width=width;
        // pageSize must be at least 1. A height smaller than itemHeight gives 0, and refreshPage
        // then divides by zero.
        pageSize=this.height/itemHeight;
        currentRow=0; 
        loadRow();
        refreshPage();
        loaded=true;
    }
    /**
     * Wraps the three arrays as a single row, so the row-switching keys always land back on row 0.
     */
    public void setSingleRow(String[] items,String[] values, int[] intValues, int left, int top, int width, int height){
        String[][] item=new String[1][];
        
        String[][] value=new String[1][];
        int[][] intVal=new int[1][];
        item[0]=items;
        value[0]=values;
        intVal[0]=intValues;
        this.setRowsWithValues(item, value, intVal, left, top, width, height);
    }
    
    /**
     * Unlike setRows, this leaves itemHeight and the loaded flag unchanged.
     */
    public void setRowsWithValues(String[][] items,String[][] values, int[][] intValues, int left, int top, int width, int height){
    	changed=false;
        rowCount=items.length;
        this.intRows=intValues;
        this.rows=items;
        this.valueRows=values;
        this.left=left;
        this.top=top;
        this.height=height;
        this.width=width;
        pageSize=this.height/itemHeight;
        currentRow=0; 
        loadRow();
        refreshPage();
     
    }

    private void initDefaults(){
   		itemHeight=18; 
    }
    
    //计算当页数及当页项目数
    private void refreshPage(){
        // For example, with 12 items, pageSize 5 and selectedIndex 7, this is page 2 of 3. Page 2
        // is not the last, so it holds 5 items, indexes 5 to 9; page 3 would hold 12 % 5 = 2.
        currentPage=selectedIndex / pageSize + 1;
        int i = 0;
        if(itemCount % pageSize == 0){
            pageCount = itemCount / pageSize;
            // An empty row still reports one page, so the label reads "1/1".
            if(itemCount <= 0) pageCount = 1;
            i = pageSize;
        } else {
            pageCount = itemCount / pageSize + 1;
            i = itemCount % pageSize;
        }
        pageLabel=new StringBuffer().append(currentPage).append("/").append(pageCount).toString();
        if(currentPage == pageCount) lastPageSize = i; 
        else lastPageSize = pageSize;
        // Returning here leaves pageItems null from loadRow, which makes draw show the empty
        // marker.
        if(itemCount<=0) return;
        
        pageItems=new String[lastPageSize];
        if (valueRows!=null) pageValues=new String[lastPageSize];
        if (intRows!=null) pageIntValues=new int[lastPageSize];
        
        i = (currentPage - 1) * pageSize;
        int k = i + lastPageSize; 
        for(int j = i, l=0; j < k; j++,l++){
            pageItems[l] =items[j];
            if (valueRows!=null) pageValues[l] =values[j];
            if (intRows!=null) pageIntValues[l] =rowIntValues[j];
        }
       
    }




    /**
     * Resets the selection to the first item and drops the old page arrays, then takes
     * currentRow's arrays. rows must already be set and currentRow must be in range.
     */
    private void loadRow(){
    	 pageItems=null;
    	 pageValues=null;
    	 pageIntValues=null;
        values=null;
        items=null;
        rowIntValues=null;
        selectedIndex=0;
        selectionOffset=0;
       if (intRows!=null) rowIntValues=intRows[currentRow];
     items=rows[currentRow];
     if (valueRows!=null) values=valueRows[currentRow];
        itemCount=items.length;
 
    }

 
    /* 
     * 绘制
     * */
    public void draw(Graphics g){
         if(pageItems==null) {
        	 // The empty marker is drawn with the clip set to the full 320×240 screen, centred at
        	 // x 160 and 20 px below top.
        	 g.setClip(0, 0, 320, 240);
       g.setColor(0);
           g.drawString("空",160,top+20,Graphics.HCENTER|Graphics.TOP);
        	 return;
         }
      
     // Only the visible slice is passed, so drawMenu sees indexes 0 to lastPageSize − 1.
     renderer.drawMenu(g,left, top,  width, pageItems,pageValues,pageIntValues, itemHeight,  selectionOffset);
    }

    /**
     * Keys 1 and 2 change row, which resets the selection through loadRow. Keys 4 and 8 move one
     * step with wrap-around and are ignored on an empty row. Keys 128 and 256 jump a page. Any
     * other key returns before the scroll reset at the end.
     */
    public void handleKey(int keyCode){
        switch(keyCode){
            case 1:{
            	previousRow();
            	loadRow();
            	refreshPage();
            }
                break;

            case 2:{
            	nextRow();
            	loadRow();
            	refreshPage();
            }
            	break;
            	
            case 4:{
            	    if(itemCount <= 0) return;
                 selectPrevious();
                 refreshPage();
            }
                break;

            case 8:{
            	 if(itemCount <= 0) return;
                 selectNext();
                 refreshPage();
            }
                  break;

            case 128:
                 previousPage();
                 break;
                  

            case 256:
                 nextPage();
                 break;
                 
            default:return;
           
        }
        UiRenderer.resetScroll();
    }

    private void nextPage(){
        if(currentPage >= pageCount) return;
        // Lands on the first item of the next page. With pageSize 5 and selectedIndex 7 (offset
        // 2), the result is 7 + 5 − 2 = 10.
        selectedIndex += pageSize - selectionOffset;
        selectionOffset = 0;
        refreshPage();
    }

    private void previousPage(){
        if(currentPage <= 1) return;
        // Lands on the first item of the previous page. With the same numbers, the result is 7 −
        // (5 + 2) = 0.
        selectedIndex -= pageSize + selectionOffset;
        selectionOffset = 0;
        refreshPage();
    }
     private final void previousRow(){
        currentRow--;
        // Wraps to the last row. With a single row, both directions stay on row 0.
        if (currentRow < 0) currentRow =rowCount - 1;
    }

    private final void nextRow(){
        currentRow++;
        if(currentRow > rowCount - 1) currentRow = 0;


    }

    private void selectPrevious(){
        selectedIndex--;
        if(selectedIndex < 0){
            // Stepping back from the first item wraps to the last one, which may be on another
            // page. The offset is then recomputed from the absolute index.
            selectedIndex = itemCount - 1;
         
        }
        selectionOffset = selectedIndex % pageSize;
    }

    private void selectNext(){
        selectedIndex++;
        if(selectedIndex >= itemCount){
            selectedIndex = 0;
           
        }
        selectionOffset = selectedIndex % pageSize;
    }

    /**
     * Clamps the value to the last item, or to 0 if the row is empty, and moves the highlight and
     * page to it.
     */
    public void setSelectedIndex(int i){
    	this.selectedIndex=i;
    	 if(selectedIndex>=itemCount){
          selectedIndex=itemCount-1;
          if (selectedIndex<0) selectedIndex=0;
    	 }
    	// For example, with 12 items and pageSize 5, setSelectedIndex(20) clamps to 11, giving
    	// offset 1 on page 3.
    	selectionOffset = selectedIndex % pageSize;
    	refreshPage();
    }
    public void setCurrentRow(int r){
        currentRow=r;
      	loadRow();
      	refreshPage();
    }
	
	//-------------------------getters
	
	public int getSelectedIndex(){
		return this.selectedIndex;
	}
	public String getPageLabel(){ 		
        return pageLabel; 		
    } 	
	public int getCurrentPage(){ 		
        return currentPage; 		
    } 	
	public int getPageSize(){ 		
        return pageSize;		
    } 	
	public int getPageCount(){ 		
        return pageCount; 		
    }
    public int getCurrentRow(){
    	return currentRow;
    }
    public int getSelectionOffset(){
    	return selectionOffset;
    }
    
   public boolean isEmpty(){
   	// Returns true before any row is loaded and for an empty row.
   	if (items==null) return true;
   	 if (items.length==0) return true;
   	return false;
   }

}
