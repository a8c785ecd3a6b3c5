/*
 * Exposes one zip entry as a stream that is opened and decrypted only on first use. Every read,
 * skip or available call goes through ensureDecrypted, which opens the entry and hands it to the
 * ManifestDecryptor under the entry name. reset discards the decrypted stream so the next access
 * starts again from the entry's beginning. close only closes the decrypted stream; the ZipFile
 * belongs to the caller and stays open.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import com.fenlerel.office.odf.crypto.ManifestDecryptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DecryptingInputStream extends InputStream {
    private ZipFile zipFile;
    private ZipEntry zipEntry;
    private String entryName;
    private ManifestDecryptor decryptor;
    private InputStream decryptedStream;

    int savedPosition = -1; 
    
    public DecryptingInputStream(ZipFile zipFile, ZipEntry zipEntry, String entryName, ManifestDecryptor decryptor) {
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        this.entryName = entryName;
        this.decryptor = decryptor;
    }
    
    // Opens the entry and wraps it in a decrypting stream on first use
    public final void ensureDecrypted() {
        try {
            if (decryptedStream == null) {
                InputStream rawStream = zipFile.getInputStream(zipEntry);
                decryptedStream = decryptor.wrapDecryptingStream(entryName, rawStream);
            }
        }
        catch (Throwable ex) {
            // Any failure, including an IOException from opening the entry, is rethrown unchanged
            // rather than wrapped, although the method declares no checked exception;
            // decryptedStream stays null, so the next call tries again.
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public int read() throws IOException {
        ensureDecrypted();
        return decryptedStream.read();
    }

    @Override
    public int available() throws IOException {
        ensureDecrypted();
        return decryptedStream.available();
    }

    @Override
    public void close() throws IOException {
        if (decryptedStream != null) {
            decryptedStream.close();
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureDecrypted();
        return decryptedStream.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException {
        ensureDecrypted();
        return decryptedStream.read(b);
    }

    @Override
    public synchronized void reset() {
        // Closes and drops the current stream, so the next read reopens the entry and decrypts from its
        // beginning, regardless of any mark.
        if (decryptedStream != null) {
            try {
                decryptedStream.close();
            }
            catch (IOException ex) {
                throw rethrowUnchecked(ex);
            }
            finally {
                decryptedStream = null;
            }
        }
    }

    @Override
    public long skip(long count) throws IOException {
        ensureDecrypted();
        return decryptedStream.skip(count);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrowUnchecked(ex) so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
