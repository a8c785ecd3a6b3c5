/*
 * Full-screen dialog that shows slide thumbnails in a drag-and-drop grid inside a ScrollView. It
 * works in one of two modes. When showButton is set, a Done button reports the adapter's slide
 * order through onConfirmed. Otherwise, tapping a thumbnail dismisses the dialog and reports its
 * position. Every exit path, whether cancel, Done or tap, detaches the adapter from the grid and
 * recycles it before it calls the callback.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenlerel.office.AppResources.AppStrings;

import org.apache.poi.hslf.c.d;

public class SlideGridDialog extends AlertDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    DragAndDropGridView gridView;
    ScrollView scrollView;
    SlideThumbnailsAdapter adapter;
    Callback callback;
    private boolean showButton;
    private d _slideShow;
    SlideShowThumbnails pageSource;

    /**
     * Only stores its arguments. The views and adapter are built in onCreate, so the listener
     * methods depend on onCreate having run first.
     */
    public SlideGridDialog(Context context, d slideShow, Callback callback,
                           boolean showButton, SlideShowThumbnails pageSource) {
        super(context);
        this.callback = callback;
        _slideShow = slideShow;
        this.showButton = showButton;
        this.pageSource = pageSource;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        gridView.setAdapter(null);
        adapter.recycle();
        callback.onCancelled();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dismiss();
        gridView.setAdapter(null);
        adapter.recycle();
        // getSlideOrder is read after recycle, so the order has to survive recycling.
        callback.onConfirmed(adapter.getSlideOrder());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        scrollView = new ScrollView(getContext());
        gridView = new DragAndDropGridView(getContext(), scrollView, showButton);
        // -1 and 2 are GridView.AUTO_FIT and STRETCH_COLUMN_WIDTH, the same settings
        // SlideSectionDialog uses by name.
        gridView.setNumColumns(-1);
        gridView.setStretchMode(2);
        adapter = new SlideThumbnailsAdapter(getContext(), _slideShow, gridView, pageSource);
        gridView.setDragAdapter(adapter);
        gridView.setOnItemClickListener(this);
        scrollView.addView(gridView, -1, -1);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        gridView.setOnScrollListener(this);
        // 1 is Window.FEATURE_NO_TITLE. It has to be requested before super.onCreate installs the
        // dialog content.
        requestWindowFeature(1);
        setView(scrollView);
        if (showButton)
            setButton(BUTTON_POSITIVE, getContext().getString(AppStrings.slide_grid_done), this);
        setOnCancelListener(this);
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, so the window stretches to MATCH_PARENT in both
        // directions.
        getWindow().setLayout(-1, -1);
        ViewParent parent;
        View titleView;
        // Hide the title area of the dialog's enclosing LinearLayout
        for (parent = scrollView.getParent();
             (parent != null) && (!(parent instanceof LinearLayout));
             parent = parent.getParent()) {
            // The loop body is empty; all the work happens in the loop header, which climbs to the
            // nearest LinearLayout ancestor.
            ;
        }
        if (parent != null) {
            titleView = ((LinearLayout) parent).getChildAt(0);
            if (titleView != null)
                titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In button mode, taps do nothing here and selection ends only through Done or cancel.
        if (!showButton) {
            dismiss();
            gridView.setAdapter(null);
            adapter.recycle();
            callback.onItemSelected(position);
        }
    }

    /**
     * On every scroll of the inner grid, asks the outer ScrollView to bring the grid's focused
     * rectangle on screen, so the focused item stays visible.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        Rect focusedRect = new Rect();
        gridView.getFocusedRect(focusedRect);
        scrollView.requestChildRectangleOnScreen(gridView, focusedRect, true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The dialog calls exactly one of these methods per exit path.
     */
    public static abstract interface Callback {
        public abstract void onCancelled();

        public abstract void onConfirmed(int[] showOrder);

        public abstract void onItemSelected(int index);
    }
}
