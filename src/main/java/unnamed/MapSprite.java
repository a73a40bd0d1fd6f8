/*
 * Base class for map objects: every sprite owns one Rect made in its constructor, so position is
 * never null, and each subclass supplies draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on the battle map: a rectangle in view coordinates and a facing (0 up, 1 right,
 * 2 down, 3 left).
 */
public abstract class MapSprite {
    public Rect position;
    public int direction;

    public MapSprite() {
        // Width and height start at 0.
        this.position = new Rect(0, 0);
    }

    /**
     * Copies the rectangle, so the caller may reuse its point for the next sprite.
     */
    public MapSprite(Rect point) {
        this();
        this.position.set(point.x, point.y, point.width, point.height);
    }

    public final int getX() {
        return this.position.x;
    }

    public final int getY() {
        return this.position.y;
    }

    public final void setX(int x) {
        this.position.x = x;
    }

    public final void setY(int y) {
        this.position.y = y;
    }

    public abstract void draw(Graphics g);

    /**
     * Moves the sprite by (dx, dy); SpriteGroup passes the move on to every member.
     */
    public void update(int dx, int dy) {
        // Only the coordinates move; width and height are kept.
        this.position.x += dx;
        this.position.y += dy;
    }

    /**
     * Draws the text that floats above a sprite after a hit; only soldiers have one.
     */
    public void paintDamageTxt(Graphics g) {
    }
}
