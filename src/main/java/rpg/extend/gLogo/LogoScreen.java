/*
 * Plays a timed logo intro, one step per call to updateAndDraw, driven by a tick counter and a
 * state number that drawStage dispatches on. Tick 1 loads the images and shows the title. Tick 30
 * shows the subtitle and polls the LogoStage for a sound choice, and either choice moves to state
 * 3 with tick rewound to 60. State 3 shows three frames until tick 65, state 4 draws one sequence
 * row per call, and state 5 waits before finish releases the images and sets the flag that
 * isFinished reports.
 */
package rpg.extend.gLogo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.container.Container;
import module.sound.SoundPlayerBase;
import module.utils.ResourceLoader;
import rpg.basic.util.GameUtil;

public class LogoScreen {

  private int state;
  private LogoStage stage;
  /**
   * Only tested for being above zero, which adds the brand image to the title screen.
   */
  private int logoProgress;
  private int width;

  private int height;
  private Image titleImage;
  private Image brandImage;
  private Image extraImage;
  private Image shadowImage;
  private Image subtitleImage;

  private Image overlayImage = null;

  private Image altOverlayImage = null;

  private Image backgroundImage = null;
  private Image[] frames;
  private SoundPlayerBase sound;

  private int variant;
  Container container;
  boolean finished = false;
  String resPath = "/res";
  /**
   * Counts calls to updateAndDraw, but handleEvent and state 4 overwrite it and state 5 also
   * increments it, so the thresholds 1, 30, 65 and 110 are reached on different paths.
   */
  private int tick = 0;

  private static int flipDelay = 40;

  /**
   * Advanced before each draw in state 4, so rows 1 to 32 are drawn, one per call.
   */
  private int sequenceIndex = 0;

  // 槽位横坐标
  private int[] slotX = new int[] {
      35, 88, 140
  };

  // 帧的纵向偏移
  private int[] frameOffsets = new int[] {
      16, 14, 5, 1, -3, -2, 2
  };

  // 帧号为 5 时用于选择绘制的图像
  private int[] slotTypes = new int[] {
      18, 15, -2, 0
  };

  // 动画序列: 每行为三个槽位的帧号与偏移, 末项为 flipDelay
  private int[][] sequence = new int[][] {
      { 2, frameOffsets[2], 0, frameOffsets[2], 1, frameOffsets[2], flipDelay },
      { 2, frameOffsets[1], 0, frameOffsets[1], 1, frameOffsets[1], flipDelay },
      { 2, frameOffsets[0], 0, frameOffsets[0], 1, frameOffsets[0], flipDelay },
      { -1, slotTypes[0], -1, slotTypes[0], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[0], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[1], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[2], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[3], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[0], -1, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[1], 5, slotTypes[0], flipDelay },
      { -1, slotTypes[0], 5, slotTypes[2], 5, slotTypes[1], flipDelay },
      { 5, slotTypes[0], 5, slotTypes[3], 5, slotTypes[2], flipDelay },
      { 5, slotTypes[1], 5, slotTypes[0], 5, slotTypes[3], flipDelay },
      { 5, slotTypes[2], 5, slotTypes[1], 5, slotTypes[0], flipDelay },
      { 5, slotTypes[3], 5, slotTypes[2], 5, slotTypes[1], flipDelay },
      { 5, slotTypes[0], 5, slotTypes[3], 5, slotTypes[2], flipDelay },
      { 5, slotTypes[1], 5, slotTypes[0], 5, slotTypes[3], flipDelay },
      { 5, slotTypes[2], 2, frameOffsets[0], 5, slotTypes[0], flipDelay },
      { 5, slotTypes[3], 2, frameOffsets[1], 5, slotTypes[1], flipDelay },
      { 5, slotTypes[0], 2, frameOffsets[2], 5, slotTypes[2], flipDelay },
      { 5, slotTypes[1], 2, frameOffsets[3], 5, slotTypes[3], flipDelay },
      { 5, slotTypes[2], 2, frameOffsets[4], 5, slotTypes[0], flipDelay },
      { 5, slotTypes[3], 2, frameOffsets[5], 5, slotTypes[1], flipDelay },
      { 3, frameOffsets[0], 2, frameOffsets[6], 5, slotTypes[2], flipDelay },
      { 3, frameOffsets[1], 2, frameOffsets[6], 5, slotTypes[3], flipDelay },
      { 3, frameOffsets[2], 2, frameOffsets[6], 5, slotTypes[0], flipDelay },
      { 3, frameOffsets[3], 2, frameOffsets[6], 5, slotTypes[1], flipDelay },
      { 3, frameOffsets[4], 2, frameOffsets[6], 5, slotTypes[2], flipDelay },
      { 3, frameOffsets[5], 2, frameOffsets[6], 5, slotTypes[3], flipDelay },
      { 4, frameOffsets[0], 2, frameOffsets[6], 3, frameOffsets[6], flipDelay },
      { 4, frameOffsets[1], 2, frameOffsets[6], 3, frameOffsets[6], flipDelay },
      { 4, frameOffsets[2], 2, frameOffsets[6], 3, frameOffsets[6], flipDelay },
      { 4, frameOffsets[6], 2, frameOffsets[6], 3, frameOffsets[6], 1000 },
  };

