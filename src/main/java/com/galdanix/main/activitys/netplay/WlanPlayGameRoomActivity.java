/*
 * Runs a LAN netplay room where this device either hosts or joins a game. Hosting creates a
 * NetplayServerHandler whose "started" callback connects this device's own client to the loopback
 * address and shows the LAN address as text and as a QR code. Joining parses "ip:port", typed in
 * or scanned, and connects the client to it. The client handler comes from binding NPService and
 * registering callbacks that update the player list, ping and ready state, and launch a game
 * activity by reflection when the game starts. The fields serverIp, defaultPort,
 * mNetplayServerHandler (non-null means host) and netplayClientHandler are shared across these
 * paths. exit() tears the room down, and an exit broadcast or the client binder dying closes the
 * activity.
 */
package com.galdanix.main.activitys.netplay;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.king.zxing.CaptureActivity;
import com.king.zxing.util.CodeUtils;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.adapters.NetRoomPlayerAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.NetplayMode;
import com.galdanix.runtime.netplay.client.ConnectStatus;
import com.galdanix.runtime.netplay.client.INetplayClientHandler;
import com.galdanix.runtime.netplay.client.callbacks.ClientConnectStatusChangeCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.GameStartCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.LoginOnlineRoomCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.NetStatusUpdateCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.OnlineRoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.PlayerReadyStatusChangeCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.server.NetplayServerHandler;
import com.galdanix.runtime.netplay.server.ServerStatus;
import com.galdanix.runtime.netplay.server.callbacks.ServerStatusChangeCallbackImpl;
import com.galdanix.runtime.netplay.service.NPService;
import com.galdanix.runtime.utils.NetworkUtil;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.lang.reflect.Method;
import java.util.List;

public class WlanPlayGameRoomActivity extends BaseActivity
{
    private final static String TAG = "WlanPlayGameRoomActivity";

    /**
     * 游戏房间创建
     */
    public static void start(BaseActivity context, EmuSystem system, String romPath, String gameHash, String gameTitle, String gameListId, String gamePathId)
    {
        BaseApplication.killGameProcess();

        // Each extra is read back by the same key in onInitData: RomPath lands in gameAdsUrl and
        // DataId in gameIdNo, and both are later passed to the game activity's start method.
        Intent intent = new Intent(context, WlanPlayGameRoomActivity.class);
        // The cast picks the Parcelable overload of putExtra, so onInitData reads the system back
        // with getParcelableExtra.
        intent.putExtra("EmuSystem", (Parcelable) system);
        intent.putExtra("DataId", gamePathId);
        intent.putExtra("RomPath", romPath);
        intent.putExtra("GameName", gameTitle);
        intent.putExtra("GameHash", gameHash);
        intent.putExtra("GameId", gameListId);

        context.startActivity(intent);
    }

    private NetRoomPlayerAdapter netRoomPlayerAdapter;
    private TextView tvIp;
    private View lyButtonGroup;
    private Button btnStart;
    private View lyGameGroup;
    private View btnCreate;
    private View btnJoin;
    private View btnExit;
    private INetplayClientHandler netplayClientHandler;

