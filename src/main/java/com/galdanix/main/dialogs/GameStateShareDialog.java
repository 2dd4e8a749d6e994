/*
 * Shows a saved state with its snapshot, emulator core and save time, and asks for a title and a
 * description before sharing it. The constructor fills the views through onInitView. OK checks
 * both fields and passes them, together with the system's core name and version, to
 * IGameShareDialog.onComplete, while cancel does nothing.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.utils.glidehelp.GlideImageUtils;
import com.galdanix.runtime.model.EmuSystem;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameStateShareDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * A formatter per dialog; the pattern gives year/month/day and hours:minutes:seconds on a
     * 24-hour clock.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    private ImageView ivCore, ivImg;
    private EditText edStateName, edDescription;
    private TextView tvCoreName, tvDate;
    private IGameShareDialog gameShareDialog;
    private EmuSystem gameSystem;


    public GameStateShareDialog(Context context, StateEntity stateInfo, EmuSystem gameSystem, IGameShareDialog gameShareDialog) {
        super(context, resolveDialogTheme(context));
        this.gameShareDialog = gameShareDialog;
        this.gameSystem = gameSystem;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_game_status_share, null);
        setTitle("分享存档");
        setView(view);
        setButton(AlertDialog.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        onInitView(view, stateInfo, gameSystem);
    }

    private void onInitView(View view, StateEntity stateInfo, EmuSystem gameSystem) {
        ivImg = view.findViewById(R.id.ivImg);
        ivCore = view.findViewById(R.id.ivCore);
        edStateName = view.findViewById(R.id.edStateName);
        edDescription = view.findViewById(R.id.edDescription);
        tvCoreName = view.findViewById(R.id.tvCoreName);
        tvDate = view.findViewById(R.id.tvDate);

        // Prefilled only when the state already has a name; otherwise the field keeps its layout
        // defaults.
        if (!TextUtils.isEmpty(stateInfo.getStateName()))
            edStateName.setText(stateInfo.getStateName());


        // Looks up a mipmap by the icon name the system gives; getIdentifier returns 0 when no
        // resource has that name.
        int resId = getContext().getResources().getIdentifier(gameSystem.getIcon(), "mipmap", getContext().getPackageName());
        ivCore.setImageResource(resId);
        tvCoreName.setText(gameSystem.getTitle());

        if (!TextUtils.isEmpty(stateInfo.getImg())) {
            // Any value starting with http, including https, is loaded as a remote URL; anything
            // else is treated as a local file path. Both use a corner radius of 2.
            if (stateInfo.getImg().startsWith("http")) {
                GlideImageUtils.loadImageFromInternetRound(getContext(), stateInfo.getImg(), ivImg, 2);
            } else {
                GlideImageUtils.loadImageFromLocalRound(getContext(), new File(stateInfo.getImg()), ivImg, 2);
            }
        }


        // getDate is read as milliseconds since the epoch, which is what the Date constructor
        // expects.
        Date date = new Date(stateInfo.getDate());
        String dateString = dateFormat.format(date);
        tvDate.setText(dateString);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                // An empty title or description shows a toast and returns before the callback is
                // reached.
                if (TextUtils.isEmpty(edStateName.getText())) {
                    ToastUtils.showShortToast(getContext(), "请输入标题");
                    return;
                }

                if (TextUtils.isEmpty(edDescription.getText())) {
                    ToastUtils.showShortToast(getContext(), "请输入存档介绍");
                    return;
                }
                // The core is sent as its enum constant name, not its display title.
                gameShareDialog.onComplete(edStateName.getText().toString(), edDescription.getText().toString(), gameSystem.getCoreName().name(), gameSystem.getVersion());
                break;

            case BUTTON_NEGATIVE:
                break;
        }
    }

    public interface IGameShareDialog {
        void onComplete(String stateName, String description, String core, int version);
    }
}