  /**
   * The new screen starts in state 0 with tick 0; no images are loaded until the first
   * updateAndDraw.
   */
  public static LogoScreen create(int logoProgress, LogoStage logoStage, int variant, int width, int height,
      Container container) {
    return new LogoScreen(logoProgress, logoStage, variant, width, height, container);
  }

  private LogoScreen(int logoProgress, LogoStage stage, int variant, int width, int height, Container container) {
    this.logoProgress = logoProgress;
    this.stage = stage;
    this.state = 0;
    this.width = width;
    this.height = height;
    this.variant = variant;
    this.container = container;
  }

  /**
   * 65536 turns sound on and starts music track 7 with loop count 1, and 131072 turns sound off.
   * Both set state 3 with tick at 60, so the frames show for five calls. Any other code leaves
   * state 2, so the stage is polled again on the next frame.
   */
  private void handleEvent(int event) {
    switch (event) {
    case 65536:
      GameUtil.setSoundOn(true);
      reset();
      GameUtil.playBgm(7, 1);
      state = 3;
      tick = 60;
      break;
    case 131072:
      GameUtil.setSoundOn(false);
      state = 3;
      tick = 60;
      break;
    }
  }

  private void drawStage(Graphics graphics) {
    switch (state) {
    case 0:
      drawBackground(graphics);
      break;
    case 1:
      drawBackground(graphics);
      break;
    case 2:
      drawSubtitle(graphics);
      handleEvent(stage.getStage());
      break;
    case 3:
      drawFrames(graphics);
      // Reached on the fifth call after the event (ticks 61 to 65); sound 0 is played only if a
      // player is set.
      if (tick == 65) {
        state = 4;
        if (sound != null) {
          sound.play(0, 1);
        }
      }
      break;
    case 4:
      sequenceIndex++;
      if (sequenceIndex < sequence.length) {
        drawSequence(graphics);
        return;
      } else {
        // Once all 33 rows are used, tick jumps to 100 so that state 5 can count up to 110.
        state = 5;
        tick = 100;
        return;
      }
    case 5:
      // With the increment in updateAndDraw, tick rises by two per call (102, 104, 106, 108, 110),
      // so finish runs on the fifth call in this state.
      tick++;
      if (tick == 110) {
        finish();
        return;
      }
      return;
    default:
      return;
    }

  }

  public void release() {
    sound = null;
    titleImage = null;
    brandImage = null;
    extraImage = null;
    shadowImage = null;
    subtitleImage = null;
    overlayImage = null;
    altOverlayImage = null;
    backgroundImage = null;
    frames = null;
  }

