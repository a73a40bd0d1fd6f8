/*
 * Builds the stage's mission from its data and checks that mission each time isDone is called.
 */
package unnamed;

/**
 * The stage's mission: a wave mission, or a timed one (TimedMission).
 */
public final class MissionRunner {
    /**
     * Stays null until read runs, so isDone must be called only after read.
     */
    public Mission mission;

    /**
     * Reads a kind byte, 1 for a timed mission and anything else for a wave mission, then lets the
     * mission read its own fields.
     */
    public final void read(ByteReader reader) {
        this.mission = reader.readUInt(1) == 1 ? new TimedMission() : new WaveMission();
        this.mission.read(reader);
    }

    /**
     * Stamps the mission's clock, then asks whether the mission is complete.
     */
    public final boolean isDone(BattleScreen battle) {
        this.mission.update();
        return this.mission.isComplete(battle);
    }
}
