/*
 * Converts the graphic elements of a word-processing document model into OfficeArt (Escher)
 * drawing records: one drawing-group container, a main drawing container and an optional secondary
 * drawing container. The constructor scans the document once. It keeps type-1 vector graphics,
 * turns qualifying Drawing elements into generated shapes that replace them in the document, sorts
 * the kept graphics by z-index and reserves a separate id range for the secondary drawing. Ids
 * come from assignShapeId and layout links from setShapeLayoutIndex; toEscherRecords writes only
 * graphics whose shape already has an id, placing each in the main or secondary drawing by
 * comparing that id with the secondary root id. While one graphic is written, the active fields
 * select its drawing's id map, layout map, counter and container, which createShapeContainer and
 * reuseStoredShape read. Each image reference appends an entry to blipStore and stores that
 * entry's 1-based position in the shape's options.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import android.util.Log;

import com.fenlerel.office.image.BitmapProvider;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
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
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.DocumentRangeNavigator;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownSerializableProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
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
 * One writer holds the id maps, counters and blip store for a single document. toEscherRecords
 * resets only the two drawing shape counters, so ids, layout links and blip entries persist
 * between calls, and blipStore keeps growing if the method is called again.
 */
public class EscherDocumentWriter
{

	static boolean DEBUG_ENABLED = false;

    // Shapes are split between a main and a secondary drawing. Shapes whose id
    // is greater than secondaryRootId belong to the secondary drawing.
    // The "active" members point to the data of the drawing being written.
    private OfficeArtSpgrContainer activeContainer;

    /**
     * Id sequence for the main drawing. It starts at 1000, the constructor takes 1001 for
     * rootGroupId and 1002 for backgroundShapeId, and assignShapeId with isMain continues from
     * 1003. Its final value is written into the main FDG record.
     */
    private IntHolder idCounter = new IntHolder(1000);
	/**
	 * Shape counters of the main and secondary drawings. toEscherRecords resets them to 1 so the
	 * root group shape is counted, then raises the right one by one plus the descendant count for
	 * each graphic written.
	 */
	private IntHolder mainCounter;
	private IntHolder groupCounter;
	/**
	 * Id sequence for the secondary drawing, started by the constructor above the ids the main
	 * sequence is expected to reach. Its final value goes into the secondary FDG and the FDGG
	 * record.
	 */
	private IntHolder secondaryCounter;
    /**
     * Shape ids of each drawing, keyed by element. assignIdsRecursive adds every descendant of a
     * group, and templates get ids here too, so these maps can hold more entries than
     * vectorGraphics.
     */
    private HashMap<Element, Integer> mainIds;
    private HashMap<Element, Integer> groupIds;
    /**
     * Layout ids set by setShapeLayoutIndex, stored as 65536 times one plus the layout index.
     * createShapeContainer and reuseStoredShape write them as option 128.
     */
    private HashMap<Element, Integer> mainLayoutIds;
    private HashMap<Element, Integer> groupLayoutIds;
    /**
     * These point at the main or secondary maps and counter for the graphic being written. They
     * are set inside the loop of toEscherRecords and hold nothing useful before its first
     * iteration.
     */
    private HashMap<Element, Integer> activeIds;
    private HashMap<Element, Integer> activeLayoutIds;
    private IntHolder activeCounter;

	// Identifiers of the root groups and of the background shape.
	private int rootGroupId;
	/**
	 * Id of the secondary drawing's root group. Any shape id greater than this is written to the
	 * secondary drawing, so main ids must stay at or below it.
	 */
	private int secondaryRootId;
    private int backgroundShapeId;

	private BitmapProvider imageInfoReader;
	/**
	 * Image entries in the order they were added. A shape option refers to an entry by its 1-based
	 * position, so entries are neither reordered nor removed.
	 */
	private ArrayList<OfficeArtFBSE> blipStore;
	/**
	 * Graphics to write, sorted by z-index in the constructor; this list includes the shapes
	 * generated from Drawing elements.
	 */
	private ArrayList<VectorGraphic> vectorGraphics;
	private DocumentModel wordDocument;

	/**
	 * Builds the list of graphics to write and fixes the id layout. wordDocument is changed here,
	 * because qualifying Drawing elements are replaced by generated vector graphics.
	 */
	public EscherDocumentWriter(DocumentModel wordDocument,
            						BitmapProvider imageInfoReader)
	{
		// The two fixed ids are taken before any shape id. With the counter starting at 1000, the
		// root group gets 1001 and the background shape 1002.
		rootGroupId = ++idCounter._value;		
		backgroundShapeId = ++idCounter._value;
		
		this.wordDocument = wordDocument;
		this.imageInfoReader = imageInfoReader;
		this.mainCounter = new IntHolder();
		this.groupCounter = new IntHolder();
		this.vectorGraphics = new ArrayList<VectorGraphic>();
		this.mainIds = new HashMap<Element, Integer>();
		this.groupIds = new HashMap<Element, Integer>();

		this.mainLayoutIds = new HashMap<Element, Integer>();
		this.groupLayoutIds = new HashMap<Element, Integer>();
		this.blipStore = new ArrayList<OfficeArtFBSE>();

		// preprocess drawings and generate vector graphic objects for them if needed

		int generatedGraphicsCount = 0;

		// the generated graphics replace their drawings after the loop
		ArrayList<Pair2> listToAdd = new ArrayList<Pair2>();

		// Counts how many ids the kept and generated graphics will need, so the secondary range
		// can start beyond them.
		for (GraphicElement galm : wordDocument.getGraphicElements()) {
			if (galm instanceof VectorGraphic) 
			{
				VectorGraphic vectorGraphic = (VectorGraphic)galm;
				// Only graphics of type 1 are kept, and of those, any whose shape has type 9 is
				// skipped. Other vector graphics are neither written nor counted.
				if (vectorGraphic.getType() == 1 && vectorGraphic.getShape().getType() != 9) 
				{
					vectorGraphics.add(vectorGraphic);
					if (vectorGraphic.getShape() instanceof Group) {
						// A group needs one id for itself and one per descendant, so a group with
						// three descendants adds 4.
						generatedGraphicsCount += ((Group)vectorGraphic.getShape()).countDescendants() + 1;
					}
					else if (vectorGraphic.getShape() instanceof Shape) {
						generatedGraphicsCount++;
					}
				}
			} 
			else 
			{
				// galm instanceof Drawing
				Drawing drawing = (Drawing)galm;
				DoubleProperty shadow = 
					(DoubleProperty)drawing.getProperty(DrawingProperties.drawingKeyS);
				// The condition reduces to either a wrap type other than 0, or wrap type 0 with a
				// non-null, non-zero drawingKeyS value. A wrap-type-0 drawing without that value
				// is left as it is.
				if ((drawing.getWrapType() == 0 && shadow != null && shadow.getValue() != 0) ||
					drawing.getWrapType() != 0) 
				{
					// The generated shape carries the drawing's distance, a shape-style container
					// with positionType 1 and both relations set to 3, and no fill. Its rotation
					// angle is the drawingKeyS value, or 0 when that is absent.
					GraphicsProperties props = new GraphicsProperties();
					IntProperty distance = (IntProperty)drawing.getProperty(DrawingProperties.drawingKeyB);
					if (distance != null) {
						props.putProperty(GraphicsProperties.wrapDistance, IntProperty.create(distance.getValue()));
					}
					ShapeStyleProperties shadowProps = new ShapeStyleProperties();
					shadowProps.putProperty(ShapeStyleProperties.width, IntProperty.create(drawing.getTopOffset()));
					shadowProps.putProperty(ShapeStyleProperties.height, IntProperty.create(drawing.getWidth()));					
					shadowProps.putProperty(ShapeStyleProperties.positionType, IntProperty.create(1));
					shadowProps.putProperty(ShapeStyleProperties.absoluteTop, IntProperty.create(drawing.getHeight()));
					shadowProps.putProperty(ShapeStyleProperties.absoluteLeft, IntProperty.create(drawing.getRightMargin()));
					shadowProps.putProperty(ShapeStyleProperties.horizontalRelation, IntProperty.create(3));
					shadowProps.putProperty(ShapeStyleProperties.verticalRelation, IntProperty.create(3));
					shadowProps.putProperty(ShapeStyleProperties.verticalRelation, IntProperty.create(3));
					shadowProps.putProperty(ShapeStyleProperties.rotationAngle, DoubleProperty.valueOf(shadow != null ? shadow.getValue() : 0));
					props.putProperty(GraphicsProperties.shadowProps, new ContainerProperty(shadowProps));
					props.putProperty(GraphicsProperties.filled, BooleanProperty.FALSE);
					// Wrap type 0 is kept, but the shape is marked hidden. createShapeContainer
					// then adds the hidden options, and populateSpa locks the anchor with wr 3.
					if (drawing.getWrapType() == 0) {
						props.putProperty(GraphicsProperties.wrapType, IntProperty.create(0));
						props.putProperty(GraphicsProperties.hidden, BooleanProperty.TRUE);
					} else {
						props.putProperty(GraphicsProperties.wrapType, IntProperty.create(drawing.getWrapType()));	
					}
					// For shape type 6, createShapeContainer writes no coordinate options and
					// emits shape type 1.
					Shape shape = new Shape(6);
					shape.setProperties(props);
					VectorGraphic vectorGraphic = new VectorGraphic(shape, 1);
					// Each generated graphic counts as one id. The swap into the document waits
					// until the scan ends, so the collection being iterated is not altered while
					// the loop runs.
					listToAdd.add(new Pair2(drawing, vectorGraphic));
					vectorGraphics.add(vectorGraphic);
					generatedGraphicsCount++;
				}
			}
		}		

		// replaceGraphicElement puts the generated vector graphic where its drawing stood in the
		// document model.
		for (Pair2 o : listToAdd) {		
			wordDocument.replaceGraphicElement((GraphicElement)o.first, (GraphicElement)o.second);
		}

		// Sorting by zIndex in ascending order fixes the order in which toEscherRecords appends
		// records. Ties keep their scan order because Collections.sort is stable.
		Collections.sort(vectorGraphics, new ZOrderComparator());		
		
		// The secondary range begins 1000 plus the generated count above the current main counter.
		// Example: a counter at 1002 and 5 counted ids give 2007, so secondaryRootId is 2008 and
		// secondary ids from assignShapeId start at 2009.
		secondaryCounter = new IntHolder(idCounter._value + generatedGraphicsCount + 1000);
		secondaryRootId = ++secondaryCounter._value;
	}

