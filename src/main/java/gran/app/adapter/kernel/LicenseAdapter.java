package gran.app.adapter.kernel;

import gran.exception.GranException;

/**
 * Kernel adapter that checks the licence.
 * Driven by {@link gran.app.adapter.kernel.license.LicenseAdapterManager}, which uses only the
 * first adapter of its list.
 */
public interface LicenseAdapter {

    /**
     * Reads the licence settings.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /**
     * @return the time (ms) at which the licence expires
     */
    public long getExpireDateImpl() throws GranException;

    /**
     * Throws an exception if the licence is invalid, exceeded or expired.
     */
    public void expireTestImpl() throws GranException;

    /**
     * @return the product version
     */
    public String getVersionImpl() throws GranException;

    /**
     * @return the version with a description of the licence
     */
    public String getVersionDescriptionImpl() throws GranException;
}
