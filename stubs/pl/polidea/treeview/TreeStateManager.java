// Stand-in for the tree-view list library: the tree of items and which nodes are expanded.
package pl.polidea.treeview;

import java.util.List;

public interface TreeStateManager<T> {
    /** Collapses the node (null: every top-level node) and its subtrees. */
    void ah(T id);

    /** The parent of the node, null for a top-level node. */
    T af(T id);

    /** Expands the node (null: the root) so its direct children show. */
    void ag(T id);

    /** Adds a node as the last child of parent (null: the root). */
    void addLast(T parent, T id);

    /** The nodes that show, in list order. */
    List<T> getVisibleList();

    c<T> getNodeInfo(T id);
}
