/*
 * Reads math run properties from an rPr element and reports a style code to a RunPropsSink. The
 * aln and sty children each go to an AttrHandler that reads val and calls back setAttribute.
 * setAttribute drops alignment and maps the trimmed style text to an int through the static
 * styleCodes table. It calls setStyle only when the text is found in that table. Any other child
 * is sent to the root handler's skip.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.MathTagNames;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class RunPropsHandler extends ElementHandler
        implements
            AttrHandler.AttrSink
{
    WeakReference <RunPropsSink>  sinkRef;
    
    protected AttrHandler  alignHandler;
    protected AttrHandler  styleHandler;
    
    /**
     * Static and shared by every instance. It maps style names to style codes:
     * MathTagNames.STYLE_VALUES[i] maps to i, for i from 0 to 3.
     */
    static HashMap <String, Integer>  styleCodes;
    
    
    public RunPropsHandler (RunPropsSink sink) {
        super ("rPr");
        
        sinkRef = new WeakReference <RunPropsSink> (sink);
        
        // aln is read without a namespace id, while sty is read in namespace id -9, so their val
        // attributes are matched differently.
        alignHandler = new AttrHandler ("aln", "val", this);
        styleHandler = new AttrHandler ("sty", -9, "val", 
            this);
        
        // Filled once, by the first instance constructed; later instances find the table non-null
        // and leave it as it is.
        if (styleCodes == null) {
            styleCodes = new HashMap <String, Integer> ();
            styleCodes.put (MathTagNames.STYLE_VALUES[0],
                Integer.valueOf (0));
            styleCodes.put (MathTagNames.STYLE_VALUES[2],
                Integer.valueOf (2));
            styleCodes.put (MathTagNames.STYLE_VALUES[1],
            	Integer.valueOf (1));
            styleCodes.put (MathTagNames.STYLE_VALUES[3],
        		Integer.valueOf (3));
        }
    }


    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("aln") == 0) {
            startChild (alignHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("sty") == 0) {
            startChild (styleHandler, rootHandler, name, attrs);
        }
        else rootHandler.redirectToSkip ();               
    }
    
    @Override
    public void setAttribute (String name, String value) {
        // The do-while(false) lets each case leave through break; a name other than aln or sty
        // passes through both checks, and nothing is reported.
        do {
            if (name.compareTo ("aln") == 0) {
                // alignment is ignored
                
                break;
            }
            
            if (name.compareTo ("sty") == 0) {
                if (value == null)  break;
                
                // Trimming lets padded text match, so a style name with surrounding spaces finds
                // the same code as the bare name; text not in the table yields null, and no
                // callback is made.
                Integer  cd = styleCodes.get (value.trim ());
                
                if (cd == null)  break;
                
                sinkRef.get().setStyle (cd.intValue ());
                
                break;
            }
        } while (false);
    }

    public interface RunPropsSink 
    {
        public void setStyle (int style);
    }
}
