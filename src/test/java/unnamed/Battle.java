/*
 * A test driver that presses keys on the emulator's GameScreen and reads BattleScreen's private
 * fields through Emulator.field. start makes one Battle from a new save. open, build and openPanel
 * are key sequences that wait on screenState through waitFor, which polls a condition until it
 * holds or a time limit passes. Arrow codes are -1 up, -2 down, -3 left and -4 right, as moveTo
 * shows; -5 confirms.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Plays the battle screen with keys, the way a player does, and reads its state. The stage is
 * opened as the war room opens it: BattleScreen.stageId is set and the canvas switches to 5.
 */
final class Battle {
    final GameScreen canvas;
    final BattleScreen screen;

    private Battle(GameScreen canvas) throws Exception {
        this.canvas = canvas;
        // Screen 5 from the screen manager is kept as one instance, and every later open reuses
        // it.
        this.screen = (BattleScreen) ((MapSaveData) Emulator.field(canvas, "screenManager")).getScreen(5);
    }

    /** Starts the game on a new save and waits for the title screen. */
    static Battle start() throws Exception {
        GameScreen canvas = Emulator.startNewSaveToTitle();
        Thread.sleep(500L);
        return new Battle(canvas);
    }

    /** Opens a stage and waits until its map (or, on stage 0, the first tutorial line) shows. */
    void open(int stage) throws Exception {
        // The stage id must be in place before the switch, because switching to screen 5 is what
        // loads it.
        screen.stageId = stage;
        canvas.setScreen(1, 5);
        // State 1 is the map and 15 the tutorial line; either one means the stage has loaded.
        waitFor("stage " + stage + " opens", 5000, () -> Emulator.current(canvas) == screen
                && (state() == 1 || state() == 15));
    }

    void key(int keyCode) throws Exception {
        Emulator.press(canvas, keyCode);
    }

    int state() throws Exception {
        return intField("screenState");
    }

    int health() throws Exception {
        return intField("health");
    }

    int intField(String name) throws Exception {
        // Emulator.field returns the value boxed, so int fields come back as Integer.
        return ((Integer) Emulator.field(screen, name)).intValue();
    }

    Object field(String name) throws Exception {
        return Emulator.field(screen, name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    Dialog dialog() throws Exception {
        return (Dialog) field("dialogBox");
    }

    String dialogText() throws Exception {
        // Returns null while the dialog is hidden, and otherwise only its first line.
        return dialog().isVisible() ? ((String[]) Emulator.field(dialog(), "lines"))[0] : null;
    }

    FrameData type(int towerType) throws Exception {
        return ((FrameData[]) field("towerTypes"))[towerType];
    }

    /** Moves the cursor with the arrow keys, on the map or while placing a tower. */
    void moveTo(int col, int row) throws Exception {
        int tile = BattleScreen.tileSize;
        // Columns first, then rows. Every press must move the cursor, or the loop never ends. With
        // tile 20, a cursorX of 45 is column 2.
        while (screen.cursorX / tile < col) {
            key(-4);
        }
        while (screen.cursorX / tile > col) {
            key(-3);
        }
        while (screen.cursorY / tile < row) {
            key(-2);
        }
        while (screen.cursorY / tile > row) {
            key(-1);
        }
    }

    /**
     * Right soft key opens the buy list, right steps to the type, confirm takes it to the map,
     * the cursor goes to the cell and confirm places it. Play is held while the list and the
     * placement are open, so soldiers do not walk meanwhile. Returns the state it ends in.
     */
    int build(int towerType, int col, int row) throws Exception {
        openBuyList();
        // Steps right until the list shows the wanted type; a type the list never reaches would
        // loop forever.
        while (intField("towerIndex") != towerType) {
            key(-4);
        }
        key(-5);
        // 5 is placement mode. Any other state means confirm did not take the type to the map, and
        // no cell is tried.
        if (state() != 5) {
            return state();
        }
        moveTo(col, row);
        key(-5);
        return state();
    }

    void openBuyList() throws Exception {
        key(-7);
        waitFor("the buy list opens", 3000, () -> state() == 3);
    }

    /** The tower on a cell, or null. */
    Tower towerAt(int col, int row) {
        int tile = BattleScreen.tileSize;
        for (int i = 0; i < screen.towerList.size(); i++) {
            Tower tower = (Tower) screen.towerList.get(i);
            // A tower's position is its cell centre shifted by the scroll. For example, column 3,
            // tile 20 and scrollX 0 give x = 70.
            if (tower.position.x == col * tile + screen.scrollX + tile / 2
                    && tower.position.y == row * tile + screen.scrollY + tile / 2) {
                return tower;
            }
        }
        return null;
    }

    /** Confirm on a tower opens its panel (state 6). */
    void openPanel(int col, int row) throws Exception {
        moveTo(col, row);
        if (screen.towerList.getSelection() == null) {
            // Moving onto a cell selects its tower; step off and back when already there.
            key(col > 0 ? -3 : -4);
            moveTo(col, row);
        }
        key(-5);
        waitFor("the tower panel opens", 3000, () -> state() == 6);
    }

    Soldier soldier(int i) {
        return (Soldier) screen.enemyList.get(i);
    }

    /** Living soldiers on the field. */
    int alive() {
        int n = 0;
        for (int i = 0; i < screen.enemyList.size(); i++) {
            Soldier soldier = soldier(i);
            // Null slots and dead soldiers from the pool are not counted.
            if (soldier != null && !soldier.dead) {
                n++;
            }
        }
        return n;
    }

    static int hp(Soldier soldier) throws Exception {
        return ((Integer) Emulator.field(soldier, "hp")).intValue();
    }

    static void waitFor(String what, long millis, Emulator.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so one that holds at once returns without
        // sleeping. The timeout counts from the call, and polls are 50 ms apart.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50L);
        }
    }
}
