/*
 * Gives SpriteGroup its offset, current action code and tick, and finished flag.
 */
package module.extend.bind;

/**
 * 动画数据绑定
 *
 */

public interface Viewport {

    public int getOffsetX();
    public int getOffsetY();
    public int getFrameCode();
    public int getFrameTick();
    public boolean isFinished(); // 播完
}
