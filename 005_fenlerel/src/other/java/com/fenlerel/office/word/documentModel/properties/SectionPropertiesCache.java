package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;

import java.util.Arrays;

/**
 * Caches the section properties around a position, together with the inclusive range they cover.
 * Page, column and header/footer values are derived from them.
 */
public class SectionPropertiesCache {

    DocumentModelCore _document;
    DocumentModel model;
    ElementProperties _props;
    int _documentVersion;
    int startPosition, endPosition;
    int[] columnWidths = null;
    int[] columnPositions = null;
    
    private int spacing = 0;
    private boolean spacingLoaded = false;
    
    private int gutter = 0;
    private boolean gutterLoaded = false;

    private int rtlGutter = 0;
    private boolean rtlGutterLoaded = false;

    public void updateFor(DocumentModel srcModel, DocumentModelCore document, int position) {
        // Reuse needs a cached source, a nonzero cache state, an unchanged document version, a
        // position inside start..end inclusive, and the same model and document. Because && binds
        // tighter than ||, a null document returns early whatever the cache holds. _props is
        // tested first, so model is not cast when nothing is cached.
        if (_props != null && ((WordDocument)model).getCacheState() != 0 && ((WordDocument)model).getDocumentVersion() == _documentVersion
                && startPosition <= position && position <= endPosition
                && model == srcModel && _document == document
                || document == null)
            return;

        ElementProperties props = document.getElementProperties(position, ElementPropertiesType.sectionProperties);
        int sectionStartPos = document.getSectionStart(position, ElementPropertiesType.sectionProperties);
        // The -1 makes the end inclusive, matching getEndPosition: position 100 with length 50
        // gives 149.
        int sectionEndPos = position + document.getSectionLength(position, ElementPropertiesType.sectionProperties) - 1;
        setSource(props, sectionStartPos, sectionEndPos, document, srcModel);
    }
    
    public void refresh(int position) {
        // Needs a prior updateFor or setSource. Unlike updateFor, this does not compare model or
        // document.
        assert model != null && _document != null;
        if (_props != null && ((WordDocument)model).getCacheState() != 0 && ((WordDocument)model).getDocumentVersion() == _documentVersion
                && startPosition <= position && position <= endPosition) {
            return;
        }

        ElementProperties props = _document.getElementProperties(position, ElementPropertiesType.sectionProperties);
        int sectionStartPos = _document.getSectionStart(position, ElementPropertiesType.sectionProperties);
        int sectionEndPos = position + _document.getSectionLength(position, ElementPropertiesType.sectionProperties) - 1;
        setSource(props, sectionStartPos, sectionEndPos, _document, model);
    }

    /**
     * model must be a WordDocument, or the cast throws. Every derived cache is reset here because
     * it depends on the properties being replaced.
     */
    public void setSource(ElementProperties props, int startPosition, int endPosition, DocumentModelCore document, DocumentModel model) {
        this._props = props;
        this._documentVersion = ((WordDocument)model).getDocumentVersion();
        this._document = document;
        this.model = model;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        columnWidths = null;
        columnPositions = null;
        spacingLoaded = false;
        gutterLoaded = false;
        rtlGutterLoaded = false;
    }

    /**
     * Property lookups need a new source after this, since _props is null.
     */
    public void clear() {
        this._props = null;
        this._document = null;
        this.model = null;
        spacingLoaded = false;
        gutterLoaded = false;
        rtlGutterLoaded = false;
    }

    public int getStartPosition() {
        return startPosition;
    }

    /**
     * Return the position of last character (not the position of first character after section!) in this section.
     */
    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Return the width of the page in this section.
     */
    public int getPageWidth() {
        IntProperty p = (IntProperty)getPropertyOrDefault(303);
        return p.getValue();
    }

    /**
     * Return the height of the page in this section.
     */
    public int getPageHeight() {
        IntProperty p = (IntProperty)getPropertyOrDefault(302);
        return p.getValue();
    }

    /**
     * Return the top margin of the page in this section.
     */
    public int getTopMargin() {
        IntProperty p = (IntProperty)getPropertyOrDefault(304);
        return p.getValue();
    }

    /**
     * Return the left margin of the page in this section.
     */
    public int getLeftMargin() {
        IntProperty p = (IntProperty)getPropertyOrDefault(306);
        return p.getValue();
    }

    /**
     * Return the right margin of the page in this section.
     */
    public int getRightMargin() {
        IntProperty p = (IntProperty)getPropertyOrDefault(307);
        return p.getValue();
    }

    /**
     * Return the bottom margin of the page in this section.
     */
    public int getBottomMargin() {
        IntProperty p = (IntProperty)getPropertyOrDefault(305);
        return p.getValue();
    }
    
