package com.fenlerel.office.word.convert.docx.vml;

import android.util.Log;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * This handler is responsible for parsing VML formula children of the formulas element.
 */
public class FormulaHandler extends ElementHandler 
{
    /**
     * The known formula operators as strings. 
     */
    public static final String[] formulaOperators = {
        "sum", "prod", "mid", "abs", "min", "max", "if", "mod", "atan2", 
        "sin", "cos", "cosatan2", "sinatan2", "sqrt", "sumangle", "ellipse", 
        "tan", "val"
    };
    
    /**
     * The known formula operands as strings.
     */
    public static final String[] formulaOperands = {
        "@", "#", "width", "height", "xcenter", "ycenter", "xlimo", 
        "ylimo", "hasstroke", "hasfill", "pixellinewidth", "pixelwidth", 
        "pixelheight", "emuwidth", "emuheight", "emuwidth2", "emuheight2", ""
    };
    
    /**
     * The known formula operators codes. 
     */
    static HashMap<String, Byte> operatorCodes;
    
    /**
     * The known formula operands codes.
     */
    static HashMap<String, Byte> operandCodes;
    
    /**
     * The initializer.
     */
    static
    {
        // initialize the operator codes
        operatorCodes = new HashMap<String, Byte>();
        // Each code equals the operator's index in formulaOperators, so that array's order must
        // not change. The order of the put calls does not matter.
        operatorCodes.put(formulaOperators[17], (byte) 17);
        operatorCodes.put(formulaOperators[0], (byte) 0);
        operatorCodes.put(formulaOperators[1], (byte) 1);
        operatorCodes.put(formulaOperators[2], (byte) 2);
        operatorCodes.put(formulaOperators[3], (byte) 3);
        operatorCodes.put(formulaOperators[4], (byte) 4);
        operatorCodes.put(formulaOperators[5], (byte) 5);
        operatorCodes.put(formulaOperators[6], (byte) 6);
        operatorCodes.put(formulaOperators[7], (byte) 7);
        operatorCodes.put(formulaOperators[8], (byte) 8);
        operatorCodes.put(formulaOperators[9], (byte) 9);
        operatorCodes.put(formulaOperators[10], (byte) 10);
        operatorCodes.put(formulaOperators[11], (byte) 11);
        operatorCodes.put(formulaOperators[12], (byte) 12);
        operatorCodes.put(formulaOperators[13], (byte) 13);
        operatorCodes.put(formulaOperators[14], (byte) 14);
        operatorCodes.put(formulaOperators[15], (byte) 15);
        operatorCodes.put(formulaOperators[16], (byte) 16);
        
        // initialize the operand codes
        operandCodes = new HashMap<String, Byte>();
        // Only operands 2 through 16 are mapped. "@" and "#" are recognised by prefix in
        // parseParam, and the empty name at index 17 is never looked up. Code 17 is reused for
        // literal numbers.
        operandCodes.put(formulaOperands[16], (byte) 16);
        operandCodes.put(formulaOperands[14], (byte) 14);
        operandCodes.put(formulaOperands[13], (byte) 13);
        operandCodes.put(formulaOperands[15], (byte) 15);
        operandCodes.put(formulaOperands[9], (byte) 9);
        operandCodes.put(formulaOperands[8], (byte) 8);
        operandCodes.put(formulaOperands[3], (byte) 3);
        operandCodes.put(formulaOperands[12], (byte) 12);
        operandCodes.put(formulaOperands[10], (byte) 10);
        operandCodes.put(formulaOperands[11], (byte) 11);
        operandCodes.put(formulaOperands[2], (byte) 2);
        operandCodes.put(formulaOperands[4], (byte) 4);
        operandCodes.put(formulaOperands[6], (byte) 6);
        operandCodes.put(formulaOperands[5], (byte) 5);
        operandCodes.put(formulaOperands[7], (byte) 7);
        
    }

