/*
 * Represents one drawing-path command as an instruction byte plus an optional list of
 * ReferenceValue parameters, so that it can be stored in an array property. The nested factory
 * builds the commands for move, line, curve and end, which are codes 0, 1, 2 and 4 in toString's
 * table. Equality depends on both the code and the parameter list. clone shares the list with the
 * original.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.ui.path.Command;
import com.fenlerel.office.ui.path.CommandFactory;
import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;
import com.fenlerel.util.HashCodeUtils;

import java.util.ArrayList;

public class PathCommand implements Command, IArrayPropertyElement
{
    private static final long serialVersionUID = 2126354876630670683L;
    
    /**
     * This code selects the command name printed by toString, from 0 for moveto to 18. Any other
     * value prints as ERROR.
     */
    protected byte _instruction;
    /**
     * This list is null for commands without operands; the factory's end() creates one of these.
     * When the list is present, its entries are the command's operands in order.
     */
    protected ArrayList<ReferenceValue> _parameters;
    
    
    public PathCommand(byte instruction, ArrayList<ReferenceValue> parameters)
    {
        this._instruction = instruction;
        this._parameters = parameters;
    }
    
    public byte getInstruction()
    {
        return _instruction;
    }
    
    public ArrayList<ReferenceValue> getParameters()
    {
        return _parameters;
    }
    
    @Override
    public boolean equals(Object another)
    {
        // Both sides must have the same instruction. Their parameter lists must both be null, or
        // compare equal element by element through ReferenceValue.equals.
        if (another instanceof PathCommand)
        {
            if (_parameters == null)
                return ((PathCommand)another)._parameters == null &&
                        _instruction == ((PathCommand)another)._instruction;
            else
                return _instruction == ((PathCommand)another)._instruction &&
                        _parameters.equals(((PathCommand)another)._parameters);
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // The hash starts from 23 and folds in the instruction and then the parameter list, the
        // same two fields that equals compares.
        return HashCodeUtils.hashCode(HashCodeUtils.hashCode(23, _instruction), _parameters);
    }
    
    @Override
    public Object clone()
    {
        return new PathCommand(_instruction, _parameters);
    }
    
    @Override
    public String toString()
    {
        String s = new String();
        
        switch(_instruction)
        {
            case 0: s += "moveto"; break;
            case 1: s += "lineto"; break;
            case 2: s += "curveto"; break;
            case 3: s += "close"; break;
            case 4: s += "end"; break;
            case 5: s += "rmoveto"; break;
            case 6: s += "rlineto"; break;
            case 7: s +="rcurvto"; break;
            case 8: s += "nofill"; break;
            case 9: s += "nostroke"; break;
            case 10: s += "anngleelliseto"; break;
            case 11: s += "anngleellise"; break;
            case 12: s += "arcto"; break;
            case 13: s += "arc"; break;
            case 14: s += "clockwisearcto"; break;
            case 15: s += "clockwisearc"; break;
            case 16: s += "ellipticalquadrantX"; break;
            case 17: s += "ellipticalquadrantY"; break;
            case 18: s += "quadrantbeziet"; break;
            default: s += "ERROR"; break;
        }
        
        // Each parameter is followed by a comma, including the last one. moveTo(10, 20) therefore
        // prints "moveto 10,20,", while end() prints just "end" with no trailing space.
        if (_parameters != null)
        {
            s += " ";
            for (int i = 0; i < _parameters.size(); ++i)
            {
                s += _parameters.get(i).toString() + ",";
            }
        }
        
        return s;
    }
    
    /**
     * Each method wraps its int arguments in plain, non-formula ReferenceValues in argument order.
     * It then pairs them with the matching instruction code.
     */
    public static class PathCommandFactory implements CommandFactory
    {
        public Command moveTo(int x, int y)
        {
            ArrayList<ReferenceValue> parameters = new ArrayList<ReferenceValue>();
            parameters.add(new ReferenceValue(x));
            parameters.add(new ReferenceValue(y));
            return new PathCommand((byte) 0, parameters);
        }

        public Command lineTo(int x, int y)
        {
            ArrayList<ReferenceValue> parameters = new ArrayList<ReferenceValue>();
            parameters.add(new ReferenceValue(x));
            parameters.add(new ReferenceValue(y));
            return new PathCommand((byte) 1, parameters);
        }

        public Command curveTo(int x1, int y1, int x2, int y2, int x3, int y3)
        {
            // The six operands are stored in the order x1, y1, x2, y2, x3, y3.
            ArrayList<ReferenceValue> parameters = new ArrayList<ReferenceValue>();
            parameters.add(new ReferenceValue(x1));
            parameters.add(new ReferenceValue(y1));
            parameters.add(new ReferenceValue(x2));
            parameters.add(new ReferenceValue(y2));
            parameters.add(new ReferenceValue(x3));
            parameters.add(new ReferenceValue(y3));
            return new PathCommand((byte) 2, parameters);
        }

        public Command end()
        {
            // This command has no operands, so its parameter list is null rather than an empty
            // list.
            return new PathCommand((byte) 4, null);
        }
    }
}
