/*
 * Builds and draws a quest log panel. On open it reads the player's per-quest progress grid and
 * lists the main-progress label first, followed by each side quest whose progress passes a filter,
 * and hands those rows to a PagedList. update() reads the current key once per frame and moves
 * between three states: tab bar (0), list (1) and detail (2). draw() renders the frame and then
 * either the list with a scroll bar or the detail text, which is built from progress-keyed label
 * and description tables or from questData. The panel passes itself to PagedList, and its Handler
 * method drawMenu paints the button rows through drawOptionList.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import rpg.basic.util.GameUtil;
import rpg.extend.game.GameController;
import rpg.extend.game.PlayerData;
import rpg.extend.gameUtils.Alerts;
import rpg.extend.gameUtils.UiRenderer;

/**
 * 任务面板 - 显示和管理游戏任务
 * 
 * 功能：
 * - 显示任务列表和任务详情
 * - 支持分页浏览任务
 * - 显示任务描述和进度
 */
public class QuestPanel implements UiPanel, Handler {

    /**
     * Top-left corner of the panel, computed once in layoutPanel; every drawn element and the list
     * rows are positioned relative to it.
     */
    private int offsetX, offsetY;       // 面板偏移坐标
    private int panelWidth, panelHeight; // 面板尺寸
    private int titleX, titleY;
    /**
     * Moves 0→1 through enterDialog, 1→2 through showDetail, 2→1 through enterDialog, and 1→0 on
     * confirm; open() always resets it to 0.
     */
    private int state;                   // 当前状态：0-选项卡, 1-任务列表, 2-任务详情
    /**
     * Owns paging and selection for the rows in questLabels; created once in the constructor with
     * this panel as its handler.
     */
    private PagedList view;              // 分页列表视图
    /**
     * Set by showDetail and cleared to an empty string by enterDialog; only drawn while state is
     * 2.
     */
    private String alert;                // 详情显示文本
    /**
     * Parallel to questLabels[0]: slot 0 stays unused because row 0 is the main-progress label,
     * and slots 1..n hold the questData index for each side-quest row, so showDetail can map a
     * selected index back to a quest.
     */
    private int[] questIds;              // 任务ID数组
    /**
     * Only element 0 is used; buildMenu replaces questLabels[0] with a fresh array each time,
     * while the outer array object handed to the view stays the same.
     */
    public String[][] questLabels = new String[1][];  // 任务标签数组

    /**
     * 任务数据数组结构说明：
     * 索引：任务ID
     * 0: 任务名称
     * 其余: 按任务进度索引的描述
     */
    public static final String[][] questData = {
        {},  // 索引 0: 空
        { // 索引 1: 无名侠士
            "\u65e0\u540d\u4fa0\u58eb",
            "\u9ed1\u6728\u5d16\u4e1c\u8fb9\u534a\u8fb9\u5d16\u7684\u65e0\u540d\u4fa0\u58eb\u8bf7\u6c42\u4f60\u524d\u5f80\u5143\u5927\u90fd\u5bfb\u627e\u8001\u5a46\u5b59\u4e8c\u5a18\u3002\u5979\u901a\u5e38\u90fd\u4f1a\u5728\u57ce\u91cc\u7684\u5c0f\u5c4b\u5f85\u7740\u3002",
            "\u5b59\u4e8c\u5a18\u6536\u62fe\u5bb6\u5f53\u53bb\u9ed1\u6728\u5d16\u627e\u65e0\u540d\u4fa0\u58eb\u4e86\uff0c\u53ef\u80fd\u4f1a\u5f15\u53d1\u4eba\u95f4\u60e8\u5267\uff0c\u8fd8\u662f\u8d76\u7d27\u53bb\u9ed1\u6728\u5d16\u4e1c\u8fb9\u7684\u534a\u8fb9\u5d16\u770b\u770b\u5427 \u3002"
        },
        {}, // 索引 2: 空
        { // 索引 3: 教主的试探
            "\u6559\u4e3b\u7684\u8bd5\u63a2",
            "\u524d\u5f80\u5341\u91cc\u5761\uff0c\u5c06\u6f5c\u4f0f\u8fdb\u9ed1\u6728\u5d16\u7684\u4fa0\u58eb\u9664\u53bb\u3002",
            "\u9664\u6389\u4e86\u4fa0\u58eb\uff0c\u8fd4\u56de\u9ed1\u6728\u5d16\u6559\u4e3b\u5927\u5385\u56de\u7980\u3002"
        },
        { // 索引 4: 传递情书
            "\u4f20\u9012\u60c5\u4e66",
            "\u53bb\u8944\u9633\u57ce\u5357\u5c0f\u9662\u91cc\u5bfb\u627e\u5bfb\u6b22\u59d1\u5a18\uff0c\u5e2e\u8944\u9633\u5ba2\u6808\u7684\u674e\u4f5c\u4e50\u4f20\u8bdd\u3002",
            "\u539f\u6765\u674e\u4f5c\u4e50\u662f\u4e2a\u641e\u63a8\u9500\u7684\u9a97\u5b50\uff0c\u53bb\u8944\u9633\u5ba2\u6808\u627e\u4ed6\u7b97\u8d26\u3002"
        },
        { // 索引 5: 散发传单
            "\u6563\u53d1\u4f20\u5355",
            "\u5e2e\u52a9\u8944\u9633\u57ce\u4e2d\u7684\u90ed\u5e9c\u4e0b\u4eba\u5411\u57ce\u897f\u7684\u8001\u5934\u6563\u53d1\u4f20\u5355",
            "\u5e2e\u52a9\u8944\u9633\u57ce\u4e2d\u7684\u90ed\u5e9c\u4e0b\u4eba\u5411\u57ce\u4e1c\u5357\u7684\u9053\u58eb\u6563\u53d1\u4f20\u5355",
            "\u8fd4\u56de\u57ce\u4e1c\u5411\u90ed\u5e9c\u4e0b\u4eba\u62a5\u544a\u3002"
        },
        { // 索引 6: 姐妹情深
            "\u59d0\u59b9\u60c5\u6df1",
            "\u5e2e\u52a9\u90ed\u5e9c\u5973\u5a62\u5bfb\u627e\u5931\u6563\u591a\u5e74\u7684\u53cc\u80de\u80ce\u59d0\u59b9\uff0c\u5979\u5728\u4e34\u5b89\uff0c\u7ecf\u5e38\u5728\u897f\u6e56\u8fb9\u73a9\u800d\u3002",
            "\u5c06\u56de\u4fe1\u5e26\u56de\u90ed\u5e9c\uff0c\u4ea4\u7ed9\u90ed\u5b85\u5973\u5a62\u3002"
        },
        { // 索引 7: 啰嗦的乞丐
            "\u5570\u55e6\u7684\u4e5e\u4e10",
            "\u79e6\u5cad\u5c71\u9053\u4e0a\u7684\u5570\u55e6\u8ba9\u4f60\u51c6\u5907\u597d\u4e86\u5c31\u548c\u4ed6\u6253\u4e00\u4ed7\uff0c\u80dc\u5229\u8005\u53ef\u83b7\u5f97\u5927\u7406\u6bb5\u6c0f\u7edd\u6280\u3002"
        },
        { // 索引 8: 兄弟反目
            "\u5144\u5f1f\u53cd\u76ee",
            "\u53bb\u5143\u5927\u90fd\u5bfb\u627e\u90ed\u5e9c\u5730\u7262\u91cc\u7684\u72ec\u5b64\u5251\u7684\u5f1f\u5f1f\u72ec\u5b64\u590f\u3002"
        },
        { // 索引 9: 奇怪的道士
            "\u5947\u602a\u7684\u9053\u58eb",
            "\u5143\u5927\u90fd\u5317\u90ca\u91ce\u5916\u7684\u5947\u602a\u7684\u9053\u58eb\u8ba9\u4f60\u51c6\u5907\u597d\u4e86\u5c31\u548c\u4ed6\u6253\u4e00\u4ed7\uff0c\u80dc\u5229\u8005\u53ef\u83b7\u5f97\u9a7b\u989c\u795e\u529f\u3002"
        },
        { // 索引 10: 东成西就
            "\u4e1c\u6210\u897f\u5c31",
            "\u5e2e\u52a9\u5143\u5927\u90fd\u57ce\u91cc\u7684\u4e5e\u4e10\u6d2a\u4e03\u8ffd\u6c42\u8868\u59b9\u3002\u8868\u59b9\u5c31\u5728\u5143\u5927\u90fd\u57ce\u4e1c\u90ca\u3002",
            "\u8fd4\u56de\u5143\u5927\u90fd\u627e\u6d2a\u4e03\u4ea4\u5f85\u3002"
        },
        {}, // 索引 11: 空
        { // 索引 12: 打酱油
            "\u6253\u9171\u6cb9",
            "\u4e34\u5b89\u897f\u6e56\u5916\u7684\u83b2\u9635\u4e2d\uff0c\u6709\u4e2a\u5947\u602a\u7684\u6253\u9171\u6cb9\u9053\u58eb\u8ba9\u4f60\u51c6\u5907\u597d\u4e86\u5c31\u548c\u5979\u6253\u4e00\u4ed7\uff0c\u80dc\u5229\u8005\u53ef\u83b7\u5f97\u795e\u79d8\u6280\u80fd\u3002"
        }
    };

