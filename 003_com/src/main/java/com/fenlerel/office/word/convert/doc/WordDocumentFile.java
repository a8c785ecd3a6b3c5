/*
 * Opens a compound file, rejecting RTF input, and reads the FIB from WordDocument to choose the
 * table stream and to check the encryption settings. The WordDocument, Data and table streams are
 * each opened as a fresh PoiDocumentStream and given whatever key setPassword last stored.
 * setPassword derives that key from the first 52 bytes of the table stream. copyEntriesExcept
 * writes every root entry not named in the skip set to an OleFileWriter, recursing into
 * directories.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.crypto.Rc4PasswordEncryptor;
import com.fenlerel.office.crypto.Rc4Verifier;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.poi.poifs.POIFSException;

public class WordDocumentFile extends org.apache.poi.b
{
    private Rc4PasswordEncryptor.KeyBlock encryptionKey = null;
    private String tableStreamName;

    public WordDocumentFile(RandomAccessFile stream) throws IOException {
        this(openFileSystem(stream));
    }

    protected static org.apache.poi.poifs.filesystem.k openFileSystem(RandomAccessFile stream) throws IOException
    {
        // Six bytes are read but only the first five are compared. The file pointer is then
        // restored so the file system is opened from where the caller left it.
        byte[] front = new byte[6];
        long streamStart = stream.getFilePointer();
        stream.read(front);
        if (front[0] == '{' && front[1] == '\\' && front[2] == 'r' &&
            front[3] == 't' && front[4] == 'f')
        {
            throw new BadWordFormatException("The document is a RTF file");
        }
        stream.seek(streamStart);

        return new org.apache.poi.poifs.filesystem.k(stream);
    }

    public WordDocumentFile(org.apache.poi.poifs.filesystem.b top,
                              org.apache.poi.poifs.filesystem.k fs) throws IOException
    {
        super(top, fs);
        // encryptionKey is still null here, so the FIB is read without decryption; the stream is
        // closed even if parsing fails.
        PoiDocumentStream wordDocStream = getWordDocumentStream();
        FileInformationBlock fib;
        try {
            fib = new FileInformationBlock(wordDocStream);
        } finally {
            wordDocStream.close();
        }

        // The FIB flag decides which stream name getTableStream opens later.
        tableStreamName = "0Table";
        if (fib.isTable1Stream())
            tableStreamName = "1Table";
        if (fib.isEncrypted() && !fib.isObfuscated() &&
            fib.getKeyLength() != 52)
        {
            throw new FileCorruptedException();
        }
    }

    public WordDocumentFile(org.apache.poi.poifs.filesystem.k fs)
        throws IOException
    {
        this(fs.sY(), fs);
    }

    private PoiDocumentStream openDocumentStream(String name) throws POIFSException
    {
        return new PoiDocumentStream(eeI.ns(name));
    }

    public void copyEntriesExcept(OleFileWriter backingOut,
                                  HashSet<String> skippedEntries)
        throws IOException
    {
        org.apache.poi.poifs.filesystem.b root = eeH.sY();
        // Only root-level names are matched against skippedEntries; entries inside copied
        // directories are all copied.
        for (Iterator i = root.aGm(); i.hasNext(); )
        {
            org.apache.poi.poifs.filesystem.h entry = (org.apache.poi.poifs.filesystem.h)i.next();
            if (skippedEntries.contains(entry.getName()))
                continue;

            copyEntry(backingOut, root, entry);
        }
    }

    private void copyStream(OleFileWriter backingOut,
                            org.apache.poi.poifs.filesystem.b parent,
                            org.apache.poi.poifs.filesystem.h stream)
        throws IOException
    {
        try {
            String entryName = stream.getName();
            PoiDocumentStream source =
                new PoiDocumentStream(parent.ns(entryName));
            try {
                // Copies in 8192-byte chunks until the source reports its end; dest and source are
                // closed in finally blocks even when a write fails.
                byte[] data = new byte[8192];
                OleOutputStream dest = backingOut.createStream(entryName);
                try {
                    while (!source.isAtEnd()) {
                        int count = source.read(data);
                        dest.write(data, 0, count);
                    }
                } finally {
                    dest.close();
                }
            } finally {
                source.close();
            }
        } catch (POIFSException ex) {
            // A POIFSException is printed and this entry is skipped, so the remaining entries are
            // still copied.
            ex.printStackTrace();
            return;
        }
    }

    private void copyEntry(OleFileWriter backingOut,
                           org.apache.poi.poifs.filesystem.b parent,
                           org.apache.poi.poifs.filesystem.h current)
        throws IOException
    {
        // When current.bnm() is true, current is copied as a directory: an empty entry is created,
        // each child is copied recursively, and goBack is called after the last child. Otherwise
        // its bytes are copied as a stream.
        if (current.bnm()) {
            String name = current.getName();
            org.apache.poi.poifs.filesystem.b dir = (org.apache.poi.poifs.filesystem.b)current;
            org.apache.poi.hpsf.ClassID header = dir.bnl();
            assert header != null;
            backingOut.createEmptyEntry(name);
            backingOut.hasEntry(name);
            for (Iterator i = ((org.apache.poi.poifs.filesystem.a)current).aGm(); i.hasNext(); ) {
                copyEntry(backingOut, dir, (org.apache.poi.poifs.filesystem.h)i.next());
            }
            backingOut.goBack();
        } else {
            copyStream(backingOut, parent, current);
        }

    }

    public PoiDocumentStream getWordDocumentStream() throws POIFSException
    {
        PoiDocumentStream stream =
            openDocumentStream("WordDocument");
        // The second argument is how many leading bytes of sector 0 stay undecrypted: 68 here, 0
        // for Data and 52 for the table stream.
        stream.setCipher(encryptionKey, 68);
        return stream;
    }

    public PoiDocumentStream getDataStream() throws POIFSException
    {
        PoiDocumentStream stream =
            openDocumentStream("Data");
        stream.setCipher(encryptionKey, 0);
        return stream;

    }

    public PoiDocumentStream getTableStream() throws POIFSException
    {
        PoiDocumentStream stream =
            openDocumentStream(tableStreamName);
        stream.setCipher(encryptionKey,
                         52);
        return stream;
    }
    
    void setPassword(String pwd) throws POIFSException
    {
        // null clears the key, so streams opened afterwards are read without decryption.
        if (pwd == null) {
            encryptionKey = null;
        } else {
            // The table stream keeps its first 52 bytes undecrypted, so these bytes are read as
            // stored even when a key is already set. Fewer than 52 bytes is treated as a malformed
            // file.
            PoiDocumentStream source = getTableStream();
            byte[] buffer = new byte[52];
            int rd;
            try {
                rd = source.read(buffer);
            } finally {
                source.close();
            }
            if (rd != buffer.length)
            {
                throw new BadWordFormatException();
            }

            Rc4Verifier verifier = new Rc4Verifier(buffer);
            Rc4PasswordEncryptor encryptor =
                new Rc4PasswordEncryptor(pwd, verifier, true);
            // Only the key block is kept, and it takes effect in streams opened after this call;
            // streams opened earlier keep the cipher they were given.
            encryptionKey = encryptor.getKeyBlock();
        }
    }
}
