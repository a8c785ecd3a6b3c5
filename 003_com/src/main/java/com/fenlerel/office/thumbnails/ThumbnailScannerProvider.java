/*
 * Gives thumbnail producers access to a shared ThumbnailScanner, as ThumbnailCache does.
 */
package com.fenlerel.office.thumbnails;

public interface ThumbnailScannerProvider {
        public ThumbnailScanner getScanner();
}
