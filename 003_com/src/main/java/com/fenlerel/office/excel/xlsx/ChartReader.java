/*
 * Reads a DrawingML chart part through SAX callbacks and feeds what it finds into the object held
 * in chartBuilder. When the chart element closes, it stores that object on the sheet and,
 * depending on sheet.Bq(), on the workbook. checkStartTag and validateEndTag route every tag by
 * the single int field state, so each handler reacts only to the few child names it expects under
 * its parent, and a matching closing tag moves state back toward that parent. Where an element can
 * open under several parents (spPr, pt, p, pPr, color choices, axis titles), the parent state is
 * saved in a prev* field and restored on close. Colors are built in currentColor from srgbClr or
 * schemeClr plus lumMod and lumOff, then either routed by applyColor or kept as defaultColor,
 * defaultTextColor and defaultLineColor for the commit. Formula text, cached point values and
 * series text are read as element text and passed on through setValuesRef, setCategoriesRef,
 * setNumberValue and mS.
 */
package com.fenlerel.office.excel.xlsx;

import com.fenlerel.util.ColorEx;
import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;
import org.xml.sax.Attributes;

public class ChartReader extends BaseSaxHandler {
    /**
     * Namespaces compared by isNamespace: the chart namespace for c: chart elements, the main
     * namespace for a: DrawingML text and color elements, and the relationship namespace for the
     * r:id attribute read from userShapes. Several handlers check only the local name, so for
     * those elements any namespace is accepted.
     */
    private static final String kNamespaceChart="http://schemas.openxmlformats.org/drawingml/2006/chart";
    private static final String kNamespaceMain="http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String kNamespaceRelationship="http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    //parser states
    private static final int STATE_IDLE=0;
    /**
     * Parser states. The values are only ever compared for equality, so they only need to be
     * distinct. Each names the element whose children the parser is watching, and checkStartTag
     * and validateEndTag both branch on it.
     */
    private static final int STATE_CHART_SPACE=1;
    private static final int STATE_CHART=2;
    private static final int STATE_TITLE=3;
    private static final int STATE_PLOT_AREA=4;
    private static final int STATE_CHART_TYPE=5;
    private static final int STATE_CHART_TYPE_GROUP=6;
    private static final int STATE_SERIES=7;
    private static final int STATE_XY_SERIES=8;
    private static final int STATE_SERIES_VALUES=9;
    private static final int STATE_NUM_REF_VALUES=11;
    private static final int STATE_NUM_CACHE=12;
    private static final int STATE_NUM_CACHE_POINT=13;
    private static final int STATE_CATEGORIES=16;
    private static final int STATE_NUM_REF=17;
    private static final int STATE_NUM_CACHE_CATEGORIES=19;
    private static final int STATE_CAT_AX=23;
    private static final int STATE_TX=25;
    private static final int STATE_RICH_TEXT=26;
    private static final int STATE_TEXT_RUN=27;
    private static final int STATE_STR_REF_CATEGORIES=28;
    private static final int STATE_SHAPE_PROPS=30;
    private static final int STATE_LINE_PROPS=31;
    private static final int STATE_LINE_SOLID_FILL=32;
    private static final int STATE_SOLID_FILL=33;
    private static final int STATE_STR_CACHE_CATEGORIES=34;
    private static final int STATE_TX_REF_SERIES=35;
    private static final int STATE_STR_REF=36;
    private static final int STATE_STR_CACHE=37;
    private static final int STATE_STR_CACHE_POINT=38;
    private static final int STATE_FLOOR=39;
    private static final int STATE_SCHEME_CLR=40;
    private static final int STATE_SRGB_CLR=41;
    private static final int STATE_PARAGRAPH=42;
    private static final int STATE_PARAGRAPH_PROPS=43;
    private static final int STATE_SOLID_FILL_PROPS=44;
    private static final int STATE_CHART_LEGEND=45;
    private static final int STATE_VAL_AX=46;
    private static final int STATE_CHART_TITLE=47;
    private static final int STATE_NUM_LIT_VALUES=48;

    /**
     * Saved parent states for elements that can open under more than one parent: paragraph,
     * paragraph properties, shape properties, color choice, cached point and axis title. Each
     * holds a single level. That is enough because no state reached from one of these elements
     * reacts to a second element of the same kind before the first one closes.
     */
    protected int prevParaState;
    protected int prevRunPrState;
    protected int prevSpPrState;
    protected int prevColorState;
    protected int prevPtState;
    protected int prevTitleState;

    //some data
    protected an workbook;
    /**
     * Null when built with the two-argument constructor; endChart then finishes chartBuilder
     * without adding it to a sheet or to the workbook.
     */
    protected aj sheet;
    /**
     * Name of the entry that canParse opens from stream; while it is null, canParse returns false
     * without touching stream.
     */
    protected String chartPath;
    /**
     * Target of all builder calls. startChart replaces it with a fresh h on each chart element, so
     * the instance made in a constructor only receives calls made before that element opens.
     */
    protected h chartBuilder;
    /**
     * Theme source for readSchemeColor, which dereferences it on every schemeClr, and for
     * readStyle, which passes it to applyTheme.
     */
    protected ThemeHandler themeColors;

    /**
     * Color being assembled by the color handlers, with FF forced into its top byte. readSrgbColor
     * or readSchemeColor set it, lumMod and lumOff rework it, and applyColor, endParaProps or
     * endSpPr consume it.
     */
    protected int currentColor;
    /**
     * Defaults handed to the chart in endChart through ez, EE and EF. defaultColor and
     * defaultTextColor start as FF000000 and defaultLineColor as FFFFFFFF. readStyle replaces all
     * three, and paragraph and title shape colors overwrite them while reading, so the last value
     * written before the chart closes is the one committed.
     */
    protected int defaultColor;
    protected int defaultTextColor;
    protected int defaultLineColor;
    /**
     * Theme style for the chart. readStyle fills it from the c:style number, startChart copies its
     * fillColor, gridColor and borderColor fields into the new builder, and applyChartStyle takes
     * series colors from its palette.
     */
    protected ThemeStyle styleHolder;

    /**
     * idx of the most recent cached pt element, read by setNumberValue when the v inside that
     * point closes. readPointIndex resets it to 0 first, so a pt without idx writes at index 0.
     */
    protected int pointIndex;
    /**
     * Anchor of the chart on the sheet, or null. When set, both the second constructor and
     * startChart pass its from and to column, row and offset values, eight in all, to
     * chartBuilder.a.
     */
    protected DrawingXmlParser.CellAnchor chartStyle;

    //state
    protected boolean inXyValues;
    /**
     * r:id of the chart's userShapes element, or null if none was seen; read back through
     * hasUserShapesId and getUserShapesId after parsing.
     */
    protected String userShapesId;
    /**
     * Index of the current chart-type group inside the plot area rather than of a single series.
     * startChart sets it to -1 and each chart-type element in startChartType raises it by one, so
     * the first group is 0. Series, axis id and bar direction calls are keyed by it.
     */
    protected int seriesIndex;
    /**
     * Count of axId elements seen in the current chart-type group. startChartType resets it to 0,
     * and readAxisId uses 0 versus non-zero to tell the group's first axis id from later ones.
     */
    protected int axIdIndex;
    /**
     * Current parser state, one of the STATE_ constants. It starts at STATE_IDLE and returns there
     * when chartSpace closes.
     */
    protected int state;


    /**
     * Builds a reader with no sheet, path or anchor. chartPath stays null, so canParse returns
     * false, and endChart takes its branch that stores the chart nowhere. themes is not asserted
     * here, but readSchemeColor dereferences it on the first schemeClr.
     */
    public ChartReader(an wk,ThemeHandler themes){
        assert(wk!=null);
        inXyValues=false;
        userShapesId=null;
        seriesIndex=-1;
        axIdIndex=0;
        chartStyle=null;
        workbook=wk;
        themeColors=themes;
        state=STATE_IDLE;
        sheet=null;
        chartPath=null;
        chartBuilder=new h();
        inXyValues=false;
        currentColor=0xFF000000;
        defaultColor=currentColor;
        defaultTextColor=defaultColor;
        defaultLineColor=0xFFFFFFFF;
        styleHolder=new ThemeStyle();
        pointIndex=0;
        chartStyle=null;
    }

