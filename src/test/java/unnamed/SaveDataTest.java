/*
 * Checks the record stores written by a first start and the round trip through MapSaveData's
 * shared arrays, reading records straight from RecordStore to compare them with the game's view.
 * startGame boots once. a_ must see the untouched first start. b_ saves, overwrites and reloads,
 * then resets with loadAll, so the later tests again see a new save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The save data in the emulator's record stores, and the music switch. The methods run in name
 * order on one started game, the first start first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveDataTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startToTitle();
    }

    private static byte[] record(String store, int id) throws Exception {
        // With false the store is not created, so a missing store throws. Record ids start at 1,
        // and the store is closed even when getRecord throws.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_firstStartCreatesTheStores() throws Exception {
        assertEquals(5, record("jhcharges", 1)[0]);
        assertEquals(0, record("isOne", 1)[0]);
        assertEquals(9, RecordStore.openRecordStore("mapInfor", false).getNumRecords());
        assertEquals("a new save starts with 30 honour", 30, MapSaveData.getHonor());
        assertArrayEquals(new byte[] {0, 1, 1}, MapSaveData.soundFlags);
    }

    @Test
    public void b_savedProgressReadsBackIntoTheSharedArrays() throws Exception {
        // The live arrays are kept so the test can change them in place and later check
        // (assertSame) that loading refills these same objects.
        int[] counts = MapSaveData.getMapCounts();
        byte[] unlocks = MapSaveData.getUnlockFlags();
        byte[] honours = MapSaveData.getSpareBytes();
        byte[] tactics = MapSaveData.getTacticFlags();
        MapSaveData.setHonor(123456);
        counts[2] = 3;
        unlocks[7] = 1;
        honours[1] = 1;
        tactics[4] = 1;
        MapSaveData.updateHighestStage(5);
        MapSaveData.markMapFlag(2, 1, (byte) 1);
        MapSaveData.saveToStore();

        // Every value is cleared in memory, so only loadFromStore can bring the saved values back.
        MapSaveData.setHonor(0);
        counts[2] = 0;
        unlocks[7] = 0;
        honours[1] = 0;
        tactics[4] = 0;
        MapSaveData.updateHighestStage(0);
        MapSaveData.loadFromStore();

        assertEquals(123456, MapSaveData.getHonor());
        assertSame(counts, MapSaveData.getMapCounts());
        assertEquals(3, counts[2]);
        assertSame(unlocks, MapSaveData.getUnlockFlags());
        assertEquals(1, unlocks[7]);
        assertEquals(1, honours[1]);
        assertEquals(1, tactics[4]);
        assertEquals(5, MapSaveData.getHighestStage());
        assertEquals("map 2, flag 1 is byte 7", 1, record("mapInfor", 6)[7]);

        // The kept counts reference reads 0 afterwards, so loadAll clears the shared array in
        // place instead of replacing it.
        MapSaveData.loadAll();
        assertEquals("reset returns a new save", 30, MapSaveData.getHonor());
        assertEquals(0, counts[2]);
        assertEquals(0, MapSaveData.getHighestStage());
    }

    @Test
    public void c_firstStageWinIsRecorded() throws Exception {
        // Byte 0 of record 1 in isOne goes from the 0 written at first start to 1.
        GameScreen.saveFirstLevel((byte) 1);
        assertEquals(1, record("isOne", 1)[0]);
    }

    @Test
    public void d_soundSwitchesOnAndOff() throws Exception {
        MusicPlayer music = MusicPlayer.getInstance();
        music.start();
        assertTrue(music.playing);
        music.pause();
        assertEquals(false, music.playing);
    }
}
