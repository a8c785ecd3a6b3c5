/*
 * Abstract base for SugarSync XML requests: subclasses supply the URL, the request body and the
 * response parsing, and the base class POSTs the body on the background thread. Response code,
 * message and any error are left in protected fields for readResponse and subclasses. Opening the
 * connection and onCancel both lock the task, so a dialog cancel closes either no connection or a
 * fully set-up one.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;

public abstract class SugarSyncTask extends ProgressDialogTask<Void,Void>
{        
    protected Throwable error = null;
    protected com.fenlerel.http.HttpConnection connection = null;
    /**
     * Stays -1 when no response was read, e.g. after a failure or cancellation.
     */
    protected int responseCode = -1;
    protected String responseMessage = null;
    protected final String username;
    protected final String _password;
    protected final SugarSyncCallback callback;
   
    protected abstract URL createUrl() throws Exception;
    protected abstract String buildRequestBody();
    protected abstract void readResponse() throws Exception;
    public interface SugarSyncCallback {
        void onError(int code, String msg, String responseMessage,
                     Throwable error);
        void onFailure(int code, String responseMessage, Throwable error);
        void onSuccess(String refreshToken, String accesstoken,
                       String sugarSyncId, int appearOffline);
        void onRequestCancelled();
        void onLinkResult(String url, String expire);
    }    
    
    SugarSyncTask(String username, String password, 
                         SugarSyncCallback callback,
                         Context context)
    {
        super(context, AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        this.username = username;
        this._password = password;
        this.callback = callback;        
    }

    @Override
    protected Void doInBackground(Void... params) 
    {
        setProgressMessage(AppResources.StringIds.connecting_sugarsync);
        showIndeterminateProgress();
        
        // The body is built before any connection is opened.
        String body = buildRequestBody();
        
        BufferedOutputStream os = null;
        try
        {
            URL url = createUrl();
                
            // Shares the task's lock with onCancel, so the connection is complete before onCancel
            // can close it.
            synchronized (this) {
                connection = SugarSyncHttp.openConnection(url);
                
                connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);                
                connection.setRequestMethod("POST");
                os = new BufferedOutputStream(connection.getOutputStream());
            }

            os.write(body.getBytes());
            os.flush();
            
            // A cancellation during sending skips reading the response; the finally block still
            // closes everything.
            if (isCancelled())
                return null;
            
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            readResponse();
        }
        catch (Throwable t)
        {
            error = t;
        }
        finally
        {
            if ( os != null )
            try {
                os.close();
            } catch (IOException e) {
                // A close failure replaces any error recorded earlier.
                error = e;
            }
            if ( connection != null )
                connection.close();
        }
        
        return null;
    }
    
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        callback.onRequestCancelled();
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        synchronized (this) {
            // Closing the connection here ends the worker's use of it.
            if (connection!=null)
                connection.close();
        }
        super.onCancel(dialog);
    }    
}
