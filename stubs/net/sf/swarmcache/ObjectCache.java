/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library. It is a local in-memory cache that sends nothing over the
 * network. It keeps at most a fixed number of entries and drops the least recently used one when
 * a put goes beyond that. Every method locks the cache only for its own short map operation, so
 * callers may use it while they hold locks of their own.
 */
package net.sf.swarmcache;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache {

    private final String name;

    private final Map map;

    ObjectCache(String name, final int size) {
        this.name = name;
        // Access order: get moves an entry to the end, so the eldest entry is the least recently
        // used one.
        this.map = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > size;
            }
        };
    }

    /**
     * Returns the value stored under key, or null when there is none.
     */
    public synchronized Object get(Object key) {
        return map.get(key);
    }

    /**
     * Stores value under key, replacing any value stored there before.
     */
    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }

    /**
     * Removes the entry stored under key, if any.
     */
    public synchronized void clear(Object key) {
        map.remove(key);
    }

    /**
     * Removes every entry.
     */
    public synchronized void clearAll() {
        map.clear();
    }

    public String toString() {
        return "ObjectCache " + name;
    }
}
