/*
 * Lays out one paragraph at a time into a tree of layout boxes, one box per line, wrapping text
 * around the free horizontal segments that a PageViewState reports beside anchored objects. Every
 * public entry point funnels into layoutParagraph, which binds the paragraph properties and calls
 * layoutLines. layoutLines walks a LayoutIterator over the existing boxes, reusing a box whose
 * line cannot have changed or calling layoutLine, then grows, shrinks, adds or removes boxes so
 * that their lengths still cover the paragraph. layoutLine feeds each run to the text,
 * special-character, field, graphic or math routine, sharing one LayoutState and backing up to
 * checkpoints copied into savedState whenever a run does not fit. Anchored objects found on a line
 * are kept as pooled Segment chains and handed to the page view once the line ends, and all
 * working values sit in fields, so one instance lays out one paragraph at a time.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.SpanPropertiesCursor;
import com.fenlerel.office.word.documentModel.properties.TablePropertyResolver;
import com.fenlerel.office.word.documentModel.properties.TextPropertyCursor;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.layout.IntArrayBox;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.ListInfo;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.pageView.PageViewState;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.util.CharUtils;
import com.fenlerel.util.IntArrays;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Lays out the lines of a paragraph into layout boxes,
 * wrapping the text around the free segments reported by the page view.
 * </p>
 */
class AnchoredLayoutParams {
    /**
     * The working document.
     */
    DocumentModelCore document;
    /**
     * The working word document.
     */
    DocumentModel wordDocument;
    /**
     * The canvas used for text measurements.
     */
    PageCanvas textMeasurer;
    /**
     * The box tree of the paragraph being laid out.
     */
    DocumentBoxTree paragraphBox;
    /**
     * Resolver of the current paragraph properties.
     */
    private ParagraphPropertiesResolver paragraphCursor;
    /**
     * Iterator over the span properties of the current paragraph.
     */
    private SpanPropertiesCursor runIterator;
    /**
     * The section properties of the current paragraph.
     */
    SectionPropertiesCache sectionProperties;
    /**
     * Cursor over the field values, used while field values are displayed.
     */
    private TextPropertyCursor pageFields;
    /**
     * Holder for values returned by reference.
     */
    private final IntRef valueHolder = new IntRef();
    /**
     * Box iterators supplied by the caller, if any.
     */
    private List<LayoutIterator> cachedBoxes;
    /**
     * The page view used to find free segments and to place anchored objects.
     */
    private PageViewState pageView = null;
    /**
     * Page number used for PAGE fields.
     */
    private int pageNumber;
    /**
     * Flag to mark that field values have to be computed.
     */
    private boolean fieldCodesVisible = false;
    /**
     * The available column width.
     */
    int columnWidth;
    /**
     * Flag to mark if page/textbox is full.
     */
    boolean pageFull;
    /**
     * The start document position of the current paragraph.
     */
    int paragraphStart;
    /**
     * The length of the current paragraph.
     */
    int paragraphLength;
    /**
     * The position where layout may stop if nothing changed.
     */
    private int endPosition;
    /**
     * The available vertical space.
     */
    public int maxHeight;
    /**
     * The vertical space used so far.
     */
    public int usedHeight;
    /**
     * The start position of the layout.
     */
    public int lastPosition;
    /**
     * The end position of the layout.
     */
    public int layoutEnd;
    /**
     * Flag to mark that the paragraph did not fit into the available space.
     */
    public boolean paragraphBroken;
    /**
     * Set to <code>true</code> in case the resulting layout tree
     * differs from the initial layout tree.
     */
    public boolean layoutChanged;
    /**
     * The special character that stopped the layout.
     */
    public char pendingSpecialChar;
    /**
     * Left indent read from getLeftIndent, in tenths; it is converted to pixels as the left offset
     * of every line and is subtracted from both line widths in loadSpacing.
     */
    private int indentTop;
    /**
     * Indent read from getFirstLineIndent, in tenths; layoutLine uses it as the right offset of
     * every line, and loadSpacing subtracts it from both the first-line and the other-line width.
     */
    private int indentBottom;
    /**
     * Indent read from getRightIndent, in tenths; it is added to the left offset and subtracted
     * from the width on the first line only, so later lines do not carry it.
     */
    private int indentExtra;
    /**
     * Pixel width of the line content, rounded up from state.x or copied from a reused box;
     * layoutLines stores it as the box's space-before value and subtracts the trailing space width
     * from it for the box width.
     */
    private int measuredWidth;
    /**
     * The width available on other lines.
     */
    float lineWidth;
    /**
     * The width available on the first line.
     */
    float firstLineWidth;
    /**
     * The height of the current line.
     */
    private int lineHeight;
    /**
     * The baseline offset of the current line.
     */
    private int lineBottom;
    /**
     * Value stored in the box with setCachedOffset: the column width normally, or 0 when extra top
     * space or the final paragraph spacing was folded into the line. needsLayout reuses a box only
     * while its cached offset equals the column width, so a zero here forces that line to be laid
     * out again next time.
     */
    private int lineOffset;
    /**
     * The space to add after the end of the paragraph.
     */
    private float trailingSpace;
    /**
     * The width of the list label of the paragraph.
     */
    private float paragraphIndent;
    /**
     * The line spacing value, a multiplier or pixels depending on the mode.
     */
    private float lineSpacing;
    /**
     * The line spacing mode.
     */
    private int lineSpacingMode;
    /**
     * Flag to mark if we are working with a Right To Left paragraph.
     */
    private boolean rightToLeft;
    /**
     * Flag to mark that the last line may be shrunk to the remaining space.
     */
    private boolean wrapAllowed;
    /**
     * Lines starting up to this position may be fitted to the remaining space.
     */
    private int visibleLimit;
    private List<LayoutIterator> unusedPlaceholder;
    /**
     * Extra top space added once to the first line laid out or reused in this call, to its height
     * and baseline, and then cleared.
     */
    private int topExtra = 0;
    /**
     * Space added to the remaining height when a nested line does not fit and the previous box is
     * stretched; it is cleared once the last line of the last paragraph has absorbed the pending
     * spacing.
     */
    private int spaceCarry = 0;
    /**
     * Spacing added to the height of the line that ends the paragraph when lastParagraph is set.
     */
    private int spacingPending = 0;
    /**
     * Spacing that has to stay free below the lines; it counts in the fit test, drops by each
     * line's height down to 0 and is added to the final line of the last paragraph.
     */
    private int trailingSpacing = 0;
    /**
     * Marks that the paragraph's final line takes the pending and trailing spacing into its own
     * height.
     */
    private boolean lastParagraph = false;
    /**
     * Pooled segments.
     */
    private Segment freeSegments;
    /**
     * The state to restart from on layout retries.
     */
    LayoutState savedState = new LayoutState();
    /**
     * The layout state.
     */
    LayoutState state = new LayoutState();
    protected boolean wordWrap;

    /**
     * The page view may be null: layoutGraphic then lays every graphic out inline and
     * updateBreakPositions treats the whole line width as one free segment.
     */
    public AnchoredLayoutParams(PageViewState pageView,
                                boolean wordWrap,
                                TablePropertyResolver tblResolver) {
        // Both property readers below share the table resolver, so paragraph and span properties
        // inside tables resolve against the same table state.
        this.wordWrap = wordWrap;
        this.pageView = pageView;
        paragraphCursor = new ParagraphPropertiesResolver(false, tblResolver);
        runIterator = new SpanPropertiesCursor(tblResolver);
    }

    /**
     * Clears the two property readers and the change flag only; the segment pool and both
     * LayoutState objects keep their contents between paragraphs.
     */
    public void reset() {
        paragraphCursor.clear();
        runIterator.clear();
        layoutChanged = false;
    }

    /**
     * Lays out with an iterator stack supplied by the caller instead of looking one up in the
     * tree; innerTable is passed on as the wrapAllowed argument. The stack is dropped again
     * afterwards, so later calls look up their own iterators.
     */
    public void layoutWithBoxes(DocumentBoxTree paragraphTree,
                                int documentPos,
                                int visibleLimit,
                                int endPos,
                                int availableWidth,
                                PageCanvas textMeasurer,
                                List<LayoutIterator> boxes,
                                int availableSpace,
                                boolean pageFull,
                                SectionPropertiesCache sectionProperties,
                                boolean innerTable,
                                int top,
                                int spaceCarry,
                                int spacingPending,
                                int trailingSpacing,
                                boolean lastParagraph) {
        // layoutLines checks this field to decide whether to relocate the last supplied iterator
        // or to call findBoxIterators.
        cachedBoxes = boxes;
        layoutParagraph(paragraphTree, documentPos, visibleLimit, endPos, availableWidth, textMeasurer, availableSpace, pageFull, sectionProperties, innerTable, top, spaceCarry, spacingPending, trailingSpacing, lastParagraph);
        cachedBoxes = null;
    }

    /**
     * Lays out with unlimited height (Integer.MAX_VALUE), with the page not full, without fitting
     * the last line to the remaining space and with no extra top, carried, pending or trailing
     * spacing.
     */
    public void layoutSimple(DocumentBoxTree paragraphTree,
                             int documentPos,
                             int visibleLimit,
                             int limitPos,
                             int availableWidth,
                             PageCanvas textMeasurer,
                             SectionPropertiesCache sectionProperties) {
        layoutParagraph(paragraphTree, documentPos, visibleLimit, limitPos, availableWidth, textMeasurer, Integer.MAX_VALUE, false, sectionProperties, false, 0, 0, 0, 0, false);
    }

    /**
     * Same as layoutSimple but with a height limit, a page-full flag and the option to fit lines
     * starting up to visibleLimit into the space that is left.
     */
    public void layoutWithLimit(DocumentBoxTree paragraphTree,
                                int documentPos,
                                int visibleLimit,
                                int limitPos,
                                int availableWidth,
                                PageCanvas textMeasurer,
                                int availableSpace,
                                boolean pageFull,
                                SectionPropertiesCache sectionProperties,
                                boolean wrapAllowed) {
        layoutParagraph(paragraphTree, documentPos, visibleLimit, limitPos, availableWidth, textMeasurer, availableSpace, pageFull, sectionProperties, wrapAllowed, 0, 0, 0, 0, false);
    }

