/*
 * Holds the two system fonts, the line spacing and layout heights derived from them and from the
 * screen, and the objective texts for each stage. The briefing screen draws those texts by
 * stageId, so the array needs one entry per stage the game can select. drawTextBox and the
 * briefing boxes step by lineHeight.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts and text layout figures shared by every screen, and each stage's objectives.
 */
public final class Fonts {
    /**
     * Medium font for body text and titles; smallFont is the one the two-argument wrapText uses.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Two pixels of spacing are added below each line of the medium font.
     */
    public static final int lineHeight = font.getHeight() + 2;
    /** Height of the battle map view between the 25 px top bar and the bottom bar. */
    public static final int viewHeight = Backdrop.screenHeight - 25 - BattleScreen.bottomHeight;
    /** Height of the bottom bar that battle hints sit above. */
    public static final int hintHeight = BattleScreen.bottomHeight;
    /**
     * Per stage 0 to 8, its objectives in the order of BattleScreen's waveCleared flags. No text may
     * hold '#', which the objectives panel reads as a line break.
     */
    public static final String[][] stageTexts = {
        {"击毙第12波敌人。奖励：荣誉10。", "打退全部敌军。奖励：开启新战术。"},
        {"击毙第8波敌人。奖励：荣誉20。", "打退全部敌军。奖励：初始金钱+10。"},
        {"击毙第12波敌人。奖励：荣誉10。", "不让一名步兵突破防线。奖励：荣誉10。"},
        {"不让一架飞机突破防线。奖励：初始金钱+10。", "坚守过第20波。奖励：荣誉15。"},
        {"打退全部敌军。奖励：开启新战术。", "击毙第25波敌人。奖励：荣誉15。"},
        {"击毙第15波敌人。奖励：荣誉35，初始金钱+15。"},
        {"击毙第11波敌人。奖励：荣誉35。", "不让任何敌人突破防线。奖励：荣誉20。"},
        {"不让一架飞机突破防线。奖励：荣誉20。", "击毙第25波敌人。奖励：初始金钱+15。", "战斗结束时生命全满。奖励：荣誉20。"},
        {"击毙第20波敌人。奖励：荣誉10。", "打退全部敌军。奖励：荣誉15。", "战斗结束时金钱不少于100。奖励：荣誉40。"}
    };
}