    /**
     * Builds a reader for the chart entry at path on sheet sh. The asserts only run when
     * assertions are enabled. A non-null chartPos is applied here to the initial builder and again
     * to each builder startChart creates.
     */
    public ChartReader(an wk,aj sh,String path,ThemeHandler themes,DrawingXmlParser.CellAnchor chartPos){
        assert(sh!=null);
        assert(wk!=null);
        assert(themes!=null);
        inXyValues=false;
        userShapesId=null;
        seriesIndex=-1;
        axIdIndex=0;
        chartStyle=null;
        workbook=wk;
        themeColors=themes;
        state=STATE_IDLE;
        sheet=sh;
        chartPath=path;
        chartBuilder=new h();
        inXyValues=false;
        currentColor=0xFF000000;
        defaultColor=currentColor;
        defaultTextColor=defaultColor;
        defaultLineColor=0xFFFFFFFF;
        styleHolder=new ThemeStyle();
        pointIndex=0;
        chartStyle=chartPos;
        if(chartStyle!=null)
            chartBuilder.a(chartStyle.colFrom,chartStyle.colOffFrom,chartStyle.rowFrom,chartStyle.rowOffFrom,
                    chartStyle.colTo,chartStyle.colOffTo,chartStyle.rowTo,chartStyle.rowOffTo);
    }

