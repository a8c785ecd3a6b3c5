/*
 * Stores several sub-documents back to back in one shared text buffer and exposes each one as an
 * ElementRangeSink whose positions start at zero. An ordered list of TextInfo entries records
 * where each sub-document begins. A sub-document runs up to the next entry's begin, and the last
 * one stops before the buffer's final character. SubDocument methods add their start offset to
 * incoming positions and forward to the host. The host's change notifications go the other way:
 * findInfoIndex binary-searches the entry that owns a position, later entries' begins are shifted,
 * and only that sub-document's listeners are called, with the position made relative. Adding a
 * sub-document and undoing or redoing view state pass the codes 1000, 16 and 17 to sendOneInt and
 * notifyObject, and executeRemoteCommand maps the same codes back to these methods.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.documentModel.TextLayout;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.LayoutResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.poi.util.LittleEndian;

public class IndexedTextDocument extends TextDocument implements DocumentHost
{    
    public IndexedTextDocument(DocumentModelImpl document, int documentVersion) throws IOException
    {
        super(document, documentVersion, true);
    }
    
    /**
     * One sub-document's entry: _beginPosition is its absolute offset in the shared text,
     * _textProperties holds its document-level properties, and _text is its SubDocument view,
     * which stays null until getSubDocument first asks for it.
     */
    static class TextInfo implements Serializable
    {
        private static final long serialVersionUID = 3060989602255230207L;         
        ElementProperties _textProperties;
        int _beginPosition;
        SubDocument _text;
        
        TextInfo()
        {
            
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }    
        
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }
    }       
    
    /**
     * Kept in ascending order of _beginPosition, which the binary search in findInfoIndex relies
     * on; an entry's range ends where the next one begins. Index i in this list is the
     * _documentIdx of that entry's SubDocument. addTextInfo appends and removeSubDocuments trims
     * from the end, which keeps the indexes of the remaining entries valid.
     */
    ArrayList<TextInfo> _textInfos = new ArrayList<TextInfo>();

    /**
     * Appends one newline and inserts an empty holder into the span, paragraph and section trees
     * at its position, the old length, so the newline has an entry in all three trees. For an
     * empty buffer that position is 0.
     */
    void initNewline()
    {
        int length = getLength();
        _text.appendText("\n");
        _spansTree.insert(new PropertiesHolder(EmptyProperties.empty, this.getDocumentVersion()), length);
        _paragraphsTree.insert(new PropertiesHolder(EmptyProperties.empty, this.getDocumentVersion()), length);
        _sectionsTree.insert(new PropertiesHolder(EmptyProperties.empty, this.getDocumentVersion()), length);
    }
    
    @Override
    public int getDocumentCount()
    {
        // Counts every entry, including entries whose SubDocument has not been created yet.
        return _textInfos.size();
    }
    
    /**
     * Zero-based view of one sub-document. Most methods add getStartOffset() to their position
     * argument and forward to the host. Some shift both ends: getListIndentFlags,
     * setTableProperties, insertDocumentPart and getFieldsIteratorRange. Others shift only the
     * first position and pass the second argument as given. Bookmark lookups, comment removal and
     * the main text range are forwarded with no shift at all.
     */
    class SubDocument implements ElementRangeSink, Serializable
    {
        private static final long serialVersionUID = -5421056915754320370L;
                  
        /**
         * Not serialized; after deserialization it is null until setTextListener is called again.
         */
        private transient TextLayout textListener;
              
        /**
         * Transient, so listeners registered before serialization are not restored; readObject
         * starts an empty list.
         */
        private transient ArrayList<TextChangeListener> listeners;
        /**
         * Index of this sub-document's entry in _textInfos, fixed at construction.
         */
        private int _documentIdx;
        SubDocument(int documentIdx)
        {
            listeners = new ArrayList<TextChangeListener>();
            _documentIdx = documentIdx;
        }
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // defaultReadObject leaves the transient list null, so it is recreated here before
            // addListener or any host notification loop touches it.
            listeners = new ArrayList<TextChangeListener>();
        }
        
        private IndexedTextDocument getOwnerDocument()
        {
            return IndexedTextDocument.this;
        }
        
        @Override
		public DocumentModel getTextModel() {
			return IndexedTextDocument.this.getDocument();
		}
        
        @Override
		public void notifyParagraphsChanged(int position, int count) {} // not supported in SubDocument

        @Override
		public CharSequence getText(int position, int length)
        {
            // Relative to this sub-document: with start 10, position 3 reads from absolute
            // position 13.
            final int start = getStartOffset();
            return IndexedTextDocument.this.getText(start + position, length);
        }
        
        /**
         * Read from the entry on every call, so shifts made by notifyInsertRange and
         * notifyDeleteParagraphs take effect without updating this object.
         */
        final int getStartOffset()
        {
            return _textInfos.get(_documentIdx)._beginPosition;
        }
        
        @Override
        public int getLength()
        {            
            // Runs to the next entry's begin; for the last sub-document it runs to the host length
            // minus one, leaving out the buffer's final character. Example: begins 0 and 5 in a
            // 12-character buffer give lengths 5 and 12 - 1 - 5 = 6.
            int start = _textInfos.get(_documentIdx)._beginPosition;
            int end = (_documentIdx + 1 < _textInfos.size()) ? 
                     _textInfos.get(_documentIdx + 1)._beginPosition : 
                     IndexedTextDocument.this.getLength() - 1;
                    
            return end - start;
        }

        @Override
        public TextLayout getTextListener()
        {
            return textListener;
        }

        @Override
        public Object getCommentsTree()
        {
            return IndexedTextDocument.this.getCommentsTree();
        }

        @Override
        public Object getFieldsTree()
        {
            return IndexedTextDocument.this.getFieldsTree();
        }

        @Override
        public void removeRangeUndoable(int position, int length)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.removeRangeUndoable(start + position, length);
        }

        @Override
        public void insertTextNotify(int position, CharSequence text)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.insertTextNotify(start + position, text);
        }

        @Override
        public void insertSectionRange(int position, int length)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.insertSectionRange(start + position, length);
        }
        
        @Override
        public NestedIterator<ElementProperties> getCommentsIterator()
        {
            final int start = getStartOffset(); 
            // Limits the shared comments tree to the absolute range from start to start + length
            // and wraps the result together with the start offset.
            return new OffsetPropertiesIterator(_comments.iteratorRange(start, start + getLength()), start);
        }   
        
        @Override
        public NestedIterator<ElementProperties> getFieldsIterator()
        {
            final int start = getStartOffset(); 
            // Same range and offset as getCommentsIterator, applied to the fields tree.
            return new OffsetPropertiesIterator(_fields.iteratorRange(start, start + getLength()), start);
        }   
        
        @Override
        public NestedIterator<ElementProperties> getBookmarksIterator()
        {
            final int start = getStartOffset(); 
            return new OffsetPropertiesIterator(_bookmarks.iteratorRange(start, start + getLength()), start);
        }   
        
        @Override
        public int getElementLength(int position, ElementPropertiesType markType)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.getElementLength(start + position, markType);
        }

        @Override
        public void clearParagraphFlags(int startParagraph, int endParagraph)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.clearParagraphFlags(start + startParagraph, endParagraph);
        }

        @Override
        public void changeListProperties(int position, ElementProperties result)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.changeListProperties(start + position, result);
        }

        @Override
        public void changeListIndent(int from, int to, int delta)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.changeListIndent(start + from, to, delta);
        }

        @Override
        public void setCommentRange(int fromPos, int toPos, ElementProperties props)
        {
            final int start = getStartOffset();  
            IndexedTextDocument.this.setCommentRange(start + fromPos, toPos, props);
        }

        @Override
        public RangesTree.Range<ElementProperties> findComment(int commentId)
        {
            assert false;
            return null;
        }

        @Override
        public void addComment(RangesTree.Range<ElementProperties> comment)
        {
            assert false;
        }

        @Override
        public FlaggedListIterator<ElementProperties> getCommentsCursor(int fromPosition)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.getCommentsCursor(start + fromPosition);
        }    

        @Override
        public FlaggedListIterator<ElementProperties> getFieldsCursor(int fromPosition)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.getFieldsCursor(start + fromPosition);
        }    

        @Override
        public boolean hasFieldCodeAt(int position)
        {
            return IndexedTextDocument.this.hasFieldCodeAt(getStartOffset() + position);
        }

        @Override
        public int pasteDocument(DocumentModelImpl sourceDocument, int startPosition)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.pasteDocument(sourceDocument, start + startPosition);
        }

        @Override
        public void addListener(TextChangeListener listener)
        {
            listeners.add(listener);
        }
        
        @Override
        public void removeListener(TextChangeListener listener)
        {
            listeners.remove(listener);           
        }

        @Override
        public void undoViewState(Serializable viewState)
        {                   
            // Runs the undo command on the host with this sub-document as its target. It then
            // passes code 16, the sub-document index and the state to notifyObject.
            // executeRemoteCommand decodes the same code and calls this method on the receiving
            // side.
            UndoViewStateCommand command = new UndoViewStateCommand();
            command._textDocument = this;
            command._viewState = viewState;
            IndexedTextDocument.this.executeCommand(command);
            notifyObject(16, _documentIdx, viewState);    
        }

        @Override
        public void redoViewState(Serializable viewState)
        {                   
            // Mirror of undoViewState using code 17, which executeRemoteCommand routes back to
            // redoViewState.
            RedoViewStateCommand command = new RedoViewStateCommand();
            command._textDocument = this;
            command._viewState = viewState;
            IndexedTextDocument.this.executeCommand(command);
            notifyObject(17, _documentIdx, viewState);    
        }

        @Override
        public void setTextListener(TextLayout textListener)
        {
            this.textListener = textListener;
        }

        @Override
        public int getListIndentFlags(int from, int to, int step, ParagraphPropertiesReader reader)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.getListIndentFlags(start + from, start + to, step, reader);
        }

        @Override
        public void setParagraphProperties(int position, int length, ElementProperties properties)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.setParagraphProperties(start + position, length, properties);
        }

        @Override
        public void insertParagraph(int position, ElementProperties props)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.insertParagraph(start + position, props);
        }

        @Override
        public void setMainTextRange(LayoutResult textRange)
        {   
            IndexedTextDocument.this.setMainTextRange(textRange);
        } 

        @Override
        public LayoutResult getMainTextRange()
        {
            return IndexedTextDocument.this.getMainTextRange();
        }
        
        @Override
        public ElementProperties getTableProperties(int position, int pos,
            ElementPropertiesType type)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.getTableProperties(start + position, pos, type);
        }

        @Override
        public void setTableProperties(ElementPropertiesType type, final int from, final int to, ElementProperties properties)
        {
            final int start = getStartOffset();
            IndexedTextDocument.this.setTableProperties(type, start + from, start + to, properties);                 
        }
        
        @Override
        public RangesTree.Range<ElementProperties> findBookmark(String name)
        {
            assert false;
            return IndexedTextDocument.this.findBookmark(name);
        }
        
        @Override
        public RangesTree.Range<ElementProperties> findField(ElementProperties beginProperties, int hint)
        {
            final int start = getStartOffset();
            return IndexedTextDocument.this.findField(beginProperties, start + hint);
        }

        @Override
        public void removeComment(RangesTree.Range<ElementProperties> comment)
        {        
            IndexedTextDocument.this.removeComment(comment);
        }

        @Override
        public boolean hasBookmarks()
        {
            assert false;
            return IndexedTextDocument.this.hasBookmarks();
        }

        @Override
        public ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int position)
        {
            final int start = getStartOffset();
            // The bound passed is getLength() + 1, one more than getIterator uses, so a table
            // entry at position start + length is still reported. Example: start 10 and length 5
            // let hasNext pass absolute positions up to 15.
            ElementsTreeIterator<TablePropertiesHolder> shiftedIter =  IndexedTextDocument.this.getTablesIterator(start + position);
            return (ElementsTreeIterator<TablePropertiesHolder>)(new ShiftedIterator<TablePropertiesHolder>(
            		shiftedIter, start,  getLength() + 1));
        }

        @Override
        public Collection<RangesTree.Range<ElementProperties>> getBookmarks()
        {
            return IndexedTextDocument.this.getBookmarks();
        }

        @Override
        public void addBookmark(RangesTree.Range<ElementProperties> newBookmark)
        {
            IndexedTextDocument.this.addBookmark(newBookmark);
        }

        @Override
        public void applyFieldResult(ElementProperties props, int beginPosition, LayoutResult resultModel)
        {
            final int startOffset = getStartOffset();
            IndexedTextDocument.this.applyFieldResult(props, startOffset + beginPosition, resultModel);              
        }

        @Override
        public void insertTextAt(int position, CharSequence substitution)
        {
            final int startPosition = getStartOffset();
            IndexedTextDocument.this.insertTextAt(startPosition + position, substitution);   
        }

        @Override
        public boolean shouldMergeSpan(int position)
        {           
            final int startPosition = getStartOffset();
            return IndexedTextDocument.this.shouldMergeSpan(startPosition + position);
        }

        @Override
        public int getTableLevel(int position)
        {
            final int startOffset = getStartOffset();
            return IndexedTextDocument.this.getTableLevel(startOffset + position);
        }

        // Result is made relative and clamped to this sub document's length
        @Override
        public int getTableEnd(int position)
        {
            final int startOffset = getStartOffset();
            // Example: start 20, length 8 and a host table end of 35 give 15, which is clamped to
            // 8.
            int result = IndexedTextDocument.this.getTableEnd(startOffset + position) - startOffset;
            int length = getLength();
            return result <= length ? result : length;
        }

        // Result is made relative and clamped to zero
        @Override
        public int getTableStart(int position)
        {
            final int startOffset = getStartOffset();
            // Example: start 20 and a table starting at absolute 12 give -8, returned as 0 because
            // the table begins before this sub-document.
            int result = IndexedTextDocument.this.getTableStart(startOffset + position) - startOffset;
            return result < 0 ? 0 : result;
        }

        @Override
        public int getCommentIndex(int position)
        {
            final int startOffset = getStartOffset();
            return IndexedTextDocument.this.getCommentIndex(startOffset + position);
        }

        @Override
        public ElementsTreeIterator<PropertiesHolder> getIterator(int position, ElementPropertiesType type)
        {
            final int startOffset = getStartOffset();
            ElementsTreeIterator<PropertiesHolder> shiftedIter =  IndexedTextDocument.this.getIterator(startOffset + position, type);
            // Bounded at start + getLength(), so the position at start + length is excluded here,
            // unlike in getTablesIterator.
            return new ShiftedIterator<PropertiesHolder>(shiftedIter, startOffset, getLength());
        }

        @Override
        public void addBookmarkProperties(int fromPosition, int toPosition, ElementProperties beginProperties)
        {
            final int startPosition = getStartOffset();
            IndexedTextDocument.this.addBookmarkProperties(startPosition + fromPosition, toPosition, beginProperties);              
        } 
        
        @Override
        public void deleteRange(int position, int length)
        {
            final int startPosition = getStartOffset();
            IndexedTextDocument.this.deleteRange(startPosition + position, length);               
        }

        @Override
        public int getTableElementLength(int startPosition, int paraLimit, ElementPropertiesType type)
        {
            final int startOffset = getStartOffset();
            return IndexedTextDocument.this.getTableElementLength(startOffset + startPosition, paraLimit, type);
        }

        @Override
        public int findTableElementStart(int startPosition, int paraLimit, ElementPropertiesType type)
        {
            final int startOffset = getStartOffset();
            // Converted back to relative without clamping, unlike getTableStart, so a result
            // before the start offset comes back negative.
            int res = IndexedTextDocument.this.findTableElementStart(startOffset + startPosition, paraLimit, type);
            return res - startOffset;       
        }
        
        @Override
        public void appendText(CharSequence text)
        {
            // The end is the next sub-document's begin, or the host's final character for the last
            // one. The text is inserted straight into the shared _text buffer at that absolute
            // position.
            final int subdocEndPosition = getStartOffset() + getLength();
            IndexedTextDocument.this._text.insertText(subdocEndPosition, text);            
        }

        @Override
        public void insertTable(int position, int rows, int columns)
        {
            final int startOffset = getStartOffset();
            IndexedTextDocument.this.insertTable(startOffset + position, rows, columns);
        }

        @Override
        public void addSpanProperties(int fromPosition, int toPosition, ElementProperties properties)
        {
            final int startOffset = getStartOffset();
            IndexedTextDocument.this.addSpanProperties(startOffset + fromPosition, toPosition, properties);            
        }

        @Override
        public void insertField(int documentPosition, int substitutionLength, String config)
        {
            final int startPosition = getStartOffset();
            IndexedTextDocument.this.insertField(startPosition + documentPosition, substitutionLength, config);                
        }

        @Override
        public ElementProperties getProperties(int position, ElementPropertiesType type)
        {
            final int startOffset = getStartOffset();
            return IndexedTextDocument.this.getProperties(startOffset + position, type);             
        }
        
        @Override
        public void insertDocumentPart(int destPosition, int destinationEnd, DocumentModelImpl partDocument)
        {
            final int startOffset = getStartOffset();
            IndexedTextDocument.this.insertDocumentPart(startOffset + destPosition, startOffset + destinationEnd, partDocument);               
        }
        
        @Override
        public NestedIterator<ElementProperties> getFieldsIteratorRange(int startPosition, int endPosition)
        {
            final int startOffset = getStartOffset();
            // Both ends are shifted, so startPosition and endPosition are relative bounds of the
            // field range to scan.
            return new OffsetPropertiesIterator(IndexedTextDocument.this._fields.iteratorRange(startOffset + startPosition, startOffset + endPosition), startOffset);
        } 

        @Override
        public int getParagraphStart(int position, ElementPropertiesType mark)
        {
            final int startOffset = getStartOffset();
            int result = IndexedTextDocument.this.getParagraphStart(startOffset + position, mark);
            // Returned relative to this sub-document without clamping.
            return result - startOffset;       
        }

        @Override
        public void addFieldProperties(int fromPos, int toPos, ElementProperties result)
        {
            final int startOffset = getStartOffset();
            IndexedTextDocument.this.addFieldProperties(startOffset + fromPos, toPos, result);
        }

        @Override
        public void changeGraphic(int documentPosition, int replaced, HashMap<Integer, Property> properties)
        {
        }
	}
    
    // Delegating iterator that reports positions relative to a sub document
    static class ShiftedIterator<T> implements ElementsTreeIterator<T>
    {
        /**
         * Absolute start of the sub-document; nextPosition subtracts it from each reported
         * position.
         */
        int offset;
        ElementsTreeIterator<T> delegate;
        /**
         * hasNext stops once the delegate's next position reaches offset + _length.
         */
        int _length;
        
        ShiftedIterator(ElementsTreeIterator<T> delegate, int offset, int length)
        {
            this.delegate = delegate;
            this.offset = offset;
            this._length = length;
        }

        @Override
        public void add(T o)
        {
            this.delegate.add(o);            
        }

        @Override
        public int nextPosition()
        {
            // Example: offset 10 and a delegate position of 13 give 3.
            int pos = delegate.nextPosition();
            return pos - offset;
        }

        @Override
        public boolean hasNext()
        {            
            // Only the forward direction is bounded. hasPrevious, previous and the index methods
            // pass straight through unchanged. The && means delegate.nextPosition is consulted
            // only when the delegate still has an element.
            return delegate.hasNext() && (delegate.nextPosition() < offset + _length);            
        }

        @Override
        public boolean hasPrevious()
        {
            return delegate.hasPrevious();
        }

        @Override
        public T next()
        {
            return delegate.next();
        }

        @Override
        public int nextIndex()
        {
            return delegate.nextIndex();
        }

        @Override
        public T previous()
        {
            return delegate.previous();
        }

        @Override
        public int previousIndex()
        {
            return delegate.previousIndex();
        }

        @Override
        public void remove()
        {
            delegate.remove();            
        }

        @Override
        public void set(T o)
        {
            delegate.set(o);            
        }
        
    }
    
    public TextInfoBuilder ensureHelper()
    {
        // Created in the inherited helper field on first use; the cast expects any helper already
        // stored there to be a TextInfoBuilder.
        if (helper == null)
            helper = new TextInfoBuilder(this);
        return (TextInfoBuilder)helper;  
    }
    
    @Override
    public void onBeforeChange()
    {
        // Walks every entry but skips those whose SubDocument was never created, since such
        // entries have no listener list.
        for (TextInfo info: _textInfos)
        {
            if (info._text != null) {                   
                for (TextChangeListener listener: info._text.listeners) {
                    listener.onBeforeChange();
                }
            }            
        }      
    }  
    
    @Override
    public void notifyListeners()
    {
        // Only the last entry's listeners receive onChanged; earlier sub-documents are not told.
        // With no entries nothing happens.
        int count = _textInfos.size();
        if (count > 0)
        {            
            TextInfo info = _textInfos.get(count - 1);
            if (info._text != null)
            {
                for (TextChangeListener listener: info._text.listeners) {
                    listener.onChanged();
                }
            }
        }
    }
    
    @Override
    public void onAfterChange()
    {
        // Same walk as onBeforeChange, over every created sub-document.
        for (TextInfo info: _textInfos)
        {
            if (info._text != null) {                   
                for (TextChangeListener listener: info._text.listeners) {
                    listener.onAfterChange();
                }
            }            
        }     

    }
    
    @Override
    public int addSubDocument()
    {        
        // The returned index is the list size before the call. The new sub-document begins at the
        // buffer's last character, length - 1; for a 3-character buffer that is position 2.
        // command.redo() is called before the command goes to executeCommand. A newline with empty
        // paragraph and span properties is then added at that position, and code 1000 is sent so
        // executeRemoteCommand can repeat the addition.
        final int documentIndex = _textInfos.size();        
        int position = _text.getLength() - 1; // this is for new "\n" symbol
        
        AddSubdocumentUndoCommand command = new AddSubdocumentUndoCommand();
        command._document = this;
        command._textInfo = new TextInfo();    
        
        command._textInfo._beginPosition = position;
        command._textInfo._textProperties = new CommentDocumentProperties();
        
        command.redo();
        executeCommand(command);            
                 
        insertTextInternal(position, "\n", false);
        addParagraph(position,  EmptyProperties.empty, false);
        addSpanPropertiesInternal(position, 1, EmptyProperties.empty, false);
        
        sendOneInt(1000);
        
        return documentIndex;
    }
    
    public int addTextInfo()
    {        
        // Appends an entry at the same begin position addSubDocument would use, but inserts no
        // text, creates no undo command and sends no remote code.
        final int documentIndex = _textInfos.size();        
        int position = _text.getLength() - 1; // this is for new "\n" symbol
        
        TextInfo info = new TextInfo();    
        
        info._beginPosition = position;
        info._textProperties = new CommentDocumentProperties();
        
        _textInfos.add(info);
        
        return documentIndex;
    }    
        
    @Override
    public TextInfoBuilder getHelper()
    {
        return ensureHelper();
    }   
    
    @Override
    public void notifyInsertRange(final int position, final int length)
    {   
        // Example: begins 0, 10 and 20 with 3 characters inserted at 12 select entry 1. Entry 2
        // moves to 23, and entry 1's listeners get onInsertRange(2, 3). An insertion exactly at a
        // begin, such as 10, matches that entry, so it grows at its start and keeps its begin.
        int idx = findInfoIndex(position);
       
        int count = _textInfos.size();
        for (int i = idx + 1; i < count; ++i)
        {
            TextInfo info = _textInfos.get(i);
            info._beginPosition += length;
        }
        
        TextInfo info = _textInfos.get(idx);
        if (info._text != null)
        {
            for (TextChangeListener listener: info._text.listeners) {
                listener.onInsertRange(position - info._beginPosition, length);
            }
        }
    }

    @Override
    public void notifyDeleteParagraphs(final int position, final int length)
    {   
        // Same walk as notifyInsertRange, but later begins move back by length. Example: begins 0,
        // 10 and 20 with 4 removed at 12 move entry 2 to 16, and entry 1's listeners get
        // onDeleteParagraphs(2, 4).
        int idx = findInfoIndex(position);
       
        int count = _textInfos.size();
        for (int i = idx + 1; i < count; ++i)
        {
            TextInfo info = _textInfos.get(i);
            info._beginPosition -= length;
        }
        
        TextInfo info = _textInfos.get(idx);
        if (info._text != null)
        {
            for (TextChangeListener listener: info._text.listeners) {
                 listener.onDeleteParagraphs(position - info._beginPosition, length);
            }
        }
    }

    @Override
    public void notifyParagraphsChanged(final int startParagraph, final int endParagraph)
    {   
        // Only the start is made relative; endParagraph reaches listeners unchanged, and no
        // entry's begin is shifted.
        int idx = findInfoIndex(startParagraph);
              
        TextInfo info = _textInfos.get(idx);
        if (info._text != null)
        {
            for (TextChangeListener listener: info._text.listeners) {
                listener.onParagraphsChanged(startParagraph - info._beginPosition, endParagraph);
            }
        }
    }

    @Override
    public int getSubDocumentIndex(ElementRangeSink subDocument)
    {
        // Returns -1 for a sink that is not a SubDocument or that belongs to another host;
        // otherwise returns its stored index.
        if (!(subDocument instanceof SubDocument))
            return -1;
        
        SubDocument subDoc = (SubDocument) subDocument;
        if (subDoc.getOwnerDocument() != this)
            return -1;
        
        return subDoc._documentIdx;
    }

    @Override
    void executeRemoteCommand(byte array[], int length)
    {
        // The value from LittleEndian.ae selects the operation. Codes 16 and 17 match those passed
        // to notifyObject by undoViewState and redoViewState, and 1000 matches the one sent by
        // addSubDocument.
        int operationId = LittleEndian.ae(array);
        switch (operationId)
        {
            case 16:
            case 17:
                {
                // The sub-document index is read with LittleEndian.Q at offset 4, and the
                // serialized view state occupies the bytes from offset 8 up to length.
                // getSubDocument creates the view if it does not exist yet.
                int subDocumentIndex = LittleEndian.Q(array, 4);
                Serializable viewState = (Serializable) deserialize(array, 8, length - 8);    
                ElementRangeSink subDocument = getSubDocument(subDocumentIndex);
                if (operationId == 16) // undo
                    subDocument.undoViewState(viewState);
                else 
                    subDocument.redoViewState(viewState);
                break;   
                } 
                
            case 1000:
                {
                    addSubDocument();
                    break;
                }
            
            default:
                // Any other code is handled by TextDocument.
                super.executeRemoteCommand(array, length);
                break;
        } 
    }
    
    @Override
    public void setSubDocumentProperties(ElementProperties props, int documentIndex)
    {
        // Replaces the properties object; addSubDocument and addTextInfo start each entry with a
        // new CommentDocumentProperties.
        _textInfos.get(documentIndex)._textProperties = props;
    }    
    
    @Override
    public void removeSubDocuments(int fromIdx)
    {           
        // Removes sub-documents from fromIdx onward together with their text. Every path keeps the
        // buffer's final character.
        final int docCount = getDocumentCount();
        
        if (fromIdx == docCount)
            return;
        
        if (fromIdx == 0)
        {
            // With fromIdx 0, everything except the last character is deleted and the list is
            // emptied.
            int length = getLength() - 1;
            deleteRangeSilently(0, length);            
            _textInfos.clear(); 
        }
        else if ((fromIdx > 0) && (fromIdx <= docCount))
        {
            // Because the equality case returned above, fromIdx is below docCount here, so entry
            // fromIdx exists. fromPos works out to that entry's begin. Example: begins 0, 10 and
            // 20 in a 31-character buffer with fromIdx 1 give fromPos 10 and length 20, deleting
            // positions 10 through 29.
            TextInfo info = _textInfos.get(fromIdx - 1);
            int fromPos = info._beginPosition  + 
                (_textInfos.get(fromIdx)._beginPosition - info._beginPosition); 
            
            int length = getLength() - 1 - fromPos;
            deleteRangeSilently(fromPos, length);
            
            // Drops docCount - fromIdx entries from the end of the list, so the indexes held by
            // the remaining SubDocuments stay valid.
            for (int i = docCount - 1; i >= fromIdx; --i)
                _textInfos.remove(_textInfos.size() - 1);
        }
        else
        {
            assert(false);
        }
    }
    
    @Override
    public ElementRangeSink getSubDocument(int documentIndex)
    {
        // An index out of range throws from ArrayList.get.
        final TextInfo info = _textInfos.get(documentIndex);
        if (info._text == null)
        {
            // Created lazily and cached in the entry, so later calls return the same instance and
            // its listeners persist.
            info._text = new SubDocument(documentIndex);
        }
        return info._text;
        
    }
    
    @Override
    public ElementProperties getSubDocumentProperties(int documentIndex)
    {
        return(_textInfos.get(documentIndex)._textProperties);
    }

    /**
     * Orders entries by _beginPosition for the binary search in findInfoIndex.
     */
    static class PositionComparator implements Comparator
    {
        /**
         * Return compare of position of 2 TextInfo objects casted to the Object type 
         * 
         * @param info1 Type: TextInfo
         * @param info2 Type: TextInfo
         * @return Type: int
         */
        public int comparePositions(TextInfo info1, TextInfo info2)
        {
            return info1._beginPosition - info2._beginPosition;
        }
        
        @Override
        public int compare(Object info1, Object info2)
        {
            return (comparePositions((TextInfo)info1, (TextInfo)info2));
        }
    }
 
    /**
     * Search and key object compared by positions of objects in _textInfos.
     */
    transient TextInfo searchKey = null;
    /**
     * Comparator for the TextInfo objects.
     */
    transient PositionComparator positionComparator = null;    
    
    
    /**
     * Returns the index of the entry whose range contains position, and requires _textInfos to be
     * sorted by begin. The shared searchKey has its begin overwritten on every call. Both helper
     * objects are transient and are recreated lazily after deserialization.
     */
    int findInfoIndex(final int position) {
        int idx;
        if (searchKey == null) {
            searchKey = new TextInfo();
        }
        if (positionComparator == null) {
            positionComparator = new PositionComparator();
        }
        searchKey._beginPosition = position;
        idx =  Collections.binarySearch(_textInfos, searchKey, positionComparator);
        // not an exact match: take the entry just before the insertion point
        if (idx < 0) {
            // binarySearch returns -(insertionPoint) - 1, so this gives insertionPoint - 1.
            // Example: begins 0, 10 and 20 with position 15 give insertion point 2, a result of
            // -3, and index 1. A position before the first begin would give -1, which the
            // assertion below rejects.
            idx = -idx - 2;
        }  
        
        // Checked only when assertions are enabled: the found entry begins at or before position,
        // and the next entry, if any, begins after it.
        assert ((idx >= 0) &&           
            (idx < _textInfos.size()) &&
            (_textInfos.get(idx)._beginPosition <= position) &&                
            ((idx == _textInfos.size() - 1) || 
             (position < _textInfos.get(idx + 1)._beginPosition)));  
                
    
        return idx;
    }
    private static final long serialVersionUID = 8901766650033147240L;

	/**
	 * Listeners are registered per sub-document through SubDocument.addListener, and the host's
	 * notification methods read only those per-sub-document lists.
	 */
	@Override
	public void addListener(TextChangeListener listener) {
		/* shouldn't be called */
		assert false;
	} 
}
