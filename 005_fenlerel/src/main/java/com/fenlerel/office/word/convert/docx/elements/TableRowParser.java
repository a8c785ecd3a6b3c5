/*
 * Parses a table row in two stages. RowPrefixHandler takes any tblPrEx elements and one trPr at
 * the head of the row, then RowChildHandler takes cells, bookmarks, customXml and sdt content,
 * with SdtRowHandler entering only sdtContent. Row properties can mark the row hidden, which sets
 * skipRow; after that, every later child of the row is skipped, and the docContext receives
 * neither the row properties nor endRow. Each startElement clears skipRow and reinstalls the
 * prefix stage.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.AbstractElementHandler;
import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableRowParser extends MappedElementHandler implements TablePropertyExceptionsParser.TblPropsListener,
        TableRowPropertiesParser.TrPropsListener {

    protected WeakReference<DocxContext> docContext;

    /**
     * True once trPr reports the row hidden; it is checked by both child stages, endElement and
     * both property callbacks.
     */
    protected boolean skipRow;

    public TableRowParser(DocxContext _docContext) {
        super("tr");

        assert (_docContext != null);
        docContext = new WeakReference<DocxContext>(_docContext);
    }

    /**
     * First stage of the row: it stays installed while tblPrEx elements keep coming.
     */
    static class RowPrefixHandler extends
            ScopedHandler<TableRowParser> implements ChildElementHandler {

        public RowPrefixHandler(TableRowParser _pRow) {
            super(_pRow);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableRowParser pRow = parentRef.get();

            if (pRow.skipRow) {
                context.skipElement();
                return;
            }

            String name = pRow.getLocalName(uri, context);

            // Each tblPrEx gets its own parser, which reports back through onTableProperties.
            if (name.compareTo("tblPrEx") == 0) {
                pRow.startChildHandler(
                        new TablePropertyExceptionsParser(pRow, pRow.docContext
                                .get()), context, uri, atts);
            } else {
                // The switch to RowChildHandler happens before trPr is parsed, so only one trPr at
                // the head of the row is read; a later one is skipped.
                pRow.childHandler = new RowChildHandler(pRow);
                if (name.compareTo("trPr") == 0) {
                    pRow.startChildHandler(new TableRowPropertiesParser(pRow),
                            context, uri, atts);
                } else {
                    // A row without trPr sends its first child, usually tc, straight to the new
                    // stage.
                    pRow.childHandler.startChildElement(context, uri, atts);
                }
            }
        }
    }

    static class RowChildHandler implements ChildElementHandler {
        WeakReference<TableRowParser> rowRef;

        public RowChildHandler(TableRowParser row) {
            rowRef = new WeakReference<TableRowParser>(row);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableRowParser row = rowRef.get();

            // Once a hidden trPr has set skipRow, cells and every other child are skipped.
            if (row.skipRow) {
                context.skipElement();
                return;
            }

            String name = row.getLocalName(uri, context);
            AbstractElementHandler p;

            if (name.compareTo("tc") == 0) {
                // Each cell gets its own TableCellParser sharing the row's docContext.
                p = new TableCellParser(row.docContext.get());
            } else if (name.compareTo("customXml") == 0) {
                row.pushHandler(new MappedElementHandler.TransparentScope(row, "customXml"));
                return;
            } else if (name.compareTo("sdt") == 0) {
                // For sdt, a HandlerScope and SdtRowHandler are pushed so the sdt's children reach
                // SdtRowHandler.
                row.pushHandler(new MappedElementHandler.HandlerScope(row, "sdt"));
                row.pushHandler(new SdtRowHandler(row));
                return;
            } else if (name.compareTo("bookmarkStart") == 0) {
                p = new BookmarkStartHandler(row.docContext.get());
            } else if (name.compareTo("bookmarkEnd") == 0) {
                p = new BookmarkEndHandler(row.docContext.get());
            } else {
                // Unknown children are skipped, not treated as an error.
                context.skipElement();
                return;
            }
            row.startChildHandler(p, context, uri, atts);
        }
    }

    /**
     * Handles the children of an sdt inside a row: only sdtContent is entered, with a
     * RowChildHandler so its cells are parsed like direct cells.
     */
    static class SdtRowHandler implements ChildElementHandler {
        WeakReference<TableRowParser> rowRef;

        public SdtRowHandler(TableRowParser row) {
            rowRef = new WeakReference<TableRowParser>(row);
        }

        public void startChildElement(BaseOoxmlHandler context, String uri,
                Attributes atts) {
            TableRowParser row = rowRef.get();

            // Unlike the other stages, this handler does not check skipRow; a hidden row's sdt
            // children still reach RowChildHandler, which then skips them.
            String name = row.getLocalName(uri, context);
            if (name.compareTo("sdtContent") == 0) {
                row.pushHandler(new MappedElementHandler.HandlerScope(row,
                        "sdtContent"));
                row.pushHandler(new RowChildHandler(row));
            } else {
                context.skipElement();
                return;
            }
        }
    }

    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);

        // Reset on every start, so a reused parser treats the next row as visible until its trPr
        // says otherwise.
        skipRow = false;
        childHandler = new RowPrefixHandler(this);
    }

    @Override
    public void endElement(BaseOoxmlHandler context) {
        // A hidden row never reports endRow.
        if (skipRow == false)
            docContext.get().endRow();
    }

    @Override
    public void onTableProperties(TableProperties props) {
        // A tblPrEx comes before trPr, so it is normally reported while skipRow is still false,
        // even if the row turns out hidden.
        if (skipRow == false)
            docContext.get().setTablePropertyExceptions(props);
    }

    @Override
    public void onRowProperties(TableRowProperties props) {
        // rowHidden is read only if set; without it skipRow keeps its current value.
        BooleanProperty hidden = (BooleanProperty) props
                .getPropertyIfSet(TableRowProperties.rowHiddenId);
        if (hidden != null) {
            // For example, a rowHidden of true sets skipRow, so setRowProperties, later cells and
            // endRow are all skipped; an explicit false leaves the row visible.
            skipRow = hidden.getValue();
        }
        if (skipRow == false)
            docContext.get().setRowProperties(props);
    }
}
