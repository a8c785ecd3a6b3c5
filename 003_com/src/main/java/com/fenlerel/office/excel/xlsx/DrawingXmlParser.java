/*
 * Reads a spreadsheet drawing part (the wsDr element and its anchors) with SAX and turns its
 * graphic frames, pictures and group shapes into shape objects that are collected in a
 * ShapeSelector and finally handed to the patriarch object. startElement and endElement push and
 * pop tag names and dispatch on the current parse state, which setState and popState keep on a
 * history stack so that closing a nested element returns control to its parent's handler. Anchor
 * elements fill a shared CellAnchor and a pending rectangle, which beginShape turns into cell
 * positions for each top-level shape. beginShape and finishShape keep a stack of open shapes so
 * group children are attached to their group, and a running record index advances as each shape is
 * kept. Picture blips are loaded into the workbook image cache, and chart references are collected
 * as ChartRef entries that callers read afterwards through chartCount, getChartRef and
 * getChartAnchor.
 */
package com.fenlerel.office.excel.xlsx;

import android.graphics.Rect;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.SheetObjectView;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.aj;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Relies on the text, readingText, stream, xmlReader and parseError members of BaseSaxHandler;
 * element names arrive with their prefix because onBeforeParse turns namespace processing off, so
 * every handler compares local names split off by getName.
 */
