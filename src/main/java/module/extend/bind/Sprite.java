package module.extend.bind;

import javax.microedition.lcdui.Graphics;

/**
 * 动画数据绑定
 */

public interface Sprite {

    /**
     * Prepares the frame for the next paint.
     */
    public void update();

    /**
     * param holds paramLen values copied from the frame record starting at index 6.
     */
    public void setFrame(int[] param, int paramLen); // 以动画数据的方式传递参数
    
	public void setPosition(int layer, int frame, int x, int y);

	public int getTypeId();
	
    /**
     * Paints this sprite on the given graphics.
     */
    void paint(Graphics g, int refX, int refY, boolean flushBg);
}
