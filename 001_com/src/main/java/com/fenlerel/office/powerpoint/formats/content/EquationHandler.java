/*
 * Reports the name and formula of each equation element to the listener given at construction,
 * such as the one EnhancedGeometryHandler uses to collect them.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.SimpleElementHandler;

import org.xml.sax.Attributes;

public class EquationHandler extends SimpleElementHandler {
    private EquationListener listener;


    public interface EquationListener {
        void onEquation(String name,String formula);

    }

    public EquationHandler(EquationListener listener) {
        super("equation");
        this.listener = listener;
    }

    @Override
    public void startElement(String name, Attributes attrs, BaseOoxmlHandler context) {
        super.startElement(name,  attrs, context);
        String eqName = getAttribute(attrs, "name", -300, context);
        String formula = getAttribute(attrs, "formula", -300, context);
        // An element missing either attribute is dropped without notifying the listener.
        if (eqName != null &&  formula != null) {
            listener.onEquation(eqName,formula);
        }
    }
}
