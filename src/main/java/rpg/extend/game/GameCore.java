/*
 * Runs one map scene and the screens drawn over it. update() and paint() branch on the inherited
 * frame value, which selects what runs each tick: map play, menus, the destination list, the
 * opening sequence, stripe fades or the binding animation. Loading is spread over repeated
 * advanceLoad calls that step MapScene.loadIndex from 0 to 6. reloadStage then rebuilds actors and
 * events, applies pending GameMenu editor values and either starts the opening or enters map play.
 * Message and choice boxes stay open until the DialogListener callbacks clear them. While a box is
 * open or a ScriptManager script runs, checkReady holds back input and event markers.
 */
package rpg.extend.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.map.mutilayers.TileMap;
import module.extend.bind.SpriteGroup;
import module.utils.ResourceLoader;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Disposable;
import rpg.basic.gameUtil.DialogListener;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SceneEvent;
import rpg.basic.util.GameUtil;
import rpg.extend.gameUI.InventoryList;
import rpg.extend.gameUI.QuestPanel;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;
import rpg.extend.gameUtils.ChoiceBox;
import rpg.extend.gameUtils.MessageBox;
import rpg.extend.gameUtils.UiRenderer;
import rpg.extend.script.GameScriptHandler;
import rpg.extend.script.ScriptCommand;
import rpg.extend.script.ScriptManager;
import rpg.extend.script.ScriptRunner;

/**
 * The scene passes itself to MessageBox.obtain and ChoiceBox.obtain, so the results of those boxes
 * come back through the callbacks below.
 */
public class GameCore extends MapScene implements Disposable, DialogListener {

    /**
     * Built again on every reloadStage, and given to ScriptManager.start in runEvent as the
     * handler that runs event scripts against this scene.
     */
    ScriptRunner script;

    private MessageBox messageBox;
    private ChoiceBox choiceBox;

    /**
     * Static and assigned in every constructor, so all scenes share the one ScreenManager
     * instance.
     */
    private static ScreenManager uiManager;
    private QuestPanel menu;
    /**
     * Set to 1 when the last updateScriptState found no script running and to 0 while one runs;
     * hasScriptPending reads it.
     */
    private static int scriptState;

    /**
     * While flashEnabled is true, flashScreen fills the screen with black and white on alternate
     * painted frames, with flashOn tracking the colour due next.
     */
    public boolean flashEnabled = false;
    public boolean flashOn = false;

    /**
     * Assigned at load stage 0 of advanceLoad and returned by getInstance, so it is the scene most
     * recently created by loading.
     */
    public static GameCore current = null;

    /**
     * Drawn over each active event that has scripts in the current section (see
     * paintEventMarkers).
     */
    protected AnimationPlayer eventMarker = new AnimationPlayer(0, Animation.load(81));

    private int count;
    private int battleBackground;
    private int tradeCategory;

    private int previousState;
    private Image[] logoImages;
    private String[] logoTexts;
    private int frameCounter;

    private int fadeLevel; //0~100,0为最亮
    private int fadeMode; //1:渐亮恢复，0:渐暗，2:无变化
    /**
     * An index of -1 means paintOpening draws no image or no caption.
     */
    private int logoIndex;
    private int textIndex;

    /**
     * Vertical position of the first opening caption line; a second line goes one font height
     * below it.
     */
    private int textY = 220;

    /**
     * In frame 18, updateFadeTicks counts ticks up to endTick, and paintStripes uses ticks as the
     * half-height of stripes spaced step pixels apart.
     */
    public int ticks;
    private int step;
    private int endTick;

    public SceneEvent lastEvent;
    // The roaming monster whose touch started the battle: it stays away when the map comes back.
    SceneEvent foe;
    /**
     * Chosen by onEventCommand: 1 grows the stripe wipe, 2 fills the screen black, 3 shrinks the
     * wipe, and any other value paints nothing.
     */
    private int transitionMode;
    /**
     * These are constant variables (final and set to literals), which is what lets onTrigger use
     * kindA as a switch case label.
     */
    public final int kindA = 1;
    public final int kindB = 2;
    public final int kindC = 3;


    /**
     * Half-height in pixels of each wipe stripe, kept within 0 to 10 by wipeIn and wipeOut.
     */
    private int wipeOffset;
    // Read by scripts (getTimer/getOffset/getIndex); nothing on the map sets them.
    public int timer;
    public int offset;
    public int index;
    /**
     * Loaded on first use by paintBackground while the loaded flag is set, then reused.
     */
    private Image loadingImage;
    /**
     * portrait, effect and bindingGroup exist only during the binding animation; paintBinding sets
     * all three back to null when it ends.
     */
    BattleActor portrait;
    BattleActor effect;
    public SpriteGroup bindingGroup;


    /**
     * createScene overwrites controller with its own argument straight after this runs.
     */
    public GameCore() {
        this.controller = GameController.getInstance();
        uiManager = ScreenManager.getInstance();
    }

    /**
     * The battle background is reloaded only when the new place's background id differs from the
     * current scene's. Places where BattleConfig.canUse is false also clear Actor.paused. The
     * stored location is what refreshView later uses to place the hero.
     */
    public void enterLocation(int placeId, int tileX, int tileY) {
        if (BattleConfig.backgroundOf(getFocusId()) != BattleConfig.backgroundOf(placeId)) {
            BattleScene.loadBackground(BattleConfig.backgroundOf(placeId));
        }
        if (!BattleConfig.canUse(placeId)) {
            Actor.paused = false;
        }
        PlayerData.getInstance().setLocation(placeId, tileX, tileY);
        // Frame 1 keeps the map updating while the screen change below takes effect.
        this.frame = 1;
        controller.showMenuScreen(7);
    }


