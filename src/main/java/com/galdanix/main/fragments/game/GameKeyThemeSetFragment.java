/*
 * Shows the key-skin themes and lets the user download, unpack and choose one. onInitView reads
 * the "KeyConfiguration" argument and takes its theme helper, whose current theme name and root
 * folder every row check uses. onInitData loads the remote theme list and wraps it with a built-in
 * default entry first and a "custom" entry last. Each row decides from the files on disk whether
 * to show a selection radio, a cloud download icon or an update marker. Downloads report status on
 * the main thread and unpack the zip into the theme's own folder, and choosing a theme stores,
 * persists and announces its file name.
 */
package com.galdanix.main.fragments.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.downloader.DownloadServiceManager;
import com.galdanix.runtime.downloader.DownloadTaskStatus;
import com.galdanix.runtime.downloader.IDownloadStatusCallback;
import com.galdanix.runtime.downloader.IDownloadTask;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.ThreadManager;
import com.galdanix.runtime.utils.ZipUtil;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.utils.KeyThemeUtil;

import de.dlyt.yanndroid.oneui.dialog.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameKeyThemeSetFragment extends BaseGameMenuFragment {
    private EmuKeyThemeAdapter adapter;
    private BaseEmuKeysConfigure emuKeysConfigure;
    private KeyThemeUtil keyThemeUtil;
    /**
     * Optional and may stay null; it is called after a theme change and passed to the import
     * screen only when the custom theme is current.
     */
    private IKeyThemeSetListener keyThemeChangeListener;

    public void setIKeyThemeSetListener(IKeyThemeSetListener keyThemeSetListener) {
        this.keyThemeChangeListener = keyThemeSetListener;
    }

    @Override
    public void onInitData() {
        // On success the list is rebuilt as default entry, server entries, custom entry; on error
        // only a toast is shown and the adapter keeps whatever it had.
        API.getInstance().loadKeyThemeList(new ResponseCallback<List<KeyThemeItem>>() {
            @Override
            public void onSuccess(List<KeyThemeItem> data) {
                List<KeyThemeItem> dataList = new ArrayList<>();
                dataList.add(obtainDefaultItem());
                dataList.addAll(data);
                dataList.add(obtainCustomItem());
                adapter.setNewData(dataList);
            }

            @Override
            public void onError(String errorMsg) {
                ToastUtils.showShortToast(getContext(), errorMsg);
            }
        });

    }

    /**
     * The file name "custom" is a marker: isDownloaded treats it as always present, isNeedUpdate
     * never flags it, and only this row opens the import screen.
     */
    private KeyThemeItem obtainCustomItem() {
        return new KeyThemeItem("自定义", "custom");
    }

    /**
     * An empty file name marks the built-in theme, which isDownloaded treats as always present and
     * isNeedUpdate never flags.
     */
    private KeyThemeItem obtainDefaultItem() {
        return new KeyThemeItem("默认", "");
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        RecyclerView rv_theme_list = (RecyclerView) findViewById(R.id.rv_theme_list);
        rv_theme_list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EmuKeyThemeAdapter();
        adapter.bindToRecyclerView(rv_theme_list);
        emuKeysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        // Every row check reads this helper, so it must be set before any data reaches the
        // adapter.
        keyThemeUtil = emuKeysConfigure.getKeyThemeUtil();
    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            doBack();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_key_theme_set;
    }

    /**
     * md5 is compared with the hash of the downloaded zip to flag updates; the two local entries
     * built in this class leave it null.
     */
    static class KeyThemeItem {
        public String name;
        public String fileName;
        public String md5;

        public KeyThemeItem(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }
    }

    public class EmuKeyThemeAdapter extends BaseQuickAdapter<KeyThemeItem, BaseViewHolder> {
        public EmuKeyThemeAdapter() {
            super(R.layout.item_emu_key_theme);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder baseViewHolder, KeyThemeItem keyThemeItem) {
            TextView tvName = baseViewHolder.getView(R.id.tvName);
            tvName.setText(keyThemeItem.name);
            ImageView ivCheckbox = baseViewHolder.getView(R.id.ivCheckbox);
            View viewUpdate = baseViewHolder.getView(R.id.viewUpdate);

            ImageView ivCloud = baseViewHolder.getView(R.id.ivCloud);
            // The tag records which item this row view currently shows; download callbacks compare
            // it by identity to tell whether the view has since been rebound to another theme.
            ivCloud.setTag(R.id.ivCloud, keyThemeItem);
            ProgressBar pgb1 = baseViewHolder.getView(R.id.pgb1);
            pgb1.setMode(7);
            pgb1.setVisibility(View.GONE);
            ProgressBar pgb2 = baseViewHolder.getView(R.id.pgb2);
            // Every indicator is hidden first so a recycled view keeps none of its old state; the
            // checks below then show either the radio or the cloud icon.
            ivCheckbox.setVisibility(View.GONE);
            viewUpdate.setVisibility(View.GONE);

            pgb1.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);
            pgb2.setVisibility(View.GONE);

            // The current theme gets the checked radio drawable and every other row the unchecked
            // one.
            if (isCurrentTheme(keyThemeItem)) {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
            } else {
                ivCheckbox.setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
            }

            if (isDownloaded(keyThemeItem)) {
                ivCheckbox.setVisibility(View.VISIBLE);
            } else {
                ivCloud.setVisibility(View.VISIBLE);
            }

            if (isNeedUpdate(keyThemeItem)) {
                viewUpdate.setVisibility(View.VISIBLE);
            } else {
                viewUpdate.setVisibility(View.GONE);
            }

            ivCheckbox.setOnClickListener(v -> {
                changeTheme(keyThemeItem);
            });

            ivCloud.setOnClickListener(v -> {
                downloadTheme(ivCheckbox, pgb1, pgb2, ivCloud, keyThemeItem);
            });

            baseViewHolder.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // Only the custom row reacts to a whole-row tap; other themes are chosen
                    // through the radio.
                    if (!keyThemeItem.fileName.equals("custom")) {
                        return;
                    }
                    boolean isCurrentTheme = isCurrentTheme(keyThemeItem);
                    CustomKeyThemeImportFragment customKeyThemeImportFragment = new CustomKeyThemeImportFragment();
                    Bundle bundle = new Bundle();
                    // When custom is current, the live configuration and listener go to the import
                    // screen; otherwise a new configuration with the same handler type and plan
                    // and theme "custom" is built, and no listener is passed.
                    if (isCurrentTheme) {
                        bundle.putSerializable("KeyConfiguration", emuKeysConfigure);
                        bundle.putSerializable("KeyThemeChangeListener", keyThemeChangeListener);
                    } else {
                        bundle.putSerializable("KeyConfiguration", new BaseEmuKeysConfigure(getContext(), emuKeysConfigure.getHandlerType(), emuKeysConfigure.getKeyPlanItem(), "custom"));
                    }
                    customKeyThemeImportFragment.setArguments(bundle);
                    getParent().showFragment(customKeyThemeImportFragment);
                }
            });
        }

        private void changeTheme(KeyThemeItem keyThemeItem) {
            // Choosing the theme already in use does nothing, which skips the write and all
            // notifications.
            if (keyThemeUtil.getCurrentThemeName().equals(keyThemeItem.fileName)) {
                return;
            }
            keyThemeUtil.setCurrentThemeName(keyThemeItem.fileName);
            // Persisted under the "currentTheme" key of the default MMKV store.
            MMKVUtils.defaultMMKV().putString("currentTheme", keyThemeItem.fileName);
            emuKeysConfigure.notifyKeyThemeChange();
            if (keyThemeChangeListener != null) {
                keyThemeChangeListener.onKeyThemeChange();
            }
            // A full refresh moves the checked radio from the old row to the new one.
            adapter.notifyDataSetChanged();
        }

        private boolean isCurrentTheme(KeyThemeItem keyThemeItem) {
            return keyThemeUtil.getCurrentThemeName().equals(keyThemeItem.fileName);

        }

        /**
         * For fileName "abc" this checks root/abc/abc.zip: no zip gives false; a zip whose hash
         * differs from the item's md5 gives true, and a null md5 on the item also counts as
         * differing.
         */
        private boolean isNeedUpdate(KeyThemeItem keyThemeItem) {


            if (TextUtils.isEmpty(keyThemeItem.fileName) || keyThemeItem.fileName.equals("custom")) {
                return false;
            }
            String themeDir = keyThemeUtil.getThemeRootDir() + "/" + keyThemeItem.fileName;
            String fileName = keyThemeItem.fileName + ".zip";
            //判断文件是否存在
            String zipFilePath = themeDir + "/" + fileName;
            if (!FileUtil.isFileExist(zipFilePath)) {
                return false;
            }
            //判断md5是否一致
            String fileMD5 = FileUtil.getMd5(zipFilePath);
            if (!fileMD5.equals(keyThemeItem.md5)) {
                return true;
            }
            return false;
        }

        /**
         * Downloaded means the theme folder exists and holds at least one file besides the zip,
         * i.e. something was unpacked.
         */
        private boolean isDownloaded(KeyThemeItem keyThemeItem) {
            if (TextUtils.isEmpty(keyThemeItem.fileName) || keyThemeItem.fileName.equals("custom")) {
                return true;
            }
            String themeDir = keyThemeUtil.getThemeRootDir() + "/" + keyThemeItem.fileName;
            return FileUtil.isFileExist(themeDir) && hasExtractedFiles(themeDir, keyThemeItem.fileName + ".zip");
        }

        /**
         * Example with zipName "abc.zip": a folder holding only abc.zip gives false, one holding
         * abc.zip and bg.png gives true, and a null listing (missing folder or I/O failure) gives
         * false.
         */
        private boolean hasExtractedFiles(String themeDir, String zipName) {
            File[] files = new File(themeDir).listFiles();
            if (files == null) {
                return false;
            }
            for (File file : files) {
                if (!file.getName().startsWith(zipName)) {
                    return true;
                }
            }
            return false;
        }

        private void downloadTheme(ImageView ivCheckBox, ProgressBar pgb1, ProgressBar pgb2, ImageView ivCloud, KeyThemeItem keyThemeItem) {
            try {
                String themeDir = keyThemeUtil.getThemeRootDir() + "/" + keyThemeItem.fileName;
                String name = "theme_" + keyThemeItem.fileName;
                // Tasks are looked up by the name "theme_" plus the file name; if the manager
                // returns none, the download silently does not start.
                IDownloadTask downloadTask = DownloadServiceManager.getInstance().getDownloadTask(name);
                if (downloadTask == null) {
                    return;
                }
                downloadTask.setDisplayName("按键皮肤 " + keyThemeItem.name);
                String url = "https://emu-themes.example/themes/packgev4/" + keyThemeItem.fileName + ".zip";
                // The save path is the same root/name/name.zip file that isNeedUpdate hashes and
                // that is later unpacked.
                String zipFilePath = themeDir + "/" + keyThemeItem.fileName + ".zip";
                downloadTask.setUrl(url);
                downloadTask.setSavePath(zipFilePath);
                downloadTask.setDownloadType(0);
                downloadTask.setDownloadStatusChangedCallback(new IDownloadStatusCallback.Stub() {
                    @Override
                    public void onDownloadStatusChanged(long taskId, DownloadTaskStatus status, long transferred, long size, int progress, String statusInfo, String displayName, String tag, IDownloadTask task) {
                        // Views are touched only after posting to the main thread.
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            // If the row now shows another theme, only FINISH goes on so the zip
                            // is still unpacked; other statuses stop here, with a toast on ERROR.
                            if (ivCloud.getTag(R.id.ivCloud) != keyThemeItem && status != DownloadTaskStatus.FINISH) {
                                if (status == DownloadTaskStatus.ERROR) {
                                    ToastUtils.showShortToast(getContext(), "下载失败," + statusInfo);
                                }
                                return;
                            }
                            switch (status) {
                                case RUNNING:
                                    ivCheckBox.setVisibility(View.GONE);
                                    ivCloud.setVisibility(View.GONE);
                                    pgb2.setVisibility(View.GONE);
                                    pgb1.setVisibility(View.VISIBLE);
                                    pgb1.setProgress(progress);
                                    break;
                                case FINISH:
                                    // Despite its name this is the zip file; it is unpacked into
                                    // the theme folder that contains it.
                                    String extractPath = themeDir + "/" + keyThemeItem.fileName + ".zip";
                                    ZipUtil.unZipFileAsync(extractPath, themeDir, new ZipUtil.OnZipListener() {
                                        @Override
                                        public boolean onProgress(int i) {
                                            ThreadManager.getInstance().runOnMainThread(() -> {
                                                if (ivCloud.getTag(R.id.ivCloud) != keyThemeItem) {
                                                    return;
                                                }
                                                ivCheckBox.setVisibility(View.GONE);
                                                ivCloud.setVisibility(View.GONE);
                                                pgb2.setVisibility(View.GONE);
                                                pgb1.setVisibility(View.VISIBLE);
                                                pgb1.setProgress(i);
                                            });
                                            return true;
                                        }

                                        @Override
                                        public void onFinish(boolean success) {
                                            ThreadManager.getInstance().runOnMainThread(() -> {
                                                // If the row was rebound meanwhile, a full refresh
                                                // lets whichever row shows this theme re-read its
                                                // state from disk.
                                                if (ivCloud.getTag(R.id.ivCloud) != keyThemeItem) {
                                                    notifyDataSetChanged();
                                                    return;
                                                }
                                                ivCloud.setVisibility(View.GONE);
                                                pgb2.setVisibility(View.GONE);
                                                pgb1.setVisibility(View.GONE);
                                                ivCheckBox.setVisibility(View.GONE);
                                                // Success shows the radio so the theme can be
                                                // chosen; failure restores the cloud icon so the
                                                // download can be retried.
                                                if (success) {
                                                    ivCheckBox.setVisibility(View.VISIBLE);
                                                } else {
                                                    ivCloud.setVisibility(View.VISIBLE);
                                                    ToastUtils.showShortToast(getContext(), "解压失败!");
                                                }
                                            });
                                        }
                                    });
                                    break;
                                case ERROR:
                                    ivCloud.setVisibility(View.VISIBLE);
                                    pgb2.setVisibility(View.GONE);
                                    pgb1.setVisibility(View.GONE);
                                    ivCheckBox.setVisibility(View.GONE);
                                    ToastUtils.showShortToast(getContext(), "下载失败," + statusInfo);
                                    break;
                                // Any status other than running, finished or error shows the
                                // second progress bar in place of the icons.
                                default:
                                    ivCheckBox.setVisibility(View.GONE);
                                    ivCloud.setVisibility(View.GONE);
                                    pgb2.setVisibility(View.VISIBLE);
                                    pgb1.setVisibility(View.GONE);

                                    break;
                            }
                        });
                    }
                });

                downloadTask.start();

            } catch (Exception e) {
                ToastUtils.showShortToast(getContext(), "下载失败：" + e.getMessage());
            }

        }
    }
}
