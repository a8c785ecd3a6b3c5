/*
 * Converts the graphics of a Word document model into Escher drawing records. The constructor
 * gathers the document's vector graphics and turns plain drawings that wrap or rotate into
 * substitute shapes. It then sorts everything by z-order and reserves two id ranges, one for the
 * main drawing and one above it for the secondary drawing. Callers assign shape ids through
 * assignShapeId and may attach fill ids and text-box links through the other public methods.
 * buildRecordHolder then routes each graphic to its drawing by id and assembles the containers and
 * blip store; graphics that never received an id are left out.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import android.util.Log;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipFactory;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtBStoreContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtChildAnchor;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDgContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDggContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFBSE;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFDG;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFDGG;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFDGGBlock;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFSP;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFSPGR;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtIDCL;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpgrContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSplitMenuColorContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtTertiaryFOPT;
import com.fenlerel.office.word.convert.doc.model.EscherRecordHolder;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownSerializableProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Writes Word document to escher record structure.
 */

public class EscherDocumentWriter {
	
	static boolean verbose = false;
		
	// Shape and drawing ids counters.
	private IntRef drawingIdCounter;
	/**
	 * Starts at 1000, and the next field's initializer pre-increments it, so the main drawing id
	 * is 1001 and the first main shape id from assignShapeId is 1002. This field must stay
	 * declared above mainDrawingId, because field initializers run in declaration order.
	 */
	private IntRef mainIdCounter = new IntRef(1000);
	private int mainDrawingId = ++mainIdCounter._value;
	/**
	 * Set at the end of the constructor to one past the gap reserved after the main ids.
	 * buildRecordHolder treats any shape id above it as belonging to the secondary drawing.
	 */
	private int secondDrawingId;
	/**
	 * buildRecordHolder resets these to 1, which counts the patriarch shape. Each top-level record
	 * raises them by one, and a group also adds its countElements(). The final values feed
	 * OfficeArtFDG, OfficeArtIDCL and OfficeArtFDGG.
	 */
	private IntRef mainShapeCounter;
	private IntRef secondShapeCounter;
	/**
	 * Points at mainShapeCounter or secondShapeCounter, whichever drawing the graphic being
	 * emitted belongs to.
	 */
	private IntRef currentIdCounter;
	// Word document model.
    private DocumentModel _wordDocument;
	// Reads image info of the blips taken from DocumentModel.
    private BitmapLoader imageLoader;
	// This list mirrors main/secondary drawings records in the escher 
	// file and has references to word document model Vector graphics 
	// which are the drawings themselves.
	private ArrayList<VectorGraphic> vectorGraphics;	
	// Temp current container
	private OfficeArtSpgrContainer currentContainer;	
	// The next two maps have Shape ids for all the shapes in main and second
	// escher drawings.
    private HashMap<Element, Integer> mainShapeIds;
	private HashMap<Element, Integer> secondShapeIds;
	// Members used to map shapes for the moment they are being used.
	private HashMap<Element, Integer> currentShapeIds;
	/**
	 * currentShapeIds and currentFillIds are assigned only inside buildRecordHolder's loop.
	 * createShapeRecord and createCachedRecord read them, so those methods are only usable while
	 * that loop runs.
	 */
	private HashMap<Element, Integer> currentFillIds;
	// These two maps have fill ids ((shape index + 1) * 0x10000) for the
	// shapes registered in main/secondary drawing.
	private HashMap<Element, Integer> mainFillIds;
	/**
	 * Filled by registerGroupShape. A shape with an entry here gets option 128, plus its text
	 * insets, when its record is built.
	 */
	private HashMap<Element, Integer> secondFillIds;
	// List of blip records. This list is to keep the correct addressing 
	// of blips in the blips store container. A blip is referenced by its
	// position in this list plus one.
    private ArrayList<OfficeArtFBSE> blipStoreEntries;
	
	/**
	 * Walks the document graphics once and counts the shapes that will get records. That count
	 * sizes the gap between the main and secondary id ranges. For example, with 5 counted shapes,
	 * drawingIdCounter becomes 1001 + 5 + 1000 = 2006 and the secondary drawing id becomes 2007.
	 */
	public EscherDocumentWriter(DocumentModel document, BitmapLoader imageLoader) {
		this._wordDocument = document;
		this.imageLoader = imageLoader;	
		
        mainShapeCounter = new IntRef();
        secondShapeCounter = new IntRef();
		vectorGraphics = new ArrayList<VectorGraphic>();
		mainShapeIds = new HashMap<Element, Integer>();
		secondShapeIds = new HashMap<Element, Integer>();
        mainFillIds = new HashMap<Element, Integer>();
        secondFillIds = new HashMap<Element, Integer>();
        blipStoreEntries = new ArrayList<OfficeArtFBSE>();

		// Fetch all drawings from document and convert them to graphic shapes.
        ArrayList<Pair2<DrawingLayout, DrawingLayout>> drawingToShapeMap = 
        	new ArrayList<Pair2<DrawingLayout,DrawingLayout>>();
        // Count shapes in document
		int shapes = 0;		
		for (DrawingLayout drawingLayout: document.getGraphics()) {
		    if (drawingLayout instanceof VectorGraphic) {
		        VectorGraphic graphic = (VectorGraphic)drawingLayout;
		    	// Only graphics of type 1 are kept, and shapes of type 9 are left out;
		    	// createGroupRecord skips type 9 children the same way. A group counts its
		    	// elements plus one for itself.
		    	if (graphic.getType() == 1 && graphic.getShape().getType() != 9) {
			        vectorGraphics.add(graphic);
			        if (graphic.getShape() instanceof Group) {
		                shapes += ((Group)graphic.getShape()).countElements() + 1;
		            }
			        else if (graphic.getShape() instanceof Shape) {
		                shapes += 1;
		            }	        	
				}
		    }
		    else {
		        // Any layout that is not a VectorGraphic is cast to Drawing.
		        Drawing drawing = (Drawing)drawingLayout;
		        
		        // Prepare shape properties
		        DoubleProperty rotateProp = (DoubleProperty)drawing.getProperty(DrawingProperties.PROPERTY_ID_17);
		        // The condition reduces to: a nonzero wrap type, or wrap type 0 together with a
		        // rotation property whose value is not 0.0. Drawings meeting neither get no
		        // substitute and no record.
		        if ((drawing.getWrapType() == 0 && rotateProp != null && rotateProp.getValue() != 0.0) ||
		                drawing.getWrapType() != 0) {
		            // The substitute copies the drawing's z-order if present. It stores size,
		            // position and rotation in a nested ShapeStyleProperties container under
		            // shadowProps, and disables fill.
		            GraphicsProperties props = new GraphicsProperties();
		            IntProperty zOrderProp = (IntProperty)drawing.getProperty(DrawingProperties.PROPERTY_ID_01);
		            if (zOrderProp != null) {
                        props.setProperty(GraphicsProperties.zOrder, IntProperty.of(zOrderProp.getValue())); 
		            }
		            ShapeStyleProperties shadowProps = new ShapeStyleProperties();		            
		            shadowProps.setProperty(ShapeStyleProperties.WIDTH, IntProperty.of(drawing.getWidth()));
		            shadowProps.setProperty(ShapeStyleProperties.HEIGHT, IntProperty.of(drawing.getHeight()));
		            shadowProps.setProperty(ShapeStyleProperties.ANCHOR_MODE, IntProperty.of(1));
		            shadowProps.setProperty(ShapeStyleProperties.TOP, IntProperty.of(drawing.getTop()));
		            shadowProps.setProperty(ShapeStyleProperties.LEFT, IntProperty.of(drawing.getLeft()));
		            shadowProps.setProperty(ShapeStyleProperties.SHAPE_PROP_B, IntProperty.of(3));
		            shadowProps.setProperty(ShapeStyleProperties.SHAPE_PROP_D, IntProperty.of(3));
		            shadowProps.setProperty(ShapeStyleProperties.SHAPE_PROP_D, IntProperty.of(3));
		            // Rotation is stored as 0.0 when the drawing has none, so the ROTATION entry
		            // is always set on these substitutes.
		            shadowProps.setProperty(ShapeStyleProperties.ROTATION, DoubleProperty.fromDouble(rotateProp != null ? rotateProp.getValue() : 0.0));
		    	    props.setProperty(GraphicsProperties.shadowProps, new ContainerProperty(shadowProps));
		    	    props.setProperty(GraphicsProperties.fillEnabled, BooleanProperty.falseValue);
		    	    // The wrap type travels in the lineJoin property. Wrap 0 gives lineJoin 0 and
		    	    // stroked true, while other wraps store the wrap type itself. applyShapeToSpa
		    	    // copies lineJoin into the SPA flags, and createShapeRecord adds option 959
		    	    // when it equals 3 on a visible shape.
		    	    if (drawing.getWrapType() == 0) {
			    	    props.setProperty(GraphicsProperties.lineJoin, IntProperty.of(0));
			    	    props.setProperty(GraphicsProperties.stroked, BooleanProperty.trueValue);		            	
		    	    }
		    	    else {
                        props.setProperty(GraphicsProperties.lineJoin, IntProperty.of(drawing.getWrapType()));
		    	    }
		            // Shape type 6 becomes Escher shape type 1 in createShapeRecord, which also
		            // skips the geometry-bound options for it.
		            Shape temp = new Shape(6);
		            temp.setProperties(props);
		            VectorGraphic shadow = new VectorGraphic(temp, 1);
                    drawingToShapeMap.add(new Pair2<DrawingLayout, DrawingLayout>(drawing, shadow));
                    vectorGraphics.add(shadow); 
                    shapes++;
		        }
		    }
		}
		// Replace the drawings with the generated shapes.
        for (Pair2<DrawingLayout, DrawingLayout> item: drawingToShapeMap) {
            // Replacement runs after the loop so the document's graphics are not swapped while
            // they are being iterated. The substitutes are already in vectorGraphics.
            _wordDocument.replaceGraphic(item.first, item.second);
        }
	    // Now, sort the shapes by z-order
	    Collections.sort(vectorGraphics, new ZOrderComparator());
        // Ids of the secondary drawing start after all the main drawing ids.
        drawingIdCounter = new IntRef(mainIdCounter._value + shapes + 1000);
        // From here assignShapeId(main=false) hands out ids starting at secondDrawingId + 1, for
        // example 2008.
        secondDrawingId = ++drawingIdCounter._value;
	}
	
