/*
 * Draws a plane flyover on top of the base tactic drawing, and fires the tactic's release once the
 * flyover reports that it has finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The air raid: a flight of planes crosses the screen, and once it has passed the tactic strikes.
 */
public final class AirRaidEffect extends TacticBehavior {
    private PlaneFlyover flyover = new PlaneFlyover();

    public AirRaidEffect(Tactic tactic) {
        super(tactic);
    }

    public final void draw(Graphics g) {
        super.draw(g);
        // Testing done first stops the flyover from being drawn after it ends, so onRelease runs
        // only once.
        if (!this.done && this.flyover.renderShadows(g)) {
            this.done = true;
            this.tactic.onRelease();
        }
    }
}
