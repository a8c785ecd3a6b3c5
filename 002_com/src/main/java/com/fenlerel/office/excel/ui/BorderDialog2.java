/*
 * Shows an edit dialog for the four cell borders, where each side has an on/off toggle, a colour
 * selector and a style spinner, plus a box row whose controls drive all four sides at once. The
 * constructor stores the committer and a new border object built from the given one. onCreate
 * installs the layout and buttons, and onStart fills every control from borderInfo.bYC in a fixed
 * order: colours, then styles, then toggles. Inner listeners keep the box row and the side rows in
 * step while the user edits. The positive button writes the controls back into borderInfo.bYC and
 * passes borderInfo to committer.onDxfChanged; the negative button writes nothing.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.office.AppResources;

/**
 * Handles its own OK and Cancel clicks through DialogInterface.OnClickListener, so both dialog
 * buttons are registered with this instance.
 */
public class BorderDialog2
extends AlertDialog
implements DialogInterface.OnClickListener
{
    /**
     * Receives borderInfo when the positive button is pressed, including the case where no side
     * was turned on.
     */
    DxfFormatHandler committer;
    /**
     * The instance built in the constructor; the init methods read it and saveBorders writes into
     * its bYC member, which may stay null until a side is turned on.
     */
    org.apache.poi.hssf.usermodel.f.a borderInfo;


    /**
     * Each getter looks the view up by id on every call instead of caching it, so the views are
     * only found once onCreate has installed the layout, which is why the init methods run from
     * onStart.
     */
    protected BorderToggleButton getBorderBox () {
        return (BorderToggleButton) findViewById (AppResources.IdRes.border_box);
    }
    protected AdvancedColorSelector getBorderBoxColor () {
        return (AdvancedColorSelector) findViewById (AppResources.IdRes.border_box_color);
    }
    protected Spinner getBorderBoxStyle () {
        return (Spinner) findViewById (AppResources.IdRes.border_box_style);
    }
    protected BorderToggleButton getBorderLeft () {
        return (BorderToggleButton) findViewById (AppResources.IdRes.border_left);
    }
    protected AdvancedColorSelector getBorderLeftColor () {
        return (AdvancedColorSelector) findViewById (AppResources.IdRes.border_left_color);
    }
    protected Spinner getBorderLeftStyle () {
        return (Spinner) findViewById (AppResources.IdRes.border_left_style);
    }
    protected BorderToggleButton getBorderRight () {
        return (BorderToggleButton) findViewById (AppResources.IdRes.border_right);
    }
    protected AdvancedColorSelector getBorderRightColor () {
        return (AdvancedColorSelector) findViewById (AppResources.IdRes.border_right_color);
    }
    protected Spinner getBorderRightStyle () {
        return (Spinner) findViewById (AppResources.IdRes.border_right_style);
    }
    protected BorderToggleButton getBorderTop () {
        return (BorderToggleButton) findViewById (AppResources.IdRes.border_top);
    }
    protected AdvancedColorSelector getBorderTopColor () {
        return (AdvancedColorSelector) findViewById (AppResources.IdRes.border_top_color);
    }
    protected Spinner getBorderTopStyle () {
        return (Spinner) findViewById (AppResources.IdRes.border_top_style);
    }
    protected BorderToggleButton getBorderBottom () {
        return (BorderToggleButton) findViewById (AppResources.IdRes.border_bottom);
    }
    protected AdvancedColorSelector getBorderBottomColor () {
        return (AdvancedColorSelector) findViewById (AppResources.IdRes.border_bottom_color);
    }
    protected Spinner getBorderBottomStyle () {
        return (Spinner) findViewById (AppResources.IdRes.border_bottom_style);
    }


    public BorderDialog2 (
            DxfFormatHandler committer,
            Context context,
            org.apache.poi.hssf.usermodel.f.a border)
    {
        super (context);
        this.committer = committer;
        // Edits go to this new instance built from border, and onDxfChanged receives this
        // instance, not the argument.
        this.borderInfo = new org.apache.poi.hssf.usermodel.f.a (border);
    }


    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext ();
        LayoutInflater inflater =
            (LayoutInflater) LayoutInflater.from (context);
        // Inflated without a parent because setView attaches it to the dialog.
        View view = inflater.inflate (AppResources.LayoutIds.format_dxf_border_dialog,
            null);
        setView (view);

        setTitle (AppResources.StringIds.format_cell_border_title);

        // Both buttons use this dialog as their listener, and onClick(DialogInterface, int) tells
        // them apart by the which argument.
        setButton (AlertDialog.BUTTON_POSITIVE, context.getString (AppResources.StringIds.ok), this);
        setButton (AlertDialog.BUTTON_NEGATIVE, context.getString (AppResources.StringIds.cancel), this);

        // setView and setButton come before super.onCreate because AlertDialog builds its content
        // during onCreate from what has been set by then.
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows one shared colour only when all four colour flags fxq, fxr, fxo and fxp are set and
     * the colours bPf, bPh, bPb and bPd are equal. For example, three sides in one colour and the
     * fourth in another fall back to the default value -15395563. It also installs the listener
     * that copies the box colour to the sides.
     */
    private void initBoxColor () {
        AdvancedColorSelector boxColor = getBorderBoxColor ();
        boxColor.setOnClickListener (new ColorSyncListener ());
        if (borderInfo.bYC == null)
            boxColor.setColor (-15395563);
        else {
            boolean allEqual = true;
            allEqual &= borderInfo.bYC.fxq && borderInfo.bYC.fxr &&
                borderInfo.bYC.fxo && borderInfo.bYC.fxp;
            allEqual &= borderInfo.bYC.bPf == borderInfo.bYC.bPh;
            allEqual &= borderInfo.bYC.bPf == borderInfo.bYC.bPb;
            allEqual &= borderInfo.bYC.bPf == borderInfo.bYC.bPd;
            if (allEqual)
                boxColor.setColor (borderInfo.bYC.bPf);
            else
                boxColor.setColor (-15395563);
        }
    }
    /**
     * The left side reads flag fxq and colour bPf. Right, top and bottom below follow the same
     * pattern with fxr/bPh, fxo/bPb and fxp/bPd, and a null bYC or a cleared flag shows the
     * default colour value.
     */
    private void initLeftColor () {
        AdvancedColorSelector leftColor = getBorderLeftColor ();
        if (borderInfo.bYC == null)
            leftColor.setColor (-15395563);
        else if (borderInfo.bYC.fxq)
            leftColor.setColor (borderInfo.bYC.bPf);
        else
            leftColor.setColor (-15395563);
    }
    private void initRightColor () {
        AdvancedColorSelector rightColor = getBorderRightColor ();
        if (borderInfo.bYC == null)
            rightColor.setColor (-15395563);
        else if (borderInfo.bYC.fxr)
            rightColor.setColor (borderInfo.bYC.bPh);
        else
            rightColor.setColor (-15395563);
    }
    private void initTopColor () {
        AdvancedColorSelector topColor = getBorderTopColor ();
        if (borderInfo.bYC == null)
            topColor.setColor (-15395563);
        else if (borderInfo.bYC.fxo)
            topColor.setColor (borderInfo.bYC.bPb);
        else
            topColor.setColor (-15395563);
    }
    private void initBottomColor () {
        AdvancedColorSelector bottomColor = getBorderBottomColor ();
        if (borderInfo.bYC == null)
            bottomColor.setColor (-15395563);
        else if (borderInfo.bYC.fxp)
            bottomColor.setColor (borderInfo.bYC.bPd);
        else
            bottomColor.setColor (-15395563);
    }

    /**
     * Selects a shared style in the box spinner only when all four side flags fxm, fxn, fxk and
     * fxl are set and the styles fxi, fxj, fxg and fxh are equal. Any mismatch, such as three thin
     * sides and one unset, leaves the box at position 0 and its toggle off.
     */
    private void initBoxStyle () {
        BorderToggleButton boxButton = getBorderBox ();
        Spinner boxStyle = getBorderBoxStyle ();
        boxStyle.setOnItemSelectedListener (new SpinnerSyncListener ());
        Context context = getContext ();
        boxStyle.setAdapter ((new BorderStyleAdapter (context)));
        if (borderInfo.bYC == null) {
            boxStyle.setSelection (0);
            boxButton.setUsed (false);
        }
        else {
            boolean allEnabled = true;
            allEnabled &= borderInfo.bYC.fxm &&
                borderInfo.bYC.fxn &&
                borderInfo.bYC.fxk &&
                borderInfo.bYC.fxl;
            boolean allEqual = true;
            allEqual &= borderInfo.bYC.fxi == borderInfo.bYC.fxj;
            allEqual &= borderInfo.bYC.fxi == borderInfo.bYC.fxg;
            allEqual &= borderInfo.bYC.fxi == borderInfo.bYC.fxh;
            if (allEnabled && allEqual) {
                int styleId = borderInfo.bYC.fxi;
                int itemId = toSpinnerIndex (styleId);
                boxStyle.setSelection (itemId);
                // Index 0 counts as unused even when every flag is set. For example, a stored
                // style of 0, or one outside 1..13, maps to position 0 and leaves the toggle off.
                boxButton.setUsed (itemId == 0 ? false : true);
            }
            else {
                boxStyle.setSelection (0);
                boxButton.setUsed (false);
            }
        }
    }
    /**
     * Side spinners get no sync listener. Left reads flag fxm and style fxi, and right, top and
     * bottom below use fxn/fxj, fxk/fxg and fxl/fxh; each call builds its own adapter instance.
     */
    private void initLeftStyle () {
        BorderToggleButton leftButton = getBorderLeft ();
        Spinner leftStyle = getBorderLeftStyle ();
        Context context = getContext ();
        leftStyle.setAdapter ((new BorderStyleAdapter (context)));
        if (borderInfo.bYC == null) {
            leftStyle.setSelection (0);
            leftButton.setUsed (false);
        }
        else if (borderInfo.bYC.fxm) {
            int styleId = borderInfo.bYC.fxi;
            int itemId = toSpinnerIndex (styleId);
            leftStyle.setSelection (itemId);
            // The same zero rule as the box applies, so a set flag with an unmapped style still
            // shows the side as off.
            leftButton.setUsed (itemId == 0 ? false : true);
        }
        else {
            leftStyle.setSelection (0);
            leftButton.setUsed (false);
        }
    }
    private void initRightStyle () {
        BorderToggleButton rightButton = getBorderRight ();
        Spinner rightStyle = getBorderRightStyle ();
        Context context = getContext ();
        rightStyle.setAdapter ((new BorderStyleAdapter (context)));
        if (borderInfo.bYC == null) {
            rightStyle.setSelection (0);
            rightButton.setUsed (false);
        }
        else if (borderInfo.bYC.fxn) {
            int styleId = borderInfo.bYC.fxj;
            int itemId = toSpinnerIndex (styleId);
            rightStyle.setSelection (itemId);
            rightButton.setUsed (itemId == 0 ? false : true);
        }
        else {
            rightStyle.setSelection (0);
            rightButton.setUsed (false);
        }
    }
    private void initTopStyle () {
        BorderToggleButton topButton = getBorderTop ();
        Spinner topStyle = getBorderTopStyle ();
        Context context = getContext ();
        topStyle.setAdapter ((new BorderStyleAdapter (context)));
        if (borderInfo.bYC == null) {
            topStyle.setSelection (0);
            topButton.setUsed (false);
        }
        else if (borderInfo.bYC.fxk) {
            int styleId = borderInfo.bYC.fxg;
            int itemId = toSpinnerIndex (styleId);
            topStyle.setSelection (itemId);
            topButton.setUsed (itemId == 0 ? false : true);
        }
        else {
            topStyle.setSelection (0);
            topButton.setUsed (false);
        }
    }
    private void initBottomStyle () {
        BorderToggleButton bottomButton = getBorderBottom ();
        Spinner bottomStyle = getBorderBottomStyle ();
        Context context = getContext ();
        bottomStyle.setAdapter ((new BorderStyleAdapter (context)));
        if (borderInfo.bYC == null) {
            bottomStyle.setSelection (0);
            bottomButton.setUsed (false);
        }
        else if (borderInfo.bYC.fxl) {
            int styleId = borderInfo.bYC.fxh;
            int itemId = toSpinnerIndex (styleId);
            bottomStyle.setSelection (itemId);
            bottomButton.setUsed (itemId == 0 ? false : true);
        }
        else {
            bottomStyle.setSelection (0);
            bottomButton.setUsed (false);
        }
    }
    /**
     * Runs after the style inits, which already set each toggle's used state from its spinner
     * index. The block at the end can only clear a used toggle whose flag is unset; it never turns
     * one on.
     */
    private void initToggles () {
        BorderToggleButton boxButton = getBorderBox ();
        BorderToggleButton leftButton = getBorderLeft ();
        BorderToggleButton rightButton = getBorderRight ();
        BorderToggleButton topButton = getBorderTop ();
        BorderToggleButton bottomButton = getBorderBottom ();

        View.OnClickListener listener;
        // One BorderToggleListener instance is shared by the four side buttons, and it tells them
        // apart by the clicked view.
        listener = new BoxToggleListener ();
        boxButton.setOnClickListener (listener);
        listener = new BorderToggleListener ();
        leftButton.setOnClickListener (listener);
        rightButton.setOnClickListener (listener);
        topButton.setOnClickListener (listener);
        bottomButton.setOnClickListener (listener);

        // Gives each button a fixed preview: the box button draws all four sides, and each side
        // button draws only its own side, all with style value 2.
        boxButton.setLeftBorder ((short) 2);
        leftButton.setLeftBorder ((short) 2);
        boxButton.setRightBorder ((short) 2);
        rightButton.setRightBorder ((short) 2);
        boxButton.setTopBorder ((short) 2);
        topButton.setTopBorder ((short) 2);
        boxButton.setBottomBorder ((short) 2);
        bottomButton.setBottomBorder ((short) 2);

        // The previews use the same default colour value that the colour selectors fall back to.
        boxButton.setLeftColor (-15395563);
        leftButton.setLeftColor (-15395563);
        boxButton.setRightColor (-15395563);
        rightButton.setRightColor (-15395563);
        boxButton.setTopColor (-15395563);
        topButton.setTopColor (-15395563);
        boxButton.setBottomColor (-15395563);
        bottomButton.setBottomColor (-15395563);

        if (borderInfo.bYC != null) {
            // The box stays on only if all four side flags are set; each side then stays on only
            // if its own flag is set.
            if (boxButton.isUsed ()) {
                boxButton.setUsed (borderInfo.bYC.fxm &&
                    borderInfo.bYC.fxn &&
                    borderInfo.bYC.fxk &&
                    borderInfo.bYC.fxl);
            }
            if (leftButton.isUsed ())
                leftButton.setUsed (borderInfo.bYC.fxm);
            if (rightButton.isUsed ())
                rightButton.setUsed (borderInfo.bYC.fxn);
            if (topButton.isUsed ())
                topButton.setUsed (borderInfo.bYC.fxk);
            if (bottomButton.isUsed ())
                bottomButton.setUsed (borderInfo.bYC.fxl);
        }
    }
    /**
     * Runs the init methods each time the dialog starts, so the controls reflect borderInfo,
     * including values written by an earlier confirm if the dialog is shown again. A throw inside
     * one init skips every init after it and is only printed.
     */
    protected void onStart () {
        super.onStart ();

        try {
            initBoxColor ();
            initLeftColor ();
            initRightColor ();
            initTopColor ();
            initBottomColor ();

            // Colours and styles are independent, but initToggles must come last because it reads
            // the used state that the style inits set.
            initBoxStyle ();
            initLeftStyle ();
            initRightStyle ();
            initTopStyle ();
            initBottomStyle ();

            initToggles ();
        }
        catch (Throwable error) {
            error.printStackTrace ();
        }
    }
    /**
     * Reads only the four side toggles. The box toggle is not read because the listeners keep it
     * equal to all four sides being used, and each side's used state becomes both its style flag
     * and its colour flag.
     */
    private void saveBorders () {
        BorderToggleButton leftButton = getBorderLeft ();
        BorderToggleButton rightButton = getBorderRight ();
        BorderToggleButton topButton = getBorderTop ();
        BorderToggleButton bottomButton = getBorderBottom ();
        boolean bUsed1 = leftButton.isUsed ();
        boolean bUsed2 = rightButton.isUsed ();
        boolean bUsed3 = topButton.isUsed ();
        boolean bUsed4 = bottomButton.isUsed ();
        // With no bYC and no side used, borderInfo is committed unchanged with bYC still null.
        // Otherwise a fresh bYC is created so the writes below have a target.
        if (borderInfo.bYC == null) {
            boolean used = bUsed1 || bUsed2 || bUsed3 || bUsed4;
            if (!used) {
                committer.onDxfChanged (borderInfo);
                return;
            }
            borderInfo.bYC = new org.apache.poi.hssf.usermodel.f.a.b ();
        }

        borderInfo.bYC.fxm = bUsed1;
        // A side's style is written only when that side is used. An unused side keeps whatever
        // style value bYC already held, and only its flag is cleared.
        if (bUsed1) {
            Spinner spinner = getBorderLeftStyle ();
            int itemId = spinner.getSelectedItemPosition ();
            // Spinner positions pass through toPoiStyle, so position 4 is stored as 7, position 7
            // as 4, and position 2 as 2.
            borderInfo.bYC.fxi = toPoiStyle (itemId);
        }
        borderInfo.bYC.fxn = bUsed2;
        if (bUsed2) {
            Spinner spinner = getBorderRightStyle ();
            int itemId = spinner.getSelectedItemPosition ();
            borderInfo.bYC.fxj = toPoiStyle (itemId);
        }
        borderInfo.bYC.fxk = bUsed3;
        if (bUsed3) {
            Spinner spinner = getBorderTopStyle ();
            int itemId = spinner.getSelectedItemPosition ();
            borderInfo.bYC.fxg = toPoiStyle (itemId);
        }
        borderInfo.bYC.fxl = bUsed4;
        if (bUsed4) {
            Spinner spinner = getBorderBottomStyle ();
            int itemId = spinner.getSelectedItemPosition ();
            borderInfo.bYC.fxh = toPoiStyle (itemId);
        }

        // Colours are written for all four sides whether or not they are used, so an unused side
        // still records its selector's colour alongside a cleared colour flag.
        AdvancedColorSelector colorSelector;
        colorSelector = getBorderLeftColor ();
        borderInfo.bYC.fxq = bUsed1;
        borderInfo.bYC.bPf = colorSelector.getColor ();
        colorSelector = getBorderRightColor ();
        borderInfo.bYC.fxr = bUsed2;
        borderInfo.bYC.bPh = colorSelector.getColor ();
        colorSelector = getBorderTopColor ();
        borderInfo.bYC.fxo = bUsed3;
        borderInfo.bYC.bPb = colorSelector.getColor ();
        colorSelector = getBorderBottomColor ();
        borderInfo.bYC.fxp = bUsed4;
        borderInfo.bYC.bPd = colorSelector.getColor ();

        committer.onDxfChanged (borderInfo);
    }
    /**
     * Only the positive button saves; the negative button leaves borderInfo as it was and commits
     * nothing. If saveBorders throws, the throw is dropped, and any fields written before it stay
     * on borderInfo.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case BUTTON_POSITIVE:
            try {
                saveBorders ();
            }
            catch (Throwable ex) {
                ;
            }
            break;

        case BUTTON_NEGATIVE:
            break;
        }
    }

    // maps a stored border style to its position in the style spinner
    public static int toSpinnerIndex (int poiStyle) {
        // Values 1..13 keep their number except 4 and 7, which swap places, so a stored 4 lands on
        // spinner position 7 and a stored 7 on position 4. Any other value, including 0 and
        // negatives, maps to position 0.
        switch (poiStyle) {
        case 1:         return 1;
        case 2:         return 2;
        case 3:         return 3;
        case 4:         return 7;
        case 5:         return 5;
        case 6:         return 6;
        case 7:         return 4;
        case 8:         return 8;
        case 9:         return 9;
        case 10:        return 10;
        case 11:        return 11;
        case 12:        return 12;
        case 13:        return 13;
        }
        return 0;
    }
    // maps a style spinner position back to the stored border style
    public static short toPoiStyle (int index) {
        // This is the exact inverse of toSpinnerIndex on 0..13, so a style survives a load and
        // save round trip, for example 7 to 4 and back to 7. Positions outside 0..13 give 0.
        switch (index) {
        case 1:         return 1;
        case 2:         return 2;
        case 3:         return 3;
        case 4:         return 7;
        case 5:         return 5;
        case 6:         return 6;
        case 7:         return 4;
        case 8:         return 8;
        case 9:         return 9;
        case 10:        return 10;
        case 11:        return 11;
        case 12:        return 12;
        case 13:        return 13;
        }
        return 0;
    }

    /**
     * Attached only to the box colour selector. After a click that leaves a colour selected, it
     * copies that colour into each side selector whose colour differs and skips setColor for sides
     * that already match. If the click ends without a selection, the sides stay as they were.
     */
    class ColorSyncListener implements View.OnClickListener {
        public void onClick (View view) {
            try {
                AdvancedColorSelector color = (AdvancedColorSelector) view;
                if (color.isColorSelected () == false)
                    return;
    
                AdvancedColorSelector leftColor = getBorderLeftColor ();
                AdvancedColorSelector rightColor = getBorderRightColor ();
                AdvancedColorSelector topColor = getBorderTopColor ();
                AdvancedColorSelector bottomColor = getBorderBottomColor ();
    
                int c0 = color.getColor ();
                int c1 = leftColor.getColor ();
                int c2 = rightColor.getColor ();
                int c3 = topColor.getColor ();
                int c4 = bottomColor.getColor ();
    
                if (c0 != c1)
                    leftColor.setColor (c0);
                if (c0 != c2)
                    rightColor.setColor (c0);
                if (c0 != c3)
                    topColor.setColor (c0);
                if (c0 != c4)
                    bottomColor.setColor (c0);
            }
            catch (Throwable error) {
                ;
            }
        }
    }
    /**
     * Attached only to the box spinner; each later selection there is copied to every side spinner
     * whose position differs. Side spinners have no listener, so changing one never feeds back
     * into the box spinner.
     */
    class SpinnerSyncListener implements AdapterView.OnItemSelectedListener {
        /**
         * Starts true so the first callback, which the Spinner delivers for the selection it shows
         * on first layout rather than for a user pick, is dropped. initBoxStyle creates a new
         * listener on every onStart, so the flag is fresh each time.
         */
        boolean skipInitial = true;

        public void onItemSelected (AdapterView<?> parent, View view,
                int position, long id)
        {
            // ignore initial selection of the combo box
            if (skipInitial) {
                skipInitial = false;
                return;
            }

            try {
                Spinner leftSpinner = getBorderLeftStyle ();
                Spinner rightSpinner = getBorderRightStyle ();
                Spinner topSpinner = getBorderTopStyle ();
                Spinner bottomSpinner = getBorderBottomStyle ();
    
                int p1 = leftSpinner.getSelectedItemPosition ();
                int p2 = rightSpinner.getSelectedItemPosition ();
                int p3 = topSpinner.getSelectedItemPosition ();
                int p4 = bottomSpinner.getSelectedItemPosition ();
    
                if (position != p1)
                    leftSpinner.setSelection (position);
                if (position != p2)
                    rightSpinner.setSelection (position);
                if (position != p3)
                    topSpinner.setSelection (position);
                if (position != p4)
                    bottomSpinner.setSelection (position);
            }
            catch (Throwable error) {
                ;
            }
        }

        @Override
        public void onNothingSelected (AdapterView<?> arg0) {
        }
    }
    class BorderToggleListener implements View.OnClickListener {
        public void onClick (View view) {
            try {
                BorderToggleButton toggle = (BorderToggleButton) view;
                BorderToggleButton boxButton = getBorderBox ();
                BorderToggleButton leftButton = getBorderLeft ();
                BorderToggleButton rightButton = getBorderRight ();
                BorderToggleButton topButton = getBorderTop ();
                BorderToggleButton bottomButton = getBorderBottom ();

                // The clicked side flips first, so the check below sees its new state.
                toggle.setUsed (!toggle.isUsed ());
                toggle.invalidate ();
                boolean newValue;
                boolean b1 = leftButton.isUsed ();
                boolean b2 = rightButton.isUsed ();
                boolean b3 = topButton.isUsed ();
                boolean b4 = bottomButton.isUsed ();
                // For example, with left, right and top used and bottom just turned on, all four
                // are true and the box turns on. Turning any one side off then turns the box off
                // again.
                newValue = b1 && b2 && b3 && b4;
                if (newValue != boxButton.isUsed ()) {
                    boxButton.setUsed (newValue);
                    boxButton.invalidate ();
                }
            }
            catch (Throwable error) {
            }
        }
    }
    /**
     * Flips the box button and forces all four sides to its new state. Only the sides that change
     * are invalidated, so turning the box on with two sides already on redraws just the other two.
     */
    class BoxToggleListener implements View.OnClickListener {
        public void onClick (View view) {
            try {
                BorderToggleButton boxButton = (BorderToggleButton) view;
                BorderToggleButton leftButton = getBorderLeft ();
                BorderToggleButton rightButton = getBorderRight ();
                BorderToggleButton topButton = getBorderTop ();
                BorderToggleButton bottomButton = getBorderBottom ();

                boolean newValue = !boxButton.isUsed ();
                boxButton.setUsed (newValue);
                boxButton.invalidate ();

                if (newValue != leftButton.isUsed ()) {
                    leftButton.setUsed (newValue);
                    leftButton.invalidate ();
                }
                if (newValue != rightButton.isUsed ()) {
                    rightButton.setUsed (newValue);
                    rightButton.invalidate ();
                }
                if (newValue != topButton.isUsed ()) {
                    topButton.setUsed (newValue);
                    topButton.invalidate ();
                }
                if (newValue != bottomButton.isUsed ()) {
                    bottomButton.setUsed (newValue);
                    bottomButton.invalidate ();
                }
            }
            catch (Throwable error) {
            }
        }
    }
    /**
     * Has no backing list: getCount and getItem supply 14 entries, positions 0..13, matching the
     * range that toSpinnerIndex and toPoiStyle handle. ArrayAdapter puts each entry's text into
     * the border_style view of the row, and bindStyle then sets that row's preview style.
     */
    static
    class BorderStyleAdapter extends ArrayAdapter {
        public int getCount () {
            // Kept at 14 so every position has a label case in getStyleName and a mapping in
            // toPoiStyle.
            return 14;
        }
        public Object getItem (int position) {
            return getStyleName (position);
        }
        public BorderStyleAdapter (Context context) {
            super (context,
                AppResources.LayoutIds.format_border_style_item,
                AppResources.IdRes.border_style);
        }
        /**
         * Returns a localized label for each position. An unknown position, or a string lookup
         * that throws, yields the empty string set before the switch.
         */
        public String getStyleName (int position) {
            String text = "";
            try {
                Context ctx = getContext ();
                switch (position) {
                case 0:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_none);
                    break;
    
                case 1:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_thin);
                    break;
    
                case 2:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_medium);
                    break;
    
                case 3:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_dashed);
                    break;
    
                case 4:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_dotted);
                    break;
    
                case 5:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_thick);
                    break;
    
                case 6:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_double);
                    break;
    
                case 7:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_hair);
                    break;
    
                case 8:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_medium_dashed);
                    break;
    
                case 9:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_dash_dot);
                    break;
    
                case 10:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_medium_dash_dot);
                    break;
    
                case 11:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_dash_dot_dot);
                    break;
    
                case 12:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_medium_dash_dot_dot);
                    break;
    
                case 13:
                    text = ctx.getString (AppResources.StringIds.excel_border_style_slanted_dash_dot);
                    break;
    
                default:
                    break;
                }
            }
            catch (Throwable error) {
                ;
            }
            return text;
        }
        /**
         * Turns the position back into a stored style with toPoiStyle, so each row previews the
         * value that saving would store; row 4, for example, previews style 7. If the cast or
         * lookup throws, the row is left as the superclass built it.
         */
        private void bindStyle (int position, View view) {
            try {
                BorderStyleTextView iv =
                    (BorderStyleTextView) view.findViewById
                        (AppResources.IdRes.border_style);
                iv.setBorderStyle (toPoiStyle (position));
            }
            catch (Throwable error) { }
        }
        /**
         * Both the dropdown rows and the collapsed spinner view get the preview, so the selected
         * entry shows its style as well as its label.
         */
        public View getDropDownView (int position, View convertView,
                ViewGroup parent)
        {
            View view = super.getDropDownView (position, convertView, parent);
            bindStyle (position, view);
            return view;
        }
        public View getView (int position, View convertView, ViewGroup parent)
        {
            View view = super.getView (position, convertView, parent);
            bindStyle (position, view);
            return view;
        }
    }
}
