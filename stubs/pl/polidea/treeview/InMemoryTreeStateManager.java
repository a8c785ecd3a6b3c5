// Stand-in for the tree-view list library: a tree state held in memory.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
    private final Node root = new Node(null, null, -1);
    private final Map<T, Node> nodes = new HashMap<T, Node>();
    private long nextId;

    class Node {
        final T id;
        final Node parent;
        final int level;
        final long number;
        final List<Node> children = new ArrayList<Node>();
        boolean expanded;

        Node(T id, Node parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
            this.number = nextId++;
        }
    }

    private Node find(T id) {
        if (id == null) {
            return root;
        }
        Node node = nodes.get(id);
        if (node == null) {
            throw new NodeNotInTreeException(String.valueOf(id));
        }
        return node;
    }

    @Override
    public synchronized void ah(T id) {
        Node node = find(id);
        collapse(node);
        root.expanded = true;
    }

    private void collapse(Node node) {
        node.expanded = false;
        for (Node child : node.children) {
            collapse(child);
        }
    }

    @Override
    public synchronized T af(T id) {
        if (id == null) {
            return null;
        }
        Node parent = find(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public synchronized void ag(T id) {
        find(id).expanded = true;
    }

    /**
     * In this stub, an id that is already in the tree gets a second node, and the map is repointed
     * to that node; the library's manager throws NodeAlreadyInTreeException instead.
     */
    @Override
    public synchronized void addLast(T parent, T id) {
        Node parentNode = find(parent);
        Node node = new Node(id, parentNode, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(id, node);
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> list = new ArrayList<T>();
        root.expanded = true;
        addVisible(root, list);
        return list;
    }

    private void addVisible(Node node, List<T> list) {
        if (!node.expanded) {
            return;
        }
        for (Node child : node.children) {
            list.add(child.id);
            addVisible(child, list);
        }
    }

    @Override
    public synchronized c<T> getNodeInfo(T id) {
        Node node = find(id);
        return new c<T>(id, node.level, node.number, !node.children.isEmpty(), node.expanded);
    }
}
