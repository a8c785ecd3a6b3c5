/*
 * Turns one chart model into a stream of Apache POI HSSF chart records written to an output
 * stream, and returns how many bytes it wrote. The static writeChart builds a writer and calls
 * writeChartContent. That method either copies the chart's stored record stream from a temp file,
 * swapping in freshly written drawing records, or rebuilds the chart from the model: header, chart
 * body, dimensions, then the cell values of each series. Almost every write method serializes one
 * record into the shared buffer at offset 0, writes it at once and adds its length to
 * bytesWritten. Nested blocks are opened by writeBegin and closed by writeEnd, so those calls must
 * stay paired. The fields seriesIndex, pointIndex and maxPointCount carry state from earlier steps
 * to later ones, so the order of calls matters.
 */
package com.fenlerel.office.excel.chart2;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.escher.DrawingWriter;
import com.fenlerel.olewriter.ByteUtil;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.AIRecord;
import org.apache.poi.hssf.record.AreaFormatRecord;
import org.apache.poi.hssf.record.AxisLineFormatRecord;
import org.apache.poi.hssf.record.AxisOptionsRecord;
import org.apache.poi.hssf.record.AxisParentRecord;
import org.apache.poi.hssf.record.AxisRecord;
import org.apache.poi.hssf.record.AxisUsedRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BarRecord;
import org.apache.poi.hssf.record.BeginRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BottomMarginRecord;
import org.apache.poi.hssf.record.ChartFormatRecord;
import org.apache.poi.hssf.record.ChartRecord;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.DatRecord;
import org.apache.poi.hssf.record.DataFormatRecord;
import org.apache.poi.hssf.record.DefaultDataLabelTextPropertiesRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.EndRecord;
import org.apache.poi.hssf.record.EndSubRecord;
import org.apache.poi.hssf.record.FontIndexRecord;
import org.apache.poi.hssf.record.FooterRecord;
import org.apache.poi.hssf.record.FrameRecord;
import org.apache.poi.hssf.record.HCenterRecord;
import org.apache.poi.hssf.record.HeaderRecord;
import org.apache.poi.hssf.record.LeftMarginRecord;
import org.apache.poi.hssf.record.LegendRecord;
import org.apache.poi.hssf.record.LineFormatRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.PlotGrowthRecord;
import org.apache.poi.hssf.record.ProtectRecord;
import org.apache.poi.hssf.record.RightMarginRecord;
import org.apache.poi.hssf.record.SCLRecord;
import org.apache.poi.hssf.record.SeriesLineFormatRecord;
import org.apache.poi.hssf.record.SeriesListRecord;
import org.apache.poi.hssf.record.SeriesRecord;
import org.apache.poi.hssf.record.SeriesTextRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.record.TickRecord;
import org.apache.poi.hssf.record.TopMarginRecord;
import org.apache.poi.hssf.record.UnitsRecord;
import org.apache.poi.hssf.record.VCenterRecord;
import org.apache.poi.hssf.record.ValueRangeRecord;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;
import org.apache.poi.util.LittleEndian;

/**
 * Single-use writer: a private constructor and one static entry point, so each chart gets a fresh
 * instance with its byte count starting at zero.
 */
public class ChartWriter
{
	private h _chart = null;
	private OutputStream output = null;
	/**
	 * Scratch buffer shared by every record. Each record is built at offset 0 and written before
	 * the next one, so its length must hold the largest record, and writeStoredChart also copies
	 * record bodies in chunks of this length.
	 */
	private byte[] buffer = null;
	/**
	 * Running total of bytes sent to output. writeChart returns it, and writeStoredChart adds its
	 * copied bytes only after its loop finishes.
	 */
	private int bytesWritten = 0;
	/**
	 * When true, writeBOF and writeEOF skip their records for the last chart, and
	 * writeChartContent writes the object record only when drawing data exists.
	 */
	private boolean embedded = false;
	private an _workbook = null;
	private int _chartIndex = 0;
	private int chartCount = 0;
	/**
	 * Largest point count among the series, set by writeDimensions and read by writeSeriesCells
	 * and writeSeriesValues to pad shorter series with blank cells.
	 */
	private int maxPointCount = 0;
	/**
	 * Fallback fill colors used by getPointColor when a series supplies no colors of its own.
	 * Indexes wrap, and every full pass over the six entries adds one more shade step.
	 */
	protected int[] palette = {
		-12555876, -6405826, -8414648,
		-9875067, -12808797, -3376328
	};

	/**
	 * Set by writeSeriesGroups to the ET(c) value of the current group, or -1. writeSeriesFormats
	 * compares it with each entry's EM(c) to decide which entries belong to the group.
	 */
	protected int  seriesIndex	= -1;
	/**
	 * Set by writeSeriesGroups to the current group counter. writeSeriesFormats writes the plot
	 * area only while this is 0, that is, in the first group only.
	 */
	protected int  pointIndex	= -1;
	private TempFileManager tempFiles;


	/**
	 * Stores its arguments only. No records are written until writeChartContent runs.
	 */
	private ChartWriter(int chartIndex, int chartCount, an workbook, h chart, OutputStream output, byte[] buffer, boolean embedded, TempFileManager tempFiles)
	{
		this._chart = chart;
		this.output = output;
		this.embedded = embedded;
		this.buffer = buffer;
		this._workbook = workbook;
		this._chartIndex = chartIndex;
		this.chartCount = chartCount;
        this.tempFiles = tempFiles;
	}


