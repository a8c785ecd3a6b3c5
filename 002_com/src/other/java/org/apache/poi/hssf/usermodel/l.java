/*
 * Holds the model of one spreadsheet chart: its colors, title texts, margins, plot bounds,
 * per-position point entries, a list of n series and a parallel list of SeriesInfo order and
 * visibility data with a registry of ids, plus the BIFF records and temp-file byte range needed to
 * write the chart back out. Most series setters take no index and act on currentSeries, so callers
 * first call addSeries, selectSeries or setSeriesValue to choose the target and then apply
 * settings to it. Trailing records are grouped into sections by calling markRecordPosition before
 * adding records and markSection after them. Cached bytes follow createFileCache then
 * updateFileCache, and temp bytes follow setTempFile, then writeTempBytes, then copyTempDataTo,
 * which reopens the temp file through a TempFileManager2.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.tempFiles.TempFileManager2;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.Record;

public class l {
	
	/**
	 * Plain holder for the eight values passed to setFrame; it is created on the first setFrame
	 * call and reset to null by copyFrom.
	 */
	public static class ChartFrame {
		public int boundX1 = 0;
		public int boundY1 = 0;
		public int boundX2 = 0;
		public int boundY2 = 0;
		public int offsetX1 = 0;
		public int offsetY1 = 0;
		public int offsetX2 = 0;
		public int offsetY2 = 0;
	}
	
	/**
	 * Stored and returned unchanged by setDisplayMode and getDisplayMode; this class gives it no
	 * meaning of its own.
	 */
	protected short displayMode = 0;
	/** Is this chart hidden? */
	protected boolean hidden = false;
	/** Is the alternate color set? */
	protected boolean altColorEnabled = false;
	/** Are labels shown? */
	protected boolean labelsShown = true;
	
	/**
	 * Starts null; copyFrom gives this chart a fresh ShapeController instead of sharing the
	 * source's instance.
	 */
	private ShapeController _shapesManager = null;
	/**
	 * Per-series order, type and visibility data, addressed by position through getSeriesInfo and
	 * grown only by ensureSeriesCount or copyFrom; it is kept apart from seriesList and its length
	 * need not match it.
	 */
	protected ArrayList<SeriesInfo> seriesInfos = new ArrayList<SeriesInfo>();
	/**
	 * Registry of distinct ids added through addId; positions in this list are what getIdAt,
	 * indexOfId and isOrderAvailable work with, and resolveSeriesOrders checks series orders
	 * against the ids.
	 */
	protected ArrayList<IdEntry> idEntries = new ArrayList<IdEntry>();
	
	protected boolean reversed = false;
	protected boolean stacked = false;
	protected boolean automatic = true;
	
	/**
	 * Corners set by setDefaultPlotBounds; copyFrom copies the source values into this same
	 * instance rather than replacing it.
	 */
	protected org.apache.poi.hssf.b.h bounds = new org.apache.poi.hssf.b.h(0L, 0L, 0L, 0L);
	
	/**
	 * Null unless createFileCache received a file and a non-negative start; while it is null,
	 * getFileCacheStart and getFileCacheLength both return -1.
	 */
	c fileCache = null;
	
	float leftMargin = 0;
	/**
	 * Default right margin works out to 164.25 and the default bottom margin below to 310.5;
	 * setMargins overwrites all four.
	 */
	float rightMargin = (84.0f + 80.25f);
	float topMargin = 0;
	float bottomMargin = (240.0f + 70.5f);
	
	/**
	 * Both record lists skip null records on add and are cleared by copyFrom; section markers
	 * below are positions in trailingRecords.
	 */
	protected ArrayList<Record> leadingRecords = new ArrayList<Record>();
	protected ArrayList<Record> trailingRecords = new ArrayList<Record>();
	/**
	 * Section markers stay -1 until markSection sets them and are reset to -1 by copyFrom.
	 */
	protected int sectionStart = -1;
	protected int thirdSectionStart = -1;
	protected int altSectionStart = -1;
	protected int sectionEnd = -1;
	protected int pendingIndex = -1;
	protected int lastIndex = -1;
	/**
	 * Size of trailingRecords at the last markRecordPosition call, used by markSection as the
	 * first position of section 1.
	 */
	protected int recordMark = 0;
	protected Record headRecord = null;
	protected Record tailRecord = null;
	protected Record axisRecord = null;
	protected Record legendRecord = null;
	protected Record drawingRecord = null;
	protected Record extraRecord = null;
	protected MSODrawingRecord msoDrawing = null;
	/**
	 * Created on the first non-null addMsoDrawing; unlike msoDrawing, copyFrom resets it to null.
	 */
	protected ArrayList<MSODrawingRecord> msoDrawings = null;
	/**
	 * Three values from setAnchor, each -1 until it is called.
	 */
	protected int anchorFirst = -1;
	protected int anchorSecond = -1;
	protected int anchorThird = -1;
	protected ChartFrame frame = null;
	
	protected RandomAccessFile tempFile = null;
	/**
	 * Byte range written to tempFile; hasTempData is true only while startOffset is non-negative
	 * and below endOffset.
	 */
	protected long startOffset = -1;
	protected long endOffset = -1;
	/**
	 * The text setters turn null into an empty string, so these three fields are never null after
	 * a setter call.
	 */
	protected String titleText = "";
	protected String subtitleText = "";
	protected String footerText = "";
	
	/**
	 * Colors are packed ints; defaults are set in the constructor, and primaryColor and
	 * secondaryColor are read together by getPrimaryColor.
	 */
	protected int primaryColor;
	protected int secondaryColor;
	protected int fillColor;
	protected int lineColor;
	protected int fontColor;
	protected int altColor;
	/**
	 * Both start at 0xFFFF and are only stored and returned.
	 */
	protected int lowerBound;
	protected int upperBound;
	/**
	 * Stays null until addSeries or copyFrom creates it; currentSeries is the target of every
	 * setSeries* call that takes no series index.
	 */
	protected ArrayList<n> seriesList;
	protected n currentSeries;
	/**
	 * Filled in any order by position; the point setters pad gaps with freshly constructed entries
	 * that they do not mark with hasValue.
	 */
	protected ArrayList<o> pointList;
	/**
	 * Set once setPrimaryColor is called; while it is false, getPrimaryColor can return
	 * secondaryColor instead of primaryColor.
	 */
	protected boolean colorOverridden;
	
	/**
	 * Creates a new chart model with the default colors and bounds.
	 */
	public l() {
		this.displayMode = 0;
		this.hidden = false;
		this.primaryColor = 0xFFE7E7E7;
		this.secondaryColor = 0xFFFFFFFF;
		this.fillColor = 0xFF000000;
		this.lineColor = 0xFF000000;
		this.fontColor = 0xFF000000;
		this.altColor = 0xFFFFFFFF;
		this.lowerBound = 0xFFFF;
		this.upperBound = 0xFFFF;
		this.seriesList = null;
		this.currentSeries = null;
		this.pointList = null;
		this.reversed = false;
		this.stacked = false;
		this.colorOverridden = false;
		this.automatic = true;
		this.altColorEnabled = false;
	}
	
	/**
	 * Makes this chart a copy of the source's chart-level settings, point entries, series infos,
	 * ids and series, then resets every record, file-cache and temp-file field. Point entries,
	 * series infos and id entries go into new objects, while msoDrawing is shared by reference.
	 * Series are rebuilt through addSeries and the setSeries* calls, so each rebuilt series is
	 * currentSeries while its settings are applied; currentSeries is left null at the end.
	 */
	public void copyFrom(l source) {
		this.titleText = source.titleText;
		this.subtitleText = source.subtitleText;
		this.footerText = source.footerText;
		this.labelsShown = source.labelsShown;
		
		this.displayMode = source.displayMode;
		this.hidden = source.hidden;
		this.colorOverridden = source.colorOverridden;
		this.primaryColor = source.primaryColor;
		this.secondaryColor = source.secondaryColor;
		this.fillColor = source.fillColor;
		this.lineColor = source.lineColor;
		this.fontColor = source.fontColor;
		this.altColor = source.altColor;
		this.altColorEnabled = source.altColorEnabled;
		this.lowerBound = source.lowerBound;
		this.upperBound = source.upperBound;
		
		// Clearing first keeps a repeated copyFrom from appending to what an earlier call copied.
		if (seriesList != null) {
			seriesList.clear();
		}
		
		if (seriesInfos != null) {
			seriesInfos.clear();
		}
		
		if (idEntries != null) {
			idEntries.clear();
		}
		
		if (pointList != null) {
			pointList.clear();
		}
		
		if (source.pointList != null) {
			if (pointList == null) {
				pointList = new ArrayList<o>();
			}
			
			// Each entry is a new o filled through its own copyFrom, not the source instance
			// itself.
			for (o label : source.pointList) {
				o labelClone = new o();
				
				labelClone.copyFrom(label);
				pointList.add(labelClone);
			}
		}
		
		if (source.seriesInfos != null) {
			if (seriesInfos == null) {
				seriesInfos = new ArrayList<SeriesInfo>();
			}
			
			int count = source.seriesInfos.size();
			
			for (int i = 0; i < count; i++) {
				SeriesInfo seriesInfo = source.seriesInfos.get(i);
				
				// Null source entries are skipped, so this list can come out shorter than the
				// source's and later positions shift down.
				if (seriesInfo != null) {
					SeriesInfo newSeriesInfo = new SeriesInfo(seriesInfo);
					
					seriesInfos.add(newSeriesInfo);
				}
			}
		}
		
		if (source.idEntries != null) {
			if (idEntries == null) {
				idEntries = new ArrayList<IdEntry>();
			}
			
			int count = source.idEntries.size();
			
			for (int i = 0; i < count; i++) {
				IdEntry idEntry = source.idEntries.get(i);
				
				if (idEntry != null) {
					IdEntry newIdEntry = new IdEntry(idEntry);
					
					idEntries.add(newIdEntry);
				}
			}
		}
		
		if (source.seriesList != null) {
			if (seriesList == null) {
				seriesList = new ArrayList<n>();
			}
			
			// seriesList was cleared above, so after each addSeries the new series sits at
			// position seriesIndex; this keeps setSeriesValue pointed at it while the values are
			// copied.
			int seriesIndex = 0;
			
			for (n series : source.seriesList) {
				if (series != null) {
					addSeries();
					
					// The source's line-automatic flag is passed negated; setSeriesValue below
					// also selects this same series, so the setters that follow still reach it.
					setSeriesEnabled(series.getLineColor(), !series.isLineAutomatic());
					setSeriesGroup(series.getLineStyle());
					setSeriesTertiaryRegion(series.getTertiaryRegion());
					setSeriesPrimaryRegion(series.getPrimaryRegion());
					
					int valueCount = series.getCellCount();
					
					if (valueCount > 0) {
						for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
							double value = series.getValue(valueIndex);
							
							setSeriesValue(seriesIndex, valueIndex, value);
						}
					}
					
					setSeriesSecondaryRegion(series.getSecondaryRegion());
					setSeriesFlag(series.getFillColor(), !series.isFillAutomatic());
					setSeriesInverted(series.isSelected());
					setSeriesName(series.getSeriesName());
					
					int colorCount = series.getColorCount();
					
					for (int i = 0; i < colorCount; i++) {
						setSeriesAttribute(i, series.getColor(i));
					}
					
					seriesIndex++;
				}
			}
		}
		
		this.reversed = source.reversed;
		this.stacked = source.stacked;
		this.automatic = source.automatic;
		this.bounds.copyFrom(source.bounds);
		
		_shapesManager = new ShapeController();
		// Only the single msoDrawing is shared with the source; msoDrawings is reset to null
		// below.
		this.msoDrawing = source.msoDrawing;
		
		// the record and file state is not copied
		this.fileCache = null;
		this.leadingRecords.clear();
		this.trailingRecords.clear();
		this.sectionStart = -1;
		this.thirdSectionStart = -1;
		this.altSectionStart = -1;
		this.sectionEnd = -1;
		this.pendingIndex = -1;
		this.lastIndex = -1;
		this.recordMark = 0;
		this.headRecord = null;
		this.tailRecord = null;
		this.axisRecord = null;
		this.legendRecord = null;
		this.drawingRecord = null;
		this.extraRecord = null;
		this.msoDrawings = null;
		this.anchorFirst = -1;
		this.anchorSecond = -1;
		this.anchorThird = -1;
		this.frame = null;
		this.tempFile = null;
		this.startOffset = -1L;
		this.endOffset = -1L;
		this.currentSeries = null;
	}
	
	public boolean hasFileCache() {
		return fileCache != null;
	}
	
	public void setAutomatic(boolean value) {
		this.automatic = value;
	}
	
	public boolean isAutomatic() {
		return automatic;
	}
	
	public boolean isReversed() {
		return reversed;
	}
	
	/**
	 * True only when the chart is both reversed and stacked.
	 */
	public boolean isReversedStacked() {
		return reversed && stacked;
	}
	
	public void setReversed(boolean value) {
		this.reversed = value;
	}
	
	public void setStacked(boolean value) {
		this.stacked = value;
	}
	
	/**
	 * Pads pointList with unmarked entries up to index, then appends a new entry or updates the
	 * existing one; a negative index is ignored. Example: on an empty list with index 2, the loop
	 * adds entries at 0 and 1, count reaches 2, and a new entry holding the value is appended at
	 * 2. An existing entry keeps any name or index it already had, and that makes hasNumericValue
	 * false for it.
	 */
	public void setValueAt(int index, double value) {
		if (index >= 0) {
			if (pointList == null) {
				pointList = new ArrayList<o>();
			}
			
			int count = pointList.size();
			
			for (; count < index; count++) {
				o insertedLabel = new o();
				
				pointList.add(insertedLabel);
			}
			
			if (count == index) {
				o label = new o();
				
				label.numValue = value;
				label.hasValue = true;
				pointList.add(label);
			} else if (index < count) {
				o label = pointList.get(index);
				
				label.hasValue = true;
				label.numValue = value;
			}
		}
	}
	
	/**
	 * Same padding and append-or-update steps as setValueAt; a name on an entry takes precedence
	 * in getLabelAt and makes hasNumericValue false.
	 */
	public void setNameAt(int index, String value) {
		if (index >= 0) {
			if (pointList == null) {
				pointList = new ArrayList<o>();
			}
			
			int count = pointList.size();
			
			for (; count < index; count++) {
				o insertedLabel = new o();
				
				pointList.add(insertedLabel);
			}
			
			if (count == index) {
				o label = new o();
				
				label.setName(value);
				label.hasValue = true;
				pointList.add(label);
			} else if (index < count) {
				o label = pointList.get(index);
				
				label.hasValue = true;
				label.setName(value);
			}
		}
	}
	
	/**
	 * Same padding steps as setValueAt; a non-negative index on an entry makes getLabelAt look the
	 * label up in the shared strings.
	 */
	public void setIndexAt(int index, int value) {
		if (index >= 0) {
			if (pointList == null) {
				pointList = new ArrayList<o>();
			}
			
			int count = pointList.size();
			
			for (; count < index; count++) {
				o insertedLabel = new o();
				
				pointList.add(insertedLabel);
			}
			
			if (count == index) {
				o label = new o();
				
				label.setIndex(value);
				label.hasValue = true;
				pointList.add(label);
			} else if (index < count) {
				o label = pointList.get(index);
				
				label.hasValue = true;
				label.setIndex(value);
			}
		}
	}
	
	public void clearPoints() {
		if (pointList != null) {
			pointList.clear();
		}
	}
	
	/**
	 * True only for an in-range entry marked hasValue that has no name and a negative index; a
	 * null list or an out-of-range index gives false.
	 */
	public boolean hasNumericValue(int index) {
		boolean hasValue = false;
		
		if (pointList == null) {
			hasValue = false;
		} else if ((index >= 0) && (index < pointList.size())) {
			o label = pointList.get(index);
			
			if (label.hasValue) {
				if (label.name == null) {
					if (label.index < 0) {
						hasValue = true;
					}
				}
			}
		}
		
		return hasValue;
	}
	
	/**
	 * The assert is checked only when assertions are enabled; otherwise a non-numeric position
	 * quietly yields defaultValue.
	 */
	public double getValueAt(int index, double defaultValue) {
		assert (hasNumericValue(index));
		
		return hasNumericValue(index) ? pointList.get(index).numValue : defaultValue;
	}
	
	/**
	 * Chooses the label in this order: an out-of-range or unmarked entry gives the 1-based
	 * position, then the entry's name, then the shared string at its index (or the 1-based
	 * position if sstHolder is null), and finally the number as text. Example: position 0 holding
	 * only the value 3 gives "3.0", and an unmarked position 4 gives "5".
	 */
	public String getLabelAt(int index, at sstHolder) {
		String labelString = "" + (index + 1);
		
		if (pointList == null) {
			// still the default constructed string is OK
		} else {
			int count = pointList.size();
			
			if ((index >= 0) && (index < count)) {
				o label = pointList.get(index);
				
				if (!label.hasValue) {
					// we take the default constructed String
				} else {
					if (label.name != null) {
						labelString = label.name;
					} else {
						if (label.index >= 0) {
							if (sstHolder == null) {
								labelString = "" + (index + 1);
							} else {
								labelString = sstHolder.getSharedString(label.index);
							}
						} else {
							labelString = Double.toString(label.numValue);
						}
					}
				}
			}
		}
		
		return labelString;
	}
	
	/**
	 * Returns -1 when no series exist.
	 */
	public int getLastSeriesIndex() {
		if (seriesList == null) {
			return -1;
		} else {
			return seriesList.size() - 1;
		}
	}
	
	/**
	 * An out-of-range index leaves currentSeries null, so later setSeries* calls without an index
	 * do nothing until a series is selected again.
	 */
	public void selectSeries(int index) {
		currentSeries = null;
		
		if (seriesList != null) {
			if ((index >= 0) && (index < seriesList.size())) {
				currentSeries = seriesList.get(index);
			}
		}
	}
	
	/**
	 * Also moves currentSeries to the indexed series as a side effect; an invalid seriesIndex
	 * leaves currentSeries as it was and stores nothing.
	 */
	public void setSeriesValue(int seriesIndex, int valueIndex,
			double value) {
		if ((seriesIndex >= 0) && (seriesList != null) && (seriesIndex < seriesList.size())) {
			currentSeries = seriesList.get(seriesIndex);
			
			if (currentSeries != null) {
				currentSeries.setValue(valueIndex, value);
			}
		}
	}
	
	/**
	 * This and the setSeries* methods below forward to currentSeries and silently do nothing when
	 * no series is selected.
	 */
	public void setSeriesAttribute(int index, int value) {
		if (currentSeries != null) {
			currentSeries.setColor(index, value);
		}
	}
	
	/**
	 * Forwards both arguments to the current series' fill-color setter.
	 */
	public void setSeriesFlag(int value, boolean flag) {
		if (currentSeries != null) {
			currentSeries.setFillColorAuto(value, flag);
		}
	}
	
	/**
	 * Forwards both arguments to the current series' line-color setter.
	 */
	public void setSeriesEnabled(int index, boolean value) {
		if (currentSeries != null) {
			currentSeries.setLineColorAuto(index, value);
		}
	}
	
	public void setSeriesGroup(int value) {
		if (currentSeries != null) {
			currentSeries.setLineStyle(value);
		}
	}
	
	public void setSeriesInverted(boolean flag) {
		if (currentSeries != null) {
			currentSeries.setSelected(flag);
		}
	}
	
	/**
	 * The new series is appended and becomes currentSeries, so settings applied right after this
	 * call go to it.
	 */
	public void addSeries() {
		currentSeries = new n();
		
		if (seriesList == null) {
			seriesList = new ArrayList<n>();
		}
		
		seriesList.add(currentSeries);
	}
	
	/**
	 * currentSeries is cleared even when it pointed at a series other than the removed one.
	 */
	public void removeLastSeries() {
		if (seriesList != null) {
			seriesList.remove(seriesList.size() - 1);
			currentSeries = null;
		}
	}
	
	public void setSeriesPrimaryRange(org.apache.poi.hssf.b.b address,
			at sstHolder) {
		if (currentSeries != null) {
			currentSeries.setPrimaryRange(address, sstHolder);
		}
	}
	
	public void setSeriesTertiaryAddress(org.apache.poi.hssf.b.b address) {
		if (currentSeries != null) {
			currentSeries.setTertiaryAddress(address);
		}
	}
	
	public void setSeriesSecondaryRegion(m region) {
		if (currentSeries != null) {
			currentSeries.setSecondaryRegion(region);
		}
	}
	
	public void setSeriesPrimaryRegion(m region) {
		if (currentSeries != null) {
			currentSeries.setPrimaryRegion(region);
		}
	}
	
	public void setSeriesSecondaryRange(org.apache.poi.hssf.b.b address,
			at sstHolder) {
		if (currentSeries != null) {
			currentSeries.setSecondaryRange(address, sstHolder);
		}
	}
	
	public void setSeriesPrimaryAddress(org.apache.poi.hssf.b.b address) {
		if (currentSeries != null) {
			currentSeries.setPrimaryAddress(address);
		}
	}
	
	public void setSeriesTertiaryRange(org.apache.poi.hssf.b.b address,
			at sstHolder) {
		if (currentSeries != null) {
			currentSeries.setTertiaryRange(address, sstHolder);
		}
	}
	
	public void setSeriesSecondaryAddress(org.apache.poi.hssf.b.b address) {
		if (currentSeries != null) {
			currentSeries.setSecondaryAddress(address);
		}
	}
	
	public void setSeriesTertiaryRegion(m region) {
		if (currentSeries != null) {
			currentSeries.setTertiaryRegion(region);
		}
	}
	
	public void setSeriesName(String name) {
		if (currentSeries != null) {
			currentSeries.setSeriesName(name);
		}
	}
	
	public void setLowerBound(int value) {
		lowerBound = value;
	}
	
	public void setUpperBound(int value) {
		upperBound = value;
	}
	
	public int getLowerBound() {
		return lowerBound;
	}
	
	public int getUpperBound() {
		return upperBound;
	}
	
	/**
	 * Unless setPrimaryColor has been called, a secondaryColor other than 0xFFFFFFFF wins over
	 * primaryColor. Example: with the defaults this returns 0xFFE7E7E7; after
	 * setSecondaryColor(0xFF123456) and no setPrimaryColor it returns 0xFF123456.
	 */
	public int getPrimaryColor() {
		int color = primaryColor;
		
		if (!colorOverridden) {
			if (secondaryColor != 0xFFFFFFFF) {
				color = secondaryColor;
			}
		}
		
		return color;
	}
	
	/**
	 * The override flag is set even when automatic mode replaces the value 0xFF00FF00 with
	 * 0xFFFFFFFF.
	 */
	public void setPrimaryColor(int value) {
		primaryColor = value;
		colorOverridden = true;
		
		if (automatic) {
			if (0xFF00FF00 == primaryColor) {
				primaryColor = 0xFFFFFFFF;
			}
		}
	}
	
	public int getSecondaryColor() {
		return secondaryColor;
	}
	
	/**
	 * In automatic mode the value 0xFF00FF00 is stored as 0xFFFFFFFF, the same replacement
	 * setPrimaryColor applies.
	 */
	public void setSecondaryColor(int value) {
		this.secondaryColor = value;
		
		if (automatic) {
			if (0xFF00FF00 == secondaryColor) {
				secondaryColor = 0xFFFFFFFF;
			}
		}
	}
	
	public int getFillColor() {
		return fillColor;
	}
	
	public void setFillColor(int value) {
		this.fillColor = value;
	}
	
	public void setFontColor(int value) {
		this.fontColor = value;
	}
	
	/**
	 * Once set, altColorEnabled stays true; only copyFrom from a chart without it turns it off
	 * again.
	 */
	public void setAltColor(int value) {
		this.altColor = value;
		this.altColorEnabled = true;
	}

	/**
	 * Falls back to secondaryColor until setAltColor has been called.
	 */
	public int getAltColor() {
		return this.altColorEnabled ? this.altColor : this.secondaryColor;
	}
	
	public int getFontColor() {
		return fontColor;
	}
	
	public int getLineColor() {
		return lineColor;
	}
	
	public void setLineColor(int value) {
		this.lineColor = value;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setDisplayMode(short mode) {
		this.displayMode = mode;
	}
	
	public short getDisplayMode() {
		return this.displayMode;
	}
	
	public String getTitleText() {
		return titleText;
	}
	
	public String getSubtitleText() {
		return subtitleText;
	}
	
	public String getFooterText() {
		return footerText;
	}
	
	public void setTitleText(String text) {
		if (text == null) {
			titleText = "";
		} else {
			titleText = text;
		}
	}
	
	public void setSubtitleText(String text) {
		if (text == null) {
			subtitleText = "";
		} else {
			subtitleText = text;
		}
	}
	
	public void setFooterText(String text) {
		if (text == null) {
			footerText = "";
		} else {
			footerText = text;
		}
	}
	
	public int getSeriesCount() {
		if (seriesList == null) {
			return 0;
		} else {
			return seriesList.size();
		}
	}
	
	/**
	 * Returns null for a missing list or an out-of-range index instead of throwing.
	 */
	public n getSeries(int index) {
		n result;
		
		if (seriesList == null) {
			result = null;
		} else {
			if (index >= 0) {
				if (index < seriesList.size()) {
					result = seriesList.get(index);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Parameters come in top, left, bottom, right order, which differs from the order of the
	 * fields.
	 */
	public void setMargins(float top, float left, float bottom, float right) {
		leftMargin = left;
		rightMargin = right;
		topMargin = top;
		bottomMargin = bottom;
	}
	
	public float getLeftMargin() {
		return leftMargin;
	}
	
	public float getRightMargin() {
		return rightMargin;
	}
	
	public float getTopMargin() {
		return topMargin;
	}
	
	public float getBottomMargin() {
		return bottomMargin;
	}
	
	/**
	 * For odds with sequence 0 the fixed default corners are used; otherwise, when odds is set,
	 * sequence is first reduced by one. Example: odds true and sequence 2 gives step 1, so x1 =
	 * 2670000, y1 = 2100000, x2 = 5640000 and y2 = 7100000.
	 */
	public void setDefaultPlotBounds(int sequence, boolean odds) {
		if (odds && (sequence == 0)) {
			// Corners of the default rectangle
			bounds.x1 = 0;
			bounds.y1 = 0;
			bounds.x2 = 6286500;
			bounds.y2 = 8667750;
		} else {
			if (odds) {
				sequence -= 1;
			}
			
			// Corners of the default rectangle, shifted by 0x7A120 (500000) per sequence step
			bounds.x1 = 2170000 + (sequence * 0x7A120);
			bounds.y1 = 1600000 + (sequence * 0x7A120);
			bounds.x2 = 5140000 + (sequence * 0x7A120);
			bounds.y2 = 6600000 + (sequence * 0x7A120);
		}
	}
	
	public void setHeadRecord(Record record) {
		headRecord = record;
	}
	
	public void setTailRecord(Record record) {
		tailRecord = record;
	}
	
	public void setAxisRecord(Record record) {
		axisRecord = record;
	}
	
	public boolean hasAxisRecord() {
		return axisRecord != null;
	}
	
	/**
	 * The record is serialized through its a method into byteBuffer from offset 0, overwriting
	 * earlier contents, and exactly that many bytes are written; without an axis record nothing is
	 * written and 0 is returned.
	 */
	public int writeAxisRecord(OutputStream os,
			byte[] byteBuffer, org.apache.poi.hssf.a.q book)
			throws IOException {
		int writtenByteCount = 0;
		
		if (axisRecord != null) {
			writtenByteCount = axisRecord.a(0, byteBuffer, book);
			os.write(byteBuffer, 0, writtenByteCount);
		}
		
		return writtenByteCount;
	}
	
	public void setLegendRecord(Record record) {
		legendRecord = record;
	}
	
	public boolean hasLegendRecord() {
		return legendRecord != null;
	}
	
	/**
	 * Same serialize-then-write steps as writeAxisRecord, for the legend record.
	 */
	public int writeLegendRecord(OutputStream os,
			byte[] byteBuffer, org.apache.poi.hssf.a.q book)
			throws IOException {
		int writtenByteCount = 0;
		
		if (legendRecord != null) {
			writtenByteCount = legendRecord.a(0, byteBuffer, book);
			os.write(byteBuffer, 0, writtenByteCount);
		}
		
		return writtenByteCount;
	}
	
	public void setMsoDrawing(MSODrawingRecord record) {
		msoDrawing = record;
	}
	
	public MSODrawingRecord getMsoDrawing() {
		return msoDrawing;
	}
	
	/**
	 * Null records are ignored; the list is created on the first real record.
	 */
	public void addMsoDrawing(MSODrawingRecord mso) {
		if (mso != null) {
			if (msoDrawings == null) {
				msoDrawings = new ArrayList<MSODrawingRecord>();
			}
			
			msoDrawings.add(mso);
		}
	}
	
	/**
	 * Returns null for a missing list or an out-of-range index.
	 */
	public MSODrawingRecord getMsoDrawingAt(int index) {
		MSODrawingRecord mso = null;
		
		if (msoDrawings != null) {
			if ((index >= 0) && (index < msoDrawings.size())) {
				mso = msoDrawings.get(index);
			}
		}
		
		return mso;
	}
	
	public void setDrawingRecord(Record record) {
		drawingRecord = record;
	}
	
	/**
	 * The stored Record is cast on return, so anything other than a DrawingRecord given to
	 * setDrawingRecord raises ClassCastException here.
	 */
	public DrawingRecord getDrawingRecord() {
		return (DrawingRecord) drawingRecord;
	}
	
	public void setExtraRecord(Record record) {
		extraRecord = record;
	}
	
	public void addLeadingRecord(Record leadingRecord) {
		if (leadingRecord != null) {
			leadingRecords.add(leadingRecord);
		}
	}
	
	/**
	 * Remembers how many trailing records exist now, so a later markSection knows where the new
	 * section began.
	 */
	public void markRecordPosition() {
		recordMark = trailingRecords.size();
	}
	
	public void addTrailingRecord(Record trailingRecord) {
		if (trailingRecord != null) {
			trailingRecords.add(trailingRecord);
		}
	}
	
	/**
	 * Type 1 spans from recordMark to the last trailing record. Example: a mark at size 3 followed
	 * by two added records gives sectionStart 3 and sectionEnd 4. For types 2 and 3 the stored
	 * value ends up as the last trailing index; other types change nothing, and with no trailing
	 * records the end index is -1.
	 */
	public void markSection(int sectionType) {
		switch (sectionType) {
			case 1:
				sectionStart = recordMark;
				sectionEnd = trailingRecords.size() - 1;
				
				break;
			
			case 2:
				altSectionStart = recordMark;
				altSectionStart = trailingRecords.size() - 1;
				
				break;
			
			case 3:
				thirdSectionStart = recordMark;
				thirdSectionStart = trailingRecords.size() - 1;
				
				break;
		}
	}
	
	/**
	 * Same serialize-then-write steps as writeAxisRecord, for the head record.
	 */
	public int writeHeadRecord(OutputStream os,
			byte[] byteBuffer, org.apache.poi.hssf.a.q book)
			throws IOException {
		int writtenByteCount = 0;
		
		if (headRecord != null) {
			writtenByteCount = headRecord.a(0, byteBuffer, book);
			os.write(byteBuffer, 0, writtenByteCount);
		}
		
		return writtenByteCount;
	}
	
	public void setAnchor(int rowIndex, int col1Index, int col2Index) {
		anchorFirst = rowIndex;
		anchorSecond = col1Index;
		anchorThird = col2Index;
	}
	
	/**
	 * Opens a new cached section starting at the given position.
	 * 
	 * @param rafCache
	 *            file of the section; without it no section is opened.
	 * @param minValue
	 *            first value of the section
	 */
	public void createFileCache(RandomAccessFile rafCache, int minValue) {
		// Reset first so a null file or a negative start leaves no stale section; the file itself
		// is not kept.
		fileCache = null;
		
		if ((rafCache != null) && (minValue >= 0)) {
			fileCache = new c();
			fileCache.firstIndex = minValue;
		}
	}
	
	/**
	 * Marks (updates the length of) the section of the cached bytes (for
	 * the pre-opened section). An invalid end drops the section.
	 * 
	 * @param maxValue
	 *            the last value of the section
	 */
	public void updateFileCache(int maxValue) {
		if (fileCache != null) {
			// The end must lie after the start, otherwise the section is dropped. Example: a start
			// of 10 and an end of 25 gives getFileCacheLength 15, while an end of 10 removes the
			// section.
			if ((fileCache.firstIndex < maxValue) && (maxValue >= 0)) {
				fileCache.lastIndex = maxValue;
			} else {
				fileCache = null;
			}
		}
	}
	
	/**
	 * Gets the first position of the section.
	 * 
	 * @return first position of the section, or -1 without a section.
	 */
	public int getFileCacheStart() {
		if (fileCache == null) {
			return -1;
		} else {
			return fileCache.firstIndex;
		}
	}
	
	/**
	 * Gets the length of the section.
	 * 
	 * @return last position minus first position (for the section).
	 */
	public int getFileCacheLength() {
		if (fileCache == null) {
			return -1;
		} else {
			return (fileCache.lastIndex - fileCache.firstIndex);
		}
	}
	
	/**
	 * Drops the information about the cached section.
	 */
	public void clearCache() {
		fileCache = null;
	}
	
	public void setFrame(int boundX1, int boundY1, int boundX2,
			int boundY2, int offsetX1, int offsetY1,
			int offsetX2, int offsetY2) {
		// An existing frame is reused and all eight values are overwritten.
		if (frame == null) {
			frame = new ChartFrame();
		}
		
		frame.boundX1 = boundX1;
		frame.boundY1 = boundY1;
		frame.boundX2 = boundX2;
		frame.boundY2 = boundY2;
		
		frame.offsetX1 = offsetX1;
		frame.offsetY1 = offsetY1;
		frame.offsetX2 = offsetX2;
		frame.offsetY2 = offsetY2;
	}
	
	public boolean hasTempData() {
		return ((startOffset < endOffset) && (startOffset >= 0));
	}
	
	/**
	 * Both offsets start at the file's current pointer, so hasTempData stays false until
	 * writeTempBytes adds bytes.
	 */
	public void setTempFile(RandomAccessFile tempFile)
			throws IOException {
		this.tempFile = tempFile;
		startOffset = tempFile.getFilePointer();
		endOffset = startOffset;
	}
	
	public void resetTempOffsets() {
		startOffset = -1;
		endOffset = -1;
	}
	
	/**
	 * endOffset grows by length on each write, assuming every write lands right after the previous
	 * one; without a temp file nothing is written or counted.
	 */
	public void writeTempBytes(byte[] source, int from, int length)
			throws IOException {
		if (tempFile != null) {
			tempFile.write(source, from, length);
			
			endOffset += length;
		}
	}
	
	/**
	 * Reopens the temp file through the manager, seeks to startOffset and copies the range in
	 * chunks of up to 2000 bytes, closing the file afterwards. Example: offsets 100 to 4500 are
	 * copied as 2000, 2000 and 400 bytes. False is returned for a null stream, a negative
	 * startOffset or a file the manager cannot supply.
	 */
	public boolean copyTempDataTo(OutputStream os,
			TempFileManager2 tempFileManager) {
		boolean success = false;
		
		if ((os != null) && (startOffset >= 0)) {
			try {
				tempFile = tempFileManager.getRandomAccessFile("chartsXLSX.bin");
				
				if (tempFile == null) {
					return success;
				}
				
				tempFile.seek(startOffset);
				
				final int maxLength = 2000;
				byte[] buffer = new byte[maxLength];
				
				for (long fp = startOffset; fp < endOffset;) {
					int length;
					
					// The last chunk is cut to the bytes still left, so nothing past endOffset is
					// copied.
					if (maxLength > (endOffset - fp)) {
						length = (int) (endOffset - fp);
					} else {
						length = maxLength;
					}
					
					tempFile.read(buffer, 0, length);
					os.write(buffer, 0, length);
					fp += length;
				}
				
				tempFile.close();
				tempFile = null;
			} catch (Throwable err) {
				// ignored - success is still returned
				if (tempFile != null) {
					try {
						tempFile.close();
					} catch (IOException closeErr) {
						// nothing more can be done here
					}
					
					tempFile = null;
				}
			}
			
			success = true;
		}
		
		return success;
	}
	
	public int getSeriesInfoCount() {
		return seriesInfos.size();
	}
	
	/**
	 * Every per-index accessor below goes through this, so a bad index yields defaults: type 0,
	 * order -1, not visible, not smooth, zero values and value -1.
	 */
	protected SeriesInfo getSeriesInfo(int index) {
		SeriesInfo info;
		
		if ((index >= 0) && (index < getSeriesInfoCount())) {
			info = seriesInfos.get(index);
		} else {
			info = null;
		}
		
		return info;
	}
	
	public int getSeriesType(int index) {
		int type;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info == null) {
			type = 0;
		} else {
			type = info._type;
		}
		
		return type;
	}
	
	public int getSeriesOrder(int index) {
		int order;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info == null) {
			order = -1;
		} else {
			order = info.order;
		}
		
		return order;
	}
	
	public boolean isSeriesVisible(int index) {
		boolean visible = false;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			visible = info.isVisible();
		}
		
		return visible;
	}
	
	public boolean isSeriesSmooth(int index) {
		boolean smooth = false;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			smooth = info.isSmooth();
		}
		
		return smooth;
	}
	
	public int getSeriesValueCount(int index) {
		int valueCount = 0;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			valueCount = info.getIndexCount();
		}
		
		return valueCount;
	}
	
	public int getSeriesValueAt(int index, int index2) {
		int seriesValue;
		SeriesInfo info = getSeriesInfo(index);
		
		if (info == null) {
			seriesValue = -1;
		} else {
			seriesValue = info.getIndexAt(index2);
		}
		
		return seriesValue;
	}
	
	/**
	 * Grows seriesInfos until index is a valid position. Example: with 2 infos and index 4, three
	 * new infos are added for a total of 5; a negative index does nothing.
	 */
	public void ensureSeriesCount(int index) {
		if (index >= 0) {
			int seriesCount = getSeriesInfoCount();
			
			if (index >= seriesCount) {
				for (; seriesCount <= index; ++seriesCount) {
					SeriesInfo info = new SeriesInfo();
					
					seriesInfos.add(info);
				}
			}
		}
	}
	
	public void clearSeries() {
		seriesInfos.clear();
	}
	
	public void clearIds() {
		idEntries.clear();
	}
	
	public void setSeriesType(int index, int type) {
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			info.setType(type);
		}
	}
	
	public void setSeriesOrder(int index, int order) {
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			info.setOrder(order);
		}
	}
	
	public void setSeriesFallbackOrder(int index, int fallbackOrder) {
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			info.setFallbackOrder(fallbackOrder);
		}
	}
	
	/**
	 * The smooth flag changes only when visible is true; hiding a series keeps its previous smooth
	 * flag.
	 */
	public void setSeriesVisibility(int index, boolean visible,
			boolean smooth) {
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			info.setVisible(visible);
			
			if (visible) {
				info.setSmooth(smooth);
			}
		}
	}
	
	public void addSeriesValue(int index, int value) {
		SeriesInfo info = getSeriesInfo(index);
		
		if (info != null) {
			info.addIndex(value);
		}
	}
	
	/**
	 * Linear search that returns the first entry with the id, or null.
	 */
	protected IdEntry findIdEntry(int id) {
		int count = idEntries.size();
		IdEntry idEntry;
		
		for (int i = 0; i < count; i++) {
			idEntry = idEntries.get(i);
			
			if (idEntry != null) {
				if (idEntry._id == id) {
					return idEntry;
				}
			}
		}
		
		idEntry = null;
		
		return idEntry;
	}
	
	/**
	 * Ids already present are not added again, so each id appears once.
	 */
	public void addId(int id) {
		IdEntry idEntry = findIdEntry(id);
		
		if (idEntry == null) {
			idEntry = new IdEntry();
			idEntry._id = id;
			idEntries.add(idEntry);
		}
	}
	
	public int getIdCount() {
		return idEntries.size();
	}
	
	/**
	 * Returns -1 for an out-of-range position.
	 */
	public int getIdAt(int index) {
		int id = -1;
		
		if ((index >= 0) && (index < idEntries.size())) {
			IdEntry idEntry = idEntries.get(index);
			
			id = idEntry._id;
		}
		
		return id;
	}
	
	public int indexOfId(int id) {
		int index = 0; // default value for "not found"
		
		if (id != -1) {
			int count = idEntries.size();
			
			for (int i = 0; i < count; i++) {
				IdEntry idEntry = idEntries.get(i);
				
				if (idEntry != null) {
					if (idEntry._id == id) {
						index = i;
						
						break;
					}
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Every order must name a registered id; if it does not, the fallback order is used when it is
	 * registered, and otherwise the order becomes -1. Example: with ids 5 and 7, order 9 and
	 * fallback 7 resolves to 7, while order 9 and fallback 3 becomes -1.
	 */
	public void resolveSeriesOrders() {
		int count = seriesInfos.size();
		
		for (int i = 0; i < count; i++) {
			SeriesInfo info = seriesInfos.get(i);
			
			if (info != null) {
				if (findIdEntry(info.order) == null) {
					if (findIdEntry(info.fallbackOrder) != null) {
						info.order = info.fallbackOrder;
					} else {
						info.order = -1;
					}
				}
			}
		}
	}
	
	/**
	 * Searches only when there are at least two infos and returns the first one whose list holds
	 * the value; in every other case it returns 0.
	 */
	public int findSeriesIndex(int value) {
		int index = 0; // default value for "not found"
		int count = seriesInfos.size();
		
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				SeriesInfo info = seriesInfos.get(i);
				
				if (info != null) {
					if (info.containsIndex(value)) {
						index = i;
						
						break;
					}
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Counts only type 3 infos whose order is negative.
	 */
	public int countUnorderedSeries() {
		int unorderedSeries = 0;
		int count = seriesInfos.size();
		
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				SeriesInfo info = seriesInfos.get(i);
				
				if (info != null) {
					if ((info.order < 0) && (info._type == 3)) {
						unorderedSeries++;
					}
				}
			}
		}
		
		return unorderedSeries;
	}
	
	public boolean hasTypeThreeSeries() {
		boolean found = false;
		int count = seriesInfos.size();
		
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				SeriesInfo info = seriesInfos.get(i);
				
				if (info != null) {
					if (info._type == 3) {
						found = true;
						
						break;
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Matches on either the order or the fallback order, and only for type 3 infos.
	 */
	public boolean hasSeriesWithOrder(int value) {
		boolean found = false;
		
		int count = seriesInfos.size();
		
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				SeriesInfo info = seriesInfos.get(i);
				
				if (info != null) {
					if ((info.order == value) || (info.fallbackOrder == value)) {
						if (info._type == 3) {
							found = true;
							
							break;
						}
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * order is a position in idEntries, turned into an id by getIdAt. The result is false when no
	 * infos exist, when any info already uses that id as its order, or when order is 0 and any
	 * info has a negative order. Example: ids 5 and 7 with order 1 give id 7, and infos with
	 * orders 5 and -1 then make it available.
	 */
	public boolean isOrderAvailable(int order) {
		boolean isAvailable = false;
		
		int orderIndex = getIdAt(order);
		
		int count = seriesInfos.size();
		
		if (count <= 0) {
			isAvailable = false;
		} else {
			for (int i = 0; i < count; i++) {
				SeriesInfo info = seriesInfos.get(i);
				
				if (info != null) {
					if (-1 != orderIndex) {
						if (info.order == orderIndex) {
							return false;
						}
					}
					
					if (order == 0) {
						if (info.order < 0) {
							return false;
						}
					}
				}
			}
			
			isAvailable = true;
		}
		
		return isAvailable;
	}
	
	public ShapeController getShapesManager() {
		return _shapesManager;
	}
	
	public void setShapesManager(ShapeController shapesManager) {
		_shapesManager = shapesManager;
	}
	
	public boolean isLabelsShown() {
		return labelsShown;
	}
	
	public void setLabelsShown(boolean labelsShown) {
		this.labelsShown = labelsShown;
	}
	
	/**
	 * Per-series data: a type, visibility and smooth flags, an order with a fallback, and a list
	 * of distinct ints.
	 */
	private static class SeriesInfo {
		private ArrayList<Integer> indexList = new ArrayList<Integer>();
		public int _type = 0;
		public boolean visibleFlag = false;
		public boolean smoothFlag = false;
		public int order = -1;
		public int fallbackOrder = -1;
		
		public SeriesInfo() {
		}
		
		/**
		 * The index list is filled element by element into this instance's own list, so later
		 * changes to either list do not affect the other.
		 */
		public SeriesInfo(SeriesInfo source) {
			_type = source._type;
			visibleFlag = source.visibleFlag;
			smoothFlag = source.smoothFlag;
			order = source.order;
			fallbackOrder = source.fallbackOrder;
			
			int count = source.indexList.size();
			
			for (int i = 0; i < count; i++) {
				indexList.add(source.indexList.get(i));
			}
		}
		
		public void setType(int value) {
			_type = value;
		}
		
		public void setOrder(int value) {
			order = value;
		}
		
		public void setFallbackOrder(int value) {
			fallbackOrder = value;
		}
		
		public void setVisible(boolean flag) {
			visibleFlag = flag;
		}
		
		public void setSmooth(boolean flag) {
			smoothFlag = flag;
		}
		
		/**
		 * Duplicate values are not added; re-setting a matching slot to the same value leaves the
		 * list unchanged. Example: the list 3, 8 stays the same after adding 8 and becomes 3, 8, 4
		 * after adding 4.
		 */
		public void addIndex(int value) {
			int count = indexList.size();
			
			for (int i = 0; i < count; i++) {
				int existingValue = indexList.get(i).intValue();
				
				if (existingValue == value) {
					indexList.set(i, value);
					
					return;
				}
			}
			
			indexList.add(value);
		}
		
		public int getIndexCount() {
			return indexList.size();
		}
		
		public int getIndexAt(int index) {
			return indexList.get(index).intValue();
		}
		
		public boolean isVisible() {
			return visibleFlag;
		}
		
		public boolean isSmooth() {
			return smoothFlag;
		}
		
		public boolean containsIndex(int value) {
			int count = indexList.size();
			
			for (int i = 0; i < count; i++) {
				int existingValue = indexList.get(i).intValue();
				
				if (existingValue == value) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Wrapper for one registered id; the copy constructor copies only the id.
	 */
	private static class IdEntry {
		protected int _id = 0;
		
		protected IdEntry() {
		}
		
		protected IdEntry(IdEntry source) {
			_id = source._id;
		}
	}
}
