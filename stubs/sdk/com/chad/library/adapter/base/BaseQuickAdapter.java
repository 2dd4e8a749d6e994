// Stand-in for com.chad.library BaseRecyclerViewAdapterHelper v2 (not served): BaseQuickAdapter, a RecyclerView adapter that binds a data list and adds a header row, an empty view and a load-more footer.
package com.chad.library.adapter.base;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter that shows one row per element of {@link #mData}, bound by {@link #convert}.
 * <p>
 * Row layout, in adapter positions:
 * <ul>
 * <li>When the data list is empty and an empty view is set, the adapter shows that view as its
 * only row (headers and load-more footer are hidden).</li>
 * <li>Otherwise: one header row when any header view was added (all header views are stacked in
 * that row, so {@link #getHeaderLayoutCount()} is 0 or 1), then the data rows, then one
 * load-more footer row while load-more is on.</li>
 * </ul>
 * Data positions (as used by getItem, remove, setData, addData and the item click listener) do
 * not count the header row; add {@link #getHeaderLayoutCount()} to get the adapter position.
 *
 * @param <T> the data type
 * @param <K> the view holder type; a BaseViewHolder subclass given here is created reflectively
 *            through its (View) constructor
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public static final int HEADER_VIEW = 0x00000111;
    public static final int LOADING_VIEW = 0x00000222;
    public static final int EMPTY_VIEW = 0x00000555;

    private static final int STATUS_DEFAULT = 1;
    private static final int STATUS_LOADING = 2;
    private static final int STATUS_FAIL = 3;
    private static final int STATUS_END = 4;

    /**
     * Context of the RecyclerView the adapter is attached to. Set on binding/attaching and again
     * whenever a view holder is created, so it is available inside {@link #convert}.
     */
    protected Context mContext;

    /**
     * The data list. It is the list given to the constructor or to setNewData (not a copy), so
     * changes made to the caller's list show up after a notify call.
     */
    protected List<T> mData;

    private final int layoutResId;

    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /** Holds every header view, stacked; shown as the single header row. */
    private LinearLayout headerLayout;

    private View emptyView;
    /** Layout of an empty view set before any RecyclerView was known; inflated on first use. */
    private int emptyLayoutResId;

    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnable;
    /** False after loadMoreEnd: there is no further page. */
    private boolean nextLoadEnable = true;
    /** With loadMoreEnd(true) the footer row is removed instead of showing the end text. */
    private boolean loadEndGone;
    /** True from the load request until loadMoreComplete/End/Fail, so only one request runs. */
    private boolean loading;
    private boolean loadMoreEndClick;
    private int loadMoreStatus = STATUS_DEFAULT;

    private boolean holderTypeResolved;
    private Constructor<?> holderConstructor;
    private boolean holderNeedsOuterInstance;
    private String holderProblem;

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    /**
     * Binds one data row.
     *
     * @param helper the row's view holder
     * @param item   the element of the data list shown by this row
     */
    protected abstract void convert(@NonNull K helper, T item);

    // ---------------------------------------------------------------- RecyclerView binding

    /**
     * Remembers the RecyclerView and sets this adapter on it (if it is not set already).
     */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.mContext = recyclerView.getContext();
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
    }

    /**
     * The RecyclerView given to bindToRecyclerView or setOnLoadMoreListener, or the last one this
     * adapter was attached to; null before any of these.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        this.mContext = recyclerView.getContext();
        installFullRowSpans(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        removeFullRowSpans(recyclerView);
    }

    // ---------------------------------------------------------------- data

    @NonNull
    public List<T> getData() {
        return mData;
    }

    /**
     * Returns the element at the given data position, or null when the position is outside the
     * data list.
     */
    @Nullable
    public T getItem(@IntRange(from = 0) int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    /**
     * Replaces the data list (null means a new empty list) and redraws everything. When a
     * load-more listener is set, paging is reset: load-more is enabled again and any end/fail
     * state is cleared.
     */
    public void setNewData(@Nullable List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        if (loadMoreListener != null) {
            loadMoreEnable = true;
            nextLoadEnable = true;
            loadEndGone = false;
            loading = false;
            loadMoreStatus = STATUS_DEFAULT;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends all elements to the data list.
     */
    public void addData(@Nullable Collection<? extends T> newData) {
        if (newData == null || newData.isEmpty()) {
            return;
        }
        boolean emptyShownBefore = isEmptyViewShown();
        int footerBefore = loadMoreRows();
        int start = mData.size();
        mData.addAll(newData);
        notifyDataInserted(emptyShownBefore, footerBefore, start, newData.size());
    }

    /**
     * Appends one element to the data list.
     */
    public void addData(@NonNull T data) {
        boolean emptyShownBefore = isEmptyViewShown();
        int footerBefore = loadMoreRows();
        mData.add(data);
        notifyDataInserted(emptyShownBefore, footerBefore, mData.size() - 1, 1);
    }

    /**
     * Inserts one element at the given data position.
     */
    public void addData(@IntRange(from = 0) int position, @NonNull T data) {
        boolean emptyShownBefore = isEmptyViewShown();
        int footerBefore = loadMoreRows();
        mData.add(position, data);
        notifyDataInserted(emptyShownBefore, footerBefore, position, 1);
    }

    /**
     * Replaces the element at the given data position and redraws its row.
     */
    public void setData(@IntRange(from = 0) int index, @NonNull T data) {
        mData.set(index, data);
        notifyItemChanged(index + getHeaderLayoutCount());
    }

    /**
     * Removes the element at the given data position. The rows after it are rebound, so positions
     * captured while binding them stay correct.
     */
    public void remove(@IntRange(from = 0) int position) {
        mData.remove(position);
        int row = position + getHeaderLayoutCount();
        notifyItemRemoved(row);
        if (mData.isEmpty()) {
            // The empty view may appear and the load-more footer disappears.
            notifyDataSetChanged();
            return;
        }
        notifyItemRangeChanged(row, mData.size() - position);
    }

    private void notifyDataInserted(boolean emptyShownBefore, int footerBefore, int dataStart, int count) {
        if (emptyShownBefore || footerBefore != loadMoreRows()) {
            // The empty row went away or the footer row appeared: the row set changed shape.
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(dataStart + getHeaderLayoutCount(), count);
        }
    }

    // ---------------------------------------------------------------- rows

    @Override
    public int getItemCount() {
        if (isEmptyViewShown()) {
            return 1;
        }
        return getHeaderLayoutCount() + mData.size() + loadMoreRows();
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmptyViewShown()) {
            return EMPTY_VIEW;
        }
        int headers = getHeaderLayoutCount();
        if (position < headers) {
            return HEADER_VIEW;
        }
        int dataPosition = position - headers;
        if (dataPosition < mData.size()) {
            return getDefItemViewType(dataPosition);
        }
        return LOADING_VIEW;
    }

    /**
     * View type of the data row at the given data position. All data rows share type 0 here.
     */
    protected int getDefItemViewType(int position) {
        return 0;
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (parent instanceof RecyclerView) {
            RecyclerView parentRecyclerView = (RecyclerView) parent;
            if (recyclerView == null) {
                recyclerView = parentRecyclerView;
            }
            installFullRowSpans(parentRecyclerView);
        }
        switch (viewType) {
            case HEADER_VIEW:
                return createSpecialHolder(createHeaderRow(parent));
            case EMPTY_VIEW:
                return createSpecialHolder(createEmptyRow(parent));
            case LOADING_VIEW:
                return createSpecialHolder(new LoadMoreRowView(parent.getContext(), isHorizontal(parent), this));
            default:
                return onCreateDefViewHolder(parent, viewType);
        }
    }

    /**
     * Creates the holder of a data row by inflating the layout given to the constructor.
     */
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        if (layoutResId == 0) {
            throw new IllegalStateException(getClass().getName() + " has no item layout for view type " + viewType);
        }
        return createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        autoLoadMore(position);
        switch (holder.getItemViewType()) {
            case HEADER_VIEW:
                if (headerLayout != null && holder.itemView instanceof FrameLayout) {
                    moveInto(headerLayout, (FrameLayout) holder.itemView);
                }
                break;
            case EMPTY_VIEW:
                bindEmptyRow(holder);
                break;
            case LOADING_VIEW:
                if (holder.itemView instanceof LoadMoreRowView) {
                    ((LoadMoreRowView) holder.itemView).show(loadMoreStatus);
                }
                break;
            default:
                bindItemClick(holder);
                convert(holder, getItem(position - getHeaderLayoutCount()));
                break;
        }
    }

    private static boolean isFullRowType(int viewType) {
        return viewType == HEADER_VIEW || viewType == EMPTY_VIEW || viewType == LOADING_VIEW;
    }

    private static boolean isHorizontal(ViewGroup parent) {
        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            if (layoutManager != null) {
                return layoutManager.canScrollHorizontally() && !layoutManager.canScrollVertically();
            }
        }
        return false;
    }

    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Puts a view shared between holders (header block, empty view) into the given row, taking it
     * out of whatever row held it before.
     */
    private static void moveInto(View child, FrameLayout row) {
        if (child.getParent() == row) {
            return;
        }
        ViewParent oldParent = child.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(child);
        }
        row.removeAllViews();
        row.addView(child);
    }

    // ---------------------------------------------------------------- view holder creation

    /**
     * Creates a holder of type K for the given row view. K is read from the generic superclass
     * declarations of this adapter; a BaseViewHolder subclass is built through its (View)
     * constructor (or (outer, View) when it is an inner class of this adapter), anything else
     * gives a plain BaseViewHolder.
     */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        if (!holderTypeResolved) {
            resolveHolderConstructor();
            holderTypeResolved = true;
        }
        if (holderProblem != null) {
            throw new IllegalStateException(holderProblem);
        }
        if (holderConstructor == null) {
            return (K) new BaseViewHolder(view);
        }
        try {
            Object holder = holderNeedsOuterInstance
                    ? holderConstructor.newInstance(this, view)
                    : holderConstructor.newInstance(view);
            return (K) holder;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Cannot create " + holderConstructor.getDeclaringClass().getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderConstructor.getDeclaringClass().getName(), e);
        }
    }

    /**
     * Header, empty and footer rows try K as well; when K cannot be built around such a row (its
     * constructor looks for views the row does not have), a plain BaseViewHolder is used, since
     * these rows are never passed to convert.
     */
    @SuppressWarnings("unchecked")
    private K createSpecialHolder(View view) {
        try {
            return createBaseViewHolder(view);
        } catch (RuntimeException e) {
            return (K) new BaseViewHolder(view);
        }
    }

    private void resolveHolderConstructor() {
        Class<?> holderClass = findHolderClass();
        if (holderClass == null || holderClass == BaseViewHolder.class) {
            return;
        }
        if (Modifier.isAbstract(holderClass.getModifiers())) {
            holderProblem = "View holder type " + holderClass.getName() + " is abstract";
            return;
        }
        try {
            Constructor<?> constructor;
            if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                Class<?> outer = holderClass.getDeclaringClass();
                if (!outer.isInstance(this)) {
                    holderProblem = "View holder type " + holderClass.getName()
                            + " is an inner class; make it static so it can be created with a (View) constructor";
                    return;
                }
                constructor = holderClass.getDeclaredConstructor(outer, View.class);
                holderNeedsOuterInstance = true;
            } else {
                constructor = holderClass.getDeclaredConstructor(View.class);
            }
            constructor.setAccessible(true);
            holderConstructor = constructor;
        } catch (NoSuchMethodException | SecurityException e) {
            holderProblem = "View holder type " + holderClass.getName() + " needs a constructor taking a View";
        }
    }

    private Class<?> findHolderClass() {
        for (Class<?> type = getClass(); type != null && type != BaseQuickAdapter.class; type = type.getSuperclass()) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                    Class<?> holderClass = holderClassOf(argument);
                    if (holderClass != null) {
                        return holderClass;
                    }
                }
            }
        }
        return null;
    }

    private static Class<?> holderClassOf(Type type) {
        Type raw = type;
        if (raw instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) raw).getBounds();
            raw = bounds.length > 0 ? bounds[0] : null;
        }
        if (raw instanceof ParameterizedType) {
            raw = ((ParameterizedType) raw).getRawType();
        }
        if (raw instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) raw)) {
            return (Class<?>) raw;
        }
        return null;
    }

    // ---------------------------------------------------------------- grid spans

    /**
     * In a GridLayoutManager the header, empty and footer rows take the whole span count; data
     * rows keep the spans of the lookup that was installed before.
     */
    private void installFullRowSpans(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        GridLayoutManager.SpanSizeLookup current = gridLayoutManager.getSpanSizeLookup();
        if (current instanceof FullRowSpanLookup) {
            FullRowSpanLookup installed = (FullRowSpanLookup) current;
            if (installed.adapter == this) {
                return;
            }
            current = installed.delegate;
        }
        gridLayoutManager.setSpanSizeLookup(new FullRowSpanLookup(this, gridLayoutManager, current));
    }

    private void removeFullRowSpans(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        GridLayoutManager.SpanSizeLookup current = gridLayoutManager.getSpanSizeLookup();
        if (current instanceof FullRowSpanLookup && ((FullRowSpanLookup) current).adapter == this) {
            gridLayoutManager.setSpanSizeLookup(((FullRowSpanLookup) current).delegate);
        }
    }

    private static final class FullRowSpanLookup extends GridLayoutManager.SpanSizeLookup {
        final BaseQuickAdapter<?, ?> adapter;
        final GridLayoutManager manager;
        final GridLayoutManager.SpanSizeLookup delegate;

        FullRowSpanLookup(BaseQuickAdapter<?, ?> adapter, GridLayoutManager manager, GridLayoutManager.SpanSizeLookup delegate) {
            this.adapter = adapter;
            this.manager = manager;
            this.delegate = delegate;
        }

        @Override
        public int getSpanSize(int position) {
            if (position >= 0 && position < adapter.getItemCount() && isFullRowType(adapter.getItemViewType(position))) {
                return manager.getSpanCount();
            }
            return delegate.getSpanSize(position);
        }
    }

    // ---------------------------------------------------------------- item click

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Makes the whole data row clickable while an item click listener is set. convert runs
     * afterwards, so a click listener it puts on itemView takes precedence.
     */
    private void bindItemClick(final K holder) {
        if (onItemClickListener == null) {
            return;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnItemClickListener listener = onItemClickListener;
                int adapterPosition = holder.getBindingAdapterPosition();
                if (listener == null || adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemClick(BaseQuickAdapter.this, v, adapterPosition - getHeaderLayoutCount());
            }
        });
    }

    // ---------------------------------------------------------------- header

    /**
     * Adds a header view below the ones already added. All header views share the single header
     * row at adapter position 0.
     *
     * @return the index of the view among the header views
     */
    public int addHeaderView(View header) {
        return addHeaderView(header, -1);
    }

    /**
     * Puts the view as the first header view, replacing the current first one (or adding it when
     * there is no header yet).
     *
     * @return the index of the view among the header views (0)
     */
    public int setHeaderView(View header) {
        if (headerLayout == null || headerLayout.getChildCount() == 0) {
            return addHeaderView(header, 0);
        }
        if (headerLayout.getChildAt(0) == header) {
            return 0;
        }
        detach(header);
        if (headerLayout.getChildCount() > 0) {
            headerLayout.removeViewAt(0);
        }
        headerLayout.addView(header, 0);
        return 0;
    }

    /**
     * 1 when at least one header view was added, else 0. Add it to a data position to get the
     * adapter position.
     */
    public int getHeaderLayoutCount() {
        return headerLayout != null && headerLayout.getChildCount() > 0 ? 1 : 0;
    }

    private int addHeaderView(View header, int index) {
        boolean hadHeaderRow = getHeaderLayoutCount() > 0;
        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        detach(header);
        int count = headerLayout.getChildCount();
        if (index < 0 || index > count) {
            index = count;
        }
        headerLayout.addView(header, index);
        if (!hadHeaderRow && !isEmptyViewShown()) {
            notifyItemInserted(0);
        }
        return index;
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private FrameLayout createHeaderRow(ViewGroup parent) {
        FrameLayout row = new FrameLayout(parent.getContext());
        if (isHorizontal(parent)) {
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    // ---------------------------------------------------------------- empty view

    /**
     * Sets the view shown instead of all rows while the data list is empty.
     */
    public void setEmptyView(View emptyView) {
        if (this.emptyView != null && this.emptyView != emptyView) {
            detach(this.emptyView);
        }
        this.emptyView = emptyView;
        this.emptyLayoutResId = 0;
        if (mData.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates the layout (with the bound RecyclerView as parent) and uses it as the empty view.
     * Before any RecyclerView is known, the layout is inflated when the empty row is first created.
     */
    public void setEmptyView(@LayoutRes int layoutResId) {
        if (recyclerView != null) {
            setEmptyView(LayoutInflater.from(recyclerView.getContext()).inflate(layoutResId, recyclerView, false));
            return;
        }
        if (emptyView != null) {
            detach(emptyView);
            emptyView = null;
        }
        emptyLayoutResId = layoutResId;
        if (mData.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    private boolean isEmptyViewShown() {
        return mData.isEmpty() && (emptyView != null || emptyLayoutResId != 0);
    }

    private FrameLayout createEmptyRow(ViewGroup parent) {
        if (emptyView == null && emptyLayoutResId != 0) {
            emptyView = LayoutInflater.from(parent.getContext()).inflate(emptyLayoutResId, parent, false);
            emptyLayoutResId = 0;
        }
        FrameLayout row = new FrameLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return row;
    }

    /**
     * The empty row takes the empty view's own width and height when it has layout params
     * (e.g. inflated with a parent), else it fills the RecyclerView.
     */
    private void bindEmptyRow(K holder) {
        if (emptyView == null || !(holder.itemView instanceof FrameLayout)) {
            return;
        }
        FrameLayout row = (FrameLayout) holder.itemView;
        ViewGroup.LayoutParams own = emptyView.getLayoutParams();
        int width = own != null ? own.width : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = own != null ? own.height : ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        if (rowParams == null) {
            row.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        } else {
            rowParams.width = width;
            rowParams.height = height;
        }
        moveInto(emptyView, row);
    }

    // ---------------------------------------------------------------- load more

    /**
     * Turns load-more on with the given listener. The footer row is shown after the data rows;
     * when it is bound (the list reached its end), the listener is called once, posted to the
     * RecyclerView, until loadMoreComplete, loadMoreEnd or loadMoreFail is called. The
     * RecyclerView is remembered if none is known yet; it is not given this adapter.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
        int before = loadMoreRows();
        this.loadMoreListener = requestLoadMoreListener;
        this.loadMoreEnable = true;
        this.nextLoadEnable = true;
        this.loadEndGone = false;
        this.loading = false;
        this.loadMoreStatus = STATUS_DEFAULT;
        if (this.recyclerView == null && recyclerView != null) {
            this.recyclerView = recyclerView;
            this.mContext = recyclerView.getContext();
        }
        notifyLoadMoreRow(before, loadMoreRows(), false);
    }

    /**
     * Shows or hides the load-more footer (only has an effect once a load-more listener is set).
     */
    public void setEnableLoadMore(boolean enable) {
        int before = loadMoreRows();
        loadMoreEnable = enable;
        int after = loadMoreRows();
        if (before == 0 && after == 1) {
            loadMoreStatus = STATUS_DEFAULT;
        }
        notifyLoadMoreRow(before, after, false);
    }

    /**
     * Lets a tap on the "no more data" footer request the next page again.
     */
    public void enableLoadMoreEndClick(boolean enable) {
        this.loadMoreEndClick = enable;
    }

    /**
     * The current page has arrived: the footer goes back to its idle state and the next page is
     * requested once the footer is bound again. Does nothing after loadMoreEnd(true) until new
     * data or a new listener is set.
     */
    public void loadMoreComplete() {
        loading = false;
        if (!nextLoadEnable && loadEndGone) {
            return;
        }
        int before = loadMoreRows();
        nextLoadEnable = true;
        loadMoreStatus = STATUS_DEFAULT;
        notifyLoadMoreRow(before, loadMoreRows(), true);
    }

    /**
     * There are no more pages: with gone the footer row is removed, otherwise it shows the end
     * text (tappable when enableLoadMoreEndClick(true) was called).
     */
    public void loadMoreEnd(boolean gone) {
        loading = false;
        int before = loadMoreRows();
        nextLoadEnable = false;
        loadEndGone = gone;
        loadMoreStatus = STATUS_END;
        notifyLoadMoreRow(before, loadMoreRows(), true);
    }

    /**
     * Loading the page failed: the footer shows a retry text; tapping it requests the page again.
     */
    public void loadMoreFail() {
        loading = false;
        int before = loadMoreRows();
        loadMoreStatus = STATUS_FAIL;
        notifyLoadMoreRow(before, loadMoreRows(), true);
    }

    private int loadMoreRows() {
        if (loadMoreListener == null || !loadMoreEnable) {
            return 0;
        }
        if (!nextLoadEnable && loadEndGone) {
            return 0;
        }
        if (mData.isEmpty()) {
            return 0;
        }
        return 1;
    }

    private void notifyLoadMoreRow(int before, int after, boolean changed) {
        int position = getHeaderLayoutCount() + mData.size();
        if (before == 1 && after == 0) {
            notifyItemRemoved(position);
        } else if (before == 0 && after == 1) {
            notifyItemInserted(position);
        } else if (before == 1 && changed) {
            notifyItemChanged(position);
        }
    }

    /**
     * Called for every bound row; binding the last row while the footer is idle starts a load.
     */
    private void autoLoadMore(int position) {
        if (loadMoreRows() == 0 || position < getItemCount() - 1) {
            return;
        }
        if (loadMoreStatus != STATUS_DEFAULT) {
            return;
        }
        loadMoreStatus = STATUS_LOADING;
        if (loading) {
            return;
        }
        loading = true;
        Runnable request = new Runnable() {
            @Override
            public void run() {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMoreRequested();
                }
            }
        };
        if (recyclerView != null) {
            recyclerView.post(request);
        } else {
            request.run();
        }
    }

    private void onLoadMoreRowClicked() {
        if (loadMoreStatus == STATUS_FAIL || (loadMoreStatus == STATUS_END && loadMoreEndClick)) {
            int before = loadMoreRows();
            nextLoadEnable = true;
            loadMoreStatus = STATUS_DEFAULT;
            // Rebinding the idle footer requests the page again.
            notifyLoadMoreRow(before, loadMoreRows(), true);
        }
    }

    /**
     * The footer row: a small spinner and a message, built in code.
     */
    private static final class LoadMoreRowView extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView messageView;

        LoadMoreRowView(Context context, boolean horizontalList, final BaseQuickAdapter<?, ?> adapter) {
            super(context);
            int padding = dp(context, 8);
            setGravity(Gravity.CENTER);
            setPadding(padding, padding, padding, padding);
            setMinimumHeight(dp(context, 40));
            setMinimumWidth(dp(context, 40));
            if (horizontalList) {
                setOrientation(VERTICAL);
                setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                setOrientation(HORIZONTAL);
                setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            int progressSize = dp(context, 20);
            addView(progressBar, new LinearLayout.LayoutParams(progressSize, progressSize));

            messageView = new TextView(context);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            messageView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (horizontalList) {
                messageParams.topMargin = padding;
            } else {
                messageParams.leftMargin = padding;
            }
            addView(messageView, messageParams);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onLoadMoreRowClicked();
                }
            });
        }

        void show(int status) {
            switch (status) {
                case STATUS_LOADING:
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("正在加载...");
                    break;
                case STATUS_FAIL:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("加载失败，点击重试");
                    break;
                case STATUS_END:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("没有更多数据了");
                    break;
                default:
                    progressBar.setVisibility(View.INVISIBLE);
                    messageView.setVisibility(View.INVISIBLE);
                    messageView.setText("");
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- listeners

    public interface OnItemClickListener {
        /**
         * @param adapter  the adapter of the clicked row
         * @param view     the clicked row view
         * @param position the data position of the row (the header row is not counted)
         */
        @SuppressWarnings("rawtypes")
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
