package com.fenlerel.office.excel.chart.biff;

import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.drawing.DrawingWriter;
import com.fenlerel.olewriter.OleWriterUtil;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.comment.q;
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
import org.apache.poi.hssf.record.RecordInputStream;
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
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;
import org.apache.poi.util.LittleEndian;

/**
 * Serializes one chart model into BIFF chart records. Every record is built in the shared buffer
 * at offset 0 and then written out, so the buffer must hold the largest single record (38 bytes
 * for the chart properties record) and nothing in it survives from one record to the next.
 */
public class ChartBiffWriter {

	/* Parameters */
	private l _chart = null;
	private OutputStream output = null;
	/**
	 * Scratch space reused by every write method. It is overwritten on each call, so callers must
	 * not read it afterwards.
	 */
	private byte[] buffer = null;
	/**
	 * Sum of every byte handed to output, including the drawing containers written by
	 * DrawingWriter. writeChart returns this total.
	 */
	private int bytesWritten = 0; // the number of bytes written since the
									// initialization
	private boolean embedded = false;

	/* Internal objects */
	private at _workbook = null;
	private q biffContext = null;

	/* Internal parameters */
	private int _chartIndex = 0;
	/**
	 * Used with _chartIndex to decide whether an embedded chart gets its own BOF and EOF records.
	 */
	private int chartCount = 0;

	/* Support */
	private int maxRowCount = 0;

	/**
	 * Constructor
	 * 
	 * @param output
	 *            the output stream destination
	 * @param buffer
	 *            the buffer used to write data
	 */
	private ChartBiffWriter(int chartIndex, int chartCount,
			at workbook, l chart, OutputStream output,
			byte[] buffer, boolean embedded, TempFileManager2 tempFiles) {
		// set parameters
		this._chart = chart;
		this.output = output;
		this.embedded = embedded;
		this.buffer = buffer;

		// set objects
		this._workbook = workbook;
		// Context passed to every record serializer. It is fetched once for each writer.
		this.biffContext = _workbook.bSH();

		// set internal parameters
		this._chartIndex = chartIndex;
		this.chartCount = chartCount;
		this.tempFiles = tempFiles;
	}

	/**
	 * Static method used to write the chart records (embedded or individual
	 * sheet)
	 * 
	 * @param chartIndex
	 *            the index of the chart
	 * @param chartCount
	 *            the total number of charts in the workbook
	 * @param workbook
	 *            the BIFF workbook
	 * @param chart
	 *            the chart model
	 * @param output
	 *            the output stream
	 * @param buffer
	 *            the byte buffer
	 * @param embedded
	 *            a flag indicating whether the chart is embedded or not
	 * @return the number of bytes written
	 */
	public static int writeChart(n sheet, int chartIndex, int chartCount,
			at workbook, l chart, OutputStream output,
			byte[] buffer, boolean embedded, TempFileManager2 tempFiles, DrawingWriter drawingWriter, ShapeController shapes, 
			int objPos, boolean firstDrawingForSheet) throws IOException {
		// create the writer and call the write function
		ChartBiffWriter writer = new ChartBiffWriter(chartIndex, chartCount,
				workbook, chart, output, buffer, embedded, tempFiles);
		// A new writer is built for each chart, so the returned count covers only this chart's
		// output.
		writer.writeChartRecords(drawingWriter, sheet, shapes, objPos, firstDrawingForSheet);
		return writer.bytesWritten;
	}

	/**
	 * Function called to write the chart records
	 */
	private void writeChartRecords(DrawingWriter drawingWriter, n sheet, ShapeController shapes, 
			int objPos, boolean firstDrawingForSheet) throws IOException {
		// write drawings, before the cache
		if (!embedded) {
			// Non-embedded path: the drawing container (when both a writer and a drawing group
			// exist) and the object record always come first, before either the cached copy or the
			// BOF.
			DrawingContext drawingContext = _workbook.bSY();
			MSODrawingRecord MSODGroup = _chart.bPD();
			if (drawingWriter != null && MSODGroup != null) {
				ArrayList<DrawingShape> drawings = MSODGroup.bGf();
				int size = drawingWriter.writeDrawingContainer(output, drawingContext, shapes, drawings, (short) objPos, firstDrawingForSheet);
				bytesWritten += size;
			}
			
			// Written even when no drawing container was written above.
			writeObjRecord();

			// copy the cached chart, if any
			if (_chart.bPb()) {
				// On success the cached records replace everything below, including the EOF. On
				// failure the method goes on to build the chart body from the model, with no BOF
				// or page setup before it.
				if(copyChartFromTempFile(sheet)) { return; }
				
			} else {
				// we are to write different beginning records if the cache
				// exists
				writeBof();
				writePageSetup();
			}
		} else {
			// write drawings, before the cache
			MSODrawingRecord MSODGroup = _chart.bPD();

			// Embedded path: the object record, BOF and page setup are written only when a drawing
			// group was written.
			DrawingContext drawingContext = _workbook.bSY();
			if (drawingWriter != null && MSODGroup != null) {
				ArrayList<DrawingShape> shapes2 = MSODGroup.bGf();
				int size = drawingWriter.writeDrawingContainer(output, drawingContext, shapes, shapes2, (short) objPos, firstDrawingForSheet);
				bytesWritten += size;
				
				writeObjRecord();

				// check if the chart has cache, given that there are drawing shapes
				if(_chart.bPb()) {
					if(copyChartFromTempFile(sheet)) { return; }
				} else {
					// write bof and page settings
					writeBof();
					writePageSetup();
				}

			} else {
				// check if the chart has cache, given that this is an embedded chart
				if(_chart.bPb()) {
					// An embedded chart with neither drawings nor a usable cache goes straight to
					// the chart body.
					if (copyChartFromTempFile(sheet)) { return; }
				} 
			}
		}

		// Write Chart body
		writeChartBody(sheet);

		// Write "dimensions" record
		writeDimensions();

		// Write "group index" record (2)
		writeGroupIndex((short) 2);

		// Write "group index" record (1)
		writeGroupIndex((short) 1);

		// Write "Area Series" records
		if (_chart.bPs() == 3) {
			// In display mode 3 only the first series carries values, matching writeChartBody and
			// writeDimensions. With no series, nothing is written.
			if (_chart.bPw() > 0) {
				writeSeriesValues(_chart.Ko(0), 0);
			}
		} else {
			// writeDimensions must run before this loop, because it sets maxRowCount, which
			// controls the blank padding of each series.
			for (int i = 0; i < _chart.bPw(); i++) {
				org.apache.poi.hssf.usermodel.n series = _chart.Ko(i);
				writeSeriesValues(series, i);
			}
		}

		// Write "group index" record (3)
		writeGroupIndex((short) 3);

		// Write EOF
		writeEof();
	}
	
	private void writeObjRecord() throws IOException {
		ObjRecord objRecord = new ObjRecord();
		
		CommonObjectDataSubRecord cmoSubRecord = new CommonObjectDataSubRecord();
		// The object id is one past ChartObjectIds.lastObjectId.
		cmoSubRecord.aY((short) (ChartObjectIds.lastObjectId + 1));
		cmoSubRecord.aX((short)5);
		cmoSubRecord.aZ((short)16401);
		
		cmoSubRecord.HV(0);
		cmoSubRecord.HW(0);
		cmoSubRecord.HX(0);
		
		objRecord.b(cmoSubRecord);
		
		// new EndSubRecord
		EndSubRecord endSubRecord = new EndSubRecord();
		objRecord.b(endSubRecord);
		// The counter is advanced only after use, so the next chart written takes the following
		// id.
		ChartObjectIds.lastObjectId++;
		
		// serialize ObjRecord and write it to output
		int written = objRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;		
	}

	/**
	 * Function used to write the BOF record
	 */
	private void writeBof() throws IOException {
		// An embedded chart writes the BOF only if it is not the last chart
		// and there is more than one chart
		if (!embedded || (_chartIndex != chartCount - 1 && chartCount != 1)) {
			// new BOF record
			BOFRecord bofRecord = new BOFRecord();
			// Non-embedded charts always get a BOF. An embedded chart gets one only when it is
			// neither the last nor the only chart: index 0 of 3 writes it, while index 2 of 3 or
			// index 0 of 1 does not.
			bofRecord.aJ((short) 0x600); // biff8
			bofRecord.aL((short) 5612);
			bofRecord.aM((short) 1997);
			bofRecord.HJ(0x000100c9); // data of the record
			bofRecord.HK(0x306);
			bofRecord.aK((short) 0x20);
			
			// serialize BOF record and write it to the output
			int written = bofRecord.a(0, buffer, biffContext);
			output.write(buffer, 0, written);
			bytesWritten += written;
		}
	}

	/**
	 * Function used to write the EOF record
	 */
	private void writeEof() throws IOException {
		// An embedded chart writes the EOF only if it is not the last chart
		// and there is more than one chart
		if (!embedded || (_chartIndex != chartCount - 1 && chartCount != 1)) {
			// new EOF record
			EOFRecord eofRecord = new EOFRecord();
			// Uses the same condition as writeBof.
			int written = eofRecord.a(0, buffer, biffContext);
			output.write(buffer, 0, written);
			bytesWritten += written;
		}
	}

