/*
 * Runs a bottom-sheet form that edits one GameUploadBean, the draft of a game a user shares: icon,
 * name, package name, language, category, emulator type, ROM file, description and screenshots.
 * setUpView takes the bean from the "data" argument, else from the saved temp draft, else a new
 * one, and fills the views from it. The listeners in setListener write each edit straight back
 * into the bean. Save validates the bean and then runs a callback chain: icon upload, screenshot
 * upload, ROM packaging and upload, then the shareGame request. Each upload step swaps local paths
 * in the bean for remote URLs. Drafts with no data id are kept in temp storage and cleared only
 * after a successful submit.
 */
package com.galdanix.main.dialogs;

import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.entitys.GameUploadBean;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.main.views.FullyGridLayoutManager;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.cos.COSUploadUtils;
import com.galdanix.runtime.cos.CosUploadListener;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.CommonUtil;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every view listener, picker callback and upload callback reads or mutates the same
 * mGameUploadBean, so the bean is the single source of truth for submit.
 */
public class GameUploadDialog extends BaseBottomSheetFragment {
    private TextView edCategory;
    private EditText edGameName;
    private EditText edOrgname;
    private ImageView ivIcon;
    private TextView tvEmuType;
    private TextView edLanguage;
    private EditText edDetail;
    private View btn_save, lyPackgeName;
    private View btn_cancel;
    /**
     * Set in setUpView before any listener can fire; postData sets it to null only after a
     * successful submit of a new draft, just before the dialog is dismissed.
     */
    private GameUploadBean mGameUploadBean;
    /**
     * Optional host callback; every use checks it for null, so a host that never sets it still
     * gets a working dialog.
     */
    private IGameUploadDialog mILocalGameAddDialog;
    private GridImageAdapter mAdapter;
    private TextView tvPath, tvInfo;
    /**
     * The screenshot picker receives both limits, and the adapter is also capped at the maximum of
     * 8.
     */
    private final static int maxSelectNum = 8;
    private final static int minSelectNum = 4;

    /**
     * Must be called before the user taps save or cancel, or those outcomes are not reported to
     * the host.
     */
    public void setILocalGameAddDialog(IGameUploadDialog mILocalGameAddDialog) {
        this.mILocalGameAddDialog = mILocalGameAddDialog;
    }

