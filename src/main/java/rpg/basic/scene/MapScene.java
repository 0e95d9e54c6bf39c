/*
 * Runs a tile-map scene. loadHeader, loadSectionData and finishLoading read the shared static
 * input stream in that order, filling map size, per-section id lists, sound ids, animation
 * references and the id-sorted event table; loadAnimations then builds actor pools from those
 * references. Each frame, updateCamera eases the camera toward the player or a set target, clamps
 * it, and on a section change diffs the section lists to release and create actors. Actors live in
 * a static Hashtable keyed by their id as a decimal string, and activeActors caches the visible
 * ones until invalidated.
 */
package rpg.basic.scene;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;
import module.ekernel.container.ContainerHost;
import module.ekernel.map.mutilayers.TileMap;
import module.utils.ResourceLoader;
import rpg.basic.actor.Actor;
import rpg.basic.gameUtil.Disposable;
import rpg.extend.game.GameController;
import rpg.extend.game.PlayerActor;

/**
 * 地图场景。负责地图瓦片加载、相机跟随、
 * Actor 生命周期管理、动画资源载入，以及场景事件分发。
 * <p>
 * 场景头部依次读入分区宽高，跳过若干字段后读入地图编号，
 * 随后取 {@code m<编号>.tlmbin} 作为瓦片层数据。
 */
public class MapScene implements Disposable {
   public static MapScene instance = null;
   public static DataInputStream input = null;
   public static int loadIndex = 0;
   /**
    * Shared by every MapScene; keys are String.valueOf(id), so every lookup must convert the int
    * id the same way.
    */
   public static Hashtable actors = new Hashtable(60);
   /**
    * Temporary ids count up from 268435455, which keeps them apart from event ids; isTempId treats
    * anything at or above that value as temporary.
    */
   public int idCounter;
   /**
    * Indexed by actor type (0 to 299); each row is a pool of preallocated actors reused whenever
    * their attached flag is false.
    */
   public Actor[][] actorSprites;
   public Actor[] activeActors;
   public int activeCount;
   public int[] pendingIds;
   /**
    * One {type 0..255, slot count} pair per animation read by loadSectionData.
    */
   public int[][] animRefs;
   public int sectionCount;
   public int cols;
   public int rows;
   public int currentSection;
   /**
    * sectionEnter lists event ids triggered by activateSection; sectionLeave lists each section's
    * actor ids, which must be ascending for updateActiveSection's merge to pair equal ids.
    */
   public int[][] sectionEnter;
   public int[][] sectionLeave;
   public int animCount;
   public int focusId;
   public int frame;
   public static int soundCount;
   public static int[] soundIds;
   public GameController controller;
   public TileMap map;
   public PlayerActor player;
   /**
    * Camera and view values are fixed point with 10 fractional bits, 1024 per map unit, as
    * viewWidth = ContainerHost.WIDTH << 10 shows.
    */
   public int cameraX;
   public int cameraY;
   public int viewWidth;
   public int viewHeight;
   public int velocityX;
   public int velocityY;
   public int targetX;
   public int targetY;
   public boolean hasTarget;
   /**
    * effectState is -1 when the effect is off; otherwise it counts calls to updateEffect, and its
    * parity sets effectOffset's sign.
    */
   public int effectState;
   public int effectAmplitude;
   public int effectOffset;
   /**
    * True while the full-screen sceneImage is shown; updateActors does nothing in that state.
    */
   protected boolean loaded;
   protected Image sceneImage;
   protected int screenX;
   protected int screenY;
   protected int screenWidth;
   protected int bgType;
   public boolean actorsCurrent;
   public SceneEvent[] events;

   /**
    * These sizes are the scene's limits: 300 actor types, 255 queued ids per section change and 60
    * visible actors.
    */
   public MapScene() {
      this.idCounter = 268435455;
      this.animCount = 0;
      this.focusId = -1;
      this.actorSprites = new Actor[300][];
      this.animRefs = new int[300][2];
      this.pendingIds = new int[255];
      this.activeActors = new Actor[60];
      this.viewWidth = ContainerHost.WIDTH << 10;
      this.viewHeight = ContainerHost.HEIGHT << 10;
   }

