/*
 * Shows the search landing screen: search history stored in the GameInfoDatabase DAO, and hot
 * search words fetched from the API. Clicking either kind of item passes the word through doSearch
 * to the ISearchListener set by the host. onHistoryKeyUpdate stores a new key and reloads the
 * history section, whose container is hidden when no keys exist. onInitListener and the hot-word
 * callback use the adapters created in onInitView.
 */
package com.galdanix.main.fragments;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.galdanix.main.R;
import com.galdanix.main.adapters.GameSearchHistoryItemAdapter;
import com.galdanix.main.adapters.GameSearchHotAdapter;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.IBaseViewHolder;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameSearchHistoryKey;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;

import java.util.List;

/**
 * 游戏搜索页：搜索历史与热搜词
 */
public class GameSearchView extends IBaseViewHolder {

    private View lySearchHistory ;
    private RecyclerView mHistoryRecyclerView;
    private GameSearchHistoryItemAdapter mGameSearchHistoryItemAdapter;


    private RecyclerView mHotRecyclerView;
    private GameSearchHotAdapter mGameSearchHotAdapter;

    /**
     * May stay unset, and doSearch then does nothing.
     */
    private ISearchListener mISearchListener ;

    public GameSearchView(BaseActivity context) {
        super(context);
    }

    public void setISearchListener(ISearchListener listener) {
        this.mISearchListener = listener ;
    }

    @Override
    public void onInitData() {

        //更新搜索历史
        updateHistoryKey();
        requestData();
    }

    // 读取搜索历史词数据库
    private void updateHistoryKey() {

        // Reads every stored key directly on the calling thread.
        List<GameSearchHistoryKey> keys = GameInfoDatabase.getInstance(getContext()).getGameSearchHistoryDao().getAll() ;
        // The history container is shown only when at least one key exists. With no keys it is
        // hidden, and the adapter's data is left as it was.
        if(keys != null && !keys.isEmpty()){
            if(lySearchHistory != null) lySearchHistory.setVisibility(View.VISIBLE);

            if(mGameSearchHistoryItemAdapter != null) mGameSearchHistoryItemAdapter.setNewData(keys);
        }else{
            if(lySearchHistory != null) lySearchHistory.setVisibility(View.GONE);
        }
    }

    /**
     * Stores key as a new history entry unless the adapter already lists the same text; for
     * example, searching "mario" twice writes it once. The duplicate check uses the displayed
     * list, not the database.
     */
    public void onHistoryKeyUpdate(String key){

        if(mGameSearchHistoryItemAdapter != null) {
            for (GameSearchHistoryKey historyKey :  mGameSearchHistoryItemAdapter.getData()) {
                if(historyKey.getData().equals(key)) return;
            }
        }

        // Null or empty keys are never stored.
        if (!TextUtils.isEmpty(key)) {
            GameSearchHistoryKey k = new GameSearchHistoryKey();
            k.setData(key);
            GameInfoDatabase.getInstance(getContext()).getGameSearchHistoryDao().addGameSearchHistoryKey(k);
            // Reloads from the database so the shown list includes the entry just added.
            updateHistoryKey();
        }
    }

    @Override
    public void onInitView(View root) {


        lySearchHistory = findViewById(R.id.lySearchHistory) ;
        mHistoryRecyclerView = root.findViewById(R.id.mHistoryRecyclerView);
        // Lays history keys out as wrapping rows of chips that start at the left edge.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getContext());
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setFlexDirection(FlexDirection.ROW);
        manager.setAlignItems(AlignItems.STRETCH);
        manager.setJustifyContent(JustifyContent.FLEX_START);
        mHistoryRecyclerView.setLayoutManager(manager);
        mGameSearchHistoryItemAdapter = new GameSearchHistoryItemAdapter() ;
        mGameSearchHistoryItemAdapter.bindToRecyclerView(mHistoryRecyclerView);


        mHotRecyclerView = findViewById(R.id.mHotRecyclerView) ;
        // Manager
        mHotRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Adapter
        mGameSearchHotAdapter = new GameSearchHotAdapter();
        mGameSearchHotAdapter.bindToRecyclerView(mHotRecyclerView);


    }

    /**
     * On error nothing is shown, so the hot list keeps whatever it held before.
     */
    private void requestData() {
        // 热搜词汇
        API.getInstance().loadHotSearchWordList(new ResponseCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> response) {
                mGameSearchHotAdapter.setNewData(response);
            }

            @Override
            public void onError(String message) {
            }
        });



    }

    @Override
    public void onInitListener() {
        // 点击搜索
        mGameSearchHotAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The clicked word is taken from the adapter's data at the clicked position.
                String key = mGameSearchHotAdapter.getData().get(position);
                doSearch(key);
            }
        });
        mGameSearchHistoryItemAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String key = mGameSearchHistoryItemAdapter.getData().get(position).getData();
                doSearch(key);
            }
        });
        // Deletes all history, then reads it back. If the read is empty, the container is hidden
        // and the adapter is cleared; otherwise the remaining keys are shown.
        findViewById(R.id.btnDelete).setOnClickListener(view ->{
            GameInfoDatabase.getInstance(getContext()).getGameSearchHistoryDao().deleteAll();
            List<GameSearchHistoryKey> keys = GameInfoDatabase.getInstance(getContext()).getGameSearchHistoryDao().getAll() ;
            if(keys != null && !keys.isEmpty()){
                lySearchHistory.setVisibility(View.VISIBLE);
                mGameSearchHistoryItemAdapter.setNewData(keys);
            }else{
                lySearchHistory.setVisibility(View.GONE);
                mGameSearchHistoryItemAdapter.setNewData(null);
            }
        });
    }
    /**
     * Forwards the key to the host listener. Storing the key in history is left to
     * onHistoryKeyUpdate.
     */
    public void doSearch(String key) {
        if(mISearchListener != null) mISearchListener.doSearch(key);
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_search;
    }
}
