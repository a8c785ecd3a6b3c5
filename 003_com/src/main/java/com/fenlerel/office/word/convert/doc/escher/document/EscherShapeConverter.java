/*
 * Converts the drawing records of a doc-format file into the document model's Shape, ShapeTemplate
 * and Group elements. The public entry points are convert, for a floating shape located by an SPA
 * anchor, and convertPicture, for an inline picture. Both reach convertSpShape, which reads
 * options from a shape container's primary and tertiary option records into GraphicsProperties and
 * into nested style, stroke and fill containers. Groups are walked by convertGroup and
 * convertGroupChild, which call back into convertSpShape, and a shape that names a template starts
 * another lookup along the same path. Images found on the way are registered with the shared
 * DocumentElements, and properties refer to them by the index it returns.
 */
package com.fenlerel.office.word.convert.doc.escher.document;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.doc.DocDrawing;
import com.fenlerel.office.word.convert.doc.escher.BlipStoreEntry;
import com.fenlerel.office.word.convert.doc.escher.EscherOptRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtChildAnchor;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDgContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtDggContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPT;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFOPTE;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtFSPGR;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtSpgrContainer;
import com.fenlerel.office.word.convert.doc.escher.officeart.OfficeArtTertiaryFOPT;
import com.fenlerel.office.word.convert.doc.model.TextboxInfo;
import com.fenlerel.office.word.convert.doc.model.PropertyRecordTable;
import com.fenlerel.office.word.convert.doc.model.EscherRecordHolder;
import com.fenlerel.office.word.convert.doc.model.PICFAndOfficeArtData;
import com.fenlerel.office.word.convert.doc.model.SPA;
import com.fenlerel.office.word.convert.docx.vml.OvalShapeHandler;
import com.fenlerel.office.word.convert.docx.vml.PathHandler;
import com.fenlerel.office.word.convert.docx.vml.RoundRectShapeHandler;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownSerializableProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowOffsetProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.TextPathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class EscherShapeConverter
{
	/**
	 * Only convert sets these two lookup tables, and it resets them to null when it finishes.
	 * While they are set, convertSpShape maps option 128 to an entry of blips and then to an index
	 * through blipIndices. When they are null, as under convertPicture, the `blips != null` check
	 * skips that mapping.
	 */
	private HashMap<TextboxInfo, Integer> blipIndices;
	private PropertyRecordTable blips;
	
	/**
	 * Supplies the drawing containers, which convert indexes and the template lookup searches at
	 * entries 0 and 1. It also supplies the drawing group whose blip store serves fill and picture
	 * images.
	 */
	private EscherRecordHolder recordHolder;
	/**
	 * Receives every image registered during conversion, and the index it returns is what the
	 * image-related properties store.
	 */
	private DocumentElements drawingRegistry;
    /**
     * Used only by applyPredefinedGeometry, for shape types that neither the switch in
     * convertSpShape nor the text-type ranges handle.
     */
    private DocPredefinedShapeConverter predefinedShapes = new DocPredefinedShapeConverter(true);

	public EscherShapeConverter(EscherRecordHolder recordHolder, DocumentElements drawingRegistry)
	{
		this.recordHolder = recordHolder;
		this.drawingRegistry = drawingRegistry;
	}
	
	/**
	 * Looks only among the direct children of the drawing's top-level group. The embedded flag
	 * selects the negative z-index band in convertGroupChild.
	 */
	private Element convertDgShape(OfficeArtDgContainer drawing, int shapeId, boolean embedded)
	{
		return convertGroupChild(drawing.getSpgrContainer(), shapeId, embedded);
	}
	
	/**
	 * Builds one element from a shape container. It returns null when the shape type has no
	 * predefined geometry or when option 959 hides a non-template shape. The template must be
	 * resolved before applyAdjustments runs, because that method falls back to the template's
	 * adjustments when the shape has none of its own.
	 */
	private Element convertSpShape(OfficeArtSpContainer sp)
	{
		OfficeArtFOPT opt = sp.getOpt();
		OfficeArtTertiaryFOPT opt2 = sp.getTertiaryOpt();
		
		GraphicsProperties props = new GraphicsProperties();
		ShapeStyleProperties styleProps = new ShapeStyleProperties();
		StrokeProperties strokeProperties = new StrokeProperties();
		FillProperties fillProperties = new FillProperties();
		// Keeps the source container on the result, so the raw records stay reachable from the
		// converted element.
		props.setProperty(GraphicsProperties.unknownPropertyFour, new SimpleUnknownSerializableProperty(sp));

		// These four coordinate-space options default to 0, 0, 21600 and 21600 when they are
		// absent or stored as complex data.
		int x1 = getIntProperty(opt, 321, 0);
		int y1 = getIntProperty(opt, 320, 0);
		int x2 = getIntProperty(opt, 322, 21600);
		int y2 = getIntProperty(opt, 323, 21600);
		PointProperty origin = new PointProperty(x1, y1);
		SizeProperty extent = new SizeProperty(x2-y1, y2-x1);
		props.setProperty(GraphicsProperties.origin, origin);
		props.setProperty(GraphicsProperties.extent, extent);
		
		// The -1 sentinel means option 128 is absent or complex, and that skips all text-box
		// handling below.
		int bliptoContains = getIntProperty(opt, 128, -1);
		if (bliptoContains != -1)
		{
			assert blipIndices != null && blips != null;
			if (blips != null)
			{
				// The upper 16 bits hold a 1-based index. For example, 0x20000 / 0x10000 = 2, and
				// minus 1 gives entry 1 of blips.
				int blipIndex = bliptoContains/0x10000-1;
				assert blipIndex >= 0 && blipIndex < blips.getLength();
				TextboxInfo key = (TextboxInfo) blips.getEntry(blipIndex);
				Integer drawingIndex = blipIndices.get(key);
				assert drawingIndex != null;
				props.setProperty(GraphicsProperties.shapeId, IntProperty.valueOf(drawingIndex));
				
				// These inset defaults apply only when an inset option is missing, and they are
				// written only when the blips lookup ran.
				props.setProperty(GraphicsProperties.leftInset, IntProperty.valueOf(getIntProperty(opt, 129, 91440)));
				props.setProperty(GraphicsProperties.topInset, IntProperty.valueOf(getIntProperty(opt, 130, 45720)));
				props.setProperty(GraphicsProperties.rightInset, IntProperty.valueOf(getIntProperty(opt, 131, 91440)));
				props.setProperty(GraphicsProperties.bottomInset, IntProperty.valueOf(getIntProperty(opt, 132, 45720)));
			}

			// Both 0x00020000 and 0x00000002 must be set. The same paired-bit test appears below
			// for options 1087, 1343, 255, 575 and 959.
			Integer pictureFlags = getIntProperty(opt, 191, null);
			if (pictureFlags != null)
			{
				if ((pictureFlags & 0x00020000) != 0 && (pictureFlags & 0x00000002) != 0)
				{
					props.setProperty(GraphicsProperties.fitShapeToText, BooleanProperty.trueValue);
					props.setProperty(GraphicsProperties.filled, BooleanProperty.trueValue);
				}
			}
		}

		// Decides between ShapeTemplate and Shape. It must come before the template lookup, which
		// asserts that a template never has a template itself.
		Integer geometryFlags = getIntProperty(opt2, 1087, null);
		boolean useTemplates = false;
		if (geometryFlags != null)
		{
			if ((geometryFlags & 0x00020000) != 0 && (geometryFlags & 0x00000002) != 0)
				useTemplates = true;
		}
		
		Shape shape;
		if (useTemplates)
			shape = new ShapeTemplate();
		else
			shape = new Shape();
		
		// When both bits are set, shapeState becomes 0 and lineJoin is set here; otherwise
		// shapeState becomes 1. convert fills lineJoin from the SPA only when this branch left it
		// unset.
		Integer emuFlags = getIntProperty(opt2, 1343, null);
		if (emuFlags != null && (emuFlags & 0x00010000) != 0 && (emuFlags & 0x00000001) != 0)
		{
			styleProps.setProperty(ShapeStyleProperties.shapeState, IntProperty.valueOf(0));
			props.setProperty(GraphicsProperties.lineJoin, IntProperty.valueOf(0));
		}
		else
			styleProps.setProperty(ShapeStyleProperties.shapeState, IntProperty.valueOf(1));
		
		// Option 769 gives another shape's id. Drawing 0 is searched first and drawing 1 only if
		// that finds nothing, both as not embedded, so the template gets a non-negative z-index.
		// The search recurses through convertSpShape, so the template's options are fully
		// converted before this shape continues.
		Integer templateShapeId = getIntProperty(opt, 769, null);
		if (templateShapeId != null)
		{
			assert !(shape instanceof ShapeTemplate);
			Element templateShape = null;
			OfficeArtDgContainer []drawings = recordHolder.getDrawings(); 
			if (drawings[0] != null)
				templateShape = convertDgShape(drawings[0], templateShapeId, false); 
			if (templateShape == null && drawings[1] != null)
				templateShape = convertDgShape(drawings[1], templateShapeId, false);
			assert templateShape instanceof ShapeTemplate;
			shape.setTemplate((ShapeTemplate) templateShape);
		}
		
		// Defaults to 1 when absent. Only the path builders in cases 0 and 100 use it.
		Integer pathExtrusion = getIntProperty(opt, 324, 1);
		assert pathExtrusion == 1 ||
			pathExtrusion == 0 ||
			pathExtrusion == 4;
		
		boolean isRotatedPreformed = false;
		// The shape type chooses the element type and its geometry. Types the named cases don't
		// cover are either text-path shapes or are looked up in the predefined table.
		switch ( sp.getFsp().getShapeType() )
		{
		case 20:
		{
			// For this type the child anchor's right and bottom values are stored as they are, so
			// they are edge coordinates, not sizes. convert later overwrites all four values from
			// the SPA for any type-4 shape.
			shape.setType(4);
			
			OfficeArtChildAnchor clientAnchor = sp.getChildAnchor();
			if ( clientAnchor != null )
			{
				props.setProperty( GraphicsProperties.offsetX, IntProperty.valueOf( clientAnchor.getLeft() ) );
				props.setProperty( GraphicsProperties.offsetY, IntProperty.valueOf( clientAnchor.getTop() ) );
				props.setProperty( GraphicsProperties.widthEmu, IntProperty.valueOf( clientAnchor.getRight() ) );
				props.setProperty( GraphicsProperties.heightEmu, IntProperty.valueOf( clientAnchor.getBottom() ) );
			}
			
			break;
		}
		case 0:
		{
			// Free-form geometry comes from the option path string. The formula guides are added
			// only when such a path exists.
			shape.setType(0);
			
			String points = ShapeGeometryConverter.buildPathString(opt, pathExtrusion);
			if (points != null)
			{
				ArrayList pathList = PathHandler.parsePathCommands(points);
				assert pathList.size() > 0;
				props.setProperty(GraphicsProperties.pathList, new ArrayProperty<>(pathList));
				ArrayList guides = ShapeGeometryConverter.parseFormulas(opt);
				if (guides != null)
					props.setProperty(GraphicsProperties.formulas, new ArrayProperty<>(guides));
			}
			else
			{
				assert false;
			}
			
			break;
		}
		case 2:
		{
			// Option 327 becomes a fraction of 21600: 5400 gives 0.25. When it is absent, the
			// default opacity value is used. The result feeds computeArcRect together with extent
			// and origin.
			shape.setType(7);
			
			double arcsize = getIntProperty(opt, 327, -1);
			if (arcsize == -1)
				arcsize = GraphicsProperties.defaultOpacity.getValue();
			else
				arcsize /= 21600.0;

			props.setProperty(GraphicsProperties.opacity, DoubleProperty.fromDouble(arcsize));
			ArrayList pathList = RoundRectShapeHandler.computeArcRect(arcsize, extent, origin);
			PathProperties path = new PathProperties();
			path.setProperty( 2110, new ArrayProperty<>( pathList ) );
			props.setProperty(GraphicsProperties.path3d, new ContainerProperty(path));
			
			break;
		}
		case 3:
		{
			// The oval outline is built from extent and origin and stored in a PathProperties
			// container under key 2110, as in case 2.
			shape.setType(3);
			
			ArrayList pathList = OvalShapeHandler.buildOvalRects(extent, origin);
			PathProperties path = new PathProperties();
			path.setProperty( 2110, new ArrayProperty<>( pathList ) );
			props.setProperty(GraphicsProperties.path3d, new ContainerProperty(path));
			
			break;
		}
		case 100:
		{
			// Unlike case 0, this case leaves the type unset and reads the formulas even when no
			// path string exists.
			String points = ShapeGeometryConverter.buildPathString(opt, pathExtrusion);
			if (points != null)
			{
				ArrayList pathList = PathHandler.parsePathCommands(points);
				assert pathList.size() > 0;
				props.setProperty(GraphicsProperties.pathList, new ArrayProperty<>(pathList));
			}

			ArrayList guides = ShapeGeometryConverter.parseFormulas(opt);
			if (guides != null)
				props.setProperty(GraphicsProperties.formulas, new ArrayProperty<>(guides));
			
			break;
		}
		default:
		{
			// Types 24..31 and 136..175 become text-path shapes of type 9. Every other type goes
			// through the predefined-geometry table.
			final int shapeType = sp.getFsp().getShapeType();
			boolean isText = (shapeType >= 136 && shapeType <= 175) || (shapeType >= 24 && shapeType <= 31);
			if (isText)
			{
				TextPathProperties path = new TextPathProperties();
				shape.setType(9);
				
				// The complex part of option 192 is decoded as UTF-16LE. Any exception is
				// swallowed and leaves the text unset.
				OfficeArtFOPTE unicodeText = opt.getOption(192);
				if (unicodeText != null && unicodeText.isComplex())
				{
					try {
						String text = new String(unicodeText.getComplexPart(), "UTF-16LE");
						// drop the trailing terminator character
						if(text.length() >= 2)
							text =text.substring(0, text.length() - 1);
						path.setProperty(2501, new StringProperty( text));
					} catch (Exception e) { }
				}
				// Option 255 sets key 2506 only when both 0x20000000 and 0x00002000 are present.
				Integer adjustmentValues = getIntProperty(opt, 255, null);
				if (adjustmentValues != null)
				{
					if ((adjustmentValues & 0x20000000) != 0 && (adjustmentValues & 0x00002000) != 0)
						path.setProperty(2506, BooleanProperty.trueValue);
				}
				props.setProperty(GraphicsProperties.extText, new ContainerProperty( path ));
			}
			else
			{
				shape.setType(0);
				// An unknown preset type returns null at once, so nothing more from this container
				// is converted and the callers drop the shape.
				if (!applyPredefinedGeometry(shapeType, props))
					return null;
			}
			break;
		}
		}
		
		// Rotation must be applied before the anchor, because applyAnchor's box swap depends on
		// the rotation result. Type 20 skips applyAnchor because case 20 already copied its
		// anchor.
		isRotatedPreformed = applyRotation( opt, styleProps, props );
		if ( sp.getFsp().getShapeType() != 20 )
		{
			applyAnchor( sp.getChildAnchor(), styleProps, isRotatedPreformed );
		}
		// Only flag bits 0x40 and 0x80 are read here, and they can only turn flipping on.
		applyLineFlags(sp.getFsp().getFlags(), styleProps);

		Boolean isOutlined = null;
		boolean isFilled = true;
		boolean isShadowed = false;
		// These option reads run in a fixed order, and each later one overrides the earlier ones:
		// 383, then 447 (the fill's flags) from the tertiary record, then 447 from the primary
		// record, then 511 (the line's flags). So the primary record's 447 decides fill and shadow
		// whenever it is present, and 511 the outline. isOutlined stays null only when neither 383
		// nor 511 is set, and that is what lets the type list below switch the stroke off.
		Integer shapeFlags = getIntProperty(opt, 383, null);
		if (shapeFlags != null)
		{
			if ((shapeFlags & 0x00010000) == 0)
				isOutlined = true;
			else 
				isOutlined = (shapeFlags & 0x00000001) != 0;
			
			if ((shapeFlags & 0x00080000) == 0)
				isFilled = true;
			else
				isFilled = (shapeFlags & 0x00000008) != 0;
		}
		shapeFlags = getIntProperty(opt2, 447, null);
		if (shapeFlags != null)
		{
			if ((shapeFlags & 0x00100000) == 0)
				isFilled = true;
			else 
				isFilled = (shapeFlags & 0x00000010) != 0;
			
			isShadowed = (shapeFlags & 0x00200000) == 0 ? false : (shapeFlags & 0x00000020) != 0;
		}
		shapeFlags = getIntProperty(opt, 447, null);
		if (shapeFlags != null)
		{
			if ((shapeFlags & 0x00100000) == 0)
				isFilled = true;
			else 
				isFilled = (shapeFlags & 0x00000010) != 0;
			
			isShadowed = (shapeFlags & 0x00200000) == 0 ? false : (shapeFlags & 0x00000020) != 0;
		}
		shapeFlags = getIntProperty( opt, 511, null );
		if ( shapeFlags != null )
		{
			isOutlined = (shapeFlags & 0x00080000) == 0 ? true : ( shapeFlags & 0x00000008 ) != 0;
		}

		// When both bits of option 959 are set on a non-template shape, everything built so far is
		// discarded and null is returned. Templates are always kept, so the shapes that refer to
		// them can still resolve them.
		shapeFlags = getIntProperty(opt, 959, null);
		if ((shapeFlags != null) && ((shapeFlags & 0x00020000) != 0) && ((shapeFlags & 0x00000002) != 0) && !useTemplates)
		{
			shape = null;
		}
		else
		{
			// The shadow result from option 447 is stored in the fill container under key 2215.
			fillProperties.setProperty( 2215, BooleanProperty.fromBoolean( isShadowed ) );

			if (isOutlined != null)
				props.setProperty(GraphicsProperties.strokeEnabled, BooleanProperty.fromBoolean( isOutlined ) );
			else if (sp.getFsp().getShapeType() == 19 ||
					 sp.getFsp().getShapeType() == 20 ||
					 sp.getFsp().getShapeType() == 37 ||
					 sp.getFsp().getShapeType() == 38 ||
					 sp.getFsp().getShapeType() == 39 ||
					 sp.getFsp().getShapeType() == 40 ||
					 sp.getFsp().getShapeType() == 85 ||
					 sp.getFsp().getShapeType() == 86 ||
					 sp.getFsp().getShapeType() == 87 ||
					 sp.getFsp().getShapeType() == 88 ||
					 sp.getFsp().getShapeType() == 185 ||
					 sp.getFsp().getShapeType() == 186)
			{
				props.setProperty(GraphicsProperties.strokeEnabled, BooleanProperty.fromBoolean(false));
			}
			props.setProperty(GraphicsProperties.fillEnabled, BooleanProperty .fromBoolean(  isFilled  ) );

			// Options 327 through 334 fill eight adjustment slots in order. A null slot keeps the
			// value from the preset or the template.
			applyAdjustments(shape,
							 props,
							 new Integer []
							 {
							 	getIntProperty(opt, 327, null), 
							 	getIntProperty(opt, 328, null), 
							 	getIntProperty(opt, 329, null), 
							 	getIntProperty(opt, 330, null), 
							 	getIntProperty(opt, 331, null), 
							 	getIntProperty(opt, 332, null),
							 	getIntProperty(opt, 333, null), 
							 	getIntProperty(opt, 334, null),
							 } );

			// Default line width is 9525 and default fill colour is 0. The colour still passes
			// through toVmlColor.
			int lineWidth = getIntProperty(opt, 459, 9525);
			props.setProperty(GraphicsProperties.strokeWeight, IntProperty.valueOf(lineWidth));

			int fillColor = getIntProperty(opt, 448, 0);
			props.setProperty(GraphicsProperties.fillColor, toVmlColor(fillColor));

			// Dash style and three other stroke values, with defaults 0, 0, 1 and 2 when absent.
			final int strokeStyle = getIntProperty( opt, 462, 0 );
			strokeProperties.setProperty(2002, new DashStyleProperty( strokeStyle ) );
			strokeProperties.setProperty(2015, IntProperty.valueOf( getIntProperty(opt, 461, 0) ) );
			strokeProperties.setProperty(2014, IntProperty.valueOf( getIntProperty( opt, 470, 1 ) ) );
			strokeProperties.setProperty(2006, IntProperty.valueOf( getIntProperty( opt, 471, 2 ) ) );
			
			final int arrowHeadStart = getIntProperty(opt, 464, 0);
			final int arrowHeadEnd = getIntProperty(opt, 465, 0);
			// An arrowhead at either end turns on key 2100 in the path container. The existing
			// path3d container from cases 2 or 3 is reused, so its key 2110 geometry survives.
			if ( arrowHeadStart != 0 || arrowHeadEnd != 0 )
			{
				ContainerProperty container = (ContainerProperty) props.getProperty( GraphicsProperties.path3d );
				PathProperties path3D;
				if ( container == null )
					path3D = new PathProperties();
				else
					path3D = (PathProperties) container.getProperties();
				path3D.setProperty( 2100, BooleanProperty.trueValue );
				props.setProperty( GraphicsProperties.path3d, new ContainerProperty( path3D ) );
			}
			// The two size options for each end default to 1, and they are written only when that
			// end has an arrowhead.
			if ( arrowHeadStart != 0 )
			{
				strokeProperties.setProperty( 2020, IntProperty.valueOf( arrowHeadStart ) );
				strokeProperties.setProperty( 2022, IntProperty.valueOf( getIntProperty( opt, 466, 1 ) ) );
				strokeProperties.setProperty( 2021, IntProperty.valueOf( getIntProperty( opt, 467, 1 ) ) );
			}
			if ( arrowHeadEnd != 0 )
			{
				strokeProperties.setProperty( 2003, IntProperty.valueOf( arrowHeadEnd ) );
				strokeProperties.setProperty( 2005, IntProperty.valueOf( getIntProperty( opt, 468, 1 ) ) );
				strokeProperties.setProperty( 2004, IntProperty.valueOf( getIntProperty( opt, 469, 1 ) ) );
			}

			// The wrap option defaults to 0, which mapTextWrap turns into 7.
			final int wrapStyle = getIntProperty(opt, 384, 0);
			fillProperties.setProperty( 2217, IntProperty.valueOf( mapTextWrap( wrapStyle ) ) );
			// Colours default to 0xFFFFFF and go through toVmlColor. The fixed-point values
			// default to 0x10000, which is 1.0.
			fillProperties.setProperty( 2203, toVmlColor( getIntProperty( opt, 385, 0xFFFFFF ) ) ); 
			fillProperties.setProperty( 2213, DoubleProperty.fromDouble( fixedToDouble( getIntProperty( opt, 386, 0x10000) ) ) );
			fillProperties.setProperty( 2204, toVmlColor( getIntProperty( opt, 387, 0xFFFFFF ) ) );
			fillProperties.setProperty( 2214, DoubleProperty.fromDouble( fixedToDouble( getIntProperty( opt, 388, 0x10000) ) ) );
			fillProperties.setProperty( 2201, DoubleProperty.fromDouble( fixedToDouble( getIntProperty( opt, 395, 0x00000000) ) ) );
			// Only the top nibble is used: 0x20000000 gives 2, which mapRelativeTo maps to 1.
			// Because the shift is signed, a value with the top bit set gives a negative number
			// and maps to 0.
			final Integer shadeType = getIntProperty( opt, 412, null );
			if ( shadeType != null )
			{
				byte type;
				type = (byte) mapRelativeTo( (shadeType & 0xFFFF0000) >> 28 );
				fillProperties.setProperty( 2211, IntProperty.valueOf( type ) );
			}
			if ( opt != null )
			{
				// The complex part of option 407 is parsed as a list of stops. Each position is
				// converted from fixed point to float and each colour from BGR to RGB. An empty
				// list writes nothing.
				final OfficeArtFOPTE fillShadeColors = opt.getOption( 407 );
				if ( fillShadeColors != null )
				{
					ArrayList<ArrayElement> list = new IMsoArray( GradientStop.ELEMENT_FACTORY, fillShadeColors.getComplexPart() ).getElements();
					ArrayList<GradientColorElement> converted = new ArrayList<GradientColorElement>();
					for ( int index = 0; index < list.size(); ++index )
					{
						GradientStop element = (GradientStop) list.get( index );
						double position = fixedToDouble( element.position );
						converted.add( new GradientColorElement( (float) position, bgrToRgb( element.color ) ) );
					}
					if ( converted.size() > 0 )
						fillProperties.setProperty( 2205, new ArrayProperty<GradientColorElement>( converted ) );
				}
			}
			// The raw option 396 value is stored as it is, without the fixed-point conversion used
			// for options 386 and 388.
			final Integer fillOpacity = getIntProperty( opt, 396, null );
			if ( fillOpacity != null )
			{
				fillProperties.setProperty( 2206, IntProperty.valueOf( fillOpacity ) );
			}
			// Both focus values are fixed point and default to 0.0.
			double focus1Raw = fixedToDouble( getIntProperty( opt, 397, 0x00000000 ) );
			double focus2Raw = fixedToDouble( getIntProperty( opt, 398, 0x00000000 ) );
			fillProperties.setProperty(2207, DoubleProperty.fromDouble(focus1Raw));
			fillProperties.setProperty(2208, DoubleProperty.fromDouble(focus2Raw));
			if ( opt != null )
			{
				// The operand is a 1-based index into the drawing group's blip store, and 0 means
				// no image. A found entry is wrapped, registered, and its registry index stored
				// under key 2219.
				OfficeArtFOPTE fillBlipOption = opt.getOption( 390 );
				if ( fillBlipOption != null && fillBlipOption.getOperand() != 0)
				{
					OfficeArtDggContainer dgg = recordHolder.getDrawingGroupData();
					if ( dgg != null )
					{
						BlipStoreEntry bse = dgg.getBlip( fillBlipOption.getOperand() - 1 );
						if ( bse != null )
						{
							DocDrawing drawingItem = new DocDrawing( bse );
							int drawingIndex = drawingRegistry.addImage( drawingItem );
							fillProperties.setProperty( 2219, IntProperty.valueOf( drawingIndex ) );
						}
					}
				}
			}
			if ( opt != null )
			{
				// The complex part of option 899 is parsed into x/y pairs, which are copied into
				// the guides property. An empty result writes nothing.
				OfficeArtFOPTE fillShadeColors = opt.getOption( 899 );
				if ( fillShadeColors != null )
				{
					ArrayList<ArrayElement> list = new IMsoArray( PointElement2.ELEMENT_FACTORY, fillShadeColors.getComplexPart() ).getElements();
					ArrayList<PointElement> converted = new ArrayList<PointElement>();
					for ( int index = 0; index < list.size(); ++index )
					{
						PointElement2 element = (PointElement2) list.get( index );
						converted.add( new PointElement( element.x, element.y ) );
					}
					if ( converted.size() > 0 )
						props.setProperty( GraphicsProperties.guides, new ArrayProperty<PointElement>( converted ) );
				}
			}
			if ( opt != null )
			{
				// Option 260 uses the same 1-based blip index when it is a simple value. The
				// registry index it yields is stored under zOrder.
				OfficeArtFOPTE fillBlipOption = opt.getOption( 260 );
				if ( fillBlipOption != null && !fillBlipOption.isComplex() )
				{
					int drawingIndex = fillBlipOption.getOperand();
					OfficeArtDggContainer dgg = recordHolder.getDrawingGroupData();
					if ( dgg != null )
					{
						BlipStoreEntry bse = dgg.getBlip( drawingIndex - 1 );
						if ( bse != null )
						{
							DocDrawing drawingItem = new DocDrawing( bse );
							drawingIndex = drawingRegistry.addImage( drawingItem );
							props.setProperty( GraphicsProperties.zOrder, IntProperty.valueOf( drawingIndex ) );
						}
					}
				}
				// Four fixed-point scale options with -1 as the sentinel. For example, 0x8000
				// gives 0.5. A stored value of -1 therefore reads as absent.
				int ix = getIntProperty( opt, 258, -1 );
				if ( ix != -1 )
				{
					props.setProperty( GraphicsProperties.scaleX, DoubleProperty.fromDouble( fixedToDouble( ix ) ) );
				}
				int iy = getIntProperty( opt, 256, -1 );
				if ( iy != -1 )
				{
					props.setProperty( GraphicsProperties.scaleY, DoubleProperty.fromDouble( fixedToDouble( iy ) ) );
				}
				int wdx = getIntProperty( opt, 259, -1 );
				if ( wdx != -1 )
				{
					props.setProperty(GraphicsProperties.percentWidth, DoubleProperty.fromDouble( fixedToDouble( wdx ) ) );
				}
				int hdy = getIntProperty( opt, 257, -1 );
				if ( hdy != -1 )
				{
					props.setProperty(GraphicsProperties.percentHeight, DoubleProperty.fromDouble( fixedToDouble( hdy ) ) );
				}
			}
			// Tertiary options 911 to 914 are copied as they are. Values 912 and 914 go to the
			// relative-position keys, and convert then prefers them over the SPA values.
			int left = getIntProperty(opt2, 911, -1);
			if (left != -1)
				styleProps.setProperty(ShapeStyleProperties.textLeft, IntProperty.valueOf(left));
			
			int top = getIntProperty(opt2, 912, -1);
			if (top != -1)
				styleProps.setProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.valueOf(top));
			
			int right = getIntProperty(opt2, 913, -1);
			if (right != -1)
				styleProps.setProperty(ShapeStyleProperties.textRight, IntProperty.valueOf( right ) );
			
			int bottom = getIntProperty(opt2, 914, -1);
			if (bottom != -1)
				styleProps.setProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.valueOf( bottom ) );

			// The shadow container is built only when both 0x00020000 and 0x00000002 of option 575
			// are set.
			shapeFlags = getIntProperty(opt, 575, null);
			if (shapeFlags != null)
			{
				if ((shapeFlags & 0x00020000) != 0 && (shapeFlags & 0x00000002) != 0)
				{
					final ShadowProperties shadowProperties = new ShadowProperties();
					int style = getIntProperty( opt, 512, SHADOW_TYPE_AUTOMATIC );
					int shadowColor = getIntProperty( opt, 513, 0x808080 );
					shadowProperties.setProperty( 2401, toVmlColor( shadowColor ) );
					// The marble style replaces the colour from option 513 with 0x808080.
					if ( style == SHADOW_TYPE_MARBLE )
						shadowProperties.setProperty( 2401, toVmlColor( 0x808080 ) );
					
					double opacity = fixedToDouble( getIntProperty( opt, 516, 0x10000 ) );
					shadowProperties.setProperty( 2413,  DoubleProperty.fromDouble( opacity ) );
					
					// Both offsets default to 25400 and are converted from EMU before they are
					// stored.
					int offsetX = getIntProperty( opt, 517, 25400 );
					int offsetY = getIntProperty( opt, 518, 25400 );

					offsetX = UnitConverter.fromEmu( offsetX );
					offsetY = UnitConverter.fromEmu( offsetY );
						
					shadowProperties.setProperty( 2410, new ShadowOffsetProperty( null, null, offsetX, offsetY ) );
						
					double originX = fixedToDouble( getIntProperty( opt, 528, 0 ) );
					double originY = fixedToDouble( getIntProperty( opt, 529, 0 ) );
					shadowProperties.setProperty( 2414, DoubleProperty.fromDouble( originX ) );
					shadowProperties.setProperty( 2415, DoubleProperty.fromDouble( originY ) );
						
					double p22x = fixedToDouble( getIntProperty( opt, 522, 0 ) );
					double p22y = fixedToDouble( getIntProperty( opt, 523, 0 ) );
					shadowProperties.setProperty( 2405, DoubleProperty.fromDouble( p22x ) );
					shadowProperties.setProperty( 2406, DoubleProperty.fromDouble( p22y ) );
					
					double p21x = fixedToDouble( getIntProperty( opt, 521, 0 ) );
					double p21y = fixedToDouble( getIntProperty( opt, 524, 0 ) );
					shadowProperties.setProperty( 2403, DoubleProperty.fromDouble( p21x ) );
					shadowProperties.setProperty( 2404, DoubleProperty.fromDouble( p21y ) );
					
					double t22x = fixedToDouble( getIntProperty( opt, 525, 0 ) );
					double t22y = fixedToDouble( getIntProperty( opt, 526, 0 ) );
					shadowProperties.setProperty( 2407, DoubleProperty.fromDouble( t22x ) );
					shadowProperties.setProperty( 2408, DoubleProperty.fromDouble( t22y ) );
					
					props.setProperty(GraphicsProperties.extShape, new ContainerProperty( shadowProperties ) );
				}
			}

			// The fill container goes under textPath, the style container under shadowProps and
			// the stroke container under textBox. convertGroupChild, convert and convertPicture
			// all read the style back from shadowProps, so these keys must stay matched.
			props.setProperty( GraphicsProperties.textPath, new ContainerProperty( fillProperties ) );
			props.setProperty( GraphicsProperties.shadowProps, new ContainerProperty( styleProps ) );
			props.setProperty( GraphicsProperties.textBox, new ContainerProperty( strokeProperties ) );
			
			shape.setProperties( props );
		}
		return shape;
	}
	
	/**
	 * Converts a nested group. Child 0 is the group's own shape container, which must have flag
	 * 0x04 clear, unlike a top-level group. It supplies the bounds and style. The remaining
	 * children are converted recursively in order, each marked embedded, and null results are
	 * dropped.
	 */
	private Element convertGroup(OfficeArtSpgrContainer spgr)
	{
		ArrayList<EscherRecord> children = spgr.getChildren();

		EscherRecord grSpRecord = children.get(0);
		assert grSpRecord instanceof OfficeArtSpContainer;
		
		OfficeArtSpContainer grSpContainer = (OfficeArtSpContainer) grSpRecord;
		assert (grSpContainer.getFsp().getFlags() & 0x04) == 0;
		
		OfficeArtFSPGR fspgr = grSpContainer.getFspgr();
		OfficeArtFOPT opt = grSpContainer.getOpt();
		OfficeArtTertiaryFOPT opt2 = grSpContainer.getTertiaryOpt();
		assert fspgr != null;

		Group group = new Group();
		
		GraphicsProperties props = new GraphicsProperties();
		props.setProperty(GraphicsProperties.unknownPropertyFour, new SimpleUnknownSerializableProperty(grSpContainer));

		int x1 = fspgr.getLeft();
		int y1 = fspgr.getTop();
		int x2 = fspgr.getRight();
		int y2 = fspgr.getBottom();
		props.setProperty(GraphicsProperties.origin, new PointProperty(x1, y1));
		// Here the extent is right minus left by bottom minus top.
		props.setProperty(GraphicsProperties.extent, new SizeProperty(x2-x1, y2-y1));
		boolean isRotated = false;
		
		ShapeStyleProperties styleProps = new ShapeStyleProperties();
		// The order is the same as in convertSpShape: rotation first, because applyAnchor's box
		// swap depends on it.
		isRotated = applyRotation(opt, styleProps, props);
		applyLineFlags(grSpContainer.getFsp().getFlags(), styleProps);
		applyAnchor(((OfficeArtSpContainer)grSpRecord).getChildAnchor(), styleProps, isRotated);
		// Option 1343 is handled here just as in convertSpShape.
		final Integer shapeFlags = getIntProperty(opt2, 1343, null);
		if (shapeFlags != null && (shapeFlags & 0x00010000) != 0 && (shapeFlags & 0x00000001) != 0)
		{
			styleProps.setProperty(ShapeStyleProperties.shapeState, IntProperty.valueOf(0));
			props.setProperty(GraphicsProperties.lineJoin, IntProperty.valueOf(0));
		}
		else
			styleProps.setProperty(ShapeStyleProperties.shapeState, IntProperty.valueOf(1));
		
		int left = getIntProperty(opt2, 911, -1);
		if (left != -1)
			styleProps.setProperty(ShapeStyleProperties.textLeft, IntProperty.valueOf(left));
		
		int top = getIntProperty(opt2, 912, -1);
		if (top != -1)
			styleProps.setProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.valueOf(top));
		
		int right = getIntProperty(opt2, 913, -1);
		if (right != -1)
			styleProps.setProperty(ShapeStyleProperties.textRight, IntProperty.valueOf( right ) );
		
		int bottom = getIntProperty(opt2, 914, -1);
		if (bottom != -1)
			styleProps.setProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.valueOf( bottom ) );

		props.setProperty( GraphicsProperties.shadowProps, new ContainerProperty( styleProps ) );
		
		group.setProperties(props);

		for ( int i = 1; i < children.size(); ++i )
		{
			Element shapeMember = null;
			
			EscherRecord shpContainer = children.get( i );
			if ( shpContainer instanceof OfficeArtSpContainer )
				shapeMember = convertSpShape((OfficeArtSpContainer)shpContainer);
			else if ( shpContainer instanceof OfficeArtSpgrContainer )
				shapeMember = convertGroup((OfficeArtSpgrContainer)shpContainer);
			else
				assert false;

			if ( shapeMember != null )
			{
				( (Shape) shapeMember ).setEmbedded(true);
				group.addElement(shapeMember);
			}
		}
		
		return group;
	}
	
	/**
	 * Returns the first direct child after index 0 whose shape id equals dgId. A nested group is
	 * matched only by its own id and is not searched inside. The z-index is the child's position:
	 * the third child gets 3, or Integer.MIN_VALUE + 3 when embedded, which places every embedded
	 * index below every non-embedded one. A ShapeTemplate gets no z-index.
	 */
	private Element convertGroupChild(OfficeArtSpgrContainer spgr, int dgId, boolean embedded)
	{
		ArrayList<EscherRecord> children = spgr.getChildren();
		
		EscherRecord grSpRecord = children.get(0);
		assert grSpRecord instanceof OfficeArtSpContainer;
		assert (((OfficeArtSpContainer)grSpRecord).getFsp().getFlags() & 0x04) != 0;
		
		Element shape = null;
		int zIdex = 0;
		
		for (int i = 1; i < children.size(); i++)
		{
			EscherRecord shpContainer = children.get( i );
			shape = null;
			if ( shpContainer instanceof OfficeArtSpContainer )
			{
				OfficeArtSpContainer spContainer = (OfficeArtSpContainer) shpContainer;
				if ( dgId == spContainer.getFsp().getShapeId() )
					shape = convertSpShape( spContainer );
			} else if (shpContainer instanceof OfficeArtSpgrContainer) {
				OfficeArtSpgrContainer spgrContainer = (OfficeArtSpgrContainer) shpContainer;
				if (dgId == spgrContainer.getShapeId())
					shape = convertGroup(spgrContainer);
			}
			zIdex = i;
			if (shape != null)
				break;
		}
		if (shape == null)
			return null;
		
		if (!(shape instanceof ShapeTemplate))
		{
			GraphicsProperties shapeProps = (GraphicsProperties) shape.getProperties();
			// Depends on convertSpShape or convertGroup having stored the style container under
			// shadowProps.
			ContainerProperty styleProps = (ContainerProperty) shapeProps.getProperty(GraphicsProperties.shadowProps);
			ShapeStyleProperties style = (ShapeStyleProperties) styleProps.getProperties();
			if (embedded)
				style.setProperty(ShapeStyleProperties.zIndex, IntProperty.valueOf(Integer.MIN_VALUE + zIdex));
			else
				style.setProperty(ShapeStyleProperties.zIndex, IntProperty.valueOf(zIdex));
			shapeProps.setProperty(GraphicsProperties.shadowProps, new ContainerProperty(style));
			shape.setProperties(shapeProps);
		}

		return shape;
	}
	
	/**
	 * Returns the operand of a simple option. It returns defValue when opt is null, the option is
	 * missing, or the option is complex. A null default lets a caller tell absence apart, which an
	 * int sentinel can't do.
	 */
	private static Integer getIntProperty(EscherOptRecord opt, int id, Integer defValue)
	{
		if (opt != null)
		{
			OfficeArtFOPTE prop = opt.getOption(id);
			if (prop != null)
			{
				if (!prop.isComplex())
					defValue = prop.getOperand();
			}
		}
		return defValue;
	}
	
	/**
	 * Bit 0x40 sets flipH and bit 0x80 sets flipV. Neither is ever cleared here.
	 */
	private static void applyLineFlags(int flags, ShapeStyleProperties style)
	{
		if ((flags & 0x00000040) != 0)
			style.setProperty(ShapeStyleProperties.flipH, BooleanProperty.trueValue);
		if ((flags & 0x00000080) != 0)
			style.setProperty(ShapeStyleProperties.flipV, BooleanProperty.trueValue);
	}
	
	/**
	 * Example anchor 0,0,200,100. Not rotated: the swap and the crossed assignment below cancel
	 * out, storing width 200 and height 100. Rotated near 90 degrees: left becomes 0+50, top
	 * becomes 0-50, and the stored width and height are 100 and 200, the bounding box of the
	 * turned shape. The compound += and -= truncate the double back to int.
	 */
	private static void applyAnchor(OfficeArtChildAnchor clientAnchor, ShapeStyleProperties style, boolean isRotated)
	{
		if (clientAnchor != null)
		{
			int left = clientAnchor.getLeft();
			int top = clientAnchor.getTop();
			int width = clientAnchor.getRight() - left;
			int height = clientAnchor.getBottom() - top;
			
			if (isRotated)
			{
				double substract = width/2.0 - height/2.0;
				left += substract;
				top -= substract;
			}
			else
			{
				int tmp = height; 
				height = width;
				width = tmp;
			}
			
			style.setProperty(ShapeStyleProperties.absLeft, IntProperty.valueOf(left));
			style.setProperty(ShapeStyleProperties.absTop, IntProperty.valueOf(top));
			style.setProperty(ShapeStyleProperties.width, IntProperty.valueOf(height));
			style.setProperty(ShapeStyleProperties.height, IntProperty.valueOf(width));
		}
	}
	
	/**
	 * Starts from the shape's own adjustments, or else the template's, and overrides them slot by
	 * slot with the non-null option values. A value past the end of the list is appended. So with
	 * an empty base and only slots 0 and 2 set, the result is [slot0, slot2]. An empty result
	 * writes nothing.
	 */
	private void applyAdjustments(Shape shape, GraphicsProperties props, Integer []adjustments)
	{
		ArrayList<Integer> shapeAdjustments = new ArrayList<Integer>();

		AdjustmentProperty adj = (AdjustmentProperty) props.getProperty(GraphicsProperties.adjustments);
		if (adj == null && shape.getTemplate() != null)
			adj = (AdjustmentProperty) shape.getTemplate().getProperty(GraphicsProperties.adjustments);
		
		if (adj != null)
		{
			int []adjustmentsArray = adj.getAdjustments();
			for ( int item = 0; item < adjustmentsArray.length; ++item )
				shapeAdjustments.add( adjustmentsArray[ item ] );
		}

		for ( int i = 0; i < adjustments.length; ++i )
		{
			if ( adjustments[ i ] != null )
			{
				if ( i >= shapeAdjustments.size() )
					shapeAdjustments.add( adjustments[ i ] );
				else
					shapeAdjustments.set( i, adjustments[ i ] );
			}
		}

		int []properties = new int[ shapeAdjustments.size() ];
		for ( int i = 0; i < shapeAdjustments.size(); ++i )
			properties[ i ] = shapeAdjustments.get( i );

		if ( properties.length > 0 )
			props.setProperty( GraphicsProperties.adjustments, new AdjustmentProperty( properties, (byte) 0 ) );
	}

    private boolean applyPredefinedGeometry(int graphicType, GraphicsProperties props)
    {
        return predefinedShapes.applyPredefinedShape( props, graphicType );
    }
		
	/**
	 * Option 4 holds fixed-point degrees, normalized into [0, 360): -90 gives 270 and 450 gives
	 * 90. It returns true only strictly between 45 and 135 or between 225 and 315, so exactly 45
	 * gives false.
	 */
	private static boolean applyRotation(OfficeArtFOPT opt, ShapeStyleProperties style, GraphicsProperties props)
	{
		double rotation = fixedToDouble(getIntProperty(opt, 4, 0));
		if (rotation < 0)
			rotation = 360.0 - (-rotation % 360.0);
		rotation %= 360.0;
		
		style.setProperty(ShapeStyleProperties.rotationAngle, DoubleProperty.fromDouble( rotation ));
		
		final boolean isChanged = (rotation > 45.0 && rotation < 135.0) || (rotation > 225.0 && rotation < 315.0);
		return isChanged;
	}
	
	/**
	 * Codes 1 to 7 map to the listed values. Everything else, including the default 0, maps to 7.
	 */
	private int mapTextWrap(int fillType)
	{
		switch (fillType)
		{
			case 1:
				return 6;
					
			case 2:
				return 8;
					
			case 3:
				return 1;
				
			case 4:
				return 2;
					
			case 5:
				return 4;
								
			case 6:
				return 4;
								
			case 7:
				return 2;
		}				
		
		return 7;		
	}

	/**
	 * Reads a 16.16 fixed-point value: 0x10000 gives 1.0 and 0x18000 gives 1.5. Negative inputs
	 * stay negative.
	 */
	private static double fixedToDouble(int value)
	{
		return (double)value / (double)(0x10000);
	}
	
	/**
	 * Maps 0 to 3, 2 to 1 and 4 to 2. Every other input, including negative ones, maps to 0.
	 */
	private int mapRelativeTo(int type)
	{
		switch (type)
		{
			case 0:
				return 3;

			case 2:
				return 1;

			case 4:
				return 2;
		}				

		return 0;		
	}

	/**
	 * When bit 0x10 of the top byte is set and the low byte is 0xF0, bits 8 to 15 select one of
	 * two scheme forms and bits 16 to 23 give the value. For example, 0x100501F0 gives (1, 0, 5).
	 * Any other selector falls through to the plain RGB conversion.
	 */
	private static VMLColorProperty toVmlColor(int color)
	{
		byte highByte = (byte) ((color & 0xFF000000) >> 24);
		int lowByte = color & 0x000000FF;

		if (((highByte & 0x10) > 0) && (lowByte == 0xF0))
		{
			byte value = (byte) ((color & 0xFF0000) >> 16);
			byte highWord = (byte) ((color & 0x0000FF00) >> 8);
				
			if (highWord == 0x01)
				return new VMLColorProperty((byte)1 , (byte)0 , value);
			else if (highWord == 0x02)
				return new VMLColorProperty((byte)1 , (byte) 1 , value);
		}
			
		return new VMLColorProperty( bgrToRgb( color ) );
	}
	
	/** Converts a color from a color scheme where blue is the major
	 * color to a scheme where red is the major color. */ 
	private static int bgrToRgb(int color)
	{
		// Example: 0x00112233 becomes 0x332211. The low and high bytes swap places and the top
		// byte is dropped.
		int red = (color & 0x000000FF) << 16;
		int green = (color & 0x0000FF00);
		int blue = (color & 0x00FF0000) >> 16;
		return (red | green | blue);
	}
	
	/**
	 * drawingIndex picks the drawing container and the SPA supplies the shape id. The SPA's
	 * visibility is passed as the embedded flag. Any exception is caught, and the method then
	 * returns whatever shape existed at that point, which may be null or only partly updated. The
	 * lookup fields are reset after the try block in every case.
	 */
	public Element convert(int drawingIndex, SPA spa, HashMap<TextboxInfo, Integer> blipIndices, PropertyRecordTable blips)
	{
		this.blipIndices = blipIndices;
		this.blips = blips;
		
		Element shape = null;
		try
		{
			OfficeArtDgContainer []drawings = recordHolder.getDrawings();
			if (drawings[drawingIndex] != null)
			{
				int dgId = spa.getShapeId();
	
				shape = convertDgShape(drawings[drawingIndex], dgId, spa.isVisible());
				if ( shape != null )
				{
					GraphicsProperties props = (GraphicsProperties) shape.getProperties();
					if ( props == null )
						props = new GraphicsProperties();
		
					// The SPA overrides wrap mode, wrap distance, rotation, visibility and
					// stroked.
					props.setProperty(GraphicsProperties.wrapMode, IntProperty.valueOf(spa.getWrapMode()));
					props.setProperty(GraphicsProperties.wrapDistance, IntProperty.valueOf(spa.getWrapDistance()));
					
					// lineJoin comes from the SPA only when option 1343 did not already set it.
					if ( (IntProperty) props.getProperty(GraphicsProperties.lineJoin) == null )
						props.setProperty(GraphicsProperties.lineJoin, IntProperty.valueOf(spa.getLineJoin()));
					
					props.setProperty(GraphicsProperties.rotation, IntProperty.valueOf(spa.getRotation()));
					props.setProperty(GraphicsProperties.visible, BooleanProperty.fromBoolean(spa.isVisible()));
					
					props.setProperty(GraphicsProperties.stroked, BooleanProperty.fromBoolean(spa.isStroked()));
					ContainerProperty style = (ContainerProperty) props.getProperty(GraphicsProperties.shadowProps);
					ShapeStyleProperties styleProps = null;
					if ( style == null )
						styleProps = new ShapeStyleProperties();
					else
						styleProps = (ShapeStyleProperties) style.getProperties();
						
					// The SPA rectangle is in twips. Width and height are the differences between
					// its edges.
					int left = UnitConverter.fromTwips( spa.getLeft() )	;	// left
					int top = UnitConverter.fromTwips( spa.getTop() );	// top
					int width = UnitConverter.fromTwips( spa.getRight() - spa.getLeft() );	// right - left
					int height = UnitConverter.fromTwips( spa.getBottom() - spa.getTop() );	// bottom - top
					
					// Uses the same rotation test and swap as applyAnchor, so the stored width and
					// height end up as the unrotated box or the turned box.
					DoubleProperty dblProperty = (DoubleProperty) (shape).getProperty( ShapeStyleProperties.rotationAngle );
					double rotation = dblProperty.getValue();
					
					if ((rotation > 45.0 && rotation < 135.0) || (rotation > 225.0 && rotation < 315.0))
					{
						double substract = (double)width/2.0 - (double)height/2.0;
						left = (int)((double)left + substract);
						top = (int)((double)top - substract);
					}
					else
					{
						int tmp = height; 
						height = width;
						width = tmp;
					}
					
					// Type-4 shapes get edge coordinates instead of a size. Not rotated, with left
					// 100 and width 50, widthEmu becomes 150.
					if ( ((Shape) shape).getType() == 4 )
					{
						props.setProperty( GraphicsProperties.offsetX, IntProperty.valueOf( left ) );
						props.setProperty( GraphicsProperties.offsetY, IntProperty.valueOf( top ) );
						props.setProperty( GraphicsProperties.widthEmu, IntProperty.valueOf( height + left ) );
						props.setProperty( GraphicsProperties.heightEmu, IntProperty.valueOf( width + top ) );
					}
					else
					{
						styleProps.setProperty(ShapeStyleProperties.LEFT, IntProperty.valueOf(left));
						styleProps.setProperty(ShapeStyleProperties.TOP, IntProperty.valueOf(top));
						// The SPA measures them from its anchors, bx and by, in the codes of
						// posrelh and posrelv: margin, page, column or paragraph. The shape's own
						// posrelh and posrelv (912, 914), where it has them, name them instead.
						styleProps.setProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, IntProperty.valueOf(styleProps.getIntProperty(ShapeStyleProperties.POS_HORIZONTAL_RELATIVE, spa.getWrapMode())));
						styleProps.setProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, IntProperty.valueOf(styleProps.getIntProperty(ShapeStyleProperties.POS_VERTICAL_RELATIVE, spa.getWrapDistance())));
						styleProps.setProperty(ShapeStyleProperties.width, IntProperty.valueOf(height));
						styleProps.setProperty(ShapeStyleProperties.height, IntProperty.valueOf(width));
					}
					
					props.setProperty( GraphicsProperties.shadowProps, new ContainerProperty( styleProps ) );
					shape.setProperties(props);
				}
			}
		}
		catch (Exception e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			assert false;
		}
		
		this.blipIndices = null;
		this.blips = null;
		return shape;
	}
	
	/**
	 * If convertSpShape returns null, the next dereference throws, the catch swallows it, and null
	 * is returned.
	 */
	public Element convertPicture(PICFAndOfficeArtData picture)
	{
		Shape shape = null;
		try
		{
			shape = (Shape) convertSpShape(picture._picture._shape);
			GraphicsProperties props = (GraphicsProperties) shape.getProperties();
			ContainerProperty style = (ContainerProperty) props.getProperty(GraphicsProperties.shadowProps);
			ShapeStyleProperties styleProps = null;
			if (style == null)
				styleProps = new ShapeStyleProperties();
			else
				styleProps = (ShapeStyleProperties) style.getProperties();
			
			// The goal size is scaled in thousandths: a dxaGoal of 2000 with mx 500 gives 1000
			// twips before the unit conversion. Integer division truncates the result.
			int width = UnitConverter.fromTwips( picture._picf._picmid._dxaGoal * picture._picf._picmid._mx / 1000 );
			int height = UnitConverter.fromTwips( picture._picf._picmid._dyaGoal * picture._picf._picmid._my / 1000 );
			
			styleProps.setProperty(ShapeStyleProperties.width, IntProperty.valueOf(width));
			styleProps.setProperty(ShapeStyleProperties.height, IntProperty.valueOf(height));
			// shapeState is always forced to 0 for pictures, whatever option 1343 said.
			styleProps.setProperty(ShapeStyleProperties.shapeState, IntProperty.valueOf(0));
		
			props.setProperty( GraphicsProperties.shadowProps, new ContainerProperty( styleProps ) );
			shape.setProperties(props);
		}
		catch (Exception e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			assert false;
		}
		
		return shape;
	}

	/**
	 * These are the option 512 shadow styles that convertSpShape compares against. 0 is also the
	 * default when the option is absent.
	 */
	private static final int SHADOW_TYPE_AUTOMATIC = 0;
	private static final int SHADOW_TYPE_MARBLE = 5;
}
