/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library. The published factory opens a multicast channel to a
 * fixed outside address for every cache; this one only creates in-memory caches and opens
 * nothing. In a cluster their clears go through JavaGroupsCommunicator instead.
 */
package net.sf.swarmcache;

public class CacheFactory {

    private CacheConfiguration conf;

    public CacheFactory(CacheConfiguration conf) {
        this.conf = conf;
    }

    /**
     * Creates a new, empty cache; in a cluster, clears reach the cache of the same name on the other
     * members.
     */
    public ObjectCache createCache(String name) {
        return new ObjectCache(name, conf.getLRUCacheSize());
    }
}
