/*
 * Binds each game comment to a row: avatar, nickname, text, creation time, a reply-count link and
 * a reply button. Both taps go to OnGameDiscussItemSelectedListener with the item and the adapter
 * position read when the row was bound. The boolean tells the listener how the tap was made: false
 * from the reply-count link, true from the reply icon.
 */
package com.galdanix.main.dialogs.holder.gameinfo.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameDiscussChildItem;
import com.galdanix.main.entitys.GameDiscussItem;
import com.galdanix.main.utils.DateUtil;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;

public class GameDiscussAdapter extends BaseQuickAdapter<GameDiscussItem, BaseViewHolder> {

    private OnGameDiscussItemSelectedListener onGameDiscussItemSelectedListener;
    public void setOnGameDiscussItemSelectedListener(OnGameDiscussItemSelectedListener listener){
        onGameDiscussItemSelectedListener = listener;
    }
    /**
     * onDiscussChildItemSelected is declared, but convert never calls it; only
     * onDiscussItemSelected is fired from this adapter.
     */
    public interface OnGameDiscussItemSelectedListener{
        void onDiscussItemSelected(GameDiscussItem item, int position, boolean showReplyDig);
        void onDiscussChildItemSelected(GameDiscussChildItem childItem, int position);
    }

    public GameDiscussAdapter() {
        super(R.layout.item_game_discuss);
    }

    @Override
    protected void convert(BaseViewHolder helper, GameDiscussItem item) {
        // The captured position is passed to the listener along with the item on either tap.
        int pos = helper.getBindingAdapterPosition();

        ImageView imageView = helper.getView(R.id.mHeaderImg);
        // An empty path loads nothing, which shows the blank avatar in place of a recycled row's.
        if(!TextUtils.isEmpty(item.getHeadImg())) {
            GlideImageUtils.loadHeadImage(mContext, API.getInstance().getCosUrl(item.getHeadImg()), imageView);
        } else {
            GlideImageUtils.loadHeadImage(mContext, null, imageView);
        }
        ((TextView)helper.getView(R.id.tvName)).setText(item.getNickName());
        ((TextView)helper.getView(R.id.tvContent)).setText(item.getContent());

        TextView replyText = helper.getView(R.id.tvReplayCount);
        // The reply link is shown only when the comment has replies. For example, a count of 3
        // shows the text "共3条回复 >" and makes it tappable. A count of 0 or less hides it with GONE,
        // so it takes no space in the row.
        if(item.getCommentCount()>0){
            replyText.setVisibility(View.VISIBLE);
            replyText.setText(String.format("共%d条回复 >", item.getCommentCount()));
            replyText.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View view) {
                    onGameDiscussItemSelectedListener.onDiscussItemSelected(item, pos, false);
                }
            });
        }else {
            replyText.setVisibility(View.GONE);
        }

        // The reply icon is wired on every row, whatever the reply count, and asks the listener to
        // show the reply dialog.
        helper.getView(R.id.ivReply).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                onGameDiscussItemSelectedListener.onDiscussItemSelected(item, pos,true);
            }
        });

        ((TextView)helper.getView(R.id.tvDateTime)).setText(DateUtil.formatDateTimeForDisplay(item.getCreateTime()));
    }
}
