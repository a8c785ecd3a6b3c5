/*
 * Handles a chart reference inside graphic data. It resolves the element's namespaced id attribute
 * through the slide's relationships and registers that target with the slide. The index it gets
 * back goes into the drawing state shared with the enclosing frame, so the frame's shape refers to
 * the chart.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.LeafParser;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;

import org.xml.sax.Attributes;

public class ChartHandler extends LeafParser
{
    SlideMasterInfo drawingState;

    public ChartHandler( SlideMasterInfo drawingState)
    {
        super(-1003,"chart");
        this.drawingState = drawingState;
    }

    /**
     * Child elements are skipped whole, so nothing below the chart reference is parsed.
     */
    public void skipElement( BaseOoxmlHandler context, String name, Attributes attrs)
    {
        context.skipCurrentElement();
        return;
    }

    @Override
    public void startElement(String ns, Attributes attrs, BaseOoxmlHandler context)
    {
        String id = getNamespacedAttribute(attrs,"id", -200, context);

        SlideContext state = ((SlideContext)context.getState());
        PartRels rels = state.getRelationships();


        // Both the id and the relationship table are needed. Without either one, no chart is
        // registered and the base start handling does not run.
        if ( id != null && rels != null )
        {
            String path = rels.getTarget(id);
            int mode = state.addChart(path);
            drawingState.setPictureIndex( mode );
            super.startElement(ns, attrs, context);
        }
    }
}
