/*
 * Serializes one chart, chosen by sheet and chart index in the constructor, into a DrawingML
 * chartSpace XML part through writeXml, and offers exportChart to copy the chart's own stored data
 * into a zip stream. writeXml drives a top-down chain: writeChart, then writePlotArea, which takes
 * either a single-type path (writePlotByType and the ...ByType methods over writeSeriesList) or a
 * per-group path (writePlotCharts and the per-group methods over writeSeriesListForGroup). Each
 * series writes a header, optional markers or data points, categories and values. Categories and
 * values come either from a cell reference with cached points or from a literal cache. All methods
 * read the shared _chart and _workBook and open and close elements on one XmlWriter in the order
 * the chart schema expects, so moving a call changes the element order in the output.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * The chart and workbook fields are set only in the constructor, and every write method reads
 * them.
 */
public class ChartXmlWriter extends PartWriter {
    
    /**
     * Namespace prefixes that writeXml binds to their URIs; the element writers must use these
     * same prefixes for the output to resolve.
     */
    private final String chartPrefix        = "c";
    private final String drawingPrefix      = "a";
    private final String relationshipPrefix = "r";
    
    /**
     * barDir values: writeBarChart and writeBarChartByType choose colValue when the type code is 6
     * and barValue otherwise.
     */
    private final String barValue           = "bar";
    private final String colValue           = "col";
    
    
    /**
     * writeAxis writes only bottomValue or leftValue, and writeLegend always writes rightValue.
     */
    private final String leftValue          = "l";
    private final String rightValue         = "r";
    private final String bottomValue        = "b";
    
    /**
     * Fixed attribute strings for the shape, grouping, scaling, crossing and blank-display
     * elements, each written by the matching write method.
     */
    private final String boxValue           = "box";
    private final String standardValue      = "standard";
    private final String clusteredValue     = "clustered";
    private final String stackedValue       = "stacked";
    private final String percentStackedValue = "percentStacked";
    
    private final String minMaxValue        = "minMax";

    private final String autoZeroValue      = "autoZero";
    private final String betweenValue       = "between";
    
   
    
    private final String overlapValue       = "overlap";
    private final String gapValue           = "gap";
    
    /**
     * Stays null when the sheet or chart index is out of range; exportChart then returns false,
     * and the write methods, which dereference it, must not be called.
     */
    protected org.apache.poi.hssf.usermodel.h _chart      = null;
    /**
     * Source workbook. getNumberFormat returns null without it, and exportChart needs it for the
     * temp file manager.
     */
    protected an    _workBook   = null;
    /**
     * Sheet index taken from the ChartNode; it is also passed to FV() on reference records whose
     * own bmU() is negative.
     */
    protected int                   _sheetIdx          = -1;
    
    protected boolean                leadingChartFlag      = false;
    private int                    colorOffset         = 0;
    
    /**
     * Fallback series and point colors in ARGB form with alpha 0xFF. paletteColor cycles through
     * these entries and shifts each later round with blendColor.
     */
    protected int[]                palette               = 
    {
        0xFF40699C,       // blue
        0xFF9E413E,       // red
        0xFF7F9A48,       // green
        0xFF695185,       // purple
        0xFF3C8DA3,       // teal
        0xFFCC7B38        // orange
        
    };


    /**
     * Resolves the chart once: the sheet index must fall in [0, bmh()) and the chart index in [0,
     * getChartCount()), or _chart stays null. Example: chart index 2 on a sheet holding two charts
     * leaves _chart null, because 2 is not below 2.
     */
    public ChartXmlWriter (ExportContext context, ChartNode node, an workBook) 
    {
        super (context);
       
        _workBook = workBook;
        
                
        
        _sheetIdx = node.getSheetIndex();
        if (_sheetIdx >= 0 && _sheetIdx < workBook.bmh())
        {
           aj sheet = workBook.FP(_sheetIdx);
           int index = node.getChartIndex();
           
           if (index >= 0 && index < sheet.getChartCount())
              _chart  = sheet.Bu(index);

           // This is set for chart 0 only and needs a count above one, so index 0 is always in
           // range and _chart is non-null whenever the flag is true.
           if (sheet.Bq() && sheet.getChartCount() > 1 && index == 0)
              leadingChartFlag = true;  
                  
        }
    }
  
 
    /**
     * Adds offset to each of the red, green and blue bytes, wrapping each sum modulo 256 through
     * the 0xFF mask. Example: 0xFF40699C with offset 1 gives 0xFF416A9D, and a channel of 0xFF
     * with offset 1 wraps to 0x00.
     */
    private int blendColor (int color, int offset)
    {
        int red   = (((color & 0x00FF0000)>>16) + offset) & 0x000000FF;
        int green = (((color & 0x0000FF00)>>8) + offset) & 0x000000FF;
        int blue  = ((color & 0x000000FF) + offset) & 0x000000FF;
        
        // Shifting 0xFF00|red left twice moves the 0xFF into the alpha byte, so the input alpha is
        // replaced by 0xFF.
        return ((0x0000FF00 | red) << 8 | green) <<8 | blue;                             
    }
    
    
    /**
     * Chooses the color of one data point. A negative index gets the first palette entry.
     * Otherwise the group's own table of bjJ() colors, read with hS(), is cycled. Only when that
     * table is empty does it fall back to paletteColor.
     */
    private int pointColor (int pointIndex, org.apache.poi.hssf.usermodel.j group)
    {
        int color = 0;
        
        if (pointIndex < 0)
           color = palette[0];
        else
        {
           int colorCount  = group.bjJ();
        
           if (colorCount > 0)
           {
              // Example: with 4 group colors, point 9 uses color index 1 blended by offset 2, so
              // points past the table get a shifted copy rather than an exact repeat.
              int index  = pointIndex % colorCount;
              int offset = pointIndex / colorCount;
              
              color = group.hS(index);
        
              if (offset != 0) 
                 color = blendColor(color, offset);
           }
           else
              color = paletteColor(pointIndex);
                  
        }
        return color;
    }
    
    
    /**
     * Writes a txPr block that only sets the default run fill. A textColor of 0 writes nothing, so
     * no txPr element appears.
     */
    private void writeTextProperties (XmlWriter writer, int textColor)
    throws IOException
    {
        if (textColor != 0)
        {
           // bodyPr and lstStyle are written empty ahead of the paragraph, because the DrawingML
           // text body orders them before its p elements.
           writer.startElementClosed("txPr", chartPrefix);
              
              writer.startElement("bodyPr", drawingPrefix);   
              writer.endEmptyElement();
        
              writer.startElement("lstStyle", drawingPrefix);
              writer.endEmptyElement();
        
              writer.startElementClosed("p", drawingPrefix);
                 writer.startElementClosed("pPr", drawingPrefix);
                    writer.startElementClosed("defRPr", drawingPrefix);
                       writeSolidFill(writer, textColor);
           
                    writer.endElement();
                 writer.endElement();
              writer.endElement();
           writer.endElement();
        }
    }
    
    
    /**
     * Writes one dPt with its index and a solid fill. writeDataPoints calls it once per point, so
     * each point gets its own color.
     */
    private void writeDataPoint(XmlWriter writer, int pointIndex,int color)
    throws IOException
    {
        writer.startElementClosed ("dPt", chartPrefix);
           writer.startElement("idx", chartPrefix);
              writer.addLongAttribute("val", "", pointIndex);
              writer.endEmptyElement();
              writeShapeFill(writer, color);
        writer.endElement();
    }
    
