/*
 * Runs one defensive tower on the battle map: targeting, firing and upgrades. The constructor
 * takes base stats from the chosen FrameData table and adds the bonuses from the saved upgrade
 * counts. In each tick, scan prunes and refills the target group, and fire then spends the
 * cooldown on attacks, mine laying or, for type 7, holding enemies. startEntering begins a paid
 * upgrade, which updateTower advances call by call until the level rises. draw paints the tower,
 * its level badge and the upgrade animation, and sell refunds half of everything spent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends MapSprite {
    public static TileMap[] frames;
    public int towerType;
    public int level;
    public int damage;
    public int range;
    private static BattleScreen battleScreen;
    private int tileX;
    private int tileY;
    private int attackTick;
    private int spriteFrame;
    private int frameIndex;                        //TileMap帧号
    private long lastAttackTime;
    private int fireInterval;
    private SpriteGroup targets;
    public boolean isEntering;
    private long beginMillisecond;
    private int flameFrameIndex;
    private int progress;
    private static Image levelImage;
    public FrameData chosenData;
    private boolean laysMines = false;
    private int towerTileId;
    /**
     * Number of updateTower calls an upgrade takes from each level. Going from level 0 to 1 takes
     * 3 calls.
     */
    private static int entering[];
    private static TileMap missileTile;
    private static TileMap towerTile;

    public Tower(BattleScreen screen, Rect point, FrameData frameData) {
        super(point);
        new ObjectList();
        battleScreen = screen;
        chosenData = frameData;
        if (frames == null) {
            // The frame sets are shared by all towers and loaded once, by the first tower built.
            screen.loadTowerFrames();
        }
        tileY = (point.y - battleScreen.scrollY) / BattleScreen.tileSize;
        tileX = (point.x - battleScreen.scrollX) / BattleScreen.tileSize;
        towerType = frameData.typeId;
        if (towerType == 6 || towerType == 5) {
            laysMines = true;
        } else {
            laysMines = false;
        }
        damage = frameData.table[0][0];
        // Each saved upgrade count is capped at 4 before indexing attackBonusTable, so counts
        // above 4 give the same bonus as 4.
        int i = MapSaveData.getMapCounts()[0];
        if (i > 4) {
            i = 4;
        }
        damage = GameUtils.addBonus(damage, UpgradeScreen.attackBonusTable[i]);
        // The table stores the interval in tenths of a second, so a value of 5 gives 500 ms
        // between shots.
        fireInterval = frameData.table[FrameData.FIRE_INTERVAL][0] * 100;
        i = MapSaveData.getMapCounts()[1];
        if (i > 4) {
            i = 4;
        }
        fireInterval = GameUtils.addBonus(fireInterval, -UpgradeScreen.attackBonusTable[i]);
        range = frameData.table[FrameData.RANGE][0];
        i = MapSaveData.getMapCounts()[2];
        if (i > 4) {
            i = 4;
        }
        range = GameUtils.addBonus(range, UpgradeScreen.attackBonusTable[i]);
        this.direction = 1;
        spriteFrame = getWorkingFrame(direction, attackTick);
        // 最大目标数取最高等级的值
        int[] targetCounts = frameData.table[FrameData.TARGETS];
        // The group is sized for the largest target count of any level, so it never needs to grow
        // after an upgrade.
        targets = new SpriteGroup(targetCounts[targetCounts.length - 1]);
        loadResources();
    }

    public final void draw(Graphics g) {
        if (frames == null) {
            return;
        }
        // Skips drawing when the tower lies outside a 240 x 320 view widened by the current
        // translation.
        if (position.x + position.width <= 0 ||
                position.x > 240 + Math.abs(g.getTranslateX()) ||
                position.y + position.height <= 0 ||
                position.y > 320 + Math.abs(g.getTranslateY())) {
            return;
        }
        if (towerType == 7) {
            flameFrameIndex++;
            if (flameFrameIndex >= frames[this.towerType].getTileCount(1)) {
                flameFrameIndex = 0;
            }
        }
        towerTileId++;
        if (towerTileId >= towerTile.getTileCount(0)) {
            towerTileId = 0;
        }
        // On a seat tile, towers other than types 3 and 6 draw the seat first and are raised by
        // half a tile to stand on it.
        if (towerType != 3 && towerType != 6 && battleScreen.isSeatTileAt(position.x, position.y)) {
            towerTile.draw(g, 0, towerTileId, position.x, position.y - (BattleScreen.tileSize >> 1));
            frames[this.towerType].draw(g, spriteFrame, flameFrameIndex, position.x, position.y - (BattleScreen.tileSize >> 1));
        } else {
            frames[this.towerType].draw(g, spriteFrame, flameFrameIndex, position.x, position.y);
        }

        // levelImage is a strip of 7 px high badges, and the row at 7 * level is the badge for
        // this level.
        GameUtils.drawRegion(g, position.x - 2 + (position.width >> 1), position.y - 3 + (position.height >> 1), levelImage, 0, 7 * level, 10, 7, 0x28);       //塔等级
        if (isEntering) {
            missileTile.draw(g, 0, this.frameIndex, this.position.x, this.position.y + 3);       //升级动画

            // Spreads the animation over the upgrade: with entering[0] = 3 and a 6 tile animation,
            // each frame lasts 1000 * 3 / 6 = 500 ms. The frame index then stays on the last tile.
            long i = 1000 * entering[this.level] / missileTile.getTileCount(0);
            Clock.update();
            long time1 = System.currentTimeMillis();
            if (time1 - this.beginMillisecond >= i) {
                beginMillisecond = time1;
                frameIndex++;
                frameIndex = this.frameIndex >= missileTile.getTileCount(0) - 1 ? missileTile.getTileCount(0) - 1 : this.frameIndex;
            }
            g.setColor(0x00ff00);
            // The bar is 24 px at full progress.
            g.fillRect(position.x - 12, position.y + 10, 24 * this.progress / entering[level],
                    2);
            g.setColor(0);
            g.drawRect(position.x - 12, position.y + 10, 24, 2);
        }

    }

    /**
     * Called from every constructor, so the shared images are reloaded each time a tower is built.
     */
    private static boolean loadResources() {
        try {
            levelImage = GameUtils.loadImage(levelImage, "/level.png");
            missileTile = new TileMap("/missile", "towercreate", true);
            towerTile = new TileMap("/tower", "towerseat", true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void releaseResources() {
        levelImage = null;
        if (missileTile != null) {
            missileTile.release();
            missileTile = null;
        }
        if (towerTile != null) {
            towerTile.release();
            towerTile = null;
        }

    }

    public final void updateTime(long lag) {
        // Moving lastAttackTime forward by lag delays the next shot by that much, since fire
        // compares lastAttackTime plus fireInterval against the clock.
        lastAttackTime += lag;
    }

    public final void fire() {
        // A tower that is upgrading neither fires nor prunes its targets.
        if (this.isEntering) {
            return;
        }
        for (int j = 0; j < this.targets.items.count; j++) {
            Soldier enemy;
            if (((enemy =
                    (Soldier) this.targets.get(j)) == null) || enemy.dead || isTooFarAway(enemy) ||
                    enemy.reachedTarget || enemy.dying || !enemy.isActive()) {
                // remove shifts later items down, so j is decremented to re-examine the item that
                // moved into this slot.
                this.targets.remove(enemy);
                j--;
                if (towerType == 7 && enemy != null && enemy.canCloak) {
                    enemy.cloaked = true;
                }
            }
        }

        // Type 7 only holds enemies and never fires here. Released enemies that can cloak cloak
        // again, and held ones stay uncloaked.
        if (towerType == 7) {
            Object obj = null;
            for (int k = 0; k < this.targets.items.count; k++) {
                Soldier heldEnemy;
                if ((heldEnemy = (Soldier) this.targets.get(k)).canCloak) {
                    heldEnemy.cloaked = false;
                }
            }

            return;
        }
        Soldier firstEnemy;
        if (((firstEnemy = (Soldier) this.targets.get(0)) == null) || firstEnemy.dead ||
                isTooFarAway(firstEnemy) || firstEnemy.reachedTarget || !firstEnemy.isActive()) {
            // No valid first target: return to the idle frame. Mine towers still go on, since
            // they lay mines over everything in range.
            this.attackTick = 0;
            spriteFrame = getWorkingFrame(direction, attackTick);
            if (towerType != 7) {
                this.flameFrameIndex = 0;
            }
            if (!laysMines) {
                return;
            }
        }
        // While the cooldown runs, the tower only advances its idle or recoil animation. Once the
        // last tile is reached, the tick resets to idle.
        long nextAttackTime = lastAttackTime + this.fireInterval;
        Clock.update();
        if (nextAttackTime > System.currentTimeMillis()) {
            spriteFrame = getWorkingFrame(direction, attackTick);
            this.flameFrameIndex++;
            if (this.flameFrameIndex >= frames[towerType].getTileCount(spriteFrame)) {
                this.flameFrameIndex %= frames[towerType].getTileCount(spriteFrame);
                this.attackTick = 0;
            }
            return;
        }
        Clock.update();
        lastAttackTime = System.currentTimeMillis();
        if (laysMines) {
            // The radius is passed in tiles. For example, a range of 48 on 16 px tiles marks 3
            // tiles around the tower.
            battleScreen.markTileArea(this, tileX, tileY, range / BattleScreen.tileSize);
            return;
        }
        for (int i1 = 0; i1 < this.targets.items.count; i1++) {
            Soldier target = (Soldier) this.targets.get(i1);
            int j1 = chosenData.values[target.type];
            // Every held target gets its own attack, scaled by the rate for its type. Damage 40 at
            // rate 150 gives 60.
            Attack attack = Attack.create(this, target, GameUtils.divide(damage * j1, 100));
            battleScreen.bulletList.add(attack);
        }

        attackTick = 1;
        spriteFrame = getWorkingFrame(direction, attackTick);
        this.flameFrameIndex++;
        if (this.flameFrameIndex >= frames[towerType].getTileCount(spriteFrame)) {
            this.flameFrameIndex %= frames[towerType].getTileCount(spriteFrame);
            this.attackTick = 0;
        }
    }

    public final void applyDamage(Soldier target, int damageRadius) {
        // Compares squared distances, so no square root is needed. With a radius of 20, an enemy
        // at offset (12, 16) has a squared distance of 400 and is hit.
        int radius2 = damageRadius * damageRadius;
        for (int i = 0; i < battleScreen.enemyList.items.count; i++) {
            Soldier nearTarget;
            // The main target is skipped, so only the enemies around it take this splash damage.
            if ((nearTarget = (Soldier) battleScreen.enemyList.get(i)) != target) {
                int distance2 =
                        (nearTarget.position.x - target.position.x) *
                        (nearTarget.position.x - target.position.x) + (nearTarget.position.y - target.position.y) *
                        (nearTarget.position.y - target.position.y);
                if (distance2 <= radius2) {
                    int damageRate = this.chosenData.values[nearTarget.type];
                    if (damageRate != 0) {
                        nearTarget.takeDamage(damage * damageRate / 100, this);
                    }
                }
            }
        }

    }

    private boolean isTooFarAway(Soldier enemy) {
        // The test is on squared distance, so an enemy exactly at the range boundary still counts
        // as in range.
        return (enemy.position.x - position.x) * (enemy.position.x - position.x) +
                (enemy.position.y - position.y) * (enemy.position.y - position.y) > range * range;
    }

    /**
     * Adds eligible enemies up to this level's target count.
     */
    private void findNewTarget() {
        // Stops when the level's target count is reached or when every enemy on the map is already
        // held. Types 5 and 7 accept enemies with a zero damage rate, and types 4 and 7 also see
        // cloaked enemies.
        int k = this.chosenData.table[FrameData.TARGETS][level];
        for (int j = 0; j < battleScreen.enemyList.items.count; j++) {
            Soldier candidate = (Soldier) battleScreen.enemyList.get(j);
            if (!isTooFarAway(candidate) &&
                    (this.chosenData.values[candidate.type] != 0 || towerType == 5 || towerType == 7) &&
                    (!candidate.cloaked || towerType == 7 || towerType == 4)) {
                if (this.targets.items.indexOf(candidate) == -1) {
                    this.targets.add(candidate);
                }
                if (this.targets.items.count >= k) {
                    return;
                }
                if (this.targets.items.count >= battleScreen.enemyList.items.count) {
                    return;
                }
            }
        }

    }

    //寻找Towers.targets并将其设置为敌人
    public final void scan() {
        // Drops targets that are dead, out of range, finished, inactive, or cloaked for towers
        // that cannot see them. i is decremented because remove shifts the list.
        for (int i = 0; i < targets.items.count; i++) {
            Soldier enemy = (Soldier) targets.get(i);
            if (enemy == null || enemy.dead || isTooFarAway(enemy) || enemy.reachedTarget ||
                    enemy.dying || !enemy.isActive()) {
                targets.remove(enemy);
                i--;
            } else if (enemy.cloaked && towerType != 4 && towerType != 7) {
                targets.remove(enemy);
                i--;
            }
        }

        // Returns null when every target was pruned, because SpriteGroup.get gives null past the
        // count.
        Soldier firstTarget = (Soldier) targets.get(0);
        int k = chosenData.table[FrameData.TARGETS][level];
        if (firstTarget != null && !firstTarget.dead && !firstTarget.reachedTarget && !isTooFarAway
                (firstTarget)) {
            // Turning is limited to every fourth tick of the battle screen.
            if (battleScreen.tickIndex % 4 == 0) {
                faceTarget(firstTarget);
            }
            if (k <= targets.items.count) {
                return;
            }
            if (this.targets.items.count >= battleScreen.enemyList.items.count) {
                return;
            }
            findNewTarget();
            return;
        }
        // Picks the nearest eligible enemy. The starting bound of 90000 means an enemy 300 px or
        // more away is never chosen.
        int distanceFromBuilding = 90000;
        Soldier newEnemy = null;
        for (int j = 0; j < battleScreen.enemyList.items.count; j++) {
            Soldier candidate = (Soldier) battleScreen.enemyList.get(j);
            if (isTooFarAway(candidate) || candidate.dead ||
                    towerType != 7 && candidate.cloaked && towerType != 4) {
                continue;
            }
            if (chosenData.values[candidate.type] == 0 && towerType != 5 && towerType != 7) {
                continue;
            }
            int distance2 =
                    (candidate.position.x - position.x) * (candidate.position.x - position.x) + (candidate.position.y - position.y) * (candidate.position.y - position.y);
            if (distanceFromBuilding > distance2) {
                newEnemy = candidate;
                distanceFromBuilding = distance2;
            }
        }

        if (newEnemy == null) {
            return;
        }
        //设置一个目标
        this.targets.add(newEnemy);
        faceTarget((Soldier) this.targets.get(0));
        findNewTarget();
    }

    private void faceTarget(Soldier enemy) {
        // Towers whose data has flags 1 keep a fixed orientation.
        if (chosenData.flags == 1) {
            return;
        }
        if (enemy == null) {
            return;
        }
        int i = this.position.x - enemy.position.x;
        int j = this.position.y - enemy.position.y;
        // Faces along the larger axis: 0 is up, 2 is down, 3 is left and 1 is right. For a tower
        // at (100,100) and an enemy at (60,90), the offsets 40 and 10 give direction 3.
        if (Math.abs(i) < Math.abs(j)) {
            if (j > 0) {
                this.direction = 0;
            } else {
                this.direction = 2;
            }
        } else if (i > 0) {
            this.direction = 3;
        } else {
            this.direction = 1;
        }
        this.spriteFrame = getWorkingFrame(this.direction, attackTick);
    }

    /**
     * Returns the tile map row. Most towers have two rows per direction, idle and firing, so
     * direction 3 while firing uses row 7. Mine towers ignore the direction, and type 7 always
     * uses row 1.
     */
    private int getWorkingFrame(int direction, int tick) {
        if (towerType == 7) {
            return 1;
        }
        if (towerType == 5 || towerType == 6) {
            return tick;
        } else {
            return (direction << 1) + tick;
        }
    }

    public final void updateTower() {
        if (!isEntering) {
            return;
        }
        this.progress++;
        // The new stats come from the next column of the table. The bonus is 2 per saved upgrade,
        // up to 8. For example, a count of 2 gives j = 1 and a bonus of 4, and a count of 0 gives
        // no bonus.
        if (progress >= entering[this.level]) {
            isEntering = false;
            this.level++;
            this.damage = chosenData.table[0][this.level];
            int j = MapSaveData.getMapCounts()[0] - 1;
            if (j > 3) {
                j = 3;
            }
            this.damage = GameUtils.addBonus(this.damage, (j + 1) << 1);
            // A zero interval in the table keeps the current fire interval.
            if (chosenData.table[FrameData.FIRE_INTERVAL][this.level] != 0) {
                this.fireInterval = chosenData.table[FrameData.FIRE_INTERVAL][this.level] * 100;
                j = MapSaveData.getMapCounts()[1] - 1;
                if (j > 3) {
                    j = 3;
                }
                this.fireInterval = GameUtils.addBonus(this.fireInterval, -(j + 1) << 1);
            }
            this.range = chosenData.table[FrameData.RANGE][this.level];
            j = MapSaveData.getMapCounts()[2] - 1;
            if (j > 3) {
                j = 3;
            }
            this.range = GameUtils.addBonus(this.range, (j + 1) << 1);
            // Selects the tower under the cursor again, so the selection reflects the upgraded
            // tower.
            Tower newtower = battleScreen.findTowerAt(battleScreen.cursorX, battleScreen.cursorY);
            battleScreen.towerList.select(newtower);
        }
    }

    public final void startEntering() {
        frameIndex = 0;
        isEntering = true;
        this.progress = 0;
        // The cost comes from the next level's column and is taken from the money at the start of
        // the upgrade, not at its end.
        int i = chosenData.table[FrameData.COST][this.level + 1];
        battleScreen.money -= i;
        String s =
                "炮塔升级 \n 等级 " + this.level + " to " + (this.level + 1) + "\n 攻击 " + chosenData.table[0][this.level] +
                " to " +
                chosenData.table[0][this.level + 1] + "\n 花钱：" + i;
        Clock.update();
        beginMillisecond = System.currentTimeMillis();
    }

    public final void sell() {
        //卖掉炮塔，得到炮塔的价钱
        int i = 0;
        // Sums the cost of every level reached. For costs 100 and 80 at level 1, the refund is 180
        // / 2 = 90.
        for (int j = 0; j <= this.level; j++) {
            i += chosenData.table[FrameData.COST][j];
        }
        battleScreen.money += GameUtils.divide(i, 2);
        battleScreen.towerList.remove(this);
        String s = "卖堡成功，得钱：" + i / 2;
    }

    static {
        Bootstrap.init();
        entering = new int[] {
                3, 4, 5, 6, 7
        };
    }
}
