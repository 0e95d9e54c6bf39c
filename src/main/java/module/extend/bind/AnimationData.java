/*
 * Parses binary animation data and looks up the record for one sprite type at a given action and
 * tick. The constructor reads three tables in stream order: type ids, frames of records, and
 * actions that list a frame number per tick. getFrame chains them: the action row and tick give a
 * frame number, and the type's position in typeIds picks the record within that frame. A read
 * error is printed, and the constructor returns with the arrays filled only up to that point.
 */
package module.extend.bind;

import java.io.DataInputStream;

/**
 * 动画数据绑定
 */
public class AnimationData {
	private int[] typeIds;
	/**
	 * Indexed [frame][record][value]; a record holds layer, x, y, image frame, extra-param flag,
	 * param count, then params, or only the layer when the layer is negative.
	 */
	private int[][][] frames;
	/**
	 * One row of frame numbers per action, indexed by tick; a row whose count byte is not positive
	 * stays null.
	 */
	private int[][] frameIndex;

	public AnimationData(DataInputStream is) {
		try {
			byte typeNum = is.readByte();
			typeIds = new int[typeNum];
			for (int i = 0; i < typeNum; i++)
				typeIds[i] = is.readByte();

			short frameNum = is.readShort();
			frames = new int[frameNum][][];
			for (int i = 0; i < frameNum; i++) {
				byte recordCount = is.readByte();
				frames[i] = new int[recordCount][];
				for (int j = 0; j < recordCount; j++) {
					byte recordLength = is.readByte();
					// The array size comes from the stream's own length byte, not from how many
					// fields are read below.
					frames[i][j] = new int[recordLength];
					frames[i][j][0] = is.readByte(); // Layer

					if (frames[i][j][0] > -1) {
						frames[i][j][1] = is.readShort(); // X
						frames[i][j][2] = is.readShort(); // Y
						frames[i][j][3] = is.readByte(); // Frame
						frames[i][j][4] = is.readByte(); // has extra params

						if (frames[i][j][4] > 0) {
							frames[i][j][5] = is.readByte(); // param count

							for (int k = 0; k < frames[i][j][5]; k++)
								frames[i][j][6 + k] = is.readByte(); // param k

						}
					}
				}
			}
			short actionNum = is.readShort();
			frameIndex = new int[actionNum][];

			for (int i = 0; i < actionNum; i++) {
				byte frameCount = is.readByte();
				if (frameCount > 0) {
					frameIndex[i] = new int[frameCount];

					for (int j = 0; j < frameCount; j++)
						frameIndex[i][j] = is.readShort();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int[] getFrame(int code, int tick, int type) {
		// Only the low 16 bits of code pick the action row, so code 0x10002 reads row 2.
		int frame = frameIndex[code & 0xFFFF][tick];
		if (frame >= 0) {// 有帧
			int typeIndex = -1;
			// find type index
			for (int k = 0; k < typeIds.length; k++) {
				if (typeIds[k] == type) {
					typeIndex = k;
					break;
				}
			}

			if (typeIndex < 0 || typeIndex >= frames[frame].length)
				return null;
			else
				return frames[frame][typeIndex];

		}
		return null;

	}

	public boolean hasType(int type) {
		for (int i = 0; i < typeIds.length; i++) {
			if (typeIds[i] == type)
				return true;
		}
		return false;
	}

}
