package com.fenlerel.office.word.convert.rtf.controls.formatting;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.handlers.borders.BorderListener;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.ParagraphSink;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.util.HashMap;

/**
 * Paragraph formatting controls (alignment, indents and spacing, paragraph flags) and the controls
 * that describe a border (its style, width and colour). Keys are control words without the
 * backslash; a later put of the same key replaces the handler.
 */
public class FormattingControlRegistry
{
	/**
	 * Border style names, indexed by the style code BorderProperty keeps (the order the RTF
	 * writer uses).
	 */
	private static final String[] borderStyles = new String[]
	{
		"brdrnil", "brdrnone", "brdrs", "brdrth", "brdrdb", "brdrdot", "brdrdash",
		"brdrdashd", "brdrdashdd", "brdrtriple", "brdrthtnsg", "brdrtnthsg",
		"brdrtnthtnsg", "brdrthtnmg", "brdrtnthmg", "brdrtnthtnmg", "brdrthtnlg",
		"brdrtnthlg", "brdrtnthtnlg", "brdrwavy", "brdrwavydb", "brdrdashsm",
		"brdrdashdotstr", "brdremboss", "brdrengrave", "brdroutset", "brdrinset"
	};

	/**
	 * Alignment (property 208): ql 0, qc 1, qr 2, qj 3, qd 4.
	 */
	public static void registerBasicControls(HashMap<String, ControlWordHandler> controls, ParagraphSink target)
	{
		controls.put("ql", new FixedParagraphValue(target, 208, 0));
		controls.put("qc", new FixedParagraphValue(target, 208, 1));
		controls.put("qr", new FixedParagraphValue(target, 208, 2));
		controls.put("qj", new FixedParagraphValue(target, 208, 3));
		controls.put("qd", new FixedParagraphValue(target, 208, 4));
	}

	/**
	 * Indents and spacing in twips: left 200, right 201, first line 202, before 203, after 204.
	 * Automatic spacing before or after is kept as -1.
	 */
	public static void registerValueControls(HashMap<String, ControlWordHandler> controls, ParagraphSink target)
	{
		controls.put("li", new ParagraphValue(target, 200));
		controls.put("lin", new ParagraphValue(target, 200));
		controls.put("ri", new ParagraphValue(target, 201));
		controls.put("rin", new ParagraphValue(target, 201));
		controls.put("fi", new ParagraphValue(target, 202));
		controls.put("sb", new ParagraphValue(target, 203));
		controls.put("sa", new ParagraphValue(target, 204));
		controls.put("sbauto", new AutoSpacing(target, 203));
		controls.put("saauto", new AutoSpacing(target, 204));
	}

	/**
	 * Paragraph flags: contextualspace 207, rtlpar/ltrpar 220, keepn 222, keep 223, pagebb 224.
	 */
	public static void registerFlagControls(HashMap<String, ControlWordHandler> controls, ParagraphSink target)
	{
		controls.put("contextualspace", new ParagraphFlag(target, 207, true));
		controls.put("rtlpar", new ParagraphFlag(target, 220, true));
		controls.put("ltrpar", new ParagraphFlag(target, 220, false));
		controls.put("keepn", new ParagraphFlag(target, 222, true));
		controls.put("keep", new ParagraphFlag(target, 223, true));
		controls.put("pagebb", new ParagraphFlag(target, 224, true));
	}

	/**
	 * The border being described (picked by a border side control): style, brdrw in twips (kept
	 * in eighths of a point) and brdrcf as an index into the colour table.
	 */
	public static void registerStateControls(HashMap<String, ControlWordHandler> controls, final RtfDocumentConverter colorTable, final BorderListener target)
	{
		for (int i = 0; i < borderStyles.length; i++)
		{
			final int style = i;
			controls.put(borderStyles[i], new ControlWordHandler()
			{
				@Override
				public void handle(String controlName, Long parameter, DecoderState state)
				{
					target.setBorderStyle(style);
				}
			});
		}
		controls.put("brdrw", new ControlWordHandler()
		{
			@Override
			public void handle(String controlName, Long parameter, DecoderState state)
			{
				if (parameter != null)
					target.setBorderWidth(parameter.intValue() * 8 / 20);
			}
		});
		controls.put("brdrcf", new ControlWordHandler()
		{
			@Override
			public void handle(String controlName, Long parameter, DecoderState state)
			{
				if (parameter != null)
				{
					ColorProperty color = colorTable.getColor(parameter.intValue());
					if (color != null)
						target.setBorderColor(color);
				}
			}
		});
	}

	static class FixedParagraphValue implements ControlWordHandler
	{
		private ParagraphSink target;
		private int propertyId;
		private int value;

		FixedParagraphValue(ParagraphSink target, int propertyId, int value)
		{
			this.target = target;
			this.propertyId = propertyId;
			this.value = value;
		}

		@Override
		public void handle(String controlName, Long parameter, DecoderState state)
		{
			target.setParagraphProperty(propertyId, IntProperty.valueOf(value));
		}
	}

	static class ParagraphValue implements ControlWordHandler
	{
		private ParagraphSink target;
		private int propertyId;

		ParagraphValue(ParagraphSink target, int propertyId)
		{
			this.target = target;
			this.propertyId = propertyId;
		}

		@Override
		public void handle(String controlName, Long parameter, DecoderState state)
		{
			if (parameter != null)
				target.setParagraphProperty(propertyId, IntProperty.valueOf(parameter.intValue()));
		}
	}

	/**
	 * sbauto1/saauto1 turn automatic spacing on (-1); with 0 the explicit sb/sa value applies.
	 */
	static class AutoSpacing implements ControlWordHandler
	{
		private ParagraphSink target;
		private int propertyId;

		AutoSpacing(ParagraphSink target, int propertyId)
		{
			this.target = target;
			this.propertyId = propertyId;
		}

		@Override
		public void handle(String controlName, Long parameter, DecoderState state)
		{
			if (parameter == null || parameter.intValue() != 0)
				target.setParagraphProperty(propertyId, IntProperty.valueOf(-1));
		}
	}

	/**
	 * A flag control sets its value; with parameter 0 it sets the opposite.
	 */
	static class ParagraphFlag implements ControlWordHandler
	{
		private ParagraphSink target;
		private int propertyId;
		private boolean value;

		ParagraphFlag(ParagraphSink target, int propertyId, boolean value)
		{
			this.target = target;
			this.propertyId = propertyId;
			this.value = value;
		}

		@Override
		public void handle(String controlName, Long parameter, DecoderState state)
		{
			boolean on = parameter == null || parameter.intValue() != 0 ? value : !value;
			target.setParagraphProperty(propertyId, on ? BooleanProperty.trueValue : BooleanProperty.falseValue);
		}
	}
}