    /**
     * Creates escher record (group or simple shape) depending on the type of 
     * given shape.
     */
    private EscherContainerRecord createElementRecord(Element shape, boolean isChild) {
        // Templates never reach this path; buildRecordHolder sends them only through
        // createCachedRecord.
        assert !(shape instanceof ShapeTemplate);
        if (shape instanceof Group) {
            Group group = (Group)shape;
            // Groups recurse back here for each child, so nested groups of any depth are emitted.
            return createGroupRecord(group, isChild);
        }
        return createShapeRecord((Shape)shape, isChild);
    }

    /**
     * Builds a fixed shape container in which only the shape id varies. Its flags 0x0A00 equal
     * 0x0800 | 0x0200, the pair createShapeRecord sets on every shape. The tertiary option id
     * 0x053F is 1343, the same id and value the stroked branch of createShapeRecord writes.
     */
    public static OfficeArtSpContainer createSimpleShapeContainer(
        Shape shape, int iddId) 
    {
        OfficeArtSpContainer shapeContainer = new OfficeArtSpContainer();
        // Container is composed of OfficeArtFSP and OfficeArtFOPT records
        // Shape record
        shapeContainer.addChildRecord(new OfficeArtFSP(
            iddId, 75, 0x0A00));
        // Shape Options
        OfficeArtFOPT shapeProperties = new OfficeArtFOPT();
        shapeProperties.addOption(new OfficeArtFOPTE((short)127, (0x01400040)));
        shapeProperties.addOption(new OfficeArtFOPTE((short)256, (0xffff0010)));
        shapeProperties.addOption(new OfficeArtFOPTE((short)257, (0x0000fff0)));
        OfficeArtTertiaryFOPT shapeTertiaryProperties = new OfficeArtTertiaryFOPT();
        shapeTertiaryProperties.addOption(new OfficeArtFOPTE((short)0x053F, (0x00010001)));
		shapeContainer.addChildRecord(shapeProperties);
		shapeContainer.addChildRecord(shapeTertiaryProperties);
        return shapeContainer;
    }
    
