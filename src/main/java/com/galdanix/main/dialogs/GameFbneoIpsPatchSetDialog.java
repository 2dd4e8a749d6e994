/*
 * Lists the FBNeo IPS patches found for one ROM and lets the user switch each one on or off.
 * getCustomView builds the list and calls setupData, which derives a patch folder from the ROM
 * file name, reads the .dat files there into IpsItemBean entries, applies saved on/off flags
 * through filterData, and hands the result to the adapter. Each switch toggle writes the whole
 * list back through doSave at once and sets isDataChanged, so onDismiss only has to show a restart
 * hint when something changed.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.IpsItemBean;
import com.galdanix.main.utils.IpsConfigUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GameFbneoIpsPatchSetDialog extends CommonCustomViewDialog {
    private static final String TAG = "GameFbneoIpsPatchSetDialog";
    /**
     * Path of the ROM: its file name without extension selects the patch folder, and the full path
     * is the key for loading and saving the patch config.
     */
    private final String _romPath;
    private Adapter _adapter;
    /**
     * Set by any switch toggle and read once in onDismiss; it is never reset, so a single toggle
     * triggers the hint toast even if later toggles undo it.
     */
    private boolean isDataChanged = false;

    public GameFbneoIpsPatchSetDialog(String romPath) {
        _romPath = romPath;
    }

    @Override
    protected View getCustomView() {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        _adapter = new Adapter();
        _adapter.bindToRecyclerView(recyclerView);

        View inflateEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_empty, null, false);
        TextView tvEmpty = inflateEmptyView.findViewById(R.id.tvEmpty);
        tvEmpty.setText("请把IPS补丁文件夹导入到" + FileDirectoryManager.getInstance().getCoreAssetsPath(CoreName.fbneo.name()) + "/ips 目录下～");
        // If setupData returns early, the adapter holds no data, so this empty view is what the
        // dialog shows; its text tells the user which ips folder to import patch folders into.
        _adapter.setEmptyView(inflateEmptyView);
        setupData();
        return recyclerView;
    }

    private void setupData() {
        // Example: a ROM at /roms/sf2.zip gives sf2, so patches are read from <fbneo
        // assets>/ips/sf2.
        String devName = FileUtil.getFileNameWithoutExtension(_romPath);
        if (TextUtils.isEmpty(devName)) {
            PLogger.error(TAG, "devName is empty by {}", _romPath);
            return;
        }
        String ipsDirPath = FileDirectoryManager.getInstance().getCoreAssetsPath(CoreName.fbneo.name()) + "/ips/" + devName;
        if (!FileUtil.isFileExist(ipsDirPath)) {
            PLogger.info(TAG, "ipsDirPath is empty!");
            return;
        }

        // Only names ending in the lowercase .dat suffix count; any other file in the folder is
        // ignored.
        List<String> ipsDatFiles = FileUtil.listAllFiles(ipsDirPath).stream()
            .filter(it -> it.endsWith(".dat"))
            .collect(Collectors.toList());
        if (ipsDatFiles.isEmpty()) {
            PLogger.info(TAG, "ipsDatFiles is empty!");
            return;
        }

        // Each item starts disabled; saved flags are applied afterwards in filterData.
        List<IpsItemBean> outPut = new ArrayList<>();
        for (String ipsDatFile : ipsDatFiles) {
            List<String> filteredOutput = FileUtil.readAllLinesFromFile(ipsDatFile);
            if (filteredOutput.isEmpty()) continue;
            // Worked example for the loop below: the lines [a], Title A, [b], a blank line, Title
            // B and note leave Title B and note, because the second header clears what came before
            // and the blank line is skipped.
            List<String>  ipsNameLinesFilteredOutput = new ArrayList<>();
            //只保留最后一个节标题之后的非空行
            for (String text : filteredOutput) {
                // 修剪字符串以移除前后空白字符
                String trimmedLine = text.trim();
                // 如果行以 '[' 开头,则清空集合
                if (trimmedLine.startsWith("[")) {
                    ipsNameLinesFilteredOutput.clear();
                    continue;
                }
                if (!TextUtils.isEmpty(trimmedLine)) {
                    // 将非空行添加到集合中
                    ipsNameLinesFilteredOutput.add(text);
                }
            }
            if (ipsNameLinesFilteredOutput.isEmpty()) continue;
            // The first kept line, untrimmed, becomes the name, and the full .dat path becomes the
            // item's identity for matching saved settings.
            outPut.add(new IpsItemBean(ipsNameLinesFilteredOutput.get(0), ipsDatFile, false));
        }
        if (outPut.isEmpty()) {
            PLogger.info(TAG, "No ips item set.");
            return;
        }
        // Saved flags must be applied before setNewData so the switches are first bound with their
        // stored states.
        filterData(outPut);
        _adapter.setNewData(outPut);
    }

    private void filterData(List<IpsItemBean> outPut) {
        // Matches saved entries to listed patches by exact path string; a saved entry whose file
        // is no longer listed is ignored, and a patch with no saved entry stays off.
        List<IpsItemBean> configList = IpsConfigUtils.loadConfig(_romPath);
        for (IpsItemBean item : configList) {
            IpsItemBean itemBean = outPut.stream().filter(it -> it.getPath().equals(item.getPath())).findFirst().orElse(null);
            if (itemBean != null) {
                itemBean.setEnable(item.isEnable());
            }
        }
    }

    @Override
    protected String getTitle() {
        return "IPS补丁";
    }

    private void doSave() {
        // Saves every listed item, not only the toggled one, so the stored config mirrors the full
        // list currently shown.
        List<IpsItemBean> data = _adapter.getData();
        IpsConfigUtils.saveConfig(_romPath, data);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isDataChanged) {
            ToastUtils.showShortToast(getContext(), "设置已保存,请尝试重新启动游戏使其生效~");
        }
    }

    /**
     * An inner, non-static adapter, so its switch listener can reach isDataChanged and doSave of
     * the enclosing dialog.
     */
    public class Adapter extends BaseQuickAdapter<IpsItemBean, BaseViewHolder> {

        public Adapter() {
            super(R.layout.item_fbneo_ips);
        }

        @Override
        protected void convert(BaseViewHolder helper, IpsItemBean item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item.getName());
            SwitchView swStatus = helper.getView(R.id.swStatus);

            swStatus.setOpened(item.isEnable());
            // A fresh listener is attached on every bind because rows are recycled; it captures
            // the item bound now, so a toggle always changes that item.
            swStatus.setOnStateListener(new SwitchView.OnStateListener() {
                @Override
                public void onState(boolean isOpen) {
                    item.setEnable(isOpen);
                    isDataChanged = true;

                    // Saving on each toggle means the change is kept however the dialog is closed.
                    doSave();
                }
            });
        }
    }


}
