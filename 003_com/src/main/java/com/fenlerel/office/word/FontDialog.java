/*
 * Runs an alert dialog that edits the character formatting of a text span, then sends the changed
 * formatting to a document view. The constructor copies the incoming properties into a working set
 * and then into a snapshot, and onStart sets every control from the working set. Each click or
 * spinner selection goes through onClick(View) to collectProperties, which rewrites only the keys
 * tied to that control and refreshes the FontPreview. On OK, applyProperties reads every control
 * again. It passes on only the keys whose working value is present and differs from the snapshot.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fenlerel.customUi.CheckBoxGroupManager;
import com.fenlerel.customUi.ColorSelectorBase;
import com.fenlerel.customUi.SimpleColorSelector;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.util.SkipFirstItemAdapter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.ui.FontPreview;

/**
 * The dialog is its own button, dismiss, view-click and spinner-selection listener, so every UI
 * event arrives at the onClick and onItemSelected methods below.
 */
class FontDialog extends AlertDialog
    implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener
{
	/**
	 * The inline notes give the values each key takes in this dialog, for example 1 or 2 for
	 * STRIKETHROUGH from the caps pair and 4, 2 or 3 for TEXT_EFFECT from the position boxes.
	 */
	final static int [] propertyKeys = new int [] {
		SpanProperties.FONT, // font name
		SpanProperties.FONT_SIZE, // font size
		SpanProperties.ITALIC, // first emphasis
		SpanProperties.BOLD, // second emphasis
		SpanProperties.UNDERLINE, // underline
		SpanProperties.STRIKETHROUGH, // strikethrough (1), double (2)
		SpanProperties.VERTICAL_ALIGNMENT, // superscript (1), subscript (2)
		SpanProperties.FONT_COLOR, // font color
		SpanProperties.BACKGROUND_COLOR, // bkgnd color
		SpanProperties.UNDERLINE_COLOR, // underline color
		SpanProperties.TEXT_EFFECT, // outline (4), emboss (2), engrave (3)
        SpanProperties.HIGHLIGHT, // highlight
        SpanProperties.ALL_CAPS, // all caps
        SpanProperties.SMALL_CAPS  // small caps
	};
	/**
	 * Parallel to fontSizeValues: the label at index i names the value at index i, and index 0 is
	 * the blank "no size" entry. Both arrays must keep the same length and order, because
	 * findFontSizeIndex returns an index into fontSizeValues that populateFontSizes uses on these
	 * labels.
	 */
	public final static String [] fontSizeLabels = new String []
	{ "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30",
		"36", "48", "72" };
	/**
	 * Sizes in points. The FONT_SIZE property holds twice these numbers, so 12 here is stored as
	 * 24.
	 */
	public final static int [] fontSizeValues = new int [] {
		0, 
		4, 6, 8, 9, 10, 11, 12, 14, 16, 18, 20,
		22, 24, 26, 28, 30, 36, 48, 72
	};
	
    /**
     * One manager per row of three-state boxes; each init method run from onStart adds its own
     * row's boxes to it.
     */
    private CheckBoxGroupManager capsCheckGroup = new CheckBoxGroupManager();
    private CheckBoxGroupManager smallCapsCheckGroup = new CheckBoxGroupManager();
    private CheckBoxGroupManager positionCheckGroup = new CheckBoxGroupManager();
    private CheckBoxGroupManager hiddenCheckGroup = new CheckBoxGroupManager();
	/**
	 * Snapshot of the properties as they were when the dialog was built. Nothing writes to it
	 * after the constructor; applyProperties compares the working set against it.
	 */
	private HashMapElementProperties initialProperties;

    /**
     * Working set that the controls edit and the preview draws from. A missing key means "no
     * single value", and the matching control shows blank or indeterminate.
     */
    private HashMapElementProperties properties;
    private DocumentModel documentModel;
    /**
     * Target of applyProperties. onDismiss sets it to null, so it is only usable while the dialog
     * is open.
     */
    private com.fenlerel.office.word.view.View documentView;


