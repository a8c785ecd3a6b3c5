/*
 * Loads an ODP file from the path of its Uri and reports progress. load opens the ZipFile, builds
 * an OdpSlideShowState and hands both to OdfEncryptionChecker, then keeps the slide show the state
 * produced. The loader itself is the ProgressListener2 passed into the import, so onProgress and
 * onTick feed PropertyBase's progress listener and tick. isPasswordPending has a value only after
 * load has created the checker.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import android.net.Uri;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.documentLoader.DocumentLoaderListener;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.drawing.PropertyBase;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.j;

public class OdpLoader extends PropertyBase implements ProgressListener2 {
    private Uri documentUri;
    private String _password;
    private PasswordRequestListener passwordCallback;
    private TempFileManager2 tempFiles;
    private SlideResourceProvider host;
    private j _slideShow;
    private OdfEncryptionChecker manifestChecker;
    
    private EntrySizeTracker progress;
    
    public interface PasswordRequestListener extends PasswordDialog.PasswordListener {
        void onPasswordRequested(Uri uri);
        
        void onPasswordVerified();
    }

    public OdpLoader(Uri uri, TempFileManager2 tempFiles, SlideResourceProvider host,
            DocumentLoaderListener documentLoader, PasswordRequestListener passwordCallback,
            String password) {
        super(documentLoader);
        this.documentUri = uri;
        this.tempFiles = tempFiles;
        this.host = host;
        this.passwordCallback = passwordCallback;
        this._password = password;
    }

    @Override
    public j getSlideShow() {
        return _slideShow;
    }

    public void load() {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(documentUri.getPath());
            progress = new EntrySizeTracker();
            OdpSlideShowState slideShowLoader = new OdpSlideShowState(zipFile, tempFiles, host);
            manifestChecker = new OdfEncryptionChecker();
            manifestChecker.loadDocument(zipFile, slideShowLoader, documentUri,
                    passwordCallback, _password, this, progress);
            // _slideShow is null when loading stopped for a password, which is why oe() is guarded
            // by the null check as well as by a given password.
            _slideShow = slideShowLoader.getSlideShow();
            if (_slideShow != null && _password != null) { 
                _slideShow.oe(_password);
            }
        } 
        catch (Throwable e) {
            // The zip is closed here on failure, since OdfEncryptionChecker closes it only when a
            // password is pending; on success it stays open because the state keeps it for
            // getPictureSource reads.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void onProgress(long bytesCompleted, long bytesTotal) {
        // The result is scaled to a 0–1000 range, not 0–100: for 250 measured bytes of a size of
        // 1000, 250 * 1000 / 1000 gives 250.
        long measuredWith = progress.getCompletedWith(bytesCompleted);
        int percent = (int)((measuredWith * 1000) / progress.getSize());
        progressListener.setProgress(percent);
    }

    @Override
    public void onTick() {
        tick();
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
    
    public boolean isPasswordPending() {
        return manifestChecker.isPasswordPending();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
