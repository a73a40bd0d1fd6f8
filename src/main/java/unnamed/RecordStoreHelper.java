/*
 * Manages MIDP record stores. rebuildMapStore lays out the "mapInfor" store as nine fixed-size
 * records, and the static helpers read, overwrite, count and delete records by store name and
 * record ID. Each helper opens the store for one operation and then closes it. Errors are printed
 * and turned into a default result (0, null or no write) rather than thrown.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    public final void rebuildMapStore(boolean v) {
        String storeName = "mapInfor";
        // Rebuilds when forced or when the store has no records; getRecordCount creates a missing
        // store, so a first run also counts as empty.
        if (v || getRecordCount(storeName) == 0) {
            try {
                byte[] rec0 = new byte[0x51];
                byte[] rec1 = new byte[9];
                rec1[0] = 0;
                rec1[1] = -1; //0xff
                rec1[2] = -1; //0xff
                rec1[3] = -1; //0xff
                rec1[4] = -1; //0xff
                rec1[5] = -1; //0xff
                rec1[6] = -1; //0xff
                rec1[7] = -1; //0xff
                rec1[8] = -1; //0xff
                byte[] rec2 = new byte[34];
                rec2[0] = 0;
                rec2[1] = 0;
                rec2[2] = 0;
                rec2[3] = 30; //0x1e
                byte[] rec3 = new byte[26];
                byte[] rec4 = new byte[33];
                byte[] rec5 = new byte[20];
                byte[] rec6 = new byte[4];
                byte[] rec7 = new byte[3];
                rec7[0] = 1;
                rec7[1] = 1;
                rec7[2] = 1;
                try {
                // Deleting and recreating the store restarts record IDs at 1, so the records below
                // get IDs 1 to 9 in add order; a failure here is only printed and the rebuild goes
                // on.
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; stores != null && i < stores.length; i++) {
                    if (stores[i].equals(storeName)) {
                        deleteStore(storeName);
                    }
                }
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                rs.addRecord(rec0, 0, rec0.length);
                // Record 2 holds the bytes of "|$|", so the 9-byte rec1 becomes record 3 and the
                // 26-byte rec3 becomes record 5.
                byte[] rec1_alt = "|$|".getBytes();
                rs.addRecord(rec1_alt, 0, rec1_alt.length);
                rs.addRecord(rec1, 0, rec1.length);
                rs.addRecord(rec2, 0, rec2.length);
                rs.addRecord(rec3, 0, rec3.length);
                rs.addRecord(rec4, 0, rec4.length);
                rs.addRecord(rec5, 0, rec5.length);
                rs.addRecord(rec6, 0, rec6.length);
                rs.addRecord(rec7, 0, rec7.length);
                rs.closeRecordStore();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static byte readByte(String name, int pos) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Returns the first byte of record 5 of the named store, which in a store built by
            // rebuildMapStore is the 26-byte record, or 0 if it cannot be read.
            int record = 5;
            byte[] header = rs.getRecord(record);
            rs.closeRecordStore();
            return header[0];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte[] readRecord(String name, int pos, int offset, int size) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Returns the whole record with ID pos; on an empty record the one-byte copy throws,
            // which yields null.
            byte[] data = rs.getRecord(pos);
            byte[] buf = new byte[1];
            System.arraycopy(data, 0, buf, 0, buf.length);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void deleteStore(String name) {
        try {
            String[] stores = RecordStore.listRecordStores();
            // Deletes only a listed store, so a missing name does nothing.
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(name)) {
                    RecordStore.deleteRecordStore(name);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRecord(String name, int pos, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // setRecord needs an existing ID. Otherwise the exception is logged and nothing is
            // written; the store is closed either way.
            try {
                rs.setRecord(pos, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getRecordCount(String name) {
        int count = 0;
        try {
            // Opening with create true makes a missing store exist with 0 records; an error also
            // gives 0.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            count = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
