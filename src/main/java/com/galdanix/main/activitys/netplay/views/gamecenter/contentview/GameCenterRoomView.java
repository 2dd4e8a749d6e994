/*
 * Shows one netplay game room inside the game center: a four-column player grid, a start or ready
 * button, an optional save-state picker and a chat button. It keeps roomInfo current through
 * callbacks registered on the room handler and reacts to their launch, exit and chat events. When
 * the launch callback fires, SERVER mode binds NPService to get a netplay client, logs into the
 * remote room, then opens RetroNetplayGameActivity. N2N mode first obtains VPN permission, starts
 * N2NService, and opens the PSP or Citra activity when the tunnel reports it has started. Both
 * paths end in startGameActivity, which passes the room binders and the confirmed save path and
 * then detaches this view's room callbacks. Exit can arrive through the room handler, a per-room
 * broadcast or the death of the client process; isGameExit makes sure the last two are handled
 * only once.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.CitraNetplayGameActivity;
import com.galdanix.main.activitys.netplay.PspNetplayGameActivity;
import com.galdanix.main.activitys.netplay.RetroNetplayGameActivity;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterRoomAdapter;
import com.galdanix.main.activitys.netplay.views.gamecenter.helper.GameRoomHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.CloudStateListener;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.managers.StateManager;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.GroMoreAdHelper;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.CustomCheckBox;
import com.galdanix.n2n.mode.EdgeCmd;
import com.galdanix.n2n.mode.EdgeStatus;
import com.galdanix.n2n.mode.N2NSettingInfo;
import com.galdanix.n2n.service.N2NService;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.NetplayMode;
import com.galdanix.runtime.netplay.client.INetplayClientHandler;
import com.galdanix.runtime.netplay.client.callbacks.LoginOnlineRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ChatMessageCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ExitRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.GameLaunchCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.netplay.service.NPService;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class GameCenterRoomView extends BaseContentView {

    private static final String TAG = "GameCenterRoomView";

    private final EmuSystem emuSystem;
    private final String romPath;
    private final GameInfo gameInfo;

    /**
     * Replaced by every onRoomInfoUpdate call, so the subtitle, the button labels and the
     * launch-mode choice always read the latest room snapshot.
     */
    private NPRoom roomInfo;

    private TextView btnStart;
    private View btnState;
    private ImageView icStateLoaded;
    private TextView tvStateText;
    private final IGameCenterRoomHandler gameCenterRoomHandler;
    /**
     * Set only after the reflective start call returns without an exception; it stops a second
     * launch, for example when the N2N tunnel reports onStart more than once.
     */
    private boolean isGameStarted = false;
    private View vMessageHint;
    private GameRoomTabView gameRoomTabView;
    private GameCenterRoomAdapter gameCenterRoomAdapter;
    /**
     * The entry picked in the save-state dialog. It becomes usable only once
     * checkStateIsAlreadyExist turns it into saveStatePath.
     */
    private StateEntity saveState;
    /**
     * Local file path handed to the game activity; null or empty means the game starts without a
     * save, and updateStateStatus switches its label on this value alone.
     */
    private String saveStatePath;
    /**
     * Once a reward ad has completed, later taps on the save button open the dialog straight away
     * for as long as this view lives.
     */
    private boolean isAdComplete = false;
    /**
     * Shared by the exit broadcast and the binder death recipient, so whichever fires first
     * handles the exit and the other one returns.
     */
    private boolean isGameExit = false;

    private final GameCenterHandler gameCenterHandler;

    /**
     * Kept in a field so that onDestroy can unregister it if the broadcast never arrived; the
     * receiver clears the field itself when it runs.
     */
    private BroadcastReceiver gameExitReceiver;

    /**
     * Only stores its collaborators; the child views are looked up later in onInitView.
     */
    public GameCenterRoomView(Context context, IGameCenterRoomHandler gameCenterRoomHandler, NPRoom roomInfo,
                              GameCenterHandler gameCenterHandler, EmuSystem emuSystem, GameInfo gameInfo,
                              String romPath) {
        super(context);
        this.gameCenterRoomHandler = gameCenterRoomHandler;
        this.gameCenterHandler = gameCenterHandler;
        this.roomInfo = roomInfo;
        this.emuSystem = emuSystem;
        this.gameInfo = gameInfo;
        this.romPath = romPath;
    }

    /**
     * Fires on a binder thread when the netplay client's process dies, so the exit and its dialog
     * are posted to the main thread.
     */
    private final IBinder.DeathRecipient netplayClientHandlerDeathRecipient = () -> {
        if (isGameExit) {// 如果游戏已经退出了，就不在重复处理
            return;
        }
        PLogger.error(TAG, "netplayClientHandlerDeathRecipient: game process is dead with uncatch exception .");
        isGameExit = true;
        ThreadManager.getInstance().runOnMainThread(() -> doExit("游戏进程意外终止,已自动退出联机房间!"));
    };

    /**
     * Binds NPService with BIND_AUTO_CREATE and hands the resulting client interface to the
     * callback exactly once per connection. After the callback returns, it sends the
     * package-scoped shutdown broadcast and unbinds. Any work that needs the client, such as
     * registering login callbacks and connecting, must therefore be started synchronously inside
     * the callback.
     */
    private void getNetplayClientHandler(CommonCallback<INetplayClientHandler> callback) {
        ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                INetplayClientHandler netplayClientHandler = INetplayClientHandler.Stub.asInterface(iBinder);
                try {
                    // A RemoteException here is only logged, and the callback still receives the
                    // client without a death link.
                    netplayClientHandler.asBinder().linkToDeath(netplayClientHandlerDeathRecipient, 0);
                } catch (RemoteException e) {
                    PLogger.error(TAG, e);
                }

                callback.onCall(netplayClientHandler);
                Intent shutdownIntent = new Intent("NPService.ACTION_SHUTDOWN_SERVICE");
                // Setting the package limits delivery of the shutdown action to receivers inside
                // this app.
                shutdownIntent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(shutdownIntent);
                getContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        Intent intent = new Intent(getContext(), NPService.class);
        // BIND_IMPORTANT raises the priority of the service process while this binding exists; the
        // binding is dropped right after the first connection.
        getContext().bindService(intent, mConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onInitView() {
        try {
            // The tab view is created here but shown only when the chat button added in
            // setupTitleBarBtnItem is tapped.
            gameRoomTabView = new GameRoomTabView(getContext(), false, gameCenterRoomHandler, gameCenterHandler);
            RecyclerView listView = findViewById(R.id.rvPlayerList);
            listView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            // The adapter is given the local player id. Its kick and role-change hooks forward the
            // request to the room handler, and only failures reach the user, as a toast.
            gameCenterRoomAdapter = new GameCenterRoomAdapter(gameCenterRoomHandler.getPlayerId()) {
                @Override
                public void onRemovePlayer(NPPlayer remotePlayer) {
                    try {
                        gameCenterRoomHandler.kickOutPlayer(remotePlayer.getPlayerId(), new OperationResultCallbackImpl() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int code, String msg) {
                                ToastUtils.showShortToast(getContext(), msg);
                            }
                        });
                    } catch (RemoteException e1) {
                        PLogger.error(TAG, e1);
                    }
                }

                @Override
                public void onRoleUpdate(int role) {
                    try {
                        gameCenterRoomHandler.updatePlayerRole(role, new OperationResultCallbackImpl() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int code, String msg) {
                                ToastUtils.showShortToast(getContext(), msg);
                            }
                        });
                    } catch (RemoteException e1) {
                        PLogger.error(TAG, e1);
                    }
                }
            };

            gameCenterRoomAdapter.bindToRecyclerView(listView);

            btnStart = findViewById(R.id.btnStart);
            btnState = findViewById(R.id.btnState);
            icStateLoaded = findViewById(R.id.icStateLoaded);
            tvStateText = findViewById(R.id.tvStateText);

            // Called once while the view is being built, before any launch path can run.
            BaseApplication.killGameProcess();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Resolves saveState into saveStatePath. With no selection the path is cleared; with a local
     * path in getData it is used directly. When getData starts with "http", the cloud state is
     * downloaded with a progress dialog first. On a successful download, saveState is replaced
     * with the returned entity and its data becomes the path; on failure the path is cleared and a
     * toast is shown.
     */
    private void checkStateIsAlreadyExist() {
        if (saveState == null) {
            saveStatePath = null;
            updateStateStatus();
            return;
        }
        if (!saveState.getData().startsWith("http")) {
            saveStatePath = saveState.getData();
            updateStateStatus();
            return;
        }
        BaseApplication.getInstance().getCurrentActivity().showLoading("正在下载云存档");

        StateManager.startDownload(getContext(), saveState, new CloudStateListener() {
            @Override
            public void onSuccess(StateEntity stateEntity) {
                // The download listener may run off the main thread, so only field assignments
                // happen here and the view update is posted to the main thread.
                saveState = stateEntity;
                saveStatePath = stateEntity.getData();
                BaseApplication.getInstance().getCurrentActivity().hideLoading();
                ThreadManager.getInstance().runOnMainThread(() -> updateStateStatus());
            }

            @Override
            public void onFail() {
                saveStatePath = null;
                BaseApplication.getInstance().getCurrentActivity().hideLoading();
                ThreadManager.getInstance().runOnMainThread(() -> {
                    ToastUtils.showLongToast(getContext(), "云存档下载失败");
                    updateStateStatus();
                });
            }

            @Override
            public void onProgress(int percent) {
                // Updates the same loading dialog that was opened above, for example the label
                // reaches "…50%" with the bar at 50.
                BaseApplication.getInstance().getCurrentActivity().setLoadingDialogProgress("正在下载云存档" + percent + "%", percent);
            }
        });
    }

    /**
     * A null or empty path hides the loaded icon and shows the "load save" label; any other value
     * shows the icon and the "save loaded" label.
     */
    private void updateStateStatus() {
        if (TextUtils.isEmpty(saveStatePath)) {
            icStateLoaded.setVisibility(View.GONE);
            tvStateText.setText("加载存档");
        } else {
            icStateLoaded.setVisibility(View.VISIBLE);
            tvStateText.setText("存档已加载");
        }
    }

    /**
     * Does nothing when no current activity exists, so a launch error at that moment shows no
     * spinner instead of crashing.
     */
    private void showLoading(String hint) {
        BaseActivity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.showLoading(hint);
    }

    private void hideLoading() {
        BaseActivity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.hideLoading();
    }

    /**
     * Runs on init and on every room update, rebuilding the player grid from GameRoomHelper and
     * marking the owner.
     */
    private void updateRoomInfo() {
        try {
            List<NPPlayer> playerList = GameRoomHelper.getPlayerList(roomInfo);

            gameCenterRoomAdapter.updateMasterId(roomInfo.getRoomOwnerPlayerId());
            gameCenterRoomAdapter.setNewData(playerList);
            // Label choice: the owner always sees "start game". Otherwise a room with startTime >
            // 0 shows "enter game". Failing both, the label shows "cancel ready" or "ready"
            // depending on the player's ready flag.
            btnStart.setText(gameCenterRoomHandler.isRoomOwner() ? "开始游戏" : (roomInfo.getStartTime() > 0 ? "进入游戏" : (gameCenterRoomHandler.isReady() ? "取消准备" : "准备")));
            // The listener is replaced on each refresh and asks the handler for ownership at click
            // time, not when the label was chosen.
            btnStart.setOnClickListener(v -> {
                try {
                    if (gameCenterRoomHandler.isRoomOwner()) {
                        showLoading("正在启动游戏...");
                        // On success the spinner stays up; it is cleared later by the launch paths
                        // or their error handlers. Only an error here hides it at once.
                        gameCenterRoomHandler.startGame(new OperationResultCallbackImpl() {
                            @Override
                            public void onSuccess() {
                                // do nothing
                            }

                            @Override
                            public void onError(int code, String msg) {
                                hideLoading();
                                ToastUtils.showShortToast(getContext(), msg);
                            }
                        });
                    } else {
                        // Non-owners always send readyGame, including when the label reads "enter
                        // game".
                        gameCenterRoomHandler.readyGame(new OperationResultCallbackImpl() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(int code, String msg) {
                                ToastUtils.showShortToast(getContext(), msg);
                            }
                        });
                    }
                } catch (Exception e1) {
                    PLogger.error(TAG, e1);
                }
            });

            // The save button is shown to every player in N2N mode and only to the owner in other
            // modes.
            if (roomInfo.getGameMode() == NetplayMode.N2N || gameCenterRoomHandler.isRoomOwner()) {
                btnState.setVisibility(View.VISIBLE);
                btnState.setOnClickListener(v -> {
                    if (isAdComplete) {
                        showGameStateDialog();
                        return;
                    }
                    // The first tap explains the ad requirement. Confirming plays a reward ad, and
                    // only a completed ad sets isAdComplete and opens the picker.
                    DialogUtils.showTipsDialog(getContext(),
                            ResourcesManager.getString(getContext(), R.string.dialog_hint_title),
                            "在联机游戏中加载存档会占用一定的服务器资源。为了保障服务器的稳定运行，我们需要您先观看一段视频广告。感谢您的理解与支持！", null, () -> {
                                showAdSupport(new Runnable() {
                                    @Override
                                    public void run() {
                                        isAdComplete = true;
                                        showGameStateDialog();
                                    }
                                });
                            });
                });
            } else {
                btnState.setVisibility(View.GONE);
                btnState.setOnClickListener(null);
                // Clearing both fields here means a player who loses save access, such as a
                // non-owner in SERVER mode, launches with no save path even after choosing one
                // earlier.
                saveState = null;
                saveStatePath = null;
            }

            updateStateStatus();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * The success runnable is passed through to the ad helper; a load failure only shows a retry
     * toast, and isAdComplete stays false.
     */
    private void showAdSupport(Runnable onSuccess) {

        GroMoreAdHelper.getInstance(getContext()).loadRewardAd(BaseApplication.getInstance().getCurrentActivity(), onSuccess, () -> com.luck.picture.lib.utils.ToastUtils.showToast(getContext(), "加载广告失败,请重试!"));
    }

    /**
     * The picker runs after StateManager.syncStates completes, then checks that a usable activity
     * still exists, because the sync may finish after the screen has closed.
     */
    private void showGameStateDialog() {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StateManager.syncStates(getContext(), () -> {
            Activity activity = null;
            if (getContext() instanceof Activity) {
                activity = (Activity) getContext();
            } else {
                activity = BaseApplication.getInstance().getCurrentActivity();
            }
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // States are looked up by the room's game name, not by the local GameInfo.
            List<StateEntity> saveStateList = GameInfoDatabase.getInstance(getContext()).getGameStateListDao().getStateAllByName(String.valueOf(roomInfo.getGameName()));

            // 只保留与当前核心匹配的存档
            if (emuSystem != null && emuSystem.getCoreName() != null) {
                String coreName = emuSystem.getCoreName().name();
                // States with no core name are kept. Example: with core ppsspp, a state tagged
                // "citra" is dropped, while untagged and "ppsspp" states remain.
                saveStateList = saveStateList.stream().filter(stateEntity -> stateEntity.getCoreName() == null || coreName.equals(stateEntity.getCoreName())).collect(Collectors.toList());
            }

            BaseQuickAdapter<StateEntity, BaseViewHolder> baseQuickAdapter = new BaseQuickAdapter<StateEntity, BaseViewHolder>(R.layout.item_netplay_game_dialog_save_state) {

                @Override
                protected void convert(BaseViewHolder baseViewHolder, StateEntity gameStateEntity) {
                    ImageView imageView = baseViewHolder.getView(R.id.ivIcon);

                    if (!TextUtils.isEmpty(gameStateEntity.getImg())) {

                        // Image paths starting with "http" load from the network; any other
                        // non-empty value is treated as a local file.
                        if (gameStateEntity.getImg().startsWith("http")) {
                            GlideImageUtils.loadImageFromInternetRound(mContext, gameStateEntity.getImg(), imageView, 4);
                        } else {
                            File file = new File(gameStateEntity.getImg());
                            GlideImageUtils.loadImageFromLocalRound(mContext, file, imageView, 4);
                        }
                    } else {
                        imageView.setImageDrawable(null);
                    }
                    TextView tvName = baseViewHolder.getView(R.id.tvName);
                    // Unnamed states get a fallback label: id -1 shows "quick save", and any other
                    // id shows "save N" using the row position plus one, so the third row reads
                    // "save 3".
                    if (TextUtils.isEmpty(gameStateEntity.getStateName())) {
                        if (gameStateEntity.getId() == -1) {
                            tvName.setText("快速存档");
                        } else {
                            tvName.setText("存档" + (baseViewHolder.getBindingAdapterPosition() + 1));
                        }
                    } else {
                        tvName.setText(gameStateEntity.getStateName());
                    }

                    TextView tvDate = baseViewHolder.getView(R.id.tvDate);
                    Date date = new Date(gameStateEntity.getDate());
                    tvDate.setText(sf.format(date));

                    ImageView icCloud = baseViewHolder.getView(R.id.icCloud);
                    // The cloud icon appears only for states that carry a web id.
                    if (TextUtils.isEmpty(gameStateEntity.getWebId())) {
                        icCloud.setVisibility(View.GONE);
                    } else {
                        icCloud.setVisibility(View.VISIBLE);
                    }

                    CustomCheckBox cbState = baseViewHolder.getView(R.id.cbState);
                    cbState.setCheckBoxListener(isChecked -> {
                        // A stateVersion of 0 is accepted as unversioned. A nonzero version older
                        // than the core is rejected and saveState is left untouched; for example,
                        // a state at 2 with core version 3 only shows a toast.
                        if (gameStateEntity.getStateVersion() != 0 && gameStateEntity.getStateVersion() < emuSystem.getVersion()) {
                            ToastUtils.showShortToast(mContext, "当前存档版本过低与核心不兼容，无法读取该存档！");
                            return;
                        }
                        // Checking selects this entry and unchecking clears the selection.
                        // Rebinding every row afterwards leaves only the row whose data equals
                        // saveState's data checked, which keeps the choice to a single row.
                        saveState = isChecked ? gameStateEntity : null;
                        notifyDataSetChanged();
                    });

                    String currentSaveStatePath = saveState == null ? "" : saveState.getData();
                    cbState.setChecked(gameStateEntity.getData().equals(currentSaveStatePath));
                }
            };
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
            baseQuickAdapter.bindToRecyclerView(recyclerView);
            // When no state matches, the empty view fills the dialog instead of a blank list.
            baseQuickAdapter.setEmptyView(emptyView);
            baseQuickAdapter.setNewData(saveStateList);
            int padding = DpPxConvertUtil.dip2px(getContext(), 16f);
            // The dialog can only be closed with a button. OK resolves the selection into a path;
            // Cancel never calls checkStateIsAlreadyExist, so saveStatePath keeps its last
            // confirmed value.
            new AlertDialog.Builder(getContext()).setTitle("选择存档").setView(recyclerView, padding).setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null).setCancelable(false).setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok), (dialog, which) -> {
                checkStateIsAlreadyExist();
            }).create().show();
        });
    }

    /**
     * Draws the room once before subscribing. All four callbacks are registered under this process
     * id and hashCode(), the same key startGameActivity later uses to unregister them.
     */
    @Override
    protected void onInitData() {
        try {
            updateRoomInfo();
            gameCenterRoomHandler.registerRoomInfoUpdateCallback(Process.myPid(), hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    roomInfo = npRoom;
                    updateRoomInfo();
                }
            });
            gameCenterRoomHandler.registerGameLaunchCallback(Process.myPid(), hashCode(), new GameLaunchCallbackImpl() {
                @Override
                public void onGameLaunch(String remoteServerAddress, String subAddress, String playerAddress) {
                    // 代码走到这里说明游戏所有玩家已经就绪，可开始游戏了。
                    if (roomInfo.getGameMode() == NetplayMode.N2N) {
                        showLoading("正在启动游戏...");
                        startN2nPlay(remoteServerAddress, subAddress, playerAddress);
                    } else if (roomInfo.getGameMode() == NetplayMode.SERVER) {
                        showLoading("正在启动游戏...");
                        startOnlinePlay(remoteServerAddress);
                    } else {
                        // Modes other than N2N and SERVER hide any owner spinner and report that
                        // no supported core was found.
                        hideLoading();
                        ToastUtils.showShortToast(getContext(), "启动游戏失败,未找到支持的模拟器内核~!");
                        PLogger.error(TAG, "onGameLaunch: launch model is not support.");
                    }
                }
            });
            gameCenterRoomHandler.registerExitRoomCallback(Process.myPid(), hashCode(), new ExitRoomCallbackImpl() {
                @Override
                public void onExitRoom(String msg) {
                    doExit(msg);
                }
            });
            gameCenterRoomHandler.registerChatMessageCallback(Process.myPid(), hashCode(), new ChatMessageCallbackImpl() {
                @Override
                public void onRecvMessage(ChatMessage chatMessage) {
                    // The unread dot depends on vMessageHint being set by setupTitleBarBtnItem
                    // before a message arrives, and it shows only while the chat panel is hidden.
                    if (!mGameCenterViewController.isRightContentViewShowing()) {
                        vMessageHint.setVisibility(View.VISIBLE);
                    } else {
                        vMessageHint.setVisibility(View.GONE);
                    }
                }
            });
            registerGameExitBroadcast();
            // Entering a room whose game already started in SERVER mode replays the click listener
            // set in updateRoomInfo. The same start or ready request is sent as if the button were
            // tapped.
            if (roomInfo.getStartTime() > 0 && roomInfo.getGameMode() == NetplayMode.SERVER) {
                btnStart.performClick();
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * The action embeds the online room id, so only exit broadcasts for this room are received.
     * The receiver unregisters itself on first delivery and nulls the field so onDestroy does not
     * unregister it again.
     */
    public void registerGameExitBroadcast() {
        gameExitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Setting the flag before the exit makes a later death notification from the game
                // process return early.
                isGameExit = true;
                getContext().unregisterReceiver(this);
                gameExitReceiver = null;
                PLogger.warn(TAG, "onReceive {}: exit game room.", intent.getAction());
                String msg = intent.getStringExtra("message");
                doExit(msg);
            }
        };
        getContext().registerReceiver(gameExitReceiver, new IntentFilter("exit_game_room_" + roomInfo.getOnlineRoomId()));
    }

    /**
     * Pops the room only while it is the top content view. An empty message exits silently; any
     * other message is shown in an OK dialog.
     */
    private void doExit(String msg) {
        // 如果是当前页面，就把当前页面弹出来
        if (mGameCenterViewController.getTopContentView() == this) {
            mGameCenterViewController.popContentView();
        }
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        DialogUtils.showTipsOkDialog(getContext(), ResourcesManager.getString(getContext(), R.string.dialog_hint_title), msg, null);
    }

    /**
     * Adds the chat icon to the title bar and keeps its dot view for the chat callback. Tapping it
     * opens the room tab view on the right and clears the dot.
     */
    @Override
    public void setupTitleBarBtnItem(ViewGroup contentView) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.gamecenter_titlebar_btns_item, contentView, false);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.mipmap.icon_game_center_room_msg);

        vMessageHint = view.findViewById(R.id.vMessageHint);
        view.setOnClickListener(v -> {
            mGameCenterViewController.showRightContentView(gameRoomTabView);
            vMessageHint.setVisibility(View.GONE);
        });
        contentView.addView(view);
    }

    @Override
    public String getTitle() {
        return "游戏房间";
    }

    @Override
    public String getSubTitle() {
        // Example: room id 1024 and game "Foo" give "ID:1024 / Foo". String.valueOf prevents
        // MessageFormat from grouping the number as "1,024".
        return MessageFormat.format("ID:{0} / {1}", String.valueOf(roomInfo.getRoomId()), gameInfo.getGamename());
    }

    /**
     * The receiver is removed outside the try block. The remaining teardown steps run in order
     * inside one try block, so an exception is logged and skips the later steps.
     */
    @Override
    public void onDestroy() {
        if (gameExitReceiver != null) {
            getContext().unregisterReceiver(gameExitReceiver);
            gameExitReceiver = null;
        }
        try {
            mGameCenterViewController.closeRightContentView();
            gameRoomTabView.destroy();
            // The room handler is destroyed whether or not the exit request succeeds.
            gameCenterRoomHandler.exit(new OperationResultCallbackImpl() {
                @Override
                public void onSuccess() {
                    gameCenterHandler.destroyHandler(GameCenterRoomHandler.class);
                }

                @Override
                public void onError(int code, String msg) {
                    gameCenterHandler.destroyHandler(GameCenterRoomHandler.class);
                }
            });
            destroyN2n();
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
        PLogger.info(TAG, "Game room view, onDestroy called");
    }

    @Override
    public boolean isTopContentView() {
        return true;
    }

    /**
     * The listener is cleared even when no N2N service instance exists, so earlier callbacks from
     * this view cannot fire later.
     */
    private void destroyN2n() {
        if (N2NService.getInstance() != null) {
            N2NService.getInstance().stop(null);
        }
        N2NService.setN2nStatusListener(null);
    }

    /**
     * Expects exactly "host:port": "host:7000" splits into host and 7000. A value with no colon or
     * more than one colon hides the spinner and shows a toast.
     */
    private void startOnlinePlay(String serverAddress) {
        String[] split = serverAddress.split(":");
        if (split.length != 2) {
            hideLoading();
            PLogger.error(TAG, "onGameLaunch: server address is invalid.");
            ToastUtils.showShortToast(getContext(), "启动游戏失败,获取服务器地址异常~!");
            return;
        }
        String ip = split[0];
        String port = split[1];
        getNetplayClientHandler(netplayClientHandler -> {
            try {
                // The login callback is registered before connecting because the login result
                // arrives only through it. On success the three handler binders go to the game
                // activity; on failure the client is unlinked, exited and destroyed.
                netplayClientHandler.registerLoginOnlineRoomCallback(Process.myPid(), hashCode(), new LoginOnlineRoomCallbackImpl() {
                    @Override
                    public void onLoginGameRoomSuccess() {
                        hideLoading();
                        Bundle bundle = new Bundle();
                        bundle.putBinder("GameCenterHandler", gameCenterHandler.asBinder());
                        bundle.putBinder("NetplayClientHandler", netplayClientHandler.asBinder());
                        bundle.putBinder("RoomHandler", gameCenterRoomHandler.asBinder());
                        startGameActivity(RetroNetplayGameActivity.class, bundle);
                        try {
                            netplayClientHandler.unregisterLoginOnlineRoomCallback(hashCode());
                        } catch (Exception e) {
                            PLogger.error(TAG, e);
                        }
                    }

                    @Override
                    public void onLoginGameRoomFailed(String msg) {
                        hideLoading();
                        DialogUtils.showTipsOkDialog(getContext(), "温馨提示", msg, null);
                        try {
                            netplayClientHandler.unregisterLoginOnlineRoomCallback(hashCode());
                            // Unlinked before teardown so that shutting the client down on purpose
                            // is not reported as a crashed game process.
                            netplayClientHandler.asBinder().unlinkToDeath(netplayClientHandlerDeathRecipient, 0);
                            netplayClientHandler.exit();
                            netplayClientHandler.destroy();
                        } catch (Exception e) {
                            PLogger.error(TAG, e);
                        }
                    }
                });
                // A port that is not a number throws NumberFormatException here, which the catch
                // below logs.
                netplayClientHandler.connect2RemoteServer(ip, Integer.parseInt(port), 2, 1, 1, "",
                        emuSystem.getCoreName().name(), 1, roomInfo.getGameId(), gameCenterRoomHandler.getPlayerId(),
                        roomInfo.getRoomId(), roomInfo.getOnlineRoomId(), "", gameCenterRoomHandler.getPlayerRole());

            } catch (Exception e) {
                PLogger.error(TAG, e);
            }
        });
    }

    /**
     * Calls a static start(Context, EmuSystem, five Strings, Bundle, boolean) on the given
     * activity class by reflection, so each netplay activity must declare that exact signature.
     * The seventh argument is saveStatePath, and null means no save.
     */
    private void startGameActivity(Class<?> playActivityClazz, Bundle bundle) {
        try {
            if (!isGameStarted) {
                Method startMethod = playActivityClazz.getMethod("start", Context.class, EmuSystem.class, String.class, String.class, String.class, String.class, String.class, Bundle.class, boolean.class);
                startMethod.invoke(null, BaseApplication.getInstance().getCurrentActivity(), emuSystem, romPath, gameInfo.getGamename(), gameInfo.getGameId(), gameInfo.getDataId(), saveStatePath, bundle, false);
                isGameStarted = true;
                if (gameCenterRoomHandler != null) {
                    // Once the game is launched, this view stops reacting to room updates, exit,
                    // chat and further launch events while the game runs.
                    gameCenterRoomHandler.unregisterExitRoomCallback(hashCode());
                    gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(hashCode());
                    gameCenterRoomHandler.unregisterChatMessageCallback(hashCode());
                    gameCenterRoomHandler.unregisterGameLaunchCallback(hashCode());
                }
            }
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Acts only when no N2N service instance exists or its status is DISCONNECT or FAILED; in any
     * other status it returns without starting anything.
     */
    private void startN2nPlay(String serverAddress, String ownerAddress, String ownerId) {
        EdgeStatus.RunningStatus nStatus;
        if (N2NService.getInstance() == null) {
            nStatus = EdgeStatus.RunningStatus.DISCONNECT;
        } else {
            nStatus = N2NService.getInstance().getCurrentStatus();
        }
        if (nStatus == EdgeStatus.RunningStatus.DISCONNECT || nStatus == EdgeStatus.RunningStatus.FAILED) {
            // A non-null intent from prepare means VPN consent is still needed. It is launched
            // through the activity's result launcher, and the service starts only after RESULT_OK.
            final Intent prepareVpn = N2NService.prepare(getContext());
            if (prepareVpn != null) {
                BaseActivity activity = BaseApplication.getInstance().getCurrentActivity();
                if (activity == null) {
                    hideLoading();
                    ToastUtils.showLongToast(getContext(), "启动失败系统异常,获取Activity错误!");
                    return;
                }
                ActivityResultLauncher<Intent> launcher = activity.getActivityLauncher(result -> {
                    if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                        startVpnService(serverAddress, ownerAddress, ownerId);
                        return;
                    }
                    hideLoading();
                    ToastUtils.showLongToast(getContext(), "启动失败,无法获取VPN权限!");
                });
                if (launcher == null) {
                    hideLoading();
                    ToastUtils.showLongToast(getContext(), "启动失败,无法获取启动器!");
                    return;
                }
                launcher.launch(prepareVpn);
                return;
            }
            startVpnService(serverAddress, ownerAddress, ownerId);
        }
    }

    private void startVpnService(String serverAddress, String ownerAddress, String ownerId) {
        // The status listener is installed before the service is started, so its first status
        // event already has a receiver.
        N2NService.setN2nStatusListener(new N2NService.N2nStatusListener() {
            @Override
            public void onError() {
                hideLoading();
                PLogger.error(TAG, "startN2nPlay error.");
            }

            @Override
            public void onStop() {
                hideLoading();
                PLogger.error(TAG, "startN2nPlay onStop.");
            }

            @Override
            public void onStart() {
                hideLoading();
                PLogger.info(TAG, "startN2nPlay superNode: {} hostAddress: {} playerAddress: {}", serverAddress, ownerAddress, ownerId);
                // 启动我们的模拟器游戏
                if (!isGameStarted) {
                    Class<?> playActivityClazz = null;
                    // The game activity is chosen by core: ppsspp opens the PSP activity and citra
                    // opens the Citra activity. Any other core gets a toast and no launch.
                    if (emuSystem.getCoreName().name().equals(CoreName.ppsspp.name())) {
                        playActivityClazz = PspNetplayGameActivity.class;
                    } else if (emuSystem.getCoreName().name().equals(CoreName.citra.name())) {
                        playActivityClazz = CitraNetplayGameActivity.class;
                    }
                    if (playActivityClazz != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBinder("GameCenterHandler", gameCenterHandler.asBinder());
                        bundle.putBinder("RoomHandler", gameCenterRoomHandler.asBinder());
                        bundle.putString("ServerIp", ownerAddress);
                        startGameActivity(playActivityClazz, bundle);
                    } else {
                        ToastUtils.showLongToast(getContext(), "暂不支持该核心启动!");
                    }
                }
            }

            @Override
            public void onSupernodeDisconnect() {
                PLogger.error(TAG, "startN2nPlay onSupernodeDisconnect.");
            }
        });

        Intent service = new Intent(getContext(), N2NService.class);
        Bundle bundle = new Bundle();

        // A random MAC is generated on first use and stored under "mac_address", so the device
        // reuses the same edge MAC in later rooms.
        String macAddress = MMKVUtils.defaultMMKV().getString("mac_address", "");
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = EdgeCmd.getRandomMac();
            MMKVUtils.defaultMMKV().putString("mac_address", macAddress);
        }

        // The tunnel settings pack the room id as a string, the supernode address, ownerId and the
        // stored MAC.
        bundle.putParcelable("n2nSettingInfo", new N2NSettingInfo(String.valueOf(roomInfo.getRoomId()), serverAddress, ownerId, macAddress));
        service.putExtra("Setting", bundle);
        // Android O and later require startForegroundService for starting a service that must keep
        // running in the foreground; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(service);
        } else {
            getContext().startService(service);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gamecenter_room_view;
    }
}
