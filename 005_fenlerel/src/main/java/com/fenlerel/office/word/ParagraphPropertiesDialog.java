/*
 * Shows a paragraph formatting dialog. It loads an ElementProperties set into spinners, number
 * pickers and a three-state checkbox. On OK it sends a ParagraphApplyListener only the properties
 * that are unset or whose values differ. onCreate configures the pickers, calls loadProperties
 * when properties exist, hides the title and then rewraps the spinner adapters. loadProperties
 * also installs the listeners that keep each spinner and its number picker in step. An empty
 * picker, spinner position 0 and the mixed checkbox state all mean "leave as is". Left indent and
 * a negative first-line value are converted between stored and shown form in both directions.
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
import android.widget.SpinnerAdapter;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.util.EmptyFirstItemAdapter;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPickerFormats;

/**
 * Displays a Paragraph Properties Dialog.
 */
public class ParagraphPropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	// 208 alignment, 200/201 left/right indent, 202 first line, 203/204 space before/after,
	// 205 line spacing rule, 206 line spacing, 207 contextual spacing, 220 right-to-left
	public static final int[] propertyIds =
	{
		208,
		200,
		201,
		202,
		203,
		204,
		205,
		206,
		207, 
		220
	};
	/**
	 * May be null; loadProperties is then skipped, and applyChanges substitutes an empty
	 * ParagraphProperties so every comparison falls back to its default.
	 */
	protected ElementProperties properties;
	private ParagraphApplyListener listener;

	/**
	 * Tracks which format the line-spacing picker holds. True after setAtLeastRange or
	 * setMultipleLineRange have reformatted it; false after setExactRange has.
	 */
	private boolean pickerInitialized;
	
	protected ParagraphPropertiesDialog(Context context, ElementProperties properties, ParagraphApplyListener listener)
	{
		super(context);
		this.properties = properties;
		this.listener = listener;
	}

	public static ParagraphPropertiesDialog create(Context context, ElementProperties properties, ParagraphApplyListener listener)
	{
		ParagraphPropertiesDialog dialog = new ParagraphPropertiesDialog(context, properties, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}

	/**
	 * Does the initialization.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View mainView = inflater.inflate(LayoutIds.paragraph_properties_dialog, null);
		setView(mainView);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(StringIds.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringIds.cancel), this);
		super.onCreate(savedInstanceState);
		
		// Both side indents may go negative, but the first-line picker starts at 0 because the
		// sign comes from the first-line spinner.
		setupIndentPicker(IdRes.left_indent, -720 * 22, 720 * 44);
		setupIndentPicker(IdRes.right_indent, -720 * 22, 720 * 44);
		setupIndentPicker(IdRes.first_line_indent, 0, 720 * 44);
		setupSpacingPicker(IdRes.space_before);
		setupSpacingPicker(IdRes.space_after);
		
		// Runs before fixSpinnerAdapter, so the adapters are rewrapped according to the selections
		// loaded from properties.
		if (properties != null)
			loadProperties();
		
		// remove the title
		ViewParent parent;
		for (parent = mainView.getParent(); parent != null && !(parent instanceof LinearLayout); parent = parent.getParent()) {}
		if (parent != null)
		{
			LinearLayout layout = (LinearLayout) parent;
			View title = layout.getChildAt(0);
			if (title != null)
				title.setVisibility(View.GONE);
		}
		
		// The spinner listeners were installed in loadProperties, so selection changes made here
		// can reach them.
		fixSpinnerAdapter(IdRes.paragraph_align);
		fixSpinnerAdapter(IdRes.first_line_type);
		fixSpinnerAdapter(IdRes.line_spacing_type);
	}
	
	
	private void setupIndentPicker(int id, int minValue, int maxValue)
	{
		NumberPicker picker = (NumberPicker) findViewById(id);
		// Each picker starts empty, so an untouched field is skipped by applyChanges.
		picker.setFormatter(NumberPickerFormats.createFormatter(1, getContext()));
		picker.setChanger(NumberPickerFormats.createChanger(1));
		picker.setRange(minValue, maxValue);
		picker.setCurrent(0);
		picker.setEmpty();
	}
	
	private void setupSpacingPicker(int id)
	{
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setFormatter(NumberPickerFormats.createFormatter(5, getContext()));
		picker.setChanger(NumberPickerFormats.createChanger(5));
		picker.setRange(-1, 30000);
		picker.setCurrent(0);
		picker.setEmpty();
	}
	
	private void setMultipleLineRange(NumberPicker picker)
	{
		// Only the first switch into this mode since an exact-spacing reset changes the format and
		// sets 240. Later calls just adjust the range, so a value typed under the "at least" mode
		// is kept.
		if (!pickerInitialized)
		{
			picker.setFormatter(NumberPickerFormats.createFormatter(4, getContext()));
			picker.setChanger(NumberPickerFormats.createChanger(4));
			picker.setRange(20, 30000);
			picker.setCurrent(240);
			pickerInitialized = true;
		}
		else
		{
			picker.setRange(20, 30000);
		}
	}
	
	private void setAtLeastRange(NumberPicker picker)
	{
		if (pickerInitialized == false)
		{
			picker.setFormatter(NumberPickerFormats.createFormatter(4, getContext()));
			picker.setChanger(NumberPickerFormats.createChanger(4));
			picker.setRange(0, 30000);
			picker.setCurrent(240);
			pickerInitialized = true;
		}
		else
		{
			picker.setRange(0, 30000);
		}
	}
	
	private void setExactRange(NumberPicker picker)
	{
		// Acts only if one of the other two modes changed the format. It restores the exact format
		// with a value of 720 and clears the flag, so the next switch to another mode
		// reinitialises.
		if (pickerInitialized)
		{
			picker.setFormatter(NumberPickerFormats.createFormatter(6, getContext()));
			picker.setChanger(NumberPickerFormats.createChanger(6));
			picker.setRange(15, 24000);
			picker.setCurrent(720);
			pickerInitialized = false;
		}
	}
	
	private void fixSpinnerAdapter(int id)
	{
		Spinner spinner = (Spinner) findViewById(id);
		int selectedItem = spinner.getSelectedItemPosition();
		// Only when something other than position 0 is selected is the adapter wrapped; the
		// selection is then moved one position lower. SpinnerSyncChangeListener checks for this
		// wrapper type to offset its own selections.
		if (selectedItem != 0)
        {
			SpinnerAdapter oldAdapter = spinner.getAdapter();
			EmptyFirstItemAdapter adapter = new EmptyFirstItemAdapter(oldAdapter);
			spinner.setAdapter(adapter);
			selectedItem--;
	        spinner.setSelection(selectedItem);
        }
	}

	/**
	 * Handles the click of the OK button.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// The result of applyChanges is not checked; the dialog closes either way.
		if (which == DialogInterface.BUTTON_POSITIVE)
			applyChanges();
	}

	/**
	 * Applies the modifications to the properties.
	 */
	private void applyChanges()
	{
		if (listener == null)
			return;
		if (properties == null)
			properties = new ParagraphProperties();

		ParagraphProperties changes = null;
		
		Spinner alignSpinner = (Spinner) findViewById(IdRes.paragraph_align);
		// Item id 0 is the empty choice, so id 1 maps to alignment 0. When the paragraph is
		// right-to-left, 0 and 2 are swapped. Example: RTL with id 1 gives index 0, which becomes
		// 2.
		int index = (int) alignSpinner.getSelectedItemId() - 1;
		if (index >= 0)
		{
			// Defaulting to index + 1 makes an unset alignment compare unequal, so it is always
			// written.
			int oldValue = properties.getIntProperty(208, index + 1);
			boolean oldRtl = properties.getBooleanProperty(220, false);
			
			if (oldRtl && index == 0)
				index = 2;
			else if (oldRtl && index == 2)
				index = 0;
			
			if (oldValue != index)
			{
				changes = new ParagraphProperties();
				changes.putProperty(208, IntProperty.create(index));
			}
		}
		
		Spinner firstLineSpinner = (Spinner) findViewById(IdRes.first_line_type);
		// Id 1 means zero, id 2 takes the picker value and id 3 takes it negated. Example: id 3
		// with 360 gives -360.
		int firstLineValue = (int) firstLineSpinner.getSelectedItemId();
		int explicitFirstLine = 0;
		if (firstLineValue > 0)
		{
			if (firstLineValue > 1)
			{
				NumberPicker firstLineIndicPicker = (NumberPicker) findViewById(IdRes.first_line_indent);
				explicitFirstLine = firstLineIndicPicker.getCurrent();
				if (firstLineValue == 3)
					explicitFirstLine = -explicitFirstLine;
			}
			// The +1 default again forces a write when the property is unset.
			int oldValue = properties.getIntProperty(202, explicitFirstLine + 1);
			if (oldValue != explicitFirstLine)
			{
				if (changes == null)
					changes = new ParagraphProperties();
				changes.putProperty(202, IntProperty.create(explicitFirstLine));				
			}
		}
		
		// left indent
		NumberPicker leftIndentPicker = (NumberPicker) findViewById(IdRes.left_indent);
		if (!leftIndentPicker.isEmpty())
		{
			int newLeftIndent = leftIndentPicker.getCurrent();
			// A negative first-line value is added back in magnitude. Example: shown left 720 and
			// first line -360 store left 1080, which reverses the subtraction made in
			// loadProperties.
			if (explicitFirstLine < 0)
				newLeftIndent -= explicitFirstLine;
			// Integer.MAX_VALUE as the default makes an unset indent always count as changed.
			int oldValue = properties.getIntProperty(200, Integer.MAX_VALUE);
			if (oldValue != newLeftIndent)
			{
				// set the property
				if (changes == null)
					changes = new ParagraphProperties();
				changes.putProperty(200, IntProperty.create(newLeftIndent));
			}			
		}
		
		// addIfChanged may create the changes object, so its result must be assigned back.
		changes = (ParagraphProperties) addIfChanged(changes, 201, IdRes.right_indent);
		changes = (ParagraphProperties) addIfChanged(changes, 203, IdRes.space_before);
		changes = (ParagraphProperties) addIfChanged(changes, 204, IdRes.space_after);
		
		Spinner lineSpacingSpinner = (Spinner) findViewById(IdRes.line_spacing_type);
		int lineSpacingIndex = (int) lineSpacingSpinner.getSelectedItemId();
		if (lineSpacingIndex > 0)
		{
			IntProperty lineSpacingType = null;
			int lineSpacingValue = 0;
			// Ids 1 to 3 store rule 0 with fixed values 240, 360 and 480. Id 4 uses rule 1, id 5
			// rule 2, and id 6 rule 0, each with the picker value.
			if (lineSpacingIndex <= 3)
			{
				lineSpacingType = IntProperty.create(0);
				switch (lineSpacingIndex)
				{
					case 1: lineSpacingValue = 240;
					break;
					case 2: lineSpacingValue = 360;
					break;
					default: lineSpacingValue = 480;
				}
			}
			else if (lineSpacingIndex == 4)
			{
				lineSpacingType = IntProperty.create(1);
				NumberPicker minimumLineSpacingPicker = (NumberPicker) findViewById(IdRes.line_spacing_number);
				assert(!minimumLineSpacingPicker.isEmpty());
				lineSpacingValue = minimumLineSpacingPicker.getCurrent();
			}
			else if (lineSpacingIndex == 5)
			{
				lineSpacingType = IntProperty.create(2);
				NumberPicker minimumLineSpacingPicker = (NumberPicker) findViewById(IdRes.line_spacing_number);
				assert(!minimumLineSpacingPicker.isEmpty());
				lineSpacingValue = minimumLineSpacingPicker.getCurrent();
			}
			else if (lineSpacingIndex == 6)
			{
				lineSpacingType = IntProperty.create(0);
				NumberPicker minimumLineSpacingPicker = (NumberPicker) findViewById(IdRes.line_spacing_number);
				assert(!minimumLineSpacingPicker.isEmpty());
				lineSpacingValue = minimumLineSpacingPicker.getCurrent();
			}
			
			// The old type may be null; isEqualTo is called on the new type, and a -1 default
			// value makes an unset spacing differ.
			IntProperty oldLineSpacingType = (IntProperty) properties.getPropertyIfSet(205);
			int oldLineSpacingValue = properties.getIntProperty(206, -1);
			
			if ((!lineSpacingType.isEqualTo(oldLineSpacingType)) || (lineSpacingValue != oldLineSpacingValue))
			{
				if (changes == null)
					changes = new ParagraphProperties();
				// Type and value are always written as a pair, even when only one of them changed.
				changes.putProperty(205, lineSpacingType);
				changes.putProperty(206, IntProperty.create(lineSpacingValue));
			}
						
		}
		
		ThreeStateCheckBox checkbox = (ThreeStateCheckBox) findViewById(IdRes.add_space_for_same_style);
		int cbState = checkbox.getState();
		// state 2 is mixed, 1 is checked
		if (cbState != 2)
		{
			// Defaulting to the opposite of the checkbox makes an unset property always count as
			// changed.
			boolean checked = (cbState == 1);
			boolean oldValue = properties.getBooleanProperty(207, !checked);
			if (oldValue != checked)
			{
				if (changes == null)
					changes = new ParagraphProperties();
				changes.putProperty(207, checked ? BooleanProperty.TRUE : BooleanProperty.FALSE);
			}
		}
		
		// The listener is called only when at least one property changed.
		if (changes != null)
			listener.applyProperties(changes);
	}

	/**
	 * Returns the same changes object, or a newly created one when the first difference is found
	 * here; null stays null when the picker is empty or the value is unchanged.
	 */
	private ParagraphProperties addIfChanged(ParagraphProperties changes, int property, int numberPickerId)
	{
		NumberPicker picker = (NumberPicker) findViewById(numberPickerId);
		if (!picker.isEmpty())
		{
			int newValue = picker.getCurrent();
			// only values that differ from the current ones are added
			int oldValue = properties.getIntProperty(property, Integer.MAX_VALUE);
			if (oldValue != newValue)
			{
				if (changes == null)
					changes = new ParagraphProperties();
				changes.putProperty(property, IntProperty.create(newValue));
			}
		}
		return changes;
	}

	/**
	 * Clears the listener when the dialog is no longer displayed.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		// After dismissal applyChanges returns immediately without reading the controls.
		listener = null;
	}

	class FirstLineSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			NumberPicker picker = (NumberPicker) findViewById(IdRes.first_line_indent);
			// Id 0 means no choice and id 1 means none, so the value is cleared. Any other choice
			// gets 700 if the picker is still empty.
			if (id <= 1)
			{
				picker.setEmpty();
			}
			else
			{
				if (picker.isEmpty())
					picker.setCurrent(700);
			}
		}
		
		public void onNothingSelected(AdapterView<?> parent) { }
	}

	/**
	 * Keeps a spinner consistent with its picker. Typing into an empty picker while the spinner is
	 * at or below threshold selects the fallback item. Clearing the picker while the spinner is
	 * above threshold selects position 0.
	 */
	class SpinnerSyncChangeListener implements NumberPicker.OnChangeListener
	{
		Spinner spinner;
		int threshold;
		int fallback;
		
		SpinnerSyncChangeListener(Spinner spinner, int threshold, int fallback)
		{
			this.spinner = spinner;
			this.threshold = threshold;
			this.fallback = fallback;
		}
		
		public void onChange(NumberPicker picker, int oldVal, boolean oldEmpty, int newVal, boolean newEmpty)
		{
			if (oldEmpty && !newEmpty && spinner.getSelectedItemId() <= threshold)
			{
				// check if we have a dummy item in the spinner
				if (spinner.getAdapter() instanceof EmptyFirstItemAdapter)
					spinner.setSelection(fallback - 1, true);
				else
					spinner.setSelection(fallback, true);
			}
			else if (!oldEmpty && newEmpty && spinner.getSelectedItemId() > threshold)
			{
				spinner.setSelection(0);
			}
		}
	}

	class LineSpacingSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			NumberPicker lineNumberPicker = (NumberPicker) findViewById(IdRes.line_spacing_number);
			
			// Ids 0 to 3 need no typed value, so the picker is reset to exact format and emptied.
			// Id 6 keeps the typed value under the exact format.
			if (id <= 3)
			{
				setExactRange(lineNumberPicker);
				lineNumberPicker.setEmpty();
			}
			else if (id == 4)
			{
				setAtLeastRange(lineNumberPicker);
			}
			else if (id == 5)
			{
				setMultipleLineRange(lineNumberPicker);
			}
			else if (id == 6)
			{
				setExactRange(lineNumberPicker);
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};
	/**
	 * Reads the properties and sets the corresponding values to the controls. 
	 */
	protected void loadProperties()
	{
		ElementProperties properties = this.properties;
		
		// Alignment option
		Spinner paragraphAlign = (Spinner) findViewById(IdRes.paragraph_align);
		// The same 0 and 2 swap as in applyChanges, applied in reverse for right-to-left
		// paragraphs. The alignment value is shifted by one past the empty spinner position.
		IntProperty alignProperty = (IntProperty) properties.getPropertyIfSet(208);
		BooleanProperty rtl = (BooleanProperty) properties.getPropertyIfSet(220);
		// Without the alignment, position 0 (no choice) is shown; a missing direction is left-to-right.
		if (alignProperty == null)
			paragraphAlign.setSelection(0);
		else
		{
			int value = alignProperty.getValue();
			boolean oldRtl = rtl != null && rtl.getValue();
			
			if (oldRtl && value == 0)
				value = 2;
			else if (oldRtl && value == 2)
				value = 0;
			
			paragraphAlign.setSelection(value + 1);
		}
		
		// Right Indent
		NumberPicker rightIndent = (NumberPicker) findViewById(IdRes.right_indent);
		IntProperty rightIndentProperty = (IntProperty) properties.getPropertyIfSet(201);
		if (rightIndentProperty != null)
		{
			rightIndent.setCurrent(rightIndentProperty.getValue());
		}
		else
		{
			rightIndent.setEmpty();
		}

		// Left Indent and First Line must be set at the same time, because values interact.
		Spinner firstLineSpinner = (Spinner) findViewById(IdRes.first_line_type);
		NumberPicker firstLine = (NumberPicker) findViewById(IdRes.first_line_indent);
		
		int firstLineValue;
		IntProperty firstLineProperty = (IntProperty) properties.getPropertyIfSet(202);
		// 0 selects item 1, a positive value item 2, and a negative value item 3 with its
		// magnitude in the picker. Only a negative value survives in firstLineValue, for the left
		// indent below.
		if (firstLineProperty != null)
		{
			firstLineValue = firstLineProperty.getValue();
			if (firstLineValue == 0)
			{
				firstLine.setEmpty();
				firstLineSpinner.setSelection(1);
			}
			else if (firstLineValue > 0)
			{
				firstLine.setCurrent(firstLineValue);
				firstLineSpinner.setSelection(2);
				firstLineValue = 0;
			}
			else // firstLineValue < 0
			{
				firstLine.setCurrent(-firstLineValue);
				firstLineSpinner.setSelection(3);
			}
		}
		else
		{
			firstLine.setEmpty();
			firstLineSpinner.setSelection(0);
			firstLineValue = 0;
		}
		
		// Listeners are installed after the initial selections are made here.
		firstLineSpinner.setOnItemSelectedListener(new FirstLineSelectedListener());
		firstLine.setOnChangeListener(new SpinnerSyncChangeListener(firstLineSpinner, 1, 2));
		
		// Left Indent
		NumberPicker leftIndent = (NumberPicker) findViewById(IdRes.left_indent);
		IntProperty leftIndentProperty = (IntProperty) properties.getPropertyIfSet(200);
		if (leftIndentProperty != null)
		{
			int leftIndentValue = leftIndentProperty.getValue();
							
			// Adding the negative first-line value shows the indent without it. Example: stored
			// left 1080 and first line -360 display 720.
			leftIndent.setCurrent(leftIndentValue + firstLineValue);
		}
		else
		{
			leftIndent.setEmpty();
		}
		
		NumberPicker spaceBefore = (NumberPicker) findViewById(IdRes.space_before);
		IntProperty spaceBeforeProperty = (IntProperty) properties.getPropertyIfSet(203);
		if (spaceBeforeProperty != null)
			spaceBefore.setCurrent(spaceBeforeProperty.getValue());
		else
			spaceBefore.setEmpty();

		
		NumberPicker spaceAfter = (NumberPicker) findViewById(IdRes.space_after);
		IntProperty spaceAfterProperty = (IntProperty) properties.getPropertyIfSet(204);
		if (spaceAfterProperty != null)
			spaceAfter.setCurrent(spaceAfterProperty.getValue());
		else
			spaceAfter.setEmpty();
		
		
		Spinner lineSpacingSpinner = (Spinner) findViewById(IdRes.line_spacing_type);
		lineSpacingSpinner.setOnItemSelectedListener(new LineSpacingSelectedListener());
		
		NumberPicker lineNumberPicker = (NumberPicker) findViewById(IdRes.line_spacing_number);
		IntProperty lineRuleProperty = (IntProperty) properties.getPropertyIfSet(205);
		IntProperty lineSpacingProperty = (IntProperty) properties.getPropertyIfSet(206);
		
		if (lineRuleProperty != null && lineSpacingProperty != null)
		{
			int lineSpacingValue = lineSpacingProperty.getValue();
			int lineRuleValue = lineRuleProperty.getValue();
			switch (lineRuleValue)
			{
				case 0:
					// Setting the flag first makes setExactRange actually reformat the picker.
					// Values other than 240, 360 and 480 go to item 6 with the picker showing the
					// value.
					pickerInitialized = true;
					setExactRange(lineNumberPicker);

					if (lineSpacingValue == 240)
					{
						lineSpacingSpinner.setSelection(1);
					}
					else if (lineSpacingValue == 360)
					{
						lineSpacingSpinner.setSelection(2);
					}
					else if (lineSpacingValue == 480)
					{
						lineSpacingSpinner.setSelection(3);
					}
					else
					{
						lineSpacingSpinner.setSelection(6);
						lineNumberPicker.setCurrent(lineSpacingValue);
					}
					break;
				case 1:
					lineSpacingSpinner.setSelection(4);
					// Clearing the flag makes the range helper initialise its format, after which
					// the stored value overwrites the 240 it sets.
					pickerInitialized = false;
					setAtLeastRange(lineNumberPicker);
					lineNumberPicker.setCurrent(lineSpacingValue);
					break;
				case 2:
					lineSpacingSpinner.setSelection(5);
					pickerInitialized = false;
					setMultipleLineRange(lineNumberPicker);
					lineNumberPicker.setCurrent(lineSpacingValue);
					break;
			}
		}

		// The threshold of 3 and fallback of 6 mean that typing a value while a fixed spacing or
		// no choice is selected switches to item 6.
		lineNumberPicker.setOnChangeListener(new SpinnerSyncChangeListener(lineSpacingSpinner, 3, 6));
		
		ThreeStateCheckBox checkbox = (ThreeStateCheckBox) findViewById(IdRes.add_space_for_same_style);
		BooleanProperty cbProperty = (BooleanProperty) properties.getPropertyIfSet(207);
		// checkbox states: 0 unchecked, 1 checked, 2 mixed
		if (cbProperty != null)
		{
			checkbox.setState(cbProperty.getValue() ? 1 : 0);
		}
		else
		{
			// Without the property the checkbox shows the mixed state, which applyChanges leaves
			// unchanged.
			checkbox.setState(2);
		}
	}
	
	/**
	 * A listener for the paragraph properties dialog.
	 */
	public interface ParagraphApplyListener
	{
		/**
		 * Indicates that the modifications from the dialog should be applied to the document.
		 */
		public void applyProperties(ElementProperties values);
	}
}
