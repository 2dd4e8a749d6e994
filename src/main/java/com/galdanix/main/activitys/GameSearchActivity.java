/*
 * A search screen that swaps two views inside mContentView: GameSearchView while the box is empty,
 * and GameSearchResultView once a search runs. A search starts from the keyboard's search action
 * or from a key picked in GameSearchView, which calls back through ISearchListener. Both paths end
 * in doSearch. Emptying the box, by typing, Back or Cancel, brings GameSearchView back through the
 * text watcher.
 */
package com.galdanix.main.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.fragments.GameSearchResultView;
import com.galdanix.main.fragments.GameSearchView;
import com.galdanix.main.fragments.ISearchListener;

public class GameSearchActivity extends BaseActivity implements TextView.OnEditorActionListener,
        ISearchListener {

    private EditText edSearch;

    FrameLayout mContentView;

    GameSearchView mGameSearchView;
    GameSearchResultView mGameSearchResultView;

    public static void start(Context context) {
        Intent intent = new Intent(context, GameSearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * With text in the box, Back clears the results and the text instead of leaving, and the text
     * watcher then restores the search view. Only an empty box closes the screen. btnCancel
     * behaves the same way.
     */
    @Override
    public void onBackPressed() {
        if (TextUtils.isEmpty(edSearch.getText().toString())) {
            finish();
        } else {
            mGameSearchResultView.clearSearchResult();
            edSearch.setText("");
        }
    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {
        edSearch = (EditText) findViewById(R.id.edSearch);
        mContentView = findViewById(R.id.mContentView);

        mGameSearchView = new GameSearchView(this);
        // Only the search view gets this activity as its listener, so a key picked there comes
        // back through doSearch.
        mGameSearchView.setISearchListener(this);

        mGameSearchResultView = new GameSearchResultView(this);

        mContentView.removeAllViews();
        mContentView.addView(mGameSearchView.getView());

        edSearch.requestFocus();
    }

    @Override
    public void onInitListener() {
        edSearch.setOnEditorActionListener(this);
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that empties the box swaps back to the search view. The result view
                // stays attached until that happens.
                if (TextUtils.isEmpty(s)) {
                    mContentView.removeAllViews();
                    mContentView.addView(mGameSearchView.getView());
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edSearch.getText().toString())) {
                    finish();
                } else {
                    mGameSearchResultView.clearSearchResult();
                    edSearch.setText("");
                }
            }
        });
    }

    @Override
    public void onInitData() {

    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action triggers a search. The text is trimmed, so blank input is
        // dropped by showSearchInfo. Returning false leaves the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String searchText = v.getText().toString().trim();
            //执行搜索操作
            showSearchInfo(searchText);
        }
        return false;
    }

    /**
     * Writes the key into the box first. The text is then not empty, so the watcher does not swap
     * views. The key is then passed to onHistoryKeyUpdate, the content is replaced with the result
     * view, and the search starts there.
     */
    @Override
    public void doSearch(String key) {
        edSearch.setText(key);
        if (mGameSearchView != null) {
            mGameSearchView.onHistoryKeyUpdate(key);
        }
        mContentView.removeAllViews();
        mContentView.addView(mGameSearchResultView.getView());
        mGameSearchResultView.doSearch(key);

    }

    /**
     * 显示搜索结果
     */
    private void showSearchInfo(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        closeSoftKeyBord(edSearch, mContext);
        doSearch(key);

    }

    /**
     * 收起键盘;
     */
    public void closeSoftKeyBord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game_search;
    }
}
