/*
 * Runs one stage of a tower-defence battle on a 240x320 canvas. start() reads the stage file,
 * tower and monster types, images, tactic cards and the stage-0 tutorial script, then changeScreen
 * picks a numbered screenState that paint, onKey and tick each switch on. tick counts 250 ms
 * steps: on each new step towers scan and updateMission spawns soldiers and advances waves, while
 * every frame soldiers walk toward exits and cost health, towers fire and bullets move. The map is
 * a packed cell grid drawn under the non-positive scrollX/scrollY offset; sprites hold screen
 * positions while the cursor holds map positions. release() drops the loaded images and frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏战斗界面-关卡地图界面
 */
public final class BattleScreen extends Screen implements DialogListener {

    /**
     * cursorX and cursorY hold the cursor's x and y in map pixels, before scrolling. Key handling
     * keeps them multiples of tileSize, within 0 to (mapWidth-1) or (mapHeight-1) times tileSize.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Parent group of towerList and enemyList. drawMap draws it in two passes, layer 1 below the
     * overlay tiles and layer 2 above them, and moveMap shifts it as one when the view scrolls.
     */
    private SpriteGroup towerMap;
    /**
     * Soldiers on the field. tick removes a dead soldier once its deathTimer passes 15 frames, and
     * any soldier that reaches an exit, calling reset() on each as it leaves the list.
     */
    public SpriteGroup enemyList;
    /**
     * Attack sprites. This group is not inside towerMap, so moveMap and drawMap shift and draw it
     * on their own, and tick drops entries whose finished flag is set.
     */
    public SpriteGroup bulletList;
    /**
     * Placed towers. Its selection is the tower under the cursor: each cursor move calls
     * findTowerAt, which also sets the group's cursor index, and then select(); confirm on the map
     * opens the upgrade panel for the selection.
     */
    public SpriteGroup towerList;
    /**
     * Spent when a tower is placed in state 5 and raised by GameUtils.addBonus(money, 5) at each
     * wave change; the buy and upgrade prompts compare prices against it.
     */
    public int money;
    /**
     * One entry per tower type, read from the types file the stage names. Its index is the type
     * index shared by towerIndex, Tower.frames, frameTable and nextTowerType.
     */
    private FrameData[] towerTypes;
    public MonsterType[] monsterTypes;
    /**
     * False until the first confirm press on the map, which only sets it and starts a timed
     * mission's clock. Spawning, soldier movement, tower fire, tactic ticks and the build menu all
     * wait for it.
     */
    public boolean gameStarted;
    /**
     * For a timed mission, the time the live map was last left, or the stage was loaded; on return
     * to state 1 changeScreen adds the time away to the mission's pauseOffset.
     */
    private long pauseTime = 0L;
    /**
     * One SoldierConfig per wave, read in order from the stage file and indexed by currentWave;
     * its count sets how many units the wave spawns.
     */
    public SoldierConfig[] waves;
    /**
     * The Graphics of the paint call in progress, kept so helpers such as drawCountdown and the
     * alert border in drawMap can draw without a parameter.
     */
    private Graphics screenGraphics;
    /**
     * Counts drawMap calls. Drawing the alert border resets it to 0, so with alertBorder set the
     * border shows on every second frame; it also wraps to 0 past 65535.
     */
    private int blinkCounter;
    /**
     * Owner taken from the save data in the constructor; its setScreen calls leave the battle for
     * a restart, the next stage or the main menu.
     */
    private GameScreen menuController;
    /**
     * The lines of /conversation/educationTalk.txt split on '$'. tutorialIndex points at the next
     * line to show in ConversationBox.
     */
    private String[] tutorialLines;
    /**
     * On stage 0, set by updateMission when the first tutorial talk opens and cleared at
     * educationStep 13. While set, changeScreen skips the tower pause-time bookkeeping, selling is
     * refused, upgrades are refused outside steps 3 and 12, and drawMap shows the step's hint
     * text.
     */
    private boolean educationMode;
    /**
     * Path of the overlay tile sheet, built in loadStage and handed to GameUtils.releaseImage by
     * release().
     */
    private String mapPath;
    /**
     * Built only when the overlay sheet name starts with "sea"; drawTerrain uses its three
     * animation rows for cells of type 7, 8 and 9.
     */
    private TileMap seaBackground;
    public boolean paused = false;
    /**
     * Set by drawTaskPanel when the bottom of the text fits inside the 220-pixel clip;
     * handleTaskKey starts a downward scroll only while this is false.
     */
    private boolean scrolledToEnd;
    /**
     * Pixels moved in the scroll step in progress; when it reaches two line heights the step ends
     * and scrollState returns to 0.
     */
    private int tickOffset;
    /**
     * Direction of the objectives-text scroll: -1 moves the text up, 1 moves it down, 0 is idle.
     * drawTaskPanel applies one line height per paint, so each key press scrolls exactly two
     * lines.
     */
    private int scrollState;
    /**
     * Vertical offset of the objectives text, 0 or negative. The pause menu resets it to 0 before
     * opening the panel, and the up arrow is drawn while it is below 0.
     */
    private int scrollOffset;
    /**
     * Pause-menu labels. onKey's state-4 handling uses the same indices, and item 3 is drawn as
     * the current music state instead of its label.
     */
    private static final String[] menuItems = {
        "继续游戏", "任务提示", "战术介绍", "设置", "帮助", "重新开始", "返回主菜单"
    };
    /**
     * Per objective, true once its checkbox fill animation has finished. showTaskPanel won't
     * reopen the panel for an objective already unlocked this way.
     */
    private boolean[] cardUnlocked;
    /**
     * Index of the objective whose checkbox is animating. drawCheckbox resets it to the first
     * cleared objective that is not yet unlocked.
     */
    private int confirmIndex;
    /**
     * Fill progress, 0 to 10, of the animating checkbox; each frame shows one more tenth of
     * checkbox.png's width.
     */
    private int statusTimer;
    /**
     * For timed missions, a seconds value updateMission derives each step from the mission's
     * delay, start, reset and pause times. A negative value hides the countdown and holds back the
     * timed wave advance.
     */
    private long missionStartTime = 0L;
    /**
     * Turns on the red frame drawMap flashes around the screen.
     */
    private boolean alertBorder = false;
    /**
     * Win-menu items; handleWinKey maps 0, 1 and 2 to the next stage, a restart and the main menu.
     */
    private static final String[] resultItems = {"下一战役", "重新开始", "返回菜单"};
    /**
     * Lose-menu items, mapped by handleLoseKey to a restart and the main menu.
     */
    private static final String[] loseItems = {"重新开始", "返回菜单"};
    /**
     * Entrance cells found in loadStage (cell type 4), row and column in matching slots. There is
     * room for five; loadStage fills unused slots with -1, and the first slot with both values -1
     * ends drawMap's arrow loop.
     */
    private int[] spawnRows = new int[5];
    private int[] spawnCols = new int[5];
    /**
     * Exit cells (type 5), kept the same way; soldier.advance receives both exit arrays.
     */
    private int[] exitRows = new int[5];
    private int[] exitCols = new int[5];
    /**
     * Map scroll in pixels, 0 or negative, since resetState sets 0 and moveMap refuses positive
     * values. A map pixel appears at map position plus scroll, before drawMap's translate, and key
     * handling moves it one tile at a time.
     */
    public int scrollY;
    public int scrollX;
    /**
     * Map size in tiles, read height first and then width from the stage file.
     */
    private int mapHeight;
    public int mapWidth;
    /**
     * One packed short per cell, row-major at row * mapWidth + col. The low four bits are the cell
     * type: 0 and 6 are build spots for different tower kinds, 1 takes mines, 4 is an entrance, 5
     * an exit and 7 to 9 animate when seaBackground exists. Setting it to null makes start()
     * reload the stage.
     */
    private short[] terrainData;
    /**
     * Per-cell flip codes read alongside terrainData: the high four bits for the base tile, the
     * low four for the overlay tile, each 0 to 3 in drawTerrain.
     */
    private byte[] terrainFlags;
    /**
     * Mines indexed like terrainData and created by markTileArea; drawMap draws each ready one
     * with the image its mode picks.
     */
    public Mine[] mineGrid;
    private Image cursorImage;
    private Image mineImage;
    private Image mineWaterImage;
    /**
     * Seven icons from /tactical/0.png to /tactical/6.png; drawTacticIcon shows lockIcon instead
     * when the saved flag for that index is not 1.
     */
    private Image[] tacticalIcons;
    private Image lockIcon;
    /**
     * Tactic cards read from /0.tactical. selectedCard indexes it; '#' and '*' step through it
     * with wraparound and '0' uses the selected card.
     */
    public Tactic[] tactics;
    /**
     * Stage 0 only. drawMap asks it to render while showHint is set and clears showHint once
     * renderShadows returns true.
     */
    private PlaneFlyover planeFlyover;
    public boolean showHint;
    /**
     * start() calls resetState only while this is set.
     */
    private boolean started = true;
    private boolean ready;
    private Image menuImage;
    private int tickCounter;
    private boolean firstUpdateDone;
    private int menuDelay = 0;
    private int menuCursor = 0;
    private boolean noPlaneEscaped;
    private boolean noInfantryEscaped;
    private boolean noneEscaped = true;
    /**
     * Units in the current wave, copied from waves[currentWave].count when a wave starts; all of
     * them spawned plus an empty field ends a WaveMission wave.
     */
    private int waveUnitsTotal;
    /**
     * Tutorial progress on stage 0. initEducation sets -1, onResult(5, 2) adds one, and build or
     * upgrade actions move it on from steps 2, 3, 5, 7, 11 and 12; updateMission opens the
     * tutorial talks at fixed step and wave pairs.
     */
    public int educationStep = 0;
    private int tutorialIndex = 0;
    /**
     * Cleared at several tutorial talks and set again after the required build or upgrade; while
     * it is false a request for the live map lands on the frozen map.
     */
    private boolean playAllowed = true;
    private Image scrollArrowImage;
    private Image bottomBar;
    private Image rongyuiconm;
    private Image rongyuicons;
    /**
     * Per tower type, built in loadTowerFrames: slot 0 packs the first two bound values of the
     * idle frame as (a << 16) + b, and each later slot does the same for one attack frame.
     * Example: bounds 20 and 30 pack to 1310750. tick reads only its length.
     */
    private int[][] frameTable;
    /**
     * One flag per objective of the stage (its length is the number of Fonts.stageTexts entries),
     * set by checkWaveTasks and checkFinalTasks. applyRewards pays for each set flag, and
     * updateMission goes straight to the win screen only when the last one is set.
     */
    public boolean[] waveCleared;
    /**
     * Units of the current wave spawned so far; updateMission spawns at most one per call, which
     * is once per 250 ms step.
     */
    private int waveUnitsSpawned;
    private Image selectArrowImage;
    private int menuSelection;
    /**
     * Opening animation of the pause menu: changeScreen(4) resets it to 0, tick raises it by one
     * per frame up to 5, and only at 5 does drawTowerMenu draw the items.
     */
    private int menuAnimStep;
    /**
     * Same for the result screens, 0 to 15, reset when state 11 or 12 opens.
     */
    private int resultAnimStep;
    private boolean educationPending = false;
    /**
     * Holds two values in turn: the time the live map was left, and then, on return, the length of
     * that absence, which is passed to each tower's updateTime.
     */
    private long pauseStartTime;
    private Image addMoneyImage;
    private Image towerLevelImage;
    private Image sellImage;
    private TileMap upgradePanel;
    private Image checkboxImage;
    private Image mjImage;
    private Image sjImage;
    private Image djImage;
    private Image blImage;
    private Image xmImage;
    private Image winImage;
    private Image loseImage;
    private Image tgImage;
    /**
     * Picks /<stageId>.stage and drives music, allowed tower types, objectives and rewards; 0 is
     * the tutorial stage and 8 is the stage whose win sets levelWon.
     */
    public int stageId = 4;
    private int idleCounter;
    /**
     * Index into tactics of the card in the centre of the card bar and on the tactic info screen.
     */
    public int selectedCard;
    private String statusText = "";
    private boolean unusedFlag = false;
    /**
     * First wave in the icon strip at the top. While it trails currentWave, drawWaveIcons slides
     * the strip one pixel per paint and jumps to currentWave after 18 pixels.
     */
    private int waveIconIndex;
    private static final int iconStartX = 106;
    private static final int iconY = 7;
    /**
     * Screen x and y of the first wave icon; only x moves, between iconStartX and iconStartX - 18.
     */
    private int[] iconScrollPos = {iconStartX, iconY};
    private Image bossSoldierImage;
    private Image manImage;
    private Image tankImage;
    private Image bossTankImage;
    private Image bossPlaneImage;
    private Image flyImage;
    private Image bossBoatImage;
    private Image boatImage;
    /**
     * Index into waves; after the last wave it runs one past the end, which stops spawning in
     * updateMission.
     */
    public int currentWave;
    private TileMap buyPanel;
    /**
     * Soft-key labels are anchored this many pixels above the bottom edge.
     */
    private static final int softKeyOffset = 8;
    public static final int bottomHeight = 30;
    /**
     * Result of canBuildHere for the placement cursor, refreshed on every cursor move in state 5;
     * it picks the cell colour and whether confirm builds.
     */
    private boolean canPlaceTower;
    /**
     * Gets the first look at every key in onKey; its choices come back through onResult with the
     * action number it was opened with.
     */
    private Dialog dialogBox = new Dialog();
    private String hintText = "";
    private boolean dialogShown = false;
    /**
     * Read from the end of the stage file. updateMission and changeScreen treat a WaveMission and
     * a TimedMission differently, and isDone decides when the stage is over.
     */
    private MissionRunner missionRunner;
    /**
     * Time of the first tick; tickIndex counts 250 ms steps from it.
     */
    private long startTime;
    /**
     * Last tickIndex handled, so step work runs once per new step however often tick is called.
     */
    private long lastTick;
    /**
     * Set to -1 at each wave change, then lowered by one per step until it passes -32 and returns
     * to 0.
     */
    private int waveBanner;
    /**
     * Seconds value for timed missions, copied from missionStartTime whenever a wave advances;
     * drawCountdown and updateMission compare the two.
     */
    public long elapsedTime = 0L;
    /**
     * Set when stage 8's mission is done; the win screen then shows a closing message and confirm
     * goes straight to the main menu.
     */
    private boolean levelWon;
    /**
     * Scratch rectangle set just before a Tower is built or a soldier is acquired, holding the new
     * sprite's centre in screen coordinates.
     */
    private Rect focusPoint = new Rect(0, 0);
    private Tower selectedTower;
    /**
     * Step counter for state 9, which loads the buy-menu images: tick advances it each frame, step
     * 2 loads, step 4 opens state 3, and paint draws a black line widening with it.
     */
    private int buildStep;
    private Image selectTowerImage;
    /**
     * Animation row for the centre of the buy strip: 1 for types 5, 6 and 7, 3 for the others, the
     * same attack rows loadTowerFrames picks.
     */
    private int selectedPage;
    /**
     * Frame within that row; advances each paint, wraps at the row's frame count, and resets to 0
     * when the type changes.
     */
    private int pageIndex = 0;
    private Image panelImage;
    private Image hpNumberImage;
    /**
     * health is shown in the status bar: escaping soldiers subtract from it,
     * addHealth keeps it within 0 to maxHealth, and 0 opens the lose screen.
     */
    private int health;
    /**
     * Health cap after the upgrade bonus in loadStage; the status bar and addHealth both use it.
     */
    private int maxHealth;
    private Image moneyNumberImage;
    private Image moneyIcon;
    /**
     * Radius drawn for the range outline, reset to 0 on every cursor move on the map so the
     * outline grows again.
     */
    private int radiusAnim = 0;
    /**
     * Tower type in the buy strip and under the placement cursor; resetState and nextTowerType
     * keep it on a type this stage allows.
     */
    private int towerIndex;
    /**
     * Position 0 to maxTowerScroll of the highlight in the five-slot strip; the types to its right
     * and left are drawn by stepping nextTowerType forwards and backwards.
     */
    private int towerScroll;
    private int maxTowerScroll;
    /**
     * Frames since the stage began; sets the blink phases (cursor image every 4 frames, tutorial
     * cells, hint colour) and the range animation.
     */
    private long frameCounter;
    /**
     * Current screen: 1 live map, 3 buy strip, 4 pause menu, 5 placement, 6 upgrade panel, 9
     * buy-menu loading, 10 objectives, 11 lose, 12 win, 13 tactic info, 15 conversation, 16 frozen
     * map; paint, onKey and tick each switch on it.
     */
    private int screenState = 0;
    /**
     * Number of 250 ms steps since startTime; also sets the phase of the moving entrance and exit
     * arrows.
     */
    public int tickIndex;
    private Image arrowImage;
    /**
     * Column counts of the base and overlay tile sheets. tileSize is the base sheet's width
     * divided by its columns, and drawTerrain cuts both sheets with that size.
     */
    private static int tileCols;
    private static int overlayTileCols;
    public static int tileSize;
    private Image tileSheet;
    private Image overlaySheet;
    /**
     * Frame counters that wrap at 12, 8 and 16. drawTerrain turns each into a two-frame index for
     * one water animation (A / 6, B >> 2, C >> 3), so the three rows flip every 6, 4 and 8 frames.
     */
    private int animFrameA;
    private int animFrameB;
    private int animFrameC;
    /**
     * Set once the mission runner reports the stage done; leaving the objectives panel then opens
     * the win screen instead of the map.
     */
    private boolean missionDone;

    public BattleScreen(MapSaveData controller) {
        super(controller);
        this.menuController = controller.getOwner();
        // Highlight positions 0 to 4 give the buy strip five slots.
        this.maxTowerScroll = 4;
    }

