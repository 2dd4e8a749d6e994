/*
 * Hosts two child game lists, index 0 LocalGameFromNetFragment and index 1
 * LocalGameFromLocalImportFragment, swapped by a FragmentNavigator under one title bar. Each
 * button in the bar casts the navigator's current fragment to ILocalGameOperationListener, so both
 * children must implement it. Edit mode and select-all are tracked here. EventBus events from the
 * children update the select-all label and end edit mode after a delete-all. The menu button
 * changes role with the active child: it opens a system filter popup for index 0 and triggers an
 * import for index 1.
 */
package com.galdanix.main.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseFragment;
import com.galdanix.main.utils.FragmentNavigator;
import com.galdanix.main.utils.FragmentNavigatorAdapter;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.LocalGameImportTypePopWindow;
import com.galdanix.main.views.LocalGameTypePopWindow;
import com.galdanix.runtime.model.EmuSystemId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * {@link #getLayoutId} file layout: fragment_local_game
 */
public class LocalGameFragment extends BaseFragment {


    /**
     * Last system picked in the filter popup, null until the user picks one. It is handed back to
     * the popup so the popup can mark the current choice, and it is forwarded to the child only
     * when it changes.
     */
    private EmuSystemId currentGameType = null;

    View btnDelete;
    TextView btnEdit;
    View lyEdit;
    private ImageView btnMenu;
    TextView btnSelectAll;
    private FragmentNavigator mNavigator;
    private LocalGameTypePopWindow mLocalGameTypePopWindow;
    private View rlTitle;
    private View lyTitle;

    private LocalGameImportTypePopWindow mLocalGameImportTypePopWindow;

    /**
     * This is an unchecked cast of whichever child the navigator currently shows.
     */
    private ILocalGameOperationListener getGameOperationListener() {
        return (ILocalGameOperationListener) mNavigator.getCurrentFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_local_game;
    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // This registration is paired with unregister in onDestroy, and it is what lets the
        // @Subscribe methods below receive events.
        EventBus.getDefault().register(this);
        btnEdit = (TextView) findViewById(R.id.btnEdit);
        lyEdit = findViewById(R.id.lyEdit);
        btnSelectAll = (TextView) findViewById(R.id.btnSelectAll);
        btnDelete = findViewById(R.id.btnDelete);
        lyTitle =rootView.findViewById(R.id.lyTitle);
        rlTitle = rootView.findViewById(R.id.rlTitle);
        btnMenu = (ImageView) rootView.findViewById(R.id.btnMenu);

        FragmentAdapter mAdapter = new FragmentAdapter();
        mNavigator = new FragmentNavigator(getChildFragmentManager(), mAdapter, R.id.container);
        mNavigator.setDefaultPosition(0);

        // Index 0 is shown first, which matches the menu button's initial filter listener set in
        // onInitListener.
        mNavigator.showFragment(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onInitListener() {
        rlTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportTypePopWindow();
            }
        });

        btnMenu.setOnClickListener(v -> showPopWindow());

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first, then changeEditStatus updates the bar and the child from the new
                // value.
                isEditMode = !isEditMode;
                changeEditStatus();
            }
        });

        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is not changed here. It changes only when a child posts
                // EventLocalGameSelectChange, which onSelected handles.
                isSelectAll = !isSelectAll;
                getGameOperationListener().onSelectAll(isSelectAll);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGameOperationListener().onDelete();
            }
        });
    }

    @Override
    public void onInitData() {

    }

    private boolean isEditMode = false;

    private boolean isSelectAll = false;

    /**
     * Leaving edit mode also clears select-all and resets its label. The child gets
     * onSelectAll(false) before onEdit(false), so selections are cleared before it leaves edit
     * mode.
     */
    private void changeEditStatus() {
        if (isEditMode) {
            btnEdit.setText("退出");
            btnMenu.setVisibility(View.GONE);
            lyEdit.setVisibility(View.VISIBLE);
            if (getGameOperationListener() != null) {
                getGameOperationListener().onEdit(true);
            }
        } else {
            btnEdit.setText("编辑");
            btnMenu.setVisibility(View.VISIBLE);
            lyEdit.setVisibility(View.GONE);
            isSelectAll = false;
            btnSelectAll.setText("全选");
            if (getGameOperationListener() != null) {
                getGameOperationListener().onSelectAll(false);
                getGameOperationListener().onEdit(false);
            }
        }
    }

    /**
     * Maps positions 0 and 1 to new child fragments and their tags. Any other position gives null
     * and an empty tag, and getCount reports 2, matching the two cases.
     */
    public static class FragmentAdapter implements FragmentNavigatorAdapter {
        @Override
        public Fragment onCreateFragment(int position) {
            switch (position) {
                case 0:
                    return new LocalGameFromNetFragment();
                case 1:
                    return new LocalGameFromLocalImportFragment();
            }

            return null;
        }

        @Override
        public String getTag(int position) {

            switch (position) {
                case 0:
                    return "LocalGameFromNetFragment";
                case 1:
                    return "LocalGameFromLocalImportFragment";

            }
            return "";
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    /**
     * The hidden state is passed on to the current child, because Android calls onHiddenChanged
     * only on the fragment that was itself shown or hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (mNavigator != null) {
            mNavigator.getCurrentFragment().onHiddenChanged(hidden);
        }
    }

    /**
     * 游戏是否全选。
     */
    @Subscribe
    public void onSelected(Events.EventLocalGameSelectChange selectChangeEvent) {

        // Counts as fully selected only when the selected count equals the total and the total is
        // non-zero. Three of three switches the label to cancel, while zero of zero keeps it at
        // "全选".
        if (selectChangeEvent.data.size() == selectChangeEvent.all && selectChangeEvent.all != 0) {
            // full select
            isSelectAll = true;
            btnSelectAll.setText(ResourcesManager.getString(getContext(), R.string.str_cancel));
        } else {
            isSelectAll = false;
            btnSelectAll.setText("全选");
        }
    }

    @Subscribe
    public void onEvent(Events.EventGameDeleteAll eventGameDeleteAll) {
        // After a delete-all, edit mode is turned off and the bar is reset through
        // changeEditStatus.
        isEditMode = false;
        changeEditStatus();
    }

    private void showImportTypePopWindow() {

        // The popup is built once and then reused.
        if (mLocalGameImportTypePopWindow == null) {
            mLocalGameImportTypePopWindow = new LocalGameImportTypePopWindow(getContext()) {
                @Override
                public void onNet() {
                    // Choosing the child already shown returns early, leaving edit mode and the
                    // menu button as they are.
                    if (mNavigator.getCurrentPosition() == 0) return;
                    mNavigator.showFragment(0);
                    isEditMode = false;
                    changeEditStatus();
                    // Switching back to the network list restores the filter icon and the filter
                    // popup listener.
                    btnMenu.setImageResource(R.mipmap.ic_s_list_filter);
                    btnMenu.setOnClickListener(v -> showPopWindow());
                }

                @Override
                public void onLocal() {
                    if (mNavigator.getCurrentPosition() == 1) return;
                    mNavigator.showFragment(1);
                    isEditMode = false;
                    changeEditStatus();
                    // On the imported list, the menu button becomes a plus that asks the child to
                    // import a game.
                    btnMenu.setImageResource(R.mipmap.ic_s_plus);
                    btnMenu.setOnClickListener(v -> getGameOperationListener().onImportGame());
                }
            };
        }

        mLocalGameImportTypePopWindow.showAsDropDown(lyTitle);
    }

    private void showPopWindow() {
        if (mLocalGameTypePopWindow == null) {
            mLocalGameTypePopWindow = new LocalGameTypePopWindow(getContext(), true) {
                @Override
                public void onSelected(EmuSystemId type) {
                    // Only a change of system is forwarded, so picking the current system again
                    // does nothing.
                    if (currentGameType != type) {
                        currentGameType = type;
                        getGameOperationListener().onFilterGame(type);
                    }
                }
            };
        }

        // The popup is told the current system before every display, not only when it is first
        // created.
        mLocalGameTypePopWindow.setCurrentType(currentGameType);
        mLocalGameTypePopWindow.showAsDropDown(lyTitle);
    }
}
