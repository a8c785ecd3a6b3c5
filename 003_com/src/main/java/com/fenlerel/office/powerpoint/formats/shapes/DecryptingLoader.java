/*
 * Loads a password-protected presentation. The decrypter's stream is copied to a temp file, which
 * is then opened as a zip and run through PackageParser into a SlideShowContext, and the resulting
 * slide show is kept. Progress from the parser arrives through onProgress and is rescaled for the
 * listener. Cancellation is checked between copied buffers and whenever the parser calls
 * checkCanceled. isEncrypted returns the parser's isSlideShow result.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.rendering.AbstractSlideLoader;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.c.d;
import org.xml.sax.SAXException;

public class DecryptingLoader extends AbstractSlideLoader
        implements ProgressListener2
{
    private d _slideShow;
    private OOXMLDecrypter decrypter;
    TempFileManager tempFactory;
    private AnimationContext fileInfo;
    private String sourceName;
    private boolean slideShowFlag;

    public DecryptingLoader(OOXMLDecrypter decrypter, TempFileManager tempFactory, AnimationContext fileInfo, DocumentLoadListener listener, String sourceName)
    {
        super(listener);
        this.decrypter = decrypter;
        this.tempFactory = tempFactory;
        this.fileInfo = fileInfo;
        this.sourceName = sourceName;
    }

    @Override
    public d getSlideShow()
    {
        return this._slideShow;
    }

    @Override
    public boolean isEncrypted() {
        return this.slideShowFlag;
    }

    @Override
    public void onProgress(long currentProgress, long totalProgress) {
        // Scales to 0..1000: 25 of 100 gives 250. PackageParser ends with onProgress(100, 100),
        // which gives 1000. A totalProgress of 0 throws ArithmeticException.
        this.listener.onProgress((int)(1000L * currentProgress / totalProgress));
    }

    @Override
    public void doLoad()
            throws IOException, ParserConfigurationException, SAXException
    {
        File tempFile = null;
        OutputStream os = null;

        InputStream inputStream = null;
        ZipFile zipFile = null;

        try {
            tempFile = this.tempFactory.createTempFile();
            os = new FileOutputStream(tempFile);
            inputStream = this.decrypter.getInputStream();

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                // If checkCancelled throws, the finally block closes both streams and deletes the
                // partly written temp file.
                checkCancelled();
                os.write(buffer, 0, length);
            }

            // Both streams are closed and nulled before the zip is opened, so the file is complete
            // on disk and finally does not close them a second time.
            inputStream.close();
            inputStream = null;
            os.close();
            os = null;

            // Any exception from here on still has tempFile set, so finally closes the zip and
            // deletes the file.
            zipFile = new ZipFile(tempFile.getAbsolutePath());

            // The context takes the same tempFactory and fileInfo this loader got, for the empty
            // show it builds.
            SlideShowContext context = new SlideShowContext(zipFile, this.tempFactory, this.fileInfo);
            PackageParser parser = new PackageParser();
            parser.parse(zipFile, context, this);
            this.slideShowFlag = parser.isSlideShow();
            this._slideShow = context.getSlideShow();
            this._slideShow.ky(this.sourceName);

            // The decrypted file is kept; it is deleted only when loading fails
            tempFile = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close(); } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close(); } catch (Exception e) {
                }
            }
            // tempFile is non-null here only when an exception came before the end of the try
            // block. The package is closed then; a loaded one stays open for its parts.
            if (tempFile != null && zipFile != null) {
                try {
                    zipFile.close(); } catch (Exception e) {
                }
            }
            if (tempFile != null)
                tempFile.delete();
        }
    }

    @Override
    public void checkCanceled()
    {
        checkCancelled();
    }
}
