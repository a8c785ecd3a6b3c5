package org.apache.commons.compress.archivers.zip;

import com.fenlerel.office.exceptions.PasswordInvalidException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A zip archive opened with a given name encoding, with its entries arranged as a folder tree.
 * Entries encrypted with WinZip AES are opened with a password (b); the others as they are.
 */
public class v
{
    static
    {
        // AES entries carry their key size and real method in this extra field
        ExtraFieldUtils.register(c.class);
    }

    private final File file;
    private final ZipFile zip;
    private final Map<String, p> entries = new HashMap<String, p>();
    private final List<p> entryList = new ArrayList<p>();
    private r root;

    /**
     * encoding names the charset of the entry names; null or empty means UTF-8.
     */
    public v(File file, String encoding) throws IOException
    {
        this.file = file;
        zip = new ZipFile(file, encoding == null || encoding.length() == 0 ? "UTF8" : encoding);
        for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements();)
        {
            p entry = new p(e.nextElement());
            entryList.add(entry);
            entries.put(trimSlash(entry.getName()), entry);
        }
    }

    private static String trimSlash(String name)
    {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * The archive file's path.
     */
    public String getName()
    {
        return file.getPath();
    }

    /**
     * The root of the folder tree.
     */
    public synchronized r aGs()
    {
        if (root == null)
            aGt();
        return root;
    }

    /**
     * Builds the folder tree anew from the entries. A folder that has no entry of its own still
     * appears when entries lie below it.
     */
    public synchronized void aGt()
    {
        r tree = new r("", "");
        for (p entry : entryList)
        {
            String[] parts = trimSlash(entry.getName()).split("/");
            r folder = tree;
            for (int i = 0; i < parts.length - 1; i++)
            {
                if (parts[i].length() > 0)
                    folder = folder.folder(parts[i]);
            }
            String last = parts[parts.length - 1];
            if (entry.isDirectory())
                folder.folder(last).time = entry.getTime();
            else
                folder.children.put(last, entry);
        }
        root = tree;
    }

    /**
     * The entry at a path inside the archive, or null.
     */
    public p lH(String path)
    {
        return path == null ? null : entries.get(trimSlash(path));
    }

    /**
     * Whether the entry's data is encrypted.
     */
    public boolean d(p entry)
    {
        return entry.getGeneralPurposeBit().usesEncryption();
    }

    /**
     * The entry's data. An encrypted entry needs its password; a wrong one throws
     * PasswordInvalidException.
     */
    public InputStream a(p entry, String password) throws IOException
    {
        if (!d(entry))
            return zip.getInputStream(entry.source);
        if (password == null)
            throw new PasswordInvalidException();
        ZipExtraField aes = entry.c(c.HEADER_ID);
        if (!(aes instanceof c))
            throw new IOException("unsupported encryption");
        InputStream plain = b.create(zip.getRawInputStream(entry.source), entry, password, null);
        int method = ((c) aes).getMethod();
        if (method == ZipArchiveEntry.DEFLATED)
            return new InflaterInputStream(plain, new Inflater(true))
            {
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        inf.end();
                    }
                }
            };
        if (method == ZipArchiveEntry.STORED)
            return plain;
        throw new IOException("unsupported compression method " + method);
    }

    public void close() throws IOException
    {
        zip.close();
    }
}
