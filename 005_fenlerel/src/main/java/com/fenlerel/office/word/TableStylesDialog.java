/*
 * Shows a full-screen dialog that lists the document's own table styles and the built-in ones in
 * two grids of previews, plus six look checkboxes (header row, total row, banded rows, first
 * column, last column, banded columns). loadStyles sorts the styles into the two lists before the
 * grids are built. selectCurrentStyle then marks the table's current style and copies its look
 * flags into the checkboxes, and every checkbox change re-encodes the flags into the shared
 * preview renderer. Tapping a style sends properties holding the look flags and a style id to the
 * StyleApplyListener, then dismisses; dismissal clears the renderer cache and detaches the
 * adapters.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.view.render.CanvasRenderer;

import java.util.ArrayList;

public class TableStylesDialog extends AlertDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * One grid entry. fromDocument is true when tableStyle comes from the document's styles, and
	 * false when it is a built-in style the document does not define.
	 */
	public static class TableStyleItem
	{
		public TableStyle tableStyle;
		public boolean fromDocument;
	}

	/**
	 * The same two ids appear literally in selectCurrentStyle and onItemClick: 0 carries the style
	 * index and 1019 carries the look flags.
	 */
	static final int[] propertyIds = new int[]{
		0, 
		1019
	};
	
	protected ScrollView scrollView;
	protected DocumentModel _wordDocument;
	
	protected WordEditor.StyleApplyListener styleListener;
	protected ElementProperties currentProperties;
	
	protected ArrayList<TableStyleItem> userTableStyles;
	protected ArrayList<TableStyleItem> builtInTableStyles;
	
	/**
	 * One renderer shared by both adapters, so look flags set on it apply to every preview at
	 * once.
	 */
	protected TableBorderRenderer previewDrawer;
	
	protected GridView customStylesGrid;
	protected GridView builtInStylesGrid;
	
	/**
	 * Protected; callers use create(), which also registers the dialog as its own dismiss
	 * listener.
	 */
	protected TableStylesDialog(Context context, DocumentModel wordDocument, ElementProperties currentProperties, WordEditor.StyleApplyListener styleListener)
	{
		super(context);
		
		_wordDocument = wordDocument;
		this.styleListener = styleListener;
		this.currentProperties = currentProperties;
	}

	static public TableStylesDialog create(Context context, DocumentModel wordDocument, ElementProperties currentProperties, WordEditor.StyleApplyListener styleListener)
	{
		TableStylesDialog result = new TableStylesDialog(context, wordDocument, currentProperties, styleListener);
		result.setOnDismissListener(result);
		
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		
		// Must run first, because the grids and adapters below are built from the two lists.
		loadStyles();
		
		previewDrawer = new TableBorderRenderer(context, _wordDocument);
		
		CanvasRenderer renderer = new CanvasRenderer(context, null, null);
		
		View content = View.inflate(getContext(), AppResources.LayoutIds.table_formating_dialog, null);

		scrollView = (ScrollView) content.findViewById(AppResources.IdRes.table_styles_scroll_view);
		LinearLayout layout = (LinearLayout) scrollView.findViewById(AppResources.IdRes.table_styles_scroll_view_layout);

		// Margins and spacing are 4 and 2 units, converted to pixels by the renderer.
		int vMargins = (int) renderer.toPixels(4);
		int separation = (int) renderer.toPixels(2);
		// The custom section and its separator are added only when the document has at least one
		// style of its own. Otherwise customStylesGrid stays null, which onDismiss and
		// selectCurrentStyle check.
		if (userTableStyles.size() > 0)
		{
			customStylesGrid = new ExpandedGridView(getContext());
			customStylesGrid.setNumColumns(GridView.AUTO_FIT);
			customStylesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			customStylesGrid.setColumnWidth(previewDrawer.getTotalWidth());
			customStylesGrid.setHorizontalSpacing(separation);
			customStylesGrid.setVerticalSpacing(separation);
			TableStyleAdapter customTableStyleAdapter = new TableStyleAdapter(context, userTableStyles, _wordDocument, previewDrawer);
			customStylesGrid.setAdapter(customTableStyleAdapter);
			customStylesGrid.setGravity(Gravity.CENTER_HORIZONTAL);
			customStylesGrid.setPadding(0, vMargins, 0, vMargins);

			customStylesGrid.setOnItemClickListener(this);
		
			layout.addView(createSeparator(AppResources.StringIds.custom_table_styles)); 
			layout.addView(customStylesGrid);
		}
		
		builtInStylesGrid = new ExpandedGridView(getContext());
		builtInStylesGrid.setNumColumns(GridView.AUTO_FIT);
		builtInStylesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		builtInStylesGrid.setColumnWidth(previewDrawer.getTotalWidth());
		builtInStylesGrid.setHorizontalSpacing(separation);
		builtInStylesGrid.setVerticalSpacing(separation);
		TableStyleAdapter builtInStyleAdapter = new TableStyleAdapter(context, builtInTableStyles, _wordDocument, previewDrawer);
		builtInStylesGrid.setAdapter(builtInStyleAdapter);
		builtInStylesGrid.setGravity(Gravity.CENTER_HORIZONTAL);
		builtInStylesGrid.setPadding(0, vMargins, 0, vMargins);
		
		builtInStylesGrid.setOnItemClickListener(this);
		
		layout.addView(createSeparator(AppResources.StringIds.built_in_table_styles)); 
		layout.addView(builtInStylesGrid);
				
		// The window feature has to be requested and the view set before super.onCreate, which
		// builds the dialog layout from them.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setView(content);		
		super.onCreate(savedInstanceState);
		
		this.getWindow().setLayout( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// remove title
		ViewParent parent = content.getParent();
		// Climbs from the content to the nearest LinearLayout ancestor and hides that ancestor's
		// first child. Nothing is hidden if no such ancestor exists.
		while (parent != null && !(parent instanceof LinearLayout))
			parent = parent.getParent();
		
		if (parent != null)
		{
			View title = ((LinearLayout) parent).getChildAt(0);
			if (title != null)
				title.setVisibility(View.GONE);
		}
		
		// Listeners are attached before selectCurrentStyle sets the boxes, so any state change
		// made there also re-applies the flags.
		CheckBox checkBox = (CheckBox) findViewById(AppResources.IdRes.header_row_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		checkBox = (CheckBox) findViewById(AppResources.IdRes.total_row_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_rows_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		checkBox = (CheckBox) findViewById(AppResources.IdRes.first_column_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		checkBox = (CheckBox) findViewById(AppResources.IdRes.last_column_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_columns_checkBox);
		checkBox.setOnCheckedChangeListener(this);
		
		// applyLookFlags runs once more afterwards, so the renderer holds the flags even when no
		// box changed state.
		selectCurrentStyle();
		applyLookFlags();
	}
	
	/**
	 * Starts with bits 512 and 1024 set and clears each one when its banded box is checked; the
	 * other four boxes set 32, 64, 128 and 256. For example, header row plus banded rows gives
	 * 1536 | 32 = 1568, then & ~512 = 1056. This is the same encoding getLookFlags returns.
	 */
	private void applyLookFlags()
	{
		// Initialize value
		int value = 1536;
		// Set values
		if (((CheckBox) findViewById(AppResources.IdRes.header_row_checkBox)).isChecked()) value |= 32;
		if (((CheckBox) findViewById(AppResources.IdRes.total_row_checkBox)).isChecked()) value |= 64;
		if (((CheckBox) findViewById(AppResources.IdRes.banded_rows_checkBox)).isChecked()) value &= ~512;
		if (((CheckBox) findViewById(AppResources.IdRes.first_column_checkBox)).isChecked()) value |= 128;
		if (((CheckBox) findViewById(AppResources.IdRes.last_column_checkBox)).isChecked()) value |= 256;				
		if (((CheckBox) findViewById(AppResources.IdRes.banded_columns_checkBox)).isChecked()) value &= ~1024;
		
		previewDrawer.setOffset(value);
	}
	
	/**
	 * A document table style goes to the custom list only if properties 1204, 1205 and 1206 are
	 * all unset or false and its name is not among the built-in styles. Every built-in table style
	 * goes to the built-in list.
	 */
	private void loadStyles()
	{
		userTableStyles = new ArrayList<TableStyleItem>();
		builtInTableStyles = new ArrayList<TableStyleItem>();
		
		Styles wordDocumentStyles = _wordDocument.getDocumentStyles();
		Styles builtInStyles = _wordDocument.getBuiltInStyles();
		
		int count = wordDocumentStyles.getStyleCount();
		for (int i = 0; i < count; i++)
		{
			Style s = wordDocumentStyles.getStyle(i);
			if (!(s instanceof TableStyle))
				continue;
			
			TableStyle ts = (TableStyle) s;
			
			BooleanProperty firstRow = (BooleanProperty) ts.getProperty(1204);
			BooleanProperty lastRow = (BooleanProperty) ts.getProperty(1205);
			BooleanProperty firstColumn = (BooleanProperty) ts.getProperty(1206);
			
			boolean builtIn = false;
			if (firstRow != null && firstRow.getValue() == true)
				builtIn = true;
			if (firstColumn != null && firstColumn.getValue() == true)
				builtIn = true;
			if (lastRow != null && lastRow.getValue() == true)
				builtIn = true;
			if (builtInStyles != null && builtInStyles.indexOfStyle(ts.getName()) != -1)
				builtIn = true;
			
			if (builtIn)
				continue;
			
			TableStyleItem item = new TableStyleItem();
			item.tableStyle = ts;
			item.fromDocument = true;
			userTableStyles.add(item);
		}
		
		count = builtInStyles.getStyleCount();
		for (int i = 0; i < count; i++)
		{
			Style s = builtInStyles.getStyle(i);
			if (!(s instanceof TableStyle))
				continue;
			
			TableStyleItem item = new TableStyleItem();
					
			// Matched by name. When the document defines the style, that document object is
			// stored, so identity matching in selectCurrentStyle finds it.
			int id = wordDocumentStyles.indexOfStyle(s.getName());
			if (id != -1)
			{
				// Table style was already defined in document
				item.tableStyle = (TableStyle) wordDocumentStyles.getStyle(id);
				item.fromDocument = true;
				
			}
			else 
			{
				// Table style was added from built-in styles
				item.tableStyle = (TableStyle) s;
				item.fromDocument = false;
			}
			builtInTableStyles.add(item);
		}		
	}

	/**
	 * Inflates a section header row and sets the given string resource as its text.
	 */
	private TextView createSeparator(int separatorTitle) 
	{
		TextView separator = (TextView)View.inflate(getContext(), AppResources.LayoutIds.word_breaks_list_separator, null);
		separator.setText(separatorTitle);
		separator.setFocusable(true);
		separator.setFocusableInTouchMode(true);
		return separator;
	}

	/**
	 * Any toggle re-encodes the flags into the shared renderer, then invalidates the scroll view.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		applyLookFlags();
		
		scrollView.invalidate();
	}

	/**
	 * Clears the shared renderer's cache and detaches the adapters; customStylesGrid may be null
	 * when the document had no styles of its own.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		previewDrawer.clearCache();
		
		if (customStylesGrid != null)
			customStylesGrid.setAdapter(null);
		
		builtInStylesGrid.setAdapter(null);
	}
	
	/**
	 * Property 0, if set, indexes the document styles. The style found there is matched by
	 * identity against the custom list first, then the built-in list, and the owning adapter marks
	 * that position. Property 1019 is expected to be set, because its value is pushed straight
	 * into the checkboxes.
	 */
	private void selectCurrentStyle()
	{
        boolean found = false;
		IntProperty tableStyleProperty = (IntProperty) this.currentProperties.getPropertyIfSet(0);
		if (tableStyleProperty != null)
		{
            int styleId = tableStyleProperty.getValue();
            Style style = _wordDocument.getDocumentStyles().getStyle(styleId);
            int iSelectedPosition = indexOfStyle(userTableStyles, style);
            if (iSelectedPosition != -1)
            {
            	if (customStylesGrid != null)
            	{
            		TableStyleAdapter adapter = (TableStyleAdapter) customStylesGrid.getAdapter();
            		adapter.setSelectedPosition(iSelectedPosition);
            	}
            	else
            	{
            		assert (false);
            	}
                found = true;
            }
            if (!found)
            {
                iSelectedPosition = indexOfStyle(builtInTableStyles, style);
                if (iSelectedPosition != -1)
                {
                    TableStyleAdapter adapter = (TableStyleAdapter) builtInStylesGrid.getAdapter();
                    adapter.setSelectedPosition(iSelectedPosition);
                    found = true;
                }
            }
            if (!found)
            	assert(false);
		}
		
   		IntProperty lookFlags = (IntProperty) currentProperties.getPropertyIfSet(1019);
   		setLookFlags(lookFlags.getValue());
	}
	
	/**
	 * Inverse of getLookFlags. Bits 32, 64, 128 and 256 check their boxes, while each banded box
	 * is checked when its bit (512 or 1024) is clear. For example, 1056 checks only header row and
	 * banded rows.
	 */
	public void setLookFlags(int lookFlags)
	{
		CheckBox checkBox = (CheckBox) findViewById(AppResources.IdRes.header_row_checkBox);
		checkBox.setChecked((lookFlags & 32) > 0);
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.total_row_checkBox);
		checkBox.setChecked((lookFlags & 64) > 0);
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_rows_checkBox);
		checkBox.setChecked((lookFlags & 512) == 0);
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.first_column_checkBox);
		checkBox.setChecked((lookFlags & 128) > 0);
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.last_column_checkBox);
		checkBox.setChecked((lookFlags & 256) > 0);		
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_columns_checkBox);
		checkBox.setChecked((lookFlags & 1024) == 0);
    }
	
	/**
	 * Reads the checkboxes into the encoding applyLookFlags gives the renderer; with every box
	 * unchecked the result is 1536.
	 */
	public int getLookFlags()
	{
		int value = 1536;
		
		CheckBox checkBox = (CheckBox) findViewById(AppResources.IdRes.header_row_checkBox);
		if (checkBox.isChecked())
			value |= 32;
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.total_row_checkBox);
		if (checkBox.isChecked())
			value |= 64;
		
		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_rows_checkBox);
		if (checkBox.isChecked())
			value &= ~512;

		checkBox = (CheckBox) findViewById(AppResources.IdRes.first_column_checkBox);
		if (checkBox.isChecked())
			value |= 128;

		checkBox = (CheckBox) findViewById(AppResources.IdRes.last_column_checkBox);
		if (checkBox.isChecked())
			value |= 256;		

		checkBox = (CheckBox) findViewById(AppResources.IdRes.banded_columns_checkBox);
		if (checkBox.isChecked())
			value &= ~1024;
		
		return value;
    }
	
	/**
	 * Compares references, so a different object with the same name is not found; returns -1 when
	 * absent.
	 */
	private int indexOfStyle(ArrayList<TableStyleItem> tableStyles, Style style)
	{
		int count = tableStyles.size();
		for (int i = 0; i < count; i++)
		{
			if (tableStyles.get(i).tableStyle == style)
				return i;
		}
		return -1;
	}
	
	/**
	 * The look flags come from the checkboxes whatever style is picked. If the style's name exists
	 * in the document styles, its document id goes in property 0 and -1 is passed as the built-in
	 * id. Otherwise the built-in id is looked up and passed, and property 0 stays unset.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		TableProperties DEBUG_props = new TableProperties();
		DEBUG_props.putProperty(1019, IntProperty.create(getLookFlags()));
		
		TableStyle style = null;
		
		// parent tells the two grids apart, and an out-of-range position leaves style null.
		if (parent == customStylesGrid)
		{
			if (position >= 0 && position < userTableStyles.size())
			{
				TableStyleItem item = userTableStyles.get(position);
				style = item.tableStyle;
			}
		}
		else if (parent == builtInStylesGrid)
		{
			if (position >= 0 && position < builtInTableStyles.size())
			{
				TableStyleItem item = builtInTableStyles.get(position);
				style = item.tableStyle;
			}
		}

		int builtInTableStyle = -1;
		
		if (style != null)
		{
			int styleId = _wordDocument.getDocumentStyles().getStyleIdByName(style.getName());
			if (styleId != -1)
			{
	    		DEBUG_props.putProperty(0, IntProperty.create(styleId));
	    	}
			else 
			{ 
				builtInTableStyle = _wordDocument.getBuiltInStyles().getStyleIdByName(style.getName());
			}
		}
			
		if (DEBUG_props.getPropertyIfSet(0) == null
			&& builtInTableStyle == -1)
		{
			assert (false);
		}
		else
		{
			styleListener.applyTableStyle(DEBUG_props, builtInTableStyle);
		}

        // Runs on every click, including when nothing was applied, and so triggers the onDismiss
        // cleanup.
        dismiss();
	}
	
	/**
	 * Measures with an AT_MOST height of Integer.MAX_VALUE >> 3, so the grid reports its full
	 * content height and the outer ScrollView does the scrolling. The shift keeps the size within
	 * the bits a MeasureSpec reserves for size.
	 */
	class ExpandedGridView extends GridView 
	{
	    public ExpandedGridView(Context context) 
	    {
	        super(context);
	    }
	    
	    @Override
		protected void onMeasure(int widthMeasureSpec,	int heightMeasureSpec) 
	    {
	    	int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 3, MeasureSpec.AT_MOST);
	    	super.onMeasure(widthMeasureSpec, expandSpec);
	    }
	}
}
