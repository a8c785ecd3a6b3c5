/*
 * Holds the properties of one document section, together with the inclusive position range it
 * covers, and answers page-layout queries from them. update or updateSection must run before any
 * query. They reload the section when the cache is empty, the model is in state 0, the document
 * version has changed, or the requested position lies outside the cached range. set records the
 * new section and drops every derived cache. Getters read an id from the section and fall back to
 * SectionProperties.defaultSection. Header and footer references can also fall back to earlier
 * sections. Column widths, column offsets and three further values are computed lazily and kept
 * until the next set.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;

import java.util.Arrays;

public class SectionPropertiesCache
{
    ElementProperties _props;
    ElementRangeSink _document;
    /**
     * Model version recorded at set; a mismatch makes update and updateSection reload.
     */
    int _documentVersion;
    /**
     * Start of the cached section; together with lastSection it forms the inclusive range that
     * decides whether a position is still covered.
     */
    int firstSection;
    int lastSection;
    DocumentModel model;
    
    /**
     * Filled lazily by getColumnWidths and getColumnOffsets and dropped by set.
     */
    int[] columnWidthsCache = null;
    int[] columnOffsetsCache = null;
    
    /**
     * Lazy caches for ids 328, 326 and 327. Each Set flag records whether its value has been read
     * since the last set or clear.
     */
    private int cachedFirst = 0;
    private boolean cachedFirstSet = false;
    
    private int cachedSecond = 0;
    private boolean cachedSecondSet = false;

    private int cachedThird = 0;
    private boolean cachedThirdSet = false;
    
    /**
     * Chooses one of three ids from propertyIds and resolves it through findSectionValue. Index 2
     * is used when firstPage is true and the value under id 325 is true. Otherwise index 1 is used
     * when the document properties' id 604 is true and evenValue is odd, and index 0 in every
     * other case. Example: for evenValue 3, firstPage false and 604 true, propertyIds[1] is
     * chosen.
     */
    private int resolveSectionValue( int evenValue, boolean firstPage, int[] propertyIds )
    {
        int pageNumber = evenValue;
    
        BooleanProperty _titlePage = (BooleanProperty) getSectionProperty( 325 );
        
        if( !firstPage || !_titlePage._value )
        {
            boolean evenPages = false;
            
            // Without document properties, evenPages stays false and index 0 is used.
            ElementProperties globalProps = model.getDocumentProperties();
            if( globalProps != null )
                evenPages = globalProps.getBooleanProperty( 604, evenPages );
            
            if( evenPages && ((pageNumber & 0x00000001) == 1) ) // odd
                pageNumber = propertyIds[1];
            else                
                pageNumber = propertyIds[0];
        }
        else
            pageNumber = propertyIds[2];
    
        return findSectionValue( pageNumber );
    }
    
    /**
     * Returns the section's own value, else the value from SectionProperties.defaultSection, or
     * null when neither has the id. Getters that cast and dereference the result rely on the id
     * always resolving.
     */
    private Property getSectionProperty( int id )
    {
        Property result = _props.getProperty( id );
        if( result == null )
            result = SectionProperties.defaultSection.getProperty( id );
        return result;
    }
    
    // looks the value up in this section and, if unset, in the preceding sections
    private int findSectionValue( int propertyId )
    {
        int field;
        
        ElementProperties decreasingProps = _props;
        int decreasingSection = firstSection;
        
        // Each step moves to the position just before the current section's start, then reads that
        // section's properties and start. The loop stops on a value other than -1 or once the
        // start reaches 0, returning -1 if no section sets the id. Example: with sections 0..49
        // and 50..99 and the latter cached, an id unset at 50 is looked up next at 49, whose start
        // is 0.
        for( ;; )
        {
            field = decreasingProps.getIntProperty( propertyId, -1 );
            if( field != -1 || decreasingSection <= 0 )
                break;
            
            decreasingSection -= 1;            
            decreasingProps = _document.getProperties( decreasingSection, ElementPropertiesType.sectionProperties );            
            decreasingSection = _document.getParagraphStart( decreasingSection, ElementPropertiesType.sectionProperties );            
        }
    
        return field;
    }
    
    /**
     * The parity of evenValue selects the even or odd variant; the result is -1 when no reachable
     * section sets the chosen id.
     */
    public int getHeaderReference( int evenValue, boolean firstPage )
    {
        return resolveSectionValue( evenValue, firstPage, SectionProperties.headerIntIds );
    }
    
    public int getFooterReference( int evenValue, boolean firstPage )
    {
        return resolveSectionValue( evenValue, firstPage, SectionProperties.footerIntIds );
    }
    
    public int getPageWidth()
    {
        return ((IntProperty)getSectionProperty( 303 )).getValue();
    }

    public int getPageHeight()
    {
        return ((IntProperty)getSectionProperty( 302 )).getValue();
    }
    
    /**
     * Keeps the cache only when it is loaded, the model state is not 0, the version matches,
     * section lies in the cached range, and model and document are the same objects as before.
     * Both models are cast to DocumentModelImpl. On reload, the range ends at section plus its
     * element length minus one: section 150 with length 50 gives lastSection 199.
     */
    public void update( DocumentModel model, ElementRangeSink document, int section )
    {
        // The empty branch falls through to the reload. Because _props is tested first, this.model
        // is not read while nothing is cached.
        if( _props == null || (((DocumentModelImpl)this.model).getState() == 0) ||
                ( ((DocumentModelImpl)this.model).getDocumentVersion() != _documentVersion ))
        {
        }
        else
        {
            if( firstSection <= section && section <= lastSection && this.model == model &&
                    _document == document )
                return;
        }

        ElementProperties props = document.getProperties( section, ElementPropertiesType.sectionProperties );
        int startPos = document.getParagraphStart( section, ElementPropertiesType.sectionProperties );
        int endPos = section + document.getElementLength( section, ElementPropertiesType.sectionProperties );
        
        set( props, startPos, endPos - 1, document, model );        
    }
    
    /**
     * Stores a new section and its inclusive range and resets every derived cache, so the column
     * arrays and the three cached values are recomputed from props on next use. The version of
     * model is recorded for the later staleness checks.
     */
    public void set( ElementProperties props, int startPosition, int endPosition,
            ElementRangeSink document, DocumentModel model )
    {
        _props = props;
        _documentVersion = ((DocumentModelImpl)model).getDocumentVersion();
        _document = document;
        this.model = model;
        
        firstSection = startPosition;
        lastSection = endPosition;
        
        // reset cache
        columnWidthsCache = null;            
        columnOffsetsCache = null;
        
        cachedFirstSet = false;
        cachedSecondSet = false;
        cachedThirdSet = false;
    }

    public int getLastSection()
    {
        return lastSection;
    }

    public int getLeftMargin()
    {
        return ((IntProperty)getSectionProperty( 306 )).getValue();
    }
    
    public int getTopMargin()
    {
        return ((IntProperty)getSectionProperty( 304 )).getValue();
    }
    
    public int getBottomMargin()
    {
        return ((IntProperty)getSectionProperty( 305 )).getValue();
    }

    public int getRightMargin()
    {
        return ((IntProperty)getSectionProperty( 307 )).getValue();
    }
    
    /**
     * A count of 0 or less is raised to 1, so column arrays have at least one entry and the
     * equal-width division never divides by zero.
     */
    public int getColumnCount()
    {
        int columnCount = ((IntProperty)getSectionProperty( 312 )).getValue();
        return Math.max( 1, columnCount );
    }
    
    public boolean isEqualWidthColumns()
    {
        return ((BooleanProperty) getSectionProperty( 318 )).getBooleanValue();
    }
    
    public int getColumnSpacing()
    {
        return ((IntProperty)getSectionProperty( 313 )).getValue();
    }    
        
    /**
     * Returns the cached array itself, so a caller that changes it changes what later calls return
     * until the next set.
     */
    public int[] getColumnWidths()
    {
        if( columnWidthsCache == null )
        {
            int textWidth = getTextWidth();
            int columnCount = getColumnCount();
            boolean equalWidthColumns = isEqualWidthColumns();

            columnWidthsCache = new int[columnCount];
            
            ColumnsProperty columns = null;                    
            // Explicit widths come from id 317 only when the columns are not of equal width.
            if( equalWidthColumns == false )
            {
                columns = (ColumnsProperty) getSectionProperty( 317 );
                assert(columns != null);
            }
            
            int totalWidth = 0;
            int defaultSpaceBetween = getColumnSpacing();

            if( equalWidthColumns == false && columns != null )
            {
                // Columns beyond those listed in property 317 share the remaining space equally,
                // using the default spacing. With textWidth 9000, spacing 720 and 2 columns, the
                // first column of 4000 with gap 720 makes total 4720. The second column gets
                // (9000-4720+720)/1-720 = 4280.
                for( int columnIndex = 0, d = columns.size(); columnIndex < columnCount; columnIndex++ )
                {
                    int width;
                    int spaceBetween;

                    if( columnIndex < d )
                    {
                        ColumnElement ce = columns.getColumn( columnIndex );                       
                        width = ce._width;
                        spaceBetween = ce._spaceBeforeFollowingColumn;
                    }
                    else
                    {
                        width = -1;
                        spaceBetween = defaultSpaceBetween;
                    }

                    assert(width != -1);                    
                    if( width == -1 )
                        width = ((textWidth - totalWidth + spaceBetween) / (columnCount -
                                columnIndex)) - spaceBetween;
                    
                    columnWidthsCache[columnIndex] = width;

                    totalWidth += width + spaceBetween;
                }
            }
            else
            {
                // Solves n*w + (n-1)*s = textWidth. With textWidth 9000, spacing 720 and 2
                // columns, (9720/2)-720 gives 4140, since 4140+720+4140 = 9000.
                int columnWidth = ((textWidth + defaultSpaceBetween) / columnCount) -
                        defaultSpaceBetween;

                Arrays.fill( columnWidthsCache, 0, columnCount, columnWidth );
            }
        }
        
        return columnWidthsCache;        
    }
    
    /**
     * Uses the same width rules as getColumnWidths, with each column starting after all earlier
     * widths and gaps. Example: with textWidth 9000, spacing 720 and 2 equal columns of 4140, the
     * offsets are 0 and 4860.
     */
    public int[] getColumnOffsets()
    {
        if( columnOffsetsCache == null )
        {
            int textWidth = getTextWidth();
            int columnCount = getColumnCount();
            boolean equalWidthColumns = isEqualWidthColumns();

            columnOffsetsCache = new int[columnCount];
            
            ColumnsProperty columns = null;                    
            if( equalWidthColumns == false )
            {
                columns = (ColumnsProperty) getSectionProperty( 317 );
                assert(columns != null);
            }
            
            int totalWidth = 0;
            int defaultSpaceBetween = getColumnSpacing();

            if( equalWidthColumns == false && columns != null )
            {
                for( int columnIndex = 0, d = columns.size(); columnIndex < columnCount; columnIndex++ )
                {
                    int width;
                    int spaceBetween;

                    if( columnIndex < d )
                    {
                        ColumnElement ce = columns.getColumn( columnIndex );                       
                        width = ce._width;
                        spaceBetween = ce._spaceBeforeFollowingColumn;
                    }
                    else
                    {
                        width = -1;
                        spaceBetween = defaultSpaceBetween;
                    }

                    assert(width != -1);                    
                    if( width == -1 )
                        width = ((textWidth - totalWidth + spaceBetween) / (columnCount -
                                columnIndex)) - spaceBetween;
                    
                    // Stored before this column's width is added, so the first column always
                    // starts at 0.
                    columnOffsetsCache[columnIndex] = totalWidth;

                    totalWidth += width + spaceBetween;
                }
            }
            else
            {
                int columnWidth = ((textWidth + defaultSpaceBetween) / columnCount) -
                        defaultSpaceBetween;

                for( int columnIndex = 0; columnIndex < columnCount; columnIndex++ )
                {
                    columnOffsetsCache[columnIndex] = totalWidth;                
                    totalWidth += columnWidth + defaultSpaceBetween;
                }
            }
        }
        
        return columnOffsetsCache;       
    }
    
    /**
     * Page width minus left and right margins: 12240 - 1440 - 1440 gives 9360.
     */
    public int getTextWidth()
    {
        return getPageWidth() - getLeftMargin() - getRightMargin();
    }

    public int getTextHeight()
    {
        return getPageHeight() - getTopMargin() - getBottomMargin();  
    }
    
    /**
     * How the section starts (id 300): 0 on a new page, 1 in a new column, 2 continuous, 3 on an
     * even page, 4 on an odd page.
     */
    public int getSectionStartType()
    {
        return ((IntProperty)getSectionProperty( 300 )).getValue();
    }
    
    public int getHeaderOffset()
    {
        return ((IntProperty)getSectionProperty( 310 )).getValue();
    }
    
    public int getFooterOffset()
    {
        return ((IntProperty)getSectionProperty( 309 )).getValue();
    }
    
    public int getGutter()
    {
        return ((IntProperty)getSectionProperty( 308 )).getValue();
    }
    
    /**
     * Reads id 328 on the first call after set or clear and keeps it. It relies on that id
     * resolving, while the next two getters cache 0 when their id is absent.
     */
    public int getFirstCachedValue()
    {
        if( cachedFirstSet == false )
        {
            cachedFirstSet = true;
            cachedFirst = ((IntProperty)getSectionProperty( 328 )).getValue();
        }
        return cachedFirst;
    }
    
    public int getSecondCachedValue()
    {
        if( cachedSecondSet == false )
        {
            cachedSecondSet = true;
            IntProperty p = (IntProperty)getSectionProperty( 326 );
            cachedSecond = p != null ? p.getValue() : 0;
        }
        return cachedSecond;
    }
    
    public int getThirdCachedValue()
    {
        if( cachedThirdSet == false )
        {
            cachedThirdSet = true;
            IntProperty p = (IntProperty)getSectionProperty( 327 );
            cachedThird = p != null ? p.getValue() : 0;
        }
        return cachedThird;
    }
            
    public int getFirstSection()
    {
        return firstSection;
    }
    
    /**
     * Drops the section, document, model and the three cached values, so the next update reloads
     * through set. updateSection needs the stored model and document, so it cannot be used after
     * clear until update runs again.
     */
    public void clear()
    {
        _props = null;
        _document = null;
        model = null;
        
        cachedFirstSet = false;
        cachedSecondSet = false;
        cachedThirdSet = false;
    }
    
    public Property getProperty( int propertyId )
    {
        return getSectionProperty( propertyId );
    }

    /**
     * Like update, but reuses the stored model and document, so an earlier update or set is
     * required. Only the load state, model state, version and range decide whether to reload.
     */
    public void updateSection( int currentSection )
    {
        assert(model != null && _document != null);
        if( _props == null || (((DocumentModelImpl)model).getState() == 0) ||
                ( ((DocumentModelImpl)model).getDocumentVersion() != _documentVersion ))
        {
        }
        else
        {
            if( firstSection <= currentSection && currentSection <= lastSection )
                return;
        }

        ElementProperties props = _document.getProperties( currentSection, ElementPropertiesType.sectionProperties );
        int startPos = _document.getParagraphStart( currentSection, ElementPropertiesType.sectionProperties );
        int endPos = currentSection + _document.getElementLength( currentSection, ElementPropertiesType.sectionProperties );
        
        set( props, startPos, endPos - 1, _document, model );
    }
}
