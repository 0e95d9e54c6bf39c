package rpg.basic.util;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.ekernel.container.ContainerHost;
import module.sound.SoundPlayerBase;
import rpg.extend.game.GameController;

public final class GameUtil {

	/* ==================== RANDOM NUMBER GENERATOR ==================== */
	private static Random random = new Random();

	/**
	 * Generates a random integer with the specified upper bound
	 * 
	 * @param bound Upper bound (exclusive) of the random range
	 * @param positive If true, result will always be positive
	 * @return Random integer in range [0, bound)
	 */
	public static final int randomInt(int bound, boolean positive) {
		int rand = random.nextInt();
		if(positive) {
			// Clearing the sign bit keeps the value non-negative, so the remainder falls in [0,
			// bound); without it the result can be negative, down to -(bound - 1).
			rand &= Integer.MAX_VALUE;
		}
		// A bound of zero throws ArithmeticException.
		return rand % bound;
	}

	/* ==================== FONT UTILITIES ==================== */
	public static final Font font = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL
	);
	public static final int cjkCharWidth = font.charWidth('仙');
	public static final int fontHeight = font.getHeight();

	/* ==================== ANIMATION ==================== */
	public static int tick = 0;

	/**
	 * Pre-calculated sine table (0-90 degrees, scaled by 1024)
	 */
	private static final int[] sineTable = {
			0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 
			247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 
			448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 
			630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 
			784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 
			904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 
			984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 
			1020, 1021, 1022, 1023, 1023, 1024
	};

	/**
	 * Calculates sine of the given angle in degrees
	 * Returns value scaled by 1024
	 * 
	 * @param angle Angle in degrees
	 * @return Sine value scaled by 1024
	 */
	public static final int sin(int angle) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 then gives 330.
		int index = angle % 360;
		if(index < 0) {
			index = 360 + index;
		}
		
		// The table holds 91 entries for 0..90, and the other quadrants mirror them: sin(150)
		// reads index 30 (511), sin(210) returns -511.
		if(index <= 90) {
			return sineTable[index];
		} else if(index <= 180) {
			return sineTable[180 - index];
		} else if(index <= 270) {
			return -sineTable[index - 180];
		} else {
			return -sineTable[360 - index];
		}
	}

	/**
	 * Calculates cosine of the given angle in degrees
	 * Returns value scaled by 1024
	 * 
	 * @param angle Angle in degrees
	 * @return Cosine value scaled by 1024
	 */
	public static final int cos(int angle) {
		// Shifting by 90 degrees turns sine into cosine: cos(0) = sin(90) = 1024.
		return sin(90 + angle);
	}

	/**
	 * Converts percentage to alpha value for region filling
	 * 
	 * @param p Percentage (0-100)
	 * @return Alpha value (0-255)
	 */
	public static int percentToAlpha(int p) {
		// 255 is scaled by 1024 before dividing so that integer division keeps precision: p = 50
		// gives 261120 * 50 / 100 = 130560, and >> 10 gives 127.
		return ((255 << 10) * p / 100) >> 10;
	}

	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		// The clip is left set to this rectangle after the call, so later drawing stays clipped
		// until it is reset.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/* ==================== DRAWING BUFFER MANAGEMENT ==================== */
	/** Height of each render chunk in pixels */
	public static int chunkHeight = 30;

	/** Current fill color for fillRect operations */
	public static int color;

	/** Current alpha value for fillRect operations (0-100) */
	public static int alpha;

	/** Pixel buffer holding chunkHeight rows of 320 pixels */
	public static int[] pixelBuffer = new int[ContainerHost.WIDTH * chunkHeight];

	/**
	 * Sets the fill color and alpha, updating the pixel buffer if needed
	 * 
	 * @param c RGB color value
	 * @param a Alpha value (0-100)
	 */
	public static void setFillColor(int c, int a) {
		// Refilling the whole buffer is costly, so repeated calls with the same color and alpha
		// return at once.
		if(color == c && alpha == a) {
			return;
		}
		color = c;
		alpha = a;
		// The color is expected to have no alpha bits of its own, since the alpha byte is ORed
		// into bits 24..31.
		int argb = c | (percentToAlpha(a) << 24);
		// Only the first entry is checked, which holds because every fill writes the same value to
		// all entries.
		if(pixelBuffer[0] == argb) {
			return;
		}
		for(int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = argb;
		}
	}

	/**
	 * Draws a region from the pixel buffer with clipping
	 * 
	 * @param g Graphics context
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param width Width of region
	 * @param height Height of region
	 */
	public static void drawBufferRegion(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		// Offset 0 and scanlength 320 read the buffer from its start, one 320-pixel row per screen
		// row.
		drawBufferClipped(g, 0, ContainerHost.WIDTH, x, y, width, height, true);
	}

	
	/**
	 * Draws buffer content with chunked rendering and clipping
	 * 
	 * @param g Graphics context
	 * @param pixBufOffset Pixel buffer offset
	 * @param scanlength Scan length in pixels
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param width Width to draw
	 * @param height Height to draw
	 * @param processAlpha Whether to process alpha
	 */
	public static void drawBufferClipped(Graphics g, int pixBufOffset, int scanlength, int x, int y,
			int width, int height, boolean processAlpha) {
		// Regions that are empty or lie wholly above or left of the origin draw nothing.
		if(width <= 0 || height <= 0 || x + width <= 0 || y + height <= 0) {
			return;
		}

		int drawX = x;
		int drawY = y;
		int drawWidth = width;
		int drawHeight = height;

		// Clipping adjustments
		if(drawX < 0) {
			// A negative x shortens the width by the hidden part: x = -10, width 50 draws 40
			// pixels at x = 0.
			drawWidth = drawX + drawWidth;
			drawX = 0;
		}
		if(drawY < 0) {
			drawHeight = drawY + drawHeight;
			drawY = 0;
		}

		// The buffer holds only chunkHeight rows, so draw in chunks
		if(drawHeight >= chunkHeight) {
			// Every chunk restarts at the same offset, so each band of up to chunkHeight rows
			// repeats the same buffer rows; this relies on the buffer holding one uniform color.
			for(int i = 0; i < drawHeight; i += chunkHeight) {
				// The last chunk draws only the remaining rows: height 70 draws 30, 30, then 10.
				if(i + chunkHeight > drawHeight) {
					g.drawRGB(pixelBuffer, pixBufOffset, scanlength, drawX, drawY + i, drawWidth, drawHeight - i, processAlpha);
				} else {
					g.drawRGB(pixelBuffer, pixBufOffset, scanlength, drawX, drawY + i, drawWidth, chunkHeight, processAlpha);
				}
			}
		} else {
			g.drawRGB(pixelBuffer, pixBufOffset, scanlength, drawX, drawY, drawWidth, drawHeight, processAlpha);
		}
	}

	/**
	 * Flashes the screen: covers the frame being drawn with color c at alpha a (0-100). Called
	 * after the frame's scene is drawn, it shows for that one frame.
	 */
	public static void flash(int c, int a) {
		setFillColor(c, a);
		drawBufferRegion(GameController.getGraphics(), 0, 0, ContainerHost.WIDTH, ContainerHost.HEIGHT);
	}

	/* ==================== SOUND SYSTEM ==================== */
	private static SoundPlayerBase sound;
	private static boolean soundOn;
	private static int currentMusic = -1;

	/**
	 * Gets the type of sound player that initSound creates
	 * 
	 * @return Always 7
	 */
	public static final int soundPlayerType() {
		return 7;
	}

	/**
	 * Initializes the sound system with music resources
	 * 
	 * @param musicNames Array of music resource names
	 */
	public static final void initSound(String[] musicNames) {
		// Must run before setSoundOn, startTrack, stopMusic or the volume methods, which all use
		// the player without a null check.
		sound = SoundPlayerBase.create(soundPlayerType(), musicNames);
	}

	/**
	 * Checks if sound is enabled
	 * 
	 * @return true if sound is on, false otherwise
	 */
	public static final boolean isSoundOn() {
		return soundOn;
	}

	/**
	 * Enables or disables sound
	 * 
	 * @param enabled true to enable sound, false to disable
	 */
	public static final void setSoundOn(boolean enabled) {
		soundOn = enabled;
		sound.setEnabled(enabled);
	}

	/**
	 * Toggles sound on/off state
	 */
	public static final void toggleSound() {
		// Only the flag changes; the player's enabled state is not updated here, unlike
		// setSoundOn.
		soundOn = !soundOn;
	}

	/**
	 * Plays background music
	 * 
	 * @param musicId Music ID to play
	 * @param loopCount Loop count passed to the player
	 */
	public static final void playBgm(int musicId, int loopCount) {
		// The track is remembered even while sound is off, so resumeBgm can start it later.
		currentMusic = musicId;
		if(soundOn) {
			startTrack(musicId, loopCount);
		} else {
			stopMusic();
		}
	}

	/**
	 * Starts/loops a specific music track
	 * 
	 * @param musicId Music ID to play
	 * @param loopCount Number of times to loop
	 */
	public static final void startTrack(int musicId, int loopCount) {
		sound.stop();
		// A negative id, such as the initial -1, stops music without starting a new track.
		if(musicId >= 0) {
			sound.play(musicId, loopCount);
		}
	}

	/**
	 * Stops currently playing music
	 */
	public static final void stopMusic() {
		sound.stop();
	}

	/**
	 * Sets the volume level
	 * 
	 * @param volume Volume level
	 */
	public static final void setVolume(int volume) {
		sound.setVolume(volume);
		// A volume of zero or below turns the sound flag off but leaves the track playing.
		if(volume <= 0 && isSoundOn()) {
			toggleSound();
		}

		// Raising the volume from a silent state turns sound back on and restarts the remembered
		// track.
		if(volume > 0 && !isSoundOn()) {
			toggleSound();
			resumeBgm();
		}
	}

	/**
	 * Gets the current volume level
	 * 
	 * @return Volume level
	 */
	public static final int getVolume() {
		return sound.getVolume();
	}

	/**
	 * Resumes playing the current background music
	 */
	public static final void resumeBgm() {
		// Always replays with a loop count of -1, whatever count the track was first started with.
		playBgm(currentMusic, -1);
	}

	/* ==================== TEXT BUFFER MANAGEMENT ==================== */
	private static StringBuffer textBuffer = new StringBuffer();

	/**
	 * Clears the text buffer
	 */
	private static final void clearTextBuffer() {
		textBuffer.delete(0, textBuffer.length());
	}

	/**
	 * Gets a cleared text buffer for use
	 * 
	 * @return Empty StringBuffer
	 */
	public static final StringBuffer getTextBuffer() {
		// The same buffer is shared by every caller, so text from a previous caller is lost on the
		// next call.
		clearTextBuffer();
		return textBuffer;
	}

	/**
	 * Splits text into lines based on line breaks ('\r') 
	 * and draws them on the graphics context
	 * 
	 * @param g Graphics context
	 * @param text The text to display
	 * @param lineOffset Starting line number to display
	 * @param lineCount Maximum number of lines to display
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param lineSpacing Spacing between lines
	 * @param anchor Text anchor position
	 * @return True if the last line of the text was reached
	 */
	public static boolean drawWrappedText(Graphics g, String text, int lineOffset,
			int lineCount, int x, int y, int lineSpacing, int anchor) {
		int pos = 0;
		int lineEnd = 0;

		do {
			// Line breaks are two characters long, a '\r' followed by one more character, so the
			// next line starts at lineEnd + 2.
			lineEnd = text.indexOf('\r', pos);
			// Lines before lineOffset are skipped without drawing but still count toward the end
			// of the text.
			lineOffset--;

			if(lineOffset < 0) {
				lineCount--;

				if(lineEnd == -1) {
					g.drawString(text.substring(pos), x, y, anchor);
				} else {
					g.drawString(text.substring(pos, lineEnd), x, y, anchor);
				}
				y += lineSpacing;
			}

			pos = lineEnd + 2;
		} while(lineEnd >= 0 && lineCount > 0);

		// True when the loop ended on the last line instead of running out of lineCount.
		return lineEnd < 0;
	}

	/**
	 * Splits a string into multiple segments of fixed length
	 * 
	 * @param text Text to split
	 * @param maxLength Maximum length of each segment
	 * @return Array of string segments
	 */
	public static String[] splitText(String text, int maxLength) {
		int lineCount = 0;
		// Rounds up: length 10 with maxLength 4 gives 3 segments, "abcd", "efgh", "ij". Empty text
		// gives an empty array; maxLength 0 throws.
		if (text.length() % maxLength == 0) {
			lineCount = text.length() / maxLength;
		} else {
			lineCount = text.length() / maxLength + 1;
		}
		final String[] lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			if ((i + 1) * maxLength > text.length()) {
				lines[i] = text.substring(i * maxLength, text.length());
				continue;
			}
			lines[i] = text.substring(i * maxLength, (i + 1)
					* maxLength);
		}
		return lines;
	}
	
	public static final int lineHeight = fontHeight + 3;

	/**
	 * Draws text with an outline effect
	 * 
	 * @param g Graphics context
	 * @param text Text to draw
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param anchor Text anchor position
	 * @param frameColor Outline color
	 * @param textColor Text fill color
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
			int frameColor, int textColor) {
		// Resets the clip to a fixed 320x240 screen so that earlier clips do not cut off the
		// outline.
		g.setClip(0, 0, ContainerHost.WIDTH, ContainerHost.HEIGHT);
		g.setColor(frameColor);
		// The text is drawn at the eight one-pixel neighbours in the outline color, then once on
		// top in the text color.
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y - 1, anchor);

		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Prevents instantiation of this utility class
	 */
	private GameUtil() {
	}

}
