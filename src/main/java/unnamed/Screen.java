/*
 * Base class for screens, with hooks that do nothing by default so each screen overrides only what
 * it needs. The constructor takes the owning canvas from the save data, and subclasses switch
 * screens through gameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen shown by the GameScreen canvas. The loading screen calls start, which runs init and
 * then onShow, so every screen has loaded its images before its first paint.
 */
public abstract class Screen {
    protected MapSaveData saveData;
    protected GameScreen gameScreen;

    public Screen(MapSaveData saveData) {
        this.saveData = saveData;
        // getOwner supplies the canvas that the subclasses' setScreen calls go to.
        this.gameScreen = saveData.getOwner();
    }

    public void setArg(int arg) {
    }

    public void init() {
    }

    public void start() {
        init();
        onShow();
    }

    public void onShow() {
    }

    /**
     * Loading steps this screen reports to the loading screen's progress bar.
     */
    public int getWork() {
        return 0;
    }

    public void finish() {
    }

    public void onKey(int keyCode) {
    }

    public void tick() {
    }

    public abstract void paint(Graphics g);

    public void release() {
    }

    public void onHide() {
    }
}
