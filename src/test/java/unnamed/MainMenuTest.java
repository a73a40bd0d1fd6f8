/*
 * Drives the main menu through the emulator and checks its private state (selectedItem, state,
 * dialog, textPos), read by reflection after each key. openMenu starts the game once and moves
 * from the title to the menu, and all tests share that single menu. Each test therefore depends on
 * the previous one leaving state 0, and g_ must sort last because it quits the MIDlet. The state
 * numbers seen here are: 0 item list, 1 help, 3 about, 4 settings, 5 exit prompt, 6 more games and
 * 2 closing prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, its settings, texts and exit pages, the cheat keys and the canvas' pause and
 * touch handling, played in the emulator. The methods run in name order on one started game;
 * each leaves the menu on its item list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static GameScreen canvas;
    private static MainMenuScreen menu;

    @BeforeClass
    public static void openMenu() throws Exception {
        canvas = Emulator.startToTitle();
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, MainMenuScreen.class);
        menu = (MainMenuScreen) Emulator.current(canvas);
    }

    private static int intField(String name) throws Exception {
        return ((Integer) Emulator.field(menu, name)).intValue();
    }

    /**
     * Steps down with -2 until the item is reached. The list wraps after six items, so any item
     * from 0 to 5 is reached within five presses, but there is no timeout for any other value.
     */
    private static void select(int item) throws Exception {
        while (intField("selectedItem") != item) {
            Emulator.key(-2);
        }
    }

    @Test
    public void a_selectionWrapsOverSixItems() throws Exception {
        assertEquals(0, intField("selectedItem"));
        // Up from item 0 wraps to 5. Then 56 (KEY_NUM8) acts as down and wraps 5 back to 0, and -2
        // followed by 50 (KEY_NUM2) goes to 1 and back up to 0.
        Emulator.key(-1);
        assertEquals(5, intField("selectedItem"));
        Emulator.key(56);
        assertEquals(0, intField("selectedItem"));
        Emulator.key(-2);
        Emulator.key(50);
        assertEquals(0, intField("selectedItem"));
    }

    @Test
    public void b_settingsToggleSoundAndResetOnlyWhenConfirmed() throws Exception {
        // Item 2 opens settings (state 4). There, each -5 flips the sound, so two presses restore
        // the value recorded before.
        select(2);
        Emulator.key(-5);
        assertEquals(4, intField("state"));
        boolean sound = MusicPlayer.getInstance().playing;
        Emulator.key(-5);
        assertEquals(!sound, MusicPlayer.getInstance().playing);
        Emulator.key(-5);
        assertEquals(sound, MusicPlayer.getInstance().playing);

        MapSaveData.setHonor(99);
        // -2 moves to the reset entry and -5 asks for confirmation. -7 declines, and on the second
        // try -6 accepts.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-7);
        assertEquals("cancel keeps the save", 99, MapSaveData.getHonor());
        Emulator.key(-5);
        Emulator.key(-6);
        assertEquals("reset restores the new save's honour", 30, MapSaveData.getHonor());
        Dialog dialog = (Dialog) Emulator.field(menu, "dialog");
        assertTrue(dialog.isVisible());
        Emulator.key(-6);
        assertTrue("only its back key closes the message", dialog.isVisible());
        Emulator.key(-7);
        assertFalse(dialog.isVisible());
        Emulator.key(-7);
        assertEquals(0, intField("state"));
    }

    @Test
    public void c_helpAndAboutScrollUntilBack() throws Exception {
        select(3);
        Emulator.key(-5);
        assertEquals(1, intField("state"));
        // The field's array object is kept rather than read again, so 500 ms later its element 1
        // shows the scrolled position.
        int[] textPos = (int[]) Emulator.field(menu, "textPos");
        int y = textPos[1];
        Thread.sleep(500L);
        assertTrue("the help text scrolls up", textPos[1] < y);
        // -7 returns to the list, then -2 moves to item 4, which opens state 3.
        Emulator.key(-7);
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(3, intField("state"));
        Emulator.key(-7);
        assertEquals(0, intField("state"));
    }

    @Test
    public void d_cheatSequenceMatchesOnlyWhole() throws Exception {
        // A matched cheat is visible only as the printed word success!, so System.out is swapped
        // for a buffer. The finally restores it even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Emulator.key(-3);
            Emulator.key(-7);
            assertFalse(printed.toString("UTF-8").contains("success!"));
            int[] codes = {-3, -1, -4, -3, -1, -3, -1, -3, -1, -4, -3, -4, -1, -4, -3, -7};
            // keyPressed is called on the canvas directly and synchronously, with no releases or
            // sleeps, so the sixteen codes arrive in one burst.
            for (int i = 0; i < codes.length; i++) {
                canvas.keyPressed(codes[i]);
            }
            assertTrue(printed.toString("UTF-8").contains("success!"));
        } finally {
            System.setOut(out);
        }
        // Waits a frame, then select(0) puts the selection back on item 0. e_ depends on this,
        // because its -5 on item 0 must be shown to do nothing.
        Thread.sleep(300L);
        select(0);
    }

    @Test
    public void e_hiddenCanvasPausesUntilLeftSoftKey() throws Exception {
        // playing is forced true so the test can see hideNotify stop it and -6 restart it.
        MusicPlayer.getInstance().playing = true;
        canvas.hideNotify();
        assertTrue(((Boolean) Emulator.field(canvas, "paused")).booleanValue());
        assertFalse("the music is paused", MusicPlayer.getInstance().playing);
        // On item 0 an unpaused -5 would leave the menu (RoadToBattleTest reaches the story that
        // way), so state 0 shows the pause swallowed it.
        Emulator.key(-5);
        Emulator.key(-7);
        assertEquals("keys other than -6 do nothing while paused", 0, intField("state"));
        Emulator.key(-6);
        assertFalse(((Boolean) Emulator.field(canvas, "paused")).booleanValue());
        assertTrue("the music that was playing restarts", MusicPlayer.getInstance().playing);
    }

    @Test
    public void f_touchCornersAndCentreActAsKeys() throws Exception {
        select(3);
        // Pointer events go straight to the canvas. Item 3 makes the effect visible as state 1,
        // and the 300 ms wait gives the frame loop time to act.
        canvas.pointerPressed(120, 300);
        Thread.sleep(300L);
        assertEquals("bottom centre is -5", 1, intField("state"));
        canvas.pointerPressed(220, 300);
        Thread.sleep(300L);
        assertEquals("bottom right is the right soft key", 0, intField("state"));
    }

    @Test
    public void g_moreGamesAndExitAskFirstThenQuit() throws Exception {
        // Item 1 opens more games (state 6), and item 5 opens the exit prompt (state 5).
        select(1);
        Emulator.key(-5);
        assertEquals(6, intField("state"));
        Emulator.key(-7);
        assertEquals("right soft key returns from more games", 0, intField("state"));
        select(5);
        Emulator.key(-5);
        assertEquals(5, intField("state"));
        Emulator.key(-7);
        assertEquals("right soft key cancels", 0, intField("state"));
        Emulator.key(-5);
        // -5 reopens the exit prompt and -6 confirms it, which shows the closing prompt. Its own
        // -6 quits, after which the bridge holds no context for the MIDlet.
        Emulator.key(-6);
        assertEquals("the closing prompt", 2, intField("state"));
        Emulator.key(-6);
        assertTrue("the website request quits the MIDlet",
                org.microemu.MIDletBridge.getMIDletContext(canvas.getMidlet()) == null);
    }
}
