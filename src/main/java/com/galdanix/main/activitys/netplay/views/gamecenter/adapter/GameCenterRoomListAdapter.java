/*
 * Binds room cards showing name, game, id, elapsed time since start, a lock icon and up to four
 * player seats. A main-thread Handler ticks every second and rewrites the time text of visible
 * rows for rooms that have started. The tick is started in the constructor and restarted or
 * stopped as the RecyclerView attaches to or detaches from the window. It is stopped when the
 * adapter is removed from the RecyclerView. Taps on a card go to the abstract onItemClick.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.TimeUtil;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class GameCenterRoomListAdapter extends BaseQuickAdapter<NPRoom, BaseViewHolder> {

    public GameCenterRoomListAdapter() {
        super(R.layout.gamecenter_roomlist_item);

        // Field initializers run before the constructor body, so handler is already set. The tick
        // starts at once, even before the adapter is attached.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, NPRoom item) {

        TextView tvRoomName = (TextView) helper.getView(R.id.tvRoomName);
        tvRoomName.setText(item.getRoomName());

        TextView tvGameName = (TextView) helper.getView(R.id.tvGameName);
        tvGameName.setText(item.getGameName());

        TextView tvRoomId = (TextView) helper.getView(R.id.tvRoomId);
        tvRoomId.setText(MessageFormat.format("ID:{0}", String.valueOf(item.getRoomId())));

        TextView tvTime = (TextView) helper.getView(R.id.tvTime);
        // A start time of 0 means the room has not started. Otherwise TimeUtil formats the elapsed
        // milliseconds.
        if (item.getStartTime() != 0) {
            tvTime.setText(TimeUtil.getTime(System.currentTimeMillis() - item.getStartTime()));
        } else {
            tvTime.setText("未开始");
        }

        ImageView ivIsLock = (ImageView) helper.getView(R.id.ivIsLock);
        if (TextUtils.isEmpty(item.getPassword())) {
            ivIsLock.setVisibility(View.INVISIBLE);
        } else {
            ivIsLock.setVisibility(View.VISIBLE);
        }

        TextView tvPreviewNumber = (TextView) helper.getView(R.id.tvPreviewNumber);
        // Counts only the real players, not the placeholder seats added below.
        tvPreviewNumber.setText(MessageFormat.format("{0}人", item.getPlayers().size()));

        LinearLayout mPlayerContent = helper.getView(R.id.mPlayerContent);
        List<NPPlayer> mData = new ArrayList<>();
        // Between 2 and 4 slots; empty slots are filled with placeholder players
        int itemCount = Math.max(Math.min(item.getMaxPlayerCount(), 4), 2);
        // For example, max 6 with 3 players gives 4 seats (3 players and 1 placeholder). Max 1
        // gives 2 seats.
        for (int i = 1; i <= itemCount; i++) {
            int playerIndex = i - 1;
            NPPlayer npPlayer = playerIndex < item.getPlayers().size() ? item.getPlayers().get(playerIndex) : null;
            if (npPlayer == null) {
                // The id -1 marks the placeholder, which initPlayerItem draws with the empty-seat
                // icon.
                mData.add(new NPPlayer(-1));
            } else {
                mData.add(npPlayer);
            }
        }
        // Hide every seat first, so a recycled card that had more seats does not leave stale ones
        // visible.
        for (int i = 0; i < mPlayerContent.getChildCount(); i++) {
            View view = mPlayerContent.getChildAt(i);
            view.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < mData.size(); i++) {
            // Relies on the layout having at least as many children as seats (up to 4).
            View view = mPlayerContent.getChildAt(i);
            view.setVisibility(View.VISIBLE);
            // The room owner's id decides which seat shows the crown.
            initPlayerItem(view, mData.get(i), item.getRoomOwnerPlayerId());
        }

        helper.getView(R.id.slContent).setOnClickListener(v -> {
            onItemClick(item);
        });


    }

    private void initPlayerItem(View rootView, NPPlayer item, int masterId) {
        TextView tvName = (TextView) rootView.findViewById(R.id.tvName);
        ImageView ivHead = rootView.findViewById(R.id.ivHead);
        tvName.setText(item.getPlayerName());

        // The placeholder seat shows a fixed icon instead of loading a head image.
        if (item.getPlayerId() == -1) {
            ivHead.setImageResource(R.mipmap.icon_game_center_room_enpty);
        } else {
            GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(item.getPlayerId()), item.getHeadImgVersion(), ivHead);
        }

        View ivMaster = rootView.findViewById(R.id.ivMaster);
        if (item.getPlayerId() == masterId) {
            ivMaster.setVisibility(View.VISIBLE);
        } else {
            ivMaster.setVisibility(View.GONE);
        }
    }

    public abstract void onItemClick(NPRoom data);

    // Runs the tick only while the list is on screen
    private final View.OnAttachStateChangeListener tickAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Remove any pending tick first so that repeated attaches do not stack two tick
            // chains.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Stops the ticks while the list is off screen. They resume on the next attach.
            handler.removeMessages(1);
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(tickAttachListener);
        // An attach listener fires only on later changes, so start the tick by hand when the view
        // is already attached.
        if (recyclerView.isAttachedToWindow()) {
            tickAttachListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(tickAttachListener);
        // Stops the tick when the adapter is removed, even if the view stays on screen.
        handler.removeMessages(1);
    }


    // Refreshes the elapsed time of started rooms every second
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                // Reschedule first so that the one-second chain continues whatever the data holds.
                GameCenterRoomListAdapter.this.handler.sendEmptyMessageDelayed(1, 1000);
                if (!getData().isEmpty()) {
                    for (int i = 0; i < getData().size(); i++) {
                        if (getData().get(i).getStartTime() != 0) {
                            NPRoom npRoom = getData().get(i);
                            // Only rows with a bound holder are updated. Off-screen rows get a
                            // fresh time from convert when they are rebound, so no full rebind is
                            // needed.
                            RecyclerView.ViewHolder viewHolder = getRecyclerView().findViewHolderForAdapterPosition(i);
                            if (viewHolder instanceof BaseViewHolder) {
                                TextView tvTime = ((BaseViewHolder) viewHolder).getView(R.id.tvTime);
                                if (tvTime != null && npRoom.getStartTime() != 0) {
                                    tvTime.setText(TimeUtil.getTime(System.currentTimeMillis() - npRoom.getStartTime()));
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
