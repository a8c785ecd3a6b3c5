package com.fenlerel.office.word.convert.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.office.crypto.Rc4PasswordEncryptor;
import com.fenlerel.office.crypto.Rc4Verifier;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;
import com.fenlerel.olewriter.OleFileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * W9: a .doc saved with a password (RC4 encryption header in the table stream, streams encrypted
 * as the .doc exporter writes them) opens with its password, and a wrong password is refused
 * before any text is read.
 */
public class DocPasswordTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int TEXT_OFFSET = 0x800;
    private static final String TEXT = "Secret text";

    /** A Word file whose WordDocument and 1Table streams are encrypted with the password. */
    private File makeEncryptedDoc(String password) throws Exception
    {
        File file = tmp.newFile("protected.doc");
        OleFileWriter writer = new OleFileWriter(file);
        Rc4Verifier verifier = new Rc4Verifier();
        Rc4PasswordEncryptor.KeyBlock key = new Rc4PasswordEncryptor(password, verifier).getKeyBlock();

        OLEOutputStream2 table = new EncryptingOleOutputStream(writer.createStream("1Table"), key, 52);
        byte[] header = new byte[52];
        verifier.writeTo(header, 0);
        table.write(header);
        table.write(new byte[8192]);

        OLEOutputStream2 word = new EncryptingOleOutputStream(writer.createStream("WordDocument"), key, 68);
        FileInformationBlock fib = new FileInformationBlock(FIBAbstractType.WordVersion.word2003);
        fib.setDefaults();
        fib.setEncrypted(true);
        fib.setEncryptionHeaderSize(52);
        fib.write(word);
        word.write(new byte[TEXT_OFFSET - (int) word.position()]);
        word.write(TEXT.getBytes("UTF-16LE"));
        word.write(new byte[8192]);
        writer.close();
        return file;
    }

    private static String readText(WordDocumentFile doc) throws Exception
    {
        PoiDocumentStream stream = doc.getWordDocumentStream();
        stream.seek(IOLEDataStream.SeekType.begin, TEXT_OFFSET);
        return new String(stream.readByteArray(TEXT.length() * 2), "UTF-16LE");
    }

    @Test
    public void encryptedDocOpensWithItsPasswordOnly() throws Exception
    {
        File file = makeEncryptedDoc("s3cret");
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try
        {
            WordDocumentFile doc = new WordDocumentFile(raf);
            FileInformationBlock fib = new FileInformationBlock(doc.getWordDocumentStream());
            assertTrue(fib.isEncrypted());
            assertFalse(fib.usesUnsupportedEncryption());
            // Without the key the text on disk is not the plain text.
            assertFalse(TEXT.equals(readText(doc)));

            try
            {
                doc.setPassword("wrong");
                fail("a wrong password opened the document");
            }
            catch (PasswordInvalidException expected)
            {
            }

            doc.setPassword("s3cret");
            assertEquals(TEXT, readText(doc));
        }
        finally
        {
            raf.close();
        }
    }
}