    /**
     * Runs inside a numRef under a series' val or yVal. numCache moves on to the cached points,
     * and f raises readingText so that endNumRefValue can hand the formula text to setValuesRef.
     */
    protected boolean startNumCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("numCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_CACHE;
        }
        else if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=true;
        }
        return true;
    }

    /**
     * Points of a numLit block enter the same point state as numCache points. STATE_NUM_LIT_VALUES
     * is saved in prevPtState, so endNumPoint returns here and not to a cache, and the point
     * values reach setNumberValue the same way.
     */
    protected boolean startStrPointCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("pt")==0&&isNamespace(ns,kNamespaceChart)){
            prevPtState=state;
            state=STATE_NUM_CACHE_POINT;
            readPointIndex(atts);
        }
        return true;
    }

    /**
     * A point inside numCache saves STATE_NUM_CACHE for endNumPoint to return to, and records the
     * point's idx in pointIndex before its v arrives.
     */
    protected boolean startPointInCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("pt")==0&&isNamespace(ns,kNamespaceChart)){
            prevPtState=state;
            state=STATE_NUM_CACHE_POINT;
            readPointIndex(atts);
        }
        return true;
    }

    /**
     * Inside a point only v is followed; its text becomes the number passed to setNumberValue in
     * endNumPoint.
     */
    protected boolean startPointValue(String ns,String localName,Attributes atts){
        if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=true;
        }
        return true;
    }

    /**
     * Children of a bubble or scatter group. A ser opens an XY series: biX is called, then fB
     * receives seriesIndex and bjm() minus one. Unlike startSeries, applyChartStyle is not called
     * for these series. axId goes to readAxisId as in other groups.
     */
    protected boolean startSeriesOrAxId(String ns,String localName,Attributes atts){
        if(localName.compareTo("ser")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_XY_SERIES;
            chartBuilder.biX();
            chartBuilder.fB(seriesIndex,chartBuilder.bjm()-1);
        }
        else if(localName.compareTo("axId")==0&&isNamespace(ns,kNamespaceChart)){
            readAxisId(atts);
        }
        return true;
    }

    /**
     * Children of an XY series. yVal and xVal reuse the value and category states of ordinary
     * series. inXyValues is set so that endValues, endCategory and endSeriesText wait for yVal,
     * xVal or tx and return to STATE_XY_SERIES, clearing the flag as they leave. For spPr the
     * saved state is STATE_XY_SERIES, which applyColor treats as a series.
     */
    protected boolean startSeriesValues(String ns,String localName,Attributes atts){
        if(localName.compareTo("yVal")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_SERIES_VALUES;
            inXyValues=true;
        }
        else if(localName.compareTo("xVal")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CATEGORIES;
            inXyValues=true;
        }
        else if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            state=STATE_SHAPE_PROPS;
            inXyValues=true;
        }
        else if(localName.compareTo("tx")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_TX_REF_SERIES;
            inXyValues=true;
        }
        return true;
    }

    /**
     * Inside a category axis, title saves STATE_CAT_AX so that endChartTitle passes the title text
     * to fB. tickLblSkip goes to handleTickLabelSkip.
     */
    protected boolean startCatAxChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("tickLblSkip")==0&&isNamespace(ns,kNamespaceChart)){
            handleTickLabelSkip(atts);
        }
        else if(localName.compareTo("title")==0&&isNamespace(ns,kNamespaceChart)){
            prevTitleState=state;
            state=STATE_CHART_TITLE;
        }
        return true;
    }

    /**
     * Inside a value axis, title saves STATE_VAL_AX so that endChartTitle sends the text to fC.
     * axId goes to readValAxId rather than readAxisId.
     */
    protected boolean startValAxChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("title")==0&&isNamespace(ns,kNamespaceChart)){
            prevTitleState=state;
            state=STATE_CHART_TITLE;
        }
        else if(localName.compareTo("axId")==0&&isNamespace(ns,kNamespaceChart)){
            readValAxId(atts);
        }
        return true;
    }

    /**
     * In an axis title only a:t elements are acted on. The rich, p and r wrappers around them pass
     * without effect because no other name changes state here.
     */
    protected boolean startRunText(String ns,String localName,Attributes atts){
        if(localName.compareTo("t")==0&&isNamespace(ns,kNamespaceMain)){
            readingText=true;
        }
        return true;
    }

    /**
     * pPr of a legend paragraph. The starting color depends on the parent that opened the
     * paragraph: defaultTextColor under a title, defaultColor otherwise. Because endParaProps
     * writes back into defaultColor for this path, a pPr with no color choice under any non-title
     * parent leaves defaultColor as it was.
     */
    protected boolean startParagraphProps(String ns,String localName,Attributes atts){
        if(localName.compareTo("pPr")==0&&isNamespace(ns,kNamespaceMain)){
            prevRunPrState=state;
            state=STATE_PARAGRAPH_PROPS;
            if(prevParaState==STATE_TITLE)
                currentColor=defaultTextColor;
            else
                currentColor=defaultColor;
        }
        return true;
    }

    @Override
    protected boolean canParse(){
        // Parsing proceeds only when both stream and chartPath are set and stream.openEntry
        // succeeds for the path; otherwise the result is false and openEntry is not called.
        return stream!=null&&chartPath!=null?stream.openEntry(chartPath):false;
    }

    public boolean hasUserShapesId(){
        return userShapesId!=null;
    }

    public String getUserShapesId(){
        return userShapesId;
    }


    /**
     * Gives a new ordinary series its palette colors before the series' own spPr is read, so any X
     * or Y call that applyColor makes for the same series comes after this one. When bji() returns
     * 3, palette entries 0 to 19 go to fw one by one; otherwise the palette color at index biW()
     * goes to Y. Nothing happens when styleHolder is null.
     */
    protected void applyChartStyle(){
        if(styleHolder!=null){
            int groupIndex=chartBuilder.biW();
            if(chartBuilder.bji()==3){//pie chart
                for(int k=0;k<20;k++){
                    int pairColor=styleHolder.getPaletteColor(k);
                    chartBuilder.fw(k,pairColor);
                }
            }
            else{
                int color=styleHolder.getPaletteColor(groupIndex);
                chartBuilder.Y(color,true);
            }
        }

    }

    /**
     * Inside paragraph properties only a:solidFill is followed; any other fill leaves currentColor
     * at the starting default chosen when pPr opened.
     */
    protected boolean startSolidFill(String ns,String localName,Attributes atts){
        if(localName.compareTo("solidFill")==0&&isNamespace(ns,kNamespaceMain)){
            state=STATE_SOLID_FILL_PROPS;
        }
        return true;
    }

    /**
     * Color choice inside paragraph properties, matched in any namespace. The color is read at
     * once from the attributes and prevColorState keeps STATE_SOLID_FILL_PROPS. On close,
     * applyColor finds that state and makes no builder call, so the color survives only in
     * currentColor until endParaProps stores it.
     */
    protected boolean startColorChoice(String ns,String localName,Attributes atts){
        if(localName.compareTo("srgbClr")==0){
            prevColorState=state;
            state=STATE_SRGB_CLR;
            readSrgbColor(atts);
        }
        else if(localName.compareTo("schemeClr")==0){
            prevColorState=state;
            state=STATE_SCHEME_CLR;
            readSchemeColor(atts);
        }
        return true;
    }

    // dispatches a closing tag by the current parser state
    @Override
    protected boolean validateEndTag(String ns,String localName){
        // Each end handler compares the closing name with the element that opened its state and
        // ignores anything else, so closing tags of unrelated children leave state unchanged. All
        // handlers return true, so valid is true for every tag, and STATE_IDLE has no branch.
        boolean valid=true;
        if(STATE_NUM_CACHE_POINT==state){
            valid=endNumPoint(ns,localName);
        }
        else if(STATE_NUM_CACHE==state){
            valid=endNumCacheValue(ns,localName);
        }
        else if(STATE_NUM_CACHE_CATEGORIES==state){
            valid=endNumCache(ns,localName);
        }
        else if(STATE_STR_CACHE_CATEGORIES==state){
            valid=endStrCacheTag(ns,localName);
        }
        else if(STATE_SERIES_VALUES==state){
            valid=endValues(ns,localName);
        }
        else if(STATE_NUM_REF==state){
            valid=endNumRef(ns,localName);
        }
        else if(STATE_NUM_REF_VALUES==state){
            valid=endNumRefValue(ns,localName);
        }
        else if(STATE_NUM_LIT_VALUES==state){
            valid=endNumLit(ns,localName);
        }
        else if(STATE_STR_REF_CATEGORIES==state){
            valid=endStrRefText(ns,localName);
        }
        else if(STATE_TX_REF_SERIES==state){
            valid=endSeriesText(ns,localName);
        }
        else if(STATE_STR_REF==state){
            valid=endStrRef(ns,localName);
        }
        else if(STATE_STR_CACHE==state){
            valid=endStrCache(ns,localName);
        }
        else if(STATE_STR_CACHE_POINT==state){
            valid=endStrCachePoint(ns,localName);
        }
        else if(STATE_CATEGORIES==state){
            valid=endCategory(ns,localName);
        }
        else if(STATE_LINE_PROPS==state){
            valid=endLn(ns,localName);
        }
        else if(STATE_SOLID_FILL==state){
            valid=endSolidFill(ns,localName);
        }
        else if(STATE_LINE_SOLID_FILL==state){
            valid=endSolidFill(ns,localName);
        }
        else if(STATE_SHAPE_PROPS==state){
            valid=endSpPr(ns,localName);
        }
        else if(STATE_SERIES==state){
            valid=endSeries(ns,localName);
        }
        else if(STATE_CAT_AX==state){
            valid=endCatAx(ns,localName);
        }
        else if(STATE_VAL_AX==state){
            valid=endValAx(ns,localName);
        }
        else if(STATE_CHART_TYPE==state){
            valid=endChartType(ns,localName);
        }
        else if(STATE_PLOT_AREA==state){
            valid=endPlotArea(ns,localName);
        }
        else if(STATE_CHART==state){
            valid=endChart(ns,localName);
        }
        else if(STATE_CHART_TYPE_GROUP==state){
            valid=endChartTypeGroup(ns,localName);
        }
        else if(STATE_TITLE==state){
            valid=endTitle(ns,localName);
        }
        else if(STATE_TEXT_RUN==state){
            valid=endRunText(ns,localName);
        }
        else if(STATE_RICH_TEXT==state){
            valid=endRich(ns,localName);
        }
        else if(STATE_TX==state){
            valid=endTx(ns,localName);
        }
        else if(STATE_XY_SERIES==state){
            // XY series of both bubble and scatter groups close through endBubbleSeries and return
            // to STATE_CHART_TYPE_GROUP.
            valid=endBubbleSeries(ns,localName);
        }
        else if(STATE_CHART_SPACE==state){
            valid=endChartSpace(ns,localName);
        }
        else if(STATE_FLOOR==state){
            valid=endFloor(ns,localName);
        }
        else if(STATE_SCHEME_CLR==state){
            valid=endSchemeClr(ns,localName);
        }
        else if(STATE_SRGB_CLR==state){
            valid=endSrgbClr(ns,localName);
        }
        else if(STATE_PARAGRAPH==state){
            valid=endParagraphEnd(ns,localName);
        }
        else if(STATE_PARAGRAPH_PROPS==state){
            valid=endParaProps(ns,localName);
        }
        else if(STATE_SOLID_FILL_PROPS==state){
            valid=endSolidFillProps(ns,localName);
        }
        else if(STATE_CHART_LEGEND==state){
            valid=endLegend(ns,localName);
        }
        else if(STATE_CHART_TITLE==state){
            valid=endChartTitle(ns,localName);
        }

        return valid;
    }

    /**
     * Only reached from the legend state. a:p is matched at any depth below the legend, since no
     * other name moves the state there, and the legend state is saved so endParagraphEnd can
     * return to it.
     */
    protected boolean startParagraph(String ns,String localName,Attributes atts){
        if(localName.compareTo("p")==0&&isNamespace(ns,kNamespaceMain)){
            prevParaState=state;
            state=STATE_PARAGRAPH;
        }
        return true;
    }

    /**
     * Exact, case-sensitive comparison; a null ns throws NullPointerException.
     */
    protected boolean isNamespace(String ns,String nsType){
        return ns.compareTo(nsType)==0;
    }

    /**
     * chartSpace closes in any namespace and returns to STATE_IDLE, where checkStartTag reacts
     * only to another chartSpace.
     */
    protected boolean endChartSpace(String ns,String localName){
        if(localName.compareTo("chartSpace")==0){
            state=STATE_IDLE;
        }
        return true;
    }

    /**
     * Commits the finished chart. After bjC, the color defaults gathered while reading go through
     * ez, EE and EF. With a sheet, Z receives getChartCount() read before sheet.s is called, while
     * workbook.a receives getChartCount() minus one read after it, and only when sheet.Bq() is
     * false. Without a sheet, Z gets 1 and false and the chart stays in chartBuilder alone.
     */
    protected boolean endChart(String ns,String localName){
        if(localName.compareTo("chart")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART_SPACE;
            //commit
            if(sheet!=null){
                if(chartBuilder!=null){
                    chartBuilder.bjC();
                    chartBuilder.ez(defaultColor);
                    chartBuilder.EE(defaultTextColor);
                    chartBuilder.EF(defaultLineColor);
                    chartBuilder.Z(sheet.getChartCount(),sheet.Bq());
                    sheet.s(chartBuilder);
                    if(!sheet.Bq()){
                        int col=sheet.getChartCount();
                        workbook.a(col-1,chartBuilder);
                    }
                }

            }
            else{
                if(chartBuilder!=null){
                    chartBuilder.bjC();
                    chartBuilder.ez(defaultColor);
                    chartBuilder.EE(defaultTextColor);
                    chartBuilder.EF(defaultLineColor);
                    chartBuilder.Z(1,false);

                }
            }
        }
        return true;
    }

    /**
     * The floor closes back to the chart state. Its spPr colors were already routed by applyColor
     * using prevSpPrState STATE_FLOOR.
     */
    protected boolean endFloor(String ns,String localName){
        if(localName.compareTo("floor")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART;
        }
        return true;
    }

    /**
     * text as it stands when the chart title closes goes to setTitle. clearText then empties it so
     * elements read later do not start with the title's text.
     */
    protected boolean endTitle(String ns,String localName){
        if(localName.compareTo("title")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART;
            setTitle(text);
            clearText();
        }
        return true;
    }

    /**
     * Only reached from STATE_TITLE, so closing tx returns there; the namespace is not checked.
     */
    protected boolean endTx(String ns,String localName){
        if(localName.compareTo("tx")==0){
            state=STATE_TITLE;
        }
        return true;
    }

    protected boolean endRich(String ns,String localName){
        if(localName.compareTo("rich")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_TX;
        }
        return true;
    }

    /**
     * Closing a:t lowers readingText but leaves text in place, so endTitle still sees it after the
     * last run.
     */
    protected boolean endRunText(String ns,String localName){
        if (localName.compareTo("t")==0&&isNamespace(ns,kNamespaceMain)){
            state=STATE_RICH_TEXT;
            readingText=false;
        }
        return true;
    }

    /**
     * plotArea closes without a namespace check, returning to the chart state.
     */
    protected boolean endPlotArea(String ns,String localName){
        if (localName.compareTo("plotArea")==0){
            state=STATE_CHART;
        }
        return true;
    }

    /**
     * Closes on any name isChartTypeName accepts and returns to the plot area, where another group
     * or an axis may follow.
     */
    protected boolean endChartType(String ns,String localName){
        if (isChartTypeName(localName)){
            state=STATE_PLOT_AREA;
        }
        return true;
    }

    protected boolean endSeries(String ns,String localName){
        if (localName.compareTo("ser")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART_TYPE;
        }
        return true;
    }

    /**
     * Closes a series' tx. With inXyValues set the series was an XY one, so state returns to
     * STATE_XY_SERIES and the flag is cleared. A literal v directly in tx has its text passed to
     * mS and then cleared.
     */
    protected boolean endSeriesText(String ns,String localName){
        if (localName.compareTo("tx")==0&&isNamespace(ns,kNamespaceChart)){
            if(!inXyValues)
                state=STATE_SERIES;
            else{
                state=STATE_XY_SERIES;
                inXyValues=false;
            }
        }
        else if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            if(text!=null&&chartBuilder!=null){
                chartBuilder.mS(text);
            }
            clearText();
        }
        return true;
    }

    protected boolean endStrRef(String ns,String localName){
        if (localName.compareTo("strRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_TX_REF_SERIES;
        }
        return true;
    }

    // dispatches an opening tag by the current parser state
    @Override
    protected boolean checkStartTag(String ns,String localName,Attributes atts){
        // Dispatch follows the element chain chartSpace, chart, plotArea, chart-type group,
        // series, and below a series the value, category, text and color blocks. Every handler
        // returns true, so valid stays true. The last branch is reached only in STATE_IDLE, the
        // one state without its own handler, and enters the chart space on chartSpace in any
        // namespace.
        boolean valid=true;
        if(STATE_NUM_CACHE==state){
            valid=startPointInCache(ns,localName,atts);
        }
        else if(STATE_NUM_CACHE_CATEGORIES==state){
            valid=startNoopValues(ns,localName,atts);
        }
        else if(STATE_STR_CACHE_CATEGORIES==state){
            valid=startNoopStrCache(ns,localName,atts);
        }
        else if(STATE_SERIES_VALUES==state){
            valid=startValuesRef(ns,localName,atts);
        }
        else if(STATE_NUM_CACHE_POINT==state){
            valid=startPointValue(ns,localName,atts);
        }
        else if(STATE_NUM_REF==state){
            valid=startSeriesNumCache(ns,localName,atts);
        }
        else if(STATE_NUM_REF_VALUES==state){
            valid=startNumCache(ns,localName,atts);
        }
        else if(STATE_NUM_LIT_VALUES==state){
            valid=startStrPointCache(ns,localName,atts);
        }
        else if(STATE_STR_REF_CATEGORIES==state){
            valid=startStrRefCache(ns,localName,atts);
        }
        else if(STATE_TX_REF_SERIES==state){
            valid=startStrRefSeries(ns,localName,atts);
        }
        else if(STATE_STR_REF==state){
            valid=startStrCache(ns,localName,atts);
        }
        else if(STATE_STR_CACHE==state){
            valid=startStrPoint(ns,localName,atts);
        }
        else if(STATE_STR_CACHE_POINT==state){
            valid=startStrCacheValue(ns,localName,atts);
        }
        else if(STATE_CATEGORIES==state){
            valid=startRefChild(ns,localName,atts);
        }
        else if(STATE_LINE_PROPS==state){
            valid=startLineSolidFill(ns,localName,atts);
        }
        else if(STATE_SOLID_FILL==state){
            valid=startSeriesColor(ns,localName,atts);
        }
        else if(STATE_LINE_SOLID_FILL==state){
            valid=startSeriesColor(ns,localName,atts);
        }
        else if(STATE_SHAPE_PROPS==state){
            valid=startLineProps(ns,localName,atts);
        }
        else if(STATE_SERIES==state){
            valid=startSeriesChild(ns,localName,atts);
        }
        else if(STATE_CAT_AX==state){
            valid=startCatAxChild(ns,localName,atts);
        }
        else if(STATE_VAL_AX==state){
            valid=startValAxChild(ns,localName,atts);
        }
        else if(STATE_CHART_TYPE==state){
            valid=startSeries(ns,localName,atts);
        }
        else if(STATE_XY_SERIES==state){
            valid=startSeriesValues(ns,localName,atts);
        }
        else if(STATE_PLOT_AREA==state){
            valid=startChartType(ns,localName,atts);
        }
        else if(STATE_CHART_TYPE_GROUP==state){
            valid=startSeriesOrAxId(ns,localName,atts);
        }
        else if(STATE_CHART==state){
            valid=startChartChild(ns,localName,atts);
        }
        else if(STATE_TITLE==state){
            valid=startTitleChild(ns,localName,atts);
        }
        else if(STATE_TEXT_RUN==state){
            valid=startNoop(ns,localName,atts);
        }
        else if(STATE_RICH_TEXT==state){
            valid=startTextRun(ns,localName,atts);
        }
        else if(STATE_TX==state){
            valid=startRich(ns,localName,atts);
        }
        else if(STATE_CHART_SPACE==state){
            valid=startChart(ns,localName,atts);
        }
        else if(STATE_FLOOR==state){
            valid=startFloorSpPr(ns,localName,atts);
        }
        else if(STATE_SCHEME_CLR==state){
            valid=startSchemeColorMod(ns,localName,atts);
        }
        else if(STATE_SRGB_CLR==state){
            valid=startColorMod(ns,localName,atts);
        }
        else if(STATE_PARAGRAPH==state){
            valid=startParagraphProps(ns,localName,atts);
        }
        else if(STATE_PARAGRAPH_PROPS==state){
            valid=startSolidFill(ns,localName,atts);
        }
        else if(STATE_SOLID_FILL_PROPS==state){
            valid=startColorChoice(ns,localName,atts);
        }
        else if(STATE_CHART_LEGEND==state){
            valid=startParagraph(ns,localName,atts);
        }
        else if(STATE_CHART_TITLE==state){
            valid=startRunText(ns,localName,atts);
        }
        else if(localName.compareTo("chartSpace")==0){
            state=STATE_CHART_SPACE;
        }
        return valid;
    }

    protected boolean endStrCache(String ns,String localName){
        if(localName.compareTo("strCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_REF;
        }
        return true;
    }

    /**
     * Series name from a cached string point: the v text goes to mS and is cleared, and closing pt
     * returns to the cache so further points can follow.
     */
    protected boolean endStrCachePoint(String ns,String localName){
        if(localName.compareTo("pt")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_CACHE;
        }
        else if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            if(text!=null&&chartBuilder!=null){
                chartBuilder.mS(text);
            }
            clearText();
        }
        return true;
    }

    /**
     * Returns to whichever parent opened spPr, and clears inXyValues in every case. When the
     * parent was the chart title, currentColor becomes defaultLineColor. startTitleChild seeded
     * currentColor with defaultLineColor, so a title spPr without a color choice leaves that
     * default unchanged.
     */
    protected boolean endSpPr(String ns,String localName){
        if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            if(prevSpPrState==STATE_TITLE)
                defaultLineColor=currentColor;
            state=prevSpPrState;
            inXyValues=false;
        }
        return true;
    }

    /**
     * ln closes without a namespace check, back to shape properties.
     */
    protected boolean endLn(String ns,String localName){
        if(localName.compareTo("ln")==0){
            state=STATE_SHAPE_PROPS;
        }
        return true;
    }

    /**
     * The state itself shows which fill is closing: a line fill returns to ln, any other to spPr.
     * The name is matched in any namespace.
     */
    protected boolean endSolidFill(String ns,String localName){
        if (localName.compareTo("solidFill")==0){
            if (state==STATE_LINE_SOLID_FILL){
                state=STATE_LINE_PROPS;
            }
            else{
                state=STATE_SHAPE_PROPS;
            }
        }
        return true;
    }

    /**
     * state must be restored before applyColor runs, because applyColor picks its target by state
     * being STATE_SOLID_FILL or STATE_LINE_SOLID_FILL. Called while still in STATE_SRGB_CLR, it
     * would match no target. Any lumMod or lumOff read inside the element is already folded into
     * currentColor.
     */
    protected boolean endSrgbClr(String ns,String localName){
        if(localName.compareTo("srgbClr")==0){
            state=prevColorState;
            applyColor(currentColor);
        }
        return true;
    }

    /**
     * Same order as endSrgbClr: the fill state is restored first, then the finished theme color is
     * routed.
     */
    protected boolean endSchemeClr(String ns,String localName){
        if(localName.compareTo("schemeClr")==0){
            state=prevColorState;
            applyColor(currentColor);
        }
        return true;
    }

    /**
     * Categories of an ordinary series close on cat and return to STATE_SERIES; those of an XY
     * series close on xVal and return to STATE_XY_SERIES. inXyValues, set on entry, decides which
     * name is awaited.
     */
    protected boolean endCategory(String ns,String localName){
        if(!inXyValues){
            if(localName.compareTo("cat")==0&&isNamespace(ns,kNamespaceChart)){
                state=STATE_SERIES;
            }
        }
        else if(localName.compareTo("xVal")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_XY_SERIES;
            inXyValues=false;
        }

        return true;
    }

    /**
     * Numeric category reference: the f text goes to setCategoriesRef and is cleared, and closing
     * numRef returns to the category block. The numCache below it is skipped, not read.
     */
    protected boolean endNumRef(String ns,String localName){
        if(localName.compareTo("numRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CATEGORIES;
        }
        else if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            setCategoriesRef(text);
            clearText();
        }
        return true;
    }

    /**
     * Only the close of the category number cache matters here; its points were passed over by
     * startNoopValues.
     */
    protected boolean endNumCache(String ns,String localName){
        if(localName.compareTo("numCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_REF;
        }
        return true;
    }

    /**
     * The string form of endNumRef: the f text goes to setCategoriesRef, and closing strRef
     * returns to the category block.
     */
    protected boolean endStrRefText(String ns,String localName){
        if(localName.compareTo("strRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CATEGORIES;
        }
        else if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            setCategoriesRef(text);
            clearText();
        }
        return true;
    }

    protected boolean endStrCacheTag(String ns,String localName){
        if(localName.compareTo("strCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_REF_CATEGORIES;
        }
        return true;
    }

    /**
     * Values close on val for an ordinary series and on yVal for an XY series, with the same flag
     * logic as endCategory.
     */
    protected boolean endValues(String ns,String localName){
        if(!inXyValues){
            if(localName.compareTo("val")==0&&isNamespace(ns,kNamespaceChart)){
                state=STATE_SERIES;
            }
        }
        else if(localName.compareTo("yVal")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_XY_SERIES;
            inXyValues=false;
        }

        return true;
    }

    /**
     * Values formula: the f text goes to setValuesRef and is cleared, and closing numRef returns
     * to the values block.
     */
    protected boolean endNumRefValue(String ns,String localName){
        if(localName.compareTo("numRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_SERIES_VALUES;
        }
        else if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            setValuesRef(text);
            clearText();
        }
        return true;
    }

    protected boolean endNumLit(String ns,String localName){
        if(localName.compareTo("numLit")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_SERIES_VALUES;
        }
        return true;
    }

    protected boolean endNumCacheValue(String ns,String localName){
        if(localName.compareTo("numCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_REF_VALUES;
        }
        return true;
    }

    /**
     * Closing pt returns to prevPtState, which is either the numeric cache or the numLit block.
     * Closing v passes the text to setNumberValue while pointIndex still holds this point's idx,
     * then clears it.
     */
    protected boolean endNumPoint(String ns,String localName){
        if(localName.compareTo("pt")==0&&isNamespace(ns,kNamespaceChart)){
            state=prevPtState;
        }
        else if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=false;
            setNumberValue(text);
            clearText();
        }
        return true;
    }

    /**
     * Bubble and scatter groups close like other chart types, on any name isChartTypeName accepts.
     */
    protected boolean endChartTypeGroup(String ns,String localName){
        if(isChartTypeName(localName)){
            state=STATE_PLOT_AREA;
        }
        return true;
    }

    protected boolean endBubbleSeries(String ns,String localName){
        if(localName.compareTo("ser")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART_TYPE_GROUP;
        }
        return true;
    }

    /**
     * Axis elements close without a namespace check and return to the plot area.
     */
    protected boolean endCatAx(String ns,String localName){
        if(localName.compareTo("catAx")==0){
            state=STATE_PLOT_AREA;
        }
        return true;
    }

    protected boolean endValAx(String ns,String localName){
        if(localName.compareTo("valAx")==0){
            state=STATE_PLOT_AREA;
        }
        return true;
    }

    /**
     * Axis title close: state goes back to the axis that opened the title, and the text goes to fB
     * for a category axis or fC for a value axis before being cleared. Closing a:t only lowers
     * readingText, and text is kept until the title closes.
     */
    protected boolean endChartTitle(String ns,String localName){
        if(localName.compareTo("title")==0&&isNamespace(ns,kNamespaceChart)){
            state=prevTitleState;
            if(prevTitleState==STATE_CAT_AX){
                if(chartBuilder!=null)
                    chartBuilder.fB(text);
            }
            else if(prevTitleState==STATE_VAL_AX){
                if(chartBuilder!=null)
                    chartBuilder.fC(text);
            }
            clearText();
        }
        else if(localName.compareTo("t")==0&&isNamespace(ns,kNamespaceMain)){
            readingText=false;
        }
        return true;
    }

    protected boolean endParagraphEnd(String ns,String localName){
        if(localName.compareTo("p")==0&&isNamespace(ns,kNamespaceMain)){
            state=prevParaState;
        }
        return true;
    }

    /**
     * Stores the paragraph color as a default. Under rich title text, where prevRunPrState is
     * STATE_RICH_TEXT, it becomes defaultTextColor; under a legend paragraph it becomes
     * defaultColor. Neither reaches the chart until endChart.
     */
    protected boolean endParaProps(String ns,String localName){
        if(localName.compareTo("pPr")==0&&isNamespace(ns,kNamespaceMain)){
            state=prevRunPrState;
            if(prevRunPrState==STATE_RICH_TEXT)
                defaultTextColor=currentColor;
            else
                defaultColor=currentColor;
        }
        return true;
    }

    /**
     * solidFill closes in any namespace and returns to paragraph properties.
     */
    protected boolean endSolidFillProps(String ns,String localName){
        if (localName.compareTo("solidFill")==0){
            state=STATE_PARAGRAPH_PROPS;
        }
        return true;
    }

    protected boolean endLegend(String ns,String localName){
        if(localName.compareTo("legend")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART;
        }
        return true;
    }

    /**
     * Children of chartSpace. chart starts a new builder, reapplies the anchor, calls aG(false),
     * resets seriesIndex to -1 so the first chart-type group is 0, and copies styleHolder's three
     * colors through ED, EC and eJ. Those ints are copied at this point, so a style element read
     * later does not reach these three calls. spPr here saves STATE_CHART_SPACE, which applyColor
     * sends to ED.
     */
    protected boolean startChart(String ns,String localName,Attributes atts){
        if(localName.compareTo("chart")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART;
            chartBuilder=new h();
            if(chartStyle!=null)
                chartBuilder.a(chartStyle.colFrom,chartStyle.colOffFrom,chartStyle.rowFrom,chartStyle.rowOffFrom,
                        chartStyle.colTo,chartStyle.colOffTo,chartStyle.rowTo,chartStyle.rowOffTo);
            chartBuilder.aG(false);
            seriesIndex=-1;
            if(styleHolder!=null){
                chartBuilder.ED(styleHolder.fillColor);
                chartBuilder.EC(styleHolder.gridColor);
                chartBuilder.eJ(styleHolder.borderColor);
            }
        }
        else if(localName.compareTo("style")==0&&isNamespace(ns,kNamespaceChart)){
            readStyle(atts);
        }
        else if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            state=STATE_SHAPE_PROPS;
        }
        else if(localName.compareTo("userShapes")==0&&isNamespace(ns,kNamespaceChart)){
            readUserShapesId(atts);
        }

        return true;
    }

    protected void handleTickLabelSkip(Attributes atts){
        if(chartBuilder==null){

        }
    }

    /**
     * title, plotArea, floor and legend each get their own state, and plotArea and floor are
     * matched in any namespace. Other children of chart are skipped.
     */
    protected boolean startChartChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("title")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_TITLE;
        }
        else if(localName.compareTo("plotArea")==0){
            state=STATE_PLOT_AREA;
        }
        else if(localName.compareTo("floor")==0){
            state=STATE_FLOOR;
        }
        else if(localName.compareTo("legend")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CHART_LEGEND;
        }
        return true;
    }

    /**
     * Maps the grouping val onto hu and hv. stacked gives true and false, percentStacked gives
     * true and true, and any other value, for example standard, gives false and false. A missing
     * val leaves both untouched.
     */
    protected void readGrouping(Attributes atts){
        int attIndex=atts.getIndex("val");
        if(-1!=attIndex){
            String val=atts.getValue(attIndex);
            if(val!=null){
                if(val.compareTo("stacked")==0){
                    chartBuilder.hu(true);
                    chartBuilder.hv(false);
                }
                else if(val.compareTo("percentStacked")==0){
                    chartBuilder.hu(true);
                    chartBuilder.hv(true);
                }
                else{
                    chartBuilder.hu(false);
                    chartBuilder.hv(false);
                }
            }
        }
    }

    /**
     * Saves STATE_FLOOR so that applyColor can send the floor's fill to EC and its line to eJ.
     */
    protected boolean startFloorSpPr(String ns,String localName,Attributes atts){
        if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            state=STATE_SHAPE_PROPS;
        }
        return true;
    }

    /**
     * The first axId of the current group goes to fz and later ones go to fA, both keyed by
     * seriesIndex. axIdIndex is raised even when val is missing, so later ids still count as
     * later. A non-integer val makes Integer.valueOf throw NumberFormatException out of the
     * handler.
     */
    protected void readAxisId(Attributes atts){
        int indexAtt=atts.getIndex("val");
        if(-1!=indexAtt){
            String val=atts.getValue(indexAtt);
            if(val!=null){
                int id=Integer.valueOf(val);
                if(axIdIndex==0){
                    chartBuilder.fz(seriesIndex,id);
                }
                else{
                    chartBuilder.fA(seriesIndex,id);
                }
            }
        }
        axIdIndex++;
    }

    /**
     * The title's tx leads to rich text and is matched in any namespace. The title's spPr starts
     * from defaultLineColor, so endSpPr writes back the same value unless a color choice inside
     * changes it.
     */
    protected boolean startTitleChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("tx")==0){
            state=STATE_TX;
        }
        else if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            currentColor=defaultLineColor;
            state=STATE_SHAPE_PROPS;
        }
        return true;
    }

    protected void applyColor(int color){
        // The target depends on which element opened spPr. A chart-space fill goes to ED, a plot
        // area or floor fill to EC, a floor line to eJ, and a series line or fill to X or Y. Other
        // parents, such as a title, cause no builder call here.
        if(prevSpPrState!=STATE_SERIES&&prevSpPrState!=STATE_XY_SERIES){
            if(prevSpPrState==STATE_CHART_SPACE){
                if(state==STATE_SOLID_FILL)
                    chartBuilder.ED(color);
            }
            else if(prevSpPrState==STATE_PLOT_AREA&&state==STATE_SOLID_FILL)
                chartBuilder.EC(color);
            else if(prevSpPrState==STATE_FLOOR){
                if(state==STATE_SOLID_FILL)
                    chartBuilder.EC(color);
                else if(state==STATE_LINE_SOLID_FILL)
                    chartBuilder.eJ(color);
            }
        }
        else if(state==STATE_LINE_SOLID_FILL)
            chartBuilder.X(color,true);
        else if(state==STATE_SOLID_FILL)
            chartBuilder.Y(color,true);
    }

    /**
     * Every id read here goes to ES regardless of axIdIndex, which is still raised. A non-integer
     * val throws NumberFormatException.
     */
    protected void readValAxId(Attributes atts){
        int indexAtt=atts.getIndex("val");
        if(-1!=indexAtt){
            String val=atts.getValue(indexAtt);
            if(val!=null){
                int id=Integer.valueOf(val);
                chartBuilder.ES(id);
            }
        }
        axIdIndex++;
    }

    protected boolean startRich(String ns,String localName,Attributes atts){
        if(localName.compareTo("rich")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_RICH_TEXT;
        }
        return true;
    }

    /**
     * A null title makes no call.
     */
    protected void setTitle(String title){
        if(chartBuilder!=null&&title!=null)
            chartBuilder.fA(title);
    }

    /**
     * Adjusts the current group's type code according to barDir. bji() supplies the code; when it
     * returns 7, which startChartType passes to dv for every group after the first, the group's
     * own code is taken from EL(seriesIndex). bar turns code 6 into 4 and col turns 4 or 2 into 6,
     * each through dv and fy. For example, a group whose code reads 4 with barDir col ends with
     * dv(6) and fy(seriesIndex, 6). Other combinations change nothing.
     */
    protected void readBarDir(Attributes atts){
        int indexAtt=atts.getIndex("val");
        if(-1!=indexAtt){
            String val=atts.getValue(indexAtt);
            if(val!=null){
                int chartType=chartBuilder.bji();
                if(chartType==7)
                    chartType=chartBuilder.EL(seriesIndex);
                if(val.compareTo("bar")==0){
                    if(chartType==6){
                        chartBuilder.dv((short) 4);
                        chartBuilder.fy(seriesIndex,4);
                    }
                }
                else if(val.compareTo("col")==0){
                    if(chartType==4||chartType==2){
                        chartBuilder.dv((short) 6);
                        chartBuilder.fy(seriesIndex,6);
                    }
                }
            }
        }
    }

    /**
     * Inside rich text, a:t enters the run state with readingText raised. a:pPr starts from
     * defaultTextColor with STATE_RICH_TEXT saved, so endParaProps stores its color as
     * defaultTextColor.
     */
    protected boolean startTextRun(String ns,String localName,Attributes atts){
        if(localName.compareTo("t")==0&&isNamespace(ns,kNamespaceMain)){
            state=STATE_TEXT_RUN;
            readingText=true;
        }
        else if(localName.compareTo("pPr")==0&&isNamespace(ns,kNamespaceMain)){
            prevRunPrState=state;
            currentColor=defaultTextColor;
            state=STATE_PARAGRAPH_PROPS;
        }
        return true;
    }

    /**
     * Accepts exactly the sixteen chart-type element names that startChartType opens; null or any
     * other name gives false.
     */
    protected boolean isChartTypeName(String chartType){
        boolean chart=false;
        if(chartType!=null){
            if(chartType.compareTo("area3DChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("areaChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("bar3DChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("barChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("bubbleChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("doughnutChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("line3DChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("lineChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("ofPieChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("pie3DChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("pieChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("radarChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("scatterChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("stockChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("surface3DChart")==0){
                chart=true;
            }
            else if(chartType.compareTo("surfaceChart")==0){
                chart=true;
            }
        }
        return chart;
    }

    /**
     * Passes the formula text and workbook to b.b, and when that returns non-null, hands the
     * result and workbook to chartBuilder.b.
     */
    protected void setValuesRef(String fRef){
        b valuesRef=b.b(fRef,workbook);
        if(valuesRef!=null&&chartBuilder!=null){
            chartBuilder.b(valuesRef,workbook);
        }

    }

    /**
     * Same steps as setValuesRef, but the result goes to chartBuilder.c.
     */
    protected void setCategoriesRef(String fRef){
        b categoriesRef=b.b(fRef,workbook);
        if(categoriesRef!=null&&chartBuilder!=null){
            chartBuilder.c(categoriesRef,workbook);
        }

    }

    /**
     * Any parse failure, including null or non-numeric text, leaves the value at 0 and does not
     * stop the parse. For example, v text 2.5 stores 2.5, and text n/a stores 0. The value goes
     * through f to group biW() at pointIndex.
     */
    protected void setNumberValue(String text){
        if(chartBuilder!=null){
            double val=0;
            try{
                val=Double.valueOf(text);

            }
            catch (Throwable t){

            }
            int groupIndex=chartBuilder.biW();
            chartBuilder.f(groupIndex,pointIndex,val);
        }
    }

    /**
     * Applies the style number through styleHolder.applyTheme with the theme colors, then resets
     * the three defaults from it: defaultColor and defaultTextColor from textColor,
     * defaultLineColor from fillColor. Paragraph and title colors read later still overwrite them.
     * A non-integer val throws NumberFormatException.
     */
    protected void readStyle(Attributes atts){
        if(styleHolder!=null){
            int indexAtt=atts.getIndex("val");
            if(-1!=indexAtt){
                String val=atts.getValue(indexAtt);
                if(val!=null){
                    int style=Integer.valueOf(val);
                    styleHolder.applyTheme(style,themeColors);
                    defaultColor=styleHolder.textColor;
                    defaultTextColor=defaultColor;
                    defaultLineColor=styleHolder.fillColor;
                }
            }

        }
    }

    protected boolean startNoop(String ns,String localName,Attributes atts){
        return true;
    }

    /**
     * Opens a chart-type group in the plot area. Each type raises seriesIndex, sets its type code
     * through dv only for the first group (later groups pass 7), passes the index to EQ and the
     * group's own code to fy, and resets axIdIndex. Codes: line and scatter 0; pie, ofPie and
     * surface 3; bar 4; area 5; bubble, doughnut, radar and stock 6. hx gets true for the 3D types
     * except surface3DChart, and for bubble, doughnut and radar.
     */
    protected boolean startChartType(String ns,String localName,Attributes atts){
        if(localName.compareTo("area3DChart")==0){
            seriesIndex++;
            state=STATE_CHART_TYPE;
            if(seriesIndex==0){
                chartBuilder.dv((short) 5);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,5);
            axIdIndex=0;
        }
        else if(localName.compareTo("areaChart")==0){
            seriesIndex++;
            state=STATE_CHART_TYPE;
            if(seriesIndex==0){
                chartBuilder.dv((short) 5);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,5);
            axIdIndex=0;
        }
        else if(localName.compareTo("bar3DChart")==0){
            seriesIndex++;
            state=STATE_CHART_TYPE;
            if(seriesIndex==0){
                chartBuilder.dv((short) 4);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,4);
            axIdIndex=0;
        }
        else if(localName.compareTo("barChart")==0){
            seriesIndex++;
            state=STATE_CHART_TYPE;
            if(seriesIndex==0){
                chartBuilder.dv((short) 4);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,4);
            axIdIndex=0;
        }
        else if(localName.compareTo("bubbleChart")==0){
            seriesIndex++;
            // Bubble, like scatter, uses the group state whose series are read by
            // startSeriesOrAxId and end in STATE_XY_SERIES.
            state=STATE_CHART_TYPE_GROUP;
            if(seriesIndex==0){
                chartBuilder.dv((short) 6);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,6);
            axIdIndex=0;
        }
        else if(localName.compareTo("doughnutChart")==0){
            seriesIndex++;
            state=STATE_CHART_TYPE;
            if(seriesIndex==0){
                chartBuilder.dv((short) 6);
                // Doughnut also passes true to hu and hv on its first group, and calls e with two
                // trues for every doughnut group.
                chartBuilder.hu(true);
                chartBuilder.hv(true);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,6);
            chartBuilder.e(seriesIndex,true,true);
            axIdIndex=0;
        }
        else if(localName.compareTo("line3DChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 0);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,0);
            axIdIndex=0;
        }
        else if(localName.compareTo("lineChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 0);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,0);
            axIdIndex=0;
        }
        else if(localName.compareTo("ofPieChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 3);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,3);
            axIdIndex=0;
        }
        else if(localName.compareTo("pie3DChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 3);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,3);
            axIdIndex=0;
        }
        else if(localName.compareTo("pieChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 3);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,3);
            axIdIndex=0;
        }
        else if(localName.compareTo("radarChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 6);
                chartBuilder.hx(true);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,6);
            axIdIndex=0;
        }
        else if(localName.compareTo("scatterChart")==0){
            state=STATE_CHART_TYPE_GROUP;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 0);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,0);
            axIdIndex=0;
        }
        else if(localName.compareTo("stockChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 6);
                // Stock calls hu(true) on its first group but not hv.
                chartBuilder.hu(true);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,6);
            axIdIndex=0;
        }
        else if(localName.compareTo("surface3DChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 3);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,3);
            axIdIndex=0;
        }
        else if(localName.compareTo("surfaceChart")==0){
            state=STATE_CHART_TYPE;
            seriesIndex++;
            if(seriesIndex==0){
                chartBuilder.dv((short) 3);
                chartBuilder.hx(false);
            }
            else
                chartBuilder.dv((short) 7);
            chartBuilder.EQ(seriesIndex);
            chartBuilder.fy(seriesIndex,3);
            axIdIndex=0;
        }
        else if(localName.compareTo("catAx")==0){
            state=STATE_CAT_AX;
        }
        else if(localName.compareTo("valAx")==0){
            state=STATE_VAL_AX;
        }
        else if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            state=STATE_SHAPE_PROPS;
        }

        return true;
    }

    /**
     * Turns the lumMod val, in thousandths of a percent, into a factor. For val 75000: 75000/1000
     * - 100 = -25, divided by 100 gives -0.25, and ColorEx.applyLuminance applies that to
     * currentColor. val 100000 gives 0.
     */
    protected void readLumMod(Attributes atts){
        int attIndex=atts.getIndex("val");
        if(-1!=attIndex){
            String val=atts.getValue(attIndex);
            if(val!=null){
                int percent=Integer.valueOf(val);
                double factor=(double) percent/1000.0-100.0;
                factor=factor/100.0;
                currentColor=ColorEx.applyLuminance(factor,currentColor);
            }
        }
    }

    /**
     * lumOff uses 100 - val/1000 instead. val 40000 gives 100 - 40 = 60, then 0.6; val 0 gives
     * 1.0. Modifiers act in document order, each on the color the previous one left.
     */
    protected void readLumOff(Attributes atts){
        int attIndex=atts.getIndex("val");
        if(-1!=attIndex){
            String val=atts.getValue(attIndex);
            if(val!=null){
                int percent=Integer.valueOf(val);
                double factor=100.0-(double) percent/1000.0;
                factor=factor/100.0;
                currentColor=ColorEx.applyLuminance(factor,currentColor);
            }
        }
    }

    /**
     * Children of an ordinary chart-type group. ser calls biX, passes seriesIndex and bjm() minus
     * one to fB, and then gives the series its palette colors through applyChartStyle. marker
     * calls hw(true). grouping, barDir and axId are read as group settings, and grouping and
     * barDir are matched in any namespace.
     */
    protected boolean startSeries(String ns,String localName,Attributes atts){
        if(localName.compareTo("ser")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_SERIES;
            chartBuilder.biX();
            chartBuilder.fB(seriesIndex,chartBuilder.bjm()-1);
            applyChartStyle();
        }
        else if(localName.compareTo("marker")==0&&isNamespace(ns,kNamespaceChart)){
            chartBuilder.hw(true);
        }
        else if(localName.compareTo("grouping")==0){
            readGrouping(atts);
        }
        else if(localName.compareTo("barDir")==0){
            readBarDir(atts);
        }
        else if(localName.compareTo("axId")==0&&isNamespace(ns,kNamespaceChart)){
            readAxisId(atts);
        }
        return true;
    }

    /**
     * Parses val as hex and forces FF into the top byte, so val 1F2E3D becomes 0xFF1F2E3D. Non-hex
     * text, or a value too large for a signed int, such as eight digits starting above 7, throws
     * NumberFormatException.
     */
    protected void readSrgbColor(Attributes atts){
        int colIndex=atts.getIndex("val");
        if(-1!=colIndex){
            String val=atts.getValue(colIndex);
            if(val!=null){
                int color=Integer.valueOf(val,16);
                currentColor=color|0xFF000000;
            }
        }
    }

    /**
     * val and cat clear inXyValues, so their end handlers wait for val or cat and return to
     * STATE_SERIES. spPr saves STATE_SERIES, so applyColor treats its colors as series colors.
     */
    protected boolean startSeriesChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("val")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_SERIES_VALUES;
            inXyValues=false;
        }
        else if(localName.compareTo("cat")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_CATEGORIES;
            inXyValues=false;
        }
        else if(localName.compareTo("spPr")==0&&isNamespace(ns,kNamespaceChart)){
            prevSpPrState=state;
            state=STATE_SHAPE_PROPS;
        }
        else if(localName.compareTo("tx")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_TX_REF_SERIES;
        }
        return true;
    }

    /**
     * Starts from FFFFFFFF, so a schemeClr without val yields that color. Otherwise the named
     * color comes from themeColors.getColorByName, with FF forced into the top byte.
     */
    protected void readSchemeColor(Attributes atts){
        int colIndex=atts.getIndex("val");
        currentColor=0xFFFFFFFF;
        if(-1!=colIndex){
            String val=atts.getValue(colIndex);
            if(val!=null){
                currentColor=themeColors.getColorByName(val);
                currentColor=currentColor|0xFF000000;
            }

        }
    }

    /**
     * The series name comes either by reference, through strRef and its cached points, or as a
     * literal v directly inside tx.
     */
    protected boolean startStrRefSeries(String ns,String localName,Attributes atts){
        if(localName.compareTo("strRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_REF;
        }
        else if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=true;
        }
        return true;
    }

    protected void readPointIndex(Attributes atts){
        int pIndex=atts.getIndex("idx");
        pointIndex=0;
        if(-1!=pIndex){
            String iStr=atts.getValue(pIndex);
            if(iStr!=null){
                // A non-integer idx makes Integer.valueOf throw NumberFormatException.
                pointIndex=Integer.valueOf(iStr);
            }
        }
    }

    /**
     * Within the series name's strRef only strCache is followed; readingText is not raised for its
     * f.
     */
    protected boolean startStrCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("strCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_CACHE;
        }
        return true;
    }

    protected void readUserShapesId(Attributes atts){
        // The attribute is looked up by namespace URI and local name, so its prefix in the
        // document does not matter.
        int idIndex=atts.getIndex(kNamespaceRelationship,"id");
        if(-1!=idIndex){
            String userId=atts.getValue(idIndex);
            if(userId!=null){
                userShapesId=userId;
            }
        }
    }

    protected boolean startStrPoint(String ns,String localName,Attributes atts){
        if(localName.compareTo("pt")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_CACHE_POINT;
        }
        return true;
    }

    protected boolean startStrCacheValue(String ns,String localName,Attributes atts){
        if(localName.compareTo("v")==0&&isNamespace(ns,kNamespaceChart)){
            this.readingText=true;
        }
        return true;
    }

    /**
     * Inside any spPr only ln and solidFill are followed, in any namespace. Other fills and
     * effects are passed over and change no colors.
     */
    protected boolean startLineProps(String ns,String localName,Attributes atts){
        if(localName.compareTo("ln")==0){
            state=STATE_LINE_PROPS;
        }
        else if(localName.compareTo("solidFill")==0){
            state=STATE_SOLID_FILL;
        }
        return true;
    }

    /**
     * Only a solidFill inside ln leads to line colors; other line fills are skipped.
     */
    protected boolean startLineSolidFill(String ns,String localName,Attributes atts){
        if(localName.compareTo("solidFill")==0){
            state=STATE_LINE_SOLID_FILL;
        }
        return true;
    }

    /**
     * Serves both fill states. prevColorState remembers which fill was open so the color close
     * handlers can restore it before applyColor.
     */
    protected boolean startSeriesColor(String ns,String localName,Attributes atts){
        if(localName.compareTo("srgbClr")==0){
            prevColorState=state;
            state=STATE_SRGB_CLR;

            readSrgbColor(atts);
        }
        else if(localName.compareTo("schemeClr")==0){
            prevColorState=state;
            state=STATE_SCHEME_CLR;

            readSchemeColor(atts);
        }
        return true;
    }

    /**
     * Only lumMod and lumOff are applied; any other modifier, such as tint or alpha, leaves
     * currentColor as it is.
     */
    protected boolean startColorMod(String ns,String localName,Attributes atts){
        if(localName.compareTo("lumMod")==0){
            readLumMod(atts);
        }
        else if(localName.compareTo("lumOff")==0){
            readLumOff(atts);
        }
        return true;
    }

    /**
     * The same two modifiers for scheme colors, applied to the theme color read when schemeClr
     * opened.
     */
    protected boolean startSchemeColorMod(String ns,String localName,Attributes atts){
        if(localName.compareTo("lumMod")==0){
            readLumMod(atts);
        }
        else if(localName.compareTo("lumOff")==0){
            readLumOff(atts);
        }
        return true;
    }

    /**
     * Category data comes either as a numeric reference or as a string reference. Each has its own
     * state, and both send their f text to setCategoriesRef.
     */
    protected boolean startRefChild(String ns,String localName,Attributes atts){
        if(localName.compareTo("numRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_REF;
        }
        else if(localName.compareTo("strRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_REF_CATEGORIES;
        }
        return true;
    }

    /**
     * Inside a numeric category reference, f is captured, and numCache is entered only so that it
     * can be skipped until it closes.
     */
    protected boolean startSeriesNumCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=true;
        }
        else if(localName.compareTo("numCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_CACHE_CATEGORIES;
        }
        return true;
    }

    /**
     * Cached category numbers are ignored; only the formula in f feeds the categories.
     */
    protected boolean startNoopValues(String ns,String localName,Attributes atts){
        return true;
    }

    protected boolean startStrRefCache(String ns,String localName,Attributes atts){
        if(localName.compareTo("f")==0&&isNamespace(ns,kNamespaceChart)){
            readingText=true;
        }
        else if(localName.compareTo("strCache")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_STR_CACHE_CATEGORIES;
        }
        return true;
    }

    /**
     * Cached category strings are ignored in the same way as cached category numbers.
     */
    protected boolean startNoopStrCache(String ns,String localName,Attributes atts){
        return true;
    }

    /**
     * Series values come either from a numRef, whose formula and cached points are both read, or
     * from a numLit holding literal points.
     */
    protected boolean startValuesRef(String ns,String localName,Attributes atts){
        if(localName.compareTo("numRef")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_REF_VALUES;
        }
        else if(localName.compareTo("numLit")==0&&isNamespace(ns,kNamespaceChart)){
            state=STATE_NUM_LIT_VALUES;
        }
        return true;
    }
}
