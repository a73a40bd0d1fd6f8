/*
 * Reads a reward card's settings and starts the card through the shared activate step. On each
 * kill while the card is in state 1, it sets that soldier's reward percentage.
 */
package unnamed;

/**
 * A tactic card that raises the reward for kills while it is active. The battle tells the
 * selected card of each kill before the reward is paid.
 */
public final class RewardTactic extends Tactic {
    /** The reward paid for a kill while active, in per cent of the soldier's reward. */
    private int rewardPercent;

    public RewardTactic(BattleScreen game) {
        super(game);
    }

    /**
     * Reads the card: id byte, name, description, activeSeconds (2 bytes), cooldownSeconds
     * (2 bytes), then the reward percentage byte.
     */
    public final void applyEffect(ByteReader reader) {
        this.tacticId = reader.readUInt(1);
        this.name = reader.readString();
        this.description = reader.readString();
        this.activeSeconds = reader.readUInt(2);
        this.cooldownSeconds = reader.readUInt(2);
        // One unsigned byte, so 0 to 255 per cent; a value of 150 pays one and a half times the
        // soldier's reward.
        this.rewardPercent = reader.readUInt(1);
    }

    /**
     * Used by the player: starts the active phase, which tick ends after activeSeconds seconds.
     */
    public final void update() {
        if (activate()) {
            // InstantEffect reports itself done after its first update.
            this.behavior = new InstantEffect(this);
        }
    }

    public final void onKill(Soldier soldier) {
        // Outside state 1 the soldier's percentage is left untouched.
        if (this.state == 1) {
            soldier.rewardPercent = this.rewardPercent;
        }
    }
}
