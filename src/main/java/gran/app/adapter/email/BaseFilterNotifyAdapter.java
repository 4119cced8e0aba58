/*
 * Builds and sends e-mail notifications for users who subscribed a filter to a task.
 * sendNotificationImpl asks the FilterNotifyAdapterManager for the subscriptions
 * (findNotificationImpl gathers them along the task's id chain), tests the task and message
 * against each subscription's filter, and mails the first match through sendMsg. sendMsgImpl gets
 * the subject, body and content type from the manager. getMsgTextImpl renders the body by feeding
 * the map from getDataMapImpl into the recipient's e-mail FreeMarker template, and that map can
 * embed the HTML reply form from addForms. Both send paths create a session for the recipient so
 * permission checks reflect that user, and they remove it in their finally blocks.
 */
package gran.app.adapter.email;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.FilterNotifyAdapter;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.app.filter.TaskList;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.task.MstatusHandlerResolutionListItem;
import gran.cache.Action;
import gran.cache.MessageCacheManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Notification;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredPriorityBean;
import gran.secured.SecuredResolutionBean;
import gran.secured.SecuredTaskBean;
import gran.secured.SecuredUDFValueBean;
import gran.secured.SecuredUserBean;
import gran.tools.BaseWrapper;
import gran.tools.Logger;
import gran.tools.MailWriter;
import gran.tools.Null;
import gran.tools.formatter.DateFormatter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * Holds no per-instance state. Each method either works inside the session named by its sessionId
 * argument or creates and removes a session of its own, so one instance can serve every
 * notification.
 */
public class BaseFilterNotifyAdapter implements FilterNotifyAdapter {
    /**
     * One logger for all instances; call, debug and assertVal on it only log and do not alter
     * control flow here.
     */
    private static transient Logger log = new Logger("gran.app.adapter.email.BaseFilterNotifyAdapter");

    /**
     * Nothing to prepare, so initialisation reports success unconditionally.
     */
    public boolean init() {
        return true;
    }

    public String getDescription() {
        return "Base Filter Notify Adapter";
    }

