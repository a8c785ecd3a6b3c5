/*
 * Reads an enhanced-geometry element into the ShapeInfo passed at construction. startElement
 * resets per-element state, records a provisional shape type, reads the viewBox size, maps the
 * type attribute through a static table and parses any enhanced-path against that size. Equation
 * children are collected through a listener while the element is open. endElement then writes
 * either the parsed path with the collected equations or the mapped type. The instance keeps state
 * between these calls, so each start must pair with its end.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.geometry.ShapeInfo;
import com.fenlerel.office.OOXML.geometry.ShapePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;

public class EnhancedGeometryHandler extends MappedElementHandler {
    private int _shapeType;
    private ShapePath enhancedPath;
    private ShapeInfo shapeSink;
    /**
     * Both vectors are filled by one listener call, so an equation's name and formula share an
     * index.
     */
    private Vector<String> equationFormulas = new Vector<String>();
    private Vector<String> equationNames = new Vector<String>();


    /**
     * Static and shared by all instances; it maps a type attribute value to a numeric shape type,
     * and a missing or unlisted type finds no entry.
     */
    private static Map<String, Integer> shapeTypeIds = new HashMap<String, Integer>();


    static {
        shapeTypeIds.put("ellipse", 3);
        shapeTypeIds.put("isosceles-triangle", 5);
        shapeTypeIds.put("trapezoid", 8);
        shapeTypeIds.put("parallelogram", 7);
        shapeTypeIds.put("hexagon", 9);
        shapeTypeIds.put("octagon", 10);
        shapeTypeIds.put("cross", 11);
        shapeTypeIds.put("ring", 23);
        shapeTypeIds.put("block-arc", 95);
        shapeTypeIds.put("can", 22);
        shapeTypeIds.put("cube", 16);
        shapeTypeIds.put("paper", 65);
        shapeTypeIds.put("smiley", 96);
        shapeTypeIds.put("sun", 183);
        shapeTypeIds.put("moon", 184);
        shapeTypeIds.put("forbidden", 57);
        shapeTypeIds.put("bracket-pair", 185);
        shapeTypeIds.put("left-bracket", 85);
        shapeTypeIds.put("right-bracket", 86);
        shapeTypeIds.put("brace-pair", 186);
        shapeTypeIds.put("left-brace", 87);
        shapeTypeIds.put("right-brace",  88);
        shapeTypeIds.put("quad-bevel", 84);
        shapeTypeIds.put("left-arrow", 210);
        shapeTypeIds.put("right-arrow", 212);
        shapeTypeIds.put("up-arrow", 209);
        shapeTypeIds.put("down-arrow", 211);
        shapeTypeIds.put("left-right-arrow", 69);
        shapeTypeIds.put("up-down-arrow", 70);
        shapeTypeIds.put("notched-right-arrow", 94);
        shapeTypeIds.put("pentagon-right", 15);
        shapeTypeIds.put("chevron", 55);
        shapeTypeIds.put("right-arrow-callout", 78);
        shapeTypeIds.put("left-arrow-callout", 77);
        shapeTypeIds.put("up-arrow-callout", 79);
        shapeTypeIds.put("down-arrow-callout", 80);
        shapeTypeIds.put("left-right-arrow-callout", 81);
        shapeTypeIds.put("quad-arrow-callout", 83);
        shapeTypeIds.put("circular-arrow", 99);
        shapeTypeIds.put("rectangular-callout", 61);
        shapeTypeIds.put("round-rectangular-callout", 62);
        shapeTypeIds.put("round-callout", 63);
        shapeTypeIds.put("cloud-callout", 106);
        shapeTypeIds.put("line-callout-1", 42);
        shapeTypeIds.put("line-callout-2", 41);
        shapeTypeIds.put("star4", 187);
        shapeTypeIds.put("star5", 12);
        shapeTypeIds.put("star8", 58);

       shapeTypeIds.put("vertical-scroll", 97);
       shapeTypeIds.put("horizontal-scroll", 98);
       
    }

    public EnhancedGeometryHandler(ShapeInfo shapeSink) {
        super("enhanced-geometry");
        this.shapeSink = shapeSink;


        Map map;


        map = new HashMap();
        map.put("equation", new EquationHandler(new EquationHandler.EquationListener() {
            @Override
            public void onEquation(String name,String formula) {
                equationNames.add(name);
                equationFormulas.add(formula) ;

            }
        }));
        childHandlers.put(-300, map);
    }



    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context) {
        // Cleared for every element so that equations and a path from an earlier shape do not
        // carry into this one.
        equationNames.clear();
        equationFormulas.clear();
        enhancedPath = null;
        // 208 is the default type, kept when the element names no known shape
        _shapeType = 208;

        // The sink receives the default right away; endElement overwrites it only when a path or a
        // listed type is found.
        shapeSink.setShapeType(_shapeType);
        super.startElement(uri, attrs, context);


        int width = 0;
        int height = 0;

        String viewBox = getAttribute(attrs, "viewBox", -400, context);        
        if (viewBox != null) {
            // Split on single whitespace characters. With viewBox "0 0 21600 21600", width and
            // height are both 21600; fewer than four parts leave both at 0, and a non-integer part
            // makes parseInt throw.
            String[] c = viewBox.split("\\s");
            if (c.length >= 4) {
                 width = Integer.parseInt(c[2]);
                 height = Integer.parseInt(c[3]);
            }
        }
        

        String shapeType = getAttribute(attrs, "type", -300, context);
        Integer shType = shapeTypeIds.get(shapeType);
        if (shType != null) {
          _shapeType= shType.intValue();
        }


        String path = getAttribute(attrs, "enhanced-path", -300, context);
        if (path != null) {
            // Parsed here, before the equation children arrive; parseAbsolutePath returns null for
            // a malformed path, and endElement then falls back to the type.
            enhancedPath  =  new EnhancedPathParser().parseAbsolutePath(path, width, height);
        }
    }




    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);
        // A parsed path takes precedence: the type becomes 0 and the equations and path are handed
        // over. Otherwise only a listed type is written, because the default is already set.
        if (enhancedPath != null) {
            shapeSink.setShapeType(0);
            shapeSink.setAltNames(equationNames,equationFormulas);
            shapeSink.setPath(enhancedPath);
        } else if (_shapeType != 208) {
            shapeSink.setShapeType(_shapeType);
        }
    }

}
