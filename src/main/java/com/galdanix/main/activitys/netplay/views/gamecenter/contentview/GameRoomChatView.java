/*
 * Chat panel for a game room, built entirely in the constructor. It fills the list from the room
 * handler's stored messages and then appends each message the handler delivers. Room-info updates
 * keep the room owner's id in the adapter current. Messages go from the input field through the
 * handler, and a danmaku on/off toggle is stored in MMKV and announced on EventBus. Any exception
 * while building is logged, which can leave a partly set-up view. The two callbacks are registered
 * under this view's hashCode and stay registered until onDestroy.
 */
package com.galdanix.main.activitys.netplay.views.gamecenter.contentview;

import android.content.Context;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.Events;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.IContentView;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameRoomChatAdapter;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.ChatMessageCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.RoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class GameRoomChatView extends FrameLayout implements IContentView {
    private static final String TAG = "GameRoomChatView";

    private final IGameCenterRoomHandler gameCenterRoomHandler;
    private GameRoomChatAdapter gameRoomChatAdapter;

    private EditText etChatInput;
    private View mSendButton, flChatHint;
    private ImageView mDanmuButton;

    /**
     * Text of the last message the handler reported as sent, null until the first success; an
     * identical next message is refused.
     */
    private String lastSendMessage;

    public GameRoomChatView(@NonNull Context context, boolean hasDanmaku, IGameCenterRoomHandler gameCenterRoomHandler) {
        super(context);
        this.gameCenterRoomHandler = gameCenterRoomHandler;

        try {
            LayoutInflater.from(context).inflate(R.layout.gameroom_chat_view, this, true);

            flChatHint = findViewById(R.id.flChatHint);
            View btnCloseChatHint = findViewById(R.id.btnCloseChatHint);
            btnCloseChatHint.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    flChatHint.setVisibility(GONE);
                }
            });

            mDanmuButton = findViewById(R.id.mDanmuButton);
            // Visibility follows hasDanmaku, but the icon is set and the state event is posted
            // either way.
            mDanmuButton.setVisibility(hasDanmaku ? VISIBLE : GONE);
            updateDanmuButtonStatus();
            // Flips the stored flag, which counts as true when unset, then refreshes the icon and
            // posts the new state.
            mDanmuButton.setOnClickListener(v -> {
                boolean isOpen = MMKVUtils.defaultMMKV().getBoolean("chat_show_danmaku",true);
                MMKVUtils.defaultMMKV().putBoolean("chat_show_danmaku",!isOpen);
                updateDanmuButtonStatus();
            });

            etChatInput = findViewById(R.id.etChatInput);
            mSendButton = findViewById(R.id.mSendButton);

            etChatInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Goes through the send button's click path, so the same checks apply. The
                    // keyboard is hidden whatever the outcome, and returning true consumes the
                    // action.
                    mSendButton.performClick();
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(etChatInput.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            });

            RecyclerView recyclerView = findViewById(R.id.rvChatList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The adapter gets the local player id once, plus the current owner id; the owner id
            // is refreshed by the room-info callback below.
            gameRoomChatAdapter = new GameRoomChatAdapter(gameCenterRoomHandler.getPlayerId());
            gameRoomChatAdapter.bindToRecyclerView(recyclerView);
            gameRoomChatAdapter.updateMasterId(gameCenterRoomHandler.getNpRoom().getRoomOwnerPlayerId());
            // The adapter gets its own copy of the stored messages, so addData for new messages
            // appends to that copy and not to the handler's list.
            gameRoomChatAdapter.setNewData(new ArrayList<>(gameCenterRoomHandler.getChatMessages()));
            gameCenterRoomHandler.registerChatMessageCallback(Process.myPid(), this.hashCode(), new ChatMessageCallbackImpl() {
                @Override
                public void onRecvMessage(ChatMessage chatMessage) {
                    gameRoomChatAdapter.addData(chatMessage);
                }
            });

            gameCenterRoomHandler.registerRoomInfoUpdateCallback(Process.myPid(), hashCode(), new RoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(NPRoom npRoom) {
                    gameRoomChatAdapter.updateMasterId(npRoom.getRoomOwnerPlayerId());
                }
            });

            mSendButton.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View view) {
                    try {
                        final String message = etChatInput.getText().toString();
                        // The duplicate check runs before the empty check, and lastSendMessage
                        // changes only on success. After "hi" is sent, a second "hi" shows a toast
                        // and nothing is sent, while a "hi" that failed can be retried.
                        if (message.equals(lastSendMessage)) {
                            ToastUtils.showShortToast(getContext(), "请勿重复发送");
                            return;
                        }
                        if (message.isEmpty()) {
                            return;
                        }

                        gameCenterRoomHandler.sendChatMessage(message, new OperationResultCallbackImpl() {
                            @Override
                            public void onSuccess() {
                                // The input is cleared only after a successful send, so a failed
                                // message stays editable.
                                lastSendMessage = message;
                                etChatInput.setText("");
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                ToastUtils.showShortToast(getContext(), msg);
                            }
                        });
                    } catch (Exception e) {
                        PLogger.error(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Both callbacks are removed with the same hashCode used to register them; a failure
            // is only logged.
            gameCenterRoomHandler.unregisterChatMessageCallback(hashCode());
            gameCenterRoomHandler.unregisterRoomInfoUpdateCallback(hashCode());
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * Reads the flag, which counts as true when unset, sets the matching icon and posts
     * EventDanmukuShowChange with it. The constructor also calls this, so the current state is
     * posted once when the view is built.
     */
    private void updateDanmuButtonStatus() {
        boolean isOpen = MMKVUtils.defaultMMKV().getBoolean("chat_show_danmaku",true);
        if (isOpen) {
            mDanmuButton.setImageResource(R.drawable.icon_danmu_on);
        } else {
            mDanmuButton.setImageResource(R.drawable.icon_danmu_off);
        }
        EventBus.getDefault().post(new Events.EventDanmukuShowChange(isOpen));
    }

    @Override
    public View getView() {
        return this;
    }
}
