/*
 * Every typed lookup delegates to the private find method with its own model class and casts the
 * result back, so the per-class methods differ only in that class. find opens a fresh Hibernate
 * session from Config for each call, without a transaction, and closes it on every path. Returned
 * objects are therefore detached, and repeated lookups of one id give separate instances. Any
 * failure other than a missing row reaches callers as GranException.
 */
package gran.app.adapter.kernel.find;

import gran.app.Config;
import gran.app.adapter.kernel.FindAdapter;
import gran.exception.GranException;
import gran.model.Acl;
import gran.model.Category;
import gran.model.Catrelation;
import gran.model.ContentType;
import gran.model.Cprstatus;
import gran.model.CurrentFilter;
import gran.model.EmailType;
import gran.model.Filter;
import gran.model.FilterType;
import gran.model.Fvalue;
import gran.model.Longtext;
import gran.model.MailImport;
import gran.model.Message;
import gran.model.Mprstatus;
import gran.model.Mstatus;
import gran.model.Notification;
import gran.model.Priority;
import gran.model.Prstatus;
import gran.model.Registration;
import gran.model.Report;
import gran.model.Resolution;
import gran.model.Rolestatus;
import gran.model.Rtype;
import gran.model.Script;
import gran.model.Status;
import gran.model.Subscriber;
import gran.model.Task;
import gran.model.Transition;
import gran.model.Udf;
import gran.model.Udflist;
import gran.model.Udfsource;
import gran.model.Udfval;
import gran.model.User;
import gran.model.Workflow;
import gran.tools.Logger;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.ObjectNotFoundException;
import net.sf.hibernate.Session;

/**
 * Default find adapter: loads a model object by id in a Hibernate session of its own and
 * initialises it before the session is closed, so callers can read it afterwards.
 * A null or unknown id gives null. The previous adapter's result is not used.
 */
public class BaseFindAdapter implements FindAdapter {

    /**
     * Logs only lookups that miss, at debug level, so an unknown id leaves no error in the log.
     */
    private static transient Logger log = new Logger("gran.app.adapter.kernel.find.BaseFindAdapter");

