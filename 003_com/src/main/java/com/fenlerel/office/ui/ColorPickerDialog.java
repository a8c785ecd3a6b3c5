/*
 * Shows a dialog with a row of image buttons and an AdvancedColorSelector, built from the
 * line_style_dialog layout, and reports a button press to a ColorListener. setColor stores a color
 * and flag before the dialog starts. onStart pushes that color into the selector and wires every
 * button, and onStop unwires them. After a press, getColor and isAdvancedFlag return what the
 * selector held, so the listener can read them back from inside onColorSelected.
 */
package com.fenlerel.office.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.office.AppResources;

/**
 * Dialog of line style buttons plus an advanced color selector. A press on any of the buttons
 * reports the button's id and keeps the selector's current color, not a color tied to the button.
 */
public class ColorPickerDialog
    extends AlertDialog
    implements View.OnClickListener
{

    public interface ColorListener
    {
	    public void onColorSelected(int colorButtonId);
    }

    /**
     * Every id must exist in the line_style_dialog layout, or onStart and onStop throw when they
     * wire the buttons. Each is the line style that BorderLineDialog reads.
     */
    private static final int[] colorButtonIds = new int[] {
        AppResources.AppViewIds.color_button_1,
        AppResources.AppViewIds.color_button_2,    
        AppResources.AppViewIds.color_button_3,
        AppResources.AppViewIds.color_button_4,
        AppResources.AppViewIds.color_button_5,
        AppResources.AppViewIds.color_button_6,    
        AppResources.AppViewIds.color_button_7,
        AppResources.AppViewIds.color_button_8,
        AppResources.AppViewIds.color_button_9,
	    AppResources.AppViewIds.color_button_10,
        AppResources.AppViewIds.color_button_11,
        AppResources.AppViewIds.color_button_12,
        AppResources.AppViewIds.color_button_13,
        AppResources.AppViewIds.color_button_14
    };

    private ColorListener listener;
    private int _color;
    /**
     * Once true, stays true until setColor resets it, because onClick only ORs in the selector's
     * state.
     */
    private boolean advancedFlag = false;
    
    public ColorPickerDialog(Context context, ColorListener listener)
    {
	    super(context);
	    this.listener = listener;
    }
    
    private AdvancedColorSelector getColorSelector()
    {
	    return (AdvancedColorSelector) findViewById(AppResources.AppViewIds.advanced_color_selector);
    }

    private ImageButton findColorButton(int colorId)
    {
	    return (ImageButton) findViewById(colorId);
    }

    public boolean isAdvancedFlag()
    {
        return advancedFlag;
    }

    public int getColor()
    {
        return _color;
    }

    /**
     * Call before the dialog starts; the color only reaches the selector in onStart.
     */
    public void setColor(int color, boolean advanced)
    {
        _color = color;
        advancedFlag = advanced;
    }

    public void onClick(View view)
    {
	    if (listener != null)
	    {
	        int id = view.getId();

		    for (int i = 0; i < colorButtonIds.length; i++)
			    if (id == colorButtonIds[i])
			    {
			        // Both fields are updated before the listener is called, so the callback can
			        // read them through getColor and isAdvancedFlag.
			        _color = getColorSelector().getColor();
                    advancedFlag |= getColorSelector().isFromDialog();
				    listener.onColorSelected(colorButtonIds[i]);
				    break;
			    }
	    }
	    // Every click dismisses, including one on a view not in colorButtonIds or one made while
	    // no listener is set.
	    dismiss();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
	    LayoutInflater inflater = getLayoutInflater();
	    View view = inflater.inflate(AppResources.AppLayouts.line_style_dialog, null);
	    // The view has to be set before super.onCreate, which builds the alert layout from it.
	    setView(view);
	    super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
	    super.onStart();
	    for (int i = 0; i < colorButtonIds.length; i++)
		    findColorButton(colorButtonIds[i]).setOnClickListener(this);
	    // findViewById only finds these views once onCreate has installed the layout, which is why
	    // the buttons are wired here and not in the constructor.
	    getColorSelector().setColor(_color);
    }
    
    @Override
    protected void onStop()
    {
        for (int i = 0; i < colorButtonIds.length; i++)
            findColorButton(colorButtonIds[i]).setOnClickListener(null);
        super.onStop();
    }

}
