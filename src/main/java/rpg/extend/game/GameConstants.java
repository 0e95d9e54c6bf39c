/*
 * Holds shared static tables for the game, and one lookup on top of them. saveSlotNames is
 * allocated with nine entries that start as null. characterNames pairs index by index with
 * characterIds 0 to 3. yesNoOptions puts "是" at index 0, so a dialog answer of 0 means yes.
 * getSceneType maps a map number to a scene type code.
 */
package rpg.extend.game;

/**
 * 游戏常量集中管理类
 */
public class GameConstants {

    // ==================== 存档栏名称 ====================

    /** 存档栏名称数组 */
    public static final String[] saveSlotNames=new String[9];

    // ==================== 角色名称 ====================

    /** 角色名称数组 */
    public static final String[] characterNames = {
        "任昊天",
        "杨欣凝",
        "郭茗韵",
        "妙如"
    };

    /** 角色ID数组 */
    public static final int[] characterIds = { 0, 1, 2, 3 };

    // ==================== 地图/场景名称 ====================

    /** 地图名称数组 */
    public static String[] placeNames = {
        "半边崖 ",
        "民房 ",
        "教主大厅 ",
        "黑木崖 ",
        "绣庄 ",
        "民居 ",
        "民居 ",
        "黑木崖山道 ",
        "十里坡",
        "黑木崖小径 ",
        "襄阳小径 ",
        "襄阳近郊 ",
        "襄阳南城",
        "客栈 ",
        "绣庄 ",
        "药店 ",
        "武器店 ",
        "郭宅 ",
        "后厅 ",
        "客房 ",
        "郭破虏房间 ",
        "地牢1 ",
        "地牢2",
        "地牢3 ",
        "地牢4 ",
        "襄阳东郊 ",
        "秦岭小道 ",
        "秦岭山道 ",
        "官道 ",
        "京城南郊 ",
        "元大都",
        "客栈",
        "绣庄",
        "药店",
        "武器店",
        "元大都民居 ",
        "京城北郊 ",
        "京城东郊",
        "全真山道",
        "全真小径 ",
        "全真道观 ",
        "京郊山道",
        "运河上段",
        "运河沿岸",
        "临安 ",
        "武器店",
        "药店",
        "绣庄",
        "客栈",
        "临安民居",
        "西湖 ",
        "西湖莲阵1 ",
        "西湖莲阵2 ",
        "皇家旧院 ",
        "襄阳西郊 ",
        "无名小路 ",
        "终南山下 ",
        "终南山道",
        "终南小径 ",
        "古墓后门",
        "重阳密室",
        "梦境",
        "临安民居",
        "元大都民居",
        "襄阳北城",
        "半边崖"
    };

    // ==================== 音乐文件路径 ====================

    /** 音乐文件路径数组 */
    public static final String[] midiPaths = {
        "/res/0.mid",
        "/res/1.mid",
        "/res/2.mid",
        "/res/3.mid",
        "/res/4.mid",
        "/res/5.mid",
        "/res/6.mid",
        "/res/g+.mid"
    };

    // ==================== 系统提示 ====================

    /** 是/否选项组 */
    public static final String[] yesNoOptions = {
        "是",
        "否"
    };

// 按地图编号返回场景类型
public static int getSceneType(int currentMap) {
          // The map number is turned into a code. The 29 listed numbers (1–6, 12–20, 30–35, 44–49,
          // 62 and 63) give 1, and 61 alone gives 4. For example, map 13 gives 1, 61 gives 4 and 7
          // gives 0.
          switch(currentMap){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 62:
            case 63:
            return 1;  
            case 61:
            return 4;  
            // Every other value gives 0, including negative numbers and numbers beyond the listed
            // cases.
            default :
            return 0;
          }
 }

}
