package unnamed;

public final class ByteReader {
	private byte[] data = null;
	private int position = 0;

	public ByteReader(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads count bytes big-endian. Bytes 0x01 0x02 with count 2 give 258. With too few bytes left
	 * it returns 0 and does not advance.
	 */
	public final int readUInt(int count) {
		if ((position + count) > data.length) {
			return 0;
		}
		int value = 0;
		for (int k = 0; k < count;) {
			value |= ((data[(position + k)] & 0xFF) << (((count - k - 1) << 3)));
			k++;
		}
		position += count;
		return value;
	}
}
