/*
 * Declares one by-id lookup per model class in gran.model, each returning that class. The second
 * argument of each lookup has the same type as its result, so a chain of adapters can hand one
 * adapter's object to the next. An adapter may return that object unchanged, replace it or ignore
 * it; BaseFindAdapter ignores it and always loads from the database. init and getDescription take
 * no id and play no part in that chain.
 */
package gran.app.adapter.kernel;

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

/**
 * Kernel adapter that looks up model objects by id.
 * Driven by {@link gran.app.adapter.kernel.find.FindAdapterManager}: each lookup gets the id and
 * the previous adapter's result, and returns the object, or null when none has that id.
 */
public interface FindAdapter {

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
     * In BaseFindAdapter a miss comes back as null and only failures such as database errors come
     * as GranException, so callers of every lookup here should test the result before using it.
     */
    public Category findCategoryByIdImpl(String id, Category prev) throws GranException;

    public Catrelation findCatrelationByIdImpl(String id, Catrelation prev) throws GranException;

    public ContentType findContentTypeByIdImpl(String id, ContentType prev) throws GranException;

    public Cprstatus findCprstatusByIdImpl(String id, Cprstatus prev) throws GranException;

    public EmailType findEmailTypeByIdImpl(String id, EmailType prev) throws GranException;

    /**
     * A null from filter lookups carries meaning elsewhere: RegistrationAdapterManager treats a
     * null from the find manager's findFilterById as the default filter being absent.
     */
    public Filter findFilterByIdImpl(String id, Filter prev) throws GranException;

    public FilterType findFilterTypeByIdImpl(String id, FilterType prev) throws GranException;

    public Fvalue findFvalueByIdImpl(String id, Fvalue prev) throws GranException;

    public Longtext findLongtextByIdImpl(String id, Longtext prev) throws GranException;

    public MailImport findMailImportByIdImpl(String id, MailImport prev) throws GranException;

    public Message findMessageByIdImpl(String id, Message prev) throws GranException;

    public Mprstatus findMprstatusByIdImpl(String id, Mprstatus prev) throws GranException;

    public Mstatus findMstatusByIdImpl(String id, Mstatus prev) throws GranException;

    public Notification findNotificationByIdImpl(String id, Notification prev) throws GranException;

    public Priority findPriorityByIdImpl(String id, Priority prev) throws GranException;

    public Prstatus findPrstatusByIdImpl(String id, Prstatus prev) throws GranException;

    public Acl findAclByIdImpl(String id, Acl prev) throws GranException;

    public CurrentFilter findCurrentFilterByIdImpl(String id, CurrentFilter prev) throws GranException;

    public Report findReportByIdImpl(String id, Report prev) throws GranException;

    public Resolution findResolutionByIdImpl(String id, Resolution prev) throws GranException;

    public Rolestatus findRolestatusByIdImpl(String id, Rolestatus prev) throws GranException;

    public Rtype findRtypeByIdImpl(String id, Rtype prev) throws GranException;

    public Status findStatusByIdImpl(String id, Status prev) throws GranException;

    public Subscriber findSubscriberByIdImpl(String id, Subscriber prev) throws GranException;

    /**
     * Objects returned may belong to no open session, as BaseFindAdapter's do, so lazy
     * associations of a Task found here may not be readable after the lookup.
     */
    public Task findTaskByIdImpl(String id, Task prev) throws GranException;

    public Transition findTransitionByIdImpl(String id, Transition prev) throws GranException;

    public Udf findUdfByIdImpl(String id, Udf prev) throws GranException;

    public Udflist findUdflistByIdImpl(String id, Udflist prev) throws GranException;

    public Udfsource findUdfsourceByIdImpl(String id, Udfsource prev) throws GranException;

    public Udfval findUdfvalByIdImpl(String id, Udfval prev) throws GranException;

    public User findUserByIdImpl(String id, User prev) throws GranException;

    public Workflow findWorkflowByIdImpl(String id, Workflow prev) throws GranException;

    public Registration findRegistrationByIdImpl(String id, Registration prev) throws GranException;

    /**
     * Each entry pairs one model class with itself as argument and result. Adding a by-id lookup
     * for another class means a new method here and in every implementing class such as
     * BaseFindAdapter, since each interface method without a body must be implemented by each
     * implementer.
     */
    public Script findScriptByIdImpl(String id, Script prev) throws GranException;
}
