/*
 * Fronts a list of license adapters, of which only the first is ever consulted; an empty list
 * makes every method throw GranException with the message Invalid license. It also caches the
 * expiry date, which expireTestImpl reads back through getExpireDate.
 */
package gran.app.adapter.kernel.license;

import gran.app.adapter.kernel.LicenseAdapter;
import gran.exception.GranException;

import java.util.ArrayList;
import java.util.Iterator;

public class LicenseAdapterManager {

    private ArrayList adapters=null;

    /** Creates new LicenseAdapterManager */
    public LicenseAdapterManager(ArrayList adapters) {
        this.adapters=adapters;
    }
    /**
     * -1 means not yet fetched; the value is shared by every caller of this manager instance.
     */
    long expireDate=-1;

    /**
     *  Checks the license with the first adapter. Throws an exception if the license is invalid or expired
     */
    public void expireTest() throws GranException {
            Iterator iter = adapters.iterator();
            // Returns after the first adapter, so any later adapters are never checked.
            if (iter.hasNext()) {
                LicenseAdapter adp = (LicenseAdapter) iter.next();
                adp.expireTestImpl();
                return;
            }
            throw new GranException("Invalid license");
    }

    public String getVersionDescription() throws GranException {
            Iterator iter = adapters.iterator();
            if (iter.hasNext()) {
                LicenseAdapter adp = (LicenseAdapter) iter.next();
                return adp.getVersionDescriptionImpl();
            }
            throw new GranException("Invalid license");
    }

    public String getVersion() throws GranException {
            Iterator iter = adapters.iterator();
            if (iter.hasNext()) {
                LicenseAdapter adp = (LicenseAdapter) iter.next();
                return adp.getVersionImpl();
            }
            throw new GranException("Invalid license");
    }

    public long getExpireDate() throws GranException {
        // kept once known; the far date (no trial start yet: fewer than 5 tasks) is read again
        if (this.expireDate==-1 || this.expireDate==2000000000000L) {
            Iterator iter = this.adapters.iterator();
            if (iter.hasNext()) {
                LicenseAdapter adp = (LicenseAdapter) iter.next();
                // Only the first adapter's answer is stored; once it differs from the sentinel it
                // stays for the life of this manager, so later task changes do not move it.
                this.expireDate=adp.getExpireDateImpl();
            }
            else throw new GranException("Invalid license");
        }
        return this.expireDate;
    }

}
