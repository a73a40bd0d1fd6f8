/*
 * Complete once currentWave has reached waves.length, so an empty waves array counts as complete
 * at once.
 */
package unnamed;

/**
 * The mission that is complete once the stage's last wave has been cleared.
 */
public final class WaveMission extends Mission {
    public final boolean isComplete(BattleScreen battle) {
        return battle.currentWave >= battle.waves.length;
    }
}