    public void setPlayer(PlayerActor actor) {
        this.player = actor;
    }

    @Override
    public void activateSection() {
        super.activateSection();
    }

    /**
     * Frames 0, 1, 16 and 21 run full map play. Frame 17 updates actors and opens the destination
     * list, which itself sets frame 16, so this branch runs once per openDestinations call. Frame
     * 18 only advances the stripe fade. Input is checked last, in every frame.
     */
    public final void update() {
        //在特定界面下才更新场景
        switch (frame) {
            case 0:
            case 1:
            case 16:
            case 21:
                activateSection();
                updateScriptState();
                updateActors();
                updateEvents();
                break;
            case 17:
                updateActors();
                showDestinations();
                break;
            case 18:
                updateFadeTicks();
                break;
        }
        processInput();
    }

    public boolean isComplete() {
        return checkReady();
    }

    /**
     * The map counts as ready only when the scene is playable, no message or choice box is open, and
     * no script is running. Input and the event markers both wait on this check.
     */
    private final boolean checkReady() {
        // The stage held by the controller is checked, not this object, so a scene that is not the
        // current stage follows that stage's state.
        if (!getActiveScene().isPlayable())
            return false;

        if (!isIdle())
            return false;
        else
            return !ScriptManager.getInstance().isRunning();
    }

    /**
     * Nothing here runs until checkReady passes, so key presses made while a box is open or a
     * script runs are not acted on by this method.
     */
    private final void processInput() {
        if (!isComplete()) {
            return;
        }
        switch (this.frame) {
            case 0:
            case 1:
                // The returned key code is discarded; only the isKey checks that follow decide
                // what happens.
                GameController.getCurrentKeyCode();
                // Each branch clears key input after opening its screen, so the press is not read
                // again on later ticks.
                if(GameController.isKeyBPressed() ){
                    this.openQuestMenu();
                    GameController.clearKeyInput();
                }
                if(GameController.isKeyAPressed() ){
                    this.openSystemMenu();
                    GameController.clearKeyInput();
                }
                break;
            case 20:
                // In frame 20, a confirm press on a quest panel in state 2 re-enters its dialog;
                // in any other state it returns to the map.
                if (GameController.isConfirmKey()) {
                    if (this.menu.getState() == 2) {
                        this.menu.enterDialog();
                    } else {
                        this.returnToMap();
                    }
                    GameController.clearKeyInput();
                }
                break;
        }
    }

    /**
     * While a script runs, it advances by one update per map tick and scriptState drops to 0; once
     * it stops, scriptState goes back to 1.
     */
    private final void updateScriptState() {
        ScriptManager runner = ScriptManager.getInstance();
        if (runner.isRunning() == false) {
            if (scriptState != 1) {
                scriptState = 1;
            }
        } else {
            scriptState = 0;
            runner.update();
        }
    }

    /**
     * Frame 13 has no case in update, so the opening is both drawn and advanced from here, once
     * per paint. Frames 3 and 4 draw the map without event markers or transitions, with the UI
     * screen on top.
     */
    public final void paint(Graphics g) {
        switch (this.frame) {
            case 0:
            case 1:
            case 15:
            case 16:
            case 17:
                paintGame(g);
                break;
            case 3:
            case 4:
                this.paintBackground(g);
                this.paintActors(g);
                this.paintTitle(g);
                this.paintUi(g);
                break;
            case 13:
                paintOpening(g);
                updateOpening();
                break;
            case 18:
                paintStripes(g);
                break;
            case 20:

                paintGame(g);
                this.paintMenu(g);
                break;
            case 21:
                paintGame(g);
                paintBinding(g);
                break;

            case 7:
                paintGame(g);
                break;
        }
    }

    /**
     * The camera and shake are updated before any layer is drawn, so every layer uses the same
     * offsets. The transition and the boxes are drawn last so they cover everything else.
     */
    private final void paintGame(Graphics g) {
        this.prepareFrame();
        paintBackground(g);
        paintActors(g);
        paintEventMarkers(g);
        flashScreen(g);
        drawButtons(g);
        paintTitle(g);
        paintTransition(g);
        paintOverlays(g);
    }

    // The camera follows the hero (or the script's scroll target) and the screen shake advances.
    private final void prepareFrame() {
        updateCamera();
        updateEffect();
    }

    /**
     * The colour flips on each call. Starting with flashOn false, the first frame is white, the
     * next black, and so on.
     */
    public final void flashScreen(Graphics g) {
        if (flashEnabled) {
            if (flashOn) {
                GameUtil.fillColorRect(g, 0, 0, 320, 240, 0x000000);
                flashOn = false;
            } else {
                GameUtil.fillColorRect(g, 0, 0, 320, 240, 0xFFFFFF);
                flashOn = true;
            }
        }

    }


