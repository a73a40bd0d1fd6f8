/*
 * Reads unsigned big-endian integers and length-prefixed UTF-8 strings from a byte array,
 * advancing a shared position that callers such as FrameData also read and set directly.
 */
package unnamed;

public final class ByteReader {
	byte[] data = null;
	int position = 0;

	public ByteReader(byte[] data) {
		this.data = data;
	}

	/**
	 * Combines count bytes most-significant first, so bytes 0x01 0x02 with count 2 give 258. If
	 * too few bytes remain it returns 0 and leaves position unchanged.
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

	public final byte readByte() {
		return (byte) readUInt(1);
	}

	public final short readShort() {
		return (short) readUInt(2);
	}

	/**
	 * Reads a 2-byte big-endian length followed by that many UTF-8 bytes.
	 */
	public final String readString() {
		int length = readUInt(2);
		String text = "";
		try {
			text = new String(data, position, length, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		position += length;
		return text;
	}

	public final void skip(int count) {
		position += count;
	}
}
