package com.galdanix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.fragments.LocalGameFragment;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import shadows.galdanixdownloader.ShadowDownloadManager;
import shadows.galdanixnetcore.ShadowAPI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the job tests share: running the main looper, waiting for the stand-ins, a logged-in user, a downloaded game. */
public final class TestSupport {

    /** The cores the app bundles (the asset core_files_info.json), which its first start installs. */
    public static final List<String> BUNDLED_CORES = List.of("fceumm_libretro_android.so", "mgba_libretro_android.so");

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background answers post to it), at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // counted, not timed: clock reads in this (instrumented) class give Robolectric's fake clock
        for (int i = 0; ; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 500) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the downloader stand-in to finish its transfers and hands their events to the screens. */
    public static void awaitDownloads() {
        if (!ShadowDownloadManager.awaitIdle(10_000)) {
            throw new AssertionError("downloads still running after 10 s");
        }
        idle();
    }

    /** The screen the app opens, HomeActivity, with its storage-permission dialog (when it asks) refused. */
    public static HomeActivity openHome() {
        Dialog before = ShadowDialog.getLatestDialog();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        if (ShadowDialog.getLatestDialog() != before) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return home;
    }

    /** Taps the home screen's tab (0 首页, 1 游戏, 2 对战, 3 我的). */
    public static void showTab(HomeActivity home, int index) {
        TabLayout tabs = home.findViewById(R.id.mTabLayout);
        tabs.selectTab(tabs.getTabAt(index));
        idle();
    }

    /** What installed_cores.json records, by core file name in its order; nothing while it is missing or half written. */
    public static Map<String, JsonObject> installedCores(Context context) {
        Map<String, JsonObject> cores = new LinkedHashMap<>();
        try {
            File file = new File(context.getFilesDir(), "installed_cores.json");
            for (JsonElement core : JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                cores.put(core.getAsJsonObject().get("fileName").getAsString(), core.getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            cores.clear();
        }
        return cores;
    }

    /** Waits, as the user does under its loading dialog, until the start has installed the bundled cores. */
    public static void awaitBundledCores(Context context) {
        waitUntil(() -> installedCores(context).keySet().containsAll(BUNDLED_CORES));
    }

    /**
     * Logs in as a new user does: the home screen's 我的 tab, 立即登录, the terms ticked, QQ; the login screen
     * closes (its callback's next screen is dropped). Answers the saved login.
     */
    public static UserCookie loginThroughScreen(HomeActivity home) {
        return loginThroughScreen(home, R.id.btnUserInfo);
    }

    /** The same login, opened by tapping the given view of the 我的 tab (e.g. its avatar). */
    public static UserCookie loginThroughScreen(HomeActivity home, int tapped) {
        showTab(home, 3);
        home.findViewById(tapped).performClick();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        login.get().findViewById(R.id.mCheckBox).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        login.get().findViewById(R.id.btnLoginQQ).performClick();
        waitUntil(() -> login.get().isFinishing());
        login.pause().stop().destroy();
        idle();
        shadowOf(home).getNextStartedActivity();
        // the tab takes the login once the account's avatar is stored
        UserCookie user = UserCookie.load();
        waitUntil(() -> user.getUser().getNickName().contentEquals(((TextView) home.findViewById(R.id.tvUserName)).getText()));
        return user;
    }

    /** A user signed in at the backend stand-in and saved as the app saves a login. */
    public static UserCookie login(String nickName) {
        return signedIn(nickName).save();
    }

    /** A user signed in at the backend stand-in, e.g. on another device: this app's saved login stays as it is. */
    public static UserCookie signedIn(String nickName) {
        String json = ShadowAPI.signInForTest(2, "local-qq-" + nickName, nickName);
        return new Gson().fromJson(json, UserCookie.class);
    }

    /**
     * The backend stand-in's answer to the call (e.g. {@code cb -> API.getInstance().isCollect(id, cb)}), read as the
     * type the way ResponseCallback reads it; an error answer fails the test.
     */
    public static <T> T answer(Class<T> type, Consumer<ResponseCallback<?>> call) {
        AtomicReference<String> body = new AtomicReference<>();
        call.accept(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                body.set(data);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        waitUntil(() -> body.get() != null);
        return new Gson().fromJson(body.get(), type);
    }

    /** The catalogue's game as the game's page loads it (API.loadGameInfo). */
    public static GameInfo catalogueGame(String dataId) {
        return answer(GameInfo.class, cb -> API.getInstance().loadGameInfo(dataId, cb));
    }

    /** The game's ROM, a file of stubs/data/files, copied to the game's save path; answers that path. */
    public static File romAtSavePath(GameInfo game, String file) throws IOException {
        File rom = GameListHelper.getGameSavePath(game);
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files", file).toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return rom;
    }

    /** The game as a finished download leaves it: the ROM at its save path, no download record, in the local list. */
    public static File downloaded(GameInfo game, String file) throws IOException {
        File rom = romAtSavePath(game, file);
        DownloadServiceManager.getInstance().removeDownloadInfo(game.getGameid());
        GameListHelper.addOrInsert2LocalGame(game);
        return rom;
    }

    /** A screenshot the user picked, in the folder (what the image picker hands a screen). */
    public static LocalMedia screenshot(File folder) throws IOException {
        File png = new File(folder, "shot.png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        LocalMedia media = new LocalMedia();
        media.setRealPath(png.getAbsolutePath());
        media.setPath(png.getAbsolutePath());
        return media;
    }

    /** A file of stubs/data/files the user keeps on the shared storage. */
    public static File onStorage(String file) throws IOException {
        File copy = new File(Environment.getExternalStorageDirectory(), file);
        copy.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files", file).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /** A ROM of one's own imported as the add dialog of tab 游戏 (本地导入) stores it; answers the stored row. */
    public static LocalGameImportEntity imported(String name, String systemId, File rom) {
        LocalGameImportEntity e = new LocalGameImportEntity();
        e.setName(name);
        e.setEmulatorshortname(systemId);
        e.setFilepath(rom.getAbsolutePath());
        e.setSize(rom.length());
        GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).getLocalImportGameListDao().addGameInfo(e);
        List<LocalGameImportEntity> all = GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).getLocalImportGameListDao().getAll();
        return all.stream().filter(g -> g.getName().equals(name)).max(Comparator.comparingInt(LocalGameImportEntity::getId)).get();
    }

    /** Tab 游戏, its title's list chooser, 本地导入: answers the tab's fragment, showing the imported games. */
    public static LocalGameFragment openImportedGames(HomeActivity home) {
        showTab(home, 1);
        home.findViewById(R.id.rlTitle).performClick();
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnLocal).performClick();
        idle();
        return (LocalGameFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocalGameFragment).findFirst().get();
    }

    /** Taps 启动 on the imported game's row; answers the game screen's intent once the game start task has readied it. */
    public static Intent startImported(HomeActivity home, String name) {
        RecyclerView list = openImportedGames(home).getChildFragmentManager().findFragmentByTag("LocalGameFromLocalImportFragment")
                .requireView().findViewById(R.id.mRecyclerView);
        AtomicReference<View> row = new AtomicReference<>();
        waitUntil(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText())) {
                    row.set(list.getChildAt(i));
                }
            }
            return row.get() != null;
        });
        row.get().findViewById(R.id.mDownloadProgressButton).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        waitUntil(() -> {
            started.set(shadowOf(home.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    /** Lays the view out on a phone-sized screen, so a list binds its rows. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Swipes the list up until it shows its end, then once more to pull for its next page, as a user does. */
    public static void pullUp(RecyclerView list) {
        for (int i = 0; i < 50 && list.canScrollVertically(1); i++) {
            swipe(list, true);
        }
        swipe(list, true);
    }

    /** Pulls the list, shown from its top, down to refresh it, as a user does. */
    public static void pullDown(RecyclerView list) {
        swipe(list, false);
    }

    /** A finger drawn up (or down) the view's shown part from near one end to near the other, held before it lifts (no fling). */
    private static void swipe(View view, boolean up) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX();
        float bottom = shown.bottom - shown.height() * 0.1f;
        float top = shown.top + shown.height() * 0.1f;
        float from = up ? bottom : top;
        float to = up ? top : bottom;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, from, down, down);
        for (int i = 1; i <= 10; i++) {
            touch(view.getRootView(), MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, down, down + i * 20);
        }
        touch(view.getRootView(), MotionEvent.ACTION_MOVE, x, to, down, down + 500);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, to, down, down + 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View root, int action, float x, float y, long downTime, long time) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps down through the folders of the file selector to the file, as a user does. */
    public static void pickFile(FileSelectorDialog selector, File file) {
        RecyclerView files = selector.requireView().findViewById(R.id.mFileSelectorView);
        for (int step = 0; step < 5 && !selector.isRemoving(); step++) {
            layout(files);
            for (int i = 0; i < files.getChildCount(); i++) {
                View row = files.getChildAt(i);
                String name = ((TextView) row.findViewById(R.id.file_path)).getText().toString();
                if (name.equals(file.getName())) {
                    // the file itself, tapped once: the sheet may still be closing on the next step
                    row.performClick();
                    idle();
                    return;
                }
                if (file.getAbsolutePath().startsWith(name + "/")) {
                    row.performClick();
                    break;
                }
            }
            idle();
        }
    }

    /** Hands every surface below the view over at 1280x720, as the window does when it shows. */
    public static void giveSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The first view of the type below the view (the view itself included), or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
