/*
 * Access to one text of the document model: its characters, the property ranges laid over them,
 * and iterators over paragraphs, sections and tables, plus registration of change and sub-range
 * notifiers. Most range queries take text positions and an ElementPropertiesType that picks which
 * kind of range is searched. getDocumentModel leads back to the document-wide model, and
 * TextPositionTracker passes both that result and this core to each of its property cursors.
 * setTextRange and getTextRange exchange a LayoutResult from the view layer.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.implementation.IndexedIterator;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.LayoutResult;

import java.io.Serializable;
import java.util.Collection;

public interface DocumentModelCore
{
    DocumentModel getDocumentModel();
    
    /**
     * Takes a DocumentChangeNotifier, whose callbacks cover batches, shifts and changed or removed
     * ranges; removeChangeNotifier takes the same instance back.
     */
    void addChangeNotifier(DocumentChangeNotifier docChangeListener); 
    
    void removeChangeNotifier(DocumentChangeNotifier docChangeListener); 
    
    ViewStateHolder getViewStateHolder();
    
    void setViewStateHolder(ViewStateHolder viewStateHolder);

    IndexedIterator<ElementProperties> getParagraphsIterator();

    IndexedIterator<ElementProperties> getSectionsIterator();

    IndexedIterator<ElementProperties> getTablesIterator();
    
    Collection<RangesTree.Range<ElementProperties>> getRanges();
    
    /**
     * Shares its shape with findRangeStart and findRangeEnd: a span from startPos to endPos plus
     * the kind of range to look at.
     */
    ElementProperties getCommonProperties(int startPos, int endPos, ElementPropertiesType entityID);

    int findRangeStart(int startPos, int endPos, ElementPropertiesType entityID);

    int findRangeEnd(int startPos, int endPos, ElementPropertiesType entityID);

    /**
     * findNextRange and findRangeIndex take one position and return an int.
     */
    int findNextRange(int pos, ElementPropertiesType entityID);

    int findRangeIndex(int pos, ElementPropertiesType entityID);
    
    RangesTree.Range<ElementProperties> getRangeAt(int pos);

    ElementsTreeIterator<PropertiesHolder> getRangesAt(int pos, ElementPropertiesType entityID);

    /**
     * Takes a ParagraphPropertiesResolver, the same resolver type TextPositionTracker keeps for
     * paragraphs, together with a span and an int k.
     */
    int resolveParagraph(int startPos, int endPos, int k, ParagraphPropertiesResolver pCursor);
    
    /**
     * Returns the characters between two text positions as a CharSequence.
     */
    public CharSequence getCharSequence(int textPosA, int textPosB);
    
    ElementProperties getPropertiesAt(int pos, ElementPropertiesType entityID);

    ExtendedListIterator<ElementProperties> getStartingRanges(int pos);

    ExtendedListIterator<ElementProperties> getEndingRanges(int pos);
    
    IndexedIterator<ElementProperties> getRangesBetween(int startPos, int endPos);
    
    /**
     * Pairs element properties at a position with a BlockLayout from the view layer.
     */
    void applyLayout(ElementProperties elemProps, int pos, BlockLayout fragLayout);
    
    RangesTree.Range<ElementProperties> findRange(ElementProperties props, int posWithinSection);

    ElementsTreeIterator<TablePropertiesHolder> getTablesAt(int pos);
    
    int getParagraphStart(int pos);
    
    int getParagraphEnd(int pos);
    
    int getTextLength();
    
    /**
     * Copies the span from..to into a WordDocument supplied by the caller.
     */
    void copyTo(int from, int to, WordDocument doc);

    Object getSyncObject();

    boolean isModified();
    Object getOwner();

	/**
	 * Given a position, getSectionStart and getSectionEnd return section bounds as ints.
	 */
	int getSectionStart(int startPos);
	
	int getSectionEnd(int endPos);

	/**
	 * Looks up a bookmark by its id string and returns its range.
	 */
	RangesTree.Range<ElementProperties> findBookmark(String bookmarkId);

	void removeSubRangeNotifier(Serializable subRangeNotifier);

	void addSubRangeNotifier(Serializable subRangeNotifier);

	void setTextRange(com.fenlerel.office.word.view.Base.LayoutResult documentRange);

	com.fenlerel.office.word.view.Base.LayoutResult getTextRange();
}