    /**
     * Stores every argument in fields, because the line routines read them from there rather than
     * taking parameters. limitPos becomes endPosition, the position where layout may stop early if
     * the boxes up to it did not change.
     */
    public void layoutParagraph(DocumentBoxTree paragraphBox,
                                int documentPos,
                                int visibleLimit,
                                int limitPos,
                                int availableWidth,
                                PageCanvas textMeasurer,
                                int availableSpace,
                                boolean pageFull,
                                SectionPropertiesCache sectionProperties,
                                boolean wrapAllowed,
                                int top,
                                int spaceCarry,
                                int spacingPending,
                                int trailingSpacing,
                                boolean lastParagraph) {
        // The spacing values are copied into fields that layoutLines and layoutLine use up:
        // topExtra and trailingSpacing drop back to 0 as lines absorb them.
        topExtra = top;
        this.spaceCarry = spaceCarry;
        this.spacingPending = spacingPending;
        this.trailingSpacing = trailingSpacing;
        this.lastParagraph = lastParagraph;
        maxHeight = availableSpace;
        this.sectionProperties = sectionProperties;
        this.pageFull = pageFull;
        this.wrapAllowed = wrapAllowed;

        this.paragraphBox = paragraphBox;
        columnWidth = availableWidth;
        this.textMeasurer = textMeasurer;
        document = paragraphBox._document;
        wordDocument = paragraphBox._wordDocument;
        layoutChanged = false;
        this.visibleLimit = visibleLimit;
        this.endPosition = limitPos;
        // usedHeight restarts at 0 for each paragraph, so maxHeight is the space available to this
        // paragraph alone.
        this.usedHeight = 0;
        paragraphBroken = false;
        pendingSpecialChar = '\0';
        paragraphStart = documentPos;
        // The paragraph length is clipped to the text held by the box tree; for example, a
        // paragraph starting at 90 with length 20 in a tree holding 100 characters is laid out as
        // 10 characters.
        paragraphLength = document.getElementLength(documentPos, ElementPropertiesType.paragraphProperties);
        if (paragraphStart + paragraphLength > paragraphBox._documentLengthInTree) {
            paragraphLength = paragraphBox._documentLengthInTree - paragraphStart;
        }
        ElementProperties paragraphProperties =
                document.getElementProperties(documentPos, ElementPropertiesType.paragraphProperties);
        // The resolver is bound to the inclusive range from the paragraph start to its last
        // character, so the end index is start plus length minus one.
        paragraphCursor.bindProperties(paragraphProperties,
                documentPos,
                (documentPos + paragraphLength) - 1,
                document, wordDocument, false);
        // The resolver works in tenths, so the pixel column width is converted before it is handed
        // over.
        paragraphCursor.setAvailableWidth(textMeasurer.pixelsToTenths(availableWidth));
        layoutLines(documentPos);
        // The document, box tree and canvas references are released after layout; wordDocument and
        // sectionProperties stay set until the next call replaces them.
        document = null;
        this.paragraphBox = null;
        this.textMeasurer = null;
    }

    /**
     * Walks the boxes of the paragraph from the first visible position, laying out or reusing one
     * line per box and fixing box lengths and heights so they cover the paragraph. It stops at the
     * paragraph end, when the stop position is reached with nothing changed, when a line no longer
     * fits (setting paragraphBroken), or, with wordWrap, after a stopping special character.
     * layoutEnd receives the position where it stopped.
     */
    protected void layoutLines(int documentPos) {
        // Layout never starts before visibleLimit; lines before that position are left as they
        // are.
        int startingPos = Math.max(documentPos, visibleLimit);
        IntRef positionHolder = this.valueHolder;
        List<LayoutIterator> localCache;
        if (cachedBoxes == null) {
            // findBoxIterators puts into the holder how far startingPos lies inside the box it
            // found, so subtracting that offset moves pos back to the start of that box; for
            // example, startingPos 130 inside a box starting at 120 gives an offset of 10 and pos
            // 120.
            localCache = paragraphBox.findBoxIterators(startingPos, positionHolder);
        } else {
            localCache = cachedBoxes;
            // A supplied stack has its last iterator relocated and is taken to start exactly at
            // its box, so the offset is set to 0.
            LayoutIterator relocatedIterator = localCache.get(localCache.size() - 1).relocate();
            localCache.set(localCache.size() - 1, relocatedIterator);
            positionHolder._value = 0;
        }
        int pos = startingPos - positionHolder._value;
        LayoutIterator boxCursor = localCache.get(localCache.size() - 1);
        LayoutBox box = (LayoutBox) boxCursor.next();
        LayoutIterator parent = null;
        LayoutElement parentBox;
        // With nested iterators the element of the enclosing level is used as the lock for tree
        // changes; a single level locks the document box itself.
        if (localCache.size() > 1) {
            parent = localCache.get(localCache.size() - 2);
            parentBox = parent.peek();
        } else {
            parentBox = paragraphBox._documentBox;
        }
        if (fieldCodesVisible) {
            // The field cursor has to start at the same position as the first line so handleFields
            // can compare run positions with it.
            pageFields.setDocumentPosition(document, pos);
        }
        // Only a line starting exactly at the paragraph start counts as the first line, so the
        // list label and the first-line indent apply only when layout starts there.
        boolean lineBegun = (documentPos == pos);
        // Set just before the first position, so addAnchoredGraphic records every anchored object
        // from this position on; justifyLine moves it forward as objects are placed.
        state.lastBreakPos = pos - 1;
        this.lastPosition = pos;
        // Line spacing has to be loaded before any line is measured; both values feed the height
        // formulas in placeLine and layoutLine.
        loadLineSpacing();
        loadSpacing();
        rightToLeft = paragraphCursor.isRightToLeft();
        boolean limitReached = false;
        int consumed = pos - documentPos;
        while (consumed < paragraphLength
                && !limitReached
                && (!wordWrap || pendingSpecialChar == '\0' || pendingSpecialChar == '\ue002')) {
            runIterator.setPosition(wordDocument, document, pos);
            // Measure the list label on the first line
            if (lineBegun) {
                // The label width is measured only for the first line and is added to state.x when
                // layoutLine reaches the paragraph start.
                paragraphIndent = 0.0F;
                ListInfo info = box.getListInfo();
                if (info != null) {
                    paragraphCursor.getListInfo().applyTo(textMeasurer);
                    String label = ListNumberFormatter.formatLabel(wordDocument, info, paragraphCursor);
                    paragraphIndent = ListNumberFormatter.measureLabelWidth(wordDocument, label, textMeasurer, paragraphCursor);
                }
            }
            // Default cached offset; the reuse path and layoutLine set it to 0 when they fold
            // extra space into the line.
            lineOffset = columnWidth;
            boolean layoutReused;
            int layoutLength;
            // An existing box is reused only when the page is already full and needsLayout finds
            // nothing that could change the line; its stored length, width and height are taken as
            // they are.
            if (pageFull && !needsLayout(box, pos)) {
                layoutLength = box.length();
                measuredWidth = box.width();
                lineHeight = box.height();
                state.startPosition = pos;
                // The trailing space shrinks by each line's height and never goes below 0; for
                // example, 30 pixels left and an 18-pixel line leave 12, and the next such line
                // leaves 0.
                trailingSpacing = Math.max(0, trailingSpacing - lineHeight);
                // Pending top space is added to the reused box's height and indent once and then
                // cleared.
                if (topExtra != 0) {
                    lineHeight += topExtra;
                    box.setIndent(box.getIndent() + topExtra);
                    topExtra = 0;
                    lineOffset = 0;
                }
                // When this box ends the last paragraph, the pending and trailing spacing go into
                // its height and the carried space is cleared.
                if (lastParagraph && pos + layoutLength == paragraphStart + paragraphLength) {
                    lineHeight += spacingPending + trailingSpacing;
                    spaceCarry = 0;
                    trailingSpacing = 0;
                    lineOffset = 0;
                }
                // The tree holds summed sizes, so a changed box height is also applied to the
                // cursor, and the new cached offset is stored with it.
                if (lineHeight != box.height()) {
                    int delta = lineHeight - box.height();
                    box.setHeight(lineHeight);
                    boxCursor.adjustHeight(0, delta);
                    box.setCachedOffset(lineOffset);
                }
                layoutReused = true;
            } else {
                layoutLength = layoutLine(lineBegun, pos);
                layoutReused = false;
            }
            if (isWrapAllowed(state) || !state.lineBroken && usedHeight + lineHeight + trailingSpacing <= maxHeight) {
                // The length the box had before this line was laid out decides below whether
                // characters move to or from the boxes that follow.
                int oldLength = box.length();
                // All tree changes of one line happen while holding the lock on the enclosing
                // element.
                synchronized (parentBox) {
                    usedHeight += lineHeight;
                    if (!layoutReused) {
                        // The character counts of the segments, taken from every even break index,
                        // have to add up to the characters the line consumed.
                        if (DebugFlags.DEBUG) {
                            int debugSum = state.segmentWidths[0];
                            for (int position = 2; position < state.breakCount; position += 2) {
                                debugSum += state.segmentWidths[position >> 1];
                            }
                            DebugFlags.check(debugSum == layoutLength);
                        }
                        // The line that ends the last paragraph takes the pending and trailing
                        // spacing into both the used height and its own height.
                        if (lastParagraph && pos + layoutLength == paragraphStart + paragraphLength) {
                            usedHeight = usedHeight + spacingPending + trailingSpacing;
                            lineHeight = lineHeight + spacingPending + trailingSpacing;
                            spaceCarry = 0;
                            trailingSpacing = 0;
                            lineOffset = 0;
                        }
                        // splitRun may swap the box for one of another class, so the returned box
                        // replaces the local reference before anything is set on it.
                        box = splitRun(boxCursor, box);
                        int deltaLength = layoutLength - oldLength;
                        box.setLength(layoutLength);
                        // The space-after value is the character count without trailing spaces; a
                        // 12-character line ending in 2 spaces stores 10.
                        box.setSpaceAfter(layoutLength - state.trailingCount);
                        box.setCachedOffset(lineOffset);
                        boxCursor.adjustLength(deltaLength);
                        // Reposition cursor
                        boxCursor.previous();
                        boxCursor.next();
                        // The height difference is computed before the new height is stored, and
                        // any non-zero difference marks the layout as changed.
                        int heightDelta = lineHeight - box.height();
                        box.setHeight(lineHeight);
                        // The box indent receives the baseline offset of the line.
                        box.setIndent(lineBottom);
                        if (heightDelta != 0) {
                            layoutChanged = true;
                        }
                        // The box width leaves out trailing spaces and is rounded up; 200 pixels
                        // with 8.4 of trailing space gives 191.6 plus 0.999, which truncates to
                        // 192.
                        int newWidth = (int) (measuredWidth - state.trailingWidth + 0.999);
                        int widthDelta = newWidth - box.width();
                        box.setWidth(newWidth);
                        // The space-before value keeps the full width including trailing spaces.
                        box.setSpaceBefore(measuredWidth);
                        boxCursor.adjustHeight(widthDelta, heightDelta);
                        boxCursor.previous();
                        boxCursor.next();
                        // The line became shorter, so the characters it gave up have to belong to
                        // another box.
                        if (layoutLength < oldLength) {
                            // If the old box did not reach the paragraph end, the next box exists
                            // and grows by the lost characters; deltaLength is negative, so
                            // subtracting it adds them.
                            if (oldLength < paragraphLength - consumed) {
                                // Give the rest to the next box
                                box = (LayoutBox) boxCursor.next();
                                box.setLength(box.length() - deltaLength);
                                boxCursor.adjustLength(-deltaLength);
                                boxCursor.previous();
                                boxCursor.next();
                            } else {
                                assert oldLength == paragraphLength - consumed;
                                // The old box reached the paragraph end, so a new box holding the
                                // lost characters is added after it.
                                box = new LayoutBox();
                                box.setLength(-deltaLength);
                                boxCursor.add(box);
                                boxCursor.previous();
                                boxCursor.next();
                                layoutChanged = true;
                            }
                        } else if (layoutLength == oldLength) {
                            // Same length as before: if the line reaches the stop position, an
                            // unchanged layout ends the walk, while a changed one sets pageFull so
                            // later lines are reused when needsLayout allows.
                            if (pos + layoutLength >= endPosition) {
                                if (layoutChanged) {
                                    pageFull = true;
                                } else {
                                    limitReached = true;
                                }
                            }
                            // Moves to the next box, if it is a LayoutBox, for the next line.
                            if (boxCursor.hasNext()) {
                                LayoutElement nextElement = boxCursor.next();
                                box = nextElement instanceof LayoutBox ? (LayoutBox) nextElement : box;
                            }
                        } else if (layoutLength > oldLength) {
                            // Remove or shorten the following boxes
                            int delta = deltaLength;
                            while (delta > 0) {
                                LayoutBox check = (LayoutBox) boxCursor.next();
                                int len = check.length();
                                if (len <= delta) {
                                    delta -= len;
                                    boxCursor.remove();
                                    layoutChanged = true;
                                    // When the growth used up whole boxes exactly, the cursor
                                    // moves on to the box after them.
                                    if (delta == 0 && boxCursor.hasNext()) {
                                        LayoutElement nextElement = boxCursor.next();
                                        box = nextElement instanceof LayoutBox ? (LayoutBox) nextElement : box;
                                    }
                                    continue;
                                }
                                check.setLength(len - delta);
                                boxCursor.adjustLength(-delta);
                                box = check;
                                delta = 0;
                            }
                            boxCursor.previous();
                            boxCursor.next();
                        }
                    } else {
                        // The reused box keeps its length, so only the stop test and the move to
                        // the next box are needed.
                        if (pos + layoutLength >= endPosition) {
                            if (layoutChanged) {
                                pageFull = true;
                            } else {
                                limitReached = true;
                            }
                        }
                        if (boxCursor.hasNext()) {
                            LayoutElement nextElement = boxCursor.next();
                            if (nextElement instanceof LayoutBox) {
                                box = (LayoutBox) nextElement;
                            }
                        }
                        boxCursor.previous();
                        boxCursor.next();
                    }
                    // The line is committed: consumed and pos move past it and later lines are no
                    // longer first lines.
                    consumed += layoutLength;
                    pos += layoutLength;
                    lineBegun = false;
                }
            } else {
                // The line does not fit
                boxCursor.previous();
                // Inside a nested element the box before the break is stretched to fill the rest
                // of the available height plus the carried space; for example, maxHeight 700,
                // usedHeight 640 and spaceCarry 5 add 65.
                if (document.getNestingLevel(pos) > 0) {
                    // Extend the last box for the remaining space
                    int remainingHeight = maxHeight - usedHeight;
                    int extraHeight = spaceCarry + remainingHeight;
                    // With no box before the break on this level, the space goes to an earlier
                    // level if the previous position is nested too: either the closest iterator
                    // that has a previous element, or the page view if it grants the extra space.
                    if (!boxCursor.hasPrevious()) {
                        if (document.getNestingLevel(pos - 1) > 0) {
                            if (parent != null && !parent.hasPrevious()) {
                                int index = localCache.indexOf(parent) - 1;
                                assert index < localCache.size();
                                LayoutIterator localIterator;
                                // The search steps back two entries at a time in the iterator
                                // stack until it finds an iterator with an element before its
                                // position.
                                for (localIterator = localCache.get(index); !localIterator.hasPrevious(); localIterator = localCache.get(index)) {
                                    index -= 2;
                                    assert index < localCache.size();
                                }
                                LayoutElement previousElement = localIterator.previous();
                                localIterator.next();
                                extendRun((LayoutBox) previousElement, localIterator, 0, extraHeight);
                            } else if (pageView.extendSpace(extraHeight, true)) {
                                usedHeight += extraHeight;
                            }
                        }
                    } else {
                        LayoutElement previousElement = boxCursor.previous();
                        boxCursor.next();
                        // A table grid before the break gets the space through the page view, then
                        // its last row height is computed again and the cursor height grows by the
                        // same amount.
                        if (previousElement instanceof TableGrid2) {
                            TableGrid2 grid = (TableGrid2) previousElement;
                            pageView.extendSpace(extraHeight, false);
                            usedHeight += extraHeight;
                            grid.computeRowHeight(grid.getRowsCount() - 1);
                            boxCursor.adjustHeight(0, extraHeight);
                        } else {
                            extendRun((LayoutBox) previousElement, boxCursor, 0, extraHeight);
                        }
                    }
                }
                // The paragraph continues elsewhere; the stop character is cleared so the caller
                // does not take the break for a special-character stop.
                paragraphBroken = true;
                pendingSpecialChar = '\0';
                break;
            }
        }
        // Everything from the paragraph start up to this position has been laid out or reused.
        this.layoutEnd = pos;
        assert cachedBoxes != null || localCache.size() == 1;
    }

