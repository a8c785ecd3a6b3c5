// Stand-in for the tree-view list library: list adapter that shows the visible nodes of a tree, indented by level.
package pl.polidea.treeview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class a<T> extends BaseAdapter {
    private final Activity activity;
    private final TreeStateManager<T> manager;
    private final int numberOfLevels;
    private final int indentWidth;
    private boolean treeEnabled;

    public a(Activity activity, TreeStateManager<T> manager, int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
        this.numberOfLevels = numberOfLevels;
        this.indentWidth = (int) (24 * activity.getResources().getDisplayMetrics().density);
    }

    /** Fills a row view for the node. */
    public abstract View a(View view, c<T> node);

    /** Makes a new row view for the node. */
    public abstract View a(c<T> node);

    /** A click on a row whose tag is itemTag; expands or collapses a node with children. */
    public void c(View item, Object itemTag) {
        @SuppressWarnings("unchecked")
        T id = (T) itemTag;
        c<T> node = manager.getNodeInfo(id);
        if (treeEnabled && node.isWithChildren()) {
            if (node.isExpanded()) {
                manager.ah(id);
            } else {
                manager.ag(id);
            }
            notifyDataSetChanged();
        }
    }

    /** The left margin of a row, in pixels. */
    protected int b(c<T> node) {
        return bpg() * (node.getLevel() + (bpf() ? 1 : 0));
    }

    public Activity getActivity() {
        return activity;
    }

    public void setTreeEnabled(boolean treeEnabled) {
        this.treeEnabled = treeEnabled;
        notifyDataSetChanged();
    }

    /** Whether nodes can be collapsed. */
    public boolean bpf() {
        return treeEnabled;
    }

    /** The indent of one level, in pixels. */
    public int bpg() {
        return indentWidth;
    }

    /** The node at a list position. */
    public c<T> GC(int position) {
        return manager.getNodeInfo(manager.getVisibleList().get(position));
    }

    @Override
    public int getCount() {
        return manager.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return manager.getVisibleList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return GC(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, numberOfLevels);
    }

    @Override
    public int getItemViewType(int position) {
        return Math.min(GC(position).getLevel(), getViewTypeCount() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        c<T> node = GC(position);
        View row = convertView == null ? a(node) : a(convertView, node);
        row.setPadding(b(node), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        row.setTag(node.bpj());
        return row;
    }
}
