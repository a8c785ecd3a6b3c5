package com.fenlerel.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.border.SheetDataAdapter;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.util.IntHolder;
import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.t;

public class TableView extends BaseSheetView implements
    GestureDetector.OnDoubleTapListener,
    GestureDetector.OnGestureListener,
    ShapeController.ShapeSelectionListener,
    ShapeController.ShapeChangeListener,
    ListenerHolder.Listener,
    HSSFWorkbook.a {

    public class FlagPair {
        public boolean first = false;
        public boolean second = false;
    }

    public interface StatusListener {
        /**
         * Called whenever the selection changes.
         * @param cellContents Current cell contents. Can be null.
         * @param cellName Name of the currently selected cell.
         */
        void onSelectionChanged(String cellContents, String cellName);
        
        void onEditModeChanged(boolean activated);
        
        void onNameChanged(String text);
    }
    
    static public interface TextListener {
        public void onNameSelected(String text);
    }

    public interface ViewListener {
    	public void onSheetChanged();
    	public void onRowChanged(int row);
    	public void onColumnResized(int wdth);
    	public void onChartInserted(org.apache.poi.hssf.usermodel.l model);
    	public void onColumnSelected(int row);
		public void onError(Throwable e);
		public void onUpdateEnd();
		public DateFormat getDefaultDateFormat();
		public void onMessage(String msg);
		public void onScrollChanged(int x, int y);
    }

    
    /**
     * Timer runs this on its own background thread, not the UI thread.
     */
    protected class RefreshTask extends TimerTask {

		@Override
		public void run() {
			// notify view
			onScrollTimer();
		}
    	
    }

    protected static class RowMetrics {
        protected int row;
        protected int col;
        protected int x;
        protected int y;
        protected int width;
        protected int rowHeight;
    }
    
    protected static class CellPosition {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean active = false;
    }

    private static Rect tempRect;

    protected ExcelViewer _excelViewer;

    protected Selection _selection;

    protected ViewContext renderer;

    protected CellPainter cellRenderer;
    private SparseArray<TableViewState> stateCache;
    int firstColumnX;
    private int anchorRow2;
    private int anchorCol2;
    private boolean autoFilterEnabled;
    private int headingColumnOffset;

    private CellBounds lastRegion;

    private Rect lastRect;
    private int lastFrozenX;
    private int lastFrozenY;
    
    private ViewListener errorListener;

    private int lastPaddingLeft;
    private int cachedMinHeightPx = 0;


    private boolean pendingFilterShow = false;


	private ViewSnapshot dragState = null;

	public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;

	protected TableViewHost sheetModel = new EmptyTableSheet();
    protected Paint backgroundPaint = null;

    int headingRowHeight = -1;

    float cachedCharWidth = -1;

    int lastRowSel = -1;
    int lastColSel = -1;

    IntHolder scratchPoint = new IntHolder();

    int firstRow = 0;
    int firstCol = 0;

    private int dragDelta = 0;

    private int dragStartCol = -2;

    private int dragEndCol = -2;

    private int headingColumnX = 0;

    private int headingRowY = 0;

    private int editMinRow = -1;

    private int editMinCol = -1;

    private int _originalSize = -1;

    private int headerWidth = 0;

    protected int defaultTextSize = 12;

    private boolean searchFlag = false;
    private boolean findNextFlag = false;

    private boolean replaceFlag = false;

    private boolean replaceAllFlag = false;

    private TextListener selectionListener = null;

	private int activeRow = -1;

	private int activeCol = -1;
    
    protected int activeCellX =0;
    
    protected int activeCellY =0;
    
    protected int activeCellHeight =0;
    
    protected int activeCellWidth=0;
    
    protected boolean headingsVisible=false;

    private boolean drawGrid = true;

    private boolean consumeNextTouch = false;

    private int activeCellColor = 0;

    private boolean bufferedFlag = true;

    protected TouchSelectionHelper cellCache = new TouchSelectionHelper(20);

    private boolean dragMoved = false;

    private long lastEventTime = 0;

    private int filterCol = 0;

    private int anchorRow = -1;
    private int anchorCol = -1;

    protected Rect clipBounds = new Rect();
    private Rect clipRect = new Rect();
    

    protected ShapeController _shapesManager = null;

    public boolean tabLayoutFlag = false;

    private int headingMode = 4;

    private int contextMenuMode = 0;

    private int lastHandleX = -1;

    private int lastHandleY = -1;

    private int lastTouchX = -1;

    private int lastTouchY = -1;

    private boolean pendingPaint = false;

	private PointF focusPoint = new PointF(0, 0);

	private boolean scaleInProgress = false;

	private CellPosition activeCell = null;

	private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private DashPathEffect dashEffect = null;
	
	private int arrowSize = 5;

	private boolean fillDragging = false;

    private boolean firstResizeMove = false;

	private boolean isInSpecialMode = false;

	/**
	 * A no-op default, so listener calls never need a null check.
	 */
	StatusListener listener = new StatusListener() {
        @Override
        public void onSelectionChanged(String cellContents, String cellName) {
        }
        @Override
        public void onEditModeChanged(boolean activated) {
        }
		@Override
		public void onNameChanged(String name) {
		}
    };
    
    private SelectionStore cellEditor = null;

    private RowMetrics cellBounds = new RowMetrics();
    public AutoFillController auxSelection = null;
    
    boolean autoScroll = true;

    protected Rect clipBounds2 = new Rect();
    
    protected int zoomPercent = 75;

	boolean largeZoomToggle = false;
	
	protected int[] rowOffsets = null;
	protected int[] colOffsets = null;

	protected HSSFWorkbook _workBook = null;
    
	protected ListenerHolder gestureHelper = null;
	protected GestureDetector gestureDetector=null;

    int touchSlop = 0;
    protected boolean longPressActive = false;

    private final int[] defaultColors = {-1, 12566463};
    private final int[] highlightColors = {-136501, 16710128};

    public boolean drawShapes = false;

    private long timerStartTime = -1;
    private Timer scrollTimer = null;
    private int scrollTimerX = -1;
    private int scrollTimerY = -1;
    
    public TableView(Context context) {
        super(context);
        VersionCompatibilityUtils.getInstance().setLayerType(this, 1);
        initView(context);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VersionCompatibilityUtils.getInstance().setLayerType(this, 1);
        initView(context);
    }
    
	protected void initGestureDetector(Context context) {
		gestureDetector = new GestureDetector(context,this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	/**
     * Init.
     * 
     * @param context the context of this view
     */
    protected void initView(Context context) {
        initGestureDetector(context);
        if (useListenerHolder()) {
        	gestureHelper = new ListenerHolder();
            gestureHelper.setListener(this);
        }

        rowOffsets=null;
        colOffsets=null;
        
        setDrawingCacheEnabled(true);
        renderer = new ViewContext(context);
        renderer.setZoom(zoomPercent);
        cellCache.updateEdgeSizes(renderer);
        cellCache.setMinWidth(renderer.scaleWithZoom(30, 100));
        cellRenderer = new DefaultPaints(renderer);
        setFocusable(true);
        setBackgroundColor(Color.WHITE);
        _selection = new Selection();
        _workBook = null;
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        // The default size is scaled by display density; with density 2, 12 becomes 24.
        defaultTextSize = (int) (defaultTextSize * metrics.density);

        largeZoomToggle=VersionCompatibilityUtils.isLargeScreen(context);
        
        // set some cached values
        tempRect = new Rect();
        updateHeadingPadding(new CellBounds());
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);
        arrowSize = (int) (renderer.scaleFloat(6.1023f, 80)/2f);
        // Dashes are arrowSize long with gaps twice that; arrowSize 5 gives 5 on, 10 off.
        dashEffect = new DashPathEffect(new float[]{arrowSize,arrowSize*2},0);
    }

    public void setActivity(ExcelViewer activity) {
        _excelViewer = activity;
    }

    /**
     * These flags are guarded by this view's monitor, so their reads and writes stay consistent
     * across threads.
     */
    public synchronized void setSearchFlag(boolean searchFlag) {
        this.searchFlag = searchFlag;
    }

    public synchronized boolean isSearchFlag() {
        return searchFlag;
    }

    public synchronized boolean isFindNextFlag() {
        return findNextFlag;
    }

    public synchronized void setReplaceFlag(boolean replaceFlag) {
        this.replaceFlag = replaceFlag;
    }

    public synchronized boolean isReplaceFlag() {
        return replaceFlag;
    }

    public synchronized boolean isReplaceAllFlag() {
        return replaceAllFlag;
    }

    /**
     * Any pending sort or merge is finished before the sheet is replaced. The listener receives
     * the new sheet index.
     */
    public void setActiveSheet2(int newSheetIndex, HSSFWorkbook wb) {
    	finishSortMerge(false);
        HSSFSheet sheet = wb.getSheetAt(newSheetIndex);
		attachWorkbook(new SheetDataAdapter(_excelViewer, sheet), wb);
		// inform remaining listeners
		if(errorListener!=null) {
			errorListener.onColumnSelected(newSheetIndex);
		}		
    }
    public void loadSheet(int newSheetIndex, HSSFWorkbook wb) {
		HSSFSheet sheet = wb.getSheetAt(newSheetIndex);
		loadWorkbook(new SheetDataAdapter(_excelViewer, sheet), wb);
    }

    /**
     * Swaps the workbook listener: the old workbook is unregistered before the new one is
     * registered, so only the current workbook calls back into this view. Scroll is reset to the
     * origin and cell 0,0 is selected.
     */
    private void loadWorkbook(TableViewHost sm, HSSFWorkbook wb) {
        sheetModel = sm;
        _shapesManager = null;
        if (_workBook != wb) {
            if (_workBook != null) {
                _workBook.a((HSSFWorkbook.a) null);
            }
            _workBook = wb;
            if (_workBook != null) {
            	_workBook.a(this);
            }
        }
        if (sm != null) {
        	_shapesManager = sm.getDialogHost();
			// A failure while attaching shapes leaves the sheet shown without shapes instead of
			// aborting the load.
			try {
				if (_shapesManager != null) {
				    _shapesManager.attach(_excelViewer.shapesContainer, this, _workBook.bSS());
				    _shapesManager.clearSelection();
				    _shapesManager.applyToSheet(_workBook,  getActiveSheetIdx());
				}
			} catch (Throwable t) {
				// shapes that fail to attach are dropped
				_shapesManager = null;
			}
		}
        resetCachedSizes();
        selectCell(0, 0);
        _scrollX = 0;
        _scrollY = 0;
        _fr_scrollX=0;
        _fr_scrollY=0;
        rebuildRowOffsets();
        rebuildColOffsets();
        this.updateFreezeScroll();
    }

    private void attachWorkbook(TableViewHost sm, HSSFWorkbook wb) {
		boolean messageShown = false;
        // Called while sheetModel still refers to the outgoing sheet.
        getTableViewState();
        sheetModel = sm;
        _shapesManager = null;
        if (_workBook != wb) {
            if (_workBook != null) {
                _workBook.a((HSSFWorkbook.a) null);
            }
            _workBook = wb;
            if (_workBook != null) {
            	_workBook.a(this);
            }
        	
            // The cached view states belong to the previous workbook, so they are dropped when the
            // workbook changes.
            if (stateCache != null) {
                stateCache.clear();
            }
        }

        // Unlike loadWorkbook, sm is dereferenced without a null check, and attach failures are
        // not caught here.
        _shapesManager = sm.getDialogHost();
        if (_shapesManager != null) {
        	_shapesManager.setLocked(false);
        	_shapesManager.setChangeListener(this);
            _shapesManager.setSelectionListener(this);
            _shapesManager.attach(_excelViewer.shapesContainer, this, _workBook.bSS());
            _shapesManager.clearSelection();
            _shapesManager.applyToSheet(_workBook,  getActiveSheetIdx());
        }
        
        resetCachedSizes();

		// The saved sheet state is not restored while a function edit is active.
		if (!isFunctionEditActive()) {
			restoreActiveSheetState();
		}
		
        if (_excelViewer != null) {
            _excelViewer.setMessage(null);
            messageShown = _excelViewer.isMessageShown();
        }
        postInvalidate();
        rebuildRowOffsets();
        rebuildColOffsets();

        this.updateFreezeScroll();

        // check if message is being shown
		if (!messageShown ) {
			listener.onSelectionChanged(getSelectedCellText(true), getCurrentCellPosition());
		}
    }
	
	public void reattachShapes() {
        _shapesManager = sheetModel.getDialogHost();
		
		if(_shapesManager!=null) {
        	_shapesManager.setChangeListener(this);
            _shapesManager.setSelectionListener(this);
            _shapesManager.attach(_excelViewer.shapesContainer, this, _workBook.bSS());
		}
	}
	
    /**
     * Returns 0 when no workbook is attached.
     */
    public int getActiveSheetIdx() {
        return _workBook == null  ? 0 : _workBook.getSheetIndex(sheetModel.getSheet());
    }

    public HSSFSheet getActiveSheet() {
        return sheetModel.getSheet();
    }

    /**
     * Only protected sheets get a frozen scroll offset. It places the model's stored scroll row or
     * column at the middle of the area outside the headings. Example: row top 600, view height
     * 800, heading height 40 gives 600 - 380 = 220. A negative result is clamped to 0.
     */
    protected  void updateFreezeScroll() {
    	if (sheetModel != null && sheetModel.isSheetProtected()) {
	    	int sX = _scrollX, sY = _scrollY;
	        Rect region = new Rect(sX, sY, sX + getWidth(), sY + getHeight());

	        int maxRow = bottomRowOfRect(region);
	        int headHeight=getHeadingRowHeightInPixels();
	        int headingColumnWidth = computeHeadingWidth(maxRow);
	        
	        int row = sheetModel.getScrollY();
	        int col = sheetModel.getScrollX();
	        int width = getWidth();
	        int height = getHeight();

            _fr_scrollX = 0;
            _fr_scrollY = 0;

        	if (row > 0) {
                _fr_scrollY = getRowTop(row) - (height - headHeight) / 2;
                if (_fr_scrollY < 0)
                    _fr_scrollY = 0;
            }

            if (col > 0 ) {
                _fr_scrollX = this.getColumnLeft(col) - (width - headingColumnWidth) / 2;
                if (_fr_scrollX < 0)
                    _fr_scrollX = 0;
            }
    	}
    }
    
    /**
     * Rows 0 through getLastVisibleRow get an entry. Any exception leaves rowOffsets null, and the
     * pixel lookups then cannot run until a rebuild succeeds.
     */
    protected  void rebuildRowOffsets() {
    	try {
	    	int end = 0;
	    	
	    	refreshShapes2();
	    	if (drawShapes && _excelViewer!=null && _excelViewer.pageCache!=null) {
	    		_excelViewer.pageCache.clearColumnPages();
	    	}
	    	
	    	rowOffsets = null;
	        if (sheetModel != null) {
	        	 
	        	final int last = sheetModel.getLastVisibleRow()+1;

	        	if (last > 0) {
	        		rowOffsets = new int[last];
	        		for (int i = 0; i < last; i++) {
	        			rowOffsets[i] = end;
		        		final int h = getRowHeightInPixels(i);
	        			if (h>0) end += (h + 1);
	        		}
	        	}
	        }
    	} catch(Throwable t) {
    		rowOffsets = null;
    	}
     }
    
    protected   void rebuildColOffsets() {
    	
    	try {
	    	int end = 0;
	    	refreshShapes2();
	    	if (drawShapes && _excelViewer!=null && _excelViewer.pageCache!=null) {
	    		_excelViewer.pageCache.clearRowPages();
	    	}
	    	
	    	colOffsets = null;
	        if (sheetModel != null) {
	        	 
	        	// The table length is the larger of these two bounds. Columns beyond it are found
	        	// by extrapolating with the default width.
	        	int last = sheetModel.getFirstVisibleRow()+1;
	        	int aftrLast = sheetModel.getFirstVisibleColumn() + 2;
	        	if (aftrLast > last) last = aftrLast;
	
	        	if (last > 0) {
	        		colOffsets = new int[last];
	        		for (int i = 0; i < last; i++) {
		        		colOffsets[i] =  end;
		        		final int w = getColumnWidthInPixels(i);
		        		if (w>0) end += (w + 1);
	        		}
	        	}
	        }
    	} catch(Throwable t) {
    		colOffsets = null;
    	}
     }
    
    /**
     * Adds change to every offset after row, so the top of every later row moves by the resized
     * amount. Example: row 3 grows by 10, and entries 4 onward grow by 10. If the table size no
     * longer matches the model, a full rebuild is done instead.
     */
    protected  void shiftRowOffsets(int row, int change) {
    	// shift the below stuff
        if(rowOffsets!=null) {
        	int last = sheetModel.getLastVisibleRow();
        	if (last<=0) last = 0;
        	if(last!=rowOffsets.length) {
        		rebuildRowOffsets(); 
        	} else {
	            for(int i = (row+1);i<last;i++)
	            {
	                rowOffsets[i]+=change;
	            }
        	}
        }
    }
    
    protected  void shiftColOffsets(int col, int change) {
    	// shift the below stuff
        if(colOffsets!=null) {
        	int last = sheetModel.getFirstVisibleRow() + 1;
        	int aftrLast = sheetModel.getFirstVisibleColumn() + 2;
        	if (aftrLast > last) last = aftrLast;
        	if (last<=0) last = 0;	
        	if (last!=colOffsets.length) {
        		rebuildColOffsets(); 
	    	} else {
	            for(int i = (col+1);i<last;i++)
	            {
	                colOffsets[i]+=change;
	            }
        	}
        }    	
    }
    
    /**
     * Requires rowOffsets to be built and non-empty. Each entry is the top pixel of a row, and
     * each visible row adds its height plus one grid-line pixel. Hidden rows add nothing, so they
     * repeat the next row's offset: heights 20, 0, 15 give offsets 0, 21, 21, 37.
     */
    protected  int rowAtPixel(int pixel) {
        int start = 0;
        
        int min = 0;
        int max = rowOffsets.length-1;
        
        int mid = rowOffsets[max];
        // For a pixel below the table, the code jumps ahead assuming default-height rows and then
        // walks real heights. Example: last offset 1000 at row 49, default height 20, pixel 1110:
        // i = 5, p0 = 1105, row = 54. One step adds row 54's height, row becomes 55, and row 54 is
        // returned.
        if (mid < pixel) {
        	int h = getDefaultRowHeightInPixels();
        	int i = (pixel - mid)/(h+1);
        	int p0 = mid + (h+1)*i;
        	int row = max + i;
        	for (;p0 < pixel; row++) {
        		int h2 = getRowHeightInPixels(row);
        		if (h2 > 0) p0 += (h2 + 1);
        	}
        	return row - 1;
        }
        
        while(true)
        {
            mid = (max+min)>>1;
            start = rowOffsets[mid];
            if (start == pixel) {
                min = mid;
                break;
            }

            if(start>pixel)
            {
                max = mid;
            }
            else
            {
                min = mid;
            }
            if ((max-min) < 2) {
                if (rowOffsets[max] <= pixel) min = max;
                start = rowOffsets[min];
                break;
            }
            if(min>=max)
            {
                min = mid;
                break;
            }
        }
        
        // skip hidden rows that share the same offset
        while (++min<rowOffsets.length && rowOffsets[min] == start);
        // Hidden rows come before the visible row that shares their offset, so the last index with
        // that offset is the one returned. With offsets 0, 21, 21, 37, pixel 25 lands on index 1
        // and row 2 is returned.
        return min-1;
    }

    /**
     * Same search as rowAtPixel, but it also writes the top pixel of the returned row into topOut
     * when topOut is not null.
     */
    protected int rowIndexAt(int pixel, IntHolder topOut)
    {
        int start = 0;
        
        int min = 0;
        int max = rowOffsets.length-1;
        
        int mid = rowOffsets[max];
        if (mid < pixel) {
        	int h = getDefaultRowHeightInPixels();
        	int i = (pixel - mid)/(h+1);
        	start = mid + (h+1)*i;
        	int row = max + i;
        	int prevY = start;
        	for (;start < pixel; row++) {
        		int h2 = getRowHeightInPixels(row);
        		prevY = start;
        		if (h2 > 0) start += (h2 + 1);
        	}
        	
        	// prevY holds the offset before the last step, which is the top of the returned row.
        	if (topOut != null) {
        		topOut._value = prevY;
        	}
        	
        	return row - 1;
        }
        
        while(true)
        {
            mid = (max+min)>>1;
            start = rowOffsets[mid];
            if (start == pixel) {
                min = mid;
                break;
            }

            if(start>pixel)
            {
                max = mid;
            }
            else
            {
                min = mid;
            }
            if ((max-min) < 2) {
            	if (rowOffsets[max] > pixel) {
            		start = rowOffsets[min];
            	} else {
            		start = rowOffsets[max];
            		min = max;
            	}
                break;
            }
            if(min>=max)
            {
                min = mid;
                break;
            }
        }
        
        if (topOut != null) {
        	topOut._value = start;
        }
        
        while (++min<rowOffsets.length && rowOffsets[min] == start);
        return min-1;
    }
    
    protected  int colAtPixel(int pixel) {
        int min = 0;
        int max = colOffsets.length-1;
        
        int mid = colOffsets[max];
        if (mid < pixel) {
        	int w = getDefaultColWidthInPixels();
        	int i = (pixel - mid)/(w+1);
        	int p0 = mid + (w+1)*i;
        	int col = max + i;
        	for (;p0 < pixel; col++) {
        		int w2 = getColumnWidthInPixels(col);
        		if (w2 > 0) p0 += (w2 + 1); 
        	}
        	
        	// Clamped so that a pixel past the table never yields a negative column.
        	return col > 0 ? col - 1 : 0;
        }
        int start = 0;
        while(true)
        {
            mid = (max+min)>>1;
            start = colOffsets[mid];
            if (start == pixel) {
                min = mid;
                break;
            }

            if(start>pixel)
            {
                max = mid;
            }
            else
            {
                min = mid;
            }
            if ((max-min) < 2) {
                if (colOffsets[max] <= pixel) min = max;
                break;
            }
            if(min>=max)
            {
                min = mid;
                break;
            } 
         }
        
        start = colOffsets[min];

        while (++min<colOffsets.length && colOffsets[min] == start);
        return min-1;
    }

    /**
     * Column version of rowIndexAt: it writes the left pixel of the returned column into leftOut
     * when leftOut is not null.
     */
    protected  int colIndexAt(int pixel, IntHolder leftOut) {
        int min = 0;
        int max = colOffsets.length-1;
        
        int start = 0;

        int mid = colOffsets[max];
        if (mid < pixel) {
        	int w = getDefaultColWidthInPixels();
        	int i = (pixel - mid)/(w+1);
        	start = mid + (w+1)*i;
        	int col = max + i;
        	int prevX = start;
        	for (;start < pixel; col++) {
        		int w2 = getColumnWidthInPixels(col);
        		prevX = start;
        		if (w2 > 0) { 
        			start += (w2 + 1);
        		}
        	}
        	
        	if (leftOut != null) {
            	leftOut._value = prevX;
            }
        	
        	return col > 0 ? col - 1 : 0;
        }
        
        while(true)
        {
            mid = (max+min)>>1;
            start = colOffsets[mid];
            if (start == pixel) {
                min = mid;
                break;
            }

            if(start>pixel)
            {
                max = mid;
            }
            else
            {
                min = mid;
            }
            if ((max-min) < 2) {
            	if (colOffsets[max] > pixel) {
            		start = colOffsets[min];
            	} else {
            		start = colOffsets[max];
            		min = max;
            	}
                break;
            }
            if(min>=max)
            {
                min = mid;
                break;
            }
        }
        
        if (leftOut != null) {
        	leftOut._value = start;
        }
        
        while (++min<colOffsets.length && colOffsets[min] == start);
        return min-1;
    }

    public  HSSFCell getActiveCell() {
        final HSSFCell cellAt = sheetModel.getCellAt(_selection.top, _selection.left);
		return cellAt;
    }

    public  int getActiveCellColumn() {
        return _selection.left;
    }
    
    /**
     * Notifies only when the active cell exists and has a name.
     */
    public void notifyActiveCellText() { 
		HSSFCell c = sheetModel.getCellAt(_selection.top, _selection.left); 
		if (c != null) {
			t cn = c.bOU();
			if (cn != null && cn.bSr()!=null) {
				listener.onNameChanged(cn.bSr().toString());
			}
		}
    }
    
    /**
     * Set a management listener to be notified when selection changes are detected
     * and when functional edit state changes.
     */
    public void setCellManagementListener(StatusListener cellManagementListener) {
        // The new listener is dereferenced immediately, so it must not be null. It receives the
        // current selection right away.
        listener = cellManagementListener;
        listener.onSelectionChanged(getSelectedCellText(true), getCurrentCellPosition());
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	// The drawn region combines the user scroll with the frozen-scroll offset, in sheet
    	// coordinates.
    	int sX = _scrollX + _fr_scrollX, sY = _scrollY + _fr_scrollY;
        Rect region = new Rect(sX , sY, sX + getWidth(), sY + getHeight());
        Rect r = new Rect();
        // The canvas clip is in view coordinates, so it is shifted into sheet coordinates before
        // intersecting. If there is no overlap, nothing is drawn.
        if(canvas.getClipBounds(r)) {
        	r.offset(sX, sY);
        	if(!region.intersect(r)) return;
        }

        int top = topRowOfRect(region);
        int bottom = bottomRowOfRect(region);
        int left = leftColumnOfRect(region);
        int right = rightColumnOfRect(region);

        CellBounds cb = new CellBounds(top, bottom, left, right);
        updateHeadingPadding(cb);
        
        Paint p = new Paint();
        cellRenderer.setBackgroundPaint(p);
        
		// Shifted back to view coordinates for clipping and for the background fill.
		region.offset(-sX, -sY);
        clipBounds2.set(region);

		canvas.clipRect(region);
        if(sheetModel != null) {
        	sheetModel.resetZoom();
        }

        canvas.drawRect(region, p);

        int prevX = this.activeCellX, prevY = this.activeCellY;
        // Sentinel values. The drawing passes overwrite them when they lay out the active cell, so
        // they stay negative if that cell is off screen.
        this.activeCellX = -10000;
        this.activeCellY = -10000;

        this.activeCellHeight = -1;
        this.activeCellWidth=-1;

        headingsVisible=false;

        // Order matters: each pass paints over the earlier ones, so headings, shapes, and pane
        // lines end up on top of the cells and selection.
        drawCells(canvas, p, cb);
        drawRows(canvas, p, cb);
        drawRowsWithFilter(canvas, p, cb);
        if(dragState!=null) {
	        drawSameSheetSelection(canvas, p, cb);
	        drawOtherViewSelection(canvas, p, cb);
        } else {
        	drawSelection(canvas, p, cb);
        }
        drawSelectionFrame(canvas, p, cb);
        drawFilterButtons(canvas, p, cb);
        drawHeadings(canvas, p, cb);
        drawShapes(canvas, p, cb);
        drawSplitLines(canvas, cb);
        drawFrozenPaneLines(canvas, p, cb);
        if(drawShapes) {
        	drawDashedGridLines(canvas, p, cb);
        }
        if (dragState != null) {
            drawDragOverlay(canvas);
        }

        lastRegion = cb ;
        lastRect = region;

        // The viewer is notified only when the active cell is on screen and its position moved
        // since the last frame.
        if (activeCellX >= 0 && activeCellY >= 0 && (prevX != activeCellX || prevY != activeCellY)) {
        	if(_excelViewer!=null) {
        		_excelViewer.onActiveCellChanged();
        	}
        }
        
        // These actions run once, after a full frame is painted. The flag is cleared before the
        // call so that a redraw triggered by it does not repeat the action.
        if (pendingFilterShow) {
        	pendingFilterShow = false;
        	_excelViewer.showFilter();
        } 
        
		if (pendingPaint) {
			pendingPaint = false;
			_excelViewer.onPendingPaint();
		}
    }

}
