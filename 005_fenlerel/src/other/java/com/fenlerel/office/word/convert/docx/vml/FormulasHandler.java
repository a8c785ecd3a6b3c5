/*
 * Collects the f children of a formulas element and reports them together as one ArrayProperty
 * when the element closes. A single FormulaHandler is reused for each child. Its callback appends
 * to the list that startElement recreates for each element. If no formulas were parsed, nothing is
 * reported.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.ParentElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FormulasHandler extends ParentElementHandler implements FormulaHandler.FormulaListener
{
    protected WeakReference<FormulasListener> listener;
    protected FormulaHandler formulaHandler;

    protected ArrayList<FormulaElement> formulas;

    public FormulasHandler(FormulasListener listener)
    {
        super(-5, "formulas");
        assert(listener != null);
        this.listener = new WeakReference<FormulasListener>(listener);

        formulaHandler = new FormulaHandler(this);
    }

    @Override
    protected void endElement(ParseContext ctx)
    {
        super.endElement(ctx);

        // The listener only hears about non-empty formula lists.
        if(formulas.size() > 0)
        {
            listener.get().onFormulasParsed(new ArrayProperty<FormulaElement>(formulas));
        }
    }

    @Override
    public void startElement(String elementName, Attributes attributes, ParseContext ctx)
    {
        super.startElement(elementName, attributes, ctx);

        // Recreated for each element so that formulas from an earlier element are not carried
        // over. It must exist before the first child callback arrives.
        formulas = new ArrayList<FormulaElement>();
    }

    public void handleChild(ParseContext ctx, String elementName, Attributes attributes)
    {
        // Only children with local name "f" in namespace id -5 reach the formula handler; every
        // other child is skipped.
        String currentNSUri = getLocalName(elementName, ctx.getNamespacePrefix(-5));

        if(currentNSUri.compareTo("f") == 0)
        {
            startChildHandler(formulaHandler, ctx, elementName, attributes);
        }
        else
        {
            ctx.skipElement();
        }
    }

    @Override
    public void onFormulaParsed(FormulaElement formulaElement)
    {
        // No null check is needed, because FormulaHandler only calls back with a newly constructed
        // element.
        formulas.add(formulaElement);
    }

    public static interface FormulasListener
    {
        public void onFormulasParsed(ArrayProperty<FormulaElement> formulas);
    }
}
