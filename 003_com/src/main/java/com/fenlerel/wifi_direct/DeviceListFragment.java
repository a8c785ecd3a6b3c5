/*
 * Shows Wi-Fi Direct peers in a list and, when one is picked, sends the queued file URIs to it
 * through FileSenderService. Peer lists and connection info arrive through the WifiP2pManager
 * listener methods, while the host activity, which must implement DeviceListCallbacks, performs
 * connects, disconnects and dialogs. Picking a peer that is not yet connected starts a connection
 * and sets pendingSend, so onConnectionInfoAvailable sends once the group forms. The target is the
 * group owner's address when this device is a client, or is looked up by MAC in the ARP table when
 * this device owns the group.
 */
package com.fenlerel.wifi_direct;

import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.util.arp.ArpTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListFragment that displays available peers on discovery and requests the
 * parent activity to handle user interaction events
 */
public class DeviceListFragment extends ListFragment implements WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener {

    /**
     * The adapter holds this same list, so updates are made in place and followed by
     * notifyDataSetChanged.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private View rootView = null;
    private ProgressDialog progressDialog = null;
    /**
     * Last connection info received; it is null until the first onConnectionInfoAvailable.
     */
    private WifiP2pInfo groupInfo;

    private ArrayList<Uri> filesToSend = new ArrayList<Uri>();
    private String mimeType;

    private boolean pendingSend = false;

    private WifiP2pDevice connectingDevice;

    /**
     * @return the hosting activity's callbacks
     */
    DeviceListCallbacks getListener() {
        // The cast throws ClassCastException if the host activity does not implement
        // DeviceListCallbacks.
        return (DeviceListCallbacks) getActivity();
    }

    public interface DeviceListCallbacks {
        void connectTo(WifiP2pConfig config);
        void disconnect();
        void finishSending();
        void showDialog(Dialog dialog);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        final WifiP2pDevice device = (WifiP2pDevice) getListAdapter().getItem(pos);

        // Set before connecting so the send can resume from onConnectionInfoAvailable once the
        // group forms.
        pendingSend = true;
        connectingDevice = device;

        if (device.status != WifiP2pDevice.CONNECTED) {
            connect(device);
            return;
        }

        // When group info is unknown or this device owns the group, the peer's IP must come from
        // the ARP table; a client sends to the group owner's address instead.
        if (groupInfo == null || groupInfo.isGroupOwner) {
            // Unless we are known to be a client, this device handles sending:
            // find out the other IP

            String deviceIP = ArpTable.findIpByMac(device.deviceAddress);
            if (null != deviceIP) {
                startSenderService(filesToSend, deviceIP);
                getListener().finishSending();
            } else {
                // The peer's IP is not in the ARP table, so the user is asked whether to drop the
                // current connection and connect to this peer again.
                CheckBoxAlertDialog confirmation = new CheckBoxAlertDialog(getActivity(),
                        AppResources.AppStrings.wifi_direct_dialog_title,
                        AppResources.AppStrings.disconnect_confirm_message,
                        AppResources.AppStrings.yes,
                        AppResources.AppStrings.no) {
                    @Override
                    public void onPositiveClick() {
                        DeviceListFragment.this.getListener().disconnect();
                        DeviceListFragment.this.connect(device);
                        DeviceListFragment.this.getListener().finishSending();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                getListener().showDialog(confirmation);
            }
        } else {
            startSenderService(filesToSend, groupInfo.groupOwnerAddress.getHostAddress());
            getListener().finishSending();
        }
    }

    /**
     * Perform connection
     */
    private void connect(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // 0 is the lowest group-owner intent, asking the framework to make the peer the group
        // owner where it can; PBC selects push-button WPS.
        config.groupOwnerIntent = 0;

        // A progress dialog already on screen is dismissed so only one is shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Indeterminate and cancelable; it is dismissed when peers or connection info arrive.
        progressDialog = ProgressDialog.show(getActivity(), getString(AppResources.AppStrings.connecting_title),
                getString(AppResources.AppStrings.connecting_message) + device.deviceAddress, true,
                true
        );

        getListener().connectTo(config);
    }

    @Override
    public void onActivityCreated(Bundle activityCreated){
            super.onActivityCreated(activityCreated);
            // The adapter is created here, so clearPeers and onPeersAvailable must not run before
            // this.
            this.setListAdapter(new PeerAdapter(getActivity(),
                    AppResources.AppLayouts.device_list_item, peers));
    }

    /**
     * @return display text for a peer status constant from {@link WifiP2pDevice}
     */
    private String statusText(int deviceStatus) {
        Log.d("wifidirect", "Peer status :" + deviceStatus);

        String aValue;
        // Any status outside the five known constants is shown as unknown.
        switch (deviceStatus) {
            case WifiP2pDevice.CONNECTED:
                aValue = getString(AppResources.AppStrings.status_connected);
                break;
            case WifiP2pDevice.INVITED:
                aValue = getString(AppResources.AppStrings.status_invited);
                break;
            case WifiP2pDevice.FAILED:
                aValue = getString(AppResources.AppStrings.status_failed);
                break;
            case WifiP2pDevice.AVAILABLE:
                aValue = getString(AppResources.AppStrings.status_available);
                break;
            case WifiP2pDevice.UNAVAILABLE:
                aValue = getString(AppResources.AppStrings.status_unavailable);
                break;
            default:
                aValue = getString(AppResources.AppStrings.status_unknown);
        }
        return aValue;
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        peers.clear();
        peers.addAll(peerList.getDeviceList());
        ((PeerAdapter) getListAdapter()).notifyDataSetChanged();
        if (peers.size() == 0) {
            Log.d("wifidirect", "No devices found");
        }
    }

    /**
     * Array adapter for ListFragment that maintains WifiP2pDevice list.
     */
    private class PeerAdapter extends ArrayAdapter<WifiP2pDevice> {

        private List<WifiP2pDevice> items;

        public PeerAdapter(Context context, int textViewResourceId,
                List<WifiP2pDevice> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates a new row only when convertView
            // is null.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(AppResources.AppLayouts.device_list_item, null);
            }
            WifiP2pDevice device = items.get(position);
            if (device != null) {
                TextView top = (TextView) v.findViewById(AppResources.AppViewIds.device_name);
                TextView bottom = (TextView) v.findViewById(AppResources.AppViewIds.device_status);
                if (top != null) {
                    top.setText(device.deviceName);
                }
                if (bottom != null) {
                    bottom.setText(statusText(device.status));
                }
            }
            return v;

        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.AppLayouts.device_list, null);
        return rootView;
    }

