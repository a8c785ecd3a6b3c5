/*
 * Streams XML into one zip entry through an 8192-byte buffer. It offers helpers for tags,
 * attributes, escaped text and namespace prefixes, and it replays a binary record format as markup
 * or as handler events. Raw byte writes go straight into the buffer. Text goes through a 1024-char
 * buffer, where it is escaped and encoded to UTF-8 in chunks. Prefixes come from the current
 * namespace, which setNamespace, pushNamespace and popNamespace change, while namespaceStack holds
 * one map per declaring element for lookups by name. The constructor opens the entry, and close
 * must be called to write the last bytes and close it.
 */
package com.fenlerel.office.OOXML.writers;

import android.text.TextUtils;

import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Här kommer all XML skrivande flöda igenom
 *
 */

public class XmlWriter {

    protected byte[] buffer;
    /**
     * Counts the filled bytes of buffer and is reset to 0 each time the buffer is written out.
     */
    protected int bufferPos;
    protected ZipEntry entry;
    protected ZipOutputStream output;
    protected Charset charset;
    protected CharBuffer charBuffer;

    /**
     * When false, attribute names get no namespace prefix even if the current namespace has one.
     */
    protected boolean prefixAttributes;

    /**
     * Name and value pair handed to ParseHandler; the value joins every text chunk stored for the
     * attribute.
     */
    public static class Attribute
    {
        public String _name;
        public String _value;
    }

    /**
     * Receives events from parseBinaryXml in stream order. The start and end callbacks get the
     * element name exactly as stored in the stream.
     */
    public static interface ParseHandler
    {
        public void onEndElement(XmlWriter xmlWriter, String elementPrefix) throws IOException;
        public void onStartElement(XmlWriter xmlWriter, String elementPrefix, Attribute[] attrs) throws IOException;
        public void onText(XmlWriter xmlWriter, String text) throws IOException;
    }

    /**
     * One map for each open element that declared namespaces, keyed by namespace name.
     * writeNamespaceDecls pushes it and popNamespaceMap pops it.
     */
    protected Stack<HashMap<String, XMLNamespace>> namespaceStack;
    /**
     * Holds the namespaces that were current before each pushNamespace, so popNamespace can
     * restore them in reverse order.
     */
    protected Stack<XMLNamespace> namespaceHistory;
    protected XMLNamespace namespace;

    /**
     * Attribute names are prefixed by default.
     */
    public XmlWriter(ZipOutputStream out, String entryName) throws IOException {
        this(out, entryName, true);
    }

    public XmlWriter(ZipOutputStream out, String entryName, boolean prefixAttrs) throws IOException {
        entry = new ZipEntry(entryName);
        buffer = new byte[8192];
        output = out;
        bufferPos = 0;
        // The entry is opened here, so every later write lands in it until close.
        output.putNextEntry(entry);
        charset = Charset.forName("UTF-8");
        charBuffer = CharBuffer.allocate(1024);
        namespaceStack = new Stack<HashMap<String, XMLNamespace>>();
        namespaceHistory = new Stack<XMLNamespace>();
        prefixAttributes = prefixAttrs;
    }

    /**
     * @param s sträng som skall HTMLEncodas och OmvandlasTillUTF-8ByteArray
     * @return resultat byte[]
     * @throws UnsupportedEncodingException
     */
    public static byte[] htmlEncodeUtf8(String s) throws UnsupportedEncodingException {
        // TextUtils.htmlEncode replaces markup characters with entities, for example "a<b" becomes
        // "a&lt;b", before the UTF-8 encoding.
        return TextUtils.htmlEncode(s).getBytes("UTF-8");
    }

    protected void flush() throws IOException {
        // Writes only the filled part of the buffer; an empty buffer writes nothing.
        if (bufferPos > 0)
        {
            output.write(buffer, 0, bufferPos);
            bufferPos = 0;
        }
    }

    public void close() throws IOException {
        // Without this flush, bytes still held in the buffer would never reach the entry that is
        // being closed.
        flush();
        output.closeEntry();
    }

    /**
     * Returns the namespace that was current so the caller can restore it; unlike pushNamespace,
     * nothing is saved in namespaceHistory.
     */
    public XMLNamespace setNamespace(XMLNamespace ns) {
        XMLNamespace old = namespace;
        namespace = ns;
        return old;
    }