    /**
     * Layout must run first so the offsets exist before open() passes them to the list; the list
     * is then created once and reused across every open.
     */
    public QuestPanel() {
        layoutPanel();
        // Passing this makes the panel the list's Handler, which is how drawMenu below is reached
        // for row drawing.
        view = new PagedList(this);
    }

    /**
     * Fixed geometry with no dependence on the real canvas size: the panel is 176x208 and centred
     * in a 320x240 area.
     */
    private void layoutPanel() {
        panelWidth = 176;
        panelHeight = 208;
        // (320 - 176) / 2 = 72 and (240 - 208) / 2 = 16, so the panel's corner sits at (72, 16).
        offsetX = (320 - panelWidth) / 2;
        offsetY = (240 - panelHeight) / 2;

        titleX = offsetX + 15;
        titleY = offsetY + 56;
    }

    /**
     * Exposes the 0/1/2 state so outside code can tell whether the panel is on the tab bar, the
     * list or the detail view.
     */
    public int getState() {
        return state;
    }

    /**
     * 获取主线任务标签
     * 
     * 根据主线进度返回不同的操作提示
     * 
     * @param mainProgress 当前进度
     * @return 按钮标签文本
     */
    public String getButtonLabel(int mainProgress) {
        // Main progress values 5–16, 25–50 and 60–97 map to labels, with runs of consecutive
        // values sharing one label. Any other value, including 0–4, 17–24, 51–59 and anything
        // above 97, falls to the default string. The same set of cases appears in getDescription,
        // so adding a progress value here needs a matching case there, or the detail line will
        // pair a real label with the default text.
        switch (mainProgress) {
            case 5: return "\u4e70\u80ed\u8102";
            case 6: return "\u4e70\u80ed\u8102";
            case 7: return "\u4e70\u80ed\u8102";
            case 8: return "\u4e0b\u5c71\u67e5\u770b";
            case 9: return "\u4e0b\u5c71\u67e5\u770b";
            case 10: return "\u8fd4\u56de\u9ed1\u6728\u5d16";
            case 11: return "\u8fd4\u56de\u9ed1\u6728\u5d16";
            case 12: return "\u8fd4\u56de\u9ed1\u6728\u5d16";
            case 13: return "\u6559\u4e3b\u6025\u53ec";
            case 14: return "\u53bb\u7ee3\u5e84";
            case 15: return "\u53bb\u7ee3\u5e84";
            case 16: return "\u79bb\u5f00\u9ed1\u6728\u5d16";
            case 25: return "\u524d\u5f80\u8944\u9633";
            case 26: return "\u524d\u5f80\u8944\u9633";
            case 27: return "\u5ba2\u6808\u67e5\u63a2";
            case 28: return "\u79bb\u5f00\u5ba2\u6808";
            case 29: return "\u5c3e\u884c";
            case 30: return "\u5c3e\u884c";
            case 31: return "\u524d\u5f80\u90ed\u5e9c";
            case 32: return "\u5730\u7262\u6551\u4eba";
            case 33: return "\u5730\u7262\u6551\u4eba";
            case 34: return "\u6563\u5fc3";
            case 35: return "\u6563\u5fc3";
            case 36: return "\u6563\u5fc3";
            case 37: return "\u540e\u5385\u53ec\u89c1";
            case 38: return "\u8ffd\uff01";
            case 39: return "\u8ffd\uff01";
            case 40: return "\u8ffd\uff01";
            case 41: return "\u8ffd\uff01";
            case 42: return "\u79bb\u5f00\u623f\u95f4";
            case 43: return "\u5bfb\u627e\u6768\u6b23\u51dd";
            case 44: return "\u524d\u5f80\u5143\u5927\u90fd";
            case 45: return "\u524d\u5f80\u5143\u5927\u90fd";
            case 46: return "\u524d\u5f80\u5143\u5927\u90fd";
            case 47: return "\u524d\u5f80\u5143\u5927\u90fd";
            case 48: return "\u5bfb\u627e\u90ed\u8317\u97f5";
            case 49: return "\u5206\u5934\u67e5\u63a2";
            case 50: return "\u6c47\u5408";
            case 60: return "\u5143\u5927\u90fd";
            case 61: return "\u7687\u5bab\u67e5\u63a2";
            case 62: return "\u5ba2\u6808\u5546\u8bae";
            case 63: return "\u5317\u90ca\u6551\u4eba";
            case 64: return "\u5317\u90ca\u6551\u4eba";
            case 65: return "\u5317\u90ca\u6551\u4eba";
            case 66: return "\u706d\u8d3c";
            case 67: return "\u706d\u8d3c";
            case 68: return "\u706d\u8d3c";
            case 69: return "\u8fd4\u56de\u5ba2\u6808";
            case 70: return "\u8fd4\u56de\u5ba2\u6808";
            case 71: return "\u8fd4\u56de\u5ba2\u6808";
            case 72: return "\u6e05\u6668\u51fa\u95e8";
            case 73: return "\u6e05\u6668\u51fa\u95e8";
            case 74: return "\u4e34\u5b89\u5bfb\u8e2a";
            case 75: return "\u4e34\u5b89\u5bfb\u8e2a";
            case 76: return "\u4e34\u5b89\u5bfb\u8e2a";
            case 77: return "\u4e34\u5b89\u5ba2\u6808";
            case 78: return "\u897f\u6e56\u5973\u9b3c";
            case 79: return "\u5927\u95e8\u7259";
            case 80: return "\u5927\u95e8\u7259";
            case 81: return "\u62db\u96fe";
            case 82: return "\u8fd4\u56de\u5ba2\u6808";
            case 83: return "\u524d\u5f80\u897f\u6e56";
            case 84: return "\u524d\u5f80\u897f\u6e56";
            case 85: return "\u524d\u5f80\u897f\u6e56";
            case 86: return "\u524d\u5f80\u897f\u6e56";
            case 87: return "\u897f\u6e56\u6df1\u5904";
            case 88: return "\u897f\u6e56\u6df1\u5904";
            case 89: return "\u8fd4\u56de\u5cb8\u8fb9";
            case 90: return "\u8fd4\u56de\u5cb8\u8fb9";
            case 91: return "\u8fd4\u56de\u5cb8\u8fb9";
            case 92: return "\u524d\u5f80\u540e\u5385";
            case 93: return "\u524d\u5f80\u7ec8\u5357\u5c71";
            case 94: return "\u524d\u5f80\u7ec8\u5357\u5c71";
            case 95: return "\u524d\u5f80\u7ec8\u5357\u5c71";
            case 96: return "\u524d\u5f80\u7ec8\u5357\u5c71";
            case 97: return "\u53e4\u5893\u540e\u95e8";
            // Reached for any progress with no case, so the main row still gets a non-null label.
            default: return "\u7a7a";
        }
    }

