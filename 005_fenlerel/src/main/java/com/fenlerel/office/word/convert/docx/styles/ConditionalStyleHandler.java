/*
 * Collects one conditional table format for a table style. Each start of the element makes a fresh
 * TableFormat and records the element's type attribute. The pPr, rPr, tblPr, trPr and tcPr child
 * handlers then call back into this object, and the callbacks store what they parsed in that
 * format. When the element ends, the format and its type go to the owning listener. One instance
 * can serve several elements in a row, because the format and type are replaced at each start, so
 * calls must come in the order start, callbacks, end.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.ParserContext;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TblPrExHandler;
import com.fenlerel.office.word.convert.docx.elements.TblPrHandler;
import com.fenlerel.office.word.convert.docx.elements.TcPrHandler;
import com.fenlerel.office.word.convert.docx.elements.TrPrHandler;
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
 * This class is responsible for parsing the "tblStylePr" element.
 *
 */
public class ConditionalStyleHandler extends ElementHandler
        implements

        ParagraphPropertiesHandler.ParagraphPropertiesCallback, RunPropertiesHandler.Listener,
        TblPrExHandler.TblPropsListener, TrPrHandler.TrPropsListener, TcPrHandler.TcPropsListener {
    /**
     * Receives each finished format together with the type attribute text the element declared.
     */
    public interface ConditionalFormatListener {
        void applyFormat(TableFormat tableFormat, String type);
    }

    protected WeakReference<ConditionalFormatListener> ownerRef; // 'owner' holds a strong reference to us.
    /**
     * Replaced at each startElement, so a format already handed to the listener is not written
     * again by later callbacks.
     */
    protected TableFormat tableFormat;
    /**
     * Type attribute of the element being parsed, read at start and reported unchanged at end.
     */
    String _type;


    /**
     * ConditionalStyleHandler constructor.
     */
    public ConditionalStyleHandler(ConditionalFormatListener ownerHandler, ParserContext ctx) {
        super("tblStylePr");

        assert (ownerHandler != null);

        ownerRef = new WeakReference<ConditionalFormatListener>(ownerHandler);

        // Every child handler gets this object as its callback, which is how parsed properties
        // reach tableFormat.
        childElements = new ElementRule[]{
                // Paragraph props
                new ElementRule("pPr", new ParagraphPropertiesHandler(this, ctx)),

                // Span props
                new ElementRule("rPr", new RunPropertiesHandler(this, ctx)),

                // Table props
                new ElementRule("tblPr", new TblPrHandler(this, ctx)),
                new ElementRule("trPr", new TrPrHandler(this)),
                new ElementRule("tcPr", new TcPrHandler(this, ctx))
        };
    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context) {
        super.startElement(ns, attrs, context);

        // The type is read and the format created before any child is parsed, so callbacks from an
        // earlier element cannot leak into this one.
        _type = getAttribute(attrs, "type", context);
        tableFormat = new TableFormat();
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);

        // Children close before their parent, so by this point every child callback for this
        // element has already filled tableFormat.
        ownerRef.get().applyFormat(tableFormat, _type);
    }

    /**
     * Only the paragraph properties are kept; the span and section arguments are ignored, because
     * run properties arrive separately through apply.
     */
    @Override
    public void applyProperties(ParagraphProperties paragraphProps, SpanProperties spanProps, SectionProperties props) {
        tableFormat.setParagraphProperties(paragraphProps);
    }

    /**
     * Stores the run properties parsed from the rPr child.
     */
    @Override
    public void apply(SpanProperties spanProperties) {
        tableFormat.setSpanProperties(spanProperties);
    }

    /**
     * Table, row and cell properties each go to their own slot of the current format.
     */
    @Override
    public void onTableProperties(TableProperties tableProperties) {
        tableFormat.setTableProperties(tableProperties);
    }

    @Override
    public void onRowProperties(TableRowProperties rowProperties) {
        tableFormat.setRowProperties(rowProperties);
    }

    @Override
    public void onCellProperties(CellProperties cellProperties) {
        tableFormat.setCellProperties(cellProperties);
    }

}
