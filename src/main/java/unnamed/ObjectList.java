/*
 * Stores objects in a plain array with a manual count that callers may read directly. Because add
 * writes only at count and clear nulls the slots it empties, slots past count stay null.
 */
package unnamed;

/**
 * A growable array: elements holds count items, and a full array grows by growBy slots.
 */
public final class ObjectList {
    public Object[] elements;
    public int count;
    private int growBy;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        this(capacity, capacity);
    }

    public ObjectList(int capacity, int growBy) {
        this.elements = new Object[capacity];
        // A growth step of 0 or less becomes 1, so ObjectList(0) starts empty and grows one slot
        // per add.
        this.growBy = growBy > 0 ? growBy : 1;
    }

    public final void add(Object item) {
        if (this.count == this.elements.length) {
            Object[] grown = new Object[this.elements.length + this.growBy];
            System.arraycopy(this.elements, 0, grown, 0, this.count);
            this.elements = grown;
        }
        this.elements[this.count++] = item;
    }

    public final Object get(int index) {
        // There is no check against count: an index from count up to the capacity returns null.
        return this.elements[index];
    }

    /** The index of item, or -1. */
    public final int indexOf(Object item) {
        for (int i = 0; i < this.count; i++) {
            // Compares by identity, not by equals.
            if (this.elements[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public final void clear() {
        for (int i = 0; i < this.count; i++) {
            // Nulling the slots drops the references so cleared items can be collected; the
            // capacity is kept.
            this.elements[i] = null;
        }
        this.count = 0;
    }
}
