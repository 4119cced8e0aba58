/*
 * A small replacement written for this project for the swarmcache API that the code calls; it is
 * not the published swarmcache library. getConfig hands out the configuration that CacheFactory
 * takes. Unlike the published library it names no multicast address.
 */
package net.sf.swarmcache;

public class CacheConfigurationManager {

    private CacheConfigurationManager() {
    }

    /**
     * Returns a new configuration with the default settings.
     */
    public static CacheConfiguration getConfig() {
        return new CacheConfiguration();
    }
}
