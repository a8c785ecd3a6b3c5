/*
 * Shows several groups of slide thumbnails stacked in one ScrollView: one GridView per
 * ThumbnailCache, each under a separator labelled with its group's master name. Each group's
 * provider is cast to SlideCollection to get that master, so every cache passed in must hold one.
 * Tapping a thumbnail dismisses the dialog, detaches and recycles the adapter of every grid, and
 * reports that group's master with the position inside the group. Cancelling does the same cleanup
 * and then calls onCancelled. gridAdapters is the shared state that links each grid to its adapter
 * for this cleanup.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SlideGroupChooserDialog extends AlertDialog implements DialogInterface.OnCancelListener
{
    private SlideGroupChooserListener groupListener;
    private org.apache.poi.hslf.b.j slideShow;
    private List<ThumbnailCache> slideGroups;
    private ScrollView scrollView;

    /**
     * Filled in onCreate. HashMap iteration order is unspecified, which affects only the order in
     * which adapters are recycled.
     */
    private Map<GridView, SlideThumbnailsAdapter> gridAdapters = new HashMap<GridView, SlideThumbnailsAdapter>();

    public SlideGroupChooserDialog(Context ctx, org.apache.poi.hslf.b.j slideShow, SlideGroupChooserListener listener, List<ThumbnailCache> slideGroups)
    {
        super(ctx);
        groupListener = listener;
        this.slideShow = slideShow;
        this.slideGroups = slideGroups;

    }

    /**
     * Inflates the separator layout with no parent and sets its text. The separator is focusable,
     * also in touch mode.
     */
    private TextView createSeparator(String text)
    {
        TextView emptyView = (TextView) View.inflate(getContext(), AppResources.LayoutIds.word_breaks_list_separator, null);
        emptyView.setText(text);
        emptyView.setFocusable(true);
        emptyView.setFocusableInTouchMode(true);
        return emptyView;
    }

    /**
     * The views, requestWindowFeature and setView come before super.onCreate, which installs the
     * content. An empty slideGroups list leaves the container empty, so the dialog can only be
     * cancelled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        scrollView = new ScrollView(getContext());
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each group gets its own adapter and its own listener carrying that group's master, so
        // positions are local to the group. Tapping the third thumbnail of the second group
        // reports the second group's master and 2.
        for (ThumbnailCache slideGroup : slideGroups)
        {
            GridView gridView = new MeasuredGridView(getContext());
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            SlideThumbnailsAdapter slideAdapter = new SlideThumbnailsAdapter(getContext(), slideShow, gridView, slideGroup);
            gridView.setAdapter(slideAdapter);

            gridAdapters.put(gridView, slideAdapter);

            // Throws ClassCastException if a cache's provider is not a SlideCollection.
            SlideCollection slides = (SlideCollection)slideGroup.getSlideProvider();
            gridView.setOnItemClickListener(new GroupItemListener(slides.getMaster()));

            container.addView(createSeparator(slides.getMaster().getName()));
            container.addView(gridView);
        }

        scrollView.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setView(scrollView);
        setOnCancelListener(this);

        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        hideTitleBar();
    }

    /**
     * Hides the first child of the nearest LinearLayout ancestor of the scroll view, if one
     * exists.
     */
    private void hideTitleBar()
    {
        // hack to remove title
        ViewParent parent = scrollView.getParent();
        while (parent != null)
        {
            if (parent instanceof LinearLayout)
            {
                View child = ((LinearLayout)parent).getChildAt(0);
                if (child != null)
                {
                    child.setVisibility(View.GONE);
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Releases every group's adapter, since all the grids stay alive until the dialog closes, and
     * then notifies the listener.
     */
    public void onCancel(DialogInterface dialogInterface)
    {

        Iterator<Map.Entry<GridView, SlideThumbnailsAdapter>> gridIt = gridAdapters.entrySet().iterator();
        while (gridIt.hasNext())
        {
            Map.Entry<GridView, SlideThumbnailsAdapter> gridAdapter = gridIt.next();
            gridAdapter.getKey().setAdapter(null);
            gridAdapter.getValue().recycle();
        }


        groupListener.onCancelled();
    }

    private class MeasuredGridView extends GridView
    {
        public MeasuredGridView(Context context)
        {
            super(context);
        }

        // lets the grid grow to show all its rows inside the scroll view
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The width spec passes through unchanged, so AUTO_FIT still fits columns to the
            // available width; only the height limit is replaced.
            int newHeightSpec = MeasureSpec.makeMeasureSpec(
                    268435455, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, newHeightSpec);
        }
    }

    /**
     * Carries one group's master and is set as that group's grid item listener.
     */
    private class GroupItemListener implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
    {
        private org.apache.poi.hslf.model.p master;

        public GroupItemListener(org.apache.poi.hslf.model.p master)
        {
            this.master = master;
        }

        /**
         * Dismisses the dialog and releases every adapter, as an item tap does, but does not
         * notify groupListener.
         */
        public void onClick(DialogInterface dialog, int which)
        {
            dismiss();

            Iterator<Map.Entry<GridView, SlideThumbnailsAdapter>> gridIt = gridAdapters.entrySet().iterator();
            while (gridIt.hasNext())
            {
                Map.Entry<GridView, SlideThumbnailsAdapter> gridAdapter = gridIt.next();
                gridAdapter.getKey().setAdapter(null);
                gridAdapter.getValue().recycle();
            }
        }

        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
        {
            // The dialog is dismissed and every adapter released before the listener is called
            // last with this grid's master.
            dismiss();

            Iterator<Map.Entry<GridView, SlideThumbnailsAdapter>> gridIt = gridAdapters.entrySet().iterator();
            while (gridIt.hasNext())
            {
                Map.Entry<GridView, SlideThumbnailsAdapter> gridAdapter = gridIt.next();
                gridAdapter.getKey().setAdapter(null);
                gridAdapter.getValue().recycle();
            }

            groupListener.onSlideChosen(master, position);
        }
    }

    public interface SlideGroupChooserListener
    {
        public void onSlideChosen(org.apache.poi.hslf.model.p master, int slideNo);

        public void onCancelled();
    }

}
