/*
 * Drives loading of an ODF presentation package. It first reads META-INF/manifest.xml to learn
 * whether the package is encrypted and checks the password. Only when no password is still needed
 * does it create the empty slide show and import styles.xml and then content.xml, marking progress
 * after each. If a password is still needed, it closes the ZipFile and returns without creating a
 * slide show, and isPasswordPending then reports true. Every failure is rethrown unchanged.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import android.net.Uri;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.odf.crypto.ManifestReader;
import com.fenlerel.office.odf.crypto.OdfManifestFileRegistry;
import com.fenlerel.office.odf.styles.StylesImporter;

import java.util.zip.ZipFile;

public class OdfEncryptionChecker {
    private ZipFile zipFile;
    private OdpSlideShowState slideShowLoader;

    private boolean passwordPending;
    
    public void loadDocument(ZipFile zipFile, OdpSlideShowState slideShowLoader,
            Uri documentUri, OdpLoader.PasswordRequestListener passwordCallback,
            String password, ProgressListener2 progressListener, EntrySizeTracker progress) {
        try {
            this.zipFile = zipFile;
            this.slideShowLoader = slideShowLoader;
            
            passwordPending = checkEncryption(documentUri, passwordCallback, password);
            if (passwordPending) {
                this.zipFile.close();
                return;
            }
            
            this.slideShowLoader.createEmptySlideShow();
            progress.measureEntries(slideShowLoader, this.zipFile, "styles.xml", "content.xml");
              
            new StylesImporter(this.zipFile, this.slideShowLoader).load("styles.xml", progressListener);
            progress.markDone("styles.xml");
         
            this.slideShowLoader.getSlideShow().bwE();

            new OdfPresentationImporter(this.zipFile, this.slideShowLoader).load("content.xml", progressListener);
            progress.markDone("content.xml");
        }
        catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    protected boolean checkEncryption(Uri documentUri,
            OdpLoader.PasswordRequestListener passwordCallback,
            String password) {
        OdfManifestFileRegistry manifest = new OdfManifestFileRegistry();
        ManifestReader handler = new ManifestReader(zipFile, manifest);
        // The registry is handed to the state before the manifest is read, so the same object that
        // load fills in is the one the state later uses to decrypt entries and read pictures.
        this.slideShowLoader.setManifestDecryptor(manifest);
        handler.load("META-INF/manifest.xml", null);
        
        if (manifest.isEncrypted()) {
            OdfPresentationImporter importer = new OdfPresentationImporter(
                    zipFile, this.slideShowLoader);
            // With no password, the listener is asked for one and true is returned, which makes
            // loadDocument close the zip and stop.
            if (password == null) {
                passwordCallback.onPasswordRequested(documentUri);
                return true;
            }

            // The password is checked against the content.xml stream; a wrong one throws
            // PasswordInvalidException, which loadDocument rethrows. An unencrypted package
            // returns false, and any given password is not checked here.
            if (manifest.checkPassword(password, "content.xml", importer.openContentStream())) {
                passwordCallback.onPasswordVerified();
            }
            else {
                throw new PasswordInvalidException();
            }
        }
        
        return false;
    }
    
    public boolean isPasswordPending() {
        return passwordPending;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
