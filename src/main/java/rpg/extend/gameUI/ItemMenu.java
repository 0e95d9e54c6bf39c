/*
 * Item menu panel with three list rows fed into a PagedList: row 0 comes from getSkillEntries
 * through getRecord(6, id), row 1 from getLearnedIds through getRecord(8, id), and row 2 from
 * getCollectedIds through getRecord(9, id). open loads the party and all three rows, then hands
 * the arrays to the menu. mode moves from tab bar to list to target choice. Row 0 entries go to
 * one member or to the whole party, and row 1 entries act at once. Any tip opened through showTip
 * blocks update until the MessageBox calls onExit.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import rpg.basic.actor.Actor;
import rpg.basic.db.DataRecord;
import rpg.basic.gameUtil.Disposable;
import rpg.extend.db.DataManager;
import rpg.extend.game.GameController;
import rpg.extend.game.Hero;
import rpg.extend.game.PlayerData;
import rpg.extend.gameUtils.MessageBox;
import rpg.extend.gameUtils.UiRenderer;

/**
 * ItemMenu - 物品/装备使用菜单
 * Item/Equipment use menu
 *
 * 功能 (Features):
 * - 显示角色状态 (Display character status)
 * - 物品使用 (Item usage)
 * - 技能书学习 (Skill learning)
 * - 装备查看 (Equipment viewing)
 *
 * 模式 (Modes):
 * 0 - Tab模式 (Tab mode)
 * 1 - 列表模式 (List mode: select item)
 * 2 - 目标选择模式 (Target selection: choose party member)
 */
public class ItemMenu implements UiPanel, Disposable, Handler {

    // 输入控制器
    private GameController keyInput;
    // 当前模式
    private int mode;
    // 面板位置尺寸
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    // 列表位置
    private int listX;
    private int listY;
    // 分页列表菜单
    public PagedList menu;
    // 弹窗消息框
    private MessageBox tipBox;
    // 队伍成员引用
    public Hero[] party;
    // 队伍角色贴图
    public Actor[] partySprites;
    // 目标选择索引
    private int selected;
    // Tab名称
    public static final String[] tabNames = {"物品", "装备"};
    // 各Tab的行显示数据
    String[][] rowDescriptions = new String[3][];
    /**
     * All four arrays are indexed by menu row; within one row the titles, values, icons and
     * descriptions are parallel and equal in length.
     */
    String[][] rowTitles = new String[3][];
    String[][] rowValues = new String[3][];
    private int[][] rowIcons = new int[3][];
    // 是否对全体使用
    private boolean allTargets;

    /**
     * 构造 - 初始化菜单尺寸
     * Constructor - Initialize menu dimensions
     */
    public ItemMenu() {
        // 初始化分页列表
        menu = new PagedList(this);
        // 获取游戏控制器
        keyInput = GameController.getInstance();
        // 面板尺寸（屏幕 320x240）
        panelWidth = 176;
        panelHeight = 208;
        panelX = (320 - panelWidth) / 2;
        panelY = (240 - panelHeight) / 2;
        // With the panel at (72, 16) the list starts at (87, 72); open and each refresh pass this
        // origin to setRowsWithValues.
        listX = panelX + 15;
        listY = panelY + 56;
    }

    /**
     * 绘制物品菜单
     * Draw item menu
     */
    public void paint(Graphics g) {
        // 绘制面板边框
        UiRenderer.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        // 绘制Tab栏
        UiRenderer.drawTabBar(g, panelX, panelY, ScreenManager.currentIndex, mode == 0);
        // 绘制内容区边框
        UiRenderer.drawFooterBox(g, panelX + 4, panelY + 32, panelWidth - 8, panelHeight - 56, true);
        // Modes 0 and 1 share the list view; only mode 2 replaces it with party cards.
        switch (mode) {
            case 0: // Tab模式
            case 1: // 列表模式
                // 绘制物品图标选择器
                UiRenderer.drawIconSelector(g, panelX + 18, panelY + 28, menu.getCurrentRow(), mode != 0, menu.isEmpty());
                // 绘制详情边框
                UiRenderer.drawRoundOutline(g, panelX + 10, panelY + 53, 156, 115);
                // 绘制物品列表
                paintDetail(g);
                // 绘制滚动条
                UiRenderer.drawScrollBar(g, panelX + panelWidth - 20, panelY + 53, 115, menu.getCurrentPage(), menu.getPageCount());
                break;
            case 2: // 目标选择模式
                // 绘制队伍成员卡片
                for (int i = 0; i < party.length; i++) {
                    // Cards are 208 / 5 = 41 px tall with 3 px gaps, so card i starts at y 53 + 44
                    // * i when panelY is 16.
                    UiRenderer.drawCharacterCard(g, panelX + 28,
                            panelY + 37 + panelHeight / 5 * i + 3 * i,
                            panelWidth - 63, panelHeight / 5,
                            partySprites[i], party[i], isSelected(i));
                }
                break;
        }
        // 底部提示
        paintTip(g);
        // 弹窗
        paintPopup(g);
    }