    /**
     * Writes the cat element for a series, either as a reference with cached points or as a
     * literal cache. Nothing is written when bkg() is not positive.
     */
    private void writeCategories(XmlWriter writer, int seriesIndex, 
    org.apache.poi.hssf.usermodel.j group)
    throws IOException
    {
        int catCount      =  group.bkg();
        boolean writeCache = false;
        
        if (catCount > 0)
        {
           // Source choice: with no reference record, the literal cache is used. If the record's
           // bmU() is negative, the cache is used when bjX() is non-negative; otherwise FV() gives
           // the record this chart's sheet and it is written as a reference. A record with
           // non-negative bmU() is written as a reference unchanged.
           org.apache.poi.hssf.b.b refRecord = group.l(_workBook);
           int                  cacheIndex = group.bjX();
           
           if (refRecord != null)
           {
              int                  sheetIndex = refRecord.bmU();
           
              // The else binds to the inner if, so FV() runs only when both bmU() and bjX() are
              // negative.
              if (sheetIndex < 0)
                 if (cacheIndex >= 0)
                    writeCache = true;
                 else
                    refRecord.FV(_sheetIdx);
           }
           else // ref record null
              writeCache = true;
           
              
           
           
           if (!writeCache)
           {
              writer.startElementClosed("cat", chartPrefix);
                 // refType 0 lets writeSeriesReference scan the cells and choose between numRef
                 // and strRef.
                 writeSeriesReference(writer, refRecord, (short)0);   
              writer.endElement();
           }
           else // write cache
           {
              // bkg() is read again before the cache is written, and the cache path emits nothing
              // if it is now zero.
              catCount = group.bkg();
              
              if (catCount > 0)
              {
                 writer.startElementClosed("cat", chartPrefix);
                    boolean numericCats = true;
                  
                    // The literal is numLit only if _chart.Ex(i) returns true for every category.
                    // A single false switches the whole series to strLit.
                    for (int i = 0; i < catCount; ++i)
                    { 
                        if (!_chart.Ex(i))
                        {
                           numericCats = false;
                           break;
                        }   
                    }
                    
                    if (numericCats)
                    {
                       writer.startElementClosed("numLit", chartPrefix);   
                       String format = getNumberFormat(true);
                       
                       if (format != null)
                       {
                          writer.startElementClosed("formatCode", chartPrefix);
                             writer.writeText(format);
                          writer.endElement();
                       }
                    }
                    else
                       writer.startElementClosed("strLit", chartPrefix);
                    
                    // ptCount always carries catCount, while string mode skips points whose c(i,
                    // _workBook) text is empty. Each pt keeps its own idx, so gaps stay in place.
                    // Example: three categories with an empty middle one give ptCount 3 and pt idx
                    // 0 and 2.
                    writer.startElement("ptCount", chartPrefix);
                       writer.addLongAttribute("val", "", catCount);
                       writer.endEmptyElement();
                       
                    for (int i = 0; i < catCount; ++i)
                    {
                        if (numericCats || _chart.c(i, _workBook).length() != 0)
                        {
                           writer.startElement("pt", chartPrefix);   
                              writer.addLongAttribute("idx", "", i);
                           writer.closeStartTag();
                           
                           writer.startElementClosed("v", chartPrefix);
                           
                              if (numericCats)
                                 writer.writeDouble(_chart.f(i, 0.0));
                              else
                                 writer.writeText(_chart.c(i, _workBook));
                           
                           writer.endElement();
                           
                           writer.endElement();
                        }
                    }
                     
                    writer.endElement(); // numlit or strlit
                 writer.endElement(); // labels
              }
           }
        }  
    }
    
    /**
     * Writes idx, order, the series name in tx, and optionally a series fill. idx and order both
     * take seriesIndex. The tx source follows the same rule as writeCategories, using k() and
     * bjW() with a forced string reference (refType 2). The cache path writes axF() as a plain v
     * value.
     */
    private void writeSeriesHeader (XmlWriter writer, int seriesIndex, 
    org.apache.poi.hssf.usermodel.j group, boolean writeFillFlag)
    throws IOException
    { 
        writer.startElement("idx", chartPrefix);
          writer.addLongAttribute("val", "", seriesIndex);
       writer.endEmptyElement();
    
       writer.startElement("order", chartPrefix);
          writer.addLongAttribute("val", "", seriesIndex); // series_index
       writer.endEmptyElement();
    
       writer.startElementClosed("tx", chartPrefix);
       
          boolean writeCache = false;
          
          org.apache.poi.hssf.b.b refRecord = group.k(_workBook);
          int                  cacheIndex = group.bjW();
           
          if (refRecord != null)
          {
              int                  sheetIndex = refRecord.bmU();
           
              if (sheetIndex < 0)
                 if (cacheIndex >= 0)
                    writeCache = true;
                 else
                    refRecord.FV(_sheetIdx);
           }
           else // ref record null
              writeCache = true;
            
           
           if (!writeCache)
              writeSeriesReference(writer, refRecord, (short)2);
       
          if (writeCache)
          {
             writer.startElementClosed("v", chartPrefix);
                writer.writeText(group.axF());
             writer.endElement();
          }
       writer.endElement();
       
       // Callers pass !styleFlag, so pie series, which get per-point dPt fills, skip the
       // series-level fill.
       if (writeFillFlag)
       {
          int fillColor = seriesFillColor(seriesIndex, group);
          writeShapeFill(writer, fillColor);
       }
    
    }
    
