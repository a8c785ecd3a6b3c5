package com.fenlerel.office.word.convert.odt.annotation;

import com.fenlerel.office.OOXML.ElementBase;
import com.fenlerel.office.OOXML.ElementEndContext;

/**
 * Passes -100, the same key ParagraphHandler uses to register annotation children.
 */
public class AnnotationElementHandler extends ElementBase
{
	public AnnotationElementHandler(String tag, ElementEndContext endContext)
	{
		super(-100, tag, endContext);
	}
}