public class DrawingXmlParser
    extends BaseSaxHandler
{
    // Parser states, pushed and popped as the drawing elements nest
    private static final int RootState = 0;

    private static final int WorksheetDrawingState = 1;

    private static final int AbsoluteAnchorState = 2;

    private static final int OneCellAnchorState = 3;

    private static final int TwoCellAnchorState = 4;

    private static final int FromCellState = 5;

    /**
     * The from element inside a oneCellAnchor, as opposed to FromCellState, which is the from
     * element inside a twoCellAnchor; both write the same anchor fields.
     */
    private static final int FromCellMarker = 6;

    private static final int ToCellState = 7;

    private static final int GraphicFrameState = 8;

    private static final int GraphicState = 9;

    private static final int GraphicDataState = 10;

    private static final int OffsetBoundsState = 11;

    private static final int ShapePropsState = 12;

    /**
     * Group and picture states use negative values; the dispatchers only compare for equality, so
     * the values just have to be distinct.
     */
    private static final int GroupShapeState = -1;

    private static final int GroupShapePropsState = -2;

    private static final int PictureState = -3;

    private static final int BlipFillState = -4;

    private static final int GroupOffsetBoundsState = -5;

    protected String pendingName = null;

    /**
     * Zip entry of the drawing part that canParse opens; stays null when the constructor gets
     * null, and canParse then refuses to parse.
     */
    protected String drawingPath = null;

    /**
     * Supplies the starting record index, the column and row scales, the image cache and the
     * record lists used below, and receives the shape manager in commitDrawing.
     */
    protected aj patriarch = null;

    /**
     * Created when wsDr starts; top-level shapes kept by finishShape are added here, and
     * commitDrawing passes it on only if it has records.
     */
    protected ShapeSelector _shapesManager = null;

    /**
     * Shapes whose elements are still open, outermost first; the element just below the top is the
     * parent used by applyOffsetBounds and finishShape.
     */
    protected ArrayList<DrawingObject> shapeStack = new ArrayList<DrawingObject>();

    /**
     * Runs parallel to shapeStack: entry i holds groupIndex as it was when shape i began, and
     * finishShape passes it to countRecords for that shape.
     */
    protected ArrayList<Integer> savedIndexStack = new ArrayList<Integer>();

    /**
     * Shape being built; loadEmbeddedBlip and registerChart replace it with a specialised copy,
     * and finishShape moves it to the parent or clears it.
     */
    protected DrawingObject currentShape = null;

    /**
     * Cell anchor of the current anchor element, reset at each anchor start and filled by the
     * from/to markers before a shape begins.
     */
    protected CellAnchor anchor = new CellAnchor();

    /**
     * Rectangle from a oneCellAnchor ext or an absoluteAnchor pos/ext, consumed and cleared by the
     * first top-level beginShape that follows.
     */
    protected Rect pendingRect = null;

    /**
     * Reused buffer for the off/ext values of the latest xfrm; parseOffset and parseExtent update
     * it in place.
     */
    protected Rect offsetRect = new Rect();

    /**
     * Reused buffer for a group's chOff/chExt values, applied through setMargins when the group
     * xfrm ends.
     */
    protected Rect childOffsetRect = new Rect();

    /**
     * Resolves the relationship ids found on blip elements to part paths.
     */
    protected RelsPartHandler relations = null;

    private int initialGroupIndex = -1;

    /**
     * Running record index; it is -1 when the patriarch cannot supply one, and then finishShape
     * and commitDrawing do nothing.
     */
    private int groupIndex = -1;

    /**
     * History of entered states; the last entry is the current state and the one before it is
     * restored by popState.
     */
    private ArrayList<Integer> stateHistory = new ArrayList<Integer>();

    private int state = 0;

    /**
     * Stays null until the first chart reference is registered.
     */
    protected ArrayList<ChartRef> chartRefs;

    /**
     * A null patriarch0 or any failure of its call leaves groupIndex at -1, which disables shape
     * collection for this parse.
     */
    public DrawingXmlParser(String drawingPath0, aj patriarch0, RelsPartHandler relations0)
    {
        relations = relations0;
        chartRefs = null;
        drawingPath = null;
        patriarch = patriarch0;
        if (drawingPath0 != null)
        {
            drawingPath = drawingPath0;
        }
        try
        {
            groupIndex = patriarch0.aSH();
        }
        catch (Throwable e)
        {
            groupIndex = -1;
        }
        initialGroupIndex = groupIndex;
    }

    /**
     * Sets the bounds of a nested shape from the latest xfrm offset and extent; top-level shapes
     * are skipped because their position comes from the anchor in beginShape.
     */
    private void applyOffsetBounds()
    {
        DrawingObject parentShape = null;
        if (currentShape != null)
        {
            int ssize = shapeStack.size();
            // The parent is the entry below the top, so currentShape is taken to be the top of
            // shapeStack.
            if (ssize > 1)
            {
                parentShape = shapeStack.get(ssize - 2);
            }
            if (parentShape != null)
            {
                // A shape rotated by 90 degrees gets offsetRect passed through rotateRect90 before
                // the bounds are read from it.
                if (currentShape.isRotated90Degrees()) currentShape.rotateRect90(offsetRect);
                int left = offsetRect.left, top = offsetRect.top, right = offsetRect.right, bottom =
                    offsetRect.bottom;
                currentShape.setBounds(left, top, right, bottom);
            }
        }
    }

    /**
     * Closes the shape on top of the stack: it is popped with its saved index and then attached
     * either to the enclosing shape or, at the top level, to the shape manager. Only CellShape
     * instances are attached; anything else, for example a plain DrawingObject from a frame with
     * no chart, is dropped.
     */
    private void finishShape()
    {
        // With no valid record index nothing is popped or attached.
        if (groupIndex < 0) return;

        DrawingObject parentShape = null;
        int ssize = shapeStack.size(), saveIndex = groupIndex;
        if (ssize > 0)
        {
            // The saved index is the groupIndex value recorded when this shape began, so the
            // record count is checked against the position the shape started at.
            saveIndex = savedIndexStack.get(ssize - 1);
            shapeStack.remove(ssize - 1);
            savedIndexStack.remove(ssize - 1);
            if (--ssize > 0)
            {
                parentShape = shapeStack.get(ssize - 1);
            }
        }
        if (currentShape != null)
        {
            if (parentShape != null)
            {
                if (currentShape instanceof CellShape)
                {
                    // A parent that is still a plain shape is replaced in its stack slot by a
                    // CellShape copy the first time it receives a child, so the group itself
                    // passes the CellShape test when it closes later.
                    if (parentShape.getChildCount() == 0)
                    {
                        CellShape cell = new CellShape();
                        cell.copyFrom(parentShape, false);
                        shapeStack.set(ssize - 1, cell);
                        parentShape = cell;
                    }
                    parentShape.addChild(currentShape);
                    currentShape.setSelected(true);
                    // countRecords reads currentShape, so it must run before currentShape is
                    // switched to the parent below.
                    groupIndex += countRecords(saveIndex);
                }
                // Control returns to the parent even when the child was not kept, so later xfrm
                // and end tags act on the group.
                currentShape = parentShape;
            }
            else if (_shapesManager != null)
            {
                if (currentShape instanceof CellShape)
                {
                    CellShape cell = (CellShape) currentShape;
                    cell.setSwapped(true);
                    _shapesManager.addShape(cell);
                    currentShape.setSelected(true);
                    groupIndex += countRecords(saveIndex);
                }
                // After a top-level shape the current shape is cleared until the next beginShape.
                currentShape = null;
            }
        }
    }

    /**
     * Parses the text collected for the element just closed; null, non-numeric or out-of-range
     * text gives 0.
     */
    private int currentIntText()
    {
        int ivalue = 0;
        if (text != null)
        {
            try
            {
                ivalue = Integer.valueOf(text);
            }
            catch (Throwable e)
            {
                ivalue = 0;
            }
        }
        return ivalue;
    }

    /**
     * Restores the state entered before the current one. With one entry or none in the history,
     * the state falls back to RootState.
     */
    private void popState()
    {
        int ssize = stateHistory.size();
        if (ssize > 1)
        {
            state = stateHistory.get(ssize - 2);
            stateHistory.remove(ssize - 1);
        }
        else
        {
            state = RootState;
        }
    }

    /**
     * Called when wsDr closes; the shape manager reaches the patriarch only when a valid record
     * index exists and the manager holds at least one record.
     */
    private void commitDrawing()
    {
        if (groupIndex >= 0 && _shapesManager != null && patriarch != null)
        {
            if (_shapesManager.countRecords() > 0)
            {
                patriarch.c(_shapesManager);
            }
        }
    }

    /**
     * Returns the index of the cache entry whose name equals name exactly, so pictures with the
     * same file name share one entry; only when none matches is the stream read into a new entry
     * and its index returned.
     */
    private int findOrAddEntry(InputStream stream, ImageCache cache, String name)
    {
        int result = -1;
        int n = cache.getCount();
        for (int ii = 0; ii < n; ++ii)
        {
            ImageCache.ImageEntry entry = cache.getEntry(ii);
            if (entry != null)
            {
                String entryName = entry.getName();
                if (entryName.compareTo(name) == 0)
                {
                    result = ii;
                    break;
                }
            }
        }
        if (result < 0)
        {
            result = cache.addStream(stream, name, null, null);
        }
        return result;
    }

    /**
     * Fills left and top from the x and y attributes, resetting both to 0 first so a missing
     * attribute reads as 0; right and bottom are left untouched. A non-numeric value throws
     * NumberFormatException out of the parse.
     */
    private Rect parseOffset(Attributes atts0, Rect prevRect)
    {
        Rect wrect = null;
        if (prevRect == null) wrect = new Rect(0, 0, 0, 0);
        else
        {
            wrect = prevRect;
            wrect.left = 0;
            wrect.top = 0;
        }
        if (atts0 != null)
        {
            int nn = atts0.getLength();
            for (int ii = 0; ii < nn; ++ii)
            {
                String qName = atts0.getQName(ii);
                String lname = getName(qName);
                if (lname == null) continue;
                if (lname.compareTo("x") == 0)
                {
                    // With prevRect reused, the returned Rect is the same object, so callers
                    // assigning the result back keep their buffer.
                    wrect.left = Integer.valueOf(atts0.getValue(ii));
                }
                else if (lname.compareTo("y") == 0)
                {
                    wrect.top = Integer.valueOf(atts0.getValue(ii));
                }
            }
        }
        return wrect;
    }

    /**
     * Returns the value of the first attribute whose local name equals attrName, ignoring any
     * prefix, or null when none matches.
     */
    private String getAttributeValue(Attributes atts0, String attrName)
    {
        String result = null;
        if (atts0 != null && attrName != null)
        {
            int nn = atts0.getLength();
            for (int ii = 0; ii < nn; ++ii)
            {
                String lname = getName(atts0.getQName(ii));
                if (lname == null) continue;
                if (attrName.compareTo(lname) == 0)
                {
                    result = atts0.getValue(ii);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sets right and bottom from the cx and cy attributes relative to the current left and top, so
     * it must follow parseOffset on the same Rect. Example: off x=100 y=200 then ext cx=50 cy=30
     * gives the Rect (100, 200, 150, 230).
     */
    private Rect parseExtent(Attributes atts0, Rect prevRect)
    {
        Rect wrect = null;
        if (prevRect == null) wrect = new Rect(0, 0, 0, 0);
        else
        {
            wrect = prevRect;
            wrect.right = 0;
            wrect.bottom = 0;
        }
        if (atts0 != null)
        {
            int nn = atts0.getLength();
            for (int ii = 0; ii < nn; ++ii)
            {
                String qName = atts0.getQName(ii);
                String lname = getName(qName);
                if (lname == null) continue;
                if (lname.compareTo("cx") == 0)
                {
                    wrect.right = wrect.left + Integer.valueOf(atts0.getValue(ii));
                }
                else if (lname.compareTo("cy") == 0)
                {
                    wrect.bottom = wrect.top + Integer.valueOf(atts0.getValue(ii));
                }
            }
        }
        return wrect;
    }

    /**
     * Multiplies by a fixed factor; for 10 it returns about 61.023.
     */
    public static float scaleUnits(int value)
    {
        return (float) value * 6.1023f;
    }

    /**
     * Converts points to EMU at 12700 per point, rounded; 61.023 points gives roughly 774992.
     */
    public static int pointsToEmu(float value)
    {
        value *= 12700f;
        return Math.round(value);
    }

    /**
     * Returns how many records the patriarch produces for the current shape, counted only if
     * patriarch.b accepts them at index sind, and 0 otherwise. Pictures use the ImageCell record
     * list, groups with children use patriarch.q, and a leaf that is not an ImageCell counts 0.
     */
    private int countRecords(int sind)
    {
        int result = 0;

        if (sind < 0) return result;

        if (currentShape instanceof ImageCell)
        {
            ImageCell icell = (ImageCell) currentShape;
            ArrayList<Record> records = patriarch.b(icell);
            if (records != null)
            {
                result = records.size();
                // An empty list or a refusal from patriarch.b both yield 0, so groupIndex does not
                // move.
                if (result <= 0 || !patriarch.b(records, sind))
                {
                    result = 0;
                }
            }
        }
        else if (currentShape.getChildCount() > 0)
        {
            ArrayList<Record> records = patriarch.q(currentShape);
            if (records != null)
            {
                int size2 = records.size();
                if (size2 > 0)
                {
                    if (patriarch.b(records, sind))
                    {
                        result = size2;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the rot attribute, given in 60000ths of a degree, and stores whole degrees on the
     * current shape; a malformed value is printed and ignored.
     */
    private void parseRotation(Attributes atts0)
    {
        if (atts0 == null || currentShape == null) return;

        String keyValue = getAttributeValue(atts0, "rot");
        if (keyValue != null)
        {
            try
            {
                int ivalue = Integer.valueOf(keyValue);
                // Adding half a degree before dividing rounds to the nearest degree for positive
                // values: 5400000 gives 90 and 2730000 gives 46. For negatives Java division
                // truncates toward zero, so -45000 gives 0.
                ivalue = (ivalue + 30000) / 60000;
                currentShape.setRotation(ivalue);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    private void registerChart(Attributes atts0)
    {
        if (atts0 == null) return;

        String idName = null;
        int nn = atts0.getLength();
        for (int ii = 0; ii < nn; ++ii)
        {
            String qName = atts0.getQName(ii);
            if (qName == null) continue;

            // Strips a prefix only when the colon is neither the first nor the last character, so
            // "r:id" is matched as "id".
            int jj = qName.lastIndexOf(':');
            if (jj > 0 && jj < qName.length() - 1)
            {
                qName = qName.substring(jj + 1);
            }
            if (qName.compareTo("id") == 0)
            {
                idName = atts0.getValue(ii);
                break;
            }
        }
        if (idName != null && currentShape != null)
        {
            // The shape on top of the stack is replaced by a chart view copy (a CellShape) so that
            // finishShape keeps it, and the ChartRef holds that same object, which is given the
            // chart once the chart part is read. Without an id or a current shape nothing is
            // registered.
            CellShape cell = new SheetObjectView(null);
            cell.copyFrom(currentShape, false);
            currentShape = cell;
            int ssize = shapeStack.size();
            if (ssize > 0)
            {
                shapeStack.remove(ssize - 1);
                shapeStack.add(currentShape);
            }
            ChartRef iref = new ChartRef(idName, cell);
            if (chartRefs == null)
            {
                chartRefs = new ArrayList<ChartRef>();
            }
            chartRefs.add(iref);
        }
    }

    /**
     * Loads the picture named by the embed relationship into the workbook image cache and replaces
     * the current shape, both in currentShape and on top of the stack, by an ImageCell built from
     * the cache entry. Any missing id, target or '/' in the target path leaves the shape
     * unchanged.
     */
    private void loadEmbeddedBlip(Attributes atts0)
    {
        if (atts0 == null) return;

        String embeddedId = getAttributeValue(atts0, "embed");
        if (embeddedId == null) return;

        String embeddedPath = relations.findTarget(embeddedId);
        if (embeddedPath == null) return;

        int firstSlash = embeddedPath.lastIndexOf('/');
        if (firstSlash == -1) return;

        // The cache entry name is the text after the last '/', for example "image1.png" from
        // "../media/image1.png".
        String tname = embeddedPath.substring(firstSlash + 1);
        ImageCache imageCache = null;
        InputStream stream = null;
        int reference = -1;
        try
        {
            stream = openEmbeddedStream(embeddedId, embeddedPath);
            if (stream != null)
            {
                imageCache = patriarch.getWorkbook().bmE();
                reference = findOrAddEntry(stream, imageCache, tname);
                if (reference > -1)
                {
                    ImageCache.ImageEntry imageEntry = imageCache.getEntry(reference);
                    if (imageEntry != null)
                    {
                        ImageCell icell = new ImageCell(imageEntry);
                        icell.copyFrom(currentShape, false);
                        currentShape = icell;
                        // The entry is retained once for the ImageCell that now refers to it.
                        imageCache.retain(reference);
                        int ssize = shapeStack.size();
                        if (ssize > 0)
                        {
                            shapeStack.set(ssize - 1, currentShape);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // On failure a reference that was already obtained is released again.
            if (reference != -1)
            {
                imageCache.release(reference);
            }
        }
        finally
        {
            try
            {
                // The stream is closed in every case, including when an existing cache entry was
                // found and the stream was never read.
                if (stream != null) stream.close();
            }
            catch (Throwable e)
            {

            }
        }
    }

    /**
     * Enters newState and records it so a matching popState can come back to the previous one.
     */
    private void setState(int newState)
    {
        state = newState;
        stateHistory.add(state);
    }

    /**
     * With namespace processing off and prefixes on, startElement and endElement receive names
     * like "xdr:pic" in qName, which getName and getPrefix split by hand. A reader that rejects
     * either feature only prints the error and parsing goes on.
     */
    @Override
    protected void onBeforeParse()
    {
        try
        {
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
            xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        }
        catch (SAXNotRecognizedException e)
        {
            e.printStackTrace();
        }
        catch (SAXNotSupportedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parsing proceeds only if both the stream and the drawing path are set and the drawing entry
     * opens.
     */
    @Override
    protected boolean canParse()
    {
        boolean result = (stream == null || drawingPath == null) ? false : stream
            .openEntry(drawingPath);
        return result;
    }

    public int chartCount()
    {
        return chartRefs == null ? 0 : chartRefs.size();
    }

    /**
     * Opens a new shape and pushes it with the current record index. Only a top-level shape takes
     * its cell position from the anchor, turning an EMU rectangle into cell indexes and in-cell
     * offsets with colScale and rowScale; a zero scale would throw ArithmeticException.
     */
    protected void beginShape()
    {
        currentShape = new DrawingObject();
        if (shapeStack.size() <= 0)
        {
            if (pendingRect != null)
            {
                int colScale = pointsToEmu(scaleUnits(patriarch.aSu()));
                int rowScale = pointsToEmu(patriarch.blS());
                // A rectangle with zero left and top comes from an extent alone, as in a
                // oneCellAnchor, so the end cell is counted from the from-cell plus its offset.
                // Example: colScale 1000, colFrom 2, colOffFrom 300 and right 2500 give rem 2800,
                // colTo 4 and colOffTo 800.
                if (pendingRect.top == 0 && pendingRect.left == 0)
                {
                    int rem = pendingRect.right + anchor.colOffFrom;
                    anchor.colTo = rem / colScale + anchor.colFrom;
                    anchor.colOffTo = rem % colScale;

                    rem = pendingRect.bottom + anchor.rowOffFrom;
                    anchor.rowTo = rem / rowScale + anchor.rowFrom;
                    anchor.rowOffTo = rem % rowScale;
                }
                else
                {
                    // A positioned rectangle is absolute, so both corners are converted from EMU:
                    // left 2500 with colScale 1000 gives colFrom 2 and colOffFrom 500.
                    currentShape.setAnchorRect(pendingRect);
                    anchor.colFrom = pendingRect.left / colScale;
                    anchor.colOffFrom = pendingRect.left % colScale;
                    anchor.colTo = pendingRect.right / colScale;
                    anchor.colOffTo = pendingRect.right % colScale;

                    anchor.rowFrom = pendingRect.top / rowScale;
                    anchor.rowOffFrom = pendingRect.top % rowScale;
                    anchor.rowTo = pendingRect.bottom / rowScale;
                    anchor.rowOffTo = pendingRect.bottom % rowScale;
                }
                // Cleared so a later top-level shape in the same anchor does not reuse the
                // rectangle.
                pendingRect = null;
            }
            // For a twoCellAnchor no pendingRect is set and the from/to markers parsed earlier are
            // used as they stand.
            currentShape.setTopCell(anchor.rowFrom);
            currentShape.setLeftCell(anchor.colFrom);
            currentShape.setBottomCell(anchor.rowTo);
            currentShape.setRightCell(anchor.colTo);
            currentShape.setScales(anchor.rowOffFrom, anchor.colOffFrom, anchor.rowOffTo,
                anchor.colOffTo);
        }
        shapeStack.add(currentShape);
        savedIndexStack.add(groupIndex);
    }

    /**
     * Routes a closing tag to the handler of the current state; a false result makes endElement
     * record EBadTag, and states without a handler accept any tag.
     */
    @Override
    protected boolean validateEndTag(String nsPrefix, String lname)
    {
        boolean result = true;
        if (state == WorksheetDrawingState)
        {
            result = endWorkSheetDrawing(nsPrefix, lname);
        }
        else if (state == GraphicFrameState)
        {
            result = endGraphicFrame(nsPrefix, lname);
        }
        else if (state == ShapePropsState)
        {
            result = endShapeProps(nsPrefix, lname);
        }
        else if (state == OffsetBoundsState)
        {
            result = endXfrm(nsPrefix, lname);
        }
        else if (state == GraphicDataState)
        {
            result = endGraphicData(nsPrefix, lname);
        }
        else if (state == GraphicState)
        {
            result = endGraphic(nsPrefix, lname);
        }
        else if (state == FromCellState)
        {
            result = endFromCellMarker(nsPrefix, lname);
        }
        else if (state == ToCellState)
        {
            result = endToCellMarker(nsPrefix, lname);
        }
        else if (state == FromCellMarker)
        {
            result = endFromCellAnchor(nsPrefix, lname);
        }
        else if (state == TwoCellAnchorState)
        {
            result = endTwoCellAnchor(nsPrefix, lname);
        }
        else if (state == OneCellAnchorState)
        {
            result = endOneCellAnchor(nsPrefix, lname);
        }
        else if (state == AbsoluteAnchorState)
        {
            result = endAbsoluteAnchor(nsPrefix, lname);
        }
        else if (state == GroupShapeState)
        {
            result = endGroupShape(nsPrefix, lname);
        }
        else if (state == GroupShapePropsState)
        {
            result = endGroupShapeProps(nsPrefix, lname);
        }
        else if (state == GroupOffsetBoundsState)
        {
            result = endGroupXfrm(nsPrefix, lname);
        }
        else if (state == PictureState)
        {
            result = endPicture(nsPrefix, lname);
        }
        else if (state == BlipFillState)
        {
            result = endBlipFill(nsPrefix, lname);
        }
        return result;
    }

    /**
     * Starts an anchor and clears its cell anchor; pendingRect is dropped for every child of wsDr,
     * so a rectangle never carries over to the next anchor.
     */
    protected boolean handleAnchorStart(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("absoluteAnchor") == 0)
        {
            setState(AbsoluteAnchorState);
            anchor.reset();
        }
        else if (lname.compareTo("oneCellAnchor") == 0)
        {
            setState(OneCellAnchorState);
            anchor.reset();
        }
        else if (lname.compareTo("twoCellAnchor") == 0)
        {
            setState(TwoCellAnchorState);
            anchor.reset();
        }
        pendingRect = null;
        return true;
    }

    /**
     * Inside a graphicFrame, graphic leads to the chart data and xfrm reads the frame's rotation
     * before its off/ext children.
     */
    protected boolean handleGraphicChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("graphic") == 0)
        {
            setState(GraphicState);
        }
        else if (lname.compareTo("xfrm") == 0)
        {
            parseRotation(atts);
            setState(OffsetBoundsState);
        }
        return true;
    }

    /**
     * Inside a picture's spPr only xfrm is followed, reading rotation and then off/ext in the
     * offset state.
     */
    protected boolean handleGraphicFrameXfrm(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("xfrm") == 0)
        {
            parseRotation(atts);
            setState(OffsetBoundsState);
        }
        return true;
    }

    /**
     * Updates offsetRect in place; off must come before ext because the extent is added to the
     * offset already stored.
     */
    protected boolean handleXfrmChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("off") == 0)
        {
            offsetRect = parseOffset(atts, offsetRect);
        }
        else if (lname.compareTo("ext") == 0)
        {
            offsetRect = parseExtent(atts, offsetRect);
        }
        return true;
    }

    /**
     * A chart element inside graphicData registers a chart reference for the current shape.
     */
    protected boolean handleChartData(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("chart") == 0)
        {
            registerChart(atts);
        }
        return true;
    }

    protected boolean handleGraphicDataChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("graphicData") == 0)
        {
            setState(GraphicDataState);
        }
        return true;
    }

    /**
     * Starts collecting text for the four marker fields so the matching end handler can parse it;
     * the text buffer is cleared first so earlier content is not mixed in.
     */
    protected boolean handleCellMarker(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("col") == 0 || lname.compareTo("colOff") == 0
            || lname.compareTo("row") == 0 || lname.compareTo("rowOff") == 0)
        {
            clearText();
            readingText = true;
        }
        return true;
    }

    protected boolean handleCellMarkerAlt(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("col") == 0 || lname.compareTo("colOff") == 0
            || lname.compareTo("row") == 0 || lname.compareTo("rowOff") == 0)
        {
            clearText();
            readingText = true;
        }
        return true;
    }

    /**
     * Routes an opening tag to the handler of the current state. In the group xfrm state the
     * handler's result is not used, and wsDr is recognised only in the states that reach the final
     * branch.
     */
    @Override
    protected boolean checkStartTag(String nsPrefix0, String lname, Attributes attributes)
    {
        boolean result = true;
        if (state == ShapePropsState)
        {
            result = handleGraphicFrameXfrm(nsPrefix0, lname, attributes);
        }
        else if (state == OffsetBoundsState)
        {
            result = handleXfrmChildren(nsPrefix0, lname, attributes);
        }
        else if (state == GraphicDataState)
        {
            result = handleChartData(nsPrefix0, lname, attributes);
        }
        else if (state == GraphicState)
        {
            result = handleGraphicDataChildren(nsPrefix0, lname, attributes);
        }
        else if (state == GraphicFrameState)
        {
            result = handleGraphicChildren(nsPrefix0, lname, attributes);
        }
        else if (state == FromCellState)
        {
            result = handleCellMarker(nsPrefix0, lname, attributes);
        }
        else if (state == ToCellState)
        {
            result = handleCellMarkerAlt(nsPrefix0, lname, attributes);
        }
        else if (state == FromCellMarker)
        {
            result = handleMarkerChildren(nsPrefix0, lname, attributes);
        }
        else if (state == TwoCellAnchorState)
        {
            result = handleAnchorChildren(nsPrefix0, lname, attributes);
        }
        else if (state == OneCellAnchorState)
        {
            result = handleOneCellChildren(nsPrefix0, lname, attributes);
        }
        else if (state == AbsoluteAnchorState)
        {
            result = handleAbsoluteChildren(nsPrefix0, lname, attributes);
        }
        else if (state == WorksheetDrawingState)
        {
            result = handleAnchorStart(nsPrefix0, lname, attributes);
        }
        else if (state == GroupShapeState)
        {
            result = handleGroupChildren(nsPrefix0, lname, attributes);
        }
        else if (state == GroupShapePropsState)
        {
            result = handleGroupPropsChildren(nsPrefix0, lname, attributes);
        }
        else
        {
            if (state == GroupOffsetBoundsState)
            {
                handleGroupXfrmChildren(nsPrefix0, lname, attributes);
            }
            if (state == PictureState)
            {
                result = handlePicChildren(nsPrefix0, lname, attributes);
            }
            else if (state == BlipFillState)
            {
                result = handleBlipFillChildren(nsPrefix0, lname, attributes);
            }
            else if (lname.compareTo("wsDr") == 0)
            {
                setState(WorksheetDrawingState);
                _shapesManager = new ShapeSelector();
            }
        }
        return result;
    }

    protected boolean endWorkSheetDrawing(String nsPrefix, String lname)
    {
        if (lname.compareTo("wsDr") == 0)
        {
            // The state is popped before the commit; commitDrawing only reads the collected
            // shapes.
            popState();
            commitDrawing();
        }
        return true;
    }

    /**
     * Closing a frame finishes its shape, which for a chart is the SheetObjectView copy put on the
     * stack by registerChart.
     */
    protected boolean endGraphicFrame(String nsPrefix, String lname)
    {
        if (lname.compareTo("graphicFrame") == 0)
        {
            popState();
            finishShape();
        }
        return true;
    }

    protected boolean endShapeProps(String nsPrefix, String lname)
    {
        if (lname.compareTo("spPr") == 0)
        {
            popState();
        }
        return true;
    }

    protected boolean endXfrm(String nsPrefix, String lname)
    {
        if (lname.compareTo("xfrm") == 0)
        {
            // Bounds are applied while still in the offset state, after both off and ext have been
            // read.
            applyOffsetBounds();
            popState();
        }
        return true;
    }

    protected boolean endGraphicData(String nsPrefix, String lname)
    {
        if (lname.compareTo("graphicData") == 0)
        {
            popState();
        }
        return true;
    }

    protected boolean endGraphic(String nsPrefix, String lname)
    {
        if (lname.compareTo("graphic") == 0)
        {
            popState();
        }
        return true;
    }

    /**
     * Stores each marker value as its element closes, reading the text collected since
     * handleCellMarker; closing from returns to the anchor state.
     */
    protected boolean endFromCellMarker(String nsPrefix, String lname)
    {
        if (lname.compareTo("from") == 0)
        {
            popState();
        }
        else if (lname.compareTo("col") == 0)
        {
            anchor.colFrom = currentIntText();
        }
        else if (lname.compareTo("colOff") == 0)
        {
            anchor.colOffFrom = currentIntText();
        }
        else if (lname.compareTo("row") == 0)
        {
            anchor.rowFrom = currentIntText();
        }
        else if (lname.compareTo("rowOff") == 0)
        {
            anchor.rowOffFrom = currentIntText();
        }
        return true;
    }

    /**
     * Same as the from marker, but fills the end cell of the anchor.
     */
    protected boolean endToCellMarker(String nsPrefix, String lname)
    {
        if (lname.compareTo("to") == 0)
        {
            popState();
        }
        else if (lname.compareTo("col") == 0)
        {
            anchor.colTo = currentIntText();
        }
        else if (lname.compareTo("colOff") == 0)
        {
            anchor.colOffTo = currentIntText();
        }
        else if (lname.compareTo("row") == 0)
        {
            anchor.rowTo = currentIntText();
        }
        else if (lname.compareTo("rowOff") == 0)
        {
            anchor.rowOffTo = currentIntText();
        }
        return true;
    }

    /**
     * From marker of a oneCellAnchor; fills the same from-cell fields as the twoCellAnchor case.
     */
    protected boolean endFromCellAnchor(String nsPrefix, String lname)
    {
        if (lname.compareTo("from") == 0)
        {
            popState();
        }
        else if (lname.compareTo("col") == 0)
        {
            anchor.colFrom = currentIntText();
        }
        else if (lname.compareTo("colOff") == 0)
        {
            anchor.colOffFrom = currentIntText();
        }
        else if (lname.compareTo("row") == 0)
        {
            anchor.rowFrom = currentIntText();
        }
        else if (lname.compareTo("rowOff") == 0)
        {
            anchor.rowOffFrom = currentIntText();
        }
        return true;
    }

    protected boolean endTwoCellAnchor(String nsPrefix, String lname)
    {
        if (lname.compareTo("twoCellAnchor") == 0)
        {
            popState();
        }
        return true;
    }

    protected boolean endOneCellAnchor(String nsPrefix, String lname)
    {
        if (lname.compareTo("oneCellAnchor") == 0)
        {
            popState();
        }
        return true;
    }

    protected boolean endAbsoluteAnchor(String nsPrefix, String lname)
    {
        if (lname.compareTo("absoluteAnchor") == 0)
        {
            popState();
        }
        return true;
    }

    /**
     * The group is finished before its state is popped, which hands it to its own parent or to the
     * shape manager.
     */
    protected boolean endGroupShape(String nsPrefix, String lname)
    {
        if (lname.compareTo("grpSp") == 0)
        {
            finishShape();
            popState();
        }
        return true;
    }

    protected boolean endGroupShapeProps(String nsPrefix, String lname)
    {
        if (lname.compareTo("grpSpPr") == 0)
        {
            popState();
        }
        return true;
    }

    /**
     * Stores the group's child offset and extent through setMargins and then applies its own
     * off/ext bounds; currentShape is the group opened by beginShape.
     */
    protected boolean endGroupXfrm(String nsPrefix, String lname)
    {
        if (lname.compareTo("xfrm") == 0)
        {
            int left = childOffsetRect.left, top = childOffsetRect.top, right =
                childOffsetRect.right, bottom = childOffsetRect.bottom;

            currentShape.setMargins(left, top, right, bottom);
            applyOffsetBounds();
            popState();
        }
        return true;
    }

    /**
     * A picture is finished when pic closes, after any blipFill has replaced it with an ImageCell.
     */
    protected boolean endPicture(String nsPrefix, String lname)
    {
        if (lname.compareTo("pic") == 0)
        {
            finishShape();
            popState();
        }
        return true;
    }

    protected boolean endBlipFill(String nsPrefix, String lname)
    {
        if (lname.compareTo("blipFill") == 0)
        {
            popState();
        }
        return true;
    }

    /**
     * Opens a second reader on the same zip file as the drawing and positions it at embeddedPath;
     * the reader itself is returned as the stream and the caller closes it. Null is returned when
     * either argument is null, no stream is set or the entry cannot be opened.
     */
    protected InputStream openEmbeddedStream(String embeddedId, String embeddedPath)
    {
        InputStream result = null;
        if (embeddedId != null && embeddedPath != null)
        {
            ZipStreamReader zipReader = null;
            try
            {
                if (stream != null)
                {
                    zipReader = new ZipStreamReader();
                    zipReader.open(stream.zipPath);
                    if (zipReader.openEntry(embeddedPath))
                    {
                        result = zipReader;
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            // A reader that did not open the entry is closed here, since no caller receives it.
            if (result == null && zipReader != null)
            {
                try
                {
                    zipReader.zipFile.close();
                }
                catch (Throwable e)
                {

                }
            }
        }
        return result;
    }

    /**
     * Starts text collection for the marker fields inside a oneCellAnchor's from element.
     */
    protected boolean handleMarkerChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("col") == 0 || lname.compareTo("colOff") == 0
            || lname.compareTo("row") == 0 || lname.compareTo("rowOff") == 0)
        {
            clearText();
            readingText = true;
        }
        return true;
    }

    /**
     * Inside a twoCellAnchor the from and to markers come before the shape, so the anchor is
     * complete when beginShape reads it.
     */
    protected boolean handleAnchorChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("from") == 0)
        {
            setState(FromCellState);
        }
        else if (lname.compareTo("to") == 0)
        {
            setState(ToCellState);
        }
        else if (lname.compareTo("graphicFrame") == 0)
        {
            setState(GraphicFrameState);
            beginShape();
        }
        else if (lname.compareTo("grpSp") == 0)
        {
            setState(GroupShapeState);
            beginShape();
        }
        else if (lname.compareTo("pic") == 0)
        {
            setState(PictureState);
            beginShape();
        }
        return true;
    }

    /**
     * A oneCellAnchor has only a from marker; its ext goes to pendingRect, from which beginShape
     * derives the end cell.
     */
    protected boolean handleOneCellChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("from") == 0)
        {
            setState(FromCellMarker);
        }
        else if (lname.compareTo("ext") == 0)
        {
            pendingRect = parseExtent(atts, pendingRect);
        }
        else if (lname.compareTo("graphicFrame") == 0)
        {
            setState(GraphicFrameState);
            beginShape();
        }
        else if (lname.compareTo("grpSp") == 0)
        {
            setState(GroupShapeState);
            beginShape();
        }
        else if (lname.compareTo("pic") == 0)
        {
            setState(PictureState);
            beginShape();
        }
        return true;
    }

    /**
     * An absoluteAnchor gives pos and ext in EMU; beginShape converts both corners to cells.
     */
    protected boolean handleAbsoluteChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("pos") == 0)
        {
            pendingRect = parseOffset(atts, pendingRect);
        }
        else if (lname.compareTo("ext") == 0)
        {
            pendingRect = parseExtent(atts, pendingRect);
        }
        else if (lname.compareTo("graphicFrame") == 0)
        {
            setState(GraphicFrameState);
            beginShape();
        }
        else if (lname.compareTo("grpSp") == 0)
        {
            setState(GroupShapeState);
            beginShape();
        }
        else if (lname.compareTo("pic") == 0)
        {
            setState(PictureState);
            beginShape();
        }
        return true;
    }

    /**
     * Nested groups, frames and pictures are opened on top of the group so finishShape attaches
     * them to it.
     */
    protected boolean handleGroupChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("grpSp") == 0)
        {
            setState(GroupShapeState);
            beginShape();
        }
        else if (lname.compareTo("grpSpPr") == 0)
        {
            setState(GroupShapePropsState);
        }
        else if (lname.compareTo("graphicFrame") == 0)
        {
            setState(GraphicFrameState);
            beginShape();
        }
        else if (lname.compareTo("pic") == 0)
        {
            setState(PictureState);
            beginShape();
        }
        return true;
    }

    /**
     * A group's xfrm reads rotation and enters the group offset state, which also reads chOff and
     * chExt.
     */
    protected boolean handleGroupPropsChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("xfrm") == 0)
        {
            parseRotation(atts);
            setState(GroupOffsetBoundsState);
        }
        return true;
    }

    /**
     * off/ext go to offsetRect and chOff/chExt to childOffsetRect; within each pair the offset
     * must come before the extent.
     */
    protected boolean handleGroupXfrmChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("off") == 0)
        {
            offsetRect = parseOffset(atts, offsetRect);
        }
        else if (lname.compareTo("ext") == 0)
        {
            offsetRect = parseExtent(atts, offsetRect);
        }
        else if (lname.compareTo("chOff") == 0)
        {
            childOffsetRect = parseOffset(atts, childOffsetRect);
        }
        else if (lname.compareTo("chExt") == 0)
        {
            childOffsetRect = parseExtent(atts, childOffsetRect);
        }
        return true;
    }

    /**
     * blipFill leads to the picture data and spPr to its xfrm.
     */
    protected boolean handlePicChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("blipFill") == 0)
        {
            setState(BlipFillState);
        }
        else if (lname.compareTo("spPr") == 0)
        {
            setState(ShapePropsState);
        }
        return true;
    }

    /**
     * Each blip loads its embedded picture into the current shape.
     */
    protected boolean handleBlipFillChildren(String nsPrefix, String lname, Attributes atts)
    {
        if (lname.compareTo("blip") == 0)
        {
            loadEmbeddedBlip(atts);
        }
        return true;
    }

    /**
     * A closing tag is handled only if it matches the tag on top of the tag stack; otherwise
     * EBadXml is recorded and the stack is left unchanged.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
    {
        String lname = getName(qName);
        String nsPrefix0 = getPrefix(qName);
        TagName tagName = peekTag();
        if (tagName != null && tagName.matches(lname))
        {
            if (!validateEndTag(nsPrefix0, lname))
            {
                parseError = EParseErr.EBadTag;
            }
            popTag();
        }
        else
        {
            parseError = EParseErr.EBadXml;
        }
    }

    /**
     * Returns the part after the last colon, skipping a colon in the final position: "xdr:pic"
     * gives "pic", "a:b:c" gives "c", and "pic" stays "pic". A null name gives "".
     */
    protected String getName(String qName)
    {
        String result = "";
        if (qName != null)
        {
            int nameStart = -1;
            // Starting one before the end means a trailing colon never counts as a separator.
            for (int ii = qName.length() - 2; ii >= 0; --ii)
            {
                if (qName.charAt(ii) == ':')
                {
                    nameStart = ii;
                    break;
                }
            }
            if (nameStart >= 0)
            {
                qName = qName.substring(nameStart + 1);
            }
            result = qName;
        }
        return result;
    }

    /**
     * Returns the text before the last non-final colon, for example "xdr" from "xdr:pic", or ""
     * when there is none or qName is null.
     */
    protected String getPrefix(String qName)
    {
        String result = "";
        if (qName != null)
        {
            int prefixEnd = -1;
            for (int ii = qName.length() - 2; ii >= 0; --ii)
            {
                if (qName.charAt(ii) == ':')
                {
                    prefixEnd = ii;
                    break;
                }
            }
            result = prefixEnd < 0 ? "" : qName.substring(0, prefixEnd);
        }
        return result;
    }

    /**
     * Returns null for an index outside the registered charts or when none exist.
     */
    public ChartRef getChartRef(int index)
    {
        ChartRef result = null;
        if (index >= 0 && chartRefs != null && index < chartRefs.size())
        {
            result = chartRefs.get(index);
        }
        return result;
    }

    /**
     * Builds a fresh CellAnchor from the cell fields of the chart's shape as they are at call
     * time, so it reflects the position set in beginShape; out-of-range indexes give null.
     */
    public CellAnchor getChartAnchor(int index)
    {
        CellAnchor result = null;
        if (index >= 0 && chartRefs != null && index < chartRefs.size())
        {
            ChartRef chartRef = chartRefs.get(index);
            CellShape cell = chartRef.shape;
            result = new CellAnchor(cell);
        }
        return result;
    }

    /**
     * The tag is pushed before dispatch so endElement can match it even when the start handler
     * ignores the element.
     */
    @Override
    public void startElement(String uri, String localName, String qNameT, Attributes atts)
    {
        String qName = qNameT;
        String lname = getName(qName);
        String nsPrefix0 = getPrefix(qName);
        pushTag(lname);
        if (checkStartTag(nsPrefix0, lname, atts) == false)
        {
            parseError = EParseErr.EBadTag;
        }
    }

    /**
     * Cell anchor of a shape: start and end cell indexes with the offset inside each cell, in the
     * same units as the scales in beginShape.
     */
    protected static class CellAnchor
    {
        protected int colFrom = 0;

        protected int colOffFrom = 0;

        protected int rowFrom = 0;

        protected int rowOffFrom = 0;

        protected int colTo = 0;

        protected int colOffTo = 0;

        protected int rowTo = 0;

        protected int rowOffTo = 0;

        protected CellAnchor()
        {

        }

        /**
         * Copies the cell positions and in-cell offsets of an existing shape.
         */
        protected CellAnchor(CellShape cell)
        {
            colFrom = cell.getLeftCell();
            colOffFrom = cell.getLeftScale();
            rowFrom = cell.getTopCell();
            rowOffFrom = cell.getTopScale();
            colTo = cell.getRightCell();
            colOffTo = cell.getRightScale();
            rowTo = cell.getBottomCell();
            rowOffTo = cell.getBottomScale();
        }

        protected void reset()
        {
            colFrom = 0;
            colOffFrom = 0;
            rowFrom = 0;
            rowOffFrom = 0;
            colTo = 0;
            colOffTo = 0;
            rowTo = 0;
            rowOffTo = 0;
        }
    }

    /**
     * Pairs a chart relationship id with the shape that registerChart put in the shape tree for
     * it.
     */
    protected static class ChartRef
    {
        protected String chartId;

        protected CellShape shape;

        protected ChartRef(String chartId0, CellShape shape0)
        {
            chartId = chartId0;
            shape = shape0;
        }
    }
}
