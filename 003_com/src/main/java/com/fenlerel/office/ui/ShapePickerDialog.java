package com.fenlerel.office.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;

/**
 * Base dialog class for choosing an item from grids of rendered previews.
 *
 */
public abstract class ShapePickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {
	/**
	 * One titled section: the string resource id for its label and the items handed to its grid
	 * adapter.
	 */
	public static class ItemGroup {
		Object[] items;
		int titleRes;
		
		public ItemGroup(int titleRes, Object[] items) {
			this.titleRes = titleRes;
			this.items = items;
		}
	}
	
	protected ShapePreviewRenderer renderer;
	protected android.widget.ScrollView scrollView;
	protected ItemGroup[] groups;

	protected ShapePickerDialog(Context context) {
		super(context);
	}
	
	private TextView createLabel(int resId) {
		TextView tv = (TextView) View.inflate(getContext(), AppResources.AppLayouts.groupLabel, null);
		tv.setText(resId);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		return tv;
	}

	protected void addGroup(ItemGroup group) {
		// Add a label, then a grid view with items
		LinearLayout root = (LinearLayout) scrollView.findViewById(AppResources.AppViewIds.groupsContainer);
		
		// Each group is appended to the groupsContainer layout inside the inflated scroll view, so
		// scrollView must exist before this runs.
		Context context = getContext();
		int gap = getPadding();
		int spacing = getSpacing();

		GridView gridView = new ExpandedGridView(context);
		// When the renderer opts out of hardware acceleration, the grid's layer type is set
		// through the compatibility helper.
		if (!renderer.enableHardwareAcceleration()) {
			VersionCompatibilityUtils.getInstance().setLayerType(gridView, 1);
		}
	    // Columns are as wide as one preview, and as many as fit are used; spare width is spread
	    // across the column widths.
	    gridView.setNumColumns(GridView.AUTO_FIT);
	    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	    gridView.setColumnWidth(renderer.getPreviewWidth());
	    gridView.setHorizontalSpacing(spacing);
	    gridView.setVerticalSpacing(spacing);
	    gridView.setAdapter(new InsertShapeAdapter(context, group.items, renderer));
	    gridView.setGravity(Gravity.CENTER_HORIZONTAL);
	    gridView.setPadding(gap, gap, gap, gap);
	    gridView.setOnItemClickListener(this);
	    // The label is added before the grid, so each title sits above its items.
	    root.addView(createLabel(group.titleRes));
	    root.addView(gridView);	
	}
	
	protected abstract void initGroups();
	
	protected abstract ShapePreviewRenderer createPreviewRenderer();
	
	protected abstract int getPadding();
	
	protected abstract int getSpacing();
	
	protected abstract void onShapeChosen(Object shapeData);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initGroups runs before the renderer is created and before the loop that reads groups.
		initGroups();
		renderer = createPreviewRenderer();
		
		scrollView = (android.widget.ScrollView) View.inflate(this.getContext(), AppResources.AppLayouts.shapePickerScroll, null);
		for (int i=0; i<groups.length; ++i) {
			addGroup(groups[i]);
		}
		
		// The title feature and the view are set before super.onCreate builds the dialog, and the
		// window is resized to fill the screen afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(scrollView);
		super.onCreate(savedInstanceState);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Hide the first child of the enclosing LinearLayout
		ViewParent parent = scrollView.getParent();
		// Walks up from the scroll view to the nearest LinearLayout ancestor and hides its first
		// child; if there is no such ancestor, nothing is hidden.
		while (parent != null && !(parent instanceof LinearLayout)) {
			parent = parent.getParent();
		}

		if (parent != null) {
			LinearLayout layout = (LinearLayout) parent;
			View view = layout.getChildAt(0);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		InsertShapePreview preview = (InsertShapePreview) view;
		// Only InsertShapePreview cells report a choice; the dialog is dismissed after the choice
		// is reported.
		if (view instanceof InsertShapePreview) {
			onShapeChosen(((InsertShapePreview) view).getShapeData());
			dismiss();
		}
	}
	
	class ExpandedGridView extends GridView {
	    public ExpandedGridView(Context context) {
	        super(context);
	    }

	    /**
	     * The very large AT_MOST height lets the grid measure all its rows at full height inside
	     * the scroll view.
	     */
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // Fake the height so the grid view can compute its dimensions
	        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0x0FFFFFFF, MeasureSpec.AT_MOST));
	    }
	}
}
