/*
 * Parses VML formula elements. The eqn attribute is split into an operator word and up to three
 * parameters, each resolved into a typed FormulaParam, and the FormulaElement is sent to the
 * listener. Two static tables map operator names and guide names to byte codes, and each code
 * equals the name's index in formulaOperators or guideNames. parseFormula and parseFormulaParam
 * are static.
 */
package com.fenlerel.office.word.convert.docx.vml;

import android.util.Log;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class FormulaHandler extends ElementHandler
{
    protected WeakReference<FormulaListener> listener;

    /**
     * Each name's array index is its operator code, and operatorCodes is built from these indices.
     * Reordering the array therefore changes the codes.
     */
    public static final String[] formulaOperators = {
        "sum", "prod", "mid", "abs", "min", "max", "if",
        "mod", "atan2", "sin", "cos", "cosatan2", "sinatan2", "sqrt",
        "sumangle", "ellipse", "tan", "val"
    };

    /**
     * Each array index is a parameter type code. "#" (1) and "@" (0) are prefixes followed by an
     * integer. The names at 2 to 16 and 18 to 20 are guides. The empty entry at 17 is the type
     * given to literal numbers.
     */
    public static final String[] guideNames = {
        "@",
        "#",

        /** width */
        "width",

        /** height */
        "height",

        /** x-center */
        "xcenter",

        /** y-center */
        "ycenter",

        /** x-limit (object) */
        "xlimo",

        /** y-limit (object) */
        "ylimo",

        /** does object have a stroke? (boolean) */
        "hasstroke",

        /** does object have a fill? (boolean) */
        "hasfill",

        /** 1 pixel converted to twips */
        "pixellinewidth",

        /** width converted to pixels */
        "pixelwidth",

        /** height converted to pixels */
        "pixelheight",

        /** width in EMUs */
        "emuwidth",

        /** height in EMUs */
        "emuheight",

        /** width in EMUs/1000 */
        "emuwidth2",

        /** height in EMUs/1000 */
        "emuheight2",

        "",

        "center",

        "topleft",

        "bottomright"
    };

    /**
     * Created at its declaration, while paramCodes is created inside its own static block. The
     * blocks run in text order before any parse call.
     */
    static HashMap<String, Byte> operatorCodes = new HashMap<String, Byte>();

    static HashMap<String, Byte> paramCodes;

    static
    {
        operatorCodes.put(formulaOperators[17], (byte)17);    // val
        operatorCodes.put(formulaOperators[0], (byte)0);      // sum
        operatorCodes.put(formulaOperators[1], (byte)1);      // prod
        operatorCodes.put(formulaOperators[2], (byte)2);      // mid
        operatorCodes.put(formulaOperators[3], (byte)3);      // abs
        operatorCodes.put(formulaOperators[4], (byte)4);      // min
        operatorCodes.put(formulaOperators[5], (byte)5);      // max
        operatorCodes.put(formulaOperators[6], (byte)6);      // if
        operatorCodes.put(formulaOperators[7], (byte)7);      // mod
        operatorCodes.put(formulaOperators[8], (byte)8);      // atan2
        operatorCodes.put(formulaOperators[9], (byte)9);      // sin
        operatorCodes.put(formulaOperators[10], (byte)10);    // cos
        operatorCodes.put(formulaOperators[11], (byte)11);    // cosatan2
        operatorCodes.put(formulaOperators[12], (byte)12);    // sinatan2
        operatorCodes.put(formulaOperators[13], (byte)13);    // sqrt
        operatorCodes.put(formulaOperators[14], (byte)14);    // sumangle
        operatorCodes.put(formulaOperators[15], (byte)15);    // ellipse
        operatorCodes.put(formulaOperators[16], (byte)16);    // tan
    }

    static
    {
        paramCodes = new HashMap<String,Byte>();
        paramCodes.put(guideNames[16], (byte)16);       // emuheight2
        paramCodes.put(guideNames[14], (byte)14);       // emuheight
        paramCodes.put(guideNames[13], (byte)13);       // emuwidth
        paramCodes.put(guideNames[15], (byte)15);       // emuwidth2
        paramCodes.put(guideNames[9], (byte)9);         // hasfill
        paramCodes.put(guideNames[8], (byte)8);         // hasstroke
        paramCodes.put(guideNames[3], (byte)3);         // height
        paramCodes.put(guideNames[12], (byte)12);       // pixelheight
        paramCodes.put(guideNames[10], (byte)10);       // pixellinewidth
        paramCodes.put(guideNames[11], (byte) 11);      // pixelwidth
        paramCodes.put(guideNames[2], (byte) 2);        // width
        paramCodes.put(guideNames[4], (byte) 4);        // xcenter
        paramCodes.put(guideNames[6], (byte) 6);        // xlimo
        paramCodes.put(guideNames[5], (byte) 5);        // ycenter
        paramCodes.put(guideNames[7], (byte) 7);        // ylimo
        paramCodes.put(guideNames[18], (byte) 18);      // center
        paramCodes.put(guideNames[19], (byte) 19);      // topleft
        paramCodes.put(guideNames[20], (byte) 20);      // bottomright
    }

    public FormulaHandler(FormulaListener listener)
    {
        super(-5, "f");
        assert(listener != null);
        this.listener = new WeakReference<FormulaListener>(listener);
    }

    @Override
    public void startElement(String elementName, Attributes attributes, ParseContext ctx)
    {
        super.startElement(elementName, attributes, ctx);

        String formulaValue = getAttributeValue(attributes, "eqn", ctx);
        // A missing or blank eqn produces no callback. This check also means the leading-space
        // loop in parseFormula stops at a non-space character.
        if(formulaValue != null && formulaValue.trim().length() > 0)
        {
            FormulaElement formulaElem = parseFormula(formulaValue);

            listener.get().onFormulaParsed(formulaElem);
        }
    }

    public static FormulaElement parseFormula(String formula)
    {
        Byte operator = null;
        FormulaParam param1 = null;
        FormulaParam param2 = null;
        FormulaParam param3 = null;

        // Skip leading spaces
        while(formula.charAt(0) == ' ')
            formula = formula.substring(1);

        // Splits on runs of spaces. For example, "sum #0 width 10" gives operator code 0 with
        // parameters "#0", "width" and "10". Missing parameters stay null, and words after the
        // fourth are ignored when assertions are off.
        String[] parts = formula.split(" +");
        for(int i=0; i<parts.length; i++)
        {
            if(i==0)
            {
                operator = operatorCodes.get(parts[i]);
                assert(operator != null);
            }
            else if(i==1)
            {
                param1 = parseFormulaParam(parts[i]);
            }
            else if(i==2)
            {
                param2 = parseFormulaParam(parts[i]);
            }
            else if(i==3)
            {
                param3 = parseFormulaParam(parts[i]);
            }
            else
            {
                assert(false);
            }
        }

        return new FormulaElement((byte)operator, param1, param2, param3);
    }

    /**
     * Tries each form in a fixed order: the "#" prefix, then the "@" prefix, then a guide name,
     * then a literal. For example, "#2" gives type 1 with value 2, and "Width" gives type 2 with
     * no value. "-500" gives type 17 with -500, and exactly "lineDrawn" gives type 17 with 1. If
     * literal parsing throws, the result is logged and becomes type 17 with 0.
     */
    protected static FormulaParam parseFormulaParam(String paramStr)
    {
        byte paramType;
        Integer literalValue = null;

        if(paramStr.startsWith(guideNames[1]))
        {
            paramType = 1;
            literalValue = ValueParser.parseInt(paramStr.substring(1));
        }
        else if(paramStr.startsWith(guideNames[0]))
        {
            paramType = 0;
            literalValue = ValueParser.parseInt(paramStr.substring(1));
        }
        else
        {
            // Lowercased so that "XCenter" matches "xcenter". The empty name at index 17 is never
            // put in the table.
            Byte code = paramCodes.get(paramStr.toLowerCase());
            if(code != null)
            {
                paramType = code;
            }
            else
            {
                try
                {
                    paramType = 17;
                    if(paramStr.equals("lineDrawn"))
                        literalValue = 1;
                    else
                        literalValue = ValueParser.parseInt(paramStr);
                }
                catch(Exception e)
                {
                    literalValue = 0;
                    paramType = 17;
                    Log.w("FormulaHandler", "Unknown formula parameter string: " + paramStr);
                }
            }
        }

        return new FormulaParam(paramType, literalValue);
    }

    public static interface FormulaListener
    {
        public void onFormulaParsed(FormulaElement formulaElement);
    }
}
