/*
 * Shows the briefing for stageId and moves on when the player confirms. stageId selects the title
 * and objective texts, and nextScreenId selects the screen that follows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 8, the stage briefing between level select and the war room: it shows the chosen stage
 * and its objectives, and any of -5, -6 or 5 leads on to screen nextScreenId.
 */
public final class BriefingScreen extends Screen {
    public static int stageId;
    public static int nextScreenId;

    public BriefingScreen(MapSaveData saveData) {
        super(saveData);
    }

    public final void onKey(int keyCode) {
        // Key 53 is the character code of the digit 5.
        if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
            this.gameScreen.setScreen(1, nextScreenId);
        }
    }

    public final void paint(Graphics g) {
        Backdrop.fill(g, 0);
        g.setFont(Fonts.font);
        g.setColor(0xF3F8F5);
        // The title counts stages from 1, so stageId 0 shows as 1.
        g.drawString("\u7b2c" + (stageId + 1) + "\u5173", Backdrop.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < Fonts.stageTexts[stageId].length; i++) {
            // Each objective gets a box three lines high, and the boxes step down by that same
            // height, so an objective longer than three lines is cut off.
            GameUtils.drawTextBox(g, 20, 80 + i * 3 * Fonts.lineHeight, 200, 3 * Fonts.lineHeight, Fonts.stageTexts[stageId][i]);
        }
        g.drawString("\u786e\u5b9a", 3, Backdrop.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }
}
