/*
 * Shows room chat messages in a plain RecyclerView adapter, using a right-side layout for the
 * local player's messages and a left-side layout for everyone else. bindToRecyclerView must be
 * called before binding or addData, because it sets the context used for head images and the
 * RecyclerView used for scrolling. setNewData replaces the list, addData appends one message and
 * scrolls to it, and updateMasterId redraws all rows so the master crown moves.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.netplay.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class GameRoomChatAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Replaced by setNewData. addData then appends to the caller's list object.
     */
    List<ChatMessage> chatMessages = new ArrayList<>();

    private final int playerId;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private int masterId;

    public GameRoomChatAdapter(int playerId) {
        this.playerId = playerId;
    }

    public void updateMasterId(int integer) {
        // Skips the full redraw when the master has not changed.
        if (this.masterId == integer) {
            return;
        }
        this.masterId = integer;
        // The crown can change on any row, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void setNewData(List<ChatMessage> data) {
        chatMessages = data;
        notifyDataSetChanged();
    }

    public void bindToRecyclerView(RecyclerView rvChatList) {
        mRecyclerView = rvChatList;
        rvChatList.setAdapter(this);
        mContext = rvChatList.getContext();
    }

    public void addData(ChatMessage chatMessage) {
        chatMessages.add(chatMessage);
        // For example, after adding to 4 messages the new one is inserted at position 4 and
        // scrolled into view.
        notifyItemInserted(chatMessages.size() - 1);
        mRecyclerView.scrollToPosition(chatMessages.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the local player's own message, and type 1 marks everyone else's.
        // onCreateViewHolder maps these types to the right and left layouts.
        if (chatMessages.get(position).getPlayerId() == playerId) {
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        int item = i == 0 ? R.layout.gameroom_chat_item_right : R.layout.gameroom_chat_item_left;
        return new BaseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {

        ChatMessage item = chatMessages.get(i);

        ImageView ivProfile = (ImageView) baseViewHolder.getView(R.id.ivProfile);
        GlideImageUtils.loadUserHeadImage(mContext, String.valueOf(item.getPlayerId()), item.getHeadImgVersion(), ivProfile);

        TextView tvChatName = baseViewHolder.getView(R.id.tv_chat_name);
        if (playerId == item.getPlayerId()) {
            // The local player's messages are labelled "我" instead of showing the stored player
            // name.
            tvChatName.setText("我");
        } else {
            tvChatName.setText(item.getPlayerName());
        }
        ImageView ivMaster = baseViewHolder.getView(R.id.ivMaster);
        if (item.getPlayerId() == masterId) {
            ivMaster.setVisibility(View.VISIBLE);
        } else {
            ivMaster.setVisibility(View.GONE);
        }

        TextView tvChatContent = baseViewHolder.getView(R.id.tv_chat_content);
        tvChatContent.setText(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }
}