	/**
	 * Builds the background shape from document property 606. It returns null when the document
	 * properties, that property or its fill properties are missing, and toEscherRecords then
	 * writes no background.
	 */
	private OfficeArtSpContainer createBackgroundShape()
	{
		ElementProperties docProperties = wordDocument.getDocumentProperties();
		if (docProperties == null)
			return null;

		ContainerProperty background =
			(ContainerProperty)docProperties.getProperty(606);

		if (background == null)
			return null;

		FillProperties fillProperties = (FillProperties)background.getProperties();
		if (fillProperties == null)
			return null;
		
		OfficeArtSpContainer container = new OfficeArtSpContainer();

		// setting unique identifier
		container.addChild(new OfficeArtFSP(backgroundShapeId, 1, 3584));

		// setting fill properties
		container.addChild(createFillOptions(fillProperties));

		return container;
	}

	/**
	 * Translates fill properties into option entries. Each entry is written only when its property
	 * is present and, for most, only when the value differs from the one treated as default. The
	 * background shape uses this, while createShapeContainer repeats much of the same logic on
	 * shape properties.
	 */
	private OfficeArtFOPT createFillOptions(FillProperties fillProperties)
	{
		OfficeArtFOPT fopt = new OfficeArtFOPT();

		// Fill type goes through the same table as wrap types, so 2 becomes 7. A value that maps
		// to 0, such as 5, writes no entry.
		IntProperty fillType = (IntProperty)fillProperties.getProperty(2217);
		if (fillType != null)
		{
			int fillTypeIntValue = mapWrapType(fillType.getValue());
			if (fillTypeIntValue != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 384, fillTypeIntValue));
		}

		VMLColorProperty fillColor =
			(VMLColorProperty)fillProperties.getProperty(2203);

		if (fillColor != null) {
			Integer fillColorInt = getVmlColor(fillColor);
			// A null result (from an unexpected scheme operation or colour type) or the value
			// 16777215 writes nothing. Otherwise option 447 with 1048592 is added alongside the
			// colour.
			if ((fillColorInt != null) && (fillColorInt.intValue() != 16777215))
			{
				fopt.addProperty(new OfficeArtFOPTE((short) 385, fillColorInt.intValue()));
				fopt.addProperty(new OfficeArtFOPTE((short) 447, 1048592));
			}
		}

		// This colour is a plain ColorProperty, so it is only byte-swapped with bgrToRgb and
		// cannot be null after conversion.
		ColorProperty fillColor2 = (ColorProperty)fillProperties.getProperty(2221);
		if (fillColor2 != null)
		{
        	Integer fillColor2Int = bgrToRgb(fillColor2.getRgb());
        	if (fillColor2Int.intValue() != 16777215)
        	{
				fopt.addProperty(new OfficeArtFOPTE((short) 385, fillColor2Int.intValue()));
				fopt.addProperty(new OfficeArtFOPTE((short) 447, 1048592));
        	}
		}

		DoubleProperty opacity =
			(DoubleProperty)fillProperties.getProperty(GraphicsProperties.opacity);
		if (opacity != null)
		{
			// Opacity is written in 16.16 fixed point and omitted when it equals 1.0 (65536). An
			// opacity of 0.5 becomes 32768.
			int fillOpacityIntValue = toFixedPoint(opacity.getValue());
			if (fillOpacityIntValue != 65536)
				fopt.addProperty(new OfficeArtFOPTE((short) 386, fillOpacityIntValue));
		}

		VMLColorProperty fillColor3 = (VMLColorProperty)fillProperties.getProperty(2204);
		if (fillColor3 != null) {
			Integer fillColor3Int = getVmlColor(fillColor3);
			if ((fillColor3Int != null) && (fillColor3Int.intValue() != 16777215))
				fopt.addProperty(new OfficeArtFOPTE((short) 387, fillColor3Int.intValue()));
		}							

		// Back opacity follows the same rule as opacity, under option 388.
		DoubleProperty backOpacity =
			(DoubleProperty)fillProperties.getProperty(2214);
		if (backOpacity != null)
		{
			int backOpacityIntValue = toFixedPoint(backOpacity.getValue());
			if (backOpacityIntValue != 65536)
				fopt.addProperty(new OfficeArtFOPTE((short) 388, backOpacityIntValue));
		}

		DoubleProperty fillAngle =
			(DoubleProperty)fillProperties.getProperty(2201);

