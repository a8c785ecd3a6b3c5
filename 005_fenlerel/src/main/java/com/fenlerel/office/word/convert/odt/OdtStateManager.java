/*
 * Extends the style sheet with a stack of ContextFrames, each wrapping a NoteStyle together with
 * an inUse flag. The constructor pushes one frame with a fresh NoteStyle, so the stack starts
 * non-empty. acquireContext and releaseContext act as a guard that lets only one holder have the
 * top frame at a time, and popContext clears that guard on the frame it exposes. Two separate
 * property sets answer StyleValueSource lookups: primary for values and secondary for defaults.
 * isInlineContent and isAnchored only report whether each set is present.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.odt.elements.StyleValueSource;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Style sheet that keeps a stack of note style contexts and the
 * property sets used to answer style value lookups.
 */
public class OdtStateManager extends StyleSheet implements StyleValueSource
{	
    protected Stack<ContextFrame> stack;
    
    protected PropertySet primaryProperties;
    protected PropertySet secondaryProperties;

	
    public OdtStateManager()
    {
        stack = new Stack<ContextFrame>();
        primaryProperties = null;
        secondaryProperties = null;
        // Seeds a base frame so that acquireContext succeeds before any pushContext call.
        stack.add(new ContextFrame(new NoteStyle()));
    }
    
    /**
     * Containers created through this sheet are OdtPropertyContainers, so they can notify an
     * OdtStyle listener when they change.
     */
    @Override
    public PropertySet createContainer()
    {
        return new OdtPropertyContainer();
    }
    
    public void pushContext(NoteStyle context)
    {
        // The new frame starts free, even when the frame beneath it is still marked in use.
        stack.push(new ContextFrame(context));
    }
    
    public void popContext()
    {
        try
        {
            // If the stack is already empty, pop throws EmptyStackException, which is caught
            // below. Popping the seed frame leaves the stack empty, and acquireContext then
            // returns null.
            stack.pop();
            if (!stack.isEmpty()) 
            {
                // Frees the frame that pop exposed. Example: acquire marks the seed frame in use,
                // pushContext(x) adds a free frame, and popContext removes it and frees the seed
                // frame again.
                stack.peek().inUse = false;
            }
        }
        catch (EmptyStackException e)
        {
            if (DebugFlags.DEBUG) e.printStackTrace();
        }
    }
    
    /**
     * Returns the top context and marks it in use, or null if it is already in use
     */
    public NoteStyle acquireContext()
    {
        NoteStyle context = null;
        
        if (stack.isEmpty())
        {
            context = null;
        }   
        else
        {
            ContextFrame frame = stack.peek();
            
            // A second acquire without releaseContext in between returns null, even though the
            // frame is still on the stack.
            if (frame.inUse)
            {
                context = null;
            }
            else
            {
                frame.inUse = true;
                context = frame.getContext();
            }
        }
        return context;
    }
    
    public void releaseContext()
    {
        if (!stack.isEmpty()) 
        {
            stack.peek().inUse = false;
        }
    }
    
    public void setPrimaryProperties(PropertySet props)
    {
        primaryProperties = props;
    }
    
    public void setSecondaryProperties(PropertySet props)
    {
        secondaryProperties = props;
    }
    
    /**
     * Only checks whether a primary set is present. Its contents are not examined.
     */
    @Override
    public boolean isInlineContent()
    {
        return primaryProperties != null;
    }
    
    @Override
    public boolean isAnchored()
    {
        return secondaryProperties != null;
    }
    
    @Override
    public String getStyleValue(StyleProperty property) 
    {       
        // Reads only the primary set and never falls back to the secondary set. That fallback is
        // left to callers through getStyleDefault.
        return primaryProperties == null ? null : primaryProperties.getProperty(property);       
    }
    
    @Override
    public String getStyleDefault(StyleProperty property)
    {
        return secondaryProperties == null ? null : secondaryProperties.getProperty(property);
    }
    
    public static class ContextFrame
    {
        protected NoteStyle context;
        /**
         * Public, so code outside this class can also change it.
         */
        public boolean inUse;
        
        public ContextFrame(NoteStyle context)
        {
            this.context = context;
            inUse = false;
        }
        
        public NoteStyle getContext()
        {
            return context;
        }
    }
}
