/*
 * Shows a dialog in which the user picks a line style and color for each border edge: top, bottom,
 * left, right, the two diagonals and the inner horizontal and vertical lines. When the dialog
 * starts, populateSelectors reads each edge's current style code and color from the given format
 * into a LineStyleSelector. The "all" and diagonal selectors get a SelectorListener so that a
 * change to one of them is copied to related selectors. On OK, applyBorders writes the choices
 * back into the same format object and passes it to the callback's onChartSelected; Cancel leaves
 * the format untouched.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.fenlerel.office.R;
import com.fenlerel.office.ui.ColorPickerDialog;
import com.fenlerel.office.ui.LineStyleSelector;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;

/**
 * The dialog is its own button click and dismiss listener, so onClick handles OK and Cancel
 * directly.
 */
public class BorderLineDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener{
	// Pairs of line style item id and border style code
	private final static int[][] lineStyleTable= 
	{
		{R.id.line_none, 0},
		{R.id.line_thin, 1},
		{R.id.line_medium, 2},
		{R.id.line_dashed, 3},
		{R.id.line_hair, 7},
		{R.id.line_thick, 5},
		{R.id.line_double, 6},
		{R.id.line_dotted, 4},
		{R.id.line_medium_dashed, 8},
		{R.id.line_dash_dot, 9},
		{R.id.line_medium_dash_dot, 10},
		{R.id.line_dash_dot_dot, 11},
		{R.id.line_medium_dash_dot_dot, 12},
		{R.id.line_slanted_dash_dot, 13},
	};
    /**
     * Inflated in onCreate and cleared in onDismiss; the selectors are found by id through
     * findViewById.
     */
    View dialogView;
    ExcelChartActionListener callback;
    /**
     * The format is edited in place: applyBorders writes into it and then hands this same object
     * to the callback.
     */
    a_2 borderFormat;
    /**
     * Used only through bmt(), whose result turns color values into RGB when the dialog loads and
     * RGB back into color values when the dialog applies its changes.
     */
    an workbook; 
    
	/**
	 * Keeps the format and sets its flags, hr(true) and the five others false, before the dialog
	 * is shown.
	 */
	public BorderLineDialog(ExcelChartActionListener _callback, Context context, a_2 format, an wb) {
		super(context);
		callback = _callback;
		borderFormat = format;
		borderFormat.hr(true);
		borderFormat.hs(false);
		borderFormat.ho(false);
		borderFormat.hn(false);
		borderFormat.hp(false);
		borderFormat.hq(false);
		workbook = wb;
	}
    /**
     * Every style code goes through toStyleResource to become a selector item id. Every color
     * value goes through dE and i.a to become the int color that the selector takes.
     */
    private void populateSelectors()
    {
        aa stringTable = workbook.bmt();
        getTopSelector().setLineStyle(toStyleResource(al.r(borderFormat)), false);
        i color = stringTable.dE(al.v(borderFormat));
        getTopSelector().setColor(i.a(color), false);
        
        getBottomSelector().setLineStyle(toStyleResource(al.s(borderFormat)), false);
        color = stringTable.dE(al.w(borderFormat));
        getBottomSelector().setColor(i.a(color), false);
        
        getLeftSelector().setLineStyle(toStyleResource(al.t(borderFormat)), false);
        color = stringTable.dE(al.x(borderFormat));
        getLeftSelector().setColor(i.a(color), false);
        
        getRightSelector().setLineStyle(toStyleResource(al.u(borderFormat)), false);
        color = stringTable.dE(al.y(borderFormat));
        getRightSelector().setColor(i.a(color), false);
        
        // Diagonal flags: bit 1 down, bit 2 up
        if ((al.B(borderFormat) & 1) != 0) {
            // The down and up diagonals share one style, z, and one color, A; the flag bits only
            // decide which selector receives them.
            getDiagonalDownSelector().setLineStyle(toStyleResource(al.z(borderFormat)), false);
            color = stringTable.dE(al.A(borderFormat));
            getDiagonalDownSelector().setColor(i.a(color), false);
        }
        if ((al.B(borderFormat) & 2) != 0) {
            getDiagonalUpSelector().setLineStyle(toStyleResource(al.z(borderFormat)), false);
            color = stringTable.dE(al.A(borderFormat));
            getDiagonalUpSelector().setColor(i.a(color), false);
        }
        
        // Inner lines are loaded only when the format reports them; otherwise the selector is
        // disabled, so onColorSelected will not copy "all" changes into it.
        if (borderFormat.bhU()) {
            getInnerHorizontalSelector().setLineStyle(toStyleResource(borderFormat.bhS()), false);
            color = stringTable.dE(borderFormat.bhT());
            getInnerHorizontalSelector().setColor(i.a(color), false);
        } else {
            getInnerHorizontalSelector().setEnabled(false);
        }
        if (borderFormat.bhX()) {
            getInnerVerticalSelector().setLineStyle(toStyleResource(borderFormat.bhV()), false);
            color = stringTable.dE(borderFormat.bhW());
            getInnerVerticalSelector().setColor(i.a(color), false);
        } else {
            getInnerVerticalSelector().setEnabled(false);
        }
    }
    private LineStyleSelector getTopSelector() {
        return (LineStyleSelector) findViewById(R.id.border_top);
    }

