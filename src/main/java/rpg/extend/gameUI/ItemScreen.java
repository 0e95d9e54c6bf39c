/*
 * Shows each party member's skills from table 5 in a paged list and lets a usable skill be applied
 * to one hero or to the whole party. open() builds heroes, actors and tab icons through
 * loadActors, the stat strings through refreshStats and the per-hero arrays through
 * loadSkillLists, then gives those arrays to the PagedList. update() moves from state 0 (tab bar)
 * to 10 (list); there selectSkill can enter state 2 (target choice). In state 2, useSkill spends
 * the caster's MP and refunds it if no target accepted the effect.
 */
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

public class ItemScreen implements UiPanel, Handler {
    // 0: tab bar, 10: browsing the list, 2: choosing a target
    private int state;
    /**
     * The hero whose skills are listed and who pays the cost; it indexes characters, actors and
     * heroIcons.
     */
    private int heroIndex;
    /**
     * The target hero in state 2; it is ignored while allTargets is set.
     */
    private int targetIndex;
    private PagedList panel;
    private PlayerData player;
    private Hero[] characters;
    private Actor[] actors;
    String[][] hints;
    String[][] skillNames;
    String[][] costTexts;
    private int[][] skillIcons;
    private int[] heroIcons;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int rank;
    private String hpText;
    private String mpText;
    private String attackText;
    private String defenseText;
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set by selectSkill when field 7 of the skill record equals 2; then every hero card is
     * highlighted and every hero receives the effect.
     */
    private boolean allTargets;

    public ItemScreen() {
        this.panel = new PagedList(this);
        this.initLayout();
    }

