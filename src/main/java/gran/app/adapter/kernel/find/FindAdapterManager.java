/*
 * Looks up a model object by id by passing the request through every find adapter in the list, in
 * list order. Each lookup method starts a local at null and hands it, with the id, to one
 * adapter's matching Impl method. It then replaces the local with that adapter's return, so each
 * adapter sees what the earlier ones produced. The last adapter's answer is returned. The methods
 * share only the adapter list, which they read and never change, and they need no call order.
 */
package gran.app.adapter.kernel.find;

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

import java.util.ArrayList;
import java.util.Iterator;

public class FindAdapterManager{

    /**
     * Every element must implement FindAdapter; otherwise the cast in each lookup throws
     * ClassCastException. Because the list is held by reference, changes made to it later affect
     * later lookups.
     */
    private ArrayList adapterList = null;

	/**
	 * A null list makes every lookup throw NullPointerException at the iterator call. An empty
	 * list makes every lookup return null, because the loop body never runs.
	 */
	public FindAdapterManager(ArrayList adapters) {
        adapterList = adapters;
	}

	/**
	 * Worked case with adapters [A, B]: A receives (id, null) and returns x, then B receives (id,
	 * x) and returns y. The method returns y, even when y is null.
	 */
	public Category findCategoryById(String id) throws GranException{
		Category ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			// The adapter alone decides whether to keep, replace or drop ret; nothing here checks
			// for a match before moving on.
			ret = adp.findCategoryByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * Every adapter is always called, even after an earlier one has found the object, because the
	 * loop has no early exit.
	 */
	public Catrelation findCatrelationById(String id) throws GranException{
		Catrelation ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findCatrelationByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * An exception from any adapter propagates at once, and the adapters after it are not called.
	 */
	public ContentType findContentTypeById(String id) throws GranException{
		ContentType ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findContentTypeByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * The id is forwarded unchanged, including null, so any validation belongs to the adapters.
	 */
	public Cprstatus findCprstatusById(String id) throws GranException{
		Cprstatus ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findCprstatusByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * With a single adapter, the result is exactly what that adapter returns for (id, null).
	 */
	public EmailType findEmailTypeById(String id) throws GranException{
		EmailType ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findEmailTypeByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * Adapter order is significant: with [B, A] instead of [A, B], A's answer becomes the final
	 * one.
	 */
	public Filter findFilterById(String id) throws GranException{
		Filter ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findFilterByIdImpl(id, ret);
		}
		return ret;
	}

	public FilterType findFilterTypeById(String id) throws GranException{
		FilterType ret=null;
		// A fresh iterator is made on each call. If the list is changed during a lookup, the
		// ArrayList iterator fails fast with ConcurrentModificationException.
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findFilterTypeByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * An adapter that returns the object it received passes the earlier answer through untouched.
	 */
	public Fvalue findFvalueById(String id) throws GranException{
		Fvalue ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findFvalueByIdImpl(id, ret);
		}
		return ret;
	}

	public Longtext findLongtextById(String id) throws GranException{
		Longtext ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findLongtextByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * With [A, B, C], where A returns x, B returns null and C returns its input, the result is
	 * null, because a later null erases an earlier match.
	 */
	public MailImport findMailImportById(String id) throws GranException{
		MailImport ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findMailImportByIdImpl(id, ret);
		}
		return ret;
	}

	public Message findMessageById(String id) throws GranException{
		Message ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findMessageByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * The instance returned is whichever object the last adapter handed back; nothing here copies
	 * it.
	 */
	public Mprstatus findMprstatusById(String id) throws GranException{
		Mprstatus ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findMprstatusByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * Besides the declared GranException, unchecked exceptions thrown by an adapter also pass
	 * straight out.
	 */
	public Mstatus findMstatusById(String id) throws GranException{
		Mstatus ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findMstatusByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * There is no locking here, so concurrent use depends on the adapters and on the list staying
	 * unchanged.
	 */
	public Notification findNotificationById(String id) throws GranException{
		Notification ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findNotificationByIdImpl(id, ret);
		}
		return ret;
	}

	public Priority findPriorityById(String id) throws GranException{
		Priority ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findPriorityByIdImpl(id, ret);
		}
		return ret;
	}

	public Prstatus findPrstatusById(String id) throws GranException{
		Prstatus ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findPrstatusByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * This returns the same model type that BaseAclAdapter.createAclImpl stores, so it can be
	 * looked up by the id that method returns.
	 */
	public Acl findAclById(String id) throws GranException{
		Acl ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findAclByIdImpl(id, ret);
		}
		return ret;
	}

	public CurrentFilter findCurrentFilterById(String id) throws GranException{
		CurrentFilter ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findCurrentFilterByIdImpl(id, ret);
		}
		return ret;
	}

	public Report findReportById(String id) throws GranException{
		Report ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findReportByIdImpl(id, ret);
		}
		return ret;
	}

	public Resolution findResolutionById(String id) throws GranException{
		Resolution ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findResolutionByIdImpl(id, ret);
		}
		return ret;
	}

	public Rolestatus findRolestatusById(String id) throws GranException{
		Rolestatus ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findRolestatusByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * The result is null when no adapter supplies a value, so callers must handle a missing
	 * object.
	 */
	public Rtype findRtypeById(String id) throws GranException{
		Rtype ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findRtypeByIdImpl(id, ret);
		}
		return ret;
	}

	public Status findStatusById(String id) throws GranException{
		Status ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findStatusByIdImpl(id, ret);
		}
		return ret;
	}

	public Subscriber findSubscriberById(String id) throws GranException{
		Subscriber ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findSubscriberByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * With [A, B], where A finds task t and B returns its input, t is returned.
	 */
	public Task findTaskById(String id) throws GranException{
		Task ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findTaskByIdImpl(id, ret);
		}
		return ret;
	}

	public Transition findTransitionById(String id) throws GranException{
		Transition ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findTransitionByIdImpl(id, ret);
		}
		return ret;
	}

	public Udf findUdfById(String id) throws GranException{
		Udf ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findUdfByIdImpl(id, ret);
		}
		return ret;
	}

	public Udflist findUdflistById(String id) throws GranException{
		Udflist ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findUdflistByIdImpl(id, ret);
		}
		return ret;
	}

	public Udfsource findUdfsourceById(String id) throws GranException{
		Udfsource ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findUdfsourceByIdImpl(id, ret);
		}
		return ret;
	}

	public Udfval findUdfvalById(String id) throws GranException{
		Udfval ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findUdfvalByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * The cost of each lookup grows with the number of adapters, since every adapter is visited
	 * once.
	 */
	public User findUserById(String id) throws GranException{
		User ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findUserByIdImpl(id, ret);
		}
		return ret;
	}

	public Workflow findWorkflowById(String id) throws GranException{
		Workflow ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findWorkflowByIdImpl(id, ret);
		}
		return ret;
	}

	public Registration findRegistrationById(String id) throws GranException{
		Registration ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findRegistrationByIdImpl(id, ret);
		}
		return ret;
	}

	/**
	 * To support another model type, add a matching Impl method to FindAdapter and a method here
	 * with the same start-loop-return shape.
	 */
	public Script findScriptById(String id) throws GranException{
		Script ret=null;
		Iterator iter = adapterList.iterator();
		while (iter.hasNext()){
			FindAdapter adp = (FindAdapter)iter.next();
			ret = adp.findScriptByIdImpl(id, ret);
		}
		return ret;
	}

}
