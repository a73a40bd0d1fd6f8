/*
 * A tactic behaviour that runs the base update once and then reports itself done.
 */
package unnamed;

/**
 * Finishes after its first update.
 */
public final class InstantEffect extends TacticBehavior {
    public InstantEffect(Tactic tactic) {
        super(tactic);
    }

    public final void update() {
        super.update();
        this.done = true;
    }
}