    private void initLayout() {
        this.panelWidth = 176;
        this.panelHeight = 208;
        // Centers the panel: originX = 72 and originY = 16, so the list starts at (85, 72) and is
        // 110 px tall.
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
                // heroIcons holds one status icon per hero, which draws the hero tabs.
                UiRenderer.drawIconRow(g, this.heroIcons, this.originX + 1, this.originY + 28, this.heroIndex, this.state != 0, this.panel.isEmpty());
                UiRenderer.drawRoundOutline(g, this.originX + 10, this.originY + 53, 156, 115);
                this.paintBackground(g);
                UiRenderer.drawScrollBar(g, this.originX + this.panelWidth - 20, this.originY + 53, 115, this.panel.getCurrentPage(), this.panel.getPageCount());
                break;
            }
            case 2: {
                for (int i = 0; i < this.characters.length; ++i) {
                    // Each card is panelHeight / 5 = 41 px tall with a 3 px gap, so card i starts
                    // at originY + 37 + 44i; for i = 1 that is y 97.
                    UiRenderer.drawCharacterCard(g, this.originX + 28, this.originY + 37 + this.panelHeight / 5 * i + 3 * i, this.panelWidth - 63, this.panelHeight / 5, this.actors[i], this.characters[i], this.allTargets || i == this.targetIndex);
                }
                break;
            }
        }
        this.paintHint(g);
    }

    public void paintBackground(final Graphics g) {
        // The highlight is drawn only while the list has focus (any state but 0) and has rows; its
        // y is listY plus the selected row offset.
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
        // loadActors must run before the other two calls, because it fills characters and
        // allocates the per-hero arrays that loadSkillLists fills.
        this.loadActors();
        this.refreshStats();
        this.loadSkillLists();
        this.panel.setRowsWithValues(this.skillNames, this.costTexts, this.skillIcons, this.listX, this.listY, this.listWidth, this.listHeight);
    }

    public void update() {
        final int key = GameController.getCurrentKeyCode();
        switch (this.state) {
            case 0: {
                // The special key or key code 8 moves focus from the tab bar into the list.
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    this.state = 10;
                    GameController.clearKeyInput();
                    break;
                }
                ScreenManager.handleKey(key);
                break;
            }
            case 2: {
                // The confirm key returns to the list and moves every actor back to one point.
                // This check does not return, so the special key is still read in the same frame.
                if (GameController.isConfirmKey()) {
                    this.state = 10;
                    for (int i = 0; i < this.actors.length; ++i) {
                        this.actors[i].setPosition(this.originX + 40 << 10, this.originY + 100 << 10);
                    }
                }
                // The special key applies the skill; while allTargets is set, up and
                // down target movement is skipped.
                if (GameController.isSpecialKeyPressed()) {
                    this.useSkill();
                }
                // With allTargets set, the keys are cleared here and targetIndex stays at 0.
                if (this.allTargets) {
                    GameController.clearKeyInput();
                    return;
                }
                switch (key) {
                    // Key codes 4 and 8 cycle the single target with wrap-around; for example,
                    // with three heroes, 0 goes back to 2.
                    case 4: {
                        --this.targetIndex;
                        if (this.targetIndex < 0) {
                            this.targetIndex = this.characters.length - 1;
                        }
                        break;
                    }
                    case 8: {
                        ++this.targetIndex;
                        if (this.targetIndex > this.characters.length - 1) {
                            this.targetIndex = 0;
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
                    this.selectSkill();
                    GameController.clearKeyInput();
                    return;
                }
                switch (key) {
                    // Key code 8 falls through to 4: both only restart hint scrolling here, and
                    // the key then reaches panel.handleKey below.
                    case 8: {}
                    case 4: {
                        UiRenderer.resetScroll();
                        break;
                    }
                    case 2: {
                        // Key codes 2 and 1 cycle the listed hero and refresh its stat strings,
                        // which selectSkill uses for the MP check.
                        ++this.heroIndex;
                        if (this.heroIndex > this.characters.length - 1) {
                            this.heroIndex = 0;
                        }
                        this.refreshStats();
                        UiRenderer.resetScroll();
                        break;
                    }
                    case 1: {
                        --this.heroIndex;
                        if (this.heroIndex < 0) {
                            this.heroIndex = this.characters.length - 1;
                        }
                        this.refreshStats();
                        UiRenderer.resetScroll();
                        break;
                    }
                }
                // Every key in state 10 is also passed to the list, including the hero keys.
                this.panel.handleKey(key);
                GameController.clearKeyInput();
                break;
            }
        }
    }

    public void paintHint(final Graphics g) {
        // The bound check covers a hero with no skills, whose hints row has length 0.
        if (this.panel.getSelectedIndex() < this.hints[this.panel.getCurrentRow()].length) {
            UiRenderer.drawScrollingText(g, this.hints[this.panel.getCurrentRow()][this.panel.getSelectedIndex()], this.originX + 8, this.originY + this.panelHeight - 2, 160);
        }
    }

    /**
     * Collects heroes in party-mask order; an empty mask falls back to hero 0 with status icon 0.
     */
    public void loadActors() {
        this.heroIndex = 0;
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
        this.characters = new Hero[count];
        this.heroIcons = new int[count];
        int slot = 0;
        for (int j = 0; j < members.length; ++j) {
            if (members[j]) {
                this.characters[slot] = PlayerData.getInstance().getHero(j);
                this.actors[slot] = new Actor(this.characters[slot].getBaseValue(), Animation.load(this.characters[slot].getBaseValue()));
                this.actors[slot].resetState();
                // The tab icon comes from statusIcons, indexed by the hero's base value.
                this.heroIcons[slot] = UiRenderer.statusIcons[this.characters[slot].getBaseValue()];
                // With originX = 72, the x argument is (72 + 44) << 10 = 118784.
                this.actors[slot++].spawnAt(this.originX + 44 << 10, this.originY + 100 << 10, 0);
            }
        }
        if (slot == 0) {
            this.characters[0] = PlayerData.getInstance().getHero(0);
            this.actors[0] = new Actor(this.characters[0].getBaseValue(), Animation.load(this.characters[0].getBaseValue()));
            this.actors[0].resetState();
            this.heroIcons[slot] = UiRenderer.statusIcons[0];
            this.actors[slot++].spawnAt(this.originX + 44 << 10, this.originY + 100 << 10, 0);
        }
        // Arrays are sized by slot rather than count; both equal 1 in the empty-party fallback.
        this.hints = new String[slot][];
        this.skillNames = new String[slot][];
        this.costTexts = new String[slot][];
        this.skillIcons = new int[slot][];
    }

    public void loadSkillLists() {
        final DataManager db = DataManager.getInstance();
        for (int i = 0; i < this.characters.length; ++i) {
            final int[] skill = this.characters[i].getSkillIds();
            this.skillNames[i] = new String[skill.length];
            this.costTexts[i] = new String[skill.length];
            this.skillIcons[i] = new int[skill.length];
            this.hints[i] = new String[skill.length];
            for (int j = 0; j < skill.length; ++j) {
                // Per skill record, field 0 is the name, field 8 the cost shown as text, field 12
                // the icon and field 5 the hint.
                final DataRecord record = db.getRecord(5, skill[j]);
                this.skillNames[i][j] = record.getString(0);
                this.costTexts[i][j] = String.valueOf(record.getInt(8));
                this.skillIcons[i][j] = record.getInt(12);
                this.hints[i][j] = record.getString(5);
            }
        }
    }

    public void refreshStats() {
        final int[] data = this.characters[this.heroIndex].getStats();
        // hpText holds getHp and mpText holds getMp; selectSkill parses mpText as the cost budget.
        this.hpText = "" + this.characters[this.heroIndex].getHp();
        // mpText is only current as of the last refreshStats call, which runs on open, on a hero
        // change and after useSkill.
        this.mpText = "" + this.characters[this.heroIndex].getMp();
        this.attackText = "" + data[2];
        this.defenseText = "" + data[3];
        this.rank = this.characters[this.heroIndex].getRank();
    }

    /**
     * Only skills of type 10 open target selection, and only when cost (field 8) is within the
     * value in mpText. Field 7 equal to 2 targets the whole party.
     */
    public void selectSkill() {
        if (this.panel.isEmpty()) {
            return;
        }
        final DataManager db = DataManager.getInstance();
        final DataRecord record = db.getRecord(5, this.characters[this.heroIndex].getSkillIds()[this.panel.getSelectedIndex()]);
        // Example: a cost of 12 with mpText "30" passes, while a cost of 40 does not and the state
        // stays 10.
        if (record.getInt(4) == 10 && record.getInt(8) <= Integer.parseInt(this.mpText)) {
            if (record.getInt(7) == 2) {
                this.allTargets = true;
            } else {
                this.allTargets = false;
            }
            // targetIndex restarts at 0 each time target choice opens.
            this.targetIndex = 0;
            this.state = 2;
        }
    }

    public void useSkill() {
        final DataManager db = DataManager.getInstance();
        final DataRecord record = db.getRecord(5, this.characters[this.heroIndex].getSkillIds()[this.panel.getSelectedIndex()]);
        // oldMp is captured before useMpItem so the cost can be put back if no target accepts the
        // effect.
        final int oldMp = this.characters[this.heroIndex].getMp();
        boolean result = false;
        // If useMpItem returns false, the method returns before any target is touched.
        if (!this.characters[this.heroIndex].useMpItem(record)) {
            return;
        }
        if (this.allTargets) {
            for (int i = 0; i < this.characters.length; ++i) {
                // Every hero is tried even after one succeeds, so each hero that accepts the
                // effect gets it.
                if (this.characters[i].useHpItem(record)) {
                    result = true;
                }
            }
        }
        else if (this.characters[this.targetIndex].useHpItem(record)) {
            result = true;
        }
        if (!result) {
            this.characters[this.heroIndex].setMp(oldMp);
        }
        // Refreshing afterwards updates mpText, so the next selectSkill checks the new MP.
        this.refreshStats();
    }

    public void drawMenu(final Graphics g, final int x, final int y, final int width, final String[] labels, final String[] values, final int[] icons, final int rowHeight, int selected) {
        if (this.state != 10) {
            // No row is highlighted outside state 10.
            selected = -1;
        }
        UiRenderer.drawMenuList(g, x + 19, y, labels, rowHeight, selected, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawMenuList(g, x + width, y, values, rowHeight, selected, Graphics.TOP | Graphics.RIGHT);
        UiRenderer.drawIconList(g, x, y + 1, rowHeight, icons);
    }
}
