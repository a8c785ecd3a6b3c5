/*
 * Records one table-column element, or a repeated run of columns, in the shared TableState. The
 * width comes from the column's style, or auto width when the style gives none.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import org.xml.sax.Attributes;

public class TableColumnHandler extends ElementHandler
{
    protected TableState tableState = null;
    
    public TableColumnHandler(String name, TableState tableState)
    {
        super(name);
        this.tableState = tableState;
    }
    
    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        super.parseStart(name, attrs, context);
        applyStyles(attrs, context);
        
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        StyleStack stack = writer.getSpanContext();
        
        String column_width_str = stack.getDrawingPageProperty(StyleProperty.COLUMN_WIDTH);
        
        WidthProperty column_width = WidthProperty.AUTO_WIDTH;
        
        // The style's width string goes through parseLength and is truncated to int.
        if(column_width_str != null)
            column_width = new WidthProperty(2, (int)OdtStyleConverter.parseLength(column_width_str));
        
        // For example, number-columns-repeated="3" adds one entry that counts as three columns.
        String number_columns_repeated_str = getAttributeValue(attrs, "number-columns-repeated", -1500, context);
        boolean success = false;
        
        if(number_columns_repeated_str != null)
        {
            try
            {
                int v = Integer.valueOf(number_columns_repeated_str);
                tableState.addColumns(column_width, v);
                // A parsed value of zero or less sets success without adding anything, because
                // addColumns ignores such counts.
                success = true;
            }
            catch(NumberFormatException ex)
            {
            }
        }
        
        // A missing or non-numeric repeat count adds exactly one column.
        if(!success)
            tableState.addColumn(column_width);
    }
    
    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);
    }
}