    /**
     * Checks whether the given box has to be laid out again.
     *
     * @param line the layout box
     * @param pos  the document position of the box
     * @return <code>true</code> if a relayout is necessary
     */
    private boolean needsLayout(LayoutBox line, int pos) {
        // An IntArrayBox, which holds a split line, always needs layout.
        boolean relayoutReq = true;
        if (!(line instanceof IntArrayBox)) {
            int limit = pos + line.length();
            boolean allCaps = false;
            boolean eastAsian = false;
            int len;
            for (; pos < limit; pos += len) {
                ElementProperties properties =
                        document.getElementProperties(pos, ElementPropertiesType.spanProperties);
                len = document.getElementLength(pos, ElementPropertiesType.spanProperties);
                if (properties.getBooleanProperty(SpanProperties.allCaps, false)) {
                    char ch = document.getText(pos, len).charAt(0);
                    if (ch != '\ue000' && ch != '\ue001') {
                        if (ch == '\ue004' || ch == '\ue003') {
                            allCaps = true;
                        }
                    } else {
                        pendingSpecialChar = ch;
                    }
                } else {
                    // A span carrying a graphic index in eastAsianLayout forces a new layout
                    // unless that graphic's wrap type is 0.
                    int index = properties.getIntProperty(SpanProperties.eastAsianLayout, -1);
                    if (index >= 0) {
                        Integer wrapType = wordDocument.getGraphic(index).getWrapType();
                        if (wrapType == null || wrapType.intValue() != 0) {
                            eastAsian = true;
                        }
                    }
                }
            }
            // For plain text lines the shared state is reset to a single full-width query and the
            // free segments are fetched for the box's height; the box is reused only if at most
            // one segment comes back and its cached offset still equals the column width.
            if (!eastAsian && !allCaps) {
                state.breakLimit = 0;
                state.breakCount = 0;
                state.breakOffset = 0;
                state.leftOffset = 0.0F;
                state.rightOffset = 0.0F;
                state.lineLimit = columnWidth;
                state.lineBroken = false;
                updateBreakPositions(state, line.height(), false);
                if (state.breakCount <= 1 && line.getCachedOffset() == columnWidth) {
                    relayoutReq = false;
                }
            }
        }
        return relayoutReq;
    }

    /**
     * Stores the line segments into the box, replacing it with
     * an {@link IntArrayBox} when the line is split.
     *
     * @param boxCursor the cursor on the layout tree
     * @param box       the layout box of the line
     * @return the box holding the line
     */
    private LayoutBox splitRun(LayoutIterator boxCursor, LayoutBox box) {
        // A line in one segment with no downward offset is stored in a plain LayoutBox, so a split
        // box from an earlier layout is turned back into one.
        if (state.breakCount <= 1 && state.breakOffset <= 0) {
            if (box instanceof IntArrayBox) {
                LayoutBox child = new LayoutBox(box);
                boxCursor.set(child);
                boxCursor.previous();
                boxCursor.next();
                box = child;
            }
        } else {
            LayoutBox child;
            if (!(box instanceof IntArrayBox)) {
                // A split line needs an IntArrayBox; an existing one is kept so its arrays can be
                // reused when their lengths match.
                child = new IntArrayBox(box);
                boxCursor.set(child);
                boxCursor.previous();
                boxCursor.next();
            } else {
                child = box;
            }
            // breakWidths alternates segment widths with gap widths, so breakCount entries hold
            // (breakCount + 1) >> 1 segments; a count of 5 gives 3.
            int stopIndex = state.breakCount + 1 >> 1;
            // Count the non-empty segments
            int segmentCount = 1;
            // Segments holding no characters are dropped from the box; the first segment always
            // counts.
            for (int index = 1; index < stopIndex; index++) {
                segmentCount = state.segmentWidths[index] > 0 ? segmentCount + 1 : segmentCount;
            }
            // One width per kept segment with a gap between each pair, so 2 kept segments need 3
            // entries.
            int text = (segmentCount << 1) - 1;
            int[] desc = ((IntArrayBox) child).getHeights();
            if (desc == null || desc.length != text) {
                desc = new int[text];
            }
            int[] widths = ((IntArrayBox) child).getWidths();
            if (widths == null || widths.length != segmentCount) {
                widths = new int[segmentCount];
            }
            int textInfoIndex = 0;
            // For example, breakCount 5 with character counts 10, 0 and 6 keeps two segments:
            // entries 0 and 1 take the first width and gap, the empty middle segment adds its
            // width and gap to entry 1, and entry 2 takes the last width.
            for (int index = 0; index < stopIndex && textInfoIndex < segmentCount; index++) {
                if (index != 0 && state.segmentWidths[index] <= 0) {
                    // Merge empty segments into the gap before
                    desc[(textInfoIndex << 1) - 1] += state.breakWidths[index << 1];
                    desc[(textInfoIndex << 1) - 1] += state.breakWidths[(index << 1) + 1];
                } else {
                    widths[textInfoIndex] = state.segmentWidths[index];
                    desc[textInfoIndex << 1] = state.breakWidths[index << 1];
                    // The gap after the last kept segment is only stored while there is room for
                    // it in the array.
                    if ((textInfoIndex << 1) + 1 < text) {
                        desc[(textInfoIndex << 1) + 1] = state.breakWidths[(index << 1) + 1];
                    }
                    textInfoIndex++;
                }
            }
            int[] offsets = ((IntArrayBox) child).getOffsets();
            if (offsets == null || offsets.length != segmentCount) {
                offsets = new int[segmentCount];
            }
            // Offsets take the pixel widths of the first segment and of each later one whose width
            // is above 0.
            offsets[0] = state.segmentPositions[0];
            int k = 1;
            for (int index = 1; index < stopIndex && k < segmentCount; index++) {
                if (state.segmentPositions[index] > 0) {
                    offsets[k] = state.segmentPositions[index];
                    k++;
                }
            }
            ((IntArrayBox) child).setArrays(widths, desc, offsets);
            box = child;
        }
        return box;
    }

