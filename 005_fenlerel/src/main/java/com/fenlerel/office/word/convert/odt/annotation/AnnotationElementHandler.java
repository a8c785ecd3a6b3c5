/*
 * Element rule for the given tag and end context, always created with the fixed key -100.
 */
package com.fenlerel.office.word.convert.odt.annotation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ParseState;

public class AnnotationElementHandler extends ElementRule
{
	public AnnotationElementHandler(String tag, ParseState endContext)
	{
		super(-100, tag, endContext);
	}
}
