/*
 * Collects the formatting of one table cell from a tcPr element into a CellProperties object keyed
 * by numeric ids. The children rules route each child element to a parser. Width, borders, shading
 * and cnfStyle call back into this class. Grid span, vertical merge, vertical alignment and cell
 * margins go through scoped helpers that translate their values. The CellProperties object is
 * created when tcPr starts and given to the TcPropsListener when it ends, so each callback writes
 * into the cell currently being parsed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.EnumValue;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.word.convert.docx.Styles;
import com.fenlerel.office.word.convert.docx.handlers.EnumValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TcPrHandler extends MappedElementHandler implements CnfStyleHandler.CnfStyleListener, ShadingParser.ShadingListener, WidthHandler.WidthListener, BorderHandler.BorderListener
{
	///////////////////// Constructors ////////////////////

	public TcPrHandler(TcPropsListener listener, final Styles styles)
	{
		super("tcPr");
		assert styles != null;
		// The styles argument is used directly below to get the theme. Only a weak reference to it
		// is kept in the field.
		this.styles = new WeakReference(styles);
		assert styles != listener;
		this.cellPropsListener = new WeakReference(listener);
		cellMarginHandler = new CellBorderWidthHandler(this);

		// tcW reports to this class's onWidth. The per-side widths in tcMar go through
		// cellMarginHandler so they land on separate ids.
		this.children = new ElementRule[]
		{
			new ElementRule("cnfStyle", new CnfStyleHandler(this)),
			new ElementRule("tcW", new WidthHandler(this, "tcW")),
			new ElementRule("gridSpan", new IntValueHandler("gridSpan", new GridSpanHandler(this))),
			new ElementRule("vMerge", new EnumValueHandler("vMerge", new VMergeHandler(this))),
			new ElementRule("tcBorders", new TableBordersParser(this, styles.getTheme())),
			new ElementRule("shd", new ShadingParser(this, styles.getTheme())),
			new ElementRule("tcMar", new CellBordersParser(cellMarginHandler, "tcMar")),
			new ElementRule("vAlign", new EnumValueHandler("vAlign", new VAlignHandler(this)))
		};
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<Styles> styles;
	protected WeakReference<TcPropsListener> cellPropsListener;
	/**
	 * Replaced at every startElement and handed on at endElement. Between those two calls, all
	 * child callbacks write into it.
	 */
	protected CellProperties cellProperties;
	protected CellBorderWidthHandler cellMarginHandler;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);
		cellProperties = new CellProperties();
	}

	@Override
	protected void endElement(BaseOoxmlHandler p)
	{
		// The gathered cell properties reach the listener only here, once per tcPr element.
		cellPropsListener.get().onCellProperties(cellProperties);
	}

	@Override
	public void onWidth(WidthProperty width, String elementName)
	{
		// Only tcW reports to this object as a WidthListener, so every width arriving here is
		// stored under 503 without checking the name.
		cellProperties.putProperty(503, width);
	}

	@Override
	public void setBorder(String side, BorderProperty border)
	{
		int id;
		// Sides map to ids: top 508, bottom 509, left 510, right 511, insideH 512, insideV 513,
		// and the two diagonals, tl2br 520 and tr2bl 521. An unknown side trips the assertion when
		// assertions are enabled; otherwise it is dropped.
		if (side.compareTo("top") == 0)
			id = 508;
		else if (side.compareTo("bottom") == 0)
			id = 509;
		else if (side.compareTo("left") == 0)
			id = 510;
		else if (side.compareTo("right") == 0)
			id = 511;
		else if (side.compareTo("insideH") == 0)
			id = 512;
		else if (side.compareTo("insideV") == 0)
			id = 513;
		else if (side.compareTo("tl2br") == 0)
			id = 520;
		else if (side.compareTo("tr2bl") == 0)
			id = 521;
		else
		{
			assert false;
			return;
		}

		cellProperties.putProperty(id, border);
	}

	@Override
	public void setFillColor(ColorProperty color)
	{
		// Shading parts go to separate ids: fill colour 516, second colour 515 and pattern 517.
		cellProperties.putProperty(516, color);
	}

	@Override
	public void setColor2(ColorProperty color)
	{
		cellProperties.putProperty(515, color);
	}

	@Override
	public void setPattern(IntProperty pattern)
	{
		cellProperties.putProperty(517, pattern);
	}

	@Override
	public void setCnfStyle(int cnfStyle)
	{
		// The cnfStyle number is wrapped as a plain IntProperty under 518. Row properties instead
		// convert it with CNFStyleProperty.fromInt.
		cellProperties.putProperty(518, IntProperty.create(cnfStyle));
	}

	///////////////////// Inner Classes ////////////////////

	static class GridSpanHandler extends ScopedHandler<TcPrHandler> implements IntValueHandler.IntValueListener
	{
		///////////////////// Constructors ////////////////////

		public GridSpanHandler(TcPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onIntValue(IntValue value)
		{
			// The gridSpan value is cast to Integer and stored under 501, so IntValueHandler must
			// deliver an Integer.
			parent.get().cellProperties.putProperty(501, IntProperty.create((Integer)value.getValue()));
		}
	}

	static class CellBorderWidthHandler extends ScopedHandler<TcPrHandler> implements WidthHandler.WidthListener
	{
		///////////////////// Constructors ////////////////////

		public CellBorderWidthHandler(TcPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onWidth(WidthProperty width, String elementName)
		{
			int id;
			// Cell margin sides map to top 504, bottom 505, left 506 and right 507. Any other name
			// asserts and is then dropped.
			if (elementName.compareTo("top") == 0)
				id = 504;
			else if (elementName.compareTo("bottom") == 0)
				id = 505;
			else if (elementName.compareTo("left") == 0)
				id = 506;
			else if (elementName.compareTo("right") == 0)
				id = 507;
			else
			{
				assert false;
				return;
			}

			parent.get().cellProperties.putProperty(id, width);
		}
	}

	static class VMergeHandler extends ScopedHandler<TcPrHandler> implements EnumValueHandler.EnumValueListener
	{
		///////////////////// Constructors ////////////////////

		public VMergeHandler(TcPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onEnumValue(EnumValue enumValue)
		{
			// A vMerge with no value counts the same as "continue". Any other non-empty value
			// stores 0.
			if (enumValue.isEmpty() || enumValue.getValue().compareTo("continue") == 0)
				parent.get().cellProperties.putProperty(519, IntProperty.create(1)); // MERGED
			else
				parent.get().cellProperties.putProperty(519, IntProperty.create(0)); // START
		}
	}

	static class VAlignHandler extends ScopedHandler<TcPrHandler> implements EnumValueHandler.EnumValueListener
	{
		///////////////////// Constructors ////////////////////

		public VAlignHandler(TcPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onEnumValue(EnumValue enumValue)
		{
			// vAlign must carry a value, so an empty one throws OOXMLException. This differs from
			// vMerge, where an empty value has a meaning.
			if (enumValue.isEmpty())
				throw new OOXMLException();

			int value;
			String valueStr = enumValue.getValue();
			// The mapping is top 0, center 1, both 2, bottom 3, so the numbers do not follow the
			// order of the tests. Unknown values assert and store nothing.
			if (valueStr.compareTo("top") == 0)
				value = 0;
			else if (valueStr.compareTo("center") == 0)
				value = 1;
			else if (valueStr.compareTo("bottom") == 0)
				value = 3;
			else if (valueStr.compareTo("both") == 0)
				value = 2;
			else
			{
				assert false;
				return;
			}

			parent.get().cellProperties.putProperty(514, IntProperty.create(value));
		}
	}

	///////////////////// Other Methods ////////////////////

	public interface TcPropsListener
	{
		public void onCellProperties(CellProperties cellProperties);
	}
}
