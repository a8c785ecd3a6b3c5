/*
 * Builds the properties for one table cell and writes them. It reads the number-columns-spanned
 * and number-rows-spanned attributes, asks the shared TableState for the cell's width and vertical
 * merge flag, and, for continuation cells, copies the properties of the cell that started the
 * vertical span. A cell that TableState gives no result for writes nothing and triggers no flush.
 * Children include sections, paragraphs, links, lists, nested tables, frames, shapes and
 * annotations.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtPropertyReader;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.shape.ArcShape;
import com.fenlerel.office.word.convert.odt.shape.CustomShape;
import com.fenlerel.office.word.convert.odt.shape.GroupShape;
import com.fenlerel.office.word.convert.odt.shape.LineShape;
import com.fenlerel.office.word.convert.odt.shape.PathShape;
import com.fenlerel.office.word.convert.odt.shape.PolygonShape;
import com.fenlerel.office.word.convert.odt.shape.PolylineShape;
import com.fenlerel.office.word.convert.odt.shape.RectShape;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Reads a table cell's style and spans, asks the table state for the cell's width and merge flag
 * and writes the resulting cell properties. At the end of the cell element, pending elements are flushed.
 */
public class TableCellHandler extends ElementHandler
{
    /**
     * Set to null when TableState returns no result; endElement checks it to decide whether to
     * flush.
     */
    protected CellProperties cellProperties = null;
    /**
     * Shared with the table's other cell and column handlers, so the order of cells in the
     * document drives the column position and span tracking.
     */
    protected TableState tableState = null;

    public TableCellHandler(String name, TableState tableState)
    {
        super(name);
        this.tableState = tableState;
    }
    
    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        registerChildHandlers();
        
        super.parseStart(name, attrs, context);
        // The cell's styles have to be on the stack before the reader below is built from it.
        applyStyles(attrs, context);
        
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        StyleStack stack = writer.getSpanContext();
        
        OdtPropertyReader reader = new OdtPropertyReader(stack);
        cellProperties = new CellProperties();
        
        // Style-derived properties are applied first; the width and merge flag set later can
        // override them.
        OdtStyleConverter.applyCellStyle(reader, cellProperties, writer);
        
        String number_columns_spanned_str = getAttributeValue(attrs, "number-columns-spanned", -1500, context);
        String number_rows_spanned_str = getAttributeValue(attrs, "number-rows-spanned", -1500, context);
        
        // Both spans default to 1. A missing or non-numeric attribute leaves the default in place.
        int columnsSpanned = 1;
        int rowsSpanned = 1;
        
        if(number_columns_spanned_str != null)
        {
            try
            {
                columnsSpanned = Integer.valueOf(number_columns_spanned_str);
            }
            catch(NumberFormatException ex)
            {
                if(DebugFlags.DEBUG)
                    ex.printStackTrace();
            }
        }
        
        if(number_rows_spanned_str != null)
        {
            try
            {
                rowsSpanned = Integer.valueOf(number_rows_spanned_str);
            }
            catch(NumberFormatException ex)
            {
                if(DebugFlags.DEBUG)
                    ex.printStackTrace();
            }
        }
        
        // Returns null for a cell covered by an earlier cell's column span, a cell past the known
        // columns, or a row the span tracker cannot match. Otherwise the result holds the width
        // summed over the spanned columns.
        TableState.CellResult cellResult = tableState.nextCell(columnsSpanned, rowsSpanned, cellProperties);
        
        if(cellResult == null)
        {
            cellProperties = null;
        }
        else
        {
            // cell width
            cellProperties.putProperty(503, cellResult.width);
            
            // spanFlag is null for a cell that has no part in a vertical span. For a cell opening
            // a span it holds 0; for one continuing a span it holds 1 with startsSpan true.
            if(cellResult.spanFlag != null)
            {
                if(cellResult.startsSpan)
                {
                    // On a continuation cell, null span and paragraph properties are passed to the
                    // writer before the earlier cell's properties are copied in.
                    writer.applyStyleProperties((SpanProperties)null, (ParagraphProperties)null);
                }
                
                // The continuation cell takes on the properties of the cell that opened the
                // vertical span.
                if(cellResult.cellProperties != null)
                    cellResult.cellProperties.copyTo(cellProperties);
                
                // vertical merge flag
                cellProperties.putProperty(519, cellResult.spanFlag);
            }
            
            // Only reached when TableState returned a result.
            writer.updateElement(cellProperties);
        }
    }
    
    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        
        // Pending output is flushed only for cells that were written in parseStart.
        if(cellProperties != null)
            writer.flushPending();
    }

    protected void registerChildHandlers()
    {
        HashMap<String, MappedElementHandler> hm = new HashMap<String, MappedElementHandler>();
        
        hm.put("section", new SectionHandler("section"));
        hm.put("table-of-content", new SectionHandler("table-of-content"));
        hm.put("index-body", new SectionHandler("index-body"));
        hm.put("p", new ParagraphHandler("p"));
        hm.put("a", new HyperlinkHandler("a"));
        hm.put("list", new ListHandler());
        
        childHandlers.put(-600, hm);
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("table", new TableHandler("table"));
        
        childHandlers.put(-1500, hm);
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("frame", new FrameHandler("frame"));
        hm.put("custom-shape", new CustomShape());
        hm.put("ellipse", new ArcShape("ellipse"));
        hm.put("circle", new ArcShape("circle"));
        hm.put("line", new LineShape());
        hm.put("path", new PathShape("path"));
        hm.put("connector", new PathShape("connector"));
        hm.put("polygon", new PolygonShape());
        hm.put("polyline", new PolylineShape());
        hm.put("rect", new RectShape());
        hm.put("g", new GroupShape());
        
        childHandlers.put(-300, hm);
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("annotation", new AnnotationHandler());
        childHandlers.put(-100, hm);
    }
}
