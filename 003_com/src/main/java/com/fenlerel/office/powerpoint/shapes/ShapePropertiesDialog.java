/*
 * Edits an existing shape in an OK/Cancel dialog: a size value, a type, line and fill colors, and
 * whether line and fill are on. onCreate installs the layout and buttons, and onStart resets the
 * widgets and loads the shape's values through populateFromShape, which records them in fields. On
 * OK the widgets are compared with those recorded values, and only a difference leads to a
 * ShapePropertiesChangeCommand being built, applied and handed to _slideShow.c.
 */
package com.fenlerel.office.powerpoint.shapes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fenlerel.customUi.ColorSelectorBase;
import com.fenlerel.office.R;
import com.fenlerel.office.powerpoint.commands.ShapePropertiesChangeCommand;
import com.fenlerel.util.ColorUtils;
import com.fenlerel.widgets.NumberPicker;

import java.io.IOException;
import java.util.Formatter;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.c.d;

public class ShapePropertiesDialog extends AlertDialog 
	implements DialogInterface.OnClickListener, 
			   DialogInterface.OnDismissListener, 
			   View.OnClickListener,
			   AdapterView.OnItemSelectedListener	
{
	private d _slideShow;
	private ah _shape;
	private boolean lineEnabled;
	private boolean fillEnabled;
	/**
	 * The spinner shows these values as text, and a spinner position indexes this array, so
	 * populateFromShape and onClick both depend on this order.
	 */
	private Integer[] shapeTypes = new Integer[] {
			0,
			1,
			2,
			3,
			4,
			7,
			9			
		};

	public ShapePropertiesDialog(Context context, d slideShow, ah shape)
	{
		super(context);
		this._slideShow = slideShow;
		this._shape = shape;
	}
	
	private void bindFillCheckBox()
	{
		getFillCheckBox().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean checked)
					{
						setFillEnabled(checked);
					}
				});
	}
	
	private void bindLineCheckBox()
	{
		getLineCheckBox().setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean checked)
				{
					setLineEnabled(checked);
				}
			});
	}
	
	private int initialSize;
	private int shapeType;
	private int lineColor;
	private int fillColor;
	private void populateFromShape()
	{
		// Stored in hundredths and rounded to nearest, so 1.25 becomes 125.5 and truncates to 125,
		// which ValueFormatter shows again as 1.25.
		initialSize = (int)(_shape.aKk() * 100.0 + 0.5);
		getSizePicker().setValue(initialSize);
		
		shapeType = _shape.aKn();
		// Type 5 is shown as 2 and type 8 as 3, so 5 selects position 2. A type not found in
		// shapeTypes leaves the spinner at position 0.
		switch(shapeType)
		{
			case 5:
				shapeType = 2;
				break;
			case 8:
				shapeType = 3;
				break;
		}
		
		int selectionIdx = 0;
		for(int i = 0; i < shapeTypes.length; ++i)
		{
			if(shapeTypes[i] == shapeType)
			{
				selectionIdx = i;
			}
		}
		getTypeSpinner().setSelection(selectionIdx);
		
		lineColor = ColorUtils.toArgb(_shape.aKm(), 0xff000000);
		getLineColorSelector().setColor(lineColor);
		
		fillColor = ColorUtils.toArgb(_shape.aKo(), 0xff000000);
		getFillColorSelector().setColor(fillColor);
		
		lineEnabled = _shape.aKt();
		getLineCheckBox().setChecked(lineEnabled);
		// The explicit call is needed because the checked-change listener fires only when the
		// state changes, so an already matching box would not update the enabled widgets.
		setLineEnabled(lineEnabled);
		
		fillEnabled = _shape.aJA();
		getFillCheckBox().setChecked(fillEnabled);
		setFillEnabled(fillEnabled);	
	}
	
	public static ShapePropertiesDialog create(Context context, d theSlideShow, ah shape)
	{
		ShapePropertiesDialog dialog = new ShapePropertiesDialog(context, theSlideShow, shape);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}
	
	/**
	 * Installs the adapter; with value 0 the spinner selects position 0, with any other value
	 * value - 1.
	 */
	private void setupSpinner(Spinner spinner, int value, SpinnerAdapter adapter)
	{
		spinner.setAdapter(adapter);
		if(value != 0)
		{
			spinner.setSelection(value - 1);
		}
		else
		{
			spinner.setSelection(value);
		}
		
		spinner.setOnItemSelectedListener(this);
		spinner.invalidate();
	}
	
	private void setupColorSelector(ColorSelectorBase selector, int value)
	{
		selector.setColor(value);
		selector.setOnClickListener(this);
		selector.invalidate();
	}
	
	/**
	 * Values are hundredths: the formatter shows two decimals and the stepper moves by 10, so each
	 * press is 0.10 and the range 0 to 9999 reads 0.00 to 99.99.
	 */
	private void setupPicker(NumberPicker picker, int min, int max)
	{
		picker.setFormatter(valueFormatter);
		picker.setStepper(valueStepper);		
		picker.setRange(min, max);
		picker.setValue(0);
		picker.setEmpty();
		picker.setRepeatDelay(100L);
	}
	
	private void setFillEnabled(boolean enabled)
	{
		getFillColorSelector().setEnabled(enabled);
	}
	
	/**
	 * Unchecking line disables the size picker and type spinner as well as the line color
	 * selector.
	 */
	private void setLineEnabled(boolean enabled)
	{
		getSizePicker().setEnabled(enabled);
		getTypeSpinner().setEnabled(enabled);
		getLineColorSelector().setEnabled(enabled);		
	}
	
	class ValueFormatter implements NumberPicker.ValueFormat
	{
		@Override
		public int parse(String value)
		{
			// Turns text back into hundredths with rounding, so "1.257" gives 125.7 plus 0.5,
			// stored as 126.
			return (int) (Float.parseFloat(value) * 100 + 0.5f);
		}

		@Override
		public String toString(int value)
		{
			// A new Formatter is made on each call because a Formatter appends, and reusing one
			// would pile earlier text into the result.
			formatter = new Formatter();
			formatter.format("%.02f", ((float)value) / 100.0f);
			return formatter.toString();
		}	
	}
	
	class ValueStepper implements NumberPicker.Stepper
	{
		@Override
		public int stepUp(int value)
		{
			return value + 10;
		}

		@Override
		public int stepDown(int value)
		{
			return value - 10;
		}
	}
	
	Formatter formatter;
	ValueFormatter valueFormatter = new ValueFormatter();
	ValueStepper valueStepper = new ValueStepper();
	
	public CheckBox getFillCheckBox()
	{
		return (CheckBox)findViewById(R.id.fill_mcb);
	}
	
	public CheckBox getLineCheckBox()
	{
		return (CheckBox)findViewById(R.id.line_mcb);
	}
	
	public Spinner getTypeSpinner()
	{
		return (Spinner)findViewById(R.id.type_spinner);
	}
	
	public NumberPicker getSizePicker()
	{
		return (NumberPicker)findViewById(R.id.picker);
	}
	
	public ColorSelectorBase getLineColorSelector()
	{		
		return (ColorSelectorBase)findViewById(R.id.line_color);
	}
	
	public ColorSelectorBase getFillColorSelector()
	{
		return (ColorSelectorBase)findViewById(R.id.fill_color);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				int value = getSizePicker().getValue();
				float shapeSize = value / 100.0f;
				int newLineColor = getLineColorSelector().getColor();
				int newFillColor = getFillColorSelector().getColor();
				int selectedType = getTypeSpinner().getSelectedItemPosition();				
				// getSelectedItemPosition returns -1 when nothing is selected, and the original
				// type is kept in that case.
				int newShapeType = selectedType == -1 ? shapeType : shapeTypes[selectedType];
				boolean lineEnable = getLineCheckBox().isChecked();
				boolean fillEnable = getFillCheckBox().isChecked();
				
				// Compares against the values populateFromShape recorded, so an untouched dialog
				// creates no command.
				if(value == initialSize && newLineColor == lineColor && 
					newShapeType == shapeType && newFillColor == fillColor &&
					fillEnabled == fillEnable && lineEnabled == lineEnable)
				{
					break;
				}
				
				ShapePropertiesChangeCommand command = new ShapePropertiesChangeCommand();
				command.setShape(_shape);
				command.setLocked(lineEnable);
				// Size, type and line color changes are taken only while the line box is checked,
				// and a line color change also needs the selector's isFromDialog() to be true.
				if(lineEnable)
				{
					if(value != initialSize)
						command.setTransparency(shapeSize);
					if(newShapeType != shapeType)
						command.setRotation(newShapeType);
					if(newLineColor != lineColor && getLineColorSelector().isFromDialog())
						command.setFillColor(newLineColor);
				}
				
				// The fill box state is passed on every OK that gets past the check, but a new
				// fill color only when fill is on and isFromDialog() is true.
				command.setVisible(fillEnable);
				if(fillEnable == true && newFillColor != fillColor && getFillColorSelector().isFromDialog())
					command.setLineColor(newFillColor);
				
				// apply() has already run when _slideShow.c is called, and an IOException from
				// that call is printed and not rethrown.
				command.apply();
				try
				{
					_slideShow.c(command);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		View layout = LayoutInflater.from(context).inflate(R.layout.shape_properties, null);
		// The view and buttons are set before super.onCreate because AlertDialog builds its
		// content from them there.
		setView(layout);
		
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		setTitle(R.string.mo_properties_dlg_title);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		bindFillCheckBox();
		bindLineCheckBox();
		
		// Widgets are reset to defaults first and then overwritten by populateFromShape. The
		// checkbox listeners are bound before that so its setChecked calls also reach them.
		ArrayAdapter<Integer> typeSpinnerAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, shapeTypes);
		setupSpinner(getTypeSpinner(), 0, typeSpinnerAdapter);
		setupPicker(getSizePicker(), 0, 9999);
		setupColorSelector(getLineColorSelector(), 0xff000000);
		setupColorSelector(getFillColorSelector(), 0xff000000);		
		
		populateFromShape();
		getTypeSpinner().requestFocus();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		
	}
}
