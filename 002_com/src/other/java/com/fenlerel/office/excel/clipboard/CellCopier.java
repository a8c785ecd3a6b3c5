/*
 * Copies cell records from one sheet's data into another, possibly in a different workbook.
 * copyRange either repeats one source cell over a target rectangle or copies every cell inside a
 * rectangle to the same positions. Each copied record has its XF, font and shared-string indices
 * remapped into the target workbook. The remapping uses SparseIntArray caches that live as long as
 * the instance, so an instance fits one pair of source and target workbooks. Entries of the source
 * sheet's bSm table that touch the range are then copied, and the target sheet's d receives the
 * whole rectangle.
 */
package com.fenlerel.office.excel.clipboard;

import android.util.SparseIntArray;

import java.util.Iterator;

import org.apache.poi.hssf.comment.e;
import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.w;
import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;

public class CellCopier {

    /**
     * Maps a source XF index to the XF index added in the target workbook; filled only when an XF
     * had to be added.
     */
    SparseIntArray xfIndexMap = new SparseIntArray();
    /**
     * Maps a source shared-string index to its index in the target workbook.
     */
    SparseIntArray sstIndexMap = new SparseIntArray();
    /**
     * Maps a source font index to the font index added in the target; found fonts are not cached.
     */
    SparseIntArray fontIndexMap = new SparseIntArray();
    SparseIntArray colorIndexMap = new SparseIntArray();

    public CellCopier() {
    }

    public void copyRange(am sheetData, am targetSheetData,
                          d r1, d r2) {
        // r1 only picks the mode: when Xt() holds, the cell at r2's first row and first column
        // fills all of r2; otherwise each cell inside r2 is copied to the same position.
        if (r1.Xt())
            copyCellToRange(sheetData, r2.bDa(), r2.bCd(),
                    targetSheetData, r2);
        else
            copyCells(sheetData, targetSheetData, r2);
    }

    public void copyRangeToSheet(am sheetData,
                          at targetWb, d r1) {
        // Cells keep their source row and column in the sheet data from ja(false).
        am targetSheetData = targetWb.ja(false);
        copyCells(sheetData, targetSheetData, r1);
    }

    private void copyCells(am sourceSheetData, am targetSheetData, d r) {
        int rowFrom = r.bDa(); int rowTo = r.bDb();
        int colFrom = r.bCd(); int colTo = r.bCe();
        at targetWb = targetSheetData.Qb();
        n targetRecords = targetSheetData.bSg();
        at sourceWb = sourceSheetData.Qb();
        Iterator<ai> sourceRowsIt = sourceSheetData.iterator();
        while (sourceRowsIt.hasNext()) {
            ai targetRow = null;
            ai sourceRow = sourceRowsIt.next();
            int srcRowNo = sourceRow.bRH();
            // Bounds are inclusive: for rows 3..5, only rows 3, 4 and 5 are copied.
            if (srcRowNo > rowTo || srcRowNo < rowFrom)
                continue;
            Iterator<j> cellIt = sourceRow.bRP();
            while (cellIt.hasNext()) {
                j srcCell = cellIt.next();
                int srcColNo = srcCell.getColumnIndex();
                if (srcColNo > colTo || srcColNo < colFrom)
                    continue;
                CellValueRecordInterface record = srcCell.bOT();
                if (record != null) {
                    // The target row is looked up or created only when the source row has a cell
                    // with a record, so empty rows add nothing.
                    if (targetRow == null) {
                        targetRow = targetSheetData.Lr(srcRowNo);
                        if (targetRow == null)
                            targetRow = targetSheetData.Lo(srcRowNo);
                    }
                    // No row or column is set on record2, so it keeps the source position, unlike
                    // in copyCellToRange.
                    CellValueRecordInterface record2 = record.bBg();
                    copyCellFormat(record2, sourceWb, targetWb);
                    j targetCell = targetRow.f(record2);
                    if (targetCell != null)
                        targetWb.B(targetCell);
                    // The record is also registered in the target's record collection under its
                    // row, after the row receives it.
                    targetRecords.a(srcRowNo, record2);
                }
            }
        }
        e hlinkTable = sourceSheetData.bSm();
        if (hlinkTable != null)
            copyMergedRegions(hlinkTable, sourceSheetData, targetSheetData, r);
        // The target is given the full requested rectangle, not only the cells that were found.
        targetSheetData.d(new b(rowFrom, rowTo, colFrom, colTo));
    }

