/*
 * Edits paragraph alignment, indents, spacing before and after, line spacing and widow control in
 * an AlertDialog seeded from the given ElementProperties. onCreate configures the number pickers,
 * loadValues copies the properties into spinners, pickers and a three-state check box, and
 * fixSpinnerSelection then wraps the adapter of each spinner that already holds a value. While the
 * user edits, listeners keep every spinner in step with its picker, and the line spacing picker
 * switches between point and inch formatting through the pickersInitialized flag. On OK,
 * applyChanges compares each control with the original properties and passes only the differing
 * ones to the PropertiesListener, which is dropped on dismiss.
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.util.SkipFirstItemAdapter;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.widgets.NumberPicker;

public class ParagraphSpacingDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	// alignment, left/right/first-line indent, spacing before/after, line rule, line spacing, widow control
	public static final int[] propertyIds =
	{
		208, 200, 201, 202,
        203, 204, 205,
        206, 207
	};

	/**
	 * The values the dialog opened with; applyChanges compares each control against these and the
	 * shown code never writes to them.
	 */
	protected ElementProperties properties;
	/**
	 * Loaded from resources in onCreate; PointFormatter appends it when showing values and strips
	 * it when parsing.
	 */
	protected String unitSuffix;
	/**
	 * Also loaded in onCreate; AutoPointFormatter shows it for the value -1 and parses it back to
	 * -1.
	 */
	protected String autoText;
	/**
	 * Tracks the line spacing picker's mode: the point setup methods set it true after installing
	 * point formatting, setupInchPicker sets it false after installing inch formatting, and each
	 * method does its full reset only when switching modes, otherwise changing just the range or
	 * nothing.
	 */
	private boolean pickersInitialized;

	public interface PropertiesListener
	{
		public void applyProperties(ElementProperties properties);
	}

	/**
	 * Cleared by onDismiss; applyChanges delivers nothing while it is null.
	 */
	private PropertiesListener listener;

    protected ParagraphSpacingDialog(Context context, ElementProperties properties, PropertiesListener listener)
    {
        super(context);
        this.properties = properties;
        this.listener = listener;
    }

	private void applyChanges()
	{
		if (listener != null)
		{
			// Created lazily by the first differing value, so the listener is called only when
			// something changed and receives only the changed properties.
			ParagraphProperties pp = null;

			// look if alignment spinner changed value
			Spinner alignSpinner = (Spinner)findViewById(AppViewIds.alignmentSpinner);
			// Item id 0 means no alignment was chosen and leaves the property untouched; otherwise
			// the id minus one is the stored value, e.g. id 3 gives 2.
			int alignment = (int)alignSpinner.getSelectedItemId();
			
			if (alignment > 0)
			{
				--alignment;
				
				// The default alignment + 1 can never equal alignment, so an absent property
				// always counts as a change; the later checks use the same idea with dpix + 1,
				// Integer.MAX_VALUE and !wcEnabled.
				if (properties.getIntProperty(208, alignment + 1) != alignment)
				{
					if (pp == null)
					    pp = new ParagraphProperties();
					pp.setProperty(208, IntProperty.create(alignment));
				}
			}

			int sp;
			int dpix = 0;
			Spinner indentSpinner = (Spinner)findViewById(AppViewIds.firstLineIndentSpinner);
			// Selection 0 keeps the property, 1 writes 0, 2 writes the picker value and 3 writes
			// its negation.
			int indentSpinnerSelection = (int)indentSpinner.getSelectedItemId();

			// first-line indent has a dependency with left indent
			if (indentSpinnerSelection > 0)
			{
				if (indentSpinnerSelection > 1)
				{
					// read dpix from picker only if first-line indent is 'by'
					NumberPicker indentPicker = (NumberPicker)findViewById(AppViewIds.firstLineIndentPicker);
					dpix = indentPicker.getValue();
					
					if (indentSpinnerSelection == 3)
					{
						// negative value
						dpix = -dpix;
					}
				}

				sp = properties.getIntProperty(202, dpix + 1);

				if (sp != dpix)
				{
					if (pp == null)
				        pp = new ParagraphProperties();
				    pp.setProperty(202, IntProperty.create(dpix));
				}
			}

            // left indent
            NumberPicker picker = (NumberPicker)findViewById(AppViewIds.leftIndentPicker);

			// Must run after the first-line step because it uses dpix: a hanging indent is added
			// back, undoing the shift loadValues applied, so picker 720 with hanging 360 gives
			// dpix -360 and stores 1080.
			if (!picker.isEmpty())
			{
				sp = picker.getValue();
				
				if (dpix < 0)
					sp -= dpix;

				if (properties.getIntProperty(200, Integer.MAX_VALUE) != sp)
				{
					if (pp == null)
				        pp = new ParagraphProperties();
				    pp.setProperty(200, IntProperty.create(sp));
				}
			}

			// right indent
			pp = applyPicker(pp, 201, AppViewIds.rightIndentPicker);

			// spacing before
			pp = applyPicker(pp, 203, AppViewIds.spacingBeforePicker);

            // spacing after
			pp = applyPicker(pp, 204, AppViewIds.spacingAfterPicker);

            Spinner spacingSpinner = (Spinner)findViewById(AppViewIds.lineSpacingSpinner);
            int spacingSpinnerSelection = (int)spacingSpinner.getSelectedItemId();
            
            if (spacingSpinnerSelection > 0)
			{
                int line = 0;
            
                IntProperty lineRule = null;

                if (spacingSpinnerSelection <= 3)
                {
                	lineRule = IntProperty.create(0);
                    //noinspection PointlessArithmeticExpression
                    if (spacingSpinnerSelection == 1)
						line = 12 * 1 * 20;
                    else if (spacingSpinnerSelection == 2)
						line = 12 * 3 * 10;
                    else // (spacingSpinnerSelection == 3)
						line = 12 * 4 * 10;
                }
                else
                {
                	if (spacingSpinnerSelection == 4)
                	{
	                    lineRule = IntProperty.create(1);
	                    picker = (NumberPicker)findViewById(AppViewIds.lineSpacingPicker);
	                    assert (!picker.isEmpty());
	                    line = picker.getValue();
                	}
	                else if (spacingSpinnerSelection == 5)
	                {
	                	lineRule = IntProperty.create(2);
	                    picker = (NumberPicker)findViewById(AppViewIds.lineSpacingPicker);
						assert (!picker.isEmpty());
						line = picker.getValue();
	                }
					else if (spacingSpinnerSelection == 6)
					{
						lineRule = IntProperty.create(0);
						picker = (NumberPicker)findViewById(AppViewIds.lineSpacingPicker);
						assert (!picker.isEmpty());
						line = picker.getValue();
					}
                }

                IntProperty pr = (IntProperty)properties.getProperty(205);
                int spcLine = properties.getIntProperty(206, -1);

                // Rule and line are written together even when only one differs, so the stored
                // pair always matches the chosen item.
                if (!lineRule.isEqual(pr) || (line != spcLine))
                {
					if (pp == null)
					    pp = new ParagraphProperties();
					pp.setProperty(205, lineRule);
					pp.setProperty(206, IntProperty.create(line));
				}
			}

			// widow control checkbox: 0 unchecked, 1 checked, 2 undefined
			int wcState = ((ThreeStateCheckBox)findViewById(AppViewIds.widowControlCheckBox)).getState();

			// An undefined check box leaves widow control as it is.
			if (wcState != 2)
			{
				boolean wcEnabled = wcState == 1;

				if (properties.getBooleanProperty(207, !wcEnabled) != wcEnabled)
				{
					if (pp == null)
					    pp = new ParagraphProperties();
					pp.setProperty(207, wcEnabled ? BooleanProperty.trueValue : BooleanProperty.falseValue);
				}
			}

			// apply paragraph properties
			if (pp != null)
			    listener.applyProperties(pp);
		}
	}

	/**
	 * Shared step for plain picker-backed properties: an empty picker writes nothing, while a
	 * value that differs from the property, or any value when the property is absent, goes into
	 * pp, which is created if still null and returned for chaining.
	 */
	private ParagraphProperties applyPicker(ParagraphProperties pp, int propertyId, int pickerViewId)
	{
		NumberPicker picker = (NumberPicker)findViewById(pickerViewId);

		if (!picker.isEmpty())
		{
			int value = picker.getValue();

			if (properties.getIntProperty(propertyId, Integer.MAX_VALUE) != value)
			{
				if (pp == null)
				    pp = new ParagraphProperties();
				pp.setProperty(propertyId, IntProperty.create(value));
			}
		}

		return pp;
	}

	public static ParagraphSpacingDialog create(Context context, ElementProperties properties, PropertiesListener listener)
	{
		ParagraphSpacingDialog result = new ParagraphSpacingDialog(context, properties, listener);
		// The dialog listens to its own dismissal so onDismiss can clear the PropertiesListener.
		result.setOnDismissListener(result);
		return result;
	}

	/**
	 * Moves to the next multiple of 20, a whole point in the twentieths the pickers use:
	 * stepUp(250) gives 260 and stepDown(250) gives 240.
	 */
	static class PointStepper implements NumberPicker.Stepper
	{
		@Override
		public int stepUp(int from)
		{
			// Integer division truncates toward zero, so negatives need their own formula:
			// stepUp(-30) gives -20 and stepUp(-20) gives 0, where the positive formula would jump
			// from -30 straight to 0.
			if(from < 0)
				return ((from + 1) / 20) * 20;
			return ((from + 20) / 20) * 20;
		}

		@Override
		public int stepDown(int from)
		{
			// For zero and below, subtracting a full 20 before truncating reaches the next lower
			// multiple: stepDown(0) gives -20 and stepDown(-30) gives -40.
			if(from <= 0)
				return ((from - 20) / 20) * 20;
			return ((from - 1) / 20) * 20;
		}
	}

    /**
     * Same scheme in steps of 120, half of the 240 that InchFormatter shows as 1: stepUp(720)
     * gives 840 and stepDown(720) gives 600; the range set in setupInchPicker starts at 15, so
     * negatives do not arise.
     */
    static class InchStepper implements NumberPicker.Stepper
    {
        @Override
        public int stepUp(int from)
        {
            return ((from + 120) / 120) * 120;
        }

        @Override
        public int stepDown(int from)
        {
            return ((from - 1) / 120) * 120;
        }
    }
	
	/**
	 * Inserts -1, the auto value, just below 0: stepDown(10) gives 0, stepDown(0) gives -1, and
	 * the inherited stepUp(-1) returns to 0.
	 */
	static class AutoPointStepper extends PointStepper
	{
		@Override
		public int stepDown(int from)
		{
			if(from <= 0)
				return -1;
			return super.stepDown(from);
		}
	}

    /**
     * Shows values as multiples of 240 with up to two decimals; parsing truncates toward zero.
     */
    static class InchFormatter implements NumberPicker.ValueFormat
    {
    	@Override
    	public int parse(String text)
        {
			return (int)(Float.parseFloat(text) * 240);
		}

		@Override
		public String toString(int value)
        {
            // value * 5 / 12 equals value * 100 / 240, and the added 6, half of 12, rounds to the
            // nearest hundredth.
            final int hundredths = ((value * 5) + 6) / 12;
            final int inches = hundredths / 100;
            // Turns the remainder into two rounded decimal digits of value/240. Example: 360 gives
            // "1.50", 250 gives "1.04". parse("1.5") gives 360.
            final int fraction = hundredths % 100;

            // Whole multiples drop the decimals: 720 gives "3".
            if(fraction == 0)
                return Integer.toString(inches);
            else if(fraction < 10)
                return (inches + ".0" + fraction);
			else
                return (inches + "." + fraction);
        }
    }

	/**
	 * An inner class because it reads unitSuffix; values are twentieths of a point, shown with two
	 * decimals and the suffix.
	 */
	class PointFormatter implements NumberPicker.ValueFormat
	{

		@Override
		public int parse(String text)
		{
			if(text.endsWith(unitSuffix))
				text = text.substring(0, text.length() - unitSuffix.length());

			// Parsing truncates: "12.57" gives 251, which shows as 12.55.
			return (int)(Float.parseFloat(text) * 20);
		}

		@Override
		public String toString(int value)
		{
			int p = value / 20;
			// m is the remainder in hundredths, since one twentieth is 0.05: 250 gives p 12 and m
			// 50, shown as 12.50.
			int m = (value - (p * 20)) * 5;
			boolean negative = false;

			// Needed when p truncates to 0: -10 gives p 0 and m -50, and only this flag keeps the
			// minus in -0.50; whole negatives such as -240 have m 0 and keep their sign in p.
			if(m < 0)
			{
				negative = true;
				m = -m;
				if(p < 0)
					p = -p;
			}

			String v = negative ? ("-" + p) : ("" + p);

			if(m == 0)
				v += " " + unitSuffix;
			else if(m < 10)
				v = v + ".0" + m +  " " + unitSuffix;
			else
				v = v + "." + m + " " + unitSuffix;

			return v;
		}
	}

	/**
	 * Maps -1 to autoText in both directions, matching text without regard to case; every other
	 * value goes through PointFormatter.
	 */
	class AutoPointFormatter extends PointFormatter
	{
		@Override
		public int parse(String text)
		{
			if(text.equalsIgnoreCase(autoText))
				return -1;
			return super.parse(text);
		}

		@Override
		public String toString(int value)
		{
			if(value == -1)
				return autoText;
			return super.toString(value);
		}
	}

	/**
	 * One instance of each is shared by every picker that uses it.
	 */
	private PointFormatter pointFormatter = new PointFormatter();
	private PointStepper pointStepper = new PointStepper();
	private AutoPointFormatter autoPointFormatter = new AutoPointFormatter();
	private AutoPointStepper autoPointStepper = new AutoPointStepper();
	private InchFormatter inchFormatter = new InchFormatter();
	private InchStepper inchStepper = new InchStepper();

	private void setupMinPointPicker(NumberPicker picker)
	{
		// Entering point mode installs point formatting with a floor of 20 and a start of 240,
		// shown as 12; already in point mode, only the floor changes, so the value survives a
		// switch between items 4 and 5.
		if (!pickersInitialized)
		{
			picker.setFormatter(pointFormatter);
			picker.setStepper(pointStepper);
			picker.setRange(20, 30000);
			picker.setValue(12 * 20);
			pickersInitialized = true;
		}
		else
		{
			picker.setRange(20, 30000);
		}
	}

	private void setupPointPicker(NumberPicker picker)
	{
		// Same as setupMinPointPicker, but the floor is 0.
		if (!pickersInitialized)
		{
			picker.setFormatter(pointFormatter);
			picker.setStepper(pointStepper);
			picker.setRange(0, 30000);
			picker.setValue(12 * 20);
			pickersInitialized = true;
		}
		else
		{
			picker.setRange(0, 30000);
		}
	}

	private void setupInchPicker(NumberPicker picker)
	{
		// Reconfigures only when leaving point mode, resetting the value to 720, shown as 3;
		// callers set pickersInitialized to true first when they need that reset.
		if (pickersInitialized)
		{
			picker.setFormatter(inchFormatter);
			picker.setStepper(inchStepper);
			picker.setRange(15, 24000);
			picker.setValue(3 * 240);
			pickersInitialized = false;
		}
	}

	/**
	 * The range starts at -1 so stepping can reach auto; the picker begins empty until loadValues
	 * fills it.
	 */
	private void setupAutoPicker(int pickerId)
	{
		NumberPicker picker = (NumberPicker)findViewById(pickerId);
		picker.setFormatter(autoPointFormatter);
		picker.setStepper(autoPointStepper);
		picker.setRange(-1, 30000);
		picker.setValue(0);
		picker.setEmpty();
	}

	private void fixSpinnerSelection(int viewId)
	{
		Spinner sp = (Spinner)findViewById(viewId);
		int si = sp.getSelectedItemPosition();

		// A spinner still on item 0 keeps its adapter so the unset entry stays visible; otherwise
		// it gets the wrapping adapter and selects si - 1, the position the same item has under
		// it, matching the offset PickerSpinnerSyncListener uses.
		if (si != 0)
		{
			sp.setAdapter(new SkipFirstItemAdapter(sp.getAdapter()));
			sp.setSelection(si - 1);
		}
	}

    /**
     * Point formatting over a caller-given range, starting empty.
     */
    private void setupRangePicker(int pickerId, int min, int max)
    {
        NumberPicker picker = (NumberPicker)findViewById(pickerId);
        picker.setFormatter(pointFormatter);
        picker.setStepper(pointStepper);
        picker.setRange(min, max);
        picker.setValue(0);
		picker.setEmpty();
    }

	/**
	 * Keeps a spinner in line with its picker: entering a value into an empty picker while the
	 * spinner is on an item that ignores the picker (id at most threshold) selects targetIndex,
	 * and clearing the picker while the spinner is above threshold selects item 0; under
	 * SkipFirstItemAdapter the position is targetIndex - 1, while ids are compared unchanged.
	 */
	class PickerSpinnerSyncListener implements NumberPicker.OnValueChangeListener
	{
		Spinner spinner;
		int threshold;
		int targetIndex;

		PickerSpinnerSyncListener(Spinner spinner, int threshold, int targetIndex)
		{
			this.spinner = spinner;
			this.threshold = threshold;
			this.targetIndex = targetIndex;
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, boolean oldEmpty, int newVal, boolean newEmpty)
		{
			if (oldEmpty && !newEmpty)
			{
				if (spinner.getSelectedItemId() <= threshold)
				{
					// choose not-none
					if (spinner.getAdapter() instanceof SkipFirstItemAdapter)
						spinner.setSelection(targetIndex - 1, true);
					else
						spinner.setSelection(targetIndex, true);
				}
			}
			else if (!oldEmpty && newEmpty)
			{
				if (spinner.getSelectedItemId() > threshold)
				{
					// choose none
					spinner.setSelection(0);
				}
			}
		}
	}
	
	class IndentSpinnerListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			NumberPicker picker = (NumberPicker)findViewById(AppViewIds.firstLineIndentPicker);

			// Items 0 and 1 take no picker value, so it is cleared; otherwise an empty picker gets
			// 700, shown as 35, and in both branches the sync listener's threshold of 1 leaves the
			// spinner unchanged.
			if (id <= 1)
			{
				picker.setEmpty();
			}
			else
			{
				if (picker.isEmpty())
					picker.setValue(35 * 20);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

    class LineSpacingSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            NumberPicker picker = (NumberPicker)findViewById(AppViewIds.lineSpacingPicker);

            // Presets clear the picker but leave it in inch mode; items 4 and 5 switch to point
            // mode with floors 0 and 20; item 6 uses inch mode, and for an empty picker the flag
            // is set first to force the reset to 720.
            if (id <= 3)
            {
            	setupInchPicker(picker);
				picker.setEmpty();
            }
			else if (id == 4)
			{
				setupPointPicker(picker);
			}
			else if (id == 5)
			{
				setupMinPointPicker(picker);
			}
			else if (id == 6)
			{
				if (picker.isEmpty())
					pickersInitialized = true;
				setupInchPicker(picker);
			}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
    
    /**
     * Absent properties leave pickers empty and spinners on item 0; spinner and picker listeners
     * are attached after each control's initial selection.
     */
    protected void loadValues()
    {
    	//1 TWIP = 1/20 points = 1/1440 in inches
        ElementProperties prop = this.properties;
        
		Spinner align = (Spinner)findViewById(AppViewIds.alignmentSpinner);
        IntProperty alignProp = (IntProperty)prop.getProperty(208);
        
        if (alignProp != null)
			align.setSelection(alignProp.getValue() + 1);
        else
        	align.setSelection(0);

		NumberPicker rightPicker = (NumberPicker)findViewById(AppViewIds.rightIndentPicker);
		IntProperty rightProp = (IntProperty)prop.getProperty(201);
		
		if (rightProp != null)
			rightPicker.setValue(rightProp.getValue());
		else
			rightPicker.setEmpty();
		
		Spinner indSpinner = (Spinner)findViewById(AppViewIds.firstLineIndentSpinner);
		NumberPicker indPicker = (NumberPicker)findViewById(AppViewIds.firstLineIndentPicker);
		IntProperty indProp = (IntProperty)prop.getProperty(202);
        int firstLineInd = 0;

        if (indProp != null)
			firstLineInd = indProp.getValue();

        // 0 selects item 1 with an empty picker, a positive value item 2 and a negative one item
        // 3, both pickers showing the magnitude; e.g. -360 shows 360 on item 3.
        if (indProp != null)
		{
			if (firstLineInd == 0)
			{
				indPicker.setEmpty();
				indSpinner.setSelection(1); // picker meaningless
			}
			else if (firstLineInd > 0)
			{
				indPicker.setValue(firstLineInd);
				indSpinner.setSelection(2); // picker applies to: Indented by
				// only a hanging indent shifts the left indent
				firstLineInd = 0;
			}
			else
			{
				indPicker.setValue(-firstLineInd);
				indSpinner.setSelection(3); // picker applies to: Hanging by
			}
		}
		else
		{
			indPicker.setEmpty();
			indSpinner.setSelection(0);
		}
		
		indSpinner.setOnItemSelectedListener(new IndentSpinnerListener());
		indPicker.setOnValueChangeListener(new PickerSpinnerSyncListener(indSpinner, 1, 2));

		NumberPicker leftPicker = (NumberPicker)findViewById(AppViewIds.leftIndentPicker);
        IntProperty leftProp = (IntProperty)prop.getProperty(200);

        // Applies the hanging shift that applyChanges later reverses: stored 1080 with first-line
        // -360 shows 720.
        if (leftProp != null)
            leftPicker.setValue(leftProp.getValue() + firstLineInd);
		else
			leftPicker.setEmpty();

		NumberPicker spaceBeforePicker = (NumberPicker)findViewById(AppViewIds.spacingBeforePicker);
        IntProperty beforeProp = (IntProperty)prop.getProperty(203);

        if (beforeProp != null)
            spaceBeforePicker.setValue(beforeProp.getValue());
		else
			spaceBeforePicker.setEmpty();
		
		NumberPicker spaceAfterPicker = (NumberPicker)findViewById(AppViewIds.spacingAfterPicker);
	    IntProperty afterProp = (IntProperty)prop.getProperty(204);
		
	    if (afterProp != null)
			spaceAfterPicker.setValue(afterProp.getValue());
		else
			spaceAfterPicker.setEmpty();

        Spinner spacingSpinner = (Spinner)findViewById(AppViewIds.lineSpacingSpinner);
		spacingSpinner.setOnItemSelectedListener(new LineSpacingSelectedListener());

        NumberPicker spacingPicker = (NumberPicker)findViewById(AppViewIds.lineSpacingPicker);
        IntProperty spacingRuleProp = (IntProperty)prop.getProperty(205);
        IntProperty spacingProp = (IntProperty)prop.getProperty(206);
        
        // Needs both the rule and the value; otherwise the spinner keeps its current selection and
        // this method does not configure the picker.
        if ((spacingRuleProp != null) && (spacingProp != null))
		{
        	int propValue = spacingProp.getValue();

			switch (spacingRuleProp.getValue())
            {
            case 0:
                pickersInitialized = true; //assume initial values already set
                setupInchPicker(spacingPicker);

				// 240, 360 and 480 map back to presets 1 to 3; any other value selects item 6 with
				// the picker showing it.
				if (propValue == 240)
				{
					spacingSpinner.setSelection(1);
				}
				else if (propValue == 360)
				{
					spacingSpinner.setSelection(2);
				}
				else if (propValue == 480)
				{
					spacingSpinner.setSelection(3);
				}
				else
				{
					spacingSpinner.setSelection(6);
					spacingPicker.setValue(propValue);
				}

                break;
            case 1:
                spacingSpinner.setSelection(4);
                // Clearing the flag forces a full point setup before the value is written,
                // whatever mode the picker was in; the rule 2 case does the same.
                pickersInitialized = false;
                setupPointPicker(spacingPicker);
				spacingPicker.setValue(propValue);
                break;
			case 2:
				spacingSpinner.setSelection(5);
				pickersInitialized = false;
				setupMinPointPicker(spacingPicker);
				spacingPicker.setValue(propValue);
				break;
            }
		}

		// Attached after the initial values; threshold 3 covers the presets and item 6 is the
		// picker-driven choice.
		spacingPicker.setOnValueChangeListener(new PickerSpinnerSyncListener(spacingSpinner, 3, 6));
		
		ThreeStateCheckBox wcCheckBox = (ThreeStateCheckBox)findViewById(AppViewIds.widowControlCheckBox);
		BooleanProperty wcProp = (BooleanProperty)prop.getProperty(207);

		// 0 unchecked, 1 checked, 2 undefined
		if (wcProp != null)
		{
			wcCheckBox.setState(wcProp.getValue() ? 1 : 0);
		}
		else
		{
			wcCheckBox.setState(2);
		}
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only OK applies changes; the cancel button does nothing here beyond closing the dialog.
        if (which == BUTTON1)
            applyChanges();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog = inflater.inflate(AppResources.AppLayouts.paragraphDialog, null);

        // The view and buttons must be set before super.onCreate, which builds the AlertDialog
        // layout from them; the findViewById calls after it depend on that.
        setView(dialog);

        unitSuffix = context.getString(AppStrings.pointsUnit);
        autoText = context.getString(AppStrings.autoSpacing);

        setButton(BUTTON1, context.getString(AppStrings.ok), this);
        setButton(BUTTON2, context.getString(AppStrings.cancel), this);

        super.onCreate(savedInstanceState);

        // Pickers get ranges and formatters before loadValues so the loaded values land in
        // configured pickers.
        setupRangePicker(AppViewIds.leftIndentPicker, -15840, 31680);
		setupRangePicker(AppViewIds.rightIndentPicker, -15840, 31680);
		setupRangePicker(AppViewIds.firstLineIndentPicker, 0, 31680);
        setupAutoPicker(AppViewIds.spacingBeforePicker);
        setupAutoPicker(AppViewIds.spacingAfterPicker);

        // With null properties the controls keep these empty defaults.
        if (properties != null)
            loadValues();

		// hide dialog title
		ViewParent p = dialog.getParent();

		// Hides the first child of the nearest LinearLayout ancestor of the content view, treated
		// as the title area.
		while ((p != null) && !(p instanceof LinearLayout))
			p = p.getParent();

		if (p != null)
		{
			LinearLayout mainContainer = (LinearLayout)p;
			View titleView = mainContainer.getChildAt(0);

			if (titleView != null)
				titleView.setVisibility(View.GONE);
		}

		// Runs last because it depends on the selections made by loadValues.
		fixSpinnerSelection(AppViewIds.alignmentSpinner);
		fixSpinnerSelection(AppViewIds.firstLineIndentSpinner);
		fixSpinnerSelection(AppViewIds.lineSpacingSpinner);
	}

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    	// Once cleared, applyChanges finds no listener and sends nothing.
    	this.listener = null;
    }
}