   /**
    * An IOException leaves sceneImage unchanged, but the position, size and loaded flag are still
    * set.
    */
   public void loadResources(int imageIndex, int offsetX, int offsetY, int size, int bgType) {
      try {
         this.sceneImage = ResourceLoader.loadImage("/res/image.bin", imageIndex);
      } catch (IOException e) {
      }

      this.screenX = offsetX;
      this.screenY = offsetY;
      this.screenWidth = size;
      this.bgType = bgType;
      this.loaded = true;
   }

   /**
    * Clearing loaded lets isPlayable return true and updateActors run again.
    */
   public void release() {
      this.loaded = false;
      this.sceneImage = null;
   }

   /**
    * The scene can be played: false only while loadResources shows its full-screen picture.
    */
   public boolean isPlayable() {
      return !this.loaded;
   }

   /**
    * Resets the scene before its actors are placed again: temporary ids, the actor table, the
    * scroll target and the shake.
    */
   public void resetState() {
      this.resetIdCounter();
      this.clearActors();
      this.clearTarget();
      this.stopEffect();
   }

   /**
    * A section without entry events has a null list and triggers nothing.
    */
   public void activateSection() {
      if (this.sectionEnter[this.currentSection] == null) {
         return;
      }

      int[] ids = this.sectionEnter[this.currentSection];

      for(int i = 0; i < ids.length; ++i) {
         this.triggerEvent(ids[i]);
      }

   }

   /**
    * Does nothing until a player is set; after moving the camera it rechecks which section is
    * active.
    */
   public void updateCamera() {
      PlayerActor player = this.getPlayer();
      if (player == null) {
         return;
      }

      this.moveCamera(player, this.getMapWidth(), this.getMapHeight());
      this.updateActiveSection();
   }

   public void updateActiveSection() {
      // Camera fixed point is shifted down to map units, and the map's offset follows it.
      int tileX = this.cameraX >> 10;
      int tileY = this.cameraY >> 10;
      this.map.setOffset(tileX, tileY);
      int mapWidth = this.map.getWidth();
      // Sections are cols by rows blocks numbered row by row. With map width 40, cols 10, rows 8
      // and camera at (25, 17): 17/8 = 2, 40/10 = 4, 25/10 = 2, so section 2*4+2 = 10.
      int section = tileY / this.rows * (mapWidth / this.cols) + tileX / this.cols;
      if (section == this.currentSection) {
         return;
      }

      int oldIndex = 0;
      int newIndex = 0;

      // 合并两个有序 id 列表：只在旧分区的释放，只在新分区的待创建
      int pendingCount = 0;
      // Worked example: old {3,5,9}, new {5,7} gives 3 released, 5 kept, 7 queued because 7 < 9,
      // then 9 released by the tail loop below. The loop stops as soon as either list is absent or
      // exhausted.
      while(this.sectionLeave[this.currentSection] != null && this.sectionLeave[section] != null && oldIndex < this.sectionLeave[this.currentSection].length && newIndex < this.sectionLeave[section].length) {
         int oldId = this.sectionLeave[this.currentSection][oldIndex];
         int newId = this.sectionLeave[section][newIndex];
         if (oldId < newId) {
            this.releaseActor(oldId);
            ++oldIndex;
         } else if (oldId > newId) {
            // pendingIds holds 255 entries, the most a leave list can hold.
            this.pendingIds[pendingCount++] = this.sectionLeave[section][newIndex++];
         } else {
            ++oldIndex;
            ++newIndex;
         }
      }

      while(this.sectionLeave[this.currentSection] != null && oldIndex < this.sectionLeave[this.currentSection].length) {
         this.releaseActor(this.sectionLeave[this.currentSection][oldIndex++]);
      }

      while(this.sectionLeave[section] != null && newIndex < this.sectionLeave[section].length) {
         // Zero ids in the new list's tail are not queued.
         if (this.sectionLeave[section][newIndex] != 0) {
            this.pendingIds[pendingCount++] = this.sectionLeave[section][newIndex];
         }

         ++newIndex;
      }

      // Each queued id goes through createActor with type -1, so its pool type comes from the
      // matching event's mode.
      for(int i = 0; i < pendingCount; ++i) {
         this.createActor(-1, this.pendingIds[i]);
      }

      // Updated last because every loop above reads the old section's list through currentSection.
      this.currentSection = section;
   }

