/*
 * Common contract of menu panels: open initialises, update handles keys, paint draws.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

public interface UiPanel {
    void update();                // 更新逻辑（按键处理）
    void paint(Graphics g);       // 绘制逻辑
    void open();                  // 打开面板时的初始化
}
