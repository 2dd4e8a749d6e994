package com.galdanix.main.dialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's centred dialogs. Subclasses build their view in onCreateView and set their
 * style in onCreate; this keeps the hosting context in mContext.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * The hosting activity's context, set in onAttach.
     */
    protected Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
