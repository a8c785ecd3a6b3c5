package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;

import com.fenlerel.office.powerpoint.formats.Recognizer;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * P1: the viewer routes a file by its content: a .ppt compound file (the program's own writer
 * makes it) opens directly, one whose Current User record carries the encryption token goes to
 * the password prompt, a zip package is a .pptx, anything else is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationFormatTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File ppt(String name, int token) throws Exception {
        File file = folder.newFile(name);
        OleFileWriter writer = new OleFileWriter(file);
        OleOutputStream document = writer.createStream("PowerPoint Document");
        document.write(new byte[64]);
        document.close();
        // the Current User record: header, size 20, token, offset of the last edit, user name
        byte[] user = new byte[8 + 20];
        user[2] = (byte) 0xF6;
        user[3] = (byte) 0x0F;
        user[4] = 20;
        user[8] = 20;
        for (int i = 0; i < 4; i++) {
            user[12 + i] = (byte) (token >> (8 * i));
        }
        OleOutputStream current = writer.createStream("Current User");
        current.write(user);
        current.close();
        writer.close();
        return file;
    }

    @Test
    public void filesAreRoutedByTheirContent() throws Exception {
        assertEquals(Recognizer.Format.PPT, Recognizer.detect(ppt("plain.ppt", 0xE391C05F)));
        assertEquals(Recognizer.Format.PASSWORD_PROTECTED_PPT,
                Recognizer.detect(ppt("locked.ppt", 0xF3D1C4DF)));

        File pptx = folder.newFile("deck.pptx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pptx));
        zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
        zip.write("<Types/>".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        assertEquals(Recognizer.Format.PPTX, Recognizer.detect(pptx));

        File text = folder.newFile("notes.ppt");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a presentation".getBytes("UTF-8"));
        out.close();
        assertEquals(Recognizer.Format.UNKNOWN, Recognizer.detect(text));
    }
}
