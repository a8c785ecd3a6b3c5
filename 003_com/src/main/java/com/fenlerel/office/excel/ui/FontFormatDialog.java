/*
 * Shows a font-format dialog for spreadsheet cells. It fills spinners, three-state boxes and color
 * selectors from a description object and a style, and writes the user's choices back when OK is
 * pressed. onStart seeds each control from _description and attaches listeners. Those listeners
 * write each change into the shared _description at once so the preview label redraws, and none of
 * them touches the workbook or the style. Only applyChanges, run from the OK button, fills a font
 * object from _workbook.bmk(), copies every determinate choice into both that font and the
 * description, attaches the font to the style and passes both to the callback. Colors move between
 * the description's short index and the selectors' int values through _workbook.bmt().
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.AdvancedColorSelectorWithNoFill;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.c;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.x;

/**
 * Edits the passed style and the description in place; on OK both go to callback.onSheetCellSelected.
 * Each property pairs a flag in the description with a value, and a cleared flag stands for a
 * blank or mixed control.
 */
public class FontFormatDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    /**
     * Fixed names that head the name spinner. Index 0 holds a single space and is the blank
     * choice; applyChanges and FontNameListener ignore it because both require a position above 0.
     */
    private static final String[] fontNames = {
        " ", // NOI18N
        "Arial", // NOI18N
        "Calibri", // NOI18N
        "Tahoma", // NOI18N
        "Times New Roman", // NOI18N
        "Verdana" // NOI18N
    };

    /**
     * Index 0 is the blank choice used when sizes are mixed. The other entries must parse as short
     * and stay ascending, because fillFontSizes picks the first entry that is at least as large as
     * the current height.
     */
    private static final String[] fontSizes = {
        "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72" // NOI18N
    };
    
	/**
	 * Keeps the passed style, workbook and description as references, so every later edit lands in
	 * the caller's own objects. The four calls on style run once here, before any control is set
	 * up in onStart.
	 */
	public FontFormatDialog(ExcelChartActionListener callback, Context context, g style, an workbook, c description)
	{
		super(context);
		
		this.style = style;
		
		this.style.hr(false);
		this.style.hn(false);
		this.style.hp(false);
		this.style.hq(false);
		_workbook = workbook;
		this.callback = callback;
		_description = description;
	}