    /**
     * This interface must be implemented by those who wants
     * to receive the formulas parsed from the formula VML
     * element.
     *
     */
    public static interface FormulaListener
    {
        /**
         * This method is called when the FormulaHandler instance has
         * successfully parsed a formula VML element.
         * @param formulaElement The formula element created based
         *      on the data from the formula VML element.
         */
        void onFormula(FormulaElement formulaElement);
    }

    /**
     * Weak reference to the formula listener. Avoid circular references.
     */
    protected WeakReference<FormulaListener> listener;
    
    /**
     * Creates a new FormulaHandler instance.
     * @param listener The formula listener. It must not be null.
     */
    public FormulaHandler(FormulaListener listener)
    {
        super(-5, "f");
        assert listener != null;
        this.listener = new WeakReference<FormulaListener>(listener);
    }
    
    /**
     * Parses one formula parameter.
     * @param param The string of the formula parameter.
     * @return The resulted formula parameter.
     */
    protected static FormulaParam parseParam(String param)
    {
        Byte code = null;
        Integer p = null;
        // "#" is checked before "@". Both take the integer after the one-character prefix. For
        // example, "#3" gives code 1 with value 3, and "@2" gives code 0 with value 2.
        if (param.startsWith(formulaOperands[1]))
        {
            code = (byte) 1;
            p = ValueParser.parseInt(param.substring(1));
        }
        else if (param.startsWith(formulaOperands[0]))
        {
            code = (byte) 0;
            p = ValueParser.parseInt(param.substring(1));
        }
        else
        {
            // Operand names match regardless of case, so "Width" and "width" both give code 2.
            code = operandCodes.get(param.toLowerCase());
            if (code == null)
            {
                // An unknown name becomes a literal with code 17. The exact string "lineDrawn"
                // gives 1. A value whose parse throws is logged and stored as 0.
                code = (byte) 17;
                try
                {
                    if (param.equals("lineDrawn"))
                        p = 1;
                    else
                        p = ValueParser.parseInt(param);
                }
                catch (Exception e)
                {
                    p = 0;
                    Log.w("FormulaHandler", "Unknown formula parameter string: " +
                            param);
                }
            }
        }
        return new FormulaParam(code, p);
    }
    
    /**
     * Decompose a formula into a formula element.
     * @param eqn The formula VML attribute's value.
     * @return The resulted formula element.
     */
    public static FormulaElement parseFormula(String eqn)
    {
        FormulaParam param1 = null;
        FormulaParam param2 = null;
        FormulaParam param3 = null;
        Byte opCode = null;
        // eqn must contain at least one non-space character, since charAt(0) is read before any
        // length check.
        while (eqn.charAt(0) == ' ')
        {
            eqn = eqn.substring(1);
        }
        // Tokens are split on runs of spaces: the operator first, then up to three parameters. For
        // example, "sum #0 @1 10" gives operator 0 with (1,0), (0,1) and (17,10).
        String[] opAndParams = eqn.split(" +");
        for (int i = 0; i < opAndParams.length; ++i)
        {
            if (i == 0)
            {
                // check for the operator
                opCode = operatorCodes.get(opAndParams[i]);
                assert opCode != null;
            }
            else if (i == 1)
            {
                param1 = parseParam(opAndParams[i]);
            }
            else if (i == 2)
            {
                param2 = parseParam(opAndParams[i]);
            }
            else if (i == 3)
            {
                param3 = parseParam(opAndParams[i]);
            }
            else
            {
                // Tokens after the fourth are ignored when assertions are disabled.
                assert false;
            }
        }
        // Parameters not present in the equation stay null. For example, "val 5" sets only param1.
        return new FormulaElement(opCode.byteValue(), param1, param2, param3);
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
        // An f element without an eqn attribute, or with a blank one, is never reported to the
        // listener.
        String eqn = getAttribute(attributes, "eqn", parser);
        // <f eqn = "this is the equation"/>
        if (eqn != null && eqn.trim().length() > 0)
        {
            // create the formula element and notify the listener
            FormulaElement formulaElement = parseFormula(eqn);
            listener.get().onFormula(formulaElement);
        }
    }
}
