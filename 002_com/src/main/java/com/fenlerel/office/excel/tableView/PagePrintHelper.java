/*
 * Divides the current sheet of an ExcelViewer into printed pages. The constructor starts an action
 * mode driven by a PdfExportActionCallback. The find methods call the compute methods, which
 * extend ascending lists of row and column page starts and offsets only as far as the requested
 * index, and the getters read those lists. Each break computation asks getSheetScale for a
 * per-sheet factor that is computed once and cached in a SheetScaleInfo until resetScale. After
 * close drops the viewer reference, every computation returns early.
 */
package com.fenlerel.office.excel.tableView;

import com.actionbarsherlock.view.ActionMode;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.ui.PdfExportActionCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.poi.hssf.usermodel.am;

public class PagePrintHelper
{
    /**
     * Called from close with its save flag; close then drops the listener, so a second close does
     * not call it again.
     */
    public static interface Callback
    {
        public void onClose(boolean save);
    }

    /**
     * Per-sheet cache entry: _scale is NaN until getSheetScale fills it and becomes NaN again on
     * resetScale; within this class, fitted is only read by isSheetFitted.
     */
    public static class SheetScaleInfo
    {
        public am _sheet;
        public boolean fitted = false;
        public float _scale = Float.NaN;

        private SheetScaleInfo(am sheet)
        {
            _sheet = sheet;
        }
    }

    /**
     * Held weakly, so this helper does not keep the viewer alive; every compute method returns
     * without work once the reference is cleared or collected.
     */
    public WeakReference<ExcelViewer> _excelViewerRef;
    public Callback listener;
    public ActionMode actionMode;

    public boolean scalePending = false;
    public boolean fitToPage = true;
    /**
     * Page i starts at rowPageStarts[i], with the matching entry in rowPageOffsets. Both lists
     * stay null until the first row computation and are emptied, not nulled, by clearRowPages. The
     * column pair works the same way.
     */
    public ArrayList<Integer> rowPageStarts = null;
    public ArrayList<Integer> colPageStarts = null;
    public ArrayList<Integer> rowPageOffsets = null;
    public ArrayList<Integer> colPageOffsets = null;
    /**
     * Value 1 swaps page width and height; any other value keeps 595 by 842.
     */
    public byte orientation = 0;
    /**
     * In computeScale, 1 applies both the row and the column ratio, 2 only the row ratio and 3
     * only the column ratio; any other value leaves both ratios at 1.
     */
    public byte scaleMode = 1;
    /**
     * While true, isSheetFitted reports every sheet as fitted without looking at the cache.
     */
    public boolean scaleEnabled = true;

    private ArrayList<SheetScaleInfo> sheetInfos = null;
    private boolean enabled = true;

    /**
     * ctrl and its activity are used outside any try, so a null for either throws here; the action
     * mode is kept so that close can finish it.
     */
    public PagePrintHelper(ExcelViewer ctrl, Callback callback,
        int initialScale)
    {
        _excelViewerRef = new WeakReference<ExcelViewer>(ctrl);
        listener = callback;
        PdfExportActionCallback callbackcustomaction = new PdfExportActionCallback(this, initialScale);
        actionMode = ctrl.activity.startActionMode(callbackcustomaction);
    }

    /**
     * Steps run in order inside one try: empty the page lists so the getters return -1, drop the
     * viewer so computations stop, notify the listener, then finish the action mode. Each field is
     * nulled after use, so repeated calls do nothing. If an earlier step throws, the later ones
     * are skipped silently.
     */
    public void close(boolean save)
    {
        try
        {
            rowPageStarts = null;
            colPageStarts = null;
            rowPageOffsets = null;
            colPageOffsets = null;
            if (_excelViewerRef != null)
            {
                _excelViewerRef.clear();
                _excelViewerRef = null;
            }
            if (listener != null)
            {
                listener.onClose(save);
                listener = null;
            }
            if (actionMode != null)
            {
                actionMode.finish();
                actionMode = null;
            }
        }
        catch (Throwable ex) {}
    }

