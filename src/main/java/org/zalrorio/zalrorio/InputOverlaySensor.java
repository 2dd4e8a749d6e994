package org.zalrorio.zalrorio;

import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Turns the device's orientation into controller input on port 0. The orientation when the sensor
 * is (re)started is the neutral position; tilting away from it moves the chosen target, with full
 * deflection at MAX_TILT.
 * <p>
 * GameCube setting: 0 off, 1 main stick, 2 C stick. Wii setting: 0 off, 1 IR pointer, 2 Wii
 * Remote tilt, 3 Nunchuk tilt. In the two tilt modes a quick flick of the device also presses the
 * shake buttons of the tilted device, sharing the press states with the on-screen stick.
 */
public abstract class InputOverlaySensor {

    private static final int PORT = 0;

    // Angle (radians) away from neutral that gives a full axis value.
    private static final float MAX_TILT = (float) (Math.PI / 4);

    // Angular speed (radians per second) above which a shake slot is pressed.
    private static final float SHAKE_SPEED = 6f;

    private static final int[] IR_IDS = {112, 113, 114, 115};
    private static final int[] WII_TILT_IDS = {127, 128, 129, 130};
    private static final int[] NUNCHUK_TILT_IDS = {215, 216, 217, 218};
    // Slot 0 is unused, as in the on-screen stick's shake path.
    private static final int[] WII_SHAKE_IDS = {0, 132, 133, 134};
    private static final int[] NUNCHUK_SHAKE_IDS = {0, 220, 221, 222};

    private final DolphinKeyCodeMapping keyCodeMapping = new DolphinKeyCodeMapping();

    // Neutral azimuth, pitch and roll; null until the first reading after a reset.
    private float[] neutral;
    private float[] lastAngles;
    private long lastTime;

    // What was last sent, so it can be released when the setting changes or the sensor stops.
    private int[] sentAxisIds;
    private int[] sentShakeIds;

    public abstract boolean isGameCubeGame();

    public abstract int getSensorGCSetting();

    public abstract int getSensorWiiSetting();

    public abstract int getShakeStates(int index);

    public abstract void setShakeStates(int index, int value);

    public abstract KeyButtonType getKeyButtonType();

    /**
     * @param rotationVector Azimuth, pitch and roll in radians, as from SensorManager.getOrientation.
     */
    public void onSensorChanged(float[] rotationVector) {
        long now = SystemClock.uptimeMillis();
        float[] angles = {rotationVector[0], rotationVector[1], rotationVector[2]};
        if (neutral == null) {
            neutral = angles.clone();
            lastAngles = angles;
            lastTime = now;
            return;
        }
        float pitch = clamp(wrap(angles[1] - neutral[1]) / MAX_TILT);
        float roll = clamp(wrap(angles[2] - neutral[2]) / MAX_TILT);

        int setting = isGameCubeGame() ? getSensorGCSetting() : getSensorWiiSetting();
        if (isGameCubeGame()) {
            if (setting == 1 || setting == 2) {
                sendStick(setting == 1 ? 0 : 1, pitch, roll);
            }
        } else {
            switch (setting) {
                case 1:
                    send(IR_IDS, new float[]{pitch, pitch, roll, roll});
                    break;
                case 2:
                    sendWiiTilt(pitch, roll);
                    handleShake(WII_SHAKE_IDS, angles, now);
                    break;
                case 3:
                    send(NUNCHUK_TILT_IDS, new float[]{pitch, pitch, roll, roll});
                    handleShake(NUNCHUK_SHAKE_IDS, angles, now);
                    break;
            }
        }
        lastAngles = angles;
        lastTime = now;
    }

