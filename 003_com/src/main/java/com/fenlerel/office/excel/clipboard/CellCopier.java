/*
 * Copies cell records from a source sheet into a target sheet that may belong to another workbook,
 * rewriting each copy's format, font and shared-string indices to point into the target workbook's
 * tables. copyCells either copies every source cell inside the destination rectangle at its own
 * position, or repeats one source cell across the whole rectangle, shifting formula references by
 * each cell's offset. Index translations live in SparseIntArray fields for the life of the
 * instance, so reusing one CellCopier reuses earlier translations. Both copy paths end by passing
 * the destination bounds to targetSheet.b.
 */
package com.fenlerel.office.excel.clipboard;

import android.util.SparseIntArray;

import java.util.Iterator;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.v;
import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;

public class CellCopier {

    /**
     * Source-to-target index caches, where -1 from get marks an untranslated index. An entry is
     * stored only when a record had to be added to the target, so indices matched by the target
     * search are searched again on each use.
     */
    SparseIntArray  xfIndexMap   = new SparseIntArray();
    SparseIntArray  sstIndexMap  = new SparseIntArray();
    SparseIntArray  fontIndexMap = new SparseIntArray();
    SparseIntArray  paletteIndexMap = new SparseIntArray();

    /**
     * Resolves the cell's XF in three steps: the cache, then targetWorkbook.bmp().a(xf), and only
     * when both give -1 a copy of the XF. Only a newly added XF has its font remapped and its
     * parent resolved by the same three steps, and the parent's target index is stored on the new
     * XF before the cell is given xfIndex.
     */
    private void copyCell( CellValueRecordInterface copy,
                           an sourceWorkbook,
                           an targetWorkbook )
    {
        short cellXF = copy.aVV();
        int xfIndex = xfIndexMap.get( cellXF, -1 );

        ExtendedFormatRecord xf =
            sourceWorkbook.bmp().BK( cellXF );
        if ( xfIndex == -1 )
            xfIndex = targetWorkbook.bmp().a( xf );

        // not found - add a copy of the XF to the target workbook
        if ( xfIndex == -1 ) {
            ExtendedFormatRecord copyXF = xf.aXN();
            xfIndex =
                targetWorkbook.bmp().b( copyXF );
            copyFontIndex( sourceWorkbook,
                           targetWorkbook,
                           xf,
                           copyXF );
            xfIndexMap.append( cellXF, xfIndex );

            // 0 and 4095 (0xFFF) mean there is no parent XF to copy
            short parentXF = xf.aXR();
            if ( parentXF != 0 && parentXF != 4095 ) {
                int pxf = xfIndexMap.get( parentXF, -1 );
                ExtendedFormatRecord pXF =
                    sourceWorkbook.bmp().BK( parentXF );
                if ( pxf == -1 )
                    pxf = targetWorkbook.bmp().a( pXF );
                if ( pxf == -1 ) {
                    ExtendedFormatRecord cpXF = pXF.aXN();
                    pxf = targetWorkbook.bmp().b( cpXF );
                    copyFontIndex( sourceWorkbook,
                                   targetWorkbook,
                                   pXF,
                                   cpXF );
                    xfIndexMap.append( parentXF, pxf );
                }

                copyXF.bq( (short) pxf );
            }
        }
        copy.aQ( (short) xfIndex );

        // label cell referring to the shared string table
        if ( f.d( copy ) == 1 ) {
            LabelSSTRecord sstCopy = ( LabelSSTRecord ) copy;
            int sstIndex = sstCopy.bae();
            int cpSSTIndex = sstIndexMap.get( sstIndex, -1 );
            if ( cpSSTIndex == -1 ) {
                h sst =
                    sourceWorkbook.bmp().BL( sstIndex );

                cpSSTIndex =
                    targetWorkbook.bmp().a( sst );
                sstIndexMap.append( sstIndex, cpSSTIndex );
            }
            sstCopy.CV( cpSSTIndex );
        }
    }

    /**
     * Writes one source cell into every cell of the destination rectangle. If the source row, cell
     * or value record is missing it returns at once, so nothing is written and targetSheet.b is
     * not called. Formula references shift by the offset from the rectangle's top-left: with rows
     * 3 to 4 and columns 1 to 2, the copy at row 4, column 2 is shifted by 1 row and 1 column.
     */
    private void copyCellBlock( aj sourceSheet,
                                int srcRow,
                                int srcCol,
                                aj targetSheet,
                                d dstRangeAddr )
    {
        af row = sourceSheet.FJ( srcRow );
        if ( row == null )
            return;

        f cell = row.FF( srcCol );
        if ( cell == null )
            return;

        CellValueRecordInterface cellValue = cell.biu();
        if ( cellValue == null )
            return;

        int cellType = cell.big();

        int	fr = dstRangeAddr.aXz(),
            lr = dstRangeAddr.aXA(),
            fc = dstRangeAddr.aWD(),
            lc = dstRangeAddr.aWE();

        an targetWorkbook = targetSheet.getWorkbook();
        m targetSh = targetSheet.blU();
        an sourceWorkbook = sourceSheet.getWorkbook();

        short srcSheetFirstRef =
            (short) sourceWorkbook.bmp().BT(
                sourceWorkbook.f( sourceSheet ));

        for ( int r = fr; r <= lr; r++ )
        {
            af destRow = targetSheet.FJ( r );
            if ( destRow == null )
                destRow = targetSheet.FG( r );
            // If neither FJ nor FG yields a row, that whole destination row is skipped without
            // error.
            if ( destRow != null )
                for ( int c = fc; c <= lc; c++ )
                {
                    // Each destination cell gets the record returned by aVX, whose row and column
                    // are set to r and c before its format and string indices are translated.
                    CellValueRecordInterface copy = cellValue.aVX();
                    // formula cell: shift its references to the target position
                    if ( cellType == 2 ) {
                        if ( copy instanceof FormulaRecordAggregate )
                            v.a( ( FormulaRecordAggregate ) copy,
                                    srcSheetFirstRef,
                                    r - fr,
                                    c - fc,
                                    false );
                    }
                    copy.hR( r );
                    copy.aA( (short) c );

                    copyCell( copy, sourceWorkbook, targetWorkbook );
                    f newCell = destRow.f( copy );
                    if ( newCell != null )
                        targetWorkbook.s( newCell );
                    targetSh.a( r, copy );
                }
        }

        targetSheet.b(
            new b( fr, lr, fc, lc ) );
    }

