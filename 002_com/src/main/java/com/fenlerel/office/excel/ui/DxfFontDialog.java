/*
 * Lets the user edit the font part of an f.a style (size, bold, italic, strike, underline, font
 * colour) and its fill colour, with a live preview. The constructor stores a new f.a built from
 * the caller's object, and every later edit goes to that instance. onStart loads each widget from
 * dxf and attaches a listener, and each listener writes its change back into dxf and refreshes the
 * preview. On OK, applyChanges reads every widget once more and hands dxf to the listener through
 * onItemSelected2. Cancel hands nothing back.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.AdvancedColorSelectorWithNoFill;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;
import org.apache.poi.hssf.usermodel.f;

public class DxfFontDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * Working style edited by the whole dialog. bYE is created the first time any font value is
	 * set, and bYD is null when there is no fill.
	 */
	f.a dxf;
	ItemSelectionListener listener;

	public DxfFontDialog(ItemSelectionListener listener,Context context,
			f.a dxf) {
		super(context);
		this.listener = listener;
		// Edits go to this new object, not to the reference the caller passed in, so the caller's
		// object is not touched before OK.
		this.dxf = new f.a(dxf);
	}

	
	/**
	 * The view, title and buttons are set before super.onCreate because AlertDialog builds its
	 * content from them in onCreate.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(AppResources.LayoutIds.format_dxf_font_dialog, null);
		setView(view);

		setTitle(AppResources.StringIds.format_cell_font_title);

	    setButton(BUTTON_POSITIVE, context.getString(AppResources.StringIds.ok), this);
	    setButton(BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel), this);

	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * Runs after the views exist. Each start reloads the widgets from dxf, so earlier edits held
	 * in dxf reappear. Any setup failure is only logged, which leaves the remaining widgets as
	 * inflated.
	 */
	protected void onStart()
	{
		super.onStart();
		try
		{
			setupSizeSpinner();
			setupBoldItalic();
			setupStrikeUnderline();
			setupFontColor();
			setupFillColor();
			updatePreview();
		}
		catch (Throwable t)
		{
			Log.w(DxfFontDialog.class.getName(), t);
		}
	}

	/**
	 * Index 0 is the blank "no size set" entry; indices 1 to 19 are point sizes in rising order,
	 * which the lookup in setupSizeSpinner relies on.
	 */
	private static final String[] fontSizes = new String[] { "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72" };
	
	/**
	 * Gives the preview the dxf object; later listeners change that same object in place and call
	 * refresh() instead of setting it again.
	 */
	private void updatePreview()
	{
		DXFPreviewExcel dxfPreviewExcel = getPreview();
		dxfPreviewExcel.setText(getContext().getString(AppResources.StringIds.conditional_formatting_format_preview));
		dxfPreviewExcel.setDXF(dxf);
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
	        // Only OK applies changes. A failure inside applyChanges is swallowed, so the listener
	        // may then never be called.
	        if (which == BUTTON_POSITIVE) 
	        	try{applyChanges();}catch(Throwable t){};
	}
	
	private void setupSizeSpinner()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, fontSizes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// find spinner
		Spinner spinner = getSizeSpinner();
	    spinner.setAdapter(adapter);
	    // fxs is read only while fxz is set. The loop selects the first size not smaller than fxs.
	    // For example fxs = 13 stops at "14", index 8. If fxs = 100, the loop ends at 20, which is
	    // past the last index, so the blank entry 0 is chosen.
	    if (dxf.bYE!=null && dxf.bYE.fxz)
	    {
	    	int i=1;
	    	for (i=1;i<fontSizes.length;i++)
	    		if (Integer.parseInt(fontSizes[i])>=dxf.bYE.fxs)
	    			break;
	    	spinner.setSelection(i>=fontSizes.length?0:i);
	    	spinner.setOnItemSelectedListener(new FontSizeListener());
	    }
	    else
	    {
	    	spinner.setSelection(0);
	    	spinner.setOnItemSelectedListener(new FontSizeListener());
	    }
	}
	
	private void setupBoldItalic()
	{
		// State 1 or 0 is chosen when flag fxv is set, taken from eng; if bYE is null or fxv is
		// clear, the box shows state 2. The same mapping is used for italic, strike and underline
		// with their own flag/value pairs.
		ThreeStateCheckBox boldBox = getBoldBox();
		boldBox.setThreeStateEnabled(true);
		if (dxf.bYE!=null && dxf.bYE.fxv)
		{
			if (dxf.bYE.eng)
				boldBox.setState(1);
			else
				boldBox.setState(0);
		}
		else
			boldBox.setState(2);
		// The listener is attached only after the initial state is set.
		boldBox.setOnCheckedChangeListener(new BoldCheckListener());
		boldBox.invalidate();
		
		ThreeStateCheckBox italicBox = getItalicBox();
		italicBox.setThreeStateEnabled(true);
		if (dxf.bYE!=null && dxf.bYE.fxw)
		{
			if (dxf.bYE._italic)
				italicBox.setState(1);
			else
				italicBox.setState(0);
		}
		else
			italicBox.setState(2);
		italicBox.setOnCheckedChangeListener(new ItalicCheckListener());
		italicBox.invalidate();
	}
	
	private void setupStrikeUnderline()
	{
		ThreeStateCheckBox strikeBox = getStrikeBox();
		strikeBox.setThreeStateEnabled(true);
		if (dxf.bYE!=null && dxf.bYE.fxy)
		{
			if (dxf.bYE.fxu)
				strikeBox.setState(1);
			else
				strikeBox.setState(0);
		}
		else
			strikeBox.setState(2);
		strikeBox.setOnCheckedChangeListener(new StrikeCheckListener());
		strikeBox.invalidate();
		
		ThreeStateCheckBox underlineBox = getUnderlineBox();
		underlineBox.setThreeStateEnabled(true);
		if (dxf.bYE!=null && dxf.bYE.fxx)
		{
			if (dxf.bYE.fxt)
				underlineBox.setState(1);
			else
				underlineBox.setState(0);
		}
		else
			underlineBox.setState(2);
		underlineBox.setOnCheckedChangeListener(new UnderlineCheckListener());
		underlineBox.invalidate();
	}
	
	private void setupFontColor()
	{
		AdvancedColorSelector fcs = getFontColorSelector();
		// When fxA is clear, the selector shows opaque black (ARGB 0xff000000), but dxf is not
		// changed until a colour is picked.
		if (dxf.bYE!=null && dxf.bYE.fxA)
			fcs.setColor(dxf.bYE._color);
		else
			fcs.setColor(0xff000000);
		fcs.setOnClickListener(new FontColorListener());
		fcs.invalidate();
	}

	private void setupFillColor()
	{
		AdvancedColorSelectorWithNoFill fcs = getFillColorSelector();
		// A null bYD means no fill, so the selector is put into its no-fill state rather than
		// given a colour.
		if (dxf.bYD!=null)
			fcs.setColor(dxf.bYD._color);
		else
			fcs.setNoFill();
		fcs.setOnClickListener(new FillColorListener());
		fcs.invalidate();
	}

	
	/**
	 * Reads the spinner itself rather than the position argument. A blank or unparsable entry
	 * clears fxz but leaves fxs unchanged; a number sets fxz and fxs together, creating bYE if
	 * needed.
	 */
	class FontSizeListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
		{
			try
			{
				Spinner spinner = getSizeSpinner();
				int pos = spinner.getSelectedItemPosition();
				String selected = (String)spinner.getSelectedItem();
				// The length test always passes for a non-null string; only the null check decides
				// this branch.
				if(selected != null && selected.length() >= 0)
				{
					if(pos <= 0 || selected.length() <= 0) 
					{
						if(dxf.bYE != null)
							dxf.bYE.fxz = false;
					} 
					else 
					{
						try 
						{
							short sizePt = Short.parseShort(selected);
							if(dxf.bYE == null)
								dxf.bYE = new f.a.d();
							dxf.bYE.fxz = true;
							dxf.bYE.fxs = sizePt;
						} 
						catch(Throwable t1) 
						{
							if(dxf.bYE != null)
								dxf.bYE.fxz = false;
						}
					}
				}
				else
				{
					if(dxf.bYE != null)
						dxf.bYE.fxz = false;
				}
				getPreview().refresh();
			}
			catch (Throwable t)
			{
				Log.w(DxfFontDialog.class.getName(), t);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	/**
	 * State 1 sets fxv and eng true, state 0 sets fxv and clears eng, and any other state only
	 * clears fxv, leaving eng as it was. Italic, strike and underline below follow the same
	 * pattern.
	 */
	class BoldCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			try
			{
				int state = getBoldBox().getState();
				if (state==1)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxv = true;
					dxf.bYE.eng = true;
				}
				else if (state==0)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxv = true;
					dxf.bYE.eng = false;
				}
				else
				{
					if (dxf.bYE!=null) dxf.bYE.fxv = false;
				}
				getPreview().refresh();
			}
			catch (Throwable t)
			{
				Log.w(DxfFontDialog.class.getName(), t);
			}
		}
	}

	class ItalicCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			try
			{
				int state = getItalicBox().getState();
				if (state==1)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxw = true;
					dxf.bYE._italic = true;
				}
				else if (state==0)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxw = true;
					dxf.bYE._italic = false;
				}
				else
				{
					if (dxf.bYE!=null) dxf.bYE.fxw = false;
				}
				getPreview().refresh();
			}
			catch (Throwable t)
			{
				Log.w(DxfFontDialog.class.getName(), t);
			}
		}
	}

	class StrikeCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			try
			{
				int state = getStrikeBox().getState();
				if (state==1)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxy = true;
					dxf.bYE.fxu = true;
				}
				else if (state==0)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxy = true;
					dxf.bYE.fxu = false;
				}
				else
				{
					if (dxf.bYE!=null) dxf.bYE.fxy = false;
				}
				getPreview().refresh();
			}
			catch (Throwable t)
			{
				Log.w(DxfFontDialog.class.getName(), t);
			}
		}
	}

	class UnderlineCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			try
			{
				int state = getUnderlineBox().getState();
				if (state==1)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxx = true;
					dxf.bYE.fxt = true;
				}
				else if (state==0)
				{
					if (dxf.bYE==null) dxf.bYE = new f.a.d();
					dxf.bYE.fxx = true;
					dxf.bYE.fxt = false;
				}
				else
				{
					if (dxf.bYE!=null) dxf.bYE.fxx = false;
				}
				getPreview().refresh();
			}
			catch (Throwable t)
			{
				Log.w(DxfFontDialog.class.getName(), t);
			}
		}
	}
	
	/**
	 * Acts only when the selector reports a chosen colour; fxA is set here and never cleared by
	 * this dialog.
	 */
	class FontColorListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) 
		{
			if (view!=null)
				try
				{
					AdvancedColorSelector acs = getFontColorSelector();
					if (acs.isColorSelected())
					{
						if (dxf.bYE==null) dxf.bYE = new f.a.d();
						dxf.bYE.fxA = true;
						dxf.bYE._color = acs.getColor();
						getPreview().refresh();
					}
				}
				catch (Throwable t)
				{
					Log.w(DxfFontDialog.class.getName(), t);
				}
		}
	}

	class FillColorListener implements View.OnClickListener
	{
		public void onClick(View view) 
		{
			if (view!=null)
				try
				{
					AdvancedColorSelectorWithNoFill acs = getFillColorSelector();
					if (acs.isColorSelected())
					{
						// Choosing no fill drops bYD entirely instead of keeping an object without
						// a colour.
						if (acs.hasFill())
						{
							if (dxf.bYD==null) dxf.bYD = new f.a.c();
							dxf.bYD._color = acs.getColor();
						}
						else
							dxf.bYD = null;
						getPreview().refresh();
					}
				}
				catch (Throwable t)
				{
					Log.w(DxfFontDialog.class.getName(), t);
				}
		}
	}
	
	/**
	 * Repeats the listeners' writes from the current widget state, so dxf matches what is on
	 * screen even if a listener's update was skipped or failed. The order of blocks does not
	 * matter, because each touches its own fields, and bYE is created by whichever block first
	 * needs it.
	 */
	private void applyChanges()
	{
		Spinner spinner = getSizeSpinner();
		
		int pos = spinner.getSelectedItemPosition();
		String selected = (String)spinner.getSelectedItem();
		if(selected != null && selected.length() >= 0)
		{
			if(pos <= 0 || selected.length() <= 0) 
			{
				if(dxf.bYE != null)
					dxf.bYE.fxz = false;
			} 
			else 
			{
				try 
				{
					// Every entry in fontSizes fits in a short. The catch only covers an entry
					// that does not parse.
					short sizePt = Short.parseShort(selected);
					if(dxf.bYE == null)
						dxf.bYE = new f.a.d();
					dxf.bYE.fxz = true;
					dxf.bYE.fxs = sizePt;
				} 
				catch(Throwable t1) 
				{
					if(dxf.bYE != null)
						dxf.bYE.fxz = false;
				}
			}
		}
		else
		{
			if(dxf.bYE != null)
				dxf.bYE.fxz = false;
		}

		int state = getBoldBox().getState();
		if (state==1)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxv = true;
			dxf.bYE.eng = true;
		}
		else if (state==0)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxv = true;
			dxf.bYE.eng = false;
		}
		else
		{
			if (dxf.bYE!=null) dxf.bYE.fxv = false;
		}
		
		state = getItalicBox().getState();
		if (state==1)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxw = true;
			dxf.bYE._italic = true;
		}
		else if (state==0)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxw  = true;
			dxf.bYE._italic = false;
		}
		else
		{
			if (dxf.bYE!=null) dxf.bYE.fxw = false;
		}

		state = getStrikeBox().getState();
		if (state==1)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxy = true;
			dxf.bYE.fxu = true;
		}
		else if (state==0)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxy = true;
			dxf.bYE.fxu = false;
		}
		else
		{
			if (dxf.bYE!=null) dxf.bYE.fxy = false;
		}

		state = getUnderlineBox().getState();
		if (state==1)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxx = true;
			dxf.bYE.fxt = true;
		}
		else if (state==0)
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxx = true;
			dxf.bYE.fxt = false;
		}
		else
		{
			if (dxf.bYE!=null) dxf.bYE.fxx = false;
		}

		AdvancedColorSelector acs = getFontColorSelector();
		// With no colour chosen, the font colour already in dxf, if any, is kept unchanged.
		if (acs.isColorSelected())
		{
			if (dxf.bYE==null) dxf.bYE = new f.a.d();
			dxf.bYE.fxA = true;
			dxf.bYE._color = acs.getColor();
		}

		AdvancedColorSelectorWithNoFill acs2 = getFillColorSelector();
		if (acs2.isColorSelected())
		{
			if (acs2.hasFill())
			{
				if (dxf.bYD==null) dxf.bYD = new f.a.c();
				dxf.bYD._color = acs2.getColor();
			}
			else
				dxf.bYD = null; // no set value -> no fill -> no color
		}

		// The listener receives the dialog's own dxf instance, so later edits made through this
		// dialog would also reach that object.
		if (listener!=null)
			listener.onItemSelected2(dxf);
	}

	/**
	 * This and the getters below look the view up on every call. They return usable views only
	 * after onCreate has set the inflated layout.
	 */
	protected Spinner getSizeSpinner()
	{
		return (Spinner)findViewById(AppResources.IdRes.font_size);
	}

	protected ThreeStateCheckBox getItalicBox()
	{
		return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_italic);
	}
	
	protected ThreeStateCheckBox getBoldBox()
	{
		return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_bold);
	}

	protected ThreeStateCheckBox getStrikeBox()
	{
		return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_strike);
	}
	
	protected ThreeStateCheckBox getUnderlineBox()
	{
		return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_underline);
	}

	protected AdvancedColorSelector getFontColorSelector()
	{
		return (AdvancedColorSelector)findViewById(AppResources.IdRes.font_color);
	}

	protected AdvancedColorSelectorWithNoFill getFillColorSelector()
	{
		return (AdvancedColorSelectorWithNoFill)findViewById(AppResources.IdRes.font_backcolor);
	}
	
	/**
	 * The preview view must be a DXFPreviewExcel; updatePreview and every listener cast through
	 * here before calling refresh().
	 */
	protected DXFPreviewExcel getPreview()
	{
		return (DXFPreviewExcel)findViewById(AppResources.IdRes.preview);
	}
	
}
