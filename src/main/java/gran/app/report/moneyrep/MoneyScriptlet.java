/*
 * Fills a submitter-by-task table of hours for a report task, on top of the table handling in
 * DistrScriptlet. getValues walks the tasks that TaskList returns for the report task. For each
 * message with positive hours that passes the user and message filters, it records the hours under
 * the submitter for that task and for the other tasks on its chain, each gated by testParent.
 * countTotal then appends one total entry per column, combining only the rows whose ylist entry is
 * among the report task's children. getHString prints hours in the "HoursFormat" pattern or
 * through df.
 */
package gran.app.report.moneyrep;

import dori.jasper.engine.JRScriptletException;

import gran.app.adapter.AdapterManager;
import gran.app.filter.FValue;
import gran.app.filter.MessageList;
import gran.app.filter.TaskList;
import gran.app.report.distribrep.DistrScriptlet;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.cache.TaskCacheManager;
import gran.secured.SecuredMessageBean;
import gran.secured.SecuredTaskBean;
import gran.tools.formatter.HourFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MoneyScriptlet extends DistrScriptlet {

	protected void getValues() throws Exception {
		SessionContext sc = SessionManager.getInstance().getSessionContext(session);
		SecuredTaskBean task = new SecuredTaskBean((String) getParameterValue("task_id"), sc);
		TaskList taskList = new TaskList(task);

		// col holds the task list and is the set iterated below, so the task filter fv decides
		// which tasks contribute at all.
		col = taskList.getTaskList(session, fv, true, true);

		for (Iterator taskIt = col.iterator(); taskIt.hasNext();) {
			SecuredTaskBean tci = (SecuredTaskBean) taskIt.next();
			Map taskEntry = new HashMap();

			taskEntry.put("key", tci.getId());
			taskEntry.put("value", tci.getTaskNameCutted());
			ArrayList listMes = AdapterManager.getInstance()
					.getSecuredMessageAdapterManager().getMessageList(session,
							tci.getId(), filter_id);
			MessageList ml = new MessageList(tci);

			for (Iterator messageIt = listMes.iterator(); messageIt.hasNext();) {
				SecuredMessageBean msg = (SecuredMessageBean) messageIt.next();

				// ml.pass is consulted only when the USE list lacks MESSAGEFILTER; with it listed,
				// any message with positive hours from an accepted submitter counts.
				if (msg.getHrs() != null && msg.getHrs().doubleValue() > 0
						&& testUser(msg.getSubmitterId())
						&& (fv.hasListValue(FValue.USE, FValue.MESSAGEFILTER)
								|| ml.pass(msg, fv))) {

					Map submitterEntry = new HashMap();

					submitterEntry.put("key", msg.getSubmitterId());
					submitterEntry.put("value", msg.getSubmitter().getName());

					// Without the SUBTASK filter, a message's hours land on its own task only when
					// that task is a direct child of the report task.
					if (testParent(tci)) {
						setValue(submitterEntry, taskEntry, msg.getHrs());
					}

					// also count the hours for every task in the chain up to the report task
					for (Iterator taskChainIt = AdapterManager.getInstance()
							.getSecuredTaskAdapterManager().getTaskChain(session,
									(String) getParameterValue("task_id"),
									tci.getId()).iterator(); taskChainIt
							.hasNext();) {
						SecuredTaskBean chainTask = (SecuredTaskBean) taskChainIt
								.next();

						// The message's own task is skipped here because it was handled above, so
						// the same hours are not added twice to one cell. For example, if the
						// chain for a grandchild G is R, C, G, then without SUBTASK the hours go
						// only to C, the direct child.
						if (!tci.getId().equals(chainTask.getId())) {
							Map subEntry = new HashMap();

							subEntry.put("key", chainTask.getId());
							subEntry.put("value",chainTask.getTaskNameCutted());

							if (testParent(chainTask)) {
								setValue(submitterEntry, subEntry, msg.getHrs());
							}
						}
					}

				}
			}
		}

	}

	protected void countTotal() throws Exception {

		ArrayList subtasks =TaskCacheManager.getInstance().find((String) getParameterValue("task_id")).getChildren();

		for (int i = 0; i < xlistNames.size(); i++) {
			// res starts as null and is combined through getFunction; if no row matches, null is
			// stored as that column's total.
			Object res = null;

			for (int j = 0; j < ylist.size(); j++) {
				if (subtasks.contains(ylist.get(j)))						
					res = getFunction(res, getValue(j, i), (String) getParameterValue("function"));
			}

			// The total goes at index ylist.size(), one past the last data row.
			putValue(ylist.size(), i, res);
		}

		// The total row is labelled with the function name, e.g. "sum".
		ylistNames.add(ylistNames.size(), getParameterValue("function"));

	}

	/**
	 * True when the SUBTASK filter value is set at all; otherwise true only if the task's parent
	 * id equals the report's task_id.
	 */
	private boolean testParent(SecuredTaskBean tci) throws Exception {
		if (fv.get(FValue.SUBTASK) != null)
			return true;
		else if (tci.getParent() != null
				&& tci.getParent().getId().equals(
						getParameterValue("task_id")))
			return true;

		else
			return false;
	}

	/**
	 * A null or any other hformat value gives false.
	 */
	protected boolean getFormatHours() throws JRScriptletException {
		return "hm".equals(getParameterValue("hformat"));
	}

	/**
	 * value must be non-null; the df path dereferences it directly.
	 */
	protected String getHString(Double value) throws Exception {
		return (formatHours ? HourFormatter.format(value,
				(String) getParameterValue("HoursFormat")) : df
				.format(value.doubleValue()));
	}

}
