package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 3. Nothing leads to it; it shows a cleared screen.
 */
public final class MenuScreen extends Screen {
    public MenuScreen(MapSaveData saveData) {
        super(saveData);
    }

    public final void paint(Graphics g) {
        Backdrop.fill(g, 0);
    }
}
