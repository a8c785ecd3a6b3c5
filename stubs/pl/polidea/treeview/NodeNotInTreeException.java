// Stand-in for the tree-view list library: thrown for a node that the tree does not hold.
package pl.polidea.treeview;

public class NodeNotInTreeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NodeNotInTreeException(String id) {
        super("The tree does not contain the node " + id);
    }
}
