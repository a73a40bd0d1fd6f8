/*
 * Holds one wave's parameters as read from the stage file, plus the count of its soldiers still in
 * play.
 */
package unnamed;

/**
 * One wave of a stage: count soldiers of monster type monsterType, coming in at entrance
 * spawnIndex (9 alternates entrances 0 and 1) in formation pattern.
 */
public final class SoldierConfig {
    /** The wave's index in the stage. */
    public int id;
    public int monsterType;
    public int count;
    public int spawnIndex;
    public int pattern;
    public int hp;
    public int reward;
    public int speed;
    /** Health the player loses for each soldier that reaches an exit. */
    public int damage;
    /** 0: the soldiers may faint; 2: they speed up once half of them are gone. */
    public int kind;
    /** Soldiers of the wave not yet gone; it starts at total, the wave's count. */
    public int remaining;
    public int total;

    public SoldierConfig(int id) {
        this.id = id;
    }

    /**
     * Reads eleven bytes in file order: four one-byte fields, then hp and reward as two bytes
     * each, then speed, damage and kind as one byte each.
     */
    public final void read(ByteReader reader) {
        this.monsterType = reader.readUInt(1);
        this.count = reader.readUInt(1);
        this.spawnIndex = reader.readUInt(1);
        this.pattern = reader.readUInt(1);
        this.hp = reader.readUInt(2);
        this.reward = reader.readUInt(2);
        this.speed = reader.readUInt(1);
        this.damage = reader.readUInt(1);
        this.kind = reader.readUInt(1);
        // Every read resets both counters to the new count, so reading again restores them.
        this.total = this.count;
        this.remaining = this.count;
    }
}
