/*
 * Fills one record from a ByteReader: a size-prefixed block of type, three strings, several bytes
 * and shorts, and a rows-by-cols integer table. Fields it does not keep are still read so that
 * later fields line up.
 */
package unnamed;

public final class FrameData {
	public int typeId;
	public String label;
	public String name;
	public String description;
	public int flags;
	public int level;
	public int[] values = new int[4];
	public int mode;
	public int[][] table;

	static {
		Bootstrap.init();
	}

	public static int ATTACK = 0;
	public static int RANGE = 1;
	public static int FIRE_INTERVAL = 2;
	public static int COST = 3;
	public static int TARGETS = 4;
	public static int EFFECT_TIME = 8;
	public static int SLOW_PERCENT = 9;
	public static int FREEZE_CHANCE = 10;

	public final boolean read(ByteReader reader) {
		// Start of the block, including its own size field, so the final jump is measured from
		// here.
		int pos = reader.position;

		int blockSize = reader.readUInt(2);
		typeId = reader.readUInt(1);
		label = reader.readString();
		name = reader.readString();
		description = reader.readString();
		reader.readUInt(2);
		reader.readUInt(2);
		reader.readUInt(1);
		reader.readUInt(1);
		flags = reader.readUInt(1);
		reader.readUInt(1);
		level = reader.readUInt(1);
		mode = reader.readUInt(2);
		values[0] = reader.readUInt(1);
		values[1] = reader.readUInt(1);
		values[2] = reader.readUInt(1);
		// The fourth value is not stored in the block; it copies the second.
		values[3] = values[1];
		reader.readUInt(2);
		int rows = reader.readUInt(2);
		int cols = reader.readUInt(2);
		// Bytes per table entry, passed to readUInt, so each cell may be 1 to 4 bytes wide.
		byte bpa = reader.readByte();
		table = new int[rows][];
		for (int r = 0; r < rows; r++) {
			table[r] = new int[cols];
			for (int c = 0; c < cols; c++) {
				table[r][c] = reader.readUInt(bpa);
			}
		}
		// 跳到本数据块末尾
		int i = pos + blockSize;
		// Clamps to the last valid index when the block claims to run past the data.
		if (i >= reader.data.length) {
			i = reader.data.length - 1;
		}
		reader.position = i;
		return true;
	}

}