    public void writeChar(char c) throws IOException {

        // The char is stored as a single byte, so only ASCII fits; other characters must go
        // through writeText.
        assert(c <= 0x7f);
        buffer[bufferPos] = (byte) (c & 0xff);

        ++bufferPos;
        // Writes out as soon as the buffer fills, so between calls bufferPos stays below
        // buffer.length and the next store has room.
        if (bufferPos == buffer.length)
        {
            output.write(buffer);
            bufferPos = 0;
        }
    }

    public void writeText(CharSequence text) throws IOException {
        // Both quote kinds are escaped, so the result can go inside a double- or single-quoted
        // attribute value as well as element text.
        writeEscaped(text, 0, text.length());
    }

    /**
     * Writes a self-closing relationship element. The tag itself gets no namespace prefix, though
     * the attribute names still pass through writeAttrPrefix. Id and TargetMode are written as raw
     * bytes in the platform default charset, while Type and Target are escaped.
     */
    public void writeRelationship(XMLRelationship relationship) throws IOException {
        writeChar('<');
        write(OoxmlAttributes.RELATIONSHIP);
        writeRawAttr(OoxmlAttributes.ID, relationship._Id.getBytes());
        writeNamedStringAttr(OoxmlAttributes.TYPE, relationship._Type.getTypeString());
        writeNamedStringAttr(OoxmlAttributes.TARGET, relationship._Target);
        // TargetMode is left out when it is null or empty.
        if (relationship._TargetMode != null && relationship._TargetMode.length() != 0) {
            writeRawAttr(OoxmlAttributes.TARGET_MODE, relationship._TargetMode.getBytes());
        }
        writeChar('/');
        writeChar('>');
    }

    /**
     * Starts a tag without closing it, so attributes can follow. A null or empty prefix writes the
     * bare name.
     */
    public void writeOpenTagStart(byte[] tagPrefix, byte[] tagName) throws IOException {
        writeChar('<');
        if (tagPrefix != null && tagPrefix.length != 0) {
            write(tagPrefix);
            write(OoxmlAttributes.COLON);
        }
        write(tagName);
    }

    /**
     * Unlike writeOpenTagStart, the prefix is always written, so tagPrefix must not be null.
     */
    public void writePrefixedStartTag(byte[] tagPrefix, byte[] tagName) throws IOException {
        writeChar('<');
        write(tagPrefix);
        write(OoxmlAttributes.COLON);
        write(tagName);
        writeChar('>');
    }

    /**
     * attributes alternates names and raw values, so (a, 1, b, 2) writes a="1" b="2". An odd count
     * is rejected before anything is written, and values are copied without escaping.
     */
    public void writeEmptyElement(byte[] tagName, byte[]... attributes) throws IOException {

        if ((attributes.length & 1) > 0) {
            throw new IllegalArgumentException("Should have attr name attr value pairs.");
        }

        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
        for (int i = 0; i < attributes.length; i += 2) {
            writeChar(' ');
            writeAttrPrefix();
            write(attributes[i]);
            writeChar('=');
            writeChar('"');
            write(attributes[i + 1]);
            writeChar('"');
        }
        writeChar('/');
        writeChar('>');
    }

