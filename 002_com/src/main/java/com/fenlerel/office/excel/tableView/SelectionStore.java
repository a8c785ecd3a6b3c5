/*
 * Tracks several selections, each parsed from a reference string, with a fill and a border color
 * at the same index in parallel lists, plus a current index. The add methods grow all three lists
 * together, while setSelectionAt replaces only the selection. A default selection stands in
 * whenever the current index is out of range or its entry is null, and reset clears everything and
 * repositions that default.
 */
package com.fenlerel.office.excel.tableView;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;

/**
 *  Keeps multiple selections.
 */
public class SelectionStore {
    public int getCurrentIndex() {
        return currentIndex;
    }
    
    public Selection getCurrentSelection() {
        if (0 > currentIndex || currentIndex >= _selections.size())
            return defaultSelection;
        Selection sel = _selections.get(currentIndex);
        return sel == null ? defaultSelection : sel;
    }

    /**
     * Gives the tinted fill color of the current entry, or 0 when the index is out of range;
     * getBorderColor does the same with a different alpha byte.
     */
    public int getFillColor() {
        return 0 <= currentIndex &&
            currentIndex < _fillColors.size()?
                getColorTint(_fillColors.get(currentIndex),
                15, 0x99000000) : 0;
    }

    public int getBorderColor() {
        return 0 <= currentIndex &&
            currentIndex < _borderColors.size()?
                getColorTint(_borderColors.get(currentIndex),
                15, 0xaa000000) : 0;
    }
    
    public SelectionStore () {
    }
    
    /**
     * Sets the index back to -1 and moves the default selection to the given top-left corner, with
     * each coordinate clamped to at least 0, or to 0,0 when no selection is given.
     */
    public void reset (Selection sel) {
        currentIndex = -1;
        _selections.clear();
         _fillColors.clear();
         _borderColors.clear();
        if (null == sel)
            defaultSelection.select(0, 0);
        else {
            int top = sel.top;
            if (0 > top) top = 0;
            int left = sel.left;
            if (0 > left) left = 0;
            defaultSelection.select(top, left);
        } // endif
    }
    
    /**
     * Replaces a null placeholder at the current index with a new Selection filled from the
     * default through copyFrom; a non-null entry is left alone.
     */
    public void saveCurrentSelection() {
        if (0 <= currentIndex && currentIndex < _selections.size() &&
            null == _selections.get(currentIndex)) {
            Selection replace = new Selection();
            replace.copyFrom(defaultSelection);
            _selections.set(currentIndex, replace);
        } // endif
    }

    public void setWorkbook(at wb) {
        _workbook = wb;
    }
    
    /**
     * There is no bounds check; an out-of-range index makes the getters fall back to the default
     * selection and color 0.
     */
    public void setCurrentIndex (int value) {
        currentIndex = value;
    }
    
    public boolean hasCurrentSelection() {
        return 0 <= currentIndex && currentIndex < _selections.size();
    }
    
    public int addEmptySelection (int fillColor, int borderColor) {
        try {
            int result = _selections.size();
            _selections.add(null);
            _fillColors.add(fillColor);
            _borderColors.add(borderColor);
            return result;
        } catch (Throwable ex) { return -1; }
    }

    /**
     * Parses with the workbook from setWorkbook and sets the sheet index to -1 when it equals
     * sheetIndex. A null parse result is still stored, so that entry reads as the default
     * selection. Returns the new entry's index, or -1 if anything throws before the lists grow.
     */
    public int addSelection (String value, int fillColor,
            int borderColor, int sheetIndex) {
        try {
            Selection selection = Selection.SelectionParser.parse(value, _workbook);
            if (selection != null && selection._sheetIndex == sheetIndex) {
                selection._sheetIndex = -1;
            }
            int result = _selections.size();
            _selections.add(selection);
            _fillColors.add(fillColor);
            _borderColors.add(borderColor);
            return result;
        } catch (Throwable ex) { return -1; }
    }
    
    public boolean setSelectionAt(int index, String value, int sheetIndex) {
        try {
            if (index < 0 || index >= _selections.size())
                return false;
            Selection sel = Selection.SelectionParser.parse(value, _workbook);
            if (sel != null && sel._sheetIndex == sheetIndex) {
                sel._sheetIndex = -1;
            }
            _selections.set(index, sel);
            return true;
        } catch (Throwable ex) { return false; }
    }

    public Selection getSelectionAt(int index) {
        if (index < 0 || index >= _selections.size())
            return null;
        return( _selections.get(index));
    }

    /**
     * Returns the stored color untinted, unlike getFillColor, and 0 for an out-of-range index.
     */
    public int getFillColorAt(int index) {
        if (index < 0 || index >= _fillColors.size())
            return 0;
        return (_fillColors.get(index));
    }

    public int size() {
        return _selections.size();
    }
    
    /**
     * Darkens all three channels by multi, lowered to the smallest channel so that none goes below
     * 0, drops the input's top byte and ORs in tint. For 0x3080F0 with 15 and 0x99000000, the
     * channels become 0x21, 0x71 and 0xE1, giving 0x992171E1.
     */
    private static int getColorTint(int color, int multi, int tint) {
        int red = (color >> 16) & 255;
        if (multi > red) multi = red;
        int green = (color >> 8) & 255;
        if (multi > green) multi = green;
        int blue = color & 255;
        if (multi > blue) multi = blue;

        return (blue - multi) | ((red - multi) << 16) | tint | ((green - multi) << 8);
    }
    
    private at _workbook = null;
    private int currentIndex = -1;
    private ArrayList<Selection> _selections = new ArrayList<Selection>();
    private ArrayList<Integer> _fillColors = new ArrayList<Integer>();
    private ArrayList<Integer> _borderColors = new ArrayList<Integer>();
    private Selection defaultSelection = new Selection();
}
