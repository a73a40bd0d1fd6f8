/*
 * Keeps the game's nine screen objects for one owner and keeps all saved progress in static fields
 * that persist to the record store "mapInfor". saveToStore writes each group of fields to a fixed
 * record: 4 holds honor, the map counts, score and tactic flags, 5 the highest stage, 6 the map
 * flags, 7 the unlock flags, 8 the spare bytes and 9 the sound flags. loadFromStore reads the same
 * records back in the same order. Setters change memory only, except unlockStage, which saves at
 * once.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class MapSaveData {
	private static int score;
	/**
	 * Every screen receives this object, so each can reach the others through getScreen and reach
	 * the owning GameScreen.
	 */
	public MapSaveData(GameScreen game) {
		this.owner = game;
		this.firstScreen = new LoadingScreen(this);
		this.secondScreen = new BlankScreen(this);
		this.thirdScreen = new MainMenuScreen(this);
		this.fourthScreen = new BattleScreen(this);
		this.fifthScreen = new UpgradeScreen(this);
		this.sixthScreen = new LevelSelectScreen(this);
		this.seventhScreen = new BriefingScreen(this);
		this.eighthScreen = new StoryScreen(this);
		this.ninthScreen = new TitleScreen(this);
	}

	public static int getScore() {
		return score;
	}

	/**
	 * The flag slot is mapIndex * 3 + id. For example, map 2 and id 1 give slot 7. Score rises
	 * only while that slot is still 0. An out-of-range slot reads as -1 and adds nothing.
	 */
	public static void addScoreIfClear(int mapIndex, int id, int gain) {
		byte flag = -1;
		int index = mapIndex * 3 + id;
		if (index >= 0 && index < mapFlags.length) {
			flag = MapSaveData.mapFlags[index];
		}
		if (flag == 0) {
			score = score + gain;
		}
	}

	/**
	 * Ids 1 and 3 to 10 map to the nine screens in constructor order. Id 2 and any other id return
	 * null.
	 */
	public final Screen getScreen(int screenId) {
		Screen target = null;
		switch(screenId) {
		case 1:
			target = this.firstScreen;
			break;
		case 3:
			target = this.secondScreen;
			break;
		case 4:
			target = this.thirdScreen;
			break;
		case 5:
			target = this.fourthScreen;
			break;
		case 6:
			target = this.fifthScreen;
			break;
		case 7:
			target = this.sixthScreen;
			break;
		case 8:
			target = this.seventhScreen;
			break;
		case 9:
			target = this.eighthScreen;
			break;
		case 10:
			target = this.ninthScreen;
		}

		return target;
	}

	public final GameScreen getOwner() {
		return this.owner;
	}

	public final LoadingScreen getFirstScreen() {
		return (LoadingScreen)this.firstScreen;
	}

	public static byte[] getUnlockFlags() {
		return unlockFlags;
	}

	/**
	 * This saves only on a change from 0, so repeated unlocks cost no store write. There is no
	 * range check, so an index outside 0 to 19 throws.
	 */
	public static void unlockStage(int idx) {
		if (unlockFlags[idx] == 0) {
			unlockFlags[idx] = 1;
			saveToStore();
		}
	}

	/**
	 * This sets the flag in memory only. The value is not used, and it is persisted by the next
	 * saveToStore.
	 */
	public static void unlockTactic(int idx, int value) {
		if (idx < 0 || idx > tacticFlags.length - 1) {
			return;
		}
		tacticFlags[idx] = 1;
	}

	/**
	 * Slots hold three entries per map across 33 bytes. In-range calls set the slot to 1, which
	 * stops later addScoreIfClear gains for it.
	 */
	public static void markMapFlag(int mapIndex, int id, byte value) {
		if (mapIndex * 3 + id >= 0 && mapIndex * 3 + id < mapFlags.length) {
			mapFlags[mapIndex * 3 + id] = 1;
		}
	}

	public static void setHonor(int value) {
		honor = value;
	}

	public static int[] getMapCounts() {
		return mapCounts;
	}

	/**
	 * This replaces the array itself. loadFromStore reads as many ints as the current array's
	 * length, so a saved and a loaded array of different lengths would misalign score and the
	 * tactic flags.
	 */
	public static void setMapCounts(int[] values) {
		mapCounts = values;
	}

	public static int getHonor() {
		return honor;
	}

	public static int getHighestStage() {
		return highestStage;
	}

	public static byte[] getSpareBytes() {
		return spareBytes;
	}

	public static void setSpareBytes(byte[] values) {
		spareBytes = values;
	}

	/**
	 * This keeps the maximum seen. An equal stage rewrites the same value.
	 */
	public static void updateHighestStage(int stage) {
		if (stage >= highestStage) {
			highestStage = stage;
		}

	}

	public static void loadAll() {
		RecordStoreHelper helper = new RecordStoreHelper();
		helper.rebuildMapStore(true);
		loadFromStore();
	}

	public static void saveToStore() {
		RecordWriter writer = new RecordWriter();
		// Record 4 holds honor, each mapCounts entry, score, then the tacticFlags bytes.
		// loadFromStore reads in this order, so both must change together.
		writer.writeInt(honor);

		for (int i = 0; i < mapCounts.length; i++) {
			writer.writeInt(mapCounts[i]);
		}

		writer.writeInt(score);
		writer.writeBytes(tacticFlags);

		RecordStoreHelper.writeRecord("mapInfor", 4, writer.stream.toByteArray());
		RecordStoreHelper.writeRecord("mapInfor", 7, unlockFlags);

		// The highest stage is stored as one byte, so only its low 8 bits are kept.
		byte[] highest = new byte[]{(byte)highestStage};
		String name = "mapInfor";
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.setRecord(5, highest, 0, highest.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		RecordStoreHelper.writeRecord("mapInfor", 8, spareBytes);
		RecordStoreHelper.writeRecord("mapInfor", 6, mapFlags);
		RecordStoreHelper.writeRecord("mapInfor", 9, soundFlags);
	}

	public static void loadFromStore() {
		int idx = 0;

		RecordStoreHelper helper = new RecordStoreHelper();
		helper.rebuildMapStore(false);

		byte[] data = RecordStoreHelper.readRecord("mapInfor", 4, 0, 0);
		ByteReader reader = new ByteReader(data);
		honor = reader.readUInt(4);

		idx = 0;

		// The nested loops read, in order, one int for honor, one int per mapCounts entry, the
		// score int, then one byte per tactic flag. Only after that do they read the other records
		// and return.
		while(true) {
			if (idx >= mapCounts.length) {
				score = reader.readUInt(4);

				idx = 0;

				while(true) {
					if (idx >= tacticFlags.length) {
						System.arraycopy(RecordStoreHelper.readRecord("mapInfor", 7, 0, 0), 0, unlockFlags, 0, unlockFlags.length);
						System.arraycopy(RecordStoreHelper.readRecord("mapInfor", 8, 0, 0), 0, spareBytes, 0, spareBytes.length);
						highestStage = RecordStoreHelper.readByte("mapInfor", 5);
						System.arraycopy(RecordStoreHelper.readRecord("mapInfor", 6, 0, 0), 0, mapFlags, 0, mapFlags.length);
						soundFlags = RecordStoreHelper.readRecord("mapInfor", 9, 0, 0);
						// After soundFlags is reloaded, its first entry is always cleared, so that
						// stored value never survives a load.
						soundFlags[0] = 0;
						return;
					}

					tacticFlags[idx] = (byte) reader.readUInt(1);
					++idx;
				}
			}

			mapCounts[idx] = reader.readUInt(4);
			++idx;
		}
	}

	public static byte[] getTacticFlags() {
		return tacticFlags;
	}

	private Screen firstScreen;
	private Screen secondScreen;
	private Screen thirdScreen;
	private Screen fourthScreen;
	private Screen fifthScreen;
	private Screen sixthScreen;
	private Screen seventhScreen;
	private Screen eighthScreen;
	private Screen ninthScreen;
	private GameScreen owner;
	private static int honor = 0;
	private static int highestStage = 0;

	private static byte[] mapFlags = new byte[33];

	private static byte[] unlockFlags = new byte[20];
	private static byte[] tacticFlags = new byte[10];
	private static int[] mapCounts = new int[4];
	private static byte[] spareBytes = new byte[4];
	
	public static final String storeKey;
	public static boolean soundEnabled = false;
	public static byte[] soundFlags = new byte[3];

	static {
		// The key is fixed once at class load, from sixteen appended integers.
		StringBuffer buffer = new StringBuffer();

		buffer.append(-3);
		buffer.append(-1);
		buffer.append(-4);
		buffer.append(-3);
		buffer.append(-1);
		buffer.append(-3);
		buffer.append(-1);
		buffer.append(-3);
		buffer.append(-1);
		buffer.append(-4);
		buffer.append(-3);
		buffer.append(-4);
		buffer.append(-1);
		buffer.append(-4);
		buffer.append(-3);
		buffer.append(-7);
		storeKey = buffer.toString();
	}
}
