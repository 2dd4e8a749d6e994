/*
 * Dialog that asks for a name for a key plan copy and a scope, global or current game, and passes
 * both to the callback when OK is pressed. The two scope rows act as a radio pair: checkGlobal and
 * checkCurrentGame set isGlobal and swap the indicator images. The current-game scope is selected
 * during construction.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

public class GameKeyPlanCopyDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private EditText et_input;
    private ViewGroup btnGlobal;
    private ViewGroup btnCurrentGame;
    /**
     * Read only when OK is pressed; false means the current-game scope.
     */
    private boolean isGlobal = false;
    private ISelectCallback<String> callback;

    public GameKeyPlanCopyDialog(Context context, String title, String hint, ISelectCallback<String> callback) {
        super(context, R.style.OneUI4_AlertDialogTheme);
        this.callback = callback;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_keyplan_copy, null);
        et_input = view.findViewById(R.id.et_input);
        et_input.setHint(hint);

        btnGlobal = view.findViewById(R.id.btnGlobal);
        btnCurrentGame = view.findViewById(R.id.btnCurrentGame);

        btnGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkGlobal();
            }
        });

        btnCurrentGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCurrentGame();
            }
        });

        // Runs before the dialog is shown, so the current-game row starts selected and isGlobal
        // matches the indicators.
        checkCurrentGame();

        setView(view);
        setTitle(title);
        setButton(AlertDialog.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(AlertDialog.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The first child of each scope row must be an ImageView; the _026 frame marks the selected
     * row and _000 marks the other.
     */
    private void checkGlobal() {
        isGlobal = true;
        ((ImageView) btnGlobal.getChildAt(0)).setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
        ((ImageView) btnCurrentGame.getChildAt(0)).setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
    }

    private void checkCurrentGame(){
        isGlobal = false;
        ((ImageView) btnGlobal.getChildAt(0)).setImageResource(R.drawable.sesl_list_choice_radio_to_on_000);
        ((ImageView) btnCurrentGame.getChildAt(0)).setImageResource(R.drawable.sesl_list_choice_radio_to_on_026);
    }

    /**
     * A two-argument callback local to this dialog, distinct from the one-argument ISelectCallback
     * in the same package.
     */
    public interface ISelectCallback<T> {
        void onSelected(T data, boolean isGlobal);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                break;
            case BUTTON_POSITIVE:
                // The text is passed as typed, even when empty; callback is used without a null
                // check, so the constructor must receive one.
                callback.onSelected(et_input.getText().toString(), isGlobal);
                break;
        }
        // Both buttons end by dismissing the dialog.
        dismiss();
    }


}
