/*
 * Evaluates a shape's list of formulas into numbers, then resolves path command parameters against
 * them. initialize stores the shape, its adjustments and a context of size, position and flip
 * flags, which is built from the shape itself when none is given. computeFormulas then fills
 * formulaValues in list order through resolveParam. getCommandValues and translatePath read that
 * array, so initialize must run before either; the no-argument constructor leaves every field null
 * until initialize is called.
 */
package com.fenlerel.office.word.view.shape;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.documentModel.properties.graphics.ReferenceValue;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;

import java.util.ArrayList;

/**
 * In charge with evaluation of a shape formulas
 */
public class ShapeFormulaEvaluator
{    
    /**
     * values of computed formulas
     */
    protected float[] formulaValues;
    
    /**
     * convertor needed for conversion Twips-pixels
     */
    protected ShapeRenderer converter;
    
    /**
     * context of this shape: 
     * it can be different from shape particular values (ex. inside of group)
     */
    protected ShapeRenderer.ShapeState shapeContext;
    
    /**
     * the formulas to evaluate
     */
    protected ArrayProperty<FormulaElement> _formulas;
    
    /**
     * shape adjustments
     */
    protected AdjustmentProperty _adjustments;
    
    /**
     * the shape
     */
    protected Shape shape;
    
    public ShapeFormulaEvaluator()
    {
        
    }
    
    public ShapeFormulaEvaluator(Shape shape, ShapeRenderer.ShapeState shapeContext, ShapeRenderer converter)
    {
        initialize(shape, shapeContext, converter);
    }
    
    /**
     * Resolve formula param (evaluate)
     * @param param param to evaluate
     * @return resolved (evaluated) param
     */
    protected float resolveParam(FormulaParam param)
    {
        // Starts at 1 so that the two presence checks below only need to clear it to 0.
        float value = 1;
        switch (param.getType())
        {
            case 0:
                // Reads an already computed formula; an index not yet reached in computeFormulas
                // still reads 0, the array's initial value.
                value = formulaValues[param.getValue().intValue()];
                break;
            case 1:
                value = _adjustments.getAdjustment(param.getValue());
                break;
            case 2:
                value = shapeContext.size.getWidth();
                break;
            case 3:
                value = shapeContext.size.getHeight();
                break;
            case 4:
                // Gives the center of the shape as origin plus half the extent; for example, x 100
                // with width 50 gives 125.
                value = shapeContext.position.getX() + shapeContext.size.getWidth()/ 2;
                break;
            case 5:
                value  =shapeContext.position.getY() + shapeContext.size.getHeight() / 2;
                break;
            case 6:
                value = ((IntProperty)shape.getProperty(2113)).getValue();
                break;
            case 7:
                value = ((IntProperty)shape.getProperty(2114)).getValue();
                break;
            case 8:
                // 1 when the property is present, 0 otherwise
                if (shape.getProperty(2017) == null)
                    value = 0;
                break;
            case 9:
                // 1 when the property is present, 0 otherwise
                if (shape.getProperty(2212) == null)
                    value = 0;
                break;
            case 10:
                // Converts the line width to pixels through the renderer when one is set, and
                // otherwise through UnitConverter.convert with the fixed argument 160.
                value = converter != null ? converter.toPixels(shapeContext.lineWidth) : 
                    UnitConverter.convert(shapeContext.lineWidth, 160);
                break;
            case 11:
                // The width is converted to EMU and then to pixels, either by the canvas or by the
                // same fallback used for the line width.
                value = converter != null? converter.getCanvas().emuToPixels(UnitConverter.toEmu(shapeContext.size.getWidth())) : UnitConverter.convert(UnitConverter.toEmu(shapeContext.size.getWidth()), 160);
                break;
            case 12:
                value = converter != null? converter.getCanvas().emuToPixels(UnitConverter.toEmu(shapeContext.size.getHeight())) : UnitConverter.convert(UnitConverter.toEmu(shapeContext.size.getHeight()), 160);
                break;
            case 13:
                value = UnitConverter.toEmu(shapeContext.size.getWidth());
                break;
            case 14:
                value = UnitConverter.toEmu(shapeContext.size.getHeight());
                break;
            case 15:
                // Cases 15 and 16 give half the width or height in EMU.
                value = UnitConverter.toEmu(shapeContext.size.getWidth()) / 2;
                break;
            case 16:
                value = UnitConverter.toEmu(shapeContext.size.getHeight()) / 2;
                break;
            case 17:
                // A literal constant; intValue drops any fraction, so 2.7 reads as 2.
                value = param.getValue().intValue();
                break;
            default:
                // An unknown type yields 0 when assertions are disabled.
                assert false;
                value = 0;
        }
        return value;
    }
    
