/*
 * A modal font dialog edits character formatting on a working copy of span properties and leaves
 * the caller's object alone. onStart fills the spinners, three-state check boxes, color buttons,
 * highlight selector and number pickers from that copy. Each click or spinner selection rewrites
 * the matching entries from the controls and redraws the FontPreview. A snapshot taken in the
 * constructor stays unchanged, so when ok is pressed applyChanges compares the two maps and passes
 * only set, differing properties to the BaseLayoutView. A property left unset shows as an empty
 * spinner entry or a check box in its third state, and stays out of the change set. Build the
 * dialog through create, so that dismissing it drops the layout view reference.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenlerel.customUi.CheckBoxGroup;
import com.fenlerel.customUi.ColorButton;
import com.fenlerel.customUi.SimpleColorSelector;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.EmptyFirstItemAdapter;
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
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPickerFormats;

/**
 * The dialog is its own listener for the alert buttons, for dismissal, for clicks on check boxes,
 * color buttons and the highlight selector, and for spinner selections. Every control change
 * therefore ends in onClick(View), which updates the matching properties and refreshes the
 * preview.
 */
class FontDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener {

    /**
     * Each group gathers the check boxes that together encode one property value: strike and
     * double strike, superscript and subscript, outline/emboss/engrave, and all caps with small
     * caps. The boxes are added in the matching init method.
     */
    private CheckBoxGroup strikeGroup;
    private CheckBoxGroup scriptGroup;
    private CheckBoxGroup effectGroup;
    private CheckBoxGroup capsGroup;
    private DocumentModel document;
    /**
     * Snapshot of the incoming values. Only the constructor writes it; applyChanges reads it as
     * the baseline for detecting changes.
     */
    private HashMapElementProperties originalProperties;
    /**
     * Working map that the controls edit. It is also the object handed to FontPreview, so the
     * preview reflects every update. It is written by updateProperties, the picker listeners and
     * initCapsBoxes.
     */
    private HashMapElementProperties currentProperties;
    /**
     * Receives the finished change set through applySpanProperties; it is set to null once the
     * dialog is dismissed.
     */
    private BaseLayoutView listener;
    /**
     * Span keys that the dialog's controls edit. The extra font-name slots and BACKGROUND_TYPE
     * that applyChanges also writes are not listed here.
     */
    static final int[] propertyKeys = {
        SpanProperties.FONT_NAME, SpanProperties.FONT_SIZE, SpanProperties.BOLD, SpanProperties.ITALIC, SpanProperties.UNDERLINE, SpanProperties.STRIKETHROUGH, SpanProperties.VERTICAL_ALIGNMENT, SpanProperties.FONT_COLOR, SpanProperties.BACKGROUND_COLOR, SpanProperties.UNDERLINE_COLOR, SpanProperties.TEXT_EFFECT, SpanProperties.HIGHLIGHT, SpanProperties.ALL_CAPS, SpanProperties.SMALL_CAPS, SpanProperties.FONT_SCALE, SpanProperties.CHARACTER_SPACING
    };
    /**
     * Labels parallel to pointSizeValues, in points. Index 0 is the empty label standing for "no
     * size set"; the stored FONT_SIZE property is in half-points.
     */
    public static final String[] pointSizeLabels = {
        "", "4", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "36", "48", "72"
    };
    /**
     * Point values matching pointSizeLabels index for index. The 0 at index 0 is never chosen by
     * pointSizeIndex's search, which starts at 1.
     */
    public static final int[] pointSizeValues = {
        0, 4, 6, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 36, 48, 72
    };

