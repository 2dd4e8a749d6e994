/*
 * Provides a template for bottom sheet fragments that wraps a subclass layout in a shared
 * container. onViewCreated inflates getLayoutId into the bottom_sheet_content frame.
 * onActivityCreated then calls setUpView, setUpData and setListener in that order, adds a 20dp top
 * margin and routes back key releases to onBackPressed. onStart sizes the sheet to the screen
 * height minus topOffset when isFullScreen, applies the state chosen with setBehaviorState and
 * keeps the sheet from resting collapsed. A main-thread handler runs the progress dialog calls and
 * is cleared on destroy.
 */
package com.galdanix.main.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.common.widgets.ProgressDialog;
import com.galdanix.main.R;

public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Simple name of the runtime subclass, not of this base class.
     */
    public final String TAG = getClass().getSimpleName();
    protected View contentView;
    /**
     * Posts to the main looper, so the progress dialog helpers may be called from any thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Set in onViewCreated and null before that, so setUpContainerMagin and getParentLayout need
     * the view to exist.
     */
    private FrameLayout frameLayout;

    public FrameLayout getParentLayout() {
        return frameLayout;
    }

    private BottomSheetBehavior<FrameLayout> behavior;
    private int topOffset = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a context, the superclass dialog is used without the transparent style.
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new BottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
    }

    protected abstract int getLayoutId();

    protected abstract void setUpView(View view);

    /**
     * Receives the bundle passed to onActivityCreated, which is null on a first creation.
     */
    protected abstract void setUpData(Bundle savedInstanceState);

    protected abstract void setListener();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_sheet_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        frameLayout = view.findViewById(R.id.bottom_sheet_content);
        // Inflated against the frame without attaching, so its layout params are built for the
        // frame, then added explicitly.
        this.contentView = LayoutInflater.from(view.getContext()).inflate(getLayoutId(), frameLayout, false);
        frameLayout.addView(this.contentView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpView(contentView);
        setUpData(savedInstanceState);
        setListener();
        // The margin is in pixels. The cast in setUpContainerMagin requires the frame's parent in
        // the base layout to be a LinearLayout.
        setUpContainerMagin(DpPxConvertUtil.dip2px(getContext(), 20));
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key release is handled, so one press calls onBackPressed once.
                    // Consuming it keeps the dialog's own back handling from also cancelling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Searches only the subclass content, not the base container, and needs onViewCreated to have
     * run.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        return contentView.findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        // This is the material sheet container. All sizing and behavior setup below is skipped if
        // it is absent.
        FrameLayout touchOutside = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (touchOutside != null) {
            if (isFullScreen()) {
                CoordinatorLayout.LayoutParams layoutParams = getLayoutParams(touchOutside);
                touchOutside.setLayoutParams(layoutParams);
            }
            behavior = BottomSheetBehavior.from(touchOutside);
            behavior.setFitToContents(true);
            // setBehaviorState only takes effect if it is called before this point.
            behavior.setState(state);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Any settle into COLLAPSED is turned back into EXPANDED, so the sheet never
                    // rests at its peek height.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }
    }

    /**
     * Subclasses return false to keep the sheet at its layout height instead of the computed
     * screen height.
     */
    protected boolean isFullScreen() {
        return true;
    }

    protected CoordinatorLayout.LayoutParams getLayoutParams(FrameLayout view) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        // Mutates the sheet's existing params rather than building new ones.
        layoutParams.height = getHeight();
        return layoutParams;
    }

    /**
     * Returns the display height minus topOffset; for example, 2400 px with a topOffset of 200
     * gives 2200. Falls back to 1920 when no context or window manager is available.
     */
    protected int getHeight() {
        if (getContext() != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point outSize = new Point();
            if (wm != null) {
                wm.getDefaultDisplay().getSize(outSize);
                return outSize.y - getTopOffset();
            }
        }
        return 1920;
    }

    public int getTopOffset() {
        return topOffset;
    }

    /**
     * Read by getHeight during onStart, so it must be set before the sheet starts to affect
     * sizing.
     */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }


    /**
     * Null until onStart finds the sheet container.
     */
    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }

    private int state = BottomSheetBehavior.STATE_EXPANDED;

    protected void setBehaviorState(int state) {
        this.state = state;
    }

    /**
     * Sets all the possible bottomSheetBehaviour States from the {@link BottomSheetBehavior} to make it available
     * for other classes the extend this class.
     */
    public static final int STATE_DRAGGING = BottomSheetBehavior.STATE_DRAGGING;
    public static final int STATE_SETTLING = BottomSheetBehavior.STATE_SETTLING;
    public static final int STATE_EXPANDED = BottomSheetBehavior.STATE_EXPANDED;
    public static final int STATE_COLLAPSED = BottomSheetBehavior.STATE_COLLAPSED;
    public static final int STATE_HIDDEN = BottomSheetBehavior.STATE_HIDDEN;
    public static final int STATE_HALF_EXPANDED = BottomSheetBehavior.STATE_HALF_EXPANDED;

    public void setUpContainerMagin(int magin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        lp.topMargin = magin;
        frameLayout.setLayoutParams(lp);
    }

    private ProgressDialog progressDialog;

    /**
     * The first call builds the dialog with msg and ignores progress. Later calls update the
     * message, replacing null with a loading text, and update the progress.
     */
    public void showProgressDialog(String msg, int progress) {
        runOnMainThread(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog.Builder(getActivity()).setMessage(msg).setCancelable(false).create();
            } else {
                progressDialog.setMessage(msg == null ? "加载中..." : msg);
                progressDialog.setProgress(progress);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    public void hideLoadingDialog() {
        runOnMainThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Dropping pending posts keeps queued progress dialog actions from running after destruction.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Default back action; subclasses override it to intercept the back key from the dialog.
     */
    public void onBackPressed() {
        dismiss();
    }
}
