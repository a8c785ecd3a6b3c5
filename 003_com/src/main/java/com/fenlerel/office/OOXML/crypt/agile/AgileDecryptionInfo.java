/*
 * Reads an agile encryption header and turns a password into a key for decryption. The constructor
 * checks the leading platform value, parses the rest of the stream into an
 * XmlEncryptionDescriptor, and then has its key data check that it is supported. createDecrypter
 * must run before the package-private getters are useful: it stores the derived key in _key and
 * hands this object to AgileOOXMLDecrypter, which then reads the key and descriptor back.
 */
package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.util.LittleEndian;

public class AgileDecryptionInfo extends EncryptionInfo {

    private XmlEncryptionDescriptor _descriptor;
    private Key _key;

    public AgileDecryptionInfo(InputStream infoStream, b dir) throws IOException {
        super(dir);

        try {
            int vPlatform = LittleEndian.s(infoStream);

            // Only 0x40 is accepted; any other value fails as a corrupted file.
            switch (vPlatform) {
                case 0x40:
                    break;
                default:
                    throw new FileCorruptedException();
            }

            _descriptor = new XmlEncryptionDescriptor(infoStream);

        } catch (LittleEndian.BufferUnderrunException err) {
            // A stream that ends too early is reported as file corruption, not as a plain I/O
            // error.
            throw new FileCorruptedException(err);
        }
        _descriptor.getKeyData().checkSupported();
    }



    @Override
    public OOXMLDecrypter createDecrypter(String password, ProgressListener2 listener) throws IOException {
        _key = _descriptor.getSecretKey(password, listener);
        return new AgileOOXMLDecrypter(this);
    }

    @Override
    protected b getDirectory() {
        return super.getDirectory();
    }

    @Override
    public boolean isStandardEncryption() {
        return _descriptor.isSupported();
    }

    Key getKey() {
        return _key;
    }

    XmlEncryptionDescriptor getDescriptor() {
        return _descriptor;
    }
}
