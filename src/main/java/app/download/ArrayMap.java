/*
 * Stores key/value pairs in two parallel arrays. hashes keeps each key's hash in ascending order,
 * and array interleaves key at slot 2i with value at slot 2i+1. A lookup binary-searches the hash,
 * then scans the neighbouring entries that share it. put and removeAt shift both arrays together
 * to keep that order, resize the storage, and pass old arrays of capacity 4 or 8 to static caches
 * that allocArrays draws from. Those caches are shared by every instance and guarded by the class
 * lock, and mutators throw ConcurrentModificationException when size changes during their array
 * work.
 */
package app.download;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap<K, V> {
    /**
     * Head of a chain of freed object arrays whose hashes had capacity 8; slot 0 links to the next
     * cached array and slot 1 holds the hashes array freed with it.
     */
    public static Object[] baseCache = null;
    /**
     * Number of arrays in that chain; freeArrays stops adding at 10.
     */
    public static int baseCacheSize = 0;
    /**
     * Same chain and count for capacity 4.
     */
    public static Object[] twoBaseCache = null;
    public static int twoBaseCacheSize = 0;
    /**
     * Keys at even slots and values at odd slots; allocArrays sizes it at twice the hash capacity.
     */
    public Object[] array;
    /**
     * Hashes of entries 0 to size-1, kept sorted so binarySearch works; a null key is stored with
     * hash 0.
     */
    public int[] hashes;
    public int size;

    // Reuses a cached array pair of size 8 or 4 when available
    public final void allocArrays(int r3) {
        // Only capacities 8 and 4 are served from the caches; any other capacity falls through to
        // fresh arrays below.
        if (r3 == 8) {
            synchronized (ArrayMap.class) {
                Object[] r0 = baseCache;
                if (r0 != null) {
                    this.array = r0;
                    // Unlinks the head: its slot 0 points to the next cached array and slot 1
                    // holds its hashes, and both slots are cleared before the array is handed out.
                    baseCache = (Object[]) r0[0];
                    this.hashes = (int[]) r0[1];
                    r0[1] = null;
                    r0[0] = null;
                    baseCacheSize--;
                    return;
                }
            }
        } else if (r3 == 4) {
            synchronized (ArrayMap.class) {
                Object[] r02 = twoBaseCache;
                if (r02 != null) {
                    this.array = r02;
                    twoBaseCache = (Object[]) r02[0];
                    this.hashes = (int[]) r02[1];
                    r02[1] = null;
                    r02[0] = null;
                    twoBaseCacheSize--;
                    return;
                }
            }
        }
        // Fresh allocation: capacity 12, for example, gives 12 hash slots and 24 key/value slots.
        this.hashes = new int[r3];
        this.array = new Object[(r3 << 1)];
    }

    /**
     * Rethrows an ArrayIndexOutOfBoundsException from the helper as
     * ConcurrentModificationException; indexOf and indexOfNull treat a negative result as a miss.
     */
    public static int binarySearch(int[] hashes, int N, int hash) {
        try {
            return ArrayHelpers.binarySearch(hashes, N, hash);
        } catch (ArrayIndexOutOfBoundsException unused) {
            throw new ConcurrentModificationException();
        }
    }

    // Keeps arrays of size 8 or 4 in a small linked cache for reuse
    public static void freeArrays(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                // Each chain holds at most 10 arrays; arrays freed beyond that are simply dropped.
                if (baseCacheSize < 10) {
                    array[0] = baseCache;
                    array[1] = hashes;
                    // Clears key/value slots from the last used one down to slot 2; size 3, for
                    // example, clears slots 5 to 2. Slots 0 and 1 now hold the link and the
                    // hashes.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    baseCache = array;
                    baseCacheSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (twoBaseCacheSize < 10) {
                    array[0] = twoBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    twoBaseCache = array;
                    twoBaseCacheSize++;
                }
            }
        }
    }

    public void clear() {
        int i = this.size;
        if (i > 0) {
            int[] iArr = this.hashes;
            Object[] objArr = this.array;
            // Fields are reset before freeArrays, so this map no longer refers to arrays that have
            // gone into the shared cache.
            this.hashes = ArrayHelpers.EMPTY_INTS;
            this.array = ArrayHelpers.EMPTY_OBJECTS;
            this.size = 0;
            freeArrays(iArr, objArr, i);
        }
        if (this.size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Only grows: a minimumCapacity at or below the current length does nothing. Otherwise the
     * entries are copied into the new arrays and the old ones are offered to the cache.
     */
    public void ensureCapacity(int minimumCapacity) {
        int i = this.size;
        if (this.hashes.length < minimumCapacity) {
            int[] iArr = this.hashes;
            Object[] objArr = this.array;
            allocArrays(minimumCapacity);
            if (this.size > 0) {
                System.arraycopy(iArr, 0, this.hashes, 0, i);
                System.arraycopy(objArr, 0, this.array, 0, i << 1);
            }
            freeArrays(iArr, objArr, i);
        }
        if (this.size != i) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean equals(Object object) {
        Object value;
        if (this == object) {
            return true;
        }
        // Entries are compared through get, so order does not matter. A null value matches only
        // when the other map really contains the key, not merely when it returns null for it.
        if (object instanceof ArrayMap) {
            ArrayMap r9 = (ArrayMap) object;
            if (size() != r9.size()) {
                return false;
            }
            for (int i = 0; i < this.size; i++) {
                try {
                    Object key = keyAt(i);
                    Object value2 = valueAt(i);
                    value = r9.get(key);
                    if (value2 == null) {
                        if (value != null || !r9.containsKey(key)) {
                            return false;
                        }
                    } else if (!value2.equals(value)) {
                        return false;
                    }
                } catch (NullPointerException | ClassCastException unused) {
                    return false;
                }
            }
            return true;
        } else if (!(object instanceof Map)) {
            return false;
        } else {
            Map map = (Map) object;
            if (size() != map.size()) {
                return false;
            }
            for (int i2 = 0; i2 < this.size; i2++) {
                try {
                    Object key2 = keyAt(i2);
                    Object value3 = valueAt(i2);
                    value = map.get(key2);
                    if (value3 == null) {
                        if (value != null || !map.containsKey(key2)) {
                            return false;
                        }
                    } else if (!value3.equals(value)) {
                        return false;
                    }
                } catch (NullPointerException | ClassCastException unused2) {
                    return false;
                }
            }
            return true;
        }
    }

    public V get(Object key) {
        return getOrDefault(key, null);
    }

    /**
     * The default is returned only for an absent key; a key mapped to null yields null.
     */
    public V getOrDefault(Object key, V defaultValue) {
        int indexOf = indexOf(key);
        return (V) (indexOf >= 0 ? this.array[(indexOf << 1) + 1] : defaultValue);
    }

    /**
     * Sums, for each entry, the value's hash XOR the key's stored hash. A key hash of 5 with a
     * value hash of 3 adds 6, and a null value adds the key hash alone.
     */
    public int hashCode() {
        int obj;
        int[] iArr = this.hashes;
        Object[] objArr = this.array;
        int i = this.size;
        int i2 = 0;
        int i3 = 0;
        // i2 walks the entries while i4 walks the value slots 1, 3, 5 and so on.
        for (int i4 = 1; i2 < i; i4 += 2) {
            Object obj2 = objArr[i4];
            int i5 = iArr[i2];
            if (obj2 == null) {
                obj = 0;
            } else {
                obj = obj2.hashCode();
            }
            i3 += obj ^ i5;
            i2++;
        }
        return i3;
    }

    public int indexOf(Object key) {
        // A null key is looked up through indexOfNull with hash 0, since hashCode cannot be called
        // on it.
        return key == null ? indexOfNull() : indexOf(key, key.hashCode());
    }

    /**
     * Linear scan of the value slots only. It returns the entry index (slot 1 gives 0, slot 3
     * gives 1), or -1 when nothing matches.
     */
    public int indexOfValue(Object value) {
        int i = this.size * 2;
        Object[] objArr = this.array;
        if (value == null) {
            for (int i2 = 1; i2 < i; i2 += 2) {
                if (objArr[i2] == null) {
                    return i2 >> 1;
                }
            }
            return -1;
        }
        for (int i3 = 1; i3 < i; i3 += 2) {
            if (value.equals(objArr[i3])) {
                return i3 >> 1;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return this.size <= 0;
    }

    public K keyAt(int index) {
        return (K) this.array[index << 1];
    }

    /**
     * Returns the previous value when the key was present, and null when a new entry was inserted.
     */
    public V put(K key, V value) {
        int i;
        int i2;
        K key2 = key;
        V value2 = value;
        int i3 = this.size;
        if (key2 == null) {
            i = indexOfNull();
            i2 = 0;
        } else {
            i2 = key.hashCode();
            i = indexOf(key2, i2);
        }
        if (i >= 0) {
            int i4 = (i << 1) + 1;
            Object[] objArr = this.array;
            V v = (V) objArr[i4];
            objArr[i4] = value2;
            return v;
        }
        // A miss carries the insertion index as its bitwise complement, so -3 means index 2.
        int i5 = ~i;
        int[] iArr = this.hashes;
        // When full, grows to 4 below size 4, to 8 from size 4, and otherwise by half; size 8
        // grows to 12, and 12 grows to 18.
        if (i3 >= iArr.length) {
            int i6 = 4;
            if (i3 >= 8) {
                i6 = (i3 >> 1) + i3;
            } else if (i3 >= 4) {
                i6 = 8;
            }
            Object[] objArr2 = this.array;
            allocArrays(i6);
            // A size that changed while the new arrays were obtained means the map was used
            // concurrently.
            if (i3 != this.size) {
                throw new ConcurrentModificationException();
            }
            int[] iArr2 = this.hashes;
            if (iArr2.length > 0) {
                System.arraycopy(iArr, 0, iArr2, 0, iArr.length);
                System.arraycopy(objArr2, 0, this.array, 0, objArr2.length);
            }
            freeArrays(iArr, objArr2, i3);
        }
        // Opens a gap at the insertion index by shifting later hashes one place right and later
        // key/value pairs two slots right.
        if (i5 < i3) {
            int[] iArr3 = this.hashes;
            int i7 = i5 + 1;
            System.arraycopy(iArr3, i5, iArr3, i7, i3 - i5);
            Object[] objArr3 = this.array;
            System.arraycopy(objArr3, i5 << 1, objArr3, i7 << 1, (this.size - i5) << 1);
        }
        int i8 = this.size;
        if (i3 != i8 || i5 >= this.hashes.length) {
            throw new ConcurrentModificationException();
        }
        int[] iArr4 = this.hashes;
        iArr4[i5] = i2;
        Object[] objArr4 = this.array;
        int i9 = i5 << 1;
        objArr4[i9] = key2;
        objArr4[i9 + 1] = value2;
        this.size = i8 + 1;
        return null;
    }

    /**
     * A key mapped to null counts as absent here, so value overwrites that null.
     */
    public V putIfAbsent(K key, V value) {
        V orDefault = get(key);
        return orDefault == null ? put(key, value) : orDefault;
    }

    public V remove(Object key) {
        int indexOf = indexOf(key);
        if (indexOf >= 0) {
            return removeAt(indexOf);
        }
        return null;
    }

    public V replace(K key, V value) {
        int indexOf = indexOf(key);
        if (indexOf >= 0) {
            return setValueAt(indexOf, value);
        }
        return null;
    }

    public int size() {
        return this.size;
    }

    /**
     * The builder is presized at 28 characters per entry. A key or value that is this map itself
     * prints as a placeholder instead of recursing.
     */
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object keyAt = keyAt(i);
            if (keyAt != this) {
                sb.append(keyAt);
            } else {
                sb.append("(this Map)");
            }
            sb.append('=');
            Object valueAt = valueAt(i);
            if (valueAt != this) {
                sb.append(valueAt);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public V valueAt(int index) {
        return (V) this.array[(index << 1) + 1];
    }

    public ArrayMap() {
        this.hashes = ArrayHelpers.EMPTY_INTS;
        this.array = ArrayHelpers.EMPTY_OBJECTS;
        this.size = 0;
    }

    /**
     * Capacity 0 uses the shared empty arrays; other capacities go through allocArrays, so 4 or 8
     * may reuse a cached pair.
     */
    public ArrayMap(int capacity) {
        if (capacity == 0) {
            this.hashes = ArrayHelpers.EMPTY_INTS;
            this.array = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            allocArrays(capacity);
        }
        this.size = 0;
    }

    /**
     * Returns the removed value. Removing the only entry frees both arrays to the cache and
     * switches to the empty arrays.
     */
    public V removeAt(int index) {
        Object[] objArr = this.array;
        int i = index << 1;
        V v = (V) objArr[i + 1];
        int i2 = this.size;
        int i3 = 0;
        if (i2 <= 1) {
            freeArrays(this.hashes, objArr, i2);
            this.hashes = ArrayHelpers.EMPTY_INTS;
            this.array = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            int i4 = i2 - 1;
            int[] iArr = this.hashes;
            int i5 = 8;
            // Shifts in place unless capacity exceeds 8 and less than a third of it is used.
            // Capacity 18 with size 5, for example, shrinks because 5 < 6.
            if (iArr.length <= 8 || i2 >= iArr.length / 3) {
                if (index < i4) {
                    int[] iArr2 = this.hashes;
                    int i6 = index + 1;
                    System.arraycopy(iArr2, i6, iArr2, index, i4 - index);
                    Object[] objArr2 = this.array;
                    System.arraycopy(objArr2, i6 << 1, objArr2, i, (i4 - index) << 1);
                }
                Object[] objArr3 = this.array;
                int i7 = i4 << 1;
                // Nulls the pair left vacant at the end so the map no longer holds references to
                // those objects.
                objArr3[i7] = null;
                objArr3[i7 + 1] = null;
                i3 = i4;
            } else {
                // The new capacity is 8 up to size 8 and otherwise size plus half, so size 10
                // gives 15. The entries before and after index are then copied around the removed
                // one.
                if (i2 > 8) {
                    i5 = i2 + (i2 >> 1);
                }
                int[] iArr3 = this.hashes;
                Object[] objArr4 = this.array;
                allocArrays(i5);
                if (i2 != this.size) {
                    throw new ConcurrentModificationException();
                }
                if (index > 0) {
                    System.arraycopy(iArr3, 0, this.hashes, 0, index);
                    System.arraycopy(objArr4, 0, this.array, 0, i);
                }
                if (index < i4) {
                    int i8 = index + 1;
                    System.arraycopy(iArr3, i8, this.hashes, index, i4 - index);
                    System.arraycopy(objArr4, i8 << 1, this.array, i, (i4 - index) << 1);
                }
                i3 = i4;
            }
        }
        if (i2 == this.size) {
            this.size = i3;
            return v;
        }
        throw new ConcurrentModificationException();
    }

    /**
     * Removes only when the stored value is the same object as value or equals it; a null value
     * matches only a stored null.
     */
    public boolean remove(Object key, Object value) {
        int indexOf = indexOf(key);
        if (indexOf >= 0) {
            V valueAt = valueAt(indexOf);
            if (value == valueAt || (value != null && value.equals(valueAt))) {
                removeAt(indexOf);
                return true;
            }
        }
        return false;
    }

    public boolean replace(K key, V oldValue, V newValue) {
        int indexOf = indexOf(key);
        if (indexOf >= 0) {
            V valueAt = valueAt(indexOf);
            if (valueAt == oldValue || (oldValue != null && oldValue.equals(valueAt))) {
                setValueAt(indexOf, newValue);
                return true;
            }
        }
        return false;
    }

    /**
     * Reserves room for both maps first. An empty map copies the source arrays directly, since
     * they are already sorted; otherwise each entry goes through put, which keeps hash order and
     * replaces existing keys.
     */
    public void putAll(ArrayMap<? extends K, ? extends V> map) {
        int i = map.size;
        ensureCapacity(this.size + i);
        int i2 = this.size;
        int i3 = 0;
        if (i2 == 0) {
            if (i > 0) {
                System.arraycopy(map.hashes, 0, this.hashes, 0, i);
                System.arraycopy(map.array, 0, this.array, 0, i << 1);
                this.size = i;
                return;
            }
            return;
        }
        while (i3 < i) {
            put(map.keyAt(i3), map.valueAt(i3));
            i3++;
        }
    }

    /**
     * Overwrites the value in place without touching hashes, so entry order is unaffected; returns
     * the old value.
     */
    public V setValueAt(int index, V value) {
        int i = (index << 1) + 1;
        Object[] objArr = this.array;
        V v = (V) objArr[i];
        objArr[i] = value;
        return v;
    }

    /**
     * hash must equal key.hashCode(). The search can land anywhere in a run of equal hashes, so
     * colliding keys are scanned forward and then backward from there. On a miss it returns ~i2,
     * where i2 is just past the run, so put places the new key after its colliders. For hashes
     * [1,5,5,9], an unknown key with hash 5 gives ~3.
     */
    public int indexOf(Object key, int hash) {
        int i = this.size;
        if (i == 0) {
            return -1;
        }
        int binarySearch = binarySearch(this.hashes, i, hash);
        // A negative search result means no key has this hash, and it is returned unchanged.
        if (binarySearch < 0 || key.equals(this.array[binarySearch << 1])) {
            return binarySearch;
        }
        int i2 = binarySearch + 1;
        while (i2 < i && this.hashes[i2] == hash) {
            if (key.equals(this.array[i2 << 1])) {
                return i2;
            }
            i2++;
        }
        int i3 = binarySearch - 1;
        while (i3 >= 0 && this.hashes[i3] == hash) {
            if (key.equals(this.array[i3 << 1])) {
                return i3;
            }
            i3--;
        }
        return ~i2;
    }

    /**
     * Mirrors indexOf(key, hash) for the null key, checking for a null key among the entries whose
     * hash is 0.
     */
    public int indexOfNull() {
        int i = this.size;
        if (i == 0) {
            return -1;
        }
        int binarySearch = binarySearch(this.hashes, i, 0);
        if (binarySearch < 0 || this.array[binarySearch << 1] == null) {
            return binarySearch;
        }
        int i2 = binarySearch + 1;
        while (i2 < i && this.hashes[i2] == 0) {
            if (this.array[i2 << 1] == null) {
                return i2;
            }
            i2++;
        }
        int i3 = binarySearch - 1;
        while (i3 >= 0 && this.hashes[i3] == 0) {
            if (this.array[i3 << 1] == null) {
                return i3;
            }
            i3--;
        }
        return ~i2;
    }

    /**
     * Copies every entry of a non-null source; a null source leaves the map empty.
     */
    public ArrayMap(ArrayMap<K, V> arrayMap) {
        this();
        if (arrayMap != null) {
            putAll(arrayMap);
        }
    }
}