    /**
     * Extends row page breaks until the last recorded start reaches inputRow. It resumes from the
     * last start and its stored offset rather than recomputing earlier pages. A missing viewer,
     * view, converter, host or sheet leaves the lists untouched, and any exception stops the walk
     * but keeps the entries already added.
     */
    public void computeRowPageBreaks(int inputRow)
    {
        try
        {
            if (_excelViewerRef == null)
                return;
            ExcelViewer excelViewer = _excelViewerRef.get();
            if (excelViewer == null)
                return;
            TableView tableView = excelViewer.getTableView();
            if (tableView == null)
                return;
            ScreenMetrics unitConverter = tableView.getUnitConverter();
            if (unitConverter == null)
                return;
            TableViewHost host = tableView.getTableSheet();
            if (host == null)
                return;
            am sheet = host.getSheet();
            if (sheet == null)
                return;

            if (rowPageStarts == null)
            {
                rowPageStarts = new ArrayList<Integer>();
                rowPageOffsets = new ArrayList<Integer>();
            }

            int startRow = 0;
            int remOfs = 0;
            int top = rowPageStarts.size() - 1;
            if (top >= 0)
            {
                startRow = rowPageStarts.get(top);
                remOfs = rowPageOffsets.get(top);
            }
            if (startRow >= inputRow)
                return;

            // Page size and margins are converted at zoom 100, and margins are taken off both
            // sides; in the unconverted portrait values the printable area is 595 − 120 = 475 by
            // 842 − 120 = 722.
            int pageWidth = unitConverter.scaleWithZoom(getPageWidth(), 100);
            int leftMargin = unitConverter.scaleWithZoom(getLeftMargin(), 100);
            int pageHeight = unitConverter.scaleWithZoom(getPageHeight(), 100);
            int topMargin = unitConverter.scaleWithZoom(getTopMargin(), 100);

            int pageScaledWidth = pageWidth - (leftMargin << 1);
            int pageScaledHeight = pageHeight - (topMargin << 1);
            float scale = getSheetScale(host, unitConverter, pageScaledWidth, pageScaledHeight);

            int usableHeight = (int) (scale * pageScaledWidth);

            // This is the same factor that computeScale starts from; here it packs each row value
            // from sheet.k into the units in which the page budget is counted.
            float pixelScale = unitConverter.scaleFloat(6.1023f, 100);
            // A row whose packed size is 0 costs nothing; any other row costs one unit more than
            // its size.
            int nextStep = ScreenMetrics.packFixed(sheet.k(startRow, true), pixelScale);
            if (nextStep > 0)
                nextStep += 1;
            // The budget for the current page is the carried-over offset plus one page's worth.
            int remaining = ScreenMetrics.packFixed(remOfs, pixelScale) + usableHeight;
            boolean skipSeparator = false;
            // Rows are consumed while they fit; when one does not, its index is recorded as a page
            // start. If rows were placed since the last break, the leftover is dropped and the new
            // page gets offset 0. Otherwise the row exceeds the budget, so the leftover becomes
            // the offset and budgets accumulate, giving repeated equal starts until the row fits.
            // Example with a 100 budget and rows costing 41: rows 0 and 1 leave 18, and row 2
            // becomes a start with offset 0 and a fresh 100.
            while (startRow < inputRow)
            {
                if (remaining < nextStep)
                {
                    if (skipSeparator)
                    {
                        remaining = 0;
                        skipSeparator = false;
                    }
                    rowPageStarts.add(startRow);
                    remOfs = ScreenMetrics.unpackFixed(remaining, pixelScale);
                    rowPageOffsets.add(remOfs);
                    remaining += usableHeight;
                }
                else
                {
                    remaining -= nextStep;
                    ++startRow;
                    nextStep = ScreenMetrics.packFixed(
                        sheet.k(startRow, true), pixelScale);
                    if (nextStep > 0)
                        ++nextStep;
                    skipSeparator = true;
                }
            }
        }
        catch (Throwable ex) {}   
    }

