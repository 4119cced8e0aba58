/*
 * Carries out permission-checked task operations: editing, creating, deleting and cancelling tasks
 * through Hibernate, reading the task tree from the task cache, and ranking similar tasks with a
 * Lucene index. Each public method first resolves a SessionContext from the session id, and its
 * action and ACL checks decide what may be read or changed. Each write opens its own Hibernate
 * session and transaction, commits or rolls back, and closes the session before the task cache is
 * invalidated. Tree lookups combine TaskCacheItem chains with other adapters reached through
 * AdapterManager, and several methods call back into the secured task adapter manager for chains
 * and project lists.
 */
package gran.app.adapter.external.task;

import gran.app.Config;
import gran.app.Defaults;
import gran.app.TaskNumerator;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredTaskAdapter;
import gran.app.adapter.kernel.index.BaseIndexAdapter;
import gran.app.filter.FValue;
import gran.app.filter.TaskList;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.slider.Slider;
import gran.cache.Action;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.CantDeleteTaskException;
import gran.exception.GranException;
import gran.exception.TaskNotFoundException;
import gran.exception.UserException;
import gran.model.Category;
import gran.model.Longtext;
import gran.model.Priority;
import gran.model.Status;
import gran.model.Task;
import gran.model.User;
import gran.secured.SecuredCategoryBean;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredPriorityBean;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.tools.formatter.DateFormatter;
import gran.tools.formatter.HourFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * Holds no instance state; only the two static floats below, which tune the ranking in
 * findSimilarImpl.
 */
public class BaseSecuredTaskAdapter implements SecuredTaskAdapter
{
  /**
   * Added to a score that is already a key in the ranking map, so that equal scores still get
   * distinct keys.
   */
  private static float alittle = 0.000001f;
  /**
   * Only tasks whose summed similarity score is above 0.1 are returned by findSimilarImpl.
   */
  private static float treshhold = 0.1f;

  public boolean init()
  {
    return true;
  }

  public String getDescription()
  {
    return "Secured Task Adapter";
  }

  /**
   * Applies an edit form to one task, field by field, each field guarded by its own action
   * permission, then fixes up longtext, cache and mail outside the transaction.
   */
  public void updateTaskImpl(String sessionId, String id, String shortname, String name, String description, String hrs, String mns, String deadline, String category, String priority, String parent, String handlerId, boolean sendMail) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    // Without editTask permission the call returns silently, with no exception and no change.
    if (! sc.canAction(Action.editTask, id))
      return;

