/*
 * Shows a font-formatting dialog for spreadsheet cells, filling its spinners, three-state
 * checkboxes and color selectors from a shared font description and an extended format, previewing
 * edits as they are made, and writing them back on OK. The constructor stores the format,
 * workbook, description and sink; onCreate inflates the layout and buttons; onStart fills the
 * controls and attaches listeners. The inner listeners edit _description in place and refresh the
 * preview. When the positive button is pressed, applyChanges takes a font from bSB, copies each
 * control's state into it, the description and the format, then hands format and description to
 * the sink's onFormatChanged. Checkboxes use state 1 for on, 0 for off and 2 for a value left
 * unset, which maps to a false presence flag in the description.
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
import com.fenlerel.office.AppResources;

public class FontFormatDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	
	/**
	 * Font choices shown first in the name spinner; index 0 holds a single space and acts as the
	 * "no name" entry, since applyChanges and FontNameListener accept only positions above 0.
	 */
	private static final String fontNames [] = {
		" ", "Arial", "Calibri", "Tahoma", "Times New Roman" , "Verdana"
	};
	/**
	 * Point sizes in ascending order, which populateFontSizes relies on when picking the first
	 * size not smaller than the current one; index 0 is empty and means no size, so the parsing
	 * loop starts at 1.
	 */
	private static final String fontSizes [] = {
		"", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72"
	};
	
	
	org.apache.poi.hssf.usermodel.k extendedFormat;
	BorderChangeListener fontSink;
	/**
	 * Shared description of the current font; listeners and applyChanges update it in place, and
	 * each attribute pairs a presence flag (fxN, fxC, fxI, fxD, fxF, fxM, ayV) with its value.
	 */
	org.apache.poi.hssf.usermodel.g _description = null;
	View contentView;
	org.apache.poi.hssf.usermodel.at _workbook;
	
	public FontFormatDialog(BorderChangeListener sink, Context context,
			org.apache.poi.hssf.usermodel.k xf, org.apache.poi.hssf.usermodel.at workbook,
			org.apache.poi.hssf.usermodel.g description) {
		
		super (context);
		
		extendedFormat = xf;
		// Before any control is filled, false is passed to iC, iy, iA and iB on the format;
		// applyChanges later sets iD and iz explicitly.
		extendedFormat.iC(false);
		extendedFormat.iy(false);
		extendedFormat.iA(false);
		extendedFormat.iB(false);
		
		_workbook = workbook;
		fontSink = sink;
		_description = description;
	}

	protected void onCreate(Bundle savedInstanceState) {
		 Context context = getContext();
		 
		 contentView = LayoutInflater.from(context).inflate(
				 AppResources.LayoutIds.format_font_dialog, null);
		 setView (contentView);
		 
		 setTitle (AppResources.StringIds.format_cell_font_title);
		 
		 // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; both route to
		 // onClick, where only the positive one applies changes.
		 setButton (-1, context.getString(AppResources.StringIds.ok), this);
		 setButton (-2, context.getString(AppResources.StringIds.cancel), this);
		 super.onCreate(savedInstanceState);
	}
	
	
	protected void onStart() {
		
		super.onStart();
		
		try {
			
			// Controls are filled in a fixed order and the preview is painted last, so it reflects
			// the states read from _description. Any exception is only printed, so the dialog may
			// stay open with some controls left unfilled.
			populateFontNames ();
			populateFontSizes ();
			initBoldAndItalic ();
			initStrikeAndUnderline ();
			initFontColor ();
			initBackColor ();
			updatePreview ();
		} catch (Throwable exc) {
			exc.printStackTrace();			
		}
		
	}
	
	private void updatePreview () {
		
		final FontPreviewExcel preview = getPreview();
		
		preview.setFontDescription( _description );
		preview.setText( getContext().getString(AppResources.StringIds.fontDlgPreviewT) );
		
		// Text color is applied only when ayV marks it present; the stored index fxG is resolved
		// through the workbook's bSK lookup and converted to an int color by b.i.a.
		if ( _description.ayV ) {
			
			final short color_index = _description.fxG;
			final int color = org.apache.poi.hssf.b.i.a(_workbook.bSK().dI(color_index));
			preview.setColor(color);
		}
		
		final org.apache.poi.hssf.usermodel.k styleSink = extendedFormat;
		
		// A non-zero result from ao.D on the format decides whether ao.F's color index is used as
		// the preview background; otherwise the preview keeps its own background.
		if ( org.apache.poi.hssf.usermodel.ao.D(styleSink) != 0 ) {
			final short color_index = org.apache.poi.hssf.usermodel.ao.F(styleSink);
			final int color = org.apache.poi.hssf.b.i.a(_workbook.bSK().dI(color_index));
			preview.setBackColor(color);
		}
		
	}
	
	
	public void onClick( final DialogInterface dialog, final int currentOption ) {
		// Cancel does nothing here; any edits the listeners already made to _description remain.
		if ( currentOption == DialogInterface.BUTTON_POSITIVE ) {
			applyChanges();
		}
	}
	
	/**
	 * Drops the references to the format and the layout; applyChanges reads extendedFormat, so it
	 * cannot run once this has run.
	 */
	public void onDismiss( final DialogInterface dialog ) {
		
		extendedFormat = null;
		contentView = null;
	}
	
	private void populateFontNames() {
		
		// The array is sized for the base names plus bSC() workbook entries, then trimmed
		// afterwards because duplicates and null names are skipped.
		final short baseFonts = (short) fontNames.length;
		final short fontCount = (short) ( baseFonts + _workbook.bSC() );
		
		String totalFonts [] = new String [fontCount];
		
		for ( short k = 0; k < fontNames.length; k++ ) {
			totalFonts [k] = fontNames [k];
		}
		// add the used fonts to the list
		short currentSize = (short) fontNames.length;
		// Scans workbook fonts 0 through bSC()-1 via dO(j).BD(), appending only names not already
		// present by exact compareTo match. For example, with workbook names "Arial", null and
		// "Verdana", nothing is added and realTotal keeps 6 entries.
		for ( short j = 0 ; j < fontCount - fontNames.length; j++ ) {
			
			boolean isNew = true;
			final String fontName = _workbook.dO(j).BD();
			
			if ( fontName != null ) {
				
				for ( short k = 0; k < currentSize; k++ ) {
					
					if ( totalFonts [k].compareTo(fontName) == 0 ) {
						isNew = false;
						break;
					}
				}
			} else {
				isNew = false;
			}
			
			if ( isNew ) {
				totalFonts [currentSize++] = fontName;
			}
		}
		
		// Copies only the filled prefix so the adapter shows no null rows.
		String realTotal [] = new String [currentSize];
		
		for ( short i = 0; i < currentSize; i++ ) {
			realTotal [ i ] = totalFonts [ i ];
		}
		
		ArrayAdapter<String> fontAdapt = new ArrayAdapter<String>( getContext(), android.R.layout.simple_spinner_item, realTotal );
		fontAdapt.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		getFontNameSpinner().setAdapter(fontAdapt);
		
		// Position defaults to 0, the blank entry, when no name is flagged or the stored name is
		// not in the list.
		short itemPos = 0;
		if ( _description.fxN ) {
			
			final String nameSink = _description._name;
			if ( nameSink != null ) {
				
				for ( short k = 0; k < realTotal.length; k++ ) {
					if ( realTotal [k].compareTo(nameSink) == 0 ) {
						itemPos = k;
						break;
					}
				}
			}
		}
		
		Spinner fontSpin = getFontNameSpinner();
		fontSpin.setSelection(itemPos);
		fontSpin.setOnItemSelectedListener( new FontNameListener () );
	}
	
	private void populateFontSizes () {
		
		ArrayAdapter<String> sizeAdapt = new ArrayAdapter<String>( getContext(), android.R.layout.simple_spinner_item, fontSizes );
		sizeAdapt.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		this.getFontSizeSpinner().setAdapter(sizeAdapt);
		
		if ( _description.fxC ) {
			
			// The stored fkF is turned into a point size by ab.dF; applyChanges and
			// FontSizeListener store it through ab.dE.
			final short size = org.apache.poi.hssf.usermodel.ab.dF(_description.fkF);
			
			int i = 1;
			final int len = fontSizes.length;
			
			// Picks the first listed size at least as large as the current one. A size of 13
			// selects "14" at index 8, exactly 11 selects index 6, and anything above 72 runs off
			// the end and falls back to the blank entry 0.
			for ( ; i < len; i++ ) {
				
				final int sz = Integer.parseInt(fontSizes[i]);
				if ( sz >= size ) {
					break;
				}
			}
			
			final int itemPos = i >= len ? 0 : i;
			getFontSizeSpinner().setSelection(itemPos); 
			getFontSizeSpinner().setOnItemSelectedListener( new FontSizeListener () );
			
		} else {
			getFontSizeSpinner().setSelection(0);
			getFontSizeSpinner().setOnItemSelectedListener( new FontSizeListener () );
		}
	}
	
	private void initBoldAndItalic () {
		
		final ThreeStateCheckBox bold = getBoldCheckBox();
		// Three-state mode lets state 2 represent a bold value that is not set in _description.
		bold.setThreeStateEnabled(true);
		
		if ( _description.fxI ) {
			
			// Only weight 700 counts as bold; any other stored weight shows as not bold.
			if ( 700 == _description.fxH ) {
				bold.setState( 1 );
			} else {
				bold.setState( 0 );
			}
		} else {
			bold.setState( 2 );
		}
		
		bold.setOnCheckedChangeListener( new BoldListener() );
		bold.invalidate();
		
		final ThreeStateCheckBox italic = getItalicCheckBox();
		italic.setThreeStateEnabled(true);
		
		if ( _description.fxD ) {
			if ( _description._italic ) {
				italic.setState( 1 );
			} else {
				italic.setState( 0 );
			}
		} else {
			italic.setState( 2 );
		}
		
		italic.setOnCheckedChangeListener( new ItalicListener() );
		italic.invalidate();
	}
	
	private void initStrikeAndUnderline () {
		
		final org.apache.poi.hssf.usermodel.k xfSink = extendedFormat;
		// ao.a is called with the format and workbook before the strike and underline boxes are
		// read.
		org.apache.poi.hssf.usermodel.ao.a(xfSink, _workbook);
		 // now strikethrough
		final ThreeStateCheckBox strike = getStrikeCheckBox();
		strike.setThreeStateEnabled(true);
		
		if ( _description.fxF ) {
			if ( _description.fxE ) {
				strike.setState( 1 );
			} else {
				strike.setState( 0 );
			}
		} else {
			strike.setState( 2 );
		}
		
		strike.setOnCheckedChangeListener( new StrikeListener() );
		strike.invalidate();
		
		 // now underline
		 final ThreeStateCheckBox underline = getUnderlineCheckBox();
		 getUnderlineCheckBox().setThreeStateEnabled( true );
		 
		 if ( _description.fxM ) {
			 
			 // Any non-zero underline value fxL shows as checked; applyChanges keeps that exact
			 // value when the box stays checked.
			 if ( _description.fxL != 0 ) {
				 underline.setState( 1 );
			 } else {
				 underline.setState( 0 );
			 }
		 } else {
			 underline.setState( 2 );
		 }
		 
		 underline.setOnCheckedChangeListener( new UnderlineListener() );
		 underline.invalidate();
	}
	
	private void initFontColor() {
		
		final AdvancedColorSelector fontCombo = getFontColorSelector();
		
		if ( _description.ayV ) {
			
			final short color_index = _description.fxG;
			final int color = org.apache.poi.hssf.b.i.a(_workbook.bSK().dI(color_index));
			fontCombo.setColor(color);
		
		} else {
			// No stored color shows opaque black (ARGB 0xFF000000).
			fontCombo.setColor( 0xFF000000 );
		}
		
		fontCombo.setOnClickListener( new FontColorListener() );
		fontCombo.invalidate();
	}
	
	private void initBackColor () {
		
		final AdvancedColorSelectorWithNoFill backCombo = getBackColorSelector();
	
		final org.apache.poi.hssf.usermodel.k styleSink = extendedFormat;
		
		// Same ao.D test as updatePreview; a zero result shows the selector in its no-fill state.
		if ( org.apache.poi.hssf.usermodel.ao.D(styleSink) != 0 ) {
			
			final short color_index = org.apache.poi.hssf.usermodel.ao.F(styleSink);
			final int color = org.apache.poi.hssf.b.i.a(_workbook.bSK().dI(color_index));
			backCombo.setColor(color);
			
		} else {
			backCombo.setNoFill();
		}
		
		backCombo.setOnClickListener( new BackColorListener() );
		backCombo.invalidate();
	}
	
	private void applyChanges() {
		
		// create a new font & update the description
		final org.apache.poi.hssf.usermodel.ab f = _workbook.bSB();
		
		// FONT : NAME
		final Spinner fontName = getFontNameSpinner();
		
		final int itemPos = fontName.getSelectedItemPosition();
		final String name = (String) fontName.getSelectedItem();
		
		// Position 0 is the blank entry, so choosing it clears fxN instead of naming a font.
		if ( itemPos > 0 && name != null && name.length() > 0 ) {
			
			_description.fxN = true;
			_description._name = name;
			// set name
			f.nZ (name);
		} else {
			_description.fxN = false;
		}
		
		// FONT : HEIGHT
		final Spinner fontHeight = getFontSizeSpinner();
		
		final int itemPosHeight =  fontHeight.getSelectedItemPosition();
		final String size = (String) fontHeight.getSelectedItem();
		
		if ( size != null && size.length() >= 0) {
			
			// The blank first size clears fxC, and a non-numeric entry makes parseShort throw,
			// which also clears fxC. For "12", f.dD gets 12 and fkF becomes ab.dE(12).
			if ( itemPosHeight > 0 && size.length() > 0 ) {
				
				try {
					final short height = Short.parseShort(size);
					// set height
					f.dD(height);
					_description.fxC = true;
					_description.fkF = org.apache.poi.hssf.usermodel.ab.dE(height);
				} catch (Throwable ex) {
					_description.fxC = false;
				}
				
			} else {
				_description.fxC = false;
			}
			
		}
		
		// FONT : BOLD
		final int boldState = getBoldCheckBox().getState();
		
		if ( boldState == 1 ) {
			
			_description.fxI = true;
			_description.fxH = 700;
			// 0x2bc is 700 and 0x190 is 400, the same weights stored in fxH.
			f.dH((short) 0x2bc);
			
		} else if ( boldState == 0 ) {
			
			_description.fxI = true;
			_description.fxH = 400;
			f.dH( (short) 0x190 );
			
		} else {
			_description.fxI = false;
		}
		
		// FONT : ITALIC
		final int italicState = getItalicCheckBox().getState();
		
		if ( italicState == 1 ) {
			
			_description.fxD = true;
			_description._italic = true;
			// italic sets italic
			f.gu(true);
			
		} else if ( italicState == 0 ) {
			
			_description.fxD = true;
			_description._italic = false;
			// italic sets italic
			f.gu(false);
			
		} else {
			_description.fxD = false;
		}
		
		
		// FONT : STRIKE
		final int strikeState = getStrikeCheckBox().getState();

		if ( strikeState == 1 ) {
			
			_description.fxF = true;
			_description.fxE = true;
			// strikethrough sets strikeout attribute
			f.ho(true);
			
		} else if ( strikeState == 0 ) {
			
			_description.fxF = true;
			_description.fxE = false;
			// strikethrough sets strikeout attribute
			f.ho(false);
			
		} else {
			_description.fxF = false;
		}
		
		// FONT UNDERLINE
		final ThreeStateCheckBox underline = getUnderlineCheckBox();
		final int underlineState = underline.getState();
		
		if ( underlineState == 1 ) {
			
			_description.fxM = true;
			
			// Checking underline keeps an existing non-zero value in fxL and otherwise uses 1.
			if ( _description.fxL != 0 ) {
				// underline sets underline attribute
				f.M( _description.fxL );
			} else {
				_description.fxL = 1;
				f.M( (byte) 0x1 );
			}
			
		} else if ( underlineState == 0 ) {
			
			_description.fxM = true;
			// underline sets underline attribute
			f.M( (byte) 0 );
			_description.fxL = 0;
			
		} else {
			_description.fxM = false;
		}
		
		// FONT : COLOR

		
		final AdvancedColorSelector fontColor = getFontColorSelector();
		// The selector's int color is split by b.i.LJ into a byte array whose first three entries
		// are passed to the lookup.
		byte col [] = org.apache.poi.hssf.b.i.LJ( fontColor.getColor() );
		
		// Without a color selection, neither the description nor f gets a color.
		if ( fontColor.isColorSelected() ) {
			
			// A result from a() is reused; when it returns null, b() is called with the same
			// components. The index from bIA() is then stored in fxG and on the font.
			org.apache.poi.hssf.b.i clr = _workbook.bSK().a( col[0], col[1], col[2] );
			
			if ( clr == null ) {
				clr = _workbook.bSK().b( col[0], col[1], col[2] );
			}
			
			_description.fxG = clr.bIA();
			_description.ayV = true;
			// SET COLOR FOR THE FONT
			f.dG( _description.fxG );
		}
		
		// BACK COLOR : 
		final AdvancedColorSelectorWithNoFill backColor = getBackColorSelector();
		
		if ( backColor.isColorSelected() ) {
			
			if ( backColor.hasFillColor() ) {
				col = org.apache.poi.hssf.b.i.LJ( backColor.getColor() );
				
				org.apache.poi.hssf.b.i clr = _workbook.bSK().a( col[0], col[1], col[2] );
				
				if ( clr == null ) {
					clr = _workbook.bSK().b( col[0], col[1], col[2] );
				}
				
				// A fill writes 1 through dl and the same index through dn and dm, while no fill
				// writes 0 through dl; iD records whether the back selector had any selection at
				// all.
				extendedFormat.dl((short) 1);
				extendedFormat.dn(clr.bIA());
				extendedFormat.dm(clr.bIA());
				
			} else {
				extendedFormat.dl((short) 0);
			}
			
			extendedFormat.iD(true);
			
		} else {
			
			extendedFormat.iD(false);
		}
		
		// configure font & apply changes
		extendedFormat.b(f);
		extendedFormat.iz(true);
		
		fontSink.onFormatChanged(extendedFormat, _description);
		
	}
	
	/**
	 * Each getter looks the control up by id on every call instead of caching it.
	 */
	protected Spinner getFontNameSpinner() {
		return (Spinner) findViewById (AppResources.IdRes.font_name);
	}
	
	protected Spinner getFontSizeSpinner() {
		return (Spinner) findViewById (AppResources.IdRes.font_size);
	}
	
	protected ThreeStateCheckBox getItalicCheckBox() {
		return (ThreeStateCheckBox) findViewById (AppResources.IdRes.font_italic);
	}
	
	protected ThreeStateCheckBox getBoldCheckBox() {
		return (ThreeStateCheckBox) findViewById (AppResources.IdRes.font_bold);
	}
	
	protected ThreeStateCheckBox getStrikeCheckBox() {
		return (ThreeStateCheckBox) findViewById (AppResources.IdRes.font_strike);
	}
	
	protected ThreeStateCheckBox getUnderlineCheckBox() {
		return (ThreeStateCheckBox) findViewById (AppResources.IdRes.font_underline);
	}
	
	protected AdvancedColorSelector getFontColorSelector() {
		return (AdvancedColorSelector) findViewById (AppResources.IdRes.font_color);
	}
	
	protected AdvancedColorSelectorWithNoFill getBackColorSelector() {
		return (AdvancedColorSelectorWithNoFill) findViewById (AppResources.IdRes.font_backcolor);
	}
	
	protected FontPreviewExcel getPreview() {
		return (FontPreviewExcel) findViewById(AppResources.IdRes.font_preview);
	}
	
	
	
	/**
	 * Only updates the preview background; the format itself changes only in applyChanges.
	 */
	class BackColorListener implements View.OnClickListener {

		public void onClick( View v ) {
			
			if ( v != null ) {
				try {
					final AdvancedColorSelectorWithNoFill backColor = getBackColorSelector();
					final int color = backColor.getColor();
					
					if ( backColor.isColorSelected() ) {
						
						// With no fill chosen, the preview shows white 0xffffffff instead of the
						// selector's color.
						if ( backColor.hasFillColor() ) {
							// set the preview background to the color
							getPreview().setBackColor(color);
						} else {
							// no fill: show a white background
							getPreview().setBackColor( 0xffffffff );
						}
					}
					
				} catch (Throwable exc) {
					exc.printStackTrace();					
				}
			}
		}
	}
	
	class FontColorListener implements View.OnClickListener {

		public void onClick( View v ) {
			
			if ( v != null ) {
				
				try {
					final AdvancedColorSelector fontColor = getFontColorSelector();
					final int color = fontColor.getColor();
					
					if ( fontColor.isColorSelected() ) {
						// Marks the font color present but leaves fxG unchanged; the index is
						// resolved only in applyChanges.
						_description.ayV = true;
						getPreview().setColor(color);
					}
					
				} catch (Throwable ex) {
					ex.printStackTrace();				
				}	
			}
		}
	}
	
	/**
	 * The checkbox listeners apply the same mapping of states 1, 0 and 2 onto _description as
	 * applyChanges, but touch no font object, then re-render the preview.
	 */
	class UnderlineListener implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
			try {
				final int underlineState = getUnderlineCheckBox().getState();

				if ( underlineState == 1 ) {
					_description.fxM = true;
					
					// Same rule as applyChanges: a prior non-zero fxL is kept, otherwise 1 is
					// used.
					if ( _description.fxL == 0 ) {
						_description.fxL = 1;
					}
				
				} else if ( underlineState == 0 ) {
					_description.fxM = true;
					_description.fxL = 0;
				} else {
					_description.fxM = false;
				}
				
				getPreview().setFontDescription( _description );
				
			} catch (Throwable exc) {
				exc.printStackTrace();	
			}
		}
	}
	
	class BoldListener implements CompoundButton.OnCheckedChangeListener {
		
		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
			try {
				final int boldState = getBoldCheckBox().getState();
				if ( boldState == 1 ) {
					_description.fxI = true;
					// 700 and 400 match the weights applyChanges writes.
					_description.fxH = 700;
				} else if ( boldState == 0 ) {
					_description.fxI = true;
					_description.fxH = 400;
				} else {
					_description.fxI = false;
				}
				
				getPreview().setFontDescription( _description );
				
			} catch (Throwable ex) {
				ex.printStackTrace();				
			}
		}
	}
	
	class ItalicListener implements CompoundButton.OnCheckedChangeListener {
		
		
		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
			
			try {
				final int italicState = getItalicCheckBox().getState();
				
				if ( italicState == 1 ) {
					
					_description.fxD = true;
					_description._italic = true;
					
				} else if ( italicState == 0 ) {
					
					_description.fxD = true;
					_description._italic = false;
					
				} else {
					_description.fxD = false;
				}
				
				getPreview().setFontDescription( _description );
			
			} catch (Throwable exc) {
				exc.printStackTrace();
			}
			
		}
	}
	
	class StrikeListener implements CompoundButton.OnCheckedChangeListener {
		
		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
			
			try {
				final int strikeState = getStrikeCheckBox().getState();

				if ( strikeState == 1 ) {
					
					_description.fxF = true;
					_description.fxE = true;
					
				} else if ( strikeState == 0 ) {
					
					_description.fxF = true;
					_description.fxE = false;
					
				} else {
					_description.fxF = false;
				}
				
				getPreview().setFontDescription( _description );
			
			} catch (Throwable exc) {
				exc.printStackTrace();
			}
			
		}
	}
	
	// handle the font name change & update the  style description(!)
	class FontNameListener implements AdapterView.OnItemSelectedListener {

		// Callback method to be invoked when an item in this view has been
		// selected. This callback is invoked only when the newly selected
		// position is different from the previously selected position or if
		// there was no selected item.
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
			
			try {
				final Spinner fontSpin = getFontNameSpinner();
				final int itemPos = fontSpin.getSelectedItemPosition();
				final String nameSink = (String) fontSpin.getSelectedItem();
				
				// Same rule as applyChanges: the blank entry at position 0 clears fxN. Exceptions
				// here are swallowed without output.
				if ( itemPos > 0 &&  nameSink != null && nameSink.length() > 0 ) {
					// FONT NAME CHOSEN
					_description.fxN = true;
					_description._name = nameSink;
				} else {
					_description.fxN = false;
				}
				
				getPreview().setFontDescription(_description);
				
			} catch ( Throwable ex ) {
			}
		}
		/**
		 * No selection leaves _description unchanged.
		 */
		public void onNothingSelected( AdapterView<?> parent ) {
		}
	}

	// handle the font size  change & update the  style description(!)
	class FontSizeListener implements AdapterView.OnItemSelectedListener {
		// Callback method to be invoked when an item in this view has been
		// selected. This callback is invoked only when the newly selected
		// position is different from the previously selected position or if
		// there was no selected item.
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
			
			try {
				final Spinner fontHeight = getFontSizeSpinner();
				
				final int itemPos = fontHeight.getSelectedItemPosition();
				final String szsink = (String) fontHeight.getSelectedItem();
				
				if ( szsink != null && szsink.length() >= 0 ) {
					
					if ( itemPos > 0 && szsink.length() > 0 ) {
						// FONT HEIGHT CHOSEN
						try {
							// Parses the chosen label, so "18" stores ab.dE(18) in fkF; a parse
							// failure clears fxC instead.
							final short size = Short.parseShort( szsink);
							_description.fxC = true;
							_description.fkF = org.apache.poi.hssf.usermodel.ab.dE( size );
						} catch (Throwable ex) {
							_description.fxC = false;
						}
					} else {
						_description.fxC = false;
					}
				} else {
					_description.fxC = false;
				}
				
				getPreview().setFontDescription( _description );
				
			} catch ( Throwable ex ) {
			}
		}
		public void onNothingSelected( AdapterView<?> parent ) {
		}
	}

}
