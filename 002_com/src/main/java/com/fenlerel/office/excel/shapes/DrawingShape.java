/*
 * Models a drawing object placed on a spreadsheet grid. Its position is four cell indices plus
 * per-edge offsets, which computeOffsets derives in the table view's units from one of three
 * sources: pending bounds, grid-relative fractions, or EMU distances. The offsets stay cached
 * behind offsetsValid until resetOffsets or invalidate clears it, and computeFractions or
 * convertToFractions turn EMU values back into grid-relative fractions. Each shape also keeps a
 * lazily created list of child shapes, walked recursively for counting, painting and replacement.
 * It also keeps a lazily created list of drawing properties, which the add...Properties methods
 * fill with fixed presets, and its paint and draw hooks are empty here, so a plain DrawingShape
 * draws nothing.
 */
package com.fenlerel.office.excel.shapes;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.fenlerel.office.excel.pdf.PdfCanvas;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.util.IntHolder;

import java.util.ArrayList;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.util.LittleEndian;

public class DrawingShape {
    
    /**
     * Cell indices of the four anchor edges: left and right are columns and top and bottom are
     * rows, as computeOffsets and resolveBounds use them.
     */
    protected int _topCell = 0;
    protected int _leftCell = 0;
    protected int _bottomCell = 0;
    protected int _rightCell = 0;
    /**
     * Edge offsets inside their anchor cells, in the view's units once computeOffsets has run. The
     * getters return them without recomputing, so they are current only after computeOffsets has
     * run with offsetsValid false.
     */
    protected int topOffset = 0;
    protected int leftOffset = 0;
    protected int bottomOffset = 0;
    protected int rightOffset = 0;
    /**
     * Raw edge positions whose meaning depends on fractional. When it is false, left and right are
     * in 1/1024 of the column width and top and bottom in 1/256 of the row height; when it is
     * true, all four are EMU distances.
     */
    protected int topFraction = 0;
    protected int leftFraction = 0;
    protected int bottomFraction = 0;
    protected int rightFraction = 0;
    /**
     * Cache flag for the four offsets, and computeOffsets does nothing while it is true.
     * setFractions and the per-edge fraction setters do not clear it, so resetOffsets or
     * invalidate must be called after changing the anchor.
     */
    protected boolean offsetsValid = false;
    /**
     * True while the fraction fields hold EMU values; computeFractions and convertToFractions
     * clear it after rescaling.
     */
    protected boolean fractional = false;
    
    protected Rect insets = null;
    protected Rect anchor = null;
    
    protected ArrayList<DrawingShape> _childs = null;
    protected ArrayList<Property2> properties = null;

    protected MSODrawingRecord drawingRecord = null;
    
    protected boolean hasRotation = false;
    protected int rotation = 0;
    protected boolean visible = true;
    protected boolean locked = false;
    protected boolean selected = false;
    /**
     * Requested bounds that computeOffsets applies once through resolveBounds and then drops. A
     * rectangle with both left and top at zero is read as sizes relative to the current top-left
     * anchor rather than as absolute positions.
     */
    protected Rect pendingBounds = null;
    protected short extraFlags = 0;
    
    /**
     * One drawing property: an id whose bits 0x4000 and 0x8000 are set by the two extension flags,
     * a 32-bit value, and a type byte.
     */
    public static class Property2 {
        public int _id = 0;
        public int _value = 0;
        public byte type;
        private Property2() { }
        private Property2(int id, int value, boolean id_ext, boolean op_ext, byte type) {
            this._id = id;
            this._value = value;
            this.type = type;
            if (id_ext)
                this._id |= 0x4000;
            if (op_ext)
                this._id |= 0x8000;
        }
        /**
         * Strips both flag bits and keeps the low 14. For example, 261 with id_ext set is stored
         * as 16645, and getBaseId returns 261.
         */
        public static int getBaseId(int id) {
            return (id & 0x3fff);
        }
        /**
         * op_ext picks the class: when it is set, the result is a ComplexProperty whose value
         * becomes the byte length of its data buffer. Callers may cast the result to
         * ComplexProperty only when they passed op_ext true.
         */
        public static Property2 create(int id, int value, boolean id_ext, boolean op_ext, byte type) {
            if (!op_ext) return new Property2(id, value, id_ext, false, type);
            else return new ComplexProperty(id, value, type, id_ext);
        }
        /**
         * Tests the bit that ComplexProperty always sets, which the plain constructor sets only
         * for op_ext.
         */
        public boolean isComplex() {
            return (_id & 0x8000) != 0;
        }
    }
    
