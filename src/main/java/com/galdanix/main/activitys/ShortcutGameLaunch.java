/*
 * Launches a game directly from a home-screen shortcut without showing any screen of its own.
 * onInitData first looks the game up in the local database by the game-id extra and falls back to
 * a remote lookup by the data-id extra. prepareGame then checks that the game's download has
 * finished, resolves its emulator system, and hands the save path and game data to GameListHelper,
 * which reports back through onReady. Each failure path shows a toast and finishes the activity.
 */
package com.galdanix.main.activitys;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.model.EmuSystem;

import java.io.File;

public class ShortcutGameLaunch extends BaseActivity {

    @Override
    protected void setUpStatusBar() {
        // Hides the system bars so the transition into the game is full screen.
        ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init();
    }

    @Override
    public void onInitData() {
        // A shortcut can carry either extra; the game id is tried first, and the data id is only
        // needed when the local lookup fails.
        String gameId = getIntent().getStringExtra("SHORTCUT_GAME_ID");
        String dataId = getIntent().getStringExtra("SHORTCUT_DATA_ID");
        // gameId状态
        if (!TextUtils.isEmpty(gameId)) {
            // Only a non-null database hit returns early, so an id that is set but unknown still
            // falls through to the data-id path.
            GameInfo gameInfo = GameInfoDatabase.getInstance(mContext).getGameListDao().getById(gameId);
            if (gameInfo != null) {
                prepareGame(mContext, gameInfo);
                return;
            }
        }
        // dataId状态
        if (TextUtils.isEmpty(dataId)) {
            ToastUtils.showLongToast(ShortcutGameLaunch.this, "启动游戏失败DataID未设置,请尝试删除并重新创建快捷方式!");
            finish();
            return;
        }
        // Remote fallback: the fetched GameInfo goes through the same prepareGame path as a local
        // hit.
        API.getInstance().loadGameInfo(dataId, new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                prepareGame(mContext, response);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showLongToast(getContext(), "启动游戏失败 " + message);
                finish();
            }
        });
    }

    private void prepareGame(Context context, GameInfo gameInfo) {
        try {
            DownloadTaskStatus downloadTaskStatus = GameListHelper.getGameDownloadStatus(gameInfo);
            // Any status other than FINISH, including a download in progress, is treated as not
            // downloaded and ends the launch.
            if (downloadTaskStatus != DownloadTaskStatus.FINISH) {
                ToastUtils.showLongToast(context, "启动游戏失败,请先下载游戏!");
                finish();
                return;
            }
            String simulatorType = gameInfo.getSimulatorType();
            GameListHelper.getEmuSystem(gameInfo.getGameId(), gameInfo.getEmulatorshortname(), simulatorType, new CommonCallback<EmuSystem>() {
                @Override
                public void onCall(EmuSystem emuSystem) {
                    // A null emulator system ends the activity silently, with no toast, unlike the
                    // other failure paths.
                    if (emuSystem == null) {
                        finish();
                        return;
                    }
                    File gameSavePath = GameListHelper.getGameSavePath(gameInfo);
                    String gameSavePathAbsolutePath = gameSavePath.getAbsolutePath();
                    GameListHelper.startGameWithGameSystem(emuSystem, gameSavePathAbsolutePath, gameInfo, new GameListHelper.OnGameResReadyCallback() {
                        @Override
                        public void onReady(EmuSystem gameSystem, String gameLocalPath, String localHash) {
                            // The game screen is started first and this activity finishes right
                            // after, so going back does not return to it.
                            GameListHelper.startGameActivity(gameSystem, gameInfo, gameLocalPath, null);
                            finish();
                        }

                        @Override
                        public boolean computeHash() {
                            // Opts out of hash computation, so the localHash passed to onReady is
                            // not used here.
                            return false;
                        }

                        @Override
                        public boolean forceUpdateCore() {
                            // Does not ask for the emulator core to be refreshed before launching.
                            return false;
                        }
                    });
                }
            });
        } catch (Exception e) {
            ToastUtils.showLongToast(context, "启动游戏失败 " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onInitListener() {
    }

    @Override
    public int getLayoutId() {
        // No layout is inflated; the activity only routes the launch, so the view and listener
        // hooks are empty.
        return 0;
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
    }
}