    /**
     * 判断是否选中该目标
     * Check if target is selected
     */
    private boolean isSelected(int index) {
        // With allTargets every card shows as selected, since the item then goes to every member.
        return index == selected || allTargets;
    }

    /**
     * 绘制底部滚动提示
     * Draw scrolling hint text
     */
    public void paintTip(Graphics g) {
        // The selected index can be past the end of the current row, for example when the row is
        // empty, and then no description is drawn.
        if (menu.getSelectedIndex() < rowDescriptions[menu.getCurrentRow()].length) {
            UiRenderer.drawScrollingText(g, rowDescriptions[menu.getCurrentRow()][menu.getSelectedIndex()], panelX + 8, panelY + panelHeight - 2, 160);
        }
    }

    /**
     * 绘制弹窗
     * Draw popup message
     */
    public void paintPopup(Graphics g) {
        if (tipBox != null) {
            tipBox.paint(g);
        }
    }

    /**
     * 绘制物品详情列表
     * Draw item detail table
     */
    public void paintDetail(Graphics g) {
        if (mode != 0) {
            if (!menu.isEmpty()) {
                // 绘制选中行高亮
                g.setColor(0x65D2BD);
                // The highlight is drawn only outside tab mode and never for an empty list; its y
                // is the selection's offset within the visible page times itemHeight.
                g.fillRect(panelX + 11, panelY + 54 + menu.itemHeight * menu.getSelectionOffset(), 154, menu.itemHeight);
            }
        }
        g.setColor(0xA89C95);
        if (menu.getPageLabel() != null) {
            g.drawString(menu.getPageLabel(), panelX + 140, panelY + 36, Graphics.TOP | Graphics.LEFT);
        }
        // The menu was built with this panel as its handler.
        menu.draw(g);
    }

    /**
     * 打开物品菜单 - 加载所有数据
     * Open item menu - load all data
     */
    public void open() {
        // All three rows are loaded before setRowsWithValues so the menu receives complete arrays.
        mode = 0;
        // 加载队伍成员
        loadParty();
        // 加载物品列表
        loadItems();
        // 加载技能列表
        loadSkills();
        // 加载装备列表
        loadEquipment();
        menu.setRowsWithValues(rowTitles, rowValues, rowIcons, listX, listY, 135, 110);
    }

