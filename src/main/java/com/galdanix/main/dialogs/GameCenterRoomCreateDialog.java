/*
 * Builds a dialog that collects a room name and an optional numeric password and hands them to
 * IGameCenterRoomCreateListener as a RoomCreateInfo. The constructor inflates the form and wires
 * the password switch to show or hide the field. It also adds cancel and OK buttons that both
 * route to onClick, where only OK builds the result.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.galdanix.main.R;
import com.galdanix.main.entitys.RoomCreateInfo;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.utils.CommonUtil;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

public class GameCenterRoomCreateDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private EditText et_room_name;
    private SwitchView sw_pwd;
    private EditText et_password;
    private IGameCenterRoomCreateListener listener;

    public GameCenterRoomCreateDialog(Context context, IGameCenterRoomCreateListener listener) {
        super(context, R.style.OneUI4_AlertDialogTheme);
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_gamecenter_roomcreate, null, false);
        et_room_name = view.findViewById(R.id.et_room_name);
        sw_pwd = view.findViewById(R.id.sw_pwd);
        et_password = view.findViewById(R.id.et_password);
        et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        sw_pwd.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean isOpen) {
                // The field's starting visibility comes from the layout; only switch changes
                // toggle it, and its text is kept while hidden.
                et_password.setVisibility(isOpen ? View.VISIBLE : View.GONE);
            }
        });
        setView(view);
        setTitle("创建房间");
        setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ResourcesManager.getString(getContext(), R.string.str_ok), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizes the window when the soft keyboard appears so the text fields stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    String name = et_room_name.getText().toString();
                    String password = "";
                    // A password typed while the switch was on is ignored once the switch is
                    // turned off.
                    if (sw_pwd.isOpened()) {
                        password = et_password.getText().toString();
                    }
                    // Only a non-empty password is passed through CommonUtil.md5; no password is
                    // sent as an empty string.
                    if (!TextUtils.isEmpty(password)) {
                        password = CommonUtil.md5(password);
                    }
                    // An empty name falls back to the field's hint text.
                    listener.onCreate(new RoomCreateInfo(TextUtils.isEmpty(name) ? et_room_name.getHint().toString() : name, password, true));
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    }

    public interface IGameCenterRoomCreateListener {
        void onCreate(RoomCreateInfo roomInfo);
    }
}
