/*
 * Runs a listening socket on port 53674 that accepts incoming Wi-Fi Direct file connections and
 * hands each one to a FileReceiverWorker on the shared executor. A RECEIVE_FILE intent, handled on
 * the base class's handler thread, sets up the P2P manager, channel and broadcast receiver, then
 * asks for connection info. The first connection-info callback posts the transfer message, and
 * performTransfer then loops on the handler thread. Notification intents either pass an
 * overwrite-dialog answer to a worker or open a worker's received file; anything else goes to the
 * base class.
 */
package com.fenlerel.wifi_direct;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.util.Log;

import com.fenlerel.office.AppResources;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A service that waits for incoming file transfers on a server socket
 * and hands each accepted connection to a receiving worker.
 */
public class FileReceiverService extends FileTransferService implements ConnectionInfoListener {

	private WifiP2pManager p2pManager;
	private Channel channel;
	private WiFiDirectBroadcastReceiver broadcastReceiver;
	private int port;
	private final IntentFilter intentFilter = new IntentFilter();
	
	/**
	 * Set by the first connection-info callback, so only that first callback posts startTransfer.
	 */
	private boolean infoReceived = false;
	private ServerSocket serverSocket = null;
	/**
	 * Lets onStop unregister only after registration happened, since unregisterReceiver throws for
	 * a receiver that was never registered, as when the service stops without a RECEIVE_FILE
	 * intent.
	 */
	private boolean receiverRegistered = false;
	
	@Override
	protected String getNotificationTitle()
	{
		return getString(AppResources.string.wifi_direct_receive_title);
	}
	
	public WiFiDirectBroadcastReceiver registerBroadcastReceiver()
	{
		WiFiDirectBroadcastReceiver wbr = new WiFiDirectBroadcastReceiver(p2pManager, channel, this);
		registerReceiver(wbr, intentFilter);
		return wbr;
	}
		
	@Override
	protected void performTransfer() {
	    
	    try 
	    {
			serverSocket = new ServerSocket(port);
			// The 500 ms timeout makes accept return periodically with an exception, so the loop
			// can check isCancelled between waits.
			serverSocket.setSoTimeout(500);
			// The id is taken before waiting and replaced only after a worker is stored, so
			// timeouts do not use up ids: three timeouts then a connection give that worker id 0,
			// and the next wait uses 1.
			int id = allocateWorkerId();
			while (true)
			{
				try 
				{
				    //Server is waiting for the client here, if needed
					BaseTransferTask w = new FileReceiverWorker(this, serverSocket.accept(), id, notificationManager);
					workers.put(id, w);
					executor.execute(w);
					id = allocateWorkerId();
				}
				catch (IOException e)
				{
					// Timeouts land here and the loop simply waits again; only a cancelled service
					// turns the exception into one that leaves the loop.
					if (this.isCancelled())
					{
						throw new IOException("Receiving cancelled.");
					}
				}
			}

	    } catch (IOException e) {
	        Log.e("wifidirect", e.getMessage());
	        // Posts the stop message, which the handler thread runs as onStop once this method has
	        // returned.
	        this.stopTransfer();
	    }
	    finally
	    {
	    	// Closes the socket on every exit path unless cancel has already closed it.
	    	if (serverSocket != null && !serverSocket.isClosed())
	    		try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    }
	}

	@Override
	public Intent getServiceIntent() {
		return new Intent(this, FileReceiverService.class);
	}
	
	@Override
	public void cancel()
	{
		super.cancel();
		// Closing the socket makes a blocked accept throw at once, and because cancelled is
		// already set, performTransfer leaves its loop.
		if (serverSocket != null && !serverSocket.isClosed())
	    	try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		for (int i = 0; i < workers.size(); ++i)
			workers.get(i).cancel();
    }

	@Override
	protected boolean handleIntent(Intent intent) {
	    
	    if (intent.getAction().equals("com.fenlerel.wifi_direct.RECEIVE_FILE")) {
	    	intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	    
			p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
			// The channel delivers its callbacks, including onConnectionInfoAvailable, on the main
			// looper rather than on the handler thread.
			channel = p2pManager.initialize(this, getMainLooper(), null);
			
			broadcastReceiver = registerBroadcastReceiver();
			receiverRegistered = true;
			
	        // The answer arrives asynchronously through onConnectionInfoAvailable, which starts
	        // the accept loop.
	        p2pManager.requestConnectionInfo(channel, this);
	        port = 53674;

	        return true;
	    }
	    else return false;
	}
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
	    // The owner IP is now known.
		if (!infoReceived)
		{
			infoReceived = true;
			startTransfer();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_NOT_STICKY;
		
		if ("com.fenlerel.wifi_direct.ACTION_OVERWRITE_DIALOG_RESULT".equals(intent.getAction()))
		{
			// A missing WORKER_ID extra means worker 0; ids not below the worker count are dropped
			// by the check below.
			int receiverId = intent.getIntExtra("WORKER_ID", 0);

			if (workers == null || receiverId >= workers.size())
				return ret;

			boolean all = intent.getBooleanExtra("DIALOG_RESULT_ALL_CHECKED", false);
			boolean overwrite = intent.getBooleanExtra("DIALOG_RESULT", false);
			
			BaseTransferTask w = workers.get(receiverId);
			w.onStatusChanged(all, overwrite);
		}
		else
		{
		
		    // getWorkerId also dismisses that worker's notification. A result of -1 means no such
		    // worker; -2 means this is not an open-file request, so it is passed to the base
		    // class, which handles cancel, exit and new work intents.
		    int receiverId = getWorkerId(intent, "EXECUTE_NOTIFICATION");
	
		    if (receiverId == -1)
		        return ret;
	
		    if (receiverId != -2)
		    {
		        FileReceiverWorker rfw = (FileReceiverWorker)workers.get(receiverId);
		        rfw.openReceivedFile();
		    }
		    else ret = super.onStartCommand(intent, flags, startId);
		}
	    
	    return ret;
	}
	
	@Override
	void onStop()
	{
	    if (receiverRegistered)
			unregisterReceiver(broadcastReceiver);
		super.onStop();
	}
}
