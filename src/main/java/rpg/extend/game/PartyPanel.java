/*
 * A single bottom-of-screen panel that shows up to three battle units with an icon and stat bars
 * for each. Every member row in stats keeps displayed HP/MP/SP in columns 0-2 and the maxima in
 * columns 3-5. addMember fills the next row. refreshStats reloads the maxima. Each paint first
 * moves the displayed values toward the actual ones and then draws. resetMembers releases the
 * units and starts filling again from row 0.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import rpg.extend.gameUtils.UiRenderer;

/**
 * 角色资讯面板
 */
class PartyPanel {
    /**
     * Holds three members, so addMember may be called at most three times between resets.
     */
    private BattleUnit[] members = new BattleUnit[3];
    private EnemyActor[] sprites = new EnemyActor[6];
    private int count;
    BattleScene scene;

    private int[][] stats = new int[3][6];
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight;
    private int gap;
    private int startX;
    private int slotWidth;
    private int barHeight;
    private int fontHeight;
    
    public void layout() {
        panelWidth = 320;
        panelHeight = 55;
        originX = 0;
        // The panel starts at y 185, so its 55-pixel height ends at 240.
        originY = 240 - panelHeight;
        gap = 4;
        // Four gaps cover the left edge, the two spaces between slots and the right edge. (320 -
        // 16) / 3 = 101, so slots start at x 4, 109 and 214.
        slotWidth = (panelWidth - gap * 4) / 3;
        startX = originX + gap;
        barHeight = panelHeight;
        fontHeight = UiRenderer.fontSmall.getHeight(0);
    }

    public final void paint(Graphics g) {
        syncStats();
        drawSlot(g, originX, originY, panelWidth, panelHeight);
        
        for (int i = 0; i < count; i++) {
            int slotX = startX + gap * i + slotWidth * i;
            // Icons are anchored bottom-left at the panel's lower edge.
            drawIcon(g, slotX, originY + panelHeight, members[i].animation.iconId);
        }

        for (int i = 0; i < count; i++) {
            int slotX = startX + gap * i + slotWidth * i;
            // Bars use a fixed y of 210 rather than one derived from originY.
            drawBar(g, slotX, 210, slotWidth, barHeight, i);
        }
    }

    private final void drawIcon(Graphics g, int x, int y, int frame) {
        UiRenderer.fontSmall.drawFrame(g, x, y, frame, Graphics.LEFT | Graphics.BOTTOM);
    }

    private final void drawBar(Graphics g, int x, int y, int w, int h, int i) {
        UiRenderer.drawStatBars(g, x, y, w, h, stats[i], stats[i], members[i].unitStats.getBaseValue(), isCurrent(i));
    }

    public boolean isCurrent(int i) {
        scene = BattleScene.getInstance();
        // A slot is highlighted only when the scene's current index matches it and the scene is in
        // state 0.
        return scene.currentIndex == i && scene.state == 0;
    }

    public void drawSlot(Graphics g, int x, int y, int w, int h) {
    }

    /** 显示值每次向实际值靠近最多 99。 */
    private final void syncStats() {
        // For example, a displayed 500 against an actual 120 shows 401, 302, 203 and then 120,
        // because the clamp stops any overshoot.
        int speed = 99;
        for (int i = 0; i < count; i++) {
            Combatant s = members[i];
            
            int hp = s.getHp();
            if (stats[i][0] < hp) {
                stats[i][0] += speed;
                stats[i][0] = Math.min(stats[i][0], hp);
            } else if (hp < stats[i][0]) {
                stats[i][0] -= speed;
                stats[i][0] = Math.max(stats[i][0], hp);
            }

            int mp = s.getMp();
            if (stats[i][1] < mp) {
                stats[i][1] += speed;
                stats[i][1] = Math.min(stats[i][1], mp);
            } else if (mp < stats[i][1]) {
                stats[i][1] -= speed;
                stats[i][1] = Math.max(stats[i][1], mp);
            }

            int sp = s.getSp();
            if (stats[i][2] < sp) {
                stats[i][2] += speed;
                stats[i][2] = Math.min(stats[i][2], sp);
            } else if (sp < stats[i][2]) {
                stats[i][2] -= speed;
                stats[i][2] = Math.max(stats[i][2], sp);
            }
        }
    }

    public void refreshStats() {
        for (int i = 0; i < count; i++) {
            Combatant s = members[i];
            stats[i][3] = s.getMaxHp();
            stats[i][4] = s.getMaxMp();
            stats[i][5] = s.getMaxSp();
        }
    }

    public final void addMember(BattleUnit member) {
        // The displayed values start equal to the actual ones, so a new member's bars do not
        // animate in.
        stats[count][0] = member.getHp();
        stats[count][1] = member.getMp();
        stats[count][2] = member.getSp();
        stats[count][3] = member.getMaxHp();
        stats[count][4] = member.getMaxMp();
        stats[count][5] = member.getMaxSp();
        members[count++] = member;
    }

    public final void resetMembers() {
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                members[i].release();
            }
        }
        for (int i = 0; i < sprites.length; i++) {
        }
        // Resetting count makes the next addMember write to row 0 again.
        count = 0;
    }

    private static PartyPanel instance;

    public static final PartyPanel getInstance() {
        if (instance == null) {
            instance = new PartyPanel();
        }
        return instance;
    }

    private PartyPanel() {
        members = new BattleUnit[3];
        sprites = new EnemyActor[6];
        scene = BattleScene.getInstance();
        // layout reads UiRenderer.fontSmall, so that font must exist before the first getInstance
        // call.
        layout();
    }
}
