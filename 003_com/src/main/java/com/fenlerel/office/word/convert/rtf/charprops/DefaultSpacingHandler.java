/*
 * Stores the control's parameter directly as character spacing, with no unit conversion; a missing
 * parameter leaves spacing unchanged.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class DefaultSpacingHandler extends IntValueHandler
{

	public DefaultSpacingHandler(SpanSink target)
	{
		super(target, SpanProperties.CHARACTER_SPACING);
	}
}
