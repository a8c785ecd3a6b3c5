/*
 * Extends an existing layout tree so that it covers the document range [start, start + _length)
 * passed to reset. Filling begins at the top-level box through fillRow. fillRow grows the
 * paragraph node at the position, or descends into a table there via fillTableAt and fillTable, or
 * continues a table that ends just before the range. It then builds new paragraph and table nodes
 * for what remains via fillRange. collectRows and createCell build new tables and recurse into
 * fillRange for cell content. All methods share start and _length as a cursor: consumed positions
 * advance start and shrink _length, and the clamp helpers never reach past start + _length.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.layout.CompositeLayoutNode;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

public class BoxFiller {
    /**
     * start is the next document position to lay out and _length the part of the range still left;
     * consumers advance start by what they take from _length, so start + _length stays the range
     * end except where fillTable narrows _length to one cell.
     */
    int
            _length, // remaining length
            start;

    /**
     * Set only in fillRow at level 0, to the box offset of a table being filled; stays -1 from
     * reset otherwise.
     */
    public int paragraphStart;

    /**
     * modified turns true when a node is created or a paragraph is split; atStart when a paragraph
     * is grown at its local position 0.
     */
    public boolean modified, atStart;

    /**
     * Set only while reset runs; supplies the document model and the root box.
     */
    DocumentBoxMaster context;

    /**
     * Turns true when a created cell's cell properties carry property 519; the table's cell
     * properties are then applied after its cells are built.
     */
    private boolean hasCell;

    /**
     * Set when fillRange inserts a nested table into a TableCell.
     */
    public boolean containsCell;

    /**
     * Fills one container from local position pos and returns the positions consumed, which equals
     * how far start was advanced meanwhile.
     */
    private int fillRow(CompositeLayoutNode row, int pos,
                        int level) {
        int consumed = 0;

        NodeIterator iterator = row.cursorAtOffset(pos);

        // atEnd stays true only when the cursor lies past the last child, the one case where a
        // preceding table may be continued.
        boolean atEnd = true;
        if (iterator.hasNext()) {
            pos -= iterator.getOffset(); // convert to local position

            LayoutNode el = iterator.peek();

            if (el instanceof SimpleLayoutNode) {
                consumed += fillParagraph(row, iterator, (SimpleLayoutNode) el, pos);
                atEnd = false;

            } else if (el instanceof TableLayout) {
                // Recorded only for the top-level box, as the offset where the table begins.
                if (level == 0)
                    paragraphStart = iterator.getOffset();

                // The table sits one level deeper; its growth is reported to the cursor through
                // adjustLength before the cursor steps past it.
                int dc = fillTableAt((TableLayout) el, pos, level + 1);
                iterator.adjustLength(dc);
                consumed += dc;

                iterator.next();

                atEnd = false;
            } else {
                atEnd = false;
            }
        }

        // Past the last child: if that child is a table and the position before start still
        // belongs to a table one level deeper, the range continues that table, so it is filled
        // from its end.
        if (atEnd && iterator.hasPrevious()) {
            LayoutNode el = iterator.previous();

            if (el instanceof TableLayout) {
                if (clampLength(start - 1, level + 1, ElementPropertiesType.tableProperties) > 0) {
                    int d = fillTableAt((TableLayout) el, el.length(), level + 1);
                    iterator.adjustLength(d);
                    consumed += d;
                }
            }

            iterator.next();
        }

        // What no existing child took is built as new nodes; fillRange does not move start or
        // _length, so they are advanced here.
        if (_length > 0) {
            int l = fillRange(row, iterator, start, level);
            consumed += l;
            start += l;
            _length -= l;
        }

        return consumed;
    }

    /**
     * Creates paragraph and table nodes from document position pos and adds them through the
     * iterator, returning the positions covered; at level 0 it runs to the range end, inside a
     * table to the end of the cell at pos, clipped to that range.
     */
    private int fillRange(LayoutNode composite, NodeIterator iterator,
                          int pos, int level) {

        ElementRangeSink document = context._document;

        int len = start + _length - pos;
        if (level > 0) {
            len = clampLength(pos, level, ElementPropertiesType.cellProperties);
        }

        int posEnd = pos + len;

        for (; pos < posEnd;) {
            // A deeper table level at pos means a nested table starts here; it is built whole, one
            // level down, and skipped by its length.
            if (document.getTableLevel(pos) > level) {
                containsCell |= (composite instanceof TableCell);
                LayoutNode el = createTable(pos, level + 1);
                iterator.add(el);

                pos += el.length();
            } else {
                // Otherwise one paragraph node per paragraph element, cut at the range end: start
                // 10, _length 5, pos 12 and an element of length 8 give a node of length 3.
                int l = clampSpan(pos, ElementPropertiesType.paragraphProperties);

                SimpleLayoutNode node = new SimpleLayoutNode();
                node.setLength(l);
                iterator.add(node);
                modified = true;

                pos += l;
            }
        }

        // posEnd - len is the pos passed in, so the result is the distance advanced.
        return pos - (posEnd - len);
    }

    /**
     * Grows the paragraph node at the cursor by its share of the range, advancing start and
     * _length and returning the growth, then may split it so the text after pos becomes its own
     * node.
     */
    private int fillParagraph(LayoutNode parent, NodeIterator iterator,
                              SimpleLayoutNode paragraph, int pos) {

        ElementRangeSink document = context._document;

        boolean split = true;
        int consumed = 0;

        // The growth comes from the paragraph element at start - 1, less one; when start is 0 or
        // that gives 0, the length of the paragraph element at start is used.
        int offset =
                (start > 0 ? (document.getElementLength(start - 1,
                        ElementPropertiesType.paragraphProperties) - 1) : 0);

        if (offset == 0) {
            offset = document.getElementLength(start,
                    ElementPropertiesType.paragraphProperties);
        }

        // A growth past the range end is clipped; _length then drops to 0 and split is false, so
        // no split follows.
        if (offset > _length) {
            split = false;
            offset = _length;
        }

        if (offset > 0) {
            paragraph.setLength(paragraph.length() + offset);
            if (pos == 0)
                atStart = true;

            start += offset;
            _length -= offset;
            consumed += offset;

            pos += offset;
            iterator.adjustLength(offset);

            iterator.peek();
        }

        assert (pos < paragraph.length());

        // Example: a paragraph of 10 grown by 3 at pos 4 becomes 13 with pos 7, then keeps 7 and a
        // new node of 6 follows it; the cursor is moved back afterwards.
        if (pos > 0 && (_length > 0 || split)) {
            synchronized (parent) {
                SimpleLayoutNode node = new SimpleLayoutNode();
                node.setLength(paragraph.length() - pos);
                paragraph.setLength(pos);
                iterator.adjustLength(-node.length());
                iterator.next();
                iterator.add(node);
                iterator.previous();
                modified = true;
            }
        }

        return consumed;
    }

    /**
     * When canFitTable holds, fillTable does the work; otherwise the row at pos is filled in place
     * or the last row continued, and any rest becomes new rows through collectRows.
     */
    private int fillTableAt(TableLayout table, int pos, int level) {
        int consumed = 0;

        if (canFitTable(table, level)) {
            consumed += fillTable(table, pos, level);
        } else { // perform row filling
            NodeIterator iterator = table.cursorAt(pos);

            if (iterator.hasNext()) {
                pos -= iterator.getOffset(); // convert to local position

                CompositeLayoutNode el = (CompositeLayoutNode) iterator
                        .next();

                // The row keeps this level; fillRow adds one only for tables inside it.
                int d = fillRow(el, pos, level);
                iterator.adjustLength(d);
                consumed += d;

            } else if (iterator.hasPrevious()) {
                CompositeLayoutNode el = (CompositeLayoutNode) iterator
                        .previous();

                assert (el instanceof CompositeLayoutNode);

                // The last row is continued only when the element before start is a cell at
                // level.
                if (clampLength(start - 1, level, ElementPropertiesType.cellProperties) > 0) {
                    int d = fillRow(el, el.length(), level);
                    iterator.adjustLength(d);
                    consumed += d;
                }
                iterator.next();
            }

            if (_length > 0) {
                // The table's current index is set from the cursor before collectRows inserts
                // cells.
                table.setCurrentIndex((TableLayout.PositionIterator) iterator);
                int l = collectRows(table, start, level);
                start += l;
                _length -= l;
                consumed += l;
            }
        }

        return consumed;

    }

    /**
     * Fills a table in absolute positions built from tablePos, the start of the table at this
     * level holding start: first the existing cell around start, then new cells and rows up to the
     * smaller of table end and range end.
     */
    private int fillTable(TableLayout table, int pos, int level) {
        int consumed = 0;

        TableLayout.PositionIterator iterator = (TableLayout.PositionIterator) table.cursorAt(pos);

        if (iterator == null)
            iterator = (TableLayout.PositionIterator) table.getLastPosition();

        // start of the table containing the current position
        int tablePos = context._document.findTableElementStart(start, level, ElementPropertiesType.tableProperties);

        // pos becomes the absolute start of the cell under the cursor, refilled only if start lies
        // inside it.
        if (iterator != null && iterator.hasNext()) {
            pos = tablePos + iterator.getOffset();

            int len = clampLength(pos, level, ElementPropertiesType.cellProperties);

            if (start < pos + len) {
                CompositeLayoutNode el = (CompositeLayoutNode) iterator
                        .nextCell();

                int sv = _length;
                int ss = start;
                // _length is narrowed to the rest of this cell so filling stops at its end, then
                // restored minus what was used: _length 20 with the cell ending 5 past start
                // narrows to 5; if 5 are consumed, _length returns as 15 and start moves by 5.
                _length = pos + len - start;

                int d = fillRow(el, start - pos, level);

                _length = sv - d;
                start = ss + d;
                consumed += d;

                iterator.adjustLength(d);
            }
        }

        if (_length > 0) {
            pos = start;
            hasCell = false; // by default

            int len = tablePos + clampLength(tablePos, level, ElementPropertiesType.tableProperties);
            if (len > start + _length)
                len = start + _length;

            for (; pos < len;) {
                int tlen = clampLength(pos, level, ElementPropertiesType.tableRowProperties);

                int trOffset = context._document.findTableElementStart(pos,
                        level, ElementPropertiesType.tableRowProperties);
                // A row that begins exactly at pos, other than the table's first row, gets a new
                // layout row before its cells go in.
                if (trOffset != tablePos && trOffset == pos) {
                    table.splitRowAtCurrent();
                }

                int trEnd = pos + tlen;
                if (trEnd > len)
                    trEnd = len;
                for (; pos < trEnd;) {
                    int clen = clampLength(pos, level, ElementPropertiesType.cellProperties);

                    int sv = _length;
                    // _length is set to the cell length so createCell's content stops at the cell
                    // end; pos equals start throughout this loop.
                    _length = clen;

                    TableCell c = createCell(pos, level);

                    int rd = c.length();
                    pos += rd;

                    _length = sv - rd;
                    start += rd;
                    consumed += rd;

                    table.insertCell(c);

                    TableLayout.PositionIterator it = table.getPosition(c);
                    if (it != null) {
                        it.adjustLength(rd);
                    }
                }

                // Another row follows inside the range, so the current row is split off; no split
                // follows the last row.
                if (pos < len) {
                    table.splitRowAtCurrent();
                }
            }

            if (hasCell) {
                table.applyCellProperties(tablePos, level, context._document);
                hasCell = false;
            }

        }

        return consumed;

    }

    /**
     * True when there is no cell to refill at start: the table has no positions, or the cell at
     * start's local position, whose absolute start is the table start plus the cell offset, ends
     * at or before start.
     */
    private boolean canFitTable(TableLayout node, int level) {
        int offset = context._document.findTableElementStart(start, level, ElementPropertiesType.tableProperties);

        TableLayout.PositionIterator iterator = (TableLayout.PositionIterator) node
                .cursorAt(start - offset);

        if (iterator == null) {
            iterator = (TableLayout.PositionIterator) node.getLastPosition();
            if (iterator == null || !iterator.hasNext()) {
                return true;
            }
        }

        offset += iterator.getOffset();
        return (offset + clampLength(offset, level, ElementPropertiesType.cellProperties))
                <= start;
    }

    private void fillFromStart() {
        int level = 0;
        CompositeLayoutNode parent = (CompositeLayoutNode) context._documentBox;
        int pos = start;

        fillRow(parent, pos, level);
    }

    /**
     * Length of the element of type prop from pos, cut to end no later than start + _length.
     */
    private int clampSpan(int pos, ElementPropertiesType prop) {
        int end = pos + context._document.getElementLength(pos, prop);
        return end > start + _length ? start + _length - pos
                : end - pos;
    }

    /**
     * Same clipping for the table element of this type and level; callers that temporarily change
     * _length move this limit too.
     */
    private int clampLength(int pos, int level, ElementPropertiesType type) {
        int len = context._document.getTableElementLength(pos, level, type);
        int end = pos + len;
        return end > start + _length ? start + _length - pos : len;
    }

    /**
     * Creates the cells of each row of the table element at pos and inserts them into table,
     * splitting rows between rows only; it leaves start and _length for the caller to advance by
     * the returned count.
     */
    private int collectRows(TableLayout table, int pos, int level) {
        int consumed = 0;
        int tablePos = pos;

        hasCell = false; // by default

        int len = clampLength(pos, level, ElementPropertiesType.tableProperties);

        for (int limit = pos + len; pos < limit;) {
            int tlen = clampLength(pos, level, ElementPropertiesType.tableRowProperties);

            int trEnd = pos + tlen;

            // for each TableCell
            for (; pos < trEnd;) {
                TableCell c = createCell(pos, level);
                int tblen = c.length();
                pos += tblen;
                consumed += tblen;
                table.insertCell(c);
            }

            if (pos < limit) {
                table.splitRowAtCurrent();
            }
        }

        if (hasCell) {
            table.applyCellProperties(tablePos, level, context._document);
        }
        return consumed;
    }

    private TableLayout createTable(int pos, int level) {
        TableLayout table = new TableLayout();
        collectRows(table, pos, level);
        return table;
    }

    /**
     * Content is filled at the same level, where fillRange stops at the end of the cell at pos.
     */
    private TableCell createCell(int pos, int level) {
        TableCell cell = new TableCell();
        if (context._document.getTableProperties(pos, level, ElementPropertiesType.cellProperties).getProperty(519) != null)
            hasCell = true;
        NodeIterator iterator = cell.cursorAtOffset(0);
        fillRange(cell, iterator, pos, level);
        return cell;
    }

    /**
     * Runs one whole fill for [pos, pos + len) while holding the master's lock; modified, atStart,
     * paragraphStart and containsCell stay readable afterwards.
     */
    public void reset(DocumentBoxMaster toBeCleaned, int pos, int len) {
        synchronized (toBeCleaned) {
            context = toBeCleaned;
            start = pos;
            _length = len;
            modified = false;
            atStart = false;
            paragraphStart = -1;
            containsCell = false;
            fillFromStart();
            context = null; // release the reference
        }
    }

}