    /**
     * 获取任务标题
     * 
     * @param questId 任务ID
     * @return 任务标题
     */
    public String getTitle(int questId) {
        // questId must name a non-empty row of questData. Element 0 is the quest name.
        return questData[questId][0];
    }

    /**
     * 获取主线任务描述
     * 
     * @param progress 主线进度
     * @return 任务描述文本
     */
    public String getDescription(int progress) {
        // Keyed by the same main-progress values as getButtonLabel; showDetail joins the two
        // results as label + ":" + description. Neighbouring values often return identical text,
        // e.g. 5, 6 and 7 all share one sentence.
        switch (progress) {
            case 5: return "\u53bb\u9ed1\u6728\u5d16\u4e1c\u9762\u7684\u7ee3\u5e84\u8d2d\u4e70\u8d3f\u8d42\u6559\u4e3b\u7684\u6781\u54c1\u80ed\u8102\u3002";
            case 6: return "\u53bb\u9ed1\u6728\u5d16\u4e1c\u9762\u7684\u7ee3\u5e84\u8d2d\u4e70\u8d3f\u8d42\u6559\u4e3b\u7684\u6781\u54c1\u80ed\u8102\u3002";
            case 7: return "\u53bb\u9ed1\u6728\u5d16\u4e1c\u9762\u7684\u7ee3\u5e84\u8d2d\u4e70\u8d3f\u8d42\u6559\u4e3b\u7684\u6781\u54c1\u80ed\u8102\u3002";
            case 8: return "\u53d7\u7ee3\u5e84\u8001\u677f\u8001\u677f\u7684\u59d4\u6258\uff0c\u5230\u9ed1\u6728\u5d16\u5357\u9762\u7684\u5341\u91cc\u5761\u770b\u770b\u80ed\u8102\u4e3a\u4ec0\u4e48\u8fd8\u6ca1\u5230\u3002";
            case 9: return "\u53d7\u7ee3\u5e84\u8001\u677f\u8001\u677f\u7684\u59d4\u6258\uff0c\u5230\u9ed1\u6728\u5d16\u5357\u9762\u7684\u5341\u91cc\u5761\u770b\u770b\u80ed\u8102\u4e3a\u4ec0\u4e48\u8fd8\u6ca1\u5230\u3002";
            case 10: return "\u65f6\u5019\u4e5f\u4e0d\u65e9\u4e86\uff0c\u518d\u4e0d\u56de\u9ed1\u6728\u5d16\uff0c\u60f9\u6012\u6559\u4e3b\u5c31\u8981\u62c5\u5fc3\u65ad\u5b50\u7edd\u5b59\u526a\u4e86\uff01";
            case 11: return "\u65f6\u5019\u4e5f\u4e0d\u65e9\u4e86\uff0c\u518d\u4e0d\u56de\u9ed1\u6728\u5d16\uff0c\u60f9\u6012\u6559\u4e3b\u5c31\u8981\u62c5\u5fc3\u65ad\u5b50\u7edd\u5b59\u526a\u4e86\uff01";
            case 12: return "\u65f6\u5019\u4e5f\u4e0d\u65e9\u4e86\uff0c\u518d\u4e0d\u56de\u9ed1\u6728\u5d16\uff0c\u60f9\u6012\u6559\u4e3b\u5c31\u8981\u62c5\u5fc3\u65ad\u5b50\u7edd\u5b59\u526a\u4e86\uff01";
            case 13: return "\u5f97\u5230\u5e08\u5144\u7684\u901a\u77e5\u8d76\u7d27\u53bb\u5927\u5385\uff0c\u597d\u50cf\u5fd8\u8bb0\u4e86\u4ec0\u4e48\uff1f\u7b97\u4e86\uff0c\u4e0d\u7ba1\u4e86\u3002";
            case 14: return "\u7adf\u7136\u88ab\u90a3\u7fa4\u6b7b\u4eba\u5996\u9677\u5bb3\u4e86\uff01\u5148\u53bb\u9ed1\u6728\u5d16\u4e1c\u9762\u7684\u7ee3\u5e84\u8d2d\u4e70\u4e9b\u80ed\u8102\uff0c\u4ee5\u540e\u5728\u5c71\u4e0b\u9047\u5230\u5e08\u5144\u4e5f\u597d\u8d3f\u8d42\u3002";
            case 15: return "\u7adf\u7136\u88ab\u90a3\u7fa4\u6b7b\u4eba\u5996\u9677\u5bb3\u4e86\uff01\u5148\u53bb\u9ed1\u6728\u5d16\u4e1c\u9762\u7684\u7ee3\u5e84\u8d2d\u4e70\u4e9b\u80ed\u8102\uff0c\u4ee5\u540e\u5728\u5c71\u4e0b\u9047\u5230\u5e08\u5144\u4e5f\u597d\u8d3f\u8d42\u3002";
            case 16: return "\u8fde\u8001\u677f\u4e5f\u6ca6\u9677\u4e86\u5417\uff01\uff01\u8fd8\u662f\u8d76\u7d27\u79bb\u5f00\u8fd9\u4e2a\u9b3c\u5730\u65b9\u5427\uff01\u4ece\u9ed1\u6728\u5d16\u4e1c\u8fb9\u5c31\u662f\u901a\u5f80\u8944\u9633\u7684\u8def\u4e86\u3002";
            case 25: return "\u6ca1\u60f3\u5230\u7adf\u7136\u53ef\u4ee5\u548c\u6551\u547d\u6069\u4eba\u540c\u884c\uff0c\u4e00\u5b9a\u8981\u597d\u597d\u628a\u63e1\u673a\u4f1a\u6293\u4f4f\u7f8e\u4eba\u5fc3\uff01\u987a\u7740\u8def\u8d70\u5c31\u662f\u8944\u9633\u4e86\u3002";
            case 26: return "\u6ca1\u60f3\u5230\u7adf\u7136\u53ef\u4ee5\u548c\u6551\u547d\u6069\u4eba\u540c\u884c\uff0c\u4e00\u5b9a\u8981\u597d\u597d\u628a\u63e1\u673a\u4f1a\u6293\u4f4f\u7f8e\u4eba\u5fc3\uff01\u987a\u7740\u8def\u8d70\u5c31\u662f\u8944\u9633\u4e86\u3002";
            case 27: return "\u542c\u8bf4\u5ba2\u6808\u60c5\u62a5\u591a\uff0c\u5148\u53bb\u5ba2\u6808\u67e5\u63a2\u67e5\u63a2\u3002";
            case 28: return "\u4e0d\u77e5\u4e0d\u89c9\u559d\u591a\u4e86\uff0c\u6b23\u51dd\u4e5f\u8be5\u56de\u6765\u4e86\uff0c\u5c31\u5230\u5ba2\u6808\u95e8\u53e3\u63a5\u5979\u5427\u3002";
            case 29: return "\u8fd9\u63d0\u81c0\u626d\u8170\u7684\u65b9\u5f0f\u600e\u4e48\u8fd9\u4e48\u719f\u6089\uff0c\u8ddf\u4e0a\u53bb\u770b\u770b\uff0c\u4ed6\u4eec\u5f80\u57ce\u5357\u8d70\u4e86\u3002";
            case 30: return "\u8fd9\u63d0\u81c0\u626d\u8170\u7684\u65b9\u5f0f\u600e\u4e48\u8fd9\u4e48\u719f\u6089\uff0c\u8ddf\u4e0a\u53bb\u770b\u770b\uff0c\u4ed6\u4eec\u5f80\u57ce\u5357\u8d70\u4e86\u3002";
            case 31: return "\u6ca1\u60f3\u5230\u7adf\u7136\u6551\u4e86\u8fd9\u4e2a\u6076\u5a46\u5a18\u3002\u6b23\u51dd\u4e5f\u88ab\u8fd9\u4e9b\u4eba\u5996\u6293\u4f4f\u4e86\uff0c\u8d76\u7d27\u53bb\u90ed\u5e9c\u6551\u5979\uff01\u90ed\u5e9c\u5c31\u5728\u8944\u9633\u57ce\u5317\u3002";
            case 32: return "\u542c\u90ed\u8317\u97f5\u8bf4\u4eba\u53ef\u80fd\u5173\u62bc\u5728\u5730\u7262\u91cc\u3002\u53bb\u5730\u7262\u6551\u4eba\u3002\u5730\u7262\u5c31\u5728\u897f\u5317\u7684\u5c0f\u5c4b\u91cc\u3002";
            case 33: return "\u542c\u90ed\u8317\u97f5\u8bf4\u4eba\u53ef\u80fd\u5173\u62bc\u5728\u5730\u7262\u91cc\u3002\u53bb\u5730\u7262\u6551\u4eba\u3002\u5730\u7262\u5c31\u5728\u897f\u5317\u7684\u5c0f\u5c4b\u91cc\u3002";
            case 34: return "\u5728\u623f\u95f4\u5f85\u5f97\u4e5f\u65e0\u804a\uff0c\u51fa\u53bb\u8f6c\u8f6c\u5427\u3002";
            case 35: return "\u5728\u623f\u95f4\u5f85\u5f97\u4e5f\u65e0\u804a\uff0c\u51fa\u53bb\u8f6c\u8f6c\u5427\u3002";
            case 36: return "\u5728\u623f\u95f4\u5f85\u5f97\u4e5f\u65e0\u804a\uff0c\u51fa\u53bb\u8f6c\u8f6c\u5427\u3002";
            case 37: return "\u6ca1\u60f3\u5230\u6709\u671d\u4e00\u65e5\u4f1a\u88ab\u79f0\u4e3a\u5c11\u4fa0\uff01\u5317\u8fb9\u7684\u4e3b\u5c4b\u5c31\u662f\u540e\u5385\u4e86\uff0c\u53bb\u770b\u770b\u53bb\u3002";
            case 38: return "\u90ed\u5927\u4fa0\u8ddf\u7740\u795e\u79d8\u7684\u9ed1\u8863\u4eba\u8d70\u4e86\uff0c\u8d76\u7d27\u8ffd\u4e0a\u53bb\uff01";
            case 39: return "\u90ed\u5927\u4fa0\u8ddf\u7740\u795e\u79d8\u7684\u9ed1\u8863\u4eba\u8d70\u4e86\uff0c\u8d76\u7d27\u8ffd\u4e0a\u53bb\uff01";
            case 40: return "\u90ed\u5927\u4fa0\u8ddf\u7740\u795e\u79d8\u7684\u9ed1\u8863\u4eba\u8d70\u4e86\uff0c\u8d76\u7d27\u8ffd\u4e0a\u53bb\uff01";
            case 41: return "\u90ed\u5927\u4fa0\u8ddf\u7740\u795e\u79d8\u7684\u9ed1\u8863\u4eba\u8d70\u4e86\uff0c\u8d76\u7d27\u8ffd\u4e0a\u53bb\uff01";
            case 42: return "\u8ddf\u90ed\u5927\u4fa0\u8c08\u5b8c\u8bdd\u5c31\u79bb\u5f00\u5427\uff0c\u4e0d\u8981\u5f71\u54cd\u4ed6\u4f11\u606f\u3002";
            case 43: return "\u90a3\u6076\u5a46\u5a18\u603b\u7b97\u79bb\u5f00\u4e86\uff0c\u53bb\u627e\u6b23\u51dd\u8c08\u8c08\u8bdd\uff0c\u5979\u597d\u50cf\u5728\u90ed\u5e9c\u7684\u897f\u5357\u8fb9\u4e0a\u3002";
            case 44: return "\u63a5\u53d7\u90ed\u5927\u4fa0\u7684\u59d4\u6258\uff0c\u524d\u5f80\u5143\u5927\u90fd\u3002\u8944\u9633\u4e1c\u9762\u6709\u901a\u5f80\u5143\u5927\u90fd\u7684\u8def\u3002";
            case 45: return "\u63a5\u53d7\u90ed\u5927\u4fa0\u7684\u59d4\u6258\uff0c\u524d\u5f80\u5143\u5927\u90fd\u3002\u8944\u9633\u4e1c\u9762\u6709\u901a\u5f80\u5143\u5927\u90fd\u7684\u8def\u3002";
            case 46: return "\u63a5\u53d7\u90ed\u5927\u4fa0\u7684\u59d4\u6258\uff0c\u524d\u5f80\u5143\u5927\u90fd\u3002\u8944\u9633\u4e1c\u9762\u6709\u901a\u5f80\u5143\u5927\u90fd\u7684\u8def\u3002";
            case 47: return "\u63a5\u53d7\u90ed\u5927\u4fa0\u7684\u59d4\u6258\uff0c\u524d\u5f80\u5143\u5927\u90fd\u3002\u8944\u9633\u4e1c\u9762\u6709\u901a\u5f80\u5143\u5927\u90fd\u7684\u8def\u3002";
            case 48: return "\u4e00\u8f6c\u5934\u90ed\u8317\u97f5\u8fd9\u4e2b\u5934\u5c31\u4e0d\u89c1\u4e86\uff0c\u4e5f\u8bb8\u662f\u5148\u8d70\u4e86\uff0c\u8d76\u7d27\u627e\u627e\u5979\u5427\u3002";
            case 49: return "\u8fd9\u6837\u627e\u4e0d\u662f\u529e\u6cd5\uff0c\u548c\u6b23\u51dd\u5546\u8bae\u5206\u5934\u5bfb\u627e\uff0c\u81ea\u5df1\u5148\u5f80\u5317\u627e\u3002";
            case 50: return "\u81ed\u4e2b\u5934\u626d\u4f24\u4e86\u811a\uff0c\u53ea\u80fd\u80cc\u7740\u548c\u6b23\u51dd\u6c47\u5408\u4e86\u3002\u6c47\u5408\u70b9\u5c31\u5728\u4e1c\u8fb9\u7684\u5c94\u9053\u3002";
            case 60: return "\u987a\u7740\u5927\u8def\u7ee7\u7eed\u524d\u5f80\u5143\u5927\u90fd\u3002";
            case 61: return "\u6765\u5230\u4e86\u5143\u5927\u90fd\uff0c\u5148\u53bb\u7687\u5bab\u67e5\u63a2\u3002";
            case 62: return "\u8fd8\u6ca1\u5230\u7687\u5bab\u5c31\u88ab\u62e6\u4e0b\u6765\u4e86\uff0c\u5148\u56de\u5ba2\u6808\u518d\u5546\u8bae\u5427\u3002";
            case 63: return "\u90a3\u4e9b\u5947\u602a\u7684\u6c5f\u6e56\u4e2d\u4eba\u4f3c\u4e4e\u8981\u505a\u4ec0\u4e48\u6740\u4eba\u653e\u706b\u7684\u4e8b\u60c5\u3002\u8eab\u4e3a\u4e00\u4ee3\u8c6a\u4fa0\uff0c\u524d\u5f80\u5317\u90ca\u6551\u4eba\u3002";
            case 64: return "\u90a3\u4e9b\u5947\u602a\u7684\u6c5f\u6e56\u4e2d\u4eba\u4f3c\u4e4e\u8981\u505a\u4ec0\u4e48\u6740\u4eba\u653e\u706b\u7684\u4e8b\u60c5\u3002\u8eab\u4e3a\u4e00\u4ee3\u8c6a\u4fa0\uff0c\u524d\u5f80\u5317\u90ca\u6551\u4eba\u3002";
            case 65: return "\u90a3\u4e9b\u5947\u602a\u7684\u6c5f\u6e56\u4e2d\u4eba\u4f3c\u4e4e\u8981\u505a\u4ec0\u4e48\u6740\u4eba\u653e\u706b\u7684\u4e8b\u60c5\u3002\u8eab\u4e3a\u4e00\u4ee3\u8c6a\u4fa0\uff0c\u524d\u5f80\u5317\u90ca\u6551\u4eba\u3002";
            case 66: return "\u548c\u7687\u592a\u5b59\u94c1\u7a46\u8033\u7ea6\u5b9a\uff0c\u524d\u5f80\u5143\u5927\u90fd\u4e1c\u8fb9\u7684\u5c71\u4e0a\u6d88\u706d\u5168\u771f\u53db\u8d3c\u3002";
            case 67: return "\u548c\u7687\u592a\u5b59\u94c1\u7a46\u8033\u7ea6\u5b9a\uff0c\u524d\u5f80\u5143\u5927\u90fd\u4e1c\u8fb9\u7684\u5c71\u4e0a\u6d88\u706d\u5168\u771f\u53db\u8d3c\u3002";
            case 68: return "\u548c\u7687\u592a\u5b59\u94c1\u7a46\u8033\u7ea6\u5b9a\uff0c\u524d\u5f80\u5143\u5927\u90fd\u4e1c\u8fb9\u7684\u5c71\u4e0a\u6d88\u706d\u5168\u771f\u53db\u8d3c\u3002";
            case 69: return "\u65e2\u7136\u529d\u8d70\u4e86\u5168\u771f\u6d3e\u7684\u4eba\uff0c\u5c31\u8fd4\u56de\u5ba2\u6808\u627e\u94c1\u7a46\u8033\u5427\u3002";
            case 70: return "\u65e2\u7136\u529d\u8d70\u4e86\u5168\u771f\u6d3e\u7684\u4eba\uff0c\u5c31\u8fd4\u56de\u5ba2\u6808\u627e\u94c1\u7a46\u8033\u5427\u3002";
            case 71: return "\u65e2\u7136\u529d\u8d70\u4e86\u5168\u771f\u6d3e\u7684\u4eba\uff0c\u5c31\u8fd4\u56de\u5ba2\u6808\u627e\u94c1\u7a46\u8033\u5427\u3002";
            case 72: return "\u4e00\u591c\u90fd\u6ca1\u7761\u597d\uff0c\u5148\u51fa\u95e8\u6563\u6563\u5fc3\u5427\u3002";
            case 73: return "\u4e00\u591c\u90fd\u6ca1\u7761\u597d\uff0c\u5148\u51fa\u95e8\u6563\u6563\u5fc3\u5427\u3002";
            case 74: return "\u6b23\u51dd\u7adf\u7136\u8fd9\u4e48\u8d70\u4e86\uff0c\u5979\u4e00\u5b9a\u5728\u4e34\u5b89\uff0c\u53bb\u4e34\u5b89\u627e\u5979\u3002\u4e34\u5b89\u7684\u9053\u8def\u5c31\u5728\u5143\u5927\u90fd\u5357\u90ca\u7684\u4e1c\u9762\u3002";
            case 75: return "\u6b23\u51dd\u7adf\u7136\u8fd9\u4e48\u8d70\u4e86\uff0c\u5979\u4e00\u5b9a\u5728\u4e34\u5b89\uff0c\u53bb\u4e34\u5b89\u627e\u5979\u3002\u4e34\u5b89\u7684\u9053\u8def\u5c31\u5728\u5143\u5927\u90fd\u5357\u90ca\u7684\u4e1c\u9762\u3002";
            case 76: return "\u6b23\u51dd\u7adf\u7136\u8fd9\u4e48\u8d70\u4e86\uff0c\u5979\u4e00\u5b9a\u5728\u4e34\u5b89\uff0c\u53bb\u4e34\u5b89\u627e\u5979\u3002\u4e34\u5b89\u7684\u9053\u8def\u5c31\u5728\u5143\u5927\u90fd\u5357\u90ca\u7684\u4e1c\u9762\u3002";
            case 77: return "\u5148\u53bb\u5ba2\u6808\u8be2\u95ee\u4e0b\u6b23\u51dd\u7684\u8e2a\u5f71\u3002";
            case 78: return "\u4e5f\u8bb8\u5ba2\u6808\u8001\u677f\u8bf4\u7684\u897f\u6e56\u5973\u9b3c\u5c31\u662f\u6b23\u51dd\uff0c\u5148\u53bb\u897f\u6e56\u770b\u770b\u3002\u897f\u6e56\u5728\u4e34\u5b89\u7684\u5357\u9762\u3002";
            case 79: return "\u53bb\u627e\u53ef\u4ee5\u62db\u96fe\u7684\u6750\u6599\uff0c\u738b\u4e8c\u9ebb\u5b50\u7684\u5927\u95e8\u7259\uff0c\u636e\u8bf4\u738b\u4e8c\u9ebb\u5b50\u7ecf\u5e38\u5728\u4e34\u5b89\u5317\u9762\u7684\u8fd0\u6cb3\u6cbf\u5cb8\u95f2\u6643\u3002";
            case 80: return "\u53bb\u627e\u53ef\u4ee5\u62db\u96fe\u7684\u6750\u6599\uff0c\u738b\u4e8c\u9ebb\u5b50\u7684\u5927\u95e8\u7259\uff0c\u636e\u8bf4\u738b\u4e8c\u9ebb\u5b50\u7ecf\u5e38\u5728\u4e34\u5b89\u5317\u9762\u7684\u8fd0\u6cb3\u6cbf\u5cb8\u95f2\u6643\u3002";
            case 81: return "\u5f97\u5230\u4e86\u5927\u95e8\u7259\uff0c\u8d76\u7d27\u56de\u897f\u6e56\u8ba9\u8001\u7fc1\u62db\u96fe\u5427\u3002";
            case 82: return "\u542c\u8bf4\u96fe\u6c14\u7b2c\u4e8c\u5929\u65e9\u4e0a\u624d\u4f1a\u6709\uff0c\u5148\u56de\u5ba2\u6808\u4f11\u606f\u3002";
            case 83: return "\u6e05\u6668\uff0c\u4e0d\u8981\u803d\u8bef\uff0c\u524d\u5f80\u897f\u6e56\u3002";
            case 84: return "\u6e05\u6668\uff0c\u4e0d\u8981\u803d\u8bef\uff0c\u524d\u5f80\u897f\u6e56\u3002";
            case 85: return "\u6e05\u6668\uff0c\u4e0d\u8981\u803d\u8bef\uff0c\u524d\u5f80\u897f\u6e56\u3002";
            case 86: return "\u6e05\u6668\uff0c\u4e0d\u8981\u803d\u8bef\uff0c\u524d\u5f80\u897f\u6e56\u3002";
            case 87: return "\u83b2\u53f6\u81ea\u7136\u8fde\u6210\u4e86\u9053\u8def\uff0c\u770b\u6765\u6ca1\u6709\u731c\u9519\u4e86\uff0c\u987a\u7740\u83b2\u53f6\u5f80\u897f\u6e56\u6df1\u5904\u8d70\u5427\u3002";
            case 88: return "\u83b2\u53f6\u81ea\u7136\u8fde\u6210\u4e86\u9053\u8def\uff0c\u770b\u6765\u6ca1\u6709\u731c\u9519\u4e86\uff0c\u987a\u7740\u83b2\u53f6\u5f80\u897f\u6e56\u6df1\u5904\u8d70\u5427\u3002";
            case 89: return "\u5f97\u5230\u4e86\u9053\u5fb7\u7ecf\uff0c\u4e5f\u627e\u5230\u4e86\u6b23\u51dd\uff0c\u8fd4\u56de\u5cb8\u8fb9\u5427\u3002";
            case 90: return "\u5f97\u5230\u4e86\u9053\u5fb7\u7ecf\uff0c\u4e5f\u627e\u5230\u4e86\u6b23\u51dd\uff0c\u8fd4\u56de\u5cb8\u8fb9\u5427\u3002";
            case 91: return "\u5f97\u5230\u4e86\u9053\u5fb7\u7ecf\uff0c\u4e5f\u627e\u5230\u4e86\u6b23\u51dd\uff0c\u8fd4\u56de\u5cb8\u8fb9\u5427\u3002";
            case 92: return "\u4e0e\u6b23\u51dd\u4e00\u8d77\u4fee\u4e60\u4e86\u53cc\u4fee\uff0c\u6b66\u529f\u5927\u8fdb\uff0c\u5148\u53bb\u540e\u5385\u89c1\u90ed\u7834\u864f\u3002";
            case 93: return "\u542c\u8bf4\u6559\u4e3b\u53bb\u7ec8\u5357\u5c71\u4e86\uff0c\u7ecf\u4e66\u4e00\u5b9a\u5728\u90a3\u91cc\uff0c\u524d\u5f80\u7ec8\u5357\u5c71\uff0c\u8d76\u5728\u6559\u4e3b\u524d\u9762\u62ff\u5230\u7ecf\u4e66\uff0c\u7ec8\u5357\u5c71\u5c31\u5728\u8944\u9633\u897f\u8fb9\u3002";
            case 94: return "\u542c\u8bf4\u6559\u4e3b\u53bb\u7ec8\u5357\u5c71\u4e86\uff0c\u7ecf\u4e66\u4e00\u5b9a\u5728\u90a3\u91cc\uff0c\u524d\u5f80\u7ec8\u5357\u5c71\uff0c\u8d76\u5728\u6559\u4e3b\u524d\u9762\u62ff\u5230\u7ecf\u4e66\uff0c\u7ec8\u5357\u5c71\u5c31\u5728\u8944\u9633\u897f\u8fb9\u3002";
            case 95: return "\u542c\u8bf4\u6559\u4e3b\u53bb\u7ec8\u5357\u5c71\u4e86\uff0c\u7ecf\u4e66\u4e00\u5b9a\u5728\u90a3\u91cc\uff0c\u524d\u5f80\u7ec8\u5357\u5c71\uff0c\u8d76\u5728\u6559\u4e3b\u524d\u9762\u62ff\u5230\u7ecf\u4e66\uff0c\u7ec8\u5357\u5c71\u5c31\u5728\u8944\u9633\u897f\u8fb9\u3002";
            case 96: return "\u542c\u8bf4\u6559\u4e3b\u53bb\u7ec8\u5357\u5c71\u4e86\uff0c\u7ecf\u4e66\u4e00\u5b9a\u5728\u90a3\u91cc\uff0c\u524d\u5f80\u7ec8\u5357\u5c71\uff0c\u8d76\u5728\u6559\u4e3b\u524d\u9762\u62ff\u5230\u7ecf\u4e66\uff0c\u7ec8\u5357\u5c71\u5c31\u5728\u8944\u9633\u897f\u8fb9\u3002";
            case 97: return "\u6309\u7167\u6b23\u51dd\u6307\u8def\uff0c\u5148\u53bb\u53e4\u5893\u540e\u95e8\u67e5\u63a2\u3002";
            // Returned for the same gaps as getButtonLabel's default, so both halves of the detail
            // line fall back together.
            default: return "\u7a7a";
        }
    }