    try
    {
      // Hours and minutes are joined into one double; a result of exactly 0.0 later clears the
      // budget rather than storing zero.
      Double budget = new HourFormatter(hrs, mns).DoubleValue();

      DateFormatter df = sc.getUser().getDateFormatter();

      // long descriptions are stored separately as a longtext
      String longtext = null;
      // Descriptions over 2000 characters are stored through the longtext adapter before the
      // Hibernate session opens, and the plain description is nulled so the task row holds only
      // the link.
      if (description != null && description.length() > 2000 && sc.allowedByACL(id) && sc.canAction(Action.editTaskDescription, id))
      {
        longtext = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(description);
        description = null;
      }

      // The replaced longtext id is kept here and only deleted after the commit has succeeded.
      String oldlongtextid = null;

      Session sess = Config.getInstance().getSessionFactory().openSession();
      Transaction tr = sess.beginTransaction();
      Task t = null;
      Category cat = null;
      Task par = null;
      Priority pri = null;
      String oldParent = null;
      try
      {
        // If the ACL denies the task, nothing is loaded or changed, but the empty transaction
        // still commits.
        if (sc.allowedByACL(id))
        {
          t = (Task) sess.load(Task.class, id); 
  
          // A task named as its own parent is treated as having no new parent.
          if (id.equals(parent))
            parent = null;
  
          // The new parent comes from the task cache, not the Hibernate session; an empty string
          // means no parent.
          if ((parent != null) && (! parent.equals("")))
            par = TaskCacheManager.getInstance().find(parent).getTask();
  
          cat = (Category) sess.load(Category.class, category);
          
          if(t.getParent() != null )
            oldParent = t.getParent().getId();
  
          // An explicit priority id wins; otherwise the default priority of the chosen category's
          // workflow is used, and if there is none pri stays null.
          if ((priority != null) && (! priority.equals("")))
            pri = (Priority) sess.load(Priority.class, priority);
          else if (Defaults.getPriority(sessionId, ((Category)sess.load(Category.class, category)).getWorkflow().getId()) != null)
            pri = (Priority) sess.load(Priority.class, Defaults.getPriority(sessionId, ((Category)sess.load(Category.class, category)).getWorkflow().getId()).getId());
  
          if (sc.canAction(Action.editTaskAlias, id))
            t.setShortname(shortname);
  
          if (sc.canAction(Action.editTaskName, id))
            t.setName(name);
  
          if (sc.canAction(Action.editTaskDescription, id))
          {
            t.setDescription(description);
            // With description permission any existing longtext is always detached, so an edit
            // replaces it with the new one or with none.
            if (t.getLongtext() != null)
            {
              oldlongtextid = t.getLongtext().getId();
              t.setLongtext(null);
            }
            if (longtext != null)
              t.setLongtext((Longtext)sess.load(Longtext.class, longtext));
          }
  
          if (sc.canAction(Action.editTaskBudget, id))
          {
            // A zero budget is stored as null, for example when both hours and minutes add up to
            // nothing.
            if (! budget.equals(new Double(0)))
              t.setBudget(budget);
            else
              t.setBudget(null);
          }
  
          if (sc.canAction(Action.editTaskDeadline, id))
          {
            // The deadline is parsed with the current user's date formatter; an empty or null
            // value clears it.
            if ((deadline != null) && (! deadline.equals("")))
              t.setDeadline(df.parse(deadline));
            else
              t.setDeadline(null);
          }
  
          // A null handlerId leaves the current handler in place.
          if (sc.canAction(Action.editTaskHandler, id) && handlerId != null)
            t.setHandler(UserCacheManager.getInstance().find(handlerId).getUser());
  
          // Update date and category are set on every permitted edit, without a finer permission
          // check.
          t.setUpdatedate(new Timestamp(System.currentTimeMillis()));
          t.setCategory(cat);
  
          if (sc.canAction(Action.editTaskPriority, id))
            t.setPriority(pri);
  
          // The parent can only be changed to a resolved task here; an empty parent leaves the old
          // parent in place.
          if (sc.canAction(Action.editTaskParent, id) && (par != null))
            t.setParent(par);
  
          // Flushing before commit sends the changed fields to the database inside this
          // transaction.
          sess.flush();
        }
        tr.commit();
      }
      catch (Exception ex)
      {
        tr.rollback();
        throw new GranException(ex);
      }
      finally
      {
        sess.close();
      }

      // This point is reached only after commit, because a rollback throws first, so a failed edit
      // keeps the old longtext.
      if (oldlongtextid != null)
        AdapterManager.getInstance().getLongtextAdapterManager().removeLongtext(oldlongtextid);

      // A move is reported only when there was an old parent, it differs from the requested one
      // and a new parent was resolved; every other edit is a plain update.
      if ((oldParent != null) && !oldParent.equals(parent) && (par != null))
        TaskCacheManager.getInstance().invalidateWhenMove(t.getId(), oldParent, par.getId());
      else
        TaskCacheManager.getInstance().invalidateWhenUpdate(t.getId());

      if ((parent != null) && (parent.equals("")))
        parent = null;
      // Mail goes out only if the caller asks and the global config allows it, with one
      // notification per allowed recipient.
      if (sendMail && Config.getInstance().isSendMail())
      {
        ArrayList recepients = AdapterManager.getInstance().getSecuredStepAdapterManager().getAllowedMsgRecepientList(sessionId, id, null);
        if (recepients != null)
        {
          for (Iterator i = recepients.iterator(); i.hasNext();)
          {
            AdapterManager.getInstance().getFilterNotifyAdapterManager().sendNotification(null, id, sc.getUserId(), ((SecuredUserBean) i.next()).getId(), false);
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new GranException(e);
    }
  }

  /**
   * Creates a new task in the given category with the workflow's start status, using the task
   * found for taskid as a template, and returns the new id.
   */
  public String createTaskImpl(String sessionId, String taskid, String userid, String categoryid, String name, String result) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    try
    {
      Session sess = Config.getInstance().getSessionFactory().openSession();
      Transaction trans = sess.beginTransaction();
      Task t = null;
      String newtaskid = null;
      try
      {
        // The template task is read from the task cache; its deadline may be copied below.
        Task currentTask = TaskCacheManager.getInstance().find(taskid).getTask();

        Category newCategory = (Category) sess.load(Category.class, categoryid);

        // The default priority belongs to the new category's workflow, not to the template task's
        // workflow.
        SecuredPriorityBean defaultPriority = Defaults.getPriority(sessionId, newCategory.getWorkflow().getId());

        // The id is a Hibernate UUID hex string made here rather than by the mapping.
        newtaskid = (String) new UUIDHexGenerator().generate(null, null);

        String startStatus = AdapterManager.getInstance().getSecuredWorkflowAdapterManager().getStartStatusId(sessionId, newCategory.getWorkflow().getId());
  
        sess.flush();
  
        User user = (User) sess.load(User.class, userid);
        // The template task from the cache is passed to the constructor together with the
        // submitter loaded by userid.
        t = new Task(newtaskid, name, newCategory, (Status) sess.load(Status.class, startStatus), null, user, null, currentTask);
        
        // Submit and update dates share one timestamp; cancelTaskImpl treats their equality as
        // "never edited since creation".
        Timestamp st = new Timestamp(System.currentTimeMillis());
        
        t.setSubmitdate(st);
        t.setUpdatedate(st);
  
        // Both permissions are checked against the template task id, since the new task is not
        // stored yet.
        if (sc.canAction(Action.editTaskDeadline, taskid))
          t.setDeadline(currentTask.getDeadline());
  
        if (sc.canAction(Action.editTaskPriority, taskid) && defaultPriority != null)
          t.setPriority((Priority) sess.load(Priority.class, defaultPriority.getId()));
  
        // The visible task number comes from the global numerator, separate from the UUID id.
        t.setNumber(Integer.toString(TaskNumerator.getInstance().getNextTaskNumber()));
        t.setAbudget(new Double(0));
  
        sess.flush();
        sess.save(t);
  
        trans.commit();
      }
      catch (Exception ex)
      {
        trans.rollback();
        throw new GranException(ex);
      }
      finally
      {
        sess.close();
      }
      // The cache learns of the insert only after the session is closed, so a failed save never
      // reaches it.
      TaskCacheManager.getInstance().invalidateWhenInsert(newtaskid);
      return t.getId();
    }
    catch (GranException ge)
    {
      throw new GranException(ge);
    }
    catch (Exception e)
    {
      throw new GranException();
    }
  }

  /**
   * Deletion needs only the ACL check inside removeTask; no action permission is tested.
   */
  public void deleteTaskImpl(String sessionId, String taskId) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
    removeTask(sc, taskId);
  }

