package app.download;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The insertion-ordered, lock-guarded map of ThreadMap used as a queue of downloads (or of a
 * download's part tasks) keyed by their key: firstEntry peeks at the oldest entry, poll takes it.
 */
public class DownloadInfoCache<K, V> extends ThreadMap<K, V> {

    public boolean contains(K key) {
        return containsKey(key);
    }

    /**
     * The oldest inserted entry, left in place, or null when the map is empty.
     */
    public Map.Entry<K, V> firstEntry() {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            // Only the read lock is held. The entry is used after the lock is released, so another
            // thread may already have removed it.
            return iterator.hasNext() ? iterator.next() : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Removes and returns the oldest inserted value, or null when the map is empty.
     */
    public V poll() {
        // Peek and take are separate steps, so firstEntry followed by poll may see two different
        // entries.
        Map.Entry<K, V> entry = removeFirst();
        return entry != null ? entry.getValue() : null;
    }
}
