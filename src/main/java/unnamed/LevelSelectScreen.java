/*
 * Shows a map of nine levels, each with a flag, and a crosshair cursor that glides between them so
 * the player can pick a level and start it. onShow reads the highest stage from MapSaveData to
 * decide which levels are open. onKey changes selectedLevel and calls updateTarget, and each paint
 * moves cursorX/cursorY toward the target, setting currentLevel once the cursor arrives. While
 * currentLevel and selectedLevel differ, all keys are ignored unless a popup is visible, so the
 * pair acts as a lock during the glide. The images must be loaded by init before paint runs, and
 * release drops them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen
extends Screen
implements DialogListener {
    private Dialog popup = new Dialog();
    /**
     * Its length is the wrap bound for selectedLevel in onKey, and the index of each entry matches
     * the same index in mapPositions.
     */
    private String[] levelNames = new String[]{"\u73cd\u73e0\u6e2f\u6218\u5f79", "\u83f2\u5f8b\u5bbe\u4e4b\u6218", "\u5a01\u514b\u5c9b\u4e4b\u6218", "\u73ca\u745a\u6d77\u6218\u5f79", "\u74dc\u5c9b\u4e89\u593a\u6218", "\u4e2d\u9014\u5c9b\u6d77\u6218", "\u83b1\u7279\u6e7e\u4e4b\u6218", "\u7409\u749c\u5c9b\u6218\u5f79", "\u51b2\u7ef3\u5c9b\u6218\u5f79"};
    /**
     * Map point for each level. Flags are drawn with their top-left corner here, and the crosshair
     * is drawn at this point plus offsetX/offsetY.
     */
    private int[][] mapPositions = new int[][]{{216, 77}, {39, 163}, {114, 114}, {140, 195}, {113, 170}, {176, 65}, {54, 202}, {120, 87}, {81, 77}};
    /**
     * currentLevel is where the cursor rests and selectedLevel is where it is heading. The two
     * differ only while the cursor is moving.
     */
    private int currentLevel;
    private int selectedLevel;
    /**
     * Levels below this index are cleared, the level at this index is open, and levels above it
     * are locked. After the last level it can be greater than 8.
     */
    private int unlockedLevel = 0;
    private int cursorX = this.mapPositions[0][0];
    private int cursorY = this.mapPositions[0][1];
    private int targetX;
    private int targetY;
    private int offsetX = 3;
    private int offsetY = 17;
    private Image flagImage;
    private Image backgroundImage;
    private Image arrowImage;
    private Image mapImage;
    private Image titleImage;
    private Image lockImage;
    private Image selectBackImage;
    private Image menuWordImage;

    /**
     * flagImage holds three equal frames side by side, and state picks one of them. paint passes 2
     * for cleared levels, 1 for the open level and 0 for locked ones. Anchor 20 is TOP|LEFT.
     */
    private void drawFlagState(Graphics g, int level, int state) {
        int n = this.flagImage.getWidth() / 3;
        int n2 = this.flagImage.getHeight();
        GameUtils.drawRegion(g, this.mapPositions[level][0], this.mapPositions[level][1], this.flagImage, n * state, 0, n, n2, 20);
    }

    /**
     * The cursor is snapped to the resting level's point before the target is set, so every glide
     * starts exactly on a flag.
     */
    private void updateTarget() {
        this.cursorX = this.mapPositions[this.currentLevel][0];
        this.cursorY = this.mapPositions[this.currentLevel][1];
        this.targetX = this.mapPositions[this.selectedLevel][0];
        this.targetY = this.mapPositions[this.selectedLevel][1];
    }

    public final void onKey(int key) {
        if (this.popup.isVisible()) {
            this.popup.onKey(key);
            return;
        }
        if (this.selectedLevel != this.currentLevel) {
            return;
        }
        // On a locked level, key -6 does nothing, while 53 and -5 still reach the popup below.
        if (this.selectedLevel > this.unlockedLevel && key == -6) {
            return;
        }
        switch (key) {
            case 53: 
            case -6: 
            case -5: {
                if (this.selectedLevel > this.unlockedLevel) {
                    this.popup.showMessage("\u5f53\u524d\u5173\u5361\u672a\u6fc0\u6d3b", 4, this);
                    break;
                }
                ((BattleScreen)this.saveData.getScreen(5)).stageId = this.selectedLevel;
                BriefingScreen.stageId = this.selectedLevel;
                BriefingScreen.nextScreenId = 6;
                this.gameScreen.setScreen(1, 8);
                break;
            }
            case 54: 
            case -4: {
                // Wraps forward, so going right from level 8 gives 0.
                ++this.selectedLevel;
                if (this.selectedLevel >= this.levelNames.length) {
                    this.selectedLevel = 0;
                }
                break;
            }
            case 52: 
            case -3: {
                // Wraps backward, so going left from level 0 gives 8.
                --this.selectedLevel;
                if (this.selectedLevel >= 0) break;
                this.selectedLevel = this.levelNames.length - 1;
                break;
            }
            case -7: {
                this.gameScreen.setScreen(1, 4);
                break;
            }
        }
        // This runs for any key that passed the checks. If selectedLevel did not change, the
        // target equals the cursor and no glide starts.
        this.updateTarget();
    }

    public final void paint(Graphics g) {
        if (this.popup.isVisible()) {
            this.popup.paint(g);
            return;
        }
        Backdrop.fill(g, 0);
        g.drawImage(this.mapImage, 0, 24, 20);
        if (this.selectedLevel != this.currentLevel) {
            // Each frame covers a third of the remaining gap. For example, moving from 216 toward
            // 39 steps by -59 to 157, then by -39 to 118, and so on.
            this.cursorX += (this.targetX - this.cursorX) / 3;
            this.cursorY += (this.targetY - this.cursorY) / 3;
            // Integer division leaves a gap of 1 or 2 pixels that never closes, so the cursor
            // snaps once both axes are within 3 pixels. Until that snap, onKey ignores all
            // keys except those for a visible popup.
            if (this.targetX - this.cursorX <= 3 && this.targetX - this.cursorX >= -3 && this.targetY - this.cursorY <= 3 && this.targetY - this.cursorY >= -3) {
                this.currentLevel = this.selectedLevel;
                this.cursorX = this.mapPositions[this.selectedLevel][0];
                this.cursorY = this.mapPositions[this.selectedLevel][1];
            }
        }
        int n = this.cursorX + this.offsetX;
        int n2 = this.cursorY + this.offsetY;
        g.setColor(0xFFFFFF);
        g.fillRect(0, n2, 240, 1);
        g.fillRect(n, 25, 1, 320);
        // Flag states come from comparing each index with unlockedLevel. Once unlockedLevel passes
        // 8, every level shows the cleared frame.
        for (int i = 0; i < 9; ++i) {
            if (i < this.unlockedLevel) {
                this.drawFlagState(g, i, 2);
                continue;
            }
            if (i == this.unlockedLevel) {
                this.drawFlagState(g, i, 1);
                continue;
            }
            this.drawFlagState(g, i, 0);
        }
        // top and bottom borders, each followed by a mirrored copy to its right
        int height = this.backgroundImage.getHeight();
        int width = this.backgroundImage.getWidth();
        g.drawImage(this.backgroundImage, 0, 0, 20);
        int bottomY = Backdrop.screenHeight - height;
        GameUtils.drawRegion(g, this.backgroundImage, 0, 0, width, height, 2, width, 0, 20);
        g.drawImage(this.backgroundImage, 0, bottomY, 20);
        GameUtils.drawRegion(g, this.backgroundImage, 0, 0, width, height, 2, width, bottomY, 20);
        // Title centred at the top of the screen; anchor 17 is TOP|HCENTER.
        GameUtils.drawRegion(g, Backdrop.screenWidth >> 1, 7, this.titleImage, 0, 16, 57, 15, 17);
        int n3 = g.getFont().getHeight() >> 1;
        int n4 = this.arrowImage.getWidth();
        int n5 = this.arrowImage.getHeight() >> 1;
        // If selectBackImage failed to load, a solid bar is filled in its place.
        if (this.selectBackImage != null) {
            g.drawImage(this.selectBackImage, 0, 255, 20);
        } else {
            g.setColor(5400915);
            g.fillRect(0, 297 - BattleScreen.bottomHeight, 240, BattleScreen.bottomHeight);
        }
        // arrowImage holds two frames stacked vertically. The upper half is drawn at x 61 and the
        // lower half at x 168, both with anchor 6, VCENTER|LEFT.
        GameUtils.drawRegion(g, this.arrowImage, 0, 0, n4, n5, 0, 61, 282, 6);
        GameUtils.drawRegion(g, this.arrowImage, 0, n5, n4, n5, 0, 168, 282, 6);
        // A locked level is drawn in a different colour, with the lock image centred over the name
        // row.
        if (this.selectedLevel > this.unlockedLevel) {
            g.setColor(12238950);
            g.drawString(this.levelNames[this.selectedLevel], Backdrop.screenWidth >> 1, 284 - n3, 17);
            g.drawString("\u7b2c" + (this.selectedLevel + 1) + "\u5173", Backdrop.screenWidth >> 1, 266 - n3, 17);
            g.drawImage(this.lockImage, Backdrop.screenWidth >> 1, 278, 17);
        } else {
            g.setColor(0xFFFFFF);
            g.drawString("\u7b2c" + (this.selectedLevel + 1) + "\u5173", Backdrop.screenWidth >> 1, 266 - n3, 17);
            g.drawString(this.levelNames[this.selectedLevel], Backdrop.screenWidth >> 1, 284 - n3, 17);
        }
        // Anchor 40 is BOTTOM|RIGHT, which pins this label to the bottom-right corner.
        GameUtils.drawRegion(g, 237, 312, this.menuWordImage, 0, 30, 30, 15, 40);
        // The left label, anchored BOTTOM|LEFT, appears only when the selected level can be
        // started.
        if (this.selectedLevel <= this.unlockedLevel) {
            GameUtils.drawRegion(g, 3, 312, this.menuWordImage, 0, 105, 30, 15, 36);
        }
    }

    /**
     * Closing the popup needs no action here, because onKey simply stops forwarding keys once it
     * is hidden.
     */
    public final void onResult(int id, int result) {
    }

    public final int getScreenId() {
        return 5;
    }

    public final void onShow() {
        this.unlockedLevel = MapSaveData.getHighestStage();
        // A value above 8 means every level is cleared, so the cursor starts on the last level,
        // index 8.
        if (this.unlockedLevel > 8) {
            this.currentLevel = this.unlockedLevel - 1;
            this.selectedLevel = this.unlockedLevel - 1;
        } else {
            this.selectedLevel = this.unlockedLevel;
            this.currentLevel = this.unlockedLevel;
        }
        this.updateTarget();
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void init() {
        // All images load inside one try block, so an exception skips the remaining loads and
        // leaves those fields null. selectBackImage loads last and is the only image paint checks
        // for null.
        try {
            this.flagImage = GameUtils.loadImage("/main/battleFlag.png");
            this.backgroundImage = GameUtils.loadImage("/p2.png");
            this.arrowImage = GameUtils.loadImage("/main/arrow.png");
            this.mapImage = GameUtils.loadImage("/main/map.png");
            this.titleImage = GameUtils.loadImage("/titleword.png");
            this.menuWordImage = GameUtils.loadImage("/menu_word.png");
            this.lockImage = GameUtils.loadImage("/lock.png");
            this.selectBackImage = GameUtils.loadImage("/main/selectBack.png");
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * After this, init must run again before paint, which draws these images.
     */
    public final void release() {
        this.flagImage = null;
        this.backgroundImage = null;
        this.selectBackImage = null;
        this.arrowImage = null;
        this.mapImage = null;
        this.titleImage = null;
        this.menuWordImage = null;
        this.lockImage = null;
    }

    public LevelSelectScreen(MapSaveData ms) {
        super(ms);
    }
}