    /**
     * Writes the title as rich text colored by bjf(), followed by an empty layout. A fill of bje()
     * is written only when it differs from bjc(), the value writeChartAreaShape uses for the chart
     * area fill.
     */
    private void writeChartTitle (XmlWriter writer, String title)
    throws IOException
    {
        writer.startElementClosed("title", chartPrefix);
           writer.startElementClosed("tx", chartPrefix);
              writeRichText(writer, title, _chart.bjf()); 
           writer.endElement();

           writer.startElement("layout", chartPrefix);
           writer.endEmptyElement();
           int fill = _chart.bje();
           int dataFill = _chart.bjc();
           if (fill != dataFill)
              writeShapeFill(writer, fill);
        
        writer.endElement();
    }

    /**
     * Builds a rich text body with one paragraph and one run. A color of 0 writes neither pPr nor
     * rPr; any other color goes on both the paragraph default run properties and the run itself.
     */
    private void writeRichText (XmlWriter writer, String text, int color)
    throws IOException
    {
       writer.startElementClosed("rich", chartPrefix);                                
    
          writer.startElement("bodyPr", drawingPrefix);
          writer.endEmptyElement();
                   
          writer.startElementClosed("p", drawingPrefix);
          
             if (color != 0)
             {
                writer.startElementClosed("pPr", drawingPrefix);
                   writer.startElementClosed("defRPr", drawingPrefix);
                      writeSolidFill(writer, color);
                   writer.endElement(); 
                writer.endElement();
             }
    
          writer.startElementClosed("r", drawingPrefix);
          
             if (color != 0)
             {
                writer.startElementClosed("rPr", drawingPrefix);   
                writer.closeStartTag();
                writeSolidFill(writer, color);
                writer.endElement();
             }
             writer.startElementClosed("t", drawingPrefix);
                writer.writeText(text);
             writer.endElement();
        
          writer.endElement();
          writer.endElement();
       writer.endElement();
    }

    /**
     * Writes a numRef or strRef for the reference. refType 0 means "scan the cells to decide", 1
     * forces numeric, and 2 forces string. Titles pass 2, values pass 1, and categories pass 0.
     */
    private void writeSeriesReference(XmlWriter writer, org.apache.poi.hssf.b.b refRecord, short refType)
    throws IOException
    {
       
        // One cursor walks the cells of refRecord; it serves both the type scan below and the
        // points in writeCachePoints.
        org.apache.poi.hssf.b.f cursor = new org.apache.poi.hssf.b.f(refRecord, workBookOrNull());
        
        
          
        if (refType == 0)
        {  
           // numeric unless some cell has type 1
           do
           {
              // Reaching the end of the range without finding bmY() == 1 selects numeric. An empty
              // range, where the cursor is invalid at once, is numeric too.
              if (!cursor.isValid())
              {
                 refType = 1;
                 break;
              }
              
              if (cursor.bmY() == 1)
              {
                       refType = 2;
                       break;
              }   
              cursor.bmZ();
           } 
           while (true);
        }  
        if (refType == 1)
        {
           writer.startElementClosed("numRef", chartPrefix);
        }
        else   
           writer.startElementClosed("strRef", chartPrefix);
        
           
           
        
        //-----------------------------------------------------    
              
           writer.startElementClosed("f", chartPrefix);
              // f must come before the cache inside numRef and strRef, because the chart schema
              // orders them that way.
              String refString = org.apache.poi.hssf.b.b.a(refRecord, _workBook, true, false);
              
              writer.writeText(refString);
           writer.endElement();
           
              
           if (refType == 1)
           {        
              writer.startElementClosed("numCache", chartPrefix);
              // The value format comes from bja() through getNumberFormat(false). When that
              // returns null, formatCode is left out.
              String format = getNumberFormat(false);
              if (format != null)
              {
                 writer.startElementClosed("formatCode", chartPrefix);
                    writer.writeText(format);
                 writer.endElement();
              }
              
           }
           else
           {
              
              writer.startElementClosed("strCache", chartPrefix);  
           
           }
           // ptCount is the full cell count of the range, columns times rows, even if some cells
           // are skipped later. Example: a 1-column, 5-row range gives 5.
           writeCachePoints (writer, cursor, refType == 1, refRecord.getColumnCount() * refRecord.getRowCount());
           
           writer.endElement(); // numCache or strCache
        
        //-----------------------------------------------------    
           
        writer.endElement();
         
    }

    /**
     * Returns _workBook unchanged.
     */
    private an workBookOrNull()
    {
        return _workBook;
    }
    
    /**
     * Writes ptCount, then one pt for each cursor position that hJ(true) does not reject. Numbers
     * are read with b(0.0, true) and text with hI(true). cacheIndex rises at every position,
     * skipped or not, so idx gives the cell's place in the range.
     */
    private void writeCachePoints (XmlWriter writer, org.apache.poi.hssf.b.f cursor, 
            boolean numericFlag, int pointCount)
    throws IOException
    {
        writer.startElement("ptCount", chartPrefix);
        writer.addLongAttribute("val", "", pointCount);
        writer.endEmptyElement();

        int cacheIndex = 0;

        // writeSeriesReference may already have stepped this cursor with bmZ() during its type
        // scan, so bna() is called on it before the loop.
        cursor.bna();

        while (cursor.isValid())
        {
            if (!cursor.hJ(true))  
            {
                writer.startElement("pt", chartPrefix);   
                writer.addLongAttribute("idx", "", cacheIndex);
                writer.closeStartTag();
                
                writer.startElementClosed("v", chartPrefix);
                              
                if (numericFlag)
                {
                    double number = cursor.b(0.0, true);
                    writer.writeDouble(number);
                }
                else
                {
                    String text = cursor.hI(true);
                    writer.writeText(text);
                }
                
                writer.endElement(); // end v
            
                writer.endElement(); // end pt
            }
            
            cursor.bmZ();
            ++cacheIndex;
        }
                
    }
    
