/*
 * Reads one attribute from a single element and passes it, tagged with the element's name, to an
 * AttrSink. Which constructor built the handler decides the lookup in begin: the namespaced
 * constructor searches the namespace registered under the given id, and the other constructor uses
 * the plain lookup. Only a value that was found is forwarded.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AttrHandler extends SimpleElementHandler
{
    public interface AttrSink
    {
        public void setAttribute (String name, String val);
    }
    
    
    protected WeakReference <AttrSink>  sinkRef;
    protected String  name;
    protected String  valueAttr;
    /**
     * The namespace id for the value attribute. It is null when built
     * without one.
     */
    protected Integer  namespaceId;
    
    
    public AttrHandler (String name, int namespaceID, String valueAttr, 
            AttrSink sink) {
        super (name);
        
        // Held weakly, so this handler does not keep its owner alive; the owner must stay
        // reachable while parsing runs.
        sinkRef = new WeakReference <AttrSink> (sink);
        this.name = name;
        this.valueAttr = valueAttr;
        this.namespaceId = Integer.valueOf (namespaceID);
    }
    
    public AttrHandler (String name, String valueAttr, AttrSink sink) {
        super (name);
        
        sinkRef = new WeakReference <AttrSink> (sink);
        this.name = name;
        this.valueAttr = valueAttr;
    }


    @Override
	public void begin (String namespaceURI, Attributes atributes, 
            BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.begin (namespaceURI, atributes, rootHandler);
        
        String  value;
        
        // A non-null namespaceId means the four-argument constructor was used.
        if (this.namespaceId != null) {
        	value = getAttributeValueNS (atributes, valueAttr,

            this.namespaceId.intValue (), rootHandler);
        }
        else {
            value = getAttributeValue (atributes, valueAttr, rootHandler);
        }
        
        // An absent attribute produces no callback at all, so the sink never sees a null value
        // from here.
        if (value != null) {
            sinkRef.get().setAttribute (name, value);
        }
    }
}
