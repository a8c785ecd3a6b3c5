/*
 * Collects table-level formatting from a tblPrEx element, or from any element named through the
 * three-argument constructor, into one TableProperties object keyed by numeric ids. The children
 * rules send each child element to a small parser. That parser calls back into this class or into
 * one of three scoped helpers. The helpers are needed because several children all report through
 * WidthListener.onWidth, and each helper writes its width to its own id. A fresh TableProperties
 * is made at each element start and handed to the TblPropsListener at element end, so every child
 * callback must fall between those two calls.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.Styles;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TblPrExHandler extends MappedElementHandler implements JustificationHandler.JustificationListener, ShadingParser.ShadingListener, TableLayoutParser.LayoutListener, TblLookHandler.TblLookListener, WidthHandler.WidthListener, BorderHandler.BorderListener
{
	///////////////////// Constructors ////////////////////

	public TblPrExHandler(TblPropsListener listener, Styles styles)
	{
		this("tblPrEx", listener, styles);
		assert listener != null;
	}

	/**
	 * The theme is read from styles once, here, and given to the border and shading parsers, so it
	 * must be available when this handler is built.
	 */
	public TblPrExHandler(String elementName, TblPropsListener listener, final Styles styles)
	{
		super(elementName);
		assert listener != null;
		this.tablePropsListener = new WeakReference(listener);
		assert styles != null;
		this.styles = new WeakReference(styles);

		// Each helper keeps a reference back to this handler and writes into its tableProperties.
		// This lets the same WidthHandler class feed cell spacing, indent and cell margins to
		// different ids.
		cellSpacingHandler = new CellSpacingHandler(this);
		indentHandler = new TblIndentHandler(this);
		cellMarginHandler = new TblBorderWidthHandler(this);

		// Maps each child element name to its parser. tblW reports to this class directly, while
		// tblCellSpacing, tblInd and tblCellMar report to the helpers built above. TblPrHandler
		// later copies these rules after its own.
		this.children = new ElementRule[]
		{
			new ElementRule("tblW", new WidthHandler(this)),
			new ElementRule("jc", new JustificationHandler(this)),
			new ElementRule("tblCellSpacing", new WidthHandler(cellSpacingHandler)),
			new ElementRule("tblInd", new WidthHandler(indentHandler)),
			new ElementRule("tblBorders", new TableBordersParser(this, this.styles.get().getTheme())),
			new ElementRule("shd", new ShadingParser(this, this.styles.get().getTheme())),
			new ElementRule("tblLayout", new TableLayoutParser(this)),
			new ElementRule("tblCellMar", new CellBordersParser(cellMarginHandler, "tblCellMar")),
			new ElementRule("tblLook", new TblLookHandler(this))
		};
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<TblPropsListener> tablePropsListener;
	/**
	 * Replaced at every startElement. All callbacks write into the current instance, and
	 * endElement hands that same instance to the listener.
	 */
	protected TableProperties tableProperties;
	protected WeakReference<Styles> styles;
	protected CellSpacingHandler cellSpacingHandler;
	protected TblIndentHandler indentHandler;
	protected TblBorderWidthHandler cellMarginHandler;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);
		// A new object per element start keeps values from an earlier element out of this one.
		tableProperties = new TableProperties();
	}

	@Override
	protected void endElement(BaseOoxmlHandler p)
	{
		// Delivers everything gathered since startElement to the listener in one call.
		tablePropsListener.get().onTableProperties(tableProperties);
	}

	@Override
	public void onWidth(WidthProperty width, String elementName)
	{
		// Only the tblW rule reports to this object as a WidthListener, so the element name is not
		// examined and the width always goes to 1000.
		tableProperties.putProperty(1000, width);
	}

	@Override
	public void setBorder(String side, BorderProperty border)
	{
		// Side names map to ids 1007 to 1012 in the order top, bottom, left, right, insideH,
		// insideV. Any other side is ignored and nothing is stored.
		if (side.compareTo("top") == 0)
			tableProperties.putProperty(1007, border);
		else if (side.compareTo("bottom") == 0)
			tableProperties.putProperty(1008, border);
		else if (side.compareTo("left") == 0)
			tableProperties.putProperty(1009, border);
		else if (side.compareTo("right") == 0)
			tableProperties.putProperty(1010, border);
		else if (side.compareTo("insideH") == 0)
			tableProperties.putProperty(1011, border);
		else if (side.compareTo("insideV") == 0)
			tableProperties.putProperty(1012, border);
	}

	@Override
	public void setFillColor(ColorProperty color)
	{
		// Shading is split over three ids: fill colour 1015, second colour 1014 and pattern 1016.
		tableProperties.putProperty(1015, color);
	}

	@Override
	public void setColor2(ColorProperty color)
	{
		tableProperties.putProperty(1014, color);
	}

	@Override
	public void setPattern(IntProperty pattern)
	{
		tableProperties.putProperty(1016, pattern);
	}

	@Override
	public void setJustification(IntProperty justification)
	{
		tableProperties.putProperty(1013, justification);
	}

	@Override
	public void setLayout(IntProperty layout)
	{
		tableProperties.putProperty(1018, layout);
	}

	@Override
	public void setLook(int look)
	{
		// The look number from TblLookHandler is wrapped as an IntProperty. For example, a tblLook
		// val of "04A0" is stored as 1184 under 1019.
		tableProperties.putProperty(1019, IntProperty.create(look));
	}

	///////////////////// Inner Classes ////////////////////

	static class CellSpacingHandler extends ScopedHandler<TblPrExHandler> implements WidthHandler.WidthListener
	{
		///////////////////// Constructors ////////////////////

		public CellSpacingHandler(TblPrExHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onWidth(WidthProperty width, String elementName)
		{
			// Reached only through the tblCellSpacing rule. It writes to 1001 in the parent's
			// current tableProperties.
			parent.get().tableProperties.putProperty(1001, width);
		}
	}

	static class TblIndentHandler extends ScopedHandler<TblPrExHandler> implements WidthHandler.WidthListener
	{
		///////////////////// Constructors ////////////////////

		public TblIndentHandler(TblPrExHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onWidth(WidthProperty width, String elementName)
		{
			// Reached only through the tblInd rule. It writes to 1002 in the parent's current
			// tableProperties.
			parent.get().tableProperties.putProperty(1002, width);
		}
	}

	/**
	 * Receives the per-side widths inside tblCellMar. WidthHandler passes each side element's
	 * local name, and that name selects the id.
	 */
	static class TblBorderWidthHandler extends ScopedHandler<TblPrExHandler> implements WidthHandler.WidthListener
	{
		///////////////////// Constructors ////////////////////

		public TblBorderWidthHandler(TblPrExHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onWidth(WidthProperty width, String elementName)
		{
			int id;
			// top, bottom, left and right map to 1003 to 1006, so a right margin goes to 1006. Any
			// other name trips the assertion when assertions are enabled; otherwise it is dropped.
			if (elementName.compareTo("top") == 0)
				id = 1003;
			else if (elementName.compareTo("bottom") == 0)
				id = 1004;
			else if (elementName.compareTo("left") == 0)
				id = 1005;
			else if (elementName.compareTo("right") == 0)
				id = 1006;
			else
			{
				assert false;
				return;
			}

			parent.get().tableProperties.putProperty(id, width);
		}
	}

	///////////////////// Other Methods ////////////////////

	public interface TblPropsListener
	{
		public void onTableProperties(TableProperties properties);
	}
}
