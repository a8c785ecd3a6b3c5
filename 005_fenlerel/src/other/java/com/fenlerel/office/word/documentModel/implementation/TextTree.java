/*
 * Stores the document text as a two-level piece table: this root's children are TextNode objects,
 * and each node's children are TextPiece windows into content held by _textContentProvider. Both
 * levels are indexed from 1, with _ends[k-1] as child k's start and _ends[k] as its end. Loading
 * goes through setText, which writes to the original content and appends pieces of up to 512 chars
 * at the right edge. Edits write to the edited content through makePieces and splice pieces in,
 * rebuilding nodes with buildNodes and replaceNodes when a node would overflow. deleteText gathers
 * the overlapping pieces into an undo command before removeFromNodes cuts the range, and
 * TextRangeSequence reads ranges through a node and piece cursor.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.text.GetChars;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.office.word.documentModel.ITextTree;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class TextTree 
    extends TextNodeBase<TextNode>
    implements ITextTree
{
    ///////////////////////////////////////////////////////////////////////
    //  Members
    ///////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1207464191728016398L;

    protected TextContentProvider  _textContentProvider;

    
    ///////////////////////////////////////////////////////////////////////
    //  Ctor
    ///////////////////////////////////////////////////////////////////////
    
    protected TextNode[]  createArray(int  capacity)
    {
        return createNodeArray (capacity);
    }

    /**
     * Appends one empty node at once, so the last slot names a real node from the start for
     * appendPiece, getLastPiece and the position lookups.
     */
    public TextTree(
        TempFileManager2  tempFileManager, String  tempName, boolean  encrypt)
    {
        _textContentProvider =
            new TextContentProvider (tempFileManager, tempName, encrypt);

        append (createNode());
    }

    public void  setContentSource(
        TempFileManager2  tempFileManager, String  tempName, boolean  encrypt)
    {
        assert _textContentProvider != null;

        _textContentProvider.reopen (tempFileManager, tempName, encrypt); 
    }
 
    // flushes the content provider before storing the tree 
     
    private void  writeObject(ObjectOutputStream  oos)
        throws IOException
    {
        _textContentProvider.flush();

        oos.defaultWriteObject();
    }

    
    ///////////////////////////////////////////////////////////////////////
    //  Factory methods
    ///////////////////////////////////////////////////////////////////////

    protected int  getNodeCapacity()
    {
        // NOTE: capacity of node, not text length 

        return 64;
    }
    
    /**
     * The root does not refuse children: appendAll's limit min(getRemainingSize(), n) stays n for
     * any realistic size, and the arrays grow in steps of getNodeCapacity() slots.
     */
    protected int  getMaxSize()
    {
        // NOTE: number of children

        return Integer.MAX_VALUE;
    }

    /**
     * Overridable hook behind createArray, which the base class calls to allocate and reallocate
     * the node array.
     */
    protected TextNode[]  createNodeArray(int  capacity)
    {
        return new TextNode[capacity];
    }
    
    /**
     * Node factory used by the constructor and appendPiece; buildNodes and fillNodes construct
     * TextNode directly.
     */
    protected TextNode  createNode()
    {
        return new TextNode();
    }

    
    ///////////////////////////////////////////////////////////////////////
    //  Core operations
    ///////////////////////////////////////////////////////////////////////

    // appends a piece to the rightmost node, adding a new node if needed

    protected void  appendPiece(TextPiece  piece)
    {
        // Locks on this, as getTextLength and the extension step of setText do, so the piece
        // append and the end update happen under one lock.
        synchronized (this)
        { 
            TextNode  lastNode = _objects[_length - 1];

            // A last node that reports isFull2 is left as is; a fresh node is appended and takes
            // the piece.
            if (lastNode.isFull2())
            {
                lastNode = createNode();
                append (lastNode);
            }
            
            lastNode.append (piece);

            // The node updates only its own ends; the tree's end for its last node must grow by
            // the piece length too, or getTextLength and the lookups would miss the new text.
            _ends[_length - 1] += piece.getTextLength();
        }
    }

    // splits the full child node at index in two

    private void  splitNode(int  index) 
    {
        // Requires index >= 1, since the new left half's end is derived from _ends[index - 1].
        TextNode  nodeLeft = _objects[index];

        assert nodeLeft.isFull();

        // room for the additional node

        growIfFull(); 

        TextNode[]  childNodes = nodeLeft.split();

        // move nodes from right side to [index + 1, length] 

        int  i = _length - 1;
        int  j = _length;

        // Shifts entries index.._length-1 one slot right; the copy left in slot index + 1 keeps
        // the old end, which stays correct because both halves together cover the same text.
        while (i >= index)
        {
            _ends[j] = _ends[i];
            _objects[j] = _objects[i];

            --j;
            --i;
        }

        _objects[index] = childNodes[0];
        _objects[index + 1] = childNodes[1];

        // Only the left half's end needs computing. Example: ends [0,100,300], splitting node 2
        // into halves of 120 and 80 gives [0,100,300,300] after the shift, then [0,100,220,300].
        _ends[index] = _ends[index - 1] + childNodes[0].getTextLength();

        ++_length;
    }

    protected TextPiece  getPiece(int  pos)
    {
        int  i = findChildIndex (pos);
        TextNode  node = _objects[i];
 
        // Positions are node-relative; a position on a piece boundary yields the following piece,
        // because findChildIndex moves past an exact end match.
        return node.getChildAt (pos - _ends[i - 1]);  
    }

    // deletes the text [pos, pos + length) and returns an undo command
    // holding the affected pieces
    
    protected TextTreeDeleteTextUndoCommand  deleteText(int  pos, int  length)
    {
        assert 0 <= pos && pos + length <= getTextLength();

        assert length > 0;

        // nodeIndex is the node holding the character at pos; a pos equal to a node end belongs to
        // the next node.
        int  nodeIndex = findChildIndex (pos);

        // make sure that the node has enough free space
        // since extension occurs only within one node

        if (_objects[nodeIndex].isFull())
        {
            // Splitting a full node gives removeFromNodes room in the first node, the only node
            // its assertion allows to run short of slots.
            splitNode (nodeIndex);

            // After the split, a pos at or beyond the left half's end lies in the right half.
            if (pos >= _ends[nodeIndex])
            {
                ++nodeIndex;
            }
        }

        TextTreeDeleteTextUndoCommand  command =
            new TextTreeDeleteTextUndoCommand (this, pos, length);

        // Absolute start of the piece holding pos, which precedes pos when the deletion begins
        // mid-piece.
        int  firstPieceStart = getPieceStart (nodeIndex, pos);

        command.beginReplace (firstPieceStart);

        TextNode  pieceNode = _objects[nodeIndex];
        int  pieceIndex = pieceNode.findChildIndex (pos - _ends[nodeIndex - 1]);

        TextPiece  piece = pieceNode._objects[pieceIndex];

        command.addPiece (piece);

        int  pieceNodeIndex = nodeIndex;

        // end counts the characters still to be covered past the current piece. Example: first
        // piece at 100 with length 50, pos 120, length 60: end = 60 + 20 - 50 = 30, so the next
        // piece is recorded; if it is 40 long, end drops to -10 and the loop stops with every
        // overlapping piece added.
        for (int  end = length + (pos - firstPieceStart) - piece.getTextLength();
             end > 0; end -= piece.getTextLength())
        {
            ++pieceIndex;

            if (pieceIndex >= pieceNode._length)
            {
                ++pieceNodeIndex;

                assert pieceNodeIndex < _length;

                pieceNode = _objects[pieceNodeIndex];
                // Index 1 is a node's first real piece; slot 0 is the empty start entry.
                pieceIndex = 1;
                // note: pieceNode.findChildIndex (0) returns always 1!!
            }

            piece = pieceNode._objects[pieceIndex];

            command.addPiece (piece);
        }

        // The pieces are recorded before this call cuts or drops them.
        removeFromNodes (pos, nodeIndex, length);

        return command;
    }

    private int  getPieceStart(int  nodeIndex, int  pos)
    {
        assert _ends[nodeIndex - 1] <= pos && pos < _ends[nodeIndex];

        assert 0 < nodeIndex && nodeIndex < _length;

        TextNode  node = _objects[nodeIndex];
        int  nodeStart = _ends[nodeIndex - 1];
        int  pieceIndex = node.findChildIndex (pos - nodeStart);

        // node._ends[pieceIndex - 1] is where the piece holding pos starts inside the node; adding
        // the node start makes it absolute.
        return nodeStart + node._ends[pieceIndex - 1];
    }

    protected void  deleteRange(int  pos, int  length)
    {
        assert 0 <= pos && pos + length <= getTextLength();
        
        // Same cut as deleteText, without recording pieces or splitting a full first node first.
        removeFromNodes (pos, findChildIndex (pos), length);
    }

    private void  removeFromNodes(int  pos, int  i, int  length)
    {
        int  nodesToDelete = 0;

        for (int  j = i, deltaLength = length; deltaLength > 0; ++j)
        { 
            // i is the node holding pos. Each pass removes min(rest of node j after pos, remaining
            // length) characters from node j: a partial cut goes to removeText, while a fully
            // covered node is only counted and later dropped by the shift. pos ends at the
            // original pos plus length.
            int  start = pos - _ends[j - 1];

            int  piecesDelta = Math.min (_ends[j] - pos, deltaLength);

            pos += piecesDelta;
            deltaLength -= piecesDelta;

            if (piecesDelta != _ends[j] - _ends[j - 1])
            {
                // A cut inside one piece splits it in two and needs a free slot; only the first
                // node is expected to run short.
                if (_objects[j].getSpareCapacity() < 1)
                {
                    assert j == i;

                    _objects[j].grow();
                }

                _objects[j].removeText (start, piecesDelta);
            }
            else
            {
                ++nodesToDelete;
            }
        }

        // When the range did not begin at the first node's start, that node survives; if the range
        // also reached its end, its new end is the original pos and the later adjustments start
        // after it.
        if (_ends[i - 1] != pos - length)
        {
            if (pos >= _ends[i])
            {
                _ends[i] = pos - length;
                ++i;
            }
        }

        if (nodesToDelete > 0)
        {
            // Moves the nodes after the dropped ones left over them and lowers their ends by
            // length.
            shiftLeft (i + nodesToDelete, nodesToDelete, length);

            _length -= nodesToDelete;
        }
        else
        {
            // Example: ends [0,100,200,300], deleting 100 chars at 150: node 2 loses 50, node 3
            // its first 50, nothing is dropped, _ends[2] becomes 150, and this gives
            // [0,100,150,200].
            addToEndsFrom (i, -length);
        }
    }


    // inserts a list of text pieces to the tree

    protected UndoCommand  insertPieces(
        int  pos, int  length, TextPiece[]  pieces)
    {
        // The command is built from pos and length before the pieces are spliced in.
        TextTreeInsertTextUndoCommand  command =
            new TextTreeInsertTextUndoCommand (this, pos, length);

        insertPiecesAt (pos, length, pieces);

        return command;
    }

    // inserts pieces at pos without creating an undo command
    
    protected void  insertPiecesAt(
        int  pos, int  length, TextPiece[]  pieces)
    {
        // Uses the node holding the character before pos, so text inserted on a node boundary
        // joins the left node; pos 0 goes to the first real node, index 1.
        int  nodeIndex = (pos == 0)
            ? 1 : findChildIndex (pos - 1);
        
        TextNode  node = _objects[nodeIndex];
        int  nodePos = pos - _ends[nodeIndex - 1];

        // In-place insertion needs strictly more remaining slots than pieces; this node and every
        // later node then just gain length.
        if (node.getRemainingSize() > pieces.length)
        {
            node.insertPieces (nodePos, length, pieces);

            addToEndsFrom (nodeIndex, length);
        }
        else
        {
            // Otherwise the node's pieces before nodePos, the new pieces and its pieces after
            // nodePos are spread over as many new nodes as needed, which replace it.
            Vector<TextNode>  nodes = 
                buildNodes (node.leftPart (nodePos), pieces, node.rightPart (nodePos));

            replaceNodes (nodeIndex, 1, nodes, length);
        }
    }

    private Vector<TextNode>  buildNodes(TextNode  leftNode, TextPiece[]  pieces, TextNode  rightNode)
    {
        Vector<TextNode>  newNodes = new Vector<TextNode>();
        TextNode  currentNode = new TextNode();

        newNodes.add (currentNode);

        int  n = pieces.length;
        
        // calculate total number of pieces including neighboors links
        // since they will change the position of the pieces

        if (leftNode != null)
        {
            // _length - 1 skips each node's empty slot 0, so n counts real pieces.
            n += leftNode._length - 1;
        }
        if (rightNode != null)
        {
            n += rightNode._length - 1;
        }

        assert n > 0;

        int  maxNodeSize = currentNode.getMaxSize();
        // m = ceil(n / (maxNodeSize - 1)) nodes and pieceNodeSize = ceil(n / m) pieces each evens
        // out the fill. Example with maxNodeSize 64 and n = 100: m = 162 / 63 = 2, pieceNodeSize =
        // 50.
        int  m = (maxNodeSize - 2 + n) / (maxNodeSize - 1);
        int  pieceNodeSize = (n + m - 1) / m; 

        if (leftNode != null)
        {
            // Start index 1 skips the empty slot 0; each fillNodes call continues in the last node
            // the previous call left open.
            fillNodes (newNodes, leftNode._objects, 1, leftNode._length, pieceNodeSize);
        }

        fillNodes (newNodes, pieces, 0, pieces.length, pieceNodeSize);

        if (rightNode != null)
        {
            fillNodes (newNodes, rightNode._objects, 1, rightNode._length, pieceNodeSize);
        }

        return newNodes;
    }

    // replaces nodesToDelete nodes starting at nodeIndex by the given nodes
    
    private void  replaceNodes(int  nodeIndex, int  nodesToDelete, Vector<TextNode>  nodes, int  length)
    {
        assert length > 0;

        assert 0 < nodeIndex && nodeIndex < _length;

        assert nodesToDelete > 0 &&
            nodeIndex + nodesToDelete <= _length;

        // Net change in node count; the later nodes move by this many slots and their ends by
        // length.
        int  nodesDelta = nodes.size() - nodesToDelete;
            
        if (nodesDelta < 0)
        {
            assert length >= 0;

            // shiftLeft subtracts its last argument, so passing -length raises the later ends by
            // length.
            shiftLeft (nodeIndex + nodesToDelete, -nodesDelta, -length);
        }
        else
        {
            while (getSpareCapacity() < nodesDelta)
            {
                grow();
            }
                        
            // With nodesDelta 0 this moves nothing to new slots but still adds length to each
            // later end in place.
            shiftRight (nodeIndex + nodesToDelete, nodesDelta, length);
        }

        // insert all new nodes 

        for (int  i = 0; i < nodes.size(); ++i)
        {
            TextNode  node = nodes.elementAt (i);

            // New nodes get ends recomputed from the entry before them; the later nodes were
            // already shifted with the length change.
            _ends[nodeIndex] = _ends[nodeIndex - 1] + node.getTextLength();
            _objects[nodeIndex] = node;

            ++nodeIndex;
        }

        _length += nodesDelta; 
    }
        
    private void  fillNodes(
        Vector<TextNode>  nodes, TextPiece[]  pieces, int  start, int  end, int  pieceNodeSize)
    {
        // Each pass asks appendAll for up to pieceNodeSize pieces, and it returns fewer when the
        // node reaches its maximum. The loop opens new nodes until [start, end) is used up and
        // stops after one pass for an empty range.
        TextNode  currentNode = nodes.lastElement();
        int  i = start;

        for (;;)
        {
            int  m = Math.min (end - i, pieceNodeSize); 

            i += currentNode.appendAll (pieces, i, m);

            if (i >= end)
            {
                break;
            }

            currentNode = new TextNode();
            nodes.add (currentNode);
        }
    }

    
    ///////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////

    protected void  insertPiece(
        int  pos, TextPiece  piece, TextTreeInsertTextUndoCommand  cmd)
    {
        int  length = piece.getTextLength();
          
        // pos must be positive: the target is the node holding the character before pos.
        assert pos != 0 && length != 0;

        int  nodeIndex = findChildIndex (pos - 1);
        TextNode  node = _objects[nodeIndex];
        int  nodePos = pos - _ends[nodeIndex - 1];

        // just check if insertion is continual
 
        if (DebugFlags.continualInsertCheck)
        { 
            // With the debug flag set, the insertion must fall on a piece boundary within the
            // node, or an AssertionError is thrown.
            int  j = node.findChildIndex (nodePos);

            if (node._ends[j - 1] != nodePos)
            {
                throw new AssertionError ("Not continual insert!");
            }
        }

        if (node.isFull())
        {
            splitNode (nodeIndex);

            // Strict >: a position exactly at the left half's end stays at that half's end instead
            // of moving to the right half's start.
            if (nodePos > _objects[nodeIndex].getTextLength())
            {
                nodePos -= _objects[nodeIndex].getTextLength();
                ++nodeIndex;
            }

            node = _objects[nodeIndex];
        }

        // Inserts at the child index findChildIndex gives for nodePos, the slot after the piece
        // ending there.
        node.insertPiece (piece, node.findChildIndex (nodePos));

        // Raises this node's end and every later one by the new length.
        addToEndsFrom (nodeIndex, length);

        cmd.extendLength (length);
    }

    // extends the piece ending at pos by length

    protected void  extendPieceLength(
        int  pos, int  length, TextTreeInsertTextUndoCommand  cmd)
    {
        assert pos != 0 && length != 0;

        int  nodeIndex = findChildIndex (pos - 1);
        TextNode  node = _objects[nodeIndex];
        int  nodePos = pos - _ends[nodeIndex - 1];

        assert nodePos != 0;
        // Stepping back one character makes findChildIndex return the piece that ends at pos
        // rather than the next one.
        --nodePos;

        int  pieceIndex = node.findChildIndex (nodePos);
        TextPiece  piece = node._objects[pieceIndex];

        // Widening the window makes the piece cover the next length characters of its content, so
        // the caller must already have placed the new text there.
        piece.extendLength (length);

        node.addToEndsFrom (pieceIndex, length);

        addToEndsFrom (nodeIndex, length);

        cmd.extendLength (length);
    }

    private TextPiece  getLastPiece() 
    {
        TextPiece  piece = null;

        if (_length != 0)
        {
            TextNode  lastNode = _objects[_length - 1];

            if (lastNode._length != 0)
            {
                // Last slot of the last node; setText treats a null result as nothing to extend.
                piece = lastNode._objects[lastNode._length - 1];
            }
        }

        return piece; 
    }
    
    public void  setText(CharSequence  text)
    {
        assert text.length() != 0;

        ITextContent  textContent = _textContentProvider.getOriginal();

        // The new text starts where the original content ended before this append.
        int  start = textContent.getTextLength();

        textContent.setText (text);
        
        int  length = text.length();
        int  offset = 0;

        // try to extend current rightmost piece

        TextPiece  piece = getLastPiece();

        if (piece != null)
        {
            // Tops the last piece up to 512 chars. Example: a 500-char last piece and 1000 new
            // chars give delta 12, then appended pieces of 512 and 476.
            int  delta = Math.min (
                512 - piece.getTextLength(), length);

            synchronized (this)
            {
                piece.extendLength (delta);
                // The piece, its node's last end and the tree's last end all grow by delta under
                // one lock.
                _objects[_length - 1].growLast (delta);

                _ends[_length - 1] += delta;
    
                start += delta;
                offset += delta;
            }
        }

        // add the new pieces using appendPiece(), each under its own lock

        for (; offset < length; offset += piece.getTextLength())
        {
            int  n = Math.min (512, length - offset);
            piece = new TextPiece (textContent, start, n);

            start += n;

            appendPiece (piece);
        }
    }

    public UndoCommand deleteRange(int start, int length, UndoCommand undoCommand)
    {
        TextTreeDeleteTextUndoCommand cmd;

        // instanceof is false for null; a previous delete command absorbs this one when the ranges
        // are adjacent.
        if (undoCommand != null && undoCommand instanceof TextTreeDeleteTextUndoCommand)
        {
        	cmd = (TextTreeDeleteTextUndoCommand) undoCommand;

            assert cmd.isAdjacentBefore (start, length);

            cmd.mergeFrom (deleteText (start, length));
        }
        else
        {
            cmd  = deleteText (start, length);
        }

        return cmd;
    }

    // view on a range of the text     
    
    class TextRangeSequence
        implements GetChars
    {
        ///////////////////////////////////////////////////////////////////////
        //  Members
        ///////////////////////////////////////////////////////////////////////

        int  start;
        /**
         * start is an absolute text offset, and length is the range size after clamping.
         */
        int  length;

        /**
         * Cursor: nodeIndex and pieceIndex locate the current piece, position is the offset inside
         * the range and pieceOffset the offset inside the piece; every read moves it.
         */
        int  nodeIndex;
        int  pieceIndex;

        int  position;
        int  pieceOffset;
        TextPiece  piece;
         
 
        ///////////////////////////////////////////////////////////////////////
        //  Ctor
        ///////////////////////////////////////////////////////////////////////

        public TextRangeSequence(int  start, int  length)
        {
            assert start < getTextLength();
            assert start + length <= getTextLength(); 
            assert 0 <= start && 0 <= length;

            this.start = start;
            // Clamped so the range does not run past the text end.
            this.length = Math.min (length, getTextLength() - start);

            seekTo (0);
        }


        ///////////////////////////////////////////////////////////////////////
        //  Navigation 
        ///////////////////////////////////////////////////////////////////////

        private void  seekTo(int  pos)
        {
            position = pos;
            nodeIndex = findChildIndex (start + pos);

            TextNode  node = _objects[nodeIndex];
            pieceIndex = node.findChildIndex (start + pos - _ends[nodeIndex - 1]);

            piece = node._objects[pieceIndex];
            // The absolute target minus the node start and the piece's start inside the node.
            pieceOffset = start - _ends[nodeIndex - 1] - node._ends[pieceIndex - 1] + pos;
        }

        private void  advanceNode()
        {
            assert nodeIndex + 1 < _length;

            ++nodeIndex;

            // Index 1 is the first real piece of the next node.
            pieceIndex = 1;
            pieceOffset = 0;
        
            piece = _objects[nodeIndex]._objects[pieceIndex];              
        }

        private void  advancePiece()
        {
            // Skips advancing once the range is used up, so reading the final character does not
            // step past the last node.
            if (position < length)
            {
                // move inside of current node
            
                ++pieceIndex;
                pieceOffset = 0;
            
                if (pieceIndex == _objects[nodeIndex]._length)
                {
                    advanceNode();
                }
                else
                {
                    piece = _objects[nodeIndex]._objects[pieceIndex];
                }
            }
        }

        // inherited from CharSequence:

        public char  charAt(int  index)
        {
            assert index < length;

            // Sequential reads reuse the cursor; any other index costs a seekTo with two binary
            // searches.
            if (position != index)
            {
                seekTo (index);
            }
        
            TextPiece  pc = piece;            
            char  c = pc.charAt (pieceOffset);

            ++pieceOffset;
            ++position;
        
            if (pieceOffset == pc.getTextLength())
            {
                advancePiece();
            }

            return c;
        }

        public int  length()
        {
            return length;
        }

        public CharSequence  subSequence(int  start, int  end)
        {
            assert start <= end; 
            assert start < length && end <= length;

            // this.start + start turns the range-relative start into an absolute one.
            return new TextRangeSequence (
                this.start + start, end - start);
        }

        public String  toString()
        {
            StringBuilder  sb = new StringBuilder (length);

            // restart from the beginning
             
            if (position != 0)
            {
                // Restarts from the beginning because earlier reads may have left the cursor
                // elsewhere.
                seekTo (0);
            }
            
            for (int  length = this.length; position < length; )
            {
                TextPiece  pc = piece;
                int  available = pc.getTextLength() - pieceOffset;
                int  leftLength = length - position;

                // Copies a whole stretch of the current piece at once instead of char by char.
                int  partialLength = Math.min (available, leftLength);
                String  s = pc.getString (pieceOffset, pieceOffset + partialLength);

                sb.append (s);

                pieceOffset += partialLength;
                position += partialLength;
            
                if (pieceOffset == pc.getTextLength())
                {
                    advancePiece();
                }
            }

            return sb.toString();
        }

        // inherited from GetChars:

        public void  getChars(int  start, int  end, char[]  a, int  i)
        {
            assert a.length - i >= end - start;
            assert 0 <= start && start <= end && end <= length; 

            // Reseeks only if the cursor is not already at start.
            if (position != start)
            {
                seekTo (start);
            }

            for (; start < end; )
            {
                int  leftLength = end - start;
                int  available = piece._length - pieceOffset;
                int  partialLength = Math.min (leftLength, available);

                piece.getChars (pieceOffset, pieceOffset + partialLength, a, i);

                pieceOffset += partialLength;
                position += partialLength;
            
                start += partialLength;
                i += partialLength; 

                if (pieceOffset == piece.getTextLength())
                {
                    advancePiece();
                }
            }
        }
    }

    // returns a view on the text [start, start + length)

    public CharSequence  getSubSequence(int  start, int  length)
    {
        return new TextRangeSequence (start, length);
    }

    private TextPiece[]  makePieces(CharSequence  text)
    {
        // Edits go to the edited content; the original content receives only setText's text.
        ITextContent  textContent = _textContentProvider.getEdited();

        int  length = text.length();
        // Example: 1200 chars give (1200 + 511) / 512 = 3 pieces of 512, 512 and 176 chars, placed
        // one after another from the content's previous length.
        TextPiece[]  insertedPieces =
            new TextPiece [(length + 512 - 1) / 512];

        int  start = textContent.getTextLength();

        textContent.setText (text);

        for (int  i = 0; i < insertedPieces.length; ++i)
        {
            int  n = Math.min (512, length);

            insertedPieces[i] = new TextPiece (textContent, start, n);

            start += n;

            length -= n;
        }

        return insertedPieces;
    }

    public void  replaceText(int  start, CharSequence  text)
    {
        // Adds the text's pieces at start through insertPiecesAt without creating an undo command.
        TextPiece[]  pieces = makePieces (text);

        insertPiecesAt (start, text.length(), pieces);
    }

    public UndoCommand insertText(int  start, CharSequence  text, UndoCommand undoCommand)
    {
        assert text.length() != 0;

        UndoCommand cmd = null;

        if (undoCommand != null && undoCommand instanceof TextTreeInsertTextUndoCommand)
        {
            TextTreeInsertTextUndoCommand textTreeInsertTextUndoCommand =
                	(TextTreeInsertTextUndoCommand) undoCommand;

            // Merge path: the text is appended to the edited content at contentLength, then either
            // widens the piece before start or becomes a new piece.
            assert textTreeInsertTextUndoCommand.isAdjacentAfter (start);

            ITextContent  textContent = _textContentProvider.getEdited();

            int  contentLength = textContent.getTextLength();
               
            textContent.setText (text);

            // check if text to insert will fit in the piece before start
                                    
            if (getPiece (start - 1).getTextLength() 
                + text.length() > 512)
            {
                assert text.length() <= 512;

                // Example: a 500-char piece before start plus 20 new chars exceeds 512, so a new
                // piece is inserted; with a 400-char piece, that piece is widened to 420.
                TextPiece  piece = new TextPiece (textContent, contentLength,   
                    text.length());

                insertPiece (start, piece, textTreeInsertTextUndoCommand);
            }
            else
            {
                extendPieceLength (start,   
                    text.length(), textTreeInsertTextUndoCommand);
            }

            cmd = textTreeInsertTextUndoCommand;
        }
        else
        {
            // No mergeable command: the text becomes 512-char pieces and a new insert command.
            TextPiece[]  pieces = makePieces (text);
            cmd = insertPieces (start, text.length(), pieces);
        }

        return cmd;
    }		
  
    // replaces [start, start + length) by the listed pieces,
    // or inserts them at start if length is 0

    protected void  replacePieceList(
        int  start, int  length, int  replacedLength, Vector<TextPiece>  pieceList)
    {
        assert pieceList.size() > 0;

        TextPiece[]  insertedPieces = new TextPiece[pieceList.size()];
        pieceList.toArray (insertedPieces);

        // A positive length replaces [start, start + length); zero inserts at start.
        if (length > 0)
        {
            replacePieces (start, length, replacedLength, insertedPieces);
        }
        else
        {
            insertPiecesAt (start, replacedLength, insertedPieces);
        }
    }

    // replaces the nodes covering [start, start + length) by new nodes
    // built from the inserted pieces
   
    protected void  replacePieces(
        int  start, int  length, int  replacedLength, TextPiece[]  insertedPieces)
    {
        // find the first obsolete piece and the position
        
        int  nodeIndex = findChildIndex (start);
        TextNode  pieceNode = _objects[nodeIndex];
        int  nodePos = start - _ends[nodeIndex - 1];

        // find the last obsolete piece and the position

        int  nodeIndexLast = findChildIndex (start + length - 1);
        TextNode  pieceNodeLast = _objects[nodeIndexLast];
        // nodePosLast is the range end inside the node holding the last removed character, so
        // rightPart keeps the pieces after the range.
        int  nodePosLast = start + length - _ends[nodeIndexLast - 1];

        // create new nodes with the inserted pieces
        // plus the existing pieces preceding and following

        Vector<TextNode>  newNodes =
            buildNodes (pieceNode.leftPart (nodePos),
                insertedPieces,
                pieceNodeLast.rightPart (nodePosLast));

        // Replaces every node from nodeIndex to nodeIndexLast; replacedLength is what replaceNodes
        // adds to the ends of all nodes after them.
        replaceNodes (nodeIndex, nodeIndexLast - nodeIndex + 1,
            newNodes, replacedLength);
    }

    public int  getTextLength()
    {
        // Locks on this like appendPiece and setText's extension step.
        synchronized (this)
        {
            return _ends[_length - 1];
        }
    }
}