    public void clearPeers() {
        peers.clear();
        ((PeerAdapter) getListAdapter()).notifyDataSetChanged();
    }

    public void showDiscoveryProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(),
                getString(AppResources.AppStrings.discovery_title), getString(AppResources.AppStrings.discovery_message),
                true, true, null);

        // The discovery dialog closes itself after 4000 ms even if no peers arrive.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        }, 4000);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        this.groupInfo = info;
        // Assumes the fragment's view has already been created, since getView() is used directly.
        this.getView().setVisibility(View.VISIBLE);

        if (pendingSend) {
            // As group owner, the peer's IP is looked up by the MAC recorded in onListItemClick,
            // and nothing is sent if that lookup fails. As a client, nothing is sent while the
            // file list is empty.
            if (info.groupFormed && info.isGroupOwner) {

                // find out the ip
                String deviceIP = ArpTable.findIpByMac(connectingDevice.deviceAddress);
                if (null != deviceIP) {
                    startSenderService(filesToSend, deviceIP);
                    getListener().finishSending();
                }
            } else if (info.groupFormed) {
                if (filesToSend.isEmpty()) {
                    return;
                }
                startSenderService(filesToSend, info.groupOwnerAddress.getHostAddress());
                getListener().finishSending();
            }
        }
    }
    
    /**
     * Starts the sender with the file list, the host, the fixed port 53674 and, when one was set,
     * the MIME type.
     */
    private void startSenderService(ArrayList<Uri> file_uri, String host) {

        Log.d("wifidirect", "Intent ----> Start Sender Service" + file_uri.toString());
        Intent serviceIntent = new Intent(getActivity(), FileSenderService.class);
        serviceIntent.setAction("com.fenlerel.wifi_direct.SEND_FILE");
        serviceIntent.putParcelableArrayListExtra(
                "file_urls", filesToSend);

        serviceIntent.putExtra("go_host",
                host);

        serviceIntent.putExtra("go_port", 53674);

        if (mimeType != null) {
            serviceIntent.setType(mimeType);
        }

        getActivity().startService(serviceIntent);
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void addFile(Uri uri) {
        filesToSend.add(uri);
    }

    public void setFiles(ArrayList<Uri> uris) {
       // Keeps the caller's list object itself, so later changes to that list change what is sent.
       filesToSend = uris;
    }

    public void setMimeType(String aMimeType) {
        this.mimeType = aMimeType;
    }
}
