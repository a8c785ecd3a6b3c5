/*
 * Parses a table cell. Any tcPr elements that come before other content go to a
 * CellPropertiesParser, whose result comes back through onCellProperties. Every other child is
 * handled as block content by BlockContainerHandler, and the end of the cell is reported to the
 * document model.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.CellProperties;

import org.xml.sax.Attributes;

public class TableCellParser extends BlockContainerHandler implements
        CellPropertiesParser.TcPropsListener {
    /**
     * False until the first child other than tcPr; from then on every child goes straight to the
     * block container.
     */
    protected boolean contentStarted;
    protected CellPropertiesParser cellProps;

    public TableCellParser(DocxContext docContext) {
        super("tc", docContext);
        // The properties parser is built once per cell parser and reports back to this object as
        // its TcPropsListener.
        cellProps = new CellPropertiesParser(this, docContext);
    }

    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);
        // Reset on every start so a reused parser again accepts tcPr at the head of the next cell.
        contentStarted = false;
    }

    @Override
    public void startChildElement(BaseOoxmlHandler context, String uri,
            Attributes atts) {
        if (contentStarted) {
            super.startChildElement(context, uri, atts);
            return;
        }

        String name = getLocalName(uri, context);
        if (name.compareTo("tcPr") == 0) {
            startChildHandler(cellProps, context, uri, atts);
        } else {
            // The flag is set before forwarding, so a tcPr after content is no longer routed to
            // cellProps.
            contentStarted = true;
            super.startChildElement(context, uri, atts);
        }
    }

    @Override
    public void endElement(BaseOoxmlHandler context) {
        // Uses the documentModel reference from BlockContainerHandler to close the cell in the
        // model.
        documentModel.get().endCell();
    }

    @Override
    public void onCellProperties(CellProperties props) {
        // Called by CellPropertiesParser; the properties go to the model for the current cell.
        documentModel.get().setCellProperties(props);
    }
}
