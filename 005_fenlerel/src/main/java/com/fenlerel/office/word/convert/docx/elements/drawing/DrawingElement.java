/*
 * Converts a drawing element into a Drawing graphic for the run listener. On start it resets
 * per-drawing state and begins recording the element into the DocxContext. The anchor or inline
 * child goes to a parser that reports back through onAnchor or onInline, which copy the layout
 * values into fields. On end it stops recording, builds a property map from those fields and the
 * recorded range, adds the Drawing to the listener, and passes the drawing id to the context. A
 * child that is neither anchor nor inline throws OOXMLException.
 */
package com.fenlerel.office.word.convert.docx.elements.drawing;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.IntPair;
import com.fenlerel.office.OOXML.geometry.anchor.AnchorParser;
import com.fenlerel.office.OOXML.geometry.anchor.ShapeAnchor;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.elements.RunListener;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class DrawingElement extends MappedElementHandler
        implements AnchorParser.AnchorListener, ShapeAnchor.ShapeListener {
    /**
     * Both references are weak, so the run listener and the context must stay reachable elsewhere
     * for the whole parse, or get() returns null.
     */
    protected WeakReference<RunListener> docHandler;
    protected WeakReference<DocxContext> contextRef;

    /**
     * Both parsers are created once in the constructor and reused for every drawing this handler
     * sees.
     */
    protected AnchorParser anchorParser;
    protected ShapeAnchor inlineParser;

    /**
     * Holds path, rotation and crop data from the last onAnchor or onInline call. It is reset to
     * null in startElement, so it stays null when neither callback runs for the current drawing.
     */
    protected IntPair drawingInfo;

    /* Anchor data */
    protected int distanceTop;
    /**
     * startElement resets only drawingInfo, the size and the chart file names. These anchor fields
     * keep their previous values until onAnchor or onInline overwrites them.
     */
    protected int distanceBottom;
    protected boolean layoutInCell;
    protected int hAlign, hPosition;
    protected int vOffset, hOffset;
    protected int vPosition;
    protected int distanceLeft;
    protected int distanceRight;
    protected int drawingId;
    protected int _wrapType;
    protected int _wrapSide;
    protected int _zIndex;
    protected boolean _behindDoc;
    /**
     * -1, set in startElement, marks a size that no callback reported for the current drawing.
     */
    protected int _width;
    protected int _height;
    protected int pctWidth;
    protected String _chartXMLFile;
    protected String _chartXLSXFile;

    public DrawingElement(RunListener docHandler, DocxContext context) {
        super("drawing");

        this.docHandler = new WeakReference<RunListener>(docHandler);
        this.contextRef = new WeakReference<DocxContext>(context);

        anchorParser = new AnchorParser(context, this);
        inlineParser = new ShapeAnchor(context, this);
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        // DocxContext serves as the recorder that receives this element while it is being parsed.
        BaseOoxmlHandler.Recorder recorder = contextRef.get();

        drawingInfo = null;
        // These fields are cleared before recording starts, so values from an earlier drawing
        // cannot leak into this one.
        _width = _height = -1;

        _chartXMLFile = null;
        _chartXLSXFile = null;

        try {
            context.startRecording(recorder);
        } catch (IOException e) {
            // The IOException is wrapped because startElement declares no checked exceptions.
            throw new OOXMLException(e);
        }
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);

        // Recording stops before positions are read, so the current position marks the end of the
        // recorded element.
        context.stopRecording();

        try {
            DocxContext docCtx = contextRef.get();
            // The property covers the recorded range. With a recording start of 1200 and a current
            // position of 1850, it spans 650 positions starting at 1200.
            int pos1 = docCtx.getCurrentPosition(),
                    pos0 = (int) docCtx.getRecordingStart();

            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(DataTypes.DRAWING, pos0, (pos1 - pos0));
            Drawing drawing = new Drawing();
            HashMapElementProperties drawingProps = new HashMapElementProperties();

            // Every layout field is written, even when zero, so these keys are always present. A
            // size that no callback reported goes in as -1.
            drawingProps.putProperty(DrawingProperties.WIDTH, IntProperty.create(_width));
            drawingProps.putProperty(DrawingProperties.HEIGHT, IntProperty.create(_height));

            drawingProps.putProperty(DrawingProperties.WRAP_TYPE, IntProperty.create(_wrapType));
            drawingProps.putProperty(DrawingProperties.WRAP_SIDE, IntProperty.create(_wrapSide));
            drawingProps.putProperty(DrawingProperties.Z_INDEX, IntProperty.create(_zIndex));
            drawingProps.putProperty(DrawingProperties.BEHIND_DOC, BooleanProperty.valueOf(_behindDoc));

            drawingProps.putProperty(DrawingProperties.DISTANCE_TOP, IntProperty.create(distanceTop));
            drawingProps.putProperty(DrawingProperties.DISTANCE_BOTTOM, IntProperty.create(distanceBottom));
            drawingProps.putProperty(DrawingProperties.DISTANCE_LEFT, IntProperty.create(distanceLeft));
            drawingProps.putProperty(DrawingProperties.DISTANCE_RIGHT, IntProperty.create(distanceRight));

            drawingProps.putProperty(DrawingProperties.HORIZONTAL_OFFSET, IntProperty.create(hOffset));
            drawingProps.putProperty(DrawingProperties.VERTICAL_OFFSET, IntProperty.create(vOffset));

            drawingProps.putProperty(DrawingProperties.HORIZONTAL_ALIGN, IntProperty.create(hAlign));
            drawingProps.putProperty(DrawingProperties.HORIZONTAL_POSITION, IntProperty.create(hPosition));
            drawingProps.putProperty(DrawingProperties.VERTICAL_POSITION, IntProperty.create(vPosition));
            drawingProps.putProperty(DrawingProperties.PERCENT_WIDTH, IntProperty.create(pctWidth));

            // Chart file names are stored only when the anchor or inline data supplied them.
            if (null != _chartXMLFile) {
                drawingProps.putProperty(DrawingProperties.CHART_XML_FILE, new StringProperty(_chartXMLFile));
            }
            if (null != _chartXLSXFile) {
                drawingProps.putProperty(DrawingProperties.CHART_XLSX_FILE, new StringProperty(_chartXLSXFile));
            }

            // The recorded range is stored under key 1, next to the named drawing properties.
            drawingProps.putProperty(1, prop);

            // Without drawingInfo, no path, rotation or crop entries are added.
            if (null != drawingInfo) {
                if (drawingInfo.getPath() != null) {
                    // The context turns the path into an id, and only that id goes into the
                    // properties.
                    int strId = docCtx.registerPath(drawingInfo.getPath());
                    drawingProps.putProperty(DrawingProperties.PATH_ID, IntProperty.create(strId));
                }

                drawingProps.putProperty(DrawingProperties.ROTATION, DoubleProperty.valueOf(drawingInfo.rotation));

                // Each crop side is optional and written only when the parser reported it.
                if (drawingInfo.cropTop != null) {
                    drawingProps.putProperty(DrawingProperties.CROP_TOP, IntProperty.create(drawingInfo.cropTop));
                }
                if (drawingInfo.cropLeft != null) {
                    drawingProps.putProperty(DrawingProperties.CROP_LEFT, IntProperty.create(drawingInfo.cropLeft));
                }
                if (drawingInfo.cropBottom != null) {
                    drawingProps.putProperty(DrawingProperties.CROP_BOTTOM, IntProperty.create(drawingInfo.cropBottom));
                }
                if (drawingInfo.cropRight != null) {
                    drawingProps.putProperty(DrawingProperties.CROP_RIGHT, IntProperty.create(drawingInfo.cropRight));
                }
            }

            drawing.setProperties(drawingProps);
            docHandler.get().addGraphic(drawing);

            // The id from the last callback is handed to the context after the graphic has been
            // added. If no callback ran for this drawing, it is the id left over from the previous
            // drawing.
            docCtx.setDrawingId(drawingId);
        } catch (IOException e) {
            throw new OOXMLException(e);
        }
    }

    public void handleChild(BaseOoxmlHandler context,
                                   String namespace,
                                   Attributes attributes) {
        // Only the child's local name decides which parser runs, whatever prefix the document
        // uses.
        String r_ns = getLocalName(namespace, context.getNamespace(-1001));

        if (r_ns.compareTo("anchor") == 0) {
            startChild(anchorParser, context, namespace, attributes);
        } else if (r_ns.compareTo("inline") == 0) {
            startChild(inlineParser, context, namespace, attributes);
        } else {
            // Any other child aborts the parse instead of being skipped.
            throw new OOXMLException();
        }
    }

    @Override
    public void onAnchor(IntPair ip,
                     boolean layoutInCell,
                     int drawingId,
                     int wrapType,
                     int wrapSide,
                     int distTop,
                     int distBottom,
                     int width,
                     int height,
                     int distLeft,
                     int distRight,
                     int hOffset,
                     int vOffset,
                     int zIndex,
                     boolean behindDoc,
                     int hAlign,
                     int hPosition,
                     int vPosition,
                     int pctWidth,
                     String chartXMLFile,
                     String chartXLSXFile) {
        // Copies every value reported for an anchored drawing into the fields that endElement
        // turns into properties.
        this.drawingInfo = ip;

        this._width = width;
        this._height = height;

        this.layoutInCell = layoutInCell;
        this.drawingId = drawingId;
        this.distanceTop = distTop;
        this.distanceBottom = distBottom;
        this._wrapType = wrapType;
        this._wrapSide = wrapSide;
        this._zIndex = zIndex;
        this._behindDoc = behindDoc;
        this.distanceLeft = distLeft;
        this.distanceRight = distRight;
        this.hOffset = hOffset;
        this.vOffset = vOffset;
        this.hAlign = hAlign;
        this.hPosition = hPosition;
        this.vPosition = vPosition;
        this.pctWidth = pctWidth;
        this._chartXMLFile = chartXMLFile;
        this._chartXLSXFile = chartXLSXFile;
    }

    @Override
    public void onInline(IntPair ip,
                     int width,
                     int height,
                     int drawingId,
                     String chartXMLFile,
                     String chartXLSXFile) {
        // Inline drawings sit in the text flow, so distances, offsets, wrap, layoutInCell and the
        // other anchor-only values are reset to zero or false.
        this.drawingInfo = ip;

        this._width = width;
        this._height = height;

        this.layoutInCell = false;
        this.drawingId = drawingId;
        this.distanceTop = 0;
        this.distanceBottom = 0;
        this._wrapType = 0;
        this._wrapSide = 0;
        this.distanceLeft = 0;
        this.distanceRight = 0;
        this.hOffset = 0;
        this.vOffset = 0;
        this._zIndex = 0;
        this._behindDoc = false;
        this.hAlign = 0;
        this.hPosition = 0;
        this.vPosition = 0;
        this.pctWidth = 0;
        this._chartXMLFile = chartXMLFile;
        this._chartXLSXFile = chartXLSXFile;
    }
}
