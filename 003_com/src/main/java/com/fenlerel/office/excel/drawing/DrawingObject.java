/*
 * Models a spreadsheet drawing shape as a tree node. Each object holds a cell-based anchor (four
 * cell indices plus per-edge offsets and scales), layout state, optional margins, bounds and
 * rotation, child objects, and a list of Property2 entries. Anchors arrive either as an anchor
 * rectangle or as EMU scales through setScales, which marks the object pending. convertFromCells
 * or convertToCells then rewrites those scales as cell fractions (1024 per column, 256 per row)
 * and clears the flag. computeOffsets derives per-edge pixel offsets once, until markLayoutStale
 * or invalidateLayout resets layoutDone; the write*Records methods append fixed property lists.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.util.IntRef;

import java.util.ArrayList;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.util.LittleEndian;

public class DrawingObject {
	/**
	 * One option entry: _id carries the option number in its low 14 bits plus a blip flag 0x4000
	 * and a complex flag 0x8000; _value is the option's value, or for complex entries the byte
	 * length of their data.
	 */
	public static class Property2 {

		public int _id = 0;
		public int _value = 0;
		public byte optionType;

		private Property2() {
		}

		/**
		 * Flags are added with OR, so an nId that already has either bit set keeps it. Example:
		 * nId 0x105 with both flags gives 0xC105.
		 */
		private Property2(int nId, int nValue, boolean nIsBlip, boolean nIsComplex, byte b) {
			_id = nId;
			_value = nValue;
			optionType = b;

			if (nIsBlip) {
				_id |= 0x4000;
			}
			if (nIsComplex) {
				_id |= 0x8000;
			}

		}

		/**
		 * Picks the subclass by nIsComplex, so callers that cast the result to ComplexProperty
		 * must pass true; the complex path always sets 0x8000 and allocates nValue bytes of data.
		 */
		public static Property2 create(int nId, int nValue, boolean nIsBlip, boolean nIsComplex, byte b) {
			if (!nIsComplex) {
				return new Property2(nId, nValue, nIsBlip, false, b);
			} else {
				return new ComplexProperty(nId, nValue, b, nIsBlip);
			}

		}

		/**
		 * Drops both flag bits: stripFlags(0xC105) is 0x105.
		 */
		public static int stripFlags(int nId) {
			return nId & 0x3FFF;
		}

		public boolean isComplex() {
			return (_id & 0x8000) != 0;
		}
	}

	public static class ComplexProperty extends Property2 {

		public byte[] data = null;

		/**
		 * Unlike Property2's constructor this always sets the complex bit, and sizes data to
		 * nValue bytes, so a negative nValue throws here.
		 */
		private ComplexProperty(int nId, int nValue, byte b, boolean nIsBlip) {
			super();

			_id = nId;
			_value = nValue;
			optionType = b;

			if (nIsBlip) {
				_id |= 0x4000;
			}
			_id |= 0x8000;

			data = new byte[_value];
		}

		/**
		 * Copies at most _value bytes into the start of data; a shorter length leaves the
		 * remaining bytes zero. Errors such as an out-of-range start are caught and printed rather
		 * than thrown.
		 */
		public void setData(byte[] array, int start, int length)
		{
			try {
				if (length > _value) {
					length = _value;
				}

				System.arraycopy(array, start, data, 0, length);
			} catch (Throwable e) {
				e.printStackTrace();
				assert false;
			}
		}
	};

	/**
	 * Anchor cells: column indices for the left and right edges, row indices for the top and
	 * bottom edges.
	 */
	protected int _topCell = 0;
	protected int _leftCell = 0;
	protected int _bottomCell = 0;
	protected int _rightCell = 0;

	/**
	 * Pixel distance of each edge from the start of its anchor cell, filled by computeOffsets or
	 * convertAnchorRect.
	 */
	protected int offsetTop = 0;
	protected int offsetLeft = 0;
	protected int offsetBottom = 0;
	protected int offsetRight = 0;

	/**
	 * Edge position inside its cell: EMU while pendingConversion is true, otherwise a cell
	 * fraction with 1024 for a full column (left/right) and 256 for a full row (top/bottom).
	 */
	protected int topScale = 0;
	protected int leftScale = 0;
	protected int bottomScale = 0;
	protected int rightScale = 0;

	/**
	 * layoutDone makes computeOffsets run once until it is reset; pendingConversion marks the
	 * scales as still in EMU.
	 */
	protected boolean layoutDone = false;
	protected boolean pendingConversion = false;

	protected Rect margins = null;
	protected Rect bounds = null;

	protected ArrayList<DrawingObject> _childs = null;
	protected ArrayList<Property2> properties = null;

	protected MSODrawingRecord drawingRecord = null;

	protected boolean hasRotation = false;
	protected int rotation = 0;
	protected boolean visible = true;
	protected boolean isGroup = false;
	protected boolean selected = false;

	/**
	 * Absolute position rectangle, consumed and then cleared by the next computeOffsets.
	 */
	protected Rect anchorRect = null;

	protected short flags = 0;

	protected boolean flipHorizontal = false;
	protected boolean flipVertical = false;

	/**
	 * Derives anchor cells from anchorRect. When left and top are both 0, right and bottom are
	 * read as a width and height. They are added to the current top-left cell start, converted
	 * with pixelsToEmu, with offsetLeft/offsetTop added; only the right and bottom cells change.
	 * Otherwise all four sides are looked up directly as positions. Each lookup returns a cell
	 * index and leaves the remainder inside that cell in rowRef, which is reused for both columns
	 * and rows.
	 */
	private void convertAnchorRect(TableView tableView) {
		if (anchorRect != null) {
			IntRef rowRef = new IntRef();

			int row, offset;

			if ((anchorRect.left == 0) && (anchorRect.top == 0)) {
				row = tableView.getRowOffset(_topCell);
				offset = tableView.getColumnOffset(_leftCell);

				row = tableView.pixelsToEmu(row);
				row += offsetTop;
				offset = tableView.pixelsToEmu(offset);
				offset += offsetLeft;

				offset += anchorRect.right;
				_rightCell = tableView.getColumnAt(offset, rowRef);
				offsetRight = rowRef._value;

				row += anchorRect.bottom;
				_bottomCell = tableView.getRowAt(row, rowRef);
				offsetBottom = rowRef._value;

				return;
			}

			_leftCell = tableView.getColumnAt(anchorRect.left, rowRef);
			offsetLeft = rowRef._value;

			_topCell = tableView.getRowAt(anchorRect.top, rowRef);
			offsetTop = rowRef._value;

			_rightCell = tableView.getColumnAt(anchorRect.right, rowRef);
			offsetRight = rowRef._value;

			_bottomCell = tableView.getRowAt(anchorRect.bottom, rowRef);
			offsetBottom = rowRef._value;

		}

	}

	/**
	 * 914400 EMU make one inch and 72 points make one inch, so 12700 EMU is 1 point.
	 */
	private float emuToPoints(float emu) {
		return 72.0f * emu / 914400.0f;
	}

	/**
	 * Same effect as markLayoutStale: the next computeOffsets recomputes the offsets.
	 */
	protected void invalidateLayout() {
		layoutDone = false;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getMarginLeft() {
		return margins == null ? 0 : margins.left;
	}

	public int getMarginRight() {
		return margins == null ? 0 : margins.right;
	}

	public int getMarginTop() {
		return margins == null ? 0 : margins.top;
	}

	public int getMarginBottom() {
		return margins == null ? 0 : margins.bottom;
	}

	/**
	 * True when margins exist and at least one side is nonzero; a Rect of all zeros counts as no
	 * margins.
	 */
	public boolean hasMargins() {
		boolean result = false;
		if (margins != null) {
			if (margins.left != 0) {
				result = true;
			} else if (margins.right != 0) {
				result = true;
			} else if (margins.top != 0) {
				result = true;
			} else if (margins.bottom != 0) {
				result = true;
			}
		}
		return result;
	}

	public Rect getBounds() {
		return bounds;
	}

	protected void markLayoutStale() {
		layoutDone = false;
	}

	public int getChildCount() {
		return _childs == null ? 0 : _childs.size();
	}

	/**
	 * Counts this object plus all descendants depth-first, skipping null children: a group with
	 * two leaf children returns 3.
	 */
	public int countShapes() {
		int result = 1;
		if (_childs != null) {
			int size = _childs.size();
			for (int i = 0; i < size; i++) {
				DrawingObject pObj = _childs.get(i);
				if (pObj != null) {
					result += pObj.countShapes();
				}

			}
		}
		return result;
	}

	public int getPropertyCount() {
		return properties == null ? 0 : properties.size();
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
		return offsetTop;
	}

	public int getBottomOffset() {
		return offsetBottom;
	}

	public int getRightOffset() {
		return offsetRight;
	}

	public int getTopScale() {
		return topScale;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Groups get the short group list and all others the generic shape list; the picture and chart
	 * lists are written only by calling their methods directly.
	 */
	public void writeRecords() {
		if (isGroup())
			writeGroupRecords();
		else
			writeShapeRecords();
	}

	public boolean isSupported() {
		return true;
	}

	public int getLeftScale() {
		return leftScale;
	}

	public int getBottomScale() {
		return bottomScale;
	}

	public int getRightScale() {
		return rightScale;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public boolean hasRotationSet() {
		return hasRotation;
	}

	public short getFlags() {
		return flags;
	}

	/**
	 * Appends the picture option list in a fixed order, and each call appends again. Complex
	 * entries 0x105, 0x380 and 0x381 carry the name as 12 bytes: (5 characters + terminator) * 2.
	 * Any exception stops the list part way and is swallowed.
	 */
	public void writePictureRecords() {
		try {
			Property2 property2;
			String name = "image";
			int len = (name.length() + 1) * 2;
			// name as null-terminated UTF-16LE, shared by the complex properties below
			byte[] buff = new byte[len];
			{
				property2 = new Property2(0x7f, 0x1fb0080, false, false, (byte) 1);
				addProperty(property2);

				property2 = new Property2(0xbf, 0x40004, false, false, (byte) 1);
				addProperty(property2);

				property2 = new ComplexProperty(0x105, len, (byte) 1, true);

				int i;
				// Each char is written as a little-endian 16-bit unit at offset i*2, and the zero
				// terminator fills the last two bytes.
				for (i = 0; i < name.length(); ++i) {
					LittleEndian.putShort(buff, i * 2, (short) name.charAt(i));
				}
				LittleEndian.putShort(buff, i * 2, (short) 0);

				((ComplexProperty) property2).setData(buff, 0, buff.length);
				addProperty(property2);
			}
			{
				property2 = new Property2(0x13f, 0x60000, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = new Property2(0x1bf, 0x100000, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = new Property2(0x1ff, 0x180010, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = new Property2(0x33f, 0x180010, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = new ComplexProperty(0x380, len, (byte) 1, true);

				int i;
				for (i = 0; i < name.length(); ++i) {
					LittleEndian.putShort(buff, i * 2, (short) name.charAt(i));
				}
				LittleEndian.putShort(buff, i * 2, (short) 0);

				((ComplexProperty) property2).setData(buff, 0, buff.length);
				addProperty(property2);
			}
			{
				// No fill loop: buff still holds the name written for 0x380.
				property2 = new ComplexProperty(0x381, len, (byte) 1, true);
				((ComplexProperty) property2).setData(buff, 0, buff.length);
				addProperty(property2);
			}
			{
				property2 = new Property2(0x3bf, 0x20000, false, false, (byte) 1);
				addProperty(property2);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Uses create with nIsComplex false for every entry, so all thirteen are plain Property2
	 * values.
	 */
	public void writeShapeRecords() {
		try {
			Property2 property2;
			{
				property2 = Property2.create(0x80, 0x0, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x8b, 0x2, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0xbf, 0x80008, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x158, 0x0, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x181, 0xe1ffff, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x183, 0xe1ffff, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x185, 0x100000f4, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x1bf, 0x100010, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x1c3, 0x100000f4, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x201, 0x0, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x203, 0x100000f4, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x23f, 0x30003, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x3bf, 0x20002, false, false, (byte) 1);
				addProperty(property2);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Three entries: 0x7f, the complex 0x380 holding the 12-byte name, and 0x3bf. writeRecords
	 * routes here when isGroup is set.
	 */
	public void writeGroupRecords() {
		try {
			Property2 property2;
			{
				property2 = new Property2(0x7f, 0x40004, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				String name = "Group";
				int len = (name.length() + 1) * 2;

				property2 = new ComplexProperty(0x380, len, (byte) 1, true);

				byte[] buff = new byte[len];
				int i;
				for (i = 0; i < name.length(); ++i) {
					LittleEndian.putShort(buff, i * 2, (short) name.charAt(i));
				}
				LittleEndian.putShort(buff, i * 2, (short) 0);

				((ComplexProperty) property2).setData(buff, 0, buff.length);
				addProperty(property2);

			}
			{
				property2 = new Property2(0x3bf, 0x20000, false, false, (byte) 1);
				addProperty(property2);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Option 385 below is 0x181 written in decimal; the 0x380 entry goes through create with
	 * nIsComplex true, which makes the ComplexProperty cast valid.
	 */
	public void writeChartRecords() {
		try {
			Property2 property2;

			{
				property2 = Property2.create(0x7f, 0x1040104, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0xbf, 0x80008, false, false, (byte) 1);
				addProperty(property2);
			}

			{
				property2 = Property2.create(385, 0x0800004e, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x1bf, 0x100010, false, false, (byte) 1);
				addProperty(property2);
			}
			{
				// "Chart 1" as null-terminated UTF-16LE
				property2 = Property2.create(0x380, 16, true, true, (byte) 1);
				byte[] arr = new byte[] { 0x43, 0x00, 0x68, 0x00, 0x61, 0x00, 0x72, 0x00, 0x74, 0x00, 0x20, 0x00, 0x31, 0x00, 0x00, 0x00 };
				((ComplexProperty) property2).setData(arr, 0, arr.length);
				addProperty(property2);
			}
			{
				property2 = Property2.create(0x3bf, 0x20000, false, false, (byte) 1);
				addProperty(property2);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Rounds the angle to the nearest multiple of 90 and reports odd quarters, after shifting
	 * negative angles by 360. Example: -90 becomes 270, plus 45 is 315, and /90 is 3, which is
	 * odd, so true. 30 gives 75/90 = 0, false; 50 gives 95/90 = 1, true.
	 */
	public boolean isRotated90Degrees() {
		if (!hasRotation) {
			return false;
		}
		int r = rotation;
		if (r < 0) {
			r += 360;
		}
		r += 45;
		r /= 90;
		return (r & 1) != 0;
	}

	public boolean isPendingConversion() {
		return pendingConversion;
	}

	/**
	 * Empty in this class; nothing is drawn unless a subclass overrides it.
	 */
	protected void drawShape(final Rect clipRect, final Rect targetRect, Canvas canvas) {
	}

	protected void drawToPdf(final Rect clipRect, final Rect targetRect, PdfCanvas canvas) {
	}

	/**
	 * Lazily creates the list and ignores null; entries keep insertion order, which getPropertyAt
	 * indexes.
	 */
	public void addProperty(Property2 property) {
		try {
			if (property != null) {
				if (properties == null) {
					properties = new ArrayList<Property2>();
				}
				properties.add(property);
			}

		} catch (Throwable e) {}

	}

	/**
	 * Shallow copy: the child and property lists, bounds, anchorRect, margins and drawingRecord
	 * become shared references, so changes through either object show in both. flags are copied
	 * only when copyFlags is true.
	 */
	public void copyFrom(DrawingObject srcObject, boolean copyFlags) {
		_topCell = srcObject._topCell;
		_leftCell = srcObject._leftCell;
		_bottomCell = srcObject._bottomCell;
		_rightCell = srcObject._rightCell;

		offsetTop = srcObject.offsetTop;
		offsetLeft = srcObject.offsetLeft;
		offsetBottom = srcObject.offsetBottom;
		offsetRight = srcObject.offsetRight;

		topScale = srcObject.topScale;
		leftScale = srcObject.leftScale;
		bottomScale = srcObject.bottomScale;
		rightScale = srcObject.rightScale;

		layoutDone = srcObject.layoutDone;

		bounds = srcObject.bounds;

		_childs = srcObject._childs;
		properties = srcObject.properties;

		drawingRecord = srcObject.drawingRecord;
		hasRotation = srcObject.hasRotation;
		rotation = srcObject.rotation;
		visible = srcObject.visible;
		isGroup = srcObject.isGroup;
		selected = srcObject.selected;
		if (copyFlags) {
			flags = srcObject.flags;
		}

		pendingConversion = srcObject.pendingConversion;

		anchorRect = srcObject.anchorRect;
		margins = srcObject.margins;

	}

	/**
	 * Empty here; drawChildren calls this on each child, so the tree is walked only through
	 * subclass overrides.
	 */
	protected void drawTree(ShapeSelector shapeSelector, an book, int pOptStream) {
	}

	protected void drawTreeWithBounds(ShapeSelector shapeSelector, an book, int pOptStream, int targetWidth, int targetHeight) {
	}

	protected void onLayout(TableView tableView) {
	}

	/**
	 * Depth-first search by identity (==, not equals). It checks each child before descending into
	 * it and replaces only the first match, returning false when nothing matched. A null newObj
	 * leaves a null slot, which the loops in this class skip.
	 */
	public boolean replaceChild(DrawingObject originalObj, DrawingObject newObj) {
		if (_childs == null) {
			return false;
		}
		int size = _childs.size();
		for (int i = 0; i < size; i++) {
			DrawingObject pObj = _childs.get(i);
			if (pObj != null) {
				if (pObj == originalObj) {
					_childs.set(i, newObj);
					return true;
				}
				if (pObj.replaceChild(originalObj, newObj)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setSelected(boolean nSelected) {
		selected = nSelected;
	}

	public void setGroup(boolean nGroup) {
		isGroup = nGroup;
	}

	/**
	 * Passes the same arguments to every non-null child in list order.
	 */
	protected void drawChildren(ShapeSelector shapeSelector, an book, int pOptStream) {
		if (_childs != null) {
			int size = _childs.size();
			for (int i = 0; i < size; i++) {
				DrawingObject obj = _childs.get(i);
				if (obj != null) {
					obj.drawTree(shapeSelector, book, pOptStream);
				}
			}
		}
	}

	protected void drawChildrenWithBounds(ShapeSelector shapeSelector, an book, int pOptStream, int targetWidth, int targetHeight) {
		if (_childs != null) {
			int size = _childs.size();
			for (int i = 0; i < size; i++) {
				DrawingObject obj = _childs.get(i);
				if (obj != null) {
					obj.drawTreeWithBounds(shapeSelector, book, pOptStream, targetWidth, targetHeight);
				}
			}
		}
	}

	/**
	 * Ignores null and keeps insertion order; adding the same object twice stores it twice, and
	 * countShapes then counts it twice.
	 */
	public void addChild(DrawingObject pChild) {
		try {
			if (pChild != null) {
				if (_childs == null) {
					_childs = new ArrayList<DrawingObject>();
				}
				_childs.add(pChild);
			}

		} catch (Throwable e) {}

	}

	/**
	 * Returns at once while layoutDone is true. A pending anchorRect is converted into cells and
	 * then cleared, so it is used once; the offsets it set are then recomputed from the scales.
	 * While pendingConversion is true each scale goes through emuToPixels; otherwise a cell size
	 * is multiplied by scale/1024 for left and right, or scale/256 for top and bottom. Example:
	 * size 40 and leftScale 512 give offsetLeft 20.
	 */
	public void computeOffsets(TableView tableView) {
		if (layoutDone) {
			return;
		}

		if (anchorRect != null) {
			convertAnchorRect(tableView);
			anchorRect = null;
		}

		if (!pendingConversion) {
			offsetLeft = tableView.getRowInnerHeight(_leftCell) * leftScale / 1024;
			offsetTop = tableView.getColumnInnerWidth(_topCell) * topScale / 256;
			offsetRight = tableView.getRowInnerHeight(_rightCell) * rightScale / 1024;
			offsetBottom = tableView.getColumnInnerWidth(_bottomCell) * bottomScale / 256;
		} else {
			offsetLeft = tableView.emuToPixels(leftScale);
			offsetTop = tableView.emuToPixels(topScale);
			offsetRight = tableView.emuToPixels(rightScale);
			offsetBottom = tableView.emuToPixels(bottomScale);
		}

		layoutDone = true;

	}

	/**
	 * Does nothing unless pending. Each EMU scale goes to points first. Left and right are divided
	 * by 6.1023 * w / 256 and scaled by 1024; top and bottom are divided by twice the pSheet.By
	 * value and scaled by 256. Example: topScale 127000 EMU is 10 points; with By returning 15, c
	 * is 30 and 10 * 256 / 30 truncates to 85.
	 */
	public void convertFromCells(m pSheet) {
		if (pendingConversion == false) {
			return;
		}

		short w;
		float c;

		w = pSheet.h(_leftCell, true);
		c = 6.1023f * w / 256;
		leftScale = (int) (emuToPoints(leftScale) * 1024.0f / c);

		w = pSheet.h(_rightCell, true);
		c = 6.1023f * w / 256;
		rightScale = (int) (emuToPoints(rightScale) * 1024.0f / c);

		c = 2.0f * ((float) pSheet.By(_topCell));
		topScale = (int) (emuToPoints(topScale) * 256.0f / c);

		c = 2.0f * ((float) pSheet.By(_bottomCell));
		bottomScale = (int) (emuToPoints(bottomScale) * 256.0f / c);

		pendingConversion = false;
	}

	/**
	 * Does nothing unless pending. computeOffsets first turns the EMU scales into pixel offsets,
	 * unless layoutDone already holds. Each offset is then divided by the pixel span from its
	 * cell's start to the next cell's start. Example: column starts 100 and 164 with offsetLeft 16
	 * give leftScale 16 * 1024 / 64 = 256. layoutDone stays true, so later computeOffsets calls
	 * keep these offsets.
	 */
	public void convertToCells(TableView tableView) {
		if (pendingConversion == false) {
			return;
		}

		computeOffsets(tableView);

		int c1 = tableView.getColumnOffset(_leftCell);
		int r1 = tableView.getRowOffset(_topCell);
		int c2 = tableView.getColumnOffset(_rightCell);
		int r2 = tableView.getRowOffset(_bottomCell);

		leftScale = offsetLeft * 1024 / (tableView.getColumnOffset(_leftCell + 1) - c1);
		topScale = offsetTop * 256 / (tableView.getRowOffset(_topCell + 1) - r1);
		rightScale = offsetRight * 1024 / (tableView.getColumnOffset(_rightCell + 1) - c2);
		bottomScale = offsetBottom * 256 / (tableView.getRowOffset(_bottomCell + 1) - r2);

		pendingConversion = false;

	}

	/**
	 * Reuses the existing Rect, which copyFrom may share with another object, so both see the new
	 * values.
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		if (margins == null) {
			margins = new Rect();
		}

		margins.set(left, top, right, bottom);
	}

	public void setTopCell(int nTop) {
		_topCell = nTop;
	}

	public void setLeftCell(int nLeft) {
		_leftCell = nLeft;

	}

	public void setBottomCell(int nBottom) {
		_bottomCell = nBottom;
	}

	public void setRightCell(int nRight) {
		_rightCell = nRight;
	}

	/**
	 * Returns null for any index outside the list, or when no property was added.
	 */
	public Property2 getPropertyAt(int index) {
		return properties != null && index >= 0 && index < properties.size() ? properties.get(index) : null;
	}

	public void setTopScale(int nParam) {
		topScale = nParam;
	}

	public void setLeftScale(int nParam) {
		leftScale = nParam;
	}

	public void setBottomScale(int nParam) {
		bottomScale = nParam;
	}

	public void setRightScale(int nParam) {
		rightScale = nParam;
	}

	/**
	 * Returns null rather than throwing for an out-of-range index or when no child was added; a
	 * null slot left by replaceChild also comes back as null.
	 */
	public DrawingObject getChildAt(int index) {
		return _childs != null && index >= 0 && index < _childs.size() ? _childs.get(index) : null;
	}

	/**
	 * Replaces the Rect instead of editing it, so a Rect returned earlier by getBounds keeps the
	 * old values.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		bounds = new Rect(left, top, right, bottom);
	}

	public int getLeftOffset() {
		return offsetLeft;
	}

	public void reload() {
	}

	/**
	 * Reports 0 while hasRotation is false, whatever rotation holds.
	 */
	public int getRotation() {
		return !hasRotation ? 0 : rotation;
	}

	public void setRotation(int rot) {
		hasRotation = true;
		rotation = rot;
	}

	/**
	 * Values are taken as EMU: marks the object pending, so computeOffsets uses emuToPixels until
	 * convertFromCells or convertToCells rewrites them as cell fractions. layoutDone is not reset,
	 * so offsets computed earlier stay until markLayoutStale.
	 */
	public void setScales(int topScale, int leftScale, int bottomScale, int rightScale) {
		pendingConversion = true;
		this.topScale = topScale;
		this.leftScale = leftScale;
		this.bottomScale = bottomScale;
		this.rightScale = rightScale;
	}

	/**
	 * Stores a copy, so later changes to r do not affect the anchor; null clears it.
	 */
	public void setAnchorRect(Rect r) {
		anchorRect = null;
		if (r != null) {
			anchorRect = new Rect(r);
		}
	}

	/**
	 * Swaps width and height about the same center, in place. Example: (0,0,100,40) has center
	 * (50,20) and becomes (30,-30,70,70). The size is kept exactly, since right and bottom are
	 * rebuilt from the start plus the swapped size; only the center can move by rounding.
	 */
	public void rotateRect90(Rect rect) {
		if (rect != null) {
			int mx = (rect.left + rect.right) / 2;
			int my = (rect.top + rect.bottom) / 2;
			int w = rect.width();
			int h = rect.height();
			rect.left = mx - h / 2;
			rect.right = rect.left + h;
			rect.top = my - w / 2;
			rect.bottom = rect.top + w;
		}
	}

	public void setFlags(short nFlags) {
		flags = nFlags;
	}

	public void setFlipHorizontal(boolean flip) {
		flipHorizontal = flip;
	}

	public void setFlipVertical(boolean flip) {
		flipVertical = flip;
	}

}
