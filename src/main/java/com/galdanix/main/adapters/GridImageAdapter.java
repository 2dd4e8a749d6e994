/*
 * Shows picked images in a recycler grid, with an add cell at the end while there is room.
 * getItemCount and getItemViewType derive the add cell from the image count and selectMax, and
 * onBindViewHolder fills one shared layout either as the add cell or as an image with a remove
 * button. Removing an image updates the list, notifies the recycler, restores the add cell when
 * the grid had been full, and then reports the removal to the listener.
 */
package com.galdanix.main.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galdanix.main.R;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picked images. While fewer than selectMax images are held, a "+" cell follows them;
 * each image has a remove button.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {

    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    private final Context mContext;
    private final ArrayList<LocalMedia> mData = new ArrayList<>();
    private final OnItemClickListener mOnItemClickListener;
    /**
     * Cap on the number of images; at or above it the add cell is dropped.
     */
    private int selectMax = 9;

    public interface OnItemClickListener {
        /**
         * An image was tapped; position indexes getData().
         */
        void onItemClick(View v, int position);

        /**
         * The "+" cell was tapped.
         */
        void onAddPicClick();

        /**
         * The image data, formerly at position, was removed from the grid.
         */
        void onItemRemove(View v, LocalMedia data, int position);
    }

    public GridImageAdapter(Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mOnItemClickListener = listener;
    }

    /**
     * Lowering this below the current count keeps every image but removes the add cell.
     */
    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
        notifyDataSetChanged();
    }

    /**
     * Replaces the images with list (a copy is kept) and redraws the grid.
     */
    public void setList(List<LocalMedia> list) {
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it need a notify call from the caller.
     */
    public ArrayList<LocalMedia> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        // With 3 images and a cap of 9 there are 4 cells, the fourth being the add cell; with 9
        // images there are 9 cells and no add cell.
        return mData.size() < selectMax ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When the grid is full no position equals the size, so every cell is an image.
        return position == mData.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types use the same layout; binding toggles which parts are visible.
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_grid_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.tvAdd.setVisibility(View.VISIBLE);
            holder.ivImage.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
            // Clears the picture so a recycled image cell doesn't show an old image under the add
            // label.
            holder.ivImage.setImageDrawable(null);
            holder.itemView.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onAddPicClick();
                }
            });
            return;
        }
        holder.tvAdd.setVisibility(View.GONE);
        holder.ivImage.setVisibility(View.VISIBLE);
        holder.ivDelete.setVisibility(View.VISIBLE);

        LocalMedia media = mData.get(position);
        // Falls back to the raw path when no usable path is given.
        String path = media.getAvailablePath();
        if (TextUtils.isEmpty(path)) {
            path = media.getPath();
        }
        Glide.with(mContext).load(path).centerCrop().into(holder.ivImage);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, because earlier removals may have shifted this
            // holder.
            int index = holder.getAbsoluteAdapterPosition();
            if (index != RecyclerView.NO_POSITION && index < mData.size() && mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, index);
            }
        });
        holder.ivDelete.setOnClickListener(v -> {
            int index = holder.getAbsoluteAdapterPosition();
            if (index == RecyclerView.NO_POSITION || index >= mData.size()) {
                return;
            }
            // With 9 of 9 images the count is 9 before and after removal, so the add cell must be
            // inserted; with 5 of 9 it drops from 6 to 5 and the removal notice alone is enough.
            int countBefore = getItemCount();
            LocalMedia removed = mData.remove(index);
            notifyItemRemoved(index);
            if (getItemCount() == countBefore) {
                // The grid was full: the "+" cell comes back at the end.
                notifyItemInserted(mData.size());
            }
            if (mOnItemClickListener != null) {
                // The listener gets the removed item and the index it had before removal.
                mOnItemClickListener.onItemRemove(v, removed, index);
            }
        });
    }

    /**
     * One holder serves both the add cell and image cells.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;
        final ImageView ivDelete;
        final TextView tvAdd;

        ViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivGridImage);
            ivDelete = itemView.findViewById(R.id.ivGridDelete);
            tvAdd = itemView.findViewById(R.id.tvGridAdd);
        }
    }
}