    /**
     * 从PlayerData加载队伍成员数据
     * Load party data from PlayerData
     */
    public void loadParty() {
        // Same rebuild as CharSelectPanel.loadParty: count set mask entries, keep at least one
        // slot, then fill slots in mask order.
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
        partySprites = new Actor[count];
        party = new Hero[count];
        int slot = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i]) {
                party[slot] = PlayerData.getInstance().getHero(i);
                partySprites[slot] = new Actor(party[slot].getBaseValue(), Animation.forId(party[slot].getBaseValue()));
                partySprites[slot].resetState();
                partySprites[slot++].spawnAt(panelX + 44 << 10, panelY + 100 << 10, 0);
            }
        }
        // When no mask entry is set, hero 0 fills the single slot at fixed coordinates with a last
        // argument of 3.
        if (slot == 0) {
            party[0] = PlayerData.getInstance().getHero(0);
            partySprites[0] = new Actor(party[0].getBaseValue(), Animation.forId(party[0].getBaseValue()));
            partySprites[0].resetState();
            partySprites[0].spawnAt(0xB400, 0x19000, 3);
        }
    }

    /**
     * 加载物品列表数据
     * Load item list data
     */
    public void loadItems() {
        // Each entry is read as [id, count]; the id selects the record whose column 0 is the
        // title, column 1 the description and column 10 the icon.
        byte[][] items = PlayerData.getInstance().getSkillEntries();
        DataManager dataManager = DataManager.getInstance();
        rowTitles[0] = new String[items.length];
        rowValues[0] = new String[items.length];
        rowIcons[0] = new int[items.length];
        rowDescriptions[0] = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            rowTitles[0][i] = dataManager.getRecord(6, items[i][0]).getString(0);
            // A count of 3 gives the text "x3".
            rowValues[0][i] = new StringBuffer().append("x").append(String.valueOf(items[i][1])).toString();
            rowDescriptions[0][i] = dataManager.getRecord(6, items[i][0]).getString(1);
            rowIcons[0][i] = dataManager.getRecord(6, items[i][0]).getInt(10);
        }
    }

    /**
     * 加载技能列表数据
     * Load skill list data
     */
    public void loadSkills() {
        // Learned ids map through getRecord(8, id): column 0 title, 1 description, 4 icon, with
        // the value column left blank.
        byte[] skills = PlayerData.getInstance().getLearnedIds();
        DataManager dataManager = DataManager.getInstance();
        rowTitles[1] = new String[skills.length];
        rowValues[1] = new String[skills.length];
        rowDescriptions[1] = new String[skills.length];
        rowIcons[1] = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            rowTitles[1][i] = dataManager.getRecord(8, skills[i]).getString(0);
            rowValues[1][i] = "";
            rowDescriptions[1][i] = dataManager.getRecord(8, skills[i]).getString(1);
            rowIcons[1][i] = dataManager.getRecord(8, skills[i]).getInt(4);
        }
    }

    /**
     * 加载装备列表数据
     * Load equipment list data
     */
    public void loadEquipment() {
        // Collected ids map through getRecord(9, id); the icon comes from column 2 and the value
        // column stays blank.
        byte[] equipment = PlayerData.getInstance().getCollectedIds();
        DataManager dataManager = DataManager.getInstance();
        rowTitles[2] = new String[equipment.length];
        rowValues[2] = new String[equipment.length];
        rowDescriptions[2] = new String[equipment.length];
        rowIcons[2] = new int[equipment.length];
        for (int i = 0; i < equipment.length; i++) {
            rowTitles[2][i] = dataManager.getRecord(9, equipment[i]).getString(0);
            rowValues[2][i] = "";
            rowDescriptions[2][i] = dataManager.getRecord(9, equipment[i]).getString(1);
            rowIcons[2][i] = dataManager.getRecord(9, equipment[i]).getInt(2);
        }
    }

    /**
     * 确认键处理 - 进入目标选择
     * Confirm key handler - enter target selection
     */
    public void onConfirm() {
        // Row 0 needs a target, row 1 acts immediately, and any other row does nothing.
        if (menu.getCurrentRow() == 0) {
            if (menu.isEmpty()) {
                return;
            }
            byte[][] items = PlayerData.getInstance().getSkillEntries();
            int index = menu.getSelectedIndex();
            // Ids above 20 and id 15 are refused here with a tip, and the menu stays in list mode.
            if (items[index][0] > 20 || items[index][0] == 15) {
                showTip("战斗中才可用");
                return;
            }
            // Column 2 of the item record equal to 2 makes it apply to the whole party; otherwise
            // one member is chosen, starting at slot 0.
            if (DataManager.getInstance().getRecord(6, items[index][0]).getInt(2) == 2) {
                allTargets = true;
            } else {
                allTargets = false;
            }
            selected = 0;
            mode = 2;
        } else if (menu.getCurrentRow() == 1) {
            useSelected();
        }
    }

    /**
     * 切换到物品列表模式
     * Switch to item list mode
     */
    public void openItems() {
        // Switches to list mode and reloads only row 0's arrays.
        mode = 1;
        loadItems();
    }

    /**
     * 刷新列表数据
     * Refresh list data
     */
    private void refreshList() {
        // Row and selection are captured before the reload and restored afterwards so the cursor
        // stays put; setting mode 1 also leaves target mode.
        mode = 1;
        int row = menu.getCurrentRow();
        int index = menu.getSelectedIndex();
        loadItems();
        menu.setRowsWithValues(rowTitles, rowValues, rowIcons, listX, listY, 135, 110);
        menu.setCurrentRow(row);
        menu.setSelectedIndex(index);
    }

    public void update() {
        // While a tip is open all input is ignored; the message box closes itself through onExit.
        if (tipBox != null) {
            return;
        }
        int key = GameController.getCurrentKeyCode();
        switch (mode) {
            case 0:
                // Tab mode: the special key or key code 8 enters list mode, and any other key goes
                // to ScreenManager.
                if (!GameController.isSpecialKeyPressed() && key != 8) {
                    ScreenManager.handleKey(key);
                    break;
                }
                mode = 1;
                break;
            case 1:
                // The confirm key returns to tab mode; this early return clears input itself
                // because it skips the clear at the end.
                if (GameController.isConfirmKey()) {
                    mode = 0;
                    GameController.clearKeyInput();
                    return;
                }
                if (GameController.isSpecialKeyPressed()) {
                    onConfirm();
                    GameController.clearKeyInput();
                    return;
                }
                // Key codes 8, 4, 1 and 2 call resetScroll before the menu handles the key.
                if (key == 8 || key == 4 || key == 1 || key == 2) {
                    UiRenderer.resetScroll();
                }
                menu.handleKey(key);
                break;
            case 2:
                // In target mode confirm goes back to list mode through refreshList and the
                // special key uses the item; the key switch below still runs in the same frame.
                if (GameController.isConfirmKey()) {
                    refreshList();
                }
                if (GameController.isSpecialKeyPressed()) {
                    useSelected();
                }
                switch (key) {
                    case 4:
                        // Key code 4 moves to the previous member and wraps, so with three members
                        // 0 becomes 2; key code 8 moves forward and wraps to 0.
                        selected--;
                        if (selected < 0) {
                            selected = party.length - 1;
                        }
                        GameController.clearKeyInput();
                        return;
                    case 8:
                        selected++;
                        if (selected > party.length - 1) {
                            selected = 0;
                        }
                        GameController.clearKeyInput();
                        return;
                    // Every branch of target mode clears input and returns, skipping the clear at
                    // the end.
                    default:
                        GameController.clearKeyInput();
                        return;
                }
            default:
                break;
        }
        GameController.clearKeyInput();
    }

    /**
     * Row 2 has no action.
     */
    public void useSelected() {
        int row = menu.getCurrentRow();
        if (row == 0) {
            useItem();
        } else if (row == 1) {
            learnSkill();
        }
    }

    /**
     * 使用药品
     * Use potion item
     */
    public boolean useItem() {
        // found records whether any member accepted the item in whole-party mode.
        int found = 0;
        byte[][] items = PlayerData.getInstance().getSkillEntries();
        if (items.length == 0) {
            return false;
        }
        int index = menu.getSelectedIndex();
        // Ids 20 and above are refused with a tip.
        if (items[index][0] >= 20) {
            showTip("战斗中才可用");
            return false;
        }
        if (this.allTargets) {
            // Every member is tried; each success calls addSkillLevel with the id, and if at least
            // one succeeded, removeSkillLevel is called once afterwards.
            for (int member = 0; member < party.length; member++) {
                if (party[member].applyItem(items[index][0])) {
                    found = 1;
                    PlayerData.getInstance().addSkillLevel(items[index][0]);
                }
            }
            if (found == 0) {
                return false;
            }
            PlayerData.getInstance().removeSkillLevel(items[index][0]);
        } else if (!party[this.selected].applyItem(items[index][0])) {
            return false;
        }
        // The count comes from the array fetched before the use; when it was 1 a tip opens and
        // refreshList returns to list mode, otherwise target mode stays open for another use.
        if (items[index][1] == 1) {
            showTip("该药品已使用完");
            refreshList();
            return true;
        }
        return true;
    }

    public void learnSkill() {
        PlayerData playerData = PlayerData.getInstance();
        byte[] itemIds = playerData.getLearnedIds();
        if (itemIds.length == 0) {
            return;
        }
        // The selection indexes the learned list in the same order loadSkills used.
        byte itemId = itemIds[menu.getSelectedIndex()];
        DataRecord item = DataManager.getInstance().getRecord(8, itemId);
        // Column 2 of the record is a party slot checked against the mask, and column 3 is the
        // value passed to the hero's learnSkill.
        int partyIndex = item.getInt(2);
        boolean[] partyMask = playerData.getPartyMask();
        if (partyMask[partyIndex]) {
            playerData.getHero(partyIndex).learnSkill(item.getInt(3));
            // The tip takes its text from rowTitles before row 1 is reloaded.
            showTip(new StringBuffer().append("使用技能书获得技能：").append(rowTitles[1][menu.getSelectedIndex()]).toString());
            // After unmarkLearned, row 1 is reloaded and the cursor restored as in refreshList,
            // with mode left unchanged.
            playerData.unmarkLearned(itemId);
            int row = menu.getCurrentRow();
            int index = menu.getSelectedIndex();
            loadSkills();
            menu.setRowsWithValues(rowTitles, rowValues, rowIcons, listX, listY, 135, 110);
            menu.setCurrentRow(row);
            menu.setSelectedIndex(index);
            return;
        }
        // When that slot is not in the party, only a tip is shown and the entry stays in the list.
        showTip("有缘之人还未出现！");
    }

    public void showTip(String message) {
        // Each call replaces any open box; the MessageBox gets this panel as its handler, and
        // update ignores input until onExit clears tipBox.
        tipBox = MessageBox.create(this);
        tipBox.show(message, 18);
    }

    public void onExit() {
        tipBox = null;
    }

    public void drawMenu(Graphics g, int x, int y, int width,
                           String[] labels, String[] values, int[] icons,
                           int rowHeight, int selectedRow) {
        // Outside list mode -1 is passed so that no row is highlighted.
        if (mode != 1) {
            selectedRow = -1;
        }
        // Labels start 19 px right of the icon column, and values are right-aligned at x + width.
        UiRenderer.drawMenuList(g, x + 19, y, labels, rowHeight, selectedRow, Graphics.TOP | Graphics.LEFT);
        UiRenderer.drawMenuList(g, x + width, y, values, rowHeight, selectedRow, Graphics.TOP | Graphics.RIGHT);
        UiRenderer.drawIconList(g, x, y + 1, rowHeight, icons);
    }
}
