/*
 * Shows a full-screen dialog that lists strings as single-choice rows and reports the index of the
 * tapped row to a listener. Each static show method packs the title, the current index and the
 * item source into the fragment arguments, sets the listener directly on the new instance, and
 * shows it. initView later reads those arguments back: it fills the list from a string-array
 * resource when one was given and from the passed string list otherwise. The inner adapter marks
 * the row whose position equals the current index; tapping any row calls the listener and
 * dismisses the dialog.
 */
package com.galdanix.main.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonListSingleChooseDialog extends BaseGameDialog {
    /**
     * array is a string-array resource id. The listener is held only on this instance and is not
     * written into the arguments bundle.
     */
    public static void show(FragmentManager fragmentManager, String title, int array, int current, ICommonListSingleChooseDialog listSingleChooseDialog) {
        CommonListSingleChooseDialog dialog = new CommonListSingleChooseDialog();
        dialog.setICommonListSingleChooseDialog(listSingleChooseDialog);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("array", array);
        bundle.putInt("current",current);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "CommonListSingleChooseDialog");
    }

    /**
     * Passes the items as a list under arraydata and never sets array, so initView reads array as
     * 0 and takes the list branch.
     */
    public static void show(FragmentManager fragmentManager, String title, ArrayList<String> array, int current, ICommonListSingleChooseDialog listSingleChooseDialog) {
        CommonListSingleChooseDialog dialog = new CommonListSingleChooseDialog();
        dialog.setICommonListSingleChooseDialog(listSingleChooseDialog);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArrayList("arraydata", array);
        bundle.putInt("current",current);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "CommonListSingleChooseDialog");
    }

    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private ICommonListSingleChooseDialog mICommonListSingleChooseDialog;

    public void setICommonListSingleChooseDialog(ICommonListSingleChooseDialog listSingleChooseDialog) {
        mICommonListSingleChooseDialog = listSingleChooseDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stretches the dialog window to fill the screen. This is done in this callback because
        // the dialog, and so its window, has been created by now.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme is applied here because setStyle only takes effect if it is called
        // before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_common_custom, null, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        FrameLayout lyContent = view.findViewById(R.id.lyContent);
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list view is built in code and added into the layout's content frame, where it fills
        // the whole frame.
        lyContent.addView(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Resource id 0 is never valid, so 0 means no array id was passed, which is the case for
        // the string-list show method.
        int array = getArguments().getInt("array", 0);
        int current = getArguments().getInt("current");
        String title = getArguments().getString("title");
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        mAdapter = new Adapter();
        // The current index is set before data is bound, so the first binding already marks the
        // right row.
        mAdapter.setCurrent(current);
        mAdapter.bindToRecyclerView(mRecyclerView);
        List<String> data = new ArrayList<>();
        if(array!=0) {
            String[] disks = getResources().getStringArray(array);
            data.addAll(Arrays.asList(disks));
        }else{
            data.addAll(getArguments().getStringArrayList("arraydata"));
        }
        mAdapter.setNewData(data);
        view.findViewById(R.id.btnClose).setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * Binds each string to a row and keeps the selected index in current. For example, with
     * current 2 and the items A, B, C, only C gets the checked radio image.
     */
    private class Adapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public int getCurrent() {
            return current;
        }

        private int current = 0;
        public Adapter() {
            super(R.layout.item_list_single_choose);
        }

        public void setCurrent(int current) {
            this.current = current;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // The position is read at bind time and captured by the click lambda, so tapping this
            // row reports this exact index.
            final int position = helper.getBindingAdapterPosition();
            TextView tvTitle = helper.getView(R.id.tvTitle);
            ImageView ivStatus=helper.getView(R.id.ivStatus);
            tvTitle.setText(item);
            if(current==position)
                ivStatus.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            else
                ivStatus.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            helper.itemView.setOnClickListener(v -> {
                // The reported index is the row's position in the data list, which equals its
                // index in the source array or list.
                mICommonListSingleChooseDialog.onSelected(position);
                dismiss();
            });
        }
    }

    public interface ICommonListSingleChooseDialog {
        public void onSelected(int select);
    }
}
