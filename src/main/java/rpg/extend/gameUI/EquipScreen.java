/*
 * Runs the equipment screen as a state machine: in state 0 the tab bar has focus, in state 1 the
 * player picks a party member and one of five slots, and in state 2 the player browses the bag
 * items that fit that slot and hero. open() rebuilds the party and reads its stats. update()
 * routes keys by state. Each change of hero or slot passes through loadStats, then reloadList
 * (which filters the bag with canEquip), then refreshInfo. In state 2, updateBonus fills
 * statDeltas, which paintStats draws beside the four stat bars. Equipping checks the item's rank,
 * calls Hero.replaceEquip and returns to state 1.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.db.DataRecord;
import rpg.basic.gameUtil.Disposable;
import rpg.extend.db.DataManager;
import rpg.extend.game.GameController;
import rpg.extend.game.PlayerData;
import rpg.extend.game.Hero;
import rpg.extend.gameUtils.MessageBox;
import rpg.extend.gameUtils.UiRenderer;

public class EquipScreen implements UiPanel, Handler, Disposable {
    /**
     * 0 means the tab bar has focus, 1 means choosing hero and slot, and 2 means choosing an item
     * from the filtered list; paint, update and updateBonus all switch on this value.
     */
    public int state;
    private MessageBox popup;
    /**
     * This is a position in heroes, actors and heroIndices, not a party member number; heroIndices
     * maps it back to the PlayerData hero index.
     */
    public int heroSelect;
    /**
     * Slot index from 0 to slotLabels.length - 1, that is 0 to 4. It indexes Hero.getEquipIds()
     * and is compared with field 4 of each bag item in canEquip. open() does not reset it.
     */
    private int selectedTab;
    /**
     * A value of -1 marks an empty slot, and drawInfo then skips the icon.
     */
    private int equippedIcon;
    private String hint;
    private String name;
    public int[] heroIndices;
    public int[] attr;
    private Hero[] heroes;
    private Actor[] actors;
    private PlayerData player;
    private int currentLevel;
    private int hp;
    private int maxHp;
    private int mp;
    private int maxMp;
    private int attack;
    private int defense;
    /**
     * Holds the previewed change for the highlighted item, in the order maxHp, maxMp, attack,
     * defense. The values are zero outside state 2.
     */
    private int[] statDeltas;
    public static final int[] icons;
    public static final String[] slotLabels;
    public static final String[] emptyLabels;
    private int x0;
    private int y0;
    private int menuW;
    private int menuH;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    public static final String[] equipTitle;
    private PagedList list;
    /**
     * These list arrays are two-dimensional with a single row 0, the shape passed to
     * setRowsWithValues; loadList fills only row 0.
     */
    private String[][] names;
    private String[][] countTexts;
    private String[][] hints;
    private int[][] itemIcons;
    /**
     * Item ids that run parallel to the list rows, so list.getSelectedIndex() maps straight to an
     * item id.
     */
    private int[] equipIds;

    public EquipScreen() {
        this.attr = new int[6];
        this.statDeltas = new int[4];
        this.names = new String[1][];
        this.countTexts = new String[1][];
        this.hints = new String[1][];
        this.itemIcons = new int[1][];
        this.menuW = 176;
        this.menuH = 208;
        // Centers the panel on a 320x240 area: x0 = (320 - 176) / 2 = 72 and y0 = (240 - 208) / 2
        // = 16, so the list starts at (85, 128).
        this.x0 = (320 - this.menuW) / 2;
        this.y0 = (240 - this.menuH) / 2;
        this.listX = this.x0 + 13;
        this.listY = this.y0 + 112;
        this.listWidth = this.menuW - 42;
        this.listHeight = 57;
        this.list = new PagedList(this);
    }

    public void paint(final Graphics g) {
        UiRenderer.drawPanel(g, this.x0, this.y0, this.menuW, this.menuH);
        // The tab bar is drawn highlighted only while state is 0.
        UiRenderer.drawTabBar(g, this.x0, this.y0, ScreenManager.currentIndex, this.state == 0);
        UiRenderer.drawFooterBox(g, this.x0 + 4, this.y0 + 32, this.menuW - 8, this.menuH - 56, true);
        // The portrait card is highlighted only in state 1, and it shows the level read by
        // loadStats.
        UiRenderer.drawPortraitCard(g, this.x0 + 8, this.y0 + 36, this.state == 1, this.heroes[this.heroSelect].getBaseValue(), this.currentLevel, this.actors[this.heroSelect]);
        UiRenderer.drawRoundOutline(g, this.x0 + 8, this.y0 + 112, this.menuW - 17, 58);
        this.paintStats(g);
        // State 0 shows slot labels with no slot selected, state 1 shows the selected slot and its
        // equipped item, and state 2 shows the highlighted list with the selected slot.
        switch (this.state) {
            case 0: {
                UiRenderer.drawSlotLabels(g, this.x0 + 12, this.y0 + 53, 66, 50, -1, this.heroes[this.heroSelect].getBaseValue());
                break;
            }
            case 1: {
                this.paintIcon(g);
                this.drawInfo(g, this.x0 + 10, this.y0 + 115);
                if (this.heroes.length > 1) {
                    // This frame is drawn only when there is more than one hero, the case where
                    // keys 1 and 2 can move heroSelect to another member.
                    UiRenderer.fontMain.drawFrame(g, this.x0 + 5, this.y0 + 103, 26, Graphics.BOTTOM | Graphics.RIGHT);
                }
                UiRenderer.drawScrollBar(g, this.x0 + this.menuW - 20, this.y0 + 112, 58, this.list.getCurrentPage(), this.list.getPageCount());
                break;
            }
            case 2: {
                this.paintBackground(g);
                this.paintIcon(g);
                UiRenderer.drawScrollBar(g, this.x0 + this.menuW - 20, this.y0 + 112, 58, this.list.getCurrentPage(), this.list.getPageCount());
                break;
            }
        }
        UiRenderer.drawScrollingText(g, this.hint, this.x0 + 8, this.y0 + this.menuH - 2, 160);
        // The popup is drawn last so it covers everything else.
        if (this.popup != null) {
            this.popup.draw(g);
        }
    }

    private void showPopup(final String text) {
        (this.popup = MessageBox.create(this)).setText(text, 15);
    }

    private void drawInfo(final Graphics g, final int x, final int y) {
        if (this.equippedIcon >= 0) {
            UiRenderer.fontMain.drawIcon(g, x, y, this.equippedIcon, 0);
        }
        // The name text starts 18 px right of the icon position whether or not an icon was drawn.
        g.drawString(this.name, x + 18, y, 0);
    }

    public void paintStats(final Graphics g) {
        final int barX = this.x0 + 84;
        int barY = this.y0 + 38;
        // The bars are 19 px apart starting at y0 + 38, so with y0 = 16 they sit at y 54, 73, 92
        // and 111.
        UiRenderer.drawArrowBar(g, barX, barY, 84, 15, this.maxHp, this.statDeltas[0], 49);
        barY += 19;
        UiRenderer.drawArrowBar(g, barX, barY, 84, 15, this.maxMp, this.statDeltas[1], 45);
        barY += 19;
        UiRenderer.drawArrowBar(g, barX, barY, 84, 15, this.attack, this.statDeltas[2], 48);
        barY += 19;
        UiRenderer.drawArrowBar(g, barX, barY, 84, 15, this.defense, this.statDeltas[3], 43);
    }

    public void paintIcon(final Graphics g) {
        final int baseValue = this.heroes[this.heroSelect].getBaseValue();
        UiRenderer.drawSlotLabels(g, this.x0 + 12, this.y0 + 53, 66, 50, this.selectedTab, baseValue);
    }

    /**
     * Builds heroes, heroIndices and actors in party-mask order. A mask with no set entries yields
     * a single slot holding hero 0.
     */
    private void initCharacters() {
        this.heroSelect = 0;
        int count = 0;
        final boolean[] members = PlayerData.getInstance().getPartyMask();
        for (int i = 0; i < members.length; ++i) {
            if (members[i]) {
                ++count;
            }
        }
        if (count == 0) {
            count = 1;
        }
        this.actors = new Actor[count];
        this.heroes = new Hero[count];
        this.heroIndices = new int[count];
        int slot = 0;
        for (int i = 0; i < members.length; ++i) {
            if (members[i]) {
                this.heroes[slot] = PlayerData.getInstance().getHero(i);
                this.heroIndices[slot] = i;
                this.actors[slot] = new Actor(this.heroes[slot].getBaseValue(), Animation.load(this.heroes[slot].getBaseValue()));
                this.actors[slot].resetState();
                // Coordinates are passed shifted left 10 bits; with x0 = 72 the x argument is (72
                // + 44) << 10 = 118784.
                this.actors[slot++].spawnAt(this.x0 + 44 << 10, this.y0 + 100 << 10, 0);
            }
        }
        // Fallback for an empty mask: heroIndices[0] keeps its default of 0, so canEquip treats
        // the slot as hero 0.
        if (slot == 0) {
            this.heroes[0] = PlayerData.getInstance().getHero(0);
            this.actors[0] = new Actor(this.heroes[0].getBaseValue(), Animation.load(this.heroes[0].getBaseValue()));
            this.actors[0].resetState();
            this.actors[slot++].spawnAt(this.x0 + 44 << 10, this.y0 + 100 << 10, 0);
        }
    }

    /**
     * Index 0 of getStats goes to maxHp; indices 1 to 3 go to maxMp, attack and defense, which
     * paintStats draws as the second to fourth bars.
     */
    public void loadStats() {
        final int[] stats = this.heroes[this.heroSelect].getStats();
        this.hp = this.heroes[this.heroSelect].getHp();
        this.maxHp = stats[0];
        this.mp = this.heroes[this.heroSelect].getMp();
        this.maxMp = stats[1];
        this.attack = stats[2];
        this.defense = stats[3];
        // currentLevel is the hero's rank; paint passes it to the portrait card.
        this.currentLevel = this.heroes[this.heroSelect].getRank();
    }

    /**
     * Rebuilds heroes and actors from the current party mask on every open, then clears the
     * preview, hint and slot text.
     */
    public void open() {
        this.state = 0;
        this.player = PlayerData.getInstance();
        this.initCharacters();
        this.loadStats();
        for (int i = 0; i < this.statDeltas.length; ++i) {
            this.statDeltas[i] = 0;
        }
        this.hint = "";
        this.name = "";
        // With -1 here, drawInfo draws no icon until refreshInfo loads a slot.
        this.equippedIcon = -1;
        UiRenderer.resetScroll();
    }

    public void update() {
        final int key = GameController.getCurrentKeyCode();
        switch (this.state) {
            case 0: {
                // The special key or key code 8 moves focus from the tab bar into the screen.
                // refreshInfo loads the list and slot text for the current hero and tab.
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    this.state = 1;
                    this.refreshInfo();
                    GameController.clearKeyInput();
                    break;
                }
                // Other keys go to ScreenManager.handleKey, which may switch to another screen.
                ScreenManager.handleKey(key);
                break;
            }
            case 1: {
                this.handleInput();
                break;
            }
            case 2: {
                this.handleSelect();
                break;
            }
        }
    }

    public void refreshInfo() {
        // reloadList runs first so that the list matches the hero and slot that the name and hint
        // describe.
        this.reloadList();
        final DataManager db = DataManager.getInstance();
        final int id = this.heroes[this.heroSelect].getEquipIds()[this.selectedTab];
        final DataRecord record = db.getRecord(7, id);
        // An id of -1 marks an empty slot: the hint is cleared, the name shows emptyLabels[0] and
        // no icon is drawn.
        if (id != -1) {
            this.setHint(record.getString(1));
            // The name is the slot label followed by field 0 of the item record; field 1 is the
            // hint and field 8 the icon.
            this.name = EquipScreen.slotLabels[this.selectedTab] + record.getString(0);
            this.equippedIcon = record.getInt(8);
        }
        else {
            this.setHint("");
            this.name = EquipScreen.emptyLabels[0];
            this.equippedIcon = -1;
        }
    }

    public void setHint(String text) {
        // A null argument is stored as "" and scrolling restarts from the beginning.
        if (text == null) {
            text = "";
        }
        this.hint = text;
        UiRenderer.resetScroll();
    }

    /**
     * Uses the item under the list cursor, so equipIds must be non-empty; handleInput checks
     * list.isEmpty() before it enters state 2.
     */
    public void reloadHint() {
        this.setHint(DataManager.getInstance().getRecord(7, this.equipIds[this.list.getSelectedIndex()]).getString(1));
        this.updateBonus();
    }

    private final void enterSelect() {
        // state is set to 2 before reloadHint, because the updateBonus call inside reloadHint
        // computes deltas only in state 2.
        this.state = 2;
        this.reloadHint();
    }

    private final void handleInput() {
        if (GameController.isSpecialKeyPressed()) {
            // If no bag item fits this hero and slot, a popup is shown and the state stays 1.
            if (!this.list.isEmpty()) {
                this.enterSelect();
            }
            else {
                this.showPopup("\u80cc\u5305\u4e2d\u65e0\u9002\u5408\u7684\u88c5\u5907");
            }
            GameController.clearKeyInput();
        }
        else if (GameController.isConfirmKey()) {
            // The confirm key backs out to the tab bar and resets the slot to 0.
            this.state = 0;
            this.selectedTab = 0;
            GameController.clearKeyInput();
        }
        else {
            // Key codes 1 and 2 cycle heroes with wrap-around, and 4 and 8 cycle slots; each
            // change reloads the stats, the list and the slot info.
            final int key = GameController.getCurrentKeyCode();
            GameController.clearKeyInput();
            switch (key) {
                case 1: {
                    --this.heroSelect;
                    // Example: with three heroes, heroSelect 0 goes back to 2.
                    if (this.heroSelect < 0) {
                        this.heroSelect = this.heroIndices.length - 1;
                    }
                    this.loadStats();
                    this.reloadList();
                    this.refreshInfo();
                    break;
                }
                case 2: {
                    ++this.heroSelect;
                    if (this.heroSelect > this.heroIndices.length - 1) {
                        this.heroSelect = 0;
                    }
                    this.loadStats();
                    this.reloadList();
                    this.refreshInfo();
                    break;
                }
                case 4: {
                    this.prevTab();
                    this.reloadList();
                    this.refreshInfo();
                    break;
                }
                case 8: {
                    this.nextTab();
                    this.reloadList();
                    this.refreshInfo();
                    break;
                }
            }
        }
    }

    private final void prevTab() {
        --this.selectedTab;
        // Example: with five labels, tab 0 goes back to 4.
        if (this.selectedTab < 0) {
            this.selectedTab = EquipScreen.slotLabels.length - 1;
        }
    }

    private final void nextTab() {
        ++this.selectedTab;
        // Example: with five labels, tab 4 advances to 0.
        if (this.selectedTab > EquipScreen.slotLabels.length - 1) {
            this.selectedTab = 0;
        }
    }

    public final void equipItem() {
        final Hero hero = PlayerData.getInstance().getHero(this.heroIndices[this.heroSelect]);
        final int id = this.equipIds[this.list.getSelectedIndex()];
        final DataRecord record = DataManager.getInstance().getRecord(7, id);
        if (this.equipIds != null && this.equipIds.length > 0) {
            // Field 5 of the item record is compared with the hero's rank. A higher value shows a
            // popup with that number and leaves the state at 2.
            if (record.getInt(5) > hero.getRank()) {
                this.showPopup(record.getInt(5) + "\u7ea7\u53ef\u7528");
                return;
            }
            hero.replaceEquip(this.selectedTab, id);
        }
        // After a successful replace, the stats, list and slot text are reloaded, and enterEquip
        // returns to state 1 with the preview cleared.
        this.loadStats();
        this.reloadList();
        this.refreshInfo();
        this.enterEquip();
    }

    public void paintBackground(final Graphics g) {
        if (!this.list.isEmpty()) {
            g.setColor(6673085);
            // The highlight's y is y0 + 112 + itemHeight * selectionOffset, which equals listY
            // plus the visible row offset. It is painted before the list so the text sits on top.
            g.fillRect(this.x0 + 10, this.y0 + 112 + this.list.itemHeight * this.list.getSelectionOffset(), 156, this.list.itemHeight);
        }
        this.list.draw(g);
    }

    public void reloadList() {
        // loadList replaces the arrays, so they are passed to the list again together with the
        // fixed layout.
        this.loadList();
        this.list.setRowsWithValues(this.names, this.countTexts, this.itemIcons, this.listX, this.listY, this.listWidth, this.listHeight);
        UiRenderer.resetScroll();
    }

    /**
     * First pass of a two-pass build: it counts the bag entries that pass canEquip so loadList can
     * size its arrays exactly. Byte 0 of each entry is the item id.
     */
    private final int countAvailable() {
        int count = 0;
        final DataManager db = DataManager.getInstance();
        final byte[][] bag = PlayerData.getInstance().getItemEntries();
        DataRecord record = null;
        for (final byte[] entry : bag) {
            record = db.getRecord(7, entry[0]);
            if (this.canEquip(record.getInt(4), record.getInt(9))) {
                ++count;
            }
        }
        return count;
    }

    // type: 6 fits any hero, 0-3 only that hero, 4 only hero 0, 5 any hero but hero 0
    public boolean canEquip(final int tab, final int type) {
        // tab is field 4 of the item record, the slot the item fits. Example: for hero index 2,
        // types 2, 5 and 6 pass, while 4 and the other values from 0 to 3 fail.
        if (tab != this.selectedTab) {
            return false;
        }
        if (type == 6) {
            return true;
        }
        if (type < 4 && type == this.heroIndices[this.heroSelect]) {
            return true;
        }
        if (type == 4 && this.heroIndices[this.heroSelect] == 0) {
            return true;
        }
        if (type == 5 && this.heroIndices[this.heroSelect] != 0) {
            return true;
        }
        return false;
    }

    public void loadList() {
        try {
            final byte[][] bag = PlayerData.getInstance().getItemEntries();
            final DataManager db = DataManager.getInstance();
            // The second pass applies the same filter as countAvailable, so index stays below
            // length.
            final int length = this.countAvailable();
            this.names[0] = new String[length];
            this.countTexts[0] = new String[length];
            this.hints[0] = new String[length];
            this.equipIds = new int[length];
            this.itemIcons[0] = new int[length];
            int index = 0;
            DataRecord record = null;
            for (int i = 0; i < bag.length; ++i) {
                record = db.getRecord(7, bag[i][0]);
                if (this.canEquip(record.getInt(4), record.getInt(9))) {
                    this.equipIds[index] = bag[i][0];
                    this.names[0][index] = record.getString(0);
                    // Byte 1 of the entry is shown as a count; for example, 3 becomes "x3".
                    this.countTexts[0][index] = "x" + String.valueOf(bag[i][1]);
                    this.itemIcons[0][index] = record.getInt(8);
                    this.hints[0][index] = record.getString(1);
                    ++index;
                }
            }
        }
        catch (Exception e) {
            // Exceptions are caught and printed here rather than passed to the caller.
            e.printStackTrace();
        }
    }

    public void handleSelect() {
        final int key = GameController.getCurrentKeyCode();
        // list.handleKey runs first so that, for key codes 4 and 8, updateBonus and reloadHint
        // read the new selection.
        this.list.handleKey(key);
        if (key == 4 || key == 8) {
            this.updateBonus();
            this.reloadHint();
        }
        // The confirm key returns to state 1 without equipping; the special key tries to equip the
        // highlighted item.
        if (GameController.isConfirmKey()) {
            this.enterEquip();
        }
        else if (GameController.isSpecialKeyPressed()) {
            this.equipItem();
        }
        GameController.clearKeyInput();
    }

    /**
     * For each stat index 0 to 3, the delta is the new item's bonuses minus the equipped item's
     * bonuses. Field 2 lists the stat indices and field 3 the matching amounts. Example: new
     * {0:+12}, old {0:+5} gives +7 on maxHp.
     */
    public void updateBonus() {
        switch (this.state) {
            case 2: {
                final DataManager db = DataManager.getInstance();
                final int id = this.heroes[this.heroSelect].getEquipIds()[this.selectedTab];
                final int newId = this.equipIds[this.list.getSelectedIndex()];
                int[] oldStats = null;
                int[] oldAmounts = null;
                // An id below 0 means the slot is empty, so only the new item's bonuses count: new
                // {2:+4} gives +4 attack.
                if (id >= 0) {
                    oldStats = db.getRecord(7, id).getInts(2);
                    oldAmounts = db.getRecord(7, id).getInts(3);
                }
                final int[] newStats = db.getRecord(7, newId).getInts(2);
                final int[] newAmounts = db.getRecord(7, newId).getInts(3);
                final int[] delta = new int[4];
                for (int j = 0; j < 4; ++j) {
                    for (int i = 0; i < newStats.length; ++i) {
                        if (newStats[i] == j) {
                            delta[j] += newAmounts[i];
                        }
                    }
                    if (oldStats != null) {
                        for (int i = 0; i < oldStats.length; ++i) {
                            if (oldStats[i] == j) {
                                delta[j] -= oldAmounts[i];
                            }
                        }
                    }
                }
                for (int k = 0; k < this.statDeltas.length; ++k) {
                    if (delta[k] > 0) {
                        this.statDeltas[k] = delta[k];
                    }
                    else if (delta[k] < 0) {
                        this.statDeltas[k] = delta[k];
                    }
                    else {
                        this.statDeltas[k] = 0;
                    }
                }
                break;
            }
            default: {
                // Any other state, including state 1 after enterEquip, clears the preview.
                for (int i = 0; i < this.statDeltas.length; ++i) {
                    this.statDeltas[i] = 0;
                }
                break;
            }
        }
    }

    public void enterEquip() {
        // state becomes 1 before updateBonus, so the call lands in the branch that zeroes
        // statDeltas.
        this.state = 1;
        this.updateBonus();
    }

    public void drawMenu(final Graphics g, final int x, final int y, final int width, final String[] labels, final String[] values, final int[] icons, final int rowHeight, int selected) {
        // Icons are drawn at x, labels left-aligned at x + 19 and values right-aligned at x +
        // width, all sharing the same selected row.
        UiRenderer.drawMenuList(g, x + 19, y, labels, rowHeight, selected, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawMenuList(g, x + width, y, values, rowHeight, selected, Graphics.TOP | Graphics.RIGHT);
        UiRenderer.drawIconList(g, x, y + 1, rowHeight, icons);
    }

    public void onExit() {
        // Once the popup is cleared, paint stops drawing it.
        this.popup = null;
    }

    static {
        icons = new int[] { 8, 13, 15, 9, 10 };
        // slotLabels has five entries, which sets the slot count for prevTab and nextTab; entry i
        // labels slot i of getEquipIds().
        slotLabels = new String[] { "\u6b66\u5668 \uff1a", "\u8863\u670d \uff1a", "\u5934\u76d4 \uff1a", "\u978b\u5b50 \uff1a", "\u88c5\u9970 \uff1a" };
        emptyLabels = new String[] { "\u672a\u88c5\u5907", " \u5df2\u88c5\u5907" };
        equipTitle = new String[] { "\u88c5\u5907" };
    }
}
