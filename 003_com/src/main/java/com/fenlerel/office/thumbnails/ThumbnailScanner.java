/*
 * Gets a thumbnail for a file by having the media scanner index it, then reading the MINI_KIND
 * thumbnail for the content Uri the scan produced. Calls become synchronous by waiting on this
 * object's monitor, which the connection callbacks notify. Each wait is capped at 5 seconds, and
 * interruption, a timeout or any failure makes getThumbnail return null.
 */
package com.fenlerel.office.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class ThumbnailScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
        private Context context;
        private MediaScannerConnection connection;
        private Uri scannedUri;
        private String _path;
        
        ThumbnailScanner(Context context){
                this.context = context;
        }
        
        /**
         * Must be called while holding this object's monitor, because wait requires it. It returns
         * at once if already connected; otherwise it connects and waits for
         * onMediaScannerConnected or the timeout.
         */
        private boolean ensureConnected(){
                if (connection == null){
                        connection = new MediaScannerConnection(context, this);                  
                }
                else{
                        if (connection.isConnected()) return true;
                }
                connection.connect();
                
                try{
                        wait(5000L);
                }
                catch (InterruptedException ex){
                        return false;
                }
                
                // A timeout is detected only by checking the connection state after the wait.
                return (connection != null && connection.isConnected());
        }
        
        public Bitmap getThumbnail(String path, String mimeType){
                synchronized (this){
                        if (!ensureConnected()) return null;
                        
                        // _path marks the scan in progress. onScanCompleted clears it only for the
                        // matching path, so a non-null value after the wait means a timeout or a
                        // spurious wake-up.
                        _path = path;
                        connection.scanFile(path, mimeType);

                        try{
                                wait(5000L);
                        }
                        catch (InterruptedException ex){
                                return null;
                        }
                        
                        if (_path != null) return null;
                }
                // Runs outside the lock. The last Uri segment is taken as the image id, so
                // ".../images/media/123" gives 123. A non-numeric segment or a null Uri ends in
                // the catch and returns null.
                try{
                        int imageID = Integer.parseInt(this.scannedUri.getLastPathSegment());
                        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                catch (Throwable ex){
                        return null;
                }
        }

        @Override
        public synchronized void onMediaScannerConnected() {
                this.notifyAll();
        }

        @Override
        public synchronized void onScanCompleted(String path, Uri uri) {
                // Completions for other paths are ignored and leave the waiter sleeping.
                if (path.equals(_path)){
                        _path = null;
                        this.scannedUri = uri;
                        this.notifyAll();
                }
        }
        
        /**
         * Dropping the connection makes the next getThumbnail create a new one and reconnect.
         */
        public synchronized void release(){
                if (connection != null){
                        if (connection.isConnected()) connection.disconnect();
                        connection = null;
                }
        }
}
