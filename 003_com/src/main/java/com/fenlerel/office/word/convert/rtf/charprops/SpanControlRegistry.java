/*
 * Fills a control-word lookup map with handlers for character formatting, each bound to the shared
 * span sink and, for colors, to the converter's color table. Handlers keep no state between calls,
 * so one instance per name serves the whole decode. Because HashMap.put replaces an existing
 * entry, a name already in the passed map is overwritten. Several names write the same property,
 * so within a span whichever of them is handled last decides the value.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.util.HashMap;

public class SpanControlRegistry 
{
	/**
	 * The map must be filled before decoding looks handlers up by name; colorTable is read only
	 * later, when a color control is handled, not during registration.
	 */
	public final static void registerControls(HashMap<String, ControlWordHandler> controls, RtfDocumentConverter colorTable, SpanSink target)
	{
		// Boolean controls: no parameter or a nonzero one turns the property on, parameter 0 turns
		// it off.
		controls.put("b", 
				new BooleanHandler(target, SpanProperties.BOLD));


		controls.put("i", 
				new BooleanHandler(target, SpanProperties.ITALIC));

		/* Underlining support */
		controls.put("ul", 
				new UnderlineHandler(target, 
								1));
		// Every underline variant writes its own style number to the single UNDERLINE property, so
		// a later underline control replaces an earlier one.
		controls.put("uld", 
				new UnderlineHandler(target, 
								4));
		controls.put("uldash", 
				new UnderlineHandler(target, 
								5));
		controls.put("uldashd", 
				new UnderlineHandler(target, 
								6));
		controls.put("uldashdd", 
				new UnderlineHandler(target, 
								7));
		controls.put("uldb", 
				new UnderlineHandler(target, 
						2));
		controls.put("ulhwave", 
				new UnderlineHandler(target, 
						11));
		controls.put("ulldash", 
				new UnderlineHandler(target, 
						8));
		// Stores style 0, the same value any underline control writes when given parameter 0.
		controls.put("ulnone", 
				new UnderlineHandler(target, 
						0));
		controls.put("ulth", 
				new UnderlineHandler(target, 
						3));

		controls.put("ulthd", 
				new UnderlineHandler(target, 
						16));
		controls.put("ulthdash", 
				new UnderlineHandler(target, 
						14));
		controls.put("ulthdashd", 
				new UnderlineHandler(target, 
						13));
		controls.put("ulthdashdd", 
				new UnderlineHandler(target, 
						12));
		controls.put("ulthldash", 
				new UnderlineHandler(target, 
						15));
		controls.put("ululdbwave", 
				new UnderlineHandler(target, 
						10));
		controls.put("ulw", 
				new UnderlineHandler(target, 
						17));
		controls.put("ulwave", 
				new UnderlineHandler(target, 
						9));

		// Font size is stored as the raw parameter, unconverted.
		controls.put("fs", 
				new IntValueHandler(target, SpanProperties.FONT_SIZE));

		// Underline color is looked up in the color table the same way as cf.
		controls.put("ulc",
				new ColorHandler(target, colorTable, SpanProperties.UNDERLINE_COLOR));

		// super, sub and nosupersub share VERTICAL_ALIGNMENT with values 1, 2 and 0, so each
		// replaces the others.
		controls.put("super", 
				new FixedValueHandler(target, SpanProperties.VERTICAL_ALIGNMENT, 1));

		controls.put("sub", 
				new FixedValueHandler(target, SpanProperties.VERTICAL_ALIGNMENT, 2));

		controls.put("nosupersub", 
				new FixedValueHandler(target, SpanProperties.VERTICAL_ALIGNMENT, 0));

		// strike and striked share STRIKETHROUGH; parameter 0 on either resets it to 0.
		controls.put("strike", 
				new ToggleValueHandler(target, SpanProperties.STRIKETHROUGH, 1, 0));
		controls.put("striked", 
				new ToggleValueHandler(target, SpanProperties.STRIKETHROUGH, 2, 0));

		// The four text effects share TEXT_EFFECT, so only one of values 1 to 4 holds at a time,
		// and any of them with parameter 0 clears it to 0.
		controls.put("shad", 
				new ToggleValueHandler(target, SpanProperties.TEXT_EFFECT, 1, 0));

		controls.put("embo",
				 new ToggleValueHandler(target, SpanProperties.TEXT_EFFECT, 2, 0));

		controls.put("impr",
				 new ToggleValueHandler(target, SpanProperties.TEXT_EFFECT, 3, 0));

		controls.put("outl",
				 new ToggleValueHandler(target, SpanProperties.TEXT_EFFECT, 4, 0));

		controls.put("v", 
				new BooleanHandler(target, SpanProperties.HIDDEN));

		// expnd and expndtw both write CHARACTER_SPACING; expnd's parameter goes through the
		// points-to-twips conversion, expndtw's is stored as is.
		controls.put("expnd", 
				new ExpandedWidthHandler(target));

		controls.put("expndtw", 
				new DefaultSpacingHandler(target));

		controls.put("scaps", 
				new BooleanHandler(target, SpanProperties.SMALL_CAPS));

		controls.put("caps", 
				new BooleanHandler(target, SpanProperties.ALL_CAPS));

		// dn and up both write POSITION; dn stores the negated parameter, up stores it unchanged.
		controls.put("dn", 
				new ScaledValueHandler(target, -1));

		controls.put("up", 
				new ScaledValueHandler(target, 1));

		controls.put("charscalex", 
				new IntValueHandler(target, SpanProperties.HORIZONTAL_SCALE));

		controls.put("cf", 
				new ColorHandler(target, colorTable, SpanProperties.TEXT_COLOR));

		controls.put("cb", 
				new ColorHandler(target, colorTable, SpanProperties.BACKGROUND_COLOR));

		controls.put("chcfpat", 
				new ColorHandler(target, colorTable, SpanProperties.PATTERN_COLOR));

		// chcbpat and cb both set BACKGROUND_COLOR, so whichever arrives later in the input wins.
		controls.put("chcbpat", 
				new ColorHandler(target, colorTable, SpanProperties.BACKGROUND_COLOR));

		// Background pattern controls store a fixed pattern number and ignore any parameter.
		controls.put("chbghoriz", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 9));
		controls.put("chbgvert", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 10));
		controls.put("chbgfdiag", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 12));
		controls.put("chbgbdiag", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 11));
		controls.put("chbgcross", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 13));
		controls.put("chbgdcross", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						 14));

		controls.put("chbgdkhoriz", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						3));
		controls.put("chbgdkvert", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						4));
		controls.put("chbgdkfdiag", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						6));
		controls.put("chbgdkbdiag", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						5));
		controls.put("chbgdkcross", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						7));
		controls.put("chbgdkdcross", 
				new FixedValueHandler(target, SpanProperties.BACKGROUND_PATTERN, 
						8));
	}
}
