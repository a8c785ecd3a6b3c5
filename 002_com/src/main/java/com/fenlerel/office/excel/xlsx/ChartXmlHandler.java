/*
 * Turns a DrawingML chart part, read as start and end tags, into a chart object of type l, which
 * endChart finishes and hands to the holder and sheet. Both tag callbacks dispatch on the single
 * int state: start handlers descend into children they recognise, and end handlers climb back only
 * when the closing local name matches, so unknown subtrees pass through unchanged. Elements with
 * several possible parents, such as spPr, colors, a:p, a:pPr, pt and axis titles, save the parent
 * state and restore it on close. Parsed colors collect in currentColor and are routed by
 * applyColor or kept as text and title colors.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.util.ColorUtil;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;
import org.xml.sax.Attributes;

public class ChartXmlHandler extends BaseXmlParser
{
    /**
     * Namespace URIs compared by exact string match in matchesNamespace; the relationships URI is
     * used only to look up the id attribute of c:userShapes. Several elements, such as plotArea,
     * backWall, catAx, ln and solidFill, are matched by local name alone without any namespace
     * check.
     */
    private static final String CHART_NS = "http://schemas.openxmlformats.org/drawingml/2006/chart",
        DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/main",
        RELATIONSHIP_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    // Parser states: each one stands for the element the parser is currently inside.
    private static final int CHART_IDLE = 0,
        CHART_SPACE = 1,
        CHART = 2,
        TITLE = 3,
        PLOT_AREA = 4,
        CHART_GROUP = 5,
        XY_CHART_GROUP = 6,
        SERIES_CHILD = 7,
        XY_SERIES = 8,
        VALUE = 9,
        VAL_NUM_REF = 11,
        VAL_NUM_CACHE = 12,
        NUM_POINT = 13,
        CATEGORY = 16,
        CAT_NUM_REF = 17,
        CAT_NUM_CACHE = 19,
        STR_LIT_POINT = 21,
        CAT_AXIS = 23,
        RICH = 25,
        RICH_RUN = 26,
        RUN_TEXT = 27,
        CAT_STR_REF = 28,
        SHAPE_PROPERTIES = 30,
        LINE = 31,
        LINE_FILL = 32,
        SHAPE_FILL = 33,
        CAT_STR_CACHE = 34,
        SER_TEXT = 35,
        SER_REF = 36,
        SER_CACHE = 37,
        SER_PT = 38,
        BACK_WALL = 39,
        SCHEME_COLOR = 40,
        SRGB_COLOR = 41,
        PARAGRAPH = 42,
        PARAGRAPH_PROPERTIES = 43,
        PARAGRAPH_FILL = 44,
        LEGEND = 45,
        VALUE_AXIS = 46,
        AXIS_TITLE = 47,
        NUM_LIT = 48,
        STR_LIT = 49,
        TEXT_PROPERTIES = 50;
    
    /**
     * Parent states remembered when entering an element that can sit under several parents: a:p
     * (savedRunState), a:pPr (savedParaState), spPr (savedSpPrState), srgbClr or schemeClr
     * (savedColorState), a numeric pt (savedPtState) and an axis title (savedTitleState). One
     * level each is enough because none of these states can be entered again before its own
     * element closes.
     */
    protected int savedRunState,
        savedParaState,
        savedSpPrState,
        savedColorState,
        savedPtState,
        savedTitleState;
        
    /**
     * The chart being built. It is replaced by a new instance when c:chart opens in
     * startChartSpaceChild, which is why the anchor and the iO and bo calls are applied there once
     * more.
     */
    protected l chart;
    /**
     * Passed to b.b with every formula text, and to sheet.a in endChart when the holder's UH() is
     * false.
     */
    protected at sheet;
    /**
     * Resolves schemeClr names in readSchemeVal and is passed to styleTable.applyTheme in
     * readStyle.
     */
    protected ThemeParser theme;
    /**
     * Created in both constructors; readStyle loads it for the c:style number, after which its
     * palette feeds applyDataPoints and its text, background, fill and border colors seed the
     * chart and the color fields.
     */
    protected ThemeColorScheme styleTable;
    /**
     * state is the parser position, CHART_IDLE until chartSpace opens. currentColor is the color
     * assembled by srgbClr or schemeClr and their lumMod and lumOff children; textColor and
     * titleColor collect text colors from c:style and a:pPr; layoutIndex holds a color value, from
     * styleTable.backgroundColor or from defaultColor after a title spPr, and starts at -1;
     * pointIndex is the index for the next stored value or point color.
     */
    protected int state,
        currentColor,
        textColor,
        titleColor,
        layoutIndex,
        pointIndex;
    /**
     * True between the start and end of c:dPt inside a series; only then does a c:idx child set
     * pointIndex, so the series' own c:idx element, also a direct child of c:ser, leaves it alone.
     */
    protected boolean inDataPoint;
        
    /**
     * Set when tx, xVal, yVal or spPr is entered from an XY series, so the handlers shared with
     * ordinary series return to XY_SERIES and look for the closing names xVal or yVal instead of
     * cat or val. Each of those return paths clears it again.
     */
    protected boolean hasXValues = false;
    /**
     * Last shape solidFill color, stored by endSolidFill; endSpPr copies it into layoutIndex when
     * the spPr belonged to a title. Starts as opaque white and is not cleared between spPr
     * elements, so a title spPr without a fill picks up the previous one.
     */
    protected int defaultColor = 0;
    /**
     * Last line (ln) solidFill color, stored by endSolidFill.
     */
    protected int outlineColor = 0;
    /**
     * Record whether textColor, titleColor and layoutIndex came from the document, through
     * c:style, an a:pPr or a title fill, rather than from the constructor defaults; endChart and
     * endChartSpace use them to decide which value wins.
     */
    private boolean hasTextColor = false, hasTitleColor = false, hasLayoutIdx = false;
    
    /**
     * Receiver of the finished chart in endChart; null only with the first constructor, in which
     * case the chart is finalised but not handed anywhere.
     */
    protected am chartHolder;
    /**
     * Id attribute of the last c:userShapes element seen, or null if the part has none.
     */
    protected String relationId = null;
    /**
     * Entry name looked up in zipStream by openSource; null with the first constructor, so
     * openSource returns false for such a handler.
     */
    protected String chartName;
    /**
     * Index of the current chart group in the plot area: -1 after c:chart opens and incremented by
     * each group element, so the first group is 0. It is the group argument of gn, Ky, go, gp, gq,
     * e and Kt.
     */
    protected int chartIndex = -1;
    /**
     * Counts axId elements since the current group started; the first one, at 0, goes to go and
     * each later one to gp.
     */
    protected int axisIndex = 0;
    /**
     * Anchor columns, rows and x and y offsets passed to chart.a each time a chart is created;
     * null leaves that call out.
     */
    protected DrawingXmlHandler.AnchorInfo chartStyleInfo = null;

    /**
     * Builds a handler with no holder and no chart name, so openSource is false and endChart
     * finishes the chart with ah(1, false) without handing it on. Colors start opaque:
     * currentColor, outlineColor and textColor black, defaultColor white. layoutIndex is -1 with
     * hasLayoutIdx false, so endChartSpace falls back to Kn(bPm()) unless c:style or a title fill
     * is read.
     */
    public ChartXmlHandler(at wb, ThemeParser txList) {
        assert(wb != null);
        this.sheet = wb;
        this.theme = txList;
        state = CHART_IDLE;
        chartHolder = null;
        chartName = null;
        chart = new l();
        chart.iO(false);
        hasXValues = false;
        currentColor = 0xFF000000;
        defaultColor = 0xFFFFFFFF;
        outlineColor = 0xFF000000;
        textColor = 0xFF000000;
        hasTextColor = false;
        titleColor = textColor;
        hasTitleColor = false;
        layoutIndex = -1;
        hasLayoutIdx = false;
        styleTable = new ThemeColorScheme();
        pointIndex = 0;
        chartStyleInfo = null;
    }

    /**
     * Same defaults as the other constructor, but it expects a holder, a sheet and a theme,
     * checked only by Java assertions, and keeps the anchor so every chart it creates is placed
     * with it.
     */
    public ChartXmlHandler(at wb, am holder, String chartName,
        ThemeParser txList, DrawingXmlHandler.AnchorInfo si)
    {
        assert(holder != null);
        assert(wb != null);
        assert(txList != null);
        this.sheet = wb;
        this.theme = txList;
        state = CHART_IDLE;
        chartHolder = holder;
        this.chartName = chartName;
        chart = new l();
        chart.iO(false);
        hasXValues = false;
        currentColor = 0xFF000000;
        defaultColor = 0xFFFFFFFF;
        outlineColor = 0xFF000000;
        textColor = 0xFF000000;
        hasTextColor = false;
        titleColor = textColor;
        hasTitleColor = false;
        layoutIndex = -1;
        hasLayoutIdx = false;
        styleTable = new ThemeColorScheme();
        pointIndex = 0;
        chartStyleInfo = si;
        
        // This instance is replaced when c:chart opens, where the same anchor call is repeated on
        // the new chart.
        if(null != chartStyleInfo) {
            chart.a(chartStyleInfo.fromCol, chartStyleInfo.fromX, chartStyleInfo.fromRow, chartStyleInfo.fromY,
                chartStyleInfo.toCol, chartStyleInfo.toX, chartStyleInfo.toRow, chartStyleInfo.toY);
        }
    }

    /**
     * True once a c:userShapes element with an id attribute in the relationships namespace has
     * been seen.
     */
    public boolean hasRelationId() {
        return null != relationId;
    }

    public String getRelationId() {
        return relationId;
    }

    /**
     * Parsing can start only when a zip stream is present, a chart name was given and the stream
     * has an entry of that name; in every other case the result is false.
     */
    @Override
    protected boolean openSource() {
        return (null != zipStream && null != chartName) ? zipStream.hasEntry(chartName) : false;
    }

    /**
     * Called right after a new series is added in startChartGroup. When bPs() returns 3, palette
     * colors 0 to 19 are passed to gl for indexes 0 to 19; otherwise the palette color at bPg()
     * goes to ag with true. Example: with bPs() 4 and bPg() 2, ag receives
     * styleTable.getPaletteColor(2). The series' own spPr is parsed later, so its colors are
     * applied after these.
     */
    protected void applyDataPoints() {
        if(null != styleTable) {
            int pos = chart.bPg();

            if(chart.bPs() == 3) {
                for(int i = 0; i < 20; ++i) {
                    int rgb = styleTable.getPaletteColor(i);

                    chart.gl(i, rgb);
                }
            }
            else {
                int rgb = styleTable.getPaletteColor(pos);

                chart.ag(rgb, true);
            }
        }
    }

    /**
     * Exact, case-sensitive equality of the two strings; the first argument must not be null,
     * since calling compareTo on null throws NullPointerException.
     */
    protected boolean matchesNamespace(String lString1, String lLiteral) {
        return lString1.compareTo(lLiteral) == 0;
    }

    /**
     * Receives the title text collected in endTitle; a null label or chart leaves the chart
     * unchanged.
     */
    protected void setChartName(String label) {
        if(null != chart && null != label) {
            chart.gS(label);
        }
    }

    /**
     * Recognises by local name the sixteen chart-group elements that startChartType opens, so
     * endChartType and endXyChartType can tell when the group itself closes. A null label gives
     * false.
     */
    protected boolean isChartType(String label) {
        boolean match = false;

        if(null != label) {
            if(label.compareTo("area3DChart") == 0) {
                match = true;
            }
            else if(label.compareTo("areaChart") == 0) {
                match = true;
            }
            else if(label.compareTo("bar3DChart") == 0) {
                match = true;
            }
            else if(label.compareTo("barChart") == 0) {
                match = true;
            }
            else if(label.compareTo("bubbleChart") == 0) {
                match = true;
            }
            else if(label.compareTo("doughnutChart") == 0) {
                match = true;
            }
            else if(label.compareTo("line3DChart") == 0) {
                match = true;
            }
            else if(label.compareTo("lineChart") == 0) {
                match = true;
            }
            else if(label.compareTo("ofPieChart") == 0) {
                match = true;
            }
            else if(label.compareTo("pie3DChart") == 0) {
                match = true;
            }
            else if(label.compareTo("pieChart") == 0) {
                match = true;
            }
            else if(label.compareTo("radarChart") == 0) {
                match = true;
            }
            else if(label.compareTo("scatterChart") == 0) {
                match = true;
            }
            else if(label.compareTo("stockChart") == 0) {
                match = true;
            }
            else if(label.compareTo("surface3DChart") == 0) {
                match = true;
            }
            else if(label.compareTo("surfaceChart") == 0) {
                match = true;
            }
        }
        return match;
    }

    protected void readTickLblSkip(Attributes attributes) {
        if(chart == null) {
        }
    }

    /**
     * Maps c:grouping to the pair passed to iK and iL: stacked gives (true, false), percentStacked
     * gives (true, true), and any other value, such as clustered or standard, gives (false,
     * false). Without a val attribute neither is called and earlier settings stay.
     */
    protected void readGrouping(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String groupList = attributes.getValue(pos);

            if(null != groupList) {
                if(groupList.compareTo("stacked") == 0) {
                    chart.iK(true);
                    chart.iL(false);
                }
                else if(groupList.compareTo("percentStacked") == 0) {
                    chart.iK(true);
                    chart.iL(true);
                }
                else {
                    chart.iK(false);
                    chart.iL(false);
                }
            }
        }
    }

    /**
     * The id is parsed without a catch, so a non-numeric val makes Integer.valueOf throw
     * NumberFormatException out of the handler. Example: a group with axId 500 then 501 calls
     * go(chartIndex, 500) and then gp(chartIndex, 501). axisIndex advances even when val is
     * missing, so a later id is still sent to gp.
     */
    protected void readAxId(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String axId = attributes.getValue(pos);

            if(null != axId) {
                int id = Integer.valueOf(axId);

                if(axisIndex == 0) {
                    chart.go(chartIndex, id);
                }
                else {
                    chart.gp(chartIndex, id);
                }
            }
        }
        ++axisIndex;
    }

    /**
     * Reads the axId inside c:valAx and passes it to KA with no group index; as in readAxId, a
     * non-numeric val throws NumberFormatException here.
     */
    protected void readAxisRef(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String axId = attributes.getValue(pos);

            if(null != axId) {
                int id = Integer.valueOf(axId);

                chart.KA(id);
            }
        }
        ++axisIndex;
    }

    /**
     * Adjusts the code a group was given in startChartType to the bar direction: bar turns a 6
     * into 4, col turns a 4 or 2 into 6, and the new code goes to both dz and gn for the current
     * group. Any other pairing changes nothing. Example: barChart passes 4 at group start, so a
     * following barDir of col switches both to 6.
     */
    protected void readBarDir(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String dirValue = attributes.getValue(pos);

            if(null != dirValue) {
                int displayMode = chart.bPs();

                // a combined chart keeps the type per group
                if(displayMode == 7) {
                    // Kt(chartIndex) supplies the current group's code in place of the overall
                    // one.
                    displayMode = chart.Kt(chartIndex);
                }
                if(dirValue.compareTo("bar") == 0) {
                    if(displayMode == 6) {
                        chart.dz((short)4);
                        chart.gn(chartIndex, 4);
                    }
                }
                else if(dirValue.compareTo("col") == 0) {
                    if(displayMode == 4
                        || displayMode == 2)
                    {
                        chart.dz((short)6);
                        chart.gn(chartIndex, 6);
                    }
                }
            }
        }
    }

    /**
     * Loads styleTable for the c:style number, then copies its text color into both textColor and
     * titleColor and its background color into layoutIndex, marking all three as set. Later a:pPr
     * colors still override them, but the fallbacks in endChart and endChartSpace no longer apply.
     * A non-numeric val throws NumberFormatException, which is not caught here.
     */
    protected void readStyle(Attributes attributes) {
        if(null != styleTable) {
            int pos = attributes.getIndex("val");

            if(-1 != pos) {
                String style = attributes.getValue(pos);

                if(null != style) {
                    int val = Integer.valueOf(style);

                    styleTable.applyTheme(val, theme);
                    textColor = styleTable.textColor;
                    hasTextColor = true;
                    titleColor = textColor;
                    hasTitleColor = true;
                    layoutIndex = styleTable.backgroundColor;
                    hasLayoutIdx = true;
                }
            }
        }
    }

    // Applies a parsed color depending on the element that owns the spPr and on the fill kind.
    protected void applyColor(int color) {
        // Shape fills of chartSpace go to Kl, shape fills of the back wall or plot area to Kk and
        // their line fills to ik; series and XY series send line fills to af and shape fills to
        // ag. A chartSpace line fill, any other owner such as a title, and any other state such as
        // PARAGRAPH_FILL leave the chart untouched, so the color lives on only in currentColor.
        if(savedSpPrState != SERIES_CHILD && savedSpPrState != XY_SERIES) {
            if(savedSpPrState == CHART_SPACE) {
                if(state == SHAPE_FILL) {
                    chart.Kl(color);
                }
            }
            else if(savedSpPrState == BACK_WALL) {
                if(state == SHAPE_FILL) {
                    chart.Kk(color);
                }
                else if(state == LINE_FILL) {
                    chart.ik(color);
                }
            }
            else if(savedSpPrState == PLOT_AREA) {
                if(state == SHAPE_FILL) {
                    chart.Kk(color);
                }
                else if(state == LINE_FILL) {
                    chart.ik(color);
                }
            }
        }
        else if(state == LINE_FILL) {
            chart.af(color, true);
        }
        else if(state == SHAPE_FILL) {
            chart.ag(color, true);
        }
    }

    /**
     * Turns the val, given in thousandths of a percent, into a signed fraction relative to 100
     * percent: 75000 gives 75.0, then (75 - 100) / 100 = -0.25, which goes with currentColor to
     * ColorUtil.applyLuminance. It works on the color already read from the enclosing srgbClr or
     * schemeClr start tag.
     */
    protected void readLumMod(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String valueStr = attributes.getValue(pos);

            if(null != valueStr) {
                int lumValue = Integer.valueOf(valueStr);
                double lum = (lumValue / 1000.0);

                lum = (lum - 100) / 100;
                currentColor = ColorUtil.applyLuminance(lum, currentColor);
            }
        }
    }

    /**
     * Scales from the other side: val 40000 gives 40.0 and (100 - 40) / 100 = 0.6. When a color
     * has both lumMod and lumOff, they run in document order, each on the result of the previous
     * one.
     */
    protected void readLumOff(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String valueStr = attributes.getValue(pos);

            if(null != valueStr) {
                int lumValue = Integer.valueOf(valueStr);
                double lum = (lumValue / 1000.0);

                lum = (100 - lum) / 100;
                currentColor = ColorUtil.applyLuminance(lum, currentColor);
            }
        }
    }

    /**
     * Parses the hex digits and forces the alpha byte to 0xFF: 4472C4 becomes 0x004472C4, then
     * 0xFF4472C4. A missing val keeps the previous currentColor, and text Integer.valueOf cannot
     * read in base 16 throws NumberFormatException.
     */
    protected void readSrgbVal(Attributes attributes) {
        int pos = attributes.getIndex("val");

        if(-1 != pos) {
            String value = attributes.getValue(pos);

            if(null != value) {
                int mask = 0xFF000000;

                currentColor = Integer.valueOf(value, 16);
                currentColor |= mask;
            }
        }
    }

    /**
     * Unlike srgbClr, this starts from opaque white, so a schemeClr without val yields 0xFFFFFFFF;
     * otherwise the theme's color for the name is taken and its alpha byte set to 0xFF.
     */
    protected void readSchemeVal(Attributes attributes) {
        int pos = attributes.getIndex("val");

        currentColor = 0xFFFFFFFF;
        if(-1 != pos) {
            String linkStr = attributes.getValue(pos);

            if(null != linkStr) {
                int mask = 0xFF000000;

                currentColor = theme.findColor(linkStr);
                currentColor |= mask;
            }
        }
    }

    /**
     * Hands the series-name formula with the sheet to b.b; a null result is dropped, so chart.a
     * only receives a non-null value.
     */
    protected void setTitleRef(String ref) {
        b r = b.b(ref, sheet);

        if(null != r && null != chart) {
            chart.a(r, sheet);
        }
    }

    /**
     * Same pattern for the value formula from c:val or c:yVal, passed to chart.b.
     */
    protected void setValuesRef(String ref) {
        b r = b.b(ref, sheet);

        if(null != r && null != chart) {
            chart.b(r, sheet);
        }
    }

    /**
     * Same pattern for the category formula from numRef or strRef under c:cat or c:xVal, passed to
     * chart.c.
     */
    protected void setCategoriesRef(String ref) {
        b r = b.b(ref, sheet);

        if(null != r && null != chart) {
            chart.c(r, sheet);
        }
    }

    /**
     * Reads the idx attribute of a c:pt, resetting pointIndex to 0 first; a missing, null or
     * non-numeric idx leaves 0 because the parse error is caught. Example: idx 3 sets 3, idx x
     * sets 0.
     */
    protected void readPointIdx(Attributes attributes) {
        int pos = attributes.getIndex("idx");
        String value;

        pointIndex = 0;
        if(-1 != pos) {
            value = attributes.getValue(pos);
            if(null != value) {
                try {
                    pointIndex = Integer.valueOf(value);
                }
                catch(Throwable e) {

                }
            }
        }
    }

    /**
     * Same as readPointIdx, but for the val attribute of the c:idx child of c:dPt.
     */
    protected void readDataPointIdx(Attributes attributes) {
        int pos = attributes.getIndex("val");
        String value;

        pointIndex = 0;
        if(-1 != pos) {
            value = attributes.getValue(pos);
            if(null != value) {
                try {
                    pointIndex = Integer.valueOf(value);
                }
                catch(Throwable e) {

                }
            }
        }
    }

    /**
     * Looks the id up by namespace URI and local name, so any prefix bound to the relationships
     * namespace matches; an element without it leaves relationId as it was.
     */
    protected void readUserShapesRel(Attributes attributes) {
        int pos = attributes.getIndex(RELATIONSHIP_NS, "id");

        if(-1 != pos) {
            String rel = attributes.getValue(pos);

            if(null != rel) {
                relationId = rel;
            }
        }
    }

    /**
     * Stores a cached or literal number at pointIndex for the series at bPg(). Text Double.valueOf
     * cannot parse, including null, is stored as 0.0 instead of being skipped: 12.5 at idx 3 gives
     * g(bPg(), 3, 12.5), while n/a at idx 3 gives g(bPg(), 3, 0.0).
     */
    protected void setNumericValue(String label) {
        if(null != chart) {
            double value = 0.0;

            try {
                value = Double.valueOf(label);
            }
            catch(Throwable t) {

            }
            int nIndex = chart.bPg();
            chart.g(nIndex, pointIndex, value);
        }
    }

    /**
     * Stores a literal category string at pointIndex, with no series index; the label is passed on
     * without a null check.
     */
    protected void setStringValue(String label) {
        if(null != chart) {
            chart.I(pointIndex, label);
        }
    }

    /**
     * Routes each start tag to the handler for the current state, which decides from the local
     * name whether to descend. Only when state matches none of the listed states, which on the
     * transitions shown means CHART_IDLE, is a chartSpace element accepted as the root, in any
     * namespace. Every handler here returns true.
     */
    @Override
    protected boolean handleStartTag(String namespace, String localname, Attributes attributes) {
        boolean result = true;

        if(VAL_NUM_CACHE == state) {
            result = startPt(namespace, localname, attributes);
        }
        else if(CAT_NUM_CACHE == state) {
            result = startCatNumCache(namespace, localname, attributes);
        }
        else if(CAT_STR_CACHE == state) {
            result = startCatStrCache(namespace, localname, attributes);
        }
        else if(VALUE == state) {
            result = startValueChild(namespace, localname, attributes);
        }
        else if(NUM_POINT == state) {
            result = startVText(namespace, localname, attributes);
        }
        else if(CAT_NUM_REF == state) {
            result = startNumRefF(namespace, localname, attributes);
        }
        else if(VAL_NUM_REF == state) {
            result = startNumCache(namespace, localname, attributes);
        }
        else if(NUM_LIT == state) {
            result = startNumPtF(namespace, localname, attributes);
        }
        else if(CAT_STR_REF == state) {
            result = startCatStrRef(namespace, localname, attributes);
        }
        else if(SER_TEXT == state) {
            result = startSeriesText(namespace, localname, attributes);
        }
        else if(SER_REF == state) {
            result = startStrRef(namespace, localname, attributes);
        }
        else if(SER_CACHE == state) {
            result = startStrPt(namespace, localname, attributes);
        }
        else if(SER_PT == state) {
            result = startStrVal(namespace, localname, attributes);
        }
        else if(CATEGORY == state) {
            result = startCategoryChild(namespace, localname, attributes);
        }
        else if(LINE == state) {
            result = startSolidFill(namespace, localname, attributes);
        }
        else if(SHAPE_FILL == state) {
            result = startColor(namespace, localname, attributes);
        }
        else if(LINE_FILL == state) {
            result = startColor(namespace, localname, attributes);
        }
        else if(SHAPE_PROPERTIES == state) {
            result = startShapePropertiesChild(namespace, localname, attributes);
        }
        else if(SERIES_CHILD == state) {
            result = startSeriesChild(namespace, localname, attributes);
        }
        else if(CAT_AXIS == state) {
            result = startAxis(namespace, localname, attributes);
        }
        else if(VALUE_AXIS == state) {
            result = startValueAxisChild(namespace, localname, attributes);
        }
        else if(CHART_GROUP == state) {
            result = startChartGroup(namespace, localname, attributes);
        }
        else if(XY_SERIES == state) {
            result = startYVal(namespace, localname, attributes);
        }
        else if(PLOT_AREA == state) {
            result = startChartType(namespace, localname, attributes);
        }
        else if(XY_CHART_GROUP == state) {
            result = startSer(namespace, localname, attributes);
        }
        else if(CHART == state) {
            result = startChartChild(namespace, localname, attributes);
        }
        else if(TITLE == state) {
            result = startTitleChild(namespace, localname, attributes);
        }
        else if(RUN_TEXT == state) {
            result = startIgnored(namespace, localname, attributes);
        }
        else if(RICH_RUN == state) {
            result = startRunChild(namespace, localname, attributes);
        }
        else if(RICH == state) {
            result = startRich(namespace, localname, attributes);
        }
        else if(CHART_SPACE == state) {
            result = startChartSpaceChild(namespace, localname, attributes);
        }
        else if(TEXT_PROPERTIES == state) {
            result = startParagraph(namespace, localname, attributes);
        }
        else if(BACK_WALL == state) {
            result = startSpPr(namespace, localname, attributes);
        }
        else if(SCHEME_COLOR == state) {
            result = startLumChild(namespace, localname, attributes);
        }
        else if(SRGB_COLOR == state) {
            result = startLumMod(namespace, localname, attributes);
        }
        else if(PARAGRAPH == state) {
            result = startParaPr(namespace, localname, attributes);
        }
        else if(PARAGRAPH_PROPERTIES == state) {
            result = startSolidFillRun(namespace, localname, attributes);
        }
        else if(PARAGRAPH_FILL == state) {
            result = startSrgbRun(namespace, localname, attributes);
        }
        else if(LEGEND == state) {
            result = startLegendChild(namespace, localname, attributes);
        }
        else if(AXIS_TITLE == state) {
            result = startTextT(namespace, localname, attributes);
        }
        else if(STR_LIT == state) {
            result = startStrLitPt(namespace, localname, attributes);
        }
        else if(STR_LIT_POINT == state) {
            result = startVVal(namespace, localname, attributes);
        }
        else if(localname.compareTo("chartSpace") == 0) {
            state = CHART_SPACE;
        }
        return result;
    }

    /**
     * Mirrors handleStartTag: the handler for the current state moves back to the parent only when
     * the closing local name is the element that state stands for, so end tags of ignored children
     * change nothing. Nothing happens while idle.
     */
    @Override
    protected boolean handleEndTag(String namespace, String localname) {
        boolean result = true;

        if(NUM_POINT == state) {
            result = endNumPt(namespace, localname);
        }
        else if(VAL_NUM_CACHE == state) {
            result = endNumCache2(namespace, localname);
        }
        else if(CAT_NUM_CACHE == state) {
            result = endNumCache(namespace, localname);
        }
        else if(CAT_STR_CACHE == state) {
            result = endStrCache2(namespace, localname);
        }
        else if(VALUE == state) {
            result = endVal(namespace, localname);
        }
        else if(CAT_NUM_REF == state) {
            result = endNumRef(namespace, localname);
        }
        else if(VAL_NUM_REF == state) {
            result = endNumRef2(namespace, localname);
        }
        else if(NUM_LIT == state) {
            result = endNumLit(namespace, localname);
        }
        else if(CAT_STR_REF == state) {
            result = endStrRef2(namespace, localname);
        }
        else if(SER_TEXT == state) {
            result = endStrVal(namespace, localname);
        }
        else if(SER_REF == state) {
            result = endSeriesRef(namespace, localname);
        }
        else if(SER_CACHE == state) {
            result = endStrCache(namespace, localname);
        }
        else if(SER_PT == state) {
            result = endStrPt(namespace, localname);
        }
        else if(CATEGORY == state) {
            result = endCat(namespace, localname);
        }
        else if(LINE == state) {
            result = endLn(namespace, localname);
        }
        else if(SHAPE_FILL == state) {
            result = endSolidFill(namespace, localname);
        }
        else if(LINE_FILL == state) {
            result = endSolidFill(namespace, localname);
        }
        else if(SHAPE_PROPERTIES == state) {
            result = endSpPr(namespace, localname);
        }
        else if(SERIES_CHILD == state) {
            result = endSeries(namespace, localname);
        }
        else if(CAT_AXIS == state) {
            result = endCatAx(namespace, localname);
        }
        else if(VALUE_AXIS == state) {
            result = endValAx(namespace, localname);
        }
        else if(CHART_GROUP == state) {
            result = endChartType(namespace, localname);
        }
        else if(PLOT_AREA == state) {
            result = endPlotArea(namespace, localname);
        }
        else if(CHART == state) {
            result = endChart(namespace, localname);
        }
        else if(XY_CHART_GROUP == state) {
            result = endXyChartType(namespace, localname);
        }
        else if(TITLE == state) {
            result = endTitle(namespace, localname);
        }
        else if(RUN_TEXT == state) {
            result = endRunText(namespace, localname);
        }
        else if(RICH_RUN == state) {
            result = endRich(namespace, localname);
        }
        else if(RICH == state) {
            result = endTx(namespace, localname);
        }
        else if(XY_SERIES == state) {
            result = endXySeries(namespace, localname);
        }
        else if(CHART_SPACE == state) {
            result = endChartSpace(namespace, localname);
        }
        else if(TEXT_PROPERTIES == state) {
            result = endTxPr(namespace, localname);
        }
        else if(BACK_WALL == state) {
            result = endBackWall(namespace, localname);
        }
        else if(SCHEME_COLOR == state) {
            result = endSchemeClr(namespace, localname);
        }
        else if(SRGB_COLOR == state) {
            result = endSrgbClr(namespace, localname);
        }
        else if(PARAGRAPH == state) {
            result = endRunP(namespace, localname);
        }
        else if(PARAGRAPH_PROPERTIES == state) {
            result = endPPr(namespace, localname);
        }
        else if(PARAGRAPH_FILL == state) {
            result = endSolidFillRun(namespace, localname);
        }
        else if(LEGEND == state) {
            result = endLegend(namespace, localname);
        }
        else if(AXIS_TITLE == state) {
            result = endAxisTitle(namespace, localname);
        }
        else if(STR_LIT == state) {
            result = endStrLit(namespace, localname);
        }
        else if(STR_LIT_POINT == state) {
            result = endNumLitV(namespace, localname);
        }
        return result;
    }

    /**
     * c:chart starts a new chart: the constructor's instance is replaced, the anchor, iO(false)
     * and bo(false) are applied again, and chartIndex goes back to -1 so the first group gets 0.
     * The style colors copied to Kl, Kk and ik are whatever styleTable holds at this moment, so
     * c:style must already have been read to affect them, and later spPr colors from applyColor
     * can replace them.
     */
    protected boolean startChartSpaceChild(String namespace, String localname, Attributes attributes) {
        if(localname.compareTo("chart") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART;
            chart = new l();
            chart.iO(false);
            if(null != chartStyleInfo) {
                chart.a(chartStyleInfo.fromCol, chartStyleInfo.fromX, chartStyleInfo.fromRow, chartStyleInfo.fromY,
                    chartStyleInfo.toCol, chartStyleInfo.toX, chartStyleInfo.toRow, chartStyleInfo.toY);
            }
            chart.bo(false);
            chartIndex = -1;
            if(null != styleTable) {
                chart.Kl(styleTable.backgroundColor);
                chart.Kk(styleTable.fillColor);
                chart.ik(styleTable.borderColor);
            }
        }
        else if(localname.compareTo("style") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readStyle(attributes);
        }
        else if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // A chartSpace-level spPr; applyColor uses CHART_SPACE as the owner for the colors
            // inside it.
            savedSpPrState = state;
            state = SHAPE_PROPERTIES;
        }
        else if(localname.compareTo("txPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // endTxPr always returns to CHART_SPACE, so this state needs no saved parent.
            state = TEXT_PROPERTIES;
        }
        else if(localname.compareTo("userShapes") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // Only the relationship id is kept; the caller reads it through getRelationId after
            // parsing.
            readUserShapesRel(attributes);
        }
        return true;
    }

    /**
     * Runs after endChart for the same chart. Without c:style or a title fill, Kn receives bPm()
     * instead of layoutIndex. An explicit text color is passed to ia again, now including one from
     * a chartSpace txPr, which in the chart schema follows c:chart and so closes after endChart
     * has already run.
     */
    protected boolean endChartSpace(String namespace, String localname)
    {
        if(localname.compareTo("chartSpace") == 0)
        {
            state = CHART_IDLE;
            if(null != chart)
            {
                if(!hasLayoutIdx) {
                    chart.Kn(chart.bPm());
                }
                if(hasTextColor) {
                    chart.ia(textColor);
                }
            }
        }
        return true;
    }

    /**
     * An a:p inside the chartSpace txPr; savedRunState records TEXT_PROPERTIES so endRunP returns
     * here and startParaPr seeds currentColor from textColor.
     */
    protected boolean startParagraph(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("p") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            savedRunState = state;
            state = PARAGRAPH;
        }
        return true;
    }

    protected boolean endTxPr(String namespace, String localname) {
        if(localname.compareTo("txPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART_SPACE;
        }
        return true;
    }

    /**
     * title and legend must be in the chart namespace, while plotArea and backWall are matched by
     * local name alone. Other children, such as view3D or autoTitleDeleted, leave state at CHART
     * and are ignored.
     */
    protected boolean startChartChild(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("title") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = TITLE;
        }
        else if(localname.compareTo("plotArea") == 0) {
            state = PLOT_AREA;
        }
        else if(localname.compareTo("backWall") == 0) {
            state = BACK_WALL;
        }
        else if(localname.compareTo("legend") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = LEGEND;
        }
        
        return true;
    }

    /**
     * Reconciles text colors first: without an explicit text color, a title color is used for
     * both; without a title color, the text color is used for both. Example: only the title's
     * a:pPr gave 0xFF595959, so textColor becomes 0xFF595959 too. Both branches then call bPO, ia,
     * Km and, if set, Kn(layoutIndex) in the same order.
     */
    protected boolean endChart(String namespace, String localname) {
        if(localname.compareTo("chart") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART_SPACE;
            if(null != chartHolder) {
                if(null != chart) {
                    if(!hasTextColor && hasTitleColor) {
                        textColor = titleColor;
                    }
                    if(!hasTitleColor) {
                        titleColor = textColor;
                    }
                    chart.bPO();
                    chart.ia(textColor);
                    chart.Km(titleColor);
                    if(hasLayoutIdx) {
                        chart.Kn(layoutIndex);
                    }

                    // With a holder, ah receives the holder's bSa() and UH(); the chart is then
                    // passed to holder.v.
                    chart.ah(chartHolder.bSa(), chartHolder.UH());
                    
                    chartHolder.v(chart);

                    if(!chartHolder.UH()) {
                        int rowSize = chartHolder.bSa();
                        // sheet.a receives bSa() - 1 and the chart only when UH() is false.
                        sheet.a(rowSize - 1, chart);
                    }
                }
            }
            else if(null != chart) {
                if(!hasTextColor && hasTitleColor) {
                    textColor = titleColor;
                }
                if(!hasTitleColor) {
                    titleColor = textColor;
                }
                chart.bPO();
                chart.ia(textColor);
                chart.Km(titleColor);
                if(hasLayoutIdx) {
                    chart.Kn(layoutIndex);
                }

                // Without a holder, ah is called with 1 and false and the chart is not handed on
                // here.
                chart.ah(1, false);
            }
        }
        return true;
    }

    /**
     * spPr of the back wall, owned by BACK_WALL, so applyColor sends its shape fills to Kk and its
     * line fills to ik.
     */
    protected boolean startSpPr(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedSpPrState = state;
            state = SHAPE_PROPERTIES;
        }
        return true;
    }

    protected boolean endBackWall(String namespace, String localname) {
        if(localname.compareTo("backWall") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART;
        }
        return true;
    }

    /**
     * tx is matched by local name only. For the title's spPr, currentColor is seeded with
     * layoutIndex and TITLE becomes the owner; applyColor ignores title colors, and endSpPr copies
     * defaultColor into layoutIndex instead.
     */
    protected boolean startTitleChild(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("tx") == 0) {
            state = RICH;
        }
        else if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedSpPrState = state;
            currentColor = layoutIndex;
            state = SHAPE_PROPERTIES;
        }
        return true;
    }

    /**
     * All title text is read at this point: endRunText stops collecting after each a:t, but
     * resetText is called only here, when the title closes, not per run.
     */
    protected boolean endTitle(String namespace, String localname) {
        if(localname.compareTo("title") == 0 && matchesNamespace(namespace, CHART_NS)) {
            state = CHART;
            setChartName(textBuffer);
            resetText();
        }
        return true;
    }

    /**
     * Only the chart-namespace rich element leads to the runs; a strRef under the title's tx is
     * not followed.
     */
    protected boolean startRich(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("rich") == 0 && matchesNamespace(namespace, CHART_NS)) {
            state = RICH_RUN;
        }
        return true;
    }

    protected boolean endTx(String namespace, String localname) {
        if(localname.compareTo("tx") == 0) {
            state = TITLE;
        }
        return true;
    }

    /**
     * Inside c:rich, a:t and a:pPr are matched at any depth because a:p and a:r are not tracked.
     * Seeding currentColor with titleColor means a pPr without a color writes the same titleColor
     * back in endPPr.
     */
    protected boolean startRunChild(String namespace, String localname, Attributes attributes) {
        if(localname.compareTo("t") == 0 && matchesNamespace(namespace, DRAWING_NS)) {
            state = RUN_TEXT;
            collectingText = true;
        }
        else if(localname.compareTo("pPr") == 0 && matchesNamespace(namespace, DRAWING_NS)) {
            savedParaState = state;
            currentColor = titleColor;
            state = PARAGRAPH_PROPERTIES;
        }
        return true;
    }

    protected boolean endRich(String namespace, String localname) {
        if(localname.compareTo("rich") == 0 && matchesNamespace(namespace, CHART_NS)) {
            state = RICH;
        }
        return true;
    }

    /**
     * Children of a:t have nothing to track.
     */
    protected boolean startIgnored(String namespace, String localname, Attributes attributes) {
        return true;
    }

    /**
     * Collecting stops here but the text stays until endTitle reads it.
     */
    protected boolean endRunText(String namespace, String localname) {
        if(localname.compareTo("t") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            state = RICH_RUN;
            collectingText = false;
        }
        return true;
    }

    protected boolean startChartType(String namespace, String localname,
        Attributes attributes)
    {
        // the first group sets the chart type, further groups make it a combined chart (7)
        if(localname.compareTo("area3DChart") == 0) {
            // Every group branch follows one pattern: chartIndex is incremented, state moves to
            // CHART_GROUP, or XY_CHART_GROUP for bubble and scatter, only the first group also
            // calls iN, and axisIndex restarts at 0. Example: barChart then lineChart gives
            // chartIndex 0 with dz(4) and gn(0, 4), then chartIndex 1 with dz(7) and gn(1, 0).
            ++chartIndex;
            state = CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)5);
                // Across the first-group branches, iN receives true for area3D, bar3D, line3D,
                // pie3D, bubble, doughnut and radar, and false for all others, including
                // surface3DChart.
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 5);
            axisIndex = 0;
        }
        else if(localname.compareTo("areaChart") == 0) {
            ++chartIndex;
            state = CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)5);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 5);
            axisIndex = 0;
        }
        else if(localname.compareTo("bar3DChart") == 0) {
            ++chartIndex;
            state = CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)4);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 4);
            axisIndex = 0;
        }
        else if(localname.compareTo("barChart") == 0) {
            ++chartIndex;
            state = CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)4);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 4);
            axisIndex = 0;
        }
        else if(localname.compareTo("bubbleChart") == 0) {
            ++chartIndex;
            // bubbleChart takes the XY path like scatterChart, but passes 6 instead of 0 to dz and
            // gn.
            state = XY_CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)6);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 6);
            axisIndex = 0;
        }
        else if(localname.compareTo("doughnutChart") == 0) {
            ++chartIndex;
            state = CHART_GROUP;
            if(chartIndex == 0) {
                chart.dz((short)6);
                // As first group, doughnut also calls iK and iL with true, the same pair
                // readGrouping sets for percentStacked; stockChart below calls only iK(true). A
                // later c:grouping in the group can still change them.
                chart.iK(true);
                chart.iL(true);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 6);
            // Called for a doughnut group at any position, unlike the first-group-only calls
            // above.
            chart.e(chartIndex, true, true);
            axisIndex = 0;
        }
        else if(localname.compareTo("line3DChart") == 0) {
            // From here on state is set before chartIndex is incremented; the order does not
            // matter since neither step reads the other.
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)0);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 0);
            axisIndex = 0;
        }
        else if(localname.compareTo("lineChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)0);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 0);
            axisIndex = 0;
        }
        else if(localname.compareTo("ofPieChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)3);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 3);
            axisIndex = 0;
        }
        else if(localname.compareTo("pie3DChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)3);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 3);
            axisIndex = 0;
        }
        else if(localname.compareTo("pieChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)3);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 3);
            axisIndex = 0;
        }
        else if(localname.compareTo("radarChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)6);
                chart.iN(true);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 6);
            axisIndex = 0;
        }
        else if(localname.compareTo("scatterChart") == 0) {
            // Scatter series are opened by startSer and carry xVal and yVal instead of cat and
            // val; the code passed to dz and gn is 0, the same as lineChart.
            state = XY_CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)0);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 0);
            axisIndex = 0;
        }
        else if(localname.compareTo("stockChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)6);
                chart.iK(true);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 6);
            axisIndex = 0;
        }
        else if(localname.compareTo("surface3DChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)3);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 3);
            axisIndex = 0;
        }
        else if(localname.compareTo("surfaceChart") == 0) {
            state = CHART_GROUP;
            ++chartIndex;
            if(chartIndex == 0) {
                chart.dz((short)3);
                chart.iN(false);
            }
            else {
                chart.dz((short)7);
            }
            chart.Ky(chartIndex);
            chart.gn(chartIndex, 3);
            axisIndex = 0;
        }
        else if(localname.compareTo("catAx") == 0) {
            // Axes are matched by local name only and return to PLOT_AREA on close.
            state = CAT_AXIS;
        }
        else if(localname.compareTo("valAx") == 0) {
            state = VALUE_AXIS;
        }
        else if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // A plot-area spPr; its shape fills go to Kk and line fills to ik, the same calls used
            // for the back wall.
            savedSpPrState = state;
            state = SHAPE_PROPERTIES;
        }
        return true;
    }

    protected boolean endPlotArea(String namespace, String localname) {
        // Matched by local name only; state returns to CHART.
        if(localname.compareTo("plotArea") == 0) {
            state = CHART;
        }
        return true;
    }

    protected boolean startChartGroup(String namespace, String localname,
        Attributes attributes)
    {
        // A new series is added by bPh, tied to the current group through gq with bPw() - 1, and
        // then colored from the palette; applyDataPoints runs after bPh, so the bPg() it reads is
        // taken once the series exists.
        if(localname.compareTo("ser") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SERIES_CHILD;
            chart.bPh();
            chart.gq(chartIndex, chart.bPw() - 1);
            applyDataPoints();
        }
        else if(localname.compareTo("marker") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // Any c:marker seen in CHART_GROUP state calls iM(true), whatever its content.
            chart.iM(true);
        }
        else if(localname.compareTo("grouping") == 0) {
            // grouping and barDir are matched by local name only, axId also by namespace.
            readGrouping(attributes);
        }
        else if(localname.compareTo("barDir") == 0) {
            readBarDir(attributes);
        }
        else if(localname.compareTo("axId") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readAxId(attributes);
        }
        return true;
    }

    protected boolean endChartType(String namespace, String localname) {
        // Any of the sixteen group names closes the group; nested elements with other names keep
        // CHART_GROUP.
        if(isChartType(localname)) {
            state = PLOT_AREA;
        }
        return true;
    }

    protected boolean endXyChartType(String namespace, String localname) {
        // Same test as endChartType, for bubble and scatter groups.
        if(isChartType(localname)) {
            state = PLOT_AREA;
        }
        return true;
    }

    protected boolean startSeriesChild(String namespace, String localname,
        Attributes attributes)
    {
        // c:val and c:cat clear hasXValues so their shared handlers return to SERIES_CHILD. A spPr
        // is owned by SERIES_CHILD whether it belongs to the series or to a c:dPt, since dPt does
        // not change state.
        if(localname.compareTo("val") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VALUE;
            hasXValues = false;
        }
        else if(localname.compareTo("cat") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CATEGORY;
            hasXValues = false;
        }
        else if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedSpPrState = state;
            state = SHAPE_PROPERTIES;
        }
        else if(localname.compareTo("tx") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_TEXT;
        }
        else if(localname.compareTo("dPt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            inDataPoint = true;
        }
        else if(inDataPoint && localname.compareTo("idx") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readDataPointIdx(attributes);
        }
        return true;
    }

    protected boolean endSeries(String namespace, String localname) {
        // Closing c:dPt keeps SERIES_CHILD and only clears inDataPoint; pointIndex keeps the data
        // point's index until something sets it again.
        if(localname.compareTo("ser") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART_GROUP;
        }
        else if(localname.compareTo("dPt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            inDataPoint = false;
        }
        return true;
    }

    protected boolean startSeriesText(String namespace, String localname,
        Attributes attributes)
    {
        // A series name given as a formula goes through strRef; a literal one is a c:v directly
        // under tx.
        if(localname.compareTo("strRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_REF;
        }
        else if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean endStrVal(String namespace, String localname) {
        // Returns to the series state that opened tx, chosen by hasXValues; both a literal name
        // here and cached names in endStrPt reach rK.
        if(localname.compareTo("tx") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            if(hasXValues == false) {
                state = SERIES_CHILD;
            }
            else {
                state = XY_SERIES;
                hasXValues = false;
            }
        }
        else if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            if(null != textBuffer && null != chart) {
                chart.rK(textBuffer);
            }
            resetText();
        }
        return true;
    }

    protected boolean startStrRef(String namespace, String localname,
        Attributes attributes)
    {
        // c:f text is collected for setTitleRef; c:strCache leads to the cached name points.
        if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        else if(localname.compareTo("strCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_CACHE;
        }
        return true;
    }

    protected boolean endSeriesRef(String namespace, String localname) {
        // The series-name formula in c:f is handed to setTitleRef when it closes.
        if(localname.compareTo("strRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_TEXT;
        }
        else if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setTitleRef(textBuffer);
            resetText();
        }
        return true;
    }

    protected boolean startStrPt(String namespace, String localname,
        Attributes attributes)
    {
        // Each c:pt of the name cache gets its own state so its c:v is picked up; its idx
        // attribute is not read.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_PT;
        }
        return true;
    }

    protected boolean endStrCache(String namespace, String localname) {
        // Back to SER_REF, where the closing strRef returns to SER_TEXT.
        if(localname.compareTo("strCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_REF;
        }
        return true;
    }

    protected boolean startStrVal(String namespace, String localname,
        Attributes attributes)
    {
        // Collects the cached name text of one point.
        if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean endStrPt(String namespace, String localname) {
        // Each cached name point passes its text to rK; the formula itself was already passed to
        // setTitleRef.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_CACHE;
        }
        else if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            if(null != textBuffer && null != chart) {
                chart.rK(textBuffer);
            }
            resetText();
        }
        return true;
    }

    protected boolean startShapePropertiesChild(String namespace, String localname,
        Attributes attributes)
    {
        // Only ln and a direct solidFill are tracked, both by local name; other fill kinds are not
        // followed, so their colors never reach applyColor.
        if(localname.compareTo("ln") == 0) {
            state = LINE;
        }
        else if(localname.compareTo("solidFill") == 0) {
            state = SHAPE_FILL;
        }
        return true;
    }

    protected boolean endSpPr(String namespace, String localname) {
        // Closing spPr restores the owner state. A title's spPr stores defaultColor, the last
        // shape fill parsed anywhere, into layoutIndex; a series or data point's spPr passes
        // currentColor, the last color parsed, to gl at whatever pointIndex was last set. Example:
        // a c:dPt with idx 2 and srgbClr FF0000 calls gl(2, 0xFFFF0000). An XY series' spPr does
        // not call gl.
        if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            if(savedSpPrState == TITLE) {
                layoutIndex = defaultColor;
            }
            else if(savedSpPrState == SERIES_CHILD) {
                chart.gl(pointIndex, currentColor);
            }
            state = savedSpPrState;
            hasXValues = false;
        }
        return true;
    }

    protected boolean startSolidFill(String namespace, String localname,
        Attributes attributes)
    {
        // Inside ln, a solidFill switches to LINE_FILL so applyColor and endSolidFill treat its
        // color as the line color.
        if(localname.compareTo("solidFill") == 0) {
            state = LINE_FILL;
        }
        return true;
    }

    protected boolean endLn(String namespace, String localname) {
        // Back to SHAPE_PROPERTIES, so a shape solidFill after ln is still recognised.
        if(localname.compareTo("ln") == 0) {
            state = SHAPE_PROPERTIES;
        }
        return true;
    }

    protected boolean startColor(String namespace, String localname,
        Attributes attributes)
    {
        // The color is read from the start tag's val at once, before any lumMod or lumOff child
        // modifies currentColor; savedColorState keeps SHAPE_FILL or LINE_FILL for the close.
        if(localname.compareTo("srgbClr") == 0) {
            savedColorState = state;
            state = SRGB_COLOR;
            readSrgbVal(attributes);
        }
        else if(localname.compareTo("schemeClr") == 0) {
            savedColorState = state;
            state = SCHEME_COLOR;
            readSchemeVal(attributes);
        }
        return true;
    }

    protected boolean endSolidFill(String namespace, String localname)
    {
        // Shared by shape and line fills; the state at close tells which one it was and where its
        // color is stored.
        if(localname.compareTo("solidFill") == 0) {
            if(state == LINE_FILL) {
                state = LINE;
                outlineColor = currentColor;
            }
            else {
                state = SHAPE_PROPERTIES;
                defaultColor = currentColor;
            }
        }
        return true;
    }

    protected boolean startLumChild(String namespace, String localname,
        Attributes attributes)
    {
        // lumMod and lumOff inside a schemeClr adjust currentColor in document order.
        if(localname.compareTo("lumMod") == 0) {
            readLumMod(attributes);
        }
        else if(localname.compareTo("lumOff") == 0) {
            readLumOff(attributes);
        }
        return true;
    }

    protected boolean endSrgbClr(String namespace, String localname)
    {
        // state is restored before applyColor because applyColor decides by state whether the
        // color is a shape or a line fill.
        if(localname.compareTo("srgbClr") == 0) {
            state = savedColorState;
            applyColor(currentColor);
        }
        return true;
    }

    protected boolean startLumMod(String namespace, String localname,
        Attributes attributes)
    {
        // Same luminance handling for children of srgbClr.
        if(localname.compareTo("lumMod") == 0) {
            readLumMod(attributes);
        }
        else if(localname.compareTo("lumOff") == 0) {
            readLumOff(attributes);
        }
        return true;
    }

    protected boolean endSchemeClr(String namespace, String localname)
    {
        // Same order as endSrgbClr: restore the fill state first, then route the color.
        if(localname.compareTo("schemeClr") == 0) {
            state = savedColorState;
            applyColor(currentColor);
        }
        return true;
    }

    protected boolean startStrLitPt(String namespace, String localname,
        Attributes attributes)
    {
        if(localname.compareTo("ptCount") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // the point count is not used
        }
        else if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            // Each literal category point gets its idx read before its c:v text arrives.
            state = STR_LIT_POINT;
            readPointIdx(attributes);
        }
        return true;
    }

    protected boolean endStrLit(String namespace, String localname) {
        // Literal categories are finished; state goes back to CATEGORY.
        if(localname.compareTo("strLit") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CATEGORY;
        }
        return true;
    }

    protected boolean startVVal(String namespace, String localname,
        Attributes attributes)
    {
        // Collects the text of one literal category point.
        if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean endNumLitV(String namespace, String localname) {
        // Closes the c:pt and c:v of a category strLit; each c:v string is stored at the point's
        // idx through setStringValue.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = STR_LIT;
        }
        else if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setStringValue(textBuffer);
            resetText();
        }
        return true;
    }

    protected boolean startCategoryChild(String namespace, String localname,
        Attributes attributes)
    {
        // numRef and strRef lead to their formula handling, with their caches skipped; strLit
        // stores its points directly.
        if(localname.compareTo("numRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_NUM_REF;
        }
        else if(localname.compareTo("strRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_STR_REF;
        }
        else if(localname.compareTo("strLit") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = STR_LIT;
        }
        return true;
    }

    protected boolean endCat(String namespace, String localname) {
        // For an XY series the same CATEGORY state stands for c:xVal, so hasXValues chooses which
        // closing name ends it and where state returns.
        if(hasXValues == false) {
            if(localname.compareTo("cat") == 0
                && matchesNamespace(namespace, CHART_NS))
            {
                state = SERIES_CHILD;
            }
        }
        else {
            if(localname.compareTo("xVal") == 0
                && matchesNamespace(namespace, CHART_NS))
            {
                state = XY_SERIES;
                hasXValues = false;
            }
        }
        return true;
    }

    protected boolean startNumRefF(String namespace, String localname,
        Attributes attributes)
    {
        // Only c:f is read for category numbers; c:numCache is entered but its points are skipped.
        if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        else if(localname.compareTo("numCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_NUM_CACHE;
        }
        return true;
    }

    protected boolean endNumRef(String namespace, String localname) {
        // The category formula goes to setCategoriesRef when c:f closes.
        if(localname.compareTo("numRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CATEGORY;
        }
        else if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setCategoriesRef(textBuffer);
            resetText();
        }
        return true;
    }

    /**
     * Category number caches are walked without reading any point.
     */
    protected boolean startCatNumCache(String namespace, String localname,
        Attributes attributes)
    {
        return true;
    }

    protected boolean endNumCache2(String namespace, String localname) {
        // Closes a value numCache, back to VAL_NUM_REF.
        if(localname.compareTo("numCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VAL_NUM_REF;
        }
        return true;
    }

    protected boolean startCatStrRef(String namespace, String localname,
        Attributes attributes)
    {
        // Same handling as startNumRefF for string category references.
        if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        else if(localname.compareTo("strCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_STR_CACHE;
        }
        return true;
    }

    protected boolean endStrRef2(String namespace, String localname) {
        // The category formula from strRef also goes to setCategoriesRef.
        if(localname.compareTo("strRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CATEGORY;
        }
        else if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setCategoriesRef(textBuffer);
            resetText();
        }
        return true;
    }

    /**
     * Category string caches are walked without reading any point.
     */
    protected boolean startCatStrCache(String namespace, String localname,
        Attributes attributes)
    {
        return true;
    }

    protected boolean endStrCache2(String namespace, String localname) {
        // Back to CAT_STR_REF, where the closing strRef returns to CATEGORY.
        if(localname.compareTo("strCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_STR_REF;
        }
        return true;
    }

    protected boolean startValueChild(String namespace, String localname,
        Attributes attributes)
    {
        // Values come either from a reference with a number cache or from literal numbers; both
        // end in setNumericValue.
        if(localname.compareTo("numRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VAL_NUM_REF;
        }
        else if(localname.compareTo("numLit") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = NUM_LIT;
        }
        return true;
    }

    protected boolean endVal(String namespace, String localname) {
        // For an XY series the same VALUE state stands for c:yVal, chosen by hasXValues.
        if(hasXValues == false) {
            if(localname.compareTo("val") == 0
                && matchesNamespace(namespace, CHART_NS))
            {
                state = SERIES_CHILD;
            }
        }
        else {
            if(localname.compareTo("yVal") == 0
                && matchesNamespace(namespace, CHART_NS))
            {
                state = XY_SERIES;
                hasXValues = false;
            }
        }
        return true;
    }

    protected boolean startNumCache(String namespace, String localname,
        Attributes attributes)
    {
        // c:numCache leads to the cached points, c:f to the value formula.
        if(localname.compareTo("numCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VAL_NUM_CACHE;
        }
        else if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean endNumRef2(String namespace, String localname) {
        // The value formula goes to setValuesRef when c:f closes.
        if(localname.compareTo("numRef") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VALUE;
        }
        else if(localname.compareTo("f") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setValuesRef(textBuffer);
            resetText();
        }
        return true;
    }

    protected boolean startNumPtF(String namespace, String localname,
        Attributes attributes)
    {
        // Literal numbers use the same NUM_POINT state as cached ones; savedPtState set to NUM_LIT
        // makes endNumPt return here.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedPtState = state;
            state = NUM_POINT;
            readPointIdx(attributes);
        }
        return true;
    }

    protected boolean endNumLit(String namespace, String localname) {
        // Back to VALUE, where the closing val or yVal returns to the series.
        if(localname.compareTo("numLit") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VALUE;
        }
        return true;
    }

    protected boolean startPt(String namespace, String localname,
        Attributes attributes)
    {
        // Cached points save VAL_NUM_CACHE so endNumPt returns to the cache.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedPtState = state;
            state = NUM_POINT;
            readPointIdx(attributes);
        }
        return true;
    }

    protected boolean endNumCache(String namespace, String localname) {
        // Category number cache closed, back to CAT_NUM_REF.
        if(localname.compareTo("numCache") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CAT_NUM_REF;
        }
        return true;
    }

    protected boolean endNumPt(String namespace, String localname) {
        // Returns to whichever of VAL_NUM_CACHE or NUM_LIT opened the point; each c:v is stored by
        // setNumericValue at the pt's idx.
        if(localname.compareTo("pt") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = savedPtState;
        }
        else if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = false;
            setNumericValue(textBuffer);
            resetText();
        }
        return true;
    }

    protected boolean startVText(String namespace, String localname,
        Attributes attributes)
    {
        // Collects the number text of one point.
        if(localname.compareTo("v") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean startSer(String namespace, String localname,
        Attributes attributes)
    {
        // Adds a series as startChartGroup does, but without applyDataPoints, so XY series get no
        // palette color here; axId is read in this same state.
        if(localname.compareTo("ser") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = XY_SERIES;
            chart.bPh();
            chart.gq(chartIndex, chart.bPw() - 1);
        }
        else if(localname.compareTo("axId") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readAxId(attributes);
        }
        return true;
    }

    protected boolean endXySeries(String namespace, String localname) {
        // Back to XY_CHART_GROUP, where the closing bubble or scatter group returns to PLOT_AREA.
        if(localname.compareTo("ser") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = XY_CHART_GROUP;
        }
        return true;
    }

    protected boolean startYVal(String namespace, String localname,
        Attributes attributes)
    {
        // Every child handed to a shared handler sets hasXValues so that handler returns here.
        // xVal is routed like cat and yVal like val, so x values become a category formula or
        // literal strings and y values become the series values.
        if(localname.compareTo("yVal") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = VALUE;
            hasXValues = true;
        }
        else if(localname.compareTo("xVal") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CATEGORY;
            hasXValues = true;
        }
        else if(localname.compareTo("spPr") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedSpPrState = state;
            state = SHAPE_PROPERTIES;
            hasXValues = true;
        }
        else if(localname.compareTo("tx") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = SER_TEXT;
            hasXValues = true;
        }
        return true;
    }

    protected boolean startAxis(String namespace, String localname,
        Attributes attributes)
    {
        // Only tickLblSkip and the axis title are acted on; the title's parent state is saved so
        // endAxisTitle can tell category from value axis.
        if(localname.compareTo("tickLblSkip") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readTickLblSkip(attributes);
        }
        else if(localname.compareTo("title") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedTitleState = state;
            state = AXIS_TITLE;
        }
        return true;
    }

    protected boolean endCatAx(String namespace, String localname) {
        // Matched by local name only.
        if(localname.compareTo("catAx") == 0) {
            state = PLOT_AREA;
        }
        return true;
    }

    protected boolean startValueAxisChild(String namespace, String localname,
        Attributes attributes)
    {
        // The value axis title is handled like the category one; axId goes to readAxisRef.
        if(localname.compareTo("title") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            savedTitleState = state;
            state = AXIS_TITLE;
        }
        else if(localname.compareTo("axId") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            readAxisRef(attributes);
        }
        return true;
    }

    protected boolean endValAx(String namespace, String localname) {
        // Matched by local name only.
        if(localname.compareTo("valAx") == 0) {
            state = PLOT_AREA;
        }
        return true;
    }

    protected boolean startTextT(String namespace, String localname,
        Attributes attributes)
    {
        // Any a:t under the axis title is collected, at any depth; formatting and colors in the
        // title are ignored.
        if(localname.compareTo("t") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            collectingText = true;
        }
        return true;
    }

    protected boolean endAxisTitle(String namespace, String localname) {
        // The text goes to gT for a category axis title or gU for a value axis title; resetText
        // runs in either case.
        if(localname.compareTo("title") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = savedTitleState;
            if(savedTitleState == CAT_AXIS) {
                if(null != chart) {
                    chart.gT(textBuffer);
                }
            }
            else if(savedTitleState == VALUE_AXIS) {
                if(null != chart) {
                    chart.gU(textBuffer);
                }
            }
            resetText();
        }
        else if(localname.compareTo("t") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            collectingText = false;
        }
        return true;
    }

    protected boolean startParaPr(String namespace, String localname,
        Attributes attributes)
    {
        // currentColor is seeded with the color this pPr would otherwise keep, so one without a
        // solidFill writes the same color back in endPPr.
        if(localname.compareTo("pPr") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            savedParaState = state;
            state = PARAGRAPH_PROPERTIES;
            if(savedRunState == TITLE) {
                currentColor = titleColor;
            }
            else {
                currentColor = textColor;
            }
        }
        return true;
    }

    protected boolean endRunP(String namespace, String localname) {
        // Back to TEXT_PROPERTIES or LEGEND, whichever opened the paragraph.
        if(localname.compareTo("p") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            state = savedRunState;
        }
        return true;
    }

    protected boolean startSolidFillRun(String namespace, String localname,
        Attributes attributes)
    {
        // Only solidFill in the drawing namespace is followed.
        if(localname.compareTo("solidFill") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            state = PARAGRAPH_FILL;
        }
        return true;
    }

    protected boolean endPPr(String namespace, String localname) {
        // A pPr inside the title's rich text, saved as RICH_RUN, sets the title color; one reached
        // through PARAGRAPH, from chartSpace txPr or a legend, sets the text color. The flag is
        // set even when no solidFill was present.
        if(localname.compareTo("pPr") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            state = savedParaState;
            if(savedParaState == RICH_RUN) {
                titleColor = currentColor;
                hasTitleColor = true;
            }
            else {
                textColor = currentColor;
                hasTextColor = true;
            }
        }
        return true;
    }

    protected boolean startSrgbRun(String namespace, String localname,
        Attributes attributes)
    {
        // Same color parsing as startColor, with PARAGRAPH_FILL saved so applyColor leaves the
        // chart alone and the color stays in currentColor until endPPr.
        if(localname.compareTo("srgbClr") == 0) {
            savedColorState = state;
            state = SRGB_COLOR;
            readSrgbVal(attributes);
        }
        else if(localname.compareTo("schemeClr") == 0) {
            savedColorState = state;
            state = SCHEME_COLOR;
            readSchemeVal(attributes);
        }
        return true;
    }

    protected boolean endSolidFillRun(String namespace, String localname) {
        // Back to PARAGRAPH_PROPERTIES, so the color is stored when pPr closes.
        if(localname.compareTo("solidFill") == 0) {
            state = PARAGRAPH_PROPERTIES;
        }
        return true;
    }

    protected boolean startLegendChild(String namespace, String localname,
        Attributes attributes)
    {
        // iO(true) runs for every start tag seen in LEGEND state, so a legend with at least one
        // child turns it on, while an empty one keeps the false set when the chart was created. An
        // a:p under the legend's txPr is found at any depth.
        chart.iO(true);
        if(localname.compareTo("p") == 0
            && matchesNamespace(namespace, DRAWING_NS))
        {
            savedRunState = state;
            state = PARAGRAPH;
        }
        return true;
    }

    protected boolean endLegend(String namespace, String localname) {
        // Legend finished; state returns to CHART.
        if(localname.compareTo("legend") == 0
            && matchesNamespace(namespace, CHART_NS))
        {
            state = CHART;
        }
        return true;
    }

}
