/*
 * Builds and hands out the program's adapter managers from one lazily made instance. The
 * synchronized getInstance makes it on the first call; the constructor then builds every manager
 * in a fixed order, handing most of them a list made by adapters(), which creates one adapter by
 * reflection, runs its init() and keeps it only when that returns true. The remaining managers are
 * built with no adapter list. After construction the fields are never reassigned, so each getter
 * returns the same manager object for as long as the instance lives.
 */
package gran.app.adapter;

import gran.app.adapter.email.BaseFilterNotifyAdapter;
import gran.app.adapter.email.FilterNotifyAdapterManager;
import gran.app.adapter.external.acl.SecuredAclAdapterManager;
import gran.app.adapter.external.emailtype.BaseSecuredEmailTypeAdapter;
import gran.app.adapter.external.emailtype.SecuredEmailTypeAdapterManager;
import gran.app.adapter.external.filter.BaseSecuredFilterAdapter;
import gran.app.adapter.external.filter.SecuredFilterAdapterManager;
import gran.app.adapter.external.find.SecuredFindAdapterManager;
import gran.app.adapter.external.mailimport.BaseSecuredMailImportAdapter;
import gran.app.adapter.external.mailimport.SecuredMailImportAdapterManager;
import gran.app.adapter.external.message.BaseSecuredMessageAdapter;
import gran.app.adapter.external.message.SecuredMessageAdapterManager;
import gran.app.adapter.external.prstatus.SecuredPrstatusAdapterManager;
import gran.app.adapter.external.script.BaseSecuredScriptAdapter;
import gran.app.adapter.external.script.SecuredScriptAdapterManager;
import gran.app.adapter.external.step.SecuredStepAdapterManager;
import gran.app.adapter.external.task.BaseSecuredTaskAdapter;
import gran.app.adapter.external.task.SecuredTaskAdapterManager;
import gran.app.adapter.external.udf.BaseSecuredUDFAdapter;
import gran.app.adapter.external.udf.SecuredUDFAdapterManager;
import gran.app.adapter.external.user.BaseSecuredUserAdapter;
import gran.app.adapter.external.user.SecuredUserAdapterManager;
import gran.app.adapter.external.workflow.SecuredWorkflowAdapterManager;
import gran.app.adapter.kernel.acl.AclAdapterManager;
import gran.app.adapter.kernel.acl.BaseAclAdapter;
import gran.app.adapter.kernel.attachment.AttachmentAdapterManager;
import gran.app.adapter.kernel.attachment.BaseAttachmentAdapter;
import gran.app.adapter.kernel.auth.AuthAdapterManager;
import gran.app.adapter.kernel.find.BaseFindAdapter;
import gran.app.adapter.kernel.find.FindAdapterManager;
import gran.app.adapter.kernel.index.BaseIndexAdapter;
import gran.app.adapter.kernel.index.IndexAdapterManager;
import gran.app.adapter.kernel.license.BaseLicenseAdapter;
import gran.app.adapter.kernel.license.LicenseAdapterManager;
import gran.app.adapter.kernel.longtext.BaseLongtextAdapter;
import gran.app.adapter.kernel.longtext.LongtextAdapterManager;
import gran.app.adapter.kernel.registration.RegistrationAdapterManager;
import gran.app.adapter.kernel.service.ServiceAdapterManager;
import gran.app.adapter.kernel.task.TaskAdapterManager;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.app.adapter.kernel.user.BaseUserAdapter;
import gran.app.adapter.kernel.user.UserAdapterManager;
import gran.app.adapter.kernel.workflow.WorkflowAdapterManager;
import gran.tools.Logger;

import java.util.ArrayList;

/**
 * Holds one instance of every adapter manager, each built with its adapters.
 * <p>
 * The single instance is built completely on the first call of {@link #getInstance()}, before
 * any manager method can run; building it creates the adapters and calls their init() but never
 * calls getInstance() itself. An adapter whose init() fails or returns false is logged and left
 * out of its manager's list. Neither getInstance() nor any getter throws a checked exception.
 */
