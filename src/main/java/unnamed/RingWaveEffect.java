/*
 * Draws the expanding-ring animation of a tactic. update counts frames, and each draw paints up to
 * three concentric circles centred on the top middle of the screen, with sizes that cycle every 18
 * frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RingWaveEffect extends TacticBehavior {
     static { Bootstrap.init(); }

	/**
	 * Frames since construction; only update advances it, and draw reads it.
	 */
	private int frameCounter ;

	public RingWaveEffect(Tactic tactic) {
		super(tactic);
		this.frameCounter = 0;
	}

	public final void update() {
		super.update();
		++this.frameCounter;
	}

	public final void draw(Graphics graphics) {
		super.draw(graphics);
		Graphics g = graphics;
		// The phase steps every 2 frames through 0 to 8. The ring diameter grows 60 px per step,
		// from 60 to 540.
		int radius = 60 * ((frameCounter / 2) % 9 + 1);
		g.setColor(11599869);
		// Phase 0 draws one ring, phase 1 two, and phase 2 onwards three, each 60 px wider. At
		// frame 5 the phase is 2, giving rings of 180, 240 and 300.
		switch(frameCounter / 2 % 9) {
		case 0:
			// Subtraction binds before the shift, so x is (width - diameter) / 2. The y value
			// centres the circle on the top edge, and 360 degrees from 180 draws it whole.
			g.drawArc(Backdrop.screenWidth - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
			break;
		case 1:
			// Phase 1 adds a ring 60 px wider, still centred on (120, 0): a diameter of 120 at
			// (60, -60) and one of 180 at (30, -90).
			g.drawArc(Backdrop.screenWidth - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
			g.drawArc(Backdrop.screenWidth - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
			break;
		case 2:
			g.drawArc(Backdrop.screenWidth - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
			g.drawArc(Backdrop.screenWidth - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
			g.drawArc(Backdrop.screenWidth - radius - 120 >> 1, 0 - (radius + 120 >> 1), radius + 120, radius + 120, 180, 360);
			break;
		default:
			// Phases 3 to 8 share this case. At phase 8 the rings reach 540, 600 and 660, with x
			// as low as (240 - 660) >> 1 = -210.
			g.drawArc(Backdrop.screenWidth - radius >> 1, 0 - (radius >> 1), radius, radius, 180, 360);
			g.drawArc(Backdrop.screenWidth - radius - 60 >> 1, 0 - (radius + 60 >> 1), radius + 60, radius + 60, 180, 360);
			g.drawArc(Backdrop.screenWidth - radius - 120 >> 1, 0 - (radius + 120 >> 1), radius + 120, radius + 120, 180, 360);
	}

	}

	public final void reset() {
	}
}
