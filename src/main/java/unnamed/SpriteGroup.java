/*
 * Holds a list of map sprites with an optional selection cursor and paints them in depth order.
 * When drawing, nested groups are flattened into one list and sorted by y, so sprites lower on the
 * map paint over those above. The sorted sprites are then drawn in layered passes chosen by the
 * draw type and id. add, remove, select and clear keep the cursor either at an index in the list
 * or at -1 for no selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup extends MapSprite {
    public ObjectList items;
    public int cursor = -1;
    private boolean sort = true;

    public SpriteGroup() {
        this(50);
    }

    public SpriteGroup(int capacity) {
        this.items = new ObjectList(capacity);
    }

    public final int size() {
        return this.items.count;
    }

    public final MapSprite get(int i) {
        // An index at or past the count gives null instead of failing, so get(0) on an empty group
        // returns null.
        return i >= this.items.count ? null : (MapSprite) this.items.get(i);
    }

    public final void draw(Graphics g) {
    }

    public final void draw(Graphics g, int type, int id) {
        if (sort) {
            // Builds a fresh flat snapshot on every draw, so nested groups and newly added sprites
            // are always included in the sort.
            ObjectList list1 = new ObjectList(50);
            flatten(list1);
            Object[] objects = new Object[list1.count];
            System.arraycopy(list1.elements, 0, objects, 0, list1.count);
            MapSprite[] sorted = null;
            if (objects.length != 0) {
                sorted = new MapSprite[objects.length];
                System.arraycopy(objects, 0, sorted, 0, sorted.length);
                // After this call the array is ordered by ascending position.y.
                quickSort(sorted, 0, list1.count - 1);
            }
            if (sorted == null || sorted.length == 0) {
                return;
            }
            if (type == 1) {
                // Type 1 draws only soldiers of type 3, and only when id is 0 or 6. Every other
                // sprite is skipped.
                for (int i = 0; i < sorted.length; i++) {
                    if (!(sorted[i] instanceof Soldier) || (id != 0) && (id != 6) ||
                            ((Soldier) sorted[i]).type != 3) {
                        continue;
                    }
                    sorted[i].draw(g);
                }
                return;
            } else if (type == 2) {
                // Type 2 paints in three layers. Dead soldiers go first, so they lie under
                // everything else.
                for (int j = 0; j < sorted.length; j++) {
                    if (sorted[j] instanceof Soldier && ((Soldier) sorted[j]).dead) {
                        sorted[j].draw(g);
                    }
                }

                for (int k = 0; k < sorted.length; k++) {
                    try {
                        // Sprites that are not soldiers are drawn here, and type 2 soldiers are
                        // held back for the last pass.
                        if (!(sorted[k] instanceof Soldier)) {
                            sorted[k].draw(g);
                            continue;
                        }
                        if (((Soldier) sorted[k]).type == 2) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Dead soldiers were already drawn in the first pass, so only their damage
                        // text is added here. With id 0 or 6, type 3 soldiers likewise get only
                        // their text.
                        if (((Soldier) sorted[k]).dead) {
                            sorted[k].paintDamageTxt(g);
                            continue;
                        }
                        if ((id == 0) || (id == 6)) {
                            if (((Soldier) sorted[k]).type == 3) {
                                sorted[k].paintDamageTxt(g);
                                continue;
                            }
                        }
                    } catch (Exception e) {
                    }
                    sorted[k].draw(g);
                    sorted[k].paintDamageTxt(g);
                }

                // Type 2 soldiers are painted last, so they appear on top of every other sprite.
                for (int l = 0; l < sorted.length; l++) {
                    if (sorted[l] instanceof Soldier &&
                            ((Soldier) sorted[l]).type == 2) {
                        sorted[l].draw(g);
                        sorted[l].paintDamageTxt(g);
                    }
                }

            }
        }
    }

    public final void add(MapSprite baseedit) {
        if (baseedit == null) {
            return;
        }
        items.add(baseedit);
    }

    public final void remove(Object obj) {
        if (obj == null) {
            return;
        }
        ObjectList pool = this.items;
        int index = -1;
        for (int i = 0; i < pool.count; i++) {
            // Matches by reference, not by equals.
            if (pool.elements[i] == obj) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        // 后面的元素前移一位
        for (int i = index + 1; i < pool.count; i++) {
            pool.elements[i - 1] = pool.elements[i];
        }
        pool.count--;
        // Keeps the cursor on the same item when an earlier element is removed. For example, with
        // cursor 3, removing index 1 moves the cursor to 2.
        if (index < this.cursor) {
            this.cursor--;
        }
    }

    public final void clear() {
        this.items.clear();
        this.cursor = -1;
    }

    public final void update(int i, int i1) {
        for (int j = 0; j < size(); j++) {
            get(j).update(i, i1);
        }
    }

    public final MapSprite getSelection() {
        if ((this.cursor != -1) && (this.cursor < this.items.count)) {
            return (MapSprite) this.items.get(this.cursor);
        }

        // A cursor left beyond the list is reset here, so later calls see no selection.
        this.cursor = -1;
        return null;
    }

    public final void deselect() {
        this.cursor = -1;
    }

    public final void select(MapSprite baseedit) {
        if (baseedit == null) {
            this.cursor = -1;
            return;
        }

        this.cursor = this.items.indexOf(baseedit);
    }

    private void flatten(ObjectList list) {
        // Recurses through nested groups, so the list holds only leaf sprites.
        for (int i = 0; i < size(); i++) {
            if ((get(i)) instanceof SpriteGroup) {
                ((SpriteGroup) get(i)).flatten(list);
            } else {
                list.add(get(i));
            }
        }

    }

    /**
     * Sorts in place by position.y using a partition around the middle element. Sprites with equal
     * y may swap places, so their relative order is not kept.
     */
    private void quickSort(MapSprite[] array, int low, int high) {
        int i = low;
        int j = high;
        MapSprite pivot = array[((low + high) / 2)];
        while (true) {
            while (array[i].position.y < pivot.position.y && i < high) {
                i++;
            }
            while (array[j].position.y > pivot.position.y && j > low) {
                j--;
            }
            if (i <= j) {
                MapSprite temp = array[i];
                array[i] = array[j];
                array[j] = temp;
                i++;
                j--;
            }
            if (i > j) {
                if (low < j) {
                    quickSort(array, low, j);
                }
                if (high > i) {
                    quickSort(array, i, high);
                }
                return;
            }
        }
    }
}
