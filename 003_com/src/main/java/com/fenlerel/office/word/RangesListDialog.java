/*
 * Lists the bookmarks of the editor's word view, sorted by name, and lets the user jump to one or
 * delete it. onStart wraps each range in a RangeItem and fills an ArrayAdapter. Tapping an item,
 * or choosing open from its context menu, selects that range in the view and dismisses the dialog.
 * A deletion only takes the item out of the adapter and queues its range in removedRanges. onStop
 * removes the queued ranges from the document in one batch and then detaches the list, so the
 * adapter exists only between onStart and onStop.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * 	Presents a list of ranges in the currently open document
 *  and allows the selection of one of those ranges.
 */
public class RangesListDialog extends Dialog
					implements AdapterView.OnItemClickListener
{
	
	/**
	 * Wraps a range as list row text. Every CharSequence call and toString go to the name read
	 * from property 400 in the constructor, so the ArrayAdapter shows that name.
	 */
	public static class RangeItem implements CharSequence
	{
		private String name;
		
		private RangesTree.Range<ElementProperties> range;
		
    	public static final Comparator<RangeItem> NAME_COMPARATOR =
    			new RangeNameComparator();
    	

		
		public RangeItem(RangesTree.Range<ElementProperties> range)
		{
			this.range = range;
			
			name = range.getProperties().getStringProperty(400, "");
		}
		
		
		public RangesTree.Range<ElementProperties> getRange()
		{
			return range;
		}
		

        public char charAt(int index)
        {
            return name.charAt(index);
        }

        public int length()
        {
            return name.length();
        }

        public CharSequence subSequence(int start, int end)
        {
            return name.subSequence(start, end);
        }
        
        @Override
        public String toString()
        {
        	return name;
        }

	}
	
	
	/**
	 * Orders by String.compareTo, which is case-sensitive and compares UTF-16 code units, so
	 * "Zeta" sorts before "alpha".
	 */
	static class RangeNameComparator implements Comparator<RangeItem>
	{

		public int compare(RangeItem range1, RangeItem range2)
		{
			return range1.name.compareTo(range2.name);
			
		}
		
	}
	
	
	private final WordEditor editor;
	
	/**
	 * Ranges deleted from the list but still present in the document; onStop drains this list.
	 */
	private final ArrayList<RangesTree.Range<ElementProperties>> removedRanges
			= new ArrayList<RangesTree.Range<ElementProperties>>();

	
	private ArrayAdapter<RangeItem> adapter;
	
	
	private ListView getListView()
	{
		return (ListView)findViewById(AppResources.AppViewIds.list);
	}
	
	
	/**
	 * index is an adapter position, and the selection spans the range's start and end positions.
	 * Dismissing stops the dialog, so onStop applies any queued deletions as it closes.
	 */
	private void openRange(int index)
	{
		RangeItem rangeItem = adapter.getItem(index);
		
		RangesTree.Range<ElementProperties> rangeProperties
				= rangeItem.getRange();
		
		editor.getEditorView().wordView.setSelection(
				rangeProperties.getStartPosition(),
				rangeProperties.getEndPosition(),
			    true);
		
		dismiss();
	}
	
	
	/**
	 * Only the list changes here; the document keeps the bookmark until onStop.
	 */
	private void deleteRange(int index)
	{
		RangeItem range = adapter.getItem(index);
		adapter.remove(range);
		removedRanges.add(range.getRange());
	}

	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.AppLayouts.list);
		
		setTitle(AppResources.AppStrings.rangesListTitle);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		editor.getMenuInflater().inflate(AppResources.AppMenus.rangeContextMenu, menu);
		
		// The delete entry is hidden when the editor view does not report itself as a text editor,
		// which leaves only the open entry.
		if (!editor.getEditorView().onCheckIsTextEditor())
			menu.findItem(AppResources.AppViewIds.deleteRangeItem)
					.setVisible(false);
	}
	
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		openRange(position);
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		
		// Only adapter context menus carry a list position; any other item falls through to the
		// default handling.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			int  itemIndex = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			
			if (item.getItemId() == AppResources.AppViewIds.openRangeItem)
			{
				openRange(itemIndex);
				return true;
			}
			else if (item.getItemId() == AppResources.AppViewIds.deleteRangeItem)
			{
				deleteRange(itemIndex);
				return true;
			}
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	
	/**
	 * 	Fills the list with the ranges of the document, sorted by name.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

	
		Collection<RangesTree.Range<ElementProperties>> ranges =
				editor.getEditorView().wordView.getBookmarks();
		
		ArrayList<RangeItem> rangeItems = new ArrayList<RangeItem>(ranges.size());
		for (RangesTree.Range<ElementProperties> range : ranges)
			rangeItems.add(new RangeItem(range));
		
		adapter = new ArrayAdapter<RangeItem>(getContext(),
				android.R.layout.simple_list_item_1, rangeItems);
		// Sorts the adapter's own list in place before it is attached to the view.
		adapter.sort(RangeItem.NAME_COMPARATOR);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnCreateContextMenuListener(this);
	}


	@Override
	protected void onStop()
	{

		//	Apply the pending deletions...
		if (!removedRanges.isEmpty())
		{
			// All deletions made while the dialog was open are applied in one call, then forgotten
			// so they are not applied twice.
			// the view removes bookmarks by their names (property 400)
			ArrayList<String> names = new ArrayList<String>(removedRanges.size());
			for (RangesTree.Range<ElementProperties> range : removedRanges)
				names.add(range.getProperties().getStringProperty(400, ""));
			editor.getEditorView().wordView.removeBookmarks(names);
			removedRanges.clear();
		}

		
		// The adapter is rebuilt on every onStart, so it is dropped here together with the
		// listeners that point back to this dialog.
		getListView().setOnCreateContextMenuListener(null);
		getListView().setOnItemClickListener(null);
		getListView().setAdapter(null);
		adapter = null;
			
		super.onStop();
	}

	
	public RangesListDialog(WordEditor editor)
	{
		// Uses the plain platform theme rather than a dialog theme. The editor also serves as the
		// menu inflater for the context menu and as the way to reach the word view.
		super(editor, android.R.style.Theme);

		this.editor = editor;		
	}
	
	
}
