/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library. It holds the settings that CacheFactory applies to each
 * cache it creates: only the number of entries a cache keeps before it drops the least recently
 * used one.
 */
package net.sf.swarmcache;

public class CacheConfiguration {

    /**
     * Entries kept by each cache; the same size the published library uses for its LRU caches by
     * default.
     */
    private int lruCacheSize = 10000;

    public int getLRUCacheSize() {
        return lruCacheSize;
    }
}