    /**
     * Resolve a reference value (float value or formula reference)
     * @param param value to resolve
     * @return resolved value
     */
    protected float resolveReference(ReferenceValue param)
    {
        // A formula reference indexes formulaValues; any other value is used as it is, widened to
        // float.
        if (param.isFormulaRef())
            return formulaValues[param.getValue()];
        else
            return param.getValue();
    }
    
    /**
     * Initialize the evaluator
     * @param shape shape with formulas
     * @param shapeContext context of this shape
     * @param converter converter is needed for twips-pixels conversion
     */
    public void initialize(Shape shape, ShapeRenderer.ShapeState shapeContext, ShapeRenderer converter)
    {
        this.converter = converter;
        this.shape = shape;
        this._formulas = (ArrayProperty<FormulaElement>)shape.getProperty(GraphicsProperties.formulas);
        this._adjustments = (AdjustmentProperty)shape.getProperty(GraphicsProperties.adjustments);
        // Without a parent context the shape's own extent, origin and flip flags are used; a
        // missing flip property counts as false.
        if (shapeContext == null)
        {
            this.shapeContext = new ShapeRenderer.ShapeState();
            this.shapeContext.size = (SizeProperty)shape.getProperty(GraphicsProperties.extent);
            this.shapeContext.position = (PointProperty)shape.getProperty(GraphicsProperties.origin);
            BooleanProperty flipX = (BooleanProperty)shape.getProperty(ShapeStyleProperties.flipX);
            BooleanProperty flipY = (BooleanProperty)shape.getProperty(ShapeStyleProperties.flipY);
            this.shapeContext.flipX = flipX != null && flipX.getValue();
            this.shapeContext.flipY = flipY != null && flipY.getValue();
        }
        else
        {
            this.shapeContext = shapeContext;
        }
        // Formulas are computed last because resolveParam reads the context, adjustments and
        // converter set above.
        computeFormulas();
    }
    
    /**
     * Translate a path
     * @param command command to execute
     * @param parentLeft parent provides a range - left limit
     * @param parentTop parent provides a range - top limit
     * @return translated 
     */
    public float[] translatePath(PathCommand command, int parentLeft, int parentTop)
    {
        float[] res = null;
        float[] params;
                    
        switch (command.getInstruction())
        {
            // Instructions 5 and 6 carry one point, whose x and y are offset by the parent's left
            // and top. The array is newly created by getCommandValues, so the command's own
            // parameters are not changed.
            case 5:
            case 6:
                params = getCommandValues(command);
                if (params != null)
                {
                    params[0] += parentLeft;
                    params[1] += parentTop; 
                }
                res = params;
                break;
            // Instruction 7 carries three points as six values, and each pair is offset the same
            // way.
            case 7:
                params = getCommandValues(command);
                if (params != null)
                {
                    params[0] += parentLeft;
                    params[1] += parentTop; 
                    params[2] += parentLeft;
                    params[3] += parentTop; 
                    params[4] += parentLeft;
                    params[5] += parentTop; 
                }
                res = params;
                break;
        }
        // Any other instruction returns null, and so does a command without parameters.
        return res;
    }
    
