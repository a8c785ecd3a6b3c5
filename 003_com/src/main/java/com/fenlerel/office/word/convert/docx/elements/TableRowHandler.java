/*
 * Parses a tr element by accepting any number of tblPrEx elements first, then an optional trPr,
 * then the row content of cells, bookmarks and customXml or sdt wrappers. The del row property
 * decides whether the row is hidden. A hidden row applies neither row nor table exception
 * properties, skips children dispatched while RowDispatcher is still installed, and does not flush
 * the writer at its end. Otherwise the writer context receives the properties as they are parsed
 * and is flushed when the row closes.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementDispatcher;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableRowHandler extends MappedElementHandler
implements TablePropertiesExHandler.TablePropertiesListener, TableRowPropertiesHandler.TableRowPropertiesListener
{
    /**
     * Cleared by startElement and changed again only when a row property set carries del.
     */
    protected boolean hidden;

    protected WeakReference<DocxWriterContext> ctx;

    public TableRowHandler(DocxWriterContext ctx)
    {
        super("tr");

        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);
    }

    public void onRowProperties(TableRowProperties properties)
    {
        // When del is absent the flag is left as it is; for example, del=true sets hidden, so
        // applyTableRowProperties is not called for that row.
        BooleanProperty ip = (BooleanProperty) properties.getProperty(TableRowProperties.del);
        if (ip != null)
            hidden = ip.getValue();

        if (!hidden)
            ctx.get().applyTableRowProperties(properties);
    }

    public void startElement(String name, Attributes attributes, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.startElement(name, attributes, handler);

        hidden = false;
        // A fresh RowDispatcher on every start puts the row back at its tblPrEx stage.
        dispatcher = new RowDispatcher(this);
    }

    public void endElement(BaseOoxmlHandler handler)
    {
        // Only rows that are not hidden flush the writer context when they end.
        if (!hidden)
        {
            ctx.get().flushWriter();
        }
    }

    public void onTableProperties(TableProperties properties)
    {
        if (!hidden)
            ctx.get().applyTableProperties(properties);
    }

    /**
     * First stage: every tblPrEx starts its own TablePropertiesExHandler and keeps this stage
     * installed; the first other element installs a RowContentHandler before it is handled.
     */
    static class RowDispatcher extends ScopedHandler<TableRowHandler> implements ElementDispatcher
    {
        public RowDispatcher(TableRowHandler row)
        {
            super(row);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts) throws OOXMLException
        {
            TableRowHandler row = ownerRef.get();

            if (row.hidden)
            {
                handler.redirectToSkip();
            }
            else
            {
                String name = row.getLocalName(tagName, handler);

                if (name.compareTo("tblPrEx") == 0)
                {
                    row.startChild(new TablePropertiesExHandler(row, row.ctx.get()),
                        handler, tagName, atts);
                }
                else
                {
                    // RowContentHandler is installed before trPr is started, so only the first
                    // trPr is read as row properties; a later trPr reaches RowContentHandler and
                    // is skipped.
                    row.dispatcher = new RowContentHandler(row);

                    if (name.compareTo("trPr") == 0)
                    {
                        row.startChild(new TableRowPropertiesHandler(row), 
                            handler, tagName, atts);
                    }
                    else
                    {
                        // A row without trPr passes its first content element, for example a tc,
                        // straight to RowContentHandler.
                        row.dispatcher.dispatch(handler, tagName, atts);
                    }
                }
            }
        }
    }
    
    /**
     * Row content stage, holding the row through a weak reference. A tc gets a new
     * TableCellHandler and bookmarks get bookmark handlers. customXml and sdt push dispatchers
     * instead of starting a child, and anything else is skipped.
     */
    static class RowContentHandler implements ElementDispatcher
    {
        WeakReference<TableRowHandler> ref;

        public RowContentHandler(TableRowHandler row)
        {
            ref = new WeakReference<TableRowHandler>(row);
        }

        public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts)
            throws OOXMLException
        {
            TableRowHandler row = ref.get();
            String name = row.getLocalName(tagName, handler);
            ElementHandler h = null;

            if (name.compareTo("tc") == 0)
                h = new TableCellHandler(row.ctx.get());
            else if (name.compareTo("customXml") == 0)
            {
                row.pushDispatcher(new MappedElementHandler.TransparentWrapper(row, "customXml"));
                return;
            }
            else if (name.compareTo("sdt") == 0)
            {
                // For sdt, the pushed SdtContentRowHandler is what turns the sdt's sdtContent back
                // into row content.
                row.pushDispatcher(new MappedElementHandler.TransparentWrapper(row, "sdt"));
                row.pushDispatcher(new SdtContentRowHandler(row));
                return;
            }
            else if (name.compareTo("bookmarkStart") == 0)
            {
                h = new BookmarkStartHandler(row.ctx.get());
            }
            else if (name.compareTo("bookmarkEnd") == 0)
            {
                h = new BookmarkEndHandler(row.ctx.get());
            }
            else
            {
                handler.redirectToSkip();
                return;
            }

            row.startChild(h, handler, tagName, atts);
        }
    }

    /**
     * Accepts only sdtContent inside an sdt within a row. It pushes a transparent wrapper and a
     * new RowContentHandler so that cells inside sdtContent are read like direct cells; any other
     * sdt child is skipped.
     */
    static class SdtContentRowHandler implements ElementDispatcher
    {
         WeakReference<TableRowHandler> ref;

         public SdtContentRowHandler(TableRowHandler row)
         {
             ref = new WeakReference<TableRowHandler>(row);
         }

         public void dispatch(BaseOoxmlHandler handler, String tagName, Attributes atts)
         {
             TableRowHandler row = ref.get();
             String name = row.getLocalName(tagName, handler);

             if (name.compareTo("sdtContent") == 0)
             {
                 row.pushDispatcher(new MappedElementHandler.TransparentWrapper(row, "sdtContent"));
                 row.pushDispatcher(new RowContentHandler(row));
             }
             else
             {
                 handler.redirectToSkip();
             }
         }
    }
}
