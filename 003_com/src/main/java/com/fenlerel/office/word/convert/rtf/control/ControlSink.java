package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.documentModel.properties.Property;

/**
 * Receives the values decoded from RTF controls; every handler in this package writes only through
 * it.
 */
public interface ControlSink
{
	/**
	 * Change the value of a property with the given id.
	 */
	public void applyProperty(int id, Property value);


	/**
	 * Set indent level.
	 */
	public void setIndentLevel(int level);

	/**
	 * Set spacing before.
	 */
	public void setSpacingBefore(int spacing);

	/**
	 * Set column width.
	 */
	public void setColumnWidth(int width);
}
