/*
 * Supplies the cells of the TableStylesDialog grids. ArrayAdapter inflates each cell from the
 * preview item layout; the cell is then checked when its position equals the selected one and
 * given a TableStylePreview bound to its item and the shared renderer.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.CheckableRelativeLayout;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.ui.TableStylePreview;

import java.util.List;

public class TableStyleAdapter extends ArrayAdapter<TableStylesDialog.TableStyleItem>
{
	/**
	 * -1 matches no position, so no cell is checked.
	 */
	protected int selectedPosition = -1;

	protected DocumentModel _wordDocument;
	protected TableBorderRenderer previewDrawer;

	public TableStyleAdapter(Context context, List<TableStylesDialog.TableStyleItem> tableStyles, DocumentModel wordDocument, TableBorderRenderer previewDrawer)
	{
		super(context, AppResources.LayoutIds.table_style_preview_list_item, AppResources.IdRes.table_style_preview_text, tableStyles);
		
		_wordDocument = wordDocument;
		this.previewDrawer = previewDrawer;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		// super.getView reuses convertView when one is given and puts the item's toString() in the
		// text view; the cast expects the layout root to be a CheckableRelativeLayout. setChecked
		// runs on every bind because a recycled cell may still show an old check.
		View layout = super.getView(position, convertView, parent);
		
		((CheckableRelativeLayout) layout).setChecked(position == selectedPosition);
		
        bindPreview(layout, position);

        return layout;
	}
	
	private void bindPreview(View parentView, int position)
	{
		TableStylePreview stylePreview = (TableStylePreview) parentView.findViewById(AppResources.IdRes.table_style_preview); 
		TableStylesDialog.TableStyleItem item = this.getItem(position);
		stylePreview.setPreviewDrawer(previewDrawer);
		stylePreview.setStyle(item);
		
	}

	/**
	 * Only stores the position; nothing here refreshes cells that are already drawn.
	 */
	public void setSelectedPosition(int position) 
	{
		selectedPosition = position;
	}
}
