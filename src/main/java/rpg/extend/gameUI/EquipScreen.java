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

/**
 * Equipment screen. State 0 means the tab bar has focus, 1 is browsing a hero's equipment slot,
 * and 2 is picking an item from the bag list.
 */
public class EquipScreen implements UiPanel, Handler, Disposable {
    public int state;
    private MessageBox popup;
    public int heroSelect;
    private int selectedTab;
    private int selectedIndex;
    private String hint;
    private String name;
    public int[] heroIndices;
    public int[] attr;
    private Hero[] heroes;
    private Actor[] actors;
    private PlayerData player;
    private int currentLevel;
    private int equipLevelNeed;
    private int ATK;
    private int DEF;
    private int maxHP;
    private int maxMP;
    private int CRI;
    private int[] redundant;
    public static final int[] icons;
    public static final String[] effect;
    public static final String[] emptyLabels;
    private int x0;
    private int y0;
    private int menuW;
    private int menuH;
    private int x1;
    private int y;
    private int w12;
    private int h12;
    public static final String[] equipTitle;
    private PagedList menu1;
    private String[][] names;
    private String[][] descs;
    private String[][] hints;
    private int[][] values;
    private int[] equipIds;

    public EquipScreen() {
        this.attr = new int[6];
        this.redundant = new int[4];
        this.names = new String[1][];
        this.descs = new String[1][];
        this.hints = new String[1][];
        this.values = new int[1][];
        this.menuW = 176;
        this.menuH = 208;
        // Centres a 176x208 panel on a 320x240 screen: x0 = (320-176)/2 = 72 and y0 = (240-208)/2
        // = 16.
        this.x0 = (320 - this.menuW) / 2;
        this.y0 = (240 - this.menuH) / 2;
        this.x1 = this.x0 + 13;
        this.y = this.y0 + 112;
        this.w12 = this.menuW - 42;
        this.h12 = 57;
        this.menu1 = new PagedList(this);
    }

    public void paint(final Graphics g) {
        UiRenderer.drawPanel(g, this.x0, this.y0, this.menuW, this.menuH);
        UiRenderer.drawTabBar(g, this.x0, this.y0, ScreenManager.currentIndex, this.state == 0);
        UiRenderer.drawFooterBox(g, this.x0 + 4, this.y0 + 32, this.menuW - 8, this.menuH - 56, true);
        UiRenderer.drawPortraitCard(g, this.x0 + 8, this.y0 + 36, this.state == 1, this.heroes[this.heroSelect].getBaseValue(), this.currentLevel, this.actors[this.heroSelect]);
        UiRenderer.drawRoundOutline(g, this.x0 + 8, this.y0 + 112, this.menuW - 17, 58);
        this.paintStats(g);
        switch (this.state) {
            case 0: {
                UiRenderer.drawShakingDigits(g, this.x0 + 12, this.y0 + 53, 66, 50, -1, this.heroes[this.heroSelect].getBaseValue());
                break;
            }
            case 1: {
                this.paintIcon(g);
                this.drawInfo(g, this.x0 + 10, this.y0 + 115);
                if (this.heroes.length > 1) {
                    UiRenderer.fontMain.drawFrame(g, this.x0 + 5, this.y0 + 103, 26, Graphics.BOTTOM | Graphics.RIGHT);
                }
                UiRenderer.drawScrollBar(g, this.x0 + this.menuW - 20, this.y0 + 112, 58, this.menu1.getCurrentPage(), this.menu1.getPageCount());
                break;
            }
            case 2: {
                this.paintBackground(g);
                this.paintIcon(g);
                UiRenderer.drawScrollBar(g, this.x0 + this.menuW - 20, this.y0 + 112, 58, this.menu1.getCurrentPage(), this.menu1.getPageCount());
                break;
            }
        }
        UiRenderer.drawScrollingText(g, this.hint, this.x0 + 8, this.y0 + this.menuH - 2, 160);
        if (this.popup != null) {
            this.popup.draw(g);
        }
    }

    private void showPopup(final String text) {
        (this.popup = MessageBox.create(this)).setText(text, 15);
    }

    private void drawInfo(final Graphics g, final int x, final int y) {
        if (this.selectedIndex >= 0) {
            UiRenderer.fontMain.drawIcon(g, x, y, this.selectedIndex, 0);
        }
        g.drawString(this.name, x + 18, y, 0);
    }

