/*
 * Callback contract for Wi-Fi Direct events. It extends WifiP2pManager.ChannelListener, so an
 * implementer also gets the channel-disconnected callback alongside enabled state, connection
 * info, disconnection, own-device and peer-list updates.
 */
package com.galdanix.main.filetransfer.callback;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

/**
 * 直连操作监听事件
 */
public interface DirectActionListener extends WifiP2pManager.ChannelListener {

    void wifiP2pEnabled(boolean enabled);

    void onConnectionInfoAvailable(WifiP2pInfo info);

    void onDisconnection();

    void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice);

    void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList);
}
