package gran.tools.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of objects with one root; the children of a node keep the order in which they were
 * added. Nodes are found by equals/hashCode. A String key that equals no node is also matched
 * against the nodes' toString(), so that a node can be looked up by its name (e.g. an Action by
 * the role name stored in the database).
 */
public class OrderedTree implements Serializable {

    /** node -> the node itself, to find the stored instance from an equal key */
    private HashMap nodes = new HashMap();

    /** node -> its parent (null for the root) */
    private HashMap parents = new HashMap();

    /** node -> ArrayList of its children, in insertion order */
    private HashMap children = new HashMap();

    private Object root;

    /**
     * @param root the root node
     */
    public OrderedTree(Object root) {
        this.root = root;
        nodes.put(root, root);
        parents.put(root, null);
        children.put(root, new ArrayList());
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Finds the node stored for key: the node equal to it, or, for a String key, the node whose
     * toString() equals it.
     * @return the node, or null
     */
    public synchronized Object get(Object key) {
        if (key == null)
            return null;
        Object n = nodes.get(key);
        if (n != null)
            return n;
        if (key instanceof String) {
            for (Iterator it = nodes.keySet().iterator(); it.hasNext();) {
                Object node = it.next();
                if (node != null && key.equals(node.toString()))
                    return node;
            }
        }
        return null;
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
        if (p.equals(child) || getAncestors(p).contains(child))
            throw new IllegalArgumentException("A node can't be put under itself: " + child);
        Object c = nodes.get(child);
        if (c != null) {
            ((List) children.get(parents.get(c))).remove(c);
            child = c;
        } else {
            nodes.put(child, child);
            children.put(child, new ArrayList());
        }
        parents.put(child, p);
        ((List) children.get(p)).add(child);
    }

    /**
     * @return the parent of the node, or null for the root and for a node not in the tree
     */
    public synchronized Object getParent(Object node) {
        Object n = get(node);
        return n == null ? null : parents.get(n);
    }

    /**
     * @return a new list of the ancestors of node, root first, without node itself; empty for
     *         the root and for a node not in the tree
     */
    public synchronized List getAncestors(Object node) {
        ArrayList ret = new ArrayList();
        Object n = get(node);
        if (n == null)
            return ret;
        for (Object p = parents.get(n); p != null; p = parents.get(p))
            ret.add(0, p);
        return ret;
    }

    /**
     * @return a new list of all the descendants of node (depth first, children in order),
     *         without node itself; empty for a node not in the tree
     */
    public synchronized List getDescendents(Object node) {
        ArrayList ret = new ArrayList();
        Object n = get(node);
        if (n != null)
            addDescendents(n, ret);
        return ret;
    }

    private void addDescendents(Object node, List ret) {
        for (Iterator it = ((List) children.get(node)).iterator(); it.hasNext();) {
            Object c = it.next();
            ret.add(c);
            addDescendents(c, ret);
        }
    }
}