    /**
     * Returns a HashMapElementProperties obj. contains all values for specified properties.
     * If a property is not set, object contains a default value.  
     * 
     * @param propertiesToGet - array of ids of desired properties 
     * @return new HashMapElementProperties obj.
     */
    public HashMapElementProperties getPropertiesFor(int[] propertiesToGet) {
    	HashMapElementProperties result = new HashMapElementProperties();
    	for (int propertyId : propertiesToGet) {
    		result.putProperty(propertyId, getPropertyOrDefault(propertyId));
    	}
    	return result;
    }
    
    /**
     * Returns property with id=propertyId
     * @param propertyId - id of desired property
     * @return property or default value if property is absent
     */
    public Property getProperty(int propertyId) {
    	return getPropertyOrDefault(propertyId);
    }
    
    /**
     * Returns property with id=propertyId set in this cache or default instance if property is absent 
     * @param propertyId - id of desired property
     * @return  property set in cache or default instance if property is absent
     */
    private Property getPropertyOrDefault(int propertyId) {
    	// Returns null when neither this section nor SectionProperties.defaultSection sets the id.
    	// Only getGutter and getRtlGutter check for that before reading the value.
    	Property result = _props.getPropertyIfSet(propertyId);
    	if (result == null) result = SectionProperties.defaultSection.getPropertyIfSet(propertyId);
    	
    	return result;
    }

    /**
     * Return the number of columns
     */
    public int getColumnCount() {
        IntProperty p = (IntProperty)getPropertyOrDefault(312);
        return p.getValue();
    }

    /**
     * Return true if all the columns in this section should have same width.
     */
    public boolean isEvenlySpaced() {
        BooleanProperty p = (BooleanProperty)getPropertyOrDefault(318);
        return p.getValue();
    }

    /**
     * Return the default space between the columns.
     */
    public int getColumnSpacing() {
        IntProperty p = (IntProperty)getPropertyOrDefault(313);
        return p.getValue();
    }

    /**
     * Returns an array of length getColumnCount(), containing the width of each column.
     * If the columns are evenly spaced all widths are equal, else they are taken
     * from the ColumnsProperty object.
     */
    public int[] getColumnWidths() {
        // Computed once per source and kept until setSource. Evenly spaced example: content width
        // 9000, spacing 720 and 3 columns give (9000+720)/3-720 = 2520 each, and 3*2520+2*720 =
        // 9000. A column count of 0 would divide by zero.
        if (columnWidths == null) {
            int contentWidth = getContentWidth();
            int columnCount = getColumnCount();
            boolean equallySpaced = isEvenlySpaced();
            columnWidths = new int[columnCount];
            ColumnsProperty cp = null;
            if (!equallySpaced) {
                cp = (ColumnsProperty)getPropertyOrDefault(317);
                assert cp != null;
            }
            int defaultColumnSpace = getColumnSpacing();
            if (!equallySpaced && cp != null) {
                int width, gap;
                int columnsDefined = cp.size();
                int currentPos = 0;
                for (int i = 0; i < columnCount; i++) {
                	// Columns beyond those defined take the default spacing and share the
                	// remaining width.
                	if (i < columnsDefined) {
                		ColumnElement currentElement = cp.getColumn(i);
                		width = currentElement._width;
                		gap = currentElement._spaceBeforeFollowingColumn;
					} else {
						width = -1;
						gap = defaultColumnSpace;
					}
                	
                    assert (width != -1);
                    
                    // Example: content width 9000 and one defined column of 3000 with gap 600
                    // leave currentPos at 3600. The two remaining columns with gap 720 then get
                    // (9000-3600+720)/2-720 = 2340 each, which fills 9000 exactly.
                    if (width == -1) {
                        // so calculate width = average
                        width = (contentWidth - currentPos + gap) / (columnCount - i) - gap;
                    }
                    
                    columnWidths[i] = width;
                    
                    currentPos += gap + width;
                }
			} else {
				int w = (contentWidth + defaultColumnSpace) / columnCount - defaultColumnSpace;
				Arrays.fill(columnWidths, w);
			}
        }
        return columnWidths;
    }

    /**
     * Returns an array of length getColumnCount(), containing the position of the left
     * edge of each column relative to the left edge of the content box.
     * Each position is the sum of the widths and spacings of all previous columns.
     */
    public int[] getColumnPositions() {
        // Must follow the same width rules as getColumnWidths, so that positions and widths agree.
        // With 9000, 720 and 3 columns the positions are 0, 3240 and 6480.
        if (columnPositions == null) {
            int contentWidth = getContentWidth();
            int columnCount = getColumnCount();
            boolean equallySpaced = isEvenlySpaced();
            columnPositions = new int[columnCount];
            ColumnsProperty cp = null;
            if (!equallySpaced) {
                cp = (ColumnsProperty)getPropertyOrDefault(317);
                assert cp != null;
            }
            int defaultColumnSpace = getColumnSpacing();
            if (!equallySpaced && cp != null) {
                int width, gap;
                int columnsDefined = cp.size();
                int currentPos = 0;
                for (int i = 0; i < columnCount; i++) {
                	if (i < columnsDefined) {
                		ColumnElement currentElement = cp.getColumn(i);
                		width = currentElement._width;
                		gap = currentElement._spaceBeforeFollowingColumn;
					} else {
						width = -1;
						gap = defaultColumnSpace;
					}
                	
                    assert (width != -1);
                    
                    if (width == -1) {
                        // so calculate width = average
                        width = (contentWidth - currentPos + gap) / (columnCount - i) - gap;
                    }
                    
                    columnPositions[i] = currentPos;
                    
                    currentPos += gap + width;
                }
			} else {
				int w = (contentWidth + defaultColumnSpace) / columnCount - defaultColumnSpace;
				int currentPos = 0;
				for (int i = 0; i < columnCount; i++) {
					columnPositions[i] = currentPos;
					currentPos += w + defaultColumnSpace;
				}
			}
        }
        return columnPositions;
    }

