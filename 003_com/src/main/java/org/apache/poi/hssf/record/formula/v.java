package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;

/**
 * Moves the references of formulas when a block of rows (or columns) of a sheet moves: references
 * into the block move with it, references to the cells the block lands on become #REF!.
 */
public final class v {

    private final int externSheetIndex;
    private final int firstMovedIndex;
    private final int lastMovedIndex;
    private final int amountToMove;
    private final boolean rows;

    /**
     * @param externSheetIndex the EXTERNSHEET index of the sheet whose rows move; formulas on that
     *        sheet use it for their own references
     * @param firstMovedIndex  the first row (column) of the block
     * @param lastMovedIndex   the last row (column) of the block
     * @param amountToMove     how far the block moves, down (right) when positive
     * @param rows             true for rows, false for columns
     */
    public v(int externSheetIndex, int firstMovedIndex, int lastMovedIndex, int amountToMove, boolean rows) {
        if (amountToMove == 0)
            throw new IllegalArgumentException("amountToMove must not be zero");
        if (firstMovedIndex > lastMovedIndex)
            throw new IllegalArgumentException("firstMovedIndex, lastMovedIndex out of order");
        this.externSheetIndex = externSheetIndex;
        this.firstMovedIndex = firstMovedIndex;
        this.lastMovedIndex = lastMovedIndex;
        this.amountToMove = amountToMove;
        this.rows = rows;
    }

    /**
     * Changes the tokens in place; the caller stores them again when this returns true.
     *
     * @param currentExternSheetIx the EXTERNSHEET index of the sheet the formula is on
     */
    public boolean adjustFormula(as[] ptgs, int currentExternSheetIx) {
        boolean changed = false;
        for (int i = 0; i < ptgs.length; i++) {
            as newPtg = adjustPtg(ptgs[i], currentExternSheetIx);
            if (newPtg != null) {
                changed = true;
                ptgs[i] = newPtg;
            }
        }
        return changed;
    }

    /** The range after the move, or null when the move deletes it. */
    public org.apache.poi.hssf.b.b adjustRange(org.apache.poi.hssf.b.b range, int sheetIndex) {
        int first = rows ? range.aXz() : range.aWD();
        int last = rows ? range.aXA() : range.aWE();
        int[] moved = moveSpan(first, last);
        if (moved == null)
            return null;
        if (rows)
            return new org.apache.poi.hssf.b.b(moved[0], moved[1], range.aWD(), range.aWE());
        return new org.apache.poi.hssf.b.b(range.aXz(), range.aXA(), moved[0], moved[1]);
    }

    /** Returns a replacement token, the same token changed in place, or null when unchanged. */
    private as adjustPtg(as ptg, int currentExternSheetIx) {
        if (ptg instanceof Ref3DPtg) {
            Ref3DPtg r = (Ref3DPtg) ptg;
            if (r.getExternSheetIndex() != externSheetIndex)
                return null;
            return moveRef(r);
        }
        if (ptg instanceof RefPtg) {
            if (currentExternSheetIx != externSheetIndex)
                return null;
            return moveRef((RefPtg) ptg);
        }
        if (ptg instanceof Area3DPtg) {
            if (((Area3DPtg) ptg).getExternSheetIndex() != externSheetIndex)
                return null;
            return moveArea((i) ptg);
        }
        if (ptg instanceof AreaPtg) {
            if (currentExternSheetIx != externSheetIndex)
                return null;
            return moveArea((i) ptg);
        }
        return null;
    }

    private as moveRef(RefPtg ref) {
        int index = rows ? ref.getRow() : ref.getColumn();
        int[] moved = moveSpan(index, index);
        if (moved == null)
            return createDeletedRef(ref);
        if (moved[0] == index)
            return null;
        if (rows)
            ref.setRow(moved[0]);
        else
            ref.setColumn(moved[0]);
        return ref;
    }

    private as moveArea(i area) {
        int first = rows ? area.aXz() : area.aWD();
        int last = rows ? area.aXA() : area.aWE();
        int[] moved = moveSpan(first, last);
        if (moved == null)
            return createDeletedRef(area);
        if (moved[0] == first && moved[1] == last)
            return null;
        if (rows) {
            area.setFirstRow(moved[0]);
            area.setLastRow(moved[1]);
        } else {
            area.setFirstColumn(moved[0]);
            area.setLastColumn(moved[1]);
        }
        return area;
    }