    private void copyMergedRegions(e originalHLinkTable,
                                   am originalSD, am targetSD, d r1) {
        if (originalHLinkTable == null || originalSD == null || targetSD == null || r1 == null)
            return;
        try {
            int linkCount = originalHLinkTable.bwR();
            if (linkCount > 0) {
                e hlinkTable = targetSD.bSm();
                for (int linkInd = 0; linkInd < linkCount; linkInd++) {
                    e.a hlink = originalHLinkTable.Gu(linkInd);
                    if (hlink == null)
                        continue;
                    // Entries for which b(r1) holds are copied unchanged; otherwise entries for
                    // which c(r1) holds are copied with their range clipped to r1.
                    if (hlink.b(r1)) {
                        // The target table is created on demand through fBu.bxg() and read again;
                        // if it is still null, the entry is skipped.
                        if (hlinkTable == null) {
                            targetSD.fBu.bxg();
                            hlinkTable = targetSD.bSm();
                        }
                        if (hlinkTable != null)
                            hlinkTable.d(new e.a(hlink));
                    }
                    else
                    if (hlink.c(r1)) {
                        if (hlinkTable == null) {
                            targetSD.fBu.bxg();
                            hlinkTable = targetSD.bSm();
                        }
                        if (hlinkTable != null) {
                            e.a targetLink = new e.a(hlink);
                            b r2 = hlink.bwT();
                            // clip the entry's range to the copied range
                            int fromRow = r2.bDa();
                            int toRow = r2.bDb();
                            int fromCol = r2.bCd();
                            int toCol = r2.bCe();
                            int newFromRow = r1.bDa();
                            int newToRow = r1.bDb();
                            int newFromCol = r1.bCd();
                            int newToCol = r1.bCe();
                            // Clipping keeps the overlap: entry rows 2..8 and copied rows 5..10
                            // give newFromRow 5 and newToRow 8.
                            if (newFromRow <= fromRow) newFromRow = fromRow;
                            if (newToRow >= toRow) newToRow = toRow;
                            if (newFromCol <= fromCol) newFromCol = fromCol;
                            if (newToCol >= toCol) newToCol = toCol;
                            // E takes the column before the row for each corner.
                            targetLink.E(newFromCol, newFromRow, newToCol, newToRow);
                            hlinkTable.d(targetLink);
                        }
                    }
                }
            }
        }
        catch(Throwable e) {
        }
    }

    private void copyMergedRegion( e originalHLinkTable, int originalRow, int originalColumn,
                                   am originalSD, am targetSD, d r1) {
        if (originalHLinkTable == null || originalSD == null || targetSD == null || r1 == null)
            return;
        try {
            // Only the entry found at the source cell is copied, and its range is widened to the
            // whole target rectangle r1.
            e.a originalLink = originalHLinkTable.fr(originalRow, originalColumn);
            if (originalLink != null) {
                e hlinkTable = targetSD.bSm();
                if (hlinkTable == null) {
                    targetSD.fBu.bxg();
                    hlinkTable = targetSD.bSm();
                }
                if (hlinkTable != null) {
                    e.a targetLink = new e.a(originalLink);
                    targetLink.E(r1.bCd(), r1.bDa(), r1.bCe(), r1.bDb());
                    hlinkTable.d(targetLink);
                }
            }
        }
        catch(Throwable e) {
        }
    }

    private void copyCellToRange(am sourceSheetData, int sourceRowNo, int sourceColNo,
                         am targetSheetData, d r) {
        // A missing source row, cell or record leaves the target untouched.
        ai sourceRow = sourceSheetData.Lr(sourceRowNo);
        if (sourceRow == null)
            return;
        j srcCell = sourceRow.Ln(sourceColNo);
        if (srcCell == null)
            return;
        CellValueRecordInterface record = srcCell.bOT();
        if (record == null)
            return;
        int srcCellType = srcCell.bOE();
        int rowFrom = r.bDa(); int rowTo = r.bDb();
        int colFrom = r.bCd(); int colTo = r.bCe();
        at targetWb = targetSheetData.Qb();
        n targetRecords = targetSheetData.bSg();
        at sourceWb = sourceSheetData.Qb();
        int sheetIndex = sourceWb.r(sourceSheetData);
        // shIndex is the source sheet's index as mapped by bSH().Ho, and the formula adjustment
        // needs it.
        short shIndex = sourceWb.bSH().Ho(sheetIndex);
        for (int rowNo = rowFrom; rowNo <= rowTo; rowNo++) {
            ai targetRow = targetSheetData.Lr(rowNo);
            if (targetRow == null) targetRow = targetSheetData.Lo(rowNo);
            // A target row that cannot be found or created is skipped with all its columns.
            if (targetRow == null) continue;
            for (int colNo = colFrom; colNo <= colTo; colNo++) {
                // A separate record is taken from bBg for every target cell.
                CellValueRecordInterface record2 = record.bBg();
                // type 2 is a formula cell; its references are shifted to the new position
                if (srcCellType == 2 && record2 instanceof org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate)
                    w.a(((org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate)record2), shIndex, rowNo - rowFrom, colNo - colFrom, false);
                // The position is set after the formula shift, which uses only the offsets.
                record2.lO(rowNo);
                record2.aA((short)colNo);
                copyCellFormat(record2, sourceWb, targetWb);
                j targetCell = targetRow.f(record2);
                if (targetCell != null) targetWb.B(targetCell);
                targetRecords.a(rowNo, record2);
            }
        }
        e hlinkTable = sourceSheetData.bSm();
        if (hlinkTable != null) {
            copyMergedRegion(hlinkTable, sourceRowNo, sourceColNo, sourceSheetData, targetSheetData, r);
        }
        targetSheetData.d(new b(rowFrom, rowTo, colFrom, colTo));
    }

