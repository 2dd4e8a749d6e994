/*
 * Shows a scrolling file browser that lists either the caller's root locations, labelled by
 * absolute path, or the contents of one directory, sorted and headed by a back entry when there is
 * somewhere to go up to. Every listing is built into fileItemList, which the inner adapter reads
 * at bind time, so each change ends with notifyDataSetChanged. Row clicks and doBack move between
 * a directory, its parent and the root list through updateCurrentDirectory and setFileList, and
 * report to OnFileSelectedListener. markFile holds the current directory, showingRootList tells
 * which listing is on screen, and shouldFinish lets a second back at the root list go unhandled.
 */
package com.galdanix.common.widgets.fileselector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.emucommon.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>文件选择器
 */
public class FileSelectorView extends RecyclerView {
    /**
     * The adapter reads this list by position; it is cleared and refilled in place, never
     * replaced.
     */
    private List<FileItem> fileItemList = new ArrayList<>();
    private FileAdapter fileAdapter;
    /**
     * The directory last listed; setFileList leaves it unchanged, so it still names that directory
     * while the root list is shown.
     */
    private File markFile;
    private OnFileSelectedListener fileSelectedListener;
    private FileFilter fileFilter;
    private FileIconCreator fileIconCreator;
    private int textColor = 0x88000000;
    /**
     * Passed to the one-argument TextView.setTextSize, which takes scaled pixels; iconSize is used
     * as a raw pixel width and height.
     */
    private float textSize = 16;
    private int iconSize = 100;
    private Comparator<FileItem> comparator;
    /**
     * Kept so that a null comparator can restore the folder-first order.
     */
    private Comparator<FileItem> defaultComparator;
    private List<File> rootFileList;
    /**
     * True while the root list from setFileList is on screen; updateCurrentDirectory() uses it to
     * choose what to rebuild.
     */
    private boolean showingRootList;

    public FileSelectorView(Context context) {
        this(context, null, 0);
    }

