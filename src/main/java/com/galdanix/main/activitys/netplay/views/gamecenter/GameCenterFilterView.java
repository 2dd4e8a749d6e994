/*
 * Builds a filter panel with a grid of emulator-system tags and, when a game-type listener is
 * supplied, a second grid whose tags are loaded from the server as either game types or
 * categories. The constructor arguments seed the current selection. A tag tap or a finished load
 * updates the shared emuType, gameType and gameCategory fields and reports them through the
 * matching listener. A popup menu on the group label switches between types and categories and
 * triggers a reload. TagAdapter is the single-selection grid adapter behind both lists.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter;

import static com.galdanix.runtime.netplay.gamecenter.GameCenterHandler.ViewType.TYPE_CATEGORY;
import static com.galdanix.runtime.netplay.gamecenter.GameCenterHandler.ViewType.TYPE_GAME;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.GameCategory;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler.ViewType;
import com.galdanix.runtime.utils.EmuSystemManager;

import de.dlyt.yanndroid.oneui.dialog.MenuItem;
import de.dlyt.yanndroid.oneui.dialog.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameCenterFilterView extends FrameLayout {

    /**
     * Receives the emulator filter as an index: 0 for all systems, otherwise the EmuSystemId
     * ordinal plus one.
     */
    public interface OnEmuTypeFilterChangedListener {
        void onEmuTypeFilterChanged(int emuType);
    }

    /**
     * Receives both game filters together; after a load, the one that is not in the active group
     * has been reset to 0.
     */
    public interface OnGameTypeFilterChangedListener {
        void onGameTypeFilterChanged(int gameType, int gameCategory);
    }

    @Nullable
    private final OnGameTypeFilterChangedListener
            mOnGameTypeFilterChangedListener;
    @Nullable
    private final OnEmuTypeFilterChangedListener mOnEmuTypeFilterChangedListener;
    /**
     * Created only by initGameTypeFilterView, so it stays null when no game-type listener was
     * given; the load callbacks use it without a check.
     */
    private TagAdapter<GameCategory> gameTypeFilterAdapter;
    /**
     * Decides whether a tag tap writes gameType or gameCategory, and which list loadTypeData
     * requests.
     */
    private GameCenterHandler.ViewType currentGroupType = TYPE_GAME;
    /**
     * 0 means all systems; a value n selects EmuSystemId.values()[n - 1].
     */
    private int emuType = 0;
    private int gameType = 0;
    private int gameCategory = 0;

    /**
     * Inflates the layout before onInit runs, because both init methods look up child views by id.
     */
    public GameCenterFilterView(
            @NonNull Context context,
            int emuFilterType, int gameTypeFilter, int gameCategoryFilter,
            @Nullable OnGameTypeFilterChangedListener onGameTypeFilterChangedListener,
            @Nullable OnEmuTypeFilterChangedListener onEmuTypeFilterChangedListener
    ) {
        super(context);
        LayoutInflater.from(context)
                .inflate(R.layout.view_gamecenter_filter, this);
        emuType = emuFilterType;
        gameType = gameTypeFilter;
        gameCategory = gameCategoryFilter;
        mOnGameTypeFilterChangedListener =
                onGameTypeFilterChangedListener;
        mOnEmuTypeFilterChangedListener =
                onEmuTypeFilterChangedListener;
        onInit();
    }

    private void onInit() {
        if (mOnGameTypeFilterChangedListener != null) {
            // A stored type of 0 opens the category group; any other value opens the type group so
            // that type can be reselected after loading.
            currentGroupType = gameType == 0 ? TYPE_CATEGORY : TYPE_GAME;
            initGameTypeFilterView();
        }
        // The emulator grid is built whether or not any listener is set.
        initEmuTypeFilterView();
    }

    private void onGameTypeFilterChanged(
            int gameType, int gameCategory
    ) {
        if (mOnGameTypeFilterChangedListener != null) {
            mOnGameTypeFilterChangedListener.onGameTypeFilterChanged(
                    gameType,
                    gameCategory
            );
        }
    }

    private void onEmuTypeFilterChanged(int emuType) {
        if (mOnEmuTypeFilterChangedListener != null) {
            mOnEmuTypeFilterChangedListener.onEmuTypeFilterChanged(emuType);
        }
    }

    /**
     * Position 0 holds null, the entry for all systems, followed by each netplay-capable system in
     * enum order. The reported index comes from the ordinal, not from this list position, so
     * skipped systems don't shift it.
     */
    @NonNull
    public static List<EmuSystemId> obtainEmuTypeFilterArray() {
        List<EmuSystemId> centers = new ArrayList<>();
        centers.add(0, null);
        for (EmuSystemId type : EmuSystemId.values()) {
            if (EmuSystemManager.getInstance()
                    .isSystemSupportNetPlay(type.name())
            ) {
                centers.add(type);
            }
        }
        return centers;
    }

    private void initEmuTypeFilterView() {
        RecyclerView recyclerView = findViewById(R.id.rv_emu_filter);
        // Three tags per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        new TagAdapter<EmuSystemId>(
                obtainEmuTypeFilterArray(),
                emuType == 0 ? null : EmuSystemId.values()[emuType - 1]
        ) {
            @Override
            public void onKeySelected(@Nullable EmuSystemId type) {
                // Inverse of the mapping above: a system with ordinal 2 is reported as 3, and the
                // null entry as 0.
                int typeIndex = type == null ? 0 : type.ordinal() + 1;
                onEmuTypeFilterChanged(typeIndex);
            }

            @Override
            public String getName(@Nullable EmuSystemId value) {
                return value == null ? "全部" : value.getCustomName();
            }

            @Override
            public boolean equals(EmuSystemId key, EmuSystemId item) {
                // Identity comparison is enough for enum constants, and it lets null match only
                // the null entry.
                return key == item;
            }
        }.bindToRecyclerView(recyclerView);
    }

    private void loadGameType() {
        API.getInstance().loadGameCenterType(2, new ResponseCallback<List<GameCategory>>() {
            @Override
            public void onSuccess(@NonNull List<GameCategory> data) {
                // Type and category are exclusive: loading types clears the category, so the
                // report carries only gameType.
                gameCategory = 0;
                Collections.sort(data, Comparator.comparingInt(GameCategory::getSort));
                onLoadedData(data);
                // With no preset type, the first entry after sorting becomes the selection.
                if (gameType == 0) {
                    gameType = data.get(0).getCode();
                }
                // Highlights the entry whose code matches; if none matches, the adapter keeps its
                // previous selection key.
                for (GameCategory t : data) {
                    if (t.getCode() == gameType) {
                        gameTypeFilterAdapter.setSelectedKey(t);
                        break;
                    }
                }
                // Reports once after every successful load, even when the selection did not
                // change.
                onGameTypeFilterChanged(gameType, gameCategory);
            }

            @Override
            public void onError(@NonNull String message) {
                // On failure only a toast is shown; the grid keeps its old data and no filter
                // change is reported.
                ToastUtils.showShortToast(getContext(), message);
            }
        });
    }

    private void loadGameCategory() {
        API.getInstance().loadGameCenterCategory(2, new ResponseCallback<List<GameCategory>>() {
            @Override
            public void onSuccess(@NonNull List<GameCategory> data) {
                // Mirror of loadGameType: the type is cleared so that only the category is
                // reported.
                gameType = 0;
                Collections.sort(data, Comparator.comparingInt(GameCategory::getSort));
                // The first entry after sorting is dropped, so the grid starts from the
                // second-lowest sort value.
                data.remove(0);
                onLoadedData(data);
                if (gameCategory == 0) {
                    gameCategory = data.get(0).getCode();
                }
                for (GameCategory t : data) {
                    if (t.getCode() == gameCategory) {
                        gameTypeFilterAdapter.setSelectedKey(t);
                        break;
                    }
                }
                onGameTypeFilterChanged(gameType, gameCategory);
            }

            @Override
            public void onError(@NonNull String message) {
                ToastUtils.showShortToast(getContext(), message);
            }
        });
    }

    private void onLoadedData(List<GameCategory> data) {
        // Replaces the grid contents; the load callbacks set the selection key separately right
        // after.
        gameTypeFilterAdapter.setNewData(data);
    }

    private void initGameTypeFilterView() {
        View typeFilterLayout = findViewById(R.id.ly_filter_group);
        // The game-type section becomes visible only through this path, that is, when a game-type
        // listener exists.
        typeFilterLayout.setVisibility(VISIBLE);

        TextView tvGroupName = findViewById(R.id.tvGroupName);
        tvGroupName.setOnClickListener(anchor -> {
            PopupMenu mPopupMenu = new PopupMenu(
                    getContext(),
                    false
            );
            mPopupMenu.setGroupDividerEnabled(true);
            mPopupMenu.inflate(R.menu.game_center_type);
            mPopupMenu.setAnimationStyle(R.style.BottomMenuPopupAnimStyle);
            mPopupMenu.setPopupMenuListener(
                    new PopupMenu.PopupMenuListener() {
                        @Override
                        public boolean onMenuItemClick(
                                MenuItem item
                        ) {
                            // The filter_type item selects TYPE_GAME; any other item selects
                            // TYPE_CATEGORY.
                            ViewType type =
                                    item.getItemId() == R.id.filter_type ?
                                            TYPE_GAME : TYPE_CATEGORY;
                            // Reloads only on a real switch, so picking the current group again
                            // does nothing.
                            if (currentGroupType != type) {
                                currentGroupType = type;
                                loadTypeData();
                            }
                            return true;
                        }

                        @Override
                        public void onMenuItemUpdate(MenuItem menuItem) {
                        }
                    });
            mPopupMenu.setAnchor(anchor);
            mPopupMenu.show();
        });

        RecyclerView recyclerView = findViewById(R.id.rv_game_type_filter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Starts with no data and no selection; loadTypeData fills it asynchronously.
        gameTypeFilterAdapter =
                new TagAdapter<GameCategory>(
                        null,
                        null
                ) {
                    @Override
                    public void onKeySelected(GameCategory key) {
                        // Only the field for the active group changes; the other keeps its value
                        // until the next load resets it.
                        if (currentGroupType == TYPE_CATEGORY) {
                            gameCategory = key.getCode();
                        } else {
                            gameType = key.getCode();
                        }
                        onGameTypeFilterChanged(gameType, gameCategory);
                    }

                    @Override
                    public String getName(
                            GameCategory value
                    ) {
                        return value.getTitle();
                    }

                    @Override
                    public boolean equals(
                            GameCategory key,
                            GameCategory item
                    ) {
                        // Matches by code rather than by identity, because each load creates new
                        // GameCategory objects; a null key matches nothing.
                        return key == null ?
                                false : key.getCode() == item.getCode();
                    }
                };
        gameTypeFilterAdapter.bindToRecyclerView(recyclerView);

        // Initial load for the group chosen in onInit.
        loadTypeData();
    }

    /**
     * Sets the group label and requests the list for currentGroupType; each group has its own
     * fixed label text.
     */
    private void loadTypeData() {
        TextView tvGroupName = findViewById(R.id.tvGroupName);
        if (currentGroupType == TYPE_GAME) {
            loadGameType();
            tvGroupName.setText("全部分类");
        } else {
            tvGroupName.setText("热门系列");
            loadGameCategory();
        }
    }

    /**
     * Single-selection grid adapter: subclasses supply labels, equality and the reaction to a tap,
     * and convert marks a row selected when equals(selectedKey, item) holds.
     */
    public static abstract class TagAdapter<T>
            extends BaseQuickAdapter<T, BaseViewHolder> {
        /**
         * May be null, meaning either no item or the null item is selected, depending on the
         * subclass's equals.
         */
        private T selectedKey;

        public TagAdapter(List<T> data, T defaultKey) {
            super(R.layout.item_game_filter_type, data);
            selectedKey = defaultKey;
        }

        /**
         * Used for selections made in code; unlike a tap, it does not call onKeySelected.
         */
        public void setSelectedKey(T key) {
            selectedKey = key;
            notifyDataSetChanged();
        }

        public abstract void onKeySelected(T key);

        public abstract String getName(T value);

        /**
         * Two-argument overload, separate from Object.equals; key is the current selection and may
         * be null.
         */
        public abstract boolean equals(T key, T item);

        @Override
        protected void convert(
                @NonNull BaseViewHolder helper,
                T item
        ) {
            TextView tvName = helper.getView(R.id.tvName);
            tvName.setText(getName(item));
            // Row views are reused, so the selected state is set again on every bind.
            tvName.setSelected(equals(selectedKey, item));
            // A tap records the item, notifies the subclass, then rebinds every row so the
            // previous highlight clears.
            tvName.setOnClickListener(view -> {
                selectedKey = item;
                onKeySelected(item);
                notifyDataSetChanged();
            });
        }
    }
}
