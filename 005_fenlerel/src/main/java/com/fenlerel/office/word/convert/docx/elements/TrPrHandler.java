/*
 * Collects the properties of one table row from a trPr element into a TableRowProperties object.
 * Child element names are looked up in a HashMap of handlers. Most children report back into this
 * class through its listener interfaces, while cantSplit, tblHeader and hidden use scoped helpers
 * that turn a BoolValue into a BooleanProperty. The row object is made when trPr starts and handed
 * to the TrPropsListener when it ends, so the children's callbacks fill the row currently being
 * parsed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementMapHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.BoolValue;
import com.fenlerel.office.word.convert.docx.handlers.BoolValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class TrPrHandler extends ElementMapHandler implements CnfStyleHandler.CnfStyleListener, JustificationHandler.JustificationListener, TrHeightHandler.TrHeightListener, WidthHandler.WidthListener, DeleteHandler.DeleteListener
{
	///////////////////// Constructors ////////////////////

	public TrPrHandler(TrPropsListener listener)
	{
		super("trPr");
		assert listener != null;
		this.rowPropsListener = new WeakReference(listener);

		// children
		this.childMap = new HashMap();
		// Each entry pairs a child element name with its parser. cantSplit, tblHeader and hidden
		// all use BoolValueHandler, and a different scoped helper picks the target id for each.
		childMap.put("cnfStyle", new CnfStyleHandler(this));
		childMap.put("cantSplit", new BoolValueHandler("cantSplit", new CantSplitHandler(this)));
		childMap.put("trHeight", new TrHeightHandler(this));
		childMap.put("tblHeader", new BoolValueHandler("tblHeader", new TblHeaderHandler(this)));
		// tblCellSpacing is the only width source registered here, so its width always reaches
		// this class's onWidth.
		childMap.put("tblCellSpacing", new WidthHandler(this, "tblCellSpacing"));
		childMap.put("jc", new JustificationHandler(this));
		childMap.put("hidden", new BoolValueHandler("hidden", new HiddenHandler(this)));
		childMap.put("del", new DeleteHandler(this));
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<TrPropsListener> rowPropsListener;
	/**
	 * A new instance is made at every trPr start. All callbacks write into the current instance
	 * until endElement delivers it.
	 */
	protected TableRowProperties rowProperties;

	///////////////////// Overrides ////////////////////

	@Override
	protected void endElement(BaseOoxmlHandler p)
	{
		// The base end runs first, and only then is the filled row passed to the listener.
		super.endElement(p);
		rowPropsListener.get().onRowProperties(rowProperties);
	}

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);
		// A new object per row keeps values from a previous row out of this one.
		rowProperties = new TableRowProperties();
	}

	@Override
	public void setHeightRule(IntProperty heightRule)
	{
		// The height goes to 1102 and its rule to 1103, matching the two separate TrHeightHandler
		// callbacks.
		rowProperties.putProperty(1103, heightRule);
	}

	@Override
	public void setHeight(IntProperty height)
	{
		rowProperties.putProperty(1102, height);
	}

	@Override
	public void onWidth(WidthProperty width, String elementName)
	{
		rowProperties.putProperty(TableRowProperties.rowWidthId, width);
	}

	@Override
	public void setJustification(IntProperty justification)
	{
		rowProperties.putProperty(TableRowProperties.rowHeightId, justification);
	}

	@Override
	public void setCnfStyle(int cnfStyle)
	{
		// Rows convert the cnfStyle number with CNFStyleProperty.fromInt and store it under 1101.
		// Cells store the raw number instead.
		rowProperties.putProperty(1101, CNFStyleProperty.fromInt(cnfStyle));
	}

	@Override
	public void onDelete()
	{
		// A del child only marks the row: its presence alone sets rowDeletedId to TRUE.
		rowProperties.putProperty(TableRowProperties.rowDeletedId, BooleanProperty.TRUE);
	}

	///////////////////// Inner Classes ////////////////////

	static class CantSplitHandler extends ScopedHandler<TrPrHandler> implements BoolValueHandler.BoolValueListener
	{
		///////////////////// Constructors ////////////////////

		public CantSplitHandler(TrPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onBoolValue(BoolValue boolValue)
		{
			// cantSplit stores its Boolean under 1100. The cast expects BoolValueHandler to
			// deliver a Boolean.
			parent.get().rowProperties.putProperty(1100, BooleanProperty.valueOf((Boolean)boolValue.getValue()));
		}
	}

	static class TblHeaderHandler extends ScopedHandler<TrPrHandler> implements BoolValueHandler.BoolValueListener
	{
		///////////////////// Constructors ////////////////////

		public TblHeaderHandler(TrPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onBoolValue(BoolValue boolValue)
		{
			// The tblHeader Boolean is stored under headerRowFlagId. A false value is stored too,
			// not skipped.
			parent.get().rowProperties.putProperty(TableRowProperties.headerRowFlagId, BooleanProperty.valueOf((Boolean)boolValue.getValue()));
		}
	}

	static class HiddenHandler extends ScopedHandler<TrPrHandler> implements BoolValueHandler.BoolValueListener
	{
		///////////////////// Constructors ////////////////////

		public HiddenHandler(TrPrHandler pseudoParent)
		{
			super(pseudoParent);
		}

		///////////////////// Overrides ////////////////////

		@Override
		public void onBoolValue(BoolValue boolValue)
		{
			// The hidden flag's Boolean, true or false, is stored under rowHiddenId.
			parent.get().rowProperties.putProperty(TableRowProperties.rowHiddenId, BooleanProperty.valueOf((Boolean)boolValue.getValue()));
		}
	}

	///////////////////// Other Methods ////////////////////

	public interface TrPropsListener
	{
		public void onRowProperties(TableRowProperties rowProperties);
	}
}