public class AdapterManager {

    /**
     * One logger for the class, used both by the constructor and by the static adapters() to
     * report each adapter that is left out.
     */
    private static transient Logger log = new Logger("gran.app.adapter.AdapterManager");

    /**
     * Read and written only inside the synchronized getInstance, so two threads making the first
     * call at once can't both build a set of managers.
     */
    private static AdapterManager instance = null;

    /**
     * Kernel managers; like all the manager fields they are assigned once in the constructor and
     * never again.
     */
    private AclAdapterManager aclAdapterManager;
    private AttachmentAdapterManager attachmentAdapterManager;
    private FindAdapterManager findAdapterManager;
    private IndexAdapterManager indexAdapterManager;
    private LicenseAdapterManager licenseAdapterManager;
    private LongtextAdapterManager longtextAdapterManager;
    private UserAdapterManager userAdapterManager;
    private AuthAdapterManager authAdapterManager;
    private TaskAdapterManager taskAdapterManager;
    private WorkflowAdapterManager workflowAdapterManager;
    private RegistrationAdapterManager registrationAdapterManager;
    private ServiceAdapterManager serviceAdapterManager;
    private UDFAdapterManager udfAdapterManager;

    /**
     * Managers whose names carry the Secured prefix; some take an adapter list, the last five are
     * built without one.
     */
    private SecuredEmailTypeAdapterManager securedEmailTypeAdapterManager;
    private SecuredScriptAdapterManager securedScriptAdapterManager;
    private SecuredUserAdapterManager securedUserAdapterManager;
    private SecuredTaskAdapterManager securedTaskAdapterManager;
    private SecuredFilterAdapterManager securedFilterAdapterManager;
    private SecuredMessageAdapterManager securedMessageAdapterManager;
    private SecuredMailImportAdapterManager securedMailImportAdapterManager;
    private SecuredUDFAdapterManager securedUDFAdapterManager;
    private SecuredFindAdapterManager securedFindAdapterManager;
    private SecuredStepAdapterManager securedStepAdapterManager;
    private SecuredWorkflowAdapterManager securedWorkflowAdapterManager;
    private SecuredPrstatusAdapterManager securedPrstatusAdapterManager;
    private SecuredAclAdapterManager securedAclAdapterManager;

    /**
     * The e-mail notification manager, built last and given an adapter list like the ones above
     * it.
     */
    private FilterNotifyAdapterManager filterNotifyAdapterManager;

    /**
     * Returns the single instance, building it on the first call.
     * @return the adapter manager
     */
    public static synchronized AdapterManager getInstance() {
        // The field is set only after the constructor returns, so if construction throws an
        // unchecked exception the field stays null and the next call tries to build again.
        if (instance == null)
            instance = new AdapterManager();
        // Every later call returns this same object.
        return instance;
    }

