/*
 * Plays one animation sequence in a loop. The constructor caches the sequence's frame count, and
 * each draw call advances one frame, wrapping back to 0 after the last, then draws that frame at
 * the given point.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.Animation;

public class AnimationPlayer {

    private int currentFrame;
    private int frameCount;
    private int animationId;
    private int extraParam;
    private Animation animation;


    public AnimationPlayer() {
    }


    public AnimationPlayer(int animationId, Animation animation) {
        // Starting at -1 makes the first draw show frame 0.
        this.currentFrame = -1;
        this.animation = animation;
        this.frameCount = animation.getFrameCount(animationId);
        this.animationId = animationId;
    }


    public void draw(Graphics graphics, int x, int y) {
        ++this.currentFrame;
        if (this.currentFrame >= this.frameCount) {
            this.currentFrame = 0;
        }
        this.animation.draw(graphics, x, y, this.animationId, this.currentFrame, this.extraParam);
    }
}
