/*
 * Shows a full-screen dialog version of the file browser. It opens on a caller-given directory or
 * on the device's storage roots, with an optional title from the fragment arguments. initView
 * picks the start directory, applies the filter, and routes FileSelectorView events to the path
 * label and OnSelectedCallback. The back key is caught in onCreateDialog and sent to
 * onBackPressed, which walks up through doBack before closing.
 */
package com.galdanix.main.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdanix.common.widgets.fileselector.FileSelectorView;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileSelectorDialogCenter extends BaseGameDialog {
    private FileSelectorView mFileSelectorView;
    private TextView tvCurrentPath;
    private TextView tvTitle;
    private OnSelectedCallback mOnSelectedCallback;
    private String title;
    private String defaultPath;
    private FileFilter fileFilter;

    /**
     * Used when the system recreates the fragment; defaultPath and fileFilter then stay null, so
     * the dialog falls back to the storage roots with no filter.
     */
    public FileSelectorDialogCenter() {

    }

    public FileSelectorDialogCenter(String defaultPath, FileFilter fileFilter) {
        this.defaultPath = defaultPath;
        this.fileFilter = fileFilter;
    }

    public void setOnSelectedCallback(OnSelectedCallback onSelectedCallback) {
        this.mOnSelectedCallback = onSelectedCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stretches the window to fill the screen in both directions; getWindow is required to be
        // non-null here.
        Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //返回键交给onBackPressed处理：先返回上级目录，已在根目录时关闭对话框
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-up acts, so one press moves up one level. Returning true on it keeps
                // the dialog's own back handling from closing it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }

        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog builds the dialog to take effect, which is why
        // it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fileselector_center, null, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tvTitle);
        // The title comes only from the arguments bundle; without a non-empty value the layout's
        // own text stays.
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        mFileSelectorView = view.findViewById(R.id.mFileSelectorView);
        tvCurrentPath = view.findViewById(R.id.tvCurrentPath);
        // A default path wins over the storage roots; it is shown verbatim and opened as a File
        // without checking that it exists.
        if (!TextUtils.isEmpty(defaultPath)) {
            tvCurrentPath.setText(defaultPath);
            mFileSelectorView.setCurrentDirectory(new File(defaultPath));
        }else {
            List<String> sdcardPaths = BaseApplication.getInstance().getSdCardPaths();
            List<File> files = new ArrayList<>();
            for (String path : sdcardPaths) {
                // Root discovery works as in the bottom-sheet selector: several roots become a
                // list, one is opened, and none falls back to external storage.
                files.add(new File(path.replace("/GaldaNix", "")));
            }
            if (!files.isEmpty()) {
                // 说明有多个ROOT
                if (files.size() > 1) {
                    tvCurrentPath.setVisibility(View.GONE);
                    mFileSelectorView.setFileList(files);
                } else {
                    tvCurrentPath.setText(files.get(0).getAbsolutePath());
                    mFileSelectorView.setCurrentDirectory(files.get(0));
                }
            } else {
                File sandcardDir = Environment.getExternalStorageDirectory();
                tvCurrentPath.setText(sandcardDir.getAbsolutePath());
                mFileSelectorView.setCurrentDirectory(sandcardDir);
            }
        }
        // Here the filter is applied after the start directory is set, and only when one was
        // given.
        if (fileFilter != null){
            mFileSelectorView.setFileFilter(fileFilter);
        }
        mFileSelectorView.setOnFileSelectedListener(new FileSelectorView.OnFileSelectedListener() {
            @Override
            public void onSelected(File selectedFile) {
                if (mOnSelectedCallback != null) {
                    mOnSelectedCallback.onSelected(selectedFile.getAbsolutePath());
                }
                // Closes after the callback, whether or not one was registered.
                dismiss();
            }

            @Override
            public void onFilePathChanged(File currentDirectory) {
                tvCurrentPath.setVisibility(View.VISIBLE);
                tvCurrentPath.setText(currentDirectory.getAbsolutePath());
            }

            @Override
            public void onSelectedRoot(File rootDirectory) {
                tvCurrentPath.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());
    }


    public void onBackPressed() {
        if (!mFileSelectorView.doBack()) {
            dismiss();
        }
    }


    public interface OnSelectedCallback {
        void onSelected(String path);
    }
}
