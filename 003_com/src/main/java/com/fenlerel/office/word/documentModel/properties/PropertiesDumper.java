/*
 * Builds a plain-text report of every layer of formatting that applies at one document position.
 * describe() regenerates the report on each call. It reads the resolved span, paragraph and
 * section properties from the ElementRangeSink, then the styles behind them with their base
 * chains, the document defaults, and the paragraph's list, abstract list and list level. Finally
 * it adds the cell, row and table properties and the table style for each table nesting level.
 * Every append helper writes into the shared output builder, so they only work inside buildDump,
 * after output has been created.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class PropertiesDumper 
{
    /**
     * Source of the position's resolved properties and of the DocumentModel whose styles are
     * printed.
     */
    ElementRangeSink document;
    /**
     * Document position whose formatting is reported; fixed at construction.
     */
    int _position;
    /**
     * Report under construction; replaced with a new builder on every buildDump, so repeated
     * describe calls don't accumulate text.
     */
    StringBuilder output;
    
    public PropertiesDumper( ElementRangeSink d, int position )
    {
        document = d;
        _position = position;
    }
    
    /**
     * Prints msg and then each non-null part of a conditional table format (span, paragraph, cell,
     * row and table properties), each under its own header. A null format prints nothing at all,
     * not even msg.
     */
    private void appendTableFormat( String msg, TableStyle.TableFormat format )
    {
        if( format != null )
        {
            output.append( msg );
            if( format.getSpanProps() != null )
            {
                output.append( "---> Span props ---\n" );
                output.append( format.getSpanProps() );                
            }
            if( format.getParagraphProps() != null )
            {
                output.append( "---> Paragraph props ---\n" );            
                output.append( format.getParagraphProps() );                
            }
            if( format.getCellProps() != null )
            {
                output.append( "---> Cell props ---\n" );            
                output.append( format.getCellProps() );                
            }
            if( format.getRowProps() != null )
            {
                output.append( "---> Row props ---\n" );            
                output.append( format.getRowProps() );                
            }
            if( format.getTableProps() != null )
            {
                output.append( "---> Table props ---\n" );            
                output.append( format.getTableProps() );                
            }
        }
    }
    
    /**
     * Sections appear in a fixed order: span, span style chain, default span, paragraph, list
     * details, paragraph style chain, default paragraph, section, then tables. Properties returned
     * by getProperties are used directly with toString, so they must be non-null.
     */
    private void buildDump()
    {        
        output = new StringBuilder();
        
        ElementRangeSink document = this.document;
        DocumentModel model = document.getTextModel();
        
        output.append( "--- Span Properties ---\n" );
        ElementProperties spanPropertiesAll = document.getProperties( _position, ElementPropertiesType.spanProperties );
        output.append( spanPropertiesAll.toString() );
        // The value under id 0 is passed to getStyle as a style id. -1 marks it unset, in which
        // case the document's default span style is printed instead.
        int spanStyleId = spanPropertiesAll.getIntProperty( 0, -1 );        
        if( spanStyleId != -1 )
        {
            output.append( "\n--- Span Style Properties ---\n" );            
            appendSpanStyle( model.getStyles().getStyle( spanStyleId ) );            
        }
        else
        {
            output.append( "\n--- Default Span Style Properties ---\n" );
            appendSpanStyle( model.getStyles().getDefaultSpanStyle() );
        }
        
        
        output.append( "\n--- Default Span Properties ---\n" );
        // The document-wide defaults may be absent; a placeholder line then keeps the section from
        // being left empty.
        ElementProperties defaultSpanPropertiesAll = model.getStyles().getDefaultSpanProperties();
        if( defaultSpanPropertiesAll != null )
            output.append( defaultSpanPropertiesAll.toString() );
        else output.append( "<null properties>\n" );        
            
        output.append( "\n--- Paragraph Properties ---\n" );
        ElementProperties paragraphPropertiesAll = document.getProperties( _position, ElementPropertiesType.paragraphProperties );
        output.append( paragraphPropertiesAll.toString() );
        // 209: list id of the paragraph
        int listId = paragraphPropertiesAll.getIntProperty( 209, -1 );
        if( listId != -1 )
        {
            // The list id is looked up as an element-properties id in the model. The list's own
            // properties then give the abstract list id under 800.
            ElementProperties listPropertiesAll = model.getElementProperties( listId );
            output.append( "\n--- List Properties ---\n" );
            output.append( listPropertiesAll.toString() );

            // 800: abstract list id of the list
            int abstractListId = listPropertiesAll.getIntProperty( 800, -1 );
            if( abstractListId != -1 )
            {
                ElementProperties abstractListProperties = model.getElementProperties( abstractListId );
                output.append( "\n--- Abstract List Properties ---\n" );
                output.append( abstractListProperties.toString() );
            }
            else
            {
                output.append( "\n--- No Abstract List ---\n" );
            }
            
            // 210: list level of the paragraph
            int listLevel = paragraphPropertiesAll.getIntProperty( 210, 0 );
            // The level's properties are obtained by attaching a ListLevelProperties helper to the
            // model, list id and level.
            ListLevelProperties listLevelObject = new ListLevelProperties();
            listLevelObject.attach(model, listId, listLevel, null);
            ElementProperties listLevelProperties = listLevelObject.getListProperties();
            output.append( "\n--- List Level Properties ---\n" );
            output.append( listLevelProperties.toString() );
        }
        
        // Same id-0 style lookup as for spans, falling back to the default paragraph style when it
        // is unset.
        int paragraphStyle = paragraphPropertiesAll.getIntProperty( 0, -1 );
        if( paragraphStyle != -1 )
        {
            output.append( "\n--- Paragraph Style Properties ---\n" );            
            appendParagraphStyle( model.getStyles().getStyle( paragraphStyle ) );            
        }
        else
        {
            output.append( "\n--- Default Paragraph Style Properties ---\n" );
            appendParagraphStyle( model.getStyles().getDefaultParagraphStyle() );
        }

        output.append( "\n--- Default Paragraph Properties ---\n" );
        ElementProperties defParagraphPropertiesAll = model.getStyles().getDefaultParagraphProperties();
        if( defParagraphPropertiesAll != null )
            output.append( defParagraphPropertiesAll.toString() );
        else output.append( "<null properties>\n" );
        
        
        output.append( "\n--- Section Properties ---\n" );
        ElementProperties sectionPropertiesAll = document.getProperties( _position, ElementPropertiesType.sectionProperties );
        output.append( sectionPropertiesAll.toString() );
               
        // Walks from the innermost table level at the position out to level 1. A level of 0 means
        // the position is outside any table, so no table sections are written. For a cell in a
        // table nested inside another table, level 2 is printed and then level 1.
        for( int level = document.getTableLevel( _position ); level > 0; --level )
        {
            output.append( "\n--- Table Level " + level + " ---\n" );
            output.append( "\n--- Cell properties ---\n" );
            ElementProperties cellPropertiesAll = document.getTableProperties( _position, level, ElementPropertiesType.cellProperties );
            output.append( cellPropertiesAll.toString() );
            
            output.append( "\n--- Row properties ---\n" );
            ElementProperties rowPropertiesAll = document.getTableProperties( _position, level, ElementPropertiesType.tableRowProperties );
            output.append( rowPropertiesAll.toString() );

            output.append( "\n--- Table properties ---\n" );
            ElementProperties tablePropertiesAll = document.getTableProperties( _position, level, ElementPropertiesType.tableProperties );
            output.append( tablePropertiesAll.toString() );
            output.append( "\n" );
            
            // The table style is read with findProperty and cast to IntProperty. When the table
            // properties have no id 0, the style section is skipped.
            IntProperty tableStyle = (IntProperty)tablePropertiesAll.findProperty( 0 );
            if( tableStyle != null )
            {
                output.append( "\n--- Table Style Properties ---\n" );
                appendTableStyle( model.getStyles().getStyle( tableStyle.getValue() ) );
            }            
        }
    }
    
    /**
     * Prints the style's conditional formats, then recurses into its base style under a "-- base
     * --" marker, so a chain prints the derived style first. A null or non-table style prints a
     * marker and ends the recursion.
     */
    private void appendTableStyle(Style tableStyle)
    {
        if( tableStyle instanceof TableStyle )
        {
            TableStyle tableStyleObject = (TableStyle) tableStyle;
            
            appendTableFormat( "\n--- Table Format ---\n", tableStyleObject.getWholeTableFormat() );

            appendTableFormat( "\n--- Whole Table Format ---\n", tableStyleObject.getWholeTableCondFormat() );

            appendTableFormat( "\n--- FirstRow Format ---\n", tableStyleObject.getFirstRowFormat() );

            appendTableFormat( "\n--- LastRow Format ---\n", tableStyleObject.getLastRowFormat() );

            appendTableFormat( "\n--- FirstColumn Format ---\n", tableStyleObject.getFirstColumnFormat() );
            
            appendTableFormat( "\n--- LastColumn Format ---\n", tableStyleObject.getLastColumnFormat() );
            
            // Banding format 1 is labelled odd and format 0 even.
            appendTableFormat( "\n--- OddColumnBanding Format ---\n", tableStyleObject.getColumnBandingFormat1() );

            appendTableFormat( "\n--- EvenColumnBanding Format ---\n", tableStyleObject.getColumnBandingFormat0() );

            appendTableFormat( "\n--- OddRowBanding Format ---\n", tableStyleObject.getRowBandingFormat1() );

            appendTableFormat( "\n--- EvenRowBanding Format ---\n", tableStyleObject.getRowBandingFormat0() );
            
            // Cell formats are fetched by index 0 to 3 and labelled as shown.
            appendTableFormat( "\n--- CellFormat NE Format ---\n", tableStyleObject.getCellFormat( 0 ) );
            
            appendTableFormat( "\n--- CellFormat NW Format ---\n", tableStyleObject.getCellFormat( 1 ) );
            
            appendTableFormat( "\n--- CellFormat SE Format ---\n", tableStyleObject.getCellFormat( 2 ) );
            
            appendTableFormat( "\n--- CellFormat NSW Format ---\n", tableStyleObject.getCellFormat( 3 ) );
            
            Style baseStyle = document.getTextModel().getStyles().getStyle( tableStyle.getBaseId() );
            if( baseStyle != null )
            {
                output.append( "-- base --\n" );
                appendTableStyle( baseStyle );
            }
        }
        else
        {
            output.append( "<not TableStyle instance>\n" );
        }    
    }
        
    /**
     * Prints the span style's properties and then its base chain. A base is followed only when the
     * current style has span properties, so a style with null properties ends the output there.
     */
    private void appendSpanStyle( Style spanStyle )
    { 
        Styles styles = document.getTextModel().getStyles();
        
        if( spanStyle instanceof SpanStyle )
        {
            ElementProperties spanStyleProperties = ((SpanStyle)spanStyle).getSpanProperties();
            if( spanStyleProperties != null )
            {
                output.append( spanStyleProperties.toString() );

                Style baseStyle = styles.getStyle( spanStyle.getBaseId() );
                if( baseStyle != null )
                {
                    output.append( "-- base --\n" );
                    appendSpanStyle( baseStyle );
                }
            }
            else output.append( "<null properties>\n" );            
        }
        else
        {
            output.append( "<not SpanStyle instance>\n" );
        }
    }

    /**
     * Prints the paragraph properties and the whole base chain before the style's own span
     * properties. For a style A based on B, the order is A's paragraph properties, then B's
     * output, then A's span properties. As with spans, null paragraph properties end the chain
     * walk.
     */
    private void appendParagraphStyle( Style paragraphStyle )
    { 
        Styles styles = document.getTextModel().getStyles();
        
        if( paragraphStyle instanceof ParagraphStyle )
        {
            ElementProperties paragraphStyleProperties = ((ParagraphStyle)paragraphStyle).getParagraphProperties();
            if( paragraphStyleProperties != null )
            {
                output.append( paragraphStyleProperties.toString() );

                Style baseStyle = styles.getStyle( paragraphStyle.getBaseId() );
                if( baseStyle != null )
                {
                    output.append( "-- base --\n" );
                    appendParagraphStyle( baseStyle );
                }
            }
            else output.append( "<null properties>\n" );            
                     
            ElementProperties spanProperties = ((ParagraphStyle)paragraphStyle).getSpanProperties();
            if( spanProperties != null )
            {
                output.append( "-- span properties--\n" );
                output.append( spanProperties.toString() );
            }
        }
        else
        {
            output.append( "<not ParagraphStyle instance>\n" );
        }
    }    
    
    /**
     * Rebuilds the report from the current document state and returns it.
     */
    public String describe()
    {
        buildDump();
        return output.toString();
    }
}
