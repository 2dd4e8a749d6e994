/*
 * Presents a bottom-sheet file browser and returns the absolute path of the file the user picks.
 * setUpView chooses a start point from the app's storage paths. It then wires FileSelectorView
 * events so the path label tracks the current directory and hides at the root list. Picking a file
 * calls OnSelectedCallback and then dismisses. Back navigates up through doBack before closing.
 */
package com.galdanix.main.dialogs;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.galdanix.common.widgets.fileselector.FileSelectorView;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseApplication;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileSelectorDialog extends BaseBottomSheetFragment {
    private FileSelectorView mFileSelectorView;
    private TextView tvCurrentPath;
    private OnSelectedCallback mOnSelectedCallback;
    private FileFilter fileFilter;

    public void setOnSelectedCallback(OnSelectedCallback onSelectedCallback) {
        this.mOnSelectedCallback = onSelectedCallback;
    }

    /**
     * Read only in setUpView, so it must be set before the view is built to take effect.
     */
    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    @Override
    protected void setUpView(View rootView) {
        mFileSelectorView = rootView.findViewById(R.id.mFileSelectorView);
        mFileSelectorView.setFileFilter(fileFilter);
        tvCurrentPath = rootView.findViewById(R.id.tvCurrentPath);
        List<String> sdcardPaths = BaseApplication.getInstance().getSdCardPaths();
        List<File> files = new ArrayList<>();
        for (String path : sdcardPaths) {
            // Every "/GaldaNix" segment is removed from each storage path, so browsing starts at
            // the enclosing directory.
            files.add(new File(path.replace("/GaldaNix", "")));
        }
        // Several roots are shown as a list to choose from, a single root is opened directly, and
        // with none the external storage directory is used.
        if (files.size() > 0) {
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
        mFileSelectorView.setOnFileSelectedListener(new FileSelectorView.OnFileSelectedListener() {
            @Override
            public void onSelected(File selectedFile) {
                // With no callback the pick is dropped, yet the sheet still closes.
                if (mOnSelectedCallback != null) {
                    mOnSelectedCallback.onSelected(selectedFile.getAbsolutePath());
                }
                dismiss();
            }

            @Override
            public void onFilePathChanged(File currentDirectory) {
                // The label may have been hidden at the root list, so it is shown again on any
                // directory change.
                tvCurrentPath.setVisibility(View.VISIBLE);
                tvCurrentPath.setText(currentDirectory.getAbsolutePath());
            }

            @Override
            public void onSelectedRoot(File rootDirectory) {
                tvCurrentPath.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The sheet closes only when doBack returns false; otherwise the press is left to the
        // view.
        if (!mFileSelectorView.doBack()) {
            dismiss();
        }
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    protected void setListener() {
        // Cancel closes without calling the selection callback.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_file_selector;
    }

    public interface OnSelectedCallback {
        void onSelected(String path);
    }
}
