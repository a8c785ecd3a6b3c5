/*
 * A process-wide singleton that serves thumbnails from a BitmapCache keyed by Uri. On a miss it
 * queues creation on a single background thread and records each pending Future under its Uri. A
 * finished bitmap is put in the cache and the completion callback runs on the worker thread.
 * cancel drops all pending work and queues the cache itself as a final task; its run releases the
 * scanner and shuts the executor down, unless new loads started in the meantime. Public mutators
 * synchronize on the instance, and the worker takes the same lock only after it has built its
 * bitmap.
 */
package com.fenlerel.office.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.image.BitmapCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThumbnailCache implements ThumbnailScannerProvider, Runnable {
        
        private static ThumbnailCache instance;
        
        /**
         * Static and created only when it is still null, so every instance shares one bitmap
         * cache.
         */
        private static BitmapCache<Uri> imageCache;
        private ExecutorService executor;
        private Map<Uri, Future<?> > pendingTasks;
        private ThumbnailScanner scanner;
        
        private Runnable completionCallback;
        
        private ThumbnailCache(Context context){
                if (imageCache == null){
                        imageCache = new BitmapCache<Uri>(context, new HashMap<Uri, BitmapCache.Entry<Uri>>(), new HashSet<Uri>());
                }
                scanner = new ThumbnailScanner(context);
        }
        
        public static ThumbnailCache getInstance(Context context){
                if (instance == null){
                        instance = new ThumbnailCache(context);
                }
                return instance;
        }
        
        @Override
        public ThumbnailScanner getScanner(){
                return this.scanner;    
        }
        
        public synchronized Bitmap loadThumbnail(final FileListEntry entry, boolean createIfMissing){
                // A null pendingTasks map is the stopped state left by cancel. The next load
                // creates a new map, but a new executor only if the shutdown task has already
                // cleared the old one; otherwise the old executor is reused.
                if (pendingTasks == null){
                        pendingTasks = new HashMap<Uri, Future<?> >();
                        if (executor == null){
                                executor = Executors.newSingleThreadExecutor();
                        }
                }
                final Uri uri = entry.getUri();
                Bitmap bitmap = imageCache.getBitmap(uri);
                // When creation is requested, a miss returns null immediately. The caller learns
                // of the result through the completion callback and fetches the bitmap with a
                // later call.
                if (createIfMissing && bitmap == null){
                        // At most one task is queued per Uri while a previous task for it is still
                        // pending.
                        if (pendingTasks.get(uri) == null){
                                pendingTasks.put(uri, executor.submit(new Runnable(){
                                        @Override
                                        public void run() {
                                                // Runs without holding the lock, so other calls can
                                                // proceed while the thumbnail is built. The cache
                                                // itself is passed as the scanner provider.
                                                Bitmap bitmap = entry.getThumbnail(ThumbnailCache.this);
                                                synchronized (ThumbnailCache.this) {
                                                        // If cancel ran meanwhile (the map is null) or
                                                        // cancelThumbnail removed this Uri, the bitmap is
                                                        // dropped.
                                                        if (pendingTasks != null)
                                                        {
                                                                if (pendingTasks.remove(uri) != null)
                                                                {
                                                                        if (bitmap != null)
                                                                        {
                                                                                imageCache.put(uri, bitmap, null, true);
                                                                                // completionCallback must be set before any
                                                                                // thumbnail finishes, or this throws
                                                                                // NullPointerException. It runs on the worker thread
                                                                                // while the cache lock is held.
                                                                                completionCallback.run();
                                                                        }
                                                                }
                                                        }
                                                }
                                        };
                                })
                                
                                );                              
                        }
                        bitmap = null;
                }
                return bitmap;
                
        }
        
        public synchronized void cancel(){
                if (pendingTasks == null) return;
                
                Set<Map.Entry<Uri, Future<?> > > uriMap = pendingTasks.entrySet();
                
                for (Map.Entry<Uri, Future<?> > entry : uriMap){
                        // Passing false lets a running task finish; its result is then discarded
                        // by the null-map check in the task.
                        entry.getValue().cancel(false);
                }
                pendingTasks = null;
                // On the single worker thread this runs after every task already queued, so
                // shutdown waits for running work to finish.
                executor.submit(this);
                imageCache.unpinAll();
        }
        
        public void setCompletionCallback(Runnable callback){
                this.completionCallback = callback;
        }
        
        public synchronized void cancelThumbnail(FileListEntry entry){
                if (pendingTasks == null) return;

                Uri uri = entry.getUri();
                // Removing the entry also makes an already running task discard its result.
                Future<?> future = pendingTasks.remove(uri);
                if (future != null){
                        future.cancel(false);
                }
                imageCache.unpin(uri);
        }

        @Override
        public synchronized void run() {
                // If a load restarted work after cancel, the map is non-null again and shutdown is
                // skipped so that the executor stays usable.
                if (pendingTasks != null) return;
                
                scanner.release();
                // Queued tasks still finish after shutdown. Clearing the field makes the next load
                // create a fresh executor.
                executor.shutdown();
                executor = null;
        }
        
}
