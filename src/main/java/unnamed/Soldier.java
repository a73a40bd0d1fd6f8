/*
 * Enemy units on the battle map are kept in a static pool and reused: acquire hands out a free
 * instance, init fills it from a SoldierConfig and the screen's monster type table, and reset
 * returns it to the free state. Each frame the battle calls advance, which turns elapsed
 * wall-clock time into pixels of movement, expires freeze, slow and burn effects, sets off mines
 * and picks turns at tile boundaries. draw and paintDamageTxt render the unit, its health bar,
 * status overlays and floating reward. takeDamage applies hits, pays the kill reward and sets
 * status effects from the attacking tower. The screen reference and all animation assets are
 * static and shared by every soldier.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Soldier extends MapSprite {
    /**
     * Shared with every soldier built from the same config, so decrementing remaining on a kill
     * affects all of them.
     */
    public SoldierConfig spec;
    /**
     * Pool that starts with 20 prebuilt soldiers and grows by 10 whenever acquire finds no free
     * one.
     */
    private static ObjectList pool;
    /**
     * True while the instance sits unused in the pool; reset sets it and init clears it.
     */
    private boolean free;
    public boolean visible;
    /**
     * Static, so each init overwrites it and every soldier then uses the most recently passed
     * screen.
     */
    private static BattleScreen world;
    /**
     * Index into world.monsterTypes and into frames; it picks this unit's animation set.
     */
    public int typeIndex;
    /**
     * Type 0 uses the dead animation, type 1 the blast and type 2 the air death animation. Type 2
     * also gets a shadow, ignores mines and uses the direct steering in advance.
     */
    public int type;
    public int maxHp;
    public int shield;
    private int hp;
    private int reward;
    public boolean dead;
    /**
     * Tile coordinates from position minus scroll, divided by BattleScreen.tileSize; advance plans
     * a new route only when one of them changes.
     */
    public int tileX;
    public int tileY;
    public boolean reachedTarget;
    /**
     * Starts equal to the monster type's canCloak; while true the body sprite is not drawn, but
     * the health bar and overlays still are.
     */
    public boolean cloaked;
    public boolean canCloak;
    /**
     * Animation row; setDirection sets it equal to the direction, so each direction has its own
     * row.
     */
    private int frame;
    /**
     * Column within the row, advanced by one on each moving advance call and wrapped by the row's
     * tile count.
     */
    private int frameIndex;
    /**
     * Counts draw calls for the death and commander-faint animations.
     */
    private int animTick;
    private int fireTick;
    /**
     * Sum of recent pixel steps; advance caps each 20-pixel window.
     */
    private int accumulatedTime;
    private boolean frozen;
    /**
     * Expiry in world.tickIndex units, not milliseconds.
     */
    private int frozenUntil;
    public int slowPercent;
    public boolean slowed;
    /**
     * Like frozenUntil, a world.tickIndex value after which advance clears the slow.
     */
    public int slowUntil;
    public boolean onFire;
    private boolean wasHit;
    /**
     * Set to maxHp / 20 when a type 3 tower ignites the unit.
     */
    public int burnTicks;
    public int burnUntil;
    /**
     * Wall-clock time of the last movement update; elapsed time from here becomes pixel steps.
     */
    private long lastTime;
    /**
     * Leftover milliseconds that did not make a whole step; once they reach one interval they add
     * an extra pixel.
     */
    private long timeRemainder;
    /**
     * Milliseconds per pixel of movement; larger means slower.
     */
    private int interval;
    /**
     * Unslowed interval from 5000 / config.speed, e.g. speed 50 gives 100 ms per pixel.
     */
    private int baseInterval;
    /**
     * Half the base interval, used for kind 2 units once half of their spec is gone, which doubles
     * their speed.
     */
    private int slowInterval = 1;
    private boolean hasFinished = false;
    public static TileMap[] frames;
    private static Image shadowImage;
    private static TileMap deadAnim;
    private static TileMap airDeadAnim;
    private static TileMap blastAnim;
    private static TileMap smokeAnim;
    private static TileMap fireAnim;
    /**
     * 100 means no floating reward; a kill sets it to 0 and paintDamageTxt counts it up to 10.
     */
    private int floatY = 100;
    private static Image moneyImage;
    private static Image faintImage;
    /**
     * Set by init for specs of kind 0; enables the one-time faint in takeDamage and drawRevive.
     */
    private boolean isCommander = false;
    /**
     * Hit point level at or below which tower hits may start the faint, half of maxHp.
     */
    private int triggerHp = -1;
    private int triggerChance = -1;
    /**
     * While true, advance does not move the unit and draw shows only the faint animation.
     */
    public boolean dying = false;
    /**
     * Once a faint has played it is set, so a commander can faint only once per life.
     */
    private boolean finished = false;
    private int faintDuration = 0;
    private int faintCounter = 0;
    /**
     * Percentage applied to reward at death, e.g. reward 30 at 50 gives 15.
     */
    public int rewardPercent = 100;
    /** Frames counted since death; the battle removes the soldier after 15. */
    public int deathTimer;

    static {
        // Runs before the pool is built.
        Bootstrap.init();

        pool = new ObjectList(20, 10);

        // Each prebuilt soldier starts free through its constructor's reset.
        int i = 0;
        while (i < 20) {
            pool.add(new Soldier(i));
            i++;
        }

    }

    /**
     * Shared generator for the freeze-chance roll in takeDamage.
     */
    private static final Random random = new Random();
    /**
     * Milliseconds to wait from moveDeadline before a scheduled turn is applied; 0 means none is
     * scheduled.
     */
    private int moveDelay;
    private long moveDeadline;
    /**
     * Direction of a scheduled turn; 4 means none, so the switch in advance adds no movement for
     * it.
     */
    private int pendingDirection = 4;

    public final boolean isActive() {
        return !free;
    }

    /**
     * Scans from the front for the first free soldier. If the scan ends on a busy one, or the pool
     * is empty and item stays null, 10 new soldiers are appended and the first of them, at index
     * count, is used. Either way the chosen soldier is initialised, marked active and its pool
     * index printed.
     */
    public static Soldier acquire(BattleScreen world, Rect path, SoldierConfig config, int type) {
        Soldier item = null;
        int count = pool.count;
        int i = 0;
        boolean loopOn = true;

        while (i < count && loopOn) {
            item = (Soldier) pool.get(i);
            // Stopping here leaves item on the free entry; otherwise item ends as the last entry,
            // which is busy.
            if (item.free) {
                loopOn = false;
            }
            i++;
        }

        if (item != null && item.free) {
            item.init(world, path, config, type);
            System.out.println("兵编号：" + pool.indexOf(item) + "" + "");
            return item;
        } else {
            // New soldiers get indices count to count + 9, so get(count) is the first added.
            i = 0;
            while (i < 10) {
                pool.add(new Soldier(count + i));
                i++;
            }
            item = (Soldier) pool.get(count);
            item.init(world, path, config, type);
            System.out.println("兵编号：" + pool.indexOf(item));
            return item;
        }
    }

    /**
     * Resets every pooled soldier, active ones too, so all of them become free at once.
     */
    public static void resetPool() {
        int count = pool.count;
        Soldier item = null;
        int i = 0;

        while (i < count) {
            item = (Soldier) pool.get(i);
            item.reset();
            i++;
        }

    }

    /**
     * Puts every field back to its starting value and marks the soldier free. direction 4 matches
     * no real heading, so the first setDirection with 0 to 3 always updates the frame and bounds.
     */
    public final void reset() {
        direction = 4;
        this.spec = null;
        this.visible = false;
        this.tileX = 0;
        this.tileY = 0;
        this.moveDelay = 0;
        this.moveDeadline = 0;
        this.pendingDirection = 4;
        this.type = 0;
        this.cloaked = false;
        this.canCloak = false;
        this.typeIndex = 0;
        this.reward = 0;
        this.reachedTarget = false;
        this.maxHp = 0;
        this.hp = 0;
        this.shield = 0;
        this.frame = 0;
        this.frameIndex = 0;
        this.animTick = 0;
        this.fireTick = 0;
        this.accumulatedTime = 0;
        this.dead = false;
        this.frozen = false;
        this.frozenUntil = 0;
        this.baseInterval = 0;
        this.slowPercent = 0;
        this.slowed = false;
        this.slowUntil = 0;
        this.onFire = false;
        this.wasHit = false;
        this.burnTicks = 0;
        this.burnUntil = 0;
        this.floatY = 100;
        this.interval = 0;
        this.timeRemainder = 0;
        this.lastTime = 0;
        this.rewardPercent = 100;
        this.faintDuration = 0;
        this.faintCounter = 0;
        this.isCommander = false;
        this.dying = false;
        this.finished = false;
        this.triggerHp = -1;
        this.triggerChance = -1;
        this.slowInterval = 1;
        this.hasFinished = false;
        this.deathTimer = 0;
        this.free = true;
    }

    /**
     * The argument is not stored; the constructor only starts the soldier in its reset state.
     */
    private Soldier(final int v) {
        this.reset();
    }

    /**
     * Fills a pooled soldier for a new life. The order matters: world must be set before
     * monsterTypes is read, and type before loadAssets, which picks death animations by type.
     */
    private void init(final BattleScreen screen, Rect startTile, SoldierConfig config, int typeIndex) {
        // The unit starts at the given rectangle's position and size; setDirection later replaces
        // width and height.
        position.set(startTile.x, startTile.y, startTile.width, startTile.height);
        world = screen;
        this.typeIndex = typeIndex;
        this.spec = config;
        this.hp = config.hp;
        this.maxHp = config.hp;
        this.reward = config.reward;
        this.type = world.monsterTypes[typeIndex].type;
        this.canCloak = world.monsterTypes[typeIndex].canCloak;
        this.cloaked = world.monsterTypes[typeIndex].canCloak;
        this.loadAssets(typeIndex);
        // config.speed must be nonzero; e.g. speed 25 gives 200 ms per pixel and a slowInterval of
        // 100.
        this.baseInterval = 5000 / config.speed;
        this.interval = this.baseInterval;
        this.slowInterval = this.interval * 50 / 100;
        // Kind 0 makes a commander: a maxHp of 200 gives a trigger at 100 hp, a 50 percent chance
        // per tower hit and a faint of 30 draw calls.
        if (config.kind == 0) {
            this.isCommander = true;
            this.triggerHp = this.maxHp >> 1;
            this.triggerChance = 50;
            this.faintDuration = 30;
        }
        // Cleared last so the soldier counts as active only once it is fully set up.
        this.free = false;
    }

    /**
     * Resets the movement clock, so the next advance measures elapsed time from this call.
     */
    public final void markTime() {
        Clock.getInstance();
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Draws nothing until frames is loaded. Off-screen units show only their faint animation;
     * otherwise the order is shadow, faint, body or death animation, health bar, then the freeze,
     * smoke and fire overlays.
     */
    public final void draw(final Graphics g) {
        if (frames == null) {
            return;
        } else {
            // The visible area is 240 by 320 pixels; a unit fully outside it skips everything
            // except drawRevive.
            if (position.x < -1 * position.width || position.x > 240 || position.y < -1 * position.height || position.y > 320) {
                this.drawRevive(g);
                return;
            }
            // Type 2 units get a shadow 15 pixels below them, drawn with a different transform for
            // each direction.
            if (this.type == 2 && shadowImage != null) {
                if (position.x >= -1 * position.width && position.x <= 240 && position.y >= -1 * position.height && position.y <= 320
                        && !dead) {
                    if (direction == 1) {
                        GameUtils.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 5, position.x, position.y + 15);
                    } else if (direction == 2) {
                        GameUtils.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 3, position.x, position.y + 15);
                    } else if (direction == 3) {
                        GameUtils.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 6, position.x, position.y + 15);
                    } else {
                        GameUtils.drawRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(), 0, position.x, position.y + 15);
                    }
                }
            }

            // A fainting commander shows only the faint animation, so the body, bar and overlays
            // are skipped.
            this.drawRevive(g);
            if (this.isCommander && this.dying) {
                return;
            } else {
                if (this.dead) {
                    // animTick is clamped at the last tile, so the death animation stays on its
                    // final frame until the unit is removed.
                    ++this.animTick;
                    switch (this.type) {
                        case 0:
                            this.animTick = this.animTick >= deadAnim.getTileCount(0) - 1 ? deadAnim.getTileCount(0) - 1 : this.animTick;
                            deadAnim.draw(g, 0, this.animTick, position.x, position.y + 5);
                            break;
                        case 1:
                            this.animTick = this.animTick >= blastAnim.getTileCount(1) - 1 ? blastAnim.getTileCount(1) - 1 : this.animTick;
                            blastAnim.draw(g, 1, this.animTick, position.x, position.y);
                            break;
                        case 2:
                            this.animTick = this.animTick >= airDeadAnim.getTileCount(0) - 1 ? airDeadAnim.getTileCount(0) - 1 : this.animTick;
                            airDeadAnim.draw(g, 0, this.animTick, position.x, position.y);
                    }
                } else if (!this.cloaked) {
                    frames[this.typeIndex].draw(g, this.frame, this.frameIndex, position.x, position.y);
                }

                if (!this.dead) {
                    // Bar color: above half green, above a quarter yellow, else red. For 30 of 100
                    // hp, 3000 is at most 5000 and above 2500, so yellow.
                    int ratio = this.hp * 100;
                    int total = this.maxHp * 100;
                    if (ratio > total / 2 && ratio <= total) {
                        g.setColor(65280);
                    } else if (ratio <= total / 2 && ratio > total / 4) {
                        g.setColor(16776960);
                    } else {
                        g.setColor(16711680);
                    }

                    // The bar sits 5 pixels above the current tile's second bound.
                    final int barY = position.y - frames[this.typeIndex].getBounds(this.frame, this.frameIndex)[1] - 2 - 3;
                    // Filled width scales to 20 pixels, e.g. 30 of 100 hp fills 6; the outline is
                    // always the full 20.
                    g.fillRect(position.x - 10, barY, 20 * this.hp / this.maxHp, 2);
                    g.setColor(0);
                    g.drawRect(position.x - 10, barY, 20, 2);
                }

                if (this.frozen && !this.dead) {
                    // The frozen icon cycles three 18-pixel-wide cells with world.tickIndex.
                    GameUtils.drawRegion(g, position.x - 5, position.y - 13, faintImage, world.tickIndex % 3 * 18, 0, 18, 13, 20);
                }

                if (this.slowed && !this.dead && smokeAnim != null) {
                    // fireTick is shared by smoke and fire; the random term makes the two-tile
                    // flicker irregular.
                    ++this.fireTick;
                    smokeAnim.draw(g, 0, (this.fireTick + GameUtils.randomInt(0, 10)) % 2, position.x, position.y + 5);
                }

                if (this.onFire && !this.dead && fireAnim != null) {
                    ++this.fireTick;
                    fireAnim.draw(g, 0, (this.fireTick + GameUtils.randomInt(0, 10)) % 2, position.x, position.y + 5);
                }

            }
        }
    }

    /**
     * After a kill, draws the money icon and reward number rising 2 pixels per call, for 10 calls
     * (floatY 0 to 9).
     */
    public final void paintDamageTxt(final Graphics g) {
        if (this.dead && this.floatY < 10) {
            GameUtils.drawRegion(g, position.x, position.y - (this.floatY << 1), moneyImage, 0, 80, 7, 8, 20);
            GameUtils.drawNumber(g, moneyImage, this.reward + "", position.x + 7, position.y - (this.floatY << 1), 7, 8);
            ++this.floatY;
        }
    }

    /**
     * Loads frames for each spec's kind ahead of battle; kinds already loaded are skipped, so
     * repeated specs cost nothing.
     */
    public static void preloadFrames(SoldierConfig[] specs) {
        if (frames == null) {
            frames = new TileMap[MonsterType.count];
        }

        for (int i = 0; i < specs.length; ++i) {
            if (frames[specs[i].kind] == null) {
                MapLibrary.getInstance().loadFrames(specs[i].kind);
                frames[specs[i].kind] = new TileMap(true, specs[i].kind);
            }
        }

    }

    public static int identity(int v) {
        return v;
    }

    /**
     * Loads the shared animations lazily; each TileMap is built once and then kept for all
     * soldiers. Death animations depend on this.type, so a type's animation loads only when a
     * soldier of that type is first initialised. Any exception is printed and reported as false.
     */
    private boolean loadAssets(int typeIndex) {
        if (frames == null) {
            frames = new TileMap[MonsterType.count];
        }

        try {
            // Called on every init with the type index before its frames are loaded.
            MapSaveData.unlockStage(typeIndex);
            if (frames[typeIndex] == null) {
                MapLibrary.getInstance().loadFrames(typeIndex);
                frames[typeIndex] = new TileMap(true, typeIndex);
            }

            if (deadAnim == null && this.type == 0) {
                deadAnim = new TileMap("/soldier", "dead", true);
            }

            if (blastAnim == null && this.type == 1) {
                blastAnim = new TileMap("/missile", "baozha", true);
            }

            if (airDeadAnim == null && this.type == 2) {
                shadowImage = GameUtils.loadImage(shadowImage, "/planeshadowup.png");
                airDeadAnim = new TileMap("/missile", "airdead", true);
            }

            if (smokeAnim == null) {
                smokeAnim = new TileMap("/missile", "yanchanshen", true);
            }

            if (fireAnim == null) {
                fireAnim = new TileMap("/missile", "fire", true);
            }

            // These two images are passed in with their current value on every call.
            faintImage = GameUtils.loadImage(faintImage, "/b_faint.png");
            moneyImage = GameUtils.loadImage(moneyImage, "/add_money.png");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the direction is unchanged. Otherwise the animation row follows the
     * direction and the width and height are taken from the new row's bounds.
     */
    public final void setDirection(int dir) {
        if (direction != dir) {
            this.frame = dir;
            direction = dir;
            if (frames != null) {
                position.height = frames[this.typeIndex].computeBoundsAt(this.frame, this.frameIndex)[1];
                position.width = frames[this.typeIndex].computeBoundsAt(this.frame, this.frameIndex)[0];
            }

        }
    }

    /**
     * Moves the unit one update and returns true only when its tile matches one of the target tile
     * pairs. invalidY must be at least as long as invalidX, since it is read with the same index.
     * Time spent frozen or fainting is not turned into movement.
     */
    public final boolean advance(short[] map, int colCount, int rowCount, int[] invalidX, int[] invalidY) {
        // Keeping lastTime current while fainting stops the faint time being paid out as one big
        // step afterwards.
        if (this.dying) {
            Clock.getInstance();
            this.lastTime = System.currentTimeMillis();
            return false;
        } else {
            // Kind 2 units speed up once half of their spec has been killed.
            if (this.spec.kind == 2 && this.spec.remaining <= this.spec.total >> 1) {
                this.interval = this.slowInterval;
            }

            if (this.frozen) {
                // Type 3 units keep animating while frozen.
                if (this.type == 3) {
                    this.frameIndex = (this.frameIndex + 1) % frames[this.typeIndex].getTileCount(this.frame);
                }

                if (this.frozenUntil > world.tickIndex) {
                    return false;
                }

                this.frozen = false;
            }

            // The interval grows as 100 / (100 - percent), e.g. base 100 at 25 percent gives 133.
            // At 100 percent, where the division would fail, the unit freezes until slowUntil
            // instead.
            if (this.slowed) {
                if (this.slowPercent == 100) {
                    this.interval = this.baseInterval * 100;
                    this.frozen = true;
                    this.frozenUntil = this.slowUntil;
                } else if (this.slowPercent == 0) {
                    this.interval = this.baseInterval;
                } else {
                    this.interval = this.baseInterval * 100 / (100 - this.slowPercent);
                }

                // When the slow ends, the base interval comes back, which also undoes the kind 2
                // speed-up until the check at the top sets it again on the next call.
                if (this.slowUntil <= world.tickIndex) {
                    this.slowed = false;
                    this.interval = this.baseInterval;
                }
            }

            if (this.onFire && this.burnUntil <= world.tickIndex) {
                this.onFire = false;
            }

            // Linear search of the target tile pairs; a match ends movement for good.
            int tileX = this.tileX;
            int tileY = this.tileY;
            int[] invX = invalidX;
            int[] invY = invalidY;
            int loopCount = 0;

            boolean bool;
            while (true) {
                if (loopCount >= invX.length) {
                    bool = false;
                    break;
                }

                if (tileX == invX[loopCount] && tileY == invY[loopCount]) {
                    bool = true;
                    break;
                }

                ++loopCount;
            }

            if (bool) {
                this.reachedTarget = true;
                return true;
            } else {
                Clock.getInstance();
                long now = System.currentTimeMillis();
                // Example with interval 100: 250 ms elapsed gives 2 pixels and a remainder of 50;
                // another 250 ms gives 2 and brings the remainder to 100, so that step becomes 3
                // and the remainder resets to 0.
                int step = (int) ((now - this.lastTime) / this.interval);
                this.timeRemainder += (now - this.lastTime) % this.interval;
                if (this.timeRemainder >= this.interval) {
                    ++step;
                    this.timeRemainder = 0;
                }

                this.lastTime = now;

                // ground units trigger a ready mine on the cell they stand on
                int cellIndex = (position.y - world.scrollY) / BattleScreen.tileSize * world.mapWidth + (position.x - world.scrollX) / BattleScreen.tileSize;
                // The clamp keeps the lookup inside mineGrid even when the unit is off the map.
                cellIndex = cellIndex < 0 ? 0 : cellIndex;
                cellIndex = cellIndex >= world.mineGrid.length ? world.mineGrid.length - 1 : cellIndex;
                Mine cell;
                // Air units (type 2) never set off mines.
                if (this.type != 2) {
                    if (world.mineGrid[cellIndex] != null) {
                        cell = world.mineGrid[cellIndex];
                        if (cell.ready) {
                            int baseDamage = world.mineGrid[cellIndex].values[this.type];
                            // Damage is the mine's damage * value / 100, using the value for this
                            // soldier's type. The mine is then disarmed so it fires only once.
                            int damage = GameUtils.divide(world.mineGrid[cellIndex].damage * baseDamage, 100);
                            Attack bullet = Attack.create(world.mineGrid[cellIndex].source, this, damage);
                            world.bulletList.add(bullet);
                            world.mineGrid[cellIndex].ready = false;
                        }
                    }
                }

                // When a scheduled turn's delay has run out, the turn is applied even if the tile
                // has not changed.
                if (this.moveDelay > 0) {
                    long deadline = this.moveDeadline + this.moveDelay;
                    Clock.getInstance();
                    if (deadline <= System.currentTimeMillis()) {
                        this.setDirection(this.pendingDirection);
                        this.moveDelay = 0;
                        this.pendingDirection = 4;
                    }
                }

                // While a turn is pending the unit moves at two thirds speed, e.g. 3 pixels become
                // 2.
                if (this.pendingDirection != 4) {
                    step = step * 2 / 3;
                }

                // Caps each window at 20 pixels: the step becomes 20 minus what was already
                // counted. Example: 15 counted and a step of 8 gives 23, so the step is cut to 5
                // and the count restarts.
                this.accumulatedTime += step;
                if (this.accumulatedTime >= 20) {
                    step -= this.accumulatedTime - 20;
                    this.accumulatedTime = 0;
                }

                // Without frames loaded the unit neither animates nor moves.
                if (frames != null) {
                    int tileCount = frames[this.typeIndex].getTileCount(this.frame);
                    this.frameIndex = (this.frameIndex + 1) % tileCount;
                    int oldX = this.getX();
                    int oldY = this.getY();
                    // Directions are 0 up, 1 right, 2 down, 3 left in screen coordinates.
                    switch (direction) {
                        case 0:
                            this.setY(this.getY() - step);
                            break;
                        case 1:
                            this.setX(this.getX() + step);
                            break;
                        case 2:
                            this.setY(this.getY() + step);
                            break;
                        case 3:
                            this.setX(this.getX() - step);
                    }

                    // A pending turn also moves the unit the same step along the new direction, so
                    // it drifts diagonally during the delay.
                    switch (this.pendingDirection) {
                        case 0:
                            this.setY(this.getY() - step);
                            break;
                        case 1:
                            this.setX(this.getX() + step);
                            break;
                        case 2:
                            this.setY(this.getY() + step);
                            break;
                        case 3:
                            this.setX(this.getX() - step);
                    }

                    // a pending turn is applied once the unit would leave its tile
                    if (this.pendingDirection != 4) {
                        // Tile indices before and after the move, from the same scroll-relative
                        // formula as tileX.
                        int oldTileX = (oldX - world.scrollX) / BattleScreen.tileSize;
                        int oldTileY = (oldY - world.scrollY) / BattleScreen.tileSize;
                        int newTileX = (this.getX() - world.scrollX) / BattleScreen.tileSize;
                        int newTileY = (this.getY() - world.scrollY) / BattleScreen.tileSize;
                        // Crossing into a new tile with a turn pending undoes this update's move
                        // and applies the turn at once.
                        if (oldTileX != newTileX || oldTileY != newTileY) {
                            this.setX(oldX);
                            this.setY(oldY);
                            this.setDirection(this.pendingDirection);
                            this.moveDelay = 0;
                            this.pendingDirection = 4;
                        }
                    }
                }

                // Only a changed tile leads to route planning; when the tile is the same the call
                // ends here with false.
                int currentTileX = (this.getX() - world.scrollX) / BattleScreen.tileSize;
                int currentTileY = (this.getY() - world.scrollY) / BattleScreen.tileSize;
                if (currentTileX != this.tileX) {
                    this.tileX = currentTileX;
                } else {
                    if (currentTileY == this.tileY) {
                        return false;
                    }

                    this.tileY = currentTileY;
                }

                int dir;
                // Air units ignore the map and the scheduled-turn path: their direction changes at
                // once here, and the call returns.
                if (this.type == 2) {
                    // air units steer toward the first target tile via the map's middle row or column
                    int origDir = direction;
                    int targetCol = invalidX[0];
                    int targetRow = invalidY[0];

                    int newDir;
                    // The steering runs only on the map's middle row or column, or when in line
                    // with the target. In line and already moving along that line it keeps going;
                    // in line otherwise it turns straight toward the target.
                    if (this.tileX == colCount / 2 || this.tileY == rowCount / 2 || targetCol == this.tileX || targetRow == this.tileY) {
                        if (targetCol == this.tileX && (origDir == 2 || origDir == 0)) {
                            newDir = origDir;
                        } else if (targetRow == this.tileY && (origDir == 3 || origDir == 1)) {
                            newDir = origDir;
                        } else if (targetCol == this.tileX || targetRow == this.tileY) {
                            if (targetCol > this.tileX) {
                                newDir = 1;
                            } else if (targetCol < this.tileX) {
                                newDir = 3;
                            } else if (targetRow > this.tileY) {
                                newDir = 2;
                            } else {
                                newDir = 0;
                            }
                        } else if (targetCol != this.tileX && targetRow != this.tileY) {
                            // Off the target's line, a unit moving along the middle row or column
                            // keeps going, as it does when the target column is 0 or colCount.
                            if (rowCount / 2 == this.tileY && (origDir == 3 || origDir == 1)) {
                                newDir = origDir;
                            } else if (colCount / 2 == this.tileX && (origDir == 0 || origDir == 2)) {
                                newDir = origDir;
                            } else if (targetCol == colCount || targetCol == 0) {
                                newDir = origDir;
                            } else {
                                // Otherwise it turns a quarter: +1 is clockwise, +3
                                // counterclockwise. Example: heading down (2) on the middle row
                                // with the target to the right gives (2 + 3) % 4 = 1, right.
                                if (rowCount / 2 == this.tileY) {
                                    if (targetCol > this.tileX) {
                                        origDir = (origDir + 3) % 4;
                                    } else {
                                        origDir = (origDir + 1) % 4;
                                    }
                                } else if (colCount / 2 == this.tileX) {
                                    if (targetRow > this.tileY) {
                                        origDir = (origDir + 1) % 4;
                                    } else {
                                        origDir = (origDir + 3) % 4;
                                    }
                                }

                                newDir = origDir;
                            }
                        } else {
                            newDir = origDir;
                        }
                    } else {
                        newDir = origDir;
                    }

                    this.setDirection(newDir);
                    return false;
                }

                // Ground units probe the current direction, then one clockwise, then one
                // counterclockwise, and never reverse. A neighbour counts as open when the low 4
                // bits of its map value equal 1; positions off the map are read as 1, so they
                // count as open. If all three are blocked, dir returns to the current direction
                // after the third step and no turn is made.
                if (this.pendingDirection == 4) {
                    dir = direction;

                    for (int dirTry = 0; dirTry < 3; ++dirTry) {
                        int nx = this.tileX;
                        int ny = this.tileY;
                        if (dir == 0) {
                            --ny;
                        } else if (dir == 2) {
                            ++ny;
                        } else if (dir == 3) {
                            --nx;
                        } else if (dir == 1) {
                            ++nx;
                        }

                        short tile;
                        if (nx < 0 || nx >= colCount || ny * colCount + nx >= map.length) {
                            tile = 1;
                        } else if (ny * colCount + nx < colCount * rowCount && ny * colCount + nx >= 0) {
                            tile = map[ny * colCount + nx];
                        } else {
                            tile = 1;
                        }

                        int tileType = tile & 15;
                        if (tileType == 1) {
                            break;
                        }

                        // The first and third failures add 1 and the second adds 2, so the probe
                        // order is d, d+1 and d+3.
                        if (dirTry == 0 || dirTry != 1) {
                            dir = (dir + 1) % 4;
                        } else {
                            dir = (dir + 2) % 4;
                        }
                    }

                    // A turn is not applied at once. It is scheduled after interval × (random
                    // value + tileSize / 2) ms, where the random value is below tileSize / 2. For
                    // example, tileSize 16 and interval 100 give 800 to 1500 ms.
                    if (dir != direction) {
                        int randVal = Math.abs(new Random().nextInt()) % BattleScreen.tileSize / 2;
                        this.moveDelay = this.interval * (randVal + BattleScreen.tileSize / 2);
                        // A delay of 0 would read as no turn scheduled, so it is raised to 1.
                        if (this.moveDelay == 0) {
                            this.moveDelay = 1;
                        }

                        Clock.getInstance();
                        this.moveDeadline = Clock.currentTime();
                        this.pendingDirection = dir;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Plays the commander's faint on row 1 of the dead animation, each tile shown for 4 calls and
     * looping. After faintDuration calls it ends dying and sets finished, so the faint never
     * happens again.
     */
    private void drawRevive(Graphics g) {
        if (this.isCommander && this.dying && !this.finished) {
            ++this.animTick;
            this.animTick = this.animTick > (deadAnim.getTileCount(1) - 1) << 2 ? 0 : this.animTick;
            deadAnim.draw(g, 1, this.animTick >> 2, position.x, position.y + 5);
            ++this.faintCounter;
            if (this.faintCounter >= this.faintDuration) {
                this.faintCounter = 0;
                this.dying = false;
                this.finished = true;
            }

        }
    }

    /**
     * Hits on a dead soldier are ignored. A fatal hit clamps hp at 0, pays the reward and updates
     * stage and spec progress. A hit it survives may start the commander faint and the tower's
     * burn, slow or freeze effect; without a tower a surviving hit only lowers hp.
     */
    public final void takeDamage(final int damage, final Tower tower) {
        if (!this.dead) {
            this.hp -= damage;
            if (this.hp <= 0) {
                this.hp = 0;
                this.dead = true;
                // Dead units face direction 0 so the death animation always uses that heading.
                direction = 0;
                // The selected tactic's kill hook runs before the reward is scaled.
                final Tactic card = world.tactics[world.selectedCard];
                if (card instanceof RewardTactic) {
                    ((RewardTactic) card).onKill(this);
                }

                // Money is capped at 9999, e.g. 9990 plus a reward of 20 gives 9999.
                this.reward = this.reward * this.rewardPercent / 100;
                world.money += this.reward;
                if (world.money >= 9999) {
                    world.money = 9999;
                }

                // Starts the floating reward in paintDamageTxt.
                this.floatY = 0;
                // In some stages, killing a unit with a given spec id marks a waveCleared slot and
                // opens that task panel; stage 3 and stages above 8 have no such unit.
                switch (world.stageId) {
                    case 0:
                        if (this.spec.id == 11) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                        break;
                    case 1:
                        if (this.spec.id == 7) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                        break;
                    case 2:
                        if (this.spec.id == 11) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                        break;
                    case 4:
                        if (this.spec.id == 24) {
                            world.waveCleared[1] = true;
                            world.showTaskPanel(1);
                        }
                        break;
                    case 5:
                        if (this.spec.id == 14) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                        break;
                    case 6:
                        if (this.spec.id == 10) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                        break;
                    case 7:
                        if (this.spec.id == 24) {
                            world.waveCleared[1] = true;
                            world.showTaskPanel(1);
                        }
                        break;
                    case 8:
                        if (this.spec.id == 19) {
                            world.waveCleared[0] = true;
                            world.showTaskPanel(0);
                        }
                }

                // remaining is shared by every soldier built from this spec. The red border shows
                // from half remaining onward and goes at zero.
                --this.spec.remaining;
                // Run on every kill, so the border is switched on again while remaining stays
                // between zero and half.
                if (this.spec.kind == 2 && this.spec.remaining <= this.spec.total >> 1) {
                    world.setAlertBorder(true);
                }

                if (this.spec.kind == 2 && this.spec.remaining == 0) {
                    world.setAlertBorder(false);
                }

            } else if (tower != null) {
                // A commander at or below half hp rolls on each tower hit until its one faint has
                // played; hits without a tower never trigger it.
                int randomChance = 0;
                if (this.isCommander && !this.finished && this.hp <= this.triggerHp) {
                    randomChance = GameUtils.randomInt(0, 100);
                    if (randomChance < this.triggerChance) {
                        this.dying = true;
                    }
                }

                // Tower types 5 and 6 try to freeze, type 3 ignites and type 8 slows; any other
                // tower does only damage.
                if (tower.towerType != 5 && tower.towerType != 6) {
                    if (tower.towerType == 3) {
                        // An ongoing burn is not refreshed by further hits.
                        if (this.onFire) {
                            return;
                        }

                        this.onFire = true;
                        // Example: maxHp 400 gives burnTicks 20, and an effect time of 3 lasts 30
                        // ticks past the current world.tickIndex.
                        this.burnTicks = this.maxHp / 20;
                        this.burnUntil = world.tickIndex + tower.chosenData.table[FrameData.EFFECT_TIME][tower.level] * 10;
                        final String burnMessage = "火焰缠身。持续时间：" + tower.chosenData.table[FrameData.EFFECT_TIME][tower.level];
                    } else if (tower.towerType == 8) {
                        // Each type 8 hit overwrites the slow percent and restarts its duration;
                        // at 100 percent the unit freezes instead and slowed stays as it was.
                        this.slowPercent = tower.chosenData.table[FrameData.SLOW_PERCENT][tower.level];
                        if (this.slowPercent == 100) {
                            this.frozen = true;
                            this.frozenUntil = world.tickIndex + tower.chosenData.table[FrameData.EFFECT_TIME][tower.level] * 10;
                            return;
                        }

                        this.slowed = true;
                        this.slowUntil = world.tickIndex + tower.chosenData.table[FrameData.EFFECT_TIME][tower.level] * 10;
                    }

                } else {
                    // A freeze in progress is not extended or re-rolled.
                    if (this.frozen) {
                        return;
                    }

                    // The roll is 0 to 99, so a FREEZE_CHANCE of 30 freezes on 30 of 100 values.
                    randomChance = Math.abs(random.nextInt()) % 100;
                    if (randomChance < tower.chosenData.table[FrameData.FREEZE_CHANCE][tower.level]) {
                        this.frozen = true;
                        this.frozenUntil = world.tickIndex + tower.chosenData.table[FrameData.EFFECT_TIME][tower.level] * 10;
                    }
                }
            }
        }
    }
}
