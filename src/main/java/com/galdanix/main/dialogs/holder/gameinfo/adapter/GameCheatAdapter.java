/*
 * Binds each cheat entry to one list row: the uploader's avatar and nickname, the cheat name, like
 * and dislike counts, and the import, like and dislike taps. BaseQuickAdapter inflates the layout
 * and calls convert once per visible row, so every view is rebound from the GameCheatItem on each
 * call. Taps go to the OnCheatClickListener set through setOnCheatClickListener, so it must be set
 * before the user can tap a row.
 */
package com.galdanix.main.dialogs.holder.gameinfo.adapter;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameCheatItem;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.api.API;

public class GameCheatAdapter extends BaseQuickAdapter<GameCheatItem, BaseViewHolder> {

    private OnCheatClickListener mOnCheatClickListener;
    public void setOnCheatClickListener(OnCheatClickListener listener){mOnCheatClickListener = listener;};

    /**
     * Each callback receives the GameCheatItem of the row that was tapped; the adapter itself
     * changes no counts or state.
     */
    public interface OnCheatClickListener {
        void onImportCheat(GameCheatItem item);
        void onGoodClick(GameCheatItem item);
        void onBadClick(GameCheatItem item);
    }

    public GameCheatAdapter() {
        super(R.layout.item_game_detial_cheat);
    }

    @Override
    protected void convert(BaseViewHolder helper, GameCheatItem item) {
        helper.getBindingAdapterPosition();

        ImageView imageView = helper.getView(R.id.mHeaderImg);
        // The stored head image path is turned into a loadable URL by API.getCosUrl before
        // GlideImageUtils loads it into the avatar view.
        GlideImageUtils.loadHeadImage(mContext, API.getInstance().getCosUrl(item.getHeadImg()),imageView);
        ((TextView)helper.getView(R.id.tvName)).setText(item.getNickName());
        ((TextView)helper.getView(R.id.tvCheatName)).setText(item.getName());
        helper.getView(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCheatClickListener.onImportCheat(item);
            }
        });

        ((TextView)helper.getView(R.id.tvGood)).setText(String.valueOf(item.getGood()));
        ((TextView)helper.getView(R.id.tvBad)).setText(String.valueOf(item.getBad()));

        // Both thumb icons are tinted white first because rows are recycled. Without this reset, a
        // row that once showed a purple tint would keep it after being rebound to an item with
        // type 0.
        ImageView ivGood = helper.getView(R.id.ivGood);
        ivGood.setImageTintList(
                ColorStateList.valueOf(mContext.getResources().getColor(R.color.white,null)));

        ImageView ivBad = helper.getView(R.id.ivBad);
        ivBad.setImageTintList(
                ColorStateList.valueOf(mContext.getResources().getColor(R.color.white,null)));

        // The type picks which icon is highlighted: 0 leaves both white, 1 tints the like icon
        // purple, and any other value tints the dislike icon. For example, type 2 gives a white
        // like icon and a purple dislike icon.
        if(item.getType() != 0){
            if(item.getType() == 1){
                ivGood.setImageTintList(
                ColorStateList.valueOf(mContext.getResources().getColor(R.color.purple_500,null)));

            }else {
                ivBad.setImageTintList(
                        ColorStateList.valueOf(mContext.getResources().getColor(R.color.purple_500,null)));
            }
        }

        helper.getView(R.id.lyGood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCheatClickListener.onGoodClick(item);
            }
        });

        helper.getView(R.id.lyBad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCheatClickListener.onBadClick(item);
            }
        });
    }
}
