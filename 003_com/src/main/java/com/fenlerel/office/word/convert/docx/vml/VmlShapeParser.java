/*
 * Turns one VML shape element and its children into a GraphicsProperties set. startElement resets
 * the per-shape state and fills a fresh set from the element's attributes: the style string goes
 * through parseStyle into ShapeStyleProperties, and the span the writer context writes for the
 * attributes is recorded. Children that have a registered handler report back through the listener
 * methods below, which store into the same set. Children with no handler are streamed to the
 * context, their span is recorded in onEnd, and the spans are stored together in endElement. The
 * calls must come in the order startElement, then children, then endElement, because the later
 * calls use the state that startElement creates.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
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
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Acts as the listener for every child handler it registers, so each child's results go straight
 * into the current shape's graphicsProperties.
 */
public abstract class VmlShapeParser extends MappedElementHandler implements 
	AnchorLockHandler.AnchorLockListener,
	FormulasHandler.FormulasListener,
	FillHandler.FillPropertiesListener,
	ImageDataHandler.ImageDataListener,
	PathHandler.PathListener,
	ShadowHandler.ShadowCallback,
	TextboxHandler.TextboxCallback,
	WrapHandler.WrapCallback {
	
	/**
	 * Callback that receives a finished Shape.
	 */
	public interface ShapeConsumer
	{
		public void accept(Shape shape);
	}
	
	/**
	 * Held weakly, so this parser does not keep the context alive. The caller must keep it
	 * reachable for as long as parsing runs, or ctx.get() returns null.
	 */
	protected WeakReference<DocxWriterContext> ctx;
	/**
	 * Property set for the shape being parsed. It is replaced at each startElement, and then both
	 * the attribute parsing and the child callbacks write into it.
	 */
	protected GraphicsProperties graphicsProperties;
	/**
	 * Set by handleChild when an unclaimed child is being streamed to the context, and cleared by
	 * onEnd once that child's span has been recorded.
	 */
	protected boolean unknownDataPending; 
	/**
	 * Spans of unclaimed children collected during one shape. startElement recreates the list, and
	 * endElement stores it when it is not empty.
	 */
	protected ArrayList<UnknownDataElement> unknownDataElements;
	
	// Set from the "visibility" entry of the style attribute
	protected boolean visible;
	
	/**
	 * Builds two tag-to-handler tables, one under namespace id -5 and one under -6. Each handler
	 * gets this parser as its listener, so the handlers can be reused for every shape this
	 * instance parses.
	 */
	public VmlShapeParser(int elementId, String name, DocxWriterContext ctx)
	{
		super(-5, "shape");
		assert(ctx != null);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
		HashMap<String, HandlerEntry> childTags = new HashMap<String, HandlerEntry>();
		childTags.put("imagedata", new HandlerEntry(new ImageDataHandler(this)));
		childTags.put("textbox", new HandlerEntry(new TextboxHandler(ctx, this)));
		childTags.put("formulas", new HandlerEntry(new FormulasHandler(this)));
		childTags.put("path", new HandlerEntry(new PathHandler(ctx, this)));
		childTags.put("fill", new HandlerEntry(new FillHandler(ctx, this)));
		childTags.put("shadow", new HandlerEntry(new ShadowHandler(ctx, this)));
		namespaceHandlers.put(-5, childTags);
		
		childTags = new HashMap<String, HandlerEntry>();
		childTags.put("wrap", new HandlerEntry(new WrapHandler(this)));
		childTags.put("anchorlock", new HandlerEntry(new AnchorLockHandler(this)));
		namespaceHandlers.put(-6, childTags);
	}

	/**
	 * Maps a lowercased alignment keyword to its index in the DocxTagNames array. The tables are
	 * filled once at class load and are only read after that.
	 */
	static HashMap<String, Integer> horizontalPositions = new HashMap<String, Integer>();
	static
	{
		horizontalPositions.put(DocxTagNames.horizontalAlignments[0], 0);
		horizontalPositions.put(DocxTagNames.horizontalAlignments[1], 1);
		horizontalPositions.put(DocxTagNames.horizontalAlignments[2], 2);
		horizontalPositions.put(DocxTagNames.horizontalAlignments[3], 3);
		horizontalPositions.put(DocxTagNames.horizontalAlignments[4], 4);
		horizontalPositions.put(DocxTagNames.horizontalAlignments[5], 5);
	};
	
	static HashMap<String, Integer> verticalPositions = new HashMap<String, Integer>();
	static
	{
		verticalPositions.put(DocxTagNames.verticalAlignments[0], 0);
		verticalPositions.put(DocxTagNames.verticalAlignments[1], 1);
		verticalPositions.put(DocxTagNames.verticalAlignments[2], 2);
		verticalPositions.put(DocxTagNames.verticalAlignments[3], 3);
		verticalPositions.put(DocxTagNames.verticalAlignments[4], 4);
		verticalPositions.put(DocxTagNames.verticalAlignments[5], 5);
	};

	/**
	 * Index 3 is left out, so no keyword maps to 3 through this table. parseStyle reaches 3 only
	 * through its explicit "char" and "line" cases. Both the horizontal and vertical relative
	 * settings use this table.
	 */
	static HashMap<String, Integer> relativePositions = new HashMap<String, Integer>();
	static {
		relativePositions.put(DocxTagNames.relativeToHorizontal[0], 0);
		relativePositions.put(DocxTagNames.relativeToHorizontal[1], 1);
		relativePositions.put(DocxTagNames.relativeToHorizontal[2], 2);
		relativePositions.put(DocxTagNames.relativeToHorizontal[4], 4);
		relativePositions.put(DocxTagNames.relativeToHorizontal[5], 5);
		relativePositions.put(DocxTagNames.relativeToHorizontal[6], 6);
		relativePositions.put(DocxTagNames.relativeToHorizontal[7], 7);
		relativePositions.put(DocxTagNames.relativeToHorizontal[8], 8);
		relativePositions.put(DocxTagNames.relativeToHorizontal[9], 9);
	}

	static HashMap<String, Integer> positionTypes = new HashMap<String, Integer>();
	static {
		positionTypes.put(DocxTagNames.positionModes[0], 0);
		positionTypes.put(DocxTagNames.positionModes[1], 1);
		positionTypes.put(DocxTagNames.positionModes[2], 2);
	}

	/**
	 * Used for both mso-width-relative and mso-height-relative, although it is built from the
	 * vertical name array.
	 */
	static HashMap<String, Integer> relativeSizes = new HashMap<String, Integer>();
	static {
		relativeSizes.put(DocxTagNames.relativeToVertical[0], 0);
		relativeSizes.put(DocxTagNames.relativeToVertical[1], 1);
		relativeSizes.put(DocxTagNames.relativeToVertical[2], 2);
		relativeSizes.put(DocxTagNames.relativeToVertical[3], 3);
		relativeSizes.put(DocxTagNames.relativeToVertical[4], 4);
		relativeSizes.put(DocxTagNames.relativeToVertical[5], 5);
		relativeSizes.put(DocxTagNames.relativeToVertical[6], 6);
		relativeSizes.put(DocxTagNames.relativeToVertical[7], 7);
	}

	
	// Parses style attribute of the shape element
	private static ShapeStyleProperties parseStyle(String styleAttribute, MutableBoolean visibleOut)
	{
		// Returns an empty property set for a null or empty style, so callers never receive null.
		ShapeStyleProperties ssp = new ShapeStyleProperties();
		if(styleAttribute == null || styleAttribute.equals(""))
			return ssp;
		
		// Maps each property name to every value given for it, in order. Names and values are
		// trimmed and lowercased, so "Width: 10PT" is stored under "width" as "10pt".
		HashMap<String, ArrayList<String>> subStrings = new HashMap<String, ArrayList<String>>();
		{
			String [] strings = styleAttribute.split(";");
			for (int i = 0; i < strings.length; i++) {
				String [] elements = strings[i].split(":");
				assert(elements.length == 2);
				// Parts that do not split into exactly one name and one value are dropped. This
				// includes empty parts from ";;" and values that contain another colon. The assert
				// only reports them when assertions are enabled.
				if(elements.length == 2) {
					if(subStrings.containsKey(elements[0].trim().toLowerCase())) {
						ArrayList<String> sv = subStrings.get(elements[0].trim().toLowerCase());
						sv.add(elements[1].trim().toLowerCase());
					} else {
						ArrayList<String> sv = new ArrayList<String>();
						sv.add(elements[1].trim().toLowerCase());
						subStrings.put(elements[0].trim().toLowerCase(), sv);						
					}
				}
			}
		}
		
		{
			// Unlike most keys, every occurrence of flip is applied, and each one can only turn a
			// flip on. So "flip:x;flip:y" sets both flips, exactly as "flip:x y" does.
			ArrayList<String> substrings = subStrings.get("flip");
			if(substrings != null)
			{
				for(int i = 0; i < substrings.size(); ++i)
				{
					if(substrings.get(i).compareTo("x") == 0)
						ssp.put(ShapeStyleProperties.flipHorizontal, BooleanProperty.trueValue);
					else if (substrings.get(i).compareTo("y") == 0)
						ssp.put(ShapeStyleProperties.flipVertical, BooleanProperty.trueValue);
					else if (substrings.get(i).compareTo("x y") == 0 || substrings.get(i).compareTo("y x") == 0)
					{
						ssp.put(ShapeStyleProperties.flipHorizontal, BooleanProperty.trueValue);
						ssp.put(ShapeStyleProperties.flipVertical, BooleanProperty.trueValue);						
					}
				}
			}
		}
		
		{
			ArrayList<String> substrings = subStrings.get("mso-width-percent");
			if(substrings != null)
			{
				// A value that cannot be parsed falls back to -1 and is skipped. In that case the
				// width relative setting is also skipped, whereas the height relative setting
				// below is applied regardless.
				int p = ValueParser.parseIntOrDefault(substrings.get(0), -1);
				if(p != -1) {
					ssp.put(ShapeStyleProperties.widthPercent, IntProperty.fromInt(p));
					ArrayList<String> relativeSubstrings = subStrings.get("mso-width-relative");
					if(relativeSubstrings != null) {
						ValueParser.setEnumPropertyFromList(relativeSubstrings, ssp, ShapeStyleProperties.widthRelative, relativeSizes);
					}	
				}
			}
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-height-percent");
			if(substrings != null)
			{
				int p = ValueParser.parseIntOrDefault(substrings.get(0), -1);
				if(p != -1) {
					ssp.put(ShapeStyleProperties.heightPercent, IntProperty.fromInt(p));
				}
				ArrayList<String> relativeSubstrings = subStrings.get("mso-height-relative");
				if(relativeSubstrings != null) {
					ValueParser.setEnumPropertyFromList(relativeSubstrings, ssp, ShapeStyleProperties.heightRelative, relativeSizes);
				}	
			}			
		}
		{
			// When a key repeats, only its first value is used. Lengths are converted to EMU by
			// ValueParser.toEmu.
			ArrayList<String> substrings = subStrings.get("width");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.width, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		
		{
			ArrayList<String> substrings = subStrings.get("height");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.height, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("left");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.left, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("top");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.top, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}		
		{
			ArrayList<String> substrings = subStrings.get("margin-top");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.marginTop, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("margin-left");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.marginLeft, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("margin-bottom");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.marginBottom, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("margin-right");
			if(substrings != null)
			{
				ssp.put(ShapeStyleProperties.marginRight, IntProperty.fromInt(ValueParser.toEmu(substrings.get(0))));
			}			
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-position-horizontal");
			// The raw list is passed even when it is null, so the helper must tolerate a missing
			// key.
			ValueParser.setEnumPropertyFromList(substrings, ssp, ShapeStyleProperties.positionHorizontal, horizontalPositions);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-position-vertical");
			ValueParser.setEnumPropertyFromList(substrings, ssp, ShapeStyleProperties.positionVertical, verticalPositions);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-position-horizontal-relative");
			// "char" has no entry in relativePositions and is stored as 3 directly. Any other
			// value is looked up in the table.
			if(substrings != null && substrings.get(0).equals("char"))
				ssp.put(ShapeStyleProperties.positionHorizontalRelative, IntProperty.fromInt(3));
			else 
				ValueParser.setEnumPropertyFromList(substrings, ssp, ShapeStyleProperties.positionHorizontalRelative, relativePositions);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-position-vertical-relative");
			// For the vertical axis the explicit case is "line", which is also stored as 3.
			if(substrings != null && substrings.get(0).equals("line"))
				ssp.put(ShapeStyleProperties.positionVerticalRelative, IntProperty.fromInt(3));
			else 
				ValueParser.setEnumPropertyFromList(substrings, ssp, ShapeStyleProperties.positionVerticalRelative, relativePositions);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-wrap-distance-bottom");
			ValueParser.setEmuPropertyFromList(substrings, ssp, ShapeStyleProperties.wrapDistanceBottom);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-wrap-distance-left");
			ValueParser.setEmuPropertyFromList(substrings, ssp, ShapeStyleProperties.wrapDistanceLeft);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-wrap-distance-right");
			ValueParser.setEmuPropertyFromList(substrings, ssp, ShapeStyleProperties.wrapDistanceRight);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-wrap-distance-top");
			ValueParser.setEmuPropertyFromList(substrings, ssp, ShapeStyleProperties.wrapDistanceTop);
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-left-percent");
			if(substrings != null)
			{
				// The value is divided by 10 before it is stored, so "500" becomes 50.0.
				double value = ValueParser.parseDouble(substrings.get(0)) / 10.0;
				ssp.put(ShapeStyleProperties.leftPercent, DoubleProperty.fromDouble(value));
			}
		}
		{
			ArrayList<String> substrings = subStrings.get("mso-top-percent");
			if(substrings != null)
			{
				double value = ValueParser.parseDouble(substrings.get(0)) / 10.0;
				ssp.put(ShapeStyleProperties.topPercent, DoubleProperty.fromDouble(value));
			}
		}	
		{
			ArrayList<String> substrings = subStrings.get("mso-wrap-style");
			if(substrings != null)
			{
				// Only "square" (stored as 0) and "none" (stored as 1) are recognised. Any other
				// value sets nothing.
				if(substrings.get(0).compareTo("square") == 0)
					ssp.put(ShapeStyleProperties.wrapStyle, IntProperty.fromInt(0));
				else if(substrings.get(0).compareTo("none") == 0)
					ssp.put(ShapeStyleProperties.wrapStyle, IntProperty.fromInt(1));
				else
					assert(false);
			}
		}
		{
			ArrayList<String> substrings = subStrings.get("position");
			ValueParser.setEnumPropertyFromList(substrings, ssp, ShapeStyleProperties.position, positionTypes);
		}
		{
			if(subStrings.get("rotation") != null)
			{
				// A value that cannot be parsed yields null, and no rotation is stored.
				Double r = ValueParser.parseFixedDouble(subStrings.get("rotation").get(0));
				if(r != null)
				{
					// Negative angles are folded into [0, 360). For -450: t becomes 450, 450 % 360
					// = 90, that is negated to -90, and 360 - 90 gives 270. For -360 the result is
					// 360, which the % 360 below reduces to 0.
					if(r < 0)
					{
						Double t = -r;
						t = t % 360;
						t = -t;
						t = 360 + t;
						r = t;
					}
					// Reduces positive angles as well, for example 450 becomes 90.
					r = r % 360;
					ssp.put(ShapeStyleProperties.rotation, DoubleProperty.fromDouble(r));
				}
			}
		}
		{
			// Starts out visible, so any style without "visibility:hidden" leaves the shape
			// visible.
			visibleOut._value = true;
			ArrayList<String> substrings = subStrings.get("visibility");
			if(substrings != null)
			{
				if(substrings.get(0).compareTo("hidden") == 0)
					visibleOut._value = false;
			}
		}
		{
			ArrayList<String> substrings = subStrings.get("z-index");
			if(substrings != null)
			{
				// "auto" is stored as its own flag. Any other value is stored as an integer
				// z-index.
				if(substrings.get(0).compareTo("auto") == 0)
					ssp.put(ShapeStyleProperties.zIndexAuto, BooleanProperty.fromBoolean(true));
				else {
					ssp.put(ShapeStyleProperties.zIndex, IntProperty.fromInt(
							ValueParser.parseInt(substrings.get(0)))
							);
				}
			}
		}		
		
		return ssp;
	}
	
	/**
	 * Splits on commas and marks each empty entry in a bitmask, with the value 0. For "5400,,100"
	 * the values are [5400, 0, 100] and the mask is 2, because bit 1 marks the blank. String.split
	 * drops trailing empty strings, so in "5400,," the trailing blanks produce neither values nor
	 * mask bits.
	 */
	public static AdjustmentProperty parseAdjustment(String adjustment)
	{
		String[] splits = adjustment.split(",");
		int [] adjustments = new int[splits.length];
		// The mask is a byte, so the compound assignment keeps only bits 0 to 7. A blank at index
		// 8 or later leaves no mark.
		byte mask = 0;
		for (int i = 0; i < splits.length; i++) {
			if(splits[i].compareTo("") == 0)
			{
				adjustments[i] = 0;
				mask |= (1 << i);
			}
			else
				adjustments[i] = ValueParser.parseInt(splits[i].trim());
		}
		return new AdjustmentProperty(adjustments, mask);
	}
		
	/**
	 * Completes the capture that handleChild began for a child with no handler. It removes the
	 * content listener and records the span that child produced.
	 */
	@Override
	public void onEnd(BaseOoxmlHandler h, ParseState state)
			throws OOXMLException {
		super.onEnd(h, state);
		if(unknownDataPending)
		{
			h.clearContentListener();
			unknownDataPending = false;
			try {
				// The span is taken to end at the context's current position. Its start is the
				// current position minus the total length: a position of 500 and a length of 80
				// give offset 420.
				int offset = ctx.get().getCurrentPosition();
				int dataLength = (int)ctx.get().getTotalLength();
				UnknownDataElement udpe = new UnknownDataElement(DocxPropertyIds.unknownPropId7, dataLength, offset-dataLength);
				unknownDataElements.add(udpe);
			} catch (IOException e) {
				throw new OOXMLException(e);
			}
		}
	}
	@Override
	public void onFormulas(ArrayProperty<FormulaElement> formulas) {
		graphicsProperties.put(GraphicsProperties.formulas, formulas);
	}
	
	@Override
	public void onShadowParsed(ShadowProperties shadowProperties) {
		graphicsProperties.put(GraphicsProperties.extShape, new ContainerProperty(shadowProperties));
	}
		
	/**
	 * Called once per shape element. It resets all per-shape state before reading any attributes,
	 * so nothing from the previous shape carries over.
	 */
	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler h) throws OOXMLException {
		super.startElement(uri, attributes, h);
		unknownDataElements = new ArrayList<UnknownDataElement>();
		graphicsProperties = new GraphicsProperties();
		{
			String attr = getAttribute(attributes, "adj", h);
			if(attr != null) 
			{
				graphicsProperties.put(GraphicsProperties.adjustments, parseAdjustment(attr));
			}
		}
		{
			String attr = getAttribute(attributes, "alt", h);
			if(attr != null) {
				graphicsProperties.put(GraphicsProperties.text, new StringProperty(attr));			
			}
		}
		{
			// Normalises the value to an "x,y" pair before splitting: ",5" becomes "0,5", "5,"
			// becomes "5,0", and "5" becomes "5,0".
			String attr = getAttribute(attributes, "coordorigin", h);
			if(attr != null)
			{
				if(attr.startsWith(","))
					attr = "0" + attr;
				if(attr.endsWith(","))
					attr = attr + "0";
				if(!attr.contains(","))
					attr = attr + "," + "0";
				
				String[] coords = attr.split(",");
				assert(coords.length == 2);
				if(coords.length == 2)
					graphicsProperties.put(GraphicsProperties.origin, new PointProperty(ValueParser.parseInt(coords[0]), ValueParser.parseInt(coords[1])));
			}
		}
		{
			String attr = getAttribute(attributes, "coordsize", h);
			if(attr != null)
			{
				if(attr.startsWith(","))
					attr = "0" + attr;
				if(attr.endsWith(","))
					attr = attr + "0";				
				// A single coordsize value is used for both dimensions, so "1000" becomes
				// "1000,1000". The parts are trimmed before parsing, but coordorigin parts are
				// not.
				if(!attr.contains(","))
					attr = attr + "," + attr;
					
				String [] coords = attr.split(",");
				assert(coords.length == 2);
				if(coords.length == 2)
					graphicsProperties.put(GraphicsProperties.extent, new SizeProperty(ValueParser.parseInt(coords[0].trim()), ValueParser.parseInt(coords[1].trim())));
			}
		}
		// Reset for each shape, and changed only when a style attribute is present.
		visible = true;
		{
			String attr = getAttribute(attributes, "style", h);
			if(attr != null) {
				MutableBoolean visibilityFlag = new MutableBoolean();
				// Parse out all the elements
				ShapeStyleProperties stylist = parseStyle(attr, visibilityFlag);
				// Visibility is only updated when a style attribute is present. Otherwise the
				// shape stays visible.
				visible = visibilityFlag._value;
				
				graphicsProperties.put(GraphicsProperties.shadowProps, new ContainerProperty(stylist));
				
				IntProperty iprop = (IntProperty)stylist.getProperty(ShapeStyleProperties.zIndex);
				if(iprop != null) {
					if(iprop.getValue() < 0)
						graphicsProperties.put(GraphicsProperties.visible, BooleanProperty.trueValue);
				}
			}
		}
		{
			// The path string is parsed with the same command parser that the path child element
			// uses.
			String attr = getAttribute(attributes, "path", h);
			if(attr != null) {
				graphicsProperties.put(GraphicsProperties.pathList, new ArrayProperty<>(PathHandler.parsePathCommands(attr)));
			}
		}
		{
			// The attribute may be null here. These ValueParser helpers are handed the value
			// whether or not it is present.
			String attr = getAttribute(attributes, "filled", h);
			ValueParser.setBooleanProperty(attr, graphicsProperties, GraphicsProperties.fillEnabled);
		}
		{
			String attr = getAttribute(attributes, "fillcolor", h);
			ValueParser.setColorProperty(attr, graphicsProperties, GraphicsProperties.strokeColor);
		}
		{
			String attr = getAttribute(attributes, "strokecolor", h);
			ValueParser.setColorProperty(attr, graphicsProperties, GraphicsProperties.fillColor);
		}
		{
			String attr = getAttribute(attributes, "strokeweight", h);
			ValueParser.setEmuProperty(attr, graphicsProperties, GraphicsProperties.strokeWeight);
		}
		{
			String attr = getAttribute(attributes, "stroked", h);
			ValueParser.setBooleanProperty(attr, graphicsProperties, GraphicsProperties.strokeEnabled);
		}
		{
			String attr = getAttribute(attributes, "insetpen", h);
			ValueParser.setBooleanProperty(attr, graphicsProperties, GraphicsProperties.insetPen);
		}
		{
			String attr = getAttribute(attributes, "opacity", h);
			ValueParser.setDoubleProperty(attr, graphicsProperties, GraphicsProperties.opacity);
		}		
		{
			String attr = getAttribute(attributes, "wrapcoords", h);
			if(attr != null)
			{	
				attr.trim();
				ArrayList <PointElement> points = new ArrayList<PointElement>();
				
				String [] strings = attr.split(" ");
				assert(strings.length%2 == 0);
				// The values are read as x y pairs. An even count is checked only by the assert,
				// and the loop reads strings[i+1] for every pair.
				for(int i = 0; i < strings.length; i+=2)
				{
					points.add(new PointElement(ValueParser.parseInt(strings[i]), ValueParser.parseInt(strings[i+1])));
				}
				if(points.size() > 0)
					graphicsProperties.put(GraphicsProperties.guides, new ArrayProperty<PointElement>(points));
			}
		}
		
		try {
			// The span written by onAttributes is recorded as offset plus length, measured by
			// reading the context position before and after the call.
			int dataOffset = ctx.get().getCurrentPosition();
			ctx.get().onAttributes(attributes);
			int dataLength = ctx.get().getCurrentPosition();
			SimpleUnknownDataProperty propertyData = new SimpleUnknownDataProperty(
					DocxPropertyIds.unknownPropId8, dataOffset, dataLength - dataOffset);
			graphicsProperties.put(GraphicsProperties.unknownPropertyOne, propertyData);
		} catch (IOException e) {
			throw new OOXMLException(e);	
		}
	}
		
	/**
	 * Lets a child handler store a property under its own id in the current shape's set.
	 */
	@Override
	public void setProperty(int id, Property property) {
		this.graphicsProperties.put(id, property);
		
	}

	@Override
	public void onAnchorLocked() {
		graphicsProperties.put(GraphicsProperties.stroked, BooleanProperty.trueValue);
	}

	/**
	 * Stores the spans collected for unclaimed children under id 2, and only when at least one was
	 * recorded. It needs startElement to have created the list first.
	 */
	@Override
	protected void endElement(BaseOoxmlHandler h) throws OOXMLException {
		super.endElement(h);
		if(unknownDataElements.size() > 0)
			graphicsProperties.put(2, new UnknownDataArrayProperty(unknownDataElements));
	}
	
	/**
	 * Checks the handler table before anything else. A child that a handler takes causes no
	 * context calls here, and both kinds of child are then dispatched by super.handleChild.
	 */
	@Override
	public void handleChild(BaseOoxmlHandler h, String uri, Attributes attributes) throws OOXMLException {
		try
		{
			// The content listener has to be installed before the context sees the child's start,
			// so the child's content is captured by the context rather than lost. Only a child that
			// no handler takes is captured: it is skipped, and its end tag reaches the context.
			// super.handleChild then dispatches as usual.
			if(findChildHandler(h, uri) == null)
			{
				h.setContentListener(ctx.get());
				unknownDataPending = true;
				ctx.get().onElementStart(uri, attributes);
			}
		} catch (IOException e) {
			throw new OOXMLException(e);	
		}
		super.handleChild(h, uri, attributes);
	}
	
	/**
	 * Records the context span for the child's attributes, using the same before-and-after
	 * position reading as startElement. Every call writes under the same id.
	 */
	@Override
	public void onChildElement(String uri, Attributes attributes, BaseOoxmlHandler h)
			throws OOXMLException {
		try {
			int dataOffset = ctx.get().getCurrentPosition();
			ctx.get().onAttributes(attributes);
			// This holds the end position, not a length. For example, positions of 120 before and
			// 168 after give offset 120 and length 48.
			int dataLength = ctx.get().getCurrentPosition();
			SimpleUnknownDataProperty propertyData = new SimpleUnknownDataProperty(
					DocxPropertyIds.unknownPropId8, dataOffset, dataLength - dataOffset);
			graphicsProperties.put(GraphicsProperties.unknownPropertyThree, propertyData);
		} catch (IOException e) {
			throw new OOXMLException(e);
		}
	}
	/**
	 * The value reported by the wrap handler is stored as an integer, unchanged.
	 */
	@Override
	public void setWrapType(int wrapType)
	{
		graphicsProperties.put(GraphicsProperties.lineJoin, IntProperty.fromInt(wrapType));
	}
	@Override
	public void setImageId(String imageId) throws OOXMLException
	{
		// The image id string is resolved to an integer index through the context before it is
		// stored.
		int imageIndex = ctx.get().getNumberingId(imageId);
		graphicsProperties.put(GraphicsProperties.zOrder, IntProperty.fromInt(imageIndex));
	}
	@Override
	public void setAnchorX(int anchorX){
		graphicsProperties.put(GraphicsProperties.wrapMode, IntProperty.fromInt(anchorX)); 	
	}
	@Override
	public void setAnchorY(int anchorY) {
		graphicsProperties.put(GraphicsProperties.wrapDistance, IntProperty.fromInt(anchorY)); 		
	}
	@Override
	public void setWrapSide(int side)
	{
		graphicsProperties.put(GraphicsProperties.rotation, IntProperty.fromInt(side));
	}
	@Override
	public void setTextboxId(int id)
	{
		graphicsProperties.put(GraphicsProperties.shapeId, IntProperty.fromInt(id));
	}

	/**
	 * The crop values from the image data handler are stored as doubles, exactly as received, with
	 * no scaling.
	 */
	@Override
	public void setCropLeft(double left) 
	{
		graphicsProperties.put(GraphicsProperties.scaleX, DoubleProperty.fromDouble(left));
	}
	@Override
	public void setCropTop(double top)
	{
		graphicsProperties.put(GraphicsProperties.scaleY, DoubleProperty.fromDouble(top));
	}
	@Override
	public void setCropRight(double right)
	{
		graphicsProperties.put(GraphicsProperties.percentWidth, DoubleProperty.fromDouble(right));
	}
	@Override
	public void setCropBottom(double bottom) {
		graphicsProperties.put(GraphicsProperties.percentHeight, DoubleProperty.fromDouble(bottom));
	}
}