    public void paintStats(final Graphics g) {
        final int menuIndex = this.x0 + 84;
        int barY = this.y0 + 38;
        UiRenderer.drawArrowBar(g, menuIndex, barY, 84, 15, this.ATK, this.redundant[0], 49);
        barY += 19;
        UiRenderer.drawArrowBar(g, menuIndex, barY, 84, 15, this.maxHP, this.redundant[1], 45);
        barY += 19;
        UiRenderer.drawArrowBar(g, menuIndex, barY, 84, 15, this.maxMP, this.redundant[2], 48);
        barY += 19;
        UiRenderer.drawArrowBar(g, menuIndex, barY, 84, 15, this.CRI, this.redundant[3], 43);
    }

    public void paintIcon(final Graphics g) {
        final int actor = this.heroes[this.heroSelect].getBaseValue();
        UiRenderer.drawShakingDigits(g, this.x0 + 12, this.y0 + 53, 66, 50, this.selectedTab, actor);
    }

    /**
     * Builds one entry per party member set in the mask. With an empty mask it still makes one
     * entry for hero 0, so heroes and actors always have at least one element.
     */
    private void initCharacters() {
        this.heroSelect = 0;
        int i = 0;
        final boolean[] qwe = PlayerData.getInstance().getPartyMask();
        for (int qw = 0; qw < qwe.length; ++qw) {
            if (qwe[qw]) {
                ++i;
            }
        }
        if (i == 0) {
            i = 1;
        }
        this.actors = new Actor[i];
        this.heroes = new Hero[i];
        this.heroIndices = new int[i];
        int yyy = 0;
        for (int xx = 0; xx < qwe.length; ++xx) {
            if (qwe[xx]) {
                this.heroes[yyy] = PlayerData.getInstance().getHero(xx);
                this.heroIndices[yyy] = xx;
                this.actors[yyy] = new Actor(this.heroes[yyy].getBaseValue(), Animation.load(this.heroes[yyy].getBaseValue()));
                this.actors[yyy].resetState();
                // Positions are passed shifted left by 10, which is fixed-point; x0+44 = 116
                // becomes 118784.
                this.actors[yyy++].spawnAt(this.x0 + 44 << 10, this.y0 + 100 << 10, 0);
            }
        }
        // Fallback for an empty party. heroIndices[0] keeps its default of 0, which matches hero
        // 0.
        if (yyy == 0) {
            this.heroes[0] = PlayerData.getInstance().getHero(0);
            this.actors[0] = new Actor(this.heroes[0].getBaseValue(), Animation.load(this.heroes[0].getBaseValue()));
            this.actors[0].resetState();
            this.actors[yyy++].spawnAt(this.x0 + 44 << 10, this.y0 + 100 << 10, 0);
        }
    }

    /**
     * Index 0 of getStats goes to ATK; indices 1 to 3 go to maxHP, maxMP and CRI, which paintStats
     * draws as the second to fourth bars.
     */
    public void loadStats() {
        final int[] attack = this.heroes[this.heroSelect].getStats();
        this.equipLevelNeed = this.heroes[this.heroSelect].getHp();
        this.ATK = attack[0];
        this.DEF = this.heroes[this.heroSelect].getMp();
        this.maxHP = attack[1];
        this.maxMP = attack[2];
        this.CRI = attack[3];
        this.currentLevel = this.heroes[this.heroSelect].getRank();
    }

    public void open() {
        this.state = 0;
        this.player = PlayerData.getInstance();
        this.initCharacters();
        this.loadStats();
        for (int i = 0; i < this.redundant.length; ++i) {
            this.redundant[i] = 0;
        }
        this.hint = "";
        this.name = "";
        this.selectedIndex = -1;
        UiRenderer.resetScroll();
    }

