/*
 * Fragment dialog listing every emulator system registered for one system id, so the user can pick
 * the core to use. show() stores the id in the arguments and sets the callback. onInitView loads
 * the systems from EmuSystemManager into the adapter, and tapping a row records that system in
 * mGameSystem and dismisses the dialog. The choice is delivered only from onDismiss, so the
 * callback runs on every dismissal and receives null when the dialog closed without a pick.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.runtime.model.CoreFileInfo;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.EmuSystemManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class GameSystemChooseDialog extends BaseDialogFragment {

    /**
     * Held only in this field, not in the arguments, and invoked from onDismiss.
     */
    private CommonCallback<EmuSystem> mIGameSystemChooseDialog;
    /**
     * Stays null until a row is tapped; the close button leaves it null.
     */
    private EmuSystem mGameSystem;

    public void setIGameSystemChooseDialog(CommonCallback<EmuSystem> mIGameSystemChooseDialog) {
        this.mIGameSystemChooseDialog = mIGameSystemChooseDialog;
    }

    public GameSystemChooseDialog() {
    }

    /**
     * The entry point: onInitView reads systemId from the arguments set here, so a dialog built
     * another way has null arguments and fails there.
     */
    public static void show(FragmentManager fragmentManager, String systemId, CommonCallback<EmuSystem> callback) {
        GameSystemChooseDialog dialog = new GameSystemChooseDialog();
        Bundle arguments = new Bundle();
        arguments.putString("systemId", systemId);
        dialog.setArguments(arguments);
        dialog.setIGameSystemChooseDialog(callback);
        dialog.show(fragmentManager, "GameSystemChooseDialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.OneUI4_AlertDialogThemeNew);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gamesystem_choose, null, false);
        onInitView(view);
        return view;
    }

    private void onInitView(View view) {
        RecyclerView mRecyclerView = view.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        Adapter adapter = new Adapter();
        adapter.bindToRecyclerView(mRecyclerView);
        Bundle arguments = getArguments();
        String systemId = arguments.getString("systemId");
        // Returns an array, which is copied into an ArrayList before it is handed to the adapter.
        EmuSystem[] emuSystems = EmuSystemManager.getInstance().getEmuSystem(systemId);

        // One entry per core of the system matching systemId.
        adapter.setNewData(new ArrayList<>(Arrays.asList(emuSystems)));

        view.findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());
    }

    /**
     * Resolves a resource by name and type in this app's package and returns 0 if none exists.
     */
    public int getResourceId(String resourceName, String resourceType) {
        return getContext().getResources().getIdentifier(resourceName, resourceType, getContext().getPackageName());
    }

    private class Adapter extends BaseQuickAdapter<EmuSystem, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_emu_plugin_choose);
        }

        @Override
        protected void convert(BaseViewHolder helper, EmuSystem item) {
            ImageView ivIcon = helper.getView(R.id.ivIcon);
            ivIcon.setImageResource(getResourceId(item.getIcon(), "mipmap"));
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.getTitle());

            TextView tvInfo = helper.getView(R.id.tvInfo);
            // When core file info is found, the line reads <name> 丨 <versionName>; otherwise it
            // shows only the name.
            CoreFileInfo coreFileInfo = EmuSystemManager.getInstance().getCoreFileInfo(item.getCoreFileName());
            if (coreFileInfo != null) {
                tvInfo.setText(MessageFormat.format("{0} 丨 {1}", item.getName(), coreFileInfo.getVersionName()));
            } else {
                tvInfo.setText(item.getName());
            }

            // A tap only stores the item and dismisses; onDismiss then hands it to the callback.
            helper.itemView.setOnClickListener(v -> {
                mGameSystem = item;
                dismiss();
            });
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is optional; when it is set, it receives the stored choice or null.
        if (mIGameSystemChooseDialog != null) {
            mIGameSystemChooseDialog.onCall(mGameSystem);
        }
    }
}
