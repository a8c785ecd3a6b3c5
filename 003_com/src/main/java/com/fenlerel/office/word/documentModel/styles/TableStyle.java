/*
 * A table style holding the formats for parts of a table: the whole table, the first and last rows
 * and columns, two alternating row bands and two column bands, four corner cells, and a
 * conditional whole-table format. Each is a TableFormat with up to five property sets: span,
 * paragraph, table, row and cell. resolveReferences passes every set format to a
 * DocumentPropertiesCopier after the base Style has resolved its own references, and
 * resolveThemedColors replaces themed cell colors with plain ones. The banding lookups read the
 * band size from the whole-table format's table properties to choose which of the two band formats
 * covers a given row or column index.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.implementation.DocumentPropertiesCopier;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ThemedColorProperty;

import java.io.Serializable;

public class TableStyle extends Style
{
	private static final long serialVersionUID = 628930541638040008L;
	
    /**
     * Indexes 0 and 1 are the two alternating bands. getRowBandingFormatFor chooses between them
     * by row index and band size, and getConditionalFormat maps flags 0x10 and 0x20 to them.
     */
    private TableFormat[] _rowBandingFormat = new TableFormat[2];
    private TableFormat[] _columnBandingFormat = new TableFormat[2];
    private TableFormat _firstColumnFormat;
    private TableFormat _lastColumnFormat;
    private TableFormat _firstRowFormat;
    private TableFormat _lastRowFormat;
    private TableFormat _wholeTableCondFormat;
    /**
     * The only format created up front; all others start null until a setter fills them. The
     * banding lookups read this format's table properties directly.
     */
    private TableFormat _wholeTableFormat = new TableFormat(); 
    /**
     * Four corner-cell formats, indexed 0 to 3. getConditionalFormat maps flags 8, 4, 2 and 1 to
     * indexes 0, 1, 2 and 3 in that order.
     */
    private TableFormat _cellFormat[] = new TableFormat[4];

    /**
     * Unset formats are skipped here, which lets resolveReferences walk every slot without its own
     * null checks.
     */
    private final void applyFormat(final TableFormat format, final DocumentPropertiesCopier copier)
    {
        if (format != null)
        	format.applyProperties(copier);
    }

	/**
	 * The base style's references are resolved first, then each table format in turn: whole table,
	 * conditional whole table, rows, columns, bands and corner cells.
	 */
	@Override
	public void resolveReferences(DocumentPropertiesCopier copier)
	{
        super.resolveReferences(copier);

        applyFormat(_wholeTableFormat, copier);
        applyFormat(_wholeTableCondFormat, copier);
        applyFormat(_firstRowFormat, copier);
        applyFormat(_lastRowFormat, copier);
        applyFormat(_firstColumnFormat, copier);
        applyFormat(_lastColumnFormat, copier);
        for (TableFormat f: _rowBandingFormat)
        	applyFormat(f, copier);
        for (TableFormat f: _columnBandingFormat)
        	applyFormat(f, copier);
        for (TableFormat f: _cellFormat)
        	applyFormat(f, copier);
	}

    public TableFormat getWholeTableFormat()
    {
        return _wholeTableFormat;
    }

    public TableFormat getWholeTableCondFormat()
    {
        return _wholeTableCondFormat;
    }