    /**
     * A property carrying a byte payload: _value doubles as the payload length, and data is
     * allocated at that size up front.
     */
    public static class ComplexProperty extends Property2 {
        public byte[] data = null;
        private ComplexProperty(int id, int value, byte type, boolean id_ext) {
            super();
            this._id = id;
            this._value = value;
            this.type = type;
            if (id_ext)
                this._id |= 0x4000;
            // Set unconditionally, so isComplex holds however the instance was built.
            this._id |= 0x8000;
            this.data = new byte[value];
        }
        /**
         * Copies at most _value bytes from src at pos into the start of data, and a shorter length
         * leaves the tail bytes at zero. If the source range is out of bounds, arraycopy throws;
         * that is caught here and its stack trace printed.
         */
        public void writeData(byte[] src, int pos, int length) {
            try {
                if (length > this._value) length = this._value;
                System.arraycopy(src, pos, this.data, 0, length);
            }
            catch (Throwable t) {
                t.printStackTrace();
                assert(false);
            }
        }
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /*
     * Converts pendingBounds into cell indices and offsets.
     */
    private void resolveBounds(TableView view) {
        // With nothing pending, the anchor is left unchanged.
        if (pendingBounds != null) {
            IntHolder holder = new IntHolder();
            if (pendingBounds.left == 0 && pendingBounds.top==0) {
                // Zero origin: right/bottom are sizes relative to the current top-left anchor
                int finalTop = view.pixelsToEmu(view.getRowTop(_topCell)) + topOffset;
                int finalLeft = view.pixelsToEmu(view.getColumnLeft(_leftCell)) + leftOffset;
                // Each find call returns a cell index and leaves the remainder within that cell in
                // the shared holder. That remainder must be read before the next call overwrites
                // it.
                _rightCell = view.findColumn(finalLeft + pendingBounds.right, holder);
                rightOffset = holder._value;
                _bottomCell = view.findRow(finalTop + pendingBounds.bottom, holder);
                bottomOffset = holder._value;
            }
            else {
                // Absolute bounds: all four edges are located independently, replacing both the
                // top-left and the bottom-right anchors.
                int finalTop = pendingBounds.top;
                int finalLeft = pendingBounds.left;
                _leftCell = view.findColumn(finalLeft, holder);
                leftOffset = holder._value;
                _topCell = view.findRow(finalTop, holder);
                topOffset = holder._value;
                _rightCell = view.findColumn(pendingBounds.right, holder);
                rightOffset = holder._value;
                _bottomCell = view.findRow(pendingBounds.bottom, holder);
                bottomOffset = holder._value;
            }
        }
    }
    
    /**
     * Recomputes the offsets only when the cache is invalid, with pending bounds taking priority
     * over the fractions. In the grid-relative case, a left column width of 64 with leftFraction
     * 512 gives 64*512/1024 = 32. A row height of 20 with topFraction 128 gives 20*128/256 = 10.
     * Integer division truncates any remainder.
     */
    public void computeOffsets(TableView view) {
        if (!offsetsValid) {
            if (pendingBounds != null) {
                this.resolveBounds(view);
                // Cleared after use so that a later invalidate does not resolve the same bounds
                // again against the updated anchors.
                pendingBounds = null;
            }
            else if (!fractional) {
                // Grid-relative mode: horizontal fractions use a scale of 1024 and vertical ones a
                // scale of 256.
                leftOffset = view.getColumnWidthNoGap(_leftCell) * leftFraction / 1024;
                topOffset = view.getRowHeightNoGap(_topCell) * topFraction / 256;
                rightOffset = view.getColumnWidthNoGap(_rightCell) * rightFraction / 1024;
                bottomOffset = view.getRowHeightNoGap(_bottomCell) * bottomFraction / 256;
            }
            else {
                // EMU mode: each fraction is converted directly, independent of cell size.
                leftOffset = view.emuToPixels(leftFraction);
                topOffset = view.emuToPixels(topFraction);
                rightOffset = view.emuToPixels(rightFraction);
                bottomOffset = view.emuToPixels(bottomFraction);
            }
            offsetsValid = true;
        }
    }
    
