/*
 * Pastes the main text of one WordDocument into a TextDocument. The text goes in through the
 * inherited insertText. Span, paragraph, section and table property runs and fields from the
 * source are then copied into the destination trees at positions shifted by the paste point, with
 * style and other indices rewritten by a PropertyRemapper. Each holder inserted is stored with its
 * destination position in parallel lists, so that redo can put the same objects back after the
 * base class reinserts the text. The sizes of the target's resource collections are recorded
 * before the paste, and clear() after an undo cuts those collections back to them. pasteDocument
 * must run before undo, redo or clear.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.util.ConcatenatedCharSequence;

import java.util.ArrayList;

/**
 * Command for pasting text together with all its document information
 */
public class PasteDocumentUndoCommand extends InsertTextUndoCommand
{
    private static final long serialVersionUID = 2964340068964777801L;

    /**
     * Lives only while pasteDocument runs and is set to null once the copying ends. Being
     * transient, it is never serialized with the command.
     */
    transient PropertyRemapper _remapper;

    /**
     * Each holder list is paired with the position list of the same tree below. Entry i of one
     * belongs to entry i of the other, and redo depends on that pairing.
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
     * Stays -1 when the source has no section element. Otherwise it holds the first character
     * whose paragraphs must be laid out again because a section was pasted.
     */
    int _sectionPasteInvalidZoneBegin = -1;
    /**
     * Set by undo and cleared by redo. clear() reads it to decide whether the resources added by
     * the paste are orphaned and must be cut back.
     */
    boolean _thisCommandIsUndone = false;

    /**
     * Paragraph range notified after table properties were copied. It is kept so that redo can
     * repeat the notification, and a length of -1 means there was none.
     */
    int _notifyStart = -1;
    int _notifyLength = -1;

    int _numStyles;
    int _numFonts;
    int _numLists;
    int _numImages;
    int _numGraphic;
    int _numTextBoxesDocuments;
    int _numFootnotesDocuments;
    int _numEndnotesDocuments;
    int _numHeaderDocuments;
    int _numFooterDocuments;

