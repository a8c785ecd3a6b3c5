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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewParent;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.at;
import android.graphics.Region;
import android.view.KeyEvent;
import com.fenlerel.KeyCodes;
import com.fenlerel.office.excel.ExcelConfig;
import com.fenlerel.office.excel.shapes.ShapesManager;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.ao;
import android.graphics.Typeface;
import android.text.TextPaint;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.shapes.ShapeChangeListener;
import com.fenlerel.office.excel.shapes.ShapeSelectionListener;
import java.text.Format;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ab;
import android.app.ProgressDialog;
import com.fenlerel.office.util.ArrayUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.fenlerel.office.excel.clipboard.ExcelClipboard;
import com.fenlerel.office.excel.commands.SaveViewStateCommand;
import com.fenlerel.office.excel.commands.SetColumnFilterCommand;
import com.fenlerel.office.excel.commands.SetFilterCommand;
import com.fenlerel.office.excel.commands.SortCommand;
import com.fenlerel.office.exceptions.ExceptionReporter;
import java.util.ArrayList;
import org.apache.poi.hssf.usermodel.am;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.fenlerel.android.ads.AdContainer;
import com.fenlerel.office.excel.commands.DeleteChartShapeCommand;
import com.fenlerel.office.excel.commands.DeleteImageCommand;
import com.fenlerel.office.excel.commands.ResetImageCommand;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.ui.CellText;
import android.widget.Toast;
import com.fenlerel.office.excel.commands.AddConditionalFormattingZoneWithRuleCommand;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import android.view.VelocityTracker;
import com.fenlerel.office.excel.commands.ClearConditionalFormattingCommand;
import com.fenlerel.office.excel.commands.RemoveConditionalFormattingZoneCommand;
import android.os.Bundle;
import android.view.ViewConfiguration;
import com.fenlerel.office.excel.commands.AddNameCommand;
import com.fenlerel.office.excel.commands.EditNameCommand;
import com.fenlerel.office.excel.commands.RemoveNameCommand;
import com.fenlerel.office.excel.commands.StateCommand;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class TableView extends BaseSheetView implements
    GestureDetector.OnDoubleTapListener,
    GestureDetector.OnGestureListener,
    ShapeController.ShapeSelectionListener,
    ShapeController.ShapeChangeListener,
    ListenerHolder.Listener,
    HSSFWorkbook.a, at.a, ShapesManager.ShapeSelectionListener, ShapesManager.ShapeChangeListener, ShapeSelectionListener, ShapeChangeListener, ListenerHolder.ScaleListener {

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

    public class DirtyFlags {
        public boolean dirtyRows = false;
        public boolean colsDirty = false;
    }

    /**
     * -2 means no resize is pending. The release handler commits a resize for any value of -1 or
     * more, so -2 is the only "off" value.
     */
    private int resizeColumn = -2;

    private int resizeRow = -2;

    private int touchStartX = 0;

    private int touchStartY = 0;

    private int downSelectionCol = -1;

    private int downSelectionRow = -1;

    // 0 idle, 1 row resize, 2 column resize, 3 selection handle drag, 4 moved without resizing
    private int touchMode = 0;

    private boolean tapCandidate = true;

    private boolean selectionMode;

    protected TouchSelectionHelper selectionHandles = new TouchSelectionHelper(20);

    private int filterColLeft = -1;

    private int filterColWidth = -1;

    private boolean headingTouched = false;

    private long lastTapTime = -1;

    public void drawGrid(Canvas canvas)
    {
        // Scroll offset is the sum of normal and frozen scrolling. The clip bounds are shifted
        // into sheet coordinates before the overlap test, and nothing is drawn when they do not
        // overlap.
        int scrollX = this._scrollX + this._fr_scrollX;
        int scrollY = this._scrollY + this._fr_scrollY;
        Rect drawRectLoc = new Rect(scrollX, scrollY, this.getWidth() + scrollX, this.getHeight() + scrollY);
        Rect clipBounds = new Rect();
        if (canvas.getClipBounds(clipBounds))
        {
            clipBounds.offset(scrollX, scrollY);
            if (!drawRectLoc.intersect(clipBounds))
            {
                return;
            }
        }

        int topRow = this.topRowOfRect(drawRectLoc);
        int bottomRow = this.bottomRowOfRect(drawRectLoc);
        int left = this.leftColumnOfRect(drawRectLoc);
        int right = this.rightColumnOfRect(drawRectLoc);
        CellBounds bounds = new CellBounds(topRow, bottomRow, left, right);
        this.updateHeadingPadding(bounds);
        Paint paint = new Paint();
        this.cellRenderer.setBackgroundPaint(paint);
        // The lookups above used sheet coordinates. Drawing uses view coordinates again.
        drawRectLoc.offset(-scrollX, -scrollY);
        this.clipBounds2.set(drawRectLoc);
        canvas.clipRect(drawRectLoc);
        if (this.sheetModel != null) this.sheetModel.resetZoom();
        canvas.drawRect(drawRectLoc, paint);

        // Reset to sentinels before drawing. If no pass records a position, the values stay
        // negative and no active-cell change is reported.
        int oldActiveCellX = this.activeCellX;
        int oldActiveCellY = this.activeCellY;
        this.activeCellX = -10000;
        this.activeCellY = -10000;
        this.activeCellHeight = -1;
        this.activeCellWidth = -1;

        // Later passes paint over earlier ones, so headings, shapes and frozen-pane lines end up
        // above the cells.
        this.drawGridLines(canvas, paint, bounds);
        this.drawRows(canvas, paint, bounds);
        this.drawRowsWithFilter(canvas, paint, bounds);
        this.drawSelectionFrame(canvas, paint, bounds);
        this.drawFilterButtons(canvas, paint, bounds);
        this.drawHeadings(canvas, paint, bounds);

        // The shape manager stays locked only while shapes draw. Unlocking and both cache clears
        // run on success and on any Throwable, and a shape failure does not stop the frozen-pane
        // lines or the notifications below.
        if (this._shapesManager != null) {
            this._shapesManager.setLocked(true);
            try {
                this.drawShapes(canvas, paint, bounds);
                this._shapesManager.setLocked(false);
                this._shapesManager.clearCache();
                this._shapesManager.clearAllCaches();
            } catch (Throwable e) {
                this._shapesManager.setLocked(false);
                this._shapesManager.clearCache();
                this._shapesManager.clearAllCaches();
            }
        }

        this.drawFrozenPaneLines(canvas, paint, bounds);
        if (this.activeCellX >= 0 && this.activeCellY >= 0 && (oldActiveCellX != this.activeCellX || oldActiveCellY != this.activeCellY) && this._excelViewer != null) {
            this._excelViewer.onActiveCellChanged();
        }

        // Cleared before showing, so one tap opens the menu at most once.
        if (this.pendingFilterShow) {
            this.pendingFilterShow = false;
            this._excelViewer.showAutoFilterMenu();
        }

    }

    private void updateHeadingPadding(CellBounds bounds) {
        // Adds a 3 px margin. Padding is reset only when the width changes, so an unchanged
        // heading does not request layout on every draw.
        int paddingLeft = this.computeHeadingWidth(bounds.topEdge) + 3;
        if (this.lastPaddingLeft != paddingLeft) {
            this.setPadding(paddingLeft, this.getHeadingRowHeightInPixels() + 3, 1, 1);
            this.lastPaddingLeft = paddingLeft;
        }

    }

    /**
     * Applies only while a cell editor exists. The selection's sheet is cleared, then set to the
     * current sheet only when the active cell belongs to another sheet.
     */
    private void refreshSelection(Selection sel) {
        if (this.cellEditor != null) {
            int currentSheet = this.getActiveSheetIdx();
            sel.setSheet(-1, null);
            if (this.activeCell != null && this.activeCell._sheetIndex != currentSheet) {
                sel.setSheet(currentSheet, this._workBook.jj(currentSheet));
            }

            this.cellEditor.saveCurrentSelection();
        }

    }

    protected void selectCell(int row, int col) {
        if (this.auxSelection != null) {
            this.finishSortMerge(false);
        }

        // In selection mode the range grows from the saved anchor and editing always ends.
        // Otherwise editing ends only when no cell editor is open, and the tapped cell becomes the
        // new anchor.
        if (this.selectionMode) {
            this.endEditing();
            this.selectRange(this.anchorRow, this.anchorCol, row, col, row, col);
        } else {
            if (this.cellEditor == null) {
                this.endEditing();
            }

            Selection targetSelection = this.getActiveTouchSelection();
            targetSelection.select(row, col);
            this.anchorRow = row;
            this.anchorCol = col;
            // -1 for row or column comes from heading taps and skips the range lookup. A cell with
            // a non-null bOC() range selects the whole range, with the tapped cell still active.
            if (row != -1 && col != -1) {
                org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(row, col);
                if (cell == null) {
                    this.refreshSelection(targetSelection);
                    this.notifySelectionRangeChanged();
                    return;
                }

                org.apache.poi.hssf.b.b range = cell.bOC();
                if (range == null) {
                    this.refreshSelection(targetSelection);
                    this.notifySelectionRangeChanged();
                    return;
                }

                int minRow = range.bDa();
                int minCol = range.bCd();
                int maxRow = range.bDb();
                int maxCol = range.bCe();
                targetSelection.setRange(minRow, minCol, maxRow, maxCol, row, col);
                targetSelection.selRow = row;
                targetSelection.selCol = col;
            }

            this.refreshSelection(targetSelection);
            this.notifySelectionRangeChanged();
        }
    }

    /**
     * The first two arguments and the middle two are opposite corners in any order. For example,
     * (5,2) and (3,4) become rows 3..5 and columns 2..4.
     */
    protected void selectRange(int anchor2Row, int anchor2Col, int anchorRow, int anchorCol, int selectorRow, int selectorCol) {
        int maxRow;
        int minRow;
        if (anchor2Row > anchorRow) {
            maxRow = anchor2Row;
            minRow = anchorRow;
        } else {
            maxRow = anchorRow;
            minRow = anchor2Row;
        }

        int maxCol;
        int minCol;
        if (anchor2Col > anchorCol) {
            maxCol = anchor2Col;
            minCol = anchorCol;
        } else {
            maxCol = anchorCol;
            minCol = anchor2Col;
        }

        Selection selection = this.getActiveTouchSelection();
        selection.setRange(minRow, minCol, maxRow, maxCol, selectorRow, selectorCol);
        // Whole-row or whole-column bounds (MAX_VALUE or -1) skip the scan. Bounds are fixed
        // before the loop, so extend() does not widen the cells visited.
        if (maxRow < Integer.MAX_VALUE && maxCol < Integer.MAX_VALUE && minRow != -1 && minCol != -1) {
            for(int r = minRow; r <= maxRow; ++r) {
                for(int c = minCol; c <= maxCol; ++c) {
                    org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(r, c);
                    if (cell != null) {
                        org.apache.poi.hssf.b.b sRef = cell.bOC();
                        if (sRef != null) {
                            selection.extend(sRef.bDa(), sRef.bCd(), sRef.bDb(), sRef.bCe());
                        }
                    }
                }
            }
        }

        this.refreshSelection(selection);
        this.notifySelectionRangeChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (this.selectionMode) {
            // Range selection grows from the current selection's top-left cell.
            this.anchorRow = this._selection.top;
            this.anchorCol = this._selection.left;
        }

    }

    public void selectAll() {
        this._selection.selectAll();
        this.postInvalidate();
    }

    private void updateHandleEnabled() {
        // Handles are always enabled without a cell editor. With one, they are enabled only while
        // it has a current selection.
        if (this.cellEditor == null) {
            this.selectionHandles.setEnabled(true);
        } else {
            boolean hasSelection = this.cellEditor.hasCurrentSelection();
            this.selectionHandles.setEnabled(hasSelection);
        }
    }

    /**
     * Priority: auxiliary selection target first, then the cell editor's current selection, then
     * the sheet selection.
     */
    public Selection getActiveTouchSelection() {
        return this.auxSelection != null ? this.auxSelection.targetSelection : (this.cellEditor == null ? this._selection : this.cellEditor.getCurrentSelection());
    }

    /**
     * The left heading band below the heading row selects a row to resize. The top heading row
     * outside the left band selects a column. The corner where both meet selects nothing. Both
     * coordinates are shifted by the last heading size before lookup.
     */
    private void checkResizeHandle(int x, int y, int rowHeight, int headerWidth) {
        if (x >= 0 && x <= headerWidth) {
            if (y > rowHeight) {
                this.setRowToResizeByYScrollAware(y - this.getLastHeadingRowHeight());
            }
        } else if (y >= 0 && y <= rowHeight) {
            this.setColumnToResizeByXScrollAware(x - this.getLastHeadingColumnWidth());
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.updateTouchMode(event);
        boolean handled;
        // While dragState is set, every event goes to handleTouchEvent and none of the logic below
        // runs.
        if (this.dragState != null) {
            handled = this.handleTouchEvent(event);
        } else {
            // Shapes see every event first unless the rest of the gesture is being swallowed. Any
            // event they do not take clears the shape selection.
            if (this._shapesManager != null && !this.consumeNextTouch) {
                this.getDrawingRect(this.clipRect);
                int topMargin = this.getHeadingRowHeightInPixels();
                int startX = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                int startY = topMargin + 1 - this._scrollY - this._fr_scrollY;
                // headingMode 3 undoes horizontal scrolling of the shape origin, 2 undoes
                // vertical, 1 undoes both, and other values (default 4) leave it. For example,
                // firstColumnX 40 and scrollX 100 give startX -59, or 41 in mode 3.
                if (this.headingMode == 3) {
                    startX += this._scrollX;
                } else if (this.headingMode == 2) {
                    startY += this._scrollY;
                } else if (this.headingMode == 1) {
                    startX += this._scrollX;
                    startY += this._scrollY;
                }

                if (this._shapesManager.onTouchEvent(this, this.clipRect, event, startX, startY)) {
                    return true;
                }

                boolean wasActive = this._shapesManager.getActiveShape() != null;
                this._shapesManager.clearSelection();
                if (this._excelViewer != null) {
                    this._excelViewer.onShapeSelectionCleared();
                }

                if (wasActive) {
                    this.invalidate();
                }
            }

            // Pointer-up (6) is not consumed here even when the helper handles it. It falls
            // through so the remaining pointer becomes the new touch start.
            if (this.gestureHelper != null && this.gestureHelper.processTouchEvent(event) && (event.getAction() & 255) != 6) {
                return true;
            }

            if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
                return true;
            }

            float x = 0.0F;
            float y = 0.0F;
            boolean processed = false;
            int action = event.getAction() & 255;
            y = event.getY();
            x = event.getX();

            switch(action) {
                case 0:
                    this.lastTapTime = -1L;
                    this.headingTouched = false;
                    this.scaleInProgress = false;
                    ViewParent parent = this.getParent();
                    if (parent != null) {
                        // Keeps parent scroll containers from taking over the gesture once a
                        // finger is down on the sheet.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    this.lastTouchX = (int)x;
                    this.lastTouchY = (int)y;
                    this.isInSpecialMode = false;
                    if (this._excelViewer != null) {
                        this.isInSpecialMode = this._excelViewer.isInSpecialMode();
                    }

                    this.updateHandleEnabled();
                    this.consumeNextTouch = false;
                    this.touchMode = 0;
                    this.touchStartX = (int)x;
                    this.touchStartY = (int)y;
                    this.resizeRow = -2;
                    this.resizeColumn = -2;
                    int rowHeight = this.getHeadingRowHeightInPixels();
                    int scrollX = this._scrollX + this._fr_scrollX;
                    int scrollY = this._scrollY + this._fr_scrollY;
                    tempRect.set(scrollX, scrollY, this.getWidth() + scrollX, this.getHeight() + scrollY);
                    int columnWidth = this.computeHeadingWidth(this.bottomRowOfRect(tempRect));
                    if (this.touchStartX >= 0 && this.touchStartX <= columnWidth) {
                        if (this.touchStartY > rowHeight) {
                            this.setRowToResizeByYScrollAware(this.touchStartY - this.getLastHeadingRowHeight());
                            this.headingTouched = true;
                        }
                    } else if (this.touchStartY >= 0 && this.touchStartY <= rowHeight) {
                        this.setColumnToResizeByXScrollAware(this.touchStartX - this.getLastHeadingColumnWidth());
                        this.headingTouched = true;
                    }

                    this.dragMoved = false;
                    Selection activeSelection = this.getActiveTouchSelection();
                    if (this.resizeRow < 0 && this.resizeColumn < 0) {
                        if (this.selectionHandles.beginTouchDrag((int)x, (int)y, this)) {
                            this.lastEventTime = SystemClock.uptimeMillis();
                            this.longPressActive = true;
                            this.touchMode = 3;
                            this.anchorRow = activeSelection.top;
                            this.anchorCol = activeSelection.left;
                            this.postInvalidate();
                        }
                    } else if (this.headingTouched) {
                        this.lastTapTime = SystemClock.uptimeMillis();
                        this.startScrollTimer();
                    }

                    // The resize targets found above only decide headingTouched. They are cleared
                    // here, so a resize is armed only by a move past the touch slop, never by the
                    // down event alone.
                    this.resizeRow = -2;
                    this.resizeColumn = -2;
                    this.tapCandidate = true;
                    // Remembers a single-cell selection at touch-down, so the release can tell a
                    // second tap on the same cell. -1 means the selection was not a single cell.
                    if (activeSelection.isSingleCell()) {
                        this.downSelectionCol = activeSelection.left;
                        this.downSelectionRow = activeSelection.top;
                    } else {
                        this.downSelectionCol = -1;
                        this.downSelectionRow = -1;
                    }

                    this.requestFocus();
                    break;
                case 1:
                    this.cancelScrollTimer();
                    this.lastTouchX = (int)x;
                    this.lastTouchY = (int)y;
                    if (this.touchMode == 3) {
                        boolean dragStarted = true;
                        if (!this.dragMoved) {
                            float dx = Math.abs(x - (float)this.touchStartX);
                            float dy = Math.abs(y - (float)this.touchStartY);
                            // Compares squared distances, so no square root is needed. With the
                            // default slop of 12 the limit is 144: a release 8 px across and 8 px
                            // down (128) still counts as a tap on the handle.
                            if (dx * dx + dy * dy < (float)(this.touchSlop * this.touchSlop)) {
                                dragStarted = false;
                            } else {
                                this.dragMoved = true;
                            }
                        }

                        this.selectionHandles.endDrag((int)x, (int)y, this, dragStarted);
                    }

                    this.longPressActive = false;
                    this.pendingFilterShow = false;
                    if (this.consumeNextTouch) {
                        this.consumeNextTouch = false;
                        processed = true;
                        break;
                    }

                    // Tap handling runs only when no pinch happened and the finger either never
                    // left idle mode or touched a handle without dragging. Mode 4 (moved without
                    // resizing) is never a tap.
                    if (!this.scaleInProgress && (this.touchMode == 0 || this.touchMode == 3 && !this.dragMoved)) {
                        int headerWidthPx = this.getLastHeadingColumnWidth();
                        int col = this.getColumnAtScreenX((int)(x - (float)headerWidthPx));
                        int headingHeight = this.getLastHeadingRowHeight();
                        int row = this.getRowAtScreenY((int)(y - (float)headingHeight));
                        // A handle touched and released within 190 ms without moving is handled as
                        // a plain tap on the cell.
                        boolean quickTap = this.touchMode == 3 && SystemClock.uptimeMillis() - this.lastEventTime < 190L;
                        if (this.touchMode == 0 || quickTap) {
                            if (this._shapesManager != null) {
                                this.getDrawingRect(this.clipRect);
                                int topMargin = this.getHeadingRowHeightInPixels();
                                int startX = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                                int startY = topMargin + 1 - this._scrollY - this._fr_scrollY;
                                if (this.headingMode == 3) {
                                    startX += this._scrollX;
                                } else if (this.headingMode == 2) {
                                    startY += this._scrollY;
                                } else if (this.headingMode == 1) {
                                    startX += this._scrollX;
                                    startY += this._scrollY;
                                }

                                // A tap that hits a shape ends tap handling. Cell selection and
                                // the filter check are skipped.
                                if (this._shapesManager.handleTap(this, this.clipRect, event, startX, startY)) {
                                    processed = true;
                                    if (this._excelViewer != null) {
                                        this._excelViewer.onShapeTapped();
                                    }

                                    this.postInvalidate();
                                    break;
                                }

                                this.postInvalidate();
                            }

                            boolean showActions = false;
                            // The handle menu opens only outside special mode, with no cell editor
                            // or auxiliary selection, when it is not already showing, and only for
                            // taps inside a handle's area.
                            if (!this.isInSpecialMode && this._excelViewer != null && !this._excelViewer.isHandleMenuShowing() && this.selectionHandles != null && this.cellEditor == null && this.auxSelection == null && this.selectionHandles.isPointInHandleArea((int)x, (int)y)) {
                                this._excelViewer.showHandleMenu();
                                showActions = true;
                            }

                            if (!showActions) {
                                // The top-left square, sized by the heading row height in both
                                // directions, selects everything. The rest of the heading row
                                // selects a column, and the left band of that same width selects a
                                // row.
                                if (y >= 0.0F && y <= (float)this.getHeadingRowHeightInPixels()) {
                                    if (x >= 0.0F && x <= (float)this.getHeadingRowHeightInPixels()) {
                                        this.selectCell(-1, -1);
                                    } else {
                                        this.selectCell(-1, col);
                                    }

                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged("", this.getCurrentCellPosition());
                                    }
                                } else if (x >= 0.0F && x <= (float)this.getHeadingRowHeightInPixels()) {
                                    this.selectCell(row, -1);
                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged("", this.getCurrentCellPosition());
                                    }
                                } else {
                                    this.selectCell(row, col);
                                    if (this.cellEditor == null) {
                                        this.listener.onSelectionChanged(this.getSelectedCellText(true), this.getCurrentCellPosition());
                                        this.notifyActiveCellText();
                                    }
                                }

                                if (this.cellEditor != null) {
                                    this.cellEditor.saveCurrentSelection();
                                }

                                String str = this.getSelectionSummary();
                                this._excelViewer.setStatusText(str);
                                this._excelViewer.refreshStatus();
                            }
                        }

                        // A multi-cell selection that exactly matches the range returned by bOC()
                        // for its top-left cell counts as one cell here. This is what lets filter
                        // taps work on such cells. Any failure while checking falls back to "not a
                        // single cell".
                        Selection currentSelection = this.getActiveTouchSelection();
                        boolean isSingleCell = currentSelection.isSingleCell();
                        if (!isSingleCell) {
                            try {
                                if (!currentSelection.spansAllRows() && !currentSelection.spansAllColumns()) {
                                    int top = currentSelection.top;
                                    int left = currentSelection.left;
                                    org.apache.poi.hssf.usermodel.j topLeftCell = this.sheetModel.getCellAt(top, left);
                                    if (topLeftCell != null) {
                                        org.apache.poi.hssf.b.b mergedRange = topLeftCell.bOC();
                                        if (mergedRange != null && mergedRange.bDa() == currentSelection.top && mergedRange.bCd() == currentSelection.left && mergedRange.bDb() == currentSelection.bottom && mergedRange.bCe() == currentSelection.right) {
                                            isSingleCell = true;
                                            try {
                                                this.filterCol = col;
                                                this.filterColLeft = this.getColumnScreenLeft(col);
                                                // Records the tapped column's screen position and
                                                // width. -1 for both means the geometry is unknown.
                                                this.filterColWidth = this.getColumnScreenLeft(col + 1) - this.filterColLeft;
                                            } catch (Throwable e) {
                                                this.filterCol = col;
                                                this.filterColLeft = -1;
                                                this.filterColWidth = -1;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                isSingleCell = false;
                            }
                        } else {
                            this.filterCol = currentSelection.left;
                            this.filterColWidth = this.filterColLeft = -1;
                        }

                        if (isSingleCell && this.cellEditor == null && this.auxSelection == null) {
                            aa filterData = this.sheetModel.getFilterManager();
                            // The filter menu is requested only on the row equal to
                            // filterData.bDa() and a filter column. The tap must be on the icon
                            // strip at the column's right edge, or be a second tap on the cell
                            // that was already selected at touch-down.
                            if (filterData != null && filterData.bDa() == row && this.isFilterColumn(col)) {
                                int iconWidth = this.computeFilterButtonSize(this.getRowHeightNoGap(row));
                                boolean secondTap = this.downSelectionCol == currentSelection.left && this.downSelectionRow == currentSelection.top;
                                if (x >= (float)(this.getColumnScreenLeft(col + 1) - iconWidth) || secondTap) {
                                    // Deferred: drawGrid opens the menu after the next draw and
                                    // clears the flag.
                                    this.pendingFilterShow = true;
                                }
                            }
                        }

                        processed = true;

                        this.touchStartY = 0;
                        this.touchStartX = 0;
                    } else {
                        this.touchStartY = 0;
                        this.touchStartX = 0;
                    }

                    // Commits the column resize against the saved original size. Model errors go
                    // to errorListener instead of propagating out of the touch handler.
                    if (this.resizeColumn >= -1) {
                        try {
                            this.sheetModel.resizeRowOrColumn(false, this.resizeColumn, this._originalSize);
                            if (this._excelViewer != null) {
                                this._excelViewer.onCellSizeChanged();
                            }
                        } catch (Throwable e) {
                            if (this.errorListener != null) {
                                this.errorListener.onError(e);
                            }
                        }

                        this.resizeColumn = -2;
                        this._originalSize = -1;
                    }

                    // Row commit, same as the column commit above. Both paths reset the size to
                    // -1.
                    if (this.resizeRow >= -1) {
                        try {
                            this.sheetModel.resizeRowOrColumn(true, this.resizeRow, this._originalSize);
                            if (this._excelViewer != null) {
                                this._excelViewer.onCellSizeChanged();
                            }
                        } catch (Throwable e) {
                            if (this.errorListener != null) {
                                this.errorListener.onError(e);
                            }
                        }

                        this.resizeRow = -2;
                        this._originalSize = -1;
                    }

                    this.touchMode = 0;
                    this.scaleInProgress = false;
                    this.postInvalidate();
                    // Focus goes back to the formula editor while focus-change handling is
                    // suppressed around the request.
                    if (this.cellEditor != null) {
                        this._excelViewer.setFocusChangeSuppressed(true);
                        this._excelViewer.getFormulaEditView().requestFocus();
                        this._excelViewer.setFocusChangeSuppressed(false);
                    }
                    break;
                case 2:
                    if (this.consumeNextTouch) {
                        processed = true;
                    } else if (this.touchMode == 2) {
                        if (this.firstResizeMove) {
                            this.dragDelta = (int)(x - (float)this.touchStartX);
                            this.firstResizeMove = false;
                        } else {
                            this.updateColumnResize(this.resizeColumn, Math.round(x - (float)this.touchStartX));
                        }

                        this.postInvalidate();
                        this.tapCandidate = false;
                        processed = true;
                    } else if (this.touchMode == 1) {
                        if (this.firstResizeMove) {
                            this.dragDelta = (int)(y - (float)this.touchStartY);
                            this.firstResizeMove = false;
                        } else {
                            this.updateRowResize(this.resizeRow, Math.round(y - (float)this.touchStartY));
                        }

                        this.postInvalidate();
                        this.tapCandidate = false;
                        processed = true;
                    } else if (this.touchMode == 3) {
                        boolean moving = true;
                        if (!this.dragMoved) {
                            float dx = Math.abs(x - (float)this.touchStartX);
                            float dy = Math.abs(y - (float)this.touchStartY);
                            if (dx * dx + dy * dy < (float)(this.touchSlop * this.touchSlop)) {
                                moving = false;
                            } else {
                                this.dragMoved = true;
                            }
                        }

                        if (moving) {
                            this.tapCandidate = false;
                            this.selectionHandles.moveDrag((int)x, (int)y, this);
                            String summary = this.getSelectionSummary();
                            this._excelViewer.setStatusText(summary);
                            this._excelViewer.refreshStatus();
                            this.postInvalidate();
                        }

                        processed = true;
                    } else if (this.touchMode == 0) {
                        // In idle mode, moves inside the slop are marked processed so small jitter
                        // does not scroll the view.
                        float dx = Math.abs(x - (float)this.touchStartX);
                        float dy = Math.abs(y - (float)this.touchStartY);
                        if (dx * dx + dy * dy > (float)(this.touchSlop * this.touchSlop)) {
                            this.cancelScrollTimer();
                            this.firstResizeMove = false;
                            int headingRowHeight = this.getHeadingRowHeightInPixels();
                            int offsetX = this._scrollX + this._fr_scrollX;
                            int offsetY = this._scrollY + this._fr_scrollY;
                            tempRect.set(offsetX, offsetY, this.getWidth() + offsetX, this.getHeight() + offsetY);
                            int headingWidth = this.computeHeadingWidth(this.bottomRowOfRect(tempRect));
                            // Without a heading touch at down, the current point is tried first
                            // and the down point second. After a heading touch only the down point
                            // counts.
                            if (!this.headingTouched) {
                                this.checkResizeHandle((int)x, (int)y, headingRowHeight, headingWidth);
                                if (this.resizeRow < 0 && this.resizeColumn < 0) {
                                    this.checkResizeHandle(this.touchStartX, this.touchStartY, headingRowHeight, headingWidth);
                                }
                            } else {
                                this.checkResizeHandle(this.touchStartX, this.touchStartY, headingRowHeight, headingWidth);
                            }

                            // Moves the start point onto the row's bottom edge in view
                            // coordinates, so later move deltas are measured from the edge. For
                            // example, next row top 300, scrollY 100, frozen scroll 0 and heading
                            // 20 give 300 - 100 + 2 + 20 = 222. Frozen rows subtract only the
                            // frozen scroll, because they do not move with normal scrolling.
                            if (this.resizeRow >= 0) {
                                this.touchStartY = 0;
                                this.touchStartY = this.getRowTop(this.resizeRow + 1);
                                if (this.sheetModel.hasFrozenPanes() && this.sheetModel.getFrozenRowCount() > this.resizeRow) {
                                    this.touchStartY -= this._fr_scrollY;
                                } else {
                                    this.touchStartY -= this._scrollY + this._fr_scrollY;
                                }

                                this.touchStartY += 2;
                                this.touchStartY += headingRowHeight;
                                this.touchMode = 1;
                                this.tapCandidate = false;
                                this._originalSize = this.getRowHeightNoGap(this.resizeRow);
                                this._originalSize = this.renderer.pixelsToTwipsRounded(this._originalSize);
                                processed = true;
                            } else if (this.resizeColumn >= 0) {
                                // Same rebasing for a column edge. The heading width is kept in
                                // headingColumnOffset because the start point includes it.
                                this.touchStartX = 0;
                                this.touchStartX = this.getColumnLeft(this.resizeColumn + 1);
                                if (this.sheetModel.hasFrozenPanes() && this.sheetModel.getFrozenColumnCount() > this.resizeColumn) {
                                    this.touchStartX -= this._fr_scrollX;
                                } else {
                                    this.touchStartX -= this._scrollX + this._fr_scrollX;
                                }

                                this.touchStartX += 2;
                                this.headingColumnOffset = headingWidth;
                                this.touchStartX += this.headingColumnOffset;
                                this.touchMode = 2;
                                this.tapCandidate = false;
                                this._originalSize = this.getColumnWidthNoGap(this.resizeColumn);
                                // Converts pixels to 1/256-character units. The multiply happens
                                // before the divide, so the integer division truncates only once.
                                this._originalSize = (int)(this._originalSize * 256 / this.getDefaultCharWidthInPixels());
                                processed = true;
                            } else {
                                // Moved past the slop outside any resize zone: the event is left
                                // unprocessed, so the base view scrolls, and the release is not
                                // taken as a tap.
                                this.touchMode = 4;
                            }
                        } else {
                            processed = true;
                        }
                    }
                    break;
                case 3:
                    this.cancelScrollTimer();
                    this.consumeNextTouch = false;
                    this.scaleInProgress = false;
                    break;
                case 6:
                    processed = true;

                    try {
                        // When the first pointer lifts, pointer index 1 becomes the reference.
                        // This keeps the next move from jumping. Any failure reading it leaves the
                        // old start point in place.
                        if (VersionCompatibilityUtils.getInstance().isPrimaryPointerUp(event)) {
                            y = event.getY(1);
                            x = event.getX(1);
                            this.lastTouchX = (int)x;
                            this.lastTouchY = (int)y;
                            this.touchStartX = (int)x;
                            this.touchStartY = (int)y;
                        }
                    } catch (Throwable e) {
                    }
            }

            // Unprocessed events go to the base view for scrolling. Either way the event is
            // reported as handled, so this view keeps receiving the gesture.
            if (processed) {
                handled = true;
            } else {
                super.onTouchEvent(event);
                handled = true;
            }
        }

        return handled;
    }

    // Records whether a touch-down falls on the frozen rows (2), the frozen columns (3), both (1) or neither (4).
    private void updateTouchMode(MotionEvent event) {
        if(event == null)
            return;
        try {
            // Masking with 0xff keeps only the action code, and 0 is ACTION_DOWN. Moves and ups
            // therefore keep the mode chosen at touch-down.
            if((event.getAction() & 0xff) != 0)
                return;
            boolean flag = sheetModel.isSheetProtected();
            // An unprotected sheet never has frozen bands to hit, so the mode stays 4 wherever the
            // touch lands.
            if(!flag) {
                headingMode = 4;
                return;
            }
            float y = event.getY();
            float x = event.getX();
            int headingHeight = getHeadingRowHeightInPixels();
            int firstX = firstColumnX;
            headingMode = 4;
            int frozenCols = 0;
            int frozenRows = 0;
            if(flag) {
                // The model's scroll values serve as the frozen row and column counts. A count of
                // 0 skips that band's test.
                frozenRows = sheetModel.getScrollY();
                frozenCols = sheetModel.getScrollX();
            }
            if(flag) {
                headingHeight++;
                if(frozenRows > 0) {
                    if(y < getRowTop(frozenRows) + (firstX + 1))
                        headingMode = 2;
                }
                // Rows are tested first so that a point inside both bands turns 2 into 1 instead
                // of being overwritten with 3.
                if(frozenCols > 0) {
                    if(x < getColumnLeft(frozenCols) + headingHeight)
                        if(2 == headingMode)
                            headingMode = 1;
                        else
                            headingMode = 3;
                }
            }
        }
        catch(Throwable throwable) {
            // Any failure while measuring falls back to 4, so a stale band from an earlier touch
            // is never kept.
            headingMode = 4;
        }
    }

    private void endEditing() {
        this.listener.onEditModeChanged(false);
    }

    private boolean hasActiveEditor() {
        // With no viewer attached, no shortcut modifier is treated as active.
        return _excelViewer == null ? false : _excelViewer.isShortcutModifierActive();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean flag = false;

        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Clipboard and select-all shortcuts apply only while shortcuts are enabled and no
            // cell is being edited. Either Ctrl or the viewer's shortcut modifier qualifies. Each
            // one leaves selection mode before acting.
            if (!ExcelConfig.shortcutsDisabled && (_excelViewer == null || !_excelViewer.isCellEditing) && event != null
                && (VersionCompatibilityUtils.getInstance().isCtrlPressed(event) || hasActiveEditor())) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_V:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.paste();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_A:
                        setSelectionMode(false);
                        selectAll();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_X:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.cut();
                        flag = true;
                        break;

                    case KeyEvent.KEYCODE_C:
                        setSelectionMode(false);
                        if (_excelViewer != null)
                            _excelViewer.copy();
                        flag = true;
                        break;

                    default:
                        break;
                }
            }

            // Arrow keys clear this so the selection-changed notification below is not sent for
            // them. Every other key down still sends it.
            boolean useCodec = true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The repeat count makes a held key move further. A repeat count of 2 moves 3
                    // cells. Shift extends the selection instead of moving it.
                    flag = moveSelectionBy(0 - event.getRepeatCount() - 1, 0, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    flag = moveSelectionBy(0 + event.getRepeatCount() + 1, 0, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    flag = moveSelectionBy(0, 0 - event.getRepeatCount() - 1, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    flag = moveSelectionBy(0, 0 + event.getRepeatCount() + 1, event.isShiftPressed(), true);
                    useCodec = false;
                    break;

                case KeyEvent.KEYCODE_FORWARD_DEL:
                    // Delete clears cells only on SDK 11 or later, with shortcuts enabled and no
                    // cell being edited. Otherwise it falls into default, leaves flag false and
                    // lets the fallbacks below try the key.
                    if (VersionCompatibilityUtils.getSdkVersion() >= 11
                        && !ExcelConfig.shortcutsDisabled
                        && _excelViewer != null
                        && !_excelViewer.isCellEditing) {
                        _excelViewer.clearAll();
                        flag = true;
                        break;
                    }
                    // no break
                default:
                    break;
                // Java matches cases by value, not position, so these still apply even though they
                // follow default.
                case KeyEvent.KEYCODE_PAGE_UP:
                    flag = true;
                    scrollPageUp();
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    scrollPageDown();
                    flag = true;
                    break;
            }

            if (! flag) {
                // These KeyCodes constants are checked only when the switch left the key
                // unhandled. Zoom with Shift zooms out, and without Shift zooms in.
                if (keyCode == KeyCodes.KEYCODE_ZOOM) {
                    if (event.isShiftPressed())
                        zoomOut();
                    else
                        zoomIn();
                    flag = true;
                } else if (keyCode == KeyCodes.KEYCODE_PAGE_UP) {
                    flag = true;
                    scrollPageUp();
                } else if (keyCode == KeyCodes.KEYCODE_PAGE_DOWN) {
                    scrollPageDown();
                    flag = true;
                }
            }
            // fall back to the default handling when nothing above took the key
            if (! flag) {
                flag = super.onKeyDown(keyCode, event);
            }

            // The notification is sent only when neither a selection store nor an auto-fill
            // controller is active.
            if (useCodec && cellEditor == null && auxSelection == null) {
                this.listener.onSelectionChanged(this.getSelectedCellText(true), this.getCurrentCellPosition());
            }
        }
        // Non-down events skip all handling and return false, so key-ups are never consumed here.
        return flag;
    }

    protected void drawFrozenPaneLines(Canvas canvas, Paint paint, CellBounds bounds) {
        boolean sheetProtected = this.sheetModel.isSheetProtected();
        // The cached frozen positions reset to 0 whenever the sheet is unprotected.
        if (! sheetProtected) {
            lastFrozenX = 0;
            lastFrozenY = 0;
            return;
        }
        int column_heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        int width = this.getWidth();
        int height = this.getHeight();
        // The +2 clears the heading border, and the line is drawn one pixel above the boundary.
        // For example, a 20px heading, a frozen row top of 60 and _fr_scrollY 0 give frozen_y 82
        // and a line at y 81.
        int frozen_y = this.getRowTop(this.sheetModel.getScrollY()) + column_heading_h + 2 - _fr_scrollY;
        int frozen_x = this.getColumnLeft(this.sheetModel.getScrollX()) + headingWidth + 2 - _fr_scrollX;

        this.cellRenderer.setShadowPaint(paint);
        canvas.drawLine(headingWidth + 2, frozen_y - 1, width, frozen_y - 1, paint);
        canvas.drawLine(frozen_x - 1, column_heading_h + 2, frozen_x - 1, height, paint);
        this.lastFrozenX = frozen_x;
        this.lastFrozenY = frozen_y;
    }

    protected void drawSplitLines(Canvas canvas, CellBounds bounds) {
        if (this.dragEndCol >= 0) {
            int width = this.getWidth();
            int height = this.headingRowY;
            // Each split is drawn as a solid white line with a dashed black line over it, so the
            // dashes stay visible on any background. -1 is opaque white and -16777216 is opaque
            // black.
            this.gridPaint.setPathEffect(null);
            this.gridPaint.setColor(-1);
            canvas.drawLine(0.0F, height - 1, width, height - 1, this.gridPaint);
            this.gridPaint.setColor(-16777216);
            this.gridPaint.setPathEffect(this.dashEffect);
            canvas.drawLine(0.0F, height - 1, width, height - 1, this.gridPaint);

            // Two arrows sit at the middle, one pointing away on each side of the line. With
            // arrowSize 5, the upper shaft runs from height-7 to height-17 and its head's barbs
            // end at height-12.
            int middle = width / 2;
            this.gridPaint.setPathEffect(null);
            canvas.drawLine(middle, height - 2 - this.arrowSize, middle, height - 2 - this.arrowSize * 3, this.gridPaint);
            canvas.drawLine(middle, height - 2 - this.arrowSize * 3, middle - this.arrowSize, height - 2 - this.arrowSize * 2, this.gridPaint);
            canvas.drawLine(middle, height - 2 - this.arrowSize * 3, middle + this.arrowSize, height - 2 - this.arrowSize * 2, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize + height, middle, this.arrowSize * 3 + height, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize * 3 + height, middle - this.arrowSize, this.arrowSize * 2 + height, this.gridPaint);
            canvas.drawLine(middle, this.arrowSize * 3 + height, this.arrowSize + middle, this.arrowSize * 2 + height, this.gridPaint);
        }
        if (this.dragStartCol >= 0) {
            int height = this.getHeight();
            int width = this.headingColumnX;
            this.gridPaint.setPathEffect(null);
            this.gridPaint.setColor(-1);
            canvas.drawLine(width - 1, 0.0F, width - 1, height, this.gridPaint);
            this.gridPaint.setColor(-16777216);
            this.gridPaint.setPathEffect(this.dashEffect);
            canvas.drawLine(width - 1, 0.0F, width - 1, height, this.gridPaint);

            int middle = height / 2;
            this.gridPaint.setPathEffect(null);
            canvas.drawLine(width - this.arrowSize - 2, middle, width - this.arrowSize * 3 - 2, middle, this.gridPaint);
            canvas.drawLine(width - this.arrowSize * 3 - 2, middle, width - this.arrowSize * 2 - 2, middle - this.arrowSize, this.gridPaint);
            canvas.drawLine(width - this.arrowSize * 3 - 2, middle, width - this.arrowSize * 2 - 2, this.arrowSize + middle, this.gridPaint);

            canvas.drawLine(this.arrowSize + width, middle, this.arrowSize * 3 + width, middle, this.gridPaint);
            canvas.drawLine(this.arrowSize * 3 + width, middle, this.arrowSize * 2 + width, middle - this.arrowSize, this.gridPaint);
            canvas.drawLine(this.arrowSize * 3 + width, middle, this.arrowSize * 2 + width, this.arrowSize + middle, this.gridPaint);
        }
    }

    protected void drawGridLines(Canvas canvas, Paint paint, CellBounds bounds) {
        if (this.sheetModel != null && !this.sheetModel.isEditing())
            return;
        int heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        int width = this.getWidth();
        int height = this.getHeight();
        boolean isProtected = this.sheetModel.isSheetProtected();
        int firstFrozenRow = 0;
        int jCount = 0;
        if (isProtected) {
            firstFrozenRow = this.sheetModel.getScrollY();
            jCount = this.getRowTop(0) + heading_h + 2;
            // Hidden (zero-height) rows are skipped so no second line lands on the same pixel.
            // Lines scrolled above _fr_scrollY are not drawn.
            for (int i = 0; i < firstFrozenRow; ++i) {
                int rowHeight = this.getRowPixelHeight(i);
                if (rowHeight == 0)
                    continue;
                jCount += rowHeight;
                if (jCount < _fr_scrollY)
                    continue;
                this.cellRenderer.setErrorPaint(paint);
                canvas.drawLine(headingWidth + 2, jCount - 1 - _fr_scrollY, width, jCount - 1 - _fr_scrollY, paint);
            }
        }
        // In this view bounds.leftEdge holds the first visible row and topEdge the last. Scrolled
        // rows never start inside the frozen range.
        int firstRow = bounds.leftEdge;
        if (firstRow >= firstFrozenRow)
            firstFrozenRow = firstRow;
        int frozenRowsBottom = jCount - _fr_scrollY;
        jCount = this.getRowTop(firstFrozenRow) - this._scrollY - _fr_scrollY + heading_h + 2;
        for (int row = firstFrozenRow; row <= bounds.topEdge; ++row) {
            int rowHeight = this.getRowPixelHeight(row);
            if (rowHeight == 0)
                continue;
            jCount += rowHeight;
            this.cellRenderer.setErrorPaint(paint);
            // Scrolled-row lines that would fall inside the frozen band are suppressed so the
            // frozen rows keep their own lines.
            if (jCount < frozenRowsBottom)
                continue;
            canvas.drawLine(headingWidth + 2, jCount - 1, width, jCount - 1, paint);
        }
        int firstFrozenColumn = 0;
        jCount = 0;
        if (isProtected) {
            firstFrozenColumn = this.sheetModel.getScrollX();
            jCount = this.getColumnLeft(0) + headingWidth + 2;
            for (int col = 0; col < firstFrozenColumn; ++col) {
                jCount += this.getColumnPixelWidth(col);
                if (jCount < this._fr_scrollX)
                    continue;
                this.cellRenderer.setErrorPaint(paint);
                canvas.drawLine(jCount - 1 - this._fr_scrollX, heading_h + 2, jCount - 1 - this._fr_scrollX, height, paint);
            }
        }
        // bounds.rightEdge holds the first visible column and bottomEdge the last.
        int firstColumn = bounds.rightEdge;
        if (firstColumn >= firstFrozenColumn)
            firstFrozenColumn = firstColumn;
        int frozenColumnsRight = jCount - this._fr_scrollX;
        jCount = this.getColumnLeft(firstFrozenColumn) - this._scrollX - _fr_scrollX + headingWidth + 2;
        for (int col = firstFrozenColumn; col <= bounds.bottomEdge; ++col) {
            jCount += this.getColumnPixelWidth(col);
            this.cellRenderer.setErrorPaint(paint);
            if (jCount < frozenColumnsRight)
                continue;
            canvas.drawLine(jCount - 1, heading_h + 2, jCount - 1, height, paint);
        }
    }

    protected void drawHeadings(Canvas canvas, Paint paint, CellBounds bounds) {
        LabelDrawable label = new LabelDrawable(this.cellRenderer);
        int heading_h = this.getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(bounds.topEdge);
        Rect bounds2 = new Rect();
        bounds2.left = 1;
        bounds2.right = headingWidth + 1;
        boolean isProtected = this.sheetModel.isSheetProtected();
        int firstFrozenRow = 0;
        int jCount = 0;
        boolean hideNextRow = false;
        if (isProtected) {
            firstFrozenRow = this.sheetModel.getScrollY();
            jCount = this.getRowTop(0) + heading_h + 2;
            for (int row = 0; row < firstFrozenRow; ++row) {
                int rowHeight = this.getRowPixelHeight(row);
                // After a zero-height row, a 2px marker is drawn and further zero-height rows are
                // skipped. A run of hidden rows therefore shows a single marker.
                if (hideNextRow && rowHeight == 0)
                    continue;
                hideNextRow = false;
                bounds2.top = jCount;
                bounds2.bottom = jCount + rowHeight;
                if (bounds2.bottom >= this._fr_scrollY) {
                    bounds2.top -= this._fr_scrollY;
                    bounds2.bottom -= this._fr_scrollY;
                    label.setLabel(this.getRowLabel(row), true, this.autoScroll && this._selection.containsRow(row));
                    label.draw(canvas, paint, bounds2, this);
                    if (rowHeight > 0) {
                        this.cellRenderer.setBorderPaint(paint);
                        canvas.drawRect(0.0F, bounds2.top - 1, headingWidth + 1, bounds2.bottom, paint);
                    } else {
                        hideNextRow = true;
                        this.cellRenderer.setBorderPaint(paint);
                        canvas.drawRect(0.0F, bounds2.top - 2, headingWidth + 1, bounds2.top, paint);
                    }
                }
                jCount += rowHeight;
            }
        }
        int firstRow = bounds.leftEdge;
        if (firstRow < firstFrozenRow)
            firstRow = firstFrozenRow;
        int frozenRowsBottom = jCount - this._fr_scrollY;
        int j = this.getRowTop(firstRow) - this._scrollY - this._fr_scrollY + heading_h + 2;
        // The first scrolled row may start under the frozen rows. Rows wholly beneath them are
        // skipped. The one straddling the boundary is clipped to start at frozenRowsBottom,
        // intersected with clipBounds2, and the clip is restored after its label is drawn.
        boolean clipRows = j < frozenRowsBottom;
        hideNextRow = false;
        for (int row = firstRow; row <= bounds.topEdge; ++row) {
            int rowHeight = this.getRowPixelHeight(row);
            if (hideNextRow && rowHeight == 0)
                continue;
            bounds2.top = j;
            bounds2.bottom = j + rowHeight;
            if (clipRows) {
                if (bounds2.bottom < frozenRowsBottom) {
                    j = bounds2.bottom;
                    hideNextRow = false;
                    continue;
                }
                if (j < frozenRowsBottom) {
                    bounds2.top = frozenRowsBottom;
                    canvas.clipRect(bounds2, Region.Op.REPLACE);
                    canvas.clipRect(this.clipBounds2);
                    j = frozenRowsBottom;
                } else
                    clipRows = false;
            }
            label.setLabel(this.getRowLabel(row), true, this.autoScroll && this._selection.containsRow(row));
            label.draw(canvas, paint, bounds2, this);
            if (clipRows) {
                canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
                clipRows = false;
            }
            if (rowHeight > 0) {
                this.cellRenderer.setBorderPaint(paint);
                canvas.drawRect(0.0F, j - 1, headingWidth + 1, j + rowHeight, paint);
                hideNextRow = false;
            } else {
                this.cellRenderer.setSelectionPaint(paint);
                canvas.drawRect(0.0F, j - 2, headingWidth + 1, j, paint);
                hideNextRow = true;
            }
            j = bounds2.bottom;
        }
        bounds2.top = 1;
        bounds2.bottom = heading_h + 1;
        int firstFrozenColumn = 0;
        jCount = 0;
        if (isProtected) {
            firstFrozenColumn = this.sheetModel.getScrollX();
            jCount = this.getColumnLeft(0) + headingWidth + 2;
            for (int col = 0; col < firstFrozenColumn; jCount += bounds2.right - bounds2.left, ++col) {
                int columnWidth = this.getColumnPixelWidth(col);
                bounds2.left = jCount;
                bounds2.right = jCount + columnWidth;
                if (bounds2.right < this._fr_scrollX)
                    continue;
                bounds2.left -= this._fr_scrollX;
                bounds2.right -= this._fr_scrollX;
                label.setLabel(this.getColumnName(col), false, this.autoScroll && this._selection.containsColumn(col));
                label.draw(canvas, paint, bounds2, this);
                if (columnWidth > 0) {
                    this.cellRenderer.setBorderPaint(paint);
                    canvas.drawRect(bounds2.left - 1, 0.0F, bounds2.right, heading_h + 1, paint);
                } else {
                    this.cellRenderer.setSelectionPaint(paint);
                    canvas.drawRect(bounds2.left - 2, 0.0F, bounds2.left, heading_h + 1, paint);
                }
            }
        }
        int firstColumn = bounds.rightEdge;
        if (firstColumn < firstFrozenColumn)
            firstColumn = firstFrozenColumn;
        int frozenColumnsRight = jCount - this._fr_scrollX;
        j = this.getColumnLeft(firstColumn) - this._scrollX - _fr_scrollX + headingWidth + 2;
        // Same clipping as for rows, except that a column ending exactly at the frozen edge is
        // also skipped.
        boolean clipColumns = j < frozenColumnsRight;
        for (int col = firstColumn; col <= bounds.bottomEdge; j += bounds2.right - bounds2.left, ++col) {
            int columnWidth = this.getColumnPixelWidth(col);
            bounds2.left = j;
            bounds2.right = j + columnWidth;
            if (clipColumns) {
                if (bounds2.right <= frozenColumnsRight)
                    continue;
                if (j < frozenColumnsRight) {
                    bounds2.left = frozenColumnsRight;
                    canvas.clipRect(bounds2, Region.Op.REPLACE);
                    canvas.clipRect(this.clipBounds2);
                    j = frozenColumnsRight;
                } else
                    clipColumns = false;
            }
            label.setLabel(this.getColumnName(col), false, this.autoScroll && this._selection.containsColumn(col));
            label.draw(canvas, paint, bounds2, this);
            if (clipColumns) {
                canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
                clipColumns = false;
            }
            if (columnWidth > 0) {
                this.cellRenderer.setBorderPaint(paint);
                canvas.drawRect(j - 1, 0.0F, j + columnWidth, heading_h + 1, paint);
            } else {
                this.cellRenderer.setSelectionPaint(paint);
                canvas.drawRect(j - 2, 0.0F, j, heading_h + 1, paint);
            }
        }
        // The selected row and column headings are highlighted only for the part outside the
        // frozen panes. For example, frozenRowsBottom 100, selRowTop 90 and height 30 give a 20px
        // highlight starting at 100.
        if (this.autoScroll) {
            this.cellRenderer.setHandlePaint(paint);
            int selLeft = this.getColumnLeft(this._selection.selCol);
            int selTop = this.getRowTop(this._selection.selRow);
            int selColLeft = selLeft - this._scrollX - _fr_scrollX + headingWidth + 2;
            int selRowTop = selTop - this._scrollY - _fr_scrollY + heading_h + 2;
            int selRowHeight = this.getRowHeightNoGap(this._selection.selRow);
            int selColWidth = this.getColumnWidthNoGap(this._selection.selCol);
            if (isProtected) {
                if (frozenRowsBottom > selRowTop) {
                    if (selRowTop + selRowHeight > frozenRowsBottom) {
                        selRowHeight -= frozenRowsBottom - selRowTop;
                        selRowTop = frozenRowsBottom;
                    } else
                        selRowHeight = 0;
                }
                if (frozenColumnsRight > selColLeft) {
                    if (selColLeft + selColWidth > frozenColumnsRight)
                        selColWidth -= frozenColumnsRight - selColLeft;
                    else {
                        selColWidth = 0;
                        // From here on frozenColumnsRight holds the left edge of the column
                        // highlight, not the frozen boundary.
                        frozenColumnsRight = selColLeft;
                    }
                } else
                    frozenColumnsRight = selColLeft;
            } else
                frozenColumnsRight = selColLeft;
            if (selRowHeight > 0)
                canvas.drawRect(0.0F, selRowTop - 1, headingWidth + 1, selRowHeight + selRowTop, paint);
            if (selColWidth > 0)
                canvas.drawRect(frozenColumnsRight - 1, 0.0F, frozenColumnsRight + selColWidth, heading_h + 1, paint);
        }
        this.cellRenderer.setBorderPaint(paint);
        // The top-left corner cell is drawn last with an empty label so it covers where the two
        // heading strips meet.
        canvas.drawRect(0.0F, 0.0F, headingWidth + 1, heading_h + 1, paint);
        bounds2.left = 1;
        bounds2.right = headingWidth + 1;
        bounds2.top = 1;
        bounds2.bottom = heading_h + 1;
        label.setLabel(null, false, false);
        label.draw(canvas, paint, bounds2, this);
        // The clip is left at clipBounds2 for whatever draws next.
        canvas.clipRect(this.clipBounds2, Region.Op.REPLACE);
    }

    protected Rect drawingRect = new Rect();

    public class BooleanPair {
        public boolean first = false;
        public boolean second = false;
    }

    protected class ViewTimerTask extends TimerTask {
        @Override
        public void run() {
            TableView.this.onTimer();
        }
    }

    public interface TableViewListener {
        void onBeginUpdate();

        void onEndUpdate();

        void onWorkbookItem(org.apache.poi.hssf.usermodel.l item);

        void onPositionChanged(int row, int col);

        void onStatusText(String text);

        DateFormat getDefaultDateFormat();

        void onSheetChanged(int value);

        void onRowChanged(int value);

        void onColumnChanged(int value);

        void onError(Throwable error);
    }

    public interface InputListener {
        void onValues(String key, String value);

        void onStateChanged(boolean enabled);

        void onText(String text);
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    /**
     * Draws shapes inside the cell area only, with the headings clipped off. With freeze panes,
     * each pane is drawn separately with its own clip, its own scroll offset and a temporarily
     * narrowed bounds. Every branch must leave bounds exactly as it found it, because the caller
     * keeps using it after this returns.
     */
    protected void drawShapes(Canvas canvas, Paint paint, CellBounds bounds) {
        if (_shapesManager != null) {
            refreshShapes();
            int rowPosY = getHeadingRowHeightInPixels();
            int colPosX = computeHeadingWidth(bounds.topEdge);
            // Start from the drawing rect and inset past the column and row headings so shapes
            // never paint over them.
            clipRect.set(drawingRect);
            clipRect.left += colPosX + 2;
            clipRect.top += rowPosY + 2;
            int save = canvas.save();
            // REPLACE discards any earlier clip, so every pane below must set all four sides of
            // clipRect itself.
            canvas.clipRect(clipRect, Region.Op.REPLACE);
            boolean protect = sheetModel.isSheetProtected();
            int colfmin;
            int rowfmin;
            // On a protected sheet, getScrollY/getScrollX give the number of frozen rows and
            // columns. Otherwise both are 0 and the single unsplit draw is used.
            if (protect) {
                rowfmin = sheetModel.getScrollY();
                colfmin = sheetModel.getScrollX();
            } else {
                colfmin = 0;
                rowfmin = 0;
            }
            if (!protect) {
                _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                        rowPosY + 1 - _scrollY - _fr_scrollY);
            } else {
                // for freeze panes: each pane is drawn with its own clip and visible range
                int top = clipRect.top;
                int left = clipRect.left;
                // Turn the frozen row and column counts into pixel split lines below and right of
                // the headings.
                if (rowfmin > 0) {
                    top += getRowTop(rowfmin);
                }
                if (colfmin > 0) {
                    left += getColumnLeft(colfmin);
                }
                // Here leftEdge/topEdge bound rows and rightEdge/bottomEdge bound columns. They
                // are overwritten per pane and restored from these copies.
                int savedRightEdge = bounds.rightEdge;
                int savedLeftEdge = bounds.leftEdge;
                int savedBottomEdge = bounds.bottomEdge;
                int savedTopEdge = bounds.topEdge;
                if (rowfmin > 0) {
                    if (colfmin > 0) {
                        // Top-left pane: frozen rows by frozen columns. No _scrollX/_scrollY is
                        // applied because this pane never scrolls.
                        clipRect.right = left - _fr_scrollX;
                        clipRect.bottom = top - _fr_scrollY;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = 0;
                        bounds.leftEdge = 0;
                        bounds.bottomEdge = colfmin;
                        bounds.topEdge = rowfmin;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        // Top-right pane: frozen rows, scrolled columns. Only the horizontal
                        // scroll is applied.
                        clipRect.left = left - _fr_scrollX;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = savedRightEdge;
                        bounds.bottomEdge = savedBottomEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        // Bottom-left pane: scrolled rows, frozen columns. Only the vertical
                        // scroll is applied.
                        clipRect.left = drawingRect.left + colPosX + 2;
                        clipRect.right = left - _fr_scrollX;
                        clipRect.top = top - _fr_scrollY;
                        clipRect.bottom = drawingRect.bottom;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.rightEdge = 0;
                        bounds.bottomEdge = colfmin;
                        bounds.topEdge = savedTopEdge;
                        bounds.leftEdge = savedLeftEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                        // Bottom-right pane: both directions scroll. All four bounds are back to
                        // their saved values after this draw.
                        clipRect.left = left - _fr_scrollX;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.bottomEdge = savedBottomEdge;
                        bounds.rightEdge = savedRightEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                    } else {
                        // Only rows are frozen: a top band without vertical scroll, then the
                        // scrolling remainder. leftEdge and topEdge are restored before the second
                        // draw.
                        clipRect.bottom = top - _fr_scrollY;
                        clipRect.left = left;
                        clipRect.right = drawingRect.right;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.leftEdge = 0;
                        bounds.topEdge = rowfmin;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _fr_scrollY);
                        clipRect.left = left;
                        clipRect.top = top - _fr_scrollY;
                        clipRect.bottom = drawingRect.bottom;
                        canvas.clipRect(clipRect, Region.Op.REPLACE);
                        bounds.leftEdge = savedLeftEdge;
                        bounds.topEdge = savedTopEdge;
                        _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                                rowPosY + 1 - _scrollY - _fr_scrollY);
                    }
                } else if (colfmin > 0) {
                    // Only columns are frozen: a left band without horizontal scroll, then the
                    // rest. rightEdge and bottomEdge are restored afterwards.
                    clipRect.right = left - _fr_scrollX;
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    bounds.rightEdge = 0;
                    bounds.bottomEdge = colfmin;
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                    clipRect.right = drawingRect.right;
                    clipRect.left = left - _fr_scrollX;
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    bounds.rightEdge = savedRightEdge;
                    bounds.bottomEdge = savedBottomEdge;
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                } else {
                    _shapesManager.draw(canvas, this, bounds, colPosX + 1 - _scrollX - _fr_scrollX,
                            rowPosY + 1 - _scrollY - _fr_scrollY);
                }
            }
            // Undoes both the save and every REPLACE clip applied above.
            canvas.restoreToCount(save);
        }
    }

    // computeVisibleBounds
    private boolean computeVisibleBounds(CellBounds bounds, com.fenlerel.office.excel.tableView.Selection rect) {
        // Converts a cell range into pixel offsets stored in cellBounds and returns false when the
        // range cannot be on screen. cellBounds is written only when this returns true, so callers
        // must not read it after a false result.
        boolean hit = true;
        boolean protect = sheetModel.isSheetProtected();

        int rowfmin = 0;
        int colfmin = 0;
        if (protect) {
            rowfmin = sheetModel.getScrollY();
            colfmin = sheetModel.getScrollX();
        }
        
        // Clamp the start to one cell before the visible range so huge selections stay cheap. A
        // start inside the frozen rows or columns is kept, because those cells are always shown.
        int rowmin = rect.top;
        if (!protect || rowmin >= rowfmin) {
        	rowmin = Math.max(rowmin, bounds.leftEdge - 1);
        }
        int colmin = rect.left;
        if (!protect || colmin >= colfmin) {
        	colmin = Math.max(colmin, bounds.rightEdge - 1);
        }

        // The end is clamped to one cell past the visible range in every case.
        int rowmax = rect.bottom;
        rowmax = Math.min(rowmax, bounds.topEdge + 1);
        int colmax = rect.right;
        colmax = Math.min(colmax, bounds.bottomEdge + 1);

        // A range outside the scrolled window may still show through a frozen pane. It counts as a
        // hit if it starts in the frozen columns or rows and overlaps the visible range in the
        // other direction.
        if (!rect.intersects(bounds)) {
        	// for freeze panes
            boolean checkRows = protect && rect.left < colfmin && (bounds.leftEdge <= rect.bottom && rect.top <= bounds.topEdge || rect.top < rowfmin);
            boolean checkCols = rect.top < rowfmin && (bounds.rightEdge <= rect.right && rect.left <= bounds.bottomEdge || rect.left < colfmin);

            if (!checkRows && !checkCols) {
            	hit = false;
            }
        }
        if (hit) {
	        int rowPosY = getHeadingRowHeightInPixels();
	        int colPosX = computeHeadingWidth(bounds.topEdge);
	
	        // Height and width of the last row and column. Added to the end offsets they give the
	        // range's bottom and right pixel edges.
	        int heightSpan = getRowHeightNoGap(rect.bottom);
	        int widthSpan = getColumnWidthNoGap(rect.right);
	        int offsetColStart;
	        int offsetColEnd;
	        int offsetRowStart;
	        int offsetRowEnd;
	        
	        if (protect) {
	        	// for freeze panes
	            int frColPos;
	            int frRowPos;
	
	            // Columns left of the split are placed without _scrollX. Columns right of it are
	            // shifted by the horizontal scroll.
	            if (rect.left < colfmin) {
	                offsetColStart = getColumnLeft(colmin) + colPosX + 2;
	                offsetColStart -= _fr_scrollX;
	            } else {
	                offsetColStart = getColumnLeft(colmin) - _scrollX - _fr_scrollX + colPosX + 2;
	            }
	
	            // Pixel x of the frozen split line.
	            frColPos = getColumnLeft(colfmin) + colPosX + 2 - _fr_scrollX;
	
	            if (rect.right < colfmin) {
	                offsetColEnd = getColumnLeft(colmax) + colPosX + 2;
	                offsetColEnd -= _fr_scrollX;
	            } else {
	                offsetColEnd = getColumnLeft(colmax) - _scrollX - _fr_scrollX + colPosX + 2;
	                
	                // A range that crosses the split but whose scrolled end lies under the frozen
	                // pane is trimmed to the split while keeping its right edge. For example, with
	                // frColPos=100, offsetColEnd=80 and widthSpan=50, the width becomes 30 and the
	                // end 100, so the edge stays at 130. If the width would go negative, it
	                // collapses to 0 at the split.
	                if (offsetColEnd < frColPos && rect.left < colfmin) {
	                    widthSpan = widthSpan + offsetColEnd - frColPos;
	                    if (widthSpan < 0) {
	                    	widthSpan = 0;
	                    }
	                    offsetColEnd = frColPos;
	                }
	            }
	            
	            // The scrolled part is hidden entirely behind the frozen pane, so it gets no
	            // width.
	            if (rect.right >= colfmin && frColPos > offsetColEnd + widthSpan) {
	            	widthSpan = 0;
	            }
	            
	            // A range that starts right of the split must not be drawn over the frozen
	            // columns, so its start is pinned to the split line.
	            if (rect.left >= colfmin && frColPos > offsetColStart) {
	            	offsetColStart = frColPos;
	            }
	            
	            // The rows follow the same rules as the columns above, using the split line at
	            // frRowPos.
	            frRowPos = getRowTop(rowfmin) + rowPosY + 2 - _fr_scrollY;
	
	            if (rect.top < rowfmin) {
	                offsetRowStart = getRowTop(rowmin) + rowPosY + 2;
	                offsetRowStart -= _fr_scrollY;
	            } else {
	                offsetRowStart = getRowTop(rowmin) - _scrollY + rowPosY + 2 - _fr_scrollY;
	            }
	
	            if (rect.bottom < rowfmin) {
	                offsetRowEnd = getRowTop(rowmax) + rowPosY + 2;
	                offsetRowEnd -= _fr_scrollY;
	            } else {
	                offsetRowEnd = getRowTop(rowmax) - _scrollY + rowPosY + 2 - _fr_scrollY;
	                
	                if (offsetRowEnd < frRowPos && rect.top < rowfmin) {
		                heightSpan = heightSpan + offsetRowEnd - frRowPos;
		                if (heightSpan < 0) {
		                	heightSpan = 0;
		                }
		                offsetRowEnd = frRowPos;
	                }
	            }
	
	            if (rect.bottom >= rowfmin && frRowPos > offsetRowEnd + heightSpan) {
	            	heightSpan = 0;
	            }
	
	            if (rect.top >= rowfmin && frRowPos > offsetRowStart) {
	            	offsetRowStart = frRowPos;
	            }
	        } else {
	            offsetColStart = getColumnLeft(colmin) - _scrollX - _fr_scrollX;
	            offsetRowStart = getRowTop(rowmin) - _scrollY - _fr_scrollY;
	            offsetColEnd = getColumnLeft(colmax) - _scrollX - _fr_scrollX;
	            offsetRowEnd = getRowTop(rowmax) - _scrollY - _fr_scrollY;
	            offsetColStart += colPosX + 2;
	            offsetRowStart += rowPosY + 2;
	            offsetColEnd += colPosX + 2;
	            offsetRowEnd += rowPosY + 2;
	        }
	        
	        cellBounds.colStart = offsetRowStart;      // y-offset of top row
	        cellBounds.colEnd = offsetRowEnd;          // y-offset of bottom row
	        cellBounds.rowHeight = heightSpan;         // height of the bottom row
	        cellBounds.firstCol = offsetColStart;      // x-offset of first column
	        cellBounds.bottom = offsetColEnd;          // x-offset of last column
	        cellBounds.colSpan = widthSpan;            // width of the last column
	    }
        return hit;
    }

    /**
     * Priority order: an auto-fill drag first, then formula-editing reference ranges, then the
     * ordinary selection. A single-cell selection is drawn only when bufferedFlag is set.
     */
    protected void drawSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        if (autoScroll) {
        	if (auxSelection != null) {
	        	drawFillHandle(canvas, paint, bounds);
	        } else if (cellEditor != null) {
	        	drawMultiSelection(canvas, paint, bounds);
	        } else if (bufferedFlag || !_selection.isSingleCell()) {
	        	// Touch on the selection is switched off first and re-enabled only once a visible
	        	// rectangle is drawn, so an off-screen selection keeps no stale hit rect.
	        	cellCache.setTouchActive(false);
	        	if (computeVisibleBounds(bounds, _selection)) {
		            int y1 = cellBounds.colStart;
		            int y2 = cellBounds.colEnd;
		            int hh = cellBounds.rowHeight;
		            int x1 = cellBounds.firstCol;
		            int x2 = cellBounds.bottom;
		            int ww = cellBounds.colSpan;
		
		            // Skips ranges whose computed width or height is zero or negative.
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            	cellRenderer.setLinkPaint(paint);
		                // The fill reaches one pixel past each side of the outline rect, so it
		                // covers the grid lines under the border.
		                int left = x1 - 1;
		                int top = y1 - 1;
		                int right = x2 + ww;
		                int bottom = y2 + hh;
		                cellCache.setTouchActive(true);
		                cellCache.setSelectionRect(left, top, right, bottom);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                if (longPressActive) {
			                float orig = paint.getStrokeWidth();
			                cellRenderer.setHighlightPaint(paint);
			                paint.setStrokeWidth(3);
			                canvas.drawRect(left, top, right, bottom, paint);
			                paint.setStrokeWidth(orig);
		                } else {
			                cellRenderer.setFilterPaint(paint);
			                canvas.drawRect(left, top, right, bottom, paint);
			                // Records the midpoint of the top edge, e.g. left 10 and right 50 give
			                // 30. This is only updated when no long press is active.
			                lastHandleX = (left + right) / 2;
			                lastHandleY = top;
		                }
		            }
	        	}
	        }
        }
    }

    
    /**
     * Requires dragState to be set. Draws dragState's selection as a translucent fill with a 2px
     * outline.
     */
    protected void drawOtherViewSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        if (autoScroll) {
        	if (computeVisibleBounds(bounds, dragState._selection)) {
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            paint.setFlags(0);
		            paint.setShader(null);
		            paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0x33c6e5f7);
                    int left = x1 - 1;
                    int top = y1 - 1;
                    int right = x2 + ww;
                    int bottom = y2 + hh;
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	
	                float orig = paint.getStrokeWidth();
	                paint.setStyle(Paint.Style.STROKE);
	                paint.setColor(0x990547ff);
	                paint.setStrokeWidth(2);
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	                paint.setStrokeWidth(orig);
	            }
        	}
        }
    }

    protected void drawSameSheetSelection(Canvas canvas, Paint paint, CellBounds bounds) {
        // Runs only when the drag comes from this same sheet model (reference equality).
        if (autoScroll && sheetModel == dragState.model) {
        	cellCache.setTouchActive(false);
        	if (computeVisibleBounds(bounds, _selection)) {
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            paint.setFlags(0);
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.FILL);
		            paint.setColor(0x55c6c6c6);
                    int left = x1;
                    int top = y1;
                    int right = x2 + ww;
                    int bottom = y2 + hh;
                    cellCache.setTouchActive(true);
                    cellCache.setSelectionRect(left, top, right, bottom);
                    canvas.drawRect(left, top, right, bottom, paint);
                    lastHandleX = (left + right) / 2;
                    lastHandleY = top;
	            }
        	}
        }
    }

    /**
     * Draws the auto-fill target with its round plus-sign handle at the bottom-right, then
     * outlines the source range. The source is only considered when the target passed the
     * visibility check.
     */
    protected void drawFillHandle(Canvas canvas, Paint paint, CellBounds bounds) {
    	if (auxSelection != null) {
    		cellCache.setTouchActive(false);
        	if (computeVisibleBounds(bounds, auxSelection.targetSelection)) {
        		paint.setFlags(0);
	            paint.setShader(null);
	            int y1 = cellBounds.colStart;
	            int y2 = cellBounds.colEnd;
	            int hh = cellBounds.rowHeight;
	            int x1 = cellBounds.firstCol;
	            int x2 = cellBounds.bottom;
	            int ww = cellBounds.colSpan;
	
	            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
	                int left = x1 - 1;
	                int top = y1 - 1;
	                int right = x2 + ww;
	                int bottom = y2 + hh;
		            paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0x80dfffcc);
	                cellCache.setTouchActive(true);
	                cellCache.setSelectionRect(left, top, right, bottom);
	                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
	                
	                float orig = paint.getStrokeWidth();
	                if (longPressActive) {
	                	paint.setStrokeWidth(3);
	                } else {
		                paint.setStrokeWidth(1);
	                }
	                paint.setStyle(Paint.Style.STROKE);
	                paint.setColor(0xff6de81b);
	                canvas.drawRect(left, top, right, bottom, paint);

	            	paint.setAntiAlias(true);
	                paint.setStrokeWidth(2);
	                
	                // For example, handleSize 12 gives offset 3, a centre 15px right of and below
	                // the corner, and plus-sign arms of 24/3 = 8px.
	                int size = auxSelection.handle.handleSize;
	                int offset = size >> 2;
	                int cx = right + size + offset;
	                int cy = bottom + size + offset;
	                // The 2px stroke is centred on the circle and the fill is drawn after it, so
	                // only the outer half of the ring stays visible around the light disc.
	                canvas.drawCircle(cx, cy, size, paint);
	                paint.setStyle(Paint.Style.FILL);
	                paint.setColor(0xffeeeeee);
	                canvas.drawCircle(cx, cy, size, paint);
	                paint.setColor(0xee000000);
	                int sign = size << 1;
	                sign = sign / 3;
	                canvas.drawLine(cx - sign, cy, cx + sign, cy, paint);
	                canvas.drawLine(cx, cy - sign, cx, cy + sign, paint);
	                
	                paint.setAntiAlias(false);
	                paint.setStrokeWidth(orig);
	            }

	            // This overwrites cellBounds and reuses the target's locals. It does not change
	            // the touch rect, which stays on the target.
	            if (computeVisibleBounds(bounds, auxSelection.sourceSelection)) {
		            y1 = cellBounds.colStart;
		            y2 = cellBounds.colEnd;
		            hh = cellBounds.rowHeight;
		            x1 = cellBounds.firstCol;
		            x2 = cellBounds.bottom;
		            ww = cellBounds.colSpan;
	
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
	                    int left = x1 - 1;
	                    int top = y1 - 1;
	                    int right = x2 + ww;
	                    int bottom = y2 + hh;
			            paint.setStyle(Paint.Style.FILL);
		                paint.setColor(0);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                paint.setStyle(Paint.Style.STROKE);
		                paint.setColor(0xee000000);
		                float orig = paint.getStrokeWidth();
		                paint.setStrokeWidth(3);
		                canvas.drawRect(left, top, right, bottom, paint);
		                paint.setStrokeWidth(orig);
		            }
	            }
        	}
    	}
    }

	/**
	 * Draws every reference range of the cell editor that belongs to the active sheet. The current
	 * range is drawn last, on top of the others, and is the only one given a touch rect.
	 */
	protected void drawMultiSelection(Canvas canvas, Paint paint, CellBounds bounds) {
    	if (cellEditor != null) {
    		cellCache.setTouchActive(false);
	    	int count = cellEditor.size();
	    	int sheetIdx = getActiveSheetIdx();
	    	CellBounds _bounds = bounds;
	    	
    		for (int i = 0; i < count; i++) {
    			if (i != cellEditor.getCurrentIndex()) {
	    			Selection r = cellEditor.getSelectionAt(i);
	    			
		    		if (r != null) {
	    				int sh = r.getSheetIndex();
	    				
	    				// A negative sheet index is drawn unless activeCell is on a different
	    				// sheet than the one shown. A non-negative index must match the active
	    				// sheet.
	    				if (sh < 0) {
	    					if (activeCell != null && activeCell._sheetIndex != sheetIdx) {
	    						continue;
	    					}
	    				} else if (sh != sheetIdx) {
	    					continue;
	    				}
	    			}
	    			
		    		if (r != null && computeVisibleBounds(_bounds, r)) {
			            int y1 = cellBounds.colStart;
			            int y2 = cellBounds.colEnd;
			            int hh = cellBounds.rowHeight;
			            int x1 = cellBounds.firstCol;
			            int x2 = cellBounds.bottom;
			            int ww = cellBounds.colSpan;
	
			            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
			            	int left = x1 - 1;
			            	int top = y1 - 1;
			            	int right = x2 + ww;
			            	int bottom = y2 + hh;
			            	int color = cellEditor.getFillColorAt(i);
			            	// Keeps the RGB of the range colour and forces a fixed partial alpha,
			            	// e.g. 0xff1e90c0 becomes 0x501e90c0.
			            	int fillColor = (color & 0xffffff) | 0x50000000;
		                    configurePaint(paint, false, fillColor);
		                    canvas.drawRect(left, top, right + 1, bottom + 1, paint);
			            }
		            }
	    		}
	    	}
	    	
	    	if (cellEditor.hasCurrentSelection()) {
    			Selection r = cellEditor.getCurrentSelection();
	    		
	    		if (r != null && computeVisibleBounds(_bounds, r)) {
    				int sh = r.getSheetIndex();

    				// Here the sheet check runs after computeVisibleBounds, and a mismatch leaves
    				// the whole method.
    				if (sh < 0) {
    					if (activeCell != null && activeCell._sheetIndex != sheetIdx) {
    						return;
    					}
    				} else if (sh != sheetIdx) {
    					return;
    				}

		            int y1 = cellBounds.colStart;
		            int y2 = cellBounds.colEnd;
		            int hh = cellBounds.rowHeight;
		            int x1 = cellBounds.firstCol;
		            int x2 = cellBounds.bottom;
		            int ww = cellBounds.colSpan;
	
		            if ((y1 < y2 + hh) && (x1 < x2 + ww)) {
		            	int left = x1 - 1;
		            	int top = y1 - 1;
		                int right = x2 + ww;
		                int bottom = y2 + hh;
		            	int fillColor = cellEditor.getFillColor();
		                configurePaint(paint, false, fillColor);
		                cellCache.setTouchActive(true);
		                cellCache.setSelectionRect(left, top, right, bottom);
		                canvas.drawRect(left, top, right + 1, bottom + 1, paint);
		                
		                float orig = paint.getStrokeWidth();
		                int color;
		                if (longPressActive) {
		                	color = cellEditor.getBorderColor();
		                	paint.setStrokeWidth(4);
			            } else {
		                	color = 0xee000000;
			                paint.setStrokeWidth(2);
		                }
	                    configurePaint(paint, true, color);
			            canvas.drawRect(left, top, right, bottom, paint);
			            paint.setStrokeWidth(orig);
		            }
	    		}
	    	}
    	}
    }

    /**
     * setFlags(0) also clears anti-aliasing and any other flags left by earlier drawing.
     */
    public void configurePaint(Paint paint, boolean stroke, int color) {
        paint.setFlags(0);
        paint.setShader(null);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
    }

    private final int[] greenGradientColors = {0xffffffff, 0x00bfbfbf};

    /**
     * Draws an autofilter arrow at the right edge of each filter column on the row from fm.bDa(),
     * clipped to the visible area; it returns without drawing when the sheet has no filter
     * manager.
     */
    protected void drawFilterButtons(Canvas canvas, Paint paint, CellBounds visible) {
        aa fm = sheetModel.getFilterManager();
        if (fm == null)
            return;

        try {
            boolean hasFilters = true;
            int leftMin = fm.bQI();
            int leftMax = fm.bLe();
            int top = fm.bDa();
            boolean sheetIsProtected = sheetModel.isSheetProtected();
            int scrollX = 0;
            int scrollY = 0;
            // The visible bounds are used as rows leftEdge..topEdge and columns
            // rightEdge..bottomEdge, as in drawRows; with no frozen panes the filter row must be
            // inside the visible rows and the column range must overlap the visible columns.
            if (!sheetIsProtected) {
                {
                    if (visible.leftEdge > top ||
                            top > visible.topEdge || leftMin > visible.bottomEdge || leftMax < visible.rightEdge)
                        hasFilters = false;
                    else {
                        // Narrow the filter columns to the visible ones so the loop below draws
                        // only buttons on screen.
                        if (leftMin < visible.rightEdge)
                            leftMin = visible.rightEdge;
                        if (leftMax > visible.bottomEdge)
                            leftMax = visible.bottomEdge;
                    }
                }
            } else {
                // When isSheetProtected() is true, getScrollY()/getScrollX() give the first
                // unfrozen row and column; rows and columns below them stay fixed and ignore
                // _scrollY/_scrollX.
                scrollY = sheetModel.getScrollY();
                scrollX = sheetModel.getScrollX();
                // A frozen filter row is always on screen vertically, and frozen filter columns
                // are not narrowed, because they do not scroll.
                if ((top > scrollY && visible.leftEdge > top) || leftMin > visible.bottomEdge || top > visible.topEdge ||
                        (leftMin > scrollX && leftMax < visible.rightEdge))
                    hasFilters = false;
                else {
                    if (leftMin > scrollX && leftMin < visible.rightEdge)
                        leftMin = visible.rightEdge;
                    if (leftMax > scrollX && leftMax > visible.bottomEdge)
                        leftMax = visible.bottomEdge;
                }
            }

            if (hasFilters) {
                int headingHeight = getHeadingRowHeightInPixels();
                int headingLeft = computeHeadingWidth(visible.topEdge);

                int rowTop;
                int frFilterTop = 0, frFilterLeft = 0;

                if (sheetIsProtected)
                {
                    // A frozen row is placed without _scrollY; a scrolled row also subtracts
                    // _scrollY, e.g. rowTop 200, _scrollY 150, heading 20 gives 200 - 150 + 20 + 2
                    // = 72.
                    if (top < scrollY)
                        rowTop = getRowTop(top) + headingHeight + 2 - _fr_scrollY;
                    else
                        rowTop = getRowTop(top) - _scrollY - _fr_scrollY + headingHeight + 2;

                    // frFilterTop and frFilterLeft are the screen edges where the scrolled area
                    // starts; they stay 0 when nothing is frozen.
                    frFilterTop = getRowTop(scrollY) + headingHeight + 2 - _fr_scrollY;
                    frFilterLeft = getColumnLeft(scrollX) + headingLeft + 2 - _fr_scrollX;
                } else
                    rowTop = getRowTop(top) - _scrollY - _fr_scrollY + headingHeight + 2;

                Rect button = new Rect();
                Rect clip = new Rect();
                int dy = getRowHeightNoGap(top);
                button.top = rowTop;
                button.bottom = rowTop + dy;

                clip.top = rowTop - 1;
                clip.bottom = rowTop + dy + 1;

                // Skip the buttons when a scrolled filter row lies entirely under the frozen rows.
                if (top < scrollY || clip.bottom >= frFilterTop) {
                    // Cut a scrolled filter row at the frozen edge so its buttons do not paint
                    // over frozen rows.
                    if (top >= scrollY && clip.top < frFilterTop)
                        clip.top = frFilterTop;

                    boolean startWithUnfrozen = false;
                    int colWidth;
                    int width = getWidth();
                    int buttonLeft;
                    // Frozen filter columns come first at fixed positions; the scrolled ones are
                    // handled when the loop reaches scrollX.
                    if (scrollX > leftMin) {
                        startWithUnfrozen = true;
                        buttonLeft = getColumnLeft(leftMin) + headingLeft + 2 - _fr_scrollX;
                    } else
                        buttonLeft = getColumnLeft(leftMin) - _scrollX + headingLeft + 2 - _fr_scrollX;

                    clip.left = buttonLeft;
                    clip.right = width;

                    for (int col = leftMin; col <= leftMax; col++) {
                        // At the first unfrozen column, jump to the first visible column and
                        // recompute the x position with scrolling applied.
                        if (startWithUnfrozen && col >= scrollX) {
                            startWithUnfrozen = false;
                            if (col < visible.rightEdge) {
                                col = visible.rightEdge;
                                if (col > leftMax) // no need to go further
                                    break;
                            }

                            buttonLeft = getColumnLeft(col) - _scrollX - _fr_scrollX + headingLeft + 2;
                            colWidth = getColumnPixelWidth(col);

                            // Step past columns that end left of the frozen edge; they are hidden
                            // behind the frozen columns.
                            while (buttonLeft + colWidth < frFilterLeft && col <= visible.bottomEdge) {
                                buttonLeft += colWidth;
                                ++col;
                                colWidth = getColumnPixelWidth(col);

                            }
                            if (col > visible.bottomEdge || col > leftMax)
                                break;

                            clip.left = buttonLeft;
                            if (frFilterLeft > clip.left)
                                clip.left = frFilterLeft;
                        } else {
                            colWidth = getColumnPixelWidth(col);
                            if (sheetIsProtected && col >= scrollX && frFilterLeft > clip.left) {
                                clip.left = frFilterLeft;
                            }
                        }

                        button.left = buttonLeft;
                        button.right = buttonLeft + colWidth;
                        // A button that lies fully left of the clip is hidden and is not drawn.
                        if (clip.left < button.right) {
                            canvas.clipRect(clip, Region.Op.REPLACE);
                            drawFilterArrow(canvas, paint, button, fm.La(col));
                        }

                        // The next button is clipped from the right edge of this one.
                        clip.left = buttonLeft + colWidth;

                        buttonLeft += colWidth;
                    }
                    // Restore the full clip so later drawing is not limited to the last button.
                    canvas.clipRect(clipBounds2, Region.Op.REPLACE);
                }

            }

        } catch (Throwable th) {
        }
    }

    /**
     * Lazily creates backgroundPaint and gives it a radial gradient with radius mWidth / 2 centred
     * on (posx, posy); inverse selects the highlight colors.
     */
    private void setRadialGradient(float mWidth, float posx, float posy, boolean inverse) {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        Shader rs;
        if (!inverse) {

            // With null positions the colors are spread evenly from centre to radius, and CLAMP
            // repeats the edge color beyond it.
            rs = new RadialGradient(
                    posx,// x
                    posy,// y
                    (mWidth / 2.0f),                  // radius
                    greenGradientColors, // color array
                    null,                      // positions of each color
                    Shader.TileMode.CLAMP);

        } else {
            rs = new RadialGradient(
                    posx,// x
                    posy,// y
                    (mWidth / 2.0f),                  // radius
                    highlightColors, // color array
                    null,                      // positions of each color
                    Shader.TileMode.CLAMP);
        }

        backgroundPaint.setShader(rs);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the round button and a down-pointing triangle in the bottom-right corner of button;
     * nothing is drawn if computeFilterButtonSize() returns zero or less.
     */
    private void drawFilterArrow(Canvas canvas, Paint paint, Rect button, boolean inverse) {
        int height = button.height();
        int mAutofilterButtonRealSize = computeFilterButtonSize(height);
        float posx, posy;

        if (mAutofilterButtonRealSize <= 0) {
            return;
        }

        // The 2 leaves a gap above the cell's bottom line; e.g. size 12 and bottom 50 give y = 36.
        int realY = button.bottom - mAutofilterButtonRealSize - 2; // 2 point
        // up - down line
        // divider

        final int x = button.right;
        final int y = realY;

        // With size 12 and right 100 the circle centre is (94, 42) with radius 6.
        posx = x - (mAutofilterButtonRealSize / 2);
        posy = y + (mAutofilterButtonRealSize / 2);

        // draw circle
        setRadialGradient(mAutofilterButtonRealSize, posx, posy, inverse);

        canvas.drawCircle(posx,
                posy,
                (mAutofilterButtonRealSize / 2),
                backgroundPaint);
        // draw arrow
        Path mArrow = new Path();
        mArrow.reset();
        // For size 12, right 100 and y 36 the triangle runs (97, 40) to (91, 40) to (94, 44) and
        // back.
        mArrow.moveTo(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3));
        mArrow.lineTo((mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3));
        mArrow.lineTo(x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3));
        mArrow.lineTo(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (inverse) {
            paint.setColor(-67858);
        } else {
            paint.setColor(-1);
        }
        canvas.drawPath(mArrow, paint);

        // The outline is stroked over the filled triangle with the same three points.
        paint.setStyle(Paint.Style.STROKE);
        if (inverse) {
            paint.setColor(-5013145);
        } else {
            paint.setColor(-1435669139);
        }
        canvas.drawLine(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3), (mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3), paint);
        canvas.drawLine((mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3), x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3), paint);
        canvas.drawLine(x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3), x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3), paint);


    }

    /**
     * Draws the frame around the active cell, clamped to one row or column beyond the visible
     * bounds so the frame edges fall just off screen; it returns without drawing when cellEditor
     * is null.
     */
    protected void drawSelectionFrame(Canvas canvas, Paint paint, CellBounds visible) {
        if (cellEditor == null)
            return;

        // While a function is being edited on another sheet, the frame belongs to the sheet in
        // activeCell and is not drawn here.
        if (isFunctionEditActive() && getActiveSheetIdx() != activeCell._sheetIndex)
            return;

        boolean sheetIsProtected = sheetModel.isSheetProtected();
        int scrollX = 0;
        int scrollY = 0;
        if (sheetIsProtected) {
            scrollY = sheetModel.getScrollY();
            scrollX = sheetModel.getScrollX();
        }

        int rrow = activeRow;
        // Only scrolled rows and columns are clamped; frozen ones are always on screen.
        if (!sheetIsProtected || rrow >= scrollY) {
            if (rrow < visible.leftEdge - 1) rrow = visible.leftEdge - 1;
        }

        int rcol = activeCol;
        if (!sheetIsProtected || rcol >= scrollX)
            if (rcol < visible.rightEdge - 1)
                rcol = visible.rightEdge - 1;

        int brow = rrow;
        int bcol = rcol;

        if (brow > visible.topEdge + 1)
            brow = visible.topEdge + 1;

        if (bcol > visible.bottomEdge + 1)
            bcol = visible.bottomEdge + 1;

        // Draw when the active cell is visible, or when it sits in a frozen row or column that is
        // on screen even though the cell is outside the scrolled bounds.
        if (containsCell(visible) ||
                (sheetIsProtected && activeCol < scrollX && (visible.leftEdge <= activeRow && activeRow <= visible.topEdge || activeRow < scrollY)) ||
                (activeRow < scrollY && (visible.rightEdge <= activeCol && activeCol <= visible.bottomEdge || activeCol < scrollX))) {

            int headingHeight = getHeadingRowHeightInPixels();
            int headingWidth = computeHeadingWidth(visible.topEdge);

            int cellX, cellY, cellX2, cellY2;

            int rowDY = getRowHeightNoGap(activeRow);
            int colDX = getColumnPixelWidth(activeCol);

            if (sheetIsProtected) {
                // columns
                if (activeCol < scrollX)
                    cellX = getColumnLeft(rcol) + headingWidth + 2 - _fr_scrollX;
                else
                    cellX = getColumnLeft(rcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                int frozenX1 = getColumnLeft(scrollX) + headingWidth + 2 - _fr_scrollX;

                if (activeCol < scrollX) {
                    cellX2 = getColumnLeft(bcol) + headingWidth + 2 - _fr_scrollX;
                } else {
                    cellX2 = getColumnLeft(bcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                    // When the frame starts left of the frozen edge, its width is cut to the part
                    // right of that edge, and to 0 if none is left.
                    if (cellX2 < frozenX1 && activeCol < scrollX) {
                        colDX = cellX2 + colDX - frozenX1;
                        if (colDX < 0) {
                            colDX = 0;
                            cellX2 = frozenX1;
                        } else
                            cellX2 = frozenX1;
                    }
                }
                // A scrolled cell that ends left of the frozen edge is fully hidden, so its width
                // becomes 0.
                if (activeCol >= scrollX && frozenX1 > cellX2 + colDX) {
                    colDX = 0;
                }

                // Keep the frame of a scrolled cell from starting inside the frozen columns.
                if (activeCol >= scrollX && frozenX1 > cellX)
                    cellX = frozenX1;

                // rows

                int frozenY1 = getRowTop(scrollY) + headingHeight + 2 - _fr_scrollY;

                if (activeRow < scrollY)
                    cellY = getRowTop(rrow) + headingHeight + 2 - _fr_scrollY;
                else
                    cellY = getRowTop(rrow) - _scrollY + headingHeight + 2 - _fr_scrollY;


                if (activeRow < scrollY)
                    cellY2 = getRowTop(brow) + headingHeight + 2 - _fr_scrollY;
                else {
                    cellY2 = getRowTop(brow) - _scrollY + headingHeight + 2 - _fr_scrollY;

                    // Same trimming as for columns: the height is cut at the frozen row edge, and
                    // to 0 if nothing remains.
                    if (cellY2 < frozenY1 && activeRow < scrollY) {

                        rowDY = cellY2 + rowDY - frozenY1;

                        if (rowDY < 0) {
                            rowDY = 0;
                            cellY2 = frozenY1;

                        } else
                            cellY2 = frozenY1;

                    }
                }
                if (activeRow >= scrollY && frozenY1 > cellY2 + rowDY)
                    rowDY = 0;

                if (activeRow >= scrollY && frozenY1 > cellY)
                    cellY = frozenY1;

            } else {
                // no frozen panes
                cellX = getColumnLeft(rcol) - _scrollX - _fr_scrollX + headingWidth + 2;

                cellY = getRowTop(rrow) - _scrollY - _fr_scrollY + headingHeight + 2;
                cellX2 = getColumnLeft(bcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                cellY2 = getRowTop(brow) - _scrollY - _fr_scrollY + headingHeight + 2;
            }

            // An empty frame, e.g. one fully behind frozen panes, is not drawn.
            if (cellY >= cellY2 + rowDY || cellX >= cellX2 + colDX)
                return;

            cellRenderer.setCommentPaint(paint);

            // The first rectangle is one pixel larger on each side; the thick frame is drawn over
            // it.
            canvas.drawRect(
                    cellX - 1,
                    cellY - 1,
                    cellX2 + colDX + 1,
                    cellY2 + rowDY + 1, paint);
            cellRenderer.setFrozenPaint(paint);
            // The stroke width is restored after the thick frame so the shared paint is unchanged
            // for later drawing.
            float strokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(4);
            canvas.drawRect(
                    cellX - 1,
                    cellY - 1,
                    cellX2 + colDX,
                    cellY2 + rowDY, paint);
            paint.setStrokeWidth(strokeWidth);
        }
    }


    /**
     * Draws frozen rows first, then visible scrolled rows, each through drawRow, and restores the
     * full clip at the end.
     */
    protected void drawRows(Canvas canvas, Paint paint, CellBounds visible) {
        int rowY;
        int rowDY = 0;
        int frOffsetY = 0;

        int headingHeight = getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(visible.topEdge);
        Rect frCellRect = new Rect();
        Rect clip = new Rect();
        int width = getWidth();

        frCellRect.left = 1;
        frCellRect.right = headingWidth + 1;
        // if there is freeze in vertical direction
        int startRow = 0;
        boolean sheetIsProtected = sheetModel.isSheetProtected();
        // calculate rowY for first row

        if (sheetIsProtected) {
            startRow = sheetModel.getScrollY();
            rowY = getRowTop(0) + headingHeight + 2 - _fr_scrollY;

            // Frozen rows of zero height are skipped; rows ending above the top of the view only
            // advance rowY.
            for (int row = 0; row < startRow; ++row) {
                rowDY = getRowPixelHeight(row);
                if (rowDY != 0) {
                    if (rowDY + rowY >= 0)
                        rowY = drawRow(row, canvas, paint, visible, headingHeight, headingWidth, rowY, frCellRect,
                                clip, width, 0);
                    else
                        rowY += rowDY;
                }
            }
            // frOffsetY is the bottom of the frozen rows; scrolled rows are clipped below it.
            frOffsetY = rowY;
        }

        if (visible.leftEdge >= startRow)
            startRow = visible.leftEdge;
        rowY = getRowTop(startRow) - _scrollY - _fr_scrollY + headingHeight + 2;

        for (int r = startRow; r <= visible.topEdge; ++r) {
            rowY = drawRow(r, canvas, paint, visible, headingHeight, headingWidth, rowY, frCellRect, clip, width, frOffsetY);
        }

        canvas.clipRect(clipBounds2, Region.Op.REPLACE);

    }

    /**
     * Draws row r and returns the y of the next row; a zero-height row returns rowY unchanged. It
     * also records the active cell's position and size when r is the selected row.
     */
    protected int drawRow(int r, Canvas canvas, Paint paint,
                          CellBounds visible, int headingHeight, int headingWidth,
                          int rowY, Rect frCellRect, Rect clip, int width, int frOffsetY) {
        int rowDY = getRowPixelHeight(r);
        if (rowDY != 0) {
            frCellRect.top = rowY;
            frCellRect.bottom = rowY + rowDY - 1;

            // The clip starts two pixels above the row so the top border is included.
            clip.top = rowY - 1 - 1;
            clip.bottom = rowY + rowDY + 1;
            // A row that ends above frOffsetY is hidden under frozen rows and is only skipped
            // over.
            if (clip.bottom < frOffsetY) {
                rowY += rowDY;
                return rowY;
            }
            if (clip.top < frOffsetY)
                clip.top = frOffsetY;


            CellDrawable content;
            // scrollX stays -1 without frozen panes, and with 0 frozen columns startWithUnfrozen
            // is also cleared, so drawing starts at the first visible column.
            int scrollX = -1;
            boolean startWithUnfrozen = true;

            if (sheetModel.isSheetProtected()) {
                scrollX = sheetModel.getScrollX();
            }

            int cellX;

            int dx;
            int c = visible.rightEdge;

            // frozen columns are drawn first, starting with column 0
            if (scrollX > 0) {
                cellX = getColumnLeft(0) + headingWidth + 2 - _fr_scrollX;
                c = 0;
            } else {
                startWithUnfrozen = false;
                cellX = getColumnLeft(c) - _scrollX + headingWidth + 2 - _fr_scrollX;
            }


            clip.left = cellX;
            clip.right = width;

            ai row = sheetModel.getMergedRegion(r);

            org.apache.poi.hssf.usermodel.j cell = null;
            if (_selection.top == r) {
                activeCellY = frCellRect.top;
                activeCellHeight = rowDY;
                cell = sheetModel.getCellAt(_selection.top, _selection.left);
                if (cell != null && cell.bOC() != null) {
                    int topA = cell.bOC().bDa();
                    int bottomA = cell.bOC().bDb();
                    headingsVisible = true;
                    // the selected cell may span several merged rows
                    if (topA != bottomA) {
                        activeCellHeight = 0;
                        // Merged rows add up, e.g. rows of 20, 20 and 30 pixels give
                        // activeCellHeight 70.
                        for (; topA <= bottomA; ++topA)
                            activeCellHeight += getRowPixelHeight(topA);
                    }
                }
            }
            // first column covered by the cell drawn in the current iteration
            int firstCol = c;

            while (c <= visible.bottomEdge) {
                // After the frozen columns, jump to the first visible column; columns hidden
                // behind the frozen ones are skipped but still record the active cell.
                if (startWithUnfrozen && c >= scrollX) {
                    startWithUnfrozen = false;
                    if (c < visible.rightEdge)
                        c = visible.rightEdge;

                    int frozenRight = clip.left;
                    cellX = getColumnLeft(c) - _scrollX - _fr_scrollX + headingWidth + 2;
                    dx = getColumnPixelWidth(c);

                    while (cellX + dx < frozenRight && c <= visible.bottomEdge) {
                        if (_selection.top == r && _selection.left == c) {
                            activeCellX = cellX;
                            activeCellWidth = dx;
                            if (headingsVisible && cell != null && cell.bOC() != null) {
                                int leftA = cell.bOC().bCd();
                                int rightA = cell.bOC().bCe();
                                if (leftA != rightA) {
                                    activeCellWidth = 0;
                                    for (; leftA <= rightA; ++leftA)
                                        activeCellWidth += getColumnPixelWidth(leftA);
                                }
                            }

                        }
                        cellX += dx;
                        ++c;
                        dx = getColumnPixelWidth(c);
                    }
                    if (c > visible.bottomEdge)
                        break;

                    // The clip for scrolled cells never starts left of the frozen edge.
                    clip.left = cellX;
                    if (frozenRight > clip.left)
                        clip.left = frozenRight;
                }
                canvas.clipRect(clip, Region.Op.REPLACE);

                dx = getColumnPixelWidth(c);


                frCellRect.left = cellX;
                // right is inclusive, hence the -1.
                frCellRect.right = cellX + dx - 1;

                content = sheetModel.createCellDrawable(row, r, c, cellRenderer, renderer, getDefaultCharWidthInPixels());
                int drawnWidth = 0;
                if (content != null) {
                    drawnWidth = content.measureWidth(canvas, paint, frCellRect);
                }

                if (_selection.top == r) {
                    // firstCol keeps its value across the jump above, so this range also covers
                    // the skipped columns.
                    if (firstCol <= _selection.left &&
                            c >= _selection.left)
                        activeCellColor = drawnWidth;
                    if (_selection.left == c) {
                        activeCellX = cellX;
                        activeCellWidth = dx;
                        if (headingsVisible && cell != null && cell.bOC() != null) {

                            int left = cell.bOC().bCd();
                            int right = cell.bOC().bCe();
                            // the selected cell may span several merged columns
                            if (left != right) {
                                activeCellWidth = 0;
                                for (; left <= right; ++left)
                                    activeCellWidth += getColumnPixelWidth(left);
                            }
                        }
                    }
                }

                // The next cell's clip begins on this cell's last pixel column.
                clip.left = cellX + dx - 1;

                cellX += dx;
                ++c;
                firstCol = c;
            }
            rowY += rowDY;
            return rowY;
        }
        return rowY;
    }


    /**
     * Like drawRows, but rows go through drawFilterRow, which is told whether the row is the
     * filter row from fm.bDa(); frOffsetX is the x where scrolled columns start.
     */
    protected void drawRowsWithFilter(Canvas canvas, Paint paint, CellBounds visible) {
        int rowY;
        int rowDY = 0;
        int frOffsetY = 0;
        int frOffsetX = 0;

        int headingHeight = getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(visible.topEdge);

        int width = getWidth();
        Rect frCellRect = new Rect();
        Rect clip = new Rect();

        // if there is freeze in vertical direction
        int startRow = 0;
        boolean sheetIsProtected = sheetModel.isSheetProtected();
        // calculate rowY for first row
        boolean isFilterRow = false;
        int filterRow;

        aa fm = sheetModel.getFilterManager();
        if (fm != null) {
            filterRow = fm.bDa();
        } else {
            // -1 matches no row, so no row is marked as the filter row.
            filterRow = -1;
        }
        if (sheetIsProtected) {
            startRow = sheetModel.getScrollY();
            frOffsetX = getColumnLeft(sheetModel.getScrollX()) - _fr_scrollX
                    + headingWidth + 2;

            rowY = getRowTop(0) + headingHeight + 2 - _fr_scrollY;

            for (int row = 0; row < startRow; ++row) {
                if (fm != null)
                    isFilterRow = row == filterRow;

                rowDY = getRowPixelHeight(row);
                if (rowDY != 0) {
                    if (rowDY + rowY >= 0)
                        rowY = drawFilterRow(row, canvas, paint, visible, width, headingHeight, headingWidth, frCellRect,
                                clip, rowY, 0, frOffsetX, isFilterRow);
                    else
                        rowY += rowDY;
                }
            }
            frOffsetY = rowY;
        }

        if (visible.leftEdge >= startRow)
            startRow = visible.leftEdge;

        // start with the top row of the region that covers the first visible cell
        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(startRow, visible.rightEdge);
        if (cell != null && cell.bOC() != null) {
            // Starting at the region's top row lets a merged cell that begins above the view be
            // drawn from its real top; rowY for that row may be negative.
            startRow = cell.bOC().bDa();
        }

        rowY = getRowTop(startRow) - _scrollY - _fr_scrollY
                + headingHeight + 2;

        for (int r = startRow; r <= visible.topEdge; ++r) {
            if (fm != null)
                isFilterRow = r == filterRow;
            rowY = drawFilterRow(r, canvas, paint, visible, width, headingHeight, headingWidth, frCellRect, clip, rowY,
                    frOffsetY, frOffsetX, isFilterRow);

        }

        canvas.clipRect(clipBounds2, Region.Op.REPLACE);
    }

	
	/**
	 * Draws one row and returns the y just below it. A row with zero pixel height is skipped and
	 * top is returned unchanged. rect is the cell without its 1px gap; rect2 is the clip, one
	 * pixel larger on each side and never above odheight.
	 */
	protected int drawRow(int minRow, Canvas canvas, Paint paint, 
			CellBounds clipBounds, int canvasRight, int offsetX1, int offsetX2, Rect rect,
			Rect rect2, int top, int odheight, int odwidth, boolean drawBlackColors) {
		int originalHeight = getRowPixelHeight(minRow);
		if (originalHeight == 0) {
			return top;
		}
		int ypos = top;
		top = top + (originalHeight - 1);

		rect.top = ypos;
		rect.bottom = top;
		rect2.top = ypos - 1;
		rect2.bottom = top + 1;
		if (rect2.top < odheight) {
			rect2.top = odheight;
		}

		// -1 when not protected, so every column counts as scrolled.
		int minFreCol = sheetModel.isSheetProtected() ? sheetModel.getScrollX() : -1;
		int col = clipBounds.rightEdge;
		org.apache.poi.hssf.usermodel.j cell2 = sheetModel.getCellAt(minRow, col);
		if (cell2 == null || cell2.bOC() == null) {
			// The clip was clamped to odheight, so a row lying wholly above it has nothing to
			// draw.
			if (rect2.bottom < odheight) {
				return ypos + originalHeight;
			}
		} else if (minRow == cell2.bOC().bDa()){
			col = cell2.bOC().bCd();
		}

		boolean hasNoldCol = false;
		boolean currentCellDrawn = !bufferedFlag && _selection.top == minRow ? true : false;
		int i;
		// Walks left while isCellInView holds, at most 80 columns and never below column 0, to
		// bound the cost per row.
		for (i =0; i < 80 && col > 0; i++) {
			if (sheetModel.isCellInView(minRow, col)) {
				col--;
			} else {
				break;
			}
		}
		int left;
		// With frozen columns, drawing starts at column 0 and ignores _scrollX until minFreCol is
		// reached.
		if (minFreCol > 0) {
			left = getColumnLeft(0) + offsetX2 + 2 - _fr_scrollX;

			col = 0;
			hasNoldCol = true;
		} else {
			left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
		}

		rect2.left = left;
		// Scrolled columns are never clipped left of odwidth, so they cannot paint over the frozen
		// area.
		if (col >= minFreCol && odwidth > rect2.left) {
			rect2.left = odwidth;
		}
		boolean shiftCell = false;
		int width;
		boolean morePartsAvailable = true;
		ai row = sheetModel.getMergedRegion(minRow);
		while (morePartsAvailable) {
			width = getColumnPixelWidth(col);
			morePartsAvailable = col <= clipBounds.bottomEdge;
			rect2.right = canvasRight;
			// REPLACE resets the clip for each cell before it is intersected with clipBounds2.
			// Without it the clips of earlier cells would pile up and shrink to nothing.
			canvas.clipRect(rect2, Region.Op.REPLACE);
			canvas.clipRect(clipBounds2);
			int nextCol = col + 1;
			int nextLeft = left + width;
			// cells merged into the current one
			for (; nextCol <= clipBounds.bottomEdge && sheetModel.isMergedAt(row, nextCol)
					&& (!hasNoldCol || nextCol < minFreCol); nextCol++) {
				// In the scrolled part, merged columns left of the view are skipped by jumping to
				// clipBounds.rightEdge.
				if (!hasNoldCol && nextCol < clipBounds.rightEdge) {
					nextCol = clipBounds.rightEdge;
					nextLeft = getColumnLeft(nextCol) - _scrollX - _fr_scrollX + offsetX2 + 2;
				}
				if (shiftCell) {
					break;
				}
				rect.left = nextLeft;
				rect.right = nextLeft + getColumnWidthNoGap(nextCol);
				if (rect.right >= 0 || rect.left < canvasRight) {
					// The selection's left cell in this row is skipped once, then the flag is
					// cleared so later columns draw normally.
					if (currentCellDrawn && nextCol == _selection.left) {
						currentCellDrawn = false;
					} else {
						CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, nextCol, this.cellRenderer, renderer, getDefaultCharWidthInPixels());
						if (cellRenderer != null) {
							if (drawBlackColors && this.isFilterColumn(nextCol)) {
								int bbsize0 = computeFilterButtonSize(originalHeight - 1);
								// The filter button is carved out only if it is narrower than the
								// cell; otherwise the cell keeps its full width.
								if (bbsize0 < rect.width()) {
									rect.right -= bbsize0;
								}
							}
							cellRenderer.draw(canvas, paint, rect, this);
						}
					}
				}
				// One pixel of gap separates adjacent cells.
				nextLeft = rect.right + 1;
			}
			rect.left = left;
			rect.right = left + width - 1;
			// The clip reaches to the end of the merged run, so the first cell's content may
			// spread over the merged columns.
			rect2.right = nextLeft;
			if (rect2.right >= rect2.left) {
				if (currentCellDrawn && col == _selection.left) {
					currentCellDrawn = false;
				} else {
					CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, col, this.cellRenderer, renderer, getDefaultCharWidthInPixels());
					if (cellRenderer != null) {
						canvas.clipRect(rect2, Region.Op.REPLACE);
						canvas.clipRect(clipBounds2);
						if (drawBlackColors && this.isFilterColumn(col)) {
							int bbsize0 = computeFilterButtonSize(originalHeight - 1);
							if (bbsize0 < rect.width()) {
								rect.right -= bbsize0;
							}
						}
						cellRenderer.draw(canvas, paint, rect, this);
					}
				}
			}
			// The next cell's clip starts on the last pixel of this one.
			rect2.left = left + width - 1;
			// shiftCell is set when the scrolled part began at a bCd() column left of the view.
			// After that cell, drawing resumes at the first column in view.
			if (shiftCell) {
				col = clipBounds.rightEdge;
				if (col < minFreCol) {
					col = minFreCol;
				}
				shiftCell = false;
				left = rect2.left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
			} else {
				left = nextLeft;
				col = nextCol;
			}

			// leaving the frozen columns: continue with the first scrolled column
			if (hasNoldCol && nextCol >= minFreCol) {
				col = clipBounds.rightEdge;
				if (col < minFreCol) {
					col = minFreCol;
				}
				org.apache.poi.hssf.usermodel.j currentCell = sheetModel.getCellAt(minRow, col);
				if (currentCell != null && currentCell.bOC() != null && minRow == currentCell.bOC().bDa()) {
					col = currentCell.bOC().bCd();
					shiftCell = true;
				}
				left = rect2.left = getColumnLeft(col) - _scrollX - _fr_scrollX + offsetX2 + 2;
				hasNoldCol = false;
			}
			if (col >= minFreCol && odwidth > rect2.left) {
				rect2.left = odwidth;
			}
		}
		// the first unmerged cell after the scanned range may still need to be drawn
		i = sheetModel.getFirstVisibleRow();
		// The scan is capped at 40 columns past the last one drawn.
		if (i > col + 40) {
			i = col + 40;
		}
		int newCol = col;
		for (; newCol <= i && sheetModel.isMergedAt(row, newCol); ++newCol) {
		}
		if (newCol <= i) {
			org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(minRow, newCol);
			if (cell != null) {
				org.apache.poi.hssf.usermodel.k style = cell.bOR();
				// Drawn only when ao.n(style) returns 3, and not when it is the selection cell
				// that this row skips.
				if (style != null && ao.n(style) == 3 && (!currentCellDrawn || newCol != _selection.left)) {
					rect.left = getColumnLeft(newCol) - _scrollX - _fr_scrollX + offsetX2 + 2;
					rect.right = rect.left + getColumnWidthNoGap(newCol);

					rect2.right = rect.right;
					rect2.left = clipBounds2.left + offsetX2 + 2;

					CellContent cellRenderer = sheetModel.createCellDrawable(row, minRow, newCol, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if (cellRenderer != null && rect2.right >= rect2.left) {
						canvas.clipRect(rect2, Region.Op.REPLACE);
						canvas.clipRect(clipBounds2);
						if (drawBlackColors && this.isFilterColumn(newCol)) {
							int bbsize0 = computeFilterButtonSize(originalHeight - 1);
							if (bbsize0 < rect.width()) {
								rect.right -= bbsize0;
							}
						}
						cellRenderer.draw(canvas, paint, rect, this);
					}
				}
			}
		}
			
		return ypos + originalHeight;
	}

	protected String getRowLabel(int row) {
		return Integer.toString(row + 1);
	}

	/**
	 * Bijective base 26: there is no zero digit, hence the decrement after each division. Example:
	 * 27 gives 'B' (27 % 26 = 1), then 27 / 26 - 1 = 0 gives 'A', so "AB"; 26 gives "AA".
	 */
	protected String getColumnName(int col) {
		// A,B,... AA, AB, ...
		String name;
		if (col < 26) {
			name = Character.toString((char) ('A' + col));
		} else {
			StringBuilder builder = new StringBuilder();
			while (col >= 0) {
				char cc = (char) ('A' + col % 26);
				builder.insert(0, cc);
				col /= 26;
				--col;
			}
			name = builder.toString();
		}
		return name;
	}

	
	/**
	 * Returns the height of rows displayed in the heading
	 */
	protected int getHeadingRowHeightInPixels() {
		if (headingRowHeight == -1) {
			//read it from the font
			Paint paint = new Paint();
			cellRenderer.setTextPaint(paint);
			Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
			headingRowHeight =  metrics.bottom - metrics.top;
		}
		return headingRowHeight;
	}

	
	/**
	 * Leaves room for 2 to 5 digit widths depending on lastVisibleRow, plus 5 pixels. It also
	 * stores the width in firstColumnX, which getLastHeadingColumnWidth returns.
	 */
	protected int computeHeadingWidth(int lastVisibleRow) {
		if (lastVisibleRow < 100) {
			firstColumnX = (int)getDefaultCharWidthInPixels()*2;
		} else if (lastVisibleRow < 1000){
			firstColumnX = (int)getDefaultCharWidthInPixels()*3;
		} else if (lastVisibleRow < 10000){
			firstColumnX = (int)getDefaultCharWidthInPixels()*4;
		} else {
			firstColumnX = (int)getDefaultCharWidthInPixels()*5;
		}
		return firstColumnX + 5;
	}

	
	protected int getLastHeadingRowHeight() {
		return headingRowHeight;
	}

	
	protected int getLastHeadingColumnWidth() {
		return firstColumnX;
	}

	
	/**
	 * 0 when the sheet is not protected.
	 */
	public int getFreezeRow() {
		return this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollY() : 0;
	}

	public int getFreezeCol() {
		return this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollX() : 0;
	}

	public int getRowHeightInPixels(int row) {
		int rowTwips = sheetModel.getRowSize(row, true);
		return renderer.twipsToPixels(rowTwips);
	}

	
	/**
	 * Column sizes are in 1/256 of a character; +128 rounds to nearest. Example: size 2560 at 7 px
	 * per char gives (17920 + 128) / 256 = 70.
	 */
	public int getColumnWidthInPixels(int col) {
		float defaultCharSize = (float)this.getDefaultCharWidthInPixels() ;
		float columnSize = (float)sheetModel.getColumnSize(col, true);
		// in pixels = (colsize * defaultCharSize + 128) / 256
		return (int)((columnSize * defaultCharSize + 128f) / 256f);
	}

	
	/**
	 * Gets the max height of the filter button in pixels
	 * @return int the height in pixels
	 */
	public int getMaxFilterButtonHeight() {
		return renderer.doubleToPixels(14);
	}

	/**
	 * Converts a distance in EMU units to pixels in cellviews coordinates
	 */
	public int emuToPixels(int emus) {
		// Without a renderer, 914400 EMU per inch map to 144 pixels, so 914400 gives 144.
		return this.renderer == null ? (int) ((emus * 144) / 914400.0f) : this.renderer.pixelsToTwips(emus);
	}

	
	/**
	 * Converts a distance in pixels to EMU units in cellviews coordinates
	 */
	public int pixelsToEmu(int pixels) {
		return (this.renderer == null ? (int) (((pixels * 914400.0f)) / 144.0f) : this.renderer.pixelsToEmu(pixels));
	}

	
	/**
	 * @param rownum
	 * @return pixel height of a row, trimming the hidden rows
	 */
	public int getRowHeightNoGap(int rownum) {
		// rowOffsets[r] is the top of row r, so the difference minus the 1px gap is the height.
		// Rows from length - 2 on fall back to the model.
		if(rowOffsets == null)
			return renderer.twipsToPixels(sheetModel.getRowSize(rownum, true));
		else
		if(rownum < 0)
			return 0;
		if(rownum >= rowOffsets.length - 2)
			return renderer.twipsToPixels(sheetModel.getRowSize(rownum, true));
		else
			return rowOffsets[rownum + 1] - rowOffsets[rownum] - 1;
	}

	
	/**
	 * @param rownum
	 * @return pixel height of a row, including the gap between the rows
	 */
	public int getRowPixelHeight(int rownum) {
		// Hidden rows (size 0) get 0 with no gap, so they take no space; drawRow relies on this.
		if(rowOffsets == null) {
			int rpixelTwips = sheetModel.getRowSize(rownum, true);
			if(rpixelTwips > 0)
				return renderer.twipsToPixels(rpixelTwips) + 1;
			else
				return 0;
		}
		if(rownum < 0)
			return 0;
		else
		if(rownum >= rowOffsets.length - 2) {
			int rpixelTwips = sheetModel.getRowSize(rownum, true);
			if(rpixelTwips > 0)
				return renderer.twipsToPixels(rpixelTwips) + 1;
			else
				return 0;
		}
		else
			return rowOffsets[rownum + 1] - rowOffsets[rownum];
	}

	
	public int getDefaultRowHeightInPixels() {
		return renderer.twipsToPixels(sheetModel.getLastVisibleColumn());
	}

	
	public int getDefaultColWidthInPixels() {
		float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
		return (int)((sheetModel.getZoomLevel()*cachedCharWidth + 128f) / 256f); 
	}

	
	/**
	 * @param colnum
	 * @return pixel width of a column, not including the gaps between the columns
	 */
	public int getColumnWidthNoGap(int colnum) {
		if(colOffsets == null) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			// in pixels = (colsize * defaultCharSize + 128) / 256
			return (int)((cachedCharWidth * (sheetModel.getColumnSize(colnum, true) ) + 128f) / 256f);
		}
		if(colnum < 0)
			return 0;
		
		if(colnum >= colOffsets.length - 2) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			return (int)((cachedCharWidth * (sheetModel.getColumnSize(colnum, true)) + 128f) / 256f);
		}
		
		else
			return colOffsets[colnum + 1] - colOffsets[colnum] - 1;
	}

	
	/**
	 * @param colnum
	 * @return pixel width of a column, including the gaps between the columns
	 */
	public int getColumnPixelWidth(int colnum) {
		if (colOffsets == null) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			// in pixels = (colsize * defaultCharSize + 128) / 256
			int pixw = (int)((cachedCharWidth * sheetModel.getColumnSize(colnum, true) + 128f) / 256f);
			// Zero-width columns get no gap pixel.
			return (pixw <= 0) ? pixw : pixw + 1; 
		}
		if (colnum < 0) {
			return 0;
		}
		
		if (colnum >= colOffsets.length - 2) {
			float cachedCharWidth = this.cachedCharWidth < 0 ? this.getDefaultCharWidthInPixels() : this.cachedCharWidth;
			int pixw = (int)((cachedCharWidth * sheetModel.getColumnSize(colnum, true) + 128f) / 256f);
			return (pixw <= 0) ? pixw : pixw + 1; 
		} else {
			return colOffsets[colnum + 1] - colOffsets[colnum];
		}
	}

	/**
	 * Gets the default char width in pixels
	 * @return float the char width in pixels
	 */
	public float getDefaultCharWidthInPixels() {
		if(this.cachedCharWidth < 0)
			this.cachedCharWidth = renderer.doubleFloat(6.1023F);
		return this.cachedCharWidth;
	}

	
	public int getColumnScreenLeft(int col) {
		int columnLeft = getColumnLeft(col);
		int minFreCol = this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollX() : -1;
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop)));
		if (minFreCol > col) {
			columnLeft += computeHeadingWidth + 2 - _fr_scrollX;
		} else {
			columnLeft += computeHeadingWidth - _scrollX - _fr_scrollX + 2;
		}
		return columnLeft;
	}

	
	public int getColumnScreenRight(int col) {
		int columnLeft = getColumnLeft(col);
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop))) - _scrollX - _fr_scrollX + 2;
		columnLeft += computeHeadingWidth;
		return columnLeft;
	}

	/**
	 * Keeps the content under (viewXCenter, viewYCenter) fixed. The cell under that point and the
	 * offset within it must be read before setZoom and the rebuild, because afterwards positions
	 * are in the new zoom. colY is a row index. previousZoom must not be 0.
	 */
	private void applyZoom(int previousZoom, int realNewZoom, int viewXCenter, int viewYCenter) {
		int logicalPixelX = _scrollX + _fr_scrollX + viewXCenter;
		int logicalPixelY = _scrollY + _fr_scrollY + viewYCenter;
		int colX = columnAtPixel(logicalPixelX, scratchPoint);
		int pixelXShiftLeft = logicalPixelX - scratchPoint._value;
		int colY = this.rowIndexAt(logicalPixelY, scratchPoint);
		int pixelYShiftLeft = logicalPixelY - scratchPoint._value;
			
		int frXshifted = (_fr_scrollX * 100) / previousZoom;
		int frYshifted = (_fr_scrollY * 100) / previousZoom;
		_fr_scrollX = (frXshifted * realNewZoom) / 100;
		_fr_scrollY = (frYshifted * realNewZoom) / 100;
			
		this.zoomPercent = realNewZoom;
		renderer.setZoom(this.zoomPercent);
		
		resetAllSizes();
		rebuildRowOffsets();
		rebuildColOffsets();
	
		// Scales with rounding. Example: offset 30 from zoom 75 to 150 gives (4500 + 37) / 75 =
		// 60.
		pixelXShiftLeft = (pixelXShiftLeft * realNewZoom + previousZoom / 2) / previousZoom;
		pixelYShiftLeft = (pixelYShiftLeft * realNewZoom + previousZoom / 2) / previousZoom;
		_scrollX = pixelXShiftLeft + (getColumnLeft(colX) - _fr_scrollX) - viewXCenter;
		_scrollY = getRowTop(colY) - _fr_scrollY + pixelYShiftLeft - viewYCenter;
		this.onScrollPositionChanged();
		
	}

	
	public int getColumnScreenEnd(int col) {
		int columnLeft = getColumnLeft(col);
		int scrollLeft = _scrollX + _fr_scrollX;
		int scrollTop = _scrollY + _fr_scrollY;
		int computeHeadingWidth = computeHeadingWidth(getLastVisibleRow(
				new Rect(scrollLeft, scrollTop, getWidth() + scrollLeft, getHeight() + scrollTop))) + 2 - _fr_scrollX;
		columnLeft += computeHeadingWidth;
		return columnLeft;
	}

	
	public int getRowScreenTop(int row) {
		int rowTop = getRowTop(row);
		int minFreRow = this.sheetModel.isSheetProtected() ? this.sheetModel.getScrollY() : -1;
		int lastHeadingRowHeight = this.getHeadingRowHeightInPixels();
		// Rows above the frozen count ignore _scrollY.
		if (minFreRow > row) {
			rowTop += lastHeadingRowHeight + 2 - _fr_scrollY;
		} else {
			rowTop += lastHeadingRowHeight + 2 - _scrollY - _fr_scrollY;
		}
		return rowTop;
	}

	
	public int getRowScreenBottom(int row) {
		int rowperc = this.getHeadingRowHeightInPixels() + 2 - _scrollY - _fr_scrollY;
		return getRowTop(row) + rowperc;
	}

	
	public int getRowScreenEnd(int row) {
		int rowperc = this.getHeadingRowHeightInPixels() + 2 - _fr_scrollY;
		return getRowTop(row) + rowperc;
	}

	

	public int getScrollOffsetY(){
		return _scrollY;
	}

	
	public int getScrollOffsetX(){
		return _scrollX;
	}

	
	/**
	 * Integer.MAX_VALUE passes through as a sentinel. Past the offsets table, each further row is
	 * taken at default height + 1. Example: a table of 10 and row 12 give rowOffsets[9] +
	 * height(9) + 2 * (default + 1).
	 */
	public int getRowTop(int row) {
		int result = Integer.MAX_VALUE;
		int leftEdge = result, minRow = 0;
		if(row == Integer.MAX_VALUE)
			leftEdge = Integer.MAX_VALUE;
		else
		if(rowOffsets == null) {
			leftEdge = 0;
			for(minRow = 0; minRow < row; minRow++)
				leftEdge += getRowPixelHeight(minRow);

		}
		else {
			if(row < 0)
				leftEdge = 0;
			else
			if(row >= rowOffsets.length) {
				int lastRow = rowOffsets.length - 1;
				leftEdge = rowOffsets[lastRow] + getRowPixelHeight(lastRow);
				lastRow++;
				if(row != lastRow)
					leftEdge += (row - lastRow)*(getDefaultRowHeightInPixels() + 1);
			}
			else
				leftEdge = rowOffsets[row];
		}
		result = leftEdge;
		
		return result;
	}

	
	public int getColumnLeft(int col) {
		int result = Integer.MAX_VALUE;
		int leftEdge = result, minCol = 0;
		if (col == Integer.MAX_VALUE)
			leftEdge = Integer.MAX_VALUE;
		else if (colOffsets == null) {
			leftEdge = 0;

			for (minCol = 0; minCol < col; minCol++)
				leftEdge += getColumnPixelWidth(minCol);

		} else {
			if (col < 0)
				leftEdge = 0;
			else if (col >= colOffsets.length) {
				int lastCol = colOffsets.length - 1;
				leftEdge = colOffsets[lastCol] + getColumnPixelWidth(lastCol);
				lastCol++;
				if (col != lastCol)
					leftEdge += (col - lastCol)
							* (getDefaultColWidthInPixels() + 1);
			} else
				leftEdge = colOffsets[col];
		}
		result = leftEdge;
		
		return result;
	}

	
	/**
	 * The loop stops once pos reaches topEdge, then steps back one. With 20px rows, 45 gives row
	 * 2, and 40, the exact top of row 2, gives row 1. When protected, the result is never before
	 * the frozen row count.
	 */
	public int getRowAtPixel(int topEdge) {
		int row, pos;
		if (!this.sheetModel.isSheetProtected()) {
			if (rowOffsets == null) {
				for (row = pos = 0; pos < topEdge; row++)
					pos += getRowPixelHeight(row);
				if (row != 0)
					row--;
			} else
				row = rowAtPixel(topEdge);
		} else {
			row = this.sheetModel.getScrollY();
			int rowTop = 0;
			if (rowOffsets == null) {
				for (int pos2 = 0; pos2 < row; pos2++)
					rowTop += getRowPixelHeight(pos2);
			} else{
				rowTop = this.getRowTop(row);
			}
			if (rowTop < topEdge) {
				if (rowOffsets == null) {
					for (pos = rowTop; pos < topEdge; row++)
						pos += getRowPixelHeight(row);
					if (row != 0)
						row--;
				} else
					row = rowAtPixel(topEdge);
			}
		}
		return row;
	}

	
	public int getRowAtOffset(int offset) {
		int row;
		
		if(rowOffsets == null) {	
			row = 0;
			int pos;
			for(pos = 0; pos < offset; row++){
				pos += getRowPixelHeight(row);
			}
			if(row != 0)
				row--;
		} else	{
			row = rowAtPixel(offset);
		}
			
		return row;
	}

	
	/**
	 * Finds the row at a logical y position; the holder receives the top of that row
	 */
	protected int findRowAt(int logicalY, IntHolder yOffsetHolder) {
		int rowStart = 0;
		int row;
		if(!this.sheetModel.isSheetProtected()) {
			if(rowOffsets == null)
			{
				row = 0;
				int newPos;
				for(int oldPos = 0; oldPos < logicalY; oldPos = newPos)
				{
					newPos = oldPos + getRowPixelHeight(row);
					row++;
					rowStart = oldPos;
				}

				if(yOffsetHolder != null)
					yOffsetHolder._value = rowStart;
				if(row != 0)
					row--;
			} else {
				row = rowIndexAt(logicalY, yOffsetHolder);
			}
		} else {
			row = sheetModel.getScrollY();
			int rowTop = 0;
			if (rowOffsets == null) {
				for (int pos2 = 0; pos2 < row; pos2++)
					rowTop += getRowPixelHeight(pos2);
			} else
				rowTop = getRowTop(row);
			if (rowTop >= logicalY) {
				if (yOffsetHolder != null) {
					yOffsetHolder._value = rowTop;
				}
			} else if (rowOffsets == null) {
				int newPos;
				for (; rowTop < logicalY; rowTop = newPos) {
					newPos = rowTop + getRowPixelHeight(row);
					row++;
					rowStart = rowTop;
				}

				if (yOffsetHolder != null)
					yOffsetHolder._value = rowStart;
				if (row != 0)
					row--;
			} else
				row = rowIndexAt(logicalY, yOffsetHolder);
		}
		return row;
		
	}

	
	/**
	 * Frozen rows are hit-tested in screen space plus _fr_scrollY. A y on a frozen row's bottom
	 * edge belongs to that row.
	 */
	protected int getRowAtScreenY(int y) {
		int row;
		if (sheetModel.isSheetProtected()) {
			int fs = y + _fr_scrollY;
			int minFire = sheetModel.getScrollY();
			int longPos = 0;
			for (row = 0; row < minFire; row++) {
				longPos += getRowPixelHeight(row);
				if (longPos >= fs) {
					return row;
				}
			}
			row = getRowAtPixel(_scrollY + fs); 
		} else {
			row = getRowAtPixel(_scrollY + _fr_scrollY + y);
		}
		
		return row;
	}

	
	/**
	 * Selects the row border within half a row height of y. In the upper half of a row it is the
	 * border above (row - 1) with a positive dragDelta; otherwise it is the row's own bottom with
	 * a negative dragDelta. A y exactly on a row top leaves dragEndCol at -1.
	 */
	protected void setRowToResizeByYScrollAware(int y) {
		IntHolder tmpPoint = new IntHolder();
		int row;
		dragEndCol = -1;
		if (this.sheetModel.isSheetProtected()) {
			int fs = y + _fr_scrollY;
			int minFire = this.sheetModel.getScrollY();
			int longPos = 0;
			for (row = 0; row < minFire; row++) {	
				int h1 = getRowPixelHeight(row);
				int h2 = getRowPixelHeight(row + 1);
				if (fs > longPos) {
					if ((fs - longPos) < h2 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} else {
					if ((longPos - fs) < h1 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} 
				longPos += h1;
				if (fs > longPos) {
					if ((fs - longPos) < h2 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} else {
					if ((longPos - fs) < h1 / 2) {
						this.dragDelta = fs - longPos;
						dragEndCol = row;
						return;
					}
				} 
				if (longPos >= fs) {
					return;
				}
			}
			fs = fs + _scrollY;
			row = findRowAt(fs, tmpPoint);
			longPos = tmpPoint._value;
			if (fs > longPos) {
				int h = getRowPixelHeight(row);
				if (fs - longPos < h / 2) {
					this.dragDelta = fs - longPos;
					this.dragEndCol = row - 1;
				} else {
					this.dragDelta = fs - longPos - h;
					this.dragEndCol = row;
				}
			}
		} else {
			y = y + _scrollY;
			y = y + _fr_scrollY;
			row = findRowAt(y, tmpPoint);
			int longPos = tmpPoint._value;

			if (y > longPos) {
				int h = getRowPixelHeight(row);
				if (y - longPos < h / 2) {
					this.dragDelta = y - longPos;
					this.dragEndCol = row - 1;
				} else {
					this.dragDelta = y - longPos - h;
					this.dragEndCol = row;
				}
			}
		}
	}

    public interface TableListener
    {
        void onSelectionChanged(String cellText, String cellPosition);

        void onStateChanged(boolean state);

        void onTextChanged(String text);
    }

    protected static class CellLocation
    {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean valid = false;
    }

    /**
     * Finds the column border nearest to view x and stores the column left of it in dragStartCol,
     * with dragDelta as the signed pixel distance from that border. dragStartCol stays -1 when no
     * border is found.
     */
    protected void setColumnToResizeByXScrollAware(int x)
    {
        dragStartCol = -1;
        if (sheetModel.isSheetProtected())
        {
            // Each pinned column border is tested within half a column width on either side. The
            // method stops with no resize as soon as the pointer lies left of a border that did
            // not match.
            int pos = x + _fr_scrollX;

            int newScrX = 0;
            int end = sheetModel.getScrollX();
            for (int col = 0; col < end; col++)
            {
                int oldW = getColumnPixelWidth(col);
                int newW = getColumnPixelWidth(col + 1);
                if (pos > newScrX)
                {
                    if (pos - newScrX < newW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                else
                {
                    if (newScrX - pos < oldW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                newScrX += oldW;
                if (pos > newScrX)
                {
                    if (pos - newScrX < newW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                else
                {
                    if (newScrX - pos < oldW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                if (newScrX >= pos)
                    return;
            }

            // Past the pinned columns, fall back to the ordinary hit test on the scrolled
            // position.
            int trueX = _scrollX + pos;

            IntHolder sc_s=new IntHolder();
            int col = columnAtPixel(trueX, sc_s);
            int scr_X = sc_s._value;
            if (trueX > scr_X)
            {
                int w = getColumnPixelWidth(col);
                if (trueX - scr_X < w / 2)
                {
                    dragDelta = trueX - scr_X;
                    dragStartCol = col - 1;
                }
                else
                {
                    dragDelta = trueX - scr_X - w;
                    dragStartCol = col;
                }
            }
        }
        else
        {
            // Example: a column starts at 300 and is 80 wide. trueX 310 lies in its left half, so
            // dragStartCol is the previous column and dragDelta is 10. trueX 370 gives this column
            // and dragDelta -10.
            int trueX = _scrollX + _fr_scrollX+x;
            IntHolder sc_s=new IntHolder();
            int col = columnAtPixel(trueX, sc_s);
            int scr_X = sc_s._value;
            if (trueX > scr_X)
            {
                int w = getColumnPixelWidth(col);
                if (trueX - scr_X < w / 2)
                {
                    dragDelta = trueX - scr_X;
                    dragStartCol = col - 1;
                }
                else
                {
                    dragDelta = trueX - scr_X - w;
                    dragStartCol = col;
                }
            }
        }
    }

    public int rowAtPosition(int y, IntHolder res)
    {
        int scroll = 0;
        // y arrives in EMU and is hit-tested in pixels.
        int ypos  = TableView.this.emuToPixels(y);
        int row;
        if (rowOffsets == null)
        {
            row = 0;
            // A y exactly on a row border gives the row above it, and y = 0 gives row 0.
            while (scroll < ypos)
            {
                scroll += getRowPixelHeight(row);
                row ++;
            }
            if (row > 0)
                row--;
        }
        else
        {
            row = rowAtPixel(ypos);
            if (res != null)
                scroll = getRowTop(row);
        }
        if (res != null)
            res._value = TableView.this.pixelsToEmu(ypos - scroll);
        return row;
    }

    public int columnAtPosition(int x, IntHolder res)
    {
        int scroll = 0;
        int xpos  = TableView.this.emuToPixels(x);
        int col;
        if (colOffsets == null)
        {
            col = 0;
            while (scroll < xpos)
            {
                scroll += getColumnPixelWidth(col);
                col ++;
            }

            if (col > 0)
                col--;
        }
        else
        {
            col = colAtPixel(xpos);
            if (res != null)
                scroll = getColumnLeft(col);
        }
        if (res != null)
            res._value = TableView.this.pixelsToEmu(xpos - scroll);
        return col;
    }

    public int columnIndexForPixel(int xpixel)
    {
        int col=0;
        if (!sheetModel.isSheetProtected())
        {
            if (colOffsets == null)
            {
                int scroll = 0;
                while (scroll<xpixel)
                {
                    scroll+=getColumnPixelWidth(col);
                    col++;
                }

                if (col!=0)
                    col--;
            }
            else
            {
                col = colAtPixel(xpixel);
            }
        }
        else
        {
            int pinnedCol=sheetModel.getScrollX();
            int startX=0;
            int x = 0;
            if (colOffsets == null)
            {
                for (; x< pinnedCol; x++)
                    startX+=getColumnPixelWidth(x);
            }
            else
            {
                startX = getColumnLeft(pinnedCol);
            }

            // Pixels at or left of the pinned columns' right edge map to the first unpinned
            // column. Example: two pinned columns of 64 px put startX at 128, so xpixel 100 gives
            // column 2.
            if (startX < xpixel)
            {
                if (colOffsets == null)
                {
                    // continue after the pinned columns
                    col = x;
                    while (startX<xpixel)
                    {
                        startX+=getColumnPixelWidth(col);
                        col++;
                    }

                    if (col!=0)
                        col--;
                }
                else
                {
                    col = colAtPixel(xpixel);
                }
            }
            else
                col=pinnedCol;
        }
        return col;
    }

    public int columnIndexForPixelNoOffset(int xpixel)
    {
        int col=0;
        if (colOffsets == null)
        {
            int scroll = 0;
            while (scroll<xpixel)
            {
                scroll+=getColumnPixelWidth(col);
                col++;
            }

            if (col!=0)
                col--;
        }
        else
        {
            col = colAtPixel(xpixel);
        }
        return col;
    }

    protected int columnAtPixel(int xpixel, IntHolder res)
    {
        int col=0;
        if (!sheetModel.isSheetProtected())
        {
            if (colOffsets == null)
            {
                int scroll = 0;
                int colStart = 0;
                while (scroll<xpixel)
                {
                    colStart = scroll;
                    scroll+=getColumnPixelWidth(col);
                    col++;
                }

                // res receives the left edge of the returned column.
                if (res!=null)
                    res._value = colStart;

                if (col!=0)
                    col--;
            }
            else
            {
                col = colIndexAt(xpixel, res);
            }
        }
        else
        {
            int pinnedCol=sheetModel.getScrollX();
            int startX=0;
            int x = 0;
            if (colOffsets == null)
            {
                for (; x< pinnedCol; x++)
                    startX+=getColumnPixelWidth(x);
            }
            else
            {
                startX = getColumnLeft(pinnedCol);
            }

            // At or left of the pinned edge, res receives that edge and the first unpinned column
            // is returned.
            if (startX >= xpixel)
            {
                if (res!=null)
                    res._value = startX;
                col=pinnedCol;
            }
            else
            {
                if (colOffsets==null)
                {
                    // continue after the pinned columns
                    col = x;
                    while (startX<xpixel)
                    {
                        startX+=getColumnPixelWidth(col);
                        col++;
                    }

                    if (res!=null)
                        res._value = startX;

                    if (col!=0)
                        col--;
                }
                else
                {
                    col = colIndexAt(xpixel, res);
                }
            }
        }
        return col;
    }

    protected int topRowOfRect(Rect visibleRect)
    {
        return getRowAtPixel(visibleRect.top);
    }

    protected int topRowOfRectLower(Rect visibleRect)
    {
        return getRowAtOffset(visibleRect.top);
    }

    protected int bottomRowOfRect(Rect visibleRect)
    {
        return getRowAtPixel(visibleRect.bottom);
    }

    protected int bottomRowOfRectLower(Rect visibleRect)
    {
        return getRowAtOffset(visibleRect.bottom);
    }

    protected int leftColumnOfRect(Rect visibleRect)
    {
        return columnIndexForPixel(visibleRect.left);
    }

    protected int rightColumnOfRect(Rect visibleRect)
    {
        return columnIndexForPixel(visibleRect.right);
    }

    protected int leftColumnOfRectNoOffset(Rect visibleRect)
    {
        return columnIndexForPixelNoOffset(visibleRect.left);
    }

    protected int rightColumnOfRectNoOffset(Rect visibleRect)
    {
        return columnIndexForPixelNoOffset(visibleRect.right);
    }

    /**
     * Both results are cached. lastRowSel holds the start of the range grown by
     * computeHorizontalScrollRange, and firstRow holds the maximum. They are recomputed only while
     * lastRowSel is -1 or firstRow is negative.
     */
    public int getMaxScrollX()
    {
        if ( lastRowSel == -1 || firstRow < 0)
        {
            int count = sheetModel.getFirstVisibleRow();
            int res = 0;
            for (int i = 0; i < count; i++)
                 res += getColumnPixelWidth(i);
            if (res < getWidth())
                lastRowSel = 0;
            else
                lastRowSel = (res - (getWidth() << 1) / 3);

            // Columns after the counted ones are assumed to have the default width plus one pixel.
            // Example: count 10, res 650, default width 64, view 800 give 650 + 246 * 65 - 800 =
            // 15840.
            firstRow = res + (255 - (count - 1)) * (getDefaultColWidthInPixels() + 1) - getWidth();
        }
        return firstRow;
    }

    public int getMaxScrollY()
    {
        if ( lastColSel == -1 )
        {
            int count = sheetModel.getLastVisibleRow();
            int res = 0;
            for (int i = 0; i < count; i++)
                 res += getRowPixelHeight(i);
            if (res < getHeight())
                lastColSel = 0;
            else
                lastColSel = (res - (getHeight() << 1) / 3);

            // Same scheme as getMaxScrollX, with rows up to 65535 at the default height plus one
            // pixel.
            firstCol = res + (65535 - (count - 1)) * (getDefaultRowHeightInPixels() + 1) - getHeight();
        }
        return firstCol;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // The range grows only 200 px beyond the furthest of the cached start and the current
        // scroll, never beyond the maximum. Scrolling keeps extending it.
        return Math.min(getMaxScrollX(), Math.max(lastRowSel, _scrollX) + getWidth() + 200);
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return Math.min(getMaxScrollY(), Math.max(lastColSel, _scrollY) + getHeight() + 200);
    }

    protected boolean scrollToCell(int selRow, int selCol)
    {
        boolean redraw = false;

        int rowTop = getRowTop(selRow) - _fr_scrollY;
        int colLeft = getColumnLeft(selCol) - _fr_scrollX;

        int rowHeight = getRowHeightNoGap(selRow);
        int colWidth = getColumnWidthNoGap(selCol);

        int scrX=0;
        int scrY=0;
        if (sheetModel.isSheetProtected())
        {
            int pinnedCol=sheetModel.getScrollX();
            int pinnedRow=sheetModel.getScrollY();

            // On a protected sheet, a cell at or past the pinned column must not be left under the
            // pinned area. The left limit moves right by the pinned width.
            if (selCol >= pinnedCol)
                scrX = getColumnLeft(pinnedCol) - _fr_scrollX;

            if (selRow>=pinnedRow)
                scrY = getRowTop(pinnedRow) - _fr_scrollY;
        }

        // Vertical adjust
        if (rowTop + rowHeight > _scrollY + getHeight() - getLastHeadingRowHeight() - 3)
        {
            _scrollY = rowTop + rowHeight - getHeight() + getLastHeadingRowHeight() + 3;
            redraw = true;
        }
        if (rowTop < _scrollY + scrY)
        {
            _scrollY = rowTop - scrY;
            redraw = true;
        }

        // Horizontal adjust
        if (colLeft + colWidth > _scrollX + getWidth() - getLastHeadingColumnWidth() - 3)
        {
            _scrollX = colLeft + colWidth - getWidth() + getLastHeadingColumnWidth() + 3;
            redraw = true;
        }
        if (colLeft < _scrollX + scrX)
        {
            _scrollX = colLeft - scrX;
            redraw = true;
        }

        if ( redraw )
        {
            updateScrollBars();
            invalidate();
        }

        return redraw;
    }

    /**
     * Scrolls view if necessary so that selection is visible
     */

    public boolean scrollSelectionIntoView(int height, int width)
    {
        if (sheetModel == null)
            return false;

        Selection sel = getActiveTouchSelection();

        boolean redraw = false;

        int rowTop = getRowTop(sel.top) - _fr_scrollY;
        int colLeft = getColumnLeft(sel.left) - _fr_scrollX;
        int rowBottom = getRowTop(sel.bottom) - _fr_scrollY;
        int colRight = getColumnLeft(sel.right) - _fr_scrollX;

        int rowHeight = getRowHeightNoGap(sel.bottom);
        int colWidth = getColumnWidthNoGap(sel.right);

        int scrX = 0;
        int scrY = 0;
        if (sheetModel.isSheetProtected())
        {
            int pinnedCol=sheetModel.getScrollX();
            int pinnedRow=sheetModel.getScrollY();

            if (sel.right >= pinnedCol)
                scrX = getColumnLeft(pinnedCol) - _fr_scrollX;

            if (sel.bottom>=pinnedRow)
                scrY = getRowTop(pinnedRow) - _fr_scrollY;
        }

        // Vertical adjust
        if (rowBottom + rowHeight > _scrollY + height - getHeadingRowHeightInPixels() - 3)
        {
            _scrollY = rowBottom + rowHeight - height + getHeadingRowHeightInPixels() + 3;
            redraw = true;
        }
        if (rowTop < _scrollY + scrY)
        {
            _scrollY = rowTop - scrY;
            redraw = true;
        }

        // Horizontal adjust
        if (colRight + colWidth > _scrollX + width - getLastHeadingColumnWidth() - 3)
        {
            _scrollX = colRight + colWidth - width + getLastHeadingColumnWidth() + 3;
            redraw = true;
        }
        if (colLeft < _scrollX + scrX)
        {
            _scrollX = colLeft - scrX;
            redraw = true;
        }

        // The active cell is fitted last so it stays visible even when the whole selection does
        // not fit.
        redraw |= scrollToCell(sel.selRow, sel.selCol);

        if (redraw)
        {
            updateScrollBars();
            invalidate();
        }

        return redraw;
    }

    /**
     * Returns text position of selection cell, e.g. "B12"
     */

    public String getCurrentCellPosition()
    {
        int selCol=_selection.selCol;
        int selRow=_selection.selRow;

        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(selRow, selCol);
        if (cell !=null && cell.bOC()!=null)
        {
            selRow=cell.bOC().bDa();
            selCol=cell.bOC().bCd();
        }
        // Negative indices are clamped to 0. The row number is 1-based, so row 11 gives a "12"
        // suffix.
        if (selCol<0)
            selCol=0;
        if (selRow<0)
            selRow=0;
        String colName=getColumnName(selCol);
        return "" + colName + (selRow+1);
    }

    /**
     * Returns the text of the selected cell
     */

    public String getSelectedCellText(boolean formatted)
    {
        return getCellText(_selection.selRow, _selection.selCol, false, formatted, true);
    }

    public String getCellText(int row, int col, boolean omitMerged, boolean formatted, boolean number)
    {
        org.apache.poi.hssf.usermodel.j cell=sheetModel.getCellAt(row, col);
        if (cell==null)
            return "";
        else
        {
            // use the cell that this one refers to
            if (cell.bOC()!=null)
            {
                row=cell.bOC().bDa();
                col=cell.bOC().bCd();
                cell=sheetModel.getCellAt(row, col);
                if (cell==null)
                    return "";
            }
            return formatCellValue(cell, omitMerged, formatted, number);
        }
    }

    /**
     * Returns the sum and the average of the numeric cells in the selection,
     * or null if there are fewer than two of them
     */

    public String getSelectionSummary()
    {        
        if (_selection == null)
            return null;

        // If it's a single cell, don't show the status.

        if (_selection.isSingleCell())
            return null;

        if (sheetModel == null)
            return null;

        // Iterate over selection only if it's not too large

        int top=_selection.top;
        int bottom=_selection.bottom;
        int left=_selection.left;
        int right=_selection.right;
        if (_selection.spansAllRows())
        {
            top=0;
            bottom=sheetModel.getLastVisibleRow();
        }
        if (_selection.spansAllColumns())
        {
            left=0;
            // A selection spanning all columns uses the count from getFirstVisibleRow, the same
            // count getMaxScrollX treats as the column count.
            right=sheetModel.getFirstVisibleRow();
        }

        // Example: rows 0 to 9 by columns 0 to 99 is 1000 cells and is summed. One more column
        // makes 1010 cells, and no summary is shown.
        int selLength = (bottom+1 - top) * (right - left + 1);

        if (selLength > 1000)
            return null;

        // Count and sum numerical values

        int count = 0;
        double sum = 0;
        String resultText = null;

        for (int row = top; row <= bottom; row++)
            for (int col = left; col <= right; col++)
        {
            try
            {
                org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
                if (cell != null)
                {
                    //ignore other cells of merged region
                    boolean ignore = false;
                    // Cells covered by a merged region are skipped unless they are the cell bOC()
                    // points to, so each region is counted once.
                    if (cell.bOC()!=null)
                    {
                        int row1 = cell.bOC().bDa();
                        int col1 = cell.bOC().bCd();
                        if (row != row1 || col != col1)
                            ignore = true;
                    }

                    if (!ignore)
                    {
                        int type = cell.bOE();
                        // formula: use the type of its cached result
                        if (type == 2)
                            type = cell.bOW();

                        // numeric
                        if (type == 0)
                        {
                            sum += cell.bOK();
                            count ++;
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // resultText is still null here, so any failure while reading cells yields no
                // summary.
                return resultText;
            }
        }

        if (_excelViewer == null)
            return null;

        // Format output

        if (count <= 1)
            return null;

        Format format;
        // Sum and average each choose their own formatter, so they can differ in format.
        format = HSSFDataFormatter.ai(sum) ? HSSFDataFormatter.fzN : HSSFDataFormatter.fzP;
        resultText = _excelViewer.getText(AppResources.StringIds.sum) + "=";
        resultText += format.format(new Double(sum));
        resultText += "   ";
        resultText += _excelViewer.getText(AppResources.StringIds.Average) + "=";
        double avg = sum / count;
        format = HSSFDataFormatter.ai(avg) ? HSSFDataFormatter.fzN : HSSFDataFormatter.fzP;
        resultText += format.format(new Double(avg));

        return resultText;
    }

    public String formatCellValue(org.apache.poi.hssf.usermodel.j cell, boolean omitMerged, boolean formatted, boolean number)
    {
        if (cell==null)
            return "";
        try
        {
            String text="";
            int type=cell.bOE();
            // With omitMerged set, a formula cell is formatted by its cached result type instead
            // of as "=" plus formula text.
            if ((type == 2) && (omitMerged))
                type = cell.bOW();
            switch (type)
            {
                case 3: // blank
                    text="";
                    break;

                case 0: // numeric
                    HSSFDataFormatter formatter=new HSSFDataFormatter();
                    if (HSSFDataFormatter.a(cell, _workBook.bSH().byd()))
                        text=formatter.l(cell);
                    else
                        if (HSSFDataFormatter.b(cell, _workBook.bSH().byd()))
                            text=formatter.k(cell);
                        else
                            if (number)
                            {
                                if (formatted)
                                    text = formatter.o(cell);
                                else
                                    text=formatter.n(cell);
                            }
                            else
                                text=formatter.m(cell);

                    break;

                case 1: // string
                    text=cell.bON().toString();
                    break;

                case 2: // formula
                    if (formatted)
                        text="="+cell.bOJ();
                    else
                        text="="+cell.bOH();
                    break;

                case 4: // boolean
                    text = cell.bOP() ? "true" : "false";
                    break;

                case 5: // error
                    text = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bOQ());
                    break;
                default:
                    // Unknown cell types, and any exception while formatting, give an empty
                    // string, never null.
                    return "";
            }
            return text;
        }
        catch (Throwable t)
        {
        }

        return "";
    }

    public float getCellAutoWidth(TextPaint paint, ViewContext viewContext, int row, int col, boolean omitMerged)
    {
        if (paint==null)
        {
            return 0;
        }

        if (sheetModel==null)
            return 0;

        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
        if (cell==null)
            return 0;

        String value=formatCellValue(cell, omitMerged, false, false);
        if (value==null)
            return 0;

        // Style lookup order: the cell's own style, then the style of the object
        // getMergedRegion(row) returns, then the style for the column.
        org.apache.poi.hssf.usermodel.k style = cell.bOR();
        if (style==null)
        {
            ai rowObj = sheetModel.getMergedRegion(row);
            if (rowObj!=null)
                style=rowObj.bRN();

            if (style==null)
                style=sheetModel.getCellStyleAt(col);
        }

        if (style!=null && _workBook!=null)
        {
            ab font = ao.a(style, _workBook);
            // A bRe() value of 700 selects a bold typeface, and bRb() adds italic.
            paint.setTypeface(
                    (700 == font.bRe()) ?
                            (font.bRb() ? Typeface.create(font.BD(), Typeface.BOLD_ITALIC) :
                                Typeface.create(font.BD(), Typeface.BOLD)
                            )
                            :
                            (font.bRb() ? Typeface.create(font.BD(), Typeface.ITALIC) :
                                Typeface.create(font.BD(), Typeface.NORMAL)
                            )
            );
            paint.setTextSize(viewContext.dipToPixels(font.bRa()));
        }
        else
        {
            paint.setTypeface(Typeface.DEFAULT);
            // With no style or no workbook, measures with the default typeface at 12 px.
            paint.setTextSize(12.0f);
        }



        int length = value.length();
        Rect bounds = new Rect();

        if (length > 0)
        {
            paint.getTextBounds(value, 0, length, bounds);
        }
        else
            return 0;

        // A negative cachedCharWidth means the cache is empty. resetCachedSizes sets it back to
        // -1.
        float charWidth = cachedCharWidth;
        if (charWidth < 0)
            charWidth = getDefaultCharWidthInPixels();

        float textWidth = bounds.width();
        // Example: indent level 2 with a 7 px char width adds 2 * 3 * 7 = 42 px.
        if (style != null && style.bNL())  // indentation counts as three characters per level
            textWidth += style.bNK()*3.0f*charWidth;

        // Result is in 1/256ths of a character width, plus half a character of padding. Example:
        // text 70 px and char width 7 give (70 + 3.5) / 7 * 256 = 2688.
        float rc = (textWidth + charWidth/2.0f) / charWidth * 256.0f;
        return rc;
    }

    public boolean onSelectionGesture(int row, int col)
    {
        selectCell(row, col);

        // scrollSelectionIntoView already invalidates when it scrolls, so this call covers only
        // the no-scroll case.
        if (!scrollSelectionIntoView(getHeight(), getWidth()))
            invalidate();

        boolean eventProcessed=true;
        // While a cell editor or an aux selection is active, the listener is not told about
        // selection changes.
        if (cellEditor==null && auxSelection==null)
        {
            listener.onSelectionChanged(getSelectedCellText(true), getCurrentCellPosition());
            notifyActiveCellText();
        }

        return eventProcessed;
    }

    public boolean isValidCell(int row, int col)
    {
        // Valid rows are 0 to 65534 and valid columns 0 to 254.
        return sheetModel!=null && row>=0 && col>=0 && col<255 && row<65535;
    }

    protected boolean moveSelectionBy(int colDelta, int rowDelta, boolean extend, boolean col)
    {
        // The extend flag inverts autoFilterEnabled only while the selection moves and scrolls. It
        // is inverted back afterwards.
        if (extend)
            autoFilterEnabled = !autoFilterEnabled;

        Selection sel=getActiveTouchSelection();

        int row=sel.selRow;
        int column=sel.selCol;

        row=nextVisibleIndex(row, rowDelta, true);
        column=nextVisibleIndex(column, colDelta, false);
        selectCell(row, column);

        if (!scrollSelectionIntoView(getHeight(), getWidth()))
            invalidate();

        if (extend)
            autoFilterEnabled = !autoFilterEnabled;

        if (col)
            notifyActiveCellText();

        String s = getSelectionSummary();
        _excelViewer.setSelectionSummary(s);
        _excelViewer.onSelectionMoved();

        return true;
    }

    // Moves delta visible rows or columns away from start, skipping hidden ones
    private int nextVisibleIndex(int start, int delta, boolean row)
    {
        int count=0;
        int pos=start;

        int maxIndex = (row) ? 0xffff : 0xff;
        if (delta>0)
        {
            int index;
            // Rows are searched up to 0xffff and columns up to 0xff. If fewer than delta visible
            // indices exist, the last visible one found is returned, or start if there are none.
            for (index=start+1; index<=maxIndex; index++)
            {
                if (( row && !sheetModel.isRowHidden(index)) || (!row && !sheetModel.isColumnHidden(index)))
                {
                    count++;
                    // Example: start 3, delta 2, row 4 hidden. Rows 5 and 6 are counted, and 6 is
                    // returned.
                    pos=index;
                }

                if (count==delta)
                    break;
            }

            if (index>maxIndex)
                return pos;
            else
                return index;
        }
        else if (delta<0)
        {
            int index;
            for (index=start-1; index>=0; index--)
            {
                if (( row && !sheetModel.isRowHidden(index)) || (!row && !sheetModel.isColumnHidden(index)))
                {
                    count--;
                    pos=index;
                }

                if (count==delta)
                    break;
            }

            if (index>=0)
                return index;
            else
                return pos;
        }

        return start;
    }

    public void resetCachedSizes()
    {
        cachedCharWidth = -1;
        headingRowHeight=-1;
        // Setting these to -1 forces getMaxScrollX and getMaxScrollY to recompute on their next
        // call.
        lastRowSel = -1;
        lastColSel = -1;
    }

    protected void resetAllSizes()
    {
        resetCachedSizes();
        sheetModel.refreshView();
    }

    public void resetZoom()
    {
        setZoom(75);
    }

    public void zoomIn()
    {
        try
        {
            // Rounds up to the next multiple of ten. 75 gives 80, 80 gives 90, capped at 150.
            int zoom = ((zoomPercent + 10) / 10) * 10;
            if (zoom > 150)
                zoom = 150;
            setZoom(zoom);
        }
        catch (Throwable t)
        {
        }
    }

    public void zoomOut()
    {
        try
        {
            // Rounds down to the next lower multiple of ten. 75 gives 70 and 80 gives 70. 30 gives
            // 20, which is clamped to 25, so 25 is the floor.
            int zoom = ((zoomPercent - 10 + 10 - 1) / 10) * 10;
            if (zoom < 25)
                zoom = 25;
            setZoom(zoom);
        }
        catch (Throwable t)
        {
        }
    }

	/**
	 * Same as setZoom but without invalidate().
	 */
	public void setZoomForTumbnail(int zoomPercent) {
		changeZoom(zoomPercent);
		rebuildRowOffsets();
		rebuildColOffsets();
		onZoomChanged();
	}

	public void setZoom(int zoomPercent) {
		changeZoom(zoomPercent);
		rebuildRowOffsets();
		rebuildColOffsets();
		onZoomChanged();
		invalidate();
	}

	private void changeZoom(int zoom) {
		// Out-of-range zooms are ignored here, while clampAndApplyZoom clamps them to 25..150.
		if (zoom > 150 || zoom < 25) {
			return;
		}
		if (zoom == zoomPercent) {
			return;
		}

		int centerX = (this.getWidth() >> 1);
		int centerY = (this.getHeight() >> 1);
		// The content point under the view centre is measured at 100% before the zoom changes,
		// then mapped back so that it stays under the centre. For example, with centre 400,
		// _scrollX 200 and zoom 75, the point is 800. At zoom 150, _scrollX becomes
		// 800*150/100-400 = 800. Integer division can drift this by a pixel.
		int vpContentWidth = (centerX + _scrollX) * 100 / zoomPercent;
		int vpContentHeight = (centerY + _scrollY) * 100 / zoomPercent;
		// Frozen scroll has no centre offset, so it only scales with the zoom.
		int frContentWidth = _fr_scrollX * 100 / zoomPercent;
		int frContentHeight = _fr_scrollY * 100 / zoomPercent;
		// zoomPercent must change only after the four content values above use the old zoom, and
		// before renderer and sizes are reset.
		zoomPercent = zoom;
		renderer.setZoom(zoomPercent);
		resetAllSizes();
		_scrollX = vpContentWidth * zoomPercent / 100 - centerX;
		_scrollY = zoomPercent * vpContentHeight / 100 - centerY;
		_fr_scrollX = zoomPercent * frContentWidth / 100;
		_fr_scrollY = zoomPercent * frContentHeight / 100;
	}

	public void zoomAround(int newZoom, PointF centerPt) {
		clampAndApplyZoom(newZoom, centerPt);
		postInvalidate();
	}

	private void clampAndApplyZoom(int newZoom, PointF centerPt) {
		if (newZoom > 150) {
			newZoom = 150;
		}
		if (newZoom < 25) {
			newZoom = 25;
		}
		if (newZoom == zoomPercent) {
			return;
		}
		int x = (int) centerPt.x;
		int y = (int) centerPt.y;
		applyZoom(zoomPercent, newZoom, x, y);
	}

	// Checks the displayed text of a cell against the search text and records the match position.
	private boolean matchesCell(org.apache.poi.hssf.usermodel.j c, CellInfo cell) {
		int cellType = c.bOE();
		if (!cell.locked && cellType == 2)
			cellType = c.bOW();
		String str = null;
		switch (cellType) {
		case 2:
			str = c.bOH();
			break;
		case 0:
			if (HSSFDataFormatter.a(c, _workBook.bSH().byd()))
				str = cell.formatter.l(c);
			else
				str = cell.formatter.m(c);
			break;
		case 1:
			str = c.bON().toString();
			break;
		case 4:
			str = c.bOP() ? "true" : "false";
			break;
		case 5:
			str = org.apache.poi.hssf.record.formula.eval.j.getText(c.bOQ());
			break;
		case 3:
			// Cells of type 3 never match.
			return false;
		default:
			break;
		}

		String search = cell.text;
		// Without wrapText the comparison ignores case. The lowercased search text is cached in
		// cell.format, so cell.format must be set back to null whenever cell.text changes.
		if (!cell.wrapText) {
			str = str.toLowerCase();
			if (cell.format == null)
				cell.format = cell.text.toLowerCase();

			search = cell.format;
		}
		boolean found;
		// shrinkToFit demands that the whole text be equal. Otherwise height gets the position of
		// the first occurrence.
		if (cell.shrinkToFit) {
			found = search.equals(str);
			cell.height = 0;
		} else {
			cell.height = str.indexOf(search);
			found = cell.height != -1;
		}
		// width 1 is how callers see a match. The search methods set it to 0 when the search ends
		// without one.
		if (found)
			cell.width = 1;
		return found;
	}


	public void findNext(CellInfo cell, boolean wrap) {
		int columnIndex = cell._col;
		int rowIndex = cell._row;
		// A _col or _row of -1 starts the search at the selection's top-left cell.
		if (columnIndex == -1)
			columnIndex = _selection.left;
		if (rowIndex == -1)
			rowIndex = _selection.top;
		if (cell.formatter == null)
			cell.formatter = new HSSFDataFormatter();

		int currentRow;
		int currentColumn;
		int lastRow;
		int lastColumn;
		// For a limited range, the first column is read from mergeEndRow and the last row from
		// mergeStartColumn. Both bounds are then capped at the sheet's extent.
		if (cell.mergeStartRow != -1) {
			currentRow = cell.mergeStartRow;
			currentColumn = cell.mergeEndRow;
			int rangeLastColumn = cell.mergeEndColumn;
			int rangeLastRow = cell.mergeStartColumn;
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			if (lastColumn >= rangeLastColumn)
				lastColumn = rangeLastColumn;

			if (lastRow >= rangeLastRow)
				lastRow = rangeLastRow;
		} else {
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			currentColumn = 0;
			currentRow = 0;
		}

		setSearchFlag(true);
		findNextFlag = true;
		// The search includes the start cell itself, so callers must move _col forward before
		// searching again.
		for (int r = rowIndex; r <= lastRow; ++r) {
			for (int c = r == rowIndex ? columnIndex : currentColumn; c <= lastColumn; ++c) {
				// Clearing the search flag cancels the search between cells. It then ends as "not
				// found" and leaves _row and _col unchanged.
				if (!isSearchFlag()) {
					findNextFlag = false;
					cell.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j sheetCell = sheetModel.getCellAt(r, c);
				if ((sheetCell != null) && matchesCell(sheetCell, cell)) {
					cell._row = r;
					cell._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		if (wrap) {
			// continue from the start of the range up to the starting cell
			for (int r = currentRow; r <= rowIndex; ++r) {
				int endColumn = r == rowIndex ? columnIndex : lastColumn;
				for (int c = currentColumn; c <= endColumn; ++c) {
					if (!isSearchFlag()) {
						findNextFlag = false;
						cell.width = 0;
						return;
					}
					org.apache.poi.hssf.usermodel.j sheetCell = sheetModel.getCellAt(r, c);
					if ((sheetCell != null) && matchesCell(sheetCell, cell)) {
						cell._row = r;
						cell._col = c;
						findNextFlag = false;
						return;
					}
				}

			}

			findNextFlag = false;
			cell.width = 0;
			return;
		}
		findNextFlag = false;
		cell.width = 0;
	}

	public void findPrevious(CellInfo cellHolder) {
		int startCol = cellHolder._col;
		int row = cellHolder._row;
		if (startCol == -1)
			startCol = _selection.left;
		if (row == -1)
			row = _selection.top;
		if (cellHolder.formatter == null)
			cellHolder.formatter = new HSSFDataFormatter();

		int firstRow;
		int lastRow;
		int firstColumn;
		int lastColumn;
		if (cellHolder.mergeStartRow != -1) {
			lastRow = cellHolder.mergeStartColumn;
			firstColumn = cellHolder.mergeEndRow;
			firstRow = cellHolder.mergeStartRow;
			int rangeLastColumn = cellHolder.mergeEndColumn;
			lastColumn = sheetModel.getFirstVisibleRow();
			if (lastColumn >= rangeLastColumn)
				lastColumn = rangeLastColumn;

		} else {
			lastColumn = sheetModel.getFirstVisibleRow();
			lastRow = sheetModel.getLastVisibleRow();
			firstRow = 0;
			firstColumn = 0;
		}

		setSearchFlag(true);
		findNextFlag = true;
		for (int r = row; r >= firstRow; --r) {
			for (int c = r == row ? startCol : lastColumn; c >= firstColumn; --c) {
				if (!isSearchFlag()) {
					findNextFlag = false;
					cellHolder.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(r, c);
				if ((cell != null) && matchesCell(cell, cellHolder)) {
					cellHolder._row = r;
					cellHolder._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		// continue from the end of the range back to the starting cell
		for (int r = lastRow; r >= row; --r) {
			int endColumn = r == row ? startCol : firstColumn;
			for (int c = lastColumn; c >= endColumn; --c) {
				if (!isSearchFlag()) {
					findNextFlag = false;
					cellHolder.width = 0;
					return;
				}
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(r, c);
				if ((cell != null) && matchesCell(cell, cellHolder)) {
					cellHolder._row = r;
					cellHolder._col = c;
					findNextFlag = false;
					return;
				}
			}

		}

		findNextFlag = false;
		cellHolder.width = 0;
	}

	public void replaceAll(Context context, CellInfo cellHolder) {
		try {
			sheetModel.scrollToBottom();
			captureStateBefore();
			// replacedCount is not reset here. A CellInfo that is used again must be zeroed first,
			// or earlier counts pass the > 0 check.
			replaceAllInternal(context, cellHolder);
			if (cellHolder.replacedCount > 0) {
				captureStateAfter();
				sheetModel.scrollToLeft();
			} else {
				sheetModel.invalidateSelection();
			}

		} catch (Throwable t) {
			sheetModel.invalidateSelection();
			throw new RuntimeException(t);
		}
	}

	public void replaceAllInternal(Context context, CellInfo cell) {
		setReplaceFlag(true);
		replaceAllFlag = true;
		// The loop stops when a search reports no match (width 0) or when the replace flag is
		// cleared.
		while (isReplaceFlag()) {
			// Without wrapping, each search only moves forward, so the loop ends at the end of the
			// range.
			findNext(cell, false);
			if (cell.width == 1) {
				replaceInCell(context, cell);
				// Moving past the replaced cell stops findNext from matching the same cell again
				// when the new text still contains the search text. Without it, the loop would
				// never end.
				++cell._col;
			}
			if (cell.width != 1)
				break;
		}

		replaceAllFlag = false;
	}

	public void replace(Context context, CellInfo cell) {

		try {
			sheetModel.scrollToBottom();
			captureStateBefore();
			cell.replacedCount = 0;
			replaceInCell(context, cell);
			if (cell.replacedCount > 0) {
				captureStateAfter();
				sheetModel.scrollToLeft();
			} else {
				sheetModel.invalidateSelection();
			}
		} catch (Throwable t) {
			sheetModel.invalidateSelection();
			throw new RuntimeException(t);
		}

		refreshView();
	}

	private void replaceInCell(Context context, CellInfo cell) {
		org.apache.poi.hssf.usermodel.j cellObj = sheetModel.getCellAt(cell._row,
				cell._col);
		// With no cell or no formatted text, nothing is replaced and the count is unchanged.
		if (cellObj != null) {
			String text = formatCellValue(cellObj, false, false, false);
			if (text != null) {
				IntHolder replacedCount = new IntHolder();
				String textAfter = ArrayUtils.replace(text, cell.text,
						cell.displayText, cell.wrapText, replacedCount);
				// The context's locale date format is passed on with the new text.
				DateFormat format = android.text.format.DateFormat.getDateFormat(context);
				sheetModel.showDateCell(cell._row, cell._col, textAfter, format);
				cell.replacedCount += replacedCount._value;
			}
		}
	}

	public boolean isSheetProtected() {
		return sheetModel.isSheetProtected();
	}

	
	public void showSelectedRow() {
		sheetModel.showRow(_selection.top);
	}

	public void hideSelectedColumn() {
		sheetModel.hideRow(_selection.left);
	}

	public void setColumnWidth(int colIndex, int position) {
		int w = getColumnWidthNoGap(colIndex);
		lastRowSel = -1;
		int delta = position - dragDelta;
		int newWidth = w + delta;
		int wMinMax = (int) (2 * getDefaultCharWidthInPixels());
		// A column cannot be narrower than two default characters. delta is clamped too, so the
		// offsets shift by the width actually applied.
		if (newWidth <= wMinMax) {
			delta = wMinMax - w;
		} else {
			wMinMax = newWidth;
		}

		// Widths are stored in 1/256 of a default character. For example, with 7 px characters, a
		// width of 70 px gives 70*256/7 = 2560.
		int sizeInChars = (int) ((wMinMax * 256) / getDefaultCharWidthInPixels());
		sheetModel.moveSelectionBy(colIndex, sizeInChars);
		shiftColOffsets(colIndex, delta);
		headingColumnX = getColumnLeft(dragStartCol + 1);
		if (sheetModel.isSheetProtected() && sheetModel.getScrollX() > dragStartCol)
			headingColumnX -= this._fr_scrollX;
		else
			headingColumnX -= this._scrollX
					+ this._fr_scrollX;
		headingColumnX += 2;
		headingColumnX += headingColumnOffset;
	}

	public void setRowHeight(int rowIndex, int position) {
		int h = getRowHeightNoGap(rowIndex);
		lastColSel = -1;
		int delta = position - dragDelta;
		int newHeight = h + delta;
		// A row cannot be lower than the heading row.
		if (newHeight <= getHeadingRowHeightInPixels()) {
			newHeight = getHeadingRowHeightInPixels();
			delta = newHeight - h;
		}
		sheetModel.extendSelectionTo(rowIndex, renderer.pixelsToTwipsRounded(newHeight));
		shiftRowOffsets(dragEndCol, delta);
		headingRowY = getRowTop(dragEndCol + 1);
		if (sheetModel.isSheetProtected() && sheetModel.getScrollY() > dragEndCol)
			headingRowY -= this._fr_scrollY;
		else
			headingRowY -= this._scrollY + this._fr_scrollY;
		headingRowY += 2;
		headingRowY += getHeadingRowHeightInPixels();
	}

	public void scrollToSelection() {
		sheetModel.scrollBy(_selection.top, _selection.left);
		invalidate();
	}

	public void scrollToTop() {
		sheetModel.scrollToTop();
	}

	@Override
	public void onFlagsChanged(boolean isFrozen, boolean freezeHoriz, boolean freezeVert) {
		
		// Freezing moves the current scroll into the frozen offset and restarts the main scroll at
		// 0. Unfreezing adds the frozen offset back, so the total stays the same. For example,
		// _scrollY 300 becomes _fr_scrollY 300 and then _scrollY 300 again.
		if (isFrozen) {
			if (freezeHoriz) {
				_fr_scrollY = this._scrollY;
				this._scrollY = 0;
			}

			if (freezeVert) {
				_fr_scrollX = this._scrollX;
				this._scrollX = 0;
			}
		} else {
			this._scrollX += _fr_scrollX;
			this._scrollY += _fr_scrollY;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
		}

		invalidate();
	}

	@Override
	public void onBeginEdit() {
		// Cached sizes must be reset before the offsets are rebuilt from them.
		resetCachedSizes();
		postInvalidate();
		rebuildRowOffsets();
		rebuildColOffsets();
		updateFreezeScroll();
	}

	@Override
	public void onEndEdit() {
		rebuildRowOffsets();
		rebuildColOffsets();
		postInvalidate();
		updateFreezeScroll();
	}

	private void notifyError(Throwable e) {
		if (errorListener != null) {
			errorListener.onError(e);
		}
	}

	/**
	 * synchronized only covers starting the task, not the fitting itself.
	 */
	public synchronized void autoFitColumn(Context context) {
		// The dialog cannot be cancelled. It is shown on the calling thread, and the fitting runs
		// on a new thread.
		ProgressDialog dialog = new ProgressDialog(context, 0);
		dialog.setTitle(context.getText(AppResources.string.please_wait));
		dialog.setCancelable(false);
		dialog.setMessage(context.getText(AppResources.string.fitting_column));
		dialog.show();
		Thread thread = new Thread(new AutoFitColumnTask(dialog));
		thread.start();
	}


	@Override
	public void onFormatChanged(boolean rowFormatChanged, int rowOrCol, short newSizeInPoints) {

		if (rowFormatChanged) {
			lastColSel = -1;
			// For rows, the size is converted as twips.
			int newHeightPx = renderer.twipsToPixels(newSizeInPoints);
			shiftRowOffsets(rowOrCol, (short) newHeightPx);
			headingRowY = getRowTop(rowOrCol + 1);
			if (sheetModel.isSheetProtected() && sheetModel.getScrollY() > rowOrCol)
				headingRowY -= this._fr_scrollY;
			else
				headingRowY -= this._scrollY
						+ this._fr_scrollY;
			headingRowY += 2;
			headingRowY += getHeadingRowHeightInPixels();
		} else {
			// Here newSizeInPoints is in 1/256 of a character. For example, 2560 with 7 px
			// characters gives 70 px.
			short newWidth = (short) ((newSizeInPoints * getDefaultCharWidthInPixels()) / (float) 256);
			lastRowSel = -1;
			shiftColOffsets(rowOrCol, newWidth);
			headingColumnX = getColumnLeft(rowOrCol + 1);
			if (sheetModel.isSheetProtected() && sheetModel.getScrollX() > rowOrCol)
				headingColumnX -= this._fr_scrollX;
			else
				headingColumnX -= this._scrollX
						+ this._fr_scrollX;
			headingColumnX += 2;
			headingColumnX += headingColumnOffset;
		}
		postInvalidate();
	}

	public boolean canExpandSelection(boolean verticals) {
		boolean retVal = false;
		if (verticals) {
			// Expansion is possible unless the selection already reaches index 0 and row 65534 (or
			// column 254).
			if (_selection.top > 0 || _selection.bottom < 65534) {
				retVal = true;
			}
		} else {
			if (_selection.left > 0 || _selection.right < 254) {
				retVal = true;
			}
		}
		return retVal;
	}

	public void expandSelection(boolean direction, boolean verticals) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		int startCol = verticals ? _selection.top : _selection.left;
		int endCol;
		if (verticals) {
			endCol = _selection.bottom;
			int lastVisRow = sheetModel.getLastVisibleRow();
			// The end is bounded by the last visible index, but never below 256. For example, with
			// bottom 1000 and last visible row 100, the end becomes 256.
			if (lastVisRow < 256)
				lastVisRow = 256;

			if (endCol <= lastVisRow)
				lastVisRow = endCol;

			endCol = lastVisRow;
		} else {
			endCol = _selection.right;
			int firstVisRow = sheetModel.getFirstVisibleRow();
			if (firstVisRow < 256)
				firstVisRow = 256;

			if (endCol <= firstVisRow)
				firstVisRow = endCol;

			endCol = firstVisRow;
		}
		sheetModel.selectRange(startCol, endCol, direction, verticals);
		captureStateAfter();
		sheetModel.scrollToLeft();
		if (verticals)
			rebuildRowOffsets();
		else
			rebuildColOffsets();

		refreshView();
	}

	public org.apache.poi.hssf.usermodel.j getCellAt(int row, int column) {
		return sheetModel.getCellAt(row, column);
	}

	public Selection getSelection() {
		return this._selection;
	}

	public org.apache.poi.hssf.usermodel.k getSelectionStyle() {
		int rowIndex = this._selection.top;
		int columnIndex = this._selection.left;
		org.apache.poi.hssf.usermodel.k format;
		// Negative selection indices are treated as 0.
		if (rowIndex < 0)
			rowIndex = 0;
		if (columnIndex < 0)
			columnIndex = 0;

		// A whole-column selection uses the column's style and a whole-row selection uses the
		// row's. Otherwise the top-left cell's style is used, with _workBook.dQ(q.byl()) as the
		// fallback.
		if (this._selection.spansAllRows()) {
			format = sheetModel.getCellStyleAt(columnIndex);
			if (format == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());

		} else if (this._selection.spansAllColumns()) {
			ai row = sheetModel.getMergedRegion(rowIndex);
			if (row == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			else
				format = row.bRN();
			if (format == null)
				format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());

		} else {
			if (this.isValidCell(rowIndex, columnIndex)) {
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(rowIndex, columnIndex);
				if (cell != null)
					return cell.bOR();

			}
			format = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
		}

		return format;
	}

	// Collects the fonts of the selected styles into the filter; returns the first style found.
	public org.apache.poi.hssf.usermodel.k getSelectionStyle(org.apache.poi.hssf.usermodel.g filter) {
		// With no filter, only the single-style overload runs and nothing is collected.
		if (filter == null)
			return getSelectionStyle();

		filter.clear();
		int firstRowIndex = this._selection.top;
		int firstColIndex = this._selection.left;
		int lastColIndex = this._selection.right;
		int lastRowIndex = this._selection.bottom;
		int lastVisColIndex = this.sheetModel.getFirstVisibleRow();
		int lastVisRowIndex = this.sheetModel.getLastVisibleRow();
		// A negative right or bottom leaves the scan bounded by the sheet's extent.
		if (lastColIndex >= 0 && lastColIndex <= lastVisColIndex) {
			lastVisColIndex = lastColIndex;
		}

		if (lastRowIndex >= 0 && lastRowIndex <= lastVisRowIndex) {
			lastVisRowIndex = lastRowIndex;
		}

		if (firstRowIndex < 0) {
			firstRowIndex = 0;
		}

		if (firstColIndex < 0) {
			firstColIndex = 0;
		}

		int recentlyUsedFonts[] = new int[8];
		int usedStyleCount = 0;
		org.apache.poi.hssf.usermodel.k firstStyle = null;
		org.apache.poi.hssf.usermodel.k style = null;

		for (int m = 0; m < recentlyUsedFonts.length; m++) {
			recentlyUsedFonts[m] = -1;
		}

		boolean limitExceeded = false;

		if (this._selection.spansAllRows()) {
			for (int colIndex = firstColIndex; colIndex <= lastVisColIndex && !limitExceeded; colIndex++) {
				style = this.sheetModel.getCellStyleAt(colIndex);
				if (style != null) {
					addFontToFilter(style, filter, recentlyUsedFonts);
					if (firstStyle == null) {
						firstStyle = style;
					}

					// The scan stops after more than 100 styles. The filter is then cleared and
					// the last style seen is returned instead of the first.
					if (++usedStyleCount > 100) {
						limitExceeded = true;
					}
				}
			}
		}

		if (!limitExceeded && this._selection.spansAllColumns()) {
			for (int rowIndex = firstRowIndex; rowIndex <= lastVisRowIndex && !limitExceeded; rowIndex++) {
				ai row = this.sheetModel.getMergedRegion(rowIndex);
				style = row != null ? row.bRN() : null;
				if (style != null) {
					addFontToFilter(style, filter, recentlyUsedFonts);
					if (firstStyle == null) {
						firstStyle = style;
					}

					if (++usedStyleCount > 100) {
						limitExceeded = true;
					}
				}
			}
		}

		for (int rowIndex = firstRowIndex; rowIndex <= lastVisRowIndex && !limitExceeded; rowIndex++) {
			ai row = this.sheetModel.getMergedRegion(rowIndex);
			if (row != null)
				for (int colIndex = firstColIndex; colIndex <= lastVisColIndex; colIndex++) {
					org.apache.poi.hssf.usermodel.j cell = row.Ln(colIndex);
					if (cell != null) {
						style = cell.bOR();
						if (style != null) {
							addFontToFilter(style, filter, recentlyUsedFonts);
							if (firstStyle == null) {
								firstStyle = style;
							}

							if (++usedStyleCount > 100) {
								limitExceeded = true;
								break;
							}
						}
					}
				}
		}

		if (limitExceeded) {
			filter.clear();
			if (style == null) {
				return this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			}
			return style;
		}

		// With nothing found, the fallback style's font is still put in the filter, so it is never
		// left empty.
		if (firstStyle == null) {
			firstStyle = this._workBook.dQ(org.apache.poi.hssf.a.q.byl());
			addFontToFilter(firstStyle, filter, recentlyUsedFonts);
		}
		return firstStyle;
	}

	// Adds the style's font to the filter unless it is among the fonts already recorded.
	private void addFontToFilter(org.apache.poi.hssf.usermodel.k style, org.apache.poi.hssf.usermodel.g filter, int recentlyUsedFonts[]) {
		short fontCode = ao.k(style);
		ab font = this._workBook.dO(fontCode);
		if (font != null) {
			// Only eight distinct fonts are remembered (-1 marks a free slot). Once all are used,
			// later fonts are added to the filter even if they were added before.
			int maxUsedFonts = recentlyUsedFonts.length;
			int fontsCount = 0;

			for (; fontsCount < maxUsedFonts; fontsCount++) {
				if (recentlyUsedFonts[fontsCount] < 0) {
					break;
				}
				if (recentlyUsedFonts[fontsCount] == fontCode) {
					return;
				}
			}
			filter.c(font);
			if (fontsCount < maxUsedFonts) {
				recentlyUsedFonts[fontsCount] = fontCode;
			}

		}
	}

	public DirtyFlags getDirtyFlags() {
		DirtyFlags df = new DirtyFlags();
		int colRange = this._selection.right;
		int rowRange = this._selection.bottom;
		int lastRowIndex = this.sheetModel.getLastVisibleRow();
		int lastColIndex = this.sheetModel.getFirstVisibleRow();
		if (colRange > lastColIndex) {
			colRange = lastColIndex;
		}

		if (rowRange <= lastRowIndex) {
			lastRowIndex = rowRange;
		}

		for (int rowIndex = this._selection.top; rowIndex <= lastRowIndex; rowIndex++) {
			for (int colIndex = this._selection.left; colIndex <= colRange; colIndex++) {
				org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(rowIndex, colIndex);
				// dirtyRows means some cell has a non-null bOC(). colsDirty means some cell is
				// missing or has none. Both can be true, and both stay false when the clipped
				// range is empty.
				if (cell != null && cell.bOC() != null) {
					df.dirtyRows = true;
				} else {
					df.colsDirty = true;
				}
			}
		}

		return df;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetCachedSizes();
		updateFreezeScroll();
		scrollSelectionIntoView(h, w);
		invalidate();
		adjustAdVisibility();
	}

	public void scrollPageDown() {
		try {
			// The selection keeps its screen position across the page scroll. A selection above
			// the frozen line counts as just below it.
			int sel = getRowScreenTop(_selection.top);
			if (sel < lastFrozenY)
				sel = lastFrozenY + 2;

			int headingY = getHeadingRowHeightInPixels();
			// One page is the height below the frozen area and heading, minus a 2 px gap. For
			// example, 800-100-20-2 = 678.
			scrollBy(0, getHeight() - lastFrozenY - headingY - 2);
			sel = getRowAtScreenY(sel - (headingY + 2));
			onSelectionGesture(sel, _selection.left);
		} catch (Throwable e) {
		}
	}

	public void scrollPageUp() {
		try {
			int sel = getRowScreenTop(_selection.top);
			if (sel < lastFrozenY)
				sel = lastFrozenY + 2;

			int headingY = getHeadingRowHeightInPixels();
			scrollBy(0, -(getHeight() - lastFrozenY - headingY - 2));
			sel = getRowAtScreenY(sel - (headingY + 2));
			onSelectionGesture(sel, _selection.left);
		} catch (Throwable e) {
		}
	}

	/**
	 * recalcAll chooses bSM() over bSL(), and a message is shown only when the returned count is
	 * nonzero. Without a workbook nothing happens; any failure is reported rather than thrown.
	 */
	public void applyCalcMode(boolean recalcAll) {
		if (_workBook != null) {
			try {
				int formulaCount = recalcAll ? _workBook.bSM() : _workBook
						.bSL();
				refreshView();
				if (formulaCount != 0 && _excelViewer != null) {
					_excelViewer.showMessage(AppResources.StringRes.formula_rec);
				}
			} catch (Throwable th) {
				if (_excelViewer != null) {
					ExceptionReporter.reportError(_excelViewer, th);
				}
			}

		}
	}

	public void setActiveCellText(Context ctx, String dateStr) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		DateFormat fmt = android.text.format.DateFormat.getDateFormat(ctx);
		int row = getActiveCellRow();
		int col = getActiveCellCol();
		sheetModel.showDateCell(row, col, dateStr, fmt);
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	public void refreshView() {
		sheetModel.refreshView();
		invalidate();
	}

	public void insertRow() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.hideColumn(_selection.top);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildRowOffsets();
		refreshView();
	}

	public void insertColumn() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.showColumn(_selection.left);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildColOffsets();
		refreshView();
	}

	public void clearSelection() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.setSelection(_selection);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildRowOffsets();
		refreshView();
	}

	/**
	 * The command is pushed between the before and after view-state snapshots, so it sits between
	 * them on the undo stack.
	 */
	public void runSort(SortCommand cmd, at book, am sh,
			org.apache.poi.hssf.b.b rs) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		cmd.sort(_excelViewer, book, sh, rs);
		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void runColumnFilter(SetColumnFilterCommand cmd, at book,
			am sh, ArrayList<aa.d> colFilters, int column, int mode) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		cmd.applyFilter(_excelViewer, book, sh, colFilters, column, mode);
		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void runFilter(SetFilterCommand cmd, at book, am sh,
			int row1, int col1, int row2, int col2, boolean enable) {

		sheetModel.scrollToBottom();
		captureStateBefore();

		cmd.applyFilter(_excelViewer, book, sh, row1, col1, row2, col2, enable);

		sheetModel.pushUndoCommand(cmd);
		captureStateAfter();
		sheetModel.scrollToRight();
	}

	public void deleteSelection() {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.setActiveSelection(_selection);
		captureStateAfter();
		sheetModel.scrollToLeft();
		rebuildColOffsets();
		refreshView();
	}

	public void insertObject(org.apache.poi.hssf.usermodel.k fmt,
			org.apache.poi.hssf.usermodel.g filter) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellValue(
				fmt,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true), filter);
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * No undo snapshots are pushed and any failure is ignored.
	 */
	public void addDefaultShape() {
		org.apache.poi.hssf.usermodel.k fmt = _workBook
				.dQ(org.apache.poi.hssf.a.q.byl());
		try {
			fmt.iJ(true);
			sheetModel.applyCellValue(fmt,
					new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
							_selection.left, _selection.right, true), null);
		} catch (Throwable ex) {
		}
	}

	/**
	 * The host parameter shadows the field, so the shape goes to the given host and selection. No
	 * undo snapshots are pushed and failures are ignored.
	 */
	public void addShapeAt(TableViewHost sheetModel, Selection sel) {
		org.apache.poi.hssf.usermodel.k fmt = _workBook
				.dQ(org.apache.poi.hssf.a.q.byl());
		try {
			fmt.iJ(true);
			sheetModel.applyCellValue(fmt,
					new org.apache.poi.hssf.b.b(sel.top, sel.bottom, sel.left, sel.right,
							true), null);
		} catch (Throwable ex) {
		}
	}

	public void insertBorder(org.apache.poi.hssf.usermodel.b fcp) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellStyle(
				fcp,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true));
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	public void setObjectFlag(org.apache.poi.hssf.usermodel.k style, boolean defaultWidth) {
		sheetModel.scrollToBottom();
		captureStateBefore();
		sheetModel.applyCellFlag(style, defaultWidth,
				new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right, true));
		captureStateAfter();
		sheetModel.scrollToLeft();
		refreshView();
	}

	/**
	 * Restores a TableViewState. The sheet is switched first because selection and scroll refer to
	 * the active sheet. onActiveSheetChanged fires only after everything else is restored.
	 */
	@Override
	public void ai(Object obj) {
		if (obj instanceof TableViewState) {
			TableViewState tableViewState = (TableViewState) obj;
			boolean b = getActiveSheetIdx() != tableViewState._sheetIdx;
			if (b)
				setActiveSheet2(tableViewState._sheetIdx, _workBook);
			selectRange(tableViewState._selection.top,
					tableViewState._selection.left,
					tableViewState._selection.bottom,
					tableViewState._selection.right,
					tableViewState._selection.selRow,
					tableViewState._selection.selCol);
			this._scrollX = tableViewState._scrollX;
			this._scrollY = tableViewState._scrollY;
			// Frozen-pane offsets are zeroed when the current sheet has no frozen panes, even if
			// the saved state carried nonzero values.
			if (hasFrozenPanes()) {
				_fr_scrollX = tableViewState._fr_scrollX;
				_fr_scrollY = tableViewState._fr_scrollY;
			} else {
				_fr_scrollX = 0;
				_fr_scrollY = 0;
			}

			// A zoom change invalidates cached sizes and both offset tables, which must be rebuilt
			// before applyScrollPosition uses them.
			if (zoomPercent != tableViewState._zoom) {
				zoomPercent = tableViewState._zoom;
				renderer.setZoom(zoomPercent);
				resetCachedSizes();
				rebuildRowOffsets();
				rebuildColOffsets();
			}
			applyScrollPosition();
			postInvalidate();
			if (b && _excelViewer != null) {
				_excelViewer.onActiveSheetChanged();
			}
		}
	}

	/**
	 * Pushes a view-state command flagged true before a change; captureStateAfter pushes one
	 * flagged false after it. Together they let undo and redo bring back selection, scroll and
	 * zoom around the change.
	 */
	private void captureStateBefore() {
		// Wrapped in a new TableViewState so the pushed command holds its own object, not the
		// cached one that getTableViewState rewrites on the next call.
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, true);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateBeforeInto(TableViewHost sheetModel) {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, true);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateAfter() {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, false);
		sheetModel.pushUndoCommand(cmd);
	}

	private void captureStateAfterInto(TableViewHost model) {
		TableViewState tableViewState = new TableViewState(getTableViewState());
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.setViewState(_workBook, tableViewState, false);
		model.pushUndoCommand(cmd);
	}

	/**
	 * Keeps one TableViewState per sheet index and rewrites it from the live fields on every call,
	 * so the returned object changes under the caller on the next call. The selection stored on
	 * first use is later updated with copyFrom and is never replaced.
	 */
	public TableViewState getTableViewState() {
		if (stateCache == null) {
			stateCache = new SparseArray<TableViewState>();
		}
		int id = getActiveSheetIdx();
		TableViewState tableViewState = stateCache.get(id);
		if (tableViewState == null) {
			tableViewState = new TableViewState();
			tableViewState._selection = this._selection.cloneSelection();
			stateCache.put(id, tableViewState);
		} else {
			tableViewState._selection.copyFrom(_selection);
		}
		tableViewState._sheetIdx = id;
		tableViewState._fr_scrollX = _fr_scrollX;
		tableViewState._fr_scrollY = _fr_scrollY;
		tableViewState._scrollX = this._scrollX;
		tableViewState._scrollY = this._scrollY;
		tableViewState._zoom = zoomPercent;
		return tableViewState;
	}

	/**
	 * Without saved state for the active sheet, falls back to cell (0,0), zero scroll and 75 zoom.
	 */
	private void restoreActiveSheetState() {
		TableViewState vs;
		vs = null;
		if (stateCache != null) {
			int id = getActiveSheetIdx();
			vs = stateCache.get(id);
		}
		if (vs == null) {
			this.selectCell(0, 0);
			this._scrollX = 0;
			this._scrollY = 0;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
			if (zoomPercent != 75) {
				zoomPercent = 75;
				renderer.setZoom(zoomPercent);
			}
		} else {
			ai(vs);
		}
	}

	public void setTableViewListener(ViewListener l) {
		errorListener = l;
	}

	/**
	 * These callbacks forward to the view listener and are dropped when none is set;
	 * getDefaultDateFormat returns null in that case.
	 */
	@Override
	public void hz(int row) {
		if (errorListener != null)
			errorListener.onRowChanged(row);
	}

	@Override
	public void gE(String mess) {
		if (errorListener != null)
			errorListener.onMessage(mess);
	}

	@Override
	public void hA(int columnIndex) {
		if (errorListener != null)
			errorListener.onColumnResized(columnIndex);
	}

	@Override
	public void MW() {
		if (errorListener != null)
			errorListener.onSheetChanged();
	}

	@Override
	public void a(org.apache.poi.hssf.usermodel.l cmodel) {
		if (errorListener != null)
			errorListener.onChartInserted(cmodel);
	}

	@Override
	public void MX() {
		if (errorListener != null)
			errorListener.onUpdateEnd();
	}

	@Override
	public DateFormat getDefaultDateFormat() {

		return (errorListener != null) ? errorListener.getDefaultDateFormat()
				: null;
	}

	/**
	 * The clipboard is prepared before its workbook is loaded and saved after the selection has
	 * been written into it.
	 */
	public void copyToClipboard(ExcelClipboard clipboard) {
		clipboard.prepare();
		at book = clipboard.loadWorkbook();
		sheetModel.applyStyleToSelection(book, _selection);
		clipboard.saveWorkbook();
	}

	public CharSequence getCopyText() {
		return sheetModel.describeSelection(_selection, cellRenderer, renderer,
				getDefaultCharWidthInPixels());
	}

	/**
	 * Only a single-cell selection accepts text; anything else throws
	 * SelectionNotCompatibleForPaste before any undo entry is pushed. Other failures invalidate
	 * the selection and are rethrown unchecked.
	 */
	public void pasteText(Context ctx, CharSequence text) {
		if (_selection.isSingleCell()) {
			try {
				sheetModel.scrollToBottom();
				captureStateBefore();
				DateFormat fmt = android.text.format.DateFormat
						.getDateFormat(ctx);
				sheetModel.showFormattedText(text, _selection.top,
						_selection.left, fmt);
				captureStateAfter();
				sheetModel.scrollToLeft();

			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				throw new RuntimeException(ex);
			}
		} else
			throw new SelectionNotCompatibleForPaste();
		refreshView();
		// The edit is already applied and refreshed, so a failure while building the notification
		// is ignored.
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	public void pasteFromClipboard(ExcelClipboard clipboard) {

		at book = null;
		try {
			book = clipboard.loadWorkbook();
			// When bSy() returns 0, nothing is pasted and no undo entries are pushed, but the view
			// is still refreshed and listeners notified.
			if (book.bSy() > 0) {
				checkPasteCompatible(book.LB(0).bSh());
				sheetModel.scrollToBottom();
				captureStateBefore();
				sheetModel.applyRangeFormat(_selection, book, _selection.top,
						_selection.left, sheetModel.getSheet());
				// once pasted, a later failure no longer releases the workbook
				book = null;
				captureStateAfter();
				sheetModel.scrollToLeft();
			}
		} catch (Throwable ex) {
			sheetModel.invalidateSelection();
			if (book != null) {
				book.mG(1);
			}
			throw new RuntimeException(ex);
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * Same as pasteFromClipboard but pushes no view-state snapshots around the paste.
	 */
	public void pasteFromClipboardNoUndo(ExcelClipboard clipboard) {
		try {
			at book = null;
			try {
				book = clipboard.loadWorkbook();
				if (book.bSy() > 0) {
					checkPasteCompatible(book.LB(0).bSh());
					sheetModel.applyRangeFormat(_selection, book, _selection.top,
							_selection.left, sheetModel.getSheet());
				}
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				if (book != null) {
					book.mG(1);
				}
				throw new RuntimeException(ex);
			}
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	/**
	 * The host parameter shadows the field. The paste and invalidateSelection go to the given
	 * host, while the sheet argument still comes from this view's own sheetModel. No undo
	 * snapshots are pushed.
	 */
	public void pasteFromClipboardInto(ExcelClipboard clipboard, TableViewHost sheetModel) {

		try {
			at book = null;
			try {
				book = clipboard.loadWorkbook();
				if (book.bSy() > 0) {
					checkPasteCompatible(book.LB(0).bSh());
					sheetModel.applyRangeFormat(_selection, book, _selection.top,
							_selection.left, this.sheetModel.getSheet());
				}
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				if (book != null) {
					book.mG(1);
				}
				throw new RuntimeException(ex);
			}
		} finally {
			clipboard.releaseWorkbook();
		}

		refreshView();
		try {
			listener.onSelectionChanged(getSelectedCellText(true),
					getCurrentCellPosition());
		} catch (Throwable ex) {
		}
	}

	//set the cell value
	public void setCellValue(String value, org.apache.poi.hssf.usermodel.j cell, int aRow, int aColumn) {
			// Failures invalidate the selection and are reported through ExceptionReporter instead
			// of being thrown.
			try {
				sheetModel.scrollToBottom();
				this.captureStateBefore();
				sheetModel.showCellText(value, aRow, aColumn);
				captureStateAfter();
				sheetModel.scrollToLeft();
				sheetModel.refreshView();
				postInvalidate();
			} catch (Throwable ex) {
				sheetModel.invalidateSelection();
				ExceptionReporter.reportError(_excelViewer, ex);

			}
	 
	}

	public void resizeCells(int row, int column) {
		// Failures invalidate the selection and are reported through ExceptionReporter instead of
		// being thrown.
		try {
			sheetModel.scrollToBottom();
			this.captureStateBefore();
			sheetModel.shrinkSelectionTo(row, column);
			this.captureStateAfter();
			sheetModel.scrollToLeft();
			sheetModel.refreshView();
			postInvalidate();
		} catch (Throwable ex) {
			sheetModel.invalidateSelection();
			ExceptionReporter.reportError(_excelViewer, ex);
		}
	}

	/**
	 * Rejects the paste when the source reports bTs() while the target is not a column selection,
	 * or bTt() while it is not a row selection.
	 */
	private void checkPasteCompatible(org.apache.poi.hssf.b.d sel) {
		boolean colSelect = _selection.bColSelected;
		boolean rowSelect = _selection.bRowSelected;
		if (sel.bTs() && !colSelect || sel.bTt() && !rowSelect)
			throw new SelectionNotCompatibleForPaste();
	}

	public am getSheet() {
		return sheetModel.getSheet();
	}

	public void clearSelectionFormats() {
		sheetModel.clearSelectionArea(_selection);
		refreshView();
		if (_excelViewer != null)
			_excelViewer.onCellsCleared();
	}

	public boolean isAutoFilterEnabled() {
		return autoFilterEnabled;
	}

	/**
	 * Cached sizes are reset before the offset tables are rebuilt. Unlike most methods here, this
	 * one requires _excelViewer to be set.
	 */
	public void refreshAfterEdit() {
		refreshView();
		resetCachedSizes();
		rebuildRowOffsets();
		rebuildColOffsets();
		postInvalidate();
		applyCalcMode(false);
		String selText = getSelectionSummary();

		_excelViewer.showSelectionSummary(selText);
		_excelViewer.refreshUi();
	}

	/**
	 * The target zoom is the zoom at gesture start times the detector scale, truncated; for
	 * example, 75 and 1.5 give 112.
	 */
	public void onScale(ListenerHolder detector) {
		if (detector != null) {
			focusPoint.x = detector.getFocusX();
			focusPoint.y = detector.getFocusY();
			zoomAt((int) (touchSlop * detector.getScale()), focusPoint);

			if (_excelViewer != null) {
				TextView zt = _excelViewer.getZoomIndicator();
				if (zt.getVisibility() == View.VISIBLE) {
					zt.setText(zoomPercent + "%");
				}
			}
		}
	}

	public void onScaleSpan(ListenerHolder detector) {

	}

	public void onScaleEnd(ListenerHolder detector) {
		if (_excelViewer != null) {
			TextView zt = _excelViewer.getZoomIndicator();
			if (zt.getVisibility() != View.GONE) {
				zt.setVisibility(View.GONE);
			}
		}
		// Runs after the indicator is hidden, so the final scale is applied without updating the
		// indicator text.
		onScale(detector);

	}

	public void onScaleBegin(ListenerHolder detector) {
		touchSlop = zoomPercent;
		drawGrid = false;
		scaleInProgress = true;

		if (_excelViewer != null) {
			TextView zt = _excelViewer.getZoomIndicator();
			zt.setText(zoomPercent + "%");
			if (zt.getVisibility() != View.VISIBLE) {
				zt.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean processed = false;
		if (!ExcelConfig.zoomOnDoubleTap) {

			if (_excelViewer == null)
				processed = false;
			else {
				if (!_excelViewer.ignoreDoubleTap)
					_excelViewer.onDoubleTapped();

				// The tap is consumed even when ignoreDoubleTap suppresses the viewer callback.
				processed = true;
			}
		} else {

			if (e == null)
				processed = false;
			else {
				// From 75 a double tap goes to 25, or to 100 when largeZoomToggle is set; from any
				// other zoom it returns to 75.
				int zml = 75;
				if (!largeZoomToggle) {
					if (zoomPercent == 75) {
						zml = 25;
					}
				} else {
					if (zoomPercent == 75) {
						zml = 100;
					}
				}
				zoomAt(zml, new PointF(e.getX(), e.getY()));
				processed = true;
			}
		}

		return processed;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public TableViewHost getTableSheet() {
		return sheetModel;
	}

	/**
	 * Returns an empty string when there is no model or building the text throws.
	 */
	public String getSelectionRangeAsText() {
		String toRet = "";
		try {
			toRet = (sheetModel == null) ? "" : getActiveTouchSelection()
					.toString();
		} catch (Throwable t) {
		}

		return toRet;
	}

	/**
	 * If the cell at the active position reports a range through bOC(), the selection widens to
	 * that range while the active cell stays put. finishSortMerge and setMultipleSelection(null)
	 * run whether or not a multiple selection was active.
	 */
	public void applyMultipleSelection() {
		if (cellEditor != null) {

			_selection.select(activeRow, activeCol);
			anchorRow2 = activeRow;
			anchorCol2 = activeCol;
			if (activeRow != -1 && activeCol != -1) {
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(activeRow, activeCol);
				if (cell != null) {
					org.apache.poi.hssf.b.b st = cell.bOC();
					if (st != null) {
						_selection.setRange(st.bDa(), st.bCd(),
								st.bDb(), st.bCe(),activeRow, activeCol);
						_selection.selRow = activeRow;
						_selection.selCol = activeCol;

					}
				}

			}
		}
		finishSortMerge(false);
		setMultipleSelection(null);
	}

	public void updateMultipleSelection() {
		if (cellEditor != null) {
			applyMultipleSelection();
			postInvalidate();
		}
	}

	public boolean isMultipleSelection() {
		return cellEditor != null;
	}

	public void setSelectionRangeChangeListener(TextListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Notifies only when a listener is set and either the multiple selection holds a current range
	 * or the viewer has a rangeInput.
	 */
	private void notifySelectionRangeChanged() {

		if (selectionListener != null) {
			if (cellEditor != null && cellEditor.hasCurrentSelection()) {
				String text = getSelectionRangeAsText();
				selectionListener.onNameSelected(text);
			} else if (_excelViewer != null && _excelViewer.rangeInput != null) {
				String text = getSelectionRangeAsText();
				selectionListener.onNameSelected(text);

			}
		}
	}

	/**
	 * In multiple-selection or auto-fill mode the active cell is tracked separately and may be -1;
	 * otherwise it is the top-left corner of the selection.
	 */
	public int getActiveCellRow() {
		return (cellEditor != null || auxSelection != null) ? activeRow
				: _selection.top;
	}

	public int getActiveCellCol() {
		return (cellEditor != null || auxSelection != null) ? activeCol
				: _selection.left;
	}

	public boolean containsCell(CellBounds bounds) {
		return (bounds != null && bounds.leftEdge <= activeRow
				&& bounds.topEdge >= activeRow
				&& bounds.rightEdge <= activeCol && bounds.bottomEdge >= activeCol);
	}

	@Override
	public void createContextMenu(ContextMenu menu) {
		try {
			// The mode falls back to 0 after every call, even on failure, so the next menu
			// defaults to the cell menu.
			if (contextMenuMode == 0) {
				addCellContextMenu(menu);
			} else if (contextMenuMode == 1) {
				addImageContextMenu(menu);
			} else if (contextMenuMode == 2) {
				addShapeContextMenu(menu);
			}
			contextMenuMode = 0;
		} catch (Throwable t) {
			contextMenuMode = 0;
		}

	}

	private void addImageContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_shapecontext_menu, menu);
		MenuItem it = menu.findItem(AppResources.IdRes.saveimagemenu);
		it.setVisible(true);
		it = menu.findItem(AppResources.IdRes.resetimagemenu);
		it.setVisible(true);
		it = menu.findItem(AppResources.IdRes.editshapemenu);
		it.setVisible(false);
	}

	private void addShapeContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_shapecontext_menu, menu);
		MenuItem it = menu.findItem(AppResources.IdRes.saveimagemenu);
		it.setVisible(false);
		it = menu.findItem(AppResources.IdRes.resetimagemenu);
		it.setVisible(false);
		it = menu.findItem(AppResources.IdRes.editshapemenu);
		it.setVisible(true);
	}

	private void addCellContextMenu(ContextMenu menu) {
		MenuInflater inflater = _excelViewer.activity.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.excel_context_menu, menu);
		MenuItem undoFormatItem = menu
				.findItem(AppResources.IdRes.excelcontext_undo);
		if (_workBook == null)
			undoFormatItem.setEnabled(false);
		else
			undoFormatItem.setEnabled(_workBook.Ps());
		MenuItem redoFormatItem = menu
				.findItem(AppResources.IdRes.excelcontext_redo);
		if (_workBook == null)
			redoFormatItem.setEnabled(false);
		else
			redoFormatItem.setEnabled(_workBook.Pt());
		// Exactly one of the start and end select items is shown, chosen by the auto-filter flag.
		boolean sel = isAutoFilterEnabled();
		MenuItem startSelectItem = menu
				.findItem(AppResources.IdRes.excelcontext_start_select);
		startSelectItem.setVisible(!sel);
		MenuItem endSelectItem = menu
				.findItem(AppResources.IdRes.excelcontext_end_select);

		endSelectItem.setVisible(sel);

		// Zoom-to-normal is hidden when the zoom is already 75.
		if (zoomPercent == 75) {
			MenuItem zoomToNormalItem = menu
					.findItem(AppResources.IdRes.excelzoomtonormal);
			zoomToNormalItem.setVisible(false);
		} else {
			MenuItem zoomToNormalItem = menu
					.findItem(AppResources.IdRes.excelzoomtonormal);
			zoomToNormalItem.setVisible(true);
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

    private int filterCellX = -1;

    private int filterCellWidth = -1;

    @Override
    public void onLongPress(MotionEvent e) {
        // Ignored under ExcelConfig.flagB, when the grid is not drawn, or while the viewer's
        // touchLocked is set.
        if (!ExcelConfig.flagB && this.drawGrid && (this._excelViewer == null || !this._excelViewer.touchLocked)) {
            // Set before any branch, so the following touch is consumed unless a branch below
            // clears it.
            this.consumeNextTouch = true;
            try {
                getDrawingRect(this.clipRect);
                if (this._shapesManager != null) {
                    updateTouchMode(e);
                    int headingRowHeight = getHeadingRowHeightInPixels();
                    // Screen position of the sheet origin, used to hit-test shapes: past the
                    // headings, minus both scroll offsets.
                    int sx = this.firstColumnX + 1 - this._scrollX - this._fr_scrollX;
                    int sy = headingRowHeight + 1 - this._scrollY - this._fr_scrollY;
                    // Frozen panes keep their part of the sheet unscrolled
                    if (this.headingMode == 3) {
                        sx += this._scrollX;
                    } else if (this.headingMode == 2) {
                        sy += this._scrollY;
                    } else if (this.headingMode == 1) {
                        sx += this._scrollX;
                        sy += this._scrollY;
                    }
                    // A shape under the finger takes priority. Any cell drag is ended and cell
                    // selection is skipped.
                    if (this._shapesManager.selectAtTouch(this, this.clipRect, e, sx, sy)) {
                        this.cellCache.endDrag(0, 0, this, false);
                        this.longPressActive = false;
                        return;
                    }
                }
                if (this._excelViewer != null) {
                    if (this.cellCache != null) {
                        // The handle test shifts the last touch point by the drawing rect's
                        // origin. It runs only when neither cellEditor nor auxSelection is set.
                        if (this.cellEditor == null && this.auxSelection == null && this.cellCache.isPointInHandleArea(this.clipRect.left + this.lastTouchX, this.clipRect.top + this.lastTouchY)) {
                            this.cellCache.endDrag(0, 0, this, false);
                            this.longPressActive = false;
                            startSelectionDrag();
                        } else if (this.headerWidth != 0 && this.headerWidth != 4) {
                            if (this.headerWidth == 3) {
                                this.consumeNextTouch = false;
                            }
                        } else {
                            this.cellCache.endDrag(0, 0, this, false);
                            this.longPressActive = false;
                            this.headerWidth = 3;
                            this.consumeNextTouch = false;
                            // Heading sizes are subtracted so the touch maps to a cell index.
                            int col = getColumnAtScreenX(this.lastTouchX - getLastHeadingColumnWidth());
                            selectCell(getRowAtScreenY(this.lastTouchY - getLastHeadingRowHeight()), col);
                            Selection sel = getActiveTouchSelection();
                            if (this.cellCache.beginWholeDrag(this)) {
                                this.longPressActive = true;
                                this.headerWidth = 3;
                                // The anchor comes from the selection after selectCell, and only
                                // when beginWholeDrag accepts.
                                this.anchorRow2 = sel.top;
                                this.anchorCol2 = sel.left;
                            }
                            postInvalidate();
                        }
                    }
                } else {
                    this.cellCache.endDrag(0, 0, this, false);
                    this.longPressActive = false;
                }
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Walks up from the row above nRow toward nStopRow and returns the single-column range to sum,
     * or null when no type 0 cell is met. A type 2 cell is judged by bOW() instead. Type 3 and
     * empty cells are skipped only until the first type 0 cell. After that, anything but type 0
     * ends the run. Any other type ends it before that too. The range always ends at nRow - 1, so
     * skipped cells below the run are included. Example: with nRow 10, row 9 empty, rows 8 to 5
     * type 0 and row 4 empty, the result is rows 5 to 9.
     */
    private org.apache.poi.hssf.b.b findVerticalRange(int nRow, int nColumn, int nStopRow) {
        int nRow2 = nRow - 1;
        boolean ok = false;
        for (; nRow2 >= nStopRow; nRow2--) {
            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow2, nColumn);
            boolean matches;
            if (cell != null) {
                int type = cell.bOE();
                if (type == 2) {
                    type = cell.bOW();
                }
                switch (type) {
                    case 0:
                        matches = true;
                        ok = true;
                        break;
                    // Once ok is set, this case falls through to default, so a type 3 cell ends
                    // the run.
                    case 3:
                        if (!ok) {
                            matches = true;
                            break;
                        }
                    default:
                        matches = false;
                        break;
                }
            } else {
                matches = !ok;
            }
            if (!matches) {
                // Step back onto the last accepted row so it becomes the top of the range.
                nRow2++;
                break;
            }
        }
        org.apache.poi.hssf.b.b result;
        if (!ok) {
            result = null;
        } else {
            // If the loop ran out without a break, nRow2 is nStopRow - 1 and is clamped back.
            int top = nRow2 >= nStopRow ? nRow2 : nStopRow;
            result = new org.apache.poi.hssf.b.b(top, nRow - 1, nColumn, nColumn);
        }
        return result;
    }

    /**
     * Same scan as findVerticalRange but leftward along nRow. The range always ends at nColumn - 1
     * and never starts left of nStopColumn.
     */
    private org.apache.poi.hssf.b.b findHorizontalRange(int nRow, int nColumn, int nStopColumn) {
        int nColumn2 = nColumn - 1;
        boolean ok = false;
        for (; nColumn2 >= nStopColumn; nColumn2--) {
            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow, nColumn2);
            boolean matches;
            if (cell != null) {
                int type = cell.bOE();
                if (type == 2) {
                    type = cell.bOW();
                }
                switch (type) {
                    case 0:
                        matches = true;
                        ok = true;
                        break;
                    case 3:
                        if (!ok) {
                            matches = true;
                            break;
                        }
                    default:
                        matches = false;
                        break;
                }
            } else {
                matches = !ok;
            }
            if (!matches) {
                nColumn2++;
                break;
            }
        }
        org.apache.poi.hssf.b.b result;
        if (!ok) {
            result = null;
        } else {
            int left = nColumn2 >= nStopColumn ? nColumn2 : nStopColumn;
            result = new org.apache.poi.hssf.b.b(nRow, nRow, left, nColumn - 1);
        }
        return result;
    }

    public void autoSum() {
        // Whole-row and whole-column selections are left alone.
        if (!this._selection.spansAllRows() && !this._selection.spansAllColumns()) {
            try {
                if (this._selection.isSingleCell()) {
                    // For a single cell, a column run above wins. The row run to the left is tried
                    // only when none is found. A stop index of 0 lets the scan reach the sheet
                    // edge.
                    org.apache.poi.hssf.b.b range = findVerticalRange(this._selection.top, this._selection.left, 0);
                    if (range == null) {
                        range = findHorizontalRange(this._selection.top, this._selection.left, 0);
                    }
                    String s;
                    if (range == null) {
                        s = "=SUM()";
                        // With no run found and a viewer present, the SUM function is inserted
                        // through the viewer instead of writing a formula, and the method returns.
                        if (this._excelViewer != null) {
                            this._excelViewer.insertFunction("SUM");
                            return;
                        }
                    } else {
                        boolean fOverlaps = overlapsFilter(range);
                        String r = org.apache.poi.hssf.b.d.u(range);
                        // SUBTOTAL with function 9 sums like SUM but leaves out rows hidden by a
                        // filter, so it is used when the range touches the filter area.
                        s = !fOverlaps ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                    }
                    try {
                        setActiveCellText(this._excelViewer.activityContext, s);
                    } catch (Throwable th) {
                        ExceptionReporter.report(this._excelViewer, th);
                    }
                    this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                } else {
                    // For a multi-row selection only the first qualifying column gets a formula.
                    // The method returns there even when no run was found. The scan stops at the
                    // selection top, so the sum never reaches above it.
                    if (this._selection.top != this._selection.bottom) {
                        int left = this._selection.left;
                        int right = this._selection.right;
                        int nRow = this._selection.bottom;
                        int top = this._selection.top;
                        for (; left <= right; left++) {
                            org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(nRow + 1, left);
                            // The sum goes into the first empty or blank cell below the selection
                            if (cell == null || cell.bOE() == 3) {
                                org.apache.poi.hssf.b.b range = findVerticalRange(nRow + 1, left, top);
                                if (range != null) {
                                    String r = org.apache.poi.hssf.b.d.u(range);
                                    String s = !overlapsFilter(range) ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                                    selectCell(nRow + 1, left);
                                    setActiveCellText(this._excelViewer.activityContext, s);
                                    this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // For a single-row selection the formula goes into the cell just right of it,
                    // summing leftward back to the selection's left column.
                    org.apache.poi.hssf.usermodel.j cell = this.sheetModel.getCellAt(this._selection.top, this._selection.right + 1);
                    if (cell == null || cell.bOE() == 3) {
                        org.apache.poi.hssf.b.b range = findHorizontalRange(this._selection.top, this._selection.right + 1, this._selection.left);
                        if (range != null) {
                            String r = org.apache.poi.hssf.b.d.u(range);
                            String s = !overlapsFilter(range) ? "=SUM(" + r + ")" : "=SUBTOTAL(9," + r + ")";
                            selectCell(this._selection.top, this._selection.right + 1);
                            setActiveCellText(this._excelViewer.activityContext, s);
                            this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
                        }
                    }
                }
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * Interval overlap test on columns, then on rows. Any exception yields false. A filter end of
     * -1 is replaced by the sheet's last column or last visible row. The column end is capped 255
     * past the first filter column: a first column of 2 and a last of 400 give a right edge of
     * 257.
     */
    public boolean overlapsFilter(org.apache.poi.hssf.b.b range) {
        boolean overlaps = false;
        try {
            aa fRange = getFilterManager();
            if (fRange != null && range != null) {
                int firstCol = fRange.bQI();
                if (range.bCe() >= firstCol) {
                    int nLast = fRange.bLe();
                    if (-1 == nLast) {
                        nLast = this.sheetModel.getLastColumn();
                    }
                    int nRight = nLast - firstCol > 255 ? firstCol + 255 : nLast;
                    if (range.bCd() <= nRight) {
                        int firstRow = fRange.bDa();
                        if (range.bDb() >= firstRow) {
                            int nLast2 = fRange.bDb();
                            int nBottom = -1 == nLast2 ? this.sheetModel.getLastVisibleRow() : nLast2;
                            if (range.bDa() <= nBottom) {
                                overlaps = true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        return overlaps;
    }

    /**
     * Of the six flags only iB is left true before the format is applied.
     */
    public void setCellAlignment(short nAlignment) {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.iC(false);
            cf.iD(false);
            cf.iz(false);
            cf.iy(false);
            cf.iA(false);
            cf.iB(true);
            cf.bt(nAlignment);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * The border methods differ only in the code passed to dr(). Each starts from a fresh format
     * from bSD().
     */
    public void setCellBorderDashed() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 5);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void setCellBorderDotted() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 9);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void clearCellBorder() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dr((short) 0);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * The color is split into bytes and looked up with a(). Only when that returns null is b()
     * asked for an entry. Foreground and background get the same palette index.
     */
    public void setCellColor(int color) {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            byte[] rgb = org.apache.poi.hssf.b.i.LJ(color);
            org.apache.poi.hssf.b.i cc = this._workBook.bSK().a(rgb[0], rgb[1], rgb[2]);
            if (cc == null) {
                cc = this._workBook.bSK().b(rgb[0], rgb[1], rgb[2]);
            }
            cf.dl((short) 1);
            cf.dn(cc.bIA());
            cf.dm(cc.bIA());
            cf.iD(true);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    public void clearCellFill() {
        try {
            org.apache.poi.hssf.usermodel.k cf = this._workBook.bSD();
            cf.dl((short) 0);
            cf.iD(true);
            insertObject(cf, null);
        } catch (Throwable th) {
        }
    }

    /**
     * Available space is the view height, plus the ad height when the ad is not GONE, plus the
     * upsell height when it is shown. The threshold always includes the ad height. The upsell is
     * hidden when space falls short and shown again once space reaches the threshold. Skipped in
     * full screen or with a frozen ad layout.
     */
    private void adjustAdVisibility() {
        boolean upsellEnabled = true;
        if (this._excelViewer != null && !this._excelViewer.isFullScreen()) {
            try {
                if (!this._excelViewer.isAdLayoutFrozen()) {
                    int availableSpace = getHeight();
                    AdContainer adContainer = this._excelViewer.getAdContainer();
                    int adHeight;
                    if (adContainer != null) {
                        adHeight = adContainer.getHeight();
                        if (adContainer.getVisibility() != 8) {
                            availableSpace += adHeight;
                        }
                    } else {
                        adHeight = 0;
                    }
                    if (this._excelViewer.isUpsellShown()) {
                        availableSpace = this._excelViewer.getUpsellHeight() + availableSpace;
                    } else {
                        upsellEnabled = false;
                    }
                    int minHeight = getMinHeightPx() + adHeight;
                    if (upsellEnabled && availableSpace < minHeight) {
                        this._excelViewer.setUpsellShown(false);
                    } else if (!upsellEnabled && availableSpace >= minHeight) {
                        this._excelViewer.setUpsellShown(true);
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * 174dp converted to pixels, rounded, then cached; 0 means not yet computed. At density 2.75
     * this is 478.5 + 0.5, truncated to 479.
     */
    private int getMinHeightPx() {
        if (this.cachedMinHeightPx > 0) {
            return this.cachedMinHeightPx;
        }
        this.cachedMinHeightPx = (int) (TypedValue.applyDimension(1, 174.0f, this._excelViewer.getResources().getDisplayMetrics()) + 0.5f);
        return this.cachedMinHeightPx;
    }

    /**
     * Only a single-cell selection is moved.
     */
    public void moveToNextCell() {
        try {
            if (this._selection != null && this._selection.isSingleCell()) {
                moveSelectionBy(0, 1, false, false);
                this.listener.onSelectionChanged(getActiveCellText(true), getCurrentCellPosition());
            }
        } catch (Throwable th) {
        }
    }

    public ScreenMetrics getUnitConverter() {
        return this.renderer;
    }

    public int getActiveCellColor() {
        return this.activeCellColor;
    }

    public int getActiveCellX() {
        return this.activeCellX;
    }

    public int getActiveCellY() {
        return this.activeCellY;
    }

    public void setDrawActiveCell(boolean val) {
        this.bufferedFlag = val;
    }

    public boolean isHeadingsVisible() {
        return this.headingsVisible;
    }

    public int getActiveCellHeight() {
        return this.activeCellHeight;
    }

    public int getActiveCellWidth() {
        return this.activeCellWidth;
    }

    /**
     * The stored filter cell position is used only when it is set and its column differs from the
     * selection's left column. Otherwise the active cell's position is returned.
     */
    public int getFilterCellX() {
        if (this.filterCellX >= 0 && this.filterCol != this._selection.left) {
            return this.filterCellX;
        }
        return getActiveCellX();
    }

    /**
     * Same rule as getFilterCellX, for the width.
     */
    public int getFilterCellWidth() {
        if (this.filterCellWidth >= 0 && this.filterCol != this._selection.left) {
            return this.filterCellWidth;
        }
        return getActiveCellWidth();
    }

    public int getFilterCol() {
        return this.filterCol;
    }

    /**
     * Works on the row size of the selection's top row, converted from pixels to twips. It only
     * ever grows and is skipped when headings are visible. Offsets are rebuilt before invalidate
     * so the redraw sees the new size.
     */
    public void widenColumnTo(int offset) {
        try {
            if (!isHeadingsVisible()) {
                int nRow = this._selection.top;
                int oldSize = this.sheetModel.getRowSize(nRow, true);
                int newSize = this.renderer.pixelsToTwipsRounded(offset);
                if (newSize > oldSize) {
                    this.sheetModel.extendSelectionTo(nRow, newSize);
                    rebuildRowOffsets();
                    invalidate();
                }
            }
        } catch (Throwable th) {
        }
    }

    private boolean isFilterColumn(int column) {
        aa filterManager = this.sheetModel.getFilterManager();
        return filterManager != null && column >= filterManager.bQI() && column <= filterManager.bLe();
    }

    /**
     * Subtracts 4 from the cell height and clamps the result to 0 up to
     * getMaxFilterButtonHeight(). A 30 pixel cell with a 20 pixel maximum gives 20; a 4 pixel cell
     * gives 0.
     */
    private int computeFilterButtonSize(int cellHeight) {
        int size = cellHeight - 4;
        if (size <= 0) {
            return 0;
        }
        int maxHeight = getMaxFilterButtonHeight();
        if (size <= maxHeight) {
            return size;
        }
        return maxHeight;
    }

    public aa getFilterManager() {
        if (this.sheetModel == null) {
            return null;
        }
        return this.sheetModel.getFilterManager();
    }

    public int getRowsCount() {
        return this.sheetModel.getLastVisibleRow();
    }

    public void refreshShapes2() {
        if (this._shapesManager != null) {
            this._shapesManager.clearAllCaches();
        }
    }

    /**
     * init runs only for a non-null command. It binds the command to the viewer, the workbook and
     * the active sheet.
     */
    public void setShapeCommand(ShapeTransformCommand cmd) {
        if (cmd != null) {
            cmd.init(this._excelViewer, this._workBook, getActiveSheetIdx());
        }
    }

    /**
     * The undo command is pushed between captureStateBefore and captureStateAfter, wrapped by
     * scrollToBottom and scrollToLeft. The shape commands below keep the same order.
     */
    public void executeShapeCommand(ShapeTransformCommand cmd) {
        this.sheetModel.scrollToBottom();
        captureStateBefore();
        this.sheetModel.pushUndoCommand(cmd);
        captureStateAfter();
        this.sheetModel.scrollToLeft();
    }

    /**
     * Rect in sheet coordinates: both normal and frozen scroll offsets are added.
     */
    public CellBounds getVisibleRange() {
        int left = this._scrollX + this._fr_scrollX;
        int top = this._scrollY + this._fr_scrollY;
        Rect cr = new Rect(left, top, getWidth() + left, getHeight() + top);
        return new CellBounds(topRowOfRect(cr), bottomRowOfRect(cr), leftColumnOfRect(cr), rightColumnOfRect(cr));
    }

    public int getTableScrollX() {
        return this._scrollX + this._fr_scrollX;
    }

    public int getTableScrollY() {
        return this._scrollY + this._fr_scrollY;
    }

    public void handleActiveShapeClick() {
        if (this._shapesManager != null) {
            onShapeChanged(this._shapesManager.getActiveShape());
        }
    }

    public CellShape getActiveShape() {
        if (this._shapesManager == null) {
            return null;
        }
        return this._shapesManager.getActiveShape();
    }

    public void resetActiveImage() {
        try {
            if (this._shapesManager != null) {
                CellShape activeShape = this._shapesManager.getActiveShape();
                if (activeShape != null && (activeShape instanceof ImageShape)) {
                    int sheetIdx = getActiveSheetIdx();
                    this.sheetModel.scrollToBottom();
                    captureStateBefore();
                    ResetImageCommand cmd = new ResetImageCommand();
                    cmd.setShape(this._excelViewer, this._workBook, sheetIdx, (ImageShape) activeShape);
                    this.sheetModel.pushUndoCommand(cmd);
                    captureStateAfter();
                    this.sheetModel.scrollToLeft();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (this._excelViewer != null) {
                this._excelViewer.showError(t);
            }
        }
    }

    /**
     * Only images and charts are deleted; other shape types are ignored.
     */
    public void deleteActiveShape() {
        try {
            if (this._shapesManager != null) {
                CellShape shape = this._shapesManager.getActiveShape();
                if (shape != null) {
                    if (shape instanceof ImageShape) {
                        deleteImageShape((ImageShape) shape);
                    } else if (shape instanceof ChartDrawable) {
                        deleteChartShape((ChartDrawable) shape);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (this._excelViewer != null) {
                this._excelViewer.showError(t);
            }
        }
    }

    private void deleteImageShape(ImageShape shape) {
        if (shape != null && this._workBook != null && this._excelViewer != null) {
            int sheetIdx = getActiveSheetIdx();
            this.sheetModel.scrollToBottom();
            captureStateBefore();
            DeleteImageCommand cmd = new DeleteImageCommand();
            cmd.setShape(this._excelViewer, this._workBook, sheetIdx, shape);
            this.sheetModel.pushUndoCommand(cmd);
            captureStateAfter();
            this.sheetModel.scrollToLeft();
        }
    }

    private void deleteChartShape(ChartDrawable shape) {
        if (shape != null && this._workBook != null && this._excelViewer != null) {
            int sheetIdx = getActiveSheetIdx();
            this.sheetModel.scrollToBottom();
            captureStateBefore();
            DeleteChartShapeCommand cmd = new DeleteChartShapeCommand();
            cmd.setShape(this._excelViewer, this._workBook, sheetIdx, shape);
            this.sheetModel.pushUndoCommand(cmd);
            captureStateAfter();
            this.sheetModel.scrollToLeft();
        }
    }

    @Override
    public void onShapeChanged(DrawingShape shape) {
        if (shape != null) {
            try {
                if (shape instanceof ChartDrawable) {
                    if (this._excelViewer != null) {
                        am sheet = getSheet();
                        if (sheet != null) {
                            org.apache.poi.hssf.usermodel.l chart = ((ChartDrawable) shape).getChart();
                            if (chart != null) {
                                int idx = sheet.u(chart);
                                getTableViewState();
                                this._excelViewer.setActiveChartIndex(idx);
                                this._excelViewer.showChart();
                            }
                        }
                    }
                } else if (shape instanceof ImageShape) {
                    DrawingContext.ImageEntry ie = ((ImageShape) shape).getImageEntry();
                    if (ie != null && this._workBook != null) {
                        DrawingContext dc = this._workBook.bSY();
                        if (dc != null) {
                            Uri uri = Uri.fromFile(dc.getImageFile(ie));
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(uri, "image/*");
                            this._excelViewer.startActivity(intent);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the workbook's fCo flag is set. fCo, fCp and fCq are reset afterwards, so the
     * same change is not applied twice.
     */
    public void applyPendingShapeChange() {
        if (this._shapesManager != null && this._workBook != null && this._workBook.fCo) {
            int sheetIdx = getActiveSheetIdx();
            this._shapesManager.applyToSheetAt(this._workBook.fCp, this._workBook.fCq, this._workBook, sheetIdx);
            this._workBook.fCo = false;
            this._workBook.fCq = -1;
            this._workBook.fCp = -1;
        }
    }

    /**
     * Input goes to the cell text field only when a viewer exists and the field is VISIBLE.
     * Otherwise the view's own connection is used.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (this._excelViewer == null) {
            return super.onCreateInputConnection(outAttrs);
        }
        CellText textEntry = this._excelViewer.getCellText();
        if (textEntry == null) {
            return super.onCreateInputConnection(outAttrs);
        }
        if (textEntry.getVisibility() != 0) {
            return super.onCreateInputConnection(outAttrs);
        }
        InputConnection cn = textEntry.onCreateInputConnection(outAttrs);
        if (cn != null && this.cellEditor == null) {
            // The cursor is put at the start unless cellEditor is set.
            cn.setSelection(0, 0);
        }
        return cn;
    }

    /**
     * Reads the active shape through the sheet's own controller, not _shapesManager. Returns null
     * for non-image shapes or missing entries.
     */
    public String getActiveImageFileName() {
        am sheet = this.sheetModel.getSheet();
        if (sheet != null) {
            ShapeController shapes = sheet.Ub();
            if (shapes != null) {
                CellShape shape = shapes.getActiveShape();
                if (shape instanceof ImageShape) {
                    DrawingContext.ImageEntry ie = ((ImageShape) shape).getImageEntry();
                    if (ie != null) {
                        return ie.getFileName();
                    }
                }
            }
        }
        return null;
    }

	private int popupShowX = -1;

	private int popupShowY = -1;

	private int moveUpX = -1;

	private int moveUpY = -1;

	/**
	 * Images set mode 1 and charts set mode 2, the same codes getActionBarType returns. Nothing
	 * happens when shapes are disabled, the shape or viewer is null, or menus are blocked, and the
	 * previous mode is kept.
	 */
	@Override
	public void onShapeSelected(DrawingShape sshape) {
		try {
			if ((!ExcelConfig.shapesDisabled) &&
				(sshape != null) && (_excelViewer != null) &&
				(!_excelViewer.contextMenusBlocked)) {
				if ((sshape instanceof ImageShape)) {
					this.contextMenuMode = 1;
					// This is set before the menu is posted, so the touch that follows the
					// selection is swallowed. clearContextMenuFlag resets it.
					this.consumeNextTouch = true;
					// The menu is posted through runOnUiThread, so showContextMenu runs on the UI
					// thread.
					this._excelViewer.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							TableView.this.showContextMenu();
						}
					});
				}
				else if ((sshape instanceof ChartDrawable)) {
					this.contextMenuMode = 2;
					this.consumeNextTouch = true;
					this._excelViewer.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							TableView.this.showContextMenu();
						}
					});
				}
			}
		} catch (Throwable e) {
			// Errors only print a stack trace. The mode and flag may already have been changed.
			e.printStackTrace();
		}
	}

	public void clearContextMenuFlag(){
		this.consumeNextTouch = false;
	}

	/**
	 * Only a change of the store reference has an effect. Entering records the selection's
	 * top-left cell as active and disables actions. Leaving re-enables them. Both paths enable the
	 * touch helper.
	 */
	public void setMultipleSelection(SelectionStore classicMode)
	{
		if (cellEditor != classicMode)
		{
			cellEditor = classicMode;
			if (cellEditor != null)
			{
				activeRow = _selection.top;
				activeCol = _selection.left;
				_excelViewer.setActionsEnabled(false);
			}
			else
			{
				_excelViewer.setActionsEnabled(true);
			}
			cellCache.setEnabled(true);
		}
	}

	public int getContextMenuType()
	{
		return this.contextMenuMode;
	}

	public void refreshShapes()
	{
		// Does nothing when no shape controller is attached.
		if (this._shapesManager != null)
		{
			this._shapesManager.clearSelection();
			postInvalidate();
		}
	}

	/**
	 * Returns 0 when there is no active image or chart, and also when any call throws.
	 */
	public int getActionBarType()
	{
		int res = 0;
		try
		{
			if ((!ExcelConfig.shapesDisabled) && this._shapesManager != null) {
				CellShape cshape = this._shapesManager.getActiveShape();
				if ((cshape != null) && (this._excelViewer != null))
				{
					if ((cshape instanceof ImageShape)) {
						res = 1;
					} else if ((cshape instanceof ChartDrawable)) {
						res = 2;
					}
				}
			}
		} catch (Throwable e) {}
		return res;
	}

	public int getPopupXShowPoint()
	{
		return popupShowX;
	}

	public int getPopupYShowPoint()
	{
		return popupShowY;
	}

	public int getMoveUpPositionX()
	{
		return moveUpX;
	}

	public int getMoveUpPositionY()
	{
		return moveUpY;
	}

	public boolean startSortMerge()
	{
		boolean started = false;
		// This refuses to start when a session is already open or the selection covers whole rows
		// or columns. It also refuses, with a toast, when the selection holds non-empty cells.
		if (auxSelection == null && !_selection.spansAllColumns() && !_selection.spansAllRows())
		{
			am selectedSheet = getActiveSheet();
			if (AutoFillController.hasNonEmptyCells(selectedSheet, _selection))
			{
				Toast.makeText(_excelViewer.activityContext, AppResources.StringIds.sortmerge,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				auxSelection = new AutoFillController(_excelViewer, selectedSheet, _selection);
				auxSelection.showAutoFillHint();
				// While autofill is active, touches go to the controller's handle instead of the
				// usual helper. finishSortMerge restores a fresh helper of the same size.
				cellCache = auxSelection.handle;
				_excelViewer.setActionsEnabled(false);
				postInvalidate();
				started = true;
			}
		}
		return started;
	}

	/**
	 * This returns false when no session is open or finishing threw. A session that finished
	 * without an active fill still counts as success.
	 */
	public boolean finishSortMerge(boolean cancel)
	{
		boolean success = false;
		if (auxSelection != null)
		{
			try
			{
				if (cancel)
				{
					auxSelection.onCancel();
				}
				else if (auxSelection.autoFillActive)
				{
					// The autofill command is pushed only when a fill was actually made. Cancel
					// goes to onCancel and pushes nothing.
					sheetModel.scrollToBottom();
					captureStateBefore();
					sheetModel.pushUndoCommand(auxSelection.autoFillCommand);
					captureStateAfter();
					sheetModel.scrollToLeft();
				}
				success = true;
			}
			catch (Throwable th)
			{
				ExceptionReporter.report(_excelViewer, th);
			}
			finally
			{
				// Teardown runs whether or not finishing threw, so actions are re-enabled and the
				// session is always dropped.
				cellCache = new TouchSelectionHelper(20);
				auxSelection.clear();
				auxSelection = null;

				_excelViewer.setActionsEnabled(true);

				postInvalidate();
				System.gc();
			}
		}
		return success;
	}

	public boolean hasSelectionStyleOption()
	{
		return ao.o(getSelectionStyle());
	}

	public boolean hasActiveCellProperty()
	{
		org.apache.poi.hssf.usermodel.j activeCell = getActiveCell();
		return activeCell != null && activeCell.bOC() != null;
	}

	public void mergeSplitSelection(boolean merge)
	{
		// Single cells and selections spanning whole rows or columns are ignored.
		if (!_selection.isSingleCell() && !_selection.spansAllRows() && !_selection.spansAllColumns())
		{
			try
			{
				sheetModel.scrollToBottom();
				captureStateBefore();
				am activeSheet = getActiveSheet();
				org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
						_selection.left, _selection.right);
				MergeSplitCellsCommand command = new MergeSplitCellsCommand();
				command.init(_excelViewer, _workBook, activeSheet, merge, range);
				sheetModel.pushUndoCommand(command);
				captureStateAfter();
				sheetModel.scrollToLeft();
			}
			catch (Throwable th)
			{
				ExceptionReporter.report(_excelViewer, th);
			}
			finally
			{
				// The view is refreshed even when the command failed.
				refreshView();
			}
		}
	}

	public void formatSelection(boolean value)
	{
		try
		{
			sheetModel.scrollToBottom();
			captureStateBefore();
			org.apache.poi.hssf.usermodel.k selectionStyle = getSelectionStyle();
			org.apache.poi.hssf.usermodel.k style = _workBook.bSE();
			// The new style starts as a copy of the selection's style, and the flag calls below
			// pick what the command will apply.
			style.e(selectionStyle);
			// only the attribute set by aS() is applied
			style.iC(false);
			style.iD(false);
			style.iz(false);
			style.iy(false);
			style.iA(false);
			style.iB(true);
			style.aS(value);
			am activeSheet = getActiveSheet();
			org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection.top, _selection.bottom,
					_selection.left, _selection.right);
			FormatCellsCommand command = new FormatCellsCommand();
			command.init(style, activeSheet, range, null);
			sheetModel.pushUndoCommand(command);
			captureStateAfter();
			sheetModel.scrollToLeft();
		}
		catch (Throwable th)
		{
			ExceptionReporter.report(_excelViewer, th);
		}
		finally
		{
			refreshView();
		}
	}

	@Override
	public void onScrollChanged(int newX, int newY)
	{
		// Without a listener, scroll changes are dropped.
		if (errorListener != null)
		{
			errorListener.onScrollChanged(newX, newY);
		}
	}

	/** Draws the dashed print page-break lines over the visible panes.
	 */
	protected void drawDashedGridLines(Canvas gr, Paint paint, CellBounds bounds)
	{
		if (_excelViewer!=null)
		{
			PagePrintHelper printHelper = _excelViewer.printPagesHelper;
			if (printHelper!=null)
			{
				try
				{
					// This returns before the paint is touched, so skipping the reset at the end
					// leaves the caller's paint as it was.
					if (!printHelper.isSheetFitted(sheetModel.getSheet()))
					{
						return;
					}

					// From here the caller's paint is mutated (flags, shader, stroke, style,
					// color, path effect). It is reset after the loops, so callers cannot rely on
					// its earlier state after this method returns.
					paint.setFlags(0);
					paint.setShader(null);

					 // Stroke width
			        paint.setStrokeWidth(2);

			        // Set the paint to be an outline
			        paint.setStyle(Paint.Style.STROKE);

			        // Every break is drawn twice, first solid white and then dashed on top, so the
			        // 2-pixel gaps of the 6-on, 2-off pattern show white. Without the white pass,
			        // whatever lies beneath would show through the gaps.
			        float[] spaceDefinition = new float[]{6,2};

			        // The dash phase follows the scroll offset along the line's own direction, so
			        // dashes stay fixed to the sheet while it scrolls. Vertical lines use the Y
			        // offsets, horizontal lines the X offsets. Frozen panes use only the _fr_
			        // offset; scrolling panes add _scrollX or _scrollY.
			        DashPathEffect dpeUpperLeft = new DashPathEffect(spaceDefinition, _fr_scrollY);
			        DashPathEffect dpeLowerLeft = new DashPathEffect(spaceDefinition, _fr_scrollY+ _scrollY);
			        DashPathEffect dpeUpperRight = new DashPathEffect(spaceDefinition, _fr_scrollX);
			        DashPathEffect dpeLowerRight = new DashPathEffect(spaceDefinition, _fr_scrollX+ _scrollX);

			        int gridColor = 0xff3399ff;

			        int vr = getWidth();
			        int vb = getHeight();
			        // x and y are the first pixels past the headings, with 2 pixels added. A
			        // 40-pixel heading gives x = 42.
			        int x = computeHeadingWidth(bounds.topEdge) + 1 + 1;
			        int y = getHeadingRowHeightInPixels() + 1 + 1;

					int leftWidth = getColumnLeft(sheetModel.getScrollX());
					// leftMid and topMid are the on-screen split between frozen and scrolling
					// panes. With leftWidth 300, _fr_scrollX 0 and x 42, leftMid = 300 - 0 + 42 -
					// 1 = 341.
					int leftMid = leftWidth-_fr_scrollX+x-1;
			        int topHeight = getRowTop(sheetModel.getScrollY());
			        int topMid = topHeight-_fr_scrollY+y-1;

			        float charWidth = getDefaultCharWidthInPixels();

			        int initRow = printHelper.findRowPage(bounds.bottomEdge+1);
			        int pageStart = printHelper.getRowPageStart(initRow);

			        // vertical page breaks
			        while(pageStart >= bounds.rightEdge)
			        {
		        		// The offset inside the start column is scaled with the default character
		        		// width. The horizontal loop below converts twips instead.
		        		int lineLeft = ScreenMetrics.packFixed(printHelper.getRowPageOffset(initRow), charWidth);
		        		int lineX = getColumnLeft(pageStart)+lineLeft;
		        		// A break left of leftWidth lies in the frozen columns, so only
		        		// _fr_scrollX is subtracted. Otherwise _scrollX is subtracted as well.
		        		if (lineX < leftWidth)
		        		{
		        			lineX = lineX - _fr_scrollX + x - 1;
		        			// The bounds are strict, so a break exactly on a pane edge or the
		        			// heading edge is not drawn.
		        			if (x < lineX && lineX < leftMid)
		        			{
		    			        // The upper segment is drawn only while the frozen rows still have
		    			        // height on screen.
		    			        if (_fr_scrollY < topHeight)
		    			        {
		    			        	//draw in Upper Left
		    			    		paint.setColor(0xffffffff);
		    			    		paint.setPathEffect(null);
		    				        gr.drawLine(lineX, y, lineX,  topMid, paint);
		    				        paint.setColor(gridColor);
		    				        paint.setPathEffect(dpeUpperLeft);
		    				        gr.drawLine(lineX, y, lineX,  topMid, paint);
		    			        }
		    			        paint.setColor(0xffffffff);
		    			        paint.setPathEffect(null);
		    			        gr.drawLine(lineX, topMid, lineX,  vb, paint);
		    			        paint.setColor(gridColor);
		    			        paint.setPathEffect(dpeLowerLeft);
		    			        gr.drawLine(lineX, topMid, lineX,  vb, paint);
		    		        }

		        		}
		        		else
		        		{
		        			lineX = lineX - _fr_scrollX + x - 1 - _scrollX;
		        			if (leftMid<lineX && lineX< vr)
		        			{
			        			if (_fr_scrollY < topHeight)
			        			{
			        				//draw in Upper Right
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(lineX, y, lineX,  topMid, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperLeft);
			        				gr.drawLine(lineX, y, lineX,  topMid, paint);
			        			}

			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(lineX, topMid, lineX,  vb, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerLeft);
			        			gr.drawLine(lineX, topMid, lineX,  vb, paint);
		        			}
		        		}

		        		pageStart = printHelper.getRowPageStart(--initRow);
			        }

			        // horizontal page breaks
			        initRow = printHelper.findColumnPage(bounds.topEdge+1);
			        pageStart = printHelper.getColumnPageStart(initRow);
			        while(pageStart >= bounds.leftEdge)
			        {
			        	int lineTopTwips = printHelper.getColumnPageOffset(initRow);
			        	int lineTop = renderer.twipsToPixels(lineTopTwips);
			        	int lineY = getRowTop(pageStart)+lineTop;
			        	// A break above topHeight lies in the frozen rows and is mapped with
			        	// _fr_scrollY alone.
			        	if (lineY < topHeight)
		        		{
		        			lineY = lineY - _fr_scrollY + y - 1;
		        			if (y < lineY && lineY < topMid )
		        			{
			        			// The left segment is drawn only while the frozen columns still
			        			// have width on screen.
			        			if (_fr_scrollX < leftWidth)
			        			{
			        				//draw in Upper Left
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperRight);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        			}
			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerRight);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
		        			}
		        		}
		        		else
		        		{
		        			lineY = lineY - _fr_scrollY + y - 1 - _scrollY;
		        			if (topMid < lineY && lineY < vb )
		        			{
			        			if (_fr_scrollX < leftWidth)
			        			{
			        				//draw in Lower Left
			        				paint.setColor(0xffffffff);
			        				paint.setPathEffect(null);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        				paint.setColor(gridColor);
			        				paint.setPathEffect(dpeUpperRight);
			        				gr.drawLine(x, lineY, leftMid,  lineY, paint);
			        			}
			        			paint.setColor(0xffffffff);
			        			paint.setPathEffect(null);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
			        			paint.setColor(gridColor);
			        			paint.setPathEffect(dpeLowerRight);
			        			gr.drawLine(leftMid, lineY, vr,  lineY, paint);
		        			}
		        		}
			        	pageStart = printHelper.getColumnPageStart(--initRow);
			        }

				}
				catch (Throwable ex)
				{
				}
				// Any failure while drawing is swallowed, and execution still reaches this reset,
				// so a partly drawn frame never leaves the paint altered.
				paint.reset();
			}
		}
	}

	/**
	 * Each rule method keeps the same sequence: scrollToBottom, captureStateBefore, push the
	 * command, captureStateAfter, scrollToLeft. Unlike merge and format, there is no catch here.
	 * An exception reaches the caller and skips the after-state and scrollToLeft.
	 */
	public void addCellValueRule(org.apache.poi.hssf.usermodel.f.a format, int operator, String formula)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.CellValueRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.CellValueRule(format, operator, formula, null);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addCellValueRangeRule(org.apache.poi.hssf.usermodel.f.a format, int operator, String formula1,
			String formula2)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.CellValueRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.CellValueRule(format, operator, formula1, formula2);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType5(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(5, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType12(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(12, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType1(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(1, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addTextRuleType8(org.apache.poi.hssf.usermodel.f.a format, String text)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.TextRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.TextRule(8, format, text);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addIntegerRule(org.apache.poi.hssf.usermodel.f.a format, int value)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.IntegerRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.IntegerRule(format, value);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType3(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(3, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType10(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(10, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType4(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(4, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFixedRuleType11(org.apache.poi.hssf.usermodel.f.a format)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FixedRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FixedRule(11, format);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addNumberFlagsRule(org.apache.poi.hssf.usermodel.f.a format, int value, boolean firstOption,
			boolean secondOption)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.NumberFlagsRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.NumberFlagsRule(format, value, firstOption,
						secondOption);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addFlagsNumberRule(org.apache.poi.hssf.usermodel.f.a format, boolean firstOption,
			boolean secondOption, int value)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.FlagsNumberRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.FlagsNumberRule(format, firstOption, secondOption,
						value);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void addPresetRule(int preset)
	{
		sheetModel.scrollToBottom();
		captureStateBefore();
		int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);
		AddConditionalFormattingZoneWithRuleCommand command = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.PresetRule rule =
				new AddConditionalFormattingZoneWithRuleCommand.PresetRule(preset);
		command.init(_excelViewer, _workBook, activeSheetIdx, range, rule);
		sheetModel.pushUndoCommand(command);
		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	private Timer refreshTimer = null;

	/**
	 * The new zone covers the current _selection as it is when this is called, on the active
	 * sheet.
	 */
	public void addConditionalFormatting(final int[] spreadsheetPalette, final int[] hueRange)	{
		sheetModel.scrollToBottom();
		// The command is pushed between captureStateBefore() and captureStateAfter(), so both
		// snapshots bracket exactly this one change.
		captureStateBefore();

		final int activeSheetIdx = getActiveSheetIdx();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(_selection);

		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		AddConditionalFormattingZoneWithRuleCommand.RangePairRuleData rulesData = new AddConditionalFormattingZoneWithRuleCommand.RangePairRuleData(spreadsheetPalette, hueRange);
		cmd.initialize(_excelViewer, _workBook, activeSheetIdx, range, rulesData);

		sheetModel.pushUndoCommand(cmd);

		captureStateAfter();
		sheetModel.scrollToLeft();
	}

	public void clearConditionalFormatting()	{
		sheetModel.scrollToBottom();
	    ClearConditionalFormattingCommand cmd = new ClearConditionalFormattingCommand();
	    am activeSheet = getActiveSheet();
	    cmd.initialize(_excelViewer, activeSheet);
	    sheetModel.pushUndoCommand(cmd);

		sheetModel.scrollToLeft();
	}

	public void removeConditionalFormattingZone(final int zoneIndex)	{
		sheetModel.scrollToBottom();

		RemoveConditionalFormattingZoneCommand cmd = new RemoveConditionalFormattingZoneCommand();
	    am activeSheet = getActiveSheet();
	    cmd.setup(_excelViewer, activeSheet, zoneIndex);

	    sheetModel.pushUndoCommand(cmd);

		sheetModel.scrollToLeft();
	}

	/**
	 * Only the first call records a cell; further calls keep the original sheet, row and column
	 * until endFunctionEdit().
	 */
	public void beginFunctionEdit() {
		if (activeCell == null)
			activeCell = new CellPosition();

		if (!activeCell.active) {
			activeCell.active = true;
			activeCell._sheetIndex = getActiveSheetIdx();
			activeCell._col = getActiveCellColumn();
			activeCell._row = getActiveCellRow();
		}
	}

	public boolean isFunctionEditActive() {
		return activeCell == null ? false : activeCell.active;
	}

	public void endFunctionEdit() {
		if (activeCell != null)
			activeCell.active = false;
	}

	/**
	 * These getters fall back to the live active cell only while no edit has ever begun; after
	 * endFunctionEdit() they still return the last recorded position.
	 */
	public int getFunctionEditInfoSheetIndex() {
		return activeCell == null ? getActiveSheetIdx() : activeCell._sheetIndex;
	}

	public int getFunctionEditInfoCol() {
		return activeCell == null ? getActiveCellColumn() : activeCell._col;
	}

	public int getFunctionEditInfoRow() {
		return activeCell == null ? getActiveCellRow() : activeCell._row;
	}

	public void restoreFunctionEditSelection() {
		if (activeCell == null)
			return;

		final int row = activeCell._row;
		final int col = activeCell._col;
		_selection.select(row, col);
		anchorRow2 = row;
		anchorCol2 = col;
		// A row or column of -1 means there is no cell, so the merged-range widening is skipped.
		if (row != -1 && col != -1) {
			org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
			if (cell != null) {
				org.apache.poi.hssf.b.b range = cell.bOC();
				if (range != null) {
					// The selection widens to the whole bOC() range of the cell, while selRow and
					// selCol stay on the recorded cell.
					_selection.setRange(range.bDa(), range.bCd(), range.bDb(), range.bCe(), row, col);
					_selection.selRow = row;
					_selection.selCol = col;
				}
			}
		}
	}

	/**
	 * Any pending task is cancelled first, so at most one onScrollTimer() is ever scheduled; it
	 * fires once, 200 ms later.
	 */
	public void startScrollTimer() {
		try {
			cancelScrollTimer();
			refreshTimer = new Timer();
			RefreshTask refreshTask = new RefreshTask();
			refreshTimer.schedule(refreshTask, 200);
		} catch (Throwable t) {
			// If the timer cannot be created, no task runs and cancelScrollTimer() has nothing to
			// cancel.
			refreshTimer = null;
		}
	}

	public void cancelScrollTimer() {
		if (refreshTimer != null) {
			try {
				lastTapTime = -1;
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * This runs on the Timer thread, not the UI thread, which is why it ends with
	 * postInvalidate(). Any exception is swallowed.
	 */
	protected void onScrollTimer() {
		try {
			cancelScrollTimer();

			// Resize detection happens only when no resize is already under way (headerWidth == 0)
			// and no row or column has been picked yet.
			if ((headerWidth == 0) && (dragStartCol <= 0) && (dragEndCol <= 0))
			{
				if (fillDragging) {
					int heading2 = getHeadingRowHeightInPixels();

					int cornerX = _scrollX + _fr_scrollX;
					int cornerY = _scrollY + _fr_scrollY;
					tempRect.set(cornerX, cornerY, cornerX + getWidth(), cornerY + getHeight());
					int botRow = bottomRowOfRect(tempRect);

					int heading1 = computeHeadingWidth(botRow);

					dragEndCol = -2;
					dragStartCol = -2;
					int newDragCol = 0;
					int newDragRow = 0;
					if ((headingColumnX >= 0) && (headingColumnX <= heading1))
					{
						// heading column clicked
						if (headingRowY > heading2)
						{
							newDragRow = headingRowY - getLastHeadingRowHeight();
							setRowToResizeByYScrollAware(newDragRow);
							fillDragging = true;
						}
					}
					else if ((headingRowY >= 0) && (headingRowY <= heading2))
					{
						// heading row clicked
						newDragCol = headingColumnX - getLastHeadingColumnWidth();
						setColumnToResizeByXScrollAware(newDragCol);
						fillDragging = true;
					}

					dragDelta = 0;

					if (dragEndCol >= 0)
					{
						headingRowY = 0;
						headingRowY = getRowTop(dragEndCol + 1);
						int scrollY;
						// Rows before sheetModel.getScrollY() on a sheet where isSheetProtected()
						// is true are placed using _fr_scrollY alone, so _scrollY does not move
						// them.
						if (sheetModel.isSheetProtected() && (sheetModel.getScrollY() > dragEndCol))	{
							scrollY = _fr_scrollY;
						}
						else	{
							scrollY = _scrollY + _fr_scrollY;
						}
						headingRowY -= scrollY;
						headingRowY += 2;

						headingRowY += heading2;
						headerWidth = 1;	// row height resize
						drawGrid = false;

						_originalSize = getRowHeightNoGap(dragEndCol);
						// The row's pixel height is kept in twips as the starting size of the
						// resize.
						_originalSize = renderer.pixelsToTwipsRounded(_originalSize);
					}
					else if (dragStartCol >= 0)
					{
						headingColumnX = 0;
						headingColumnX = getColumnLeft(dragStartCol + 1);
						int scrollX;
						if (sheetModel.isSheetProtected() && (sheetModel.getScrollX() > dragStartCol))	{
							scrollX = _fr_scrollX;
						}
						else	{
							scrollX = _scrollX + _fr_scrollX;
						}

						headingColumnX -= scrollX;
						headingColumnX += 2;

						headingColumnOffset = heading1;

						headingColumnX += headingColumnOffset;
						headerWidth = 2;	// column width resize
						drawGrid = false;

						_originalSize = getColumnWidthNoGap(dragStartCol);
						// pixels to 1/256 of a character width
						_originalSize = (int)(_originalSize * 256 / getDefaultCharWidthInPixels());
					}

					// Lets the first move event of the resize know that it is the first one.
					firstResizeMove = true;
					postInvalidate();
				}
			}
		} catch (Throwable e)	{
		}
	}

	public void drawDragOverlay(Canvas canvas) {
		if (dragState == null)
			return;

		int save = canvas.save();
		try {
			int cornerX;
			int cornerY;
			Rect temp = new Rect();
			getDrawingRect(temp);

			// scrollOffsetX/Y keep the touch point's original offset inside the block, so the
			// overlay follows the finger without jumping to it.
			cornerX = temp.left - (dragState.rectX - dragState.scrollOffsetX);
			cornerY = temp.top - (dragState.rectY - dragState.scrollOffsetY);

			// The overlay origin is clamped so it never starts left of or above the view.
			if (cornerY < 0)
				cornerY = 0;
			if (cornerX < 0)
				cornerX = 0;

			int rowTop = getRowTop(dragState.savedLeft);
			int colLeft = getColumnLeft(dragState.savedTop);

			Rect innerDrawing = temp;
			temp.set(cornerX + colLeft, cornerY + rowTop, cornerX + colLeft + dragState.visibleRect.width(),
				cornerY + rowTop + dragState.visibleRect.height());

			Rect clipRect = new Rect();
			int firstRow = topRowOfRectLower(innerDrawing);
			int colCount = bottomRowOfRectLower(innerDrawing);
			int firstCol = leftColumnOfRectNoOffset(innerDrawing);
			int rowCount = rightColumnOfRectNoOffset(innerDrawing);
			// The visible row and column ranges are cut back to the selection's last column
			// (savedBottom) and last row (savedRight).
			rowCount = rowCount > dragState.savedBottom ? dragState.savedBottom : rowCount;
			colCount = colCount > dragState.savedRight ? dragState.savedRight : colCount;
			// The drawing methods read leftEdge..topEdge as the row span and rightEdge..bottomEdge
			// as the column span.
			CellBounds cells = new CellBounds(firstRow, colCount, firstCol, rowCount);

			Paint paint = dragState.highlightPaint;
			paint.reset();
			paint.setFlags(0);
			paint.setShader(null);
			paint.setStyle(Paint.Style.FILL);
			// Translucent white (alpha 0x99) covers the block before grid and cells are drawn on
			// top of it.
			paint.setColor(0x99ffffff);

			innerDrawing.offset(-colLeft, -rowTop);

			canvas.clipRect(dragState.visibleRect);

			canvas.drawRect(dragState.visibleRect, paint);

			drawGridLines(canvas, paint, cells, colLeft, rowTop);
			drawCells(canvas, paint, cells, colLeft, rowTop);
			drawColumns(canvas, paint, cells, colLeft, rowTop);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Restoring outside the try keeps the canvas save count balanced even when drawing throws.
		canvas.restoreToCount(save);
	}

	protected void drawGridLines(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		// Grid lines are drawn only while the sheet model reports that it is editing.
		if (sheetModel != null && !sheetModel.isEditing())
			return;

		int top = dragState.visibleRect.top;
		int left = dragState.visibleRect.left;

		cellRenderer.setErrorPaint(paint);
		canvas.drawLine(dragState.visibleRect.left, top, dragState.visibleRect.right, top, paint);
		canvas.drawLine(left, dragState.visibleRect.top, left, dragState.visibleRect.bottom, paint);

		// draw horizontal lines
		int firstRow = range.leftEdge;
		int firstColumn = range.rightEdge;
		int rowPos = dragState.visibleRect.top + getRowTop(firstRow) - offsetY;
		for (int row = firstRow; row <= range.topEdge; row++) {
			int rowy = getRowPixelHeight(row);
			// Zero-height rows are hidden rows; they add no line and do not advance the position.
			if(rowy != 0) {
				rowPos += rowy;
				if(rowPos >= top) {
					// Each line sits on the last pixel of its row, one pixel above the next row's
					// top.
					canvas.drawLine(dragState.visibleRect.left, rowPos-1, dragState.visibleRect.right, rowPos-1, paint);
				}
			}
		}

		// draw vertical lines
		int colPos = dragState.visibleRect.left + getColumnLeft(firstColumn) - offsetX;
		// Columns are not skipped when their width is zero, so a hidden column redraws the
		// previous line.
		for (int column = firstColumn; column <= range.bottomEdge; column++) {
			int width = getColumnPixelWidth(column);
			colPos += width;
			cellRenderer.setErrorPaint(paint);
			if(colPos >= left) {
				canvas.drawLine(colPos - 1, dragState.visibleRect.top, colPos - 1, dragState.visibleRect.bottom, paint);
			}
		}
	}

	protected void drawCells(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		int firstRow;
		int rowCount;
		int rowY;
		Rect clipRect;
		Rect region;

		if (dragState.model == null)
			return;

		clipRect = new Rect();
		region = new Rect();

		int save = canvas.save();

		Rect rect = clipRect;
		Rect rect1 = region;

		rect.left = rect.right = dragState.visibleRect.left;
		int top = dragState.visibleRect.top;
		firstRow = range.leftEdge;
		rowY = dragState.visibleRect.top + (getRowTop(firstRow) - offsetY);
		rowCount = range.topEdge;
		int rowNo;
		for (rowNo = firstRow; rowNo <= rowCount; rowNo++) {
			rowY = drawRow(rowNo, canvas, paint, range, rowY, rect, rect1, offsetX);
		}

		canvas.restoreToCount(save);
	}

	protected int drawRow(int row, Canvas canvas, Paint paint, CellBounds range, int rowY, Rect rect, Rect rect1, int offsetX) {
		int rowHeight = getRowPixelHeight(row);
		if(rowHeight == 0)
			return rowY;

		rect.top = rowY;
		rect.bottom = (rowY + rowHeight) - 1;
		// rect1 reaches past the row by two pixels above and one below, so the clip does not cut
		// off the cell's edges.
		rect1.top = (rowY - 1) - 1;
		rect1.bottom = (rowY + rowHeight) + 1;
		int rowColumn = range.rightEdge;
		int columnX = rect1.left = dragState.visibleRect.left + getColumnLeft(rowColumn) - offsetX;
		rect1.right = dragState.visibleRect.right;
		ai data = dragState.model.getMergedRegion(row);
		for (; rowColumn <= range.bottomEdge; rowColumn++) {
			// The clip is replaced for every column and then intersected with the overlay, so one
			// cell's clip never carries over to the next.
			canvas.clipRect(rect1, Region.Op.REPLACE);
			canvas.clipRect(dragState.visibleRect);
			int columnWidth = getColumnPixelWidth(rowColumn);
			rect.left = columnX;
			rect.right = (columnX + columnWidth) - 1;
			CellContent cell = dragState.model.createCellDrawable(data, row, rowColumn, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
			if (cell != null) {
				// This pass only measures; the cells are drawn later in drawColumns().
				cell.measureHeight(canvas, paint, rect);
			}
			rect1.left = (columnX + columnWidth) - 1;
			columnX += columnWidth;
		}

		return (rowY + rowHeight);
	}


	protected void drawColumns(Canvas canvas, Paint paint, CellBounds range, int offsetX, int offsetY) {
		int rowY;
		int topY;
		Rect clipRect;
		Rect region;
		int rowCount;

		TableViewHost data = dragState.model;
		if (data == null)
			return;

		int width = getWidth();
		topY = dragState.visibleRect.top;
		clipRect = new Rect();
		region = new Rect();

		rowCount = range.topEdge;
		int row = range.leftEdge;
		// When the first visible cell lies in a range from bOC(), drawing starts at that range's
		// bDa() row. Without this, a block that starts above the visible rows would be left out.
		org.apache.poi.hssf.usermodel.j firstCell = data.getCellAt(row, range.rightEdge);
		if (firstCell != null) {
			org.apache.poi.hssf.b.b cellRange = firstCell.bOC();
			if (cellRange != null) {
				row = cellRange.bDa();
			}
		}

		rowY = dragState.visibleRect.top + getRowTop(row) - offsetY;
		for (int nRow = row; nRow <= rowCount; nRow++) {
			rowY = drawColumn(nRow, canvas, paint, range, width, clipRect, region, rowY, offsetX, offsetY);
		}

		// Resets the clip to clipBounds2 so later drawing is not limited to the last cell's clip.
		canvas.clipRect(clipBounds2, Region.Op.REPLACE);
	}


	protected int drawColumn(int row, Canvas canvas, Paint paint, CellBounds range, int viewWidth, Rect clipRect,
		Rect cellBounds, int cellHeight, int offsetX, int offsetY) {
		int rowHeight = getRowPixelHeight(row);
		// A hidden row draws nothing and returns the same y, so the next row starts at the same
		// place.
		if (rowHeight == 0)
			return cellHeight;

		clipRect.top = cellHeight;
		clipRect.bottom = cellHeight + rowHeight - 1;
		cellBounds.top = cellHeight - 1;
		cellBounds.bottom = (cellHeight + rowHeight);

		int col = range.rightEdge;
		org.apache.poi.hssf.usermodel.j firstCol = dragState.model.getCellAt(row, col);
		if (firstCol != null) {
			org.apache.poi.hssf.b.b debug = firstCol.bOC();
			if (debug != null && row == debug.bDa()) {
				col = debug.bCd();
			}
		}

		// walk left over at most 80 columns
		int i = 0;
		// Steps left by at most 80 columns while isCellInView() holds, so content that starts left
		// of the block is still drawn. The cap bounds the cost per row.
		for (; (col > 0) && dragState.model.isCellInView(row, col) && (i < 80); col--, i++) {
		}

		int x = cellBounds.left = dragState.visibleRect.left + getColumnLeft(col) - offsetX;
		boolean isCellDrawablePossible = true;
		ai rowHeader = dragState.model.getMergedRegion(row);
		while (isCellDrawablePossible) {
			int colWidth = getColumnPixelWidth(col);

			isCellDrawablePossible = col <= range.bottomEdge;

			cellBounds.right = viewWidth;
			canvas.clipRect(cellBounds, Region.Op.REPLACE);
			canvas.clipRect(dragState.visibleRect);
			int column = col + 1;
			int columnX = x + colWidth;
			// Columns that isMergedAt() reports as merged with the current one are drawn here, and
			// the outer cell's clip grows to cover them.
			while ((column <= range.bottomEdge) && (dragState.model.isMergedAt(rowHeader, column))) {
				if (column < range.rightEdge) {
					column = range.rightEdge;
					columnX = dragState.visibleRect.left + getColumnLeft(column) - offsetX;
				}
				clipRect.left = columnX;
				int cellWidth = getColumnWidthNoGap(column);
				clipRect.right = columnX + cellWidth;

				if ((clipRect.right >= 0) || (clipRect.left < viewWidth)) {

					CellContent mergedCell = dragState.model.createCellDrawable(rowHeader, row, column, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if (mergedCell != null) {
						mergedCell.draw(canvas, paint, clipRect, this);
					}
				}

				columnX = clipRect.right + 1;
				column++;
			}
			clipRect.left = x;
			clipRect.right = (x + colWidth) - 1;

			cellBounds.right = columnX;
			if (cellBounds.right >= cellBounds.left) {
				CellContent cell = dragState.model.createCellDrawable(rowHeader, row, col, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
				if (cell != null) {
					canvas.clipRect(cellBounds, Region.Op.REPLACE);
					canvas.clipRect(dragState.visibleRect);
					cell.draw(canvas, paint, clipRect, this);
				}
			}

			cellBounds.left = (x + colWidth) - 1;
			col = column;

			x = columnX;
		}

		int startCol;
		// The forward scan for the first column not covered by a merge stops at
		// getFirstVisibleRow() or at col + 40, whichever is smaller.
		startCol = dragState.model.getFirstVisibleRow();
		if(startCol > col + 40) {
			startCol = col + 40;
		}
		for (; col <= startCol; col++) {
			if (!dragState.model.isMergedAt(rowHeader, col)) break;
		}

		if (col <= startCol) {
			org.apache.poi.hssf.usermodel.j cell = dragState.model.getCellAt(row, col);
			if (cell != null) {
				org.apache.poi.hssf.usermodel.k style = cell.bOR();
				if ((style != null) && (ao.n(style) == 3)) {
					clipRect.right = (clipRect.left = dragState.visibleRect.left + getColumnLeft(col) - offsetX) + getColumnWidthNoGap(col);
					cellBounds.right = clipRect.right;
					// This cell may draw over everything from clipBounds2.left on, but never left
					// of the overlay.
					cellBounds.left = clipBounds2.left;
					if(dragState.visibleRect.left > cellBounds.left) {
						cellBounds.left = dragState.visibleRect.left;
					}
					CellContent cellDrawable = dragState.model.createCellDrawable(rowHeader, row, col, this.cellRenderer, this.renderer, getDefaultCharWidthInPixels());
					if ((cellDrawable != null) && (cellBounds.right >= cellBounds.left)) {
						canvas.clipRect(cellBounds, Region.Op.REPLACE);
						canvas.clipRect(dragState.visibleRect);
						cellDrawable.draw(canvas, paint, clipRect, this);
					}
				}
			}
		}
		return (cellHeight + rowHeight);
	}

	private void clearDragState() {
		if (dragState != null)
			dragState = null;
	}

	private void startSelectionDrag() {
		int top = -1;
		clearDragState();
		// Whole-row and whole-column selections cannot be dragged; no drag state is created for
		// them.
		if (_selection == null || _selection.spansAllRows() || _selection.spansAllColumns())
			return;

		dragState = new ViewSnapshot();
		dragState.rectX = headingColumnX;
		dragState.rectY = headingRowY;
		dragState.pendingY = getColumnAtScreenX(dragState.rectX - getLastHeadingColumnWidth());
		dragState.pendingX = getRowAtScreenY(dragState.rectY - getLastHeadingRowHeight());
		// The row bounds of the selection go to savedLeft/savedRight and the column bounds to
		// savedTop/savedBottom. pendingX holds a row and pendingY a column.
		dragState.savedLeft = _selection.top;
		dragState.savedRight = _selection.bottom;
		dragState.savedTop = _selection.left;
		dragState.savedBottom = _selection.right;
		dragState.currentLeft = _selection.top;
		dragState.currentRight = _selection.bottom;
		dragState.currentTop = _selection.left;
		dragState.currentBottom = _selection.right;
		dragState._selection = new Selection();
		dragState._selection.setRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);

		int left;
		if (sheetModel.isSheetProtected()) {
			top = sheetModel.getScrollX();
			left = sheetModel.getScrollY();
		} else {
			left = -1;
		}

		int savedScrollX = _scrollX;
		int savedScrollY = _scrollY;

		// cells inside the frozen area are measured without scrolling
		if (dragState.pendingX < left) {
			_scrollY = 0;
		}

		if (dragState.pendingY < top) {
			_scrollX = 0;
		}

		// The block is drawn 5 dp left of and 8 dp above the selection's own screen position.
		int offsetY = renderer.dpiToPixels(8);
		int offsetX = renderer.dpiToPixels(5);
		dragState.visibleRect.top = getRowScreenBottom(dragState.savedLeft) - offsetY;
		dragState.visibleRect.bottom = getRowScreenBottom(dragState.savedRight + 1) - offsetY;
		dragState.visibleRect.left = getColumnScreenRight(dragState.savedTop) - offsetX;
		dragState.visibleRect.right = getColumnScreenRight(dragState.savedBottom + 1) - offsetX;

		_scrollY = savedScrollY;
		_scrollX = savedScrollX;

		dragState.scrollOffsetX = dragState.rectX - dragState.visibleRect.left;
		dragState.scrollOffsetY = dragState.rectY - dragState.visibleRect.top;
		dragState.model = sheetModel;
	}

	public boolean handleTouchEvent(MotionEvent ev) {
		if (dragState == null)
			return false;
		try {
			int action = ev.getAction();

			int pointerCount = ev.getPointerCount();

			int x = (int) ev.getX();
			int y = (int) ev.getY();

			int indexAction = action & MotionEvent.ACTION_MASK;
			switch(indexAction) {

			// A fresh DOWN leaves the switch and clears any stale drag state.
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:
				// The pending move is applied before the drag state is dropped; CANCEL drops it
				// without applying.
				startFling();
				applyPendingChange();
				clearDragState();
				postInvalidate();
				return true;

			case MotionEvent.ACTION_CANCEL:
				startFling();
				clearDragState();
				postInvalidate();
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				// Only lifting the pointer that scrolls the sheet ends the two-finger scroll.
				if(dragState.lastHitIndex < 0)
					return true;

				try {
					int xxActId = ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
					if (ev.getPointerId(xxActId >> MotionEvent.ACTION_POINTER_ID_SHIFT) == dragState.lastHitIndex) {
						if (velocityTracker != null)
							velocityTracker.addMovement(ev);

						dragState.lastHitIndex = -1;
						startFling();
					}
				} catch (Throwable t) {
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				// scroll with the second pointer
				if (dragState.lastHitIndex >= 0) {
					int downPointerCount = ev.getPointerCount();
					for (int i = 0; i < downPointerCount; i++) {
						if (ev.getPointerId(i) == dragState.lastHitIndex)	{
							if (velocityTracker != null) {
								velocityTracker.addMovement(ev);
							}
							int newTouchY = (int) ev.getY(i);
							int newTouchX = (int) ev.getX(i);
							int dy = (int) (lastTouchY - newTouchY);
							lastTouchY = newTouchY;

							int dx = (int) (lastTouchX - newTouchX);
							lastTouchX = newTouchX;
							scrollBy(dx, dy);
						}
					}
				}

				dragState.setRectOrigin(x, y);

				int newY = getColumnAtScreenX(x - getLastHeadingColumnWidth());
				int newX = getRowAtScreenY(y - getLastHeadingRowHeight());
				// calculate row and col rect deltas
				int diffY = newY - dragState.pendingY;
				int diffX = newX - dragState.pendingX;

				// Clamps the move so the block never goes above row 0 or left of column 0.
				// Example: currentLeft 2 and diffX -5 give diffX -2.
				if (dragState.currentLeft + diffX < 0)
					diffX = -dragState.currentLeft;
				if (dragState.currentTop + diffY < 0)
					diffY = -dragState.currentTop;

				dragState.pendingY += diffY;
				dragState.pendingX += diffX;

				// update _selection
				dragState.currentLeft += diffX;
				dragState.currentRight += diffX;
				dragState.currentTop += diffY;
				dragState.currentBottom += diffY;
				dragState._selection.setRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight,
					dragState.currentBottom, dragState.currentLeft, dragState.currentTop);

				postInvalidate();
				return false;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointerCount < 2)
					return true;

				// A second scroll pointer is ignored while one is already tracked.
				if (dragState.lastHitIndex >= 0)
					return true;

				    try {
				    	int xxVal = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				        final int index = xxVal;
				        final int id = ev.getPointerId(index);
				        dragState.lastHitIndex = id;

						// stop scrolling
				        if (!scroller.isFinished())
				            scroller.abortAnimation();

				        if (velocityTracker == null) {
				            velocityTracker = VelocityTracker.obtain();
				        }
				        velocityTracker.addMovement(ev);
				        lastTouchY = (int) ev.getY(index);
				        lastTouchX = (int) ev.getX(index);
					    return true;

					} catch (Throwable t) {
					}
				// If reading the pointer fails, control falls through and clears the drag.
				break;

			default:
				return false;
			}
			clearDragState();
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	protected void startFling() {
		if (_velocityTracker != null) {
		   	VelocityTracker velocityTracker = _velocityTracker;
        	// Velocity units of 1000 ms give pixels per second, the unit getMinimumFlingVelocity
        	// is compared against.
        	velocityTracker.computeCurrentVelocity(1000);
            int initialVelocityY = (int) velocityTracker.getYVelocity();
            int initialVelocityX = (int) velocityTracker.getXVelocity();
            
            // A fling starts if either axis is fast enough, and both velocities are passed
            // negated.
            if ((Math.abs(initialVelocityX) > ViewConfiguration.getMinimumFlingVelocity()) 
            || (Math.abs(initialVelocityY) > ViewConfiguration.getMinimumFlingVelocity()))
            	flingBy(-initialVelocityX, -initialVelocityY);
            // The tracker is released whether or not a fling started, so the next gesture has to
            // obtain a new one.
            if (_velocityTracker != null) 
            {
            	_velocityTracker.recycle();
        		_velocityTracker = null;
            }
        }		
	}

	
	/**
	 * Measures every row above the last visible row in the selection's left column, then applies
	 * the widest fit. The dialog is always dismissed, and any error is reported only after the
	 * dismissal.
	 */
	protected class AutoFitColumnTask implements Runnable
	{
		ProgressDialog dialog;
		protected AutoFitColumnTask(ProgressDialog dialog)
		{
			this.dialog = dialog;
		}
		@Override
		public void run()
		{
			Throwable th = null;
			try
			{
				float maxWidth = 0;
				TextPaint paint = new TextPaint();
				ScreenMetrics rend = renderer;
				
				
				for (int row = 0; row < sheetModel.getLastVisibleRow(); row++)
				{
					float fit = getCellAutoWidth (paint, rend, row, _selection.left, true);
					if (fit > maxWidth)
						maxWidth = fit;
				}
				// The current column width is expressed in 1/256 units of the default character
				// width. For example, 70 px with a 7 px character gives 70 * 256 / 7 = 2560.
				int defwidth = (int) (getColumnWidthNoGap(_selection.left) * 256 / getDefaultCharWidthInPixels());
				
				// If no cell measured wider than zero, for example in an empty column, nothing is
				// applied, but sizes and offsets are still rebuilt.
				if (maxWidth > 0)
				{
					sheetModel.moveSelectionBy(_selection.left, (int)maxWidth);
					sheetModel.setGridVisible(false, _selection.left, defwidth);
				}
				// Sizes are reset before row and column offsets are rebuilt, so the offsets come
				// from fresh sizes. postInvalidate can be called from any thread.
				resetAllSizes();
				rebuildRowOffsets();
				rebuildColOffsets();
				postInvalidate();				
			}
			catch (Throwable e)
			{
				th = e;
			}
			finally
			{
				dialog.dismiss();
			}
			if (th != null)
			{
				reportError(th);
			}
		}
	}

	
	// Moves the saved selection range to its current position, within the same model or into another one.
	private void applyPendingChange() {
		if (_excelViewer != null) {
			try {
				// Nothing happens unless the range moved or the target model differs from the
				// current one.
				if (dragState.currentLeft != dragState.savedLeft
				|| dragState.currentTop != dragState.savedTop
				|| dragState.model != sheetModel) {
					// Same model: the saved range is reselected and its state captured before any
					// change, and the after-state is captured only once the new range is selected.
					// Undo therefore spans the whole move.
					if (dragState.model == sheetModel) {
						sheetModel.scrollToBottom();
						selectRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						captureStateBefore();
						_excelViewer.beginUpdate();
						clearSelectionFormats();
						addDefaultShape();
						selectRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);
						_excelViewer.endUpdate();
						captureStateAfter();
						sheetModel.scrollToRight();
					} else {
						// Other model: the saved range is selected in the snapshot, its styles are
						// restored through a clipboard, the source area is cleared, and the
						// content is pasted into the target through a second, freshly opened
						// clipboard.
						dragState._selection.setRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						dragState.model.scrollToBottom();
						selectRange(dragState.savedLeft, dragState.savedTop, dragState.savedRight, dragState.savedBottom, dragState.savedLeft, dragState.savedTop);
						captureStateBeforeInto(dragState.model);
						ExcelClipboard clipboard = new ExcelClipboard(_excelViewer.clipboardContext);
						clipboard.open();
						dragState.restoreSelection(clipboard, dragState._selection);
						dragState.model.clearSelectionArea(_selection);
						addShapeAt(dragState.model, dragState._selection);
						selectRange(dragState.currentLeft, dragState.currentTop, dragState.currentRight, dragState.currentBottom, dragState.currentLeft, dragState.currentTop);
						clipboard = new ExcelClipboard(_excelViewer.clipboardContext);
						clipboard.open();
						pasteWithTable(clipboard, dragState.model);
						captureStateAfterInto(dragState.model);
						dragState.model.scrollToRight();
					}
				}
			} catch (Throwable e) {
			}
		}
	}

	
	
	/**
	 * The saved fields hold the source range and the current fields the target range used by
	 * applyPendingChange.
	 */
	protected static class ViewSnapshot
	{
		protected int scrollOffsetX = 0;
		protected int scrollOffsetY = 0;
		protected int savedLeft = 0;
		protected int savedRight = 0;
		protected int savedTop = 0;
		protected int savedBottom = 0;
		protected int currentLeft = 0;
		protected int currentRight = 0;
		protected int currentTop = 0;
		protected int currentBottom = 0;
		protected int rectX = 0;
		protected int rectY = 0;
		protected int pendingX = 0;
		protected int pendingY = 0;
		protected Rect visibleRect = new Rect();
		protected Paint highlightPaint = new Paint();
		protected Selection _selection = null;
		protected int lastHitIndex = -1;
		protected TableViewHost model = null;
		
		public void restoreSelection (ExcelClipboard clipboard, Selection selection) 
		{
			if (clipboard != null && selection != null) 
			{
				try 
				{
					clipboard.prepare();
					at wb = clipboard.loadWorkbook();
					model.applyStyleToSelection(wb, selection);
					clipboard.saveWorkbook();
				} 
				catch (Throwable e) 
				{
				}
			}
		}
		/**
		 * Moves visibleRect so that its top-left is the origin minus the scroll offset, keeping
		 * its size. For example, x = 300, scrollOffsetX = 120 and width 80 give left 180 and right
		 * 260.
		 */
		public void setRectOrigin (int x, int y) 
		{
			rectX = x;
			rectY = y;
			int existingWidth = visibleRect.width();
			int existingHeight = visibleRect.height();
			visibleRect.left = x - scrollOffsetX;
			visibleRect.top = y - scrollOffsetY;
			visibleRect.right = existingWidth + visibleRect.left;
			visibleRect.bottom = existingHeight + visibleRect.top;
		}
	}	

	
	/**
	 * As assigned in onHoverEvent, editRow holds the hovered column and editCol the row.
	 */
	private int editRow = -1;

	private int editCol = -1;

	@Override
	public boolean onHoverEvent (MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			// Heading sizes are subtracted first, so the coordinates are relative to the cell
			// area.
			int col = this.getColumnAtScreenX((int)(x - this.getLastHeadingColumnWidth()));
			int row = this.getRowAtScreenY((int)(y - this.getLastHeadingRowHeight()));
			// The cell is looked up only when the hovered cell changes, so repeated hover events
			// over one cell do not re-notify.
			if (col != editRow || row != editCol) {
				editRow = col;
				editCol = row;
				org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(editCol, editRow);
				if (cell != null) {
					t note = cell.bOU();
					if (note != null) {
						if (note.bSr() != null) {
							listener.onNameChanged(note.bSr().toString());
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The event always reaches the superclass, even after an exception.
		return super.onHoverEvent(event);
	}

	public static class TableViewState implements StateCommand, Serializable {
		private static final long serialVersionUID = -1420848008334426580L;
		public Selection _selection;
		public int _scrollX = 0;
		public int _scrollY = 0;
		public int _fr_scrollX = 0;
		public int _fr_scrollY = 0;
		public int _sheetIdx;
		public int _zoom = 75;

		public TableViewState() {
		}

		/**
		 * The selection is cloned so that the copy and the original never share it. A null
		 * argument leaves the defaults.
		 */
		public TableViewState(TableViewState other) {
			if (other != null) {
				if (other._selection != null)
					_selection = other._selection.cloneSelection();
				_sheetIdx = other._sheetIdx;
				_scrollX = other._scrollX;
				_scrollY = other._scrollY;
				_fr_scrollX = other._fr_scrollX;
				_fr_scrollY = other._fr_scrollY;
				_zoom = other._zoom;
			}
		}

		@Override
		public int getTypeId() {
			return 9;
		}

		@Override
		public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile randomAccessFile) {
			try {
				// Fields must be read in exactly the order writeState writes them. An unknown
				// version or any read failure falls back to defaults.
				int version = randomAccessFile.readInt();

				// 0x100001 marks the only known format version
				if (version == 0x100001) {
					_sheetIdx = randomAccessFile.readInt();
					_selection = new Selection();
					_selection.top = randomAccessFile.readInt();
					_selection.bottom = randomAccessFile.readInt();
					_selection.left = randomAccessFile.readInt();
					_selection.right = randomAccessFile.readInt();
					_selection.selCol = randomAccessFile.readInt();
					_selection.selRow = randomAccessFile.readInt();
					_selection.bColSelected = randomAccessFile.readBoolean();
					_selection.bRowSelected = randomAccessFile.readBoolean();
					_scrollX = randomAccessFile.readInt();
					_scrollY = randomAccessFile.readInt();
					_fr_scrollX = randomAccessFile.readInt();
					_fr_scrollY = randomAccessFile.readInt();
					_zoom = randomAccessFile.readInt();
				} else
					resetToDefaults();
			} catch (Throwable e) {
				resetToDefaults();
			}
		}

		/**
		 * Keys must match restoreFromBundle. If _selection is null, the exception is swallowed and
		 * only the keys written before it stay in the bundle.
		 */
		public void saveToBundle(Bundle bundle) {
			try {
				bundle.putInt("1_TableViewState._version", 0x100001);

				bundle.putInt("2_TableViewState._sheetIdx", _sheetIdx);
				bundle.putInt("3_TableViewState._selection.top", _selection.top);
				bundle.putInt("4_TableViewState._selection.bottom", _selection.bottom);
				bundle.putInt("5_TableViewState._selection.left", _selection.left);
				bundle.putInt("6_TableViewState._selection.right", _selection.right);
				bundle.putInt("7_TableViewState._selection.selCol", _selection.selCol);
				bundle.putInt("8_TableViewState._selection.selRow", _selection.selRow);
				bundle.putBoolean("9_TableViewState._selection.bColSelected", _selection.bColSelected);
				bundle.putBoolean("a_TableViewState._selection.bRowSelected", _selection.bRowSelected);
				bundle.putInt("b_TableViewState._scrollX", _scrollX);
				bundle.putInt("c_TableViewState._scrollY", _scrollY);
				bundle.putInt("d_TableViewState._fr_scrollX", _fr_scrollX);
				bundle.putInt("e_TableViewState._fr_scrollY", _fr_scrollY);
				bundle.putInt("f_TableViewState._zoom", _zoom);
			} catch (Throwable t) {
			}
		}

		public boolean restoreFromBundle(Bundle bundle) {
			try {
				// The version is read but not checked. Bundle.getInt returns 0 for absent keys, so
				// an empty bundle still restores zeros and returns true.
				bundle.getInt("1_TableViewState._version");
				_sheetIdx = bundle.getInt("2_TableViewState._sheetIdx");

				_selection = new Selection();
				_selection.top = bundle.getInt("3_TableViewState._selection.top");
				_selection.bottom = bundle.getInt("4_TableViewState._selection.bottom");
				_selection.left = bundle.getInt("5_TableViewState._selection.left");
				_selection.right = bundle.getInt("6_TableViewState._selection.right");
				_selection.selCol = bundle.getInt("7_TableViewState._selection.selCol");
				_selection.selRow = bundle.getInt("8_TableViewState._selection.selRow");
				_selection.bColSelected = bundle.getBoolean("9_TableViewState._selection.bColSelected");
				_selection.bRowSelected = bundle.getBoolean("a_TableViewState._selection.bRowSelected");
				_scrollX = bundle.getInt("b_TableViewState._scrollX");
				_scrollY = bundle.getInt("c_TableViewState._scrollY");
				_fr_scrollX = bundle.getInt("d_TableViewState._fr_scrollX");
				_fr_scrollY = bundle.getInt("e_TableViewState._fr_scrollY");
				_zoom = bundle.getInt("f_TableViewState._zoom");

				return true;
			} catch (Throwable e) {
			}

			return false;
		}

		/**
		 * The defaults are sheet 0, cell 0,0, no scroll and zoom 75. An existing selection object
		 * is reused.
		 */
		private void resetToDefaults() {
			if (_selection == null)
				_selection = new Selection();
			_selection.select(0, 0);
			_sheetIdx = 0;
			_scrollX = 0;
			_scrollY = 0;
			_fr_scrollX = 0;
			_fr_scrollY = 0;
			_zoom = 75;
		}

		@Override
		public void writeState(RandomAccessFile randomAccessFile) {
			try {
				// This must stay equal to the version accepted by readState, or saved state will
				// be discarded on load.
				int version = 0x100001;
				randomAccessFile.writeInt(version);
				randomAccessFile.writeInt(_sheetIdx);
				randomAccessFile.writeInt(_selection.top);
				randomAccessFile.writeInt(_selection.bottom);
				randomAccessFile.writeInt(_selection.left);
				randomAccessFile.writeInt(_selection.right);
				randomAccessFile.writeInt(_selection.selCol);
				randomAccessFile.writeInt(_selection.selRow);
				randomAccessFile.writeBoolean(_selection.bColSelected);
				randomAccessFile.writeBoolean(_selection.bRowSelected);
				randomAccessFile.writeInt(_scrollX);
				randomAccessFile.writeInt(_scrollY);
				randomAccessFile.writeInt(_fr_scrollX);
				randomAccessFile.writeInt(_fr_scrollY);
				randomAccessFile.writeInt(_zoom);

			} catch (Throwable t) {
			}
		}
	}

	

	
	/**
	 * Name edits are pushed as undo commands, each between the same scrollToBottom and
	 * scrollToLeft calls.
	 */
	public void addName(String name, int type, String refer) {
		sheetModel.scrollToBottom();
		AddNameCommand cmd = new AddNameCommand();
		cmd.initialize(_excelViewer, _workBook, name, type, refer);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}

	
	public void removeName(String name, int type) {
		sheetModel.scrollToBottom();
		RemoveNameCommand cmd = new RemoveNameCommand();
		cmd.setup(_excelViewer, _workBook, name, type);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}

	public void editName(String name, int type, String oldRefer, String newRefer) {
		sheetModel.scrollToBottom();
		EditNameCommand cmd = new EditNameCommand();
		cmd.defineName(_excelViewer, _workBook, name, type, oldRefer, newRefer);
		sheetModel.pushUndoCommand(cmd);
		sheetModel.scrollToLeft();
	}

	
	
	
	public void handleKeyEvent(KeyEvent keyEvent) {
		if (keyEvent != null) {
			switch (keyEvent.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP: {
					// A held key moves one cell more than its repeat count, so a repeat count of 2
					// moves 3 cells. The shift state is passed through.
					moveSelectionBy(0, -keyEvent.getRepeatCount() - 1, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					moveSelectionBy(0, keyEvent.getRepeatCount() + 1, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					moveSelectionBy(-keyEvent.getRepeatCount() - 1, 0, keyEvent.isShiftPressed(), true);
					break;
				}
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					moveSelectionBy(keyEvent.getRepeatCount() + 1, 0, keyEvent.isShiftPressed(), true);
					break;
				}

				// Other keys and a null event are ignored.
				default:
					break;
			}
		}
	}

	
	
	public void updateLayout(int width, int height, int rows, int columns, int lastMainRow, int lastMainColumn) {
		try {
			// The six arguments go to selectRange as its range values, and then the selection is
			// scrolled into view. Failures are ignored.
			selectRange(width, height, rows, columns, lastMainRow, lastMainColumn);
			scrollSelectionIntoView(getHeight(), getWidth());
		} catch (Throwable e) {
		}
	}

}
