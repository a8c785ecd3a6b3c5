/*
 * onCreate builds the view in code, hands the shared URIs and MIME type to the fragment and sets
 * up the P2P channel; onPostCreate then starts discovery. Peer lists and connection info reach the
 * fragment from the manager's callbacks or from the broadcast receiver, which is registered only
 * between onResume and onPause.
 */
package com.fenlerel.wifi_direct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlerel.office.R;

import java.util.ArrayList;

/**
 * Sends the files of a share intent (SEND or SEND_MULTIPLE with streams) to a Wi-Fi Direct peer:
 * it looks for peers, lists them in DeviceListFragment and connects to the one chosen; the fragment
 * then starts FileSenderService.
 */
public class WiFiDirectActivity extends Activity implements DeviceListFragment.DeviceListCallbacks {
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WiFiDirectBroadcastReceiver receiver;
	private DeviceListFragment deviceList;
	private final IntentFilter intentFilter = new IntentFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_direct_title);
		FrameLayout container = new FrameLayout(this);
		// With no layout resource, the container needs a generated id for the fragment
		// transaction.
		container.setId(View.generateViewId());
		setContentView(container);

		deviceList = new DeviceListFragment();
		getFragmentManager().beginTransaction().add(container.getId(), deviceList).commit();
		// Runs the add at once rather than on a later pass of the main loop.
		getFragmentManager().executePendingTransactions();

		Intent intent = getIntent();
		ArrayList<Uri> files = new ArrayList<Uri>();
		// SEND_MULTIPLE carries a list of streams and SEND a single one; with no stream extra the
		// list stays empty.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams != null)
				files.addAll(streams);
		} else {
			Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream != null)
				files.add(stream);
		}
		deviceList.setFiles(files);
		deviceList.setMimeType(intent.getType());

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		manager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		// Given the main looper, the manager's callbacks run on the UI thread, where the fragment
		// may be touched.
		channel = manager.initialize(this, getMainLooper(), null);
		receiver = new WiFiDirectBroadcastReceiver(manager, channel, deviceList);
	}

	/**
	 * The search starts once the device list has its view, which the fragment gets after onCreate.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		deviceList.showDiscoveryProgress();
		// Success only means the search started; peers come through requestPeers and later
		// PEERS_CHANGED broadcasts.
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				manager.requestPeers(channel, deviceList);
			}

			@Override
			public void onFailure(int reason) {
				deviceList.dismissProgress();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void connectTo(WifiP2pConfig config) {
		// As with discovery, success means the request was accepted; the fragment then receives
		// the connection info.
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				manager.requestConnectionInfo(channel, deviceList);
			}

			@Override
			public void onFailure(int reason) {
				deviceList.dismissProgress();
			}
		});
	}

	@Override
	public void disconnect() {
		// With no listener, whether the group was removed is not observed.
		manager.removeGroup(channel, null);
	}

	@Override
	public void finishSending() {
		finish();
	}

	@Override
	public void showDialog(Dialog dialog) {
		dialog.show();
	}
}
