package gran.tools.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of objects with one root; the children of a node keep the order in which they were
 * added. A node is known by its toString(), which must be unique in the tree: any object with the
 * same toString() (e.g. the role name String of an Action, or a new key object of the same id)
 * finds the stored node.
 */
public class OrderedTree implements Serializable {

    /** name -> the stored node */
    private HashMap nodes = new HashMap();

    /** name -> the parent node (null for the root) */
    private HashMap parents = new HashMap();

    /** name -> ArrayList of the child nodes, in insertion order */
    private HashMap children = new HashMap();

    private Object root;

    /**
     * @param root the root node
     */
    public OrderedTree(Object root) {
        this.root = root;
        String k = root.toString();
        nodes.put(k, root);
        parents.put(k, null);
        children.put(k, new ArrayList());
    }

    public Object getRoot() {
        return root;
    }

    /**
     * @param key the node or any object with the same toString()
     * @return the stored node, or null (also for a null key)
     */
    public synchronized Object get(Object key) {
        return key == null ? null : nodes.get(key.toString());
    }

    /**
     * @return true when get(key) finds a node
     */
    public synchronized boolean contains(Object key) {
        return get(key) != null;
    }

    /**
     * Adds child as the last child of parent. A child already in the tree is moved under the new
     * parent with its subtree. A null child is ignored.
     * @throws IllegalArgumentException if parent is not in the tree, or child is parent itself
     *         or one of its ancestors
     */
    public synchronized void add(Object parent, Object child) {
        if (child == null)
            return;
        Object p = get(parent);
        if (p == null)
            throw new IllegalArgumentException("Parent is not in the tree: " + parent);
        String k = child.toString();
        if (k.equals(p.toString()) || contains(getAncestors(p), k))
            throw new IllegalArgumentException("A node can't be put under itself: " + child);
        Object c = nodes.get(k);
        if (c != null) {
            ((List) children.get(parents.get(k).toString())).remove(c);
        } else {
            c = child;
            nodes.put(k, c);
            children.put(k, new ArrayList());
        }
        parents.put(k, p);
        ((List) children.get(p.toString())).add(c);
    }

    private static boolean contains(List list, String key) {
        for (Iterator it = list.iterator(); it.hasNext();)
            if (it.next().toString().equals(key))
                return true;
        return false;
    }

    /**
     * @return the parent of the node, or null for the root and for a node not in the tree
     */
    public synchronized Object getParent(Object node) {
        return node == null ? null : parents.get(node.toString());
    }

    /**
     * @return a new list of the ancestors of node, root first and ending with its parent (node
     *         itself excluded); empty for the root and for a node not in the tree
     */
    public synchronized List getAncestors(Object node) {
        ArrayList ret = new ArrayList();
        if (node == null)
            return ret;
        for (Object p = parents.get(node.toString()); p != null; p = parents.get(p.toString()))
            ret.add(0, p);
        return ret;
    }

    /**
     * @return a new list of all the nodes below node (depth first, children in order), node
     *         itself excluded; empty for a leaf and for a node not in the tree
     */
    public synchronized List getDescendents(Object node) {
        ArrayList ret = new ArrayList();
        if (node != null && nodes.containsKey(node.toString()))
            addDescendents(node.toString(), ret);
        return ret;
    }

    private void addDescendents(String key, List ret) {
        for (Iterator it = ((List) children.get(key)).iterator(); it.hasNext();) {
            Object c = it.next();
            ret.add(c);
            addDescendents(c.toString(), ret);
        }
    }
}