    /**
     * Writes one colored dPt per value point. With a value reference, the count comes from walking
     * its cells; without one, it comes from bjY(). Unlike writeValues, a record with negative
     * bmU() is always given this chart's sheet through FV(), whatever the cache index.
     */
    private void writeDataPoints(XmlWriter writer, org.apache.poi.hssf.usermodel.j group)
    throws IOException
    {
        org.apache.poi.hssf.b.b refRecord = group.j(_workBook);

        int i = 0;
        if (refRecord != null)
        {
            int sheetIndex = refRecord.bmU();

            if (sheetIndex < 0)
            {
                refRecord.FV(_sheetIdx);
            }

            org.apache.poi.hssf.b.f cursor = 
                new org.apache.poi.hssf.b.f(refRecord, _workBook);

            // Point i takes pointColor(i, group), so colors follow position in the range.
            for (; cursor.isValid(); i++)
            {
                int color = pointColor(i, group);
                writeDataPoint(writer, i, color);
                cursor.bmZ();
            }
        }
        else
        for (i = 0; i < group.bjY(); ++i)
        {
             int color = pointColor(i, group);
             writeDataPoint(writer, i, color);
        }
           
    }
    
    /**
     * Maps the chart type code to one single-type writer: 0 to line; 1, 2, 4 and 6 to bar; 3 to
     * pie; 5 to area. Any other code writes no chart element but still gets axes.
     */
    private void writePlotByType (XmlWriter writer,
            short type)
    throws IOException
    {

        switch (type)
        {
            case 0:
                writeLineChartByType (writer);
            break;

            case 1:
            case 2:
            case 4:
            case 6:
                writeBarChartByType  (writer);
            break;

            case 3:
                writePieChartByType  (writer);
            break;

            case 5:
                writeAreaChartByType (writer);
            break;
        }

        // The code 3 that selects the pie writer also skips the axes, and the pie writer writes no
        // axis ids. Axis index 0 matches the first id pair that each ...ByType method writes.
        if (_chart.bji() != 3)
        {
            writeAxis (writer, (short)0, 0);
            writeAxis (writer, (short)1, 0);
        }
    }
    
    /**
     * Writes one axId from fixed id pairs: id 1 selects the second pair and any other id the
     * first. axisType 0 and unknown types give the category id, 1 gives the value id, and 2 writes
     * 0, which is the third id written when bjh() selects 3D elements. These literals must stay
     * equal to those in writeAxis's crossAx.
     */
    private void writeAxisId (XmlWriter writer, short axisType, int id)
    throws IOException
    {
        int catId = 70181208;
        int valId = 70181267;
        
        if (1 == id)
        {
           catId     = 75583872;
           valId     = 75585408;
        }
        
        writer.startElement("axId", chartPrefix);

        int val = 0;

        switch (axisType)
        {
            case 0:
            default:
                val = catId;
            break;

            case 2:
                val = 0;
            break;

            case 1:
                val = valId;
            break;
        }

        writer.addLongAttribute("val", "", val);
        writer.endEmptyElement();
    }

    /**
     * Grouping for single-type charts: biT() together with biU() gives percentStacked, and biT()
     * alone gives stacked. Otherwise clusteredFlag decides between clustered and standard. Bar
     * writers pass true; line and area writers pass false.
     */
    private void writeGrouping (XmlWriter writer, boolean clusteredFlag)
    throws IOException
    {
        writer.startElement("grouping", chartPrefix);

        if (_chart.biT() && _chart.biU())
        {
            writer.addAttribute("val", "", percentStackedValue);
        }
        else if (_chart.biT())
        {
            writer.addAttribute("val", "", stackedValue);
        }
        else if (clusteredFlag)
        {
            writer.addAttribute("val", "", clusteredValue);
        }
        else
        {
            writer.addAttribute("val", "", standardValue);
        }

        writer.endEmptyElement();
    }
    
    /**
     * Per-group variant. percentStacked depends on EN() and EO() for the given index rather than
     * on biT() and biU(), while stacked still follows the chart-wide biT(). Example: EN and EO
     * both true give percentStacked even when biT() is false.
     */
    private void writeGroupingForChart (XmlWriter writer, boolean clusteredFlag,
    int seriesIndex)
    throws IOException
    {
        writer.startElement("grouping", chartPrefix);
        boolean fillFlag   = _chart.EN(seriesIndex);
        boolean markerFlag = _chart.EO(seriesIndex);
        
        if (fillFlag && markerFlag)
        {
            writer.addAttribute("val", "", percentStackedValue);
        }
        else if (_chart.biT())
        {
            writer.addAttribute("val", "", stackedValue);
        }
        else if (clusteredFlag)
        {
            writer.addAttribute("val", "", clusteredValue);
        }
        else
        {
            writer.addAttribute("val", "", standardValue);
        }

        writer.endEmptyElement();
    }
    
    /**
     * Writes all bjm() series in index order. Each iteration opens ser before checking the group,
     * so a null group yields an empty ser and the ser count stays at bjm(). shapeFlag adds a
     * marker with symbol none, and styleFlag adds per-point fills.
     */
    private void writeSeriesList (XmlWriter writer, boolean shapeFlag,
            boolean styleFlag)
    throws IOException
    {
        for (int i = 0; i < _chart.bjm(); ++i)
        {
            writer.startElementClosed("ser", chartPrefix);

            org.apache.poi.hssf.usermodel.j group = _chart.EG (i);
            
            if (group != null)
            {
                writeSeriesHeader(writer, i, group,!styleFlag);
                if (shapeFlag)
                {
                    writer.startElementClosed("marker", chartPrefix);
                        writer.startElement("symbol", chartPrefix);
                            writer.addAttribute("val", "", "none");
                        writer.endEmptyElement();
                    writer.endElement();
                }

                if (styleFlag)
                   writeDataPoints(writer, group);

                writeCategories  (writer, i, group);
                writeValues      (writer, i, group);
            }
            writer.endElement();
        }
    }
    
