/*
 * Holds one drawing step of a shape path: a byte instruction code and an optional list of
 * ReferenceValue parameters, each a plain number or a formula reference. equals, hashCode and
 * toString all use both fields, and toString turns the code into its command word.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.IArrayPropertyElement;
import com.fenlerel.util.HashCodeUtil;

import java.util.ArrayList;

public class PathCommand implements IArrayPropertyElement
{

	protected byte                  _instruction;
	protected ArrayList<ReferenceValue> _parameters;
	
    private static final long serialVersionUID = 2126354876630670683L;

	public PathCommand(byte instruction, ArrayList<ReferenceValue> parameters)
	{
		_instruction = instruction;
		_parameters = parameters;
	}


	public byte getInstruction()
	{
		return _instruction;
	}


	public ArrayList<ReferenceValue> getParameters()
	{
		return _parameters;
	}

	/**
	 * Builds a new command with the same instruction and the very same parameter list object, so a
	 * change made to the list through one command shows through the other.
	 */
	@Override
	public Object clone()
	{
		return new PathCommand(_instruction, _parameters);
	}

	/**
	 * Two commands are equal when their instructions match and either both lists are null or the
	 * lists are equal element by element in order. A null list never equals a non-null one.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;

		if (obj instanceof PathCommand)
		{
			if (_parameters == null)
			{
				if (((PathCommand)obj)._parameters == null)
				{
					result = _instruction == ((PathCommand)obj)._instruction;
				}
			}
			else
			{
				result = _instruction == ((PathCommand)obj)._instruction && _parameters.equals(((PathCommand)obj)._parameters);
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		int ret = 23;
		ret = HashCodeUtil.hashInt(ret, _instruction);
		ret = HashCodeUtil.hashObject(ret, _parameters);
		return ret;
	}
	
	public String toString()
	{
		String ret = new String(); 
		switch (_instruction)
		{
		case 0:
			ret += "moveto";
			break;
		case 1:			
			ret += "lineto";
			break;				
		case 2:
			ret += "curveto";
			break;				
		case 3:
			ret += "close";
			break;				
		case 4:
			ret += "end";
			break;				
		case 5:
			ret += "rmoveto";
			break;				
		case 6:
			ret += "rlineto";
			break;				
		case 7:
			ret += "rcurvto";
			break;				
		case 8:
			ret += "nofill";
			break;				
		case 9:
			ret += "nostroke";
			break;				
		case 10:
			ret += "anngleelliseto";
			break;				
		case 11:
			ret += "anngleellise";
			break;		
		case 12:
			ret += "arcto";
			break;				
		case 13:
			ret += "arc";
			break;			
		case 14:
			ret += "clockwisearcto";
			break;				
		case 15:
			ret += "clockwisearc";
			break;													
		case 16:
			ret += "ellipticalquadrantX";
			break;									
		case 17:
			ret += "ellipticalquadrantY";
			break;									
		case 18:
			ret += "quadrantbeziet";
			break;												
		default:
			ret += "ERROR";
			break;
		}
		if (_parameters != null)
		{
			ret += " ";
			for (int i = 0; (i < _parameters.size()); i++)
			{
				ret = ret + _parameters.get(i).toString() + ",";
			}
		}
		
		
		return ret;
	}	
}