    /**
     * 获取任务条目
     * 
     * @param questId 任务ID
     * @param column 条目列索引
     * @return 条目文本
     */
    public String getEntry(int questId, int column) {
        // There is no bounds check: column must be below the row's length. Rows differ in size,
        // e.g. row 5 has three descriptions after its name while row 7 has one, so the valid range
        // depends on the quest.
        return questData[questId][column];
    }

    /**
     * paint and draw are interchangeable entry points; paint simply forwards.
     */
    public void paint(Graphics g) {
        draw(g);
    }

    /**
     * Always draws the panel, tab bar and inner outline in that order, so the state-specific
     * content is layered on top of them.
     */
    public void draw(Graphics g) {
        // 绘制面板和选项卡
        UiRenderer.drawPanel(g, offsetX, offsetY, panelWidth, panelHeight);
        // The last argument tells the tab bar whether it has focus, which is true only in state 0.
        UiRenderer.drawTabBar(g, offsetX, offsetY, ScreenManager.currentIndex,
                state == 0);
        // Inner box starts 32 px below the panel top and is 56 px shorter than the panel (152 px
        // for a 208 px panel); the scroll bar below uses the same top and height so the two line
        // up.
        UiRenderer.drawRoundOutline(g, offsetX + 4, offsetY + 32,
                panelWidth - 8, panelHeight - 56);

        // 根据状态绘制不同内容
        switch (state) {
            // States 0 and 1 both show the list. drawOptionList only highlights a row when state
            // is not 0, so in the tab state the list is visible but shows no selection.
            case 0: // 选项卡状态
            case 1: // 任务列表状态
                view.draw(g);
                // The bar's x is offsetX + 176 - 14 = 234 with the default layout, inside the
                // right edge of the outline; its thumb comes from the view's current page and page
                // count.
                UiRenderer.drawScrollBar(g, offsetX + panelWidth - 7 * 2, offsetY + 32, panelHeight - 56,
			view.getCurrentPage(), view.getPageCount());
                break;
            case 2: // 任务详情状态
                // Text starts 10 px in and 45 px down, is limited to panelHeight - 100 = 108 px of
                // height, and is drawn in the same dark colour used for list text.
                Alerts.drawText(g, alert, offsetX + 10, offsetY + 45,
                        panelHeight - 100, 0x2c3e7e);
                break;
        }
    }

