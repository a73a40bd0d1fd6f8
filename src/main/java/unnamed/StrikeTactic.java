/*
 * A tactic whose parameters come from a positional byte stream read by applyEffect. Once
 * activate() lets update through, update picks a behavior object by tacticId and, for every id but
 * 0, calls onRelease at once. onRelease hands each chosen enemy to applyToSoldier, which deals
 * damage, sets burn and slow fields, counts hits and moves the tactic to state 2 after batchSize
 * hits. While the state is 1, draw steps and paints the behavior each frame and drops it when it
 * ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Tactic configured from a bit stream. When released, it damages up to batchSize enemies and can
 * set burn and slow effects on them.
 */
public final class StrikeTactic extends Tactic {

    /**
     * Percent of maxHp dealt to a hidden soldier; a visible one takes half of it, since the
     * divisor there is 200, except under id 2.
     */
    private int firstPercent;

    /**
     * Percent of maxHp stored as burnTicks; any nonzero value also sets onFire.
     */
    private int secondPercent;

    /**
     * Number of enemies picked per release, and also the hit count that moves the tactic to state
     * 2.
     */
    private int batchSize;

    /**
     * Copied into slowPercent; zero leaves the soldier's slow fields as they were.
     */
    private int extraValue;

    /**
     * A tick count already multiplied by 4. It sets slowUntil and is part of burnUntil; zero
     * leaves slowUntil unchanged.
     */
    private int offset;

    /**
     * Hits since the last reset. It is zeroed on start, on reconfiguration and whenever it reaches
     * batchSize.
     */
    private int spawned;

    static {
        // Runs once, when the class is first initialised, before any instance exists.
        Bootstrap.init();
    }

    public StrikeTactic(BattleScreen game) {
        super(game);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Clears any partial hit count left from an earlier activation, so the batchSize threshold
        // counts only this run's hits.
        this.spawned = 0;
    }

    @Override
    public final void applyEffect(ByteReader reader) {
        // The hit counter is cleared before new parameters are read, so a reconfigured tactic
        // starts counting from zero.
        this.spawned = 0;

        // The stream is positional, so these reads must keep this order and these widths: 1 byte,
        // two strings, 1, 2, 2, 2, then five single bytes.
        this.tacticId = reader.readUInt(1);
        this.name = reader.readString();
        this.description = reader.readString();

        reader.readUInt(1); // unused

        this.activeSeconds = reader.readUInt(2);
        this.cooldownSeconds = reader.readUInt(2);

        reader.readUInt(2); // unused

        this.firstPercent = reader.readUInt(1);
        this.secondPercent = reader.readUInt(1);
        this.batchSize = reader.readUInt(1);
        this.extraValue = reader.readUInt(1);
        // The stored offset is the read value times 4. For example, a read value of 3 gives 12
        // ticks.
        this.offset = reader.readUInt(1) << 2;
    }

    @Override
    public final void update() {
        // Nothing is chosen or released unless activate() returns true.
        if (!activate()) {
            return;
        }

        // Id 0 only installs its behavior and does not release. Every other id releases at once,
        // and ids not listed here fall back to InstantEffect.
        if (this.tacticId == 0) {
            // No onRelease here, so this call hits no soldier.
            this.behavior = new AirRaidEffect(this);
            return;
        }
        if (this.tacticId == 1) {
            this.behavior = new MissileEffect(this);
            onRelease();
            return;
        }
        if (this.tacticId == 2) {
            this.behavior = new InstantEffect(this);
            onRelease();
            return;
        }
        if (this.tacticId == 4) {
            this.behavior = new RingWaveEffect(this);
            onRelease();
            return;
        }
        this.behavior = new InstantEffect(this);
        onRelease();
    }

    @Override
    public final void onRelease() {
        // Entries may be null; applyToSoldier skips them, so a null slot uses up a pick without
        // counting as a hit.
        int count = this.game.enemyList.size();
        // With at least batchSize enemies, only the randomly picked indices are hit. Otherwise
        // every enemy is hit.
        if (count >= this.batchSize) {
            int[] indices = GameUtils.pickRandom(count, this.batchSize);
            int i = 0;
            while (i < indices.length) {
                // Each index from pickRandom is handed to applyToSoldier once, so each pick is one
                // hit.
                applyToSoldier((Soldier) this.game.enemyList.get(indices[i]));
                i++;
            }
            return;
        }

        int i2 = 0;
        while (i2 < count) {
            // Here spawned can end below batchSize, and the count carries into the next release
            // unless onStart or applyEffect clears it.
            applyToSoldier((Soldier) this.game.enemyList.get(i2));
            i2++;
        }
    }

    @Override
    public final void tick() {
        super.tick();
        if (this.state != 1) {
            return;
        }
    }

    @Override
    public final void draw(Graphics g) {
        // The base class draws first; the behavior is drawn over it only while the state is 1.
        super.draw(g);
        if (this.state != 1) {
            return;
        }

        // A finished behavior ends the tactic only while activeSeconds is zero. Otherwise it keeps
        // being updated and drawn.
        if (this.activeSeconds == 0 && this.behavior.isDone()) {
            setState(2);
            // The behavior is reset before the reference is dropped, so its own state is cleared
            // first.
            this.behavior.reset();
            this.behavior = null;
            return;
        }

        // update runs before draw, so each frame paints the step just taken.
        this.behavior.update();
        this.behavior.draw(g);
    }

    private void applyToSoldier(Soldier soldier) {
        if (soldier == null) {
            return;
        }

        // Integer percentages truncate. With maxHp 200 and firstPercent 10, a visible soldier
        // takes 10 and a hidden one takes 20. Under id 2 a visible soldier takes a flat 15%, which
        // is 30 here.
        if (soldier.visible) {
            int currentDamage;
            if (this.tacticId == 2) {
                // A flat 15% of maxHp, whatever firstPercent is.
                currentDamage = (soldier.maxHp * 15) / 100;
            } else {
                currentDamage = (soldier.maxHp * this.firstPercent) / 200;
            }
            soldier.takeDamage(currentDamage, null);
        } else {
            int currentDamage = (soldier.maxHp * this.firstPercent) / 100;
            soldier.takeDamage(currentDamage, null);
        }

        if (this.secondPercent != 0) {
            soldier.onFire = true;
        }
        // This runs even when secondPercent is 0. burnTicks then becomes 0 and onFire keeps its
        // old value. For example, maxHp 200 and secondPercent 6 give 12.
        soldier.burnTicks = (soldier.maxHp * this.secondPercent) / 100;
        // The burn lasts offset plus activeSeconds*4 ticks. For example, offset 12 and
        // activeSeconds 2 end it 20 ticks from now.
        soldier.burnUntil = this.game.tickIndex + (this.offset + (int) (this.activeSeconds << 2));

        if (this.extraValue != 0) {
            soldier.slowed = true;
            // slowPercent is overwritten only when extraValue is nonzero.
            soldier.slowPercent = this.extraValue;
        }
        if (this.offset != 0) {
            // With offset 0, an earlier slowUntil deadline stays in place.
            soldier.slowUntil = this.game.tickIndex + this.offset;
        }

        this.spawned++;
        // If fewer enemies exist than batchSize, this threshold is not reached during the release,
        // and the state is left as it was.
        if (this.spawned >= this.batchSize) {
            // A null soldier returns before this point, so only real hits count toward the
            // threshold.
            this.spawned = 0;
            setState(2);
        }
    }

}
