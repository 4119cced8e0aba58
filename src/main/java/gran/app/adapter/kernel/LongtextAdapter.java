package gran.app.adapter.kernel;

import gran.exception.GranException;

/**
 * Kernel adapter that stores long texts.
 * Driven by {@link gran.app.adapter.kernel.longtext.LongtextAdapterManager}.
 */
public interface LongtextAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /**
     * Stores a text.
     * @param longText text to store
     * @param ret result of the previous adapter
     * @return id of the stored text
     */
    public String createLongtextImpl(String longText, String ret) throws GranException;

    /**
     * Removes a stored text.
     * @param id id of the text
     */
    public void removeLongtextImpl(String id) throws GranException;

    /**
     * Reads a stored text.
     * @param id id of the text
     * @param ret result of the previous adapter
     * @return the text
     */
    public String getLongtextImpl(String id, String ret) throws GranException;
}