    /**
     * Return the height of the content area of the page.
     */
    public int getContentHeight() {
        return getPageHeight() - getTopMargin() - getBottomMargin();
    }

    /**
     * Return the width of the content area of the page.
     */
    public int getContentWidth() {
        return getPageWidth() - getLeftMargin() - getRightMargin();
    }

    /**
     * Return section break type value for this section.
     */
    public int getSectionBreakType() {
        IntProperty p = (IntProperty)getPropertyOrDefault(300);
        return p.getValue();
    }

    /**
     * Return the header offset for given page in the section.
     */
    public int getHeaderOffset(int docPageNo, boolean firstInSection) {
        return resolveOffset(docPageNo, firstInSection, SectionProperties.headerIntIds);
    }

    /**
     * Return the footer offset for given page in the section.
     */
    public int getFooterOffset(int docPageNo, boolean firstInSection) {
        return resolveOffset(docPageNo, firstInSection, SectionProperties.footerIntIds);
    }

    /**
     * offsets[2] is used for the first page of a section when secTitlePg is set. offsets[1] is
     * used for odd page numbers when mirrorMarginsEnabled is true, and offsets[0] in every other
     * case.
     */
    private int resolveOffset(int docPageNo, boolean firstInSection, int[] offsets) {
        int result;
        BooleanProperty secTitlePg = (BooleanProperty)getPropertyOrDefault(325);
        if (firstInSection && secTitlePg._value)
            result = findInheritedValue(offsets[2]);
        else {
            boolean mirrorMarginsEnabled = false;
            ElementProperties docProps = model.getDocumentProperties();
            if (docProps != null)
                mirrorMarginsEnabled = docProps.getBooleanProperty(604, false);

            if (mirrorMarginsEnabled && (docPageNo & 1) == 1) // let's check if the pageNumber is odd
                result = findInheritedValue(offsets[1]);
            else
                result = findInheritedValue(offsets[0]);
        }
        return result;
    }

    /**
     * -1 means unset. This walks back one section at a time: step to the last position of the
     * previous section, take its properties, then its start. It stops when a section sets the id
     * or the start reaches 0, and returns -1 when no section sets it.
     */
    private int findInheritedValue(int propertyId) {
        int intValue;
        int sectionStart = startPosition;

        ElementProperties source = _props;
        do {
            intValue = source.getIntProperty(propertyId, -1);
            if (intValue != -1 || sectionStart <= 0)
                break;

            sectionStart--;
            source = _document.getElementProperties(sectionStart, ElementPropertiesType.sectionProperties);
            sectionStart = _document.getSectionStart(sectionStart, ElementPropertiesType.sectionProperties);
        } while (true);
        return intValue;
    }

    /**
     * Return the header distance value for this section.
     */
    public int getHeaderDistance() {
        IntProperty p = (IntProperty)getPropertyOrDefault(310);
        return p.getValue();
    }

    /**
     * Return the footer distance value for this section.
     */
    public int getFooterDistance() {
        IntProperty p = (IntProperty)getPropertyOrDefault(309);
        return p.getValue();
    }
   
    /**
     * Cached until setSource or clear. Unlike the gutter getters, it has no null check.
     */
    public int getSpacing() {
    	if ( !spacingLoaded ) {
    		spacingLoaded = true;
    		IntProperty p = (IntProperty)getPropertyOrDefault(328);
    		spacing = p.getValue();
    	}
    	
    	return spacing;
    }
    
    /**
     * A missing property yields 0.
     */
    public int getGutter() {
    	if (!gutterLoaded) {
    		gutterLoaded = true;
    		IntProperty p = (IntProperty) getPropertyOrDefault(326);
    		gutter = (p != null) ? p.getValue() : 0;
    	}
    	return gutter;
    }
    
    public int getRtlGutter() {
    	if (!rtlGutterLoaded) {
    		rtlGutterLoaded = true;
    		IntProperty p = (IntProperty) getPropertyOrDefault(327);
    		rtlGutter = (p != null) ? p.getValue() : 0;
    	}
    	return rtlGutter;
    }  
}
