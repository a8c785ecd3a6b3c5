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
	 * Set column spacing.
	 */
	public void setColumnSpacing(int spacing);

	/**
	 * Set column number.
	 */
	public void setColumnNumber(int number);

	/**
	 * Set column width.
	 */
	public void setColumnWidth(int width);
}
