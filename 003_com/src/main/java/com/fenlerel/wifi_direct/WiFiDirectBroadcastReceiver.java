/*
 * Turns each Wi-Fi P2P broadcast into a fresh request on the same channel, whose answer goes to
 * the single listener. Connection changes lead to requestConnectionInfo only when the network is
 * up; peer changes lead to requestPeers only if the listener also implements PeerListListener.
 */
package com.fenlerel.wifi_direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Hands the Wi-Fi P2P broadcasts to a listener: a connection brings the connection info, and a
 * change of peers the peer list when the listener takes one.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	private final WifiP2pManager manager;
	private final WifiP2pManager.Channel channel;
	private final WifiP2pManager.ConnectionInfoListener listener;

	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
			WifiP2pManager.ConnectionInfoListener listener) {
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			// A lost connection is ignored; only the connected state asks for info.
			if (networkInfo != null && networkInfo.isConnected())
				manager.requestConnectionInfo(channel, listener);
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// The activity passes its DeviceListFragment, which takes both kinds of result.
			if (listener instanceof WifiP2pManager.PeerListListener)
				manager.requestPeers(channel, (WifiP2pManager.PeerListListener) listener);
		} else {
			Log.d("wifidirect", "P2P broadcast: " + action);
		}
	}
}
