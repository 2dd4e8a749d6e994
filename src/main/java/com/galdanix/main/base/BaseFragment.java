package com.galdanix.main.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.dlyt.yanndroid.oneui.dialog.ProgressDialog;

/**
 * Base of the app's fragments. The view is inflated from getLayoutId(); once it exists
 * onInitView, onCreatedView, onInitListener and onInitData are called in that order. The loading
 * dialog goes through the hosting BaseActivity when there is one.
 */
public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    /**
     * The hosting activity's context, set in onAttach.
     */
    protected Context mContext;

    private View mRootView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mLoadingDialog;

    public abstract int getLayoutId();

    /**
     * @param rootView the view inflated from getLayoutId()
     */
    public abstract void onInitView(View rootView, Bundle savedInstanceState);

    public abstract void onInitListener();

    public abstract void onInitData();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        onInitView(view, savedInstanceState);
        onCreatedView();
        onInitListener();
        onInitData();
    }

    /**
     * Called after onInitView, for work on the finished view (for example insets).
     */
    protected void onCreatedView() {
    }

    /**
     * Finds a view in this fragment's layout; null before the view exists.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    /**
     * Sets the padding of the fragment's root view, in px.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        if (mRootView != null) {
            mRootView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Posts the task to the main thread. Tasks still waiting when the fragment is destroyed are
     * dropped.
     */
    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Posts the task to the main thread to run after delayMillis. Tasks still waiting when the
     * fragment is destroyed are dropped.
     */
    public void runOnMainThread(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * Shows the loading dialog with the message (null for "加载中..."): the hosting BaseActivity's
     * one when there is one. Safe from any thread.
     */
    public void showLoading(String message) {
        FragmentActivity host = getActivity();
        if (host instanceof BaseActivity) {
            ((BaseActivity) host).showLoading(message);
            return;
        }
        runOnMainThread(() -> {
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (mLoadingDialog == null) {
                mLoadingDialog = new ProgressDialog(activity);
                mLoadingDialog.setIndeterminate(true);
                mLoadingDialog.setCancelable(false);
            }
            mLoadingDialog.setMessage(message == null ? "加载中..." : message);
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        });
    }

    /**
     * Closes the loading dialog. Safe from any thread.
     */
    public void hideLoading() {
        FragmentActivity host = getActivity();
        if (host instanceof BaseActivity) {
            ((BaseActivity) host).hideLoading();
        }
        runOnMainThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
        super.onDestroyView();
    }
}
