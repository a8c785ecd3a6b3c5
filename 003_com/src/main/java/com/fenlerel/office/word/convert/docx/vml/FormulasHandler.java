package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * This handler handles tha parsing of the formulas element from VML.
 */
public class FormulasHandler extends ElementHandler implements FormulaHandler.FormulaListener
{
    /**
     * This interface must be implemented by those who wants to receive the formulas.
     *
     */
    public static interface FormulasListener
    {
        /**
         * This method is called when the parsing of all formula children of
         * a formulas element is completed.
         * @param formulas The formulas as an ArrayProperty.
         */
        void onFormulas(ArrayProperty<FormulaElement> formulas);
    }
    
    /**
     * The intermediate formula elements.
     */
    protected ArrayList<FormulaElement> formulas;
    
    /**
     * Weak reference to the formulas listener. Avoid circular references.
     */
    protected WeakReference<FormulasListener> listener;
    
    /**
     * One FormulaHandler is reused for every f child; it reports each result through onFormula.
     */
    protected FormulaHandler formulaHandler;
    
    /**
     * Creates a new FormulasHandler instance.
     * @param listener The formulas listener. It must not be null.
     */
    public FormulasHandler(FormulasListener listener)
    {
        super(-5, "formulas");
        assert listener != null;
        this.listener = new WeakReference<FormulasListener>(listener);
        formulaHandler = new FormulaHandler(this);
    }

    /**
     * Element handler method override.
     */
    @Override
    public void handleChild(
            BaseOoxmlHandler parser,
            String chEl,
            Attributes attributes) throws OOXMLException
    {
        // Only f children in the same namespace as this element are parsed; every other child goes
        // to the parser's skip mode.
        String el = getLocalName(chEl, parser.findNamespaceById(-5));
        if (el.compareTo("f") == 0)
        {
            // parse the f tag and add the FormulaElement object
            // to the formulas array
            startChild(formulaHandler, parser, chEl, attributes);
        }
        else
        {
            parser.redirectToSkip();
        }
    }

    /**
     * Element handler method override.
     */
    @Override
    public void startElement(
            String elName, 
            Attributes attributes,
            BaseOoxmlHandler parser) throws OOXMLException
    {
        super.startElement(elName, attributes, parser);
        // The list is recreated for each formulas element, so formulas from an earlier element are
        // not repeated.
        formulas = new ArrayList<FormulaElement>();
    }
    
    /**
     * Element handler method override.
     */
    @Override
    protected void endElement(BaseOoxmlHandler parser) throws OOXMLException
    {
        super.endElement(parser);
        // A formulas element with no parsed f children never reaches the listener.
        if (formulas.size() > 0)
        {
            listener.get().onFormulas(new ArrayProperty<FormulaElement>(formulas));
        }
    }

    /**
     * Implements the FormulaListener interface. 
     */
    @Override
    public void onFormula(FormulaElement formulaElement)
    {
        // Formulas are appended in document order, which is the order the listener receives.
        formulas.add(formulaElement);
    }
}
