package unnamed;

/**
 * The stage's mission: a wave mission, or a timed one (Cooldown).
 */
public final class MissionRunner {
    public Command missionType;

    /**
     * Reads a kind byte, 1 for a timed mission and anything else for a wave mission, then lets the
     * mission read its own fields.
     */
    public final void read(ByteReader reader) {
        this.missionType = reader.readUInt(1) == 1 ? new Cooldown() : new WaveMission();
        this.missionType.executeWith(reader);
    }

    /**
     * Stamps the mission's clock, then asks whether the mission is complete.
     */
    public final boolean isDone(BattleScreen battle) {
        this.missionType.execute();
        return this.missionType.isEnabled(battle);
    }
}
