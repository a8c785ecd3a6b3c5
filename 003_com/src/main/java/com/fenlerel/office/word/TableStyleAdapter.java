/*
 * Shows table styles in a grid, one cell view per TableStyleItem. ArrayAdapter fills the name text
 * from the item's toString, and this adapter adds the checked state and hands the shared renderer
 * and the item to the preview view, which draws it.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.CheckableRelativeLayout;
import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.ui.TableStylePreview;

import java.util.List;

public class TableStyleAdapter extends ArrayAdapter<TableStyleDialog.TableStyleItem>
{
	protected DocumentModel _wordDocument;
	protected TableStyleRenderer renderer;
	/**
	 * Position drawn as checked, where -1 checks no cell; it is read only when a cell is bound, so
	 * a change shows on the next getView.
	 */
	protected int selectedPosition = -1;
	
	public TableStyleAdapter(Context context, List<TableStyleDialog.TableStyleItem> styleItems, DocumentModel wordDocument, TableStyleRenderer renderer)
	{
		super(context, R.layout.table_style_item, R.id.table_style_name, styleItems);

		_wordDocument = wordDocument;
		this.renderer = renderer;
	}

	private void bindPreview(View view, int position)
	{
		TableStylePreview preview = (TableStylePreview)view.findViewById(R.id.table_style_preview);
		TableStyleDialog.TableStyleItem item = getItem(position);

		preview.setRenderer(renderer); 
		preview.setItem(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast requires the root of table_style_item to be a CheckableRelativeLayout; the
		// checked state is set on every bind, so a recycled view never keeps a stale one.
		View view = super.getView(position, convertView, parent);
		((CheckableRelativeLayout)view).setChecked(position == selectedPosition);
		bindPreview(view, position);
		return view;
	}

	public void setSelectedPosition(int pos)
	{
		selectedPosition = pos;
	}
}
