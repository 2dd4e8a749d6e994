/*
 * Process-wide helper that runs background work on an unbounded cached thread pool. It posts
 * runnables or empty messages to the main thread through one Handler bound to the main Looper.
 */
package com.galdanix.runtime.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadManager {
    private final Handler mHandler;
    private final ExecutorService mExecutorService;


    public static ThreadManager getInstance() {
        return ThreadManagerHolder.INSTANCE;
    }

    private ThreadManager() {
        mHandler = new Handler(Looper.getMainLooper());
        mExecutorService = Executors.newCachedThreadPool();
    }


    public void execute(Runnable task) {
        mExecutorService.execute(task);
    }


    public void runOnMainThread(Runnable task) {
        mHandler.post(task);
    }

    /**
     * The delay is in milliseconds from now.
     */
    public void runOnMainThread(Runnable task, int delay) {
        mHandler.postDelayed(task, delay);
    }


    /**
     * Removes only pending main-thread posts of this same Runnable; tasks handed to execute are
     * unaffected.
     */
    public void removeCallbacks(Runnable task) {
        mHandler.removeCallbacks(task);
    }

    public void sendMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    public void sendMessage(int what, int delay) {
        mHandler.sendEmptyMessageDelayed(what, delay);
    }


    private static class ThreadManagerHolder {
        private static final ThreadManager INSTANCE = new ThreadManager();
    }


}