// functions
	private void fillFontNames()
	{
		// The capacity covers the fixed names plus one slot for each index below _workbook.bml(),
		// which is the most that can be added.
		final short selectedNameCbColor = (short)fontNames.length;
		short nNameCb = (short)(_workbook.bml() + selectedNameCbColor);
		String[] nameCbList = new String[nNameCb];
		for(short i=0; i<fontNames.length; ++i)
			nameCbList[i] = fontNames[i];
		short nCbos = (short)fontNames.length;
		// Visits indices 0 to bml()-1. A name from dK(i).oQ() is appended only if it is non-null
		// and not already listed, compared exactly and case-sensitively with compareTo. Example:
		// the six fixed names plus workbook names "Arial", "Cambria" and null give seven entries,
		// with Cambria at index 6.
		for(short i=0; i<nNameCb-fontNames.length; ++i)
		{
			boolean isUnique = true;
			String name = _workbook.dK(i).oQ();
			if(name != null)
			{
				for(short j=0; j<nCbos; ++j)
					if(nameCbList[j].compareTo(name) == 0)
					{
						isUnique = false;
						break;
					}
			}
			else
				isUnique = false;
			if(isUnique)
				nameCbList[nCbos++] = name;
		}
		// nCbos counts only the filled slots, so the array is cut to that length to keep null
		// entries out of the adapter.
		String[] temp = new String[nCbos];
		for(short i=0; i<nCbos; ++i)
			temp[i] = nameCbList[i];
		nameCbList = temp;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, nameCbList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		getFontNameSpinner().setAdapter(adapter);
        
        // Stays at 0, the blank entry, when the name flag is cleared or the stored name matches no
        // entry exactly.
        int selection = 0;
        
        if(_description.eFk == true)
        {
    		String name = _description._name;
    		if(name != null)
    			for(short i=0; i<nameCbList.length; ++i)
    				if(nameCbList[i].compareTo(name) == 0)
    				{
    					selection = i;
    					break;
    				}
        }

		Spinner spinner = getFontNameSpinner();

		spinner.setSelection(selection);
		spinner.setOnItemSelectedListener(new FontNameListener());
	}

	private void fillFontSizes()
	{
		int selected = 0;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, fontSizes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		getFontSizeSpinner().setAdapter(adapter);

        // Sizes are not uniform, so the spinner shows the blank entry.
        if(_description.eEZ == false)
        {
			getFontSizeSpinner().setSelection(0);
			getFontSizeSpinner().setOnItemSelectedListener(new FontSizeListener());
            return;
        }
        
		// Parsing starts at index 1 because index 0 is empty. Example: if x.dB returns 13, the
		// loop stops at "14", index 8; a value of 10 selects "10" at index 5; above 72 nothing
		// matches and selected stays 0, the blank entry.
		final int height = x.dB(_description.euk);
    	for(short i=1, length=(short)fontSizes.length; i<length; ++i)
    		if(Short.parseShort(fontSizes[i]) >= height)
    		{
    			selected = i;
    			break;
    		}

		if(selected >= fontSizes.length)
			selected = 0;
		getFontSizeSpinner().setSelection(selected);
		getFontSizeSpinner().setOnItemSelectedListener(new FontSizeListener());
	}

	private void setupFontStyleBoxes()
	{
		ThreeStateCheckBox box;
		
		// box states: 1 = checked, 0 = not checked, 2 = mixed
		box = getBoldBox();
		// Allowing the indeterminate state makes state 2 reachable, so a cleared weight flag shows
		// as mixed.
		box.setIndeterminateAllowed(true);
		// Only weight 700 shows as checked; any other stored weight, such as 400 or 600, shows as
		// unchecked.
		if(_description.eFf == true)
			if(700 == _description.eFe)
				box.setState(1);
			else
				box.setState(0);
		else
			box.setState(2);
		box.setOnCheckedChangeListener(new BoldListener());
		box.invalidate();
		
		box = getItalicBox();
		box.setIndeterminateAllowed(true);
		if(_description.eFa == true)
			if(_description._italic == true)
				box.setState(1);
			else
				box.setState(0);
		else
			box.setState(2);
		box.setOnCheckedChangeListener(new ItalicListener());
		box.invalidate();
	}

	private void setupEffectBoxes()
	{
	    al.a(style, _workbook);
		ThreeStateCheckBox box;
		
		box = getStrikeBox();
		box.setIndeterminateAllowed(true);
		if(_description.eFc == true)
			if(_description.eFb == true)
				box.setState(1);
			else
				box.setState(0);
		else
			box.setState(2);
		box.setOnCheckedChangeListener(new StrikeListener());
		box.invalidate();
		
		box = getUnderlineBox();
		getUnderlineBox().setIndeterminateAllowed(true);
		// Any nonzero underline value checks the box. The value itself stays in the description,
		// because applyChanges and UnderlineListener reuse it.
		if(_description.eFj == true)
			if(_description.eFi != 0)
				box.setState(1);
			else
				box.setState(0);
		else
			box.setState(2);
		box.setOnCheckedChangeListener(new UnderlineListener());
		box.invalidate();
	}

	private void setupFontColor()
	{
		AdvancedColorSelector fontColorSelector = getFontColorSelector();
		// When the color flag is cleared the selector shows opaque black 0xff000000, since it has
		// no mixed state.
		if(_description.NR == true)
       	{
			short colorIndex = _description.eFd;
			i rgb = _workbook.bmt().dE(colorIndex);
			int color = i.a(rgb);
			fontColorSelector.setColor(color);
       	}
		else
			fontColorSelector.setColor(0xff000000);
		fontColorSelector.setOnClickListener(new FontColorListener());
		fontColorSelector.invalidate();
	}

	private void setupFillColor()
	{
		AdvancedColorSelectorWithNoFill fillColorSelector = getFillColorSelector();
		// A non-zero al.C(style) shows the color at index al.E(style). Otherwise setFilled() is
		// called instead of setting a color.
		if(al.C(style) != 0)
       	{
			short colorIndex = al.E(style);
			i rgb = _workbook.bmt().dE(colorIndex);
			int color = i.a(rgb);
			fillColorSelector.setColor(color);
       	}
		else
			fillColorSelector.setFilled();
		fillColorSelector.setOnClickListener(new FillColorListener());
		fillColorSelector.invalidate();
	}

	private void applyChanges()
	{
		// Only determinate choices reach this font object. A control left blank or mixed writes
		// nothing to it and just clears the matching flag in _description.
		x font = _workbook.bmk();
		{
			Spinner spinner = getFontNameSpinner();
			int selection = spinner.getSelectedItemPosition();
			String name = (String)spinner.getSelectedItem();
           	
			// This is the same test FontNameListener uses, so the preview and the result agree;
			// position 0, the space, never sets a name.
			if((selection > 0) && (name != null) && (name.length() > 0))
			{
				_description.eFk = true;
				_description._name = name;
				font.kq(name);
			}
			else
			    _description.eFk = false;
		}
        
        // height
        {
			Spinner spinner = getFontSizeSpinner();
        	int selection = spinner.getSelectedItemPosition();
        	short height;
        	String height_str = (String)spinner.getSelectedItem();
			if(height_str != null && height_str.length() >= 0)
			{
	        	if(selection > 0 && height_str.length() > 0)
	           	{
	            	try
	            	{
	            		// The point number from the spinner goes to font.dz unchanged, while the
	            		// description stores x.dA of it, the form that fillFontSizes reads back
	            		// through x.dB. A parse failure clears the flag and leaves the font height
	            		// untouched.
	            		height = (Short.parseShort(height_str));
	            		font.dz(height);
	            		_description.eEZ = true;
	            		_description.euk = x.dA(height);
	            	}
	            	catch(Throwable e)
	            	{
	            	    _description.eEZ = false;
	            	}
	           	}
	           	else
	           		_description.eEZ = false;
			}
        }

		{
			ThreeStateCheckBox box = getBoldBox();
			int state = box.getState();
			// State 1 writes 700 and state 0 writes 400, so unchecking a box that started from a
			// weight such as 600 ends at 400.
			if(state == 1)
			{
				_description.eFf = true;
				_description.eFe = 700;
				font.dD((short)700);
			}
			else if(state == 0)
			{
				_description.eFf = true;
				_description.eFe = 400;
				font.dD((short)400);
			}
			else
				_description.eFf = false;
		}

		{
			ThreeStateCheckBox box = getItalicBox();
			int state = box.getState();
			if(state == 1)
			{
				_description.eFa = true;
				_description._italic = true;
				font.fr(true);
			}
			else if(state == 0)
			{
				_description.eFa = true;
				_description._italic = false;
				font.fr(false);
			}
			else
				_description.eFa = false;
		}

		{
			ThreeStateCheckBox box = getStrikeBox();
			int state = box.getState();
			if(state == 1)
			{
				_description.eFc = true;
				_description.eFb = true;
				font.gd(true);
			}
			else if(state == 0)
			{
				_description.eFc = true;
				_description.eFb = false;
				font.gd(false);
			}
			else
				_description.eFc = false;
		}
		

		{
			ThreeStateCheckBox box = getUnderlineBox();
			int state = box.getState();
			if(state == 1)
			{
				// A checked box keeps an existing nonzero underline value, such as 2, and only
				// turns 0 into 1. This matches the rule in UnderlineListener.
				_description.eFj = true;
				if(_description.eFi == 0)
				{
					_description.eFi = 1;
					font.G(_description.eFi);
				}
				else
					font.G(_description.eFi);
			}
			else if(state == 0)
			{
				_description.eFj = true;
				font.G((byte)0);
				_description.eFi = 0;
			}
			else
				_description.eFj = false;
		}
		
        {
        	// The font color is written only when isFromDialog() returns true. The RGB bytes from
        	// i.FY(color) are looked up with bmt().a, and passed to bmt().b when that returns
        	// null. bcU() of the result becomes the stored index.
        	AdvancedColorSelector fontColorSelector = getFontColorSelector();
			int color = fontColorSelector.getColor();
			byte[] rgb = i.FY(color);
        	if(fontColorSelector.isFromDialog() == true)
        	{
            	i colorByte = _workbook.bmt().a(rgb[0], rgb[1], rgb[2]);
            	if(colorByte == null)
            		colorByte = _workbook.bmt().b(rgb[0], rgb[1], rgb[2]);
                _description.eFd = colorByte.bcU();
                _description.NR = true;
                font.dC(_description.eFd);
        	}
        }
        
        {
        	AdvancedColorSelectorWithNoFill fillColorSelector = getFillColorSelector();
        	// When isFromDialog() is true, isNoFill() chooses between ds(1) with the matched index
        	// written through both du and dt, or ds(0) alone. hs is set to true in both of those
        	// cases, and to false when the selector was not used through its dialog.
        	if(fillColorSelector.isFromDialog() == true)
        	{
        		if(fillColorSelector.isNoFill() == true)
        		{
        			int color = fillColorSelector.getColor();
        			byte[] rgb = i.FY(color);
                	i colorByte = _workbook.bmt().a(rgb[0], rgb[1], rgb[2]);
                	if(colorByte == null)
                		colorByte = _workbook.bmt().b(rgb[0], rgb[1], rgb[2]);
            		style.ds((short)1);
                	style.du(colorByte.bcU());
                	style.dt(colorByte.bcU());
        		}
        		else
        			style.ds((short)0);
        		
        		style.hs(true);
        	}
        	else
        		style.hs(false);
        }

        // The font is attached and ho(true) is set only after every control has been read, so the
        // callback receives the style and description in their final state.
        style.c(font);
        style.ho(true);
        callback.onSheetCellSelected(style, _description);
	}

	private void updatePreview()
	{
		// The description is set on the preview before the colors. The font color is applied only
		// when its flag is set, and the back color only when al.C(style) is non-zero; otherwise
		// the preview keeps its own defaults.
		FontPreviewExcel previewLabel = getPreview();
		previewLabel.setFontDescription(_description);
		previewLabel.setText(getContext().getString(AppStrings.font_preview_text));
       	if(_description.NR == true)
       	{
			short colorIndex = _description.eFd;
			i rgb = _workbook.bmt().dE(colorIndex);
			int color = i.a(rgb);
			previewLabel.setColor(color);
       	}
	    if(al.C(style) != 0)
        {
    		short colorIndex = al.E(style);
    		i rgb = _workbook.bmt().dE(colorIndex);
    		int color = i.a(rgb);
    		previewLabel.setBackColor(color);
        }
	}

