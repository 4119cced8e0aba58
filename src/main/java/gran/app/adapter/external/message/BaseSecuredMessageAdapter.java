/*
 * Creates and deletes task messages, and keeps each task's summed message hours and the task cache
 * in step with them. Creation checks the createMessage action and, if the task passes the ACL,
 * fills in the workflow's default message status when none is given. It then runs the workflow
 * step, stores long text separately, and in one transaction applies the permitted budget, deadline
 * and priority edits to the task before saving the message. After creation or deletion,
 * actualizeActualBudget recomputes the task's hour total from the task cache. When mail is
 * enabled, the step adapter's recipients are notified. Listing applies a stored filter's values to
 * a task's messages.
 */
package gran.app.adapter.external.message;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.external.SecuredMessageAdapter;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.Action;
import gran.cache.MessageCacheItem;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.AccessDeniedException;
import gran.exception.CantDeleteMessageException;
import gran.exception.GranException;
import gran.exception.UserException;
import gran.model.Longtext;
import gran.model.Message;
import gran.model.Mstatus;
import gran.model.Priority;
import gran.model.Resolution;
import gran.model.Task;
import gran.model.User;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUserBean;
import gran.tools.formatter.HourFormatter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * The <CODE>BaseSecuredMessageAdapter</CODE> implements Kernel methods
 * for Message Adapter.
 * @see gran.app.adapter.external.SecuredMessageAdapter
 */