    public void open() {
        // Always opens on the tab bar, whatever state the panel was closed in.
        state = 0;
        // buildMenu has to run before setRows because it replaces questLabels[0] with the rows
        // that setRows is about to hand to the view.
        buildMenu();
        // Row spacing is twice the font height (fontHeight << 1); the list origin is 15 px right
        // and 40 px down from the panel corner, i.e. (87, 56) with the default layout.
        view.setRows(questLabels, offsetX + 15, offsetY + 40, 100, 150, GameUtil.fontHeight << 1);
    }

    /**
     * 构建任务菜单
     * 
     * 第一项为主线任务，其后为进度满足条件的支线任务
     */
    public void buildMenu() {
        // Two passes over the grid: the first counts the rows that qualify so the arrays can be
        // sized exactly, and the second fills them using the same test.
        int n = 0;
        // The grid is read as one progress value per quest, indexed by the same number as the
        // questData row.
        int progress[] = PlayerData.getInstance().getGrid();
        // Scans slots 0–12, which matches the 13 rows of questData, so the grid must hold at least
        // 13 entries.
        for (int i = 0; i < 13; i++) {
            // A slot qualifies when it is non-zero and its last decimal digit is not a multiple of
            // 4. For example, 5 → 5 % 4 = 1 is listed, 4 and 14 → 4 % 4 = 0 are skipped, 12 → 2 is
            // listed, and 8 → 0 is skipped.
            if (progress[i] != 0 && progress[i] % 10 % 4 != 0) {
                n++;
            }
        }

        // One extra slot in both arrays for the main-progress row, which always sits at index 0;
        // with no qualifying side quests the menu still has one row.
        questIds = new int[n + 1];
        questLabels[0] = new String[n + 1];

        // Main progress is read from command slot 0, not from the grid; the same slot is read
        // again in showDetail.
        int mainProgress = PlayerData.getInstance().getCommandSlots()[0];
        // The main row's text is the short label for the current progress, not a quest name.
        questLabels[0][0] = this.getButtonLabel(mainProgress);

        // Side-quest rows start at 1, right after the main row, and keep grid order, so lower
        // quest numbers appear first.
        int index = 1;
        for (int i = 0; i < 13; i++) {
            if (progress[i] != 0 && progress[i] % 10 % 4 != 0) {
                // Only qualifying slots reach getTitle, so the title comes from element 0 of that
                // quest's row.
                questLabels[0][index] = getTitle(i);
                // Records the grid slot at the same index as its label; showDetail relies on this
                // pairing when it turns a selected row back into a quest number.
                questIds[index++] = i;
            }
        }
    }

