/*
 * Paints laid-out document lines onto a DrawingCanvas: run text, spaces and tabs, list labels,
 * math boxes, drawings, paragraph marks and table cell borders. It also builds selection and
 * highlight rectangles from the same run measurements. layoutRange saves and clips the canvas and
 * hands the painter listener to layoutFrom, which is empty in this class, so a subclass must
 * supply the layout walk. For each line, layoutEntry and layoutRunPieces split the text into
 * pieces and call back into the RenderListener, which in turn uses drawRunText, drawSpaceOrTab and
 * the other draw methods. Run and paragraph properties are resolved through seekRun and
 * setupParagraph into position-keyed caches, which checkCacheValidity clears when the document
 * objects, version or length change.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.GetChars;
import android.util.Log;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.BitmapLoader.LoadCallback;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.PropertiesWindow;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.View;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.office.word.view.canvas.StyledTextMeasurer;
import com.fenlerel.office.word.view.layout.ArrayLayoutNode;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.ListLevelInfo;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.util.IntHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class Drawer {
	/**
	 * Maps a border style index to the dash style passed to drawLineStyle. flushBorders uses 1 for
	 * any style outside the table's range.
	 */
	protected static final int borderStyleDashes[] = { 1, 1, 1, 3, 1, 4, 17, 19, 20, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 18, 1, 1, 1,
		1, 1 };

	/**
	 * Callbacks made while lines are walked. painter and floatBox are both passed as the listener,
	 * so the same walk either paints or collects selection geometry, depending on which one
	 * receives these calls.
	 */
	public interface RenderListener
	{
		/**
		 * The returned advance moves the pen in layoutRunPieces. isTab is true when the
		 * one-character piece sits at the scanner's next tab position; the advance then moves
		 * against the paragraph direction, not the run direction.
		 */
		float layoutRun(DrawState state, SimpleLayoutNode line, float x, int baseline, int charPos, int length, boolean isTab);

		void onBoxEnd(DrawState state);

		void paintBackground(DrawState state, float x, int baseline, SimpleLayoutNode line, int charPos);

		void paintText(DrawState state, SimpleLayoutNode line, float x, float y, int charPos, int length, CharSequence text,
				float[] advances, float width);

		void paintEndOfLine(DrawState state, SimpleLayoutNode line, float x, int baseline, int charPos);

		/**
		 * Called once per piece, after the tab scan and the first run seek, so the listener
		 * already sees that piece's currentRun and tab positions.
		 */
		void beginPiece(DrawState state, SimpleLayoutNode line, float x, int baseline, int charPos, int length, int trailer, int width);

		void beginEntry(DrawState state, SimpleLayoutNode line, int x, int baseline, int charPos);

		void paintCell(DrawState state, TableCell cell, int x, int y, int width, int height);

		boolean canMerge(DrawState state, int first, int second);

		boolean paintInlineBox(TableCell cell, int x, int y, int width, int height, DrawState state);

		void onLayoutStart();

		void onLayoutEnd();

		void endLine(DrawState state);

		void trimTrailingSpace(DrawState state, int offset, int charPos);

		/**
		 * Receives the pen position after the last run of the piece. For a paragraph-ending piece,
		 * this comes before paintEndOfLine.
		 */
		void endPiece(DrawState state, SimpleLayoutNode line, float x, int baseline, int charPos, int length, int trailer, int width);

		/**
		 * Its result becomes the result of layoutEntry for lines that fall inside pageRect.
		 */
		boolean endEntry(DrawState state, SimpleLayoutNode line, int x, int baseline, int charPos);
	}

	/**
	 * Mutable state shared by the layout walk and the listener: the current line, piece, run and
	 * table cell, plus the border lines queued for the cell being drawn.
	 */
	static class DrawState
	{
		public int _tableLevel;
		public int topPadding;
		public boolean inTable;
		/**
		 * Set by measureAlignedWidth to the line width minus indents, never below 1. For array
		 * lines, each piece overwrites it with that piece's width before layoutRunPieces runs.
		 */
		public int availableWidth;
		public boolean wrapped;
		public int leftEdge;
		public int rightEdge;
		public boolean firstInRow;
		public boolean lastInRow;
		public boolean firstColumn;
		public boolean lastColumn;
		public int pieceStart;
		public int pieceEnd;
		public int pieceCount;
		/**
		 * When true, addBorder sends lines to the shared mainBorderQueue instead of borders,
		 * unless the caller forces the per-state list, as top borders do.
		 */
		public boolean useMainQueue;
		public int pieceWidth;
		public int pieceHeight;
		public int pieceOffset;
		/**
		 * Descent in whole pixels, rounded up. Selection and highlight rectangles end this far
		 * below the baseline when useTextHeight is set.
		 */
		public int maxDescent;
		public int cellIndex;
		public TableLayout tableLayout;
		public int tableX;
		public int tableY;
		public int cellStart;
		public int cellEnd;
		/**
		 * True when the line begins at its paragraph's start index. Together with inLine, it
		 * decides whether a list label is measured and drawn.
		 */
		boolean startsParagraph;
		/**
		 * Set true at the start of each line and cleared after the first non-empty array piece, so
		 * the label goes only before the first piece.
		 */
		boolean inLine;
		/**
		 * True when the line ends one past the paragraph's end index, which means it holds the
		 * paragraph mark.
		 */
		public boolean lastInSection;
		public RenderListener listener;
		public int cursorX;
		public int cursorY;
		public BoxRect cellRect;
		public BoxRect innerRect;
		public int width;
		/**
		 * True for the last piece of the line. Combined with lastInSection, it exempts only the
		 * paragraph's very last piece from justification.
		 */
		public boolean lastInPiece;
		/**
		 * True when the run being laid out reaches the end of the piece's character range.
		 */
		public boolean endOfRun;
		public int charPos;
		/**
		 * Origin that tab stops are measured from: the line's left x, or its right edge (x plus
		 * width) for right-to-left paragraphs. layoutRunPieces shifts it by the alignment offset
		 * only for the duration of a piece.
		 */
		public float xPos;
		/**
		 * Gap before and after the current array piece. For a single-range line, both stay 0.
		 */
		public int prevGap;
		public int nextGap;
		public boolean dirty;
		public boolean pinned;
		boolean collapsed;
		/**
		 * When set, layoutEntry computes the line's font metrics first, and selection rectangles
		 * use baseline plus maxDescent instead of the full line height.
		 */
		public boolean useTextHeight;
		/**
		 * Once true, drawRunText stops widening maxDescent, so the value taken from the line's
		 * largest font stays in place.
		 */
		public boolean measured;
		/**
		 * Border lines queued for this state. flushBorders paints them and returns them to the
		 * pool.
		 */
		public ArrayList<BorderLine> borders = new ArrayList<>();
		// Walk state of BoxMasterLayout: the clip and range of the pass, and the block, row and
		// cell being laid out.
		public boolean atPageEnd;
		public int endIndex;
		public int rangeHeight;
		public BoxRect clipRect;
		public BoxRect visibleRect;
		public boolean isFirstBox;
		public boolean isLastBox;
		public boolean blockEndsPage;
		public boolean hasOverflow;
		public int blockPadding;
		public int contentBottom;
		public int remainingHeight;
		public int tableOffset;
		public int rowLevel;
		public int maxBottom;
		public boolean spanContinued;
		public boolean cellOverflows;
		public int leftPad;
		public int rightPad;
		public int borderSize;
		public int ascent;
	}

	/**
	 * Per-paragraph snapshot stored in paragraphCache under the paragraph's start index. Indents
	 * are in tenths and are converted with canvas.tenthsToPixels. Alignment 0 is left, 1 center, 2
	 * right and 3 justified.
	 */
	public static class ParagraphProperties2
	{
		protected int spaceAfter;
		protected int _alignment = 0;
		protected boolean rightToLeft = false;
		protected int leftIndent = 0;
		protected int firstLineIndent = 0;
		protected int hangingIndent = 0;
	}

	/**
	 * Cached properties of a run, keyed by the position where it was seeked.
	 */
	public static class RunProperties
	{
		/**
		 * The position that was seeked and used as the cache key. It is not necessarily the run's
		 * first character.
		 */
		public int _position;
		/**
		 * Last character position of the run.
		 */
		public int spanEnd;
		public boolean rightToLeft = false;
		/**
		 * Index of a drawing, -1 if none.
		 */
		public int fieldIndex = -1;
		/**
		 * Index of a math box, -1 if none.
		 */
		public int pageFieldIndex = -1;
		public int highlight = 0;
		public int scriptPosition = 0;
		public int backgroundColor = -16777216;
		public boolean specialChars = false;
		public int pageRefStart = -1;
		public int pageRefEnd = -1;
		/**
		 * drawHighlightRect paints shading only when the value is not -1 and has nonzero alpha
		 * bits. The default 0xffffff has zero alpha, so nothing is painted.
		 */
		public int shadingColor = 0xffffff;
		public int textColor = 0xff000000;
		public String _fontName = "";
		public boolean _italic = false;
		public boolean bold = false;
		public int underlineType = 0;
		/**
		 * applyRunProperties copies this into the measurer's underline type, which drawUnderline
		 * then checks.
		 */
		public int strikeType = 0;
		public int textEffect = 0;
		/**
		 * Only the values 1 and 2 reach the measurer; any other value leaves caps mode 0.
		 */
		public int capsMode = 0;
		/**
		 * Converted through canvas.scaleValue before being set as the text size. ensureLine uses
		 * it to pick a line's largest run.
		 */
		public int _size = 11;
		public boolean extraSpacingEnabled = true;
		public int highlightColor = -1;
		public int fontHintIndex = 0;
		public int fontIndexAlt = -1;
		public int kerning = 0;
		public int characterScale = 100;
		public boolean hidden = false;
	}

	/**
	 * Tracks the comment highlight while positions move forward, so the comment cursor is queried
	 * only when a change point is reached.
	 */
	static class ElementHighlight
	{
		protected boolean highlighted = false;
		protected int color = 0;
		/**
		 * The char position where the highlight changes.
		 */
		protected int nextChange = 0;

		protected ElementHighlight()
		{
		}

		/**
		 * Recomputes only once charPos reaches nextChange. A positive result from getCommentIndex
		 * is taken as a distance from charPos: at 100 with a result of 20, the next change is at
		 * 120. A result of 0 stays 0, so the next call recomputes again. A negative result
		 * disables updates until reset.
		 */
		protected void updateHighlight(ElementRangeSink document, int charPos)
		{
			if (nextChange >= 0 && charPos >= nextChange)
			{
				FlaggedListIterator<ElementProperties> comments = document.getCommentsCursor(charPos);
				if (!comments.hasNext())
					highlighted = false;
				else
				{
					highlighted = true;
					comments.next();
					// A single overlapping comment gets the lighter color; the check below
					// switches to the darker one when a second entry follows.
					color = 0xffffe4e4;
					// Darker when more than one entry overlaps.
					if (comments.hasNext())
						color = 0xffffd4d4;
				}

				nextChange = document.getCommentIndex(charPos);
				if (nextChange > 0)
					nextChange += charPos;
			}
		}

		/**
		 * Puts nextChange back to 0, so the first updateHighlight call after a reset always
		 * queries the document.
		 */
		protected void reset()
		{
			highlighted = false;
			color = 0;
			nextChange = 0;
		}
	}

	/**
	 * A space or tab found by TabStopScanner. index counts tabs only and is left 0 for spaces.
	 */
	static class TabPosition
	{
		// 0 for space, 1 for tab.
		protected int type = 0;
		protected int position = 0;
		protected int index = 0;
	}

	/**
	 * List label state that measureListLabel fills and drawListLabel reads, so the measurement
	 * must come first for the same line.
	 */
	static class TabRun
	{
		ListLevelProperties listLevel;
		public String labelText;
		public float labelWidth;
	}

	/**
	 * Collects tab and space positions of a run, used for tab stops and justification.
	 */
	static class TabStopScanner
	{
		/**
		 * Spaces strictly after tabRangeStart (the last tab, or 0 after reset) and before
		 * tabRangeEnd (the start of the trailing space run) get spaceExtra added.
		 */
		int tabRangeStart;
		int spaceRunLength;
		int tabRangeEnd;
		ArrayList<TabPosition> tabs = new ArrayList<>();
		boolean insideTab = false;
		int _index = 0;
		float spaceExtra = 0;
		float tabWidth = 0;
		/**
		 * Text is copied into this buffer in blocks of up to 1024 characters rather than read one
		 * character at a time from the CharSequence.
		 */
		char[] chunk = new char[1024];

		protected TabStopScanner()
		{
		}

		protected void reset()
		{
			tabs.clear();
			insideTab = false;
			_index = 0;
			spaceExtra = 0;
			tabWidth = 0;
			tabRangeStart = 0;
			tabRangeEnd = Integer.MAX_VALUE;
		}

		/**
		 * Appends to tabs without clearing them, so reset must run first, as it does in
		 * layoutRunPieces. Spaces are recorded only while insideTab is set, tabs always. Example:
		 * justification on, tabWidth 30, "a b c " at charPos 10. The spaces are at 11, 13 and 15;
		 * the trailing run starts at 15. spaceExtra is 30 / (3 - 1) = 15, applied to positions 11
		 * and 13.
		 */
		protected void scan(int charPos, int length, ElementRangeSink document)
		{
			CharSequence runText = document.getText(charPos, length);
			int len = Math.min(length, runText.length());
			// The document's text must implement GetChars; any other CharSequence fails this cast.
			GetChars chars = (GetChars)runText;
			char[] chunk = this.chunk;
			chars.getChars(0, Math.min(chunk.length, len) + 0, chunk, 0);

			spaceExtra = 0;
			spaceRunLength = 0;
			int numspaces = 0;
			int numtabs = 0;
			int index = 0;
			int refillPos = 0;
			for (int i = 0; i < len; i++)
			{
				// Once the block is used up, the next one starts chunk.length characters further
				// on and holds at most the remaining len - refillPos characters.
				if (index == chunk.length)
				{
					refillPos = chunk.length + refillPos;
					chars.getChars(refillPos, Math.min(chunk.length, len - refillPos) + refillPos, chunk, 0);
					index = 0;
				}

				char c = chunk[index];
				index++;
				if (insideTab && c == ' ')
				{
					TabPosition pos = new TabPosition();
					pos.position = charPos + i;
					pos.type = 0;
					tabs.add(pos);
					numspaces++;
					// The first space of a run marks where a trailing run would begin. Any other
					// character clears the mark below, so only a run that reaches the end
					// survives.
					if (spaceRunLength == 0)
						tabRangeEnd = charPos + i;
					spaceRunLength++;
				}
				else if (c == '\t')
				{
					TabPosition pos = new TabPosition();
					pos.position = charPos + i;
					pos.type = 1;
					pos.index = numtabs;
					tabs.add(pos);
					tabRangeStart = charPos + i;
					numtabs++;
					// Spaces before a tab do not count toward the stretch, and the new
					// tabRangeStart keeps them outside the extra-width range.
					numspaces = 0;
				}
				else
				{
					spaceRunLength = 0;
					tabRangeEnd = Integer.MAX_VALUE;
				}
			}

			// Spread the extra width over the spaces that are not trailing.
			if (numspaces > 0)
				spaceExtra = tabWidth / (numspaces - spaceRunLength);
		}

		protected void setTabWidth(float tabWidth)
		{
			this.tabWidth = tabWidth;
		}

		/**
		 * Only peeks. The cursor moves through takeNextTab, so layoutRunPieces sees a new position
		 * after a tab piece only if takeNextTab was called in between.
		 */
		protected int getNextTabPosition()
		{
			return tabs.size() > _index ? tabs.get(_index).position : -1;
		}

		/**
		 * Returns null once every recorded position has been taken.
		 */
		protected TabPosition takeNextTab()
		{
			TabPosition position = null;
			if (tabs.size() > _index)
			{
				position = tabs.get(_index);
				_index++;
			}
			return position;
		}

		protected void setInsideTab(boolean insideTab)
		{
			this.insideTab = insideTab;
		}
	}

	/**
	 * A border segment in pixels. Instances are pooled through obtainBorder and flushBorders and
	 * are reused without resetting.
	 */
	class BorderLine {
		int _color;
		float width;
		int style;
		float x1;
		float y1;
		float x2;
		float y2;

		/**
		 * Styles 0 and 1 are rejected, and addBorder pools them, unless oddBorder is set. In that
		 * case they become style 2 with width 0 and are drawn.
		 */
		public boolean prepareForDraw(boolean oddBorder)
		{
			boolean result = true;
			if (style == 0 || style == 1)
			{
				if (oddBorder)
				{
					style = 2;
					width = 0;
				}
				else
					result = false;
			}
			return result;
		}
	}

	/**
	 * Orders lines by width, thinnest first, so flushBorders paints thicker lines last and over
	 * thinner ones. Null lines compare as equal.
	 */
	class BorderComparator implements Comparator
	{
		public int compareBorders(BorderLine line1, BorderLine line2)
		{
			if (line1 != null && line2 != null)
			{
				if (line1.width < line2.width)
					return -1;
				if (line1.width > line2.width)
					return 1;
			}
			return 0;
		}

		@Override
		public int compare(Object firstObject, Object secondObject)
		{
			return compareBorders((BorderLine)firstObject, (BorderLine)secondObject);
		}
	}

	/**
	 * Every outcome releases the image source at index. Only a successful load also tells the view
	 * that its page loaded and refreshes it.
	 */
	public static class ImageCallback implements LoadCallback
	{
		View view;
		DocumentModel _wordDocument;

		ImageCallback(View view, DocumentModel wordDocument)
		{
			this.view = view;
			_wordDocument = wordDocument;
		}

		@Override
		public void onLoaded(IImageSource src, int index, int viewIndex, Bitmap bitmap)
		{
			if (_wordDocument != null) _wordDocument.releaseImageSource(index);
			if (view != null)
			{
				view.onPagesLoaded(viewIndex);
				view.refreshView();
			}
		}

		@Override
		public void onError(IImageSource src, int index, int viewIndex, Throwable e)
		{
			if (_wordDocument != null) _wordDocument.releaseImageSource(index);
			if (e != null && DebugFlags.debugEnabled)
				e.printStackTrace();
		}

		@Override
		public void onReuse(IImageSource src, int index, int viewIndex)
		{
			if (_wordDocument != null) _wordDocument.releaseImageSource(index);
		}
	}

	/**
	 * Text range read by addSelectionRect; runs outside it add nothing to the selection path.
	 */
	protected ElementRangeSink _document;
	int _selectionEnd;
	int _selectionStart;
	protected DocumentModel _wordDocument;
	protected View view;
	protected DrawingCanvas canvas;
	protected BoxRect clipRect;
	/**
	 * Upper bound on the characters a piece may cover in layoutRunPieces.
	 */
	protected int maxCharPos;
	/**
	 * The line whose metrics are held in fontAscent and fontDescent. ensureLine recomputes them
	 * only when a different node is passed.
	 */
	protected SimpleLayoutNode currentLine;
	protected float fontAscent;
	protected float fontDescent;
	protected String pageCountText;
	protected String pageNumberText;
	protected int pageCount;
	protected int pageNumber;
	/**
	 * 1 makes getRunText return pageCountText, 2 returns pageNumberText, and anything else returns
	 * document text. advanceColumnBreaks sets it.
	 */
	protected int pageFieldType;
	/**
	 * Collects selection and cell rectangles through addClipRect; fillClipPath paints them.
	 */
	protected PdfPath pdfPath;
	protected BoxSelection selection;
	protected View.ViewCallback viewCallback;
	protected DocumentBoxMaster scrollHelper;
	protected boolean showFormatting;
	protected BoxPainter painter;
	protected FloatBoxMaster floatBox;
	protected PositionBox positionBox;
	/** The view's table selection while a pass draws it, else null. */
	protected View.RangeMark tableSelection;
	/** The view's highlighted range while a pass draws it, else null. */
	protected View.RangeMark rectDrawer;
	protected int highlightStart;
	protected int highlightEnd;
	protected RenderListener drawCallback;
	LoadCallback imageCallback;
	BoxRect visibleBounds;
	int visibleWidth;
	BoxRect clipBounds;
	protected int viewIndex;
	protected int layoutCounter;
	/**
	 * Non-null only while page numbering is enabled. Its window end marks the next position where
	 * pageFieldType may change.
	 */
	protected PropertiesWindow columnBreaks;
	protected boolean drawBorders = true;
	protected boolean inTable = false;
	protected BorderComparator borderComparator = new BorderComparator();
	protected GraphicDispatcher imageCache = null;
	/**
	 * The first width added since the last flush, -1 if none. borderWidthMixed becomes true once a
	 * different width appears, and only then does flushBorders sort.
	 */
	protected float lastBorderWidth = -1;
	protected boolean borderWidthMixed = false;
	protected ArrayList<BorderLine> mainBorderQueue = new ArrayList<>();
	protected ArrayList<BorderLine> borderPool = new ArrayList<>();
	/**
	 * Scratch buffers handed out by getIntBuffer and getFloatBuffer when the request fits in 256
	 * entries.
	 */
	protected int[] intBuffer = new int[256];
	protected float[] floatBuffer = new float[256];
	protected TabStopScanner tabScanner = new TabStopScanner();
	protected TableStylePropertyResolver tableProps = new TableStylePropertyResolver();
	protected ParagraphPropertiesReader paragraphProps = new ParagraphPropertiesReader(true, tableProps);
	protected SectionPropertiesCache elementCursor = new SectionPropertiesCache();
	protected RunPropertiesResolver charProps = new RunPropertiesResolver(tableProps);

	/**
	 * Run properties currently applied to the canvas.
	 */
	RunProperties appliedRunProps = null;

	protected BoxValueMap scrollValues = new BoxValueMap();
	protected LayoutNode scrollItem = null;
	protected int _scrollX = 0;
	protected ElementHighlight elementHighlight = new ElementHighlight();
	protected boolean pageViewMode = false;
	protected IntHashMap<ParagraphProperties2> paragraphCache = new IntHashMap<>(1500, true);
	protected ParagraphProperties2 currentParagraph = new ParagraphProperties2();
	/**
	 * Keyed by seek position. One run seeked from two positions gets two entries.
	 */
	protected IntHashMap<RunProperties> runPropCache = new IntHashMap<>(3000, true);
	protected RunProperties currentRun = null;
	protected DocumentModel lastWordDocument = null;
	protected ElementRangeSink lastDocument = null;
	protected int lastRevision = 0;
	protected int lastEndPosition = 0;
	protected CharSequence placeholderText = CharClassifier.EMPTY_TEXT;
	Stack<BoxMasterLayout.SavedState> stateStack = new Stack<>();
	BoxRect pageRect = new BoxRect();
	protected IntRef unusedRef = new IntRef();
	protected boolean pathEnabled = true;
	TabRun tabInfo = new TabRun();
	/**
	 * Product of the RenderContext scale for the current layoutRange call. snapToPixel divides by
	 * it.
	 */
	private float scale = 1;

	protected Drawer()
	{
	}

	protected Drawer(View view, DrawingCanvas canvas, DocumentBoxMaster scrollHelper, ElementRangeSink doc, DocumentModel wordDocument)
	{
		attach(view, canvas, scrollHelper, doc, wordDocument);
	}

	/**
	 * Returns the x offset where the line's text starts. On the paragraph's first line, the
	 * hanging indent is added. Example in pixels: left indent 20, first-line indent 10, width 300
	 * gives availableWidth 270 and a result of 20; for right-to-left the result is 280.
	 * availableWidth is clamped to at least 1.
	 */
	private int measureAlignedWidth(SimpleLayoutNode node, int charPos, DrawState state)
	{
		this.setupParagraph(charPos, state);
		int alignedWidth = 0;
		int position = paragraphProps.getStartIndex();
		boolean rightToLeft = currentParagraph.rightToLeft;
		int leftIndent = currentParagraph.leftIndent;

		if (position == charPos)
			leftIndent += currentParagraph.hangingIndent;

		alignedWidth = (int)(canvas.tenthsToPixels(leftIndent) + 0.5);
		int firstLine = (int)(canvas.tenthsToPixels(currentParagraph.firstLineIndent) + 0.5);
		state.availableWidth = state.width - (firstLine + alignedWidth);
		if (state.availableWidth <= 0)
			state.availableWidth = 1;

		if (rightToLeft)
		{
			alignedWidth = state.availableWidth + firstLine;
		}

		return alignedWidth;
	}

	/**
	 * Sets placeholder text returned for fields.
	 * 
	 * @param text Placeholder text or null to use default.
	 */
	public void setPlaceholderText(CharSequence text)
	{
		placeholderText = (text == null) ? CharClassifier.EMPTY_TEXT : text;
	}

	/**
	 * The node's start index is added to y to form the baseline, as in the other draw methods. In
	 * right-to-left runs, x is the right edge, so the box is shifted left by its width. The width
	 * is returned as the pen advance.
	 */
	protected float drawMathBox(int i, SimpleLayoutNode node, float x, float y, boolean rtl)
	{
		MathBox math = this._wordDocument.getMathObject(i);
		canvas.save();
		applyTextProps();
		y = node.getStartIndex() + y;
		if (rtl)
			x = x - math.getWidth();
		math.draw(_wordDocument, canvas, x, y);
		canvas.restore();
		return math.getWidth();
	}

	/**
	 * Converts EMU sizes to pixels, rounding up (1.2 px becomes 2), applies the drawing scale,
	 * keeps height at least 1, and places the image's top at baseline minus height. It returns 0
	 * for a non-positive size, or when the size read throws first. Other exceptions are printed
	 * and swallowed.
	 */
	protected float drawDrawing(DrawingLayout drawing, int viewIndex, int index, SimpleLayoutNode node, float x, float y)
	{
		int width = 0;
		try
		{
			width = drawing.getWidth();
			int height = drawing.getHeight();
			if (width <= 0 || height <= 0)
				return 0;
			width = (int)(canvas.emuToPixels(width) + 0.999);
			height = (int)(canvas.emuToPixels(height) + 0.999);
			float scale = drawing.getDrawScale();

			if (scale != 1) {
				width = (int)(width * scale);
				height = (int)(height * scale);
				if (height == 0) height = 1;
			}

			y = y + node.getStartIndex();
			if (currentRun.rightToLeft)
				x -= width;

			// Skip drawing when the view shows this page itself.
			if (view == null || viewIndex != view.getPageIndex()) {
				getImageDrawer().draw((int)x, (int)(y - height), drawing, index, canvas, scale);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return width;
	}

	/**
	 * A space (type 0) is one space advance, plus spaceExtra inside the justified range. It shows
	 * as a middle dot when formatting is visible. A tab (type 1) takes its width from the
	 * paragraph's tab stops, based on the distance from state.xPos, which is measured leftwards in
	 * right-to-left paragraphs.
	 */
	protected float drawSpaceOrTab(TabPosition tab, SimpleLayoutNode node, float x, float y, int charPos, DrawState state)
	{
		boolean rightToLeft = currentParagraph.rightToLeft;
		float baseline = y + node.getStartIndex();
		float width = 0;
		if (tab.type == 0)
		{
			applyTextProps();
			width = canvas.getTextPaintStore().measureAdvance(" ");

			if (charPos > tabScanner.tabRangeStart && charPos < tabScanner.tabRangeEnd)
			{
				width += tabScanner.spaceExtra;
			}

			if (currentRun.rightToLeft)
				x -= width;

			drawHighlightRect(node, state.charPos, x, baseline, width, state._tableLevel == 0);

			drawUnderline(x, baseline, width);
			canvas.getOutlineStore().drawText(showFormatting ? "\u00b7" : " ", x, baseline);
		}
		else if (tab.type == 1)
		{
			setupParagraph(state.charPos, state);
			if (rightToLeft)
				width = paragraphProps.getTabStopOffset(state.xPos - x, canvas);
			else
				width = paragraphProps.getTabStopOffset(x - state.xPos, canvas);

			if (rightToLeft)
				x -= width;
			drawHighlightRect(node, state.charPos, x, baseline, width, state._tableLevel == 0);
			// The underline type is zeroed while the arrow is measured and drawn, then restored,
			// so the marker is not struck through. Example: tab width 40, arrow 8, so the arrow
			// starts 16 in. A negative offset is used as it stands.
			if (showFormatting)
			{
				int underlineType = canvas.getTextPaintStore().getUnderlineType();
				canvas.getTextPaintStore().setUnderlineType(0);
				float tabWidth = canvas.getTextPaintStore().measureWidth(">");
				BoxRect rect = new BoxRect();
				rect.set((int) x, (int) y, (int) width, node.height());
				canvas.save();
				canvas.drawBounds(rect);
				float offset = width - tabWidth;
				if (offset > 0)
					offset /= 2;
				if (rightToLeft)
					canvas.getOutlineStore().drawText("<", offset + x, baseline);
				else
					canvas.getOutlineStore().drawText(">", offset + x, baseline);
				canvas.restore();
				canvas.getTextPaintStore().setUnderlineType(underlineType);
			}
			drawUnderline(x, baseline, width);
		}
		return width;
	}

	/**
	 * The width is always measured, so the advance is the same whether or not marks are shown;
	 * only the drawing depends on showFormatting.
	 */
	protected float drawSectionMark(SimpleLayoutNode node, float x, float y, int charPos)
	{
		applyTextProps();
		String label = getSectionMarkText(charPos);
		float width = canvas.getTextPaintStore().measureAdvance(label);
		if (currentParagraph.rightToLeft)
			x -= width;
		if (showFormatting)
		{
			float baseline = node.getStartIndex() + y;
			canvas.getOutlineStore().drawText(label, x, baseline);
		}
		return width;
	}

	/**
	 * Measures per-character advances with the run's properties and hands them, with their sum, to
	 * the listener's paintText, which does the actual painting.
	 */
	protected float drawRunText(SimpleLayoutNode node, float x, float y, int charPos, int length, DrawState state)
	{
		CharSequence text = getRunText(charPos, length);

		applyTextProps();

		if (!state.measured)
			state.maxDescent = Math.max(state.maxDescent, (int)(canvas.getTextPaintStore().getDescent() + 0.999));

		float[] advances = canvas.getTextPaintStore().getCharAdvances(text);
		float width = sumWidths(advances, text.length());

		drawCallback.paintText(state, node, x, y, charPos, length, text, advances, width);

		return width;
	}

	/**
	 * Sum of the first count advances.
	 */
	protected final float sumWidths(float[] widths, int count)
	{
		return sumRange(widths, 0, count);
	}

	/**
	 * Draws the list label of the line, with its underline and, when formatting
	 * is shown, the tab mark after it.
	 */
	protected void drawListLabel(float x, float y, SimpleLayoutNode node, int charPos)
	{
		// Reads tabInfo, so measureListLabel must have run for this line. For left-to-right,
		// suffix 2 ends the label at x, 1 centres it on x, and 0 starts it at x. labelOffset is
		// then removed from the measured label width to get the gap after the label. Example:
		// suffix 1, label 20 moves x left by 10, and the gap is labelWidth minus 10.
		if (node.getLevelData() == null)
			return;
		TabRun run = tabInfo;
		String labelText = run.labelText;

		float baseline = y + node.getStartIndex();
		float labelWidth = canvas.getTextPaintStore().measureWidth(labelText);
		int suffix = run.listLevel.getSuffixChar();
		boolean rightToLeft = currentParagraph.rightToLeft;
		float labelOffset;
		if (!rightToLeft)
		{
			// Adjust location according to label alignment.
			if (suffix == 2)
			{
				labelOffset = 0;
				x -= labelWidth;
			}
			else if (suffix == 1)
			{
				labelOffset = labelWidth / 2;
				x -= labelWidth / 2;
			}
			else if (suffix == 0)
				labelOffset = labelWidth;
			else
				labelOffset = 0;
		}
		else
		{
			labelOffset = 0;
			x -= labelWidth;
		}

		canvas.getOutlineStore().drawText(labelText, x, baseline);

		int underlineStyle = run.listLevel.getUnderlineStyle();
		int listIndentType = run.listLevel.getIndentSpacing();
		int foregroundColor = run.listLevel.getForegroundColor();
		// A single segment with xs[0] at the label's end and right edge x covers the label, drawn
		// below the baseline at a stroke of a quarter descent. Indent spacing 2 suppresses it.
		if (underlineStyle != 0 && listIndentType != 2)
		{
			float targetDescent = canvas.getTextPaintStore().getScaledDescent();
			int correction = (int)(node.getStartIndex() + targetDescent / 2);
			int[] colors = getIntBuffer(1);
			float[] xs = getFloatBuffer(1);
			colors[0] = foregroundColor;
			xs[0] = x + labelWidth;
			drawUnderlineSegments(x, underlineStyle, (int)(correction + y), targetDescent / 4, colors, xs, 1);
		}

		float underline_width = this.tabInfo.labelWidth - labelOffset;
		float underline_a;
		if (rightToLeft)
			underline_a = x - underline_width;
		else
			underline_a = x + labelWidth;

		// The tab mark after the label appears only for alignment value 0. In left-to-right, a gap
		// narrower than the arrow shifts the arrow left by the shortfall; in right-to-left, it
		// stays at the gap's start.
		if (showFormatting && run.listLevel.getAlignmentValue() == 0)
		{
			float tabWidth = canvas.getTextPaintStore().measureWidth(">");
			BoxRect rect = new BoxRect();
			rect.set((int) underline_a, (int) y, (int) underline_width, node.height());
			canvas.save();
			canvas.drawBounds(rect);
			canvas.getTextPaintStore().setUnderlineType(0);
			float d = underline_width - tabWidth;
			if (rightToLeft)
			{
				float b = d > 0 ? d / 2 : 0;
				canvas.getOutlineStore().drawText("<", b + underline_a, baseline);
			}
			else
			{
				float b = d > 0 ? d / 2 : d;
				canvas.getOutlineStore().drawText(">", b + underline_a, baseline);
			}
			canvas.restore();
		}

		drawUnderline(underline_a, baseline, underline_width);
	}

	/**
	 * Segment i runs from xs[i] to xs[i + 1], and the last one runs to x. The stroke width and
	 * color are restored afterwards, so callers keep their paint state.
	 */
	protected void drawUnderlineSegments(float x, int lineStyle, int y, float strokeWidth, int[] colors, float[] xs, int count)
	{
		float oldStrokeWidth = canvas.getStrokeWidth();
		int oldColor = canvas.getColor();
		canvas.setStrokeWidth(strokeWidth);
		for (int i = 0; i < count; i++)
		{
			canvas.setColor(colors[i]);
			float right = (i < count - 1) ? xs[i + 1] : x;
			canvas.drawLineStyle(xs[i], y, right, y, lineStyle);
		}

		canvas.setStrokeWidth(oldStrokeWidth);
		canvas.setColor(oldColor);
	}

	/**
	 * Draws a downward triangle with its apex at (x, y + c), where c is 6 scaled twice and rounded
	 * up, then restores the color.
	 */
	protected void drawMarker(float x, int y, SimpleLayoutNode line)
	{
		int prevColor = canvas.getColor();
		canvas.setColor(Color.BLUE);
		int c = (int)(canvas.scaleTwice(6) + 0.9f);

		canvas.drawThickLine(x - c, y - c, x + c, y - c);
		canvas.drawThickLine(x - c, y - c, x, y + c);
		canvas.drawThickLine(x + c, y - c, x, y + c);

		canvas.setColor(prevColor);
	}

	/**
	 * Lays out the range; does nothing here and is overridden by subclasses.
	 */
	protected void layoutFrom(int pageIndex, int charPos, int topMargin, int bottomMargin, int windowTop,
			int windowEnd, RenderListener callback, boolean forceInScreen)
	{
	}

	/**
	 * Same as the full overload, with a bottom margin of 0.
	 */
	protected void layoutFrom(int pageIndex, int charPos, int topMargin, int windowTop, int windowEnd,
			RenderListener callback, boolean forceInScreen)
	{
		layoutFrom(pageIndex, charPos, topMargin, 0, windowTop, windowEnd, callback, forceInScreen);
	}

	/**
	 * Draws the range. This is entry point for the painting.
	 */
	public void layoutRange(int pageIndex, int rangeStart, int rangeEnd, int windowStart,
			int windowEnd, boolean forceLayout)
	{
		// The scale is rebuilt on every call, so a previous canvas's scale never carries over. The
		// saved count is restored in the finally block, so the clip is undone even if layout
		// throws.
		scale = 1;
		if (canvas instanceof RenderContext)
		{
			float oldScale = scale;
			scale = ((RenderContext)canvas).getScale() * oldScale;
		}

		int saveCount = canvas.save();
		try
		{
			canvas.drawBounds(visibleBounds);
			painter.setOffsets(pageIndex, rangeStart);
			layoutFrom(pageIndex, rangeStart, rangeEnd, windowStart, windowEnd, painter, forceLayout);
		}
		finally
		{
			canvas.restoreToCount(saveCount);
		}
	}

	public void drawSelection(int pageIndex, int rangeStart, int rangeEnd, int windowEnd, LayoutState layout)
	{
		drawSelection(pageIndex, rangeStart, rangeEnd, windowEnd, layout, null);
	}

	/**
	 * Clears stale caches, primes floatBox with the range height, and walks the layout with
	 * floatBox as the listener. The box master's monitor is held for the whole walk, as in
	 * updateScrollX.
	 */
	public void drawSelection(int pageIndex, int rangeStart, int rangeEnd, int windowEnd, LayoutState layout, Integer color)
	{
		checkCacheValidity();
		floatBox.init(layout, color, pageIndex, rangeStart, scrollHelper.getRangeHeight(0, rangeEnd));
		synchronized (scrollHelper.getBoxMaster())
		{
			layoutFrom(0, 0, rangeEnd, rangeStart, 1, windowEnd, floatBox, true);
		}
	}

	public void drawCursor(int pageIndex, int charPos, int width, LayoutState layout)
	{
	}

	/**
	 * Draw static image.
	 *
	 * @param x The position of the left side of the bitmap being drawn
	 * @param y The position of the top side of the bitmap being drawn
	 * @param drawing Image descriptor.
	 * @param viewIndex To compare with {@link View#getPageIndex}
	 * @param index Image index.
	 */
	public void drawGraphic(int x, int y, DrawingLayout drawing, int viewIndex, int index)
	{
		// Skipped when the view shows this page itself. Exceptions are printed and swallowed so
		// one bad image does not stop the pass.
		try
		{
			if (view == null || viewIndex != view.getPageIndex())
			{
				getImageDrawer().draw(x, y, drawing, index, canvas);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the callback for image loading. It is set by default to an
	 * instance of {@link ImageCallback}.
	 * 
	 * @param callback Callback for loaded bitmaps.
	 */
	public void setImageCallback(LoadCallback callback)
	{
		// An existing dispatcher is updated at once. Otherwise getImageDrawer passes the callback
		// when it creates one.
		imageCallback = callback;
		if (imageCache != null)
			imageCache.setImageSource(callback);
	}

	/**
	 * viewCallback must be set. addHighlightRect checks it before calling.
	 */
	protected void notifyViewCallback(BoxRect clipRect, float baseline, float ascent, float descent)
	{
		viewCallback.onClipRect(clipRect, baseline, ascent, descent);
	}

	/**
	 * The clip width limits horizontal scrolling, and its top and bottom bound cell rectangles.
	 * The bounds are the first canvas clip and the right edge for culling runs.
	 */
	public void setBounds(BoxRect clip, BoxRect bounds)
	{
		this.visibleBounds = bounds;
		visibleWidth = clip.width();
		this.clipBounds = clip;
	}

	/**
	 * Applies currentRun directly, then clears appliedRunProps so the next applyTextProps
	 * reapplies. Example: ascent 12 and descent 4 on a 14-pixel line gives height 14 and width 10.
	 */
	protected void measureLine(LayoutState layout, SimpleLayoutNode line)
	{
		applyRunProperties(canvas, currentRun);
		appliedRunProps = null;

		float ascent = canvas.getTextPaintStore().getAscent() + canvas.getTextPaintStore().getLeading();
		layout.width = (int)(ascent + 0.5f);
		layout._height = (int)(ascent + canvas.getTextPaintStore().getDescent() + 0.5f);

		// Clamp to the line height.
		if (layout._height > line.height())
		{
			layout._height = line.height();
			layout.width = (int)(layout._height - canvas.getTextPaintStore().getDescent());
			if (layout.width < 0)
				layout.width = 0;
		}
	}

	protected void addBorder(DrawState state, BorderLine line, boolean oddBorder)
	{
		addBorder(state, line, oddBorder, false);
	}

	/**
	 * Rejected lines go straight back to the pool. Accepted lines feed the width tracking that
	 * decides whether flushBorders sorts. enforceMain true keeps a line in state.borders even when
	 * useMainQueue is set.
	 */
	protected void addBorder(DrawState state, BorderLine line, boolean oddBorder, boolean enforceMain)
	{
		if (!line.prepareForDraw(oddBorder))
			borderPool.add(line);
		else
		{
			if (state.useMainQueue && !enforceMain)
				mainBorderQueue.add(line);
			else
				state.borders.add(line);

			if (lastBorderWidth == -1)
				lastBorderWidth = line.width;
			else if (line.width != lastBorderWidth)
				borderWidthMixed = true;
		}
	}

	/**
	 * Used to associate this object to the current on-screen view.
	 */
	public void attach(View view, DrawingCanvas canvas, DocumentBoxMaster scrollHelper, ElementRangeSink doc, DocumentModel wordDocument)
	{
		assert (canvas != null);
		assert (wordDocument != null);

		this.canvas = canvas;
		// The path is taken from the canvas given here; setCanvas does not replace it.
		this.pdfPath = canvas.createPath();

		this.view = view;
		// the view's selection: its text ends cut the runs that the selection path covers
		this.selection = view == null ? null : view.getBoxSelection();
		this.scrollHelper = scrollHelper;
		this._document = doc;
		this._wordDocument = wordDocument;
		this.elementCursor.update(_wordDocument, _document, 0);

		clipRect = new BoxRect();

		// Each helper gets a back-reference and is rebuilt on every attach.
		painter = new BoxPainter(this);
		floatBox = new FloatBoxMaster(this);
		positionBox = new PositionBox(this);
		showFormatting = false;

		imageCallback = new ImageCallback(view, wordDocument);
	}

	/**
	 * Writes every listed field into the text measurer, with strikeType going into the underline
	 * type, and commits effects before the text effect is set. Effects 2, 3 and any unlisted
	 * nonzero value switch to -1 when the color equals -16777216, which is the numeric value of
	 * RunProperties' default 0xff000000; effect 4 keeps the color. Caps mode is reset to 0 first,
	 * so only 1 and 2 carry over.
	 */
	public void applyRunProperties(DrawingCanvas canvas, RunProperties props)
	{
		StyledTextMeasurer store = canvas.getTextPaintStore();

		store.setMappedFontName(props._fontName);
		store.setItalic(props._italic);
		store.setBold(props.bold);
		store.setTextSize(canvas.scaleValue(props._size));
		store.setExtraSpacingEnabled(props.extraSpacingEnabled);
		store.setTextColor(props.textColor);
		store.setScriptPosition(props.scriptPosition);
		// the text painter's underline type draws the strikethrough (1 single, 2 double)
		store.setUnderlineType(props.strikeType);
		store.commitEffects();
		if (props.textEffect != 0)
			switch (props.textEffect)
			{
				case 2:
					store.setOutline(true);
					if (store.getTextColor() == -16777216)
						store.setTextColor(-1);
					break;
				case 3:
					store.setShadow(true);
					if (store.getTextColor() == -16777216)
						store.setTextColor(-1);
					break;
				case 4:
					store.setEmboss(true);
					break;
				default:
					store.setOutline(true);
					if (store.getTextColor() == -16777216)
						store.setTextColor(-1);
					break;
			}

		store.setCapsMode(0);
		if (props.capsMode == 2)
			store.setCapsMode(2);
		else if (props.capsMode == 1)
			store.setCapsMode(1);
	}

	public void setScrollItem(LayoutNode item, int pageIndex)
	{
		scrollItem = item;
		viewIndex = pageIndex;
	}

	/**
	 * An active comment highlight takes precedence over run shading. The fill spans the line's
	 * largest font (through ensureLine), so every highlight on a line has the same height. The
	 * shared clipRect is used as scratch space, and the text color is restored afterwards.
	 */
	protected void drawHighlightRect(SimpleLayoutNode node, int charPos, float x, float baseline,
			float width, boolean topLevel)
	{
		int color;
		if (elementHighlight.highlighted)
			color = elementHighlight.color;
		else
			color = currentRun.shadingColor;

		if (color != -1 && (color & 0xff000000) != 0)
		{
			ensureLine(node, charPos, topLevel);
			BoxRect r = getClipRect();

			r.top = (int)(baseline - fontAscent - 0.5f);
			r.bottom = (int)(fontDescent + baseline + 0.5f);
			r.left = (int)x;
			r.right = (int)(x + width);
			canvas.setColor(color);
			canvas.fillRectBounds(r);
			int textColor = currentRun.textColor;
			canvas.setColor(textColor);
		}
	}

	/**
	 * Lays out the runs of one piece of a line, splitting them at tabs,
	 * highlight changes and field boundaries.
	 */
	protected void layoutRunPieces(SimpleLayoutNode node, int x, int baseline, int charPos,
			int length, int trailer, int width, DrawState state)
	{
		// Every loop step ends a sub-run at the nearest of: run end, highlight change, piece end,
		// next tab, or column-break window end. A tab is always a one-character step.
		int paragraphEnd = paragraphProps.getEndIndex();
		boolean topLevel = state._tableLevel == 0;
		boolean rightToLeft = currentParagraph.rightToLeft;
		tabScanner.reset();
		int endChar = charPos + length;

		// The paragraph mark is drawn separately.
		boolean endsParagraph;
		// When the piece ends with the paragraph's last character, that character is left out of
		// the loop and later drawn by paintEndOfLine.
		if (paragraphEnd == endChar - 1)
		{
			endChar--;
			endsParagraph = true;
		}
		else
			endsParagraph = false;

		boolean startsEntry = state.startsParagraph && state.inLine;
		float labelWidth = startsEntry ? measureListLabel(node, charPos, state) : 0;

		// The alignment offset is added to xPos only while this piece runs and is subtracted again
		// at the end, so state.xPos is the same afterwards.
		int xOffset = computeAlignmentOffset(width, state.availableWidth);
		state.xPos += xOffset;
		float pieces_px = x + xOffset;

		if (endChar > maxCharPos)
			endChar = maxCharPos;

		// The background is painted at the aligned x before the pen moves past the label, so it
		// covers the label as well.
		if (startsEntry)
		{
			drawCallback.paintBackground(state, pieces_px, baseline, node, charPos);
			if (rightToLeft)
				pieces_px -= labelWidth;
			else
				pieces_px += labelWidth;
		}

		// Justified lines, except the last one, spread the free space over the spaces.
		if (currentParagraph._alignment == 3 && (!state.lastInSection || !state.lastInPiece))
		{
			tabScanner.setInsideTab(true);
			tabScanner.setTabWidth(state.availableWidth - width);
		}

		// The scan covers endChar, which may exclude the paragraph mark, so a mark never counts as
		// trailing text.
		tabScanner.scan(charPos, endChar - charPos, _document);
		seekRun(_wordDocument, _document, charPos, topLevel);
		drawCallback.beginPiece(state, node, pieces_px, baseline, charPos, length, trailer, width);

		int nextTab = tabScanner.getNextTabPosition();
		boolean newRun = true;
		int pos = charPos;
		int runRemaining = 0;
		float reverseOffset = 0;
		while (pos < endChar)
		{
			if (newRun)
			{
				seekRun(_wordDocument, _document, pos, topLevel);
				// spanEnd is inclusive: pos 10 with spanEnd 14 leaves 5 characters.
				runRemaining = currentRun.spanEnd - pos + 1;
				if (currentRun.rightToLeft != rightToLeft)
				{
					// Runs in the opposite direction are drawn from their far end.
					if (reverseOffset == 0)
					{
						// Measures consecutive runs in the opposite direction up to the next tab
						// or piece end, and moves the pen to their far end so they can be drawn
						// backwards. Example for left-to-right: pen 100, reversed runs 30 wide,
						// pen 130, drawn back to 100. The returning run then adds the 30 again and
						// resumes at 130.
						reverseOffset = measureRange(pos, nextTab > 0 ? nextTab : endChar, !rightToLeft, topLevel);
						if (rightToLeft)
							reverseOffset = -reverseOffset;
						pieces_px += reverseOffset;
					}
				}
				else
				{
					pieces_px += reverseOffset;
					reverseOffset = 0;
				}
			}

			// A comment highlight boundary cuts the run, so each part is painted with its own
			// highlight. A negative nextChange means no further boundary.
			if (elementHighlight.nextChange >= 0 && elementHighlight.nextChange < pos + runRemaining)
				runRemaining = elementHighlight.nextChange - pos;

			int count;
			if (nextTab == pos)
				count = 1;
			else
			{
				// The run reaches past the piece, so it is cut at endChar and the run is not
				// re-seeked for a following step.
				if (pos + runRemaining > endChar)
				{
					count = endChar - pos;
					newRun = false;
				}
				else
					count = runRemaining;

				if (nextTab < pos + count && nextTab > pos)
				{
					count = nextTab - pos;
					newRun = false;
				}

				// The step must not cross the window where the page field type changes, so number
				// fields get their own sub-run.
				if (columnBreaks != null && pos + count > getColumnBreakEnd(pos))
				{
					count = columnBreaks.getWindowEnd() - pos;
					newRun = false;
				}
			}

			state.endOfRun = pos + count == endChar;
			// A tab inside a reversed block is placed after the pending offset is applied, so it
			// follows the block's far end.
			if (nextTab == pos)
				pieces_px += reverseOffset;

			float advance = drawCallback.layoutRun(state, node, pieces_px, baseline, pos, count, nextTab == pos);
			// After a tab, the offset is dropped and the next run is re-seeked. A tab advances in
			// the paragraph direction, while text advances in the run direction.
			if (nextTab == pos)
			{
				nextTab = tabScanner.getNextTabPosition();
				reverseOffset = 0;
				newRun = true;
				if (rightToLeft)
					pieces_px -= advance;
				else
					pieces_px = advance + pieces_px;
			}
			else if (currentRun.rightToLeft)
				pieces_px -= advance;
			else
				pieces_px += advance;

			pos += count;
			runRemaining -= count;
			// Keeps pageFieldType in step with the new position before the next getRunText.
			if (columnBreaks != null)
				advanceColumnBreaks(pos);
			if (pos >= elementHighlight.nextChange)
				elementHighlight.updateHighlight(_document, pos);
			if (runRemaining <= 0)
				newRun = true;
		}

		drawCallback.endPiece(state, node, pieces_px, baseline, charPos, length, trailer, width);

		// The mark goes after any pending reversed block. Its run is seeked if needed, and the
		// column-break window is advanced past it.
		if (endsParagraph)
		{
			float markX = pieces_px + reverseOffset;
			if (newRun)
				seekRun(_wordDocument, _document, pos, topLevel);
			drawCallback.paintEndOfLine(state, node, markX, baseline, pos);
			if (columnBreaks != null)
				advanceColumnBreaks(pos + 1);
		}

		state.xPos -= xOffset;
	}

	/**
	 * Computes font ascent and descent of the line from its largest text run.
	 */
	protected void ensureLine(SimpleLayoutNode entry, int charPos, boolean topLevel)
	{
		// Scans every run of the line, skipping drawings and math. The largest _size wins, the
		// first one on ties. Its metrics are read with script position 0 so superscripts do not
		// change them. The previous run is then re-seeked and reapplied, or the resolver is
		// cleared when the saved position is -1. The do-while visits at least one run even for an
		// empty line.
		if (currentLine != entry)
		{
			// Run is null outside of layout.
			if (currentRun == null)
				seekRun(_wordDocument, _document, charPos, topLevel);

			int savedPos = currentRun._position;
			int endPos = charPos + entry.length();
			int largestSize = -1;
			int pos = charPos;

			do {
				seekRun(_wordDocument, _document, pos, topLevel);
				int spanLength = currentRun.spanEnd - pos + 1;
				if (currentRun.fieldIndex < 0 && currentRun.pageFieldIndex < 0)
				{
					int size = currentRun._size;
					if (size > largestSize)
					{
						charPos = pos;
						largestSize = size;
					}
				}
				pos += spanLength;
			} while (pos < endPos);

			seekRun(_wordDocument, _document, charPos, topLevel);
			applyRunProperties(canvas, currentRun);
			appliedRunProps = null;
			canvas.getTextPaintStore().setScriptPosition(0);
			fontAscent = canvas.getTextPaintStore().getScaledAscent();
			fontDescent = canvas.getTextPaintStore().getScaledDescent();

			// Restore the previous run.
			if (savedPos == -1)
				charProps.clear();
			else
			{
				seekRun(_wordDocument, _document, savedPos, topLevel);
				applyRunProperties(canvas, currentRun);
			}

			currentLine = entry;
		}
	}

	/**
	 * Borders are only queued here, to be painted by flushBorders; the background is filled right
	 * away, so lines flushed later paint over it. With a row margin (level > 0), edge cells also
	 * get the table's outer border, and each inner border is inset by the cell margins. Without
	 * one, borders sit on the cell edges and shared edges are shifted by half their width. Each
	 * line also sets one edge of clipRect, which bounds the fill.
	 */
	protected void drawCellBorders(TableCell cell, int x, int y, int width, int height, int charPos, DrawState state)
	{
		// In a table with borders enabled, styles 0 and 1 become hairlines rather than being
		// dropped (see prepareForDraw).
		final boolean oddBorder = this.drawBorders && state.inTable;

		canvas.setStrokeWidth(1);

		boolean firstInRow = state.firstInRow;
		boolean lastInRow = state.lastInRow;
		boolean firstColumn = state.firstColumn;
		boolean lastColumn = state.lastColumn;

		BorderProperty left = cell.getLeftBorder();
		BorderProperty top = cell.getTopBorder();
		BorderProperty right = cell.getRightBorder();
		BorderProperty bottom = cell.getBottomBorder();

		int level = state.tableLayout.getRowMarginWidth(state.cellIndex);
		BorderProperty topBorder = null;
		BorderProperty bottomBorder = null;
		float topBorderPx = 0;
		float bottomBorderPx = 0;
		if (level > 0)
		{
			topBorder = state.tableLayout.getBorderTop();
			topBorderPx = snapToPixel(TableProperties.getBorderWidth(topBorder));

			bottomBorder = state.tableLayout.getBorderBottom();
			bottomBorderPx = snapToPixel(TableProperties.getBorderWidth(bottomBorder));
		}
		float leftPx = snapToPixel(TableProperties.getBorderWidth(left));
		float topPx = snapToPixel(TableProperties.getBorderWidth(top));
		float rightPx = snapToPixel(TableProperties.getBorderWidth(right));
		float bottomPx = snapToPixel(TableProperties.getBorderWidth(bottom));

		// At least 1, so the vertical offsets below always move by a pixel even with zero margins.
		int topExtra = Math.max(cell.getTopMargin(), 1);
		int bottomExtra = Math.max(cell.getBottomMargin(), 1);

		// Left border.
		if (level > 0)
		{
			if (firstColumn)
			{
				BorderLine outer = obtainBorder();
				BorderProperty leftBorder = state.tableLayout.getBorderLeft();
				float leftBorderPx = snapToPixel(TableProperties.getBorderWidth(leftBorder));
				outer._color = TableProperties.getBorderColor(leftBorder);
				outer.style = leftBorder.getBorderStyle();
				outer.width = leftBorderPx;
				outer.x1 = outer.x2 = x + outer.width / 2;
				outer.y1 = y;
				outer.y2 = outer.y1 + height;
				addBorder(state, outer, oddBorder);
			}

			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(left);
			line.style = left.getBorderStyle();
			line.width = leftPx;
			line.x1 = line.x2 = (float)x + cell.getLeftMargin() - line.width / 2;
			clipRect.left = (int)line.x1;
			line.y1 = y + topExtra - topPx;
			line.y2 = line.y1 + height - topExtra - bottomExtra + bottomPx + topPx;
			addBorder(state, line, oddBorder);
		}
		else
		{
			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(left);
			line.style = left.getBorderStyle();
			line.width = leftPx;
			// Example: x 100, left width 2. For a column after the first, the shared edge shifts
			// by half: x1 = 100 - 1 + 1 = 100. For the first column, x1 = 101.
			line.x1 = line.x2 = x - (!firstColumn ? leftPx / 2 : 0) + line.width / 2;
			clipRect.left = (int)line.x1;
			// Example: y 50, height 40, margins 3 and 3, bottom width 2, not first in row: y1 = 47
			// and y2 = 3 + 47 + 40 - 3 + 2 = 89.
			line.y1 = y - (!firstInRow ? topExtra : 0);
			line.y2 = (!firstInRow ? topExtra : 0) + (line.y1 + height - bottomExtra + bottomPx);
			addBorder(state, line, oddBorder);
		}

		// Right border.
		if (level > 0)
		{
			if (lastColumn)
			{
				BorderLine outer = obtainBorder();
				BorderProperty rightBorder = state.tableLayout.getBorderRight();
				float rightBorderPx = snapToPixel(TableProperties.getBorderWidth(rightBorder));
				outer._color = TableProperties.getBorderColor(rightBorder);
				outer.style = rightBorder.getBorderStyle();
				outer.width = rightBorderPx;
				outer.x1 = outer.x2 = (float)x + width - rightBorderPx + outer.width / 2;
				outer.y1 = y;
				outer.y2 = outer.y1 + height;
				addBorder(state, outer, oddBorder);
			}

			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(right);
			line.style = right.getBorderStyle();
			line.width = rightPx;
			line.x1 = line.x2 = (float)x + width - cell.getRightMargin() + line.width / 2;
			clipRect.right = (int)line.x2;
			line.y1 = y + topExtra - topPx;
			line.y2 = line.y1 + height - topExtra - bottomExtra + bottomPx + topPx;
			addBorder(state, line, oddBorder);
		}
		else
		{
			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(right);
			line.style = right.getBorderStyle();
			line.width = rightPx;
			line.x1 = line.x2 = x + width - (!lastColumn ? rightPx / 2 : rightPx) + line.width / 2;
			clipRect.right = (int)line.x2;
			line.y1 = y - (!firstInRow ? topExtra : 0);
			line.y2 = (!firstInRow ? topExtra : 0) + (line.y1 + height - bottomExtra + bottomPx);
			addBorder(state, line, oddBorder);
		}

		// Bottom border.
		if (level > 0)
		{
			if (lastInRow)
			{
				BorderLine outer = obtainBorder();
				outer._color = TableProperties.getBorderColor(bottomBorder);
				outer.style = bottomBorder.getBorderStyle();
				outer.width = bottomBorderPx;
				outer.x1 = x;
				outer.x2 = outer.x1 + width;
				outer.y1 = outer.y2 = y + height - bottomBorderPx + outer.width / 2;
				addBorder(state, outer, oddBorder);
			}

			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(bottom);
			line.style = bottom.getBorderStyle();
			line.width = bottomPx;
			line.x1 = cell.getLeftMargin() + x - leftPx;
			line.x2 = line.x1 + width - cell.getLeftMargin() - cell.getRightMargin() + leftPx + rightPx;
			line.y1 = line.y2 = y + height - bottomExtra + line.width / 2;
			clipRect.bottom = (int)line.y1;
			addBorder(state, line, oddBorder);
		}
		else
		{
			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(bottom);
			line.style = bottom.getBorderStyle();
			line.width = bottomPx;
			line.x1 = x;
			line.x2 = line.x1 + width;
			line.y1 = line.y2 = y + height - bottomExtra + line.width / 2;
			clipRect.bottom = (int)line.y1;
			addBorder(state, line, oddBorder);
		}

		// Top border.
		if (level > 0)
		{
			if (firstInRow)
			{
				BorderLine outer = obtainBorder();
				outer._color = TableProperties.getBorderColor(topBorder);
				outer.style = topBorder.getBorderStyle();
				outer.width = topBorderPx;
				outer.x1 = x;
				outer.x2 = outer.x1 + width;
				outer.y1 = outer.y2 = y + outer.width / 2;
				// Top borders pass enforceMain, so they stay in the state's own list even when
				// useMainQueue routes other lines to mainBorderQueue.
				addBorder(state, outer, oddBorder, true);
			}

			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(top);
			line.style = top.getBorderStyle();
			line.width = topPx;
			line.x1 = cell.getLeftMargin() + x - leftPx;
			line.x2 = line.x1 + width - cell.getLeftMargin() - cell.getRightMargin() + leftPx + rightPx;
			line.y1 = line.y2 = y + topExtra - topPx + line.width / 2;
			clipRect.top = (int)line.y1;
			addBorder(state, line, oddBorder, true);
		}
		else
		{
			BorderLine line = obtainBorder();
			line._color = TableProperties.getBorderColor(top);
			line.style = top.getBorderStyle();
			line.width = topPx;
			line.x1 = x;
			line.x2 = line.x1 + width;
			line.y1 = line.y2 = y - (firstInRow ? 0 : topExtra) + line.width / 2;
			clipRect.top = (int)line.y1;
			addBorder(state, line, oddBorder, true);
		}

		int bkColor = cell.getBackgroundColor();
		if (bkColor != 0)
		{
			canvas.setColor(bkColor);
			canvas.paint.setAntiAlias(false);
			canvas.fillRectBounds(clipRect);
		}
	}

	/**
	 * Scales a border width to whole pixels; one pixel or less gives a hairline (0).
	 */
	protected float snapToPixel(float width)
	{
		int pixels = (int)(canvas.scaleTwice(width) * scale + 0.25f);
		return pixels <= 1 ? 0 : pixels / scale;
	}

	/**
	 * Reapplies only when a different RunProperties object is current. Cached instances are
	 * shared, so identity is enough.
	 */
	protected void applyTextProps()
	{
		if (appliedRunProps != currentRun)
		{
			applyRunProperties(canvas, currentRun);
			appliedRunProps = currentRun;
		}
	}

	/**
	 * Takes the most recently pooled line. A reused line keeps its old values, so callers set all
	 * seven fields, as drawCellBorders does.
	 */
	protected BorderLine obtainBorder()
	{
		BorderLine poolBorder;
		int count = this.borderPool.size();
		if (count > 0)
		{
			ArrayList<BorderLine> borderPool = this.borderPool;
			count--;
			poolBorder = borderPool.remove(count);
		}
		else
			poolBorder = new BorderLine();

		return poolBorder;
	}

	/**
	 * Resets the paint's flags and shader and fills the collected path in a fixed color, so
	 * rectangles from separate runs form one area.
	 */
	protected void fillClipPath()
	{
		canvas.paint.setFlags(0);
		canvas.paint.setShader(null);
		canvas.paint.setStyle(Paint.Style.FILL);
		canvas.setColor(0x50007DE7);
		canvas.drawPath(pdfPath, canvas.paint);
	}

	/**
	 * Width of the math object whose index the current run holds in pageFieldIndex.
	 */
	protected float getPageFieldWidth()
	{
		return _document.getTextModel().getMathObject(currentRun.pageFieldIndex).getWidth();
	}

	protected BoxRect getClipRect()
	{
		return clipRect;
	}

	/**
	 * Forces both resolvers to re-seek and the next applyTextProps to reapply.
	 */
	protected void resetRunState()
	{
		paragraphProps.clear();
		charProps.clear();
		appliedRunProps = null;
	}

	public LayoutNode getScrollItem()
	{
		return scrollItem;
	}

	public boolean isShowingFormatting()
	{
		return showFormatting;
	}

	/**
	 * Get index of view page where the scroll item is located.
	 * 
	 * @see #getScrollX()
	 * @see #getMaxScrollX()
	 */
	public int getViewIndex()
	{
		return viewIndex;
	}

	/**
	 * Compares document identities, version and length. The new values are stored only when the
	 * document is not loading, so during loading every call clears the caches again.
	 */
	protected void checkCacheValidity()
	{
		if (lastWordDocument != _wordDocument || lastDocument != _document
				|| lastRevision != _wordDocument.getDocumentVersion() || lastEndPosition != _document.getLength())
		{
			if (!_wordDocument.isStateLoading())
			{
				lastWordDocument = _wordDocument;
				lastDocument = _document;
				lastRevision = _wordDocument.getDocumentVersion();
				lastEndPosition = _document.getLength();
			}
			clearPropertyCaches();
		}
	}

	public void clearPropertyCaches()
	{
		if (DebugFlags.debugEnabled)
			Log.d("Drawer", "Clear properties cache.");
		paragraphCache.clear();
		runPropCache.clear();
	}

	/**
	 * Created on first use. With page numbering on, the page count and number are pushed to it on
	 * every call.
	 */
	protected final GraphicDispatcher getImageDrawer()
	{
		if (imageCache == null)
			imageCache = new GraphicDispatcher(canvas, _wordDocument, imageCallback);
		if (columnBreaks != null)
			imageCache.setBounds(pageCount, pageNumber);
		return imageCache;
	}

	/**
	 * Gives the same widths as drawSpaceOrTab without drawing. It does not call setupParagraph, so
	 * it relies on the paragraph already set up for this position.
	 */
	protected float measureSpaceOrTab(TabPosition tab, SimpleLayoutNode node, float x, float y, int charPos, DrawState state)
	{
		float width = 0;
		if (tab.type == 0)
		{
			applyTextProps();
			width = canvas.getTextPaintStore().measureAdvance(" ");
			if (charPos > tabScanner.tabRangeStart && charPos < tabScanner.tabRangeEnd)
				width += tabScanner.spaceExtra;
		}
		else if (tab.type == 1)
		{
			if (currentParagraph.rightToLeft)
				width = paragraphProps.getTabStopOffset(state.xPos - x, canvas);
			else
				width = paragraphProps.getTabStopOffset(x - state.xPos, canvas);
		}
		return width;
	}

	/**
	 * drawNumbering changes the canvas text state, so appliedRunProps is cleared. Returns 0 and
	 * leaves tabInfo untouched when the line has no list level data.
	 */
	protected float measureListLabel(SimpleLayoutNode node, int charPos, DrawState state)
	{
		setupParagraph(charPos, state);
		float width = 0;
		ListLevelInfo levelData = node.getLevelData();
		if (levelData != null)
		{
			tabInfo.listLevel = paragraphProps.getListLevels();
			tabInfo.listLevel.drawNumbering(canvas);
			appliedRunProps = null;
			tabInfo.labelText = ListNumberFormatter.formatLabel(_wordDocument, levelData, paragraphProps);
			width = ListNumberFormatter.measureLabel(_wordDocument, tabInfo.labelText, canvas, paragraphProps);
			tabInfo.labelWidth = width;
		}
		return width;
	}

	/**
	 * End is exclusive; start at or past end gives 0.
	 */
	protected final float sumRange(float[] widths, int start, int end)
	{
		float sum = 0;
		for (; start < end; start++)
			sum += widths[start];
		return sum;
	}

	/**
	 * Example: stored offset 500 with a maximum of 120 gives 120. Any other node kind, or null,
	 * gives 0.
	 */
	public int clampScrollX(LayoutNode scrollItem)
	{
		// Only structure nodes (kind 2) are scrollable.
		return scrollItem != null && scrollItem.getKind() == 2
				? Math.min(scrollValues.getOffset(scrollItem), getMaxScroll(scrollItem)) : 0;
	}

	public void layoutRange(int pageIndex, int rangeStart, int rangeEnd, int windowStart, int windowEnd)
	{
		layoutRange(pageIndex, rangeStart, rangeEnd, windowStart, windowEnd, false);
	}

	/**
	 * On a miss, the resolver is seeked with defaults and a new entry is filled and cached. Every
	 * call replaces currentRun, so callers that need the previous run must seek it again, as
	 * measureRange and ensureLine do.
	 */
	protected void seekRun(DocumentModel wordDocument, ElementRangeSink document, int charPos, boolean topLevel)
	{
		RunProperties current = runPropCache.get(charPos);
		if (current == null)
		{
			current = new RunProperties();
			charProps.seekWithDefaults(wordDocument, document, charPos, topLevel);
			charProps.fillRenderInfo(current);
			current._position = charPos;
			runPropCache.put(charPos, current);
		}
		currentRun = current;
	}

	/**
	 * Returns early for runs starting right of the visible bounds. Example: run at 10 of length 5,
	 * selection 12 to 20, x 100, advances 8 each: the clipped range is 12 to 15, the head is 16
	 * and the selected width 24, so the rectangle spans 116 to 140.
	 */
	protected void addSelectionRect(SimpleLayoutNode line, float x, float top, float baseline, int charPos, int length,
			float[] advances, DrawState state)
	{
		if (x > visibleBounds.right)
			return;

		BoxSelection sel = this.selection;
		// the text range the view marked for this pass (its layout ends may not be computed)
		int startTextPos = this._selectionStart;
		int endTextPos = this._selectionEnd;

		// The run is not included in the selection.
		if (charPos >= endTextPos || charPos + length < startTextPos)
			return;

		int charEndPos = charPos + length;
		boolean rightToLeft = currentRun.rightToLeft;

		boolean selected;
		// Inside tables (level above 0), a non-zero selection type keeps the run only when the
		// selection starts at or after the cell start, and does not both start there and reach the
		// cell end. Type 0 keeps it when the selection starts at or after the cell, or ends at or
		// before it.
		if (sel.getType() != 0)
			selected = state._tableLevel <= 0 || startTextPos >= state.cellStart
					&& (startTextPos != state.cellStart || endTextPos < state.cellEnd);
		else
			selected = state._tableLevel <= 0 || state.cellStart <= startTextPos || state.cellStart >= endTextPos;
		if (!selected)
			return;

		// Cut the run by the selection boundaries.
		if (charPos > startTextPos)
			startTextPos = charPos;
		if (endTextPos > charEndPos)
			endTextPos = charEndPos;

		if (startTextPos < endTextPos)
		{
			BoxRect rect = getClipRect();
			rect.top = (int)top;
			// With useTextHeight, top cancels out and the bottom lands at baseline plus
			// maxDescent; otherwise it is top plus line height.
			rect.bottom = (int)((state.useTextHeight ? baseline - top + state.maxDescent : line.height()) + top + 0.999f);
			float headLen = sumRange(advances, 0, startTextPos - charPos);
			float refLen = sumRange(advances, startTextPos - charPos, endTextPos - charPos);

			if (rightToLeft)
			{
				rect.right = (int)(x - headLen + 0.999);
				rect.left = (int)(x - headLen - refLen);
			}
			else
			{
				rect.left = (int)(x + headLen);
				rect.right = (int)(headLen + x + refLen + 0.999);
			}

			addClipRect(rect);
		}
	}

	protected void addCellIfSelected(TableCell node, int x, int y, int charPos, int height, DrawState drawState)
	{
		// Cell rectangles are added only while the selection is complete.
		if (selection != null && !selection.isIncomplete())
			addCellRect(node, x, y, charPos, height, drawState);
	}

	/**
	 * Enabling keeps an existing window, and disabling drops it. The texts are stored as decimal
	 * strings for getRunText.
	 */
	public void setPageNumbering(boolean enabled, int pageCount, int pageNumber)
	{
		pageFieldType = 0;
		if (enabled && columnBreaks == null)
			columnBreaks = new PropertiesWindow();
		else if (!enabled && columnBreaks != null)
			columnBreaks = null;
		pageCountText = String.valueOf(pageCount);
		pageNumberText = String.valueOf(pageNumber);
		this.pageCount = pageCount;
		this.pageNumber = pageNumber;
	}

	public int getScrollOffset(LayoutNode layout)
	{
		return layout == null ? 0 : scrollValues.getOffset(layout);
	}

	/**
	 * The reader is refreshed on every call, but the snapshot is built only on a cache miss. The
	 * page width is set just before that build, so the first caller's state.width decides the
	 * cached values until the caches are cleared.
	 */
	protected void setupParagraph(int charPos, DrawState state)
	{
		paragraphProps.updateWithRefresh(_wordDocument, _document, charPos, state._tableLevel == 0);
		int position = paragraphProps.getStartIndex();
		ParagraphProperties2 props = paragraphCache.get(position);
		if (props == null)
		{
			paragraphProps.setPageWidth(canvas.pixelsToTenths(state.width));

			props = new ParagraphProperties2();

			props._alignment = paragraphProps.getAlignment();
			props.hangingIndent = paragraphProps.getHangingIndent();
			props.leftIndent = paragraphProps.getLeftIndent();
			props.rightToLeft = paragraphProps.isRightToLeft();
			props.firstLineIndent = paragraphProps.getFirstLineIndent();
			props.spaceAfter = paragraphProps.getSpaceAfter();

			paragraphCache.put(position, props);
		}
		currentParagraph = props;
	}

	/**
	 * Sorts only when widths differ. Styles 0 and 1 are skipped, and any style outside the dash
	 * table draws as 1. Antialiasing is off while drawing and restored afterwards. All lines
	 * return to the pool, and width tracking restarts; mainBorderQueue is not touched.
	 */
	protected void flushBorders(DrawState state)
	{
		if (state.borders.isEmpty())
			return;

		if (borderWidthMixed)
			Collections.sort(state.borders, this.borderComparator);

		boolean antialias = canvas.paint.isAntiAlias();
		canvas.paint.setAntiAlias(false);
		int count = state.borders.size();
		for (int i = 0; i < count; i++)
		{
			BorderLine line = state.borders.get(i);
			if (line.style == 0 || line.style == 1)
				continue;

			canvas.paint.setColor(line._color);
			canvas.paint.setStyle(Paint.Style.STROKE);
			canvas.paint.setStrokeWidth(line.width);
			int dashStyle = line.style >= 0 && line.style < borderStyleDashes.length ? borderStyleDashes[line.style] : 1;
			canvas.drawLineStyle(line.x1, line.y1, line.x2, line.y2, dashStyle);
		}

		canvas.paint.setAntiAlias(antialias);

		// Return the lines to the pool.
		borderPool.addAll(state.borders);
		state.borders.clear();
		borderWidthMixed = false;
		lastBorderWidth = -1;
	}

	/**
	 * Same clipping and geometry as addSelectionRect, with no table-cell filter. The rectangle
	 * goes to the view callback with the current text metrics instead of the path.
	 */
	protected void addHighlightRect(SimpleLayoutNode line, float x, float top, float baseline, int charPos, int length,
			float[] advances, DrawState drawState)
	{
		if (viewCallback == null || x > visibleBounds.right)
			return;

		int startTextPos = this.highlightStart;
		int endTextPos = this.highlightEnd;

		// The run is not included in the highlight.
		if (charPos >= endTextPos || charPos + length < startTextPos)
			return;

		int charEndPos = charPos + length;
		boolean rightToLeft = currentRun.rightToLeft;

		if (charPos > startTextPos)
			startTextPos = charPos;
		if (endTextPos > charEndPos)
			endTextPos = charEndPos;

		if (startTextPos < endTextPos)
		{
			BoxRect rect = getClipRect();
			rect.top = (int)top;
			rect.bottom = (int)((drawState.useTextHeight ? baseline - top + drawState.maxDescent : line.height()) + top + 0.999f);
			float headLen = sumRange(advances, 0, startTextPos - charPos);
			float refLen = sumRange(advances, startTextPos - charPos, endTextPos - charPos);

			if (rightToLeft)
			{
				rect.right = (int)(x - headLen + 0.999);
				rect.left = (int)(x - headLen - refLen);
			}
			else
			{
				rect.left = (int)(x + headLen);
				rect.right = (int)(headLen + x + refLen + 0.999);
			}

			notifyViewCallback(rect, baseline, canvas.getTextPaintStore().getScaledAscent(), canvas.getTextPaintStore().getScaledDescent());
		}
	}

	/**
	 * For type 0, the cell's position must lie strictly inside the selection, on the same table
	 * level. For other types, it must be on the same level and, except for type 2, within the
	 * selection. Type 2 further requires the same table and a cell index within the selected span.
	 * The rectangle is clamped vertically to clipBounds.
	 */
	protected void addCellRect(TableCell node, int x, int y, int charPos, int height, DrawState drawState)
	{
		if (x > visibleBounds.right || node.width() + x < visibleBounds.left)
			return;

		if (view.getBoxSelection().getType() == 0)
		{
			if (charPos <= view.getBoxSelection().getStartTextPos() || charPos >= view.getBoxSelection().getEndTextPos()
					|| drawState._tableLevel != view.getBoxSelection().getTableLevel())
				return;
		}
		else
		{
			if (2 != view.getBoxSelection().getType()
					&& (charPos < view.getBoxSelection().getStartTextPos() || charPos >= view.getBoxSelection().getEndTextPos())
					|| drawState._tableLevel != view.getBoxSelection().getTableLevel())
				return;

			// Cell selection: the cell must lie within the selected span of the same table.
			if (2 == view.getBoxSelection().getType())
			{
				if (drawState.tableLayout != view.getBoxSelection().getStartBoundParent())
					return;

				TableLayout box = drawState.tableLayout;
				if (!box.isWithinSpan(box.getCellIndex(view.getBoxSelection().getStartBoundElement()),
						box.getCellIndex(view.getBoxSelection().getEndBoundElement()), box.getCellIndex(node)))
					return;
			}
		}

		BoxRect rw = getClipRect();
		rw.top = y;
		rw.left = x;
		rw.bottom = y + height;
		rw.right = node.width() + x;

		rw.bottom = Math.min(rw.bottom, clipBounds.bottom);
		rw.top = Math.max(rw.top, clipBounds.top);

		addClipRect(rw);
	}

	/**
	 * Lays out one line.
	 * 
	 * @return false when the line is below the visible area, true when it is above it,
	 * otherwise the listener's result.
	 */
	protected boolean layoutEntry(DrawState state, SimpleLayoutNode node, int x, int baseline, int charPos)
	{
		// Culling against pageRect returns true to go on for lines above it and false to stop at
		// lines below it. Otherwise, per-line state is reset, the paragraph and alignment are set
		// up, and either the whole line or each array piece goes through layoutRunPieces.
		boolean result;
		if (baseline > pageRect.bottom)
			result = false;
		else if (node.height() + baseline < pageRect.top)
			result = true;
		else
		{
			state.charPos = charPos;

			if (state.useTextHeight)
			{
				ensureLine(node, charPos, state._tableLevel == 0);
				state.maxDescent = (int)(fontDescent + 0.999);
				state.measured = true;
			}
			elementHighlight.updateHighlight(_document, charPos);
			applyColumnSpacing(charPos);

			setupParagraph(charPos, state);
			// Compared with the start index of the paragraph just set up, so this must follow
			// setupParagraph.
			state.startsParagraph = charPos == paragraphProps.getStartIndex();
			state.inLine = true;

			int position = paragraphProps.getEndIndex();
			int endCharPos = charPos + node.length();
			state.lastInSection = endCharPos == position + 1;
			state.lastInPiece = true;
			state.prevGap = 0;
			state.nextGap = 0;

			boolean rightToLeft = currentParagraph.rightToLeft;
			int workWidth = measureAlignedWidth(node, charPos, state);
			// In right-to-left paragraphs, tab stops measure from the line's right edge.
			if (rightToLeft)
				state.xPos = state.width + x;
			else
				state.xPos = x;

			drawCallback.beginEntry(state, node, x, baseline, charPos);

			if (node.hasArrays())
			{
				ArrayLayoutNode arrayEntry = (ArrayLayoutNode)node;
				// The Y data holds pairs of piece width and gap. The X and Z data are indexed per
				// pair and give each piece's character count and text width.
				int[] arrXBuffer = arrayEntry.getDataX();
				int[] arrYBuffer = arrayEntry.getDataY();
				int[] arrZBuffer = arrayEntry.getDataZ();
				int count = arrYBuffer.length;

				int px = x + workWidth;
				int i = 0;
				int charPos2 = charPos;
				// Pairs of piece width and gap to the next piece.
				while (i < count)
				{
					int width = arrYBuffer[i];
					int available = arrXBuffer[i >> 1];
					int gap;
					if (i + 1 < count)
						gap = arrYBuffer[i + 1];
					else
						gap = 0;

					state.prevGap = state.nextGap;
					state.nextGap = gap;
					// Empty pieces are skipped but still move px. Example: widths {100, 20, 80}
					// give a first piece at px, and the second 120 further on.
					if (available > 0)
					{
						state.lastInPiece = charPos2 + available == endCharPos;
						state.availableWidth = width;
						layoutRunPieces(node, px, baseline, charPos2, available, available, arrZBuffer[i >> 1], state);
						charPos2 += available;
						state.inLine = false;
					}

					int step = width + gap;
					i += 2;
					px = rightToLeft ? px - step : step + px;
				}
			}
			else
			{
				layoutRunPieces(node, x + workWidth, baseline, charPos, node.length(), node.getTrailer(), node.width(), state);
			}

			result = drawCallback.endEntry(state, node, x, baseline, charPos);
		}
		return result;
	}

	/**
	 * Measures the runs from charPos while their direction matches the given one.
	 */
	protected float measureRange(int charPos, int endCharPos, boolean rightToLeft, boolean topLevel)
	{
		float sum = 0;
		int nextPos;
		for (int pos = charPos; pos < endCharPos; pos = nextPos)
		{
			nextPos = currentRun.spanEnd + 1;
			if (nextPos > endCharPos)
				nextPos = endCharPos;

			sum += measureRunSpan(pos, nextPos);
			seekRun(_wordDocument, _document, nextPos, topLevel);

			if (currentRun.rightToLeft != rightToLeft)
				break;
		}

		seekRun(_wordDocument, _document, charPos, topLevel);

		return sum;
	}

	/**
	 * Inline drawings, or any drawing outside page view, take at least 1 pixel. Other drawings in
	 * page view take 0, so they add no width to the line.
	 */
	protected int getDrawingWidth(DrawingLayout drawing)
	{
		int width = 0;
		if (drawing != null)
		{
			// Graphic type 0 is inline.
			if (drawing.getWrapType() == 0 || !pageViewMode)
			{
				width = Math.max(1, (int)(canvas.emuToPixels(drawing.getWidth()) * drawing.getDrawScale() + 0.999));
			}
		}
		else
		{
			assert (false);
		}
		return width;
	}

	/**
	 * Content wider than the clip scrolls by the difference. Narrower content, no view, or no node
	 * gives 0.
	 */
	public int getMaxScroll(LayoutNode layout)
	{
		int maxScroll = 0;
		if (layout != null && view != null)
		{
			int scroll = layout.width() - clipBounds.width();
			if (scroll >= 0)
				maxScroll = scroll;
		}
		return maxScroll;
	}

	/**
	 * Queues the borders, then clips to the cell, clamped vertically to clipBounds. The canvas is
	 * left saved, so a caller must restore it after painting the cell.
	 */
	protected void drawCell(TableCell node, int x, int y, int height, int charPos, DrawState state)
	{
		int frameWidth = node.width();

		drawCellBorders(node, x, y, frameWidth, height, charPos, state);

		BoxRect clipRect = getClipRect();
		clipRect.left = x;
		clipRect.top = Math.max(y, clipBounds.top);
		clipRect.right = x + frameWidth;
		clipRect.bottom = Math.min(y + height, clipBounds.bottom);
		canvas.save();
		canvas.drawBounds(clipRect);
	}

	/**
	 * Drawings use getFieldWidth, math uses getPageFieldWidth, and text is measured with the run's
	 * properties applied.
	 */
	protected float measureRunSpan(int charPos, int endPos)
	{
		float advance;
		if (currentRun.fieldIndex != -1)
		{
			advance = getFieldWidth(currentRun.fieldIndex);
		}
		else if (currentRun.pageFieldIndex != -1)
		{
			advance = getPageFieldWidth();
		}
		else
		{
			CharSequence runText = getRunText(charPos, endPos - charPos);
			applyTextProps();
			advance = canvas.getTextPaintStore().measureAdvance(runText);
		}
		return advance;
	}

	/**
	 * Example: available 300, text 200. Center gives (300 - 200 + 1) / 2 = 50 with integer
	 * division, and right gives 100.5, truncated to 100. Right-to-left negates the offset so it
	 * moves leftwards.
	 */
	protected int computeAlignmentOffset(int width, int availableWidth)
	{
		int alignmentSize = 0;
		int paragraphAlignment = currentParagraph._alignment;

		// 1 is center, 2 is right; left (0) and justified (3) need no offset.
		if (paragraphAlignment != 0 && paragraphAlignment != 3)
		{
			boolean rightToLeft = currentParagraph.rightToLeft;
			float remainder = 0;
			if (paragraphAlignment == 1)
				remainder = 0 + (availableWidth - width + 1) / 2;
			else if (paragraphAlignment == 2)
				remainder = (float)(0 + (availableWidth - width + 0.5));
			alignmentSize = rightToLeft ? (int)(0 - remainder) : (int)(0 + remainder);
		}
		return alignmentSize;
	}

	/**
	 * Page fields substitute their stored text. For runs flagged with special characters, only the
	 * first character is checked. Page reference markers become page text in page view, otherwise
	 * the placeholder. Other private-use markers map to resource strings, spaces, an arrow, the
	 * placeholder or empty text. Document text gets the visible-space wrapper when formatting is
	 * shown.
	 */
	protected CharSequence getRunText(int charPos, int length)
	{
		boolean isEnd = true;
		CharSequence text;

		if (pageFieldType == 1)
		{
			text = pageCountText;
		}
		else if (pageFieldType == 2)
		{
			text = pageNumberText;
		}
		else
		{
			if (currentRun.specialChars)
			{
				text = _document.getText(charPos, length);
				char firstChar = text.charAt(0);

				if (currentRun.pageRefStart != -1 && firstChar == '\ue004'
						|| currentRun.pageRefEnd != -1 && firstChar == '\ue003')
				{
					if (pageViewMode && view != null)
					{
						if (firstChar != '\ue003')
							isEnd = false;
						int position = isEnd ? currentRun.pageRefEnd : currentRun.pageRefStart;
						text = ((PageView)view).getPageText(position, isEnd);
					}
					else
						text = null;

					if (text == null)
						text = placeholderText;
				}
				else
				{
					switch (firstChar)
					{
						case '\ue000':
							text = showFormatting ? canvas.getDocument().getString(0) : " ";
							break;
						case '\ue001':
							text = showFormatting ? canvas.getDocument().getString(1) : " ";
							break;
						case '\ue002':
							text = showFormatting ? "\u21b2" : " ";
							break;
						case '\ue006':
						case '\ue007':
							text = placeholderText;
							break;
						case '\ue00b':
							text = "";
							break;
						default:
							break;
					}
				}
			}
			else
			{
				text = _document.getText(charPos, length);
			}

			if (showFormatting && text != null)
				text = new VisibleSpaceSequence(text);
		}

		return text;
	}

	/**
	 * Draws whenever the measurer's underline type is nonzero, which applyRunProperties sets from
	 * strikeType.
	 */
	protected void drawUnderline(float runBaselineX, float baseline, float runLength)
	{
		if (canvas.getTextPaintStore().getUnderlineType() != 0)
			canvas.getOutlineStore().drawStrikethroughAt(runLength, runBaselineX, baseline);
	}

	/**
	 * Rectangles are appended clockwise, so disabling the path drops selection and cell rectangles
	 * without changing their callers.
	 */
	protected void addClipRect(BoxRect rect)
	{
		if (pathEnabled)
			pdfPath.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
	}

	public boolean isPageViewMode()
	{
		return pageViewMode;
	}

	/**
	 * Also tells the paragraph reader to ignore limits in page view.
	 */
	public void setPageViewMode(boolean pageViewMode)
	{
		this.pageViewMode = pageViewMode;
		paragraphProps.setIgnoreLimits(pageViewMode);
	}

	/**
	 * Also passes the flag to the image dispatcher, if one exists.
	 */
	public void setShowFormatting(boolean show)
	{
		showFormatting = show;
		if (imageCache != null)
			imageCache.setEnabled(show);
	}

	public void setPathEnabled(boolean pathEnabled)
	{
		this.pathEnabled = pathEnabled;
	}

	public void setDrawBorders(boolean drawBorders)
	{
		this.drawBorders = drawBorders;
	}

	public void setCanvas(DrawingCanvas canvas)
	{
		this.canvas = canvas;
	}

	public int getMaxScrollX()
	{
		return getMaxScroll(scrollItem);
	}

	public int getScrollX()
	{
		return scrollItem == null ? 0 : scrollValues.getOffset(scrollItem);
	}

	/**
	 * After this, canvas, documents and helpers are null, so attach must run again before any
	 * drawing.
	 */
	public void onDestroy()
	{
		clearPropertyCaches();

		canvas = null;
		view = null;
		scrollHelper = null;

		this._document = null;
		this._wordDocument = null;
		this.clipRect = null;
		this.painter = null;
		this.floatBox = null;
		this.positionBox = null;
		this.imageCallback = null;
	}

	/**
	 * Does nothing without a scroll item.
	 */
	public void setScrollX(int scrollX)
	{
		if (scrollItem != null)
			scrollValues.put(scrollItem, Integer.valueOf(scrollX));
	}

	/**
	 * The scroll item is cleared first and set again only when a kind-2 node is found. viewIndex
	 * takes the found index even when the node is of another kind. A failed position search ends
	 * the update, with the item left null.
	 */
	public void updateScrollX(int page, int x, int charStart, int charEnd)
	{
		synchronized (scrollHelper.getBoxMaster())
		{
			scrollItem = null;
			if (scrollHelper.isDetached(charStart, charEnd - charStart - 1))
			{
				int index;
				try
				{
					index = scrollHelper.findPosition(scrollValues, charStart, page, x, unusedRef);
				}
				catch (Exception e)
				{
					if (DebugFlags.debugEnabled)
						e.printStackTrace();

					assert false;
					return;
				}

				if (index <= charEnd)
				{
					LayoutNode node = scrollHelper.getBoxAt(index);
					if (node != null)
					{
						viewIndex = index;
						if (node.getKind() == 2)
							scrollItem = node;
					}
				}
			}
		}
	}

	protected int getFieldWidth(int symbol)
	{
		return getDrawingWidth(_document.getTextModel().getGraphic(symbol));
	}

	/**
	 * When the section element at charPos has length 1 and a character follows, the following
	 * section's property 300 picks the string index. Values 2, 3 and 4 give 3, 4 and 5, and
	 * anything else gives 2. That string is formatted into string 6. Otherwise, the mark is a
	 * pilcrow.
	 */
	protected String getSectionMarkText(int charPos)
	{
		String sectionText;
		if (_document.getElementLength(charPos, ElementPropertiesType.sectionProperties) == 1 && charPos + 1 < _document.getLength())
		{
			int sectionKind = _document.getProperties(charPos + 1, ElementPropertiesType.sectionProperties).getIntProperty(300, 0);
			int si = 2;
			switch (sectionKind)
			{
				case 2:
					si = 3;
					break;
				case 3:
					si = 4;
					break;
				case 4:
					si = 5;
					break;
				default:
					break;
			}

			sectionText = String.format(canvas.getDocument().getString(6), canvas.getDocument().getString(si));
		}
		else
		{
			sectionText = "\u00b6";
		}

		return sectionText;
	}

	/**
	 * Advances the window first if it ends before charPos.
	 */
	protected int getColumnBreakEnd(int charPos)
	{
		int windowEnd = columnBreaks.getWindowEnd();

		if (windowEnd < charPos)
		{
			advanceColumnBreaks(charPos);
			windowEnd = columnBreaks.getWindowEnd();
		}

		return windowEnd;
	}

	/**
	 * Skips windows that end before charPos. Exactly at a window end, it moves one further and
	 * takes that window's field type; otherwise pageFieldType stays 0. Example: window end 40,
	 * charPos 40: advance and read the type.
	 */
	protected void advanceColumnBreaks(int charPos)
	{
		pageFieldType = 0;
		while (charPos > columnBreaks.getWindowEnd())
			columnBreaks.advance();
		if (charPos == columnBreaks.getWindowEnd())
		{
			columnBreaks.advance();
			pageFieldType = columnBreaks.getPageFieldType();
		}
	}

	/**
	 * Needs columnBreaks, which exists only after setPageNumbering(true).
	 */
	protected void initColumnBreaks(int charPos)
	{
		this.columnBreaks.attach(_document, charPos);
		pageFieldType = columnBreaks.getPageFieldType();
	}

	/**
	 * Only in page view. When the first cached value is 1, the extra spacing is the second value
	 * divided by 4096, floored at 0 and scaled twice: 8192 gives 2.0 before scaling. Otherwise it
	 * is reset to 0.
	 */
	protected void applyColumnSpacing(int charPos)
	{
		if (pageViewMode)
		{
			elementCursor.updateSection(charPos);

			if (elementCursor.getFirstCachedValue() == 1)
				canvas.getTextPaintStore().setExtraSpacing((int)canvas.scaleTwice(Math.max(elementCursor.getSecondCachedValue() / 4096.0f, 0.0f)));
			else
				canvas.getTextPaintStore().setExtraSpacing(0);
		}
	}

	/**
	 * Returns the shared buffer when it fits, with earlier contents not cleared. A larger request
	 * gets a fresh array that is not kept.
	 */
	protected final int[] getIntBuffer(int count)
	{
		return count <= intBuffer.length ? intBuffer : new int[count];
	}

	protected final float[] getFloatBuffer(int count)
	{
		return count <= floatBuffer.length ? floatBuffer : new float[count];
	}
}