    /**
     * Leaves the tag open for attribute calls, to be finished by writeTagEnd or writeEmptyTagEnd.
     */
    public void writeOpenTagName(byte[] tagName) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
    }

    public void writeTagEnd() throws IOException {
        writeChar('>');
    }

    public void writeEmptyTagEnd() throws IOException {
        writeChar('/');
        writeChar('>');
    }

    public void writeEmptyTag(byte[] tagName) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
        writeChar('/');
        writeChar('>');
    }

    public void writeStartTag(byte[] tagName) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
        writeChar('>');
    }

    /**
     * The prefix comes from the current namespace, so it must be the same namespace that was
     * current when the start tag was written.
     */
    public void writeClosingTag(byte[] tagName) throws IOException {
        writeChar('<');
        writeChar('/');
        writeNamespacePrefix();
        write(tagName);
        writeChar('>');
    }

    /**
     * A null or empty prefix writes the bare name, matching writeOpenTagStart.
     */
    public void writeEndTag(byte[] tagPrefix, byte[] tagName) throws IOException {
        writeChar('<');
        writeChar('/');

        if (tagPrefix != null && tagPrefix.length != 0) {
            write(tagPrefix);
            write(OoxmlAttributes.COLON);
        }
        write(tagName);
        writeChar('>');
    }

    protected void flushChars() throws IOException {
        // flip sets the limit to the number of chars put, so only those chars are encoded before
        // clear makes the buffer ready for reuse.
        charBuffer.flip();
        if (charBuffer.limit() > 0) {
            ByteBuffer bb = charset.encode(charBuffer);
            write(bb.array(), bb.position(), bb.limit());
        }
        charBuffer.clear();
    }

    protected void putChar(char c) throws IOException {

        // XML 1.0 does not allow control characters other than tab, newline and carriage return,
        // so any other one becomes '?'.
        if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
            charBuffer.put(c);
        else {
            charBuffer.put('?');
            assert (false);
        }

        // Encodes once the 1024-char buffer is nearly full, keeping a surrogate pair in one chunk,
        // so put never overflows.
        if (charBuffer.remaining() == 0 || (charBuffer.remaining() == 1 && !Character.isHighSurrogate(c))) {
            flushChars();
        }
    }

    public void writeEscaped(CharSequence chars, int from, int to) throws IOException {

        // Starts from an empty char buffer; the flushChars after the loop encodes the final
        // partial chunk.
        charBuffer.clear();

        for (int i = from; i < to; ++i) {

            char c = chars.charAt(i);
            // Each markup character becomes its entity, for example a<"b" gives
            // a&lt;&quot;b&quot;. Every other char, non-ASCII included, passes to putChar
            // unchanged.
            switch (c) {
                case '"':
                    putChar('&');
                    putChar('q');
                    putChar('u');
                    putChar('o');
                    putChar('t');
                    putChar(';');
                    break;

                case '\'':
                    putChar('&');
                    putChar('a');
                    putChar('p');
                    putChar('o');
                    putChar('s');
                    putChar(';');
                    break;

                case '&':
                    putChar('&');
                    putChar('a');
                    putChar('m');
                    putChar('p');
                    putChar(';');
                    break;

                case '<':
                    putChar('&');
                    putChar('l');
                    putChar('t');
                    putChar(';');
                    break;

                case '>':
                    putChar('&');
                    putChar('g');
                    putChar('t');
                    putChar(';');
                    break;

                default:
                    putChar(c);
                    break;
            }
        }

        flushChars();
    }

    /**
     * A null or empty prefix writes the bare name.
     */
    public void writeSelfClosingTag(byte[] tagPrefix, byte[] tagName) throws IOException {
        writeChar('<');
        if (tagPrefix != null && tagPrefix.length != 0) {
            write(tagPrefix);
            write(OoxmlAttributes.COLON);
        }
        write(tagName);
        writeChar('/');
        writeChar('>');
    }

    /**
     * Pushes a new scope map before writing, so each call must be matched by popNamespaceMap. Each
     * namespace is written as xmlns, or as xmlns: followed by its shortcut, with its name as the
     * raw, unescaped value.
     */
    public void writeNamespaceDecls(LinkedList<XMLNamespace> namespaces) throws IOException
    {
        assert (namespaces != null);

        HashMap<String, XMLNamespace> nsMap = new HashMap<String, XMLNamespace>();
        namespaceStack.push(nsMap);

        for (XMLNamespace ns : namespaces) {
            // The key is the name decoded with the platform default charset, and findNamespace
            // later matches names against it.
            nsMap.put(new String(ns._name), ns);
            writeChar(' ');
            write(OoxmlAttributes.XMLNS);
            if (ns._nsShortcut != null && ns._nsShortcut.length > 0) {
                write(OoxmlAttributes.COLON);
                write(ns._nsShortcut);
            }
            writeChar('=');
            writeChar('"');
            write(ns._name);
            writeChar('"');
        }
    }

    /**
     * Saves the current namespace so popNamespace can restore it; each push must be paired with a
     * pop.
     */
    public void pushNamespace(XMLNamespace namespace) {
        namespaceHistory.push(this.namespace);
        this.namespace = namespace;
    }

    public void pushNamespaceByName(String name) {
        // A name not declared in any open scope makes null the current namespace, and
        // writeNamespacePrefix then cannot be used until popNamespace.
        pushNamespace(findNamespace(name));
    }

    public byte[] getNamespaceShortcut(String name) {
        XMLNamespace ns = findNamespace(name);
        // Returns null when no open scope declares the name.
        return ns != null ? ns._nsShortcut : null;
    }

    public XMLNamespace findNamespace(String name) {
        // Iteration over a java.util.Stack runs from bottom to top, so the outermost scope that
        // declares the name is the one returned.
        for (HashMap<String, XMLNamespace> nsMap : namespaceStack) {
            XMLNamespace ns = nsMap.get(name);
            if (ns != null) {
                return ns;
            }
        }
        return null;
    }

    public void popNamespaceMap() {
        // Ends the scope opened by the latest writeNamespaceDecls; popping an empty stack throws
        // EmptyStackException.
        namespaceStack.pop();
    }

    /**
     * Throws EmptyStackException when there was no matching pushNamespace.
     */
    public void popNamespace() {
        namespace = namespaceHistory.pop();
    }

    /**
     * The prefix is passed in explicitly rather than taken from the current namespace, and
     * prefixAttributes is ignored. The name and value are written raw.
     */
    public void writeAttribute(byte[] ns, byte[] k, byte[] v) throws IOException {
        writeChar(' ');

        if (ns != null && ns.length != 0) {
            write(ns);
            write(OoxmlAttributes.COLON);
        }
        write(k);
        writeChar('=');
        writeChar('"');
        write(v);
        writeChar('"');
    }

    /**
     * The element prefix comes from the current namespace, and the VAL attribute is prefixed only
     * when prefixAttributes is set. The string s is escaped.
     */
    public void writeEmptyStringElement(byte[] tag, String s) throws IOException {

        writeChar('<');
        writeNamespacePrefix();
        write(tag);
        writeChar(' ');
        writeAttrPrefix();
        write(OoxmlAttributes.VAL);
        writeChar('=');
        writeChar('"');
        writeText(s);
        writeChar('"');
        writeChar('/');
        writeChar('>');
    }

    /**
     * Same shape as writeEmptyStringElement, but the value bytes are copied without escaping.
     */
    public void writeEmptyBytesElement(byte[] tag, byte[] value) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tag);
        writeChar(' ');
        writeAttrPrefix();
        write(OoxmlAttributes.VAL);
        writeChar('=');
        writeChar('"');
        write(value);
        writeChar('"');
        writeChar('/');
        writeChar('>');
    }

    /**
     * The int is written in decimal, so -5 gives "-5".
     */
    public void writeIntElement(byte[] tag, byte[] attr, int value) throws IOException {

        writeChar('<');
        writeNamespacePrefix();
        write(tag);
        writeChar(' ');
        writeAttrPrefix();
        write(attr);
        writeChar('=');
        writeChar('"');
        write(String.valueOf(value).getBytes());
        writeChar('"');
        writeChar('/');
        writeChar('>');
    }

    public void writeStringAttr(byte[] name, String value) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');
        writeText(value);
        writeChar('"');
    }

    /**
     * Produces exactly the same output as writeStringAttr.
     */
    public void writeNamedStringAttr(byte[] name, String value) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');
        writeText(value);
        writeChar('"');
    }

    /**
     * Names and values are both escaped and never prefixed, whatever prefixAttributes is set to.
     */
    public void writeAttributes(LinkedList<Pair2<String, String>> attributes) throws IOException {

        assert(attributes != null);

        for (Pair2<String, String> pair : attributes) {
            writeChar(' ');
            writeText(pair.first);
            writeChar('=');
            writeChar('"');
            writeText(pair.second);
            writeChar('"');
        }
    }

    public void writeIntValueElement(byte[] tag, int value) throws IOException {
        writeIntElement(tag, OoxmlAttributes.VAL, value);
    }

    /**
     * Value bytes are copied without escaping, so they must already be valid attribute text.
     */
    public void writeRawAttr(byte[] name, byte[] value) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');
        write(value);
        writeChar('"');
    }

    /**
     * Unlike writeEmptyStringElement, the tag is left open with '>' so children can follow. The
     * value is escaped.
     */
    public void writeOpenTagWithString(byte[] tag, byte[] attr, String value) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tag);
        writeChar(' ');
        writeAttrPrefix();
        write(attr);
        writeChar('=');
        writeChar('"');
        writeText(value);
        writeChar('"');
        writeChar('>');
    }

    /**
     * Same as writeOpenTagWithString, but the value bytes are written raw.
     */
    public void writeOpenTagWithBytes(byte[] tag, byte[] attr, byte[] value) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tag);
        writeChar(' ');
        writeAttrPrefix();
        write(attr);
        writeChar('=');
        writeChar('"');
        write(value);
        writeChar('"');
        writeChar('>');
    }

    /**
     * Writes the TRUE_VALUE or FALSE_VALUE constant, unlike writeFlagAttr, which writes FLAG_ON or
     * FLAG_OFF.
     */
    public void writeBoolAttr(byte[] name, boolean isTrue) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');

        if (isTrue)
            write(OoxmlAttributes.TRUE_VALUE);
        else
            write(OoxmlAttributes.FALSE_VALUE);
        writeChar('"');
    }

    public void writeEmptyBoolElement(byte[] tagName, boolean isTrue) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
        writeChar(' ');
        writeAttrPrefix();
        write(OoxmlAttributes.VAL);
        writeChar('=');
        writeChar('"');

        if (isTrue)
            write(OoxmlAttributes.TRUE_VALUE);
        else
            write(OoxmlAttributes.FALSE_VALUE);
        writeChar('"');

        writeChar('/');
        writeChar('>');
    }

    public void writeFlagAttr(byte[] name, boolean enabled) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');
        if (enabled)
            write(OoxmlAttributes.FLAG_ON);
        else
            write(OoxmlAttributes.FLAG_OFF);
        writeChar('"');
    }

    /**
     * The VAL attribute is written only when enabled differs from differsFrom. With enabled true
     * and differsFrom true the output is the bare self-closing tag; with enabled false and
     * differsFrom true it carries FALSE_VALUE.
     */
    public void writeFlagElementIfDiffers(byte[] tagName, boolean enabled, boolean differsFrom) throws IOException {
        writeChar('<');
        writeNamespacePrefix();
        write(tagName);
        if (enabled != differsFrom) {
            writeChar(' ');
            writeAttrPrefix();
            write(OoxmlAttributes.VAL);
            writeChar('=');
            writeChar('"');

            if (enabled)
                write(OoxmlAttributes.TRUE_VALUE);
            else
                write(OoxmlAttributes.FALSE_VALUE);

            writeChar('"');
        }
        writeChar('/');
        writeChar('>');
    }

    public void writeIntAttr(byte[] name, int value) throws IOException {
        writeChar(' ');
        writeAttrPrefix();
        write(name);
        writeChar('=');
        writeChar('"');
        write(String.valueOf(value).getBytes());
        writeChar('"');
    }

    /**
     * An empty shortcut writes nothing, so elements in a namespace with no shortcut stay
     * unprefixed. A namespace must be current before this is called.
     */
    public void writeNamespacePrefix() throws IOException {
        assert (namespace != null);
        byte[] prefix = namespace._nsShortcut;
        assert (prefix != null);
        if (prefix.length != 0) {
            write(namespace._nsShortcut);
            write(OoxmlAttributes.COLON);
        }
    }

    /**
     * Follows the same rule as writeNamespacePrefix, but only when prefixAttributes is on.
     */
    public void writeAttrPrefix() throws IOException {
        if (prefixAttributes) {
            assert (namespace != null);
            byte[] prefix = namespace._nsShortcut;
            assert (prefix != null);
            if (prefix.length != 0) {
                write(namespace._nsShortcut);
                write(OoxmlAttributes.COLON);
            }
        }
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    /**
     * Copies in pieces that fit the free space and writes out the whole buffer each time it fills,
     * so data of any length works. For example, 10000 bytes into an empty buffer write out 8192
     * and leave 1808 pending.
     */
    public void write(byte[] data, int ofs, int len) throws IOException {
        while (len > 0)
        {
            int MAX = buffer.length - bufferPos;
            int amount = Math.min(len, MAX);
            System.arraycopy(data, ofs, buffer, bufferPos, amount);
            len -= amount;
            bufferPos += amount;
            ofs += amount;
            if (bufferPos == buffer.length) {
                output.write(buffer);
                bufferPos = 0;
            }
        }
    }

    /**
     * Replays records from the byte range starting at from as markup. Type 0 is a start tag with
     * attributes, 1 an end tag, 2 escaped text, and 5 attributes alone with no angle brackets.
     * Names are written raw in the platform default charset, while attribute values and text are
     * escaped. The end of the range is checked only between records, so a record that starts
     * before to is read to its end.
     */
    public void writeBinaryXml(RandomAccessFile datastream, int from, int to) throws IOException {
        datastream.seek(from);
        while (datastream.getFilePointer() < to) {
            // At end of file read returns -1, which becomes 0xFF here and falls into the default
            // case, ending the replay.
            byte type = (byte) (datastream.read()&0XFF);
            switch (type) {
                case 0:
                {
                    String elementName = datastream.readUTF();
                    writeChar('<');
                    write(elementName.getBytes());
                    int numAttributes = datastream.readInt();
                    for (int i = 0; i < numAttributes; ++i) {
                        writeChar(' ');
                        String name = datastream.readUTF();
                        write(name.getBytes());
                        writeChar('=');
                        writeChar('"');
                        byte attType;
                        // An attribute value arrives as any number of type 3 chunks, each escaped
                        // and written in turn, so chunks "a" and "b" give ab. The first byte other
                        // than 3 ends the value and is expected to be 4.
                        for (;;) {
                            attType = (byte) (datastream.read()&0XFF);
                            if (attType != 3) {
                                break;
                            }
                            String data = datastream.readUTF();
                            writeText(data);
                        }
                        assert (attType == 4);
                        writeChar('"');
                    }
                    writeChar('>');
                    break;
                }

                case 1:
                {
                    String element = datastream.readUTF();
                    writeChar('<');
                    writeChar('/');
                    write(element.getBytes());
                    writeChar('>');
                    break;
                }

                case 5:
                {
                    int numAttributes = datastream.readInt();
                    for (int i = 0; i < numAttributes; ++i) {
                        writeChar(' ');
                        String name = datastream.readUTF();
                        write(name.getBytes());
                        writeChar('=');
                        writeChar('"');
                        byte attType;
                        for (;;) {
                            attType = (byte) (datastream.read()&0XFF);
                            if (attType != 3) {
                                break;
                            }
                            String data = datastream.readUTF();
                            writeText(data);
                        }
                        assert (attType == 4);
                        writeChar('"');
                    }
                    break;
                    }

                case 2:
                {
                    String text = datastream.readUTF();
                    writeText(text);
                    break;
                }

                default:
                {
                    // With assertions off, an unknown record type ends the replay without any
                    // error.
                    assert (false);
                    return;
                }
            }
        }
    }

    /**
     * Reads the same records as writeBinaryXml but passes them to handler instead of writing them.
     * Type 5 records are not handled here and end the parse.
     */
    public void parseBinaryXml(RandomAccessFile datastream, int from, int to, ParseHandler handler) throws IOException {
        datastream.seek(from);
        while (datastream.getFilePointer() < to) {
            byte type = (byte) (datastream.read()&0XFF);
            switch (type) {
                case 0:
                {
                    String elementName = datastream.readUTF();
                    int numAttributes = datastream.readInt();
                    Attribute [] attributes = new Attribute[numAttributes];
                    for (int i = 0; i < numAttributes; ++i) {
                        attributes[i] = new Attribute();
                        String name = datastream.readUTF();
                        attributes[i]._name = name;
                        byte attType;
                        // Starting from an empty string lets the chunks be appended, so an
                        // attribute with no chunks gets an empty value.
                        attributes[i]._value = "";
                        for (;;) {
                            attType = (byte) (datastream.read()&0XFF);
                            if (attType != 3) {
                                break;
                            }
                            String data = datastream.readUTF();
                            attributes[i]._value += data;
                        }
                        assert (attType == 4);
                    }
                    // The handler gets this writer, so it can write output while the parse runs.
                    handler.onStartElement(this, elementName, attributes);
                    break;
                }

                case 1:
                {
                    String element = datastream.readUTF();
                    handler.onEndElement(this, element);
                    break;
                }

                case 2:
                {
                    String text = datastream.readUTF();
                    handler.onText(this, text);
                    break;
                }

                default:
                {
                    assert (false);
                    return;
                }
            }
        }
    }

}
