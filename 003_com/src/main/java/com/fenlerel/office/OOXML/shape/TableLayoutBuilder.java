/*
 * Collects a table while it is read, then turns it into a table on the current slide. The expected
 * order is reset, then the column widths, then for each row addRow followed by its cells through
 * addChild and a call to updateMaxRowSize, plus the style name and flags, and finally build. build
 * resolves each cell's style through a CellBorderResolver, lays cells out left to right using
 * their column spans, grows rows whose text does not fit, and sizes the table frame to the summed
 * row heights.
 */
package com.fenlerel.office.OOXML.shape;

import android.graphics.RectF;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.OOXML.shape.theme.TableStyle;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.shapes.TableCellBuilder;

import java.util.ArrayList;

import org.apache.poi.hslf.b.AutoShape;
import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ak;
import org.apache.poi.hslf.b.al;
import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.w;

public class TableLayoutBuilder 
{
    ArrayList<ArrayList<TableCellBuilder>> rows=new ArrayList<>();
    IntArrayList cellWidths=new IntArrayList();
    IntArrayList rowHeights=new IntArrayList();
    /**
     * maxRowSize is the largest cell count seen in any row and becomes the table's column count;
     * currentRow is the index of the last row added, which is where addChild puts cells.
     */
    int maxRowSize,currentRow,startX,startY;
    String styleName;
    boolean firstCol, lastCol, firstRow, lastRow, bandRows, bandCols;
    
    public void reset(ShapeConverter p)
    {
        rows.clear();
        cellWidths.clear();
        rowHeights.clear();
        maxRowSize=0;
        currentRow=0;
        startX=p.offsetX;
        startY=p.offsetY;
        styleName=null;
        firstCol=false;
        firstRow=false;
        lastCol=false;
        lastRow=false;
        bandRows=false;
        bandCols=false;
    }
    
    /**
     * addRow must come first; with no rows, rows.get throws IndexOutOfBoundsException.
     */
    public void addChild(TableCellBuilder child)
    {
        ArrayList<TableCellBuilder> rowCells=rows.get(currentRow);
        rowCells.add(child);
    }
    
    public void setFirstCol(boolean val)
    {
        firstCol=val;
    }
    public void setFirstRow(boolean val)
    {
        firstRow=val;
    }
    public void setLastCol(boolean val)
    {
        lastCol=val;
    }
    public void setLastRow(boolean val)
    {
        lastRow=val;
    }
    public void setBandCols(boolean val)
    {
        bandCols=val;
    }
    public void setBandRows(boolean val)
    {
        bandRows=val;
    }
    
    public ak build(ShapeConverter p)
    {
        int rowCount=rows.size();
        
        SlideShowContext doc=(SlideShowContext)p.getDrawing();
        TableStyle style=null;
        if(styleName!=null)
            style=doc.getTableStyle(styleName);
        // The column index later passed to the resolver is the cell's position k in its row, not
        // its grid column j, so spanned cells shift which cell counts as the last column.
        CellBorderResolver borderResolver=new CellBorderResolver(style,rowCount,maxRowSize);
        borderResolver.setFlags(firstCol, firstRow, lastCol, lastRow, bandCols, bandRows);
        af drawing=doc.getCurrentSlide();
        ak table=new ak(rowCount,maxRowSize,true);
        table.g(drawing);
        
        w background=null;
        FillStyle fill=null;
        if(style!=null)
            fill=style.getBackgroundFill();
        // A background shape exists only when the table style has a background fill; its frame is
        // set after the rows are measured.
        if(fill!=null)
        {
            background=new AutoShape(1,table,false);
            ShapeConverter.applyFillStyle(background, fill, doc);
            table.r(background);
        }
       
        int y=startY;
        for(int i=0;i<rowCount;i++)
        {
            ArrayList<TableCellBuilder> cells=rows.get(i);
            int x = startX;
            int baseHeight=rowHeights.get(i);
            int rowHeight=baseHeight;
            int cellCount=cells.size();
            int j=0;
            for(int k=0;k<cellCount;k++)
            {
                TableCellBuilder cellBuilder=cells.get(k);
                cellBuilder.setContext(borderResolver.getCellStyle(i,k),table);
                al cell=cellBuilder.buildCell(doc);
                int cellWidth=0;
                // Each cell takes as many widths from cellWidths as its span. With widths 100, 200
                // and 300 and a first cell of span 2, that cell is 300 wide and j becomes 2, so
                // the next cell uses width 300.
                int span=cellBuilder.getLevel();
                for(int l=0;l<span;l++)
                {
                    cellWidth+=cellWidths.get(j+l);
                }
                j+=span;
                // The cell's rectangle uses the row's base height, even if the row grows below.
                cell.A(new RectF(x, y, x + cellWidth, y + baseHeight));
                x+=cellWidth;
                table.a(i, k, cell);
                ap painter=new ap(cell, 0, 1.0f);
                if(!painter.isEmpty())
                {
                    // The cast applies to text height plus insets before the scaling by 576/72,
                    // which is by 8. For example, 20.5 + 7.2 = 27.7 truncates to 27, giving 216.
                    // The row only ever grows.
                    rowHeight=Math.max(rowHeight,(int)(painter.getTextHeight(p.getAnimationContext())+(cell.getInsetTop()+cell.getInsetBottom()))*576/72);
                }
            }
            if(rowHeight!=baseHeight)
            {
                // A grown height is scaled back by 72/576 before it is stored on the table, so 216
                // becomes 27.
                table.ab(i, rowHeight*72/576);
            }
            // Rows are stacked using their grown height.
            y+=rowHeight;
        }
        // The frame is set after the loop because the total height is known only then; y is the
        // bottom of the last row.
        RectF tableFrame = new RectF(p.offsetX, p.offsetY, p.offsetX + p.extentX, y);
        if (background!=null)
        {
            background.A(tableFrame);
        }
        
        table.A(tableFrame);
        
        table.ye(p.getShapeId());
        
        return table;
    }
    
    public void addRow(int height)
    {
        ArrayList<TableCellBuilder> row=new ArrayList<TableCellBuilder>();
        rows.add(row);
        rowHeights.add(height);
        currentRow=rows.size()-1;
    }
    
    public void addCellWidth(int width)
    {
        cellWidths.add(width);
    }
    
    public void setStyleName(String name)
    {
        styleName=name;
    }
    
    public void updateMaxRowSize()
    {
        // Only the current row is measured, so call this after each row's cells have been added.
        maxRowSize=Math.max(maxRowSize, rows.get(currentRow).size());
    }
}