    /**
     * Creates every manager with its adapters.
     */
    private AdapterManager() {
        // Adapters are created while this constructor runs, so any work done in their constructors
        // or init() happens during the first getInstance call, inside its lock.
        log.debug("Creating adapter managers");
        // kernel
        aclAdapterManager = new AclAdapterManager(adapters(BaseAclAdapter.class));
        // Each adapters() call makes a new adapter; a manager gets an empty list when its adapter
        // was left out, and construction goes on with the next manager.
        attachmentAdapterManager = new AttachmentAdapterManager(adapters(BaseAttachmentAdapter.class));
        findAdapterManager = new FindAdapterManager(adapters(BaseFindAdapter.class));
        indexAdapterManager = new IndexAdapterManager(adapters(BaseIndexAdapter.class));
        // with no adapter (init failed, e.g. licence settings missing) every call refuses: "Invalid license"
        licenseAdapterManager = new LicenseAdapterManager(adapters(BaseLicenseAdapter.class));
        longtextAdapterManager = new LongtextAdapterManager(adapters(BaseLongtextAdapter.class));
        userAdapterManager = new UserAdapterManager(adapters(BaseUserAdapter.class));
        // These six kernel managers are constructed without an adapter list; nothing in this class
        // picks their adapters.
        authAdapterManager = new AuthAdapterManager();
        taskAdapterManager = new TaskAdapterManager();
        workflowAdapterManager = new WorkflowAdapterManager();
        registrationAdapterManager = new RegistrationAdapterManager();
        serviceAdapterManager = new ServiceAdapterManager();
        udfAdapterManager = new UDFAdapterManager();
        // external
        securedEmailTypeAdapterManager = new SecuredEmailTypeAdapterManager(adapters(BaseSecuredEmailTypeAdapter.class));
        securedScriptAdapterManager = new SecuredScriptAdapterManager(adapters(BaseSecuredScriptAdapter.class));
        securedUserAdapterManager = new SecuredUserAdapterManager(adapters(BaseSecuredUserAdapter.class));
        securedTaskAdapterManager = new SecuredTaskAdapterManager(adapters(BaseSecuredTaskAdapter.class));
        securedFilterAdapterManager = new SecuredFilterAdapterManager(adapters(BaseSecuredFilterAdapter.class));
        securedMessageAdapterManager = new SecuredMessageAdapterManager(adapters(BaseSecuredMessageAdapter.class));
        securedMailImportAdapterManager = new SecuredMailImportAdapterManager(adapters(BaseSecuredMailImportAdapter.class));
        securedUDFAdapterManager = new SecuredUDFAdapterManager(adapters(BaseSecuredUDFAdapter.class));
        // From here the secured managers are built without an adapter list, so no left-out adapter
        // can leave them empty.
        securedFindAdapterManager = new SecuredFindAdapterManager();
        securedStepAdapterManager = new SecuredStepAdapterManager();
        securedWorkflowAdapterManager = new SecuredWorkflowAdapterManager();
        securedPrstatusAdapterManager = new SecuredPrstatusAdapterManager();
        securedAclAdapterManager = new SecuredAclAdapterManager();
        // e-mail
        filterNotifyAdapterManager = new FilterNotifyAdapterManager(adapters(BaseFilterNotifyAdapter.class));
    }

    /**
     * Creates one adapter of the class and calls its init().
     * @param cls adapter class, with a public no-argument constructor and a public boolean init()
     * @return a list holding the adapter, or an empty list when it could not be created or its
     *         init() failed or returned false
     */
    private static ArrayList adapters(Class cls) {
        // A fresh list per call, so no two managers share one; it holds at most one adapter.
        ArrayList list = new ArrayList();
        try {
            // Needs an accessible no-argument constructor: an abstract class, an interface or a
            // hidden constructor fails here and is caught by the Exception branch below.
            Object adapter = cls.newInstance();
            // getMethod finds only a public init with no parameters. invoke boxes a boolean result
            // into Boolean; a void init gives null, and an init returning some other type fails
            // the cast with ClassCastException, which the Exception branch catches.
            Boolean ready = (Boolean) cls.getMethod("init", new Class[0]).invoke(adapter, new Object[0]);
            // Only a true result keeps the adapter: a void init (null) or false both lead to the
            // "not ready" log and an empty list.
            if (ready != null && ready.booleanValue())
                list.add(adapter);
            else
                log.error("Adapter " + cls.getName() + " is not ready and is left out");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // invoke wraps whatever init() throws; logging getTargetException shows that exception
            // rather than the wrapper. This catch must come before the Exception one, since
            // InvocationTargetException is a subclass and the compiler rejects a catch that can't
            // be reached.
            log.error("Adapter " + cls.getName() + " failed to initialise and is left out: " + e.getTargetException());
        } catch (Exception e) {
            // Covers the reflection failures: InstantiationException, IllegalAccessException,
            // NoSuchMethodException when no public init() exists, and the ClassCastException from
            // the cast.
            log.error("Adapter " + cls.getName() + " could not be created and is left out: " + e);
        } catch (LinkageError e) {
            // LinkageError is an Error, not an Exception, so without this branch a class the
            // adapter needs being missing at run time (NoClassDefFoundError) or a failing static
            // initialiser (ExceptionInInitializerError) would escape the constructor and
            // getInstance.
            log.error("Adapter " + cls.getName() + " could not be loaded and is left out: " + e);
        }
        // Never null: the result has size 0 or 1, so a manager can always be built from it.
        return list;
    }

