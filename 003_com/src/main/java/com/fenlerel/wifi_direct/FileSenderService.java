/*
 * Sends files to a host and port named in a SEND_FILE intent. handleIntent runs on the base
 * class's handler thread, copies the file URIs, MIME type and address into fields, and posts the
 * transfer message. performTransfer then opens a client socket and queues one FileSenderTask on
 * the shared executor with those parameters.
 */
package com.fenlerel.wifi_direct;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.office.AppResources;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A service that process each file transfer request i.e Intent by opening a
 * socket connection with the WiFi Direct Group Owner and writing the file
 */
public class FileSenderService extends FileTransferService {

	public int port;
	public String host;
	
	static class SendParams
	{
		public ArrayList<Uri> fileUris;
		public String mimeType;
	}
	
	/**
	 * Passed by reference to the task built in performTransfer; handleIntent fills it before
	 * startTransfer is posted.
	 */
	SendParams params = new SendParams();
	
	@Override
	protected String getNotificationTitle()
	{
		return getString(AppResources.string.wifi_direct_send_title);
	}
	
	@Override
	protected void performTransfer()
	{
		Socket socket = new Socket();
		int id = allocateWorkerId();
		Log.d("wifidirect", "Opening client socket - ");
		
		try {
			socket.bind(null);
			// Waits up to 5000 ms for the group owner to accept the connection.
			socket.connect((new InetSocketAddress(host, port)), 5000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		FileSenderTask sw = new FileSenderTask(this, socket, id, notificationManager, params);
		workers.put(id, sw);
		executor.execute(sw);
	}

	@Override
	public Intent getServiceIntent() {
		return new Intent(this, FileSenderService.class);
	}
	
	@Override
	protected boolean handleIntent(Intent intent) {
	    
	    if (intent.getAction().equals("com.fenlerel.wifi_direct.SEND_FILE")) {
	        
	    	params.fileUris = intent.getExtras().getParcelableArrayList("file_urls");
	    	host = intent.getExtras().getString("go_host");
	        port = intent.getExtras().getInt("go_port");
	        params.mimeType = intent.getType();
            startTransfer();
            
            return true;
	    }
	    else return false;
	}
}
