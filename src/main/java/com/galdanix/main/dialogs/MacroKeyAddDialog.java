/*
 * Full-screen dialog for building a key combination. It shows the supplied keys in a grid; each
 * tap appends a key to an ordered selection, the delete button removes the last one, and Commit
 * hands the selection to the listener. selectedKeyProperties is the one shared piece of state:
 * both the grid's click handler and the delete button change it, then call onSelectedKeyChanged to
 * redraw the combined name and the delete button.
 */
package com.galdanix.main.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galdanix.main.R;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MacroKeyAddDialog extends BaseDialogFragment {

    private TextView tvKeyName;
    private View btnDelete;

    /**
     * Keys offered in the grid; the list given to the constructor is passed to the adapter
     * directly.
     */
    private final List<MacroKeyProperty> keyProperties;
    /**
     * Keeps the order of taps. Duplicates are refused through contains(), which relies on
     * MacroKeyProperty.equals, so entries whose key is empty never match and can be added more
     * than once.
     */
    private final List<MacroKeyProperty> selectedKeyProperties = new ArrayList<>();
    private IMacroKeyAddDialogListener mIMacroKeyAddDialogListener;

    public MacroKeyAddDialog(List<MacroKeyProperty> properties) {
        this.keyProperties = properties;
    }

    public void setMacroKeyAddDialogListener(IMacroKeyAddDialogListener iMacroKeyAddDialogListener) {
        mIMacroKeyAddDialogListener = iMacroKeyAddDialogListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is MATCH_PARENT for both width and height, so the dialog fills the window.
        Objects.requireNonNull(getDialog()).getWindow().setLayout(-1, -1);
        View view = inflater.inflate(R.layout.dialog_custom_key_set, null, false);

        onInitView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialogStyle);
    }

    private void onInitView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.mRecyclerView);
        tvKeyName = view.findViewById(R.id.tvKeyName);
        btnDelete = view.findViewById(R.id.btnDelete);
        // Four columns in portrait, six in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        }
        Adapter adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        adapter.setNewData(keyProperties);

        view.findViewById(R.id.btnBack).setOnClickListener(v -> {
            dismiss();
        });
        view.findViewById(R.id.btnCommit).setOnClickListener(v -> {
            if (mIMacroKeyAddDialogListener != null) {
                // An empty selection is not sent, but the dialog closes either way. The listener
                // receives the selection list object itself.
                if (!selectedKeyProperties.isEmpty()) {
                    mIMacroKeyAddDialogListener.onCommit(selectedKeyProperties);
                }
            }
            dismiss();
        });
        btnDelete.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (selectedKeyProperties.isEmpty()) {
                    return;
                }
                // Works as undo: removes the most recently added key.
                selectedKeyProperties.remove(selectedKeyProperties.size() - 1);
                onSelectedKeyChanged();
            }
        });
    }

    /**
     * Display names are joined with no separator, so keys named A and then B show as AB. The
     * delete button is hidden once the selection is empty.
     */
    public void onSelectedKeyChanged() {
        int size = selectedKeyProperties.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(Objects.requireNonNull(selectedKeyProperties.get(i)).displayName);
        }
        tvKeyName.setText(sb.toString());
        int visibility = size <= 0 ? View.GONE : View.VISIBLE;
        btnDelete.setVisibility(visibility);
    }

    public interface IMacroKeyAddDialogListener {
        void onCommit(List<MacroKeyProperty> selectedKeyProperties);
    }

    class Adapter extends BaseQuickAdapter<MacroKeyProperty, BaseViewHolder> {
        public Adapter() {
            super(R.layout.item_custom_key);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, MacroKeyProperty item) {
            TextView tvName = baseViewHolder.getView(R.id.tvName);
            tvName.setText(item.displayName);

            baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refuses a key already in the combination and shows a toast saying it need
                    // not be added twice.
                    if (selectedKeyProperties.contains(item)) {
                        ToastUtils.showLongToast(mContext, "该按键已被添加,组合键无需重复添加!");
                        return;
                    }
                    selectedKeyProperties.add(item);
                    onSelectedKeyChanged();
                }
            });
        }
    }
}