	/**
	 * Function used to write the page setup records
	 */
	private void writePageSetup() throws IOException {
		// new HeaderRecord
		HeaderRecord headerRecord = new HeaderRecord();
		// Page setup order is: header, footer, horizontal and vertical centering, four margins,
		// chart properties, calc count, protect.
		int written = headerRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new FooterRecord
		FooterRecord footerRecord = new FooterRecord();
		written = footerRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new HCenterRecord
		HCenterRecord hCenterRecord = new HCenterRecord();
		written = hCenterRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new VCenterRecord
		VCenterRecord vCenterRecord = new VCenterRecord();
		written = vCenterRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new LeftMarginRecord
		LeftMarginRecord leftMarginRecord = new LeftMarginRecord();
		// All four margins are given the same F(2) value.
		leftMarginRecord.F(2);
		written = leftMarginRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new RightMarginRecord
		RightMarginRecord rightMarginRecord = new RightMarginRecord();
		rightMarginRecord.F(2);
		written = rightMarginRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new TopMarginRecord
		TopMarginRecord topMarginRecord = new TopMarginRecord();
		topMarginRecord.F(2);
		written = topMarginRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// new BottomMarginRecord
		BottomMarginRecord bottomMarginRecord = new BottomMarginRecord();
		bottomMarginRecord.F(2);
		written = bottomMarginRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;

		// call chart properties
		writeChartProperties();

		// call calc count
		writeCalcCount();

		// new ProtectRecord
		ProtectRecord protectRecord = new ProtectRecord();
		written = protectRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function called to write the chart body (called either for embedded or
	 * individual charts)
	 */
	private void writeChartBody(n sheet) throws IOException {
		// The drawing container and the units record after it are written only when the chart has
		// its own shape controller.
		ShapeController shapeController = _chart.Ub();
		int nObjPos = _workbook.bSZ();

		if (shapeController != null) {
			// new drawings writer to write the drawings in BIFF
			DrawingWriter dw = new DrawingWriter();
			dw.addShape(shapeController, sheet);
			_workbook.bTa();

			// collect the elements and the shapes of the controller
			ArrayList<DrawingShape> shapesList = new ArrayList<DrawingShape>();
			// Elements go into the list before cell shapes, and null entries are dropped.
			int nCount = shapeController.getElementCount();
			for (int i = 0; i < nCount; i++) {
				DrawingShape tmp = shapeController.getElement(i);
				if (tmp != null)
					shapesList.add(tmp);
			}

			nCount = shapeController.getShapeCount();
			for (int i = 0; i < nCount; i++) {
				CellShape tmp = shapeController.getShape(i);
				if (tmp != null)
					shapesList.add(tmp);
			}

			DrawingContext drawingContext = _workbook.bSY();
			// This container is always flagged as the first drawing.
			int size = dw.writeDrawingContainer(output, drawingContext, shapeController, shapesList, (short) nObjPos, true);
			bytesWritten += size;
			writeUnits();
		}

		// write "chart" record
		writeChartRecord();

		// write "begin" record
		writeBegin();

		// write "SCL" record
		writeSclRecord();

		// write "PlotGrowth" record
		writePlotGrowth();

		// write "plot area"
		writePlotArea();

		// write "Series" records
		if (_chart.bPs() == 3) {
			// Display mode 3 writes only the first series, and nothing when there are no series.
			if (_chart.bPw() > 0) {
				writeSeries(_chart.Ko(0), 0);
			}
		} else {
			for (int i = 0; i < _chart.bPw(); i++) {
				org.apache.poi.hssf.usermodel.n series = _chart.Ko(i);
				writeSeries(series, i);
			}
		}

		// write "series data" record
		writeSeriesData();

		// write "Labels
		writeLabels();

		// write "Axis used"
		writeAxisUsed();

		// write the axes
		writeAxes();

		// write data table
		if (_chart.bPs() == 7) {
			// In mode 7 the legend is written either here as a data table (bPQ false) or into the
			// first axis group by writeDataSeries (bPQ true), never both.
			if (!_chart.bPQ()) {
				writeDataTable();
			}
		}

		// write the "Title" text
		writeTitle();

		// write "end" record
		writeEnd();
	}

	/**
	 * Function used to write the chart record
	 */
	private void writeChartRecord() throws IOException {
		// new ChartRecord
		ChartRecord chartRecord = new ChartRecord();

		// set all parameters
		float topMargin = _chart.bPz();
		float leftMargin = _chart.bPx();
		float bottomMargin = _chart.bPA();
		float rightMargin = _chart.bPy();
		chartRecord.HI(chartRecord.getIntValue(topMargin));
		chartRecord.setY(chartRecord.getIntValue(leftMargin));
		chartRecord.setWidth(chartRecord.getIntValue(bottomMargin - topMargin));
		chartRecord.setHeight(chartRecord.getIntValue(rightMargin
				- leftMargin));

		// serialize the record
		int written = chartRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "begin" record
	 */
	private void writeBegin() throws IOException {
		// new BeginRecord
		BeginRecord beginRecord = new BeginRecord();

		// serialize the record
		int written = beginRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "end" record
	 */
	private void writeEnd() throws IOException {
		// new EndRecord
		EndRecord endRecord = new EndRecord();

		// serialize the record
		int written = endRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the SCL record
	 */
	private void writeSclRecord() throws IOException {
		// new SCLRecord
		SCLRecord sclRecord = new SCLRecord();

		// fill in all properties
		sclRecord.cE((short) 1);
		sclRecord.cF((short) 1);

		// serialize the record
		int written = sclRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "PlotGrowth" record
	 */
	private void writePlotGrowth() throws IOException {
		// new PlotGrowthRecord
		PlotGrowthRecord plotGrowthRecord = new PlotGrowthRecord();

		plotGrowthRecord.IF(0x00010000);
		plotGrowthRecord.IG(0x00010000);

		// serialize the record
		int written = plotGrowthRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Spits out the blocks for the plot area
	 */
	private void writePlotArea() throws IOException {
		// bounding frame and line color
		writeFrame();
		writeBegin();
		// 0xff000000 has all RGB bytes zero, so toBiffColor yields 0 and the palette lookup gets
		// 0, 0, 0.
		writeLineFormat(0xff000000); // Black
		// A background of -1 has every RGB byte set to 0xff.
		writeAreaFormat(_chart.bPm(), -1);
		writeEnd();
	}

	/**
	 * Function used to write the line format of the chart
	 */
	private void writeLineFormat(int color) throws IOException {
		// new LineFormatRecord
		LineFormatRecord lineFormatRecord = new LineFormatRecord();

		// fill in all properties
		lineFormatRecord.fa(toBiffColor(color));
		lineFormatRecord.cg((short) 0);
		// The palette index comes from the RGB bytes only; alpha is ignored. Bytes above 0x7f turn
		// negative when cast, for example 0xC8 becomes -56.
		lineFormatRecord.ch(_workbook.bSK().b(
				(byte) ((color & 0x00ff0000) >> 16),
				(byte) ((color & 0x0000ff00) >> 8), (byte) (color & 0x000000ff))
				.bIA());
		lineFormatRecord.hB(false);

		// serialize the record
		int written = lineFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to return the indicated RGBA value as color in the format
	 * used by BIFF.
	 * 
	 * @param color
	 *            the color in RGBA format
	 * @return the color bits
	 */
	private int toBiffColor(int color) {
		// Swaps red and blue and drops alpha. For example, 0xFF336699 becomes 0x00996633.
		int value = 0;
		value |= ((color & 0x000000FF) << 16) & 0x00FF0000;
		value |= (color & 0x0000FF00) & 0x0000FF00;
		value |= ((color & 0x00FF0000) >> 16) & 0x000000FF;
		return value;
	}

	/**
	 * Function used to write the title text, if present
	 */
	private void writeTitle() throws IOException {
		// write title (if any)
		if (_chart.bPt() != null) {
			// The begin written here must stay paired with the end at the close of the block.
			writeTitleText();
			writeBegin();
			writeDefaultTitleFormat();
			writeFontIndex();
			writeTextReference((byte) 0, (byte) 1, null);
			writeSeriesText(_chart.bPt());
			writeObjectLink((short) 1);
			writeEnd();
		}
	}

	/**
	 * Function used to write the title text with the properties indicated in
	 * chart
	 */
	private void writeTitleText() throws IOException {
		// new TextRecord
		TextRecord textRecord = new TextRecord();

		// fill in all the parameters
		int color = _chart.bPp();
		textRecord.IR(toBiffColor(color));
		textRecord.ab((byte) 2);
		textRecord.ac((byte) 2);
		textRecord.HI(0);
		textRecord.setY(0);
		textRecord.setWidth(4000);
		textRecord.setHeight(350);
		textRecord.bv((short) 0);
		textRecord.cS((short) 1);
		textRecord.cU((short) 9);
		textRecord.cT(_workbook
				.bSK()
				.b((byte) ((color & 0x00ff0000) >> 16),
						(byte) ((color & 0x0000ff00) >> 8),
						(byte) (color & 0x000000ff)).bIA());

		// serialize the text record
		int written = textRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the series name text with the properties indicated
	 * in chart
	 */
	private void writeSeriesNameText() throws IOException {
		// new TextRecord
		TextRecord textRecord = new TextRecord();

		// fill in all the parameters
		int color = _chart.bPq();
		textRecord.IR(toBiffColor(color));
		textRecord.ab((byte) 2);
		textRecord.ac((byte) 2);
		textRecord.HI(1500);
		textRecord.setY(3400);
		textRecord.setWidth(500);
		textRecord.setHeight(500);
		textRecord.bv((short) 0);
		textRecord.cS((short) 1);
		textRecord
				.cT(_workbook
						.bSK()
						.b((byte) ((color & 0x00ff0000) >> 16),
								(byte) ((color & 0x0000ff00) >> 8),
								(byte) (color & 0x000000ff)).bIA());

		// serialize the text record
		int written = textRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the series list record indicated by the index
	 */
	private void writeSeriesList(int seriesIndex) throws IOException {
		// Series 0 writes no list. Any other series writes the indices 1..count; with count 3 that
		// is {1, 2, 3}.
		if (seriesIndex > 0) {
			int count = _chart.bPw();
			short[] indices = new short[count];

			for (int i = 0; i < count; i++) {
				indices[i] = (short) (i + 1);
			}

			// new SeriesListRecord
			SeriesListRecord seriesListRecord = new SeriesListRecord(indices);
			int written = seriesListRecord.a(0, buffer, biffContext);
			output.write(buffer, 0, written);
			bytesWritten += written;
		}
	}

	/**
	 * Function used to write the subtitle text with the properties indicated in
	 * chart
	 */
	private void writeSubtitleText() throws IOException {
		// new TextRecord
		TextRecord textRecord = new TextRecord();

		// fill in all the parameters
		int color = _chart.bPq();
		textRecord.IR(toBiffColor(color));
		textRecord.ab((byte) 2);
		textRecord.ac((byte) 2);
		textRecord.HI(50);
		textRecord.setY(1500);
		textRecord.setWidth(500);
		textRecord.setHeight(500);
		textRecord.bv((short) 2);
		textRecord.cS((short) 1);
		textRecord
				.cT(_workbook
						.bSK()
						.b((byte) ((color & 0x00ff0000) >> 16),
								(byte) ((color & 0x0000ff00) >> 8),
								(byte) (color & 0x000000ff)).bIA());

		// serialize the text record
		int written = textRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write a text frame with the parameters indicated
	 * 
	 * @param halign
	 *            horizontal alignment
	 * @param lbltext
	 *            label text rotation
	 * @param x
	 *            X-position
	 * @param y
	 *            Y-position
	 * @param width
	 *            control width
	 */
	private void writeTextFrame(short halign, short lbltext, short x, short y,
			short width) throws IOException {
		// new TextFrame record
		OleWriterUtil.putShort(buffer, 0, (short) 4175);
		// Body length 20 plus the 4-byte header gives the 24 bytes written. Each value short is
		// followed by a zero short.
		OleWriterUtil.putShort(buffer, 2, (short) 20);
		OleWriterUtil.putShort(buffer, 4, halign);
		OleWriterUtil.putShort(buffer, 6, (short) 2);
		OleWriterUtil.putShort(buffer, 8, lbltext);
		OleWriterUtil.putShort(buffer, 10, (short) 0);
		OleWriterUtil.putShort(buffer, 12, x);
		OleWriterUtil.putShort(buffer, 14, (short) 0);
		OleWriterUtil.putShort(buffer, 16, y);
		OleWriterUtil.putShort(buffer, 18, (short) 0);
		OleWriterUtil.putShort(buffer, 20, width);
		OleWriterUtil.putShort(buffer, 22, (short) 0);

		// write the record
		output.write(buffer, 0, 24);
		bytesWritten += 24;
	}

	/**
	 * Writes the default title format
	 */
	private void writeDefaultTitleFormat() throws IOException {
		// write the text frame
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 4000,
				(short) 350);
	}

	/**
	 * Function used to write the "FontIndex" record
	 */
	private void writeFontIndex() throws IOException {
		// new FontIndexRecord
		FontIndexRecord fontIndexRecord = new FontIndexRecord();

		// fill in the properties
		fontIndexRecord.bo((short) 0);

		// serialize the record
		int written = fontIndexRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "SeriesData" record
	 */
	private void writeSeriesData() throws IOException {
		// let the chart write the record, if it can
		int written = _chart.c(output, buffer, biffContext);
		// A positive return means the chart wrote its own record. Zero or less falls back to the
		// default record below.
		if (written > 0) {
			bytesWritten += written;
			return;
		}

		// alloc the space
		OleWriterUtil.putShort(buffer, 0, (short) 4164);
		// Body length 4 plus the 4-byte header gives 8 bytes.
		OleWriterUtil.putShort(buffer, 2, (short) 4);
		OleWriterUtil.putShort(buffer, 4, (short) 0);
		OleWriterUtil.putShort(buffer, 6, (short) 1);
		output.write(buffer, 0, 8);
		bytesWritten += 8;
	}

	/**
	 * Function used to write the series text records
	 */
	private void writeSeriesText(String text) throws IOException {
		// Null or empty text writes no record at all.
		int len = 0;
		if (text != null && text.length() > 0)
			len = text.length();

		if (len > 0) {
			// new SeriesTextRecord
			SeriesTextRecord seriesTextRecord = new SeriesTextRecord();

			// fill in all the properties
			seriesTextRecord.setText(text);
			seriesTextRecord.cP((short) 0);
			seriesTextRecord.tV(len);
			seriesTextRecord.X((byte) 1);

			// serialize the record
			int written = seriesTextRecord.a(0, buffer, biffContext);
			output.write(buffer, 0, written);
			bytesWritten += written;
		}
	}

	/**
	 * Function used to write the series data of the indicated series
	 * 
	 * @param series
	 *            a reference to the series model
	 * @param seriesIndex
	 *            the series index
	 */
	private void writeSeries(org.apache.poi.hssf.usermodel.n series, int seriesIndex)
			throws IOException {
		// write "series" record
		writeSeriesRecord(series);

		// write "begin" record
		writeBegin();

		// {1,0}
		String seriesTitle = series.aZC();
		// With a title, the reference uses type 1 and is followed by the text record. Without one,
		// it uses type 2 and no text is written.
		if (seriesTitle != null) {
			writeTextReference((byte) 0, (byte) 1, series.p(_workbook));
			writeSeriesText(seriesTitle);
		} else {
			writeTextReference((byte) 0, (byte) 2, series.p(_workbook));
		}

		// {2,0}
		writeTextReference((byte) 1, (byte) 2, series.o(_workbook));

		// {3,0}
		writeTextReference((byte) 2, (byte) 2, series.q(_workbook));

		// {4,0}
		writeTextReference((byte) 3, (byte) 1, null);

		// write point format records
		writePointFormats(series);

		// write index record
		writeIndex(seriesIndex);

		// write "end" record
		writeEnd();
	}

	/**
	 * Function used to write the "series" record indicated by the index
	 * 
	 * @param series
	 *            a reference to the series model.
	 */
	private void writeSeriesRecord(org.apache.poi.hssf.usermodel.n series) throws IOException {
		// new SeriesRecord
		SeriesRecord seriesRecord = new SeriesRecord();

		// set defaults
		seriesRecord.cN((short) 1);
		seriesRecord.bh((short) 1);
		seriesRecord.cL((short) series.bQu());
		seriesRecord.cM((short) series.bQm());
		seriesRecord.cK((short) 1);
		seriesRecord.cO((short) 0);

		// serialize the record
		int written = seriesRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "axis used record"
	 */
	private void writeAxisUsed() throws IOException {
		// new AxisUsedRecord
		AxisUsedRecord axisRecord = new AxisUsedRecord();

		// fill in the properties
		short count = 1;
		// In mode 7 secondary groups are added to the count only when bPP is positive and bPK
		// exceeds it. writeAxes applies the same test when deciding whether to write secondary
		// groups.
		if (_chart.bPs() == 7) {
			count = (short) _chart.bPN();
			int seriesCount = _chart.bPP();
			if (seriesCount > 0
					&& _chart.bPK() > seriesCount) {
				count += seriesCount;
			}
		}
		axisRecord.aI(count);

		// serialize the record
		int written = axisRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "axis parent" record
	 * 
	 * @param firstAxis
	 */
	private void writeAxisParent(boolean firstAxis) throws IOException {
		// new AxisParentRecord
		AxisParentRecord axisParentRecord = new AxisParentRecord();

		// fill in the properties
		if (firstAxis) {
			axisParentRecord.aC((short) 0);
		} else {
			axisParentRecord.aC((short) 1);
		}
		axisParentRecord.HI(90);
		axisParentRecord.setY(750);
		axisParentRecord.setWidth(3210);
		axisParentRecord.setHeight(3050);

		// serialize the record
		int written = axisParentRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the DAT record
	 */
	private void writeDat() throws IOException {
		// new DatRecord
		DatRecord datRecord = new DatRecord();

		// fill in properties
		datRecord.hh(true);

		// serialize the record
		int written = datRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the stock chart data table
	 */
	private void writeDataTable() throws IOException {
		// write "dat" record
		writeDat();

		// write begin
		writeBegin();

		// write the legend area
		writeLegendArea();

		// write end
		writeEnd();
	}

	/**
	 * Function used to write the axes of the chart
	 */
	private void writeAxes() throws IOException {
		short type = _chart.bPs();
		// Both fields are reset before any group is written, because writeDataSeries reads them.
		currentSeriesGroup = -1;
		currentSeriesIndex = 0;

		if (type != 7) {
			// COMPLEX AXES
			// write parent
			writeAxisParent(true);

			writeBegin();

			// write axis text format
			writeAxisTextFormat(true);

			// Mode 3 gets no category axis, no value axis and no axis labels, only the data series
			// group.
			if (_chart.bPs() != 3) {
				// write category axis
				writeCategoryAxis();

				// write the value axis
				writeValueAxis();

				// write category labels
				writeCategoryLabels(true);

				// write value labels
				writeValueLabels(true);
			}

			// write axis groups
			writeDataSeries(0, false);

			writeEnd();
		} else {
			// STOCK CHART AXES

			int idCount = _chart.bPN();
			int secondaryCount = _chart.bPP();
			// Secondary groups are written only if bPP is positive and bPK exceeds it; otherwise
			// the count is zero.
			secondaryCount = (secondaryCount > 0)
					&& (_chart.bPK() > secondaryCount) ? secondaryCount
					: 0;

			// write axes for main series
			for (int index = 0; index < idCount; index++) {
				currentSeriesIndex = index;
				// Indexes for which KF returns true get no axis group at all.
				if (!_chart.KF(index)) {

					// write the parent record
					if (index == 0)
						writeAxisParent(true);
					else
						writeAxisParent(false);

					writeBegin();

					// write axis text format
					if (index == 0)
						writeAxisTextFormat(true);
					else
						writeAxisTextFormat(false);

					// Must be set before writeDataSeries, which writes only the series whose order
					// equals this group.
					currentSeriesGroup = _chart.KB(index);

					boolean secondary = _chart
							.KE(currentSeriesGroup);
					// Category and value axes are written only when KE does not report the group
					// as secondary.
					if (!secondary) {
						// write category axis
						writeCategoryAxis();

						// write the value axis
						writeValueAxis();
					}

					// write the data series
					writeDataSeries(index, secondaryCount > 0);

					writeEnd();
				}
			}

			// write axes for second series
			for (int index = 0; index < secondaryCount; index++) {
				// Secondary groups continue the numbering after the main ones. With idCount 2, the
				// first secondary group gets index 2.
				currentSeriesIndex = index + idCount;

				// write the parent record
				writeAxisParent(false);

				writeBegin();

				// write axis text format
				writeAxisTextFormat(false);

				currentSeriesGroup = -1;
				writeSecondarySeries(index);

				writeEnd();
			}
		}
	}

	/**
	 * Function called to write the Axis text format records
	 * 
	 * @param isAxisFormat
	 *            flag indicating whether the text frame gets the axis sizes
	 *            (otherwise all values are 0).
	 */
	private void writeAxisTextFormat(boolean isAxisFormat) throws IOException {
		if (isAxisFormat) {
			// Only the first group gets real sizes; every other group gets all zeros.
			writeTextFrame((short) 2, (short) 90, (short) 2000, (short) 3000,
					(short) 8000);
		} else {
			writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
		}
	}

	/**
	 * Function used to write the "axis" record indicated by the axis type
	 * 
	 * @param axisType
	 */
	private void writeAxis(short axisType) throws IOException {
		// new AxisRecord
		AxisRecord axisRecord = new AxisRecord();

		// fill in the properties
		axisRecord.aC(axisType);

		// serialize the record
		int written = axisRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the category axis data records
	 */
	private void writeCategoryData() throws IOException {
		// let the chart write the record, if it has one
		if (_chart.bPB()) {
			// The byte count is taken from the chart's own return value.
			bytesWritten += _chart.a(output, buffer, biffContext);
			return;
		}

		// alloc the space in the buffer and write the record
		OleWriterUtil.putShort(buffer, 0, (short) 4128);
		// Body length 8 plus the 4-byte header gives 12 bytes.
		OleWriterUtil.putShort(buffer, 2, (short) 8);
		OleWriterUtil.putShort(buffer, 4, (short) 1);
		OleWriterUtil.putShort(buffer, 6, (short) 1);

		OleWriterUtil.putShort(buffer, 8, (short) 1);
		OleWriterUtil.putShort(buffer, 10, (short) 1);

		output.write(buffer, 0, 12);
		bytesWritten += 12;
	}

	/**
	 * Function used to write the "value range" record
	 */
	private void writeValueRange() throws IOException {
		// let the chart write the record, if it has one
		if (_chart.bPC()) {
			bytesWritten += _chart.b(output, buffer,
					biffContext);
			return;
		}

		// new ValueRangeRecord
		ValueRangeRecord valueRangeRecord = new ValueRangeRecord();

		// fill in the properties
		valueRangeRecord.ia(true);
		valueRangeRecord.hY(true);
		valueRangeRecord.hX(true);
		valueRangeRecord.hW(true);
		valueRangeRecord.hZ(true);

		// serialize the record
		int written = valueRangeRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "object link" text record indicated
	 * 
	 * @param linkType
	 *            the link type according to the standard.
	 */
	private void writeObjectLink(short linkType) throws IOException {
		// new ObjectLinkRecord
		ObjectLinkRecord objectLinkRecord = new ObjectLinkRecord();

		// fill in the properties
		objectLinkRecord.cm(linkType);
		objectLinkRecord.cn((short) 0);
		objectLinkRecord.co((short) 0);

		// serialize the record
		int written = objectLinkRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the axis line format for the section specified
	 * 
	 * @param section
	 *            the section specifier
	 */
	private void writeAxisLineFormat(short section) throws IOException {
		// new AxisLineFormatRecord
		AxisLineFormatRecord axisLineFormatRecord = new AxisLineFormatRecord();

		// fill in the properties
		axisLineFormatRecord.aC(section);

		// serialize the record
		int written = axisLineFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the series line format record
	 * 
	 * @param color
	 *            line color
	 */
	private void writeSeriesLineFormat(int color) throws IOException {
		// new SeriesLineFormatRecord
		SeriesLineFormatRecord seriesLineFormatRecord = new SeriesLineFormatRecord();

		// fill in all the properties
		seriesLineFormatRecord.setColor(toBiffColor(color));
		seriesLineFormatRecord.cG((short) 0);
		seriesLineFormatRecord.cH((short) -1);
		seriesLineFormatRecord.cI((short) 0x0004);
		seriesLineFormatRecord.cJ(_workbook
				.bSK()
				.b((byte) ((color & 0x00ff0000) >> 16),
						(byte) ((color & 0x0000ff00) >> 8),
						(byte) (color & 0x000000ff)).bIA());

		// serialize the record
		int written = seriesLineFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the series border
	 */
	private void writeSeriesBorder() throws IOException {
		// line records (set colors) with Type=0 and Type=3
		writeAxisLineFormat((short) 0);
		// Section 0 uses bPn. Section 3 uses the fill color bPl, darkened.
		writeSeriesLineFormat(_chart.bPn());
		writeAxisLineFormat((short) 3);
		writeSeriesLineFormat(darkenColor(_chart.bPl()));

		// area record
		writeAreaFormat(_chart.bPl(), (short) 0xffff);
	}

	/**
	 * Function used to write the series border with the additional Type=1 line
	 */
	private void writeSeriesBorderWithShadow() throws IOException {
		// line records (set colors) with Type=0, Type=1 and Type=3
		writeAxisLineFormat((short) 0);
		writeSeriesLineFormat(_chart.bPn());
		writeAxisLineFormat((short) 1);
		writeSeriesLineFormat(_chart.bPn());
		writeAxisLineFormat((short) 3);
		writeSeriesLineFormat(darkenColor(_chart.bPl()));

		// area record
		writeAreaFormat(_chart.bPl(), (short) 0xffff);
	}

	/**
	 * Function used to write an area format record
	 * 
	 * @param foregroundColor
	 *            the foreground color of the area format record
	 * @param backgroundColor
	 *            the background color of the area format record
	 */
	private void writeAreaFormat(int foregroundColor, int backgroundColor)
			throws IOException {
		// new AreaFormatRecord
		AreaFormatRecord areaFormatRecord = new AreaFormatRecord();

		// fill in all the properties
		areaFormatRecord.HB(toBiffColor(foregroundColor));
		areaFormatRecord.setBackgroundColor(toBiffColor(backgroundColor));
		areaFormatRecord.aw((short) 1);

		ad palette = _workbook.bSK();

		areaFormatRecord.ax(palette.b(
				(byte) ((foregroundColor & 0x00ff0000) >> 16),
				(byte) ((foregroundColor & 0x0000ff00) >> 8),
				(byte) (foregroundColor & 0x000000ff)).bIA());

		areaFormatRecord.gI(false);
		areaFormatRecord.ay(palette.b(
				(byte) ((backgroundColor & 0x00ff0000) >> 16),
				(byte) ((backgroundColor & 0x0000ff00) >> 8),
				(byte) (backgroundColor & 0x000000ff)).bIA());

		// serialize the record
		int written = areaFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the "chart format" record, to be used for a series
	 * 
	 * @param id
	 *            the series id
	 * @param pointSeries
	 *            flag indicating if the data series is point oriented
	 */
	private void writeChartFormat(short id, boolean pointSeries)
			throws IOException {
		// new ChartFormatRecord
		ChartFormatRecord chartFormatRecord = new ChartFormatRecord();

		// fill in all properties
		chartFormatRecord.aV(id);
		// Either a point series or display mode 3 sets hc; otherwise it keeps its default.
		if (pointSeries) {
			chartFormatRecord.hc(true);
		}
		if (_chart.bPs() == 3) {
			chartFormatRecord.hc(true);
		}

		// serialize the record
		int written = chartFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to darken an RGBa color by 18%
	 * 
	 * @param color
	 *            an int representing a RGBa color
	 * @return the darkened color
	 */
	private int darkenColor(int color) {
		// return a color that is 18% darker
		int r = ((color & 0x00ff0000) >> 16) * 82 / 100;
		int g = ((color & 0x0000ff00) >> 8) * 82 / 100;
		int b = (color & 0x000000ff) * 82 / 100;

		// Integer division truncates and alpha is forced to 0xff. For example, RGB 200, 100, 50
		// becomes 164, 82, 41, and 255 becomes 209.
		return 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8)
				| ((b & 0xff));
	}

	/**
	 * Function used to write the category axis records
	 */
	private void writeCategoryAxis() throws IOException {
		// write the "axis" record with type = 0
		writeAxis((short) 0);

		// write "begin" record, category data, "axis options", "tick", "font
		// index records", series border and "end" records
		writeBegin();
		// Order inside the category axis is: data, options, tick, font index, border.
		writeCategoryData();
		writeAxisOptions();
		writeTick();
		writeFontIndex();
		writeSeriesBorder();
		writeEnd();
	}

	/**
	 * Function used to write the value axis records
	 */
	private void writeValueAxis() throws IOException {
		// write the axis record with type = 1
		writeAxis((short) 1);

		// write "begin", value range, "tick", "font index", "line" and "end"
		// records
		writeBegin();
		writeValueRange();
		writeTick();
		writeFontIndex();
		writeSeriesBorderWithShadow();
		writeEnd();
	}

	/**
	 * Function used to write the records indicated for each data series
	 * 
	 * @param index
	 *            the index of the axis group
	 * @param existsSecondaryGroup
	 *            a flag indicating if secondary axis groups are written
	 */
	private void writeDataSeries(int index, boolean existsSecondaryGroup)
			throws IOException {
		short type = _chart.bPs();

		if (type != 7) {
			// write ChartFormat record for the group
			writeChartFormat((short) 0, 
					type == 3);

			// write begin/end for data series plus plot type
			writeBegin();
			// Passing -1 makes the chart type writers use chart-wide flags instead of per-series
			// ones.
			writeChartType(type, -1);

			// write "legend area"
			writeLegendArea();

			// write "data labels"
			writeDataLabels((short) 4);

			writeEnd();
		} else {
			int seriesCount = _chart.bPK();

			for (int i = 0; i < seriesCount; i++) {
				int chartType = _chart.Kt(i);
				int order = _chart.Ku(i);

				// Series with a negative order belong to the group at index 0. All other series
				// belong to the group whose id equals their order.
				if ((index == 0 && order < 0)
						|| ((-1 != currentSeriesGroup) && (currentSeriesGroup == order))) {
					// When secondary groups exist, type 3 series with a negative order are skipped
					// here and left to writeSecondarySeries.
					if (!existsSecondaryGroup || (chartType != 3) || (order >= 0)) {
						// write ChartFormat record
						writeChartFormat((short) i, 
								chartType == 3);

						// write "begin" record
						writeBegin();

						// write the chart type record(s)
						writeChartType(chartType, i);

						// Legend and data labels go only into the first group, and only when bPQ
						// is set. Otherwise writeChartBody writes them as a data table.
						if (currentSeriesIndex == 0 && _chart.bPQ()) {
							// write "legend area"
							writeLegendArea();

							// write "data labels"
							writeDataLabels((short) 4);
						}

						// write the series list record
						writeSeriesList(i);

						// write the "end" record
						writeEnd();
					}
				}
			}
		}
	}

	/**
	 * Function used to write the secondary series of axes group used
	 */
	private void writeSecondarySeries(int index) throws IOException {
		int seriesCount = _chart.bPK();
		int secondary = -1;

		for (int i = 0; i < seriesCount; i++) {
			int chartType = _chart.Kt(i);
			int order = _chart.Ku(i);

			// Matching series are counted from 0, so index 0 picks the first series that has a
			// negative order and type 3.
			if ((order < 0) && (chartType == 3)) {
				secondary++;
				if (secondary == index) {
					// write ChartFormat record
					writeChartFormat((short) i, true);

					// write "begin" record
					writeBegin();

					// write the chart type record(s)
					writeChartType(chartType, i);

					// write the series list record
					writeSeriesList(i);

					// write the "end" record
					writeEnd();
				}
			}
		}
	}

	/**
	 * Function used to write the chart type records according to plot mode
	 * indicated
	 * 
	 * @param plotMode
	 *            the plot mode of the data series
	 */
	private void writeChartType(int plotMode, int seriesIndex)
			throws IOException {
		// Any plot mode not listed falls through to a clustered bar record.
		switch (plotMode) {
		case 0:
			writeSeriesFlags(seriesIndex);
			break;
		case 3:
			writeBarFlag(seriesIndex);
			break;
		case 5:
			writeAreaFlags(seriesIndex);
			break;
		case 6:
			writeBarRecord(false, seriesIndex);
			break;
		default:
			writeBarRecord(true, seriesIndex);
			break;
		}

		// Every chart type record is followed by text properties and, when bPr is set, a data
		// label format.
		writeTextProperties(seriesIndex);

		if (_chart.bPr()) {
			writeDataLabelFormat();
		}
	}

	/**
	 * Function used to write the bar chart type records
	 * 
	 * @param clustered
	 *            flag indicating if the bars are clustered
	 */
	private void writeBarRecord(boolean clustered, int seriesIndex)
			throws IOException {
		// new BarRecord
		BarRecord barRecord = new BarRecord();

		// fill in all the properties
		if (_chart.bPd()) {
			barRecord.aO((short) -100);
		} else {
			barRecord.aO((short) 0);
		}

		barRecord.aP((short) 120);

		// A negative seriesIndex selects the chart-wide flags; any other value selects the
		// per-series flags from Kv and Kw.
		if (seriesIndex < 0) {
			// chart information
			if (_chart.bPd()) {
				barRecord.gS(true);
			} else {
				barRecord.gS(false);
			}

			if (_chart.bPe()) {
				barRecord.gT(true);
			} else {
				barRecord.gT(false);
			}
		} else {
			// series information
			if (_chart.Kv(seriesIndex)) {
				barRecord.gS(true);
			} else {
				barRecord.gS(false);
			}

			if (_chart.Kw(seriesIndex)) {
				barRecord.gT(true);
			} else {
				barRecord.gT(false);
			}
		}

		barRecord.gR(clustered);

		// serialize the record
		int written = barRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the chart type record with id 4120. Alloc needed
	 * space in buffer
	 */
	private void writeSeriesFlags(int seriesIndex) throws IOException {
		OleWriterUtil.putShort(buffer, 0, (short) 4120);
		// Body length 2, so 6 bytes are written. Bits are tallBar=1, resize=2, ignBlank=4; both Kv
		// and Kw true gives 3.
		OleWriterUtil.putShort(buffer, 2, (short) 2);

		final BitField tallBar = BitFieldFactory.getInstance(1);
		final BitField resize = BitFieldFactory.getInstance(2);
		final BitField ignBlank = BitFieldFactory.getInstance(4);

		short nValue = 0;

		if (seriesIndex < 0) {
			// chart info
			nValue = tallBar.setShortBoolean(nValue, _chart.bPd());
			nValue = resize.setShortBoolean(nValue, _chart.bPe());
			nValue = ignBlank.setShortBoolean(nValue, false);
		} else {
			// series info
			nValue = tallBar.setShortBoolean(nValue, _chart.Kv(seriesIndex));
			nValue = resize.setShortBoolean(nValue, _chart.Kw(seriesIndex));
			nValue = ignBlank.setShortBoolean(nValue, false);
		}

		OleWriterUtil.putShort(buffer, 4, nValue);
		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the chart type record with id 4121. Alloc needed
	 * space on buffer
	 */
	private void writeBarFlag(int seriesIndex) throws IOException {
		OleWriterUtil.putShort(buffer, 0, (short) 4121);
		// Body length 6, so 10 bytes are written. Offsets 4 and 6 are zero and the flags sit at
		// offset 8.
		OleWriterUtil.putShort(buffer, 2, (short) 6);
		OleWriterUtil.putShort(buffer, 4, (short) 0);
		OleWriterUtil.putShort(buffer, 6, (short) 0);

		final BitField resize = BitFieldFactory.getInstance(1);
		final BitField ignBlank = BitFieldFactory.getInstance(2);

		short nValue = 0;

		nValue = resize.setShortBoolean(nValue, false);
		// ignBlank is set to the inverse of bPr.
		if (_chart.bPr()) {
			nValue = ignBlank.setShortBoolean(nValue, false);
		} else {
			nValue = ignBlank.setShortBoolean(nValue, true);
		}

		OleWriterUtil.putShort(buffer, 8, nValue);

		output.write(buffer, 0, 10);
		bytesWritten += 10;
	}

	/**
	 * Function used to write the "area" ChartType record according to the
	 * indicated series. Alloc needed space on buffer
	 */
	private void writeAreaFlags(int seriesIndex) throws IOException {
		OleWriterUtil.putShort(buffer, 0, (short) 4122);
		OleWriterUtil.putShort(buffer, 2, (short) 2);

		final BitField tallBar = BitFieldFactory.getInstance(1);
		final BitField resize = BitFieldFactory.getInstance(2);
		final BitField ignBlank = BitFieldFactory.getInstance(4);

		short nValue = 0;

		if (seriesIndex < 0) {
			// chart info
			nValue = tallBar.setShortBoolean(nValue, _chart.bPd());
			nValue = resize.setShortBoolean(nValue, _chart.bPe());
			nValue = ignBlank.setShortBoolean(nValue, false);
		} else {
			// series info
			nValue = tallBar.setShortBoolean(nValue, _chart.Kv(seriesIndex));

			nValue = resize.setShortBoolean(nValue, _chart.Kw(seriesIndex));

			nValue = ignBlank.setShortBoolean(nValue, false);
		}

		OleWriterUtil.putShort(buffer, 4, nValue);

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the "Data label format" record (not for display
	 * mode 3)
	 */
	private void writeDataLabelFormat() throws IOException {
		// Skipped in display mode 3. Body length 14, so 18 bytes are written.
		if (_chart.bPs() != 3) {
			// alloc needed space in the buffer
			OleWriterUtil.putShort(buffer, 0, (short) 4154);
			OleWriterUtil.putShort(buffer, 2, (short) 0x000e);
			OleWriterUtil.putShort(buffer, 4, (short) 0x0014);
			OleWriterUtil.putShort(buffer, 6, (short) 0x000f);
			OleWriterUtil.putShort(buffer, 8, (short) 0x001e);
			OleWriterUtil.putShort(buffer, 10, (short) 0x0034);
			OleWriterUtil.putShort(buffer, 12, (short) 0x0064);
			OleWriterUtil.putShort(buffer, 14, (short) 0x0096);
			OleWriterUtil.putShort(buffer, 16, (short) 0x0012);

			output.write(buffer, 0, 18);
			bytesWritten += 18;
		}
	}

	/**
	 * Function used to write a text reference indicated by the specified type
	 * with the range indicated
	 * 
	 * @param id
	 *            the id of the cell range to be used.
	 * @param type
	 *            the chart data type as defined in the standard.
	 * @param range
	 *            a reference to the range to be serialized or a null reference,
	 *            which will not use an external reference.
	 */
	private void writeTextReference(byte id, byte type, org.apache.poi.hssf.b.b range) throws IOException {
		// initial values
		byte[] data = null;
		int dataLen = 5;

		// Data layouts: the single position without an index is 5 bytes (tag plus two shorts) and
		// 7 with the index first; the area without an index is 9 bytes (tag plus four shorts) and
		// 11 with the index first. dataLen must equal the array length.
		if (range != null) {
			// get the external reference index
			int indexBase = lookupColorIndex(range.bTu());

			// When Xt is true, only bDa and bCd are written.
			if (range.Xt()) {
				if (indexBase == -1) {
					// not in the list, alloc minimum data length
					data = new byte[5];
					data[0] = 0x24;
					OleWriterUtil.putShort(data, 1, (short) range.bDa());
					OleWriterUtil.putShort(data, 3, (short) range.bCd());
				} else {
					// present in the list, the reference index is written first
					data = new byte[7];
					data[0] = 0x3a;
					OleWriterUtil.putShort(data, 1, (short) indexBase);
					OleWriterUtil.putShort(data, 3, (short) range.bDa());
					OleWriterUtil.putShort(data, 5, (short) range.bCd());
					dataLen = 7;
				}
			} else if (indexBase == -1) {
				// not in the list
				data = new byte[9];
				data[0] = 0x25;
				OleWriterUtil.putShort(data, 1, (short) range.bDa());
				OleWriterUtil.putShort(data, 3, (short) range.bDb());
				OleWriterUtil.putShort(data, 5, (short) range.bCd());
				OleWriterUtil.putShort(data, 7, (short) range.bCe());
				dataLen = 9;
			} else {
				// present in the list, the reference index is written first
				data = new byte[11];
				data[0] = 0x3b;
				OleWriterUtil.putShort(data, 1, (short) indexBase);
				OleWriterUtil.putShort(data, 3, (short) range.bDa());
				OleWriterUtil.putShort(data, 5, (short) range.bDb());
				OleWriterUtil.putShort(data, 7, (short) range.bCd());
				OleWriterUtil.putShort(data, 9, (short) range.bCe());
				dataLen = 11;
			}
		} else if (id == 2) {
			// Without a range, id 2 uses type 0 and every other id uses type 1, both with no data.
			dataLen = 0;
			type = 0;
		} else {
			dataLen = 0;
			type = 1;
		}

		// new ArrayIndicationRecord
		AIRecord arrayIndRecord = new AIRecord(id, type, dataLen, data);

		// serialize the record
		int written = arrayIndRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to lookup the ID used for the external reference to the
	 * given index
	 * 
	 * @param index
	 *            the index requested
	 * @return the value indicating the reference id or -1 if none is found
	 */
	private int lookupColorIndex(final int index) {
		int refId = -1;

		// Returns -1 for a null workbook, a negative index, or a negative lookup result.
		if (_workbook != null && index >= 0) {
			int temp = _workbook.iR(index);
			if (temp >= 0) {
				refId = temp;
			}
		}

		return refId;
	}

	/**
	 * Function used to write the group index records
	 */
	private void writeGroupIndex(final short index) throws IOException {
		// alloc space in the buffer and write the record
		OleWriterUtil.putShort(buffer, 0, (short) 4197);
		// Body length 2, so 6 bytes are written.
		OleWriterUtil.putShort(buffer, 2, (short) 2);
		OleWriterUtil.putShort(buffer, 4, index);

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the category axis labels
	 */
	private void writeCategoryLabels(boolean bUseLabels) throws IOException {
		// write series name text
		writeSeriesNameText();

		// write the "begin" record
		writeBegin();

		// write the "text frame" record
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);

		// write font index
		writeFontIndex();

		// write text reference
		writeTextReference((byte) 0, (byte) 1, null);

		// write the label text
		if (bUseLabels) {
			writeSeriesText(_chart.bPu());
		}

		// write the object link record
		writeObjectLink((short) 3);

		// write the "end" record
		writeEnd();
	}

	/**
	 * Function used to write the value axis labels
	 */
	private void writeValueLabels(boolean bUseLabels) throws IOException {
		// write value labels
		writeSubtitleText();

		// write the "begin" record
		writeBegin();

		// write the "text frame" record
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);

		// write font index
		writeFontIndex();

		// write text reference
		writeTextReference((byte) 0, (byte) 1, null);

		// write the label text
		if (bUseLabels) {
			writeSeriesText(_chart.bPv());
		}

		// write the object link record
		writeObjectLink((short) 2);

		// write the "end" record
		writeEnd();
	}

	/**
	 * Function used to write the legend frame and data
	 */
	private void writeLegend() throws IOException {
		// new LegendRecord
		LegendRecord legendRecord = new LegendRecord();

		// fill in all properties
		legendRecord.ht(true);
		legendRecord.hx(true);
		legendRecord.hy(true);
		legendRecord.hz(true);
		legendRecord.hA(true);
		legendRecord.R((byte) 1);
		legendRecord.K((byte) 7);
		legendRecord.Iw(3090);
		legendRecord.Ix(1000);
		legendRecord.Iy(900);
		legendRecord.Iz(2000);

		// serialize the record
		int written = legendRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the legend area and properties
	 */
	private void writeLegendArea() throws IOException {
		// only if enabled in the chart
		if (_chart.bPR()) {
			// write the "legend record"
			writeLegend();

			// "begin"
			writeBegin();

			// "text frame"
			writeTextFrame((short) 5, (short) 3700, (short) 2000, (short) 80,
					(short) 25);

			// empty text
			writeEmptyText();

			// "frame"
			writeFrame();

			// "begin"
			writeBegin();

			// "Series lineformat"
			writeSeriesLineFormat(_chart.bPn());

			// write "AreaFormatRecord"
			writeAreaFormat(_chart.bPm(), (short) 0xffff);

			// "end"
			writeEnd();

			// "end"
			writeEnd();
		}
	}

	/**
	 * Function used to write the blank text record Format A
	 */
	private void writeBlankTextA() throws IOException {
		// new TextRecord
		TextRecord textRecord = new TextRecord();

		// fill in all the parameters
		int color = _chart.bPq();
		textRecord.IR(toBiffColor(color));
		textRecord.ab((byte) 1);
		textRecord.ac((byte) 2);
		textRecord.HI(0);
		textRecord.setY(0);
		textRecord.setWidth(0);
		textRecord.setHeight(0);
		textRecord.bv((short) 0);
		textRecord.cS((short) 1);
		textRecord.hQ(false);
		textRecord.hR(true);
		textRecord
				.cT(_workbook
						.bSK()
						.b((byte) ((color & 0x00ff0000) >> 16),
								(byte) ((color & 0x0000ff00) >> 8),
								(byte) (color & 0x000000ff)).bIA());

		// serialize the text record
		int written = textRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the blank text record Format B
	 */
	private void writeBlankTextB() throws IOException {
		// new TextRecord
		TextRecord textRecord = new TextRecord();

		// fill in all the parameters
		int color = _chart.bPq();
		textRecord.IR(toBiffColor(color));
		textRecord.ab((byte) 2);
		textRecord.ac((byte) 2);
		textRecord.HI(0);
		textRecord.setY(0);
		textRecord.setWidth(0);
		textRecord.setHeight(0);
		textRecord.bv((short) 0);
		textRecord.cS((short) 1);

		textRecord.hQ(false);
		textRecord.hR(false);
		textRecord.hS(true);
		textRecord.hT(true);
		textRecord.hU(true);

		textRecord
				.cT(_workbook
						.bSK()
						.b((byte) ((color & 0x00ff0000) >> 16),
								(byte) ((color & 0x0000ff00) >> 8),
								(byte) (color & 0x000000ff)).bIA());

		// serialize the text record
		int written = textRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the data format record with the index indicated
	 * 
	 * @param pointIndex
	 *            the related point index
	 */
	private void writeDataFormat(short pointIndex) throws IOException {
		// new DataFormatRecord
		DataFormatRecord dataFormatRecord = new DataFormatRecord();

		// fill in all properties
		dataFormatRecord.be(pointIndex);
		dataFormatRecord.bf((short) 0);

		// serialize the record
		int written = dataFormatRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the series index record
	 */
	private void writeSeriesIndex() throws IOException {
		// alloc needed space and write the record
		OleWriterUtil.putShort(buffer, 0, (short) 4107);
		OleWriterUtil.putShort(buffer, 2, (short) 2);
		OleWriterUtil.putShort(buffer, 4, (short) 0);

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the empty text record
	 */
	private void writeEmptyText() throws IOException {
		// "blank text [type=1]"
		writeBlankTextA();

		// "begin"
		writeBegin();

		// "text frame"
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);

		// "font index"
		writeFontIndex();

		// "text reference"
		writeTextReference((byte) 0, (byte) 1, null);

		// "end"
		writeEnd();
	}

	/**
	 * Function used to write the series related point records, such as auto
	 * format records, series line and area format records, etc.
	 * 
	 * @param series
	 *            a reference to the series model.
	 */
	private void writePointFormats(org.apache.poi.hssf.usermodel.n series) throws IOException {
		// series independent stuff
		writeDataFormat((short) -1);

		// "begin"
		writeBegin();

		// "autoformat" record
		if (_chart.bPr()) {
			// The autoformat record is written only when bPr is set.
			writeAutoFormat();
		}

		int displayMode = _chart.bPs();

		// Line and area formats are written only for a non-null series, outside mode 3, and when
		// bQa is false.
		if (series != null) {
			if (displayMode != 3) {
				if (!series.bQa()) {
					writeSeriesLineFormat(series.Rj());

					// write the area record with foreground color as per
					// series info
					writeAreaFormat(series.bPX(), (short) 0xffff);
				}
			}
		}

		// write the series index
		if (_chart.bPs() == 3)
			writeSeriesIndex();

		writeEnd();

		// point dependent stuff
		if (_chart.bPs() == 3) {
			// compute the number of points
			final int row0 = series.bQf();
			// In mode 3 the series must not be null here. There is one data format per cell of the
			// range: rows 2..3 and columns 1..3 give 3*2 = 6 points.
			final int col0 = series.bQg();
			final int len = (series.bQh() - col0 + 1)
					* (series.bQi() - row0 + 1);

			int color = 0;

			// write format for each point
			for (int i = 0; i < len; i++) {
				// Point indexes start at 0, unlike the series-wide record above, which uses -1.
				writeDataFormat((short) i);
				writeBegin();

				if (_chart.bPr()) {
					// "autoformat"
					writeAutoFormat();
				}

				if (!series.bQa()) {
					// "series line format"
					// "area format"
					color = pointColor(i, series);
					writeSeriesLineFormat(color);
					writeAreaFormat(color, (short) 0xffff);
				}

				// "series index"
				writeSeriesIndex();

				// "end"
				writeEnd();
			}
		}
	}

	/**
	 * Function used to return the appropriate color for the specified point
	 * index
	 * 
	 * @param index
	 *            the index of the point
	 * @param series
	 *            a reference to the series model.
	 */
	private int pointColor(int index, org.apache.poi.hssf.usermodel.n series) {
		// search for the color in series list
		int baseColor = 0;
		if (index >= 0) {
			// retrieve the number of custom colors in the series
			int count = series.bPW();
			if (count > 0) {
				// Colors cycle through the series list, and level counts completed cycles. With 6
				// colors, index 8 gives entry 2 at level 1, which is then blended.
				int sel = index % count;
				int level = index / count;

				// retrieve the color from the list
				baseColor = series.lP(sel);
				if (level != 0) {
					baseColor = blendColor(baseColor, level);
				}
			} else {
				// lookup in the default colors list
				int length = defaultColors.length;

				// The same cycling is applied to defaultColors when the series defines no colors.
				int sel = index % length;
				int level = index / length;

				// retrieve the corresponding color
				baseColor = defaultColors[sel];
				if (level != 0) {
					baseColor = blendColor(baseColor, level);
				}
			}
		} else {
			// A negative index always gets the first default color.
			baseColor = defaultColors[0];
		}

		return baseColor;
	}

	/**
	 * Function used to blend colors
	 * 
	 * @param baseColor
	 *            the base color
	 * @param level
	 *            the level of blending
	 * @return a new RGB color with specified components
	 */
	private int blendColor(int baseColor, int level) {
		int value = 0;

		// adjust the components values
		value |= ((baseColor & 0x00ff0000) >> 16) + level & 0x000000ff;
		value = value << 8;

		value |= 0xff0000;

		value |= ((baseColor & 0x0000ff00) >> 8) + level & 0x000000ff;
		value = value << 8;

		value |= (baseColor & 0x000000ff) + level & 0x000000ff;

		return value;
	}

	/**
	 * Function used to write the dimensions record
	 */
	private void writeDimensions() throws IOException {
		// new DimensionsRecord
		DimensionsRecord dimensionsRecord = new DimensionsRecord();

		// compute number of series
		int series = _chart.bPw();
		// Mode 3 counts at most one series.
		series = _chart.bPs() == 3 ? series > 1 ? 1
				: series
				: series;

		// compute the maximum row value
		int maxRow = 0;
		for (int i = 0; i < series; i++) {
			org.apache.poi.hssf.usermodel.n tmp = _chart.Ko(i);
			if (tmp != null) {
				int rows = tmp.bQm();
				maxRow = maxRow < rows ? rows : maxRow;
			}
		}

		// fill in all properties
		dimensionsRecord.Ie(0);
		// The largest bQm among the counted series becomes maxRowCount, which later drives the
		// blank padding.
		dimensionsRecord.If(maxRow);
		dimensionsRecord.bk((short) 0);
		dimensionsRecord.bl((short) series);

		// used to pad the series values with blanks
		maxRowCount = maxRow;

		// serialize the record
		int written = dimensionsRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the tick record
	 */
	private void writeTick() throws IOException {
		// new TickRecord
		TickRecord tickRecord = new TickRecord();

		// fill in all parameters
		tickRecord.ad((byte) 2);
		tickRecord.ae((byte) 2);
		tickRecord.af((byte) 1);
		tickRecord.ag((byte) 1);

		int color = _chart.bPq();
		tickRecord.IS(toBiffColor(color));

		tickRecord
				.cV(_workbook
						.bSK()
						.b((byte) ((color & 0x00ff0000) >> 16),
								(byte) ((color & 0x0000ff00) >> 8),
								(byte) (color & 0x000000ff)).bIA());

		// serialize the tick record
		int written = tickRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the default label text record
	 * 
	 * @param labelId
	 *            the label id: 0, 1, 2 or 3.
	 */
	private void writeDefaultLabelText(short labelId) throws IOException {
		// new DefaultDataLabelTextPropertiesRecord
		DefaultDataLabelTextPropertiesRecord defaultDataLabel = new DefaultDataLabelTextPropertiesRecord();

		// fill in all the parameters
		defaultDataLabel.bh(labelId);

		// serialize the record
		int written = defaultDataLabel.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the frame and fill properties of the chart unit
	 */
	private void writeFrame() throws IOException {
		// new FrameRecord
		FrameRecord frameRecord = new FrameRecord();

		// fill in all parameters
		frameRecord.ht(true);

		// serialize the frame record
		int written = frameRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the label properties for the indicated id
	 * 
	 * @param labelId
	 *            the link type of the label
	 */
	private void writeDataLabel(short labelId) throws IOException {
		// write blank text B
		writeBlankTextB();

		// write begin
		writeBegin();

		// write text frame
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);

		// write font index
		writeFontIndex();

		// write text reference
		writeTextReference((byte) 0, (byte) 1, null);

		// write object link
		writeObjectLink(labelId);

		// write end
		writeEnd();
	}

	/**
	 * Function used to write an empty label
	 */
	private void writeEmptyLabel() throws IOException {
		// write blank text B
		writeBlankTextB();

		// write begin
		writeBegin();

		// write text frame
		writeTextFrame((short) 2, (short) 0, (short) 0, (short) 0, (short) 0);

		// write font index
		writeFontIndex();

		// write text reference
		writeTextReference((byte) 0, (byte) 1, null);

		// write end
		writeEnd();
	}

	/**
	 * Function used to write the labels records
	 */
	private void writeLabels() throws IOException {
		// "default label text [id = 2]"
		writeDefaultLabelText((short) 2);

		// "text [blank]" [value label]
		writeEmptyLabel();

		// "default label text [id = 3]"
		writeDefaultLabelText((short) 3);

		// "text [blank]" [value label]
		writeEmptyLabel();
	}

	/**
	 * Function used to write the data labels records
	 */
	private void writeDataLabels(short format) throws IOException {
		// "default label text [id = 0]"
		writeDefaultLabelText((short) 0);

		// "Datalabels"
		writeDataLabel(format);

		// "default label text [id = 1]"
		writeDefaultLabelText((short) 1);

		// "Datalabels"
		writeDataLabel(format);
	}

	/**
	 * Function used to write the "calc count" properties of the chart
	 */
	private void writeCalcCount() throws IOException {
		// alloc needed space and write the record
		OleWriterUtil.putShort(buffer, 0, (short) 0x33);
		// Body length 2, so 6 bytes are written.
		OleWriterUtil.putShort(buffer, 2, (short) 0x2);
		OleWriterUtil.putShort(buffer, 4, (short) 0x3);

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the axis options of the chart
	 */
	private void writeAxisOptions() throws IOException {
		// new AxisOptionsRecord
		AxisOptionsRecord axisOptionsRecord = new AxisOptionsRecord();

		// fill in all properties
		axisOptionsRecord.aD((short) 0);
		axisOptionsRecord.aE((short) 0);
		axisOptionsRecord.aF((short) 1);
		axisOptionsRecord.aG((short) 0);
		axisOptionsRecord.aH((short) 1);

		axisOptionsRecord.gO(true);
		axisOptionsRecord.gP(true);
		axisOptionsRecord.gQ(true);
		axisOptionsRecord.gL(true);
		axisOptionsRecord.gK(true);
		axisOptionsRecord.gJ(true);
		axisOptionsRecord.gM(true);
		axisOptionsRecord.gN(false);

		// serialize the record
		int written = axisOptionsRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the units record
	 */
	private void writeUnits() throws IOException {
		// new UnitsRecord
		UnitsRecord unitsRecord = new UnitsRecord();

		// serialize the record
		int written = unitsRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write the index record
	 */
	private void writeIndex(int seriesIndex) throws IOException {
		// alloc space in buffer and write the record
		OleWriterUtil.putShort(buffer, 0, (short) 4165);
		OleWriterUtil.putShort(buffer, 2, (short) 2);

		// Only mode 7 writes a real position from KD; every other mode writes 0.
		if (_chart.bPs() != 7) {
			OleWriterUtil.putShort(buffer, 4, (short) 0);
		} else {
			int position = _chart.KD(seriesIndex);
			OleWriterUtil.putShort(buffer, 4, (short) position);
		}

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write a blank "autoformat" record
	 */
	private void writeAutoFormat() throws IOException {
		// alloc needed space in buffer and write the autoformat
		OleWriterUtil.putShort(buffer, 0, (short) 4191);
		OleWriterUtil.putShort(buffer, 2, (short) 2);
		buffer[4] = 0x00;
		buffer[5] = 0x00;

		output.write(buffer, 0, 6);
		bytesWritten += 6;
	}

	/**
	 * Function used to write the text properties
	 * 
	 * @param seriesIndex
	 *            the index of the current series
	 */
	private void writeTextProperties(int seriesIndex) throws IOException {
		// alloc space in buffer and write the properties
		OleWriterUtil.putShort(buffer, 0, (short) 4130);
		OleWriterUtil.putShort(buffer, 2, (short) 10);
		OleWriterUtil.putInt(buffer, 4, 0);
		OleWriterUtil.putShort(buffer, 8, (short) 0);

		// Offset 10 is 1 only for series 0 in mode 7.
		if (seriesIndex == 0
				&& _chart.bPs() == 7) {
			OleWriterUtil.putShort(buffer, 10, (short) 1);
		} else {
			OleWriterUtil.putShort(buffer, 10, (short) 0);
		}

		OleWriterUtil.putShort(buffer, 12, (short) 0x000f);

		output.write(buffer, 0, 14);
		bytesWritten += 14;
	}

	/**
	 * Function used to write the chart properties
	 */
	private void writeChartProperties() throws IOException {
		// alloc needed space in buffer and write the properties
		OleWriterUtil.putShort(buffer, 0, (short) 0xa1);
		// Body length 34, so 38 bytes are written; the buffer must be at least this long.
		OleWriterUtil.putShort(buffer, 2, (short) 34);
		OleWriterUtil.putShort(buffer, 4, (short) 0);
		OleWriterUtil.putShort(buffer, 6, (short) 100);
		OleWriterUtil.putShort(buffer, 8, (short) 1);
		OleWriterUtil.putShort(buffer, 10, (short) 1);
		OleWriterUtil.putShort(buffer, 12, (short) 1);
		OleWriterUtil.putShort(buffer, 14, (short) 0x0004);
		OleWriterUtil.putShort(buffer, 16, (short) 0x0000);
		OleWriterUtil.putShort(buffer, 18, (short) 0x0488);
		OleWriterUtil.putInt(buffer, 20, 0x00000000);
		OleWriterUtil.putInt(buffer, 24, 0x3FE00000);
		OleWriterUtil.putInt(buffer, 28, 0x00000000);
		OleWriterUtil.putInt(buffer, 32, 0x3FE00000);
		OleWriterUtil.putShort(buffer, 36, (short) 0x0001);

		output.write(buffer, 0, 38);
		bytesWritten += 38;
	}

	/**
	 * Function used to write the data record values
	 * 
	 * @param series
	 *            a reference to the series model
	 * @param seriesIndex
	 *            the series index in the list
	 */
	private void writeSeriesValues(org.apache.poi.hssf.usermodel.n series, int seriesIndex)
			throws IOException {
		// Without a cell reference (bQn false), the series' own stored values are written instead.
		if (!series.bQn()) {
			writeEmptyValues(series, seriesIndex);
			return;
		}

		// resolve the sheet reference
		int sheetIndex = 0;
		int tmpIndex = series.bQj();
		if (tmpIndex >= 0) {
			// Sheet 0 is used unless bPc is set.
			sheetIndex = 0;
			if (_chart.bPc()) {
				sheetIndex = _workbook.LF(tmpIndex);
			}

			// the referenced sheet is not present in the workbook, write the
			// series' own values
			if (sheetIndex < 0) {
				writeEmptyValues(series, seriesIndex);
				return;
			}
		}

		// retrieve the indicated sheet, if fails return
		am sheet = null;
		try {
			sheet = _workbook.LB(sheetIndex);
			// A null sheet writes nothing for this series, not even the padding.
			if (sheet == null)
				return;
		} catch (Throwable e) {
			// Any failure while fetching the sheet falls back to the stored values.
			writeEmptyValues(series, seriesIndex);
			return;
		}

		// compute range
		int row0 = series.bQf();
		int col0 = series.bQg();

		int row1 = series.bQi();
		int col1 = series.bQh();

		// Multi-row ranges are numbered row by row, as (row - row0) * width + (col - col0). For
		// rows 5..6 and columns 2..4, row 6 column 3 gives 3 + 1 = 4.
		int height = row1 - row0 + 1;
		int width = col1 - col0 + 1;
		int counter = width * height;

		if (height > 1) {
			// iterate first by rows
			int limit = 0;
			for (int row = row0; row <= row1; row++) {
				for (int col = col0; col <= col1; col++) {
					ai hssfRow = sheet.Lr(row);
					// A row missing from the sheet writes no record for any of its cells.
					if (hssfRow != null) {
						j cell = hssfRow.Ln(col);

						// write value
						int id = cell != null ? cell.bOE() : 3;
						// An absent cell, or one whose bOE() is 3, is written as a blank.
						if (cell != null && id != 3) {
							double value = 0;
							// If reading the number fails, 0 is written.
							try {
								value = cell.bOK();
							} catch (Throwable e) {
							}

							writeNumberValue(seriesIndex, col - col0 + limit,
									value);
						} else {
							// missing or blank cell
							writeBlankValue(seriesIndex, col - col0 + limit);
						}
					}
				}
				limit += width;
			}
		} else {
			// iterate by columns
			int limit = 0;
			// With a single row, limit grows by 1 per column, so the index is col - col0.
			for (int col = col0; col <= col1; col++) {
				for (int row = row0; row <= row1; row++) {
					ai hssfRow = sheet.Lr(row);
					if (hssfRow != null) {
						j cell = hssfRow.Ln(col);

						// write value
						int id = cell != null ? cell.bOE() : 3;
						if (cell != null && id != 3) {
							double value = 0;
							try {
								value = cell.bOK();
							} catch (Throwable e) {}

							writeNumberValue(seriesIndex, row - row0 + limit,
									value);
						} else {
							// missing or blank cell
							writeBlankValue(seriesIndex, row - row0 + limit);
						}
					}
				}
				limit += height;
			}
		}

		// write number of blank values
		if (maxRowCount > counter) {
			// Pads up to maxRowCount, which comes from writeDimensions, so that method must have
			// run first.
			for (int i = counter; i < maxRowCount; i++) {
				// write blank value at (seriesIndex; i)
				writeBlankValue(seriesIndex, i);
			}
		}
	}

	/**
	 * Function used to write a number value
	 * 
	 * @param indexX
	 *            serie index
	 * @param indexY
	 *            point index
	 * @param value
	 *            the number value
	 */
	private void writeNumberValue(int indexX, int indexY, double value)
			throws IOException {
		// new NumberRecord
		NumberRecord numberRecord = new NumberRecord();

		// fill in properties
		numberRecord.aA((short) indexX);
		numberRecord.lO(indexY);
		numberRecord.H(value);
		numberRecord.aQ((short) 0);

		// serialize the record
		int written = numberRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write a text blank value
	 * 
	 * @param indexX
	 *            series index
	 * @param indexY
	 *            point index
	 */
	private void writeBlankValue(int indexX, int indexY) throws IOException {
		// new Blank record
		BlankRecord blankRecord = new BlankRecord();

		// fill in properties
		blankRecord.aA((short) indexX);
		blankRecord.lO(indexY);
		blankRecord.aQ((short) 0);

		// serialize the record
		int written = blankRecord.a(0, buffer, biffContext);
		output.write(buffer, 0, written);
		bytesWritten += written;
	}

	/**
	 * Function used to write without references
	 * 
	 * @param series
	 *            a reference to the series model
	 * @param seriesIndex
	 *            the current series index
	 */
	private void writeEmptyValues(org.apache.poi.hssf.usermodel.n series, int seriesIndex)
			throws IOException {
		if (series != null) {
			// Writes stored values 0..bPV-1, then blanks up to maxRowCount. A null series writes
			// nothing.
			int counter = series.bPV();

			for (int i = 0; i < counter; i++) {
				writeNumberValue(seriesIndex, i, series.KK(i));
			}

			// write the difference as blank values
			if (maxRowCount > counter) {
				for (int i = counter; i < maxRowCount; i++) {
					// write blank value at (seriesIndex; i)
					writeBlankValue(seriesIndex, i);
				}
			}
		}
	}
	
	private TempFileManager2 tempFiles;
	/**
	 * Function used to write a chart from the cached chart records in the
	 * temporary file.
	 */
	private boolean copyChartFromTempFile(n sheet) throws IOException {
		// Returns true only when the cache was copied. It returns false when there is no cache or
		// temp file manager, the file cannot be opened, or the file is too short.
		if(_chart.bPb() && tempFiles != null){
			RandomAccessFile chartFile = tempFiles.openRandomAccessFile("charts.bin");
			if (chartFile != null){
								
				int cacheOffset = _chart.bPG();		
				int cacheSize = _chart.bPH();
				
				try {
					chartFile.seek(cacheOffset);
					// For example, with a file length of 1000 and an offset of 800, 200 bytes
					// remain, so a cache size of 300 fails.
					int size = (int) (chartFile.length() - cacheOffset);
					if(size < cacheSize){
						chartFile.close();
						return false;
					}
					// A FileInputStream built from getFD shares its file position with chartFile.
					chartFile.seek(0);
				} catch (Throwable t) {
					chartFile.close();
					return false;
				}	
				
				FileInputStream chartFis = new FileInputStream(chartFile.getFD());
				// Reads are limited to the range from cacheOffset to cacheOffset + cacheSize.
				BoundedInputStream bis = new BoundedInputStream(chartFis, cacheOffset, cacheOffset + cacheSize);
				RecordInputStream in = new RecordInputStream(bis, null, 0);
				
				ShapeController shapeManager = this._chart.Ub();

				DrawingWriter dw = null;
				int objPos = _workbook.bSZ();
				if (shapeManager != null) {
					// new drawings writer to write the drawings in BIFF
					dw = new DrawingWriter();
					dw.addShape(shapeManager, sheet);
				}
				
				// if true, the continue records following a drawing record are skipped
				boolean skipTXO = false;
				// Only the first replaced drawing is written with the first-drawing flag.
				boolean bFirstDWG = true;
				boolean firstTime = true;
				// index of the next cached drawing record
				int nStart = 0;
				
				while(in.bHO()) {
					in.bHP();
					short recordId = in.bzs();
					short dataSize = in.bHM();
					
					// Each cached drawing record is replaced by the chart's drawing group with the
					// same ordinal, nStart, and the cached bytes are not copied. If no writer or
					// group exists, the record is simply dropped.
					if (recordId == 0x00EC){
						// replace the MsoDrawing record with the chart's drawing
						MSODrawingRecord drGroup = _chart.Kp(nStart);
						
						if (dw != null && drGroup != null) {
							ArrayList<DrawingShape> shapes = drGroup.bGf();
							DrawingContext drawingCtx = _workbook.bSY();
							int size = dw.writeDrawingContainer(output, drawingCtx, shapeManager, shapes, (short) objPos, bFirstDWG);
							bFirstDWG = false;
							bytesWritten += size;
							
							int nLastShape = shapes.size();
							if (nLastShape > 0) {
								DrawingShape lastShape = shapes.get(nLastShape - 1);
								if (lastShape != null && lastShape.isLocked()) {
								}
							}
							// bTa is called once, after the first drawing is written.
							if (firstTime) {
								_workbook.bTa();
								firstTime = false;
							}
						}
						
						// Continue records that directly follow a replaced drawing are dropped as
						// well. Any other record ends the skipping.
						skipTXO = true;
						nStart++;
						continue;
					} else if(recordId == 0x003C && skipTXO == true){
						continue;
					} else {
						skipTXO = false;
					}
					
					// When a drawing writer exists, each TXO is preceded by an empty drawing.
					if (recordId == 0x1B6 && dw != null) { // 0x01B6 == TXO
						int nWritten = dw.writeEmptyDrawing(output);
						bytesWritten += nWritten;
					}
					
					// Every other record is copied with its original id and size, and its body is
					// copied in chunks no larger than the buffer.
					LittleEndian.putShort(buffer, 0, recordId);
					LittleEndian.putShort(buffer, 2, dataSize);
					
					output.write(buffer, 0, 4);
					bytesWritten += 4;
					
					int bLen = buffer.length;
					// For example, a 9000-byte body with a 4096-byte buffer is read as 4096, 4096
					// and then up to 4096 again, with the last read returning 808.
					int nLen = (dataSize < bLen) ? dataSize : bLen;
					int nRead = 0;
					
					int pos = 0;
					while (pos < dataSize) {
						// read an amount of data from the stream
						nRead = in.N(buffer, 0, nLen);
						
						//we've reached the end of the stream
						if (nRead <= 0) {
							break;
						}
						
						// write the amount read to the output stream
						output.write(buffer, 0, nRead);
						
						pos += nRead;
					}
					
					// increase the bytesWritten with the record size
					bytesWritten += dataSize;			
				}

				bis.close();
				in.close();
				
				chartFile.close();
				
				System.gc();
					
				return true;
			}	
		}
		
		return false;
	}
	

	/**
	 * Colors that pointColor cycles through when a series defines none.
	 */
	protected int[] defaultColors = { -12555876, -6405826, -8414648, -9875067,
			-12808797, -3376328 };

	/**
	 * Both fields are set by writeAxes and read by writeDataSeries.
	 */
	protected int currentSeriesGroup = -1;
	protected int currentSeriesIndex = -1;
}
