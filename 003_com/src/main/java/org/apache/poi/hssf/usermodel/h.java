/*
 * Holds the state of one chart while its records are read and written back: titles, colors, an
 * index range, a list of groups with a current group, a sparse list of values, series entries
 * linked to axis entries, on-screen bounds, and the records that surround the chart. Every group
 * setter acts on currentGroup, which biX creates and appends, Ey or f(int,int,double) selects, and
 * biY clears; while it is null those calls do nothing. Records appended through m are counted, and
 * calling bjv before markRecord ties the begin, data and end markers to that count. A byte range
 * of a random access file is filled through attachCache and writeBytes and later copied out by
 * a(OutputStream, TempFileManager).
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.tempFiles.TempFileManager;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.Record;

public class h {

	protected String title = "";
	protected String xAxisTitle = "";
	protected String yAxisTitle = "";
	protected short styleFlags = 0;
	protected boolean visible = false;
	// format flags
	protected int borderColor;
	protected int fillColor;
	protected int shadowColor;
	protected int patternColor;
	protected int textColor;
	protected int overrideColor;
	protected boolean colorSet;
	protected boolean fillOverridden = false;
	// index range
	protected int minIndex;
	protected int maxIndex;
	protected ArrayList<j> groups;
	protected j currentGroup;
	protected ArrayList<k> values;
	protected ArrayList<SeriesEntry> series = new ArrayList<SeriesEntry>();
	protected ArrayList<AxisEntry> axes = new ArrayList<AxisEntry>();
	protected boolean stacked = false;
	protected boolean percentStacked = false;
	protected boolean enabled = true;
	private ShapeSelector _shapesManager = null;
	
	/**
	 * Z overwrites all four fields of this anchor, and u copies them from another chart.
	 */
	protected org.apache.poi.hssf.b.h anchor = new org.apache.poi.hssf.b.h(0L, 0L, 0L, 0L); // bounds of chart
	
	/**
	 * Null means no cached offset range; biR reports whether one exists, and bjw and bjx return -1
	 * while it is null.
	 */
	org.apache.poi.hssf.usermodel.b cache = null;
	
	// offsets and size
	
	float yOffset = 0.0F;
	/**
	 * Until setBounds or o is called, the bounds are 310.5 wide and 164.25 high at offset zero.
	 */
	float height = 164.25F;
	float xOffset = 0.0F;
	float width = 310.5F;
	
	protected ArrayList<Record> leadRecords = new ArrayList<Record>();
	protected ArrayList<Record> records = new ArrayList<Record>();
	/**
	 * Each marker takes the recordMark saved by the last bjv, while the matching index field takes
	 * the position of the last record added, or -1 if none had been added yet.
	 */
	protected int beginMarker = -1; // points to record index at begin marker
	protected int endMarker = -1; // points to record index at end marker
	protected int dataMarker = -1; // points to record index at the data point
	protected int beginIndex = -1;
	protected int endIndex = -1;
	protected int dataIndex = -1;
	protected int recordMark = 0; // record count at the start of a data series
	protected Record beforeRecord;
	protected Record afterRecord;
	protected Record preRecord;
	protected Record postRecord;
	protected Record drawingRecord;
	protected Record extraRecord;
	protected MSODrawingRecord msoDrawing;
	protected ArrayList<MSODrawingRecord> msoDrawings;
	protected int groupId = -1;
	protected int nestLevel = -1;
	protected int groupDepth = -1;
	protected LayoutRect layout;
	/**
	 * The range from fileStart up to fileEnd holds the bytes written since attachCache; -1 for
	 * both means no range, and bjy is true only when fileStart is non-negative and below fileEnd.
	 */
	protected RandomAccessFile chartFile; // storage for cached chart data
	protected long fileStart = -1L; // starting offset for cache storage data
	protected long fileEnd = -1L; // ending offset for cache storage data

	public static class LayoutRect {
		public int rectLeft;
		public int rectTop;
		public int rectRight;
		public int rectBottom;
		public int anchorX;
		public int anchorY;
		public int anchorWidth;
		public int anchorHeight;
	
		public LayoutRect() {
			rectLeft = rectTop = rectRight = rectBottom = 0;
			anchorX = anchorY = anchorWidth = anchorHeight = 0;
		}
	}

	/**
	 * Per-series settings: a type code, fill and mark flags, an axis id with an alternate, and a
	 * list of distinct marker values; -1 as an axis id means no axis.
	 */
	private static class SeriesEntry {
	
		private ArrayList<Integer> markers;
		public int _type;
		public boolean filled;
		public boolean marked;
		public int axisId;
		public int altAxisId;
	
		public SeriesEntry() {
			_type = 0;
			filled = false;
			marked = false;
			markers = new ArrayList<Integer>();
			altAxisId = axisId = -1;
		}
	
		public void setAxisId(int v) {
			axisId = v;
		}
	
		public void setAltAxisId(int v) {
			altAxisId = v;
		}
	
		/**
		 * Keeps the values distinct: a value already present is overwritten by the same value, so
		 * adding 5, 7 and then 5 leaves the list as [5, 7].
		 */
		public void addMarker(int type) {
			int count = markers.size();
			for ( int i = 0; i < count; i++ ) {
				int mark = markers.get(i);
				if ( mark == type ) {
					markers.set(i, type);
					return;
				}
			}
			markers.add(type);
		}
	
		/**
		 * No range check is made here, so an index outside the list makes ArrayList.get throw; fx
		 * passes that through.
		 */
		public int getMarker(int index) {
			return markers.get(index);
		}
	
		public boolean isFilled() {
			return filled;
		}
	
		public boolean hasMarker(int find) {
			int count = markers.size();
			for ( int i = 0; i < count; i++ ) {
				int mark = markers.get(i);
				if ( mark == find )
					return true;
			}
			return false;
		}
	
		public int getMarkerCount() {
			return markers.size();
		}
	
		public boolean isMarked() {
			return marked;
		}
	
		public void setFilled(boolean _filled) {
			filled = _filled;
		}
	
		public void setMarked(boolean _marked) {
			marked = _marked;
		}
	
		public void setType(int _t) {
			_type = _t;
		}
	}

	private static class AxisEntry {
		protected int _id = 0;
	}

	/**
	 * minIndex and maxIndex both start at 0xFFFF, and fillColor starts at -1, the same value as
	 * 0xFFFFFFFF, which bjb treats as having no fill of its own.
	 */
	public h() {
		styleFlags = 0;
		visible = false;
		borderColor = -1579033;
		fillColor = -1;
		shadowColor = -16777216;
		patternColor = -16777216;
		textColor = -16777216;
		overrideColor = -1;
		minIndex = 0xFFFF;
		maxIndex = 0xFFFF;
		groups = null;
		currentGroup = null;
		values = null;
		stacked = false;
		percentStacked = false;
		colorSet = false;
		enabled = true;
		fillOverridden = false;
	}
	
	public void c(ShapeSelector value) {
		_shapesManager = value;
	}
	
	public ShapeSelector AN() {
		return _shapesManager;
	}
	
	public void updateGroupFeature(i item) {
		if ( currentGroup != null )
			currentGroup.g(item);
	}

	/**
	 * Writes at the file's current pointer and moves fileEnd forward by size, so the range grows
	 * with every call; without an attached file, nothing is written and fileEnd stays as it is.
	 */
	public void writeBytes(byte[] data, int offset, int size)
			throws IOException {
		if ( chartFile != null ) {
			chartFile.write(data, offset, size);
			fileEnd += size;
		}
	}

	public void clearCache() {
		cache = null;
	}

	/**
	 * Serializes preRecord into the start of buffer and writes those bytes, returning their count,
	 * or 0 when there is no record; buffer must be large enough for the record. b and c follow the
	 * same pattern for postRecord and beforeRecord.
	 */
	public int a(OutputStream output, byte[] buffer)
			throws IOException {
		int offset = 0;
		if ( preRecord != null ) {
			int size = preRecord.serialize(offset, buffer);
			output.write(buffer, offset, size);
			offset += size;
		}
		return offset;
	}

    /** Sets the anchor the chart was read with: first cell and offset, then last cell and offset. */
    public void a(int x1, int y1, int x2, int y2, int x, int y, int width, int height) {
    	// Created on first use, so later calls overwrite the same rectangle instead of allocating
    	// a new one.
    	if ( layout == null )
    		layout = new LayoutRect();
    	layout.rectLeft = x1;
    	layout.rectTop = y1;
    	layout.rectRight = x2;
    	layout.rectBottom = y2;
    	layout.anchorX = x;
    	layout.anchorY = y;
    	layout.anchorWidth = width;
    	layout.anchorHeight = height;
    }

	public void EA(int v) {
		minIndex = v;
	}

	/**
	 * Moves the end of the cached range to v only when v is non-negative and past the start;
	 * otherwise the cache is dropped. For example, with a start of 100, v = 180 gives bjx 80,
	 * while v = 50 leaves no cache.
	 */
	public void EJ(int v) {
		if ( cache != null ) {
			if ( cache.ern < v && v >= 0 ) {
				cache.eEX = v;
			} else
				cache = null;
		}
	}

	/**
	 * Any earlier cache is discarded first; a new one, starting at offset, is made only for a
	 * non-null file and a non-negative offset, and the file itself is not kept.
	 */
	public void a(RandomAccessFile file, int offset) {
		cache = null;
		if ( file != null && offset >= 0 ) {
			cache = new org.apache.poi.hssf.usermodel.b();
			cache.ern = offset;
		}
	}

	/**
	 * Copies the stored range to output when output is non-null and a range start is set. It
	 * returns false if the file manager yields no file, and true otherwise, even when the copy
	 * stopped on an error.
	 */
	public boolean a(OutputStream output, TempFileManager tempFiles) {
		boolean result = false;
		if ( output != null && fileStart >= 0L ) {
			try {
				chartFile = tempFiles.getRandomAccessFile("chartsXLSX.bin");
				if ( chartFile == null )
					return result;
				chartFile.seek(fileStart);
				byte[] buffer = new byte[2000];
				int count;
				// Copies in chunks of at most 2000 bytes: a range from 0 to 4500 is moved as 2000,
				// 2000 and then 500.
				for ( long position = fileStart; position < fileEnd; position += count ) {
					if ( 2000 > fileEnd - position )
						count = (int) (fileEnd - position);
					else
						count = 2000;
					chartFile.read(buffer, 0, count);
					output.write(buffer, 0, count);
				}
				// Closing the file and clearing the field here means writeBytes does nothing until
				// attachCache is called again.
				chartFile.close();
				chartFile = null;
			} catch (Throwable e) {
				// copying is best effort
				try {
					if ( chartFile != null )
						chartFile.close();
				} catch (IOException closeError) {
				}
				chartFile = null;
			}
			result = true;
		}
		return result;
	}

	public void EB(int v) {
		this.maxIndex = v;
	}

	/**
	 * Setting colorSet makes bjb return the border color from now on; while enabled is true, the
	 * value -16711936 is stored as -1, and ED applies the same rule to the fill.
	 */
	public void EC(int v) {
		this.borderColor = v;
		this.colorSet = true;
		if ( enabled && -16711936 == this.borderColor )
			this.borderColor = -1;
	}

	public void ED(int v) {
		this.fillColor = v;
		if ( enabled && -16711936 == this.fillColor )
			this.fillColor = -1;
	}

	public void ez(int v) {
		this.textColor = v;
	}

	/**
	 * After this call, getEffectiveFill and bje return overrideColor instead of fillColor.
	 */
	public void EF(int v) {
		this.overrideColor = v;
		this.fillOverridden = true;
	}

	public j EG(int ndx) {
		return groups != null && ndx >= 0 && ndx < groups.size() ? groups.get(ndx) : null;
	}

	public void a(MSODrawingRecord record) {
		msoDrawing = record;
	}

	public void b(MSODrawingRecord item) {
		if ( item != null ) {
			if ( msoDrawings == null )
				msoDrawings = new ArrayList<MSODrawingRecord>();
			msoDrawings.add(item);
		}
	}
	
	public MSODrawingRecord EH(int ndx) {
		if ( msoDrawings != null && ndx >= 0 && ndx < msoDrawings.size() )
			return msoDrawings.get(ndx);
		return null;
	}

	/**
	 * Code 1 records the begin marker, 2 the data marker and 3 the end marker; any other code
	 * changes nothing.
	 */
	public void markRecord(int v) {
		switch (v) {
		case 1:
			beginMarker = recordMark;
			beginIndex = records.size() - 1;
			break;
		case 2:
			dataMarker = recordMark;
			dataIndex = records.size() - 1;
			break;
		case 3:
			endMarker = recordMark;
			endIndex = records.size() - 1;
			break;
		default:
			break;
		}
	}

	public int b(OutputStream output, byte[] buffer)
			throws IOException {
		int offset = 0;
		if ( postRecord != null ) {
			int size = postRecord.serialize(offset, buffer);
			output.write(buffer, offset, size);
			offset += size;
		}
		return offset;
	}

	public void hu(boolean v) {
		this.stacked = v;
	}

	public void hv(boolean v) {
		this.percentStacked = v;
	}

	public void hw(boolean v) {
		this.enabled = v;
	}

	public void setGroupInfo(int groupId, int nestLevel, int groupDepth) {
		this.groupId = groupId;
		this.nestLevel = nestLevel;
		this.groupDepth = groupDepth;
	}

	public void aG(boolean v) {
		if ( currentGroup != null )
			currentGroup.hz(v);
	}

	public void Ey(int ndx) {
		currentGroup = null;
		if ( groups != null && ndx >= 0 && ndx < groups.size() ) {
			currentGroup = groups.get(ndx);
		}
	}

	public void setGroupValue(int v) {
		if ( currentGroup != null )
			currentGroup.Fd(v);
	}

	public void setGroupPair(int colorId, int labelId) {
		if ( currentGroup != null )
			currentGroup.ep(colorId, labelId);
	}

	public void setGroupLegend(int where, boolean fill) {
		if ( currentGroup != null )
			currentGroup.aa(where, fill);
	}

	public void setGroupLabel(int where, boolean fill) {
		if ( currentGroup != null )
			currentGroup.ab(where, fill);
	}

	public void mS(String text) {
		if ( currentGroup != null )
			currentGroup.fD(text);
	}

	/**
	 * Drops the last group and leaves no group current; if the group list exists but is empty,
	 * remove(-1) throws IndexOutOfBoundsException.
	 */
	public void biY() {
		if ( groups != null ) {
			groups.remove(groups.size() - 1);
			currentGroup = null;
		}
	}

	/**
	 * Builds a label for a value index. With no value list the label is the one-based index, so 0
	 * gives "1"; an index outside the list gives the index itself. An unset entry also gives the
	 * one-based index, and a named entry gives its name. An entry with a non-negative index gives
	 * workbook.FQ(index), or null when workbook is null. Any other entry gives its number through
	 * Double.toString, so 2.5 gives "2.5".
	 */
	public String c(int ndx, an workbook) {
		String label = null;
		if ( values == null )
			label = "" + (ndx + 1);
		else {
			int count = values.size();
			if ( ndx >= 0 && ndx < count ) {
				k item = values.get(ndx);
				if ( !item.eGQ )
					label = "" + (ndx + 1);
				else if ( item.name != null )
					label = item.name;
				else if ( item.index >= 0 )
					label = workbook == null ? item.name : workbook.FQ(item.index);
				else
					label = Double.toString(item.eGP);
			} else
				label = "" + ndx;
		}
		return label;
	}

	/**
	 * Returns the stored number only when Ex confirms that the entry holds a plain number, and
	 * defaultValue otherwise; with assertions enabled, any other index fails the assert first.
	 */
	public double f(int ndx, double defaultValue) {
		assert Ex(ndx);
		return Ex(ndx) ? values.get(ndx).eGP : defaultValue;
	}

	/**
	 * Repairs the axis links after axes are registered through ES. A series whose axis id is not
	 * registered switches to its alternate axis id if that one is registered, and otherwise gets
	 * -1.
	 */
	public void bjC() {
		int seriesCount = series.size();
		for ( int i = 0; i < seriesCount; i++ ) {
			SeriesEntry seriesItem = series.get(i);
			if ( seriesItem == null )
				continue;
			AxisEntry axisItem = findAxis(seriesItem.axisId);
			if ( axisItem == null ) {
				axisItem = findAxis(seriesItem.altAxisId);
				if ( axisItem == null )
					seriesItem.axisId = -1;
				else
					seriesItem.axisId = seriesItem.altAxisId;
			}
		}
	}

	public void fA(String v) {
		if ( v == null )
			title = "";
		else
			title = v;
	}

	public void f(Record record) {
		afterRecord = record;
	}

	public void g(Record record) {
		beforeRecord = record;
	}

	/**
	 * Sets the bounds from the left, top, right and bottom edges.
	 */
	public void o(float x, float y, float right, float bottom) {
		setBounds(x, y, right - x, bottom - y);
	}

	public void setBounds(float x, float y, float width, float height) {
		this.xOffset = x;
		this.yOffset = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * With visual true, index 0 gets a fixed anchor. Other indexes cascade by 500000 on all four
	 * fields, and visual indexes are first shifted down by one so that visual 1 lands where
	 * non-visual 0 does. For example, non-visual 2 gives 3170000, 2600000, 6140000 and 7600000.
	 */
	public void Z(int visualIndex, boolean visual) {
		if ( visual && visualIndex == 0 ) {
			anchor.eJX = 0;
			anchor.eJY = 0;
			anchor.eJZ = 6286500;
			anchor.eKa = 8667750;
		} else {
			if ( visual )
				visualIndex--;
			anchor.eJX = 2170000 + visualIndex * 500000;
			anchor.eJY = 1600000 + visualIndex * 500000;
			anchor.eJZ = 5140000 + visualIndex * 500000;
			anchor.eKa = 6600000 + visualIndex * 500000;
		}
	}

	public void fy(int seriesIndex, int v) {
		SeriesEntry item = getSeries(seriesIndex);
		if ( item != null )
			item.setType(v);
	}

	/**
	 * The marked flag is updated only when filled is true; with filled false, the earlier marked
	 * value stays.
	 */
	public void e(int seriesIndex, boolean filled, boolean marked) {
		SeriesEntry item = getSeries(seriesIndex);
		if ( item != null ) {
			item.setFilled(filled);
			if ( filled )
				item.setMarked(marked);
		}
	}

	public void fz(int seriesIndex, int axisId) {
		SeriesEntry item = getSeries(seriesIndex);
		if ( item != null )
			item.setAxisId(axisId);
	}

	public void fB(int seriesIndex, int axisId) {
		SeriesEntry item = getSeries(seriesIndex);
		if ( item != null )
			item.setAltAxisId(axisId);
	}

	public void fw(int seriesIndex, int v) {
		SeriesEntry item = getSeries(seriesIndex);
		if ( item != null )
			item.addMarker(v);
	}
	
	public void eJ(int v) {
		this.shadowColor = v;
	}

	public void EE(int v) {
		this.patternColor = v;
	}

	/**
	 * Copies the settings of source into this chart. Groups are rebuilt by creating one new group
	 * per source group and replaying its properties through the current-group setters, so the last
	 * copied group ends up current. Values are copied entry by entry into new objects. Series,
	 * axes, records and bounds are not copied, the shape selector is a new one, and msoDrawing
	 * ends up shared with source.
	 */
	public void u(h source) {
		title = source.title;
		xAxisTitle = source.xAxisTitle;
		yAxisTitle = source.yAxisTitle;
		styleFlags = source.styleFlags;
		visible = source.visible;
		colorSet = source.colorSet;
		borderColor = source.borderColor;
		fillColor = source.fillColor;
		shadowColor = source.shadowColor;
		patternColor = source.patternColor;
		textColor = source.textColor;
		overrideColor = source.overrideColor;
		fillOverridden = source.fillOverridden;
		minIndex = source.minIndex;
		maxIndex = source.maxIndex;
		// Existing groups are cleared even when source has none, so the result never mixes the old
		// groups with the copied ones.
		if ( groups != null )
			groups.clear();
		if ( source.groups != null ) {
			if ( groups == null )
				groups = new ArrayList<j>();
			for ( j item : source.groups ) {
				biX();
				setGroupLabel(item.bjK(), false);
				setGroupValue(item.bjL());
				updateGroupFeature(item.bjQ());
				removeGroupFeature(item.bjO());
				addGroupFeature(item.bjP());
				setGroupLegend(item.yC(), false);
				aG(item.bjN());
				mS(item.axF());
			}
		}
		if ( values != null )
			values.clear();
		if ( source.values != null ) {
			if ( values == null )
				values = new ArrayList<k>();
			for ( k item : source.values ) {
				k newItem = new k();
				newItem.a(item);
				values.add(newItem);
			}
		}
		stacked = source.stacked;
		percentStacked = source.percentStacked;
		enabled = source.enabled;
		anchor.a(source.anchor);
		_shapesManager = new ShapeSelector();
		msoDrawing = source.msoDrawing;
	}

	public int c(OutputStream output, byte[] buffer)
			throws IOException {
		int offset = 0;
		if ( beforeRecord != null ) {
			int size = beforeRecord.serialize(offset, buffer);
			output.write(buffer, offset, size);
			offset += size;
		}
		return offset;
	}

	public void biX() {
		currentGroup = new j();
		if ( groups == null )
			groups = new ArrayList<j>();
		groups.add(currentGroup);
	}

	/**
	 * The index of the last group, which is the current one right after biX, or -1 when no group
	 * list exists.
	 */
	public int biW() {
		return groups == null ? -1 : groups.size() - 1;
	}

	/**
	 * True only for a set entry whose name is null and whose index is negative, which is the case
	 * that c formats with Double.toString and f returns as a number.
	 */
	public boolean Ex(int ndx) {
		boolean result = false;
		if ( values == null )
			result = false;
		else if ( ndx >= 0 && ndx < values.size() ) {
			k item = values.get(ndx);
			if ( !item.eGQ )
				result = false;
			else
				result = item.name == null && item.index < 0;
		} else
			result = false;
		return result;
	}

	public void addItemToGroup(org.apache.poi.hssf.b.b value) {
		if ( currentGroup != null )
			currentGroup.i(value);
	}

	public void addItem(org.apache.poi.hssf.b.b value) {
		if ( currentGroup != null )
			currentGroup.h(value);
	}

	public void a(org.apache.poi.hssf.b.b addr, an workbook) {
		if ( currentGroup != null )
			currentGroup.f(addr, workbook);
	}

	public void addGroupFeature(i item) {
		if ( currentGroup != null )
			currentGroup.f(item);
	}

	public void removeGroupFeature(i item) {
		if ( currentGroup != null )
			currentGroup.e(item);
	}

	/** The values range of the current series (what j.j reads back and the chart plots). */
	public void b(org.apache.poi.hssf.b.b addr, an workbook) {
		if ( currentGroup != null )
			currentGroup.e(addr, workbook);
	}

	/** The categories range of the current series (j.l). */
	public void c(org.apache.poi.hssf.b.b addr, an workbook) {
		if ( currentGroup != null )
			currentGroup.g(addr, workbook);
	}

	public int fx(int seriesNdx, int markNdx) {
		SeriesEntry item = getSeries(seriesNdx);
		if ( item != null )
			return item.getMarker(markNdx);
		return -1;
	}

	public void fB(String v) {
		if ( v == null )
			xAxisTitle = "";
		else
			xAxisTitle = v;
	}

	public void fC(String v) {
		if ( v == null )
			yAxisTitle = "";
		else
			yAxisTitle = v;
	}

	/**
	 * Stores a number at valueIndex and grows the list sparsely: with an empty list, e(3, 1.5)
	 * first adds three unset entries and then a set entry holding 1.5. An existing entry is
	 * overwritten and marked as set, and a negative index is ignored.
	 */
	public void e(int valueIndex, double value) {
		if ( valueIndex >= 0 ) {
			k item;
			if ( values == null )
				values = new ArrayList<k>();
			int count = values.size();
			while ( count < valueIndex ) {
				item = new k();
				values.add(item);
				count++;
			}
			if ( count == valueIndex ) {
				item = new k();
				item.eGP = value;
				item.eGQ = true;
				values.add(item);
			} else if ( valueIndex < count ) {
				item = values.get(valueIndex);
				item.eGQ = true;
				item.eGP = value;
			}
		}
	}

	/**
	 * Same growth rule as e(int, double), but the entry is filled through fD with the string.
	 */
	public void y(int valueIndex, String value) {
		if ( valueIndex >= 0 ) {
			k item;
			if ( values == null )
				values = new ArrayList<k>();
			int count = values.size();
			while ( count < valueIndex ) {
				item = new k();
				values.add(item);
				count++;
			}
			if ( count == valueIndex ) {
				item = new k();
				item.fD(value);
				item.eGQ = true;
				values.add(item);
			} else if ( valueIndex < count ) {
				item = values.get(valueIndex);
				item.eGQ = true;
				item.fD(value);
			}
		}
	}

	/**
	 * Same growth rule as e(int, double), but the entry is filled through Fe with the int.
	 */
	public void fv(int valueIndex, int value) {
		if ( valueIndex >= 0 ) {
			k item;
			if ( values == null )
				values = new ArrayList<k>();
			int count = values.size();
			while ( count < valueIndex ) {
				item = new k();
				values.add(item);
				count++;
			}
			if ( count == valueIndex ) {
				item = new k();
				item.Fe(value);
				item.eGQ = true;
				values.add(item);
			} else if ( valueIndex < count ) {
				item = values.get(valueIndex);
				item.eGQ = true;
				item.Fe(value);
			}
		}
	}

	/**
	 * As a side effect, the group at groupId becomes current; an invalid id leaves the current
	 * group unchanged and nothing is stored.
	 */
	public void f(int groupId, int where, double value) {
		if ( groupId >= 0 && groups != null && groupId < groups.size() ) {
			currentGroup = groups.get(groupId);
			if ( currentGroup != null )
				currentGroup.g(where, value);
		}
	}

	/**
	 * Gives null for an index outside the list; entries exist only after EQ has grown the list to
	 * cover them.
	 */
	protected SeriesEntry getSeries(int seriesIndex) {
		return seriesIndex >= 0 && seriesIndex < bjA() ? series.get(seriesIndex) : null;
	}

	public boolean biS() {
		return visible;
	}

	public boolean biR() {
		return cache != null;
	}

	public int biZ() {
		return minIndex;
	}

	public int bjm() {
		return groups == null ? 0 : groups.size();
	}

	public float bjp() {
		return xOffset;
	}

	public float bjn() {
		return yOffset;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public boolean bjr() {
		return preRecord != null;
	}

	public boolean bjs() {
		return postRecord != null;
	}

	public MSODrawingRecord bjt() {
		return this.msoDrawing;
	}

	public DrawingRecord bju() {
		return (DrawingRecord) drawingRecord;
	}

	public void bjv() {
		recordMark = records.size();
	}

	public void setPostRecord(Record record) {
		postRecord = record;
	}

	public void setDrawingRecord(Record record) {
		drawingRecord = record;
	}

	public void k(Record record) {
		extraRecord = record;
	}

	public void l(Record record) {
		if ( record != null )
			leadRecords.add(record);
	}

	public void m(Record record) {
		if ( record != null )
			records.add(record);
	}

	public int bjw() {
		return cache == null ? -1 : cache.ern;
	}

	/**
	 * The length of the cached range, taken as its end minus its start, or -1 when there is no
	 * cache.
	 */
	public int bjx() {
		return cache == null ? -1 : cache.eEX - cache.ern;
	}

	public boolean bjy() {
		return fileStart < fileEnd && fileStart >= 0;
	}

	/**
	 * After this call, bjy is false and a(OutputStream, TempFileManager) copies nothing, until
	 * attachCache sets a new start.
	 */
	public void resetCacheRange() {
		fileEnd = fileStart = -1;
	}

	public void j(Record record) {
		drawingRecord = record;
	}

	/**
	 * The range starts empty at the file's current pointer; writeBytes then extends it.
	 */
	public void attachCache(RandomAccessFile file) throws IOException {
		chartFile = file;
		fileEnd = fileStart = chartFile.getFilePointer();
	}

	public void hx(boolean v) {
		visible = v;
	}

	public short bji() {
		return styleFlags;
	}

	public void dv(short value) {
		styleFlags = value;
	}

	public String bjj() {
		return title;
	}

	public String bjk() {
		return xAxisTitle;
	}

	public String bjl() {
		return yAxisTitle;
	}

	public boolean bjh() {
		return enabled;
	}

	public void attachItem(org.apache.poi.hssf.b.b addr) {
		if ( currentGroup != null )
			currentGroup.j(addr);
	}

	public boolean biT() {
		return stacked;
	}

	/**
	 * The percent flag counts only while stacked is set; otherwise the result is false whatever hv
	 * stored.
	 */
	public boolean biU() {
		return stacked ? percentStacked : false;
	}

	public void biV() {
		if ( values != null )
			values.clear();
	}

	/**
	 * Grows the series list with default entries until it covers seriesIndex: with a size of 1,
	 * EQ(3) adds three entries. Negative or already covered indexes change nothing.
	 */
	public void EQ(int seriesIndex) {
		if ( seriesIndex >= 0 ) {
			int seriesCount = bjA();
			if ( seriesIndex >= seriesCount ) {
				while ( seriesCount <= seriesIndex ) {
					SeriesEntry item = new SeriesEntry();
					series.add(item);
					seriesCount++;
				}
			}
		}
	}

	public int bjA() {
		return series.size();
	}

	public int EL(int ndx) {
		SeriesEntry item = getSeries(ndx);
		return item == null ? 0 : item._type;
	}

	/**
	 * Scans every non-null series and returns true as soon as one has type 3.
	 */
	public boolean bjE() {
		int count = series.size();
		if ( count > 0 ) {

			for ( int i = 0; i < count; i++ ) {
				SeriesEntry item = series.get(i);
				if ( item != null && item._type == 3 )
					return true;
			}
		}
		return false;
	}

	public int EM(int seriesIndex) {
		SeriesEntry item = getSeries(seriesIndex);
		return item == null ? -1 : item.axisId;
	}

	public int bjB() {
		return axes.size();
	}

	public boolean EN(int seriesIndex) {
		SeriesEntry item = getSeries(seriesIndex);
		return item == null ? false : item.isFilled();
	}

	public boolean EO(int seriesIndex) {
		SeriesEntry item = getSeries(seriesIndex);
		return item == null ? false : item.isMarked();
	}

	public int EP(int seriesNdx) {
		SeriesEntry item = getSeries(seriesNdx);
		return item == null ? 0 : item.getMarkerCount();
	}

	/**
	 * Registers each axis id once, ignoring duplicates; the order of registration sets the
	 * positions that ET and EV use.
	 */
	public void ES(int axisId) {
		AxisEntry item = findAxis(axisId);
		if ( item == null ) {
			item = new AxisEntry();
			item._id = axisId;
			axes.add(item);
		}
	}

	protected AxisEntry findAxis(int axisId) {
		AxisEntry item = null;
		int axisCount = axes.size();
		for ( int i = 0; i < axisCount; i++ ) {
			item = axes.get(i);
			if ( item == null )
				continue;
			if ( item._id == axisId )
				return item;
		}
		return null;
	}

	public int ET(int ndx) {
		return ndx >= 0 && ndx < axes.size() ? axes.get(ndx)._id : -1;
	}

	/**
	 * Gives the position of the axis in the list; -1 and unknown ids both give 0, the first
	 * position.
	 */
	public int EV(int axisId) {
		if ( axisId != -1 ) {
			int axisCount = axes.size();
			for ( int i = 0; i < axisCount; i++ ) {
				AxisEntry item = axes.get(i);
				if ( item == null )
					continue;
				if ( item._id == axisId )
					return i;
			}
			return 0;
		} else
			return 0;
	}

	/**
	 * Counts the type-3 series that have no axis, meaning an axis id below zero, for example one
	 * left at -1 by bjC.
	 */
	public int bjD() {
		int result = 0;
		int seriesCount = series.size();
		if ( seriesCount > 0 ) {
			for ( int i = 0; i < seriesCount; i++ ) {
				SeriesEntry seriesItem = series.get(i);
				if ( seriesItem == null )
					continue;
				if ( seriesItem.axisId < 0 && seriesItem._type == 3 )
					result++;
			}
		}
		return result;
	}

	/**
	 * With zero or one series, the result is always 0; otherwise it is the first series whose
	 * markers hold markerId, or 0 when none does.
	 */
	public int findSeriesIndex(int markerId) {
		int seriesCount = series.size();
		if ( seriesCount > 1 ) {
			for ( int i = 0; i < seriesCount; i++ ) {
				SeriesEntry seriesItem = series.get(i);
				if ( seriesItem == null )
					continue;
				if ( seriesItem.hasMarker(markerId) )
					return i;
			}
			return 0;
		} else
			return 0;
	}

	public int bja() {
		return maxIndex;
	}

	/**
	 * Returns the border color once EC has been called; otherwise the fill color unless it is -1,
	 * in which case the border color again. With constructor defaults, the result is the border
	 * color.
	 */
	public int bjb() {
		return colorSet ? borderColor : ( fillColor != 0xFFFFFFFF ? fillColor : borderColor );
	}

	public int bjc() {
		return fillColor;
	}

	public int bjd() {
		return shadowColor;
	}

	public int getEffectiveFill() {
		return fillOverridden ? overrideColor : fillColor;
	}

	public int bjg() {
		return textColor;
	}

	public int getPatternColor() {
		return patternColor;
	}

	/**
	 * Returns whether a series of type 3 uses the given axis, either as its
	 * axis or as its alternate axis.
	 * @param axisId the axis id to look for
	 * @return true if such a series exists
	 */
	public boolean EW(int axisId) {
		int seriesCount = series.size();
		if ( seriesCount > 0 ) {
			for ( int i = 0; i < seriesCount; i++ ) {
				SeriesEntry seriesItem = series.get(i);
				if ( seriesItem == null )
					continue;
				if ( ( seriesItem.axisId == axisId || seriesItem.altAxisId == axisId ) &&
						seriesItem._type == 3 )
					return true;
			}
			return false;
		} else
			return false;
	}
	
	/**
	 * An axis is free when no series uses the id at that position; position 0 also counts as used
	 * by any series without an axis. With axes [10, 20] and series axis ids [10, -1], position 1
	 * is free and position 0 is not, and with no series, nothing is free.
	 */
	public boolean isAxisFree(int axisNdx) {
		int axisId = ET(axisNdx);
		int seriesCount = series.size();
		if ( seriesCount > 0 ) {
			for ( int i = 0; i < seriesCount; i++ ) {
				SeriesEntry seriesItem = series.get(i);
				if ( seriesItem == null )
					continue;
				// ET gives -1 for a position outside the list, so in that case only the position-0
				// rule can apply.
				if ( -1 != axisId && seriesItem.axisId == axisId )
					return false;
				else if ( axisNdx == 0 && seriesItem.axisId < 0 )
					return false;
			}
			return true;
		} else
			return false;
	}	

	/** The right edge: the left offset plus the width. */
	public float bjq() {
		return xOffset + width;
	}

	/** The bottom edge: the top offset plus the height. */
	public float bjo() {
		return yOffset + height;
	}

	/** The color of the title text. */
	public int bjf() {
		return patternColor;
	}

	/** The fill behind the title: the title's own fill when one is set, else the chart area's. */
	public int bje() {
		return fillOverridden ? overrideColor : fillColor;
	}

	/** Sets the line color of the series read last; with apply false it stays automatic. */
	public void X(int color, boolean apply) {
		setGroupLegend(color, apply);
	}

	/** Sets the fill color of the series read last; with apply false it stays automatic. */
	public void Y(int color, boolean apply) {
		setGroupLabel(color, apply);
	}

	/** Stores the flags of the text block read last: 1 title, 2 value axis, 3 category axis. */
	public void EI(short flags) {
		textFlags = flags;
	}

	protected short textFlags;

	/** Stores the fill pattern of the chart area. */
	public void Ez(short pattern) {
		fillPattern = pattern;
	}

	protected short fillPattern;

	/** Keeps a category range record of an axis for writing. */
	public void h(Record record) {
		// Both this method and i only append to records, so the record counts (and with them
		// recordMark and the marker indexes) include these records.
		m(record);
	}

	/** Keeps a value range record of an axis for writing. */
	public void i(Record record) {
		m(record);
	}

	/** Whether the group at ndx has nothing to plot. */
	public boolean EX(int ndx) {
		// Also true for an index with no group, since EG returns null outside the list.
		j group = EG(ndx);
		return group == null || group.bjO() == null;
	}

	/** Sets the axis of a series, as an XLSX file links series and axes. */
	public void fA(int seriesIndex, int axisId) {
		fz(seriesIndex, axisId);
	}

	/** Sets a marker of a series given by a short index. */
	public void fw(short seriesIndex, int v) {
		// Widens the short to int and calls fw(int, int), which ignores indexes that have no
		// series entry.
		fw((int) seriesIndex, v);
	}
}
