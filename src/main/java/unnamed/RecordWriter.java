/*
 * Appends ints and byte arrays to an in-memory stream, which a caller reads out as one record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Builds a record's bytes: ints big-endian, as ByteReader reads them back.
 */
public final class RecordWriter {
    public ByteArrayOutputStream stream = new ByteArrayOutputStream();

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // write keeps only the low 8 bits: 0x01020304 writes the bytes 01 02 03 04.
            this.stream.write(value >>> shift);
        }
    }

    public final void writeBytes(byte[] values) {
        this.stream.write(values, 0, values.length);
    }
}
