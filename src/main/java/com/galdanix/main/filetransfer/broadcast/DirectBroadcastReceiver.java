package com.galdanix.main.filetransfer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.galdanix.main.filetransfer.callback.DirectActionListener;

import java.util.ArrayList;

/**
 * Turns the Wi-Fi Direct broadcasts into DirectActionListener calls: Wi-Fi Direct on/off, the
 * peer list, connection info or disconnection, and this device's own details. Register it with
 * getIntentFilter().
 */
public class DirectBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DirectBroadcastReceiver";

    private final WifiP2pManager mWifiP2pManager;
    private final WifiP2pManager.Channel mChannel;
    private final DirectActionListener mDirectActionListener;

    public DirectBroadcastReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel,
                                   DirectActionListener directActionListener) {
        this.mWifiP2pManager = wifiP2pManager;
        this.mChannel = channel;
        this.mDirectActionListener = directActionListener;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION: {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                mDirectActionListener.wifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                break;
            }
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION: {
                try {
                    mWifiP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            mDirectActionListener.onPeersAvailable(peers == null
                                    ? new ArrayList<>() : peers.getDeviceList());
                        }
                    });
                } catch (SecurityException e) {
                    // The location / nearby-devices permission was withdrawn.
                    Log.e(TAG, "requestPeers: " + e.getMessage());
                }
                break;
            }
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION: {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                boolean connected = networkInfo != null ? networkInfo.isConnected()
                        : p2pInfo != null && p2pInfo.groupFormed;
                if (connected) {
                    mWifiP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                            if (info != null) {
                                mDirectActionListener.onConnectionInfoAvailable(info);
                            }
                        }
                    });
                } else {
                    mDirectActionListener.onDisconnection();
                }
                break;
            }
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (device != null) {
                    mDirectActionListener.onSelfDeviceAvailable(device);
                }
                break;
            }
        }
    }
}
