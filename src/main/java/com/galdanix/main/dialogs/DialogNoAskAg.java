/*
 * Builds a confirm dialog with a message and a checkbox. When OK or Cancel is pressed, it tells
 * the listener whether the box is checked and whether the button was OK.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

public class DialogNoAskAg extends AlertDialog implements
        DialogInterface.OnClickListener {

    private IDialogListener listener;

    private CheckBox cbState;

    public DialogNoAskAg(Context context, String content, IDialogListener listener) {
        super(context, resolveDialogTheme(context));
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout_noask_ag, null);
        setView(view);

        // Stored as a field because onClick reads its checked state when a button is pressed.
        cbState = view.findViewById(R.id.cbState);
        TextView tvContent = view.findViewById(R.id.tvContent);
        tvContent.setText(content);

        setTitle(ResourcesManager.getString(getContext(), R.string.dialog_hint_title));
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons share this handler. For example, ticking the box and pressing Cancel gives
        // onDismiss(true, false).
        listener.onDismiss(cbState.isChecked(), which == DialogInterface.BUTTON_POSITIVE);
    }

    public interface IDialogListener {
        void onDismiss(boolean noAsk, boolean ok);
    }
}