    /**
     * Same as writeSeriesList but limited to the EP(groupIndex) series of one group. fx() maps
     * each position in the group to the chart-wide series index that the header uses for idx,
     * order and fill color.
     */
    private void writeSeriesListForGroup (XmlWriter writer, boolean shapeFlag,
            boolean styleFlag, int groupIndex)
    throws IOException
    {
        int groupSize = _chart.EP(groupIndex);
           
        for (int i = 0; i < groupSize; ++i)
        {
            writer.startElementClosed("ser", chartPrefix);

            int seriesIndex = _chart.fx(groupIndex, i);
                    
            org.apache.poi.hssf.usermodel.j group = _chart.EG (seriesIndex);
            
            if (group != null)
            {
                writeSeriesHeader(writer, seriesIndex, group,!styleFlag);
                if (shapeFlag)
                {
                    writer.startElementClosed("marker", chartPrefix);
                        writer.startElement("symbol", chartPrefix);
                            writer.addAttribute("val", "", "none");
                        writer.endEmptyElement();
                    writer.endElement();
                }

                if (styleFlag)
                   writeDataPoints(writer, group);

                writeCategories  (writer, i, group);
                writeValues      (writer, i, group);
            }
            writer.endElement();
        }
    }
    
    /**
     * Looks up a format string in the workbook's format table, using biZ() for categories and
     * bja() for values. The index is cast to short and must then lie in [0, getCount()); any other
     * index, or a missing workbook, gives null, and callers then write no format. Example: 40000
     * wraps to -25536 and is rejected.
     */
    private String getNumberFormat (boolean forCategories)
    {
        if (_workBook == null)
            return null;
        
        String format     = null;
        short  formatIndex = forCategories? (short)_chart.biZ() : 
        (short)_chart.bja();
         
        org.apache.poi.hssf.usermodel.r formatTable = _workBook.bmp().getDataFormat();
        if (formatIndex >= 0 && formatIndex < formatTable.getCount())
           format = formatTable.dw(formatIndex);
        
        return format;
    }

    /**
     * Returns the group's bjK() color, but treats 0 and fully opaque black as unset and falls back
     * to a palette color chosen by series index. A null group gives 0. Example: series 7 with no
     * color gets palette[1] blended by 1, which is 0xFF9F423F.
     */
    private int seriesFillColor (int group, org.apache.poi.hssf.usermodel.j groupObject)
    {
        int rgb = 0;

        if (groupObject != null)
        {
           rgb = groupObject.bjK();

           if (rgb == 0 || 0xFF000000 == rgb)
           {
               rgb = paletteColor(group);
           }
        }

        return rgb;
    }
    
    /**
     * Chart-area spPr with fill bjc() and outline bjd(). writeXml writes it after the chart
     * element, matching the chartSpace order.
     */
    private void writeChartAreaShape (XmlWriter writer)
    throws IOException
    {
       writer.startElementClosed("spPr", chartPrefix);
          writeSolidFill (writer, _chart.bjc());
          writeLineShape (writer, _chart.bjd());
       writer.endElement();
    }
    
    /**
     * An a:ln whose only child is a solid fill of borderColor.
     */
    private void writeLineShape (XmlWriter writer, int borderColor)
    throws IOException
    {
       writer.startElementClosed("ln", drawingPrefix);
                
          writeSolidFill(writer, borderColor);
       writer.endElement();
    
    }
    
    /**
     * Writes the val element, using the same source choice as writeCategories with bjV() and j(),
     * and forces a numeric reference (refType 1). The literal cache is always numLit and holds
     * every one of the bjY() values from Fc(i), so pt idx runs from 0 to count-1 without gaps.
     */
    private void writeValues(XmlWriter writer, int seriesIndex, org.apache.poi.hssf.usermodel.j group)
    throws IOException
    {
        int cellCount = group.bjY();
        boolean writeCache = false;
       
        if (cellCount > 0)
        {
        int     cacheIndex = group.bjV();
        org.apache.poi.hssf.b.b refRecord = group.j(_workBook);
        
        if (refRecord != null)
        {
            int sheetIndex = refRecord.bmU();

            if (sheetIndex < 0)
              if (cacheIndex >= 0)
                 writeCache = true;
              else  
                 refRecord.FV(_sheetIdx);
           }
           else  // ref null
              writeCache = true;

           if (!writeCache)
           {
              writer.startElementClosed("val", chartPrefix);
                 writeSeriesReference(writer, refRecord, (short)1);   
              writer.endElement();
           }
        
        
        
        if (writeCache)
        {   
           // bjY() is read again, and a zero count here writes nothing.
           cellCount = group.bjY();
           if (cellCount > 0)
           {   
             writer.startElementClosed("val", chartPrefix);
              writer.startElementClosed("numLit", chartPrefix);   
              String formatCode = getNumberFormat(false);
              
              
              
              
              
              if (formatCode != null)
              {
                 writer.startElementClosed("formatCode", chartPrefix);
                    writer.writeText(formatCode);
                 writer.endElement();
              }

              writer.startElement("ptCount", chartPrefix);
                 writer.addLongAttribute("val", "", cellCount);
              writer.endEmptyElement();

              for (int i = 0; i < cellCount; ++i)
              {
                  double val = group.Fc(i);

                  writer.startElement("pt", chartPrefix);

                     writer.addLongAttribute("idx", "", i);
                  writer.closeStartTag();

                  writer.startElementClosed("v", chartPrefix);
                     writer.writeDouble(val);
                  writer.endElement();

                  writer.endElement(); // pt  end       
              }
              writer.endElement(); // numlit
           writer.endElement();    // val
           }
        }
        }
    }
    
        
    /**
     * Axis title in rich text colored by bjg(), with an empty layout; unlike writeChartTitle, it
     * writes no fill.
     */
    private void writeAxisTitle (XmlWriter writer, String title)
    throws IOException
    {
        writer.startElementClosed("title", chartPrefix);
            writer.startElementClosed("tx", chartPrefix);
                writeRichText(writer, title, _chart.bjg());
            writer.endElement();

            writer.startElement("layout", chartPrefix);
            writer.endEmptyElement();
        writer.endElement();
    }
     
