package com.galdanix.main.utils;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows one fragment at a time in a container. Each position's fragment is created by the adapter
 * the first time it is shown, added under the adapter's tag, and afterwards only hidden and shown,
 * so it keeps its views and state while another position is visible.
 */
public class FragmentNavigator {

    private final FragmentManager mFragmentManager;
    private final FragmentNavigatorAdapter mAdapter;
    @IdRes
    private final int mContainerViewId;
    private int mCurrentPosition = -1;
    private int mDefaultPosition = 0;

    public FragmentNavigator(FragmentManager fragmentManager, FragmentNavigatorAdapter adapter, @IdRes int containerViewId) {
        this.mFragmentManager = fragmentManager;
        this.mAdapter = adapter;
        this.mContainerViewId = containerViewId;
    }

    /**
     * The position reported by getCurrentPosition before any fragment was shown.
     */
    public void setDefaultPosition(int defaultPosition) {
        this.mDefaultPosition = defaultPosition;
        if (mCurrentPosition == -1) {
            mCurrentPosition = defaultPosition;
        }
    }

    /**
     * Hides every other position's fragment and shows (adding it on first use) the one at
     * position. The transaction runs at once, so getCurrentFragment returns it right after this
     * call. An out-of-range position is ignored.
     */
    public void showFragment(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (i == position) {
                continue;
            }
            Fragment other = mFragmentManager.findFragmentByTag(mAdapter.getTag(i));
            if (other != null && !other.isHidden()) {
                transaction.hide(other);
            }
        }
        String tag = mAdapter.getTag(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = mAdapter.onCreateFragment(position);
            if (fragment == null) {
                return;
            }
            transaction.add(mContainerViewId, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        mCurrentPosition = position;
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * The fragment of the current position, or null when it was never shown.
     */
    public Fragment getCurrentFragment() {
        int position = getCurrentPosition();
        if (position < 0 || position >= mAdapter.getCount()) {
            return null;
        }
        return mFragmentManager.findFragmentByTag(mAdapter.getTag(position));
    }

    public int getCurrentPosition() {
        return mCurrentPosition == -1 ? mDefaultPosition : mCurrentPosition;
    }
}
