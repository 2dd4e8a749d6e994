package com.galdanix.main.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.virtualpad.db.KeyMapInfo;
import com.galdanix.virtualpad.utils.KeyMapUtil;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Waits for one input (a key, a mouse button or a joystick axis) and reports it as a KeyMapInfo.
 * The listener must be set before input arrives.
 */
public class DialogBindingKeyInput extends AlertDialog implements
		DialogInterface.OnClickListener {
	// How far a joystick axis must move before it counts as input.
	private static final float MIN_STICK_DEADZONE = 0.1f;
	/**
	 * Used instead of the device's flat region when that region is below MIN_STICK_DEADZONE.
	 */
	private static final float DEFAULT_STICK_DEADZONE = 0.15f;
	/**
	 * Only these buttons can be bound. Any other button is ignored.
	 */
	public static final int mouseButtons[]={MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY};
	// GamePad input Listener
	private GamePadInputListener mGamePadInputListener;

	public interface GamePadInputListener {
		public void onComplete(KeyMapInfo info);
	}

	public void setGamePadInputListener(GamePadInputListener listener) {
		mGamePadInputListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
	}

	public DialogBindingKeyInput(Context context, String keyName) {
		super(context, R.style.OneUI4_AlertDialogTheme);
		setTitle("按键映射");
		setMessage(MessageFormat.format("映射该键的新按键 {0}",keyName));
		setButton(DialogInterface.BUTTON_NEGATIVE, ResourcesManager.getString(getContext(), R.string.str_cancel), this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Binds the released key and closes the dialog. All key events are consumed.
	 *
	 * @param event
	 *            The key event
	 * @return always true
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action=event.getAction();
		// Only the release binds, so the press of the same key is swallowed and each key yields
		// one binding.
		if(action==KeyEvent.ACTION_UP)
		{
			mGamePadInputListener.onComplete(obtainKeyMapInfo(event));
			this.dismiss();
		}
		return true;
	}

	/**
	 * eventType says which kind of id eventId is: 0 axis, 1 key code, 2 mouse button. gap carries
	 * the signed axis value for axes and 0 otherwise.
	 */
	public KeyMapInfo obtainKeyMapInfo(int eventId, int eventType, float gap){
		KeyMapInfo mapInfo = new KeyMapInfo();
		mapInfo.setEventId(eventId);
		mapInfo.setEventType(eventType);
		mapInfo.setName(KeyMapUtil.getKeyName(eventType, eventId, gap));
		return mapInfo;
	}

	// event type 0: joystick axis
	public KeyMapInfo obtainKeyMapInfo(int position, float value){
		return obtainKeyMapInfo(position, 0,value);
	}

	// event type 1: key
	public KeyMapInfo obtainKeyMapInfo(KeyEvent keyEvent){
		return obtainKeyMapInfo(keyEvent.getKeyCode(), 1, 0.0f);
	}

	// event type 2: mouse button
	public KeyMapInfo obtainKeyMapInfo(int either){
		return obtainKeyMapInfo(either, 2, 0.0f);
	}

	private void processMouseEvent(MotionEvent ev){
		if (ev.getActionMasked() != MotionEvent.ACTION_BUTTON_RELEASE) return;
		int action = ev.getActionButton();
		// An unlisted button reports nothing and leaves the dialog open.
		if (! Arrays.stream(mouseButtons).anyMatch((a)-> action==a)) return;
		mGamePadInputListener.onComplete(obtainKeyMapInfo(action));
		this.dismiss();
	}

	/**
	 * Handles mouse buttons and joystick axis movements.
	 *
	 * @param event the motion event
	 * @return true if the event was handled
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// InputDevice.SOURCE_MOUSE
		if(event.isFromSource(0x00002002)) {
			processMouseEvent(event);
			return true;
		}

		// Only movement samples are checked. Returning false leaves other events to the default
		// handling.
		if (event.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		InputDevice mInputDevice = event.getDevice();
		if (mInputDevice == null) {
			return false;
		}
		List<InputDevice.MotionRange> ranges = mInputDevice.getMotionRanges();
		// A joystick at rest does not always report an absolute position of
		// (0,0). Use the getFlat() method to determine the range of values
		// bounding the joystick axis center.
		SparseArray<Float> flatAxisValues = new SparseArray<>();
		for (InputDevice.MotionRange range : ranges) {
			int axis = range.getAxis();
			float flat = range.getFlat();
			float deadzone;

			// If the axis reports a flat region that is too small, force a
			// default deadzone to avoid instantly detecting input.
			if (flat < MIN_STICK_DEADZONE) {
				// Example: a flat of 0.05 gives a deadzone of 0.15.
				deadzone = DEFAULT_STICK_DEADZONE;
			} else {
				// Example: a flat of 0.2 gives 0.2, and a flat of exactly 0.1 gives 0.1.
				deadzone = Math.max(MIN_STICK_DEADZONE, flat);
			}

			// The same axis can appear in several ranges. The largest deadzone is kept.
			Float oldDeadzone = flatAxisValues.get(axis);
			if (oldDeadzone == null || deadzone > oldDeadzone) {
				flatAxisValues.put(axis, deadzone);
			}
		}

		for (int i = 0; i < flatAxisValues.size(); i++) {
			// Check each axis to see if the user has actuated it

			int axis = flatAxisValues.keyAt(i);
			float flat = flatAxisValues.valueAt(i);
			float value = event.getAxisValue(axis);
			// The value must strictly exceed the deadzone. The first axis in key order that does
			// wins, and the break keeps it to one binding.
			if (Math.abs(value) > flat) {
				mGamePadInputListener.onComplete(obtainKeyMapInfo(axis,value));
				this.dismiss();
				break;
			}
		}

		// The event is consumed even when no axis crossed its deadzone.
		return true;
	}


}