    private void copyCellStyle(at sourceWb, at targetWb, ExtendedFormatRecord srcXF, ExtendedFormatRecord destXF) {
        short srcFI = srcXF.bCb();
        // A cached target font wins; otherwise the target is searched with a(fr1).
        int t = fontIndexMap.get(srcFI, -1);
        FontRecord fr1 = sourceWb.bSH().GZ(srcFI);
        int destFI = t == -1 ? targetWb.bSH().a( fr1 ) : t;
        if (destFI == -1) {
            // A font not found is added with c; a result of 4 or more is increased by one, so 4
            // becomes 5 and 3 stays 3.
            destFI = targetWb.bSH().c(fr1);
            // font index 4 is skipped
            if (destFI >= 4) destFI++;
            fontIndexMap.append(srcFI, destFI);
        }
        // A negative font index is stored as 0.
        destXF.bo( (short)(destFI < 0 ? 0 : destFI) );
    }

    private void copyCellFormat(CellValueRecordInterface record, at sourceWb, at targetWb) {
        short srcXFI = record.bBe();
        int t = xfIndexMap.get(srcXFI, -1);
        ExtendedFormatRecord srcXF = sourceWb.bSH().Hf(srcXFI);
        // The cache is checked first, then the target workbook is searched for an equal XF.
        int destXFI = t == -1 ? targetWb.bSH().a( srcXF ) : t;
        if (destXFI == -1) {
            // The new XF is added to the target before copyCellStyle sets its font on the same
            // object.
            ExtendedFormatRecord destXF = srcXF.bDq();
            destXFI = targetWb.bSH().b(destXF);
            copyCellStyle(sourceWb, targetWb, srcXF, destXF);
            xfIndexMap.append(srcXFI, destXFI);
            short srcParentXFI = srcXF.bDu();
            // Parent indices 0 and 4095 are left as they are; any other parent is found or added
            // in the same way and linked through br.
            if (srcParentXFI != 0 && srcParentXFI != 4095) {
                int destParentXFI = xfIndexMap.get(srcParentXFI, -1);
                ExtendedFormatRecord srcParentXF = sourceWb.bSH().Hf(srcParentXFI);
                destParentXFI = destParentXFI == -1 ? targetWb.bSH().a(srcParentXF) : destParentXFI;
                if (destParentXFI == -1) {
                    ExtendedFormatRecord destParentXF = srcParentXF.bDq();
                    destParentXFI = targetWb.bSH().b(destParentXF);
                    copyCellStyle(sourceWb, targetWb, srcParentXF, destParentXF);
                    xfIndexMap.append(srcParentXFI, destParentXFI);
                }
                destXF.br( (short)(destParentXFI) );
            }
        }
        // The record always gets the target XF index, whether it came from the cache, a search or
        // a new XF.
        record.aQ( (short)(destXFI) );
        // type 1 is a shared-string label cell
        if (j.d(record) == 1) {
            LabelSSTRecord labelRecord = (LabelSSTRecord)record;
            int srcSstIndex = labelRecord.bFJ();
            int sstIndex = sstIndexMap.get(srcSstIndex, -1);
            if (sstIndex == -1) {
                h sstEntry = sourceWb.bSH().Hg(srcSstIndex);
                sstIndex = targetWb.bSH().a( sstEntry );
                sstIndexMap.append(srcSstIndex, sstIndex);
            }
            labelRecord.Iv(sstIndex);
        }
    }
}
