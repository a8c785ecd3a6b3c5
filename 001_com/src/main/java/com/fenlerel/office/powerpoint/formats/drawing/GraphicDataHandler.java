/*
 * Routes the children of graphicData by namespace and local name: oleObj, tbl and chart each go to
 * their own handler. All three handlers write into the same drawing state that the enclosing frame
 * passed in, so whichever child appears decides what the frame's shape holds.
 */
package com.fenlerel.office.powerpoint.formats.drawing;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.shape.TableParser;
import com.fenlerel.office.powerpoint.formats.loader.SlideMasterInfo;

import java.util.HashMap;

public class GraphicDataHandler extends MappedElementHandler
{

    public GraphicDataHandler( SlideMasterInfo drawingState)
    {
        super(-1000,"graphicData");
        HashMap map;

        map = new HashMap<>();
        map.put("oleObj",new OleObjectHandler( drawingState));
        // Each namespace code has its own name-to-handler map. The codes used here for oleObj and
        // chart are the same ones those handlers pass to their own constructors.
        namespaceChildParsers.put(-1,map);

        map = new HashMap<>();
        map.put("tbl",new TableParser( drawingState));
        namespaceChildParsers.put(-1000, map);

        map = new HashMap<>();
        map.put("chart",new ChartHandler( drawingState));
        namespaceChildParsers.put(-1003, map);

     }

}
