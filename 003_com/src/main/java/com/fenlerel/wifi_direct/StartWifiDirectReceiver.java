/*
 * Reacts to Wi-Fi P2P broadcasts by starting or stopping the transfer services through
 * startService intents. A connection-changed broadcast whose network info reports connected starts
 * FileReceiverService with RECEIVE_FILE. Any other connection state sends EXIT to both the
 * receiver and the sender service. State-changed broadcasts are only logged.
 */
package com.fenlerel.wifi_direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that starts and stops the transfer services on wifi p2p connection changes.
 */
public class StartWifiDirectReceiver extends BroadcastReceiver {

    private void startReceiverService(Context context) {
	    Log.d("wifidirect", "Intent ----> Start Receiver Service");
        final Intent instr = new Intent(context, FileReceiverService.class);
	    instr.setAction("com.fenlerel.wifi_direct.RECEIVE_FILE");
	    context.startService(instr);
    }
    
    private void stopReceiverService(Context context) {
	    Log.d("wifidirect", "Intent ----> Stop Receiver Service");
        final Intent instr = new Intent(context, FileReceiverService.class);
	    // EXIT makes the base service cancel all workers and post its stop message; startService
	    // creates the service first if it is not running, so in that case it starts only to stop
	    // again.
	    instr.setAction("com.fenlerel.wifi_direct.EXIT");
	    context.startService(instr);
    }
    
    private void stopSenderService(Context context) {
	    Log.d("wifidirect", "Intent ----> Stop Sender Service ");
        final Intent instr = new Intent(context, FileSenderService.class);
	    instr.setAction("com.fenlerel.wifi_direct.EXIT");
	    context.startService(instr);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(StartWifiDirectReceiver.class.toString(), "Wifi notification received.");
	    if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	        Log.d(StartWifiDirectReceiver.class.toString(),
	        		"WIFI State Changed.");
	    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

	        NetworkInfo networkInfo = (NetworkInfo) intent
	                .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

	        if (networkInfo.isConnected()) {
		        Log.d(StartWifiDirectReceiver.class.toString(),
		        		"P2P WIFI Connection State: Connected.");
		        // Each connected broadcast sends a fresh RECEIVE_FILE intent, even if the receiver
		        // service is already running.
		        this.startReceiverService(context);
	        } else {
	            Log.d(StartWifiDirectReceiver.class.toString(),
	            		"P2P WIFI Connection State: Disconnected.");
	            this.stopReceiverService(context);
	            this.stopSenderService(context);
	        }
	    }
	}
}
