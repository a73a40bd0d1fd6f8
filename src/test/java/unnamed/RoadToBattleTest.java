/*
 * Plays one game from the title to the first battle in a single test, asserting on the static save
 * data and on private fields of each screen along the way. Each screen change is awaited with
 * waitForScreen. Keys within a screen use key and its fixed 300 ms wait, so the asserts after them
 * rely on the frame loop having acted by then. The purchases below spend from the 30 honour of a
 * new save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu -> story intro -> level select -> stage briefing -> war room -> battle, played in the
 * emulator on a new save.
 */
public class RoadToBattleTest {
    @Test
    public void newSaveReachesStageZeroThroughTheWarRoom() throws Exception {
        GameScreen canvas = Emulator.startToTitle();
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, MainMenuScreen.class);
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, StoryScreen.class);
        // currentTrack is MusicPlayer's private field. The -7 that follows skips the intro.
        assertEquals("the intro plays the cg track", "cg", Emulator.field(MusicPlayer.getInstance(), "currentTrack"));
        Emulator.key(-7);
        Emulator.waitForScreen(canvas, LevelSelectScreen.class);
        LevelSelectScreen levels = (LevelSelectScreen) Emulator.current(canvas);

        // A new save has only stage 0 open: stage 1 is refused with the popup.
        Emulator.key(-4);
        // -4 moves to stage 1, and the 1.5 s waits give the level select time before the confirm
        // is pressed.
        Thread.sleep(1500L);
        Emulator.key(-5);
        assertTrue(((Dialog) Emulator.field(levels, "popup")).isVisible());
        assertTrue(Emulator.current(canvas) == levels);
        Emulator.key(-7);
        Emulator.key(-3);
        Thread.sleep(1500L);
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, BriefingScreen.class);
        assertEquals(0, BriefingScreen.stageId);
        Emulator.key(-5);
        Emulator.waitForScreen(canvas, UpgradeScreen.class);
        UpgradeScreen room = (UpgradeScreen) Emulator.current(canvas);
        Dialog dialog = (Dialog) Emulator.field(room, "dialog");

        // The grid's help shows once, on the first visit.
        Thread.sleep(500L);
        assertTrue(dialog.isVisible());
        // soundFlags[1] is 1 on a new save (see SaveDataTest) and reads 0 once the help has shown.
        assertEquals(0, MapSaveData.soundFlags[1]);
        Emulator.key(-7);
        assertFalse(dialog.isVisible());

        // Row 0 of column 0 costs 10 honour; the second try is refused as already bought.
        Emulator.key(-7);
        assertTrue(dialog.isVisible());
        // -7 on the selected cell asks to buy it and -6 confirms: 30 honour less 10 leaves 20, and
        // column 0 counts one bought row.
        Emulator.key(-6);
        assertEquals(1, MapSaveData.getMapCounts()[0]);
        assertEquals(20, MapSaveData.getHonor());
        Emulator.key(-7);
        assertTrue(dialog.isVisible());
        Emulator.key(-6);
        assertEquals(1, MapSaveData.getMapCounts()[0]);
        assertEquals(20, MapSaveData.getHonor());
        Emulator.key(-7);
        // A cell whose earlier rows are not bought is not open yet.
        Emulator.key(-4);
        // -4 moves to column 1 and -2 to its row 1. Row 0 there is still unbought, so confirming
        // leaves the count at 0.
        Emulator.key(-2);
        Emulator.key(-7);
        assertTrue(dialog.isVisible());
        Emulator.key(-6);
        assertEquals(0, MapSaveData.getMapCounts()[1]);
        Emulator.key(-7);
        assertFalse(dialog.isVisible());
        // Short of honour: the next cell of column 1 costs 10.
        MapSaveData.setHonor(5);
        // -1 goes back to row 0 of column 1. It is open now but priced at 10 against 5 honour, so
        // neither count nor honour changes.
        Emulator.key(-1);
        Emulator.key(-7);
        Emulator.key(-6);
        assertEquals(0, MapSaveData.getMapCounts()[1]);
        assertEquals(5, MapSaveData.getHonor());
        Emulator.key(-7);

        // With no dialog open, -6 leaves the war room for the battle. stageId is read here from
        // the BattleScreen instance, not from BriefingScreen's static.
        Emulator.key(-6);
        Emulator.waitForScreen(canvas, BattleScreen.class);
        assertEquals(0, ((BattleScreen) Emulator.current(canvas)).stageId);
        assertEquals("stage 0 plays bg3", "bg3", Emulator.field(MusicPlayer.getInstance(), "currentTrack"));
    }
}
