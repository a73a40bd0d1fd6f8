/*
 * Shows one line of a dialogue script at a time in a box above a strip BattleScreen.bottomHeight
 * tall at the bottom of a 240x320 screen, with a speaker portrait and word-wrapped text. setText
 * stores a script whose lines are separated by CRLF. draw picks the non-empty line at pageIndex,
 * splits off a bracketed speaker name and paints it. onKey either scrolls the text up two rows or
 * advances pageIndex. When draw finds no line left, it hands control back to the battle screen
 * through changeScreen. The scroll offset and the portraits are static.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConversationBox
{
    private static ConversationBox instance;
    private String text;
    private int textPos;
    private String currentLine;
    private String speaker;
    private boolean hasMore;
    /**
     * Vertical shift added to every text row; zero shows the first two rows, and each scroll step
     * lowers it by two row heights.
     */
    private static int textOffset;
    private static final String[] speakers = {"美士兵", "美将军", "日士兵", "日将军"};
    private static final String[] imageFiles = {"msb.png", "mjj.png", "rsb.png", "rjj.png"};
    /**
     * Portraits indexed like speakers and imageFiles; an entry stays null if its file failed to
     * load.
     */
    private static final Image[] images = new Image[imageFiles.length];
    /**
     * Set to -1 by onKey to request one scroll step, then used and cleared by the next draw.
     */
    private static int scrollDir;
    /**
     * Counts only non-empty script lines, so blank lines between entries are not pages.
     */
    private int pageIndex = 0;

    public static ConversationBox getInstance()
    {
        if (instance == null) {
            instance = new ConversationBox();
        }
        return instance;
    }

    private ConversationBox()
    {
        loadImages();
    }

    public final void setText(String text)
    {
        this.text = text;
        this.textPos = 0;
        this.pageIndex = 0;
        // Clearing currentLine makes the next draw parse the first line again.
        this.currentLine = null;
    }

    public final void draw(Graphics g, BattleScreen battle)
    {
        if (this.currentLine == null)
        {
            int end = 0;
            int start = 0;
            int currentPage = 0;
            // Walks the CRLF-separated lines, skipping empty ones, until it reaches the
            // pageIndex-th non-empty line; on break, start and end bound that line.
            while (start < this.text.length())
            {
                end = this.text.indexOf("\r\n", start);

                // An empty line (CRLF right at start) is skipped without counting as a page.
                if (end - start == 0) {
                    start = end + 2;
                }
                else
                {
                    // With no CRLF left, indexOf returns -1, so the last line runs to the end of
                    // the text.
                    if ((start >= end) && (end < this.text.length())) {
                        end = this.text.length();
                    }
                    if (currentPage >= this.pageIndex) break;
                    currentPage++;
                    start = end + 2;
                }
            }
            // A found line always has start < end; start >= end means the text ran out before
            // pageIndex, or is empty.
            if (start >= end)
            {
                if ((battle.currentWave == 0) && (!battle.paused))
                {
                    battle.changeScreen(10);
                }
                else
                {
                    // For stage 0, each finished conversation advances educationStep, and reaching
                    // 9 sets showHint.
                    if (battle.stageId == 0)
                    {
                        battle.educationStep += 1;
                        if (battle.educationStep == 9) {
                            battle.showHint = true;
                        }
                    }
                    battle.changeScreen(1);
                }
                return;
            }
            this.currentLine = this.text.substring(start, end);
            int bracketEnd;
            // Lines look like "[name]text": the name is taken from index 1 up to the ']' and the
            // rest is the text. Without ']' the line is shown as an ellipsis spoken by the third
            // speaker.
            if ((bracketEnd = this.currentLine.indexOf(']')) >= 0)
            {
                this.speaker = this.currentLine.substring(1, bracketEnd);
                this.currentLine = this.currentLine.substring(bracketEnd + 1);
            }
            else
            {
                this.speaker = "日士兵";
                this.currentLine = "……";
            }
        }
        int border = BattleScreen.bottomHeight;
        g.setColor(5526612);
        g.fillRect(0, 320 - border - 50, 240, 50);
        g.setColor(30, 28, 33);
        g.drawRect(0, 320 - border - 50, 240, 50);
        g.setColor(102, 98, 98);
        g.drawRect(1, 320 - border - 50 + 1, 240 - 2, 48);
        // The text window sits just above the bottom strip and is two font lines tall.
        int textY = 320 - border - (Fonts.lineHeight << 1) - 1;
        int speakerIdx = 0;
        // A name not in speakers leaves speakerIdx at 4, and 4 % 4 = 0 picks the first portrait.
        while ((speakerIdx < speakers.length) && (!speakers[speakerIdx].equals(this.speaker))) {
            speakerIdx++;
        }
        int imgW = images[speakerIdx % speakers.length].getWidth();
        int imgH = images[speakerIdx % speakers.length].getHeight();
        int textX = imgW + 4;
        // The portrait is drawn at x 1 with its bottom on the strip's top edge; text starts 4
        // pixels right of it.
        g.drawImage(images[speakerIdx % speakers.length], 1, 320 - border - imgH, 0);
        g.setColor(16777215);
        int maxLineHeight = Fonts.lineHeight << 1;
        String text = this.currentLine;
        int maxH = maxLineHeight;
        int maxW = 240 - imgW - 15;
        int y = textY;
        int x = textX;

        g.setClip(x, y, maxW, maxH + 2);
        // One scroll step moves two rows: with lineHeight 12, scrollSpeed is 26 and textPos
        // reaches 26 >= maxH 24 at once, so each request shifts the text by exactly 26 pixels.
        int scrollSpeed = (Fonts.lineHeight + 1) << 1;
        if (scrollDir != 0)
        {
            textOffset += scrollSpeed * scrollDir;
            textPos += scrollSpeed;
            if (textPos >= maxH)
            {
                textPos = 0;
                scrollDir = 0;
            }
        }
        scrollDir = 0;
        g.setFont(Fonts.font);
        int lineWidth = 0;
        int charPos = 0;
        int lineStart = 0;
        int lineNum = 0;
        // Greedy wrap: the measured prefix grows one char at a time, and when it overflows maxW,
        // charPos steps back one char so the row that fits is drawn and the next row starts there.
        while (charPos < text.length())
        {
            lineWidth = Fonts.font.stringWidth(text.substring(lineStart, charPos));
            if (lineWidth > maxW) {
                charPos--;
            }
            if (lineWidth >= maxW)
            {
                g.drawString(text.substring(lineStart, charPos), x, y + lineNum * (Fonts.lineHeight + 1) + textOffset, Graphics.TOP | Graphics.LEFT);
                lineStart = charPos;
                lineNum++;
            }
            charPos++;
        }
        // Draws the rest of the text after the last wrapped row.
        if (lineWidth < maxW)
        {
            g.drawString(text.substring(lineStart, charPos), x, y + lineNum * (Fonts.lineHeight + 1) + textOffset, Graphics.TOP | Graphics.LEFT);
            lineNum++;
        }
        g.setClip(0, 0, 240, 320);
        // Text is hidden when the rows reach past two rows: with lineHeight 12 and 3 rows, 39 > 26
        // at offset 0, but after one scroll 39 - 26 = 13 is not, so the next key advances.
        hasMore = lineNum * (Fonts.lineHeight + 1) + textOffset > ((Fonts.lineHeight + 1) << 1);
    }

    public final void onKey(int keyCode)
    {
        switch (keyCode)
        {
            case -5:
            case -6:
            case 53:
                // With hidden text these keys start one scroll step; otherwise they move to the
                // next script line and reset the scroll.
                if (this.hasMore)
                {
                    if (scrollDir == 0) {
                        scrollDir = -1;
                    }
                }
                else
                {
                    this.currentLine = null;
                    textOffset = 0;
                    this.pageIndex += 1;
                }
                break;
        }
    }

    private static void loadImages()
    {
        for (int i = 0; i < imageFiles.length; i++) {
            try
            {
                // Only null entries are loaded, so a later call retries failed files and keeps
                // loaded ones; an IOException is ignored.
                if (images[i] == null) {
                    images[i] = Image.createImage("/conversation/" + imageFiles[i]);
                }
            }
            catch (IOException localIOException) {}
        }
    }
}
