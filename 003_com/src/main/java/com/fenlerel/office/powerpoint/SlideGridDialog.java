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

/**
 * Full-screen grid of slide thumbnails. With the Done button it reports a slide order on confirm;
 * without it a tap picks one slide.
 */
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

    public SlideGridDialog(Context paramContext, d slideShow, Callback paramCallback,
                           boolean paramBoolean, SlideShowThumbnails pageSource) {
        super(paramContext);
        callback = paramCallback;
        _slideShow = slideShow;
        showButton = paramBoolean;
        this.pageSource = pageSource;
    }

    @Override
    public void onCancel(DialogInterface paramDialogInterface) {
        // The grid is detached before the adapter is recycled, so it no longer pulls views from
        // that adapter.
        gridView.setAdapter(null);
        adapter.recycle();
        callback.onCancelled();
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        dismiss();
        gridView.setAdapter(null);
        adapter.recycle();
        callback.onConfirmed(adapter.getSlideOrder());
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        scrollView = new ScrollView(getContext());
        gridView = new DragAndDropGridView(getContext(), scrollView, showButton);
        // -1 is GridView.AUTO_FIT and stretch mode 2 is STRETCH_COLUMN_WIDTH: as many columns as
        // fit, widened to fill the row.
        gridView.setNumColumns(-1);
        gridView.setStretchMode(2);
        adapter = new SlideThumbnailsAdapter(getContext(), _slideShow, gridView, pageSource);
        gridView.setDragAdapter(adapter);
        gridView.setOnItemClickListener(this);
        scrollView.addView(gridView, -1, -1);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        gridView.setOnScrollListener(this);
        // Feature 1 is FEATURE_NO_TITLE; it and the view must be set before super.onCreate
        // installs the dialog content.
        requestWindowFeature(1);
        setView(scrollView);
        if (showButton)
            setButton(-1, getContext().getString(AppStrings.slide_grid_done), this);
        setOnCancelListener(this);
        super.onCreate(paramBundle);
        // -1 is MATCH_PARENT, so the dialog fills the window.
        getWindow().setLayout(-1, -1);
        ViewParent localViewParent;
        View localView;
        // Hide the title area of the dialog's enclosing LinearLayout
        for (localViewParent = scrollView.getParent();
             (localViewParent != null) && (!(localViewParent instanceof LinearLayout));
             localViewParent = localViewParent.getParent()) {
            ;
        }
        if (localViewParent != null) {
            localView = ((LinearLayout) localViewParent).getChildAt(0);
            if (localView != null)
                localView.setVisibility(8);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        // When the Done button is shown, taps do nothing; the result comes only from onClick.
        if (!showButton) {
            dismiss();
            gridView.setAdapter(null);
            adapter.recycle();
            callback.onItemSelected(paramInt);
        }
    }

    @Override
    public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2,
                         int paramInt3) {
        // Keeps the grid's focused area visible inside the outer scroll view while the grid
        // scrolls.
        Rect localRect = new Rect();
        gridView.getFocusedRect(localRect);
        scrollView.requestChildRectangleOnScreen(gridView, localRect, true);
    }

    @Override
    public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
    }

    public static abstract interface Callback {
        public abstract void onCancelled();

        public abstract void onConfirmed(int[] showOrder);

        public abstract void onItemSelected(int paramInt);
    }
}
