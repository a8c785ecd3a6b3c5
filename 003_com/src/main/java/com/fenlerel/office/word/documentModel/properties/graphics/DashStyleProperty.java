/*
 * Describes a line's dash pattern either as one of eleven numbered predefined styles or as a
 * custom array of interval lengths. Each constructor sets only one of the two fields and leaves
 * the other null, and toString either names the style or prints the intervals.
 */
package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

import java.util.Arrays;

public class DashStyleProperty extends Property
{
    private static final long serialVersionUID = 895561730856565108L;
    
    /**
     * This is null when the object was built from custom intervals.
     */
    private Integer _predefinedStyle;
    /**
     * This is null when the object was built from a predefined style number.
     */
    private int[] _customIntervals;
    
    public DashStyleProperty(int value)
    {
        _predefinedStyle = value;
    }
    
    public DashStyleProperty(int[] customIntervals)
    {
        _customIntervals = customIntervals;
    }
    
    @Override
    public boolean isEqualTo(Property property)
    {
        if (!(property instanceof DashStyleProperty))
            return false;
        return _predefinedStyle == ((DashStyleProperty)property)._predefinedStyle &&  
        Arrays.equals(_customIntervals, ((DashStyleProperty)property)._customIntervals);
    }

    public Integer getPredefinedStyle()
    {
        return _predefinedStyle;
    }
    
    public int[] getCustomIntervals()
    {
        return _customIntervals;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String s=new String();
        // A predefined style takes precedence. For example, new DashStyleProperty(3) prints
        // "DashStyleProperty shortdashdot", while a number outside 0 to 10, such as 11, prints
        // "DashStyleProperty Error".
        if (_predefinedStyle != null)
        {
            switch(_predefinedStyle)
            {                
                        case 0 : s = s + "solid"; break;   
                        case 1 : s = s + "shortdash"; break;   
                        case 2 : s = s + "shortdot"; break;    
                        case 3 : s = s + "shortdashdot"; break;
                        case 4 : s = s + "shortdashdotdot"; break;
                        case 5 : s = s + "dot"; break;
                        case 6 : s = s + "dash"; break;        
                        case 7 : s = s + "longdash"; break;    
                        case 8 : s = s + "dashdot"; break;     
                        case 9 : s = s + "longdashdot"; break; 
                        case 10: s = s + "longdashdotdot"; break;
                default        : s = s + "Error";break;                       
                    }
        }
        else if (_customIntervals != null)
            s = s +Arrays.toString(_customIntervals);
        else
            s = s +"Error";
        
        return "DashStyleProperty "+s;
    }
}
