// Stand-in for the tree-view list library: builds a tree from nodes given in depth-first order with their levels.
package pl.polidea.treeview;

public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    private final java.util.ArrayList<T> path = new java.util.ArrayList<T>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /** The node becomes a child of the last node added at level - 1 (level 0: the root). */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level > path.size()) {
            throw new IllegalArgumentException("level " + level + " follows level " + (path.size() - 1));
        }
        while (path.size() > level) {
            path.remove(path.size() - 1);
        }
        manager.addLast(level == 0 ? null : path.get(level - 1), id);
        path.add(id);
    }
}
