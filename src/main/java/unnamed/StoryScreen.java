/*
 * Plays the opening story: a picture at the top and the wrapped story text below it, shown page by
 * page. tick drives a two-state fade that lights one line at a time through twelve grey steps and
 * then dims the whole page. After the last page it clears the first sound flag, saves and opens
 * screen 7. While that flag is 0, the right soft key skips straight to screen 7. onShow loads the
 * picture and starts the music between loading-bar steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen extends Screen {
	private Image cgImage;
	/**
	 * Since screenHeight is fixed at 320, textY is always 20 here.
	 */
	private static int textY;
	static {
		// On 320-pixel-high screens the picture and text sit 15 pixels lower.
		if (Backdrop.screenHeight == 320) {
			textY = 20;
		} else {
			textY = 5;
		}

		Bootstrap.init();
	}
	private String[] storyLines;
	/**
	 * For a 240x320 backdrop, text starts at (10, 141) inside a box 220 wide and 154 high.
	 */
	private final int[] textPosition = new int[]{10, textY + 116 + 5};
	private final int[] textBoxSize = new int[]{Backdrop.screenWidth - 2 * this.textPosition[0], Backdrop.screenHeight - this.textPosition[1] - 25};
	/**
	 * 1 while lines fade in one by one, 0 while the full page fades out.
	 */
	private int scrollState = 1;
	private int[] fadeColors;
	/**
	 * Lines of the page already fully white; the line at this index is the one fading in.
	 */
	private int visibleLines;
	private int pageIndex;
	/**
	 * Position in fadeColors: it rises from 0 to 11 for each line while fading in, and falls from
	 * 11 to 0 while fading out.
	 */
	private int colorIndex;
	private int linesPerPage;
	private int linesPerScreen;

	public StoryScreen(MapSaveData saveData) {
		super(saveData);
		
		// Twelve greys from black, each 0x111111 brighter, used as the fade steps.
		this.fadeColors = new int[]{0, 1118481, 2236962, 3355443, 4473924, 5592405, 6710886, 7829367, 8947848, 10066329, 11184810, 12303291};
	}

	public final int getScreenId() {
		return 5;
	}

	public final void init() {
		this.scrollState = 1;
		this.colorIndex = 0;
		this.visibleLines = 0;
		this.pageIndex = 0;

		//剧情
		this.storyLines = GameUtils.wrapText("第二次世界大战期间，日本帝国主义为了争夺远东殖民地，独霸亚洲，发动太平洋战争。1941年12月8日，日本海空军突然袭击珍珠港，美国太平洋舰队遭受重大损失。8日，美、英对日定宣战，11日，德、意对美宣战，太平洋战争爆发。日本帝国主义在不到半年内，侵占了香港、马来西亚、菲律宾、关岛、新加坡、缅甸、印度尼西亚等地，处于暂时的军事优势……", Fonts.font, textBoxSize[0]);
		// Counts the whole lines that fit the 154-pixel box: a line height of 18 gives 8.
		this.linesPerScreen = textBoxSize[1] / Fonts.lineHeight;
		// Lines on this page: a full screen, or whatever is left. For example, 10 lines at 4 per
		// screen give pages of 4, 4 and 2.
		this.linesPerPage = this.linesPerScreen < this.storyLines.length - this.pageIndex * this.linesPerScreen ? this.linesPerScreen : this.storyLines.length - this.pageIndex * this.linesPerScreen;
	}

	public final void onKey(int keyCode) {
		// Skipping with the right soft key is offered only while soundFlags[0] is 0. The label in
		// paint uses the same test.
		if (MapSaveData.soundFlags[0] == 0
				&& keyCode == -7) {
			this.gameScreen.setScreen(1, 7);
		}
	}

	public final void paint(Graphics graphics) {
		Backdrop.fill(graphics, 0);
		// Anchor 17 is TOP | HCENTER, so the picture hangs centred from y 20.
		graphics.drawImage(this.cgImage, Backdrop.screenWidth / 2, textY, 17);
		int index;
		// Lines already faded in are white, the next line uses the current fade step, and later
		// lines are hidden.
		if (this.scrollState == 1) {
			for(index = 0; index < linesPerPage; ++index) {
				if (index < visibleLines) {
					graphics.setColor(16777215);
					graphics.drawString(this.storyLines[index + this.pageIndex * this.linesPerScreen], this.textPosition[0], this.textPosition[1] + index * Fonts.lineHeight, 20);
				} else if (index == this.visibleLines) {
					graphics.setColor(this.fadeColors[this.colorIndex]);
					graphics.drawString(this.storyLines[index + this.pageIndex * this.linesPerScreen], this.textPosition[0], this.textPosition[1] + index * Fonts.lineHeight, 20);
				}
			}
		} else if (this.colorIndex != 0) {
			// At step 0 the text would be black on the black backdrop, so nothing is drawn.
			for(index = 0; index < linesPerPage; ++index) {
				graphics.setColor(this.fadeColors[this.colorIndex]);
				graphics.drawString(this.storyLines[index + this.pageIndex * this.linesPerScreen], this.textPosition[0], this.textPosition[1] + index * Fonts.lineHeight, 20);
			}
		}

		if (MapSaveData.soundFlags[0] == 0) {
			graphics.setColor(16447632);
			// Anchor 40 is BOTTOM | RIGHT, which pins the label to the lower right corner.
			graphics.drawString("跳过", Backdrop.screenWidth - 3, Backdrop.screenHeight, 40);
		}

	}

	/**
	 * The loading steps taken while this screen loads.
	 */
	public final int getWork() {
		return 5;
	}

	public final void onShow() {
		LoadingScreen loading = this.saveData.getFirstScreen();

		try {
			// Steps the loading screen between loads. Any failure is swallowed, so the screen
			// still opens.
			loading.update();
			this.cgImage = GameUtils.loadImage("/cg.png");
			loading.update();
			
			MusicPlayer.getInstance().playTrack("bg5", -1);
			if (MusicPlayer.getInstance().playing) {
				MusicPlayer.getInstance().resume();
			}

			loading.update();
			loading.update();
			loading.update();
		} catch (Exception ex) {
		}

	}

	public final void tick() {
		if (this.scrollState == 1) {
			// Each line takes 12 ticks to fade in. Once all lines are in, the whole page fades
			// back out from the brightest grey.
			if (this.visibleLines > this.linesPerPage) {
				this.scrollState = 0;
				this.colorIndex = this.fadeColors.length - 1;
			} else {
				++this.colorIndex;
				if (this.colorIndex >= this.fadeColors.length) {
					this.colorIndex = 0;
					++this.visibleLines;
				}

			}
		} else {
			// Fading out counts down from 11 to 0; at -1 the next page starts fading in from its
			// first line.
			--this.colorIndex;
			if (this.colorIndex < 0) {
				this.scrollState = 1;
				this.visibleLines = 0;
				++this.pageIndex;
				this.linesPerPage = this.linesPerScreen < this.storyLines.length - this.pageIndex * this.linesPerScreen ? this.linesPerScreen : this.storyLines.length - this.pageIndex * this.linesPerScreen;
				this.colorIndex = 0;
				// Past the last line the count goes negative: 10 lines at 4 per screen end at page
				// 3 with -2. An exact multiple first shows an empty page with a count of 0.
				if (this.linesPerPage < 0) {
					// Clearing the flag and saving it means the skip label and key are offered on
					// later visits.
					MapSaveData.soundFlags[0] = 0;
					MapSaveData.saveToStore();

					this.gameScreen.setScreen(1, 7);
				}
			}

		}
	}

	public final void release() {
		// Drops the picture and text so they can be collected; start runs init and onShow again,
		// which rebuild both.
		this.cgImage = null;
		this.storyLines = null;
	}
}