    /**
     * None of the getters returns null once getInstance has returned, since the constructor
     * assigns every field a new object; a manager may still hold no adapter.
     */
    public AclAdapterManager getAclAdapterManager() {
        return aclAdapterManager;
    }

    public AttachmentAdapterManager getAttachmentAdapterManager() {
        return attachmentAdapterManager;
    }

    public FindAdapterManager getFindAdapterManager() {
        return findAdapterManager;
    }

    public IndexAdapterManager getIndexAdapterManager() {
        return indexAdapterManager;
    }

    public LicenseAdapterManager getLicenseAdapterManager() {
        return licenseAdapterManager;
    }

    public LongtextAdapterManager getLongtextAdapterManager() {
        return longtextAdapterManager;
    }

    public UserAdapterManager getUserAdapterManager() {
        return userAdapterManager;
    }

    public AuthAdapterManager getAuthAdapterManager() {
        return authAdapterManager;
    }

    public TaskAdapterManager getTaskAdapterManager() {
        return taskAdapterManager;
    }

    public WorkflowAdapterManager getWorkflowAdapterManager() {
        return workflowAdapterManager;
    }

    public RegistrationAdapterManager getRegistrationAdapterManager() {
        return registrationAdapterManager;
    }

    public ServiceAdapterManager getServiceAdapterManager() {
        return serviceAdapterManager;
    }

    public UDFAdapterManager getUDFAdapterManager() {
        return udfAdapterManager;
    }

    /**
     * The secured-manager getters likewise return the objects built in the constructor, unchanged.
     */
    public SecuredEmailTypeAdapterManager getSecuredEmailTypeAdapterManager() {
        return securedEmailTypeAdapterManager;
    }

    public SecuredScriptAdapterManager getSecuredScriptAdapterManager() {
        return securedScriptAdapterManager;
    }

    public SecuredUserAdapterManager getSecuredUserAdapterManager() {
        return securedUserAdapterManager;
    }

    public SecuredTaskAdapterManager getSecuredTaskAdapterManager() {
        return securedTaskAdapterManager;
    }

    public SecuredFilterAdapterManager getSecuredFilterAdapterManager() {
        return securedFilterAdapterManager;
    }

    public SecuredMessageAdapterManager getSecuredMessageAdapterManager() {
        return securedMessageAdapterManager;
    }

    public SecuredMailImportAdapterManager getSecuredMailImportAdapterManager() {
        return securedMailImportAdapterManager;
    }

    public SecuredUDFAdapterManager getSecuredUDFAdapterManager() {
        return securedUDFAdapterManager;
    }

    public SecuredFindAdapterManager getSecuredFindAdapterManager() {
        return securedFindAdapterManager;
    }

    public SecuredStepAdapterManager getSecuredStepAdapterManager() {
        return securedStepAdapterManager;
    }

    public SecuredWorkflowAdapterManager getSecuredWorkflowAdapterManager() {
        return securedWorkflowAdapterManager;
    }

    public SecuredPrstatusAdapterManager getSecuredPrstatusAdapterManager() {
        return securedPrstatusAdapterManager;
    }

    public SecuredAclAdapterManager getSecuredAclAdapterManager() {
        return securedAclAdapterManager;
    }

    /**
     * Returns the manager built last in the constructor; it exists even when its adapter was left
     * out, with an empty list.
     */
    public FilterNotifyAdapterManager getFilterNotifyAdapterManager() {
        return filterNotifyAdapterManager;
    }
}
