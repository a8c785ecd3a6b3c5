/*
 * Collects one conditional table format from a tblStylePr element and passes it, together with the
 * element's type attribute, to the callback. open creates a fresh TableFormat and records the
 * type. The pPr, rPr, tblPr, trPr and tcPr children are parsed by property handlers that report
 * back through the listener methods, each storing its result in the current format. onEnd then
 * hands the finished format to the callback. Because the format exists only from open on, the
 * listener methods must not be reached outside an open element; each open starts a new format, so
 * one instance serves successive blocks.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.convert.docx.elements.TablePropertiesExHandler;
import com.fenlerel.office.word.convert.docx.elements.TablePropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TableRowPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TableCellPropertiesHandler;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.styles.TableStyle.TableFormat;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Parses table style part (tblStylePr) 
 */
public class TableStyleHandler extends SequentialElementHandler implements ParagraphPropertiesHandler.ParagraphPropertiesListener, RunPropertiesParser.PropertiesListener, TablePropertiesExHandler.TablePropertiesListener, TableRowPropertiesHandler.TableRowPropertiesListener, TableCellPropertiesHandler.TableCellPropertiesListener
{
    /**
     * Implemented by the style handler, which files each format under the slot named by type.
     */
    public interface TableStyleCallback
    {
        void onTableFormat(TableFormat fmt, String type);
    }

    protected TableFormat tableFormat;
    /**
     * Held weakly, so the callback must stay reachable elsewhere until onEnd has run.
     */
    protected WeakReference<TableStyleCallback> styleHandlerRef;
	/**
	 * Null when the element has no type attribute; it is passed on unchanged.
	 */
	String _type;

    public TableStyleHandler(TableStyleCallback styleHandler, DocxIdResolver resolver)
    {
        super("tblStylePr");
        assert styleHandler != null;
        this.styleHandlerRef = new WeakReference<TableStyleCallback>(styleHandler);

        rules = new ElementRule[]{
                new ElementRule("pPr", new ParagraphPropertiesHandler(this, resolver)),
                new ElementRule("rPr", new RunPropertiesParser(this, resolver)),
                new ElementRule("tblPr", new TablePropertiesHandler(this, resolver)),
                new ElementRule("trPr", new TableRowPropertiesHandler(this)),
                new ElementRule("tcPr", new TableCellPropertiesHandler(this, resolver)),
        };
    }

    @Override
    public void applyProperties(ParagraphProperties properties, SpanProperties spanProps, SectionProperties sectionProps)
    {
        // Only the paragraph part is stored; span and section arguments are ignored, and run
        // properties arrive through apply instead.
        tableFormat.setParagraphProps(properties);
    }

    @Override
    public void onRowProperties(TableRowProperties props)
    {
        tableFormat.setRowProps(props);
    }

	@Override
	public void open(String fqName, Attributes attrs, BaseOoxmlHandler view) throws OOXMLException
	{
		super.open(fqName, attrs, view);
		_type = getAttributeValue(attrs, "type", view);
		// A new format per element keeps formats already handed to the callback from being changed
		// by the next block.
		tableFormat = new TableFormat();
	}

	@Override
	protected void onEnd(BaseOoxmlHandler view) throws OOXMLException
	{
		super.onEnd(view);
		// Runs after super.onEnd, once every child has reported, so the callback receives the
		// complete format.
		styleHandlerRef.get().onTableFormat(tableFormat, _type);
	}

    @Override
    public void onCellProperties(CellProperties props)
    {
        tableFormat.setCellProps(props);
    }

    @Override
    public void apply(SpanProperties spanProps)
    {
        tableFormat.setSpanProps(spanProps);
    }

    @Override
    public void onTableProperties(TableProperties props)
    {
        // Like every other listener here, this writes into the format created by the latest open.
        tableFormat.setTableProps(props);
    }    
}
