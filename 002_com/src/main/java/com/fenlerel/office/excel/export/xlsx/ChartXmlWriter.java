/*
 * Turns one chart from a workbook into a DrawingML chartSpace part, written through an XmlWriter.
 * The constructor finds _chart from the ChartNode's sheet and chart indexes. write then emits the
 * chart element, the chart-area spPr and the txPr in that order, and it reads _chart without a
 * null check, so that lookup must have succeeded. The plot area holds either one chart-type group
 * for the whole chart or, in display mode 7, one group per entry, each with its series, axis IDs
 * and axes. Series data is written as cell references with cached values or as literal values.
 * Fills come from the series or from a six-entry palette that is shaded once per full pass.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.tempFiles.TempFileManager2;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.f;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;
import org.apache.poi.hssf.usermodel.n;
import org.apache.poi.hssf.usermodel.v;

/**
 * Every write method reads the chart and workbook fixed in the constructor, and every element name
 * goes through the prefix fields below.
 */
public class ChartXmlWriter extends PartWriter
{
    /**
     * These prefixes pair with the three namespace URIs declared in write; every element in the
     * part is written under prefixChart or prefixDrawingML.
     */
    private final String  prefixChart;
    private final String  prefixDrawingML;
    private final String  prefixRelationships;

    /**
     * barDir values: columnDirection is used only for type or display mode 6, and barDirection for
     * codes 1, 2 and 4.
     */
    private final String  barDirection;
    private final String  columnDirection;

    /**
     * writeAxis picks only positionLeft and positionBottom; positionRight is the fixed legend
     * position.
     */
    private final String  positionLeft;
    private final String  positionRight;
    private final String  positionBottom;

    /**
     * Fixed attribute values for dispBlanksAs, the 3D bar shape, the four grouping kinds, scaling
     * orientation, crosses and crossBetween.
     */
    private final String  gapValue;
    private final String  boxShape;
    private final String  groupingStandard;
    private final String  groupingClustered;
    private final String  groupingStacked;
    private final String  groupingPercentStacked;
    private final String  orientationMinMax;
    private final String  crossesAutoZero;
    private final String  crossBetweenValue;
    private final String  overlapValue;

    /**
     * Read by nearly every write method; it stays null when the ChartNode's sheet or chart index
     * is out of range, and renderChartTo then returns false.
     */
    protected l            _chart;
    protected at           _workBook;
    /**
     * Holds the ChartNode's sheet index even when that index is out of range. It is passed to lE
     * for ranges whose bTu() is negative, which the comments below call the current sheet.
     */
    protected int          _sheetIdx;
    protected boolean      firstOfMultipleSeries;
    private int            auxIndex;

    // colors
    protected int[]        colorPalette;

    // ------------------------------------------------------------------------
    //                            Constructors

    // ------------------------------------------------------------------------
    public ChartXmlWriter (WriterContext ctx, ChartNode chartNode, at book)
    {
        // The base writer gets the shared context; the fields below are set only after this call.
        super (ctx);

        prefixChart           = "c";
        prefixDrawingML       = "a";
        prefixRelationships   = "r";

        barDirection          = "bar";
        columnDirection       = "col";

        positionLeft          = "l";
        positionRight         = "r";
        positionBottom        = "b";

        gapValue              = "gap";
        boxShape              = "box";
        groupingStandard      = "standard";
        groupingClustered     = "clustered";
        groupingStacked       = "stacked";
        groupingPercentStacked= "percentStacked";
        orientationMinMax     = "minMax";
        crossesAutoZero       = "autoZero";
        crossBetweenValue     = "between";
        overlapValue          = "overlap";

        // Defaults before the lookup. _workBook is then replaced by book in every case, while
        // _chart stays null unless both index checks pass.
        _chart = null;
        _workBook = null;
        _sheetIdx = -1;

        firstOfMultipleSeries = false;
        auxIndex = 0;

        // Six ARGB fallback fills cycled by paletteColor. writeSrgbColor drops the alpha byte when
        // it writes val.
        colorPalette = new int[] {

            0xFF40699C,
            0xFF9E413E,
            0xFF7F9A48,
            0xFF695185,
            0xFF3C8DA3,
            0xFFCC7B38
        };

        _workBook  = book;
        _sheetIdx  = chartNode.getSheetIndex();

        // The sheet index must lie from 0 up to, but not including, book.bSy(); if it doesn't, no
        // chart is looked up and firstOfMultipleSeries stays false.
        if (_sheetIdx >= 0 &&
            _sheetIdx < book.bSy())
        {
            // get the sheet containing the chart
            am sheet = book.LB (_sheetIdx);

            // get the chart
            int chartIndex = chartNode.getChartIndex();
            // Same kind of bound check for the chart index against sheet.bSa(). An index outside
            // that range leaves _chart null, but the flag check below still runs.
            if (chartIndex >= 0 && chartIndex < sheet.bSa())
            {
                _chart = sheet.GK (chartIndex);
            }
            // The flag is set only for chart index 0, and only on a sheet where UH() is true and
            // bSa() is greater than 1.
            if (sheet.UH() &&
                 sheet.bSa() > 1 && chartIndex == 0)
            {
                firstOfMultipleSeries = true;
            }
        }
    }

    @Override
    void write (XmlWriter xmlWriter)
    {
        // The child order chart, spPr, txPr follows the chartSpace sequence in the chart schema.
        // writeTitleTextProps writes nothing when bPq() is 0.
        xmlWriter.writeStartDocument();

        // Start root element
        xmlWriter.startElement("chartSpace", prefixChart);

        // Namespaces
        // chart
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/chart", prefixChart);
        // DrawingML
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/main", prefixDrawingML);
        // relationships
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", prefixRelationships);

        xmlWriter.closeStartTag();

        writeChart (xmlWriter);

        // chart area
        writeChartArea (xmlWriter);

        // text properties
        writeTitleTextProps (xmlWriter, _chart.bPq());

        // End root element
        xmlWriter.endElement();
    }

    /**
     * Chart-area shape properties use bPm() as the solid fill and bPn() as the outline. writeTitle
     * compares the title fill against the same bPm() value.
     */
    private void writeChartArea (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("spPr", prefixChart);
        writeSolidFill(xmlWriter, _chart.bPm());

        writeLineProps (xmlWriter, _chart.bPn());
        xmlWriter.endElement();
    }

    /**
     * The children follow the schema order: an optional title, the view3D and wall elements only
     * when bPr() is true, then plotArea, legend, plotVisOnly and dispBlanksAs. An empty bPt()
     * string means no title element.
     */
    private void writeChart (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("chart", prefixChart);

        if (_chart.bPt().length() > 0)
        {
            writeTitle (xmlWriter, _chart.bPt());
        }
        if (_chart.bPr())
        {
            writeView3D (xmlWriter);
            writeFloor (xmlWriter);
            writeSideWall (xmlWriter);
            writeBackWall (xmlWriter);
        }
        writePlotArea (xmlWriter);
        writeLegend (xmlWriter);
        writePlotVisOnly (xmlWriter);
        writeDispBlanksAs (xmlWriter);

        xmlWriter.endElement(); // chart
    }

