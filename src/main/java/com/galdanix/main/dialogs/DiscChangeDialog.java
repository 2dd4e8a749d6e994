/*
 * Shows the discs loaded for the running game and lets the user switch to another disc or add a
 * new disc file. The list is rebuilt from the executor each time, so it always reflects the
 * emulator's current state. Switching and adding run on the emulator thread through
 * emuThreadHandler. Each one opens the tray if it is closed, changes the disc index, and closes
 * the tray again; if any step fails, restoreState puts the previous index back. The result is
 * posted to the main thread, which refreshes the list and shows a toast. After a success,
 * saveDiscList writes every disc path to an m3u playlist beside the game file and stores the
 * current disc path in MMKV under the game id.
 */
package com.galdanix.main.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.CommonCallback;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.IDiscChangeExecutor;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

public class DiscChangeDialog extends CommonCustomViewDialog {
    private String gameId;
    private IDiscChangeExecutor executor;
    private String romPathDir;
    private Adapter adapter;
    private IEmuThreadHandler emuThreadHandler;
    private EmuSystem emuSystem;
    public DiscChangeDialog(String gameFilePath, String gameId, EmuSystem emuSystem, IDiscChangeExecutor executor, IEmuThreadHandler emuThreadHandler) {
        // The playlist is written into this directory, which is the parent folder of the game
        // file.
        this.romPathDir= FileUtil.getParentPath(gameFilePath);
        this.gameId = gameId;
        this.emuSystem = emuSystem;
        this.executor = executor;
        this.emuThreadHandler=emuThreadHandler;
    }

    /**
     * Rows are numbered from zero in the emulator's disc order, so a row's position in the adapter
     * is also its disc index.
     */
    private List<DiscInfo> loadDiscInfoList() {
        int numDisks = executor.getNumDiscs();
        List<DiscInfo> discInfoList = new ArrayList<>();
        for (int i = 0; i < numDisks; i++) {
            String label = executor.getDiscLabel(i);
            String path = executor.getDiscPath(i);
            discInfoList.add(new DiscInfo(i, label, path));
        }

        return discInfoList;
    }

    /**
     * Writes one disc path per line with no trailing newline. For example, three discs a, b and c
     * give "a\nb\nc".
     */
    private void saveDiscList() {
        String path =romPathDir+"/multi_disc_list.m3u";
        int numDisks = executor.getNumDiscs();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numDisks; i++) {
            String diskPath = executor.getDiscPath(i);
            sb.append(diskPath);
            if (i != numDisks - 1)
                sb.append("\n");
        }
        FileUtil.writeBytesToFile(sb.toString().getBytes(), path);

