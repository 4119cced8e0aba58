package gran.app.adapter.kernel.registration;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.tools.Logger;

/**
 * Settings that new users and users without own choices start with.
 */
public class RegistrationAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.registration.RegistrationAdapterManager");

    /**
     * The default filter: the filters module never deletes it and moves references of deleted
     * filters onto it.
     */
    private static final String DEFAULT_FILTER_ID = "1";

    public RegistrationAdapterManager() {
    }

    /**
     * @return id of the default filter, used where a user has chosen no current filter; null when
     * the database lacks it
     */
    public String getDefaultFilterId() throws GranException {
        log.call("getDefaultFilterId");
        return AdapterManager.getInstance().getFindAdapterManager().findFilterById(DEFAULT_FILTER_ID) != null ? DEFAULT_FILTER_ID : null;
    }
}