// properties

    public TableFormat getFirstRowFormat()
    {
        return _firstRowFormat;
    }
    
    public TableFormat getLastRowFormat()
    {
        return _lastRowFormat;
    }

    public TableFormat getFirstColumnFormat()
    {
        return _firstColumnFormat;
    }

    public TableFormat getLastColumnFormat()
    {
        return _lastColumnFormat;
    }

    public TableFormat getRowBandingFormat1()
    {
        return _rowBandingFormat[1];
    }
    
    public TableFormat getRowBandingFormat0()
    {
        return _rowBandingFormat[0];
    }

    public TableFormat getColumnBandingFormat1()
    {
        return _columnBandingFormat[1];
    }
    
    public TableFormat getColumnBandingFormat0()
    {
        return _columnBandingFormat[0];
    }
    
    /**
     * Returns the raw row band size stored under key 1020 of the whole-table table properties, or
     * null when the format, its table properties or the property is missing. Unlike
     * getRowBandingFormatFor, it neither defaults nor clamps the value. A value under that key
     * that is not an IntProperty throws ClassCastException.
     */
    public IntProperty getRowBandSize()
    {
    	TableFormat wholeTableFormat = getWholeTableFormat();
    	if (wholeTableFormat != null)
    	{
    		ElementProperties tableProps = wholeTableFormat.getTableProps();
    		if (tableProps != null)
    		{
    			IntProperty val = (IntProperty) tableProps.getProperty(1020);
    			if (val != null)
    				return val;
    		}
    	}
    	return null;
    }
    	
    	
    /**
     * The column counterpart of getRowBandSize, reading key 1021.
     */
    public IntProperty getColumnBandSize()
    {
    	TableFormat wholeTableFormat = getWholeTableFormat();
    	if (wholeTableFormat != null)
    	{
    		ElementProperties tableProps = wholeTableFormat.getTableProps();
    		if (tableProps != null)
    		{
    			IntProperty val = (IntProperty) tableProps.getProperty(1021);
    			if (val != null)
    				return val;
    		}
    	}
    	return null;
    }

    // The whole table format itself is left as it is; only the conditional formats are resolved.
    public void resolveThemedColors()
    {
        if (_wholeTableCondFormat != null)
        	_wholeTableCondFormat.resolveThemedColors();
        if (_firstRowFormat != null)
        	_firstRowFormat.resolveThemedColors();
        if (_lastRowFormat != null)
        	_lastRowFormat.resolveThemedColors();
        if (_firstColumnFormat != null)
        	_firstColumnFormat.resolveThemedColors();
        if (_lastColumnFormat != null)
        	_lastColumnFormat.resolveThemedColors();
        for (TableFormat f: _rowBandingFormat)
        	if (f != null)
        		f.resolveThemedColors();
        for (TableFormat f: _columnBandingFormat)
        	if (f != null)
        		f.resolveThemedColors();
        for (TableFormat f: _cellFormat)
        	if (f != null)
        		f.resolveThemedColors();
    }
    
    public static class TableFormat implements Serializable
    {
		private static final long serialVersionUID = 5990343192254033054L;
		
        private ElementProperties _spanProps;
        private ElementProperties _paragraphProps;
        private ElementProperties _tableProps;
        private ElementProperties _rowProps;
        private ElementProperties _cellProps;
        
        /**
         * All five property sets go through remapSpanProperties, including the paragraph, table,
         * row and cell sets. Null sets are passed as they are.
         */
        public void applyProperties(DocumentPropertiesCopier copier)
        {
        	copier.remapSpanProperties(_spanProps);
        	copier.remapSpanProperties(_paragraphProps);
        	copier.remapSpanProperties(_tableProps);
        	copier.remapSpanProperties(_rowProps);
        	copier.remapSpanProperties(_cellProps);
        }

		
		public void setTableProps(final ElementProperties properties)
		{
			_tableProps = properties;
		}

		public void setRowProps(final ElementProperties properties)
		{
			_rowProps = properties;
		}

		public ElementProperties getSpanProps()
		{
			return _spanProps;
		}
		
		public void setCellProps(final ElementProperties properties)
		{
			_cellProps = properties;
		}
		
		public ElementProperties getCellProps()
		{
			return _cellProps;
		}

		/**
		 * Only the cell properties are changed, and only at keys 515 and 516: a
		 * ThemedColorProperty found there is replaced by a plain ColorProperty holding the color
		 * it reports. The replacement cast needs the cell properties to be a
		 * HashMapElementProperties, and values under those keys must be ColorProperty instances.
		 */
		public void resolveThemedColors()
		{
			if(_cellProps!=null)
			{
				ColorProperty sd = (ColorProperty)_cellProps.getProperty(515);
				if(sd instanceof ThemedColorProperty)
				{
					((HashMapElementProperties)_cellProps).setProperty(515, 
							new ColorProperty(sd.getColor()));
				}
				sd = (ColorProperty)_cellProps.getProperty(516);
				if(sd instanceof ThemedColorProperty)
				{
					((HashMapElementProperties)_cellProps).setProperty(516, 
							new ColorProperty(sd.getColor()));
				}
			}
		}
		
		public ElementProperties getParagraphProps()
		{
			return _paragraphProps;
		}


		public void setSpanProps(ElementProperties elementProperties) 
		{
			_spanProps = elementProperties;
		}

		public void setParagraphProps(ElementProperties elementProperties)
		{
			_paragraphProps = elementProperties;
		}

		public ElementProperties getTableProps()
		{
			return _tableProps;
		}

		public ElementProperties getRowProps()
		{
			return _rowProps;
		}
        
    }
    
    public void setWholeTableFormat(TableFormat wholeTableFormat)
    {
    	_wholeTableFormat = wholeTableFormat;
    }
    

    public void setWholeTableCondFormat(TableFormat wholeCondTableFormat) 
    {
    	_wholeTableCondFormat = wholeCondTableFormat;
	}

	public void setFirstRowFormat(TableFormat firstRowFormat) 
	{
		_firstRowFormat = firstRowFormat;
	}

	public void setLastRowFormat(TableFormat lastRowFormat) 
	{
		_lastRowFormat = lastRowFormat;
	}

	@Override
    public int getType()
    {
        return 2;
    }

	public void setFirstColumnFormat(TableFormat firstColumnFormat) 
	{
		_firstColumnFormat = firstColumnFormat;
	}

	public void setLastColumnFormat(TableFormat lastColumnFormat) 
	{
		_lastColumnFormat = lastColumnFormat;
	}

	public void setRowBandingFormat1(TableFormat rowBandingFormat1) 
	{
		_rowBandingFormat[1] = rowBandingFormat1;
	}

	public void setRowBandingFormat0(TableFormat rowBandingFormat0) 
	{
		_rowBandingFormat[0] = rowBandingFormat0;
	}

	public void setColumnBandingFormat1(TableFormat columnBandingFormat1) 
	{
		_columnBandingFormat[1] = columnBandingFormat1;
	}

	public void setColumnBandingFormat0(TableFormat columnBandingFormat0) 
	{
		_columnBandingFormat[0] = columnBandingFormat0;
	}
	
	/**
	 * The band size is read from key 1021 of the whole-table table properties. It defaults to 1,
	 * is raised to 1 when lower and is capped at 3. The band is (colIdx / size) % 2. With size 2,
	 * column 5 gives 5 / 2 = 2 and 2 % 2 = 0, so band format 0. With a stored size of 5 capped to
	 * 3, column 4 gives 4 / 3 = 1, so band 1. A negative colIdx can give a negative remainder and
	 * an out-of-range array index.
	 */
	public TableFormat getColumnBandingFormatFor(int colIdx)
	{
		int colBandSize = 1;
		
		ElementProperties wholeTableProperties = _wholeTableFormat.getTableProps();
        
	    if( wholeTableProperties == null )
        {
            colBandSize = 1;
        }
        else
        {
            colBandSize = wholeTableProperties.getIntProperty(
                1021, 1);
        }
        
        if( colBandSize < 1 )
        {
            colBandSize = 1;
        }
        
        
        final int maxBandSize = 3;
		if(colBandSize > maxBandSize)
			colBandSize = maxBandSize;
	    
		return _columnBandingFormat[(colIdx / colBandSize) % 2 ];
	}
    
	/**
	 * Applies the same rule to rows, using key 1020. With size 1, row 3 gives 3 % 2 = 1 and row 4
	 * gives 0. With size 2, rows 0–1 use band 0, rows 2–3 use band 1, and rows 4–5 use band 0
	 * again.
	 */
	public TableFormat getRowBandingFormatFor(int rowIdx)
	{
		int rowBandSize = 1;
		
		ElementProperties wholeTableProperties = _wholeTableFormat.getTableProps();
        
	    if( wholeTableProperties == null )
        {
            rowBandSize = 1;
        }
        else
        {
            rowBandSize = wholeTableProperties.getIntProperty(
                    1020, 1);
        }
        
        if( rowBandSize < 1 )
        {
            rowBandSize = 1;
        }
        
	    final int maxBandSize = 3;
		if(rowBandSize > maxBandSize)
			rowBandSize = maxBandSize;
	    
		return _rowBandingFormat[(rowIdx / rowBandSize ) % 2];
	}    
	
	/**
	 * The format of one conditional flag, as getFormatByCondition maps it: 0x800 and 0x400 the first
	 * and last row, 0x200 and 0x100 the first and last column, 0x80/0x40 the column bands, 0x20/0x10
	 * the row bands, 8, 4, 2 and 1 the corner cells, 0x1000 the whole table. Unset formats and other
	 * flags give null.
	 */
	public TableFormat getConditionalFormat(int flag)
	{
		switch (flag)
		{
		case 0x800:
			return _firstRowFormat;
		case 0x400:
			return _lastRowFormat;
		case 0x200:
			return _firstColumnFormat;
		case 0x100:
			return _lastColumnFormat;
		case 0x80:
			return _columnBandingFormat[1];
		case 0x40:
			return _columnBandingFormat[0];
		case 0x20:
			return _rowBandingFormat[1];
		case 0x10:
			return _rowBandingFormat[0];
		case 8:
			return _cellFormat[0];
		case 4:
			return _cellFormat[1];
		case 2:
			return _cellFormat[2];
		case 1:
			return _cellFormat[3];
		case 0x1000:
			return _wholeTableCondFormat;
		}
		return null;
	}

	/**
	 * Valid indexes are 0 to 3. The assert checks this only when assertions are enabled; otherwise
	 * an index outside the array throws.
	 */
	public TableFormat getCellFormat(int index)
	{
		assert (index >= 0 && index < 4);
		
		return _cellFormat[index];
	}
	
	
	public void setCellFormat(int index, TableFormat cellFormat)
	{
		assert (index >= 0 && index < 4);
		
		_cellFormat[index] = cellFormat;
	}
	
    /**
     * Uses the same mapping as getConditionalFormat written in decimal (2048 is 0x800, 4096 is
     * 0x1000), reaching each format through its getter. Corner cells go through getCellFormat, so
     * its index assert applies. Any value that is not a single known flag, including a combination
     * such as 3, gives null.
     */
    public TableFormat getFormatByCondition(int tableCondition)
	{
       	TableFormat tf = null;
    	switch (tableCondition)
    	{
	        case 1:
	        	tf = getCellFormat(3);
	        	break;
	        case 2:
	        	tf = getCellFormat(2);
	        	break;
	        case 4:
	        	tf = getCellFormat(1);
	        	break;	        	
	        case 8:
	        	tf = getCellFormat(0);
	        	break;	        	
	        case 16:
	        	tf = getRowBandingFormat0();
	        	break;        	
	        case 32:
	        	tf = getRowBandingFormat1();
	        	break;        	
	        case 64:
	        	tf = getColumnBandingFormat0();
	        	break;        	
	        case 128:
	        	tf = getColumnBandingFormat1();
	        	break;        	
	        case 256:
	        	tf = getLastColumnFormat();
	        	break;        	
	        case 512:
	        	tf = getFirstColumnFormat();
	        	break;        	
	        case 1024:
	        	tf = getLastRowFormat();
	        	break;        	
	        case 2048:
	        	tf = getFirstRowFormat();
	        	break;
	        case 4096:
	        	tf = getWholeTableCondFormat();
	        	break;
    	}
    	return tf;
	}
}
