/*
 * Shows one party member at a time, with portrait, stat bars, faction and stage title, and lets
 * the player cycle through the party. open rebuilds the party arrays from the party mask, then
 * loadCharacter copies the chosen hero's values into the display fields. paint reads those cached
 * fields, so they must be reloaded whenever index changes. update runs in two states: state 0
 * passes keys to ScreenManager and state 1 browses members, with input cleared at the end of every
 * frame.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.extend.game.GameController;
import rpg.extend.game.Hero;
import rpg.extend.game.PlayerData;
import rpg.extend.gameUtils.UiRenderer;

public class CharSelectPanel implements UiPanel {

    /**
     * Set once by initLayout; on the 320x240 screen the panel lands at x 72, y 16.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * party and partySprites are parallel arrays of equal length, never empty after loadParty, and
     * index always stays within them.
     */
    private Hero[] party;
    private Actor[] partySprites;

    /**
     * Display cache filled by loadCharacter for the hero at index; paint reads these instead of
     * querying the Hero each frame.
     */
    private String name;
    private int rank;
    private int expToNext;
    private int exp;
    private int hp;
    private int maxHp;
    private int mp;
    private int maxMp;
    private int gauge;
    private int luck;
    private int attack;
    private int defense;
    private String factionName;
    private String title;
    private int factionIcon;

    /**
     * state 0 leaves keys to the tab bar through ScreenManager, state 1 browses party members with
     * index.
     */
    private int state;
    private int index;

    // Faction names for each character type
    public static final String[] factionNames = {"黑木崖", "古墓派", "家传", "恒山派"};
    /**
     * Indexed by a hero's getBaseValue, as are factionNames and the title columns, so base values
     * must stay within 0 to 3.
     */
    public static final int[] factionIcons = {18, 17, 16, 16};
    // 按阶段（行）与角色（列）划分的称号
    public static final String[][] titles = {
        {"初出江湖", "神秘少女", "", ""},
        {"无名少侠", "冷傲侠女", "郭府千金", "恒山小辈"},
        {"扬名天下", "色艺双绝", "飒爽女侠", "恒山女侠"}
    };

    public CharSelectPanel() {
        initLayout();
    }

    /**
     * 初始化面板布局 - 屏幕居中
     * Initialize panel layout - centered on screen
     */
    private void initLayout() {
        panelWidth = 176;
        panelHeight = 208;
        // (320 - 176) / 2 = 72 horizontally and (240 - 208) / 2 = 16 vertically.
        panelX = (320 - panelWidth) / 2;
        panelY = (240 - panelHeight) / 2;
    }

    public void paint(Graphics g) {
        UiRenderer.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        // The tab bar is drawn as focused only in state 0, and the portrait card below only in
        // state 1.
        UiRenderer.drawTabBar(g, panelX, panelY, ScreenManager.currentIndex, this.state == 0);
        UiRenderer.drawFooterBox(g, panelX + 4, panelY + 32, panelWidth - 8, panelHeight - 56, false);
        UiRenderer.drawPortraitCard(g, panelX + 8, panelY + 36, this.state == 1, party[index].getBaseValue(), rank, partySprites[index]);
        paintStats(g);
        // The extra fontMain glyph appears only while browsing and only when there is more than
        // one member to cycle through.
        if (this.party.length > 1 && this.state != 0) {
            UiRenderer.fontMain.drawText(g, panelX + 10, panelY + 103, 26, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * 打开角色选择面板 - 加载队伍成员数据
     * Open character select panel - load party member data
     */
    public void open() {
        // index must be valid before loadCharacter reads party[index]; the arrays are rebuilt
        // first because the party size can change between openings.
        this.index = 0;
        loadParty();
        this.index = 0;
        loadCharacter();
    }

    /**
     * 每帧更新 - 两种模式处理
     * Per-frame update - two mode handling
     */
    public void update() {
        int key = GameController.getCurrentKeyCode();
        switch (this.state) {
            case 0: // Tab模式
                // Either the special key or key code 8 switches from tab mode to browsing.
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    this.state = 1;
                } else {
                    ScreenManager.handleKey(key);
                }
                break;
            case 1: // 角色浏览模式
                handleKey(key);
                break;
        }
        // Clearing the key every frame keeps one press from acting again on the next update.
        GameController.clearKeyInput();
    }

    public void paintStats(Graphics g) {
        // Six rows 20 px apart start at y 54 when panelY is 16: HP, MP, attack, defense,
        // experience, then faction, all at x 156.
        int baseX = panelX + 84;
        int rowY = panelY + 38;
        UiRenderer.drawProgressRow(g, baseX, rowY, 84, 15, hp, this.maxHp, 49);
        rowY += 20;
        UiRenderer.drawProgressRow(g, baseX, rowY, 84, 15, this.mp, this.maxMp, 45);
        rowY += 20;
        UiRenderer.drawSimpleBar(g, baseX, rowY, 84, 15, this.attack, 48);
        rowY += 20;
        UiRenderer.drawSimpleBar(g, baseX, rowY, 84, 15, this.defense, 43);
        rowY += 20;
        // 经验值
        UiRenderer.drawProgressRow(g, baseX, rowY, 84, 15, this.exp, this.expToNext, 36);
        rowY += 20;
        UiRenderer.drawLabeledLine(g, baseX, rowY, 84, 15, this.factionName, 38);
        // The value column sits 74 px left of the stat column, so the gauge and the faction icon line up
        // beside the last two rows.
        int valueX = baseX - 74;
        UiRenderer.drawSimpleBar(g, valueX, rowY, 70, 15, factionIcon, 44);
        // prevY is the fifth row, y 134 with panelY 16, so the gauge sits left of the experience
        // row.
        int prevY = rowY - 20;
        UiRenderer.drawSimpleBar(g, valueX, prevY, 70, 15, this.gauge, 39);
        g.setColor(0);
        // The title is centred on the panel at prevY + 38, which is y 172 with panelY 16.
        g.drawString(this.title, this.panelX + this.panelWidth / 2, prevY + 38, Graphics.TOP | Graphics.HCENTER);
    }

    public void handleKey(int key) {
        // The confirm key returns to tab mode, but the key switch below still runs in the same
        // call.
        if (GameController.isConfirmKey()) {
            this.state = 0;
        }
        switch (key) {
            case 1:
                // Key code 1 steps back and wraps to the last member; with three members index 0
                // becomes 2.
                if (this.index > 0) {
                    this.index--;
                } else {
                    this.index = this.party.length - 1;
                }
                loadCharacter();
                break;
            case 2:
                // Key code 2 steps forward and wraps to 0, so a one-member party stays at 0;
                // loadCharacter then refreshes the cache.
                if (this.index < this.party.length - 1) {
                    this.index++;
                } else {
                    this.index = 0;
                }
                loadCharacter();
                break;
        }
    }

    /**
     * 根据主线进度获取称号
     * Get the title for a main-quest progress value
     */
    private final String stageTitle(int progress, int baseValue) {
        // Progress below 30 picks row 0, 30 to 73 row 1, 74 and above row 2; for example 50 gives
        // titles[1][baseValue].
        if (progress < 30) {
            return titles[0][baseValue];
        } else if (progress >= 30 && progress < 74) {
            return titles[1][baseValue];
        } else {
            return titles[2][baseValue];
        }
    }

    private void loadCharacter() {
        this.name = party[this.index].getName();
        // Stats are used in this order: 0 max HP, 1 max MP, 2 attack, 3 defense, 4 luck.
        int[] stats = party[this.index].getStats();
        this.hp = party[this.index].getHp();
        this.maxHp = stats[0];
        this.mp = party[this.index].getMp();
        this.maxMp = stats[1];
        this.gauge = party[this.index].getGauge();
        this.luck = stats[4];
        this.attack = stats[2];
        this.defense = stats[3];
        this.rank = party[this.index].getRank();
        this.expToNext = party[this.index].getExpToNext();
        this.exp = party[this.index].getExp();
        factionIcon = factionIcons[party[index].getBaseValue()];
        factionName = factionNames[party[index].getBaseValue()];
        // Main-quest progress is read from command slot 0 of PlayerData, and the hero's base value
        // picks the title column.
        this.title = this.stageTitle(PlayerData.getInstance().getCommandSlots()[0], party[this.index].getBaseValue());
    }

    public void loadParty() {
        // The first pass counts set mask entries; at least one slot is kept so paint and
        // loadCharacter always have a hero at index 0.
        int count = 0;
        boolean[] members = PlayerData.getInstance().getPartyMask();
        for (int i = 0; i < members.length; i++) {
            if (members[i]) {
                count++;
            }
        }
        if (count == 0) {
            count = 1;
        }
        this.partySprites = new Actor[count];
        this.party = new Hero[count];
        int slot = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i]) {
                // Heroes fill slots in mask order, each with a fresh Actor that is reset and
                // spawned beside the portrait; + binds before <<, so with panelX 72 the x is (72 +
                // 44) << 10 = 118784.
                this.party[slot] = PlayerData.getInstance().getHero(i);
                this.partySprites[slot] = new Actor(this.party[slot].getBaseValue(), Animation.forId(this.party[slot].getBaseValue()));
                this.partySprites[slot].resetState();
                this.partySprites[slot++].spawnAt(this.panelX + 44 << 10, this.panelY + 100 << 10, 0);
            }
        }
        // When no mask entry is set, hero 0 fills the single slot, spawned one pixel further right
        // and with a last argument of 3.
        if (slot == 0) {
            this.party[0] = PlayerData.getInstance().getHero(0);
            this.partySprites[0] = new Actor(this.party[0].getBaseValue(), Animation.forId(this.party[0].getBaseValue()));
            this.partySprites[0].resetState();
            this.partySprites[0].spawnAt(this.panelX + 45 << 10, this.panelY + 100 << 10, 3);
        }
    }

}
