/*
 * List row layout that implements Checkable with its own checked field and mirrors that state into
 * the child CheckBox with id ef_check. A list can therefore check rows while the box shows the
 * state. setChecked and toggle push the field to the box, and onCheckedChanged copies changes made
 * on that box back into the field.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

/**
 * @see android.widget.Checkable
 */
public class FilterCheckListItem extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener {

	private boolean checked = false;
	
    public FilterCheckListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FilterCheckListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterCheckListItem(Context context) {
        super(context);
    }

    public TextView getTextView() {
    	return (TextView) findViewById(AppResources.IdRes.ef_text_item);
    }
    
    public CheckBox getCheckBox() {
    	return (CheckBox) findViewById(AppResources.IdRes.ef_check);
    }
    
    /**
     * @see android.widget.Checkable#isChecked()
     */
    public boolean isChecked() {
    	return checked;
    }

    /**
     * @see android.widget.Checkable#setChecked(boolean)
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        getCheckBox().setChecked(this.checked);
        invalidate();
    }

    /**
     * @see android.widget.Checkable#toggle()
     */
    public void toggle() {
    	if (checked) {
    		checked = false;
    	} else {
    		checked = true;
    	}
    	getCheckBox().setChecked(checked);
    	invalidate();
    }

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Events from any other button are ignored. The field is set directly, not through
		// setChecked, so the box is not set again.
		if (button != null && button == getCheckBox()) {
	    	this.checked = isChecked;
   		}
	}
    
}