    public int pasteDocument(WordDocument srcDoc, TextDocument doc, int pastePosition)
    {
        WordDocument targetDoc = doc.getOwner();
        _remapper = new PropertyRemapper(srcDoc, targetDoc);

        // Sizes recorded before any source property is remapped into the target. clear() truncates
        // each collection back to these counts once the paste has been undone.
        _numStyles = targetDoc.getMainTextSettings().getSize();
        _numFonts = targetDoc.getFontsCount();
        _numLists = targetDoc._lists.size();
        _numImages = targetDoc.getImagesCount();
        _numGraphic = targetDoc.getGraphicsCount();
        _numTextBoxesDocuments = targetDoc.getTextBoxesDocuments().getCount();
        _numFootnotesDocuments = targetDoc.getFootnotesDocuments().getCount();
        _numEndnotesDocuments = targetDoc.getEndnotesDocuments().getCount();
        _numHeaderDocuments = targetDoc.getHeaderDocuments().getCount();
        _numFooterDocuments = targetDoc.getFooterDocuments().getCount();

        TextDocument srcDocument = (TextDocument) srcDoc.getMainTextDocument();
        int documentVersion = doc.getDocumentVersion();

        int srcTextLength = srcDocument.getTextLength();
        CharSequence pastedText = srcDocument.getText(0, srcTextLength);
        int insertedTextLength = pastedText.length();

        // A positive table start before position 0 means the source opens inside a table. A
        // newline is placed before the pasted text, with a copy of the paragraph properties at the
        // paste point, so the pasted table does not join the target paragraph. Pasting 5
        // characters at 10 puts the newline at 10 and the text at 11–15, and 6 is returned.
        if (srcDocument.getTableStartBefore(0) > 0) {
            // if the pasted doc contained start of table then we should start with
            // new line
            ElementProperties paraProperties = doc.getPropertiesAt(pastePosition, ElementPropertiesType.paragraphProperties).copy();

            insertText(pastePosition, new ConcatenatedCharSequence("\n", pastedText), false, doc);
            PropertiesHolder newParagraphProperies = new PropertiesHolder(paraProperties, documentVersion);
            doc._paragraphsTree.insertAt(newParagraphProperies, pastePosition);

            _paragraphTreeProperties.add(newParagraphProperies);
            _paragraphTreePropsPositions.add(pastePosition);

            // The copies below must be shifted past the added newline, and the returned length has
            // to count it.
            pastePosition++;
            insertedTextLength++;
        } else {
            insertText(pastePosition, pastedText, false, doc);
        }

        // The span run that covers the character before the paste point may be longer than one
        // character. In that case a holder carrying the span properties now found at pastePosition
        // is inserted at pastePosition - 1. undo detects this holder as the first saved span
        // position equal to _position - 1 and removes its span.
        if (pastePosition > 0) {
            if (doc.getPropertyRunLength(pastePosition - 1, ElementPropertiesType.spanProperties) > 1) {
                ElementProperties currSpanProperties = doc.getPropertiesAt(pastePosition, ElementPropertiesType.spanProperties);
                PropertiesHolder newSpanProperties = new PropertiesHolder(currSpanProperties, documentVersion);
                doc._spansTree.insertAt(newSpanProperties, pastePosition - 1);
                _spanTreeProperties.add(newSpanProperties);
                _spanTreePropsPositions.add(pastePosition - 1);
            }
        }

        // Every source range is 0 to srcTextLength and is moved by pastePosition. A source run at
        // 4 pasted at 100 therefore lands at 104.
        copyPropertiesTree(srcDocument._spansTree, doc._spansTree, 0, srcTextLength,
                pastePosition, documentVersion, _spanTreeProperties,
                _spanTreePropsPositions, _remapper);

        copyPropertiesTree(srcDocument._paragraphsTree, doc._paragraphsTree, 0, srcTextLength,
                pastePosition, documentVersion, _paragraphTreeProperties,
                _paragraphTreePropsPositions, _remapper);

        copyPropertiesTree(srcDocument._sectionsTree, doc._sectionsTree, 0, srcTextLength,
                pastePosition, documentVersion, _sectionTreeProperties,
                _sectionTreePropsPositions, _remapper);

        copyTablePropertiesRange(srcDocument, doc, 0, srcTextLength,
                pastePosition, documentVersion, _tableTreeProperties,
                _tableTreePropsPositions, _remapper);

        // Fields are pasted after the property trees and saved in two pairs of lists, which redo
        // hands back to insertFields.
        doc._fields.pasteFields(srcDocument._fields, 0, srcTextLength, pastePosition,
                _fieldEmptyProperties, _fieldEmptyPropsPositions,
                _fieldProperties, _fieldPropsPositions);

        _remapper = null;

        notifyChanged();

        // if we paste text with section then we should relayout previous paragraph
        IElementsTree<PropertiesHolder> secTree = srcDocument._sectionsTree;
        ElementsTreeIterator<PropertiesHolder> iter = secTree.iteratorAt(0);
        if (iter.hasNext()) {
            _sectionPasteInvalidZoneBegin = doc.getSpanPosition(pastePosition, ElementPropertiesType.sectionProperties);
            if (_sectionPasteInvalidZoneBegin != 0)
                _sectionPasteInvalidZoneBegin--;

            doc.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin, pastePosition + srcTextLength - _sectionPasteInvalidZoneBegin);
        }

