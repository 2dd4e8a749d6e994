/*
 * Bottom-sheet form that registers a ROM file on the device as a local game. The user picks a ROM
 * path through a file selector, an emulator system through a selector dialog and, optionally, a
 * cover image. Save then validates the inputs and stores a LocalGameImportEntity in the game
 * database. The selector callbacks write their results into the views or into mGameSystem and
 * imageFilePath, and Save reads the path and name back from the views, so the text views serve as
 * the form's state. The host hears the outcome through ILocalGameAddDialog, which is optional.
 */
package com.galdanix.main.dialogs;

import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.LocalGameImportEntity;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ThreadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalGameAddDialog extends BaseBottomSheetFragment {

    private TextView tvPath;
    private ImageView ivIcon;
    private EditText edGameName;
    private TextView tvInfo;
    private TextView tvEmuType;
    private View btn_save;
    private View btn_cancel;

    /**
     * Filled only when Save is pressed, from tvPath and edGameName; between presses they keep the
     * values of the last attempt.
     */
    String romFilePath = null;
    /**
     * Absolute path of the copied cover image. It stays null if no image was chosen and is stored
     * as-is as the entity's icon.
     */
    String imageFilePath = null;
    String gameName = null;
    /**
     * Set by the emulator-type selector; check() refuses to save while it is null.
     */
    EmuSystem mGameSystem = null;

    private ILocalGameAddDialog mILocalGameAddDialog;

    public void setILocalGameAddDialog(ILocalGameAddDialog iLocalGameAddDialog) {
        mILocalGameAddDialog = iLocalGameAddDialog;
    }

    @Override
    protected void setUpView(View view) {
        tvPath = view.findViewById(R.id.tvPath);
        ivIcon = view.findViewById(R.id.ivIcon);
        tvEmuType = view.findViewById(R.id.tvEmuType);
        edGameName = view.findViewById(R.id.edGameName);
        tvInfo = view.findViewById(R.id.tvInfo);
        btn_save = view.findViewById(R.id.btn_save);
        btn_cancel = view.findViewById(R.id.btn_cancel);

        // The outline is a rounded rectangle whose 6dp corner radius is converted to pixels for
        // this activity. setClipToOutline below makes the image itself clip to that shape; without
        // it the outline would only shape shadows.
        ivIcon.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DpPxConvertUtil.dip2px(getActivity(), 6.0F));
            }
        });
        ivIcon.setClipToOutline(true);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Help text: one entry per EmuSystemId constant, giving the enum name, two tabs, then the
        // extension array printed by Arrays.toString, with a blank line between entries.
        StringBuilder sb = new StringBuilder();
        sb.append("模拟器支持的文件类型:\n\n");
        for(EmuSystemId emuSystemId : EmuSystemId.values()){
            sb.append(emuSystemId.name()).append("\t\t").append(Arrays.toString(EmuSystemManager.getInstance().getSupportExtension(emuSystemId.name()))).append("\n\n");
        }
        tvInfo.setText(sb);
    }

    @Override
    protected void setListener() {
        tvPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileSelectorDialog fileSelectorDialog = new FileSelectorDialog();
                fileSelectorDialog.setOnSelectedCallback(new FileSelectorDialog.OnSelectedCallback() {
                    @Override
                    public void onSelected(String selectedPath) {
                        //获取游戏名字
                        if (TextUtils.isEmpty(edGameName.getText().toString())) {
                            // The file name becomes the game name only when the name field is
                            // empty, so a typed name is never overwritten. For example,
                            // /sdcard/roms/game.zip gives game.zip with its extension kept, and a
                            // path with no slash gives the whole string because lastIndexOf
                            // returns -1.
                            String gameName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1);
                            edGameName.setText(gameName);
                        }

                        // The path is kept only as view text; Save reads it back from tvPath.
                        tvPath.setText(selectedPath);
                    }
                });
                fileSelectorDialog.show(getChildFragmentManager(), "FileSelectorDialog");
            }
        });
        tvEmuType.setOnClickListener(view -> {
            EmuTypeSelectorDialog emuTypeSelectorDialog = new EmuTypeSelectorDialog();
            emuTypeSelectorDialog.setIEmuTypeSelectorDialog(new EmuTypeSelectorDialog.IEmuTypeSelectorDialog() {
                @Override
                public void onSelected(EmuSystem emuSystem) {
                    // Kept for check() and for the entity's emulator short name, which is the
                    // system id's enum name, the same text shown in the view.
                    mGameSystem = emuSystem;

                    tvEmuType.setText(emuSystem.getSystemId().name());
                }
            });
            emuTypeSelectorDialog.show(getChildFragmentManager(), "EmuTypeSelectorDialog");
        });
        ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSelectUtils.selectImage(BaseApplication.getInstance().getCurrentActivity(), true, 1,
                        false, 0, null, new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                // An empty or null pick leaves the current image and imageFilePath
                                // unchanged.
                                if (result == null || result.size() <= 0) {
                                    return;
                                }
                                LocalMedia mLocalMedia = result.get(0);
                                String path;
                                // Prefers the compressed output, then the cropped one, then the
                                // original, matching whichever processing the picker applied.
                                if (mLocalMedia.isCompressed()) {
                                    path = mLocalMedia.getCompressPath();
                                } else {
                                    // 裁剪过
                                    if (mLocalMedia.isCut()) {
                                        path = mLocalMedia.getCutPath();
                                    } else {    // 原图
                                        path = mLocalMedia.getRealPath();
                                    }
                                }

                                // The chosen image is copied into the default image directory
                                // under its picker file name. The stored icon path therefore
                                // points there rather than at the picker's output, whose cache is
                                // cleared just after.
                                File imageFile = new File(FileDirectoryManager.getInstance().getDefaultImagePath() + "/" + mLocalMedia.getFileName());

                                FileUtil.copyFile(path, imageFile.getAbsolutePath());

                                imageFilePath = imageFile.getAbsolutePath();
                                GlideImageUtils.loadImageFromLocalRound(getActivity(), imageFile, ivIcon, 1);
                                ImageSelectUtils.cleanCache(getActivity());
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });

        btn_cancel.setOnClickListener(view -> {
            if (mILocalGameAddDialog != null) {
                mILocalGameAddDialog.onCancel();
            }
            dismiss();
        });
        btn_save.setOnClickListener(view -> {
            // Both values are read at press time, so the name can still be edited after a file is
            // chosen.
            romFilePath = tvPath.getText().toString();
            gameName = edGameName.getText().toString();
            if (!check()) {
                return;
            }
            LocalGameImportEntity localGameImportEntity = new LocalGameImportEntity();
            // check() returns true only when mGameSystem is set, so the system is non-null here.
            localGameImportEntity.setEmulatorshortname(mGameSystem.getSystemId().name());
            localGameImportEntity.setFilepath(romFilePath);
            localGameImportEntity.setIcon(imageFilePath);
            localGameImportEntity.setName(gameName);
            // File.length() returns 0 for a path that does not exist, so such a ROM is stored with
            // size 0 rather than causing an error.
            localGameImportEntity.setSize(new File(romFilePath).length());
            // The insert runs on a ThreadManager worker. The toast, onSuccess and dismiss are
            // wrapped in runOnMainThread after it, so the host is told only once the insert call
            // has returned.
            ThreadManager.getInstance().execute(() -> {
                GameInfoDatabase.getInstance(getContext()).getLocalImportGameListDao().addGameInfo(localGameImportEntity);
                runOnMainThread(() -> {
                    ToastUtils.showShortToast(getActivity(), "游戏添加成功");
                    if (mILocalGameAddDialog != null) {
                        mILocalGameAddDialog.onSuccess();
                    }
                    dismiss();
                });
            });
        });
    }

    /**
     * Checks run in order: name, emulator type, ROM path, then extension. Only the first failure
     * is reported by toast.
     */
    private boolean check() {
        if (TextUtils.isEmpty(gameName)) {
            ToastUtils.showShortToast(getActivity(), "请输入游戏名字");
            return false;
        }
        if (mGameSystem == null) {
            ToastUtils.showShortToast(getActivity(), "请选择模拟器类型");
            return false;
        }
        if (TextUtils.isEmpty(romFilePath)) {
            ToastUtils.showShortToast(getActivity(), "请选择游戏Rom文件");
            return false;
        }
        // Case-insensitive suffix match: the path is lowercased and each listed extension is tried
        // with a leading dot. A .zip path passes for any system, but that test sits inside the
        // loop, so with an empty extension list nothing passes. For example, /roms/Game.ZIP passes
        // via .zip, while /roms/game.txt fails unless txt is listed.
        String[] temp = EmuSystemManager.getInstance().getSupportExtension(mGameSystem.getSystemId().name());
        List<String> extensionList = Arrays.asList(temp);
        for (int i = 0; i < extensionList.size(); i++) {
            if (romFilePath.toLowerCase().endsWith("." + extensionList.get(i)) || romFilePath.toLowerCase().endsWith(".zip")) {
                return true;
            }
        }
        ToastUtils.showShortToast(getActivity(), "Rom格式与模拟器类型不匹配");
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_local_game_add;
    }

    /**
     * onCancel is called from the Cancel button and onSuccess after the database insert, each just
     * before dismiss.
     */
    public interface ILocalGameAddDialog {
        void onCancel();

        void onSuccess();
    }
}
