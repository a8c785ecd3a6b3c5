/*
 * Pastes a whole source document into a target text document at one position as a single undo
 * step, on top of the text insertion command. pasteDocument records the target's list sizes,
 * inserts the source text through insertText, then copies span, paragraph, section and table
 * holders and field ranges into the target, recording each inserted holder with its target
 * position. undo() relies on the parent to remove the text and tree ranges, redo() reinserts the
 * recorded holders, and clear() on an undone paste trims the target's shared lists back to the
 * recorded sizes. Paragraph notifications after each step mark the touched paragraphs for
 * relayout.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.util.ConcatenatedCharSequence;

import java.util.ArrayList;

public class PasteDocumentUndoCommand extends InsertTextUndoCommand
{

	private static final long serialVersionUID = 2964340068964777801L;

	/**
	 * Counts of the target's styles, fonts, lists, images, graphics and sub-documents, taken
	 * before the paste adds any.
	 */
	int _numStyles;

	int _numFonts;

	int _numLists;

	int _numImages;

	int _numGraphic;

	int _numTextBoxesDocuments;

	int _numFootnotesDocuments;

	int _numEndnotesDocuments;

	/**
	 * Maps source ids into the target; it lives only while pasteDocument runs and is not
	 * serialized.
	 */
	transient DocumentPropertiesCopier idMapping;

	/**
	 * Each holder list pairs with the position list of the same tree: the i-th holder was inserted
	 * at the i-th target position, and redo() reinserts them in those pairs.
	 */
	ArrayList<PropertiesHolder> _spanTreeProperties = new ArrayList<PropertiesHolder>();

	ArrayList<PropertiesHolder> _paragraphTreeProperties = new ArrayList<PropertiesHolder>();

	ArrayList<PropertiesHolder> _sectionTreeProperties = new ArrayList<PropertiesHolder>();

	ArrayList<TablePropertiesHolder> _tableTreeProperties = new ArrayList<TablePropertiesHolder>();

	ArrayList<RangeElementHolder<ElementProperties>> _fieldEmptyProperties = new ArrayList<RangeElementHolder<ElementProperties>>();

	ArrayList<RangeElementHolder<ElementProperties>> _fieldProperties = new ArrayList<RangeElementHolder<ElementProperties>>();

	IntArrayList _spanTreePropsPositions = new IntArrayList();

	IntArrayList _paragraphTreePropsPositions = new IntArrayList();

	IntArrayList _sectionTreePropsPositions = new IntArrayList();

	IntArrayList _tableTreePropsPositions = new IntArrayList();

	IntArrayList _bookmarkEmptyPropsPositions = new IntArrayList();

	IntArrayList _bookmarkPropsPositions = new IntArrayList();

	IntArrayList _fieldEmptyPropsPositions = new IntArrayList();

	IntArrayList _fieldPropsPositions = new IntArrayList();

	/**
	 * Stays -1 unless the source has section holders; otherwise it is the start of the zone whose
	 * layout the paste invalidates.
	 */
	int _sectionPasteInvalidZoneBegin = -1;

	boolean _thisCommandIsUndone = false;

	/**
	 * Set by pasteTablesRange when table holders were copied; redo() repeats that notification
	 * only when the length is positive.
	 */
	int _notifyStart = -1;

	int _notifyLength = -1;

	/**
	 * copyTablesRange returns the last source position its iterator reached, or -1 when it reached
	 * none; the notification then runs from after over that position plus one, so a last position
	 * of 9 pasted at 20 notifies 20 with length 10.
	 */
	private void pasteTablesRange(TextDocument source, TextDocument target,
			int start, int end, int after, int idOffset,
			ArrayList<TablePropertiesHolder> _tableTreeProperties,
			IntArrayList _tableTreePropsPositions,
			DocumentPropertiesCopier idMapping)
	{
		int notifyStart = copyTablesRange(source, target, start, end, after,
				idOffset, _tableTreeProperties, _tableTreePropsPositions,
				idMapping);
		if (notifyStart >= 0)
		{
			_notifyStart = after;
			notifyStart++;
			_notifyLength = notifyStart;
			_textDocument.notifyParagraphsChanged(_notifyStart, _notifyLength);
		}
	}

	/**
	 * Walks the source from start and stops at the first holder at or past end. Each holder is
	 * rewrapped with the idOffset argument (pasteDocument passes the target document version),
	 * remapped through idMapping and inserted at after plus its source position, so a holder at 7
	 * pasted after 100 lands at 107. Either recording list may be null to skip recording.
	 */
	public static void copyPropertiesRange(
			IElementsTree<PropertiesHolder> propertyTreeSource,
			IElementsTree<PropertiesHolder> propertyTreeTarget, int start,
			int end, int after, int idOffset,
			ArrayList<PropertiesHolder> _paragraphTreeProperties2,
			IntArrayList _paragraphTreePropsPositions2,
			DocumentPropertiesCopier idMapping)
	{
		int nextPosition;
		ElementProperties elementProperties;
		ElementsTreeIterator<PropertiesHolder> it = propertyTreeSource
				.listIterator(start);
		while (it.hasNext())
		{
			nextPosition = it.nextPosition();

			if (nextPosition < end)
			{
				elementProperties = it.next();
				PropertiesHolder propertiesHolder = new PropertiesHolder(
						elementProperties, idOffset);
				idMapping.copyProperties(propertiesHolder, idOffset);
				propertyTreeTarget.insert(propertiesHolder, after
						+ nextPosition);
				if (_paragraphTreeProperties2 != null)
				{
					_paragraphTreeProperties2.add(propertiesHolder);
				}
				if (_paragraphTreePropsPositions2 != null)
				{
					_paragraphTreePropsPositions2.add(after
							+ nextPosition);
				}
			}
			else
			{
				break;
			}
		}
	}

	/**
	 * Reinserts recorded holders in recording order; positions must hold at least as many entries
	 * as holders.
	 */
	private void restoreProperties(
			IElementsTree<PropertiesHolder> propertyTree,
			ArrayList<PropertiesHolder> holders, IntArrayList positions)
	{
		int i, length;
		for (i = 0, length = holders.size(); i < length; ++i)
		{
			propertyTree.insert(holders.get(i), positions.get(i));
		}
	}

	/**
	 * Notifies a length of one at the first position after the pasted text.
	 */
	private void notifyPasteEnd()
	{
		_textDocument.notifyParagraphsChanged(_position + _length, 1);
	}

	/**
	 * Copies table holders through end inclusive, unlike copyPropertiesRange, and rebuilds their
	 * levels for the target. While justTable is set, leading holders that carry table properties
	 * are skipped; the first holder kept is rebased onto the target's table level at after and
	 * loses its cell, row and table properties. Holders taken from the source tree are adjusted in
	 * place and inserted into the target; the return is the last position read, which may be the
	 * first one past end.
	 */
	public static int copyTablesRange(TextDocument source,
			TextDocument target, int start, int end, int after, int idOffset,
			ArrayList<TablePropertiesHolder> _tableTreeProperties,
			IntArrayList _tableTreePropsPositions,
			DocumentPropertiesCopier idMapping)
	{
		TablePropertiesHolder propertiesHolder;
		IElementsTree<TablePropertiesHolder> sourceTree = source
				.getTablesTree();
		IElementsTree<TablePropertiesHolder> targetTree = target
				.getTablesTree();
		int nextPosition = -1;

		int level;
		boolean justTable;

		level = target.getTableLevel(after);

		ElementsTreeIterator<TablePropertiesHolder> it = sourceTree
				.listIterator(start);

		justTable = true;
		while (it.hasNext())
		{
			nextPosition = it.nextPosition();
			if (nextPosition > end)
			{
				break;
			}
			propertiesHolder = it.next();

			if (justTable && propertiesHolder.hasProperties(ElementPropertiesType.tableProperties))
			{

				continue;
			}
			if (justTable)
			{
				// Rebasing example: pasting at target level 0 with a first holder whose getLevel()
				// is 2 gives level 1 and begin level 2.
				level += propertiesHolder.getLevel() - 1;
				propertiesHolder._beginElementLevel = level + 1;
				propertiesHolder._cellPropertiesHolder = null;
				propertiesHolder._rowPropertiesHolder = null;
				propertiesHolder._tablePropertiesHolder = null;
			}

			justTable = false;

			// A holder to which table properties apply opens a nested table one level deeper, and
			// one that has them closes it only after its own level is stored, so a table-end
			// holder still gets that table's level.
			if (propertiesHolder.isApplicable(ElementPropertiesType.tableProperties))
			{
				level++;
				propertiesHolder._beginElementLevel = level;
			}

			propertiesHolder._tableLevel = level;

			if (propertiesHolder.hasProperties(ElementPropertiesType.tableProperties))
			{
				level--;
			}

			// Cell and row holders are rewrapped with idOffset; table properties with a style id
			// get it remapped through idMapping into a fresh property map, otherwise they are
			// rewrapped unchanged.
			if (propertiesHolder._cellPropertiesHolder != null)
			{
				propertiesHolder._cellPropertiesHolder = new PropertiesHolder(
						propertiesHolder._cellPropertiesHolder, idOffset);
			}
			if (propertiesHolder._rowPropertiesHolder != null)
			{
				propertiesHolder._rowPropertiesHolder = new PropertiesHolder(
						propertiesHolder._rowPropertiesHolder, idOffset);
			}
			if (propertiesHolder._tablePropertiesHolder != null)
			{
				// property 0 holds the table style id
				int index = propertiesHolder._tablePropertiesHolder.getIntProperty(
						0, -1);
				if (index != -1)
				{
					HashMapElementProperties props = new HashMapElementProperties();
					propertiesHolder._tablePropertiesHolder.copyTo(props);
					int newIndex = idMapping.mapStyleIndex(index);
					props.setProperty(0,
							IntProperty.create(newIndex));

					propertiesHolder._tablePropertiesHolder = new PropertiesHolder(
							props, idOffset);
				}
				else
				{
					propertiesHolder._tablePropertiesHolder = new PropertiesHolder(
							propertiesHolder._tablePropertiesHolder, idOffset);
				}
			}
			targetTree.insert(propertiesHolder, after + nextPosition);
			if (_tableTreeProperties != null)
			{
				_tableTreeProperties.add(propertiesHolder);
			}
			if (_tableTreePropsPositions != null)
			{
				_tableTreePropsPositions.add(after + nextPosition);
			}
		}
		return nextPosition;
	}

	private void restoreTables(
			IElementsTree<TablePropertiesHolder> propertyTree,
			ArrayList<TablePropertiesHolder> holders, IntArrayList positions)
	{
		int i, length;
		for (i = 0, length = holders.size(); i < length; ++i)
		{
			propertyTree.insert(holders.get(i), positions.get(i));
		}
	}

	/**
	 * Returns the number of characters inserted, counting the extra newline added when the source
	 * starts inside a table.
	 */
	public int pasteDocument(DocumentModelImpl docSource,
			TextDocument textTarget, int position)
	{
		DocumentModelImpl docTarget = textTarget.getDocument();

		idMapping = new DocumentPropertiesCopier(docSource, docTarget);

		_numStyles = docTarget.getStyles().getSize();
		_numFonts = docTarget.getFontCount();
		_numLists = docTarget.elementPropertiesList.size();
		_numImages = docTarget.getImageSourceCount();
		_numGraphic = docTarget.getGraphicsCount();
		_numTextBoxesDocuments = docTarget.getTextBoxes().getDocumentCount();
		_numFootnotesDocuments = docTarget.getFootnotes().getDocumentCount();
		_numEndnotesDocuments = docTarget.getEndnotes().getDocumentCount();

		TextDocument textSource = (TextDocument) docSource.getTextDocument();

		int documentVersion = textTarget.getDocumentVersion();

		int sourceLength = textSource.getLength();
		CharSequence text = textSource.getText(0, sourceLength);

		int length = text.length();

		// A source that begins inside a table gets a newline in front, with a copy of the target's
		// paragraph properties at position; position and length then move up one. Pasting 10 such
		// characters at 50 inserts 11, puts the new paragraph holder at 50 and copies the source
		// from 51.
		if (textSource.getTableLevel(0) > 0)
		{
			ElementProperties paragraphProperties = textTarget.getProperties(
					position, ElementPropertiesType.paragraphProperties).copy();
			insertText(position, new ConcatenatedCharSequence("\n", text), false, textTarget);
			PropertiesHolder propertiesHolder = new PropertiesHolder(
					paragraphProperties, documentVersion);
			textTarget._paragraphsTree.insert(propertiesHolder, position);
			_paragraphTreeProperties.add(propertiesHolder);
			_paragraphTreePropsPositions.add(position);
			position++;
			length++;
		}
		else
		{
			insertText(position, text, false, textTarget);
		}

		// When the span holding the character before the paste is longer than one, a holder with
		// the properties at position is inserted at position - 1 and recorded first; undo()
		// recognises it by that first recorded position.
		if (position > 0
				&& textTarget.getElementLength(position - 1,
						ElementPropertiesType.spanProperties) > 1)
		{
			ElementProperties spanProperties = textTarget.getProperties(
					position, ElementPropertiesType.spanProperties);
			PropertiesHolder propertiesHolder = new PropertiesHolder(
					spanProperties, documentVersion);
			textTarget._spansTree.insert(propertiesHolder, position - 1);
			_spanTreeProperties.add(propertiesHolder);
			_spanTreePropsPositions.add(position - 1);
		}

		copyPropertiesRange(textSource._spansTree, textTarget._spansTree, 0,
				sourceLength, position, documentVersion,
				_spanTreeProperties, _spanTreePropsPositions, idMapping);
		copyPropertiesRange(textSource._paragraphsTree,
				textTarget._paragraphsTree, 0, sourceLength,
				position, documentVersion, _paragraphTreeProperties,
				_paragraphTreePropsPositions, idMapping);
		copyPropertiesRange(textSource._sectionsTree, textTarget._sectionsTree,
				0, sourceLength, position, documentVersion,
				_sectionTreeProperties, _sectionTreePropsPositions, idMapping);

		pasteTablesRange(textSource, textTarget, 0, sourceLength,
				position, documentVersion, _tableTreeProperties,
				_tableTreePropsPositions, idMapping);
		textTarget._fields.copyRangesFrom(textSource._fields, 0,
						sourceLength, position, _fieldEmptyProperties,
						_fieldEmptyPropsPositions, _fieldProperties,
						_fieldPropsPositions);

		idMapping = null;
		notifyPasteEnd();

		ElementsTreeIterator<PropertiesHolder> sectionPropsIterator = textSource._sectionsTree
				.listIterator(0);
		// Only a source with section holders invalidates the zone from one before the target's
		// section start, or from 0, up to the end of the paste: section start 40, position 60 and
		// source length 10 give begin 39 and length 31.
		if (sectionPropsIterator.hasNext())
		{
			_sectionPasteInvalidZoneBegin = textTarget.getParagraphStart(
					position, ElementPropertiesType.sectionProperties);
			if (_sectionPasteInvalidZoneBegin != 0)
			{
				--_sectionPasteInvalidZoneBegin;
			}

			textTarget.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin,
					position + sourceLength - _sectionPasteInvalidZoneBegin);
		}
		return length;
	}

	/**
	 * On an undone paste, graphics, text box, footnote and endnote sub-documents, styles, fonts
	 * and lists are cut back to their recorded counts before super.clear() drops the document
	 * reference these calls need; while the paste is applied those entries stay.
	 */
	@Override
	public void clear()
	{
		if (_thisCommandIsUndone)
		{
			DocumentModelImpl doc = _textDocument.getDocument();
			ArrayList<DrawingLayout> drawingList = doc.getGraphics();
			for (int p = drawingList.size(); p > _numGraphic; --p)
			{
				drawingList.remove(p - 1);
			}
			doc.getTextBoxes().removeSubDocuments(_numTextBoxesDocuments);
			doc.getFootnotes().removeSubDocuments(_numFootnotesDocuments);
			doc.getEndnotes().removeSubDocuments(_numEndnotesDocuments);
			doc.getStyles().setSize(_numStyles);
			doc.setFontCount(_numFonts);
			for (int p = doc.elementPropertiesList.size(); p > _numLists; --p)
			{
				doc.elementPropertiesList.remove(p - 1);
			}
		}
		super.clear();
		_spanTreeProperties = null;
		_paragraphTreeProperties = null;
		_sectionTreeProperties = null;
		_tableTreeProperties = null;
		_spanTreePropsPositions = null;
		_paragraphTreePropsPositions = null;
		_sectionTreePropsPositions = null;
		_tableTreePropsPositions = null;
	}

	/**
	 * The parent removes the text and tree ranges from _position on, and its span range starts at
	 * _position because the paste passes false for the span flag, so a boundary holder recorded at
	 * _position - 1 is cleared here. The section notification covers only up to _position, since
	 * the pasted text is gone.
	 */
	@Override
	public void undo()
	{
		super.undo();

		if (_spanTreePropsPositions.size() > 0
				&& _spanTreePropsPositions.get(0) == _position - 1)
		{
			_textDocument._spansTree.clearRange(_position - 1, _position);
		}

		if (_sectionPasteInvalidZoneBegin != -1)
		{
			_textDocument.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin,
					_position - _sectionPasteInvalidZoneBegin);
		}

		_thisCommandIsUndone = true;
	}

	/**
	 * super.redo() reinserts the text and shifts the trees first, which makes the recorded
	 * positions valid again before the holders and field ranges go back in; the notifications then
	 * repeat those of the paste.
	 */
	@Override
	public void redo()
	{
		super.redo();
		restoreProperties(_textDocument._spansTree, _spanTreeProperties,
				_spanTreePropsPositions);
		restoreProperties(_textDocument._paragraphsTree,
				_paragraphTreeProperties, _paragraphTreePropsPositions);
		restoreProperties(_textDocument._sectionsTree, _sectionTreeProperties,
				_sectionTreePropsPositions);
		restoreTables(_textDocument._tablesTree, _tableTreeProperties,
				_tableTreePropsPositions);
		_textDocument._fields.restoreDeleted(_fieldEmptyProperties,
				_fieldEmptyPropsPositions, _fieldProperties,
				_fieldPropsPositions);

		if (_notifyLength > 0)
		{
			_textDocument.notifyParagraphsChanged(_notifyStart, _notifyLength);
		}
		_thisCommandIsUndone = false;
		notifyPasteEnd();

		if (_sectionPasteInvalidZoneBegin != -1)
		{
			_textDocument.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin,
					_position + _length - _sectionPasteInvalidZoneBegin);
		}
	}

}
