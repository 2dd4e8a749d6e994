// Stand-in for com.chad.library BaseRecyclerViewAdapterHelper v2 (not served): BaseViewHolder, a RecyclerView view holder that finds and caches child views by id.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder used by {@link BaseQuickAdapter}. Subclasses must keep a public or private
 * constructor taking a single View so the adapter can create them.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Views already looked up, keyed by id, so each id is searched in the row only once.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(@NonNull View view) {
        super(view);
    }

    /**
     * Returns the descendant of the row view with the given id, or null when the row has none.
     * The first lookup is cached; later calls for the same id return the cached view.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return (T) view;
    }
}