    /**
     * Mirrors computeRowPageBreaks for columns, sizing each column from sheet.i converted by
     * zoomUnitsToPixels at 100, and converting the stored offset with a zoom argument of 10 in
     * both directions.
     */
    public void computeColumnPageBreaks(int inputColumn)
    {
        try
        {
            if (_excelViewerRef == null)
                return;
            ExcelViewer excelViewer = _excelViewerRef.get();
            if (excelViewer == null)
                return;
            TableView tableView = excelViewer.getTableView();
            if (tableView == null)
                return;
            ScreenMetrics unitConverter = tableView.getUnitConverter();
            if (unitConverter == null)
                return;
            TableViewHost host = tableView.getTableSheet();
            if (host == null)
                return;
            am sheet = host.getSheet();
            if (sheet == null)
                return;

            if (colPageStarts == null)
            {
                colPageStarts = new ArrayList<Integer>();
                colPageOffsets = new ArrayList<Integer>();
            }

            int startColumn = 0;
            int remOfs = 0;
            int top = colPageStarts.size() - 1;
            if (top >= 0)
            {
                startColumn = colPageStarts.get(top);
                remOfs = colPageOffsets.get(top);
            }
            if (startColumn >= inputColumn)
                return;

            int pageWidth = unitConverter.scaleWithZoom(getPageWidth(), 100);
            int leftMargin = unitConverter.scaleWithZoom(getLeftMargin(), 100);
            int pageHeight = unitConverter.scaleWithZoom(getPageHeight(), 100);
            int topMargin = unitConverter.scaleWithZoom(getTopMargin(), 100);
            int pageScaledWidth = pageWidth - (leftMargin << 1);
            int pageScaledHeight = pageHeight - (topMargin << 1);
            float scale = getSheetScale(host, unitConverter, pageScaledWidth, pageScaledHeight);
            int usableWidth = (int) (scale * pageScaledHeight);

            int nextStep = unitConverter.zoomUnitsToPixels(sheet.i(startColumn, true), 100);
            if (nextStep > 0)
                nextStep += 1;
            int remaining = unitConverter.zoomUnitsToPixels(remOfs, 10) + usableWidth;
            boolean skipSeparator = false;
            while (startColumn < inputColumn)
            {
                if (remaining < nextStep)
                {
                    if (skipSeparator)
                    {
                        remaining = 0;
                        skipSeparator = false;
                    }
                    colPageStarts.add(startColumn);
                    remOfs = unitConverter.pixelsToZoomUnits(remaining, 10);
                    colPageOffsets.add(remOfs);
                    remaining += usableWidth;
                }
                else
                {
                    remaining -= nextStep;
                    ++startColumn;
                    nextStep = unitConverter.zoomUnitsToPixels(sheet.i(startColumn, true), 100);
                    if (nextStep > 0)
                        ++nextStep;
                    skipSeparator = true;
                }
            }
        }
        catch (Throwable ex) { }
    }

    /**
     * Returns -1 for a negative row or when no lists exist. binarySearch gives index c on a hit,
     * which is returned as c − 1, and −(insertion point) − 1 on a miss, which is returned as
     * insertion point − 1. With starts [2, 4], row 3 gives 0 and row 5 gives 1. findColumnPage
     * works the same way for columns.
     */
    public int findRowPage(int inputRow)
    {
        try
        {
            if (inputRow < 0)
                return -1;
            computeRowPageBreaks(inputRow);
            if (rowPageStarts == null)
                return -1;
            int c = Collections.binarySearch(rowPageStarts, inputRow);
            if (c < 0)
                return -c - 2;
            return c - 1;
        }
        catch (Throwable ex) { return -1; }
    }

    public int findColumnPage(int inputColumn)
    {
        try
        {
            if (inputColumn < 0)
                return -1;
            computeColumnPageBreaks(inputColumn);
            if (colPageStarts == null)
                return -1;
            int c = Collections.binarySearch(colPageStarts, inputColumn);
            if (c < 0)
                return -c - 2;
            return c - 1;
        }
        catch (Throwable ex) { return -1; }
    }

    /**
     * Reads only what earlier computations stored; a null list or a page outside 0 to size − 1
     * gives -1, as in the three getters below.
     */
    public int getRowPageStart(int page)
    {
        try
        {
            if (rowPageStarts == null)
                return -1;
            int count = rowPageStarts.size();
            if (page < 0 || count <= page)
                return -1;
            return rowPageStarts.get(page);
        }
        catch (Throwable ex) { return -1; }
    }