    /**
     * The floor and side wall share one shade, while writeBackWall uses bPl() undarkened.
     */
    private void writeFloor (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("floor", prefixChart);

        int color = _chart.bPl();
        // Opaque white is kept as it is; any other bPl() goes through darkenColor. Example:
        // 0xFF6496C8 becomes 0xFF527BA4, because 100, 150 and 200 each scale to 82, 123 and 164.
        if (color == 0xFFFFFFFF)
        {
            writeSpPrFill (xmlWriter, color);
        }
        else
        {
            writeSpPrFill (xmlWriter, darkenColor (color));
        }
        xmlWriter.endElement(); // floor
    }

    /**
     * Same white-or-darken rule as writeFloor, applied to the same bPl() value.
     */
    private void writeSideWall (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("sideWall", prefixChart);

        int color = _chart.bPl();
        if (color == 0xFFFFFFFF)
        {
            writeSpPrFill (xmlWriter, color);
        }
        else
        {
            writeSpPrFill (xmlWriter, darkenColor (color));
        }
        xmlWriter.endElement(); // sideWall
    }

    /**
     * The back wall uses the plot-area colour bPl() without the darkening applied to the floor and
     * side wall.
     */
    private void writeBackWall (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("backWall", prefixChart);
        writeSpPrFill (xmlWriter, _chart.bPl());
        xmlWriter.endElement(); // backWall
    }

    /**
     * The chart title is rich text coloured with bPp(); the axis titles use bPq() instead.
     */
    private void writeTitle (XmlWriter xmlWriter, String title)
    {
        xmlWriter.writeOpenElement ("title", prefixChart);
        {
            xmlWriter.writeOpenElement ("tx", prefixChart);
            {
                writeRichText (xmlWriter, title, _chart.bPp());
            }
            xmlWriter.endElement(); // tx
        }
        // An empty layout element follows tx. The title gets its own spPr only when bPo() differs
        // from bPm(), the chart-area fill, so a title whose fill matches the chart area gets none.
        xmlWriter.startElement ("layout", prefixChart);
        xmlWriter.endEmptyElement();
        // attached text attributes
        if (_chart.bPo() != _chart.bPm())
        {
            writeSpPrFill (xmlWriter, _chart.bPo());
        }
        xmlWriter.endElement(); // title
    }

    /**
     * Same shape as writeTitle, but coloured by bPq() and never given an spPr.
     */
    private void writeAxisTitle (XmlWriter xmlWriter, String title)
    {
        xmlWriter.writeOpenElement ("title", prefixChart);
        {
            xmlWriter.writeOpenElement ("tx", prefixChart);
            {
                writeRichText (xmlWriter, title,
                        _chart.bPq());
            }
            xmlWriter.endElement(); // tx
        }
        xmlWriter.startElement ("layout", prefixChart);
        xmlWriter.endEmptyElement();
        xmlWriter.endElement(); // title
    }

    /**
     * An argb of 0 means no txPr element; any other value becomes the default run fill of a single
     * paragraph. It is called with bPq() for the chart space and with bPp() for each axis.
     */
    private void writeTitleTextProps (XmlWriter xmlWriter, int argb)
    {
        if (argb != 0)
        {
            xmlWriter.writeOpenElement ("txPr", prefixChart);
            {
                // The empty bodyPr and lstStyle come before the paragraph, in the order the
                // DrawingML text body expects.
                xmlWriter.startElement (
                                "bodyPr", prefixDrawingML);
                xmlWriter.endEmptyElement();

                xmlWriter.startElement ("lstStyle", prefixDrawingML);
                xmlWriter.endEmptyElement();

                xmlWriter.writeOpenElement ("p", prefixDrawingML);
                {
                    xmlWriter.writeOpenElement ("pPr", prefixDrawingML);
                    {
                        xmlWriter.writeOpenElement ("defRPr",
                                                    prefixDrawingML);
                        {
                            writeSolidFill (xmlWriter, argb);
                        }
                        xmlWriter.endElement(); // defRPr
                    }
                    xmlWriter.endElement(); // pPr
                }
                xmlWriter.endElement(); // p
            }
            xmlWriter.endElement(); // txPr
        }
    }

    /**
     * The plot area is filled with bPl(), the value the walls and floor start from, and uses bPn()
     * as its outline like the chart area.
     */
    private void writePlotAreaSpPr (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("spPr", prefixChart);

        writeSolidFill(xmlWriter, _chart.bPl());
        writeLineProps (xmlWriter, _chart.bPn());

        xmlWriter.endElement(); // spPr
    }

    // DrawingML
    private void writeLineProps (XmlWriter xmlWriter, int fillColor)
    {
        xmlWriter.writeOpenElement ("ln", prefixDrawingML);
        writeSolidFill(xmlWriter, fillColor);
        xmlWriter.endElement(); // "ln"
    }

    /**
     * Fill-only spPr used for the floor, the walls, the title, series fills and data-point fills.
     */
    private void writeSpPrFill (XmlWriter xmlWriter, int color)
    {
        xmlWriter.writeOpenElement ("spPr", prefixChart);
        {
            writeSolidFill(xmlWriter, color);
        }
        xmlWriter.endElement(); // spPr
    }

    /**
     * Outline-only spPr; writeAxis uses it for the axis line colour.
     */
    private void writeSpPrLine (XmlWriter xmlWriter, int lineArgb)
    {
        xmlWriter.writeOpenElement ("spPr", prefixChart);
        {
            writeLineProps (xmlWriter, lineArgb);
        }
        xmlWriter.endElement(); // spPr
    }

    private void writeSolidFill (XmlWriter xmlWriter, int color)
    {
        xmlWriter.writeOpenElement ("solidFill", prefixDrawingML);
        {
            writeSrgbColor (xmlWriter, color);
        }
        xmlWriter.endElement (); // solidFill
    }

    private void writeSrgbColor (XmlWriter xmlWriter, int color)
    {
        xmlWriter.startElement ("srgbClr", prefixDrawingML);
        {
            // keep only the RGB part of the color
            String colorHex = Integer.toHexString (color | 0x01000000).toUpperCase();
            // OR-ing in 0x01000000 guarantees at least seven hex digits, so leading zero channels
            // survive, and then only the last six are kept. Example: 0x000A0B0C gives 10A0B0C and
            // then 0A0B0C; 0xFF123456 gives FF123456 and then 123456.
            int length = colorHex.length();
            if (length > 6)
            {
                colorHex = colorHex.substring (length - 6);
            }
            xmlWriter.addAttribute ("val", null, colorHex);
        }
        xmlWriter.endEmptyElement (); // srgbClr
    }

