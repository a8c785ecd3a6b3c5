package com.fenlerel.wifi_direct;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Wi-Fi P2P framework (WifiP2pManager) under Robolectric, used by the start
 * and the tests: one peer, "Other phone", is found, which runs this same program on this machine. A
 * connection forms the group with the other phone as its owner (127.0.0.1) and sends the connection
 * broadcast, which the manifest's receiver takes, so the other phone's receiving service runs; this
 * phone, the group's client, learns of the connection once the other phone listens, as a client gets
 * its address only from a running group owner.
 */
@Implements(WifiP2pManager.class)
public class P2pFramework {
	private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
	private static final WifiP2pInfo group = new WifiP2pInfo();
	/** The receiving service of the other phone, once it asked for the group. */
	private static volatile FileReceiverService otherPhone;

	static {
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "Other phone";
		peer.deviceAddress = "02:00:00:00:00:01";
		peer.status = WifiP2pDevice.AVAILABLE;
		peers.add(peer);
		try {
			group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	@Resetter
	public static void reset() {
		group.groupFormed = false;
		otherPhone = null;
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

	/** The request is taken; then the group forms and the system tells of the connection. */
	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		post(listener::onSuccess);
		post(() -> {
			group.groupFormed = true;
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
							ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
		});
	}

	/**
	 * The group as it is now; the other phone (its receiving service) has it at once, this phone once
	 * the other phone listens, for at most 10 s of real time.
	 */
	@Implementation
	protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
		WifiP2pInfo info = new WifiP2pInfo(group);
		if (listener instanceof FileReceiverService)
			otherPhone = (FileReceiverService) listener;
		if (!info.groupFormed || listener instanceof FileReceiverService) {
			post(() -> listener.onConnectionInfoAvailable(info));
			return;
		}
		new Thread(() -> {
			try {
				for (int i = 0; i < 1000 && !listening(); i++)
					Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			post(() -> listener.onConnectionInfoAvailable(info));
		}).start();
	}

	/** The other phone listens: its receiving service has opened its server socket. */
	private static boolean listening() {
		FileReceiverService receiver = otherPhone;
		ServerSocket socket = receiver == null ? null : ReflectionHelpers.getField(receiver, "serverSocket");
		return socket != null && socket.isBound() && !socket.isClosed();
	}
}
