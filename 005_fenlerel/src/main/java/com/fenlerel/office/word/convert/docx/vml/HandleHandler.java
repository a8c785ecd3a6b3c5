/*
 * Parses one VML handle element. Each attribute is copied in order as a name/value pair. The
 * position attribute is also split into two formula parameters. The resulting HandleElement is
 * passed to a listener held through a weak reference. The static parseHandle does the splitting
 * and can be called without an instance.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;
import com.fenlerel.util.Pair2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class HandleHandler extends ElementHandler
{
    /**
     * Held weakly, so the handler does not keep its owner alive. The owner must outlive parsing,
     * because startElement calls get() without a null check.
     */
    protected WeakReference<HandleListener> listener;

    public HandleHandler(HandleListener listener)
    {
        super(-5, "h");
        assert(listener != null);
        this.listener = new WeakReference<HandleListener>(listener);
    }

    @Override
    public void startElement(String elementName, Attributes attributes, BaseOoxmlHandler ctx)
    {
        super.startElement(elementName, attributes, ctx);

        ArrayList<Pair2<String, String>> allAttributes = new ArrayList<Pair2<String, String>>();

        int length = attributes.getLength();
        String positionValue = null;

        for(int i=0; i<length; i++)
        {
            String attrName = attributes.getLocalName(i);

            // Keeps the position value and still adds it to the full attribute list. If no
            // position attribute is present, positionValue stays null and the handle gets no
            // position parameters.
            positionValue = (attrName.compareTo("position") == 0) ? attributes.getValue(i) : positionValue;

            allAttributes.add(new Pair2<String, String>(attrName, attributes.getValue(i)));
        }


        HandleElement handleElem = parseHandle(positionValue, allAttributes);

        listener.get().onHandleParsed(handleElem);
    }

    /**
     * Missing halves of the position become "0": ",5" turns into "0,5", "5," into "5,0" and "7"
     * into "7,0". Only an exact two-part split is parsed, so "1,2,3" leaves both parameters null
     * when assertions are off.
     */
    public static final HandleElement parseHandle(String positionValue, ArrayList<Pair2<String, String>> appliedProps)
    {
        FormulaParam param1 = null;
        FormulaParam param2 = null;

        // Parse the position string; without one the handle has no position parameters.
        if(positionValue != null)
        {
            if(positionValue.startsWith(","))
                positionValue = "0" + positionValue;
            if(positionValue.endsWith(","))
                positionValue = positionValue + "0";
            if(!positionValue.contains(","))
                positionValue = positionValue + ",0";

            String[] posParts = positionValue.split(",");
            assert(posParts.length == 2);
            if(posParts.length == 2)
            {
                param1 = FormulaHandler.parseParam(posParts[0]);

                param2 = FormulaHandler.parseParam(posParts[1]);
            }
        }

        return new HandleElement(param1, param2, appliedProps);
    }

    /**
     * Implemented by the owner that receives each parsed handle.
     */
    public static interface HandleListener
    {
        public void onHandleParsed(HandleElement handleElement);
    }
}