    private LineStyleSelector getBottomSelector() {
        return (LineStyleSelector) findViewById(R.id.border_bottom);
    }

    private LineStyleSelector getInnerHorizontalSelector() {
        return (LineStyleSelector) findViewById(R.id.border_inner_horizontal);
    }

    private LineStyleSelector getLeftSelector() {
        return (LineStyleSelector) findViewById(R.id.border_left);
    }

    private LineStyleSelector getRightSelector() {
        return (LineStyleSelector) findViewById(R.id.border_right);
    }

    private LineStyleSelector getInnerVerticalSelector() {
        return (LineStyleSelector) findViewById(R.id.border_inner_vertical);
    }

    private LineStyleSelector getAllSelector() {
        return (LineStyleSelector) findViewById(R.id.border_all);
    }

    private LineStyleSelector getDiagonalDownSelector() {
        return (LineStyleSelector) findViewById(R.id.border_diagonal_down);
    }

    private LineStyleSelector getDiagonalUpSelector() {
        return (LineStyleSelector) findViewById(R.id.border_diagonal_up);
    }

	/**
	 * Linear search from a selector item id to its border style code. For example, R.id.line_hair
	 * gives 7. An unknown id trips the assert, but only when assertions are enabled; otherwise it
	 * falls through and returns 0.
	 */
	private static short toBorderIndex(int style) {
        short index = 0;
        for (int i = 0; i < lineStyleTable.length; ++i) {
            if (lineStyleTable[i][0] == style) {
                index = (short)lineStyleTable[i][1];
                return index;
            }
        }
        assert false;
        return index;
    }
	
    /**
     * Only selectors reporting isSelected are written, so untouched edges keep their loaded
     * values.
     */
    private void applyBorders()
    {
		short lineStyle;
		aa stringTable = workbook.bmt();
		if (getTopSelector().isSelected()) {
			lineStyle = toBorderIndex(getTopSelector().getLineStyle());
			borderFormat.by(lineStyle);
			// A color is written only when the selector reports isPopupShowing and the style is
			// not 0, because style 0 is line_none and has no line to color.
			if (getTopSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getTopSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				// When a looks up the RGB triple and returns null, b is called with the same
				// triple, so bcU always has an object to read the color value from.
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dn(color.bcU());
			}
		}
		if (getBottomSelector().isSelected()) {
			lineStyle = toBorderIndex(getBottomSelector().getLineStyle());
			borderFormat.bz(lineStyle);
			if (getBottomSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getBottomSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.do__2(color.bcU());
			}
		}
		if (getLeftSelector().isSelected()) {
			lineStyle = toBorderIndex(getLeftSelector().getLineStyle());
			borderFormat.bA(lineStyle);
			if (getLeftSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getLeftSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dp(color.bcU());
			}
		}
		if (getRightSelector().isSelected()) {
			lineStyle = toBorderIndex(getRightSelector().getLineStyle());
			borderFormat.bB(lineStyle);
			if (getRightSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getRightSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dq(color.bcU());
			}
		}
		// Both diagonals share one style value, plus a flag in which bit 1 means down and bit 2
		// means up, matching populateSelectors.
		if (getDiagonalDownSelector().isSelected() || getDiagonalUpSelector().isSelected()) {
			short up = 0;
			short down = 0;
			short angle = 0;
			// Trace: up thin (1) and down dashed (3) give angle 3 and lineStyle 3, so when both
			// diagonals are set the down style is stored. Up none and down 1 give angle 1 and
			// lineStyle 1. Both none give angle 0 and lineStyle 0.
			up = toBorderIndex(getDiagonalUpSelector().getLineStyle());
			if (up != 0) {
				angle |= 2;
				lineStyle = up;
				down = toBorderIndex(getDiagonalDownSelector().getLineStyle());
				if (down != 0) {
					angle |= 1;
					lineStyle = down;
				}
			} else {
				lineStyle = down = toBorderIndex(getDiagonalDownSelector().getLineStyle());
				if (down != 0) {
					angle |= 1;
					lineStyle = down;
				}
			}
			borderFormat.b(lineStyle, angle);
			// The diagonal color is taken from the down selector.
			if (getDiagonalDownSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getDiagonalDownSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dr(color.bcU());
			}
		}
		if (getInnerHorizontalSelector().isSelected()) {
			lineStyle = toBorderIndex(getInnerHorizontalSelector().getLineStyle());
			borderFormat.dg(lineStyle);
			if (getInnerHorizontalSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getInnerHorizontalSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dh(color.bcU());
			}
		}
		if (getInnerVerticalSelector().isSelected()) {
			lineStyle = toBorderIndex(getInnerVerticalSelector().getLineStyle());
			borderFormat.di(lineStyle);
			if (getInnerVerticalSelector().isPopupShowing() && lineStyle != 0) {
				byte[] rgb = i.FY(getInnerVerticalSelector().getColor());
				i color = stringTable.a(rgb[0], rgb[1], rgb[2]);
				if (color == null) {
					color = stringTable.b(rgb[0], rgb[1], rgb[2]);
				}
				borderFormat.dj(color.bcU());
			}
		}
		// hr is set to true again before the format goes to the callback, matching the
		// constructor.
		borderFormat.hr(true);
		callback.onChartSelected(borderFormat);		
    }
	 