        // record the current disc path for this game
        int currentDisc = executor.getCurrentDiscIndex();
        String currentDiscPath = executor.getDiscPath(currentDisc);
        // Saves the path of the disc now in use under the key DiskPath_ followed by the game id.
        MMKVUtils.defaultMMKV().putString("DiskPath_" + gameId, currentDiscPath);
    }

    @Override
    protected View getCustomView() {
        View view= LayoutInflater.from(getContext()).inflate(R.layout.dialog_disc_change,null,false);
        RecyclerView recyclerView=view.findViewById(R.id.recycler_view);
        this.adapter = new Adapter(loadDiscInfoList());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.bindToRecyclerView(recyclerView);
        View btnAdd=view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v -> {
            FileSelectorDialogCenter dialogCenter=new FileSelectorDialogCenter();
            dialogCenter.setOnSelectedCallback((path)->{
                String ext = FileUtil.getFileExtension(path);
                // The chosen file's extension must be one the emulated system supports; if it is
                // not, a toast is shown and the emulator is never touched.
                if (!emuSystem.getSupportedExtensions().contains(ext)) {
                    ToastUtils.showShortToast(getContext(), "您选择的不是有效的游戏文件！");
                    return;
                }
                addDisc(path, (success) -> {
                    // The callback runs on the emulator thread, so every view and toast update is
                    // posted to the main thread.
                    ThreadManager.getInstance().runOnMainThread(() -> {
                        if (success) {
                            adapter.setNewData(loadDiscInfoList());
                            int size = adapter.getData().size();
                            // The added disc is the last entry, and size is its 1-based number.
                            // For example, after adding a third disc the toast reads Disc 3.
                            DiscInfo discInfo=adapter.getData().get(size - 1);
                            ToastUtils.showLongToast(getContext(), "切换至 Disc " + size + "  " + discInfo.label + " !");
                        } else {
                            ToastUtils.showLongToast(getContext(), "添加失败!");
                        }
                    });
                });
            });
            dialogCenter.show(getChildFragmentManager(), "FileSelectorDialogCenter");
        });
        return view;
    }

    @Override
    protected String getTitle() {
        return "换碟";
    }

    private class Adapter extends BaseQuickAdapter<DiscInfo, BaseViewHolder>{
        public Adapter(List<DiscInfo> data) {
            super(R.layout.item_disc_info, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DiscInfo item) {
            TextView tvName = helper.getView(R.id.tvName);
            TextView tvPath = helper.getView(R.id.tvPath);
            View ivCurrent = helper.getView(R.id.ivCurrent);
            tvName.setText(item.label);
            tvPath.setText(item.url);
            // The position captured here is used both to find the current disc and to pick the
            // target disc inside the click lambda.
            int position=helper.getBindingAdapterPosition();
            if (position == executor.getCurrentDiscIndex()) {
                ivCurrent.setVisibility(View.VISIBLE);
                // Rows are recycled, so the current row's click listener is cleared; otherwise it
                // could keep a listener from an earlier binding and switch to itself.
                helper.itemView.setOnClickListener(null);
            } else {
                ivCurrent.setVisibility(View.GONE);
                helper.itemView.setOnClickListener(v -> {
                    changeDisc(position, (b1)->{
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            if (b1) {
                                adapter.setNewData(loadDiscInfoList());
                                // The position is zero-based, so the toast shows position + 1. For
                                // example, position 1 is shown as Disc 2.
                                DiscInfo discInfo = adapter.getData().get(position);
                                ToastUtils.showLongToast(getContext(), "切换至 Disc " + (position + 1) + "  " + discInfo.label + " !");
                            } else {
                                ToastUtils.showLongToast(getContext(), "换碟失败!");
                            }
                        });
                    });
                });
            }
        }
    }
    /**
     * Runs a named task on the emulator thread. Both addDisc and changeDisc send all of their
     * executor calls through it.
     */
    public interface IEmuThreadHandler{
        void runOnVMThread(String name, Runnable runnable);
    }
    /**
     * current is the disc index to go back to, and ready says whether the tray was already open.
     * If the tray was closed, it is opened, the index is set, and the tray is closed again; if it
     * was open, only the index is set and the tray stays open.
     */
    private void restoreState(int current, boolean ready) {
        if (!ready)
            executor.setTrayOpen(true);

        executor.setCurrentDiscIndex(current);

        if (!ready)
            executor.setTrayOpen(false);
    }

    /**
     * Records the current index and tray state, opens the tray if needed, and appends an empty
     * slot. It then puts the file into that last slot, selects it, and closes the tray. Each
     * failing step restores the old disc and reports false.
     */
    public void addDisc(String path, CommonCallback<Boolean> callback) {
        emuThreadHandler.runOnVMThread("AddDisc", () -> {
            int current = executor.getCurrentDiscIndex();
            boolean ready = executor.getTrayOpen();
            // When the tray was closed and will not open, the restore runs as if it had been
            // closed.
            if (!ready && !executor.setTrayOpen(true)) {
                restoreState(current, false);
                callback.onCall(false);
                return;
            }

            if (!executor.addDiskImageIndex()) {
                restoreState(current, ready);
                callback.onCall(false);
                return;
            }

            // The new slot is the last one. For example, with two discs before adding, getNumDiscs
            // returns 3 and index is 2.
            int index = executor.getNumDiscs() - 1;
            // An index below 1 means fewer than two discs exist after adding, and this is reported
            // as a failure.
            if (index < 1) {
                restoreState(current, ready);
                callback.onCall(false);
                return;
            }

            if (!executor.replaceDiskImageIndex(index, path)) {
                restoreState(current, ready);
                callback.onCall(false);
                return;
            }

            if (!executor.setCurrentDiscIndex(index)) {
                restoreState(current, ready);
                callback.onCall(false);
                return;
            }

            if (!executor.setTrayOpen(false)) {
                // The tray may still be open at this point, so the restore uses the closed-tray
                // path, which ends by trying to close it.
                restoreState(current, false);
                callback.onCall(false);
                return;
            }

            // The callback is called before the playlist is saved, and both run on the emulator
            // thread.
            callback.onCall(true);
            saveDiscList();
        });
    }

    /**
     * Same open, select and close sequence as addDisc, but for a disc that already exists; index
     * is zero-based.
     */
    private void changeDisc(int index, CommonCallback<Boolean> callback) {
        emuThreadHandler.runOnVMThread("ChangeDisc",() -> {
            boolean ready = executor.getTrayOpen();

            int current = executor.getCurrentDiscIndex();
            if (!ready && !executor.setTrayOpen(true)) {
                restoreState(current, false);
                callback.onCall(false);
                return;
            }

            if (!executor.setCurrentDiscIndex(index)) {
                restoreState(current, ready);
                callback.onCall(false);
                return;
            }

            if (!executor.setTrayOpen(false)) {
                restoreState(current, false);
                callback.onCall(false);
                return;
            }

            callback.onCall(true);
            saveDiscList();
        });
    }

    /**
     * One list row: the zero-based disc slot, the label the emulator reports, and the disc's path.
     */
    private static class DiscInfo {
        public DiscInfo(int index, String label, String url) {
            this.index = index;
            this.label = label;
            this.url = url;
        }

        public int index;
        public String label;
        public String url;
    }

}
