/*
 * What the task tree knows about one task: its direct children, its ACL entries, its own update
 * date and actual budget, and figures over its whole subtree (number of tasks below it, latest
 * update date, summed actual budget). TaskRelatedManager builds one per task, all at once, and
 * places them in one tree. Two infos are equal when their task ids are equal, and toString is the
 * task id, so new TaskRelatedInfo(id) serves as the lookup key for the info of that task.
 */
package gran.cache;

import gran.tools.tree.OrderedTree;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class TaskRelatedInfo {

    private final String id;

    /**
     * The tree this info was built into; null for an info made only as a lookup key.
     */
    private OrderedTree tree;

    /**
     * Ids of the direct children, in the order the tree was built.
     */
    private ArrayList children = new ArrayList();

    /**
     * Replaced as a whole when the ACL changes, never changed in place, so a caller can walk the
     * set it got while the ACL is reloaded.
     */
    private volatile TreeSet acl = new TreeSet();

    private volatile Timestamp updatedate;

    private volatile double abudget;

    /**
     * Subtree figures, computed on first request and cleared by resetTotals when this task or a
     * task below it changes.
     */
    private boolean totalsKnown = false;
    private int childCount;
    private Timestamp lastUpdateDate;
    private double actualBudget;

    public TaskRelatedInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The ACL entries (InternalACL) given on this task itself, not on its ancestors, ordered as
     * InternalACL.compareTo orders them.
     */
    public TreeSet getAcl() {
        return acl;
    }

    /**
     * The number of tasks below this one, at every depth.
     */
    public synchronized int getChildCount() {
        computeTotals();
        return childCount;
    }

    /**
     * The latest update date of this task and of every task below it; null when none has one.
     */
    public synchronized Timestamp getLastUpdateDate() {
        computeTotals();
        return lastUpdateDate;
    }

    /**
     * The actual budget of this task plus that of every task below it. A task's own actual budget
     * is the sum of the hours of its messages.
     */
    public synchronized double getActualBudget() {
        computeTotals();
        return actualBudget;
    }

    /**
     * Reads only the other infos' volatile fields, so no lock besides this info's is taken.
     */
    private void computeTotals() {
        if (totalsKnown) return;
        List below = tree != null ? tree.getDescendents(this) : new ArrayList();
        int count = 0;
        Timestamp last = updatedate;
        double sum = abudget;
        for (Iterator it = below.iterator(); it.hasNext();) {
            TaskRelatedInfo tr = (TaskRelatedInfo)it.next();
            count++;
            sum += tr.abudget;
            if (tr.updatedate != null && (last == null || tr.updatedate.after(last))) last = tr.updatedate;
        }
        childCount = count;
        lastUpdateDate = last;
        actualBudget = sum;
        totalsKnown = true;
    }

    synchronized void resetTotals() {
        totalsKnown = false;
    }

    void setTree(OrderedTree tree) {
        this.tree = tree;
    }

    ArrayList getChildIds() {
        return children;
    }

    void setAcl(TreeSet acl) {
        this.acl = acl;
    }

    /**
     * Sets the task's own values; a null actual budget counts as 0.
     */
    void setOwnValues(Timestamp updatedate, Double abudget) {
        this.updatedate = updatedate;
        this.abudget = abudget != null ? abudget.doubleValue() : 0;
    }

    public boolean equals(Object o) {
        return o instanceof TaskRelatedInfo && id.equals(((TaskRelatedInfo)o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
