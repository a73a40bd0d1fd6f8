/*
 * Reads little-endian 16-bit lengths and UTF-8 strings sequentially from a byte array using a
 * private cursor.
 */
package unnamed;

public final class DataReader {
	private byte[] data = null;
	private int position = 0;
	static {
		Bootstrap.init();
	}

	public DataReader(byte[] data) {
		this.data = data;
	}

	public final int readUShort() {
		int value = (data[(position + 0)] & 0xFF)
				| ((data[(position + 1)] & 0xFF) << 8);
		position += 2;
		return value;
	}

	/**
	 * Returns null if decoding fails, but still advances past the string bytes.
	 */
	public final String readUTF() {
		int length = readUShort();
		String str = null;
		try {
			str = new String(data, position, length, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		position += length;
		return str;
	}
}
