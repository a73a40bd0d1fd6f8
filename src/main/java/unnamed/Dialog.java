/*
 * Draws a modal message box with wrapped text and soft-key button labels, and turns key and
 * pointer input into a result passed to a DialogListener. open and openSized lay the message out
 * into lines and make the box visible. paint then draws it each frame and scrolls the lines on a
 * timer, or page by page as onKey moves scrollStep when flag 0x01 is set. A soft key that matches
 * a set button flag reports that flag with the dialog id and hides the box, and onPointer maps
 * taps in the bottom band onto the same soft-key codes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog
{
    // Render state
    private int dialogId;

    /**
     * Wrapped lines of the current message; null when the message is null or the wrap produced no
     * line, in which case paint draws no text.
     */
    private String[] lines;

    /**
     * Button flags chosen at open; onKey passes the matching flag itself to the listener as the
     * result value.
     */
    private int buttons;
    private DialogListener listener;

    private boolean visible;

    // Bounds (pixels)
    private int width;
    private int height;

    // Shared screen metrics
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    // Typography
    private static Font font = Fonts.smallFont;

    // Typography
    private static int lineHeight = font.getHeight();

    /**
     * Space reserved above the text: paint's charHeight is textHeight minus this, so the text
     * region loses 10 pixels plus one line height.
     */
    private int textTop = 10 + lineHeight;

    // Computed geometry
    private int left;
    private int top;

    private int textWidth;
    private int textHeight;

    // Interaction / scrolling
    private int scrollStep = 0;
    /**
     * Total text height at one line plus one pixel per line; openSized overwrites it, so 999 only
     * holds before the first open.
     */
    private int contentHeight = 999;

    /**
     * Public and static, so every Dialog shares one scroll position; openSized resets it to 0.
     */
    public static int scrollOffset;
    /**
     * Frames counted before the automatic scroll starts moving, capped at 20 once it runs.
     */
    private int scrollTicks;

    public final void open(int dialogId, String message, int buttons, DialogListener listener)
    {
        // Uses the full screen size, so the box becomes 245 by 320 pixels once openSized adds 5 to
        // the width.
        openSized(dialogId, message, buttons, listener, screenWidth, screenHeight);
    }

    public final void openSized(int dialogId, String message, int buttons, DialogListener listener, int w, int h)
    {
        this.dialogId = dialogId;
        this.buttons = buttons;
        this.listener = listener;

        // Example with open's 240 by 320: width is 245, left is (240 - 245) / 2 + 8 = -2 + 8 = 6
        // because Java division rounds toward zero, top is 8, textWidth 229 and textHeight 304.
        this.width = w + 5;
        this.height = h;

        // Layout
        left = (screenWidth - this.width) / 2 + 8;
        top = (screenHeight - this.height) / 2 + 8;

        textWidth = this.width - 16;
        textHeight = this.height - 16;

        // Manual text layout (simple greedy wrap + explicit separators)
        String[] split;
        int maxWidth = textWidth;

        if (message == null)
        {
            split = null;
        }
        else if (font.stringWidth(message) >= maxWidth)
        {
            // Splitting algorithm:
            // - break on width overflow
            // - break on '$' marker
            int curWidth = 0;
            int end = 0;
            int start = 0;

            ObjectList lines = new ObjectList();

            // Each pass measures start..end; on overflow end steps back one character, so the line
            // ends before the character that broke the width and that character starts the next
            // line, after which end++ returns to the same index.
            for (; end < message.length(); end++)
            {
                curWidth = font.stringWidth(message.substring(start, end));
                if (curWidth > maxWidth)
                {
                    end--; // step back
                }

                // A '$' ends the current line even if it is short; the line stops before it and
                // start++ drops it. Example: in a message wide enough to be wrapped, "ab$cd"
                // yields "ab" at index 2 and the next line starts at index 3.
                boolean separator = message.substring(end, end + 1).equals("$");
                if (curWidth >= maxWidth || separator)
                {
                    lines.add(message.substring(start, end));
                    start = end;
                }

                // Skip '$' char if used as separator
                if (separator)
                {
                    start++;
                }
            }

            // Appends the last piece, also after a line that fills the width exactly.
            if (curWidth <= maxWidth)
            {
                lines.add(message.substring(start, end));
            }

            // Convert pool to String[]
            if (lines.count == 0)
            {
                split = null;
            }
            else
            {
                split = new String[lines.count];

                for (int i = 0; i < lines.count; i++)
                {
                    split[i] = (String) lines.get(i);
                }

                lines.clear();
            }
        }
        else
        {
            // Fast path: single line
            split = new String[]
            {
                message
            };
        }

        this.lines = split;

        // Approximate scroll height
        contentHeight = this.lines == null ? 0 : this.lines.length * (lineHeight + 1);

        // Opening resets both scroll modes, so a reused dialog starts with its first line at the
        // top.
        visible = true;
        scrollStep = 0;
        scrollOffset = 0;
        scrollTicks = 0;
    }

    public final void showMessage(String message, int illust, DialogListener listener)
    {
        // Opens with id -1 and only the 0x04 button, so the right soft key reports 0x04 with id -1
        // and closes the box.
        open(-1, message, 0x04, listener);
    }

    // Render dialog box + buttons + text
    public final boolean paint(Graphics g)
    {
        // Returns false without drawing while hidden, true after drawing.
        if (!visible)
        {
            return false;
        }

        // Panel origin; with the default 245-pixel width this is (-2, 0), so the panel reaches
        // slightly past both sides of a 240-pixel screen.
        int x1 = (screenWidth - width) / 2;
        int y1 = (screenHeight - height) / 2;

        // ----------------------------------------------------
        // Dialog background panel (stacked rectangles for fake border/shadow)
        // ----------------------------------------------------

        g.setColor(0x381e2a);
        // Later fills paint over this base color, leaving its uncovered edges as the outer border.
        g.fillRect(x1, y1, width, height);

        g.setColor(0x181717);
        g.fillRect(x1 + 2, y1 + 2, width - 4, 2);

        g.setColor(0x666061);
        g.fillRect(x1 + 2, y1 + 4, width - 4, 2);

        g.setColor(0x363636);
        g.fillRect(x1 + 2, y1 + 8, width - 4, height - 16);

        g.setColor(0x181717);
        g.fillRect(x1 + 2, y1 + height - 4, width - 4, 2);

        g.setColor(0x666061);
        g.fillRect(x1 + 2, y1 + height - 6, width - 4, 2);

        // ----------------------------------------------------
        // Text rendering with vertical scrolling
        // ----------------------------------------------------

        // Switch to text color
        g.setColor(0xFFFFFF);

        // Text drawing region (inset from panel)
        int charLeft = left;
        int charTop = top;
        int charWidth = textWidth;
        int charHeight = textHeight - textTop;

        String[] s = lines;

        // Several lines scroll inside the text region; a single line is centered
        if (s != null && s.length >= 1)
        {
            if (s.length != 1)
            {
                // When the lines overflow the region, the text waits 20 frames and then rises 3
                // pixels per paint; once the last line has passed above the top, offset and
                // counter reset and the cycle repeats.
                if (s.length * (lineHeight + 1) > charHeight)
                {
                    scrollTicks++;
                    if (scrollTicks > 20)
                    {
                        scrollOffset -= 3;
                        // Holding the counter at 20 keeps the text moving every frame after the
                        // first delay.
                        scrollTicks = 20;
                    }

                    if (s.length * (lineHeight + 1) + scrollOffset < 0)
                    {
                        scrollOffset = 0;
                        scrollTicks = 0;
                    }
                }
                else
                {
                    // Short text is centered vertically: subtraction binds tighter than >>, so
                    // this is (charHeight - total) / 2. Example: charHeight 100 and 4 lines of 13
                    // pixels give (100 - 52) >> 1 = 24.
                    scrollOffset = charHeight - s.length * (lineHeight + 1) >> 1;
                }

                int tmp = charHeight;

                // Scrolling
                if ((buttons & 1 /*SCROLL*/) == 1 /*SCROLL*/)
                {
                    // Paged mode replaces the offset: each step moves one region height minus one
                    // line, so one line of the previous page stays visible. Example: charHeight
                    // 100 and a 13-pixel pitch give offsets 0, -87, -174.
                    scrollOffset = -(tmp - (lineHeight + 1)) * scrollStep;

                    // Clamp scroll progression so content stays aligned to a line boundary
                    if (contentHeight + scrollOffset < lineHeight + 1)
                    {
                        // Takes back a step that would leave less than one line of content in
                        // view; this is what bounds the scrollStep that down presses raise without
                        // limit.
                        scrollStep--;
                        scrollOffset = -(tmp - (lineHeight + 1)) * scrollStep;
                    }
                }

                // Clip region for scrolling text
                g.setClip(charLeft, charTop, charWidth, charHeight);
                g.setFont(font);

                // Draw visible lines only (manual clipping by Y range)
                for (int i = 0; i < s.length; i++)
                {
                    int y = charTop + (i * (lineHeight + 1)) + scrollOffset;

                    // Lines up to 30 pixels above the top are still drawn so partly visible ones
                    // show through the clip; the loop stops at the first line below the region.
                    if (y < (charTop - 30))
                    {
                        continue;
                    }

                    if (y > (charTop + charHeight))
                    {
                        break;
                    }

                    g.drawString(s[i], charLeft, y, Graphics.LEFT | Graphics.TOP);
                }

                // Restore full-screen clip
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            else
            {
                // A single line never scrolls; it is horizontally centered with its top at the
                // region's vertical middle.
                g.drawString(s[0], charLeft + (charWidth >> 1),
                             charTop + (charHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Buttons
        int x2 = (screenWidth - width) / 2;
        int y2 = (screenHeight - height) / 2;

        // Button flags: 0x08 yes / 0x10 no / 0x04 back / 0x02 close / 0x01 scrollable text
        if ((buttons & 0x08) == 0x08)
        {
            // Flag 0x08 is drawn bottom-left; 0x10, 0x04 and 0x02 share the bottom-right spot,
            // matching onKey where the right soft key reports only one of them.
            drawOutlinedText(g, 0x381e2a, 0xFCC917, "\u662f", x2 + 10, y2 + height - 10, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((buttons & 0x10) == 0x10)
        {
            drawOutlinedText(g, 0x381e2a, 0xFCC917, "\u5426", x2 + width - 10, y2 + height - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if ((buttons & 0x04) == 0x04)
        {
            drawOutlinedText(g, 0x381e2a, 0xFCC917, "\u8fd4\u56de", x2 + width - 10, y2 + height - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((buttons & 0x02) == 0x02)
        {
            drawOutlinedText(g, 0x381e2a, 0xFCC917, "\u5173\u95ed", x2 + width - 10, y2 + height - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }

        return true;
    }

    public final boolean onKey(int key)
    {
        // Button flags: 0x08 yes / 0x10 no / 0x04 back / 0x02 close / 0x01 scrollable text
        if (!visible)
        {
            // Key not consumed while hidden
            return false;
        }

        boolean handled = false;

        // Handles soft keys -6 and -7 and directions -1 and -2; any other key also returns true
        // while the dialog is visible.
        switch (key)
        {
            case -6: // left soft key
                if ((buttons & 0x08) == 0x08)
                {
                    listener.onResult(dialogId, 0x08);
                    handled = true;
                }
                // The box closes only when a listener call happened; a left soft key without flag
                // 0x08 keeps it open.
                visible = !handled;
                return true;

            case -7: // right soft key
                // Checks 0x10, then 0x04, then 0x02 and reports only the first flag that is set.
                if ((buttons & 0x10) == 0x10)
                {
                    listener.onResult(dialogId, 0x10);
                    handled = true;
                }
                else if ((buttons & 0x04) == 0x04)
                {
                    listener.onResult(dialogId, 0x04);
                    handled = true;
                }
                else if ((buttons & 0x02) == 0x02)
                {
                    listener.onResult(dialogId, 0x02);
                    handled = true;
                }
                visible = !handled;
                return true;

            case -1: // up
                if ((buttons & 0x01) == 0x01)
                {
                    // Paging up stops at step 0, the first page; paging down is limited later by
                    // paint.
                    scrollStep--;
                    if (scrollStep < 0)
                    {
                        scrollStep = 0;
                    }
                }
                return true;

            case -2: // down
                if ((buttons & 0x01) == 0x01)
                {
                    scrollStep++;
                }
                return true;
        }

        return true;
    }

    /**
     * Taps only count inside the bottom band of the panel, lineHeight + 10 pixels tall; the left
     * half acts as soft key -6 and the right half as -7. With the default width the left zone is x
     * between -2 and 120 and both need y above 320 - lineHeight - 10.
     */
    public final void onPointer(int x, int y)
    {
        // Simple hit testing for two preset button regions at the bottom of the panel
        // Primary button - "是 -Yes"
        if (x > (screenWidth - width) / 2 && x < (screenWidth >> 1)
                && y < screenHeight - (screenHeight - height) / 2 && y > (screenHeight - (screenHeight - height) / 2 - lineHeight - 2 - 8))
        {
            onKey(-6);
            return;
        }

        // Secondary button - "否 -No"
        if ((x < screenWidth - (screenWidth - width) / 2 && x > screenWidth >> 1
                && y < screenHeight - (screenHeight - height) / 2) && y > (screenHeight - (screenHeight - height) / 2 - lineHeight - 2 - 8))
        {

            onKey(-7);
        }
    }

    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Draws the label eight times in the outline color, shifted one pixel in each direction, then
     * once in the fill color on top, giving a one-pixel border.
     */
    private static void drawOutlinedText(Graphics g, int outline, int fill, String text, int x, int y, int anchor)
    {
        g.setColor(outline);
        g.drawString(text, x + 1, y, anchor); // Right
        g.drawString(text, x - 1, y, anchor); // Left
        g.drawString(text, x, y + 1, anchor); // Bottom
        g.drawString(text, x, y - 1, anchor); // Top
        g.drawString(text, x - 1, y - 1, anchor); // Top Left
        g.drawString(text, x + 1, y - 1, anchor); // Top Right
        g.drawString(text, x - 1, y + 1, anchor); // Left Bottom
        g.drawString(text, x + 1, y + 1, anchor); // Right Bottom
        g.setColor(fill);
        g.drawString(text, x, y, anchor); // Center
    }
}
