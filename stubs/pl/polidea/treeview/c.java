// Stand-in for the tree-view list library: what a list row shows of a node.
package pl.polidea.treeview;

public class c<T> {
    private final T id;
    private final int level;
    private final long number;
    private final boolean withChildren;
    private final boolean expanded;

    public c(T id, int level, long number, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.number = number;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    /** The item of the node. */
    public T bpj() {
        return id;
    }

    public long getId() {
        return number;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