    /**
     * Does nothing unless fractional is set, and turns EMU fractions into grid-relative ones using
     * the view's layout. computeOffsets runs first so the offsets hold view units; if offsetsValid
     * was already true, the existing offsets are used as they are. Each offset is then divided by
     * its cell's span, measured to the next column's left or the next row's top. For example,
     * leftOffset 16 in a column from 100 to 164 gives 16*1024/64 = 256.
     */
    public void computeFractions(TableView view) {
        if (fractional) {
            this.computeOffsets(view);
            int col = view.getColumnLeft(_leftCell);
            int row = view.getRowTop(_topCell);
            int colMax = view.getColumnLeft(_rightCell);
            int rowMax = view.getRowTop(_bottomCell);
            leftFraction = leftOffset * 1024 / (view.getColumnLeft(_leftCell + 1) - col);
            topFraction = topOffset * 256 / (view.getRowTop(_topCell + 1) - row);
            rightFraction = rightOffset * 1024 / (view.getColumnLeft(_rightCell + 1) - colMax);
            bottomFraction = bottomOffset * 256 / (view.getRowTop(_bottomCell + 1) - rowMax);
            // Cleared so later computeOffsets calls apply the grid-relative formulas; offsetsValid
            // is left as it was.
            fractional = false;
        }
    }
    
    /**
     * There are 914400 EMU and 72 points in an inch, so 12700 EMU is one point.
     */
    private float emuToPoints(float emu) {
        return 72f * emu / 914400f;
    }
    
    /**
     * Sizes the divisors from sheet data instead of a view. Each EMU fraction is converted to
     * points, divided by a value from sheet.k times 6.1023/256 for columns or sheet.GO times 2 for
     * rows, then scaled by 1024 or 256. For example, 12700 EMU (1 point) against a divisor of 64
     * gives leftFraction 1*1024/64 = 16.
     */
    public void convertToFractions(n sheet) {
        if (fractional) {
            float colMax = sheet.k(_leftCell, true) * 6.1023f / 256;
            leftFraction = (int) (emuToPoints(leftFraction) * 1024f / colMax);
            colMax = 6.1023f * sheet.k(_rightCell, true) / 256;
            rightFraction = (int) (emuToPoints(rightFraction) * 1024f / colMax);
            // colMax is reused here to hold the row divisors.
            colMax = sheet.GO(_topCell) * 2.0f;
            topFraction = (int) (emuToPoints(topFraction) * 256f / colMax);
            colMax = sheet.GO(_bottomCell) * 2.0f;
            bottomFraction = (int) (emuToPoints(bottomFraction) * 256f / colMax);
            // offsetsValid is not reset, so offsets computed before the conversion stay cached
            // until invalidated.
            fractional = false;
        }
    }
    
    /**
     * The rectangle is created on first use, and until then every inset getter reports 0.
     */
    public void setInsets(int l, int t, int r, int b) {
        if (insets == null) insets = new Rect();
        insets.set(l, t, r, b);
    }

    public int getInsetLeft() {
        return (insets == null) ? 0 : insets.left;
    }

    public int getInsetRight() {
        return (insets == null) ? 0 : insets.right;
    }

    public int getInsetTop() {
        return (insets == null) ? 0 : insets.top;
    }

