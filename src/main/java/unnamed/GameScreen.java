/*
 * Runs a full-screen 240x320 game canvas in which a thread started by startThread ticks the
 * current Screen and repaints about every 100 ms, while key and pointer callbacks only record
 * input that the loop later passes to onKey. Taps in fixed bottom-row zones become key codes sent
 * through keyPressed. Hiding the canvas pauses the game and the music, and a key press resumes it.
 * Static helpers read and write one-byte flags in record stores during construction, and the
 * screen manager supplies each Screen shown.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Pointer events go to this dialog first whenever it is visible, before any tap zone is
     * checked.
     */
    private Dialog touchArea = new Dialog();

    /**
     * Holds the first byte of the "jhcharges" store, read once in the constructor, or 0 if reading
     * failed.
     */
    private static int charges = 0;

    /**
     * Holds the first byte of the "isOne" store, or 0 if reading failed; saveFirstLevel writes the
     * store but leaves this field unchanged.
     */
    public static int firstLevelPassed = 0;

    static {
        // Runs once when the class loads, before any instance exists.
        Bootstrap.init();
    }

    /**
     * When false, the loop only repaints and skips ticks and input, and hideNotify does not pause.
     */
    public boolean active = true;

    private GameMIDlet midlet;

    private MapSaveData screenManager;

    private Screen currentScreen;

    private Thread gameThread;

    /**
     * Set by keyPressed and cleared by the loop, so one press reaches onKey exactly once; further
     * presses before the next tick are dropped and lastKey keeps the first code.
     */
    private boolean pendingKey;

    private boolean keyHeld;

    private int lastKey;

    /**
     * Counts loop ticks while a key is held and is clamped at 5, so the byte never overflows.
     */
    private byte holdTicks = 0;

    /**
     * Collects the decimal text of each key code pressed on screen 4, compared with
     * MapSaveData.storeKey when -7 arrives.
     */
    private StringBuffer keyBuffer = new StringBuffer();

    /**
     * Each row is {x, y, width, height} for a build-mode tap button; the bounds checks are strict,
     * so the edge pixels do not count.
     */
    private static final int[][] BUTTON_RECTS = new int[][] {{40, 290, 25, 30}, {175, 290, 25, 30}, {105, 290, 30, 30}};

    private boolean paused;

    private boolean wasMusicPlaying;

    public final GameMIDlet getMidlet() {
        return this.midlet;
    }

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.screenManager = new MapSaveData(this);

        // The stored flags are read into the statics before the first setScreen, so they are
        // already set when that screen is built.
        MapSaveData.loadFromStore();
        charges = readChargeFlag();
        firstLevelPassed = readFirstLevelFlag();

        System.out.println("isCharge的值:" + charges);
        System.out.println("isNumOne的值:" + firstLevelPassed);

        setScreen(1, 10);
    }

    /**
     * Does nothing if a thread already exists; gameThread is never cleared, so each instance
     * starts at most one loop thread.
     */
    public final void startThread() {
        if (this.gameThread != null) {
            return;
        }
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void setScreen(int screenIndex, int arg) {
        // The old screen is released before the new one is fetched, so two screens are never held
        // at once.
        if (this.currentScreen != null) {
            this.currentScreen.release();
            this.currentScreen = null;
        }

        // Always fetches screen 1 and gives it arg; if that screen is a LoadingScreen, it runs
        // init and start, is released, and screen arg takes its place without its own init or
        // start call.
        this.currentScreen = this.screenManager.getScreen(1);
        if (this.currentScreen == null) {
            return;
        }

        this.currentScreen.setArg(arg);
        this.currentScreen.init();
        this.currentScreen.start();

        // a loading screen is released and replaced by the requested screen
        if (this.currentScreen instanceof LoadingScreen) {
            this.currentScreen.release();
            this.currentScreen = null;
            this.currentScreen = this.screenManager.getScreen(arg);
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(Fonts.smallFont);

        if (this.paused) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xf0f0f0);

            String[] lines = GameUtils.wrapText("\u6e38\u620f\u6682\u505c\n\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n", 240);
            int lineCount = lines.length;
            int usedHeight = lineCount * 22;
            // Centers the block vertically; for example, 5 lines use 110 pixels, so the first line
            // starts at y = (320 - 110) / 2 = 105.
            int startY = (320 - usedHeight) / 2;

            for (int i = 0; i < lines.length; i++) {
                // Anchor 17 is HCENTER | TOP, so each line is centered on x = 120.
                g.drawString(lines[i], 120, startY + i * 22, 17);
            }

            g.setColor(0xff0000);
            // Anchor 36 is LEFT | BOTTOM, placing this label in the bottom-left corner, the same
            // area as the -6 tap zone.
            g.drawString("\u8fd4\u56de", 0, 316, 36);
            return;
        }

        g.setFont(Fonts.font);
        this.currentScreen.paint(g);
    }

    public final void keyPressed(int keyCode) {
        // While paused, only -6 resumes, and it restarts the music if the music was
        // playing when the canvas was hidden. All keys clear lastKey.
        if (this.paused) {
            switch (keyCode) {
                case -6:
                    this.paused = false;
                    if (this.wasMusicPlaying) {
                        MusicPlayer.log = MusicPlayer.log + "mi";
                        MusicPlayer.getInstance().start();
                    }
                    break;
            }
            this.lastKey = 0;
            return;
        }

        if (!this.pendingKey) {
            this.lastKey = keyCode;
            this.pendingKey = true;
        }

        this.keyHeld = true;
        this.holdTicks = 0;

        // Outside screen 4 the buffer is emptied on every key, so a sequence only counts if typed
        // entirely on that screen.
        if (this.currentScreen != this.screenManager.getScreen(4)) {
            this.keyBuffer.delete(0, this.keyBuffer.length());
            return;
        }

        switch (keyCode) {
            case -7:
                this.keyBuffer.append(keyCode);
                if (MapSaveData.storeKey.equals(this.keyBuffer.toString())) {
                    System.out.println("success!");
                }
                this.keyBuffer.delete(0, this.keyBuffer.length());
                break;
            case -6:
                this.keyBuffer.delete(0, this.keyBuffer.length());
                break;
            default:
                this.keyBuffer.append(keyCode);
                System.out.println("code:" + keyCode);
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Stops the repeat in the loop; the press already delivered through pendingKey is
        // unaffected.
        this.keyHeld = false;
        this.holdTicks = 0;
    }

    public final void pointerReleased(int x, int y) {
        // A tap is a press without a key-up, so releasing the pointer ends the hold that
        // keyPressed started.
        keyReleased(this.lastKey);
    }

    public final void pointerPressed(int x, int y) {
        if (this.touchArea.isVisible()) {
            this.touchArea.onPointer(x, y);
            return;
        }

        // Bottom-left corner (x 1..39, y 291..319) acts as key -6, which also resumes the game
        // from the pause screen.
        if (x > 0 && x < 40 && y > 290 && y < 320) {
            keyPressed(-6);
            return;
        }

        if (x > 200 && x < 240 && y > 290 && y < 320) {
            keyPressed(-7);
            return;
        }

        if (this.currentScreen != null && (this.currentScreen instanceof BattleScreen)
                && ((BattleScreen) this.currentScreen).isInBuildMode()) {
            // Key codes 42, 35 and 48 are the Canvas constants KEY_STAR, KEY_POUND and KEY_NUM0;
            // for example, the first button covers x 41..64, y 291..319.
            if (x > BUTTON_RECTS[0][0] && x < BUTTON_RECTS[0][0] + BUTTON_RECTS[0][2]
                    && y > BUTTON_RECTS[0][1] && y < BUTTON_RECTS[0][1] + BUTTON_RECTS[0][3]) {
                keyPressed(42);
                return;
            }
            if (x > BUTTON_RECTS[1][0] && x < BUTTON_RECTS[1][0] + BUTTON_RECTS[1][2]
                    && y > BUTTON_RECTS[1][1] && y < BUTTON_RECTS[1][1] + BUTTON_RECTS[1][3]) {
                keyPressed(35);
                return;
            }
            if (x > BUTTON_RECTS[2][0] && x < BUTTON_RECTS[2][0] + BUTTON_RECTS[2][2]
                    && y > BUTTON_RECTS[2][1] && y < BUTTON_RECTS[2][1] + BUTTON_RECTS[2][3]) {
                keyPressed(48);
            }
            // In build mode, taps outside the three buttons are ignored and never reach the center
            // zone below.
            return;
        }

        // Center bottom zone (x 101..139) sends -5 only when not in build mode.
        if (x > 100 && x < 140 && y > 290 && y < 320) {
            keyPressed(-5);
        }
    }

    public final void run() {
        long frameTime = 0L;

        while (true) {
            try {
                // frameTime holds the previous frame's duration here, so a 30 ms frame leads to a
                // 70 ms sleep, keeping about 100 ms per frame.
                long sleepTime = (long) 100 - frameTime;
                if (sleepTime > 0L) {
                    Thread.sleep(sleepTime);
                }
                frameTime = System.currentTimeMillis();

                if (!this.active) {
                    repaint();
                    serviceRepaints();
                    long endTime = System.currentTimeMillis();
                    long delta = endTime - frameTime;
                    if (delta < 100) {
                        try {
                            Thread.sleep(100 - delta);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Skipping the end of the loop leaves frameTime as a timestamp, so the next
                    // top sleep is negative and skipped; the inner sleep above keeps the pace
                    // instead.
                    continue;
                }

                if (!this.paused && MusicPlayer.getInstance().playing) {
                    // Called on every unpaused frame for as long as the player reports playing.
                    MusicPlayer.getInstance().start();
                }

                if (!this.paused) {
                    if (this.pendingKey) {
                        this.pendingKey = false;
                        this.currentScreen.onKey(this.lastKey);
                    }

                    if (this.keyHeld) {
                        this.holdTicks++;
                        // Repeat starts on the fifth tick of holding, about 500 ms in, then fires
                        // every tick because holdTicks stays at 5.
                        if (this.holdTicks > 4) {
                            this.holdTicks = 5;
                            this.currentScreen.onKey(this.lastKey);
                        }
                    }

                    this.currentScreen.tick();
                }

                repaint();
                serviceRepaints();

                long afterTime = System.currentTimeMillis();
                frameTime = afterTime - frameTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void notifyMidlet() {
        GameMIDlet midlet = this.midlet;
        midlet.quit();
    }

    public final void hideNotify() {
        // Entered only once, so a second hide while paused cannot overwrite wasMusicPlaying with
        // false after the music was already paused.
        if (!this.active) {
            return;
        }
        // The pause is entered once. wasMusicPlaying records whether to restart the music on
        // resume.
        if (this.paused) {
            return;
        }

        this.paused = true;
        if (MusicPlayer.getInstance().playing) {
            this.wasMusicPlaying = true;
            MusicPlayer.getInstance().pause();
        } else {
            this.wasMusicPlaying = false;
        }
    }

    /**
     * Showing the canvas again does not resume; the game stays paused until key -6 arrives.
     */
    public final void showNotify() {}

    private static int readChargeFlag() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("jhcharges", true);
            // In a new store the first record added gets ID 1, which is why getRecord(1) below
            // finds it.
            if (store.getNumRecords() == 0) {
                byte[] initial = new byte[1];
                initial[0] = 5;
                store.addRecord(initial, 0, initial.length);
            }
            data = store.getRecord(1);
            System.out.println("是否计费:" + data[0]);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If opening or reading fails before data is set, the result is 0; a failure only on close
        // still returns the byte read.
        return data == null ? 0 : data[0];
    }

    private static int readFirstLevelFlag() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("isOne", true);
            if (store.getNumRecords() == 0) {
                byte[] initial = new byte[1];
                initial[0] = 0;
                store.addRecord(initial, 0, initial.length);
            }
            data = store.getRecord(1);
            System.out.println("是否过了第一关:" + data[0]);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? 0 : data[0];
    }

    /**
     * Writes the byte 1 as record 1, adding it when the store is empty.
     */
    public static void saveFirstLevel(byte value) {
        byte[] data = new byte[1];
        data[0] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("isOne", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                System.out.println("原第一条记录:" + store.getRecordSize(1));
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("过了第一关保存好了。" + 1);
    }

}