    // DrawingML
    private void writeRichText (XmlWriter xmlWriter, String text, int argb)
    {
        // The structure is rich, then bodyPr, then one paragraph with an optional pPr and a single
        // run. With argb 0 both the paragraph default fill and the run fill are left out, and only
        // the escaped text is written.
        xmlWriter.writeOpenElement ("rich", prefixChart);
        {
            xmlWriter.startElement ("bodyPr", prefixDrawingML);
            xmlWriter.endEmptyElement();

            xmlWriter.writeOpenElement ("p", prefixDrawingML);
            {
                if (argb != 0)
                {
                    xmlWriter.writeOpenElement ("pPr", prefixDrawingML);
                    {
                        xmlWriter.writeOpenElement ("defRPr",
                                        prefixDrawingML);
                        {
                            writeSolidFill (xmlWriter, argb);
                        }
                        xmlWriter.endElement(); // defRPr
                    }
                    xmlWriter.endElement(); // pPr
                }

                xmlWriter.writeOpenElement ("r", prefixDrawingML);
                {
                    if (argb != 0)
                    {
                        xmlWriter.writeOpenElement ("rPr",
                                        prefixDrawingML);
                        xmlWriter.closeStartTag();
                        writeSolidFill (xmlWriter, argb);
                        xmlWriter.endElement(); // rPr
                    }

                    xmlWriter.writeOpenElement ("t", prefixDrawingML);
                    xmlWriter.writeEscapedText (text);
                    xmlWriter.endElement(); // t
                }
                xmlWriter.endElement(); // r
            }
            xmlWriter.endElement(); // p
        }
        xmlWriter.endElement(); // rich
    }

    /**
     * Fixed 3D settings, written only when bPr() is true: depthPercent 100 and rAngAx 1.
     */
    private void writeView3D (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("view3D", prefixChart);

        xmlWriter.startElement ("depthPercent", prefixChart);
        xmlWriter.addAttribute2 ("val", "", 100);
        xmlWriter.endEmptyElement(); // depthPercent

        xmlWriter.startElement ("rAngAx", prefixChart);
        xmlWriter.addAttribute2 ("val", "", 1);
        xmlWriter.endElement(); // rAngAx

        xmlWriter.endElement(); // view3D
    }

    /**
     * Used only in display mode 7. Each of the bPK() entries is dispatched on its Kt(i) code,
     * using the same code table as writeChartType, and unknown codes write nothing. Axes come only
     * from the second loop.
     */
    private void writePlotAreaCharts (XmlWriter xmlWriter)
    {
        int n = _chart.bPK();

        // render all types of series in original order
        for (int i=0; i<n; i++)
        {
            // Kt(i) is narrowed to short for the switch. Codes 1, 2, 4 and 6 share the bar writer,
            // which reads Kt again to tell 6 apart as a column direction.
            short seriesType = (short) _chart.Kt(i);
            switch (seriesType)
            {
                case 1:
                case 2:
                case 4:
                case 6:
                {
                    // bar and column types
                    writeBarChartAt (xmlWriter, i);
                    break;
                }

                case 0:
                {
                    // line
                    writeLineChartAt (xmlWriter, i);
                    break;
                }

                case 5:
                {
                    // area
                    writeAreaChartAt (xmlWriter, i);
                    break;
                }

                case 3:
                {
                    // pie
                    writePieChartAt (xmlWriter, i);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // write the axes of at most two axis groups that have no series
        int nAxisCountAdded = 0;
        // The loop index i, not id, is passed to writeAxis, and writeAxisId maps every index other
        // than 1 to the first ID pair. Example: if KE is false for i = 0 and i = 2, axes are
        // written with indexes 0 and 2, both on the first pair, and the loop then stops at the
        // cap.
        int m = _chart.bPN();
        for (int i=0; i<m; i++)
        {
            int id = _chart.KB(i);
            if (!_chart.KE (id))
            {
                writeAxis (xmlWriter, (short) 0, i);
                writeAxis (xmlWriter, (short) 1, i);
                nAxisCountAdded += 1;
                if (nAxisCountAdded >= 2)
                {
                    break;
                }
            }
        }

    }

    /**
     * Single-group plot area for every display mode except 7. It always uses axis index 0, so the
     * group and its axes share the first ID pair. An unknown mode writes no group but still gets a
     * category and a value axis, unless the mode is 3.
     */
    private void writeChartType (XmlWriter xmlWriter, short displayMode)
    {
        switch (displayMode)
        {
            // bar and column types
            case 1:
            case 2:
            case 4:
            case 6:
                writeBarChart (xmlWriter);
                break;

            // line
            case 0:
                writeLineChart (xmlWriter);
                break;

            // area
            case 5:
                writeAreaChart (xmlWriter);
                break;


            // pie
            case 3:
                writePieChart (xmlWriter);
                break;

            default:
                break;
        }
        // pie charts have no axes
        if (_chart.bPs () != 3)
        {
            writeAxis (xmlWriter, (short) 0, 0);
            writeAxis (xmlWriter, (short) 1, 0);
        }
    }

    private void writePlotArea (XmlWriter xmlWriter)
    {
        xmlWriter.writeOpenElement ("plotArea", prefixChart);

        // bPs() is the chart-wide display mode; writeAxis reads it again to position the axes,
        // even in mixed mode.
        short displayMode = _chart.bPs();
        // 7: mixed chart types
        if (displayMode == 7)
        {
            writePlotAreaCharts (xmlWriter);
        }
        else
        {
            writeChartType (xmlWriter, displayMode);
        }

        // The plot-area spPr comes after all chart groups and axes, which is where the plot-area
        // sequence places it.
        writePlotAreaSpPr (xmlWriter);

        xmlWriter.endElement(); // plotArea
    }

    /**
     * Written only when bPR() is true. The position is always right, and no other legend options
     * are written.
     */
    private void writeLegend (XmlWriter xmlWriter)
    {
        if (_chart.bPR())
        {
            xmlWriter.writeOpenElement ("legend", prefixChart);

            xmlWriter.startElement  ("legendPos", prefixChart);
            xmlWriter.addAttribute  ("val", "", positionRight);
            xmlWriter.endEmptyElement(); // legendPos

            xmlWriter.endElement(); // legend
        }
    }

    /**
     * A constant 1; this is not read from the chart.
     */
    private void writePlotVisOnly (XmlWriter xmlWriter)
    {
        xmlWriter.startElement ("plotVisOnly", prefixChart);

        xmlWriter.addAttribute2 ("val", "", 1);
        xmlWriter.endEmptyElement(); // plotVisOnly
    }

    /**
     * Blank cells are always shown as gaps; this is not read from the chart.
     */
    private void writeDispBlanksAs (XmlWriter xmlWriter)
    {
        xmlWriter.startElement ("dispBlanksAs", prefixChart);

        xmlWriter.addAttribute ("val", "", gapValue);
        xmlWriter.endEmptyElement(); // dispBlanksAs
    }

    /**
     * Bar group for one entry in mixed mode. barDir comes from that entry's Kt code, grouping from
     * its Kv and Kw flags, and the axis IDs from KC(Ku(index)).
     */
    private void writeBarChartAt (XmlWriter xmlWriter, int index)
    {
        // barChart, or bar3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("bar3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("barChart", prefixChart);
        }
        {
            xmlWriter.startElement ("barDir", prefixChart);
            if (_chart.Kt (index) == 6)
            {
                xmlWriter.addAttribute("val", "", columnDirection);
            }
            else
            {
                xmlWriter.addAttribute("val", "", barDirection);
            }
            xmlWriter.endEmptyElement(); // barDir

            // categorical true makes clustered the fallback grouping for bars.
            writeGrouping (xmlWriter, true, index);

            writeSeriesAt  (xmlWriter, false, false, index);

            // Overlap 100 is added only for the 2D variant when bPd() is true, the same flag that
            // makes writeGrouping fall back to stacked.
            if (!_chart.bPr() && _chart.bPd())
            {
                writeOverlap (xmlWriter);
            }

            // shape comes after the series and before the axis IDs. For the 3D variant a third
            // axId with value 0 follows the two pair IDs.
            if (_chart.bPr())
            {
                writeShape     (xmlWriter);
            }
            // Only an axis index of 1 selects the second ID pair in writeAxisId; any other value
            // uses the first.
            int id = _chart.KC (_chart.Ku (index));
            writeAxisId (xmlWriter, (short) 0, id);
            writeAxisId (xmlWriter, (short) 1, id);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter,
                        (short) 2, id);
            }
        }
        xmlWriter.endElement(); // barChart || bar3DChart
    }

