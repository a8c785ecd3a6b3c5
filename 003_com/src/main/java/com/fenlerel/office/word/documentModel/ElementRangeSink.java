package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.LayoutResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * One text of the document (the main text, or a header, footnote, comment... text) with its
 * paragraph, span, section and table ranges: read, edited and walked through it.
 */
public interface ElementRangeSink
{
    DocumentModel getTextModel();
    void notifyParagraphsChanged(int position, int count);
    CharSequence getText(int position, int length);
    int getLength();
    TextLayout getTextListener();
    Object getTag();
    Object getUserObject();
    void removeRangeUndoable(int position, int length);
    void insertTextNotify(int position, CharSequence text);
    void insertSectionRange(int position, int length);
    FlaggedListIterator<ElementProperties> getCommentsIterator();
    FlaggedListIterator<ElementProperties> getFieldsIterator();
    FlaggedListIterator<ElementProperties> getBookmarksIterator();
    int getParagraphLength(int position, ElementPropertiesType markType);
    void clearParagraphFlags(int startParagraph, int endParagraph);
    void changeListProperties(int position, ElementProperties result);
    void changeListIndent(int from, int to, int delta);
    void setCommentRange(int fromPos, int toPos, ElementProperties props);
    RangesTree.Range<ElementProperties> findComment(int commentId);
    void addComment(RangesTree.Range<ElementProperties> comment);
    NestedIterator<ElementProperties> getCommentsIteratorAt(int fromPosition);
    NestedIterator<ElementProperties> getFieldsIteratorAt(int fromPosition);
    int pasteDocument(DocumentModelImpl sourceDocument, int startPosition);
    void addListener(TextChangeListener listener);
    void reattach(TextChangeListener listener);
    void undoViewState(Serializable viewState);
    void redoViewState(Serializable viewState);
    void setTextListener(TextLayout textListener);
    int scanParagraphs(int from, int to, int step, ParagraphPropertiesReader reader);
    void insertParagraph(int position, ElementProperties props);
    void setMainTextRange(LayoutResult textRange);
    LayoutResult getMainTextRange();
    ElementProperties getTableProperties(int position, int pos, ElementPropertiesType type);
    void setTableProperties(ElementPropertiesType type, int from, int to, ElementProperties properties);
    RangesTree.Range<ElementProperties> findBookmark(String name);
    RangesTree.Range<ElementProperties> findField(ElementProperties beginProperties, int hint);
    void removeComment(RangesTree.Range<ElementProperties> comment);
    boolean hasBookmarks();
    ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int position);
    Collection<RangesTree.Range<ElementProperties>> getBookmarkRanges();
    void addBookmark(RangesTree.Range<ElementProperties> newBookmark);
    void applyFieldResult(ElementProperties props, int beginPosition, LayoutResult resultModel);
    void insertTextAt(int position, CharSequence substitution);
    boolean shouldMergeSpan(int position);
    int queryPosition(int position);
    int getEndBound(int position);
    int getStartBound(int position);
    int queryOffset(int position);
    ElementsTreeIterator<PropertiesHolder> getIterator(int position, ElementPropertiesType type);
    void addBookmarkProperties(int fromPosition, int toPosition, ElementProperties beginProperties);
    void deleteRange(int position, int length);
    int findTableEnd(int startPosition, int paraLimit, ElementPropertiesType type);
    int findTableStart(int startPosition, int paraLimit, ElementPropertiesType type);
    void insertText(CharSequence text);
    void insertTable(int position, int rows, int columns);
    void addSpanProperties(int fromPosition, int toPosition, ElementProperties properties);
    void insertField(int documentPosition, int substitutionLength, String config);
    ElementProperties getProperties(int position, ElementPropertiesType type);
    void insertDocumentPart(int destPosition, int destinationEnd, DocumentModelImpl partDocument);
    FlaggedListIterator<ElementProperties> getFieldsIteratorRange(int startPosition, int endPosition);
    int getParagraphStart(int position, ElementPropertiesType mark);
    void bookmarkRange(int fromPos, int toPos, ElementProperties result);
    void changeGraphic(int documentPosition, int replaced, HashMap<Integer, Property> properties);

    // The calls above under the other names the callers use for them.
    default int getTextLength()
    {
        return getLength();
    }

    default CharSequence getTextRange(int position, int length)
    {
        return getText(position, length);
    }

    default CharSequence getChars(int position, int length)
    {
        return getText(position, length);
    }

    default DocumentModel getModel()
    {
        return getTextModel();
    }

    default DocumentModel getWordDocument()
    {
        return getTextModel();
    }

    default DocumentModel getDocumentModel()
    {
        return getTextModel();
    }

    default ElementProperties getElementProperties(int position, ElementPropertiesType type)
    {
        return getProperties(position, type);
    }

    default ElementProperties getElementProperties(int position, int pos, ElementPropertiesType type)
    {
        return getTableProperties(position, pos, type);
    }

    default ElementProperties getPropertiesAtLevel(int position, int pos, ElementPropertiesType type)
    {
        return getTableProperties(position, pos, type);
    }

    default int getElementLength(int position, ElementPropertiesType type)
    {
        return getParagraphLength(position, type);
    }

    default int getPropertiesLength(int position, ElementPropertiesType type)
    {
        return getParagraphLength(position, type);
    }

    default int getRangeLength(int position, ElementPropertiesType type)
    {
        return getParagraphLength(position, type);
    }

    default int getRunLength(int position, ElementPropertiesType type)
    {
        return getParagraphLength(position, type);
    }

    default int getElementStart(int position, ElementPropertiesType type)
    {
        return getParagraphStart(position, type);
    }

    default ElementsTreeIterator<PropertiesHolder> getPropertiesIterator(int position, ElementPropertiesType type)
    {
        return getIterator(position, type);
    }

    default ElementsTreeIterator<TablePropertiesHolder> getTablePropertiesIterator(int position)
    {
        return getTablesIterator(position);
    }

    default FlaggedListIterator<ElementProperties> fieldIterator()
    {
        return getFieldsIterator();
    }

    default FlaggedListIterator<ElementProperties> commentIterator()
    {
        return getCommentsIterator();
    }

    default FlaggedListIterator<ElementProperties> bookmarkIterator()
    {
        return getBookmarksIterator();
    }

    default TextLayout getTextLayout()
    {
        return getTextListener();
    }
}