   /**
    * With type < 0 the event with id param is looked up and its mode becomes the pool type. The
    * first unattached actor in that pool is then used: param >= 0 binds it to that event only if
    * the event is active, and deactivates the event so it cannot be bound again until removeActor
    * reactivates it. param == -1 gives it a fresh temporary id. Every other case returns null, and
    * exceptions are printed and turned into null.
    */
   public Actor createActor(int type, int param) {
      Actor actor = null;
      SceneEvent event = null;
      Actor[][] sprites = this.actorSprites;
      int slot;
      if (type < 0) {
         event = this.findEvent(param);
         if (event == null) {
            return null;
         }

         type = event.getMode();
      }

      try {
         // The search below stops with actor on the first slot whose attached flag is false; if
         // slots 0 and 1 of a pool of 3 are attached, slot becomes 2.
         int length = sprites[type].length;

         // 寻找第一个未占用的槽位
         for(slot = 0; slot < length && (actor = sprites[type][slot]).attached; ++slot) {
         }

         if (slot < length) {
            if (param >= 0) {
               if (event.isActive()) {
                  event.deactivate();
                  actor.attachTo(this, param);
                  actor.loadData(event);
                  this.putActor(actor, param);
                  return actor;
               }

               return null;
            }

            if (param == -1) {
               int id = this.nextId();
               actor.attachTo(this, id);
               actor.resetState();
               this.putActor(actor, id);
               return actor;
            }
         }

         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   protected void drawExtras(Graphics graphics) {
   }

   /**
    * Fires onTrigger, empty here, only for an active event whose bounds the player overlaps.
    */
   public void triggerEvent(int id) {
      SceneEvent event = this.findEvent(id);
      if (event.isActive()) {
         if (this.player.overlapsBounds(event)) {
            this.onTrigger(event);
         }
      }
   }

   public void onTrigger(SceneEvent scriptObject) {
   }

   /**
    * moveCamera heads for this point instead of the player until clearTarget or focusOn clears
    * hasTarget.
    */
   public void setTarget(int targetX, int targetY) {
      this.targetX = targetX;
      this.targetY = targetY;
      this.hasTarget = true;
   }

   public void clearTarget() {
      this.hasTarget = false;
   }

   /**
    * Jumps at once without easing and cancels any target before clamping.
    */
   public void focusOn(Actor target, int mapWidth, int mapHeight) {
      this.hasTarget = false;
      this.cameraX = target.getLeft(this.viewWidth);
      this.cameraY = target.getTop(this.viewHeight);
      this.velocityY = 0;
      this.velocityX = 0;
      this.clampCamera(mapWidth, mapHeight);
   }

   /**
    * Each axis snaps to its destination when within maxStep, or else moves exactly maxStep toward
    * it; velocity is reset on every call, so it is a one-frame step. From cameraX 0 toward 30000
    * the camera goes to 10240, then 20480, then snaps to 30000, which clampCamera rounds down to
    * 29696 if the map is wide enough.
    */
   public void moveCamera(Actor target, int mapWidth, int mapHeight) {
      int destX;
      int destY;
      if (this.hasTarget) {
         destX = this.targetX;
         destY = this.targetY;
      } else {
         destX = target.getLeft(this.viewWidth);
         destY = target.getTop(this.viewHeight);
      }

      this.velocityY = 0;
      this.velocityX = 0;
      // 10240 is ten map units in 10-bit fixed point.
      int maxStep = 10240;
      if (this.cameraX < destX) {
         if (destX - this.cameraX > maxStep) {
            this.velocityX = maxStep;
         } else {
            this.cameraX = destX;
         }
      } else if (this.cameraX > destX) {
         if (this.cameraX - destX > maxStep) {
            this.velocityX = -maxStep;
         } else {
            this.cameraX = destX;
         }
      }

      if (this.cameraY < destY) {
         if (destY - this.cameraY > maxStep) {
            this.velocityY = maxStep;
         } else {
            this.cameraY = destY;
         }
      } else if (this.cameraY > destY) {
         if (this.cameraY - destY > maxStep) {
            this.velocityY = -maxStep;
         } else {
            this.cameraY = destY;
         }
      }

      this.cameraX += this.velocityX;
      this.cameraY += this.velocityY;
      this.clampCamera(mapWidth, mapHeight);
   }

   /**
    * Drops the 10 fractional bits and keeps the camera within 0 to map size minus screen size. min
    * runs before max, so a map smaller than the screen clamps to 0. With mapWidth 50, WIDTH 30 and
    * camera unit 25, the result is min(25, 20) = 20, stored as 20480.
    */
   public void clampCamera(int mapWidth, int mapHeight) {
      int cameraTileX = this.cameraX >> 10;
      int cameraTileY = this.cameraY >> 10;
      int viewTilesX = Math.max(Math.min(cameraTileX, mapWidth - ContainerHost.WIDTH), 0);
      int viewTilesY = Math.max(Math.min(cameraTileY, mapHeight - ContainerHost.HEIGHT), 0);
      this.cameraX = viewTilesX << 10;
      this.cameraY = viewTilesY << 10;
   }

   /**
    * State 0 makes the first updateEffect produce +amplitude.
    */
   public void setEffect(int amplitude) {
      this.effectState = 0;
      this.effectAmplitude = amplitude;
   }

   public void stopEffect() {
      this.effectState = -1;
      this.effectOffset = 0;
   }

   /**
    * While active, calls alternate +amplitude and -amplitude; the counter switches off at
    * 1073741823, so it can never overflow.
    */
   public void updateEffect() {
      if (this.effectState >= 1073741823) {
         this.effectState = -1;
      }

      if (this.effectState >= 0) {
         if ((this.effectState & 1) == 0) {
            this.effectOffset = this.effectAmplitude;
         } else {
            this.effectOffset = -this.effectAmplitude;
         }

         ++this.effectState;
      }
   }

   /**
    * After this, map, activeActors and the section lists are null, so camera, section and map
    * getters must not run again on this scene; the shared actor table and static soundIds are
    * cleared too.
    */
   public void dispose() {
      this.map.release();
      this.map = null;
      this.clearActors();

      int i;
      for(i = 0; i < this.activeActors.length; ++i) {
         this.activeActors[i] = null;
      }

      this.activeActors = null;

      for(i = 0; i < this.actorSprites.length; ++i) {
         if (this.actorSprites[i] != null) {
            Actor[] row = this.actorSprites[i];

            for(int j = 0; j < row.length; ++j) {
               row[j] = null;
            }

            this.actorSprites[i] = null;
         }
      }

      for(i = 0; i < this.sectionEnter.length; ++i) {
         this.sectionEnter[i] = null;
      }

      this.sectionEnter = null;

      for(i = 0; i < this.sectionLeave.length; ++i) {
         this.sectionLeave[i] = null;
      }

      this.sectionLeave = null;
      soundIds = null;
      System.gc();
   }

   public int getFocusId() {
      return this.focusId;
   }

   public PlayerActor getPlayer() {
      return this.player;
   }

   public int getMapWidth() {
      return this.map.getWidth();
   }

   public int getMapHeight() {
      return this.map.getHeight();
   }

   public TileMap getMap() {
      return this.map;
   }

   public void clearMap() {
      this.map.resetScroll();
   }

   public void setPlayer(PlayerActor player) {
   }

   public void resetIdCounter() {
      this.idCounter = 268435455;
   }

   /**
    * Pre-increment makes the first temporary id 268435456.
    */
   public int nextId() {
      return ++this.idCounter;
   }

   public boolean isTempId(int id) {
      return id >= 268435455;
   }

   /**
    * Any actor already stored under the same key is replaced; the visible cache is marked stale.
    */
   public void putActor(Actor actor, int key) {
      this.invalidateActors();
      actors.put(String.valueOf(key), actor);
   }

   /**
    * Clearing actorsCurrent forces collectActors to rebuild activeActors.
    */
   public void invalidateActors() {
      this.actorsCurrent = false;
   }

   public Hashtable getActors() {
      return actors;
   }

   /**
    * Each visible actor moves before its tick; the cache is rebuilt first if it is stale.
    */
   public void updateActors() {
      if (this.loaded) {
         return;
      }

      this.collectActors();
      Actor[] list = this.activeActors;
      int i = 0;

      for(int count = this.activeCount; i < count; ++i) {
         list[i].updateMotion();
         list[i].onTick();
      }

   }

   /**
    * Copies visible actors in the Hashtable's enumeration order, which has no defined order;
    * activeActors has 60 entries, which bounds how many can be gathered.
    */
   public void collectActors() {
      if (this.actorsCurrent) {
         return;
      }

      this.actorsCurrent = true;
      Actor[] list = this.activeActors;
      int count = 0;
      Enumeration elements = actors.elements();

      while(elements.hasMoreElements()) {
         Actor actor = (Actor)elements.nextElement();
         if (actor.isVisible()) {
            list[count++] = actor;
         }
      }

      this.activeCount = count;
   }

   /**
    * Unlike detachActor, this reactivates the event behind a non-temporary id, so createActor can
    * bind that event again.
    */
   public void removeActor(int id) {
      this.invalidateActors();
      Actor actor = (Actor)actors.remove(String.valueOf(id));
      if (actor != null) {
         actor.attached = false;
      }

      if (!this.isTempId(id)) {
         SceneEvent event = this.findEvent(id);
         event.activate();
      }

   }

   /**
    * Leaves the event behind the id inactive.
    */
   public void detachActor(int id) {
      this.invalidateActors();
      Actor actor = (Actor)actors.remove(String.valueOf(id));
      if (actor != null) {
         actor.attached = false;
      }

   }

   /**
    * Keys at or above 268435455 are not looked up by key: they select a visible actor by type,
    * found by findTempActor.
    */
   public Actor getActor(int key) {
      Actor actor;
      if (key >= 268435455) {
         actor = this.findTempActor(key);
      } else {
         actor = (Actor)actors.get(String.valueOf(key));
      }

      return actor;
   }

   /**
    * Type is the id minus 268435455, so 268435460 finds the first visible actor of type 5 in
    * enumeration order, or null.
    */
   public Actor findTempActor(int id) {
      int type = id - 268435455;
      Enumeration elements = actors.elements();

      Actor actor;
      do {
         if (!elements.hasMoreElements()) {
            return null;
         }

         actor = (Actor)elements.nextElement();
      } while(!actor.isVisible() || actor.getType() != type);

      return actor;
   }

   /**
    * The count goes out through outCount[0]; entries past it are left over from earlier rebuilds
    * and must be ignored.
    */
   public Actor[] getActorArray(int[] outCount) {
      outCount[0] = this.activeCount;
      return this.activeActors;
   }

   /**
    * Removal goes through the actor's own removeFromScene; an unknown key does nothing.
    */
   public void releaseActor(int key) {
      Actor actor = (Actor)actors.get(String.valueOf(key));
      if (actor != null) {
         actor.removeFromScene();
      }

   }

   public void clearActors() {
      actors.clear();
   }

   public boolean isComplete() {
      return true;
   }

   /**
    * Must run first, with map already set, because loadSectionData divides by cols and rows; the
    * tile stream is closed after map.load.
    */
   public void loadHeader() throws IOException {
      this.cols = input.readShort();
      this.rows = input.readShort();
      input.readUTF();
      input.read();
      input.readByte();
      byte mapIndex = input.readByte();
      DataInputStream stream = ResourceLoader.openStream("/res/m" + mapIndex + ".tlmbin", -1);
      this.map.load(stream);
      stream.close();
   }

   public void loadSectionData() throws IOException {
      // read() returns 0..255, within animRefs' 300 rows.
      this.animCount = input.read();
      int i;
      int count;
      for(i = 0; i < this.animCount; ++i) {
         // Negative bytes become 0..255 by adding 256; byte -3 becomes type 253.
         this.animRefs[i][0] = input.readByte();
         if (this.animRefs[i][0] < 0) {
            this.animRefs[i][0] += 256;
         }

         // Slot count is the sum of two signed bytes; 4 and 2 give 6.
         byte base = input.readByte();
         this.animRefs[i][1] = input.readByte() + base;
      }

      this.activeActors = new Actor[60];
      // Same section count formula as updateActiveSection, so section indexes agree.
      this.sectionCount = this.map.getHeight() / this.rows * (this.map.getWidth() / this.cols);
      this.sectionEnter = new int[this.sectionCount][];

      for(i = 0; i < this.sectionCount; ++i) {
         // Enter counts are signed bytes, so a count at or below zero leaves the section's list
         // null; leave counts below use read() and range 0..255, matching pendingIds' size.
         count = input.readByte();
         if (count > 0) {
            this.sectionEnter[i] = new int[count];

            for(int j = 0; j < count; ++j) {
               this.sectionEnter[i][j] = input.readInt();
            }
         }
      }

      soundCount = input.readByte();
      soundIds = new int[soundCount];

      for(i = 0; i < soundCount; ++i) {
         soundIds[i] = input.readInt();
      }

      this.sectionLeave = new int[this.sectionCount][];

      for(i = 0; i < this.sectionCount; ++i) {
         count = input.read();
         if (count > 0) {
            this.sectionLeave[i] = new int[count];

            for(int j = 0; j < count; ++j) {
               this.sectionLeave[i][j] = input.readInt();
            }
         }
      }

   }

   /**
    * Nulls the static stream after closing it, so the next scene load must assign input again.
    */
   public void finishLoading() throws IOException {
      this.readEvents(input);
      input.close();
      input = null;
   }

   /**
    * Uses animRefs from loadSectionData, so it must run after that call.
    */
   public void loadAnimations() {
      for(int i = 0; i < this.animCount; ++i) {
         Animation.load("/res/ani.bin", this.animRefs[i][0], 2);
         this.loadActorType(this.animRefs[i][0], this.animRefs[i][1]);
      }

   }

   /**
    * A pool is built only the first time a type is seen; later calls for that type are ignored
    * whatever their slot count, and each slot gets its own Actor.
    */
   public void loadActorType(int type, int slotCount) {
      if (type < 0) {
         type += 256;
      }

      if (this.actorSprites[type] == null) {
         this.actorSprites[type] = new Actor[slotCount];

         for(int i = 0; i < slotCount; ++i) {
            this.actorSprites[type][i] = Actor.createActor(type, Animation.get(type));
         }

      }
   }

   public void onEnter() {
   }

   public void readEvents(DataInputStream input) {
      try {
         // 事件数量取自静态输入流，事件内容取自参数流
         byte count = MapScene.input.readByte();
         this.events = new SceneEvent[count];

         for(int i = 0; i < count; ++i) {
            this.events[i] = SceneEvent.read(input);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Binary search, so events must be in ascending id order as read; returns null when the id is
    * absent. With ids {2,5,9} and a search for 9, mid 1 holds 5, so low becomes 2 and mid 2
    * matches.
    */
   public SceneEvent findEvent(int eventId) {
      SceneEvent[] list = this.events;
      int low = 0;
      int high = list.length - 1;

      while(low <= high) {
         // + binds tighter than >>, so this is (low + high) / 2.
         int mid = low + high >> 1;
         int id = list[mid].getId();
         if (id == eventId) {
            return list[mid];
         }

         if (id < eventId) {
            low = mid + 1;
         } else {
            high = mid - 1;
         }
      }

      return null;
   }

   /**
    * Every event re-selects its case on its next getScripts, against current state.
    */
   public void updateEvents() {
      for(int i = 0; i < this.events.length; ++i) {
         this.events[i].markDirty();
      }

   }

   public void onExit() {
   }
}