    /**
     * Chart-wide version of writeBarChartAt: direction from the bPs() mode, grouping from bPd()
     * and bPe(), all bPw() series, and the first axis ID pair.
     */
    private void writeBarChart (XmlWriter xmlWriter)
    {
        // barChart, or bar3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("bar3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("barChart", prefixChart);
        }
        {
            xmlWriter.startElement ("barDir", prefixChart);
            if (_chart.bPs() == 6)
            {
                xmlWriter.addAttribute("val", "", columnDirection);
            }
            else
            {
                xmlWriter.addAttribute("val", "", barDirection);
            }
            xmlWriter.endEmptyElement(); // barDir

            writeGroupingSimple (xmlWriter, true);

            writeSeries  (xmlWriter, false, false);

            if (!_chart.bPr() && _chart.bPd())
            {
                writeOverlap (xmlWriter);
            }

            if (_chart.bPr())
            {
                writeShape     (xmlWriter);
            }
            writeAxisId (xmlWriter, (short) 0, 0);
            writeAxisId (xmlWriter, (short) 1, 0);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter, (short) 2, 0);
            }
        }
        xmlWriter.endElement(); // barChart || bar3DChart
    }

    /**
     * Line group with standard as the fallback grouping. Each series gets a marker with symbol
     * none, and a group-level marker val 0 follows the series.
     */
    private void writeLineChartAt (XmlWriter xmlWriter, int index)
    {
        // lineChart, or line3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("line3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("lineChart", prefixChart);
        }
        {
            writeGrouping (xmlWriter, false, index);

            writeSeriesAt (xmlWriter, true, false, index);

            // marker
            xmlWriter.startElement ("marker", prefixChart);
            xmlWriter.addAttribute2 ("val", "", 0);
            xmlWriter.endEmptyElement ();

            int id = _chart.KC (_chart.Ku (index));
            writeAxisId (xmlWriter, (short) 0, id);
            writeAxisId (xmlWriter, (short) 1, id);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter,
                        (short) 2, id);
            }
        }
        xmlWriter.endElement(); // ; lineChart, or line3DChart
    }

    /**
     * Chart-wide line group with the same element sequence as writeLineChartAt, always using the
     * first axis ID pair.
     */
    private void writeLineChart (XmlWriter xmlWriter)
    {
        // lineChart, or line3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("line3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("lineChart", prefixChart);
        }
        {
            writeGroupingSimple (xmlWriter, false);

            writeSeries (xmlWriter, true, false);

            // marker
            xmlWriter.startElement ("marker", prefixChart);
            xmlWriter.addAttribute2 ("val", "", 0);
            xmlWriter.endEmptyElement ();

            writeAxisId (xmlWriter, (short) 0, 0);
            writeAxisId (xmlWriter, (short) 1, 0);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter,
                        (short) 2, 0);
            }
        }
        xmlWriter.endElement(); // ; lineChart, or line3DChart
    }

    /**
     * Area group with standard as the fallback grouping and no markers. Series pass fill true, so
     * each gets a series-level fill as bars do.
     */
    private void writeAreaChartAt (XmlWriter xmlWriter, int index)
    {
        // areaChart, or area3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("area3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("areaChart", prefixChart);
        }
        {
            writeGrouping (xmlWriter, false, index);

            writeSeriesAt  (xmlWriter, false, false, index);

            int id = _chart.KC (_chart.Ku (index));
            writeAxisId (xmlWriter, (short) 0, id);
            writeAxisId (xmlWriter, (short) 1, id);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter,
                                    (short) 2, id);
            }
        }
        xmlWriter.endElement (); // areaChart, or area3DChart
    }

    /**
     * Chart-wide area group with the first axis ID pair and the same sequence as writeAreaChartAt.
     */
    private void writeAreaChart (XmlWriter xmlWriter)
    {
        // areaChart, or area3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("area3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("areaChart", prefixChart);
        }
        {
            writeGroupingSimple (xmlWriter, false);

            writeSeries  (xmlWriter, false, false);

            writeAxisId (xmlWriter, (short) 0, 0);
            writeAxisId (xmlWriter, (short) 1, 0);
            if (_chart.bPr())
            {
                writeAxisId (xmlWriter,
                             (short) 2, 0);
            }
        }
        xmlWriter.endElement (); // areaChart, or area3DChart
    }

    /**
     * Pie group: varyColors 1, and series written with forPie, so each point gets its own dPt fill
     * instead of a series fill. No axis IDs are written, matching writeChartType skipping axes for
     * mode 3.
     */
    private void writePieChart (XmlWriter xmlWriter)
    {
        // pieChart, or pie3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("pie3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("pieChart", prefixChart);
        }
        {
            xmlWriter.startElement ("varyColors", prefixChart);
            xmlWriter.addAttribute2 ("val", "", 1);
            xmlWriter.endEmptyElement(); // varyColors

            writeSeries (xmlWriter, false, true);
        }
        xmlWriter.endElement(); // pieChart
    }

    /**
     * Per-entry pie group for mixed mode. Unlike the other per-entry writers it writes no axis
     * IDs, although the axis loop in writePlotAreaCharts can still add axes.
     */
    private void writePieChartAt (XmlWriter xmlWriter, int index)
    {
        // pieChart, or pie3DChart
        if (_chart.bPr())
        {
            xmlWriter.writeOpenElement ("pie3DChart", prefixChart);
        }
        else
        {
            xmlWriter.writeOpenElement ("pieChart", prefixChart);
        }
        {
            xmlWriter.startElement ("varyColors", prefixChart);
            xmlWriter.addAttribute2 ("val", "", 1);
            xmlWriter.endEmptyElement(); // varyColors

            writeSeriesAt (xmlWriter, false, true, index);
        }
        xmlWriter.endElement(); // pieChart
    }

    /**
     * For percentStacked, both Kv and Kw must be true for this index. Otherwise the chart-wide
     * bPd() decides stacked, and categorical chooses clustered for bars or standard for lines and
     * areas. Example: Kv true, Kw false and bPd() false on a bar group give clustered.
     */
    private void writeGrouping (XmlWriter xmlWriter, boolean categorical, int index)
    {
        xmlWriter.startElement ("grouping", prefixChart);

        boolean stack   = _chart.Kv (index);
        boolean percent = _chart.Kw (index);

        if (stack && percent)
        {
            xmlWriter.addAttribute ("val", "", groupingPercentStacked);
        }
        else if (_chart.bPd())
        {
            xmlWriter.addAttribute ("val", "", groupingStacked);
        }
        else if (categorical)
        {
            xmlWriter.addAttribute ("val", "", groupingClustered);
        }
        else
        {
            xmlWriter.addAttribute ("val", "", groupingStandard);
        }

        xmlWriter.endEmptyElement(); // grouping
    }

    /**
     * bPd() together with bPe() gives percentStacked and bPd() alone gives stacked. Otherwise the
     * result is clustered for bars and standard for lines and areas.
     */
    private void writeGroupingSimple (XmlWriter xmlWriter, boolean categorical)
    {
        xmlWriter.startElement ("grouping", prefixChart);

        if (_chart.bPd() && _chart.bPe())
        {
            xmlWriter.addAttribute ("val", "", groupingPercentStacked);
        }
        else if (_chart.bPd())
        {
            xmlWriter.addAttribute ("val", "", groupingStacked);
        }
        else if (categorical)
        {
            xmlWriter.addAttribute ("val", "", groupingClustered);
        }
        else
        {
            xmlWriter.addAttribute ("val", "", groupingStandard);
        }

        xmlWriter.endEmptyElement(); // grouping
    }

    private void writeSeriesHeader (XmlWriter xmlWriter, int index, n series, boolean fill)
    {
        // idx and order both receive index, which is the chart-wide series number the callers
        // pass.
        xmlWriter.startElement ("idx", prefixChart);
        xmlWriter.addAttribute2 ("val", "", index);
        xmlWriter.endEmptyElement(); // idx

        xmlWriter.startElement ("order", prefixChart);
        xmlWriter.addAttribute2 ("val", "", index);
        xmlWriter.endEmptyElement(); // order

        b range = series.p (_workBook);
        // A tx element is written when series.p returns a range or aZC() is not null.
        if (range != null || series.aZC() != null)
        {
            xmlWriter.writeOpenElement ("tx", prefixChart);
            {
                boolean useName = true;
                int sheetIdx = series.bQk();
                // A range with a negative bTu() is used only when bQk() is also negative, after
                // lE(_sheetIdx) has been applied; a range with bTu() of 0 or more is used as it
                // is. Example: bTu() of -1 and bQk() of 2 leave useName true, so the aZC() text is
                // written instead.
                if (range != null)
                {
                    if (range.bTu() < 0)
                    {
                        // need to encode the sheet
                        if (sheetIdx < 0)
                        {
                            // default sheet is current sheet
                            range.lE (_sheetIdx);
                            useName = false;
                        }
                    }
                    else
                    {
                        useName = false;
                    }
                    // Mode 2 in writeReference skips the cell scan and always writes a strRef with
                    // a string cache.
                    if (!useName)
                    {
                        // we have a string reference
                        writeReference (xmlWriter, range, (short) 2);
                    }
                }
                if (useName)
                {
                    // no usable reference, write the name
                    xmlWriter.writeOpenElement ("v", prefixChart);
                    xmlWriter.writeEscapedText (series.aZC());
                    xmlWriter.endElement(); // v
                }
            }
            xmlWriter.endElement(); // tx
        }

        // Pie series pass fill false, because their colours go on the dPt elements written later.
        if (fill)
        {
            writeSpPrFill (xmlWriter, seriesColor (index, series));
        }
    }

    // ----------------------------------
    // color selection
    // ----------------------------------

    private int paletteColor (int index)
    {
        // Example with six entries: index 8 picks entry 8 % 6 = 2 and shade step 8 / 6 = 1, so
        // entry 2 is written with each channel raised by 1. Indexes 0 to 5 use the entries
        // unchanged.
        int nPaletteLength = colorPalette.length;

        // cycle through the palette
        int rolloverFixup = index % nPaletteLength;
        int brightnessFade = index / nPaletteLength;

        int color = colorPalette [rolloverFixup];

        if (brightnessFade != 0)
        {
            // adjust brightness of all colors accordingly
            color = shadeColor (color, brightnessFade);
        }

        return color;
    }

    private int seriesColor (int index, n series)
    {
        // Whole-series fill: the series' own bPX() value, unless it is 0 or opaque black
        // (0xFF000000), in which case the palette entry for the series number is used. A null
        // series yields 0.
        int color;
        if (series == null)
        {
            color = 0x00000000;
        }
        else
        {
            color = series.bPX ();
            // no color or plain black: fall back to the palette
            if (color == 0x00000000 || -16777216 == color)
            {
                color = paletteColor (index);
            }
        }

        return color;
    }

    private int resolveFillColor (int dataIndex, n series)
    {
        // Per-point fill for pie data points. A negative index takes the first palette entry.
        // Otherwise the series' own list of bPW() entries, read through lP, is cycled and shaded
        // once per pass, and the palette is used when that list is empty. Example: bPW() of 4 and
        // dataIndex 9 read entry 1 with shade step 2.
        int color;
        if (dataIndex < 0)
        {
            color = colorPalette [0];
        }
        else
        {
            // cycle through colors contained in the series record
            int nColorCount = series.bPW();
            if (nColorCount <= 0)
            {
                // fall back to the palette
                color = paletteColor (dataIndex);
            }
            else
            {
                // cycle through the series color array
                int rolloverFixup = dataIndex % nColorCount;
                int brightnessFade = dataIndex / nColorCount;
                color = series.lP (rolloverFixup);

                if (brightnessFade != 0)
                {
                    // adjust brightness of all colors accordingly
                    color = shadeColor (color, brightnessFade);
                }
            }
        }

        return color;
    }

    private int shadeColor (int color, int brightness)
    {
        // Adds brightness to each of the red, green and blue bytes and forces alpha to FF. The
        // 0xFF00 seed ends up in the top byte after the two 8-bit shifts. Example: 0xFF102030 with
        // brightness 2 becomes 0xFF122232.
        int alpha = 0xFF00;
        int red   = ((color & 0x00FF0000) >> 16) + brightness & 0x000000FF;
        int green = ((color & 0x0000FF00) >> 8)  + brightness & 0x000000FF;
        int blue  =((color & 0x000000FF))        + brightness & 0x000000FF;
        color = ((alpha | red) << 8 | green) << 8 | blue;
        return color;
    }

    // ----------------------------------
    // data points
    // ----------------------------------

    private void writeDataPoints (XmlWriter xmlWriter, n series)
    {
        // Uses the same value range (series.o) as writeValues. Here lE(_sheetIdx) is applied for
        // any negative bTu() without checking a series sheet index, unlike the header, category
        // and value paths.
        b range = series.o (_workBook);
        if (range != null)
        {
            if (range.bTu() < 0)
            {
                // need to encode the sheet
                range.lE (_sheetIdx);
            }
            // One dPt is written per walker position, with count as both its idx and the
            // resolveFillColor index.
            int count = 0;
            f walk =
                new f (range, _workBook);
            while (walk.isValid())
            {
                // write a "dPt" element with its color
                int color = resolveFillColor (count, series);
                writeDataPoint (xmlWriter, count, color);

                walk.bTz();
                count += 1;
            }
        }
        else
        {
            // use the values instead of the references
            int count = series.bQm();
            for (int i=0; i<count; i++)
            {
                int color = resolveFillColor (i, series);
                writeDataPoint (xmlWriter, i, color);
            }
        }
    }

    /**
     * A dPt holds only idx and a fill.
     */
    private void writeDataPoint (XmlWriter xmlWriter, int index, int color)
    {
        xmlWriter.writeOpenElement ("dPt", prefixChart);
        {
            xmlWriter.startElement ("idx", prefixChart);
            xmlWriter.addAttribute2 ("val", "", index);
            xmlWriter.endEmptyElement(); // idx

            // "spPr" and color
            writeSpPrFill (xmlWriter, color);
        }
        xmlWriter.endElement(); // dPt
    }

    // ----------------------------------
    // categories and values
    private void writeCategories (XmlWriter xmlWriter, int index, n series)
    {
        // Nothing is written when bQu() is 0 or less. The reference path follows the same rule as
        // the series name, with bQl() as the series sheet index, and a usable range becomes a cat
        // holding a reference whose string or number kind is detected from the cells (mode 0).
        int nTertiaryCount = series.bQu();
        if (nTertiaryCount > 0)
        {
            // check whether to write a reference or literal values
            boolean useLiterals = true;

            b range = series.q (_workBook);
            int sheetIdx = series.bQl();
            if (range != null)
            {
                if (range.bTu() < 0)
                {
                    // need to encode the sheet
                    if (sheetIdx < 0)
                    {
                        // default sheet is current sheet
                        range.lE (_sheetIdx);
                        useLiterals = false;
                    }
                }
                else
                {
                    useLiterals = false;
                }
                if (!useLiterals)
                {
                    // do write the element
                    xmlWriter.writeOpenElement ("cat", prefixChart);
                    {
                        writeReference (xmlWriter, range, (short) 0);
                    }
                    xmlWriter.endElement(); // cat
                }
            }

            // The literal path also covers a range that was rejected. Example: bTu() negative with
            // bQl() of 1 writes the chart's own labels instead of a reference.
            if (useLiterals)
            {
                // we have no reference formula but constants...
                // use the labels

                int n = series.bQu();
                if (n>0)
                {
                    xmlWriter.writeOpenElement ("cat", prefixChart);
                    {
                        // write values as numbers if all of them are numeric
                        boolean numeric = true;
                        // The test reads _chart.Kf(i) for each i below the series' bQu() count. A
                        // single false switches the whole list to strLit.
                        for (int i=0; i<n; i++)
                        {
                            if (!_chart.Kf(i))
                            {
                                numeric = false;
                                break;
                            }
                        }
                        if (numeric)
                        {
                            xmlWriter.writeOpenElement ("numLit", prefixChart);

                            // Numeric category literals take the bPj() format, the same one
                            // writeAxis uses for the category axis.
                            String numberFormat = getFormatCode(true);
                            if (numberFormat != null)
                            {
                                xmlWriter.writeOpenElement ("formatCode", prefixChart);
                                xmlWriter.writeEscapedText (numberFormat);
                                xmlWriter.endElement(); // formatCode
                            }
                        }
                        else
                        {
                            xmlWriter.writeOpenElement ("strLit", prefixChart);
                        }
                        {
                            // ptCount is n even in string mode, where empty labels are skipped, so
                            // idx keeps each label's position. Example: labels A, empty, C give pt
                            // idx 0 and 2 with ptCount 3.
                            xmlWriter.startElement ("ptCount", prefixChart);
                            xmlWriter.addAttribute2 ("val", "", n);
                            xmlWriter.endEmptyElement();

                            for (int i=0; i<n; i++)
                            {
                                if (numeric || _chart.d (i, _workBook).length() != 0)
                                {
                                    // write only non-empty values!

                                    xmlWriter.startElement  ("pt", prefixChart);
                                    xmlWriter.addAttribute2 ("idx", "", i);
                                    xmlWriter.closeStartTag();
                                    {
                                        xmlWriter.writeOpenElement ("v", prefixChart);
                                        if (numeric)
                                        {
                                            // Category values are read from the chart through g(i,
                                            // 0.0), not from the series.
                                            double value = _chart.g (i, 0.0);
                                            xmlWriter.writeDouble(value);
                                        }
                                        else
                                        {
                                            xmlWriter.writeEscapedText (_chart.d (i, _workBook));
                                        }
                                        xmlWriter.endElement();
                                    }
                                    xmlWriter.endElement();
                                }
                            }
                        }
                        xmlWriter.endElement();       // numLit, or strLit
                    }
                    xmlWriter.endElement(); // cat
                }
            }
        }
    }

    private void writeValues (XmlWriter xmlWriter, int index, n series)
    {
        // Values follow the same reference-or-literal choice as categories, with bQj() as the
        // series sheet index. The reference is written in mode 1, so a value range always produces
        // numRef and never strRef.
        int nCellCount = series.bQm();
        if (nCellCount > 0)
        {
            int sheetIdx = series.bQj();
            boolean useLiterals = true;

            b range = series.o (_workBook);
            if (range != null)
            {
                if (range.bTu() < 0)
                {
                    // need to encode the sheet
                    if (sheetIdx < 0)
                    {
                        // default sheet is current sheet
                        range.lE (_sheetIdx);
                        useLiterals = false;
                    }
                }
                else
                {
                    useLiterals = false;
                }
                if (!useLiterals)
                {
                    xmlWriter.writeOpenElement ("val", prefixChart);
                    {
                        writeReference (xmlWriter, range, (short) 1);
                    }
                    xmlWriter.endElement(); // val
                }
            }

            if (useLiterals)
            {
                // we have no formula but
                // actual values, use those values
                int n = series.bQm();
                if (n>0)
                {
                    xmlWriter.writeOpenElement ("val", prefixChart);
                    {
                        xmlWriter.writeOpenElement ("numLit", prefixChart);
                        {
                            String numberFormat = getFormatCode (false);
                            if (numberFormat != null)
                            {
                                xmlWriter.writeOpenElement ("formatCode", prefixChart);
                                xmlWriter.writeEscapedText (numberFormat);
                                xmlWriter.endElement(); // formatCode
                            }

                            xmlWriter.startElement  ("ptCount", prefixChart);
                            xmlWriter.addAttribute2 ("val", "", n);
                            xmlWriter.endEmptyElement();

                            for (int i=0; i<n; i++)
                            {
                                double value = series.KK (i);

                                xmlWriter.startElement  ("pt", prefixChart);
                                xmlWriter.addAttribute2 ("idx", "", i);
                                xmlWriter.closeStartTag();

                                xmlWriter.writeOpenElement ("v", prefixChart);
                                xmlWriter.writeDouble(value);
                                xmlWriter.endElement();

                                xmlWriter.endElement();
                            }
                        }
                        xmlWriter.endElement(); // numLit
                    }
                    xmlWriter.endElement(); // val
                }
            }
        }
    }

    /**
     * Kx(index) gives the series count of one entry, and gm(index, i) the chart-wide series
     * number. That number feeds idx, order and the palette colour, while writeCategories and
     * writeValues receive the position i within the entry.
     */
    private void writeSeriesAt (XmlWriter xmlWriter, boolean forLine, boolean forPie, int index)
    {
        // write only the series at given chart index
        int nSeries = _chart.Kx (index);
        for (int i=0; i<nSeries; i++)
        {
            xmlWriter.writeOpenElement ("ser", prefixChart);
            {
                int value = _chart.gm (index, i);
                n series = _chart.Ko (value);
                if (series != null)
                {
                    // The children are written in the order tx, spPr, marker, dPt, cat, val, which
                    // is the sequence the series elements require.
                    writeSeriesHeader (xmlWriter, value, series, !forPie);

                    if (forLine)
                    {
                        // marker
                        xmlWriter.writeOpenElement ("marker", prefixChart);
                        {
                            xmlWriter.startElement  ("symbol", prefixChart);
                            xmlWriter.addAttribute  ("val", "", "none");
                            xmlWriter.endEmptyElement();
                        }
                        xmlWriter.endElement(); // marker
                    }

                    if (forPie)
                    {
                        writeDataPoints (xmlWriter, series);
                    }

                    // categories
                    writeCategories (xmlWriter, i, series);

                    // values
                    writeValues (xmlWriter, i, series);
                }
            }
            xmlWriter.endElement(); // ser
        }
    }

    /**
     * Chart-wide variant: each index below bPw() is both the number passed to Ko and the position
     * used for idx, order, colour, categories and values.
     */
    private void writeSeries (XmlWriter xmlWriter, boolean forLine, boolean forPie)
    {
        // write all series
        for (int i=0; i<_chart.bPw(); i++)
        {
            xmlWriter.writeOpenElement ("ser", prefixChart);
            {
                n series = _chart.Ko (i);
                if (series != null)
                {
                    writeSeriesHeader (xmlWriter, i, series, !forPie);

                    if (forLine)
                    {
                        // marker
                        xmlWriter.writeOpenElement ("marker", prefixChart);
                        {
                            xmlWriter.startElement  ("symbol", prefixChart);
                            xmlWriter.addAttribute  ("val", "", "none");
                            xmlWriter.endEmptyElement();
                        }
                        xmlWriter.endElement(); // marker
                    }

                    if (forPie)
                    {
                        writeDataPoints (xmlWriter, series);
                    }

                    // categories
                    writeCategories (xmlWriter, i, series);

                    // values
                    writeValues (xmlWriter, i, series);
                }
            }
            xmlWriter.endElement(); // ser
        }
    }

    /**
     * Only 3D bar groups get a shape, and it is always box.
     */
    private void writeShape (XmlWriter xmlWriter)
    {
        xmlWriter.startElement ("shape", prefixChart);
        xmlWriter.addAttribute ("val", "", boxShape);
        xmlWriter.endEmptyElement ();
    }

    // dimension: 0 category axis, 1 value axis, 2 series axis
    private void writeAxisId (XmlWriter xmlWriter, short dimension, int index)
    {
        // There are two fixed ID pairs: index 1 selects the second pair and any other index the
        // first. Example: dimension 1 with index 1 writes 75585408, dimension 0 with index 3
        // writes 70181208, and dimension 2 always writes 0.
        int catId = 70181208;
        int valId = 70181267;
        if (1 == index)
        {
            catId = 75583872;
            valId = 75585408;
        }

        xmlWriter.startElement ("axId", prefixChart);

        int id = catId;
        if (dimension == 1)
        {
            id = valId;
        }
        else if (dimension == 2)
        {
            id = 0;
        }
        xmlWriter.addAttribute2 ("val", "", id);
        xmlWriter.endEmptyElement (); // axId
    }

    /**
     * Writes a catAx for dimension 0 or a valAx for dimension 1, and nothing for any other
     * dimension. The children follow the axis sequence: axId, scaling, axPos, majorGridlines for
     * value axes, an optional title, numFmt, spPr, txPr, crossAx, crosses, and crossBetween for
     * value axes.
     */
    private void writeAxis (XmlWriter xmlWriter, short dimension, int index)
    {
        // cat axis, or value axis

        // do write the main axis element
        if (dimension == 0)
        {
            xmlWriter.writeOpenElement ("catAx", prefixChart);
        }
        else if (dimension == 1)
        {
            xmlWriter.writeOpenElement ("valAx", prefixChart);
        }
        else
        {
            // not in use
            return;
        }

        {
            // write the main attributes
            writeAxisId (xmlWriter, dimension, index);

            writeScaling (xmlWriter);

            // write the position
            xmlWriter.startElement ("axPos", prefixChart);
            // In display modes 2 and 4 the category axis goes left and the value axis bottom; in
            // every other mode it is the reverse.
            switch (_chart.bPs())
            {
                case 4:
                case 2:
                {
                    xmlWriter.addAttribute ("val", "",
                          dimension == 0?positionLeft:positionBottom);
                    break;
                }
                default:
                {
                    xmlWriter.addAttribute ("val", "",
                          dimension == 0?positionBottom:positionLeft);
                }
            }
            xmlWriter.endEmptyElement(); // axPos

            if (dimension == 1)
            {
                // write the majorGridlines
                xmlWriter.startElement ("majorGridlines", prefixChart);
                xmlWriter.endEmptyElement(); // majorGridlines
            }

            // bPu() titles only the category axis and bPv() only the value axis; an empty string
            // means no title.
            if (_chart.bPu().length() > 0 &&
                dimension == 0)
            {
                writeAxisTitle (xmlWriter, _chart.bPu());
            }

            if (_chart.bPv().length() > 0 &&
                dimension == 1)
            {
                writeAxisTitle (xmlWriter, _chart.bPv());
            }

            // number format
            String numberFormat = getFormatCode (dimension == 0);
            // Category axes use the bPj() format and value axes bPk(). An ID outside the format
            // table gives null, and then no numFmt is written.
            if (numberFormat != null)
            {
                xmlWriter.startElement ("numFmt", prefixChart);
                xmlWriter.addAttribute ("formatCode", "", numberFormat);
                xmlWriter.addAttribute2 ("sourceLinked", "", 0);
                xmlWriter.endEmptyElement();
            }

            // write the spPr
            writeSpPrLine (xmlWriter, _chart.bPn());

            // write the txPr
            writeTitleTextProps (xmlWriter, _chart.bPp());

            // write the crossAx
            xmlWriter.startElement ("crossAx", prefixChart);
            // Names the sibling axis in the same ID pair that writeAxisId picks for index.
            xmlWriter.addAttribute2 ("val", "", (index == 1
                    ? (dimension == 0? 75585408 : 75583872)
                    : (dimension == 0? 70181267 : 70181208)));
            xmlWriter.endEmptyElement(); // crossAx

            // write the crosses
            xmlWriter.startElement ("crosses", prefixChart);
            // Every axis crosses at autoZero; the crossing value is not read from the chart.
            xmlWriter.addAttribute ("val", "", crossesAutoZero);
            xmlWriter.endEmptyElement(); // crosses

            if (dimension == 1)
            {
                xmlWriter.startElement ("crossBetween", prefixChart);
                xmlWriter.addAttribute ("val", "", crossBetweenValue);
                xmlWriter.endEmptyElement(); // crossBetween
            }
        }

        xmlWriter.endElement(); // catAx, or valAx
    }

    /**
     * Orientation is always minMax, and no minimum or maximum bounds are written.
     */
    private void writeScaling (XmlWriter xmlWriter)
    {
        // write the scaling
        xmlWriter.writeOpenElement ("scaling", prefixChart);
        {
            xmlWriter.startElement ("orientation", prefixChart);
            xmlWriter.addAttribute ("val", "", orientationMinMax);
            xmlWriter.endEmptyElement(); // orientation
        }
        xmlWriter.endElement(); // scaling
    }

    // nDefaultAsText: 0 detect from the cells, 1 numeric, 2 string
    private void writeReference (XmlWriter xmlWriter, b range, short nDefaultAsText)
    {
        // Mode 0 scans the cells and stops at the first one whose bTy() is 1, so the reference is
        // a string reference if any cell is. Modes 1 and 2 skip the scan. The scan moves walk
        // forward with bTz() before the same walker is passed to writeReferenceCache.
        f walk = new f (range, _workBook);
        if (nDefaultAsText == 0)
        {
            // a string cell makes it a string reference
            nDefaultAsText = 1;
            while (walk.isValid())
            {
                if (walk.bTy() == 1)
                {
                    nDefaultAsText = 2;
                    break;
                }
                walk.bTz();
            }
        }
        // Only mode 1, or mode 0 with no bTy() 1 cell, leads to numRef and numCache; mode 2 and
        // string-detected ranges produce strRef and strCache.
        boolean bLabeled = (nDefaultAsText == 1);

        if (bLabeled)
        {
            // we have numeric data
            xmlWriter.writeOpenElement ("numRef", prefixChart);
        }
        else
        {
            // we have string data
            xmlWriter.writeOpenElement ("strRef", prefixChart);
        }
        {
            // formula
            xmlWriter.writeOpenElement ("f", prefixChart);
            xmlWriter.writeEscapedText (b.a (range, _workBook, true, false));
            xmlWriter.endElement(); // f

            // data
            if (bLabeled)
            {
                // numeric references
                xmlWriter.writeOpenElement ("numCache", prefixChart);
                // The numeric cache takes the bPk() value format, whether the reference is for
                // categories or for values.
                String formatCode = getFormatCode (false);
                if (formatCode != null)
                {
                    xmlWriter.writeOpenElement ("formatCode", prefixChart);
                    xmlWriter.writeEscapedText (formatCode);
                    xmlWriter.endElement(); // formatCode
                }
            }
            else
            {
                xmlWriter.writeOpenElement ("strCache", prefixChart);
            }

            // ptCount covers every cell of the rectangle, including cells the cache skips.
            // Example: a range of 3 columns by 4 rows gives 12.
            int count = range.getColumnCount() * range.getRowCount();
            writeReferenceCache (xmlWriter, walk, bLabeled, count);

            xmlWriter.endElement(); // numCache, or strCache
        }
        xmlWriter.endElement(); // numRef, or strRef
    }

    private void writeReferenceCache (XmlWriter xmlWriter, f walk, boolean numbers, int count)
    {

        // count
        {
            xmlWriter.startElement  ("ptCount", prefixChart);
            xmlWriter.addAttribute2 ("val", "", count);
            xmlWriter.endEmptyElement(); // ptCount
        }

        // values
        {
            // cacheIndex advances at every walker position, including those where jd(true) is true
            // and no pt is written, so idx always matches the cell's position in the range.
            // Numbers are read with walk.c(0.0, true) and text with walk.jc(true).
            int cacheIndex = 0;
            walk.bTA();
            while (walk.isValid())
            {
                boolean bHidden = walk.jd(true);
                if (!bHidden)
                {
                    xmlWriter.startElement  ("pt", prefixChart);
                    xmlWriter.addAttribute2 ("idx", "", cacheIndex);
                    xmlWriter.closeStartTag();
                    {
                        xmlWriter.writeOpenElement ("v", prefixChart);
                        if (numbers)
                        {
                            double value = walk.c(0.0, true);
                            xmlWriter.writeDouble(value);
                        }
                        else
                        {
                            xmlWriter.writeEscapedText (walk.jc(true));
                        }
                        xmlWriter.endElement(); //"v"
                    }
                    xmlWriter.endElement(); //"pt"
                }
                walk.bTz();
                cacheIndex += 1;
            }
        }
    }

    // dark color computation for chart fills
    private int darkenColor (int color)
    {
        // Scales each channel to 82 percent with integer division and forces alpha to FF. Example:
        // a channel of 255 becomes 209, and a channel of 1 becomes 0.
        int alpha = 0xFF000000;
        int red   = ((color & 0x00FF0000) >> 16) * 82 / 100 & 0x000000FF;
        int green = ((color & 0x0000FF00) >> 8)  * 82 / 100 & 0x000000FF;
        int blue  =((color & 0x000000FF))        * 82 / 100 & 0x000000FF;
        color = alpha | red << 16 | green << 8 | blue;
        return color;
    }

    private String getFormatCode(boolean isLowerBoundary)
    {
        // Returns the workbook format string for bPj() when isLowerBoundary is true, or for bPk()
        // otherwise. It returns null when there is no workbook, or when the ID after narrowing to
        // short is negative or not below getCount(). Example: 70000 narrows to 4464.
        String formatCode;
        short formatID;
        if (_workBook == null)
        {
            formatCode = null;
        }
        else
        {
            if (isLowerBoundary)
                formatID = (short) _chart.bPj();
            else
                formatID = (short) _chart.bPk();

            v format = _workBook.bSH().byd();
            if (formatID >= 0 && formatID < format.getCount())
                formatCode = format.dA(formatID);
            else
                formatCode = null;
        }
        return formatCode;
    }

    protected boolean renderChartTo (
            ZipPackageStream zipStream)
    {
        // Separate from write: it hands the zip stream and the workbook's bSS() manager to
        // _chart.a and returns that result. ok stays false when _chart or _workBook is null, when
        // bPI() is false, when no manager is available, or when anything is thrown, because every
        // Throwable is caught here.
        boolean ok = false;

        if (_chart != null &&
            _workBook != null &&
            _chart.bPI())
        {
            try
            {
                TempFileManager2 tempManager =
                    _workBook.bSS();
                if (tempManager != null)
                {
                    ok = _chart.a (zipStream, tempManager);
                }
            }
            catch (Throwable th) {}
        }

        return ok;
    }

    /**
     * Used only for 2D bar groups with bPd() true; a value of 100 draws the series of a category
     * fully overlapping, which is how stacked bars sit on each other.
     */
    private void writeOverlap (XmlWriter xmlWriter)
    {
        xmlWriter.startElement ("overlap", prefixChart);
        xmlWriter.addAttribute2 ("val", "", 100);
        xmlWriter.endEmptyElement ();
    }

}
