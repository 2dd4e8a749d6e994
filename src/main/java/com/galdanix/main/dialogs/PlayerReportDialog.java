/*
 * Lets the user report a network-play player. The dialog shows the player's avatar and name, a
 * fixed list of reasons (at most 3 selectable), a free-text field and a grid of up to 4
 * screenshots. Confirming builds the report text, requires at least one existing image file, and
 * uploads every image through COSUploadUtils. Once the number of successful uploads equals the
 * number of files, it submits the text and the joined remote paths through API. dismiss() is
 * overridden to do nothing, so the dialog closes only through super.dismiss() on cancel or after a
 * successful submit; validation or network failures leave it open.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.FullyGridLayoutManager;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.netplay.model.NPPlayer;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//玩家举报
public class PlayerReportDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Holds the reason rows and the positions the user selected; onClick reads those positions
     * back as indexes into reportDescArray.
     */
    ReportDescAdapter mReportDescAdapter;
    private NPPlayer mPlayerInfo;
    private EditText ed_detail;
    /**
     * Its data list is the set of chosen screenshots that onClick turns into files to upload.
     */
    GridImageAdapter mAdapter;

    public PlayerReportDialog(Context context, NPPlayer npPlayer) {
        super(context, resolveDialogTheme(context));
        mPlayerInfo = npPlayer;
        View childView = LayoutInflater.from(context).inflate(R.layout.dialog_game_player_report, null);
        setTitle("举报玩家");
        setView(childView);
        // Both buttons route to this class's onClick, which tells them apart by the which
        // argument.
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizes the window when the keyboard opens, so the detail field and the image grid
        // remain reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        onInitView(childView, npPlayer);
    }

    private void onInitView(View rootView, NPPlayer npPlayer) {
        ImageView ivUserHeadPic = rootView.findViewById(R.id.ivUserHeadPic);
        // The avatar is looked up by player id and head image version, the same lookup the card
        // dialog uses for online players.
        GlideImageUtils.loadUserHeadImage(getContext(), String.valueOf(npPlayer.getPlayerId()), npPlayer.getHeadImgVersion(), ivUserHeadPic);
        TextView tvUserName = rootView.findViewById(R.id.tvUserName);
        tvUserName.setText(npPlayer.getPlayerName());
        ed_detail = rootView.findViewById(R.id.ed_detail);
        RecyclerView mRecycleView = rootView.findViewById(R.id.mRecycleView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows come straight from the static array, so a row's adapter position equals its index
        // in reportDescArray.
        mReportDescAdapter = new ReportDescAdapter(Arrays.asList(reportDescArray));
        mReportDescAdapter.bindToRecyclerView(mRecycleView);
        //图片选择
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler);
        FullyGridLayoutManager manager = new FullyGridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // Four columns, with 8dp spacing converted to pixels for the decoration.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, DpPxConvertUtil.dip2px(getContext(), 8), false));

        mAdapter = new GridImageAdapter(getContext(), new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ImageSelectUtils.previewImage(BaseApplication.getInstance().getCurrentActivity(), position, mAdapter.getData());
            }

            @Override
            public void onAddPicClick() {
                ImageSelectUtils.selectImage(BaseApplication.getInstance().getCurrentActivity(),
                        false, 4, false, 1,
                        mAdapter.getData(), new OnResultCallbackListener() {
                            @Override
                            public void onResult(ArrayList result) {
                                // The picker's result replaces the grid's whole list, followed by
                                // a full refresh.
                                mAdapter.setList(result);
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }

            @Override
            public void onItemRemove(View v, LocalMedia data, int position) {

            }

        });
        // Caps the grid at 4 images.
        mAdapter.setSelectMax(4);
        recyclerView.setAdapter(mAdapter);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than OK closes through super.dismiss(), because this class's own
        // dismiss() does nothing.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            super.dismiss();
            return;
        }

        // Selected titles come in click order, each followed by a newline, and the detail text is
        // appended last. For example, picking 作弊 and then 口头诋毁, plus the detail "x", gives
        // "作弊\n口头诋毁\nx".
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer integer : mReportDescAdapter.getSelectIndexs()) {
            stringBuilder.append(reportDescArray[integer].title);
            stringBuilder.append("\n");
        }
        if (!TextUtils.isEmpty(ed_detail.getText())) {
            stringBuilder.append(ed_detail.getText());
        }
        // With no reason and no detail, the user sees a toast and the dialog stays open.
        if (TextUtils.isEmpty(stringBuilder)) {
            ToastUtils.showShortToast(getContext(), "请选择或者填写举报内容");
            return;
        }

        //上传图片
        ArrayList<LocalMedia> data = mAdapter.getData();
        List<File> files = new ArrayList<File>();
        for (LocalMedia localMedia : data) {
            //优先压缩图，其次裁剪图，最后原图
            String path = localMedia.isCompressed() ? localMedia.getCompressPath() : localMedia.isCut() ? localMedia.getCutPath() : localMedia.getRealPath();

            File file = new File(path);
            // Paths whose file no longer exists are skipped without a message.
            if (file.exists())
                files.add(file);
        }

        // Even a report with text is refused unless at least one screenshot file exists.
        if (files.isEmpty()) {
            ToastUtils.showShortToast(getContext(), "请添加举报内容截图");
            return;
        }

        // Collects remote paths as the success callbacks arrive. Completion is detected only by
        // the count reaching files.size(). A failed upload adds nothing, so the count never
        // reaches the total and no report is sent.
        List<String> uploadPath = new ArrayList<>();
        COSUploadUtils.uploadReportFile(getContext(), new CosUploadListener() {
            @Override
            public void onSuccess(String cosPath, String localFilePath) {
                uploadPath.add(cosPath);

                if (uploadPath.size() == files.size()) {
                    //图片上传成功了

                    StringBuilder files = new StringBuilder();
                    for (String po : uploadPath) {
                        files.append(po);
                        files.append(",");
                    }

                    // The loading indicator goes on the current activity before the request, and
                    // both callbacks hide it.
                    BaseApplication.getInstance().getCurrentActivity().showLoading("正在提交");

                    API.getInstance().addAccusationInfo(String.valueOf(mPlayerInfo.getPlayerId()),
                            stringBuilder.toString(), files.toString(),
                            new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    BaseApplication.getInstance().getCurrentActivity().hideLoading();
                                    ToastUtils.showShortToast(getContext(), "提交成功");
                                    ImageSelectUtils.cleanCache(getContext());
                                    // The qualified super call is needed here, since an
                                    // unqualified dismiss() would hit the empty override.
                                    PlayerReportDialog.super.dismiss();
                                }

                                @Override
                                public void onError(String error) {
                                    BaseApplication.getInstance().getCurrentActivity().hideLoading();
                                    // On failure the dialog stays open; pressing OK again repeats
                                    // every upload before resubmitting.
                                    ToastUtils.showShortToast(getContext(), "提交失败," + error);
                                }
                            });

                }
            }

            @Override
            public void onFail(Exception e) {
                ToastUtils.showShortToast(getContext(), "截图上传失败," + e.getMessage());
            }

            @Override
            public void onProgress(long progress, long maxSize) {

            }
        }, files.toArray(new File[]{}));
    }

    @Override
    public void dismiss() {

    }

    public class ReportDescAdapter extends BaseQuickAdapter<ReportDesc, BaseViewHolder> {
        /**
         * Stores adapter positions, not ReportDesc objects, in the order they were chosen.
         */
        private List<Integer> selectIndex = new ArrayList<>();

        public ReportDescAdapter(List<ReportDesc> data) {
            super(R.layout.item_game_report_desc, data);
        }

        public List<Integer> getSelectIndexs() {
            return selectIndex;
        }

        @Override
        protected void convert(BaseViewHolder helper, ReportDesc item) {
            // The bound position is captured for the click handler below; notifyItemChanged
            // rebinds the row, so the handler is rebuilt after each toggle.
            int pos = helper.getBindingAdapterPosition();
            TextView tvTitle = helper.getView(R.id.tvTitle);
            TextView tvDesc = helper.getView(R.id.tvDesc);
            ImageView ivCheckbox = helper.getView(R.id.ivCheckbox);
            tvTitle.setText(item.title);

            // Reasons built with the one-argument constructor have a null desc, which
            // TextUtils.isEmpty treats as empty, so the second line is hidden.
            if (!TextUtils.isEmpty(item.desc)) {
                tvDesc.setText(item.desc);
                tvDesc.setVisibility(View.VISIBLE);
            } else {
                tvDesc.setVisibility(View.GONE);
            }

            // Selected rows get one checkbox drawable and unselected rows get the other.
            if (selectIndex.contains(pos)) {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }

            helper.itemView.setOnClickListener(v -> {
                if (selectIndex.contains(pos)) {
                    // The Integer cast makes this remove(Object), which deletes the value. For
                    // example, with [2, 0], removing pos 2 leaves [0], whereas remove(int) would
                    // treat 2 as an index.
                    selectIndex.remove((Integer) pos);
                } else {
                    // A fourth selection is refused with a toast and the row is not redrawn.
                    if (selectIndex.size() >= 3) {
                        ToastUtils.showShortToast(PlayerReportDialog.this.getContext(), "最多选择3条");
                        return;
                    }
                    selectIndex.add(pos);
                }
                notifyItemChanged(pos);
            });
        }
    }

    private static class ReportDesc {
        public String title;
        public String desc;

        public ReportDesc(String title, String desc) {
            this.title = title;
            this.desc = desc;
        }

        public ReportDesc(String title) {
            this.title = title;
        }
    }

    /**
     * Array order fixes the indexes stored in selectIndex, so reordering entries changes which
     * title a saved selection refers to.
     */
    public static ReportDesc[] reportDescArray = new ReportDesc[]{
            new ReportDesc("口头诋毁", "骚扰，语言攻击"),
            new ReportDesc("仇恨言论", "种族歧视，性别歧视等等。"),
            new ReportDesc("政治言论", "发表带有政治有关话题的言论"),
            new ReportDesc("作弊", "未经许可的作弊方式"),
            new ReportDesc("有攻击性或者不适当的玩家昵称或头像")
    };
}
