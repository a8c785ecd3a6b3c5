/*
 * Holds a paragraph's tab stops as an ArrayProperty of TabElement; getTab reads one by index
 * through getElement.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.util.ArrayList;

/**
 * The tab stops of a paragraph.
 */
public class TabsProperty extends ArrayProperty<TabElement>
{
	private static final long serialVersionUID = 1L;

	public TabsProperty(ArrayList<TabElement> tabs)
	{
		super(tabs);
	}

	public TabElement getTab(int index)
	{
		return getElement(index);
	}
}
