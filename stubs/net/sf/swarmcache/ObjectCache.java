/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library. It is an in-memory cache of this member. It keeps at most
 * a fixed number of entries and drops the least recently used one when a put goes beyond that.
 * When Config.isCluster() is on, clear and clearAll are also done on the cache of the same name on
 * every other member (a CacheNotification through JavaGroupsCommunicator); a put stays local.
 * Every method locks the cache only for its own short map operation, so callers may use it while
 * they hold locks of their own.
 */
package net.sf.swarmcache;

import gran.app.Config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache {

    /**
     * Notification that clears the key (the second parameter) or, without one, every entry of the
     * cache named by the first parameter.
     */
    private static final String CLEAR = "cache:clear";

    /**
     * This member's caches by name, for the clears that other members send.
     */
    private static final Map caches = new HashMap();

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
        synchronized (caches) {
            caches.put(name, this);
        }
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
     * Removes the entry stored under key, if any, here and in a cluster on the other members.
     */
    public void clear(Object key) {
        clearEverywhere(new Serializable[] {name, (Serializable)key});
    }

    /**
     * Removes every entry, here and in a cluster on the other members.
     */
    public void clearAll() {
        clearEverywhere(new Serializable[] {name});
    }

    private void clearEverywhere(Serializable[] parameters) {
        drop(parameters);
        if (Config.getInstance().isCluster())
            JavaGroupsCommunicator.getInstance().send(new CacheNotification("REMOTE", CLEAR, parameters));
    }

    private synchronized void drop(Serializable[] parameters) {
        if (parameters.length > 1) map.remove(parameters[1]);
        else map.clear();
    }

    /**
     * Does a clear that another member sent on this member's cache of the same name, without
     * sending it on.
     * @return whether the notification was such a clear
     */
    static boolean received(CacheNotification notification) {
        if (!CLEAR.equals(notification.getInvokedMethod())) return false;
        Serializable[] parameters = notification.getParameters();
        ObjectCache cache;
        synchronized (caches) {
            cache = (ObjectCache)caches.get(parameters[0]);
        }
        if (cache != null) cache.drop(parameters);
        return true;
    }

    public String toString() {
        return "ObjectCache " + name;
    }
}
