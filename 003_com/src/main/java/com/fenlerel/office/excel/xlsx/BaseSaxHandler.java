/*
 * Drives SAX parsing of one XML part, either a zip entry through parseStream or a file on disk
 * through parseFile, and holds the shared state that subclasses read from their callbacks.
 * startElement pushes each element name onto tagStack and asks checkStartTag to accept it.
 * endElement checks the name against the top of the stack, asks validateEndTag and pops. Character
 * data is collected into text only while readingText is set, after _xHHHH_ escapes are decoded. A
 * rejected tag, a mismatched end tag or a parser exception makes the parse return false.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.fenlerel.office.excel.chart3.XmlWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

public class BaseSaxHandler implements ZipStreamReader.ProgressListener2, ContentHandler{
	/**
	 * Stack of open element names, with the most recent element last; pushTag fills it through
	 * tagPool, and endElement pops only when the closing name matches the top.
	 */
	protected ArrayList<TagName> tagStack;
	/**
	 * Character data gathered since the last clearText; null, not an empty string, when nothing
	 * has been read.
	 */
	protected String text;
	protected boolean readingText;
	protected boolean documentEnded;
	/**
	 * Callbacks set this to an error value and never back to ErrNone; parseStream and parseFile
	 * reset it and succeed only if it is still ErrNone at the end.
	 */
	public EParseErr parseError;
	protected SAXParser saxParser;
	protected XMLReader xmlReader;
	protected ZipStreamReader stream;
	protected StringHashTable tagPool;
	/**
	 * Workbook reader to which getProgress and setProgress are forwarded; null until setListener
	 * is called.
	 */
	protected WeakReference<XlsxWorkbookReader> listener;
	/**
	 * baseProgress and progress bound the share of overall progress that this part covers,
	 * reported through getStart and getEnd; updateProgress caps progress at 10000.
	 */
	protected int baseProgress;
	protected int progress;

	public BaseSaxHandler() {
		tagStack = new  ArrayList<TagName>();
		text = null;
		readingText = false;
		documentEnded = false;
		parseError = EParseErr.ErrNone;
		saxParser = null;
		xmlReader = null;
		stream = null;
		tagPool = null;
		listener = null;
		baseProgress = 0;
		progress = 0;
	}

	/* Decodes escape sequences of the form _xHHHH_ into the characters they encode. */
	private static String decodeEscapedText(final String text) {
		// Builds the result lazily, so text without escapes is returned unchanged. Example,
		// assuming isEscapeSequence accepts it: in "a_x0041_b" the escape starts at index 1; "a"
		// is copied, hex 0041 becomes 'A', nPos moves to 7 and the next literal starts at 8, and
		// the tail "b" is appended, giving "aAb".
		int textLength = text.length();
		// A match needs seven characters counted from the underscore, so the scan stops six
		// characters before the end.
		int textLengthMax = textLength-6;
		StringBuilder decodedBuff = null;
		int nLiteralStartIndex = 0;
		String resText = text;

		for (int nPos=0; nPos<textLengthMax; nPos++) {
			if ('_'==text.charAt(nPos) && XmlWriter.isEscapeSequence(text, nPos)) {
				if (null==decodedBuff) {
					decodedBuff = new StringBuilder();
				}
				if (nLiteralStartIndex<nPos) {
					decodedBuff.append(text, nLiteralStartIndex, nPos);
				}

				// The four characters after "_x" are read as one hexadecimal UTF-16 code unit; the
				// surrounding underscores are dropped.
				char decodedChar = (char)Integer.parseInt(text.substring(nPos+2, nPos+6), 16);
				decodedBuff.append(decodedChar);

				// Moves to the closing underscore, and the loop's own increment steps past it; the
				// next literal run starts just after it.
				nPos += 6;
				nLiteralStartIndex = nPos+1;
			}
		}

		if (null!=decodedBuff) {
			if (nLiteralStartIndex<textLength) {
				decodedBuff.append(text, nLiteralStartIndex, textLength);
			}
			resText = decodedBuff.toString();
		}

		return resText;
	}

	/* @see com.fenlerel.office.excel.xlsx.ZipStreamReader.ProgressListener2#getProgress() */
	@Override
	public int getProgress() {
		return ((null==listener) ? 0 : listener.get().getProgress());
	}

	/* @see com.fenlerel.office.excel.xlsx.ZipStreamReader.ProgressListener2#getStart() */
	@Override
	public int getStart() {
		return baseProgress;
	}

	/* @see com.fenlerel.office.excel.xlsx.ZipStreamReader.ProgressListener2#getEnd() */
	@Override
	public int getEnd() {
		return progress;
	}

	/**
	 * Runs after the parser is configured and before this handler is attached and parsing starts;
	 * empty here.
	 */
	protected void onBeforeParse() {
	}

	/**
	 * Returning false makes parseStream do nothing and report failure; subclasses override it to
	 * open the zip entry that parseStream then reads.
	 */
	protected boolean canParse() {
		return false;
	}

	/**
	 * Returns false instead of throwing when the stack is already empty.
	 */
	protected boolean popTag() {
		boolean bRes = false;
		int stackSize = tagStack.size();
		int lastIndex = stackSize-1;
		if (lastIndex>=0) {
			tagStack.remove(lastIndex);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Returns null on an empty stack, which endElement treats as malformed XML.
	 */
	protected TagName peekTag() {
		TagName tagTop = null;
		int stackSize = tagStack.size();
		int lastIndex = stackSize-1;
		if (lastIndex>=0) {
			tagTop = tagStack.get(lastIndex);
		}
		return tagTop;
	}

	protected void clearText() {
		text = null;
	}

	/**
	 * Called only for an end tag that matches the top of the stack, before the tag is popped;
	 * returning false records EBadTag.
	 */
	protected boolean validateEndTag(String namespace, String tagName) {
		return true;
	}

	/**
	 * Moves this handler's progress share to start at the reader's current progress and keeps its
	 * width. Example: with baseProgress 0 and progress 500, and the reader at 3000, the share
	 * becomes 3000 to 3500.
	 */
	public void setListener(XlsxWorkbookReader l) {
		listener = new WeakReference<XlsxWorkbookReader>(l);
		if (null!=listener) {
			int progressRange = progress - baseProgress;
			baseProgress = listener.get().getProgress();
			this.updateProgress(progressRange);
		}
	}

	/**
	 * Resets the per-parse flags, lets canParse open the entry, then parses it with this object as
	 * both content handler and progress listener of the stream. The stream's listener is cleared
	 * and the entry is closed on both the success path and the exception path.
	 */
	public boolean parseStream(ZipStreamReader stream) {
		boolean bRes = false;
		text = null;
		readingText = false;
		documentEnded = false;
		parseError = EParseErr.ErrNone;

		this.stream = stream;
		if (canParse()) {
			tagPool = new StringHashTable();
			tagPool.init();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers match elements and attributes by local name and namespace.
			factory.setNamespaceAware(true);
			try {
				saxParser = factory.newSAXParser();
				xmlReader = saxParser.getXMLReader();
			} catch (Exception e) {
				return bRes;
			}
			// If the parser rejects these features, parsing still goes ahead without them.
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}

			onBeforeParse();
			xmlReader.setContentHandler(this);

			// The stream reports reading progress back to this handler while the parser consumes
			// it.
			this.stream.setProgressListener(this);
			InputSource is = new InputSource(this.stream);
			try {
				xmlReader.parse(is);
			} catch (Exception e) {
				this.stream.closeEntry();
				this.stream.setProgressListener(null);
				return bRes;
			}
			this.stream.setProgressListener(null);
			this.stream.closeEntry();

			// A parse that completes still fails if a callback recorded an error.
			bRes = (EParseErr.ErrNone==parseError);
		}

		return bRes;
	}

	/**
	 * Called after the tag is pushed, so peekTag already returns it; returning false records
	 * EBadTag, but parsing continues.
	 */
	protected boolean checkStartTag(String namespace, String tagName, Attributes attrs) {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside the elements for which a subclass sets readingText is dropped.
		if (readingText) {
			appendText(ch, start, length);
		}
	}

	/**
	 * SAX may deliver one text node in several pieces, so each piece is decoded and then appended.
	 */
	protected void appendText(char[] ch, int start, int length) {
		String newText = decodeEscapedText(new String(ch, start, length));
		if (null==text) {
			text = newText;
		} else {
			text = text.concat(newText);
		}
	}

	/**
	 * Accepts "true" and "false" in any letter case, and otherwise any number, where a value
	 * outside plus or minus 1e-6 counts as true; null or unparsable text keeps defaultVal.
	 * Example: "1" and "-2.5" give true, "0.0000001" gives false, and "yes" gives the default.
	 */
	protected boolean parseBoolean(String boolVal, boolean defaultVal) {
		boolean resVal = defaultVal;
		if (null!=boolVal) {
			try {
				final double doubleZeroEps = 1e-6;
				final String trueStr = "true";
				final String falseStr = "false";

				String str = boolVal.toLowerCase();
				if (str.equals(trueStr)) {
					resVal = true;
				} else if (str.equals(falseStr)) {
					resVal = false;
				} else {
					double attrVal = Double.parseDouble(str);
					boolean notZeroVal = (attrVal<-doubleZeroEps) || (doubleZeroEps<attrVal);
					resVal = notZeroVal;
				}
			} catch (Throwable e) {
				//  Ignore exception
			}
		}

		return resVal;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public void endDocument() {
		documentEnded = true;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String name) {
		String tagName;
		// Uses the local name when the parser supplies one, and otherwise the qualified name.
		if (null!=localName) {
			tagName = localName;
		} else {
			tagName = name;
		}
		// An end tag with no open element, or with a name other than the top one, leaves the stack
		// untouched and records EBadXml.
		TagName endTag = peekTag();
		if (null==endTag || !endTag.matches(tagName)) {
			parseError = EParseErr.EBadXml;
		} else {
			if (!validateEndTag(namespaceURI, tagName)) {
				parseError = EParseErr.EBadTag;
			}
			popTag();
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(String namespaceURI) {
	}

	/**
	 * Same setup as parseStream, but reads a file from disk and does not call canParse or report
	 * progress; a null name returns false without resetting documentEnded or parseError.
	 */
	public boolean parseFile(String fileName) {
		boolean bRes = false;
		text = null;
		readingText = false;
		if (null!=fileName) {
			documentEnded = false;
			parseError = EParseErr.ErrNone;
			tagPool = new StringHashTable();
			tagPool.init();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers match elements and attributes by local name and namespace.
			factory.setNamespaceAware(true);
			try {
				saxParser = factory.newSAXParser();
				xmlReader = saxParser.getXMLReader();
			} catch (Exception e) {
				return bRes;
			}
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}

			onBeforeParse();
			xmlReader.setContentHandler(this);

			File f = new File(fileName);
			boolean parseSuccess = false;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				InputSource is = new InputSource(fis);
				xmlReader.parse(is);
				parseSuccess = true;
			} catch (Exception e) {
				parseSuccess = false;
			}

			// The file stream is closed after both outcomes, and a failure to close is ignored.
			try {
				fis.close();
			} catch (Throwable th) {
				// ignore exception
			}
			if (parseSuccess) {
				bRes = (EParseErr.ErrNone==parseError);
			}
		}

		return bRes;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data) {
	}

	/**
	 * Names are stored through tagPool.intern; a null name is not pushed.
	 */
	protected void pushTag(String tagName) {
		if (null!=tagName) {
			TagName tag = tagPool.intern(tagName);
			tagStack.add(tag);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public void skippedEntity(String name) {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) {
		String tagName;
		if (null!=localName) {
			tagName = localName;
		} else {
			tagName = name;
		}
		// The tag is pushed before checkStartTag runs so that subclasses see it through peekTag; a
		// rejected tag stays on the stack and is popped by its end tag.
		pushTag(tagName);
		if (!checkStartTag(namespaceURI, tagName, atts)) {
			parseError = EParseErr.EBadTag;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void setProgress(int progress) {
		// Has no effect until setListener has been called.
		if (null!=listener) {
			listener.get().setProgress(progress);
		}
	}

	/**
	 * Sets progress to baseProgress plus the range, capped at 10000. Example: base 9500 and range
	 * 800 give 10000.
	 */
	public void updateProgress(int progressRange) {
		if (progressRange<=0) {
			progress = baseProgress;
		}
		progress = baseProgress + progressRange;
		if (progress>10000) {
			progress = 10000;
		}
	}
}