    /**
     * Writes one catAx for type 0 or one valAx for type 1; any other type returns at once with
     * nothing written. Children follow the schema order: id, scaling, position, gridlines, title,
     * number format, outline, text properties and crossing settings.
     */
    private void writeAxis (XmlWriter writer, short axisType, int axisIndex)
    throws IOException
    {
        switch (axisType)
        {
            case 0:
                writer.startElementClosed ("catAx", chartPrefix);
            break;

            case 1:
                writer.startElementClosed ("valAx", chartPrefix);
            break;

            default:
            return;
        }
        writeAxisId(writer, axisType, axisIndex);
        writeScaling(writer);
        writer.startElement("axPos", chartPrefix);

        // Position 2 is written as b and 1 as l. When bji() is 4 or 2, 3 - position swaps them.
        // Example: the category axis then goes from 2 to 1, written as l, and the value axis to b.
        int position = axisType == 0 ? 2 : 1;

        if ((_chart.bji() == 4) || (_chart.bji() == 2))
        {
            position = 3 - position;
        }

        writer.addAttribute("val", "",
                (position == 2) ? bottomValue : leftValue);
        writer.endEmptyElement();

        // Only the value axis gets major gridlines.
        if (axisType == 1)
        {
            writer.startElement("majorGridlines", chartPrefix);
            writer.endEmptyElement();
        }

        if ((_chart.bjk().length() > 0) && (axisType == 0))
        {
            writeAxisTitle(writer, _chart.bjk());
        }

        if ((_chart.bjl().length() > 0) && (axisType == 1))
        {
            writeAxisTitle(writer, _chart.bjl());
        }

        // The category axis uses the category format and the value axis the value format.
        // sourceLinked 0 marks the written code as not linked to the source cells.
        String format = getNumberFormat(axisType == 0);

        if (format != null)
        {
            writer.startElement("numFmt",chartPrefix);
                writer.addAttribute("formatCode","", format);
                writer.addLongAttribute("sourceLinked","", 0);
            writer.endEmptyElement();
        }

        writeShapeOutline(writer,_chart.bjd());
        writeTextProperties(writer, _chart.bjf());

        writer.startElement("crossAx",chartPrefix);
            // crossAx names the opposite axis of the id pair that writeAxisId picks for
            // axisIndex. The category axis points at the value axis id and the reverse.
            writer.addLongAttribute("val","", (axisIndex == 1)
                    ? ((axisType == 0) ? 75585408 : 75583872)
                    : ((axisType == 0) ? 70181267 : 70181208));
        writer.endEmptyElement();

        writer.startElement("crosses",chartPrefix);
            writer.addAttribute("val","",autoZeroValue);
        writer.endEmptyElement();

        // crossBetween belongs to valAx, so it is written only for type 1.
        if (axisType == 1)
        {
            writer.startElement("crossBetween",chartPrefix);
                writer.addAttribute("val","", betweenValue);
            writer.endEmptyElement();
        }

        writer.endElement(); // axis end
    }
    
    /**
     * Writes the chart's children in the schema sequence. The title comes first when bjj() is
     * non-empty, then the four 3D elements when bjh() holds, then the plot area, legend,
     * plotVisOnly and dispBlanksAs.
     */
    private void writeChart (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("chart", chartPrefix);

        if (_chart.bjj().length() > 0)
        {
            writeChartTitle(writer, _chart.bjj());
        }

        if (_chart.bjh())
        {
            writeView3D(writer);
            writeFloor(writer);
            writeSideWall(writer);
            writeBackWall(writer);
        }

        writePlotArea(writer);
        writeLegend(writer);
        writePlotVisOnly(writer);
        writeDispBlanksAs(writer);
        writer.endElement();
    }
    
    /**
     * A c:spPr holding only a solid fill, used for data points, series, the title, the floor and
     * the walls.
     */
    private void writeShapeFill (XmlWriter writer, int fillColor)
    throws IOException
    {
        writer.startElementClosed("spPr", chartPrefix);
        writeSolidFill(writer, fillColor);
        writer.endElement();
    }
    
    /**
     * The floor and side wall use bjb() darkened by darkenColor, while the back wall uses bjb()
     * unchanged.
     */
    private void writeFloor (XmlWriter writer)
    throws IOException
    {
       writer.startElementClosed("floor", chartPrefix);
       
          int borderColor = darkenColor(_chart.bjb());
          writeShapeFill(writer, borderColor);
       
       writer.endElement();
    }
    
    
    /**
     * A c:spPr holding only a line; writeAxis uses it to color the axis line with bjd().
     */
    private void writeShapeOutline (XmlWriter writer, int lineColor)
    throws IOException
    {
       writer.startElementClosed("spPr", chartPrefix);
       
          writeLineShape(writer, lineColor);
          
       writer.endElement();
    } 
    
    private void writeSideWall (XmlWriter writer)
    throws IOException
    {
       writer.startElementClosed("sideWall", chartPrefix);
       
          writeShapeFill(writer,darkenColor(_chart.bjb()));
       
       writer.endElement();
    }
   
    
    private void writeSolidFill (XmlWriter writer, int rgbColor)
    throws IOException
    {
        writer.startElementClosed("solidFill", drawingPrefix);
            writeHexColor(writer, rgbColor);
        writer.endElement();
    }
    
    private void writeBackWall (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("backWall", chartPrefix);
        writeShapeFill(writer, _chart.bjb());
        writer.endElement();
    }

    /**
     * Writes only the RGB part as six uppercase hex digits, dropping alpha. OR-ing in 0x01000000
     * guarantees at least seven digits so leading zeros survive, and then the last six are kept.
     * Example: 0x000000FF becomes 10000FF and then 0000FF, and 0xFF40699C becomes FF40699C and
     * then 40699C.
     */
    private void writeHexColor (XmlWriter writer, int rgbValue)
    throws IOException
    {
        writer.startElement("srgbClr", drawingPrefix);
        
        String value = Integer.toHexString(rgbValue | 0x01000000).toUpperCase();

        int len = value.length();

        if (len > 6)
        {
            len = len - 6;
            value = value.substring(len);
        }
        writer.addAttribute("val", null,value);
        writer.endEmptyElement();
    }
    
    /**
     * Scales red, green and blue each to 82 percent with integer division, which rounds down, and
     * sets alpha to 0xFF. Example: 0xFF40699C becomes 0xFF34567F, with 64 to 52, 105 to 86 and 156
     * to 127.
     */
    private int darkenColor (int color)
    {
       
       color = ((((0x00FF0000 & color)>>16) * 82/ 100) & 0x000000FF) << 16 |
                0xFF000000 |
                ((((0x0000FF00 & color)>>8) * 82/ 100) & 0x000000FF) << 8 |
                (color & 0x000000FF) * 82/ 100 & 0x000000FF;
        
        return color;                   
    }
    /**
     * Indexes the palette by group modulo its length and blends by the number of full rounds.
     * Groups 0 to 5 get the table colors, and group 6 gets palette[0] shifted by 1. A negative
     * group gives a negative index and throws ArrayIndexOutOfBoundsException.
     */
    private int paletteColor (int group)
    {
       int tableLength = palette.length;
       int index       = group % tableLength;
       int count       = group / tableLength;
       int color       = palette[index];
       
       if (count != 0)
          color = blendColor(color, count);
           
       return color;  
    }
    
