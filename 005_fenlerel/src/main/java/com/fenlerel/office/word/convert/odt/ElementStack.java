/*
 * Keeps the name, namespace URI, local name and prefix of one element, along with a stack of
 * name/value/type entries that callers push, peek at and pop. pop and peek return null on an empty
 * stack instead of throwing. Each entry carries a closed flag that starts false and can only be
 * set to true through close.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.util.DebugFlags;

import java.util.Stack;

public class ElementStack 
{
    private String elementName;
    private String namespaceUri;
    private String prefix;
    private String localName;
    /**
     * Created empty in the constructor and changed only through push and pop.
     */
    private Stack<Entry> entries;
    
    public ElementStack(String elementName, String namespaceUri, String localName, String prefix)
    {
        this.elementName = elementName;
        this.namespaceUri = namespaceUri;
        this.prefix = prefix;
        this.localName = localName;
        entries = new Stack<Entry>();
    }
    
    public String getElementName()
    {
        return elementName;
    }
    
    public String getNamespaceUri()
    {
        return namespaceUri;
    }
    
    public String getPrefix()
    {
        return prefix;
    }
    
    /**
     * Returns the entry it was given, as Stack.push does, so a caller can push and keep the
     * reference in one expression.
     */
    public Entry push(Entry entry)
    {
        return entries.push(entry);
    }
    
    /**
     * On an empty stack Stack.pop throws EmptyStackException, which is caught here, so the result
     * is null and the stack stays empty.
     */
    public Entry pop()
    {
        Entry entry = null;
        try
        {
            entry = entries.pop();
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG) e.printStackTrace();
        }
        return entry;
    }
    
    /**
     * Returns the top entry without removing it, or null when the stack is empty.
     */
    public Entry peek()
    {
        Entry entry = null;
        try
        {
            entry = entries.peek();
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG) e.printStackTrace();
        }
        return entry;
    }
    
    
    public static class Entry
    {
        private String name;
        private String value;
        private String type;
        private boolean closed;
        
        public Entry(String name, String value, String type)
        {
            this.name = name;
            this.value = value;
            this.type = type;
            closed = false;
        }
        
        public String getValue()
        {
            return value;
        }
        
        public boolean isClosed()
        {
            return closed;
        }
        
        public void close()
        {
            closed = true;
        }
    }
}
