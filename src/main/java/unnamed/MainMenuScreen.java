/*
 * Drives the title menu as a state machine: 0 is the six-item main list, 1 and 3 scroll help and
 * about text, 4 is the sound and reset settings page, 5 confirms exit, 6 warns that more games
 * will quit, and 2 shows the closing promo page. onKey changes state and selection, paint draws
 * what the current state needs, and tick advances the arrow animation counter. onShow loads the
 * images paint relies on and release drops them, so onShow must run again before the next paint. A
 * visible Dialog takes every key and is painted over any state.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Screen implements DialogListener {
	private Image menuBack = null;// 背景图

	private Image word1Image = null;// 未选中文字

	private Image word2Image = null;// 选中的文字

	private Image menuWordImage = null;// 菜单常用文字

	private Image titleWordImage = null;// 标题文字

	private static TileMap arrowAnim;// 箭头动画

	private Image lastImage = null;// 更多游戏页图片

	private int selectedItem;// 当前选择项

	private static String[] helpText = null;// 帮助文字

	private static String[] aboutText = null;// 关于文字

	/**
	 * X and y of the first text line. Y starts two lines above the screen bottom, and paint moves
	 * it upward.
	 */
	private int[] textPos = new int[] { 10, Backdrop.screenHeight - (Fonts.lineHeight << 1) };// 文字位置

	private int state;// 当前状态

	private Image bgImage;// 背景图片

	/**
	 * Only 0 (sound) or 1 (reset); the up and down keys flip it.
	 */
	private int optionIndex;

	private boolean showingConfirm = false;// 确认框显示的标识

	private String[] optionNames = new String[] { "声音", "初始化" };// 选项名称

	/**
	 * Static, so it is shared by every instance and only the very first onShow skips starting the
	 * menu music.
	 */
	private static boolean firstRun = true;

	private Image wordBack2Image;

	private Image menuItemBackImage;

	private Image wordBack1Image;

	private int animFrame = 0;

	private GameMIDlet midlet;

	private Dialog dialog = new Dialog();

	public MainMenuScreen(MapSaveData save) {
		super(save);
		int[] itemOrder = { 5, 0, 1, 2, 3, 4 };
		state = 0;
	}

	public final void onKey(int key) {
		// While the dialog is up it gets the key exclusively, so menu state cannot change
		// underneath it.
		if (dialog.isVisible()) {
			dialog.onKey(key);
			return;
		}
		if ((state == 1) || (state == 3)) {
			switch (key) {
			case -7:// 返回
				state = 0;
				break;
			}
		} else if (state == 5) {
			switch (key) {
			case -7:// 取消
				state = 0;
				lastImage = null;
				break;
			case -6:// 确定
				System.out.println("keyIsExitGame");
				state = 2;
				break;
			}
		} else if (state == 2) {
			switch (key) {
			case -7:// 退出
				gameScreen.notifyMidlet();
				break;
			case -6:// 确认
				midlet = gameScreen.getMidlet();
				midlet.openWebsite();
				midlet.quit();
				break;
			}
		} else if (state == 6) {
			switch (key) {
			case -7:// 返回
				state = 0;
				break;
			case -6:// 确定
				midlet = gameScreen.getMidlet();
				midlet.openWebsite();
				midlet.quit();
				break;
			}
		}

		else if (state == 4) {
			// With the reset prompt shown, keys only answer it and then return, so arrows do not
			// move optionIndex behind the prompt.
			if (showingConfirm) {
				switch (key) {
				case -7:// 取消
					showingConfirm = false;
					break;
				case -6:// 确定
					showingConfirm = false;
					// After the reset it shows a message dialog with this screen as listener.
					// onResult ignores the answer.
					MapSaveData.loadAll();
					dialog.showMessage("初始化成功。", 4, this);
					break;

				}
				return;
			}

			switch (key) {
			case -7:// 退出
				state = 0;
				return;
			case -2:
				// 1 - x maps 0 to 1 and 1 to 0, so with two options both directions simply toggle.
				optionIndex = 1 - optionIndex;
				break;
			case -1:
				optionIndex = 1 - optionIndex;
				break;
			case -5:// 确定
				switch (optionIndex) {
				case 0:// 声音
					if (MusicPlayer.getInstance().playing)
						MusicPlayer.getInstance().pause();
					else
						MusicPlayer.getInstance().start();
					break;
				case 1:
					showingConfirm = true;
					break;
				}
				break;
			}

			return;
		}

		// 主菜单状态
		else {
			switch (key) {
			case -2:
			case 56:
				// Six items wrap in both directions: down from 5 gives 0, up from 0 gives 5.
				selectedItem++;
				if (selectedItem >= 6) {
					selectedItem = 0;
				}
				break;
			case -1:
			case 50:
				selectedItem--;
				if (selectedItem < 0) {
					selectedItem = 5;
				}
				break;
			case -5:
			case 53:// 确定
				switch (selectedItem) {
				case 0:// 开始游戏
					gameScreen.setScreen(1, 9);
					MusicPlayer.getInstance().playTrack("cg", -1);
					if (MusicPlayer.getInstance().playing) {
						MusicPlayer.getInstance().resume();
					}
					break;
				case 3:// 帮助
					// Resetting y restarts the scroll from the bottom every time the panel opens.
					textPos[1] = Backdrop.screenHeight - (Fonts.lineHeight << 1);
					state = 1;
					break;
				case 4:// 关于
					textPos[1] = Backdrop.screenHeight - (Fonts.lineHeight << 1);
					state = 3;
					break;
				case 5:// 退出
					state = 5;
					break;
				case 1:// 更多游戏
					state = 6;
					break;
				case 2:// 设置
					showingConfirm = false;
					state = 4;
					break;
				}
				break;
			}
		}

	}

	/**
	 * Fills the screen with a solid color, then draws bgImage once at the top and once flush with
	 * the bottom edge, each followed by a GameUtils.drawRegion call at the same row.
	 */
	private void drawBackground(Graphics graphics) {
		int height = bgImage.getHeight();
		int width = bgImage.getWidth();
		Backdrop.fill(graphics, 0x1f3424);
		graphics.drawImage(bgImage, 0, 0, 20);
		int i = Backdrop.screenHeight - height;
		GameUtils.drawRegion(graphics, bgImage, 0, 0, width, height,
				2, width, 0, 20);
		graphics.drawImage(bgImage, 0, i, 20);
		GameUtils.drawRegion(graphics, bgImage, 0, 0, width, height,
				2, width, i, 20);
	}

	private void drawTextPanel(Graphics graphics, String[] text) {
		drawBackground(graphics);
		GameUtils.drawRegion(graphics, 237, 315, menuWordImage, 0, 30, 30, 15, 40);
		if (text != null && text.length != 0) {
			// Clips out 32 pixels at top and bottom so scrolling text does not overwrite the title
			// or the soft-key label.
			graphics.setClip(0, 32, Backdrop.screenWidth, Backdrop.screenHeight - 64);
			graphics.setColor(0xd9dc9a);
			graphics.setFont(Fonts.font);
			for (int i = 0; i < text.length; i++) {
				graphics.drawString(text[i], textPos[0], textPos[1] + i
						* Fonts.lineHeight, 0);
			}
			graphics.setClip(0, 0, Backdrop.screenWidth, Backdrop.screenHeight);
			// 文字向上滚动，滚出顶部后从底部重新开始
			textPos[1] -= 2;
			int i = textPos[1] + text.length * Fonts.lineHeight;
			if (i < 30) {
				textPos[1] = Backdrop.screenHeight - (Fonts.lineHeight << 1);
			}
		}
		return;
	}

	public final void paint(Graphics graphics) {
		switch (state) {
		case 0:
			// Anchor 20 is TOP|LEFT; MIDP treats anchor 0 the same way.
			graphics.drawImage(menuBack, 0, 0, 20);
			graphics.drawImage(menuBack, 0, 0, 0);
			// Centered within a fixed 240x320 layout rather than the Backdrop size.
			graphics.drawImage(menuItemBackImage, (240 - menuItemBackImage.getWidth()) >> 1, (320 - menuItemBackImage.getHeight()) >> 1, 0);
			
			for (int i = 0; i < 6; i++) {
				Image backImage = wordBack2Image;
				Image wordImage = word1Image;
				if (i == selectedItem) {
					backImage = wordBack1Image;
					wordImage = word2Image;
				}

				// The six backs form one block centered vertically. With a back height of 40 the
				// block is 240 high, so it starts at 40, item i sits at 40 + 40i, and its word is
				// drawn 5 pixels lower.
				graphics.drawImage(backImage, (240 - backImage.getWidth()) >> 1, 
						((320 - (backImage.getHeight() * 6)) >> 1) + (i * backImage.getHeight()) , 0);
				
				// The word image stacks six labels vertically. With a height of 180 each row is
				// 30, so item 2 is cut from y 60.
				int rowHeight = wordImage.getHeight() / 6;
				graphics.drawRegion(wordImage, 0, rowHeight * i, wordImage.getWidth(),
						rowHeight, 0, (240 - wordImage.getWidth()) >> 1,
						((320 - (backImage.getHeight() * 6)) >> 1) + (i * backImage.getHeight()) + 5, 0);
			}
			break;
			
		case 1:// 帮助
			drawTextPanel(graphics, helpText);
			graphics.setColor(0xfaf890);
			GameUtils.drawRegion(graphics, Backdrop.screenWidth >> 1, 7, titleWordImage, 0, 76, 28, 15, 17);
			break;
			
		case 3:// 关于
			drawTextPanel(graphics, aboutText);
			graphics.setColor(0xfaf890);
			GameUtils.drawRegion(graphics, Backdrop.screenWidth >> 1, 7, titleWordImage, 0, 91, 29, 15, 17);
			break;
			
		case 5:// 确定退出
			drawBackground(graphics);
			graphics.setColor(0xd9dc9a);
			graphics.drawString("确定要退出么?", Backdrop.screenWidth >> 1, Backdrop.screenHeight >> 1, 17);
			graphics.setColor(0xff0000);
			// Anchor 36 is BOTTOM|LEFT for the left soft key and 40 is BOTTOM|RIGHT for the right
			// one; 17 centers text horizontally at the given top.
			graphics.drawString("确定", 0, Backdrop.screenHeight - 5, 36);
			graphics.setColor(0xd9dc9a);
			graphics.drawString("取消", Backdrop.screenWidth, Backdrop.screenHeight - 5, 40);
			break;
			
		case 6:
			drawBackground(graphics);
			graphics.setColor(0xd9dc9a);
			graphics.drawString("进入更多游戏会退出游戏", Backdrop.screenWidth >> 1, 110, 17);
			graphics.drawString("是否继续", Backdrop.screenWidth >> 1, 140, 17);
			graphics.setColor(0xff0000);
			graphics.drawString("确认", 0, Backdrop.screenHeight - 4, 36);
			graphics.setColor(0xd9dc9a);
			graphics.drawString("返回", Backdrop.screenWidth, Backdrop.screenHeight - 4, 40);
			break;
			
		case 2:// 提示更多精彩游戏
			Graphics g = graphics;

			try {
				// A load failure is only printed, so the promo text and soft-key labels below are
				// still drawn.
				lastImage = GameUtils.loadImage("/logo/last.png");
				g.drawImage(lastImage, 0, 0, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}

			g.setColor(0xffffff);
			g.drawString("更多精彩游戏", Backdrop.screenWidth >> 1, 110, 17);
			g.drawString("尽在游戏频道", Backdrop.screenWidth >> 1, 140, 17);
			g.drawString("wap.example", Backdrop.screenWidth >> 1, 170, 17);
			g.setColor(0xff0000);
			g.drawString("确定", 0, Backdrop.screenHeight - 5, 36);
			g.setColor(0xffffff);
			g.drawString("退出", Backdrop.screenWidth, Backdrop.screenHeight - 5, 40);
			break;
		case 4:
			Graphics gr = graphics;
			drawBackground(gr);
			gr.setFont(Fonts.font);
			if (!showingConfirm) {
				GameUtils.drawRegion(gr, 237, 311, menuWordImage, 0, 30, 30, 15, 40);
				gr.setClip(0, 0, 240, 320);
				for (int i = 0; i < optionNames.length; i++) {
					if (optionIndex == i) {
						gr.setColor(0xffffff);
						// The marker row is at center + (i - 1) * 40, so option 0 is 40 above
						// center and option 1 is at center, matching the label rows below.
						gr.drawString("<                 >", Backdrop.screenWidth >> 1,
								(Backdrop.screenHeight >> 1) + (i - 1) * 40, 17);
					} else {
						gr.setColor(0xd9dc9a);
					}

					if (i == 0) {
						// The sound label reflects the live player state, so it changes as soon as
						// the key handler pauses or starts it.
						if (MusicPlayer.getInstance().playing) {
							gr.drawString(optionNames[i] + ":开", Backdrop.screenWidth >> 1,
									(Backdrop.screenHeight >> 1) - 40, 17);
						} else {
							gr.drawString(optionNames[i] + ":关", Backdrop.screenWidth >> 1,
									(Backdrop.screenHeight >> 1) - 40, 17);
						}
					} else {
						gr.drawString(optionNames[i], Backdrop.screenWidth >> 1,
								Backdrop.screenHeight >> 1, 17);
					}
				}
			} else {
				gr.setColor(0xfaf890);
				gr.setFont(Fonts.font);
				gr.drawString("是否初始化?", Backdrop.screenWidth >> 1, Backdrop.screenHeight >> 1, 17);
				GameUtils.drawRegion(gr, 3, 315, menuWordImage, 0, 75, 15, 15, 36);
				GameUtils.drawRegion(gr, 237, 315, menuWordImage, 15, 75, 15, 15, 40);
			}
			graphics.setColor(0xfaf890);
			GameUtils.drawRegion(graphics, Backdrop.screenWidth >> 1, 7, titleWordImage, 0, 61, 29, 15, 17);
			break;
		}
		// Drawn last so the dialog covers whichever state was painted.
		if (dialog.isVisible()) {
			dialog.paint(graphics);
		}
	}

	public final int getId() {
		return 5;
	}

	public final void onResult(int id, int result) {
	}

	/**
	 * Wraps both texts to 200 pixels once and keeps the result in static fields shared by every
	 * instance.
	 */
	public final void init() {

		if (helpText == null) {
			String text = "二次世界大战爆发，希特勒的意志承载于虎式坦克、零式战机中，将弹药毫不吝啬地倾斜在异国的土地上--服从，或者毁灭。世界陷入了动荡的格局中，无数的生命在消失，一个个的国家在覆灭。希特勒的魔影几乎笼罩了整个地球，但与此同时以苏联、美国、英国为首的反法西斯同盟开始对抗这股试图征服世界的力量，他们要告诉“太阳之子”们，他们拥有的理想和信念，还有那颗不屈的--钢铁雄心！$1、技巧提示：$【1】占据拐角和道路交叉点等战略要地。$【2】观察敌军出兵点和移动线路。$【3】不要轻视防御塔的升级。$【4】不要忽视战术的使用和作战室的升级。$ $2、操作说明：$【方向键】移动光标/选项。$【左软键】对应当前界面左侧功能。$【右软键】对应当前界面右侧功能。$【确定键】确定/建造/升级$【*键】游戏界面中，下方功能条战术选单向左切换。$【#键】游戏界面中，下方功能条战术选单向右切换。$【0键】使用当前战术。注：战术有冷却时间。$【2/4/6/8键】同方向键，移动光标/选项。";
			helpText = GameUtils.wrapText(text, Fonts.font, 200);
		}
		if (aboutText == null) {
			String text = "游戏名称：使命与征服-钢铁雄心$公司名称：示例软件公司$客服电话：000-00000000、00000000000$客服E-mail：service@mail.example$版本号:1.0.0";
			aboutText = GameUtils.wrapText(text, Fonts.font, 200);
		}

	}

	/**
	 * Each image group is loaded in its own try, so a failure in the first group is printed and
	 * loading still continues with the second.
	 */
	public final void onShow() {

		try {
			menuBack = GameUtils.loadImage("/main/menuBack.png");
			menuItemBackImage = GameUtils.loadImage("/main/menuItemBack.png");
			word2Image = GameUtils.loadImage("/main/word2.png");
			word1Image = GameUtils.loadImage("/main/word1.png");
			wordBack2Image = GameUtils.loadImage("/main/wordback2.png");
			wordBack1Image = GameUtils.loadImage("/main/wordback1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			arrowAnim = new TileMap("/main", "jiantou", true);
			titleWordImage = GameUtils.loadImage("/titleword.png");
			menuWordImage = GameUtils.loadImage(menuWordImage, "/menu_word.png");
			bgImage = GameUtils.loadImage("/p2.png");

			if (firstRun) {
				firstRun = false;

			} else {
				// Every show after the first restarts the looping main track and resumes playback
				// if the player is marked as playing.
				MusicPlayer.getInstance().playTrack("main", -1);
				if (MusicPlayer.getInstance().playing)
					MusicPlayer.getInstance().resume();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps to 0 at one less than the value TileMap.getTileCount gives for the last frame index;
	 * arrowAnim must be loaded by onShow first.
	 */
	public final void tick() {
		animFrame++;
		if (animFrame >= arrowAnim.getTileCount(arrowAnim.getFrameCount() - 1) - 1) {
			animFrame = 0;
		}
	}

	/**
	 * Drops every image and the static arrowAnim, then requests garbage collection; paint and tick
	 * need onShow to reload them.
	 */
	public final void release() {
		menuBack = null;
		word1Image = null;
		word2Image = null;
		wordBack2Image = null;
		wordBack1Image = null;
		bgImage = null;
		titleWordImage = null;
		menuWordImage = null;
		menuItemBackImage = null;
		if (arrowAnim != null) {
			arrowAnim.release();
			arrowAnim = null;
		}
		System.gc();
	}

}
