/*
 * Downloads one SkyDrive document into a temporary file on the background thread while the
 * progress dialog counts bytes, then reports the file, an error or a cancellation to the download
 * listener. doInBackground records any failure in the error field, and onPostExecute reads it on
 * completion to choose between the listener's error and success calls. A cancelled run deletes its
 * partial file and goes through onCancelled instead.
 */
package com.fenlerel.skydrive;

import android.app.Activity;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.gdrive.DownloadTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.conn.EofSensorInputStream;

public class SkyDriveDownloadTask extends ProgressDialogTask<SkyDriveEntry, File>
{
    private final Activity activity;
    private final DownloadTask.DownloadListener listener;
    
    private final SkyDriveAccount account;
    private final String documentId;
    /**
     * Used both to name the temporary directory and as the name of the downloaded file inside it.
     */
    private String fileName;
    
    /**
     * Written by doInBackground and read afterwards by onPostExecute; stays null on success.
     */
    private Throwable error = null;
    
    public SkyDriveDownloadTask(String documentId, String fileName, SkyDriveAccount account, Activity activity, DownloadTask.DownloadListener listener)
    {
        super(activity, AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        
        this.activity = activity;      
        this.listener = listener;
        this.documentId = documentId;
        this.fileName = fileName;
        this.account = account;
    }

    @Override
    protected void onPreExecute()
    {
        setProgressMessage(activity.getString(AppResources.StringIds.downloading_online_document, fileName));
    }
    
    @Override
    protected void onPostExecute(File result)
    {
        super.onPostExecute(result);
        
        if (error != null)
            listener.onError(error);            
        else
            listener.onDownloaded(result);
    }

    @Override
    protected File doInBackground(SkyDriveEntry ... params)
    {
        File tmpFile = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try 
        {
            // The entry in params only sizes the progress bar; the bytes themselves are fetched by
            // documentId below.
            setProgressMax(params[0].getFileSize());
            
            File outDir = 
                FileUtils.createTempDirectory(activity, "remotetmp_", fileName, false);                    
            tmpFile = new File(outDir, fileName);

            is = account.download(new com.fenlerel.office.SimpleActivityHost(activity), documentId).getStream();
            
            fos = new FileOutputStream(tmpFile);
            
            byte[] buf = new byte[1024];
            
            long size = 0; 
            int res;
            
            // Cancellation is checked after every read, so a cancelled download stops within one
            // buffer and leaves a partial file that is removed further down.
            while ((res = is.read(buf)) != -1 && !isCancelled()) 
            {
                fos.write(buf, 0, res);
                size += res;
                
                // Progress is the running total, e.g. after three full reads of 1024 bytes it is
                // 3072.
                setProgressValue(size);              
            }                            
        }
        catch (Throwable t) {
            // Any failure is kept for onPostExecute rather than thrown, so the listener hears
            // about it on completion.
            error = t;
        }
        finally {
            closeQuietly(is);
            closeQuietly(fos);
        }

        // A cancelled download returns null and deletes whatever was written, so no partial file
        // survives.
        if (isCancelled() && tmpFile!=null)
        {
            tmpFile.delete();
            tmpFile = null;
        }
        
        return tmpFile;
    }
    
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        listener.onDownloadCancelled();
    }
    
    /**
     * Apache's EofSensorInputStream is aborted rather than closed, which releases the connection
     * without reading the rest of the response; every exception here is ignored.
     */
    private void closeQuietly(Closeable closeable)
    {
        try 
        { 
            if ( closeable != null )
            {
                if ( closeable instanceof EofSensorInputStream )
                    ((EofSensorInputStream)closeable).abortConnection();
                else
                    closeable.close(); 
            }
        }
        catch ( Throwable t ) 
        {
        }
    }
}