    /**
     * Creates simple shape record.
     */
    private OfficeArtSpContainer createShapeRecord(Shape _shape, boolean isChild) {
		IntRef shapeFlags = new IntRef();
		// Flag 0x0002 is set only when the shape sits inside a group record.
		if (isChild) {
			shapeFlags._value |= 0x0002;
		}
		// Always add has anchor flag and has shape type flag.
		shapeFlags._value |= 0x0200;
		shapeFlags._value |= 0x0800;
        OfficeArtSpContainer shapeContainer = new OfficeArtSpContainer();
        OfficeArtFOPT shapeProperties = new OfficeArtFOPT();
        OfficeArtTertiaryFOPT shapeTertiaryProperties = new OfficeArtTertiaryFOPT();
		// Rotation is handled before the anchor because its result decides whether addChildAnchor
		// swaps width and height.
		boolean isRotationBetween5and135 = addRotation(shapeProperties, _shape);
    	addChildAnchor(shapeContainer, _shape, isRotationBetween5and135);
    	applyFlags(shapeFlags, _shape);
    	
        AdjustmentProperty adjustments = (AdjustmentProperty)_shape.getProperty(GraphicsProperties.adjustments);
		if (adjustments != null) {
			// The cases have no break, so a count of n writes adjustments n-1 down to 0 under ids
			// 326+n down to 327. For example, a count of 3 writes 329 (index 2), 328 (index 1) and
			// 327 (index 0). A count of 0 or above 8 writes nothing.
			switch (adjustments.getAdjustmentCount()) {
			case 8:
				{
                    int adj = adjustments.getAdjustment(7);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)334, adj));
				}	
			case 7:
				{
                    int adj = adjustments.getAdjustment(6);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)333, adj));
				}	
			case 6:
				{
                    int adj = adjustments.getAdjustment(5);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)332, adj));
				}	
			case 5:
				{
                    int adj = adjustments.getAdjustment(4);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)331, adj));
				}	
			case 4:
				{
                    int adj = adjustments.getAdjustment(3);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)330, adj));
				}	
			case 3:
				{
                    int adj = adjustments.getAdjustment(2);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)329, adj));
				}	
			case 2:
				{
                    int adj = adjustments.getAdjustment(1);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)328, adj));
				}	
			case 1:
				{
                    int adj = adjustments.getAdjustment(0);
					shapeProperties.addOption(new OfficeArtFOPTE(
						(short)327, adj));
				}	
			default: ;
			}
		}
		// Geometry bounds, written only where they differ from the defaults.
		if (_shape.getType() != 6 && _shape.getType() != 3 && _shape.getType() != 7 && _shape.getType() != 4) {
			SizeProperty extentProperty = (SizeProperty)_shape.getProperty(GraphicsProperties.extent);
			PointProperty originProperty = (PointProperty)_shape.getProperty(GraphicsProperties.origin);
			if (originProperty.getX() != 0) {
				shapeProperties.addOption(new OfficeArtFOPTE(
					(short)320, originProperty.getX()));
			}
			if (originProperty.getY() != 0) {
				shapeProperties.addOption(new OfficeArtFOPTE(
					(short)321, originProperty.getY()));
			}
			if (originProperty.getX() + extentProperty.getWidth() != 21600) {
				shapeProperties.addOption(new OfficeArtFOPTE(
					(short)322, originProperty.getX() + extentProperty.getWidth()));
			}
			if (originProperty.getY() + extentProperty.getHeight() != 21600) {
				shapeProperties.addOption(new OfficeArtFOPTE(
					(short)323, originProperty.getY() + extentProperty.getHeight()));
			}
		}
    	Integer shapeType;
		// Types 0 and 9 become free-form shape type 0 with option 324 = 4 plus path data and
		// formulas. The other mappings are 3 to 3, 4 to 20, 6 to 1 and 7 to 2; any other type
		// leaves shapeType null.
		switch (_shape.getType()) {
		case 0:
		case 9:
			shapeType = 0;
            shapeProperties.addOption(new OfficeArtFOPTE((short)324, 4));
			ShapeGeometryConverter.writePathData(_shape, shapeProperties);
			ShapeGeometryConverter.writeFormulas(_shape, shapeProperties);
		    break;
		case 3:
			shapeType = 3;
			break;
		case 4:
			shapeType = 20;
		    break;
		case 6:
			shapeType = 1;
		    break;
		case 7:
	    	shapeType = 2;
			{
		    	// Write adjustment for corners radius
				int adjustment = (int)(((DoubleProperty)_shape.getProperty(
				    GraphicsProperties.opacity)).getValue() * 21600d);
     			shapeProperties.addOption(new OfficeArtFOPTE((short)327, adjustment));
			}
			break;
		default:
			assert(false);
			shapeType = null;
			break;
		}

		BooleanProperty strokeEnabledProp = (BooleanProperty)_shape.getProperty(GraphicsProperties.strokeEnabled);
    	boolean strokeEnabled = (strokeEnabledProp == null) ? false : strokeEnabledProp.getValue();
		BooleanProperty fillEnabledProp = (BooleanProperty)_shape.getProperty(GraphicsProperties.fillEnabled);
		boolean fillEnabled =  (fillEnabledProp == null) ? false : fillEnabledProp.getValue();
		// Example: stroke enabled and fill disabled give 0x00080000 | 0x01 | 0x00010000 =
		// 0x00090001. Enabling fill as well adds 0x08, giving 0x00090009. A missing property
		// counts as false.
		int fillProperties = 0x00080000 | ((strokeEnabled ? 0x01 : 0x00) | 0x00010000);
		fillProperties |= (fillEnabled ? 0x08 : 0x00);
		shapeProperties.addOption(new OfficeArtFOPTE((short)383, fillProperties));
        // From here many properties are cast and read without a null check: 2215, strokeWeight,
        // 2002, 2015, 2014, 2006, 2100, 2217, 2201, 2206, 2207, 2208 and the four insets. The
        // shape is expected to carry all of them.
        boolean fLines = ((BooleanProperty)_shape.getProperty(2215)).getValue();
        if (fLines) {
		    shapeProperties.addOption(new OfficeArtFOPTE((short)447, 0x00200020));
	    }
        BooleanProperty stroked = ((BooleanProperty)_shape.getProperty(GraphicsProperties.stroked));
        // When stroked is true, fixed options are added, including 127 and tertiary 1343 with the
        // same values createSimpleShapeContainer uses.
        if (stroked != null && stroked.getValue()) {
        	shapeProperties.addOption(new OfficeArtFOPTE((short)959, 0x00200000));
        	shapeProperties.addOption(new OfficeArtFOPTE(
        		(short)127, 0x01400040));
        	shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
        		(short)1343, 0x00010001));
        	shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
        		(short)959, 0x02000200));
        }
		// Line width
    	int lineWidth = ((IntProperty)_shape.getProperty(
    	    GraphicsProperties.strokeWeight)).getValue();
    	// Options whose value matches a default are omitted: line width 9525, fill color 0, line
    	// type 0, line style 0, and join and cap 2.
    	if (lineWidth != 9525) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)459, lineWidth));
    	}
		// convertVmlColor returns null for modes it cannot map, and then no option is written.
		Integer rgb = convertVmlColor((VMLColorProperty)_shape.getProperty(
    	    GraphicsProperties.fillColor));
    	if ((rgb != null) && (rgb.intValue() != 0)) {
       		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)448, rgb));
    	}
    	
		// lineType
    	Integer lineType = ((DashStyleProperty)_shape.getProperty(2002)).getPredefinedStyle();
    	if ((lineType != null) && (lineType.intValue() != 0)) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)462, lineType));
    	}

    	int lineStyle = ((IntProperty)_shape.getProperty(2015)).getValue();
    	if (lineStyle != 0) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)461, lineStyle));
    	}
    	int lineJoinStyle = ((IntProperty)_shape.getProperty(2014)).getValue();
    	if (lineJoinStyle != 2) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)470, lineJoinStyle));
    	}
    	int lineCapStyle = ((IntProperty)_shape.getProperty(2006)).getValue();
    	if (lineCapStyle != 2) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)471, lineCapStyle));
    	}

    	// Line end properties, written only when enabled.
    	if (((BooleanProperty)_shape.getProperty(2100)).getValue()) {
    		IntProperty lineEndProp = (IntProperty)_shape.getProperty(2020);
    		if (lineEndProp != null && lineEndProp.getValue() != 0) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)464, lineEndProp.getValue()));
    		}
    		lineEndProp = (IntProperty)_shape.getProperty(2022);
    		if (lineEndProp != null && lineEndProp.getValue() != 1) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)466, lineEndProp.getValue()));
    		}
    		lineEndProp = (IntProperty)_shape.getProperty(2021);
    		if (lineEndProp != null && lineEndProp.getValue() != 1) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)467, lineEndProp.getValue()));
    		}
    		lineEndProp = (IntProperty)_shape.getProperty(2003);
    		if (lineEndProp != null && lineEndProp.getValue() != 0) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)465, lineEndProp.getValue()));
    		}
    		lineEndProp = (IntProperty)_shape.getProperty(2005);
    		if (lineEndProp != null && lineEndProp.getValue() != 1) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)468, lineEndProp.getValue()));
    		}
    		lineEndProp = (IntProperty)_shape.getProperty(2004);
    		if (lineEndProp != null && lineEndProp.getValue() != 1) {
    			shapeProperties.addOption(new OfficeArtFOPTE(
    				(short)469, lineEndProp.getValue()));
    		}
    	}

    	// Fill type
    	int fillType = mapFillType(((IntProperty)_shape.getProperty(2217)).getValue());
    	// mapFillType returns 0 for unmapped types, so those write no fill-type option.
    	if (fillType != 0) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
    			(short)384, fillType));
    	}
    	Integer strokeColor = convertVmlColor((VMLColorProperty)_shape.getProperty(
            GraphicsProperties.strokeColor));    	
    	// Stroke and shadow colors treat 0xffffff as the default, unlike fill color, which treats
    	// 0 as the default.
    	if ((strokeColor != null) && (strokeColor.intValue() != 0xffffff)) {
       		shapeProperties.addOption(new OfficeArtFOPTE(
       			(short)385, strokeColor));
    	}	    	
    	// Shadow related properties
    	{
        	DoubleProperty shadowOpacity = (DoubleProperty)_shape.getProperty(GraphicsProperties.shadowOpacity);
        	if (shadowOpacity != null) {
        		// Opacity is written in 16.16 fixed point; 1.0 gives 65536 and is skipped as the
        		// default, while 0.5 gives 32768 and is written.
        		int opacity = toFixedPoint(shadowOpacity.getValue());
        		if (opacity != 65536) {
	           		shapeProperties.addOption(new OfficeArtFOPTE(
	           			(short)386, opacity));
        		}
        	}
        	// shadowColor
        	Integer shadowColor = convertVmlColor((VMLColorProperty)_shape.getProperty(2204));    	
	    	if ((shadowColor != null) && (shadowColor.intValue() != 0xffffff)) {
	       		shapeProperties.addOption(new OfficeArtFOPTE(
	       			(short)387, shadowColor));
	    	}	    	
        	DoubleProperty secondOpacity = (DoubleProperty)_shape.getProperty(2214);
        	if (secondOpacity != null) {
        		int opacity = toFixedPoint(secondOpacity.getValue());
        		if (opacity != 65536) {
	           		shapeProperties.addOption(new OfficeArtFOPTE(
	           			(short)388, opacity));
        		}
        	}
	    	// fillAngle
	    	DoubleProperty angle = (DoubleProperty)_shape.getProperty(2201);
	    	// Example: an angle of 90.0 becomes 90 * 65536 = 5898240.
	    	int fillAngle = toFixedPoint(angle.getValue());
	    	if ((fillAngle != 0)) {
	       		shapeProperties.addOption(new OfficeArtFOPTE(
	       			(short)395, fillAngle));
	    	}	    	
	    	// fillFocus
	    	int fillFocus = ((IntProperty)_shape.getProperty(2206)).getValue();
	    	if ((fillFocus != 0)) {
	       		shapeProperties.addOption(new OfficeArtFOPTE(
	       			(short)396, fillFocus));
	    	}
	    	{
	    		// Each nonzero angle is written twice under paired ids: 397 and 399 for
	    		// horizontal, 398 and 400 for vertical.
	    		double horizontalAngle = ((DoubleProperty)_shape.getProperty(2207)).getValue();
    	    	if (horizontalAngle != 0.0) {
    	       		shapeProperties.addOption(new OfficeArtFOPTE(
    	       			(short)397, toFixedPoint(horizontalAngle)));
    	       		shapeProperties.addOption(new OfficeArtFOPTE(
    	       			(short)399, toFixedPoint(horizontalAngle)));
    	    	}
	    		double verticalAngle = ((DoubleProperty)_shape.getProperty(2208)).getValue();
    	    	if (verticalAngle != 0.0) {
    	    		shapeProperties.addOption(new OfficeArtFOPTE(
    	       			(short)398, toFixedPoint(verticalAngle)));
    	       		shapeProperties.addOption(new OfficeArtFOPTE(
    	       			(short)400, toFixedPoint(verticalAngle)));
    	    	}
	    	}
	    	// Gradient color stops
    		ArrayProperty colors = (ArrayProperty)_shape.getProperty(2205);
        	if ((colors != null)) {
	    		// Each stop's color has red and blue swapped and its percentage converted to
	    		// 16.16. All stops are packed into one complex option 407 from IMsoArray's bytes.
	    		IMsoArray gradientColors = new IMsoArray();
	    		for (int i = 0; i < colors.size(); ++i) {
                    GradientColorElement gc = (GradientColorElement)colors.getElement(i); 
		        	int color = swapRedBlue(gc.getColor());
		        	int ratio = toFixedPoint(gc.getPercentage());
		        	gradientColors.add(new GradientStop(color, ratio));
	    		}
		        byte[] opt = gradientColors.getData();
		        shapeProperties.addOption(new OfficeArtFOPTE(
		        	407, opt));
        	}
	    	
        	// Fill blip
    		addBlipProperty(shapeProperties, _shape, 390);
    	}

    	// Guides
		ArrayProperty guidesProp = (ArrayProperty)_shape.getProperty(
		    GraphicsProperties.guides);
		// The x and y values are unboxed as Integer, so each PointElement must hold Integer
		// coordinates. An empty guide list writes nothing.
		if (guidesProp != null && guidesProp.size() > 0) {
			IMsoArray guides = new IMsoArray();
			for (int i = 0; i < guidesProp.size(); ++i) {
                PointElement guide = (PointElement)guidesProp.getElement(i);
				int x = (Integer)guide.getX();
				int y = (Integer)guide.getY();
				guides.add(new PointElement2(x, y));
       		}
			byte[] data = guides.getData();
			shapeProperties.addOption(new OfficeArtFOPTE(
				899, data));
		}
    	
        if (((IntProperty)_shape.getProperty(GraphicsProperties.lineJoin)).getValue() == 3
        		&& ((BooleanProperty)_shape.getProperty(GraphicsProperties.visible)).getValue()) {
        	shapeProperties.addOption(new OfficeArtFOPTE(
				(short)959, 0x00200020));
        }
        	
		// primaryImage
		addBlipProperty(shapeProperties, _shape, 260);

    	// PictureProperties
	    {
	    	// Option ids do not follow the property order: scaleX goes to 258, scaleY to 256,
	    	// percentWidth to 259 and percentHeight to 257. Each value that is present is written
	    	// in 16.16.
	    	DoubleProperty gain = (DoubleProperty)_shape.getProperty(
	    	    GraphicsProperties.scaleX);
	    	if (gain != null) {
		    	int factor = toFixedPoint(gain.getValue());    	
        		shapeProperties.addOption(new OfficeArtFOPTE(
       				(short)258, factor));
	    	}
	    	DoubleProperty bias = (DoubleProperty)_shape.getProperty(
	    	    GraphicsProperties.scaleY);
	    	if (bias != null) {
		    	int factor = toFixedPoint(bias.getValue());    	
        		shapeProperties.addOption(new OfficeArtFOPTE(
       				(short)256, factor));
	    	}
	    	DoubleProperty contrast = (DoubleProperty)_shape.getProperty(
	    	    GraphicsProperties.percentWidth);
	    	if (contrast != null) {
		    	int factor = toFixedPoint(contrast.getValue());    	
        		shapeProperties.addOption(new OfficeArtFOPTE(
       				(short)259, factor));
	    	}
	    	DoubleProperty brightness = (DoubleProperty)_shape.getProperty(
	    	    GraphicsProperties.percentHeight);
	    	if (brightness != null) {
		    	int factor = toFixedPoint(brightness.getValue());    	
        		shapeProperties.addOption(new OfficeArtFOPTE(
       				(short)257, factor));
	    	}
	    }
    	
        // Checks that the shape has an id in either drawing; the id written to the record comes
        // from currentShapeIds further down.
        Integer localId = getShapeId(_shape);
        assert (localId != null);
		// Fill id and text insets
		Integer dwFill = currentFillIds.get(_shape);
		if (dwFill != null) {
    		shapeProperties.addOption(new OfficeArtFOPTE(
	        	(short)128, dwFill));
    		int inset;
    		// fLeft
    		inset = ((IntProperty)_shape.getProperty(
    		    GraphicsProperties.leftInset)).getValue();
	    	shapeProperties.addOption(new OfficeArtFOPTE(
	        	(short)129, inset));
    		// fTop
    		inset = ((IntProperty)_shape.getProperty(
    		    GraphicsProperties.topInset)).getValue();
	    	shapeProperties.addOption(new OfficeArtFOPTE(
	        	(short)130, inset));
    		// fRight
    		inset = ((IntProperty)_shape.getProperty(
    		    GraphicsProperties.rightInset)).getValue();
	    	shapeProperties.addOption(new OfficeArtFOPTE(
	        	(short)131, inset));
    		// fBottom
    		inset = ((IntProperty)_shape.getProperty(
    		    GraphicsProperties.bottomInset)).getValue();
	    	shapeProperties.addOption(new OfficeArtFOPTE(
	        	(short)132, inset));
	    	// fText
    		BooleanProperty text = (BooleanProperty)_shape.getProperty(
    		    GraphicsProperties.filled);
    		if (text.getValue()) {
		    	shapeProperties.addOption(new OfficeArtFOPTE(
		        	(short)191, 0x00020002));
    		}
    	}

        {
            // Tertiary options 911 to 914. A and C skip 0, while B and D skip 2 and clamp values
            // above 3 to 1. For example, 5 is written as 1, 3 as 3, and 2 not at all.
            IntProperty prop = (IntProperty)_shape.getProperty(ShapeStyleProperties.SHAPE_PROP_A);
            if (prop != null && prop.getValue() != 0) {
                int adj = prop.getValue();
                shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                    (short)911, adj));
            }
        }
        {
            IntProperty prop = (IntProperty)_shape.getProperty(ShapeStyleProperties.SHAPE_PROP_B);
            if (prop != null && prop.getValue() != 2) {
                if (prop.getValue() > 3) {
                    shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                        (short)912, 1));
                }
                else {
                    int adj = prop.getValue();
                    shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                        (short)912, adj));
                }
            }            
        }
        {
            IntProperty prop = (IntProperty)_shape.getProperty(ShapeStyleProperties.SHAPE_PROP_C);
            if (prop != null && prop.getValue() != 0) {
                int adj = prop.getValue();
                shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                    (short)913, adj));
            }
        }
        {
            IntProperty prop = (IntProperty)_shape.getProperty(ShapeStyleProperties.SHAPE_PROP_D);
            if (prop != null && prop.getValue() != 2) {
                if (prop.getValue() > 3) {
                    shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                        (short)914, 1));
                }
                else {
                    int adj = prop.getValue();
                    shapeTertiaryProperties.addOption(new OfficeArtFOPTE(
                        (short)914, adj));
                }
            }
        }
		// The id must come from the drawing chosen in buildRecordHolder; a shape missing from that
		// map fails here.
		int shapeId = currentShapeIds.get(_shape).intValue();
    	shapeContainer.addChildRecord(
			new OfficeArtFSP(shapeId, shapeType, shapeFlags._value));
		if (shapeProperties.getInstance() > 0) {
			shapeContainer.addChildRecord(shapeProperties);
		}
		if (shapeTertiaryProperties.getInstance() > 0) {
			shapeContainer.addChildRecord(shapeTertiaryProperties);
		}
        return shapeContainer;
    }

	/**
	 * Creates group shape record.
	 */
    private OfficeArtSpgrContainer createGroupRecord(Group group, boolean isChild) {
		// Calculate flags.
		IntRef shapeFlags = new IntRef();
		if (isChild) { shapeFlags._value |= 0x0002; } // Is child flag.
		shapeFlags._value |= 0x0001; // Is group flag.
		shapeFlags._value |= 0x0200; // fHaveAnchor
        OfficeArtSpgrContainer groupContainer = new OfficeArtSpgrContainer();
        OfficeArtSpContainer groupLocationContainer = new OfficeArtSpContainer();
        OfficeArtFOPT groupProperties = new OfficeArtFOPT();

        // The group rectangle is written as left, top, right, bottom. For example, origin (10, 20)
        // with extent 100 x 50 gives (10, 20, 110, 70).
        SizeProperty extentProperty = (SizeProperty)group.getProperty(GraphicsProperties.extent);
        PointProperty originProperty = (PointProperty)group.getProperty(GraphicsProperties.origin);
        // Set group shape location
        groupLocationContainer.addChildRecord(new OfficeArtFSPGR(
            originProperty.getX(), 
            originProperty.getY(), 
            originProperty.getX() + extentProperty.getWidth(), 
            originProperty.getY() + extentProperty.getHeight()));
		// The rotation option goes into groupProperties, which is attached only if it holds
		// options; the anchor goes into the location container.
		boolean isRotationBetween5and135 = addRotation(groupProperties, group);
    	addChildAnchor(groupLocationContainer, group, isRotationBetween5and135);
    	applyFlags(shapeFlags, group);
        Integer shapeId = getShapeId(group);
		assert shapeId != null;
        // Shape type is 0 for group shapes.
		groupLocationContainer.addChildRecord(
            new OfficeArtFSP(shapeId, 0, shapeFlags._value));
        if (groupProperties.getInstance() > 0) {
            groupLocationContainer.addChildRecord(groupProperties);
        }
        groupContainer.addChildRecord(groupLocationContainer);
        // Add records of the group children
        Iterator itor = group.iterator();
        // Children are emitted in iteration order with isChild true. An exception while building
        // one child drops only that child, and the rest of the group is still written.
        while (itor.hasNext()) {
            Element _shape = (Element)itor.next();
            if (_shape instanceof Shape && ((Shape)_shape).getType() == 9) {
                continue;
            }
			try {
	            EscherContainerRecord rec = createElementRecord(_shape, true); 
				if (rec != null) {
					groupContainer.addChildRecord(rec);
				}
			}
			catch (Exception e) {
                if (DebugFlags.DEBUG) {
    				e.printStackTrace();
                }
				assert(false);
			}
        }
        return groupContainer;
    }

    /**
     * Fills the SPA with twip coordinates. For type 4 shapes, widthEmu and heightEmu are taken as
     * far edges and left or top is subtracted from them. For rotations strictly between 45 and 135
     * or between 225 and 315, the box is turned about its centre. Example: width 200, height 100,
     * rotation 90 gives shift 50, so left grows by 50, top shrinks by 50, and the size becomes 100
     * x 200. Negative angles are not normalized here.
     */
    public static SPA applyShapeToSpa(VectorGraphic graphic, SPA spa) {
        Shape shape = graphic.getShape();
        int left;
        int top;
        int width; 
        int height;
        // Calculate coordinates
        if (shape.getType() != 4) {
            left   = UnitConverter.toTwips(graphic.getLeft());
            top    = UnitConverter.toTwips(graphic.getTop());
            width  = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                ShapeStyleProperties.WIDTH)).getValue());
            height = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                ShapeStyleProperties.HEIGHT)).getValue());
        }
        else {
            left   = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                GraphicsProperties.offsetX)).getValue());
            top    = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                GraphicsProperties.offsetY)).getValue());
            width  = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                GraphicsProperties.widthEmu)).getValue()) - left;
            height = UnitConverter.toTwips(((IntProperty)shape.getProperty(
                GraphicsProperties.heightEmu)).getValue()) - top;
        }
        double rot = ((DoubleProperty)shape.getProperty(
            ShapeStyleProperties.ROTATION)).getValue();
        if (rot > 45 && rot < 135 || rot > 225 && rot < 315) {
            double shift = width / 2.0 - height / 2.0;
	        left = (int)(left + shift);
	        top  = (int)(top - shift);
	        int newWidth  = height;
	        int newHeight = width;
	        width = newWidth;
	        height = newHeight;
        }
        // Write coordinates to spa structure
        spa.setLeft(left);
        spa.setTop(top);
        spa.setRight(left + width);
        spa.setBottom(top + height);
 
        // The flags set here are overwritten by the lineJoin value a few lines later. As a result
        // the final flags are 3 when stroked is true, and the lineJoin value otherwise.
        BooleanProperty visible = (BooleanProperty)shape.getProperty(GraphicsProperties.visible);
        if (visible != null) {
            spa.setVisible(visible.getValue());
            spa.setFlags((short)3);
        }
        // wrapMode, wrapDistance and lineJoin are read without null checks and truncated to short.
        spa.setWrapMode((short)((IntProperty)shape.getProperty(
       	    GraphicsProperties.wrapMode)).getValue());
        spa.setWrapDistance((short)((IntProperty)shape.getProperty(
       	    GraphicsProperties.wrapDistance)).getValue());
        spa.setFlags((short)((IntProperty)shape.getProperty(
       	    GraphicsProperties.lineJoin)).getValue());
        IntProperty rotation = (IntProperty)shape.getProperty(GraphicsProperties.rotation);
        if (rotation != null) {
            spa.setRotation((short)rotation.getValue());
        }
        BooleanProperty strokeVisible = (BooleanProperty)shape.getProperty(GraphicsProperties.stroked);
        if (strokeVisible != null && strokeVisible.getValue()) {
        	spa.setStroked(strokeVisible.getValue());
        	spa.setFlags((short)3);
        }	    	
    	return spa;	    	
	}

    /**
     * Looks in the main map first and then the secondary map, asserting that no shape sits in
     * both. Returns null when neither map holds the shape.
     */
    private Integer getShapeId(Element shape) {
        Integer shapeId = mainShapeIds.get(shape);
        if (shapeId == null) {
            shapeId = secondShapeIds.get(shape);
        }
        else {
            assert(secondShapeIds.get(shape) == null);
        }
        return shapeId;
    }

    /**
     * Transforms VML color to escher color.
     */
	protected static Integer convertVmlColor(VMLColorProperty color) 
	{
		// Mode 0 returns the RGB with red and blue swapped. Mode 1 builds a value from the amount
		// and transformation. Example: amount 0x80 with transformation 0 gives 0x10000000 |
		// 0x800000 | 0x0100 | 0xf0 = 0x108001F0, and transformation 1 gives 0x108002F0. Any other
		// transformation or mode returns null. Only the low 8 bits of the amount are kept.
		Integer rgb = null;
	    if (color.getMode() == 0) {
	        int r = swapRedBlue(color.getRgb());
	        rgb = Integer.valueOf(r);
	    }
	    else if (color.getMode() == 1) {
	    	int brightness = color.getAmount();
	    	int value = 0x01;
	    	if (color.getTransformation() != 0) {
	    		if (color.getTransformation() == 1) {
	    			value = 0x02;
	    		}
	    		else {
	    			assert(false);
	    			value = 0;
	    		}
	    	}
	    	if (value != 0) {
	            rgb = Integer.valueOf((value << 8 & 0xff00) | ((0x10 << 24 & 0xff000000) |
                    (brightness << 16 & 0xff0000)) | 0xf0);
	    	}
		}
		else {
			assert(false);
		}
		return rgb;
	}
	
    /**
     * Orders graphics by the ZORDER_INDEX of their shapes, which must be present. A null graphic
     * compares equal to anything.
     */
    class ZOrderComparator implements Comparator<Object> {
    	public int compareByZOrder(VectorGraphic o1, VectorGraphic o2) {
    		if ((o1 != null) && (o2 != null)) {
    		    int zOrder1 = ((IntProperty)o1.getShape().getProperty(ShapeStyleProperties.ZORDER_INDEX)).getValue();
    		    int zOrder2 = ((IntProperty)o2.getShape().getProperty(ShapeStyleProperties.ZORDER_INDEX)).getValue();
    		    if (zOrder1 < zOrder2) {
    		        return -1; 
    		    }
    		    else if (zOrder1 > zOrder2) {
    		        return 1;
    		    }
    		}
    		return 0;
    	}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByZOrder((VectorGraphic)o1, (VectorGraphic)o2);
		}
    }
    
    /**
     * Adds 0x40 and 0x80 to the flags for the two boolean properties when they are present and
     * true.
     */
    private void applyFlags(IntRef shapeFlags, Shape _shape) {
        BooleanProperty prop = (BooleanProperty)_shape.getProperty(
            ShapeStyleProperties.SHAPE_FLAG_D);
        if (prop != null && prop.getValue()) {
            shapeFlags._value |= 0x40;
        }
        prop = (BooleanProperty)_shape.getProperty(
            ShapeStyleProperties.SHAPE_FLAG_E);
        if (prop != null && prop.getValue()) {
        	shapeFlags._value |= 0x80;
        }
	}
    
    /**
     * Option 390 reads its image index from property 2219, and 260 reads it from the zOrder
     * property. A readable image is appended to blipStoreEntries, and the option gets the new list
     * size, so the first blip is referenced as 1. Each call adds a new entry, even for an image
     * already stored.
     */
    private void addBlipProperty(OfficeArtFOPT shapeProperties, Shape _shape,
    		int propertyName) 
    {
		IntProperty imageProp;
		if (propertyName == 390) { 
            imageProp = (IntProperty)_shape.getProperty(2219);
		}
		else {
			assert (propertyName == 260);
            imageProp = (IntProperty)_shape.getProperty(GraphicsProperties.zOrder); 
		}
        if (imageProp != null) {
			try {
    			IImageSource imageData = _wordDocument.acquireImageSource(imageProp.getValue()); 
	    		ImageInfo info = imageLoader.readInfo(imageData);
		    	if (info != null) {
		    		IntRef blipId = new IntRef();
		    		EscherBlipRecord blipRecord =
		    			EscherBlipFactory.createFromImage(imageData, info, blipId);
		    		assert blipRecord != null;
		    		blipStoreEntries.add(new OfficeArtFBSE(
	    				blipRecord, (short)blipId._value));
                	shapeProperties.addOption(new OfficeArtFOPTE((short)propertyName, blipStoreEntries.size()));
		    	}
			}
			catch (Exception e) {
                if (DebugFlags.DEBUG) {
    				e.printStackTrace();
                }
				// A failed load only logs and writes no option, so the shape is emitted without
				// that picture.
				Log.w("DocumentToEscher", "Loading blip failed.");
			}
	    	// The release runs whenever an index was present, including after an exception.
	    	_wordDocument.releaseImageSource(imageProp.getValue());
    	}
	}
	
	private void addChildAnchor(OfficeArtSpContainer shapeContainer, Shape shape, 
			boolean isRotationBetween5and135) 
	{
		// Type 4 shapes get an anchor only when embedded, and their four properties are passed
		// straight through as the anchor bounds. Other shapes need all four of ANCHOR_X, ANCHOR_Y,
		// WIDTH and HEIGHT in the shadowProps container, or no anchor is written.
		if (shape.getType() == 4) {
			if (shape.isEmbedded()) {
	            IntProperty left =  (IntProperty)shape.getProperty(GraphicsProperties.offsetX);
	            IntProperty top = (IntProperty)shape.getProperty(GraphicsProperties.offsetY);
	            IntProperty right =  (IntProperty)shape.getProperty(GraphicsProperties.widthEmu);
	            IntProperty bottom =  (IntProperty)shape.getProperty(GraphicsProperties.heightEmu);
	            shapeContainer.addChildRecord(
                    new OfficeArtChildAnchor(left.getValue(), top.getValue(), 
	                right.getValue(), 
	                bottom.getValue()));
			}
		}
		else {
	        ContainerProperty prop = (ContainerProperty)shape.getProperty(
	            GraphicsProperties.shadowProps);
	        if (prop != null) {
		        IntProperty left =  (IntProperty)prop.getProperties().getProperty(
		            ShapeStyleProperties.ANCHOR_X);
		        IntProperty top =  (IntProperty)prop.getProperties().getProperty(
		            ShapeStyleProperties.ANCHOR_Y);
		        IntProperty width =  (IntProperty)prop.getProperties().getProperty(
		            ShapeStyleProperties.WIDTH);
		        IntProperty height =  (IntProperty)prop.getProperties().getProperty(
		            ShapeStyleProperties.HEIGHT);
		        if (left != null && top != null && width != null && height != null) {
			        int left1 = left.getValue();
			        int top1 = top.getValue();
			        int width1 = width.getValue();
			        int height1 = height.getValue();
			 
			        // Example: left 0, top 0, width 400, height 100, rotated. The shift is 150,
			        // giving an anchor of (150, -150, 250, 250).
			        if (isRotationBetween5and135) {
			            double shift = width1 / 2.0 - height1 / 2.0;
				        left1 = (int)(left1 + shift);
				        top1  = (int)(top1 - shift);
				        int newWidth1  = height1;
				        int newHeight1 = width1;
				        width1 = newWidth1;
				        height1 = newHeight1;
			        }
		            shapeContainer.addChildRecord(
	                    new OfficeArtChildAnchor(left1, top1, 
                        width1 + left1, 
                        height1 + top1));
		        }
	        }
		}
	}
    
    /**
     * Numbers depth-first in pre-order: the group takes the next id, then each child in turn. For
     * example, with the counter at 1001, a group of two shapes gets 1002 and its children 1003 and
     * 1004.
     */
    private void assignIds(Element shape, IntRef idCounter, HashMap<Element, Integer> shapeIds) {
        shapeIds.put(shape, ++idCounter._value);
        if (shape instanceof Group) {
    	    Iterator itor = ((Group)shape).iterator();
    	    while (itor.hasNext()) {
                Element _shape = (Element)itor.next();
    			assignIds(_shape, idCounter, shapeIds);
    	    }
        }   	
	}
    
    /**
     * Normalizes the angle into the range 0 to 360 and writes it as option 4 in 16.16 when
     * nonzero. Examples: -30 becomes 330, -360 becomes 0 and writes nothing, 450 becomes 90. The
     * method returns true for 90, which is the case that makes callers swap width and height.
     */
    private boolean addRotation(OfficeArtFOPT groupProperties, Shape shape) {
        double rotation = ((DoubleProperty)shape.getProperty(ShapeStyleProperties.ROTATION)).getValue();
        if (rotation < 0) {
            rotation = 360 + -(Math.abs(rotation) % 360);
        } 
        rotation %= 360;
        if (rotation != 0) {
            groupProperties.addOption(new OfficeArtFOPTE((short)4, 
        		toFixedPoint(rotation)));
        }
		return rotation > 45 && rotation < 135 ||
		       rotation > 225 && rotation < 315; 
	}

    /**
     * Reuses a container stored on the shape, overwriting its shape id in place with the id from
     * the current drawing. It then adds the fill id, blip options and, when colorId is not -1,
     * option 769 if one already exists. Returns null when no container is stored. For a group, it
     * also returns null as soon as any child lacks one, and every child must be a Shape.
     */
    private EscherContainerRecord createCachedRecord(Shape shape, int colorId) {
        SimpleUnknownSerializableProperty unknownPropertyFour = 
            (SimpleUnknownSerializableProperty)shape.getProperty(
                GraphicsProperties.unknownPropertyFour);
        if (unknownPropertyFour != null && 
        		unknownPropertyFour.getValueObject() instanceof OfficeArtSpContainer) 
		{
			if (shape instanceof Group) {
				OfficeArtSpgrContainer group = new OfficeArtSpgrContainer();
                OfficeArtSpContainer groupContainerShape = (OfficeArtSpContainer)(unknownPropertyFour.getValueObject());
                groupContainerShape.getShapeAtom().setShapeId(currentShapeIds.get(shape).intValue());
				group.addChildRecord(groupContainerShape);
        	    Iterator itor = ((Group)shape).iterator();
        	    while (itor.hasNext()) {
                    Shape _shape = (Shape)itor.next();
        			EscherContainerRecord rec = createCachedRecord(_shape, -1); 
    				if (rec == null) {
    					return null;
    				}
    				group.addChildRecord(rec);
        	    }
        	    return group;
			}
            OfficeArtSpContainer container = 
                (OfficeArtSpContainer)unknownPropertyFour.getValueObject();
			container.getShapeAtom().setShapeId(currentShapeIds.get(shape).intValue());
			{
	    		// Fill id
				Integer dwFill = currentFillIds.get(shape);
	    		if (dwFill != null) {
	    			container.getOptions().addOption(new OfficeArtFOPTE(
						(short)128, dwFill.intValue()));
	    		}
			}
    		addBlipProperty(container.getOptions(), shape, 390);
    		addBlipProperty(container.getOptions(), shape, 260);
            if (colorId != -1) {
                OfficeArtFOPTE pro = container.getOptions().getOption(769);
                assert pro != null;
                if (pro != null) {
                	container.getOptions().addOption(new OfficeArtFOPTE(
			    	    (short)769, colorId));
                }
            }
			return container;
        }
		return null;
    }

    /**
     * Swaps the red and blue bytes and drops the top byte. For example, 0x112233 becomes 0x332211.
     */
    protected static int swapRedBlue(int _color) {
        int r = ((_color & 0x00FF0000) >> 16) & 0x000000FF;
        int g = ((_color & 0x0000FF00)) & 0x0000FF00;
        int b = ((_color & 0x000000FF) << 16) & 0x00FF0000;
        return r|g|b;
	}
    
    /**
     * Types 3 and 4 both map to 5; 0, 5, 7 and anything above 8 map to 0.
     */
    private int mapFillType(int type) {
    	int msofillType = 0;
    	switch (type) {
    	case 1:
    		msofillType = 3;
    		break;
    	case 2:
    		msofillType = 7;
    		break;
    	case 3:
    	case 4:
    		msofillType = 5;
    		break;
    	case 6:
    		msofillType = 1;
    		break;
    	case 8:
    		msofillType = 2;
    		break;
    	default:
    		break;
    	}		
		return msofillType;
	}

    /**
     * Converts to 16.16 fixed point, truncating toward zero: 1.5 gives 98304 and -0.5 gives
     * -32768.
     */
    private int toFixedPoint(double _value) {
        return (int)(_value * 65536);
    }
    
    /**
     * Compares sink by identity against the sub-document of each graphic's shapeId, using the main
     * or header text boxes. On a match it stores that value under text-box property 1801 before
     * returning the Escher id. Returns -1 when nothing matches.
     */
    public int getShapeIdForSink(ElementRangeSink sink, boolean isMain) {
        HashMap<Element, Integer> shapeIds = isMain ? mainShapeIds : secondShapeIds;
        DocumentHost host = isMain ? _wordDocument.getTextBoxes() : _wordDocument.getHeaderTextBoxes();
        int temp = vectorGraphics.size();
        for (int i = 0; i < temp; ++i) {
            VectorGraphic vectorGraphic = vectorGraphics.get(i);
            IntProperty valueHolder = (IntProperty)vectorGraphic.getShape().
        		getProperty(GraphicsProperties.shapeId);
            if (valueHolder != null && sink == host.getSubDocument(valueHolder.getValue())) {
                TextboxProperties props = new TextboxProperties();
                props.setProperty(1801, IntProperty.of(valueHolder.getValue()));        	
        	    host.setSubDocumentProperties(props, valueHolder.getValue());
            	// The matched shape must already have an id in the chosen map.
            	int shapeId = shapeIds.get(vectorGraphic.getShape()).intValue();
       			return shapeId;
            }
        }
        return -1;
    }
    
    public EscherRecordHolder buildRecordHolder() {
		// Starting at 1 counts the patriarch shape added just below.
		secondShapeCounter._value = 1;
        mainShapeCounter._value = 1;

        OfficeArtSpContainer mainSpContainer = new OfficeArtSpContainer();
        // Each drawing starts with a patriarch whose group rectangle is empty and whose flags are
        // 0x0005.
        mainSpContainer.addChildRecord(new OfficeArtFSPGR(0, 0, 0, 0));
        // Group and patriarch flags.
        mainSpContainer.addChildRecord(new OfficeArtFSP(mainDrawingId, 0, 0x0005));
        
        OfficeArtSpgrContainer mainSpgrContainer = new OfficeArtSpgrContainer();
        mainSpgrContainer.addChildRecord(mainSpContainer);

        OfficeArtSpContainer secondSpContainer = new OfficeArtSpContainer();
        secondSpContainer.addChildRecord(new OfficeArtFSPGR(0, 0, 0, 0));
        secondSpContainer.addChildRecord(new OfficeArtFSP(secondDrawingId, 0, 0x0005));
        
        OfficeArtSpgrContainer secondSpgrContainer = new OfficeArtSpgrContainer();
        secondSpgrContainer.addChildRecord(secondSpContainer);
        
        Iterator<VectorGraphic> itor = vectorGraphics.iterator();
        // Generate shapes and shape ids for main and second drawings.
        while (itor.hasNext()) {
            VectorGraphic drawing = itor.next();
        	assert drawing.getType() == 1;
            Shape shape = drawing.getShape();
            Integer shapeId = getShapeId(shape);
            // Graphics that never received an id are skipped.
            if (shapeId != null) {
            	// Set current iteration type
            	if (shapeId.intValue() > secondDrawingId) {
            		// Shape id for secondary drawing.
    				currentContainer = secondSpgrContainer;
    				currentIdCounter = secondShapeCounter;
    				currentShapeIds = secondShapeIds;
    				currentFillIds = secondFillIds;
            	}
            	else {
                	// Shape id for main drawing.
    				currentContainer = mainSpgrContainer;
    				currentIdCounter = mainShapeCounter;
    				currentShapeIds = mainShapeIds;
    				currentFillIds = mainFillIds;
            	}
    			if (currentContainer != null) {
		            try {
		            	EscherContainerRecord cachedRecord;
		            	int colorId;
		            	// A template first gets its own id from the same drawing. That id becomes
		            	// the colorId written into the shape's option 769, and the template's
		            	// cached record is emitted after the shape's.
		            	if (shape.getTemplate() != null) {
							assignShapeId(shape.getTemplate(), 
						    	currentShapeIds == mainShapeIds);
		            		colorId = currentShapeIds.get(shape
		    	    			.getTemplate()).intValue();
		            		cachedRecord = createCachedRecord(shape.getTemplate(), -1);
		            	}
		            	else {
		            		colorId = -1;
		            	    cachedRecord = null;
		            	}
			        	EscherContainerRecord rec = createCachedRecord(shape, colorId); 
						// When the shape has no cached record it is built from its properties, and
						// the template record is dropped.
						if (rec == null) {
				            rec = createElementRecord((Element)shape, false);
							cachedRecord = null;
						}
						// The counter advances past a group's elements as well as the group
						// itself, whichever record path was taken.
						if (shape instanceof Group) {
					    	currentIdCounter._value += ((Group)shape).countElements(); 
						}
						currentIdCounter._value++;
						assert rec != null;
						currentContainer.addChildRecord(rec);
						if (cachedRecord != null) {
							currentContainer.addChildRecord(cachedRecord);
						}
		            }
					catch (Exception e) {
	                    if (DebugFlags.DEBUG) {
	    					e.printStackTrace();
	                    }
						assert(false);
					}
    			}
            }
        }
        OfficeArtDgContainer mainDgContainer = new OfficeArtDgContainer();
        // The header holds the shape count and the last id used in the main range.
        mainDgContainer.addChildRecord(new OfficeArtFDG(mainShapeCounter._value, mainIdCounter._value)); 
        mainDgContainer.addChildRecord(mainSpgrContainer);
        OfficeArtDgContainer secondDgContainer = null;
        // The secondary drawing exists only if something besides its patriarch was added.
        if (secondSpgrContainer.getChildren().size() > 1) {
	        secondDgContainer = new OfficeArtDgContainer();
	        secondDgContainer.addChildRecord(new OfficeArtFDG(
	            secondShapeCounter._value, 
	            drawingIdCounter._value));         
	        secondDgContainer.addChildRecord(secondSpgrContainer);
        }
        OfficeArtIDCL mainOfficeArtIDCL = new OfficeArtIDCL(1, 
            mainShapeCounter._value);
        OfficeArtIDCL secondOfficeArtIDCL = null;
        if (secondSpgrContainer.getChildren().size() > 1) {
            secondOfficeArtIDCL = new OfficeArtIDCL(2, 
                    secondShapeCounter._value);
        }
      
        OfficeArtIDCL[] officeArtIDCLs = null;
        if (secondOfficeArtIDCL != null) {
            officeArtIDCLs = new OfficeArtIDCL[] { mainOfficeArtIDCL, 
                    secondOfficeArtIDCL};
        }
        else {
            officeArtIDCLs = new OfficeArtIDCL[] { mainOfficeArtIDCL};
        }
        
        // Passed in order: the secondary id counter's value, the IDCL count plus one, the total
        // shape count of both drawings, and the IDCL count.
        OfficeArtFDGG officeArtFDGG = new OfficeArtFDGG(
            drawingIdCounter._value, officeArtIDCLs.length + 1, 
            mainShapeCounter._value + secondShapeCounter._value,
            officeArtIDCLs.length);
        
        OfficeArtFDGGBlock officeArtFDGGBlock = new OfficeArtFDGGBlock(officeArtFDGG, officeArtIDCLs); 
        
        OfficeArtDggContainer officeArtDggContainer = new OfficeArtDggContainer(); 
        officeArtDggContainer.addChildRecord(officeArtFDGGBlock);
        officeArtDggContainer.addChildRecord(new OfficeArtSplitMenuColorContainer());
        
        // Entries keep their list order, so the 1-based indices written by addBlipProperty point
        // to the right store records.
        if (blipStoreEntries.size() > 0) {
        	OfficeArtBStoreContainer store = new OfficeArtBStoreContainer();
            for (int i = 0; i < blipStoreEntries.size(); ++i) {
            	store.addStoreRecord(blipStoreEntries.get(i));
            }
            officeArtDggContainer.addChildRecord(store);
        }
        
        // The second slot holds null when there is no secondary drawing.
        OfficeArtDgContainer[] officeArtDgContainers = { 
        	mainDgContainer, secondDgContainer};
        return new EscherRecordHolder(
        	officeArtDggContainer, officeArtDgContainers);
    }

    /**
     * Numbers the shape, and any group members, from the main or secondary counter. Returns the
     * shape's own id. The assertion expects the shape to have no id yet.
     */
    public Integer assignShapeId(Element shape, boolean main) {
    	HashMap<Element, Integer> shapeIds;
    	IntRef idCounter;
    	if (main) {
            idCounter = mainIdCounter;
            shapeIds = mainShapeIds;
    	}
    	else {
            idCounter = drawingIdCounter;
            shapeIds = secondShapeIds;    		
    	}
		assert(shapeIds.get(shape) == null);
		assignIds(shape, idCounter, shapeIds);
		return shapeIds.get(shape);
	}    

	/**
	 * Scans the chosen map for the shape whose id equals shapeId and gives it fill id (shapeIndex
	 * + 1) * 0x10000. For example, index 2 gives 0x30000. An unmatched id changes nothing.
	 */
	public void registerGroupShape(int shapeIndex, int shapeId, 
			boolean main) {
    	HashMap<Element, Integer> shapeIds;
    	if (main) {
            shapeIds = mainShapeIds;
    	}
    	else {
            shapeIds = secondShapeIds;    		
    	}
    	HashMap<Element, Integer> fillIds;
      	if (main) {
            fillIds = mainFillIds;
    	}
    	else {
           fillIds = secondFillIds;    		
    	}
    	Iterator<Element> itor = shapeIds.keySet().iterator();
    	while (itor.hasNext()) {
            Element shape = itor.next();
    	    if (shapeIds.get(shape).intValue() == shapeId) {
    	    	int drawingId = (shapeIndex + 1) * 0x00010000;
    	    	fillIds.put(shape, drawingId);
                break;
    	    }
    	}
	}

	/**
	 * Returns the Escher id of a shape whose shapeId property equals textboxId, or -1. If several
	 * match, HashMap iteration order decides which one is returned.
	 */
	public int findShapeIdByTextboxId(int textboxId,
		boolean main)
	{
    	HashMap<Element, Integer> shapeIds;
    	if (main) {
            shapeIds = mainShapeIds;
    	}
    	else {
            shapeIds = secondShapeIds;    		
    	}
    	Iterator<Element> itor = shapeIds.keySet().iterator();
    	while (itor.hasNext()) {
    		Element shape =  itor.next();
    		IntProperty value = (IntProperty)shape.getProperty(GraphicsProperties.shapeId);
    	    if (value != null && value.getValue() == textboxId) {
    	    	return shapeIds.get(shape).intValue();
    	    }
    	}
    	return -1;
	}
}
