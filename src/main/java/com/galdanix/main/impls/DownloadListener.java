/*
 * Keeps one shared registry of download progress listeners, grouped first by a caller-supplied key
 * and then by each listener's own tag, and fans download status changes out to them. The single
 * instance subscribes to the DownloadServiceManager in its constructor, so getInstance must have
 * been called before updates reach any listener. Every status change goes through refresh. On
 * FINISH, the game's download-list row is also copied into the game list with a fresh start time
 * and then deleted, and two EventBus events are posted.
 */
package com.galdanix.main.impls;

import com.galdanix.main.Events;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.db.GameListDao;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.IGameInfo;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadStatusChangeListener;
import com.galdanix.runtime.downloader.DownloadTaskInfo;
import com.galdanix.runtime.downloader.DownloadTaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DownloadListener implements DownloadStatusChangeListener {
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static DownloadListener instance;

    /**
     * The outer key is what refresh looks up by the task's tag. The inner map goes from listener
     * tag to listener, so a second listener with the same tag under the same key replaces the
     * first.
     */
    private final Map<Object, Map<Object, IDownloadProgressListener>> downloadListeners = new HashMap<>();

    /**
     * Private, so the only instance comes from getInstance, and status changes start arriving as
     * soon as that instance exists.
     */
    private DownloadListener() {
        DownloadServiceManager.getInstance().registerDownloadStatusChangeListener(this);
    }

    public static DownloadListener getInstance() {
        if (instance == null) {
            instance = new DownloadListener();
        }
        return instance;
    }

    /**
     * Stores the listener under key, keyed by its own tag. Example: registering tags "a" then "b"
     * under K gives K -> {a, b}, and registering another "a" overwrites the earlier one.
     */
    public void registerDownloadListener(Object key, IDownloadProgressListener listener) {
        if (downloadListeners.containsKey(key)) {
            // The key is known to exist here, so getOrDefault returns the stored inner map and the
            // fallback map is never kept.
            downloadListeners.getOrDefault(key, new HashMap<>()).put(listener.getTag(), listener);
        } else {
            Map<Object, IDownloadProgressListener> map = new HashMap<>();
            map.put(listener.getTag(), listener);
            downloadListeners.put(key, map);
        }
    }

    /**
     * Removes by the listener's tag rather than by identity, so whatever listener holds that tag
     * under key is dropped. The key itself goes once its inner map is empty.
     */
    public void unregisterDownloadListener(Object key, IDownloadProgressListener listener) {
        if (downloadListeners.containsKey(key)) {
            Map<Object, IDownloadProgressListener> map = downloadListeners.get(key);
            map.remove(listener.getTag());
            if (map.isEmpty()) {
                downloadListeners.remove(key);
            }

        }
    }

    /**
     * Same as unregisterDownloadListener, but takes the tag directly for callers that no longer
     * hold the listener object.
     */
    public void unregisterDownloadListenerByTag(Object key, String tag) {
        if (downloadListeners.containsKey(key)) {
            Map<Object, IDownloadProgressListener> map = downloadListeners.get(key);
            map.remove(tag);
            if (map.isEmpty()) {
                downloadListeners.remove(key);
            }
        }
    }

    /**
     * Visits every key and drops the listeners whose tag, via toString, starts with subTag.
     * Example: subTag "list_" removes "list_12" but keeps "detail_12".
     */
    public void unregisterAllDownloadListenerWithSubTag(String subTag) {
        for (Map.Entry<Object, Map<Object, IDownloadProgressListener>> entry : downloadListeners.entrySet()) {
            Map<Object, IDownloadProgressListener> value = entry.getValue();
            // Matching keys are collected first and removed after the loop, because removing from
            // a HashMap while iterating its entry set throws ConcurrentModificationException.
            List<Object> removes = new ArrayList<>();
            for (Map.Entry<Object, IDownloadProgressListener> impl : value.entrySet()) {
                if (impl.getKey().toString().startsWith(subTag)) {
                    removes.add(impl.getKey());
                }
            }
            if (!removes.isEmpty()) {
                for (Object remove : removes) {
                    value.remove(remove);
                }
            }
        }
    }

    /**
     * Listeners are refreshed for every status first; only FINISH goes on to the database work
     * below.
     */
    @Override
    public void onDownloadStatusChange(DownloadTaskInfo info) {
        refresh(info);
        if (info.getStatus() == DownloadTaskStatus.FINISH) {
            // Finds the download-list row by the task tag; if no row matches, nothing else
            // happens.
            IGameInfo downloadList = GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameDownloadListDao().getById(info.getTag());
            if (downloadList != null) {
                final GameListDao gameListDao = GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameListDao();
                GameInfo gameInfo = gameListDao.getById(downloadList.getGameid());
                // A game not yet in the game list is built from the download row; an existing one
                // only has its start time refreshed.
                if (gameInfo == null) {
                    gameInfo = new GameInfo(downloadList);
                    gameInfo.setStartTime(System.currentTimeMillis());
                    gameListDao.addGameInfo(gameInfo);
                } else {
                    gameInfo.setStartTime(System.currentTimeMillis());
                    gameListDao.updateGameInfo(gameInfo);
                }
                // The download row is removed only after the game-list write, and then both events
                // are posted so subscribers can reload.
                GameInfoDatabase.getInstance(BaseApplication.getInstance()).getGameDownloadListDao().deleteGameListItem(downloadList.getGameid());
                EventBus.getDefault().post(new Events.EventGameDownloadStatusChange());
                EventBus.getDefault().post(new Events.EventGameDownloadingStatusChange());
            }
        }
    }

    /**
     * Delivers info only to listeners registered under a key equal to the task's tag, and among
     * those only to listeners whose own tag contains that tag as a substring. Example: task tag
     * "42" reaches listener tags "42" and "list_42". Does nothing when the key was never
     * registered.
     */
    public void refresh(DownloadTaskInfo info) {
        Map<Object, IDownloadProgressListener> impl = downloadListeners.get(info.getTag());
        if (impl != null) {
            for (Map.Entry<Object, IDownloadProgressListener> it : impl.entrySet()) {
                if (it.getValue().getTag().contains(info.getTag())) {
                    it.getValue().onProgress(info);
                }
            }
        }
    }

}