    public int getInsetBottom() {
        return (insets == null) ? 0 : insets.bottom;
    }

    /**
     * True only when some side is non-zero, so setInsets(0, 0, 0, 0) still counts as having no
     * insets.
     */
    public boolean hasInsets() {
        if (insets == null) return false;
        if (insets.left != 0) return true;
        if (insets.right != 0) return true;
        if (insets.top != 0) return true;
        if (insets.bottom != 0) return true;
        return false;
    }

    /**
     * Builds a new Rect on each call, so a Rect returned earlier by getAnchor keeps its old
     * values.
     */
    public void setAnchor(int l, int t, int r, int b) {
        anchor = new Rect(l, t, r, b);
    }
    
    public Rect getAnchor() {
        return anchor;
    }
    
    public void setTopCell(int value) {
        _topCell = value;
    }
    
    public void setLeftCell(int value) {
        _leftCell = value;
    }

    public void setBottomCell(int value) {
        _bottomCell = value;
    }

    public void setRightCell(int value) {
        _rightCell = value;
    }
    protected void onLayout(TableView tableView) {
    }
    
    /**
     * Both this and invalidate only mark the offsets stale; the next computeOffsets rebuilds them
     * from pendingBounds or the fractions.
     */
    protected void resetOffsets() {
        offsetsValid = false;
    }
    
    protected void invalidate() {
        offsetsValid = false;
    }
    
    protected void drawOnCanvas(Rect container, Rect contClip, Canvas offscreenSurface) {
        return;
    }

    protected void drawOnRenderer(Rect container, Rect contClip, PdfCanvas canvas) {
        return;
    }
    
    /**
     * Null children are ignored and the list is created on the first add. Duplicates are kept, so
     * a shape added twice is painted and counted twice.
     */
    public void addChild(DrawingShape child) {
        try {
            if (child == null) 
                return;
            if (_childs == null) _childs = new ArrayList<>();
            _childs.add(child);
        }
        catch (Throwable t) { }
    }
    
    public int getChildCount() {
        return (_childs == null) ? 0 : _childs.size();
    }

    /**
     * Counts this shape plus every non-null descendant recursively. A root with two children, one
     * of which has a child of its own, gives 4.
     */
    public int countShapes() {
        int result = 1;
        if (_childs == null) return result;
        int childCount = _childs.size();
        for (int i = 0; i < childCount; ++i) {
            DrawingShape child = _childs.get(i);
            if (child != null) result += child.countShapes();
        }
        return result;
    }
    
    /**
     * Any value, including 0, marks the shape as rotated, which is what isQuarterTurn and
     * getRotation check.
     */
    public void setRotation(int degrees) {
        this.hasRotation = true;
        this.rotation = degrees;
    }

    /**
     * Passes the same controller, workbook and shapeIndex to each non-null child in list order;
     * the base paint does nothing.
     */
    protected void paintChildren(ShapeController controller, at workbook, int shapeIndex) {
        if (_childs == null) 
            return;
        int childCount = _childs.size();
        for (int i = 0; i < childCount; ++i) {
            DrawingShape child = _childs.get(i);
            if (child != null) child.paint(controller, workbook, shapeIndex);    
        }
    }

    /**
     * Like paintChildren, but forwards one left/top origin unchanged to every child.
     */
    protected void paintChildrenAt(ShapeController controller, at workbook,
            int shapeIndex, int left, int top) {
        if (_childs == null)
            return;
        int childCount = _childs.size();
        for (int i = 0; i < childCount; ++i) {
            DrawingShape child = _childs.get(i);
            if (child != null) child.paintAt(controller, workbook, shapeIndex, left, top);
        }
    }

    protected void paint(ShapeController controller, at workbook, int shapeIndex) { }
    
