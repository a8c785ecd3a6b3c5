package com.fenlerel.office.word.view.BoxMaster;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.pageView.ColumnBreakInfo;
import com.fenlerel.office.word.view.pageView.ColumnLayout;
import com.fenlerel.office.word.view.pageView.ColumnLayoutUtils;
import com.fenlerel.office.word.view.pageView.HeaderFooterBlock;
import com.fenlerel.office.word.view.pageView.PageGraphicRef;
import com.fenlerel.office.word.view.pageView.PageLayoutListener;
import com.fenlerel.office.word.view.pageView.PageLayoutModel;
import com.fenlerel.office.word.view.pageView.PageLine;
import com.fenlerel.office.word.view.pageView.RectMapper;
import com.fenlerel.office.word.view.pageView.WrapManager;
import com.fenlerel.office.word.view.render.CanvasRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the layout cursor in fields (page index, column slot, vertical offset and limits) that the
 * private methods read and move in turn, so they are not independent. resetLayoutState and
 * layoutFromPosition reset only part of this state at the start of a pass. The search fields and
 * keepLinesMode keep their last values between passes.
 */
public class ViewContext extends BoxLayout implements PageLayoutListener
{
    /**
     * Text length the current pass may lay out up to. The main loop stops at it, and objects and
     * floats are removed from a break position up to it.
     */
    protected int _documentLengthInTree;
    /**
     * Index of the current page row in _pages. The methods that move it also set currentColumns to
     * _pages.getRow of the new index.
     */
    int _pageIdx;
    /**
     * Page margins in twips. updatePageMargins raises topMargin and bottomMargin so they cover a
     * header or footer that reaches further than the section margin.
     */
    int leftMargin;
    int bottomMargin;
    int rightMargin;
    int topMargin;
    /**
     * Despite its name, holds the width in twips of the current section column. It is read from
     * the section's column widths on every loop turn of layout.
     */
    int lineHeight;
    /**
     * Passed to ParagraphLayouter. It is turned on once the pass has reached endPosition, and
     * endPosition is then widened to the document length.
     */
    protected boolean forceBreak;
    protected WrapManager pageRenderer;
    /**
     * Set when the first item of a pass already reaches endPosition with no relayout pending,
     * which ends the main loop after that item.
     */
    volatile boolean pageFull;
    /**
     * Pixels already used in the current column, measured from the column top. It is reset to 0
     * whenever a new column or page begins, and notes and floats placed in the column add to it.
     */
    int yOffset;
    int pageWidthPx;
    int pageHeightPx;
    /**
     * Column width in pixels, rounded up. It is also the width used for footnotes by layoutNote
     * and insertNote.
     */
    int lineHeightPx;
    /**
     * Pixel limit for yOffset in the current column. It is normally contentHeight minus
     * lineOffset, but the column-balancing search replaces it with trial heights.
     */
    int availableHeight;
    /**
     * Page height minus the top and bottom margins, in pixels rounded up. It is computed in
     * layoutFromPosition and is the limit used for a fresh page.
     */
    int contentHeight;
    /**
     * Pixel offset where the current run of text started on the page. resetLayoutState sets it to
     * -1, meaning unknown, and layout then derives it from the height of the column up to the
     * paragraph.
     */
    int startOffset;
    ColumnLayout currentColumns;
    /**
     * pageCount is how many pages a pass may add: 1, plus one when layoutFromPosition resumes at a
     * section start that lies on a later page. pagesAdded counts the pages created. The main loop
     * stops when they meet, unless a paragraph was split or balancing is running.
     */
    int pageCount;
    int pagesAdded;
    /**
     * columnNumber indexes the column slots of currentColumns. columnIndex is the section column
     * derived by ColumnLayoutUtils.countHiddenColumns. It indexes the section's column widths and
     * offsets and is compared with the section's column count.
     */
    int columnIndex;
    int columnNumber;
    /**
     * Text position where this pass may stop. It is widened to _documentLengthInTree once reached,
     * or when a moved paragraph has to be finished.
     */
    int endPosition;
    int startPosition;
    /**
     * Section content width in pixels, rounded up with +0.99. It is the layout width of header and
     * footer blocks and the single wrap space offered in note mode.
     */
    private int marginWidth;
    /**
     * Shared by layoutTable, layoutTableCell and layoutTableGrid to carry the table cursor and the
     * furthest positions reached. extendLastCell reads its lastLine.
     */
    private LayoutState layoutState = new LayoutState();
    /**
     * sectionProps holds the section before the current one, loaded at its start minus one.
     * pageProps is loaded at position 0 in attach, and createNoteLabel moves it to a position with
     * seek.
     */
    protected SectionPropertiesCache sectionProps = new SectionPropertiesCache();
    protected SectionPropertiesCache pageProps = new SectionPropertiesCache();
    /**
     * Paragraph properties at the paragraph being laid out. loadParagraph also supplies that
     * paragraph's start and end positions.
     */
    protected ParagraphPropertiesResolver documentProps = new ParagraphPropertiesResolver();
    protected RectMapper rectMapper = new RectMapper();
    /**
     * Chain of iterators from the outer table down to the current cell's contents, handed to
     * ParagraphLayouter.layoutWithBoxes. layoutTable clears it after each table.
     */
    List<LayoutIterator> boxStack = new ArrayList<>();
    /**
     * State of the balancing search. splitLow and splitHigh bound the trial column height,
     * splitHeightSaved keeps the height that last fit, and splitCount counts the trials.
     */
    int splitCount = 0;
    int splitLow = 0;
    int splitHigh = 0;
    int splitHeightSaved = 0;
    /**
     * Raised by breakLineAt or layoutTableCell when text overflows during balancing. The main loop
     * and the table methods then abandon the trial.
     */
    boolean pageFinished = false;
    /**
     * Despite its name, it is true while the column-balancing search runs. breakLineAt then
     * reports overflow through pageFinished instead of starting a new page.
     */
    boolean keepLinesMode = false;
    /**
     * Furthest page and column reached by the last table row. At document end this keeps the pages
     * that table cells reached when trailing pages are truncated.
     */
    int savedPage = 0;
    int savedColumn = 0;
    /**
     * Horizontal pixel offset of the current table cell. It is added when graphics and wrap
     * queries are mapped to page coordinates.
     */
    int xOffset = 0;
    /**
     * Vertical pixel offset of the current line inside the page content area, lineOffset plus
     * yOffset for body text. Graphic placement and wrap queries are measured from it.
     */
    int endOffset = 0;
    /**
     * Left indent reported by the last wrap query when a wrapped object pushes text right.
     * addGraphic uses it to narrow the line bounds given to RectMapper.
     */
    int indent = 0;
    /**
     * Pixel offset on the page where the current section's text begins in this column. It comes
     * from computeColumnOffset and is reset to 0 on a new page.
     */
    int lineOffset = 0;
    protected boolean inTable = false;
    protected ArrayList<GraphicElement> anchoredImages = new ArrayList<>();
    /**
     * Single layout used for header, footer and note sub-documents. Its listener is this object
     * only while a header or footer is being built, so graphic and wrap callbacks then arrive in
     * note mode.
     */
    WebLayoutWrapper noteLayout = new WebLayoutWrapper();
    /**
     * 0 while body text is laid out, 1 while a header is built and 2 while a footer is built.
     * addGraphic and getWrapSpaces branch on it.
     */
    private int noteMode = 0;
    /**
     * Floating graphics met while a header (left list) or footer (right list) is built. addGraphic
     * fills them in note mode, and layoutFromPosition hands them to the block and empties them.
     */
    private ArrayList<PlacedGraphic> floatsLeft = new ArrayList<>();
    private ArrayList<PlacedGraphic> floatsRight = new ArrayList<>();
    /**
     * Set by extendLastCell when a note makes a table row grow. The table loops then add
     * noteSpacing to the cursor and lay out the row again.
     */
    boolean noteSplit = false;
    int noteSpacing = 0;
    /**
     * End position of a paragraph with property 223 that was moved to start its column. It is
     * cleared once layout ends one past it, and while it is nonzero no other paragraph is moved.
     */
    int keepLinesPending = 0;
    protected ArrayList<BoxRect> pendingBoxes = new ArrayList<>();
    /**
     * Page rows, each a ColumnLayout whose columns store a start text position and a cumulative
     * height. It also holds notes, header and footer blocks, and the saved balance breaks in
     * breakInfo.
     */
    protected PageLayoutModel _pages;
    protected ParagraphLayouter paragraphLayouter;

    /**
     * Creates the paragraph layouter with this context and the inherited cellResolver. The wrap
     * manager is still missing until attach runs.
     */
    public ViewContext(PageLayoutModel pages) {
        _pages = pages;
        paragraphLayouter = new ParagraphLayouter(this, true, cellResolver);
        paragraphLayouter.setLayoutFlags(true, false);
    }

    /**
     * Resets the page budget, startOffset and the property caches for a new pass. It reports
     * whether host, both documents and units are present, and layout returns an empty range when
     * it reports false.
     */
    private boolean resetLayoutState() {
        this.pageCount = 1;
        this.pagesAdded = 0;
        this.startOffset = -1;
        this.tableProps.clear();
        this.sectionProps.clear();
        this.documentProps.clear();
        this.rectMapper.setUnits(units);
        return host != null && _document != null && _wordDocument != null && units != null;
    }

    /**
     * Detaches the shared note layout from this listener at the end of a pass, so later note
     * layouts do not call back into this context.
     */
    private void endLayoutPass() {
        this.noteLayout.setPageLayoutListener(null);
    }

