/*
 * Holds a text offset with its laid-out position: pixel x and y, run indices, horizontal bounds,
 * the surrounding boxes, and selection and redraw flags. copyFrom, copyLayout and copyPosition
 * copy different subsets of these fields. invalidate clears the layout fields but keeps the text
 * offset. isValid reports whether a content box is set. Changing the pending box through
 * setPendingBox notifies the optional listener.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;

public class LayoutState {
    protected int _height;
    public int _textPos;
    protected int _tableLevel;
    protected int _x;
    protected int _y;
    protected int startOffset;
    protected int leftIndent;
    protected int maxX;
    protected int minX;
    protected int lineDepth;
    /**
     * Both indices start at -1, and invalidate returns them to -1.
     */
    protected int startIndex;
    protected int endIndex;
    public BoxExtent extent;
    protected LayoutElement contentBox;
    protected LayoutElement parentBox;
    protected PageLayout paragraphBox;
    protected boolean reversed;
    protected boolean needsRedraw;
    private boolean selectedFlag;
    protected int columnIndex;
    protected Listener listener;
    private LayoutElement pendingBox;

    public LayoutState() {
        this(null);
    }

    public LayoutState(Listener listener) {
        this.listener = listener;
        this._textPos = 0;
        this._x = 0;
        this._y = 0;
        this.startOffset = 0;
        this.contentBox = null;
        this.paragraphBox = null;
        this.parentBox = null;
        this._tableLevel = 0;
        this.pendingBox = null;
        this.minX = 0;
        this.maxX = 0;
        this.reversed = false;
        this.startIndex = -1;
        this.endIndex = -1;
    }

    /**
     * Copies text offset, selection, run indices, redraw flag and column, but not _height,
     * lineDepth, extent or listener. It goes through setPendingBox, so it may fire onInvalidate.
     */
    public void copyFrom(LayoutState state) {
        this._textPos = state._textPos;
        this._x = state._x;
        this._y = state._y;
        this.startOffset = state.startOffset;
        this.contentBox = state.contentBox;
        this.selectedFlag = state.selectedFlag;
        this.paragraphBox = state.paragraphBox;
        this.parentBox = state.parentBox;
        setPendingBox(state.pendingBox);
        this._tableLevel = state._tableLevel;
        this.leftIndent = state.leftIndent;
        this.minX = state.minX;
        this.maxX = state.maxX;
        this.reversed = state.reversed;
        this.startIndex = state.startIndex;
        this.endIndex = state.endIndex;
        this.needsRedraw = state.needsRedraw;
        this.columnIndex = state.columnIndex;
    }

    /**
     * Copies geometry, including _height and lineDepth. It leaves this object's text offset,
     * selection, run indices, redraw flag and column unchanged.
     */
    public void copyLayout(LayoutState state) {
        this._x = state._x;
        this._y = state._y;
        this.startOffset = state.startOffset;
        this.contentBox = state.contentBox;
        this._height = state._height;
        this.lineDepth = state.lineDepth;
        this.paragraphBox = state.paragraphBox;
        this.parentBox = state.parentBox;
        setPendingBox(state.pendingBox);
        this._tableLevel = state._tableLevel;
        this.leftIndent = state.leftIndent;
        this.minX = state.minX;
        this.maxX = state.maxX;
        this.reversed = state.reversed;
    }

    /**
     * Keeps _textPos, selection, redraw flag, _height, lineDepth and column. Afterwards isValid is
     * false because contentBox is null.
     */
    public void invalidate() {
        this._x = 0;
        this._y = 0;
        this.startOffset = 0;
        this.contentBox = null;
        this.paragraphBox = null;
        this.parentBox = null;
        this._tableLevel = 0;
        setPendingBox(null);
        this.leftIndent = 0;
        this.minX = 0;
        this.maxX = 0;
        this.reversed = false;
        this.startIndex = -1;
        this.endIndex = -1;
    }

    public boolean isValid() {
        return this.contentBox != null;
    }

    public int getX() {
        return this._x;
    }

    public int getY() {
        return this._y;
    }

    public int getHeight() {
        return this._height;
    }

    /**
     * Returns 0 when no content box is set, for example after invalidate.
     */
    public int getBoxHeight() {
        if (this.contentBox != null) {
            return this.contentBox.height();
        }
        return 0;
    }

    public int getColumnIndex() {
        return this.columnIndex;
    }

    public int getMinX() {
        return this.minX;
    }

    public int getMaxX() {
        return this.maxX;
    }

    /**
     * Casts without a check, so a parentBox of another type throws ClassCastException.
     */
    public TableGrid2 getParentBox() {
        return (TableGrid2) this.parentBox;
    }

    public LayoutElement getPendingBox() {
        return this.pendingBox;
    }

    /**
     * Notifies only when a listener exists and the box differs by reference. Setting the same box
     * again, including null twice, stays silent.
     */
    public void setPendingBox(LayoutElement box) {
        if (this.listener == null || this.pendingBox == box) {
            this.pendingBox = box;
            return;
        }
        this.pendingBox = box;
        this.listener.onInvalidate();
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public PageLayout getParagraphBox() {
        return this.paragraphBox;
    }

    public LayoutElement getContentBox() {
        return this.contentBox;
    }

    public int getLeftIndent() {
        return this.leftIndent;
    }

    public int getStartOffset() {
        return this.startOffset;
    }

    /**
     * Copies only x and y, unlike copyLayout, which also copies bounds and boxes.
     */
    public void copyPosition(LayoutState state) {
        this._x = state._x;
        this._y = state._y;
    }

    public int getLineDepth() {
        return this.lineDepth;
    }

    public int getTableLevel() {
        return this._tableLevel;
    }

    boolean isSelected() {
        return this.selectedFlag;
    }

    public void setSelected(boolean isSelected) {
        this.selectedFlag = isSelected;
    }

    public boolean isNeedsRedraw() {
        return this.needsRedraw;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setStartIndex(int startRun) {
        this.startIndex = startRun;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void setEndIndex(int endRun) {
        this.endIndex = endRun;
    }

    /**
     * Plain value holder. index defaults to -1, the other numbers to 0, and paragraph to null.
     */
    public static class BoxExtent {
        public int ascent = 0;
        public int descent = 0;
        public int index = -1;
        public int leftOffset = 0;
        public int length = 0;
        public TableGrid2 paragraph = null;
        public int rightOffset = 0;
        public int tabLevel = 0;
        public int x = 0;
        public int y = 0;
    }

    /**
     * Called by setPendingBox when the pending box changes.
     */
    public interface Listener {
        void onInvalidate();
    }
}
