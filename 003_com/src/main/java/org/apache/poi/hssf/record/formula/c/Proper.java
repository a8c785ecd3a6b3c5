/*
 * Computes PROPER. toProperCase puts each run of cased letters into title case, and the function
 * method takes exactly one argument, converts it to text and wraps the result in a new ah.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class Proper implements Function
{

    /**
     * brk is true when the previous character was an upper or lower case letter. A cased letter
     * after such a character is lowered, and a lower case letter anywhere else is raised. Digits,
     * spaces and punctuation reset brk, so "hELLO wORLD" becomes "Hello World" and "o'neil"
     * becomes "O'Neil".
     */
    public static String toProperCase(String s)
    {
        // Built only once a character has to change; if none does, s itself is returned.
        StringBuilder retval = null;
        int len = s.length();
        // Marks the first character not yet copied into retval, so an unchanged run is copied in a
        // single append.
        int lastPos = 0;
        boolean brk = false;
        int i = 0;

        for (; i != len; i++)
        {
            char c = s.charAt(i);
            if (brk)
            {
                // Character that are Upper case within a word are set to lower case
                if (Character.isUpperCase(c))
                {
                    // now we need to use a string builder
                    if(retval ==null){
                        retval = new StringBuilder(len);
                    }
                    if (lastPos != i)
                    {
                        retval.append(s, lastPos, i);
                    }
                    retval.append(Character.toLowerCase(c));
                    lastPos = i + 1;
                    brk = true;
                } else
                {
                    // Lower case letters keep the word going; anything that is not a cased letter
                    // ends it.
                    brk = Character.isLowerCase(c);
                }
            } else
            {
                // Start letters following space, tab etc are set to uppercase
                if (Character.isLowerCase(c))
                {
                    // now we need to use a string builder
                    if (retval == null)
                    {
                        retval = new StringBuilder(len);
                    }
                    if (lastPos != i)
                    {
                        retval.append(s, lastPos, i);
                    }
                    retval.append(Character.toUpperCase(c));
                    brk = true;
                    lastPos = i+1;
                } else
                {
                    brk = Character.isUpperCase(c);
                }
            }
        }
        // Copies the unchanged tail after the last changed character.
        if (retval != null)
        {
            if (lastPos != len)
            {
                retval.append(s, lastPos, len);
            }
            return retval.toString();
        }
        return s;
    }

    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {
        try
        {
            if (args.length < 1)
                return j.NA;
            if (args.length > 1)
                return j.VALUE_INVALID;

            String txt = OperandResolver.toText(args[0], srcCol, srcRow);
            txt = toProperCase(txt);
            return new ah(txt);
        }
        catch (EvaluationException e)
        {
            return e.bhm();
        }
        catch (OutOfMemoryError e)
        {
            return ak.eBS;
        }
        catch (StackOverflowError e)
        {
            return ak.eBS;
        }
        catch (Throwable t)
        {
            return j.VALUE_INVALID;
        }
    }

}
