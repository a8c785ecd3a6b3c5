/*
 * Parses a group shape element and the shapes nested in it. On start it saves the slide's preserve
 * flag and group level, creates a fresh drawing state and builds child handlers for group
 * properties, nested groups, shapes, connectors, pictures and frames. It then swaps a value into
 * the slide state's current-group slot. On end it swaps the saved value back, applies the group
 * properties to the group it gets back, adds that group as a shape and restores the saved flag and
 * level, so each start must be paired with its end.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.GroupParser;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.shape.NvSpPrHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;

import java.util.HashMap;

import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.xml.sax.Attributes;

public class GroupShapeHandler extends GroupParser
{
    SlideMasterInfo drawingState;
    private w groupShape = null;
    private boolean preserveFlag;
    private int groupLevel;

    protected void initChildHandlers( SlideMasterInfo drawingState)
    {
        childParsers = new HashMap<>();
        childParsers.put("nvGrpSpPr",new NvSpPrHandler( drawingState));
        childParsers.put("grpSpPr",new GroupSpPrHandler( drawingState));
        // A nested group gets a new handler, so each level keeps its own saved group, flag and
        // level.
        childParsers.put("grpSp", new GroupShapeHandler( "grpSp"));
        // Shapes and connectors share one handler class and differ only in the name of their
        // non-visual properties child.
        childParsers.put("sp", new ShapeHandler( "nvSpPr"));
        childParsers.put("cxnSp", new ShapeHandler( "nvCxnSpPr"));
        childParsers.put("pic", new PictureHandler());
        childParsers.put("graphicFrame", new GraphicFrameHandler() );
    }

    public GroupShapeHandler( String localName)
    {
        super( localName);
    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        super.startElement(ns, attrs, context);

        SlideContext state = (SlideContext) context.getState();
        preserveFlag = state.getPreserveFlag();
        groupLevel = state.getGroupLevel();
        z parent = state.getCurrentGroup();

        // A new drawing state for each group element, so a nested group's properties do not
        // overwrite the outer group's.
        drawingState = new SlideMasterInfo();
        drawingState.init( state.getThemeSource(), state);
        // The child handlers are rebuilt on each start because the properties handlers must hold
        // this element's new drawing state.
        initChildHandlers( drawingState);
        // keep what the swap returns so it can be swapped back when the group ends
        groupShape = state.swapCurrentGroup(parent);
    }

    @Override
    protected void endElement( BaseOoxmlHandler context)
    {
        super.endElement(context);
        SlideContext state = (SlideContext) context.getState();
        // Swapping the saved value back returns the group that was current while the children ran.
        // That group is cast to z for the property step and then added as one shape.
        w group = state.swapCurrentGroup( groupShape);
        drawingState.applyGroupProperties( state.getGroupContext(), (z) group);
        state.addShape( group);
        state.restoreGroupState( preserveFlag, groupLevel);
    }

}
