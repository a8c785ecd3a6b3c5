package org.apache.poi.hslf;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.util.LittleEndian;

/**
 * Checks on the compound file of a slide show before it is opened.
 */
public class EncryptedSlideShow {
    private static final int HEADER_TOKEN_ENCRYPTED = 0xF3D1C4DF;

    /**
     * True when the Current User stream marks the document as encrypted. A directory without that
     * stream is no slide show: the lookup throws.
     */
    public static boolean checkIfEncrypted(b dir) throws IOException {
        d stream = dir.ns("Current User");
        try {
            byte[] header = new byte[16];
            int read = 0;
            while (read < header.length) {
                int n = stream.read(header, read, header.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            return read == header.length && LittleEndian.Q(header, 12) == HEADER_TOKEN_ENCRYPTED;
        } finally {
            stream.close();
        }
    }
}