    /**
     * Adds a segment for an anchored object to the given state.
     *
     * @param state    the current state
     * @param lastPos  the document position of the object
     * @param point    the x offset of the object
     * @param styleId  the object id
     * @param height   the number of spaces before the object
     */
    private void addSegment(LayoutState state,
                            int lastPos,
                            int point,
                            int styleId,
                            int height) {
        // Segments come from the pool when there is one and are appended to the state's list, so
        // they keep the order in which the objects were met on the line.
        Segment base;
        if (freeSegments != null) {
            base = freeSegments;
            freeSegments = base.next;
        } else {
            base = new Segment();
        }
        base.position = lastPos;
        base.offset = point;
        base.styleId = styleId;
        base.extra = height;
        base.next = null;
        if (state.lastSegment != null) {
            state.lastSegment.next = base;
        }
        state.lastSegment = base;
        if (state.firstSegment == null) {
            state.firstSegment = base;
        }
    }

    /**
     * Clears the field runs of the given state.
     *
     * @param state the layout state instance.
     */
    private void clearFieldRuns(LayoutState state) {
        // Each run is unlinked from the next one; runs are not pooled, unlike segments.
        FieldRun next;
        for (FieldRun run = state.firstRun; run != null; run = next) {
            next = run.next;
            run.next = null;
        }
        state.firstRun = null;
        state.lastRun = null;
    }

    /**
     * Returns the segments of the given state to the pool.
     *
     * @param state the layout state
     */
    private void releaseSegments(LayoutState state) {
        // Every segment is pushed onto the pool, which reverses their order there; the state is
        // left with an empty list.
        Segment next;
        for (Segment segment = state.firstSegment; segment != null; segment = next) {
            next = segment.next;
            segment.next = freeSegments;
            freeSegments = segment;
        }
        state.firstSegment = null;
        state.lastSegment = null;
    }

    /**
     * Returns the segments placed after the current position to the pool.
     *
     * @param state the state object to be trimmed.
     */
    private void trimSegments(LayoutState state) {
        // Keeps the segments at or before the current position and pools the rest; for example,
        // segments at 10, 14 and 20 with position 15 keep 10 and 14.
        Segment segment = state.firstSegment;
        Segment temp = null;
        while (segment != null && segment.position <= state.position) {
            temp = segment;
            segment = segment.next;
        }
        if (temp != null) {
            temp.next = null;
            state.lastSegment = temp;
        } else {
            state.firstSegment = null;
            state.lastSegment = null;
        }
        while (segment != null) {
            temp = segment.next;
            segment.next = freeSegments;
            freeSegments = segment;
            segment = temp;
        }
    }

    /**
     * Lays out a single line.
     *
     * @param newLine     flag to mark the first line of the paragraph
     * @param documentPos the start position of the line
     * @return the number of consumed characters
     */
    protected final int layoutLine(boolean newLine, int documentPos) {
        // Resets every per-line value, chooses the first-line or other-line width and offsets,
        // then adds runs until a line break is decided. The loop leaves only through the return,
        // and returns the count of characters placed on the line after setting lineHeight,
        // lineBottom, measuredWidth and lineOffset for layoutLines.
        pendingSpecialChar = '\0';
        LayoutState state = this.state;
        state.startPosition = documentPos;
        state.checkpointPosition = -1;
        state.position = documentPos;
        state.leftOffset = 0.0F;
        state.breakCount = 0;
        state.breakLimit = 0;
        state.breakIndex = 0;
        state.segmentStart = documentPos;
        state.atLineStart = true;
        state.lineEmpty = true;
        state.needsRelayout = false;
        state.lineBroken = false;
        state.breakOffset = 0;
        state.fieldType = 0;
        state.fieldText = null;
        state.spaceCount = 0;
        // The first line uses the narrower first-line width and also shifts right by the extra
        // indent.
        if (newLine) {
            state.availableWidth = firstLineWidth;
            state.leftOffset = textMeasurer.tenthsToPixels(indentTop + indentExtra);
        } else {
            state.availableWidth = lineWidth;
            state.leftOffset = textMeasurer.tenthsToPixels(indentTop);
        }
        state.rightOffset = textMeasurer.tenthsToPixels(indentBottom);
        state.lineLimit = state.availableWidth;
        state.trailingCount = 0;
        state.trailingWidth = 0.0F;
        state.x = 0.0F;
        state.ascent = 0.0F;
        state.descent = 0.0F;
        state.leading = 0.0F;
        state.pendingAscent = 0.0F;
        int limitPos = paragraphStart + paragraphLength;
        while (true) {
            // A taller line or a move downward sets needsRelayout; the line then starts over from
            // its first character with the new segments.
            if (state.needsRelayout) {
                restartLine(state);
            }
            // Apply list indent if any
            if (state.position == paragraphStart) {
                state.x += paragraphIndent;
            }
            runIterator.setPosition(wordDocument, document, state.position);
            // The span end is inclusive, so a span ending at 49 seen from position 40 gives a run
            // of 10, clipped to the paragraph end.
            state.runLength = runIterator.getSpanEnd() - state.position + 1;
            if (state.runLength > limitPos - state.position) {
                state.runLength = limitPos - state.position;
            }
            if (fieldCodesVisible) {
                // Field boundaries can shorten the run so that each field value is laid out as its
                // own run.
                handleFields(state);
            }
            boolean lineCompleted;
            // The run kind is chosen by which span value is set: a special glyph, then a graphic
            // index from getSpacingValue, then a math index from getShadowValue; anything else is
            // text.
            if (runIterator.hasSpecialGlyph()) {
                lineCompleted = layoutTextRun(state);
            } else if (runIterator.getSpacingValue() >= 0) {
                lineCompleted = layoutGraphic(state);
            } else if (runIterator.getShadowValue() >= 0) {
                lineCompleted = layoutMath(state);
            } else {
                if (runIterator.hasUnderlineProperty() || runIterator.hasStrikeProperty()) {
                    updateFieldRun(state, false);
                }
                // The run's font goes into the canvas first; the line metrics become the maximum
                // of the line's and the run's values.
                runIterator.applyToRun(textMeasurer);
                float ascent = textMeasurer.getLayer().getAscent();
                float descent = textMeasurer.getLayer().getDescent();
                float lineLead = textMeasurer.getLayer().getLeading();
                float curDesc = Math.max(state.descent, descent);
                float curLead = Math.max(state.leading, lineLead);
                float base = Math.max(state.ascent, ascent);
                // Checks whether the taller line still fits its free segments; if they change,
                // needsRelayout is set and the text is not laid out on this pass.
                placeLine(state, base, state.pendingAscent, curDesc, curLead, false);
                if (!state.needsRelayout) {
                    float holdBase = state.ascent;
                    float holdDescent = state.descent;
                    float holdLead = state.leading;
                    state.ascent = base;
                    state.descent = curDesc;
                    state.leading = curLead;
                    int runConsumed;
                    // Metrics are committed before the text is laid out and are restored if the
                    // run placed nothing, so an unplaced run does not make the line taller.
                    if (state.fieldType != 0) {
                        runConsumed = layoutFieldText(state);
                    } else {
                        runConsumed = layoutText(document.getText(state.position, state.runLength), state);
                    }
                    if (runConsumed == 0) {
                        state.ascent = holdBase;
                        state.descent = holdDescent;
                        state.leading = holdLead;
                    }
                    // A run not fully placed ends the line, and the state goes back to its last
                    // break opportunity inside the line.
                    lineCompleted = runConsumed < state.runLength;
                    if (lineCompleted) {
                        restoreCheckpoint(state);
                    }
                } else {
                    lineCompleted = false;
                }
            }
            if (!state.needsRelayout && (lineCompleted || state.position == limitPos)) {
                // At a segment end, its character count and its rounded-up pixel width without
                // trailing spaces are stored; x 150.2, trailing 5 and segment offset 100 give 46.
                state.segmentWidths[state.breakIndex >> 1] = state.position - state.segmentStart;
                state.segmentPositions[state.breakIndex >> 1] = (int) (state.x - state.trailingWidth - state.segmentOffset + 0.999F);
                int currentBreak = 0;
                if (state.position == limitPos) {
                    currentBreak = 1;
                } else if (runIterator.hasSpecialGlyph()) {
                    if (pendingSpecialChar == '\ue002') {
                        currentBreak = 1;
                    } else if ((pendingSpecialChar == '\ue000' || pendingSpecialChar == '\ue001')
                            && (state.position == document.getTextLength() - 1 || document.getText(state.position, 1).charAt(0) != '\n')) {
                        currentBreak = 1;
                    }
                } else if (state.breakIndex + 2 < state.breakCount) {
                    // Continue on the next free segment of the line
                    state.segmentOffset += state.breakWidths[state.breakIndex] + state.breakWidths[state.breakIndex + 1];
                    state.x = state.segmentOffset;
                    state.breakIndex += 2;
                    state.lineLimit = state.x + state.breakWidths[state.breakIndex];
                    if (state.lineLimit > state.availableWidth) {
                        state.lineLimit = state.availableWidth;
                    }
                    state.segmentStart = state.position;
                    // Segment starts are break opportunities, so a later run that does not fit
                    // backs up to here.
                    saveCheckpoint(state);
                } else if (state.position - state.startPosition == 0) {
                    // Nothing fit on the line: it is moved down to the next free segments; when
                    // that fails, the line is marked as broken and ends, and layoutLines does not
                    // accept it unless fitting is allowed.
                    if (!tryBreakLine(state)) {
                        state.lineBroken = true;
                        currentBreak = 1;
                    }
                } else {
                    currentBreak = 1;
                }
                if (currentBreak != 0) {
                    // Places the anchored objects of the line; doing so can change the free
                    // segments and request another pass.
                    justifyLine(state);
                    if (!state.needsRelayout) {
                        for (FieldRun fieldRun = state.firstRun; fieldRun != null; fieldRun = fieldRun.next) {
                            // Decoration runs are handed to the page view and each height it
                            // returns is taken from the available height.
                            maxHeight -= pageView.placeRun(fieldRun.styleId,
                                    fieldRun.position,
                                    fieldRun.text,
                                    fieldRun.isEnd);
                        }
                        clearFieldRuns(state);
                        assert state.firstSegment == null;
                        // Character counts and widths of segments after the last one used are
                        // cleared so splitRun does not read values from an earlier line; with
                        // breakCount 5 this happens while breakIndex is 0 or 2.
                        if (state.breakIndex < (state.breakCount - 1 | 1) - 1) {
                            Arrays.fill(state.segmentWidths,
                                    (state.breakIndex >> 1) + 1,
                                    state.breakCount, 0);
                            Arrays.fill(state.segmentPositions,
                                    (state.breakIndex >> 1) + 1,
                                    state.breakCount, 0);
                        }
                        // layoutHeight is the baseline height, the taller of text and
                        // inline-object ascent plus leading; contentHeight adds the descent.
                        float layoutHeight = Math.max(state.ascent, state.pendingAscent) + state.leading;
                        float contentHeight = layoutHeight + state.descent;
                        float spacedHeight;
                        // Mode 0 multiplies the text height and keeps the leading part; ascent 12,
                        // descent 4, leading 2 and spacing 1.5 give 24 plus 2, that is 26.
                        if (lineSpacingMode == 0) {
                            spacedHeight = (state.ascent + state.descent) * lineSpacing + (layoutHeight - state.ascent);
                            // A line that may be fitted takes exactly the remaining height when
                            // the spacing would overflow but the bare content still fits.
                            if (isWrapAllowed(state) && usedHeight + spacedHeight > maxHeight && usedHeight + contentHeight <= maxHeight) {
                                spacedHeight = maxHeight - usedHeight;
                            }
                            // With a multiplier below 1 the baseline moves up so the descent still
                            // ends at the reduced line height.
                            if (lineSpacing < 1.0F) {
                                layoutHeight = spacedHeight - state.descent;
                            }
                            // Under wordWrap with section spacing set and keepLines on, a pitch of
                            // the gutter in pixels times the multiplier replaces the height,
                            // unless the line is nested and the previous section lacks a set true
                            // value for property 605.
                            if (wordWrap && sectionProperties.getSpacing() != 0) {
                                int lineSpacingWithGutter = (int) (textMeasurer.tenthsToPixels(sectionProperties.getRtlGutter()) * lineSpacing);
                                if (paragraphCursor.isKeepLines() && lineSpacingWithGutter > 0) {
                                    boolean sectionBreak = false;
                                    if (document.getNestingLevel(documentPos) > 0) {
                                        ElementProperties prevPropertiesSection = document.getSections().getPreviousProperties();
                                        if (prevPropertiesSection != null) {
                                            BooleanProperty breakType = (BooleanProperty) prevPropertiesSection.getPropertyIfSet(605);
                                            if (breakType != null && breakType.getValue()) {
                                                sectionBreak = false;
                                            } else {
                                                sectionBreak = true;
                                            }
                                        } else {
                                            sectionBreak = true;
                                        }
                                    }
                                    if (!sectionBreak) {
                                        // A pitch smaller than the line gets the line height
                                        // added; for a 26-pixel line and an 18 pitch the line
                                        // takes 44 and the baseline scales by 44/26.
                                        if (lineSpacingWithGutter < spacedHeight) {
                                            lineSpacingWithGutter = (int) (lineSpacingWithGutter + spacedHeight);
                                        }
                                        layoutHeight *= lineSpacingWithGutter / spacedHeight;
                                        spacedHeight = lineSpacingWithGutter;
                                    }
                                }
                            }
                        } else if (lineSpacingMode == 2 && state.pendingAscent + state.descent < lineSpacing) {
                            float gap = contentHeight - layoutHeight;
                            spacedHeight = lineSpacing;
                            if (isWrapAllowed(state) && usedHeight + spacedHeight > maxHeight && usedHeight + contentHeight <= maxHeight) {
                                spacedHeight = maxHeight - usedHeight;
                            }
                            layoutHeight = spacedHeight - gap;
                        } else {
                            // Remaining modes use the spacing as a minimum height; the pitch can
                            // raise the lineSpacing field itself, so later lines of the paragraph
                            // keep that value until loadLineSpacing runs again.
                            float gap = contentHeight - layoutHeight;
                            if (wordWrap && sectionProperties.getSpacing() != 0) {
                                int lineSpacingWithGutter = (int) textMeasurer.tenthsToPixels(sectionProperties.getRtlGutter());
                                if (paragraphCursor.isKeepLines() && lineSpacingWithGutter > 0) {
                                    boolean sectionBreak = false;
                                    if (document.getNestingLevel(documentPos) > 0) {
                                        ElementProperties prevPropertiesSection = document.getSections().getPreviousProperties();
                                        if (prevPropertiesSection != null) {
                                            BooleanProperty breakType = (BooleanProperty) prevPropertiesSection.getPropertyIfSet(605);
                                            if (breakType != null && breakType.getValue()) {
                                                sectionBreak = false;
                                            } else {
                                                sectionBreak = true;
                                            }
                                        } else {
                                            sectionBreak = true;
                                        }
                                    }
                                    if (!sectionBreak) {
                                        lineSpacing = Math.max(lineSpacingWithGutter, lineSpacing);
                                    }
                                }
                            }
                            spacedHeight = Math.max(contentHeight, lineSpacing);
                            if (isWrapAllowed(state) && usedHeight + spacedHeight > maxHeight && usedHeight + contentHeight <= maxHeight) {
                                spacedHeight = maxHeight - usedHeight;
                            }
                            layoutHeight = spacedHeight - gap;
                        }
                        // The first line also carries the space before the paragraph, cut down by
                        // adjustForJustify when a fitted line would otherwise overflow.
                        if (newLine) {
                            float top = adjustForJustify(state, spacedHeight, getLeadingSpace());
                            spacedHeight += top;
                            layoutHeight += top;
                        }
                        // A line moved down by tryBreakLine keeps that offset above it, and the
                        // baseline moves with it.
                        float top = adjustForJustify(state, spacedHeight, state.breakOffset);
                        float totalHeight = spacedHeight + top;
                        float baseline = top + layoutHeight;
                        // The line ending the paragraph also carries the space after it, again cut
                        // down when the line is being fitted.
                        if (state.position == limitPos) {
                            loadTrailingSpace();
                            totalHeight = adjustForJustify(state, totalHeight, trailingSpace) + totalHeight;
                        }
                        // Pixel results are rounded up before they are stored for layoutLines.
                        measuredWidth = (int) (state.x + 0.999);
                        lineHeight = (int) (totalHeight + 0.999);
                        lineBottom = (int) (baseline + 0.999);
                        lineOffset = columnWidth;
                        // Same trailing-space and top-space handling as the reuse path in
                        // layoutLines.
                        trailingSpacing = Math.max(0, trailingSpacing - lineHeight);
                        if (topExtra != 0) {
                            lineHeight += topExtra;
                            lineBottom += topExtra;
                            topExtra = 0;
                            lineOffset = 0;
                        }
                        return state.position - state.startPosition;
                    }
                }
            }
        }
    }

