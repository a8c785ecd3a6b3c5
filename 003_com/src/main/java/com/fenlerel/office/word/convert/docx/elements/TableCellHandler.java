/*
 * Parses a tc element. Leading tcPr children go to one TableCellPropertiesHandler, whose results
 * are forwarded to the writer context. From the first other child onward, every element goes to
 * the block content handling of the base class. When the cell ends, the context's current run is
 * closed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.CellProperties;

import org.xml.sax.Attributes;

public class TableCellHandler extends BlockContainerHandler implements TableCellPropertiesHandler.TableCellPropertiesListener
{
    /**
     * False from startElement until the first child that is not tcPr; once true it stays true for
     * the rest of the cell.
     */
    protected boolean inCellContent;
    protected TableCellPropertiesHandler tcPrHandler;

    public TableCellHandler(DocxWriterContext ctx)
    {
        super("tc", ctx);

        // Created once per cell handler and used for every leading tcPr; the cell itself is its
        // listener.
        tcPrHandler = new TableCellPropertiesHandler(this, ctx);
    }

    public void handleOther(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
    {
        if (inCellContent)
        {
            super.handleOther(handler, tagName, atts);
        }
        else
        {
            // only a leading tcPr is read as cell properties
            if (getLocalName(tagName, handler).compareTo("tcPr") == 0)
            {
                startChild(tcPrHandler, handler, tagName, atts);
            }
            else
            {
                // Any tcPr appearing after this point is no longer read as cell properties and is
                // passed to the base class instead.
                inCellContent = true;
                super.handleOther(handler, tagName, atts);
            }
        }
    }

    public void startElement(String name, Attributes attributes, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.startElement(name, attributes, handler);
        // Reset after the base start so each cell begins by accepting tcPr.
        inCellContent = false;
    }

    public void endElement(BaseOoxmlHandler handler)
    {
        ctx.get().closeRun();
    }

    public void onCellProperties(CellProperties properties)
    {
        // Properties are applied to the writer context as they arrive from the tcPr handler.
        ctx.get().applyCellProperties(properties);
    }
}
