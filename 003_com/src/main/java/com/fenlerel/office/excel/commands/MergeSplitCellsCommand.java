/*
 * Merges a cell range or splits the merges it touches, keeping what is needed to reverse either.
 * mergeOrSplit passes each index that n returns to FK, keeps the resulting range in
 * _overlappedMerges and calls Bv with that index; in merge mode it then passes the new range to o.
 * undo calls q on the new range (merge mode only) and o on each kept range; redo calls q on each
 * kept range and then o on the new range. save writes sheet index, mode and range, and load reads
 * them back and reruns mergeOrSplit.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class MergeSplitCellsCommand extends ExcelUndoCommand
{
	ArrayList<b> _overlappedMerges = new ArrayList<b>();
	b _mergedRange;

	boolean _bIsMerge;
	int _sheetId;

	an _workbook;

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		// Read in the same order save writes: sheet index, merge flag, then the range.
		aj sheet = wb.FP(in.readInt());
		boolean bMerge = in.readBoolean();
		b range = new b(0, 0, 0, 0);
		range.j(in);
		mergeOrSplit(activity, wb, sheet, bMerge, range);
	}

	public void mergeOrSplit(ExcelViewer activity, an workBook, aj sheet, boolean bMerge, b mergedRange)
	{
		_workbook = workBook;
		_sheetId = _workbook.f(sheet);
		_bIsMerge = bMerge;
		_mergedRange = mergedRange;

		ArrayList<Integer> overlappedRanges = sheet.n(mergedRange);

		if (overlappedRanges != null)
		{
			int oc = overlappedRanges.size();

			for (int i = 0; i < oc; ++i)
			{
				Integer mergeIndex = overlappedRanges.get(i);

				b range = sheet.FK(mergeIndex.intValue());

				_overlappedMerges.add(range);

				sheet.Bv(mergeIndex);

				// later indices shift down after a removal
				for (int j = i + 1; j < oc; ++j)
				{
					Integer index = overlappedRanges.get(j);

					// Example: with indices [2, 5, 3], handling 2 lowers the later values above it
					// to give [2, 4, 2]; handling 4 then changes nothing, since 2 is not above 4.
					if (index.intValue() > mergeIndex.intValue())
						overlappedRanges.set(j, index.intValue() - 1);
				}
			}
		}

		if (bMerge)
			sheet.o(mergedRange);
	}

	@Override
	public void save(RandomAccessFile fs) throws IOException
	{
		fs.writeInt(_sheetId);
		fs.writeBoolean(_bIsMerge);
		_mergedRange.k(fs);
	}

	@Override
	public void clear()
	{
		_workbook = null;
	}

	@Override
	public void undo()
	{
		aj sheet = _workbook.FP(_sheetId);

		// Only merge mode passed a new range to o, so only then does undo pass it to q before the
		// kept ranges go back through o.
		if (_bIsMerge)
			sheet.q(_mergedRange);

		for (b range : _overlappedMerges)
			sheet.o(range);
	}

	@Override
	public void redo()
	{
		aj sheet = _workbook.FP(_sheetId);

		for (b range : _overlappedMerges)
			sheet.q(range);

		if (_bIsMerge)
			sheet.o(_mergedRange);
	}

	@Override
	public int getCommandId()
	{
		return 20;
	}

}
