/*
 * Shows a single-choice Mii dialog on the UI thread and blocks a caller thread until the user
 * picks a button. Execute hands the config to ExecuteImpl, which posts a fresh result record and
 * the dialog fragment to the UI thread, then waits on finishLock. The OK and Cancel handlers write
 * returnCode into that record and wake the waiter. The dialog reaches the record and lock through
 * the shared singleton. init must run first, and Execute must be called off the UI thread, which
 * has to stay free to show the dialog and deliver clicks.
 */
package org.obsator.citra_emu.applets;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.obsator.citra_emu.R;

public final class MiiSelector {
    private static final MiiSelector INSTANCE = new MiiSelector();

    private FragmentActivity mActivity;
    /**
     * Replaced on each ExecuteImpl call; dialog handlers write the chosen index and return code
     * into it.
     */
    private MiiSelectorData data;
    /**
     * Execute waits on this monitor; the button handlers call notifyAll on it.
     */
    private final Object finishLock = new Object();

    public static MiiSelector getInstance() {
        return INSTANCE;
    }

    /**
     * Serializable so it can travel in the fragment's argument Bundle.
     */
    public static class MiiSelectorConfig implements Serializable {
        public String title;
        public String[] miiNames;
        public boolean enableCancelButton;
        /**
         * Counts from the standard Mii that is prepended to the list, so with names {A, B} an
         * index of 2 selects B.
         */
        public long initiallySelectedMiiIndex;
    }

    public static class MiiSelectorDialogFragment extends DialogFragment {
        static MiiSelectorDialogFragment newInstance(MiiSelectorConfig config) {
            MiiSelectorDialogFragment frag = new MiiSelectorDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("config", config);
            frag.setArguments(args);
            return frag;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = Objects.requireNonNull(getActivity());
            Bundle bundle = Objects.requireNonNull(getArguments());
            MiiSelectorConfig config = Objects.requireNonNull((MiiSelectorConfig) Objects.requireNonNull(bundle.getSerializable("config")));
            ArrayList<String> miiNames = new ArrayList<>();
            miiNames.add(activity.getString(R.string.standard_mii));
            miiNames.addAll(Arrays.asList(config.miiNames));

            // Init data
            int selected = (int) ((config.initiallySelectedMiiIndex < miiNames.size()) ? config.initiallySelectedMiiIndex : 0);
            // Seeds the result so pressing OK without touching the list returns the initial
            // selection.
            MiiSelector.getInstance().data.index = selected;

            // Create dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle(config.title.isEmpty() ? activity.getString(R.string.mii_selector) : config.title)
                    .setSingleChoiceItems(miiNames.toArray(new String[0]), selected, (dialog, which) -> MiiSelector.getInstance().data.index = which)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // notifyAll must be called while holding the monitor, hence the
                        // synchronized block.
                        MiiSelector.getInstance().data.returnCode = 0;
                        synchronized (MiiSelector.getInstance().finishLock) {
                            MiiSelector.getInstance().finishLock.notifyAll();
                        }
                    });

            if (config.enableCancelButton) {
                dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    MiiSelector.getInstance().data.returnCode = 1;
                    synchronized (MiiSelector.getInstance().finishLock) {
                        MiiSelector.getInstance().finishLock.notifyAll();
                    }
                });
            }
            // Back press and outside taps can't close the dialog, so only a button ends the wait.
            setCancelable(false);

            return dialogBuilder.create();
        }
    }

    public void init(FragmentActivity activity) {
        mActivity = activity;
    }

    public void ExecuteImpl(MiiSelectorConfig config) {
        mActivity.runOnUiThread(() -> {
            // A new record with code 0 and index 0 is created before the dialog shows.
            data = new MiiSelectorData(0, 0);
            MiiSelectorDialogFragment miiSelectorDialogFragment = MiiSelectorDialogFragment.newInstance(config);
            miiSelectorDialogFragment.show(mActivity.getSupportFragmentManager(), "mii_selector");
        });
    }

    public static MiiSelectorData Execute(MiiSelectorConfig config) {
        MiiSelector.getInstance().ExecuteImpl(config);

        synchronized (MiiSelector.getInstance().finishLock) {
            try {
                // Interruptions are swallowed, so Execute then returns whatever the record holds.
                MiiSelector.getInstance().finishLock.wait();
            } catch (Exception ignored) {
            }
        }

        return MiiSelector.getInstance().data;
    }

    /**
     * returnCode is 0 for OK and 1 for Cancel; index is a position in the shown list.
     */
    public static class MiiSelectorData {
        public long returnCode;
        public int index;

        private MiiSelectorData(long returnCode, int index) {
            this.returnCode = returnCode;
            this.index = index;
        }
    }
}
