/*
 * Converts a group element into a nested group of shapes. startElement saves the state's
 * custom-range settings and gets a group object from the state. It also starts a fresh
 * ShapeConverter for the group and swaps the state's current sheet so that child frames and nested
 * groups are added inside it. endElement reverses that order: it swaps the previous sheet back,
 * passes the converter's settings to the group and restores the saved custom range.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class GroupHandler extends MappedElementHandler
{
  private OdpSlideShowState editor;  
  private ShapeConverter shapeContext; 
  /**
   * Holds the sheet that was current before the group started, so endElement can swap it back.
   */
  private org.apache.poi.hslf.model.w groupShape;  
  /**
   * Custom-range index saved at start and restored at end, so nested groups leave the outer
   * setting as it was.
   */
  private int savedValue;
  private boolean savedFlagOne;
  
  public GroupHandler()
  {
    super("g");
  }
  
  /**
   * Called from startElement rather than the constructor, because constructing a GroupHandler
   * inside the GroupHandler constructor would recurse without end.
   */
  private void registerChildHandlers()
  {
    HashMap<String, ParseState> childHandlerMap = new HashMap<String, ParseState> ();
    
    MappedElementHandler elementHandler;
    
    elementHandler = new GroupHandler();
    childHandlerMap.put("g", elementHandler);
    
    elementHandler = new FrameHandler();
    childHandlerMap.put("frame", elementHandler);
    
    childHandlers.put(-300, childHandlerMap);      
  }
    
	@Override
	public void startElement(String localName, Attributes attlist, BaseOoxmlHandler context)
	{
		super.startElement(localName, attlist, context);
    
    editor = (OdpSlideShowState)context.getState();
		savedFlagOne = editor.isCustomRangeSet();
		savedValue = editor.getCustomRangeIndex();
		
    org.apache.poi.hslf.model.z groupShape = editor.getOrCreateView();
    shapeContext = new ShapeConverter();
    shapeContext.initialize(editor.getShapeStyles(), editor);

    editor.setShapeConverter(shapeContext);
    // Children of the group see the custom range set to true with index 1 until endElement
    // restores the saved values.
    editor.setCustomRange(true, 1);
    registerChildHandlers();
		// The swap returns the previously current sheet, which is kept in the field while the
		// group object becomes current.
		this.groupShape = editor.swapCurrentSheet(groupShape);
	}

	@Override
	protected void endElement(BaseOoxmlHandler context)
	{
		// super runs first so that all child shapes are finished before the group is closed.
		super.endElement(context);
    
    org.apache.poi.hslf.model.w groupShape = editor.swapCurrentSheet(this.groupShape);      
    org.apache.poi.hslf.model.z group = (org.apache.poi.hslf.model.z)groupShape;
    
    group.a(shapeContext);
    
    shapeContext.applyToGroup(editor.getCurrentSlide(), group);
        
    editor.setCurrentSheet(groupShape);    
    editor.setCustomRange(savedFlagOne, savedValue);
	}
}
