/*
 * Turns one VML shape element into a GraphicsProperties set. It reads the element's own attributes
 * in onStartElement and hands each known child element to a dedicated sub-handler. Each
 * sub-handler writes its results back through the listener methods here. Raw byte ranges written
 * through the DocxContext reader are recorded for the shape's attributes and for any child element
 * no handler claims. graphicsProperties, unknownDataElements and visible are rebuilt at each
 * element start, so the listener callbacks and onEndElement only make sense after onStartElement
 * has run for the current shape.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.util.BooleanHolder;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Implements every child handler's listener interface so that all sub-handlers write straight into
 * the one graphicsProperties of the shape being parsed.
 */
public abstract class VmlShapeHandler extends MappedElementHandler
    implements FormulasHandler.FormulasListener, ImageDataHandler.ImageDataListener, AnchorLockHandler.AnchorLockListener, FillHandler.FillListener, GeometryParser.PathListener, WrapHandler.WrapListener, HandlesHandler.HandlesListener, ShadowHandler.ShadowListener, TextboxHandler.TextboxListener
{
	/**
	 * One entry per child element that no registered handler claimed, holding its byte range in
	 * the reader; a fresh list is made at each start and is stored on the properties at the end
	 * only when it is non-empty.
	 */
	protected ArrayList<UnknownDataElement> unknownDataElements;
	/**
	 * Set only when an unhandled child begins a capture and cleared when a child ends, so
	 * endCapture is called only for captures this class began and handled children add nothing to
	 * unknownDataElements.
	 */
	protected boolean inChildElement;
	
	/**
	 * Target of every parser and callback in this class; it is assigned only in onStartElement, so
	 * any setter called before the first start would have no object to write to.
	 */
	protected GraphicsProperties graphicsProperties;
	
	/**
	 * The reader is held weakly, so this handler does not by itself keep the DocxContext alive.
	 */
	protected WeakReference<DocxContext> readerRef;
	
	/**
	 * Maps each connector type string to its index in DocxAttributeValues.CONNECTOR_TYPES; the
	 * lookup in onStartElement lower-cases and trims the attribute, so only lower-case table
	 * strings can match.
	 */
	static HashMap<String, Integer> connectorTypes = new HashMap<String, Integer>();
	static 
	{
		connectorTypes.put(DocxAttributeValues.CONNECTOR_TYPES[0], 0);
		connectorTypes.put(DocxAttributeValues.CONNECTOR_TYPES[1], 1);
		connectorTypes.put(DocxAttributeValues.CONNECTOR_TYPES[2], 2);
		connectorTypes.put(DocxAttributeValues.CONNECTOR_TYPES[3], 3);
	}

	
	/**
	 * Each value maps to its own position in the source array; parseStyle uses it to turn
	 * mso-position-horizontal into an index.
	 */
	static HashMap<String, Integer> horizontalPositions = new HashMap<String, Integer>();
	static
	{
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[0], 0);
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[1], 1);
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[2], 2);
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[3], 3);
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[4], 4);
		horizontalPositions.put(DocxAttributeValues.HORIZONTAL_POSITIONS[5], 5);
	}
	

	/**
	 * Same scheme as horizontalPositions, used for mso-position-vertical.
	 */
	static HashMap<String, Integer> verticalPositions = new HashMap<String, Integer>();
	static
	{
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[0], 0);
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[1], 1);
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[2], 2);
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[3], 3);
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[4], 4);
		verticalPositions.put(DocxAttributeValues.VERTICAL_POSITIONS[5], 5);
	}
	
	/**
	 * Index 3 is deliberately not registered from the table; parseStyle writes 3 directly when the
	 * relative value is "char" or "line".
	 */
	static HashMap<String, Integer> relativeAnchors = new HashMap<String, Integer>();
	static
	{
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[0], 0);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[1], 1);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[2], 2);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[4], 4);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[5], 5);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[6], 6);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[7], 7);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[8], 8);
		relativeAnchors.put(DocxAttributeValues.RELATIVE_ANCHORS[9], 9);
	}
	
	/**
	 * Index lookup for the style's position key.
	 */
	static HashMap<String, Integer> positionValues = new HashMap<String, Integer>();
	static
	{
		positionValues.put(DocxAttributeValues.POSITION_VALUES[0], 0);
		positionValues.put(DocxAttributeValues.POSITION_VALUES[1], 1);
		positionValues.put(DocxAttributeValues.POSITION_VALUES[2], 2);
	}
	
	/**
	 * Shared by mso-width-relative and mso-height-relative.
	 */
	static HashMap<String, Integer> relativeSizes = new HashMap<String, Integer>();
	static
	{
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[0], 0);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[1], 1);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[2], 2);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[3], 3);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[4], 4);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[5], 5);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[6], 6);
		relativeSizes.put(DocxAttributeValues.RELATIVE_SIZES[7], 7);
	}
	
	/**
	 * Reset to true at each element start and overwritten only when a style attribute is present.
	 */
	protected boolean visible;
	
	
	public interface ShapeCallback 
	{
		void handleShape(Shape shape);
	}
	
	/**
	 * Builds the child handler tables once; each sub-handler is created with this as its listener,
	 * and the same instances are reused for every shape this handler parses.
	 */
	public VmlShapeHandler(int sprmFilter, String elementName, DocxContext reader)
	{
		// The map registered under -5 below is stored under the same key that is passed here.
		super(-5, "shape");
		
		assert (reader != null);
		this.readerRef = new WeakReference<DocxContext>(reader);
		
		// Children that parse into shape properties; an element name missing from these maps goes
		// to onUnhandledChildStart instead.
		HashMap<String, MappedElementHandler.ChildHandlerEntry> map = new HashMap<String, MappedElementHandler.ChildHandlerEntry>();
		map.put("imagedata", new MappedElementHandler.ChildHandlerEntry(this, new ImageDataHandler(this)));
		map.put("textbox", new MappedElementHandler.ChildHandlerEntry(this, new TextboxHandler(reader, this)));
		map.put("formulas", new MappedElementHandler.ChildHandlerEntry(this, new FormulasHandler(this)));
		map.put("handles", new MappedElementHandler.ChildHandlerEntry(this, new HandlesHandler(this)));
		map.put("path", new MappedElementHandler.ChildHandlerEntry(this, new GeometryParser(reader, this)));
		map.put("fill", new MappedElementHandler.ChildHandlerEntry(this, new FillHandler(reader, this)));
		map.put("shadow", new MappedElementHandler.ChildHandlerEntry(this, new ShadowHandler(reader, this)));
		
		childHandlerMaps.put(-5, map);
		
		// A second table under its own key, holding the wrap and anchorlock handlers.
		HashMap<String, MappedElementHandler.ChildHandlerEntry> trackMap = new HashMap<String, MappedElementHandler.ChildHandlerEntry>();
		trackMap.put("wrap", new MappedElementHandler.ChildHandlerEntry(this, new WrapHandler(this)));
		trackMap.put("anchorlock", new MappedElementHandler.ChildHandlerEntry(this, new AnchorLockHandler(this)));
		childHandlerMaps.put(-6, trackMap);
	}

	/**
	 * Parses the attributes in a fixed order into a fresh GraphicsProperties and finally records
	 * the raw attribute bytes, so all attribute-derived properties exist before any child callback
	 * arrives.
	 */
	@Override
	public void onStartElement(String name, Attributes atts, BaseOoxmlHandler ctx)
	{
		super.onStartElement(name, atts, ctx);
		
		// New objects per element keep one shape's properties and unknown children from leaking
		// into the next.
		unknownDataElements = new ArrayList<UnknownDataElement>();
		graphicsProperties = new GraphicsProperties();
		
		// The comma-separated adjustment values become an AdjustmentProperty that tracks which
		// slots were left empty.
		String strAdjustment = getAttribute(atts, "adj", ctx);	
		if (strAdjustment != null)
		{
			graphicsProperties.putProperty(GraphicsProperties.ADJUSTMENTS, parseAdjustment(strAdjustment));
		}
		
		String strText = getAttribute(atts, "alt", ctx);
		if (strText != null)
		{
			graphicsProperties.putProperty(GraphicsProperties.ALT_TEXT, new StringProperty(strText));
		}
		
		// Missing halves are filled with 0, so ",5" becomes "0,5", "7" becomes "7,0" and ","
		// becomes "0,0"; any other number of commas gives a split length other than 2 and the
		// origin is not stored.
		String strCoordOrigin = getAttribute(atts, "coordorigin", ctx);
		if (strCoordOrigin != null)
		{
			if (strCoordOrigin.startsWith(","))
				strCoordOrigin = "0" + strCoordOrigin;
			if (strCoordOrigin.endsWith(","))
				strCoordOrigin = strCoordOrigin + "0";
			if (!strCoordOrigin.contains(","))
				strCoordOrigin = strCoordOrigin + ",0";
			String[] coordinates = strCoordOrigin.split(",");
			assert (coordinates.length == 2);
			if (coordinates.length == 2)
			{	
				graphicsProperties.putProperty(GraphicsProperties.COORD_ORIGIN, new PointProperty(ValueParser.parseInt(coordinates[0]), ValueParser.parseInt(coordinates[1])));
			}
		}
		
		// Unlike the origin, a single value is doubled, so "21600" becomes "21600,21600"; a
		// missing half is still filled with 0, and each part is trimmed before it is parsed.
		String strCoordSize = getAttribute(atts, "coordsize", ctx);
		if (strCoordSize != null)
		{
			if (strCoordSize.startsWith(","))
				strCoordSize = "0" + strCoordSize;
			if (strCoordSize.endsWith(","))
				strCoordSize = strCoordSize + "0";
			if (!strCoordSize.contains(","))
				strCoordSize = strCoordSize + "," + strCoordSize;
			String[] coordinates = strCoordSize.split(",");
			assert (coordinates.length == 2);
			if (coordinates.length == 2)
			{	
				graphicsProperties.putProperty(GraphicsProperties.COORD_SIZE, new SizeProperty(ValueParser.parseInt(coordinates[0].trim()), ValueParser.parseInt(coordinates[1].trim())));
			}
		}
		
		// Default for shapes without a style attribute.
		visible = true;
		String strStyle = getAttribute(atts, "style", ctx);
		if (strStyle != null)
		{
			// Receives the visibility that parseStyle works out alongside the style properties.
			BooleanHolder visibleTmp = new BooleanHolder();
			ShapeStyleProperties style = parseStyle(strStyle, visibleTmp);
			// visible is only rewritten when a style attribute is present; without one it stays
			// true.
			visible = visibleTmp._value;
			graphicsProperties.putProperty(GraphicsProperties.SHAPE_STYLE, new ContainerProperty(style));
			
			// parseStyle stores Z_INDEX only as an IntProperty, which makes this cast hold; a
			// z-index of "auto" sets Z_INDEX_AUTO instead and never marks the shape as behind
			// text.
			IntProperty zIndexProp = (IntProperty)style.getProperty(ShapeStyleProperties.Z_INDEX);
			if (zIndexProp != null)
			{
				// Only a negative z-index, for example -251658240 giving a value below zero, puts
				// the shape behind text; zero and positive values leave BEHIND_TEXT unset.
				if (zIndexProp.getValue() < 0)
				{
					graphicsProperties.putProperty(GraphicsProperties.BEHIND_TEXT, BooleanProperty.TRUE);
				}
			}
		}
		
		String strPath = getAttribute(atts, "path", ctx);
		if (strPath != null)
		{
			// The inline path string is parsed by the same GeometryParser class that handles path
			// child elements.
			graphicsProperties.putProperty(GraphicsProperties.PATH, new ArrayProperty<>(GeometryParser.parsePath(strPath)));
		}

		String strFilled = getAttribute(atts, "filled", ctx);
		// Each ValueParser helper gets the raw attribute value together with the property key it
		// should write.
		ValueParser.setBooleanProperty(strFilled, graphicsProperties, GraphicsProperties.FILLED);
		
		ValueParser.setColorProperty(getAttribute(atts, "fillcolor", ctx), graphicsProperties, GraphicsProperties.FILL_COLOR);
		ValueParser.setColorProperty(getAttribute(atts, "strokecolor", ctx), graphicsProperties, GraphicsProperties.STROKE_COLOR);
		ValueParser.setEmuProperty(getAttribute(atts, "strokeweight", ctx), graphicsProperties, GraphicsProperties.STROKE_WEIGHT);
		
		String strStroked = getAttribute(atts, "stroked", ctx);
		ValueParser.setBooleanProperty(strStroked, graphicsProperties, GraphicsProperties.STROKED);
		
		String strInsetpen = getAttribute(atts, "insetpen", ctx);
		ValueParser.setBooleanProperty(strInsetpen, graphicsProperties, GraphicsProperties.INSET_PEN);
		
		String strOpacity = getAttribute(atts, "opacity", ctx);
		ValueParser.setDoubleProperty(strOpacity, graphicsProperties, GraphicsProperties.OPACITY);
		
		// Values are separated by single spaces and paired in order, so "0 0 21600 0" yields the
		// points (0,0) and (21600,0).
		String strWrapcoords = getAttribute(atts, "wrapcoords", ctx);
		if (strWrapcoords != null)
		{
			strWrapcoords = strWrapcoords.trim();
			ArrayList<PointElement> wrapCoords = new ArrayList<PointElement>();
			String[] parts = strWrapcoords.split(" ");
			
			assert ((parts.length % 2) == 0);
				
			for (int i = 0; i < parts.length; i += 2)
			{
				wrapCoords.add(new PointElement(ValueParser.parseInt(parts[i]), ValueParser.parseInt(parts[i+1])));
			}
			
			// The property is stored only when at least one point was built.
			if (wrapCoords.size() > 0)
				graphicsProperties.putProperty(GraphicsProperties.WRAP_COORDS, new ArrayProperty<PointElement>(wrapCoords));
		}
		
		// spt and connectortype are read with the extra -7 argument to getAttribute, unlike the
		// other attributes; an spt that cannot be parsed is stored as 0.
		String strSpt = getAttribute(atts, "spt", -7, ctx);
		if (strSpt != null)
		{	
			graphicsProperties.putProperty(GraphicsProperties.SHAPE_TYPE, IntProperty.create(ValueParser.parseIntOrDefault(strSpt, 0)));
		}
		
		String strConnectorType = getAttribute(atts, "connectortype", -7, ctx);
		if (strConnectorType != null)
		{
			// A connector type not found in the table is dropped without storing anything.
			Integer val = connectorTypes.get(strConnectorType.toLowerCase().trim());			
			if (val != null)
				graphicsProperties.putProperty(GraphicsProperties.CONNECTOR_TYPE, IntProperty.create(val));
		}
		
		// The raw attributes are also kept as unknown data so they can be written back.
		try {
			// The difference between the reader positions before and after readAttributes is the
			// length of the written data; for example 100 before and 140 after records start 100
			// and length 40, and offset holds the end position, not a length.
			int prevPosition = readerRef.get().getCurrentPosition();
			readerRef.get().readAttributes(atts);
			int offset = readerRef.get().getCurrentPosition();
			
			SimpleUnknownDataProperty unknownDataProperty = new SimpleUnknownDataProperty(DataTypes.SIMPLE_UNKNOWN_DATA, prevPosition, offset - prevPosition);
			graphicsProperties.putProperty(GraphicsProperties.SHAPE_ATTRIBUTES_DATA,  unknownDataProperty);
		} catch (IOException e) {
			// I/O failures surface as unchecked OOXMLException so the SAX-style callbacks need no
			// throws clause.
			throw new OOXMLException(e);
		}
	}
	
	@Override
	protected void onEndElement(BaseOoxmlHandler ctx)
	{
		// The superclass runs first; the unknown children collected for this shape are then stored
		// under key 2.
		super.onEndElement(ctx);
		
		if (unknownDataElements.size() > 0)
		{
			graphicsProperties.putProperty(2, new UnknownDataArrayProperty(unknownDataElements));
		}
	}
	
	/**
	 * Starts a capture on the context before writing the child to the reader, so the child's whole
	 * content lands in the captured range; the flag tells onChildEnd to close it.
	 */
	@Override
	protected void onUnhandledChildStart(BaseOoxmlHandler ctx, String name, Attributes atts)
	{		
		try {
			ctx.beginCapture(readerRef.get());
			inChildElement = true;
			readerRef.get().startChildElement(name, atts);
		} catch (IOException e) {
			throw new OOXMLException(e);
		}
		
		super.onUnhandledChildStart(ctx, name, atts);
	}
	
	@Override
	public void onChildEnd(BaseOoxmlHandler ctx, ParseState elementEndContext)
	{
		// Runs for handled and unhandled children alike; only an unhandled child has an open
		// capture to close and a range to record.
		super.onChildEnd(ctx, elementEndContext);
		
		if (inChildElement)
		{
			ctx.endCapture();
			inChildElement = false;
			try {
				// The range runs from the reader's start position to its current position; for
				// example start 200 and end 260 record a 60-long element, and getStartPosition's
				// result is narrowed to int.
				int endPos = readerRef.get().getCurrentPosition();
				int startPos = (int)readerRef.get().getStartPosition();
				UnknownDataElement unknownData = new UnknownDataElement(DataTypes.UNKNOWN_DATA, startPos, endPos - startPos);
				
				 
				unknownDataElements.add(unknownData);
			} catch (IOException e) {
				throw new OOXMLException(e);
			}
		}
	}
	
	/**
	 * Wrap callbacks store the values exactly as received; no unit conversion happens in this
	 * class.
	 */
	@Override
	public void setOffsetX(int dxWrapDistLeft) 
	{
		graphicsProperties.putProperty(GraphicsProperties.OFFSET_X, IntProperty.create(dxWrapDistLeft));
	}
	
	@Override
	public void setOffsetY(int dyWrapDistTop) 
	{
		graphicsProperties.putProperty(GraphicsProperties.OFFSET_Y, IntProperty.create(dyWrapDistTop));
	}
	
	@Override
	public void setHeight(int dyaHeight) 
	{
		graphicsProperties.putProperty(GraphicsProperties.DYA_HEIGHT, IntProperty.create(dyaHeight));	
	}
	
	@Override
	public void setWidth(int dxaWidth) 
	{
		graphicsProperties.putProperty(GraphicsProperties.DXA_WIDTH, IntProperty.create(dxaWidth));	
	}

	/**
	 * Anchor lock can only be switched on; a shape without an anchorlock child simply has no
	 * ANCHOR_LOCK property.
	 */
	@Override
	public void onAnchorLock() 
	{
		graphicsProperties.putProperty(GraphicsProperties.ANCHOR_LOCK, BooleanProperty.TRUE);
	}

	/**
	 * The reader maps the position type string to an index, which is stored as an IntProperty.
	 */
	@Override
	public void setPositionType(String val) 
	{
		int wrapType = readerRef.get().getPositionIndex(val);
		graphicsProperties.putProperty(GraphicsProperties.POSITION_TYPE, IntProperty.create(wrapType));	
	}

	/**
	 * The adjust and scale callbacks below store their doubles unchanged.
	 */
	@Override
	public void setAdjustX(double adjustX) {
		graphicsProperties.putProperty(GraphicsProperties.ADJUST_X, DoubleProperty.fromDouble(adjustX));
	}

	@Override
	public void setAdjustY(double adjustY)
	{
		graphicsProperties.putProperty(GraphicsProperties.ADJUST_Y, DoubleProperty.fromDouble(adjustY));
	}

	@Override
	public void setScaleWidth(double scaleWidth)
	{
		graphicsProperties.putProperty(GraphicsProperties.SCALE_WIDTH, DoubleProperty.fromDouble(scaleWidth));
	}

	@Override
	public void setScaleHeight(double scaleHeight) 
	{
		graphicsProperties.putProperty(GraphicsProperties.SCALE_HEIGHT, DoubleProperty.fromDouble(scaleHeight));
	}
	
	/**
	 * Same byte-range bookkeeping as for the shape's own attributes, but stored under
	 * ELEMENT_ATTRIBUTES_DATA, and every call writes to that same key.
	 */
	@Override
	public void saveUnknownAttributes(String strName, Attributes atts, BaseOoxmlHandler ctx)
	{
		try 
		{
			int prevPosition = readerRef.get().getCurrentPosition();
			readerRef.get().readAttributes(atts);
			int offset = readerRef.get().getCurrentPosition();
			
			SimpleUnknownDataProperty unknownDataProperty = new SimpleUnknownDataProperty(DataTypes.SIMPLE_UNKNOWN_DATA, prevPosition, offset - prevPosition);
			graphicsProperties.putProperty(GraphicsProperties.ELEMENT_ATTRIBUTES_DATA,  unknownDataProperty);
		} catch (IOException e) {
			throw new OOXMLException(e);
		}
	}

	@Override
	public void setAlignment(int alignment) {
		graphicsProperties.putProperty(GraphicsProperties.ALIGNMENT, IntProperty.create(alignment));
	}

	/**
	 * Generic entry point for sub-handlers to store any property id directly.
	 */
	@Override
	public void setProperty(int propertyId, Property value)
	{
		graphicsProperties.putProperty(propertyId, value);
	}

	@Override
	public void onFormulasParsed(ArrayProperty<FormulaElement> array) 
	{
		graphicsProperties.putProperty(GraphicsProperties.FORMULAS, array);
	}

	@Override
	public void onHandlesParsed(ArrayProperty<HandleElement> array)
	{
		graphicsProperties.putProperty(GraphicsProperties.HANDLES, array);	
	}

	/**
	 * Shadow settings are wrapped as a container, the same way the shape style is stored.
	 */
	@Override
	public void onShadow(ShadowProperties shadowProperties)
	{
		graphicsProperties.putProperty(GraphicsProperties.SHADOW, new ContainerProperty(shadowProperties));
	}
	
	/**
	 * Splits on commas and marks empty slots with a bit at their position; "5400,,10800" gives
	 * values [5400, 0, 10800] and flags 2. String.split drops trailing empty strings, so "5400,"
	 * yields only one value and no flag for the trailing slot.
	 */
	public static AdjustmentProperty parseAdjustment(String strAdjustment)
	{
		String[] parts = strAdjustment.split(",");
		int[] values = new int[parts.length];
		byte emptyFlags = 0;
		
		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].compareTo("") == 0)
			{
				values[i] = 0;
				emptyFlags |= (1 << i);
			}
			else
				values[i] = ValueParser.parseInt(parts[i].trim());
		}
		
		return new AdjustmentProperty(values, emptyFlags);
	}
	
	
	/**
	 * Splits the CSS-like style on ';' and each declaration on ':', lower-casing and trimming keys
	 * and values; a repeated key keeps every value in order, but most keys below read only the
	 * first one.
	 */
	private static ShapeStyleProperties parseStyle(String strStyle, BooleanHolder visible)
	{
		ShapeStyleProperties style = new ShapeStyleProperties();
		// An empty style returns before visible is written, so the caller's BooleanHolder keeps its
		// initial value.
		if (strStyle == null || strStyle.equals(""))
		{
			return style;
		}
		
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		
		String[] parts = strStyle.split(";");
		for(int i = 0; i < parts.length; i++)
		{
			String[] subParts = parts[i].split(":");
			
			assert(subParts.length == 2);
			// A declaration with no colon or with more than one, such as "a:b:c", is skipped.
			if (subParts.length == 2)
			{
				if (map.containsKey(subParts[0].trim().toLowerCase()))
				{
					map.get(subParts[0].trim().toLowerCase()).add(subParts[1].trim().toLowerCase());
				}
				else
				{
					ArrayList<String> values = new ArrayList<String>();
					values.add(subParts[1].trim().toLowerCase());
					map.put(subParts[0].trim().toLowerCase(), values);
				}
			}
		}
		
		// Every flip value is examined, and "x y" or "y x" sets both directions.
		ArrayList<String> flipStr = map.get("flip");
		if (flipStr != null)
		{
			for (int i = 0; i < flipStr.size(); i++)
			{
				if (flipStr.get(i).compareTo("x") == 0)
				{
					style.putProperty(ShapeStyleProperties.FLIP_H, BooleanProperty.TRUE);
				}
				else if (flipStr.get(i).compareTo("y") == 0)
				{
					style.putProperty(ShapeStyleProperties.FLIP_V, BooleanProperty.TRUE);
				}
				else if (flipStr.get(i).compareTo("x y") == 0 ||
						flipStr.get(i).compareTo("y x") == 0)
				{
					style.putProperty(ShapeStyleProperties.FLIP_H, BooleanProperty.TRUE);
					style.putProperty(ShapeStyleProperties.FLIP_V, BooleanProperty.TRUE);
				}
			}
		}
		
		// The relative width is read only when the percentage parsed; an unparsable percentage
		// skips both properties.
		ArrayList<String> mso_width_percent = map.get("mso-width-percent");
		if (mso_width_percent != null) 
		{
			int val = ValueParser.parseIntOrDefault(mso_width_percent.get(0), -1);
			if (val != -1)
			{
				style.putProperty(ShapeStyleProperties.WIDTH_PERCENT, IntProperty.create(val));
				ArrayList<String> mso_width_relative = map.get("mso-width-relative");
				if (mso_width_relative  != null)
				{
					ValueParser.setEnumPropertyFromList(mso_width_relative , style, ShapeStyleProperties.WIDTH_RELATIVE, relativeSizes);
				}
			}
		}
		
		// Unlike width, the relative height is read whenever the mso-height-percent key is
		// present, even when its value did not parse.
		ArrayList<String> mso_height_percent = map.get("mso-height-percent");
		if (mso_height_percent != null)
		{		
			int val = ValueParser.parseIntOrDefault(mso_height_percent.get(0), -1);
			if (val != -1)
			{
				style.putProperty(ShapeStyleProperties.HEIGHT_PERCENT, IntProperty.create(val));
			}
			
			ArrayList<String> mso_height_relative = map.get("mso-height-relative");
			if (mso_height_relative  != null)
			{
				ValueParser.setEnumPropertyFromList(mso_height_relative , style, ShapeStyleProperties.HEIGHT_RELATIVE, relativeSizes);
			}	
		}

		// Lengths such as width, height, left, top and the margins are converted to EMU by
		// ValueParser.toEmuValue.
		ArrayList<String> width = map.get("width");
		if (width != null)
		{
			style.putProperty(ShapeStyleProperties.WIDTH, IntProperty.create(ValueParser.toEmuValue(width.get(0))));
		}
		
		ArrayList<String> height = map.get("height");
		if (height != null)
		{
			style.putProperty(ShapeStyleProperties.HEIGHT, IntProperty.create(ValueParser.toEmuValue(height.get(0))));
		}
		
		ArrayList<String> left = map.get("left");
		if (left != null)
		{
			style.putProperty(ShapeStyleProperties.LEFT, IntProperty.create(ValueParser.toEmuValue(left.get(0))));
		}
		
		ArrayList<String> top = map.get("top");
		if (top != null)
		{
			style.putProperty(ShapeStyleProperties.TOP, IntProperty.create(ValueParser.toEmuValue(top.get(0))));
		}
		
		ArrayList<String> margin_top = map.get("margin-top");
		if (margin_top != null)
		{
			style.putProperty(ShapeStyleProperties.MARGIN_TOP, IntProperty.create(ValueParser.toEmuValue(margin_top.get(0))));
		}
		
		ArrayList<String> margin_left = map.get("margin-left");
		if (margin_left != null)
		{
			style.putProperty(ShapeStyleProperties.MARGIN_LEFT, IntProperty.create(ValueParser.toEmuValue(margin_left.get(0))));
		}
		
		ArrayList<String> margin_bottom = map.get("margin-bottom");
		if (margin_bottom != null)
		{
			style.putProperty(ShapeStyleProperties.MARGIN_BOTTOM, IntProperty.create(ValueParser.toEmuValue(margin_bottom.get(0))));
		}
		
		ArrayList<String> margin_right = map.get("margin-right");
		if (margin_right != null)
		{
			style.putProperty(ShapeStyleProperties.MARGIN_RIGHT, IntProperty.create(ValueParser.toEmuValue(margin_right.get(0))));
		}

		
		// The first value of each key is turned into its index through the matching table.
		ArrayList<String> mso_position_horizontal = map.get("mso-position-horizontal");
		ValueParser.setEnumPropertyFromList(mso_position_horizontal, style, ShapeStyleProperties.POSITION_HORIZONTAL, horizontalPositions);
		
		ArrayList<String> mso_position_vertical = map.get("mso-position-vertical");
		ValueParser.setEnumPropertyFromList(mso_position_vertical, style, ShapeStyleProperties.POSITION_VERTICAL, verticalPositions);
		
		ArrayList<String> mso_position_horizontal_relative = map.get("mso-position-horizontal-relative");
		// "char" is stored as 3 directly, since relativeAnchors has no entry at index 3; any other
		// value goes through the table.
		if (mso_position_horizontal_relative != null && mso_position_horizontal_relative.get(0).equals("char"))
			style.putProperty(ShapeStyleProperties.POSITION_HORIZONTAL_RELATIVE, IntProperty.create(3));
		else
			ValueParser.setEnumPropertyFromList(mso_position_horizontal_relative, style, ShapeStyleProperties.POSITION_HORIZONTAL_RELATIVE, relativeAnchors);
		
		ArrayList<String> mso_position_vertical_relative = map.get("mso-position-vertical-relative");
		// "line" takes the same direct path to 3 as "char" does horizontally.
		if (mso_position_vertical_relative != null && mso_position_vertical_relative.get(0).equals("line"))
			style.putProperty(ShapeStyleProperties.POSITION_VERTICAL_RELATIVE, IntProperty.create(3));
		else
			ValueParser.setEnumPropertyFromList(mso_position_vertical_relative, style, ShapeStyleProperties.POSITION_VERTICAL_RELATIVE, relativeAnchors);
		
		// Wrap distances are converted to EMU from each key's value list.
		ValueParser.setEmuPropertyFromList(map.get("mso-wrap-distance-bottom"), style, ShapeStyleProperties.WRAP_DISTANCE_BOTTOM);
		ValueParser.setEmuPropertyFromList(map.get("mso-wrap-distance-left"), style, ShapeStyleProperties.WRAP_DISTANCE_LEFT);
		ValueParser.setEmuPropertyFromList(map.get("mso-wrap-distance-right"), style, ShapeStyleProperties.WRAP_DISTANCE_RIGHT);
		ValueParser.setEmuPropertyFromList(map.get("mso-wrap-distance-top"), style, ShapeStyleProperties.WRAP_DISTANCE_TOP);
		
		ArrayList<String> mso_left_percent = map.get("mso-left-percent");
		if (mso_left_percent != null)
		{
			// The value is divided by 10, so "250" is stored as 25.0.
			style.putProperty(ShapeStyleProperties.LEFT_PERCENT, DoubleProperty.fromDouble(ValueParser.parseDouble(mso_left_percent.get(0)) / 10.0));
		}
		
		ArrayList<String> mso_top_percent = map.get("mso-top-percent");
		if (mso_top_percent != null)
		{
			style.putProperty(ShapeStyleProperties.TOP_PERCENT, DoubleProperty.fromDouble(ValueParser.parseDouble(mso_top_percent.get(0)) / 10.0));
		}
		
		
		ArrayList<String> mso_wrap_style = map.get("mso-wrap-style");
		if (mso_wrap_style != null)
		{
			// Only "square" (0) and "none" (1) are stored; any other wrap style leaves the
			// property unset.
			if (mso_wrap_style.get(0).compareTo("square") == 0)
			{
				style.putProperty(ShapeStyleProperties.WRAP_STYLE, IntProperty.create(0));
			}
			else if (mso_wrap_style.get(0).compareTo("none") == 0)
			{
				style.putProperty(ShapeStyleProperties.WRAP_STYLE, IntProperty.create(1));
			}
			else
				assert (false);
		}
		
		ArrayList<String> position = map.get("position");
		ValueParser.setEnumPropertyFromList(position, style, ShapeStyleProperties.POSITION, positionValues);

		if (map.get("rotation") != null)
		{
			// parseFixedDouble can return null, in which case no rotation is stored.
			Double rotaionVal = ValueParser.parseFixedDouble(map.get("rotation").get(0));
			
			if (rotaionVal != null)
			{
				// Normalize the angle into [0, 360)
				rotaionVal = rotaionVal < 0 ? 360 + (-(-rotaionVal % 360)) : rotaionVal;
				// For -30 the previous line gives 360 - 30 = 330, and this line keeps it at 330;
				// 450 becomes 90, and -360 becomes 360 and then 0.
				rotaionVal = rotaionVal % 360;
				style.putProperty(ShapeStyleProperties.ROTATION, DoubleProperty.fromDouble(rotaionVal));
			}
		}
		
		// The holder is written only once the style is non-empty; only "hidden" turns visibility
		// off, and "visible" or any other value leaves it on.
		visible._value = true;
		ArrayList<String> visibility = map.get("visibility");
		if (visibility != null)
		{
			if (visibility.get(0).compareTo("hidden") == 0)
				visible._value = false;
		}	
		
		ArrayList<String> z_index = map.get("z-index");
		if (z_index != null)
		{
			// "auto" sets a separate flag; any other value is parsed as an integer, and a negative
			// result later marks the shape as behind text in onStartElement.
			if (z_index.get(0).compareTo("auto") == 0)
			{
				style.putProperty(ShapeStyleProperties.Z_INDEX_AUTO, BooleanProperty.valueOf(true));
			}
			else
				style.putProperty(ShapeStyleProperties.Z_INDEX, IntProperty.create(ValueParser.parseInt(z_index.get(0))));
		}
		
		
	
		return style;
	}
}