  public void cancelTaskImpl(String sessionId, String taskId) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    SecuredTaskBean bean = new SecuredTaskBean(taskId, sc);
    // Only the submitter may cancel, and only while submit and update dates are still equal, as
    // set by createTaskImpl.
    if (sc.getUser().equals(bean.getSubmitter()) && bean.getSubmitdate().equals(bean.getUpdatedate()))
      removeTask(sc, taskId);
  }

  /**
   * Deletes one task and its attachments in a single transaction, clearing any user default
   * project that points at it.
   */
  private void removeTask(SessionContext sc, String taskId) throws GranException
  {
    try
    {
      Session sess = Config.getInstance().getSessionFactory().openSession();
      try
      {
       
        Transaction trans = sess.beginTransaction();
        Task task = null;
        try
        {
          // A task denied by the ACL is left alone, yet the commit and cache invalidation below
          // still run.
          if (sc.allowedByACL(taskId))
          {
            task = (Task) sess.load(Task.class, taskId);

            // users having this task as default project lose it
            List users = sess.createQuery("select user from gran.model.User as user where user.defaultProject = :defaultProject")
              .setString("defaultProject", taskId).setCacheable(true).list();
            // Each user whose default project is this task has it cleared and their user cache
            // entry dropped before the task is deleted.
            for (Iterator it = users.iterator(); it.hasNext(); )
            {
              User user = (User) it.next();
              user.setDefaultProject(null);
              UserCacheManager.getInstance().invalidateUser(user.getId());
            }
            
            sess.delete(task);
  
            sess.flush();
  
            // Attachments are removed before the commit, so a failure here rolls back the task
            // deletion too.
            AdapterManager.getInstance().getAttachmentAdapterManager().deleteAllAttachments(taskId);
          }
        }
        catch (Exception ex)
        {
          trans.rollback();
          // The error carries the task name when the task was loaded, otherwise its id.
          throw new CantDeleteTaskException(ex, task != null ? task.getName() : taskId);
        }
        trans.commit();
      }
      finally
      {
        sess.close();
      }
      // The cache is invalidated only after the session is closed and the deletion has committed.
      TaskCacheManager.getInstance().invalidateWhenRemove(taskId);
    }
    catch (UserException de)
    {
       // UserException subtypes pass through unchanged; any other failure becomes a GranException
       // with only the message text.
       throw de;
    }
    catch (Exception e)
    {
      throw new GranException(e.getMessage());
    }
  }

  /**
   * Builds one page of the filtered task list under the active task.
   */
  public Slider getTaskListImpl(String sessionId, String taskid, String filter, boolean withUDF, int pagen, String keyword, String order, Slider result) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
    SecuredTaskBean activeTask = new SecuredTaskBean(taskid, sc);

    FValue filterValues = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionId, filter).getFValue();
    String onPageStr = filterValues.get(FValue.ONPAGE);
    int onPage;
    // A filter without an on-page value shows 20 tasks per page; a non-numeric value makes the
    // Integer parse throw.
    if (onPageStr == null || onPageStr.equals(""))
      onPage = 20;
    else
      onPage = new Integer(onPageStr).intValue();

    TaskList taskList = new TaskList(activeTask);

    // The Slider receives the whole filtered list and splits it into pages of onPage entries.
    Slider taskSlider = new Slider(
        taskList.getTaskList(sessionId, filterValues, withUDF, false, keyword, order),
        onPage,
        activeTask.getId(),
        keyword,
        order);

    taskSlider.setPage(pagen);

    return taskSlider;
 }

  /**
   * Scans the caller's allowed projects for an exact, case-sensitive name match and returns the
   * first hit, or null.
   */
  public String findTaskIdByNameImpl(String sessionId, String name, String result) throws GranException, TaskNotFoundException
  {
    ArrayList c = AdapterManager.getInstance().getSecuredTaskAdapterManager().getProjectList(sessionId);

     if (c!=null && !c.isEmpty())
     {
       for (Iterator i = c.iterator(); i.hasNext();)
       {
         SecuredTaskBean project = (SecuredTaskBean)i.next();
         if (project.getName().equals(name))
           return project.getId();
       }
     }

    return null;
  }

  /**
   * Lists the projects the current task could be moved under.
   */
  public ArrayList getPossibleParentListImpl(String sessionId, String taskid, ArrayList result) throws GranException
  {
    try
    {
      SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

      ArrayList tasksWithShortNames = UserCacheManager.getInstance().find(AdapterManager.getInstance().getSecuredUserAdapterManager().getUserId(sessionId)).getProjects(sessionId);
      ArrayList resultCol = new ArrayList();
      SecuredTaskBean curTask = new SecuredTaskBean(taskid, sc);

      // A task with no parent gets an empty list, so root tasks cannot be moved here.
      if (curTask.getParent() == null)
        return resultCol;

      SecuredCategoryBean curCategory = curTask.getCategory();
      // The category's task id bounds the candidates: a candidate must be connected to this task.
      String categoryTask = curCategory.getTaskId();

      for(Iterator iter = tasksWithShortNames.iterator(); iter.hasNext(); )
      {
        SecuredTaskBean task = (SecuredTaskBean)iter.next();

        // A null chain from the candidate's cache item is read as "not connected"; taskid must
        // give null and the category task must give a chain.
        TaskCacheItem tci = TaskCacheManager.getInstance().find(task.getId());

        // not itself, not the current parent, not a descendant, but inside the category's task
        if (! task.getId().equals(taskid) &&
              !(curTask.getParent() != null && (task.getId().equals(curTask.getParentId()))) &&
              tci.getTaskIdChain(taskid) == null &&
              tci.getTaskIdChain(categoryTask) != null )
        {
          resultCol.add(task);
        }
      }

     return resultCol;
    }
    catch(Exception e)
    {
      throw new GranException(e);
    }
  }

  /**
   * Returns secured beans for the cached chain between startid and stopid, or null when the two
   * are not connected.
   */
  public LinkedList getTaskChainImpl(String sessionId, String startid, String stopid, LinkedList result) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    try
    {
      LinkedList list = new LinkedList();

      // No stop id gives an empty list, not null.
      if (stopid == null)
        return list;

      // Equal start and stop give a one-element list without touching the cache chain.
      if (startid != null && startid.equals(stopid))
      {
        list.add(new SecuredTaskBean(startid, sc));
        return list;
      }

      TaskCacheItem tci = TaskCacheManager.getInstance().find(stopid);

      LinkedList taskChain = tci.getTaskIdChain(startid);
      if (taskChain == null)
        return null;

      // Each id is prepended, so the result runs in the reverse of the order getTaskIdChain
      // yields.
      for (Iterator it = taskChain.iterator(); it.hasNext(); )
        list.addFirst(new SecuredTaskBean(it.next().toString(), sc));

      return list;
    }
    catch(Exception e)
    {
      throw new GranException(e);
    }
  }

  public ArrayList getProjectListImpl(String sessionId, ArrayList result) throws GranException
  {
    try
    {
      return getAllowedProjects(sessionId);
    }
    catch(Exception e)
    {
      throw new GranException(e);
    }
  }

  /**
   * Returns the children of a task the caller may see: all of them with update rights, otherwise
   * one entry per directly accessible task below it.
   */
  public HashSet getAllowedChildrenSetImpl(String sessionId, String taskid, HashSet result) throws GranException
  {
     HashSet list = new HashSet();
     
     SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
     
     SecuredTaskBean task = new SecuredTaskBean(TaskCacheManager.getInstance().find(taskid), sc);

     if (task.canUpdate())
     {
       list.addAll(task.getChildren());
     }
     else
     {
       // Without update rights, each task the user has direct ACL access to is used to find the
       // branch of taskid that leads to it.
       List allowed = AdapterManager.getInstance().getAclAdapterManager().getDirectAccessList(sc.getUserId());
       Iterator iter=allowed.iterator();

       while ( iter.hasNext() )
       {
         String key = iter.next().toString();
         LinkedList path = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sessionId, taskid, key);
         // The chain's head is dropped and the new head is added; for a chain [A, B, C] that is B,
         // while one-element chains add nothing.
         if (path!=null && path.size() > 1)
         {
           path.remove(0);
           list.add(path.get(0));
         }
       }
     }

    return list;
  }


  /**
   * Like getAllowedChildrenSetImpl, but returns whole subtrees as beans.
   */
  public HashSet getAllowedChildrenWithSubtasksSetImpl(String sessionId, String taskid, HashSet result) throws GranException
  {
    HashSet list = new HashSet();
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    // With ACL access to taskid, every cached descendant of it is returned.
    if (sc.allowedByACL(taskid))
    {
      Iterator iter = TaskCacheManager.getInstance().find(taskid).getChildrenRecursive().iterator();
      String key;
      while (iter.hasNext())
      {
        key = (String) iter.next();
        list.add(new SecuredTaskBean(TaskCacheManager.getInstance().find(key), sc));
      }
    }
    else
    {
      List allowed = AdapterManager.getInstance().getAclAdapterManager().getDirectAccessList(sc.getUserId());
      Iterator iter = allowed.iterator();

      TaskCacheManager tcm = TaskCacheManager.getInstance();

      while (iter.hasNext())
      {
        String key = iter.next().toString();
        LinkedList path = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sessionId, taskid, key);
        // Otherwise any directly accessible task with a chain to taskid is added together with all
        // its cached descendants.
        if (path != null)
        {
          TaskCacheItem tciKey = tcm.find(key);
          list.add(new SecuredTaskBean(tciKey, sc));
          Iterator iter2 = tciKey.getChildrenRecursive().iterator();
          String key2;
          while (iter2.hasNext())
          {
            key2 = (String) iter2.next();
            list.add(new SecuredTaskBean(tcm.find(key2), sc));
          }
        }
      }
    }

    return list;
  }

  /**
   * Picks the short name to show for a task from its chain up from the root.
   */
  public String getProjectNameImpl(String sessionId, String id, String result) throws GranException
  {
    LinkedList tciCol = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sessionId, null, id);

    // ROOT is returned when no task in the chain has a short name.
    String shortReturn = "ROOT";

    for (Iterator it = tciCol.iterator(); it.hasNext(); )
    {
      String shortname = ((SecuredTaskBean)it.next()).getShortname();
      // Each non-empty short name overwrites the previous one, so the last one in chain order
      // wins.
      if ((shortname != null) && (! shortname.equals("")))
        shortReturn = shortname;
    }

    return shortReturn;
  }

  /**
   * Resolves quick-go input by trying the task number, then the short name, then a project name,
   * stopping at the first hit.
   */
  public String findTaskIdByQuickGoImpl(String sessionid, String quick_go, String result) throws GranException
  {
    String task_id = null;

    if ((quick_go!=null) && (quick_go.length()!=0))
        task_id = AdapterManager.getInstance().getTaskAdapterManager().findByNumber(quick_go);
    if (task_id == null && (quick_go!=null) && (quick_go.length()!=0))
        task_id = AdapterManager.getInstance().getTaskAdapterManager().findByShortName(quick_go);

    if (task_id == null && (quick_go!=null) && (quick_go.length()!=0))
        task_id = AdapterManager.getInstance().getSecuredTaskAdapterManager().findTaskIdByName(sessionid, quick_go);

    return task_id;
  }

  /**
   * Returns beans for open project tasks that the caller's ACL allows.
   */
  private ArrayList getAllowedProjects(String sessionId) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
    ArrayList ret = new ArrayList();
    List tmpList = new ArrayList();

    try
    {
      Session sess = Config.getInstance().getSessionFactory().openSession();
      try
      {

      	// Selects ids of tasks whose category is a project and whose status is not final, with
      	// isfinish 0 or null counting as open.
      	tmpList = sess.createQuery("select t.id from t in class gran.model.Task, c in class gran.model.Category, s in class gran.model.Status where t.category=c.id and c.isproject=1 and t.status = s.id and (s.isfinish=0 or s.isfinish is null)").setCacheable(true).list();

      	for (Iterator it = tmpList.iterator(); it.hasNext();) 
      	{
          String taskid = (String)it.next();
      	
      		// The bean is built from the id alone, without the session context used for the ACL
      		// check.
      		if (sc.allowedByACL(taskid)) 
      			ret.add(new SecuredTaskBean(taskid));
      		}
      	}
      catch (Exception ex)
      {
        throw new GranException(ex);
      }
      finally
      {
        sess.close();
      }

      return ret;
    }
    catch (Exception e)
    {
      throw new GranException(e);
    }
  }

  /**
   * Ranks tasks similar to one task by searching the index with its name, description and message
   * text, and returns scores mapped to beans, highest first.
   */
  public TreeMap findSimilarImpl(String sessionId, String id, TreeMap res) throws GranException
  {
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);

    HashMap list = new HashMap();

    try
    {
      // When the index is missing or locked, no search runs and an empty map is returned.
      if (IndexReader.indexExists(Config.getInstance().getIndexDir()+"/"+BaseIndexAdapter.INDEXDIR) && ! IndexReader.isLocked(Config.getInstance().getIndexDir()+"/"+BaseIndexAdapter.INDEXDIR))
      {
        Searcher searcher = new IndexSearcher(Config.getInstance().getIndexDir()+"/"+BaseIndexAdapter.INDEXDIR);
        try
        {
          Analyzer analyzer = new StandardAnalyzer();

          SecuredTaskBean stb = AdapterManager.getInstance().getSecuredFindAdapterManager().findTaskById(sessionId, id);

          // The name counts most, with boost 10, then the description with 5, then the message
          // text with 1; scores for the same task add up.
          list = search(sc, searcher, analyzer, stb.getName(), id, list, 10f);

          if(stb.getDescription() != null && !stb.getDescription().trim().equals(""))
            list = search(sc, searcher, analyzer, stb.getDescription(), id, list, 5f);

          StringBuffer text = new StringBuffer();

          // All message descriptions are joined with spaces into one query text.
          for(Iterator it = stb.getMessages().iterator(); it.hasNext(); )
          {
            SecuredMessageBean msg = (SecuredMessageBean)it.next();
            if (msg.getDescription() != null)
              text.append(msg.getDescription()).append(' ');
          }

          if(text != null && !text.toString().trim().equals(""))
            list = search(sc, searcher, analyzer, text.toString(), id, list, 1f);
        }
        finally
        {
          searcher.close();
        }
      }
    }
    catch (Exception e)
    {
      throw new GranException(e);
    }

    // keep only scores above the threshold, highest first
    TreeMap inverse = new TreeMap(new Comparator()
                                  {
                                    public int compare(Object o1, Object o2)
                                    {
                                      // Negating the natural comparison sorts the Float keys in
                                      // descending order.
                                      return - ((Comparable)o1).compareTo(o2);
                                    }
                                  });
    Float key;
    SecuredTaskBean value;
    for (Iterator i = list.keySet().iterator(); i.hasNext();)
    {
      value = (SecuredTaskBean) i.next();
      key = (Float) list.get(value);
      // Unboxed comparison against the 0.1 threshold drops weak matches.
      if (key > treshhold)
      {
        // nudge equal scores so no task overwrites another
        while (inverse.containsKey(key))
          key = new Float(key.floatValue()+alittle);
        // For example, two tasks scoring 0.5 end up under the keys 0.5 and 0.500001.
        inverse.put(key, value);
      }
    }

    return inverse;
  }

  /**
   * Runs one boosted query and adds each hit's score into the shared map, which it also returns.
   */
  private HashMap search(SessionContext sc, Searcher searcher, Analyzer analyzer, String searchstring, String id, HashMap list, float boost) throws Exception
  {
    // The raw text passes through checkLuceneCharacter before the query parser sees it.
    String search = AdapterManager.getInstance().getIndexAdapterManager().checkLuceneCharacter(searchstring);

    // The same text is matched against the name, description and message fields at once.
    Query query = MultiFieldQueryParser.parse(search,
                                               new String[]{"name", "description", "message"}, analyzer);
    query.setBoost(boost);
    Hits hits = searcher.search(query);

    for (int i=0; i< hits.length(); i++)
    {
      Document doc = hits.doc(i);
      String task_id = doc.get("id");

      // Hits without an id, the source task itself and tasks denied by the ACL are skipped.
      if (task_id != null && ! id.equals(task_id) && sc.allowedByACL(task_id))
      {
        SecuredTaskBean b = new SecuredTaskBean(task_id, sc);

        // A task found again has its scores summed: a name hit of 0.3 and a description hit of 0.2
        // give 0.5.
        if (list.containsKey(b))
        {
          Float oldvalue = (Float) list.get(b);
          list.put(b, new Float(oldvalue.floatValue() + hits.score(i)));
        }
        else
        {
          list.put(b, new Float(hits.score(i)));
        }
      }
    }

    return list;
  }
}
