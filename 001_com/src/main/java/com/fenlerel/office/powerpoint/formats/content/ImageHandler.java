/*
 * Converts an image element into a picture shape on the current slide. Paragraphs inside the image
 * are collected into the shared list state. At end, if text was collected, the shape becomes a
 * text-wrapping shape with the picture as its fill; otherwise it becomes a plain picture shape. In
 * both cases the picture is loaded and registered with the state, and the finished shape is built
 * and set as the current sheet.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.FillPicture;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.ShapeInfo;
import com.fenlerel.office.OOXML.geometry.drawing.FillInfo;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.picture.PictureSource;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ImageHandler extends MappedElementHandler
{
  /**
   * Shared with the enclosing frame, so it must be reset at each start to drop text from an
   * earlier element.
   */
  private ListState textSink;
  private ShapeInfo imageTarget;  
  private String hrefTarget;
  
  public ImageHandler(ListState textSink)
  {
    super("image");
    this.textSink = textSink;
    
    HashMap<String, ParseState> childHandlerMap = 
      new HashMap<String, ParseState> ();
    // An empty map under -100, so that id has no child handlers.
    childHandlers.put(-100, childHandlerMap);
    
    childHandlerMap = new HashMap<String, ParseState>();
    MappedElementHandler parser = new ParagraphHandler(this.textSink);
    childHandlerMap.put("p", parser);
    childHandlers.put(-600, childHandlerMap);
  }
  
  @Override
  public void startElement(String localName, Attributes attlist, BaseOoxmlHandler context)
  {
    super.startElement(localName, attlist, context);
    
    OdpSlideShowState state = (OdpSlideShowState)context.getState();
    // The shape current at start is the one that receives the picture fill in endElement.
    this.imageTarget = state.getCurrentShape();
    
    textSink.reset();
    String alignmentName = state.getStyleStack().getProperty(StyleProperty.TEXTAREA_VERTICAL_ALIGN); 
    textSink.setVerticalAlignment(alignmentName);
        
    // The href under -1200 is only stored here; the picture is loaded in endElement.
    this.hrefTarget = getAttribute(attlist, "href", -1200, context);
  }
  
  @Override
  protected void endElement(BaseOoxmlHandler context)
  {
    // super runs first, so child paragraphs are already in textSink when the count is checked.
    super.endElement(context);
    
    OdpSlideShowState state = (OdpSlideShowState)context.getState(); 
    
    // With text, the shape gets type 202 and text wrapping, and the picture becomes a type-3 fill
    // on the captured shape.
    if (textSink.getParagraphs().size() > 0)
    {
      state.getCurrentShape().setWrapText(true);
      state.getCurrentShape().setShapeType(202);
      FillPicture src = resolveHref(state);
      if (src != null)
      {
        FillInfo fillInfo = new FillInfo();
        fillInfo.fillType = 3;
        fillInfo.fillPicture = src;
        imageTarget.setFillInfo(fillInfo);
      }   
    }
    else
    {
      // Without text, the shape gets type 75, and the picture is only registered and set as the
      // shape's mode.
      state.getCurrentShape().setShapeType(75);
      resolveHref(state);
    }
    
    state.setCurrentSheet(state.getCurrentShape().createShape(state.getCurrentSlide()));        
  }
  
  /**
   * Returns null when there is no href or the load fails, and then no picture is added or mode
   * set.
   */
  private FillPicture resolveHref(OdpSlideShowState state)
  {
    PictureSource src = null;
    
    if (hrefTarget != null)
    {
      src = state.loadPicture(hrefTarget);
      if (src != null)
      {
        // The value returned by addPicture becomes the current shape's mode.
        int pictureMode = state.addPicture(src);
        state.getCurrentShape().setMode(pictureMode);
      }
    }
    
    return src;
  }
}
