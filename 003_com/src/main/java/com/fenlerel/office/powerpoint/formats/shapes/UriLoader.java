/*
 * Loads an unencrypted .pptx straight from the uri's path, with the same SlideShowContext and
 * PackageParser steps that DecryptingLoader uses after decryption but without a temp copy.
 * onProgress scales parser progress to 0..1000 for the listener, and checkCanceled forwards to
 * checkCancelled. isEncrypted returns the isSlideShow result from the last load, false before one.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import android.net.Uri;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.rendering.AbstractSlideLoader;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.c.d;
import org.xml.sax.SAXException;

public class UriLoader extends AbstractSlideLoader implements ProgressListener2 {
    d _slideShow;
    Uri uri;
    TempFileManager tempFactory;
    AnimationContext fileInfo;
    boolean slideShowFlag;

    public UriLoader(Uri uri, TempFileManager tempFactory, AnimationContext fileInfo, DocumentLoadListener l)
    {
        super(l);
        this.uri = uri;
        this.tempFactory = tempFactory;
        this.fileInfo = fileInfo;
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
        this.listener.onProgress((int)(1000L * currentProgress / totalProgress));
    }

    @Override
    public void doLoad()
            throws IOException, ParserConfigurationException, SAXException
    {
        // Only getPath is used, so the uri has to name a local file that ZipFile can open.
        ZipFile zipFile = new ZipFile(this.uri.getPath());

        try {
            SlideShowContext context = new SlideShowContext(zipFile, this.tempFactory, this.fileInfo);
            PackageParser parser = new PackageParser();
            parser.parse(zipFile, context, this);
            this.slideShowFlag = parser.isSlideShow();
            this._slideShow = context.getSlideShow();
        } catch (Throwable e) {
            // The slide show keeps the file open for its parts; a failed load releases it.
            try {
                zipFile.close(); } catch (IOException closeError) {
            }
            throw e;
        }
    }

    @Override
    public void checkCanceled()
    {
        checkCancelled();
    }
}
