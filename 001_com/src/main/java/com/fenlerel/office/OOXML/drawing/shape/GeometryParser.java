/*
 * Collects a custom geometry. The adjust-value list and the guide list each feed a GuideParser
 * that fills its own GuideListCollector, and the path list feeds a PathHandler that writes into
 * one ShapePath. startElement clears all three and sets the shape type to 0. endElement then hands
 * the collected names, formulas and path to the ShapeInfo. The same collectors and path object are
 * reused for every geometry this instance parses.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementListHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.ShapePath;
import com.fenlerel.office.OOXML.drawing.shape.path.PathHandler;

import java.util.Vector;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: GeometryParser </p>
 * <p> Description: Parses adjust values, guides and paths of a custom geometry </p>
 **************************************/
public class GeometryParser extends MappedElementHandler {

    /**
     * The field initializers for avList, gdList and shapePath run before this body, so the
     * handlers built here are bound to those exact objects.
     */
    public GeometryParser(ShapeInfo model) {
        super(null);
        shape = model;
        ElementRule[] elements = {
            new ElementRule(-1000, "avLst", new ElementListHandler("gd", new GuideParser(avList))),
            new ElementRule(-1000, "gdLst", new ElementListHandler("gd", new GuideParser(gdList))),
            new ElementRule(-1000, "pathLst", new ElementListHandler("path", new PathHandler(shapePath))),
        };
        childElements = elements;
    }

    @Override
    public void startElement(String whoName, Attributes attList, BaseOoxmlHandler context) {
        avList.reset();
        gdList.reset();
        shapePath.reset();
        shape.setShapeType(0);
        super.startElement(whoName, attList, context);
    }

    /**
     * Each names vector stays parallel to its formulas vector: entry i of names is the guide whose
     * formula is entry i of formulas.
     */
    protected void endElement(BaseOoxmlHandler pxlr) {
        super.endElement(pxlr);
        shape.setNames(avList.names, avList.formulas);
        shape.setAltNames(gdList.names, gdList.formulas);
        shape.setPath(shapePath);
    }

    ShapeInfo   shape;
    GuideListCollector  avList = new GuideListCollector();
    GuideListCollector  gdList = new GuideListCollector();
    ShapePath   shapePath = new ShapePath();

    static class GuideListCollector implements GuideParser.GuideListener
    {
        Vector<String>  names;
        Vector<String>  formulas;
        /**
         * Creates new vectors instead of clearing the old ones, so vectors already handed to the
         * shape keep their contents. Both stay null until the first reset.
         */
        public void reset() {
            names = new Vector<String>();
            formulas = new Vector<String>();
        }

        @Override
        public void onGuide(String name, String formula) {
            names.add(name);
            formulas.add(formula);
        }
    }
}