    public final void start() {
        MusicPlayer.getInstance();
        MusicPlayer.stopPlayer();
        this.towerIndex = 0;
        this.towerScroll = 0;
        this.pageIndex = 0;
        this.iconScrollPos[0] = iconStartX;
        this.levelWon = false;
        this.missionDone = false;
        // getWork() reports 5, one for each loading.update() call in this method.
        LoadingScreen loading = saveData.getFirstScreen();
        this.focusPoint.set(0, 0, 0, 0);
        // The sprite groups are built fresh each start; bullets stay outside towerMap and are
        // handled on their own.
        this.towerMap = new SpriteGroup(2);
        this.focusPoint.set(0, 0, 240, 320);
        this.towerList = new SpriteGroup();
        this.towerMap.add(this.towerList);
        this.enemyList = new SpriteGroup();
        this.towerMap.add(this.enemyList);
        this.bulletList = new SpriteGroup();
        loading.update();
        // resetState also nulls terrainData, so the check below reloads the stage file whenever it
        // runs.
        if (this.started) {
            resetState();
        }
        if (this.stageId == 0 || this.stageId == 1) {
            this.ready = false;
        }
        try {
            this.menuImage = GameUtils.loadImage(this.menuImage, "/menu_word.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.terrainData == null) {
            byte[] stageBytes;
            // For stage 4 the path is "/4.stage"; a missing file leaves terrainData null.
            if ((stageBytes = readResourceBytes(new StringBuffer().append("/").append(this.stageId).append(".stage").toString())) != null) {
                loadStage(stageBytes);
            }
        }
        loading.update();
        // Needs towerTypes, which loadStage has just read.
        loadTowerFrames();
        try {
            this.moneyNumberImage = GameUtils.loadImage(this.moneyNumberImage, "/num_money.png");
            this.hpNumberImage = GameUtils.loadImage(this.hpNumberImage, "/num_hp.png");
            this.cursorImage = GameUtils.loadImage(this.cursorImage, "/cursor.png");
            this.arrowImage = GameUtils.loadImage(this.arrowImage, "/entrance_arrow.png");
            this.scrollArrowImage = GameUtils.loadImage(this.scrollArrowImage, "/arrow.png");
            this.bottomBar = GameUtils.loadImage(this.bottomBar, "/p2.png");
            this.panelImage = GameUtils.loadImage(this.panelImage, "/p4.png");
            this.boatImage = GameUtils.loadImage(this.boatImage, "/boat.png");
            this.flyImage = GameUtils.loadImage(this.flyImage, "/fly.png");
            this.manImage = GameUtils.loadImage(this.manImage, "/man.png");
            this.tankImage = GameUtils.loadImage(this.tankImage, "/tk.png");
            this.bossBoatImage = GameUtils.loadImage(this.bossBoatImage, "/bossboat.png");
            this.bossTankImage = GameUtils.loadImage(this.bossTankImage, "/bosstk.png");
            this.bossPlaneImage = GameUtils.loadImage(this.bossPlaneImage, "/bossplane.png");
            this.bossSoldierImage = GameUtils.loadImage(this.bossSoldierImage, "/bosssoldier.png");
            this.rongyuiconm = GameUtils.loadImage(this.rongyuiconm, "/rongyuiconm.png");
            this.rongyuicons = GameUtils.loadImage(this.rongyuicons, "/rongyuicons.png");
            this.moneyIcon = GameUtils.loadImage(this.moneyIcon, "/money.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loading.update();
        loadTacticalIcons();
        loading.update();
        // loadCards replaces the tactics that resetState cleared; initEducation has to come after
        // resetState because it overrides educationStep for stage 0.
        loadCards();
        initEducation();
        loading.update();
        // Music per stage; stages outside 0 to 8 stay silent because the player was stopped at the
        // top.
        switch (this.stageId) {
            case 0:
            case 8:
                MusicPlayer.getInstance().playTrack("bg3", -1);
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().resume();
                }
                break;
            case 1:
            case 5:
                MusicPlayer.getInstance().playTrack("bg4", -1);
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().resume();
                }
                break;
            case 2:
            case 6:
                MusicPlayer.getInstance().playTrack("bg4", -1);
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().resume();
                }
                break;
            case 3:
                MusicPlayer.getInstance().playTrack("bg1", -1);
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().resume();
                }
                break;
            case 4:
            case 7:
                MusicPlayer.getInstance().playTrack("bg1", -1);
                if (MusicPlayer.getInstance().playing) {
                    MusicPlayer.getInstance().resume();
                }
                break;
            default:
                break;
        }
        // Other stages open straight on the map; changeScreen(1) lands on state 16 if playAllowed
        // is false.
        if (this.stageId != 0) {
            this.paused = false;
            changeScreen(1);
            return;
        }
        // Stage 0 opens on the conversation screen with the first tutorial line, while
        // educationStep is still -1.
        this.paused = true;
        ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
        changeScreen(15);
        this.tutorialIndex++;
    }

    public final void release() {
        // Reset so a later start() doesn't open on the frozen map.
        this.playAllowed = true;
        this.lockIcon = null;
        this.menuImage = null;
        this.tileSheet = null;
        this.overlaySheet = null;
        GameUtils.releaseImage(this.mapPath);
        if (this.seaBackground != null) {
            this.seaBackground.release();
        }
        this.seaBackground = null;
        this.moneyNumberImage = null;
        this.hpNumberImage = null;
        this.cursorImage = null;
        this.arrowImage = null;
        this.scrollArrowImage = null;
        this.bottomBar = null;
        this.panelImage = null;
        this.boatImage = null;
        this.flyImage = null;
        this.manImage = null;
        this.tankImage = null;
        this.bossBoatImage = null;
        this.bossTankImage = null;
        this.bossPlaneImage = null;
        this.bossSoldierImage = null;
        this.rongyuiconm = null;
        this.rongyuicons = null;
        this.moneyIcon = null;
        this.mineImage = null;
        this.mineWaterImage = null;
        this.selectedTower = null;
        this.terrainData = null;
        // Tower.frames is static and shared by every Tower, so it is released once here rather
        // than per tower.
        if (Tower.frames != null) {
            for (int i = 0; i < Tower.frames.length; i++) {
                if (Tower.frames[i] != null) {
                    Tower.frames[i].release();
                }
            }
            Tower.frames = null;
        }
        // MonsterType.count comes from the last loadMonsterTypes; the loop also stops if
        // Soldier.frames was never filled.
        for (int i = 0; i < MonsterType.count && Soldier.frames != null; i++) {
            if (Soldier.frames[i] != null) {
                Soldier.frames[i].release();
                Soldier.frames[i] = null;
            }
        }
        Tower.releaseResources();
        Image[] icons;
        if ((icons = this.tacticalIcons) != null) {
            int length = icons.length;
            for (int i = 0; i < length; i++) {
                if (icons[i] != null) {
                    icons[i] = null;
                }
            }
        }
        // The shared caches are emptied only after this screen has dropped its own references.
        MapLibrary.getInstance().release();
        GameUtils.releaseAll();
        this.missionRunner = null;
    }

    public final void markTileArea(Tower tower, int tileX, int tileY, int radius) {
        // Scans the row-major index range covering the square of side 2 * radius + 1 around
        // (tileX, tileY); the x and y test below drops cells that wrapped in from neighbouring
        // rows. Example: mapWidth 12, tile (5, 3), radius 1 scans indices 28 to 54 and keeps
        // columns 4 to 6 of rows 2 to 4.
        int startIndex = (tileY - radius) * this.mapWidth + tileX - radius;
        int endIndex = (tileY + radius) * this.mapWidth + tileX + radius + 1;
        // Clamped to the array so squares near the top or bottom edge stay in bounds.
        int start = startIndex < 0 ? 0 : startIndex;
        int end = endIndex > this.terrainData.length ? this.terrainData.length : endIndex;
        for (int i = start; i < end; i++) {
            int x = i % this.mapWidth;
            int y = i / this.mapWidth;
            if ((this.terrainData[i] & 0xF) == 1 && x >= tileX - radius && x <= tileX + radius
                    && y >= tileY - radius && y <= tileY + radius) {
                // A new mine copies the tower; an existing mine is refreshed from the tower only
                // while its ready flag is false, so a ready mine keeps its settings.
                if (this.mineGrid[i] == null) {
                    this.mineGrid[i] = new Mine();
                    this.mineGrid[i].copyFrom(tower);
                }
                if (!this.mineGrid[i].ready) {
                    this.mineGrid[i].copyFrom(tower);
                }
            }
        }
    }

    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        // Fills the panel, then two two-pixel bars at the top, a dark body from y + 8, and the
        // same bars in reverse order at the bottom; every menu and result panel uses this frame.
        g.setColor(3677738);
        g.fillRect(x, y, w, h);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + 2, w - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + 4, w - 4, 2);
        g.setColor(54, 54, 54);
        g.fillRect(x + 2, y + 8, w - 4, h - 16);
        g.setColor(24, 23, 23);
        g.fillRect(x + 2, y + h - 4, w - 4, 2);
        g.setColor(102, 96, 97);
        g.fillRect(x + 2, y + h - 6, w - 4, 2);
    }

    private void drawTowerMenu(Graphics g) {
        // Step 1 draws a one-pixel line and steps 2 to 4 grow the panel by a third of its
        // 200-pixel height each (66, 133, 200); step 0 draws nothing.
        int[] rect = {70, 60, 100, 200};
        switch (this.menuAnimStep) {
            case 1:
                g.setColor(54, 54, 54);
                g.fillRect(rect[0], rect[1], rect[2], 1);
                return;
            case 2:
            case 3:
            case 4:
                g.setColor(54, 54, 54);
                g.fillRect(rect[0], rect[1], rect[2], rect[3] * (this.menuAnimStep - 1) / 3);
                return;
            case 5:
                drawPanelFrame(g, 70, 60, 100, 200);
                for (int i = 0; i < menuItems.length; i++) {
                    if (this.menuCursor == i) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(255, 196, 0);
                    }
                    // Item 3 shows the current music on/off state in place of its menu label.
                    // onKey toggles it.
                    if (i == 3) {
                        if (MusicPlayer.getInstance().playing) {
                            g.drawString("音乐：开", 120, rect[1] + 15 + i * 24, 17);
                        } else {
                            g.drawString("音乐：关", 120, rect[1] + 15 + i * 24, 17);
                        }
                    } else {
                        // Items sit 24 pixels apart from y 75, centred on x 120 (anchor 17 is top
                        // and horizontal centre), with the cursor item in white.
                        g.drawString(menuItems[i], 120, rect[1] + 15 + i * 24, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawTaskPanel(Graphics g) {
        drawPanelFrame(g, 10, 30, 220, 260);
        // Every objective is followed by "##", so the wrap loop below can tell where each one
        // ends.
        String text = "";
        for (int i = 0; i < Fonts.stageTexts[this.stageId].length; i++) {
            text = new StringBuffer().append(text).append(Fonts.stageTexts[this.stageId][i]).append("##").toString();
        }
        // Clipped to the text window so scrolled lines don't spill over the frame.
        g.setClip(30, 50, 180, 220);
        int lineStep = Fonts.lineHeight + 1;
        // Each paint moves the text one line height; after two the step stops.
        if (this.scrollState != 0) {
            this.scrollOffset += lineStep * this.scrollState;
            this.tickOffset += lineStep;
            if (this.tickOffset >= lineStep * 2) {
                this.tickOffset = 0;
                this.scrollState = 0;
            }
        }
        g.setFont(Fonts.font);
        int width = 0;
        int end = 1;
        int start = 0;
        int lineCount = 0;
        int checkboxIndex = 0;
        int newItem = 1;
        // "##" separates items; a single "#" forces a line break
        for (; end < text.length(); end++) {
            // A checkbox is drawn at the first line of each item, including the first.
            if (newItem != 0) {
                drawCheckbox(g, 196, 50 + lineCount * (Fonts.lineHeight + 1) + this.scrollOffset + 3, checkboxIndex++, 30, 272);
                newItem = 0;
            }
            boolean isHash;
            // substring(start, end) grows one character per pass. A '#' forces width 164 so the
            // line breaks there; text wider than 164 steps end back one character and breaks
            // before it.
            if (isHash = text.substring(end - 1, end).equals("#")) {
                width = 164;
            } else {
                width = Fonts.font.stringWidth(text.substring(start, end));
            }
            if (width > 164) {
                end--;
            }
            g.setFont(Fonts.font);
            if (width >= 164) {
                g.setColor(16777215);
                // The drawn line leaves out the '#'. Example "ab##cd##": at end 3 "ab" is drawn,
                // at end 4 an empty line is drawn, and since that line is the second '#' of "##"
                // the next item gets its checkbox, so items are separated by a blank line.
                g.drawString(text.substring(start, isHash ? end - 1 : end), 30,
                        50 + lineCount * (Fonts.lineHeight + 1) + this.scrollOffset, 20);
                if (end - start == 1 && text.substring(start - 1, end).equals("##")) {
                    newItem = 1;
                }
                start = end;
                lineCount++;
            }
        }
        // Whatever remains after the loop is drawn as a last line.
        if (width < 164) {
            g.setColor(16777215);
            g.drawString(text.substring(start, end), 30, 50 + lineCount * (Fonts.lineHeight + 1) + this.scrollOffset, 20);
            lineCount++;
        }
        g.setClip(0, 0, 240, 320);
        // The end is reached when the text's bottom is inside the 220-pixel window.
        this.scrolledToEnd = lineCount * (Fonts.lineHeight + 1) + this.scrollOffset <= 220;
        int halfWidth = this.scrollArrowImage.getWidth() / 2;
        int iconHeight = this.scrollArrowImage.getHeight();
        if (!this.scrolledToEnd) {
            // The arrows bob one pixel with tickIndex parity; the down arrow shows while more text
            // lies below, the up arrow while the text is scrolled.
            GameUtils.drawRegion(g, this.scrollArrowImage, 0, 0, halfWidth, iconHeight, 6, 112, 275 + this.tickIndex % 2);
        }
        if (this.scrollOffset < 0) {
            GameUtils.drawRegion(g, this.scrollArrowImage, halfWidth, 0, halfWidth, iconHeight, 6, 112, 35 + this.tickIndex % 2);
        }
        GameUtils.drawRegion(g, 230, 286, this.menuImage, 0, 30, 30, 15, 40);
        drawBottomBar(g, 30, 30, 30);
    }

    private void drawCheckbox(Graphics g, int x, int y, int index, int top, int bottom) {
        g.setColor(6505482);
        g.drawRect(196, y, 13, 13);
        g.drawRect(197, y + 1, 11, 11);
        g.setColor(15642407);
        g.drawRect(196, y, 12, 12);
        // A finished objective shows the full checkbox image.
        if (this.waveCleared[index] && this.cardUnlocked[index]) {
            g.drawImage(this.checkboxImage, 196, y, 20);
        }
        // Each call picks the first cleared objective whose fill animation hasn't finished.
        for (int i = 0; i < this.waveCleared.length; i++) {
            if (!this.cardUnlocked[i] && this.waveCleared[i]) {
                this.confirmIndex = i;
                break;
            }
        }
        // The fill widens by one tenth per call; at 10 the objective is marked unlocked and the
        // next cleared one becomes eligible.
        if (index == this.confirmIndex && this.waveCleared[index] && !this.cardUnlocked[index]) {
            int frameW = this.checkboxImage.getWidth() / 10;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Drawn only inside the panel's vertical range, but the counter still advances while
            // the item is scrolled out of view.
            if (y > 30 && y < 302) {
                GameUtils.drawRegion(g, 196, y, this.checkboxImage, 0, 0, frameW * this.statusTimer, this.checkboxImage.getHeight(), 20);
            }
            // The clip is restored so the rest of drawTaskPanel keeps the text window.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.statusTimer < 10) {
                this.statusTimer++;
                return;
            }
            this.cardUnlocked[index] = true;
            this.confirmIndex++;
            this.statusTimer = 0;
        }
    }

    public final void setAlertBorder(boolean open) {
        this.alertBorder = open;
    }

    private void drawCountdown() {
        if (this.missionRunner.mission instanceof TimedMission) {
            // A negative missionStartTime hides the count.
            if (this.missionStartTime < 0L) {
                return;
            }
            TimedMission mission;
            long limit;
            long remaining;
            // limit is intervalMs / 1000 - 1, and remaining is limit minus the seconds since
            // missionStartTime, capped at limit. Example: intervalMs 30000, elapsedTime 10 and
            // missionStartTime 5 give 29 - 5 = 24.
            if ((remaining = (limit = (mission = (TimedMission) this.missionRunner.mission).intervalMs / 1000 - 1)
                    - (this.elapsedTime - this.missionStartTime)) > limit) {
                remaining = limit;
            }
            if (remaining < 0L) {
                return;
            }
            GameUtils.drawNumber(this.screenGraphics, this.hpNumberImage, new StringBuffer().append("").append(remaining).toString(),
                    129, 23, this.hpNumberImage.getWidth(), this.hpNumberImage.getHeight() / 10);
        }
    }

    public final void paint(Graphics g) {
        try {
            this.screenGraphics = g;
            g.setFont(Fonts.font);
            // Each state draws its whole frame; a visible dialog is painted over whichever state
            // is current.
            switch (this.screenState) {
                case 1:
                case 16:
                    drawMap(this.screenGraphics);
                    break;
                case 2:
                    drawMap(this.screenGraphics);
                    break;
                case 3: {
                    drawMap(this.screenGraphics);
                    Graphics g3 = this.screenGraphics;
                    // Buy strip (state 3): the panel, the bar holding the strip, and the chosen
                    // type's name and stats.
                    int[] panelPos = {5, 31};
                    this.buyPanel.drawFrame(g3, 0, 0, panelPos[0], panelPos[1]);
                    int[] bar = {8, 59, 223, 45};
                    g3.setColor(5138004);
                    g3.fillRect(bar[0], 170, bar[2], 15);
                    int textY = bar[1] - 1;
                    g3.setColor(24, 50, 36);
                    g3.fillRect(bar[0], bar[1], bar[2], bar[3]);
                    g3.setColor(0);
                    g3.drawRect(bar[0], bar[1], bar[2] - 1, bar[3] - 1);
                    int rowY = bar[1];
                    int halfWidth = this.selectArrowImage.getWidth() / 2;
                    int iconH = this.selectArrowImage.getHeight();
                    GameUtils.drawRegion(g3, 11, rowY + (40 - iconH) / 2, this.selectArrowImage, 0, 0, halfWidth, iconH, 20);
                    GameUtils.drawRegion(g3, 229 - halfWidth, rowY + (40 - iconH) / 2, this.selectArrowImage, halfWidth, 0, halfWidth, iconH, 20);
                    // Centres whole 38-pixel slots between the arrows. Example: arrow half-width 8
                    // gives (218 - 16) / 38 = 5 slots of 190 pixels, so startX = (218 - 190) / 2 +
                    // 5 = 19.
                    int startX = (218 - (218 - halfWidth * 2) / 38 * 38) / 2 + 5;
                    int towerIdx = this.towerIndex;
                    g3.drawImage(this.selectTowerImage, startX + this.towerScroll * 38, rowY, 20);
                    // Types right of the highlight come from stepping forward and those left of it
                    // from stepping back, so neighbours appear in cycle order.
                    for (int i = 0; i < this.maxTowerScroll - this.towerScroll; i++) {
                        towerIdx = nextTowerType(towerIdx, 1);
                        int x = startX + (this.towerScroll + i + 1) * 38 + 19;
                        Tower.frames[towerIdx].drawFrame(g3, 2, 0, x, rowY + 19 + 5);
                    }
                    int idx2 = this.towerIndex;
                    for (int i = 0; i < this.towerScroll; i++) {
                        idx2 = nextTowerType(idx2, -1);
                        int x = startX + (this.towerScroll - 1 - i) * 38 + 19;
                        Tower.frames[idx2].drawFrame(g3, 2, 0, x, rowY + 19 + 5);
                    }
                    int cx = startX + this.towerScroll * 38 + 19;
                    int cy = rowY + 19 + 5;
                    if (this.towerIndex != 7 && this.towerIndex != 5 && this.towerIndex != 6) {
                        this.selectedPage = 3;
                    } else {
                        this.selectedPage = 1;
                    }
                    // Only the highlighted type animates; the others show frame 0 of row 2.
                    Tower.frames[this.towerIndex].drawFrame(g3, this.selectedPage, this.pageIndex, cx, cy);
                    this.pageIndex++;
                    if (this.pageIndex >= Tower.frames[this.towerIndex].getTileCount(this.selectedPage)) {
                        this.pageIndex = 0;
                    }
                    g3.setColor(16777215);
                    g3.setFont(Fonts.font);
                    // Anchor 33 is bottom and horizontal centre, so the name sits just above the
                    // bar.
                    g3.drawString(this.towerTypes[this.towerIndex].name, 120, textY, 33);
                    int typeIdx = this.towerIndex;
                    int[] pos1 = {70, 108};
                    int[] pos2 = {33, 135};
                    int[] pos3 = {131, 135};
                    int[] pos4 = {33, 158};
                    int[] pos5 = {131, 158};
                    int[] panel = {26, 187, 187, 75};
                    g3.drawImage(this.moneyIcon, pos1[0], pos1[1], 20);
                    g3.setFont(Fonts.font);
                    // Level 0 of table[FrameData.COST] is the build price. The other rows are the
                    // power, rate and range stats shown below.
                    g3.drawString(new StringBuffer().append("").append(this.towerTypes[typeIdx].table[FrameData.COST][0]).toString(),
                            pos1[0] + this.moneyIcon.getWidth(), pos1[1], 20);
                    g3.drawString(new StringBuffer().append("威力：").append(this.towerTypes[typeIdx].table[0][0]).toString(), pos2[0], pos2[1], 20);
                    g3.drawString(new StringBuffer().append("射速：").append(this.towerTypes[typeIdx].table[FrameData.FIRE_INTERVAL][0]).toString(), pos3[0], pos3[1], 20);
                    g3.drawString(new StringBuffer().append("范围：").append(this.towerTypes[typeIdx].table[FrameData.RANGE][0]).toString(), pos4[0], pos4[1], 20);
                    g3.drawString(new StringBuffer().append("溅射：").append(this.towerTypes[typeIdx].mode).toString(), pos5[0], pos5[1], 20);
                    GameUtils.drawTextBox(g3, panel[0], panel[1], panel[2], panel[3], this.towerTypes[typeIdx].description);
                    drawBottomBar(g3, 30, 3, 2);
                    break;
                }
                case 4:
                    drawMap(this.screenGraphics);
                    drawTowerMenu(g);
                    drawBottomBar(g, 3, 30, 2);
                    break;
                case 5: {
                    drawMap(this.screenGraphics);
                    // Placement (state 5) uses the same offset as drawMap so the coloured cell
                    // lines up with the map.
                    int drawX = this.cursorX + this.scrollX;
                    int drawY = this.cursorY + this.scrollY;
                    int offX = 0;
                    int offY = 25;
                    int limitX = this.scrollX + (this.mapWidth - 1) * tileSize - 240;
                    int limitY = this.scrollY + (this.mapHeight - 1) * tileSize - Fonts.viewHeight;
                    if (limitX < 0) {
                        offX = -(limitX + tileSize);
                    }
                    if (limitY < 0) {
                        offY = 25 - (limitY + tileSize);
                    }
                    g.translate(offX, offY);
                    // The cell colour shows canPlaceTower, and the type's level-0 range is
                    // outlined through drawRangeCircle.
                    if (this.canPlaceTower) {
                        g.setColor(5548660);
                    } else {
                        g.setColor(16746632);
                    }
                    g.fillRect(drawX, drawY, tileSize, tileSize);
                    Tower.frames[this.towerIndex].drawFrame(g, 0, 0, drawX + tileSize / 2, drawY + tileSize / 2);
                    drawRangeCircle(g);
                    g.translate(-offX, -offY);
                    drawBottomBar(g, 30, 3, 2);
                    drawStatusBar(this.screenGraphics);
                    drawWaveIcons(this.screenGraphics);
                    break;
                }
                case 6:
                    drawMap(this.screenGraphics);
                    drawUpgradePanel(this.screenGraphics);
                    break;
                case 7:
                    drawMap(this.screenGraphics);
                    break;
                case 9:
                    g.setColor(0);
                    // A black line centred at x 120, 20 pixels wider for each buildStep.
                    g.fillRect(120 - this.buildStep * 10, 160, this.buildStep * 20, 1);
                    break;
                case 10:
                    drawMap(this.screenGraphics);
                    drawTaskPanel(g);
                    break;
                case 11:
                    drawResultPanel(g, 0);
                    break;
                case 12:
                    drawResultPanel(g, 1);
                    break;
                case 13: {
                    drawPanelFrame(g, 10, 30, 220, 260);
                    g.setColor(16776960);
                    g.drawString("返回", 228, 286, 40);
                    if (this.tactics == null || this.tactics.length == 0) {
                        g.setColor(16777215);
                        g.drawString("目前无可用战术", 120, 70, 17);
                    } else {
                        this.tactics[this.selectedCard].drawPortrait(g, 50, 40);
                        g.setColor(16777215);
                        g.drawString(this.tactics[this.selectedCard].name, 120, 40, 17);
                        g.fillRect(10, 51 + Fonts.lineHeight, 220, 1);
                        this.tactics[this.selectedCard].drawInfo(g, 12, 70, 216, 220);
                    }
                    break;
                }
                case 15:
                    drawMap(this.screenGraphics);
                    ConversationBox.getInstance().draw(g, this);
                    drawBottomBar(g, 3, 30, 30);
                    break;
                default:
                    this.screenGraphics.setColor(6724095);
                    this.screenGraphics.fillRect(0, 0, 240, 320);
                    break;
            }
            if (this.dialogBox != null && this.dialogBox.isVisible()) {
                drawBottomBar(g, 30, 30, 30);
                this.dialogBox.paint(this.screenGraphics);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void drawResultPanel(Graphics g, int type) {
        drawMap(this.screenGraphics);
        // Banner right-edge positions (anchor 24 is top and right) for steps 5 to 10, overshooting
        // to 188 and settling at 183; the lose panel is shorter because it has two items.
        int[] imageX = {56, 122, 188, 183, 184, 183};
        int[] bar = {58, 137, 120, 84};
        if (type == 0) {
            bar[3] = 54;
        }
        Image image = null;
        if (type == 0) {
            image = this.loseImage;
        } else if (type == 1) {
            image = this.winImage;
        }
        // Step 4 draws a band, steps 5 to 10 slide the banner in, step 11 draws a line, steps 12
        // to 14 grow the panel a third at a time, and step 15 shows the menu or, after stage 8,
        // the closing message.
        switch (this.resultAnimStep) {
            case 1:
                drawMap(this.screenGraphics);
                break;
            case 2:
            case 3:
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 109, 240, 12);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                drawSky(g);
                g.drawImage(image, imageX[this.resultAnimStep - 5], 95, 24);
                return;
            case 11:
                drawSky(g);
                g.drawImage(image, imageX[5], 95, 24);
                g.setColor(0);
                g.fillRect(bar[0], bar[1], bar[2], 1);
                return;
            case 12:
            case 13:
            case 14:
                drawSky(g);
                g.drawImage(image, imageX[5], 95, 24);
                g.setColor(54, 54, 54);
                g.fillRect(bar[0], bar[1], bar[2], bar[3] * (this.resultAnimStep - 11) / 3);
                return;
            case 15: {
                drawSky(g);
                g.drawImage(image, imageX[5], 95, 24);
                drawPanelFrame(g, bar[0], bar[1], bar[2], bar[3]);
                if (this.levelWon) {
                    g.setColor(255, 196, 0);
                    g.drawString("恭喜胜利通关", Backdrop.screenWidth / 2, bar[1] + 20, 17);
                    g.drawString("按确认键继续", Backdrop.screenWidth / 2, bar[1] + 50, 17);
                    return;
                }
                int length = resultItems.length;
                if (type == 0) {
                    length = loseItems.length;
                }
                for (int i = 0; i < length; i++) {
                    if (this.menuSelection == i) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(255, 196, 0);
                    }
                    if (type == 0) {
                        g.drawString(loseItems[i], 120, bar[1] + 5 + i * 24, 17);
                    } else {
                        g.drawString(resultItems[i], 120, bar[1] + 5 + i * 24, 17);
                    }
                }
                return;
            }
            default:
                return;
        }
        // Steps 1 to 3 reach here: a one-pixel line at y 109 growing by a third of the width per
        // step (80, 160, 240).
        g.setColor(0);
        g.fillRect(0, 109, 240 * this.resultAnimStep / 3, 1);
    }

    private static void drawSky(Graphics g) {
        // Band behind the result banner, rows 91 to 124, with a light top edge.
        g.setColor(0);
        g.fillRect(0, 91, 240, 34);
        g.setColor(54, 54, 54);
        g.fillRect(0, 92, 240, 32);
        g.setColor(92, 88, 87);
        g.fillRect(0, 92, 240, 1);
    }

    private void drawUpgradePanel(Graphics g) {
        int[] panelPos = {57, 46};
        int[] namePos = {65, 53};
        int[] levelPos = {72, 100};
        int[] statsPos = {65, 140};
        int[] sellPos = {70, 228};
        int[] arrowSrc = {0, 13, 17, 4};
        int[] levelIconSrc = {0, 0, 17, 12};
        String[] labels = {"威力:", "射速:", "范围:", "溅射:"};
        String name = this.towerTypes[this.selectedTower.towerType].name;
        int shownLevel;
        // Example: level 0 shows "1 → 2". The cost of the next level is
        // table[FrameData.COST][level + 1].
        int nextLevel = (shownLevel = this.selectedTower.level + 1) + 1;
        int upgradeCost = 0;
        // At the top level both sides show the level count and the cost stays 0.
        if (this.selectedTower.level >= this.towerTypes[this.selectedTower.towerType].level - 1) {
            shownLevel = nextLevel = this.towerTypes[this.selectedTower.towerType].level;
        } else {
            upgradeCost = this.towerTypes[this.selectedTower.towerType].table[FrameData.COST][this.selectedTower.level + 1];
        }
        this.upgradePanel.drawFrame(g, 0, 0, panelPos[0], panelPos[1]);
        g.drawImage(this.sellImage, sellPos[0], sellPos[1], 20);
        g.setColor(255, 197, 0);
        g.setFont(Fonts.font);
        // Names wider than 120 pixels split onto two lines at the first character above 'z', so
        // "B40MM防空炮" becomes "B40MM" and "防空炮"; a name without such a character is cut in half.
        if (Fonts.font.stringWidth(name) > 120) {
            int splitAt = 0;
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) > 'z') {
                    splitAt = i;
                    break;
                }
            }
            if (splitAt == 0) {
                g.drawString(name.substring(0, name.length() >> 1), 120, namePos[1], 17);
                g.drawString(name.substring(name.length() >> 1), 120, namePos[1] + Fonts.lineHeight, 17);
            } else {
                g.drawString(name.substring(0, splitAt), 120, namePos[1], 17);
                g.drawString(name.substring(splitAt), 120, namePos[1] + Fonts.lineHeight, 17);
            }
        } else {
            g.drawString(name, 120, namePos[1], 17);
        }
        GameUtils.drawRegion(g, levelPos[0] + 45, levelPos[1] + (Fonts.lineHeight >> 1), this.towerLevelImage, arrowSrc[0], arrowSrc[1], arrowSrc[2], arrowSrc[3], 33);
        GameUtils.drawRegion(g, levelPos[0], levelPos[1], this.towerLevelImage, levelIconSrc[0], levelIconSrc[1], levelIconSrc[2], levelIconSrc[3], 20);
        g.drawString(new StringBuffer().append("").append(shownLevel).toString(), levelPos[0] + levelIconSrc[2], levelPos[1] - 5, 20);
        // Past level 1, a locked type shows a red label in place of the next level.
        if (isUpgradeLocked()) {
            g.setColor(16711680);
            g.drawString("锁定", levelPos[0] + 70, levelPos[1] - 3, 20);
            g.setColor(255, 197, 0);
        } else {
            GameUtils.drawRegion(g, levelPos[0] + 70, levelPos[1], this.towerLevelImage, levelIconSrc[0], levelIconSrc[1], levelIconSrc[2], levelIconSrc[3], 20);
            g.drawString(new StringBuffer().append("").append(nextLevel).toString(), levelPos[0] + levelIconSrc[2] + 70, levelPos[1] - 5, 20);
        }
        g.drawImage(this.moneyIcon, levelPos[0], levelPos[1] + 20, 20);
        g.drawString(new StringBuffer().append("").append(upgradeCost).toString(), statsPos[0] + 40, levelPos[1] + 20, 20);
        int currentLevel = this.selectedTower.level;
        int nextIdx = this.selectedTower.level + 1;
        // At the top level both stat columns read the last level, so no index runs past the table.
        if (this.selectedTower.level >= this.towerTypes[this.selectedTower.towerType].level - 1) {
            currentLevel = nextIdx = this.towerTypes[this.selectedTower.towerType].level - 1;
        }
        for (int i = 0; i < labels.length; i++) {
            int curValue = 0;
            int nextValue = 0;
            switch (i) {
                case 0:
                    curValue = this.towerTypes[this.selectedTower.towerType].table[0][currentLevel];
                    nextValue = this.towerTypes[this.selectedTower.towerType].table[0][nextIdx];
                    break;
                case 1:
                    curValue = this.towerTypes[this.selectedTower.towerType].table[FrameData.FIRE_INTERVAL][currentLevel];
                    nextValue = this.towerTypes[this.selectedTower.towerType].table[FrameData.FIRE_INTERVAL][nextIdx];
                    break;
                case 2:
                    curValue = this.towerTypes[this.selectedTower.towerType].table[FrameData.RANGE][currentLevel];
                    nextValue = this.towerTypes[this.selectedTower.towerType].table[FrameData.RANGE][nextIdx];
                    break;
                case 3:
                    curValue = nextValue = this.towerTypes[this.selectedTower.towerType].mode;
                    break;
                default:
                    break;
            }
            g.drawString(labels[i], statsPos[0], statsPos[1] + i * 20, 20);
            GameUtils.drawNumber(g, this.hpNumberImage, new StringBuffer().append("").append(curValue).toString(), statsPos[0] + 40,
                    statsPos[1] + i * 20 + 8, this.hpNumberImage.getWidth(), this.hpNumberImage.getHeight() / 10);
            GameUtils.drawRegion(g, statsPos[0] + 50 + 3 * this.hpNumberImage.getWidth(), statsPos[1] + (Fonts.lineHeight >> 1) + i * 20 - 1,
                    this.towerLevelImage, arrowSrc[0], arrowSrc[1], arrowSrc[2], arrowSrc[3], 20);
            GameUtils.drawNumber(g, this.hpNumberImage, new StringBuffer().append("").append(nextValue).toString(), statsPos[0] + 85,
                    statsPos[1] + i * 20 + 8, this.hpNumberImage.getWidth(), this.hpNumberImage.getHeight() / 10);
        }
    }

    private void drawMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // When the map's far edge falls inside the screen the whole map is pushed by the gap; the
        // 25-pixel base keeps the top status bar clear. Example: mapWidth 9, tileSize 24, scrollX
        // 0: limitX = 192 - 240 = -48, so offX = 24.
        int offX = 0;
        int offY = 25;
        int limitX = this.scrollX + (this.mapWidth - 1) * tileSize - 240;
        int limitY = this.scrollY + (this.mapHeight - 1) * tileSize - Fonts.viewHeight;
        if (limitX < 0) {
            offX = -(limitX + tileSize);
        }
        if (limitY < 0) {
            offY = 25 - (limitY + tileSize);
        }
        g.translate(offX, offY);
        // Drawing order: base tiles, layer-1 sprites, overlay tiles covering them, mines, entrance
        // and exit arrows, tutorial cells, layer-2 sprites, range outline, bullets, and then the
        // untranslated HUD.
        drawTerrain(g, this.scrollX, this.scrollY, this.terrainData, this.mapWidth, this.mapHeight, 1);
        this.towerMap.draw(g, 1, this.stageId);
        drawTerrain(g, this.scrollX, this.scrollY, this.terrainData, this.mapWidth, this.mapHeight, 2);
        for (int i = 0; i < this.mineGrid.length; i++) {
            if (this.mineGrid[i] != null && this.mineGrid[i].ready) {
                // Mines use screen coordinates, cell position plus scroll, and anchor 3 centres
                // the image 10 pixels into the cell.
                int mx = i % this.mapWidth * tileSize + this.scrollX;
                int my = i / this.mapWidth * tileSize + this.scrollY;
                try {
                    if (this.mineGrid[i].mode == 0) {
                        this.mineImage = GameUtils.loadImage(this.mineImage, "/mine.png");
                        g.drawImage(this.mineImage, mx + 10, my + 10, 3);
                    } else {
                        this.mineWaterImage = GameUtils.loadImage(this.mineWaterImage, "/mineWater.png");
                        g.drawImage(this.mineWaterImage, mx + 10, my + 10, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // animated arrows at the enemy entrances
        for (int i = 0; i < this.spawnRows.length && (this.spawnRows[i] != -1 || this.spawnCols[i] != -1); i++) {
            int baseCol = -this.scrollX / tileSize;
            int baseRow = -this.scrollY / tileSize;
            int col = this.spawnCols[i];
            int row = this.spawnRows[i];
            int dx = 0;
            int dy = 0;
            int frame;
            // A bottom-row entrance points up, a top-row one down, a left-column one right and a
            // right-column one left; other entrances get no arrow, except on stage 4 where every
            // entrance off the top and bottom rows points left.
            if (row >= this.mapHeight - 1) {
                dy = -1;
                frame = 1;
            } else if (row <= 0) {
                dy = 1;
                frame = 0;
            } else if (col < this.mapWidth - 1 && this.stageId != 4) {
                if (col > 0) {
                    continue;
                }
                dx = 1;
                frame = 6;
            } else {
                dx = -1;
                frame = 5;
            }
            int step;
            // The arrow moves a quarter tile per step over five steps; with 24-pixel tiles the
            // offsets are 0, 6, 12, 18 and 24. A second arrow one tile behind, clipped to the
            // entrance cell, makes the motion loop.
            int offsetX = (step = tileSize / 4) * (this.tickIndex % 5) * dx;
            int offsetY = step * (this.tickIndex % 5) * dy;
            int px = (col - baseCol) * tileSize + tileSize / 2 + offsetX;
            int py = (row - baseRow) * tileSize + tileSize / 2 + offsetY;
            int px2 = px - dx * tileSize;
            int py2 = py - dy * tileSize;
            if (px >= 0 && px <= 240 + tileSize && py >= 0 && py <= Fonts.viewHeight + tileSize) {
                g.setClip(px - offsetX - tileSize / 2, py - offsetY - tileSize / 2, tileSize, tileSize);
                GameUtils.drawTransformedAnchored(g, this.arrowImage, 0, 0, 13, 15, frame, px - 6, py - 7, 20, true);
                GameUtils.drawTransformedAnchored(g, this.arrowImage, 0, 0, 13, 15, frame, px2 - 6, py2 - 7, 20, true);
                g.setClip(0, 0, 240, 320);
            }
        }
        for (int i = 0; i < this.exitRows.length && (this.exitRows[i] != -1 || this.exitCols[i] != -1); i++) {
            drawExitArrow(g, -this.scrollX / tileSize, -this.scrollY / tileSize, i);
        }
        // blinking green cells marking where the tutorial wants a tower
        if (this.frameCounter % 6L > 3L) {
            // Shown on frames where frameCounter % 6 is 4 or 5. The four cells match the ones
            // state 5 accepts at steps 2, 5, 7 and 11: (8,5), (4,5), (4,3) and (8,3).
            g.setColor(125, 199, 53);
            if (this.stageId == 0 && this.educationStep == 2) {
                int bx = 8 * tileSize + this.scrollX;
                int by = 5 * tileSize + this.scrollY;
                // Lines every two pixels in both directions form the hatch.
                for (int i = 0; i < tileSize >> 1; i++) {
                    g.drawLine(bx + i * 2, by, bx + i * 2, by + tileSize);
                    g.drawLine(bx, by + i * 2, bx + tileSize, by + i * 2);
                }
                g.drawRect(bx, by, tileSize - 1, tileSize - 1);
            }
            if (this.stageId == 0 && this.educationStep == 5) {
                int bx = 4 * tileSize + this.scrollX;
                int by = 5 * tileSize + this.scrollY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    g.drawLine(bx + i * 2, by, bx + i * 2, by + tileSize);
                    g.drawLine(bx, by + i * 2, bx + tileSize, by + i * 2);
                }
                g.drawRect(bx, by, tileSize, tileSize);
            }
            if (this.stageId == 0 && this.educationStep == 7 && this.currentWave == 3) {
                int bx = 4 * tileSize + this.scrollX;
                int by = 3 * tileSize + this.scrollY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    g.drawLine(bx + i * 2, by, bx + i * 2, by + tileSize);
                    g.drawLine(bx, by + i * 2, bx + tileSize, by + i * 2);
                }
                g.drawRect(bx, by, tileSize, tileSize);
            }
            if (this.stageId == 0 && this.educationStep == 11 && this.currentWave == 3) {
                int bx = 8 * tileSize + this.scrollX;
                int by = 3 * tileSize + this.scrollY;
                for (int i = 0; i < tileSize >> 1; i++) {
                    g.drawLine(bx + i * 2, by, bx + i * 2, by + tileSize);
                    g.drawLine(bx, by + i * 2, bx + tileSize, by + i * 2);
                }
                g.drawRect(bx, by, tileSize, tileSize);
            }
        }
        this.towerMap.draw(g, 2, this.stageId);
        drawRangeCircle(g);
        for (int i = 0; i < this.bulletList.items.count; i++) {
            MapSprite sprite;
            if ((sprite = this.bulletList.get(i)) != null) {
                sprite.draw(g);
            }
        }
        g.translate(-offX, -offY);
        // The hint alternates red and yellow on the same frame phase as the cells, one line above
        // the bottom bar.
        if (this.stageId == 0 && this.educationMode) {
            if (this.frameCounter % 6L > 3L) {
                g.setColor(16711680);
            } else {
                g.setColor(16776960);
            }
            int textY = 320 - Fonts.hintHeight - Fonts.lineHeight - 4;
            switch (this.educationStep) {
                case 2:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "在绿色位置建造机枪碉堡！");
                    break;
                case 3:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "升级机枪碉堡！");
                    break;
                case 5:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "在绿色位置建造105毫米炮台！");
                    break;
                case 7:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "在绿色位置建造SCR-268雷达！");
                    break;
                case 11:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "在绿色位置建造B40MM防空炮！");
                    break;
                case 12:
                    GameUtils.drawCenteredText(g, 0, textY, 240, "升级B40MM防空炮！");
                    break;
                default:
                    break;
            }
        }
        if (this.showHint && this.planeFlyover.renderShadows(g)) {
            this.showHint = false;
        }
        if (this.tactics != null) {
            for (int i = 0; i < this.tactics.length; i++) {
                this.tactics[i].draw(g);
            }
        }
        drawStatusBar(g);
        drawWaveIcons(g);
        // Before the battle starts the bar shows different labels and no card bar.
        if (this.gameStarted) {
            drawBottomBar(g, 1, 30, 0);
            drawCardBar(g);
        } else {
            drawBottomBar(g, 1, 7, 30);
        }
        drawCountdown();
        this.blinkCounter++;
        if (this.blinkCounter > 65535) {
            this.blinkCounter = 0;
        }
        // The red border is drawn every other frame while alertBorder is set.
        if (this.alertBorder && this.blinkCounter > 1) {
            this.screenGraphics.setColor(16711680);
            this.screenGraphics.drawRect(0, 0, 238, 318);
            this.blinkCounter = 0;
        }
        // Checked each frame: step 3 completes once the selected tower reaches level 1, step 12
        // once a selected type-9 tower does; both unfreeze the map.
        if (this.educationStep == 3 && this.selectedTower != null && this.selectedTower.level == 1) {
            this.playAllowed = true;
            this.educationStep = 4;
            changeScreen(1);
        }
        if (this.educationStep == 12 && this.selectedTower != null && this.selectedTower.towerType == 9
                && this.selectedTower.level == 1) {
            this.playAllowed = true;
            this.educationStep = 13;
            changeScreen(1);
        }
    }

    private void loadTacticalIcons() {
        this.tacticalIcons = new Image[7];
        int i = 0;
        try {
            // A failed load stops the loop, leaving later icons and lockIcon unset.
            for (; i < this.tacticalIcons.length; i++) {
                this.tacticalIcons[i] = GameUtils.loadImage(this.tacticalIcons[i],
                        new StringBuffer().append("/tactical/").append(i).append(".png").toString());
            }
            this.lockIcon = GameUtils.loadImage(this.lockIcon, "/lockicon.png");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void drawCardBar(Graphics g) {
        if (this.tactics != null && this.tactics.length != 0) {
            // The tutorial stage shows no cards.
            if (this.stageId == 0) {
                return;
            }
            int[] src1 = {0, 0, 18, 17};
            // Cards sit centred in the bottom bar: y = -30 + 4 = -26, that is row 294.
            int y = -bottomHeight + (bottomHeight - 21) / 2;
            int[] pos1 = {45, y + 320};
            int[] src2 = {19, 0, 18, 17};
            int[] pos2 = {195 - src1[2], y + 320};
            GameUtils.drawRegion(g, pos1[0], pos1[1], this.panelImage, src1[0], src1[1], src1[2], src1[3], 20);
            GameUtils.drawRegion(g, pos2[0], pos2[1], this.panelImage, src2[0], src2[1], src2[2], src2[3], 20);
            // Five cards: the selected one at centre - 10, neighbours 21 and 42 pixels to either
            // side, indices wrapping. Example: with 4 cards and card 3 selected, the left slots
            // show 2 and 1 and the right slots 0 and 1.
            this.tactics[this.selectedCard].drawAt(g, (Backdrop.screenWidth >> 1) - 10, pos1[1]);
            if (this.selectedCard - 1 < 0) {
                this.tactics[this.tactics.length - 1].drawAt(g, (Backdrop.screenWidth >> 1) - 31, pos1[1]);
            } else {
                this.tactics[this.selectedCard - 1].drawAt(g, (Backdrop.screenWidth >> 1) - 31, pos1[1]);
            }
            if (this.selectedCard - 1 < 0) {
                // With one card every slot shows it.
                if (this.tactics.length - 2 >= 0) {
                    this.tactics[this.tactics.length - 2].drawAt(g, (Backdrop.screenWidth >> 1) - 52, pos1[1]);
                } else {
                    this.tactics[this.tactics.length - 1].drawAt(g, (Backdrop.screenWidth >> 1) - 52, pos1[1]);
                }
            } else if (this.selectedCard - 2 < 0) {
                this.tactics[this.tactics.length - 1].drawAt(g, (Backdrop.screenWidth >> 1) - 52, pos1[1]);
            } else {
                this.tactics[this.selectedCard - 2].drawAt(g, (Backdrop.screenWidth >> 1) - 52, pos1[1]);
            }
            if (this.selectedCard + 2 > this.tactics.length) {
                this.tactics[0].drawAt(g, (Backdrop.screenWidth >> 1) + 11, pos1[1]);
            } else {
                this.tactics[this.selectedCard + 1].drawAt(g, (Backdrop.screenWidth >> 1) + 11, pos1[1]);
            }
            if (this.selectedCard + 2 > this.tactics.length) {
                if (this.tactics.length - 2 >= 0) {
                    this.tactics[1].drawAt(g, (Backdrop.screenWidth >> 1) + 32, pos1[1]);
                } else {
                    this.tactics[0].drawAt(g, (Backdrop.screenWidth >> 1) + 32, pos1[1]);
                }
            } else if (this.selectedCard + 3 > this.tactics.length) {
                this.tactics[0].drawAt(g, (Backdrop.screenWidth >> 1) + 32, pos1[1]);
            } else {
                this.tactics[this.selectedCard + 2].drawAt(g, (Backdrop.screenWidth >> 1) + 32, pos1[1]);
            }
            // Green when the selected tactic's activeSeconds is 0, grey otherwise.
            if (this.tactics[this.selectedCard].activeSeconds == 0) {
                GameUtils.fillEllipse((Backdrop.screenWidth >> 1) - 10, Backdrop.screenHeight + y - 1, 20, 20, g, 16777215, 5548660, 65280);
                return;
            }
            GameUtils.fillEllipse((Backdrop.screenWidth >> 1) - 10, Backdrop.screenHeight + y - 1, 20, 20, g, 16777215, 11119017, 8421504);
            return;
        }
    }

    public final void drawTacticIcon(Graphics g, int index, int x, int y) {
        // The same index picks the flag and the icon.
        if (MapSaveData.getTacticFlags()[index] == 1) {
            g.drawImage(this.tacticalIcons[index], x, y, 20);
            return;
        }
        g.drawImage(this.lockIcon, x, y, 20);
    }

    private byte[] readResourceBytes(String path) {
        try {
            // Reads once into a 30720-byte buffer and trims the copy to the count returned. Any
            // exception returns null, which callers treat as a missing file.
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(in);
            byte[] buf = new byte[30720];
            int read = dis.read(buf);
            dis.close();
            byte[] bytes = new byte[read];
            System.arraycopy(buf, 0, bytes, 0, read);
            return bytes;
        } catch (Exception e) {
            new StringBuffer().append("\u8bfb\u53d6\u6587\u4ef6\u9519\u8bef").append(path);
            return null;
        }
    }

    private void resetState() {
        // Clears per-run state so a restart starts fresh; the result images are dropped so
        // loadScreenImages fetches them again.
        this.loseImage = null;
        this.winImage = null;
        this.alertBorder = false;
        this.showHint = false;
        this.selectedCard = 0;
        this.tickCounter = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.gameStarted = false;
        this.firstUpdateDone = false;
        this.waveUnitsSpawned = 0;
        // The Attack and Soldier pools are static and are emptied along with the lists.
        Attack.clearAll();
        this.bulletList.clear();
        this.currentWave = 0;
        Soldier.resetPool();
        this.enemyList.clear();
        this.towerList.clear();
        // Stage 5's rules in nextTowerType bar type 0, so the selector starts on type 1 there.
        if (this.stageId == 5) {
            this.towerIndex = 1;
        } else {
            this.towerIndex = 0;
        }
        this.menuDelay = 0;
        this.towerScroll = 0;
        this.menuCursor = 0;
        // Nulling terrainData makes start() reload the stage file.
        this.terrainData = null;
        this.tactics = null;
        this.idleCounter = 0;
        this.ready = false;
        this.waveIconIndex = 0;
        this.noInfantryEscaped = true;
        this.noneEscaped = true;
        this.noPlaneEscaped = true;
        this.waveUnitsTotal = 0;
        this.missionRunner = null;
        this.elapsedTime = 0L;
        this.educationStep = 0;
        this.educationPending = false;
    }

    private void initEducation() {
        if (this.stageId == 0) {
            if (this.planeFlyover == null) {
                this.planeFlyover = new PlaneFlyover();
            }
            this.planeFlyover.planeY = 480;
            if (this.tutorialLines == null) {
                // The script is read only once and kept across restarts.
                this.tutorialLines = GameUtils.split(readUtf8Resource("/conversation/educationTalk.txt"), '$');
            }
            if (this.tutorialLines == null) {
                return;
            }
            for (int i = 0; i < this.tutorialLines.length; i++) {
                String line = this.tutorialLines[i];
                System.out.println(line);
            }
            // The tutorial starts at step -1 with educationPending set; educationMode is then
            // cleared below for every stage.
            this.educationPending = true;
            this.tutorialIndex = 0;
            this.educationStep = -1;
        }
        this.educationMode = false;
    }

    private void loadCards() {
        try {
            InputStream in = getClass().getResourceAsStream("/0.tactical");
            int size;
            // The file begins with a two-byte little-endian length, low byte first. Example: bytes
            // 0x2C and 0x01 give 300.
            byte[] cardData = new byte[size = in.read() | in.read() << 8];
            in.read(cardData);
            in.close();
            ByteReader reader = new ByteReader(cardData);
            // The first data byte is one more than the number of cards.
            this.tactics = new Tactic[reader.readUInt(1) - 1];
            for (int i = 0; i < this.tactics.length; i++) {
                int kind = reader.readUInt(1);
                Tactic tactic = null;
                // Kind 0 makes a StrikeTactic and kind 1 a RewardTactic; each reads its own fields
                // through applyEffect.
                switch (kind) {
                    case 0:
                        tactic = new StrikeTactic(this);
                        break;
                    case 1:
                        tactic = new RewardTactic(this);
                        break;
                    default:
                        break;
                }
                tactic.applyEffect(reader);
                this.tactics[i] = tactic;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void loadTowerFrames() {
        Tower.frames = new TileMap[this.towerTypes.length];
        this.frameTable = new int[this.towerTypes.length][];
        int i = 0;
        try {
            // Walks the allowed-type cycle from type 0, which is loaded whatever the stage,
            // loading each type once. The loop ends when nextTowerType returns a type already
            // loaded, so types this stage bars keep null frames.
            do {
                if (Tower.frames[i] == null) {
                    int idleAction = 2;
                    int attackAction = 3;
                    // Types 5, 6 and 7 keep their idle and attack frames in rows 0 and 1, the
                    // others in rows 2 and 3.
                    if (i == 7 || i == 5 || i == 6) {
                        idleAction = 0;
                        attackAction = 1;
                    }
                    Tower.frames[i] = new TileMap("/tower", new StringBuffer().append("tower").append(i).toString(), true);
                    // One slot for the idle frame plus one per attack frame.
                    int count = Tower.frames[i].getTileCount(attackAction) + 1;
                    this.frameTable[i] = new int[count];
                    int[] first = Tower.frames[i].getBounds(idleAction, 0);
                    this.frameTable[i][0] = (first[0] << 16) + first[1];
                    for (int j = 1; j < this.frameTable[i].length; j++) {
                        int[] next = Tower.frames[i].getBounds(attackAction, j - 1);
                        this.frameTable[i][j] = (next[0] << 16) + next[1];
                    }
                }
                i = nextTowerType(i, 1);
            } while (Tower.frames[i] == null);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private int nextTowerType(int index, int step) {
        // Steps through types with wraparound, adding the length first so a step of -1 from 0
        // gives the last type, and returns the first type the rules allow for stageId. After
        // length tries with none allowed it returns the last index tried.
        for (int i = 0; i < this.towerTypes.length; i++) {
            // Rules: 4 needs stage 3 or later and not 6; 8 needs stage 1 or later; 3 needs stage 4
            // or later; 6 only on stages 2, 4, 6, 7; 5 only on 3, 5, 8; 2 needs stage 6 or later;
            // stage 5 also bars 0, 3, 4 and 5. With ten types, stage 0 cycles 0, 1, 7, 9 and stage
            // 5 cycles 1, 7, 8, 9.
            if ((index = (index + step + this.towerTypes.length) % this.towerTypes.length) != 4 || this.stageId >= 3) {
                if (index != 8 || this.stageId >= 1) {
                    if (index != 3 || this.stageId >= 4) {
                        if (index != 6 || this.stageId == 2 || this.stageId == 4 || this.stageId == 6 || this.stageId == 7) {
                            if (index != 5 || this.stageId == 3 || this.stageId == 5 || this.stageId == 8) {
                                if (index != 2 || this.stageId >= 6) {
                                    if (index != 4 || this.stageId != 6) {
                                        if ((index != 3 && index != 0 && index != 5 && index != 4) || this.stageId != 5) {
                                            return index;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Loads the monster types and also sets the static MonsterType.count, which release() uses to
     * free soldier frames.
     */
    private boolean loadMonsterTypes(String path) {
        byte[] bs;
        if ((bs = readResourceBytes(new StringBuffer().append("/").append(path).toString())) == null) {
            return false;
        }
        ByteReader reader = new ByteReader(bs);
        // Header: a 4-byte value, a byte and a string are skipped before the count byte.
        reader.readUInt(4);
        reader.readByte();
        reader.readString();
        byte count;
        MonsterType.count = count = reader.readByte();
        this.monsterTypes = new MonsterType[count];
        for (int i = 0; i < count; i++) {
            this.monsterTypes[i] = new MonsterType();
            this.monsterTypes[i].read(reader);
        }
        return true;
    }

    private boolean loadStage(byte[] bs) {
        if (bs == null) {
            return false;
        }
        ByteReader reader = new ByteReader(bs);
        // Fields are read in file order: header (4 bytes, a byte, two strings), money, health,
        // types file, monster file, a 2-byte value, tile sheet and its columns, overlay sheet and
        // its columns, another 2-byte value, size, cells, waves, mission. The file layout must
        // keep this order.
        reader.readUInt(4);
        reader.readByte();
        reader.readString();
        reader.readString();
        this.money = reader.readUInt(2);
        // Starting money is the stage's value plus MapSaveData.getScore().
        this.money += MapSaveData.getScore();
        this.maxHealth = reader.readUInt(2);
        int idx;
        // Maximum health is capped by UpgradeScreen.rangeBonusTable, using at most index 4 of the player's map
        // count. Health starts full.
        if ((idx = MapSaveData.getMapCounts()[3]) > 4) {
            idx = 4;
        }
        this.maxHealth = GameUtils.addBonus(this.maxHealth, UpgradeScreen.rangeBonusTable[idx]);
        this.health = this.maxHealth;
        String typesFile = reader.readString();
        byte[] typeBytes;
        if ((typeBytes = readResourceBytes(new StringBuffer().append("/").append(typesFile).toString())) != null) {
            // The types file has its own header: a 4-byte value, a byte, then the type count.
            ByteReader typeReader;
            (typeReader = new ByteReader(typeBytes)).readUInt(4);
            typeReader.readByte();
            byte typeCount = typeReader.readByte();
            this.towerTypes = new FrameData[typeCount];
            for (int i = 0; i < typeCount; i++) {
                this.towerTypes[i] = new FrameData();
                this.towerTypes[i].read(typeReader);
            }
        }
        loadMonsterTypes(reader.readString());
        reader.readUInt(2);
        String tileName = reader.readString();
        try {
            this.tileSheet = GameUtils.loadImage(this.tileSheet, new StringBuffer().append("/").append(tileName).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        byte tileColsValue;
        tileCols = tileColsValue = reader.readByte();
        // Example: a 240-pixel-wide sheet with 10 columns gives 24-pixel tiles; every map
        // position, cursor step and scroll step is a multiple of this.
        tileSize = this.tileSheet.getWidth() / tileColsValue;
        String sheetName = reader.readString();
        this.mapPath = new StringBuffer().append("/").append(sheetName).toString();
        try {
            // The overlay sheet is kept across restarts until release() clears it.
            if (this.overlaySheet == null) {
                this.overlaySheet = GameUtils.loadSharedImage(this.mapPath);
            }
            if (sheetName.startsWith("sea")) {
                // Cuts the last four characters from the sheet name to name the animation, so
                // "sea1.png" becomes "sea1".
                this.seaBackground = new TileMap("/", sheetName.substring(0, sheetName.length() - 4), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        reader.readByte();
        overlayTileCols = reader.readByte();
        reader.readUInt(2);
        this.mapHeight = reader.readUInt(2);
        this.mapWidth = reader.readUInt(2);
        reader.readByte();
        this.terrainData = new short[this.mapHeight * this.mapWidth];
        this.terrainFlags = new byte[this.mapHeight * this.mapWidth];
        this.mineGrid = new Mine[this.mapHeight * this.mapWidth];
        // All five slots are reset so unused ones read -1.
        for (int i = 0; i < this.spawnRows.length; i++) {
            this.spawnRows[i] = -1;
            this.spawnCols[i] = -1;
            this.exitRows[i] = -1;
            this.exitCols[i] = -1;
        }
        int spawnIndex = 0;
        int exitIndex = 0;
        for (int i = 0; i < this.terrainData.length; i++) {
            // Each cell is one flag byte followed by a two-byte value.
            this.terrainFlags[i] = reader.readByte();
            this.terrainData[i] = (short) reader.readUInt(2);
            if ((this.terrainData[i] & 0xF) == 4) {
                this.spawnRows[spawnIndex] = i / this.mapWidth;
                this.spawnCols[spawnIndex] = i % this.mapWidth;
                spawnIndex++;
            }
            if ((this.terrainData[i] & 0xF) == 5) {
                this.exitRows[exitIndex] = i / this.mapWidth;
                this.exitCols[exitIndex] = i % this.mapWidth;
                exitIndex++;
            }
        }
        byte waveCount = reader.readByte();
        this.waves = new SoldierConfig[waveCount];
        for (int i = 0; i < waveCount; i++) {
            this.waves[i] = new SoldierConfig(i);
            this.waves[i].read(reader);
        }
        // Soldier frames are preloaded only on a 240-pixel-wide screen.
        if (Backdrop.screenWidth == 240) {
            Soldier.preloadFrames(this.waves);
        }
        this.currentWave = 0;
        this.waveUnitsSpawned = 0;
        if (this.towerList != null) {
            this.towerList.clear();
        }
        if (this.enemyList != null) {
            Soldier.resetPool();
            this.enemyList.clear();
        }
        this.missionRunner = new MissionRunner();
        this.missionRunner.read(reader);
        // The mission clock starts now, and the time until play first shows counts as paused.
        this.pauseTime = System.currentTimeMillis();
        // The cursor starts on the tile nearest the middle of the view: with 24-pixel tiles, 240 /
        // 24 / 2 * 24 = 120.
        this.cursorX = 240 / tileSize / 2 * tileSize;
        this.cursorY = Fonts.viewHeight / tileSize / 2 * tileSize;
        // One objective flag per stage text.
        if (this.stageId < 20) {
            this.waveCleared = new boolean[Fonts.stageTexts[this.stageId].length];
            this.cardUnlocked = new boolean[Fonts.stageTexts[this.stageId].length];
        }
        return true;
    }

    private boolean moveMap(int newX, int newY) {
        // Only non-positive offsets are accepted. The sprite groups shift by the difference
        // because sprites store screen positions: going from 0 to -24 moves every tower, soldier
        // and bullet 24 pixels left. Otherwise it returns false and changes nothing.
        if (newX <= 0 && newY <= 0) {
            this.towerMap.update(newX - this.scrollX, newY - this.scrollY);
            this.bulletList.update(newX - this.scrollX, newY - this.scrollY);
            this.scrollX = newX;
            this.scrollY = newY;
            System.out.println(new StringBuffer().append("x|y:").append(this.scrollX).append("|").append(this.scrollY).toString());
            return true;
        }
        return false;
    }

    private void showDialog(String text) {
        this.dialogBox.openSized(-1, text, 4, this, 176, 150);
    }

    public final void changeScreen(int screen) {
        // The pause menu opens only from the live map, the frozen map, tactic info or the
        // objectives panel.
        if (screen == 4 && this.screenState != 16 && this.screenState != 1 && this.screenState != 13 && this.screenState != 10) {
            return;
        }
        // On stage 0 the build menu (state 9) is refused before step 2, and at steps 3 and 12 a
        // dialog says only an upgrade is allowed.
        if (this.stageId == 0 && this.educationStep < 2 && screen == 9) {
            return;
        }
        if (this.stageId == 0 && this.educationStep == 3 && screen == 9) {
            showDialog("您现在只能升级碉堡！");
            return;
        }
        if (this.stageId == 0 && this.educationStep == 12 && screen == 9) {
            showDialog("您现在只能升级防空炮！");
            return;
        }
        if (this.stageId == 0 && this.educationPending && this.educationMode && screen == 9) {
            showDialog("教学状态下不能造塔。");
            return;
        }
        // Leaving the live map records the time; the return below turns it into a duration.
        if (!this.educationMode && this.screenState == 1 && screen != 1) {
            Clock.getInstance();
            this.pauseStartTime = System.currentTimeMillis();
        }
        if (this.screenState == 1 && screen != 1 && this.missionRunner.mission instanceof TimedMission) {
            Clock.getInstance();
            this.pauseTime = System.currentTimeMillis();
        }
        // Images used only by the state being left are dropped.
        switch (this.screenState) {
            case 2:
                this.blImage = null;
                this.sjImage = null;
                this.djImage = null;
                this.mjImage = null;
                this.xmImage = null;
                break;
            case 6:
                this.selectArrowImage = null;
                this.addMoneyImage = null;
                break;
            default:
                break;
        }
        // If loading fails, screenState stays as it was.
        boolean loaded = loadScreenImages(screen);
        // Example: leaving at 10000 ms and returning at 13000 ms gives each tower
        // updateTime(3000).
        if (!this.educationMode && this.screenState != 1 && screen == 1) {
            Clock.getInstance();
            this.pauseStartTime = System.currentTimeMillis() - this.pauseStartTime;
            for (int i = 0; i < this.towerList.items.count; i++) {
                ((Tower) this.towerList.get(i)).updateTime(this.pauseStartTime);
            }
        }
        if (this.screenState != 1 && screen == 1 && this.missionRunner.mission instanceof TimedMission) {
            TimedMission mission = (TimedMission) this.missionRunner.mission;
            long offset = mission.pauseOffset;
            Clock.getInstance();
            mission.pauseOffset = offset + (System.currentTimeMillis() - this.pauseTime);
        }
        if (loaded) {
            if (screen == 4) {
                this.menuAnimStep = 0;
            }
            if (screen == 12 || screen == 11) {
                this.resultAnimStep = 0;
                this.menuSelection = 0;
            }
            // When playAllowed is false, a request for the map lands on state 16 instead of 1.
            // State 16 draws the map and takes cursor keys, but tick's per-step tower and mission
            // updates run only in state 1. Play stays frozen until playAllowed is set again.
            if (!this.playAllowed && screen == 1) {
                this.screenState = 16;
                return;
            }
            this.screenState = screen;
        }
    }

    private synchronized boolean loadScreenImages(int screen) {
        try {
            // Loads what the target screen draws before the switch; any exception returns false so
            // changeScreen keeps the old state.
            switch (screen) {
                case 2:
                    this.blImage = GameUtils.loadImage(this.blImage, "/conversation/bl.png");
                    this.sjImage = GameUtils.loadImage(this.sjImage, "/conversation/sj.png");
                    this.djImage = GameUtils.loadImage(this.djImage, "/conversation/dj.png");
                    this.mjImage = GameUtils.loadImage(this.mjImage, "/conversation/mj.png");
                    this.xmImage = GameUtils.loadImage(this.xmImage, "/conversation/xm.png");
                    break;
                case 6:
                    this.addMoneyImage = GameUtils.loadImage(this.addMoneyImage, "/add_money.png");
                    this.towerLevelImage = GameUtils.loadImage(this.towerLevelImage, "/towerlevel.png");
                    this.sellImage = GameUtils.loadImage(this.sellImage, "/towersell.png");
                    if (this.upgradePanel == null) {
                        this.upgradePanel = new TileMap("/", "tshengji", false);
                    }
                    break;
                case 10:
                    this.checkboxImage = GameUtils.loadImage(this.checkboxImage, "/checkbox.png");
                    break;
                case 11:
                    this.loseImage = GameUtils.loadImage(this.loseImage, "/result/lose.png");
                    break;
                case 12:
                    this.winImage = GameUtils.loadImage(this.winImage, "/result/win.png");
                    break;
                case 13:
                    if (this.tactics != null && this.tactics.length != 0) {
                        break;
                    }
                    return true;
                case 14:
                    this.tgImage = GameUtils.loadImage(this.tgImage, "/result/tg.png");
                    GameUtils.wrapText(readUtf8Resource("/result/tg.txt"), Fonts.font, 230);
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String readUtf8Resource(String path) {
        try {
            // Reads byte by byte into a 10000-byte buffer, then decodes the bytes as UTF-8; any
            // exception yields "".
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            byte[] buf = new byte[10000];
            int count = 0;
            int read;
            while ((read = dis.read()) != -1) {
                buf[count] = (byte) read;
                count++;
            }
            String text = new String(buf, 0, count, "UTF-8");
            dis.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void handleMapKey(int key) {
        // Negative codes are the handset's soft and direction keys; 50, 52, 54 and 56 are the
        // digits 2, 4, 6 and 8 and act as up, left, right and down, while 35 is '#', 42 '*' and 48
        // '0'.
        switch (key) {
            // The right soft key opens the build menu once the battle has started.
            case -7:
                if (!this.gameStarted) {
                    return;
                }
                changeScreen(9);
                return;
            case -6:
                changeScreen(4);
                return;
            case -5:
            case 53:
                // The first confirm only starts the battle; afterwards confirm opens the upgrade
                // panel on a selected tower or the build menu on an empty cell.
                if (!this.gameStarted) {
                    this.gameStarted = true;
                    // A timed mission's clock runs from here, not from the stage load.
                    if (this.missionRunner.mission instanceof TimedMission) {
                        TimedMission mission = (TimedMission) this.missionRunner.mission;
                        mission.lastReset = System.currentTimeMillis() - mission.pauseOffset;
                    }
                    return;
                }
                if (this.towerList.getSelection() != null) {
                    this.selectedTower = (Tower) this.towerList.getSelection();
                    changeScreen(6);
                    return;
                }
                changeScreen(9);
                return;
            case -4:
            case 54:
                this.radiusAnim = 0;
                // The view scrolls one tile before the cursor moves once the cursor is within a
                // margin of the right edge and the map's last column is still off screen. The
                // margin is 2 tiles when 239 % tileSize exceeds half a tile, else 3; with 24-pixel
                // tiles 239 % 24 = 23 > 12, so scrolling starts at screen x 192.
                if (this.cursorX + this.scrollX >= 240 - tileSize * (239 % tileSize > tileSize - (tileSize >> 1) ? 2 : 3)
                        && 240 - this.scrollX <= (this.mapWidth - 1) * tileSize) {
                    moveMap(this.scrollX - tileSize, this.scrollY);
                }
                // The cursor stops at the last column; each move reselects the tower under it, or
                // none.
                if (this.cursorX < (this.mapWidth - 1) * tileSize) {
                    this.cursorX += tileSize;
                    Tower hit = findTowerAt(this.cursorX, this.cursorY);
                    this.towerList.select(hit);
                    return;
                }
                break;
            case -3:
            case 52:
                this.radiusAnim = 0;
                // Leftward scrolling waits until the cursor is within about one tile of the left
                // edge and the map is scrolled.
                if (this.cursorX + this.scrollX <= tileSize + (239 % tileSize > tileSize - (tileSize >> 1) ? 0 : 1) && this.scrollX < 0) {
                    moveMap(this.scrollX + tileSize, this.scrollY);
                }
                if (this.cursorX >= tileSize) {
                    this.cursorX -= tileSize;
                    Tower hit = findTowerAt(this.cursorX, this.cursorY);
                    this.towerList.select(hit);
                    return;
                }
                break;
            case -2:
            case 56:
                this.radiusAnim = 0;
                if (this.cursorY + this.scrollY >= Fonts.viewHeight - tileSize * (239 % tileSize > tileSize - (tileSize >> 1) ? 2 : 3)
                        && Fonts.viewHeight - this.scrollY <= (this.mapHeight - 1) * tileSize) {
                    moveMap(this.scrollX, this.scrollY - tileSize);
                }
                if (this.cursorY < (this.mapHeight - 1) * tileSize) {
                    this.cursorY += tileSize;
                    Tower hit = findTowerAt(this.cursorX, this.cursorY);
                    this.towerList.select(hit);
                    return;
                }
                break;
            case -1:
            case 50:
                this.radiusAnim = 0;
                if (this.cursorY + this.scrollY <= tileSize + (239 % tileSize > tileSize - (tileSize >> 1) ? 0 : 1) && this.scrollY < 0) {
                    moveMap(this.scrollX, this.scrollY + tileSize);
                }
                if (this.cursorY >= tileSize) {
                    this.cursorY -= tileSize;
                    Tower hit = findTowerAt(this.cursorX, this.cursorY);
                    this.towerList.select(hit);
                    return;
                }
                break;
            case 35:
                // '#' steps forward, wrapping to 0; '*' steps back, wrapping to the last card.
                if (this.tactics != null && this.tactics.length != 0) {
                    if (this.selectedCard < this.tactics.length - 1) {
                        this.selectedCard++;
                        return;
                    }
                    this.selectedCard = 0;
                    return;
                }
                return;
            case 42:
                if (this.tactics != null && this.tactics.length != 0) {
                    if (this.selectedCard > 0) {
                        this.selectedCard--;
                        return;
                    }
                    this.selectedCard = this.tactics.length - 1;
                    return;
                }
                return;
            case 48:
                // '0' uses the selected card only after the battle has started.
                if (this.gameStarted) {
                    this.tactics[this.selectedCard].update();
                }
                break;
            default:
                break;
        }
    }

    private void drawWaveIcons(Graphics g) {
        int[] pos = {90, 0};
        int[] src = {208, 0, 69, 35};
        GameUtils.drawRegion(g, pos[0], pos[1], this.panelImage, src[0], src[1], src[2], src[3], 20);
        // Clipped to the 52-pixel window so the sliding strip is cut at its edges.
        g.setClip(iconStartX - 6, 3, 52, 17);
        // Up to four waves from waveIconIndex; fewer near the end of the list.
        int count = 4;
        if (this.waveIconIndex > this.waves.length - 4) {
            count = this.waves.length - this.waveIconIndex;
        }
        for (int i = 0; i < count; i++) {
            // The icon follows the monster type's kind (0 to 3), and a wave of three or fewer
            // units gets the boss version.
            switch (this.monsterTypes[this.waves[this.waveIconIndex + i].monsterType].type) {
                case 0:
                    if (this.waves[this.waveIconIndex + i].count <= 3) {
                        g.drawImage(this.bossSoldierImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                        break;
                    }
                    g.drawImage(this.manImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                    break;
                case 1:
                    if (this.waves[this.waveIconIndex + i].count <= 3) {
                        g.drawImage(this.bossTankImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                        break;
                    }
                    g.drawImage(this.tankImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                    break;
                case 2:
                    if (this.waves[this.waveIconIndex + i].count <= 3) {
                        g.drawImage(this.bossPlaneImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                        break;
                    }
                    g.drawImage(this.flyImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                    break;
                case 3:
                    if (this.waves[this.waveIconIndex + i].count <= 3) {
                        g.drawImage(this.bossBoatImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                        break;
                    }
                    g.drawImage(this.boatImage, this.iconScrollPos[0] + i * 18, this.iconScrollPos[1], 17);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, 240, 320);
        // slide the icon strip left until it reaches the current wave
        if (this.waveIconIndex < this.currentWave) {
            this.iconScrollPos[0]--;
            if (this.iconScrollPos[0] == iconStartX - 18) {
                this.waveIconIndex = this.currentWave;
                this.iconScrollPos[0] = iconStartX;
            }
        }
    }

    private void drawBottomBar(Graphics g, int left, int mid, int right) {
        // The bar is a left cap, two copies of a middle piece and the cap again at x 217 with
        // transform 2. Each argument picks a 15-pixel row of menu_word.png at row * 15 for the
        // left, centre and right labels, so 30 picks the row at y 450.
        GameUtils.drawRegion(g, 0, 320 - bottomHeight, this.bottomBar, 0, 0, 23, bottomHeight, 0);
        GameUtils.drawRegion(g, 23, 320 - bottomHeight, this.bottomBar, 24, 0, 97, bottomHeight, 0);
        GameUtils.drawRegion(g, 120, 320 - bottomHeight, this.bottomBar, 24, 0, 97, bottomHeight, 0);
        GameUtils.drawRegion(g, this.bottomBar, 0, 0, 23, bottomHeight, 2, 217, 320 - bottomHeight);
        GameUtils.drawRegion(g, 3, 320 - softKeyOffset, this.menuImage, 0, left * 15, 30, 15, 36);
        GameUtils.drawRegion(g, 237, 320 - softKeyOffset, this.menuImage, 0, right * 15, 30, 15, 40);
        GameUtils.drawRegion(g, 120, 320 - softKeyOffset, this.menuImage, 0, mid * 15, 30, 15, 33);
    }

    public final boolean isSeatTileAt(int x, int y) {
        // Takes screen coordinates and removes the scroll to find the cell. Example: tileSize 24
        // and scrollX -48 turn x 60 into map x 108, column 4. True only for cell type 6.
        int dx = x - this.scrollX;
        int dy;
        int index = (dy = y - this.scrollY) / tileSize * this.mapWidth + dx / tileSize;
        short cell;
        if (((cell = this.terrainData[index]) & 0xF) == 6) {
            return true;
        }
        return false;
    }

    private boolean canBuildHere() {
        int px = this.cursorX;
        int py = this.cursorY;
        // Uses the cursor's map position directly, with no scroll adjustment.
        int terrain = this.terrainData[py / tileSize * this.mapWidth + px / tileSize] & 0xF;
        int ok = 1;
        int allowed = this.towerTypes[this.towerIndex].typeId;
        // Type-0 cells reject tower kinds 4 and 5, type-6 cells reject kinds 0, 3 and 6, and every
        // other cell type rejects all kinds; the kind is the type's typeId, not its index.
        switch (terrain) {
            case 0:
                if (allowed != 4 && allowed != 5) {
                    break;
                }
                ok = 0;
                break;
            case 6:
                if (allowed != 3 && allowed != 6 && allowed != 0) {
                    break;
                }
                ok = 0;
                break;
            default:
                ok = 0;
                break;
        }
        if (ok == 0) {
            return false;
        }
        // An occupied cell is refused too.
        if (null != findTowerAt(px, py)) {
            return false;
        }
        return true;
    }

    public final boolean isInBuildMode() {
        if (this.gameStarted && this.screenState == 1) {
            return true;
        }
        return false;
    }

    public final void onKey(int key) {
        // An open dialog consumes keys before the screen sees them.
        if (this.dialogBox.onKey(key)) {
            return;
        }
        switch (this.screenState) {
            case 1:
                handleMapKey(key);
                return;
            case 3:
                switch (key) {
                    case -7:
                        changeScreen(1);
                        return;
                    case -6:
                    case 57:
                        return;
                    case -5:
                    case 53: {
                        // Each tutorial step limits which type may be bought: 0 at step 2, 1 at
                        // step 5, 7 at step 7 and 9 at step 11.
                        if (this.stageId == 0 && this.educationStep == 2 && this.towerIndex != 0) {
                            showDialog("\u60a8\u73b0\u5728\u53ea\u80fd\u9020\u673a\u67aa\u7889\u5821\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 5 && this.towerIndex != 1) {
                            showDialog("\u60a8\u73b0\u5728\u53ea\u80fd\u9020105\u6beb\u7c73\u706b\u70ae\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 7 && this.towerIndex != 7) {
                            showDialog("\u60a8\u73b0\u5728\u53ea\u80fd\u9020SCR-268\u96f7\u8fbe\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 11 && this.towerIndex != 9) {
                            showDialog("\u60a8\u73b0\u5728\u53ea\u80fd\u9020\u9632\u7a7a\u70ae\uff01");
                            return;
                        }
                        int cost = this.towerTypes[this.towerIndex].table[FrameData.COST][0];
                        // Money is only compared here; the build price is taken when the tower is
                        // placed in state 5.
                        if (this.money >= cost) {
                            this.towerList.deselect();
                            changeScreen(5);
                            this.canPlaceTower = canBuildHere();
                            return;
                        }
                        this.dialogBox.openSized(-1,
                                new StringBuffer()
                                        .append("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\u3002$\u8d2d\u4e70\u9632\u5fa1\u5854\u9700\u8981\u91d1\u94b1")
                                        .append(cost).append("\uff0c\u4f60\u76ee\u524d\u62e5\u6709\u91d1\u94b1")
                                        .append(this.money).toString(), 4, this, 176, 150);
                        return;
                    }
                    case -4:
                    case 54:
                        this.menuDelay = 0;
                        // The highlight moves within the five slots and stops at either end, while
                        // the type always moves one step, so past the ends the strip scrolls
                        // instead.
                        if (this.towerScroll < this.maxTowerScroll) {
                            this.towerScroll++;
                        } else {
                            this.towerScroll = this.maxTowerScroll;
                        }
                        this.towerIndex = nextTowerType(this.towerIndex, 1);
                        this.pageIndex = 0;
                        return;
                    case -3:
                    case 52:
                        this.menuDelay = 0;
                        if (this.towerScroll > 0) {
                            this.towerScroll--;
                        } else {
                            this.towerScroll = 0;
                        }
                        this.towerIndex = nextTowerType(this.towerIndex, -1);
                        this.pageIndex = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (key) {
                    case -7:
                        changeScreen(1);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // The left soft key, the fire key and '5' all choose the item under the
                        // cursor.
                        switch (this.menuCursor) {
                            case 0:
                                changeScreen(1);
                                break;
                            case 1:
                                this.scrollOffset = 0;
                                changeScreen(10);
                                break;
                            case 2:
                                changeScreen(13);
                                break;
                            case 3:
                                // Item 3 toggles the music.
                                if (MusicPlayer.getInstance().playing) {
                                    MusicPlayer.getInstance().pause();
                                    break;
                                }
                                MusicPlayer.getInstance().start();
                                break;
                            case 4:
                                Dialog.scrollOffset = 0;
                                this.dialogBox.showMessage("\u4e8c\u6b21\u4e16\u754c\u5927\u6218\u7206\u53d1\uff0c\u5e0c\u7279\u52d2\u7684\u610f\u5fd7\u627f\u8f7d\u4e8e\u864e\u5f0f\u5766\u514b\u3001\u96f6\u5f0f\u6218\u673a\u4e2d\uff0c\u5c06\u5f39\u836f\u6beb\u4e0d\u541d\u556c\u5730\u503e\u659c\u5728\u5f02\u56fd\u7684\u571f\u5730\u4e0a--\u670d\u4ece\uff0c\u6216\u8005\u6bc1\u706d\u3002\u4e16\u754c\u9677\u5165\u4e86\u52a8\u8361\u7684\u683c\u5c40\u4e2d\uff0c\u65e0\u6570\u7684\u751f\u547d\u5728\u6d88\u5931\uff0c\u4e00\u4e2a\u4e2a\u7684\u56fd\u5bb6\u5728\u8986\u706d\u3002\u5e0c\u7279\u52d2\u7684\u9b54\u5f71\u51e0\u4e4e\u7b3c\u7f69\u4e86\u6574\u4e2a\u5730\u7403\uff0c\u4f46\u4e0e\u6b64\u540c\u65f6\u4ee5\u82cf\u8054\u3001\u7f8e\u56fd\u3001\u82f1\u56fd\u4e3a\u9996\u7684\u53cd\u6cd5\u897f\u65af\u540c\u76df\u5f00\u59cb\u5bf9\u6297\u8fd9\u80a1\u8bd5\u56fe\u5f81\u670d\u4e16\u754c\u7684\u529b\u91cf\uff0c\u4ed6\u4eec\u8981\u544a\u8bc9\u201c\u592a\u9633\u4e4b\u5b50\u201d\u4eec\uff0c\u4ed6\u4eec\u62e5\u6709\u7684\u7406\u60f3\u548c\u4fe1\u5ff5\uff0c\u8fd8\u6709\u90a3\u9897\u4e0d\u5c48\u7684--\u94a2\u94c1\u96c4\u5fc3\uff01$1\u3001\u6280\u5de7\u63d0\u793a\uff1a$\u30101\u3011\u5360\u636e\u62d0\u89d2\u548c\u9053\u8def\u4ea4\u53c9\u70b9\u7b49\u6218\u7565\u8981\u5730\u3002$\u30102\u3011\u89c2\u5bdf\u654c\u519b\u51fa\u5175\u70b9\u548c\u79fb\u52a8\u7ebf\u8def\u3002$\u30103\u3011\u4e0d\u8981\u8f7b\u89c6\u9632\u5fa1\u5854\u7684\u5347\u7ea7\u3002$\u30104\u3011\u4e0d\u8981\u5ffd\u89c6\u6218\u672f\u7684\u4f7f\u7528\u548c\u4f5c\u6218\u5ba4\u7684\u5347\u7ea7\u3002$ $2\u3001\u64cd\u4f5c\u8bf4\u660e\uff1a$\u3010\u65b9\u5411\u952e\u3011\u79fb\u52a8\u5149\u6807/\u9009\u9879\u3002$\u3010\u5de6\u8f6f\u952e\u3011\u5bf9\u5e94\u5f53\u524d\u754c\u9762\u5de6\u4fa7\u529f\u80fd\u3002$\u3010\u53f3\u8f6f\u952e\u3011\u5bf9\u5e94\u5f53\u524d\u754c\u9762\u53f3\u4fa7\u529f\u80fd\u3002$\u3010\u786e\u5b9a\u952e\u3011\u786e\u5b9a/\u5efa\u9020/\u5347\u7ea7$\u3010*\u952e\u3011\u6e38\u620f\u754c\u9762\u4e2d\uff0c\u4e0b\u65b9\u529f\u80fd\u6761\u6218\u672f\u9009\u5355\u5411\u5de6\u5207\u6362\u3002$\u3010#\u952e\u3011\u6e38\u620f\u754c\u9762\u4e2d\uff0c\u4e0b\u65b9\u529f\u80fd\u6761\u6218\u672f\u9009\u5355\u5411\u53f3\u5207\u6362\u3002$\u30100\u952e\u3011\u4f7f\u7528\u5f53\u524d\u6218\u672f\u3002\u6ce8\uff1a\u6218\u672f\u6709\u51b7\u5374\u65f6\u95f4\u3002$\u30102/4/6/8\u952e\u3011\u540c\u65b9\u5411\u952e\uff0c\u79fb\u52a8\u5149\u6807/\u9009\u9879\u3002",
                                        4, this);
                                break;
                            // Items 5 and 6 open confirm dialogs with actions 4 and 3; onResult
                            // then restarts after resetState (action 4) or returns to the main
                            // menu (action 3).
                            case 5:
                                this.dialogBox.openSized(4, "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417", 24, this, 176, 150);
                                break;
                            case 6:
                                this.dialogBox.openSized(3, "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417", 24, this, 176, 150);
                                return;
                            default:
                                return;
                        }
                        return;
                    case -2:
                    case 56:
                        this.menuCursor++;
                        if (this.menuCursor > menuItems.length - 1) {
                            this.menuCursor = 0;
                        }
                        return;
                    case -1:
                    case 50:
                        this.menuCursor--;
                        if (this.menuCursor < 0) {
                            this.menuCursor = menuItems.length - 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                switch (key) {
                    case -7:
                        this.towerList.deselect();
                        changeScreen(1);
                        return;
                    case -5:
                    case 53:
                        // During the tutorial only the hatched cell may take the tower: (8,5) at
                        // step 2, (4,5) at 5, (4,3) at 7 and (8,3) at 11.
                        if (this.stageId == 0 && this.educationStep == 2 && (this.cursorX != 8 * tileSize || this.cursorY != 5 * tileSize)) {
                            showDialog("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 5 && (this.cursorX != 4 * tileSize || this.cursorY != 5 * tileSize)) {
                            showDialog("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 7 && (this.cursorX != 4 * tileSize || this.cursorY != 3 * tileSize)) {
                            showDialog("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.educationStep == 11 && (this.cursorX != 8 * tileSize || this.cursorY != 3 * tileSize)) {
                            showDialog("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.canPlaceTower) {
                            int type = this.towerIndex;
                            // The tower's centre is the cell centre in screen coordinates;
                            // findTowerAt matches on it later.
                            this.focusPoint.set(this.cursorX + this.scrollX + tileSize / 2, this.cursorY + this.scrollY + tileSize / 2,
                                    Tower.frames[type].computeBoundsAt(0, 0)[0], Tower.frames[type].computeBoundsAt(0, 0)[1]);
                            Tower tower = new Tower(this, this.focusPoint, this.towerTypes[type]);
                            this.towerList.add(tower);
                            this.towerList.select(tower);
                            int cost = this.towerTypes[type].table[FrameData.COST][0];
                            this.money -= cost;
                            // May land on state 16 when playAllowed is false. Steps 5 and 7 set
                            // playAllowed and call again so play resumes in state 1.
                            changeScreen(1);
                            if (this.educationStep == 2) {
                                this.educationStep = 3;
                            }
                            if (this.educationStep == 5) {
                                this.educationStep = 6;
                                this.playAllowed = true;
                                changeScreen(1);
                            }
                            if (this.educationStep == 7) {
                                this.educationStep = 8;
                                this.playAllowed = true;
                                changeScreen(1);
                            }
                            if (this.educationStep == 11) {
                                this.educationStep = 12;
                            }
                            // Marks that a tutorial build has just happened.
                            if (this.stageId == 0 && this.educationMode) {
                                this.educationPending = true;
                            }
                        }
                        return;
                    case -4:
                    case 54:
                        // Same scroll and clamp rules as on the map, but each move refreshes
                        // canPlaceTower instead of the tower selection.
                        if (this.cursorX + this.scrollX >= 240 - tileSize * (239 % tileSize > tileSize - (tileSize >> 1) ? 2 : 3)
                                && 240 - this.scrollX <= (this.mapWidth - 1) * tileSize) {
                            moveMap(this.scrollX - tileSize, this.scrollY);
                        }
                        if (this.cursorX < (this.mapWidth - 1) * tileSize) {
                            this.cursorX += tileSize;
                            this.canPlaceTower = canBuildHere();
                        }
                        return;
                    case -3:
                    case 52:
                        if (this.cursorX + this.scrollX <= tileSize + (239 % tileSize > tileSize - (tileSize >> 1) ? 0 : 1) && this.scrollX < 0) {
                            moveMap(this.scrollX + tileSize, this.scrollY);
                        }
                        if (this.cursorX >= tileSize) {
                            this.cursorX -= tileSize;
                            this.canPlaceTower = canBuildHere();
                        }
                        return;
                    case -2:
                    case 56:
                        if (this.cursorY + this.scrollY >= Fonts.viewHeight - tileSize * (239 % tileSize > tileSize - (tileSize >> 1) ? 2 : 3)
                                && Fonts.viewHeight - this.scrollY <= (this.mapHeight - 1) * tileSize) {
                            moveMap(this.scrollX, this.scrollY - tileSize);
                        }
                        if (this.cursorY < (this.mapHeight - 1) * tileSize) {
                            this.cursorY += tileSize;
                            this.canPlaceTower = canBuildHere();
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.cursorY + this.scrollY <= tileSize + (239 % tileSize > tileSize - (tileSize >> 1) ? 0 : 1) && this.scrollY < 0) {
                            moveMap(this.scrollX, this.scrollY + tileSize);
                        }
                        if (this.cursorY >= tileSize) {
                            this.cursorY -= tileSize;
                            this.canPlaceTower = canBuildHere();
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                handleTowerKey(key);
                return;
            case 10:
                handleTaskKey(key);
                return;
            case 11:
                handleLoseKey(key);
                return;
            case 12:
                handleWinKey(key);
                return;
            case 13:
                handleTacticInfoKey(key);
                break;
            case 15:
                ConversationBox.getInstance().onKey(key);
                return;
            // Frozen map: keys act as on the live map, and play resumes once something has set
            // playAllowed.
            case 16:
                handleMapKey(key);
                if (this.playAllowed) {
                    changeScreen(1);
                }
                return;
            default:
                break;
        }
    }

    private void handleLoseKey(int key) {
        // Only -5 confirms here, not '5'. Item 0 restarts with setScreen(1, 5) and item 1 returns
        // with setScreen(1, 4); the cursor does not wrap.
        switch (key) {
            case -5:
                MusicPlayer.getInstance();
                MusicPlayer.stopPlayer();
                switch (this.menuSelection) {
                    case 0:
                        this.menuController.setScreen(1, 5);
                        return;
                    case 1:
                        this.menuController.setScreen(1, 4);
                        break;
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                if (this.menuSelection < loseItems.length - 1) {
                    this.menuSelection++;
                }
                break;
            case -1:
            case 50:
                if (this.menuSelection > 0) {
                    this.menuSelection--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleWinKey(int key) {
        // After stage 8 only -5 is accepted, leading to setScreen(1, 4).
        if (this.levelWon) {
            if (key != -5) {
                return;
            }
            MusicPlayer.getInstance();
            MusicPlayer.stopPlayer();
            this.menuController.setScreen(1, 4);
            return;
        }
        switch (key) {
            case -5:
            case 53:
                MusicPlayer.getInstance();
                MusicPlayer.stopPlayer();
                switch (this.menuSelection) {
                    // Item 0 moves on with setScreen(1, 7) and starts the "cg" track.
                    case 0:
                        this.menuController.setScreen(1, 7);
                        MusicPlayer.getInstance().playTrack("cg", -1);
                        if (MusicPlayer.getInstance().playing) {
                            MusicPlayer.getInstance().resume();
                            return;
                        }
                        break;
                    case 1:
                        this.menuController.setScreen(1, 5);
                        return;
                    case 2:
                        this.menuController.setScreen(1, 4);
                        break;
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                if (this.menuSelection < resultItems.length - 1) {
                    this.menuSelection++;
                }
                break;
            case -1:
            case 50:
                if (this.menuSelection > 0) {
                    this.menuSelection--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleTacticInfoKey(int key) {
        // Up and down stop at the ends instead of wrapping; -7 returns to the pause menu.
        switch (key) {
            case -7:
                changeScreen(4);
                break;
            case -5:
            case 53:
                return;
            case -2:
            case 56:
                if (this.selectedCard < this.tactics.length - 1) {
                    this.selectedCard++;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.selectedCard > 0) {
                    this.selectedCard--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleTaskKey(int key) {
        switch (key) {
            // Once the mission is done this panel is part of the end sequence and leaving opens
            // the win screen; otherwise it resumes the map and restarts the checkbox search from
            // objective 0.
            case -7:
                if (this.missionDone) {
                    changeScreen(12);
                    return;
                }
                this.confirmIndex = 0;
                changeScreen(1);
                break;
            // Right and down both scroll down, left and up scroll up; a new scroll starts only
            // after the last one finished.
            case -4:
            case -2:
            case 56:
                if (this.scrollState == 0 && !this.scrolledToEnd) {
                    this.scrollState = -1;
                    return;
                }
                break;
            case -3:
            case -1:
            case 50:
                if (this.scrollState == 0 && this.scrollOffset < 0) {
                    this.scrollState = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void tick() {
        System.out.println(this.screenState);
        try {
            if (this.startTime == 0L) {
                Clock.getInstance();
                this.startTime = System.currentTimeMillis();
            }
            Clock.getInstance();
            // Example: 1750 ms after startTime gives step 7.
            this.tickIndex = (int) (System.currentTimeMillis() - this.startTime) / 250;
            MapLibrary.getInstance().update(this);
            // Once per new step: in state 1 towers scan and updateMission runs; in state 3
            // menuDelay follows the step.
            if (this.tickIndex != this.lastTick) {
                switch (this.screenState) {
                    case 1:
                        for (int i = 0; i < this.towerList.items.count; i++) {
                            ((Tower) this.towerList.get(i)).scan();
                        }
                        updateMission();
                        // Counts the wave banner down after a wave change.
                        if (this.waveBanner < 0) {
                            this.waveBanner--;
                        }
                        if (this.waveBanner < -32) {
                            this.waveBanner = 0;
                        }
                        break;
                    case 3: {
                        int length = this.frameTable[this.towerIndex].length;
                        this.menuDelay = this.tickIndex % (length - 1);
                        break;
                    }
                    default:
                        break;
                }
                this.lastTick = this.tickIndex;
                // Every fourth step, about once a second, in states 1 and 16: upgrading towers
                // advance, burning soldiers take burnTicks damage and each tactic ticks.
                if (this.tickIndex % 4 == 0) {
                    this.tickCounter++;
                    switch (this.screenState) {
                        case 1:
                        case 16:
                            if (this.gameStarted) {
                                for (int i = 0; i < this.towerList.items.count; i++) {
                                    Tower tower;
                                    if ((tower = (Tower) this.towerList.get(i)).isEntering) {
                                        tower.updateTower();
                                    }
                                }
                                for (int i = 0; i < this.enemyList.items.count; i++) {
                                    Soldier soldier;
                                    if ((soldier = (Soldier) this.enemyList.get(i)).onFire) {
                                        soldier.takeDamage(soldier.burnTicks, null);
                                    }
                                }
                                for (int i = 0; i < this.tactics.length; i++) {
                                    this.tactics[i].tick();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            this.frameCounter += 1L;
            switch (this.screenState) {
                case 1:
                    if (this.gameStarted) {
                        // Soldiers reaching an exit subtract
                        // spec.damage from health. Once it hits 0 this block stops running and the
                        // lose screen has been requested.
                        if (this.health > 0) {
                            boolean noAirUnits = true;
                            for (int i = 0; i < this.enemyList.items.count; i++) {
                                Soldier soldier;
                                if ((soldier = (Soldier) this.enemyList.get(i)).spec.monsterType == 2) {
                                    noAirUnits = false;
                                }
                                // A dead soldier stays for 15 frames before its wave's remaining
                                // count drops and it returns to the pool.
                                if (soldier.dead) {
                                    if (soldier.deathTimer < 15) {
                                        soldier.deathTimer++;
                                    } else {
                                        soldier.spec.remaining--;
                                        this.enemyList.remove(soldier);
                                        soldier.reset();
                                    }
                                } else if (soldier.advance(this.terrainData, this.mapWidth, this.mapHeight, this.exitCols, this.exitRows)) {
                                    // the soldier reached an exit
                                    switch (this.stageId) {
                                        case 1:
                                            if (soldier.type == 3) {
                                            }
                                            break;
                                        case 2:
                                            if (soldier.type == 0) {
                                                this.noInfantryEscaped = false;
                                            }
                                            break;
                                        case 3:
                                            if (soldier.type == 2) {
                                                this.noPlaneEscaped = false;
                                            }
                                            break;
                                        case 5:
                                            this.noneEscaped = false;
                                            if (soldier.type == 2) {
                                                this.noPlaneEscaped = false;
                                            }
                                            break;
                                        case 6:
                                            this.noneEscaped = false;
                                            break;
                                        case 7:
                                            if (soldier.type == 2) {
                                                this.noPlaneEscaped = false;
                                            }
                                            break;
                                        case 8:
                                            this.noneEscaped = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    soldier.spec.remaining--;
                                    // Example: health 5 and damage 8 leave 0 and open the lose
                                    // screen.
                                    if (this.health >= soldier.spec.damage) {
                                        this.health -= soldier.spec.damage;
                                    } else {
                                        this.health = 0;
                                    }
                                    this.enemyList.remove(soldier);
                                    soldier.reset();
                                    if (this.health <= 0) {
                                        changeScreen(11);
                                        break;
                                    }
                                }
                            }
                            // The red flashing border (alertBorder) stays on only while a soldier
                            // whose spec.monsterType is 2 is on the field.
                            if (noAirUnits) {
                                this.alertBorder = false;
                            }
                        }
                        // Towers fire and bullets move every frame once the battle has started,
                        // even after health has reached 0.
                        for (int i = 0; i < this.towerList.items.count; i++) {
                            ((Tower) this.towerList.get(i)).fire();
                        }
                        MapSprite sprite;
                        for (int i = 0; i < this.bulletList.items.count && (sprite = this.bulletList.get(i)) != null; i++) {
                            Attack attack;
                            if ((attack = (Attack) sprite).finished) {
                                this.bulletList.remove(attack);
                            } else {
                                attack.update();
                            }
                        }
                    }
                    break;
                case 4:
                    if (this.menuAnimStep < 5) {
                        this.menuAnimStep++;
                        break;
                    }
                    this.menuAnimStep = 5;
                    break;
                case 9:
                    updateBuildStep();
                    break;
                case 11:
                    if (this.resultAnimStep < 15) {
                        this.resultAnimStep++;
                        break;
                    }
                    this.resultAnimStep = 15;
                    break;
                case 12:
                    if (this.resultAnimStep < 15) {
                        this.resultAnimStep++;
                        break;
                    }
                    this.resultAnimStep = 15;
                    break;
                default:
                    break;
            }
            this.animFrameA++;
            this.animFrameB++;
            this.animFrameC++;
            if (this.animFrameA > 11) {
                this.animFrameA = 0;
            }
            if (this.animFrameB > 7) {
                this.animFrameB = 0;
            }
            if (this.animFrameC > 15) {
                this.animFrameC = 0;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void updateMission() {
        if (!this.gameStarted) {
            return;
        }
        // Finishing: mark done, unlock the next stage, pay rewards, then show the objectives panel
        // unless the last objective is met, in which case the win screen opens directly.
        if (this.missionRunner.isDone(this)) {
            this.missionDone = true;
            if (this.stageId == 8) {
                this.levelWon = true;
            }
            if (this.stageId == 0) {
                GameScreen.firstLevelPassed = 1;
                GameScreen.saveFirstLevel((byte) 1);
            }
            // Records the next stage as reachable.
            MapSaveData.updateHighestStage(this.stageId + 1);
            applyRewards();
            int i = 0;
            boolean noneCleared;
            while (true) {
                if (i >= this.waveCleared.length) {
                    noneCleared = true;
                    break;
                }
                if (this.waveCleared[i]) {
                    noneCleared = false;
                    break;
                }
                i++;
            }
            if (noneCleared) {
                showTaskPanel(-99);
                return;
            }
            if (!this.waveCleared[this.waveCleared.length - 1]) {
                showTaskPanel(-99);
                return;
            }
            changeScreen(12);
            return;
        }
        if (this.missionRunner.mission instanceof TimedMission) {
            TimedMission mission = (TimedMission) this.missionRunner.mission;
            this.missionStartTime = (mission.delayMs - (mission.startTime - mission.lastReset - mission.pauseOffset)) / 1000L;
        }
        // Tutorial checkpoints: each shows the next line on the conversation screen and returns,
        // so nothing spawns on that step.
        if (this.educationStep == 0 && this.stageId == 0 && this.currentWave == 0) {
            this.educationMode = true;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 8 && this.stageId == 0 && this.waveUnitsSpawned >= this.waveUnitsTotal
                && this.enemyList.items.count == 0 && this.currentWave == 3) {
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 9 && this.stageId == 0) {
            if (!this.showHint) {
                this.educationStep++;
            }
            return;
        }
        if (this.educationStep == 10 && this.stageId == 0) {
            this.playAllowed = false;
            this.educationPending = false;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        // A wave ends when a WaveMission has spawned all its units and the field is empty, or when
        // a TimedMission's interval has passed since missionStartTime.
        if (this.waveUnitsSpawned >= this.waveUnitsTotal && this.missionRunner.mission instanceof WaveMission
                && this.enemyList.items.count == 0
                || this.missionRunner.mission instanceof TimedMission && this.missionStartTime >= 0L
                && this.elapsedTime - this.missionStartTime >= ((TimedMission) this.missionRunner.mission).intervalMs / 1000) {
            // A WaveMission also clears any leftover soldiers and bullets.
            if (this.missionRunner.mission instanceof WaveMission) {
                Soldier.resetPool();
                this.enemyList.clear();
                Attack.clearAll();
                this.bulletList.clear();
            } else {
                Clock.getInstance();
            }
            MapLibrary.getInstance().update(this);
            // waveUnitsTotal is still 0 for wave 0, so wave 0 ends the first time the field is
            // empty on a later call. firstUpdateDone is only set at the end of the first call,
            // which stops wave 0 from ending before anything has spawned.
            if (this.currentWave == 0) {
                if (this.firstUpdateDone) {
                    this.waveBanner = -1;
                    if (this.missionRunner.mission instanceof TimedMission) {
                        this.elapsedTime = this.missionStartTime;
                    }
                    checkWaveTasks();
                    this.currentWave++;
                    this.waveUnitsTotal = this.waves[this.currentWave].count;
                    this.waveUnitsSpawned = 0;
                    this.money = GameUtils.addBonus(this.money, 5);
                }
            } else {
                // The last wave checks the final objectives; currentWave then runs past the end
                // and the early return stops here.
                if (this.currentWave >= this.waves.length - 1) {
                    checkFinalTasks();
                }
                if (this.missionRunner.mission instanceof TimedMission) {
                    this.elapsedTime = this.missionStartTime;
                }
                checkWaveTasks();
                this.currentWave++;
                if (this.currentWave > this.waves.length - 1) {
                    return;
                }
                this.waveBanner = -1;
                this.waveUnitsTotal = this.waves[this.currentWave].count;
                this.waveUnitsSpawned = 0;
                this.money = GameUtils.addBonus(this.money, 5);
            }
        }
        if (this.elapsedTime == 0L && this.missionRunner.mission instanceof TimedMission) {
            this.elapsedTime = ((TimedMission) this.missionRunner.mission).delayMs / 1000;
        }
        this.firstUpdateDone = true;
        if (this.educationStep == 1 && this.stageId == 0 && this.waveUnitsSpawned > 1 && this.currentWave == 0) {
            this.playAllowed = false;
            this.educationPending = false;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 4 && this.stageId == 0 && this.waveUnitsSpawned == 0 && this.currentWave == 1) {
            this.playAllowed = false;
            this.educationPending = false;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 6 && this.stageId == 0 && this.waveUnitsSpawned == 0 && this.currentWave == 3) {
            this.playAllowed = false;
            this.educationPending = false;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 13 && this.stageId == 0 && this.waveUnitsSpawned == 0 && this.currentWave == 5) {
            this.educationMode = false;
            this.paused = false;
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.educationStep == 14 && this.stageId == 0 && this.waveUnitsSpawned == 0 && this.currentWave == 11) {
            ConversationBox.getInstance().setText(this.tutorialLines[this.tutorialIndex]);
            changeScreen(15);
            this.tutorialIndex++;
            return;
        }
        if (this.currentWave >= this.waves.length) {
            return;
        }
        // Spawning: at most one unit per call.
        SoldierConfig config = this.waves[this.currentWave];
        if (this.waveUnitsSpawned >= config.count) {
            return;
        }
        int spawnSlot;
        // Entrance index 9 alternates between entrances 0 and 1.
        if (config.spawnIndex == 9) {
            spawnSlot = this.waveUnitsSpawned % 2;
        } else {
            spawnSlot = config.spawnIndex;
        }
        // wait until the previous soldier has moved clear of the entrance
        Soldier last;
        if (this.waveUnitsSpawned != 0 && (last = (Soldier) this.enemyList.get(this.enemyList.items.count - 1)) != null) {
            int spawnX = this.spawnCols[spawnSlot] * tileSize + this.scrollX + tileSize / 2;
            int spawnY = this.spawnRows[spawnSlot] * tileSize + this.scrollY + tileSize / 2;
            int frameW = Soldier.frames[Soldier.identity(last.typeIndex)].computeBoundsAt(1, 0)[0];
            int frameH = Soldier.frames[Soldier.identity(last.typeIndex)].computeBoundsAt(0, 0)[1];
            boolean tooClose = false;
            // tooClose is true when the last soldier lies within max(frame width, tile)
            // horizontally and within max(frame height, tile) vertically of the entrance centre.
            // Example: tile 24, frame 16 by 16, last soldier 10 pixels right and 30 down: not too
            // close, so the next unit spawns.
            boundsCheck: {
                if (Math.abs(last.position.x - spawnX) >= frameW) {
                    if (Math.abs(last.position.x - spawnX) >= tileSize) {
                        break boundsCheck;
                    }
                }
                if (Math.abs(last.position.y - spawnY) >= frameH) {
                    if (Math.abs(last.position.y - spawnY) < tileSize) {
                        tooClose = true;
                    }
                } else {
                    tooClose = true;
                }
            }
            // Pattern 2 waits only before every third unit, so units come out in groups of three.
            if ((config.pattern != 2 || this.waveUnitsSpawned % 3 == 0) && tooClose) {
                return;
            }
        }
        this.waveUnitsSpawned++;
        int monsterType = config.monsterType;
        this.focusPoint.set(this.spawnCols[spawnSlot] * tileSize + this.scrollX + tileSize / 2,
                this.spawnRows[spawnSlot] * tileSize + this.scrollY + tileSize / 2, 0, 0);
        Soldier spawned;
        (spawned = Soldier.acquire(this, this.focusPoint, config, monsterType)).tileX = this.spawnCols[spawnSlot];
        spawned.tileY = this.spawnRows[spawnSlot];
        // Top-row entrances face direction 2, left-column ones 1 and the rest 3; directions 0 and
        // 2 run vertically, so the offsets below move across the path.
        if (this.spawnRows[spawnSlot] <= 0) {
            spawned.setDirection(2);
        } else if (this.spawnCols[spawnSlot] <= 0) {
            spawned.setDirection(1);
        } else {
            spawned.setDirection(3);
        }
        // Pattern 3 puts alternate units 4 pixels to either side of the path; pattern 2 places
        // each group of three at +4, -4 and then centre.
        if (config.pattern == 3) {
            int sign = this.waveUnitsSpawned % 2 == 0 ? 1 : -1;
            if (spawned.direction != 2 && spawned.direction != 0) {
                spawned.setY(spawned.position.y + sign * 4);
            } else {
                spawned.setX(spawned.position.x + sign * 4);
            }
        } else if (config.pattern == 2 && (this.waveUnitsSpawned % 3 == 1 || this.waveUnitsSpawned % 3 == 2)) {
            int sign = this.waveUnitsSpawned % 3 == 1 ? 1 : -1;
            if (spawned.direction != 2 && spawned.direction != 0) {
                spawned.setY(spawned.position.y + sign * 4);
            } else {
                spawned.setX(spawned.position.x + sign * 4);
            }
        }
        // Waves of fewer than three units set visible on spawn.
        if (config.count < 3) {
            spawned.visible = true;
        }
        spawned.markTime();
        this.enemyList.add(spawned);
    }

    private boolean isUpgradeLocked() {
        // Levels 0 and 1 are never locked. From level 2, types 2, 3, 4 and 9 each need their own
        // save flag (spare bytes 3, 2, 1 and 0) to equal 1; other types are never locked.
        if (this.selectedTower.level < 2) {
            return false;
        }
        switch (this.selectedTower.towerType) {
            case 2:
                if (MapSaveData.getSpareBytes()[3] == 1) {
                    return false;
                }
                break;
            case 3:
                if (MapSaveData.getSpareBytes()[2] == 1) {
                    return false;
                }
                break;
            case 4:
                if (MapSaveData.getSpareBytes()[1] == 1) {
                    return false;
                }
                break;
            case 9:
                if (MapSaveData.getSpareBytes()[0] == 1) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void handleTowerKey(int key) {
        switch (key) {
            case -7:
                changeScreen(1);
                return;
            case -6: {
                if (this.stageId == 0 && this.educationMode) {
                    showDialog("教学模式下不能卖塔!");
                    return;
                }
                // The sale value is half of everything paid: the build price plus each upgrade up
                // to the current level. Example: costs 50, 60 and 80 at level 1 give 110, halved
                // to 55.
                int sellValue = 0;
                if (this.selectedTower != null) {
                    for (int i = 0; i <= this.selectedTower.level; i++) {
                        sellValue += this.towerTypes[this.selectedTower.towerType].table[FrameData.COST][i];
                    }
                    sellValue = GameUtils.divide(sellValue, 2);
                }
                // Action 1 returns through onResult, where param 8 sells.
                this.dialogBox.openSized(1, new StringBuffer().append("您将获得金钱：").append(sellValue).append("，是否出售").toString(),
                        24, this, 176, 150);
                // For a type-7 tower, every soldier that can cloak is cloaked as soon as the sale
                // dialog opens.
                if (this.selectedTower.towerType == 7) {
                    for (int i = 0; i < this.enemyList.items.count; i++) {
                        Soldier soldier;
                        if ((soldier = (Soldier) this.enemyList.get(i)).canCloak) {
                            soldier.cloaked = true;
                        }
                    }
                    return;
                }
                break;
            }
            case -5:
            case 53: {
                if (this.educationStep == 12 && this.stageId == 0 && this.selectedTower.towerType != 9) {
                    showDialog("当前教学状态下只能升级B40MM防空炮。");
                    return;
                }
                // Outside steps 3 and 12, tutorial mode refuses upgrades.
                if (this.stageId == 0 && (this.educationStep != 3 || this.stageId != 0)
                        && (this.educationStep != 12 || this.stageId != 0) && this.educationMode) {
                    showDialog("教学状态下暂时不能升级防御塔。");
                    return;
                }
                // Checks run in order: an upgrade already running, a lock from save flags, the top
                // level, then money.
                if (this.selectedTower.isEntering) {
                    this.dialogBox.openSized(-1, "上次升级尚未完成。请稍候。", 4, this, 176, 150);
                    return;
                }
                if (isUpgradeLocked()) {
                    this.dialogBox.openSized(-1, "需要到作战室开启升级！", 4, this, 176, 150);
                    return;
                }
                if (this.selectedTower.level == this.towerTypes[this.selectedTower.towerType].level - 1) {
                    this.dialogBox.openSized(-1, "已经升到顶级了！", 4, this, 176, 150);
                    return;
                }
                int upgradeCost = this.towerTypes[this.selectedTower.towerType].table[FrameData.COST][this.selectedTower.level + 1];
                // Money is compared here; startEntering begins the upgrade and tick advances it
                // through updateTower.
                if (this.money >= upgradeCost) {
                    changeScreen(1);
                    this.selectedTower.startEntering();
                    return;
                }
                this.dialogBox.openSized(-1, new StringBuffer().append("升级防御塔需要金钱").append(upgradeCost)
                        .append("，你目前拥有金钱").append(this.money).toString(), 4, this, 176, 150);
                break;
            }
            default:
                break;
        }
    }

    private void updateBuildStep() {
        try {
            // Runs once per frame in state 9: step 2 loads the buy-menu images, step 4 opens state
            // 3, and the increment below leaves the counter at 1 for the next visit.
            switch (this.buildStep) {
                case 2:
                    this.selectArrowImage = GameUtils.loadImage(this.selectArrowImage, "/arrow.png");
                    this.addMoneyImage = GameUtils.loadImage(this.addMoneyImage, "/add_money.png");
                    this.selectTowerImage = GameUtils.loadImage(this.selectTowerImage, "/selecttowercurr.png");
                    this.moneyIcon = GameUtils.loadImage(this.moneyIcon, "/money.png");
                    if (this.buyPanel == null) {
                        this.buyPanel = new TileMap("/", "goumai", false);
                    }
                    break;
                case 4:
                    this.buildStep = 0;
                    changeScreen(3);
                    break;
                default:
                    break;
            }
            this.buildStep++;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Changes health, not currency, and keeps it within 0 to maxHealth.
     */
    public final void addHealth(int amount) {
        this.health += amount;
        if (this.health >= this.maxHealth) {
            this.health = this.maxHealth;
        }
        if (this.health < 0) {
            this.health = 0;
        }
    }

    private void drawStatusBar(Graphics g) {
        int[] box = {161, 0};
        int[] bar1 = {128, 0, 79, 26};
        int[] bar2 = {166, 13, 72, 7};
        int[] pos = {168, 2};
        int[] digit = {5, 9};
        GameUtils.drawRegion(g, box[0], box[1], this.panelImage, bar1[0], bar1[1], bar1[2], bar1[3], 20);
        g.setColor(16777215);
        g.setFont(Fonts.font);
        // Health shows as "health/max", with the slash three digits in and the maximum five digits
        // in.
        GameUtils.drawNumber(g, this.hpNumberImage, new StringBuffer().append("").append(this.health).toString(), pos[0], pos[1] + 2,
                digit[0], digit[1]);
        g.setClip(0, 0, 240, 12);
        g.drawString("/", pos[0] + 3 * digit[0], pos[1], 20);
        g.setClip(0, 0, 240, 320);
        GameUtils.drawNumber(g, this.hpNumberImage, new StringBuffer().append("").append(this.maxHealth).toString(), pos[0] + 5 * digit[0],
                pos[1] + 2, digit[0], digit[1]);
        // Colour bands: green at two thirds or more, yellow above one third, red at one third or
        // less. Example: max 20 and health 13 give 3900 against 4000 and 2000, so yellow, and a
        // bar 72 * 13 / 20 = 46 pixels wide.
        int value = this.health * 300;
        int max = this.maxHealth * 300;
        if (value >= (max << 1) / 3) {
            g.setColor(130, 232, 18);
        } else if (value < (max << 1) / 3 && value > max / 3) {
            g.setColor(228, 201, 0);
        } else if (value <= max / 3) {
            g.setColor(251, 0, 0);
        }
        // Full health fills the whole bar; zero draws only the outline.
        if (this.health == this.maxHealth) {
            g.fillRoundRect(bar2[0], bar2[1], bar2[2], bar2[3], 3, 3);
        } else if (this.health != 0) {
            g.fillRoundRect(bar2[0], bar2[1], bar2[2] * this.health / this.maxHealth, bar2[3], 3, 3);
        }
        g.setColor(0);
        g.drawRoundRect(bar2[0], bar2[1], bar2[2], bar2[3], 3, 3);
        int width = this.moneyNumberImage.getWidth();
        int height = this.moneyNumberImage.getHeight() / 10;
        int[] moneyPos = {42, 3};
        int[] honorPos = {5, 3};
        int[] moneySrc = {37, 0, 97, 25};
        GameUtils.drawRegion(g, 0, 0, this.panelImage, moneySrc[0], moneySrc[1], moneySrc[2], moneySrc[3], 20);
        g.drawImage(this.moneyIcon, moneyPos[0], moneyPos[1], 20);
        GameUtils.drawNumber(g, this.moneyNumberImage, String.valueOf(this.money), moneyPos[0] + 20, moneyPos[1] + 5, width, height);
        GameUtils.drawRegion(g, honorPos[0], honorPos[1], this.rongyuiconm, 0, 0, this.rongyuicons.getHeight(), this.rongyuicons.getWidth(), 20);
        GameUtils.drawNumber(g, this.moneyNumberImage, new StringBuffer().append("").append(MapSaveData.getHonor()).toString(),
                honorPos[0] + this.rongyuicons.getWidth() + 2, honorPos[1] + 5, width, height);
    }

    private void drawRangeCircle(Graphics g) {
        // Cursor centre in screen coordinates.
        int cx = this.cursorX + this.scrollX + tileSize / 2;
        int cy = this.cursorY + this.scrollY + tileSize / 2;
        g.setColor(16777215);
        // With no selected tower outside placement, the cursor image is drawn instead, switching
        // halves every 4 frames.
        if (this.screenState != 5 && this.towerList.getSelection() == null) {
            int half = this.cursorImage.getWidth() / 2;
            GameUtils.drawRegion(g, cx - tileSize / 2, cy - tileSize / 2, this.cursorImage, (int) (this.frameCounter / 4L % 2L) * half, 0,
                    half, half, 20);
            return;
        }
        int range;
        // The selected tower's range, or the level-0 range of the type being placed.
        if (this.screenState != 5) {
            range = ((Tower) this.towerList.getSelection()).range;
        } else {
            range = this.towerTypes[this.towerIndex].table[FrameData.RANGE][0];
        }
        int tick = (int) (this.frameCounter % 7L);
        // Brightness ramps from 1/7 to full over seven frames.
        g.setColor(255 * (tick + 1) / 7, 255 * (tick + 1) / 7, 255 * (tick + 1) / 7);
        // the range outline grows over seven frames, then stays at full size
        this.radiusAnim = this.radiusAnim == range ? range : (tick + 1) * range / 7;
        int rangeType;
        if (this.screenState == 5) {
            rangeType = this.towerTypes[this.towerIndex].typeId;
        } else {
            rangeType = ((Tower) this.towerList.getSelection()).towerType;
        }
        // The clip is widened by the translation so drawMap's offset doesn't cut the outline.
        g.setClip(0, 0, 240 + Math.abs(g.getTranslateX()), 320 + Math.abs(g.getTranslateY()));
        // Kinds 5 and 6 show a square area instead of a circle.
        if (rangeType != 5 && rangeType != 6) {
            g.drawArc(cx - this.radiusAnim, cy - this.radiusAnim, this.radiusAnim << 1, this.radiusAnim << 1, 0, 360);
            return;
        }
        g.drawRect(cx - this.radiusAnim, cy - this.radiusAnim, 2 * this.radiusAnim, 2 * this.radiusAnim);
    }

    public final Tower findTowerAt(int x, int y) {
        // x and y are map pixels, as the cursor holds them; towers store screen centres, so the
        // scroll and half a tile are added before comparing.
        int wx = x + this.scrollX;
        int wy = y + this.scrollY;
        int i;
        for (i = 0; i < this.towerList.items.count; i++) {
            MapSprite sprite = this.towerList.get(i);
            if (sprite.position.x == wx + tileSize / 2 && sprite.position.y == wy + tileSize / 2) {
                SpriteGroup list = this.towerList;
                // A match also moves the group's cursor onto it; no match leaves the cursor as it
                // was.
                if (i < list.items.count) {
                    list.cursor = i;
                }
                break;
            }
        }
        if (i >= this.towerList.items.count) {
            return null;
        }
        return (Tower) this.towerList.get(i);
    }

    private void drawExitArrow(Graphics graphics, int baseX, int baseY, int index) {
        // Like the entrance arrows but pointing out of the map and cut from the image's right half
        // (x 13): a bottom-row exit points down, a top-row one up, a right-column one right, a
        // left-column one left, and an exit elsewhere keeps a still arrow.
        int col = this.exitCols[index];
        int row = this.exitRows[index];
        int frame = 0;
        int dx = 0;
        int dy = 0;
        if (row >= this.mapHeight - 1) {
            dy = 1;
            frame = 0;
        } else if (row <= 0) {
            dy = -1;
            frame = 1;
        } else if (col >= this.mapWidth - 1) {
            dx = 1;
            frame = 6;
        } else if (col <= 0) {
            dx = -1;
            frame = 5;
        }
        int step;
        int offX = (step = tileSize / 4) * (this.tickIndex % 5) * dx;
        int offY = step * (this.tickIndex % 5) * dy;
        int px = (col - baseX) * tileSize + tileSize / 2 + offX;
        int py = (row - baseY) * tileSize + tileSize / 2 + offY;
        int px2 = px - dx * tileSize;
        int py2 = py - dy * tileSize;
        if (px >= 0 && px <= 240 + tileSize && py >= 0 && py <= Fonts.viewHeight + tileSize) {
            graphics.setClip(px - offX - tileSize / 2, py - offY - tileSize / 2, tileSize, tileSize);
            GameUtils.drawTransformedAnchored(graphics, this.arrowImage, 13, 0, 13, 15, frame, px - 6, py - 7, 20, true);
            GameUtils.drawTransformedAnchored(graphics, this.arrowImage, 13, 0, 13, 15, frame, px2 - 6, py2 - 7, 20, true);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
    }

    private void drawTerrain(Graphics g, int offsetX, int offsetY, short[] cells, int cols, int rows, int layer) {
        if (cells == null) {
            return;
        }
        g.setColor(16777215);
        // Only visible cells are drawn: the loops start at the cell under the screen origin and
        // cover one more row and column than fit on screen.
        int startCol = -offsetX / tileSize;
        int startRow = -offsetY / tileSize;
        // The part of a tile scrolled past; key scrolling moves whole tiles, which leaves it 0.
        int subX = -offsetX % tileSize;
        int subY = -offsetY % tileSize;
        g.setClip(0, 0, 240 + Math.abs(g.getTranslateX()), 320 + Math.abs(g.getTranslateY()));
        for (int r = startRow; r < rows && r < Fonts.viewHeight / tileSize + startRow + 1; r++) {
            for (int c = startCol; c < cols && c < 240 / tileSize + startCol + 1; c++) {
                int px = (c - startCol) * tileSize - subX;
                int py = (r - startRow) * tileSize - subY;
                // cell bits: base tile in 10-15, overlay tile in 4-9, cell type in 0-3
                int tileId = this.terrainData[r * cols + c] >> 10 & 0x3F;
                int tileFlip = this.terrainFlags[r * cols + c] >> 4 & 0xF;
                // Tile id 63 marks an empty cell in either layer.
                if (layer == 1 && tileId != 63) {
                    int srcX = tileId % tileCols * tileSize;
                    int srcY = tileId / tileCols * tileSize;
                    // Flip codes 0 to 3 map to transforms 0, 1, 2 and 5; other codes draw nothing.
                    switch (tileFlip) {
                        case 0:
                            GameUtils.drawRegion(g, px, py, this.tileSheet, srcX, srcY, tileSize, tileSize, 20);
                            break;
                        case 1:
                            GameUtils.drawRegion(g, this.tileSheet, srcX, srcY, tileSize, tileSize, 1, px, py);
                            break;
                        case 2:
                            GameUtils.drawRegion(g, this.tileSheet, srcX, srcY, tileSize, tileSize, 2, px, py);
                            break;
                        case 3:
                            GameUtils.drawRegion(g, this.tileSheet, srcX, srcY, tileSize, tileSize, 5, px, py);
                            break;
                        default:
                            break;
                    }
                }
                if (layer == 2) {
                    int overlayId = this.terrainData[r * cols + c] >> 4 & 0x3F;
                    int flipBits = this.terrainFlags[r * cols + c] & 0xF;
                    int sx = overlayId % overlayTileCols * tileSize;
                    int sy = overlayId / overlayTileCols * tileSize;
                    if (overlayId != 63) {
                        switch (flipBits) {
                            case 0:
                                GameUtils.drawRegion(g, px, py, this.overlaySheet, sx, sy, tileSize, tileSize, 20);
                                break;
                            case 1:
                                GameUtils.drawRegion(g, this.overlaySheet, sx, sy, tileSize, tileSize, 1, px, py);
                                break;
                            case 2:
                                GameUtils.drawRegion(g, this.overlaySheet, sx, sy, tileSize, tileSize, 2, px, py);
                                break;
                            case 3:
                                GameUtils.drawRegion(g, this.overlaySheet, sx, sy, tileSize, tileSize, 5, px, py);
                                break;
                            default:
                                break;
                        }
                    }
                    // Water animates every frame: type 7 shows frame animFrameB >> 2, switching
                    // between 0 and 1 every four frames.
                    if (this.seaBackground != null) {
                        switch (this.terrainData[r * cols + c] & 0xF) {
                            case 7:
                                this.seaBackground.drawFrame(g, 0, this.animFrameB >> 2, px, py);
                                break;
                            case 8:
                                this.seaBackground.drawFrame(g, 2, this.animFrameC >> 3, px, py);
                                break;
                            case 9:
                                this.seaBackground.drawFrame(g, 1, this.animFrameA / 6, px, py);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public final void onResult(int action, int param) {
        // action is the number the dialog was opened with; param 8 carries out the action and 16
        // returns to the previous screen.
        switch (action) {
            case 0:
                return;
            case 1:
                switch (param) {
                    case 8:
                        if (this.selectedTower != null) {
                            this.selectedTower.sell();
                        }
                        // The selection is cleared so the sold tower is no longer picked.
                        this.towerList.cursor = -1;
                        // fall through
                    case 16:
                        changeScreen(1);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (param == 8) {
                    this.menuController.setScreen(1, 5);
                    return;
                }
                if (param == 16) {
                    changeScreen(4);
                    return;
                }
                break;
            case 3:
                if (param == 8) {
                    this.menuController.setScreen(1, 4);
                    return;
                }
                if (param == 16) {
                    changeScreen(4);
                    return;
                }
                break;
            case 4:
                if (param == 8) {
                    resetState();
                    MusicPlayer.getInstance();
                    MusicPlayer.stopPlayer();
                    this.menuController.setScreen(1, 5);
                    return;
                }
                if (param == 16) {
                    changeScreen(4);
                    return;
                }
                break;
            case 5:
                // Action 5 with param 2 advances the tutorial one step and resumes the map.
                if (param == 2) {
                    this.educationStep++;
                    changeScreen(1);
                }
                break;
            default:
                break;
        }
    }

    public final int getScreenId() {
        return 5;
    }

    /** The loading steps start() takes, for the loading screen's bar. */
    public final int getWork() {
        return 5;
    }

    public final boolean showTaskPanel(int index) {
        // -99 always opens the panel; otherwise it opens only while that objective's checkbox
        // hasn't finished. Returns whether it opened.
        if (index != -99 && this.cardUnlocked[index]) {
            return false;
        }
        changeScreen(10);
        return true;
    }

    private void applyRewards() {
        // Per stage, each set flag grants honor, a tactic unlock or a score bonus; afterwards
        // every set flag is recorded and the save is written.
        switch (this.stageId) {
            case 0:
                if (this.waveCleared[1]) {
                    MapSaveData.unlockTactic(0, 1);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 10);
                }
                break;
            case 1:
                if (this.waveCleared[1]) {
                    MapSaveData.addScoreIfClear(this.stageId, 1, 10);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 20);
                }
                break;
            case 2:
                if (this.waveCleared[1]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 10);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 10);
                }
                break;
            case 3:
                if (this.waveCleared[1]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 15);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.addScoreIfClear(this.stageId, 0, 10);
                }
                break;
            case 4:
                if (this.waveCleared[0]) {
                    MapSaveData.unlockTactic(2, 1);
                }
                if (this.waveCleared[1]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 15);
                }
                break;
            case 5:
                if (this.waveCleared[0]) {
                    MapSaveData.addScoreIfClear(this.stageId, 0, 15);
                    MapSaveData.setHonor(MapSaveData.getHonor() + 35);
                }
                break;
            case 6:
                if (this.waveCleared[1]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 20);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 35);
                }
                break;
            case 7:
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 20);
                }
                if (this.waveCleared[1]) {
                    MapSaveData.addScoreIfClear(this.stageId, 1, 15);
                }
                if (this.waveCleared[2]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 20);
                }
                break;
            case 8:
                if (this.waveCleared[1]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 15);
                }
                if (this.waveCleared[0]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 10);
                }
                if (this.waveCleared[2]) {
                    MapSaveData.setHonor(MapSaveData.getHonor() + 40);
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < this.waveCleared.length; i++) {
            if (this.waveCleared[i]) {
                MapSaveData.markMapFlag(this.stageId, i, (byte) 1);
            }
        }
        MapSaveData.saveToStore();
    }

    private void checkWaveTasks() {
        // Runs just before currentWave advances, so stage 3's objective 1 is met when wave 19
        // ends.
        switch (this.stageId) {
            case 3:
                if (this.currentWave == 19) {
                    this.waveCleared[1] = true;
                    showTaskPanel(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Final-wave objectives. Several depend on no soldier of a given type having escaped (the
     * noInfantryEscaped, noPlaneEscaped and noneEscaped flags cleared in tick).
     */
    private void checkFinalTasks() {
        switch (this.stageId) {
            case 0:
                this.waveCleared[1] = true;
                showTaskPanel(1);
                return;
            case 1:
                this.waveCleared[1] = true;
                showTaskPanel(1);
                return;
            case 2:
                if (this.noInfantryEscaped) {
                    this.waveCleared[1] = true;
                    showTaskPanel(1);
                    return;
                }
                break;
            case 3:
                if (this.noPlaneEscaped) {
                    this.waveCleared[0] = true;
                    showTaskPanel(0);
                    return;
                }
                break;
            case 4:
                this.waveCleared[0] = true;
                showTaskPanel(0);
                return;
            case 6:
                if (this.noneEscaped) {
                    this.waveCleared[1] = true;
                    showTaskPanel(1);
                    return;
                }
                break;
            case 7:
                // Stage 7 can meet objectives 0 and 2 in the same call.
                if (this.noPlaneEscaped) {
                    this.waveCleared[0] = true;
                    showTaskPanel(0);
                }
                // Objective 2 needs full health at the end.
                if (this.health >= this.maxHealth) {
                    this.waveCleared[2] = true;
                    showTaskPanel(2);
                    return;
                }
                break;
            case 8:
                this.waveCleared[1] = true;
                showTaskPanel(1);
                // Objective 2 needs at least 100 money left.
                if (this.money >= 100) {
                    this.waveCleared[2] = true;
                    showTaskPanel(2);
                }
                break;
            default:
                break;
        }
    }
}