        return insertedTextLength;
    }

    /**
     * Copies properties tree from srcPropTree to dstPropTree starting at runStart in srcPropTree
     * finishing at runEnd in srcPropTree.
     *
     * Copied tree is shifted with offset of dstRunStart.
     *
     * @param srcPropTree source property tree
     * @param dstPropTree destination property tree
     */
    public static void copyPropertiesTree(IElementsTree<PropertiesHolder> srcPropTree,
            IElementsTree<PropertiesHolder> dstPropTree, int runStart, int runEnd,
            int dstRunStart, int documentVersion, ArrayList<PropertiesHolder> savedProperties,
            IntArrayList savedProperetiesPositions, PropertyRemapper propertyRemapper)
    {
        ElementsTreeIterator<PropertiesHolder> propIter = srcPropTree.iteratorAt(runStart);

        while (propIter.hasNext()) {
            int pos = propIter.currentPosition();

            if (pos >= runEnd)
                break;

            ElementProperties el = propIter.next();
            PropertiesHolder propHolder = new PropertiesHolder(el, documentVersion);

            propertyRemapper.remapHolderProperties(propHolder, documentVersion);

            dstPropTree.insertAt(propHolder, dstRunStart + pos);
            if (savedProperties != null)
                savedProperties.add(propHolder);

            if (savedProperetiesPositions != null)
                savedProperetiesPositions.add(dstRunStart + pos);
        }
    }

    private void copyTablePropertiesRange(TextDocument srcDocument,
            TextDocument dstDocument, int runStart, int runEnd, int dstRunStart, int documentVersion,
            ArrayList<TablePropertiesHolder> savedProperties,
            IntArrayList savedProperetiesPositions, PropertyRemapper propertyRemapper)
    {
        // lastSavePos is the last source position the table copy reached, or -1 when the source
        // has no table elements. Only a positive value triggers a paragraph notification, starting
        // at dstRunStart and covering lastSavePos + 1 characters, and the range is stored for
        // redo.
        int lastSavePos = copyTableProperties(srcDocument, dstDocument, runStart, runEnd,
                dstRunStart, documentVersion, savedProperties, savedProperetiesPositions, propertyRemapper);

        if (lastSavePos > 0) {
            _notifyStart = dstRunStart;
            _notifyLength = lastSavePos + 1;
            _textDocument.notifyParagraphsChanged(_notifyStart, _notifyLength);
        }
    }

    public static int copyTableProperties(TextDocument srcDocument, TextDocument dstDocument,
            int runStart, int runEnd, int dstRunStart, int documentVersion,
            ArrayList<TablePropertiesHolder> savedProperties,
            IntArrayList savedProperetiesPositions, PropertyRemapper propertyRemapper)
    {
        IElementsTree<TablePropertiesHolder> srcTableTree = srcDocument.getTablesTree();
        IElementsTree<TablePropertiesHolder> dstTableTree = dstDocument.getTablesTree();

        // Nesting depth of tables just before the paste point in the destination. Copied elements
        // are placed relative to it.
        int tableOffset = dstDocument.getTableStartBefore(dstRunStart);

        ElementsTreeIterator<TablePropertiesHolder> propIter = srcTableTree.iteratorAt(runStart);
        int pos = -1;
        boolean firstRun = true;
        while (propIter.hasNext())
        {
            pos = propIter.currentPosition();
            // The comparison is inclusive, unlike copyPropertiesTree, so an element at exactly
            // runEnd is still processed.
            if (pos > runEnd) // if pos is equal to runEnd then we should process property
                break;

            TablePropertiesHolder el = propIter.next();

            // the first processed element must be a row or a cell
            if (firstRun && el.hasHolder(ElementPropertiesType.tableProperties)) {
                continue;
            }
            // The first element taken is turned into a begin element at the destination depth, and
            // its own table, row and cell holders are dropped. Pasting one table deep (offset 1)
            // with a first element of table level 2 gives an offset of 2 and a begin level of 3.
            if (firstRun) {
                // we hope that first property for the first position in selection is beginning element
                tableOffset += el.getTableLevel() - 1;
                // this offset (btu tableLevel for begining element is always 1)
                el._beginElementLevel = tableOffset + 1;
                el._tablePropertiesHolder = null;
                el._rowPropertiesHolder = null;
                el._cellPropertiesHolder = null;
            }

            firstRun = false;

            // if begin element then increase offset
            if (el.isApplicable(ElementPropertiesType.tableProperties))
                tableOffset++;

            el._tableLevel = tableOffset;

            // leaving the cell, decrease offset
            boolean isLastCell = el.hasHolder(ElementPropertiesType.tableProperties);
            if(isLastCell)
                tableOffset--;

            // Row, cell and table holders are rewrapped at documentVersion so that later edits add
            // layers on top of the pasted values.
            if (el._cellPropertiesHolder != null)
                el._cellPropertiesHolder = new PropertiesHolder(el._cellPropertiesHolder, documentVersion);

            if (el._rowPropertiesHolder != null)
                el._rowPropertiesHolder = new PropertiesHolder(el._rowPropertiesHolder, documentVersion);

            if (el._tablePropertiesHolder != null) {
                ElementProperties tPh = el._tablePropertiesHolder;
                // Property 0 of the table holder is a style index that belongs to the source
                // document. It is translated through the remapper into a new map, and -1 means no
                // style, so the holder is only rewrapped.
                int styleIndex = tPh.getIntProperty(0, -1);
                if (styleIndex != -1) {
                    HashMapElementProperties properties = new HashMapElementProperties();
                    tPh.copyTo(properties);
                    properties.putProperty(0, IntProperty.create(propertyRemapper.mapStyleIndex(styleIndex)));
                    el._tablePropertiesHolder = new PropertiesHolder(properties, documentVersion);
                } else
                    el._tablePropertiesHolder = new PropertiesHolder(el._tablePropertiesHolder, documentVersion);
            }

            dstTableTree.insertAt(el, dstRunStart + pos);

            if (savedProperties != null)
                savedProperties.add(el);

            if (savedProperetiesPositions != null)
                savedProperetiesPositions.add(dstRunStart + pos);
        }
        return pos;
    }

    @Override
    public void clear()
    {
        // Clean-up of resources runs only if the paste is undone when the command is discarded. In
        // that state nothing refers to the graphics, sub-documents, styles, fonts and lists the
        // paste added, so each is trimmed to its recorded count.
        if (_thisCommandIsUndone) {
            WordDocument doc = _textDocument.getOwner();

            ArrayList<GraphicElement> gr = doc.getGraphics();
            int i = gr.size();

            while (i > _numGraphic)
                gr.remove(--i);

            doc.getTextBoxesDocuments().setCount(_numTextBoxesDocuments);
            doc.getFootnotesDocuments().setCount(_numFootnotesDocuments);
            doc.getEndnotesDocuments().setCount(_numEndnotesDocuments);
            doc.getHeaderDocuments().setCount(_numHeaderDocuments);
            doc.getFooterDocuments().setCount(_numFooterDocuments);

            doc.getMainTextSettings().setSize(_numStyles);
            doc.setFontsCount(_numFonts);

            i = doc._lists.size();
            while (i > _numLists)
                doc._lists.remove(--i);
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

    @Override
    public void redo()
    {
        // The text must be back before the holders are reinserted, because the saved positions
        // refer to the document with the pasted text in it.
        super.redo();

        // insert properties
        applyPropertiesTree(_textDocument._spansTree, _spanTreeProperties, _spanTreePropsPositions);
        applyPropertiesTree(_textDocument._paragraphsTree, _paragraphTreeProperties, _paragraphTreePropsPositions);
        applyPropertiesTree(_textDocument._sectionsTree, _sectionTreeProperties, _sectionTreePropsPositions);
        applyTablePropertiesTree(_textDocument._tablesTree, _tableTreeProperties, _tableTreePropsPositions);

        _textDocument._fields.insertFields(_fieldEmptyProperties, _fieldEmptyPropsPositions,
                _fieldProperties, _fieldPropsPositions);

        if (_notifyLength > 0)
            _textDocument.notifyParagraphsChanged(_notifyStart, _notifyLength);

        _thisCommandIsUndone = false;
        notifyChanged();

        // Uses the pasted range from the base class, _position + _length, in place of the source
        // length used during the paste.
        if (_sectionPasteInvalidZoneBegin != -1)
            _textDocument.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin, _position + _length - _sectionPasteInvalidZoneBegin);
    }

    @Override
    public void undo()
    {
        super.undo();

        // Removes the span-split holder that pasteDocument inserted at _position - 1. It is
        // recognized because it is the first saved span position.
        if (_spanTreePropsPositions.size() > 0 && _spanTreePropsPositions.get(0) == _position - 1)
            _textDocument._spansTree.removeSpan(_position - 1, _position);

        if (_sectionPasteInvalidZoneBegin != -1)
            _textDocument.notifyParagraphsChanged(_sectionPasteInvalidZoneBegin, _position - _sectionPasteInvalidZoneBegin);

        _thisCommandIsUndone = true;
    }

    /**
     * Reinserts the saved holders in the order they were recorded. That order is the insertion
     * order of the paste, so each position is valid at the moment it is used.
     */
    private void applyPropertiesTree(IElementsTree<PropertiesHolder> tree,
            ArrayList<PropertiesHolder> savedProperties, IntArrayList savedProperetiesPositions)
    {
        int numProperties = savedProperties.size();
        for (int i = 0; i < numProperties; i++) {
            PropertiesHolder props = savedProperties.get(i);
            tree.insertAt(props, savedProperetiesPositions.get(i));
        }
    }

    private void applyTablePropertiesTree(IElementsTree<TablePropertiesHolder> tree,
            ArrayList<TablePropertiesHolder> savedProperties, IntArrayList savedProperetiesPositions)
    {
        int numProperties = savedProperties.size();
        for (int i = 0; i < numProperties; i++) {
            TablePropertiesHolder props = savedProperties.get(i);
            tree.insertAt(props, savedProperetiesPositions.get(i));
        }
    }

    /**
     * Marks the paragraph at the end of the pasted range, one character long, for layout again.
     */
    private void notifyChanged()
    {
        _textDocument.notifyParagraphsChanged(_position + _length, 1);
    }
}
