/*
 * Evaluates OFFSET. The first argument must resolve to an ae or an eval.b value, which class a
 * wraps to give its starting row, column and size. The remaining arguments give row and column
 * offsets and an optional height and width, each floored to an int. Class b holds each requested
 * span relative to the base. The static a method shifts those spans by the base corner to check
 * them against the 0..65535 row and 0..255 column limits, then asks the base for the region
 * through F with the relative bounds. Any EvaluationException along the way is turned into the
 * result through bhm().
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.y;
import org.apache.poi.hssf.record.formula.eval.z;

/**
 * Implementation for the OFFSET () Excel function.
 */
public final class Offset implements Function {

    /**
     * Holds the base as either an ae or an eval.b, never both, so exactly one of eEm and eEn is
     * non-null; the corner and size are fixed at construction.
     */
    private static final class a {

        private final ae eEm;
        private final org.apache.poi.hssf.record.formula.eval.b eEn;
        /**
         * Row and column where the base starts; F takes bounds relative to this corner.
         */
        private final int eEk;
        private final int eEl;
        private final int _height;
        private final int _width;

        /**
         * A single ae counts as a region of height 1 and width 1.
         */
        public a(ae re) {
            eEm = re;
            eEn = null;

            eEk = re.getRow();
            eEl = re.zh();
            _height = 1;
            _width = 1;
        }

        public a(org.apache.poi.hssf.record.formula.eval.b area) {
            eEm = null;
            eEn = area;
            eEk = area.aXz();
            eEl = area.aWD();
            // Bounds are inclusive, so an area from aXz() = 2 to aXA() = 5 has height 4.
            _height = area.aXA() - area.aXz() + 1;
            _width = area.aWE() - area.aWD() + 1;
        }

        /**
         * Passes the relative bounds to whichever base is set; a null eEm means the area
         * constructor ran.
         */
        public org.apache.poi.hssf.record.formula.eval.b F(int relFirstRowIx, int relLastRowIx, int relFirstColumnIx, int relLastColumnIx) {
            if (eEm == null) {
                return eEn.F(relFirstRowIx, relLastRowIx, relFirstColumnIx, relLastColumnIx);
            }
            return eEm.F(relFirstRowIx, relLastRowIx, relFirstColumnIx, relLastColumnIx);
        }

        public int bhM() {
            return eEk;
        }

        public int bhN() {
            return eEl;
        }

        public int getHeight() {
            return _height;
        }

        public int getWidth() {
            return _width;
        }
    }

    /**
     * Resizes a region by specifying a corner and sizes (height and width) of result
     */
    private static org.apache.poi.hssf.record.formula.eval.b a(a baseRef, b rows, b columns) throws EvaluationException {
        // Absolute spans are the base corner plus the requested relative span, e.g. base row 10
        // with rows b(-12, 1) starts at row -2, which fails the check below.
        b resultRows = rows.Er(baseRef.bhM());
        b resultCols = columns.Er(baseRef.bhN());

        // Result rows must lie within 0..65535 and columns within 0..255. A region outside these
        // limits gives the j.REF_INVALID error.
        if (resultRows.fs(0, 65535)) {
            throw new EvaluationException(j.REF_INVALID);
        }
        if (resultCols.fs(0, 255)) {
            throw new EvaluationException(j.REF_INVALID);
        }
        // Er(0) normalises a negative height or width into an ordinary first..last span before the
        // bounds go to the base, e.g. rows b(2, -3) becomes 0..2.
        return baseRef.F(rows.Er(0).bhO(), rows.Er(0).bhP(), columns.Er(0).bhO(), columns.Er(0).bhP());
    }

    /**
     * Span along one axis: a start ajk and a non-zero signed length, where a negative length
     * counts back from the start; both fields are final.
     */
    static final class b {

        private final int ajk;
        private final int _length;

        /**
         * Spans the distance from 'first' until 'first'+'length'-1
         */
        public b(int first, int length) {
            // The caller's catch handles only EvaluationException, so it checks for a zero height
            // or width before building a span rather than letting this unchecked exception escape.
            if (length == 0) {
                throw new RuntimeException("length may not be zero");
            }
            this.ajk = first;
            this._length = length;
        }

        /**
         * @return A new span that is shifted from this span by 'offset'. Positive is right, negative is left
         */
        public b Er(int offset) {
            b result;
            // A positive span just moves, and offset 0 returns this because the span cannot
            // change. A negative span is also turned into the equal positive one: b(5, -3) covers
            // 3..5, and shifted by 1 it becomes b(4, 3), covering 4..6.
            if (_length > 0) {
                if (offset == 0) {
                    return this;
                }
                result = new b(ajk + offset, _length);
            } else {
                result = new b(ajk + offset + _length + 1, -_length);
            }
            return result;
        }

