/*
 * Wraps java.util.zip.ZipFile so that unchecked exceptions raised while reading the archive reach
 * callers as FileCorruptedException. That exception must itself be unchecked, because entries()
 * and getEntry() declare no checked exceptions. Each overridden method calls the superclass inside
 * a try/catch, and checked IOExceptions pass through unchanged. Streams returned by getInputStream
 * are wrapped in SafeInputStream, so errors thrown later, while entry bytes are read, are
 * converted the same way as errors at lookup time.
 */
package com.fenlerel.util.zip;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SafeZipFile extends ZipFile {

    /**
     * Opening is not wrapped, so any RuntimeException raised while the superclass reads the
     * archive here reaches the caller unconverted.
     */
    public SafeZipFile(File file) throws IOException {
        super(file);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } catch (RuntimeException e) {
            // The original RuntimeException is kept as the cause, so the underlying failure stays
            // visible in stack traces.
            throw new FileCorruptedException(e);
        }
    }

    @Override
    public Enumeration<? extends ZipEntry> entries() {
        try {
            return super.entries();
        } catch (RuntimeException e) {
            throw new FileCorruptedException(e);
        }
    }

    @Override
    public ZipEntry getEntry(String path) {
        try {
            return super.getEntry(path);
        } catch (RuntimeException e) {
            throw new FileCorruptedException(e);
        }
    }

    @Override
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        try {
            // ZipFile's own unchecked errors at this point, such as IllegalStateException once the
            // archive has been closed, are converted before any wrapping happens.
            InputStream res = super.getInputStream(entry);
            res = new SafeInputStream(res);
            return res;
        } catch (RuntimeException e) {
            throw new FileCorruptedException(e);
        }
    }

    @Override
    public String getName() {
        try {
            return super.getName();
        } catch (RuntimeException e) {
            throw new FileCorruptedException(e);
        }
    }

    @Override
    public int size() {
        try {
            return super.size();
        } catch (RuntimeException e) {
            throw new FileCorruptedException(e);
        }
    }

    /**
     * Delegating stream that forwards each overridden call to source and converts its
     * RuntimeExceptions. Methods it does not override keep the InputStream defaults, which read
     * through the overridden read methods.
     */
    static class SafeInputStream extends InputStream {
        /**
         * Set once by the constructor and closed by close(); every call here goes straight to it.
         */
        InputStream source;
        public SafeInputStream(InputStream in) {
            source = in;
        }

        @Override
        public int available() throws IOException {
            try {
                return source.available();
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                source.close();
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public void mark(int l) {
            try {
                source.mark(l);
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public boolean markSupported() {
            try {
                return source.markSupported();
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public int read() throws IOException {
            try {
                // Returns -1 at the end of the entry data, exactly as source reports it.
                return source.read();
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            try {
                return source.read(buffer);
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            try {
                return source.read(buffer, byteOffset, byteCount);
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public synchronized void reset() throws IOException {
            try {
                // If source does not support mark, the resulting IOException is checked and passes
                // through unconverted.
                source.reset();
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

        @Override
        public long skip(long byteCount) throws IOException {
            try {
                return source.skip(byteCount);
            } catch (RuntimeException e) {
                throw new FileCorruptedException(e);
            }
        }

    }

}