    /**
     * Returns the given offset, or the part of it that still fits when
     * the line may be fitted to the remaining space.
     */
    float adjustForJustify(LayoutState state, float y, float offset) {
        return isWrapAllowed(state) &&
                usedHeight + y + offset > maxHeight &&
                usedHeight + y <= maxHeight ? maxHeight - y - usedHeight : offset;
    }

    /**
     * @param state the state used on this line layout session.
     * @return <code>true</code> if the line may be fitted to the remaining space
     */
    boolean isWrapAllowed(LayoutState state) {
        // Only lines starting at or before visibleLimit may be fitted, and only when the call
        // allowed it.
        return wrapAllowed && state.startPosition <= visibleLimit;
    }

    /**
     * Restores the last saved state if it lies inside the current line.
     *
     * @param state the layout state to be used in restart
     */
    private void restoreCheckpoint(LayoutState state) {
        // A checkpoint from an earlier line or from the current position is ignored, so the state
        // is not moved backward past the line start or left where it is.
        if (state.checkpointPosition >= state.startPosition && state.checkpointPosition < state.position) {
            // copyTo does not copy the segment arrays or lists, so anchored objects recorded after
            // the checkpoint are trimmed separately.
            savedState.copyTo(state);
            trimSegments(state);
        }
    }

    /**
     * Saves the current layout state to restart from.
     *
     * @param state the current state
     */
    private void saveCheckpoint(LayoutState state) {
        // The state is copied before checkpointPosition is set, so that position lives only in the
        // working state, and copyTo does not carry it.
        state.copyTo(savedState);
        state.checkpointPosition = state.position;
    }