    /**
     * Assembles the FreeMarker root model for one task under one filter. The keys task, msglist,
     * filter, addval, titles and udfs are always set. The keys items, subudf, sublink, sublinktext
     * and submsg are set only when the subtask list is non-empty, so templates must test for them.
     * Every value is wrapped with the default BeansWrapper so templates can call bean getters, and
     * any exception is rethrown as GranException.
     */
    public Map getDataMapImpl(String sessionId, SecuredTaskBean task, String filterInfo, String filterId, ArrayList items, Map result) throws GranException {
        log.call("getDataMapImpl");
        Map root = new HashMap();
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        // The filter's FValue drives which columns are shown: its view list is checked against
        // FValue constants for the filter map and against FValue.UDF plus an id for user-defined
        // field columns.
        FValue fv = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionId, filterId).getFValue();
        try {
            // The message list is null when the session user may not view messages, and that null
            // is still wrapped into root as msglist, so templates must guard against it.
            ArrayList msglist = sc.canAction(Action.viewMessage, task.getId()) ? AdapterManager.getInstance()
                    .getSecuredStepAdapterManager().getMessageList(sessionId, task.getId()) : null;
            Map addval = new HashMap();
            StringBuffer pathBuf = new StringBuffer();
            StringBuffer pathBuf2 = new StringBuffer();
            // Computed once and reused both for the column captions and for every subtask's value
            // list, which keeps the two aligned. It needs the view permission, a filter that asks
            // for UDFs, and at least one filter UDF on the task.
            boolean taskUDFView = sc.canAction(Action.viewTaskUdf, task.getId()) && fv.needFilterUDF() && task.getFilterUDFValues().size() > 0;
            // The chain is requested with a null start task. Each task in the returned chain adds
            // one segment, in the chain's order, to both the HTML path and the plain path.
            Iterator taskChainIt = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sessionId, null,
                    task.getId()).iterator();
            while (taskChainIt.hasNext()) {
                SecuredTaskBean item = (SecuredTaskBean) taskChainIt.next();
                String url = Config.getInstance().getSiteURL();
                // Fetched and asserted on every pass; a missing site URL is only logged, and
                // getLink then receives null.
                log.assertVal(url != null, "vallalio.siteURL should be specified");
                String link = item.getLink(url);
                // The HTML path gets one linked line per chain task, the text path just names. For
                // a chain A, B the text path is " => A => B".
                String href = "<a href=\"" + link + "\">" + item.getName() +
                        "</a>";
                pathBuf.append(" => " + href + "\n");
                pathBuf2.append(" => " + item.getName());
            }
            addval.put("path_html", pathBuf.toString());
            addval.put("path_text", pathBuf2.toString());
            addval.put("filterInfo", filterInfo);
            addval.put("charset", Config.getInstance().getEncoding());
            // The date formatter is built from the session's time zone and locale, so dates in the
            // mail follow the recipient's settings and not the server's.
            addval.put("df", BeansWrapper.getDefaultInstance().wrap(new DateFormatter(sc.getTimezone(), sc.getLocale())));
            addval.put("userName", sc.getUser().getName());
            // Static models let templates call static methods of HourFormatter and BaseWrapper as
            // hf and bw without creating instances.
            TemplateHashModel staticModels = BeansWrapper.getDefaultInstance().getStaticModels();
            TemplateHashModel hf = (TemplateHashModel) staticModels.get("gran.tools.formatter.HourFormatter");
            addval.put("hf", hf);
            TemplateHashModel bw = (TemplateHashModel) staticModels.get("gran.tools.BaseWrapper");
            addval.put("bw", bw);
            // The reply form is embedded only when the user may create messages on the task and
            // form mail notification is enabled; otherwise addval has no Form key.
            if (sc.canAction(Action.createMessage, task.getId()) && Config.getInstance().isFormMailNotification())
                addval.put("Form", addForms(sessionId, task.getId(), task));
            addval.put("tasklink", task.getLink(Config.getInstance().getSiteURL()));
            // Localised column and field labels for the template; the nested maps subtask and
            // messages are added to it further down.
            Map titles = new HashMap();
            titles.put("TASKNUMBER", I18n.getString(sc.getLocale(), "Notify.java.TASKNUMBER"));
            titles.put("PATH", I18n.getString(sc.getLocale(), "Notify.java.PATH"));
            titles.put("ALIAS", I18n.getString(sc.getLocale(), "Notify.java.ALIAS"));
            titles.put("BUDGET", I18n.getString(sc.getLocale(), "Notify.java.BUDGET"));
            titles.put("ABUDGET", I18n.getString(sc.getLocale(), "Notify.java.ABUDGET"));
            titles.put("SUBMITDATE", I18n.getString(sc.getLocale(), "Notify.java.SUBMIT_DATE"));
            titles.put("UPDATEDATE", I18n.getString(sc.getLocale(), "Notify.java.UPDATE_DATE"));
            titles.put("CLOSEDATE", I18n.getString(sc.getLocale(), "Notify.java.CLOSE_DATE"));
            titles.put("DEADLINE", I18n.getString(sc.getLocale(), "Notify.java.DEADLINE"));
            titles.put("PRIORITY", I18n.getString(sc.getLocale(), "Notify.java.PRIORITY"));
            titles.put("CATEGORY", I18n.getString(sc.getLocale(), "Notify.java.CATEGORY"));
            titles.put("STATUS", I18n.getString(sc.getLocale(), "Notify.java.STATUS"));
            titles.put("RESOLUTION", I18n.getString(sc.getLocale(), "Notify.java.RESOLUTION"));
            titles.put("SUBMITTER", I18n.getString(sc.getLocale(), "Notify.java.SUBMITTER"));
            titles.put("HANDLER", I18n.getString(sc.getLocale(), "Notify.java.HANDLER"));
            titles.put("DESCRIPTION", I18n.getString(sc.getLocale(), "Notify.java.DESCRIPTION"));
            titles.put("FORMAT", I18n.getString(sc.getLocale(), "Messages.inc.TEXTFORMAT"));
            Map subtask = new HashMap();
            subtask.put("TASKNUMBER", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.TASKNUMBER"));
            subtask.put("CATEGORY", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.CATEGORY"));
            subtask.put("STATUS", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.STATUS"));
            subtask.put("RESOLUTION", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.RESOLUTION"));
            subtask.put("SUBMITTER", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.SUBMITTER"));
            subtask.put("SUBMITTERSTATUS", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.SUBMITTERSTATUS"));
            subtask.put("HANDLER", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.HANDLER"));
            subtask.put("HANDLERSTATUS", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.HANDLERSTATUS"));
            subtask.put("DEADLINE", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.DEADLINE"));
            subtask.put("SUBMITDATE", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.SUBMIT_DATE"));
            subtask.put("UPDATEDATE", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.UPDATE_DATE"));
            subtask.put("CLOSEDATE", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.CLOSE_DATE"));
            subtask.put("BUDGET", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.BUDGET"));
            subtask.put("ABUDGET", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.ABUDGET"));
            subtask.put("SUBTASKS", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.SUBTASKS"));
            subtask.put("MESSAGES", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.MESSAGES"));
            subtask.put("PRIORITY", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.PRIORITY"));
            subtask.put("NAME", I18n.getString(sc.getLocale(), "TaskListViewHTML.java.NAME"));
            ArrayList view = fv.getView();
            HashMap udfcol = task.getFilterUDFValues();
            ArrayList udfCaption = new ArrayList();
            // Captions come from a TreeSet of the filter UDF values, which orders them by their
            // natural ordering. The per-subtask loop below walks the same sorted set with the same
            // view test, so caption i matches value i in every row.
            if (taskUDFView) {
                Iterator udfIt = new TreeSet(udfcol.values()).iterator();
                while (udfIt.hasNext()) {
                    SecuredUDFValueBean udf = (SecuredUDFValueBean) udfIt.next();
                    if (view.contains(FValue.UDF + udf.getId()))
                        udfCaption.add(udf.getCaption());
                }
            }
            subtask.put("udfCaption", udfCaption);
            Map messages = new HashMap();
            messages.put("INFO", I18n.getString(sc.getLocale(), "Messages.inc.INFO"));
            messages.put("DESCRIPTION", I18n.getString(sc.getLocale(), "Messages.inc.DESCRIPTION"));
            messages.put("MESSAGETYPE", I18n.getString(sc.getLocale(), "Messages.inc.MESSAGE_TYPE"));
            messages.put("HANDLER", I18n.getString(sc.getLocale(), "Messages.inc.HANDLER"));
            messages.put("RESOLUTION", I18n.getString(sc.getLocale(), "TaskTitle.inc.RESOLUTION"));
            // Priority, deadline and budget labels exist only for users who may see the message
            // scheduler, matching the scheduler table in addForms.
            if (sc.canAction(Action.viewMessageScheduler, task.getId())) {
                messages.put("PRIORITY", I18n.getString(sc.getLocale(), "TaskTitle.inc.PRIORITY"));
                messages.put("DEADLINE", I18n.getString(sc.getLocale(), "TaskTitle.inc.DEADLINE"));
                messages.put("BUDGET", I18n.getString(sc.getLocale(), "TaskTitle.inc.BUDGET"));
            }
            messages.put("HOURS", I18n.getString(sc.getLocale(), "Messages.inc.HOURS"));
            messages.put("MESSAGES", I18n.getString(sc.getLocale(), "Notify.java.MESSAGES"));
            titles.put("subtask", subtask);
            titles.put("messages", messages);
            List udfs = new ArrayList();
            // Collects the task's own UDFs that are flagged for mail (getMail equal to 1) and have
            // a non-null value, each as a caption, value and type map. This is independent of the
            // filter view.
            if (sc.canAction(Action.viewTaskUdf, task.getId())) {
                HashMap taskUdfValues = task.getUDFValues();
                Iterator udfIt = new TreeSet(taskUdfValues.values()).iterator();
                while (udfIt.hasNext()) {
                    SecuredUDFValueBean udf = (SecuredUDFValueBean) udfIt.next();
                    String val = udf.getString(task);
                    log.debug("UDF value=" + val);
                    // getMail is checked for null before intValue so an unset flag skips the field
                    // instead of throwing.
                    if (udf.getMail() != null && udf.getMail().intValue() == 1 && val != null) {
                        Map hm = new HashMap();
                        hm.put("caption", udf.getCaption());
                        hm.put("value", val);
                        hm.put("type", udf.getUDFValue().getUdf().getType());
                        udfs.add(hm);
                    }
                }
            }
            root.put("task", BeansWrapper.getDefaultInstance().wrap(task));
            root.put("msglist", BeansWrapper.getDefaultInstance().wrap(msglist));
            Map filter = new HashMap();
            // Boolean flags telling the template which task columns the filter's view includes.
            filter.put("TASKNUMBER", new Boolean(view.contains(FValue.TASKNUMBER)));
            filter.put("CATEGORY", new Boolean(view.contains(FValue.CATEGORY)));
            filter.put("STATUS", new Boolean(view.contains(FValue.STATUS)));
            filter.put("RESOLUTION", new Boolean(view.contains(FValue.RESOLUTION)));
            filter.put("SUBMITTER", new Boolean(view.contains(FValue.SUBMITTER)));
            filter.put("SUBMITTERSTATUS", new Boolean(view.contains(FValue.SUBMITTERSTATUS)));
            filter.put("HANDLER", new Boolean(view.contains(FValue.HANDLER)));
            filter.put("HANDLERSTATUS", new Boolean(view.contains(FValue.HANDLERSTATUS)));
            filter.put("DEADLINE", new Boolean(view.contains(FValue.DEADLINE)));
            filter.put("SUBMITDATE", new Boolean(view.contains(FValue.SUBMITDATE)));
            filter.put("UPDATEDATE", new Boolean(view.contains(FValue.UPDATEDATE)));
            filter.put("CLOSEDATE", new Boolean(view.contains(FValue.CLOSEDATE)));
            filter.put("BUDGET", new Boolean(view.contains(FValue.BUDGET)));
            filter.put("ABUDGET", new Boolean(view.contains(FValue.ABUDGET)));
            filter.put("CHILDCOUNT", new Boolean(view.contains(FValue.CHILDCOUNT)));
            filter.put("MESSAGECOUNT", new Boolean(view.contains(FValue.MESSAGECOUNT)));
            filter.put("PRIORITY", new Boolean(view.contains(FValue.PRIORITY)));
            filter.put("DESCRIPTION", new Boolean(view.contains(FValue.DESCRIPTION)));
            filter.put("MESSAGEVIEW", new Boolean(view.contains(FValue.MESSAGEVIEW)));
            root.put("filter", BeansWrapper.getDefaultInstance().wrap(filter));
            // Per-subtask maps are keyed by subtask id: UDF values, HTML link path, plain path,
            // and message list.
            if (items != null && !items.isEmpty()) {
                root.put("items", BeansWrapper.getDefaultInstance().wrap(items));
                Map subudf = new HashMap();
                Map sublink = new HashMap();
                Map sublinktext = new HashMap();
                Map submsg = new HashMap();
                Iterator subtaskIt = items.iterator();
                while (subtaskIt.hasNext()) {
                    SecuredTaskBean subTask = (SecuredTaskBean) subtaskIt.next();
                    // Builds one string per visible UDF column. A subtask without that UDF, or
                    // with a null value, gets "" so the list length always equals udfCaption. With
                    // captions Cost and Owner and no Owner value, the list is ["12", ""].
                    if (taskUDFView) {
                        ArrayList list = new ArrayList();
                        Iterator udfIt = new TreeSet(udfcol.values()).iterator();
                        while (udfIt.hasNext()) {
                            SecuredUDFValueBean udf = (SecuredUDFValueBean) udfIt.next();
                            HashMap udfValues = subTask.getUDFValues();
                            if (view.contains(FValue.UDF + udf.getId())) {
                                SecuredUDFValueBean uval = (SecuredUDFValueBean) udfValues.get(udf.getId());
                                String val = "";
                                if (uval != null) {
                                    val = uval.getString(subTask);
                                    if (val == null)
                                        val = "";
                                }
                                list.add(val);
                            }
                        }
                        subudf.put(subTask.getId(), list);
                    }
                    StringBuffer st = new StringBuffer();
                    StringBuffer st2 = new StringBuffer();
                    String url = Config.getInstance().getSiteURL();
                    // Intermediate ancestors appear only when the filter has a "subtask" entry.
                    // The chain runs from the parent task to the subtask, and the subtask itself
                    // is skipped here because it is appended once below either way.
                    if (fv != null && fv.get("subtask") != null) {
                        Iterator chainIt = AdapterManager.getInstance().getSecuredTaskAdapterManager().getTaskChain(sessionId, task.getId(), subTask.getId()).iterator();
                        while (chainIt.hasNext()) {
                            SecuredTaskBean chainTask = (SecuredTaskBean) chainIt.next();
                            if (!subTask.getId().equals(chainTask.getId())) {
                                String link = chainTask.getLink(url);
                                // The HTML path uses escaped arrows and non-breaking spaces, and
                                // stripNull keeps a missing name from being printed as null inside
                                // the anchor.
                                st.append("=&gt;&nbsp;<a href=\"" + link + "\">" + Null.stripNull(chainTask.getName()) + "</a> ");
                                st2.append("=> " + chainTask.getName());
                            }
                        }
                    }
                    String link = subTask.getLink(url);
                    st.append("=&gt;&nbsp;<a href=\"" + link + "\">" + Null.stripNull(subTask.getName()) + "</a>");
                    st2.append("=> " + subTask.getName());
                    sublink.put(subTask.getId(), st.toString());
                    sublinktext.put(subTask.getId(), st2.toString());
                    // Messages are listed per subtask through the filter id. Empty lists are not
                    // stored, so a subtask without visible messages has no submsg entry at all.
                    ArrayList listMes = sc.canAction(Action.viewMessage, subTask.getId()) ? AdapterManager.getInstance().getSecuredMessageAdapterManager().getMessageList(sessionId, subTask.getId(), filterId) : new ArrayList();
                    if (!listMes.isEmpty())
                        submsg.put(subTask.getId(), listMes);
                }
                root.put("subudf", BeansWrapper.getDefaultInstance().wrap(subudf));
                root.put("sublink", BeansWrapper.getDefaultInstance().wrap(sublink));
                root.put("sublinktext", BeansWrapper.getDefaultInstance().wrap(sublinktext));
                root.put("submsg", BeansWrapper.getDefaultInstance().wrap(submsg));
            }
            root.put("addval", BeansWrapper.getDefaultInstance().wrap(addval));
            root.put("titles", BeansWrapper.getDefaultInstance().wrap(titles));
            root.put("udfs", BeansWrapper.getDefaultInstance().wrap(udfs));
            return root;
        } catch (Exception ex) {
            throw new GranException(ex);
        }
    }

    /**
     * Renders the mail body as the session user. The subtasks come from TaskList.getTaskList for
     * the filter. The template source belongs to the user's e-mail type and is decoded with
     * BaseWrapper.decodeString before parsing. The data map is fetched through the manager's
     * getDataMap, and the output is collected in a StringWriter.
     */
    public String getMsgTextImpl(String sessionId, String filterInfo, String filterId, String taskId, String result) throws GranException {
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        StringWriter out = new StringWriter();
        try {
            UserCacheItem uci = UserCacheManager.getInstance().find(sc.getUserId());
            SecuredTaskBean task = new SecuredTaskBean(taskId, sc);
            FValue fv = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionId, filterId).getFValue();
            TaskList tli = new TaskList(task);
            ArrayList items = tli.getTaskList(sessionId, fv, true);
            StringReader sr = new StringReader(BaseWrapper.decodeString(AdapterManager
                    .getInstance().getSecuredEmailTypeAdapterManager().getTemplate(sessionId, uci.getUser().getEmailType().getId())));
            // Naming the template after the e-mail type id only labels it; the Template
            // constructor parses the source at once, so syntax errors surface here and are
            // wrapped.
            Template temp = new Template(uci.getUser().getEmailType().getId(), sr);
            Map data = AdapterManager.getInstance().getFilterNotifyAdapterManager().getDataMap(sessionId, task, filterInfo, filterId, items);
            temp.process(data, out);
            out.flush();
        } catch (Exception ex) {
            throw new GranException(ex);
        }
        return out.getBuffer().toString();
    }

    /**
     * Subject format is prefix + "<" + project name + ">:" + task name + " #" + task number. With
     * an empty prefix, project Web, task Login fails and number 42 it reads "<Web>:Login fails
     * #42". The task is looked up in the cache twice.
     */
    public String getMsgSubjectImpl(String sessionId, String taskid, String userid, String prefix, String result) throws GranException {
        try {
            String number = " #" + TaskCacheManager.getInstance().find(taskid).getTask().getNumber();
            return prefix + "<" +
                    AdapterManager.getInstance().getSecuredTaskAdapterManager().getProjectName(sessionId, taskid) + ">:" +
                    TaskCacheManager.getInstance().find(taskid).getTask().getName() + number;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Returns the string of the user's e-mail type; sendMsgImpl passes it to MailWriter.send as
     * the message type.
     */
    public String getMsgTypeImpl(String sessionId, String userId, String result) throws GranException {
        try {
            UserCacheItem uci = UserCacheManager.getInstance().find(userId);
            return uci.getUser().getEmailType().getType().getString();
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Mails one filter notification about a task to toUser. A session is created as the recipient
     * so the subject, body and permission-dependent content are built with that user's rights and
     * locale. Nothing is sent when the user has no e-mail address or the body is null.
     */
    public void sendMsgImpl(String filterInfo, String filterId, String fromUser, String toUser, String taskId) throws GranException {
        String sessionId = null;
        try {
            log.call("sendByMail");
            sessionId = SessionManager.getInstance().create(toUser);
            SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
            SecuredUserBean user = new SecuredUserBean(toUser, sc);
            Session session = Config.getInstance().getSession();
            if (user.getEmail() != null && user.getEmail().length() > 0) {
                MailWriter mw = new MailWriter(session);
                log.debug("Send message to " + user.getEmail());
                String subject = AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgSubject(sessionId, taskId, toUser, "");
                // The subject is decoded the same way as the template source before it is used as
                // a header.
                subject = BaseWrapper.decodeString(subject);
                String text = AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgText(sessionId, filterInfo, filterId, taskId);
                String type = AdapterManager.getInstance().getFilterNotifyAdapterManager().getMsgType(sessionId, toUser);
                Address from;
                // Sender address: the sending user's own e-mail when present, otherwise the first
                // default reply-to address carrying that user's name; with no sending user, the
                // default reply-to without a name.
                if (fromUser != null) {
                    SecuredUserBean creator = new SecuredUserBean(fromUser, sc);
                    if (Null.isNotNull(creator.getEmail())) {
                        from = new InternetAddress(creator.getEmail(), creator.getName());
                    } else {
                        from = mw.getDefaultReplyTo(creator.getName())[0];
                    }
                } else {
                    from = mw.getDefaultReplyTo(null)[0];
                }
                if (text != null) {
                    // The recipient's display name is encoded with the vallalio.encoding system
                    // property, while the body uses the configured encoding with 8bit transfer.
                    // The remaining arguments are passed through as given.
                    mw.send(from, new InternetAddress[]{new InternetAddress(user.getEmail(), user.getName(), System.getProperty("vallalio.encoding"))}, null, null,
                            subject, text, null, Config.getInstance().getEncoding(), "8bit", type, 3, "taskId: " + taskId);
                }
            }
        } catch (Exception e) {
            throw new GranException(e);
        } finally {
            // the session made for this mail alone is dropped again
            SessionManager.getInstance().remove(sessionId);
        }
    }

    /**
     * Returns "" when the task has no available message types; otherwise returns an HTML form that
     * the recipient can submit back by mail. Every field the script reads is named in the form
     * itself, so renaming an input here means changing the script too.
     */
    private String addForms(String sessionId, String taskid, SecuredTaskBean tci) throws Exception {
        StringBuffer msgbuf = new StringBuffer();
        SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
        ArrayList mstatusColl = AdapterManager.getInstance().getSecuredStepAdapterManager().getAvailableMstatusList(sessionId, taskid);
        if (mstatusColl != null && !mstatusColl.isEmpty()) {
            msgbuf.append("\n<div id=\"submitForm\">\n");
            msgbuf.append("<script type='text/javascript'>\n");
            // Greys out and disables every form element without class NOT_DISABLED, then
            // re-enables the inputs and selects in the row of the clicked radio, its
            // parentNode.parentNode. As a result, only one message type row is enabled at a time.
            msgbuf.append("function disableControls(sender) {\n");
            msgbuf.append(" var el = document.forms['formX'].elements;\n");
            msgbuf.append("    for (var i = 0; i < el.length; i++)\n");
            msgbuf.append("        if (el[i].className != 'NOT_DISABLED') {\n");
            msgbuf.append("            el[i].disabled = true;\n");
            msgbuf.append("            if (el[i].type == 'text')\n");
            msgbuf.append("                 el[i].style.backgroundColor = '#d7d7d7';\n");
            msgbuf.append("        }\n");
            msgbuf.append("    var nde1 = sender.parentNode.parentNode.getElementsByTagName('input');\n");
            msgbuf.append("    var nde2 = sender.parentNode.parentNode.getElementsByTagName('select');\n");
            msgbuf.append("    for (var i = 0; i < nde1.length; i++) {\n");
            msgbuf.append("        nde1[i].disabled = false;\n");
            msgbuf.append("        if (nde1[i].type == 'text')\n");
            msgbuf.append("            nde1[i].style.backgroundColor = 'white';\n");
            msgbuf.append("    }\n");
            msgbuf.append("    for (var i = 0; i < nde2.length; i++) {\n");
            msgbuf.append("        nde2[i].disabled = false;\n");
            msgbuf.append("    }\n");
            msgbuf.append("}\n");
            msgbuf.append("\n");
            // Packs the form state into the hidden subject field. Eleven fields are joined with
            // "|" between ***DO_NOT_EDIT*** markers, in this order: task, user, message type,
            // hours, minutes, priority, deadline, budget hours, budget minutes, handler,
            // resolution.
            msgbuf.append("function makeSubject() {\n");
            msgbuf.append("    var el = document.forms['formX'].elements;\n");
            msgbuf.append("    var taskId = el['task_id'].value;\n");
            msgbuf.append("    var userId = el['user_id'].value;\n");
            msgbuf.append("    var mstatus = ' ';\n");
            msgbuf.append("    for (var i = 0; i < el['MSTATUS'].length; i++)\n");
            msgbuf.append("        if (el['MSTATUS'][i].checked == true) {\n");
            msgbuf.append("            mstatus = el['MSTATUS'][i].value;\n");
            msgbuf.append("            break;\n");
            msgbuf.append("        }\n");
            // An absent scheduler field yields ' '. An empty budget field yields '00', while empty
            // priority or deadline yields ' '.
            msgbuf.append("    var priority = el['PRIORITY'] ? (el['PRIORITY'].value == '' ? ' ' : el['PRIORITY'].value) : ' ';\n");
            msgbuf.append("    var deadline = el['DEADLINE'] ? (el['DEADLINE'].value == '' ? ' ' : el['DEADLINE'].value) : ' ';\n");
            msgbuf.append("    var budgetHrs = el['BUDGET_HRS'] ? (el['BUDGET_HRS'].value == '' ? '00' : el['BUDGET_HRS'].value) : ' ';\n");
            msgbuf.append("    var budgetMns = el['BUDGET_MNS'] ? (el['BUDGET_MNS'].value == '' ? '00' : el['BUDGET_MNS'].value) : ' ';\n");
            msgbuf.append("    var hours = '00';\n");
            msgbuf.append("    var min = '00';\n");
            msgbuf.append("    var handler = ' ';\n");
            msgbuf.append("    var resolution = ' ';\n");
            // Scans all elements by name prefix, and a later enabled match overwrites an earlier
            // one. Because disableControls leaves only the chosen row enabled, that row's hours,
            // minutes, handler and resolution end up in the subject.
            msgbuf.append("    for (var i = 0; i < el.length; i++) {\n");
            msgbuf.append("        if (el[i].name.indexOf('HRS') == 0 && el[i].disabled == false && el[i].value != '')\n");
            msgbuf.append("            hours = el[i].value;\n");
            msgbuf.append("        if (el[i].name.indexOf('MNS') == 0 && el[i].disabled == false && el[i].value != '')\n");
            msgbuf.append("            min = el[i].value;\n");
            msgbuf.append("        if (el[i].name.indexOf('HANDLER') == 0 && el[i].disabled == false)\n");
            msgbuf.append("            handler = el[i].value;\n");
            msgbuf.append("        if (el[i].name.indexOf('RESOLUTION') == 0 && el[i].disabled == false)\n");
            msgbuf.append("            resolution = el[i].value;\n");
            msgbuf.append("    }\n");
            // Example: task 7, user 3, type 5, 1 hour 30 minutes, handler u1 and no scheduler
            // fields gives ***DO_NOT_EDIT***7|3|5|1|30| | | | |u1| ***DO_NOT_EDIT***.
            msgbuf.append("    el['subject'].value = '***DO_NOT_EDIT***' + taskId + '|' + userId + '|' + mstatus + '|' + hours + '|' + min + '|' + priority + '|' + deadline + '|' + budgetHrs + '|' + budgetMns + '|' + handler + '|' + resolution + '***DO_NOT_EDIT***';\n");
            msgbuf.append("}\n");
            msgbuf.append("</script>\n");
            // The form posts by mailto to the mail.from property of the configured mail session,
            // and onSubmit fills the subject before the mail client takes over.
            msgbuf.append("<form onSubmit='makeSubject(); return true;' name='formX' action='mailto:" +
                    Config.getInstance().getSession().getProperty("mail.from") + "'>");
            // Scheduler fields appear only for users allowed to see them. Each one is either
            // editable or shown as text with a hidden input of the same name, so makeSubject can
            // still read the current value.
            if (sc.canAction(Action.viewMessageScheduler, taskid)) {
                String cp = tci.getPriorityId();
                String deadline = Null.stripNullInput(sc.getUser().getDateFormatter().parse(tci.getDeadline()));
                String budgetHrs = Null.stripNullInput(tci.getBudgetHours());
                String budgetMns = Null.stripNullInput(tci.getBudgetMinutes());
                msgbuf.append("<table id=\"messageScheduler\">\n<tr><th>" + I18n.getString(sc.getLocale(),
                        "TaskTitle.inc.PRIORITY") + "</th>");
                msgbuf.append("<th>" + I18n.getString(sc.getLocale(), "TaskTitle.inc.DEADLINE")
                        + "</th>");
                msgbuf.append("<th>" + I18n.getString(sc.getLocale(), "TaskTitle.inc.BUDGET") +
                        "</th>");
                msgbuf.append("</tr>\n<tr><td>");
                // Editable priority lists the workflow's priorities and preselects the one whose
                // id equals the task's current priority id.
                if (sc.canAction(Action.editMessagePriority, tci.getId())) {
                    msgbuf.append("<select class='NOT_DISABLED' name='PRIORITY'>");
                    ArrayList pc = AdapterManager.getInstance().getSecuredWorkflowAdapterManager().getPriorityList(sessionId, tci.getWorkflowId());
                    Iterator priorityIt = pc.iterator();
                    while (priorityIt.hasNext()) {
                        SecuredPriorityBean p = (SecuredPriorityBean) priorityIt.next();
                        msgbuf.append("<option value='" + p.getId() + "'" + (p.getId().equals(cp) ? " selected" : "") + ">" + p.getName() + "</option>");
                    }
                    msgbuf.append("</select>");
                } else if (cp != null) {
                    msgbuf.append(Null.stripNull(AdapterManager.getInstance().getSecuredFindAdapterManager()
                            .findPriorityById(sessionId, cp).getName()) + "<input class='NOT_DISABLED' type='hidden' name='PRIORITY' value='" + cp
                            + "'>");
                }
                msgbuf.append("</td>\n");
                if (sc.canAction(Action.editMessageDeadline, tci.getId())) {
                    msgbuf.append("<td><input class='NOT_DISABLED' type='text' name='DEADLINE' value='" + deadline
                            + "'></td>");
                } else {
                    msgbuf.append("<td>" + deadline +
                            "<input class='NOT_DISABLED' type='hidden' name='DEADLINE' value='" + deadline + "'></td>");
                }
                if (sc.canAction(Action.editMessageBudget, tci.getId())) {
                    msgbuf.append("<td><input class='NOT_DISABLED' type=\"text\" name=\"BUDGET_HRS\" value=\""
                            + budgetHrs + "\" size='3' maxlength='4'>&nbsp;" + I18n.getString(sc.getLocale(), "TaskInfo.inc.HH")
                            + "&nbsp;<input class='NOT_DISABLED' type=\"text\" name=\"BUDGET_MNS\" value=\"" + budgetMns +
                                    "\" size=2 maxlength=2>&nbsp;" + I18n.getString(sc.getLocale(), "TaskInfo.inc.MM") + "</td>");
                } else {
                    // With an empty budget, the visible hours and minutes text is left out, but
                    // both hidden budget inputs are still written.
                    msgbuf.append("<td>" + (budgetHrs.equals("") ? "" : budgetHrs + "&nbsp;" +
                                    I18n.getString(sc.getLocale(), "TaskInfo.inc.HH") + "&nbsp;" + budgetMns + "&nbsp;"
                                    + I18n.getString(sc.getLocale(), "TaskInfo.inc.MM")) +
                            "<input class='NOT_DISABLED' type=\"hidden\" name=\"BUDGET_HRS\" value=\"" + budgetHrs +
                            "\">&nbsp;<input class='NOT_DISABLED' type=\"hidden\" name=\"BUDGET_MNS\" value=\"" + budgetMns +
                            "\">&nbsp;</td>");
                }
                msgbuf.append("</tr></table><br>\n");
            }
            // One row per available message type follows, each with handler, resolution and time
            // inputs scoped to that type.
            msgbuf.append("<table id=\"messageType\">\n<tr>");
            msgbuf
                    .append("<th>" + I18n.getString(sc.getLocale(), "Notify.java.MESSAGE_TYPE") +
                            "</th><th>" + I18n.getString(sc.getLocale(), "Notify.java.HANDLER") + "</th><th>" +
                            I18n.getString(sc.getLocale(), "Notify.java.RESOLUTION") + "</th><th>" +
                            I18n.getString(sc.getLocale(), "Notify.java.HOURS") + "</th>");
            msgbuf.append("</tr>\n");
            // contains becomes true if any message type is marked default; the scan stops at the
            // first default.
            boolean firstCase = true;
            boolean contains = false;
            Iterator mstatusIt = mstatusColl.iterator();
            while (mstatusIt.hasNext()) {
                MstatusHandlerResolutionListItem mstatusItem = (MstatusHandlerResolutionListItem) mstatusIt.next();
                contains = mstatusItem.isDefault();
                if (contains)
                    break;
            }
            Iterator mstatusIt1 = mstatusColl.iterator();
            while (mstatusIt1.hasNext()) {
                MstatusHandlerResolutionListItem mstatusItem = (MstatusHandlerResolutionListItem) mstatusIt1.next();
                // A row starts checked if its type is default, or if it is the first row and no
                // type is default. For types A and B with B default, B is checked; with neither
                // default, A is checked.
                boolean ischecked = mstatusItem.isDefault() || (!contains && firstCase);
                msgbuf.append("<tr><td><input" + (!ischecked ? "" : " checked") + " id=\"" +
                        mstatusItem.getId() +
                        "\" class=\"NOT_DISABLED\" type=\"radio\" name=\"MSTATUS\" onClick=\"disableControls(this);\" onKeyDown=\"disableControls(this);\" value=\""
                        + mstatusItem.getId() + "\">" + mstatusItem.getName() + "</td>");
                String select = "";
                ArrayList handlerColl = mstatusItem.getHandlerList();
                log.assertVal(handlerColl != null, "Handler collection is null");
                // Handler ids become user beans in a TreeSet, so the options are sorted by the
                // beans' natural ordering, and entries that compare equal appear once.
                SortedSet userSet = new TreeSet();
                Iterator userIt = handlerColl.iterator();
                while (userIt.hasNext()) {
                    userSet.add(new SecuredUserBean((String) userIt.next(), sc));
                }
                Iterator handlerIt = userSet.iterator();
                // With no handlers the cell shows a localised notice instead of a select, so the
                // handler stays ' ' in the subject for that type.
                if (handlerColl.size() == 0) {
                    select = select + I18n.getString(sc.getLocale(), "Messages.inc.NO_HANDLERS") + "\n";
                } else if (handlerIt.hasNext()) {
                    // Each select is named HANDLER plus the message type id and starts disabled
                    // unless its row is checked, which matches what disableControls later toggles.
                    select = select + "<select name='HANDLER" + mstatusItem.getId() + "'" + (!ischecked ? " disabled" : "") + ">\n";
                    while (handlerIt.hasNext()) {
                        SecuredUserBean handlerUser = (SecuredUserBean) handlerIt.next();
                        // The task's current handler, when set, is preselected among the options.
                        select = select + "<option value=" + handlerUser.getId() + " " + (tci.getHandlerId() != null && tci.getHandlerId().equals(handlerUser.getId()) ? "selected" : "") +
                                ">" + handlerUser.getName() + "</option>\n";
                    }
                    select = select + "</select>\n";
                }
                msgbuf.append("<td>" + select + "</td>");
                // Resolutions are also sorted through a TreeSet; an empty set leaves the cell
                // blank.
                TreeSet resolutionColl = new TreeSet(mstatusItem.getResolutionList());
                select = "";
                if (resolutionColl.size() > 0) {
                    select = select + "<select name=\"RESOLUTION" + mstatusItem.getId() +
                            "\" style=\"width: 100px\" " + (!ischecked ? "disabled" : "") + ">\n";
                    boolean selected = false;
                    boolean hasDefault = false;
                    Iterator resolutionIt = resolutionColl.iterator();
                    while (resolutionIt.hasNext()) {
                        SecuredResolutionBean resolutionItem = (SecuredResolutionBean) resolutionIt.next();
                        if (!hasDefault) {
                            hasDefault = resolutionItem.isDefault();
                        }
                        // hasDefault latches once a default resolution is seen. An item is marked
                        // selected if it is a default, or if it is the last one and no default was
                        // seen. For R1, R2, R3 with none default, R3 is selected; for R1 (default)
                        // and R2, only R1 is.
                        selected = (!resolutionIt.hasNext() && !hasDefault) || resolutionItem.isDefault();
                        select = select + "<option " + (selected ? "selected" : "") + " value=" +
                                resolutionItem.getId() + ">" + resolutionItem.getName() + "</option>\n";
                    }
                    select = select + "</select>";
                } else {
                    select = select + "&nbsp;";
                }
                msgbuf.append("<td>" + select + "</td>");
                // Time inputs are named HRS and MNS without the type id; makeSubject still tells
                // the rows apart because only the chosen row's inputs stay enabled.
                select = "<input " + (!ischecked ? "disabled" : "") +
                        " type=\"text\" style=\"font-size: 8pt; background-color:" + (!ischecked ? "#d7d7d7" : "white") +
                        "\" name=\"HRS\" value=\"\" size=3 maxlength=4> " + I18n.getString(sc.getLocale(), "Notify.java.HH") +
                        " <input " + (!ischecked ? "disabled" : "") +
                        " type=\"text\" name=\"MNS\"  style=\"font-size: 8pt; background-color:" + (!ischecked ? "#d7d7d7" : "white") +
                        "\" value=\"\" size=2 maxlength=2 > " + I18n.getString(sc.getLocale(), "Notify.java.MM");
                msgbuf.append("<td>" + select + "</td>");
                msgbuf.append("</tr>");
                firstCase = false;
            }
            msgbuf.append("</table>\n<br>\n");
            // Hidden task, user and subject fields carry NOT_DISABLED so disableControls never
            // blanks them before makeSubject reads and fills them.
            msgbuf.append("<input class='NOT_DISABLED' type='hidden' name='task_id' value='" + taskid +
                    "'>\n");
            msgbuf.append("<input class='NOT_DISABLED' type='hidden' name='user_id' value='" + sc.getUserId()
                    + "'>\n");
            msgbuf.append("<input class='NOT_DISABLED' type='hidden' name='subject'>\n");
            msgbuf.append("<input class=\"NOT_DISABLED\" type=\"submit\" value=\"" +
                    I18n.getString(sc.getLocale(), "Notify.java.CREATE") + "\" name=\"ADDMESSAGE\">");
            msgbuf.append("</form></div>\n");
        }
        return msgbuf.toString();
    }

    /**
     * Collects the subscriptions that userid holds on the task or on any task in its id chain,
     * using one cacheable Hibernate query per chain id. Only subscriptions whose user is active
     * are kept, and addFirst puts those found for later chain ids ahead of earlier ones. The
     * Hibernate session opened here is closed in the finally block whatever the outcome.
     */
    public LinkedList findNotificationImpl(String taskid, String userid, LinkedList result) throws GranException {
        try {
            log.call("findNotificationImpl");
            LinkedList ret = new LinkedList();
            TaskCacheItem tci = TaskCacheManager.getInstance().find(taskid);
            net.sf.hibernate.Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                Iterator it = tci.getTaskIdChain(null).iterator();
                while (it.hasNext()) {
                    // Positional parameter 0 is the chain task id and 1 is the user id.
                    List tmpList = sess.createQuery("from n in class gran.model.Notification where n.task=? and n.user=?").setString(0, (String) it.next()).setString(
                            1, userid).setCacheable(true).list();
                    if (tmpList != null && !tmpList.isEmpty()) {
                        Iterator notifIt = tmpList.iterator();
                        while (notifIt.hasNext()) {
                            Notification not = (Notification) notifIt.next();
                            // initialize lazy associations before the session is closed
                            not.getFilter().getName();
                            not.getTask().getName();
                            not.getUser().getName();
                            // Inactive subscribers are dropped here, so an inactive user gets no
                            // notification.
                            if (AdapterManager.getInstance().getUserAdapterManager().getActive(not.getUser().getId()))
                                ret.addFirst(not);
                        }
                    }
                }
            } catch (Exception ex) {
                // Exceptions from the query are wrapped here and wrapped once more by the outer
                // catch.
                throw new GranException(ex);
            } finally {
                sess.close();
            }
            return ret;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Sends at most one filter notification about a task to toUser. Subscriptions are fetched
     * through the manager, a session is created as toUser, and each subscription's filter is
     * applied to the message and the task in list order. A null messageid skips the message test,
     * so only the task must pass; checkMessages is handed to the task test.
     */
    public void sendNotificationImpl(String messageid, String taskid, String fromUser, String toUser, boolean checkMessages) throws GranException {
        try {
            log.call("sendNotificationImpl");
            LinkedList notif = AdapterManager.getInstance().getFilterNotifyAdapterManager().findNotification(taskid, toUser);
            if (notif != null && !notif.isEmpty()) {
                net.sf.hibernate.Session sess = Config.getInstance().getSessionFactory().openSession();
                String sessionId = null;
                try {
                    sessionId = SessionManager.getInstance().create(toUser);
                    SessionContext sc = SessionManager.getInstance().getSessionContext(sessionId);
                    SecuredTaskBean taskBean = new SecuredTaskBean(taskid, sc);
                    MessageList messageList = new MessageList(taskBean);
                    TaskList taskList = new TaskList(taskBean);
                    // The task's filter UDF values come from the task cache and are reused for
                    // every subscription's task test.
                    HashMap udfHash = TaskCacheManager.getInstance().find(taskid).getFilterUDFValues();
                    ListIterator li = notif.listIterator();
                    while (li.hasNext()) {
                        Notification sub = (Notification) li.next();
                        // Each subscription has its own filter, so the FValue is reloaded per
                        // subscription before testing.
                        FValue fv = AdapterManager.getInstance().getSecuredFilterAdapterManager().getFValue(sessionId, sub.getFilter().getId()).getFValue();
                        if ((messageid == null || messageList.pass(new SecuredMessageBean(MessageCacheManager.getInstance().find(messageid), sc), fv)) && taskList.pass(new SecuredTaskBean(taskid, sc), fv, udfHash, checkMessages)) {
                            // filterInfo is localised in the subscriber's locale and names the
                            // filter and the subscribed task in quotes; the mail template shows it
                            // through addval.
                            String filterInfo = I18n.getString(sub.getUser().getLocale(), "HTMLFilterNotifyAdapter.java.FMESSAGE1") + " '" +
                                    sub.getFilter().getName() + "' " +
                                    I18n.getString(sub.getUser().getLocale(), "HTMLFilterNotifyAdapter.java.FMESSAGE2") + " '" +
                                    sub.getTask().getName() + "'";
                            // The recipient is the subscription's user; sendMsg creates its own
                            // session, separate from the one opened above.
                            AdapterManager.getInstance().getFilterNotifyAdapterManager().sendMsg(filterInfo, sub.getFilter().getId(), fromUser, sub.getUser().getId(), taskid);
                            // send at most one notification for the first matching subscription
                            break;
                        }
                    }
                } catch (Exception ex) {
                    throw new GranException(ex);
                } finally {
                    // Both the Hibernate session and the temporary user session are released even
                    // when building or sending fails.
                    sess.close();
                    SessionManager.getInstance().remove(sessionId);
                }
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
