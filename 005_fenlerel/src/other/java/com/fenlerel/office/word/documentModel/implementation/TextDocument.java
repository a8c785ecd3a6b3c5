/*
 * Holds one text stream of a word-processing document with the trees that carry its span,
 * paragraph, section and table properties, plus range trees for comments, bookmarks and fields,
 * and performs the edits on them. A public edit builds an undo command, applies it (often by
 * calling its undo() once), records it with the owning WordDocument, and then encodes itself as a
 * byte command through the send* methods. applyCommand decodes those bytes and replays the same
 * edit, mostly through the same methods. Property holders are versioned by the owner's document
 * version, which prepare selects when a tree hands a holder over. Observers hear about changed
 * spans and paragraphs, and notifyMainTextChanged re-announces a stored range after most edits.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentChangeNotifier;
import com.fenlerel.office.word.documentModel.DocumentLayoutListener;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.ITextTree;
import com.fenlerel.office.word.documentModel.ViewStateHolder;
import com.fenlerel.office.word.documentModel.implementation.RangesTree.Range;
import com.fenlerel.office.word.documentModel.implementation.RangesTree.RangePredicate;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NullElementProperties;
import com.fenlerel.office.word.documentModel.properties.NullProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeWPrepare;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeWPrepare.Preparator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.fields.HyperlinkFieldParser;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.SerializableTextRange;
import com.fenlerel.office.word.view.BaseLayoutView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.poi.util.LittleEndian;

/**
 * Implements the range editor used by views, listens for layout start and end, and serves as
 * Preparator for its own span, paragraph and section trees. It is Serializable, but the transient
 * fields are rebuilt in readObject and the owner has to be set again through reattach.
 */
