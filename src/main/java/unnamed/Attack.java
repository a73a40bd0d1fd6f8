/*
 * Pooled projectiles for the battle. create takes a shot from a static pool and aims it from a
 * tower at a soldier. update moves it every frame until it lands and deals damage, and clearAll
 * hands every shot back at once. The pool index used is shared by all shots, so create and
 * clearAll must follow the bullet list's lifetime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shot kept in the battle's bullet list. It flies from its tower to its soldier and hits it on
 * arrival; a tower with a splash radius also hits the soldiers around the target.
 */
public final class Attack extends MapSprite {
    /** Pixels flown per frame. */
    private static final int speed = 12;
    /**
     * Starts with 20 slots and grows by 10, but create adds a new shot only when every existing
     * one is in use.
     */
    private static ObjectList pool = new ObjectList(20, 10);
    /**
     * Shots 0 to used-1 are handed out; create gives out the one at index used next.
     */
    private static int used;
    public boolean finished;
    private Tower tower;
    private Soldier target;
    private int damage;

    /**
     * Hands out the next shot of the pool, which grows when every shot is in use. Shots are handed
     * out again only after clearAll, so a shot still in the bullet list is never reused.
     */
    public static Attack create(Tower tower, Soldier target, int damage) {
        if (used == pool.count) {
            pool.add(new Attack());
        }
        Attack attack = (Attack) pool.get(used++);
        attack.tower = tower;
        attack.target = target;
        attack.damage = damage;
        attack.finished = false;
        attack.position.set(tower.position.x, tower.position.y, 3, 3);
        return attack;
    }

    /**
     * Ends every shot in flight and returns the whole pool; the caller clears the bullet list.
     */
    public static void clearAll() {
        for (int i = 0; i < used; i++) {
            ((Attack) pool.get(i)).finished = true;
        }
        used = 0;
    }

    /**
     * Flies speed pixels toward the target's current position. A soldier that died or left the
     * field before the shot arrives is not hit.
     */
    public final void update() {
        int dx = this.target.position.x - this.position.x;
        int dy = this.target.position.y - this.position.y;
        // Distance is the larger axis, so the longer axis moves exactly speed pixels a frame: dx
        // 30 and dy -10 give a distance of 30 and a step of 12, -4.
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        if (distance > speed) {
            this.position.x += dx * speed / distance;
            this.position.y += dy * speed / distance;
            return;
        }
        // Within one step the shot lands, and it is marked finished whether or not it deals
        // damage.
        this.finished = true;
        if (this.target.isActive() && !this.target.dead) {
            this.target.takeDamage(this.damage, this.tower);
            if (this.tower.chosenData.mode > 0) {
                this.tower.applyDamage(this.target, this.tower.chosenData.mode);
            }
        }
    }

    public final void draw(Graphics g) {
        g.setColor(0xFFFF00);
        g.fillRect(this.position.x - 1, this.position.y - 1, 3, 3);
    }
}
