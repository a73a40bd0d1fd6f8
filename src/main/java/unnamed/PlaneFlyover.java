/*
 * Animates a formation of five planes flying up the screen, one step for each call to
 * renderShadows. The constructor fixes the planes' x positions and row offsets. Each renderShadows
 * call draws the sprite frame and the shadow at every position, then moves the formation up and
 * advances the animation frame. Once the formation has fully left the top, it resets to its start,
 * releases the sprite and returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaneFlyover {
    private int laneX;
    private int laneY;
    private int[] xPositions;
    private int[] yOffsets;
    private int frame;
    private int shadowSpread;
    private int planeHeight;
    public int planeY;
    private Image shadowImage;
    private TileMap sprite;

    public PlaneFlyover() {
        Bootstrap.init();
        // With a 240 px wide screen, the two front planes sit at x 80 and 160, and the three rear
        // planes sit 50 px lower at x 60, 120 and 180.
        laneX = Backdrop.screenWidth / 3;
        laneY = Backdrop.screenWidth / 4;
        xPositions = (new int[] {
                laneX, laneX << 1, laneY, laneY << 1, laneY * 3
        });
        yOffsets = (new int[] {
                0, 0, 50, 50, 50
        });
        shadowSpread = 50;
        planeHeight = 43;
        planeY = 480;
    }

    public final boolean renderShadows(Graphics g) {
        // The formation counts as gone once planeY is below -93 (spread 50 plus height 43), so the
        // 50 px lower rear row has also cleared the top.
        if (planeY < -(shadowSpread + planeHeight)) {
            planeY = 480;
            frame = 0;
            shadowImage = null;
            sprite.release();
            sprite = null;
            return true;
        }
        try {
            shadowImage = GameUtils.loadImage("/tactical/planeshadow.png");
            if (sprite == null) {
                sprite = new TileMap("/soldier", "soldier" + Soldier.identity(17), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int j = 0; j < xPositions.length; j++) {
            sprite.draw(g, 0, frame, xPositions[j],
                    planeY + yOffsets[j]);

            if (shadowImage != null) {
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each shadow is centred on its
                // plane's x.
                g.drawImage(shadowImage, xPositions[j], planeY + yOffsets[j], 17);
            }
        }

        // The formation rises 10 px per call, so it starts at 480 and resets after 58 calls.
        planeY = planeY - 10;
        frame++;
        if (frame >= sprite.getTileCount(0)) {
            frame = 0;
        }
        return false;
    }
}
