package unnamed;

/**
 * Finishes after its first update.
 */
public final class StartableScreen extends TacticBehavior {
    public StartableScreen(Tactic tactic) {
        super(tactic);
    }

    public final void update() {
        super.update();
        this.done = true;
    }
}