        public short bhO() {
            return (short) ajk;
        }

        /**
         * Last index, inclusive, e.g. b(3, 4) ends at 6; callers use it only on spans that went
         * through Er, which leaves the length positive.
         */
        public short bhP() {
            return (short) (ajk + _length - 1);
        }

        /**
         * True when the span leaves min..max, which the caller treats as the error case.
         */
        public boolean fs(int min, int max) {
            return (ajk < min) || (bhP() > max);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer(64);
            sb.append(getClass().getName()).append(" [");
            sb.append(ajk).append("...").append(bhP());
            return sb.append("]").toString();
        }
    }

    /**
     * Floors rather than truncates, so -1.5 becomes -2 and 1.9 becomes 1.
     */
    static int aa(double val) {
        return (int) Math.floor(val);
    }

    /**
     * Only an ae or an eval.b can serve as the base; a j argument is rethrown carrying that same
     * j, and anything else gives j.VALUE_INVALID.
     */
    private static a d(k eval) throws EvaluationException {
        a result;
        if (eval instanceof ae) {
            result = new a((ae) eval);
        } else if (eval instanceof org.apache.poi.hssf.record.formula.eval.b) {
            result = new a((org.apache.poi.hssf.record.formula.eval.b) eval);
        } else if (eval instanceof j) {
            throw new EvaluationException((j) eval);
        } else {
            throw new EvaluationException(j.VALUE_INVALID);
        }
        return result;
    }

    /**
     * Reads a numeric argument as an int through g and then aa, so an offset of 2.7 means 2.
     */
    private static int f(k eval, int srcRow, short srcCol) throws EvaluationException {
        double d = g(eval, srcRow, srcCol);
        return aa(d);
    }

    /**
     * Numbers are used as they are, text must parse as a number, and booleans count as 1 or 0. Any
     * other value gives j.VALUE_INVALID.
     */
    private static double g(k eval,
            int srcRowIndex, short srcColumnIndex) throws EvaluationException {
        // The argument is first reduced by z.a for the source cell; the type of the result then
        // decides the conversion.
        ao ve = z.a(eval, srcRowIndex, srcColumnIndex);
        double result;
        if (ve instanceof y) {
            result = ((y) ve).bhi();
        } else if (ve instanceof ah) {
            Double dd = z.my(((ah) ve).bfF());
            if (dd == null) {
                throw new EvaluationException(j.VALUE_INVALID);
            }
            result = dd.doubleValue();
        } else if (ve instanceof f) {
            result = ((f) ve).asz() ? 1 : 0;
        } else {
            throw new EvaluationException(j.VALUE_INVALID);
        }
        return result;
    }

    @Override
    public k a(k[] evalArgs, int srcRow, short srcCol) {
        k result;
        // OFFSET takes three to five arguments.
        if ((evalArgs.length < 3) || (evalArgs.length > 5)) {
            result = j.VALUE_INVALID;
        } else {
            try {
                a baseRef = d(evalArgs[0]);
                int rowOffset = f(evalArgs[1], srcRow, srcCol);
                int columnOffset = f(evalArgs[2], srcRow, srcCol);
                // Height and width default to the base's own size and are replaced only by
                // arguments that are present.
                int height = baseRef.getHeight();
                int width = baseRef.getWidth();
                // Falls through on purpose: five arguments set width and then height, and four set
                // only height.
                switch (evalArgs.length) {
                    case 5:
                        width = f(evalArgs[4], srcRow, srcCol);
                    case 4:
                        height = f(evalArgs[3], srcRow, srcCol);
                }

                // A zero size is an error, and checking it here keeps b's constructor from
                // throwing.
                if (height == 0 || width == 0) {
                    result = j.REF_INVALID;
                } else {
                    // Example: a 1 by 1 base at row 3, column 2, with offsets 1 and 1, height 2
                    // and width 3, gives relative rows 1..2 and columns 1..3, which are absolute
                    // rows 4..5 and columns 3..5.
                    org.apache.poi.hssf.record.formula.eval.b rn = a(baseRef,
                            new b(rowOffset, height), new b(columnOffset, width));
                    result = rn;
                }
            } catch (EvaluationException e) {
                return e.bhm();
            }
        }
        return result;
    }
}