    protected void paintAt(ShapeController controller, at workbook, int shapeIndex, int left, int top) { }

    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Null is ignored and the list is created lazily. Insertion order is kept and entries with the
     * same id are not merged.
     */
    public void addProperty(Property2 prop) {
        try {
            if (prop == null) 
                return;
            if (properties == null) properties = new ArrayList<Property2>();
            properties.add(prop);
        }
        catch (Throwable t) { }
    }
    
    public int getPropertyCount() {
        return (properties == null) ? 0 : properties.size();
    }
    
    /**
     * Returns null instead of throwing when the list is missing or the index is out of range;
     * getChild follows the same rule.
     */
    public Property2 getProperty(int i) {
        return (properties == null || i < 0 || i >= properties.size()) ? null
                : properties.get(i);
    }

    public int getTopCell() {
        return _topCell;
    }

    public int getLeftCell() {
        return _leftCell;
    }

    public int getBottomCell() {
        return _bottomCell;
    }

    public int getRightCell() {
        return _rightCell;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public int getBottomOffset() {
        return bottomOffset;
    }

    public int getRightOffset() {
        return rightOffset;
    }

    /**
     * Reports 0 until setRotation has been called, whatever the rotation field holds.
     */
    public int getRotation() {
        return (!hasRotation) ? 0 : rotation;
    }

    /**
     * Marks the four values as EMU distances. The per-edge setters below store a value without
     * touching fractional or offsetsValid.
     */
    public void setFractions(int topFraction, int leftFraction, int bottomFraction, int rightFraction) {
        fractional = true;
        this.topFraction = topFraction;
        this.leftFraction = leftFraction;
        this.bottomFraction = bottomFraction;
        this.rightFraction = rightFraction;
    }
    
    public void setTopFraction(int topFraction) {
        this.topFraction = topFraction;
    }
    
    public int getTopFraction() {
        return topFraction;
    }
    
    public void setLeftFraction(int leftFraction) {
        this.leftFraction = leftFraction;
    }
    
    public int getLeftFraction() {
        return leftFraction;
    }
    
    public void setBottomFraction(int bottomFraction) {
        this.bottomFraction = bottomFraction;
    }
    
    public int getBottomFraction() {
        return bottomFraction;
    }
    
    public void setRightFraction(int rightFraction) {
        this.rightFraction = rightFraction;
    }
    
    public int getRightFraction() {
        return rightFraction;
    }
    
    public DrawingShape getChild(int i) {
        return (_childs == null || i < 0 || i >= _childs.size()) ? null
                : _childs.get(i);
    }
    
    /**
     * Depth-first search by identity, stopping at the first match. Each child is compared and, if
     * it does not match, searched recursively before moving on. Null entries are skipped, and a
     * null replacement leaves a null slot that the other tree walkers skip.
     */
    public boolean replaceChild(DrawingShape child, DrawingShape replacement) {
        if (_childs == null) 
            return false;
        int count = _childs.size();
        for (int i = 0; i < count; ++i) {
            DrawingShape s = _childs.get(i);
            if (s == null) continue;
            if (s == child) {
                _childs.set(i, replacement);
                return true;
            }
            if (s.replaceChild(child, replacement))
                return true;
        }
        return false;
    }

    /**
     * Copies every placement and state field from the other shape, and extraFlags only when
     * useExtraFlags is true. Lists and rectangles are shared by reference, so once the source's
     * lists exist, a child or property added to either shape afterwards is seen by both.
     */
    public void copyFrom(DrawingShape child, boolean useExtraFlags) {
        this._topCell = child._topCell;
        this._leftCell = child._leftCell;
        this._bottomCell = child._bottomCell;
        this._rightCell = child._rightCell;
        this.topOffset = child.topOffset;
        this.leftOffset = child.leftOffset;
        this.bottomOffset = child.bottomOffset;
        this.rightOffset = child.rightOffset;
        this.topFraction = child.topFraction;
        this.leftFraction = child.leftFraction;
        this.bottomFraction = child.bottomFraction;
        this.rightFraction = child.rightFraction;
        this.offsetsValid = child.offsetsValid;
        this.anchor = child.anchor;
        this._childs = child._childs;
        this.properties = child.properties;
        this.drawingRecord = child.drawingRecord;
        this.hasRotation = child.hasRotation;
        this.rotation = child.rotation;
        this.visible = child.visible;
        this.locked = child.locked;
        this.selected = child.selected;
        if (useExtraFlags)
            this.extraFlags = child.extraFlags;
        this.fractional = child.fractional;
        this.pendingBounds = child.pendingBounds;
        this.insets = child.insets;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
    
    public boolean hasRotation() {
        return hasRotation;
    }

    public void setExtraFlags(short flags) {
        this.extraFlags = flags;
    }

    public short getExtraFlags() {
        return this.extraFlags;
    }
    
    public void reload() {
        return;
    }
    
    /**
     * Stores a copy so later changes to the caller's Rect have no effect; passing null cancels any
     * pending bounds.
     */
    public void setPendingBounds(Rect bounds) {
        pendingBounds = null;
        if (bounds != null)
            pendingBounds = new Rect(bounds);
    }

    /**
     * Appends a fixed preset of property ids and values, and the complex entries carry the name as
     * UTF-16LE text. The buffer is 2*(5+1) = 12 bytes: one two-byte unit per character plus a
     * two-byte zero terminator. An exception stops the preset part way, leaving the entries
     * already added in place.
     */
    public void addImageProperties() {
        try {
            int nameCharLength = "image".length();
            int nameByteLength = 2 * (nameCharLength + 1);
            byte[] _nameBuff = new byte[nameByteLength];
            Property2 prop = null;
            addProperty(new Property2(127, 33226880, false, false, (byte)1));
            addProperty(new Property2(191, 262148, false, false, (byte)1));
            prop = new ComplexProperty(261, nameByteLength, (byte)1, true);
            for (int i=0; i < nameCharLength; ++i) LittleEndian.putShort(_nameBuff, i*2, (short)"image".charAt(i));
            LittleEndian.putShort(_nameBuff, nameCharLength*2, (short)0);
            ((ComplexProperty)prop).writeData(_nameBuff, 0, nameByteLength);
            addProperty(prop);
            addProperty(new Property2(319, 393216, false, false, (byte)1));
            addProperty(new Property2(447, 1048576, false, false, (byte)1));
            addProperty(new Property2(511, 1572880, false, false, (byte)1));
            addProperty(new Property2(831, 1572880, false, false, (byte)1));
            prop = new ComplexProperty(896, nameByteLength, (byte)1, true);
            for (int i=0; i < nameCharLength; ++i) LittleEndian.putShort(_nameBuff, i*2, (short)"image".charAt(i));
            LittleEndian.putShort(_nameBuff, nameCharLength*2, (short)0);
            ((ComplexProperty)prop).writeData(_nameBuff, 0, nameByteLength);
            addProperty(prop);
            // The buffer still holds the bytes written for 896, so 897 receives the same payload.
            prop = new ComplexProperty(897, nameByteLength, (byte)1, true);
            ((ComplexProperty)prop).writeData(_nameBuff, 0, nameByteLength);
            addProperty(prop);
            addProperty(new Property2(959, 131072, false, false, (byte)1));
        } catch (Throwable t) {}
    }

    /**
     * Every call passes op_ext false, so all entries are plain values without payloads.
     */
    public void addDefaultProperties() {
        try {
            addProperty(Property2.create(128, 0, false, false, (byte) 1));
            addProperty(Property2.create(139, 2, false, false, (byte) 1));
            addProperty(Property2.create(191, 524296, false, false, (byte) 1));
            addProperty(Property2.create(344, 0, false, false, (byte) 1));
            addProperty(Property2.create(385, 14811135, false, false, (byte) 1));
            addProperty(Property2.create(387, 14811135, false, false, (byte) 1));
            addProperty(Property2.create(389, 268435700, false, false, (byte) 1));
            addProperty(Property2.create(447, 1048592, false, false, (byte) 1));
            addProperty(Property2.create(451, 268435700, false, false, (byte) 1));
            addProperty(Property2.create(513, 0, false, false, (byte) 1));
            addProperty(Property2.create(515, 268435700, false, false, (byte) 1));
            addProperty(Property2.create(575, 196611, false, false, (byte)1));
            addProperty(Property2.create(959, 131074, false, false, (byte)1));
        }
        catch (Throwable t) {}
    }
    
    /**
     * Builds the name payload the same way as the image preset; "Group" has five characters, so
     * the payload is 12 bytes.
     */
    public void addGroupProperties() {
        try {
            addProperty(new Property2(127, 262148, false, false, (byte)1));
            int nameCharLength = "Group".length();
            int nameByteLength = 2 * (nameCharLength + 1);
            Property2 prop = new ComplexProperty(896, nameByteLength, (byte)1, true);
            byte[] _nameBuff = new byte[nameByteLength];
            for (int i=0; i < nameCharLength; ++i) 
                LittleEndian.putShort(_nameBuff, i*2, (short)"Group".charAt(i));
            LittleEndian.putShort(_nameBuff, nameCharLength*2, (short)0);
            ((ComplexProperty)prop).writeData(_nameBuff, 0, nameByteLength);
            addProperty(prop);
            addProperty(new Property2(959, 131072, false, false, (byte)1));
        }
        catch (Throwable t) {}
    }

    public void addChartProperties() {
        try {
            addProperty(Property2.create(127, 17039620, false, false, (byte) 1));
            addProperty(Property2.create(191, 524296, false, false, (byte) 1));
            addProperty(Property2.create(385, 134217806, false, false, (byte) 1));
            addProperty(Property2.create(447, 1048592, false, false, (byte) 1));
            // op_ext is true, so create returns a ComplexProperty with a 16-byte buffer, and the
            // cast below succeeds. The array below is also 16 bytes long, so writeData copies all
            // of it.
            Property2 prop = Property2.create(896, 16, true, true, (byte) 1);
            byte[] data = new byte[] { 67, 0, 104, 0, 97, 0, 114, 0, 116, 0, 32,
                    0, 49, 0, (byte) 0, (byte) 0 };
            ((ComplexProperty) prop).writeData(data, 0, data.length);
            addProperty(prop);
            addProperty(Property2.create(959, 131072, false, false, (byte) 1));
        }
        catch (Throwable t) {}
    }
    
    /**
     * Unlocked shapes get the group preset and locked shapes the default preset.
     */
    public void addTypeProperties() {
        if (!this.isLocked())
            addGroupProperties();
        else
            addDefaultProperties();
    }

    /**
     * Adds 360 once to a negative angle, adds 45, and checks whether the number of whole 90-degree
     * steps is odd. For example, 90 gives 135/90 = 1 and -90 gives 315/90 = 3, both true. 30 gives
     * 75/90 = 0 and 180 gives 225/90 = 2, both false.
     */
    public boolean isQuarterTurn() {
        if (!hasRotation) return false;
        int degrees = rotation;
        if (degrees < 0) degrees = 360 + degrees;
        degrees += 45;
        return ((degrees/90)%2 != 0);
    }
    
    /**
     * Swaps width and height in place around the same centre. For example, (0, 0, 100, 40) has its
     * centre at (50, 20) and becomes left 30, right 70, top -30, bottom 70. Integer halving can
     * shift an odd-sized rectangle by one unit.
     */
    public void rotateBounds(Rect bounds) {
        if (bounds == null) return;
        int midX = (bounds.left+bounds.right) / 2;
        int midY = (bounds.top+bounds.bottom) / 2;
        int w = bounds.width();
        int h = bounds.height();
        bounds.left = midX - h/2;
        bounds.right = bounds.left + h;
        bounds.top = midY - w/2;
        bounds.bottom = bounds.top + w;
    }

    public boolean isFractional() {
        return fractional;
    }

    /**
     * The base shape always reports true.
     */
    public boolean isResizable() {
        return true;
    }
    
}
