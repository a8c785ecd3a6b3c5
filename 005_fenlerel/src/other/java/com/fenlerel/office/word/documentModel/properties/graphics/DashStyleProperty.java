/*
 * Describes a line's dash pattern either as a predefined style code or as a custom array of
 * intervals, with an equality check and a readable name for each form. Each constructor fills only
 * one of the two fields and leaves the other null, and both isEqualTo and toString work from
 * whichever one is set.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

import java.util.Arrays;

public class DashStyleProperty extends Property
{
	private static final long serialVersionUID = 895561730856565108L;
	private Integer _predefinedStyle;
    private int[] _customIntervals;

    public DashStyleProperty (int predefinedStyle)
    {
        _predefinedStyle = predefinedStyle;
    }

    public DashStyleProperty (int[] customIntervals)
    {
        _customIntervals = customIntervals;
    }

	@Override
	public boolean isEqualTo(Property prop)
	{
		// Both fields are compared null-safely, so a property built from a style code never equals
		// one built from intervals.
		return (prop instanceof DashStyleProperty) 
			&& (_predefinedStyle == null ? ((DashStyleProperty)prop)._predefinedStyle == null : _predefinedStyle.equals(((DashStyleProperty)prop)._predefinedStyle))
			&& Arrays.equals(_customIntervals, ((DashStyleProperty)prop)._customIntervals);
	}	
    
    public Integer getPredefinedStyle ()
    {
        return _predefinedStyle;
    }

    public int[] getCustomIntervals ()
    {
        return _customIntervals;
    }

    public String toString ()
    {
        String result = new String();

        // A style code takes priority over intervals; with neither set, the text becomes "Error".
        if (_predefinedStyle != null)
        {
            // Codes 0 to 10 map to names, e.g. 7 gives "DashStyleProperty longdash"; any other
            // code gives "Error".
            switch (_predefinedStyle)
            {
                case 0:
                    result += "solid";
                    break;
                case 1:
                    result += "shortdash";
                    break;
                case 2:
                    result += "shortdot";
                    break;
                case 3:
                    result += "shortdashdot";
                    break;
                case 4:
                    result += "shortdashdotdot";
                    break;
                case 5:
                    result += "dot";
                    break;
                case 6:
                    result += "dash";
                    break;
                case 7:
                    result += "longdash";
                    break;
                case 8:
                    result += "dashdot";
                    break;
                case 9:
                    result += "longdashdot";
                    break;
                case 10:
                    result += "longdashdotdot";
                    break;
                 default:
                    result += "Error";
            }
        }   else
        if (_customIntervals != null)
            result += Arrays.toString(_customIntervals);
        else
            result += "Error";

        // A custom pattern {4, 2} prints as "DashStyleProperty [4, 2]".
        return "DashStyleProperty " + result;
    }


}
