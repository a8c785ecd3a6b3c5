package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.util.Row;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Recognizer for the {@code keyEncryptor} elements.  Only the one with
 * {@code uri="http://schemas.microsoft.com/office/2006/keyEncryptor/password"}
 * is kept, as a {@link PasswordKeyEncryptor}.
 */
class KeyEncryptors
    implements Serializable
{
    private static final long serialVersionUID = 1086262988608665471L;

    /**
     * Advances the XML pull parser over at least one {@code keyEncryptor}
     * element and any that follow it.
     *
     * @throws FileCorruptedException
     *                      if the parser is not at the start tag of a
     *                      {@code keyEncryptor} element.
     */
    KeyEncryptors(XmlPullParser parser)
      throws IOException, XmlPullParserException {
        if (!parseNextEncryptor(parser)) {
            throw new FileCorruptedException();
        }
        while (parseNextEncryptor(parser)) {}
    }

    private void parseKeyEncryptor(XmlPullParser parser, String uri)
      throws IOException, XmlPullParserException {
        if ("http://schemas.microsoft.com/office/2006/keyEncryptor/password"
            .equals(uri)) {
            _passwordKeyEncryptor = new PasswordKeyEncryptor(parser);
        }
        else {
            // skip other key encryptors
            if (1 != Row.skipSubTree(parser)) {
                throw new FileCorruptedException();
            }
        }
    }

    /**
     * Advances the XML pull parser over a {@code keyEncryptor} element,
     * if available, and prepares the information that it hosts
     * for later retrieval.
     *
     * @return  false if the parser is not at the start tag of a
     *          {@code keyEncryptor} element.
     */
    private boolean parseNextEncryptor(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        try {
            parser.require(XmlPullParser.START_TAG,
                "http://schemas.microsoft.com/office/2006/encryption",
                "keyEncryptor");
        } catch (XmlPullParserException e) {
            return false;
        }

        String uri = parser.getAttributeValue(null, "uri");

        // consume the start tag
        parser.next();
        parseKeyEncryptor(parser, uri);

        parser.require(XmlPullParser.END_TAG,
            "http://schemas.microsoft.com/office/2006/encryption",
            "keyEncryptor");

        // consume the end tag
        parser.next();

        return true;
    }

    /**
     * @return  Password key encryptor, if one was found.
     *          Otherwise {@code null}.
     */
    PasswordKeyEncryptor getPasswordEncryptor() {
        return _passwordKeyEncryptor;
    }

    /** @see #getPasswordEncryptor() */
    private PasswordKeyEncryptor _passwordKeyEncryptor;
}