    /**
     * Registers itself with the selector in its constructor, so onStart can create instances
     * without keeping references to them.
     */
    protected class SelectorListener implements ColorPickerDialog.ColorListener {
        LineStyleSelector selector;

        SelectorListener(LineStyleSelector lineStyleSelector)
        {
            selector = lineStyleSelector;
            selector.setOnStyleSelectedListener(this);
        }

        @Override
        public void onColorSelected(int color) 
        {
            // A change on the "all" selector copies its style to the four outer edges and to the
            // inner lines that are enabled. Its color is copied only when it reports
            // isPopupShowing.
            if (selector == getAllSelector()) {
                getTopSelector().setLineStyle(selector.getLineStyle(), true);
                getBottomSelector().setLineStyle(selector.getLineStyle(), true);
                getLeftSelector().setLineStyle(selector.getLineStyle(), true);
                getRightSelector().setLineStyle(selector.getLineStyle(), true);
                if (selector.isPopupShowing()) {
                    getTopSelector().setColor(selector.getColor(), true);
                    getBottomSelector().setColor(selector.getColor(), true);
                    getLeftSelector().setColor(selector.getColor(), true);
                    getRightSelector().setColor(selector.getColor(), true);
                }
                if (getInnerHorizontalSelector().isEnabled()) {
                    getInnerHorizontalSelector().setLineStyle(selector.getLineStyle(), true);
                    if (selector.isPopupShowing()) {
                        getInnerHorizontalSelector().setColor(selector.getColor(), true);
                    }
                }
                if (getInnerVerticalSelector().isEnabled()) {
                    getInnerVerticalSelector().setLineStyle(selector.getLineStyle(), true);
                    if (selector.isPopupShowing()) {
                        getInnerVerticalSelector().setColor(selector.getColor(), true);
                    }
                }
            } else if (selector == getDiagonalDownSelector()) {
                // A change on the down diagonal is copied to the up diagonal only when both have a
                // real line and the up diagonal is selected. This keeps the two in step, since
                // applyBorders stores one shared style for both.
                if (selector.getLineStyle() != R.id.line_none && getDiagonalUpSelector().isSelected() && getDiagonalUpSelector().getLineStyle() != R.id.line_none) {
                    getDiagonalUpSelector().setLineStyle(selector.getLineStyle(), true);
                    if (selector.isPopupShowing()) {
                        getDiagonalUpSelector().setColor(selector.getColor(), true);
                    }
                }
            } else if (selector == getDiagonalUpSelector()) {
                if (selector.getLineStyle() != R.id.line_none && getDiagonalDownSelector().isSelected() && getDiagonalDownSelector().getLineStyle() != R.id.line_none) {
                    getDiagonalDownSelector().setLineStyle(selector.getLineStyle(), true);
                    if (selector.isPopupShowing()) {
                        getDiagonalDownSelector().setColor(selector.getColor(), true);
                    }
                }
            }
        }
    }
    /**
     * Reverse lookup from a border style code to a selector item id, so 5 gives R.id.line_thick.
     * Codes outside 0 to 13 trip the assert when assertions are enabled and otherwise give
     * R.id.line_none.
     */
    private static int toStyleResource(short style) {
        int resource;
        for (int i = 0; i < lineStyleTable.length; ++i) {
            if (lineStyleTable[i][1] == style) {
                resource = lineStyleTable[i][0];
                return resource;
            }
        }
        assert false;
        resource = R.id.line_none;
        return resource;
    }

    @Override
    public void onClick(DialogInterface dialog, int button)
    {
		// Only the positive button applies changes. The negative button, and any other value,
		// leaves the format as it was.
		switch (button) {
		case DialogInterface.BUTTON_POSITIVE: 
			applyBorders();
			break;
		case DialogInterface.BUTTON_NEGATIVE: break;
		}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        Context context = getContext();
		
		LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.border_line_dialog, null);
        // The view, title and buttons are set before super.onCreate, because AlertDialog builds
        // its content in that call.
        setView(dialogView);
        setTitle(R.string.borders_dialog_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
        super.onCreate(savedInstanceState);
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the inflated view when the dialog closes.
        dialogView = null;
    }
    
    @Override
    protected void onStart() {
        // The listeners are attached before populateSelectors fills in the values, and they are
        // attached again each time the dialog starts.
        new SelectorListener(getAllSelector());
        new SelectorListener(getDiagonalDownSelector());
        new SelectorListener(getDiagonalUpSelector());
        populateSelectors();
    }

}
