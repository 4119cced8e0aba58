/*
 * Caches one task, loaded by id, together with views of it that are built lazily: messages,
 * attachments, user-defined field lists and values, formatted budgets, and description text with
 * its wiki HTML. Each getter fills its field on the first call and returns that same object until
 * one of the package-level invalidate methods sets the field back to null. Most getters and every
 * invalidator are synchronized on the item. Hierarchy data is never stored here and is read from
 * TaskRelatedManager by task id on each call; this covers children, counts, last update date,
 * actual budget, ancestors and ACL entries. Access checks walk this task and its ancestors and
 * scan each node's ACL for a user id.
 */
package gran.cache;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.app.adapter.kernel.udf.UDFValue;
import gran.exception.GranException;
import gran.model.Task;
import gran.tools.Wiki;
import gran.tools.formatter.HourFormatter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class TaskCacheItem implements Serializable {
	
	/**
	 * Set once in the constructor and never reassigned; equals compares items through it.
	 */
	private Task task;
	/**
	 * Null means not loaded yet; after the first getDescription call it is never null, because a
	 * missing text becomes "".
	 */
	private String description = null;
	
	/**
	 * Null means the next getMessages call fetches the list again from MessageCacheManager.
	 */
	private ArrayList messages = null;

	/**
	 * No method here resets either wiki cache, so once built they last as long as the item.
	 */
	private String wikiParsedDescription;
	
	private String shortWikiParsedDescription;

	private ArrayList attachments = null;
	/**
	 * Both strings start empty and are rewritten on every getActualBudgetFmt call; the caller's
	 * type picks which one is returned.
	 */
	private String actualBudgetFmt = "";
	private String actualBudgetFmtTxt = "";
	
	/**
	 * Loaded once and cleared by no invalidator, unlike messages.
	 */
	private Integer messageCount;
	
	/**
	 * Holds only the UDFs defined on this task; getHierarchicalUDFs gathers these lists from every
	 * task in the chain.
	 */
	private ArrayList currentTaskUDFs = null;
	private ArrayList workflowUDFs = null;
	
	/**
	 * filterUDFValues covers the UDFs of every workflow available to the task, while UDFValues
	 * covers only the workflow of the task's category.
	 */
	private HashMap filterUDFValues = null; 
	private HashMap UDFValues = null;
	
	public Task getTask() {
		return task;
	}

	public boolean hasSubtasks() throws GranException {
		// Uses the stored child count from the related info, not the getChildren list.
		return getRelated().getChildCount()>0;
	}
	
	public synchronized ArrayList getMessages() throws GranException {
		// If the fetch fails, the exception is wrapped and the field stays null, so the next call
		// tries again.
		try {
			if (messages == null) 
				messages = MessageCacheManager.getInstance().listMessages(task.getId());
		
			return messages;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	private synchronized void invalidateMessages() throws GranException {
		// Clears the shared message cache for this task as well as the local reference, so the
		// next getMessages call reads fresh data.
		MessageCacheManager.getInstance().invalidateForTask(getTask().getId());
		this.messages = null;
	}
	
	synchronized void invalidateMessagesWhenChangeWorkflow() throws GranException {
		// Drops only the local reference and leaves MessageCacheManager untouched, then discards
		// the UDF data that depends on the workflow.
		this.messages = null;
		invalidateWhenChangeWorkflow();
	}
	
	synchronized void invalidateWhenChangeMessages() throws GranException {
		invalidateMessages();
	}
	
	public String getLink(String prefix, boolean taskView, boolean messageView) throws GranException {
		String retval = null;
		// A task with subtasks always links to its subtasks page, as does any call with both flags
		// false. Otherwise messageView wins: with no subtasks, taskView=true and messageView=true
		// give the messages link.
		if (this.hasSubtasks() || (!(taskView || messageView))) {
			retval = prefix + this.getSubtasksLink();
		} else {
			if (messageView) 
				retval = prefix + this.getMessagesLink();
			else
				retval = prefix + this.getTaskLink();
		}
		return retval;
	}
	
	public String getTaskLink() {
		return "/jsp/task/viewtask/TaskInfo.jsp?ID=" + task.getId();
	}
	public String getMessagesLink() {
		return "/jsp/task/messages/Messages.jsp?ID=" + task.getId();
	}
	public String getSubtasksLink() {
		return "/jsp/task/subtasks/Subtasks.jsp?ID=" + task.getId();		
	}
	public String getUploadLink() {
		return "/jsp/task/viewtask/uploads/Uploads.jsp?ID=" + task.getId();		
	}
	
	public TaskCacheItem(String id) throws GranException {
		this.task = AdapterManager.getInstance().getFindAdapterManager().findTaskById(id);
	}
	
	/**
	 * Resets all three UDF layers, since the cached values were built from the cached lists.
	 */
	synchronized void invalidateUDF() {
		currentTaskUDFs = null;
		invalidateWorkflowUDF();
		invalidateUDFValues();
	}

	synchronized void invalidateWorkflowUDF() {
		workflowUDFs = null; 
	}

	synchronized void invalidateUDFValues() {
		filterUDFValues = null;
		UDFValues = null;
	}
	
	synchronized void invalidateAttachments() {
		attachments = null;
	}

	public synchronized ArrayList getUDFs() throws GranException {
		// getHierarchicalUDFs returns a new list on each call, so appending the workflow UDFs
		// never changes a cached list; hierarchical entries come first.
		ArrayList list = this.getHierarchicalUDFs();
		list.addAll(getWorkflowUDFs());
		return list;
	}
	
	protected synchronized ArrayList getWorkflowUDFs() throws GranException {
		try {
			if (workflowUDFs == null)
				workflowUDFs = AdapterManager.getInstance().getUDFAdapterManager().listWorkflowUDF(task.getCategory().getWorkflow().getId());
			return workflowUDFs;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Not synchronized on this item; each chain member's getCurrentTaskUDFs locks that member
	 * instead. The chain includes this task itself.
	 */
	protected ArrayList getHierarchicalUDFs() throws GranException {
		try {
			ArrayList list = new ArrayList();
			Iterator it = getTaskIdChain(null).iterator();
			while (it.hasNext()) {
				String id = (String)it.next();
				// Each id is resolved through TaskCacheManager, so every ancestor's own cached UDF
				// list is reused.
				TaskCacheItem t = TaskCacheManager.getInstance().find(id);
				list.addAll(t.getCurrentTaskUDFs());
			}
			return list;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public synchronized ArrayList getCurrentTaskUDFs() throws GranException {
		try {
			if (currentTaskUDFs == null)
				currentTaskUDFs = AdapterManager.getInstance().getUDFAdapterManager().listTaskUDF(task.getId());
			
			return currentTaskUDFs;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public synchronized HashMap getFilterUDFValues() throws GranException {
		
		try {
			UDFAdapterManager udf = AdapterManager.getInstance().getUDFAdapterManager();
			
			// The union is built only when the cache is empty: hierarchical UDFs plus the UDFs of
			// each workflow returned by availableWorkflowIdList.
			if (filterUDFValues == null) {
				ArrayList udfs = new ArrayList();
				udfs.addAll(getHierarchicalUDFs());
				ArrayList workflows = AdapterManager.getInstance().getWorkflowAdapterManager().availableWorkflowIdList(this.getTask().getId());
				Iterator it = workflows.iterator();
				while (it.hasNext()) {
					String workflow = (String)it.next();
					udfs.addAll(udf.listWorkflowUDF(workflow));
				}
	
				filterUDFValues = udf.getUDFValues(task.getId(), 1, udfs);
			}			
			
			return filterUDFValues;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Builds a new map on each call, keeping only values whose UDF has visible equal to 1; a null
	 * visible flag is excluded.
	 */
	public HashMap getVisibleUDFValues() throws GranException {
		HashMap visible = new HashMap();
		Iterator it = getUDFValues().keySet().iterator();
		while (it.hasNext()) {
			String uid = it.next().toString(); 
			UDFValue val = (UDFValue)getUDFValues().get(uid);			
			if (val.getUdf().getVisible() != null && val.getUdf().getVisible().intValue()==1)
				visible.put(uid,val);
		}
		return visible;
	}
	
	public synchronized HashMap getUDFValues() throws GranException {
		try {
			if (UDFValues == null)
				UDFValues = AdapterManager.getInstance().getUDFAdapterManager().getUDFValues(task.getId(), 1, getUDFs());
			return UDFValues;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public synchronized ArrayList getChildren() throws GranException {
		try {
			// Never cached: the list is fetched from TaskRelatedManager on every call.
			return TaskRelatedManager.getInstance().getChildren(this.task.getId());
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public synchronized ArrayList getChildrenRecursive() throws GranException {
		try {
			return TaskRelatedManager.getInstance().getChildrenRecursive(this.task.getId());
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public synchronized ArrayList getAttachments() throws GranException {
		try {
			if (attachments == null)
				attachments = AdapterManager.getInstance().getAttachmentAdapterManager().getAttachments(task.getId());
			return attachments;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	public synchronized int getChildrenCount() throws GranException {
		// Counts the direct-children list, while getTotalChildrenCount reads the stored child
		// count from the related info.
		return getChildren().size();
	}
	public synchronized Integer getTotalChildrenCount() throws GranException {
		return new Integer(getRelated().getChildCount());
	}

	public synchronized Timestamp getLastUpdateDate() throws GranException {
		return getRelated().getLastUpdateDate();
	}
	public synchronized Double getActualBudget() throws GranException {
		return new Double(getRelated().getActualBudget());
	}
	public synchronized String getActualBudgetFmt(String user, String type) throws GranException {
		
		// Both strings are recomputed on every call using the user's I18n patterns. A type of
		// "html" returns the FORMAT variant and any other value returns the TEXTFORMAT variant; a
		// null type throws.
		if (this.getActualBudget() != null) {
			try {	
				HourFormatter abudgetFmt = new HourFormatter(this.getActualBudget().floatValue());				
				actualBudgetFmt = abudgetFmt.toString(I18n.getString(user, "Messages.inc.FORMAT"));
				actualBudgetFmtTxt = abudgetFmt.toString(I18n.getString(user, "Messages.inc.TEXTFORMAT"));
			} catch (Exception e) {
				// The original exception is not attached to the new one.
				throw new GranException("Error when format actual budget to String");
			}
		}

		if (type.equals("html")) {
			return actualBudgetFmt;
		} else {
			return actualBudgetFmtTxt;	
		}
	}
	private String taskNameCutted = null;
	
	private HourFormatter budget;
	
	/**
	 * Caches the cut name without synchronization; the short-name comparator calls this for each
	 * comparison.
	 */
	public String getTaskNameCutted() {
		if (taskNameCutted!=null) return taskNameCutted;
		taskNameCutted = getTask().getTaskNameCutted();
		return taskNameCutted;
	}	
	
	synchronized void invalidateWhenChangeWorkflow() {
		filterUDFValues = null;
		workflowUDFs = null;
		UDFValues = null;
	}
	
	public synchronized Integer getMessageCount() throws GranException {
		if (this.messageCount==null)
			this.messageCount = new Integer(AdapterManager.getInstance().getTaskAdapterManager().getMessageCount(getTask().getId()));
		return this.messageCount;
	}
	
	public synchronized String getBudgetFmt(String format) throws GranException {
		try {
			// The formatter is built once and shared with getBudgetHours and getBudgetMinutes.
			// With no budget, "" is returned and the field stays null, so later calls check again.
			if (budget == null) {
				if (getTask().getBudget()==null) return "";
				budget = new HourFormatter(getTask().getBudget().floatValue());
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
		return budget.toString(format);
	}

	public synchronized String getBudgetHours() throws GranException {
		try {
			if (budget == null) {
				if (getTask().getBudget()==null) return "";
				budget = new HourFormatter(getTask().getBudget().floatValue());
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
		return budget.getHours().toString();
	}

	public TaskRelatedInfo getRelated() {
		// Looked up on every call rather than kept in a field.
		return TaskRelatedManager.getInstance().find(getTask().getId());		
	}
	
	public synchronized String getBudgetMinutes() throws GranException {
		try {
			if (budget == null) {
				if (getTask().getBudget()==null) return "";
				budget = new HourFormatter(getTask().getBudget().floatValue());
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
		return budget.getMinutes().toString();
	}
	
	public synchronized String getDescription() throws GranException {
		if (this.description == null) {
			this.description = getTask().getDescription();
			// A longtext, when present, replaces the short description.
			if (getTask().getLongtext()!=null)
				this.description = AdapterManager.getInstance().getLongtextAdapterManager().getLongtext(getTask().getLongtext().getId());
			if (this.description == null) this.description = "";
		}
		return description;
	}
	
	public synchronized String getWikiParsedDescription() throws GranException {
		if (this.wikiParsedDescription == null) {
			// Renders the full description with the site URL as the base for links.
			Wiki wiki = new Wiki(getDescription(), Config.getInstance().getSiteURL());
			this.wikiParsedDescription = wiki.toHTML();
		}
		return this.wikiParsedDescription;
	}
	
	// Renders only the first three lines of the description; the whole text if it has fewer.
	public synchronized String getShortWikiParsedDescription(String locale) throws GranException {
		if (this.shortWikiParsedDescription == null) {
			String fullDescription = getDescription();
			int index = 0;
			int offset = 0;	
			// Each pass finds the nearest line break at or after offset, counting CRLF as one
			// two-character break. After three passes, index is the start of the third break. For
			// "a\nb\r\nc\nd" the breaks are at 1, 3 and 6, so the result is "a\nb\r\nc".
			for (int n = 0; n < 3; n++) {
				int crlfIndex = fullDescription.indexOf("\r\n", offset);
				int crIndex = fullDescription.indexOf("\r", offset);
				int lfIndex = fullDescription.indexOf("\n", offset);
				
				// If no CR or LF remains before the third break is found, index becomes -1 and the
				// whole text is rendered.
				if (crIndex == -1 && lfIndex == -1) {
					index = -1;
					break;
				}
				
				// Kinds of break that are absent are set to the length so that Math.min picks one
				// that is present.
				if (crlfIndex == -1) crlfIndex = fullDescription.length();
				if (crIndex == -1) crIndex = fullDescription.length();
				if (lfIndex == -1) lfIndex = fullDescription.length();
							
				index = Math.min(crIndex, lfIndex);
				// When a CRLF starts at the nearest break, both characters are skipped so the LF
				// is not counted as a second line.
				if (crlfIndex <= index) {
					index = crlfIndex;
					offset = index + 2;
				} else
					offset = index + 1;
			}
			String url = Config.getInstance().getSiteURL();
			Wiki wiki = null;
			if (index == -1) {
				wiki = new Wiki(fullDescription, url);
				this.shortWikiParsedDescription = wiki.toHTML();
				} else {
				wiki = new Wiki(fullDescription.substring(0, index), url);
				this.shortWikiParsedDescription = wiki.toHTML();
			}
		}
			return this.shortWikiParsedDescription;
	}
	

	public boolean equals(Object o) {
		// Two items are equal when their Task objects are equal.
		return o instanceof TaskCacheItem && this.getTask().equals(((TaskCacheItem)o).getTask());
	}
	
	public static Comparator getShortNameComparator() {
		return new Comparator() {
			// Sorts by cut task name and breaks ties by task id; pairs that are not TaskCacheItem
			// compare as equal.
			public int compare(Object o1, Object o2) {
				if (o1 instanceof TaskCacheItem && o2 instanceof TaskCacheItem) {
					int i = ((TaskCacheItem)o1).getTaskNameCutted().compareTo(((TaskCacheItem)o2).getTaskNameCutted());
					if (i==0)
						return ((TaskCacheItem)o1).getTask().getId().compareTo(((TaskCacheItem)o2).getTask().getId());
					else
						return i;
				}
				return 0;
			}			
		};
	}

	/**
	 * Returns the ids in reverse order of getTaskRelatedInfoChain, while getTaskIdChainDesc keeps
	 * that order. Both return null when fromid is not on this task's chain.
	 */
	public LinkedList getTaskIdChain(String fromid) throws GranException {
		List l = getTaskRelatedInfoChain(fromid);
		LinkedList ret = new LinkedList();
		if (l != null) {
			Iterator it = l.iterator();
			while (it.hasNext()) {
				ret.addFirst(((TaskRelatedInfo)it.next()).getId());
			}
			return ret;
		}
		return null;
	}
	
	public LinkedList getTaskIdChainDesc(String fromid) throws GranException {
		List l = getTaskRelatedInfoChain(fromid);
		LinkedList ret = new LinkedList();
		if (l != null) {
			Iterator it = l.iterator();
			while (it.hasNext()) {
				ret.add(((TaskRelatedInfo)it.next()).getId());
			}
			return ret;
		}
		return null;
	}
	
	/**
	 * Builds this task's ancestors with the task itself appended last. With fromid, it returns
	 * null unless fromid is on that chain, and otherwise removes fromid's own ancestors. For a
	 * chain root, A, B, this and fromid A, removing root leaves A, B, this.
	 */
	private List getTaskRelatedInfoChain(String fromid) throws GranException {
		TaskRelatedInfo tr = TaskRelatedManager.getInstance().find(getTask().getId());
		List l = TaskRelatedManager.getInstance().getCache().getAncestors(tr);
		l.add(tr);
		if (fromid != null) {
			TaskRelatedInfo tr2 = TaskRelatedManager.getInstance().find(fromid);
			if (!l.contains(tr2)) return null;
			List l2 = TaskRelatedManager.getInstance().getCache().getAncestors(tr2);
			l.removeAll(l2);
		}
		return l;
	}


	/**
	 * Returns true as soon as userid appears in the ACL of this task or any ancestor; a null
	 * userid throws.
	 */
	public boolean hasAccess(String userid) throws GranException {
		List l = getTaskRelatedInfoChain(null);
	
		Iterator it = l.iterator();
		while (it.hasNext()) {
			TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
			TreeSet acl = tr.getAcl();
			Iterator aclIterator = acl.iterator();
			while (aclIterator.hasNext()) {
				InternalACL a = (InternalACL)aclIterator.next();
				if (userid.equals(a.getUserId())) return true;
			}
		}		
		return false;
	}
	
	/**
	 * Gathers the union of user ids over the whole chain; the TreeSet sorts them and drops
	 * duplicates.
	 */
	public TreeSet getAllowedUsers() throws GranException {
		TreeSet ret = new TreeSet();
		
		List l = getTaskRelatedInfoChain(null);

		Iterator it = l.iterator();
		while (it.hasNext()) {
			TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
			TreeSet acl = tr.getAcl();
			Iterator aclIterator = acl.iterator();
			while (aclIterator.hasNext()) {
				InternalACL a = (InternalACL)aclIterator.next();
				ret.add(a.getUserId());
			}
		}		
		return ret;
	}
	
	public ArrayList getInternalACLCollection() throws GranException {
		ArrayList ret = new ArrayList();
		List l = getTaskRelatedInfoChain(null);
		Iterator it = l.iterator();
		while (it.hasNext()) {
			TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
			TreeSet acl = tr.getAcl();
			ret.addAll(acl);
		}		
		return ret;
	}

	/**
	 * Starts from the user's own prstatus id and walks the chain in order. An ACL entry for the
	 * user with override 1 clears everything gathered so far, including that starting id, but
	 * statuses already gathered in the current node's TreeSet survive and are added back. Ids
	 * already in ret are skipped.
	 */
	public ArrayList getAllowedPrstatuses(String userid) throws GranException {
		ArrayList ret = new ArrayList();
		ret.add(UserCacheManager.getInstance().find(userid).getUser().getPrstatus().getId());
		List l = getTaskRelatedInfoChain(null);

		Iterator it = l.iterator();
		while (it.hasNext()) {
			TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
			TreeSet acl = tr.getAcl();
			TreeSet prstatuses = new TreeSet();
			Iterator aclIterator = acl.iterator();
			while (aclIterator.hasNext()) {
				InternalACL a = (InternalACL)aclIterator.next();
				if (a.getUserId().equals(userid)) {
					if (a.getOverride() != null && a.getOverride().intValue()==1) {
						ret.clear();
					}					
					if (!ret.contains(a.getPrstatusId())) {
						prstatuses.add(a.getPrstatusId());
					}
				}
			}
			ret.addAll(prstatuses);
		}
		return ret;
	}
	
	public boolean onSight(String userid) throws GranException {
		// The task whose id is "1" is visible to every user.
		if (task.getId().equals("1")) return true;
		
		if (hasAccess(userid)) return true;

		// A new TaskRelatedInfo with this id serves as the lookup key. Any ACL entry for the user
		// on a descendant also grants sight.
		List l = TaskRelatedManager.getInstance().getCache().getDescendents(new TaskRelatedInfo(this.getTask().getId()));
		
		Iterator it = l.iterator();
		while (it.hasNext()) {
			TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
			TreeSet acls = tr.getAcl();
			Iterator aclIterator = acls.iterator();
			while (aclIterator.hasNext()) {
				InternalACL a = (InternalACL)aclIterator.next();
				if (userid.equals(a.getUserId())) return true;
			}
		}		
		return false;
	}
}
