/*
 * Records an insertion of the h object into the an workbook so it can be undone, redone, written
 * to a RandomAccessFile and rebuilt from one. load reads a stream written by saveChart through
 * loadChart and then applies it with attachChart, which is the same path a live insertion takes.
 * attachChart records the index bmh returns before calling w. undo hands that index to ae, while
 * redo calls w again with the kept object. InsertChartInSheetCommand also uses the static
 * saveChart and loadChart, so their field order is a format both commands share.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;
import org.apache.poi.hssf.usermodel.j;

public class InsertChartCommand extends ExcelUndoCommand
{
	an				_workBook;
	h				_chart;
	int				_chartSheetIdx;
	ExcelViewer		_activity	= null;

	@Override
	public void load(ExcelViewer activity, an fs, RandomAccessFile raf) throws IOException
	{
		_activity = activity;
		h chart = loadChart(raf, fs);
		attachChart(activity, fs, chart);
	}

	public static void saveChart(h chart, RandomAccessFile ras, an workBook) throws IOException
	{
		// saveChart and loadChart must stay in step: each value is read back in the same position
		// and type, first eleven scalars and then the group list, and the first int is narrowed to
		// short on load.
		ras.writeInt(chart.bji());
		ras.writeBoolean(chart.biT());
		ras.writeBoolean(chart.biU());
		ras.writeBoolean(chart.bjh());
		ras.writeUTF(chart.bjj());
		ras.writeUTF(chart.bjk());
		ras.writeUTF(chart.bjl());
		ras.writeInt(chart.bjg());
		ras.writeInt(chart.bjd());
		ras.writeInt(chart.bjc());
		ras.writeInt(chart.bjb());

		// group and its items
		ras.writeInt(chart.bjm());
		for (int i = 0; i < chart.bjm(); i++)
		{
			j group = chart.EG(i);

			b secRecord = group.k(workBook);
			// Each of the three optional records is preceded by a presence flag so loadChart knows
			// whether a range follows; the flag order k, l, j here lines up with a, c, b in
			// loadChart.
			ras.writeBoolean(secRecord != null);
			if (secRecord != null)
				secRecord.k(ras);
			b tertRecord = group.l(workBook);
			ras.writeBoolean(tertRecord != null);
			if (tertRecord != null)
				tertRecord.k(ras);
			b primRecord = group.j(workBook);
			ras.writeBoolean(primRecord != null);
			if (primRecord != null)
				primRecord.k(ras);
		}
	}

	public static h loadChart(RandomAccessFile ras, an workBook) throws IOException
	{
		h chart = new h();
		chart.dv((short) ras.readInt());
		chart.hu(ras.readBoolean());
		chart.hv(ras.readBoolean());
		chart.hx(ras.readBoolean());
		chart.fA(ras.readUTF());
		chart.fB(ras.readUTF());
		chart.fC(ras.readUTF());
		chart.ez(ras.readInt());
		chart.eJ(ras.readInt());
		chart.ED(ras.readInt());
		chart.EC(ras.readInt());

		// group and its items
		int groupCount = ras.readInt();
		// One b instance is refilled by j before every use in the loop rather than allocated per
		// record.
		b range = new b(0, 0, 0, 0);
		for (int i = 0; i < groupCount; i++)
		{
			// biX runs once per group, before that group's records are applied.
			chart.biX();
			if (ras.readBoolean())
			{
				range.j(ras);
				chart.a(range, workBook);
			}
			if (ras.readBoolean())
			{
				range.j(ras);
				chart.c(range, workBook);
			}
			if (ras.readBoolean())
			{
				range.j(ras);
				chart.b(range, workBook);
			}
		}
		return chart;
	}

	public void attachChart(ExcelViewer activity, an fs, h chart)
	{
		_workBook = fs;
		_chart = chart;
		// Read before w is called, so undo later passes ae the index bmh gave at that moment.
		_chartSheetIdx = fs.bmh();
		_activity = activity;

		fs.w(chart);

		if (_activity != null)
			_activity.refreshSheetTabs2();
	}

	@Override
	public void save(RandomAccessFile ras) throws IOException
	{
		saveChart(_chart, ras, _workBook);
	}

	@Override
	public void clear()
	{
		_workBook = null;
		_chart = null;
		_activity = null;
	}

	@Override
	public void undo()
	{
		_workBook.ae(_chartSheetIdx, false);
		if (_activity != null)
			_activity.refreshSheetTabs2();
	}

	@Override
	public void redo()
	{
		_workBook.w(_chart);
		if (_activity != null)
			_activity.refreshSheetTabs2();
	}

	@Override
	public int getCommandId()
	{
		return 14;
	}
}
