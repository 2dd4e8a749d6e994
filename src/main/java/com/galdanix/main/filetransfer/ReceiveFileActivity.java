/*
 * Sets up a Wi-Fi Direct channel and a broadcast receiver that both report to
 * directActionListener, then removes any old group and creates a new one, and both starts and
 * binds WifiServerService. Connection callbacks and the service's progress listener only write
 * status text and views. The receiving flag lets the transfer's own messages win over connection
 * messages while a game is coming in. onDestroy undoes the setup: it detaches the listener,
 * unbinds, stops the service, unregisters the receiver and removes the group.
 */
package com.galdanix.main.filetransfer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.filetransfer.broadcast.DirectBroadcastReceiver;
import com.galdanix.main.filetransfer.callback.DirectActionListener;
import com.galdanix.main.filetransfer.model.FileTransfer;
import com.galdanix.main.filetransfer.service.WifiServerService;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.utils.FileUtil;

import java.util.Collection;

/**
 * Receiving side of the Wi-Fi Direct transfer. It creates a group so this device is the group
 * owner the sender connects to, runs WifiServerService (which listens on the transfer port and
 * stores the game) and shows the progress it reports. One game is received per run of the
 * service; "继续接收" starts it again.
 */
public class ReceiveFileActivity extends BaseActivity {

    private static final String TAG = "ReceiveFileActivity";

    private TextView tvSelfDevice;
    private TextView tvReceiveStatus;
    private TextView tvReceiveGameName;
    private ProgressBar pbReceive;
    private TextView tvReceiveProgress;
    private View btnReceiveAgain;

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private DirectBroadcastReceiver broadcastReceiver;
    private WifiServerService wifiServerService;
    private boolean serviceBound = false;
    /**
     * True from the first progress report until the transfer finishes or fails, and set only
     * inside runOnUiThread blocks. It stops connection and group callbacks from replacing the
     * transfer status.
     */
    private boolean receiving = false;
    /**
     * The last percentage shown, so the UI is updated once per percent rather than per chunk.
     */
    private volatile int lastProgress = -1;

    /**
     * Status updates from DirectBroadcastReceiver and the channel. Connection messages are
     * suppressed while receiving so they do not hide the transfer status.
     */
    private final DirectActionListener directActionListener = new DirectActionListener() {
        @Override
        public void wifiP2pEnabled(boolean enabled) {
            if (!enabled) {
                setStatus("需要先打开WLAN");
            }
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            Log.e(TAG, "onConnectionInfoAvailable groupFormed: " + info.groupFormed + " isGroupOwner: " + info.isGroupOwner);
            // Only a formed group counts as a connection, and while a game is arriving the
            // receiving status stays.
            if (info.groupFormed && !receiving) {
                setStatus("对方已连接，等待对方发送游戏...");
            }
        }

        @Override
        public void onDisconnection() {
            if (!receiving) {
                setStatus("等待对方连接...");
            }
        }

        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
            tvSelfDevice.setText("本机名称：" + wifiP2pDevice.deviceName);
        }

