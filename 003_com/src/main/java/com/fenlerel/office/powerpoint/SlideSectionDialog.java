/*
 * Dialog that groups slide thumbnails into labelled sections. Each source in pages gets a heading
 * with its master's name and a full-height grid. The grids sit stacked in one vertical ScrollView.
 * Every grid and its own SlideThumbnailsAdapter are recorded in gridAdapters, so any exit, by
 * cancel or by item tap, can detach and recycle all of them. A tap reports the section's master
 * together with the position tapped inside that section.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.office.AppResources.AppLayouts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.c.d;

public class SlideSectionDialog extends AlertDialog implements DialogInterface.OnCancelListener {
    private Callback callback;
    private ScrollView scrollView;
    private d _slideShow;
    private List<SlideShowThumbnails> pages;
    /**
     * HashMap iteration order is unspecified. That is harmless here, because the map is only
     * walked to release every adapter.
     */
    private Map<GridView, SlideThumbnailsAdapter> gridAdapters = new HashMap<GridView, SlideThumbnailsAdapter>();

    public SlideSectionDialog(Context context, d slideShow, Callback callback,
                              List<SlideShowThumbnails> pages) {
        super(context);
        this.callback = callback;
        _slideShow = slideShow;
        this.pages = pages;
    }

    /**
     * Each label is made focusable, including in touch mode, so a section heading can take focus
     * inside the scroll view.
     */
    private TextView createLabel(String title) {
        TextView label = (TextView) View.inflate(getContext(), AppLayouts.section_label, null);
        label.setText(title);
        label.setFocusable(true);
        label.setFocusableInTouchMode(true);
        return label;
    }

    /**
     * Releases every section grid, not only the one touched, before it reports the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        for (Map.Entry<GridView, SlideThumbnailsAdapter> entry : gridAdapters.entrySet()) {
            entry.getKey().setAdapter(null);
            entry.getValue().recycle();
        }
        callback.onCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        scrollView = new ScrollView(getContext());
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        // One label-plus-grid pair per entry, in list order. An empty pages list gives an empty
        // scroll view.
        for (SlideShowThumbnails pageSource : pages) {
            GridView gridView = new ExpandedGridView(getContext());
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            SlideThumbnailsAdapter adapter = new SlideThumbnailsAdapter(
                    getContext(),
                    _slideShow,
                    gridView,
                    pageSource);
            gridView.setAdapter(adapter);
            gridAdapters.put(gridView, adapter);
            // The getSlides() result is cast to SlideListSource; its master both labels the section and
            // goes to the click listener.
            SlideListSource slides = (SlideListSource) pageSource.getSlides();
            gridView.setOnItemClickListener(new SlideSectionDialog.GridItemClickListener(
                    slides.getMaster()));
            // The label is added before its grid so that each heading sits directly above its
            // thumbnails.
            container.addView(createLabel(slides.getMaster().getName()));
            container.addView(gridView);
        }
        scrollView.addView(container, -1, -2);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // 1 is Window.FEATURE_NO_TITLE. It has to be requested before super.onCreate builds the
        // dialog.
        requestWindowFeature(1);
        setView(scrollView);
        setOnCancelListener(this);
        super.onCreate(savedInstanceState);
        getWindow().setLayout(-1, -1);
        ViewParent parent;
        View titleView;
        // Hide the title area of the dialog's enclosing LinearLayout
        for (parent = scrollView.getParent();
             (parent != null) && (!(parent instanceof LinearLayout));
             parent = parent.getParent()) {
            ;
        }
        if (parent != null) {
            titleView = ((LinearLayout) parent).getChildAt(0);
            if (titleView != null)
                titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Each grid gets its own listener, and each listener is bound to that section's master. The
     * position passed to the callback is relative to that section's grid, not to the whole
     * presentation.
     */
    private class GridItemClickListener implements DialogInterface.OnClickListener,
            AdapterView.OnItemClickListener {
        private p _master;

        public GridItemClickListener(p master) {
            this._master = master;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dismiss();
            for (Map.Entry<GridView, SlideThumbnailsAdapter> entry : gridAdapters.entrySet()) {
                entry.getKey().setAdapter(null);
                entry.getValue().recycle();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int selectedIdx, long id) {
            dismiss();
            for (Map.Entry<GridView, SlideThumbnailsAdapter> entry : gridAdapters.entrySet()) {
                entry.getKey().setAdapter(null);
                entry.getValue().recycle();
            }
            // Called last, after every adapter has been recycled.
            callback.onItemSelected(_master, selectedIdx);
        }
    }

    public static abstract interface Callback {
        public abstract void onCancelled();

        public abstract void onItemSelected(p master, int index);
    }

    /**
     * A GridView that reports the height of all its rows, so the outer ScrollView does the
     * scrolling instead of each grid scrolling on its own.
     */
    private class ExpandedGridView extends GridView {
        public ExpandedGridView(Context context) {
            super(context);
        }

        // Measure with an unbounded AT_MOST height so every row is laid out inside the scroll view
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(268435455, View.MeasureSpec.AT_MOST));
        }
    }
}
