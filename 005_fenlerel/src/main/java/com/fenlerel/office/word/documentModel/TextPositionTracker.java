/*
 * Walks a text position forward through a DocumentModelCore, keeping a paragraph-properties
 * resolver, a span cursor and a table-properties cursor positioned at it. setTextPos places all
 * three at any position; refresh then steps to the next position where one of them changes and
 * reloads only the cursors whose range was passed. refresh works from the ranges loaded by an
 * earlier setTextPos or refresh, so setTextPos comes first. The PropertiesReader calls answer from
 * the table-properties cursor, while the two getters hand out the other cursors.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SpanPropertiesCursor;
import com.fenlerel.office.word.documentModel.properties.TextPropertyCursor;

public class TextPositionTracker implements PropertiesReader
{
	private int _textPos;

    /**
     * Record which reload conditions held in the last refresh; setTextPos sets all three true.
     */
    private boolean paragraphChanged;
    private boolean charChanged;
    private boolean tableChanged;
    
    private DocumentModelCore documentModel;
    
    private ParagraphPropertiesResolver paragraphPropertiesCursor = new ParagraphPropertiesResolver();
    private SpanPropertiesCursor charPropertiesCursor = new SpanPropertiesCursor();
    
    private TextPropertyCursor tablePropertiesCursor;
    
    public TextPositionTracker(DocumentModelCore documentModel)
    {
        this.documentModel = documentModel;
        // The table cursor is the only one built from the core; the other two receive it on each
        // load.
        tablePropertiesCursor = new TextPropertyCursor(documentModel);
    }
    
	public void setTextPos(int pos)
    {
        _textPos = pos;
        
        charChanged = true;
        updateCharProperties();

        paragraphChanged = true;
        updateParagraphProperties();

        tableChanged = true;
        tablePropertiesCursor.seekTo(pos);    
    }
    
    private void updateCharProperties()
    {
        paragraphPropertiesCursor.loadParagraph(documentModel.getDocumentModel(), documentModel, _textPos);
    }
    
    private void updateParagraphProperties()
    {
        charPropertiesCursor.setPosition(documentModel.getDocumentModel(), documentModel, _textPos);
    }

    public int getTextPos()
    {
        
        return _textPos;
    }

    /**
     * Returns the span cursor, while getCharPropertiesCursor returns the paragraph resolver, each
     * as last loaded.
     */
    public SpanPropertiesCursor getParagraphPropertiesCursor()
    {
        return charPropertiesCursor;
    }

    public ParagraphPropertiesResolver getCharPropertiesCursor()
    {
        return paragraphPropertiesCursor;
    }
    
    
    public void refresh()
    {
        int paraRangeEnd = paragraphPropertiesCursor.getRangeEnd();
        int charRangeEnd = charPropertiesCursor.getSpanEnd();
        int tableTrackerPos = tablePropertiesCursor.getNextChangePos();
        
        // Next stop is just past the nearer of the paragraph-range end and the span end; ends 40
        // and 25 give 26.
        _textPos = Math.min(paraRangeEnd, charRangeEnd) + 1;
        
        // A table change at or before that position wins: with the next change at 10, _textPos
        // becomes 10 and the table cursor moves on to its following change.
        if (tableChanged = tableTrackerPos <= _textPos)
        {
            _textPos = tableTrackerPos;
            tablePropertiesCursor.advanceToNextChange();
        }
        
        // Each cursor reloads only once _textPos passes its stored end: with ends 40 and 25,
        // position 26 reloads just the span cursor, and position 10 reloads neither.
        if (charChanged = _textPos > paraRangeEnd)
        {
            updateCharProperties();
        }
        
        if (paragraphChanged = _textPos > charRangeEnd)
        {
            updateParagraphProperties(); 
        }
    }

    /**
     * All three PropertiesReader calls delegate to the table-properties cursor, which setTextPos
     * seeks and refresh advances.
     */
    @Override
    public int getLength()
    {
        return tablePropertiesCursor.getLength();
    }

    @Override
    public ElementProperties getPropertiesAt(int offset)
    {
        return tablePropertiesCursor.getPropertiesAt(offset);
    }

    @Override
    public boolean hasPropertiesAt(int offset)
    {
        return tablePropertiesCursor.hasPropertiesAt(offset);
    }
}
