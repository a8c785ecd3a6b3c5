/*
 * Edits a shape's line and fill settings in an AlertDialog and writes back only the fields the
 * user changed. Shape data is read and written through ShapeProperties, so the dialog never
 * touches the shape directly. onCreate builds the view and buttons; onStart wires the controls and
 * then loads the current values, saving them as originals. On OK the controls are compared with
 * those originals, and if anything differs the writes are wrapped in beginEdit and commit.
 * createForShape supplies a ShapeProperties that collects the writes in a
 * ShapePropertiesChangeCommand and hands it to the slideshow. Line widths are kept as integer
 * hundredths of the shape's width unit.
 */
package com.fenlerel.office.powerpoint.shapestyle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fenlerel.customUi.ColorButton;
import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.commands.ShapePropertiesChangeCommand;
import com.fenlerel.util.ColorUtil;
import com.fenlerel.widgets.NumberPicker;

import java.io.IOException;
import java.util.Formatter;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ai;

public class ShapeStyleDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Callers must call beginEdit before any setter and commit after the last one; the
	 * implementation in createForShape makes its command only in beginEdit.
	 */
	public static interface ShapeProperties
	{
		boolean isLineEnabled ();
		boolean isFillEnabled ();
		double getLineWidth ();
		int getLineStyle ();
		ColorValue getLineColor ();
		ColorValue getFillColor ();

		void beginEdit ();
		void commit ();
		void setHasLine (boolean hasLine);
		void setHasFill (boolean hasFill);
		void setLineWidth (float width);
		void setLineStyle (int style);
		void setLineColor (int color);
		void setFillColor (int color);
	}

	/**
	 * Spinner positions index this array, and the spinner shows these codes as plain numbers.
	 */
	private Integer[] lineStyles = {0, 1, 2, 3, 4, 7, 9};
	/**
	 * Width in hundredths as loaded, used to tell whether the picker was changed.
	 */
	private int originalWidth;
	private int originalLineStyle;
	private int originalLineColor;
	private int originalFillColor;
	/**
	 * Fill and line switches as loaded, compared with the check boxes on OK.
	 */
	private boolean hasFill;
	private boolean hasLine;
	private ShapeProperties props;

	public ShapeStyleDialog (Context context, ShapeProperties properties)
	{
		super (context);
		props = properties;
	}

	/**
	 * The view and buttons are set before super.onCreate, which builds the dialog content from
	 * them.
	 */
	protected void onCreate (Bundle savedInstanceState)
	{
		Context context = getContext ();
		View root = LayoutInflater.from (context).inflate (AppResources.layout.pp_shape_style_dialog, null);

		setView (root);
		setButton (DialogInterface.BUTTON_POSITIVE, context.getString (AppResources.string.ok), this);
		setButton (DialogInterface.BUTTON_NEGATIVE, context.getString (AppResources.string.cancel), this);
		setTitle (AppResources.string.shape_properties_title);

		super.onCreate (savedInstanceState);
	}

	/**
	 * Each getter looks up its view by id on every call, so it only finds the view after onCreate
	 * has set the content.
	 */
	public CheckBox getFillCheckBox ()
	{
		return (CheckBox)findViewById (AppResources.id.shape_style_dialog_has_fill);
	}

	public CheckBox getLineCheckBox ()
	{
		return (CheckBox)findViewById (AppResources.id.shape_style_dialog_has_line);
	}

	public Spinner getLineStyleSpinner ()
	{
		return (Spinner)findViewById (AppResources.id.shape_style_dialog_line_style);
	}

	public NumberPicker getLineWidthPicker ()
	{
		return (NumberPicker)findViewById (AppResources.id.shape_style_dialog_line_width);
	}

	public ColorButton getLineColorButton ()
	{
		return (ColorButton)findViewById (AppResources.id.shape_style_dialog_line_color);
	}

	public ColorButton getFillColorButton ()
	{
		return (ColorButton)findViewById (AppResources.id.shape_style_dialog_fill_color);
	}

	@Override
	protected void onStart ()
	{
		// The listeners keep the dependent controls enabled to match their check box on every
		// later toggle.
		bindFillToggle ();
		bindLineToggle ();

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer> (getContext (), android.R.layout.simple_spinner_item, lineStyles);

		setupSpinner (getLineStyleSpinner (), 0, adapter);
		// 0 to 9999 hundredths allows widths from 0.00 to 99.99.
		setupPicker (getLineWidthPicker (), 0, 9999);
		setupColorButton (getLineColorButton (), 0xFF000000);
		setupColorButton (getFillColorButton (), 0xFF000000);

		// Runs after setup, so the shape's values replace the defaults just set on each control.
		loadValues ();

		getLineCheckBox ().setFocusable (true);
		getLineCheckBox ().setFocusableInTouchMode (true);
		getLineCheckBox ().requestFocus ();
	}

	private void setFillEnabled (boolean enabled)
	{
		getFillColorButton ().setEnabled (enabled);
	}

	private void setLineControlsEnabled (boolean enabled)
	{
		getLineWidthPicker ().setEnabled (enabled);
		getLineStyleSpinner ().setEnabled (enabled);
		getLineColorButton ().setEnabled (enabled);
	}

	private void bindFillToggle ()
	{
		getFillCheckBox ().setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				setFillEnabled (isChecked);
			}
		});
	}

	private void bindLineToggle ()
	{
		getLineCheckBox ().setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
			{
				setLineControlsEnabled (isChecked);
			}
		});
	}

	private void loadValues ()
	{
		originalWidth = (int)(props.getLineWidth () * 100 + 0.5);
		// Rounds to the nearest hundredth: 0.756 gives 75.6 + 0.5 = 76.1, stored as 76.
		getLineWidthPicker ().setCurrent (originalWidth);

		originalLineStyle = props.getLineStyle ();
		// Styles 5 and 8 are not in the list; show them as 2 and 3
		switch (originalLineStyle)
		{
			case 5:
				// The mapped value also becomes the original, so OK with an unchanged selection
				// sends no style change for these styles.
				originalLineStyle = 2;
				break;
			case 8:
				originalLineStyle = 3;
				break;
		}

		// A style not in the list leaves the selection at index 0.
		int sel = 0;
		for (int i = 0; i < lineStyles.length; ++i)
		{
			if (lineStyles[i] == originalLineStyle)
				sel = i;
		}

		getLineStyleSpinner ().setSelection (sel);

		originalLineColor = ColorUtil.resolveColor (props.getLineColor (), Color.BLACK);
		getLineColorButton ().setColor (originalLineColor);

		originalFillColor = ColorUtil.resolveColor (props.getFillColor (), Color.BLACK);
		getFillColorButton ().setColor (originalFillColor);

		hasLine = props.isLineEnabled ();
		getLineCheckBox ().setChecked (hasLine);
		// setChecked fires the listener only when the checked state changes, so the enabled state
		// is set explicitly here as well.
		setLineControlsEnabled (hasLine);

		hasFill = props.isFillEnabled ();
		getFillCheckBox ().setChecked (hasFill);
		setFillEnabled (hasFill);
	}

	private void setupColorButton (ColorButton colorButton, int color)
	{
		colorButton.setColor (color);
		colorButton.setOnClickListener (this);
		colorButton.invalidate ();
	}

	private void setupSpinner (Spinner spinner, int sel, SpinnerAdapter adapter)
	{
		spinner.setAdapter (adapter);
		// Position sel - 1 is selected for nonzero values: sel 3 selects position 2. onStart
		// passes 0.
		if (sel == 0)
			spinner.setSelection (sel);
		else
		{
			spinner.setSelection (sel - 1);
		}

		spinner.setOnItemSelectedListener (this);
		spinner.invalidate ();
	}

	/**
	 * Replaced by a new Formatter on every format call.
	 */
	Formatter formatter;

	ValueFormatter valueFormatter = new ValueFormatter ();

	ValueChanger valueChanger = new ValueChanger ();

	private void setupPicker (NumberPicker picker, int min, int max)
	{
		picker.setFormatter (valueFormatter);
		picker.setChanger (valueChanger);
		picker.setRange (min, max);
		picker.setCurrent (0);
		picker.setEmpty ();
		picker.setSpeed (100);
	}

	@Override
	public void onDismiss (DialogInterface dialog)
	{
		// Intentionally empty
	}

	@Override
	public void onClick (DialogInterface dialog, int i)
	{
		if (i == DialogInterface.BUTTON_POSITIVE)
		{
			// Picker values are hundredths: 150 becomes a line width of 1.5.
			int lineWidth = getLineWidthPicker ().getCurrent ();
      		double realLineWidth = lineWidth / 100.0f;
      		int lineColor = getLineColorButton ().getColor ();
      		int backgroundColor = getFillColorButton ().getColor ();

			int lineStyle;
			int lineStyleIndex = getLineStyleSpinner ().getSelectedItemPosition ();
			// With no selection the loaded style is kept, so it doesn't count as a change.
			if (lineStyleIndex == -1)
				lineStyle = originalLineStyle;
			else
				lineStyle = lineStyles[lineStyleIndex];

			boolean haslineChecked = getLineCheckBox ().isChecked ();
			boolean hasFillChecked = getFillCheckBox ().isChecked ();

			// If no control differs from what was loaded, no edit is started and props gets no
			// call.
			if (lineWidth != originalWidth ||
					lineColor != originalLineColor ||
					lineStyle != originalLineStyle ||
					backgroundColor != originalFillColor ||
					hasFill != hasFillChecked ||
					hasLine != haslineChecked)
			{
				props.beginEdit ();

				// The line switch is always written inside an edit. Width, style and color are
				// written only while the line is on and only when they differ, and a color also
				// needs the button to report a color.
				props.setHasLine (haslineChecked);
				if (haslineChecked)
				{
					if (lineWidth != originalWidth)
						props.setLineWidth ((float)realLineWidth);
					if (lineStyle != originalLineStyle)
						props.setLineStyle (lineStyle);
					if (lineColor != originalLineColor && getLineColorButton ().hasColor ())
						props.setLineColor (lineColor);
				}

				// Fill follows the same pattern, with only the fill color as a dependent value.
				props.setHasFill (hasFillChecked);
				if (hasFillChecked)
				{
					if (backgroundColor != originalFillColor && getFillColorButton ().hasColor ())
						props.setFillColor (backgroundColor);
				}

				props.commit ();
			}
		}
	}

	@Override
	public void onClick (View v)
	{
	}

	@Override
	public void onItemSelected (AdapterView<?> adapterView, View view, int i, long l)
	{
	}

	@Override
	public void onNothingSelected (AdapterView<?> adapterView)
	{
	}

	class ValueChanger implements NumberPicker.Changer
	{
		/**
		 * Each step is 10 hundredths, so the arrows move the width by 0.10.
		 */
		public int increment (int n)
		{
			return n + 10;
		}

		public int decrement (int n)
		{
			return n - 10;
		}
	}

	class ValueFormatter implements NumberPicker.Formatter
	{
		/**
		 * 150 formats as 1.50 with two decimals.
		 */
		public String toString (int n)
		{
			formatter = new Formatter ();
			formatter.format ("%.02f", n / 100.0f);
			return formatter.toString ();
		}

		public int fromString (String s)
		{
			// Parses a width back to hundredths with rounding: "0.756" gives 75.6 + 0.5 = 76.1,
			// stored as 76.
			return (int)((Float.parseFloat (s) * 100.0f) + 0.5f);
		}
	}

	/**
	 * The getters read the current values from the shape. The setters forward to the command that
	 * beginEdit creates with the shape attached. commit calls apply on the command and then passes
	 * it to the slideshow's c. An IOException from c is printed and not rethrown.
	 */
	public static ShapeStyleDialog createForShape (Context context, final j slideshow, final ai shape)
	{
		return create (context, new ShapeProperties ()
		{
			ShapePropertiesChangeCommand command;

			@Override
			public void setLineWidth (float width)
			{
				command.setLineWidth (width);
			}

			@Override
			public void setLineStyle (int style)
			{
				command.setLineStyle (style);
			}

			@Override
			public void setLineColor (int color)
			{
				command.setLineColor (color);
			}

			@Override
			public void setHasLine (boolean hasLine)
			{
				command.setHasLine (hasLine);
			}

			@Override
			public void setHasFill (boolean hasFill)
			{
				command.setHasFill (hasFill);
			}

			@Override
			public void setFillColor (int color)
			{
				command.setFillColor (color);
			}

			@Override
			public void beginEdit ()
			{
				command = new ShapePropertiesChangeCommand ();
				command.setShape (shape);
			}

			@Override
			public boolean isLineEnabled ()
			{
				return shape.asz ();
			}

			@Override
			public boolean isFillEnabled ()
			{
				return shape.asA ();
			}

			@Override
			public double getLineWidth ()
			{
				return shape.asB ();
			}

			@Override
			public int getLineStyle ()
			{
				return shape.asC ();
			}

			@Override
			public ColorValue getLineColor ()
			{
				return shape.asD ();
			}

			@Override
			public ColorValue getFillColor ()
			{
				return shape.asE ();
			}

			@Override
			public void commit ()
			{
				command.apply ();
				try
				{
					slideshow.c (command);
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		});
	}

	public static ShapeStyleDialog create (Context context, ShapeProperties properties)
	{
		ShapeStyleDialog dlg = new ShapeStyleDialog (context, properties);
		// The dialog is its own dismiss listener, and its onDismiss does nothing.
		dlg.setOnDismissListener (dlg);
		return dlg;
	}
}