// get objects
    protected Spinner getFontNameSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.font_name_spinner);
    }
    
    protected Spinner getFontSizeSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.font_size_spinner);
    }
    
    protected ThreeStateCheckBox getItalicBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.italic_checkbox);
    }
    
    protected ThreeStateCheckBox getBoldBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.bold_checkbox);
    }
    
    protected ThreeStateCheckBox getStrikeBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.strikeout_checkbox);
    }
    
    protected ThreeStateCheckBox getUnderlineBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.underline_checkbox);
    }
    
    protected AdvancedColorSelector getFontColorSelector()
    {
    	return (AdvancedColorSelector)findViewById(AppViewIds.font_color_selector);
    }
    
    protected AdvancedColorSelectorWithNoFill getFillColorSelector()
    {
    	return (AdvancedColorSelectorWithNoFill)findViewById(AppViewIds.fill_color_selector);
    }
    
    protected FontPreviewExcel getPreview()
    {
    	return (FontPreviewExcel)findViewById(AppViewIds.font_preview);
    }

	@Override
public void onClick(DialogInterface dialog, int which)
    {
        // Cancel does nothing here. Edits the listeners already wrote into _description stay
        // there, but no font is built, the style is not changed and the callback is not called.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
            	applyChanges();
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
    }

	@Override
