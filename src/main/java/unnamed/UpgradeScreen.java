/*
 * Runs a two-view screen chosen from a tab row: an upgrade grid where honor points buy tower
 * levels and tactics, and a unit encyclopedia that cycles through unit animations and
 * descriptions. init loads the images and steps the loading screen. onShow then parses the unit
 * data, builds one animation per unit and pulls levels, tactic flags and unit flags from
 * MapSaveData. After that, onKey and paint share the cursor, mode and scroll fields. A purchase is
 * quoted in onKey through a dialog, charged in onResult when the dialog answers, and the level
 * arrays are written back when the exit key is pressed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen extends Screen implements DialogListener {
	
	/**
	 * Filled from the unit data resource in onShow; its length sets how many animations are built
	 * and the range wrapIndex cycles over.
	 */
	private MonsterType[] units;	//兵种信息
	private TileMap[] soldierAnims;
	/**
	 * Per unit, bounds packed as first value shifted left 16 plus second value; slot 0 comes from
	 * layer 2 frame 0, the rest from the frames of layer 3.
	 */
	private int[][]frameData;
	private int frameTick;//帧动画
	private int selectedIndex;//所选兵种
	private Dialog dialog = new Dialog();
	private Image arrowImage;//箭头
	/**
	 * Clamped to 0..4 as the unit view moves left or right, and reset to 0 when the unit list
	 * gains focus.
	 */
	private int tier;
	private Image moneyIcon;
	private Image moneyDigits;
	private Image askImage;
	private int askHeight;
	private int askWidth;
	private Image titleImage;
	/**
	 * Indexed by unit; the value 1 shows the unit's animation and description, anything else shows
	 * askImage instead.
	 */
	private byte[] unlockedFlags;
	
	private String[] soldierNames = {"步兵", "特种兵", "敢死队", "爆破兵", "将军", "海军指挥官", 
			"运兵车", "摩托车", "坦克", "装甲车", "两栖战车", "登陆艇", "潜艇", "驱逐舰", "“武藏”战列舰", 
			"大凤号航空母舰", "战斗机", "轰炸机", "“震电”战斗机", "“零式”战斗机"};
	private String[] soldierTypes = {"人形兵", "人形兵", "人形兵", "人形兵", "人形兵", "人形兵", 
			"车辆", "车辆", "车辆", "车辆", "车辆", "舰船", "舰船", "舰船", "舰船", "舰船", 
			"飞机", "飞机", "飞机", "飞机", "飞机"};
	private String[] soldierLevels = {"初级", "中级", "中级", "中级", "高级", "高级", 
			"初级", "中级", "中级", "高级", "高级", "初级", "中级", "中级", "高级", "高级", 
			"中级", "中级", "高级", "高级"};
	private String[] soldierDescriptions = {"日本陆军最普通的单位，胆小而狡猾，血量较少时会装死。", 
			"日军陆军特别行动部队，不易被发现，在雷达下才能现形。", 
			"日军陆军敢死队，以武士刀为武器。队友伤亡过半时会疯狂冲锋。", 
			"身背炸药的爆破兵，在战场上通常承担重要任务。", 
			"日本远征军高级指挥官。", "日本海军高级将领，杀死他会得到大笔奖励。", 
			"日军里运送陆军的装甲车辆。", "日本陆军轻型机械化部队，行动快速，可载二人。。", 
			"日军坦克，陆军机械化部队主力作战单位。", "日本陆军中装有武器和拥有防护装甲的军用车辆。拥有强悍的防御力。", 
			"以将海军部队从船坞登陆舰上安全运送到海岸为目的的装甲战车，推进喷水装置使其可以在水中行进。", 
			"日军运送登陆兵及其武器装备在岸滩直接登陆的登陆作战艇只。", 
			"日本海军里一种能潜入水下活动和作战的舰艇，行动诡谲，无法躲避鱼雷的攻击，在雷达下才能现形。", 
			"日军多用途的军舰，是以导弹，鱼雷，舰炮等为主要武器，具有多种作战能力的中型军舰。", 
			"日军称其为“永不沉没的战舰”，讽刺的是，在著名的莱特湾大海战中被美军击沉。", 
			"日本海军建造的航母，以防御力为最优先设计区别于其他航母。", 
			"日军空军主要作战单位，飞行性能优良、机动灵活、火力强大。", 
			"具有突击力强、航程远、载弹量大等特点，是日本空军实施空中突击的主要机种。", 
			"是日本海军开发出来为迎击盟军的重型轰炸机编队所使用的高速拦截机。螺旋桨装置于机身后方，推进式发动。", 
			"零式战斗机是第二次世界大战，太平洋战争日本海军的主力战斗机。"};
	
	private TileMap bgAnim;
	private static final int unusedFlagA = 0;
	private static final int unusedFlagB = 0;
	private static final int unusedFlagC = 0;
	private static final int unusedFlagD = 0;
	
	/**
	 * The cell at column c and row r sits at gridX + cellWidth*c, gridY + cellHeight*r, so column
	 * 2 row 3 is drawn at 109, 148.
	 */
	private int gridX = 31;
	private int gridY = 85;
	private int cellWidth = 39;
	private int cellHeight = 21;
	private int panelX = 191;
	private int panelY = 80;
	private int levelX = 33;
	private int levelY = 169;
	/**
	 * The text box values are recomputed in init from the image sizes.
	 */
	private int textX = 26;
	private int textY = 202;
	private int textWidth = 140;
	private int textHeight = 30;
	
	private Image flagImage = null;//一口钟 
	private Image honorImage = null;//奖章
	private Image bulletImage = null;//亮光
	private Image lineImage = null;//线
	private Image wordImage = null;//“勇者进阶”
	private Image panelBackground = null;//底下
	private Image menuWordImage = null;//选中
	/**
	 * One entry per tower column: rows below the count are bought, the row equal to it is the next
	 * buyable one, and 5 means the column's flag row is bought too. onShow replaces these defaults
	 * from save data.
	 */
	private int[] upgradeCounts = {1,2,4,5};//升级次数
	/**
	 * One entry per tactic row of column 4, set to 1 once bought.
	 */
	private byte[] honorUnlocked = {0,1,0,1};
	/**
	 * Columns 0 to 3 are tower stats; column 4 is the tactic column drawn at panelX.
	 */
	private int cursorColumn = 0;
	/**
	 * -1 is the tab row, 0 to 3 are grid rows, and 4 is the flag row under the tower columns.
	 */
	private int cursorRow = 0;
	/**
	 * 0 shows the upgrade grid, 1 the unit encyclopedia.
	 */
	private int mode = 0;
	/**
	 * In mode 1 a negative value keeps focus on the tab row; otherwise left and right change the
	 * unit.
	 */
	private int subState = -1;
	
	private String[] towerStatNames = {"塔威力提高", "塔攻击速度提高",
			"塔攻击范围提高", "基地血量提高"};
	private String[] towerUpgradeTexts = {"防空塔最高可升到5级",
			"鱼雷发射塔最高可升到5级",
			"火焰塔最高可升到4级",
			"导弹塔最高可升到5级"};
	private String[] honorTexts = {"学会战术照明弹,可以使全屏内隐形敌人现形",
			"学会战术火力压制,使全屏敌人停止行动，持续8秒",
			"学会战术燃烧弹,全屏敌人将持续受火焰伤害:每秒总血量减6%.BOSS单位伤害减半,持续10秒",
			"学会战术梯次防御,生命值每秒回复8%,持续5秒"};
	
	private int blinkTick;
	/**
	 * Indexed by level, so entry 0 is the bonus before any upgrade; paint shows the entry for
	 * cursorRow + 1.
	 */
	public static final int[] attackBonusTable = {0, 5, 7, 12, 15};
	public static final int[] rangeBonusTable = {0, 5, 10, 15, 20};
	/**
	 * Upward scroll in drawWrappedText, in steps of scrollStep pixels; key presses reset it to 0
	 * so text restarts from the top.
	 */
	private int scrollTick;
	private int scrollStep = 1;
	
	private static String[] helpTexts = {"作战室分为【基地升级】和【敌人图鉴】两部分。"
			+ "在基地升级界面中，分布着一些属性点，分别对应着不同能力的强化和升级。"
			+ "主要分为防御塔的威力、速度、范围、耐久、相关战术和一些特殊塔的等级限制。"
			+ "需要消耗一定的荣誉点才能加上这些属性，同时，也要按照相应的路线来升级。"
			+ "荣誉点可通过消灭敌军的【精英单位】或者完成【任务】来获取。",
			"敌人图鉴里包含了以往战斗中遇到的敌人的信息，只有更加了解你的敌人才能在今后的战斗中取得胜利。"};
	
	public UpgradeScreen(MapSaveData saveData) {
		super(saveData);
	}
	
	/**
	 * honorImage holds four frames stacked vertically; paint passes 0 when bought, 1 when buyable,
	 * 2 when locked and 3 for the cursor.
	 */
	private void drawHonor(Graphics g, int x, int y, int frame) {
		int width = honorImage.getWidth();
		int frameHeight = honorImage.getHeight()/4;
		GameUtils.drawRegion(g, x, y, honorImage, 0, frameHeight*frame, width, frameHeight, 20);
	}
	
	private void drawBullet(Graphics g, int x, int y, int frame) {
		int width = bulletImage.getWidth();
		int frameHeight = bulletImage.getHeight()/4;
		GameUtils.drawRegion(g, x, y, bulletImage, 0, frameHeight*frame, width, frameHeight, 20);
	}
	
	/**
	 * flagImage holds four frames side by side, so the frame picks a quarter of the width.
	 */
	private void drawFlag(Graphics g, int x, int y, int frame) {
		int frameWidth = flagImage.getWidth()/4;
		int height = flagImage.getHeight();
		GameUtils.drawRegion(g, x, y, flagImage, frameWidth*frame, 0, frameWidth, height, 20);
	}
	
	private void drawLine(Graphics g, int x, int y, int frame) {
		int frameWidth = lineImage.getWidth()/4;
		int height = lineImage.getHeight();
		GameUtils.drawRegion(g, x, y, lineImage, frameWidth*frame, 0, frameWidth, height, 20);
	}
	
	/**
	 * Draws the arrows from the two halves of arrowImage, the selected unit centered with its
	 * scrolling text, and the units one step either side from layer 2 at x 54 and 186.
	 */
	private void drawSoldierPanel(Graphics g) {
		int top = 85;
		int arrowWidth = arrowImage.getWidth()/2;
		int arrowHeight = arrowImage.getHeight();
		GameUtils.drawRegion(g, 11, top + (60 - arrowHeight)/2, arrowImage, 0, 0, arrowWidth, arrowHeight, 20);
		GameUtils.drawRegion(g, 229 - arrowWidth, top + (60 - arrowHeight)/2, arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, 20);
		int[] bounds = new int[2];
		// frameTick advances once per paint, and the modulo keeps it within the tiles of layer 1.
		int frameCount = this.soldierAnims[this.selectedIndex].getTileCount(1);
		if(this.unlockedFlags[this.selectedIndex] == 1) {
			bounds = this.soldierAnims[this.selectedIndex].computeBoundsAt(1, 0);
			this.soldierAnims[this.selectedIndex].drawFrame(g, 1, this.frameTick%frameCount, Backdrop.screenWidth >> 1,  106 + (bounds[1] >> 1));
			++this.frameTick;
			g.setColor(16708028);
			drawWrappedText("名字："+this.soldierNames[this.selectedIndex]+"$兵种："+this.soldierTypes[this.selectedIndex]+"$等级："+this.soldierLevels[this.selectedIndex]+"$介绍："+this.soldierDescriptions[this.selectedIndex], 176, 80, 34, 153, g);
		}else {
			// Locked units use the size of askImage so the selection box and neighbor positions
			// still line up.
			bounds[0] = askWidth;
			bounds[1] = askHeight;
			g.drawImage(this.askImage, Backdrop.screenWidth >> 1, 106 + (bounds[1] >> 1), 33);
			g.setColor(16708028);
			g.drawString("尚未开启", 34, 153, 0);
		}
		// Neighbors wrap across 20 entries: with selectedIndex 0 the left one is (0 - 1 + 20) % 20
		// = 19.
		int neighbor = (this.selectedIndex + 1)%20;
		if(this.unlockedFlags[neighbor] == 1) {
			this.soldierAnims[neighbor].drawFrame(g, 2, 0, 186, 115 + (bounds[1] >> 1));
		}else {
			g.drawImage(this.askImage, 186, 115 + (bounds[1] >> 1), 33);
		}
		neighbor = (this.selectedIndex - 1 + 20)%20;
		if(this.unlockedFlags[neighbor] == 1) {
			this.soldierAnims[neighbor].drawFrame(g, 2, 0, 54, 115 + (bounds[1] >> 1));
		}else {
			g.drawImage(this.askImage, 54, 115 + (bounds[1] >> 1), 33);
		}
		// With focus in the unit list the box is drawn on even ticks only, so it blinks; on the
		// tab row it stays solid.
		++this.blinkTick;
		if(this.subState < 0 || this.blinkTick%2 == 0) {
			drawSelectionBox(g, bounds, 20);
		}
		drawButtons(g, 7, 0);
	}
	
	/**
	 * Draws four L-shaped corners, each a 6 by 2 and a 2 by 6 rectangle. They frame a box of the
	 * given size plus 2 pixels, centered horizontally on the screen at y 106.
	 */
	private static void drawSelectionBox(Graphics g, int[] size, int padding) {
		int left = (Backdrop.screenWidth >> 1) - (size[0] >> 1) - 2;
		int right = (Backdrop.screenWidth >> 1) + (size[0] >> 1) + 2;
		int top = 106 - (size[1] >> 1) - 2;
		int bottom = 106 + (size[1] >> 1) + 2;
		g.setColor(16777215);
		g.fillRect(left - 2, top - 2, 6, 2);
		g.fillRect(left - 2, top - 2, 2, 6);
		g.fillRect(right - 4, top - 2, 6, 2);
		g.fillRect(right, top - 2, 2, 6);
		g.fillRect(left - 2, bottom, 6, 2);
		g.fillRect(left - 2, bottom - 4, 2, 6);
		g.fillRect(right - 4, bottom, 6, 2);
		g.fillRect(right, bottom - 4, 2, 6);
	}
	
	/**
	 * Steps index by delta modulo the unit count; adding the length first keeps it non-negative
	 * for delta -1, so index 0 with 20 units gives 19. With no units the index comes back
	 * unchanged.
	 */
	private int wrapIndex(int index, int delta) {
		if(0 >= this.units.length) {
			return index;
		}else {
			index = (index + delta + this.units.length)%this.units.length;
			return index;
		}
	}
	
	/**
	 * Reads with one read call into a 30720-byte buffer and returns a copy trimmed to the count
	 * read. Any exception yields null, including an empty stream, where a count of -1 makes the
	 * array size negative.
	 */
	private byte[] readResource(String path) {
		try {
			InputStream input = this.getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(input);
			byte[] buffer = new byte[30720];
			int length = stream.read(buffer);
			stream.close();
			byte[] data = new byte[length];
			System.arraycopy(buffer, 0, data, 0, length);
			return data;
		}catch (Exception ex) {
			new StringBuffer().append("读取文件错误").append(path);
			return null;
		}
	}
	
	/**
	 * Wraps lines to width minus 10 and clips drawing to the box.
	 */
	private void drawWrappedText(String text, int width, int height, int x, int y, Graphics g) {
		String[] lines =  GameUtils.wrapText(text, Fonts.font, width - 10);
		g.setColor(16773568);
		g.setFont(Fonts.font);
		g.setClip(x, y, width, height);
		int startY = y;
		// Scrolls only when the lines are taller than the box, raising the text scrollStep pixels
		// per call. The test reduces to scrollTick*scrollStep > lines*lineHeight, meaning the last
		// line has left the top. Then scrollTick becomes -5, so the next call draws the text 4
		// pixels below y before it climbs again; with 3 lines of height 15 and step 1 this happens
		// on call 46.
		if(height < lines.length *Fonts.lineHeight) {
			++this.scrollTick;
			startY = y - this.scrollTick * this.scrollStep;
			if(y - startY - height >lines.length * Fonts.lineHeight - height) {
				this.scrollTick = -5;
			}
		}
		for(int line = 0; line <lines.length; ++line) {
			g.drawString(lines[line], x, startY + line * Fonts.lineHeight, 20);
		}
		// Restores the full-screen clip so later drawing is not cut to the box.
		g.setClip(0, 0, Backdrop.screenWidth, Backdrop.screenHeight);
	}
	
	public final void onKey(int key) {
		// While a dialog is open it takes every key, so the cursor cannot move between a quote and
		// onResult.
		if(this.dialog.isVisible()) {
			this.dialog.onKey(key);
		}else {
			if(this.mode == 0) {
				// On the tab row, left or right switches to the unit view; keys 52 and 54 act as
				// left and right, as 50 and 56 act as up and down below.
				if(this.cursorRow < 0 && (key == -3 || key == -4 || key == 52 || key == 54)) {
					this.mode = 1;
				}else {
					this.scrollTick = 0;
					switch(key) {
					case -7:
						if(this.cursorRow >= 0) {
							// A cell in columns 0 to 3 is buyable only when its row equals the
							// column's count: above it is not yet open, below it is already
							// bought.
							if(this.cursorColumn >= 0 && this.cursorColumn < 4 && this.cursorRow - this.upgradeCounts[this.cursorColumn] > 0) {
								this.dialog.open(1, "尚未开启", 4, this);
							}else if(this.cursorColumn >= 0 && this.cursorColumn < 4 && this.cursorRow - this.upgradeCounts[this.cursorColumn] < 0) {
								this.dialog.open(1, "已经升级过了", 4, this);
							}else if(this.cursorColumn == 4 && this.honorUnlocked[this.cursorRow] == 1) {
								this.dialog.open(1, "已经升级过了！", 4, this);
							}else if(this.cursorColumn == 4 && (this.upgradeCounts[0] < this.cursorRow + 1 || this.upgradeCounts[1] < this.cursorRow + 1 || this.upgradeCounts[2] < this.cursorRow + 1 || this.upgradeCounts[3] < this.cursorRow + 1)) {
								this.dialog.open(1, "尚未开启！", 4, this);
							}else {
								// Cost rises 5 per row: tower cells cost 10 + 5r and tactics 15 +
								// 5r, so tower row 2 costs 20 and tactic row 3 costs 30. Flag row
								// 4 costs 30 and is buyable once its column has 4 levels.
								int cost = 0;
								if(this.cursorColumn < 4) {
									cost = 10 + this.cursorRow * 5;
								}
								if(this.cursorColumn == 4) {
									cost = 15 + this.cursorRow *5;
								}
								if(cost > MapSaveData.getHonor()) {
									StringBuffer message = new StringBuffer().append("需要荣誉").append(cost).append("。荣誉不够！");
									this.dialog.open(1, message.toString(), 4, this);
								}else {
									StringBuffer question = new StringBuffer().append("需要荣誉").append(cost).append("。是否升级？");
									// Only this question dialog leads to a purchase; onResult
									// recomputes the same cost from the unchanged cursor.
									this.dialog.open(0, question.toString(), 24, this);
								}
							}
						}
						break;
					case -4:
					case 54:
						// Right stops at column 4, and on the flag row at column 3, because the
						// tactic column has no row 4.
						if(this.cursorRow == 4 && this.cursorColumn == 3 || this.cursorColumn >= 4) {
							break;
						}
						this.cursorColumn++;
						break;
					case -3:
					case 52:
						if(this.cursorColumn > 0) {
							this.cursorColumn--;
						}
						break;
					case -2:
					case 56:
						// Down stops at row 4, and in the tactic column at row 3.
						if(this.cursorColumn == 4 && this.cursorRow == 3 || this.cursorRow >= 4) {
							break;
						}
						this.cursorRow++;
						break;
					case -1:
					case 50:
						// Up can reach -1, the tab row, but not beyond.
						if(this.cursorRow >= 0) {
							this.cursorRow--;
						}
						break;
					}
				}
			}else {
				// Mode 1 with focus on the tab row: left or right returns to the grid, and down
				// moves focus into the unit list.
				if(this.subState < 0) {
					if(key != -3 && key != -4 && key != 52 && key != 54) {
						if(key == -2 || key == 56) {
							this.subState = 1;
							this.tier = 0;
						}
					}else {
						this.mode = 0;
					}
				}else {
					switch(key) {
					case -4:
					case 54:
						// Resetting the scroll and frame ticks starts the new unit's text and
						// animation from the beginning.
						this.scrollTick = 0;
						this.frameTick = 0;
						if(this.tier < 4) {
							this.tier++;
						}else {
							this.tier = 4;
						}
						this.selectedIndex = this.wrapIndex(this.selectedIndex, 1);
						break;
					case -3:
					case 52:
						this.scrollTick = 0;
						this.frameTick = 0;
						if(this.tier > 0) {
							this.tier--;
						}else {
							this.tier = 0;
						}
						this.selectedIndex = this.wrapIndex(this.selectedIndex, -1);
						break;
					case -1:
					case 50:
						this.subState = -1;
						break;
					}
				}
			}
			// The exit key works in both modes once no dialog is open.
			if(key == -6) {
				MusicPlayer.getInstance();
				MusicPlayer.stopPlayer();
				this.gameScreen.setScreen(1, 5);
				// Levels and honor flags are written to save data only here, on leaving. A column
				// at level 5 unlocks its own tactic.
				MapSaveData.setMapCounts(this.upgradeCounts);
				for(int column = 0; column < this.upgradeCounts.length; ++column) {
					if(this.upgradeCounts[column] > 4) {
						// Tower columns 0 to 3 map to tactic ids 3, 4, 1 and 5.
						switch(column) {
						case 0:
							MapSaveData.unlockTactic(3, 1);
							break;
						case 1:
							MapSaveData.unlockTactic(4, 1);
							break;
						case 2:
							MapSaveData.unlockTactic(1, 1);
							break;
						case 3:
							MapSaveData.unlockTactic(5, 1);
							break;
						}
					}
				}
				MapSaveData.setSpareBytes(this.honorUnlocked);
			}
		}
	}
	
	public final void paint(Graphics g) {
		if(dialog.isVisible()) {
			dialog.paint(g);
		}else {
			// Fills the background, then draws the panel image at the top and bottom, each
			// followed by a copy to its right drawn with transform 2, the MIDP mirror.
			Backdrop.fill(g, 2701868);
			int panelHeight = panelBackground.getHeight();
			int panelWidth = panelBackground.getWidth();
			g.drawImage(this.panelBackground, 0, 0, 20);
			int bottomY = Backdrop.screenHeight - panelHeight;
			GameUtils.drawRegion(g, this.panelBackground, 0, 0, panelWidth, panelHeight, 2, panelWidth, 0, 20);
			GameUtils.drawRegion(g, Backdrop.screenWidth >> 1, 5, this.titleImage, 0, 0, 43, 15, 17);
			g.drawImage(this.panelBackground, 0, bottomY, 20);
			GameUtils.drawRegion(g, this.panelBackground, 0, 0, panelWidth, panelHeight, 2, panelWidth, bottomY, 20);
			if(mode == 0) {
				this.bgAnim.drawFrame(g, 0, 0, 6, 27);
				// Underlines the grid tab while the cursor is on the tab row.
				if(this.cursorRow < 0) {
					g.setColor(16054416);
					g.fillRect(26, 48, 60, 2);
				}
				g.drawImage(this.wordImage, 27, 65, 0);
				for(int column = 0; column < 4; ++column) {
					for(int row = 0; row < 4; ++row) {
						int x = this.gridX + this.cellWidth * column;
						int y = this.gridY + this.cellHeight * row;
						// Bullet and line frames follow the column count: bought rows, then the
						// next buyable row, then locked rows.
						if(row < this.upgradeCounts[column]) {
							this.drawBullet(g, x, y, 0);
							this.drawLine(g, x + this.bulletImage.getWidth(), y - 3, 0);
							this.drawLine(g, x, y + this.bulletImage.getHeight()/3, 2);
						}else if(row == this.upgradeCounts[column]) {
							this.drawBullet(g, x, y, 1);
							this.drawLine(g, x + this.bulletImage.getWidth(), y - 3, 1);
							this.drawLine(g, x, y + this.bulletImage.getHeight()/3, 3);
						}else {
							this.drawBullet(g, x, y, 2);
							this.drawLine(g, x + this.bulletImage.getWidth(), y - 3, 1);
							this.drawLine(g, x, y + this.bulletImage.getHeight()/3, 3);
						}
					}
					// The flag shows frame 2 below level 4, 1 at level 4 and 0 at level 5; frame 3
					// marks the cursor on the flag row.
					if(this.upgradeCounts[column] < 4) {
						this.drawFlag(g, this.levelX + this.cellWidth * column, this.levelY, 2);
					}else if(this.upgradeCounts[column] == 4) {
						this.drawFlag(g, this.levelX + this.cellWidth * column, this.levelY, 1);
					}else {
						this.drawFlag(g, this.levelX + this.cellWidth * column, this.levelY, 0);
					}
					if(this.cursorRow == 4 && this.cursorColumn < 4 && this.cursorColumn >= 0) {
						this.drawFlag(g, this.levelX + this.cellWidth * this.cursorColumn, this.levelY, 3);
					}
				}
				if(this.cursorRow >= 0 && this.cursorRow <= 3 && this.cursorColumn <= 3) {
					this.drawBullet(g, this.gridX + this.cellWidth * this.cursorColumn, this.gridY + this.cellHeight * this.cursorRow, 3);
				}
				for(int row = 0; row < 4; ++row) {
					if(this.honorUnlocked[row] == 1) {
						this.drawHonor(g, this.panelX, this.panelY + this.cellHeight * row, 0);
					}else if(this.upgradeCounts[0] > row && this.upgradeCounts[1] > row && this.upgradeCounts[2] > row && this.upgradeCounts[3] > row) {
						this.drawHonor(g, this.panelX, this.panelY + this.cellHeight * row, 1);
					}else {
						this.drawHonor(g, this.panelX, this.panelY + this.cellHeight * row, 2);
					}
				}
				if(this.cursorColumn == 4 && this.cursorRow < 4 && this.cursorRow >= 0) {
					this.drawHonor(g, this.panelX, this.panelY + this.cellHeight * this.cursorRow, 3);
				}
				// Tower cells show the bonus the row's level would give: column 0 row 1 shows
				// attackBonusTable[2], which is 7%. Column 3 uses rangeBonusTable instead.
				if(this.cursorColumn >= 0 && this.cursorColumn < 4 && this.cursorRow >= 0 && this.cursorRow < 4) {
					if(this.cursorColumn == 3) {
						this.drawWrappedText(this.towerStatNames[this.cursorColumn] + rangeBonusTable[this.cursorRow + 1] + "%", this.textWidth, this.textHeight, this.textX, this.textY, g);
					}else {
						this.drawWrappedText(this.towerStatNames[this.cursorColumn] + attackBonusTable[this.cursorRow + 1] + "%", this.textWidth, this.textHeight, this.textX, this.textY, g);
					}
				}
				if(this.cursorColumn == 4 && this.cursorRow < 4 && this.cursorRow >=0) {
					this.drawWrappedText(this.towerUpgradeTexts[this.cursorRow], this.textWidth, this.textHeight, this.textX, this.textY, g);
				}
				// The flag row shows the tactic text for its column.
				if(this.cursorRow == 4 && this.cursorColumn < 4) {
					int column = this.cursorColumn;
					this.drawWrappedText(this.honorTexts[column], this.textWidth, this.textHeight, this.textX, this.textY, g);
				}
				g.drawImage(this.moneyIcon, this.panelX, this.levelY, 0);
				// moneyDigits holds ten glyphs stacked vertically, so each is a tenth of its
				// height.
				GameUtils.drawNumber(g, this.moneyDigits, new StringBuffer().append(MapSaveData.getHonor()).append("").toString(), this.panelX + this.moneyIcon.getWidth() + 3, this.levelY + 5, this.moneyDigits.getWidth(), this.moneyDigits.getHeight()/10);
				// The right button appears only while the cursor is inside the grid.
				if(cursorRow < 0) {
					drawButtons(g, 7, 0);
				}else {
					drawButtons(g, 7, 4);
				}
			}else if(mode == 1) {
				this.bgAnim.drawFrame(g, 1, 0, 6, 27);
				if(this.subState < 0) {
					g.setColor(16054416);
					g.fillRect(132, 48, 60, 2);
				}
				this.drawSoldierPanel(g);
			}
			// Each help text opens the first time its view is painted; clearing the flag and
			// saving keeps it from reopening.
			if(MapSaveData.soundFlags[1] == 1 && mode == 0) {
				dialog.openSized(-1, helpTexts[0], 3, this, 210, 250);
				MapSaveData.soundFlags[1] = 0;
				MapSaveData.saveToStore();
			}else if(MapSaveData.soundFlags[2] == 1 && mode == 1) {
				dialog.openSized(-1, helpTexts[1], 3, this, 210, 250);
				MapSaveData.soundFlags[2] = 0;
				MapSaveData.saveToStore();
			}
		}
	}
	
	/**
	 * The left label is always the 15-pixel strip at y 105 of menuWordImage. The right label,
	 * drawn only when rightButton is not 0, is strip rightButton, so 4 picks y 60.
	 */
	private void drawButtons(Graphics g, int style, int rightButton) {
		int frame = rightButton;
		GameUtils.drawRegion(g, 3, 315, menuWordImage, 0, 105, 30, 15, 36);
		if(rightButton != 0) {
			GameUtils.drawRegion(g, 237, 315, menuWordImage, 0, frame * 15, 30, 15, 40);
		}
	}
	
	public final int getScreenId() {
		return 5;
	}
	
	/**
	 * Must run after init, because askImage is read at the end.
	 */
	public final void onShow() {
		// The header is skipped up to the unit count byte: 4 bytes, then a byte and a short.
		byte[] data = this.readResource("/2.soldier");
		if(data != null) {
			ByteReader reader = new ByteReader(data);
			reader.skip(4);
			reader.readByte();
			reader.readShort();
			byte count = reader.readByte();
			// The count goes into MonsterType's static field before each unit reads its own
			// record.
			MonsterType.count = count;
			this.units = new MonsterType[count];
			for(int index = 0; index < count;++index) {
				this.units[index] = new MonsterType();
				this.units[index].read(reader);
			}
		}
		this.soldierAnims = new TileMap[this.units.length];
		this.frameData = new int[this.units.length][];
		int index = 0;
		try {
			// The do-while visits each index once, because wrapIndex returns to 0 after the last
			// unit and ends the loop.
			do {
				if(this.soldierAnims[index] == null) {
					this.soldierAnims[index] = new TileMap("/soldier", "soldier" + index, true);
					this.frameData[index] = new int[this.soldierAnims[index].getTileCount(3) + 1];
					int[] first = this.soldierAnims[index].getBounds(2, 0);
					// Packs two bound values into one int as high and low 16 bits, so {30, 40}
					// becomes 30*65536 + 40 = 1966120.
					this.frameData[index][0] = (first[0] << 16) + first[1];
					for(int frame = 1; frame < this.frameData[index].length; ++frame) {
						int[] bounds = this.soldierAnims[index].getBounds(3, frame - 1);
						this.frameData[index][frame] = (bounds[0] << 16) + bounds[1];
					}
				}
			}while((index = this.wrapIndex(index, 1)) != 0);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		// Save data replaces the default levels and flags, so the field initializers matter only
		// before onShow.
		this.upgradeCounts = MapSaveData.getMapCounts();
		this.honorUnlocked = MapSaveData.getSpareBytes();
		this.askHeight = this.askImage.getHeight();
		this.askWidth = this.askImage.getWidth();
		this.unlockedFlags = MapSaveData.getUnlockFlags();
		this.mode = 0;
	}
	
	public final void init() {
		// Each loading.update() marks one step; the five calls match getWork returning 5.
		LoadingScreen loading = saveData.getFirstScreen();
		try {
			flagImage = GameUtils.loadImage("/main/upgradeFlag.png");
			loading.update();
			honorImage = GameUtils.loadImage("/main/upgradeHonor.png");
			loading.update();
			bulletImage = GameUtils.loadImage("/main/upgradeBullet.png");
			lineImage = GameUtils.loadImage("/main/upgradeLine.png");
			loading.update();
			wordImage = GameUtils.loadImage("/main/upgradeWord.png");
			bgAnim = new TileMap("/main","upgrade",false);
			loading.update();
			panelBackground = GameUtils.loadImage("/p2.png");
			loading.update();
			menuWordImage = GameUtils.loadImage("/menu_word.png");
			arrowImage = GameUtils.loadImage("/arrow.png");
			moneyIcon = GameUtils.loadImage("/iconm.png");
			moneyDigits = GameUtils.loadImage("/num_money.png");
			askImage = GameUtils.loadImage("/ask.png");
			titleImage = GameUtils.loadImage("/titleword.png");
			// The text box starts one pixel under the honor icon and leaves 27 pixels on each
			// side. It ends 32 pixels above the bottom panel.
			textY = levelY + moneyIcon.getHeight() + 1;
			textX = 27;
			textWidth = Backdrop.screenWidth - (textX << 1);
			textHeight = Backdrop.screenHeight - textY - panelBackground.getHeight() - 2 -30;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The loading steps taken while this screen loads.
	 */
	public final int getWork() {
		return 5;
	}

	public final void onHide() {
		super.onHide();
	}
	
	/**
	 * Animations are released before their references are cleared, and the null checks let this
	 * run when they were never built.
	 */
	public final void release() {
		flagImage = null;
		honorImage = null;
		bulletImage = null;
		lineImage = null;
		wordImage = null;
		if(bgAnim != null) {
			bgAnim.release();
			bgAnim = null;
		}
		panelBackground = null;
		menuWordImage = null;
		arrowImage = null;
		moneyIcon = null;
		moneyDigits = null;
		askImage = null;
		titleImage = null;
		units = null;
		if(soldierAnims != null) {
			int length = soldierAnims.length;
			for(int index = 0; index < length; ++index) {
				if(soldierAnims[index] != null) {
					soldierAnims[index].release();
					soldierAnims[index] = null;
				}
			}
			soldierAnims = null;
		}
		GameUtils.releaseAll();
	}
	
	public final void handleEvent(int event) {
		
	}
	
	/**
	 * Applies the purchase for the cell under the cursor when the event type is 0 with bit 8 set.
	 * The cost matches the amount quoted in onKey, and the balance is saved at once.
	 */
	public final void onResult(int type, int buttons) {
		if(type == 0 && (buttons & 8) == 8) {
			if(cursorColumn >= 0 && cursorColumn < 4) {
				// The dialog blocks cursor keys, so cursorRow still equals this column's count and
				// the increment moves the buyable row down. From 4 it reaches 5, which unlocks the
				// column's tactic on exit.
				upgradeCounts[cursorColumn]++;
				MapSaveData.setHonor(MapSaveData.getHonor() - (10 + cursorRow * 5));
				MapSaveData.saveToStore();
			}else if(cursorColumn == 4) {
				honorUnlocked[cursorRow] = 1;
				MapSaveData.setHonor(MapSaveData.getHonor() - (15 + cursorRow * 5));
				MapSaveData.saveToStore();
			}
		}
	}
}
