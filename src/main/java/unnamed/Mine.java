/*
 * Takes a snapshot of a tower through copyFrom: its chosen stat values, its damage and a mode set
 * by tower type, plus a reference back to the tower. ready marks that at least one copy has been
 * made.
 */
package unnamed;

/**
 * 单位属性快照.
 */
public final class Mine {

    public boolean ready = false;
    int[] values;
    int damage;
    Tower source;
    public byte mode;

    /**
     * 复制属性.
     * @param tower 源塔
     */
    public final void copyFrom(Tower tower) {
        this.source = tower;
        // Sized by the first tower copied. A later tower with fewer stats makes arraycopy throw,
        // and one with more is truncated.
        if (this.values == null) {
            this.values = new int[tower.chosenData.values.length];
        }
        // Because the values are copied, later changes to the tower's array leave this snapshot
        // unchanged.
        System.arraycopy(tower.chosenData.values, 0, this.values, 0, this.values.length);
        this.damage = tower.damage;
        // Tower types other than 5 and 6 keep mode from the previous copy.
        if (tower.towerType == 6) {
            this.mode = 0;
        }
        if (tower.towerType == 5) {
            this.mode = 1;
        }
        this.ready = true;
    }
}
