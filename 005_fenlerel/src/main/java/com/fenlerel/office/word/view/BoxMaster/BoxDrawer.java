/*
 * Lays out and paints document text runs. layoutRun walks one LayoutBox line and splits it into
 * segments. layoutSegments then cuts each segment into chunks at span, marker, justify-point and
 * tab-leader boundaries, and passes each chunk with a RunState to a Renderer, which measures or
 * draws it. Paragraph and character formatting are resolved through caches keyed by document
 * position. The instance fields currentParagraph, currentRun and lastFontRun are shared state that
 * each of these calls rebinds. Table cell edges are gathered as pooled BorderLine objects and
 * painted by flushBorders, while selection rectangles collect in clipPath and are filled by
 * drawPageBackground. bind, which the five-argument constructor calls, must run before any
 * drawing, and updateCacheKeys empties the property caches whenever the document, its version or
 * its text length changes.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.GetChars;
import android.util.Log;

import com.fenlerel.AdSettings;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.SpanPropertiesCursor;
import com.fenlerel.office.word.documentModel.properties.TablePropertyResolver;
import com.fenlerel.office.word.documentModel.properties.TextPropertyCursor;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.layout.IntArrayBox;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.ListInfo;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.view.render.CanvasRenderer;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.office.word.view.render.TextStyle;
import com.fenlerel.util.IntCache;
import com.fenlerel.util.Stack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BoxDrawer {

	/**
	 * Resolved character formatting for one span, cached in runPropsCache under the position it
	 * was loaded at and filled by charPropsHelper.fill.
	 */
	public static class CharProperties {
		/**
		 * Position this entry was loaded for; prepareRunStyle uses it to reload the caller's run
		 * after measuring, and -1 there clears the span cursor instead.
		 */
		public int _position;
		/**
		 * Inclusive last position of the span, so the remaining length at position p is spanEnd -
		 * p + 1.
		 */
		public int spanEnd;
		/**
		 * Percentage scale; applyCharProperties divides it by 100, so 150 becomes a 1.5 text
		 * scale.
		 */
		public int scale;
		public int extraSpacing;
		public boolean rightToLeft = false;

		/**
		 * A value other than -1 makes measureRange take the image or graphic width instead of
		 * measuring text; imageId is checked first.
		 */
		public int imageId = -1;
		public int graphicId = -1;

		public int kind = 0;
		public int scriptLevel = 0;

		public int defaultColor = 0xFF000000;
		public boolean specialChars = false;
		public int fieldStart = -1;
		public int fieldEnd = -1;

		public int backgroundColor;
		public int textColor;
		public String _fontName;
		public boolean _italic;
		public boolean underline;
		public int kerning;
		/**
		 * Zero means no effect. 2, 3 and unknown non-zero values turn opaque black text to white
		 * before drawing, while 4 keeps the color.
		 */
		public int effectType;
		/**
		 * Only 1 and 2 reach the text style; applyCharProperties turns any other value into 0.
		 */
		public int capsMode;
		public int _size;
		public boolean spacingEnabled;

		/**
		 * The default backgroundColor has a zero alpha byte, so drawHighlight paints nothing for
		 * runs that never set a background.
		 */
		public CharProperties() {
			backgroundColor = 0xFFFFFF;
			textColor = 0xFF000000;
			_fontName = "";
			_italic = false;
			underline = false;
			kerning = 0;
			effectType = 0;
			capsMode = 0;
			_size = 11;

			spacingEnabled = true;
		}

	}

	/**
	 * Label text and its reserved width, computed by measureListLabel while laying out the first
	 * segment of a list paragraph and read back by drawListLabel.
	 */
	static class ListLabel {
		public String text;
		public float width;
		ListLevelProperties levelProps;
	}

	/**
	 * Per-paragraph values cached in paragraphPropsCache by paragraph start; indents are in twips
	 * and converted with twipsToPixels when used.
	 */
	public static class ParagraphProperties2 {
		/**
		 * computeAlignOffset shifts by half the free width for 1 and all of it for 2. The value 3
		 * turns on justification in layoutSegments, and 0 leaves text at the lead edge.
		 */
		protected int _alignment = 0;
		protected boolean rightToLeft = false;
		protected int leftIndent = 0;
		protected int firstLineIndent = 0;
		protected int rightIndent = 0;

		protected int spaceAfter;
	}

	/**
	 * Tracks whether the current position lies inside marker ranges and caches the next position
	 * where that answer can change, so layoutSegments only queries the document at boundaries.
	 */
	static class MarkerState {
		protected boolean active = false;
		protected int color = 0;

		/**
		 * Absolute position of the next re-query. A negative value stops update from doing
		 * anything until reset, and 0 makes every call query again.
		 */
		protected int nextPos = 0;

		protected MarkerState() {
		}

		/**
		 * An early return keeps the cached state until pos reaches nextPos. One marker at pos
		 * gives one highlight color and two or more give another.
		 */
		protected void update(DocumentModelCore doc, int pos) {
			if (nextPos < 0 || pos < nextPos)
				return;

			ExtendedListIterator<ElementProperties> iter = doc.getMarkersAt(pos);
			if (!iter.hasNext())
				active = false;
			else {
				active = true;
				iter.next();
				color = 0xFFFFE4E4;
				if (iter.hasNext())
					color = 0xFFFFD4D4;
			}

			// getMarkerRunLength gives a length, which is made absolute here; for example, pos 30
			// with a length of 5 sets nextPos to 35. Zero or negative results are kept unchanged.
			nextPos = doc.getMarkerRunLength(pos);
			if (nextPos > 0)
				nextPos += pos;
		}

		protected void reset() {
			active = false;
			color = 0;
			nextPos = 0;
		}
	}

	/**
	 * A single stretch point found by JustifyScanner: type 0 is a space and type 1 is a tab, and
	 * index is the tab's ordinal within the scanned range.
	 */
	static class JustifyPoint {
		protected int type = 0;
		protected int position = 0;
		protected int index = 0;
	}

	/**
	 * Lists the spaces (only when justifySpaces is set) and tabs in a text range, and works out
	 * the extra width each justified space gets so the line fills the free width.
	 */
	static class JustifyScanner {
		ArrayList<JustifyPoint> points;
		boolean justifySpaces;
		int _index;
		float spaceWidth;
		float extraWidth;
		char[] buffer;
		/**
		 * Position of the last tab seen; spaces at or before it get no extra width, because
		 * spaceCount restarts at every tab.
		 */
		int lastTab;
		/**
		 * Length of the space run at the current scan point; after scan it counts the trailing
		 * spaces, which are left out of the division.
		 */
		int consecutiveSpaces;
		/**
		 * Start of the current space run, or Integer.MAX_VALUE when the last character was neither
		 * a space nor a tab; spaces at or after it get no extra width.
		 */
		int spaceRunStart;

		protected JustifyScanner() {
			points = new ArrayList<JustifyPoint>();
			justifySpaces = false;
			_index = 0;
			spaceWidth = 0;
			extraWidth = 0;
			// Text is copied through this 1024-char buffer in blocks, so long ranges are read
			// without one large copy.
			buffer = new char[1024];
		}

		protected void reset() {
			points.clear();
			justifySpaces = false;
			_index = 0;
			spaceWidth = 0;
			extraWidth = 0;
			lastTab = 0;
			// consecutiveSpaces is not reset here; scan resets it itself.
			spaceRunStart = Integer.MAX_VALUE;
		}

		protected void setJustifySpaces(boolean flag) {
			justifySpaces = flag;
		}

		protected void setExtraWidth(float width) {
			extraWidth = width;
		}

		/**
		 * Points are appended to whatever reset left, so callers reset first; layoutSegments does
		 * so for each segment.
		 */
		protected void scan(int pos, int size, DocumentModelCore _document) {
			CharSequence seq = _document.getText(pos, size);
			int textSize = Math.min(size, seq.length());
			GetChars chars = (GetChars) seq;
			chars.getChars(0, Math.min(buffer.length, textSize), buffer, 0);

			spaceWidth = 0;
			int spaceCount = 0;
			int tabCount = 0;
			consecutiveSpaces = 0;

			int tp = 0;
			int targetPos = 0;
			for (int offset = 0; offset < textSize; ++offset) {
				// When the buffer is used up, the next block of up to buffer.length characters is
				// fetched and tp goes back to zero.
				if (tp == buffer.length) {
					tp = 0;
					targetPos += buffer.length;
					chars.getChars(targetPos, Math.min(buffer.length,
							textSize - targetPos)
							+ targetPos, buffer, tp);
				}
				char ch = buffer[tp++];

				if (justifySpaces && ch == ' ') {
					JustifyPoint pt = new JustifyPoint();
					pt.position = pos + offset;
					pt.type = 0;
					points.add(pt);
					++spaceCount;

					if (consecutiveSpaces == 0) {
						spaceRunStart = pos + offset;
					}
					++consecutiveSpaces;
				} else if (ch == '\t') {
					JustifyPoint pt = new JustifyPoint();
					pt.position = pos + offset;
					pt.type = 1;
					pt.index = tabCount;
					points.add(pt);
					lastTab = pos + offset;
					++tabCount;

					// Only spaces after the last tab are stretched, so the count restarts here;
					// the tab itself does not break a space run.
					spaceCount = 0;
				} else {
					consecutiveSpaces = 0;
					spaceRunStart = Integer.MAX_VALUE;
				}

			}

			// Trailing spaces are left out. For example, extraWidth 30 over "a b c " gives
			// spaceCount 3 and consecutiveSpaces 1, so each of the two inner spaces gets 15.
			if (spaceCount > 0) {
				spaceWidth = extraWidth / (spaceCount - consecutiveSpaces);
			}
		}

		/**
		 * Returns -1 once every point has been consumed; layoutSegments compares this against
		 * positions, so -1 never matches a chunk start.
		 */
		protected int peekPosition() {
			if (points.size() > _index) {
				return points.get(_index).position;
			} else {
				return -1;
			}
		}

		/**
		 * Consumes the point that peekPosition reports, or returns null when none is left.
		 */
		protected JustifyPoint next() {
			JustifyPoint pt = null;
			if (points.size() > _index) {
				pt = points.get(_index);
				++_index;
			}
			return pt;
		}
	}

	/**
	 * Callbacks through which layoutRun and layoutSegments hand geometry to a measuring or
	 * painting strategy. For each box the calls go layoutItem, then per segment layoutFloatItem
	 * (list label only), resetRun, measureElement for each chunk and drawPendingPoints, then
	 * advanceSpacer for a paragraph mark and finally endBoxLayout.
	 */
	public static interface Renderer {
		/**
		 * Returns the advance width of the chunk; layoutSegments moves its pen position by this
		 * amount, to the left for right-to-left runs.
		 */
		float measureElement(RunState state, LayoutBox box, float offset,
				int top, int start, int length, boolean atJustifyPoint);

		void onBlockEnd(RunState state);

		void layoutFloatItem(RunState state, float baseOffset, int top,
				LayoutBox box, int position);

		void drawText(RunState state, LayoutBox box, float x, float y,
				int offset, int len, CharSequence text, float[] widths,
				float width);

		void advanceSpacer(RunState state, LayoutBox box, float baseOffset,
				int top, int position);

		void resetRun(RunState state, LayoutBox box, float baseOffset,
				int top, int start, int length, int measure, int width);

		void layoutItem(RunState state, LayoutBox box, int x, int y,
				int position);

		void paintItem(RunState state, PageLayout box, int xOffset,
				int yOffset, int step, int width);

		boolean acceptsRange(RunState state, int blockStart, int blockEnd);

		boolean renderBox(PageLayout box, int x, int y, int step, int delta,
				RunState state);

		void beginPage();

		void endPage();

		void flushPendingBars(RunState state);

		void rollbackOffset(RunState state, int index, int reverseDirection);

		void drawPendingPoints(RunState state, LayoutBox box, float x,
				int top, int start, int length, int measure, int width);

		/**
		 * Its result becomes layoutRun's return value, which tells the box walk whether to
		 * continue.
		 */
		boolean endBoxLayout(RunState state, LayoutBox box, int x, int y,
				int position);
	}

	/**
	 * Mutable per-line state shared between layoutRun, layoutSegments and the Renderer callbacks;
	 * one instance is reused across boxes and overwritten for each run.
	 */
	static class RunState {
		public boolean clipped;
		public boolean visible;

		boolean atParagraphStart;
		boolean firstSegment;
		public boolean atParagraphEnd;
		public boolean lastSpan;
		public boolean runEnd;

		public int runStart;
		/**
		 * Line origin: the left edge, or for right-to-left paragraphs the right edge
		 * (availableWidth + xScroll). Tab widths are measured from it, and layoutSegments moves it
		 * by the alignment shift for the length of a segment.
		 */
		public float xOffset;
		public int prevGap;
		public int nextGap;

		boolean skipped;
		public boolean needsMeasure;
		public boolean measured;
		public int columnLeft;
		public int columnRight;
		public BoxRect cellRect;
		public BoxRect cellClip;
		public int availableWidth;
		/**
		 * Holds the text width left after indents when computeTextOffset sets it, then the
		 * per-segment gap once layoutRun walks segments; computeAlignOffset and the justify width
		 * both read it.
		 */
		public int alignOffset;
		public boolean hasGap;
		public int rightMargin;
		public int leftMargin;
		public boolean firstRow;
		public boolean lastRow;
		public boolean firstColumn;
		public boolean lastColumn;
		public int cellRow;
		public int cellColumn;
		public int cellIndex;
		/**
		 * When set, every border except top edges goes to pendingBorders instead of borders, so
		 * flushBorders does not paint it.
		 */
		public boolean deferBorders;
		public int lineStartIndex;
		public int lineEndIndex;
		public int lineIndex;
		public float lineHeight;
		public int lineTop;
		public int tableRow;
		public int gridIndex;
		public boolean preferBoxBorders;
		/**
		 * Border lines collected for the current cell or row; flushBorders paints them and returns
		 * them to borderPool.
		 */
		public ArrayList<BorderLine> borders;
		public int _tableLevel;
		public int cellStart;
		public int cellEnd;
		public TableGrid2 tableGrid;
		public int tableId;
		public Renderer renderer;

		public RunState() {
			borders = new ArrayList<BorderLine>();
		}
	}

	/**
	 * Dash masks indexed by border style in flushBorders; styles outside the table fall back to
	 * mask 1.
	 */
	protected static final int[] borderStyleDashes = new int[] { 1, 1, 1, 3, 1,
			4, 17, 19, 20, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 18, 1, 1, 1, 1,
			1 };

	protected int _scrollX;
	protected MarkerState markerState;
	protected PageCanvas canvasWrapper;
	protected BaseLayoutView layoutView;

	protected DocumentBoxTree layoutSource;

	protected DocumentModelCore _document;
	protected DocumentModel _wordDocument;

	protected BoxRect scratchRect;
	/**
	 * Collects selection rectangles through addRectToPath; drawPageBackground fills it.
	 */
	protected PdfPath2 clipPath;
	int scratchWidth;

	protected boolean showFormattingMarks;
	int _selectionStart;
	int _selectionEnd;
	protected BoxSelection selection;
	/**
	 * Receives the rectangles computed by paintJustified; when it is null, paintJustified does
	 * nothing.
	 */
	protected BaseLayoutView.SelectionPainter justifyRenderer;
	protected int justifyStart;
	protected int justifyEnd;
	protected Renderer renderer;

	ImageCallback imageCallback;

	protected BoxRect viewRect;

	protected BoxRect pageRect;
	protected int selectedPosition;

	protected BoxPainter boxPainter;
	protected AnchorBoxMaster anchorBoxMaster;

	/**
	 * 0 draws document text, while 1 and 2 make getRunText return sectionMarkText or
	 * sectionMarkTextAlt; advanceTabLeader sets it from the cursor's mark type.
	 */
	protected int markMode;
	/**
	 * Non-null only while field mode is on (setFieldMode); it also makes layoutSegments break
	 * chunks at its range ends.
	 */
	protected TextPropertyCursor tabLeaderState;
	protected CursorPositionBox tableBorderHelper;
	/**
	 * Box whose metrics prepareRunStyle last computed; the same box skips the span walk.
	 */
	protected LayoutBox lastMeasuredRun;
	protected int pageEndPos;
	/**
	 * Ascent and descent of the largest font in the last measured box, used for highlight
	 * rectangles and lineHeight.
	 */
	protected float markTop;
	protected float markBottom;
	protected boolean rightToLeftDefault;
	protected boolean preferBoxBorders;
	protected boolean hideEmptyRows;
	protected BorderComparator borderComparator;

	protected String sectionMarkText;
	protected String sectionMarkTextAlt;

	protected int viewWidth;

	protected int viewHeight;
	protected GraphicRenderer imageDrawer;
	/**
	 * -1 means no border width has been recorded since the last flush.
	 */
	protected float borderStrokeWidth;
	protected boolean borderSortNeeded;
	protected ArrayList<BorderLine> pendingBorders;
	/**
	 * Recycled BorderLine objects; obtainBorderLine takes from the end, and flushBorders and
	 * rejected styles add back.
	 */
	protected ArrayList<BorderLine> borderPool;

	/**
	 * Shared scratch arrays of 256 entries, handed out by getIntScratch and getFloatScratch when
	 * large enough.
	 */
	protected int[] intScratch;

	protected float[] floatScratch;
	protected JustifyScanner justifyScanner;
	protected TablePropertyResolver paragraphProps;

	protected ParagraphPropertiesResolver paragraphPropsHelper;
	protected SectionPropertiesCache sectionProps;

	protected SpanPropertiesCursor charPropsHelper;
	/**
	 * The CharProperties last pushed to the canvas text style; setting it to null forces the next
	 * applyRunPaint to apply the run again.
	 */
	CharProperties lastFontRun;
	protected BoxIntMap scrollHelper;
	protected LayoutElement selectedCell;

	protected boolean drawBackground;

	/**
	 * Property caches keyed by paragraph start and by span position; both are emptied by
	 * clearCaches.
	 */
	protected IntCache<ParagraphProperties2> paragraphPropsCache;
	protected ParagraphProperties2 currentParagraph;

	protected IntCache<CharProperties> runPropsCache;
	protected CharProperties currentRun;

	protected DocumentModel cachedWordDocument;
	protected DocumentModelCore cachedDocument;
	protected int cachedRevision;
	protected int cachedTextLength;
	/**
	 * Text returned for field markers with no label and for two special characters in getRunText;
	 * setSectionMarkText replaces it.
	 */
	protected CharSequence emptyCharSequence;
	protected boolean inCommentMode;

	Stack<TableAwareBoxMaster.TableState> stackOfJustify;
	BoxRect visibleBounds;
	protected IntRef layoutFlags;

	ListLabel listLabelState;
	private float scaleFactor;

	private boolean drawTinyBorders;

	protected BoxDrawer() {
		// rightToLeftDefault starts as the negation of AdSettings.isEnabled(); in this class it
		// only gates preferBoxDrawing in drawCellBorders.
		rightToLeftDefault = !AdSettings.isEnabled();
		preferBoxBorders = false;
		hideEmptyRows = false;
		borderComparator = new BorderComparator();
		imageDrawer = null;
		borderStrokeWidth = -1;
		borderSortNeeded = false;
		pendingBorders = new ArrayList<BorderLine>();
		borderPool = new ArrayList<BorderLine>();
		intScratch = new int[256];
		floatScratch = new float[256];
		justifyScanner = new JustifyScanner();
		paragraphProps = new TablePropertyResolver();
		paragraphPropsHelper = new ParagraphPropertiesResolver(true,
				paragraphProps);
		sectionProps = new SectionPropertiesCache();
		charPropsHelper = new SpanPropertiesCursor(paragraphProps);
		lastFontRun = null;
		scrollHelper = new BoxIntMap();
		selectedCell = null;
		_scrollX = 0;
		markerState = new MarkerState();
		inCommentMode = false;
		paragraphPropsCache = new IntCache<ParagraphProperties2>(1500, true);
		currentParagraph = new ParagraphProperties2();
		runPropsCache = new IntCache<CharProperties>(3000, true);
		currentRun = null;
		cachedWordDocument = null;
		cachedDocument = null;
		cachedRevision = 0;
		cachedTextLength = 0;
		emptyCharSequence = CharClassifier.EMPTY_TEXT;
		stackOfJustify = new Stack<TableAwareBoxMaster.TableState>();
		visibleBounds = new BoxRect();
		layoutFlags = new IntRef();
		drawBackground = true;
		listLabelState = new ListLabel();
		scaleFactor = 1;
		drawTinyBorders = false;
	}

	protected BoxDrawer(BaseLayoutView layoutView, PageCanvas canvas,
			DocumentBoxTree layoutSource, DocumentModelCore document,
			DocumentModel wordDocument) {
		this();
		bind(layoutView, canvas, layoutSource, document, wordDocument);
	}

	/**
	 * Attaches the drawer to a canvas, view, layout tree and document, and builds the per-binding
	 * helpers. The asserts only fire with assertions enabled, and the path, painters and section
	 * cache are recreated on every call.
	 */
	public void bind(BaseLayoutView layoutView, PageCanvas canvas,
			DocumentBoxTree layoutSource, DocumentModelCore document,
			DocumentModel wordDocument) {
		assert canvas != null;
		assert wordDocument != null;

		canvasWrapper = canvas;
		clipPath = canvas.createPath();
		this.layoutView = layoutView;
		this.layoutSource = layoutSource;
		_document = document;
		_wordDocument = wordDocument;

		// The section cursor starts at position 0; applyTabLeader seeks it forward from there.
		sectionProps.init(_wordDocument, _document, 0);

		scratchRect = new BoxRect();
		boxPainter = new BoxPainter(this);
		anchorBoxMaster = new AnchorBoxMaster(this);
		tableBorderHelper = new CursorPositionBox(this);

		// Each bind resets formatting marks to hidden, so callers set them again afterwards.
		showFormattingMarks = false;

		imageCallback = new ImageLoadListener(layoutView, wordDocument);
	}

	/**
	 * Empties both caches and drops the references; bind must run again before drawing, since
	 * canvasWrapper and the painters are now null.
	 */
	public void onDestroy() {
		clearCaches();
		canvasWrapper = null;
		layoutView = null;
		layoutSource = null;
		_document = null;
		_wordDocument = null;
		scratchRect = null;
		boxPainter = null;
		anchorBoxMaster = null;
		tableBorderHelper = null;
		imageCallback = null;
	}

	public void setCanvas(PageCanvas canvas) {
		canvasWrapper = canvas;
	}

	/**
	 * Comment mode switches the paragraph resolver's display modes to opposite values. It also
	 * turns on vertical offsets in applyTabLeader and comment labels in getRunText.
	 */
	public void setInCommentMode(boolean flag) {
		this.inCommentMode = flag;
		paragraphPropsHelper.setDisplayModes(flag, !flag);
	}

	/**
	 * Stores the passed rectangles themselves, so later changes by the caller show up here.
	 */
	public void setViewport(BoxRect pageRect, BoxRect viewRect) {
		this.viewRect = viewRect;
		this.scratchWidth = pageRect.width();
		this.pageRect = pageRect;
	}

	public void drawAt(int offset, int topOffset, int xScroll, int yScroll,
			int zoom) {
		drawLines(offset, topOffset, xScroll, yScroll, zoom, false);
	}

	/**
	 * scaleFactor picks up the render scale of a CanvasRenderer so that toLocalFloatWidth snaps
	 * border widths to device pixels. In all other cases it stays 1.
	 */
	public void drawLines(int xTopOfTopMostRect, int yTopOfTopMostRect,
			int adjScrollX, int adjScrollY, int zoom, boolean selectionOnly) {
		scaleFactor = 1;
		if (canvasWrapper instanceof CanvasRenderer) {
			scaleFactor *= ((CanvasRenderer) canvasWrapper).getRenderScale();
		}

		// The finally block restores the canvas to this save level even if painting throws, so the
		// viewport clip never leaks to later drawing.
		int level = canvasWrapper.save();
		try {
			canvasWrapper.clipBounds(viewRect);
			boxPainter.setOffsets(xTopOfTopMostRect, yTopOfTopMostRect);
			paintBoxes(xTopOfTopMostRect, yTopOfTopMostRect, adjScrollX,
					adjScrollY, zoom, boxPainter, selectionOnly);
		} finally {
			canvasWrapper.restoreToCount(level);
		}
	}

	protected void paintBoxes(int xTopOfTopMostRect, int yTopOfTopMostRect,
			int adjScrollX, int adjScrollY, int zoom, Renderer drawerWrapper,
			boolean selectionOnly) {
		paintBoxesAt(xTopOfTopMostRect, yTopOfTopMostRect, adjScrollX, 0,
				adjScrollY, zoom, drawerWrapper, selectionOnly);
	}

	/**
	 * Empty in this class. drawLines, through paintBoxes, and layoutPageBlock route their box
	 * traversal through this method, so only an override does any traversal.
	 */
	protected void paintBoxesAt(int xTopOfTopMostRect, int yTopOfTopMostRect,
			int adjScrollX, int pageHeight, int adjScrollY, int zoom,
			Renderer drawerWrapper, boolean selectionOnly) {
	}

	/**
	 * Only elements of type 2 scroll. The stored offset is capped by getMaxScrollFor, so with a
	 * maximum of 300 a stored 450 gives 300.
	 */
	public int scrollExtent(LayoutElement cell) {
		int x = 0;
		if (cell != null && cell.getType() == 2) {
			x = Math.min(scrollHelper.getScroll(cell), getMaxScrollFor(cell));
		}
		return x;
	}

	/**
	 * With no selection or an empty one, nothing is added to the selection path.
	 */
	protected void paintPageRange(PageLayout pagebox, int xScroll,
			int segmentY, int zoom, int bTop, RunState runState) {
		if (this.selection == null || this.selection.isEmpty()) {
			return;
		}
		paintPageCell(pagebox, xScroll, segmentY, zoom, bTop, runState);
	}

	/**
	 * Returns the shared array when it is large enough, otherwise a new array that is not kept;
	 * the contents are not cleared.
	 */
	protected final int[] getIntScratch(int size) {
		return size <= intScratch.length ? intScratch : new int[size];
	}

	protected final float[] getFloatScratch(int size) {
		return size <= floatScratch.length ? floatScratch : new float[size];
	}

	@SuppressWarnings({ "OverlyComplexMethod", "OverlyLongMethod" })
	protected void paintSelection(LayoutBox level, float start, float end,
			float width, final int zoom, final int adjScrollY,
			float[] paraIndex, RunState state) {
		if (start > viewRect.right) {
			return;
		}

		BoxSelection sel = this.selection;
		int scrollEnd = sel.getStart();
		int minColumnWidth = sel.getEnd();
		if (zoom >= minColumnWidth || zoom + adjScrollY < scrollEnd) {
			return;
		}
		int xScroll = zoom + adjScrollY;
		final boolean rightToLeft = currentRun.rightToLeft;

		boolean inRange;
		// Outside tables every run qualifies. Inside a table, a non-zero selection type requires
		// the start to be at or after cellStart (and before cellEnd when it equals cellStart);
		// type 0 requires cellStart at or before the start, or at or after the end.
		if (sel.getType() != 0) {
			inRange = state._tableLevel <= 0 || scrollEnd >= state.cellStart
					&& (scrollEnd != state.cellStart || minColumnWidth < state.cellEnd);
		} else {
			inRange = state._tableLevel <= 0 || state.cellStart <= scrollEnd
					|| state.cellStart >= minColumnWidth;
		}
		if (!inRange) {
			return;
		}

		// Clamp the selection to the run's own range; an empty result means no overlap.
		if (zoom > scrollEnd) {
			scrollEnd = zoom;
		}
		if (minColumnWidth > xScroll) {
			minColumnWidth = xScroll;
		}
		if (scrollEnd >= minColumnWidth) {
			return;
		}

		BoxRect rect = getScratchRect();
		rect.top = (int) end;
		// With needsMeasure the bottom is width plus the rounded lineHeight; otherwise it is end
		// plus the box height. 0.999 rounds the edge up.
		rect.bottom = (int) ((state.needsMeasure ? width - end
				+ (int) (state.lineHeight + 0.5) : level.height()) + end + 0.999f);

		float x = sumRange(paraIndex, 0, scrollEnd - zoom);

		float y = sumRange(paraIndex, scrollEnd - zoom, minColumnWidth
				- zoom);
		// Right-to-left text grows leftward from start, so the rectangle is mirrored around it.
		if (rightToLeft) {
			rect.right = (int) (start - x + 0.999);
			rect.left = (int) (start - x - y);
		} else {
			rect.left = (int) (start + x);
			rect.right = (int) (x + start + y + 0.999);
		}
		addRectToPath(rect);
	}

	@SuppressWarnings({ "OverlyComplexMethod" })
	protected void paintJustified(LayoutBox level, float start, float end,
			float width, final int zoom, final int adjScrollY,
			float[] paraIndex, RunState state) {
		if (justifyRenderer == null || start > viewRect.right) {
			return;
		}

		int justifyStart = this.justifyStart;
		int justifyEnd = this.justifyEnd;
		if (zoom >= justifyEnd || zoom + adjScrollY < justifyStart) {
			return;
		}
		int xScroll = zoom + adjScrollY;
		final boolean rightToLeft = currentRun.rightToLeft;

		if (zoom > justifyStart) {
			justifyStart = zoom;
		}
		if (justifyEnd > xScroll) {
			justifyEnd = xScroll;
		}

		if (justifyStart >= justifyEnd) {
			return;
		}
		BoxRect rect = getScratchRect();
		rect.top = (int) end;
		rect.bottom = (int) ((state.needsMeasure ? width - end
				+ (int) (state.lineHeight + 0.5f) : level.height()) + end + 0.999f);

		float x = sumRange(paraIndex, 0, justifyStart - zoom);
		float y = sumRange(paraIndex, justifyStart - zoom, justifyEnd
				- zoom);

		if (rightToLeft) {
			rect.right = (int) (start - x + 0.999);
			rect.left = (int) (start - x - y);
		} else {
			rect.left = (int) (start + x);
			rect.right = (int) (x + start + y + 0.999);
		}

		drawSelectionRect(rect, width, canvasWrapper.getTextStyle().getAscent(),
				canvasWrapper.getTextStyle().getDescent());
	}

	/**
	 * Adds a whole cell rectangle to the selection path when the cell is selected. Nothing is
	 * added when the cell lies outside the view horizontally or the selection's table level
	 * differs.
	 */
	protected void paintPageCell(PageLayout pagebox, int xScroll,
			int segmentY, int zoom, int bTop, RunState runState) {
		if (xScroll > viewRect.right) {
			return;
		}

		if (pagebox.width() + xScroll < viewRect.left) {
			return;
		}

		// Type 0 needs zoom strictly inside the selection; other types accept the start but not
		// the end.
		if (layoutView.getSelection().getType() == 0) {
			if (zoom <= layoutView.getSelection().getStart()
					|| zoom >= layoutView.getSelection().getEnd()
					|| runState._tableLevel != layoutView.getSelection().getTableLevel()) {
				return;
			}
		} else {
			if (2 != layoutView.getSelection().getType()
					&& (zoom < layoutView.getSelection().getStart() || zoom >= layoutView.getSelection().getEnd())
					|| runState._tableLevel != layoutView.getSelection().getTableLevel()) {
				return;
			}
			// Type 2 selects a block of cells: the cell must belong to the selection's grid and
			// its index must lie in the range spanned by the start and end cells.
			if (2 == layoutView.getSelection().getType()) {
				if (runState.tableGrid != layoutView.getSelection().getTableGrid()) {
					return;
				}
				TableGrid2 grid = runState.tableGrid;
				if (!grid.contains(grid.indexOf(layoutView.getSelection().getStartCell()),
						grid.indexOf(layoutView.getSelection().getEndCell()),
						grid.indexOf(pagebox))) {
					return;
				}
			}
		}

		BoxRect rect = getScratchRect();
		rect.top = segmentY;
		rect.left = xScroll;
		rect.bottom = segmentY + bTop;
		rect.right = pagebox.width() + xScroll;

		// Vertical extent is clamped to the page so the highlight never covers margins beyond
		// pageRect.
		rect.bottom = Math.min(rect.bottom, pageRect.bottom);
		rect.top = Math.max(rect.top, pageRect.top);

		addRectToPath(rect);
	}

	/**
	 * Width of positions pos..end under currentRun; image and graphic runs use their fixed widths
	 * and ignore the range.
	 */
	protected float measureRange(int pos, int end) {
		float width;

		if (currentRun.imageId != -1) {
			width = getImageWidthAt(currentRun.imageId);
		} else if (currentRun.graphicId != -1) {
			width = getImageWidth();
		} else {
			CharSequence seq = getRunText(pos, end - pos);
			applyRunPaint();

			width = canvasWrapper.getTextStyle().measureText(seq);
		}

		return width;
	}

	/**
	 * Skips restyling when currentRun is the run last applied; code that changes the text style
	 * otherwise must reset lastFontRun.
	 */
	protected void applyRunPaint() {
		if (lastFontRun != currentRun) {
			applyCharProperties(canvasWrapper, currentRun);
			lastFontRun = currentRun;
		}
	}

	/**
	 * Base attributes are committed before effects, so the effect and caps settings applied
	 * afterwards are not part of that commit.
	 */
	public void applyCharProperties(PageCanvas c, CharProperties props) {
		TextStyle ps = c.getTextStyle();
		ps.setFontName(props._fontName);
		ps.setItalic(props._italic);
		ps.setUnderline(props.underline);
		// Size is scaled by the canvas and extraSpacing goes from twips to pixels, so the same
		// properties give different pixel results per canvas.
		ps.setTextSize(c.scaleFontSize(props._size));
		ps.setScale(props.scale / 100.0f);
		ps.setLetterSpacing(c.twipsToPixels(props.extraSpacing));
		ps.setSpacingEnabled(props.spacingEnabled);
		ps.setTextColor(props.textColor);

		ps.setScriptLevel(props.scriptLevel);
		ps.setKerning(props.kerning);
		ps.commit();

		if (props.effectType != 0) {
			switch (props.effectType) {
			case 2:
				ps.setOutline(true);
				if (ps.getTextColor() == 0xFF000000)
					ps.setTextColor(0xffffffff);
				break;
			case 3:
				ps.setEmboss(true);
				if (ps.getTextColor() == 0xFF000000)
					ps.setTextColor(0xffffffff);
				break;
			case 4:
				ps.setEngrave(true);
				break;
			default:
				ps.setOutline(true);
				if (ps.getTextColor() == 0xFF000000)
					ps.setTextColor(0xffffffff);
				break;
			}
		}

		// Caps mode is reset first, so a previous run's mode never carries over.
		ps.setCapsMode(0);
		if (props.capsMode == 2) {
			ps.setCapsMode(2);
		} else if (props.capsMode == 1) {
			ps.setCapsMode(1);
		}
	}

	/**
	 * With the background disabled, selection rectangles are dropped rather than stored.
	 */
	protected void addRectToPath(BoxRect r) {
		if (this.drawBackground)
			clipPath.addRect(r.left, r.top, r.right, r.bottom, Path.Direction.CW);
	}

	protected void drawSelectionRect(BoxRect r, float bTop, float bots, float leftInset) {
		justifyRenderer.drawSelection(r, bTop, bots, leftInset);
	}

	/**
	 * Lays out one LayoutBox line at (xScroll, segmentY) starting at document position zoom.
	 * Returns false once the line starts below visibleBounds, so the caller can stop, and true for
	 * lines wholly above it, which are skipped.
	 */
	protected boolean layoutRun(RunState state, final LayoutBox level,
			final int xScroll, final int segmentY, final int zoom) {
		if (segmentY > visibleBounds.bottom) {
			return false;
		}

		if (level.height() + segmentY < visibleBounds.top) {
			return true;
		}

		state.runStart = zoom;

		// When the line has no precomputed metrics, lineHeight takes the descent of its largest
		// font.
		if (state.needsMeasure) {
			prepareRunStyle(level, zoom, state._tableLevel == 0);
			state.lineHeight = markBottom;
			state.measured = true;
		}

		markerState.update(_document, zoom);
		applyTabLeader(zoom);

		selectParagraphProps(zoom, state);

		// Flags used by the Renderer and list-label logic: the paragraph start, the first segment,
		// and whether this line holds the paragraph's last position.
		state.atParagraphStart = zoom == paragraphPropsHelper.getParagraphStart();
		state.firstSegment = true;

		int blockEnd = paragraphPropsHelper.getParagraphEnd();
		int end = zoom + level.length();
		// The line ends on its paragraph when it covers the end position; for a paragraph ending
		// at 49, a line from 40 of length 10 ends at 50.
		state.atParagraphEnd = end == blockEnd + 1;
		state.lastSpan = true;
		state.prevGap = 0;
		state.nextGap = 0;

		final boolean rightToLeft = currentParagraph.rightToLeft;
		// Also stores the indent-reduced width in state.alignOffset, which alignment and
		// justification read later.
		final int lead = computeTextOffset(level, zoom, state);
		// Right-to-left lines start from the right edge of the available width and move left.
		if (rightToLeft) {
			state.xOffset = state.availableWidth + xScroll;
		} else {
			state.xOffset = xScroll;
		}

		renderer.layoutItem(state, level, xScroll, segmentY, zoom);

		if (level.hasSegments()) {
			IntArrayBox arrayBox = (IntArrayBox) level;

			int[] szArray = arrayBox.getSegmentLengths();
			int[] dataArray = arrayBox.getSegmentGaps();
			int[] gapArray = arrayBox.getSegmentWidths();

			int segPos = zoom;
			int segX = xScroll + lead;

			// Segment data holds pairs of (leading gap, trailing gap).
			for (int i = 0, ln = dataArray.length; i < ln; i += 2) {
				// Segment i/2 takes its length from szArray and its width from gapArray; an empty
				// segment only moves the pen by its gaps.
				final int gap = dataArray[i];
				final int size = szArray[i >> 1];
				final int padding = i + 1 < ln ? dataArray[i + 1] : 0;

				state.prevGap = state.nextGap;
				state.nextGap = padding;

				// lastSpan marks the segment that reaches the line's end; justification skips the
				// final segment of a paragraph's last line.
				if (size > 0) {
					state.lastSpan = segPos + size == end;
					state.alignOffset = gap;

					layoutSegments(level, segX, segmentY, segPos, size, size,
							gapArray[i >> 1], state);

					segPos += size;
					state.firstSegment = false;
				}

				if (rightToLeft) {
					segX -= gap + padding;
				} else {
					segX += gap + padding;
				}
			}
		} else {
			// A box without segments is one segment spanning its whole length and width.
			layoutSegments(level, xScroll + lead, segmentY, zoom,
					level.length(), level.getMeasure(), level.width(), state);
		}

		return renderer.endBoxLayout(state, level, xScroll, segmentY, zoom);
	}

	@SuppressWarnings({ "OverlyComplexMethod", "OverlyLongMethod" })
	protected void layoutSegments(final LayoutBox level, final int x,
			final int offsetY, final int zoom, final int scrollEnd,
			final int availableSpace, final int width, RunState state) {
		int blockEnd = paragraphPropsHelper.getParagraphEnd();
		boolean inTable = state._tableLevel == 0;

		final boolean rightToLeft = currentParagraph.rightToLeft;

		justifyScanner.reset();

		int end = zoom + scrollEnd;
		boolean last;
		if (blockEnd == end - 1) {
			// The paragraph mark is drawn separately after the text.
			end--;
			last = true;
		} else {
			last = false;
		}

		// The list label belongs only to the first segment of a paragraph's first line.
		boolean atListText = state.atParagraphStart && state.firstSegment;
		float labelWidth = atListText ? measureListLabel(level, zoom, state)
				: 0;

		// The alignment shift is added to state.xOffset for this segment only and taken off again
		// at the end, so tab widths are measured from the aligned origin.
		int len = computeAlignOffset(width, state.alignOffset);
		state.xOffset += len;
		float xx = x + len;

		// Text past pageEndPos is not laid out in this pass.
		if (end > pageEndPos) {
			end = pageEndPos;
		}

		if (atListText) {
			renderer.layoutFloatItem(state, xx, offsetY, level, zoom);
			if (rightToLeft) {
				xx -= labelWidth;
			} else {
				xx += labelWidth;
			}
		}

		// Justify spreads the free width alignOffset - width over the spaces, except on the last
		// segment of the paragraph's last line, which stays unstretched.
		if (currentParagraph._alignment == 3
				&& !(state.atParagraphEnd && state.lastSpan)) {
			justifyScanner.setJustifySpaces(true);
			justifyScanner.setExtraWidth(state.alignOffset - width);
		}

		justifyScanner.scan(zoom, end - zoom, _document);
		loadSpanProperties(_wordDocument, _document, zoom, inTable);

		renderer.resetRun(state, level, xx, offsetY, zoom, scrollEnd,
				availableSpace, width);

		// peekPosition does not advance the scanner, so later stops are only seen if its index
		// moves during measureElement.
		int nextJustifyStop = justifyScanner.peekPosition();
		boolean newSpan = true;
		int renderPos = zoom;
		int spanLeft = 0;
		float xOffset = 0;
		while (renderPos < end) {
			if (newSpan) {
				loadSpanProperties(_wordDocument, _document, renderPos, inTable);

				spanLeft = currentRun.spanEnd - renderPos + 1;
				// A span running against the paragraph direction is drawn backwards: the pen jumps
				// to the far end of the whole reversed stretch (up to the next justify stop) and
				// steps back chunk by chunk. For example, a 40-wide right-to-left stretch at x 100
				// in a left-to-right paragraph moves the pen to 140 and back down to 100.
				if (currentRun.rightToLeft != rightToLeft) {
					if (xOffset == 0) {
						int stop = nextJustifyStop > 0 ? nextJustifyStop : end;

						xOffset = measureSpan(renderPos, stop, !rightToLeft,
								inTable);
						if (rightToLeft) {
							xOffset = -xOffset;
						}

						xx += xOffset;
					}
				} else {
					// Back in the paragraph direction, the pen skips over the reversed stretch it
					// has just drawn and the pending offset is cleared.
					xx += xOffset;
					xOffset = 0;
				}
			}

			// A marker boundary inside the span shortens the chunk so the highlight color can
			// change exactly there.
			if (markerState.nextPos >= 0 && markerState.nextPos < renderPos + spanLeft) {
				spanLeft = markerState.nextPos - renderPos;
			}

			int chunkSize;
			if (nextJustifyStop == renderPos) {
				chunkSize = 1;
			} else {
				if (renderPos + spanLeft > end) {
					chunkSize = end - renderPos;
					newSpan = false;
				} else {
					chunkSize = spanLeft;
				}
				// Stop just before the next justify point; that point becomes its own
				// one-character chunk next time through the loop.
				if (nextJustifyStop < renderPos + chunkSize
						&& nextJustifyStop > renderPos) {
					chunkSize = nextJustifyStop - renderPos;
					newSpan = false;
				}
				// getTabLeaderEnd may move the cursor first; the chunk is then cut at the field
				// range end so markMode can switch there.
				if (tabLeaderState != null
						&& renderPos + chunkSize > getTabLeaderEnd(renderPos)) {
					chunkSize = tabLeaderState.getEnd() - renderPos;
					newSpan = false;
				}
			}

			state.runEnd = renderPos + chunkSize == end;
			// At a justify point any reversed stretch still pending is settled before the space or
			// tab is measured.
			if (nextJustifyStop == renderPos) {
				xx += xOffset;
			}
			float elementWidth = renderer.measureElement(state, level, xx,
					offsetY, renderPos, chunkSize, nextJustifyStop == renderPos);

			// After a justify point the span properties are reloaded and the pending reversed
			// offset is cleared.
			if (nextJustifyStop == renderPos) {
				nextJustifyStop = justifyScanner.peekPosition();
				xOffset = 0;
				newSpan = true;
				if (rightToLeft) {
					xx -= elementWidth;
				} else {
					xx = elementWidth + xx;
				}
			} else if (currentRun.rightToLeft) {
				xx -= elementWidth;
			} else {
				xx += elementWidth;
			}

			renderPos += chunkSize;
			spanLeft -= chunkSize;

			if (tabLeaderState != null) {
				advanceTabLeader(renderPos);
			}

			// Re-query markers once the pen passes the cached boundary.
			if (renderPos >= markerState.nextPos) {
				markerState.update(_document, renderPos);
			}

			if (spanLeft <= 0) {
				newSpan = true;
			}
		}

		renderer.drawPendingPoints(state, level, xx, offsetY, zoom, scrollEnd,
				availableSpace, width);

		// The paragraph mark left out above is placed after all text, with span properties
		// reloaded for its own position.
		if (last) {
			float markX = xx + xOffset;

			if (newSpan) {
				loadSpanProperties(_wordDocument, _document, renderPos, inTable);
			}

			renderer.advanceSpacer(state, level, markX, offsetY, renderPos);

			// Moving the cursor past the mark keeps the field ranges in step for the next line.
			if (tabLeaderState != null) {
				advanceTabLeader(renderPos + 1);
			}
		}

		state.xOffset -= len;
	}

	/**
	 * Draws three lines forming a downward triangle of half-size 6 points around (xOffset, y),
	 * then restores the previous color.
	 */
	protected void drawMarker(float xOffset, int y, LayoutBox level) {
		int color = canvasWrapper.getColor();
		canvasWrapper.setColor(0xFF0000FF);
		int size = (int) (canvasWrapper.pointsToPixels(6.0f) + 0.9f);
		canvasWrapper.drawLine(xOffset - size, y - size, size + xOffset, y
				- size);
		canvasWrapper.drawLine(xOffset - size, y - size, xOffset, y + size);
		canvasWrapper.drawLine(size + xOffset, y - size, xOffset, size + y);
		canvasWrapper.setColor(color);
	}

	/**
	 * Sums the widths of consecutive spans from renderPos up to scrollEnd. The first span is
	 * always counted, and the walk stops at the first later span whose direction differs from
	 * shouldBeTrue.
	 */
	protected float measureSpan(int renderPos, int scrollEnd, boolean shouldBeTrue, boolean inTable) {
		float w = 0;
		for (int i = renderPos; i < scrollEnd;) {
			int j = currentRun.spanEnd + 1;
			j = j > scrollEnd ? scrollEnd : j;
			w += measureRange(i, j);
			loadSpanProperties(_wordDocument, _document, j, inTable);
			if (currentRun.rightToLeft != shouldBeTrue)
				break;
			i = j;
		}
		// Reloading at renderPos leaves currentRun as it was before the walk.
		loadSpanProperties(_wordDocument, _document, renderPos, inTable);
		return w;
	}

	/**
	 * Draws color line pieces along y: length[i] is the color of piece i, which runs from
	 * stride[i] to the next stride. The last piece ends at xOffset, color is used as the piece
	 * count and attn as the dash mask. Stroke width and color are restored afterwards.
	 */
	protected void drawColoredSegments(float xOffset, int attn, int y, float width,
			int[] length, float[] stride, int color) {
		float old = canvasWrapper.getStrokeWidth();
		int oldColor = canvasWrapper.getColor();

		canvasWrapper.setStrokeWidth(width);
		for (int i = 0; i < color; ++i) {
			canvasWrapper.setColor(length[i]);
			float x0 = stride[i];
			float x1 = i < color - 1 ? stride[i + 1] : xOffset;
			canvasWrapper.drawStyledLine(x0, y, x1, y, attn);
		}
		canvasWrapper.setStrokeWidth(old);
		canvasWrapper.setColor(oldColor);
	}

	/**
	 * One border segment to stroke; instances come from borderPool and drawCellBorders sets every
	 * field before use.
	 */
	class BorderLine {
		int _color;
		int _style;
		float width;
		float startX;
		float startY;
		float endX;
		float endY;

		/**
		 * Styles 0 and 1 are not drawn. With box drawing preferred they become style 2 with zero
		 * width and are kept; otherwise this returns false and addBorderLine recycles the line.
		 */
		public boolean resolveStyle(boolean shouldBeTrue) {
			boolean result = true;
			if (_style == 0 || _style == 1) {
				if (shouldBeTrue) {
					_style = 2;
					width = 0;
				} else {
					result = false;
				}
			}
			return result;
		}
	}

	/**
	 * Clips to the cell's vertical extent, with zoom taken as its height and limited to pageRect,
	 * then collects the cell's borders.
	 */
	protected void paintBorderBox(PageLayout pagebox, int xScroll,
			int segmentY, int zoom, int bTop, RunState state) {
		int width = pagebox.width();
		int height = zoom;
		BoxRect clipRect = getScratchRect();
		clipRect.left = xScroll;
		clipRect.top = Math.max(segmentY, pageRect.top);
		clipRect.right = xScroll + width;
		clipRect.bottom = Math.min(segmentY + height, pageRect.bottom);

		canvasWrapper.save();
		canvasWrapper.clipBounds(clipRect);
		drawCellBorders(pagebox, xScroll, segmentY, width, height, bTop, state);
	}

	/**
	 * Reused objects keep their old fields, so callers must set every one.
	 */
	protected BorderLine obtainBorderLine() {
		int ln = borderPool.size();
		BorderLine b2;
		if (ln > 0) {
			b2 = borderPool.remove(ln - 1);
		} else {
			b2 = new BorderLine();
		}
		return b2;
	}

	@SuppressWarnings({ "unchecked" })
	protected void flushBorders(RunState state) {
		if (!state.borders.isEmpty()) {
			if (borderSortNeeded)
				Collections.sort(state.borders, borderComparator);

			// Anti-aliasing is off while borders are stroked and restored afterwards.
			boolean antiAlias = canvasWrapper.pen.isAntiAlias();
			canvasWrapper.pen.setAntiAlias(false);
			for (int i = 0, ln = state.borders.size(); i < ln; ++i) {
				BorderLine b2 = state.borders.get(i);
				if (b2._style != 0 && b2._style != 1) {
					int mask = 1;
					canvasWrapper.pen.setColor(b2._color);
					canvasWrapper.pen.setStyle(Paint.Style.STROKE);
					canvasWrapper.pen.setStrokeWidth(b2.width);
					if (b2._style >= 0 && b2._style < borderStyleDashes.length) {
						mask = borderStyleDashes[b2._style];
					}
					canvasWrapper.drawStyledLine(b2.startX, b2.startY, b2.endX, b2.endY, mask);
				}
			}

			canvasWrapper.pen.setAntiAlias(antiAlias);
			// Painted lines go back to the pool, and the width tracking is reset for the next
			// batch.
			borderPool.addAll(state.borders);
			state.borders.clear();

			borderSortNeeded = false;
			borderStrokeWidth = -1;
		}
	}

	/**
	 * Fills every collected selection rectangle in one pass with a fixed color; the path is not
	 * reset here.
	 */
	protected void drawPageBackground() {
		if (drawBackground) {
			canvasWrapper.pen.setFlags(0);
			canvasWrapper.pen.setShader(null);
			canvasWrapper.pen.setStyle(Paint.Style.FILL);
			canvasWrapper.setColor(0x50007DE7);
			canvasWrapper.drawPath(clipPath, canvasWrapper.pen);
		}
	}

	@SuppressWarnings({ "OverlyComplexMethod" })
	protected void drawCellBorders(PageLayout level, int xScroll,
			int segmentY, int xEnd, int yEnd, int yScrollBottom, RunState state) {
		boolean preferBoxDrawing = rightToLeftDefault
				&& state.preferBoxBorders;

		canvasWrapper.setStrokeWidth(1.0f);

		boolean firstRow = state.firstRow;
		boolean lastRow = state.lastRow;
		boolean firstCell = state.firstColumn;
		boolean lastCell = state.lastColumn;

		BorderProperty border1 = level.getLeftBorder();
		BorderProperty border2 = level.getTopBorder();
		BorderProperty border3 = level.getRightBorder();
		BorderProperty border4 = level.getBottomBorder();

		int sig = state.tableGrid.getOuterBorders(state.gridIndex);

		BorderProperty gridBorder1 = null;
		BorderProperty gridBorder2 = null;

		float b1 = 0;
		float b2 = 0;

		if (sig > 0) {
			gridBorder1 = state.tableGrid.getTopBorder();
			b1 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(gridBorder1));

			gridBorder2 = state.tableGrid.getBottomBorder();
			b2 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(gridBorder2));
		}

		float p1 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(border1));
		float p2 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(border2));
		float p3 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(border3));
		float p4 = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(border4));

		// Top and bottom insets are at least 1, since the edge arithmetic below measures from
		// them.
		int tmp = Math.max(level.getTopInset(), 1);
		int attn = Math.max(level.getBottomInset(), 1);

		if (sig > 0) {
			if (firstCell) {
				BorderLine obtainBorderLine = obtainBorderLine();
				BorderProperty edge = state.tableGrid.getLeftBorder();
				float left = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(edge));
				obtainBorderLine._color = TablePropertyResolver.getBorderColor(edge);
				obtainBorderLine._style = edge.getStyle();
				obtainBorderLine.width = left;
				// Each line is centered at half its width from the edge, so the stroke stays
				// inside the cell.
				float center = xScroll + obtainBorderLine.width / 2;
				obtainBorderLine.endX = center;
				obtainBorderLine.startX = center;
				obtainBorderLine.startY = segmentY;
				obtainBorderLine.endY = obtainBorderLine.startY + yEnd;
				addBorder(state, obtainBorderLine, preferBoxDrawing);
			}

			BorderLine obtainBorderLine = obtainBorderLine();
			obtainBorderLine._color = TablePropertyResolver.getBorderColor(border1);
			obtainBorderLine._style = border1.getStyle();
			obtainBorderLine.width = p1;
			obtainBorderLine.startX = obtainBorderLine.endX = (float) xScroll
					+ level.getLeftInset() - obtainBorderLine.width / 2;
			// scratchRect gathers the inner edges of all four borders and ends as the background
			// fill rectangle.
			scratchRect.left = (int) obtainBorderLine.startX;
			obtainBorderLine.startY = segmentY + tmp - p2;
			obtainBorderLine.endY = obtainBorderLine.startY + yEnd
					- tmp - attn + p4 + p2;
			addBorder(state, obtainBorderLine, preferBoxDrawing);

		} else {
			BorderLine edge = obtainBorderLine();
			edge._color = TablePropertyResolver.getBorderColor(border1);
			edge._style = border1.getStyle();
			edge.width = p1;
			// For example, xScroll 50 and p1 2 give x 50 for an inner cell, where the stroke is
			// half shared with the neighbour, and 51 for the first cell, where it lies fully
			// inside.
			edge.startX = edge.endX = xScroll - (!firstCell ? p1 / 2 : 0)
					+ edge.width / 2;
			scratchRect.left = (int) edge.startX;
			// Below the first row the vertical line is extended upward by the top inset to meet
			// the row above.
			edge.startY = segmentY - (!firstRow ? tmp : 0);
			edge.endY = (!firstRow ? tmp : 0)
					+ (edge.startY + yEnd - attn + p4);
			addBorder(state, edge, preferBoxDrawing);
		}

		if (sig > 0) {
			if (lastCell) {
				BorderLine obtainBorderLine = obtainBorderLine();
				BorderProperty edge = state.tableGrid.getRightBorder();
				float right = toLocalFloatWidth(TablePropertyResolver.getBorderWidth(edge));
				obtainBorderLine._color = TablePropertyResolver.getBorderColor(edge);
				obtainBorderLine._style = edge.getStyle();
				obtainBorderLine.width = right;
				obtainBorderLine.startX = obtainBorderLine.endX = (float) xScroll + xEnd
						- right + obtainBorderLine.width / 2;
				obtainBorderLine.startY = segmentY;
				obtainBorderLine.endY = obtainBorderLine.startY + yEnd;
				addBorder(state, obtainBorderLine, preferBoxDrawing);
			}

			BorderLine obtainBorderLine = obtainBorderLine();
			obtainBorderLine._color = TablePropertyResolver.getBorderColor(border3);
			obtainBorderLine._style = border3.getStyle();
			obtainBorderLine.width = p3;
			obtainBorderLine.startX = obtainBorderLine.endX = (float) xScroll
					+ xEnd - level.getRightInset() + obtainBorderLine.width
					/ 2;
			scratchRect.right = (int) obtainBorderLine.endX;
			obtainBorderLine.startY = segmentY + tmp - p2;
			obtainBorderLine.endY = obtainBorderLine.startY + yEnd
					- tmp - attn + p4 + p2;
			addBorder(state, obtainBorderLine, preferBoxDrawing);
		} else {
			BorderLine edge = obtainBorderLine();
			edge._color = TablePropertyResolver.getBorderColor(border3);
			edge._style = border3.getStyle();
			edge.width = p3;
			edge.startX = edge.endX = xScroll + xEnd
					- (!lastCell ? p3 / 2 : p3) + edge.width / 2;
			scratchRect.right = (int) edge.endX;
			edge.startY = segmentY - (!firstRow ? tmp : 0);
			edge.endY = (!firstRow ? tmp : 0)
					+ (edge.startY + yEnd - attn + p4);
			addBorder(state, edge, preferBoxDrawing);
		}

		if (sig > 0) {
			if (lastRow) {
				BorderLine obtainBorderLine = obtainBorderLine();
				obtainBorderLine._color = TablePropertyResolver
						.getBorderColor(gridBorder2);
				obtainBorderLine._style = gridBorder2.getStyle();
				obtainBorderLine.width = b2;
				obtainBorderLine.startX = xScroll;
				obtainBorderLine.endX = obtainBorderLine.startX + xEnd;
				obtainBorderLine.startY = obtainBorderLine.endY = segmentY
						+ yEnd - b2 + obtainBorderLine.width / 2;
				addBorder(state, obtainBorderLine, preferBoxDrawing);
			}

			BorderLine obtainBorderLine = obtainBorderLine();
			obtainBorderLine._color = TablePropertyResolver.getBorderColor(border4);
			obtainBorderLine._style = border4.getStyle();
			obtainBorderLine.width = p4;
			// Horizontal lines are widened by the left and right widths so that they close the
			// corners.
			obtainBorderLine.startX = level.getLeftInset() + xScroll - p1;
			obtainBorderLine.endX = obtainBorderLine.startX + xEnd
					- level.getLeftInset() - level.getRightInset() + p1 + p3;
			obtainBorderLine.startY = obtainBorderLine.endY = segmentY + yEnd
					- attn + obtainBorderLine.width / 2;
			scratchRect.bottom = (int) obtainBorderLine.startY;
			addBorder(state, obtainBorderLine, preferBoxDrawing);

		} else {
			BorderLine edge = obtainBorderLine();
			edge._color = TablePropertyResolver.getBorderColor(border4);
			edge._style = border4.getStyle();
			edge.width = p4;
			edge.startX = xScroll;
			edge.endX = edge.startX + xEnd;
			edge.startY = edge.endY = segmentY + yEnd - attn + edge.width / 2;
			scratchRect.bottom = (int) edge.startY;
			addBorder(state, edge, preferBoxDrawing);
		}

		if (sig > 0) {
			if (firstRow) {
				BorderLine obtainBorderLine = obtainBorderLine();
				obtainBorderLine._color = TablePropertyResolver.getBorderColor(gridBorder1);
				obtainBorderLine._style = gridBorder1.getStyle();
				obtainBorderLine.width = b1;
				obtainBorderLine.startX = xScroll;
				obtainBorderLine.endX = obtainBorderLine.startX + xEnd;
				obtainBorderLine.startY = obtainBorderLine.endY = segmentY
						+ obtainBorderLine.width / 2;
				// Top edges go straight to state.borders even when borders are deferred.
				addBorderLine(state, obtainBorderLine, preferBoxDrawing, true);
			}

			BorderLine obtainBorderLine = obtainBorderLine();
			obtainBorderLine._color = TablePropertyResolver.getBorderColor(border2);
			obtainBorderLine._style = border2.getStyle();
			obtainBorderLine.width = p2;
			obtainBorderLine.startX = level.getLeftInset() + xScroll - p1;
			obtainBorderLine.endX = obtainBorderLine.startX + xEnd
					- level.getLeftInset() - level.getRightInset() + p1 + p3;
			obtainBorderLine.startY = obtainBorderLine.endY = segmentY + tmp
					- p2 + obtainBorderLine.width / 2;
			scratchRect.top = (int) obtainBorderLine.startY;
			addBorderLine(state, obtainBorderLine, preferBoxDrawing, true);

		} else {
			BorderLine edge = obtainBorderLine();
			edge._color = TablePropertyResolver.getBorderColor(border2);
			edge._style = border2.getStyle();
			edge.width = p2;
			edge.startX = xScroll;
			edge.endX = edge.startX + xEnd;
			edge.startY = edge.endY = segmentY - (firstRow ? 0 : tmp)
					+ edge.width / 2;
			scratchRect.top = (int) edge.startY;
			addBorderLine(state, edge, preferBoxDrawing, true);
		}

		// A background of 0 means none; the fill uses the rectangle bounded by the four lines.
		int color = level.getBackgroundColor();
		if (color != 0) {
			canvasWrapper.setColor(color);
			canvasWrapper.pen.setAntiAlias(false);
			canvasWrapper.fillRect(scratchRect);
		}

	}

	/**
	 * Converts points to pixels at device scale and rounds down after adding 0.25. A result of 1
	 * device pixel or less becomes 0 unless tiny borders are enabled. For example, 3.2 device
	 * pixels at scale 2 gives 3 and then 1.5, while 1.25 gives 1 and then 0.
	 */
	protected float toLocalFloatWidth(float value) {
		float persist = (int) (canvasWrapper.pointsToPixels(value)
				* scaleFactor + 0.25f);
		return drawTinyBorders || persist > 1 ? persist / scaleFactor
				: 0;
	}

	protected void addBorder(RunState state, BorderLine border,
			boolean preferBoxDrawing) {
		addBorderLine(state, border, preferBoxDrawing, false);
	}

	/**
	 * Rejected styles are returned to the pool right away. The first accepted width is recorded,
	 * and any other width later in the same batch marks the list for sorting.
	 */
	protected void addBorderLine(RunState state, BorderLine border,
			boolean preferBoxDrawing, boolean isTop) {
		if (border.resolveStyle(preferBoxDrawing)) {
			if (state.deferBorders && !isTop)
				pendingBorders.add(border);
			else
				state.borders.add(border);

			if (borderStrokeWidth == -1) {
				borderStrokeWidth = border.width;
			} else if (border.width != borderStrokeWidth) {
				borderSortNeeded = true;
			}
		} else {
			borderPool.add(border);
		}
	}

	/**
	 * Returns the lead offset of the line and puts the text width left after indents into
	 * alignOffset. For example, with 600 available, an indent of 48 px and a first-line indent of
	 * 24 px, alignOffset is 528 and the result is 48, or 552 for right-to-left.
	 */
	private int computeTextOffset(LayoutBox level, int position,
			RunState state) {
		selectParagraphProps(position, state);
		boolean newParagraph = position == paragraphPropsHelper.getParagraphStart();
		boolean rightToLeft = currentParagraph.rightToLeft;
		int leftIndent = currentParagraph.leftIndent;
		// At the paragraph's start position the indent is leftIndent plus rightIndent; elsewhere
		// it is leftIndent alone.
		int indent = newParagraph ? leftIndent + currentParagraph.rightIndent
				: leftIndent;
		int leading = (int) (canvasWrapper.twipsToPixels(indent) + 0.5);
		int trailing = (int) (canvasWrapper
				.twipsToPixels(currentParagraph.firstLineIndent) + 0.5);
		int len = state.availableWidth - (trailing + leading);
		// The width never drops below 1, even when the indents exceed the available width.
		len = len > 0 ? len : 1;
		state.alignOffset = len;
		return rightToLeft ? len + trailing : leading;
	}

	/**
	 * Formats and measures the list label and stores both in listLabelState for drawListLabel; it
	 * returns 0 when the box has no ListInfo.
	 */
	protected float measureListLabel(LayoutBox level, int position, RunState state) {
		selectParagraphProps(position, state);

		float c = 0;

		ListInfo listInfo = level.getListInfo();
		if (listInfo != null) {
			listLabelState.levelProps = paragraphPropsHelper.getListLevel();
			listLabelState.levelProps.prepare(canvasWrapper);

			// Preparing and measuring the label changes the canvas style, so the next
			// applyRunPaint has to apply the run again.
			lastFontRun = null;
			listLabelState.text = ListNumberFormatter.formatLabel(this
					._wordDocument, listInfo, this.paragraphPropsHelper);
			c = ListNumberFormatter.measureLabelWidth(this._wordDocument,
					listLabelState.text, canvasWrapper, paragraphPropsHelper);
			listLabelState.width = c;
		}
		return c;
	}

	/**
	 * alignOffset is the free line width and width the content width. With 500 and 300, alignment
	 * 1 gives (201)/2 = 100 in integer division and alignment 2 gives 200.5 truncated to 200. The
	 * shift is negated for right-to-left.
	 */
	protected int computeAlignOffset(int width, int alignOffset) {
		int _alignment = currentParagraph._alignment;
		int xOffset = 0;
		if (_alignment != 0 && _alignment != 3) {
			boolean rightToLeft = currentParagraph.rightToLeft;
			float shift = 0;
			if (_alignment == 1) {
				shift = 0.0f + (alignOffset - width + 1) / 2;
			} else if (_alignment == 2) {
				shift = (float) (0.0f + (alignOffset - width + 0.5));
			}
			xOffset = rightToLeft ? (int) (0 - shift) : (int) (0 + shift);
		}
		return xOffset;
	}

	/**
	 * Text to measure or draw for pos..pos+size. Field mode can replace it with the stored
	 * numbers, and special-character runs are decided by their first character only.
	 */
	protected CharSequence getRunText(int pos, int size) {
		CharSequence text;

		if (markMode == 1) {
			text = sectionMarkText;
		} else if (markMode == 2) {
			text = sectionMarkTextAlt;
		} else {
			if (currentRun.specialChars) {
				text = _document.getText(pos, size);
				char value = text.charAt(0);

				// Field start and end markers show a comment label from the PageView in comment
				// mode. In every other case they show emptyCharSequence.
				if ((currentRun.fieldStart != -1 && value == '\ue004')
						|| (currentRun.fieldEnd != -1 && value == '\ue003')) {
					if (inCommentMode && layoutView != null) {
						boolean end = (value == '\ue003');
						int commentRemoveIndex = end ? currentRun.fieldEnd
								: currentRun.fieldStart;
						text = ((PageView) layoutView).getCommentLabel(commentRemoveIndex, end);

					} else {
						text = null;
					}
					if (text == null)
						text = emptyCharSequence;
				} else {

					// These characters map to strings from the canvas string table or a fixed
					// glyph when formatting marks are shown, and to a single space otherwise.
					switch (value) {
					case '\ue000':
						if (showFormattingMarks) {
							text = canvasWrapper.getStrings().getString(0);
						} else {
							text = " ";
						}
						break;
					case '\ue001':
						if (showFormattingMarks) {
							text = canvasWrapper.getStrings().getString(1);
						} else {
							text = " ";
						}
						break;
					case '\ue002':
						if (showFormattingMarks) {
							text = "\u21b2";
						} else {
							text = " ";
						}
						break;
					case '\ue006':
					case '\ue007':
						text = emptyCharSequence;
						break;
					case '\ue00b':
						text = "";
						break;
					default:
						break;
					}

				}

			} else {
				text = _document.getText(pos, size);
			}

			// With formatting marks on, the text is wrapped so spaces become visible,
			// special-character results included.
			if (showFormattingMarks && text != null) {
				text = new VisibleSpaceCharSequence(text);
			}
		}

		return text;
	}

	/**
	 * Draws the math element with its baseline on the line baseline. With b1 set it extends
	 * leftward from xOffset, and the canvas state is saved and restored around it.
	 */
	protected float drawMathElement(int renderPos, LayoutBox level,
			float xOffset, float offsetY, boolean b1) {
		MathElement mathEl = _wordDocument.getMathElement(renderPos);
		this.canvasWrapper.save();
		applyRunPaint();
		float mathbottom = level.getBaseline() + offsetY;
		float x = b1 ? xOffset - mathEl.getWidth() : xOffset;
		mathEl.draw(_wordDocument, this.canvasWrapper, x, mathbottom);
		this.canvasWrapper.restore();
		return mathEl.getWidth();
	}

	@SuppressWarnings({ "OverlyLongMethod" })
	protected float drawGraphicElement(GraphicElement graphicEl, int runPos,
			int renderPos, LayoutBox level, float xOffset, float offsetY) {
		int width = 0;
		try {
			width = graphicEl.getBottomMargin();
			int mWidth = graphicEl.getRelativeX();
			width = (int) (canvasWrapper.graphicToPixels(width) + 0.999);
			int height = (int) (canvasWrapper.graphicToPixels(mWidth) + 0.999);
			final float graphicOpacity = graphicEl.getOpacity();
			if (graphicOpacity != 1f) {
				width *= graphicOpacity;
				height *= graphicOpacity;
				height = height == 0 ? 1 : height;
			}

			// The graphic sits on the baseline: its top is baseline minus height.
			float bottom = (offsetY + level.getBaseline());
			if (currentRun.rightToLeft) {
				xOffset -= width;
			}

			// The graphic selected in the view is skipped here. Failures are logged, and the width
			// computed so far is still returned so layout keeps advancing.
			if (layoutView == null
					|| runPos != layoutView.getSelectedGraphicId()) {
				getImageDrawer().drawGraphic((int) xOffset, (int) (bottom - height),
						graphicEl, renderPos, canvasWrapper,
						graphicOpacity);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return width;
	}

	protected int getImageWidthAt(int renderPos) {
		return getGraphicWidth(_document.getGraphics().getGraphic(renderPos));
	}

	/**
	 * Wrap type 0 or normal mode gives a width of at least 1 pixel; other wrap types in comment
	 * mode take no width.
	 */
	protected int getGraphicWidth(GraphicElement graphicEl) {
		int width = 0;
		if (graphicEl != null) {
			if (graphicEl.getWrapType() == 0 || !inCommentMode) {
				width = Math.max(1, (int) (canvasWrapper.graphicToPixels(graphicEl
						.getBottomMargin()) * graphicEl.getOpacity() + 0.999));
			}
		} else {
			assert false;
		}
		return width;
	}

	protected float getImageWidth() {
		return _document.getGraphics().getElement(currentRun.graphicId).getWidth();
	}

	@SuppressWarnings({ "SuspiciousNameCombination" })
	protected float drawTextSpan(LayoutBox level, float xOffset, float offsetY,
			int from, int limit, RunState state) {
		CharSequence text = getRunText(from, limit);
		applyRunPaint();
		// In an unmeasured line, lineHeight grows to the largest line descent of the runs it
		// draws.
		if (!state.measured) {
			state.lineHeight = Math.max(state.lineHeight,
					canvasWrapper.getTextStyle().getLineDescent());
		}

		float[] sequence = canvasWrapper.getTextStyle().getTextWidths(text);
		float w = sumWidths(sequence, text.length());
		this.renderer.drawText(state, level, xOffset, offsetY, from, limit,
				text, sequence, w);
		return w;
	}

	protected final float sumWidths(float[] value, int limit) {
		return sumRange(value, 0, limit);
	}

	/**
	 * Sums entries startIndex through endIndex - 1; an empty range gives 0.
	 */
	protected final float sumRange(float[] value, int startIndex, int endIndex) {
		float w = 0;
		for (int i = startIndex; i < endIndex; ++i) {
			w += value[i];
		}
		return w;
	}

	/**
	 * Draws one justify point and returns its width; measureJustifyPoint computes the same widths
	 * without drawing, and the two must stay in sync.
	 */
	protected float drawJustifyPoint(JustifyPoint renderPoint, LayoutBox level,
			float xOffset, float offsetY, int renderPos, RunState state) {
		boolean rtl = currentParagraph.rightToLeft;
		float baseline = offsetY + level.getBaseline();
		float width = 0;
		if (renderPoint.type == 0) {
			applyRunPaint();
			width = canvasWrapper.getTextStyle().measureText(" ");
			// Only spaces after the last tab and before the trailing space run get the justify
			// extra width.
			if (renderPos > justifyScanner.lastTab
					&& renderPos < justifyScanner.spaceRunStart) {
				width += justifyScanner.spaceWidth;
			}
			if (currentRun.rightToLeft)
				xOffset -= width;
			drawHighlight(level, state.runStart, xOffset, baseline, width,
					state._tableLevel == 0);
			drawUnderlineRun(xOffset, baseline, width);
			canvasWrapper.getTextPainter().drawText(
					showFormattingMarks ? "\u00b7" : " ", xOffset, baseline);
		} else if (renderPoint.type == 1) {
			// Tab width depends on the distance from the line origin state.xOffset, measured
			// leftward for right-to-left paragraphs.
			selectParagraphProps(state.runStart, state);
			if (rtl) {
				width = paragraphPropsHelper.getTabWidth(
						state.xOffset - xOffset, canvasWrapper);
			} else {
				width = paragraphPropsHelper.getTabWidth(
						xOffset - state.xOffset, canvasWrapper);
			}

			if (rtl) {
				xOffset -= width;
			}

			drawHighlight(level, state.runStart, xOffset, baseline, width,
					state._tableLevel == 0);

			// The arrow mark uses neutral styling and is centered in the tab, clipped to it;
			// kerning is restored so drawUnderlineRun still follows the run.
			if (showFormattingMarks) {
				TextStyle style = canvasWrapper.getTextStyle();
				style.setTextColor(0xFF000000);
				style.setScale(1.0f);
				style.setLetterSpacing(0);

				int kerning = style.getKerning();
				style.setKerning(0);
				float arrowWidth = style.getStringWidth(">");
				BoxRect clipRect = new BoxRect();
				clipRect.set((int) xOffset, (int) offsetY, (int) width,
						level.height());
				canvasWrapper.save();
				canvasWrapper.clipBounds(clipRect);

				float ah = width - arrowWidth;
				if (ah > 0) {
					ah /= 2;
				}

				if (rtl) {
					canvasWrapper.getTextPainter().drawText("<", ah + xOffset, baseline);
				} else {
					canvasWrapper.getTextPainter().drawText(">", ah + xOffset, baseline);
				}

				canvasWrapper.restore();
				canvasWrapper.getTextStyle().setKerning(kerning);
			}
			drawUnderlineRun(xOffset, baseline, width);
		}
		return width;
	}

	/**
	 * Returns the pilcrow unless the position is a section mark followed by more text. In that
	 * case the next position's property 300 selects a string (2, 3, 4 map to entries 3, 4, 5, and
	 * anything else to 2), which is formatted into string 6.
	 */
	protected String getSectionMarkText(int position) {
		String text;
		if (_document.getPropertiesMark(position,
				ElementPropertiesType.sectionProperties) == 1
				&& position + 1 < _document.getTextLength()) {
			int sectionBreakType = _document
					.getProperties(position + 1,
							ElementPropertiesType.sectionProperties)
					.getIntProperty(300, 0);
			int resId = 2;

			switch (sectionBreakType) {
			case 2:
				resId = 3;
				break;
			case 3:
				resId = 4;
				break;
			case 4:
				resId = 5;
				break;
			default:
				break;
			}

			text = String.format(canvasWrapper.getStrings().getString(6),
					canvasWrapper.getStrings().getString(resId));
		} else {
			text = "\u00b6";
		}
		return text;
	}

	/**
	 * The mark is measured whether shown or not, so layout reserves its width; it is only painted
	 * when formatting marks are on.
	 */
	protected float drawParagraphMark(LayoutBox level, float xOffset,
			float offsetY, int renderPos) {
		applyRunPaint();

		String text = getSectionMarkText(renderPos);
		float w = canvasWrapper.getTextStyle().measureText(text);
		if (currentParagraph.rightToLeft) {
			xOffset -= w;
		}
		if (showFormattingMarks) {
			float y = (level.getBaseline() + offsetY);
			canvasWrapper.getTextPainter().drawText(text, xOffset, y);
		}

		return w;
	}

	/**
	 * Draws the label that measureListLabel prepared, then the gap up to the text. In
	 * left-to-right text the level alignment puts the label ending at xOffset (2), centered on it
	 * (1) or starting at it (0). shift records how much of the reserved width the label already
	 * used.
	 */
	protected void drawListLabel(float xOffset, float offsetY, LayoutBox level, int renderPos) {
		boolean hasListInfo = level.getListInfo() != null;
		if (hasListInfo) {
			ListLabel d = listLabelState;
			String text = d.text;

			float baseline = offsetY + level.getBaseline();
			float w = canvasWrapper.getTextStyle().getStringWidth(text);
			float shift = 0;

			int _alignment = d.levelProps.getAlignment();
			boolean rtl = currentParagraph.rightToLeft;
			if (!rtl) {
				if (_alignment == 2) {
					xOffset -= w;
				} else if (_alignment == 1) {
					shift = w / 2;
					xOffset -= w / 2;
				} else if (_alignment == 0) {
					shift = w;
				}
			} else {
				xOffset -= w;
			}

			canvasWrapper.getTextPainter().drawText(text, xOffset, baseline);
			int thickness = d.levelProps.getLineType();
			int borderStyle = d.levelProps.getLineMode();
			int borderColor = d.levelProps.getLineColor();
			// When the level asks for a line, it runs from the label end back to its start, at
			// half the descent below the baseline with a stroke of a quarter of the descent.
			if (thickness != 0 && borderStyle != 2) {
				float descent = canvasWrapper.getTextStyle().getDescent();
				int disp = (int) (level.getBaseline() + descent / 2.0f);
				int[] startColor = getIntScratch(1);
				float[] floats = getFloatScratch(1);
				startColor[0] = borderColor;
				floats[0] = xOffset + w;

				drawColoredSegments(xOffset, thickness, (int) (disp + offsetY),
						descent / 4.0f, startColor, floats, 1);
			}

			// xx is the gap left between the label and the text; the pen moves to the start of
			// that gap.
			float xx = d.width - shift;
			if (!rtl) {
				xOffset += w;
			} else {
				xOffset -= xx;
			}

			// A level suffix of 0 shows an arrow centered in the gap, clipped to it.
			if (showFormattingMarks && d.levelProps.getSuffix() == 0) {
				float ar = canvasWrapper.getTextStyle().getStringWidth(">");

				BoxRect clipRect = new BoxRect();
				clipRect.set((int) xOffset, (int) offsetY, (int) xx,
						level.height());
				canvasWrapper.save();
				canvasWrapper.clipBounds(clipRect);
				canvasWrapper.getTextStyle().setKerning(0);
				float ah = xx - ar;
				if (rtl) {
					if (ah > 0)
						ah = ah / 2;
					else
						ah = 0;
					canvasWrapper.getTextPainter().drawText("<", ah + xOffset, baseline);
				} else {
					if (ah > 0)
						ah = ah / 2;
					canvasWrapper.getTextPainter().drawText(">", ah + xOffset, baseline);
				}
				canvasWrapper.restore();
			}
			drawUnderlineRun(xOffset, baseline, xx);
		}
	}

	/**
	 * Marker highlights take priority over the run background. Colors with a zero alpha byte or
	 * opaque white are not painted; the rectangle spans from ascent above to descent below
	 * offsetY.
	 */
	protected void drawHighlight(LayoutBox level, int position,
			float xOffset, float offsetY, float size, boolean onScreen) {
		int color;
		if (markerState.active) {
			color = markerState.color;
		} else {
			color = currentRun.backgroundColor;
		}

		if (color != 0xffffffff && (color & ~0xffffff) != 0) {
			prepareRunStyle(level, position, onScreen);
			BoxRect rect = getScratchRect();
			rect.top = (int) (offsetY - markTop - 0.5f);
			rect.bottom = (int) (markBottom + offsetY + 0.5f);
			rect.left = (int) xOffset;
			rect.right = (int) (xOffset + size);

			canvasWrapper.setColor(color);
			canvasWrapper.fillRect(rect);

			// The run text color is set back because fillRect used the highlight color.
			color = currentRun.textColor;
			canvasWrapper.setColor(color);
		}
	}

	/**
	 * The decoration is drawn only when the text style's getKerning value is non-zero.
	 */
	protected void drawUnderlineRun(float x, float y, float width) {
		if (canvasWrapper.getTextStyle().getKerning() != 0)
			canvasWrapper.getTextPainter().drawDecoration(x, y, width);
	}

	public void setSelection(LayoutElement selection, int position) {
		this.selectedCell = selection;
		this.selectedPosition = position;
	}

	/**
	 * Works out the document position under (x, y), holding the layout lock, and marks the element
	 * there as selected if it is of type 2. selectedCell is cleared first and stays null on a miss
	 * or when findPosition throws.
	 */
	public void selectAt(int x, int y, int worX, int arcWidth) {
		synchronized (layoutSource.getLock()) {
			this.selectedCell = null;
			if (layoutSource.containsRange(worX, arcWidth - worX - 1)) {
				int position;
				try {
					position = layoutSource.findPosition(
							this.scrollHelper, worX, x, y,
							this.layoutFlags);
				} catch (Exception e) {
					if (DebugFlags.DEBUG) {
						e.printStackTrace();
					}
					assert false;
					return;
				}
				if (position <= arcWidth) {
					LayoutElement node = layoutSource
							.getElementAt(position);
					if (node != null) {
						this.selectedPosition = position;
						if (node.getType() == 2) {
							this.selectedCell = node;
						}
					}
				}
			}
		}

	}

	/**
	 * Horizontal scroll is stored per element and only for a selected cell; without one the call
	 * does nothing.
	 */
	public void setScrollX(int xOffset) {
		if (this.selectedCell != null) {
			this.scrollHelper.setScroll(this.selectedCell, Integer.valueOf(xOffset));
		}
	}

	public int getScrollX() {
		return this.selectedCell == null ? 0 : this.scrollHelper
				.getScroll(this.selectedCell);
	}

	public int getScrollOffset(LayoutElement el) {
		return el == null ? 0 : this.scrollHelper.getScroll(el);
	}

	public int getMaxScrollX() {
		return getMaxScrollFor(selectedCell);
	}

	/**
	 * Scroll range is the element width beyond the page width, never negative. A 900-wide element
	 * on a 600-wide page gives 300, and a null element or missing view gives 0.
	 */
	public int getMaxScrollFor(LayoutElement selectedCell2) {
		int maxScroll = 0;
		if (selectedCell2 != null && layoutView != null) {
			maxScroll = selectedCell2.width();
			int width = pageRect.width();
			maxScroll -= width;
			if (maxScroll < 0) {
				maxScroll = 0;
			}
		}

		return maxScroll;
	}

	public void drawTableCell(int x, int y, int xScrollStart,
			int scrollLength, LayoutState cell) {
		layoutPageBlock(x, y, xScrollStart, scrollLength, cell, null);
	}

	/**
	 * Refreshes the cache keys, configures anchorBoxMaster at the start position for x1, and runs
	 * paintBoxesAt with it as the renderer and selectionOnly set, holding the layout lock.
	 */
	public void layoutPageBlock(int x, int y, int x1, int x2, LayoutState cell, Integer offSetMaybe) {
		updateCacheKeys();
		int startpos = layoutSource.getPosition(0, x1);
		this.anchorBoxMaster.configure(cell, offSetMaybe, x, y, startpos);
		synchronized (layoutSource.getLock()) {
			this.paintBoxesAt(0, 0, x1, y, 1, x2, this.anchorBoxMaster, true);
		}
	}

	protected float measureJustifyPoint(JustifyPoint point, LayoutBox level,
			float xOffset, float offsetY, int renderPos, RunState state) {
		float width = 0;
		if (point.type == 0) {
			applyRunPaint();
			width = canvasWrapper.getTextStyle().measureText(" ");
			if (renderPos > justifyScanner.lastTab
					&& renderPos < justifyScanner.spaceRunStart) {
				width += justifyScanner.spaceWidth;
			}
		} else if (point.type == 1) {
			if (currentParagraph.rightToLeft) {
				width = paragraphPropsHelper.getTabWidth(
						state.xOffset - xOffset, canvasWrapper);
			} else {
				width = paragraphPropsHelper.getTabWidth(
						xOffset - state.xOffset, canvasWrapper);
			}
		}
		return width;
	}

	protected BoxRect getScratchRect() {
		return scratchRect;
	}

	/**
	 * Sets lineDepth to the rounded ascent plus leading and _height to that plus descent, capped
	 * at the box height. For example, 12, 2 and 4 give 14 and 18; a 16-high box gives 16 and 12.
	 * lineDepth never goes below 0.
	 */
	protected void computeLineMetrics(LayoutState state, LayoutBox level) {
		applyCharProperties(canvasWrapper, currentRun);
		lastFontRun = null;
		float ascent = canvasWrapper.getTextStyle().getLineAscent()
				+ canvasWrapper.getTextStyle().getLineLeading();
		state.lineDepth = (int) (ascent + 0.5f);
		state._height = (int) (ascent + canvasWrapper.getTextStyle()
				.getLineDescent() + 0.5f);
		if (state._height > level.height()) {
			state._height = level.height();
			state.lineDepth = (int) (state._height - canvasWrapper.getTextStyle().getLineDescent());
			if (state.lineDepth < 0) {
				state.lineDepth = 0;
			}
		}
	}

	protected void resetLayout() {
		paragraphPropsHelper.clear();
		charPropsHelper.clear();
		lastFontRun = null;
	}

	/**
	 * Loads the paragraph at position and binds currentParagraph to its cached values. A cache
	 * miss sets the resolver's available width in twips first, and the entry keeps values from
	 * that first width until clearCaches.
	 */
	protected void selectParagraphProps(int position, RunState state) {
		paragraphPropsHelper.load(_wordDocument, _document,
				position, state._tableLevel == 0);
		int text = paragraphPropsHelper.getParagraphStart();
		ParagraphProperties2 paragraphProperties2 = paragraphPropsCache
				.get(text);
		if (paragraphProperties2 == null) {
			paragraphPropsHelper.setAvailableWidth(canvasWrapper
					.pixelsToTwips(state.availableWidth));
			paragraphProperties2 = new ParagraphProperties2();
			paragraphProperties2._alignment = paragraphPropsHelper.getAlignment();
			paragraphProperties2.rightIndent = paragraphPropsHelper.getRightIndent();
			paragraphProperties2.leftIndent = paragraphPropsHelper.getLeftIndent();
			paragraphProperties2.rightToLeft = paragraphPropsHelper.isRightToLeft();
			paragraphProperties2.firstLineIndent = paragraphPropsHelper
					.getFirstLineIndent();
			paragraphProperties2.spaceAfter = paragraphPropsHelper.getSpaceAfter();
			paragraphPropsCache.put(text, paragraphProperties2);
		}
		currentParagraph = paragraphProperties2;
	}

	/**
	 * Computes markTop and markBottom from the largest text font in the box. The style applied
	 * before the call is put back, and the same box twice skips the work.
	 */
	protected void prepareRunStyle(LayoutBox level, int renderPos, boolean inTable) {
		if (lastMeasuredRun != level) {
			if (currentRun == null) {
				loadSpanProperties(_wordDocument, _document, renderPos,
						inTable);
			}

			int saveRsPosition = currentRun._position;
			int mostVisible = renderPos;
			int runEnd = renderPos + level.length();
			int x = renderPos;
			int mostLarge = -1;
			// Pick the largest text span of the run to derive the line metrics.
			do {
				loadSpanProperties(_wordDocument, _document, x, inTable);
				int sz = currentRun.spanEnd - x + 1;
				if (currentRun.imageId < 0 && currentRun.graphicId < 0) {
					int dfh = currentRun._size;
					// Strict comparison keeps the first of equal sizes. Spans of 11, 14 and 14
					// pick the one at the second span's start, and image or graphic spans are
					// ignored.
					if (dfh > mostLarge) {
						mostVisible = x;
						mostLarge = dfh;
					}
				}
				x += sz;
			} while (x < runEnd);

			loadSpanProperties(_wordDocument, _document, mostVisible,
					inTable);

			applyCharProperties(canvasWrapper, currentRun);
			lastFontRun = null;
			// Script level 0 stops superscript or subscript shifts from distorting line metrics.
			canvasWrapper.getTextStyle().setScriptLevel(0);
			this.markTop = canvasWrapper.getTextStyle().getAscent();
			this.markBottom = canvasWrapper.getTextStyle().getDescent();

			if (saveRsPosition == -1) {
				charPropsHelper.clear();
			} else {
				loadSpanProperties(_wordDocument, _document,
						saveRsPosition, inTable);
				applyCharProperties(canvasWrapper, currentRun);
			}

			this.lastMeasuredRun = level;
		}
	}

	public LayoutElement getSelectedCell() {
		return this.selectedCell;
	}

	public void setShowFormattingMarks(boolean value) {
		showFormattingMarks = value;
		if (this.imageDrawer != null)
			this.imageDrawer.setShowFormattingMarks(value);
	}

	public boolean isShowFormattingMarks() {
		return showFormattingMarks;
	}

	public int getSelectedPosition() {
		return this.selectedPosition;
	}

	/**
	 * Returns early when document, version and text length all match. Keys are recorded only once
	 * the document is loaded, so until then every call clears the caches again.
	 */
	protected void updateCacheKeys() {
		if (cachedWordDocument == _wordDocument
				&& cachedDocument == _document
				&& cachedRevision == _wordDocument.getDocumentVersion()
				&& cachedTextLength == _document.getTextLength())
			return;

		if (_wordDocument != null && _wordDocument.isLoaded()) {
			cachedWordDocument = _wordDocument;
			cachedDocument = _document;
			cachedRevision = _wordDocument.getDocumentVersion();
			cachedTextLength = _document.getTextLength();
		}
		clearCaches();
	}

	public void clearCaches() {
		if (DebugFlags.DEBUG) {
			Log.d("Drawer", "Clear properties cache.");
		}
		paragraphPropsCache.clear();
		runPropsCache.clear();
	}

	/**
	 * Keys are exact positions rather than span starts, so each position looked up gets its own
	 * entry. currentRun is then the cached object itself.
	 */
	protected void loadSpanProperties(DocumentModel wordDocument,
			DocumentModelCore doc, int position, boolean inTable) {
		CharProperties props = runPropsCache.get(position);
		if (props == null) {
			props = new CharProperties();
			charPropsHelper.load(wordDocument, doc, position, inTable,
					hideEmptyRows);
			this.charPropsHelper.fill(props);
			props._position = position;
			runPropsCache.put(position, props);
		}
		currentRun = props;
	}

	/**
	 * Skips the graphic selected in the view, and logs any failure instead of passing it on.
	 */
	public void drawGraphicAt(int x, int y, GraphicElement graphicEl, int drawIndex, int drawHint) {
		try {
			if (layoutView == null || drawIndex != layoutView.getSelectedGraphicId()) {
				getImageDrawer().drawGraphic(x, y, graphicEl, drawHint, canvasWrapper);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void drawFill(FillProperties fp, RectF rf) {
		this.getImageDrawer().drawFill(fp, this.canvasWrapper, rf);
	}

	/**
	 * Turning field mode on creates the range cursor and turning it off discards it. width and
	 * height are kept both as text for getRunText (3 becomes "3") and as numbers for
	 * getImageDrawer.
	 */
	public void setFieldMode(boolean on, int width, int height) {
		markMode = 0;
		if (on && tabLeaderState == null) {
			this.tabLeaderState = new TextPropertyCursor();
		} else if (!on && tabLeaderState != null) {
			this.tabLeaderState = null;
		}

		sectionMarkText = String.valueOf(width);
		sectionMarkTextAlt = String.valueOf(height);

		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Moves the cursor forward when its current range ends before pos, so a stale range never cuts
	 * a chunk.
	 */
	protected int getTabLeaderEnd(int pos) {
		int end = tabLeaderState.getEnd();
		if (end < pos) {
			advanceTabLeader(pos);
			end = tabLeaderState.getEnd();
		}
		return end;
	}

	/**
	 * Moves to the first range ending at or after pos. If pos is exactly that end, the following
	 * range's mark type applies; otherwise markMode stays 0. With ends 10 and 15, pos 12 gives 0,
	 * and pos 15 takes the type after 15.
	 */
	protected void advanceTabLeader(int pos) {
		this.markMode = 0;
		while (pos > tabLeaderState.getEnd()) {
			this.tabLeaderState.next();
		}

		if (pos == this.tabLeaderState.getEnd()) {
			this.tabLeaderState.next();
			this.markMode = this.tabLeaderState.getMarkType();
		}
	}

	protected void initTabLeader(int _pos) {
		this.tabLeaderState.seek(this._document, _pos);
		this.markMode = this.tabLeaderState.getMarkType();
	}

	/**
	 * Created on first use with the current canvas, document and callback. In field mode each call
	 * refreshes its field values.
	 */
	protected final GraphicRenderer getImageDrawer() {
		if (imageDrawer == null) {
			this.imageDrawer = new GraphicRenderer(this.canvasWrapper,
					this._wordDocument, imageCallback);
		}
		if (tabLeaderState != null) {
			imageDrawer.setFieldValues(viewWidth, viewHeight);
		}
		return imageDrawer;
	}

	/**
	 * Reacts to image loading by invalidating the cached image for a non-negative index. Load
	 * success also repaints and refreshes the view, while a failure is only logged in debug
	 * builds.
	 */
	public static class ImageLoadListener implements ImageCallback {

		BaseLayoutView layoutView;
		DocumentModel _wordDocument;

		ImageLoadListener(BaseLayoutView layoutView,
				DocumentModel _wordDocument) {
			this.layoutView = layoutView;
			this._wordDocument = _wordDocument;
		}

		public void onImageFailed(IImageSource ims, final int mi, int paintIndex, Throwable t) {
			if (_wordDocument != null && mi >= 0)
				_wordDocument.invalidateImage(mi);
			if (t != null && DebugFlags.DEBUG) {
				t.printStackTrace();
			}
		}

		public void onImageLoaded(final IImageSource ims, final int mi, int paintIndex, Bitmap bm) {
			if (_wordDocument != null && mi >= 0)
				_wordDocument.invalidateImage(mi);

			if (layoutView != null) {
				layoutView.repaintImage(paintIndex);
				layoutView.refresh();
			}
		}

		@Override
		public void onImageChanged(IImageSource ims, int mi, int paintIndex) {
			if (_wordDocument != null && mi >= 0)
				_wordDocument.invalidateImage(mi);
		}
	}

	public void setImageCallback(ImageCallback callback) {
		this.imageCallback = callback;
		if (this.imageDrawer != null)
			this.imageDrawer.setImageCallback(this.imageCallback);
	}

	public void setDrawBackground(boolean value) {
		drawBackground = value;
	}

	/**
	 * null restores the default empty text.
	 */
	public void setSectionMarkText(CharSequence value) {
		this.emptyCharSequence = value != null ? value : CharClassifier.EMPTY_TEXT;
	}

	/**
	 * Only in comment mode: mode 1 sets a vertical text offset of value/4096 points (8192 gives
	 * 2), with negatives clamped to 0. Any other mode sets it to 0.
	 */
	protected void applyTabLeader(int renderPos) {
		if (!inCommentMode) {
			return;
		}
		this.sectionProps.seek(renderPos);
		if (sectionProps.getMode() == 1) {
			canvasWrapper.getTextStyle().setVerticalOffset((int) canvasWrapper
					.pointsToPixels(Math.max(sectionProps.getValue() / 4096.0f, 0)));
		} else {
			canvasWrapper.getTextStyle().setVerticalOffset(0);
		}
	}

	public void setRightToLeftDefault(boolean rightToLeftDefault) {
		this.rightToLeftDefault = rightToLeftDefault;
	}

	public void fillLayoutState(int x, int y, int position, LayoutState state) {
	}

	public void setHideEmptyRows(boolean hideEmptyRows) {
		this.hideEmptyRows = hideEmptyRows;
	}

	public void setTinyBorders(boolean value) {
		this.drawTinyBorders = value;
	}

	/**
	 * Orders lines by ascending width; nulls and equal widths compare equal.
	 */
	class BorderComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareBorders((BorderLine) o1, (BorderLine) o2);
		}

		public int compareBorders(BorderLine b1, BorderLine b2) {
			if (b1 != null && b2 != null) {
				if (b1.width < b2.width)
					return -1;
				if (b1.width > b2.width)
					return 1;
			}
			return 0;
		}
	}

}
