/*
 * Sets a color character property from a control word whose parameter is an index into the color
 * table held by the converter.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

public class ColorHandler extends SpanHandlerBase
{
	protected RtfDocumentConverter colorTable;

	protected int colorPropertyId;

	public ColorHandler(SpanSink target, RtfDocumentConverter colorTable, int colorPropertyId)
	{
		
		super(target);

		this.colorTable = colorTable;
		this.colorPropertyId = colorPropertyId;
	}

	@Override
	public void handle(String controlName, Long parameter, DecoderState state)
	{
		// With no parameter, or when getColor returns null for that index, nothing is written and
		// the span keeps its previous color.
		if (parameter != null)
		{
			ColorProperty _color = colorTable.getColor(parameter.intValue());
			if (_color != null)
			{
				target.setCharacterProperty(colorPropertyId, _color);
			}
		}
	}
}
