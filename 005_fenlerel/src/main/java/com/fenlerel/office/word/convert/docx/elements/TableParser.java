/*
 * Parses a table element by replacing its child handler in stages as children arrive: first
 * leading bookmarks, then one tblPr and a tblGrid that must follow it, then rows, customXml, sdt
 * and bookmarks. The docContext is told when the table starts and ends, and table properties reach
 * it through onTableProperties. The nested handlers keep no state of their own; they read and set
 * childHandler and the two flags on the owning parser, which startElement resets for each table.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.TableProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableParser extends MappedElementHandler implements TablePropertyExceptionsParser.TblPropsListener {

    protected WeakReference<DocxContext> docContext;

    /**
     * Set once the first tblGrid is passed to its parser; a later tblGrid is not recognised and is
     * skipped by handleBookmark.
     */
    protected boolean gridParsed;
    /**
     * Set once the first tblPr is passed to its parser; a second tblPr falls through to
     * TableChildHandler and is skipped.
     */
    protected boolean propsParsed;

    /**
     * Built once with the parser and reinstalled by startElement, so each table starts again at
     * the bookmark stage.
     */
    protected TableBodyHandler bodyHandler = new TableBodyHandler(this);

    public TableParser(DocxContext _docContext) {
        super("tbl");

        assert (_docContext != null);
        docContext = new WeakReference<DocxContext>(_docContext);
    }

    /**
     * First stage: bookmarks before the table properties are handled here, and the stage stays in
     * place for them.
     */
    static class TableBodyHandler extends
            ScopedHandler<TableParser> implements ChildElementHandler {

        public TableBodyHandler(TableParser _pTable) {
            super(_pTable);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableParser pTable = parentRef.get();

            if (!pTable.tryHandleBookmark(context, uri, atts)) {
                // Any other element ends this stage and is replayed to the new TableStartHandler,
                // so it is not lost.
                pTable.childHandler = new TableStartHandler(pTable);
                pTable.childHandler.startChildElement(context, uri, atts);
            }
        }
    }

    /**
     * Second stage: accepts the properties and then the grid, in that order.
     */
    static class TableStartHandler extends
            ScopedHandler<TableParser> implements ChildElementHandler {

        public TableStartHandler(TableParser _pTable) {
            super(_pTable);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableParser pTable = parentRef.get();

            String name = pTable.getLocalName(uri, context);
            // For example, children tblPr, tblGrid, tr start TblPrHandler, then TableGridParser,
            // then switch to TableChildHandler for tr.
            if ((pTable.propsParsed == false)
                    && (name.compareTo("tblPr") == 0)) {
                pTable.propsParsed = true;
                pTable.startChildHandler(
                        new TblPrHandler(pTable, pTable.docContext
                                .get()), context, uri, atts);
            } else if ((pTable.propsParsed == true)
                    && (pTable.gridParsed == false)
                    && (name.compareTo("tblGrid") == 0)) {
                pTable.gridParsed = true;
                pTable.startChildHandler(new TableGridParser(), context, uri,
                        atts);
            } else {
                // Anything else ends the second stage for good and is forwarded to the new
                // handler, so a later tblPr or tblGrid is skipped.
                pTable.childHandler = new TableChildHandler(pTable);
                pTable.childHandler.startChildElement(context, uri, atts);
            }
        }

    }

    /**
     * Third stage: handles the table body for the rest of the table and, through SdtTableHandler,
     * inside sdtContent.
     */
    static class TableChildHandler extends
            ScopedHandler<TableParser> implements ChildElementHandler {

        public TableChildHandler(TableParser _pTable) {
            super(_pTable);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableParser pTable = parentRef.get();

            String name = pTable.getLocalName(uri, context);

            if (name.compareTo("tr") == 0) {
                // Each row gets its own TableRowParser bound to the same docContext.
                pTable.startChildHandler(
                        new TableRowParser(pTable.docContext
                                .get()), context, uri, atts);
            } else if (name.compareTo("customXml") == 0) {
                // customXml gets a TransparentScope pushed on this parser and no handler of its
                // own.
                pTable.pushHandler(
                        new MappedElementHandler.TransparentScope(pTable, "customXml"));
            } else if (name.compareTo("sdt") == 0) {
                // An sdt gets SdtTableHandler and an sdt HandlerScope pushed, so that
                // SdtTableHandler sees the sdt's children.
                pTable.pushHandler(new SdtTableHandler(pTable));
                pTable.pushHandler(
                        new MappedElementHandler.HandlerScope(pTable, "sdt"));
            } else {
                // Bookmarks are still handled here; every other name is skipped.
                pTable.handleBookmark(context, uri, atts);
            }

        }

    }

    /**
     * Handles the children of an sdt inside a table: only sdtContent is entered, and other
     * children such as its properties are skipped.
     */
    static class SdtTableHandler extends
            ScopedHandler<TableParser> implements ChildElementHandler {

        public SdtTableHandler(TableParser _pTable) {
            super(_pTable);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableParser pTable = parentRef.get();

            String name = pTable.getLocalName(uri, context);
            if (name.compareTo("sdtContent") == 0) {
                // Contents of sdtContent are handled by a TableChildHandler, so rows inside a
                // content control are parsed like direct rows.
                pTable.pushHandler(new TableChildHandler(
                        pTable));
                pTable.pushHandler(
                        new MappedElementHandler.HandlerScope(pTable,
                                "sdtContent"));
            } else {
                context.skipElement();
                return;
            }
        }
    }

    /**
     * Starts a handler for bookmarkStart or bookmarkEnd and returns true; for other names it
     * returns false so the caller can pick the next stage.
     */
    public boolean tryHandleBookmark(BaseOoxmlHandler context, String uri,
            Attributes atts) {
        ElementHandler handler = null;
        String name = getLocalName(uri, context);

        if (name.compareTo("bookmarkStart") == 0) {
            handler = new BookmarkStartHandler(docContext.get());
        } else if (name.compareTo("bookmarkEnd") == 0) {
            handler = new BookmarkEndHandler(docContext.get());
        } else {
            if ((name.compareTo("tblPr") == 0)
                    && (name.compareTo("tblGrid") == 0)) {
                context.skipElement();
                return true;
            }

            return false;
        }

        startChildHandler(handler, context, uri, atts);
        return true;
    }

    /**
     * Like tryHandleBookmark, but skips any element that is not a bookmark instead of reporting
     * back, so it is the last fallback for table children.
     */
    public void handleBookmark(BaseOoxmlHandler context, String uri,
            Attributes atts) {
        ElementHandler handler = null;
        String name = getLocalName(uri, context);

        if (name.compareTo("bookmarkStart") == 0) {
            handler = new BookmarkStartHandler(docContext.get());
        } else if (name.compareTo("bookmarkEnd") == 0) {
            handler = new BookmarkEndHandler(docContext.get());
        } else {
            context.skipElement();
            return;
        }

        startChildHandler(handler, context, uri, atts);
        return;
    }

    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);
        // The table is opened in the context before any child is parsed, so later row and property
        // calls apply to it.
        docContext.get().startTable();

        childHandler = bodyHandler;

        // Both flags are cleared so a reused parser accepts a new tblPr and tblGrid.
        gridParsed = false;
        propsParsed = false;
    }

    @Override
    public void endElement(BaseOoxmlHandler context) {
        // Closes the table in the docContext that startElement opened.
        docContext.get().endTable();
    }

    @Override
    public void onTableProperties(TableProperties props) {
        // Callback from the tblPr parser; the properties go to the docContext for the current
        // table.
        docContext.get().setTableProperties(props);
    }
}
