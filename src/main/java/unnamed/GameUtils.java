/*
 * Static helpers the screens share. Images are either loaded straight from the jar or kept in a
 * cache keyed by path until they are released. The drawing helpers forward to Graphics.drawRegion
 * after skipping empty input. The text helpers wrap and split strings for drawTextBox. The number
 * helpers share one random source that Bootstrap creates on first use.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: image loading and the shared image cache, region and digit drawing, text
 * wrapping and small number rules.
 */
public final class GameUtils {
    /** While set, pausing the MIDlet leaves the canvas running. */
    public static boolean keepAlive = false;
    public static boolean enabled = true;
    /**
     * Created lazily by Bootstrap.init; randomInt calls init first, so it is never null there.
     */
    static Random random;
    /**
     * Keyed by resource path; entries stay until releaseImage or releaseAll removes them.
     */
    private static Hashtable sharedImages = new Hashtable();

    /**
     * Loads an image from the jar; a missing or broken image throws, which stops the caller's
     * remaining loads.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // The IOException from createImage is rethrown unchecked, so callers need no try
            // block.
            throw new RuntimeException("cannot load " + path);
        }
    }

    /** Keeps an image that is already loaded, otherwise loads it. */
    public static Image loadImage(Image image, String path) {
        return image != null ? image : loadImage(path);
    }

    /** Loads an image once and shares it until releaseImage or releaseAll. */
    public static Image loadSharedImage(String path) {
        Image image = (Image) sharedImages.get(path);
        if (image == null) {
            image = loadImage(path);
            // Later calls with the same path return this same instance without reloading it.
            sharedImages.put(path, image);
        }
        return image;
    }

    public static void releaseImage(String path) {
        if (path != null) {
            sharedImages.remove(path);
        }
    }

    public static void releaseAll() {
        sharedImages.clear();
    }

    /** Draws the region (sx, sy, w, h) of img at (x, y) with the given anchor. */
    public static void drawRegion(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h, int anchor) {
        // A transform of 0 draws the region untransformed.
        drawRegion(g, img, sx, sy, w, h, 0, x, y, anchor);
    }

    /** Draws the region (sx, sy, w, h) of img transformed (a Sprite TRANS_ value), top left at (x, y). */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        drawRegion(g, img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // A null image or an empty size returns before Graphics is called.
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // An anchor of 0 stands for top left.
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * As drawRegion; unless keepClip is set, the clip is first opened to the whole screen.
     */
    public static void drawTransformedAnchored(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor, boolean keepClip) {
        if (!keepClip) {
            g.setClip(0, 0, Backdrop.screenWidth, Backdrop.screenHeight);
        }
        drawRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Draws the digits of text from a strip of ten glyphs stacked top to bottom, each w by h, from
     * (x, y) to the right. Other characters leave a gap.
     */
    public static void drawNumber(Graphics g, Image img, String text, int x, int y, int w, int h) {
        for (int i = 0; i < text.length(); i++) {
            // Example: "305" with w 8 draws the glyphs at rows 3*h, 0 and 5*h, placed at x, x+8
            // and x+16; a space still keeps its 8-pixel slot.
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                drawRegion(g, img, 0, digit * h, w, h, 0, x + i * w, y);
            }
        }
    }

    /**
     * Breaks text into lines no wider than width in font; '\n' and '$' end a line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A break character ends the current line even when that line is empty, so "a\n\nb"
            // gives "a", an empty line and "b"; '\r' is dropped.
            if (c == '\n' || c == '$') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                // A character that would overflow starts a new line, but never on an empty line,
                // so a single glyph wider than width still gets a line of its own.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        // A break at the very end adds no empty final line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrapText(String text, int width) {
        return wrapText(text, Fonts.smallFont, width);
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Every separator closes a part, so n separators always give n+1 parts, and adjacent
        // separators yield an empty part.
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Draws text wrapped to the box (x, y, w, h), one line every Fonts.lineHeight. */
    public static void drawTextBox(Graphics g, int x, int y, int w, int h, String text) {
        String[] lines = wrapText(text, Fonts.font, w);
        g.setFont(Fonts.font);
        // Lines that would cross the bottom of the box are dropped: with h equal to three line
        // heights, at most three lines show.
        for (int i = 0; i < lines.length && (i + 1) * Fonts.lineHeight <= h; i++) {
            g.drawString(lines[i], x, y + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawCenteredText(Graphics g, int x, int y, int w, String text) {
        // Centred on x + w/2: x 20 and w 200 centre the text at 120.
        g.drawString(text, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
    }

    /** A filled ellipse in fill with an outline and a smaller highlight in the upper half. */
    public static void fillEllipse(int x, int y, int w, int h, Graphics g, int outline, int fill, int highlight) {
        g.setColor(fill);
        // The fill goes first, the highlight next and the outline last, so the outline stays on
        // top. With w 40 and h 24 the highlight is 20 by 6 at (x+10, y+3).
        g.fillArc(x, y, w, h, 0, 360);
        g.setColor(highlight);
        g.fillArc(x + (w >> 2), y + (h >> 3), w >> 1, h >> 2, 0, 360);
        g.setColor(outline);
        g.drawArc(x, y, w, h, 0, 360);
    }

    /** A number from lo up to, not including, hi. */
    public static int randomInt(int lo, int hi) {
        Bootstrap.init();
        // The unsigned shift clears the sign bit, so the remainder is never negative: lo 5 and hi
        // 8 give 5, 6 or 7.
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    /** k different indices out of 0..n-1, in random order. */
    public static int[] pickRandom(int n, int k) {
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        // Partial Fisher–Yates shuffle: step i swaps an index picked from i up to n-1 into slot i,
        // so the first k slots hold distinct values. For n 5 and k 2, two swaps fill slots 0 and
        // 1.
        for (int i = 0; i < k; i++) {
            int j = randomInt(i, n);
            int t = all[i];
            all[i] = all[j];
            all[j] = t;
        }
        int[] picked = new int[k];
        System.arraycopy(all, 0, picked, 0, k);
        return picked;
    }

    public static int divide(int a, int b) {
        // Integer division truncates toward zero: divide(-7, 2) is -3.
        return a / b;
    }

    /** value raised (or, for a negative percent, lowered) by percent per cent. */
    public static int addBonus(int value, int percent) {
        // The bonus part is truncated: 15 at 10 per cent gives 15 + 1 = 16, and at -10 per cent
        // gives 14.
        return value + value * percent / 100;
    }
}