    public int getColumnPageStart(int page)
    {
        try
        {
            if (colPageStarts == null)
                return -1;
            int count = colPageStarts.size();
            if (page < 0 || count <= page)
                return -1;
            return colPageStarts.get(page);
        }
        catch (Throwable ex) { return -1; }
    }

    public int getRowPageOffset(int page)
    {
        try
        {
            if (rowPageOffsets == null)
                return -1;
            int count = rowPageOffsets.size();
            if (page < 0 || count <= page)
                return -1;
            return rowPageOffsets.get(page);
        }
        catch (Throwable ex) { return -1; }
    }

    public int getColumnPageOffset(int page)
    {
        try
        {
            if (colPageOffsets == null)
                return -1;
            int count = colPageOffsets.size();
            if (page < 0 || count <= page)
                return -1;
            return colPageOffsets.get(page);
        }
        catch (Throwable ex) { return -1; }
    }

    /**
     * Later row computations restart from row 0 with no offset; the cached sheet scale is kept and
     * changes only after resetScale.
     */
    public void clearRowPages()
    {
        try
        {
            if (rowPageStarts != null)
                rowPageStarts.clear();
            if (rowPageOffsets != null)
                rowPageOffsets.clear();
        }
        catch (Throwable ex) { }
    }

    public void clearColumnPages()
    {
        try
        {
            if (colPageStarts != null)
                colPageStarts.clear();
            if (colPageOffsets != null)
                colPageOffsets.clear();
        }
        catch (Throwable ex) { }
    }

    /**
     * For modes 1 and 2, covers indices from 0 up to the larger of getFirstVisibleRow + 1 and the
     * dialog host's getMaxRightCell + 1. It starts from 1, adds each getColumnSize packed by
     * maxScale plus one when non-zero, then divides by pageScaledWidth. Three entries packing to
     * 100 give 1 + 3 × 101 = 304, and 304 / 475 ≈ 0.64. Any exception yields 1.
     */
    private float computeRowScale(TableViewHost sheet, int pageScaledWidth, float maxScale)
    {
        try
        {
            switch (scaleMode)
            {
                case 1:
                case 2:
                    break;
                default: return 1;
            }

            int endRow = sheet.getFirstVisibleRow() + 1;
            ShapeController c = sheet.getDialogHost();
            if (c != null)
            {
                int maxShapeRow = c.getMaxRightCell() + 1;
                if (endRow < maxShapeRow)
                    endRow = maxShapeRow;
            }

            int textHeight = 1;
            for (int i = 0; i < endRow; ++i)
            {
                int tmp = ScreenMetrics.packFixed(sheet.getColumnSize(i, true), maxScale);
                if (tmp > 0)
                    ++tmp;
                textHeight += tmp;
            }

            return (float) textHeight / pageScaledWidth;
        }
        catch (Throwable ex) { return 1; }
    }

    /**
     * Column counterpart for modes 1 and 3: its extent comes from getLastVisibleRow and
     * getMaxBottomCell, its sizes from getRowSize converted at zoom 100, and the sum is divided by
     * pageScaledHeight.
     */
    private float computeColumnScale(TableViewHost sheet, ScreenMetrics unitConverter, int pageScaledHeight)
    {
        try
        {
            switch (scaleMode)
            {
                case 1:
                case 3:
                    break;
                default: return 1;
            }

            int endColumn = sheet.getLastVisibleRow() + 1;
            ShapeController c = sheet.getDialogHost();
            if (c != null)
            {
                int maxShapeColumn = c.getMaxBottomCell() + 1;
                if (endColumn < maxShapeColumn)
                    endColumn = maxShapeColumn;
            }

            int textWidth = 1;
            for (int i = 0; i < endColumn; ++i)
            {
                int tmp = unitConverter.zoomUnitsToPixels(sheet.getRowSize(i, true), 100);
                if (tmp > 0)
                    ++tmp;
                textWidth += tmp;
            }

            return ((float) textWidth) / pageScaledHeight;
        }
        catch (Throwable ex) { return 1; }
    }