    {
        // Registration runs in an instance initializer because AndroidX requires
        // registerForActivityResult before the activity starts, and romScanLaunch is final, so it
        // must be assigned during construction.
        romScanLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                try {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String content = result.getData().getStringExtra("SCAN_RESULT");
                        String[] ipStr = content.split(":");
                        if (ipStr.length < 2) {
                            ToastUtils.showShortToast(mContext, "加入失败，您可尝试手动输入IP+端口，例如:192.168.1.1:8855");
                            return;
                        }
                        // The scanned host and port overwrite the shared serverIp and defaultPort,
                        // so the game start callback later passes this host as ServerIp. A
                        // non-numeric port makes parseInt throw, and the catch below reports that
                        // as a failed join.
                        serverIp = ipStr[0];
                        defaultPort = Integer.parseInt(ipStr[1]);
                        // Uses the same connection arguments as the host's loopback connect and
                        // the typed join, so every player in the room connects with identical
                        // settings.
                        connect2Server(serverIp, defaultPort, defaultConnectProtocol, 1, frameInterval, gameHash, emuSystem.getCoreName().name(), 3);
                    }
                    else {
                        ToastUtils.showShortToast(mContext, "二维码识别失败,请重新扫描二维码!");
                    }
                }
                catch (Exception e) {
                    ToastUtils.showShortToast(mContext, "加入失败~!");
                }
            }
        });
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_wlanplay_gameroom;
    }


    @Override
    public void onInitData()
    {
        gameHash = getIntent().getStringExtra("GameHash");
        gameName = getIntent().getStringExtra("GameName");
        gameId = getIntent().getStringExtra("GameId");
        gameIdNo = getIntent().getStringExtra("DataId");
        gameAdsUrl = getIntent().getStringExtra("RomPath");
        emuSystem = getIntent().getParcelableExtra("EmuSystem");

        tvTitle.setText(gameName);
    }

    @Override
    public void onInitView(View savedViewInstance, Bundle savedInstanceState)
    {
        btnStart = findViewById(R.id.btnStart);
        btnCreate = findViewById(R.id.btnCreate);
        btnJoin = findViewById(R.id.btnJoin);
        btnExit = findViewById(R.id.btnExit);
        lyButtonGroup = findViewById(R.id.lyButtonGroup);
        lyGameGroup = findViewById(R.id.lyGameGroup);
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        tvTitle = findViewById(R.id.tvTitle);
        tvIp = findViewById(R.id.tvIp);
        lyServerIp = findViewById(R.id.lyServerIp);
        // The host IP row stays hidden until the server reports it has started.
        lyServerIp.setVisibility(View.INVISIBLE);
        btnQRCodeDisplay = findViewById(R.id.btnQRCodeDisplay);

        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        //方向 主轴为水平方向，起点在左端。
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        //主轴从起点开始布局
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        // animateChange finishes both holders at once and returns false, so per-item updates such
        // as ping and ready state redraw in place without the default change animation.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                         ItemHolderInfo preInfo, ItemHolderInfo postInfo)
            {
                dispatchChangeFinished(oldHolder, true);
                dispatchChangeFinished(newHolder, false);
                return false;
            }
        });
        //对 item 的对齐方式
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        // 为 RecyclerView 设置 LayoutManager
        mRecyclerView.setLayoutManager(flexboxLayoutManager);

        // 设置适配器
        netRoomPlayerAdapter = new NetRoomPlayerAdapter();
        netRoomPlayerAdapter.bindToRecyclerView(mRecyclerView);

        // The receiver is registered while the views are built, so an exit broadcast can close the
        // room at any point afterwards.
        registerGameExitBroadcast();
    }

    /**
     * An intent carrying this action closes the room, and its optional "message" extra is shown to
     * the user first.
     */
    private final static String EXIT_GAME_BROADCAST_ACTION = "exit_game_room_0";

    private BroadcastReceiver gameExitReceiver;

    public void registerGameExitBroadcast()
    {
        //注册游戏进程退出广播
        getContext().registerReceiver(gameExitReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // isGameExit is set before anything else so the binder death recipient, which may
                // fire as the game process goes away, does not show a second dialog.
                isGameExit = true;
                // The receiver unregisters itself on its first delivery and clears the field, so
                // onDestroy's null check skips a second unregister.
                getContext().unregisterReceiver(this);
                gameExitReceiver = null;

                String message = intent.getStringExtra("message");
                // With no message the activity finishes at once; otherwise the message is shown
                // and finish runs when the user confirms.
                if (TextUtils.isEmpty(message)) {
                    finish();
                }
                else {
                    DialogUtils.showTipsOkDialog(getContext(),
                            ResourcesManager.getString(getContext(), R.string.dialog_hint_title),
                            message,
                            () -> {
                                finish();
                            }
                    );
                }
            }
        }, new IntentFilter(EXIT_GAME_BROADCAST_ACTION));
    }

    /**
     * Creates the server handler at most once and registers its status callback before startServer
     * is called from the create-room dialog. A non-null handler also marks this device as host,
     * which changes the start button's label and action.
     */
    private void createServerHandler()
            throws RemoteException
    {
        if (mNetplayServerHandler == null) {

            mNetplayServerHandler = new NetplayServerHandler();
            mNetplayServerHandler.registerServerStatusChangeCallback(Process.myPid(), hashCode(), new ServerStatusChangeCallbackImpl()
            {
                @Override
                public void onServerStatusChanged(int serverStatus)
                {
                    // The int status is mapped to the enum by ordinal, and every status other than
                    // SERVER_STATUS_STARTED is ignored.
                    ServerStatus status = ServerStatus.values()[serverStatus];
                    switch (status) {
                        case SERVER_STATUS_STARTED: {

                            try {
                                // The host joins its own server over the loopback address, while
                                // serverIp keeps the LAN address that other players need.
                                connect2Server("127.0.0.1", defaultPort, defaultConnectProtocol, 1, frameInterval, gameHash, emuSystem.getCoreName().name(), 3);
                            }
                            catch (RemoteException e) {
                                ToastUtils.showShortToast(mContext, "创建失败~!");
                                return;
                            }

                            showServerCreateSuccessDialog();
                            lyServerIp.setVisibility(View.VISIBLE);
                            String ipStr = String.format("主机IP：%s:%d", serverIp, defaultPort);
                            tvIp.setText(ipStr);
                            break;
                        }
                    }
                }
            });
        }
    }
    private String gameIdNo;
    private String gameHash;
    private String gameAdsUrl;
    private String gameName;
    private String gameId;
    private EmuSystem emuSystem;
    /**
     * Not final: the port dialog, a typed join address and a scanned QR code each overwrite it,
     * and the QR code and IP label read it back.
     */
    private int defaultPort = 8855;
    private final int frameInterval = 1;
    private final int defaultConnectProtocol = 0;

    /**
     * Hands the client handler to the callback, immediately when one is cached and otherwise after
     * NPService binds. The callback may therefore run after this method has returned. On the
     * binding path the death link and every room callback are set up before the caller gets the
     * handler.
     */
    private void getNetplayClientHandler(CommonCallback<INetplayClientHandler> ex)
    {
        if (netplayClientHandler != null) {
            ex.onCall(netplayClientHandler);
            return;
        }

        ServiceConnection mConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                try {
                    netplayClientHandler = INetplayClientHandler.Stub.asInterface(service);
                    // Linking to death lets netplayClientHandlerDeathRecipient close the room if
                    // the process hosting this binder dies.
                    netplayClientHandler.asBinder().linkToDeath(netplayClientHandlerDeathRecipient, 0);

                    // Callbacks are registered before ex.onCall, so events caused by the caller's
                    // connect request reach this activity.
                    initClientHandler();
                    ex.onCall(netplayClientHandler);

                    // After the handoff, a broadcast restricted to this app's package by
                    // setPackage is sent and the service is unbound. The proxy stays cached in
                    // netplayClientHandler.
                    Intent intent = new Intent("NPService.ACTION_SHUTDOWN_SERVICE");
                    intent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(intent);

                    getContext().unbindService(this);
                }
                catch (Exception ex) {
                    PLogger.error(TAG, ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clearing the cache makes the next getNetplayClientHandler call bind the service
                // again.
                netplayClientHandler = null;
            }
        };
        final Intent intent = new Intent(this, NPService.class);
        this.bindService(
                intent,
                mConn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Death notifications arrive on a binder thread, so the dialog is posted to the main thread.
     * The isGameExit guard keeps a normal exit, or an earlier death, from showing a second dialog.
     */
    private final IBinder.DeathRecipient netplayClientHandlerDeathRecipient =
            () -> {

                if (this.isGameExit) return;

                PLogger.error(TAG, "netplayClientHandlerDeathRecipient: game process is dead with uncatch exception .");

                isGameExit = true;
                ThreadManager.getInstance().runOnMainThread(() -> {

                    DialogUtils.showTipsOkDialog(getContext(),
                            ResourcesManager.getString(getContext(), R.string.dialog_hint_title),
                            "游戏进程意外终止,已自动退出联机!",
                            () -> {
                                finish();
                            }
                    );
                });
            };

    private boolean isGameStarted = false;
    private boolean isGameExit = false;
    /**
     * Looks up a public static start(Context, EmuSystem, five Strings, Bundle, boolean) on the
     * target class and invokes it with a null receiver. isGameStarted limits this to one launch
     * per room activity. A reflection failure is only logged and leaves the flag false, so a later
     * game start event can try again.
     */
    private void startGameActivity(Class<?> clazz, Bundle extras)
    {
        try {

            if (!isGameStarted) {
                Method start = clazz.getMethod("start",
                        Context.class, EmuSystem.class,
                        String.class, String.class, String.class, String.class, String.class, Bundle.class, boolean.class);

                // Launches from the application's current foreground activity and passes the ROM
                // path held in gameAdsUrl, the title, both ids, a null string, the extras bundle
                // and false.
                start.invoke(null,
                        BaseApplication.getInstance().getCurrentActivity(),
                        emuSystem,
                        gameAdsUrl, gameName, gameId, gameIdNo, null, extras, false);

                isGameStarted = true;
            }
        }
        catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    private void initClientHandler()
            throws RemoteException
    {
        // Each callback is registered under this process id and this activity's hashCode.
        netplayClientHandler.registerClientConnectStatusChangeCallback(Process.myPid(), hashCode(), new ClientConnectStatusChangeCallbackImpl() {
            @Override
            public void onConnectStatusChange(int connectStatus)
            {
                PLogger.info(TAG, "onConnectStatusChange:" + ConnectStatus.values()[connectStatus] + " ");
            }
        });

        netplayClientHandler.registerLoginOnlineRoomCallback(Process.myPid(), hashCode(), new LoginOnlineRoomCallbackImpl() {
            @Override
            public void onLoginGameRoomSuccess()
            {
                PLogger.info(TAG, "onLoginGameRoomSuccess");
                lyButtonGroup.setVisibility(View.GONE);
                lyGameGroup.setVisibility(View.VISIBLE);
                // The host sees "开始游戏" and other players see "准备", which matches what btnStart's
                // click handler sends: a start request or a ready request.
                btnStart.setText(mNetplayServerHandler == null ? "准备" : "开始游戏");
            }

            @Override
            public void onLoginGameRoomFailed(String message)
            {
                PLogger.error(TAG, message);
                ToastUtils.showShortToast(mContext, message);
            }
        });

        netplayClientHandler.registerOnlineRoomInfoUpdateCallback(Process.myPid(), hashCode(), new OnlineRoomInfoUpdateCallbackImpl() {
            @Override
            public void onRoomInfoUpdate(List<NPPlayer> roomInfo)
            {
                PLogger.info(TAG, "onRoomInfoChange: {}", roomInfo.toString());
                // Each room update replaces the whole player list in the adapter.
                netRoomPlayerAdapter.setNewData(roomInfo);
            }
        });

        netplayClientHandler.registerGameStartCallback(Process.myPid(), hashCode(), new GameStartCallbackImpl() {
            @Override
            public void onGameStart()
            {
                PLogger.info(TAG,"onGameLaunch");

                Bundle bundle = new Bundle();
                // The client binder is passed to the game activity so the game can keep using the
                // same netplay connection.
                bundle.putBinder("NetplayClientHandler", netplayClientHandler.asBinder());

                // Systems in SERVER netplay mode always use the Retro activity without a ServerIp.
                // Other systems pick an activity by core name: ppsspp uses Psp, citra uses Citra,
                // and any other core only gets a toast.
                if (emuSystem.netplayMode() == NetplayMode.SERVER) {
                    startGameActivity(RetroWlanPlayGameActivity.class, bundle);
                    return;
                }

                Class<?> clazz = null;
                if (emuSystem.getCoreName().name().equals(CoreName.ppsspp.name())) {
                    clazz = PspWlanPlayGameActivity.class;
                }
                else if (emuSystem.getCoreName().name().equals(CoreName.citra.name())) {
                    clazz = CitraWlanPlayGameActivity.class;
                }

                if (clazz == null) {
                    ToastUtils.showLongToast(mContext, "启动游戏失败,当前核心不支持联机模式,请尝试更换支持的模拟器核心!");
                    return;
                }

                // Only the core-specific activities receive the host address; for the host itself
                // this is its LAN address, not the loopback address.
                bundle.putString("ServerIp", serverIp);
                startGameActivity(clazz, bundle);
            }

            @Override
            public void onGameStartError(int code, String message)
            {
                // The error toast is posted to the main thread before it is shown.
                ThreadManager.getInstance().runOnMainThread(() -> {
                    ToastUtils.showShortToast(mContext, message);
                });
            }
        });

        netplayClientHandler.registerNetStatusUpdateCallback(Process.myPid(), hashCode(), new NetStatusUpdateCallbackImpl() {
            @Override
            public void onNetStatusUpdate(int position, int ping)
            {
                // position is the player's index in the adapter's list.
                netRoomPlayerAdapter.updatePing(position, ping);
            }
        });

        netplayClientHandler.registerPlayerReadyStatusChangeCallback(Process.myPid(), hashCode(), new PlayerReadyStatusChangeCallbackImpl() {
            @Override
            public void onPlayerReadyStatusChange(int position, boolean isReady, boolean self)
            {
                netRoomPlayerAdapter.updateReadyStatus(position, isReady);
                // self is true only for this device's own player, so only that change flips the
                // button between ready and cancel-ready.
                if (self) {
                    btnStart.setText(isReady ? "取消准备" : "准备");
                }
            }
        });
    }
    private final ActivityResultLauncher<Intent> romScanLaunch;
    /**
     * Once camera permission is granted the scanner opens through romScanLaunch; a denial does
     * nothing further.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    romScanLaunch.launch(intent);
                }
            });
    private String serverIp;
    private View btnQRCodeDisplay;
    private View lyServerIp;
    /**
     * Non-null only between a create-room click and exit(), and the code uses that state to decide
     * the host role.
     */
    private NetplayServerHandler mNetplayServerHandler;
    private TextView tvTitle;

    @Override
    public void onInitListener()
    {
        btnCreate.setOnClickListener(view -> {

            try {
                createServerHandler();
            }
            catch (RemoteException e) {
                ToastUtils.showShortToast(mContext, "创建失败~!");
                return;
            }

            serverIp = NetworkUtil.getLocalIpAddress(getContext());
            // When no local address is found the flow stops before the dialog, and the handler
            // created above is kept for the next attempt.
            if (TextUtils.isEmpty(serverIp)) {
                ToastUtils.showShortToast(mContext, "获取IP地址失败");
                return;
            }

            showCreateServerDialog(() -> {
                try {
                    mNetplayServerHandler.startServer("0.0.0.0",
                            defaultPort, defaultConnectProtocol, 1, frameInterval);
                }
                catch (Exception e) {
                    ToastUtils.showShortToast(mContext, "创建失败~!");
                }
            });
        });

        btnJoin.setOnClickListener(view -> {
            showJoinRoomDialog();
        });

        btnStart.setOnClickListener(view -> {
            try {
                if (mNetplayServerHandler != null) netplayClientHandler.requestStartGame();
                else netplayClientHandler.requestReadyGame();
            }
            catch (Exception e) {
                ToastUtils.showShortToast(mContext, "开始游戏失败~!");
            }
        });

        // Tears down both handlers, then returns the screen to its pre-room state: no players, the
        // create/join buttons shown and the room and IP rows hidden.
        btnExit.setOnClickListener(view -> {
            exit();

            netRoomPlayerAdapter.setNewData(null);
            lyButtonGroup.setVisibility(View.VISIBLE);
            lyGameGroup.setVisibility(View.GONE);
            lyServerIp.setVisibility(View.GONE);
        });

        btnQRCodeDisplay.setOnClickListener(view -> {
            showServerCreateSuccessDialog();
        });

        findViewById(R.id.btnBack).setOnClickListener(new NoDoubleClickListener()
        {
            @Override
            protected void onNoDoubleClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Destroys the server before the client and nulls each one, so the next create or join builds
     * fresh handlers. An exception from the server's destroy skips the client step and is only
     * logged.
     */
    private void exit()
    {
        try {
            if (mNetplayServerHandler != null) {
                mNetplayServerHandler.destroy();
                mNetplayServerHandler = null;
            }

            if (netplayClientHandler != null) {
                netplayClientHandler.destroy();
                netplayClientHandler = null;
            }
        }
        catch (Exception e) {
            PLogger.error(TAG, "exit error: {}", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver may already have unregistered itself after an exit broadcast, and the null
        // check covers that case.
        if (gameExitReceiver != null) {
            getContext().unregisterReceiver(gameExitReceiver);
            gameExitReceiver = null;
        }
        exit();
    }

    /**
     * The connect request runs inside the handler callback, so it may happen after this method
     * returns. Failures of the remote call become a toast there instead of being thrown to the
     * caller.
     */
    private void connect2Server(String serverIp, int port, int connectProtocol, int useFec, int frameInterval, String gameHash, String coreStr, int sizedPacketEnable)
            throws RemoteException
    {
        getNetplayClientHandler(handler -> {
            try {
                handler.connect2LocalServer(
                        serverIp,
                        port,
                        connectProtocol,
                        useFec,
                        frameInterval,
                        gameHash,
                        coreStr,
                        sizedPacketEnable);
            }
            catch (Exception e) {
                ToastUtils.showShortToast(mContext, "连接服务器失败~!");
            }
        });
    }

    private void showServerCreateSuccessDialog()
    {
        View qrView = LayoutInflater.from(mContext).inflate(R.layout.dialog_server_qrcode_display, null);

        ImageView ivQRImage = qrView.findViewById(R.id.ivQRImage);
        //扫描二维码，类似 127.0.0.1：443的格式
        Bitmap bitmap = CodeUtils.createQRCode(serverIp + ":" + defaultPort, DpPxConvertUtil.dip2px(mContext, 120.0F), null);
        ivQRImage.setImageBitmap(bitmap);

        TextView tvHint = qrView.findViewById(R.id.tvHint);
        tvHint.setText("让小伙伴扫描上方二维码或\n输入ip地址:" + serverIp + ":" + defaultPort);

        new AlertDialog.Builder(this)
                .setView(qrView)
                .setNegativeButton(ResourcesManager.getString(mContext, R.string.str_ok), null)
                .create().show();
    }

    /**
     * The dialog offers two ways in: OK parses a typed "ip:port" and connects, and the QR button
     * opens the camera scanner.
     */
    private void showJoinRoomDialog()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_jion_room, null);
        View btnQRCode = view.findViewById(R.id.btnQRCode);
        EditText edIp = view.findViewById(R.id.edIp);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("加入房间")
                .setNegativeButton(ResourcesManager.getString(mContext, R.string.str_cancel), null)
                .setPositiveButton(ResourcesManager.getString(mContext, R.string.str_ok), (dialog, which) -> {
                    try {
                        if (TextUtils.isEmpty(edIp.getText())) {
                            ToastUtils.showShortToast(mContext, "请输入正确的IP地址格式如:192.168.1.1:8855");
                            return;
                        }

                        String ipStr = edIp.getText().toString();
                        String[] ipStrArr = ipStr.split(":");

                        if (ipStrArr.length < 2) {
                            ToastUtils.showShortToast(mContext, "请输入正确的IP地址格式如:192.168.1.1:8855");
                            return;
                        }

                        // Like a scanned code, a typed address overwrites the shared serverIp and
                        // defaultPort before connecting.
                        serverIp = ipStrArr[0];
                        defaultPort = Integer.parseInt(ipStrArr[1]);

                        connect2Server(serverIp, defaultPort, defaultConnectProtocol, 1, frameInterval,
                                gameHash, emuSystem.getCoreName().name(), 3);
                    }
                    catch (Exception e) {
                        ToastUtils.showShortToast(mContext, "加入失败~!");
                    }
                }).create();

        alertDialog.show();

        // Without camera permission, the button shows an extra hint when Android suggests a
        // rationale, requests the permission and closes the dialog. Scanning then starts from the
        // permission callback if the user grants it.
        btnQRCode.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                        Manifest.permission.CAMERA)) {
                    ToastUtils.showShortToast(mContext, "请至权限中心打开本应用的相机访问权限");
                }
                requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                alertDialog.dismiss();
                return;
            }

            Intent intent = new Intent(mContext, CaptureActivity.class);
            romScanLaunch.launch(intent);
            alertDialog.dismiss();
        });
    }

    /**
     * Each edit in the port field is validated, and a value from 1 to 65535 is stored in
     * defaultPort at once, so it stays even when the dialog is cancelled. Only OK runs
     * sucRunnable.
     */
    private void showCreateServerDialog(Runnable sucRunnable)
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_server_create_config, null);

        EditText edPort = view.findViewById(R.id.edPort);
        edPort.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Empty text leaves defaultPort unchanged.
                if (TextUtils.isEmpty(editable))
                    return;

                int port = Integer.parseInt(editable.toString());

                // An out-of-range value such as "70000" is replaced with the current defaultPort,
                // for example "8855". The watcher is removed around setText so the reset does not
                // trigger itself again.
                if (port <= 0 || port > 65535) {
                    edPort.removeTextChangedListener(this);
                    edPort.setText(String.valueOf(defaultPort));
                    edPort.addTextChangedListener(this);
                    return;
                }
                defaultPort = port;
            }
        });

        new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("创建房间")//设置提示的title
                .setNegativeButton(ResourcesManager.getString(mContext, R.string.str_cancel), null)//设置取消的点击事件
                .setPositiveButton(ResourcesManager.getString(mContext, R.string.str_ok), (dialog, which) -> {
                    if (sucRunnable != null)
                        sucRunnable.run();
                }).create().show();
    }
}
