package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.db.DataRecord;
import rpg.extend.db.DataManager;
import rpg.extend.game.GameController;
import rpg.extend.game.PlayerData;
import rpg.extend.game.Hero;
import rpg.extend.gameUtils.UiRenderer;

/**
 * Skill screen: state 0 is the hero tab bar, 10 browses the selected hero's skills, 2 picks a
 * target hero.
 */
public class ItemScreen implements UiPanel, Handler {
    // 0: tab bar, 10: browsing the list, 2: choosing a target
    private int state;
    private int selectedIndex;
    private int itemIndex;
    private PagedList panel;
    private PlayerData player;
    private Hero[] characters;
    private Actor[] actors;
    String[][] names;
    String[][] categories;
    String[][] descs;
    private int[][] values;
    private int[] itemIds;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int rowCount;
    private String levelText;
    private String hpText;
    private String mpText;
    private String atkText;
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight;
    private boolean confirmed;

    public ItemScreen() {
        this.panel = new PagedList(this);
        this.initLayout();
    }

    private void initLayout() {
        this.panelWidth = 176;
        this.panelHeight = 208;
        // Centres the panel the same way as EquipScreen: origin (72, 16).
        this.originX = (320 - this.panelWidth) / 2;
        this.originY = (240 - this.panelHeight) / 2;
        this.listX = this.originX + 13;
        this.listY = this.originY + 56;
        this.listWidth = this.panelWidth - 42;
        this.listHeight = 110;
    }

    public void paint(final Graphics g) {
        UiRenderer.drawPanel(g, this.originX, this.originY, this.panelWidth, this.panelHeight);
        UiRenderer.drawTabBar(g, this.originX, this.originY, ScreenManager.currentIndex, this.state == 0);
        UiRenderer.drawFooterBox(g, this.originX + 4, this.originY + 32, this.panelWidth - 8, this.panelHeight - 56, true);
        switch (this.state) {
            case 0:
            case 10: {
                // itemIds holds one status icon per hero, which draws the hero tabs.
                UiRenderer.drawIconRow(g, this.itemIds, this.originX + 1, this.originY + 28, this.selectedIndex, this.state != 0, this.panel.isEmpty());
                UiRenderer.drawRoundOutline(g, this.originX + 10, this.originY + 53, 156, 115);
                this.paintBackground(g);
                UiRenderer.drawScrollBar(g, this.originX + this.panelWidth - 20, this.originY + 53, 115, this.panel.getCurrentPage(), this.panel.getPageCount());
                break;
            }
            case 2: {
                for (int i = 0; i < this.characters.length; ++i) {
                    UiRenderer.drawCharacterCard(g, this.originX + 28, this.originY + 37 + this.panelHeight / 5 * i + 3 * i, this.panelWidth - 63, this.panelHeight / 5, this.actors[i], this.characters[i], this.confirmed || i == this.itemIndex);
                }
                break;
            }
        }
        this.paintHint(g);
    }

    public void paintBackground(final Graphics g) {
        if (this.state != 0 && !this.panel.isEmpty()) {
            g.setColor(6673085);
            g.fillRect(this.originX + 11, this.originY + 56 + this.panel.itemHeight * this.panel.getSelectionOffset(), 154, this.panel.itemHeight);
        }
        g.setColor(11050133);
        if (this.panel.getPageLabel() != null) {
            g.drawString(this.panel.getPageLabel(), this.originX + 142, this.originY + 36, Graphics.TOP | Graphics.LEFT);
        }
        this.panel.draw(g);
    }

    public void open() {
        this.state = 0;
        this.player = PlayerData.getInstance();
        this.loadActors();
        this.refreshStats();
        this.loadItemData();
        this.panel.setRowsWithValues(this.categories, this.descs, this.values, this.listX, this.listY, this.listWidth, this.listHeight);
    }

