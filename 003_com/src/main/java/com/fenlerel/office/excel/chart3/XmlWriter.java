/*
 * Serializes XML through a sequence of calls: start, attribute, text and end methods add markup to
 * a character buffer, which writeString encodes as UTF-8 and writes to the stream once it holds
 * 1000 characters, and flush writes the rest. A stack of Element2 records the open elements, so
 * endElement can emit the matching closing tag and release the namespace prefixes that element
 * declared. The startTagClosed flag sets the order of calls. Attributes and namespace declarations
 * are accepted only while a start tag is still open. Text and numbers are written only after it is
 * closed inside an element, and other calls are silently dropped.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class XmlWriter
{
    /**
     * Open elements, innermost last; startElement, startElementClosed and popElement keep
     * currentElement equal to its last entry, or null when it is empty.
     */
    private ArrayList<Element2> elementStack = new ArrayList<Element2>();
    private Element2 currentElement = null;
    private OutputStream out = null;
    /**
     * Prefixes currently in scope, kept from declareNamespace until the declaring element is
     * popped, so an enclosing element's prefix cannot be declared again.
     */
    private HashMap<String, String> prefixToUri = new HashMap<String, String>();
    private HashMap<String, String> uriToPrefix = new HashMap<String, String>();
    /**
     * False from startElement until closeStartTag, endElement, endEmptyElement or
     * startElementClosed writes the end of the start tag.
     */
    private boolean startTagClosed = true;

    protected StringBuffer buffer = new StringBuffer(2000);

    public XmlWriter(OutputStream stream)
    {
        out = stream;
    }

    // Drops the current element and releases the namespace prefixes it declared.
    private void popElement()
    {
        int count = elementStack.size();
        if (count > 0)
        {
            // Prefixes bound by this element go out of scope with it, so a later sibling may
            // declare them again.
            if (currentElement.hasDeclaredPrefixes())
            {
                int length = currentElement.declaredPrefixes.size();
                for (int i = 0; i < length; i++)
                    removeNamespace(currentElement.declaredPrefixes.get(i));
            }
            elementStack.remove(count - 1);
            // With one element left, count - 2 is -1 and current becomes null.
            int previousIndex = count - 2;
            if (previousIndex >= 0)
                currentElement = elementStack.get(previousIndex);
            else
                currentElement = null;
        }
    }

    // Returns null when no start tag is open or the name is empty.
    private String qualifyAttributeName(String localName, String attributeNamespace)
    {
        // With assertions enabled this branch throws AssertionError; otherwise null makes the
        // caller write nothing.
        if (startTagClosed)
        {
            assert(!startTagClosed);
            localName = null;
        }
        else if ((localName == null) || (localName.length() <= 0))
            localName = null;
        else if ((attributeNamespace != null) && (attributeNamespace.length() > 0))
            localName = attributeNamespace + ":" + localName;
        return localName;
    }

    private static boolean isHexDigit(char ch)
    {
        return '0' <= ch && ch <= '9' ||
               'A' <= ch && ch <= 'F' ||
               'a' <= ch && ch <= 'f';
    }

    private static final String escapedUnderscoreString = "_x005F_";

    // Checks whether the text at index looks like an "_xHHHH_" escape.
    public static boolean isEscapeSequence(String s, int index)
    {
        boolean result = false;

        // A sequence has the length of escapedUnderscoreString, seven characters, so seven must
        // remain from index; the character at index is not checked, since escapeXml calls this
        // only at an underscore.
        if (s.length() >= escapedUnderscoreString.length() + index)
        {
            if (s.charAt(index + 1) == 'x')
            {
                result = true;

                int upperLimit = index + 6;
                // Positions index+2 to index+5 must be hex digits and index+6 an underscore, so
                // "_x0041_" at index 0 returns true.
                for (int i = index + 2; i != upperLimit; i++)
                {
                    if (!isHexDigit(s.charAt(i)))
                    {
                        result = false;
                        break;
                    }
                }

                if (result && s.charAt(index + escapedUnderscoreString.length() - 1) != '_')
                    result = false;
            }
        }

        return result;
    }

    private void writeString(String str) throws IOException
    {
        if (str != null)
        {
            buffer.append(str);
            // Small writes stay in memory until 1000 characters are pending or flush runs; null
            // input is ignored.
            if (buffer.length() >= 1000)
            {
                byte[] byteBuffer = buffer.toString().getBytes("UTF-8");
                if (byteBuffer.length <= 0)
                    buffer.setLength(0);
                else
                {
                    out.write(byteBuffer);
                    buffer.setLength(0);
                }
            }
        }
    }

    public void startDocument() throws IOException
    {
        closeStartTag();
        // The declaration is written only before any element is open; otherwise nothing is written
        // and enabled assertions fail.
        if (elementStack.size() > 0)
            assert(false);
        else
        {
            writeString("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            startTagClosed = true;
        }
    }

    /**
     * Call this after startElement before writing text or numbers, which are dropped while the
     * start tag is open.
     */
    public void closeStartTag() throws IOException
    {
        if (!startTagClosed)
        {
            writeString(">");
            startTagClosed = true;
        }
    }

    public void endElement() throws IOException
    {
        // Closing the start tag first writes an element with no content as "<a ></a>";
        // endEmptyElement gives the self-closed form.
        closeStartTag();
        if (currentElement != null)
        {
            String tag = "</";

            if ((currentElement.prefix == null) || (currentElement.prefix.length() <= 0))
                tag += currentElement._name + ">";
            else
                tag += currentElement.prefix + ":" + currentElement._name + ">";

            writeString(tag);
            startTagClosed = true;
            popElement();
        }
    }

    /**
     * Works only while the start tag is open: "<a x="1" " becomes "<a x="1" />" and the element is
     * popped; otherwise the element stays on the stack.
     */
    public void endEmptyElement() throws IOException
    {
        if (!startTagClosed)
        {
            writeString("/>");
            startTagClosed = true;
            popElement();
        }
    }

    public void clearBuffer()
    {
        // Discards characters not yet written, even half a tag, while the element stack and
        // namespace maps stay as they are.
        buffer.setLength(0);
    }

    public void flush() throws IOException
    {
        // Pending characters are written, but the output stream's own flush is not called.
        if (buffer.length() > 0)
        {
            byte[] byteBuffer = buffer.toString().getBytes("UTF-8");
            if (byteBuffer.length <= 0)
                buffer.setLength(0);
            else
            {
                out.write(byteBuffer);
                buffer.setLength(0);
            }
        }
    }

    public boolean declareNamespace(String namespace, String prefix) throws IOException
    {
        boolean result = false;
        // Only the current element can declare while its start tag is open; otherwise false is
        // returned and nothing is written.
        if ((currentElement != null) && !startTagClosed)
        {
            // A default namespace is written but not recorded, so it is never released and can be
            // declared on any element.
            if ((prefix == null) || (prefix.length() == 0))
            {
                writeString("xmlns=\"" + namespace + "\" ");
                result = true;
            }
            else if (!prefixToUri.containsKey(prefix))
            {
                prefixToUri.put(prefix, namespace);
                uriToPrefix.put(namespace, prefix);
                currentElement.addDeclaredPrefix(prefix);

                writeString("xmlns:" + prefix + "=\"" + namespace + "\" ");
                result = true;
            }
        }
        return result;
    }

    public void startElement(String localName, String namespace) throws IOException
    {
        closeStartTag();
        if (localName != null)
        {
            String tag = "<";

            // The trailing space leaves room for attributes, each also ending in a space, before
            // closeStartTag appends ">".
            if ((namespace == null) || (namespace.length() <= 0))
                tag += localName + " ";
            else
                tag += namespace + ":" + localName + " ";

            writeString(tag);
            currentElement = new Element2(localName, namespace);
            elementStack.add(currentElement);
            startTagClosed = false;
        }
    }

    public void startElementClosed(String localName, String namespace) throws IOException
    {
        closeStartTag();
        if (localName != null)
        {
            String tag = "<";

            if ((namespace == null) || (namespace.length() <= 0))
                tag += localName + ">";
            else
                tag += namespace + ":" + localName + ">";

            writeString(tag);
            currentElement = new Element2(localName, namespace);
            elementStack.add(currentElement);
            // The element is still pushed, so endElement must follow, but attributes and
            // declarations are no longer accepted.
            startTagClosed = true;
        }
    }

    public void emptyElement(String localName, String namespace) throws IOException
    {
        closeStartTag();
        if (localName != null)
        {
            String tag = "<";

            if ((namespace == null) || (namespace.length() <= 0))
                tag += localName + "/>";
            else
                tag += namespace + ":" + localName + "/>";

            // Written as "<name/>" and not pushed, so no endElement matches it and no attributes
            // can follow.
            writeString(tag);
        }
    }

    public void writeLong(long value) throws IOException
    {
        // Before closeStartTag or outside any element the value is dropped.
        if (startTagClosed && (currentElement != null))
            writeString(String.valueOf(value));
    }

    public void addDoubleAttribute(String localName, String attributeNamespace, double value) throws IOException
    {
        localName = qualifyAttributeName(localName, attributeNamespace);
        // Java's default double formatting is used, so 1e10 gives "1.0E10"; the value is not
        // escaped.
        if (localName != null)
            writeString(localName + "=\"" + value + "\" ");
    }

    public void addAttribute(String localName, String attributeNamespace, String value) throws IOException
    {
        localName = qualifyAttributeName(localName, attributeNamespace);
        // Escaping turns a quote in the value into &quot;, so it cannot end the attribute early.
        if (localName != null)
            writeString(localName + "=\"" + escapeXml(value) + "\" ");
    }

    public void addLongAttribute(String localName, String attributeNamespace, long value) throws IOException
    {
        localName = qualifyAttributeName(localName, attributeNamespace);
        if (localName != null)
            writeString(localName + "=\"" + value + "\" ");
    }

    public void removeNamespace(String prefix)
    {
        if ((prefix != null) && prefixToUri.containsKey(prefix))
        {
            String ns = prefixToUri.get(prefix);
            prefixToUri.remove(prefix);
            uriToPrefix.remove(ns);
        }
    }

    public void writeText(String text) throws IOException
    {
        if (startTagClosed && (currentElement != null))
        {
            text = escapeXml(text);
            writeString(text);
        }
    }

    public void writeRawText(String text) throws IOException
    {
        // Written unescaped, so the text must already be valid markup or character data.
        if (startTagClosed && (currentElement != null))
            writeString(text);
    }

    public String escapeXml(String text)
    {
        // Null comes back as null, and text needing no change as the same instance; the builder is
        // created at the first replacement.
        String result = text;
        StringBuilder sb = null;
        if (text != null)
        {
            // fragStart marks the unchanged run not yet copied; for "a<b" the run "a" is copied,
            // then "&lt;", then the tail "b".
            int fragStart = 0;
            int textLen = text.length();
            for (int i = 0; i != textLen; ++i)
            {
                char c = text.charAt(i);
                switch (c)
                {
                case '<':
                    if (sb == null)
                        sb = new StringBuilder();
                    if (fragStart < i)
                        sb.append(text, fragStart, i);
                    fragStart = i + 1;
                    sb.append("&lt;");
                    break;
                case '>':
                    if (sb == null)
                        sb = new StringBuilder();
                    if (fragStart < i)
                        sb.append(text, fragStart, i);
                    fragStart = i + 1;
                    sb.append("&gt;");
                    break;
                case '&':
                    if (sb == null)
                        sb = new StringBuilder();
                    if (fragStart < i)
                        sb.append(text, fragStart, i);
                    fragStart = i + 1;
                    sb.append("&amp;");
                    break;
                case '\'':
                    if (sb == null)
                        sb = new StringBuilder();
                    if (fragStart < i)
                        sb.append(text, fragStart, i);
                    fragStart = i + 1;
                    sb.append("&apos;");
                    break;
                case '"':
                    if (sb == null)
                        sb = new StringBuilder();
                    if (fragStart < i)
                        sb.append(text, fragStart, i);
                    fragStart = i + 1;
                    sb.append("&quot;");
                    break;
                case '_':
                    // An underscore that starts an "_xHHHH_" sequence is escaped itself
                    if (isEscapeSequence(text, i))
                    {
                        if (sb == null)
                            sb = new StringBuilder();
                        if (fragStart < i)
                            sb.append(text, fragStart, i);
                        fragStart = i + 1;
                        sb.append(escapedUnderscoreString);
                    }
                    break;
                default:
                    // Control characters other than tab and newline become "_xHHHH_"
                    if (c < 0x20)
                    {
                        if (sb == null)
                            sb = new StringBuilder();
                        if (fragStart < i)
                            sb.append(text, fragStart, i);
                        fragStart = i + 1;
                        // Tab and line feed pass unchanged; carriage return is encoded with the
                        // other control characters.
                        if (c == 0x09 || c == 0x0A)
                        {
                            sb.append(c);
                        }
                        else
                        {
                            sb.append("_x");
                            // toHexString gives unpadded lowercase digits, so 0x1B yields "1b" and
                            // then "_x001b_".
                            String hexStr = Integer.toHexString(c);
                            switch (hexStr.length())
                            {
                            case 1:
                                sb.append("000");
                                sb.append(hexStr);
                                break;
                            case 2:
                                sb.append("00");
                                sb.append(hexStr);
                                break;
                            case 3:
                                sb.append("0");
                                sb.append(hexStr);
                                break;
                            default:
                                sb.append("FFFF"); // invalid XML!
                                break;
                            } 
                            sb.append("_");
                        } 
                    }
                }
            }
            if (sb != null)
            {
                if (fragStart < textLen)
                    sb.append(text, fragStart, textLen);
                result = sb.toString();
            }
        }
        return result;
    }

    public void writeDouble(double value) throws IOException
    {
        if (startTagClosed && (currentElement != null))
            writeString(String.valueOf(value));
    }

    /**
     * One open element: its local name, the prefix it was written with, and the prefixes it
     * declared, which popElement unbinds.
     */
    static class Element2
    {
        protected String _name;
        protected String prefix;
        protected ArrayList<String> declaredPrefixes;

        protected Element2(String name, String namespace)
        {
            _name = name;
            prefix = namespace;
            declaredPrefixes = null;
        }

        protected boolean hasDeclaredPrefixes()
        {
            return declaredPrefixes != null;
        }

        protected void addDeclaredPrefix(String prefix)
        {
            if (prefix != null)
            {
                // The list is made on the first declaration, so hasDeclaredPrefixes is false for
                // elements that declared none.
                if (declaredPrefixes == null)
                    declaredPrefixes = new ArrayList<String>();
                declaredPrefixes.add(prefix);
            }
        }
    }
}
