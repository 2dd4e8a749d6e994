/*
 * Shows a text-input dialog and passes the typed text to a callback when OK is pressed. Every
 * button closes the dialog. There are three constructors: one delegates with empty starting text,
 * one also sets a hint, and one makes the Cancel button optional and sets no hint. setInputType
 * and setMaxLength adjust the field after the dialog is built.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

public class EditTextDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private EditText et_input;
    private ISelectCallback<String> callback;

    public EditTextDialog(Context context, String title, String hint, ISelectCallback<String> callback) {
        // Delegates with an empty starting text, so the field opens blank and shows only the hint.
        this(context, title, hint, "", callback);
    }

    public EditTextDialog(Context context, String title, String hint, String inputText, ISelectCallback<String> callback) {
        super(context, R.style.OneUI4_AlertDialogTheme);
        this.callback = callback;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
        et_input = view.findViewById(R.id.et_input);
        et_input.setText(inputText);
        et_input.setHint(hint);
        setView(view);

        setTitle(title);
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * In this variant the int only decides whether a Cancel button exists, and no hint is set.
     */
    public EditTextDialog(Context context, String title, String inputText, int cancelable, ISelectCallback<String> callback) {
        super(context, R.style.OneUI4_AlertDialogTheme);
        this.callback = callback;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_text, null);
        et_input = view.findViewById(R.id.et_input);
        et_input.setText(inputText);
        setView(view);

        setTitle(title);
        // If cancelable is 0 or negative, no Cancel button is added and OK is the only button.
        if (cancelable > 0)
            setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setInputType(int inputType) {
        et_input.setInputType(inputType);
    }

    public void setMaxLength(int maxLength) {
        // setFilters replaces all existing input filters with this one. For example, with
        // maxLength 8 the user can type at most 8 characters.
        et_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK passes the text on, and it is passed exactly as typed; any button then dismisses
        // the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            callback.onSelected(et_input.getText().toString());
        this.dismiss();
    }
}
