/*
 * Splits the single text buffer of a TextDocument into consecutive sub-documents, each described
 * by a TextInfo entry that holds its begin position and its own properties; findTextInfoIndex
 * requires the list to be sorted by begin position. A SubDocument is a lazily created view over
 * one entry: it adds the entry's begin position to each local position, forwards the call to the
 * enclosing document, and converts some results back to local positions. When spans are inserted
 * or deleted, the begin positions of all later entries are shifted, and the observers of the
 * affected sub-document get the change in local coordinates. Adding a sub-document and changing a
 * view state are each recorded as an undo command and sent as a numbered command, which
 * applyCommand replays.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;
import com.fenlerel.office.word.documentModel.DocumentChangeNotifier;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.ViewStateHolder;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.SerializableTextRange;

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

public class IndexedTextDocument extends TextDocument implements
        DocumentRangeNavigator
{
    private static final long serialVersionUID = 8901766650033147240L;

    /**
     * One entry per sub-document, in order of begin position; an entry's text runs up to the next
     * entry's begin, or to the end of the buffer for the last entry.
     */
    ArrayList<TextInfo> _textInfos = new ArrayList<TextInfo>();

    /**
     * Scratch key and comparator for the binary search in findTextInfoIndex; both are transient,
     * so they are null after deserialization and are created on first use.
     */
    transient TextInfo searchKey = null;
    transient BeginPositionComparator beginPositionComparator = null;

    /**
     * Set by addSentinels; when true, the last character of the buffer is the appended sentinel
     * newline, which the last sub-document leaves out of its length.
     */
    volatile boolean _sentielsAdded = false;
    
	@Override
	public DocumentHelper getHelper()
	{
		return getTextInfoHelper();
	}

	/**
	 * Serialized with its lazily created SubDocument view, if one exists, along with the begin
	 * position and properties.
	 */
	static class TextInfo implements Serializable
	{
		private static final long serialVersionUID = 3060989602255230207L;
		
		SubDocument _text;
		int          _beginPosition;
		ElementProperties _textProperties;
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		}

		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			in.defaultReadObject();
		}
		
	}
	
	public IndexedTextDocument(WordDocument document, int howGroup)
	{
		super(document, howGroup, true);
	}
	
	/**
	 * Creates the TextInfoDocument helper on first call and stores it in the inherited _helper
	 * field, so getHelper and later calls return the same instance.
	 */
	public TextInfoDocument getTextInfoHelper()
	{
		if (_helper == null)
			_helper = new TextInfoDocument(this);
		return (TextInfoDocument)_helper;
	}
	
	/**
	 * The index must be a valid entry index, or ArrayList.get throws; the view is created once and
	 * cached in the entry, so observers added to it stay attached.
	 */
	@Override
	public DocumentRangeEditor getSubDocument(int idx)
	{
		TextInfo textInfo = _textInfos.get(idx);
		if (textInfo._text == null)
			textInfo._text = new SubDocument(idx);
		return textInfo._text;
	}
	
	@Override
	public ElementProperties getPropertiesAtPos(int idx) {
		return _textInfos.get(idx)._textProperties;
	}
	
	@Override
	public void setPropertiesAtPos(ElementProperties properties,int idx) {
		TextInfo info = _textInfos.get(idx);
		info._textProperties =  properties;
	}

	/**
	 * Returns the number of sub-documents, not a text position; moveToPos treats this count as the
	 * current top.
	 */
	@Override
	public int getStartPos()
	{
		return _textInfos.size();
	}

	/**
	 * Truncates to the first pos sub-documents. For example, with begins [0, 5, 12], a text length
	 * of 20 and pos 1: start is 5, the count passed is 20 - 1 - 5 = 14, and two entries are
	 * removed. The last character of the buffer is never included in the deletion.
	 */
	@Override
	public void moveToPos(int pos)
	{
		int tos = getStartPos();
		if (pos == tos)
			return;
		// Zero drops everything: all text except the final character is deleted, and the list is
		// emptied.
		if (pos == 0)
		{
			deleteTextWithUndo(0, getTextLength() - 1);
			_textInfos.clear();
		}
		else
		{
			// pos equal to tos has already returned above, so pos is below tos here and
			// _textInfos.get(pos) is a valid entry.
			if (pos > 0 && pos <= tos)
			{
				TextInfo subDocument = _textInfos.get(pos - 1);
				int where = subDocument._beginPosition;
				int len = _textInfos.get(pos)._beginPosition - where;
				// where + len is just the begin position of entry pos, so the deletion starts
				// exactly at the first sub-document being dropped.
				int start = where + len;
				int howMuch = getTextLength() - 1 - start;
				deleteTextWithUndo(start, howMuch);
				// Removes from the end tos - pos times, so entries 0 to pos-1 remain.
				for (int i = tos - 1; i >= pos; i--)
					_textInfos.remove(_textInfos.size() - 1);
			}
			else
				assert false;
		}
	}
	
	/**
	 * Returns the index of the last entry whose begin position is at most pos, which is the
	 * sub-document containing pos.
	 */
	int findTextInfoIndex(int pos)
	{
		if (searchKey == null)
			searchKey = new TextInfo();
		if (beginPositionComparator == null)
			beginPositionComparator = new BeginPositionComparator();
		searchKey._beginPosition = pos;
		int idx = Collections.binarySearch(_textInfos, searchKey, beginPositionComparator);
		// A miss returns -(insertion point) - 1, so -idx - 2 is the insertion point minus one. For
		// example, with begins [0, 5, 12] and pos 7, the search returns -3 and idx becomes 1. An
		// exact hit on 5 also gives 1.
		if (idx < 0)
			idx = -idx - 2;
		assert idx >= 0 && idx < _textInfos.size();
		assert _textInfos.get(idx)._beginPosition <= pos;
		assert idx == _textInfos.size() - 1 || pos < _textInfos.get(idx + 1)._beginPosition;
		return idx;
	}
	
	/**
	 * Only the observers of the sub-document containing pos are told, with pos made relative to
	 * its begin.
	 */
	@Override
	public void notifyParagraphsChanged(int pos, int nChars)
	{
		int idx = findTextInfoIndex(pos);
		TextInfo textInfo = _textInfos.get(idx);
		if (textInfo._text != null)
			for (DocumentChangeNotifier o : textInfo._text.observers)
				o.onParagraphsChanged(pos - textInfo._beginPosition, nChars);
	}

	/**
	 * Only the observers of the last sub-document receive beginBatch.
	 */
	@Override
	public void notifyAllObservers()
	{
		int tos = _textInfos.size();
		if (tos > 0)
		{
			TextInfo textInfo = _textInfos.get(tos - 1);
			if (textInfo._text != null)
				for (DocumentChangeNotifier o : textInfo._text.observers)
					o.beginBatch();
		}
	}

	/**
	 * Entries after the containing one move back by nChars. The containing entry keeps its begin,
	 * since the deleted text lies inside it at or after that begin.
	 */
	@Override
	public void notifySpansChanged(int pos, int nChars)
	{
		int idx = findTextInfoIndex(pos);		
		int tos = _textInfos.size();
		for (int i = idx + 1; i < tos; i++)
			_textInfos.get(i)._beginPosition -= nChars;			
		TextInfo textInfo = _textInfos.get(idx);
		if (textInfo._text != null)
			for (DocumentChangeNotifier o : textInfo._text.observers)
				o.onTextDeleted(pos - textInfo._beginPosition, nChars);
	}

	/**
	 * Entries after the containing one move forward by nChars. For example, with begins [0, 5,
	 * 12], inserting 3 chars at 7 gives idx 1, moves entry 2 to 15, and calls onTextInserted(2, 3)
	 * on sub-document 1's observers. An insert at exactly 5 counts as inside sub-document 1, not
	 * at the end of sub-document 0.
	 */
	@Override
	public void notifySpansInserted(int pos, int nChars)
	{
		int idx = findTextInfoIndex(pos);
		int tos = _textInfos.size();
		for (int i = idx + 1; i < tos; i++)
			_textInfos.get(i)._beginPosition += nChars;
		TextInfo textInfo = _textInfos.get(idx);
		if (textInfo._text != null)
			for (DocumentChangeNotifier o : textInfo._text.observers)
				o.onTextInserted(pos - textInfo._beginPosition, nChars);
	}

	@Override
	public void onLayoutStart()
	{
		for (TextInfo textInfo : _textInfos)
			if (textInfo._text != null)
				for (DocumentChangeNotifier o : textInfo._text.observers)
					o.endBatch();
	}

	@Override
	public void onLayoutEnd()
	{
		for (TextInfo textInfo : _textInfos)
			if (textInfo._text != null)
				for (DocumentChangeNotifier o : textInfo._text.observers)
					o.flushBatch();
	}

	/**
	 * Observers are registered per sub-document through SubDocument.addObserver; this document
	 * keeps no observer list of its own.
	 */
	@Override
	public void addObserver(DocumentChangeNotifier o)
	{
		assert false;
	}
	
	/**
	 * Raw Comparator ordering entries by begin position through subtraction; this relies on
	 * positions staying non-negative, well within int range.
	 */
	static class BeginPositionComparator implements Comparator
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			return compareInfos((TextInfo)arg0, (TextInfo)arg1);
		}

		public int compareInfos(TextInfo sub1, TextInfo sub2)
		{
			return sub1._beginPosition - sub2._beginPosition;
		}		
	}

	@Override
	void applyCommand(byte[] data, int dataLength)
	{
		// The little-endian int at offset 0 is the command code. For 16 and 17, the sub-document
		// index follows at offset 4 and the serialized view state starts at offset 8. These are
		// the same codes that undoViewState and redoViewState send.
		int command = LittleEndian.getInt(data);
		switch (command)
		{
		// 16: undo view state, 17: redo view state of a sub-document
		case 16 :
		case 17 :
		{
			int idx = LittleEndian.getInt(data, 4);
			Serializable viewState = (Serializable)deserialize(data, 8, dataLength - 8);
			DocumentRangeEditor documentRangeEditor = getSubDocument(idx);
			if (command == 16)
			{
				documentRangeEditor.undoViewState(viewState);
				break;
			}
			documentRangeEditor.redoViewState(viewState);
			break;
		}

		// 1000: add a sub-document
		case 1000 :
		{
			// Replaying an added sub-document runs the same path as a local add, with the return
			// value ignored.
			getEndPos();
			break;
		}
			
		default :
			super.applyCommand(data, dataLength);
			break;
		}
	}
	
	/**
	 * Returns -1 for any model that is not a SubDocument, and also for a SubDocument belonging to
	 * another IndexedTextDocument.
	 */
	@Override
	public int getSubDocumentIndex(DocumentModelCore documentModel)
	{
		if (documentModel instanceof SubDocument)
		{
			SubDocument subDocument = (SubDocument)documentModel;
			if (subDocument.getOwner() == this)
				return subDocument._documentIdx;
		}
		return -1;
	}
	
	/**
	 * Adds a sub-document as an undoable step and returns its index, which is the list size before
	 * the add. The new entry begins just before the buffer's final character. The command is
	 * applied through redo() before the newline is inserted, so the entry already exists when the
	 * text changes. The newline then gets empty paragraph and span properties, and command 1000 is
	 * sent so the add can be replayed.
	 */
	@Override
	public int getEndPos()
	{
		int idx = _textInfos.size();
		int where = _text.getTextLength() - 1;  
		AddSubdocumentUndoCommand command = new AddSubdocumentUndoCommand();
		command._document = this;
		command._textInfo = new TextInfo();
		command._textInfo._beginPosition = where;
		command._textInfo._textProperties = new CommentDocumentProperties();
		command.redo();
		addUndoCommand(command);
		insertText(where, "\n", false);
		setParagraphProperties(where, EmptyProperties.INSTANCE, false);
		setSpanProperties(where, 1, EmptyProperties.INSTANCE, false);
		sendInt(1000);
		return idx;
	}

	/**
	 * Adds an entry at the same position as getEndPos, but inserts no text, records no undo
	 * command and sends nothing.
	 */
	public int appendSubdocument()
	{
		int idx = _textInfos.size();
		int where = _text.getTextLength() - 1;  
		TextInfo textInfo = new TextInfo();
		textInfo._beginPosition = where;
		textInfo._textProperties = new CommentDocumentProperties();
		_textInfos.add(textInfo);
		return idx;
	}

	/**
	 * Appends a newline past all sub-document text and gives it empty span, paragraph and section
	 * properties at its position. Setting the flag makes the last sub-document's length exclude
	 * this character.
	 */
	void addSentinels()
	{
		int where = _text.getTextLength();
		_text.append("\n");
		_spansTree.insertAt(new PropertiesHolder(EmptyProperties.INSTANCE, getDocumentVersion()), where);
		_paragraphsTree.insertAt(new PropertiesHolder(EmptyProperties.INSTANCE, getDocumentVersion()), where);
		_sectionsTree.insertAt(new PropertiesHolder(EmptyProperties.INSTANCE, getDocumentVersion()), where);
		_sentielsAdded = true;
	}
	
	/**
	 * Non-static inner view, so serializing it also writes the enclosing document. Only
	 * _documentIdx is its own persistent state.
	 */
	class SubDocument implements DocumentRangeEditor, Serializable
	{
		private static final long serialVersionUID = -5421056915754320370L;
		
		transient private ViewStateHolder layout;
		transient private ArrayList<DocumentChangeNotifier> observers = new ArrayList<DocumentChangeNotifier>();

		private int _documentIdx;
		
		SubDocument(int idx)
		{
			_documentIdx = idx;
		}
		
		private IndexedTextDocument getOwner()
		{
			return IndexedTextDocument.this;
		}
		
		/**
		 * Transient fields come back null after deserialization and field initializers do not run,
		 * so the observer list is rebuilt here; layout stays null until setLayout is called.
		 */
		private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException {
			in.defaultReadObject();
			observers = new ArrayList<DocumentChangeNotifier>();
		}
		
		/**
		 * Read fresh on each call, so the offset follows begin positions shifted by earlier
		 * inserts and deletes.
		 */
		final int getBeginPosition()
		{
			return _textInfos.get(_documentIdx)._beginPosition;
		}
		
		@Override
		public void addBookmark(int pos, int nChars, ElementProperties p)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.addBookmark(where + pos, nChars, p);
		}
		
		@Override
		public void addComment(int pos, int nChars, ElementProperties p)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.addComment(where + pos, nChars, p);
		}
		
		@Override
		public void insertField(int pos, int nChars, String fieldCode)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.insertField(where + pos, nChars, fieldCode);
		}

		@Override
		public void setPropertiesAt(int i, ElementProperties properties)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.setPropertiesAt(where + i, properties);
		}

		/**
		 * Writes directly into the shared buffer at this sub-document's end, rather than through
		 * the document's insertText.
		 */
		@Override
		public void appendText(CharSequence value)
		{
			int where = getBeginPosition() + getTextLength();
			_text.insert(where,value);
		}

		@Override
		public void deleteText(int pos, int len)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.deleteText(where + pos, len);
		}

		@Override
		public void undoDelete(int pos, int len)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.undoDelete(where + pos, len);
		}

		@Override
		public void insertText(int pos, CharSequence value)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.insertText(where + pos, value);
		}

		@Override
		public void insertChars(int j, CharSequence value)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.insertChars(where + j, value);
		}

		@Override
		public void insertTable(int pos, int nRows, int nCols)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.insertTable(where + pos, nRows, nCols);
		}

		@Override
		public void insertTableRow(int pos, boolean insertAbove)
		{
		}
		
		@Override
		public int pasteDocumentAt(WordDocument source, int where)
		{
			int where1 = getBeginPosition();
			return IndexedTextDocument.this.pasteDocumentAt(source, where1 + where);
		}

		@Override
		public void setParagraphProperties(int pos, int nChars, ElementProperties properties)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.setParagraphProperties(where + pos, nChars, properties);
		}

		@Override
		public void setSpanProperties(int pos, int nChars, ElementProperties properties)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.setSpanProperties(where + pos, nChars, properties);
		}

		@Override
		public void copyRangeTo(int from, int to, WordDocument target)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.copyRangeTo(where + from, where + to, target);
		}
		
		@Override
		public void setSectionProperties(int pos, int nChars, ElementProperties properties)
		{
		}
		
		@Override
		public void setCellWidth(int pos, boolean isRow, WidthProperty value)
		{
		}

		@Override
		public void clearParagraphProperties(int pos, int nChars)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.clearParagraphProperties(where + pos, nChars);
		}

		/**
		 * Results are converted to local positions and clamped to this sub-document. For example,
		 * with begin 5 and length 7, an absolute table end of 15 becomes 10 and is capped at 7.
		 */
		@Override
		public int getTableEnd(int pos)
		{
			int where = getBeginPosition();
			int retVal = IndexedTextDocument.this.getTableEnd(where + pos) - where;
			int length = getTextLength();
			return retVal <= length ? retVal : length;
		}

		@Override
		public int getTableStartAt(int pos)
		{
			// A table starting before this sub-document gives a negative local value, which is
			// clamped to 0.
			int where = getBeginPosition();
			int retVal = IndexedTextDocument.this.getTableStartAt(where + pos) - where;
			return retVal >= 0 ? retVal : 0;
		}
		
		@Override
		public boolean hasBookmarks()
		{
			assert false;
			return IndexedTextDocument.this.hasBookmarks();
		}

		@Override
		public RangesTree.Range<ElementProperties> findBookmark(String 名前)
		{
			assert false;
			return IndexedTextDocument.this.findBookmark(名前);
		}
		
		@Override
		public Collection<RangesTree.Range<ElementProperties>> getBookmarkRanges()
		{
			return IndexedTextDocument.this.getBookmarkRanges();
		}

		@Override
		public PropertiesCursor<ElementProperties> getCommentsCursor(int fromPos)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getCommentsCursor(where + fromPos);
		}
		
		@Override
		public Object getCommentsObject()
		{
			return IndexedTextDocument.this.getCommentsObject();
		}

		@Override
		public PropertiesCursor<ElementProperties> getFieldsCursor(int fromPos)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getFieldsCursor(where + fromPos);
		}
		
		@Override
		public Object getFieldsObject()
		{
			return IndexedTextDocument.this.getFieldsObject();
		}
		
		@Override
		public ElementProperties getTableProperties(int whereStartTable, int pos, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getTableProperties(where + whereStartTable, pos, type);
		}

		@Override
		public ElementProperties getPropertiesAt(int pos, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getPropertiesAt(where + pos, type);
		}

		@Override
		public int getTableStartBefore(int pos)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getTableStartBefore(where + pos);
		}

		@Override
		public CharSequence getText(int pos, int nChars)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getText(where + pos, nChars);
		}

		/**
		 * Length is the gap to the next entry's begin. For the last entry it is the gap to the
		 * buffer end, minus the sentinel if present. For example, with begins [0, 5, 12], a buffer
		 * length of 20 and sentinels added, sub-document 2 has length 20 - 1 - 12 = 7.
		 */
		@Override
		public int getTextLength()
		{
			int where = _textInfos.get(_documentIdx)._beginPosition;
			int where1 = _documentIdx + 1 < _textInfos.size() ? _textInfos.get(_documentIdx + 1)._beginPosition : IndexedTextDocument.this.getTextLength() - (_sentielsAdded ? 1 : 0);
			return where1 - where;
		}

		@Override
		public DocumentModel getDocumentModel()
		{
			return IndexedTextDocument.this.getModel();
		}

		@Override
		public int getCommentIndex(int pos)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getCommentIndex(where + pos);
		}

		@Override
		public int getSpanPosition(int pos, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			// The result is shifted back to a local position. findPropertyPosition below does the
			// same, while getPropertyRunLength returns a length, which needs no shift.
			return IndexedTextDocument.this.getSpanPosition(where + pos, type) - where;
		}

		@Override
		public int findPropertyPosition(int pos, int len, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.findPropertyPosition(where + pos, len, type) - where;
		}

		@Override
		public int getPropertyRunLength(int pos, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getPropertyRunLength(where + pos, type);
		}

		@Override
		public int getTableRunLength(int posTable, int pos, ElementPropertiesType type)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.getTableRunLength(where + posTable, pos, type);
		}

		@Override
		public void addObserver(DocumentChangeNotifier o)
		{
			observers.add(o);
		}

		@Override
		public void removeObserver(DocumentChangeNotifier o)
		{
			observers.remove(o);
		}

		@Override
		public void setLayout(ViewStateHolder l)
		{
			layout = l;
		}

		/**
		 * Records the change as an undo command, then sends code 17 with this sub-document's index
		 * and the state, matching the layout that applyCommand reads.
		 */
		@Override
		public void redoViewState(Serializable viewState)
		{
			RedoViewStateCommand redoViewStateCommand = new RedoViewStateCommand();
			redoViewStateCommand._textDocument = this;
			redoViewStateCommand._viewState = viewState;
			IndexedTextDocument.this.addUndoCommand(redoViewStateCommand);
			IndexedTextDocument.this.sendIntsAndObject(17, _documentIdx, viewState);
		}

		/**
		 * Same as redoViewState, but with the undo command type and code 16.
		 */
		@Override
		public void undoViewState(Serializable viewState)
		{
			UndoViewStateCommand undoViewStateCommand = new UndoViewStateCommand();
			undoViewStateCommand._textDocument = this;
			undoViewStateCommand._viewState = viewState;
			IndexedTextDocument.this.addUndoCommand(undoViewStateCommand);
			IndexedTextDocument.this.sendIntsAndObject(16, _documentIdx, viewState);
		}

		@Override
		public void changeListLevel(int pos, int nChars, int deltaLevel)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.changeListLevel(where + pos, nChars, deltaLevel);
		}

		@Override
		public int countParagraphFlags(int pos, int len, int flags, ParagraphPropertiesResolver resolver)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.countParagraphFlags(where + pos, where + len, flags, resolver);
		}

		@Override
		public void clearParagraphPropertiesAt(int pos, int len)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.clearParagraphPropertiesAt(where + pos, len);
		}

		@Override
		public void setListProperties(int pos, ElementProperties listProperties)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.setListProperties(where + pos, listProperties);
		}

		@Override
		public void applyPropertiesAt(ElementProperties idPAr, int pos, BlockLayout caller)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.applyPropertiesAt(idPAr, where + pos, caller);
		}

		@Override
		public IndexedIterator<ElementProperties> getBookmarksCursor()
		{
			int where = getBeginPosition();
			// Iterates bookmarks from this sub-document's begin to its end, wrapped with the begin
			// position as the offset.
			return new OffsetPropertiesIterator(IndexedTextDocument.this._bookmarks.iterateRange(where, getTextLength() + where), where);
		}

		@Override
		public IndexedIterator<ElementProperties> getFieldsRange(int fr, int len)
		{
			int where = getBeginPosition();
			return new OffsetPropertiesIterator(IndexedTextDocument.this._fields.iterateRange(where + fr, where + len), where);
		}
		
		@Override
		public IndexedIterator<ElementProperties> getCommentsCursor2()
		{
			int where = getBeginPosition();
			return new OffsetPropertiesIterator(IndexedTextDocument.this._comments.iterateRange(where, getTextLength() + where), where);
		}

		@Override
		public IndexedIterator<ElementProperties> getFieldsCursor2()
		{
			int where = getBeginPosition();
			return new OffsetPropertiesIterator(IndexedTextDocument.this._fields.iterateRange(where, getTextLength() + where), where);
		}
		
		@Override
		public ViewStateHolder getLayout()
		{
			return layout;
		}

		@Override
		public RangesTree.Range<ElementProperties> findCommentById(int id)
		{
			assert false;
			return null;
		}

		@Override
		public void insertRange(RangesTree.Range<ElementProperties> range)
		{
			IndexedTextDocument.this.insertRange(range);
		}

		@Override
		public RangesTree.Range<ElementProperties> createRange(ElementProperties properties, int i)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.createRange(properties, where + i);
		}

		@Override
		public void addRange(RangesTree.Range<ElementProperties> range)
		{
			assert false;
		}

		@Override
		public void removeRange(RangesTree.Range<ElementProperties> range)
		{
			IndexedTextDocument.this.removeRange(range);
		}

		@Override
		public void restoreRange(SerializableTextRange range)
		{
			IndexedTextDocument.this.restoreRange(range);
		}
		
		@Override
		public void applyProperties(int pos, int nChars, HashMap<Integer, Property> propertiesToApply)
		{
		}

		@Override
		public boolean needsSpanSplit(int posIP)
		{
			int where = getBeginPosition();
			return IndexedTextDocument.this.needsSpanSplit(where + posIP);
		}

		@Override
		public void notifyParagraphsChanged(int i, int where)
		{
		}
		
		@Override
		public SerializableTextRange getMainTextNotifyRange()
		{
			return IndexedTextDocument.this.getMainTextNotifyRange();
		}

		@Override
		public void setPropertiesRange(ElementPropertiesType elementsType, int position, int rangeLen, ElementProperties properties)
		{
			int where = getBeginPosition();
			IndexedTextDocument.this.setPropertiesRange(elementsType, where + position, where + rangeLen, properties);
		}
		
		/**
		 * The shared cursor starts at the absolute position and is bounded to this sub-document's
		 * length.
		 */
		@Override
		public ElementsTreeIterator<PropertiesHolder> getSpanCursor(int fromPosition, ElementPropertiesType elementsType)
		{
			
			int where = getBeginPosition();
			ElementsTreeIterator<PropertiesHolder> it = IndexedTextDocument.this.getSpanCursor(where + fromPosition, elementsType);
			return new BoundedIterator<PropertiesHolder>(it, where, getTextLength());
		}

		@Override
		public ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int i)
		{
			int where = getBeginPosition();
			ElementsTreeIterator<TablePropertiesHolder> it = IndexedTextDocument.this.getTablesIterator(where + i);
			// The bound is one past the text length, so hasNext still allows the position just
			// after this sub-document's last character.
			return new BoundedIterator<TablePropertiesHolder>(it, where, getTextLength() + 1);
		}

		@Override
		public void deleteTableCell(int insertPosition)
		{
		}
	}
	
	// Limits an iterator to a sub-document and reports positions relative to its start
	static class BoundedIterator<T> implements ElementsTreeIterator<T>
	{
		/**
		 * Absolute begin of the sub-document, which is added to the bound check and subtracted
		 * from reported positions.
		 */
		ElementsTreeIterator<T> inner;
		int offset;
		int _length;
		
		BoundedIterator(ElementsTreeIterator<T> _inner, int _offset, int length)
		{
			inner = _inner;
			offset = _offset;
			this._length = length;
		}
		
		@Override
		public void add(T o)
		{
			inner.add(o);
		}

		@Override
		public boolean hasNext()
		{
			// Stops once the inner cursor reaches offset + _length. For example, with offset 5 and
			// length 7, iteration ends at absolute position 12. Only forward iteration is bounded.
			return inner.hasNext() && inner.currentPosition() < offset + _length;
		}

		@Override
		public boolean hasPrevious()
		{
			return inner.hasPrevious();
		}

		@Override
		public T next()
		{
			return inner.next();
		}

		@Override
		public int nextIndex()
		{
			return inner.nextIndex();
		}

		@Override
		public T previous()
		{
			return inner.previous();
		}

		@Override
		public int previousIndex()
		{
			return inner.previousIndex();
		}

		@Override
		public void remove()
		{
			inner.remove();
		}

		@Override
		public void set(T o)
		{
			inner.set(o);
		}

		@Override
		public int currentPosition()
		{
			// Converts to a local position, so an inner position of 8 with offset 5 is reported as
			// 3.
			return inner.currentPosition() - offset;
		}
	}
}