    /**
     * Where a span of rows ends up, or null when the block lands on all of it. A span that lies
     * inside the block moves with it; a span that contains the block grows or shrinks with it; a
     * span partly covered by where the block lands loses that part.
     */
    private int[] moveSpan(int first, int last) {
        int destFirst = firstMovedIndex + amountToMove;
        int destLast = lastMovedIndex + amountToMove;
        if (first >= firstMovedIndex && last <= lastMovedIndex)
            return new int[] { first + amountToMove, last + amountToMove };
        if (first < firstMovedIndex && last > lastMovedIndex) {
            // the block moves inside the span, which keeps its bounds
            return new int[] { first, last };
        }
        if (first >= firstMovedIndex && first <= lastMovedIndex) {
            // the span starts inside the block
            return new int[] { first + amountToMove, Math.max(last, destLast) };
        }
        if (last >= firstMovedIndex && last <= lastMovedIndex) {
            // the span ends inside the block
            return new int[] { Math.min(first, destFirst), last + amountToMove };
        }
        // the span lies outside the block: only the landing place matters
        if (last < destFirst || first > destLast)
            return new int[] { first, last };
        if (first >= destFirst && last <= destLast)
            return null;
        if (first < destFirst && last > destLast)
            return new int[] { first, last };
        if (first < destFirst)
            return new int[] { first, destFirst - 1 };
        return new int[] { destLast + 1, last };
    }

    private static as createDeletedRef(as ptg) {
        byte[] data;
        if (ptg instanceof Ref3DPtg || ptg instanceof Area3DPtg) {
            data = new byte[ptg.getSize()];
            ptg.writeBytes(data, 0);
            data[0] = (byte) ((ptg instanceof Ref3DPtg ? RefErrorPtg.sid3D : RefErrorPtg.sidArea3D) + ptg.getPtgClass());
        } else {
            data = new byte[ptg.getSize()];
            ptg.writeBytes(data, 0);
            data[0] = (byte) ((ptg instanceof RefPtg ? RefErrorPtg.sid : RefErrorPtg.sidArea) + ptg.getPtgClass());
        }
        return new RefErrorPtg(data, 0);
    }

    /**
     * Moves the relative references of a copied formula by the distance between the copy and the
     * original, as pasting a formula does. With absoluteToo, absolute references move as well.
     */
    public static void a(FormulaRecordAggregate formula, int externSheetIndex, int rowOffset, int colOffset,
            boolean absoluteToo) {
        FormulaRecord fr = formula.bfD();
        as[] ptgs = fr.aZq();
        boolean changed = false;
        for (as ptg : ptgs) {
            if (ptg instanceof RefPtg) {
                RefPtg r = (RefPtg) ptg;
                if (absoluteToo || r.isRowRelative()) {
                    r.setRow(clampRow(r.getRow() + rowOffset));
                    changed = true;
                }
                if (absoluteToo || r.isColRelative()) {
                    r.setColumn(clampCol(r.getColumn() + colOffset));
                    changed = true;
                }
            } else if (ptg instanceof i) {
                i a = (i) ptg;
                if (absoluteToo || a.isFirstRowRelative()) {
                    a.setFirstRow(clampRow(a.aXz() + rowOffset));
                    changed = true;
                }
                if (absoluteToo || a.isLastRowRelative()) {
                    a.setLastRow(clampRow(a.aXA() + rowOffset));
                    changed = true;
                }
                if (absoluteToo || a.isFirstColRelative()) {
                    a.setFirstColumn(clampCol(a.aWD() + colOffset));
                    changed = true;
                }
                if (absoluteToo || a.isLastColRelative()) {
                    a.setLastColumn(clampCol(a.aWE() + colOffset));
                    changed = true;
                }
            }
        }
        if (changed)
            fr.setParsedExpression(ptgs);
    }

    private static int clampRow(int row) {
        return Math.max(0, Math.min(65535, row));
    }

    private static int clampCol(int col) {
        return Math.max(0, Math.min(255, col));
    }
}
