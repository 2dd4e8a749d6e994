/*
 * Builds a sectioned game list in which each row holds its own nested RecyclerView. View type 1
 * shows a five-column grid of emulator types, types 3 to 5 show horizontal game strips, and type 6
 * shows a vertical game list. convert dispatches on the holder's view type to one init method.
 * That method sets the section title, wires a "more" button that opens GameRecommendListActivity
 * with a name and a numeric string, and builds a fresh child adapter. Each child adapter is stored
 * in mChildAdapter under the row's item type, so callers can reach it through getAdapterByType.
 */
package com.galdanix.main.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.entitys.EmuTypes;
import com.galdanix.main.entitys.GameAllListItem;
import com.galdanix.main.fragments.GameRecommendListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameAllListAdapter extends BaseMultiItemQuickAdapter<GameAllListItem, BaseViewHolder> {

    private Context mContext;
    /**
     * Keyed by item type, so at most one child adapter per section is kept and the latest bind
     * replaces the earlier one. An entry exists only after its row has been bound; before that
     * getAdapterByType returns null.
     */
    private Map<Integer, BaseQuickAdapter> mChildAdapter = new HashMap<>();

    public GameAllListAdapter(Context context) {
        super(null);
        mContext = context;

        // No layout is registered for type 2. Types 3 to 6 share one section layout and differ
        // only in how convert fills it.
        addItemType(1, R.layout.item_all_game_type_emu);
        addItemType(3, R.layout.item_all_game_type);
        addItemType(4, R.layout.item_all_game_type);
        addItemType(5, R.layout.item_all_game_type);
        addItemType(6, R.layout.item_all_game_type);
    }

    public BaseQuickAdapter getAdapterByType(int type) {
        return mChildAdapter.get(type);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, GameAllListItem gameListItem) {
        // The view type comes from each item's type through the multi-item base adapter. An
        // unregistered type matches no case, and the row is left unbound.
        int viewType = baseViewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                initEmuTypeAll(baseViewHolder, gameListItem);
                break;
            case 3:
                initNewsGame(baseViewHolder, gameListItem);
                break;
            case 4:
                initHotsGame(baseViewHolder, gameListItem);
                break;
            case 5:
                initWordGame(baseViewHolder, gameListItem);
                break;
            case 6:
                initGuessGame(baseViewHolder, gameListItem);
                break;
        }
    }


    private void initEmuTypeAll(BaseViewHolder helper, GameAllListItem item) {
        // Takes the first nine display types and appends a "more" entry, so the five-column grid
        // shows ten cells in two rows. loadDisplayList must return at least nine entries, or
        // subList throws.
        List<EmuTypes> emuTypesList = EmuTypes.loadDisplayList().subList(0, 9);
        emuTypesList.add(new EmuTypes("更多", null, "icon_start_type_more"));
        RecyclerView mRecyclerViewType = helper.getView(R.id.mRecyclerView);
        // Nested scrolling is turned off so the inner list moves with the outer list instead of
        // scrolling by itself.
        mRecyclerViewType.setNestedScrollingEnabled(false);
        mRecyclerViewType.setLayoutManager(new GridLayoutManager(mContext, 5));
        EmuTypeAdapter emuTypeAdapter = new EmuTypeAdapter(emuTypesList);
        emuTypeAdapter.bindToRecyclerView(mRecyclerViewType);
        mChildAdapter.put(item.getItemType(), emuTypeAdapter);
    }

    private void initNewsGame(BaseViewHolder helper, GameAllListItem item) {
        // The first argument is used twice: as the "more" request code (here "0") and as the child
        // adapter's key prefix (here "game_type_0").
        initCommonGridGame(0, "最新上传", helper, item);
    }

    private void initHotsGame(BaseViewHolder helper, GameAllListItem item) {
        initCommonGridGame(1, "热门游戏", helper, item);
    }

    private void initWordGame(BaseViewHolder helper, GameAllListItem item) {
        initCommonGridGame(2, "下载最多", helper, item);
    }

    private void initGuessGame(BaseViewHolder helper, GameAllListItem item) {
        helper.getView(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This section sends code "3", after the 0 to 2 used by the three grid sections.
                GameRecommendListActivity.start("精选游戏", "3");
            }
        });
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText("精选游戏");
        RecyclerView mRecyclerView = helper.getView(R.id.mRecyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        GameListAdapter gameListAdapter = new GameListAdapter<>("guess_like");
        // Copies the item's data into a new list, so this child adapter does not hold the row
        // item's own list; the grid sections pass item.getData() directly.
        gameListAdapter.setNewData(new ArrayList<>(item.getData()));
        mRecyclerView.setAdapter(gameListAdapter);
        mChildAdapter.put(item.getItemType(), gameListAdapter);
    }

    /**
     * Shared by the three horizontal sections. type becomes the string code sent by the "more"
     * button and also the download-key prefix of the child adapter.
     */
    private void initCommonGridGame(int type, String name, BaseViewHolder helper, GameAllListItem item) {
        TextView tvName = helper.getView(R.id.tvName);
        tvName.setText(name);
        RecyclerView mRecyclerView = helper.getView(R.id.mRecyclerView);

        helper.getView(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // name and type are captured from this call, so each row's button opens its own
                // section; for example, type 1 sends "1".
                GameRecommendListActivity.start(name, String.valueOf(type));
            }
        });

        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        // GameGridAdapter builds its keys as this prefix plus "_" plus the game id, for example
        // game_type_2_<gameid>.
        GameGridAdapter emuGridAdapter = new GameGridAdapter("game_type_" + type);
        emuGridAdapter.setNewData(item.getData());
        mRecyclerView.setAdapter(emuGridAdapter);
        mChildAdapter.put(item.getItemType(), emuGridAdapter);
    }
}