    public void update() {
        // Read once per frame, before the state switch, so every branch sees the same key.
        int key = GameController.getCurrentKeyCode();

        switch (state) {
            case 0: // 选项卡状态
                // In the tab state, the special key or key code 8 moves focus into the list; any
                // other key is passed to ScreenManager, which receives the tab handling.
                if (GameController.isSpecialKeyPressed() || key == 8) {
                    enterDialog();
                } else {
                    // Passes the key on while in the tab state, so focus stays on the tab bar
                    // until the special key or key code 8 is pressed.
                    ScreenManager.handleKey(key);
                }
                break;
            case 1: // 任务列表状态
                // 特殊键：显示任务详情
                if (GameController.isSpecialKeyPressed()) {
                    // Returns straight away, so this frame neither passes the key to the list nor
                    // reaches the clear at the end.
                    showDetail();
                    return;
                }
                // 确认键：返回选项卡
                if (GameController.isConfirmKey()) {
                    // Confirm in the list goes back to the tab bar; input is cleared here because
                    // this path returns before the common clear at the end.
                    state = 0;
                    GameController.clearKeyInput();
                    return;
                }
                // Any other key goes to the list for paging and selection, then control falls
                // through into the detail-state check below; no break is present.
                view.handleKey(key);
                // 继续执行下一分支
            case 2: // 任务详情状态
                // In the detail state, confirm calls enterDialog, which clears the text and
                // returns to the list.
                if (GameController.isConfirmKey()) {
                    enterDialog(); // 返回任务列表
                }
                break;
        }

        // Clears input after states 0 and 2 and after the list's normal key path, so one press is
        // not handled again on the next frame.
        GameController.clearKeyInput();
    }

