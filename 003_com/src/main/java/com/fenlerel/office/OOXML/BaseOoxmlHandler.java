package com.fenlerel.office.OOXML;

import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseOoxmlHandler extends DefaultHandler {
    /**
     * The entry with a null uri ends the lookup in assignNamespaceId, so any map given to
     * setNamespaceMap must also end with such an entry or the loop runs past the array.
     */
    protected static final NamespaceMapping[] defaultMappings = new NamespaceMapping[]{
            new NamespaceMapping(null, 0)
    };

    protected long contentLength;
    protected ContentListener contentListener;
    protected Namespace currentNamespace;
    protected int elementDepth;
    protected Stack<ContentHandler> handlerStack;
    protected XMLReader _parser;
    protected ProgressListener2 progressListener;
    protected Stack<ParseState> stateStack;
    protected NamespaceMapping[] namespaceMap;
    protected int nextNamespaceId;
    protected SAXParser _saxParser;
    protected CountingInputStream trackingStream;
    protected WeakReference<Object> ownerRef;
    protected Stack<NamespaceScope> scopeStack;

    public BaseOoxmlHandler() {
        super();
        // This is pre-incremented before each use, so the first namespace missing from the map
        // gets id 2.
        nextNamespaceId = 1;
        namespaceMap = defaultMappings;
        elementDepth = 0;
        scopeStack = new Stack<>();
        handlerStack = new Stack<>();
        stateStack = new Stack<>();
    }

    public BaseOoxmlHandler(final Object owner) {
        this();
        // A weak reference keeps the handler from holding the owner alive, so getOwner may return
        // null.
        ownerRef = new WeakReference<>(owner);
    }

    /**
     * Sorts "xmlns:prefix" declarations into namespaces and everything else into pairs. A bare
     * "xmlns" is too short for the first test, so a default declaration ends up in pairs.
     */
    public static void collectAttributes(
            final Attributes attributes,
            final LinkedList<XMLNamespace> namespaces,
            final LinkedList<Pair2<String, String>> pairs) {
        for (int i = 0; i < attributes.getLength(); ++i) {
            final String qname = attributes.getQName(i);
            if (qname.length() > 5 && qname.startsWith("xmlns") && qname.charAt(5) == ':') {
                final XMLNamespace xmlns = new XMLNamespace(
                        qname.substring(6),
                        attributes.getValue(i));
                namespaces.add(xmlns);
            } else {
                pairs.add(
                        new Pair2<>(
                                qname,
                                attributes.getValue(i)));
            }
        }
    }

    public void pushState(final ParseState state) {
        stateStack.push(state);
    }

    public void setContentListener(final ContentListener contentListener) throws IOException {
        // The assert only runs with assertions on; otherwise a null listener fails at
        // initialize().
        assert contentListener != null;
        this.contentListener = contentListener;
        contentListener.initialize();
    }

    public void parse(final InputStream inputStream, final ProgressListener2 progressListener)
            throws IOException, ParserConfigurationException, SAXException {
        // A null stream parses nothing and leaves all state untouched.
        if (inputStream == null) {
            return;
        }
        this.progressListener = progressListener;
        _saxParser = SAXParserFactory.newInstance().newSAXParser();
        _parser = _saxParser.getXMLReader();
        // Namespace processing is off and prefixes are kept, so qnames arrive raw and xmlns
        // declarations arrive as ordinary attributes. Prefixes are resolved here through
        // scopeStack.
        _parser.setFeature("http://xml.org/sax/features/namespaces", false);
        _parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        _parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        _parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        _parser.setContentHandler(this);
        // The stream is wrapped so every read can report the byte count to progressListener.
        trackingStream = new CountingInputStream(inputStream);
        final InputSource inputSource = new InputSource(trackingStream);
        _parser.parse(inputSource);
    }

    /**
     * Each element either pushes a new scope or raises the depth of the top scope, and popScope
     * undoes exactly one of these. Declarations are read only when forceNamespaceScope is set.
     */
    public void pushNamespaces(final Attributes attributes, final boolean forceNamespaceScope) {
        NamespaceScope ns = null;
        if (forceNamespaceScope) {
            for (int i = 0, length = attributes.getLength(); i < length; ++i) {
                final String qname = attributes.getQName(i);
                if (qname.length() > 5 && qname.startsWith("xmlns")) {
                    final String prefix;
                    if (qname.charAt(5) == ':') {
                        prefix = qname.substring(6);
                        if (ns == null) {
                            ns = new NamespaceScope();
                        }
                        final Namespace namespace = new Namespace();
                        namespace.uri = attributes.getValue(i);
                        namespace.setPrefix(prefix);
                        ns.addNamespace(namespace);
                        assignNamespaceId(namespace);
                    } else if (qname.length() <= 5) {
                        prefix = null;
                        if (ns == null) {
                            ns = new NamespaceScope();
                        }
                        final Namespace namespace = new Namespace();
                        namespace.uri = attributes.getValue(i);
                        namespace.setPrefix(prefix);
                        ns.addNamespace(namespace);
                        assignNamespaceId(namespace);
                    }
                }
            }
        }
        if (ns != null) {
            scopeStack.push(ns);
            // New declarations may shadow the cached namespace, so the cache is dropped.
            currentNamespace = null;
        } else if (!scopeStack.isEmpty()) {
            final NamespaceScope namespaceScope = scopeStack.peek();
            namespaceScope.incrementDepth();
        } else {
            // The first element gets a scope even without declarations, so popScope always has
            // something to peek at.
            final NamespaceScope newNamespaceScope = new NamespaceScope();
            scopeStack.push(newNamespaceScope);
            currentNamespace = null;
        }
    }

    public void setNamespaceMap(final NamespaceMapping[] namespaceMap) {
        this.namespaceMap = namespaceMap;
    }

    public abstract Namespace createRootNamespace();

    public abstract ParseState createRootState();

    /**
     * A URI listed in the map gets its fixed id. Any other URI gets a fresh id, even if it was
     * seen before: with defaultMappings, two unlisted URIs get 2 and 3.
     */
    public void assignNamespaceId(final Namespace namespace) {
        final NamespaceMapping[] namespaceMap = getNamespaceMap();
        for (int i = 0; namespaceMap[i].uri != null; ++i) {
            final NamespaceMapping namespaceMapping = namespaceMap[i];
            if (namespace.uri.compareTo(namespaceMapping.uri) == 0) {
                namespace.id = namespaceMapping.id;
                return;
            }
        }
        ++nextNamespaceId;
        namespace.id = nextNamespaceId;
    }

    /**
     * Stack.elements() runs from the bottom, so the outermost scope holding the id wins. A hit is
     * cached in currentNamespace.
     */
    public Namespace findNamespaceById(final int n) {
        if (currentNamespace != null && currentNamespace.id == n) {
            return currentNamespace;
        }
        for (Enumeration<NamespaceScope> elements = scopeStack.elements(); elements.hasMoreElements(); ) {
            final Namespace namespace = elements.nextElement().findNamespaceById(n);
            if (namespace != null) {
                currentNamespace = namespace;
                return currentNamespace;
            }
        }
        return null;
    }

    public Namespace resolvePrefix(final String s) {
        Namespace namespace = null;
        // 58 is ':'. The prefix compared keeps its colon, so "w:p" is looked up as "w:".
        final int lastIndex = s.lastIndexOf(58);
        if (lastIndex != -1) {
            final String substring = s.substring(0, lastIndex + 1);
            if (currentNamespace != null && currentNamespace.getPrefix().compareTo(substring) == 0) {
                return currentNamespace;
            }
            for (Enumeration<NamespaceScope> elements = scopeStack.elements(); elements.hasMoreElements(); ) {
                final Enumeration<Namespace> elements2 = elements.nextElement().namespaces.elements();
                while (elements2.hasMoreElements()) {
                    namespace = elements2.nextElement();
                    if (namespace.getPrefix().compareTo(substring) == 0) {
                        currentNamespace = namespace;
                        return currentNamespace;
                    }
                }
            }
            return null;
        }
        // A name with no colon falls back to the default namespace.
        return this.findDefaultNamespace();
    }

    @Override
    public void endElement(
            final String namespace,
            final String localname,
            final String qname) throws SAXException {
        // The state is closed before the element's scope is popped, so close can still resolve the
        // element's prefixes.
        final ParseState parseState = stateStack.peek();
        parseState.close(this, qname);
        popScope();
        if (contentListener != null) {
            try {
                contentListener.onElementEnd(qname);
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
    }

    /**
     * Only the stacks are cleared. The namespace map, nextNamespaceId and currentNamespace keep
     * their values.
     */
    public void reset() {
        elementDepth = 0;
        scopeStack = new Stack<>();
        handlerStack = new Stack<>();
        stateStack = new Stack<>();
    }

    public Object getOwner() {
        return (ownerRef != null) ? ownerRef.get() : null;
    }

    // getOwner, redirectToSkip and findNamespaceById under the other names the handlers use.
    public Object getState() {
        return getOwner();
    }

    public Object getConsumer() {
        return getOwner();
    }

    public Object getWriter() {
        return getOwner();
    }

    public Object getContext() {
        return getOwner();
    }

    public Object getUserContext() {
        return getOwner();
    }

    public Object getSlideShowState() {
        return getOwner();
    }

    public void skipElement() {
        redirectToSkip();
    }

    public void skipCurrentElement() {
        redirectToSkip();
    }

    public void ignoreElement() {
        redirectToSkip();
    }

    public Namespace getNamespace(final int id) {
        return findNamespaceById(id);
    }

    public Namespace getNamespacePrefix(final int id) {
        return findNamespaceById(id);
    }

    public ParseState peekState() {
        ParseState parseState;
        if (stateStack.isEmpty()) {
            parseState = null;
        } else {
            parseState = stateStack.peek();
        }
        return parseState;
    }

    public ParseState popState() {
        // Throws EmptyStackException when no state is open.
        return stateStack.pop();
    }

    public NamespaceMapping[] getNamespaceMap() {
        return namespaceMap;
    }

    public void popScope() {
        final NamespaceScope namespaceScope = scopeStack.peek();
        // Depth 0 means only the element that created the scope is still open.
        if (namespaceScope.depth == 0) {
            scopeStack.pop();
        } else {
            namespaceScope.decrementDepth();
        }
    }

    /**
     * Searches from the outermost scope, so an outer default declaration wins over an inner one.
     */
    public Namespace findDefaultNamespace() {
        Namespace defaultNamespace = null;
        final Enumeration<NamespaceScope> elements = scopeStack.elements();
        while (elements.hasMoreElements()) {
            defaultNamespace = elements.nextElement().getDefaultNamespace();
            if (defaultNamespace != null) {
                break;
            }
        }
        return defaultNamespace;
    }

    /**
     * Later events go to the skip handler until the current element closes. The element's start
     * event and scope push have already happened here.
     */
    public void redirectToSkip() {
        final SkipHandler skipHandler = new SkipHandler();
        _parser.setContentHandler(skipHandler);
    }

    public void clearContentListener() {
        contentListener = null;
    }

    @Override
    public void characters(
            final char[] ch,
            final int start,
            final int length) throws SAXException {
        if (contentListener != null) {
            try {
                contentListener.onCharacters(ch, start, length);
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
        final ParseState parseState = stateStack.peek();
        parseState.characters(this, ch, start, length);
    }

    @Override
    public void startElement(
            final String namespace,
            final String localname,
            final String qname,
            final Attributes attributes) throws SAXException {
        if (progressListener != null) {
            progressListener.onElementStarted();
        }
        if (contentListener != null) {
            try {
                contentListener.onElementStart(qname, attributes);
            } catch (IOException ex) {
                throw new SAXException(ex);
            }
        }
        // The first element always gets a scope, and the root state must accept it or parsing
        // stops with OOXMLException.
        if (stateStack.isEmpty()) {
            pushNamespaces(attributes, true);
            final ParseState rootState = createRootState();
            if (!rootState.accepts(qname, this)) {
                throw new OOXMLException();
            }
            rootState.open(qname, attributes, this);
            pushState(rootState);
        } else {
            final ParseState parseState = stateStack.peek();
            // The scope is pushed before handleElement, so the child's own declarations are
            // visible while it is matched.
            pushNamespaces(attributes, parseState.parsesNamespaces());
            parseState.handleElement(this, qname, attributes);
        }
    }

    // Counts the bytes read so that parsing progress can be reported.
    class CountingInputStream extends InputStream {
        InputStream wrapped;
        /**
         * Holds the count at mark() so reset() can rewind bytesRead to match the stream.
         */
        long markedBytes;
        long bytesRead;

        public CountingInputStream(final InputStream wrapped) {
            this.markedBytes = 0L;
            this.wrapped = wrapped;
        }

        @Override
        public int available() throws IOException {
            return wrapped.available();
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
            markedBytes = 0L;
        }

        @Override
        public void mark(final int n) {
            wrapped.mark(n);
            // The position is only recorded when the wrapped stream can really return to it.
            if (wrapped.markSupported()) {
                markedBytes = bytesRead;
            }
        }

        @Override
        public boolean markSupported() {
            return wrapped.markSupported();
        }

        @Override
        public int read() throws IOException {
            final int read = wrapped.read();
            // -1 marks end of stream and must not be added to the count.
            if (read != -1) {
                ++bytesRead;
            }
            this.reportProgress();
            return read;
        }

        @Override
        public int read(final byte[] b) throws IOException {
            final int read = wrapped.read(b);
            if (read != -1) {
                bytesRead += read;
            }
            this.reportProgress();
            return read;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int read = wrapped.read(b, off, len);
            if (read != -1) {
                bytesRead += read;
            }
            this.reportProgress();
            return read;
        }

        @Override
        public synchronized void reset() throws IOException {
            wrapped.reset();
            bytesRead = markedBytes;
        }

        protected void reportProgress() {
            if (progressListener != null) {
                progressListener.onProgress(bytesRead, contentLength);
            }
        }

        @Override
        public long skip(final long n) throws IOException {
            // A skip adds to the count but reports no progress.
            final long skip = wrapped.skip(n);
            bytesRead += skip;
            return skip;
        }
    }

    /**
     * Receives a copy of every SAX event. Its IOExceptions are rethrown wrapped in SAXException so
     * they can pass through the parser.
     */
    public interface ContentListener {
        void onElementStart(String name, Attributes attrs) throws IOException;

        void onAttributes(Attributes attrs) throws IOException;

        void onCharacters(char[] ch, int start, int len) throws IOException;

        void onElementEnd(String name) throws IOException;

        int getCurrentPosition() throws IOException;

        void initialize() throws IOException;

        long getTotalLength();
    }

    // Skips an unhandled element subtree, then hands control back to the enclosing handler.
    protected class SkipHandler extends DefaultHandler {
        /**
         * Starts at 1 because the skipped element's own start event went to the main handler.
         */
        protected int depth = 1;

        public SkipHandler() {
        }

        @Override
        public void characters(
                final char[] ch,
                final int start,
                final int length) throws SAXException {
            if (contentListener != null) {
                try {
                    contentListener.onCharacters(ch, start, length);
                } catch (IOException ex) {
                    throw new SAXException(ex);
                }
            }
        }

        @Override
        public void endElement(
                final String namespace,
                final String localname,
                final String qname) throws SAXException {
            if (contentListener != null) {
                try {
                    contentListener.onElementEnd(qname);
                } catch (IOException ex) {
                    throw new SAXException(ex);
                }
            }
            --depth;
            // At 0 the skipped element itself has closed. Control goes back, the open state learns
            // that a child ended with no state, and the one scope entry pushed for that element is
            // popped. Nested skipped elements push no scopes.
            if (depth == 0) {
                _parser.setContentHandler(BaseOoxmlHandler.this);
                final ParseState peekState = peekState();
                if (peekState != null) {
                    peekState.childEnded(BaseOoxmlHandler.this, null);
                }
                popScope();
            }
        }

        @Override
        public void startElement(
                final String namespace,
                final String localname,
                final String qname,
                final Attributes attributes) throws SAXException {
            if (contentListener != null) {
                try {
                    contentListener.onElementStart(qname, attributes);
                } catch (IOException ex) {
                    throw new SAXException(ex);
                }
            }
            ++depth;
            if (progressListener != null) {
                progressListener.onElementStarted();
            }
        }
    }
}