        // This side does not choose a peer, so the peer list is ignored.
        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
        }

        @Override
        public void onChannelDisconnected() {
            setStatus("WiFi Direct 已断开");
        }
    };

    /**
     * Called on the service's worker thread.
     */
    private final WifiServerService.OnProgressChangListener progressChangListener = new WifiServerService.OnProgressChangListener() {
        @Override
        public void onProgressChanged(FileTransfer fileTransfer, long alreadyTransSize, int progress) {
            // lastProgress is volatile because this worker thread compares and sets it while the
            // UI thread resets it to -1. With reports 42, 42, 43, only the first 42 and the 43
            // post UI updates.
            if (progress == lastProgress) {
                return;
            }
            lastProgress = progress;
            runOnUiThread(() -> {
                // Set here rather than on connection, so the flag means a game is actually
                // arriving.
                receiving = true;
                tvReceiveGameName.setVisibility(View.VISIBLE);
                pbReceive.setVisibility(View.VISIBLE);
                tvReceiveProgress.setVisibility(View.VISIBLE);
                tvReceiveGameName.setText(fileTransfer.getGameInfo().getGamename());
                pbReceive.setProgress(progress);
                // Shows the percent, then the bytes received over the full file length, both sizes
                // formatted by FileUtil.formatFileSize.
                tvReceiveProgress.setText(progress + "%  " + FileUtil.formatFileSize(alreadyTransSize)
                        + " / " + FileUtil.formatFileSize(fileTransfer.getFileLength()));
                setStatus("正在接收游戏...");
            });
        }

        @Override
        public void onTransferFinished(FileTransfer fileTransfer) {
            runOnUiThread(() -> {
                receiving = false;
                // Reset so the next transfer's first report, even 0 percent, is not dropped as a
                // repeat.
                lastProgress = -1;
                // Forced to 100 because the last reported percent may have been below it.
                pbReceive.setProgress(100);
                setStatus("接收完成：" + fileTransfer.getGameInfo().getGamename());
                btnReceiveAgain.setVisibility(View.VISIBLE);
                ToastUtils.showShortToast(mContext, "游戏接收成功");
            });
        }

        @Override
        public void onTransferError(FileTransfer fileTransfer) {
            runOnUiThread(() -> {
                receiving = false;
                lastProgress = -1;
                setStatus("接收失败，请重新发送");
                // The button lets the user start the service again for another attempt.
                btnReceiveAgain.setVisibility(View.VISIBLE);
                ToastUtils.showShortToast(mContext, "游戏接收失败");
            });
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The progress listener can only be attached once the binding hands over the service
            // instance.
            wifiServerService = ((WifiServerService.MyBinder) service).getService();
            wifiServerService.setProgressChangListener(progressChangListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wifiServerService = null;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_receive_file;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        tvSelfDevice = findViewById(R.id.tvSelfDevice);
        tvReceiveStatus = findViewById(R.id.tvReceiveStatus);
        tvReceiveGameName = findViewById(R.id.tvReceiveGameName);
        pbReceive = findViewById(R.id.pbReceive);
        tvReceiveProgress = findViewById(R.id.tvReceiveProgress);
        btnReceiveAgain = findViewById(R.id.btnReceiveAgain);
    }

    @Override
    public void onInitData() {
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Without this system service there is no Wi-Fi Direct. The screen closes before
        // registering anything, which is why onDestroy null-checks the receiver, manager and
        // channel.
        if (wifiP2pManager == null) {
            ToastUtils.showShortToast(mContext, "当前设备不支持Wifi Direct");
            finish();
            return;
        }
        // Channel callbacks run on the main looper, so listener calls from the channel may touch
        // views directly.
        channel = wifiP2pManager.initialize(this, getMainLooper(), directActionListener);
        broadcastReceiver = new DirectBroadcastReceiver(wifiP2pManager, channel, directActionListener);
        registerReceiver(broadcastReceiver, DirectBroadcastReceiver.getIntentFilter());
        createGroup();

        Intent intent = new Intent(this, WifiServerService.class);
        // Started as well as bound. Binding supplies the service object for the listener, while
        // each start begins a receive, so onDestroy both unbinds and stops it.
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnReceiveAgain.setOnClickListener(v -> {
            // The service handles one transfer per start.
            btnReceiveAgain.setVisibility(View.GONE);
            tvReceiveGameName.setVisibility(View.GONE);
            pbReceive.setVisibility(View.GONE);
            tvReceiveProgress.setVisibility(View.GONE);
            // Zeroed so the next transfer's bar starts empty.
            pbReceive.setProgress(0);
            setStatus("等待对方发送游戏...");
            startService(new Intent(this, WifiServerService.class));
        });
    }

    private void setStatus(String status) {
        tvReceiveStatus.setText(status);
    }

    private boolean hasWifiDirectPermission() {
        // Fine location is checked on every version, and from Android 13 (TIRAMISU)
        // NEARBY_WIFI_DEVICES is needed too. Permissions are only checked here, never requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Drops a group left from before, then creates a new one with this device as owner.
     */
    private void createGroup() {
        if (!hasWifiDirectPermission()) {
            setStatus("缺少权限，无法创建群组");
            return;
        }
        setStatus("正在创建群组...");
        // Removal is asynchronous, and doCreateGroup runs from its callback on either outcome, so
        // creation starts only after the removal attempt has answered.
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                doCreateGroup();
            }

            @Override
            public void onFailure(int reason) {
                // Usually there was no group to remove.
                doCreateGroup();
            }
        });
    }

    private void doCreateGroup() {
        // createGroup can throw SecurityException if a permission was withdrawn after the check.
        try {
            wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "createGroup onSuccess");
                    if (!receiving) {
                        setStatus("等待对方连接...");
                    }
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "createGroup onFailure: " + reason);
                    // The status shows the raw WifiP2pManager reason code.
                    setStatus("创建群组失败 (错误码: " + reason + ")");
                }
            });
        } catch (SecurityException e) {
            setStatus("缺少权限，无法创建群组");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached before unbinding so later reports from the service are not posted to this
        // destroyed screen.
        if (wifiServerService != null) {
            wifiServerService.setProgressChangListener(null);
        }
        // serviceBound guards unbindService, which throws for a connection that was never bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Stopping the service closes its socket and ends a transfer in progress.
        stopService(new Intent(this, WifiServerService.class));
        // Null when onInitData returned early, so nothing was registered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if (wifiP2pManager != null && channel != null) {
            // Removes the group this screen created so it does not outlive the screen. The null
            // listener means the result is ignored.
            wifiP2pManager.removeGroup(channel, null);
        }
    }
}