		if (fillAngle != null) {
			// The angle is converted the same way: 45 degrees gives 2949120, and 0 writes nothing.
			int angleIntVal = toFixedPoint(fillAngle.getValue());
			if (angleIntVal != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 395, angleIntVal));			
		}

		IntProperty focus = (IntProperty)fillProperties.getProperty(2206);
		if (focus != null) {
			int focusIntVal = focus.getValue();
			if (focusIntVal != 0) {
				fopt.addProperty(new OfficeArtFOPTE((short) 396, focusIntVal));
			}
		}

		DoubleProperty fillFocusX = (DoubleProperty)fillProperties.getProperty(2207);
		// A non-zero focus X is written to both option 397 and option 399 with the same
		// fixed-point value. Focus Y below goes to 398 and 400 in the same way.
		if ((fillFocusX != null) && (fillFocusX.getValue() != 0)) {
			int fillFocusXIntVal = toFixedPoint(fillFocusX.getValue());
			fopt.addProperty(new OfficeArtFOPTE((short) 397, fillFocusXIntVal));
			fopt.addProperty(new OfficeArtFOPTE((short) 399, fillFocusXIntVal));
		}

		DoubleProperty fillFocusY = (DoubleProperty)fillProperties.getProperty(2208);
		if ((fillFocusY != null) && (fillFocusY.getValue() != 0))
		{
			int fillFocusYIntVal = toFixedPoint(fillFocusY.getValue());
			fopt.addProperty(new OfficeArtFOPTE((short) 398, fillFocusYIntVal));
			fopt.addProperty(new OfficeArtFOPTE((short) 400, fillFocusYIntVal));
		}

		// Each gradient stop becomes an RGB colour and a fixed-point position, so a stop at 0.25
		// gets 16384. IMsoArray serialises the list, and the bytes go out as complex option 407.
		ArrayProperty gradientColor = (ArrayProperty)fillProperties.getProperty(2205);
		if (gradientColor != null)
		{
			IMsoArray array = new IMsoArray();
			for (int i = 0; i < gradientColor.size(); i++) {
				GradientColorElement element = (GradientColorElement)gradientColor.getElement(i);
				
				// color
				int colorInt = bgrToRgb(element.getColor());

				// position
				int position = toFixedPoint(element.getPercentage());

				array.add(new GradientStop(colorInt, position));			
			}
			byte[] data = array.getData();
			fopt.addProperty(new OfficeArtFOPTE(407,  data));
		}

		// The fill image is loaded through the document's image source. If getImageInfo returns
		// null, no blip is made and option 390 is not written.
		IntProperty imageIndex = (IntProperty)fillProperties.getProperty(2219);
		if (imageIndex != null)
		{
			try {
				int index = imageIndex.getValue();				
				IImageSource imageData = wordDocument.getImageSource(index);
				ImageInfo imageInfo = imageInfoReader.getImageInfo(imageData);

				if (imageInfo != null) {
					IntHolder bitCount = new IntHolder();
					EscherBlipRecord blip = EscherBlipFactory.createFromImage(imageData, imageInfo, bitCount);
					assert blip != null;
					OfficeArtFBSE fbse = new OfficeArtFBSE(blip, (short)bitCount._value);

					// The option value is blipStore.size() right after the append, which is the
					// entry's 1-based position: the first image gets 1, the second 2.
					blipStore.add(fbse);
					fopt.addProperty(new OfficeArtFOPTE(
									(short) 390,
									blipStore.size()));
				}
			} catch (Exception e) {
				// Any exception while loading only logs a warning and leaves option 390 out; the
				// fill options are still returned.
				if (DebugFlags.DEBUG) {
					e.printStackTrace();
				}
				Log.w("DocumentToEscher", "Loading blip failed.");
			}
			// The image source is released after the attempt, whether or not a blip was made.
			wordDocument.releaseImageSource(imageIndex.getValue());
		}
	
		// These four entries with value 0 are appended on every call, after all the conditional
		// entries.
		fopt.addProperty(new OfficeArtFOPTE((short) 459, 0));
		fopt.addProperty(new OfficeArtFOPTE((short) 511, 0));
		fopt.addProperty(new OfficeArtFOPTE((short) 772, 0));
		fopt.addProperty(new OfficeArtFOPTE((short) 831, 0));

		return fopt;
	}

	/**
	 * Builds the full record set. The main drawing holds the root group, each graphic with an id,
	 * and the background shape. A secondary drawing is added only when used, and the drawing-group
	 * container holds the id clusters and blip store. Shapes without an id from assignShapeId are
	 * skipped.
	 */
	public EscherRecordHolder toEscherRecords()
	{
		// Both counters start at 1 so the root group shape of each drawing is included in its
		// count.
		mainCounter._value = groupCounter._value = 1;

		// main container
		OfficeArtSpContainer mainRootSpContainer = new OfficeArtSpContainer();
		// The root group gets empty group coordinates, type 0 and flags 5. The secondary root
		// below is built the same way with secondaryRootId, even when it is dropped later.
		mainRootSpContainer.addChild(new OfficeArtFSPGR(0, 0, 0, 0));
		mainRootSpContainer.addChild(new OfficeArtFSP(rootGroupId, 0, 5));

        OfficeArtSpgrContainer mainRootSpgrContainer = new OfficeArtSpgrContainer();
        mainRootSpgrContainer.addChild(mainRootSpContainer);

		// secondary container
		OfficeArtSpContainer secondaryRootContainer = new OfficeArtSpContainer();
		secondaryRootContainer.addChild(new OfficeArtFSPGR(0, 0, 0, 0));
		secondaryRootContainer.addChild(new OfficeArtFSP(secondaryRootId, 0, 5));

		OfficeArtSpgrContainer secondarySpgrContainer = new OfficeArtSpgrContainer();
		secondarySpgrContainer.addChild(secondaryRootContainer);

		// adding the records of every shape to the main or the secondary group
		for (Iterator<?> i = vectorGraphics.iterator(); i.hasNext();)
		{
			VectorGraphic vectorGraphic = (VectorGraphic)i.next();
			assert vectorGraphic.getType() == 1;
            Shape shape = vectorGraphic.getShape();
            // A shape without an id in either map is skipped: nothing is written and no counter
            // changes.
            Integer shapeId = lookupShapeId(shape);
            if (shapeId == null) {
                continue;
            }

            // determining if the shape should go into main or secondary group and set active data.
            if (shapeId > secondaryRootId) {
            	// Ids above secondaryRootId come from the secondary range. The active fields
            	// chosen here are read by createShapeContainer and reuseStoredShape during this
            	// iteration.
            	activeContainer = secondarySpgrContainer;
                activeCounter = groupCounter;
                activeIds = groupIds;
                activeLayoutIds = groupLayoutIds;
            } else {
            	activeContainer = mainRootSpgrContainer;
            	activeCounter = mainCounter;
                activeIds = mainIds;
                activeLayoutIds = mainLayoutIds;
            }

            if (activeContainer != null) {

            	try {
            		int layoutIndex = -1;
                    
            		EscherContainerRecord layoutContainer = null;
            		// A template gets a fresh id in the same drawing. That id is passed as
            		// layoutIndex so the shape's stored option 769, if present, points to it. The
            		// template's stored record, if reusable, is written right after the shape.
            		Shape layout = shape.getTemplate();
            		if (layout != null) {
            			assignShapeId(layout, activeIds == mainIds);
            			layoutIndex = activeIds.get(layout).intValue();
            			layoutContainer = reuseStoredShape(layout, -1);
            		}

            		EscherContainerRecord shapeContainer =
            			reuseStoredShape(shape, layoutIndex);

            		// the stored record cannot be reused, a new one is created
            		if (shapeContainer == null) {
            			// Without a reusable stored record, the shape is built from its
            			// properties. The template record is dropped, so only the new shape is
            			// written.
            			shapeContainer = createElementRecord(shape, false);
            			layoutContainer = null;
            		}

            		// The counter grows by one per element written, so a group with two children
            		// adds 3.
            		if (shape instanceof Group) {
            			activeCounter._value += ((Group)shape).countDescendants();
            		}
        			activeCounter._value ++;

            		assert shapeContainer != null;
            		// Records are appended in z-order, each shape directly followed by its
            		// template record when one was kept.
            		activeContainer.addChild(shapeContainer);

            		if (layoutContainer != null)
            			activeContainer.addChild(layoutContainer);

            	} catch (Exception e) {
                    // A failure leaves that graphic out, and the loop goes on with the next one.
                    if (DebugFlags.DEBUG) {e.printStackTrace();}
                    assert false;
            	}
            }
		}

		// main dg container
		OfficeArtDgContainer mainDgContainer = new OfficeArtDgContainer();
		// The main FDG carries the main shape count and the last id taken from idCounter.
		mainDgContainer.addChild(new OfficeArtFDG(mainCounter._value, idCounter._value));
		mainDgContainer.addChild(mainRootSpgrContainer);

		// The background shape follows the group container and is present only when
		// createBackgroundShape found fill properties.
		OfficeArtSpContainer backgroundShape = createBackgroundShape();
		if (backgroundShape != null)
			mainDgContainer.addChild(backgroundShape);

		// secondary dg container
		OfficeArtDgContainer secondaryDgContainer = null;
		// The secondary drawing exists only if its group container holds more than the root
		// container, that is, when at least one graphic was placed there.
		if (secondarySpgrContainer.getChildren().size() > 1) {	
			secondaryDgContainer = new OfficeArtDgContainer();
			secondaryDgContainer.addChild(new OfficeArtFDG(groupCounter._value, secondaryCounter._value));
			secondaryDgContainer.addChild(secondarySpgrContainer);
		}

		// The id clusters name drawing 1 with the main count and, when it is used, drawing 2 with
		// the secondary count.
		OfficeArtIDCL mainDgIdcl = new OfficeArtIDCL(1, mainCounter._value);
		OfficeArtIDCL secondDgIdcl = null;
		if (secondarySpgrContainer.getChildren().size() > 1) {
			secondDgIdcl = new OfficeArtIDCL(2, groupCounter._value);
		}

		// the secondary drawing, if used, is registered in the id clusters array
		OfficeArtIDCL[] dgIds;
		if (secondDgIdcl != null) {
			dgIds = new OfficeArtIDCL[] {mainDgIdcl, secondDgIdcl};
		} else {
			dgIds = new OfficeArtIDCL[] {mainDgIdcl};
		}

		OfficeArtDggContainer documentContainer = new OfficeArtDggContainer();
        // The FDGG gets the last secondary id, one more than the cluster count, the sum of both
        // counters, and the cluster count. groupCounter stays at 1 when no secondary drawing
        // exists, so the sum still includes it: two single shapes in the main drawing give 3 + 1 =
        // 4.
        OfficeArtFDGG fdgg = new OfficeArtFDGG(secondaryCounter._value,  dgIds.length + 1,
                mainCounter._value + groupCounter._value,  dgIds.length);
		OfficeArtFDGGBlock dggBlock = new OfficeArtFDGGBlock(fdgg, dgIds);
		documentContainer.addChild(dggBlock);
		documentContainer.addChild(new OfficeArtSplitMenuColorContainer());

		// The blip store is written only when non-empty, in insertion order, so the 1-based
		// indices stored in options match.
		if (blipStore.size() > 0) {		
			OfficeArtBStoreContainer bsc = new OfficeArtBStoreContainer();
			for (int i = 0; i < blipStore.size(); i++) {
				bsc.addChild(blipStore.get(i));
			}		
			documentContainer.addChild(bsc);
		}

		// the secondary dg is null when it is not used
		OfficeArtDgContainer[] dgContainers = new OfficeArtDgContainer[] {mainDgContainer, secondaryDgContainer};

		// The container array always has two slots; the second is null when no secondary drawing
		// was built.
		EscherRecordHolder recordHolder = new EscherRecordHolder(documentContainer, dgContainers);
		return recordHolder;
	}

	/**
	 * Dispatches on element type. Any non-Group element is treated as a Shape, and templates must
	 * not arrive here.
	 */
	private EscherContainerRecord createElementRecord(Element element, boolean isInGroup)
	{
		assert !(element instanceof ShapeTemplate);
		
		if (element instanceof Group)
			return createGroupContainer((Group)element, isInGroup);
		else		
			return createShapeContainer((Shape)element, isInGroup);		
	}

	/**
	 * Builds a group record: a header container with group coordinates, the shape record, optional
	 * rotation options and child anchor, followed by one record per child, each built recursively
	 * with isInGroup set.
	 */
	private OfficeArtSpgrContainer createGroupContainer(Group group, boolean isInGroup)
	{
		// Group flags always include 1 and 0x200; 2 is added when the group is itself nested.
		IntHolder flags = new IntHolder();
		{ // setting flags
			if (isInGroup)
				{flags._value |= 2;}

			flags._value |= 1;
			flags._value |= 0x200;
		}

		OfficeArtSpgrContainer groupContainer = new OfficeArtSpgrContainer();

		OfficeArtSpContainer groupDataContainer = new OfficeArtSpContainer();
		OfficeArtFOPT fopt = new OfficeArtFOPT();

		// setting group coordinates
		SizeProperty size = (SizeProperty)group.getProperty(GraphicsProperties.size);
		PointProperty pos = (PointProperty)group.getProperty(GraphicsProperties.position);
		// Coordinates come from position and size, and both properties must be present. Position
		// (100, 200) with size (50, 80) gives the rectangle (100, 200, 150, 280).
		OfficeArtFSPGR shapeCoordinates = new OfficeArtFSPGR(pos.getX(), pos.getY(),
				pos.getX() + size.getWidth(), pos.getY() + size.getHeight());

		// applyRotation writes the rotation into fopt before the anchor is made. Its result tells
		// createChildAnchor whether to swap width and height.
		OfficeArtChildAnchor childAnchor = createChildAnchor(group, applyRotation(fopt, group));

		applyShapeFlags(flags, group);
		
		// The group's id must already be in one of the maps; assignIdsRecursive gives it one when
		// its top-level graphic gets its id.
		Integer shapeId = lookupShapeId(group);
		assert shapeId != null;
		OfficeArtFSP shapeDesc = new OfficeArtFSP(shapeId, 0, flags._value);

		if (shapeCoordinates != null)
			groupDataContainer.addChild(shapeCoordinates);

		groupDataContainer.addChild(shapeDesc);

		if (fopt.getVersion() > 0)
			groupDataContainer.addChild(fopt);

		if (childAnchor != null)
			groupDataContainer.addChild(childAnchor);

		groupContainer.addChild(groupDataContainer);

		Iterator it = group.iterator();
		while (it.hasNext()) {
			Element element = (Element)it.next();			
			
			// Child shapes of type 9 are left out, matching the top-level filter in the
			// constructor.
			if ((element instanceof Shape) &&
					((Shape)element).getType() == 9) {
				continue;
			}

            try {
    			// A child that throws or yields null is left out of the group, while the others
    			// are still written.
    			EscherContainerRecord record = createElementRecord(element, true);
    			if (record != null) {
    				groupContainer.addChild(record);
    			}
            } catch (Exception e) {
                if (DebugFlags.DEBUG) {e.printStackTrace();}
                assert false;
            }
		}

		return groupContainer;
	}

	/**
	 * Create placeholder container.
	 */
	public static OfficeArtSpContainer createPlaceholderContainer(Shape shape, int shapeId)
	{
		// Builds a fixed record for the given id: shape type 75 with flags 2560, three option
		// entries and one tertiary entry, all with constant values. No shape property is read.
		OfficeArtSpContainer result = new OfficeArtSpContainer();

		// general element data
		OfficeArtFSP spContainer = new OfficeArtFSP(shapeId, 75, 2560);
		result.addChild(spContainer);

		OfficeArtFOPT fOfficeArtFOPT = new OfficeArtFOPT();
		fOfficeArtFOPT.addProperty(new OfficeArtFOPTE((short) 127, 20971840));
		fOfficeArtFOPT.addProperty(new OfficeArtFOPTE((short) 256, -65520));
		fOfficeArtFOPT.addProperty(new OfficeArtFOPTE((short) 257, 65520));

		OfficeArtTertiaryFOPT tertiaryFopt = new OfficeArtTertiaryFOPT();
		tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 1343, 65537));

		result.addChild(fOfficeArtFOPT);
		result.addChild(tertiaryFopt);

		return result;
	}		

	/**
	 * Builds a shape record from the shape's properties. Many properties are read without a null
	 * check, among them line width, line style, fill type, wrap type and rotation, so they must be
	 * present or a NullPointerException is thrown.
	 */
	private OfficeArtSpContainer createShapeContainer(Shape shape, boolean isInGroup)
	{
		// Shape flags always include 0x200 and 0x800, plus 2 inside a group; applyShapeFlags adds
		// the flip bits.
		IntHolder flags = new IntHolder();
		{ // setting flags
			if (isInGroup)
				flags._value |= 2;

			flags._value |= 0x200;
			flags._value |= 0x800;
		}
		
		OfficeArtSpContainer shapeContainer = new OfficeArtSpContainer();
		OfficeArtFOPT fopt = new OfficeArtFOPT();
		OfficeArtTertiaryFOPT tertiaryFopt = new OfficeArtTertiaryFOPT();

		OfficeArtChildAnchor childAnchor = createChildAnchor(shape, applyRotation(fopt, shape));

		applyShapeFlags(flags, shape);

		AdjustmentProperty adjProp =
			(AdjustmentProperty)shape.getProperty(GraphicsProperties.adjustments);
		if (adjProp != null) {
			// The cases fall through, so a count of n writes adjustments n-1 down to 0 into
			// options 326+n down to 327. Example: a count of 3 writes 329, 328 and 327. Counts of
			// 0 or above 8 write none.
			switch (adjProp.getAdjustmentCount())
			{
				case 8:
					fopt.addProperty(new OfficeArtFOPTE((short) 334,
											adjProp.getAdjustment(7)));
				case 7:
					fopt.addProperty(new OfficeArtFOPTE((short) 333,
											adjProp.getAdjustment(6)));
				case 6:
					fopt.addProperty(new OfficeArtFOPTE((short) 332,
											adjProp.getAdjustment(5)));
				case 5:
					fopt.addProperty(new OfficeArtFOPTE((short) 331,
											adjProp.getAdjustment(4)));
				case 4:
					fopt.addProperty(new OfficeArtFOPTE((short) 330,
											adjProp.getAdjustment(3)));
				case 3:
					fopt.addProperty(new OfficeArtFOPTE((short) 329,
											adjProp.getAdjustment(2)));
				case 2:
					fopt.addProperty(new OfficeArtFOPTE((short) 328,
											adjProp.getAdjustment(1)));
				case 1:
					fopt.addProperty(new OfficeArtFOPTE((short) 327,
											adjProp.getAdjustment(0)));
			}
		}

		// Setting shape coordinates, except for shape types 3, 4, 6 and 7.
		if ((shape.getType() != 6) &&
				(shape.getType() != 3) &&
				(shape.getType() != 7) &&
				(shape.getType() != 4)) {

			// Position and size must both be present. Left and top are written only when non-zero,
			// and right and bottom only when not 21600. Position (0, 0) with size (21600, 10800)
			// writes just option 323 = 10800.
			SizeProperty size = (SizeProperty)shape.getProperty(GraphicsProperties.size);
			PointProperty pos = (PointProperty)shape.getProperty(GraphicsProperties.position);

			if (pos.getX() != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 320, pos.getX()));
			if (pos.getY() != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 321, pos.getY()));		

			if (pos.getX() + size.getWidth() != 21600)
				fopt.addProperty(new OfficeArtFOPTE((short) 322, pos.getX() + size.getWidth()));
			if (pos.getY() + size.getHeight() != 21600)
				fopt.addProperty(new OfficeArtFOPTE((short) 323, pos.getY() + size.getHeight()));
		}

		Integer shapeType = null;
		// Types 0 and 9 take their shape type from the blipType property and get option 324 = 4,
		// plus path and formula data from ShapeGeometryConverter. Types 3, 4, 6 and 7 map to fixed
		// shape types 3, 20, 1 and 2.
		switch (shape.getType()) {
			case 0:
			case 9:
				int shapeTypeValue = ((IntProperty)shape.getProperty(GraphicsProperties.blipType)).getValue();
				shapeType = shapeTypeValue;
				fopt.addProperty(new OfficeArtFOPTE((short) 324, 4));
				
				ShapeGeometryConverter.setPathData(shape, fopt);
				ShapeGeometryConverter.setFormulas(shape, fopt);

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
				
				// Type 7 also stores miterLimit times 21600 in option 327, truncated, so a limit
				// of 0.5 gives 10800.
				double limit = ((DoubleProperty)shape.getProperty(GraphicsProperties.miterLimit)).getValue();
				int shapePathConnectionNumberValue = (int)(limit * 21600.0);
				fopt.addProperty(new OfficeArtFOPTE((short) 327, shapePathConnectionNumberValue));							
				break;
			default:
				assert false;
				shapeType = null;
		}

		BooleanProperty propStroked = (BooleanProperty)shape.getProperty(GraphicsProperties.stroked);
		boolean stroked = (propStroked != null) ? propStroked.getValue() : false;

		BooleanProperty propFilled = (BooleanProperty)shape.getProperty(GraphicsProperties.filled);
		boolean filled = (propFilled != null) ? propFilled.getValue() : false;

		{
			// Option 383 always gets bits 0x80000 and 0x10000, plus 1 when stroked and 8 when
			// filled. Absent properties count as false, so a stroked and filled shape gives
			// 0x90009.
			int shapeProperties = 0x80000 | 0x10000;

			shapeProperties |=  (stroked) ? 1 : 0;

			shapeProperties |=  (filled) ? 8 : 0;

			fopt.addProperty(new OfficeArtFOPTE((short) 383, shapeProperties));
		}
		{
			// Property 2215 must be present; when it is true, option 447 is set to 2097184.
			boolean preferRelativeSize = ((BooleanProperty)shape.getProperty(2215)).getValue();
			if (preferRelativeSize)
				fopt.addProperty(new OfficeArtFOPTE((short) 447, 2097184));
		}

		// hidden shapes
		BooleanProperty hiddenProperty = (BooleanProperty)
										shape.getProperty(GraphicsProperties.hidden);
		
		// A hidden shape gets two option entries and two tertiary entries with fixed values. The
		// constructor marks generated shapes with wrap type 0 this way.
		if ((hiddenProperty != null) && hiddenProperty.getValue()) {
			fopt.addProperty(new OfficeArtFOPTE((short) 959, 2097152));
			fopt.addProperty(new OfficeArtFOPTE((short) 127, 20971840));
			tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 1343, 65537));			
			tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 959, 33554944));
		}

		// stroke settings
		{
			int lineWidthIntValue = ((IntProperty)shape.getProperty(GraphicsProperties.lineWidth)).getValue();
			
			// Line width is omitted when it equals 9525, and line colour when it resolves to null
			// or 0. The colour property must be non-null because getVmlColor reads it directly.
			if (lineWidthIntValue != 9525) {
				fopt.addProperty(new OfficeArtFOPTE((short) 459, lineWidthIntValue));
			}

			VMLColorProperty lineColor = (VMLColorProperty)shape.getProperty(GraphicsProperties.lineColor);
			Integer lineColorIntValue = getVmlColor(lineColor);			
			if ((lineColorIntValue != null) && (lineColorIntValue.intValue() != 0)) {
				fopt.addProperty(new OfficeArtFOPTE((short) 448, lineColorIntValue.intValue()));
			}

			DashStyleProperty dashStyleProp = (DashStyleProperty)shape.getProperty(2002);
			// The dash property must exist; a null predefined style or 0 writes nothing. Line
			// style below is omitted at 0, and join and cap at 2.
			Integer dashStyleIntValue = dashStyleProp.getPredefinedStyle();
			if ((dashStyleIntValue != null) && (dashStyleIntValue.intValue() != 0)) {
				fopt.addProperty(new OfficeArtFOPTE((short) 462, dashStyleIntValue.intValue()));
			}

			int lineStyleValue = ((IntProperty)shape.getProperty(2015)).getValue();
			if (lineStyleValue != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 461, lineStyleValue));

			int lineJoinValue = ((IntProperty)shape.getProperty(2014)).getValue();
			if (lineJoinValue != 2)
				fopt.addProperty(new OfficeArtFOPTE((short) 470, lineJoinValue));

			int lineCapValue = ((IntProperty)shape.getProperty(2006)).getValue();
			if (lineCapValue != 2)
				fopt.addProperty(new OfficeArtFOPTE((short) 471, lineCapValue));
		}

		// line end settings
		if (((BooleanProperty)shape.getProperty(2100)).getValue()) {
			// Arrow options are considered only when property 2100 is true. Arrow kinds are
			// omitted at 0, arrow widths and lengths at 1, and an absent property writes nothing.
			IntProperty lineStartArrow = (IntProperty)shape.getProperty(2020);
			if ((lineStartArrow != null) && (lineStartArrow.getValue() != 0))
				fopt.addProperty(new OfficeArtFOPTE((short) 464, lineStartArrow.getValue()));

			IntProperty lineStartArrowWidth = (IntProperty)shape.getProperty(2022);
			if ((lineStartArrowWidth != null) && (lineStartArrowWidth.getValue() != 1))
				fopt.addProperty(new OfficeArtFOPTE((short) 466, lineStartArrowWidth.getValue()));

			IntProperty lineStartArrowLength = (IntProperty)shape.getProperty(2021);
			if ((lineStartArrowLength != null) && (lineStartArrowLength.getValue() != 1))
				fopt.addProperty(new OfficeArtFOPTE((short) 467, lineStartArrowLength.getValue()));

			IntProperty lineEndArrow = (IntProperty)shape.getProperty(2003);
			if ((lineEndArrow != null) && (lineEndArrow.getValue() != 0))
				fopt.addProperty(new OfficeArtFOPTE((short) 465, lineEndArrow.getValue()));

			IntProperty lineEndArrowWidth = (IntProperty)shape.getProperty(2005);
			if ((lineEndArrowWidth != null) && (lineEndArrowWidth.getValue() != 1))
				fopt.addProperty(new OfficeArtFOPTE((short) 468, lineEndArrowWidth.getValue()));

			IntProperty lineEndArrowLength = (IntProperty)shape.getProperty(2004);
			if ((lineEndArrowLength != null) && (lineEndArrowLength.getValue() != 1))
				fopt.addProperty(new OfficeArtFOPTE((short) 469, lineEndArrowLength.getValue()));
		}

		// Filling settings
		{
			// Unlike in createFillOptions, fill type, angle, focus and focus X/Y are required
			// here, while opacity, back opacity and gradient may be absent.
			int fillTypeValue = mapWrapType(((IntProperty)shape.getProperty(2217)).getValue());
			if (fillTypeValue != 0) {
				fopt.addProperty(new OfficeArtFOPTE((short) 384, fillTypeValue));
			}

			// Fill colour and second fill colour are omitted when null or 16777215. Both
			// properties must exist, since getVmlColor reads them.
			Integer fillColorVmlIntValue = getVmlColor((VMLColorProperty)shape.getProperty(GraphicsProperties.fillColor));
			if ((fillColorVmlIntValue != null) && (fillColorVmlIntValue.intValue() != 16777215)) {
				fopt.addProperty(new OfficeArtFOPTE((short) 385, fillColorVmlIntValue.intValue()));
			}

			DoubleProperty opacity =
										(DoubleProperty)shape.getProperty(GraphicsProperties.opacity);
			if (opacity != null) {
				int fillOpacityIntValue = toFixedPoint(opacity.getValue());
				if (fillOpacityIntValue != 65536)
					fopt.addProperty(new OfficeArtFOPTE((short) 386, fillOpacityIntValue));
			}

			Integer fillColor2 = getVmlColor((VMLColorProperty)shape.getProperty(2204));
			if ((fillColor2 != null) && (fillColor2.intValue() != 16777215)) {
				fopt.addProperty(new OfficeArtFOPTE((short) 387, fillColor2.intValue()));
			}

			DoubleProperty backOpacity = (DoubleProperty)shape.getProperty(2214);
			if (backOpacity != null) {
				int backOpacityIntValue = toFixedPoint(backOpacity.getValue());
				if (backOpacityIntValue != 65536)
					fopt.addProperty(new OfficeArtFOPTE((short) 388, backOpacityIntValue));
			}

			int angleIntVal = toFixedPoint(((DoubleProperty)shape.getProperty(2201)).getValue());
			if (angleIntVal != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 395, angleIntVal));			

			int focusIntVal = ((IntProperty)shape.getProperty(2206)).getValue();
			if (focusIntVal != 0)
				fopt.addProperty(new OfficeArtFOPTE((short) 396, focusIntVal));

			double fillFocusXValue = ((DoubleProperty)shape.getProperty(2207)).getValue();
 			if (fillFocusXValue != 0) {
                int fillFocusXIntVal = toFixedPoint(fillFocusXValue);
 				fopt.addProperty(new OfficeArtFOPTE((short) 397, fillFocusXIntVal));
 				fopt.addProperty(new OfficeArtFOPTE((short) 399, fillFocusXIntVal));
 			}

			double fillFocusYValue = ((DoubleProperty)shape.getProperty(2208)).getValue();
 			if (fillFocusYValue != 0) {
 				int fillFocusYIntVal = toFixedPoint(fillFocusYValue);
 				fopt.addProperty(new OfficeArtFOPTE((short) 398, fillFocusYIntVal));
 				fopt.addProperty(new OfficeArtFOPTE((short) 400, fillFocusYIntVal));
 			}

			ArrayProperty gradientColor = (ArrayProperty)shape.getProperty(2205);
			if (gradientColor != null) {
				IMsoArray array = new IMsoArray();
				for (int i = 0; i < gradientColor.size(); i++) {
					GradientColorElement element = (GradientColorElement)gradientColor.getElement(i);
					
					// color
					int colorInt = bgrToRgb(element.getColor());

					// position
					int position = toFixedPoint(element.getPercentage());					

					array.add(new GradientStop(colorInt, position));			
				}
				byte[] data = array.getData();			
				fopt.addProperty(new OfficeArtFOPTE(407,  data));
			}
		}

		// Option 390 refers to the image whose index is property 2219, appending a blip entry if
		// the image loads.
		addBlipProperty(fopt, shape, 390);

		// Handle points are written as an array of EscherPoint values in option 899, only when the
		// list has entries. Each element's X and Y must be Integer objects.
		ArrayProperty gradientColor = (ArrayProperty)shape.getProperty(GraphicsProperties.handles );
		if (gradientColor != null && gradientColor.size() > 0)
		{
			IMsoArray array = new IMsoArray();
			for (int i = 0; i < gradientColor.size(); i++) {
				PointElement element = (PointElement)gradientColor.getElement(i);
				
			    int x = ((Integer) element.getX()).intValue(); 
			    int y = ((Integer) element.getY()).intValue(); 
				array.add(
					new EscherPoint(x, y));
			}
			byte[] data = array.getData();

			fopt.addProperty(new OfficeArtFOPTE(899,  data));
		}

		int wrapType = ((IntProperty)shape.getProperty(GraphicsProperties.wrapType)).getValue();

		// Wrap type 3 combined with allowOverlap sets option 959. allowOverlap is read only for
		// wrap type 3, and then it must be present.
		if (wrapType == 3 && ((BooleanProperty)shape.getProperty(GraphicsProperties.allowOverlap)).getValue()) {
			fopt.addProperty(new OfficeArtFOPTE((short) 959, 2097184));	
		}

		// Option 260 refers to the image whose index addBlipProperty reads from the wrapDistance
		// property.
		addBlipProperty(fopt, shape, 260);

		{ // setting resize properties
			// Scale and skew are written whenever present, even at 0, in fixed point: a scale of
			// 1.5 gives 98304. scaleX goes to 258, scaleY to 256, skewX to 259 and skewY to 257.
			DoubleProperty scaleX = (DoubleProperty)shape.getProperty(GraphicsProperties.scaleX);
			if (scaleX != null) {
				int scaleXIntVal = toFixedPoint(scaleX.getValue());
				fopt.addProperty(new OfficeArtFOPTE((short) 258, scaleXIntVal));
			}
		}
		{
			DoubleProperty scaleY = (DoubleProperty)shape.getProperty(GraphicsProperties.scaleY);
			if (scaleY != null) {
				int scaleYIntVal = toFixedPoint(scaleY.getValue());
				fopt.addProperty(new OfficeArtFOPTE((short) 256, scaleYIntVal));
			}
		}
		{
			DoubleProperty skewX = (DoubleProperty)shape.getProperty(GraphicsProperties.skewX);
			if (skewX != null) {
				int skewXIntVal = toFixedPoint(skewX.getValue());
				fopt.addProperty(new OfficeArtFOPTE((short) 259, skewXIntVal));
			}
		}
		{
			DoubleProperty skewY= (DoubleProperty)shape.getProperty(GraphicsProperties.skewY);
			if (skewY != null) {
				int skewYIntVal = toFixedPoint(skewY.getValue());
				fopt.addProperty(new OfficeArtFOPTE((short) 257, skewYIntVal));
			}
		}

		Integer shapeId = lookupShapeId(shape);
        assert shapeId != null;

		// place layout identifier
		{
			// A layout id from setShapeLayoutIndex adds option 128 with the four insets, which
			// must then all be present. Option 191 is added when the aspect ratio is locked.
			Integer shapeLayoutId = activeLayoutIds.get(shape);
			if (shapeLayoutId != null) {
                fopt.addProperty(new OfficeArtFOPTE((short) 128, shapeLayoutId.intValue()));

    			// Setting text box internal margins
    			int insetLeftIntValue = ((IntProperty)shape.getProperty(GraphicsProperties.insetLeft)).getValue();
    			fopt.addProperty(new OfficeArtFOPTE((short) 129, insetLeftIntValue));

    			int insetTopIntValue = ((IntProperty)shape.getProperty(GraphicsProperties.insetTop)).getValue();
    			fopt.addProperty(new OfficeArtFOPTE((short) 130, insetTopIntValue));

    			int insetRightIntValue = ((IntProperty)shape.getProperty(GraphicsProperties.insetRight)).getValue();
    			fopt.addProperty(new OfficeArtFOPTE((short) 131, insetRightIntValue));

    			int insetBottomIntValue = ((IntProperty)shape.getProperty(GraphicsProperties.insetBottom)).getValue();
    			fopt.addProperty(new OfficeArtFOPTE((short) 132, insetBottomIntValue));

    			boolean lockAspectRatio  = ((BooleanProperty)shape.getProperty(GraphicsProperties.lockAspectRatio)).getValue();
    			if (lockAspectRatio) {
    				fopt.addProperty(new OfficeArtFOPTE((short) 191, 131074));
    			}
			}
		}

        {

        	// filling escher shape properties
            IntProperty tsplType = (IntProperty)shape.getProperty(ShapeStyleProperties.horizontalPosition);
            // Each of the four tertiary entries is written only when its property is present and
            // differs from 0 (positions) or 2 (relations). Relations above 3 are written as 1, so
            // 5 gives 1, while 0, 1 and 3 pass through.
            if ((tsplType != null) && (tsplType.getValue() != 0)) {
            	int typeValue = tsplType.getValue();
            	tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 911, typeValue));
            }

            IntProperty tsplSpecularAmt = (IntProperty)shape.getProperty(ShapeStyleProperties.horizontalRelation);
            if ((tsplSpecularAmt != null) && (tsplSpecularAmt.getValue() != 2)) {
                if (tsplSpecularAmt.getValue() > 3) {
                	tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 912, 1));
                } else {
                	int amountValue = tsplSpecularAmt.getValue();
                	tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 912, amountValue));
                }
            }

            IntProperty tsplLightFace = (IntProperty)shape.getProperty(ShapeStyleProperties.verticalPosition);
            if ((tsplLightFace != null) && (tsplLightFace.getValue() != 0)) {
                int lightFaceValue = tsplLightFace.getValue();   
                tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 913, lightFaceValue));
            }

            IntProperty tsplSpecularTop = (IntProperty)shape.getProperty(ShapeStyleProperties.verticalRelation);
            if ((tsplSpecularTop != null) && (tsplSpecularTop.getValue() != 2)) {
                if (tsplSpecularTop.getValue() > 3) {
                	tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 914, 1));
                } else {
                    int specularTopValue = tsplSpecularTop.getValue();   
                    tertiaryFopt.addProperty(new OfficeArtFOPTE((short) 914, specularTopValue));
                }
 			}

        }

		// The record id comes from the active map, so the shape, or the group containing it, must
		// have been given an id in the drawing being written.
		int tsplCompositeGrouping = activeIds.get(shape).intValue();
		// Child order is shape record, options, tertiary options, then anchor.
		shapeContainer.addChild(new OfficeArtFSP(tsplCompositeGrouping, shapeType, flags._value));

		if (fopt.getVersion() > 0) {
 			shapeContainer.addChild(fopt);
 		}

		if (tertiaryFopt.getVersion() > 0) {
			shapeContainer.addChild(tertiaryFopt);
		}

 		if (childAnchor != null) {
 			shapeContainer.addChild(childAnchor);
 		}

 		return shapeContainer;
	}

	/**
	 * Returns the child anchor or null. Type 4 uses its offset properties only when embedded and
	 * returns null otherwise. Other types read the anchor from the shadowProps container and need
	 * all four values there.
	 */
	private OfficeArtChildAnchor createChildAnchor(Shape shape, boolean rotateCenter) {
		if (shape.getType() == 4) {
			if (shape.isEmbedded()) {
				// The four values pass through unchanged as the anchor's corners; populateSpa
				// reads the same shadowOffsetX/Y as right and bottom edges.
				IntProperty xOffset = (IntProperty)shape.getProperty(GraphicsProperties.offsetX);
				IntProperty yOffset = (IntProperty)shape.getProperty(GraphicsProperties.offsetY);
				
				IntProperty width = (IntProperty)shape.getProperty(GraphicsProperties.shadowOffsetX);
				IntProperty height = (IntProperty)shape.getProperty(GraphicsProperties.shadowOffsetY);

	  			OfficeArtChildAnchor anchor = new OfficeArtChildAnchor(												
													xOffset.getValue(), yOffset.getValue(),
													width.getValue(), height.getValue());
	  			return anchor;
			}
		} else {		
			// the anchor is taken from the shape style properties
			ContainerProperty shadowProps = (ContainerProperty)shape.getProperty(GraphicsProperties.shadowProps);
			if (shadowProps != null)
			{
	            IntProperty shpAnchorLeft = (IntProperty)shadowProps.getProperties().getProperty(ShapeStyleProperties.anchorLeft);
	            IntProperty shpAnchorTop = (IntProperty)shadowProps.getProperties().getProperty(ShapeStyleProperties.anchorTop);
	            IntProperty shpAnchorWidth = (IntProperty)shadowProps.getProperties().getProperty(ShapeStyleProperties.width);
	            IntProperty shpAnchorHeight = (IntProperty)shadowProps.getProperties().getProperty(ShapeStyleProperties.height);

	            if ((shpAnchorLeft != null) && (shpAnchorTop != null) &&
	                (shpAnchorWidth != null) && (shpAnchorHeight != null))
	            {							
					int anchorLeft = shpAnchorLeft.getValue();
					int anchorTop = shpAnchorTop.getValue();
					int anchorWidth = shpAnchorWidth.getValue();
					int anchorHeight = shpAnchorHeight.getValue();
					
					int resultLeft = anchorLeft;
					int resultTop = anchorTop;
					int resultWidth = anchorWidth;
					int resultHeight = anchorHeight;
					
    				// For a shape turned near 90 or 270 degrees, width and height swap around the
    				// same centre. Example: left 100, top 200, width 400 and height 100 give a
    				// delta of 150, so the anchor becomes (250, 50, 350, 450), with the centre
    				// still at (300, 250).
    				if (rotateCenter) {
    					// swap width and height around the center of the anchor
    					double deltaX = anchorWidth/2.0 - anchorHeight/2.0;
    					double deltaY = deltaX;
    					resultLeft = (int)(anchorLeft + deltaX);
    					resultTop = (int)(anchorTop - deltaY);
    					resultWidth = anchorHeight;
    					resultHeight = anchorWidth;
    				}

    				// The anchor takes right and bottom edges, so left and top are added to width
    				// and height.
    				OfficeArtChildAnchor anchor = new OfficeArtChildAnchor(
	                												resultLeft, resultTop,
	                												resultLeft + resultWidth,
	                												resultTop + resultHeight);
	                return anchor;
	            }
			}
		}
		return null;
	}

    /**
     * Adds 0x40 for a horizontal flip and 0x80 for a vertical flip; absent flip properties leave
     * the flags unchanged.
     */
    private void applyShapeFlags(IntHolder flags, Shape shape)
    {
		BooleanProperty flipH = (BooleanProperty)shape.getProperty(ShapeStyleProperties.flipH);
		if ((flipH != null) && flipH.getValue())
			flags._value |= 0x40;

		BooleanProperty flipV = (BooleanProperty)shape.getProperty(ShapeStyleProperties.flipV);
		if ((flipV != null) && flipV.getValue())
			flags._value |= 0x80;
    }

    // Writes the rotation and returns whether the shape is turned by about 90 or 270 degrees.
    private boolean applyRotation(OfficeArtFOPT opt, Shape shape)
    {
        // The rotation property must be present; the angle is in degrees.
        double rotation = ((DoubleProperty)shape.getProperty(ShapeStyleProperties.rotationAngle)).getValue();
        
        // A negative angle is mapped into 0 to 360: -30 becomes 330, and so does -390. An angle of
        // -360 becomes 360, which the remainder below turns into 0.
        if (rotation < 0) {
            double rotationValue = -rotation;
            rotationValue %= 360.0;
            rotationValue = -rotationValue;
            rotation = 360.0 + rotationValue;
        }
        // A positive angle is reduced the same way, so 450 becomes 90 and is written as 5898240.
        // An angle of 0 writes no option 4.
        double dval = rotation % 360.0;
        if (dval != 0) {
            int fixedPoint = toFixedPoint(dval);
            opt.addProperty(new OfficeArtFOPTE((short) 4, fixedPoint));
        }
        // The bounds are exclusive, so exactly 45, 135, 225 or 315 degrees return false and the
        // anchor is not swapped.
        return ((dval > 45) && (dval < 135)) || ((dval > 225) && (dval < 315));
    }

	/**
	 * Converts BGR color to RGB color.
	 *
	 * @param color BGR color.
	 * @return RGB color.
	 */
	protected static int bgrToRgb(int color)
	{
		// Swaps the low and third bytes and keeps the middle one; the top byte is dropped.
		// Example: 0x112233 becomes 0x332211, and 0xAA112233 gives the same result.
		int b = color & 0xff;
		int g = color & 0xff00;
		int r = color & 0xff0000;
		return (r >> 16) | g | (b << 16);
	}

	/**
	 * Resolves a colour property to an option value; the property must be non-null. Colour type 0
	 * is byte-swapped, and type 1 is built from scheme index and operation. Any other type, or a
	 * scheme operation other than 0 or 1, returns null, and callers then write nothing.
	 */
	protected static Integer getVmlColor(VMLColorProperty prop)
	{
		Integer result;
		if (prop.getColorType() == 0)	{
			result = bgrToRgb(prop.getRgb());
		} else if (prop.getColorType() == 1) {
			int alpha = 16;
			int red = prop.getSchemeIndex();
			int green = 1;
			if (prop.getSchemeOperation() == 0)
				green = 1;
			else if (prop.getSchemeOperation() == 1)
				green = 2;
			else {
				assert false;
				green = 0;
			}

			// The packed value has 16 in the top byte, the scheme index masked to one byte, the
			// operation code 1 or 2 in the next byte, and 0xf0 at the bottom. Index 5 with
			// operation 0 gives 0x100501F0.
			int schemeColor = (alpha << 24 & 0xff000000) | (red << 16 & 0xff0000) | (green << 8 & 0xff00) | 0xf0;

			result = (green != 0) ? schemeColor : null;
		} else {
			assert false;
			result =  null;
		}
		return result;
	}	

	/**
	 * Converts to 16.16 fixed point, truncating toward zero: 0.5 gives 32768, -0.25 gives -16384
	 * and 1.00001 gives 65536. Values beyond the int range are clamped by the cast to
	 * Integer.MIN_VALUE or Integer.MAX_VALUE.
	 */
	private int toFixedPoint(double value)
	{
		return (int)(65536.0 * value);
	}

	/**
	 * Maps the model's type codes to option values, for fill types as well as wrap types; 3 and 4
	 * share 5. Any code not listed, including 0, 5, 7 and negatives, returns 0, which callers
	 * treat as no entry.
	 */
	private int mapWrapType(int drawingWrapType)
	{
		switch (drawingWrapType) {				
			case 1:
				return 3;
			case 2:
				return 7;				
			case 3:
			case 4:				
				return 5;
			case 6:
				return 1;
			case 8:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * Fills the anchor rectangle and wrap fields of the given SPA from the shape, converting
	 * coordinates to twips, and returns the same object.
	 */
	public static SPA populateSpa(VectorGraphic vectorGraphic, SPA SPA) {
		Shape shape = vectorGraphic.getShape();

        int left;
        int top;
        int widthValue;
        int heightValue;

        // Type 4 reads offsets as left and top and shadowOffsetX/Y as right and bottom edges, so
        // width and height are differences. Other types read absolute position and size directly.
        if (shape.getType() != 4) {
            left = UnitConverter.toTwips(((IntProperty)shape.getProperty(ShapeStyleProperties.absoluteLeft)).getValue());
            top = UnitConverter.toTwips(((IntProperty)shape.getProperty(ShapeStyleProperties.absoluteTop)).getValue());

            widthValue = UnitConverter.toTwips(((IntProperty)shape.getProperty(ShapeStyleProperties.width)).getValue());
            heightValue = UnitConverter.toTwips(((IntProperty)shape.getProperty(ShapeStyleProperties.height)).getValue());
        } else {
            left = UnitConverter.toTwips(((IntProperty)shape.getProperty(GraphicsProperties.offsetX)).getValue());
            top = UnitConverter.toTwips(((IntProperty)shape.getProperty(GraphicsProperties.offsetY)).getValue());

            widthValue = UnitConverter.toTwips(((IntProperty)shape.getProperty(GraphicsProperties.shadowOffsetX)).getValue());
            widthValue = widthValue - left;
            heightValue = UnitConverter.toTwips(((IntProperty)shape.getProperty(GraphicsProperties.shadowOffsetY)).getValue());
            heightValue = heightValue - top;
        }

        // Same swap as createChildAnchor, with the same exclusive 45-135 and 225-315 ranges,
        // applied to the rotationAngle value as stored. Example in twips: left 0, top 0, width
        // 2000 and height 1000 give a delta of 500, so the rectangle becomes (500, -500, 1500,
        // 1500).
        double rotation = ((DoubleProperty)shape.getProperty(ShapeStyleProperties.rotationAngle)).getValue();

        if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))) {
		    // swap width and height around the center of the anchor
            double deltaX = widthValue / 2.0 - heightValue / 2.0;
            double deltaY = deltaX;
		    left = (int)(left + deltaX);
		    top = (int)(top - deltaY);
		    int width = heightValue;
		    int height = widthValue;
		    
		    widthValue = width;
		    heightValue = height;
        }
    	
        SPA.setXaLeft(left);
		SPA.setYaTop(top);
        SPA.setXaRight(left + widthValue);
        SPA.setYaBottom(top + heightValue);

		// When allowOverlap is present, it sets the below-text flag and wr to 3.
		BooleanProperty allowOverlap = (BooleanProperty)shape.getProperty(GraphicsProperties.allowOverlap);
		if (allowOverlap != null) {
			SPA.setFBelowText(allowOverlap.getValue());
			SPA.setWr((short) 3);
		}

        // bx and by come from the rotation and flipMode properties, truncated to short. wrapType
        // then sets wr, and wrapSide sets wrk when present.
        SPA.setBx((short)((IntProperty)shape.getProperty(GraphicsProperties.rotation)).getValue());
        SPA.setBy((short)((IntProperty)shape.getProperty(GraphicsProperties.flipMode)).getValue());

        SPA.setWr((short)((IntProperty)shape.getProperty(GraphicsProperties.wrapType)).getValue());
        IntProperty wraptype = (IntProperty)shape.getProperty(GraphicsProperties.wrapSide);
        if ( wraptype != null ) {
            SPA.setWrk((short) wraptype.getValue());
        }
		// A hidden shape also locks the anchor and sets wr to 3, after the wrap type has been
		// applied.
		BooleanProperty lockAnchor = (BooleanProperty)shape.getProperty(GraphicsProperties.hidden);
		if (lockAnchor != null && lockAnchor.getValue()) {
			SPA.setFAnchorLock(lockAnchor.getValue());
			SPA.setWr((short) 3);
		}

		return SPA;
	}

	/**
	 * Returns the id of an element in the chosen map whose relativeHeight equals zOrder, or -1 if
	 * there is none. The map is scanned in HashMap order, so when several elements share a
	 * z-order, which one is returned is not defined.
	 */
	public int findShapeId(int zOrder, boolean isMain)
	{
		HashMap<Element, Integer> ids = isMain ? mainIds : groupIds;

		Iterator<Element> it = ids.keySet().iterator();
		while (it.hasNext()) {
			Element shape =  it.next();

			IntProperty zOrderProp = (IntProperty)shape.getProperty(GraphicsProperties.relativeHeight);
			if (zOrderProp != null && zOrderProp.getValue() == zOrder)
				return ids.get(shape).intValue();			
		}
		return -1;
	}

	/**
	 * Finds the graphic whose textbox, looked up by its relativeHeight in the main or secondary
	 * navigator, is the very range passed, compared by reference. Before returning that graphic's
	 * id, it stores textbox properties with entry 1801 set to the z-order back into the navigator.
	 * The graphic must have an id in the chosen map; -1 means no match.
	 */
	public int findTextboxShapeId(DocumentRangeEditor range, boolean isMain)
	{		
		HashMap<Element, Integer> ids = isMain ? mainIds : groupIds;

		DocumentRangeNavigator p;	
		if (isMain) {
			p = wordDocument.getMainTextboxes();
		} else {
			p = wordDocument.getSecondaryTextboxes();
		}

		for (int i = 0, size = vectorGraphics.size(); i < size; i++) {
			VectorGraphic gr = vectorGraphics.get(i);

			IntProperty zOrderProp = (IntProperty)gr.getShape().getProperty(GraphicsProperties.relativeHeight);
			if (zOrderProp != null && range == p.getTextbox(zOrderProp.getValue())) {
				TextboxProperties textboxSearchCriteria = new TextboxProperties();
				textboxSearchCriteria.putProperty(1801, IntProperty.create(zOrderProp.getValue()));

				p.setTextboxProperties(textboxSearchCriteria, zOrderProp.getValue());

				return ids.get(gr.getShape()).intValue();
			}
		}
		return -1;
	}

	/**
	 * Links the element whose id is autoShapeId to a layout: layoutIndex 0 stores 65536, and 2
	 * stores 196608. Only the first matching element is changed, and an unknown id changes
	 * nothing.
	 */
	public void setShapeLayoutIndex(int layoutIndex, int autoShapeId, boolean isMain)
	{
		HashMap<Element, Integer> ids = isMain ? mainIds : groupIds;
        HashMap<Element, Integer> layoutIds = isMain ? mainLayoutIds : groupLayoutIds;

		Iterator<Element> it = ids.keySet().iterator();
		while (it.hasNext()) {
			Element shape =  it.next();

			if (ids.get(shape).intValue() == autoShapeId) {
				layoutIds.put(shape, Integer.valueOf(65536 * (layoutIndex + 1)));
    			break;
			}
		}
	}

	/**
	 * Assigns unique identifier to passed object.
	 * Identifiers for each object in a tree are increasing sequentially.
	 *
	 * @param object Element to assign identifier to.
	 * @param isMain Main shape or group shape.
	 * @return Unique identifier.
	 */	
	public Integer assignShapeId(Element object, boolean isMain)
	{
		// Main ids come from idCounter and secondary ids from secondaryCounter, so each drawing
		// takes ids from its own sequence.
		HashMap<Element, Integer> ids;
		IntHolder counter;
        
        if (isMain) {
	        ids = mainIds;
	        counter = idCounter;
        } else {
	        ids = groupIds;
	        counter = secondaryCounter;
        }

		assert ids.get(object) == null;

		// The whole tree is numbered in pre-order. A group taking 1003 gives its first child 1004,
		// that child's children follow, then the next child. The return value is the root's id.
		assignIdsRecursive(object, counter, ids);

		return ids.get(object);
	}

	/**
	 * Each call consumes one value from counter. Calling it again for an element already present
	 * overwrites that element's id with a new one.
	 */
	private void assignIdsRecursive(Element object, IntHolder counter, HashMap<Element, Integer> ids)
	{
		ids.put(object, Integer.valueOf(++(counter._value)));
		
		// assign identifiers for contained objects too
		if (object instanceof Group) {
			Iterator it = ((Group)object).iterator();
			while (it.hasNext()) {
				Element el = (Element)it.next();
				assignIdsRecursive(el, counter, ids);
			}
		}
	}

	/**
	 * Checks the main map first, then the secondary map; null means no id was assigned in either.
	 */
	private Integer lookupShapeId(Element object)
	{
		Integer shapeId = mainIds.get(object);
		if (shapeId == null) {			
			shapeId = groupIds.get(object);
		} else {
			// If some of id arrays has a given object - the second must not have it.
			assert groupIds.get(object) == null;
		}
		return shapeId;
	}

	// Reuses the stored record of a shape; for a group every child must have a stored record.
	private EscherContainerRecord reuseStoredShape(Shape shape, int layoutIndex)
	{
		// Reuses the record held in the shape's storedRecord property when it is an
		// OfficeArtSpContainer, otherwise returns null. That record gets its id set from the
		// active map. For a plain shape, it also gets the layout id, blip references and option
		// 769 update.
		SimpleUnknownSerializableProperty prop =
			(SimpleUnknownSerializableProperty)shape.getProperty(GraphicsProperties.storedRecord);

		OfficeArtSpContainer shapeData = null;
		if (prop != null && prop.getData() instanceof OfficeArtSpContainer) {
			// A group is reused only if every child, cast to Shape, also has a reusable record.
			// One child without one makes the whole group return null, so it is rebuilt from its
			// properties.
			if (shape instanceof Group) {
				// container builder
				OfficeArtSpgrContainer groupData = new OfficeArtSpgrContainer();

				// shape headers
				shapeData = (OfficeArtSpContainer)prop.getData();
				shapeData.getShape().setSpid(activeIds.get(shape).intValue());
				groupData.addChild(shapeData);

				Iterator it = ((Group)shape).iterator();
				while (it.hasNext()) {
					Shape element = (Shape)it.next();

					EscherContainerRecord child =
						reuseStoredShape(element, -1);

					if (child != null )
						groupData.addChild(child);
					else
						return null;
				}

				return groupData;
			} else {
				shapeData = (OfficeArtSpContainer)prop.getData();
				shapeData.getShape().setSpid(activeIds.get(shape).intValue());

				// setting links to layouts
                Integer layoutId = activeLayoutIds.get(shape);
				// Writes the layout link as option 128, the same way createShapeContainer does.
				if (layoutId != null) {
					shapeData.getFopt().addProperty(new OfficeArtFOPTE((short) 128,
                            layoutId.intValue()));
				}

				// re-adding the blip references
				addBlipProperty(shapeData.getFopt(), shape, 390);
				addBlipProperty(shapeData.getFopt(), shape, 260);

				// pointing to the layout shape
				if (layoutIndex != -1) {
					OfficeArtFOPTE fopte = shapeData.getFopt().findProperty(769);
					assert fopte != null;
					if (fopte != null) {
						shapeData.getFopt().addProperty(
                                new OfficeArtFOPTE((short) 769, layoutIndex));
					}
				}

			}
		}
		return shapeData;
	}

	/**
	 * Loads one image, appends it to blipStore and writes the 1-based entry position under opCode.
	 * Option 390 takes its image index from property 2219, and option 260 from the wrapDistance
	 * property. A missing property writes nothing, and a failed load logs a warning and writes
	 * nothing. The image source is released either way.
	 */
	private void addBlipProperty(OfficeArtFOPT fopt, Shape shape, int opCode)
	{
		IntProperty textboxProp;
		if (opCode == 390) {
			textboxProp =
				(IntProperty)shape.getProperty(2219);
		} else {
			assert opCode == 260;
			textboxProp =
				(IntProperty)shape.getProperty(GraphicsProperties.wrapDistance);
		}
		if (textboxProp != null) {
			try {
				int index = textboxProp.getValue();				
				IImageSource imageData =  wordDocument.getImageSource(index);
				ImageInfo imageInfo = imageInfoReader.getImageInfo(imageData);

				if (imageInfo != null) {
					IntHolder bitCount = new IntHolder();
					EscherBlipRecord blip = EscherBlipFactory.createFromImage(imageData, imageInfo, bitCount);
					assert blip != null;
					OfficeArtFBSE fbse = new OfficeArtFBSE(blip, (short)bitCount._value);

					blipStore.add(fbse);
					fopt.addProperty(new OfficeArtFOPTE(
									(short) opCode,
									blipStore.size()));
				}
			} catch (Exception e) {
				if (DebugFlags.DEBUG) {e.printStackTrace();}
				Log.w("DocumentToEscher", "Loading blip failed.");
			}
			wordDocument.releaseImageSource(textboxProp.getValue());
		}
	}

    /**
     * Orders vector graphics by ascending zIndex, which must be present on each shape compared. A
     * null argument compares equal to anything.
     */
    class ZOrderComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareZOrder((VectorGraphic)o1, (VectorGraphic)o2);
        }

        public int compareZOrder(VectorGraphic size1, VectorGraphic size2)
        {
            if ((size1 != null) && (size2 != null))
            {
                int relativeHeight1 = ((IntProperty)size1.getShape().getProperty(ShapeStyleProperties.zIndex)).getValue();
                int relativeHeight2 = ((IntProperty)size2.getShape().getProperty(ShapeStyleProperties.zIndex)).getValue();

                if (relativeHeight1 < relativeHeight2)
                    return -1;
                if (relativeHeight1 > relativeHeight2)
                    return 1;
            }
            
            return 0;
        }
    }

}