    /**
     * 显示任务详情
     * 
     * 构建任务描述文本并切换到详情状态
     */
    public void showDetail() {
        // The state is switched before the text is built; draw picks up the new alert on the next
        // paint.
        state = 2;
        // Resets the shared scroll offset of Alerts.drawText, so the new alert does not carry
        // over from the last one.
        Alerts.reset();
        // Progress is read fresh here rather than reused from buildMenu, so the column picked
        // below reflects the current grid.
        int progress[] = PlayerData.getInstance().getGrid();
        // Index 0 is the main row and 1..n are side quests, matching how buildMenu laid out
        // questLabels[0] and questIds.
        int selectedIndex = view.getSelectedIndex();

        // The main row shows label + ":" + description, both keyed by command slot 0; for progress
        // 5 that is the first label joined to the first description case.
        if (selectedIndex == 0) {
            // 显示主线进度信息
            alert = getButtonLabel(
                    PlayerData.getInstance().getCommandSlots()[0])
                    + ":"
                    + getDescription(PlayerData.getInstance()
                                    .getCommandSlots()[0]);
        } else {
            // 显示任务详细描述
            int id = questIds[selectedIndex];
            // The quest's own progress value is used directly as the column into its questData
            // row, since column 0 is the name. For quest 5 at progress 2, the detail shows the
            // name, ":" and the second description string.
            alert = getTitle(id) + ":" + getEntry(id, progress[id]);
        }
    }