    /**
     * Plot-area spPr with fill bjb(), the same value the back wall uses, and outline bjd().
     */
    private void writePlotAreaShape (XmlWriter writer)
    throws IOException
    {
       writer.startElementClosed("spPr", chartPrefix);
       
          writeSolidFill(writer, _chart.bjb());
          
          writeLineShape(writer, _chart.bjd());
          
       writer.endElement();
    }
    
    /**
     * Writes one bar or 3D bar chart element for a chart group. barDir is col when EL(groupIndex)
     * is 0x06 and bar otherwise. Series come from writeSeriesListForGroup without markers or
     * per-point fills. The child order is barDir, grouping, series, overlap, shape, then the axis
     * ids.
     */
    private void writeBarChart (XmlWriter writer, int groupIndex)
    throws IOException
    {
        if (_chart.bjh()) 
        {
            writer.startElementClosed("bar3DChart", chartPrefix);
        } 
        else
        {
            writer.startElementClosed("barChart", chartPrefix);
        }
        writer.startElement("barDir",chartPrefix);

        if (_chart.EL(groupIndex) == 0x06)
        {
            writer.addAttribute("val", "",colValue);
        }
        else
        {
            writer.addAttribute("val", "",barValue);
        }

        writer.endEmptyElement();

        writeGroupingForChart(writer, true,groupIndex);

        writeSeriesListForGroup(writer, false, false, groupIndex);
        
        // Overlap 100 is written only for stacked 2D bars, so their segments sit on one another
        // rather than side by side.
        if (!_chart.bjh() && _chart.biT())
        {
            writeOverlap (writer);
        }

        if (_chart.bjh())
        {
            writeShapeBox (writer);
        }

        // A result of 1 from EV() selects the second axis id pair in writeAxisId; every other
        // value uses the first pair.
        int chartId = _chart.EV(_chart.EM(groupIndex));
        
        writeAxisId(writer, (short)0, chartId);
        writeAxisId(writer, (short)1, chartId);
        
        
        // A third axId of 0 follows the pair only when bjh() selects 3D.
        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, chartId);
        }

        writer.endElement();
    }
    
       
    /**
     * Fixed 3D view with depthPercent 100 and rAngAx 1.
     */
    private void writeView3D (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("view3D", chartPrefix);
            writer.startElement("depthPercent", chartPrefix);
                writer.addLongAttribute("val", "", 100);
            writer.endEmptyElement();
            writer.startElement("rAngAx", chartPrefix);
                writer.addLongAttribute("val", "", 1);
            writer.endElement();
        writer.endElement();
    }
    
    /**
     * seriesIndex is a group index here, handed unchanged to writeGroupingForChart,
     * writeSeriesListForGroup and EM(). The group's series get marker symbol none, followed by a
     * chart-level marker of 0.
     */
    private void writeLineChart (XmlWriter writer, int seriesIndex)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("line3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("lineChart", chartPrefix);
        }

        
        writeGroupingForChart(writer, false,seriesIndex);

        writeSeriesListForGroup(writer, true, false, seriesIndex);

        writer.startElement("marker", chartPrefix);
            writer.addLongAttribute("val", "", 0);
        writer.endEmptyElement();
        
        int axisGroup = _chart.EV(_chart.EM(seriesIndex));
        writeAxisId(writer, (short)0, axisGroup);
        writeAxisId(writer, (short)1, axisGroup);
        
        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, axisGroup);
        }

        writer.endElement();
    }
    
    /**
     * Writes one chart element for each of the bjA() groups. The writer is picked from EL(i) with
     * the same code mapping as writePlotByType, and unknown codes write nothing. Axis pairs
     * follow.
     */
    private void writePlotCharts (XmlWriter writer)
    throws IOException
    {
       int seriesCount = _chart.bjA();
       for (int i=0; i < seriesCount; ++i)
       {
           short type = (short)_chart.EL(i);
           
           switch (type)
           {
               case 1:
               case 2:
               case 4:
               case 6:
                  writeBarChart(writer, i);
                  break;
              
               case 0:
                  writeLineChart(writer, i);
               break;
              
               case 3:
                  writePieChart(writer, i);
                  break;
              
               
               case 5:
                  writeAreaChart(writer, i);
                  break;
           }
       }
       
       int axisNum = 0;
       
       int axisCount = _chart.bjB();
       
        // at most two axis pairs are written
        for (int j=0; j < axisCount; ++j ) 
        { 
            // Entries where EW(ET(j)) is true get no axes. j becomes the axis index, and
            // writeAxisId gives the second id pair only to index 1.
            if (!_chart.EW(_chart.ET(j)))
            {
               writeAxis(writer, (short)0, j);
               writeAxis(writer, (short)1, j); 
               ++axisNum;
               if (axisNum >= 2 )
               break;
            } 
        }
    }
    
    /**
     * Per-group area chart: no clustering and no markers, with axis ids chosen by EV(EM(index))
     * and a third id when bjh() holds.
     */
    private void writeAreaChart (XmlWriter writer, int seriesIndex)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("area3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("areaChart", chartPrefix);
        }

        writeGroupingForChart(writer, false, seriesIndex);
        writeSeriesListForGroup(writer, false, false, seriesIndex);

        int axisGroupId = _chart.EV(_chart.EM(seriesIndex));
        writeAxisId(writer, (short)0, axisGroupId);
        writeAxisId(writer, (short)1, axisGroupId);
        
        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, axisGroupId);
        }

        writer.endElement();
    }
    
    /**
     * A bji() of 7 takes the per-group path, where each group has its own type and axis ids; every
     * other value takes the single-type path. The plot-area spPr comes after the charts and axes,
     * where the schema places it.
     */
    private void writePlotArea (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("plotArea", chartPrefix);
        short type = _chart.bji();

        if (type == 7)
           writePlotCharts(writer);
        else  
           writePlotByType (writer, type);
          
        writePlotAreaShape (writer);

        writer.endElement();
    }
    
    /**
     * Per-group pie with varyColors 1 and per-point dPt fills (styleFlag true). Unlike the other
     * per-group writers, it writes no grouping and no axis ids.
     */
    private void writePieChart (XmlWriter writer, int seriesIndex)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("pie3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("pieChart", chartPrefix);
        }

        writer.startElement("varyColors",chartPrefix);
            writer.addLongAttribute("val","",1);
        writer.endEmptyElement();

        writeSeriesListForGroup(writer, false, true, seriesIndex);

        writer.endElement();
    }
    
    /**
     * The legend is always written at the right; no path leaves it out.
     */
    private void writeLegend (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("legend", chartPrefix);
            writer.startElement("legendPos",chartPrefix);
            writer.addAttribute("val","",rightValue);
            writer.endEmptyElement();
        writer.endElement();
    }
    
    private void writePlotVisOnly (XmlWriter writer)
    throws IOException
    {
        writer.startElement("plotVisOnly",chartPrefix);
           writer.addLongAttribute("val","",1);
        writer.endEmptyElement();
    }
    
    /**
     * Blank cells are shown as gaps in every chart this class writes.
     */
    private void writeDispBlanksAs (XmlWriter writer)
    throws IOException
    {
        writer.startElement("dispBlanksAs",chartPrefix);
            writer.addAttribute("val","",gapValue);
        writer.endEmptyElement();
    }
    
    /**
     * Single-type bar chart: barDir is col when bji() is 6 and bar otherwise, and grouping follows
     * the chart-wide flags. Axis ids always use the first pair, matching the index 0 that
     * writePlotByType passes to writeAxis.
     */
    private void writeBarChartByType (XmlWriter writer)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("bar3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("barChart", chartPrefix);
        }
        writer.startElement("barDir",chartPrefix);
            if (_chart.bji() == 6)
            {
                writer.addAttribute("val","",colValue);
            }
            else
            {
                writer.addAttribute("val","",barValue);
            }

        writer.endEmptyElement();
        writeGrouping(writer, true);

        writeSeriesList(writer, false, false);

        if (!_chart.bjh() && _chart.biT())
        {
           writeOverlap (writer);
        }

        if (_chart.bjh())
        {
            writeShapeBox (writer);
        }

        writeAxisId(writer, (short)0, 0);
        writeAxisId(writer, (short)1, 0);

        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, 0);
        }

        writer.endElement();
    }
    
    /**
     * Single-type line chart: each series gets marker symbol none, and a chart-level marker of 0
     * comes after the series.
     */
    private void writeLineChartByType (XmlWriter writer)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("line3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("lineChart", chartPrefix);
        }

        writeGrouping(writer, false);

        writeSeriesList(writer, true, false);

        writer.startElement ("marker", chartPrefix);
            writer.addLongAttribute("val","",0);
        writer.endEmptyElement();
        writeAxisId(writer, (short)0, 0);
        writeAxisId(writer, (short)1, 0);

        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, 0);
        }

        writer.endElement();
    }
    
    /**
     * Single-type area chart, laid out like the line writer but without markers.
     */
    private void writeAreaChartByType (XmlWriter writer)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("area3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("areaChart", chartPrefix);
        }

        writeGrouping(writer, false);
        writeSeriesList(writer, false, false);
        
        writeAxisId(writer, (short)0, 0);
        writeAxisId(writer, (short)1, 0);
        
        if (_chart.bjh())
        {
            writeAxisId(writer, (short)2, 0);
        }

        writer.endElement();
    }
    
    /**
     * Single-type pie with varyColors 1 and per-point fills. It writes no axis ids, which matches
     * writePlotByType skipping axes for this type.
     */
    private void writePieChartByType (XmlWriter writer)
    throws IOException
    {
        if (_chart.bjh())
        {
            writer.startElementClosed("pie3DChart", chartPrefix);
        }
        else
        {
            writer.startElementClosed("pieChart", chartPrefix);
        }

        writer.startElement("varyColors",chartPrefix);
            writer.addLongAttribute("val","",1);
        writer.endEmptyElement();

        writeSeriesList(writer, false, true);

        writer.endElement();
    }
    
    
    /**
     * Every 3D bar chart is written with the box shape; barChart has no shape element.
     */
    private void writeShapeBox (XmlWriter writer)
    throws IOException
    {
        writer.startElement("shape",chartPrefix);
            writer.addAttribute("val","",boxValue);
        writer.endEmptyElement();
    }
    
    /**
     * Every axis uses minMax orientation, so no axis is written reversed.
     */
    private void writeScaling (XmlWriter writer)
    throws IOException
    {
        writer.startElementClosed("scaling",chartPrefix);

        writer.startElement("orientation",chartPrefix);
            writer.addAttribute("val","",minMaxValue);
        writer.endEmptyElement();

        writer.endElement();
    }
    
    private void writeOverlap (XmlWriter writer)
    throws IOException
    {
        writer.startElement("overlap",chartPrefix);
            writer.addLongAttribute("val","",100);  
        writer.endEmptyElement();        
    }
    
    /**
     * Writes the whole part. The namespaces are declared while the chartSpace start tag is still
     * open, and closeStartTag then ends it. The chart element comes before the chart-area spPr.
     * _chart must be non-null.
     */
    @Override
    void writeXml(XmlWriter writer)
    throws IOException
    {
        
        writer.startDocument();
        writer.startElement("chartSpace", chartPrefix);
            writer.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/chart", 
                    chartPrefix);

            writer.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/main",
                    drawingPrefix);
            writer.declareNamespace(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                    relationshipPrefix);
        
        writer.closeStartTag();
        writeChart(writer);
        writeChartAreaShape(writer);
        writer.endElement();
    }
    
    /**
     * Copies the chart's own data through _chart.a() only when both fields are set, bjy() holds
     * and the workbook supplies a temp file manager, and returns what a() reports. Any Throwable
     * is caught and leaves the result false, so callers see a failed copy as false, not as an
     * exception.
     */
    protected boolean exportChart(BufferedZipOutputStream zipOut)
    {
        boolean copied = false;
        if (_chart != null && _workBook != null)
        {
            if (_chart.bjy())
            {
                try
                {
                    com.fenlerel.tempFiles.TempFileManager tempFiles =
                            _workBook.bmz();
                    if (tempFiles != null)
                    {
                        copied = _chart.a(zipOut, tempFiles);
                    }
                }
                catch (Throwable ex)
                {

                }
            }
        }

        return copied;
    }
      
}
