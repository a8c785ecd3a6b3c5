/*
 * Writes the style number given at construction to the UNDERLINE property; parameter 0 writes
 * style 0 instead, so "uldb" stores 2 and "uldb0" stores 0.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class UnderlineHandler extends SpanHandlerBase
{
	/**
	 * Style number written when the control is on; every variant shares the one UNDERLINE
	 * property.
	 */
	private int underlineStyle;

	public UnderlineHandler(SpanSink target, int underlineStyle)
	{
		super(target);

		this.underlineStyle = underlineStyle;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		if (parameter == null || parameter.intValue() != 0)
			target.setCharacterProperty(SpanProperties.UNDERLINE, 
					IntProperty.valueOf(underlineStyle));

		else
			target.setCharacterProperty(SpanProperties.UNDERLINE, IntProperty.valueOf(0));
	}

}
