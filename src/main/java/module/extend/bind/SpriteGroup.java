/*
 * Holds sprites and, on each paint, places each one from the animation record for its type at the
 * viewport's current action and tick, then draws it. paintAll returns whether the viewport has
 * finished.
 */
package module.extend.bind;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 动画数据绑定
 */
public class SpriteGroup {
	private Viewport viewport;
	private Vector sprites;
	private AnimationData frameData;

	/**
	 * Scratch buffer reused for every sprite's extra params; only the first paramLen slots are
	 * meaningful in each setFrame call.
	 */
	private int[] frameParams;
	
	public SpriteGroup(Viewport viewport, AnimationData frameData) {
		this.viewport = viewport;
		sprites = new Vector(10, 2);
		this.frameData = frameData;
		frameParams = new int[10];
	}

	public void addSprite(Sprite sprite) {
		int type = sprite.getTypeId();
		// Sprites whose type has no entry in the animation data are dropped without notice.
		if (frameData.hasType(type))
			sprites.addElement(sprite);
	}

	public void updateAll() {
		for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
			((Sprite)e.nextElement()).update();
		}
	}

	public boolean paintAll(Graphics g, int offsetX, int offsetY) {
		Sprite sprite;
		for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
			sprite = (Sprite)e.nextElement();
			int type = sprite.getTypeId();

			// The frame code selects the action row and the frame tick the entry within it in the
			// frame index.
			int[] data = frameData.getFrame(viewport.getFrameCode(), viewport
					.getFrameTick(), type);

			// With no record, or a negative layer, the sprite is drawn where it already is.
			if (data == null || data[0] < 0) {
				sprite.paint(g, offsetX, offsetY, true);
				continue;
			}

			try {
				// Record coordinates are shifted left 10 bits before the viewport offset is added
				// unscaled, so x 3 becomes 3072 plus getOffsetX().
				sprite.setPosition(data[0], data[3], (data[1] << 10)
						+ viewport.getOffsetX(), (data[2] << 10)
						+ viewport.getOffsetY());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (data[4] > 0) {
				int paramLen = data[5];
				System.arraycopy(data, 6, frameParams, 0, paramLen);
				sprite.setFrame(frameParams, paramLen);
			}

			sprite.paint(g, offsetX, offsetY, true);
		}
		return viewport.isFinished();
	}

}
