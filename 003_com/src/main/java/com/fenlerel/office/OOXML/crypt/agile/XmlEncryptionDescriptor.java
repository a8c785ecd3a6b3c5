package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Key;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * (De)serializable collection of settings of an encrypted OOXML
 * package.
 */
class XmlEncryptionDescriptor
    implements Serializable
{
    private static final long serialVersionUID = -1994936819421213805L;

    /**
     * @exception IOException           unexpected reading failure
     * @exception FileCorruptedException
     *                      unexpected format
     * @exception UnsupportedCryptographyException
     *                      if no XML pull parser can be created
     */
    XmlEncryptionDescriptor(InputStream source) throws IOException {
        XmlPullParser pull;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            pull = factory.newPullParser();
        }
        catch (XmlPullParserException e) {
          throw new UnsupportedCryptographyException(e);
        }
        try {
            pull.setInput(source, null);
            pull.require(XmlPullParser.START_DOCUMENT, null, null);
            pull.next();
            parseEncryption(pull);
            pull.require(XmlPullParser.END_DOCUMENT, null, null);
        }
        catch (XmlPullParserException e) {
            throw new FileCorruptedException(e);
        }
    }

    private void parseEncryption(XmlPullParser parser)
      throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,
          "http://schemas.microsoft.com/office/2006/encryption", "encryption");
        // consume the start tag
        parser.next();
        parseKeyData(parser);
        parseDataIntegrity(parser);
        parseKeyEncryptors(parser);
        parser.require(XmlPullParser.END_TAG,
          "http://schemas.microsoft.com/office/2006/encryption", "encryption");
        parser.next();
    }

    private void parseKeyData(XmlPullParser parser)
      throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG,
          "http://schemas.microsoft.com/office/2006/encryption", "keyData");

        if (parser.getAttributeCount() != 8) {
          throw new FileCorruptedException();
        }

        _keyData = new KeyData(parser);
        parser.next();
        parser.require(XmlPullParser.END_TAG,
          "http://schemas.microsoft.com/office/2006/encryption", "keyData");
        parser.next();
      }

    /**
     * Skips the optional {@code dataIntegrity} element.
     */
    private void parseDataIntegrity(XmlPullParser parser)
      throws IOException, XmlPullParserException {

        try {
          parser.require(XmlPullParser.START_TAG,
            "http://schemas.microsoft.com/office/2006/encryption",
            "dataIntegrity");
        } catch (XmlPullParserException e) {
          // element is absent
          return;
        }

        // consume start tag:
        parser.next();

        // consume end tag:
        parser.require(XmlPullParser.END_TAG,
          "http://schemas.microsoft.com/office/2006/encryption",
          "dataIntegrity");
        parser.next();
      }

    /**
     * @exception IOException           unexpected reading failure
     *
     * @see KeyEncryptors
     */
    private void parseKeyEncryptors(XmlPullParser parser)
      throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG,
          "http://schemas.microsoft.com/office/2006/encryption",
          "keyEncryptors");

        // consume the start tag
        parser.next();

        _keyEncryptors = new KeyEncryptors(parser);

        parser.require(XmlPullParser.END_TAG,
          "http://schemas.microsoft.com/office/2006/encryption",
          "keyEncryptors");

        // advance beyond end tag
        parser.next();
      }

    /**
     * @param logger        receives the progress of the key derivation.
     *
     * @return  Decryption key derived from the password by the
     *          password key encryptor.
     * @throws PasswordInvalidException if the password is wrong
     */
    Key getSecretKey(String password, ProgressListener2 logger) {
      PasswordKeyEncryptor passwordEncryptor =
            _keyEncryptors.getPasswordEncryptor();
      assert passwordEncryptor != null;
      return passwordEncryptor.decryptKey(
        password, logger, _keyData);
    }

    /**
     * @see KeyData#newDigest
     *
     * @return cipher settings in serializable form
     */
    KeyData getKeyData() {
        return _keyData;
    }

    /** @see #getKeyData() */
    private KeyData _keyData;

    /** @see KeyEncryptors */
    private KeyEncryptors _keyEncryptors;

    /**
     * Tests if there is a password key encryptor and its cipher and
     * digest algorithms can be instantiated.
     */
    boolean isSupported() {
        PasswordKeyEncryptor passwordEncryptor =
            _keyEncryptors.getPasswordEncryptor();
        if (passwordEncryptor != null) {
            try {
                passwordEncryptor.getKeyData().checkSupported();
            }
            catch (UnsupportedCryptographyException e) {
                return false;
            }
            return true;
        }
        return false;
    }
}
