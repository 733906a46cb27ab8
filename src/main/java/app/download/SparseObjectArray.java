/*
 * Maps int keys to objects in two parallel arrays kept sorted by key and searched by binary
 * search. remove only marks a slot with the DELETED sentinel and sets garbage, and gc later
 * compacts the live entries to the front. size and the index-based accessors run gc first, so
 * their indices count live entries only. get and put work on the uncompacted arrays and treat
 * DELETED slots as absent or reusable.
 */
package app.download;

public class SparseObjectArray<E> implements Cloneable {
    /**
     * Sentinel compared by identity; get never returns it to callers.
     */
    public static final Object DELETED = new Object();
    public boolean garbage = false;
    public int[] keys;
    /**
     * Number of used slots, which includes DELETED ones until gc runs.
     */
    public int size;
    public Object[] values;


    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int initialCapacity) {
        // Zero capacity uses the empty arrays; the first insert grows them.
        if (initialCapacity == 0) {
            this.keys = ArrayHelpers.EMPTY_INTS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
            return;
        }
        int ideal = ArrayHelpers.idealIntArraySize(initialCapacity);
        this.keys = new int[ideal];
        this.values = new Object[ideal];
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyAt(i));
            sb.append('=');
            Object valueAt = valueAt(i);
            // Avoids endless recursion when the map holds itself as a value.
            if (valueAt != this) {
                sb.append(valueAt);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');

        return sb.toString();
    }

    public int size() {
        if (this.garbage) {
            gc();
        }
        return this.size;
    }

    public E valueAt(int index) {
        if (this.garbage) {
            gc();
        }
        return (E) this.values[index];
    }

    public E get(int key) {
        return get(key, null);
    }

    public E get(int key, E valueIfKeyNotFound) {
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        // A DELETED slot reads as missing, so get needs no gc.
        return (i < 0 || this.values[i] == DELETED) ? valueIfKeyNotFound : (E) this.values[i];
    }

    public final void gc() {
        int n = this.size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;
        // Keeps the live entries in their relative order, so keys stay sorted; keys [1,3,5] with 3
        // deleted become [1,5] with size 2, and freed value slots are nulled.
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        this.garbage = false;
        this.size = o;
    }

    public void put(int key, E value) {
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        // A negative search result is the complement of the insertion index; for keys [1,5] and
        // key 3, i is ~1, so i2 is 1.
        int i2 = ~i;
        // A deleted entry at the insertion point is reused in place without shifting, and the key
        // order still holds because the new key falls between its neighbours.
        if (i2 < this.size && this.values[i2] == DELETED) {
            this.keys[i2] = key;
            this.values[i2] = value;
            return;
        }
        // Compacts only when the arrays are full; gc moves entries, so the insertion index has to
        // be searched again.
        if (this.garbage && this.size >= this.keys.length) {
            gc();
            i2 = ~ArrayHelpers.binarySearch(this.keys, this.size, key);
        }

        if (this.size >= this.keys.length) {
            int n = ArrayHelpers.idealIntArraySize(this.size + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            this.keys = nkeys;
            this.values = nvalues;
        }
        // Shifts the tail right by one slot to open position i2.
        if (this.size - i2 != 0) {
            System.arraycopy(this.keys, i2, this.keys, i2 + 1, this.size - i2);
            System.arraycopy(this.values, i2, this.values, i2 + 1, this.size - i2);
        }
        this.keys[i2] = key;
        this.values[i2] = value;
        this.size++;
    }

    public void remove(int key) {
        int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        // Removing a missing or already removed key changes nothing.
        if (i >= 0 && this.values[i] != DELETED) {
            this.values[i] = DELETED;
            this.garbage = true;
        }
    }

    public int indexOfValue(E value) {
        if (this.garbage) {
            gc();
        }
        for (int i = 0; i < this.size; i++) {
            // Matches by identity, not equals, and returns the first match.
            if (this.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (this.garbage) {
            gc();
        }
        return this.keys[index];
    }

    public void clear() {
        int n = this.size;
        Object[] values = this.values;
        // Only value slots are nulled; stale keys stay but lie beyond size.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.size = 0;
        this.garbage = false;
    }

    public void append(int key, E value) {
        // Appends directly only when the key is greater than the last key; otherwise put places it
        // in order.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            put(key, value);
            return;
        }
        if (this.garbage && this.size >= this.keys.length) {
            gc();
        }
        int pos = this.size;
        if (pos >= this.keys.length) {
            int n = ArrayHelpers.idealIntArraySize(pos + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
            this.keys = nkeys;
            this.values = nvalues;
        }
        this.keys[pos] = key;
        this.values[pos] = value;
        this.size = pos + 1;
    }

    @Override
    public SparseObjectArray<E> clone() {
        try {
            SparseObjectArray<E> clone = (SparseObjectArray) super.clone();
            // The arrays are copied so the clone's structure is independent, though both still
            // refer to the same value objects.
            clone.keys = (int[]) this.keys.clone();
            clone.values = (Object[]) this.values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

}