  /**
   * The flag is set before release, so isFinished is true from this call on.
   */
  private void finish() {
    finished = true;
    release();
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Resource indices 0 to 2 give the brand, subtitle and background; 5 to 10 fill frames[0] to
   * frames[5]; 11 to 13 give the two overlays and the title. An exception stops loading at that
   * point, so the later images stay null.
   */
  private void loadImages() {
    try {
      brandImage = ResourceLoader.loadImage("/res/logoPng.bin", 0);
      subtitleImage = ResourceLoader.loadImage("/res/logoPng.bin", 1);
      backgroundImage = ResourceLoader.loadImage("/res/logoPng.bin", 2);
      frames = new Image[6];

      for (int i = 0; i < 6; i++) {
        this.frames[i] = ResourceLoader.loadImage("/res/logoPng.bin", 5 + i);
      }
      overlayImage = ResourceLoader.loadImage("/res/logoPng.bin", 11);
      altOverlayImage = ResourceLoader.loadImage("/res/logoPng.bin", 12);
      titleImage = ResourceLoader.loadImage("/res/logoPng.bin", 13);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The bottom edge sits 20 pixels above the top of the subtitle, which drawSubtitle aligns to the
   * screen bottom; x is fixed at 160.
   */
  private void drawBrand(Graphics graphics) {
    // This uses subtitleImage's height, so it must be loaded.
    graphics.drawImage(brandImage, 160, (height - subtitleImage.getHeight()) - 20, Graphics.HCENTER | Graphics.BOTTOM);
  }

  /**
   * Fills the screen with RGB(14, 18, 11) and centres the title at a quarter of the height, e.g. y
   * 80 on a 320-high screen.
   */
  private void drawBackground(Graphics graphics) {
    graphics.setColor(0xe, 0x12, 0xb);
    graphics.fillRect(0, 0, width, height);
    int drawX = width >> 1;
    int drawY = height / 4;
    graphics.drawImage(titleImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
    if (logoProgress > 0) {
      drawBrand(graphics);
    }
  }

  private void drawSubtitle(Graphics graphics) {
    drawBackground(graphics);
    // The left edge is half the spare width: a 240-wide screen and a 100-wide image give x 70.
    graphics.drawImage(subtitleImage, (width - subtitleImage.getWidth()) >> 1, height, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void drawBackdrop(Graphics graphics) {
    int topY = 0;
    // The background's top depends on screen width: 55 at 240, 15 at 320, and 0 for any other
    // width.
    if (width == 240) {
      topY = 55;
    } else {
      if (width == 320) {
        topY = 15;
      }
    }
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0xe, 0x12, 0xb);
    graphics.fillRect(0, 0, width, height);
    graphics.drawImage(backgroundImage, width >> 1, topY, Graphics.HCENTER | Graphics.TOP);
  }

  private void drawFrames(Graphics graphics) {
    drawBackdrop(graphics);
    // Left of centre by 52, at the centre, and right of centre by 50, all vertically centred.
    graphics.drawImage(frames[2], (width / 2) - 52, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(frames[0], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(frames[1], (width / 2) + 50, height / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void drawSequence(Graphics graphics) {
    drawBackdrop(graphics);
    drawSlots(graphics);
  }

  /**
   * tick is raised before the checks, so the first call sees 1 and loads the images before state 1
   * is drawn in that same call.
   */
  public void updateAndDraw(Graphics graphics) {
    tick++;
    if (this.tick == 1) {
      loadImages();
      state = 1;
    } else if (this.tick == 30) {
      this.state = 2;
    }
    drawStage(graphics);
  }

  private void reset() {

  }

  /**
   * Each row holds a code and a value per slot, at columns i*2 and i*2+1. Code -1 leaves the slot
   * empty, and code 5 draws a fixed image chosen by the value. Any other code draws frames[code]
   * moved down by the value, and codes 3 and 4 are drawn at the first and last slot positions.
   */
  private void drawSlots(Graphics graphics) {
    // Centres a 176-wide area: x origin 32 on a 240-wide screen and 72 on a 320-wide one.
    int originX = (width - 176) >> 1;

    int originY = 0;
    if (width == 240) {
      originY = 52;
    } else {
      if (width == 320) {
        originY = 12;
      }
    }

    for (int i = 0; i < 3; i++) {
      if (sequence[sequenceIndex][i * 2] == -1) {
        continue;
      }
      int drawX = slotX[i];
      if (sequence[sequenceIndex][i * 2] == 3) {
        drawX = slotX[0];
      } else {
        if (sequence[sequenceIndex][i * 2] == 4) {
          drawX = slotX[2];
        }
      }

      if (sequence[sequenceIndex][i * 2] == 5) {
        int[] dx = { 0, -1, -1 };
        // Value 18 draws overlayImage, 15 draws frames[5] at the slot centre, -2 draws
        // altOverlayImage, and 0 draws nothing for that row.
        if (sequence[sequenceIndex][i * 2
            + 1] == slotTypes[0]) {
          graphics.drawImage(overlayImage, (originX + drawX) + dx[i],
              originY + 73, Graphics.HCENTER | Graphics.TOP);
        } else {
          if (sequence[sequenceIndex][i * 2
              + 1] == slotTypes[1]) {
            graphics.drawImage(frames[sequence[sequenceIndex][i * 2]],
                originX + drawX, originY + 100, Graphics.HCENTER | Graphics.VCENTER);
          } else {
            if (sequence[sequenceIndex][i * 2
                + 1] == slotTypes[2]) {
              graphics.drawImage(altOverlayImage,
                  (originX + drawX) + dx[i],
                  originY + 72, Graphics.HCENTER | Graphics.TOP);
            }
          }
        }
      } else {
        // Row 29, slot 0 has code 4 and value 16; on a 240-wide screen it draws frames[4] centred
        // at x 32 + 140 = 172, y 52 + 16 + 100 = 168.
        graphics.drawImage(frames[sequence[sequenceIndex][i * 2]],
            originX + drawX,
            (originY + sequence[sequenceIndex][(i * 2) + 1]) + 100,
            Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }
}