    /**
     * Fills the working map from the caller's properties, then copies that map into the snapshot,
     * so both start with equal contents. The asserts only fire when the JVM runs with assertions
     * enabled.
     */
    protected FontDialog(Context context, DocumentModel documentModel, BaseLayoutView layoutView, ElementProperties properties)
    {
        super(context);
        strikeGroup = new CheckBoxGroup();
        scriptGroup = new CheckBoxGroup();
        effectGroup = new CheckBoxGroup();
        capsGroup = new CheckBoxGroup();
        assert properties != null;
        assert layoutView != null;
        assert documentModel != null;
        document = documentModel;
        originalProperties = new HashMapElementProperties();
        currentProperties = new HashMapElementProperties();
        properties.copyTo(currentProperties);
        currentProperties.copyTo(originalProperties);
        listener = layoutView;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        Context context = getContext();
        // The layout is inflated without a root because AlertDialog places it inside its own
        // container through setView.
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.font_dialog, null);
        // The view and both buttons must be set before super.onCreate, because that call builds
        // the alert layout from them. Button -1 carries the ok label and is the only one
        // onClick(DialogInterface, int) acts on; -2 (cancel) just closes the dialog.
        setView(view);
        setButton(-1, context.getString(AppResources.StringIds.ok), this);
        setButton(-2, context.getString(AppResources.StringIds.cancel), this);
        super.onCreate(bundle);
        getWindow().setFlags(1, 1);
        // hide the first child of the nearest enclosing LinearLayout
        ViewParent parent = view.getParent();
        // Climbs parents until a LinearLayout is found. If the chain ends without one, or that
        // layout has no children, nothing is hidden.
        while (parent != null && !(parent instanceof LinearLayout))
            parent = parent.getParent();
        if (parent != null)
        {
            View firstChild = ((LinearLayout)parent).getChildAt(0);
            if (firstChild != null)
                firstChild.setVisibility(8);
        }
    }

    @Override
    protected void onStart()
    {
        // Rebuilds every control from currentProperties each time the dialog starts. The preview
        // goes first so it already holds the working map when the listeners installed by later
        // steps call refreshPreview. initUnderlineColor reads FONT_COLOR from the map, not from
        // the font color button, so its position relative to initFontColor does not matter.
        initPreview();
        initFontNameSpinner();
        initFontSizeSpinner();
        initFontStyleSpinner();
        initUnderlineSpinner();
        initUnderlineColor();
        initStrikeBoxes();
        initScriptBoxes();
        initEffectBoxes();
        initCapsBoxes();
        initFontColor();
        initBackColor();
        initHighlight();
        initSpacingPickers();
    }

    private void initSpacingPickers()
    {
        // An unset scale falls back to the document-wide default so the picker always shows a
        // number. Any change writes an explicit value, which applyChanges then counts as changed,
        // because the original either lacked it or differs. Example: scale unset, user picks 120,
        // so FONT_SCALE becomes 120 and is sent.
        IntProperty scaleProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.FONT_SCALE);
        if (scaleProperty == null)
            scaleProperty = (IntProperty)SpanProperties.defaultSpanProperties.getPropertyIfSet(SpanProperties.FONT_SCALE);
        NumberPicker scalePicker = (NumberPicker)findViewById(AppResources.IdRes.font_scale);
        scalePicker.setFormatter(NumberPicker.DEFAULT_FORMATTER);
        scalePicker.setChanger(NumberPicker.DEFAULT_CHANGER);
        // Allowed scale values are 1 to 600; a value outside this range is not offered by the
        // picker.
        scalePicker.setRange(1, 600);
        scalePicker.setCurrent(scaleProperty.getValue());
        scalePicker.setOnChangeListener(new NumberPicker.OnChangeListener() {

            public void onChanged(NumberPicker picker, int oldValue, boolean oldFlag, int newValue, boolean newFlag)
            {
                // Pickers bypass updateProperties and write straight into the working map, so
                // updateProperties(null) never overwrites or clears these two keys.
                currentProperties.putProperty(SpanProperties.FONT_SCALE, IntProperty.create(newValue));
                refreshPreview();
            }
        });
        IntProperty spacingProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.CHARACTER_SPACING);
        if (spacingProperty == null)
            spacingProperty = (IntProperty)SpanProperties.defaultSpanProperties.getPropertyIfSet(SpanProperties.CHARACTER_SPACING);
        NumberPicker spacingPicker = (NumberPicker)findViewById(AppResources.IdRes.font_spacing_val);
        spacingPicker.setFormatter(NumberPickerFormats.createFormatter(4, getContext()));
        spacingPicker.setChanger(NumberPickerFormats.createChanger(4));
        // The range is symmetric around zero, so negative spacing values can be chosen as well as
        // positive ones.
        spacingPicker.setRange(-31680, 31680);
        spacingPicker.setCurrent(spacingProperty.getValue());
        spacingPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {

            public void onChanged(NumberPicker picker, int oldValue, boolean oldFlag, int newValue, boolean newFlag)
            {
                currentProperties.putProperty(SpanProperties.CHARACTER_SPACING, IntProperty.create(newValue));
                refreshPreview();
            }
        });
    }

    private void initFontNameSpinner()
    {
        // The list starts with an empty entry meaning "no font set", so document font i sits at
        // position i + 1. The stored font index is turned back into a name and matched by exact
        // string comparison; with no match the selection stays 0. Example: names {"Arial",
        // "Times"} with the stored index resolving to "Times" gives items {"", "Arial", "Times"}
        // and selection 2.
        int selection = 0;
        String fontNames[] = document.getFontNames();
        int count = fontNames.length;
        String items[] = new String[count + 1];
        items[0] = "";
        for (int i = 0; i < count; i++)
            items[i + 1] = fontNames[i];

        IntProperty fontProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.FONT_NAME);
        if (fontProperty != null)
        {
            String fontName = document.getFontName(fontProperty.getValue());
            for (int i = 0; i < items.length; i++)
                if (items[i].compareTo(fontName) == 0)
                {
                    selection = i;
                    break;
                }
        }
        fillSpinner(getFontNameSpinner(), selection, items);
    }

    // font sizes are stored in half-points
    public static int pointSizeIndex(int i)
    {
        // The half-point value is halved with integer division, then the first entry from index 1
        // onward whose point value is at least that big is returned; past the end the result is 0,
        // the empty entry. Example: 24 gives 12, so index 7; 21 gives 10, so index 5 (the "10"
        // entry); 15 gives 7, so index 3 ("8"); 150 gives 75, beyond 72, so 0; 0 gives index 1
        // ("4").
        i /= 2;
        int length = pointSizeValues.length;
        int index = 1;
        do
        {
            if (index >= length || pointSizeValues[index] >= i)
                return index < length ? index : 0;
            index++;
        } while (true);
    }

    private void initFontSizeSpinner()
    {
        // Selection 0 (the empty label) is kept when FONT_SIZE is unset.
        int selection = 0;
        IntProperty sizeProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.FONT_SIZE);
        if (sizeProperty != null)
            selection = pointSizeIndex(sizeProperty.getValue());
        fillSpinner(getFontSizeSpinner(), selection, pointSizeLabels);
    }

    /**
     * Builds an adapter over the given strings. When a value is known the adapter is wrapped in
     * EmptyFirstItemAdapter and the position shifted down by one; otherwise the plain adapter is
     * used at position 0, the empty entry. updateProperties reads the chosen string back from
     * getSelectedItem.
     */
    private void fillSpinner(Spinner spinner, int selection, String items[])
    {
        ArrayAdapter arrayadapter = new ArrayAdapter(getContext(), 0x1090008, items);
        arrayadapter.setDropDownViewResource(0x1090009);
        if (selection != 0)
        {
            spinner.setAdapter(new EmptyFirstItemAdapter(arrayadapter));
            spinner.setSelection(selection - 1);
        } else
        {
            spinner.setAdapter(arrayadapter);
            spinner.setSelection(selection);
        }
        // The dialog handles this spinner's selections, which reach updateProperties through
        // onItemSelected and onClick.
        spinner.setOnItemSelectedListener(this);
        spinner.invalidate();
    }

    private void initFontStyleSpinner()
    {
        BooleanProperty boldProperty = (BooleanProperty)currentProperties.getPropertyIfSet(SpanProperties.BOLD);
        BooleanProperty italicProperty = (BooleanProperty)currentProperties.getPropertyIfSet(SpanProperties.ITALIC);
        // Spinner positions encode bold and italic together: 1 neither, 2 italic only, 3 bold
        // only, 4 both. Position 0 is used whenever either property is unset, because a single
        // position cannot show one known and one unknown flag. updateProperties reads the same
        // numbering back from the item id.
        int selection;
        if (boldProperty != null && italicProperty != null)
        {
            boolean bold = boldProperty.getValue();
            boolean italic = italicProperty.getValue();
            if (bold)
                selection = italic ? 4 : 3;
            else
                selection = italic ? 2 : 1;
        } else
        {
            selection = 0;
        }
        selectSpinnerItem(getFontStyleSpinner(), selection);
    }

    private void initUnderlineSpinner()
    {
        Spinner spinner = getUnderlineSpinner();
        IntProperty underlineProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.UNDERLINE);
        int selection;
        if (underlineProperty != null)
        {
            // Position 0 is reserved for "unset", so underline value n is shown at n + 1. A value
            // with no matching entry falls back to 0. Example: value 0 gives position 1; with five
            // entries, value 7 gives 8, which is at least 5, so 0.
            selection = underlineProperty.getValue() + 1;
            if (selection >= spinner.getAdapter().getCount())
                selection = 0;
        } else
        {
            selection = 0;
        }
        selectSpinnerItem(spinner, selection);
    }

    private void selectSpinnerItem(Spinner spinner, int selection)
    {
        // Works like fillSpinner but keeps the adapter the layout already supplied, wrapping it
        // only when a non-empty position is to be shown.
        if (selection != 0)
        {
            spinner.setAdapter(new EmptyFirstItemAdapter(spinner.getAdapter()));
            spinner.setSelection(selection - 1);
        } else
        {
            spinner.setSelection(selection);
        }
        spinner.setOnItemSelectedListener(this);
        spinner.invalidate();
    }

    private void initStrikeBoxes()
    {
        ThreeStateCheckBox strikeBox = getStrikeBox();
        ThreeStateCheckBox doubleStrikeBox = getDoubleStrikeBox();
        // Box states: 0 off, 1 on, 2 third state. Stored value 1 means single strike and 2 double;
        // any other value shows both off. When the value is known the third state is disallowed,
        // so the boxes toggle only between off and on. When it is unset both boxes start in the
        // third state.
        IntProperty strikeProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.STRIKETHROUGH);
        if (strikeProperty != null)
        {
            switch (strikeProperty.getValue())
            {
            default:
                strikeBox.setState(0);
                doubleStrikeBox.setState(0);
                break;

            case 1:
                strikeBox.setState(1);
                doubleStrikeBox.setState(0);
                break;

            case 2:
                strikeBox.setState(0);
                doubleStrikeBox.setState(1);
                break;
            }
            strikeBox.setThirdStateAllowed(false);
            doubleStrikeBox.setThirdStateAllowed(false);
        } else
        {
            strikeBox.setThirdStateAllowed(true);
            doubleStrikeBox.setThirdStateAllowed(true);
            strikeBox.setState(2);
            doubleStrikeBox.setState(2);
        }
        strikeGroup.add(strikeBox);
        strikeGroup.add(doubleStrikeBox);
        strikeBox.invalidate();
        doubleStrikeBox.invalidate();
        strikeBox.setOnClickListener(this);
        doubleStrikeBox.setOnClickListener(this);
    }

    private void initScriptBoxes()
    {
        ThreeStateCheckBox superscriptBox = getSuperscriptBox();
        ThreeStateCheckBox subscriptBox = getSubscriptBox();
        // Same scheme as the strike boxes, with vertical alignment 1 shown on the superscript box
        // and 2 on the subscript box.
        IntProperty scriptProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.VERTICAL_ALIGNMENT);
        if (scriptProperty != null)
        {
            switch (scriptProperty.getValue())
            {
            default:
                superscriptBox.setState(0);
                subscriptBox.setState(0);
                break;

            case 1:
                superscriptBox.setState(1);
                subscriptBox.setState(0);
                break;

            case 2:
                superscriptBox.setState(0);
                subscriptBox.setState(1);
                break;
            }
            superscriptBox.setThirdStateAllowed(false);
            subscriptBox.setThirdStateAllowed(false);
        } else
        {
            superscriptBox.setThirdStateAllowed(true);
            subscriptBox.setThirdStateAllowed(true);
            superscriptBox.setState(2);
            subscriptBox.setState(2);
        }
        scriptGroup.add(superscriptBox);
        scriptGroup.add(subscriptBox);
        superscriptBox.invalidate();
        subscriptBox.invalidate();
        superscriptBox.setOnClickListener(this);
        subscriptBox.setOnClickListener(this);
    }

    private void initEffectBoxes()
    {
        ThreeStateCheckBox outlineBox = getOutlineBox();
        ThreeStateCheckBox embossBox = getEmbossBox();
        ThreeStateCheckBox engraveBox = getEngraveBox();
        // Effect value 4 checks outline, 2 emboss and 3 engrave. Every other value, 1 included,
        // shows all three off. An unset effect puts all three in the third state.
        IntProperty effectProperty = (IntProperty)currentProperties.getPropertyIfSet(SpanProperties.TEXT_EFFECT);
        if (effectProperty != null)
        {
            switch (effectProperty.getValue())
            {
            default:
                outlineBox.setState(0);
                embossBox.setState(0);
                engraveBox.setState(0);
                break;

            case 2:
                outlineBox.setState(0);
                embossBox.setState(1);
                engraveBox.setState(0);
                break;

            case 3:
                outlineBox.setState(0);
                embossBox.setState(0);
                engraveBox.setState(1);
                break;

            case 4:
                outlineBox.setState(1);
                embossBox.setState(0);
                engraveBox.setState(0);
                break;
            }
            outlineBox.setThirdStateAllowed(false);
            embossBox.setThirdStateAllowed(false);
            engraveBox.setThirdStateAllowed(false);
        } else
        {
            outlineBox.setThirdStateAllowed(true);
            embossBox.setThirdStateAllowed(true);
            engraveBox.setThirdStateAllowed(true);
            outlineBox.setState(2);
            embossBox.setState(2);
            engraveBox.setState(2);
        }
        effectGroup.add(outlineBox);
        effectGroup.add(embossBox);
        effectGroup.add(engraveBox);
        outlineBox.invalidate();
        embossBox.invalidate();
        engraveBox.invalidate();
        outlineBox.setOnClickListener(this);
        embossBox.setOnClickListener(this);
        engraveBox.setOnClickListener(this);
    }

    private void initCapsBoxes()
    {
        ThreeStateCheckBox smallCapsBox = getSmallCapsBox();
        ThreeStateCheckBox allCapsBox = getAllCapsBox();
        BooleanProperty smallCapsProperty = (BooleanProperty)currentProperties.getPropertyIfSet(SpanProperties.SMALL_CAPS);
        BooleanProperty allCapsProperty = (BooleanProperty)currentProperties.getPropertyIfSet(SpanProperties.ALL_CAPS);
        // small caps and all caps together are treated as undefined
        if (smallCapsProperty != null && allCapsProperty != null && smallCapsProperty.getValue() && allCapsProperty.getValue())
        {
            // Both keys are removed from the working map as well as nulled locally, so an
            // untouched dialog leaves both out of the change set: isChanged ignores unset
            // properties.
            currentProperties.removeProperty(SpanProperties.SMALL_CAPS);
            currentProperties.removeProperty(SpanProperties.ALL_CAPS);
            allCapsProperty = null;
            smallCapsProperty = null;
        }
        if (smallCapsProperty == null && allCapsProperty == null)
        {
            allCapsBox.setThirdStateAllowed(true);
            smallCapsBox.setThirdStateAllowed(true);
            allCapsBox.setState(2);
            smallCapsBox.setState(2);
        } else
        if (smallCapsProperty == null)
        {
            if (allCapsProperty.getValue())
                allCapsBox.setState(1);
            else
                allCapsBox.setState(0);
            smallCapsBox.setState(0);
        } else
        {
            if (smallCapsProperty.getValue())
                smallCapsBox.setState(1);
            else
                smallCapsBox.setState(0);
            if (allCapsProperty != null && allCapsProperty.getValue())
                allCapsBox.setState(1);
            else
                allCapsBox.setState(0);
        }
        capsGroup.add(allCapsBox);
        capsGroup.add(smallCapsBox);
        allCapsBox.invalidate();
        smallCapsBox.invalidate();
        allCapsBox.setOnClickListener(this);
        smallCapsBox.setOnClickListener(this);
    }

    private void initFontColor()
    {
        ColorButton colorButton = getFontColorView();
        ColorProperty colorproperty = (ColorProperty)currentProperties.getPropertyIfSet(SpanProperties.FONT_COLOR);
        int color;
        // An unset font color is shown as opaque black (ARGB 0xff000000).
        if (colorproperty != null)
            color = colorproperty.getColor();
        else
            color = 0xff000000;
        colorButton.setColor(color);
        colorButton.setOnClickListener(this);
        colorButton.invalidate();
    }

    private void initBackColor()
    {
        ColorButton colorButton = getBackColorView();
        ColorProperty colorproperty = (ColorProperty)currentProperties.getPropertyIfSet(SpanProperties.BACKGROUND_COLOR);
        int color;
        // An unset background is shown as opaque white.
        if (colorproperty != null)
            color = colorproperty.getColor();
        else
            color = 0xffffffff;
        colorButton.setColor(color);
        colorButton.setOnClickListener(this);
        colorButton.invalidate();
    }

    private void initHighlight()
    {
        SimpleColorSelector selector = getHighlightSelector();
        HighlightProperty highlightproperty = (HighlightProperty)currentProperties.getPropertyIfSet(SpanProperties.HIGHLIGHT);
        // The selector gets -1 without a color both when no highlight is set and when the stored
        // highlight index is 0. Any other index passes the highlight's color with hasColor true.
        int color = -1;
        boolean hasColor = false;
        if (highlightproperty != null)
            if (highlightproperty.getIndex() == 0)
            {
                color = -1;
            } else
            {
                color = highlightproperty.getHighlightColor();
                hasColor = true;
            }
        selector.setSelectedColor(color, hasColor);
        selector.setOnClickListener(this);
        selector.invalidate();
    }

    private void initUnderlineColor()
    {
        ColorButton colorButton = getUnderlineColorView();
        ColorProperty underlineColor = (ColorProperty)currentProperties.getPropertyIfSet(SpanProperties.UNDERLINE_COLOR);
        int color;
        // Fallback chain: the underline color itself, then the font color, then opaque black. The
        // button matches the text color when no separate underline color exists.
        if (underlineColor != null)
        {
            color = underlineColor.getColor();
        } else
        {
            ColorProperty fontColor = (ColorProperty)currentProperties.getPropertyIfSet(SpanProperties.FONT_COLOR);
            if (fontColor != null)
                color = fontColor.getColor();
            else
                color = 0xff000000;
        }
        colorButton.setColor(color);
        colorButton.setOnClickListener(this);
        colorButton.invalidate();
    }

    private void initPreview()
    {
        Context context = getContext();
        FontPreview fontpreview = getPreview();
        fontpreview.setDocument(document);
        fontpreview.setText(context.getString(AppResources.StringIds.fontDlgPreviewT));
        // The preview keeps a reference to the working map; refreshPreview passes it again and
        // redraws after each change.
        fontpreview.setSpan(currentProperties);
    }

    protected FontPreview getPreview()
    {
        // Every getter looks its control up through findViewById on each call. updateProperties
        // compares the clicked view against these results by identity to choose which properties
        // to rebuild.
        return (FontPreview)findViewById(AppResources.IdRes.font_preview);
    }

    protected Spinner getFontNameSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.font_name);
    }

    protected Spinner getFontSizeSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.font_size);
    }

    protected Spinner getFontStyleSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.font_style);
    }

    protected Spinner getUnderlineSpinner()
    {
        return (Spinner)findViewById(AppResources.IdRes.font_underline);
    }

    protected ThreeStateCheckBox getStrikeBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_strike);
    }

    protected ThreeStateCheckBox getDoubleStrikeBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_doublestrike);
    }

    protected ThreeStateCheckBox getSuperscriptBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_superscript);
    }

    protected ThreeStateCheckBox getSubscriptBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_subscript);
    }

    protected ColorButton getUnderlineColorView()
    {
        return (ColorButton)findViewById(AppResources.IdRes.underline_color);
    }

    protected ColorButton getFontColorView()
    {
        return (ColorButton)findViewById(AppResources.IdRes.font_color);
    }

    protected ColorButton getBackColorView()
    {
        return (ColorButton)findViewById(AppResources.IdRes.font_backcolor);
    }

    protected SimpleColorSelector getHighlightSelector()
    {
        return (SimpleColorSelector)findViewById(AppResources.IdRes.font_hi);
    }

    protected ThreeStateCheckBox getOutlineBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_outline);
    }

    protected ThreeStateCheckBox getEmbossBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_emboss);
    }

    protected ThreeStateCheckBox getEngraveBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_engrave);
    }

    protected ThreeStateCheckBox getSmallCapsBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_smallcaps);
    }

    protected ThreeStateCheckBox getAllCapsBox()
    {
        return (ThreeStateCheckBox)findViewById(AppResources.IdRes.font_allcaps);
    }

    /**
     * Registers the dialog as its own dismiss listener, so onDismiss runs even though the
     * constructor does not set one.
     */
    public static FontDialog create(Context context, DocumentModel documentModel, BaseLayoutView layoutView, ElementProperties properties)
    {
        assert properties != null;
        FontDialog dialog = new FontDialog(context, documentModel, layoutView, properties);
        dialog.setOnDismissListener(dialog);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the ok button (-1) applies changes; cancel leaves the caller's properties untouched
        // because edits only ever went into the working copy.
        if (which == -1)
            applyChanges();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Dropping the layout view reference means applyChanges needs a live listener, so it has
        // to run before dismissal completes.
        listener = null;
    }

    // a null view updates every property from its control
    private void updateProperties(View view)
    {
        // A null view rebuilds every property group from its control; a specific view rebuilds
        // only the group it belongs to. Font names are mapped back to a document index, and a name
        // the document does not know (index below 0) is stored as index 0. The empty entry removes
        // FONT_NAME.
        if (view == null || view == getFontNameSpinner())
        {
            String selectedItem = (String)getFontNameSpinner().getSelectedItem();
            if (selectedItem != null && selectedItem.length() > 0)
            {
                int fontIndex = document.getFontIndex(selectedItem);
                IntProperty fontProperty = IntProperty.create(fontIndex < 0 ? 0 : fontIndex);
                currentProperties.putProperty(SpanProperties.FONT_NAME, fontProperty);
            } else
            {
                currentProperties.removeProperty(SpanProperties.FONT_NAME);
            }
        }
        if (view == null || view == getFontSizeSpinner())
        {
            String selectedItem = (String)getFontSizeSpinner().getSelectedItem();
            if (selectedItem != null && selectedItem.length() > 0)
            {
                // Labels are whole points, so they are doubled into the half-point unit that
                // pointSizeIndex halves. Example: "12" is stored as 24.
                IntProperty sizeProperty = IntProperty.create(Integer.parseInt(selectedItem) * 2);
                currentProperties.putProperty(SpanProperties.FONT_SIZE, sizeProperty);
            } else
            {
                currentProperties.removeProperty(SpanProperties.FONT_SIZE);
            }
        }
        if (view == null || view == getFontStyleSpinner())
        {
            // Uses the same numbering as initFontStyleSpinner: 1 neither, 2 italic, 3 bold, 4
            // both. Any other id, such as the empty entry, removes both properties.
            switch ((int)getFontStyleSpinner().getSelectedItemId())
            {
            default:
                currentProperties.removeProperty(SpanProperties.BOLD);
                currentProperties.removeProperty(SpanProperties.ITALIC);
                break;

            case 1:
                currentProperties.putProperty(SpanProperties.BOLD, BooleanProperty.FALSE);
                currentProperties.putProperty(SpanProperties.ITALIC, BooleanProperty.FALSE);
                break;

            case 2:
                currentProperties.putProperty(SpanProperties.BOLD, BooleanProperty.FALSE);
                currentProperties.putProperty(SpanProperties.ITALIC, BooleanProperty.TRUE);
                break;

            case 3:
                currentProperties.putProperty(SpanProperties.BOLD, BooleanProperty.TRUE);
                currentProperties.putProperty(SpanProperties.ITALIC, BooleanProperty.FALSE);
                break;

            case 4:
                currentProperties.putProperty(SpanProperties.BOLD, BooleanProperty.TRUE);
                currentProperties.putProperty(SpanProperties.ITALIC, BooleanProperty.TRUE);
                break;
            }
        }
        // The underline color button also reaches this branch because UNDERLINE_COLOR is only kept
        // while an underline is chosen. Item id n above 0 stores underline n - 1, mirroring the +
        // 1 in initUnderlineSpinner. Example: id 3 stores 2. Id 0 or below removes both the
        // underline and its color.
        if (view == null || view == getUnderlineSpinner() || view == getUnderlineColorView())
        {
            int underline = (int)getUnderlineSpinner().getSelectedItemId();
            if (underline <= 0)
            {
                currentProperties.removeProperty(SpanProperties.UNDERLINE);
                currentProperties.removeProperty(SpanProperties.UNDERLINE_COLOR);
            } else
            {
                underline--;
                IntProperty underlineProperty = IntProperty.create(underline);
                currentProperties.putProperty(SpanProperties.UNDERLINE, underlineProperty);
                ColorButton colorButton = getUnderlineColorView();
                if (!colorButton.isColorSet())
                {
                    currentProperties.removeProperty(SpanProperties.UNDERLINE_COLOR);
                } else
                {
                    ColorProperty colorProperty = new ColorProperty(colorButton.getColor());
                    currentProperties.putProperty(SpanProperties.UNDERLINE_COLOR, colorProperty);
                }
            }
        }
        if (view == null || view == getStrikeBox() || view == getDoubleStrikeBox())
        {
            // The strike box has priority: on gives 1. Off defers to the double box: on gives 2,
            // off gives 0. A third state in either box removes the property. Example: strike 0 and
            // double 1 give 2; strike 2 removes it whatever the double box shows.
            int state = getStrikeBox().getState();
            IntProperty strikeProperty;
            if (state == 1)
            {
                strikeProperty = IntProperty.create(1);
            } else
            if (state == 0)
            {
                int doubleState = getDoubleStrikeBox().getState();
                if (doubleState == 1)
                    strikeProperty = IntProperty.create(2);
                else
                if (doubleState == 0)
                    strikeProperty = IntProperty.create(0);
                else
                    strikeProperty = null;
            } else
            {
                strikeProperty = null;
            }
            if (strikeProperty != null)
                currentProperties.putProperty(SpanProperties.STRIKETHROUGH, strikeProperty);
            else
                currentProperties.removeProperty(SpanProperties.STRIKETHROUGH);
        }
        if (view == null || view == getSuperscriptBox() || view == getSubscriptBox())
        {
            // Superscript on gives 1. Superscript off defers to the subscript box: on gives 2, off
            // gives 0. A third state removes VERTICAL_ALIGNMENT.
            int state = getSuperscriptBox().getState();
            IntProperty scriptProperty;
            if (state == 1)
            {
                scriptProperty = IntProperty.create(1);
            } else
            if (state == 0)
            {
                int subscriptState = getSubscriptBox().getState();
                if (subscriptState == 1)
                    scriptProperty = IntProperty.create(2);
                else
                if (subscriptState == 0)
                    scriptProperty = IntProperty.create(0);
                else
                    scriptProperty = null;
            } else
            {
                scriptProperty = null;
            }
            if (scriptProperty != null)
                currentProperties.putProperty(SpanProperties.VERTICAL_ALIGNMENT, scriptProperty);
            else
                currentProperties.removeProperty(SpanProperties.VERTICAL_ALIGNMENT);
        }
        if (view == null || view == getOutlineBox() || view == getEmbossBox() || view == getEngraveBox())
        {
            // Checked in the order outline (4), emboss (2), engrave (3); the first box that is on
            // decides. All off gives 0, and a third state met along the way removes the property.
            // Example: outline 0, emboss 0, engrave 1 gives 3.
            int state = getOutlineBox().getState();
            IntProperty effectProperty;
            if (state == 1)
            {
                effectProperty = IntProperty.create(4);
            } else
            if (state == 0)
            {
                int embossState = getEmbossBox().getState();
                if (embossState == 1)
                {
                    effectProperty = IntProperty.create(2);
                } else
                if (embossState == 0)
                {
                    int engraveState = getEngraveBox().getState();
                    if (engraveState == 1)
                        effectProperty = IntProperty.create(3);
                    else
                    if (engraveState == 0)
                        effectProperty = IntProperty.create(0);
                    else
                        effectProperty = null;
                } else
                {
                    effectProperty = null;
                }
            } else
            {
                effectProperty = null;
            }
            if (effectProperty != null)
                currentProperties.putProperty(SpanProperties.TEXT_EFFECT, effectProperty);
            else
                currentProperties.removeProperty(SpanProperties.TEXT_EFFECT);
        }
        if (view == null || view == getSmallCapsBox() || view == getAllCapsBox())
        {
            // Small caps on writes small TRUE and all FALSE. Small off with all caps on writes the
            // reverse, and both off write FALSE twice. A third state in either box leaves both
            // locals null, so both keys are removed.
            int state = getSmallCapsBox().getState();
            BooleanProperty smallCapsProperty = null;
            BooleanProperty allCapsProperty;
            if (state == 1)
            {
                smallCapsProperty = BooleanProperty.TRUE;
                allCapsProperty = BooleanProperty.FALSE;
            } else
            if (state == 0)
            {
                int allCapsState = getAllCapsBox().getState();
                if (allCapsState == 1)
                {
                    smallCapsProperty = BooleanProperty.FALSE;
                    allCapsProperty = BooleanProperty.TRUE;
                } else
                if (allCapsState == 0)
                {
                    smallCapsProperty = BooleanProperty.FALSE;
                    allCapsProperty = BooleanProperty.FALSE;
                } else
                {
                    allCapsProperty = null;
                }
            } else
            {
                allCapsProperty = null;
            }
            if (smallCapsProperty != null)
                currentProperties.putProperty(SpanProperties.SMALL_CAPS, smallCapsProperty);
            else
                currentProperties.removeProperty(SpanProperties.SMALL_CAPS);
            if (allCapsProperty != null)
                currentProperties.putProperty(SpanProperties.ALL_CAPS, allCapsProperty);
            else
                currentProperties.removeProperty(SpanProperties.ALL_CAPS);
        }
        if (view == null || view == getFontColorView())
        {
            ColorButton colorButton = getFontColorView();
            // A button that reports no color removes FONT_COLOR instead of storing a value.
            if (!colorButton.isColorSet())
            {
                currentProperties.removeProperty(SpanProperties.FONT_COLOR);
            } else
            {
                ColorProperty colorProperty = new ColorProperty(colorButton.getColor());
                currentProperties.putProperty(SpanProperties.FONT_COLOR, colorProperty);
            }
        }
        if (view == null || view == getBackColorView())
        {
            ColorButton colorButton = getBackColorView();
            if (!colorButton.isColorSet())
            {
                currentProperties.removeProperty(SpanProperties.BACKGROUND_COLOR);
            } else
            {
                ColorProperty colorProperty = new ColorProperty(colorButton.getColor());
                currentProperties.putProperty(SpanProperties.BACKGROUND_COLOR, colorProperty);
                // A background color is always stored together with BACKGROUND_TYPE 1, here and
                // again in applyChanges.
                currentProperties.putProperty(SpanProperties.BACKGROUND_TYPE, IntProperty.create(1));
            }
        }
        if (view == null || view == getHighlightSelector())
        {
            SimpleColorSelector selector = getHighlightSelector();
            // No selection removes HIGHLIGHT. A selection without a color is stored as index 0,
            // the same case initHighlight shows as color -1 without a color.
            if (!selector.hasSelection())
            {
                currentProperties.removeProperty(SpanProperties.HIGHLIGHT);
            } else
            {
                HighlightProperty highlightProperty;
                if (selector.isColorSelected())
                    highlightProperty = HighlightProperty.fromColor(selector.getColor());
                else
                    highlightProperty = HighlightProperty.fromIndex(0);
                currentProperties.putProperty(SpanProperties.HIGHLIGHT, highlightProperty);
            }
        }
    }

    private void applyChanges()
    {
        // Syncs every control into the working map first, so the result does not depend on which
        // control last fired a click.
        updateProperties(null);
        // The change set collects only keys whose current value is set and differs from the
        // snapshot. A key that is unset in the working map is left out, whatever the original
        // held.
        SpanProperties changes = new SpanProperties();
        Property property = currentProperties.getPropertyIfSet(SpanProperties.FONT_NAME);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.FONT_NAME)))
        {
            // One font choice is written to all four font-name slots, so every script range in the
            // text uses the same font.
            changes.putProperty(SpanProperties.FONT_NAME, property);
            changes.putProperty(SpanProperties.FONT_NAME_HIGH_ANSI, property);
            changes.putProperty(SpanProperties.FONT_NAME_EAST_ASIAN, property);
            changes.putProperty(SpanProperties.FONT_NAME_COMPLEX, property);
        }
        property = currentProperties.getPropertyIfSet(SpanProperties.FONT_SIZE);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.FONT_SIZE)))
            changes.putProperty(SpanProperties.FONT_SIZE, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.ITALIC);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.ITALIC)))
            changes.putProperty(SpanProperties.ITALIC, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.BOLD);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.BOLD)))
            changes.putProperty(SpanProperties.BOLD, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.UNDERLINE);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.UNDERLINE)))
            changes.putProperty(SpanProperties.UNDERLINE, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.UNDERLINE_COLOR);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.UNDERLINE_COLOR)))
            changes.putProperty(SpanProperties.UNDERLINE_COLOR, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.VERTICAL_ALIGNMENT);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.VERTICAL_ALIGNMENT)))
            changes.putProperty(SpanProperties.VERTICAL_ALIGNMENT, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.STRIKETHROUGH);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.STRIKETHROUGH)))
            changes.putProperty(SpanProperties.STRIKETHROUGH, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.TEXT_EFFECT);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.TEXT_EFFECT)))
            changes.putProperty(SpanProperties.TEXT_EFFECT, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.ALL_CAPS);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.ALL_CAPS)))
            changes.putProperty(SpanProperties.ALL_CAPS, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.SMALL_CAPS);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.SMALL_CAPS)))
            changes.putProperty(SpanProperties.SMALL_CAPS, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.FONT_COLOR);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.FONT_COLOR)))
            changes.putProperty(SpanProperties.FONT_COLOR, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.BACKGROUND_COLOR);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.BACKGROUND_COLOR)))
        {
            changes.putProperty(SpanProperties.BACKGROUND_COLOR, property);
            // BACKGROUND_TYPE goes with every background color change, matching what
            // updateProperties writes.
            changes.putProperty(SpanProperties.BACKGROUND_TYPE, IntProperty.create(1));
        }
        property = currentProperties.getPropertyIfSet(SpanProperties.HIGHLIGHT);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.HIGHLIGHT)))
            changes.putProperty(SpanProperties.HIGHLIGHT, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.FONT_SCALE);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.FONT_SCALE)))
            changes.putProperty(SpanProperties.FONT_SCALE, property);
        property = currentProperties.getPropertyIfSet(SpanProperties.CHARACTER_SPACING);
        if (isChanged(property, originalProperties.getPropertyIfSet(SpanProperties.CHARACTER_SPACING)))
            changes.putProperty(SpanProperties.CHARACTER_SPACING, property);
        // A null listener here (after dismissal) would throw; this call runs from the ok button
        // handler.
        listener.applySpanProperties(changes);
    }

    private boolean isChanged(Property property, Property original)
    {
        // True only when the current property is set and either the original is unset or isEqualTo
        // reports a difference. Examples: (set, unset) is true; (set, equal) is false; (unset,
        // anything) is false.
        boolean changed = false;
        if (property != null)
        {
            if (original == null)
                changed = true;
            else
            if (!property.isEqualTo(original))
                changed = true;
        }
        return changed;
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored because updateProperties treats null as "rebuild everything".
        if (view != null)
        {
            updateProperties(view);
            refreshPreview();
        }
    }

    private void refreshPreview()
    {
        // FontPreview is handed the same working map again and redrawn.
        FontPreview fontpreview = getPreview();
        fontpreview.setSpan(currentProperties);
        fontpreview.invalidate();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Passes the spinner itself, not the selected row view, so the identity checks in
        // updateProperties match the spinner getters.
        onClick(parent);
    }

    /**
     * With no selection the working map is left as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
