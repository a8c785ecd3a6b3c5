/*
 * Stores document text as a two-level tree: the tree keeps an array of nodes with cumulative end
 * positions in _ends, and each node keeps pieces that point into text held by the content
 * provider. Pieces cover at most 512 characters. Loading text goes through appendText into the
 * original content, while edits append their characters to the edited content and splice new
 * pieces into nodes. Lookups call findIndex on the tree and then on a node; entry 0 of both arrays
 * is a sentinel, so index - 1 reads a valid start. Undoable edits return commands that keep the
 * affected pieces so they can be put back.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.text.GetChars;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.office.word.documentModel.ITextTree;
import com.fenlerel.office.word.documentModel.ILengthProvider;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class TextTree extends TextNodeBase implements ITextTree
{
    /**
     * Source of the characters that pieces refer to; it is opened in the constructor and again by
     * load, and it is flushed before serialization.
     */
    protected TextContentProvider _textContentProvider;

    private static final long serialVersionUID = 1207464191728016398L;

    public TextTree(TempFileManager tfm, String uid, boolean ro) throws IOException
    {
        super();
        _textContentProvider = new TextContentProvider(tfm, uid, ro);
        // Starting with one empty node gives findIndex, getLength and appendPiece a real node at
        // index 1 to work on.
        TextNode node = createNode();
        appendChecked(node);
    }

    /**
     * Removes length characters from start, where nodeIndex is the node holding start. Example
     * with node ends 0,100,200,300, start 50 and length 200: node 1 loses 50 characters in place,
     * node 2 is wholly covered and counted, and node 3 loses its first 50.
     */
    private void deleteRange(int start, int nodeIndex, int length)
    {
        int num_removed_nodes = 0;
        int i       = nodeIndex;
        int len     = length;
        int pos     = start;

        while (len > 0) {
            int offset  = pos - _ends[i - 1];
            int l_len   = Math.min(_ends[i] - pos, len);

            // A wholly covered node is not edited here; it is only counted, and all such nodes are
            // dropped together after the loop.
            if (l_len == _ends[i] - _ends[i - 1])
                num_removed_nodes++;
            else {
                // A partial removal can leave a piece cut in two, which needs one spare slot; the
                // assert records that only the first node visited can be in this state.
                if (((TextNode[])_objects)[i].getFreeSlots() < 1) {
                    assert (i == nodeIndex);
                    ((TextNode[])_objects)[i].grow();
                }
                ((TextNode[])_objects)[i].removeRange(offset, l_len);
            }
            pos += l_len;
            len -= l_len;
            i++;
        }
        // When the first node is cut part way and the deletion runs past its end, its end becomes
        // start, and nodeIndex moves on to the next node.
        if ((_ends[nodeIndex - 1] != start) && (start + length >= _ends[nodeIndex]))
            _ends[nodeIndex++] = start;

        if (num_removed_nodes > 0) {
            // Wholly covered nodes are dropped here together with the shift of the later ends.
            // Otherwise the later ends only move back by the deleted length.
            removeEntries(nodeIndex + num_removed_nodes, num_removed_nodes,
                length);
            _length -= num_removed_nodes;
        }
        else
            shiftEnds(nodeIndex, -length);
    }

    private TextPiece[] createPieces(CharSequence _text)
    {
        //  Text is split into pieces of at most 512 characters
        int num = (_text.length() + 512 - 1) / 512;

        TextPiece[] pieces = new TextPiece[num];

        ITextContent content = _textContentProvider.getEdited();

        // The new text starts where the edited content ended before this append, so pos is read
        // first.
        int pos = content.getLength();
        content.appendText(_text);

        int    len     = _text.length();

        for (int i = 0; i < pieces.length; i++) {
            int l  = Math.min(512, len);

            pieces[i] = new TextPiece(content, pos, l);

            pos += l;
            len -= l;
        }

        return pieces;
    }

    /**
     * Builds fresh nodes from the pieces of before, then the new pieces, then the pieces of after.
     * The pieces are spread evenly over the smallest number of nodes that can hold them.
     */
    private Vector<TextNode> buildNodes(TextNode before, TextPiece[] pieces, TextNode after)
    {
        //  Build nodes with pieces that will be replaced
        Vector<TextNode> nodes = new Vector<TextNode>();

        TextNode firstNode = new TextNode();

        nodes.add(firstNode);

        int len =  pieces.length;

        // Node piece counts include the sentinel slot, hence the - 1 for each node.
        if (before != null)
            len += before._length - 1;

        if (after != null)
            len += after._length - 1;

        assert (len > 0);

        int capacity = firstNode.getMaxSize();
        // complete is ceil(len / (capacity - 1)) because one slot per node is the sentinel, and
        // nodelen spreads len evenly. For example, with capacity 16 and 40 pieces, complete = 54 /
        // 15 = 3 and nodelen = 14.
        int full = (capacity - 2 + len);
        int complete = full / (capacity - 1);

        int nodelen  = (len + complete - 1) / complete;

        if (before != null) {
            // Copying starts at 1 to skip the sentinel of the source node.
            fillNodes(nodes, (TextPiece[])before._objects,
                1,
                before._length,
                nodelen);
        }

        fillNodes(nodes, pieces, 0, pieces.length, nodelen);

        if (after != null) {
            fillNodes(nodes, (TextPiece[])after._objects,
                1,
                after._length,
                nodelen);
        }
        return nodes;
    }

    /**
     * Replaces delta nodes from start with nodes. extra is the text length that later node ends
     * move by.
     */
    private void spliceNodes(int start, int delta, Vector<TextNode> nodes, int extra)
    {
        assert (extra > 0);
        assert (start > 0 && start < _length);
        assert (delta > 0 && start + delta <= _length);

        // del is the net change in node count; a negative value means slots must be removed.
        int del = nodes.size() - delta;

        if (del < 0) {
            assert (extra >= 0);
            // extra is negated because removeEntries is given an amount to take away, as
            // deleteRange passes a deleted length there.
            removeEntries(start + delta, -del, -extra);
        } else {
            while (getFreeSlots() < del)
                grow();
            shiftEntries(start + delta, del, extra);
        }

        for (int i = 0; i < nodes.size(); i++) {
            TextNode node = nodes.elementAt(i);

            // Ends of the new nodes are rebuilt cumulatively from the end of the node before them.
            _ends[start]    = _ends[start - 1] + node.getLength();
            ((TextNode[])_objects)[start] = node;

            start++;
        }
        _length += del;
    }

    /**
     * Appends pieces[offset..len) to the last node in nodes, and then to new nodes, with at most
     * nodelen per call. offset moves by the count that appendAll returns. An empty range ends at
     * once.
     */
    private void fillNodes(Vector<TextNode> nodes, TextPiece[] pieces, int offset, int len, int nodelen)
    {
        TextNode node   = nodes.lastElement();

        while (true) {
            offset  += node.appendAll(pieces, offset,
                    Math.min(len - offset, nodelen));
            if (offset >= len)
                break;
            node    = new TextNode();
            nodes.add(node);
        }
    }

    /**
     * Returns the last piece of the last node, or null when there is no entry to extend.
     */
    private TextPiece getLastPiece()
    {
        if (_length != 0) {
            TextNode node = ((TextNode[])_objects)[_length - 1];
            if (node._length != 0)
                return ((TextPiece[])node._objects)[node._length - 1];
        }
        return null;
    }

    /**
     * Gives the absolute position where the piece holding position begins: the piece's start
     * within the node plus the node's start.
     */
    private int findPieceStart(int nodeIndex, int position)
    {
        assert (position >= _ends[nodeIndex - 1] && position < _ends[nodeIndex]);
        assert (nodeIndex > 0 && nodeIndex < _length);

        TextNode node = ((TextNode[])_objects)[nodeIndex];
        int offset  = _ends[nodeIndex - 1];

        int index   = node.findIndex(position - offset);

        return node._ends[index - 1] + offset;
    }

    /**
     * Splits a full node in place into two halves. Every later node moves up one slot.
     */
    private void splitFullNode(int nodeIndex)
    {
        TextNode node = ((TextNode[])_objects)[nodeIndex];
        assert (node.isFull());

        growIfFull();

        TextNode[] nodes = node.split();
        // The shift also copies the old end of the split node into nodeIndex + 1, which is the
        // correct end for the second half, so only the first half's end is recomputed.
        for (int i = _length - 1; i >= nodeIndex; i--) {
            _ends[i + 1] = _ends[i];
            ((TextNode[])_objects)[i + 1] = ((TextNode[])_objects)[i];
        }
        ((TextNode[])_objects)[nodeIndex]  = nodes[0];
        ((TextNode[])_objects)[nodeIndex + 1] = nodes[1];

        _ends[nodeIndex] = _ends[nodeIndex - 1] + nodes[0].getLength();

        _length++;
    }

    private void writeObject(ObjectOutputStream outStream)
        throws IOException
    {
        // Pending content is flushed before the default fields are written.
        _textContentProvider.flush();
        outStream.defaultWriteObject();
    }

    @Override
    public void appendText(CharSequence _text)
    {
        assert (_text.length() != 0);

        // Appended text goes into the original content, unlike inserts, which use the edited
        // content.
        ITextContent content = _textContentProvider.getOriginal();

        int pos     = content.getLength();
        content.appendText(_text);

        int    len   = _text.length();
        int offset  = 0;

        /*
         *  First, try to append text to the last piece
         */
        TextPiece piece = getLastPiece();
        if (piece != null) {
            // Fills the last piece up to 512 characters first. A 500-character last piece and 30
            // new characters give l = 12, and then one new piece of 18 is added.
            int l  = 512 - piece.getLength();
            l  = Math.min(l, len);

            // Piece, node end and tree end change together under the same lock that getLength and
            // appendPiece take.
            synchronized(this) {
                piece.extend(l);
                ((TextNode[])_objects)[_length - 1].extendLastEnd(l);

                _ends[_length - 1] += l;

                offset  += l;
                pos += l;
            }
        }

        while (offset < len) {
            int l  = Math.min(512, len - offset);

            piece = new TextPiece(content, pos, l);

            pos += l;
            offset  += l;

            appendPiece(piece);
        }
    }

    /**
     * A delete whose range ends where the previous delete command began, as in repeated
     * backspacing, is merged into that command; otherwise a new command is made. Either way
     * createDeleteCommand does the deletion.
     */
    @Override
    public UndoCommand deleteTextUndoable(int startPos, int length, UndoCommand oCommand)
    {
        TextTreeDeleteTextUndoCommand command = null;

        if (oCommand != null && oCommand instanceof TextTreeDeleteTextUndoCommand) {
            command = (TextTreeDeleteTextUndoCommand)oCommand;

            assert (command.precedesStart(startPos, length));

            command.mergeCommand(createDeleteCommand(startPos, length));
        }
        else
            command = createDeleteCommand(startPos, length);

        return command;
    }

    @Override
    public UndoCommand insertTextUndoable(int startPos,
        CharSequence text, UndoCommand oCommand)
    {
        assert (text.length() != 0);

        UndoCommand command = null;

        // Continued typing reuses the previous insert command. The new characters go to the end of
        // the edited content and either grow the piece before startPos or become one new piece.
        if (oCommand != null && (oCommand instanceof TextTreeInsertTextUndoCommand )) {
            TextTreeInsertTextUndoCommand c =
                (TextTreeInsertTextUndoCommand)oCommand;
            command = c;

            assert (c.continuesAt(startPos));

            ITextContent content = _textContentProvider.getEdited();

            int pos = content.getLength();
            content.appendText(text);

            // A 510-character piece plus 3 typed characters gives 513 > 512, so a separate
            // 3-character piece is inserted instead of extending.
            if (getPieceAt(startPos - 1).getLength() + text.length() > 512) {
                assert (text.length() <= 512);

                TextPiece piece = new TextPiece(content, pos, text.length());
                insertPiece(startPos, piece, c);
            }
            else {
                extendPiece(startPos, text.length(), c);
            }
        } else {
            // Any other insert gets new pieces and a new command.
            TextPiece[] pieces = createPieces(text);

            command = insertPieces(startPos, text.length(), pieces);
        }

        return command;
    }

    /**
     * Used by delete undo. It puts the saved pieces back over length characters at startPos and
     * grows the text by extra.
     */
    protected void replacePieces(int startPos, int length,
        int extra, Vector<TextPiece> pieces)
    {
        assert (pieces.size() > 0);

        TextPiece[] arrPieces = new TextPiece[pieces.size()];
        pieces.toArray(arrPieces);

        // With no characters left to cover, the pieces are only inserted.
        if (length > 0)
            replaceRange(startPos, length, extra, arrPieces);
        else
            insertPiecesAt(startPos, extra, arrPieces);
    }

    /*
     *  Replace 'length' characters starting at 'start' with 'pieces'.
     */
    protected void replaceRange(int start, int length, int extra, TextPiece[] pieces)
    {
        //  Find nodes and split them at the points of insert
        int stIndex  = findIndex(start);
        TextNode beforeNode = ((TextNode[])_objects)[stIndex];
        int startOff = start - _ends[stIndex - 1];

        // The end node is found from the last replaced character, and endOff is the offset just
        // past the range within that node.
        int endIndex = findIndex(start + length - 1);
        TextNode afterNode = ((TextNode[])_objects)[endIndex];
        int    endOff  = start + length - _ends[endIndex - 1];

        // Pieces outside the range in the two end nodes are kept around the new pieces, and all of
        // them are rebuilt into nodes.
        Vector<TextNode> nodes =
            buildNodes(beforeNode.subNodeBefore(startOff), pieces,
                afterNode.subNodeFrom(endOff));

        //  Replace beforeNode .. afterNode subset with nodes
        spliceNodes(stIndex, endIndex - stIndex + 1, nodes, extra);
    }

    /*
     *  Extend the piece at 'position' with 'length' characters
     */
    protected void extendPiece(int position, int length, TextTreeInsertTextUndoCommand command)
    {
        // Grows the piece that ends at position by length characters. The node and piece are found
        // from position - 1, the last character before the caret.
        assert (position != 0 && length != 0);

        int i = findIndex(position -1);
        TextNode node = ((TextNode[])_objects)[i];

        int offset = position - _ends[i - 1];
        assert (offset != 0);
        offset--;

        int pieceIndex = node.findIndex(offset);
        ((TextPiece[])node._objects)[pieceIndex].extend(length);

        // The piece ends inside the node move first, then the ends of the node and the later
        // nodes.
        node.shiftEnds(pieceIndex, length);
        shiftEnds(i, length);

        command.extendLength(length);
    }

    /**
     * Inserts a piece at position, which must fall on a piece boundary. A full node is split
     * first.
     */
    protected void insertPiece(int position, TextPiece piece, TextTreeInsertTextUndoCommand command)
    {
        int length = piece.getLength();

        assert (position != 0 && length != 0);

        int nodeIndex = findIndex(position - 1);
        TextNode node  = ((TextNode[])_objects)[nodeIndex];

        int offset = position - _ends[nodeIndex - 1];

        if (DebugFlags.DEBUG) {
            int pieceIndex = node.findIndex(offset);
            if (node._ends[pieceIndex - 1] != offset)
                throw new AssertionError("Not continual insert!");
        }

        if (node.isFull()) {
            splitFullNode(nodeIndex);

            // After the split, an offset past the first half's length belongs to the second half;
            // an offset equal to it stays at the end of the first half.
            if (offset > ((TextNode[])_objects)[nodeIndex].getLength())
                nodeIndex++;

            node = ((TextNode[])_objects)[nodeIndex];
            offset = position - _ends[nodeIndex - 1];
        }

        int pieceIndex = node.findIndex(offset);
        node.insertPiece(piece, pieceIndex);

        shiftEnds(nodeIndex, length);

        command.extendLength(length);
    }

    protected void appendPiece(TextPiece piece)
    {
        synchronized(this) {
            TextNode node = ((TextNode[])_objects)[_length - 1];

            // A new node is started once the last one is half full, so nodes built by appending
            // keep free slots for later inserts.
            if (node.isHalfFull()) {
                node = createNode();
                appendChecked(node);
            }

            node.appendChecked(piece);

            _ends[_length - 1] += piece.getLength();
        }
    }

    @Override
    public int getLength()
    {
        synchronized(this) {
            // The total length is the end of the last node.
            return _ends[_length - 1];
        }
    }

    @Override
    protected int getInitialCapacity()
    {
        return 64;
    }

    protected TextNode createNode()
    {
        return new TextNode();
    }

    protected UndoCommand insertPieces(int startPos, int length, TextPiece[] pieces)
    {
        // The command records the inserted range before the pieces go in; undo deletes that range.
        TextTreeInsertTextUndoCommand command = new TextTreeInsertTextUndoCommand(this, startPos, length);

        insertPiecesAt(startPos, length, pieces);

        return command;
    }

    public void load(TempFileManager tfm, String uid, boolean ro)
        throws TempFilesManagerDeadException, FileNotFoundException {
        assert (_textContentProvider != null);
        
        _textContentProvider.open(tfm, uid, ro);
    }

    protected void insertPiecesAt(int startPos, int length, TextPiece[] pieces)
    {
        //  Find the node containing the insert position
        int index = startPos == 0 ? 1 : findIndex(startPos - 1);

        TextNode node = ((TextNode[])_objects)[index];

        int offset  = startPos - _ends[index - 1];

        // The strict comparison leaves at least one slot beyond the new pieces. Otherwise the node
        // is split around offset and rebuilt with the pieces.
        if (node.getRemainingCapacity() > pieces.length) {
            node.insertPieces(offset, length, pieces);
            shiftEnds(index, length);
        }
        else {
            //  Build new nodes from the split node and the new pieces
            Vector<TextNode> nodes = buildNodes(node.subNodeBefore(offset),
                    pieces,
                    node.subNodeFrom(offset));

            //  Replace node with constructed nodes !
            spliceNodes(index, 1, nodes, length);
        }
    }

    @Override
    public void insertText(int startPos, CharSequence text)
    {
        TextPiece[] pieces = createPieces(text);

        insertPiecesAt(startPos, text.length(), pieces);
    }

    /**
     * Deletes the range and returns a command holding every piece that overlapped it, plus where
     * the first of them began, so undo can put them back.
     */
    protected TextTreeDeleteTextUndoCommand createDeleteCommand(int startPos, int length)
    {
        assert (startPos >= 0 && startPos + length <= getLength());
        assert (length > 0);

        int nodeIndex   = findIndex(startPos);
        TextNode node   = ((TextNode[])_objects)[nodeIndex];

        // A full node is split first, and the half holding startPos is kept.
        if (node.isFull()) {
            splitFullNode(nodeIndex);

            if (startPos >= _ends[nodeIndex])
                node = ((TextNode[])_objects)[++nodeIndex];
        }

        TextTreeDeleteTextUndoCommand command =
            new TextTreeDeleteTextUndoCommand(this, startPos, length);

        int pieceFrom = findPieceStart(nodeIndex, startPos);
        command.initReplaceRange(pieceFrom);

        node    = ((TextNode[])_objects)[nodeIndex];
        int i   = node.findIndex(startPos - _ends[nodeIndex - 1]);

        TextPiece piece = ((TextPiece[])node._objects)[i];
        command.addPiece(piece);

        // len is how far the range runs past the first piece. A piece at 100 of length 50 and a
        // delete at 120 of length 60 give 60 + 20 - 50 = 30, so more pieces are collected.
        int len = length + (startPos - pieceFrom) - piece.getLength();
        int curNode = nodeIndex;

        while (len > 0) {
            // Past a node's last piece, collection continues at piece 1 of the next node, skipping
            // the sentinel.
            if (++i >= node._length) {
                i   = 1;
                curNode++;

                assert (curNode < _length);
                node = ((TextNode[])_objects)[curNode];
            }

            piece   = ((TextPiece[])node._objects)[i];
            command.addPiece(piece);

            len -= piece.getLength();
        }

        // The pieces are collected before the range is removed.
        deleteRange(startPos, nodeIndex, length);

        return command;
    }

    /**
     * Deletes without recording anything. Delete redo uses it.
     */
    protected void removeText(int startPos, int length)
    {
        assert (startPos >= 0 && startPos + length <= getLength());

        int nodeIndex   = findIndex(startPos);

        deleteRange(startPos, nodeIndex, length);
    }

    /**
     * Returns a view that reads from the pieces on demand; no characters are copied here.
     */
    @Override
    public CharSequence getText(int startPos, int length)
    {
        return new TreeCharSequence(startPos, length);
    }

    @Override
    protected int getMaxSize()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    protected ILengthProvider[] createArray(int length)
    {
        return createNodeArray(length);
    }

    protected TextNode[] createNodeArray(int length)
    {
        return new TextNode[length];
    }

    /**
     * Finds the node, then the piece object, at position.
     */
    protected TextPiece getPieceAt(int position)
    {
        int nodeIndex   = findIndex(position);

        TextNode node   = ((TextNode[])_objects)[nodeIndex];
        int offset  = position - _ends[nodeIndex - 1];

        return (TextPiece)node.getObjectAt(offset);
    }

    /**
     * Cursor over a range of the tree. It caches the current node, piece and offset, so reading in
     * order avoids a new lookup for each character, while a jump calls seek.
     */
    class TreeCharSequence implements GetChars
    {
        int startOffset;

        TextPiece piece;      //  Current source piece

        int pieceOffset;      //  Offset in the current piece
        int nodeIndex;        //  Current node
        int pieceIndex;       //  Current piece

        int rangeLength;      //  Total length of out sequence
        int position;         //  Current position in out sequence

        public TreeCharSequence(int start, int len)
        {
            assert (start < getLength());
            assert (start + len <= getLength());
            assert (start >= 0 && len >= 0);

            startOffset = start;

            // The range is clamped to the tree's length.
            rangeLength = Math.min(len, getLength() - start);

            seek(0);
        }

        private void advanceNode()
        {
            assert (nodeIndex + 1 < _length);

            nodeIndex++;
            pieceIndex  = 1;    // 0 is sentinel
            pieceOffset = 0 ;

            TextNode nnode  = ((TextNode[])_objects)[nodeIndex];
            piece   = ((TextPiece[])nnode._objects)[pieceIndex];
        }

        private void advancePiece()
        {
            // Stops at the end of the range, so the cursor never moves past the last node.
            if (position >= rangeLength)
                return;

            pieceOffset = 0;
            pieceIndex++;

            // Past the node's last piece, the cursor moves to the next node.
            if (pieceIndex == ((TextNode[])TextTree.this._objects)[nodeIndex]._length) {
                advanceNode();
            }
            else {
                TextNode nnode   = ((TextNode[])_objects)[nodeIndex];
                piece   = ((TextPiece[])nnode._objects)[pieceIndex];
            }
        }

        /**
         * Places the cursor at off within the range by two findIndex lookups. pieceOffset is the
         * absolute position minus the node start minus the piece start in the node. For example,
         * position 250 in a node starting at 200, whose piece starts at 40, gives pieceOffset 10.
         */
        private void seek(int off)
        {
            position    = off;

            nodeIndex   = TextTree.this.findIndex(startOffset + position);

            TextNode node = ((TextNode[])TextTree.this._objects)[nodeIndex];
            pieceIndex  = node.findIndex(startOffset + position - _ends[nodeIndex - 1]);
            piece   = ((TextPiece[])node._objects)[pieceIndex];

            pieceOffset = startOffset - _ends[nodeIndex - 1] - node._ends[pieceIndex - 1] + position;
        }

        /*
         *  Implements CharSequence methods
         */
        //  Get char at specified index
        @Override
        public char charAt(int index)
        {
            assert (index < rangeLength);

            // Only out-of-order access seeks; a call for the next index reuses the cursor.
            if (position != index)
                seek(index);

            char ch = piece.charAt(pieceOffset);

            pieceOffset++;
            position++;

            if (pieceOffset == piece.getLength())
                advancePiece();

            return ch;
        }

        //  Implementation of GetChars interface
        //  Fills 'dst' from 'dstBegin' with characters from begin (inclusive) to end (exclusive)
        @Override
        public void getChars(int begin, int end, char[] dst, int dstBegin)
        {
            assert (dst.length - dstBegin >= end - begin);
            assert (begin >= 0 && begin <= end && end <= rangeLength);

            if (position != begin)
                seek(begin);

            while (begin < end) {
                // Copies one piece's worth at a time, bounded by the characters left in the
                // request.
                int len = Math.min(end - begin,
                        piece._length - pieceOffset);

                piece.getChars(pieceOffset, pieceOffset + len, dst, dstBegin);
                pieceOffset += len;
                position    += len;
                begin       += len;
                dstBegin    += len;

                if (pieceOffset == piece.getLength())
                    advancePiece();
            }
        }

        //  Returns length of the requested sequence
        @Override
        public int length()
        {
            return rangeLength;
        }

        //  Returns a sequence from 'begin' (inclusive) to 'end' (exclusive)
        @Override
        public CharSequence subSequence(int begin, int end)
        {
            assert (begin <= end && begin < rangeLength && end <= rangeLength);

            // The new view gets an absolute start and its own cursor.
            return new TreeCharSequence(startOffset + begin, end - begin);
        }

        @Override
        public String toString()
        {
            StringBuilder res = new StringBuilder(this.rangeLength);

            // Rewinds to the range start, then appends piece-sized strings.
            if (position != 0)
                seek(0);

            int end = rangeLength;

            while (position < end) {
                TextPiece _piece = this.piece;

                int idx = _piece.getLength() - pieceOffset;
                idx = Math.min(idx, this.rangeLength - position);

                res.append(_piece.getString(pieceOffset, pieceOffset + idx));

                pieceOffset += idx;
                position    += idx;

                if (pieceOffset == _piece.getLength())
                    advancePiece();
            }

            return res.toString();
        }
    }

}
