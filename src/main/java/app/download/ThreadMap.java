/*
 * Guards a LinkedHashMap with a ReentrantReadWriteLock, so readers can run together while each
 * writer runs alone. The map keeps insertion order, and removeFirst takes the oldest entry.
 * values, keys and entries return new lists built under the read lock, so later changes do not
 * alter them. The visitor methods call back while the read lock is held.
 */
package app.download;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ThreadMap<K, V> {
    /**
     * The map is public, so code that uses it directly must hold the matching lock from rwLock.
     * Without it, the guarantees of the other methods do not hold.
     */
    public final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();
    public final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * The returned list is a copy made while the read lock is held.
     */
    public List<V> values() {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return new ArrayList<V>(map.values());
        } finally {
            readLock.unlock();
        }
    }

    public int size() {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return map.size();
        } finally {
            readLock.unlock();
        }
    }


    /**
     * The visitor is called while the read lock is held. isStopped is checked before each value,
     * so stopping prevents the next visit. A visitor that calls put, remove or clear on this map
     * from the same thread would block, because a read lock cannot be upgraded to the write lock.
     */
    public void forEachValue(ValueVisitor<V> visitor) {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            for (V v : map.values()) {
                if (visitor.isStopped()) {
                    return;
                }
                visitor.visit(v);
            }
        } finally {
            readLock.unlock();
        }
    }

    public V get(K key) {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return map.get(key);
        } finally {
            readLock.unlock();
        }
    }


    public List<K> keys() {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return new ArrayList<K>(map.keySet());
        } finally {
            readLock.unlock();
        }
    }


    public List<Map.Entry<K, V>> entries() {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return new ArrayList<Map.Entry<K, V>>(map.entrySet());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * A null or empty collection returns without taking the lock. Keys that are not present are
     * ignored.
     */
    public void removeAll(Collection<K> values) {
        if (values != null && values.size() != 0) {
            Lock writeLock = rwLock.writeLock();
            try {
                writeLock.lock();
                for (K key : values) {
                    map.remove(key);
                }
            }
            finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Finding and removing the first entry happen under one write lock, so two callers never get
     * the same entry. The method returns null when the map is empty.
     */
    public Map.Entry<K, V> removeFirst() {
        Lock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            Map.Entry<K, V> next = iterator.next();
            iterator.remove();
            return next;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Putting an existing key replaces its value, and the key keeps its place in the iteration
     * order.
     */
    public void put(K key, V value) {
        Lock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            map.put(key, value);
        } finally {
            writeLock.unlock();
        }
    }

    public V remove(K id) {
        Lock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            return map.remove(id);
        } finally {
            writeLock.unlock();
        }
    }

    public boolean containsKey(K key) {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return map.containsKey(key);
        } finally {
            readLock.unlock();
        }
    }

    public void clear() {
        Lock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            map.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Works like forEachValue but hands each map entry to the visitor, under the same read-lock
     * rules.
     */
    public void forEachEntry(EntryVisitor<Map.Entry<K, V>> visitor) {
        Lock readLock = rwLock.readLock();
        try {
            readLock.lock();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                if (visitor.isStopped()) {
                    return;
                }
                visitor.visit(entry);
            }
        } finally {
            readLock.unlock();
        }
    }


    /**
     * isStopped is polled before each visit, so a visitor can end the iteration early.
     */
    public interface ValueVisitor<V> {
        void visit(V value);

        boolean isStopped();
    }

    public interface EntryVisitor<E> {
        void visit(E entry);

        boolean isStopped();
    }

}