    /**
     * 进入任务列表状态
     */
    public void enterDialog() {
        // Cleared so a stale detail text is not kept once the list is back in focus.
        alert = "";
        // Shared by two paths: the tab bar entering the list and the detail view returning to it.
        state = 1;
    }

    /**
     * 绘制选项列表
     * 
     * 逐行绘制任务列表的条目
     * 
     * @param g Graphics对象
     * @param x X坐标
     * @param y Y坐标
     * @param allEntries 所有条目
     * @param rowHeight 行距
     * @param selected 当前选中索引
     * @param anchor 文本锚点
     */
    public void drawOptionList(Graphics g, int x, int y, String[] allEntries, int rowHeight, int selected, int anchor) {
        // Draws every entry it is given, one button per entry, placed i * rowHeight below y; the
        // entries are whatever the caller passes in.
        for (int i = 0; i < allEntries.length; i++) {
            int shift; // 选中时的偏移
            int bgColor; // 背景颜色
            int textColor; // 字体颜色
            // A row is highlighted only when it is the selected one and focus is not on the tab
            // bar (state 0); the highlighted row also shifts 2 px right and down and swaps its
            // fill and text colours.
            if (i == selected && state != 0) {
                shift = 2;
                bgColor = 0xed6d6c;
                textColor = 0xffebc8;
            } else {
                shift = 0;
                bgColor = 0xffebc8;
                textColor = 0x2c3e7e;
            }

            // 绘制按钮背景
            g.setColor(0x2c3e7e);
            // The outer rounded rect, 138 px wide and 1.5 font heights tall, is filled in the dark
            // colour first; the lighter fill below starts two CJK character widths further right,
            // leaving a dark strip on the left for the marker.
            g.fillRoundRect(x + shift, y + i * rowHeight + shift,
                    134 + 4, GameUtil.fontHeight * 3 / 2, 10, 10);
            g.setColor(bgColor);
            // The inner fill is narrowed by the same two character widths so its right edge lines
            // up with the outer button at x + 138.
            g.fillRoundRect(x + GameUtil.cjkCharWidth * 2 + shift, y + i * rowHeight + shift,
                    134 + 4 - GameUtil.cjkCharWidth * 2, GameUtil.fontHeight * 3 / 2,
                    10, 10);

            // Entry 0 gets one marker glyph only while getCurrentPage() returns 1, and every other
            // row gets the other glyph. The intent is that the main-progress row, which buildMenu
            // puts first, is marked differently only on that page.
            String marker = (i == 0 && view.getCurrentPage() == 1) ? "\u4e3b" : "\u652f";
            g.setColor(0xffebc8);
            // The marker is drawn in the light colour over the dark strip, offset 4 px in and a
            // quarter character width down, and moves with the 2 px shift when the row is
            // selected.
            g.drawString(marker, x + 4 + shift, y + i * rowHeight + GameUtil.cjkCharWidth / 4 + shift, anchor);

            g.setColor(textColor);
            // Entry text starts just past the dark strip and uses the state-dependent colour
            // chosen above.
            g.drawString(allEntries[i], x + GameUtil.cjkCharWidth * 2 + shift + 4, y + shift + i * rowHeight + GameUtil.cjkCharWidth / 4, anchor);

            // 绘制边框
            g.setColor(0x2c3e7e);
            // The outline is drawn last, over both fills, using the same shifted geometry so the
            // border follows a selected row.
            g.drawRoundRect(x + shift,
                    y + i * rowHeight + shift, 134 + 4, GameUtil.fontHeight * 3 / 2, 10, 10);
            if (i == selected && state != 0) {
                // The icon is anchored to the outer corner of the selected button.
                UiRenderer.drawSpecialIcon(g, x + 134 + 4, y + i * rowHeight + GameUtil.fontHeight * 3 / 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Only allEntries, rowHeight and selected are used. The text is anchored LEFT|TOP, which the y
     * offsets in drawOptionList assume.
     */
    public void drawMenu(Graphics g, int x, int y, int width, String[] allEntries, String[] values, int[] icons, int rowHeight, int selected) {
        // The unused parameters are accepted only to fit the Handler method; every call forwards
        // the same fixed LEFT|TOP anchor.
        drawOptionList(g, x, y, allEntries, rowHeight, selected, Graphics.LEFT | Graphics.TOP);
    }
}