public class TextDocument 
	implements DocumentRangeEditor, DocumentLayoutListener, Preparator, Serializable
{
	private static final long serialVersionUID = -1293733032180857855L;

	/**
	 * Weak link to the owning WordDocument, so this object does not keep it reachable. It is
	 * transient, so it must be set again by reattach after deserialization; addUndoCommand and the
	 * send methods do nothing once the owner has been collected.
	 */
	transient WeakReference<WordDocument> ownerRef;
	
	/**
	 * Names the text content as "txt" + id in the owner's content source and is passed to
	 * sendBytes with every command.
	 */
	private int _id;
	
    /**
     * The characters themselves; every other tree is positioned against offsets in this text.
     */
    ITextTree _text;

    /**
     * Span holders keyed by text position. As used in this class, getRunStart(offset) gives the
     * position of the holder that closes the run covering offset (negative when there is none),
     * and getPreviousRunStart(offset) + 1 gives that run's first position.
     */
    IElementsTree<PropertiesHolder> _spansTree;

    /**
     * Paragraph holders, one per paragraph; the constructor places the first one at 0, under the
     * single "\n".
     */
    IElementsTree<PropertiesHolder> _paragraphsTree;

    /**
     * Section holders; property 300 is set to 0 on the first separator by the constructor and to
     * endRunAt on a split section by createSectionHolder.
     */
    IElementsTree<PropertiesHolder> _sectionsTree;

    /**
     * Table holders sit one past the text offset they belong to: lookups use position + 1,
     * replayInsertText shifts this tree at start + 1 and deleteTables removes from start + 1. Each
     * holder has a table level and may carry cell, row and table sub-holders.
     */
    IElementsTree<TablePropertiesHolder> _tablesTree;

    /**
     * Comment ranges; recordDeletion and onTextInserted keep them in step with the text.
     */
    RangesTree<ElementProperties> _comments;

    RangesTree<ElementProperties> _bookmarks;

    /**
     * Field ranges; each field's properties keep the field code in string property 700, which
     * isHyperlinkField reads.
     */
    RangesTree<ElementProperties> _fields;

	/**
	 * Receivers of span and paragraph change notices; transient and rebuilt empty by readObject,
	 * so observers must register again after deserialization.
	 */
	transient ArrayList<DocumentChangeNotifier> observers = new ArrayList<DocumentChangeNotifier>();
	/**
	 * View-state holder given through setListener; readObject leaves it null.
	 */
	transient ViewStateHolder listener;
	
	/**
	 * Reusable 128-byte scratch buffer for the int commands and for text commands that fit;
	 * sendText uses a larger array for a single call instead of growing this one.
	 */
	transient byte[] commandBuffer = new byte[128];

	/**
	 * Reusable stream for commands that carry a serialized object; each send resets it first, so
	 * its contents hold only the latest command.
	 */
	transient ByteArrayOutputStream objectBuffer = new ByteArrayOutputStream();

	/**
	 * Returned by getPropertiesAt when the tree has no holder at the offset.
	 */
	ElementProperties _defaultProps = new ParagraphProperties();

	/**
	 * Loader made on first use by getHelper and kept for later calls.
	 */
	transient TextDocumentLoader helper = null;
	
	/**
	 * Range that notifyMainTextChanged re-announces after most edits; while it is null that call
	 * does nothing.
	 */
	transient SerializableTextRange _mainTextNotifyRange = null;
	
	/**
	 * Returns the owning WordDocument, or null once it has been collected.
	 */
	@Override
	public DocumentModel getDocumentModel() {
		return getOwner();
	}

	/**
	 * Called with holders from the trees built with this object as Preparator; it brings the
	 * holder to the owner's current document version.
	 */
	@Override
	public void prepare(Object prepared) {
		prepareHolder((PropertiesHolder)prepared);
	}

	/**
	 * Registers with the owner before building the trees and binds the text to the owner's content
	 * source under "txt" + id. When isLoaded is false the document starts as a single "\n" with
	 * one empty span, one empty paragraph and one section, all at position 0; a loaded document
	 * leaves those trees empty for the loader to fill. The tables tree and the three range trees
	 * are created in both cases.
	 */
	public TextDocument(WordDocument owner, int id, boolean isLoaded)
	{
		ownerRef = new WeakReference<WordDocument>(owner);
		owner.registerDocument(this);
		_id = id;
        _text = new TextTree(owner.contentSource, "txt" + id, true);
        _spansTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        _paragraphsTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        _sectionsTree = new ElementsTreeWPrepare<PropertiesHolder>(this);
        
        if (!isLoaded)
        {
	        _text.setText("\n");
	        {
	        	ElementProperties props = EmptyProperties.INSTANCE;
	        	PropertiesHolder ph = new PropertiesHolder(props, getDocumentVersion());
	        	_spansTree.insertAt(ph, 0);
	        }
	        {
	        	ElementProperties props = EmptyProperties.INSTANCE;
	        	PropertiesHolder ph = new PropertiesHolder(props, getDocumentVersion());
	        	_paragraphsTree.insertAt(ph, 0);
	        }
	        {
	        	SectionProperties sectSepProps = new SectionProperties();
	        	sectSepProps.putProperty(300, IntProperty.create(0));
				PropertiesHolder sectSepHolder = new PropertiesHolder(sectSepProps, getDocumentVersion());
				// The section holder wraps the separator holder, whose SectionProperties carry
				// property 300 set to 0.
				PropertiesHolder sectHolder = new PropertiesHolder(sectSepHolder, getDocumentVersion());
				_sectionsTree.insertAt(sectHolder, 0);
	        }
        }
        
        // Table holders get their own preparator, which calls propagate with the version instead
        // of selectVersion.
        _tablesTree = new ElementsTreeWPrepare<TablePropertiesHolder>(new TablePropertiesHolderPreparator());
        _comments = new RangesTree<ElementProperties>(true);
        _bookmarks = new RangesTree<ElementProperties>(true);
        _fields = new RangesTree<ElementProperties>(true, false);

	}

    /**
     * Closes the object stream, drops all observers and the listener, and clears the span,
     * paragraph and section trees; an IOException from closing is only printed when DEBUG is on.
     * Edits that touch those trees must not run after close.
     */
    public void close()
    {
		try 
		{
			objectBuffer.close();
		} 
		catch (IOException e) 
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
		}
		observers.clear();
		listener = null;

		_spansTree = null;
		_paragraphsTree = null;
		_sectionsTree = null;
    }
	
	/**
	 * Creates the loader on the first call and returns the same one afterwards.
	 */
	public TextDocumentLoader getHelper()
	{
		if (helper == null)
			helper = new TextDocumentLoader(this);
		
		return helper;
	}

	
	/**
	 * Binds a deserialized document to its owner: resets the weak reference, registers again and
	 * points the text tree at the owner's content source under the same "txt" + id key. Needed
	 * because ownerRef is transient and not restored by readObject.
	 */
	void reattach(WordDocument owner)
	{
		ownerRef = new WeakReference<WordDocument>(owner);
		owner.registerDocument(this);
		((TextTree)_text).setContentSource(owner.contentSource, "txt" + _id, true);
	}
	
	/**
	 * First position of the elType run that contains offset, one past the holder closing the
	 * previous run. Example: span holders at 4 and 9 and offset 7 give 4 + 1 = 5.
	 */
	@Override
	public int getSpanPosition(int offset, ElementPropertiesType elType)
	{
		IElementsTree<PropertiesHolder> tree = treeFor(elType);
		return tree.getPreviousRunStart(offset) + 1;
	}

	/**
	 * Holder found at offset in the elType tree, or _defaultProps when there is none; types
	 * without a tree throw IllegalArgumentException through treeFor.
	 */
	@Override
	public ElementProperties getPropertiesAt(int offset,
			ElementPropertiesType elType) 
	{
		IElementsTree<PropertiesHolder> tree = treeFor(elType);
		PropertiesHolder props = tree.get(offset);
		return props == null? _defaultProps: props;
	}

	/**
	 * Selects, on the holder, the version matching the owner's current document version.
	 */
	public void prepareHolder(PropertiesHolder holder)
	{
		int version = getDocumentVersion();
		holder.selectVersion(version);
	}
	
	/**
	 * Characters from offset through the end of its run, counting the holder's own position.
	 * Example: a run closing at 10 and offset 7 give 10 - 7 + 1 = 4. When getRunStart finds no run
	 * end the run reaches the text end, so text length 20 and offset 15 give 5.
	 */
	@Override
	public int getPropertyRunLength(int offset,
			ElementPropertiesType elType) 
	{
		IElementsTree<PropertiesHolder> tree = treeFor(elType);
		int pos = tree.getRunStart(offset);
		int textLength = _text.getTextLength();
		int runLength = pos >= 0? pos - offset + 1: textLength - offset;
		
		return runLength;
	}

    @Override
	public CharSequence getSubSequence(int start, int endExcluding) {
        return _text.getSubSequence(start, endExcluding);
    }
	
	@Override
	public int getTextLength() {
		return _text.getTextLength();
	}

	/**
	 * Walks backwards from position and returns the position of the nearest holder that applies to
	 * elType at exactly level. Matches at deeper levels are kept in prevStart; once one is kept,
	 * passing a cell end of a shallower level or a table end at the same or shallower level stops
	 * the walk and that deeper position is returned. Returns -1 when nothing matches.
	 */
	@Override
	public int getTableLevelIndex(int position, int level, ElementPropertiesType elType)
	{
		// Because the tables tree is one past text offsets, starting at position + 1 makes
		// previous() yield holders at or before position.
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		int prevStart = -1;
		while (iter.hasPrevious())
		{
			TablePropertiesHolder prevTablePropHolder = iter.previous();
			if (prevTablePropHolder.isApplicable(elType))
			{
				int prevLevel = prevTablePropHolder.getTableLevel();
				if (prevLevel == level)
					return iter.currentPosition();
				if (prevLevel > level)
					prevStart = iter.currentPosition();
			}
			
			if ((prevTablePropHolder.hasHolder(ElementPropertiesType.cellProperties) && prevTablePropHolder._tableLevel < level)
					|| (prevTablePropHolder.hasHolder(ElementPropertiesType.tableProperties) && prevTablePropHolder._tableLevel <= level))
			{
				if (prevStart > 0)
					break;
			}
		}
		
		return prevStart;
	}
	
	/**
	 * Scans forward from position for the first holder carrying elementPropertiesType at exactly
	 * level and returns that sub-holder. Holders without that type are skipped and a carrying
	 * holder at a shallower level ends the search. Falls back to the type's default properties,
	 * and throws IllegalArgumentException for a type other than cell, row or table.
	 */
	@Override
	public ElementProperties getTableProperties(
			int position, 
			int level, 
			ElementPropertiesType elementPropertiesType) 
	{
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		while (iter.hasNext())
		{
			TablePropertiesHolder tpropHolder = iter.next();
			if (!tpropHolder.hasHolder(elementPropertiesType))
				continue;
			if (tpropHolder._tableLevel == level)
				return tpropHolder.getHolder(elementPropertiesType);
			
			if (tpropHolder._tableLevel < level)
				break;
		}
		
		ElementProperties result;
		if (elementPropertiesType == ElementPropertiesType.cellProperties)
		{
			result = CellProperties.DEFAULT;
		}
		else if (elementPropertiesType == ElementPropertiesType.tableRowProperties)
		{
			result = TableRowProperties.defaultRowProperties;
		}
		else if (elementPropertiesType == ElementPropertiesType.tableProperties)
		{
			result = TableProperties.defaultTableProperties;
		}
		else
		{
			throw new IllegalArgumentException("Position is not in table.");
		}
		
		return result;
	}

	/**
	 * Distance from position to the first later holder carrying elType at tableLevel or shallower;
	 * currentPosition is read before next(), so pos is that holder's own position. Example:
	 * position 5 and a matching cell holder at 12 give 7. With no such holder the distance to the
	 * text end is returned.
	 */
	@Override
	public int getTableRunLength(int position, int tableLevel, ElementPropertiesType elType)
	{
		int pos = -1;
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		while (iter.hasNext())
		{
			pos = iter.currentPosition();
			TablePropertiesHolder tpropHolder = iter.next();
			assert tpropHolder != null;
			if (tpropHolder.hasHolder(elType) && tpropHolder._tableLevel <= tableLevel)
				return pos - position;
		}
		
		pos = _text.getTextLength();
		return pos - position;
	}

	/**
	 * Table level in effect at position, from the nearest holder at or before it: a holder
	 * applying to cells gives its table level, otherwise it must carry table properties and the
	 * level is one less. Returns 0 when no holder precedes, which deleteTables treats as outside
	 * any table.
	 */
	@Override
	public int getTableStartBefore(int position)
	{
		int result;
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		if (iter.hasPrevious())
		{
			TablePropertiesHolder tpropHolder = iter.previous();
			if (tpropHolder.isApplicable(ElementPropertiesType.cellProperties))
			{
				result = tpropHolder.getTableLevel();
			}
			else 
			{
				assert tpropHolder.hasHolder(ElementPropertiesType.tableProperties);
				result = tpropHolder._tableLevel - 1;
			}
		}
		else
		{
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Position of the next tables-tree holder after position, or the text length when none
	 * follows.
	 */
	@Override
	public int getTableEnd(int position)
	{
		int result;
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		if (iter.hasNext())
		{
			result = iter.currentPosition();
		}
		else
		{
			result = _text.getTextLength();
		}
			
		return result;
	}

	/**
	 * Position of the nearest tables-tree holder at or before position, or 0 when there is none.
	 */
	@Override
	public int getTableStartAt(int position)
	{
		int result;
		ElementsTreeIterator<TablePropertiesHolder> iter = _tablesTree.iteratorAt(position + 1);
		if (iter.hasPrevious())
		{
			iter.previous();
			result = iter.currentPosition();
		}
		else
			result = 0;
		return result;
	}

	/**
	 * Replaces the text without touching any tree, recording undo or broadcasting.
	 */
	@Override
	public void setText(CharSequence text)
	{
    	_text.setText(text);
	}
	
	@Override
	public void deleteText(int start, int length)
	{
		deleteText(start, length, true);
	}
	
	/**
	 * Runs the deletion with notify false: the trees change, but the undo command built for it is
	 * not recorded and no observer notice or broadcast is made, apart from the paragraph notice
	 * deleteSections sends itself.
	 */
	public void deleteTextWithUndo(int start, int length)
	{
		deleteText(start, length, false);
	}
	
	/**
	 * Removes [start, start + length) from the text and every tree, collecting each tree's undo
	 * piece into one DeleteTextUndoCommand. deleteTables reads the tables tree through
	 * getTableStartBefore and related lookups, so it relies on that tree still holding the deleted
	 * range when it starts. With notify true the command is recorded, span observers hear the
	 * whole range, paragraph observers hear about the merged paragraph when paragraph holders were
	 * removed, then the delete is broadcast and the main range re-announced.
	 */
	private void deleteText(int start, int length, boolean notify)
	{
		DeleteTextUndoCommand cmd = new DeleteTextUndoCommand(this, start, length);
		
		cmd._textTreeUndoCommand = _text.deleteRange(start, length, null);
		cmd._spanTreeUndoCommand = deleteSpans(_spansTree, start, length, null);
		cmd._paragraphsTreeUndoCommand = deleteParagraphs(_paragraphsTree, start, length, null);
		cmd._sectionTreeUndoCommand = deleteSections(_sectionsTree, start, length, null);
		cmd._tableTreeUndoCommand = deleteTables(_tablesTree, start, length);
		
		cmd._commentsTreeUndoCommand = _comments.recordDeletion(start, length, null);
		cmd._bookmarksTreeUndoCommand = _bookmarks.recordDeletion(start, length, null);
		cmd._fieldsTreeUndoCommand = _fields.recordDeletion(start, length, null);
		
		if (notify)
		{
			addUndoCommand(cmd);
	
			notifySpansChanged(start, length);
			if (cmd._paragraphsTreeUndoCommand != null)
			{
				// After removal start lies in the joined paragraph; p is its end, so the notice
				// covers start through p inclusive.
				int p = _paragraphsTree.getRunStart(start);
				notifyParagraphsChanged(start, p - start + 1);
			}
			sendThreeInts(CMD_DELETE_TEXT_N, start, length);
	
			notifyMainTextChanged();
		}
	}

	/**
	 * Records and removes span holders in [start, end). With undoCommand given, this deletion lies
	 * directly before the one it recorded (start + length equals its _start), so the lengths are
	 * summed and its span command is reused with the new start. A holder that lies inside the
	 * range but also closes the span covering start - 1 is recorded and then inserted again at
	 * start - 1, so those characters keep their span. Example: holders at 2, 6 and 9, deleting
	 * 5..7 records the holder at 6 and puts it back at 4.
	 */
	private DeleteSpansCommand deleteSpans(
				IElementsTree<PropertiesHolder> spansTree, 
				int start, int length, 
				DeleteTextUndoCommand undoCommand)
	{
		int end = start + length;
		DeleteSpansCommand deleteSpansCommand = null;
		int deleteBase = end;
		if (undoCommand != null)
		{
			assert start + length == undoCommand._start;
			
			length += undoCommand._length;
			
			if (undoCommand._spanTreeUndoCommand != null)
			{
				deleteSpansCommand = undoCommand._spanTreeUndoCommand;
				deleteSpansCommand._start = start;
				deleteSpansCommand._length = length;
				// When the reused command has _firstSpanSet, deleteBase drops to end - 1, so a
				// holder at end - 1 stops the loop and is not recorded; the flag is cleared once
				// used.
				if (deleteSpansCommand._firstSpanSet)
				{
					deleteSpansCommand._firstSpanSet = false;
					deleteBase--;
				}
			}
		}
		
		PropertiesHolder prevper = null;
		ElementsTreeIterator<PropertiesHolder> iter;
		int npos0;
		if (start > 0)
		{
			iter = spansTree.iteratorAt(start - 1);
			npos0 = iter.currentPosition();
			// The first holder at or after start - 1 falls inside the deleted range, so it closes
			// the span that also covers start - 1.
			if (npos0 >= start && npos0 < end)
			{
				prevper = iter.next();

				if (deleteSpansCommand == null)
					deleteSpansCommand = new DeleteSpansCommand(start, length);
				
				deleteSpansCommand.addRestoreObject(prevper, npos0);
			}
			else if (npos0 == start - 1)
			{
				iter.next();
			}
		}
		else
		{
			iter = spansTree.iteratorAt(start);
		}

		while (iter.hasNext())
		{
			int npos = iter.currentPosition();
			if (npos >= deleteBase)
				break;
			PropertiesHolder holder = iter.next();

			if (deleteSpansCommand == null)
				deleteSpansCommand = new DeleteSpansCommand(start, length);
			
			deleteSpansCommand.addRestoreObject(holder, npos);
		}

		// Positions are removed only after every holder in the range has been recorded; the saved
		// holder then goes back at start - 1.
		spansTree.insertSpan(start, end);

		if (prevper != null)
		{
			spansTree.insertAt(prevper, start - 1);
		}
		
		return deleteSpansCommand;
	}
	
	
	/**
	 * Records and removes paragraph holders in [start, start + length) so that the joined
	 * paragraph takes the holder of the first removed paragraph mark: that holder is inserted at
	 * npos, the first holder position at or after end, and the holder that was there is recorded
	 * for undo. When merging with an earlier adjacent deletion, the earlier restore list, which
	 * already ends with the holder originally at the join, is appended after the new entries
	 * instead of recording the current one. Returns null when no holder lies in the range and no
	 * earlier command exists.
	 */
	private DeleteParagraphsCommand deleteParagraphs(
					IElementsTree<PropertiesHolder> paragraphsTree, 
					int start, int length, 
					DeleteTextUndoCommand undoCommand)
	{
		IntArrayList oldPositions = null;
		ArrayList oldObjects = null;

		DeleteParagraphsCommand deleteParagraphsCommand = null;
		int totalLength = length;
		if (undoCommand != null)
		{
			assert start + length == undoCommand._start;
			
			totalLength = undoCommand._length + length;

			if (undoCommand._paragraphsTreeUndoCommand != null)
			{
				deleteParagraphsCommand = undoCommand._paragraphsTreeUndoCommand;
				deleteParagraphsCommand._start = start;
				deleteParagraphsCommand._length = totalLength;
			}
		}
		
		ElementsTreeIterator<PropertiesHolder> iter = paragraphsTree.iteratorAt(start);
		assert iter.hasNext();
		int end = start + length;
		int npos = iter.currentPosition();
		PropertiesHolder potentialNext = null;
		if (npos < end)
		{
			potentialNext = iter.next();

			if (deleteParagraphsCommand == null)
				deleteParagraphsCommand = new DeleteParagraphsCommand(start, totalLength);
			else
			{
				oldObjects = deleteParagraphsCommand._restoreObjects;
				oldPositions = deleteParagraphsCommand._restorePositions;
				deleteParagraphsCommand._restoreObjects = new ArrayList<>();
				deleteParagraphsCommand._restorePositions = new IntArrayList();
			}

			deleteParagraphsCommand.addRestoreObject(potentialNext, npos);
			
			assert iter.hasNext();
			while (true)
			{
				npos = iter.currentPosition();
				if (npos >= end)
					break;

				PropertiesHolder holder = iter.next();
				deleteParagraphsCommand.addRestoreObject(holder, npos);
				
				assert iter.hasNext();
			}
			
			if (oldObjects == null)
			{
				// Adding the earlier deleted length maps npos back to the layout before both
				// deletions; without a merge that length is 0.
				deleteParagraphsCommand.addRestoreObject(iter.next(), totalLength - length + npos);
			}
			else
			{
				assert oldObjects.size() > 0;
				for (int i = 0, cnt = oldObjects.size(); i < cnt; i++)
				{
					deleteParagraphsCommand.addRestoreObject((Serializable) oldObjects.get(i), oldPositions.get(i));
				}
			}
			
			paragraphsTree.insertAt(potentialNext, npos);
		}
		
		paragraphsTree.insertSpan(start, end);
		
		return deleteParagraphsCommand;
	}

	/**
	 * Records section holders in [start, end), reusing an earlier adjacent command when merging.
	 * When a section holder lies in the range, observers are told that paragraphs changed from the
	 * start of the enclosing section through end; this notice is sent even when the caller
	 * suppresses its own notices.
	 */
	private DeleteSectionsUndoCommand deleteSections(
					IElementsTree<PropertiesHolder> sectionsTree, 		
					int start, int length, 
					DeleteTextUndoCommand undoCommand)
	{
		DeleteSectionsUndoCommand deleteSectionsUndoCommand = null;
		int totalLength = length;
		if (undoCommand != null)
		{
			assert start + length == undoCommand._start;
			
			totalLength = undoCommand._length + length;

			if (undoCommand._sectionTreeUndoCommand != null)
			{
				deleteSectionsUndoCommand = undoCommand._sectionTreeUndoCommand;
				deleteSectionsUndoCommand._start = start;
				deleteSectionsUndoCommand._length = totalLength;
			}
		}
		
		int end = start + length;
		ElementsTreeIterator iter = sectionsTree.iteratorAt(start);
		while (iter.hasNext())
		{
			int npos = iter.currentPosition();
			if (npos >= end)
				break;

			if (deleteSectionsUndoCommand == null)
				deleteSectionsUndoCommand = new DeleteSectionsUndoCommand(start, totalLength);
			
			Serializable holder = (Serializable) iter.next();
			deleteSectionsUndoCommand.addRestoreObject(holder, npos);
		}
		
		// Counted before insertSpan removes the range, while the holders are still in place.
		int paragraphsInvalidated = sectionsTree.countRange(start, start + length);
		if (paragraphsInvalidated > 0)
		{
			int parStart = getSpanPosition(start, ElementPropertiesType.sectionProperties);
			notifyParagraphsChanged(parStart, start + length - parStart);
		}

		sectionsTree.insertSpan(start, start + length);
		
		return deleteSectionsUndoCommand;
	}

	/**
	 * Keeps the tables tree consistent when text is removed. Inside a table, a range that is
	 * exactly one whole cell or one whole table at the shallower of the levels at its two ends is
	 * removed in one step. Otherwise holders in [start + 1, start + 1 + length) are removed while
	 * the running level is tracked across table starts and ends, and a table that begins at start
	 * has its begin level lowered when enclosing table ends are removed. Returns null when nothing
	 * in the tree changed.
	 */
	private DeleteTablesUndoCommand deleteTables(
			IElementsTree<TablePropertiesHolder> tableTree, 		
			int start, int length)
	{
		// Level at the first deleted character; 0 means start is outside any table and only the
		// general path below runs.
		int startTableLevel = getTableStartBefore(start);
		int endTableLevel;
		if (startTableLevel > 0)
		{
			// Level at the last deleted character, capped at the start level; it picks the cell
			// and table the range is compared against.
			endTableLevel = getTableStartBefore(start + length - 1);
			if (endTableLevel > startTableLevel)
				endTableLevel = startTableLevel;
			
			int endCellStart = getTableLevelIndex(start, endTableLevel, ElementPropertiesType.cellProperties);
			int endCellLength = getTableRunLength(endCellStart, endTableLevel, ElementPropertiesType.cellProperties);
			int endTableStart = getTableLevelIndex(start, endTableLevel, ElementPropertiesType.tableProperties);
			int endTableLength = getTableRunLength(endTableStart, endTableLevel, ElementPropertiesType.tableProperties);
			
			// The range must begin exactly at that element's start and cover its whole run for the
			// one-step removal.
			boolean weDeleteTableMark = start == endTableStart && endTableLength == length;
			boolean weDeleteRowMark = weDeleteTableMark || start == endCellStart && endCellLength == length;
			if (weDeleteRowMark)
			{
				TablePropertiesHolder endOfBeginningTableHolder = null;
				ElementsTreeIterator<TablePropertiesHolder> iter = tableTree.iteratorAt(start);
				// At levels above 1, a holder exactly at start that applies to table properties
				// marks a table beginning there; it is kept and its begin level lowered rather
				// than removed.
				if (iter.currentPosition() == start && endTableLevel > 1)
				{
					if (weDeleteTableMark)
					{
						endOfBeginningTableHolder = iter.next();
						if (!endOfBeginningTableHolder.isApplicable(ElementPropertiesType.tableProperties))
							endOfBeginningTableHolder = null;
					}
				}
				
				int start0;
				int length0;
				// Example: start 10, length 5 removing a whole table with no such holder gives the
				// span [10, 16); a cell, or a table with a kept holder, gives [11, 16).
				if (weDeleteTableMark && endOfBeginningTableHolder == null)
				{
					start0 = start;
					length0 = length + 1;
				}
				else
				{
					start0 = start + 1;
					length0 = length;
				}

				DeleteTablesUndoCommand undoCommand = new DeleteTablesUndoCommand(start0, length0);
				
				if (endOfBeginningTableHolder != null)
				{
					// Example: start level 3 and end level 2 give a begin level of 1, and the
					// command stores 3 - 1 = 2 for undo.
					undoCommand.setBeginsAtStart(startTableLevel - (endTableLevel - 1));
					endOfBeginningTableHolder.setBeginElementLevel(endTableLevel - 1);
				}
				
				
				ElementsTreeIterator<TablePropertiesHolder> iter2 = tableTree.iteratorAt(start0);
				while (iter2.hasNext())
				{
					int npos = iter2.currentPosition();
					if (npos >= start0 + length0)
						break;

					Serializable holder = (Serializable) iter2.next();
					undoCommand.addRestoreObject(holder, npos);
				}
				
				tableTree.insertSpan(start0, start0 + length0);
				return undoCommand;
			}
		}

		// General path: prevLevel is the level just before start, taken one character earlier when
		// a table begins exactly at start, so the level checks below allow for it.
		int prevLevel = startTableLevel;
		TablePropertiesHolder endOfBeginningTableHolder = null;
		ElementsTreeIterator<TablePropertiesHolder> iter = tableTree.iteratorAt(start);
		if (iter.hasNext() && iter.currentPosition() == start)
		{
			endOfBeginningTableHolder = iter.next();
			if (endOfBeginningTableHolder.isApplicable(ElementPropertiesType.tableProperties))
			{
				if (start > 0)
					prevLevel = getTableStartBefore(start - 1);
				else
					prevLevel = 0;
				assert prevLevel <= startTableLevel;
			}
			else
				endOfBeginningTableHolder = null;
		}

		int tableTreeLevel = startTableLevel;
		// Table holders sit one past text offsets, so the removed slice is [start + 1, start + 1 +
		// length).
		int startPos2 = start + 1;
		int end = startPos2 + length;
		TablePropertiesHolder lastHolder = null;
		DeleteTablesUndoCommand undoCommand = null;
		while (iter.hasNext())
		{
			int npos = iter.currentPosition();
			if (npos >= end)
				break;
			lastHolder = iter.next();

			// A table end lowers the running level, a holder starting a deeper table raises it to
			// that table's level, and a plain cell holder must lie inside a table above prevLevel.
			if (lastHolder.hasHolder(ElementPropertiesType.tableProperties)) 
			{
				tableTreeLevel--;
				assert tableTreeLevel >= prevLevel + (endOfBeginningTableHolder == null? 0 : 1);
			}
			else
			{
				if (lastHolder.isApplicable(ElementPropertiesType.tableProperties))
				{
					int newTableLevel = lastHolder.getTableLevel();
					assert newTableLevel > tableTreeLevel;
					tableTreeLevel = newTableLevel;
				}
				else
				{
					assert tableTreeLevel > prevLevel;
				}
			}

			if (undoCommand == null)
				undoCommand = new DeleteTablesUndoCommand(startPos2, length);
			
			undoCommand.addRestoreObject(lastHolder, npos);
		}
		
		assert lastHolder == null || lastHolder.hasHolder(ElementPropertiesType.tableProperties);

		tableTree.insertSpan(startPos2, end);

		// A table that began at start survives; if ends removed in the slice left the running
		// level below its level, its begin level is lowered to the running level and the
		// difference recorded. Example: holder level 3 and running level 1 give
		// setBeginsAtStart(2) and a begin level of 1.
		if (endOfBeginningTableHolder != null)
		{
			assert tableTreeLevel > prevLevel;
			int newTableLevel = endOfBeginningTableHolder.getTableLevel();
			if (tableTreeLevel < newTableLevel)
			{
				if (undoCommand == null)
					undoCommand = new DeleteTablesUndoCommand(startPos2, length);
				
				int deletedTablesCount = newTableLevel - tableTreeLevel;
				undoCommand.setBeginsAtStart(deletedTablesCount);
				endOfBeginningTableHolder.setBeginElementLevel(tableTreeLevel);
			}
			else
			{
				assert tableTreeLevel == newTableLevel;
			}
			
		}
		else
		{
			assert tableTreeLevel == prevLevel;
		}
		
		return undoCommand;
	}

	/**
	 * Empty text is ignored before any undo record or broadcast; otherwise the text is inserted
	 * with broadcast and the main range re-announced.
	 */
	@Override
	public void insertText(int start, CharSequence text)
	{
    	if (text.length() == 0)
    		return;
		insertText(start, text, true);
		
		notifyMainTextChanged();
	}
	
	/**
	 * Decides the needsSplit flag insertText passes to InsertTextUndoCommand: true only when start
	 * is past 0 and not the first character of its paragraph, the span before it has neither
	 * allCaps nor an eastAsianLayout value, and start is not inside a field.
	 */
	@Override
	public boolean needsSpanSplit(int start)
	{
		boolean needsSplit = false;
		if (start > 0 && getSpanPosition(start, ElementPropertiesType.paragraphProperties) != start)
		{
			ElementProperties props = getPropertiesAt(start - 1, ElementPropertiesType.spanProperties);
			if (!props.getBooleanProperty(SpanProperties.allCaps, false) 
					&& props.getIntProperty(SpanProperties.eastAsianLayout, -1) == -1
					&& !isInsideField(start))
				needsSplit = true;
		}
		
		return needsSplit;
	}

	/**
	 * Inserts through InsertTextUndoCommand and records it, then clears span formatting over the
	 * inserted characters: allCaps (with textPosition or emphasisMark and a matching style in
	 * property 0), textEffect, eastAsianLayout and, next to a hyperlink field, the hyperlink
	 * style. Each clearing is a separate unbroadcast setSpanProperties call with its own undo
	 * record. Only the text is broadcast; replay calls this with broadcast false and performs the
	 * same clearing.
	 */
	public void insertText(int start, CharSequence text, boolean broadcast)
	{
    	boolean needsSplit = needsSpanSplit(start);
    	
    	InsertTextUndoCommand insertTextUndoCommand = new InsertTextUndoCommand();
    	insertTextUndoCommand.insertText(start, text, needsSplit, this);

    	addUndoCommand(insertTextUndoCommand);

    	// Read after the insert, so these are the properties the new characters received.
    	ElementProperties props = getPropertiesAt(start, ElementPropertiesType.spanProperties);
    	if (props.getBooleanProperty(SpanProperties.allCaps, false))
    	{
    		boolean hasTextPosition = props.getIntProperty(SpanProperties.textPosition, -1) != -1;
    		boolean hasEmphasisStyle = props.getIntProperty(SpanProperties.emphasisMark, -1) != -1;
    		
    		ElementProperties splitSpanProps;
    		// A single property is enough when only allCaps is set; otherwise a map collects
    		// allCaps and the companion properties to clear.
    		if (!hasTextPosition && !hasEmphasisStyle)
    		{
    			splitSpanProps = new SingleElementProperties(SpanProperties.allCaps, NullProperty.nullProperty);
    		}
    		else
    		{
    			splitSpanProps = new HashMapElementProperties();
    			((HashMapElementProperties)splitSpanProps).putProperty(SpanProperties.allCaps, NullProperty.nullProperty);
    			if (hasTextPosition)
    			{
    				((HashMapElementProperties)splitSpanProps).putProperty(SpanProperties.textPosition, NullProperty.nullProperty);
    				// Property 0 is cleared only when it equals the owner's text-position style
    				// id, so any other style stays.
    				if (props.getIntProperty(0, -1) == getOwner().getMainTextSettings().getTextPositionStyleId())
    					((HashMapElementProperties)splitSpanProps).putProperty(0, NullProperty.nullProperty);
    			}
    			if (hasEmphasisStyle)
    			{
    				((HashMapElementProperties)splitSpanProps).putProperty(SpanProperties.emphasisMark, NullProperty.nullProperty);
    				if (props.getIntProperty(0, -1) == getOwner().getMainTextSettings().getEmphasisStyleId())
    					((HashMapElementProperties)splitSpanProps).putProperty(0, NullProperty.nullProperty);
    			}
    		}
    		setSpanProperties(start, text.length(), splitSpanProps, false);
    	}

    	if (props.getIntProperty(SpanProperties.textEffect, -1) != -1)
    	{
    		ElementProperties splitSpanProps = new SingleElementProperties(SpanProperties.textEffect, NullProperty.nullProperty);
    		setSpanProperties(start, text.length(), splitSpanProps, false);
    	}

    	if (props.getIntProperty(SpanProperties.eastAsianLayout, -1) != -1)
    	{
    		ElementProperties splitSpanProps = new SingleElementProperties(SpanProperties.eastAsianLayout, NullProperty.nullProperty);
    		setSpanProperties(start, text.length(), splitSpanProps, false);
    	}
    	
    	// When the new text carries the owner's hyperlink style in property 0: ipAt is the
    	// character before the insert when a split was requested, else the character just after
    	// it. The style is cleared only when ipAt lies in a hyperlink field and start does not.
    	if (props.getIntProperty(0, -1) == getOwner().getMainTextSettings().getHyperlinkStyleId())
    	{
    		int ipAt = needsSplit? start - 1 : start + text.length();
			if (isHyperlinkField(ipAt) && !isHyperlinkField(start))
			{
	    		ElementProperties splitSpanProps = new SingleElementProperties(0, NullProperty.nullProperty);
	    		setSpanProperties(start, text.length(), splitSpanProps, false);
			}
    	}
    	
    	if (broadcast)
    	{
    		sendText(CMD_INSERT_TEXT_N, start, text);
    	}
	}

	/**
	 * Re-announces _mainTextNotifyRange through notifyTextChanged with broadcast, so the notice
	 * itself becomes an undo record and a command.
	 */
	public void notifyMainTextChanged()
	{
		if (_mainTextNotifyRange != null)
			notifyTextChanged(_mainTextNotifyRange.getStart(), _mainTextNotifyRange.getLength(), true);
	}
	
	/**
	 * Builds a NotifyTextUndoCommand for the owner's main text document, which may be another
	 * TextDocument, runs its undo() once now and records it. When broadcast is true start and
	 * length are sent; replay calls this with broadcast false.
	 */
	public void notifyTextChanged(int start, int length, boolean broadcast)
	{
		NotifyTextUndoCommand notifyTextUndoCommand 
			= new NotifyTextUndoCommand((TextDocument) ownerRef.get().getTextDocument(), start, length);
		notifyTextUndoCommand.undo();
		addUndoCommand(notifyTextUndoCommand);
		
		if (broadcast)
		{
			sendThreeInts(CMD_NOTIFY_TEXT_CHANGED_N, start, length);
		}
	}

	/**
	 * Same pattern as notifyTextChanged, using a table-resize command and its own opcode.
	 */
	public void notifyTableResized(int start, int length, boolean broadcast)
	{
		NotifyTableResizeUndoCommand notifyTableUndoCommand 
			= new NotifyTableResizeUndoCommand((TextDocument) ownerRef.get().getTextDocument(), start, length);
		notifyTableUndoCommand.undo();
		addUndoCommand(notifyTableUndoCommand);
		
		if (broadcast)
		{
			sendThreeInts(CMD_NOTIFY_TABLE_RESIZE_N, start, length);
		}
	}

	/**
	 * Adds properties as a new version to every section holder from the one covering start through
	 * the one covering start + length - 1, then runs the command's undo() once and records it. The
	 * undo range runs from the character before the first section, when there is one, through the
	 * last section's end, plus one more character unless that end is the last text position.
	 * Example: sections ending at 9 and 19, text length 30, start 12, length 5 give originalStart
	 * 9 and originalLength 19 - 9 + 1 + 1 = 12.
	 */
	@Override
	public void setSectionProperties(int start, int length,
			ElementProperties properties) 
	{
		int lastSectionStart = _sectionsTree.getRunStart(start + length - 1);

		int version = getDocumentVersion();
		int prevSectionSepPos = _sectionsTree.getPreviousRunStart(start) + 1;
		
		int originalStart = prevSectionSepPos;
		if (originalStart > 0)
			originalStart--;
		int originalLength = lastSectionStart - originalStart + 1;
		
		if (lastSectionStart < _text.getTextLength() - 1)
			originalLength++;
			
		SetSectionPropertiesCommand undoCommand = new SetSectionPropertiesCommand(this, originalStart, originalLength); 
		
		ElementsTreeIterator<PropertiesHolder> iter = _sectionsTree.iteratorAt(start);
		int npos;
		// A do-while, so the first holder is changed even when it is also the last.
		do
		{
			npos = iter.currentPosition();
			PropertiesHolder holder = iter.next();
			holder.addVersion(properties, version);
			undoCommand.addHolder(holder);
		}
		while (npos < lastSectionStart);
		
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendThreeIntsAndObject(CMD_SET_SECTION_PROPERTIES_N, start, length, properties);
		notifyMainTextChanged();
	}

	/**
	 * Same scheme as setSectionProperties for paragraph holders; length must be positive and the
	 * range must lie in the text. Example: paragraphs ending at 4 and 20, text length 21, start 6,
	 * length 3: lastParagraphStart 20, originalStart 4, originalLength 20 + 1 - 4 = 17, not
	 * widened because 20 is the last position.
	 */
	@Override
	public void setParagraphProperties(int start, int length, ElementProperties properties) 
	{
		assert length > 0;
		assert start + length <= getTextLength();

		int lastParagraphStart = _paragraphsTree.getRunStart(start + length - 1);
		assert lastParagraphStart != -1;

		int version = getDocumentVersion();
		int prevParagrapgSpanStart = _paragraphsTree.getPreviousRunStart(start) + 1;
		int prevParagrapgEnd = prevParagrapgSpanStart;
		
		if (prevParagrapgEnd > 0)
			prevParagrapgEnd--;
		
		int originalStart = prevParagrapgEnd;
		int originalLength = lastParagraphStart + 1 - originalStart;
		
		if (lastParagraphStart < _text.getTextLength() - 1)
			originalLength++;
			
		SetParagraphPropertiesCommand undoCommand = new SetParagraphPropertiesCommand(this, originalStart, originalLength); 
		
		ElementsTreeIterator<PropertiesHolder> iter = _paragraphsTree.iteratorAt(start);
		int npos;
		do
		{
			assert iter.hasNext();
			npos = iter.currentPosition();
			PropertiesHolder holder = iter.next();
			holder.addVersion(properties, version);
			undoCommand.addHolder(holder);
		}
		while (npos < lastParagraphStart);
		
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendThreeIntsAndObject(CMD_SET_PARAGRAPH_PROPERTIES_N, start, length, properties);

		notifyMainTextChanged();
	}

	@Override
	public void addParagraph(int start, ElementProperties properties)
	{
		insertParagraph(start, properties, true);
		
		notifyMainTextChanged();
	}

	/**
	 * Puts a new paragraph holder at start, records an AddParagraphUndoCommand for it and notifies
	 * from the previous paragraph end + 1 through the next paragraph end. Example: holders at 4,
	 * the new one at 9 and the next at 20 give parStart 5, parEnd 20 and a notice of 16
	 * characters. When start is the last text position parEnd is start itself.
	 */
	public void insertParagraph(int start, ElementProperties properties, boolean broadcast)
	{
		AddParagraphUndoCommand undoCommand = new AddParagraphUndoCommand();
		PropertiesHolder holder = createParagraphHolder(start, properties);
		undoCommand._textDocument = this;
		undoCommand._properties = holder;
		undoCommand._position = start;
		
		int parStart = _paragraphsTree.getPreviousRunStart(start) + 1;
		int parEnd = start + 1 < _text.getTextLength()? _paragraphsTree.getRunStart(start + 1): start;
		
		addUndoCommand(undoCommand);
		
		notifyParagraphsChanged(parStart, parEnd - parStart + 1);
		if (broadcast)
		{
			sendIntsAndObject(CMD_INSERT_PARAGRAPH_N, start, properties);
		}
	}
	
	/**
	 * Inserts the holder tagged with the current version; no undo record, notice or broadcast is
	 * made here.
	 */
	PropertiesHolder createParagraphHolder(int start, ElementProperties properties)
	{
		PropertiesHolder holder = new PropertiesHolder(properties, getDocumentVersion());
		_paragraphsTree.insertAt(holder, start);
		return holder;
	}

	@Override
	public void addSection(int start, int endRunAt)
	{
		insertSection(start, endRunAt, true);
		
		notifyMainTextChanged();
	}

	/**
	 * Splits a section at start through createSectionHolder, records the undo command and notifies
	 * paragraphs from the enclosing section's start through the next section end; sectionEnd is
	 * incremented first so the difference counts both ends.
	 */
	public void insertSection(int start, int endRunAt, boolean broadcast)
	{
		AddSectionUndoCommand undoCommand = new AddSectionUndoCommand();
		PropertiesHolder holder = createSectionHolder(start, endRunAt);
		undoCommand._textDocument = this;
		undoCommand._properties = holder;
		undoCommand._position = start;
		
		int sectionStart = _sectionsTree.getPreviousRunStart(start) + 1;
		int sectionEnd = start + 1 < _text.getTextLength()? _sectionsTree.getRunStart(start + 1): start;
		sectionEnd++;
		
		addUndoCommand(undoCommand);
		
		notifyParagraphsChanged(sectionStart, sectionEnd - sectionStart);
		if (broadcast)
		{
			sendThreeInts(CMD_INSERT_SECTION_N, start, endRunAt);
		}
	}
	
	/**
	 * The new section's properties are a copy of those at start. prevHolder is fetched before
	 * insertAt, so it is the holder that covered start before the split; it then gets a new
	 * version with property 300 set to endRunAt.
	 */
	PropertiesHolder createSectionHolder(int start, int endRunAt)
	{
		//Create section
		SectionProperties newElProps = new SectionProperties();
		int version = getDocumentVersion();
		ElementProperties prevSectProps = getPropertiesAt(start, ElementPropertiesType.sectionProperties);
		prevSectProps.copyTo(newElProps);
		PropertiesHolder holder = new PropertiesHolder(newElProps, version);

		PropertiesHolder prevHolder = _sectionsTree.get(start);
		
		_sectionsTree.insertAt(holder, start);
		
		SingleElementProperties endRunHolder = new SingleElementProperties(
				300, 
				IntProperty.create(endRunAt));
		
		prevHolder.addVersion(endRunHolder, getDocumentVersion());
				
		return holder;
	}
	
    /**
     * Only span, paragraph and section types map to a tree; table types live in _tablesTree, and
     * any other type throws IllegalArgumentException.
     */
    private IElementsTree<PropertiesHolder> treeFor(ElementPropertiesType elType) {
        IElementsTree<PropertiesHolder> tree;
        if (elType == ElementPropertiesType.spanProperties )
        {
        	tree = _spansTree;
        }
        else if (elType == ElementPropertiesType.paragraphProperties)
        {
    		tree = _paragraphsTree;
        }
        else if (elType == ElementPropertiesType.sectionProperties)
        {
        	tree = _sectionsTree;
        }
        else
        {
        	throw new IllegalArgumentException("No tree for this element type.");
        }
        
        return tree;
    }

	/**
	 * Current version number from the owner; holders are tagged with it when properties change and
	 * matched to it in prepareHolder.
	 */
	protected int getDocumentVersion()
	{
		return ownerRef.get()._documentVersion;
	}

	@Override
	public void addObserver(DocumentChangeNotifier observer) 
	{
		observers.add(observer);
	}

	/**
	 * Passes the range to every registered observer in list order.
	 */
	public void notifySpansChanged(int start, int length) {
		for (DocumentChangeNotifier en : observers)
		{
			en.notifySpansChanged(start, length);
		}
	}

	public void notifySpansInserted(int start, int length) {
		for (DocumentChangeNotifier en : observers)
		{
			en.notifySpansInserted(start, length);
		}
	}

	@Override
	public void notifyParagraphsChanged(int startPosition, int length) {
		for (DocumentChangeNotifier en : observers)
		{
			en.notifyParagraphsChanged(startPosition, length);
		}
	}

	/**
	 * Calls beginBatch on each observer; the matching endBatch comes from onLayoutStart and
	 * flushBatch from onLayoutEnd.
	 */
	public void notifyAllObservers()
	{
		for (DocumentChangeNotifier en : observers)
		{
			en.beginBatch();
		}
	}
	
    public void notifyObserversRange(int start, int length)
    {
        for (DocumentChangeNotifier en : observers)
        {
            en.notifyRangeChanged(start, length);
        }
    }
	
	@Override
	public void onLayoutStart()
	{
		for (DocumentChangeNotifier en : observers)
		{
			en.endBatch();
		}
	}

	@Override
	public void onLayoutEnd()
	{
		for (DocumentChangeNotifier en : observers)
		{
			en.flushBatch();
		}
	}

	protected IElementsTree<TablePropertiesHolder> getTablesTree()
	{
		return _tablesTree;
	}
	
    public IElementsTree<PropertiesHolder> getSpansTree()
    {
        return _spansTree;
    }

	/**
	 * Builds the command, runs its undo() once to apply it, records it, and broadcasts only the
	 * position when asked. In this class it is called only from applyCommand, with broadcast
	 * false, as are the endTableCell, endTableRow and endTable helpers below.
	 */
	private void startTable(int position, boolean broadcast)
	{
		StartTableUndoCommand undoCommand = new StartTableUndoCommand(this, position);
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		if (broadcast)
		{
			sendTwoInts(CMD_STARTTABLE_N, position);
		}
	}

	/**
	 * Fresh, empty CellProperties are handed to the command; the row and table helpers below do
	 * the same with row and table properties.
	 */
	private void endTableCell(int position, boolean broadcast)
	{
		CellProperties properties = new CellProperties();
		EndTableElementUndoCommand undoCommand = new EndTableElementUndoCommand(this, position, properties,
				ElementPropertiesType.cellProperties);
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		if (broadcast)
		{
			sendTwoInts(CMD_ENDTABLECELL_N, position);
		}
	}

	private void endTableRow(int position, boolean broadcast)
	{
		TableRowProperties properties = new TableRowProperties();
		EndTableElementUndoCommand undoCommand = new EndTableElementUndoCommand(this, position, properties,
				ElementPropertiesType.tableRowProperties);
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		if (broadcast)
		{
			sendTwoInts(CMD_ENDTABLEROW_N, position);
		}
	}

	private void endTable(int position, boolean broadcast)
	{
		TableProperties properties = new TableProperties();
		EndTableElementUndoCommand undoCommand = new EndTableElementUndoCommand(this, position, properties,
				ElementPropertiesType.tableProperties);
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		if (broadcast)
		{
			sendTwoInts(CMD_ENDTABLE_N, position);
		}
	}
	
	/**
	 * Requires at least one row and one column; InsertTableUndoCommand is applied through apply()
	 * before being recorded, and position, rows and columns go out as four ints.
	 */
	@Override
	public void insertTable(int position, int rows, int cols)
	{
		assert rows > 0;
		assert cols > 0;
		
		InsertTableUndoCommand insertTableCommand = new InsertTableUndoCommand(this, position, rows, cols);
		insertTableCommand.apply();
		addUndoCommand(insertTableCommand);
		
		sendFourInts(CMD_INSERT_TABLE_N, position, rows, cols);
		
		notifyMainTextChanged();
	}

	/**
	 * copyProperties travels as 1 or 0 and is decoded as kind == 1.
	 */
	@Override
	public void insertTableRow(int position, boolean copyProperties)
	{
		InsertTableRowCommand tableRowCommand = 
				new InsertTableRowCommand(this, position, copyProperties);
		tableRowCommand.apply();
		addUndoCommand(tableRowCommand);
		
		sendThreeInts(CMD_TABLE_ROW_INSERT_N, position, copyProperties? 1: 0);
		
		notifyMainTextChanged();
	}

	/**
	 * left travels as 1 or 0, followed by the serialized initial width.
	 */
	@Override
	public void insertTableCell(
			int position, boolean left, WidthProperty cellInitialWidth)
	{
		InsertTableCellCommand tableCellCommand = 
				new InsertTableCellCommand(this, position, left, cellInitialWidth);
		tableCellCommand.apply();
		addUndoCommand(tableCellCommand);
		
		sendThreeIntsAndObject(CMD_TABLE_CELL_INSERT_N, position, left? 1: 0, cellInitialWidth);
		
		notifyMainTextChanged();
	}

	@Override
	public void deleteTableCell(int position)
	{
		DeleteTableCellCommand tableCellCommand = new DeleteTableCellCommand(this, position);
		tableCellCommand.apply();
		addUndoCommand(tableCellCommand);
		
		sendTwoInts(CMD_TABLE_CELL_DELETE_N, position);
		
		notifyMainTextChanged();
	}
	
	@Override
	public void applySpanProperties(int start, int length, ElementProperties props)
	{
		setSpanProperties(start, length, props, true);

		notifyMainTextChanged();
	}

	/**
	 * Finds the graphic through the owner at position, applies the change by calling undo() once
	 * and records it. Position, length and the property map are broadcast as one serialized
	 * ArrayList, which applyCommand unpacks in the same order.
	 */
	@Override
	public void changeGraphic(
				int position, final int length, 
				HashMap<Integer, Property> props)
	{
		ChangeGraphicCommand chgCmd = new ChangeGraphicCommand(this, ownerRef.get().findGraphic(position), length, props);
		chgCmd.undo();
		addUndoCommand(chgCmd);
		
		ArrayList<Object> al = new ArrayList<Object>();
		al.add((Integer)position);
		al.add((Integer)length);
		al.add(props);
		
		sendObject(CMD_CHANGE_GRAPHIC_N, al);

		notifyMainTextChanged();
	}

	
	/**
	 * Applies properties over [start, start + length) through AddSpanPropertiesUndoCommand and
	 * records it. The broadcast carries start and end, not length; the decoder subtracts start
	 * again.
	 */
	void setSpanProperties(int start, int length, 
			ElementProperties properties, boolean broadcast) 
	{
	    int end = start + length;
		AddSpanPropertiesUndoCommand spu = 
				new AddSpanPropertiesUndoCommand(this, start, end, properties);
		
		spu.apply();	
		addUndoCommand(spu);

		if (broadcast)
		{
			sendThreeIntsAndObject(CMD_ADD_SPAN_PROPERTIES_N, start, end, properties);
		}
	}

	@Override
	public void addComment(int start, int length, ElementProperties properties) {
		addUndoCommand(_comments.createAddCommand(start, start + length, properties, this));

		sendThreeIntsAndObject(CMD_ADD_COMMENT_N, start, length, properties);

		notifyMainTextChanged();
	}

	@Override
	public ExtendedListIterator<ElementProperties> getCommentsCursor(int start) 
	{
	    return _comments.rangeIteratorAt(start);
	}
	
	@Override
	public int getCommentIndex(int start){
	    return _comments.distanceToNextChange(start);
	}	
	
	@Override
	public Object getCommentsObject(){
	    return _comments;
	}

	@Override
	public boolean hasBookmarks() {
	    return !_bookmarks.isEmpty();
	}

	@Override
	public Collection<Range<ElementProperties>> getBookmarkRanges() {
	    return _bookmarks.collectRanges();
	}

	/**
	 * Unlike comments and fields, the add command here is built with a null document.
	 */
	@Override
	public void addBookmark(int start, int length, ElementProperties properties) 
	{
		addUndoCommand(_bookmarks.createAddCommand(start, start + length, properties, null));
		sendThreeIntsAndObject(CMD_ADD_BOOKMARK_N, start, length, properties);

		notifyMainTextChanged();
	}
	
	/**
	 * Records the bookmarks tree's remove command for range and broadcasts only the bookmark's
	 * string property 400; the receiver finds the range again with findBookmark on that value.
	 */
	@Override
	public void restoreBookmark(Range<ElementProperties> range)
	{
	    addUndoCommand(_bookmarks.createRemoveCommand(range, null));
		sendObject(CMD_RESTORE_BOOKMARK_N, range._properties.getStringProperty(400, ""));

		notifyMainTextChanged();
	}

	public void addField(int start, int length, ElementProperties properties)
	{
		addUndoCommand(_fields.createAddCommand(start, start + length, properties, this));

		sendThreeIntsAndObject(CMD_ADD_FIELD_N, start, length, properties);

		notifyMainTextChanged();
	}

	/**
	 * Counts how many ranges the fields cursor at the range's start yields before the one whose
	 * properties are this same object (== identity), and broadcasts start and that index; replay
	 * of CMD_DELETE_FIELD_N steps the same count at the same start. The range must be among those
	 * yielded at its start, since the loop only ends on a match.
	 */
	@Override
	public void deleteField(Range<ElementProperties> range)
	{
		ExtendedListIterator<ElementProperties> iter = _fields.rangeIteratorAt(range._startPosition);
		int index = 0;
		while (true)
		{
			ElementProperties props = iter.next();
			if (props == range.getProperties())
			{
				break;
			}
			index++;
		}
		
		sendThreeInts(CMD_DELETE_FIELD_N, range._startPosition, index);

		removeField(range);
		
		notifyMainTextChanged();
	}

	private void removeField(Range<ElementProperties> range)
	{
		addUndoCommand(_fields.createRemoveCommand(range, this));
	}

	@Override
	public ExtendedListIterator<ElementProperties> getFieldsCursor(int start) {
	    return _fields.rangeIteratorAt(start);
	}	
	
	@Override
	public void bindField(ElementProperties properties, int ip,
			final BlockLayout blockLayout)
	{
		_fields.findBounds(properties, ip, blockLayout);
	}
	
	@Override
	public Object getFieldsObject()
	{
		return _fields;
	}
	
	/**
	 * Rebuilds the transient buffers and an empty observer list after default deserialization;
	 * ownerRef, listener, helper and the notify range stay unset until reattach and the views
	 * supply them.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		commandBuffer = new byte[128];

		objectBuffer = new ByteArrayOutputStream();

		observers = new ArrayList<DocumentChangeNotifier>();
	}

	/**
	 * Replays a command buffer in the format written by the send* methods.
	 */
	void applyCommand(byte[] buffer, int length)
	{

		// Layout follows the send* methods: the opcode fills the first 4 bytes, int arguments
		// follow at offsets 4, 8 and 12, text characters take 2 bytes each from offset 12, and a
		// serialized object follows the ints. Fixed-size commands check length exactly and throw
		// "bad command" on a mismatch; an unknown opcode matches no case and is ignored.
		int action = LittleEndian.ax(buffer);
		switch (action)
		{
		case CMD_INSERT_TEXT_N:
		case CMD_INSERT_TEXT_UNDO_N:
		{
		    // Offset at 4, character count at 8, then len two-byte characters, so a valid command
		    // is exactly 12 + 2 * len bytes; 3 characters need 18.
		    final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
			
			StringBuilder text = new StringBuilder(len);
			int charOff = 12;
			for (int i = 0; i < len; i++, charOff += 2)
			{
				char ch = (char) LittleEndian.Q(buffer, charOff);
				text.append(ch);
			}
			if (charOff != length)
				throw new RuntimeException("bad command");
			
			// The undo variant extends the last recorded insert through replayInsertText; the
			// plain one inserts without broadcasting again.
			if (action == CMD_INSERT_TEXT_UNDO_N)
				replayInsertText(offset, text);
			else
			insertText(offset, text, false);
			break;
		}

		// Three opcodes share the 12-byte offset-and-length layout.
		case CMD_DELETE_TEXT_N:
		case CMD_UNDO_DELETE_TEXT_N:
		case CMD_CLEAR_PARAGRAPH_PROPERTIES_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
			
			if (12 != length)
				throw new RuntimeException("bad command");
			
			if (action == CMD_UNDO_DELETE_TEXT_N)
				undoDelete(offset, len);
			else if (action == CMD_CLEAR_PARAGRAPH_PROPERTIES_N)
				clearParagraphProperties(offset, len);
			else
			deleteText(offset, len);
			break;
		}

		case CMD_STARTTABLE_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
			
			if (8 != length)
				throw new RuntimeException("bad command");
			
			startTable(offset, false);
			break;
		}

		case CMD_ENDTABLE_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
			
			if (8 != length)
				throw new RuntimeException("bad command");
			
			endTable(offset, false);
			break;
		}

		case CMD_ENDTABLEROW_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
			
			if (8 != length)
				throw new RuntimeException("bad command");
			
			endTableRow(offset, false);
			break;
		}

		case CMD_ENDTABLECELL_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
			
			if (8 != length)
				throw new RuntimeException("bad command");
			
			endTableCell(offset, false);
			break;
		}

		// Only the two ints are read; this case has no length check.
		case CMD_NOTIFY_TEXT_CHANGED_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
			
			notifyTextChanged(offset, len, false);
			break;
		}
		

		case CMD_NOTIFY_TABLE_RESIZE_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
			
			notifyTableResized(offset, len, false);
			break;
		}
		
		case CMD_INSERT_PARAGRAPH_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            // A paragraph insert carries one int, so its object starts at byte 8.
            ElementProperties paragraphProperties = (ElementProperties) deserialize(buffer, 8, length - 8);
			
			insertParagraph(offset, paragraphProperties, false);
			break;
		}
		
		case CMD_INSERT_SECTION_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
			
			insertSection(offset, len, false);
			break;
		}
		
		case CMD_SET_PARAGRAPH_PROPERTIES_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
            ElementProperties paragraphProperties = (ElementProperties) deserialize(buffer, 12, length - 12);
			
			setParagraphProperties(offset, len, paragraphProperties);
			break;
		}
		
		case CMD_SET_SECTION_PROPERTIES_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8);
            ElementProperties sectionProperties = (ElementProperties) deserialize(buffer, 12, length - 12);
			
			setSectionProperties(offset, len, sectionProperties);
			break;
		}
		
		// The second int is the end position; subtracting offset gives the length
		// applySpanProperties expects.
		case CMD_ADD_SPAN_PROPERTIES_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int len = LittleEndian.S(buffer, 8) - offset;
            ElementProperties spanProperties = (ElementProperties) deserialize(buffer, 12, length - 12);
			
			applySpanProperties(offset, len, spanProperties);
			break;
		}
		
		case CMD_ADD_BOOKMARK_N:
		case CMD_ADD_COMMENT_N:
		case CMD_ADD_FIELD_N:
		{
			int offset = LittleEndian.S(buffer, 4);
			int len = LittleEndian.S(buffer, 8);
			ElementProperties properties = (ElementProperties) deserialize(buffer, 12, length - 12);
			
			if (action == CMD_ADD_COMMENT_N)
			{
				addComment(offset, len, properties);
			}
			else if (action == CMD_ADD_BOOKMARK_N)
			{
				addBookmark(offset, len, properties);
			}
			else if (action == CMD_ADD_FIELD_N)
			{
				addField(offset, len, properties);
			}			
			else
			{
		    	throw new RuntimeException("bad command");
			}
			break;
		}
		// Only the comment id travels; the range is looked up locally with findComment.
		case CMD_ADD_COMMENT_RANGE_N:
		{
			Range<ElementProperties> range = findComment(LittleEndian.S(buffer, 4));
			addCommentRange(range);
			break;
		}
		case CMD_INSERT_TABLE_N:
		{
            final int offset = LittleEndian.S(buffer, 4);
            final int rows = LittleEndian.S(buffer, 8);
            final int cols = LittleEndian.S(buffer, 12);
			
			if (16 != length)
				throw new RuntimeException("bad command");
			
			insertTable(offset, rows, cols);
			break;
		}
			
		// ArrayList of position, length and property map, in the order changeGraphic built it.
		case CMD_CHANGE_GRAPHIC_N:
		{
			ArrayList<?> al = (ArrayList<?>)deserialize(buffer, 4, length - 4);
			changeGraphic((Integer)al.get(0), (Integer)al.get(1), (HashMap<Integer, Property>)al.get(2));
			break;
		}
			
		case CMD_FIXED_UNDO_N:
		{
            Serializable fixedUndoObject = (Serializable) deserialize(buffer, 4, length - 4);
            
            undoViewState(fixedUndoObject);
			break;
		}

		case CMD_FIXED_REDO_N:
		{
            Serializable fixedUndoObject = (Serializable) deserialize(buffer, 4, length - 4);
            
            redoViewState(fixedUndoObject);
			break;
		}

		// tableStart and start at 4 and 8, then an Object array whose first two entries are the
		// properties type and the new properties.
		case CMD_SET_TABLE_ELEMENT_PROPERTIES_N:
		{
		    final int tableStart = LittleEndian.S(buffer, 4);
		    final int start = LittleEndian.S(buffer, 8);
		    Object[] tableProps = (Object[]) deserialize(buffer, 12, length - 12);
		    setTableElementProperties((ElementPropertiesType)tableProps[0], tableStart, start, (ElementProperties)tableProps[1]);
		    break;
		}
		
		case CMD_CHANGE_LIST_LEVEL_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
        	final int length2 = LittleEndian.S(buffer, 8);
        	final int levelDelta = LittleEndian.S(buffer, 12);
        	
        	if (16 != length)
            	throw new RuntimeException("bad command");

            changeListLevel(start, length2, levelDelta);
			break;
		}
		
		case CMD_SET_LIST_PROPERTIES_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
			ElementProperties properties= (ElementProperties) deserialize(buffer, 8, length - 8);
        	
			setListProperties(start, properties);
			break;
		}
		
		// The bookmark name is deserialized from byte 4 and looked up with findBookmark.
		case CMD_RESTORE_BOOKMARK_N:
		{
			restoreBookmark(findBookmark((String) deserialize(buffer, 4, length - 4)));
			break;
		}
		
		// Steps past index ranges at start, as counted by deleteField on the sender, then removes
		// the next one; no further broadcast is made here.
		case CMD_DELETE_FIELD_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
        	final int index = LittleEndian.S(buffer, 8);
        	
        	ExtendedListIterator<ElementProperties> iter = _fields.rangeIteratorAt(start);
        	int j = index;
        	while (j > 0)
        	{
        		iter.next();
        		j--;
        	}
        	ElementProperties props = iter.next();
        	
        	Range<ElementProperties> range = _fields.getRangeAt(props, start);
			removeField(range);
			
			break;
		}
		
		case CMD_TABLE_ROW_INSERT_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
        	final int kind = LittleEndian.S(buffer, 8);
        	
        	insertTableRow(start, kind == 1);
			break;
		}
		
		case CMD_TABLE_CELL_INSERT_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
        	final int kind = LittleEndian.S(buffer, 8);
        	final WidthProperty width = (WidthProperty) deserialize(buffer, 12, length - 12);
        	
        	insertTableCell(start, kind == 1, width);
			break;
		}

			
		case CMD_TABLE_CELL_DELETE_N:
		{
        	final int start = LittleEndian.S(buffer, 4);
        	
        	deleteTableCell(start);
			break;
		}
		
		}
		
		
	}

	/**
	 * Passes the command to the owner's recorder; once the owner has been collected the command is
	 * dropped.
	 */
	protected void addUndoCommand(UndoCommand cmd)
	{
		WordDocument doc = ownerRef.get();
		if (doc != null)
			doc.recordCommand(cmd);
	}
	
	@Override
	public void setListener(ViewStateHolder listener) {
		this.listener = listener;
	}
	
	/**
	 * Records a RedoViewStateCommand carrying the view state and broadcasts that state object;
	 * document content is not changed here.
	 */
	@Override
	public void redoViewState(Serializable fixedUndoStatePoint)
	{
		RedoViewStateCommand cmd = new RedoViewStateCommand();
		cmd._textDocument = this;
		cmd._viewState = fixedUndoStatePoint;
		
		addUndoCommand(cmd);

		sendObject(CMD_FIXED_REDO_N, fixedUndoStatePoint);
	}

	@Override
	public void undoViewState(Serializable fixedUndoStatePoint)
	{
		UndoViewStateCommand cmd = new UndoViewStateCommand();
		cmd._textDocument = this;
		cmd._viewState = fixedUndoStatePoint;
		
		addUndoCommand(cmd);

		sendObject(CMD_FIXED_UNDO_N, fixedUndoStatePoint);
	}

	/**
	 * Opcodes shared by the send* calls and applyCommand; both ends compare these numbers, so each
	 * must stay distinct and unchanged on both sides.
	 */
	private static final int
		CMD_INSERT_TEXT_N = 1,
		CMD_DELETE_TEXT_N = 0,
		CMD_INSERT_TEXT_UNDO_N = 12,
		CMD_UNDO_DELETE_TEXT_N = 13,

		CMD_INSERT_TABLE_N = 14,
		
		CMD_INSERT_PARAGRAPH_N = 6,
		CMD_SET_PARAGRAPH_PROPERTIES_N = 8,
		CMD_ADD_SPAN_PROPERTIES_N = 7,
			
		CMD_ADD_BOOKMARK_N = 10,

		CMD_ADD_COMMENT_N = 9,
		CMD_ADD_COMMENT_RANGE_N = 24,
		
		CMD_NOTIFY_TEXT_CHANGED_N = 26,
		CMD_NOTIFY_TABLE_RESIZE_N = 28,

		CMD_TABLE_ROW_INSERT_N = 29,
		CMD_TABLE_CELL_INSERT_N = 30,
		
		CMD_STARTTABLE_N = 2,
		CMD_ENDTABLE_N = 3,
		
		CMD_RESTORE_BOOKMARK_N = 15,
		CMD_SET_SECTION_PROPERTIES_N = 32,
		CMD_INSERT_SECTION_N = 18,

		CMD_CHANGE_GRAPHIC_N = 25,
		
		CMD_SET_TABLE_ELEMENT_PROPERTIES_N = 27,

		CMD_ENDTABLECELL_N = 5,
		CMD_ENDTABLEROW_N = 4,
		
		CMD_ADD_FIELD_N = 11,
		CMD_DELETE_FIELD_N = 23,
		
		CMD_CHANGE_LIST_LEVEL_N = 19,
		CMD_SET_LIST_PROPERTIES_N = 21,
		CMD_CLEAR_PARAGRAPH_PROPERTIES_N = 20,
		
		CMD_TABLE_CELL_DELETE_N = 31,
		
		CMD_FIXED_UNDO_N = 16,
		CMD_FIXED_REDO_N = 17
		
		;
	
	/**
	 * Does nothing once the owner is gone. Passes val with offset 0 to LittleEndian.E on the
	 * shared commandBuffer and sends its first 4 bytes; an IOException from sendBytes becomes a
	 * RuntimeException.
	 */
	protected void sendInt(int val)
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	byte[] buffer = commandBuffer;
    	
		LittleEndian.E(buffer, 0, val);
		
		try 
    	{
			doc.sendBytes(_id, buffer, 4);
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Same as sendInt with two values at offsets 0 and 4 and 8 bytes sent; the following methods
	 * extend this to 12 and 16 bytes.
	 */
	protected void sendTwoInts(int v1, int v2)
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	byte[] buffer = commandBuffer;
    	
		LittleEndian.E(buffer, 0, v1); LittleEndian.E(buffer, 4, v2);
		
		try 
    	{
			doc.sendBytes(_id, buffer, 8);
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}

	}
	
	protected void sendThreeInts(int v1, int v2, int v3)
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	byte[] buffer = commandBuffer;
    	
		LittleEndian.E(buffer, 0, v1);
		LittleEndian.E(buffer, 4, v2);
		LittleEndian.E(buffer, 8, v3);
		
		try 
    	{
			doc.sendBytes(_id, buffer, 12);
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}

	}
	
	protected void sendFourInts(int v1, int v2, int v3, int v4)
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	byte[] buffer = commandBuffer;
    	
		LittleEndian.E(buffer, 0, v1);
		LittleEndian.E(buffer, 4, v2);
		LittleEndian.E(buffer, 8, v3);
		LittleEndian.E(buffer, 12, v4);

		try 
    	{
			doc.sendBytes(_id, buffer, 16);
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Layout is opcode, offset and character count at 0, 4 and 8, then one two-byte slot per char
	 * from 12, so len characters need 12 + 2 * len bytes. When that exceeds commandBuffer, for
	 * example 60 characters needing 132 > 128 bytes, a new array is used for this call only. off
	 * ends at that total and is the byte count sent.
	 */
	protected void sendText(int opcode, int offset, CharSequence text)
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

		int len = text.length();
    	byte[] buffer = commandBuffer;
    	if (buffer.length < (len << 1) + 12)
    	{
    		buffer = new byte[(len << 1) + 12];
    	}
    	
		LittleEndian.E(buffer, 0, opcode);
		LittleEndian.E(buffer, 4, offset);
		LittleEndian.E(buffer, 8, len);
		
		int off = 12;
		for (int i = 0; i < len; i++, off += 2)
		{
			char ch = text.charAt(i);
			LittleEndian.a(buffer, off, (short) ch);
		}
		try 
    	{
			doc.sendBytes(_id, buffer, off);
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}

	}

	/**
	 * objectBuffer is reset, the opcode goes in first, then a fresh ObjectOutputStream writes obj
	 * after it; applyCommand reads the object from byte 4. Both serialization and send failures
	 * surface as RuntimeException.
	 */
	protected void sendObject(int opcode, final Object obj) 
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	objectBuffer.reset();
    	try 
    	{
	    	LittleEndian.a(objectBuffer, opcode);
			ObjectOutputStream oos = new ObjectOutputStream(objectBuffer);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		} 
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
		
    	try 
    	{
			doc.sendBytes(_id, objectBuffer.toByteArray(), objectBuffer.size());
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Opcode and one int, then the object, which applyCommand reads from byte 8.
	 */
	protected void sendIntsAndObject(int opcode, int val, Object obj) 
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	objectBuffer.reset();
    	try 
    	{
	    	LittleEndian.a(objectBuffer, opcode);
	    	LittleEndian.a(objectBuffer, val);
			ObjectOutputStream oos = new ObjectOutputStream(objectBuffer);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		} 
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
		
    	try 
    	{
			doc.sendBytes(_id, objectBuffer.toByteArray(), objectBuffer.size());
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Opcode and two ints, then the object, which applyCommand reads from byte 12; the name counts
	 * the opcode among the three.
	 */
	protected void sendThreeIntsAndObject(int opcode, int val1, int val2, Object obj) 
	{
		WordDocument doc = ownerRef.get();
		if (doc == null)
			return;

    	objectBuffer.reset();
    	try 
    	{
	    	LittleEndian.a(objectBuffer, opcode);
	    	LittleEndian.a(objectBuffer, val1);
	    	LittleEndian.a(objectBuffer, val2);
			ObjectOutputStream oos = new ObjectOutputStream(objectBuffer);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
		} 
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
		
    	try 
    	{
			doc.sendBytes(_id, objectBuffer.toByteArray(), objectBuffer.size());
		}
    	catch (IOException e) 
    	{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads one object from length bytes at pos with a new ObjectInputStream, closing both streams
	 * even on failure. Runtime exceptions pass through unchanged; checked ones such as IOException
	 * or ClassNotFoundException are wrapped in RuntimeException, printed first when DEBUG is on.
	 */
	protected static Object deserialize(byte[] buffer, int pos, int length)
	{
		Object obj = null;
		try 
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, pos, length);
			ObjectInputStream ois = new ObjectInputStream(bais);
			try
			{
				obj = ois.readObject();
			}
			finally
			{
				ois.close();
				bais.close();
			}
		} 
		catch(RuntimeException e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			throw e;
		} 
		catch (Exception e) 
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			throw new RuntimeException(e);
		}
		return obj;
	}

	public WordDocument getOwner() 
	{
		return ownerRef.get();
	}
	
	/**
	 * Extends the most recent InsertTextUndoCommand instead of recording a new one, chaining the
	 * text tree's undo piece into it. Each tree is shifted for len new characters at its own
	 * anchor: paragraphs and sections at start, spans at start - 1, and tables at start + 1
	 * because that tree sits one past the text.
	 */
	@Override
	public void replayInsertText(int start, CharSequence text)
	{
		WordDocument doc = ownerRef.get();
		// findLast gives the newest command of that class; the assert requires that one exists.
		InsertTextUndoCommand cmd = (InsertTextUndoCommand) doc.undoManager.findLast(InsertTextUndoCommand.class);
		assert cmd != null;
		
		int len = text.length();
		cmd._length += len;
		cmd._textTreeUndoCommand = _text.insertText(start, text,
				cmd._textTreeUndoCommand);
		
		_paragraphsTree.shiftAt(start, len);
		_sectionsTree.shiftAt(start, len);
		_spansTree.shiftAt(start - 1, len);
		_tablesTree.shiftAt(start + 1, len);
	
		_comments.onTextInserted(start, len);
		_bookmarks.onTextInserted(start, len);
		_fields.onTextInserted(start, len);
		
		notifySpansInserted(start, len);
		

       	sendText(CMD_INSERT_TEXT_UNDO_N, start, text);


       	// The last recorded span-properties command has its end moved by len, so it covers the
       	// added characters too.
       	AddSpanPropertiesUndoCommand apu = (AddSpanPropertiesUndoCommand) doc.undoManager.findLast(AddSpanPropertiesUndoCommand.class);
		if (apu != null)
		{
			apu._endPos += len;
		}

		notifyMainTextChanged();
	}

	/**
	 * For each paragraph in the range that the resolver finds in a list (list id 0 or more), adds
	 * a version setting property 209 to -1 and property 210 to null; other paragraphs are left
	 * alone and kept out of the undo command. Unlike setParagraphProperties, the undo range starts
	 * at the first paragraph's own start and is not widened, and the main range is not
	 * re-announced.
	 */
	@Override
	public void clearParagraphProperties(int start, int length)
	{
		assert length > 0;
		assert start + length <= getTextLength();

		int lastParagraphStart = _paragraphsTree.getRunStart(start + length - 1);
		assert lastParagraphStart != -1;

		int version = getDocumentVersion();
		int prevParagrapgSpanStart = _paragraphsTree.getPreviousRunStart(start) + 1;
		
		int originalStart = prevParagrapgSpanStart;
		int originalLength = lastParagraphStart + 1 - originalStart;
		
			
		SetParagraphPropertiesCommand undoCommand = new SetParagraphPropertiesCommand(this, originalStart, originalLength); 
		
		ElementsTreeIterator<PropertiesHolder> iter = _paragraphsTree.iteratorAt(start);
		int npos;
		ParagraphPropertiesResolver resolver = new ParagraphPropertiesResolver();
		ParagraphProperties clearingProperties = new ParagraphProperties();
		
		clearingProperties.putProperty(209, IntProperty.create(-1));
		clearingProperties.putProperty(210, Property.nullProperty);
		do
		{
			assert iter.hasNext();
			npos = iter.currentPosition();
			PropertiesHolder holder = iter.next();
			
			resolver.loadParagraph(getOwner(), this, npos);
			if (resolver.getListId() >= 0)
			{
				holder.addVersion(clearingProperties, version);
				undoCommand.addHolder(holder);
			}
		}
		while (npos < lastParagraphStart);
		
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendThreeInts(CMD_CLEAR_PARAGRAPH_PROPERTIES_N, start, length);
		
	}

	/**
	 * Resolves the list id and level of the paragraph at start, which must be in a list, and
	 * changes that list and level through ChangeListPropsUndoCommand, applied by calling undo()
	 * once and then recorded.
	 */
	@Override
	public void setListProperties(int start, ElementProperties properties)
	{
		WordDocument doc = getOwner();
		ParagraphPropertiesResolver resolver = new ParagraphPropertiesResolver();
		resolver.loadParagraph(doc, this, start);
		int listId = resolver.getListId();
		int listLevel = resolver.getListLevel();
		assert listId >= 0;
		
		ChangeListPropsUndoCommand undoCommand = new ChangeListPropsUndoCommand(this, listId, listLevel, properties);
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendIntsAndObject(CMD_SET_LIST_PROPERTIES_N, start, properties);
	}

	/**
	 * Merges with the last recorded deletion when this range ends exactly where that one began;
	 * each tree's helper gets that command so the pieces chain into it. Example: a recorded delete
	 * at 10 of length 1 followed by start 9, length 1 becomes one deletion at 9 of length 2. The
	 * merge path expects no table holders in the range and leaves the table piece null. Otherwise
	 * a normal deleteText runs.
	 */
	@Override
	public void undoDelete(int start, int length)
	{
		DeleteTextUndoCommand undoCommand = (DeleteTextUndoCommand) 
				ownerRef.get().undoManager.findLast(DeleteTextUndoCommand.class);
		
		if (undoCommand != null && start + length == undoCommand._start)
    	{
			undoCommand._textTreeUndoCommand = 
					_text.deleteRange(start, length, undoCommand._textTreeUndoCommand);
			undoCommand._spanTreeUndoCommand = 
					deleteSpans(_spansTree, start, length, undoCommand);
			
			// Size before the call; subtracting it afterwards gives the number of paragraph
			// holders removed now.
			int paragraphsRemoved = 0;
			if (undoCommand._paragraphsTreeUndoCommand != null)
				paragraphsRemoved = undoCommand._paragraphsTreeUndoCommand._restoreObjects.size();
			
			undoCommand._paragraphsTreeUndoCommand = 
					deleteParagraphs(_paragraphsTree, start, length, undoCommand);

			if (undoCommand._paragraphsTreeUndoCommand != null)
				paragraphsRemoved = undoCommand._paragraphsTreeUndoCommand._restoreObjects.size() - paragraphsRemoved;
			
			undoCommand._sectionTreeUndoCommand = 
					deleteSections(_sectionsTree, start, length, undoCommand);
			
			assert undoCommand._tableTreeUndoCommand == null;
			undoCommand._tableTreeUndoCommand = 
					deleteTables(_tablesTree, start, length);
			assert undoCommand._tableTreeUndoCommand == null;
			
			undoCommand._start = start;
			undoCommand._length += length;

			undoCommand._commentsTreeUndoCommand = _comments.recordDeletion(start, length, undoCommand._commentsTreeUndoCommand);
			undoCommand._bookmarksTreeUndoCommand = _bookmarks.recordDeletion(start, length, undoCommand._bookmarksTreeUndoCommand);
			undoCommand._fieldsTreeUndoCommand = _fields.recordDeletion(start, length, undoCommand._fieldsTreeUndoCommand);

			notifySpansChanged(start, length);
			if (paragraphsRemoved > 0)
			{
				int p = _paragraphsTree.getRunStart(start);
				notifyParagraphsChanged(start, p - start + 1);
			}
			sendThreeInts(CMD_UNDO_DELETE_TEXT_N, start, length);
    	}
		else
		{
			deleteText(start, length);
		}
	}
	

	/**
	 * First bookmark range whose string property 400 equals bookmarkName.
	 */
	@Override
	public Range<ElementProperties> findBookmark(final String bookmarkName) 
	{
		return _bookmarks.findRange(new RangePredicate() 
		{
			@Override
			public boolean matches(Object obj) 
			{
        		ElementProperties props = (ElementProperties) obj;
				
				return matchesProperties(props);
			}
			
			public boolean matchesProperties(ElementProperties props)
			{
				return	props.getStringProperty(400, "")
						.equals(bookmarkName);
			}
		});
	}

	@Override
	public void pasteDocument(int start, int length, WordDocument clipboardDoc)
	{
		new DocumentCopier().copyContent(start, length, this, clipboardDoc);
	}

	/**
	 * Pastes clipboardDoc at position through PasteDocumentUndoCommand, records it, refreshes the
	 * owner's views and returns the end position the command reports. No command is broadcast.
	 */
	@Override
	public int pasteDocumentAt(WordDocument clipboardDoc, int position)
	{
		PasteDocumentUndoCommand undoCommmand = new PasteDocumentUndoCommand();
		int end = undoCommmand.pasteDocument(clipboardDoc, this, position);
		
		addUndoCommand(undoCommmand);
		getOwner().refreshViews();
		
		notifyMainTextChanged();
		return end;
	}

	/**
	 * Shifts the list level of each list paragraph in the range by levelDelta, clamped to 0..8:
	 * level 7 with delta 3 becomes 8, and level 1 with delta -2 becomes 0. Only paragraphs whose
	 * level actually changes get a new version, setting property 210 to the new level and nulling
	 * property 200 when the resolver finds it set. Start, length and delta go out as four ints.
	 */
	@Override
	public void changeListLevel(int start, int length, int levelDelta) 
	{
		assert length > 0;
		assert start + length <= getTextLength();

		int lastParagraphStart = _paragraphsTree.getRunStart(start + length - 1);
		assert lastParagraphStart != -1;

		int version = getDocumentVersion();
		int prevParagrapgSpanStart = _paragraphsTree.getPreviousRunStart(start) + 1;
		
		int originalStart = prevParagrapgSpanStart;
		int originalLength = lastParagraphStart + 1 - originalStart;
			
		SetParagraphPropertiesCommand undoCommand = new SetParagraphPropertiesCommand(this, originalStart, originalLength); 
		
		ElementsTreeIterator<PropertiesHolder> iter = _paragraphsTree.iteratorAt(start);
		int npos;
		ParagraphPropertiesResolver resolver = new ParagraphPropertiesResolver();
		do
		{
			assert iter.hasNext();
			npos = iter.currentPosition();
			PropertiesHolder holder = iter.next();
			
			resolver.loadParagraph(getOwner(), this, npos);
			if (resolver.getListId() >= 0)
			{
				int newListLevel = resolver.getListLevel() + levelDelta;
				if (newListLevel < 0)
					newListLevel = 0;
				else if (newListLevel > 8)
					newListLevel = 8;
				
				if (newListLevel != resolver.getListLevel())
				{
					ParagraphProperties newListLevelProperties = new ParagraphProperties();
					newListLevelProperties.putProperty(210, IntProperty.create(newListLevel));
					if (resolver.getPropertyIfSet(200) != null)
						newListLevelProperties.putProperty(200, NullProperty.nullProperty);
					
					holder.addVersion(newListLevelProperties, version);
					undoCommand.addHolder(holder);
				}
			}
		}
		while (npos < lastParagraphStart);
		
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendFourInts(CMD_CHANGE_LIST_LEVEL_N, start, length, levelDelta);
	}

	/**
	 * Bit mask over paragraphs from start to the one covering end - 1: 2 if any is outside a list,
	 * 4 if any is in one, 8 if any list paragraph's level plus levelDelta stays within 0..8.
	 * Example: a plain paragraph and a list paragraph at level 8 with delta 1 give 2 | 4 = 6. A
	 * given resolver is reused; any Throwable ends the scan and the bits collected so far are
	 * returned.
	 */
	@Override
	public int countParagraphFlags(int start, int end, int levelDelta, ParagraphPropertiesResolver resolver) 
	{
		int ret = 0;
		try
		{
			assert start < end;
			assert end <= getTextLength();
			
			int lastParagraphStart = _paragraphsTree.getRunStart(end - 1);
			ElementsTreeIterator<PropertiesHolder> iter = _paragraphsTree.iteratorAt(start);
			int npos;
			if (resolver == null)
				resolver = new ParagraphPropertiesResolver();
			do
			{
				assert iter.hasNext();
				npos = iter.currentPosition();
				iter.next();
				
				resolver.loadParagraph(getOwner(), this, npos);
				if (resolver.getListId() >= 0)
				{
					ret |= 4;
					int newListLevel = resolver.getListLevel() + levelDelta;
					if (newListLevel >= 0 && newListLevel <= 8)
						ret |= 8;
				}
				else
					ret |= 2;
			}
			while (npos < lastParagraphStart);
		}
		catch (Throwable e)
		{
			
		}
		
		return ret;
	}

	@Override
	public IndexedIterator<ElementProperties> getBookmarksCursor()
	{
		return _bookmarks.iterateAll();

	}

	@Override
	public IndexedIterator<ElementProperties> getFieldsRange(int start, int count) {
	    return _fields.iterateRange(start, count);
	}

	@Override
	public IndexedIterator<ElementProperties> getCommentsCursor2()
	{
		return _comments.iterateAll();
	}

	@Override
	public IndexedIterator<ElementProperties> getFieldsCursor2() 
	{
		return _fields.iterateAll();
	}

	private boolean isInsideField(int pos)
	{
		return _fields.isInsideRange(pos);
	}

	/**
	 * Builds field properties with the code from HyperlinkFieldParser.buildFieldCode(url) in
	 * property 700, applies span properties holding the owner's hyperlink style id in property 0,
	 * wrapped with BaseLayoutView.HYPERLINK_NULL_PROPERTIES, then adds the field range. The span
	 * and field steps each record undo, broadcast and re-announce on their own.
	 */
	@Override
	public void insertField(int offset, int length, String url) 
	{
		FieldProperties props = new FieldProperties();
		String fieldCode = HyperlinkFieldParser.buildFieldCode(url);
		props.putProperty(700, new StringProperty(fieldCode));
		
		SpanProperties hyperlinkProperties = new SpanProperties();
		
		hyperlinkProperties.putProperty(0, IntProperty.create(
				ownerRef.get().getMainTextSettings().getHyperlinkStyleId()));
		applySpanProperties(offset, length, new NullElementProperties(hyperlinkProperties, BaseLayoutView.HYPERLINK_NULL_PROPERTIES));
		
		addField(offset, length, props);

		notifyMainTextChanged();
	}
	
	/**
	 * True when any field range yielded at position has a code in property 700 that, trimmed,
	 * starts with "HYPERLINK".
	 */
	private boolean isHyperlinkField(int position)
	{
		ExtendedListIterator<ElementProperties> fieldsCursor = _fields.rangeIteratorAt(position);
		while (fieldsCursor.hasNext())
		{
			ElementProperties props = fieldsCursor.next();
			if (props.getStringProperty(700, "").trim().startsWith("HYPERLINK"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public Range<ElementProperties> getFieldRange(ElementProperties props, int pos){
		return _fields.getRangeAt(props, pos);
	}	

	@Override
	public void removeObserver(DocumentChangeNotifier observer)
    {
        observers.remove(observer);
    }

	@Override
	public ViewStateHolder getListener() {
		return listener;
	}

	/**
	 * Records the comments tree's remove command for range and broadcasts the comment id from
	 * property 1300, which must be 0 or more; the receiver looks the range up by that id.
	 */
	@Override
	public void addCommentRange(Range<ElementProperties> range) 
	{
		addUndoCommand(_comments.createRemoveCommand(range, this));
		
		int commentId = range._properties.getIntProperty(1300, -1);
		assert commentId >= 0;
		
		sendTwoInts(CMD_ADD_COMMENT_RANGE_N, commentId);

		notifyMainTextChanged();
	}

	/**
	 * First comment range whose int property 1300 equals commentId.
	 */
	@Override
	public Range<ElementProperties> findComment(final int commentId)
	{
		assert commentId >= 0;

		Range<ElementProperties> range = _comments.findRange(new RangePredicate() 
		{
			@Override
			public boolean matches(Object obj) 
			{
        		ElementProperties props = (ElementProperties)obj;
				return matchesProperties(props);
			}

			public boolean matchesProperties(ElementProperties props) 
			{
				int thisCommentId = props.getIntProperty(1300, -1);
				return commentId == thisCommentId;
			}
		});
		return range;
	}

	@Override
	public void setMainTextNotifyRange(SerializableTextRange range) 
	{
		_mainTextNotifyRange = range;
	}

	@Override
	public SerializableTextRange getMainTextNotifyRange() 
	{
		return _mainTextNotifyRange;
	}

	/**
	 * Preparator for the tables tree: instead of selecting a version as prepareHolder does, it
	 * calls propagate on the table holder with the owner's document version, reached through the
	 * enclosing document.
	 */
	class TablePropertiesHolderPreparator 
		implements Preparator, Serializable
	{
	    private static final long serialVersionUID = 1506600696468972662L;

		@Override
		public void prepare(Object prepared)
		{
			applyVersion((TablePropertiesHolder)prepared);
		}

		public void applyVersion(TablePropertiesHolder holder)
		{
			int version = getOwner().getDocumentVersion();
		    holder.propagate(version);
		}
	}

	/**
	 * Takes the first tables-tree holder from start, without the + 1 used elsewhere, adds
	 * newProperties as a new version to its table, row or cell sub-holder according to
	 * propertiesType, and records an undo command spanning tableStart to start. The broadcast
	 * sends tableStart and start with an array of type, properties and a null third slot;
	 * applyCommand reads only the first two.
	 */
	@Override
	public void setTableElementProperties(
			ElementPropertiesType propertiesType, int tableStart, int start, ElementProperties newProperties)
	{
        TablePropertiesHolder holder = _tablesTree.iteratorAt(start).next();
        SetTableElementPropertiesCommand undoCommand = 
        		new SetTableElementPropertiesCommand(this, tableStart, start - tableStart, holder);
        
	    switch (propertiesType)
	    {
	        case tableProperties:
	        {
	            assert holder._tablePropertiesHolder != null;
	            ((PropertiesHolder) holder._tablePropertiesHolder).addVersion(newProperties, getDocumentVersion());
	            break;
	        }
	        case tableRowProperties:
	        {
	            assert holder._rowPropertiesHolder != null;
	            ((PropertiesHolder) holder._rowPropertiesHolder).addVersion(newProperties, getDocumentVersion());
	            break;
	        }
	        case cellProperties:
	        {
	           assert holder._cellPropertiesHolder != null;
	           ((PropertiesHolder) holder._cellPropertiesHolder).addVersion(newProperties, getDocumentVersion());
	           break;
	        }
	        default:
	            assert false;
	    }
	    
		undoCommand.undo();
		addUndoCommand(undoCommand);
		
		sendThreeIntsAndObject(CMD_SET_TABLE_ELEMENT_PROPERTIES_N, tableStart, start, new Object[] {propertiesType, newProperties, null});
		notifyMainTextChanged();
	}

	@Override
	public ElementsTreeIterator<PropertiesHolder> getSpanCursor(int position,
			ElementPropertiesType elType) 
	{
		return treeFor(elType).iteratorAt(position);
	}

	/**
	 * Applies the one-past offset of the tables tree, so callers pass plain text positions.
	 */
	@Override
	public ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int position) 
	{
		return _tablesTree.iteratorAt(position + 1);
	}
}