    public FileSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context));
        fileAdapter = new FileAdapter();
        setAdapter(fileAdapter);
        fileIconCreator = new DefaultFileIconCreator(getContext());
        comparator = defaultComparator = new FolderFirstComparator();
    }

    /**
     * Root entries are shown by absolute path and are neither filtered nor sorted, so they appear
     * in the caller's order.
     */
    public void setFileList(List<File> rootFileList) {
        fileItemList.clear();
        this.rootFileList = rootFileList;
        showingRootList = true;
        for (File file : rootFileList) {
            FileItem fileItem = new FileItem(file, false);
            fileItem.setFileName(file.getAbsolutePath());
            fileItemList.add(fileItem);
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Lists again what is shown: the root list while it is shown, otherwise the current directory.
     */
    public void updateCurrentDirectory() {
        if (showingRootList) {
            setFileList(rootFileList);
        } else {
            updateCurrentDirectory(markFile);
        }
    }

    public void updateCurrentDirectory(File file) {
        // Any directory listing clears shouldFinish, so doBack steps through directories again
        // instead of returning false.
        shouldFinish = false;
        showingRootList = false;
        markFile = file;
        fileItemList.clear();

        // listFiles yields null for a non-directory or on an I/O error, and the list then holds at
        // most the back entry.
        File[] files = null;
        if (file != null)
            files = file.listFiles(fileFilter);
        // A back entry is added whenever there are several roots, since it can lead back to the
        // root list, or when the directory is not a root. Example: with roots [/sdcard], /sdcard
        // gets none and /sdcard/Download gets one.
        if (file != null) {
            if (rootFileList != null && rootFileList.size() > 1) {
                fileItemList.add(new FileItem(null, true));
            } else if (!isRootFilePath(file)) {
                fileItemList.add(new FileItem(null, true));
            }
        }
        if (files != null && files.length > 0) {
            for (File f : files) {
                fileItemList.add(new FileItem(f));
            }
        }
        // Each comparator in this file puts the back entry first.
        Collections.sort(fileItemList, comparator);
        fileAdapter.notifyDataSetChanged();
        // Reported only after the list is rebuilt; a null directory empties the list and reports
        // nothing.
        if (fileSelectedListener != null && file != null) {
            fileSelectedListener.onFilePathChanged(file);
        }
    }

    /**
     * With a root list, only an exact absolute-path match with one of its non-null entries counts;
     * the external storage directory is the root only when there is no root list.
     */
    public boolean isRootFilePath(File file) {
        if (rootFileList != null) {
            for (File rootFile : rootFileList) {
                if (rootFile != null && file != null) {
                    if (!TextUtils.isEmpty(rootFile.getAbsolutePath())) {
                        if (rootFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath().equals(file.getAbsolutePath());
    }

    /**
     * Set when doBack moves up to the root list, so the next doBack returns false and the host can
     * handle back itself; cleared by updateCurrentDirectory(File).
     */
    boolean shouldFinish = false;

    /**
     * Returns true when it handled the step back. Example with roots [/a, /b] at /a/x: the first
     * call lists /a, the second shows the root list and calls onSelectedRoot, and the third
     * returns false. With a single root, back at that root returns false.
     */
    public boolean doBack() {
        if (shouldFinish)
            return false;
        if (markFile == null)
            return false;
        if (isRootFilePath(markFile)) {
            if (rootFileList != null && rootFileList.size() > 1) {
                setFileList(rootFileList);
                shouldFinish = true;
                if (fileSelectedListener != null) {
                    fileSelectedListener.onSelectedRoot(markFile);
                }
                return true;
            }
        } else {
            updateCurrentDirectory(markFile.getParentFile());
            return true;
        }
        return false;
    }

    public void setOnFileSelectedListener(OnFileSelectedListener fileSelectedListener) {
        this.fileSelectedListener = fileSelectedListener;
    }

    public OnFileSelectedListener getFileSelectedListener() {
        return fileSelectedListener;
    }

    /**
     * What is shown is listed again at once, so the new filter applies.
     */
    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
        updateCurrentDirectory();
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * A path that is not a directory, including one that does not exist, shows its parent
     * directory instead.
     */
    public void setCurrentDirectory(File file) {
        if (file.isDirectory()) {
            updateCurrentDirectory(file);
        } else {
            updateCurrentDirectory(file.getParentFile());
        }
    }

    public File getCurrentDirectory() {
        return markFile;
    }

    public void setFileIconCreator(FileIconCreator fileIconCreator) {
        // Null falls back to the default creator, so binding can always call getIcon.
        this.fileIconCreator = fileIconCreator;
        if (fileIconCreator == null)
            this.fileIconCreator = new DefaultFileIconCreator(getContext());
    }

    public FileIconCreator getFileIconCreator() {
        return fileIconCreator;
    }

    /**
     * Changing the text colour, text size or icon size rebinds every row; setTextSize and
     * setIconSize ignore values of zero or below.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        fileAdapter.notifyDataSetChanged();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float textSize) {
        if (textSize > 0) {
            this.textSize = textSize;
            fileAdapter.notifyDataSetChanged();
        }
    }

    public float getTextSize() {
        return textSize;
    }

    public void setIconSize(int iconSize) {
        if (iconSize > 0) {
            this.iconSize = iconSize;
            fileAdapter.notifyDataSetChanged();
        }
    }

    public int getIconSize() {
        return iconSize;
    }

    /**
     * Null restores the folder-first order. What is shown is listed again so the new order takes
     * effect.
     */
    public void setFileSortComparator(Comparator<FileItem> comparator) {
        this.comparator = comparator;
        if (comparator == null)
            this.comparator = defaultComparator;
        // Only a directory listing is re-sorted; a root list on screen is rebuilt in the caller's
        // order.
        updateCurrentDirectory();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer view's list and style fields when binding, so changes show only after a
     * notify call.
     */
    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.item_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FileItem item = fileItemList.get(position);
            holder.filePath.setTextColor(textColor);
            holder.filePath.setTextSize(textSize);
            // The icon is set to a square of iconSize pixels on every bind.
            holder.fileIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            holder.fileIcon.setImageDrawable(fileIconCreator.getIcon(item.getFile()));
            if (item.isBackFileItem()) {
                // The back entry is labelled "..." because it has no file whose name could be
                // shown.
                holder.filePath.setText("...");
            } else {
                holder.filePath.setText(item.getFileName());
            }
            // Back at a root shows the root list only when there are several roots, yet
            // onSelectedRoot is called either way; unlike doBack, this does not set shouldFinish.
            holder.itemView.setOnClickListener(v -> {
                if (item.isBackFileItem()) {
                    if (!isRootFilePath(markFile)) {
                        updateCurrentDirectory(markFile.getParentFile());
                    } else {
                        if (rootFileList != null && rootFileList.size() > 1) {
                            setFileList(rootFileList);
                        }
                        if (fileSelectedListener != null) {
                            fileSelectedListener.onSelectedRoot(markFile);
                        }
                    }
                } else if (item.getFile().isDirectory()) {
                    // Directories are entered; other files go to onSelected when a listener is
                    // set.
                    updateCurrentDirectory(item.getFile());
                } else if (fileSelectedListener != null) {
                    fileSelectedListener.onSelected(item.getFile());
                }
            });
        }

        @Override
        public int getItemCount() {
            return fileItemList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView fileIcon;
            public TextView filePath;

            public ViewHolder(View itemView) {
                super(itemView);
                fileIcon = itemView.findViewById(R.id.file_icon);
                filePath = itemView.findViewById(R.id.file_path);
            }
        }
    }

    /**
     * Puts the back entry first, then sorts ascending by String.compareTo of names, which compares
     * UTF-16 code units, so "B" sorts before "a" and folders mix with files.
     */
    public static class FileAscSortComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem o1, FileItem o2) {
            if (o1.isBackFileItem() || o2.isBackFileItem())
                return Boolean.compare(o2.isBackFileItem(), o1.isBackFileItem());
            return o1.getFile().getName().compareTo(o2.getFile().getName());
        }
    }

    /**
     * The same as the ascending order with names reversed; the back entry still comes first.
     */
    public static class FileDesSortComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem o1, FileItem o2) {
            if (o1.isBackFileItem() || o2.isBackFileItem())
                return Boolean.compare(o2.isBackFileItem(), o1.isBackFileItem());
            return o2.getFile().getName().compareTo(o1.getFile().getName());
        }
    }

    /**
     * Items with no file, such as the back entry, come first, then directories before files, each
     * group by name; equal names are ordered by length in bytes, then by modification time.
     */
    public static class FolderFirstComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem o1, FileItem o2) {
            if (o1 == null || o1.getFile() == null)
                return -1;
            if (o2 == null || o2.getFile() == null)
                return 1;
            boolean d1 = o1.getFile().isDirectory();
            boolean d2 = o2.getFile().isDirectory();
            if (d1 && !d2)
                return -1;
            if (!d1 && d2)
                return 1;
            int r = o1.getFile().getName().compareTo(o2.getFile().getName());
            if (r == 0) {
                long l1 = o1.getFile().length();
                long l2 = o2.getFile().length();
                if (l1 != l2) {
                    return Long.compare(l1, l2);
                }
                return Long.compare(o1.getFile().lastModified(), o2.getFile().lastModified());
            }
            return r;
        }
    }

    /**
     * Receives a null file for the back entry, so implementations must handle null.
     */
    public interface FileIconCreator {
        Drawable getIcon(File file);
    }

    /**
     * onSelected fires for a clicked plain file, onFilePathChanged after each listing of a
     * non-null directory, and onSelectedRoot when stepping back from a root.
     */
    public interface OnFileSelectedListener {
        void onSelected(File file);

        void onFilePathChanged(File file);

        void onSelectedRoot(File rootFile);
    }
}
