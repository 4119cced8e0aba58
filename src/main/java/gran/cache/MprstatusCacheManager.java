/*
 * Caches gran.model.Mprstatus rows by id in an ObjectCache that the private constructor of this
 * singleton creates once. find loads a row on a miss through the FindAdapterManager; invalidate
 * drops every row, as the e-mail type adapter does after it creates or copies an e-mail type.
 */
package gran.cache;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.Mprstatus;

import net.sf.swarmcache.CacheConfiguration;
import net.sf.swarmcache.CacheConfigurationManager;
import net.sf.swarmcache.CacheFactory;
import net.sf.swarmcache.ObjectCache;

public class MprstatusCacheManager {

    private static MprstatusCacheManager instance;

    private ObjectCache mprstatusCache;

    private MprstatusCacheManager() throws GranException {
        try {
            CacheConfiguration conf = CacheConfigurationManager.getConfig();
            mprstatusCache = new CacheFactory(conf).createCache("mprstatusCache");
        } catch (Exception e) {
            throw new GranException(e, "Mprstatus cache initialization failed");
        }
    }

    public static synchronized MprstatusCacheManager getInstance() throws GranException {
        if (instance == null) instance = new MprstatusCacheManager();
        return instance;
    }

    /**
     * Returns the row with this id, loading and storing it on a miss; null when there is none.
     */
    public Mprstatus find(String id) throws GranException {
        if (id == null) return null;
        Mprstatus m = (Mprstatus)mprstatusCache.get(id);
        if (m == null) {
            m = AdapterManager.getInstance().getFindAdapterManager().findMprstatusById(id);
            if (m != null) mprstatusCache.put(id, m);
        }
        return m;
    }

    /**
     * Drops every row; each is loaded again on its next find.
     */
    public void invalidate() {
        mprstatusCache.clearAll();
    }
}