    /**
     * Moves the line down to the next free segments.
     *
     * @param state the layout state to check.
     * @return <code>true</code> if the line has to be laid out again,
     *         <code>false</code> otherwise.
     */
    private boolean tryBreakLine(LayoutState state) {
        boolean result;
        // Asks for free segments starting one pixel below the line's current top.
        int limit = usedHeight + state.breakOffset + 1;
        float effectiveOffset = rightToLeft ? state.rightOffset : state.leftOffset;
        int count = pageView.findNextFreeSegments((int) effectiveOffset,
                limit,
                state.breakLimit,
                (int) state.availableWidth,
                state.breakWidths,
                valueHolder);
        if (count > 0) {
            // The page view returns the absolute top of the segments; the offset is kept relative
            // to usedHeight.
            state.breakOffset = valueHolder._value - usedHeight;
            state.breakCount = count;
            state.needsRelayout = true;
            state.segmentOffset = 0;
            // Several segments mean the line is no longer empty, so restartLine saves a checkpoint
            // at its start; right-to-left lines reverse their segments first.
            if (count > 1) {
                if (rightToLeft) {
                    reverseSegments(state);
                }
                state.lineEmpty = false;
                state.atLineStart = false;
            } else {
                state.lineEmpty = true;
                state.atLineStart = true;
            }
            result = true;
        } else if (isWrapAllowed(state)) {
            state.breakCount = 1;
            state.lineLimit = state.availableWidth;
            state.breakWidths[0] = (int) state.availableWidth;
            state.needsRelayout = true;
            state.segmentOffset = 0;
            state.lineEmpty = true;
            state.atLineStart = true;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Restarts the line from its start.
     *
     * @param state the layout state to clean
     */
    private void restartLine(LayoutState state) {
        // Starts the line over with the segments already chosen: positions, widths and metrics are
        // reset, recorded anchors and runs are dropped, and the limit becomes the first segment
        // width capped at the available width.
        pendingSpecialChar = '\0';
        state.needsRelayout = false;
        state.position = state.startPosition;
        state.checkpointPosition = -1;
        state.breakIndex = 0;
        state.segmentOffset = 0;
        state.lineLimit = state.breakWidths[0];
        if (state.lineLimit > state.availableWidth) {
            state.lineLimit = state.availableWidth;
        }
        state.segmentStart = state.startPosition;
        state.trailingCount = 0;
        state.trailingWidth = 0.0F;
        state.x = 0.0F;
        state.ascent = 0.0F;
        state.descent = 0.0F;
        state.leading = 0.0F;
        state.pendingAscent = 0.0F;
        releaseSegments(state);
        clearFieldRuns(state);
        state.spaceCount = 0;
        // A split line saves a checkpoint at its start so a run that does not fit can back up to
        // it.
        if (!state.lineEmpty) {
            saveCheckpoint(state);
        }
    }

    /**
     * Computes the line height for the given metrics and updates
     * the free segments if the height grew.
     *
     * @param state         the layout state
     * @param ascent        the ascent
     * @param pendingAscent the ascent of inline objects
     * @param descent       the descent
     * @param leading       the leading
     * @param force         flag to force updating the segments
     */
    private void placeLine(LayoutState state,
                           float ascent,
                           float pendingAscent,
                           float descent,
                           float leading,
                           boolean force) {
        // Uses the same height formulas as layoutLine, rounded up, and asks for new segments only
        // when the line became taller than the height they were found for, or when forced; a limit
        // of 20 and a new height of 22.3 rounds to 23 and queries again.
        float layoutHeight = Math.max(ascent, pendingAscent) + leading;
        float contentHeight = layoutHeight + descent;
        float lineHeight;
        if (lineSpacingMode == 0) {
            lineHeight = layoutHeight - ascent + (ascent + descent) * lineSpacing;
        } else if (lineSpacingMode == 2 && pendingAscent + descent < lineSpacing) {
            lineHeight = lineSpacing;
        } else {
            lineHeight = Math.max(contentHeight, lineSpacing);
        }
        int lineHeightInt = (int) ((isWrapAllowed(state) && usedHeight + lineHeight > maxHeight
                && contentHeight + usedHeight <= maxHeight ? maxHeight - usedHeight : lineHeight) + 0.999);
        if (force || lineHeightInt > state.breakLimit) {
            updateBreakPositions(state, lineHeightInt, force);
        }
    }

    /**
     * Lays out a graphic run, inline or anchored.
     *
     * @param state the layout state
     * @return <code>true</code> if the line is completed
     */
    private boolean layoutGraphic(LayoutState state) {
        // The graphic receives the page index and the section's margins and page size before it is
        // measured, so it can resolve its size against the page.
        int graphicId = runIterator.getSpacingValue();
        GraphicElement graphic = wordDocument.getGraphic(graphicId);
        if (pageView != null) {
            graphic.setPageIndex(pageView.getPageIndex());
        }
        graphic.setPageBounds(sectionProperties.getLeftMargin(), sectionProperties.getTopMargin(),
                sectionProperties.getRightMargin(), sectionProperties.getBottomMargin(),
                sectionProperties.getPageWidth(), sectionProperties.getPageHeight());
        graphic.measure(textMeasurer, wordDocument);
        Integer wrapType = graphic.getWrapType();
        boolean lineCompleted;
        // A wrap type of 0, or no page view, lays the graphic out inline; every other graphic is
        // anchored and takes no line width.
        if (wrapType != null && wrapType.intValue() == 0 || pageView == null) {
            lineCompleted = layoutInlineGraphic(graphic, state);
            if (!lineCompleted) {
                // A placed inline graphic is a break opportunity, so a later run that does not fit
                // can end the line after it.
                saveCheckpoint(state);
            }
        } else {
            lineCompleted = addAnchoredGraphic(graphicId, state);
        }
        return lineCompleted;
    }

    /**
     * Records an anchored graphic to be placed when the line is finished.
     *
     * @param graphicId the graphic id
     * @param state     the layout state
     * @return always <code>false</code>
     */
    private boolean addAnchoredGraphic(int graphicId, LayoutState state) {
        // Objects at or before lastBreakPos were already placed by justifyLine on an earlier pass,
        // so they are not recorded again; the run is skipped either way and never ends the line.
        if (state.position > state.lastBreakPos) {
            if (pageView != null) {
                addSegment(state, state.position, (int) (state.leftOffset + state.x + 0.5F), graphicId, state.spaceCount);
            }
            state.position += state.runLength;
        } else {
            state.position += state.runLength;
        }
        return false;
    }

    /**
     * Places the anchored objects recorded for the line, honouring
     * the paragraph alignment.
     *
     * @param state the layout state
     */
    private void justifyLine(LayoutState state) {
        // Shifts recorded anchors by the paragraph alignment: mode 1 by half the free width, mode
        // 2 by all of it, and mode 3 spreads it over the spaces; 400 wide with x 310 and 10
        // trailing leaves 100, so centring shifts 50.
        Segment segment = state.firstSegment;
        if (segment != null) {
            int alignment = paragraphCursor.getAlignment();
            float spaceExtra;
            float shift;
            if (alignment == 1) {
                shift = (state.availableWidth - (state.x - state.trailingWidth)) / 2.0F;
                spaceExtra = 0.0F;
            } else if (alignment == 2) {
                shift = state.availableWidth - (state.x - state.trailingWidth);
                spaceExtra = 0.0F;
            } else if (alignment == 3 && state.spaceCount > 0) {
                spaceExtra = (state.availableWidth - (state.x - state.trailingWidth)) / state.spaceCount;
                shift = 0.0F;
            } else {
                spaceExtra = 0.0F;
                shift = 0.0F;
            }
            for (; segment != null; segment = segment.next) {
                float offset = segment.offset + shift;
                // Only anchors after the last tab move with justification; with 4 spaces each gets
                // 25, so an anchor with 2 spaces before it moves 50.
                float adjusted = segment.position > state.lastTabPos ? offset + segment.extra * spaceExtra : offset;
                // Each anchor is placed at the line's top, and lastBreakPos moves to it so a new
                // pass over the line does not record it again.
                pageView.placeAnchor((int) (adjusted + 0.5F), usedHeight + state.breakOffset, segment.position, segment.styleId, state.startPosition <= visibleLimit);
                state.lastBreakPos = segment.position;
            }
            layoutChanged = true;
            releaseSegments(state);
            // Placed objects change the free space, so the segments are queried again with force;
            // any change sends the line through another pass.
            placeLine(state, state.ascent, state.pendingAscent, state.descent, state.leading, true);
        }
    }

    /**
     * Lays out an inline graphic, scaling it down if it does not fit.
     *
     * @param inlineGraphic the graphic
     * @param state         the layout state
     * @return <code>true</code> if the line is completed
     */
    private boolean layoutInlineGraphic(GraphicElement inlineGraphic, LayoutState state) {
        boolean lineCompleted = true;
        // The pixel width is taken from getBottomMargin and the height from getRelativeX, both
        // rounded up.
        int width = (int) (textMeasurer.unitsToPixels(inlineGraphic.getBottomMargin()) + 0.999);
        int height = (int) (textMeasurer.unitsToPixels(inlineGraphic.getRelativeX()) + 0.999);
        // The graphic is placed only on an empty line or where it fits; otherwise true is returned
        // and the line ends before it.
        if (state.lineEmpty || !(width > state.lineLimit - state.x)) {
            state.trailingCount = 0;
            state.trailingWidth = 0.0F;
            // setRotation receives the scale factor: 1 by default, or the ratio used when the
            // graphic is shrunk.
            inlineGraphic.setRotation(1.0F);
            // A graphic wider than the segment is shrunk to it; width 500 against a limit of 400
            // gives 0.8, so a 300 height becomes 240, and never less than 1.
            if ((pageView == null || pageView.shouldScaleImages()) && width > state.lineLimit) {
                float ratio = state.lineLimit / width;
                width = (int) state.lineLimit;
                height = (int) (height * ratio);
                if (height == 0) {
                    height = 1;
                }
                inlineGraphic.setRotation(ratio);
            }
            // A fitted line shrinks a graphic taller than the room left above the descent to that
            // room, keeping its proportions.
            if (isWrapAllowed(state) && usedHeight + height > maxHeight - state.descent) {
                float ratio = (maxHeight - state.descent) / height;
                height = (int) (maxHeight - state.descent);
                int scaledWidth = (int) (width * ratio);
                width = scaledWidth == 0 ? 1 : scaledWidth;
                inlineGraphic.setRotation(ratio);
            }
            // The graphic height becomes the inline ascent of the line; placeLine may find the
            // taller line needs new segments.
            float pendingBase = Math.max(state.pendingAscent, height);
            placeLine(state, state.ascent, pendingBase, state.descent, state.leading, false);
            if (!state.needsRelayout) {
                // New segments can narrow the limit, so the fit is checked again before the
                // graphic is committed.
                if (!state.lineEmpty && width > state.lineLimit - state.x) {
                    return lineCompleted;
                }
                state.x += (float) width;
                state.atLineStart = false;
                state.lineEmpty = false;
                state.pendingAscent = pendingBase;
                state.position += state.runLength;
            }
            lineCompleted = false;
        }
        return lineCompleted;
    }

    /**
     * Lays out a math element.
     *
     * @param state the layout state
     * @return <code>true</code> if the line is completed
     */
    private boolean layoutMath(LayoutState state) {
        // Math is measured with the run's font; its baseline feeds the inline ascent and the part
        // below the baseline feeds the descent.
        boolean limitReached = false;
        int mathId = runIterator.getShadowValue();
        MathElement element = wordDocument.getMathElement(mathId);
        runIterator.applyToRun(textMeasurer);
        element.layout(wordDocument, textMeasurer);
        int width = element.getWidth();
        int height = element.getHeight();
        int baseline = element.getBaseline();
        // Like inline graphics, math goes only on an empty line or where it fits, and a taller
        // line can change the segments before it is committed.
        if (!state.lineEmpty && width > state.lineLimit - state.x) {
            limitReached = true;
        } else {
            state.trailingCount = 0;
            state.trailingWidth = 0.0F;
            float pendingAscent = Math.max(state.pendingAscent, baseline);
            float descent = Math.max(state.descent, height - baseline);
            placeLine(state, state.ascent, pendingAscent, descent, state.leading, false);
            if (!state.needsRelayout) {
                if (!state.lineEmpty && width > state.lineLimit - state.x) {
                    limitReached = true;
                } else {
                    state.x += (float) width;
                    state.atLineStart = false;
                    state.lineEmpty = false;
                    state.pendingAscent = pendingAscent;
                    state.descent = descent;
                    state.position += state.runLength;
                }
            }
        }
        return limitReached;
    }

    /**
     * Starts a new decoration run if the current span starts one.
     *
     * @param state         the layout state
     * @param processedChar flag to mark that the run text has to be fetched
     */
    private void updateFieldRun(LayoutState state, boolean processedChar) {
        // A strike value starts an end run, otherwise the underline value starts a normal run; -1
        // means none.
        boolean isEndRun = runIterator.hasStrikeProperty();
        int styleId;
        if (isEndRun) {
            styleId = runIterator.getStrikeValue();
        } else {
            styleId = runIterator.getUnderlineValue();
        }
        // A new run is recorded only when its id or kind differs from the last run, so consecutive
        // spans of one decoration share it.
        if (pageView != null &&
                styleId != -1 &&
                (state.lastRun == null ||
                        styleId != state.lastRun.styleId ||
                        isEndRun != state.lastRun.isEnd)) {
            FieldRun fieldRun = new FieldRun();
            fieldRun.styleId = styleId;
            fieldRun.position = state.position;
            fieldRun.next = null;
            fieldRun.isEnd = isEndRun;
            if (state.lastRun != null) {
                state.lastRun.next = fieldRun;
            }
            state.lastRun = fieldRun;
            if (state.firstRun == null) {
                state.firstRun = fieldRun;
            }
            layoutChanged = true;
        }
        if (processedChar && pageView != null && styleId != -1 && state.lastRun != null) {
            // For special characters the run text is fetched from the page view at this position.
            state.lastRun.text = pageView.getRunText(styleId, state.position, isEndRun);
        }
    }

    /**
     * Lays out a run holding a single special character.
     *
     * @param state the layout state object
     * @return <code>true</code> if the line is completed
     */
    private boolean layoutTextRun(LayoutState state) {
        // Handles a run of one special character: its metrics always join the line and the
        // position moves past it.
        boolean lineCompleted = true;
        CharSequence chars = document.getText(state.position, state.runLength);
        char ch = chars.charAt(0);
        runIterator.applyToRun(textMeasurer);
        if (runIterator.hasUnderlineProperty() || runIterator.hasStrikeProperty()) {
            updateFieldRun(state, ch == '\ue004' || ch == '\ue003');
        }
        state.trailingCount = 0;
        state.trailingWidth = 0.0F;
        float ascent = Math.max(state.ascent, textMeasurer.getLayer().getAscent());
        float descent = Math.max(state.descent, textMeasurer.getLayer().getDescent());
        float leading = Math.max(state.leading, textMeasurer.getLayer().getLeading());
        placeLine(state, ascent, state.pendingAscent, descent, leading, false);
        if (!state.needsRelayout) {
            state.ascent = ascent;
            state.descent = descent;
            state.leading = leading;
            state.position += state.runLength;
            state.atLineStart = false;
            state.lineEmpty = false;
            if (ch == '\ue002' || ch == '\ue000' || ch == '\ue001') {
                // These characters stop the line
                pendingSpecialChar = ch;
                layoutChanged = true;
                return lineCompleted;
            }
            if (ch != '\ue00b') {
                state.x = textMeasurer.getLayer().measureText(chars) + state.x;
            }
        }
        return false;
    }

    /**
     * Lays out the computed field text.
     *
     * @param state the layout state.
     * @return the consumed length.
     */
    private int layoutFieldText(LayoutState state) {
        // A field value is placed whole or not at all; an empty line always takes it, and
        // returning 0 ends the line before the field.
        int consumed = 0;
        float width = textMeasurer.getLayer().measureText(state.fieldText);
        if (!(state.x + width > state.lineLimit) || state.lineEmpty) {
            state.x = width + state.x;
            state.atLineStart = false;
            state.lineEmpty = false;
            state.trailingCount = 0;
            state.trailingWidth = 0.0F;
            state.position += state.runLength;
            consumed = state.runLength;
        }
        return consumed;
    }

    /**
     * Lays out plain text, word by word.
     *
     * @param chars the text of the run
     * @param state the current state variable to be updated on fly
     * @return the number of consumed characters
     */
    protected final int layoutText(CharSequence chars, LayoutState state) {
        // Moves through the run word by word, saving a checkpoint at each break opportunity, and
        // returns how many characters fit; a word that does not fit ends the loop, while the first
        // word of a line is broken inside.
        int length = chars.length();
        int markerPos = state.position;
        int index;
        int next;
        for (index = 0; index < length; index = next) {
            if (chars.charAt(index) == '\t') {
                // The tab width is measured from the absolute offset of the pen, including the
                // line's left offset.
                float tab = paragraphCursor.measureNextTabStop(state.leftOffset + state.x, textMeasurer);
                next = index + 1;
                if (state.x + tab > state.lineLimit) {
                    // A tab that does not fit is still taken when it starts an empty line, along
                    // with following spaces, which count as trailing.
                    if (index == 0 && state.lineEmpty) {
                        state.trailingWidth = 0.0F;
                        state.trailingCount = 0;
                        state.x += tab;
                        index = skipSpaces(next, length, chars);
                        if (index > next) {
                            float spacing = textMeasurer.getLayer().measureRange(chars, next, index);
                            state.trailingWidth += spacing;
                            state.trailingCount = index - next + state.trailingCount;
                            state.x += spacing;
                        } else {
                            index = next;
                        }
                    }
                    state.position = markerPos + index;
                    saveCheckpoint(state);
                    break;
                }
                state.x += tab;
                state.trailingWidth = 0.0F;
                state.trailingCount = 0;
                state.position = markerPos + next;
                // After a tab the space count restarts, so justification only widens spaces after
                // the last tab, and lastTabPos records where that is.
                saveCheckpoint(state);
                state.spaceCount = 0;
                state.lastTabPos = state.position;
            } else {
                // Saves a checkpoint before a character that allows a break, except at the run
                // start with no checkpoint yet or where a checkpoint already sits.
                if ((state.checkpointPosition == -1 && index > 0
                        || state.checkpointPosition >= 0 && state.checkpointPosition != markerPos + index)
                        && CharUtils.canBreakBefore(chars.charAt(index))) {
                    state.atLineStart = false;
                    state.position = markerPos + index;
                    saveCheckpoint(state);
                }
                next = CharUtils.findWordEnd(chars, index);
                if (next > index) {
                    float wordWidth;
                    // Once the pen is past the limit, words are not measured; a zero width still
                    // ends the loop because the limit is already passed.
                    if (state.x <= state.lineLimit) {
                        wordWidth = textMeasurer.getLayer().measureRange(chars, index, next);
                    } else {
                        wordWidth = 0.0F;
                    }
                    if (state.x + wordWidth > state.lineLimit) {
                        // A word too wide for the start of the line is cut inside, character by
                        // character.
                        if (state.atLineStart) {
                            state.atLineStart = false;
                            // Break the word itself
                            return layoutWordRange(chars, index, next, state);
                        }
                        break;
                    }
                    state.x += wordWidth;
                    state.trailingWidth = 0.0F;
                    state.trailingCount = 0;
                } else {
                    next = index;
                }
            }
            // Spaces and newlines after a word are added without a fit test; their width is
            // tracked as trailing so box widths leave it out.
            int spaceIndex = skipSpaces(next, length, chars);
            if (spaceIndex > next) {
                float spacing = textMeasurer.getLayer().measureRange(chars, next, spaceIndex);
                state.trailingWidth += spacing;
                state.trailingCount += spaceIndex - next;
                state.spaceCount = spaceIndex - next + state.spaceCount;
                state.x += spacing;
                state.atLineStart = false;
                state.position = markerPos + spaceIndex;
                saveCheckpoint(state);
                next = spaceIndex;
            }
        }
        // The line counts as not empty only when the run placed at least one character.
        if (index > 0) {
            state.lineEmpty = false;
        }
        state.position = markerPos + index;
        return index;
    }

    /**
     * Lays out a word character by character while it fits.
     *
     * @param chars     the character sequence
     * @param pointer   the index of the first char
     * @param wordEnd   the index after the last char
     * @param loadState the current layout state.
     * @return the index where the layout stopped
     */
    protected final int layoutWordRange(CharSequence chars,
                                        int pointer,
                                        int wordEnd,
                                        LayoutState loadState) {
        // Adds characters while they fit; on an empty line the character at index 0 is always
        // taken, so a line never stays empty.
        float sum = loadState.x;
        float limit = loadState.lineLimit;
        for (; pointer < wordEnd; pointer++) {
            float delta = textMeasurer.getLayer().measureRange(chars, pointer, pointer + 1);
            if (sum + delta > limit && (!loadState.lineEmpty || pointer > 0)) {
                break;
            }
            sum += delta;
        }
        // Advances the position by the index where the loop stopped, which counts from the start
        // of chars.
        loadState.x = sum;
        loadState.position += pointer;
        return pointer;
    }

    /**
     * Loads the paragraph indents and computes the available line widths.
     */
    protected final void loadSpacing() {
        indentTop = paragraphCursor.getLeftIndent();
        indentBottom = paragraphCursor.getFirstLineIndent();
        indentExtra = paragraphCursor.getRightIndent();
        // The first line loses all three indents and the other lines the first two; both are kept
        // at least 1 pixel wide.
        firstLineWidth = columnWidth - textMeasurer.tenthsToPixels(indentTop + indentBottom + indentExtra);
        if (firstLineWidth <= 0.0F) {
            firstLineWidth = 1.0F;
        }
        lineWidth = columnWidth - textMeasurer.tenthsToPixels(indentTop + indentBottom);
        if (lineWidth <= 0.0F) {
            lineWidth = 1.0F;
        }
    }

    /**
     * @return the space before the paragraph in pixels.
     */
    protected final float getLeadingSpace() {
        // The space before the paragraph is stored in tenths and returned in pixels.
        int spaceTenths = paragraphCursor.getSpaceBefore();
        return textMeasurer.tenthsToPixels(spaceTenths);
    }

    /**
     * Loads the space after the paragraph.
     */
    protected final void loadTrailingSpace() {
        // Stored for layoutLine, which adds it to the line that ends the paragraph.
        int spaceTenths = paragraphCursor.getSpaceAfter();
        trailingSpace = textMeasurer.tenthsToPixels(spaceTenths);
    }

    /**
     * Loads the line spacing of the paragraph.
     */
    protected final void loadLineSpacing() {
        // The mode comes from getPageBreakBefore and the value from getWidowControl; mode 0
        // divides by 240, so 360 gives a 1.5 multiplier.
        lineSpacingMode = paragraphCursor.getPageBreakBefore();
        int tempLineSpacing = paragraphCursor.getWidowControl();
        if (lineSpacingMode == 0) {
            lineSpacing = tempLineSpacing / 240.0F;
            // Reset invalid values
            if (lineSpacing < 0.06F || lineSpacing > 132.0F) {
                lineSpacing = 1.0F;
            }
        } else {
            // Other modes keep the value as a pixel height.
            lineSpacing = textMeasurer.tenthsToPixels(tempLineSpacing);
        }
    }

    /**
     * Returns the index of the first character after index that is neither a space nor a newline,
     * or length when none is left.
     */
    private final int skipSpaces(int index, int length, CharSequence chars) {
        for (; index < length; index++) {
            char ch = chars.charAt(index);
            if (ch != ' ' && ch != '\n') {
                break;
            }
        }
        return index;
    }

    /**
     * Updates the free segments of the line for the given line height.
     *
     * @param state      the layout state
     * @param breakLimit the line height
     * @param force      flag to mark that the segments are queried again
     */
    private final void updateBreakPositions(LayoutState state, int breakLimit, boolean force) {
        // Without a page view the line gets one segment of the full width the first time, and
        // later calls only record the height.
        if (pageView == null) {
            if (state.breakCount == 0) {
                state.breakCount = 1;
                state.breakWidths[0] = (int) state.availableWidth;
                state.segmentOffset = 0;
            }
            state.breakLimit = breakLimit;
        } else {
            // Right-to-left segments are stored reversed, so they are turned back before the query
            // and again afterwards.
            if (rightToLeft) {
                reverseSegments(state);
            }
            float currentOffset;
            if (rightToLeft) {
                currentOffset = state.rightOffset;
            } else {
                currentOffset = state.leftOffset;
            }
            int count;
            // A forced query writes to the spare array; identical results give a count of -1, so
            // nothing changes and no new pass starts.
            if (force) {
                count = pageView.findFreeSegments((int) currentOffset,
                        usedHeight + state.breakOffset,
                        breakLimit,
                        (int) state.availableWidth,
                        state.tempBreakWidths,
                        0,
                        0);
                if (sameBreaks(state.breakWidths, state.breakCount, state.tempBreakWidths, count)) {
                    count = -1;
                } else {
                    System.arraycopy(state.tempBreakWidths, 0, state.breakWidths, 0, count);
                }
            } else {
                count = pageView.findFreeSegments((int) currentOffset,
                        usedHeight + state.breakOffset,
                        breakLimit,
                        (int) state.lineLimit,
                        state.breakWidths,
                        state.breakCount,
                        state.breakLimit);
            }
            // New segments restart the line only if characters are already placed; several
            // segments set the limit to the first one and save a checkpoint, while one segment
            // leaves the line empty only when it has a width.
            if (count > 0) {
                state.needsRelayout = state.position > state.startPosition;
                state.breakCount = count;
                state.segmentOffset = 0;
                if (count > 1) {
                    if (rightToLeft) {
                        reverseSegments(state);
                    }
                    state.lineLimit = state.breakWidths[0];
                    if (state.lineLimit > state.availableWidth) {
                        state.lineLimit = state.availableWidth;
                    }
                    state.lineEmpty = false;
                    state.atLineStart = false;
                    state.breakLimit = breakLimit;
                    saveCheckpoint(state);
                } else {
                    state.lineEmpty = state.breakWidths[0] > 0;
                    state.atLineStart = state.lineEmpty;
                }
            } else if (rightToLeft) {
                reverseSegments(state);
            }
            state.breakLimit = breakLimit;
        }
    }

    /**
     * @return <code>true</code> if both arrays hold the same breaks,
     *         <code>false</code> otherwise
     */
    private boolean sameBreaks(int[] previw,
                               int previewCount,
                               int[] mask,
                               int maskCount) {
        // Arrays differing in count differ; otherwise every entry up to the count is compared.
        if (previewCount != maskCount) {
            return false;
        }
        for (int index = 0; index < previewCount; ++index) {
            if (previw[index] != mask[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverses the line breaks for right to left paragraphs.
     *
     * @param state the layout state instance.
     */
    private void reverseSegments(LayoutState state) {
        // An even count ends in a gap, so a zero entry is appended first; 100, 50, 200, 30 becomes
        // 0, 30, 200, 50, 100.
        if (state.breakCount > 1) {
            int arrayLimit = state.breakCount;
            // Make the count odd so that segments and gaps alternate
            if ((arrayLimit & 1) == 0) {
                state.breakWidths[arrayLimit] = 0;
                arrayLimit++;
                state.breakCount++;
            }
            IntArrays.reverse(state.breakWidths, arrayLimit);
        }
    }

    /**
     * The page view is used for free segments, anchor and run placement, and space extension, and
     * may be replaced between paragraphs.
     */
    public void setPageView(PageViewState pageView) {
        this.pageView = pageView;
    }

    /**
     * Sets whether field values are computed.
     *
     * @param value      the field display flag.
     * @param pageNumber the current page number.
     */
    public void setFieldDisplay(boolean value, int pageNumber) {
        // The field cursor exists only while field values are shown and is dropped when they are
        // turned off.
        fieldCodesVisible = value;
        if (value && pageFields == null) {
            pageFields = new TextPropertyCursor();
        } else if (!value && pageFields != null) {
            pageFields = null;
        }
        this.pageNumber = pageNumber;
    }

    /**
     * Aligns the field cursor with the current position and
     * limits the run to the next field change.
     *
     * @param state the layout state
     */
    private void handleFields(LayoutState state) {
        // At the field cursor's position the value is read; past its next change the cursor
        // advances first; otherwise a run crossing the next change is cut, so position 40 with 20
        // characters and a change at 50 keeps 10.
        if (state.position == pageFields.getTextPos()) {
            updateFieldValue(state);
        } else if (state.position >= pageFields.getNextChangePos()) {
            while (state.position >= pageFields.getNextChangePos()) {
                pageFields.advanceToNextChange();
            }
            updateFieldValue(state);
        } else if (state.position + state.runLength > pageFields.getNextChangePos()) {
            state.runLength = pageFields.getNextChangePos() - state.position;
        }
    }

    /**
     * Updates the field text for the current field.
     *
     * @param state the state in layout.
     */
    private void updateFieldValue(LayoutState state) {
        // Type 1 shows the page number, type 2 the fixed text "999", and other types no text,
        // which keeps layoutFieldText unused for them.
        state.fieldType = pageFields.getFieldType();
        if (state.fieldType == 1) {
            state.fieldText = String.valueOf(pageNumber);
        } else if (state.fieldType == 2) {
            state.fieldText = "999";
        } else {
            state.fieldText = null;
        }
    }

    /**
     * Passes the flags to the paragraph resolver; keepLines is what layoutLine checks before
     * applying the section pitch.
     */
    public void setParagraphFlags(boolean keepNext, boolean keepLines) {
        if (paragraphCursor != null) {
            paragraphCursor.setIndentFlags(keepNext, keepLines);
        }
    }

    /**
     * Extends the given box by the given height.
     *
     * @param box         the layout box to extend
     * @param boxCursor   the cursor holding the box
     * @param extraHeight the height to add
     */
    private void extendRun(LayoutBox box,
                           LayoutIterator boxCursor,
                           int remainingSpace,
                           int extraHeight) {
        // The cached offset becomes 0 so needsLayout lays this box out again, and the added height
        // also goes into usedHeight through extendSegment.
        box.setHeight(box.height() + extraHeight);
        box.setCachedOffset(0);
        extendSegment(boxCursor, 0, extraHeight, true);
    }

    /**
     * Extends the current cursor node.
     *
     * @param boxCursor   the box cursor on the tree structure.
     * @param extraHeight the extension value.
     * @param addValue    flag to add the height to the used height.
     */
    private void extendSegment(LayoutIterator boxCursor,
                               int extraWidth,
                               int extraHeight,
                               boolean addValue) {
        // The cursor's summed height grows by the same amount, then the cursor is re-seated as
        // elsewhere.
        boxCursor.adjustHeight(0, extraHeight);
        boxCursor.previous();
        boxCursor.next();
        if (addValue) {
            usedHeight += extraHeight;
        }
    }

    /**
     * The line layout variables.
     */
    static class LayoutState {
        /**
         * Left line offset.
         */
        float leftOffset;
        /**
         * Right line offset.
         */
        float rightOffset;
        /**
         * The available width of the line.
         */
        float availableWidth;
        /**
         * The limit of the current segment.
         */
        float lineLimit;
        /**
         * Largest ascent of the text runs placed on the line.
         */
        float ascent;
        /**
         * Largest descent of the runs placed on the line.
         */
        float descent;
        /**
         * Largest leading of the text runs placed on the line.
         */
        float leading;
        /**
         * Trailing space width.
         */
        float trailingWidth;
        /**
         * Trailing space count.
         */
        int trailingCount;
        /**
         * The start position of the line.
         */
        int startPosition;
        /**
         * The current position.
         */
        int position;
        /**
         * The position of the last saved state.
         */
        int checkpointPosition;
        /**
         * The length of the current run.
         */
        int runLength;
        /**
         * Flag to mark if we are at the line start.
         */
        boolean atLineStart;
        /**
         * Flag to mark a line without content.
         */
        boolean lineEmpty;
        /**
         * Pixel x where the current segment starts; it grows by each finished segment and its gap.
         */
        int segmentOffset;
        /**
         * Document position where the current segment started, used to count its characters.
         */
        int segmentStart;
        /**
         * Set when the segments changed after characters were placed, so the line must start over.
         */
        boolean needsRelayout;
        /**
         * Set when tryBreakLine found no room, so layoutLines rejects the line unless fitting is
         * allowed.
         */
        boolean lineBroken;
        /**
         * Vertical offset of the line after moving it down.
         */
        int breakOffset;
        /**
         * Type of the field at the current position from the field cursor; 0 means none.
         */
        int fieldType;
        /**
         * Text shown for the current field, or null.
         */
        String fieldText;
        /**
         * First anchored object recorded on the line.
         */
        Segment firstSegment;
        /**
         * Last recorded object, where addSegment appends.
         */
        Segment lastSegment;
        /**
         * Position of the last anchored object placed; objects up to it are not recorded again.
         */
        int lastBreakPos;
        /**
         * Spaces since the last tab, used to spread the justification width.
         */
        int spaceCount;
        /**
         * Position after the last tab; anchors after it move with justification.
         */
        int lastTabPos;
        /**
         * First decoration run started on the line; the saved state shares this chain by
         * reference.
         */
        FieldRun firstRun;
        FieldRun lastRun;
        /**
         * Pen position in pixels from the line's left offset.
         */
        float x;
        /**
         * The ascent of inline objects.
         */
        float pendingAscent = 0.0F;
        /**
         * Free segments and gaps of the line.
         */
        int[] breakWidths = new int[2000];
        /**
         * Spare array for forced queries, compared with breakWidths before it replaces them.
         */
        int[] tempBreakWidths = new int[2000];
        /**
         * Entries used in breakWidths, segments and gaps together.
         */
        int breakCount = 0;
        /**
         * Even index of the segment being filled in breakWidths.
         */
        int breakIndex = 0;
        /**
         * The line height the segments were queried for.
         */
        int breakLimit = 0;
        /**
         * Character counts of the segments.
         */
        int[] segmentWidths = new int[1000];
        /**
         * Widths of the segments.
         */
        int[] segmentPositions = new int[1000];

        /**
         * Copies the values needed to resume from a break; the break arrays, breakCount, segment
         * lists, field values, checkpointPosition and needsRelayout stay as they are in the
         * target.
         */
        public void copyTo(LayoutState other) {
            other.leftOffset = leftOffset;
            other.rightOffset = rightOffset;
            other.availableWidth = availableWidth;
            other.lineLimit = lineLimit;
            other.x = x;
            other.ascent = ascent;
            other.descent = descent;
            other.leading = leading;
            other.pendingAscent = pendingAscent;
            other.trailingWidth = trailingWidth;
            other.trailingCount = trailingCount;
            other.position = position;
            other.runLength = runLength;
            other.atLineStart = atLineStart;
            other.lineEmpty = lineEmpty;
            other.breakIndex = breakIndex;
            other.breakLimit = breakLimit;
            other.segmentOffset = segmentOffset;
            other.segmentStart = segmentStart;
            other.lineBroken = lineBroken;
            other.breakOffset = breakOffset;
            other.lastBreakPos = lastBreakPos;
            other.spaceCount = spaceCount;
            other.lastTabPos = lastTabPos;
            other.firstRun = firstRun;
            other.lastRun = lastRun;
        }
    }

    /**
     * An anchored object recorded on the current line.
     */
    static class Segment {
        /**
         * The object id.
         */
        int styleId;
        /**
         * The document position of the object.
         */
        int position;
        /**
         * The x offset of the object.
         */
        int offset;
        /**
         * The number of spaces before the object.
         */
        int extra;
        /**
         * Next object on the same line, or next free entry while pooled.
         */
        Segment next;
    }

    /**
     * A decoration run started on the current line.
     */
    static class FieldRun {
        /**
         * Text fetched from the page view for special-character runs, otherwise null.
         */
        String text;
        /**
         * Decoration id taken from the strike or underline value.
         */
        int styleId;
        /**
         * Document position where the run starts.
         */
        int position;
        /**
         * True when the run came from the strike value.
         */
        boolean isEnd;
        /**
         * Next run started on the same line.
         */
        FieldRun next;
    }
}