    /**
     * Build array with resolved shape formulas.
     * This has to be called before resolving of the main path.
     */
    protected void computeFormulas()
    {
        // With no formulas, formulaValues is left untouched.
        if (_formulas == null)
            return;
        formulaValues = new float[_formulas.size()];
        
        // Formulas are evaluated in list order, so each one can use earlier results; an absent
        // parameter counts as 0.
        for (int i = 0; i < _formulas.size(); i++)
        {
            FormulaElement element = _formulas.getElement(i);
            float param1, param2, param3;
                
            int function = element.getFunction();
            if (element.getParam1() != null)
                param1 = resolveParam(element.getParam1());
            else
                param1 = 0;
            if (element.getParam2() != null)
                param2 = resolveParam(element.getParam2());
            else
                param2 = 0;
            if (element.getParam3() != null)
                param3 = resolveParam(element.getParam3());
            else
                param3 = 0;
                 
            switch (function)
            {
                case 0:
                    formulaValues[i] = param1 + param2 - param3;
                    break;
                case 1:
                    // This is float division, so a zero third parameter yields infinity or NaN
                    // instead of throwing.
                    formulaValues[i] = param1 * param2 / param3;
                    break;
                case 2:
                    formulaValues[i] = (param1 + param2) / 2;
                    break;
                case 3:
                    formulaValues[i] = Math.abs(param1);
                    break;
                case 4:
                    formulaValues[i] = Math.min(param1, param2);
                    break;
                case 5:
                    formulaValues[i] = Math.max(param1, param2);
                    break;
                case 6:
                    formulaValues[i] = param1 > 0 ? param2 : param3;
                    break;
                case 7:
                    formulaValues[i] = (float)Math.sqrt(param1 * param1 + param2 * param2 + param3 * param3);
                    break;
                case 8:
                    // Angles are stored as degrees times 65536; atan2(1, 1) is 45 degrees, stored
                    // as 2949120.
                    formulaValues[i] = (float)(Math.atan2(param2, param1) * 180 / Math.PI * 65536);
                    break;
                case 9:
                    // Converts the stored angle back to degrees before taking the sine; the cosine
                    // and tangent cases do the same.
                    formulaValues[i] = (float)(param1 * Math.sin(Math.toRadians(param2 / 65536.0)));
                    break;
                case 10:
                    formulaValues[i] = (float)(param1 * Math.cos(Math.toRadians(param2 / 65536.0)));
                    break;
                case 11:
                    // Scales param1 by the cosine of the direction of (param2, param3); for
                    // example, 10 with (3, 4) gives 10 * 0.6 = 6.
                    formulaValues[i] = (float)(param1 * Math.cos(Math.atan2(param3, param2)));
                    break;
                case 12:
                    formulaValues[i] = (float)(param1 * Math.sin(Math.atan2(param3, param2)));
                    break;
                case 13:
                    formulaValues[i] = (float)Math.sqrt(param1);
                    break;
                case 14:
                    // Adds param2 and subtracts param3 in the same 65536 scale used for stored
                    // angles.
                    formulaValues[i] = param1 + param2 * 65536 - param3 * 65536;
                    break;
                case 15:
                    // Gives the height of an ellipse at a given x: 3, 5 and 10 give 10 * sqrt(1 -
                    // 0.36) = 8.
                    formulaValues[i] = (float)(param3 * Math.sqrt(1 - (param1 / param2) * (param1 / param2)));
                    break;
                case 16:
                    formulaValues[i] = (float)(param1 * Math.tan(Math.toRadians(param2 / 65536.0)));
                    break;
                case 17:
                    formulaValues[i] = param1;
                    break;
                default: 
                    // An unknown function leaves the slot at 0 when assertions are disabled.
                    assert false;
            }
            
        }
    }
    
    /**
     * Get command params, replacing formula references with their values
     * @param command command to process
     * @return values obtained
     */
    public float[] getCommandValues(PathCommand command)
    {
        float[] commandValues = null;
        ArrayList<ReferenceValue> params = command.getParameters();
        
        // A command with no parameter list, or an empty one, returns null rather than an empty
        // array.
        if (params != null && params.size() > 0)
        {
            commandValues = new float[params.size()];
    
            for (int j = 0; j < params.size(); j++)
            {
                commandValues[j] = resolveReference(params.get(j));
            }
            
        }
        return commandValues;
    }
}
