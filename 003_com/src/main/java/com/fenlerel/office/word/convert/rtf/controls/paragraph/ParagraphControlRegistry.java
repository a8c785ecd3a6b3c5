package com.fenlerel.office.word.convert.rtf.controls.paragraph;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.controlwords.ShadingPatterns;
import com.fenlerel.office.word.convert.rtf.handlers.borders.BorderListener;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.TabSink;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.util.HashMap;

/**
 * Paragraph shading, the border side controls and the tab stop controls. Keys are control words
 * without the backslash; a later put of the same key replaces the handler.
 */
public class ParagraphControlRegistry
{
	/**
	 * Border sides, by the slot RtfBorderState keeps them in: 0 the character border, 1 to 5 the
	 * paragraph's top, bottom, left, right and between borders, 6 to 11 the cell's bottom, top,
	 * left, right and diagonal borders, 12 to 17 the row's bottom, top, left, right, inner
	 * horizontal and inner vertical borders.
	 */
	private static final String[] borderSides = new String[]
	{
		"chbrdr", "brdrt", "brdrb", "brdrl", "brdrr", "brdrbtw",
		"clbrdrb", "clbrdrt", "clbrdrl", "clbrdrr", "cldglu", "cldgll",
		"trbrdrb", "trbrdrt", "trbrdrl", "trbrdrr", "trbrdrh", "trbrdrv"
	};

	/**
	 * Fixed paragraph background patterns (property 213), in the codes the RTF writer uses.
	 */
	private static final String[] shadingPatterns = new String[]
	{
		"bgdkhoriz", "bgdkvert", "bgdkfdiag", "bgdkbdiag", "bgdkcross", "bgdkdcross",
		"bghoriz", "bgvert", "bgfdiag", "bgbdiag", "bgcross", "bgdcross"
	};

	/**
	 * Border sides (through the border listener) and paragraph shading: shading in hundredths of
	 * a percent and the fixed patterns (213), cfpat (211) and cbpat (212) as colour table
	 * indexes.
	 */
	public static void registerFormatControls(HashMap<String, ControlWordHandler> controls, final RtfDocumentConverter reader, final BorderListener borders)
	{
		for (int i = 0; i < borderSides.length; i++)
		{
			final int side = i;
			controls.put(borderSides[i], new ControlWordHandler()
			{
				@Override
				public void handle(String controlName, Long parameter, DecoderState state)
				{
					borders.startBorder(side);
				}
			});
		}
		controls.put("shading", new ControlWordHandler()
		{
			@Override
			public void handle(String controlName, Long parameter, DecoderState state)
			{
				if (parameter != null && parameter >= 0 && parameter <= 10000)
					reader.setParagraphProperty(213, IntProperty.valueOf(ShadingPatterns.patterns[parameter.intValue() / 250]));
			}
		});
		for (int i = 0; i < shadingPatterns.length; i++)
		{
			final int pattern = i + 3;
			controls.put(shadingPatterns[i], new ControlWordHandler()
			{
				@Override
				public void handle(String controlName, Long parameter, DecoderState state)
				{
					reader.setParagraphProperty(213, IntProperty.valueOf(pattern));
				}
			});
		}
		controls.put("cfpat", new ParagraphColor(reader, 211));
		controls.put("cbpat", new ParagraphColor(reader, 212));
	}

	/**
	 * Tab stops: tqc, tqr, tqdec and tb set the alignment (center 2, right 3, decimal 4, bar 5),
	 * tldot, tlhyph, tlul, tlth and tlmdot the leader (2 to 6), and tx or tb the position that
	 * commits the stop.
	 */
	public static void registerLayoutControls(HashMap<String, ControlWordHandler> controls, RtfDocumentConverter reader, final TabSink tabs)
	{
		String[] alignments = {"tqc", "tqr", "tqdec"};
		for (int i = 0; i < alignments.length; i++)
		{
			final int alignment = i + 2;
			controls.put(alignments[i], new ControlWordHandler()
			{
				@Override
				public void handle(String controlName, Long parameter, DecoderState state)
				{
					tabs.setTabAlignment(alignment);
				}
			});
		}
		String[] leaders = {"tldot", "tlhyph", "tlul", "tlth", "tlmdot"};
		for (int i = 0; i < leaders.length; i++)
		{
			final int leader = i + 2;
			controls.put(leaders[i], new ControlWordHandler()
			{
				@Override
				public void handle(String controlName, Long parameter, DecoderState state)
				{
					tabs.setTabLeader(leader);
				}
			});
		}
		controls.put("tx", new ControlWordHandler()
		{
			@Override
			public void handle(String controlName, Long parameter, DecoderState state)
			{
				if (parameter != null)
					tabs.addTabPosition(parameter.intValue());
			}
		});
		controls.put("tb", new ControlWordHandler()
		{
			@Override
			public void handle(String controlName, Long parameter, DecoderState state)
			{
				if (parameter != null)
				{
					tabs.setTabAlignment(5);
					tabs.addTabPosition(parameter.intValue());
				}
			}
		});
	}

	static class ParagraphColor implements ControlWordHandler
	{
		private RtfDocumentConverter reader;
		private int propertyId;

		ParagraphColor(RtfDocumentConverter reader, int propertyId)
		{
			this.reader = reader;
			this.propertyId = propertyId;
		}

		@Override
		public void handle(String controlName, Long parameter, DecoderState state)
		{
			if (parameter != null)
			{
				ColorProperty color = reader.getColor(parameter.intValue());
				if (color != null)
					reader.setParagraphProperty(propertyId, color);
			}
		}
	}
}
