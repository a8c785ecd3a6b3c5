/*
 * Collects the tab stops of one paragraph. Alignment and leader calls fill a pending tab; a
 * position call adds it to the list with those values and starts a new pending tab. The builder
 * reads the list in finishParagraph and resets it in beginParagraph.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.listeners.format.TabListener;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.util.ArrayList;

public class TabStopState implements TabListener, Cloneable
{
	private ShapeAnchor			pendingTab;
	private ArrayList<TabElement>	tabs;

	//TabListener implementation
	@Override
	public void setTabAlignment(int alignment)
	{
		if(pendingTab == null)
			pendingTab = new ShapeAnchor();
		pendingTab._alignment = alignment;
	}

	@Override
	public void setTabPosition(int position)
	{
		if(pendingTab == null)
			pendingTab = new ShapeAnchor();
		pendingTab._position = position;
		if(tabs == null)
			tabs = new ArrayList<TabElement>();
		// The position must come last for each tab, because an alignment or leader given after it
		// applies to the next tab. Example: alignment 2, leader 1, then position 720 adds one stop
		// with those three values.
		tabs.add(new TabElement(pendingTab._alignment, pendingTab._position, pendingTab._leader));
		pendingTab = new ShapeAnchor();
	}

	@Override
	public void setTabLeader(int leader)
	{
		if(pendingTab == null)
			pendingTab = new ShapeAnchor();
		pendingTab._leader = leader;
	}

	public boolean isEmpty()
	{
		// Stays true until the first position after a reset, even if alignment or leader calls
		// were made.
		return tabs == null;
	}
	
	public Property getTabsProperty()
	{
		return new TabsProperty(tabs);
	}

	public void reset()
	{
		tabs = null;
	}

	@Override
	public Object clone()
	{
		Object result = null;
		try
		{
			// Object.clone copies the two field references, so the clone starts with the same list
			// object as the original.
			result = super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// exception will never be thrown since we implement Cloneable interface
			e.printStackTrace(); 
		}
		return result;
	}

}
