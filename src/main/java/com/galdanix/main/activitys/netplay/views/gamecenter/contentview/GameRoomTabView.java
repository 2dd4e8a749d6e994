package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.galdanix.main.activitys.netplay.views.gamecenter.IContentView;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.utils.PLogger;

/**
 * The room side panel, shown in the lobby's drawer and over the game: tabs for the chat, the
 * players in the room and the online players to invite. Each page is built the first time its
 * tab is selected (the chat at once), and destroy() releases the pages that were built.
 */
public class GameRoomTabView extends LinearLayout {
    private static final String TAG = "GameRoomTabView";
    private static final String[] TAB_TITLES = {"聊天", "玩家", "邀请"};

    private final boolean hasDanmaku;
    private final IGameCenterRoomHandler gameCenterRoomHandler;
    private final IGameCenterHandler gameCenterHandler;
    private final IContentView[] pages = new IContentView[TAB_TITLES.length];
    private final FrameLayout flTabContent;

    public GameRoomTabView(@NonNull Context context, boolean hasDanmaku,
                           IGameCenterRoomHandler gameCenterRoomHandler, IGameCenterHandler gameCenterHandler) {
        super(context);
        this.hasDanmaku = hasDanmaku;
        this.gameCenterRoomHandler = gameCenterRoomHandler;
        this.gameCenterHandler = gameCenterHandler;
        setOrientation(VERTICAL);
        setBackgroundColor(resolveBackgroundColor(context));
        // The panel swallows touches so they don't reach the game or lobby underneath.
        setClickable(true);

        TabLayout tabLayout = new TabLayout(context);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        for (String title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        addView(tabLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        flTabContent = new FrameLayout(context);
        addView(flTabContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showPage(0);
    }

    private void showPage(int index) {
        if (pages[index] == null) {
            try {
                pages[index] = createPage(index);
            } catch (Exception e) {
                PLogger.error(TAG, e);
                return;
            }
            flTabContent.addView(pages[index].getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Built pages stay in the container and only their visibility changes, so each keeps its
        // list position and input text.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pages[i].getView().setVisibility(i == index ? View.VISIBLE : View.GONE);
            }
        }
    }

    private IContentView createPage(int index) {
        switch (index) {
            case 0:
                return new GameRoomChatView(getContext(), hasDanmaku, gameCenterRoomHandler);
            case 1:
                return new GameCenterMultiPlayerListView(getContext(), gameCenterRoomHandler);
            default:
                return new GameCenterPlayerListView(getContext(), gameCenterRoomHandler, gameCenterHandler);
        }
    }

    /**
     * Unregisters every built page from the room and player handlers.
     */
    public void destroy() {
        for (IContentView page : pages) {
            if (page != null) {
                page.onDestroy();
            }
        }
    }

    private static int resolveBackgroundColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, 0xFFFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
