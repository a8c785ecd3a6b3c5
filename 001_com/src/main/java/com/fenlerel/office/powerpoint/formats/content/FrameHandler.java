/*
 * Converts one drawing frame element into shape settings on a ShapeConverter. startElement
 * publishes the converter on the slide-show state, reads size and position into Bounds, and
 * applies the transform. If a style is named, it pushes that style and derives fill, padding
 * margins and line from the style stack. It then maps the placeholder class to an id through the
 * table for the current page kind. endElement undoes this in reverse: it clears the published
 * converter if this handler created it, pops the style and drops the bounds, so each frame starts
 * clean.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ShapeInfo;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.OOXML.geometry.drawing.LineInfo;
import com.fenlerel.office.OOXML.geometry.drawing.XmlParseContext;
import com.fenlerel.office.odf.styles.FillImage;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.odp.TransformParser;
import com.fenlerel.office.util.ColorUtils;
import com.fenlerel.office.util.UnitConverter;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class FrameHandler extends MappedElementHandler
{   
  /**
   * Receives size, position, fill, margins, line and placeholder for the current frame; child
   * handlers share its list state.
   */
  protected ShapeConverter shapeContext;
  protected StyleStack styleApplier; 
  /**
   * Non-null only when a style was looked up in startElement, which tells endElement that a
   * popStyle is owed.
   */
  private Style style; 
  
  /**
   * One placeholder table per page kind: normal slides, notes pages and handout pages;
   * startElement picks one from the state's page flags.
   */
  private static Map<String, Integer> typeIdsNormal = new HashMap<String, Integer>();
  private static Map<String, Integer> typeIdsNotes = new HashMap<String, Integer>();
  private static Map<String, Integer> typeIdsHandout = new HashMap<String, Integer>();
  
  static 
  {
  	typeIdsNormal.put("title", 13);
  	typeIdsNormal.put("outline", 14);
  	typeIdsNormal.put("subtitle", 16);
    typeIdsNormal.put("date-time", 7);
    typeIdsNormal.put("page-number", 8);
    typeIdsNormal.put("footer", 9);
    typeIdsNormal.put("header", 10);
    typeIdsNormal.put("orgchart", 23);
    typeIdsNormal.put("table", 21);
  	
  	typeIdsNotes.put("title", 13);
  	typeIdsNotes.put("notes", 12);
  	typeIdsNotes.put("subtitle", 16);
    typeIdsNotes.put("date-time", 7);
    typeIdsNotes.put("page-number", 8);
    typeIdsNotes.put("footer", 9);
    typeIdsNotes.put("header", 10);
    typeIdsNotes.put("orgchart", 23);
    typeIdsNotes.put("table", 21);
  	
  	// On handout pages both "title" and "subtitle" map to 1.
  	typeIdsHandout.put("title", 1);
  	typeIdsHandout.put("outline", 2);
  	typeIdsHandout.put("subtitle", 1);
    typeIdsHandout.put("date-time", 7);
    typeIdsHandout.put("page-number", 8);
    typeIdsHandout.put("footer", 9);
    typeIdsHandout.put("header", 10);
    typeIdsHandout.put("orgchart", 23);
    typeIdsHandout.put("table", 21);
    
    // These classes exist only in the handout table, so on other pages they set no placeholder.
    typeIdsHandout.put("handout", 2);
    typeIdsHandout.put("graphic", 2);
    typeIdsHandout.put("object", 2);
  }
  
  /**
   * Frame geometry as parsed from the width, height, x and y attributes; startElement fills it
   * only when null and endElement resets it.
   */
  protected Bounds bounds;
  /**
   * True only when the one-argument constructor created the converter; endElement then clears it
   * from the state.
   */
  private boolean ownsContext = false;
  
  /**
   * Plain holder for the parsed geometry, so the transform callbacks can offset the position from
   * the frame's own left and top.
   */
  static class Bounds
  {
    int width, height;
    int left, top;
  }
  
  public FrameHandler()
  {
    this("frame");
  }
  
  /**
   * Creates a private converter, unlike the three-argument form, whose caller supplies a shared
   * one and remains responsible for it.
   */
  public FrameHandler(String element)
  {
    this(new ShapeConverter(), element);
    ownsContext = true;
  }
  
  public FrameHandler(ShapeConverter context, String element)
  {
    super(element);
    
    shapeContext = context;
    HashMap<String, ParseState> childHandlerMap = new HashMap<String, ParseState> ();    
    putChildHandlers(childHandlerMap);    
    // Child handlers sit under id -300, the same id this handler uses to read the transform and
    // style-name attributes.
    childHandlers.put(-300, childHandlerMap);      
  }
  
  /**
   * Runs inside the constructor after shapeContext is set, so an override in a subclass runs
   * before that subclass's own field initializers.
   */
  protected void putChildHandlers(HashMap<String, ParseState> childHandlerMap)
  {
    MappedElementHandler elementHandler;
    // Children take the converter's list state once, at construction, so image and text-box text
    // lands in that same state.
    elementHandler = new ImageHandler(shapeContext.getListState());
    childHandlerMap.put("image", elementHandler);
    elementHandler = new TextBoxElement(shapeContext.getListState());
    childHandlerMap.put("text-box", elementHandler);
  }
    
  @Override
  public void startElement(String localName, Attributes attributes, BaseOoxmlHandler context)
  {
    super.startElement(localName, attributes, context);

    OdpSlideShowState state = (OdpSlideShowState)context.getState();
    styleApplier = state.getStyleStack();
    // Publishing the converter lets other handlers reach this frame's shape through the state
    // while the element is open.
    state.setShapeConverter(shapeContext);
    
    // A fresh parse context for each element, so nothing carries over from the previous frame.
    XmlParseContext ctx = new XmlParseContext();
    shapeContext.initialize(ctx, state);
    
    int width = UnitConverter.parseCoordinate(getAttribute(attributes, "width", -400, context));
    int height = UnitConverter.parseCoordinate(getAttribute(attributes, "height", -400, context));
    int x = UnitConverter.parseCoordinate(getAttribute(attributes, "x", -400, context));
    int y = UnitConverter.parseCoordinate(getAttribute(attributes, "y", -400, context));
  
    // A Bounds set before startElement runs is kept, so the attributes below are then ignored for
    // geometry.
    if (bounds == null)
    {
      bounds = new Bounds();    
      bounds.width = width;
      bounds.height = height;
      bounds.left = x;
      bounds.top = y;
    }
    
    String transform = getAttribute(attributes, "transform", -300, context);
    applyTransform(state, shapeContext, bounds, transform);
    
    // Tries style-name under -300, then text-style-name under -300, then style-name under -700,
    // and stops at the first one found.
    String styleName = getAttribute(attributes, "style-name", -300, context);    
    if (styleName == null)
      styleName = getAttribute(attributes, "text-style-name", -300, context);
    if (styleName == null)
      styleName = getAttribute(attributes, "style-name", -700, context);
    
    // Fill, margins and line are applied only for a styled frame, so an unstyled frame gets no
    // setFill or setLine call.
    if (styleName != null)            
    {  
      style = state.getStyleSheet().getStyle(styleName);      

      styleApplier.pushStyle(style);
      applyFill(state, styleApplier);
      applyMargins(styleApplier);
      applyLine(state, styleApplier);      
    }
    
    String placeholderType = getAttribute(attributes, "class", -700, context);
    if (placeholderType != null)
    {
      // Handout is checked before notes, so a page flagged as both uses the handout table.
      int frameType = 1;      
      if (state.isHandoutPage())
        frameType = 0;
      else if (state.isNotesPage())      
        frameType = 2;
      
      // The table itself, not lookupShapeType, so that a class the table lacks gives null.
      Integer placeholderId = (frameType == 0 ? typeIdsHandout : frameType == 2 ? typeIdsNotes
          : typeIdsNormal).get(placeholderType);
      
      // Only handout pages pass their page index; all other pages pass -1.
      int pageId = -1;      
      if (state.isHandoutPage())
        pageId = state.getPageIndex();
      
      if (placeholderId != null)
      {         
        shapeContext.setPlaceholder(placeholderId, pageId);
      }
    }
  }
  
  @Override
  protected void endElement(BaseOoxmlHandler context)
  {      
    // Only a converter this handler created is removed, so a converter shared by the caller stays
    // on the state.
    if (ownsContext)    
      ((OdpSlideShowState)context.getState()).setShapeConverter((ShapeConverter) null);
    
    if (style != null)
    {
      styleApplier.popStyle();
      style = null;
    }    

    // Cleared so that the next frame parses its own geometry instead of reusing this one.
    bounds = null;
    
    super.endElement(context);
  }
  
  /**
   * Maps a fill style name to a fill type: "bitmap" gives 3, "gradient" 7, "solid" 0, and every
   * other value, null included, gives -1.
   */
  public static int fillTypeOf(String obj)
  {    
    int fillType = -1;    
    
    if ("bitmap".equals(obj))
      fillType = 3; // texture
    else
    if ("gradient".equals(obj))
      fillType = 7; // gradient
    else
    if ("hatch".equals(obj))
      fillType = -1; // hatch
    else
    if ("none".equals(obj))
      fillType = -1;
    else
    if ("solid".equals(obj))
      fillType = 0; // solid
    
    return fillType;
  }
  
  /**
   * Overriding lets a subclass supply a fill colour when the style stack has none; returning null
   * leaves the solid fill without a colour.
   */
  protected String defaultFillColorName()
  {
    return null;
  }
  
  protected String defaultFillStyleName()
  {
    return null;
  }
  
  private void applyFill(OdpSlideShowState state, StyleStack styleStack)
  {
    // The style stack wins, and the overridable default is consulted only when the stack has no
    // fill property.
    String fillStyleName = styleStack.getProperty(StyleProperty.FILL);
    if (fillStyleName == null)    
      fillStyleName = defaultFillStyleName();
    
    FillInfo fillInfo = new FillInfo();
    fillInfo.fillType = fillTypeOf(fillStyleName);
    
    if (fillInfo.fillType == 0)
    {
      String fillColor = styleStack.getProperty(StyleProperty.FILL_COLOR);
      
      if (fillColor == null)
        fillColor = defaultFillColorName();
      
      if (fillColor != null)
      {
        // Drops the first character, the '#' of a value such as "#3366ff", before hex parsing.
        String colorValue = fillColor.substring(1, fillColor.length());
        fillInfo.fillColor = new com.fenlerel.drawing.ColorValue(
            ColorUtils.parseHexColor(colorValue));
      }
    }
    else
    if (fillInfo.fillType == 3)
    {
      // If the image name has no entry in the style sheet, the fill keeps type 3 but has no
      // picture.
      String imageName = styleStack.getProperty(StyleProperty.FILL_IMAGE_NAME);
      
      FillImage s  = state.getStyleSheet().getFillImage(imageName);
      if (s != null)
      {
        fillInfo.fillPicture = state.loadPicture(s.getUrl());
      }
    }
    else
    if (fillInfo.fillType == 7)
    {
      String gradientName = styleStack.getProperty(StyleProperty.FILL_GRADIENT_NAME);
      PropertySet props = state.getStyleSheet().getGradient(gradientName);
      
      if (props != null)
      {
        String color;
        
        color = props.getProperty(StyleProperty.GRADIENT_START_COLOR);
        if (color != null)
        {
          String colorValue = color.substring(1, color.length());
          com.fenlerel.drawing.ColorValue colorValue2 = new com.fenlerel.drawing.ColorValue(
              ColorUtils.parseHexColor(colorValue));
          fillInfo.gradientColors.add(colorValue2);
          // The start colour is placed at position 0 and the end colour at 100000, so the two
          // stops span the full gradient.
          fillInfo.gradientPositions.add(0);
        }
        
        color = props.getProperty(StyleProperty.GRADIENT_END_COLOR);
        if (color != null)
        {
          String colorValue = color.substring(1, color.length());
          com.fenlerel.drawing.ColorValue colorValue2 = new com.fenlerel.drawing.ColorValue(
              ColorUtils.parseHexColor(colorValue));
          fillInfo.gradientColors.add(colorValue2);
          fillInfo.gradientPositions.add(100000);
        }
        
        String angle = props.getProperty(StyleProperty.GRADIENT_ANGLE);
        if (angle != null)
        {
          // Shifts the parsed angle left by 16 and divides by 10; a parsed value of 450 gives
          // 2949120, which is 45 << 16.
          fillInfo.gradientAngle = ((int)UnitConverter.parseAngle(angle) << 16) / 10;
        }
      }
    }
    
    // Called for every fill type, including -1, so an unknown or "none" fill still replaces any
    // earlier fill on the converter.
    shapeContext.setFill(fillInfo);
  }
  
  /**
   * Size and position are set from bounds first, so a frame without a transform keeps its plain
   * attribute geometry.
   */
  protected void applyTransform(OdpSlideShowState state, final ShapeInfo shape, final Bounds bounds, String transform)
  {
    shape.setSize(bounds.width, bounds.height);
    shape.setPosition(bounds.left, bounds.top);
    
    if (transform != null)
    {
      TransformParser.TransformTarget target = new TransformParser.TransformTarget() {
        @Override
        public void translateTo(float x, float y)
        {          
          // The translation is added to the frame's own origin; with left 1000, translateTo(250.7,
          // 0) gives x 1250.
          shape.setPosition(bounds.left + (int)x, bounds.top + (int)y);
        }
        @Override
        public void setRotation(float degrees)
        {                 
          // Rotation is truncated to whole degrees, so 30.9 becomes 30.
          shape.setRotation((int)degrees);
        }
      };
      
      TransformParser parser = new TransformParser(target, bounds.width, bounds.height);
      parser.parse(transform);
    }
  }
  
  private void applyMargins(StyleStack styleStack)
  {
    
    // A padding that parses to 0 is passed on as -1.
    int marginLeft = UnitConverter.parseLength(styleStack.getProperty(StyleProperty.PADDING_LEFT));
    if (marginLeft == 0)
      marginLeft = -1;
    
    int marginRight = UnitConverter.parseLength(styleStack.getProperty(StyleProperty.PADDING_RIGHT));
    if (marginRight == 0)
      marginRight = -1;
    
    int marginTop = UnitConverter.parseLength(styleStack.getProperty(StyleProperty.PADDING_TOP));
    if (marginTop == 0)
      marginTop = -1;
    
    int marginBottom = UnitConverter.parseLength(styleStack.getProperty(StyleProperty.PADDING_BOTTOM));
    if (marginBottom == 0)
      marginBottom = -1;
    
    shapeContext.setMargins(marginLeft, marginTop, marginRight, marginBottom);    
  }
  
  private void applyLine(OdpSlideShowState state, StyleStack styleStack)
  {
    // Dot counts default to 0 when the dash definition omits them.
    int dashCount1 = 0, dashCount2 = 0;
    LineInfo lineInfo = null;
    
    String lineStyle = styleStack.getProperty(StyleProperty.STROKE);
    // Only "solid" and "dash" produce a line; any other stroke value, null included, leaves
    // lineInfo null and sets no line.
    if ("solid".equals(lineStyle))
    {
      lineInfo = new LineInfo();
      lineInfo.dashType = 0;
    }
    else 
    if ("dash".equals(lineStyle))
    {
      String styleName = styleStack.getProperty(StyleProperty.STROKE_DASH);      
      PropertySet props = state.getStyleSheet().getStrokeDash(styleName);
      if (props != null)
      {            
        lineInfo = new LineInfo();
        
        String style1 = props.getProperty(StyleProperty.DASH_DOTS1_LENGTH);  
        String style2 = props.getProperty(StyleProperty.DASH_DOTS2_LENGTH);      
        
        String widthString = styleStack.getProperty(StyleProperty.STROKE_WIDTH);
        if (widthString != null)
          lineInfo.dashWidth = UnitConverter.parseLength(widthString);
             
        String distString = null;                
        distString = props.getProperty(StyleProperty.DASH_DOTS1);
        // Integer.parseInt throws NumberFormatException if the dot count is not a plain integer.
        if (distString != null)
          dashCount1 = Integer.parseInt(distString);
                         
        distString = props.getProperty(StyleProperty.DASH_DOTS2);
        if (distString != null)
          dashCount2 = Integer.parseInt(distString);
        
        // The checks run in order and the first match wins: dots1=2, dots2=0 gives 2; dots1=1,
        // dots2=3 with different lengths gives 3; equal lengths with counts 2 and 2 give 6. Both
        // counts 0 with different lengths keep the LineInfo default.
        if (dashCount1 > 0 && dashCount2 == 0)
          lineInfo.dashType = 2;
        else
        if (dashCount1 == 0 && dashCount2 > 0)
          lineInfo.dashType = 6;
        else
        if (style1 != null && style1.equals(style2))
          lineInfo.dashType = 6;
        else
        if (dashCount1 == 1 && dashCount2 == 1)
          lineInfo.dashType = 3;
        else
        if (dashCount1 == 1 && dashCount2 > 1)
          lineInfo.dashType = 3;
        else
        if (dashCount1 > 1 && dashCount2 == 1)
          lineInfo.dashType = 4;
        else
        if (dashCount1 > 1 && dashCount2 > 1)
          lineInfo.dashType = 4;  
        
        shapeContext.setLine(lineInfo);
      }      
    }
    
    // Reached with a solid line or with a dash line whose definition was found.
    if (lineInfo != null)
    {
      String lineColor = styleStack.getProperty(StyleProperty.STROKE_COLOR);
      if (lineColor != null)
      {        
        String colorValue = lineColor.substring(1, lineColor.length());
        lineInfo.color = new com.fenlerel.drawing.ColorValue(
            ColorUtils.parseHexColor(colorValue));
      }
        
      lineInfo.lineMode = 1;
      shapeContext.setLine(lineInfo);
    }    
  }

  /**
   * Looks a class up in the table chosen by frameType; for example, ("notes", 2) gives 12, while
   * ("notes", 1) finds nothing in the normal table and returns 13.
   */
  public static int lookupShapeType(String shapeType, int frameType)
  {
	  int result = 13;
    
	  // unknown class names fail to unbox and fall back to the title placeholder
	  try
	  {
	    Integer found;
	    switch (frameType) {
	    case 0:
	      found = typeIdsHandout.get(shapeType);
	      break;
	    case 1:
	      found = typeIdsNormal.get(shapeType);
	      break;
	    case 2:
	      found = typeIdsNotes.get(shapeType);
	      break;
	    // Any frameType other than 0, 1 or 2 uses the normal-slide table.
	    default:
	      found = typeIdsNormal.get(shapeType);
	      break;
	    }
	    result = found;
	  }
	  catch (Exception e)
	  {
	  }
	  
    return result;
  }
}
