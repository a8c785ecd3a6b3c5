/*
 * Drives the parsing of a tbl element through a chain of dispatchers that replace one another as
 * the table's children arrive. Leading bookmarks come first, then at most one tblPr followed by at
 * most one tblGrid, then rows, with customXml and sdt wrappers let through at row level. Each
 * stage that meets an element it does not accept installs the next stage and hands that same
 * element on, so no element is lost at a switch. The writer context is told when the table begins
 * and ends, and it receives the parsed table properties.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementDispatcher;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.TableProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableHandler extends MappedElementHandler
    implements TablePropertiesExHandler.TablePropertiesListener
{
    /**
     * gridDone and propsDone let tblPr and tblGrid be accepted at most once each, and tblGrid only
     * after tblPr.
     */
    protected boolean gridDone;
    protected boolean propsDone;
    /**
     * The first-stage dispatcher is built once with this table as its owner and is reinstalled by
     * every startElement.
     */
    protected TableDispatcher rowDispatcher = new TableDispatcher(this);

    protected WeakReference<DocxWriterContext> ctx;

    public TableHandler(DocxWriterContext ctx)
    {
        super("tbl");

        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);
    }

    public void startElement(String name, Attributes attributes, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.startElement(name, attributes, handler);

        // The context is told a field begins before any child is dispatched; endElement balances
        // this with endField.
        ctx.get().beginField();
        // Reinstalling the first stage and clearing both flags makes each tbl start again from the
        // bookmark stage.
        dispatcher = rowDispatcher;
        gridDone = false;
        propsDone = false;
    }

    public void endElement(BaseOoxmlHandler handler)
    {
        ctx.get().endField();
    }

    public void onTableProperties(TableProperties properties)
    {
        ctx.get().updateTableProperties(properties);
    }

    /**
     * Returns true when it consumed the element by starting a bookmark handler for bookmarkStart
     * or bookmarkEnd; false tells the caller to move on to the next stage.
     */
    public boolean handleBookmark(BaseOoxmlHandler handler, String tagName, Attributes atts)
        throws OOXMLException
    {
        String name = getLocalName(tagName, handler);
        ElementHandler h = null;

        if (name.compareTo("bookmarkStart") == 0)
        {
            h = new BookmarkStartHandler(ctx.get());
        }
        else if (name.compareTo("bookmarkEnd") == 0)
        {
            h = new BookmarkEndHandler(ctx.get());
        }
        else
        {
            // a name cannot match both, so any other element is reported as not handled
            if (name.compareTo("tblPr") == 0 && name.compareTo("tblGrid") == 0)
            {
                handler.redirectToSkip();
                return true;
            }

            return false;
        }

        startChild(h, handler, tagName, atts);
        return true;
    }

    /**
     * Used once rows have begun: bookmarks start their handlers as in handleBookmark, but any
     * other element is skipped instead of being handed back.
     */
    public void handleBookmarkElement(BaseOoxmlHandler handler, String tagName, Attributes atts)
        throws OOXMLException
    {
        String name = getLocalName(tagName, handler);
        ElementHandler h = null;

        if (name.compareTo("bookmarkStart") == 0)
        {
            h = new BookmarkStartHandler(ctx.get());
        }
        else if (name.compareTo("bookmarkEnd") == 0)
        {
            h = new BookmarkEndHandler(ctx.get());
        }
        else
        {
            handler.redirectToSkip();
            return;
        }

        startChild(h, handler, tagName, atts);
    }

    /**
     * First stage: handles bookmarks ahead of the table properties and, on the first other
     * element, installs a TableBodyDispatcher and re-dispatches that element to it.
     */
    static class TableDispatcher extends ScopedHandler<TableHandler> implements ElementDispatcher
    {
        public TableDispatcher(TableHandler table)
        {
            super(table);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
        {
            TableHandler table = ownerRef.get();

            if (!table.handleBookmark(handler, tagName, atts))
            {
                table.dispatcher = new TableBodyDispatcher(table);
                table.dispatcher.dispatch(handler, tagName, atts);
            }
        }
    }

    /**
     * Second stage. For children tblPr, tblGrid, tr, the first two start their handlers and tr
     * installs a TableRowDispatcher. If tblGrid comes before tblPr, propsDone is still false, so
     * tblGrid falls through to the row stage and is skipped there, and so is a later tblPr.
     */
    static class TableBodyDispatcher extends ScopedHandler<TableHandler> implements ElementDispatcher
    {
        public TableBodyDispatcher(TableHandler table)
        {
            super(table);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
        {
            TableHandler table = ownerRef.get();
            String name = table.getLocalName(tagName, handler);

            if (!table.propsDone && name.compareTo("tblPr") == 0)
            {
                table.propsDone = true;
                // The table itself listens for the parsed properties, which end up in
                // updateTableProperties on the context.
                table.startChild(new TablePropertiesHandler(table, table.ctx.get()),
                    handler, tagName, atts);
            }
            else if (table.propsDone && !table.gridDone &&
                name.compareTo("tblGrid") == 0)
            {
                table.gridDone = true;
                table.startChild(new TableGridHandler(), handler, tagName, atts);
            }
            else
            {
                table.dispatcher = new TableRowDispatcher(table);
                table.dispatcher.dispatch(handler, tagName, atts);
            }
        }
    }

    /**
     * Final stage, which stays installed: each tr gets its own TableRowHandler, customXml and sdt
     * push dispatchers instead of starting a child, bookmarks are handled, and everything else is
     * skipped.
     */
    static class TableRowDispatcher extends ScopedHandler<TableHandler> implements ElementDispatcher
    {
        public TableRowDispatcher(TableHandler table)
        {
            super(table);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
        {
            TableHandler table = ownerRef.get();
            String name = table.getLocalName(tagName, handler);

            if (name.compareTo("tr") == 0)
            {
                table.startChild(new TableRowHandler(table.ctx.get()),
                    handler, tagName, atts);
            }
            else if (name.compareTo("customXml") == 0)
            {
                table.pushDispatcher(new MappedElementHandler.TransparentWrapper(table, "customXml"));
            }
            else if (name.compareTo("sdt") == 0)
            {
                // Both SdtContentHandler and a transparent wrapper for sdt are pushed;
                // SdtContentHandler is the one that lets sdtContent through to a new
                // TableRowDispatcher.
                table.pushDispatcher(new SdtContentHandler(table));
                table.pushDispatcher(new MappedElementHandler.TransparentWrapper(table, "sdt"));
            }
            else
                table.handleBookmarkElement(handler, tagName, atts);
        }
    }

    /**
     * Accepts only sdtContent inside an sdt. On sdtContent it pushes a new TableRowDispatcher plus
     * a transparent wrapper, so the rows inside are dispatched like top-level rows. Any other
     * child of the sdt is skipped.
     */
    static class SdtContentHandler extends ScopedHandler<TableHandler> implements ElementDispatcher
    {
        public SdtContentHandler(TableHandler table)
        {
            super(table);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts)
        {
            TableHandler table = ownerRef.get();
            String name = table.getLocalName(tagName, handler);

            if (name.compareTo("sdtContent") == 0)
            {
                table.pushDispatcher(new TableRowDispatcher(table));
                table.pushDispatcher(new MappedElementHandler.TransparentWrapper(table, "sdtContent"));
            }
            else
            {
                handler.redirectToSkip();
            }
        }
    }
}