	/**
	 * Hand-built record: a two-short header, then the body. The second short, 0x0022 = 34, is the
	 * body length, and 4 + 34 = 38 bytes are written, the same sid/size layout that
	 * writeStoredChart copies.
	 */
	private void writeWindowSettings() throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x00a1);
		ByteUtil.putShort(this.buffer, 2, (short) 0x0022);
		ByteUtil.putShort(this.buffer, 4, (short) 0);
		ByteUtil.putShort(this.buffer, 6, (short) 100);
		ByteUtil.putShort(this.buffer, 8, (short) 1);
		ByteUtil.putShort(this.buffer, 10, (short) 1);
		ByteUtil.putShort(this.buffer, 12, (short) 1);
		ByteUtil.putShort(this.buffer, 14, (short) 4);
		ByteUtil.putShort(this.buffer, 16, (short) 0);
		ByteUtil.putShort(this.buffer, 18, (short) 1160);
		ByteUtil.putInt(this.buffer, 20, 0);
		ByteUtil.putInt(this.buffer, 24, 0x3FE00000);
		ByteUtil.putInt(this.buffer, 28, 0);
		ByteUtil.putInt(this.buffer, 32, 0x3FE00000);
		ByteUtil.putShort(this.buffer, 36, (short) 1);
		this.output.write(this.buffer, 0, 38);
		this.bytesWritten += 38;
	}

	/**
	 * The axis count defaults to 1. When bji() is 7 it becomes bjB(), plus bjD() when bjD() > 0
	 * and bjA() exceeds it. Example: bjB()=2, bjD()=1, bjA()=3 gives 3. The extra term uses the
	 * same test that makes writeSeriesGroups emit its extra trend-line groups.
	 */
	private void writeAxisUsed() throws IOException
	{
		AxisUsedRecord aur = new AxisUsedRecord();
		short axisCount = 1;
		
		if(this._chart.bji() == 7)
		{
			axisCount = (short) this._chart.bjB();
			int l = this._chart.bjD();
			if(l > 0 && this._chart.bjA() > l)
			{
				axisCount += (short) l;
			}
		}
		aur.setNumAxis(axisCount);

		int serialized = aur.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeDataTable() throws IOException
	{
		DatRecord dat = new DatRecord();
		dat.fW(true);
		int serialized = dat.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * Called only when bji() is 7 and bjE() is false. In that case the plot area block is written
	 * here, after all groups, instead of inside the first group by writeSeriesFormats.
	 */
	private void writeWalls() throws IOException
	{		
		writeDataTable();

		writeBegin();
		writePlotArea();
		writeEnd();
	}

	/**
	 * Both fields are reset here before any group is written, because writeSeriesFormats reads
	 * them for every group.
	 */
	private void writeSeriesGroups() throws IOException
	{
		short styleFlags = this._chart.bji();
		
		this.seriesIndex = -1;
		this.pointIndex = 0;
		
		// Any value other than 7 gives exactly one group, and the value 3 leaves out the axes and
		// axis titles.
		if(styleFlags != 0x0007)
		{			
			writeAxisParent(true);
			
			writeBegin();
			
			writeAxisLayout(true);

			if(this._chart.bji() != 3)
			{
				writeCategoryAxis();
				writeValueAxis();
				writeCategoryTitle(true);
				writeValueTitle(true);
			}
			writeSeriesFormats(0, false);			
			writeEnd();
		}
		else
		{
			// For value 7, one group is written for each axis index c below bjB() whose EX(c) is
			// false. The first group gets the nonzero layout and axis parent type 0, the rest get
			// type 1.
			int axisCount = this._chart.bjB();
			int l = this._chart.bjD();
			// haveUnlinked is true only when bjD() > 0 and bjA() > bjD(). Otherwise l is forced to
			// 0, so the trend-line loop below does nothing.
			boolean haveUnlinked = false;
			if(l > 0 && this._chart.bjA() > l)
			{
				haveUnlinked = true;
			}
			else
			{
				l = 0;
			}

			for(int c = 0; c < axisCount; c++)
			{					
				this.pointIndex = c;
				if(!this._chart.EX(c))
				{
					if(c == 0)
					{
						writeAxisParent(true);
					}
					else
					{
						writeAxisParent(false);
					}
					
					writeBegin();
					
					if(c == 0)
					{
						writeAxisLayout(true);
					}
					else
					{
						writeAxisLayout(false);
					}

					// ET(c) links this group to the entries whose EM value matches it. Axis
					// records are left out when EW of that value is true.
					this.seriesIndex = this._chart.ET(c);
					if(!this._chart.EW(this.seriesIndex))
					{
						writeCategoryAxis();
						writeValueAxis();
					}

					writeSeriesFormats(c, haveUnlinked);
					writeEnd();
				}
			}

			// One extra group per trend-line slot. seriesIndex is set to -1 so writeSeriesFormats
			// matching cannot apply, and writeTrendLine(c) picks the c-th unattached entry of type
			// 3. These are the same entries writeSeriesFormats excluded while haveUnlinked was
			// true.
			for(int c = 0; c < l; c++)
			{
				this.pointIndex = (c + axisCount);
				writeAxisParent(false);
				
				writeBegin();
				
				writeAxisLayout(false);
				
				this.seriesIndex = -1;
				writeTrendLine(c);

				writeEnd();
			}				
		}
	}

	/**
	 * When bjr() is true, the chart model writes its own records and reports their length.
	 * Otherwise a fixed default is written: a 4-byte header with body length 8, 12 bytes in total.
	 */
	private void writeDefaultFormat() throws IOException
	{
		if(this._chart.bjr())
		{
			this.bytesWritten += this._chart.a(this.output, this.buffer);
		}
		else
		{
			ByteUtil.putShort(this.buffer, 0, (short) 0x1020);
			ByteUtil.putShort(this.buffer, 2, (short) 8);
			ByteUtil.putShort(this.buffer, 4, (short) 1);
			ByteUtil.putShort(this.buffer, 6, (short) 1);
			ByteUtil.putShort(this.buffer, 8, (short) 1);
			ByteUtil.putShort(this.buffer, 10, (short) 1);
			this.output.write(this.buffer, 0, 12);
			this.bytesWritten += 12;
		}
	}


	/**
	 * Same pattern as writeDefaultFormat: stored records from b(...) when bjs() is true, otherwise
	 * a freshly built ValueRangeRecord with five flags set.
	 */
	private void writeValueRange() throws IOException
	{
		if(this._chart.bjs())
		{
			this.bytesWritten += this._chart.b(this.output, this.buffer);
		}
		else
		{
			ValueRangeRecord vrr = new ValueRangeRecord();
			vrr.gM(true);
			vrr.gK(true);
			vrr.gJ(true);
			vrr.gI(true);
			vrr.gL(true);
			int serialized = vrr.serialize(0, this.buffer);
			this.output.write(this.buffer, 0, serialized);
			this.bytesWritten += serialized;
		}
	}

	/**
	 * Line formats are written in pairs: an axis-line kind, then its color. Kind 3 and the final
	 * area use bjb(), darkened for the line, while kind 0 uses bjd() as is.
	 */
	private void writeCategoryAxisFormats() throws IOException
	{
		writeAxisLineFormat((short) 0);
		writeSeriesLineFormat(this._chart.bjd());
		writeAxisLineFormat((short) 3);
		writeSeriesLineFormat(darken(this._chart.bjb()));
		writeAreaFormat(this._chart.bjb(), -1);
	}

	/**
	 * Same as the category axis, plus a kind 1 line colored with bjd().
	 */
	private void writeValueAxisFormats() throws IOException
	{
		writeAxisLineFormat((short) 0);
		writeSeriesLineFormat(this._chart.bjd());
		writeAxisLineFormat((short) 1);
		writeSeriesLineFormat(this._chart.bjd());
		writeAxisLineFormat((short) 3);
		writeSeriesLineFormat(darken(this._chart.bjb()));
		writeAreaFormat(this._chart.bjb(), -1);
	}

	private void writeCategoryAxis() throws IOException
	{
		writeAxis((short) 0);
		writeBegin();
		writeDefaultFormat();
		writeAxisOptions();
		writeTick();
		writeFontIndex();
		writeCategoryAxisFormats();
		writeEnd();
	}

	private void writeValueAxis() throws IOException
	{
		writeAxis((short) 1);
		writeBegin();
		writeValueRange();
		writeTick();
		writeFontIndex();
		writeValueAxisFormats();
		writeEnd();
	}

	/**
	 * Written only when bji() is not 3, and writeSeriesKind calls it only when bjh() is true. The
	 * body length is 14, giving 4 + 14 = 18 bytes written.
	 */
	private void writeDataLabelSetsFlag() throws IOException
	{
		if(this._chart.bji() != 3)
		{
			ByteUtil.putShort(this.buffer, 0, (short) 0x103a);
			ByteUtil.putShort(this.buffer, 2, (short) 14);
			ByteUtil.putShort(this.buffer, 4, (short) 20);
			ByteUtil.putShort(this.buffer, 6, (short) 15);
			ByteUtil.putShort(this.buffer, 8, (short) 30);
			ByteUtil.putShort(this.buffer, 10, (short) 52);
			ByteUtil.putShort(this.buffer, 12, (short) 100);
			ByteUtil.putShort(this.buffer, 14, (short) 150);
			ByteUtil.putShort(this.buffer, 16, (short) 18);
			this.output.write(this.buffer, 0, 18);
			this.bytesWritten += 18;
		}
	}

	private void writeLegend() throws IOException
	{
		LegendRecord lr = new LegendRecord();
		lr.gi(true);
		lr.gm(true);
		lr.gn(true);
		lr.go(true);
		lr.gp(true);
		lr.M((byte) 1);
		lr.L((byte) 7);
		lr.CW(3090);
		lr.CX(1000);
		lr.CY(900);
		lr.CZ(2000);
		int serialized = lr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * The legend record is followed by a block holding the layout, axis title and a frame. The
	 * frame's own nested block holds a bjd() line and a bjc() fill.
	 */
	private void writePlotArea() throws IOException
	{
		writeLegend();
		writeBegin();
		writeLayout((short) 5, (short) 3700, (short) 2000, (short) 80, (short) 25);
		writeAxisTitle();
		writeFrame();
		writeBegin();
		writeSeriesLineFormat(this._chart.bjd());
		writeAreaFormat(this._chart.bjc(), -1);
		writeEnd();
		writeEnd();
	}

	/**
	 * The text color is stored twice: byte-swapped by swapRgb, and as separate byte components
	 * passed to the workbook's bmt().b(...), with the bcU() result kept alongside.
	 */
	private void writeAxisText() throws IOException
	{
		TextRecord tr = new TextRecord();
		int textColor = this._chart.bjg();
		tr.Dr(swapRgb(textColor));
		tr.W((byte) 1);
		tr.X((byte) 2);
		tr.setX(0);
		tr.setY(0);
		tr.setWidth(0);
		tr.setHeight(0);
		tr.bu((short) 0);
		tr.cP((short) 0);
		tr.gC(false);
		tr.gD(true);
		tr.cQ(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8), (byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * Differs from writeAxisText only in the flag values, with gD false and gE, gF and gG set. It
	 * is shared by the data label groups and the data label series blocks.
	 */
	private void writeDataLabelText() throws IOException
	{
		TextRecord tr = new TextRecord();
		int textColor = this._chart.bjg();
		tr.Dr(swapRgb(textColor));
		tr.W((byte) 2);
		tr.X((byte) 2);
		tr.setX(0);
		tr.setY(0);
		tr.setWidth(0);
		tr.setHeight(0);
		tr.bu((short) 0);
		tr.cP((short) 0);
		tr.gC(false);
		tr.gD(false);
		tr.gE(true);
		tr.gF(true);
		tr.gG(true);
		tr.cQ(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8), (byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * Body length 2 with a zero value, 6 bytes in total. It closes each data-format block when
	 * bji() is 3.
	 */
	private void writeFormatsPending() throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x100b);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
		ByteUtil.putShort(this.buffer, 4, (short) 0);
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	private void writeAxisTitle() throws IOException
	{
		writeAxisText();
		writeBegin();
		writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		writeFontIndex();
		writeAttachedLabel((byte) 0, (byte) 1, null);
		writeEnd();
	}

	/**
	 * When bji() is 3 and more than one series exists, only the first series is counted. Otherwise
	 * all bjm() series are counted, and null entries are skipped. The largest bjY() is stored in
	 * maxPointCount, so this must run before writeSeriesCells. Example: series with 4 and 6 points
	 * give 6, and the 4-point series later gets blanks at positions 4 and 5.
	 */
	private void writeDimensions() throws IOException
	{
		DimensionsRecord dr = new DimensionsRecord();
		int groupCount = this._chart.bjm();
		int count = 1;
		if(this._chart.bji() != 3 || groupCount <= 1)
		{
			count = groupCount;
		}
		int maxCount = 0;
		for(int c = 0; c < count; c++)
		{
			j series = this._chart.EG(c);
			if(series != null)
			{
				int n = series.bjY();
				if(n > maxCount)
				{
					maxCount = n;
				}
			}
		}
		dr.CE(0);
		dr.CF(maxCount);
		dr.bj((short) 0);
		dr.bk((short) count);
		this.maxPointCount = maxCount;
		int serialized = dr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeTick() throws IOException
	{
		TickRecord tr = new TickRecord();
		tr.Y((byte) 2);
		tr.Z((byte) 2);
		tr.aa((byte) 1);
		tr.ab((byte) 1);
		int textColor = this._chart.bjg();
		tr.Ds(swapRgb(textColor));
		tr.cS(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8), (byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeFrame() throws IOException
	{
		FrameRecord fr = new FrameRecord();
		fr.gi(true);
		int serialized = fr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeDataLabelGroup() throws IOException
	{
		writeDataLabelText();
		writeBegin();
		writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		writeFontIndex();
		writeAttachedLabel((byte) 0, (byte) 1, null);
		writeEnd();
	}

	private void writeDataLabels() throws IOException
	{
		writeDefaultLabelText((short) 2);
		writeDataLabelGroup();
		writeDefaultLabelText((short) 3);
		writeDataLabelGroup();
	}

	/**
	 * Fixed record: body length 2 with value 3, 6 bytes in total.
	 */
	private void writeCalcCount() throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x0033);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
		ByteUtil.putShort(this.buffer, 4, (short) 3);
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	private void writeAxisOptions() throws IOException
	{
		AxisOptionsRecord aor = new AxisOptionsRecord();
		aor.aD((short) 0);
		aor.aE((short) 0);
		aor.aF((short) 1);
		aor.aG((short) 0);
		aor.aH((short) 1);
		aor.fK(true);
		aor.fL(true);
		aor.fM(true);
		aor.fH(true);
		aor.fG(true);
		aor.fF(true);
		aor.fI(true);
		aor.fJ(false);
		int serialized = aor.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeUnits() throws IOException
	{
		int serialized = (new UnitsRecord()).serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * Body length 2 with two zero bytes. Written inside data-format blocks only when bjh() is
	 * true.
	 */
	private void writeDataFormatFlags() throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x105f);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
		this.buffer[4] = 0;
		this.buffer[5] = 0;
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	// adds amount to each RGB component, wrapping within a byte
	private int shadeColor(int color, int amount)
	{
		// The first partial result is ORed with 0xff00 before two 8-bit shifts, so the alpha byte
		// always comes out as 0xFF. Example: 0x102030 with amount 1 gives 0xFF112131, and a
		// component of 0xFF with amount 1 wraps to 0x00.
		return ((((0xff0000 & color) >> 16) + amount & 0xff | 0xff00) << 8 | ((color & 0xff00) >> 8) + amount & 0xff) << 8
				| (color & 0xff) + amount & 0xff;
	}
	
	
	/**
	 * A negative index always takes palette[0]. Otherwise the index wraps over the series' own
	 * bjJ() colors, or over the palette when there are none, and each full wrap adds one shade
	 * step. Example with the 6-entry palette: point 8 gives palette[2] shaded by 1. With 4 series
	 * colors, point 5 gives hS(1) shaded by 1.
	 */
	private int getPointColor(int pointIndex, j series)
	{
		int color;
		if(pointIndex < 0)
		{
			color = this.palette[0];
		}
		else
		{
			int colorCount = series.bjJ();
			if(colorCount <= 0)
			{
				int length = this.palette.length;
				int index = pointIndex % length;
				int shade = pointIndex / length;
				color = this.palette[index];
				if(shade != 0)
				{
					color = shadeColor(color, shade);
				}
			}
			else
			{
				int index = pointIndex % colorCount;
				int shade = pointIndex / colorCount;
				color = series.hS(index);
				if(shade != 0)
				{
					color = shadeColor(color, shade);
				}
			}
		}
		return color;
	}

	/**
	 * Entry point. Charts of one sequence are told their position through chartIndex and
	 * chartCount, which decide whether an embedded chart gets its opening and closing records. The
	 * return value is only the bytes this call wrote.
	 */
	public static int writeChart(m sheet,
			int chartIndex, int chartCount, an workbook,
			h chart, OutputStream output, byte[] buffer,
			boolean embedded, TempFileManager tempFiles, DrawingWriter drawingWriter,
			ShapeSelector shapes, int offset, boolean avoidTextShape) throws IOException
	{
		ChartWriter chartWriter = new ChartWriter(chartIndex,
				chartCount, workbook, chart, output, buffer, embedded, tempFiles);

		
		chartWriter.writeChartContent(drawingWriter, sheet, shapes, offset, avoidTextShape);

		return chartWriter.bytesWritten;
	}

	

	/**
	 * A null cellRange always writes an empty reference, and the options argument is overridden: 0
	 * for label type 2, 1 for any other type. With a range, the first byte is a tag followed by
	 * little-endian shorts. That gives 5 bytes for a DY() range, or 9 for any other range, plus 2
	 * more when findFormatIndex finds an external sheet index.
	 */
	private void writeAttachedLabel(byte labelType, byte options,
			b cellRange) throws IOException {
		int dataLength = 5;
		byte[] data = null;

		if (cellRange != null) {

			// A result of -1 means no external index was found, so the shorter local form without
			// that leading short is used.
			int extSheetIndex = findFormatIndex(cellRange.bmU());

			if (cellRange.DY()) {

				if (extSheetIndex == -1) {
					data = new byte[5];
					data[0] = 0x24;
					ByteUtil.putShort(data, 1, (short) cellRange.aXz());
					ByteUtil.putShort(data, 3, (short) cellRange
							.aWD());
				} else {
					data = new byte[7];
					data[0] = 0x3A;
					ByteUtil.putShort(data, 1, (short) extSheetIndex);
					ByteUtil.putShort(data, 3, (short) cellRange.aXz());
					ByteUtil.putShort(data, 5, (short) cellRange
							.aWD());
					dataLength = 7;
				}
			} else {

				if (extSheetIndex == -1) {
					data = new byte[9];
					data[0] = 0x25;
					ByteUtil.putShort(data, 1, (short) cellRange.aXz());
					ByteUtil.putShort(data, 3, (short) cellRange.aXA());
					ByteUtil.putShort(data, 5, (short) cellRange
							.aWD());
					ByteUtil.putShort(data, 7, (short) cellRange
							.aWE());
					dataLength = 9;
				} else {
					data = new byte[11];
					data[0] = 0x3B;
					ByteUtil.putShort(data, 1, (short) extSheetIndex);
					ByteUtil.putShort(data, 3, (short) cellRange.aXz());
					ByteUtil.putShort(data, 5, (short) cellRange.aXA());
					ByteUtil.putShort(data, 7, (short) cellRange
							.aWD());
					ByteUtil.putShort(data, 9, (short) cellRange
							.aWE());
					dataLength = 11;
				}
			}
		} else {
			if (labelType == 2) {
				dataLength = 0;
				options = 0;
			} else {
				dataLength = 0;
				options = 1;
			}
		}
		AIRecord ai = new AIRecord(labelType, options, dataLength, data);
		int serialized = ai.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	
	/**
	 * Writes one numeric value in the series' cell area. Callers pass the series index as r and
	 * the point position as c.
	 */
	private void writeNumberCell(int r, int c, double val) throws IOException
	{
        NumberRecord nr = new NumberRecord();
        nr.aA((short) r);
        nr.hR(c);
        nr.setValue(val);
        nr.aQ((short) 0);
        int serialized = nr.serialize(0, this.buffer);
        this.output.write(this.buffer, 0, serialized);
        this.bytesWritten += serialized;
	}
	
	private void writeChartContent(DrawingWriter drawingWriter,
			m sheet, ShapeSelector shapes,
			int offset, boolean avoidTextShape) throws IOException {
		ImageCache iw = this._workbook.bmE();

		// In the non-embedded case, the drawing and object record are written
		// unconditionally. In the embedded case they depend on drawing data being present. In both
		// cases, a successful stored copy ends the chart here. Otherwise the header is written and
		// the chart is rebuilt from the model below.
		if (!this.embedded) {

			MSODrawingRecord allMsoRecords = this._chart.bjt();

			if ((drawingWriter != null) && (allMsoRecords != null)) {
				ArrayList<DrawingObject> shps = allMsoRecords.baA();
				this.bytesWritten += drawingWriter.writeDrawing(this.output, iw,
						shapes, shps, (short) offset, avoidTextShape);
			}

			writeObjects();

			// A stored copy is tried only when biR() is true. If it succeeds, nothing else is
			// written for this chart.
			boolean cachedOnly = false;
			if (this._chart.biR()) {
				cachedOnly = writeStoredChart(sheet);
			}

			if (cachedOnly) {
				return;
			}

		} else {
			MSODrawingRecord allMsoRecords = this._chart.bjt();
			if ((drawingWriter != null) && (allMsoRecords != null)) {
				ArrayList<DrawingObject> shps = allMsoRecords.baA();
				this.bytesWritten += drawingWriter.writeDrawing(this.output, iw,
						shapes, shps, (short) offset, avoidTextShape);

				// In the embedded case the object record goes with the drawing and is left out
				// when there is no drawing.
				writeObjects();
			}

			boolean cachedOnly = false;
			if (this._chart.biR()) {
				cachedOnly = writeStoredChart(sheet);
			}

			if (cachedOnly) {
				return;
			}
		}

		// Rebuild path. writeDimensions must come before the cell loops, because it sets
		// maxPointCount, which they use for padding.
		writeBOF();
		writePageSetup();

		writeChartBody(sheet);
		writeDimensions();
		writeAxisIndex((short) 2);
		writeAxisIndex((short) 1);

		// As in writeDimensions, value 3 uses only the first series, so the cell rows line up with
		// the counted dimensions.
		if (this._chart.bji() == 3) {
			if (this._chart.bjm() > 0) {
				writeSeriesCells(this._chart.EG(0), 0);
			}
		} else {
			for (int c = 0; c < this._chart.bjm(); ++c) {
				writeSeriesCells(this._chart.EG(c), c);
			}
		}

		writeAxisIndex((short) 3);

		writeEOF();
	}

	/**
	 * When the chart has an AN() shape selector, a drawing of its drawing objects and then its
	 * cell shapes, with nulls skipped, is written first at offset bmF(), followed by a units
	 * record. The rest is one begin/end block holding the frame, the series, the formats, the axis
	 * groups, the optional walls and the title.
	 */
	private void writeChartBody(m sheet)
			throws IOException {
		ShapeSelector shapes = this._chart.AN();
		int offset = this._workbook.bmF();

		if (shapes != null) {
			DrawingWriter drawingWriter = new DrawingWriter();
			drawingWriter.addShapeAnchor(shapes, sheet);

			// bmG() is called once here, just before the shape list is gathered. writeStoredChart
			// also calls it once on its first replaced drawing.
			this._workbook.bmG();
			ArrayList<DrawingObject> shps = new ArrayList<DrawingObject>();
			int l = shapes.getDrawingObjectCount();
			for (int c = 0; c < l; ++c) {
				DrawingObject shp = shapes.getDrawingObject(c);
				if (null != shp) {
					shps.add(shp);
				}
			}
			
			l = shapes.getShapeCount();
			for (int c = 0; c < l; ++c) {
				CellShape cshp = shapes.getShape(c);
				if (null != cshp) {
					shps.add(cshp);
				}
			}
			ImageCache iw = this._workbook.bmE();
			this.bytesWritten += drawingWriter.writeDrawing(this.output, iw,
					shapes, shps, (short) offset, true);
			writeUnits();
		}

		writeChartRecord();

		writeBegin();

		writeSCL();
		writePlotGrowth();
		writeChartFrame();

		if (this._chart.bji() == 3) {
			if (this._chart.bjm() > 0) {
				writeSeriesData(this._chart.EG(0), 0);
			}
		} else {
			for (int c = 0; c < this._chart.bjm(); c++) {
				writeSeriesData(this._chart.EG(c), c);
			}
		}

		writePlotAreaFormat();

		writeDataLabels();

		writeAxisUsed();

		writeSeriesGroups();

		// The walls are written only when bjE() is false. When it is true, writeSeriesFormats
		// already placed the plot area in the first group.
		if ((this._chart.bji() == 7)
				&& (!this._chart.bjE())) {
			writeWalls();
		}

		writeTitle();

		writeEnd();
	}

	/**
	 * Four attached labels are written, in types 0 to 3. The title label gets options 1 and a text
	 * record when axF() is non-null, or options 2 without text. Types 1 and 2 use the series'
	 * j(...) and l(...) ranges. Type 3 has no range, so writeAttachedLabel forces its options to
	 * 1.
	 */
	private void writeSeriesData(j series, int seriesIndex)
			throws IOException {
		writeSeriesHeader(series);

		writeBegin();

		String title = series.axF();
		if (title != null) {
			writeAttachedLabel((byte) 0, (byte) 1, series
					.k(this._workbook));

			writeText(title);
		} else {
			writeAttachedLabel((byte) 0, (byte) 2, series
					.k(this._workbook));
		}
		
		writeAttachedLabel((byte) 1, (byte) 2, series
				.j(this._workbook));

		
		writeAttachedLabel((byte) 2, (byte) 2, series
				.l(this._workbook));
	
		writeAttachedLabel((byte) 3, (byte) 1, null);

		
		writeSeriesPoints(series);
		
		writeSeriesIndex(seriesIndex);

		writeEnd();
	}

	/**
	 * The body length 0x0014 = 20 gives 24 bytes in total. The five arguments fill alternate
	 * shorts, with 2 or 0 in between.
	 */
	private void writeLayout(short l1, short l2, short l3, short l4, short l5)
			throws IOException {
		ByteUtil.putShort(this.buffer, 0, (short) 0x104f);
		ByteUtil.putShort(this.buffer, 2, (short) 0x0014);
		ByteUtil.putShort(this.buffer, 4, l1);
		ByteUtil.putShort(this.buffer, 6, (short) 2);
		ByteUtil.putShort(this.buffer, 8, l2);
		ByteUtil.putShort(this.buffer, 10, (short) 0);
		ByteUtil.putShort(this.buffer, 12, l3);
		ByteUtil.putShort(this.buffer, 14, (short) 0);
		ByteUtil.putShort(this.buffer, 16, l4);
		ByteUtil.putShort(this.buffer, 18, (short) 0);
		ByteUtil.putShort(this.buffer, 20, l5);
		ByteUtil.putShort(this.buffer, 22, (short) 0);
		this.output.write(this.buffer, 0, 24);
		this.bytesWritten += 24;
	}

	/**
	 * fR is set when the caller asks for it or whenever bji() is 3. Both tests just set the same
	 * flag.
	 */
	private void writeChartFormat(short index, boolean barType)
			throws IOException {
		ChartFormatRecord cfr = new ChartFormatRecord();
		cfr.aU(index);

		if (barType) {
			cfr.fR(true);
		}
		if (this._chart.bji() == 3) {
			cfr.fR(true);
		}
		
		int serialized = cfr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * The position and size are fixed for every group. Only the axis type differs: 0 for the first
	 * group, 1 for the rest.
	 */
	private void writeAxisParent(boolean isCategory) throws IOException {
		AxisParentRecord apr = new AxisParentRecord();

		if (isCategory)
			apr.setAxisType((short) 0);
		else
			apr.setAxisType((short) 1);

		apr.setX(90);
		apr.setY(750);
		apr.setWidth(3210);
		apr.setHeight(3050);
		int serialized = apr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeAxisLayout(boolean setX) throws IOException {
		if (setX)
			writeLayout((short) 2, (short) 90, (short) 2000, (short) 3000, (short) 8000);
		else
			writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
	}

	/**
	 * Each call site passes true, so the bjk() title text is always written here. writeText still
	 * writes nothing for a null or empty title.
	 */
	private void writeCategoryTitle(boolean isStreamChart) throws IOException {

		writeCategoryTitleText();

		writeBegin();
		writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		writeFontIndex();
		writeAttachedLabel((byte) 0, (byte) 1, null);

		if (isStreamChart)
		{
			String title = this._chart.bjk();
			writeText(title);
		}

		writeObjectLink((short) 3);

		writeEnd();
	}

	private void writeValueTitle(boolean isStreamChart) throws IOException {

		writeValueTitleText();

		writeBegin();
		writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		writeFontIndex();
		writeAttachedLabel((byte) 0, (byte) 1, null);

		if (isStreamChart)
		{
			String title = this._chart.bjl();
			writeText(title);
		}

		writeObjectLink((short) 2);

		writeEnd();
	}

	/**
	 * A patternColor of -1 is accepted: swapRgb keeps only its low 24 bits, and each of its byte
	 * components becomes -1.
	 */
	private void writeAreaFormat(int fileColor, int patternColor)
			throws IOException {
		AreaFormatRecord afr = new AreaFormatRecord();
		afr.setForegroundColor(swapRgb(fileColor));
		afr.setBackgroundColor(swapRgb(patternColor));
		afr.aw((short) 1);
		aa wb = this._workbook.bmt();
		afr.ax(wb.b((byte) ((fileColor & 0xFF0000) >> 16),
				(byte) ((fileColor & 0xFF00) >> 8), (byte) (fileColor & 0xFF)).bcU());
		afr.fE(false);

		afr.ay(wb.b((byte) ((patternColor & 0xFF0000) >> 16),
				(byte) ((patternColor & 0xFF00) >> 8),
				(byte) (patternColor & 0xFF)).bcU());
		int serialized = afr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * The kind value decides the record: 3 gives writeDataLabelFlags, 0 gives writeLinkedLabels, 6
	 * gives a bar with isStreamChart false, 5 gives writeErrorBars, and anything else gives a bar
	 * with it true. A negative a selects the chart-level flags, otherwise those of entry a. The
	 * series flags record always follows.
	 */
	private void writeSeriesKind(int index, int a)
			throws IOException {

		switch (index) {
		case 3:
			writeDataLabelFlags(a);
			break;
		case 0:
			writeLinkedLabels(a);
			break;
		case 6:
			writeBar(false, a);
			break;
		case 5:
			writeErrorBars(a);
			break;
		default:
			writeBar(true, a);
		}

		writeSeriesFlags(a);

		if (this._chart.bjh()) {
			writeDataLabelSetsFlag();
		}
	}

	private void writeBlankCell(int r, int c) throws IOException
	{
        BlankRecord nr = new BlankRecord();
        nr.aA((short) r);
        nr.hR(c);
        nr.aQ((short) 0);
        int serialized = nr.serialize(0, this.buffer);
        this.output.write(this.buffer, 0, serialized);
        this.bytesWritten += serialized;
	}
	
	/**
	 * When bjZ() is false, the series' own stored values are written. Otherwise the values are
	 * read from a sheet, and the code falls back to the stored values when the external index is
	 * negative or the sheet lookup throws.
	 */
	private void writeSeriesCells(j series, int seriesIndex) throws IOException
	{
		if(!series.bjZ())
		{			
			writeSeriesValues(series, seriesIndex);
		}
		else
		{
			// If the sheet index is non-negative but biS() is false, extIndex stays 0 and FP(0) is
			// used.
			int extIndex = 0;
			int sheetIndex = series.bjV();
			
			if(sheetIndex >= 0)
			{
				if(this._chart.biS())
				{
					extIndex = this._workbook.FT(sheetIndex);
				}
				if(extIndex < 0)
				{
					writeSeriesValues(series, seriesIndex);
					return;
				}
			}

			aj sheet;

			try
			{
				sheet = this._workbook.FP(extIndex);
				if(null == sheet) 
				{
					// A null sheet ends the method with no cells and no padding for this series.
					return;
				}
			}
			catch(Throwable t) 
			{
				writeSeriesValues(series, seriesIndex);
				return;
			}

			int firstRow = series.bjR();
			int firstCol = series.bjS();
			int lastCol = series.bjT();
			int lastRow = series.bjU();
			// Inclusive bounds, so a 2x3 range gives rowCount 2, colCount 3 and 6 points.
			int rowCount = lastRow - firstRow + 1;
			int colCount = lastCol - firstCol + 1;
			int pointCount = rowCount * colCount;

			// For several rows the positions are row-major: ci grows by colCount for each row.
			// Example: rows 2..3 and cols 1..3, so cell (3,2) gets position 2-1+3 = 4. A missing
			// row writes nothing for its positions, a null cell or one whose big() is 3 writes a
			// blank, and a read that throws writes 0.
			if(rowCount > 1)
			{
				int ci = 0;
				
				for(int r = firstRow; r <= lastRow; r++, ci += colCount)
				{
					for(int c = firstCol; c <= lastCol; c++)
					{
                        af row = sheet.FJ(r);
                        if(null != row)
                        {
                            f cell = row.FF(c);
                            if ((null != cell) && (cell.big() != 3))
                            {
                            	double d = 0.0;
	                        	try
	                        	{ 
	                        		d = cell.bil();
	                        	}
	                        	catch(Throwable t)
	                        	{
	                        		// unreadable values are written as 0
	                        	}
	                            writeNumberCell(seriesIndex, c - firstCol + ci, d);
                            }
                            else
                            {
                                writeBlankCell(seriesIndex, c - firstCol + ci);
                            }
                        }
					}
				}					
			}
			else
			{
				// For a single row, rowCount is 1, so ci grows by 1 per column and the position is
				// c - firstCol.
				int ci = 0;
				
				for(int c = firstCol; c <= lastCol; c++, ci += rowCount)
				{
					for(int r = firstRow; r <= lastRow; r++)
					{
                        af row = sheet.FJ(r);
                        if(null != row)
                        {
                            f cell = row.FF(c);
                            if ((null != cell) && (cell.big() != 3))
                            {
                            	double d = 0.0;
	                        	try
	                        	{ 
	                        		d = cell.bil();
	                        	}
	                        	catch(Throwable t)
	                        	{
	                        		// unreadable values are written as 0
	                        	}
	                            writeNumberCell(seriesIndex, r - firstRow + ci, d);
                            }
                            else
                            {
                                writeBlankCell(seriesIndex, r - firstRow + ci);
                            }
                        }
					}
				}
			}

			// Pads with blanks up to the largest point count found by writeDimensions, so all
			// series cover the same positions.
			if(this.maxPointCount > pointCount)
			{
				for(int r = pointCount; r < this.maxPointCount; r++)
				{
					writeBlankCell(seriesIndex, r);
				}
			}				
		}
	}

	/**
	 * aO gets -100 when biT() is true and 0 otherwise, and aP is always 120. A negative
	 * seriesIndex takes fO and fP from the chart-level biT() and biU(), otherwise from EN and EO
	 * of that entry.
	 */
	private void writeBar(boolean isStreamChart, int seriesIndex)
			throws IOException
	{
		BarRecord bar = new BarRecord();
		if(this._chart.biT()) {
			bar.aO((short)-100);
		}
		else {
			bar.aO((short)0);
		}
		
		bar.aP((short) 120);		
		
		if(seriesIndex < 0) 
		{
			bar.fO(this._chart.biT());
			bar.fP(this._chart.biU());
		}
		else
		{
			bar.fO(this._chart.EN(seriesIndex));
			bar.fP(this._chart.EO(seriesIndex));
		}
		
		bar.fN(isStreamChart);
		int serialized = bar.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	// Copies the chart's cached record stream from the temp file,
	// replacing drawing records with freshly written ones.
	private boolean writeStoredChart(m sheet) throws IOException
	{
		// A false return means nothing was written, and the caller then rebuilds the chart from
		// the model.
		if(!this._chart.biR()) return false;
		if(this.tempFiles == null) return false;
		
		RandomAccessFile storage = this.tempFiles.openFile("charts.bin");
		if(null == storage) return false;
		
		int start = this._chart.bjw();
		int length = this._chart.bjx();
		long startPos = (long) start;

		try
		{
			storage.seek(startPos);
			// The stored slice must lie inside the file. Example: start 100 and length 50 need a
			// file of at least 150 bytes. The file is closed on every failure path before
			// returning.
			if(((int)(storage.length() - start)) < length)
			{
				storage.close();
				return false;
			}
			// The FileInputStream below shares this descriptor and its file position, so the
			// pointer is reset to 0 before the slice bounds start and start + length are applied.
			storage.seek(0);
		}
		catch(Throwable t)
		{
			storage.close();
			return false;
		}
		
		FileInputStream  fis = new FileInputStream(storage.getFD());
		SliceInputStream sis = new SliceInputStream(fis, start, start + length);
		RecordInputStream rs = new RecordInputStream(sis, null, 0);
		ShapeSelector shapes = this._chart.AN();
		DrawingWriter drawingWriter = null;
		int chartIndex = this._workbook.bmF();
		
		if(null != shapes) {
			drawingWriter = new DrawingWriter();
			drawingWriter.addShapeAnchor(shapes, sheet);
		}
		
		// drawingRecord marks that the last record was a replaced drawing, so its continuation
		// records can be dropped. firstDrawing is passed true only for the first drawing written.
		// alreadyIncremented keeps bmG() to a single call.
		boolean drawingRecord = false;
		boolean firstDrawing = true;
		boolean alreadyIncremented = false;
		
		int drawing = 0;
		short sid = 0;
		short size = 0;
		int bwritten = 0;
		int v = 0;
		
		try
		{
		while(rs.bci()) 
		{
			rs.bcj();
		
			sid = rs.aUi();
			size = rs.bcg();
		
			// Each stored record with sid 236 is replaced by the drawing from EH(drawing), where
			// drawing counts these records in order, and its stored body is not copied. Without a
			// drawing writer or a drawing for that slot, the record is dropped with nothing
			// written in its place.
			if(sid == 236) 
			{
				MSODrawingRecord allMsoRecords = this._chart.EH(drawing);
				
				if((drawingWriter != null) && (null != allMsoRecords))
				{
					ArrayList<DrawingObject> shps = allMsoRecords.baA();
					ImageCache iw = this._workbook.bmE();
					bwritten += drawingWriter.writeDrawing(this.output, iw, shapes, shps, (short) chartIndex, firstDrawing);
					firstDrawing = false;	
						
					int l = shps.size();
					if(l > 0)
					{
						DrawingObject shp = shps.get(l - 1);
						if((null != shp) && (shp.isGroup()))
						{
							// a trailing group shape needs no extra handling
						}
					}
					if(!alreadyIncremented) 
					{
						this._workbook.bmG();
						alreadyIncremented = true;
					}
				}
				
				drawingRecord = true;				
				drawing++;
				continue;
			}

			// continuation records of a replaced drawing record are dropped
			if(sid == 60 && drawingRecord)
			{
				continue;
			}
			// Any other sid ends a run of skipped continuations, so a sid 60 record that is not
			// right after a replaced drawing is copied as usual.
			drawingRecord = false;
			
			// Before a sid 438 record is copied, the drawing writer's writeDggHeader output goes
			// first, when there is a drawing writer.
			if(sid == 438) 
			{
				if(null != drawingWriter)
				{
					bwritten += drawingWriter.writeDggHeader(this.output);
				}
			}
			
			LittleEndian.putShort(buffer, 0, sid);
			LittleEndian.putShort(buffer, 2, size);
			
			this.output.write(buffer, 0, 4);				
			bwritten += 4;
			
			int canRead = 0;
			int toRead = 0;
			int limit = buffer.length;
			v = 0;					
			
			// The body is copied in chunks of at most buffer.length bytes. Example: a 9000-byte
			// body with an 8224-byte buffer takes 8224 and then 776 bytes. The loop stops early if
			// a read returns nothing.
			while(v < size)					
			{
				toRead = size - v;
				canRead = limit;
				
				if(toRead >= canRead)
					toRead = canRead;
				
				canRead = rs.A(buffer, 0, toRead);
				
				if(canRead <= 0)
					break;
				
				v += canRead;
				
				this.output.write(buffer, 0, canRead);
			}
			
			bwritten += size;
		}
		
		// Reached only if the loop finishes without an exception. The streams and the file are
		// closed in any case.
		this.bytesWritten += bwritten;
		}
		finally
		{
			sis.close();
			rs.close();
			storage.close();
		}
		System.gc();
		
		return true;
	}

	/**
	 * The point count written here is the series' bjY(), the same value writeDimensions compares.
	 */
	private void writeSeriesHeader(j series) throws IOException {
		SeriesRecord sr = new SeriesRecord();
		sr.cK((short) 1);
		sr.setCategoryDataType((short) 1);
		sr.cI((short) series.bkg());
		sr.cJ((short) series.bjY());
		sr.cH((short) 1);
		sr.cL((short) 0);
		int serialized = sr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * A null series writes nothing. Otherwise the series gets bjI() values from Fc(i), then blanks
	 * up to maxPointCount.
	 */
	private void writeSeriesValues(j series, int seriesIndex) throws IOException
	{
		if (null != series) {
			int i, c = series.bjI();
			for(i = 0; i < c; i++)
			{
				writeNumberCell(seriesIndex, i, series.Fc(i));
			}
			if(this.maxPointCount > c) 
			{
				for(i = c; i < this.maxPointCount; i++) 
				{
					writeBlankCell(seriesIndex, i);
				}
			}
		}
	}

	/**
	 * A series-wide data format with index -1 comes first. When bji() is 3, one data-format block
	 * follows for each cell of the series range. Example: a 1x5 range gives formats 0 to 4,
	 * colored through getPointColor unless bjM() is true.
	 */
	private void writeSeriesPoints(j series) throws IOException 
	{		
		writeDataFormat((short) -1);
		
		writeBegin();
		
		if(this._chart.bjh()) 
		{
			writeDataFormatFlags();
		}
		
		if((series != null) && (this._chart.bji() != 3)) 
		{
			if(!series.bjM())
			{
				writeSeriesLineFormat(series.yC());
				writeAreaFormat(series.bjK(), -1);
			}
		}
		
		if(this._chart.bji() == 3)
		{
			writeFormatsPending();
		}
		
		writeEnd();

		if(this._chart.bji() == 3) 
		{		
			int i, n, firstRow, firstCol, k = 0;

			firstRow = series.bjR();
			firstCol = series.bjS();
			n = (series.bjT() - firstCol + 1) * (series.bjU() - firstRow + 1);			
			
			for(i = 0; i < n; i++) 
			{
				writeDataFormat((short) i);
				writeBegin();
				
				if(this._chart.bjh()) 
				{
					writeDataFormatFlags();
				}
				
				if (!series.bjM()) 
				{
					k = getPointColor(i, series);
					writeSeriesLineFormat(k);
					writeAreaFormat(k, -1);
				}
				
				writeFormatsPending();
				writeEnd();
			}
		}
	}

	private void writeAxis(short type) throws IOException {
		AxisRecord ar = new AxisRecord();
		ar.setAxisType(type);
		int serialized = ar.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * For any value but 7, one format block is written. For value 7, entry c goes into this group
	 * when it is unattached (EM < 0) and this is group 0, or when its EM value equals seriesIndex.
	 * While haveLegend is true, unattached type-3 entries are left for writeTrendLine.
	 */
	private void writeSeriesFormats(int index, boolean haveLegend)
			throws IOException {
	
		boolean mark = true;
		short sf = this._chart.bji();
		
		if(sf != 0x0007) 
		{
			writeChartFormat((short) 0, (sf == 3) ? mark : false);
			writeBegin();
			writeSeriesKind(sf, -1);
			writePlotArea();
			writeDataLabelSets((short) 4);
			writeEnd();
		}
		else
		{
			int l = this._chart.bjA();
			for(int c = 0; c < l; c++)
			{
				int type = this._chart.EL(c);
				int axis = this._chart.EM(c);

				if(((index == 0 && axis < 0) || (-1 != this.seriesIndex && this.seriesIndex == axis))
						&& (!haveLegend || type != 3 || axis >= 0))
				{
					writeChartFormat((short) c, (type == 3));
					writeBegin();
					writeSeriesKind(type, c);
					
					// The plot area and label sets go only into the first group, and only when
					// bjE() is true. Otherwise writeWalls writes the plot area after the groups.
					if((this.pointIndex == 0) && this._chart.bjE()) 
					{
						writePlotArea();
						writeDataLabelSets((short) 4);
					}
					writeSeriesList(c);
					writeEnd();
				}
			}
		}
	}

	private void writeObjectLink(short linkType) throws IOException {
		ObjectLinkRecord olr = new ObjectLinkRecord();
		olr.cj(linkType);
		olr.ck((short) 0);
		olr.cl((short) 0);
		int serialized = olr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeAxisLineFormat(short kind) throws IOException {
		AxisLineFormatRecord air = new AxisLineFormatRecord();
		air.setAxisType(kind);
		int serialized = air.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * A null or empty text writes no record, so callers can pass a missing title without checking
	 * it first.
	 */
	private void writeText(String text) throws IOException {
		int length = 0;

		if (text != null && text.length() > 0) 
		{
			length = text.length();
		}

		if (length > 0) 
		{
			SeriesTextRecord str = new SeriesTextRecord();
			str.setText(text);
			str.cM((short) 0);
			str.pm(length);
			str.S((byte) 0x1);

			int serialized = str.serialize(0, this.buffer);
			this.output.write(this.buffer, 0, serialized);
			this.bytesWritten += serialized;
		}
	}

	private void writeLineFormat(int color) throws IOException {
		LineFormatRecord lfr = new LineFormatRecord();
		lfr.setLineColor(swapRgb(color));
		lfr.cd((short) 0);
		lfr.ce(this._workbook.bmt().b(
				(byte) ((color & 0xFF0000) >> 16),
				(byte) ((color & 0xFF00) >> 8), (byte) (color & 0xFF)).bcU());
		lfr.gq(false);
		int serialized = lfr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	// converts between 0xRRGGBB and 0xBBGGRR
	private int swapRgb(int color) 
	{
        // The alpha byte is dropped and red and blue swap places. Example: 0xFF112233 becomes
        // 0x332211, and -1 becomes 0xFFFFFF.
        int c = 0x0;
        c |= (color & 0xFF) << 16 & 0xFF0000;
        c |= color & 0xFF00 & 0xFF00;
        c |= (color & 0xFF0000) >> 16 & 0xFF;
		return c;
	}

	/**
	 * Only for an entry index above 0. The list always names every series in order, 1 to bjm().
	 * Example: three series give {1, 2, 3}, and entry 0 writes nothing.
	 */
	private void writeSeriesList(int startFrom)	throws IOException
	{
		if(startFrom > 0) 
		{			
			int groupCount = this._chart.bjm();
			short[] indexes = new short[groupCount];
			
            for (int c = 0; c < groupCount; c++)
            {
                indexes[c] = (short) (1 + c);
            }
            
            SeriesListRecord slr = new SeriesListRecord(indexes);
            int serialized = slr.serialize(0, this.buffer);
            this.output.write(this.buffer, 0, serialized);
            this.bytesWritten += serialized;
		}
	}

	private void writeSeriesLineFormat(int color) throws IOException 
	{
		SeriesLineFormatRecord slr = new SeriesLineFormatRecord();
		slr.setColor(swapRgb(color));
		slr.cD((short) 0);
		slr.cE((short) -1);
		slr.cF((short) 4);
		slr.cG(this._workbook.bmt().b(
				(byte) ((color & 0xFF0000) >> 16),
				(byte) ((color & 0xFF00) >> 8), (byte) (color & 0xFF)).bcU());
		
		int serialized = slr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	// scales each RGB component to 82% and sets full alpha
	private int darken(int color) {
		// Integer division truncates. Example: 0x64C8FF gives 100*82/100 = 82, 200*82/100 = 164
		// and 255*82/100 = 209, which is 0xFF52A4D1.
		int r = ((((color & 0xFF0000) >> 16) * 82) / 100) & 0xFF;
		int g = ((((color & 0xFF00) >> 8) * 82) / 100) & 0xFF;
		int b = (((color & 0xFF) * 82) / 100) & 0xFF;
		return 255 << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * filter counts only the entries that are both unattached (EM < 0) and of type 3. Example:
	 * with such entries at 1 and 4, a filter of 1 writes entry 4.
	 */
	private void writeTrendLine(int filter) throws IOException
	{
		int count = this._chart.bjA();
		int index = -1;
		int type;
		
		for(int c = 0; c < count; c++)
		{
			type = this._chart.EL(c);
			if(this._chart.EM(c) < 0)
			{
				if(type == 3)
				{
					index++;
					if(index != filter) continue;
					writeChartFormat((short) c, true);
					writeBegin();
					writeSeriesKind(type, c);
					writeSeriesList(c);
					writeEnd();
				}
			}
		}
	}

	/**
	 * Bit 0x01 comes from biT() or EN(a), and bit 0x02 from biU() or EO(a). Bit 0x04 is always
	 * cleared. Example: biT() true and biU() false give flags 0x0001.
	 */
	private void writeLinkedLabels(int a) throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x1018);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
		
		BitField stacked = BitFieldFactory.getInstance(0x01);
		BitField percent = BitFieldFactory.getInstance(0x02);

		short styleFlags;
		
		if(a < 0)
		{
			styleFlags = stacked.setShortBoolean((short) 0, this._chart.biT());
			styleFlags = percent.setShortBoolean(styleFlags, this._chart.biU());
		}
		else
		{
			styleFlags = stacked.setShortBoolean((short) 0, this._chart.EN(a));
			styleFlags = percent.setShortBoolean(styleFlags, this._chart.EO(a));
		}

		styleFlags = BitFieldFactory.getInstance(0x04).setShortBoolean(styleFlags, false);
		ByteUtil.putShort(this.buffer, 4, styleFlags);
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	/**
	 * The body length 6 gives 10 bytes. The flags are 0x0002 when bjh() is false and 0 when it is
	 * true.
	 */
	private void writeDataLabelFlags(int a) throws IOException {
		
		ByteUtil.putShort(this.buffer, 0, (short) 0x1019);
		ByteUtil.putShort(this.buffer, 2, (short) 6);
		ByteUtil.putShort(this.buffer, 4, (short) 0);
		ByteUtil.putShort(this.buffer, 6, (short) 0);
		
		BitField first = BitFieldFactory.getInstance(0x01);
		BitField second = BitFieldFactory.getInstance(0x02);
		
		short styleFlags = first.setShortBoolean((short) 0, false);
		
		if(this._chart.bjh())
		{
			styleFlags = second.setShortBoolean(styleFlags, false);
		}
		else
		{
			styleFlags = second.setShortBoolean(styleFlags, true);
		}
		
		ByteUtil.putShort(this.buffer, 8, styleFlags);
		this.output.write(this.buffer, 0, 10);
		this.bytesWritten += 10;
	}

	/**
	 * Same flag layout as writeLinkedLabels, with a different leading short.
	 */
	private void writeErrorBars(int a) throws IOException {

		ByteUtil.putShort(this.buffer, 0, (short) 0x101a);
		ByteUtil.putShort(this.buffer, 2, (short) 2);		
		BitField stacked = BitFieldFactory.getInstance(0x01);
		BitField percent = BitFieldFactory.getInstance(0x02);
				
		short styleFlags;
		
		if(a < 0)
		{
			styleFlags = stacked.setShortBoolean((short) 0, this._chart.biT());
			styleFlags = percent.setShortBoolean(styleFlags, this._chart.biU());
		}
		else
		{
			styleFlags = stacked.setShortBoolean((short) 0, this._chart.EN(a));
			styleFlags = percent.setShortBoolean(styleFlags, this._chart.EO(a));
		}
		
		styleFlags = BitFieldFactory.getInstance(0x04).setShortBoolean(styleFlags, false);
		ByteUtil.putShort(this.buffer, 4, styleFlags);
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	/**
	 * Returns -1 for a negative input or a negative fk(...) result, and writeAttachedLabel then
	 * uses the local reference form.
	 */
	private int findFormatIndex(int workbook) {
		int result = -1;

		if (null != this._workbook) {
			if (workbook >= 0) {
				int i = this._workbook.fk(workbook);
				if (i >= 0) {
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Writes 0 for every chart whose bji() is not 7, otherwise the EV value for this series.
	 */
	private void writeSeriesIndex(int index) throws IOException 
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x104d);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
				
		if(this._chart.bji() != 0x0007)
		{
			ByteUtil.putShort(this.buffer, 4, (short) 0);
		}
		else
		{
			int v = this._chart.EV(index);			
			
			ByteUtil.putShort(this.buffer, 4, (short) v);
		}
		
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	/**
	 * The short at offset 10 is 1 only for entry 0 of a chart whose bji() is 7. The body length
	 * 0x000a = 10 gives 14 bytes in total.
	 */
	private void writeSeriesFlags(int a) throws IOException
	{
		ByteUtil.putShort(this.buffer, 0, (short) 0x1022);
		ByteUtil.putShort(this.buffer, 2, (short) 0x000a);
		ByteUtil.putInt(this.buffer, 4, 0);
		ByteUtil.putShort(this.buffer, 8, (short) 0);
		
		if((a == 0) && (this._chart.bji() == 0x0007))
		{
			ByteUtil.putShort(this.buffer, 10, (short) 1);
		}
		else
		{
			ByteUtil.putShort(this.buffer, 10, (short) 0);
		}
		
		ByteUtil.putShort(this.buffer, 12, (short) 0x000f);
		this.output.write(this.buffer, 0, 14);
		this.bytesWritten += 14;
	}

	private void writeAxisIndex(short index) throws IOException {
		ByteUtil.putShort(this.buffer, 0, (short) 0x1065);
		ByteUtil.putShort(this.buffer, 2, (short) 2);
		ByteUtil.putShort(this.buffer, 4, index);
		this.output.write(this.buffer, 0, 6);
		this.bytesWritten += 6;
	}

	private void writeDataFormat(short a) throws IOException {
		DataFormatRecord dfr = new DataFormatRecord();
		dfr.bd(a);
		dfr.be((short) 0);
		int serialized = dfr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeDefaultLabelText(short a) throws IOException {
	
		DefaultDataLabelTextPropertiesRecord ddltp = new DefaultDataLabelTextPropertiesRecord();
		ddltp.setCategoryDataType(a);
		int serialized = ddltp.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeDataLabelSeries(short dataLabelsIndex) throws IOException
	{
		writeDataLabelText();

		writeBegin();
		
		writeLayout((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		writeFontIndex();
		writeAttachedLabel((byte) 0, (byte) 1, null);
		
		writeObjectLink(dataLabelsIndex);

		writeEnd();
	}

	private void writeDataLabelSets(short dataLabelsIndex) throws IOException
	{
		writeDefaultLabelText((short) 0);		
		writeDataLabelSeries(dataLabelsIndex);
		writeDefaultLabelText((short) 1);
		writeDataLabelSeries(dataLabelsIndex);
	}

	/**
	 * OleExporter.counter is static and shared by all writers. Each call passes counter + 1 and
	 * then increments it, so successive objects get consecutive values. Example: a counter of 4
	 * writes 5 and leaves 5.
	 */
	private void writeObjects() throws IOException 
	{
		ObjRecord or = new ObjRecord();

		CommonObjectDataSubRecord codsr = new CommonObjectDataSubRecord();
		codsr.aX((short) (OleExporter.counter + 1));
		codsr.aW((short) 5);
		codsr.aY((short) 16401);
		codsr.Cy(0);
		codsr.Cz(0);
		codsr.CA(0);
		or.c(codsr);
		or.c(new EndSubRecord());

		OleExporter.counter++;
		int l = or.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, l);
		this.bytesWritten += l;
	}

	private void writeBOF() throws IOException {

		// For an embedded chart, the last chart of the sequence, or the only one, gets no opening
		// record. writeEOF skips its closing record under the same test, so the two stay balanced.
		// Example: with chartCount 3, charts 0 and 1 get both records and chart 2 gets neither.
		if (this.embedded) {
			if ((_chartIndex == (chartCount - 1)) || (chartCount == 1)) {
				return;
			}
		}

		BOFRecord bofr = new BOFRecord();
		bofr.aJ((short) 1536);
		bofr.aL((short) 5612);
		bofr.aM((short) 1997);
		bofr.Co(65737);
		bofr.Cp(774);
		bofr.aK((short) 32);
		int serialized = bofr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeEOF() throws IOException {

		if (this.embedded) {
			if ((_chartIndex == (chartCount - 1)) || (chartCount == 1)) {
				return;
			}
		}

		EOFRecord eofr = new EOFRecord();
		int serialized = eofr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * Fixed sheet setup written before the chart body: header, footer, centering, four margins of
	 * 2.0, window settings, the calc count and protection, in this order.
	 */
	private void writePageSetup() throws IOException
	{
		HeaderRecord hr = new HeaderRecord();
		int serialized = hr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
		
		FooterRecord fr = new FooterRecord();
		serialized = fr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
		
		HCenterRecord hcr = new HCenterRecord();
		serialized = hcr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;

		VCenterRecord vcr = new VCenterRecord();
		serialized = vcr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;

		LeftMarginRecord lmr = new LeftMarginRecord();
		lmr.setMargin(2.0);
		serialized = lmr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
		
        RightMarginRecord rmr = new RightMarginRecord();
        rmr.setMargin(2.0);
        serialized = rmr.serialize(0, this.buffer);
        this.output.write(this.buffer, 0, serialized);
        this.bytesWritten += serialized;
        TopMarginRecord tmr = new TopMarginRecord();
        tmr.setMargin(2.0);
        serialized = tmr.serialize(0, this.buffer);
        this.output.write(this.buffer, 0, serialized);
        this.bytesWritten += serialized;
        BottomMarginRecord bmr = new BottomMarginRecord();
        bmr.setMargin(2.0);
        serialized = bmr.serialize(0, this.buffer);
        this.output.write(this.buffer, 0, serialized);
        this.bytesWritten += serialized;
        
		writeWindowSettings();
        
		writeCalcCount();
		
		ProtectRecord pr = new ProtectRecord();
	    serialized = pr.serialize(0, this.buffer);
	    this.output.write(this.buffer, 0, serialized);
	    this.bytesWritten += serialized;
	}

	private void writeChartRecord() throws IOException
	{
		ChartRecord cr = new ChartRecord();
		// Width and height are differences of the model's coordinates. Example: bjp() 1 and bjq()
		// 5 give a width from 4.0, converted by getIntValue.
		float dx1 = this._chart.bjp();
		float dy1 = this._chart.bjn();
		float dx2 = this._chart.bjq();
		float dy2 = this._chart.bjo();
        cr.setX(cr.getIntValue(dx1));
        cr.setY(cr.getIntValue(dy1));
        cr.setWidth(cr.getIntValue(dx2 - dx1));
        cr.setHeight(cr.getIntValue(dy2 - dy1));
		int serialized = cr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeBegin() throws IOException {
		int serialized = (new BeginRecord()).serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeEnd() throws IOException
	{
		int serialized = (new EndRecord()).serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeSCL() throws IOException 
	{
		SCLRecord scl = new SCLRecord();
		scl.cB((short) 1);
		scl.cC((short) 1);
	    int serialized = scl.serialize(0, this.buffer);
	    this.output.write(this.buffer, 0, serialized);
	    this.bytesWritten += serialized;
	}

	private void writePlotGrowth() throws IOException {
		PlotGrowthRecord pgr = new PlotGrowthRecord();
		pgr.Df(65536);
		pgr.Dg(65536);
		int serialized = pgr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeChartFrame() throws IOException {

		writeFrame();
		writeBegin();
		// The frame outline uses the fixed value 0xFF000000, and the area uses the chart's bjc()
		// color.
		writeLineFormat(0xFF000000);
		writeAreaFormat(this._chart.bjc(), -1);
		writeEnd();
	}

	private void writeTitle() throws IOException
	{		
		// The title records are written only when bjj() is non-null. An empty title still gets its
		// text, layout and link records, but writeText adds no text record.
		if (this._chart.bjj() != null) 
		{
			writeTitleText();
			writeBegin();
			writeTitleLayout();
			writeFontIndex();
			writeAttachedLabel((byte) 0, (byte) 1, null);
			writeText(this._chart.bjj());
			writeObjectLink((short) 1);
			writeEnd();
		}
	}

	private void writeTitleText() throws IOException 
	{
		TextRecord tr = new TextRecord();
		int textColor = this._chart.bjf();
		tr.Dr(swapRgb(textColor));
		tr.W((byte) 2);
		tr.X((byte) 2);
		tr.setX(0);
		tr.setY(0);
		tr.setWidth(4000);
		tr.setHeight(350);
		tr.bu((short) 0);
		tr.cP((short) 0);
		tr.cR((short) 9);
		tr.cQ(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8),
				(byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeCategoryTitleText() throws IOException
	{
		TextRecord tr = new TextRecord();
		int textColor = this._chart.bjg();
		tr.Dr(swapRgb(textColor));
		tr.W((byte) 2);
		tr.X((byte) 2);
		tr.setX(1500);
		tr.setY(3400);
		tr.setWidth(500);
		tr.setHeight(500);
		tr.bu((short) 0);
		tr.cP((short) 0);
		tr.cQ(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8),
				(byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeValueTitleText() throws IOException {
		TextRecord tr = new TextRecord();
		int textColor = this._chart.bjg();
		tr.Dr(swapRgb(textColor));
		tr.W((byte) 2);
		tr.X((byte) 2);
		tr.setX(50);
		tr.setY(1500);
		tr.setWidth(500);
		tr.setHeight(500);
		tr.bu((short) 2);
		tr.cP((short) 0);
		tr.cQ(this._workbook.bmt().b((byte) ((textColor & 0xFF0000) >> 16),
				(byte) ((textColor & 0xFF00) >> 8),
				(byte) (textColor & 0xFF)).bcU());
		int serialized = tr.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	private void writeTitleLayout() throws IOException {
		writeLayout((short) 2, (short) 0, (short) 0, (short) 4000, (short) 350);
	}

	private void writeFontIndex() throws IOException {
		FontIndexRecord fir = new FontIndexRecord();
		fir.setFontIndex((short) 0);
		int serialized = fir.serialize(0, this.buffer);
		this.output.write(this.buffer, 0, serialized);
		this.bytesWritten += serialized;
	}

	/**
	 * c(...) is always called first, and its positive result is taken as the bytes it wrote. A
	 * result of 0 or less writes the fixed default instead: body length 4, 8 bytes in total.
	 */
	private void writePlotAreaFormat() throws IOException
	{
		int l = this._chart.c(this.output, this.buffer);

		if (l > 0) {
			this.bytesWritten += l;
		} else {
			ByteUtil.putShort(this.buffer, 0, (short) 0x1044);
			ByteUtil.putShort(this.buffer, 2, (short) 4);
			ByteUtil.putShort(this.buffer, 4, (short) 0);
			ByteUtil.putShort(this.buffer, 6, (short) 1);
			this.output.write(this.buffer, 0, 8);
			this.bytesWritten += 8;
		}
	}
}
