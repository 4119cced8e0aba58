package gran.app.adapter.kernel.udf;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.Task;
import gran.model.Udf;
import gran.model.Udfsource;
import gran.model.Udfval;
import gran.model.User;
import gran.model.Workflow;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * Reads user-defined fields (Udf) and their values (Udfval). Fields and values hang off a source
 * (Udfsource) that names their owner, whose kind is given by a code: 1 task, 2 user, 5 workflow.
 */
public class UDFAdapterManager {

    private static transient Logger log = new Logger("gran.app.adapter.kernel.udf.UDFAdapterManager");

    private static final int TASK = 1;
    private static final int USER = 2;
    private static final int WORKFLOW = 5;

    public UDFAdapterManager() {
    }

    /**
     * Returns the source of an owner, creating it when the owner has none yet.
     * @param ownerId id of the task, user or workflow
     * @param kind 1 task, 2 user, 5 workflow
     * @return the Udfsource id
     */
    public synchronized String getUDFSource(String ownerId, int kind) throws GranException {
        log.call("getUDFSource");
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            Transaction tr = sess.beginTransaction();
            try {
                String id = findSource(sess, ownerId, kind);
                if (id == null) {
                    id = (String) new UUIDHexGenerator().generate(null, null);
                    Udfsource source = new Udfsource();
                    source.setId(id);
                    if (kind == TASK)
                        source.setTask((Task) sess.load(Task.class, ownerId));
                    else if (kind == USER)
                        source.setUser((User) sess.load(User.class, ownerId));
                    else
                        source.setWorkflow((Workflow) sess.load(Workflow.class, ownerId));
                    sess.save(source);
                    sess.flush();
                }
                tr.commit();
                return id;
            } catch (Exception ex) {
                tr.rollback();
                throw new GranException(ex);
            } finally {
                sess.close();
            }
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * @return the Udf rows defined on this task itself (not on its ancestors), by order and caption
     */
    public ArrayList listTaskUDF(String taskId) throws GranException {
        log.call("listTaskUDF");
        return listUDF("from u in class gran.model.Udf where u.udfsource.task=? order by u.order, u.caption", taskId);
    }

    /**
     * @return the Udf rows defined on the workflow, by order and caption
     */
    public ArrayList listWorkflowUDF(String workflowId) throws GranException {
        log.call("listWorkflowUDF");
        return listUDF("from u in class gran.model.Udf where u.udfsource.workflow=? order by u.order, u.caption", workflowId);
    }

    /**
     * Reads the owner's values of the given fields.
     * @param objectId id of the owner (task, user or workflow)
     * @param kind 1 task, 2 user, 5 workflow
     * @param udfs the Udf objects whose values are wanted
     * @return Udf id to UDFValue, one entry per field; a field without stored value has a null value
     */
    public HashMap getUDFValues(String objectId, int kind, ArrayList udfs) throws GranException {
        log.call("getUDFValues");
        try {
            HashMap stored = new HashMap();
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                String sourceId = findSource(sess, objectId, kind);
                if (sourceId != null) {
                    List vals = sess.createQuery("from v in class gran.model.Udfval where v.udfsource=?")
                            .setString(0, sourceId).setCacheable(true).list();
                    for (Iterator it = vals.iterator(); it.hasNext();) {
                        Udfval v = (Udfval) it.next();
                        if (v.getUdf() != null && !stored.containsKey(v.getUdf().getId()))
                            stored.put(v.getUdf().getId(), v);
                    }
                }
            } finally {
                sess.close();
            }
            HashMap result = new HashMap();
            for (Iterator it = udfs.iterator(); it.hasNext();) {
                Udf u = (Udf) it.next();
                Udfval v = (Udfval) stored.get(u.getId());
                result.put(u.getId(), toValue(u, v));
            }
            return result;
        } catch (GranException e) {
            throw e;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * Picks the stored value that matches the field's type.
     */
    private static UDFValue toValue(Udf u, Udfval v) {
        if (v == null)
            return new UDFValue(u, null, null);
        int type = u.getType() != null ? u.getType().intValue() : 0;
        switch (type) {
            case 1:
            case 4:
                return new UDFValue(u, v.getNum(), null);
            case 2:
                return new UDFValue(u, v.getDate(), null);
            case 3:
                return v.getUdflist() != null ? new UDFValue(u, v.getUdflist().getVal(), v.getUdflist().getId()) : new UDFValue(u, null, null);
            default:
                return new UDFValue(u, v.getStr(), null);
        }
    }

    private static String findSource(Session sess, String ownerId, int kind) throws Exception {
        String property = kind == TASK ? "task" : kind == USER ? "user" : kind == WORKFLOW ? "workflow" : null;
        if (property == null)
            throw new GranException("Unknown UDF owner kind " + kind);
        List ids = sess.createQuery("select s.id from s in class gran.model.Udfsource where s." + property + "=? order by s.id")
                .setString(0, ownerId).list();
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    private static ArrayList listUDF(String hql, String ownerId) throws GranException {
        try {
            Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
                return new ArrayList(sess.createQuery(hql).setString(0, ownerId).setCacheable(true).list());
            } finally {
                sess.close();
            }
        } catch (Exception e) {
            throw new GranException(e);
        }
    }
}
