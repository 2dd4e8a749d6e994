/*
 * Shows two single-choice tag grids, category and language, each led by a "全部" entry, and keeps a
 * pending pick apart from a committed one. A tap in a grid changes only the pending value. OK
 * copies pending to committed and reports it through IGameListOrderByMenuLayout. Cancel resets
 * both to "全部". resetStatus drops uncommitted taps by putting the committed values back into the
 * grids.
 */
package com.galdanix.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameListOrderByMenuLayout extends FrameLayout {
    private TagAdapter mCategoryAdapter;
    private TagAdapter mLanguageAdapter;
    private List<String> categoryArray;
    private List<String> languageArray;

    /**
     * Pending picks; each tap in a grid updates these.
     */
    public String currentSelectedLanguage = "全部";
    public String currentSelectedCategory = "全部";

    /**
     * The last values passed to onCommit, or "全部" after a cancel; resetStatus restores the grids
     * to these.
     */
    public String commitSelectedLanguage = "全部";
    public String commitSelectedCategory = "全部";

    private IGameListOrderByMenuLayout mIGameListOrderByMenuLayout;

    public void setIGameListOrderByMenuLayout(IGameListOrderByMenuLayout mIGameListOrderByMenuLayout) {
        this.mIGameListOrderByMenuLayout = mIGameListOrderByMenuLayout;
    }

    public interface IGameListOrderByMenuLayout {
        void onCommit(String category, String language);
    }

    public GameListOrderByMenuLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public GameListOrderByMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameListOrderByMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, so add(0, …)
        // would throw on it. Inserting at index 0 puts "全部" in the first cell.
        categoryArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.game_category_filter)));
        categoryArray.add(0, "全部");

        languageArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.game_language_filter)));
        languageArray.add(0, "全部");

        LayoutInflater.from(getContext()).inflate(R.layout.view_game_list_order_by_menu, this, true);
        RecyclerView mCategoryRecyclerView = findViewById(R.id.mRecyclerViewCategory);
        // Both grids use three columns.
        mCategoryRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mCategoryAdapter = new TagAdapter(categoryArray, currentSelectedCategory) {

            @Override
            public void onKeySelected(String key) {
                currentSelectedCategory = key;
            }
        };
        mCategoryAdapter.bindToRecyclerView(mCategoryRecyclerView);

        RecyclerView mLanguageRecyclerView = findViewById(R.id.mRecyclerViewLanguage);
        mLanguageRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mLanguageAdapter = new TagAdapter(languageArray, currentSelectedLanguage) {
            @Override
            public void onKeySelected(String key) {
                currentSelectedLanguage = key;
            }
        };
        mLanguageAdapter.bindToRecyclerView(mLanguageRecyclerView);
        // Clears pending and committed picks and marks "全部" in both grids, without calling
        // onCommit. It acts only once a listener has been set.
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            if (null != mIGameListOrderByMenuLayout) {
                currentSelectedLanguage = "全部";
                currentSelectedCategory = "全部";

                commitSelectedLanguage = "全部";
                commitSelectedCategory = "全部";

                mLanguageAdapter.setSelectedKey("全部");
                mCategoryAdapter.setSelectedKey(currentSelectedCategory);
            }
        });
        // Commits and reports the pending picks even when they equal the previous commit.
        findViewById(R.id.btnOk).setOnClickListener(v -> {
            if (null != mIGameListOrderByMenuLayout) {
                commitSelectedCategory = currentSelectedCategory;
                commitSelectedLanguage = currentSelectedLanguage;
                mIGameListOrderByMenuLayout.onCommit(commitSelectedCategory, commitSelectedLanguage);
            }
        });
    }

    /**
     * Discards pending taps by copying the committed values back and re-marking them in both
     * grids. Example: with "全部" committed and a different language tapped, the language grid marks
     * "全部" again afterwards.
     */
    public void resetStatus() {
        if (!commitSelectedLanguage.equals(currentSelectedLanguage)) {
            currentSelectedLanguage = commitSelectedLanguage;
        }
        if (!commitSelectedCategory.equals(currentSelectedCategory)) {
            currentSelectedCategory = commitSelectedCategory;
        }
        if (mLanguageAdapter != null) {
            mLanguageAdapter.setSelectedKey(currentSelectedLanguage);
        }
        if (mCategoryAdapter != null) {
            mCategoryAdapter.setSelectedKey(currentSelectedCategory);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Single-choice tag grid. The cell whose text equals selectedKey is drawn selected. A tap
     * makes that text the key, reports it through onKeySelected, and redraws every cell so the old
     * pick is cleared. Matching is by string equality, so identical labels would show as selected
     * together.
     */
    public abstract static class TagAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private String selectedKey;

        public TagAdapter(List<String> data, String selectedKey) {
            super(R.layout.item_game_filter_type, data);
            this.selectedKey = selectedKey;
        }

        public void setSelectedKey(String selectedKey) {
            this.selectedKey = selectedKey;
            notifyDataSetChanged();
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(item);
            tvName.setSelected(item.equals(selectedKey));
            tvName.setOnClickListener(v -> {
                selectedKey = item;
                onKeySelected(item);
                notifyDataSetChanged();
            });
        }

        public abstract void onKeySelected(String key);
    }
}
