/*
 * Reads one XML part with SAX, either from the entry a subclass opens in a ZipArchiveStream or
 * from a file on disk. parseStream and parseFile reset the per-run state and build a reader with
 * external entities turned off. They register this object as the content handler; subclasses hook
 * in through openSource, configureParser and handleStartTag/handleEndTag. startElement and
 * endElement keep a stack of open element names, and text is gathered only while collectingText is
 * set, with _xHHHH_ escapes decoded. When reading from the archive, the parser also acts as the
 * stream's progress range and forwards positions to a weakly held Positionable.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

import com.fenlerel.office.excel.export.xlsx.XmlWriter;

public class BaseXmlParser implements ZipArchiveStream.ProgressRange, ContentHandler {
    
    /**
     * Open elements, innermost last; pushed in startElement and popped in endElement only after
     * the end tag matches the top entry.
     */
    protected ArrayList<ElementName> elementStack = new ArrayList<ElementName>();
    /**
     * Text gathered by characters() while collectingText is true; null means nothing gathered
     * since the last resetText.
     */
    protected String textBuffer = null;
    protected boolean collectingText = false;
    protected boolean documentEnded = false;
    /**
     * Set to EBadTag when a handler returns false, or to EBadXml on a mismatched end tag; any
     * value other than ErrNone makes the parse methods return false even when SAX finished without
     * an exception.
     */
    public EParseErr parseError = EParseErr.ErrNone;
    protected SAXParser saxParser = null;
    protected XMLReader xmlReader = null;
    protected ZipArchiveStream zipStream = null;
    protected StringPool nameTable = null;
    /**
     * Held weakly so the parser does not keep the progress target alive; once it is cleared,
     * setPosition does nothing and getPosition reports 0.
     */
    protected WeakReference<Positionable> progressRef = null;
    /**
     * Range onto which ZipArchiveStream maps the bytes read from the entry; extendProgress caps
     * the end at 10000.
     */
    protected int progressStart = 0;
    protected int progressEnd = 0;

    public void setPosition(int position) {
        Positionable p = progressRef == null ? null : progressRef.get();
        if (p != null)
            p.setPosition(position);
    }
    public int getPosition() {
        Positionable p = progressRef == null ? null : progressRef.get();
        return p == null ? 0 : p.getPosition();
    }
    public int getRangeStart() {
        return progressStart;
    }
    public int getRangeEnd() {
        return progressEnd;
    }
    /**
     * Moves the current range width to start at the target's present position: a range of 0..300
     * with the target at 1200 becomes 1200..1500. p must not be null, because its position is read
     * at once.
     */
    public void attachProgress(Positionable p) {
        progressRef = new WeakReference<Positionable>(p);
        if (progressRef != null) {
            int nrf = progressEnd - progressStart;
            progressStart = progressRef.get().getPosition();
            extendProgress(nrf);
        }
    }
    /**
     * Sets the end to start plus numReferences, clamped to 10000; a start of 9800 with 500
     * references gives an end of 10000.
     */
    public void extendProgress(int numReferences) {
        if (numReferences <= 0)
            progressEnd = progressStart;
        progressEnd = progressStart+numReferences;
        if (progressEnd > 10000)
            progressEnd = 10000;
    }

    // Keeps the parser from resolving external entities of the parsed document.
    private static void disableExternalEntities(XMLReader reader) {
        // Each feature is set on its own with failures ignored, so a reader that rejects one still
        // gets the other.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
        }
        try {
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false without parsing when openSource fails. On success and on exception alike, the
     * listener is detached and the entry closed before returning.
     */
    public boolean parseStream(ZipArchiveStream xarch) {
        boolean ok = false;
        
        textBuffer = null;
        collectingText = false;
        documentEnded = false;
        parseError = EParseErr.ErrNone;
        zipStream = xarch;
        // The base openSource returns false, so only a subclass that opens an entry gets parsed
        // here.
        if (openSource()) {
            nameTable = new StringPool();
            nameTable.init();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                saxParser = factory.newSAXParser();
                xmlReader = saxParser.getXMLReader();
            } catch (Exception e) {
                return false;
            }
            disableExternalEntities(xmlReader);
            configureParser();
            xmlReader.setContentHandler(this);
            // Must be set before parse, since progress is reported from inside the stream's read
            // calls.
            zipStream.setProgressListener(this);
            // The archive stream itself is the byte source; reads come from whichever entry
            // openSource opened.
            InputSource isource = new InputSource(zipStream);
            try {
                xmlReader.parse(isource);
            } catch (Exception e) {
                // Any exception from the parse, including one thrown by a handler, ends in false;
                // parseError is not consulted on this path.
                zipStream.closeEntry();
                zipStream.setProgressListener(null);
                return false;
            }
            zipStream.setProgressListener(null);
            zipStream.closeEntry();
            if (parseError == EParseErr.ErrNone)
                ok = true;
            
        }
        return ok;
    }

    /**
     * Same reader setup as parseStream, but it reads a file from disk. openSource is not called
     * and no progress is reported.
     */
    public boolean parseFile(String path) {
        boolean ok = false;
        textBuffer = null;
        collectingText = false;
        if (path != null) {
            documentEnded = false;
            parseError = EParseErr.ErrNone;
            nameTable = new StringPool();
            nameTable.init();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                saxParser = factory.newSAXParser();
                xmlReader = saxParser.getXMLReader();
            } catch (Exception e) {
                return false;
            }
            disableExternalEntities(xmlReader);
            configureParser();
            xmlReader.setContentHandler(this);
            File fi = new File(path);
            FileInputStream fis = null;  
            try {
                fis = new FileInputStream(fi);
                InputSource isource = new InputSource(fis);
                xmlReader.parse(isource);
            } catch (Exception e) {
                try {
                    fis.close();
                } catch (Throwable ee) {
                }
                return false;
            }
            try {
                fis.close();
            } catch (Throwable e) {
            }
            if (parseError == EParseErr.ErrNone)
                ok = true;            
        }
        return ok;
    }

    /**
     * Hook that runs after the entity features are set and before the content handler is
     * installed, so a subclass can set further reader options.
     */
    protected void configureParser() {
        
    }
    /**
     * Hook: a subclass opens its entry in zipStream and returns whether that worked.
     */
    protected boolean openSource() {     
        return false;
    }

    /**
     * A null name pushes nothing.
     */
    protected void pushElement(String name) {
        if (name != null) {
            ElementName en = nameTable.intern(name);
            elementStack.add(en);
        }
    }
    /**
     * Returns false when the stack is already empty.
     */
    protected boolean popElement() {
        int n = elementStack.size()-1;
        if (n < 0)
            return false;
        elementStack.remove(n);
        return true;
    }
    /**
     * Innermost open element, or null when none is open.
     */
    protected ElementName peekElement() {
        int n = elementStack.size()-1;
        return n < 0 ? null : elementStack.get(n);
    }
    
    // Replaces "_xHHHH_" escape sequences with the characters they encode.
    private static String unescapeText(String src) {
        int n = src.length();
        // The loop stops before n-6, so a sequence starting at i has all seven characters i..i+6
        // inside the string.
        int e = n-6;
        // Created only on the first escape, so a string with none is returned unchanged.
        StringBuilder sb = null;
        int i = 0; 
        int offset = 0;
        for (; i<e; ++i) {
            if (src.charAt(i) == '_' && XmlWriter.isEscapeSequenceAt(src, i)) {
                if (sb == null)
                    sb = new StringBuilder();
                if (offset < i)
                    sb.append(src, offset, i);
                // The four hex digits at i+2..i+5 become one char. For "a_x0041_b", i=1 yields
                // 'A', i becomes 7 and offset 8, and the tail "b" is appended after the loop,
                // giving "aAb".
                char cd = (char)(Integer.parseInt(src.substring(i+2, i+6), 16));
                sb.append(cd);
                i += 6;
                offset = i+1;
            }
        }
        if (sb != null) {
            if (offset < n)
                sb.append(src, offset, n);
            src = sb.toString();
        }
        return src;
    }
    protected void appendText(char ch[], int start, int length) {
        // Each chunk is decoded before being joined to what was already gathered.
        String append = new String(ch, start, length);
        append = unescapeText(append);
        if (textBuffer == null)
            textBuffer = append;
        else
            textBuffer = textBuffer.concat(append);
    }
    protected void resetText() {
        textBuffer = null;
    }
    
    /**
     * Text arriving while collectingText is false is dropped.
     */
    public void characters(char ch[], int start, int length) {
        if (collectingText) {
            appendText(ch, start, length);
        }
    }
    public void endDocument() {
        documentEnded = true;
    }
    public void endPrefixMapping (String prefix) {
        //nop
    }
    public void ignorableWhitespace(char[] ch, int start, int length) {
        //nop        
    }
    public void processingInstruction(String target, String data) {
        //nop
    }
    public void setDocumentLocator(Locator locator) {
        //nop
    }
    public void skippedEntity(String name) {
        //nop
    }
    public void startDocument() {
        //nop          
    }
    protected boolean handleStartTag(String uri, String localName, Attributes atts) {
        return true;
    }
    protected boolean handleEndTag(String uri, String localName) {
        return true;
    }
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Uses the local name when the reader supplies one, otherwise the qualified name.
        String ename = localName == null ? qName : localName;
        // Pushed before the handler runs, so peekElement inside handleStartTag returns the element
        // now opening.
        pushElement(ename);
        boolean handled = handleStartTag(uri, ename, atts);
        if ( !handled)
            parseError = EParseErr.EBadTag;
    }
    public void endElement(String uri, String localName, String qName) {
        String ename = localName == null ? qName : localName;
        ElementName open = peekElement();
        // The handler runs only when the end tag matches the innermost open element, and the pop
        // comes after it, so peekElement inside handleEndTag still sees the closing element. On a
        // mismatch nothing is popped.
        if (open != null && open.matchesName(ename)) {
            boolean handled = false;
            handled = handleEndTag(uri, ename);
            if ( !handled)
                parseError = EParseErr.EBadTag;
            popElement();
        } else {
            parseError = EParseErr.EBadXml;
        }
    }
    public void startPrefixMapping (String prefix, String uri) {
        //nop
    }
    
    /**
     * Accepts "true" or "false" in any case; otherwise the text is parsed as a number and counts
     * as true when its magnitude exceeds 1e-6. So "1" gives true, "0.0000001" false, and "abc" or
     * null keeps def.
     */
    protected  boolean parseBoolean(String val, boolean def) {
        boolean result = def;
        if (val != null) {
            try {
                val = val.toLowerCase();
                if (val.equals("true")) {
                    result = true;
                } else if (val.equals("false")) {
                    result = false;
                } else {
                    double d = Double.parseDouble(val);
                    result = d < -1e-06 || 1e-06 < d; 
                }
            } catch (Throwable e) { } 
        }
        return result;

    }
}
