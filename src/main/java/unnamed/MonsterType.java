/*
 * Describes one monster type as two bytes read from the monster file: its movement class and
 * whether it can cloak.
 */
package unnamed;

/**
 * One monster type of the monster file. Its type is 0 infantry, 1 vehicle, 2 plane or 3 ship; a
 * canCloak soldier moves unseen, out of reach of every tower but types 4 and 7.
 */
public final class MonsterType {
    /** Number of monster types; the loaders set it from the file. */
    public static int count = 20;
    public int type;
    public boolean canCloak;

    /**
     * Reads one record: the type byte, then the canCloak byte (non-zero is true).
     */
    public final void read(ByteReader reader) {
        this.type = reader.readUInt(1);
        this.canCloak = reader.readUInt(1) != 0;
    }
}
