/*
 * Holds a table style's formatting, split by the table region a condition selects. The regions are
 * the whole table, a whole-table conditional format, first and last row and column, even and odd
 * row and column bands, and four cell formats. Each TableFormat bundles five optional property
 * sets for span, paragraph, table, row and cell. getFormatByCondition maps one condition flag to
 * its slot. The index-based banding getters pick even or odd slots using band sizes read from the
 * whole-table format's table properties. remapIds and resolveThemedColors walk the slots and skip
 * null ones.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.PropertyRemapper;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ThemedColorProperty;

import java.io.Serializable;

public class TableStyle extends Style
{
    private static final long serialVersionUID = 628930541638040008L;

    // condition values for styling
    public final static int FIRST_ROW_COND_FLAG = 1 << 11;
    public final static int LAST_ROW_COND_FLAG = 1 << 10;
    public final static int FIRST_COL_COND_FLAG = 1 << 9;
    public final static int LAST_COL_COND_FLAG = 1 << 8;
    /**
     * Banding flags use bits 4 to 7, with even below odd; the values 1, 2, 4 and 8 are handled as
     * cell-format conditions in getFormatByCondition.
     */
    public final static int ROW_BANDING_EVEN_COND_FLAG = 1 << 4;
    public final static int ROW_BANDING_ODD_COND_FLAG = 1 << 5;
    public final static int COL_BANDING_EVEN_COND_FLAG = 1 << 6;
    public final static int COL_BANDING_ODD_COND_FLAG = 1 << 7;
    public final static int WHOLE_TABLE_COND_FLAG = 1 << 12;

    /**
     * The only slot the constructor creates; the banding getters read it without a null check, so
     * it must stay non-null for them.
     */
    private TableFormat _wholeTableFormat;
    private TableFormat _wholeTableCondFormat;
    private TableFormat _firstRowFormat;
    private TableFormat _lastRowFormat;
    private TableFormat _firstColumnFormat;
    private TableFormat _lastColumnFormat;
    /**
     * Index 0 holds the even band format and index 1 the odd one, in both banding arrays.
     */
    private TableFormat []_rowBandingFormat = new TableFormat[2];
    private TableFormat []_columnBandingFormat = new TableFormat[2];
    /**
     * Four cell-format slots, 0 to 3; getFormatByCondition maps flag 8 to slot 0, 4 to 1, 2 to 2
     * and 1 to 3.
     */
    private TableFormat []_cellFormat = new TableFormat[4];

    public TableStyle()
    {
        super();
        _wholeTableFormat = new TableFormat();
    }

    public TableFormat getWholeTableFormat()
    {
        return _wholeTableFormat;
    }

    public void setWholeTableFormat(TableFormat val)
    {
        _wholeTableFormat = val;
    }

    public TableFormat getWholeTableCondFormat()
    {
        return _wholeTableCondFormat;
    }

    public void setWholeTableCondFormat(TableFormat val)
    {
        _wholeTableCondFormat = val;
    }

    public TableFormat getFirstRowFormat()
    {
        return _firstRowFormat;
    }

    public void setFirstRowFormat(TableFormat val)
    {
        _firstRowFormat = val;
    }

    public TableFormat getLastRowFormat()
    {
        return _lastRowFormat;
    }

    public void setLastRowFormat(TableFormat val)
    {
        _lastRowFormat = val;
    }

    public TableFormat getFirstColumnFormat()
    {
        return _firstColumnFormat;
    }

    public void setFirstColumnFormat(TableFormat val)
    {
        _firstColumnFormat = val;
    }

    public TableFormat getLastColumnFormat()
    {
        return _lastColumnFormat;
    }

    public void setLastColumnFormat(TableFormat val)
    {
        _lastColumnFormat = val;
    }

    public TableFormat getRowBandingOddFormat()
    {
        return _rowBandingFormat[1];
    }

    public void setRowBandingOddFormat(TableFormat val)
    {
        _rowBandingFormat[1] = val;
    }

    public TableFormat getRowBandingEvenFormat()
    {
        return _rowBandingFormat[0];
    }

    public void setRowBandingEvenFormat(TableFormat val)
    {
        _rowBandingFormat[0] = val;
    }

    public TableFormat getColumnBandingOddFormat()
    {
        return _columnBandingFormat[1];
    }

    public void setColumnBandingOddFormat(TableFormat val)
    {
        _columnBandingFormat[1] = val;
    }

    public TableFormat getColumnBandingEvenFormat()
    {
        return _columnBandingFormat[0];
    }

    public void setColumnBandingEvenFormat(TableFormat val)
    {
        _columnBandingFormat[0] = val;
    }

    public TableFormat getColumnBandingFormat(int colIndex)
    {
        final int defaultV = 1;

        ElementProperties tableProps = _wholeTableFormat.getTableProperties();

        // Table property 1021 sets how many consecutive columns share a band; it defaults to 1
        // when the table properties or the value are missing.
        int v = tableProps == null ? defaultV : tableProps.getIntProperty(1021, defaultV);

        if (v < 1) v = defaultV;

        final int maxV = 3;

        int groupSize = v <= maxV ? v : maxV;

        // The size is clamped to 1..3 and groups alternate even and odd: with size 2, columns 0
        // and 1 get slot 0, columns 2 and 3 get slot 1, and column 5 gets (5 / 2) % 2 = 0. A
        // negative index can give slot -1, which throws ArrayIndexOutOfBoundsException, so indexes
        // must be non-negative.
        return _columnBandingFormat[(colIndex / groupSize) % 2];
    }

    public TableFormat getRowBandingFormat(int rowIndex)
    {
        final int defaultV = 1;

        ElementProperties tableProps = _wholeTableFormat.getTableProperties();

        // Same scheme as for columns, with table property 1020 giving the number of rows per band.
        int v = tableProps == null ? defaultV : tableProps.getIntProperty(1020, defaultV);

        if (v < 1) v = defaultV;

        final int maxV = 3;

        int groupSize = v <= maxV ? v : maxV;

        // Example: band size 3 puts rows 0 to 2 in slot 0 and rows 3 to 5 in slot 1, and row 7
        // goes to (7 / 3) % 2 = 0; a stored value of 5 is clamped to 3.
        return _rowBandingFormat[(rowIndex / groupSize) % 2];
    }

    public TableFormat getCellFormat(int position)
    {
        // The assert only checks when assertions are enabled; otherwise a position outside 0..3
        // throws ArrayIndexOutOfBoundsException from the array access.
        assert position >= 0 && position < 4;

        return _cellFormat[position];
    }

    public void setCellFormat(int position, TableFormat val)
    {
        assert position >= 0 && position < 4;

        _cellFormat[position] = val;
    }

    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public void remapIds(PropertyRemapper remapper)
    {
        // Base style ids are remapped first, then every format slot; applyFormat skips empty
        // slots, so unset conditions need no special handling.
        super.remapIds(remapper);

        applyFormat(_wholeTableFormat, remapper);

        applyFormat(_wholeTableCondFormat, remapper);
        applyFormat(_firstRowFormat, remapper);
        applyFormat(_lastRowFormat, remapper);
        applyFormat(_firstColumnFormat, remapper);
        applyFormat(_lastColumnFormat, remapper);

        for (TableFormat f : _rowBandingFormat)
            applyFormat(f, remapper);

        for (TableFormat f : _columnBandingFormat)
            applyFormat(f, remapper);

        for (TableFormat f : _cellFormat)
            applyFormat(f, remapper);
    }

    private final void applyFormat(TableFormat tableFormat, PropertyRemapper remapper)
    {
        if (tableFormat != null)
            tableFormat.addPropertiesTo(remapper);
    }

    public TableFormat getFormatByCondition(int tcf)
    {
        // Stays null when the flag has no case or its slot was never set.
        TableFormat result = null;

        // Matches a single flag value only: a combination such as FIRST_ROW_COND_FLAG |
        // FIRST_COL_COND_FLAG (2048 + 512 = 2560) hits the default case and returns null, so flags
        // must be looked up one at a time.
        switch (tcf)
        {
            case 1:
                result = getCellFormat(3);
                break;
            case 2:
                result = getCellFormat(2);
                break;
            case 4:
                result = getCellFormat(1);
                break;
            case 8:
                result = getCellFormat(0);
                break;
            case ROW_BANDING_EVEN_COND_FLAG:
                result = getRowBandingEvenFormat();
                break;
            case ROW_BANDING_ODD_COND_FLAG:
                result = getRowBandingOddFormat();
                break;
            case COL_BANDING_EVEN_COND_FLAG:
                result = getColumnBandingEvenFormat();
                break;
            case COL_BANDING_ODD_COND_FLAG:
                result = getColumnBandingOddFormat();
                break;
            case LAST_COL_COND_FLAG:
                result = getLastColumnFormat();
                break;
            case FIRST_COL_COND_FLAG:
                result = getFirstColumnFormat();
                break;
            case LAST_ROW_COND_FLAG:
                result = getLastRowFormat();
                break;
            case FIRST_ROW_COND_FLAG:
                result = getFirstRowFormat();
                break;
            case WHOLE_TABLE_COND_FLAG:
                result = getWholeTableCondFormat();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * One region's formatting as five separately set property groups, any of which may be null.
     */
    public static class TableFormat implements Serializable
    {
        private static final long serialVersionUID = 5990343192254033054L;

        private ElementProperties _spanProps;
        private ElementProperties _paragraphProps;
        private ElementProperties _tableProps;
        private ElementProperties _rowProps;
        private ElementProperties _cellProps;

        public TableFormat()
        {
        }

        public ElementProperties getSpanProperties()
        {
            return _spanProps;
        }

        public void setSpanProperties(ElementProperties props)
        {
            _spanProps = props;
        }

        public ElementProperties getParagraphProperties()
        {
            return _paragraphProps;
        }

        public void setParagraphProperties(ElementProperties props)
        {
            _paragraphProps = props;
        }

        public ElementProperties getTableProperties()
        {
            return _tableProps;
        }

        public void setTableProperties(ElementProperties props)
        {
            _tableProps = props;
        }

        public ElementProperties getRowProperties()
        {
            return _rowProps;
        }

        public void setRowProperties(ElementProperties props)
        {
            _rowProps = props;
        }

        public ElementProperties getCellProperties()
        {
            return _cellProps;
        }

        public void setCellProperties(ElementProperties props)
        {
            _cellProps = props;
        }

        /**
         * Hands each of the five groups, null ones included, to the remapper.
         */
        public void addPropertiesTo(PropertyRemapper remapper)
        {
            remapper.remapElementProperties(_spanProps);
            remapper.remapElementProperties(_paragraphProps);
            remapper.remapElementProperties(_tableProps);
            remapper.remapElementProperties(_rowProps);
            remapper.remapElementProperties(_cellProps);
        }

        // replaces themed cell colors by plain colors
        public void resolveThemedColors()
        {
            if (_cellProps != null)
            {
                // Only cell properties 515 and 516 are checked; the cast requires any value stored
                // there to be a ColorProperty, and a themed one is replaced by a plain
                // ColorProperty carrying the same getColor() result.
                ColorProperty cp = (ColorProperty)_cellProps.getPropertyIfSet(515);
                // Writing back casts the cell properties to HashMapElementProperties, so a themed
                // color held in any other property-set type raises ClassCastException.
                if (cp instanceof ThemedColorProperty)
                {
                    ((HashMapElementProperties) _cellProps).putProperty(515, new ColorProperty(cp.getColor()));
                }

                cp = (ColorProperty)_cellProps.getPropertyIfSet(516);
                if (cp instanceof ThemedColorProperty)
                {
                    ((HashMapElementProperties) _cellProps).putProperty(516, new ColorProperty(cp.getColor()));
                }
            }
        }
    }

    /**
     * Returns the raw property 1020 from the whole-table table properties, without the clamping
     * that getRowBandingFormat applies. It returns null when the format, its table properties or
     * the property is missing, and a non-IntProperty value there fails the cast.
     */
    public IntProperty getRowBandingProperty()
    {
        TableFormat f = getWholeTableFormat();

        if (f != null)
        {
            ElementProperties p = f.getTableProperties();

            if (p != null)
            {
                IntProperty rowBanding = (IntProperty) p.getPropertyIfSet(1020);
                return rowBanding != null ? rowBanding : null;
            }
        }

        return null;
    }

    /**
     * Column counterpart reading property 1021, with the same null and cast rules.
     */
    public IntProperty getColumnBandingProperty()
    {
        TableFormat f = getWholeTableFormat();

        if (f != null)
        {
            ElementProperties p = f.getTableProperties();

            if (p != null)
            {
                IntProperty colBanding = (IntProperty) p.getPropertyIfSet(1021);

                return colBanding != null ? colBanding : null;
            }
        }

        return null;
    }

    /**
     * Visits the conditional slots and all banding and cell formats, skipping nulls; the plain
     * whole-table format is not among them.
     */
    public void resolveThemedColors()
    {
        if (_wholeTableCondFormat != null)
        {
            _wholeTableCondFormat.resolveThemedColors();
        }

        if (_firstRowFormat != null)
        {
            _firstRowFormat.resolveThemedColors();
        }

        if (_lastRowFormat != null)
        {
            _lastRowFormat.resolveThemedColors();
        }

        if (_firstColumnFormat != null)
        {
            _firstColumnFormat.resolveThemedColors();
        }

        if (_lastColumnFormat != null)
        {
            _lastColumnFormat.resolveThemedColors();
        }

        for (int i = 0; i < _rowBandingFormat.length; i++)
        {
            if (_rowBandingFormat[i] != null)

                _rowBandingFormat[i].resolveThemedColors();
        }

        for (int i = 0; i < _columnBandingFormat.length; i++)
        {
            if (_columnBandingFormat[i] != null)

                _columnBandingFormat[i].resolveThemedColors();
        }

        for (int i = 0; i < _cellFormat.length; i++)
        {
            if (_cellFormat[i] != null)

                _cellFormat[i].resolveThemedColors();
        }
    }
}