    /**
     * Takes the largest of 1 and the two ratios, then caps it at a quarter of maxScale. A row
     * ratio of 0.8 is ignored, a column ratio of 2.4 wins, and the result is cut to the cap if the
     * cap is smaller. A null host or converter, or any exception, gives 1, and nothing is cached
     * here.
     */
    public float computeScale(TableViewHost sheet, ScreenMetrics unitConverter, int pageScaledWidth, int pageScaledHeight)
    {
        if (sheet == null || unitConverter == null)
            return 1;
        try
        {
            float maxScale = unitConverter.scaleFloat(6.1023f, 100);

            float scale = 1;
            float rScale = computeRowScale(sheet, pageScaledWidth, maxScale);
            if (1 < rScale)
                scale = rScale;
            float tScale = computeColumnScale(sheet, unitConverter, pageScaledHeight);
            if (scale < tScale)
                scale = tScale;

            maxScale *= 0.25f;
            if (scale > maxScale)
                return maxScale;
            return scale;
        }
        catch (Throwable ex) { return 1; }
    }

    /**
     * The first call for a sheet computes and stores the scale using the page sizes passed then;
     * later calls return the stored value and ignore new sizes until resetScale.
     */
    public float getSheetScale(TableViewHost sheet, ScreenMetrics unitConverter, int pageScaledWidth, int pageScaledHeight)
    {
        try
        {
            if (sheet == null)
                return 1;
            SheetScaleInfo info = findOrCreateSheetInfo(sheet.getSheet());
            if (info == null)
                return 1;
            if (Float.isNaN(info._scale))
                info._scale = computeScale(sheet, unitConverter, pageScaledWidth, pageScaledHeight);
            return info._scale;
        }
        catch (Throwable ex) { return 1; }
    }

    /**
     * Only marks an existing entry for recomputation; a sheet without an entry is ignored.
     */
    public void resetScale(am sheet)
    {
        try
        {
            SheetScaleInfo info = findSheetInfo(sheet);
            if (info != null)
                info._scale = Float.NaN;
        }
        catch (Throwable ex) {}
    }

    /**
     * Case 1 assigns and then falls through to the default's return, so orientation 1 gives 842
     * and any other value gives 595; getPageHeight is the mirror of this.
     */
    public int getPageWidth()
    {
        int pageWidth = 595;
        switch (orientation)
        {
            case 1:
                pageWidth = 842;
            default: return pageWidth;
        }
    }

    public int getPageHeight()
    {
        int pageHeight = 842;
        switch (orientation)
        {
            case 1:
                pageHeight = 595;
            default: return pageHeight;
        }
    }

    public int getTopMargin()
    {
        return 60;
    }

    public int getLeftMargin()
    {
        return 60;
    }

    /**
     * Matches by reference with ==, not equals; a null list or null sheet gives null.
     */
    public SheetScaleInfo findSheetInfo(am sheet)
    {
        try
        {
            if (sheetInfos == null || sheet == null)
                return null;
            int count = sheetInfos.size();
            for (int i = 0; i < count; ++i)
            {
                SheetScaleInfo info = sheetInfos.get(i);
                if (info != null && info._sheet == sheet)
                    return info;
            }
            return null;
        }
        catch (Throwable ex) { return null; }
    }

    public boolean isSheetFitted(am sheet)
    {
        if (scaleEnabled)
            return true;
        try
        {
            SheetScaleInfo info = findSheetInfo(sheet);
            return info == null ? false : info.fitted;
        }
        catch (Throwable ex) { return false; }
    }

    public SheetScaleInfo findOrCreateSheetInfo(am sheet)
    {
        try
        {
            SheetScaleInfo info = findSheetInfo(sheet);
            if (info != null)
                return info;
            if (sheetInfos == null)
                sheetInfos = new ArrayList<SheetScaleInfo>();
            info = new SheetScaleInfo(sheet);
            sheetInfos.add(info);
            return info;
        }
        catch (Throwable ex) { return null; }
    }

    /**
     * Only stores the flag for isEnabled; nothing else in this class reads it.
     */
    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
