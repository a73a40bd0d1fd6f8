/*
 * Fixes the screen at 240 by 320 and fills it with a single colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The screen's size and its plain background.
 */
public final class Backdrop {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;

    /** Clears the whole screen to colour. */
    public static void fill(Graphics g, int colour) {
        // The clip is reset first so that a clip left by earlier drawing cannot cut the fill
        // short.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
}
