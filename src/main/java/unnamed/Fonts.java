package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts and text layout figures shared by every screen, and each stage's objectives.
 */
public final class Fonts {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight() + 2;
    /** Height of the battle map view above the bottom bar. */
    public static final int viewHeight = Backdrop.screenHeight - BattleScreen.bottomHeight;
    /** Height of the bottom bar that battle hints sit above. */
    public static final int hintHeight = BattleScreen.bottomHeight;
}
