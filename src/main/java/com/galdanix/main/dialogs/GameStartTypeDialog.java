/*
 * Offers the ways to start a game as an icon grid and forwards the tapped choice to an
 * IGameStartTypeDialog listener. getStartTypeItems copies the fixed items table and drops the
 * entries that the system or the network state cannot support. The caller passes that list to the
 * constructor, which lays it out in a single row. A tap calls the matching listener method and
 * dismisses the dialog, while the cancel button needs no handling here.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.NetplayMode;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class GameStartTypeDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Set after construction through the setter; while it is null, taps on items do nothing and
     * the dialog stays open.
     */
    public IGameStartTypeDialog mIGameStartTypeDialog;

    public void setIGameStartTypeDialog(IGameStartTypeDialog mIGameStartTypeDialog) {
        this.mIGameStartTypeDialog = mIGameStartTypeDialog;
    }

    /**
     * Distinct values compared by equality in getStartTypeItems and in the click switch, not
     * combined as flags.
     */
    public static final int START_TYPE_SINGLE = 0x10;
    public static final int START_TYPE_GAME_CENTER = 0x04;
    public static final int START_TYPE_CREATE_NP_ROOM = 0x08;
    public static final int START_TYPE_WLAN_PLAY = 0x20;
    public static final int START_TYPE_STATE = 0x40;
    public static final int START_TYPE_DEFAULT = 0x02;

    /**
     * Template in display order; getStartTypeItems always works on a copy, so this shared static
     * array is never changed.
     */
    private static final StartTypeItem[] items = {

        new StartTypeItem("对战大厅", R.mipmap.ic_start_type_gamecenter, START_TYPE_GAME_CENTER),
        new StartTypeItem("创建房间", R.mipmap.ic_start_type_room, START_TYPE_CREATE_NP_ROOM),
        new StartTypeItem("单人游戏", R.mipmap.ic_start_type_single, START_TYPE_SINGLE),
        new StartTypeItem("局域网", R.mipmap.ic_start_type_wlan, START_TYPE_WLAN_PLAY),
        new StartTypeItem("加载存档", R.mipmap.ic_start_type_state, START_TYPE_STATE),
    };

    /**
     * startTypeItems is normally the result of getStartTypeItems; its size sets the number of grid
     * columns.
     */
    public GameStartTypeDialog(Context context, List<StartTypeItem> startTypeItems) {
        super(context, resolveDialogTheme(context));
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_game_start_type, null);
        setView(view);

        setButton(AlertDialog.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        onInitView(view,startTypeItems);
    }

    /**
     * Worked example: a system with NetplayMode.NONE, while offline and without state saves, keeps
     * only single play; a system that supports netplay and state saves keeps all five while
     * online. Single play is never removed, so the list is never empty.
     */
    public static List<StartTypeItem> getStartTypeItems(EmuSystem gameSystem, boolean isOnline) {
        // Copied into an ArrayList because the list view returned by Arrays.asList cannot shrink,
        // and removing from it would fail.
        ArrayList<StartTypeItem> startTypeItems = new ArrayList<>(Arrays.asList(items));

        //判断是不是单机核心，如果是，则隐藏局域网联机按键
        if (gameSystem.netplayMode() == NetplayMode.NONE) {
            // Removal goes through the iterator so the list can be edited while it is walked.
            for (Iterator<StartTypeItem> iterator = startTypeItems.iterator(); iterator.hasNext(); ) {
                StartTypeItem startType = iterator.next();
                if (startType.type == START_TYPE_WLAN_PLAY) {
                    iterator.remove();
                }
            }
        }

        //判断是不是联网，隐藏对战大厅与创建房间
        if (!isOnline) {
            for (Iterator<StartTypeItem> iterator = startTypeItems.iterator(); iterator.hasNext(); ) {
                StartTypeItem startType = iterator.next();
                if (startType.type == START_TYPE_CREATE_NP_ROOM || startType.type == START_TYPE_GAME_CENTER) {
                    iterator.remove();
                }
            }
        }

        //判断是否支持即时存档，如果不支持，则隐藏加载存档按键
        if (!gameSystem.supportStateSave()) {
            for (Iterator<StartTypeItem> iterator = startTypeItems.iterator(); iterator.hasNext(); ) {
                StartTypeItem startType = iterator.next();
                if (startType.type == START_TYPE_STATE) {
                    iterator.remove();
                }
            }
        }

        return startTypeItems;
    }

    private void onInitView(View view, List<StartTypeItem> startTypeItems) {
        RecyclerView mRecyclerView = view.findViewById(R.id.mRecyclerView);
        // One column per item puts every choice on one row; since single play always remains, the
        // span count is at least 1.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), startTypeItems.size()));
        // The rows reuse a share-board item layout, and only its image and name views are filled.
        BaseQuickAdapter<StartTypeItem, BaseViewHolder> adapter = new BaseQuickAdapter<StartTypeItem, BaseViewHolder>(R.layout.umeng_socialize_shareboard_item, startTypeItems) {
            @Override
            protected void convert(BaseViewHolder helper, StartTypeItem item) {
                ImageView ivImg = helper.getView(R.id.umeng_socialize_shareboard_image);
                TextView tvName = helper.getView(R.id.umeng_socialize_shareboard_pltform_name);
                ivImg.setImageResource(item.res);
                tvName.setText(item.name);
            }
        };
        adapter.bindToRecyclerView(mRecyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mIGameStartTypeDialog == null) return;
                StartTypeItem item = Objects.requireNonNull((StartTypeItem) adapter.getItem(position));
                switch (item.type) {
                    case START_TYPE_GAME_CENTER:
                        mIGameStartTypeDialog.onGameCenter();
                        break;
                    case START_TYPE_CREATE_NP_ROOM:
                        mIGameStartTypeDialog.onCreateNpRoom();
                        break;
                    case START_TYPE_SINGLE:
                        mIGameStartTypeDialog.onSinglePlay();
                        break;
                    case START_TYPE_WLAN_PLAY:
                        mIGameStartTypeDialog.onWlanPlay();
                        break;
                    case START_TYPE_STATE:
                        mIGameStartTypeDialog.onStatePlay();
                        break;
                }
                // Dismisses after dispatch for any tapped item, including a type that has no case.
                dismiss();
            }
        });
    }

    /**
     * The cancel button is registered with this listener but needs no action here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * A plain holder for a display name, a drawable resource id and one of the START_TYPE_ values.
     */
    public static class StartTypeItem {
        public StartTypeItem(String name, int res, int type) {
            this.name = name;
            this.res = res;
            this.type = type;
        }

        public String name;
        public int res;
        public int type;
    }

    /**
     * One method per start type; the click switch maps each type value to one of these.
     */
    public interface IGameStartTypeDialog {
        void onStatePlay();

        void onWlanPlay();

        void onSinglePlay();

        void onCreateNpRoom();

        void onGameCenter();
    }
}
