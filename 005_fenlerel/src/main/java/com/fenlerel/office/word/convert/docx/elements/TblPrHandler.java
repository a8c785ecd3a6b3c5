/*
 * Extends the tblPrEx parsing to a tblPr element and adds four children: the table style,
 * bidiVisual, and the row and column band sizes. It reuses the base class's TableProperties
 * lifecycle, so the extra values land in the same object that reaches the listener at element end.
 * The style reference is resolved to an index in Styles, with a fallback to a default table style
 * when no match is found.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.values.BoolValue;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.word.convert.docx.Styles;
import com.fenlerel.office.word.convert.docx.handlers.BoolValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class TblPrHandler extends TblPrExHandler implements TblStyleHandler.TblStyleListener
{
	///////////////////// Constructors ////////////////////

	public TblPrHandler(TblPropsListener listener, final Styles styles)
	{
		super("tblPr", listener, styles);
		// Builds a larger rule array with the four new rules first and the base rules copied after
		// them from index 4. The nine base rules give a thirteen-entry array.
		ElementRule[] copy = new ElementRule[children.length + 4];
		copy[0] = new ElementRule("tblStyle", new TblStyleHandler(this));
		copy[1] = new ElementRule("bidiVisual", new BoolValueHandler("bidiVisual", new BidiVisualHandler(this)));
		copy[2] = new ElementRule("tblStyleRowBandSize", new IntValueHandler("tblStyleRowBandSize", new RowBandSizeHandler(this)));
		copy[3] = new ElementRule("tblStyleColBandSize", new IntValueHandler("tblStyleColBandSize", new ColBandSizeHandler(this)));
		System.arraycopy(children, 0, copy, 4, children.length);
		children = copy;
	}

	///////////////////// Overrides ////////////////////

	@Override
	public void setStyle(String id)
	{
		// Lookup runs by style id, then by style name, then by the name "Normal Table". The first
		// index that is not -1 is stored under id 0. If none matches, nothing is stored and only
		// the assertion reports it.
		final Styles styles = this.styles.get();
		int index = styles.findStyleIndexById(id);
		if (index == -1)
			index = styles.findStyleIndexByName(id);
		if (index == -1)
			index = styles.findStyleIndexByName("Normal Table");
		if (index != -1)
			tableProperties.putProperty(0, IntProperty.create(index));
		else
			assert false;
	}

	///////////////////// Inner Classes ////////////////////

	static class BidiVisualHandler extends ScopedHandler<TblPrHandler> implements BoolValueHandler.BoolValueListener
	{
		///////////////////// Constructors ////////////////////

		public BidiVisualHandler(TblPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onBoolValue(BoolValue boolValue)
		{
			// The BoolValue payload is cast to Boolean, so BoolValueHandler must deliver a Boolean
			// here. A false value is stored under 1017 as well.
			parent.get().tableProperties.putProperty(1017, BooleanProperty.valueOf((Boolean)boolValue.getValue()));
		}
	}

	static class RowBandSizeHandler extends ScopedHandler<TblPrHandler> implements IntValueHandler.IntValueListener
	{
		///////////////////// Constructors ////////////////////

		public RowBandSizeHandler(TblPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onIntValue(IntValue intValue)
		{
			// The row band size goes to 1020 and the column band size to 1021. Both cast the
			// parsed value to Integer.
			parent.get().tableProperties.putProperty(1020, IntProperty.create((Integer)intValue.getValue()));
		}
	}

	static class ColBandSizeHandler extends ScopedHandler<TblPrHandler> implements IntValueHandler.IntValueListener
	{
		///////////////////// Constructors ////////////////////

		public ColBandSizeHandler(TblPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onIntValue(IntValue intValue)
		{
			parent.get().tableProperties.putProperty(1021, IntProperty.create((Integer)intValue.getValue()));
		}
	}
}
