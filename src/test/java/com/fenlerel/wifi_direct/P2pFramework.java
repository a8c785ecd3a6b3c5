package com.fenlerel.wifi_direct;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Wi-Fi P2P framework (WifiP2pManager) under Robolectric, used by the start
 * and the tests: one peer, "Other phone", is found; the connection is made at once and the group's
 * owner is the other end on this machine (127.0.0.1).
 */
@Implements(WifiP2pManager.class)
public class P2pFramework {
	private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
	private static final WifiP2pInfo group = new WifiP2pInfo();

	static {
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "Other phone";
		peer.deviceAddress = "02:00:00:00:00:01";
		peer.status = WifiP2pDevice.AVAILABLE;
		peers.add(peer);
		group.groupFormed = true;
		try {
			group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	@Implementation
	protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		return ReflectionHelpers.newInstance(WifiP2pManager.Channel.class);
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) throws Exception {
		// the device refuses peer discovery to an app (target below 33) without the location permission
		Context app = RuntimeEnvironment.getApplication();
		if (!Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
			throw new SecurityException("discoverPeers needs ACCESS_FINE_LOCATION");
		post(listener::onSuccess);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peers)));
	}

	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		post(listener::onSuccess);
	}

	@Implementation
	protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
		post(() -> listener.onConnectionInfoAvailable(group));
	}
}