    /**
     * Frames 113 and 114 swap between the bottom corners depending on whether the primary key code
     * equals 262144.
     */
    private final void drawButtons(Graphics g) {
        if (GameController.getPrimaryKeyCode() == 262144) {
            UiRenderer.fontMain.drawFrame(g, 320, 240, 114, Graphics.BOTTOM | Graphics.RIGHT);
            UiRenderer.fontMain.drawFrame(g, 0, 240, 113, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            UiRenderer.fontMain.drawFrame(g, 320, 240, 113, Graphics.BOTTOM | Graphics.RIGHT);
            UiRenderer.fontMain.drawFrame(g, 0, 240, 114, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Frame 4 has no case in update, so the map stops updating while the quest panel is shown by
     * the UI layer.
     */
    public final void openQuestMenu() {
        previousState = this.frame;
        this.frame = 4;
        this.menu = uiManager.getQuestPanel();
        ScreenManager.switchTo(4);
        this.menu.enterDialog();
    }


    /**
     * Reached only from onDialogResult, when the first option of the save prompt from askStoreSave
     * is chosen.
     */
    private final void openCommand() {
        previousState = this.frame;
        this.frame = 4;
        ScreenManager.switchTo(5);
        uiManager.getGameMenuScreen().openSaveScreen();
    }


    /**
     * The quest panel is drawn and then updated once per paint, so its logic runs at the paint
     * rate.
     */
    private final void paintMenu(Graphics g) {
        menu.draw(g);
        menu.update();
    }


    /**
     * Rebuilds the map state for focusId. It clears attachments, activates events, creates sound
     * actors, applies editor values, and finally starts the opening for scene 0 or map play for
     * any other scene.
     */
    public void reloadStage() {

        resetState();

        script = new GameScriptHandler(GameController.getGraphics(), this);

        // The null test in the inner loop condition skips empty rows of actorSprites.
        for (int i = 0; i < actorSprites.length; ++i) {

            for (int j = 0; actorSprites[i] != null && j < actorSprites[i].length; ++j) {
                actorSprites[i][j].attached = false;
            }
        }

        invalidateActors();

        for (int i = 0; i < events.length; ++i) {
            events[i].activate();
        }

        // A sound actor with BattleConfig info for this scene is removed unless its type is 115,
        // in which case it is shown at frame 1.
        for (int i = 0; i < MapScene.soundCount; ++i) {
            this.createActor(-1, MapScene.soundIds[i]);
            Actor actor = this.getActor(MapScene.soundIds[i]);
            if (BattleConfig.hasInfo(this.focusId, MapScene.soundIds[i])) {
                if (actor.getType() != 115) {
                    this.removeActor(MapScene.soundIds[i]);
                } else {
                    actor.setFrame(1);
                }
            }
        }

        // This block and the next both check for editor values that have not yet been applied. The
        // first must run before valuesApplied is set to true, otherwise the command in values[4]
        // would never be applied.
        if (GameMenu.valuesActive == true && GameMenu.valuesApplied == false) {
            if (GameMenu.values[4] > 0) {

                PlayerData.getInstance().setCommand(0, GameMenu.values[4]);
            }
        }

        if (GameMenu.valuesActive == true && GameMenu.valuesApplied == false) {
            GameMenu.valuesApplied = true;

            // Java keeps the sign of %, so a negative values[3] gives a negative group and ends in
            // the default case. Example: values[3] = 11 gives 4, which recruits 0, 1 and 3;
            // values[3] = 5 or 6 recruits 0, 1 and 2.
            int group = GameMenu.values[3] % 7;
            PlayerData player = PlayerData.getInstance();
            player.addGold(GameMenu.values[7] * 100);

            // Heroes 0, 1 and 2 are dismissed before the chosen group is recruited; hero 3 is not
            // dismissed here.
            player.dismiss(0);
            player.dismiss(1);
            player.dismiss(2);

            switch (group) {
                case 0:
                    player.recruit(0);
                    break;
                case 1:
                    player.recruit(1);
                    break;
                case 2:
                    player.recruit(2);
                    break;
                case 3:
                    player.recruit(3);
                    break;
                case 4:
                    player.recruit(0);
                    player.recruit(1);
                    player.recruit(3);
                    break;
                default:
                    player.recruit(0);
                    player.recruit(1);
                    player.recruit(2);
                    break;

            }



        }

        // Unlike the blocks above, this one runs on every reload whenever values exists, not only
        // while editor values are pending.
        if (GameMenu.values != null && GameMenu.values[5] > 0) {
            PlayerData.getInstance().getHero(0).setLevel(GameMenu.values[5]);
            PlayerData.getInstance().getHero(1).setLevel(GameMenu.values[5]);
            PlayerData.getInstance().getHero(2).setLevel(GameMenu.values[5]);
            PlayerData.getInstance().getHero(3).setLevel(GameMenu.values[5]);
        }

        // The scene-0 check uses focusId, which already holds any replacement scene set by
        // advanceLoad.
        if (this.focusId == 0) {
            startOpening();
        } else {
            this.frame = 0;
            GameUtil.playBgm(GameConstants.getSceneType(getFocusId()), -1);
        }
    }

    /**
     * Places the hero at the stored tile if there is one and centres the camera on it. It then
     * works out which map section the camera is in, creates that section's actors and runs one
     * update pass, so the map is live before the first tick.
     */
    public void refreshView() {

        final PlayerData info = PlayerData.getInstance();
        if (info.hasLocation()) {
            this.player.setTilePosition(info.getPosX(), info.getPosY());
        }

        this.focusOn(this.player, this.getMapWidth(), this.getMapHeight());

        // Camera positions are fixed point with 10 fractional bits; shifting right by 10 gives
        // whole pixels.
        final int tx = this.cameraX >> 10;
        final int ty = this.cameraY >> 10;

        this.map.setOffset(tx, ty);

        // The section index is row times sections per row, plus column. Example: with cols 320,
        // rows 240 and a map 960 wide, camera pixel (400, 300) gives 300/240 = 1 and 400/320 = 1,
        // so the index is 1 * 3 + 1 = 4.
        int index = ty / this.rows * (this.map.getWidth() / this.cols) + tx / this.cols;

        for (int i = 0; this.sectionLeave[index] != null && i < this.sectionLeave[index].length; ++i) {
            this.createActor(-1, this.sectionLeave[index][i]);
        }
        // currentSection must be set here, because paintEventMarkers reads sectionEnter at this
        // index.
        this.currentSection = index;

        this.collectActors();

        this.activateSection();
        this.updateScriptState();
        this.updateEvents();
    }

    // After a battle: the map is rebuilt as on entry, with the hero back on the tile it left and
    // without replaying the scene-0 opening.
    public void resetStage() {
        // The hero's current tile is stored first, because reloadStage and refreshView place the
        // hero from the stored location.
        PlayerData.getInstance().setLocation(this.focusId, this.player.getTileX(), this.player.getTileY());
        reloadStage();
        if (this.foe != null) {
            this.foe.deactivate();
            this.foe = null;
        }
        // Set after reloadStage, so frame 0 holds even when focusId is 0 and reloadStage has
        // started the opening.
        this.frame = 0;
    }

    public void startStage() {
        refreshView();
    }

    /**
     * Only events whose first extra value equals kindA run scripts; every other code is ignored.
     */
    public void onTrigger(final SceneEvent event) {
        int code = event.getExtra()[0];

        switch (code) {
            case kindA:
                this.runEvent(event);
                break;
        }
    }


    /**
     * The background id is stored and the enemy list compacted in BattleConfig before the
     * controller opens the battle view with the three flags.
     */
    public void startBattle(final int[] enemyIds, final int backgroundId, final boolean rewardFlag, final boolean autoFlag, final boolean escapeFlag) {
        this.battleBackground = backgroundId;
        BattleConfig.getInstance().compact(enemyIds);
        this.openBattle(rewardFlag, autoFlag, escapeFlag);
    }

    /**
     * Same as startBattle, but with the flags fixed at false, true, false.
     */
    public void startMonsterBattle(final int[] enemyIds, final int backgroundId) {
        this.battleBackground = backgroundId;
        BattleConfig.getInstance().compact(enemyIds);
        this.openBattle(false, true, false);
    }

    private final void openBattle(boolean rewardFlag, boolean autoFlag, boolean escapeFlag) {

        this.controller.openView(rewardFlag, autoFlag, escapeFlag);
    }

    private final void runEvent(final SceneEvent event) {
        // The event is marked dirty even when it has no scripts; lastEvent changes only when a
        // script actually starts.
        event.markDirty();
        ScriptCommand[] scripts = event.getScripts();

        if (scripts != null) {
            ScriptManager.getInstance().start(scripts, this.script);
            this.lastEvent = event;
        }
    }

    /**
     * Each call performs one loading stage and returns false until stage 6, so the caller must
     * keep calling it. An exception is printed and leaves loadIndex unchanged, so the same stage
     * runs again on the next call. Example: scene 0 goes 0 to 5 through initOpening, while any
     * other scene skips from 4 to 6.
     */
    public static boolean advanceLoad(GameController controller, int sceneId) {
        // Pending editor values can replace scene 0 with the scene in values[1].
        // createScene makes the same replacement, so focusId and the loaded data always refer to
        // the same scene.
        if (sceneId == 0) {
            if (GameMenu.valuesActive == true && GameMenu.valuesApplied == false) {
                if (GameMenu.values[1] > 0) {
                    sceneId = GameMenu.values[1];
                }
            }
        }

        try {
            switch (MapScene.loadIndex) {
                case 0:

                    current = createScene(controller, sceneId);
                    current.focusId = sceneId;
                    MapScene.loadIndex = 1;
                    break;
                case 1:
                    current.loadHeader();
                    MapScene.loadIndex = 2;
                    break;
                case 2:
                    current.loadSectionData();
                    MapScene.loadIndex = 3;
                    break;
                case 3:
                    current.finishLoading();
                    MapScene.loadIndex = 4;
                    break;
                case 4:
                    current.loadAnimations();
                    current.onEnter();
                    // The check uses the scene id after substitution, so scene 0 replaced by
                    // values[1] = 12 skips the opening stage.
                    if (sceneId == 0) {
                        MapScene.loadIndex = 5;
                    } else {
                        MapScene.loadIndex = 6;
                    }
                    break;
                case 5:
                    current.initOpening();
                    MapScene.loadIndex = 6;
                    break;
                case 6:
                    // Loading counts as finished only once the scene manager reports progress of
                    // 100 or more; until then each call returns false.
                    if (controller.getSceneManager().getProgress() >= 100) {
                        return true;
                    }
                    return false;
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * The scene id picks both the file and the block inside it. Example: scene 23 reads block 3 of
     * "/res/scene2.bin". If loading fails, the exception is printed and MapScene.input keeps its
     * previous value.
     */
    public static GameCore createScene(GameController controller, int sceneId) {
        if (sceneId == 0) {
            if (GameMenu.valuesActive == true && GameMenu.valuesApplied == false) {
                if (GameMenu.values[1] > 0) {
                    sceneId = GameMenu.values[1];
                }
            }
        }
        final GameCore scene = new GameCore();
        scene.map = new TileMap(320, 240);
        scene.controller = controller;
        int filename = sceneId / 10;
        int blockId = sceneId % 10;

        StringBuffer path = new StringBuffer().append("/res/scene").append(filename).append(".bin");
        try {
            MapScene.input = ResourceLoader.loadData(path.toString(), blockId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The battle background is loaded here only when none has been loaded yet; enterLocation
        // handles later changes.
        if (BattleScene.background == null) {
            BattleScene.loadBackground(BattleConfig.backgroundOf(sceneId));
        }

        return scene;
    }

    /**
     * A linear scan of the first soundCount entries of MapScene.soundIds.
     */
    public static boolean containsActor(int soundId) {
        for (int i = 0; i < MapScene.soundCount; ++i) {
            if (soundId == MapScene.soundIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only events listed for the current section are checked. A marker is drawn at the event's
     * offset minus the camera pixel position, and only while the scene is ready.
     */
    public void paintEventMarkers(final Graphics g) {
        if (this.sectionEnter[this.currentSection] == null) {
            return;
        }

        int[] ids = this.sectionEnter[this.currentSection];

        for (int id : ids) {
            SceneEvent event = findEvent(id);
            if (event.isActive()
                    && event.getScripts() != null) {
                if (checkReady()) {
                    final int tx = this.cameraX >> 10;
                    final int ty = this.cameraY >> 10;

                    eventMarker.draw(GameController.getGraphics(), event.getOffsetX() - tx, event.getOffsetY() - ty);
                }
            }

        }
    }


    public void paintActors(Graphics g) {

        // While the loaded flag is set, the loading image is shown instead and no actors are
        // drawn.
        if (loaded) {
            return;
        }
        Actor[] ref = this.activeActors;
        int count = activeCount;
        // The shared activeActors array is sorted in place before drawing, so later actors are
        // drawn over earlier ones.
        this.orderActors(ref, count);

        final int tx = this.cameraX >> 10;
        final int ty = this.cameraY >> 10;

        drawExtras(g);

        for (int i = 0; i < count; i++) {
            // The clip is reset before each actor, so a clip set by one actor's render does not
            // limit the next one.
            g.setClip(0, 0, 320, 240);
            ref[i].render(g, tx, ty, effectOffset);
            ref[i].drawCoveringTiles(g);
        }
    }

    public void paintBackground(final Graphics g) {
        g.setClip(0, 0, 320, 240);

        if (loaded == true) {

            if (loadingImage == null) {
                try {
                    loadingImage = ResourceLoader.loadImage("/res/image.bin", 3);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            GameUtil.fillColorRect(g, 0, 0, 320, 240, 0x000000);
            // Subtraction binds tighter than the shift, so y is (240 - height) / 2. Example: an
            // image 100 high is drawn at y = 70.
            g.drawImage(loadingImage, 0, 240 - loadingImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            this.map.paint(g, effectOffset);
        }
    }


    /**
     * A selection sort over the first count entries, quadratic in count and not stable. It orders
     * by isBefore: lower category first, then smaller posY, so actors nearer the bottom are drawn
     * later and appear in front.
     */
    private final void sortActors(final Actor[] array, final int count) {
        for (int i = 0; i < count - 1; ++i) {
            int index = i;

            for (int j = i + 1; j < count; ++j) {
                if (this.isBefore(array[j], array[index])) {
                    index = j;
                }
            }


            if (i != index) {
                Actor temp = array[i];
                array[i] = array[index];
                array[index] = temp;
            }
        }
    }

    private boolean isBefore(Actor a, Actor b) {
        // Any null comparison returns false, so a null entry is never picked as a minimum and
        // moves only when swapped with a smaller entry.
        if (a == null || b == null) {
            return false;
        }
        if (a.getCategory() < b.getCategory()) {
            return true;
        }
        if (a.getCategory() > b.getCategory()) {
            return false;
        }
        return a.posY < b.posY;
    }

    public final void orderActors(Actor[] array, final int count) {
        sortActors(array, count);
    }

    /**
     * The choice box is drawn after the message box, so it appears on top when both are open.
     */
    private final void paintOverlays(final Graphics g) {

        if (this.messageBox != null) {
            this.messageBox.paint(g);
        }

        if (this.choiceBox != null) {
            this.choiceBox.paint(g);
        }
    }

    public final void showMessage(String text) {
        this.messageBox = MessageBox.obtain(this);
        this.messageBox.showTimed(text, 20);
    }

    public final void showDialog(int level, String name, String content, int face, int position) {
        this.messageBox = MessageBox.obtain(this);
        this.messageBox.showDialog(level, name, content, face, position);
    }

    /**
     * A tone of -1 shows a hint. Otherwise the tens digit is the speaker type and the units digit
     * the face; for example, tone 23 gives type 2 and face 3.
     */
    public void showScriptMessage(final int tone, String text, final int number, final int loop) {

        if (tone == -1) {
            messageBox = MessageBox.obtain(this);
            messageBox.showHint(text);
            return;
        }

        int type = tone / 10;
        int face = tone % 10;

        // The text splits at the first full-width colon into speaker name and content. Without
        // one, indexOf returns -1, substring throws, the exception is printed and no dialog is
        // shown.
        int colon = text.indexOf("：");
        try {

            String name = text.substring(0, colon);

            // Type 1 replaces whatever name the text carries with a fixed name.
            if (type == 1) {
                name = "任昊天";//剧情中使用这个名字
            }

            String content = text.substring(colon + 1);

            int level = BattleConfig.getInstance().getLevelValue(type);
            // number is passed through as the dialog position argument.
            showDialog(level, name, content, face, number);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isIdle() {
        return this.messageBox == null && this.choiceBox == null;
    }

    public final void onNoticeText(String scriptId, String name, String text) {
    }

    public final int getCount() {
        return this.count;
    }

    public final void onPause() {

    }

    public final void onResume() {

    }

    public final void onDestroy() {

    }

    /**
     * Party slots that are not active are skipped; any active hero whose actor has not finished
     * moving makes the result false.
     */
    public final boolean isAllDone() {
        PlayerData player = PlayerData.getInstance();
        boolean[] active = player.getActiveMask();
        for (int i = 0; i < active.length; ++i) {
            if (active[i]) {
                Actor actor = getActor(player.getHeroId(i));

                if (!actor.isMoveDone())
                    return false;
            }
        }

        return true;
    }


    /**
     * While editor values are active and values[0] is non-zero, this reports false whatever the
     * script state. Otherwise it is true only if the last update found no script running.
     */
    public boolean hasScriptPending() {
        if (GameMenu.areValuesActive()) {
            if (GameMenu.values[0] != 0) {
                return false;
            } else {
                return scriptState >= 1;
            }
        }
        return scriptState >= 1;
    }

    public void askStoreSave() {

        // The prompt appears only while controller.busy is set; onDialogResult and onCancel both
        // clear that flag.
        if (this.controller.busy) {
            this.choiceBox = ChoiceBox.obtain(this);
            this.choiceBox.ask("已购买非永久性商品，是否存档",
                    new String[]{"存档", "不存档（商品将无法记录）"});
        }
    }

    public void onExit() {
        this.messageBox = null;
    }

    /**
     * If the destination list (frame 16) is cancelled, play returns to the map; in other frames
     * the frame is left as it is.
     */
    public void onCancel() {
        this.controller.busy = false;
        switch (this.frame) {
            case 16:
                this.returnToMap();
                break;
        }
        this.choiceBox = null;
    }

    public void onDialogResult(final int index) {
        int place;
        // The box is released before the result is handled, so isIdle is true again even when
        // nothing else happens.
        this.choiceBox = null;
        if (this.controller.busy) {
            this.controller.busy = false;
            if (index == 0) {
                this.openCommand();
            }
        } else {

            switch (this.frame) {
                case 16:
                    // The chosen row is used as the destination index. Only places 3, 12, 44 and 30
                    // have entry tiles; any other value just returns to the map.
                    place = PlayerData.getInstance().getDestinationAt(index);
                    switch (place) {
                        case 3:
                            this.enterLocation(place, 16, 16);
                            break;
                        case 12:
                            this.enterLocation(place, 28, 13);
                            break;
                        case 44:
                            this.enterLocation(place, 27, 41);
                            break;
                        case 30:
                            this.enterLocation(place, 36, 39);
                            break;
                    }
                    // enterLocation sets frame 1, and returnToMap then sets frame 0, which also
                    // runs full map play.
                    this.returnToMap();
                    break;
            }
        }
    }


    public void addDestination(final int placeId) {

        PlayerData.getInstance().addDestination(placeId);

    }

    /**
     * Row 0 is a title, each non-zero destination is packed after it in order, and a return entry
     * goes last. Example: destinations {3, 0, 12} give count 2 and four rows: title, place 3,
     * place 12, return.
     */
    public void showDestinations() {
        this.choiceBox = ChoiceBox.obtain(this);
        int count = 0;
        int[] destinations = PlayerData.getInstance().getDestinations();
        String[] options = new String[destinations.length + 1];
        options[0] = "选择要去的地点";

        for (int i = 0; i < destinations.length; ++i) {
            if (destinations[i] != 0) {
                options[++count] = GameConstants.placeNames[destinations[i]];
            }
        }

        // The array is sized count + 2, so zero entries leave no empty rows; only the title and
        // names are copied before the return entry is added.
        String[] clipped = new String[count + 2];
        System.arraycopy(options, 0, clipped, 0, count + 1);
        clipped[clipped.length - 1] = "返回";
        this.choiceBox.showList(clipped, 1);
        this.frame = 16;
    }

    /**
     * The list is not built here; the next update in frame 17 builds it and moves to frame 16.
     */
    public void openDestinations() {
        this.frame = 17;
    }

    /**
     * Frame 3 stops map updates, and paint draws the map with the trade screen on top.
     */
    public final void openTrade(int category) {

        this.tradeCategory = category;
        this.previousState = this.frame;
        this.frame = 3;

        uiManager.enterTrade(new ShopItemList(), new InventoryList(), tradeCategory);
    }


    private final void paintTitle(final Graphics g) {
        // The place name is hidden during the opening and the loading screen.
        if (this.frame == 13 || loaded == true) {
            return;
        }
        int color = 255;
        GameUtil.drawOutlinedText(g, GameConstants.placeNames[this.getFocusId()], 160, 3, Graphics.HCENTER | Graphics.TOP, color, 0xFFFFFF);
    }

    public final void openSystemMenu() {
        previousState = this.frame;
        this.frame = 4;
        ScreenManager.switchTo(5);
    }

    public void openShop(int id) {
        previousState = this.frame;
        this.frame = 4;
        ScreenManager.switchTo(3);

        uiManager.getItemMenu().open();
        // The shop screen opens with row 2 selected.
        uiManager.getItemMenu().menu.setCurrentRow(2);

    }

    public final void returnToMap() {
        this.previousState = this.frame;
        this.frame = 0;

    }

    private final void paintUi(final Graphics g) {
        uiManager.paint(g);
    }

    /**
     * Entries 1 and 2 of the captions are empty because paintOpening draws those two captions
     * itself as two lines each. An image that fails to load leaves a null entry and the error is
     * ignored.
     */
    public void initOpening() {
        logoIndex = -1;
        textIndex = -1;
        logoTexts = new String[]{
                "自令狐冲任盈盈退出江湖",
                "",
                "",
                "18年后......"
        };
        logoImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            try {
                logoImages[i] = ResourceLoader.loadImage("/res/gamelogo.bin", 14 + i);
            } catch (IOException e) {

            }
        }
    }

    /**
     * A fade-in starts at level 100 and falls by 10 each update. It reaches 0 after 10 updates,
     * and the 11th clamps it and sets mode 2.
     */
    private final void startFadeIn() {
        fadeMode = 1;
        fadeLevel = 100;
        GameUtil.setFillColor(0, fadeLevel);
    }

    /**
     * A fade-out starts at level 0 and rises by 5 each update, reaching 100 after 20 updates; a
     * 21st clamps it and sets mode 2.
     */
    private final void startFadeOut() {
        fadeMode = 0;
        fadeLevel = 0;
        GameUtil.setFillColor(0, fadeLevel);
    }

    private final void paintBlackFrame(final Graphics g) {
        // The overlay set up by setFillColor is drawn only while a fade is still moving; mode 2
        // skips it.
        if (this.fadeMode != 2) {
            GameUtil.drawBufferRegion(g, 0, 0, 320, 240);
        }

    }

    private final void updateFade() {
        if (this.fadeMode == 1) {
            this.fadeLevel -= 10;
        } else if (this.fadeMode == 0) {
            this.fadeLevel += 5;
        }

        if (this.fadeLevel > 100) {
            this.fadeLevel = 100;
            this.fadeMode = 2;
        } else if (this.fadeLevel < 0) {
            this.fadeLevel = 0;
            this.fadeMode = 2;
        }
        GameUtil.setFillColor(0, fadeLevel);
    }

    public final void startOpening() {
        this.frame = 13;
        this.frameCounter = 0;
        GameUtil.playBgm(5, -1);
    }

    /**
     * The skip label moves to the bottom-right corner when the secondary key code equals 0x40000,
     * otherwise it sits bottom-left.
     */
    private final void paintOpening(final Graphics g) {

        GameUtil.fillColorRect(g, 0, 0, 320, 240, 0x000000);
        if (logoIndex != -1) {
            g.drawImage(logoImages[logoIndex], 160, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (textIndex != -1) {
            g.setColor(0xFFFFFF);
            if (textIndex == 2) {

                g.drawString("碎片洒落至黑木崖一", 160, textY, Graphics.HCENTER | Graphics.TOP);
                g.drawString("无名小卒手中....", 160, textY + GameUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);

            } else if (textIndex == 1) {
                g.drawString("《葵花宝典》被令狐冲", 160, textY, Graphics.HCENTER | Graphics.TOP);
                g.drawString("撕成碎片", 160, textY + GameUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(this.logoTexts[textIndex], 160, textY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        this.paintBlackFrame(g);

        if (controller.getSecondaryKeyCode() == 0x40000) {
            GameUtil.drawOutlinedText(g, "跳过", 320, 240, Graphics.BOTTOM | Graphics.RIGHT, 255, 0xFFFFFF);
        } else {
            GameUtil.drawOutlinedText(g, "跳过", 0, 240, Graphics.BOTTOM | Graphics.LEFT, 255, 0xFFFFFF);
        }


    }

    private final void updateOpening() {
        GameController.getCurrentKeyCode();
        // A confirm press ends the opening at once: map play, released images and captions, and
        // the scene's music.
        if (GameController.isConfirmKeyDown()) {
            this.frame = 0;
            logoImages = null;
            logoTexts = null;
            GameUtil.playBgm(GameConstants.getSceneType(getFocusId()), -1);
            return;
        }
        // Cases match frameCounter before its increment, so each value counts frames since the
        // opening started. Example: the fade-out begun at 50 reaches 100 at frame 69, just before
        // the fade-in at 70; the one begun at 200 gets only 10 frames, reaching 50, before 210.
        switch (this.frameCounter) {
            case 0://初始黑屏,渐亮恢复
                this.logoIndex = 0;
                startFadeIn();
                break;
            case 10://播放字幕
                textIndex = 0;

                break;
            case 50://淡出
                startFadeOut();
                break;
            case 70://第二张图渐显
                // The image just shown is released before logoIndex moves on, so only one opening
                // image is kept at a time.
                logoImages[logoIndex] = null;
                textIndex = -1;
                this.logoIndex = 1;
                startFadeIn();
                break;
            case 80://播放字幕

                textIndex = 1;
                break;
            case 120://淡出
                startFadeOut();
                break;
            case 140://第三张图渐显
                logoImages[logoIndex] = null;
                this.logoIndex = 2;
                textIndex = -1;
                startFadeIn();
                break;
            case 160://播放字幕
                textIndex = 2;
                break;
            case 200://渐暗淡出
                startFadeOut();
                break;
            case 210://最后一句字幕渐显
                logoImages[logoIndex] = null;
                this.logoIndex = -1;
                textIndex = 3;
                startFadeIn();
                break;
            case 250://切场景
                // This returns before the counter and fade update, so the opening ends on exactly
                // this frame.
                textIndex = -1;

                this.frame = 0;
                logoImages = null;
                logoTexts = null;
                GameUtil.playBgm(GameConstants.getSceneType(getFocusId()), -1);
                return;
        }

        ++this.frameCounter;
        updateFade();

    }

    public void onEventCommand(int type, int key) {

        switch (type) {
            case 2://闪光开关
                // Flash keys other than 1 and 2 leave the flash setting as it is.
                if (key == 1) {
                    flashEnabled = true;
                } else if (key == 2) {
                    flashEnabled = false;
                }
                break;
            case 3://转场
                // Key 1 starts a growing stripe wipe from empty; any other key shrinks the current
                // wipe.
                if (key == 1) {

                    startBlackFade();
                } else {
                    setTransitionOut();
                }
                break;
            case 4://直接显示
                if (key == 1) {

                    setTransitionIn();
                } else {
                    setTransitionOut();
                }
                break;
            case 5://绑定动画
                if (key == 1) {
                    startBindingScene();
                }
                break;

        }
    }

    public void resetActors() {

        PlayerData info = PlayerData.getInstance();
        for (int i = 0; i < info.getHeroCount(); ++i) {
            info.getHero(i).resetStatus();
            info.getHero(i).refreshStats();
        }

    }

    /**
     * Once ticks reaches endTick it is clamped there and play returns to frame 0, which ends the
     * frame-18 stripe effect.
     */
    private void updateFadeTicks() {
        ticks++;
        if (ticks >= endTick) {
            ticks = endTick;
            this.frame = 0;
        }
    }

    private void paintStripes(final Graphics g) {
        // Each stripe is centred at i and is 2 * ticks tall, so the stripes widen as ticks grows.
        for (int i = endTick; i <= 240 + endTick; i += step) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, i - ticks, 320, ticks << 1);
        }
    }

    public boolean canExit() {
        return false;
    }

    /**
     * Returns the controller's stage, which can be a different GameCore from this one; isCurrent
     * compares the two.
     */
    public GameCore getActiveScene() {
        return this.controller.getStage();
    }

    // Roaming monsters start battles only while the hero is active.
    public PlayerActor getOwner() {
        return getPlayer();
    }

    // Script hooks with nothing to do on the map.
    public void onScriptBegin() {
    }

    public void onScriptPause() {
    }

    public void onScriptEnd() {
    }

    public void executeCommand(int command, int param, int targetId, int targetEntryId, int routeId) {
    }

    public void finishCommand() {
    }

    public void bindEvent(int p0, int p1, int p2) {
    }

    public int getMapMode() {
        return 0;
    }

    public final boolean isCurrent() {
        return this.equals(getActiveScene());
    }

    public void moveActor(final int actorId, final int speed, final int range) {
        Actor object = getActor(actorId);

        // Only player, battle and monster actors take a range walk. The x argument is the actor's
        // current pixel column.
        if (object instanceof PlayerActor) {
            PlayerActor hero = (PlayerActor) object;
            hero.startRangedMove(hero.posX >> 10, range, speed);
        } else if (object instanceof BattleActor) {
            BattleActor battler = (BattleActor) object;
            battler.start(battler.posX >> 10, range, speed);
        } else if (object instanceof MonsterActor) {
            MonsterActor monster = (MonsterActor) object;
            monster.startPatrol(monster.posX >> 10, range, speed);
        }
    }

    public static GameCore getInstance() {
        return current;
    }

    private final void startBlackFade() {
        this.transitionMode = 1;
        // Starting from offset 0 makes the wipe grow from nothing, whatever offset an earlier wipe
        // left behind.
        resetWipe();
    }

    private final void setTransitionIn() {
        this.transitionMode = 2;
    }

    public void setTransitionOut() {
        this.transitionMode = 3;
    }

    private final void paintTransition(final Graphics g) {

        switch (this.transitionMode) {
            case 1:
                wipeIn(g);
                break;
            case 2:
                GameUtil.fillColorRect(g, 0, 0, 320, 240, 0x000000);
                break;
            case 3:
                wipeOut(g);
                break;
        }
    }


    /**
     * Thirteen stripes are centred at y = 10, 30, ..., 250. At offset 10 each covers 20 rows (the
     * first 0 to 20, the next 20 to 40), so together they black out the whole 240-row screen.
     */
    private final void paintStripeWipe(final Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x000000);
        for (int i = 10; i <= 250; i += 20) {
            g.fillRect(0, i - wipeOffset, 320, wipeOffset << 1);
        }
    }

    private final void resetWipe() {
        wipeOffset = 0;
    }

    /**
     * The offset grows by one per paint and stays at 10, so the screen remains black until another
     * transition mode is chosen.
     */
    private final void wipeIn(final Graphics g) {
        ++wipeOffset;
        if (wipeOffset > 10) {
            wipeOffset = 10;
        }
        paintStripeWipe(g);
    }

    /**
     * The offset shrinks to 0 and stays there, so mode 3 keeps painting stripes of zero height.
     */
    private final void wipeOut(final Graphics g) {
        --wipeOffset;
        if (wipeOffset < 0) {
            wipeOffset = 0;
        }
        paintStripeWipe(g);
    }


    public void startBindingScene() {

        // The player is disabled and set to state 18 while the group drives its frames. The
        // effect starts hidden and off screen.
        this.getPlayer().setActive(false);
        this.getPlayer().setFrame(18);
        this.bindingGroup = new SpriteGroup(this.getPlayer(), this.getPlayer().getAnimation().frames);
        this.portrait = new BattleActor(1, Animation.load(1));
        this.effect = new BattleActor(75, Animation.load(75));

        this.effect.setFrame(0);

        this.portrait.setActive(false);
        this.portrait.setScene(this);
        this.effect.setActive(false);
        this.effect.setScene(this);
        this.effect.setVisible(false);
        this.effect.setPosition(-50, -50);
        this.bindingGroup.addSprite(this.portrait);
        this.bindingGroup.addSprite(this.effect);
        // Frame 21 makes update run map play and paint draw the group over the map until it
        // finishes.
        this.frame = 21;
        this.bindingGroup.updateAll();
    }


    public void paintBinding(final Graphics g) {
        // A true result from paintAll ends the animation: the hero is re-enabled and faced to its
        // default, the three binding objects are released, and play returns to the map.
        if (this.bindingGroup.paintAll(g, this.cameraX >> 10, this.cameraY >> 10)) {
            this.getPlayer().setActive(true);
            this.getPlayer().faceDefault();
            this.effect = null;
            this.bindingGroup = null;
            this.portrait = null;
            this.returnToMap();
        }

    }

    public void dispose() {
        super.dispose();
    }

}