    /**
     * Needs no setup, because each lookup takes its session from Config only when it runs.
     */
    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base Find Kernel Adapter";
    }

    /**
     * Loads the object of the class with the given id.
     * @param cls model class
     * @param id object id
     * @return the loaded object, or null when the id is null or unknown
     */
    private Object find(Class cls, String id) throws GranException {
        // Checked before any session is opened, so a null id costs no database work and gives null
        // instead of being passed to Hibernate.
        if (id == null)
            return null;
        try {
            // A new session per lookup: objects returned from here belong to no open session, so
            // changes made to them are not stored unless they are attached to another session.
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                // load may hand back an uninitialised proxy without querying, so a missing row may
                // only show up on the next line; both calls therefore sit inside the try that
                // catches ObjectNotFoundException.
                Object o = sess.load(cls, id);
                // Forces the object's own state to be read while the session is still open;
                // collections and associated objects it refers to are not initialised by this
                // call.
                Hibernate.initialize(o);
                return o;
            } catch (ObjectNotFoundException ex) {
                log.debug("No " + cls.getName() + " with id " + id);
                return null;
            } finally {
                // Runs on the return paths too, so the session is closed whether the object was
                // found, was missing or the load failed.
                sess.close();
            }
        } catch (Exception e) {
            // Anything else, such as failing to open the session or a database error, is wrapped
            // so callers only ever see GranException.
            throw new GranException(e);
        }
    }

    /**
     * Each typed lookup passes its own class to find, so the cast back matches: load returns an
     * instance of that class or a proxy subclass of it. The prev argument is ignored here and in
     * every method below.
     */
    public Category findCategoryByIdImpl(String id, Category prev) throws GranException {
        return (Category) find(Category.class, id);
    }

    public Catrelation findCatrelationByIdImpl(String id, Catrelation prev) throws GranException {
        return (Catrelation) find(Catrelation.class, id);
    }

    public ContentType findContentTypeByIdImpl(String id, ContentType prev) throws GranException {
        return (ContentType) find(ContentType.class, id);
    }

    public Cprstatus findCprstatusByIdImpl(String id, Cprstatus prev) throws GranException {
        return (Cprstatus) find(Cprstatus.class, id);
    }

    public EmailType findEmailTypeByIdImpl(String id, EmailType prev) throws GranException {
        return (EmailType) find(EmailType.class, id);
    }

    public Filter findFilterByIdImpl(String id, Filter prev) throws GranException {
        return (Filter) find(Filter.class, id);
    }

    public FilterType findFilterTypeByIdImpl(String id, FilterType prev) throws GranException {
        return (FilterType) find(FilterType.class, id);
    }

    public Fvalue findFvalueByIdImpl(String id, Fvalue prev) throws GranException {
        return (Fvalue) find(Fvalue.class, id);
    }

    public Longtext findLongtextByIdImpl(String id, Longtext prev) throws GranException {
        return (Longtext) find(Longtext.class, id);
    }

    public MailImport findMailImportByIdImpl(String id, MailImport prev) throws GranException {
        return (MailImport) find(MailImport.class, id);
    }

    public Message findMessageByIdImpl(String id, Message prev) throws GranException {
        return (Message) find(Message.class, id);
    }

    public Mprstatus findMprstatusByIdImpl(String id, Mprstatus prev) throws GranException {
        return (Mprstatus) find(Mprstatus.class, id);
    }

    public Mstatus findMstatusByIdImpl(String id, Mstatus prev) throws GranException {
        return (Mstatus) find(Mstatus.class, id);
    }

    public Notification findNotificationByIdImpl(String id, Notification prev) throws GranException {
        return (Notification) find(Notification.class, id);
    }

    public Priority findPriorityByIdImpl(String id, Priority prev) throws GranException {
        return (Priority) find(Priority.class, id);
    }

    public Prstatus findPrstatusByIdImpl(String id, Prstatus prev) throws GranException {
        return (Prstatus) find(Prstatus.class, id);
    }

    public Acl findAclByIdImpl(String id, Acl prev) throws GranException {
        return (Acl) find(Acl.class, id);
    }

    public CurrentFilter findCurrentFilterByIdImpl(String id, CurrentFilter prev) throws GranException {
        return (CurrentFilter) find(CurrentFilter.class, id);
    }

    public Report findReportByIdImpl(String id, Report prev) throws GranException {
        return (Report) find(Report.class, id);
    }

    public Resolution findResolutionByIdImpl(String id, Resolution prev) throws GranException {
        return (Resolution) find(Resolution.class, id);
    }

    public Rolestatus findRolestatusByIdImpl(String id, Rolestatus prev) throws GranException {
        return (Rolestatus) find(Rolestatus.class, id);
    }

    public Rtype findRtypeByIdImpl(String id, Rtype prev) throws GranException {
        return (Rtype) find(Rtype.class, id);
    }

    public Status findStatusByIdImpl(String id, Status prev) throws GranException {
        return (Status) find(Status.class, id);
    }

    public Subscriber findSubscriberByIdImpl(String id, Subscriber prev) throws GranException {
        return (Subscriber) find(Subscriber.class, id);
    }

    public Task findTaskByIdImpl(String id, Task prev) throws GranException {
        return (Task) find(Task.class, id);
    }

    public Transition findTransitionByIdImpl(String id, Transition prev) throws GranException {
        return (Transition) find(Transition.class, id);
    }

    public Udf findUdfByIdImpl(String id, Udf prev) throws GranException {
        return (Udf) find(Udf.class, id);
    }

    public Udflist findUdflistByIdImpl(String id, Udflist prev) throws GranException {
        return (Udflist) find(Udflist.class, id);
    }

    public Udfsource findUdfsourceByIdImpl(String id, Udfsource prev) throws GranException {
        return (Udfsource) find(Udfsource.class, id);
    }

    public Udfval findUdfvalByIdImpl(String id, Udfval prev) throws GranException {
        return (Udfval) find(Udfval.class, id);
    }

    public User findUserByIdImpl(String id, User prev) throws GranException {
        return (User) find(User.class, id);
    }

    public Workflow findWorkflowByIdImpl(String id, Workflow prev) throws GranException {
        return (Workflow) find(Workflow.class, id);
    }

    public Registration findRegistrationByIdImpl(String id, Registration prev) throws GranException {
        return (Registration) find(Registration.class, id);
    }

    public Script findScriptByIdImpl(String id, Script prev) throws GranException {
        // As with every lookup in this class, a null or unknown id gives null, so callers must
        // test the Script before use.
        return (Script) find(Script.class, id);
    }
}