    /**
     * Builds the font list with a blank entry first, so font name i sits at items[i + 1]. The
     * stored font id is turned into a name through the model and matched against the list. With no
     * FONT key, or no matching name, the blank entry stays selected.
     */
    private void populateFontNames()
    {
    	final String [] fontNames = documentModel.getFontNames();
    	int n = fontNames.length;
    	final String [] items = new String [n + 1];
    	items[0] = "";
    	for (int i = 0; i < n; i++)
    		items[i + 1] = fontNames[i];

    	int selectedIdx = 0;
    	IntProperty propFontId = (IntProperty)properties.getProperty(SpanProperties.FONT);
    	if (propFontId != null)
    	{
			int fontId = propFontId.getValue();
			// For example, if the id resolves to the name at items[2], selectedIdx becomes 2, and
			// setSpinnerItems then selects position 1 of the wrapped adapter.
			String fontName = documentModel.getFontNameAt(fontId);
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].compareTo(fontName) == 0)
				{
					selectedIdx = i;
					break;
				}
			}
    	}
    	
		setSpinnerItems(getFontNameSpinner(), selectedIdx, items);
    }

    /**
     * FONT_SIZE is in half-points, so a stored 24 maps through findFontSizeIndex to index 7, the
     * "12" label. A missing key leaves the blank entry at index 0.
     */
    private void populateFontSizes()
    {
    	int selectedIdx = 0;
    	IntProperty propFontSize = (IntProperty)properties.getProperty(SpanProperties.FONT_SIZE);
    	if (propFontSize != null)
    	{
    		int size = propFontSize.getValue();
    		int idx = findFontSizeIndex(size);
    		selectedIdx = idx;
    	}
    	
		setSpinnerItems(getFontSizeSpinner(), selectedIdx, fontSizeLabels);
    }

    private void initFontColor()
    {
    	// With no FONT_COLOR key the button shows black. Showing a color does not write it back;
    	// collectProperties stores a color only when the button reports isFromDialog().
    	ColorSelectorBase csFontColor = getFontColorButton();
    	int colorValue = Color.BLACK;
    	ColorProperty colorProperty = (ColorProperty)properties.getProperty(SpanProperties.FONT_COLOR);
    	if (colorProperty != null)
    		colorValue = colorProperty.getColor();
    	csFontColor.setColor(colorValue);
    	csFontColor.setOnClickListener(this);
    	csFontColor.invalidate();
    }

    private void initBackgroundColor()
    {
    	ColorSelectorBase csBkgndColor = getBackgroundColorButton();
    	// With no BACKGROUND_COLOR key the button shows white.
    	int colorValue = Color.WHITE;
    	ColorProperty colorProperty = (ColorProperty)properties.getProperty(SpanProperties.BACKGROUND_COLOR);
    	if (colorProperty != null)
    		colorValue = colorProperty.getColor();
    	csBkgndColor.setColor(colorValue);
    	csBkgndColor.setOnClickListener(this);
    	csBkgndColor.invalidate();
    }
    
    /**
     * Chooses a spinner index from the ITALIC and BOLD keys. 0 means blank, 1 regular, 2 bold, 3
     * italic and 4 bold italic, the same ids that collectProperties switches on.
     */
    private void initEmphasisSpinner()
    {
    	int index = 0;
    	boolean b = false;
    	boolean bItalic = false, bBold = false;
    	boolean bItalicFoNull = true, bBoldIsNull = true;
    	
    	// italic
    	BooleanProperty propItalic = (BooleanProperty)properties.getProperty(SpanProperties.ITALIC);
    	if (propItalic != null)
    	{
    		b = propItalic.getValue();
   			bItalic = b;
    		bItalicFoNull = false;
    	}
    	// bold
    	BooleanProperty propBold = (BooleanProperty)properties.getProperty(SpanProperties.BOLD);
    	if (propBold != null)
    	{
    		b = propBold.getValue();
   			bBold = b;
    		bBoldIsNull = false;
    	}
    	
    	// Both keys must be present for a concrete choice. For example, ITALIC true with BOLD
    	// missing gives 0, while ITALIC true with BOLD false gives 3.
    	if (bItalicFoNull || bBoldIsNull)
    		index = 0;
    	else
    	{
    		if (bItalic)
    		{
    			if (bBold)
    				index = 4;	// italic bold
    			else
    				index = 3;	// italic
    		}
    		else
    		{
    			if (bBold)
    				index = 2;
    			else
    				index = 1;
    		}
    	}
    	
    	Spinner emphasisSpinner = getEmphasisSpinner();
    	// selectSpinnerItem applies the index convention used throughout: 0 keeps the first entry,
    	// and any other index wraps the adapter and selects index - 1.
    	selectSpinnerItem(emphasisSpinner, index);
   	}

    private void initUnderlineSpinner()
    {
    	Spinner underlineSpinner = getUnderlineSpinner();
    	int index = 0;
    	
    	IntProperty propUnderlineStyle = (IntProperty)properties.getProperty(SpanProperties.UNDERLINE);
    	if (propUnderlineStyle != null)
    	{
    		int underlineStyle = propUnderlineStyle.getValue();
    		// Underline item ids are the style plus one, so style 0 gives index 1. A style past
    		// the end of the spinner's list falls back to 0, the blank entry.
    		index = underlineStyle + 1;
    		if (index >= underlineSpinner.getAdapter().getCount())
    			index = 0;
    	}

    	selectSpinnerItem(underlineSpinner, index);
    }
    
    /**
     * The caps pair mirrors STRIKETHROUGH: value 1 checks the first box, 2 the second, and any
     * other value clears both. A missing key shows both boxes in state 2, indeterminate.
     */
    private void initCapsChecks()
    {
    	ThreeStateCheckBox cbCaps = getCapsBox();
    	ThreeStateCheckBox cbAllCaps = getCapsSecondBox();
    	
    	IntProperty propCaps = (IntProperty)properties.getProperty(SpanProperties.STRIKETHROUGH);
    	if (propCaps != null)
    	{
    		int caps = propCaps.getValue();
    		switch (caps)
    		{
	    		case 1:
	    		{
	    			cbCaps.setState(1);
	    			cbAllCaps.setState(0);
	    			break;
	    		}
	    		case 2:
	    		{
	    			cbCaps.setState(0);
	    			cbAllCaps.setState(1);
	    			break;
	    		}
	    		default:
	    		{
	    			cbCaps.setState(0);
	    			cbAllCaps.setState(0);
	    			break;
	    		}
    		}
			// Once the key has a value, indeterminate is turned off for both boxes; it is allowed
			// only when the key was missing.
			cbCaps.setIndeterminateAllowed(false);
			cbAllCaps.setIndeterminateAllowed(false);
    	}
    	else
    	{
			cbCaps.setIndeterminateAllowed(true);
			cbAllCaps.setIndeterminateAllowed(true);
    		cbCaps.setState(2);
			cbAllCaps.setState(2);
    	}
    	
    	// The boxes join their group and get click listeners only after their states are set.
    	capsCheckGroup.addCheckBox(cbCaps);
    	capsCheckGroup.addCheckBox(cbAllCaps);
    	
    	cbCaps.invalidate();
    	cbAllCaps.invalidate();
    	
    	cbCaps.setOnClickListener(this);
    	cbAllCaps.setOnClickListener(this);
    }

    /**
     * Same scheme as initCapsChecks, driven by VERTICAL_ALIGNMENT: 1 checks the first box, 2 the
     * second, any other value clears both, and a missing key gives indeterminate boxes.
     */
    private void initSmallCapsChecks()
    {
    	ThreeStateCheckBox cbSmallCaps = getSmallCapsBox();
    	ThreeStateCheckBox cbAllSmallCaps = getSmallCapsSecondBox();
    	
    	IntProperty propSmallCaps = (IntProperty)properties.getProperty(SpanProperties.VERTICAL_ALIGNMENT);
    	if (propSmallCaps != null)
    	{
    		int smallCaps = propSmallCaps.getValue();
    		switch (smallCaps)
    		{
	    		case 1:
	    		{
	    			cbSmallCaps.setState(1);
	    			cbAllSmallCaps.setState(0);
	    			break;
	    		}
	    		case 2:
	    		{
	    			cbSmallCaps.setState(0);
	    			cbAllSmallCaps.setState(1);
	    			break;
	    		}
	    		default:
	    		{
	    			cbSmallCaps.setState(0);
	    			cbAllSmallCaps.setState(0);
	    			break;
	    		}
    		}
    		
			cbSmallCaps.setIndeterminateAllowed(false);
			cbAllSmallCaps.setIndeterminateAllowed(false);
    	}
    	else
    	{
			cbSmallCaps.setIndeterminateAllowed(true);
			cbAllSmallCaps.setIndeterminateAllowed(true);
    		cbSmallCaps.setState(2);
			cbAllSmallCaps.setState(2);
    	}

    	smallCapsCheckGroup.addCheckBox(cbSmallCaps);
    	smallCapsCheckGroup.addCheckBox(cbAllSmallCaps);

    	cbSmallCaps.invalidate();
    	cbAllSmallCaps.invalidate();

    	cbSmallCaps.setOnClickListener(this);
    	cbAllSmallCaps.setOnClickListener(this);
   }
    
    /**
     * The three boxes mirror TEXT_EFFECT: 2 checks the second box and 3 the third. The existing
     * note covers 4 and every other value.
     */
    private void initPositionChecks()
    {
    	ThreeStateCheckBox cbNormal = getPositionBox();
    	ThreeStateCheckBox cbSuper = getPositionSecondBox();
    	ThreeStateCheckBox cbSub = getPositionThirdBox();
    	
    	IntProperty propPos = (IntProperty)properties.getProperty(SpanProperties.TEXT_EFFECT);
    	if (propPos != null)
    	{
    		int position = propPos.getValue();
    		switch (position)
    		{
	    		case 2: // emboss
	    		{
	    			cbNormal.setState(0);
	    			cbSuper.setState(1);
	    			cbSub.setState(0);
	    			break;
	    		}
	    		case 3: // engrave
	    		{
	    			cbNormal.setState(0);
	    			cbSuper.setState(0);
	    			cbSub.setState(1);
	    			break;
	    		}
	    		// Outline (4) checks the first box. Any other value, such as 0, shows all three
	    		// boxes cleared.
	    		case 4:
	    		{
	    			cbNormal.setState(1);
	    			cbSuper.setState(0);
	    			cbSub.setState(0);
	    			break;
	    		}
	    		default:
	    		{
	    			cbNormal.setState(0);
	    			cbSuper.setState(0);
	    			cbSub.setState(0);
	    			break;
	    		}
    		}
    		
			cbNormal.setIndeterminateAllowed(false);
			cbSuper.setIndeterminateAllowed(false);
			cbSub.setIndeterminateAllowed(false);
    	}
    	else // no value: indeterminate state
    	{
			cbNormal.setIndeterminateAllowed(true);
			cbSuper.setIndeterminateAllowed(true);
			cbSub.setIndeterminateAllowed(true);
    		cbNormal.setState(2);
    		cbSuper.setState(2);
    		cbSub.setState(2);
    	}

    	positionCheckGroup.addCheckBox(cbNormal);
    	positionCheckGroup.addCheckBox(cbSuper);
    	positionCheckGroup.addCheckBox(cbSub);

    	cbNormal.invalidate();
    	cbSuper.invalidate();
    	cbSub.invalidate();
   	
    	cbNormal.setOnClickListener(this);
    	cbSuper.setOnClickListener(this);
    	cbSub.setOnClickListener(this);
   }
    
    private void initHiddenChecks()
    {
    	ThreeStateCheckBox cbHidden = getHiddenBox();
    	ThreeStateCheckBox cbHiddenSpaces = getHiddenSecondBox();
    	
    	BooleanProperty boolProp1 = (BooleanProperty)properties.getProperty(SpanProperties.SMALL_CAPS);
    	BooleanProperty boolProp2 = (BooleanProperty)properties.getProperty(SpanProperties.ALL_CAPS);
    	// The two boxes cannot show small caps and all caps both set, since collectProperties
    	// never writes both true. That combination is dropped from the working set and shown as
    	// indeterminate. The snapshot keeps both, and a removed value never counts as changed, so
    	// the document keeps them unless the user picks a state.
    	boolean b = (boolProp1 != null && boolProp2 != null) && (boolProp1.getValue() && boolProp2.getValue());
    	if (b)
    	{
    		properties.removeProperty(SpanProperties.SMALL_CAPS);
    		properties.removeProperty(SpanProperties.ALL_CAPS);
    		boolProp1 = boolProp2 = null;
    	}
    	
    	// Neither caps key, or both removed above, leaves both boxes indeterminate.
    	if (boolProp1 == null && boolProp2 == null)
    	{
			cbHiddenSpaces.setIndeterminateAllowed(true);
			cbHidden.setIndeterminateAllowed(true);
			cbHiddenSpaces.setState(2);
			cbHidden.setState(2);
    	}
    	else
    	{
    		// Only ALL_CAPS is present here, so the second box follows it and the first box shows
    		// cleared, not indeterminate.
    		if (boolProp1 == null)
    		{
    			if (boolProp2.getValue())
    				cbHiddenSpaces.setState(1);
    			else
    				cbHiddenSpaces.setState(0);
    			cbHidden.setState(0);
    		}
    		else
    		{
    			// SMALL_CAPS is present: the first box follows it, and the second follows ALL_CAPS
    			// when that key exists or shows cleared when it does not.
    			if (boolProp1.getValue())
    				cbHidden.setState(1);
    			else
    				cbHidden.setState(0);
				if (boolProp2 != null && boolProp2.getValue())
    				cbHiddenSpaces.setState(1);
    			else
    				cbHiddenSpaces.setState(0);
    		}
    	}

    	hiddenCheckGroup.addCheckBox(cbHiddenSpaces);
    	hiddenCheckGroup.addCheckBox(cbHidden);

    	cbHiddenSpaces.invalidate();
    	cbHidden.invalidate();
   	
    	cbHiddenSpaces.setOnClickListener(this);
    	cbHidden.setOnClickListener(this);
   }
    
    /**
     * Highlight index 0 is shown as white with the flag off, and the same look is used when the
     * key is missing. Any other index shows its color with the flag on.
     */
    private void initHighlight()
    {
    	int color = Color.WHITE;
    	boolean flag = false;
    	HighlightProperty prop = (HighlightProperty)properties.getProperty(SpanProperties.HIGHLIGHT);
    	if (prop != null)
    	{
    		if (prop.getIndex() == 0)
    		{
    			color = Color.WHITE;
    			flag = false;
    		}
    		else
    		{
    			color = prop.getHighlightColor();
    			flag = true;
    		}
    	}
    	
    	SimpleColorSelector cbHighlight = getHighlightSelector();
    	cbHighlight.setColorWithFlag(color, flag);
    	cbHighlight.setOnClickListener(this);
    	cbHighlight.invalidate();
   }
    
    /**
     * Falls back from UNDERLINE_COLOR to FONT_COLOR and then to black. As with the other color
     * buttons, the shown color is written back only when isFromDialog() reports true.
     */
    private void initUnderlineColor()
    {
    	ColorSelectorBase cs = getUnderlineColorButton();
        int colorValue = Color.BLACK;
        ColorProperty colorProp = (ColorProperty)properties.getProperty(SpanProperties.UNDERLINE_COLOR);
        if (colorProp != null)
        	colorValue = colorProp.getColor();
        else
        {
        	colorProp = (ColorProperty)properties.getProperty(SpanProperties.FONT_COLOR);
        	if (colorProp != null)
        		colorValue = colorProp.getColor();
        }

        cs.setColor(colorValue);
        
        cs.setOnClickListener(this);
        cs.invalidate();
    }

    /**
     * Use this instead of the constructor, because it registers the dialog as its own dismiss
     * listener so onDismiss runs and drops the document view.
     */
    public static FontDialog newInstance(Context context,
    		DocumentModel documentModel,
    		com.fenlerel.office.word.view.View documentView,
    		ElementProperties properties)
    {
    	// The assert runs only when assertions are enabled; otherwise a null properties fails in
    	// the constructor at its applyTo call.
    	assert properties != null;
    	FontDialog dlg = new FontDialog(context, documentModel, documentView, properties);
    	dlg.setOnDismissListener(dlg);
    	return dlg;
    }

    /**
     * Reuses whatever adapter the spinner already has. For a nonzero index that adapter is wrapped
     * in SkipFirstItemAdapter and position index - 1 is selected, so the position set on the
     * spinner is one less than the index the caller computed.
     */
    private void selectSpinnerItem(Spinner spinner, int index)
    {
       	if (index != 0)
    	{
    		SpinnerAdapter adapter = spinner.getAdapter();
       		adapter = new SkipFirstItemAdapter(adapter);
    		spinner.setAdapter(adapter);
       		spinner.setSelection(index - 1);
    	}
       	else
       		spinner.setSelection(0);

       	spinner.setOnItemSelectedListener(this);
       	spinner.invalidate();
   }

    /**
     * Same index convention as selectSpinnerItem, but it builds a fresh ArrayAdapter from items.
     * index 0 installs the plain adapter with position 0 selected; otherwise the wrapped adapter
     * is installed with position index - 1.
     */
    private void setSpinnerItems(Spinner spinner, int index, String [] items)
    {
    	Context context = getContext();
    	ArrayAdapter<String> adapterFontNames = new ArrayAdapter<String>(context,
    			android.R.layout.simple_spinner_item, items);
    	adapterFontNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	if (index != 0)
    	{
       		SpinnerAdapter blankAdapter = new SkipFirstItemAdapter(adapterFontNames);
    		spinner.setAdapter(blankAdapter);
    		spinner.setSelection(index - 1);
    	}
    	else
    	{
    		spinner.setAdapter(adapterFontNames);
    		spinner.setSelection(index);
    	}

    	spinner.setOnItemSelectedListener(this);
    	spinner.invalidate();
    }

    /**
     * Applied as isChanged(working, snapshot), so it is true only when the working value exists
     * and the snapshot lacks it or differs. For example, 24 against 22 is true and 24 against
     * nothing is true, but a removed working value against 22 is false, so removals are never
     * sent.
     */
    private boolean isChanged(Property origProp, Property newProp)
    {
    	boolean b = false;
    	
    	if (origProp != null)
    	{
    		if (newProp == null)
    			b = true;
    		else
    		{
    			if (!origProp.isEqual(newProp))
    				b = true;
    		}
    	}

    	return b;
    }
    
    /**
     * Builds a SpanProperties containing only the changed keys and hands it to the document view.
     * Untouched or blank controls therefore leave the span's existing values alone.
     */
    private void applyProperties()
    {
		// Every control is read first, so the comparison below sees the current state of all of
		// them, not only the controls whose listeners fired.
		collectProperties(null);

		SpanProperties props = new SpanProperties();
    	Property propNew;
    	
    	propNew = properties.getProperty(SpanProperties.FONT);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.FONT)))
    		props.setProperty(SpanProperties.FONT, propNew);
    	propNew = properties.getProperty(SpanProperties.FONT_SIZE);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.FONT_SIZE)))
    		props.setProperty(SpanProperties.FONT_SIZE, propNew);
    	propNew = properties.getProperty(SpanProperties.BOLD);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.BOLD)))
    		props.setProperty(SpanProperties.BOLD, propNew);
    	propNew = properties.getProperty(SpanProperties.ITALIC);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.ITALIC)))
    		props.setProperty(SpanProperties.ITALIC, propNew);
    	propNew = properties.getProperty(SpanProperties.UNDERLINE);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.UNDERLINE)))
    		props.setProperty(SpanProperties.UNDERLINE, propNew);
    	propNew = properties.getProperty(SpanProperties.UNDERLINE_COLOR);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.UNDERLINE_COLOR)))
    		props.setProperty(SpanProperties.UNDERLINE_COLOR, propNew);
    	propNew = properties.getProperty(SpanProperties.VERTICAL_ALIGNMENT);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.VERTICAL_ALIGNMENT)))
    		props.setProperty(SpanProperties.VERTICAL_ALIGNMENT, propNew);
    	propNew = properties.getProperty(SpanProperties.STRIKETHROUGH);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.STRIKETHROUGH)))
    		props.setProperty(SpanProperties.STRIKETHROUGH, propNew);
    	propNew = properties.getProperty(SpanProperties.TEXT_EFFECT);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.TEXT_EFFECT)))
    		props.setProperty(SpanProperties.TEXT_EFFECT, propNew);
    	propNew = properties.getProperty(SpanProperties.ALL_CAPS);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.ALL_CAPS)))
    		props.setProperty(SpanProperties.ALL_CAPS, propNew);
    	propNew = properties.getProperty(SpanProperties.SMALL_CAPS);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.SMALL_CAPS)))
    		props.setProperty(SpanProperties.SMALL_CAPS, propNew);
    	propNew = properties.getProperty(SpanProperties.FONT_COLOR);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.FONT_COLOR)))
    		props.setProperty(SpanProperties.FONT_COLOR, propNew);
    	propNew = properties.getProperty(SpanProperties.BACKGROUND_COLOR);
    	// A changed background color is sent together with BACKGROUND_MODE 1. BACKGROUND_MODE
    	// itself is not compared with the snapshot.
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.BACKGROUND_COLOR)))
    	{
    		props.setProperty(SpanProperties.BACKGROUND_COLOR, propNew);
    		props.setProperty(SpanProperties.BACKGROUND_MODE, IntProperty.create(1));
    	}
    	propNew = properties.getProperty(SpanProperties.HIGHLIGHT);
    	if (isChanged(propNew, initialProperties.getProperty(SpanProperties.HIGHLIGHT)))
    		props.setProperty(SpanProperties.HIGHLIGHT, propNew);

    	// The props object holds only differing keys, so it may be empty when nothing was changed.
    	documentView.setSpanProperties(props, true);
    }
    
    /**
     * Sizes arrive in half-points and are halved, then rounded up to the first listed size that is
     * not smaller. For example, 24 gives 12 and index 7 ("12"), 23 gives 11 and index 6, and 26
     * (13pt) gives 14 at index 8. The loop starts at 1, so the blank entry at index 0 is returned
     * only when the size is larger than every listed size.
     */
    public static int findFontSizeIndex(int size)
    {
    	int i = 1;
    	int sv = size / 2;
    	for (int n = fontSizeValues.length; i < n; i++)
    		if (fontSizeValues[i] >= sv)
    			break;
    	// When the loop runs off the end, i equals the array length and 0 is returned. For
    	// example, 200 half-points gives 100, which is past 72, so the result is 0.
    	return i < fontSizeValues.length ? i : 0;
    }

    /**
     * With from null, every section runs, as applyProperties needs. With a view, only the sections
     * whose getter returns that exact view run, so one click rewrites only its own keys. A blank
     * or indeterminate control removes its key rather than writing a default.
     */
    private void collectProperties(View from)
    {
    	// font name
    	if (from == null || from == getFontNameSpinner())
    	{
	    	Spinner spinnerFontNames = getFontNameSpinner();
	    	String fontName = (String)spinnerFontNames.getSelectedItem();
	    	// The blank first entry, or no selection, removes FONT.
	    	if (fontName != null && fontName.length() > 0)
	    	{
				// A name the model does not know is stored as font index 0.
				int idxFont = documentModel.indexOfFontName(fontName);
				if (idxFont < 0)
					idxFont = 0;
				IntProperty fontNameProp = IntProperty.create(idxFont);
		       	properties.setProperty(SpanProperties.FONT, fontNameProp);
	    	}
	    	else
	    		properties.removeProperty(SpanProperties.FONT);
    	}

    	// font size
    	if (from == null || from == getFontSizeSpinner())
    	{
	    	Spinner spinnerFontSizes = getFontSizeSpinner();
	    	String size = (String)spinnerFontSizes.getSelectedItem();
	    	if (size != null && size.length() > 0)
	    	{
	    		// Labels are whole points and are doubled into half-points; "12" is stored as 24,
	    		// which findFontSizeIndex maps back to "12".
	    		int fontSize = Integer.parseInt(size);
	    		IntProperty fontSizeProp = IntProperty.create(fontSize * 2);
	       		properties.setProperty(SpanProperties.FONT_SIZE, fontSizeProp);
	    	}
	    	else
	    		properties.removeProperty(SpanProperties.FONT_SIZE);
    	}

    	// emphases
    	if (from == null || from == getEmphasisSpinner())
    	{
	    	// The item ids 1 to 4 must match the indices set by initEmphasisSpinner; any other id,
	    	// such as the blank entry, removes both keys.
	    	int styleIndex = (int)getEmphasisSpinner().getSelectedItemId();
	    	switch (styleIndex)
	    	{
	    	case 1: // regular
	    	{
	    		properties.setProperty(SpanProperties.ITALIC, BooleanProperty.FALSE);
	    		properties.setProperty(SpanProperties.BOLD, BooleanProperty.FALSE);
	    		break;
	    	}
	    	case 2: // bold
	    	{
	    		properties.setProperty(SpanProperties.ITALIC, BooleanProperty.FALSE);
	    		properties.setProperty(SpanProperties.BOLD, BooleanProperty.TRUE);
	    		break;
	    	}
	    	case 3: // italic
	    	{
	    		properties.setProperty(SpanProperties.ITALIC, BooleanProperty.TRUE);
	    		properties.setProperty(SpanProperties.BOLD, BooleanProperty.FALSE);
	    		break;
	    	}
	    	case 4: // bold italic
	    	{
	    		properties.setProperty(SpanProperties.ITALIC, BooleanProperty.TRUE);
	    		properties.setProperty(SpanProperties.BOLD, BooleanProperty.TRUE);
	    		break;
	    	}
	    	default: // nothing selected
	    	{
	    		properties.removeProperty(SpanProperties.ITALIC);
	    		properties.removeProperty(SpanProperties.BOLD);
	    		break;
	    	}
	    	}
    	}

    	// underline
    	if (from == null || from == getUnderlineSpinner() || from == getUnderlineColorButton())
    	{
    		// The item id is the underline style plus one, so id 3 stores style 2. An id of 0 or
    		// less removes both the style and its color. This section also runs for the underline
    		// color button, because the color is written only while a style is chosen.
    		int value = (int)getUnderlineSpinner().getSelectedItemId();
    		if (value <= 0)
    		{
    			properties.removeProperty(SpanProperties.UNDERLINE);
    			properties.removeProperty(SpanProperties.UNDERLINE_COLOR);
    		}
    		else
    		{
    			value--;
    			IntProperty propUnderline = IntProperty.create(value);
       			properties.setProperty(SpanProperties.UNDERLINE, propUnderline);
    			Property propUnderlineColor = null;
    			ColorSelectorBase cs = getUnderlineColorButton();
    			// The underline color is stored only when the button reports isFromDialog().
    			// Otherwise the key is removed, and the fallback color shown by initUnderlineColor
    			// is never written.
    			if (!cs.isFromDialog())
    				properties.removeProperty(SpanProperties.UNDERLINE_COLOR);
    			else
    			{
    				propUnderlineColor = new ColorProperty(cs.getColor());
    				properties.setProperty(SpanProperties.UNDERLINE_COLOR, propUnderlineColor);
    			}
    		}
    	}

    	// strikethrough
    	if (from == null || from == getCapsBox() || from == getCapsSecondBox())
    	{
    		// The first box wins: first checked gives 1. First cleared defers to the second, where
    		// checked gives 2 and cleared gives 0. An indeterminate box on the path leaves the
    		// property null, which removes STRIKETHROUGH.
    		Property propCaps = null;
    		ThreeStateCheckBox cbCaps = getCapsBox();
    		int idx = cbCaps.getState();
    		if (idx == 1)
    			propCaps = IntProperty.create(1);
    		else if (idx == 0)
    		{
    			cbCaps = getCapsSecondBox();
    			idx = cbCaps.getState();
    			if (idx == 1)
    				propCaps = IntProperty.create(2);
    			else if (idx == 0)
    				propCaps = IntProperty.create(0);
    		}
    		if (propCaps != null)
    			properties.setProperty(SpanProperties.STRIKETHROUGH, propCaps);
    		else
    			properties.removeProperty(SpanProperties.STRIKETHROUGH);
    	}

    	// superscript, subscript
    	if (from == null || from == getSmallCapsBox() || from == getSmallCapsSecondBox())
    	{
    		// The same two-box decoding as STRIKETHROUGH, written to VERTICAL_ALIGNMENT: 1, 2, 0,
    		// or removed when a box on the path is indeterminate.
    		Property propSmallCaps = null;
    		ThreeStateCheckBox cbSmallCaps = getSmallCapsBox();
    		int idx = cbSmallCaps.getState();
    		if (idx == 1)
    			propSmallCaps = IntProperty.create(1);
    		else if (idx == 0)
    		{
    			cbSmallCaps = getSmallCapsSecondBox();
    			idx = cbSmallCaps.getState();
    			if (idx == 1)
    				propSmallCaps = IntProperty.create(2);
    			else if (idx == 0)
    				propSmallCaps = IntProperty.create(0);
    		}
    		if (propSmallCaps != null)
    			properties.setProperty(SpanProperties.VERTICAL_ALIGNMENT, propSmallCaps);
    		else
    			properties.removeProperty(SpanProperties.VERTICAL_ALIGNMENT);
    	}

    	// text effect
    	if (from == null || from == getPositionBox() || from == getPositionSecondBox()
    			|| from == getPositionThirdBox())
    	{
    		Property propPosition = null;
    		ThreeStateCheckBox cbPosition = getPositionBox();
    		int idx = cbPosition.getState();
    		// The first box (outline) is written as 4. All three cleared writes 0, and any
    		// indeterminate box leaves the key removed.
    		if (idx == 1)
    			propPosition = IntProperty.create(4);
    		else if (idx == 0)
    		{
    			cbPosition = getPositionSecondBox();
    			idx = cbPosition.getState();
    			if (idx == 1)
    				propPosition = IntProperty.create(2); // emboss
    			else if (idx == 0)
    			{
    				cbPosition = getPositionThirdBox();
    				idx = cbPosition.getState();
    				if (idx == 1)
    					propPosition = IntProperty.create(3); // engrave
    				else if (idx == 0)
   	    				propPosition = IntProperty.create(0);
    			}
    		}
    		if (propPosition != null)
    			properties.setProperty(SpanProperties.TEXT_EFFECT, propPosition);
    		else
    			properties.removeProperty(SpanProperties.TEXT_EFFECT);
    	}

    	// small caps, all caps
    	if (from == null || from == getHiddenBox() || from == getHiddenSecondBox())
    	{
    		Property propHidden = null;
    		Property propHiddenSpaces = null;
    		ThreeStateCheckBox cbHidden = getHiddenBox();
    		int idx = cbHidden.getState();
    		// The two caps flags are written as exclusive choices. One true always comes with
    		// the other false.
    		if (idx == 1)
    		{
    			propHidden = BooleanProperty.TRUE; // small caps = true
    			propHiddenSpaces = BooleanProperty.FALSE; // all caps = false
    		}
    		else if (idx == 0)
    		{
    			cbHidden = getHiddenSecondBox();
    			idx = cbHidden.getState();
    			if (idx == 1)
    			{
    				propHidden = BooleanProperty.FALSE; // small caps = false
    				propHiddenSpaces = BooleanProperty.TRUE; // all caps = true
    			}
    			else if (idx == 0)
    			{
    				propHidden = BooleanProperty.FALSE; // small caps = false
    				propHiddenSpaces = BooleanProperty.FALSE; // all caps = false
    			}
    		}
    		if (propHidden != null)
    			properties.setProperty(SpanProperties.SMALL_CAPS, propHidden);
    		else
    			properties.removeProperty(SpanProperties.SMALL_CAPS);
    		if (propHiddenSpaces != null)
    			properties.setProperty(SpanProperties.ALL_CAPS, propHiddenSpaces);
    		else
    			properties.removeProperty(SpanProperties.ALL_CAPS);
    	}

    	// font color
    	if (from == null || from == getFontColorButton())
    	{
			// A font color is written only when the button reports isFromDialog(); otherwise the
			// key is removed, so the default black from initFontColor is never stored by itself.
			Property propFontColor = null;
	    	ColorSelectorBase cs = getFontColorButton();
			if (!cs.isFromDialog())
				properties.removeProperty(SpanProperties.FONT_COLOR);
			else
			{
				propFontColor = new ColorProperty(cs.getColor());
				properties.setProperty(SpanProperties.FONT_COLOR, propFontColor);
			}
    	}

    	// bkgnd color
    	if (from == null || from == getBackgroundColorButton())
    	{
			Property propBkgndColor = null;
	    	ColorSelectorBase cs = getBackgroundColorButton();
			// Writing a background color also sets BACKGROUND_MODE to 1. Removing the color leaves
			// any existing mode key in place.
			if (!cs.isFromDialog())
				properties.removeProperty(SpanProperties.BACKGROUND_COLOR);
			else
			{
				propBkgndColor = new ColorProperty(cs.getColor());
				properties.setProperty(SpanProperties.BACKGROUND_COLOR, propBkgndColor);
	    		properties.setProperty(SpanProperties.BACKGROUND_MODE, IntProperty.create(1));
			}
    	}
    	
    	// highlight color
    	if (from == null || from == getHighlightSelector())
    	{
    		SimpleColorSelector cs = getHighlightSelector();
			if (!cs.isFromDialog())
				properties.removeProperty(SpanProperties.HIGHLIGHT);
			else
			{
				// With a color set, the highlight is built from that color; with the flag off it
				// becomes highlight index 0, the same value initHighlight shows as white without
				// the flag.
				HighlightProperty propHighlight = cs.isColorSet() ?
						HighlightProperty.fromColor(cs.getColor()) :
					    HighlightProperty.fromHighlightIndex(0);
				properties.setProperty(SpanProperties.HIGHLIGHT, propHighlight);
			}
    	}
    }

    /**
     * The preview receives the working set itself, the same object that onClick passes again after
     * each edit.
     */
    private void initPreview()
    {
    	Context context = getContext();
    	FontPreview fontPreview = getFontPreview();
    	fontPreview.setDocumentModel(documentModel);
    	fontPreview.setText(context.getString(AppStrings.font_preview_text));
   		fontPreview.setProperties(properties);
    }
    
    // view getters
    
    protected Spinner getFontNameSpinner()
    {
    	// Each getter looks its view up by id on every call. collectProperties compares these
    	// results by reference against the clicked view to choose a section.
    	return (Spinner)findViewById(AppViewIds.font_name);
    }
    
    protected Spinner getFontSizeSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.font_size);
    }
    
    protected ThreeStateCheckBox getCapsBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.caps);
    }
    
    protected FontPreview getFontPreview()
    {
    	return (FontPreview)findViewById(AppViewIds.font_preview);
    }

    protected Spinner getEmphasisSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.emphasis);
    }

    protected Spinner getUnderlineSpinner()
    {
    	return (Spinner)findViewById(AppViewIds.underline);
    }

    protected ThreeStateCheckBox getCapsSecondBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.caps_second);
    }

    protected ThreeStateCheckBox getSmallCapsBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.small_caps);
    }
    
    protected ThreeStateCheckBox getSmallCapsSecondBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.small_caps_second);
    }
    
    protected ColorSelectorBase getUnderlineColorButton()
    {
    	return (ColorSelectorBase)findViewById(AppViewIds.underline_color);
    }
    
    protected ColorSelectorBase getFontColorButton()
    {
    	return (ColorSelectorBase)findViewById(AppViewIds.font_color);
    }
    
    protected ColorSelectorBase getBackgroundColorButton()
    {
    	return (ColorSelectorBase)findViewById(AppViewIds.background_color);
    }
    
    protected SimpleColorSelector getHighlightSelector()
    {
    	return (SimpleColorSelector)findViewById(AppViewIds.highlight);
    }
    
    protected ThreeStateCheckBox getPositionBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.position);
    }
    
    protected ThreeStateCheckBox getPositionSecondBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.position_second);
    }
    
    protected ThreeStateCheckBox getPositionThirdBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.position_third);
    }
    
    protected ThreeStateCheckBox getHiddenBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.hidden);
    }
    
    protected ThreeStateCheckBox getHiddenSecondBox()
    {
    	return (ThreeStateCheckBox)findViewById(AppViewIds.hidden_second);
    }
    
    // ctor
    
    protected FontDialog(Context context, DocumentModel model,
    		com.fenlerel.office.word.view.View view, ElementProperties properties)
    {
    	// The caller's properties are only read here. Edits go to this.properties, and the
    	// snapshot is filled from the working set, so both start with the same keys.
    	super(context);

    	assert properties != null;
    	assert view != null;
    	assert model != null;

    	documentModel = model;

    	this.initialProperties = new HashMapElementProperties();
    	this.properties = new HashMapElementProperties();
    	properties.applyTo(this.properties);
    	this.properties.applyTo(this.initialProperties);

    	documentView = view;
    }

    // DialogInterface.OnClickListener
    
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only OK applies changes. Cancel adds nothing beyond the dialog's own dismissal, so the
		// edits in the working set are dropped.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			applyProperties();
		}
	}

    // AdapterView.OnItemSelectedListener
    
	@Override
	public void onItemSelected(AdapterView<?> view, View view2, int pos, long id)
	{
		// A spinner is a View, so a selection takes the same path as a click: collectProperties
		// reruns only that spinner's section and the preview is redrawn.
		onClick(view);
	}

	@Override
	public void onNothingSelected(AdapterView<?> view)
	{
	}
	
	// DialogInterface.OnDismissListener
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The dismiss listener is registered only in newInstance. After dismissal, applyProperties
		// has no view to send to.
		documentView = null;
	}
	
	// View.OnClickListener
	
	@Override
	public void onClick(View view)
	{
		// Recollects only the section tied to the view, then redraws the preview from the updated
		// working set.
		if (view != null)
		{
			collectProperties(view);
			
	    	FontPreview fontPreview = getFontPreview();
	   		fontPreview.setProperties(properties);
	   		fontPreview.invalidate();
		}
	}

	// AlertDialog override
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		
		// The content view and both buttons are set before super.onCreate, which builds the alert
		// layout from them. Both buttons use this dialog as their listener, and only
		// BUTTON_POSITIVE acts.
		View view = LayoutInflater.from(context).inflate(AppLayouts.font_dialog, null);
		setView(view);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppStrings.ok), (OnClickListener)this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppStrings.cancel), (OnClickListener)this);
		
		super.onCreate(savedInstanceState);
		
		// Passing the flag as both value and mask sets FLAG_ALLOW_LOCK_WHILE_SCREEN_ON and changes
		// no other window flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		
		// hide the first child of the enclosing LinearLayout
		ViewParent vp = view.getParent();
		// Walks up from the inflated view to the nearest LinearLayout ancestor and hides its first
		// child. With no such ancestor, or a layout with no children, nothing is hidden.
		while (vp != null)
		{
			if (vp instanceof LinearLayout)
				break;
			vp = vp.getParent();
		}
		if (vp != null)
		{
			LinearLayout ll = (LinearLayout)vp;
			View v = ll.getChildAt(0);
			if (v != null)
				v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart()
	{
		// Runs on every start of the dialog. The preview is given the working set first, and each
		// init method then reads that set to place its controls and attach listeners.
		// initHiddenChecks may remove both caps keys from it.
		initPreview();
		
		populateFontNames();
		populateFontSizes();

		initEmphasisSpinner();
		initUnderlineSpinner();
		initUnderlineColor();

		initCapsChecks();
		initSmallCapsChecks();
		initPositionChecks();
		initHiddenChecks();

		initFontColor();
		initBackgroundColor();
		
		initHighlight();
	}

}