    /**
     * Accuracy 0 (SensorManager.SENSOR_STATUS_UNRELIABLE, also what the activity passes when it
     * turns the sensor on or off) releases everything sent so far and takes the next reading as
     * the new neutral position.
     */
    public void onAccuracyChanged(int accuracy) {
        if (accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        neutral = null;
        lastAngles = null;
        if (sentAxisIds != null) {
            for (int id : sentAxisIds) {
                NativeLibrary.onGamePadMoveEvent(PORT, id, 0f);
            }
            sentAxisIds = null;
        }
        if (sentShakeIds != null) {
            releaseShake(sentShakeIds);
            sentShakeIds = null;
        }
    }

    /**
     * Same layout as the on-screen sticks: up gets only the negative part, down the value capped
     * at 1, and likewise left and right.
     */
    private void sendStick(int joystickId, float vertical, float horizontal) {
        int base = keyCodeMapping.getJoystickId(joystickId, KeyButtonType.NGC);
        int[] ids = {base + 1, base + 2, base + 3, base + 4};
        float[] values = {Math.min(vertical, 0f), Math.min(vertical, 1f), Math.min(horizontal, 0f), Math.min(horizontal, 1f)};
        send(ids, values);
    }

    /**
     * Wii Remote tilt follows the on-screen stick's split: with a Nunchuk the axes go in order,
     * otherwise the vertical tilt drives right/left (negated) and the horizontal drives
     * forward/backward.
     */
    private void sendWiiTilt(float vertical, float horizontal) {
        if (getKeyButtonType() == KeyButtonType.Nunchuk) {
            send(WII_TILT_IDS, new float[]{vertical, vertical, horizontal, horizontal});
        } else {
            int[] ids = {WII_TILT_IDS[3], WII_TILT_IDS[2], WII_TILT_IDS[0], WII_TILT_IDS[1]};
            send(ids, new float[]{-vertical, -vertical, horizontal, horizontal});
        }
    }

    private void send(int[] ids, float[] values) {
        if (sentAxisIds != null && !sameIds(sentAxisIds, ids)) {
            // The target changed since the last reading; the old axes go back to rest.
            for (int id : sentAxisIds) {
                NativeLibrary.onGamePadMoveEvent(PORT, id, 0f);
            }
        }
        for (int i = 0; i < ids.length; i++) {
            NativeLibrary.onGamePadMoveEvent(PORT, ids[i], values[i]);
        }
        sentAxisIds = ids;
    }

    /**
     * Slots 1, 2 and 3 follow the roll, pitch and azimuth speed. A press is sent when a slot's
     * speed rises above SHAKE_SPEED and a release when it falls back, so a steady tilt never
     * repeats the event.
     */
    private void handleShake(int[] shakeIds, float[] angles, long now) {
        if (sentShakeIds != null && sentShakeIds != shakeIds) {
            releaseShake(sentShakeIds);
        }
        sentShakeIds = shakeIds;
        float seconds = (now - lastTime) / 1000f;
        if (lastAngles == null || seconds <= 0f) {
            return;
        }
        float[] speeds = {
                0f,
                Math.abs(wrap(angles[2] - lastAngles[2])) / seconds,
                Math.abs(wrap(angles[1] - lastAngles[1])) / seconds,
                Math.abs(wrap(angles[0] - lastAngles[0])) / seconds
        };
        for (int j = 1; j < shakeIds.length; j++) {
            if (speeds[j] > SHAKE_SPEED) {
                if (getShakeStates(j) != 1) {
                    setShakeStates(j, 1);
                    NativeLibrary.onGamePadEvent(PORT, shakeIds[j], 1);
                }
            } else if (getShakeStates(j) != 0) {
                setShakeStates(j, 0);
                NativeLibrary.onGamePadEvent(PORT, shakeIds[j], 0);
            }
        }
    }

    private void releaseShake(int[] shakeIds) {
        for (int j = 1; j < shakeIds.length; j++) {
            if (getShakeStates(j) != 0) {
                setShakeStates(j, 0);
                NativeLibrary.onGamePadEvent(PORT, shakeIds[j], 0);
            }
        }
    }

    private static boolean sameIds(int[] a, int[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    // Brings an angle difference into -PI..PI, so crossing the +-PI seam is a small change.
    private static float wrap(float angle) {
        while (angle > Math.PI) angle -= (float) (2 * Math.PI);
        while (angle < -Math.PI) angle += (float) (2 * Math.PI);
        return angle;
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
