/*
 * Shows slide thumbnails in a DragGridView inside a ScrollView and reports the result through
 * SlideChooserListener. With showSaveButton false, tapping a thumbnail dismisses the dialog and
 * reports its position. With it true, taps do not close the dialog; instead a Save button reports
 * the adapter's slide order. Each exit path (tap, Save or cancel) detaches the adapter from the
 * grid and recycles it before calling the listener. After the content is installed, the title bar
 * is hidden by walking up the view tree.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenlerel.office.AppResources;

public class SlideChooserDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	SlideChooserListener chooserListener;
	SlideThumbnailsAdapter slideAdapter;
    private org.apache.poi.hslf.b.j slideShow;
    private boolean showSaveButton;
    DragGridView gridView;
    ScrollView scrollView;
    ThumbnailCache slideSource;

    public SlideChooserDialog(Context ctx, org.apache.poi.hslf.b.j slideShow, SlideChooserListener listener, boolean showSaveButton, ThumbnailCache slideSource)
    {
        super(ctx);
        chooserListener = listener;
        this.slideShow = slideShow;
        this.showSaveButton = showSaveButton;

        this.slideSource = slideSource;

    }

    /**
     * The calls before super.onCreate must stay there. requestWindowFeature has to come before the
     * content is installed, and AlertDialog reads the view and button set here when super.onCreate
     * installs them. The window size and the title hiding come afterwards, because the decor and
     * the scroll view's parents exist only after installation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        scrollView = new ScrollView(getContext());

        gridView = new DragGridView(getContext(), scrollView, showSaveButton);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        slideAdapter = new SlideThumbnailsAdapter(getContext(), slideShow, gridView, slideSource);
        gridView.setListAdapter(slideAdapter);
        gridView.setOnItemClickListener(this);

        scrollView.addView(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        gridView.setOnScrollListener(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setView(scrollView);
        // Only reorder mode gets a positive button. The dialog is its own click listener, so
        // onClick is reached only from this button.
        if (showSaveButton)
        {
	        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(AppResources.StringIds.save_menu), this);
        }

	    setOnCancelListener(this);        
        
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        hideTitleBar();
    }

    /**
     * Hides the first child of the nearest LinearLayout above the scroll view. The loop stops at
     * that first LinearLayout, and if the chain has none, nothing is hidden.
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
    

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
    	// In reorder mode a tap is ignored here, so only Save or cancel ends the dialog.
    	if (!showSaveButton)
    	{
	        dismiss();

	        gridView.setAdapter(null);
	        slideAdapter.recycle();

        	// The adapter is already recycled when the listener runs, so the tapped position is
        	// the only data passed on.
        	chooserListener.onSlideClicked(position);
    	}
    }


	
	/**
	 * Runs when the dialog is cancelled. It does the same cleanup as the other exits but reports
	 * no slides.
	 */
	public void onCancel(DialogInterface dialog) {
		
        gridView.setAdapter(null);
        slideAdapter.recycle();
		
		chooserListener.onSelectionCancelled();
	}
    
    public void onClick(DialogInterface dialog, int which)
    {
        dismiss();

        gridView.setAdapter(null);
        slideAdapter.recycle();

    	chooserListener.onSlidesSelected(slideAdapter.getSlideOrder());
    }


    public interface SlideChooserListener
    {
        public void onSlidesSelected(int[] slideOrder);

        public void onSlideClicked(int slideNo);
    	
        public void onSelectionCancelled();

    }

	/**
	 * On every scroll callback from the grid, asks the outer scroll view to bring the grid's
	 * focused rectangle on screen. Passing true makes the scroll immediate rather than animated.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	    Rect focusedRect = new Rect();
	 
	    gridView.getFocusedRect(focusedRect);
	    scrollView.requestChildRectangleOnScreen(gridView, focusedRect, true);

	}

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

}