    /**
     * Lays out from offset, or from a boundary found near end, and returns the text range it
     * touched as BlockLayout(minStart, maxEnd - minStart). Each loop turn loads the section at
     * position, lays out one table range or one paragraph, moves the page cursor and handles a
     * section end. The position can move backward when a moved paragraph or a balancing trial
     * restarts. Every restart uses continue, which goes straight to the loop condition and leaves
     * firstPass unchanged.
     */
    @Override
    public BlockLayout layout(int offset, int end, int stopPosition, int pageNumber, int documentLength, boolean forceBreak, boolean needsRelayout) {
        this.paragraphLayouter.reset();
        this.documentProps.clear();
        this.documentProps.loadParagraph(_wordDocument, _document, end);
        this.invalidate();
        // When adjustOffset returns a value different from end, both end and the layout start
        // become that value. Otherwise layout starts at the caller's offset and end stays.
        int rangeStart = adjustOffset(end, this.documentProps.getRangeStart(), hostRef.get().getDocumentBox(), 0);
        if (end != rangeStart) {
            end = rangeStart;
        } else {
            rangeStart = offset;
        }
        this.needsRelayout = needsRelayout;
        this._documentLengthInTree = documentLength;
        this.endPosition = stopPosition;
        this.startPosition = rangeStart;
        // With a missing host, document or units nothing is laid out, and an empty range at
        // rangeStart is returned.
        if (this.resetLayoutState()) {
            this.forceBreak = forceBreak;
            if (DebugFlags.DEBUG) {}
            this.pageFull = false;
            this.savedColumn = 0;
            this.savedPage = 0;
            // layoutFromPosition restores the page, column and offset for rangeStart. If an
            // in-front object on that page is anchored later in the paragraph but before
            // rangeStart, it returns the earlier anchor. The restore is then repeated from there
            // so the object's anchor is laid out again.
            int position = this.layoutFromPosition(rangeStart);
            if (position < rangeStart) {
                this.layoutFromPosition(position);
                end = position;
            } else {
                position = rangeStart;
            }
            boolean firstPass = true;
            int maxEnd = -1;
            int minStart = Integer.MAX_VALUE;
            boolean paragraphBroken = false;
            do {
                this.loadSectionProperties(position);
                // At a section start, the break into this section is applied first, except at
                // position 0. The metrics gutter is set only when the section's spacing value is
                // 1, from the gutter divided by 4096 with negatives clamped to 0. Example: a
                // gutter of 8192 gives pointsToPixels(2.0).
                if (position == this.tableProps.getStartPosition()) {
                    if (position != 0) {
                        this.updateColumnForPage(position);
                    }
                    if (this.tableProps.getSpacing() == 1) {
                        units.getMetrics().setGutter((int) units.pointsToPixels(Math.max(this.tableProps.getGutter() / 4096.0F, 0.0F)));
                    } else {
                        units.getMetrics().setGutter(0);
                    }
                }
                this.lineHeight = this.tableProps.getColumnWidths()[this.columnIndex];
                // Rounds up to whole pixels. Example: 100.2 px becomes 101, while exactly 100.0
                // stays 100 because 100.999 truncates to 100.
                this.lineHeightPx = (int) (units.twipsToPixels(this.lineHeight) + 0.999);
                // During balancing, availableHeight holds the trial height and must not be reset
                // here.
                if (!this.keepLinesMode) {
                    this.availableHeight = this.contentHeight - this.lineOffset;
                }
                assert this.availableHeight > 0;
                // A position inside a table is laid out one table range at a time. layoutTable
                // leaves the cursor after the last row it handled.
                if (_document.getTableDepth(position) > 0) {
                    if (DebugFlags.DEBUG) {}
                    BlockLayout tableRange = this.layoutTable(position);
                    this.boxStack.clear();
                    minStart = Math.min(minStart, tableRange.getStart());
                    position = Math.max(maxEnd, tableRange.getEnd());
                    // If the first item reaches endPosition with no relayout pending, the pass
                    // stops after it. When relayout is pending, layout goes on with forceBreak up
                    // to the document end.
                    if (tableRange.getEnd() >= this.endPosition) {
                        if (!this.needsRelayout && firstPass && !this.keepLinesMode) {
                            this.pageFull = true;
                        }
                        if (!this.pageFull && this.needsRelayout) {
                            this.forceBreak = true;
                            this.endPosition = this._documentLengthInTree;
                        }
                    }
                    maxEnd = position;
                } else {
                    this.documentProps.loadParagraph(_wordDocument, _document, position);
                    // The position moves back to the start of its paragraph, so each paragraph is
                    // laid out from its first character.
                    position = this.documentProps.getRangeStart();
                    // The non-short-circuit & still makes keepLines false for a paragraph at
                    // position 0.
                    boolean keepLines = ((BooleanProperty) this.documentProps.getProperty(223)).getValue() & position > 0;
                    // When property 224 is set on the paragraph at the resume point and the column
                    // already has content, a new page starts before the paragraph is laid out.
                    if (((BooleanProperty) this.documentProps.getProperty(224)).getValue() && position == end && this.yOffset != 0) {
                        if (DebugFlags.DEBUG) {}
                        this.startNewPage(position);
                    }
                    // endOffset is where this paragraph's first line sits in the page content
                    // area. startOffset marks where the laid-out run began. When resuming
                    // mid-column it is the measured height from the column start to the paragraph,
                    // plus lineOffset.
                    this.endOffset = this.lineOffset + this.yOffset;
                    if (position == end) {
                        this.startOffset = this.endOffset;
                    } else if (this.startOffset == -1) {
                        int columnStart = this.currentColumns.getColumnStart(this.columnNumber);
                        if (position <= columnStart) {
                            this.startOffset = this.lineOffset;
                        } else {
                            this.startOffset = host.getRangeHeight(columnStart, position) + this.lineOffset;
                        }
                    }
                    // The paragraph receives availableHeight minus yOffset as its remaining room.
                    // The last argument is true only when the run starts at the very top of the
                    // content area.
                    this.paragraphLayouter.layoutWithLimit(host, position, end, this.endPosition, this.lineHeightPx, units, this.availableHeight - this.yOffset, this.forceBreak, this.tableProps, this.startOffset + this.endOffset == 0);
                    paragraphBroken = this.paragraphLayouter.paragraphBroken;
                    this.needsRelayout |= this.paragraphLayouter.layoutChanged;
                    // pageFull requires that this is the first item, no relayout is pending or was
                    // caused, the layouter reached endPosition, height was used, and the paragraph
                    // was not split.
                    if (!this.needsRelayout && firstPass && this.paragraphLayouter.layoutEnd >= this.endPosition && !this.keepLinesMode && this.paragraphLayouter.usedHeight != 0 && !this.paragraphLayouter.paragraphBroken) {
                        this.pageFull = true;
                    }
                    // A paragraph with property 223 whose layout changed and which starts a column
                    // is laid out again from the start of the previous column, or from the
                    // previous page's first column when it is in column 0. keepLinesPending stops
                    // this from repeating for the same paragraph. Example: in column slot 2,
                    // layout restarts at the start of slot 1.
                    if (keepLines && this.paragraphLayouter.layoutChanged && this.keepLinesPending == 0 && this.currentColumns.getColumnStart(this.columnNumber) == position) {
                        if (this.endPosition <= this.paragraphLayouter.layoutEnd) {
                            this.forceBreak = true;
                        }
                        this.keepLinesPending = this.documentProps.getRangeEnd();
                        maxEnd = 0;
                        if (this.columnNumber > 0) {
                            maxEnd = this.currentColumns.getColumnStart(this.columnNumber - 1);
                        } else if (this._pageIdx > 0) {
                            maxEnd = this._pages.getRow(this._pageIdx - 1).getColumnStart(0);
                        }
                        this.endPosition = Math.max(this.endPosition, this.documentProps.getRangeEnd());
                        this.layoutFromPosition(maxEnd);
                        end = maxEnd;
                        position = maxEnd;
                        continue;
                    }
                    // Once the layouter ends one past the pending paragraph's end, that paragraph
                    // is finished and another move is allowed.
                    if (this.paragraphLayouter.layoutEnd == this.keepLinesPending + 1) {
                        this.keepLinesPending = 0;
                    }
                    minStart = Math.min(minStart, this.paragraphLayouter.lastPosition);
                    maxEnd = Math.max(maxEnd, this.paragraphLayouter.layoutEnd);
                    // Once endPosition is passed, the rest of the document is laid out with forced
                    // breaks.
                    if (this.endPosition <= maxEnd) {
                        this.forceBreak = true;
                        this.endPosition = this._documentLengthInTree;
                    }
                    if (this.paragraphLayouter.pendingSpecialChar == '\ue000') {
                        if (DebugFlags.DEBUG) {}
                        this.fillRemainingColumns();
                        if (maxEnd < this._documentLengthInTree) {
                            this.startNewPage(maxEnd);
                            this.paragraphLayouter.usedHeight = 0;
                        }
                    } else if (this.paragraphLayouter.pendingSpecialChar == '\ue001') {
                        if (DebugFlags.DEBUG) {}
                        this.yOffset = this.availableHeight;
                    } else if (this.paragraphLayouter.paragraphBroken) {
                        int startPage = this._pages.findRowForStart(position);
                        if (keepLines && !this.keepLinesMode && startPage >= this._pageIdx && this.currentColumns.getColumnStart(this.columnNumber) != position) {
                            logDebug("Paragraph with KeepLines moved: page-" + this._pageIdx + " ps-" + position);
                            boolean floatsRemoved = this.currentColumns.removeObjectsAt(position, this._documentLengthInTree);
                            this.currentColumns.removeFloatsInRange(position, this._documentLengthInTree);
                            this._pages.removeFloatsInRange(position, this._documentLengthInTree);
                            this.breakLineAt(position);
                            this.paragraphLayouter.paragraphBroken = false;
                            if (floatsRemoved) {
                                end = position;
                                maxEnd = position;
                                continue;
                            }
                        }
                    }
                    this.yOffset += this.paragraphLayouter.usedHeight;
                    // A full column or a split paragraph breaks at maxEnd, but only while maxEnd
                    // is before the last text index. The next column or page then starts at
                    // lineOffset.
                    if ((this.yOffset >= this.availableHeight || this.paragraphLayouter.paragraphBroken) && maxEnd <= _document.getTextLength() - 1) {
                        this.breakLineAt(maxEnd);
                        this.startOffset = this.lineOffset;
                    }
                    position = maxEnd;
                    end = maxEnd;
                }
                // A balancing trial overflowed. narrowSearchRange raises the lower bound, and
                // layout restarts at the section start or the page's first column start, whichever
                // is later.
                if (this.pageFinished) {
                    maxEnd = Math.max(this.tableProps.getStartPosition(), this.currentColumns.getColumnStart(0));
                    this.narrowSearchRange(maxEnd, true);
                    end = maxEnd;
                    position = maxEnd;
                }
                // maxEnd one past the section end means the section is complete.
                if (maxEnd == this.tableProps.getEndPosition() + 1) {
                    // At document end, advanceColumns places the model's block floats after the
                    // text.
                    if (maxEnd == this._documentLengthInTree) {
                        this.advanceColumns();
                    }
                    // The break type comes from the section at maxEnd, the next one. Footnotes
                    // counted between the page or section start and the section end, or floats in
                    // the current columns, force the handling used for type 0.
                    SectionPropertiesCache props = new SectionPropertiesCache();
                    props.load(_wordDocument, _document, maxEnd);
                    int breakType = props.getSectionBreakType();
                    int sectionStart = this.tableProps.getStartPosition();
                    int sectionEnd = this.tableProps.getEndPosition();
                    if (DebugFlags.DEBUG) {}
                    int pageStart = Math.max(sectionStart, this.currentColumns.getColumnStart(0));
                    if (this._pages.countFloatsInRange(pageStart, sectionEnd, false) > 0 || this.currentColumns.hasFloatInRange(pageStart, sectionEnd)) {
                        breakType = 0;
                    }
                    if (breakType != 0 && breakType != 3 && breakType != 4) {
                        if (breakType == 2 || breakType == 1) {
                            boolean fits = this._pages.breakInfo.fitsAt(this.tableProps.getStartPosition(), this.yOffset);
                            if (!(maxEnd - 2 > 0 && _document.getTextRange(maxEnd - 2, 1).charAt(0) == '\ue000')) {
                                // Balancing runs for multi-column sections when relayout is
                                // pending, when the saved break no longer fits at this yOffset, or
                                // when a search is already running.
                                if (this.tableProps.getColumnCount() > 1 && (this.needsRelayout || !fits || this.keepLinesMode)) {
                                    // Balance the columns of a continuous section by searching for the fitting height.
                                    if (!this.keepLinesMode) {
                                        // A new search spans from lineOffset to twice
                                        // availableHeight above it. Example: lineOffset 0 and
                                        // availableHeight 1000 give bounds 0 and 2000.
                                        this.splitCount = 0;
                                        this.splitLow = this.lineOffset;
                                        this.splitHigh = this.splitLow + this.availableHeight * 2;
                                    }
                                    boolean canFit = this.canFitMore(maxEnd);
                                    ColumnBreakInfo columnBreak = this._pages.breakInfo.getBreak(this.tableProps.getStartPosition());
                                    // If a saved balance break for this section lies on an earlier
                                    // page, the pages after it are discarded and layout restarts
                                    // there with a fresh search. pagesAdded drops by the number of
                                    // pages removed.
                                    if (!this.keepLinesMode && canFit && columnBreak != null && columnBreak.pageIndex < this._pageIdx) {
                                        this.pagesAdded -= Math.abs(this._pageIdx - columnBreak.pageIndex);
                                        this._pageIdx = columnBreak.pageIndex;
                                        this.currentColumns = this._pages.getRow(this._pageIdx);
                                        this._pages.truncateRows(columnBreak.pageIndex);
                                        this._pages.breakInfo.removeBreak(this.tableProps.getStartPosition());
                                        end = Math.max(this.tableProps.getStartPosition(), this.currentColumns.getColumnStart(0));
                                        this.columnNumber = this.currentColumns.findColumnForStart(end);
                                        this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, this.columnNumber, this.tableProps);
                                        this.yOffset = 0;
                                        this.lineOffset = this.computeColumnOffset(this.currentColumns, end, this.columnNumber);
                                        position = end;
                                        maxEnd = end;
                                        continue;
                                    }
                                    // When canFit is false the search ends. The remaining columns
                                    // are filled, and saveBreak records the section start, yOffset
                                    // and page so that later passes can test the break with
                                    // fitsAt.
                                    this.keepLinesMode = canFit;
                                    if (this.keepLinesMode) {
                                        maxEnd = Math.max(this.tableProps.getStartPosition(), this.currentColumns.getColumnStart(0));
                                        this.narrowSearchRange(maxEnd, false);
                                        end = maxEnd;
                                        position = maxEnd;
                                    } else {
                                        this.fillRemainingColumns();
                                        this._pages.breakInfo.saveBreak(this.tableProps.getStartPosition(), this.yOffset, this._pageIdx);
                                        if (DebugFlags.DEBUG) {}
                                    }
                                } else {
                                    this.fillRemainingColumns();
                                }
                            }
                        }
                    } else {
                        this.fillRemainingColumns();
                    }
                }
                firstPass = false;
            } while (!this.pageFull && maxEnd < this._documentLengthInTree && (this.pagesAdded < this.pageCount || paragraphBroken || this.keepLinesMode));
            // At document end, pages and columns after the furthest position are removed. That
            // position is the current one or the one a table reached, whichever is later.
            if (maxEnd == this._documentLengthInTree) {
                IntRef breakPage = new IntRef(this._pageIdx);
                IntRef breakColumn = new IntRef(this.columnNumber);
                maxPosition(breakPage, breakColumn, this.savedPage, this.savedColumn);
                if (DebugFlags.DEBUG) {}
                this._pages.getRow(breakPage._value).truncateColumns(breakColumn._value);
                this._pages.truncateRows(breakPage._value);
            } else if (this.needsRelayout) {
                if (this._pageIdx + 1 < this._pages.getRowCount() && this._pages.getRow(this._pageIdx + 1).startPos <= maxEnd) {
                    this._pages.truncateRows(this._pageIdx);
                }
                if (this.columnNumber + 1 < this.currentColumns.getColumnCount() && this.currentColumns.getColumnStart(this.columnNumber + 1) <= maxEnd) {
                    this.currentColumns.truncateColumns(this.columnNumber);
                }
            }
            if (DebugFlags.DEBUG) {}
            this.endLayoutPass();
            return new BlockLayout(minStart, maxEnd - minStart);
        }
        return new BlockLayout(rangeStart, 0);
    }

    /**
     * Places the model's block floats after the document text. The current column's regular
     * floats, plus a 150-twip gap, are first added to yOffset, and flagged floats are cleared on
     * every page. Each block float then goes into the current column if it fits, otherwise into
     * the next section column or onto a new page.
     */
    protected void advanceColumns() {
        this.currentColumns.getColumnStart(this.columnNumber);
        this.currentColumns.getColumnEnd(this.columnNumber);
        int columnFloatsHeight = ColumnLayout.sumFloatHeights(this.currentColumns.getRegularFloatRow(this.columnNumber));
        // Example: regular floats totalling 300 px add 300 plus the pixel value of 150 twips. With
        // no floats nothing is added.
        this.yOffset = (columnFloatsHeight != 0 ? (int) (columnFloatsHeight + units.twipsToPixels(150)) : columnFloatsHeight) + this.yOffset;
        int rowCount = this._pages.getRowCount();
        for (int pageIdx = 0; pageIdx < rowCount; pageIdx++) {
            this._pages.getRow(pageIdx).clearFlaggedFloats();
        }
        for (PageLine floatLine : this._pages.getBlockFloats()) {
            this.layoutNote(floatLine, this.lineHeightPx);
            int floatHeight = floatLine.getHeight();
            if (this.availableHeight - this.yOffset > floatHeight) {
                // Only the first float in the column's flagged row gets the extra 150-twip gap.
                if (this.currentColumns.getFlaggedFloatRow(this.columnNumber) == null || this.currentColumns.getFlaggedFloatRow(this.columnNumber).size() == 0) {
                    floatHeight = (int) (floatHeight + units.twipsToPixels(150));
                }
                this.currentColumns.addFloat(floatLine, this.columnNumber);
                this.yOffset += floatHeight;
                continue;
            }
            // When the float does not fit, a further section column is appended if one remains.
            // Otherwise a new, empty page row is added with startPos and endPos of -1.
            if (this.columnIndex < this.tableProps.getColumnCount() - 1) {
                this.currentColumns.appendColumn(-1, -1);
                this.columnNumber++;
                this.columnIndex++;
                this.yOffset = 0;
                this.currentColumns.addFloat(floatLine, this.columnNumber);
            } else {
                this.yOffset = 0;
                this.columnIndex = 0;
                this.columnNumber = 0;
                this.currentColumns = new ColumnLayout();
                this._pages.addRow(this.currentColumns);
                this._pageIdx++;
                this.currentColumns.startPos = -1;
                this.currentColumns.endPos = -1;
                this.currentColumns.addFloat(floatLine, this.columnNumber);
            }
            // Example: availableHeight 900 and a float of 800 give 950. The float is cut to 900,
            // and yOffset grows by 950.
            floatHeight += 150;
            if (this.availableHeight < floatHeight) {
                floatLine.setHeight(this.availableHeight);
            }
            this.yOffset += floatHeight;
        }
    }

    @Override
    public boolean isLayoutValid() {
        return true;
    }

    /**
     * Decides whether the balancing search should try a smaller height. This needs the bounds to
     * be more than 10 px apart, and the text must either end before the last section column or
     * leave more than 2% of contentHeight free in it. Example: contentHeight 1000, availableHeight
     * 600 and 570 px used in the last column leave 30 > 20, so the result is true.
     */
    private boolean canFitMore(int maxOffset) {
        boolean canFit = true;
        if (this.splitLow < this.splitHigh && this.splitHigh - this.splitLow > 10) {
            if (this.columnIndex < this.tableProps.getColumnCount() - 1) {
                return canFit;
            }
            int usedHeight = host.getRangeHeight(this.currentColumns.getColumnStart(this.columnNumber), maxOffset);
            if (this.availableHeight - usedHeight > this.contentHeight * 2 / 100) {
                return canFit;
            }
        }
        return false;
    }

    /**
     * Moves one search bound to the midpoint, sets availableHeight to the new midpoint minus
     * lineOffset, and puts the cursor at the top of the column holding startOffset. true follows
     * an overflow and raises the lower bound. false follows a fit, saves the height and lowers the
     * upper bound. Example: bounds 0 and 2000 with height 1000; a fit gives high 1000 and height
     * 500, then an overflow gives low 500 and height 750.
     */
    private void narrowSearchRange(int startOffset, boolean includeObjectHeights) {
        if (includeObjectHeights) {
            this.pageFinished = false;
            this.splitLow = (this.splitLow + this.splitHigh) / 2;
            if (this.splitLow < this.splitHigh && this.splitHigh - this.splitLow >= 10) {
                this.availableHeight = (this.splitLow + this.splitHigh) / 2 - this.lineOffset;
            } else {
                // Once the bounds are under 10 px apart, the height saved at the last fit is
                // restored.
                this.availableHeight = this.splitHeightSaved;
            }
        } else {
            this.splitHeightSaved = this.availableHeight;
            this.splitHigh = (this.splitHigh + this.splitLow) / 2;
            this.availableHeight = (this.splitHigh + this.splitLow) / 2 - this.lineOffset;
        }
        assert this.availableHeight > 0;
        this.splitCount++;
        this.columnNumber = this.currentColumns.findColumnForStart(startOffset);
        this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, this.columnNumber, this.tableProps);
        this.yOffset = 0;
    }

    /**
     * Applies the break into the section starting at sectionStart and removes that section's saved
     * balance break. Types 1 and 2 start a new column when the section is not already at a column
     * start and either section has several columns. Types 0, 3 and 4, or footnotes and floats on
     * the page, truncate the page's columns and start a new page, unless the page already begins
     * at sectionStart.
     */
    private void updateColumnForPage(int sectionStart) {
        this._pages.breakInfo.removeBreak(sectionStart);
        int breakType = this.tableProps.getSectionBreakType();
        if (sectionStart != 0) {
            int pageStart = Math.max(this.sectionProps.getStartPosition(), this.currentColumns.getColumnStart(0));
            int sectionEnd = this.sectionProps.getEndPosition();
            if (this._pages.countFloatsInRange(pageStart, sectionEnd, false) > 0 || this.currentColumns.hasFloatInRange(pageStart, sectionEnd)) {
                breakType = 0;
            }
        }
        if (breakType != 0 && breakType != 3 && breakType != 4) {
            if ((breakType == 1 || breakType == 2) && this.currentColumns.getColumnStart(this.columnNumber) != sectionStart && (this.tableProps.getColumnCount() != 1 || this.sectionProps.getColumnCount() != 1)) {
                this.insertColumnBreak(sectionStart);
                this.columnIndex = 0;
                this.lineOffset = this.computeColumnOffset(this.currentColumns, this.tableProps.getStartPosition(), this.columnNumber);
            }
        } else if (this.currentColumns.getColumnStart(0) != sectionStart) {
            this.currentColumns.truncateColumns(this.columnNumber);
            this.startNewPage(sectionStart);
            this.lineOffset = 0;
        }
    }

    /**
     * Restores the cursor for resuming at idx from the recorded pages and prepares the page. This
     * covers header and footer blocks, margins, contentHeight, space used by existing notes,
     * lineOffset and the wrap objects already on the page. It returns idx, or an earlier anchor of
     * an in-front object that has to be laid out again.
     */
    private int layoutFromPosition(int idx) {
        int objectIdx = 0;
        this.loadSectionProperties(idx);
        boolean afterPageBreak = idx - 2 > 0 && _document.getTextRange(idx - 2, 1).charAt(0) == '\ue000';
        if (idx != 0 && idx == this.tableProps.getStartPosition() && !afterPageBreak) {
            int oldIdx = this._pages.findRowForStart(idx);
            this._pageIdx = this._pages.findRowForStart(idx - 1);
            if (oldIdx != this._pageIdx) {
                this.pageCount++;
            }
            this.currentColumns = this._pages.getRow(this._pageIdx);
            this.columnNumber = this.currentColumns.findColumnForStart(idx - 1);
            this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, this.columnNumber, this.pageProps);
            while (this.columnNumber + 1 < this.currentColumns.getColumnCount() && this.currentColumns.getColumnStart(this.columnNumber + 1) == -1) {
                this.columnIndex++;
                this.columnNumber++;
            }
            this.yOffset = 0;
        } else if (_document.getTableDepth(idx) > 0) {
            LayoutIterator tableIter = host._documentBox.iteratorAt(idx);
            TableGrid2 table = (TableGrid2) tableIter.current();
            int tableStart = tableIter.getTextOffset();
            TableGrid2.CellIterator cellIter = (TableGrid2.CellIterator) table.iteratorAt(idx - tableStart);
            IntRef rowIdx = new IntRef();
            table.getRowRange(cellIter, rowIdx, new IntRef());
            int rowPos = table.cellIterator(rowIdx._value).getTextOffset() + tableStart;
            int rowStartOffset = host.getRangeHeight(0, rowPos);
            this._pageIdx = this._pages.findRowForEnd(rowStartOffset);
            this.currentColumns = this._pages.getRow(this._pageIdx);
            this.columnNumber = this.currentColumns.findColumnForEnd(rowStartOffset);
            this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, this.columnNumber, this.pageProps);
            this.yOffset = this.columnEndOffset(this.currentColumns, rowPos, this.columnNumber, this.tableProps.getStartPosition());
        } else {
            this._pageIdx = this._pages.findRowForStart(idx);
            this.currentColumns = this._pages.getRow(this._pageIdx);
            this.columnNumber = this.currentColumns.findColumnForStart(idx);
            this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, this.columnNumber, this.pageProps);
            this.yOffset = this.columnEndOffset(this.currentColumns, idx, this.columnNumber, this.tableProps.getStartPosition());
        }
        boolean afterStart = ColumnLayoutUtils.isAfterStart(this.tableProps, this.currentColumns);
        this.floatsLeft.clear();
        this.floatsRight.clear();
        // Header and footer indices are chosen per page, and afterStart tells the section data
        // whether the page comes after the section's first page.
        int headerPageIdx = this.tableProps.getHeaderIndex(this._pageIdx, afterStart);
        int footerPageIdx = this.tableProps.getFooterIndex(this._pageIdx, afterStart);
        this.marginWidth = (int) (units.twipsToPixels(this.tableProps.getContentWidth()) + 0.99F);
        HeaderFooterBlock headerPage = this.getHeaderPage(headerPageIdx);
        HeaderFooterBlock footerPage = this.getFooterPage(footerPageIdx);
        if (headerPage != null) {
            // Header height is capped at 40% of the page height, and the header distance is
            // dropped when distance plus the uncapped height exceeds that cap. Example: page 1000
            // px gives a cap of 400; a header of 350 with distance 60 makes 410, so the offset is
            // 0 and the height 350.
            int maxHeight = (int) (units.twipsToPixels(this.tableProps.getPageHeight()) * 0.4 + 0.999);
            int headerDistance = (int) (units.twipsToPixels(this.tableProps.getHeaderDistance()) + 0.999);
            int headerPageHeight = headerPage.getHost().getContentHeight();
            int headerHeight = headerPageHeight <= maxHeight ? headerPageHeight : maxHeight;
            headerPage.setOffset(headerDistance + headerPageHeight > maxHeight ? 0 : headerDistance);
            headerPage.setHeight(headerHeight);
        }
        if (footerPage != null) {
            int maxHeight = (int) (units.twipsToPixels(this.tableProps.getPageHeight()) * 0.4 + 0.999);
            int footerDistance = (int) (units.twipsToPixels(this.tableProps.getFooterDistance()) + 0.999);
            int footerPageHeight = footerPage.getHost().getContentHeight();
            int footerHeight = footerPageHeight <= maxHeight ? footerPageHeight : maxHeight;
            footerPage.setOffset(footerDistance + footerPageHeight > maxHeight ? 0 : footerDistance);
            footerPage.setHeight(footerHeight);
        }
        this.updatePageMargins(headerPage, footerPage);
        // Example: a page of 15840 twips with top and bottom margins of 1440 each leaves
        // twipsToPixels(12960), rounded up.
        this.contentHeight = (int) (units.twipsToPixels(this.tableProps.getPageHeight() - this.topMargin - this.bottomMargin) + 0.999);
        assert this.contentHeight > 0;
        // Notes already placed in this column take space: a 150-twip gap, plus the height of each
        // float anchored at or before idx for which host.isDetached returns true.
        ArrayList<PageLine> floatRow = this.currentColumns.getRegularFloatRow(this.columnNumber);
        if (floatRow != null) {
            this.yOffset = (int) (this.yOffset + units.twipsToPixels(150));
            for (PageLine floatLine : floatRow) {
                if (floatLine.getPosition() <= idx && host.isDetached(floatLine.getPosition(), 1)) {
                    this.yOffset = floatLine.getHeight() + this.yOffset;
                }
            }
        }
        // floatsLeft and floatsRight hold only graphics from header or footer blocks created
        // during this call, because both lists were emptied before the blocks were fetched.
        if (this.floatsLeft.size() > 0) {
            assert headerPage != null;
            headerPage.setFloats(this.convertFloats(this.floatsLeft));
        }
        if (this.floatsRight.size() > 0) {
            assert footerPage != null;
            int size = this.floatsRight.size();
            int footerDrawHeight = footerPage.getOffset() + footerPage.getHeight();
            for (int i = 0; i < size; i++) {
                // Footer graphics are shifted down by pageHeightPx minus the footer's offset plus
                // height. Example: page 1100 px, offset 40 and height 60 add 1000.
                this.floatsRight.get(i).bottomEdge += this.pageHeightPx - footerDrawHeight;
                this.floatsRight.get(i).rightEdge += this.pageHeightPx - footerDrawHeight;
            }
            footerPage.setFloats(this.convertFloats(this.floatsRight));
        }
        this.floatsLeft.clear();
        this.floatsRight.clear();
        // lineOffset is nonzero only when the section begins after the page's first column start.
        if (this.tableProps.getStartPosition() > this.currentColumns.getColumnStart(0)) {
            this.lineOffset = this.computeColumnOffset(this.currentColumns, this.tableProps.getStartPosition(), this.currentColumns.findColumnForStart(this.tableProps.getStartPosition()));
        } else {
            this.lineOffset = 0;
        }
        this.pageRenderer.setPageSize(this.pageWidthPx, this.pageHeightPx);
        this.pendingBoxes.clear();
        // Objects from the header, footer and page anchored before the current paragraph are added
        // to the wrap manager again, so text laid out from here wraps around them. A page object
        // anchored at or after the paragraph start instead lowers idx to its anchor when that is
        // earlier.
        ArrayList<PageGraphicRef> inFrontImages = this.currentColumns.getInFrontObjects();
        if (headerPage != null && headerPage.getInFrontObjects() != null) {
            ArrayList<PageGraphicRef> headerInFrontImages = headerPage.getInFrontObjects();
            if (headerInFrontImages != null) {
                for (PageGraphicRef gr : headerInFrontImages) {
                    this.drawBox(gr);
                }
            }
        }
        if (footerPage != null && footerPage.getInFrontObjects() != null) {
            ArrayList<PageGraphicRef> footerInFrontImages = footerPage.getInFrontObjects();
            if (footerInFrontImages != null) {
                for (PageGraphicRef gr : footerInFrontImages) {
                    this.drawBox(gr);
                }
            }
        }
        if (inFrontImages != null) {
            this.documentProps.loadParagraph(_wordDocument, _document, idx);
            int paragraphStart = this.documentProps.getRangeStart();
            int inFrontObjectsCount = inFrontImages.size();
            for (; objectIdx < inFrontObjectsCount; objectIdx++) {
                PageGraphicRef gr = inFrontImages.get(objectIdx);
                if (gr._textPos < paragraphStart) {
                    this.drawBox(gr);
                } else {
                    idx = gr._textPos < idx ? gr._textPos : idx;
                }
            }
        }
        return idx;
    }

    /**
     * Lays out the top-level table at startOffset over the cell range from getRowRange, in cell
     * order. Unchanged cells only move the cursor by their stored height, and changed cells go
     * through layoutTableCell. At each row end the main cursor jumps to the furthest end any cell
     * of the row reached. Returns the text range of the handled cells, or (0, 0) when a balancing
     * trial overflowed.
     */
    private BlockLayout layoutTable(int startOffset) {
        this.layoutCache.clear();
        this.xOffset = 0;
        LayoutIterator tableIter = host._documentBox.iteratorAt(startOffset);
        TableGrid2 table = (TableGrid2) tableIter.current();
        int tableWidth = table.width();
        int tableHeight = table.height();
        int tableStart = tableIter.getTextOffset();
        this.boxStack.add(tableIter);
        ElementProperties tableProperties = _document.getProperties(table.length() + tableStart - 1, 1,
                ElementPropertiesType.tableProperties);
        TableGrid2.CellIterator fromCellIter = (TableGrid2.CellIterator) table.iteratorAt(startOffset - tableStart);
        IntRef fromRow = new IntRef();
        IntRef toRow = new IntRef();
        table.getRowRange(fromCellIter, fromRow, toRow);
        TableGrid2.CellIterator firstCell = table.cellIterator(fromRow._value);
        this.boxStack.add(firstCell);
        firstCell.current();
        int tableCellStart = firstCell.getTextOffset();
        // The first and end positions start at the current page and column, and maxPosition only
        // moves them forward.
        this.layoutState.pageStart = this.layoutState.firstPage._value = this._pageIdx;
        this.layoutState.columnStart = this.layoutState.firstColumn._value = this.columnNumber;
        if (DebugFlags.DEBUG) {}
        int row = -1;
        int firstRow = table.getRow(table.cellIterator(fromRow._value));
        int lastRow = table.getRow(table.cellIterator(toRow._value));
        // Row heights before layout. A row whose recalculated height differs from these sets
        // needsRelayout.
        int[] minh = new int[lastRow - firstRow + 1];
        for (int i = firstRow; i <= lastRow; i++) {
            minh[i - firstRow] = Math.max(table.minHeights[i], table.getRowHeight(i));
        }
        // Column widths are computed only when layout starts at the table start, with lineHeight,
        // the section column width in twips, as the room available.
        if (startOffset <= tableStart) {
            this.layoutTableColumns(table, 1, tableStart, this.lineHeight, (WidthProperty) tableProperties.getProperty(1002), (WidthProperty) tableProperties.getProperty(1000));
        }
        int[] rowPos = new int[lastRow - firstRow + 1];
        int[] rowHeight = new int[lastRow - firstRow + 1];
        float[] colMinWidth = new float[lastRow - firstRow + 2];
        TableGrid2.CellIterator measurePos = table.cellIterator(fromRow._value);
        measurePos.current();
        while (measurePos.hasNext() && measurePos.nextIndex() <= toRow._value) {
            this.measureCell(table, measurePos, tableStart, 1, firstRow, rowPos, rowHeight, colMinWidth);
        }
        // Throughout the table code endY holds the bottom limit and endX the y offset of the
        // furthest end.
        this.layoutState.endPage._value = this._pageIdx;
        this.layoutState.endColumn._value = this.columnNumber;
        this.layoutState.endY = this.availableHeight;
        this.layoutState.endX = this.yOffset;
        this.layoutState.lastLine = null;
        // lastLine becomes the tallest cell of the previous row, which extendLastCell grows when a
        // note needs room.
        if (firstRow != 0) {
            for (int i = 0; i < table.rowCells[firstRow - 1].length; i++) {
                PageLayout cell = table.getCell(table.rowCells[firstRow - 1][i]);
                if (this.layoutState.lastLine == null || cell.height() > this.layoutState.lastLine.height()) {
                    this.layoutState.lastLine = cell;
                }
            }
        }
        this.layoutState.lastBox = null;
        SparseArray<CellState> pending = new SparseArray<>();
        int layoutLength = 0;
        while (firstCell.hasNext() && firstCell.nextIndex() <= toRow._value) {
            this.noteSplit = false;
            this.startOffset = this.yOffset + this.lineOffset;
            this.endOffset = this.yOffset + this.lineOffset;
            int currentCellIdx = firstCell.nextIndex();
            PageLayout cell = (PageLayout) firstCell.current();
            if (table.isRowStart(firstCell)) {
                row = table.getRow(firstCell);
            }
            this.layoutState.startPage._value = this._pageIdx;
            this.layoutState.startColumn._value = this.columnNumber;
            this.layoutState.offsetX = 0;
            this.layoutState.offsetY = 0;
            int cellStart = tableStart + firstCell.getTextOffset();
            cell.setWidth(table.cellWidths[currentCellIdx]);
            // A vertically merged cell is its first part when its index equals the merge start and
            // its last part when it equals the merge end. Parts in between take the unchanged-cell
            // branch.
            boolean isFirstCellRow = cell.isVerticallyMerged() && cell.getMergeStart() == currentCellIdx;
            boolean isRestartCellRow = cell.isVerticallyMerged() && cell.getMergeEnd() == currentCellIdx;
            boolean isRestartCellParagraph = cell.isVerticallyMerged() && !isFirstCellRow && !isRestartCellRow;
            // A cell is reused when host.isDetached covers it, no relayout is pending, no
            // modification starts inside it, and it is not the first or last part of a merge.
            if (!this.isRangeHidden(cellStart, cell.length()) && !this.needsRelayout && _document.getNextModifiedPosition(cellStart) - cellStart >= cell.length() && !isFirstCellRow && !isRestartCellRow
                    || isRestartCellParagraph) {
                // The cell is unchanged: only advance the position by its height.
                if (DebugFlags.DEBUG) {}
                IntRef cellBottom = new IntRef(this.availableHeight);
                IntRef cellYOffset = new IntRef(this.yOffset);
                this.advanceCursor(cell.height(), this.layoutState.startPage, this.layoutState.startColumn, cellBottom, cellYOffset);
                maxPosition(this.layoutState.firstPage, this.layoutState.firstColumn, this.layoutState.startPage._value, this.layoutState.startColumn._value);
                if (maxPosition(this.layoutState.endPage, this.layoutState.endColumn, this.layoutState.startPage._value, this.layoutState.startColumn._value)) {
                    this.layoutState.endX = cellYOffset._value;
                    this.layoutState.endY = cellBottom._value;
                } else if (this.layoutState.endPage._value == this.layoutState.startPage._value && this.layoutState.endColumn._value == this.layoutState.startColumn._value) {
                    this.layoutState.endX = Math.max(this.layoutState.endX, cellYOffset._value);
                }
            } else {
                this.measureCellHeight(table, cell, firstCell, cellStart, 1, rowPos[row - firstRow], rowHeight[row - firstRow], colMinWidth[row - firstRow], colMinWidth[row - firstRow + 1]);
                // The first part of a merge is only recorded. Its layout happens when the row
                // holding the merge's last part is reached.
                if (isFirstCellRow) {
                    this.saveCell(pending, cell, cellStart, currentCellIdx, row, this._pageIdx, this.columnNumber, this.availableHeight, this.yOffset, this.layoutState);
                } else {
                    int firstBox = row - 1;
                    IntRef cellBottom = new IntRef(this.availableHeight);
                    IntRef cellYOffset = new IntRef(this.yOffset);
                    CellState restartState;
                    PageLayout layoutCell;
                    // The last part of a merge lays out the saved first cell from the saved
                    // cursor, taking this part's bottom margin and padding.
                    if (isRestartCellRow) {
                        restartState = pending.get(cell.getMergeStart());
                        restartState.cell.setBottomMargin(cell.getBottomMargin());
                        restartState.cell.setPaddingBottom(cell.getPaddingBottom());
                        layoutCell = restartState.cell;
                        cellStart = restartState.startIndex;
                        this.layoutState.startPage._value = restartState.savedPage;
                        this.layoutState.startColumn._value = restartState.savedColumn;
                        cellBottom._value = restartState.savedTop;
                        cellYOffset._value = restartState.savedBottom;
                        this.startOffset = restartState.savedStartOffset;
                        this.endOffset = restartState.savedEndOffset;
                        this.layoutState.lastLine = restartState.lastLine;
                        firstBox = restartState.row - 1;
                    } else {
                        layoutCell = cell;
                        // cell is set to null so that after layout it takes layoutCell, letting
                        // merged and plain cells share the code below.
                        cell = null;
                        restartState = null;
                    }
                    this.layoutTableCell(table, tableStart, layoutCell, cellStart, 1, cellBottom, cellYOffset, this.layoutState, 0, 0, 0, 0, row);
                    if (cell == null) {
                        cell = layoutCell;
                    }
                    // A note grew the previous row through extendLastCell. The cursor moves down
                    // by noteSpacing, from the merge's saved position when one was resumed. Layout
                    // restarts at the first cell of row firstBox + 1, which is the current row or
                    // the merge's first row.
                    if (this.noteSplit) {
                        if (restartState != null) {
                            this.yOffset = restartState.savedBottom + this.noteSpacing;
                            this._pageIdx = restartState.savedPage;
                            this.columnNumber = restartState.savedColumn;
                        } else {
                            this.yOffset += this.noteSpacing;
                        }
                        this.noteSpacing = 0;
                        table.recalculateRow(firstBox);
                        firstCell = table.cellIterator(table.firstCellOfRow(firstBox + 1));
                        continue;
                    }
                    this.startOffset = this.yOffset + this.lineOffset;
                    this.endOffset = this.yOffset + this.lineOffset;
                    // During balancing an overflowing cell abandons the table, and the main loop
                    // retries with a larger height.
                    if (this.pageFinished) {
                        return new BlockLayout(0, 0);
                    }
                    firstCell.adjustHeight(-1, 0);
                    if (DebugFlags.DEBUG) {}
                }
            }
            this.xOffset += cell.width() - cell.getLeftMargin();
            // At a row end, the row height is recalculated and the main cursor takes the furthest
            // end that any cell of the row reached. pagesAdded grows by the pages crossed.
            if (table.isRowEnd(row, firstCell)) {
                this.layoutState.lastLine = this.layoutState.lastBox;
                this.layoutState.lastBox = null;
                assert row != -1 && minh[row - firstRow] != -1;
                table.recalculateRow(row);
                int rowYpos = table.getRowHeight(row);
                boolean relayout = this.needsRelayout;
                // Non-short-circuit |: relayout stays pending, or becomes pending when the row
                // height changed.
                this.needsRelayout = minh[row - firstRow] != rowYpos | relayout;
                this.xOffset = 0;
                this.savedPage = this.layoutState.firstPage._value;
                this.savedColumn = this.layoutState.firstColumn._value;
                this.pagesAdded += this.layoutState.endPage._value - this._pageIdx;
                this._pageIdx = this.layoutState.endPage._value;
                this.columnNumber = this.layoutState.endColumn._value;
                this.availableHeight = this.layoutState.endY;
                this.yOffset = this.layoutState.endX;
                this.currentColumns = this._pages.getRow(this._pageIdx);
                this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this._pages.getRow(this._pageIdx), this.columnNumber, this.tableProps);
                assert this.availableHeight > 0;
            }
            layoutLength = cell.length() + layoutLength;
            firstCell.nextCell();
        }
        // Reports the change in table width and height to the iterator that holds the table.
        tableIter.adjustHeight(table.width() - tableWidth, table.height() - tableHeight);
        this.xOffset = 0;
        return new BlockLayout(tableCellStart + tableStart, layoutLength);
    }

    /**
     * Records where the first part of a vertically merged cell starts: the cell, text start, page,
     * column, bottom limit uy, y offset y, the current start and end offsets, and lastLine. The
     * record is keyed by cell index so the row holding the merge's last part can lay the cell out
     * from there.
     */
    public void saveCell(SparseArray<CellState> pending, PageLayout cell, int cellStart, int currentCellIdx, int row, int pageIdx,
            int columnNumber, int uy, int y, LayoutState layout) {
        CellState newState = new CellState();
        newState.cell = cell;
        newState.startIndex = cellStart;
        newState.savedPage = pageIdx;
        newState.savedColumn = columnNumber;
        newState.savedTop = uy;
        newState.savedBottom = y;
        newState.savedStartOffset = this.startOffset;
        newState.savedEndOffset = this.endOffset;
        newState.lastLine = layout.lastLine;
        newState.row = row;
        pending.put(currentCellIdx, newState);
    }

    /**
     * Same as the six-argument form, with each new column or page starting at y 0.
     */
    private void advanceCursor(int h, IntRef page, IntRef column, IntRef h1, IntRef h2) {
        this.advanceCursor(h, page, column, h1, h2, 0);
    }

    // Moves the position (page, column, y) down by the given height, continuing in the next columns and pages.
    private void advanceCursor(int h, IntRef page, IntRef column, IntRef h1, IntRef h2, int startY) {
        if (h1._value - h2._value < h) {
            // Cumulative height at the current point: the column's recorded start height plus h2.
            int columnEndY = this._pages.getRow(page._value).getColumnEnd(column._value) + h2._value;
            int iColumnIndex = ColumnLayoutUtils.countHiddenColumns(this._pages.getRow(page._value), column._value, this.tableProps);
            int nextColumn = column._value;
            int nextPage = page._value;
            if (iColumnIndex < this.tableProps.getColumnCount() - 1) {
                nextColumn = nextColumn + 1;
            } else {
                nextPage++;
                nextColumn = 0;
            }
            int nextColumnEndPos;
            if (nextPage < this._pages.getRowCount() && nextColumn < this._pages.getRow(nextPage).getColumnCount()) {
                nextColumnEndPos = this._pages.getRow(nextPage).getColumnEnd(nextColumn);
                this._pages.getRow(nextPage).getColumnStart(nextColumn);
            } else {
                nextColumnEndPos = -1;
            }
            // If the next column or page is already recorded as starting at exactly this
            // cumulative height, the cursor moves there first with availableHeight as its limit.
            if (nextColumnEndPos != -1 && columnEndY == nextColumnEndPos) {
                page._value = nextPage;
                column._value = nextColumn;
                h1._value = this.availableHeight;
                h2._value = startY;
            }
            int colIndex = ColumnLayoutUtils.countHiddenColumns(this._pages.getRow(page._value), column._value, this.tableProps);
            while (h1._value - h2._value < h) {
                if (colIndex < this.tableProps.getColumnCount() - 1) {
                    column._value++;
                    colIndex++;
                } else {
                    page._value++;
                    column._value = 0;
                    h1._value = this.contentHeight;
                    colIndex = 0;
                }
                h -= h1._value - h2._value;
                h2._value = startY;
            }
            // Whatever height is left after the columns it crossed becomes the y in the final
            // column.
            h2._value = h;
        } else {
            h2._value += h;
        }
        assert page._value < this._pages.getRowCount();
    }

    /**
     * Lays out one cell's contents at the cursor held in layoutState.startPage and startColumn,
     * with h1 as bottom limit and h2 as y. Nested tables go through layoutTableGrid. Paragraphs
     * are laid out again only when needed and otherwise advanced by their stored height. A split
     * paragraph moves the cell into the next column or onto the next page. At the end the row's
     * furthest end, tallest cell and the cell's minimum height are applied.
     */
    private void layoutTableCell(TableGrid2 table, int tableStart, PageLayout cell, int startPos,
            int layoutCounter, IntRef h1, IntRef h2, LayoutState layoutState, int cellTopMargin, int cellBottomMargin, int marginStart,
            int marginEnd, int currentRow) {
        int cw = cell.width();
        if (DebugFlags.DEBUG) {}
        units.twipsToPixels(cellResolver.getCellSpacing());
        int cellTop = cell.getTopMargin();
        int topSpace = cell.getPaddingTop() + cellTop;
        int bottomSpace = cell.getBottomMargin() + cell.getPaddingBottom();
        // Bottom room reserved below each paragraph of the cell: its own margin and padding plus
        // the outer cell's bottom margin.
        int innerMargin = bottomSpace + cellBottomMargin;
        // Width available to the text: cell width minus left and right margins and paddings.
        int useSize = cw - (cell.getLeftMargin() + cell.getRightMargin()) - (cell.getPaddingLeft() + cell.getPaddingRight());
        int cellHeight = table.getMinHeight(currentRow);
        int topMarginClamped;
        // Cells whose margins would take most of the page get minimal margins.
        if (0.7 * this.contentHeight <= topSpace + cellTopMargin + bottomSpace + cellBottomMargin) {
            cell.setTopMargin(1.0F);
            cell.setPaddingTop(1.0F);
            cell.setBottomMargin(1.0F);
            cell.setPaddingBottom(1.0F);
            bottomSpace = 2;
            topMarginClamped = 2;
        } else {
            topMarginClamped = topSpace;
        }
        // A minimum row height that would not fit on a page is reduced. Example: contentHeight
        // 1000, spaces totalling 100 and a minimum of 950 give 900, which is stored in the table.
        if (this.contentHeight <= cellHeight + topMarginClamped + cellTopMargin + bottomSpace + cellBottomMargin) {
            cellHeight = this.contentHeight - topMarginClamped - cellTopMargin - bottomSpace - cellBottomMargin;
            table.setMinHeight(currentRow, cellHeight);
        }
        this.xOffset += cell.getLeftMargin() + cell.getPaddingLeft();
        // Slot s of boxStack is replaced with the cell iterator for every element, so
        // layoutWithBoxes sees the current position.
        int s = this.boxStack.size();
        LayoutIterator cellLayout = cell.elementIterator(0);
        this.boxStack.add(cellLayout);
        // h3 is the height already used inside the cell. cellHeight minus h3 is passed on as the
        // minimum height still to fill.
        int h3 = 0;
        while (cellLayout.hasNext()) {
            this.boxStack.set(s, cellLayout);
            LayoutElement element = cellLayout.current();
            if (element instanceof TableGrid2) {
                int cellStartOffset = startPos + cellLayout.getTextOffset();
                // A nested table is reused when host.isDetached covers it, no relayout is pending,
                // and it fits below the cursor.
                if (!this.isRangeHidden(cellStartOffset, element.length()) && !this.needsRelayout && h1._value - h2._value >= element.height()) {
                    if (DebugFlags.DEBUG) {}
                    h2._value += element.height();
                    this.startOffset += element.height();
                    this.endOffset += element.height();
                } else {
                    int tableWidth = element.width();
                    int outerTableHeight = element.height() + ((TableGrid2) element).getExtraHeight();
                    ((TableGrid2) element).getExtraWidth();
                    // The outer margins are passed only to a nested table that starts or ends the
                    // cell.
                    int tableLeftMargin = cellStartOffset == startPos ? marginStart + topMarginClamped : 0;
                    int tableRightMargin = element.length() + cellStartOffset == cell.length() + startPos ? marginEnd : 0;
                    this.layoutTableGrid((TableGrid2) element, cellStartOffset, layoutCounter + 1, useSize, h1, h2, layoutState, cellTopMargin + topMarginClamped,
                            cellBottomMargin + bottomSpace, tableLeftMargin, tableRightMargin);
                    if (this.pageFinished) {
                        return;
                    }
                    cellLayout.adjustHeight(element.width() - tableWidth, element.height() - outerTableHeight);
                }
                // When the nested table starts at or before the text start of the column the cell
                // now occupies, h3 is measured from that column start. Otherwise the table's
                // height is added.
                int h4 = this._pages.getRow(layoutState.startPage._value).getColumnStart(layoutState.startColumn._value);
                if (cellStartOffset <= h4) {
                    h3 = host.getRangeHeight(h4, cellStartOffset + element.length()) - topMarginClamped;
                } else {
                    h3 = element.height() + h3;
                    if (startPos == cellStartOffset) {
                        h3 -= topMarginClamped;
                    }
                }
                cellLayout.next();
                topSpace = 0;
                marginStart = 0;
            } else {
                assert element instanceof LayoutBox;
                int cellStartOffset = startPos + cellLayout.getTextOffset();
                int paraLength = _document.getElementLength(cellStartOffset, ElementPropertiesType.paragraphProperties);
                boolean isLayoutRequired = this.isRangeHidden(cellStartOffset, paraLength);
                int paraHeight = 0;
                // Stored height of the whole paragraph: its first box plus following boxes until
                // paraLength characters are covered.
                if (!isLayoutRequired) {
                    LayoutIterator cellLayout2 = cellLayout.copy();
                    cellLayout2.next();
                    int ll = paraLength - element.length();
                    paraHeight = element.height();
                    LayoutElement line;
                    for (; ll > 0 && cellLayout2.hasNext(); ll -= line.length()) {
                        line = cellLayout2.next();
                        paraHeight += line.height();
                    }
                }
                if (isLayoutRequired || this.needsRelayout) {
                    int h5 = 0;
                    this.startOffset = this.endOffset;
                    int lineStart = cellStartOffset;
                    do {
                        ColumnLayout prevColumns = this.currentColumns;
                        this.currentColumns = this._pages.getRow(layoutState.startPage._value);
                        int prevColumnIndex = this.columnIndex;
                        this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this.currentColumns, layoutState.startColumn._value, this.tableProps);
                        int iLastParagraphMargin = 0;
                        boolean isLastParagraph;
                        // Only the cell's last paragraph receives the cell's bottom space.
                        if (cellStartOffset + paraLength == cell.length() + startPos) {
                            isLastParagraph = true;
                        } else {
                            isLastParagraph = false;
                        }
                        if (isLastParagraph) {
                            iLastParagraphMargin = bottomSpace + marginEnd;
                        }
                        // Room given to the paragraph is the limit minus y minus the reserved
                        // bottom room. Top space applies only to the first piece.
                        this.paragraphLayouter.layoutWithBoxes(host, cellStartOffset, lineStart, Integer.MAX_VALUE, useSize, units, this.boxStack, h1._value - h2._value - innerMargin, this.forceBreak, this.tableProps,
                                this.startOffset + this.endOffset == 0, topSpace + marginStart, innerMargin, iLastParagraphMargin, Math.max(0, cellHeight - h3), isLastParagraph);
                        // A note changed the previous row, so the cell stops here and the caller
                        // lays the row out again.
                        if (this.noteSplit) {
                            this.boxStack.remove(this.boxStack.size() - 1);
                            return;
                        }
                        if (this.paragraphLayouter.layoutEnd > cellStartOffset) {
                            h3 -= topSpace + marginStart;
                            topSpace = 0;
                            marginStart = 0;
                        }
                        this.currentColumns = prevColumns;
                        this.columnIndex = prevColumnIndex;
                        this.endOffset += this.paragraphLayouter.usedHeight;
                        this.needsRelayout |= this.paragraphLayouter.layoutChanged;
                        h2._value += this.paragraphLayouter.usedHeight;
                        h3 += this.paragraphLayouter.usedHeight;
                        h5 += this.paragraphLayouter.usedHeight;
                        if (this.paragraphLayouter.paragraphBroken) {
                            ColumnLayout nextCols = this._pages.getRow(layoutState.startPage._value);
                            if (ColumnLayoutUtils.countHiddenColumns(nextCols, layoutState.startColumn._value, this.tableProps) < this.tableProps.getColumnCount() - 1) {
                                // The next column's start is recorded with insertColumn unless
                                // that column exists, lies at or before the furthest position
                                // reached, and starts at or before layoutEnd.
                                if (layoutState.startPage._value + 1 > layoutState.firstPage._value
                                        && (layoutState.startPage._value != layoutState.firstPage._value || layoutState.startColumn._value + 1 > layoutState.firstColumn._value)
                                        || layoutState.startColumn._value + 1 >= nextCols.getColumnCount()
                                        || nextCols.getColumnStart(layoutState.startColumn._value + 1) > this.paragraphLayouter.layoutEnd) {
                                    this.insertColumn(nextCols, layoutState.startColumn._value, this.paragraphLayouter.layoutEnd, host);
                                } else {
                                    nextCols.getColumnStart(layoutState.startColumn._value + 1);
                                }
                                layoutState.startColumn._value++;
                            } else {
                                // During balancing, running past the last section column is
                                // reported as overflow.
                                if (this.keepLinesMode) {
                                    this.pageFinished = true;
                                    return;
                                }
                                // The next page is created when this cell is at the furthest page
                                // reached, or when the next page starts after layoutEnd.
                                if (layoutState.startPage._value + 1 > layoutState.firstPage._value || this._pages.getRow(layoutState.startPage._value + 1).getColumnStart(0) > this.paragraphLayouter.layoutEnd) {
                                    this.createNextPage(layoutState.startPage._value, this.paragraphLayouter.layoutEnd, this._pages, host);
                                }
                                // Objects and floats anchored in the moved tail of the cell are
                                // removed from the old page. Those anchored between the cell start
                                // and layoutEnd are removed from the new page.
                                ColumnLayout curColumns = this._pages.getRow(layoutState.startPage._value);
                                curColumns.removeObjectsAt(this.paragraphLayouter.layoutEnd, cell.length() + startPos);
                                curColumns.removeFloatsInRange(this.paragraphLayouter.layoutEnd, cell.length() + startPos);
                                this._pages.removeFloatsInRange(this.paragraphLayouter.layoutEnd, cell.length() + startPos);
                                ColumnLayout nextColumns = this._pages.getRow(layoutState.startPage._value + 1);
                                nextColumns.removeObjectsAt(startPos, this.paragraphLayouter.layoutEnd);
                                nextColumns.removeFloatsInRange(startPos, this.paragraphLayouter.layoutEnd);
                                this._pages.removeFloatsInRange(startPos, this.paragraphLayouter.layoutEnd);
                                nextColumns.getColumnStart(0);
                                layoutState.startPage._value++;
                                layoutState.startColumn._value = 0;
                                h1._value = this.contentHeight;
                            }
                            h3 = 0;
                            h2._value = 0;
                            marginStart = 0;
                            topSpace = topMarginClamped + cellTopMargin;
                            innerMargin = bottomSpace + cellBottomMargin;
                            // startOffset and endOffset become contentHeight minus h1, which is 0
                            // after a page change.
                            this.startOffset = this.endOffset = this.contentHeight - h1._value;
                        }
                        lineStart = this.paragraphLayouter.layoutEnd;
                    } while (this.paragraphLayouter.paragraphBroken);
                } else {
                    if (DebugFlags.DEBUG) {}
                    // A reused paragraph that does not fit below the cursor is carried over with
                    // advanceCursor, and h3 is rebuilt from the new y.
                    if (h1._value - h2._value < paraHeight) {
                        this.advanceCursor(paraHeight, layoutState.startPage, layoutState.startColumn, h1, h2, 0);
                        this.startOffset = this.endOffset = h2._value;
                        h3 = h2._value - marginStart - topMarginClamped + cellTopMargin;
                        topSpace = 0;
                        innerMargin = bottomSpace + cellBottomMargin;
                        marginStart = 0;
                    } else {
                        h3 += paraHeight - marginStart - topSpace;
                        topSpace = 0;
                        h2._value += paraHeight;
                        this.startOffset += paraHeight;
                        this.endOffset += paraHeight;
                        marginStart = 0;
                    }
                }
                cellLayout.next();
                // Skip the remaining boxes of the paragraph.
                for (int ll = paraLength - element.length(); ll > 0 && cellLayout.hasNext(); ll -= cellLayout.next().length()) {
                }
                // firstPage and firstColumn track the furthest position any cell of the table has
                // reached.
                maxPosition(layoutState.firstPage, layoutState.firstColumn, layoutState.startPage._value, layoutState.startColumn._value);
            }
        }
        this.endOffset += cell.getBottomMargin() + cell.getPaddingBottom();
        this.boxStack.remove(this.boxStack.size() - 1);
        // Merge parts other than the first do not move the row's recorded end.
        if (!cell.isVerticallyMerged() || cell.getMergeStart() == table.indexOf(cell)) {
            if (maxPosition(layoutState.endPage, layoutState.endColumn, layoutState.startPage._value, layoutState.startColumn._value)) {
                layoutState.endX = h2._value;
                layoutState.endY = h1._value;
            } else if (layoutState.endPage._value == layoutState.startPage._value && layoutState.endColumn._value == layoutState.startColumn._value) {
                layoutState.endX = Math.max(layoutState.endX, h2._value);
            }
        }
        // lastBox is the tallest cell of the current row, and becomes lastLine at the row end.
        if (layoutState.lastBox == null || layoutState.lastBox.height() < cell.height()) {
            layoutState.lastBox = cell;
        }
        // The cell's y is at least its minimum height.
        if (cellHeight > h2._value) {
            h2._value = cellHeight;
        }
        if (cellHeight > h2._value) {
            h2._value = cellHeight;
        }
    }

    /**
     * Lays out a table nested in a cell, over all its rows, with the same reuse, merge and note
     * rules as layoutTable. Despite their names, startPage and startColumn are the caller's bottom
     * limit and y, and row ends move them to the row's furthest end. On a normal finish, the end
     * fields and lastBox of layoutState, xOffset and boxStack are restored. On a balancing
     * overflow only the end fields and lastBox are restored.
     */
    private void layoutTableGrid(TableGrid2 table, int startOffset, int layoutCounter, int maxRight, IntRef startPage,
            IntRef startColumn, LayoutState layoutState, int cellTopMargin, int cellBottomMargin, int marginStart, int marginEnd) {
        int prevxOffset = this.xOffset;
        int prevEndOffset = this.endOffset;
        TableGrid2.CellIterator cellIter = (TableGrid2.CellIterator) table.iteratorAt(0);
        this.boxStack.add(cellIter);
        // Table properties are resolved for this nesting level before the column widths are
        // computed.
        this.cellResolver.load(_wordDocument, _document, startOffset, layoutCounter);
        int row = -1;
        int rc = table.getRowsCount();
        int[] rpos = new int[table.getRowsCount()];
        int[] rhei = new int[table.getRowsCount()];
        float[] minCellWidth = new float[table.getRowsCount() + 1];
        // Row heights before layout. A changed height after recalculation sets needsRelayout.
        int[] trep = new int[table.getRowsCount()];
        for (int i = 0; i < table.getRowsCount(); i++) {
            trep[i] = Math.max(table.minHeights[i], table.getRowHeight(i));
        }
        // Column widths use the cell's text width maxRight, converted from pixels to twips.
        this.layoutTableColumns(table, layoutCounter, startOffset, units.pixelsToTwips(maxRight), (WidthProperty) this.cellResolver.resolveProperty(1002), (WidthProperty) this.cellResolver.resolveProperty(1000));
        TableGrid2.CellIterator measurePos = (TableGrid2.CellIterator) table.iteratorAt(0);
        while (measurePos.hasNext()) {
            this.measureCell(table, measurePos, startOffset, layoutCounter, 0, rpos, rhei, minCellWidth);
        }
        IntRef savedPage = new IntRef(layoutState.startPage._value);
        IntRef savedColumn = new IntRef(layoutState.startColumn._value);
        int savedEndPage = layoutState.endPage._value;
        int savedEndColumn = layoutState.endColumn._value;
        int savedEndY = layoutState.endY;
        int savedEndX = layoutState.endX;
        layoutState.endPage._value = layoutState.startPage._value;
        layoutState.endColumn._value = layoutState.startColumn._value;
        layoutState.endY = startPage._value;
        layoutState.endX = startColumn._value;
        SparseArray<CellState> pending = new SparseArray<>();
        PageLayout prevLastBox = layoutState.lastBox;
        layoutState.lastBox = null;
        int currentRow = 0;
        while (cellIter.hasNext()) {
            this.noteSplit = false;
            this.startOffset = this.endOffset;
            int currentCellIdx = cellIter.nextIndex();
            PageLayout cell = (PageLayout) cellIter.current();
            int cellStart = startOffset + cellIter.getTextOffset();
            cell.setWidth(table.cellWidths[cellIter.nextIndex()]);
            if (table.isRowStart(cellIter)) {
                row = table.getRow(cellIter);
            }
            // Every cell of a row starts from the row's start page and column held in savedPage
            // and savedColumn.
            layoutState.startPage._value = savedPage._value;
            layoutState.startColumn._value = savedColumn._value;
            boolean isFirstCellRow = cell.isVerticallyMerged() && cell.getMergeStart() == currentCellIdx;
            boolean isRestartCellRow = cell.isVerticallyMerged() && cell.getMergeEnd() == currentCellIdx;
            boolean isRestartCellParagraph = cell.isVerticallyMerged() && !isFirstCellRow && !isRestartCellRow;
            if (!this.isRangeHidden(cellStart, cell.length()) && !this.needsRelayout && _document.getNextModifiedPosition(cellStart) - cellStart >= cell.length() && !isFirstCellRow && !isRestartCellRow
                    || isRestartCellParagraph) {
                if (DebugFlags.DEBUG) {}
                IntRef cellPage = new IntRef(startPage._value);
                IntRef cellYOffset = new IntRef(startColumn._value);
                this.advanceCursor(cell.height(), layoutState.startPage, layoutState.startColumn, cellPage, cellYOffset);
                maxPosition(layoutState.firstPage, layoutState.firstColumn, layoutState.startPage._value, layoutState.startColumn._value);
                if (maxPosition(layoutState.endPage, layoutState.endColumn, layoutState.startPage._value, layoutState.startColumn._value)) {
                    layoutState.endX = cellYOffset._value;
                    layoutState.endY = cellPage._value;
                } else if (layoutState.endPage._value == layoutState.startPage._value && layoutState.endColumn._value == layoutState.startColumn._value) {
                    layoutState.endX = Math.max(layoutState.endX, cellYOffset._value);
                }
            } else {
                this.measureCellHeight(table, cell, cellIter, cellStart, layoutCounter, rpos[row], rhei[row], minCellWidth[row], minCellWidth[row + 1]);
                if (isFirstCellRow) {
                    this.saveCell(pending, cell, cellStart, currentCellIdx, row, layoutState.startPage._value, layoutState.startColumn._value, startPage._value, startColumn._value, layoutState);
                    // After the first part of a merge, relayout is forced for the remaining cells.
                    this.needsRelayout = true;
                } else {
                    IntRef cellPage2 = new IntRef(startPage._value);
                    IntRef cellYOffset2 = new IntRef(startColumn._value);
                    int firstBox = row - 1;
                    CellState restartState = null;
                    if (isRestartCellRow) {
                        restartState = pending.get(cell.getMergeStart());
                        restartState.cell.setBottomMargin(cell.getBottomMargin());
                        restartState.cell.setPaddingBottom(cell.getPaddingBottom());
                        cell = restartState.cell;
                        cellStart = restartState.startIndex;
                        this.layoutState.startPage._value = restartState.savedPage;
                        this.layoutState.startColumn._value = restartState.savedColumn;
                        cellPage2._value = restartState.savedTop;
                        cellYOffset2._value = restartState.savedBottom;
                        this.startOffset = restartState.savedStartOffset;
                        this.endOffset = restartState.savedEndOffset;
                        this.layoutState.lastLine = restartState.lastLine;
                        firstBox = restartState.row - 1;
                    }
                    if (DebugFlags.DEBUG) {}
                    this.layoutTableCell(table, startOffset, cell, cellStart, layoutCounter, cellPage2, cellYOffset2, layoutState, cellTopMargin, cellBottomMargin, row == 0 ? marginStart : 0, row == rc - 1 ? marginEnd : 0, row);
                    this.xOffset += cell.width() - cell.getLeftMargin();
                    // endOffset returns to its value before the nested table for each cell, since
                    // cells of a row share the same top.
                    this.endOffset = prevEndOffset;
                    if (this.noteSplit) {
                        if (restartState != null) {
                            startColumn._value = restartState.savedBottom + this.noteSpacing;
                            savedPage._value = restartState.savedPage;
                            savedColumn._value = restartState.savedColumn;
                        } else {
                            startColumn._value += this.noteSpacing;
                        }
                        this.noteSpacing = 0;
                        table.recalculateRow(firstBox);
                        cellIter = table.cellIterator(table.firstCellOfRow(firstBox + 1));
                        continue;
                    }
                    if (this.pageFinished) {
                        layoutState.endPage._value = savedEndPage;
                        layoutState.endColumn._value = savedEndColumn;
                        layoutState.endY = savedEndY;
                        layoutState.endX = savedEndX;
                        layoutState.lastBox = prevLastBox;
                        return;
                    }
                    cellIter.adjustHeight(-1, 0);
                }
            }
            // At a row end, the next row starts from the furthest end reached, and endOffset
            // follows the new y.
            if (table.isRowEnd(row, cellIter)) {
                this.layoutState.lastLine = this.layoutState.lastBox;
                this.layoutState.lastBox = null;
                assert row != -1;
                table.recalculateRow(row);
                int rowYpos = table.getRowHeight(row);
                boolean relayout = this.needsRelayout;
                this.needsRelayout = trep[row] != rowYpos | relayout;
                savedPage._value = layoutState.endPage._value;
                savedColumn._value = layoutState.endColumn._value;
                startPage._value = layoutState.endY;
                startColumn._value = layoutState.endX;
                this.endOffset = this.lineOffset + startColumn._value;
                this.xOffset = prevxOffset;
                this.columnIndex = ColumnLayoutUtils.countHiddenColumns(this._pages.getRow(this._pageIdx), this.columnNumber, this.tableProps);
            }
            cellIter.nextCell();
            int nextRow;
            if (cellIter.hasNext()) {
                nextRow = table.getRow(cellIter);
            } else {
                nextRow = -1;
            }
            // When the iterator moves to another row, the row just left is recalculated.
            if (nextRow != currentRow) {
                table.recalculateRow(currentRow);
            } else {
                nextRow = currentRow;
            }
            currentRow = nextRow;
        }
        layoutState.startPage._value = savedPage._value;
        layoutState.startColumn._value = savedColumn._value;
        layoutState.endPage._value = savedEndPage;
        layoutState.endColumn._value = savedEndColumn;
        layoutState.endY = savedEndY;
        layoutState.endX = savedEndX;
        layoutState.lastBox = prevLastBox;
        this.boxStack.remove(this.boxStack.size() - 1);
        this.xOffset = prevxOffset;
    }

    /**
     * Returns the negation of host.isDetached for the range. Callers treat true as needing fresh
     * layout.
     */
    private boolean isRangeHidden(int p1, int l) {
        return !host.isDetached(p1, l);
    }

    @Override
    public void onLayoutStart() {
    }

    /**
     * Sets the units used for pixel and twip conversion, and passes them to the rect mapper.
     */
    public void setRenderer(CanvasRenderer renderer) {
        this.units = renderer;
        this.rectMapper.setUnits(this.units);
    }

    /**
     * Ends the current column at nextLineStart. Before the last section column, a new column slot
     * is inserted. In the last column, trailing slots are trimmed and a new page starts. During
     * balancing, a column that would begin with no text, or the last column, raises pageFinished,
     * and a break past the section end is ignored.
     */
    private void breakLineAt(int nextLineStart) {
        if (this.columnIndex < this.tableProps.getColumnCount() - 1) {
            if (this.keepLinesMode) {
                if (this.currentColumns.getColumnStart(this.columnNumber) == nextLineStart) {
                    this.pageFinished = true;
                    return;
                }
                if (nextLineStart > this.tableProps.getEndPosition()) {
                    return;
                }
            }
            this.insertColumnBreak(nextLineStart);
            this.columnIndex++;
        } else if (this.keepLinesMode) {
            this.pageFinished = true;
        } else {
            this.currentColumns.truncateColumns(this.columnNumber);
            int newColumnNumber;
            // Walks back from the last slot over slots that already start at nextLineStart, and
            // truncates at the first one that does not.
            for (newColumnNumber = this.currentColumns.getColumnCount() - 1; newColumnNumber > 0 && newColumnNumber < this.currentColumns.getColumnCount() && this.currentColumns.getColumnStart(newColumnNumber) == nextLineStart; newColumnNumber--) {
            }
            if (newColumnNumber > 0) {
                this.currentColumns.truncateColumns(newColumnNumber);
            }
            this.startNewPage(nextLineStart);
        }
    }

    /**
     * Adds a column slot after columnNumber starting at nextLineStart, where -1 means an empty
     * slot, and moves the cursor to its top. The caller advances columnIndex.
     */
    private void insertColumnBreak(int nextLineStart) {
        this.insertColumn(this.currentColumns, this.columnNumber, nextLineStart, host);
        this.columnNumber++;
        this.yOffset = 0;
    }

    /**
     * Sets or appends the slot after currentColumn. Its height is the nearest non-empty slot's
     * recorded height plus the text height from that slot's start to nextLineStart. Example: a
     * slot starting at 500 with height 2000, and 300 px of text up to 800, give the new slot start
     * 800 and height 2300.
     */
    private void insertColumn(ColumnLayout currentRow, int currentColumn, int nextLineStart, DocumentBoxTree host) {
        int h = -1;
        logDebug("insertUpdateColumn Col:" + currentColumn + " pos:" + nextLineStart);
        assert currentColumn >= 0;
        if (nextLineStart != -1) {
            int i;
            for (i = currentColumn; i > 0 && currentRow.getColumnStart(i) == -1; i--) {
            }
            assert currentRow.getColumnStart(i) != -1;
            int columnStart = currentRow.getColumnStart(i);
            int columnH1 = currentRow.getColumnEnd(i);
            h = host.getRangeHeight(columnStart, nextLineStart) + columnH1;
        }
        if (currentColumn + 1 < currentRow.getColumnCount()) {
            currentRow.setColumn(currentColumn + 1, nextLineStart, h);
        } else {
            currentRow.appendColumn(nextLineStart, h);
        }
    }

    /**
     * Drops objects and floats anchored from nextLineStart onward, then moves the cursor to the
     * top of a fresh page with a full contentHeight and no section offset.
     */
    private void startNewPage(int nextLineStart) {
        this.currentColumns.removeObjectsAt(nextLineStart, this._documentLengthInTree);
        this.currentColumns.removeFloatsInRange(nextLineStart, this._documentLengthInTree);
        this._pages.removeFloatsInRange(nextLineStart, this._documentLengthInTree);
        this.createNextPage(this._pageIdx, nextLineStart, this._pages, host);
        this._pageIdx++;
        this.currentColumns = this._pages.getRow(this._pageIdx);
        this.columnIndex = 0;
        this.columnNumber = 0;
        this.availableHeight = this.contentHeight;
        this.lineOffset = 0;
        this.pagesAdded++;
        this.yOffset = 0;
    }

    /**
     * Reuses the following page row, emptied of objects and floats, or appends one. The row's
     * startPos becomes nextLineStart and its endPos the cumulative height there. Example: a
     * previous page starting at 1000 with endPos 5000, and 900 px of text up to 1800, give endPos
     * 5900.
     */
    private void createNextPage(int pgIdx, int nextLineStart, PageLayoutModel pages, DocumentBoxTree host) {
        ColumnLayout row;
        if (pages.getRowCount() - 1 == pgIdx) {
            if (DebugFlags.DEBUG) {}
            row = new ColumnLayout();
            pages.addRow(row);
        } else {
            if (DebugFlags.DEBUG) {}
            row = pages.getRow(pgIdx + 1);
            row.removeObjectsAt(0, Integer.MAX_VALUE);
            row.removeFloatsInRange(0, Integer.MAX_VALUE);
            this._pages.removeFloatsInRange(nextLineStart, this._documentLengthInTree);
        }
        row.startPos = nextLineStart;
        if (pgIdx == 0) {
            row.endPos = host.getRangeHeight(0, nextLineStart);
        } else {
            ColumnLayout prevRow = pages.getRow(pgIdx);
            int pageHeight = host.getRangeHeight(prevRow.startPos, nextLineStart);
            row.endPos = prevRow.endPos + pageHeight;
        }
        // When paragraph layout changed, the reused page's extra columns and all later pages are
        // discarded.
        if (this.paragraphLayouter.layoutChanged) {
            row.truncateColumns(0);
            this._pages.truncateRows(pgIdx + 1);
        }
        this.pageRenderer.clear();
    }

    /**
     * Height of the text from the column start, or the section start if that is later, up to text
     * position y.
     */
    private int columnEndOffset(ColumnLayout columnLayout, int y, int column, int pageStartOffset) {
        int startOffset = Math.max(columnLayout.getColumnStart(column), pageStartOffset);
        return host.getRangeHeight(startOffset, y);
    }

    /**
     * With several columns, this is the height from the column start to position plus
     * ColumnLayoutUtils.sumPrecedingWidths for that column. With one column, it is the height from
     * the page start.
     */
    private int computeColumnOffset(ColumnLayout columnLayout, int position, int column) {
        int offset;
        if (columnLayout.getColumnCount() > 1) {
            int columnOffset = host.getRangeHeight(columnLayout.getColumnStart(column), position);
            SectionPropertiesCache props = new SectionPropertiesCache();
            props.load(_wordDocument, _document, position);
            offset = columnOffset + ColumnLayoutUtils.sumPrecedingWidths(columnLayout, column, props);
        } else {
            offset = host.getRangeHeight(columnLayout.startPos, position);
        }
        assert offset >= 0;
        return offset;
    }

    /**
     * Loads the section holding position into tableProps. sectionProps gets the section before it,
     * unless this section starts the document.
     */
    private void loadSectionProperties(int position) {
        this.tableProps.load(_wordDocument, _document, position);
        if (this.tableProps.getStartPosition() > 0) {
            this.sectionProps.load(_wordDocument, _document, this.tableProps.getStartPosition() - 1);
        }
    }

    /**
     * Sets page size in pixels and margins in twips, and gives the content bounds to the rect
     * mapper. Example: a header with offset 40 px and height 60 px makes topMargin the twips of
     * 100 px, or the section's top margin if that is larger.
     */
    private void updatePageMargins(HeaderFooterBlock headerPage, HeaderFooterBlock footerPage) {
        this.leftMargin = this.tableProps.getLeftMargin();
        this.rightMargin = this.tableProps.getRightMargin();
        this.pageWidthPx = (int) units.twipsToPixels(this.tableProps.getPageWidth());
        this.pageHeightPx = (int) units.twipsToPixels(this.tableProps.getPageHeight());
        this.topMargin = Math.max(headerPage != null ? units.pixelsToTwips(headerPage.getOffset() + headerPage.getHeight()) : 0, this.tableProps.getTopMargin());
        this.bottomMargin = Math.max(footerPage != null ? units.pixelsToTwips(footerPage.getOffset() + footerPage.getHeight()) : 0, this.tableProps.getBottomMargin());
        this.rectMapper.setPageBounds(this.leftMargin, this.tableProps.getPageWidth() - this.rightMargin, this.topMargin, this.tableProps.getPageHeight() - this.bottomMargin, this.pageWidthPx, this.pageHeightPx);
        if (this.tableProps.getStartPosition() != 0) {
            this.sectionProps.load(_wordDocument, _document, this.tableProps.getStartPosition() - 1);
        }
    }

    /**
     * Example: with 3 section columns and columnIndex 0, two empty slots are added and columnIndex
     * ends at 2.
     */
    private void fillRemainingColumns() {
        for (int column = this.columnIndex; column < this.tableProps.getColumnCount() - 1; column++) {
            this.insertColumnBreak(-1);
            this.columnIndex++;
        }
    }

    /**
     * Moves (page, column) forward to (nPage, nColumn) when that pair is later, and returns true
     * only then. Example: (2, 0) against (1, 3) stays and returns false; against (2, 1) it becomes
     * (2, 1) and returns true.
     */
    private static boolean maxPosition(IntRef page, IntRef column, int nPage, int nColumn) {
        boolean maxFound = true;
        if (nPage > page._value) {
            page._value = nPage;
            column._value = nColumn;
        } else if (nPage == page._value && nColumn > column._value) {
            column._value = nColumn;
        } else {
            maxFound = false;
        }
        return maxFound;
    }

    /**
     * Creates the wrap manager from the units and loads pageProps at position 0; both are needed
     * before layout runs.
     */
    @Override
    public void attach(DocumentBoxTree host) {
        super.attach(host);
        this.pageRenderer = new WrapManager((CanvasRenderer) units, _wordDocument);
        this.pageProps.load(_wordDocument, _document, 0);
    }

    /**
     * Maps each header or footer graphic to a page rectangle through the rect mapper and returns
     * one PageGraphicRef per graphic, in list order.
     */
    public ArrayList<PageGraphicRef> convertFloats(ArrayList<PlacedGraphic> placedImages) {
        ArrayList<PageGraphicRef> lst = new ArrayList<>();
        int size = placedImages.size();
        for (int i = 0; i < size; i++) {
            PlacedGraphic pg = placedImages.get(i);
            Rect rect = new Rect();
            this.rectMapper.setLineBounds(pg.rightEdge, pg.bottomEdge, pg.width, pg.height, pg.offsetX);
            this.rectMapper.mapToPage(pg.offsetY, pg.padding, pg._gr, rect);
            lst.add(new PageGraphicRef(pg.leftEdge, rect.top, rect.left, pg.flags, pg._gr.getZOrder()));
        }
        return lst;
    }

    /**
     * Called during paragraph layout for each anchored graphic. Graphics with wrap type 0 are
     * ignored. In note mode the graphic is only recorded for the header or footer. In body text it
     * is mapped to page coordinates, stored as an in-front or behind object of the page, and
     * registered with the wrap manager.
     */
    @Override
    public void addGraphic(int x, int y, int flags, int gref, boolean insidePage) {
        GraphicElement gr = _wordDocument.getGraphic(gref);
        gr.setPlacedBefore(false);
        gr.setNoteMode(this.noteMode);
        assert gr != null;
        if (gr.getWrapType() != 0) {
            if (this.noteMode != 0) {
                int yOffset = this.noteLayout.usedHeight;
                ArrayList<PlacedGraphic> floats;
                if (this.noteMode == 1) {
                    floats = this.floatsLeft;
                    // Header graphics are shifted down by the header distance. Footer graphics are
                    // shifted later in layoutFromPosition.
                    yOffset += (int) units.twipsToPixels(this.tableProps.getHeaderDistance());
                } else {
                    floats = this.floatsRight;
                }
                floats.add(new PlacedGraphic(gr, gref, flags, yOffset, yOffset, 0, this.marginWidth, 0, x, y));
            } else {
                Rect rect = new Rect();
                this.rectMapper.setLineBounds(this.startOffset + (int) units.twipsToPixels(this.topMargin), this.endOffset + (int) units.twipsToPixels(this.topMargin), (int) units.twipsToPixels(this.tableProps.getColumnOffsets()[this.columnIndex]) + this.indent,
                        (int) units.twipsToPixels(this.tableProps.getColumnWidths()[this.columnIndex]) - this.indent, this.xOffset);
                this.rectMapper.mapToPage(x, y, gr, rect);
                int pageY = (int) units.twipsToPixels(this.topMargin) + this.endOffset + y;
                int pageX = (int) units.twipsToPixels(this.leftMargin) + (int) units.twipsToPixels(this.tableProps.getColumnOffsets()[this.columnIndex]) + x;
                // placedBefore is set when the mapped position lies above the current line, or on
                // it but to the left, for wrap types other than 3. It is skipped at the very top
                // of the page content when insidePage is true.
                if (gr.getWrapType() != 3 && (rect.top < pageY || rect.top == pageY && rect.left < pageX) && (this.startOffset + this.endOffset > 0 || !insidePage)) {
                    gr.setPlacedBefore(true);
                }
                int zOrder = gr.getZOrder();
                PageGraphicRef proxy = new PageGraphicRef(gref, rect.top, rect.left, flags, zOrder);
                if (gr.isInFront()) {
                    this.currentColumns.addInFrontObject(proxy);
                } else {
                    this.currentColumns.addBehindObject(proxy);
                }
                // Graphics with wrap type 3 are not added to the wrap manager.
                if (gr.getWrapType() != 3) {
                    this.pageRenderer.addObject(gr, rect.left, rect.top);
                }
            }
        }
    }

    /**
     * Reports the free horizontal spaces for a line and returns the value given by the wrap
     * manager. In note mode the whole marginWidth is offered once: the first call fills it and
     * returns 1, and a repeat call with lastH 1 and the same width returns -1.
     */
    @Override
    public int getWrapSpaces(int originX, int originY, int width, int height, int[] spaces, int lastH, int depth) {
        int shift;
        if (this.noteMode != 0) {
            if (lastH == 1 && spaces[0] == this.marginWidth) {
                shift = -1;
            } else {
                spaces[0] = this.marginWidth;
                shift = 1;
            }
        } else {
            // The line origin is converted to page pixels by adding the section column offset, the
            // table xOffset, the left and top margins and endOffset.
            int ox = (int) units.twipsToPixels(this.tableProps.getColumnOffsets()[this.columnIndex]) + originX + this.xOffset;
            int oy = originY + this.endOffset;
            int screenX = (int) units.twipsToPixels(this.leftMargin) + ox;
            int screenY = (int) (oy + units.twipsToPixels(this.topMargin));
            shift = this.pageRenderer.findWrapSpaces(screenX, screenY, height, width, spaces, lastH, depth);
            // When at least two values come back and the first space is 0, the second value
            // becomes the indent of the line.
            if ((shift != -1 ? shift : lastH) >= 2 && spaces[0] == 0) {
                this.indent = spaces[1];
            } else {
                this.indent = 0;
            }
        }
        return shift;
    }

    /**
     * Scans downward from the line origin, one wrap-manager step at a time, while the wrap manager
     * reports spaces[0] as 0 and spaces[1] equal to height, stopping at the column limit. breakY
     * receives the last probed y in line coordinates, or -1 when no such position exists. Example:
     * step 10, starting at page y 200 with endOffset plus top margin 150, and a stop at the first
     * probe give breakY 50.
     */
    @Override
    public int findWrapBreak(int originX, int originY, int width, int height, int[] spaces, IntRef breakY) {
        int ox = (int) units.twipsToPixels(this.tableProps.getColumnOffsets()[this.columnIndex]) + originX + this.xOffset;
        int oy = originY + this.endOffset;
        int screenX = (int) units.twipsToPixels(this.leftMargin) + ox;
        int screenY = (int) (oy + units.twipsToPixels(this.topMargin));
        int shift = -1;
        breakY._value = -1;
        if (screenY < this.lineOffset + this.availableHeight) {
            int inc = this.pageRenderer.getStep();
            do {
                shift = this.pageRenderer.findWrapSpaces(screenX, screenY, height, width, spaces, 0, 0);
                screenY += inc;
            } while (spaces[0] == 0 && spaces[1] == height && screenY < this.lineOffset + this.availableHeight);
            if (spaces[0] == 0 && spaces[1] == height) {
                shift = -1;
                breakY._value = -1;
            } else {
                breakY._value = screenY - inc - this.endOffset - (int) units.twipsToPixels(this.topMargin);
            }
        }
        if (shift >= 2 && spaces[0] == 0) {
            this.indent = spaces[1];
        } else {
            this.indent = 0;
        }
        return shift;
    }

    @Override
    public boolean isNestedLayout() {
        return false;
    }

    /**
     * A negative index means no header. A header block is built once per index in note mode 1 and
     * cached in _pages.
     */
    private HeaderFooterBlock getHeaderPage(int headerPageIdx) {
        HeaderFooterBlock headerPage;
        if (headerPageIdx < 0) {
            headerPage = null;
        } else {
            headerPage = this._pages.getHeaderBlock(headerPageIdx);
            if (headerPage == null) {
                DocumentRangeEditor doc = _wordDocument.getHeaders().getSubDocument(headerPageIdx);
                this.noteMode = 1;
                headerPage = this.createNoteBlock(doc);
                this.noteMode = 0;
                this._pages.setHeaderBlock(headerPageIdx, headerPage);
            }
        }
        return headerPage;
    }

    /**
     * A footer block is built once per index in note mode 2 and cached, the same way as headers.
     */
    private HeaderFooterBlock getFooterPage(int footerPageIdx) {
        HeaderFooterBlock footerPage;
        if (footerPageIdx < 0) {
            footerPage = null;
        } else {
            footerPage = this._pages.getFooterBlock(footerPageIdx);
            if (footerPage == null) {
                DocumentRangeEditor doc = _wordDocument.getFooters().getSubDocument(footerPageIdx);
                this.noteMode = 2;
                footerPage = this.createNoteBlock(doc);
                this.noteMode = 0;
                this._pages.setFooterBlock(footerPageIdx, footerPage);
            }
        }
        return footerPage;
    }

    /**
     * Lays out the whole sub-document at marginWidth with this object as listener, so its graphics
     * reach addGraphic in the current note mode.
     */
    private HeaderFooterBlock createNoteBlock(DocumentModelCore doc) {
        this.noteLayout.setUnits(units);
        this.noteLayout.setLayoutWidth(this.marginWidth);
        this.noteLayout.setPageLayoutListener(this);
        this.noteLayout.setLayoutFlags(true, false);
        this.noteLayout.setWrapOptions(true, 88);
        DocumentBoxTree headerHost = new DocumentBoxTree(_wordDocument, doc, this.noteLayout);
        headerHost.layoutAll();
        return new HeaderFooterBlock(headerHost);
    }

    /**
     * Writes a debug message to the Android log under the tag PageLayoutWrapper.
     */
    private static void logDebug(String message) {
        logMessage("PageLayoutWrapper", message);
    }

    private static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public int getNoteMode() {
        return this.noteMode;
    }

    /**
     * Places a note met during paragraph layout and returns the extra height the caller must
     * account for. Endnotes are only registered and return 0. Footnotes are laid out, added to the
     * current column's regular floats, and yOffset is advanced by their height, plus a 150-twip
     * gap for the column's first note.
     */
    @Override
    public int insertNote(int note, int posStart, String label, boolean isEndNote) {
        int addedHeight;
        if (isEndNote) {
            logDebug("Insert endnote id:" + note + " pos:" + posStart + " p:" + this._pageIdx + " c:" + this.columnNumber);
            PageLine floatLine = this._pages.findNote(note, isEndNote);
            if (floatLine == null) {
                floatLine = new PageLine(true);
            }
            floatLine.setId(note);
            floatLine.setPosition(posStart);
            floatLine.setLabel(label);
            this._pages.addNote(floatLine);
            addedHeight = 0;
        } else {
            logDebug("Insert footnote id:" + note + " pos:" + posStart + " p:" + this._pageIdx + " c:" + this.columnNumber);
            PageLine floatLine = this._pages.findNote(note, isEndNote);
            if (floatLine == null) {
                floatLine = new PageLine(false);
            }
            int oldFloatHeight = floatLine.getHeight();
            floatLine.setId(note);
            this.layoutNote(floatLine, this.lineHeightPx);
            // A footnote takes at most 80% of availableHeight. Example: 1000 px available caps it
            // at 800.
            floatLine.setHeight((int) Math.min(floatLine.getHeight(), 0.8 * this.availableHeight));
            floatLine.setPosition(posStart);
            floatLine.setWidth(this.lineHeightPx);
            floatLine.setLabel(label);
            boolean first = false;
            boolean inColumn = this.currentColumns.hasFloatWithId(note);
            if (this.currentColumns.getRegularFloatRow(this.columnNumber) == null || this.currentColumns.getRegularFloatRow(this.columnNumber).size() == 0) {
                first = true;
            }
            this.currentColumns.addFloat(floatLine, this.columnNumber);
            float previousOffset = this.yOffset;
            float floatHeight = floatLine.getHeight();
            // Example: the column's first footnote of 120 px at yOffset 400 moves yOffset to 520
            // plus the pixel value of 150 twips.
            this.yOffset = (int) ((first ? units.twipsToPixels(150) : 0.0F) + floatHeight + previousOffset);
            this._pages.addNote(floatLine);
            // Height is reported only for notes at or after the pass start. A note exactly at the
            // start counts only if it is new to the column or its height changed, so space already
            // counted is not counted twice.
            if (posStart >= this.startPosition && (posStart != this.startPosition || !inColumn || oldFloatHeight != floatLine.getHeight())) {
                float newHeight = floatLine.getHeight();
                addedHeight = (int) ((first ? units.twipsToPixels(150) : 0.0F) + newHeight);
            } else {
                addedHeight = 0;
            }
        }
        return addedHeight;
    }

    /**
     * Lays out the note's sub-document again only when its width differs from the column width or
     * the document's notes version changed. The note's height is then the height of its full text.
     */
    private void layoutNote(PageLine floatLine, int height) {
        if (floatLine.getWidth() != this.lineHeightPx || floatLine.getVersion() != _wordDocument.getNotesVersion()) {
            this.noteLayout.setUnits(units);
            this.noteLayout.setLayoutWidth(this.lineHeightPx);
            this.noteLayout.setPageLayoutListener(null);
            this.noteLayout.setLayoutFlags(true, false);
            DocumentRangeEditor doc = floatLine.isEndNote() ? _wordDocument.getEndnotes().getSubDocument(floatLine.getId())
                    : _wordDocument.getFootnotes().getSubDocument(floatLine.getId());
            DocumentBoxTree footnoteHost = new DocumentBoxTree(_wordDocument, doc, this.noteLayout);
            footnoteHost.layoutAll();
            floatLine.setHost(footnoteHost, _wordDocument.getNotesVersion());
            floatLine.setHeight(footnoteHost.getRangeHeight(0, footnoteHost.getLength()));
        }
    }

    /**
     * Builds the label for a new note and registers a placeholder note line. Footnotes are counted
     * from the section start for restart type 1, from the page's first column start for type 2,
     * and otherwise from the document start. Endnotes are always counted from the document start.
     * Example: two earlier footnotes in the counted range give number 3, formatted with the note's
     * numbering format.
     */
    @Override
    public String createNoteLabel(int id, int position, boolean endNote) {
        String label;
        if (!endNote) {
            this.pageProps.seek(position);
            NoteDefinitionProperty footnoteProps = (NoteDefinitionProperty) this.pageProps.getProperty(315);
            int idx1;
            switch (footnoteProps.getRestartType()) {
                case 1:
                    idx1 = this._pages.countFloatsInRange(this.pageProps.getStartPosition(), position, false);
                    break;
                case 2:
                    idx1 = this._pages.countFloatsInRange(this.currentColumns.getColumnStart(0), position, false);
                    break;
                default:
                    idx1 = this._pages.countFloatsInRange(0, position, false);
                    break;
            }
            idx1++;
            label = ListNumberFormatter.formatNumber(idx1, footnoteProps.getNumberingFormat());
        } else {
            this.pageProps.seek(position);
            NoteDefinitionProperty endnoteProps = (NoteDefinitionProperty) this.pageProps.getProperty(316);
            label = ListNumberFormatter.formatNumber(this._pages.countFloatsInRange(0, position, true) + 1, endnoteProps.getNumberingFormat());
        }
        PageLine floatLine = new PageLine(endNote);
        floatLine.setId(id);
        floatLine.setPosition(position);
        floatLine.setLabel(label);
        this._pages.addNote(floatLine);
        return label;
    }

    /**
     * Adds a graphic already placed on the page to the wrap manager at its stored position, unless
     * its wrap type is 3.
     */
    private void drawBox(PageGraphicRef pgr) {
        GraphicElement gr = _wordDocument.getGraphic(pgr._id);
        assert gr != null;
        int wrapType = gr.getWrapType();
        assert wrapType != 0;
        if (wrapType != 3) {
            this.pageRenderer.addObject(gr, pgr.x, pgr.y);
        }
    }

    /**
     * Makes room for a note by growing the last line box of the tallest cell in the previous table
     * row by diff. It sets noteSplit to advance and noteSpacing to diff so the table code lays out
     * the row again. It returns false, changing nothing, when diff is not positive or there is no
     * previous row.
     */
    @Override
    public boolean extendLastCell(int diff, boolean advance) {
        boolean extended;
        if (diff > 0 && this.layoutState.lastLine != null) {
            this.noteSplit = advance;
            this.noteSpacing = diff;
            PageLayout cell = this.layoutState.lastLine;
            LayoutIterator lastElement = cell.elementIterator(cell.length() - 1);
            LayoutElement pageElement = lastElement.next();
            ((LayoutBox) pageElement).setHeight(pageElement.height() + diff);
            ((LayoutBox) pageElement).setCachedOffset(0);
            lastElement.adjustHeight(0, diff);
            lastElement.previous();
            lastElement.next();
            extended = true;
        } else {
            extended = false;
        }
        return extended;
    }

    /**
     * Saved start of a vertically merged cell: savedTop is the bottom limit and savedBottom the y
     * offset, despite their names. row is the row of the merge's first part.
     */
    class CellState
    {
        PageLayout cell;
        int startIndex;
        int savedPage;
        int savedColumn;
        int savedTop;
        int savedBottom;
        int savedStartOffset;
        int savedEndOffset;
        PageLayout lastLine;
        int row;
    }

    /**
     * Table cursor shared by the table methods. startPage and startColumn follow the cell being
     * laid out, firstPage and firstColumn hold the furthest position reached, and endPage and
     * endColumn with endY (limit) and endX (y) hold the furthest row end. lastBox is the tallest
     * cell of the current row and lastLine that of the previous row.
     */
    class LayoutState
    {
        PageLayout lastLine;
        public int pageStart;
        public int columnStart;
        PageLayout lastBox;
        public int offsetX;
        public int offsetY;
        public IntRef startPage = new IntRef();
        public IntRef startColumn = new IntRef();
        public IntRef firstPage = new IntRef();
        public IntRef firstColumn = new IntRef();
        public IntRef endPage = new IntRef();
        public IntRef endColumn = new IntRef();
        public int endY = 0;
        public int endX = 0;
    }
}