    @Override
    protected void setUpView(View view) {
        // Row that is visible only for the ARCADE emulator type; both initGameUploadInfo and the
        // emulator picker toggle it.
        lyPackgeName = findViewById(R.id.lyPackgeName);
        tvPath = view.findViewById(R.id.tvPath);
        ivIcon = view.findViewById(R.id.ivIcon);
        tvEmuType = view.findViewById(R.id.tvEmuType);
        edGameName = view.findViewById(R.id.edGameName);
        edOrgname = view.findViewById(R.id.edOrgname);
        edLanguage = view.findViewById(R.id.edLanguage);
        edCategory = view.findViewById(R.id.edCategory);
        edDetail = view.findViewById(R.id.edDetail);
        tvInfo = view.findViewById(R.id.tvInfo);
        btn_save = view.findViewById(R.id.btn_save);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        // Rounds the icon corners with a 6dp radius, converted to pixels for the current activity.
        ivIcon.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // 创建一个圆角矩形的轮廓
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DpPxConvertUtil.dip2px(requireActivity(), 6));
            }
        });
        // Without clipping, the outline only shapes the shadow and the image would still draw
        // square corners.
        ivIcon.setClipToOutline(true);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Four columns here must match the span count of 4 in the spacing decoration below, or the
        // spacing is computed for the wrong column.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(requireActivity(), 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, DpPxConvertUtil.dip2px(requireActivity(), 8), false));
        mAdapter = new GridImageAdapter(requireActivity(), new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Opens the preview on the tapped item, with all adapter items as the gallery.
                ImageSelectUtils.previewImage(requireActivity(), position, mAdapter.getData());
            }

            @Override
            public void onItemRemove(View v, LocalMedia media, int position) {
                // Finds the first stored screen that matches the removed item by path, cropped,
                // compressed or real path, or whose COS URL form equals the item path. The COS
                // form is needed because initGameUploadInfo sets remote screens' adapter paths
                // through getCosUrl. If nothing matches, the bean is left as it is.
                int index = -1;
                for (int i = 0; i < mGameUploadBean.getScreens().size(); i++) {
                    if (mGameUploadBean.getScreens().get(i).equals(media.getPath()) || API.getInstance().getCosUrl(mGameUploadBean.getScreens().get(i)).equals(media.getPath())
                            || mGameUploadBean.getScreens().get(i).equals(media.getCutPath()) || mGameUploadBean.getScreens().get(i).equals(media.getCompressPath()) || mGameUploadBean.getScreens().get(i).equals(media.getRealPath())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    mGameUploadBean.getScreens().remove(index);
                }

            }

            @Override
            public void onAddPicClick() {
                // The current adapter items are passed as the existing selection, so the result is
                // the full new selection and not just the additions.
                ImageSelectUtils.selectImage(BaseApplication.getInstance().getCurrentActivity(), false, minSelectNum, maxSelectNum, false, 1, mAdapter.getData(), new OnResultCallbackListener<LocalMedia>() {

                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // The adapter list is replaced by the whole selection. An item matching a
                        // stored screen keeps that screen as stored. Any other item contributes its
                        // compressed path, else its cropped path, else its real path. Empty paths
                        // are skipped, and screens no longer selected are dropped.
                        mAdapter.setList(result);
                        // Reads the list back from the adapter after setList, so the loop walks
                        // exactly what the grid now shows.
                        List<LocalMedia> allData = mAdapter.getData();
                        List<String> kept = new ArrayList<>();
                        for (int i = 0; i < allData.size(); i++) {
                            LocalMedia media = allData.get(i);
                            String match = null;
                            // Uses the same matching rules as onItemRemove, so an already stored
                            // screen, local or remote, is recognised and not re-added as a new
                            // path.
                            for (String screen : mGameUploadBean.getScreens()) {
                                if (screen.equals(media.getPath()) || API.getInstance().getCosUrl(screen).equals(media.getPath())
                                        || screen.equals(media.getCutPath()) || screen.equals(media.getCompressPath()) || screen.equals(media.getRealPath())) {
                                    match = screen;
                                    break;
                                }
                            }
                            if (match != null) {
                                // The contains checks keep kept free of duplicates when two picked
                                // items resolve to the same path.
                                if (!kept.contains(match)) {
                                    kept.add(match);
                                }
                                continue;
                            }
                            // Chooses the processed file first. A compressed and cropped item
                            // yields its compress path, a cropped-only item its cut path, and a
                            // plain item its real path.
                            String finalPath = "";
                            if (media.isCompressed()) {
                                finalPath = media.getCompressPath();
                            } else if (media.isCut()) {
                                finalPath = media.getCutPath();
                            } else {
                                finalPath = media.getRealPath();
                            }
                            if (!kept.contains(finalPath) && !TextUtils.isEmpty(finalPath)) {
                                kept.add(finalPath);
                            }
                        }
                        // Replaces the contents in place instead of setting a new list, so
                        // anything holding the bean's screens list sees the new selection.
                        mGameUploadBean.getScreens().clear();
                        mGameUploadBean.getScreens().addAll(kept);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        mAdapter.setSelectMax(maxSelectNum);
        recyclerView.setAdapter(mAdapter);
        // A bean passed as the "data" argument wins; only when it is absent is the saved temp
        // draft used, and a fresh bean is the last fallback.
        if (getArguments() != null && getArguments().getSerializable("data") != null) {
            mGameUploadBean = (GameUploadBean) getArguments().getSerializable("data");
        }
        if (mGameUploadBean == null) {
            mGameUploadBean = GameUploadBean.loadFromTemp(getContext());
        }
        if (mGameUploadBean == null) {
            mGameUploadBean = new GameUploadBean();
        }
        // Must run after mAdapter is created, because it pushes the stored screenshots into the
        // adapter.
        initGameUploadInfo();
        // Builds the help text with one line per EmuSystemId value and that system's supported
        // extensions, shown in array form.
        StringBuilder tips = new StringBuilder();
        tips.append("模拟器支持的文件类型:\n\n");
        for (EmuSystemId systemId : EmuSystemId.values()) {
            tips.append(systemId.name()).append("\t\t").append(Arrays.toString(EmuSystemManager.getInstance().getSupportExtension(systemId.name()))).append("\n\n");
        }
        tvInfo.setText(tips);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a bean with no data id, a new upload, is saved as the draft; a bean with a data id
        // is never written to temp storage here. After a successful submit the bean is null, so
        // nothing is saved again.
        if (mGameUploadBean != null && TextUtils.isEmpty(mGameUploadBean.getDataId())) {
            mGameUploadBean.saveTemp(getContext());
        }
    }

    private void initGameUploadInfo() {
        // An icon starting with "http" is loaded from the network; anything else is treated as a
        // local file path.
        if (!TextUtils.isEmpty(mGameUploadBean.getIcon())) {
            if (mGameUploadBean.getIcon().startsWith("http")) {
                GlideImageUtils.loadImageFromInternetRound(requireActivity(), mGameUploadBean.getIcon(), ivIcon, 1);
            } else {
                GlideImageUtils.loadImageFromLocalRound(requireActivity(), new File(mGameUploadBean.getIcon()), ivIcon, 1);
            }
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getGameName())) {
            edGameName.setText(mGameUploadBean.getGameName());
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getOrgname())) {
            edOrgname.setText(mGameUploadBean.getOrgname());
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getLanguage())) {
            edLanguage.setText(mGameUploadBean.getLanguage());
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getCategoryshortname())) {
            edCategory.setText(mGameUploadBean.getCategoryshortname());
        }
        // Trims the stored emulator name before comparing, so a value with surrounding spaces
        // still shows the package-name row for ARCADE.
        if (!TextUtils.isEmpty(mGameUploadBean.getEmulatorshortname())) {
            tvEmuType.setText(mGameUploadBean.getEmulatorshortname());
            if (mGameUploadBean.getEmulatorshortname().trim().equals(EmuSystemId.ARCADE.name())) {
                lyPackgeName.setVisibility(View.VISIBLE);
            } else {
                lyPackgeName.setVisibility(View.GONE);
            }
        } else {
            lyPackgeName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getRomFilePath())) {
            if (mGameUploadBean.getRomFilePath().startsWith("http")) {
                tvPath.setText("http://" + CommonUtil.encodeBase64(mGameUploadBean.getRomFilePath()));
            } else {
                tvPath.setText(mGameUploadBean.getRomFilePath());
            }
        }
        if (!TextUtils.isEmpty(mGameUploadBean.getDescription())) {
            edDetail.setText(mGameUploadBean.getDescription());
        }
        // Turns each stored screen into a LocalMedia for the grid; remote screens go through
        // getCosUrl first, which the matching code in the grid callbacks relies on.
        if (!mGameUploadBean.getScreens().isEmpty()) {
            ArrayList<LocalMedia> localMediaArrayList = new ArrayList<>();
            for (int i = 0; i < mGameUploadBean.getScreens().size(); i++) {
                LocalMedia localMedia = new LocalMedia();
                if (mGameUploadBean.getScreens().get(i).startsWith("http")) {
                    localMedia.setPath(API.getInstance().getCosUrl(mGameUploadBean.getScreens().get(i)));
                } else {
                    localMedia.setPath(mGameUploadBean.getScreens().get(i));
                }
                localMediaArrayList.add(localMedia);
            }
            mAdapter.setList(localMediaArrayList);
        }
    }

    @Override
    protected void setListener() {
        // The category picker only sets the text; the TextWatcher on edCategory then copies it
        // into the bean.
        edCategory.setOnClickListener(v -> SingleStringListDialog.show(getContext(), "请选择游戏类型", new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.game_category_filter))), edCategory.getText().toString(), data -> edCategory.setText(data)));
        // The language field has no TextWatcher, so this callback writes the bean directly.
        edLanguage.setOnClickListener(v -> SingleStringListDialog.show(getContext(), "请选择游戏语言", new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.game_language_filter))), edLanguage.getText().toString(), data -> {
            edLanguage.setText(data);
            mGameUploadBean.setLanguage(edLanguage.getText().toString());
        }));
        // A picked file sets the shown path, the bean's file name, its absolute path and its size
        // in bytes as a string, all from the same File.
        tvPath.setOnClickListener(v -> {
            FileSelectorDialog dialog = new FileSelectorDialog();
            dialog.setOnSelectedCallback(path -> {
                tvPath.setText(path);
                File file = new File(path);
                mGameUploadBean.setFileName(file.getName());
                mGameUploadBean.setRomFilePath(file.getAbsolutePath());
                mGameUploadBean.setNeedSize(String.valueOf(file.length()));
            });
            dialog.show(getChildFragmentManager(), "FileSelectorDialog");
        });
        // Stores the chosen system's enum name and shows the package-name row only when that name
        // is ARCADE.
        tvEmuType.setOnClickListener(v -> {
            EmuTypeSelectorDialog emuTypeSelectorDialog = new EmuTypeSelectorDialog();
            emuTypeSelectorDialog.setIEmuTypeSelectorDialog(emulatorInfo -> {
                mGameUploadBean.setEmulatorshortname(emulatorInfo.getSystemId().name());
                tvEmuType.setText(emulatorInfo.getSystemId().name());
                if (EmuSystemId.valueOf(emulatorInfo.getSystemId().name()) == EmuSystemId.ARCADE) {
                    lyPackgeName.setVisibility(View.VISIBLE);
                } else {
                    lyPackgeName.setVisibility(View.GONE);
                }
            });
            emuTypeSelectorDialog.show(getChildFragmentManager(), "EmuTypeSelectorDialog");
        });
        // A single picked image is copied into the default image directory under its media file
        // name, and the bean keeps the copy's path. The later icon upload reads that copy, not the
        // picker's file. An empty or null result changes nothing.
        ivIcon.setOnClickListener(v -> ImageSelectUtils.selectImage(BaseApplication.getInstance().getCurrentActivity(), true, 1, false, 0, null, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                if (result == null || result.isEmpty()) {
                    return;
                }
                LocalMedia media = result.get(0);
                String path = "";
                if (media.isCompressed()) {
                    path = media.getCompressPath();
                } else if (media.isCut()) {
                    path = media.getCutPath();
                } else {
                    path = media.getRealPath();
                }
                File file = new File(FileDirectoryManager.getInstance().getDefaultImagePath() + "/" + media.getFileName());
                FileUtil.copyFile(path, file.getAbsolutePath());
                mGameUploadBean.setIcon(file.getAbsolutePath());
                GlideImageUtils.loadImageFromLocalRound(requireActivity(), file, ivIcon, 1);
            }

            @Override
            public void onCancel() {
            }
        }));
        // Dismissing here still goes through onDismiss, so a new draft is saved even on cancel.
        btn_cancel.setOnClickListener(v -> {
            if (mILocalGameAddDialog != null) {
                mILocalGameAddDialog.onCancel();
            }
            dismiss();
        });
        // Each TextWatcher copies the whole field into the bean after every edit, so the bean
        // already matches the screen when save is pressed.
        edOrgname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGameUploadBean.setOrgname(edOrgname.getText().toString());
            }
        });
        edGameName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGameUploadBean.setGameName(edGameName.getText().toString());
            }
        });
        edCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGameUploadBean.setCategoryshortname(edCategory.getText().toString());
            }
        });
        edDetail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mGameUploadBean.setDescription(edDetail.getText().toString());
            }
        });
        // The id is set before validation, so a failed check keeps it, and later saves reuse the
        // same "u" plus millisecond id as the upload key and file-name base.
        btn_save.setOnClickListener(v -> {
            if (TextUtils.isEmpty(mGameUploadBean.getGameid())) {
                mGameUploadBean.setGameid("u" + System.currentTimeMillis());
            }
            if (check()) {
                startSubmitFlow();
            }
        });
    }

    private boolean isRemote(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * An icon that is already a URL, for example from an earlier failed submit, is not uploaded
     * again.
     */
    private void maybeUploadIcon(Runnable next) {
        if (isRemote(mGameUploadBean.getIcon())) {
            next.run();
        } else {
            uploadIcon(next);
        }
    }

    /**
     * Takes the bean's local screenshot paths; when there are none, or the list is null, the chain
     * moves on at once.
     */
    private void maybeUploadScreens(Runnable next) {
        List<String> local = mGameUploadBean.getLocalScreen();
        if (local == null || local.isEmpty()) {
            next.run();
        } else {
            uploadScreens(local, next);
        }
    }

    /**
     * A ROM path that is already a URL skips packaging and upload entirely.
     */
    private void maybeUploadGameFile(Runnable next) {
        if (isRemote(mGameUploadBean.getRomFilePath())) {
            next.run();
        } else {
            uploadGameFile(mGameUploadBean.getRomFilePath(), next);
        }
    }

    /**
     * Each step calls the next one only from its success path. Any failure shows a toast, hides
     * the progress dialog and ends the chain, so postData runs only after all needed uploads have
     * finished.
     */
    private void startSubmitFlow() {
        //開始上傳圖標
        maybeUploadIcon(() -> {
            //開始上傳截圖
            maybeUploadScreens(() -> {
                //開始上傳遊戲
                maybeUploadGameFile(this::postData);
            });
        });
    }

    /**
     * Saves the draft before the request, so URLs from the finished uploads survive even if the
     * request or the app fails.
     */
    private void postData() {
        showProgressDialog("正在提交审核", 95);
        saveStatus();
        List<String> temp = new ArrayList<>();
        temp.add(mGameUploadBean.getRomFilePath());
        // The ROM URL is sent both as a field and as the only element of the trailing array, and
        // the emulator short name is also passed in two argument positions.
        API.getInstance().shareGame(mGameUploadBean.getDataId(), mGameUploadBean.getGameid(), mGameUploadBean.getOrgname(), mGameUploadBean.getIcon(), mGameUploadBean.getGameName(), mGameUploadBean.getLanguage(), mGameUploadBean.getFileName(), mGameUploadBean.getEmulatorshortname(), mGameUploadBean.getCategoryshortname(), mGameUploadBean.getNeedsize(), mGameUploadBean.getDescription(), mGameUploadBean.getRomFilePath(), mGameUploadBean.getEmulatorshortname(), mGameUploadBean.getScreens().toArray(new String[0]), temp.toArray(new String[0]), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String t) {
                hideLoadingDialog();
                ToastUtils.showShortToast(getActivity(), "提交成功");
                ImageSelectUtils.cleanCache(requireActivity());
                // Only a new draft clears temp storage; nulling the bean stops onDismiss from
                // saving it again.
                if (TextUtils.isEmpty(mGameUploadBean.getDataId())) {
                    mGameUploadBean.clearTemp(getContext());
                    mGameUploadBean = null;
                }
                if (mILocalGameAddDialog != null) {
                    mILocalGameAddDialog.onSuccess();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(String message) {
                hideLoadingDialog();
                ToastUtils.showShortToast(getActivity(), message);
                // Saving after an error keeps the remote icon, ROM and screen URLs, so a retry
                // skips every upload that already finished.
                saveStatus();
            }
        });
    }

    /**
     * Persists only beans without a data id, the same rule as onDismiss.
     */
    private void saveStatus() {
        if (TextUtils.isEmpty(mGameUploadBean.getDataId())) {
            mGameUploadBean.saveTemp(getContext());
        }
    }


    /**
     * Uploads the local icon file under the game id. On success the bean's icon becomes the
     * returned URL before the next step runs.
     */
    private void uploadIcon(Runnable runnable) {
        showProgressDialog("正在上传游戏图标", 0);
        COSUploadUtils.uploadGameImgFile(requireActivity(), mGameUploadBean.getGameid(), new CosUploadListener() {
            @Override
            public void onSuccess(String url, String localPath) {
                mGameUploadBean.setIcon(url);
                runnable.run();
            }

            @Override
            public void onFail(Exception e) {
                runOnMainThread(() -> {
                    ToastUtils.showShortToast(getActivity(), "上传游戏图标失败" + e.getMessage());
                    hideLoadingDialog();
                });
            }

            @Override
            public void onProgress(long progress, long max) {
                // Converts bytes to a percentage, for example 512 of 2048 gives 25.
                showProgressDialog("正在上传游戏图标", (int) (((float) progress / max) * 100));
            }
        }, new File(mGameUploadBean.getIcon()));
    }

    /**
     * A name ending in ".zip" or ".jar", matched case-sensitively, is copied next to the original
     * under a new name. For ARCADE the new name is gameid + "#orgname=" + the original name;
     * otherwise it is gameid plus the same extension. Any other file is zipped to gameid.zip, so
     * game id u1700 with "mario.nes" becomes "u1700.zip" in the same directory.
     */
    private void uploadGameFile(String filePath, Runnable runnable) {
        showProgressDialog("正在压缩游戏", 0);
        String fileName = FileUtil.getFileName(filePath);
        String dirPath = FileUtil.getParentPath(filePath);
        if (fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
            if (mGameUploadBean.getEmulatorshortname().equals(EmuSystemId.ARCADE.name())) {
                File tempFile = new File(dirPath, mGameUploadBean.getGameid() + "#orgname=" + fileName);
                FileUtil.copyFile(filePath, tempFile.getAbsolutePath());
                final String finalOutput = tempFile.getAbsolutePath();
                mGameUploadBean.setFileName(tempFile.getName());
                uploadGameFile2Cos(runnable, finalOutput);
            } else {
                File tempFile = new File(dirPath, mGameUploadBean.getGameid() + (fileName.endsWith(".zip") ? ".zip" : ".jar"));
                FileUtil.copyFile(filePath, tempFile.getAbsolutePath());
                final String finalOutput = tempFile.getAbsolutePath();
                mGameUploadBean.setFileName(tempFile.getName());
                uploadGameFile2Cos(runnable, finalOutput);
            }
        } else {
            final String output = new File(dirPath, mGameUploadBean.getGameid() + ".zip").getAbsolutePath();
            ZipUtil.zipFile(output, new String[]{filePath}, new ZipUtil.OnZipListener() {
                @Override
                public boolean onProgress(int progress) {
                    // Progress comes from the zip worker, so the dialog update is posted to the
                    // main thread.
                    runOnMainThread(() -> showProgressDialog("正在压缩游戏", progress));
                    return true;
                }

                @Override
                public void onFinish(boolean isSuccess) {
                    // The bean's file name becomes the zip name only after a successful zip; a
                    // failed zip leaves it unchanged and stops the chain.
                    if (isSuccess) {
                        mGameUploadBean.setFileName(mGameUploadBean.getGameid() + ".zip");
                        uploadGameFile2Cos(runnable, output);
                    } else {
                        runOnMainThread(() -> {
                            ToastUtils.showShortToast(getActivity(), "压缩失败,请重试");
                            hideLoadingDialog();
                        });
                    }
                }
            }, true);
        }
    }

    /**
     * Uploads the packaged file, then records the ROM URL and the size of the packaged file. The
     * size must be read before the file is deleted just after.
     */
    private void uploadGameFile2Cos(Runnable runnable, String finalOutput) {
        showProgressDialog("正在上传游戏", 0);
        COSUploadUtils.uploadGameFile(requireActivity(), mGameUploadBean.getGameid(), new CosUploadListener() {
            @Override
            public void onSuccess(String url, String localPath) {
                mGameUploadBean.setRomFilePath(url);
                mGameUploadBean.setNeedSize(String.valueOf(FileUtil.getFileSize(finalOutput)));
                FileUtil.deleteFile(finalOutput);
                runnable.run();
            }

            @Override
            public void onFail(Exception e) {
                runOnMainThread(() -> {
                    ToastUtils.showShortToast(getActivity(), "上传游戏失败" + e.getMessage());
                    hideLoadingDialog();
                });
            }

            @Override
            public void onProgress(long progress, long max) {
                showProgressDialog("正在上传游戏", (int) (((float) progress / max) * 100));
            }
        }, new File(finalOutput));
    }

    /**
     * Maps each local path to its slot in the bean's screens list and appends any path not yet
     * there. Each success then puts the URL in that slot and removes leftover copies of the local
     * path. For screens [urlA, /p/b.png, /p/c.png] with both locals uploaded, b maps to 1 and c to
     * 2. The list ends as [urlA, urlB, urlC], in order, whichever upload finishes first.
     */
    private void uploadScreens(List<String> listFiles, Runnable runnable) {
        File[] fileList = new File[listFiles.size()];
        for (int i = 0; i < listFiles.size(); i++) {
            fileList[i] = new File(listFiles.get(i));
        }
        final List<String> list = mGameUploadBean.getScreens();
        // Indexes come from a snapshot taken before any new paths are appended, so appending does
        // not shift the positions of existing entries.
        List<String> oldScreens = new ArrayList<>(list);
        final java.util.Map<String, Integer> localPathToOldIndex = new java.util.HashMap<>();
        for (int i = 0; i < listFiles.size(); i++) {
            String path = listFiles.get(i);
            int index = oldScreens.indexOf(path);
            if (index >= 0) {
                localPathToOldIndex.put(path, index);
            } else {
                localPathToOldIndex.put(path, list.size());
                list.add(path);
            }
        }
        // Counts successful uploads up from zero; the chain moves on once the count reaches the
        // number of files.
        final java.util.concurrent.atomic.AtomicInteger remaining = new java.util.concurrent.atomic.AtomicInteger(0);
        showProgressDialog("正在上传游戏截图", 0);
        COSUploadUtils.uploadGameImgFile(requireActivity(), mGameUploadBean.getGameid(), new CosUploadListener() {
            @Override
            public void onSuccess(String url, String localPath) {
                // A reported local path that was not in the map gets its existing slot or a new
                // one at the end, so its URL still lands in the list.
                Integer pos = localPathToOldIndex.get(localPath);
                if (pos == null) {
                    int indexOfExisting = list.indexOf(localPath);
                    if (indexOfExisting >= 0) {
                        pos = indexOfExisting;
                    } else {
                        pos = list.size();
                    }
                    localPathToOldIndex.put(localPath, pos);
                    if (indexOfExisting < 0) {
                        list.add(localPath);
                    }
                }
                // A slot inside the list is overwritten unless it already holds the URL; a slot
                // just past the end becomes an append, skipped if the URL is already present.
                if (pos >= 0 && pos < list.size()) {
                    if (!url.equals(list.get(pos))) {
                        list.set(pos, url);
                    }
                } else if (pos == list.size()) {
                    if (!list.contains(url)) {
                        list.add(url);
                    }
                }
                // Walks backwards so removals do not shift the indexes still to be checked.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (localPath.equals(list.get(i))) {
                        list.remove(i);
                    }
                }
                if (remaining.incrementAndGet() >= fileList.length) {
                    runnable.run();
                }
            }

            @Override
            public void onFail(Exception e) {
                runOnMainThread(() -> {
                    ToastUtils.showShortToast(getActivity(), "上传游戏截图失败" + e.getMessage());
                    hideLoadingDialog();
                });
            }

            @Override
            public void onProgress(long progress, long max) {
                showProgressDialog("正在上传游戏截图", (int) (((float) progress / max) * 100));
            }
        }, fileList);

    }

    /**
     * Compares extensions case-insensitively, so "NES" matches "nes"; an empty list never matches.
     */
    private boolean isSupportedRomFormat(List<String> list, String ext) {
        for (String s : list) {
            if (ext.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the fields in order and toasts only the first problem found. ROM format is checked
     * only for local paths: the file's extension must be supported by the chosen emulator, or a
     * .zip must contain at least one supported entry. So a game.zip holding game.nes passes for a
     * system that lists nes. Screenshots are counted from the adapter, not from the bean.
     */
    private boolean check() {
        if (mGameUploadBean.getIcon() == null) {
            ToastUtils.showShortToast(getActivity(), "请选择游戏图标");
            return false;
        }
        if (TextUtils.isEmpty(mGameUploadBean.getGameName())) {
            ToastUtils.showShortToast(getActivity(), "请输入游戏名字");
            return false;
        }
        if (TextUtils.isEmpty(mGameUploadBean.getEmulatorshortname())) {
            ToastUtils.showShortToast(getActivity(), "请选择模拟器类型");
            return false;
        }
        if (mGameUploadBean.getEmulatorshortname().equals(EmuSystemId.ARCADE.name()) && TextUtils.isEmpty(mGameUploadBean.getOrgname())) {
            ToastUtils.showShortToast(getActivity(), "请输入游戏包名");
            return false;
        }
        if (TextUtils.isEmpty(mGameUploadBean.getLanguage())) {
            ToastUtils.showShortToast(getActivity(), "请输入游戏语言");
            return false;
        }
        if (TextUtils.isEmpty(mGameUploadBean.getCategoryshortname())) {
            ToastUtils.showShortToast(getActivity(), "请输入游戏类型");
            return false;
        }
        if (TextUtils.isEmpty(mGameUploadBean.getRomFilePath())) {
            ToastUtils.showShortToast(getActivity(), "请选择游戏Rom文件");
            return false;
        }
        if (!mGameUploadBean.getRomFilePath().startsWith("http")) {
            List<String> supportList = Arrays.asList(EmuSystemManager.getInstance().getSupportExtension(mGameUploadBean.getEmulatorshortname()));
            boolean b = isSupportedRomFormat(supportList, FileUtil.getFileExtension(mGameUploadBean.getRomFilePath()));
            if (!b && mGameUploadBean.getRomFilePath().toLowerCase().endsWith(".zip")) {
                String[] zipFiles = ZipUtil.listFilesInZip(mGameUploadBean.getRomFilePath());
                for (String zipFile : zipFiles) {
                    if (isSupportedRomFormat(supportList, FileUtil.getFileExtension(zipFile))) {
                        b = true;
                        break;
                    }
                }
            }
            if (!b) {
                ToastUtils.showShortToast(getActivity(), "Rom格式与模拟器类型不匹配");
                return false;
            }
        }
        if (TextUtils.isEmpty(mGameUploadBean.getDescription())) {
            ToastUtils.showShortToast(getActivity(), "请填写游戏描述");
            return false;
        }
        if (mAdapter.getData().size() <= 0) {
            ToastUtils.showShortToast(getActivity(), "请添加游戏截图");
            return false;
        }
        return true;
    }

    /**
     * Layout that holds every view id looked up in setUpView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.dialogl_game_upload;
    }

    /**
     * All data loading happens in setUpView, so nothing else is needed here.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    /**
     * Host callbacks: onSuccess after the server accepts the submit, onCancel when the cancel
     * button is tapped.
     */
    public interface IGameUploadDialog {
        void onSuccess();

        void onCancel();
    }
}
