/*
 * Copies a shape's non-visual properties into a ShapeBuilder. The start tag gives the id, name and
 * hidden flag, and a click-hyperlink child gives the link id and action. The rule table is empty,
 * so child elements are seen only through startChildElement.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: ShapeInfoParser </p>
 * <p> Description: Parses the id, hidden flag and click hyperlink of a shape </p>
 **************************************/
public class ShapeInfoParser extends MappedElementHandler {

    public ShapeInfoParser(ShapeBuilder target) {
        super(null);
        shapeTarget = target;
        childElements = new ElementRule[0];
    }

    @Override
    public void startChildElement(BaseOoxmlHandler ctx, String name, Attributes atts) {
        // The prefix registered for namespace -1000 is removed, and the stripped name is also what
        // super receives.
        String prefixedName = stripPrefix(name, ctx.getNamespacePrefix(-1000));
        String id;
        if (prefixedName.equals("hlinkClick")) {
            // The link id is read in namespace -200 and the action as a plain attribute; both are
            // passed on even when absent.
            id = getNamespacedAttribute(atts, "id", -200, ctx);
            String act = getAttribute(atts, "action", ctx);
            shapeTarget.setHyperlink(id, act);
        }
        super.startChildElement(ctx, prefixedName, atts);
    }

    @Override
    public void startElement(String who, Attributes attlist, BaseOoxmlHandler ctx) {
        String idStr = getAttribute(attlist, "id", ctx);
        int id = 0;
        if (idStr!=null) {
            // A non-numeric id throws NumberFormatException, and an absent id leaves the builder's
            // id untouched.
            id = Integer.parseInt(idStr);
            shapeTarget.setShapeId(id);
        }
        // The name attribute is passed on as the picture name.
        idStr = getAttribute(attlist, "name", ctx);
        if (idStr!=null) {
            shapeTarget.setPictureName(idStr);
        }
        idStr = getAttribute(attlist, "hidden", ctx);
        // Only 1 or true mean hidden; an absent attribute, 0 or false all give false, so
        // setHidden2 is called for every shape.
        boolean hidden = "1".equals(idStr) || "true".equals(idStr);
        shapeTarget.setHidden2(hidden);
        super.startElement(who, attlist, ctx);
    }

    private ShapeBuilder    shapeTarget;
}
