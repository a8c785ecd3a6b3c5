/*
 * Lets the user pick a table style and toggle six table-look checkboxes, then hands the result to
 * a PropertyApplier. create builds the dialog and registers it as its own dismiss listener.
 * onCreate splits the styles into document and predefined lists, builds one grid per list backed
 * by a single shared TableStyleRenderer, and restores the current style and flags from the
 * element's properties. Checkbox changes push a new flags value into the renderer, so every
 * preview redraws with it. A grid click packs the flags and the chosen style into new
 * TableProperties, applies them and dismisses, which clears the renderer cache and detaches the
 * adapters.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.office.R;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.view.canvas.RenderContext;

import java.util.ArrayList;

public class TableStyleDialog extends AlertDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	// style index property and table look flags property
	static final int[] propertyIds = 
	{
		0, 
		1019,
	};			

	/**
	 * isDocumentStyle is true when style is the document's own instance, and false when the style
	 * exists only in the synchronized styles.
	 */
	public static class TableStyleItem
	{
		public TableStyle style;
		public boolean isDocumentStyle;

		/**
		 * The style's name, which the adapter shows under the preview.
		 */
		@Override
		public String toString()
		{
			return style.getName();
		}
	}

	class ExpandedGridView extends GridView
	{
		public ExpandedGridView(Context context)
		{
			super(context);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			// The very large AT_MOST height lets the grid measure itself to the full height of all
			// its rows, so both grids stack inside the outer ScrollView instead of scrolling on
			// their own.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0x0FFFFFFF, MeasureSpec.AT_MOST));
		}
	}

	/**
	 * One renderer serves both grids, so its flags and its per-style cache are shared by every
	 * preview.
	 */
	protected TableStyleRenderer previewRenderer;
	protected ArrayList<TableStyleItem> docStyleItems;
	protected ArrayList<TableStyleItem> extraStyleItems;
	/**
	 * docStyleGrid stays null when no document style passes the filters; extraStyleGrid is always
	 * built in onCreate.
	 */
	protected GridView docStyleGrid;
	protected GridView extraStyleGrid;
	protected ScrollView scrollView;
	protected DocumentModel _wordDocument;
	protected WordEditor.PropertyApplier applyListener;
	/**
	 * Properties of the table being edited, read for the current style and flags and never written
	 * by this dialog.
	 */
	protected ElementProperties elementProperties;
	
	protected TableStyleDialog(Context context, DocumentModel wordDocument, ElementProperties elementProperties, WordEditor.PropertyApplier applyListener)
	{
		super(context);
		
		_wordDocument = wordDocument;
		this.applyListener = applyListener;
		this.elementProperties = elementProperties;
	}
	
	/**
	 * Marks the table's current style in whichever grid holds it, then loads the checkboxes from
	 * its flags. The lookup compares object identity, which works for names shared by both style
	 * sets because buildStyleLists puts the document's own Style instance into the extra list as
	 * well. Must run after super.onCreate, since the checkboxes are found through findViewById.
	 */
	private void applySelectedStyle()
	{
		IntProperty ip = (IntProperty) elementProperties.getProperty(0);
		
		if (ip != null)
		{			
			Style style = _wordDocument.getStyles()
								.getStyle(ip.getValue());
			
			int pos = indexOfStyle(docStyleItems, style);
			if (pos != -1)
			{
				if (docStyleGrid != null)
				{
					((TableStyleAdapter) docStyleGrid.getAdapter()).setSelectedPosition(pos);
				}
				else
				{
					assert(false);
				}
			}
			else
			{
				pos = indexOfStyle(extraStyleItems, style);
				if (pos != -1)
				{
					((TableStyleAdapter)extraStyleGrid.getAdapter()).setSelectedPosition(pos);
				}
				else
				{
					assert(false);
				}
			}		
		}
		
		// Assumes property 1019 is present; setCheckboxFlags fires onCheckedChanged only for boxes
		// whose state actually changes.
		setCheckboxFlags(((IntProperty) elementProperties.getProperty(1019)).getValue());
	}
	
	/**
	 * Builds the same value as getCheckboxFlags and pushes it to the renderer, which drops its
	 * cache. The banded boxes are inverted: their bits start set and checking the box clears them.
	 * Example: with only first row and banded rows checked, 0x600 becomes 0x620, then clearing
	 * 0x200 leaves 0x420.
	 */
	private void applyCheckboxFlags()
	{
		int flags = 0x200 | 0x400;		
		if (((CheckBox) findViewById(R.id.table_style_first_row)).isChecked())
			flags |= 0x20;
		if (((CheckBox) findViewById(R.id.table_style_last_row)).isChecked())
			flags |= 0x40;
		if (((CheckBox) findViewById(R.id.table_style_banded_rows)).isChecked())
			flags &= ~0x200;
		if (((CheckBox) findViewById(R.id.table_style_first_column)).isChecked())
			flags |= 0x80;
		if (((CheckBox) findViewById(R.id.table_style_last_column)).isChecked())
			flags |= 0x100;
		if (((CheckBox) findViewById(R.id.table_style_banded_columns)).isChecked())
			flags &= ~0x400;

		previewRenderer.setTableFlags(flags);
	}

	/**
	 * Fills docStyleItems with the document's table styles for which none of properties 1204, 1205
	 * or 1206 is true and whose name is absent from the synchronized styles. extraStyleItems gets
	 * every table style of the synchronized styles, in their order. A name present in the document
	 * is never put in the document list, only in the extra list.
	 */
	private void buildStyleLists()
	{
		docStyleItems = new ArrayList<TableStyleItem>();
		extraStyleItems = new ArrayList<TableStyleItem>();

		Styles styles = _wordDocument.getStyles();
		Styles styles2 = _wordDocument.getSynchronizedStyles();

		int styleCount = styles.getStyleCount();
		for (int i = 0; i < styleCount; ++i)
		{
			Style style = styles.getStyle(i);
			if (style instanceof TableStyle)
			{
				// f stays true only while every exclusion test passes; a missing property counts
				// as false.
				boolean f = true;
				TableStyle tableStyle = (TableStyle) style;

				BooleanProperty isBuiltin = (BooleanProperty) tableStyle.getProperty(1204);
				BooleanProperty isQuickFormat = (BooleanProperty) tableStyle.getProperty(1205);
				BooleanProperty isDisabled = (BooleanProperty) tableStyle.getProperty(1206);

				f = f && !(isBuiltin != null && isBuiltin.getValue());
				f = f && !(isQuickFormat != null && isQuickFormat.getValue());
				f = f && !(isDisabled != null && isDisabled.getValue());
				f = f && !(styles2 != null && styles2.indexOfStyle(tableStyle.getName()) != -1);

				if (f)
				{
					TableStyleItem tableStyle2 = new TableStyleItem();

					tableStyle2.style = tableStyle;
					tableStyle2.isDocumentStyle = true;

					docStyleItems.add(tableStyle2);
				}
			}
		}

		styleCount = styles2.getStyleCount();
		for (int i = 0; i < styleCount; ++i)
		{
			Style style = styles2.getStyle(i);

			if (style instanceof TableStyle)
			{
				TableStyleItem tableStyle2 = new TableStyleItem();
				// Matching is by name, and the document's copy wins, so onItemClick resolves it to
				// a document style index.
				int idx = styles.indexOfStyle(style.getName());

				if (idx != -1)
				{
					tableStyle2.style = (TableStyle) styles.getStyle(idx);
					tableStyle2.isDocumentStyle = true;
				}
				else
				{
					tableStyle2.style = (TableStyle) style;
					tableStyle2.isDocumentStyle = false;
				}

				extraStyleItems.add(tableStyle2);
			}
		}
	}

	/**
	 * Returns the position of the item holding exactly this Style object, by reference and not by
	 * name, or -1 when no item does.
	 */
	private int indexOfStyle(ArrayList<TableStyleItem> styleItems, Style style)
	{
		int styleCount = styleItems.size();
		for (int i = 0; i < styleCount; ++i)
		{
			TableStyleItem item = styleItems.get(i);

			if (item.style == style)
				return i;
		}
		
		return -1;
	}

	/**
	 * Use this instead of the constructor: registering the dialog as its own dismiss listener is
	 * what makes onDismiss release the renderer cache and the adapters.
	 */
	public static TableStyleDialog create(Context context, DocumentModel wordDocument, ElementProperties elementProperties, WordEditor.PropertyApplier applyListener)
	{
		TableStyleDialog dialog = new TableStyleDialog(context, wordDocument, elementProperties, applyListener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}

	/**
	 * Inflates a section heading and sets its text from the given string resource id.
	 */
	private TextView createLabel(int id)
	{
		TextView tv = (TextView) View.inflate(getContext(), R.layout.table_style_label, null);
		tv.setText(id);

		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);

		return tv;
	}
	
	/**
	 * setCheckboxFlags reads back exactly these six bits, so a flags value round-trips through the
	 * boxes for them.
	 */
	public int getCheckboxFlags()
	{
		int flags = 0x200 | 0x400;		
		if (((CheckBox) findViewById(R.id.table_style_first_row)).isChecked())
			flags |= 0x20;
		if (((CheckBox) findViewById(R.id.table_style_last_row)).isChecked())
			flags |= 0x40;
		if (((CheckBox) findViewById(R.id.table_style_banded_rows)).isChecked())
			flags &= ~0x200;
		if (((CheckBox) findViewById(R.id.table_style_first_column)).isChecked())
			flags |= 0x80;
		if (((CheckBox) findViewById(R.id.table_style_last_column)).isChecked())
			flags |= 0x100;
		if (((CheckBox) findViewById(R.id.table_style_banded_columns)).isChecked())
			flags &= ~0x400;
		
		return flags;
	}
	
	/**
	 * Bits other than these six are ignored, and the two banded boxes are checked when their bit
	 * is clear.
	 */
	public void setCheckboxFlags(int flags)
	{	
		((CheckBox) findViewById(R.id.table_style_first_row)).setChecked((flags & 0x20) > 0);		
		((CheckBox) findViewById(R.id.table_style_last_row)).setChecked((flags & 0x40) > 0);
		((CheckBox) findViewById(R.id.table_style_banded_rows)).setChecked((flags & 0x200) == 0);
		((CheckBox) findViewById(R.id.table_style_first_column)).setChecked((flags & 0x80) > 0);
		((CheckBox) findViewById(R.id.table_style_last_column)).setChecked((flags & 0x100) > 0);
		((CheckBox) findViewById(R.id.table_style_banded_columns)).setChecked((flags & 0x400) == 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The new flags reset the renderer's cache before the scroll view is asked to redraw.
		applyCheckboxFlags();
		scrollView.invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();

		// The lists must exist before the grids and adapters below are built from them.
		buildStyleLists();

		// Created before the grids because their column width comes from its preview width.
		previewRenderer = new TableStyleRenderer(context, _wordDocument);

		RenderContext metrics = new RenderContext(context, null, null);
		View mainView = View.inflate(getContext(), R.layout.table_style_dialog, null);
		scrollView = (ScrollView) mainView.findViewById(R.id.table_style_scroll);
		LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.table_style_container);
		int padding = (int) metrics.tenthsToPixels(4);
		int spacing = (int) metrics.tenthsToPixels(2);

		// The document section and its label appear only when some document style passed the
		// filters; the predefined section is added even when its list is empty.
		if (docStyleItems.size() > 0)
		{
			docStyleGrid = new ExpandedGridView(getContext());		
			docStyleGrid.setNumColumns(GridView.AUTO_FIT);
			docStyleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			docStyleGrid.setColumnWidth(previewRenderer.getPreviewWidth());
			docStyleGrid.setHorizontalSpacing(spacing);
			docStyleGrid.setVerticalSpacing(spacing);
			TableStyleAdapter docStyleAdapter = new TableStyleAdapter(context, docStyleItems, _wordDocument, previewRenderer);
			docStyleGrid.setAdapter(docStyleAdapter);
			docStyleGrid.setGravity(Gravity.CENTER_HORIZONTAL);
			docStyleGrid.setPadding(0, padding, 0, padding);
			docStyleGrid.setOnItemClickListener(this);
			
			layout.addView(createLabel(R.string.table_styles_document));
			layout.addView(docStyleGrid);
		}
		
		extraStyleGrid = new ExpandedGridView(getContext());		
		extraStyleGrid.setNumColumns(GridView.AUTO_FIT);
		extraStyleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		extraStyleGrid.setColumnWidth(previewRenderer.getPreviewWidth());
		extraStyleGrid.setHorizontalSpacing(spacing);
		extraStyleGrid.setVerticalSpacing(spacing);
		TableStyleAdapter extraStyleAdapter = new TableStyleAdapter(context, extraStyleItems, _wordDocument, previewRenderer);
		extraStyleGrid.setAdapter(extraStyleAdapter);
		extraStyleGrid.setGravity(Gravity.CENTER_HORIZONTAL);
		extraStyleGrid.setPadding(0, padding, 0, padding);
		extraStyleGrid.setOnItemClickListener(this);
		
		layout.addView(createLabel(R.string.table_styles_predefined));
		layout.addView(extraStyleGrid);

		// The title feature must be requested and the view set before super.onCreate, which
		// installs the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(mainView);

		super.onCreate(savedInstanceState);
		
	    // Set after super.onCreate so the dialog window fills the screen.
	    getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// hide the first child of the enclosing dialog layout
		ViewParent v = mainView.getParent();
		// Walks up from the inflated view to its nearest LinearLayout ancestor; nothing is hidden
		// if there is none.
		while (v != null && !(v instanceof LinearLayout))
			v = v.getParent();

		if (v != null)
		{
			LinearLayout lv = (LinearLayout) v;
			View v2 = lv.getChildAt(0);			
			if (v2 != null)
			{
				v2.setVisibility(View.GONE);				
			}
		}
		
		((CheckBox) findViewById(R.id.table_style_first_row)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.table_style_last_row)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.table_style_banded_rows)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.table_style_first_column)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.table_style_last_column)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.table_style_banded_columns)).setOnCheckedChangeListener(this);
		
		// Listeners are attached before the state is restored, so changed boxes already update the
		// renderer; the explicit applyCheckboxFlags covers the case where no box changed and no
		// listener fired.
		applySelectedStyle();
		applyCheckboxFlags();
	}

	@Override
	public void onDismiss(DialogInterface arg0)
	{
		// Releases the cached cell styles; docStyleGrid is null when the document section was
		// never built.
		previewRenderer.clearCache();

		if (docStyleGrid != null) 
			docStyleGrid.setAdapter(null);
		extraStyleGrid.setAdapter(null);
	}

	/**
	 * The flags always go in as property 1019. A style the document defines is sent as property 0
	 * with its document index; otherwise its index in the synchronized styles is passed separately
	 * as styleIndex. Example: clicking an extra style that the document lacks and that sits at
	 * synchronized index 3 calls apply with only the flags set and 3.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		WordEditor.PropertyApplier applier = applyListener;

		int styleId = -1;
		TableProperties newProperties = new TableProperties();		
		TableStyle style = null;
		
		newProperties.setProperty(1019, IntProperty.create(getCheckboxFlags()));

		// The parent tells which section was clicked, so position is checked against that grid's
		// own list.
		if (parent == docStyleGrid)
		{
			if (position >= 0 && position < docStyleItems.size())
				style = docStyleItems.get(position).style;
		}
		else if (parent == extraStyleGrid)
		{
			if (position >= 0 && position < extraStyleItems.size())
				style = extraStyleItems.get(position).style;
		}

		int styleIndex = -1;
		if (style != null)
		{
			styleId = _wordDocument.getStyles().indexOfStyle(style.getName());
			if (styleId != -1)
				newProperties.setProperty(0, IntProperty.create(styleId));
			else
				styleIndex = _wordDocument.getSynchronizedStyles().indexOfStyle(style.getName());
		}

		if (newProperties.getProperty(0) != null || styleIndex != -1)
			applier.apply(newProperties, styleIndex);
		else
			assert(false);

		// Dismissing also runs onDismiss, which clears the preview cache.
		this.dismiss();
	}
}
