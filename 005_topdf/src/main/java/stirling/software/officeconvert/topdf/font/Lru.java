/*
 * A size-bounded least-recently-used map built on a LinkedHashMap in access order, which evicts
 * its eldest entry once the count exceeds maxEntries. Every access is synchronized on the
 * instance, reads included. computeIfAbsent computes outside the lock, so two threads can compute
 * the same key; the first stored value wins and both callers get it.
 */
package stirling.software.officeconvert.topdf.font;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** A small synchronised least-recently-used map, shared by the bounded font caches. */
final class Lru<K, V> {

    private final Map<K, V> map;

    Lru(int maxEntries) {
        this.map =
                new LinkedHashMap<K, V>(64, 0.75f, true) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                        // Checked after each insert, so at most one entry is evicted per put.
                        return size() > maxEntries;
                    }
                };
    }

    // A LinkedHashMap in access order mutates its links on get, so even reads synchronise.
    synchronized V get(K key) {
        return map.get(key);
    }

    synchronized void put(K key, V value) {
        map.put(key, value);
    }

    /** Atomically stores the value unless one exists; returns the existing value, or null. */
    V putIfAbsent(K key, V value) {
        synchronized (this) {
            V existing = map.get(key);
            if (existing != null) {
                return existing;
            }
            map.put(key, value);
            return null;
        }
    }

    /** Returns the stored value, computing and caching it once for the key. */
    V computeIfAbsent(K key, Function<K, V> compute) {
        // compute runs without holding the lock, so a slow computation never blocks other readers.
        V value = get(key);
        if (value != null) {
            return value;
        }
        value = compute.apply(key);
        // When another thread stored a value first, that value is returned and this one is
        // dropped.
        V raced = putIfAbsent(key, value);
        return raced != null ? raced : value;
    }

    synchronized int size() {
        return map.size();
    }
}
