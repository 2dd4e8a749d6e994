/*
 * Lets the user find nearby Wi-Fi Direct peers, connect to one and then send a locally stored game
 * to it. Peers, connection changes and disconnects reach this activity through
 * directActionListener, which the channel and DirectBroadcastReceiver call back on the main
 * looper. initView creates the device list and adapters those callbacks use, initEvent obtains the
 * P2P manager and registers the receiver, and onInitData starts discovery from a tip dialog and
 * loads the game list. Once a group forms with this device as a client, wifiP2pInfo holds the
 * owner's address. The list's send buttons hand the chosen file or directory to WifiClientTask
 * aimed at that address.
 */
package com.galdanix.main.filetransfer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.common.widgets.swiperecyclerview.SwipeRecyclerView;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.filetransfer.adapter.DeviceAdapter;
import com.galdanix.main.filetransfer.broadcast.DirectBroadcastReceiver;
import com.galdanix.main.filetransfer.callback.DirectActionListener;
import com.galdanix.main.filetransfer.model.FileTransfer;
import com.galdanix.main.filetransfer.task.WifiClientTask;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SendFileActivity extends BaseActivity {
    private View tvNoDeviceHint;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Peer the user last tapped; a connection report switches to the game list only when this is
     * set.
     */
    private WifiP2pDevice mWifiP2pDevice;
    private Button btn_disconnect;
    /**
     * Last enabled state reported by the receiver; discoverPeers refuses to search while it is
     * false.
     */
    private boolean wifiP2pEnabled = false;
    /**
     * True from the connect request until the next discoverPeers call, so that peer updates
     * arriving while connecting do not hide the loading indicator.
     */
    private boolean isConnect = false;
    private DeviceAdapter deviceAdapter;
    /**
     * Connection info of a group in which this device is a client; it stays null otherwise, and
     * the send button does nothing while it is null.
     */
    private WifiP2pInfo wifiP2pInfo;
    /**
     * The same list instance is handed to deviceAdapter, so callbacks change it in place and
     * notify instead of replacing it.
     */
    private List<WifiP2pDevice> wifiP2pDeviceList;
    private static final String TAG = "@@@SendFileActivity";
    private View vDeviceList, vLocalGame;
    private SwipeRecyclerView rvGameList;
    private View mEmptyView;
    private View mSearchingView;
    private View btnRefresh;

    /**
     * Receives Wi-Fi Direct state, peer and connection events and updates this activity's views.
     * Its callbacks use the lists and views built in initView.
     */
    private final DirectActionListener directActionListener = new DirectActionListener() {
        @Override
        public void wifiP2pEnabled(boolean enabled) {
            // Any enabled report, including a disabled one, restarts discovery; discoverPeers
            // shows the "Wi-Fi off" toast itself when the flag is false.
            wifiP2pEnabled = enabled;
            discoverPeers();
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            hideLoading();
            mSearchingView.setVisibility(View.GONE);
            // Once connected, the peer list is emptied because the device list panel is no longer
            // the one in use.
            wifiP2pDeviceList.clear();
            deviceAdapter.notifyDataSetChanged();
            Log.e(TAG, "onConnectionInfoAvailable");
            Log.e(TAG, "onConnectionInfoAvailable groupFormed: " + info.groupFormed);
            Log.e(TAG, "onConnectionInfoAvailable isGroupOwner: " + info.isGroupOwner);
            Log.e(TAG, "onConnectionInfoAvailable getHostAddress: " + info.groupOwnerAddress.getHostAddress());
            if (mWifiP2pDevice != null) {
                toggleViewStatus(true);
            }
            // Only the client side keeps the info, because sending targets groupOwnerAddress; if
            // this device became owner, wifiP2pInfo keeps its previous value.
            if (info.groupFormed && !info.isGroupOwner) {
                wifiP2pInfo = info;
            }

        }

        @Override
        public void onDisconnection() {
            Log.e(TAG, "onDisconnection");
            showToast("处于非连接状态");
            hideLoading();
            wifiP2pDeviceList.clear();
            deviceAdapter.notifyDataSetChanged();
            // Clearing the info turns the send buttons into no-ops until a new group forms.
            wifiP2pInfo = null;
            toggleViewStatus(false);
            discoverPeers();
        }

        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice device) {
            Log.e(TAG, "onSelfDeviceAvailable");
            Log.e(TAG, "DeviceName: " + device.deviceName);
            Log.e(TAG, "DeviceAddress: " + device.deviceAddress);
            Log.e(TAG, "Status: " + device.status);
        }

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> deviceList) {
            Log.e(TAG, "📱 onPeersAvailable - 发现设备数量: " + deviceList.size());

            // Logs each peer with a running index starting at 1, or a checklist when the scan
            // found nothing.
            if (deviceList.size() > 0) {
                int count = 1;
                for (WifiP2pDevice device : deviceList) {
                    Log.e(TAG, "  设备 " + count + ": " + device.deviceName + " (" + device.deviceAddress + ")");
                    Log.e(TAG, "    状态: " + getDeviceStatus(device.status));
                    count++;
                }
            } else {
                Log.e(TAG, "  ⚠️ 没有发现任何设备！");
                Log.e(TAG, "  请检查:");
                Log.e(TAG, "  1. 接收方是否已成功创建群组?");
                Log.e(TAG, "  2. 两台设备距离是否够近?");
                Log.e(TAG, "  3. 接收方应用是否在前台运行?");
            }

            wifiP2pDeviceList.clear();
            wifiP2pDeviceList.addAll(deviceList);
            deviceAdapter.notifyDataSetChanged();

            // During a connect attempt the loading state stays up until connection info or a
            // failure arrives.
            if (!isConnect) {
                hideLoading();
                mSearchingView.setVisibility(View.GONE);
            }

            if (deviceList.size() > 0) {
                tvNoDeviceHint.setVisibility(View.GONE);
            } else {
                tvNoDeviceHint.setVisibility(View.VISIBLE);
            }
        }

        // Labels a status code for the log only; unknown codes keep their number in the text.
        private String getDeviceStatus(int status) {
            switch (status) {
                case WifiP2pDevice.CONNECTED:
                    return "已连接";
                case WifiP2pDevice.INVITED:
                    return "邀请中";
                case WifiP2pDevice.FAILED:
                    return "失败";
                case WifiP2pDevice.AVAILABLE:
                    return "可用";
                case WifiP2pDevice.UNAVAILABLE:
                    return "不可用";
                default:
                    return "未知(" + status + ")";
            }
        }

        @Override
        public void onChannelDisconnected() {
            Log.e(TAG, "onChannelDisconnected");
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_transfer_send_file;
    }

    @Override
    public void onInitData() {
        // 显示使用说明弹窗
        showWifiDirectTip();
        // Runs immediately, in parallel with the dialog; discovery itself waits for the dialog's
        // button.
        loadData();
    }

    /**
     * 显示 WiFi Direct 使用说明弹窗
     */
    private void showWifiDirectTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WiFi Direct 使用说明");
        builder.setMessage("WiFi Direct 是点对点连接方式：\n\n" +
                "1. 确保接收方已创建 WiFi Direct 群组\n" +
                "2. 点击刷新搜索附近的设备\n" +
                "3. 点击设备名称进行连接\n" +
                "4. 连接成功后选择游戏发送\n\n" +
                "注意：这不是通过路由器传输！");
        builder.setPositiveButton("我知道了", (d, w) -> {
            discoverPeers();
        });
        // Not cancelable, so the user must press the button, which is what starts the first
        // discovery from here.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onInitView(View view, Bundle bundle) {
        initView();
    }


    @Override
    public void onInitListener() {
        initEvent();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    /**
     * True shows the game list panel and hides the device list; false does the opposite.
     */
    private void toggleViewStatus(boolean flag) {
        if (flag) {
            vLocalGame.setVisibility(View.VISIBLE);
            vDeviceList.setVisibility(View.GONE);
        } else {
            vLocalGame.setVisibility(View.GONE);
            vDeviceList.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        // The database query runs on a ThreadManager worker and the adapter is updated back on the
        // main thread.
        ThreadManager.getInstance().execute(() -> {
            List<GameInfo> list = GameInfoDatabase.getInstance(getApplicationContext()).getGameListDao().getAll();
            runOnMainThread(() -> {
                if (list != null && list.size() > 0) {
                    sendGameListAdapter.setNewData(list);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    // A null or empty result clears the adapter and shows the empty view.
                    sendGameListAdapter.setNewData(null);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            });
        });
    }


    private void initEvent() {
        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Without a P2P service the activity closes, leaving broadcastReceiver null so onDestroy
        // skips cleanup.
        if (wifiP2pManager == null) {
            finish();
            return;
        }
        // The main looper makes channel callbacks run on the UI thread, and the listener also
        // receives onChannelDisconnected.
        channel = wifiP2pManager.initialize(this, getMainLooper(), directActionListener);
        broadcastReceiver = new DirectBroadcastReceiver(wifiP2pManager, channel, directActionListener);
        registerReceiver(broadcastReceiver, DirectBroadcastReceiver.getIntentFilter());
    }

    private void initView() {
        setTitle("发送文件");
        btnRefresh = findViewById(R.id.btnRefresh);

        vDeviceList = findViewById(R.id.ll_device_list);
        vLocalGame = findViewById(R.id.fr_local_game);

        rvGameList = findViewById(R.id.rv_game_list);
        tvNoDeviceHint = findViewById(R.id.tvNoDeviceHint);
        mEmptyView = findViewById(R.id.mEmptyView);
        mSearchingView = findViewById(R.id.mSearchingView);
        rvGameList.setLayoutManager(new LinearLayoutManager(this));
        sendGameListAdapter.bindToRecyclerView(rvGameList);

        btn_disconnect = findViewById(R.id.btn_disconnect);
        btn_disconnect.setOnClickListener(view -> disconnect(true));

        btnRefresh.setOnClickListener(view -> discoverPeers());


        RecyclerView rv_deviceList = findViewById(R.id.rv_deviceList);
        wifiP2pDeviceList = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(wifiP2pDeviceList);
        deviceAdapter.setClickListener(new DeviceAdapter.OnClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stores the tapped peer before connect, which reads its address and name from
                // this field.
                mWifiP2pDevice = wifiP2pDeviceList.get(position);
                connect();
            }
        });
        rv_deviceList.setAdapter(deviceAdapter);
        rv_deviceList.setLayoutManager(new LinearLayoutManager(this));
        // The screen starts on the device list until a connection is reported.
        toggleViewStatus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver exists only when initEvent found a P2P manager, which disconnect needs; the
        // group is removed here without restarting discovery.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            disconnect(false);
        }
    }

    private void connect() {
        final WifiP2pConfig config = new WifiP2pConfig();
        // Only a selected peer can be connected to; its address is copied into a fresh config.
        if (config.deviceAddress != null && mWifiP2pDevice != null) {
            config.deviceAddress = mWifiP2pDevice.deviceAddress;
            // Uses push-button WPS setup for the group negotiation.
            config.wps.setup = WpsInfo.PBC;
            showLoading(true, "正在连接 " + mWifiP2pDevice.deviceName);
            // Set before the permission check, so peer updates during the attempt keep the loading
            // state.
            isConnect = true;
            // NEARBY_WIFI_DEVICES 仅在 Android 13+ 需要
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Success here means the request was accepted; the actual connection is reported later
            // through onConnectionInfoAvailable.
            wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.e(TAG, "connect onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    showToast("连接失败 " + reason);
                    hideLoading();
                }
            });
        }
    }

    private void disconnect(final boolean needRefresh) {
        // Leaves the current group. needRefresh is true from the disconnect button and false from
        // onDestroy; only success switches back to the device list, while either outcome
        // rediscovers when asked.
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reasonCode) {
                Log.e(TAG, "disconnect onFailure:" + reasonCode);
                if (needRefresh) {
                    discoverPeers();
                }
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "disconnect onSuccess");
                toggleViewStatus(false);
                if (needRefresh) {
                    discoverPeers();
                }
            }

        });
    }

    /**
     * Opens the system Wi-Fi settings screen when a P2P manager and channel exist, otherwise
     * reports that Wi-Fi Direct is unsupported.
     */
    public void menuDirectEnable(View view) {
        if (wifiP2pManager != null && channel != null) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            showToast("当前设备不支持Wifi Direct");
        }
    }

    public void discoverPeers() {
        // Any search cancels the "connecting" state, so later peer updates may hide the loading
        // views again.
        isConnect = false;
        Log.e(TAG, "开始搜索附近的 WiFi Direct 设备...");
        if (wifiP2pManager != null && channel != null) {
            if (wifiP2pEnabled) {
                // 检查位置权限
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "缺少位置权限");
                    showToast("缺少位置权限，无法搜索设备");
                    return;
                }

                // 检查 NEARBY_WIFI_DEVICES 权限 (Android 13+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "缺少 NEARBY_WIFI_DEVICES 权限");
                        showToast("缺少附近设备权限，无法搜索设备");
                        return;
                    }
                }

                // The list is emptied before searching so stale peers are not shown; new ones
                // arrive through onPeersAvailable.
                mSearchingView.setVisibility(View.VISIBLE);
                wifiP2pDeviceList.clear();
                deviceAdapter.notifyDataSetChanged();

                // 开始搜索设备
                wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.e(TAG, "discoverPeers onSuccess - 开始搜索设备");
                        showToast("正在搜索附近设备...");
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        Log.e(TAG, "discoverPeers onFailure: " + reasonCode);
                        hideLoading();
                        mSearchingView.setVisibility(View.GONE);
                        tvNoDeviceHint.setVisibility(View.VISIBLE);

                        String errorMsg = "搜索设备失败";
                        // Codes other than the three known ones keep the generic message; the raw
                        // code is appended in every case.
                        switch (reasonCode) {
                            case WifiP2pManager.P2P_UNSUPPORTED:
                                errorMsg = "设备不支持 WiFi Direct";
                                break;
                            case WifiP2pManager.ERROR:
                                errorMsg = "搜索出错，请重试";
                                break;
                            case WifiP2pManager.BUSY:
                                errorMsg = "系统繁忙，请稍后重试";
                                break;
                        }
                        showToast(errorMsg + " (错误码: " + reasonCode + ")");
                    }
                });
            } else {
                showToast("需要先打开Wifi");
            }
        } else {
            showToast("当前设备不支持Wifi Direct");
        }
    }

    /**
     * 获取设备状态名称
     *
     * @param deviceStatus 状态码
     * @return 状态名称
     */
    public static String getDeviceStatus(int deviceStatus) {
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "可用的";
            case WifiP2pDevice.INVITED:
                return "邀请中";
            case WifiP2pDevice.CONNECTED:
                return "已连接";
            case WifiP2pDevice.FAILED:
                return "失败的";
            case WifiP2pDevice.UNAVAILABLE:
                return "不可用的";
            default:
                return "未知";
        }
    }

    /**
     * 状态颜色
     *
     * @param deviceStatus 状态码
     * @return 图标
     */
    public static int getDeviceStatusColor(int deviceStatus) {
        // CONNECTED and AVAILABLE share one drawable resource id; every other status gets the
        // other one.
        return deviceStatus == WifiP2pDevice.CONNECTED || deviceStatus == WifiP2pDevice.AVAILABLE ? R.mipmap.bzf : R.mipmap.bz9;
    }

    /**
     * 递归计算目录大小
     *
     * @param dir 目录
     * @return 总大小（字节）
     */
    private long calculateDirectorySize(File dir) {
        if (!dir.isDirectory()) {
            return dir.length();
        }

        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += calculateDirectorySize(file);
                }
            }
        }
        return size;
    }


    /**
     * Binds each stored GameInfo to a list row with icon, name, emulator short name, size and a
     * send button.
     */
    private final BaseQuickAdapter sendGameListAdapter = new BaseQuickAdapter<GameInfo, BaseViewHolder>(R.layout.adapter_item_game_list) {
        @Override
        protected void convert(BaseViewHolder helper, GameInfo item) {
            ImageView ivIcon = helper.getView(R.id.ivIcon);
            TextView tvName = helper.getView(R.id.tvName);
            TextView tvType = helper.getView(R.id.tvType);
            TextView tvSize = helper.getView(R.id.tvSize);
            // needsize is held as a string and parsed to a long before formatting.
            tvSize.setText(FileUtil.formatFileSize(Long.valueOf(item.getNeedsize())));
            // The icon is fetched from the URL built by the API object, drawn with rounded corners
            // of radius 6.
            GlideImageUtils.loadImageFromInternetRound(mContext, API.getInstance().getCosUrl(item.getIcon()), ivIcon, 6);
            tvName.setText(item.getGamename());
            tvType.setText(item.getEmulatorshortname());
            DownloadProgressButton mDownloadProgressButton = helper.getView(R.id.mDownloadProgressButton);
            mDownloadProgressButton.setCurrentText("发送");
            mDownloadProgressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 支持单文件和目录两种格式
                    String filePath = GameListHelper.getGameSavePath(item).getAbsolutePath();
                    File file = new File(filePath);

                    // Nothing happens on click until a group has formed with this device as a
                    // client.
                    if (wifiP2pInfo != null) {
                        // 如果文件不存在，尝试查找目录格式
                        if (!file.exists()) {
                            // 去掉扩展名和可能的 .zip 后缀，查找目录
                            String possibleDirPath = filePath.substring(0, filePath.lastIndexOf("."));
                            // 如果还有 .zip，去掉再查找
                            if (possibleDirPath.lastIndexOf(".zip") > 0) {
                                possibleDirPath = possibleDirPath.substring(0, possibleDirPath.lastIndexOf(".zip"));
                            }
                            File dir = new File(possibleDirPath);
                            if (dir.exists() && dir.isDirectory()) {
                                file = dir;
                            } else {
                                showToast("文件不存在或路径错误");
                                return;
                            }
                        }

                        // 处理目录：递归计算目录大小
                        long fileSize;
                        // Directories are sized recursively so the transfer can announce the total
                        // byte count of every file inside.
                        if (file.isDirectory()) {
                            fileSize = calculateDirectorySize(file);
                            Log.e(TAG, "📁 目录大小: " + fileSize + " 字节 (递归计算)");
                        } else {
                            fileSize = file.length();
                            Log.e(TAG, "📄 文件大小: " + fileSize + " 字节");
                        }

                        // 检查文件是否为空
                        if (fileSize == 0) {
                            showToast("文件为空，无法发送");
                            return;
                        }

                        Log.e(TAG, "📤 准备发送: " + file.getPath());
                        Log.e(TAG, "  是否目录: " + file.isDirectory());
                        Log.e(TAG, "  大小: " + fileSize + " 字节");

                        // The transfer record carries the path, the computed size and the game
                        // entry to the client task.
                        FileTransfer fileTransfer = new FileTransfer(file.getPath(), fileSize, item);
                        WifiClientTask client = new WifiClientTask(SendFileActivity.this, fileTransfer);
                        // The task connects to the group owner's host address taken from the
                        // stored connection info.
                        client.execute(wifiP2pInfo.groupOwnerAddress.getHostAddress());
                    }
                }
            });
        }
    };
}
