/*
 * Contract for an object that reports whether its content is inline or anchored, and that gives a
 * value and a default for any style property.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.odf.styles.StyleProperty;

public interface StyleValueSource {
	
	public boolean isInlineContent();
	public boolean isAnchored();
	
	public String getStyleValue(StyleProperty styleProperty);
	
	public String getStyleDefault(StyleProperty styleProperty);

}
