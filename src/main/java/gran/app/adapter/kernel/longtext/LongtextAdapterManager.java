package gran.app.adapter.kernel.longtext;

import gran.app.adapter.kernel.LongtextAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * this class manage concrete adapters that works with longtext
 */
public class LongtextAdapterManager {

    private ArrayList adapters = null;

    /** Creates new LongtextAdapterManager */
    public LongtextAdapterManager(ArrayList adapters) {
        this.adapters=adapters;
    }

    /**
     * This function create longtext and returns generated id.
     * @param longText text to save
     * @return id of saved object
     */
    public String createLongtext(String longText) throws GranException {
        String ret=null;
        Iterator iter = this.adapters.iterator();
        while (iter.hasNext()) {
            LongtextAdapter adp = (LongtextAdapter) iter.next();
            ret=adp.createLongtextImpl(longText,ret);
        }
        return ret;
    }

    /**
     * This function remove saved object from storage
     * @param id id of object
     */
    public void removeLongtext(String id) throws GranException {
       Iterator iter = this.adapters.iterator();
        while (iter.hasNext()) {
            LongtextAdapter adp = (LongtextAdapter) iter.next();
            adp.removeLongtextImpl(id);
        }
    }

    /**
     * This function read saved object from storage
     * @param id id of object
     * @return Object as String object
     */
    public String getLongtext(String id) throws GranException {
        String ret="";
        Iterator iter = this.adapters.iterator();
        while (iter.hasNext()) {
            LongtextAdapter adp = (LongtextAdapter) iter.next();
            ret=adp.getLongtextImpl(id,ret);
        }
        return ret;
    }
}
