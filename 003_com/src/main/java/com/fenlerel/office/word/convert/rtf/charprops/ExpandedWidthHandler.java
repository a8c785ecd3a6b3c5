/*
 * Writes the same character spacing property as DefaultSpacingHandler, but first converts the
 * parameter from points to twips and scales the result down by four.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class ExpandedWidthHandler extends IntValueHandler
{

	public ExpandedWidthHandler(SpanSink target)
	{
		super(target, SpanProperties.CHARACTER_SPACING);
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		// Adding 2 before dividing rounds non-negative results to nearest: 62 twips gives (62 + 2)
		// / 4 = 16, 61 gives 15. A missing parameter sets nothing.
		if (parameter != null)
		{
			// Converted value divided by 4, rounded
			target.setCharacterProperty(propertyId,
					IntProperty.valueOf((UnitConverter.pointsToTwips(parameter.longValue()) + 2) / 4));
		}
	}

}
