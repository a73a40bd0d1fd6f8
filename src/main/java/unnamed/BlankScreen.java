/*
 * A screen that paints only a black backdrop and overrides no key or tick handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 3. Nothing leads to it; it shows a cleared screen.
 */
public final class BlankScreen extends Screen {
    public BlankScreen(MapSaveData saveData) {
        super(saveData);
    }

    public final void paint(Graphics g) {
        Backdrop.fill(g, 0);
    }
}