protected void onCreate(Bundle savedInstanceState)
    {
		Context context = getContext();

        // usual view initializing, just add buttons
       	dialogView = LayoutInflater.from(context).inflate(AppLayouts.font_format_dialog, null);
       	// setView and setButton must run before super.onCreate, because AlertDialog builds its
       	// content and buttons from them there.
       	setView(dialogView);
        setTitle(AppStrings.format_font_title);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(com.fenlerel.office.AppResources.AppStrings.ok), (OnClickListener)this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(com.fenlerel.office.AppResources.AppStrings.cancel), (OnClickListener)this);
        super.onCreate(savedInstanceState);
	}

	@Override
public void onDismiss(DialogInterface dialog) {
		// Drops the references to the caller's style and to the inflated view once the dialog is
		// gone.
		style = null;
		dialogView = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
        // Lists are filled before the boxes are set, and the preview runs last so it reads the
        // description after every control is seeded. A single try covers all steps: an exception
        // in any step is printed and the remaining steps are skipped, so later controls get no
        // values and no listeners.
        try
        {
    		fillFontNames();
    		fillFontSizes();
    		
    		setupFontStyleBoxes();
    		setupEffectBoxes();
    		setupFontColor();
    		setupFillColor();
    		
    		updatePreview();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

	}

// internal classes
	class FillColorListener implements View.OnClickListener
	{
		@Override
public void onClick(View view) {
			if(view != null)
				try
				{
		        	// Only the preview background changes here; the style is written in
		        	// applyChanges, from the selector's state at that time.
		        	AdvancedColorSelectorWithNoFill fillColorSelector = getFillColorSelector();
		        	int color = fillColorSelector.getColor();
		        	if(fillColorSelector.isFromDialog() == true)
		        	{
		        		getPreview().setBackColor(color);
		        	}
				}
				catch(Throwable t)
				{
				    t.printStackTrace();
				}
		}
	}
	
	class FontColorListener implements View.OnClickListener
	{
		@Override
public void onClick(View view) {
			if(view != null)
				try
				{
		        	AdvancedColorSelector colorSelector = getFontColorSelector();
		        	int color = colorSelector.getColor();
		        	if(colorSelector.isFromDialog() == true)
		        	{
			        	// Sets the color flag but not the index eFd. The index is assigned in
			        	// applyChanges from the selector's color.
			        	_description.NR = true;
		        		getPreview().setColor(color);
		        	}
				}
				catch(Throwable t)
				{
				    t.printStackTrace();
				}
		}
	}
	
    class UnderlineListener implements CompoundButton.OnCheckedChangeListener
    {
    	@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    	{
			try
			{
		    	// Applies the same underline rule as applyChanges, but to the description only: a
		    	// checked box turns 0 into 1 and keeps any other value. The preview then reads the
		    	// whole description again.
		    	ThreeStateCheckBox box = getUnderlineBox();
		        int state = box.getState();
		        if(state == 1)
		        {
		        	_description.eFj = true;
		        	if(_description.eFi == 0)
		        		_description.eFi = 1;
		        }
		        else if(state == 0)
		        {
		        	_description.eFj = true;
		        	_description.eFi = 0;
		        }
		        else
		        	_description.eFj = false;
		        
		        getPreview().setFontDescription(_description);
			}
			catch(Throwable t)
			{
			    t.printStackTrace();
			}
    	}
    }
    
    class BoldListener implements CompoundButton.OnCheckedChangeListener
    {
    	@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    	{
			try
			{
		        // The same 700 and 400 mapping as applyChanges, applied only to the description so
		        // the preview can show it before OK.
		        ThreeStateCheckBox box = getBoldBox();
		        int state = box.getState();
		        if(state == 1)
		        {
		        	_description.eFf = true;
		        	_description.eFe = 700;
		        }
		        else if(state == 0)
		        {
		        	_description.eFf = true;
		        	_description.eFe = 400;
		        }
		        else
		        	_description.eFf = false;
		        
		        getPreview().setFontDescription(_description);
			}
			catch(Throwable t)
			{
			    t.printStackTrace();
			}
    	}
    }
    class ItalicListener implements CompoundButton.OnCheckedChangeListener
    {
    	@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    	{
			try
			{
		        // The same flag-and-value rule as applyChanges, applied only to the description
		        // for the preview.
		        ThreeStateCheckBox box = getItalicBox();
		        int state = box.getState();
		        if(state == 1)
		        {
		        	_description.eFa = true;
		        	_description._italic = true;
		        }
		        else if(state == 0)
		        {
		        	_description.eFa = true;
		        	_description._italic = false;
		        }
		        else
		        	_description.eFa = false;
		        
		        getPreview().setFontDescription(_description);
			}
			catch(Throwable t)
			{
			    t.printStackTrace();
			}
    	}
    }
    class StrikeListener implements CompoundButton.OnCheckedChangeListener
    {
    	@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    	{
			try
			{
		        // The same flag-and-value rule as applyChanges, applied only to the description
		        // for the preview.
		        ThreeStateCheckBox box = getStrikeBox();
		        int state = box.getState();
		        if(state == 1)
		        {
		        	_description.eFc = true;
		        	_description.eFb = true;
		        }
		        else if(state == 0)
		        {
		        	_description.eFc = true;
		        	_description.eFb = false;
		        }
		        else
		        	_description.eFc = false;
		        
		        getPreview().setFontDescription(_description);
			}
			catch(Throwable t)
			{
			    t.printStackTrace();
			}
    	}
    }

    class FontNameListener implements AdapterView.OnItemSelectedListener
    {
    	@Override
public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		try
    		{
				Spinner spinner = getFontNameSpinner();
    			int selection = spinner.getSelectedItemPosition();
    			String name = (String)spinner.getSelectedItem();
               	
    			// Position 0 or an empty name clears the name flag, which the preview and the next
    			// fillFontNames treat as blank.
    			if((selection > 0) && (name != null) && (name.length() > 0))
    			{
    				_description.eFk = true;
    				_description._name = name;
    			}
    			else
    				_description.eFk = false;
				
				getPreview().setFontDescription(_description);
    		}
    		catch(Throwable t)
			{
    		}
    	}

    	@Override
public void onNothingSelected(AdapterView<?> arg0) {
    	}
    }

    class FontSizeListener implements AdapterView.OnItemSelectedListener
    {
    	@Override
public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		try
    		{
    			Spinner spinner = getFontSizeSpinner();
    			int selection = spinner.getSelectedItemPosition();
    			String height_str = (String)spinner.getSelectedItem();

    			if(height_str != null && height_str.length() >= 0)
       	        {
    				// The same rule as applyChanges: the blank entry or a parse failure clears the
    				// size flag. Otherwise the description stores x.dA of the point number.
    				if(selection > 0 && height_str.length() > 0)
    				{
	    				try
	    				{
	    					short height = (Short.parseShort(height_str));
	    					_description.eEZ = true;
	    					_description.euk = x.dA(height);
	    				}
	    				catch(Throwable t)
	    				{
	    					_description.eEZ = false;
	    				}
    				}
    				else 
    					_description.eEZ = false;
       	        }
    			else
    				_description.eEZ = false;

    			getPreview().setFontDescription(_description);
    		}
    		catch(Throwable t)
			{
    		}
    	}

    	@Override
public void onNothingSelected(AdapterView<?> arg0) {
    	}
    }

    /**
     * Shared by the controls, every listener, the preview and the callback; each listener edits it
     * in place.
     */
    c _description = null;
    View dialogView;
    ExcelChartActionListener callback;
    /**
     * Edited only by applyChanges and handed to the callback; onDismiss sets it to null.
     */
    g style;
    an _workbook;
}