    /**
     * The destination rectangle also filters the source: only source cells whose row and column
     * lie inside it are copied, and each copy keeps its source row and column. The destination row
     * is looked up through FJ, then FG, at most once per source row and only when that row has a
     * cell with a value.
     */
    private void copyRangeCells( aj sourceSheet,
                                 aj targetSheet,
                                 d dstRangeAddr )
    {
        int	fr = dstRangeAddr.aXz(),
            lr = dstRangeAddr.aXA(),
            fc = dstRangeAddr.aWD(),
            lc = dstRangeAddr.aWE();

        an targetWorkbook =
            targetSheet.getWorkbook();
        m targetSh =
            targetSheet.blU();
        an sourceWorkbook =
            sourceSheet.getWorkbook();

        Iterator<af> rows = sourceSheet.iterator();
        while ( rows.hasNext() )
        {
            af destRow = null;
            af row = rows.next();
            int rIndex = row.blw();
            if ( rIndex > lr || rIndex < fr )
                continue;

            Iterator<f> cells = row.blE();
            while ( cells.hasNext() ) {
                f cell = cells.next();
                int col = cell.bif();
                if ( col > lc || col < fc )
                    continue;

                CellValueRecordInterface cellValue = cell.biu();
                if ( cellValue == null )
                    continue;

                if ( destRow == null ) {
                    destRow = targetSheet.FJ( rIndex );
                    if ( destRow == null )
                        destRow = targetSheet.FG( rIndex );
                }

                CellValueRecordInterface copy = cellValue.aVX();
                copyCell( copy, sourceWorkbook, targetWorkbook );

                f newCell = destRow.f( copy );
                if ( newCell != null )
                    targetWorkbook.s( newCell );
                targetSh.a( rIndex, copy );
            }
        }

        targetSheet.b(
            new b( fr, lr, fc, lc ) );
    }

    /**
     * srcRangeAddr matters only when DY() is true; otherwise dstRangeAddr alone decides which
     * cells are copied.
     */
    public void copyCells( aj sourceSheet,
                                   aj targetSheet,
                                   d srcRangeAddr,
                                   d dstRangeAddr )
    {
        // When DY() is true, the single source cell is read at the source range's top-left row and
        // column.
        if ( ! srcRangeAddr.DY() )
            copyRangeCells( sourceSheet, targetSheet, dstRangeAddr );
        else
            copyCellBlock( sourceSheet,
                           srcRangeAddr.aXz(),
                           srcRangeAddr.aWD(),
                           targetSheet,
                           dstRangeAddr );
    }

    /**
     * Copies the cells inside addr into the sheet returned by targetWorkbook.hG(false), keeping
     * each cell's row and column.
     */
    public void copyCellsToSheet( aj sourceSheet,
                                          an targetWorkbook,
                                          d addr )
    {
        aj targetSheet = targetWorkbook.hG( false );
        copyRangeCells( sourceSheet, targetSheet, addr );
    }

    /**
     * Same three steps as for XF records: the cache, then a, then c. A result from c of 4 or more
     * is raised by one, so 4 becomes 5 while 3 stays 3, and any result still negative is clamped
     * to 0 before being stored on dCellXF.
     */
    private void copyFontIndex( an sourceWorkbook,
                                       an targetWorkbook,
                                       ExtendedFormatRecord sCellXF,
                                       ExtendedFormatRecord dCellXF )
    {
        short fontIndex = sCellXF.aWB();

        int dFontIndex = fontIndexMap.get( fontIndex, -1 );
        FontRecord srcFont =
            sourceWorkbook.bmp().BG( fontIndex );
        if ( dFontIndex == -1 )
            dFontIndex = targetWorkbook.bmp().a( srcFont );
        if ( dFontIndex == -1 ) {
            dFontIndex =
                targetWorkbook.bmp().c( srcFont );
            if ( dFontIndex >= 4 )
                dFontIndex += 1;
            fontIndexMap.append( fontIndex, dFontIndex );
        }

        dFontIndex =  dFontIndex < 0 ? 0 : dFontIndex;
        dCellXF.bn( (short) dFontIndex );
    }
}
