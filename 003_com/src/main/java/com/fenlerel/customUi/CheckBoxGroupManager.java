/*
 * Links ThreeStateCheckBox instances so that a change in one box updates the rest. addCheckBox
 * registers the manager as each box's listener, and onStateChanged pushes a derived state to every
 * other live box. The list holds its boxes only weakly.
 */
package com.fenlerel.customUi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CheckBoxGroupManager implements ThreeStateCheckBox.OnStateChangeListener
{
	/**
	 * Entries whose box has been garbage collected stay in the list; the loop below skips them.
	 */
	private ArrayList<WeakReference<ThreeStateCheckBox>> checkBoxes		= new ArrayList<WeakReference<ThreeStateCheckBox>>();
	
	public CheckBoxGroupManager()
	{
		
	}
	
	public void addCheckBox(ThreeStateCheckBox checkBox)
	{
		if (checkBox != null)
		{
			WeakReference<ThreeStateCheckBox> cb = new WeakReference<ThreeStateCheckBox>(checkBox);
			checkBoxes.add(cb);
			checkBox.setOnStateChangeListener(this);
		}
	}

	
// ===========================================================================
//  ThreeStateCheckBox.OnStateChangeListener implementation
// ===========================================================================
	
	@Override
	public void onStateChanged(ThreeStateCheckBox checkBox, int state)
	{
		int checkBoxesCount = checkBoxes.size();
		for (int i = 0; i < checkBoxesCount; i++)
		{
			WeakReference<ThreeStateCheckBox> cb = checkBoxes.get(i);
			ThreeStateCheckBox cbox = cb != null ? cb.get() : null;
			// skip the source box and boxes that were already garbage collected
			if (cbox == null || cbox == checkBox)
				continue;
			
			// Checked (1) clears the other boxes to 0, and indeterminate (2) sets them to 2.
			// Unchecked (0) leaves them as they are. setState does not notify, so these updates
			// never call back into this method.
			if (state == 1)
				cbox.setState(0);
			else if (state == 2)
				cbox.setState(2);
				
			cbox.invalidate();
		}
	}
}