public class BaseSecuredMessageAdapter
      implements SecuredMessageAdapter {

    public boolean init() {
      return true;
    }

    public String getDescription() {
      return "Base Message Kernel Adapter";
    }

    public String createMessageImpl( String sessionid, String taskId, String mstatus, String text,
				     String hrs, String mns, String handler, String resolution,
				     String priority, String deadline, String budgetHrs, String budgetMns, String result )
	throws GranException {
    // This permission check runs before the try block, so AccessDeniedException reaches the caller
    // unwrapped.
    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionid);
    if (!sc.canAction( Action.createMessage, taskId ) )
    	throw new AccessDeniedException(getClass(), "createMessageImpl", sc);

      try {

        Message message = null;

	if ( sc.allowedByACL(taskId) ) {

          // No message type given: use the workflow's default one
          if ( mstatus == null || mstatus.length()==0 ) {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction trans = sess.beginTransaction();
            try {
              // The query finds the statuses of the workflow attached to the task's category, and
              // the first one flagged isDefault is taken.
              List mstatuses = sess.createQuery(
"select mstatus from gran.model.Mstatus as mstatus, gran.model.Task as task where task.id = :taskid and mstatus.workflow = task.category.workflow"
            		).setString("taskid", taskId).setCacheable(true).list();
	      Iterator i = mstatuses.iterator();
	      while (i.hasNext()) {
                Mstatus ms = (Mstatus) i.next();
                if (ms.isDefault()) {
	          mstatus=ms.getId();
                  break;
	        }
	      }
            } catch (Exception ex) {
              trans.rollback();
              throw new GranException( ex );
            } finally {
              sess.close();
            }
          }

	  // This also covers a workflow that has no default status.
	  if ( mstatus==null || mstatus.equals("") )
            throw new GranException( "mstatus = null, but default message type not available" );

    	  // Reads the user's current filter id for this task and stores it again as the current
    	  // filter. The workflow step that follows runs outside the message transaction below, so
    	  // its effects stay even if saving the message later fails.
    	  AdapterManager.getInstance().getSecuredFilterAdapterManager().
		setCurrentFilter(sessionid, taskId, sc.getUserId(),
		AdapterManager.getInstance().getSecuredFilterAdapterManager().
		getCurrentFilterId(sessionid, taskId, sc.getUserId()) );

          //Do step
      	  AdapterManager.getInstance().getSecuredStepAdapterManager()
	  	.step( sessionid, mstatus, taskId, sc.getUserId(), handler, resolution );

	  String newLongtext = null;
	  // Text longer than 2000 characters goes into a separate Longtext record created ahead of the
	  // transaction, and its id is linked to the message below. Shorter text is stored in the
	  // description.
	  if ( text.length() > 2000 ) {
	    newLongtext = AdapterManager.getInstance().getLongtextAdapterManager().
	    	createLongtext(text);
	  }

          Session sess = Config.getInstance().getSessionFactory().openSession();
          Transaction trans = sess.beginTransaction();
          try {
            // Hours and minutes are combined into one Double. A zero total becomes null, so for
            // example "0" and "0" give a message with no hours, which actualizeActualBudget skips.
            Double hrsmns = new HourFormatter(hrs, mns).DoubleValue();
            hrsmns = hrsmns.equals(new Double(0.0))? null: hrsmns;
            Task task = (Task) sess.load(Task.class,
                taskId);
            // The task's current values are the defaults, so a message records them whenever the
            // user may not change them.
            Double budgetObj = task.getBudget();
            Timestamp deadlineObj = task.getDeadline();
            Priority priorityObj = task.getPriority();
            User handlerObj = null;
	    // An empty or null handler leaves the message without a handler.
	    if (handler!=null && !handler.equals(""))
	      handlerObj=UserCacheManager.getInstance().find(handler).getUser();
	    Resolution resolutionObj = null;
	    //Resolution
            if (resolution!=null)
	      resolutionObj =
		(Resolution) sess.load(Resolution.class,
			resolution );
	    //Mstatus
            Mstatus mstatusObj = (Mstatus) sess.load(Mstatus.class, mstatus);
            //Budget
	    if (sc.canAction(Action.editMessageBudget, taskId)) {
              // A zero budget is stored as null on the message and leaves the task's budget
              // unchanged. Any other value replaces the task's budget.
              budgetObj = new HourFormatter(budgetHrs, budgetMns).DoubleValue();
	      budgetObj = budgetObj.equals(new Double(0.0))? null: budgetObj;
	      if (budgetObj!=null)
                task.setBudget( budgetObj );
	    }
            //Deadline
	    if (sc.canAction(Action.editMessageDeadline, taskId)) {
	      // A null deadline keeps the task's deadline, and an empty string clears it. Other text
	      // is parsed with the session user's date formatter.
	      if(deadline!=null) {
	        if (deadline.length()!=0)
                  deadlineObj = sc.getUser().getDateFormatter().parse(deadline);
                else
                  deadlineObj = null;
                task.setDeadline( deadlineObj );
	      }
	    }
            //Priority
	    if (sc.canAction(Action.editMessagePriority, taskId)) {
	      // A null priority keeps the task's priority. Otherwise the given priority id is loaded
	      // and set on both the task and the message.
	      if (priority!=null) {
	        priorityObj = (Priority) sess.load(Priority.class, priority);
                task.setPriority( priorityObj );
              }
	    }

	    //Create Message
            String msgid = (String) new net.sf.hibernate.id.UUIDHexGenerator().generate(null, null);
            // The author is the session's user, and the timestamp is the current time.
            message = new Message(msgid, task,
                (User) sess.load(User.class, sc.getUserId()),
                new Timestamp(System.currentTimeMillis()),
                mstatusObj,
                hrsmns,
                handlerObj,
                resolutionObj,
                priorityObj,
                deadlineObj,
                budgetObj);

            if (newLongtext != null)
              message.setLongtext((Longtext) sess.load(Longtext.class,
					newLongtext));
            else
              message.setDescription(text);

            // The task edits are flushed first; the commit then writes the new message.
            sess.flush();
            sess.save( message );
            trans.commit();
          } catch (Exception ex) {
            trans.rollback();
            throw new GranException( ex );
          } finally {
            sess.close();
          }
        }

        // This runs after the message transaction has committed, so the recomputed total includes
        // the new message's hours.
        actualizeActualBudget(taskId);

	  if (Config.getInstance().isSendMail() &&  message!=null) {
	    // Recipients are those the step adapter allows for the status actually used, including a
	    // default filled in above. Each one gets its own notification.
	    ArrayList recepients =
	      AdapterManager.getInstance().
	        getSecuredStepAdapterManager().
	          getAllowedMsgRecepientList(sessionid, taskId, mstatus);
            if (recepients!=null) {
              Iterator i = recepients.iterator();
	      while ( i.hasNext() )
                AdapterManager.getInstance().
                  getFilterNotifyAdapterManager().sendNotification(
                    message.getId(),
    	            taskId,
	            sc.getUserId(),
	            ((SecuredUserBean)i.next()).getId(),
	            true);
	    }
	  }

          return message.getId( );
      }
      catch ( GranException e ) {
      	// GranExceptions pass through as they are, and any other exception is wrapped with a fixed
      	// message.
      	throw e;
      }
      catch ( Exception e ) {
      	throw new GranException( e, "Can't create message.");
      }
    }

    public void  deleteMessageImpl(String sessionid, String id) throws GranException {
      try {
        Session sess = Config.getInstance().getSessionFactory().openSession();

	// The task id is captured before the delete, so the task's budget can be recomputed after the
	// session is closed.
	ArrayList taskList = new ArrayList();
        try {
          Transaction tr = sess.beginTransaction();

	  //Delete message
          Message m = null;
          try {
            m = (Message) sess.load(Message.class, id);
	    taskList.add( m.getTask().getId() );
            sess.delete(m);
            sess.flush();
          } catch (Exception ex) {
            tr.rollback();
            // The failed message is identified by its timestamp, or by an empty string if loading
            // it failed.
            throw new CantDeleteMessageException(ex, (m!=null? m.getTime().toString(): ""));
          }

          tr.commit();
        } finally {
          sess.close();
        }

	// Runs only after a successful commit, for the one task whose message was removed.
	Iterator i = taskList.iterator();
	while ( i.hasNext() ) {
	  actualizeActualBudget((String) i.next());
        }

      } catch (UserException de) {
        throw de;
      } catch (Exception ex) {
        throw new GranException( ex );
      }
    }

    /**
     * Invalidates the cache first, so find returns the task's current message list. The hrs of
     * every message are summed, skipping nulls, so 1.5, null and 2.0 give 3.5. The sum is written
     * to the task's abudget in its own transaction.
     */
    private void actualizeActualBudget(String taskid) throws GranException {
      try{
        //Invalidate entry
        TaskCacheManager.getInstance().invalidateWhenChangeMessages(taskid);
        //Actualize actual budget
        TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
        ArrayList messages = tci.getMessages();
        Iterator it = messages.iterator();
        double sum = 0;
        while (it.hasNext() ) {
          MessageCacheItem msg = (MessageCacheItem) it.next();
          if (msg.getMessage().getHrs() != null)
            sum = sum + msg.getMessage().getHrs().doubleValue();
        }
        Session sess = Config.getInstance().getSessionFactory().openSession();
        Transaction tr = sess.beginTransaction();
        try {
          Task t = (Task) sess.load(Task.class,
            taskid);
          t.setAbudget( new Double(sum) );
          sess.flush();
          tr.commit();
        } catch (Exception ex) {
          tr.rollback();
          throw new GranException( ex );
        } finally {
          sess.close();
        }
      } catch (Exception ex) {
        throw new GranException( ex );
      }
      // Runs only if the update succeeded. It invalidates the task entry again so the next read
      // sees the new abudget.
      TaskCacheManager.getInstance().invalidateWhenUpdate(taskid);
    }

    /**
     * The filter argument is the id of a stored filter whose FValue supplies the criteria. The
     * result argument is never read.
     */
    public ArrayList getMessageListImpl(String sessionid, String taskid, String filter, ArrayList result) throws GranException {
      SessionContext sc = SessionManager.getInstance().getSessionContext(sessionid);
      SecuredTaskBean task = new SecuredTaskBean( taskid, sc );
      MessageList msgList = new MessageList( task );

      FValue filterValues = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionid, filter).getFValue();

      return msgList.getMessageList( sessionid, filterValues );
    }

}
