/*
 * Declares the operations on one text of the document: its characters and change listeners, its
 * ranges of span, paragraph, section and table properties (the kind chosen by an
 * ElementPropertiesType), table lookups by position and nesting level, edits, and the range trees
 * of comments, bookmarks and fields. Positions are character offsets into the text whose size
 * getLength reports.
 */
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

    int getLength();

    /**
     * Takes a start and a count, as most range methods here do; clearParagraphFlags,
     * changeListIndent and setTableProperties take a start and an end instead.
     */
    CharSequence getText(int position, int length);

    void appendText(CharSequence text);

    void addListener(TextChangeListener listener);

    void removeListener(TextChangeListener listener);

    TextLayout getTextListener();

    void setTextListener(TextLayout textListener);

    void notifyParagraphsChanged(int position, int count);

    // element ranges
    ElementProperties getProperties(int position, ElementPropertiesType type);

    /**
     * Gives an iterator over the ranges of one kind, placed by position; tables are walked with
     * getTablesIterator instead.
     */
    ElementsTreeIterator<PropertiesHolder> getIterator(int position, ElementPropertiesType type);

    int getElementLength(int position, ElementPropertiesType type);

    /**
     * Takes a type like getElementLength, so the two together give the start and the length of the
     * range of that kind at position.
     */
    int getParagraphStart(int position, ElementPropertiesType type);

    void addSpanProperties(int position, int length, ElementProperties properties);

    void setParagraphProperties(int position, int length, ElementProperties properties);

    void insertParagraph(int position, ElementProperties properties);

    void clearParagraphFlags(int start, int end);

    void insertSectionRange(int position, int length);

    void changeListProperties(int position, ElementProperties properties);

    void changeListIndent(int start, int end, int offset);

    int getListIndentFlags(int start, int end, int offset, ParagraphPropertiesReader paragraphProps);

    // tables
    ElementsTreeIterator<TablePropertiesHolder> getTablesIterator(int position);

    /**
     * level picks one table of a nesting, as getTableLevel counts it for a position; type then
     * picks the table, row or cell properties of it.
     */
    ElementProperties getTableProperties(int position, int level, ElementPropertiesType type);

    void setTableProperties(ElementPropertiesType type, int start, int end, ElementProperties properties);

    int getTableElementLength(int position, int level, ElementPropertiesType type);

    int findTableElementStart(int position, int level, ElementPropertiesType type);

    int getTableLevel(int position);

    int getTableEnd(int position);

    int getTableStart(int position);

    void insertTable(int position, int rows, int columns);

    // text edits
    void insertTextAt(int position, CharSequence text);

    void insertTextNotify(int position, CharSequence text);

    void deleteRange(int position, int length);

    void removeRangeUndoable(int position, int length);

    boolean shouldMergeSpan(int position);

    int pasteDocument(DocumentModelImpl sourceDocument, int position);

    void insertDocumentPart(int start, int end, DocumentModelImpl partDocument);

    void changeGraphic(int position, int count, HashMap<Integer, Property> properties);

    /**
     * The Serializable state is what an edit saved; TextLayout.setViewState, on the listener set
     * through setTextListener, is the receiver of such a state.
     */
    void undoViewState(Serializable viewState);

    void redoViewState(Serializable viewState);

    void setMainTextRange(LayoutResult textRange);

    LayoutResult getMainTextRange();

    // comments, bookmarks and fields
    Object getCommentsTree();

    /**
     * Comments and fields come both as a nested iterator over the whole tree and as a cursor
     * placed at a position; bookmarks have only the iterator.
     */
    NestedIterator<ElementProperties> getCommentsIterator();

    FlaggedListIterator<ElementProperties> getCommentsCursor(int position);

    int getCommentIndex(int position);

    /**
     * Lookups return the RangesTree.Range that holds the properties, the same type addComment and
     * removeComment take.
     */
    RangesTree.Range<ElementProperties> findComment(int position);

    void addComment(RangesTree.Range<ElementProperties> comment);

    void removeComment(RangesTree.Range<ElementProperties> comment);

    void setCommentRange(int position, int length, ElementProperties properties);

    boolean hasBookmarks();

    Collection<RangesTree.Range<ElementProperties>> getBookmarks();

    NestedIterator<ElementProperties> getBookmarksIterator();

    RangesTree.Range<ElementProperties> findBookmark(String name);

    void addBookmark(RangesTree.Range<ElementProperties> bookmark);

    void addBookmarkProperties(int position, int length, ElementProperties properties);

    Object getFieldsTree();

    NestedIterator<ElementProperties> getFieldsIterator();

    NestedIterator<ElementProperties> getFieldsIteratorRange(int begin, int length);

    /**
     * The fields cursor mirrors getCommentsCursor: a FlaggedListIterator placed at position.
     */
    FlaggedListIterator<ElementProperties> getFieldsCursor(int position);

    /**
     * True when a hyperlink field covers position.
     */
    boolean hasFieldCodeAt(int position);

    RangesTree.Range<ElementProperties> findField(ElementProperties properties, int position);

    void addFieldProperties(int position, int length, ElementProperties properties);

    void insertField(int position, int length, String instruction);

    void applyFieldResult(ElementProperties properties, int position, LayoutResult bounds);
}