    public void update() {
        final int key = GameController.getCurrentKeyCode();
        switch (this.state) {
            case 0: {
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    this.state = 10;
                    GameController.clearKeyInput();
                    break;
                }
                ScreenManager.handleKey(key);
                break;
            }
            case 2: {
                if (GameController.isConfirmKey()) {
                    this.state = 10;
                    for (int i = 0; i < this.actors.length; ++i) {
                        this.actors[i].setPosition(this.originX + 40 << 10, this.originY + 100 << 10);
                    }
                }
                // The special key applies the skill; while confirmed (all targets) is set, up and
                // down target movement is skipped.
                if (GameController.isSpecialKeyPressed()) {
                    this.applyItem();
                }
                if (this.confirmed) {
                    GameController.clearKeyInput();
                    return;
                }
                switch (key) {
                    case 4: {
                        --this.itemIndex;
                        if (this.itemIndex < 0) {
                            this.itemIndex = this.characters.length - 1;
                        }
                        break;
                    }
                    case 8: {
                        ++this.itemIndex;
                        if (this.itemIndex > this.characters.length - 1) {
                            this.itemIndex = 0;
                        }
                        break;
                    }
                }
                GameController.clearKeyInput();
                break;
            }
            case 10: {
                if (GameController.isConfirmKey()) {
                    this.state = 0;
                    GameController.clearKeyInput();
                    return;
                }
                if (GameController.isSpecialKeyPressed()) {
                    this.useItem();
                    GameController.clearKeyInput();
                    return;
                }
                switch (key) {
                    // Key 8 falls through to the key-4 case; both only reset text scroll before
                    // the panel handles the key.
                    case 8: {}
                    case 4: {
                        UiRenderer.resetScroll();
                        break;
                    }
                    case 2: {
                        ++this.selectedIndex;
                        if (this.selectedIndex > this.characters.length - 1) {
                            this.selectedIndex = 0;
                        }
                        this.refreshStats();
                        UiRenderer.resetScroll();
                        break;
                    }
                    case 1: {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.characters.length - 1;
                        }
                        this.refreshStats();
                        UiRenderer.resetScroll();
                        break;
                    }
                }
                this.panel.handleKey(key);
                GameController.clearKeyInput();
                break;
            }
        }
    }

    public void paintHint(final Graphics g) {
        // Guards the hint lookup against the selected row being past the end of this hero's list,
        // e.g. when it is empty.
        if (this.panel.getSelectedIndex() < this.names[this.panel.getCurrentRow()].length) {
            UiRenderer.drawScrollingText(g, this.names[this.panel.getCurrentRow()][this.panel.getSelectedIndex()], this.originX + 8, this.originY + this.panelHeight - 2, 160);
        }
    }

    public void loadActors() {
        this.selectedIndex = 0;
        int number = 0;
        final boolean[] count = PlayerData.getInstance().getPartyMask();
        for (int i = 0; i < count.length; ++i) {
            if (count[i]) {
                ++number;
            }
        }
        if (number == 0) {
            number = 1;
        }
        this.actors = new Actor[number];
        this.characters = new Hero[number];
        this.itemIds = new int[number];
        int index = 0;
        for (int j = 0; j < count.length; ++j) {
            if (count[j]) {
                this.characters[index] = PlayerData.getInstance().getHero(j);
                this.actors[index] = new Actor(this.characters[index].getBaseValue(), Animation.load(this.characters[index].getBaseValue()));
                this.actors[index].resetState();
                this.itemIds[index] = UiRenderer.statusIcons[this.characters[index].getBaseValue()];
                this.actors[index++].spawnAt(this.originX + 44 << 10, this.originY + 100 << 10, 0);
            }
        }
        if (index == 0) {
            this.characters[0] = PlayerData.getInstance().getHero(0);
            this.actors[0] = new Actor(this.characters[0].getBaseValue(), Animation.load(this.characters[0].getBaseValue()));
            this.actors[0].resetState();
            this.itemIds[index] = UiRenderer.statusIcons[0];
            this.actors[index++].spawnAt(this.originX + 44 << 10, this.originY + 100 << 10, 0);
        }
        // Arrays are sized by index rather than number; both equal 1 in the empty-party fallback.
        this.names = new String[index][];
        this.categories = new String[index][];
        this.descs = new String[index][];
        this.values = new int[index][];
    }

    /**
     * One list per hero from its skill ids. Name and cost text (field 8) fill the rows, and field
     * 5 fills the hint text.
     */
    public void loadItemData() {
        final DataManager db = DataManager.getInstance();
        for (int i = 0; i < this.characters.length; ++i) {
            final int[] skill = this.characters[i].getSkillIds();
            this.categories[i] = new String[skill.length];
            this.descs[i] = new String[skill.length];
            this.values[i] = new int[skill.length];
            this.names[i] = new String[skill.length];
            for (int j = 0; j < skill.length; ++j) {
                final DataRecord record = db.getRecord(5, skill[j]);
                this.categories[i][j] = record.getString(0);
                this.descs[i][j] = String.valueOf(record.getInt(8));
                this.values[i][j] = record.getInt(12);
                this.names[i][j] = record.getString(5);
            }
        }
    }

    public void refreshStats() {
        final int[] data = this.characters[this.selectedIndex].getStats();
        // levelText holds getHp and hpText holds getMp; useItem parses hpText as the cost budget.
        this.levelText = "" + this.characters[this.selectedIndex].getHp();
        this.hpText = "" + this.characters[this.selectedIndex].getMp();
        this.mpText = "" + data[2];
        this.atkText = "" + data[3];
        this.rowCount = this.characters[this.selectedIndex].getRank();
    }

    /**
     * Only skills of type 10 open target selection, and only when cost (field 8) is within the
     * value in hpText. Field 7 equal to 2 targets the whole party.
     */
    public void useItem() {
        if (this.panel.isEmpty()) {
            return;
        }
        final DataManager db = DataManager.getInstance();
        final DataRecord record = db.getRecord(5, this.characters[this.selectedIndex].getSkillIds()[this.panel.getSelectedIndex()]);
        if (record.getInt(4) == 10 && record.getInt(8) <= Integer.parseInt(this.hpText)) {
            if (record.getInt(7) == 2) {
                this.confirmed = true;
            } else {
                this.confirmed = false;
            }
            this.itemIndex = 0;
            this.state = 2;
        }
    }

    /**
     * Takes the cost from the caster first. If no target accepts the effect, the caster's old MP
     * is restored, so nothing is spent.
     */
    public void applyItem() {
        final DataManager db = DataManager.getInstance();
        final DataRecord record = db.getRecord(5, this.characters[this.selectedIndex].getSkillIds()[this.panel.getSelectedIndex()]);
        final int quailiuzhi6nxiangzhi = this.characters[this.selectedIndex].getMp();
        boolean result = false;
        if (!this.characters[this.selectedIndex].useMpItem(record)) {
            return;
        }
        if (this.confirmed) {
            for (int i = 0; i < this.characters.length; ++i) {
                if (this.characters[i].useHpItem(record)) {
                    result = true;
                }
            }
        }
        else if (this.characters[this.itemIndex].useHpItem(record)) {
            result = true;
        }
        if (!result) {
            this.characters[this.selectedIndex].setMp(quailiuzhi6nxiangzhi);
        }
        this.refreshStats();
    }

    public void drawMenu(final Graphics g, final int x, final int y, final int x2, final String[] left, final String[] right, final int[] indices, final int index, int selected) {
        // Row highlight is drawn only while browsing the list.
        if (this.state != 10) {
            selected = -1;
        }
        UiRenderer.drawMenuList(g, x + 19, y, left, index, selected, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawMenuList(g, x + x2, y, right, index, selected, Graphics.TOP | Graphics.RIGHT);
        UiRenderer.drawIconList(g, x, y + 1, index, indices);
    }
}