    public void update() {
        final int key = GameController.getCurrentKeyCode();
        switch (this.state) {
            case 0: {
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    this.state = 1;
                    this.refreshInfo();
                    GameController.clearKeyInput();
                    break;
                }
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

    /**
     * Looks the record up before checking id for -1. The empty-slot branch therefore depends on
     * getRecord accepting -1.
     */
    public void refreshInfo() {
        this.reloadList();
        final DataManager db = DataManager.getInstance();
        final int id = this.heroes[this.heroSelect].getEquipIds()[this.selectedTab];
        final DataRecord record = db.getRecord(7, id);
        if (id != -1) {
            this.setHint(record.getString(1));
            this.name = EquipScreen.effect[this.selectedTab] + record.getString(0);
            this.selectedIndex = record.getInt(8);
        }
        else {
            this.setHint("");
            this.name = EquipScreen.emptyLabels[0];
            this.selectedIndex = -1;
        }
    }

    public void setHint(String text) {
        if (text == null) {
            text = "";
        }
        this.hint = text;
        UiRenderer.resetScroll();
    }

    public void reloadHint() {
        this.setHint(DataManager.getInstance().getRecord(7, this.equipIds[this.menu1.getSelectedIndex()]).getString(1));
        this.updateBonus();
    }

    /**
     * The list must not be empty here; reloadHint indexes equipIds by the selected row.
     */
    private final void enterSelect() {
        this.state = 2;
        this.reloadHint();
    }

    private final void handleInput() {
        GameController.getInstance();
        if (GameController.isSpecialKeyPressed()) {
            if (!this.menu1.isEmpty()) {
                this.enterSelect();
            }
            else {
                this.showPopup("\u80cc\u5305\u4e2d\u65e0\u9002\u5408\u7684\u88c5\u5907");
            }
            GameController.clearKeyInput();
        }
        else if (GameController.isConfirmKey()) {
            this.state = 0;
            this.selectedTab = 0;
            GameController.clearKeyInput();
        }
        else {
            final int key = GameController.getCurrentKeyCode();
            GameController.clearKeyInput();
            switch (key) {
                case 1: {
                    --this.heroSelect;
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
        if (this.selectedTab < 0) {
            this.selectedTab = EquipScreen.effect.length - 1;
        }
    }

    private final void nextTab() {
        ++this.selectedTab;
        if (this.selectedTab > EquipScreen.effect.length - 1) {
            this.selectedTab = 0;
        }
    }

    /**
     * The record is read through the selected row before the length check below, so an empty
     * equipIds array fails at the earlier index and not at the check.
     */
    public final void equipItem() {
        final Hero qwerty = PlayerData.getInstance().getHero(this.heroIndices[this.heroSelect]);
        final int id = this.equipIds[this.menu1.getSelectedIndex()];
        final DataRecord qwe = DataManager.getInstance().getRecord(7, id);
        if (this.equipIds != null && this.equipIds.length > 0) {
            // An item whose level requirement (field 5) is above the hero's rank is refused with a
            // popup, and the list stays open.
            if (qwe.getInt(5) > qwerty.getRank()) {
                this.showPopup(qwe.getInt(5) + "\u7ea7\u53ef\u7528");
                return;
            }
            qwerty.replaceEquip(this.selectedTab, id);
        }
        // Stats, list and slot text are all rebuilt so the new item leaves the bag list and the
        // bars show the new values; enterEquip then moves back to state 1 and clears the deltas.
        this.loadStats();
        this.reloadList();
        this.refreshInfo();
        this.enterEquip();
    }

    public void paintBackground(final Graphics g) {
        if (!this.menu1.isEmpty()) {
            g.setColor(6673085);
            g.fillRect(this.x0 + 10, this.y0 + 112 + this.menu1.itemHeight * this.menu1.getSelectionOffset(), 156, this.menu1.itemHeight);
        }
        this.menu1.draw(g);
    }

    public void reloadList() {
        this.loadList();
        this.menu1.setRowsWithValues(this.names, this.descs, this.values, this.x1, this.y, this.w12, this.h12);
        UiRenderer.resetScroll();
    }

    /**
     * Must apply the same filter as loadList, because its count sizes the arrays that loadList
     * fills.
     */
    private final int countAvailable() {
        int stat = 0;
        final DataManager info = DataManager.getInstance();
        final byte[][] bag = PlayerData.getInstance().getItemEntries();
        DataRecord contents = null;
        for (final byte[] q : bag) {
            contents = info.getRecord(7, q[0]);
            if (this.canEquip(contents.getInt(4), contents.getInt(9))) {
                ++stat;
            }
        }
        return stat;
    }

    // type: 6 fits any hero, 0-3 only that hero, 4 only hero 0, 5 any hero but hero 0
    public boolean canEquip(final int tab, final int type) {
        // Only items whose slot field (4) matches the selected tab qualify.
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

    /**
     * Every array is sized by countAvailable before the fill loop. If the two filters drifted
     * apart, index would overrun and the exception would be caught below, leaving a partly filled
     * list.
     */
    public void loadList() {
        try {
            final byte[][] bag = PlayerData.getInstance().getItemEntries();
            final DataManager info = DataManager.getInstance();
            final int length = this.countAvailable();
            this.names[0] = new String[length];
            this.descs[0] = new String[length];
            this.hints[0] = new String[length];
            this.equipIds = new int[length];
            this.values[0] = new int[length];
            int index = 0;
            DataRecord record = null;
            for (int i = 0; i < bag.length; ++i) {
                record = info.getRecord(7, bag[i][0]);
                if (this.canEquip(record.getInt(4), record.getInt(9))) {
                    this.equipIds[index] = bag[i][0];
                    this.names[0][index] = record.getString(0);
                    // The quantity in the bag is shown as "x" followed by the count, e.g. x3.
                    this.descs[0][index] = "x" + String.valueOf(bag[i][1]);
                    this.values[0][index] = record.getInt(8);
                    this.hints[0][index] = record.getString(1);
                    ++index;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSelect() {
        final int key = GameController.getCurrentKeyCode();
        this.menu1.handleKey(key);
        // Keys 4 and 8 move the selection, so the stat deltas and hint are recomputed for the new
        // row.
        if (key == 4 || key == 8) {
            this.updateBonus();
            this.reloadHint();
        }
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
     * {0:+12}, old {0:+5} gives +7 on ATK.
     */
    public void updateBonus() {
        switch (this.state) {
            case 2: {
                final DataManager db = DataManager.getInstance();
                final int id = this.heroes[this.heroSelect].getEquipIds()[this.selectedTab];
                final int t = this.equipIds[this.menu1.getSelectedIndex()];
                int[] xia = null;
                int[] shang = null;
                // A negative id means the slot is empty, so only the new item's bonuses count.
                if (id >= 0) {
                    xia = db.getRecord(7, id).getInts(2);
                    shang = db.getRecord(7, id).getInts(3);
                }
                final int[] xin = db.getRecord(7, t).getInts(2);
                final int[] xinxin = db.getRecord(7, t).getInts(3);
                final int[] cha = new int[4];
                for (int j = 0; j < 4; ++j) {
                    for (int cishu = 0; cishu < xin.length; ++cishu) {
                        if (xin[cishu] == j) {
                            cha[j] += xinxin[cishu];
                        }
                    }
                    if (xia != null) {
                        for (int cishu = 0; cishu < xia.length; ++cishu) {
                            if (xia[cishu] == j) {
                                cha[j] -= shang[cishu];
                            }
                        }
                    }
                }
                for (int k = 0; k < this.redundant.length; ++k) {
                    if (cha[k] > 0) {
                        this.redundant[k] = cha[k];
                    }
                    else if (cha[k] < 0) {
                        this.redundant[k] = cha[k];
                    }
                    else {
                        this.redundant[k] = 0;
                    }
                }
                break;
            }
            // Deltas are shown only while choosing an item; every other state zeroes them.
            default: {
                for (int i = 0; i < this.redundant.length; ++i) {
                    this.redundant[i] = 0;
                }
                break;
            }
        }
    }

    public void enterEquip() {
        this.state = 1;
        this.updateBonus();
    }

    public void drawMenu(final Graphics g, final int x, final int y, final int x2, final String[] left, final String[] right, final int[] indices, final int index, int selected) {
        UiRenderer.drawMenuList(g, x + 19, y, left, index, selected, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawMenuList(g, x + x2, y, right, index, selected, Graphics.TOP | Graphics.RIGHT);
        UiRenderer.drawIconList(g, x, y + 1, index, indices);
    }

    public void onExit() {
        this.popup = null;
    }

    static {
        icons = new int[] { 8, 13, 15, 9, 10 };
        effect = new String[] { "\u6b66\u5668 \uff1a", "\u8863\u670d \uff1a", "\u5934\u76d4 \uff1a", "\u978b\u5b50 \uff1a", "\u88c5\u9970 \uff1a" };
        emptyLabels = new String[] { "\u672a\u88c5\u5907", " \u5df2\u88c5\u5907" };
        equipTitle = new String[] { "\u88c5\u5907" };
    }
}
