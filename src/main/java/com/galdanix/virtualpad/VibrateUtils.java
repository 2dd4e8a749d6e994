/*
 * Plays short haptic pulses for key down and key up through one shared instance that wraps the
 * system Vibrator. Callers first install a down and an up VibrationRunnable built from a length
 * and an intensity setting. vibrateDown and vibrateUp then run the matching runnable, or do
 * nothing if none is installed. Each runnable builds a timing pattern and, on O and later, a
 * one-shot amplitude effect, and picks between them when it runs, based on whether the device has
 * amplitude control.
 */
package com.galdanix.virtualpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 振动工具
 */
public class VibrateUtils {

    /**
     * Comes from the context of the first getInstance call and may be null; run checks it, so a
     * device without the service stays silent.
     */
    private final Vibrator vibrator;
    private Runnable vibrationDownRunnable;
    private Runnable vibrationUpRunnable;
    @SuppressLint("StaticFieldLeak")
    private static VibrateUtils instance;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static VibrateUtils getInstance(Context context) {
        if (instance == null) {
            instance = new VibrateUtils(context);
        }
        return instance;
    }

    private VibrateUtils(Context ctx) {
        this.vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Replaces any earlier down runnable; until this is called, vibrateDown does nothing.
     */
    public void initDownVibrationPattern(VibrateLengthConfig vibrateLengthConfig, VibrateIntensityConfig vibrateIntensityConfig) {
        this.vibrationDownRunnable = new VibrationRunnable(vibrator, vibrateLengthConfig, vibrateIntensityConfig);
    }

    /**
     * Same as the down setter, but for vibrateUp.
     */
    public void initUpVibrationPattern(VibrateLengthConfig vibrateLengthConfig, VibrateIntensityConfig vibrateIntensityConfig) {
        this.vibrationUpRunnable = new VibrationRunnable(vibrator, vibrateLengthConfig, vibrateIntensityConfig);
    }

    public void vibrateDown() {
        if (vibrationDownRunnable != null) {
            vibrationDownRunnable.run();
        }
    }

    public void vibrateUp() {
        if (vibrationUpRunnable != null) {
            vibrationUpRunnable.run();
        }
    }

    public static class VibrationRunnable implements Runnable {

        private final Vibrator vibrator;

        /**
         * 振动模式
         */
        private final long[] vibrationPattern;

        /**
         * Stays null below O, or when the intensity matches none of the four constants.
         */
        private VibrationEffect vibrationEffect;

        public VibrationRunnable(Vibrator vibrator, VibrateLengthConfig vibrateLengthConfig, VibrateIntensityConfig vibrateIntensityConfig) {
            this.vibrator = vibrator;
            // Total pulse length in ms (20 for SHORT, 80 for LONG, 40 otherwise) and also the
            // duration of the one-shot effect.
            long strongInitialDelays;
            if (vibrateLengthConfig == VibrateLengthConfig.SHORT) {
                strongInitialDelays = 20;
                if (vibrateIntensityConfig == VibrateIntensityConfig.STRONG) {
                    // Pattern entries alternate off and on times in ms, starting with off, so {0,
                    // 20} vibrates for 20 ms at once.
                    vibrationPattern = new long[]{0, strongInitialDelays};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.MEDIUM) {
                    // MEDIUM gives 15 ms on and 5 ms off, VERY_WEAK gives 5 on and 15 off, and
                    // WEAK or null gives 10 and 10, all within 20 ms.
                    vibrationPattern = new long[]{0, strongInitialDelays - 5, 5};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.VERY_WEAK) {
                    vibrationPattern = new long[]{0, 5, strongInitialDelays - 5};
                } else {
                    vibrationPattern = new long[]{0, strongInitialDelays / 2, strongInitialDelays / 2};
                }
            } else if (vibrateLengthConfig == VibrateLengthConfig.LONG) {
                strongInitialDelays = 80;
                if (vibrateIntensityConfig == VibrateIntensityConfig.STRONG) {
                    vibrationPattern = new long[]{0, strongInitialDelays};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.MEDIUM) {
                    // Four cycles of 15 ms on and 5 ms off add up to 80 ms, the same length as the
                    // STRONG pulse.
                    vibrationPattern = new long[]{0, 15, 5, 15, 5, 15, 5, 15, 5};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.VERY_WEAK) {
                    vibrationPattern = new long[]{0, 5, 15, 5, 15, 5, 15, 5, 15};
                } else {
                    vibrationPattern = new long[]{0, 10, 10, 10, 10, 10, 10, 10, 10};
                }
            } else {
                // Any length other than SHORT or LONG, null included, lands here.
                strongInitialDelays = 40;
                if (vibrateIntensityConfig == VibrateIntensityConfig.STRONG) {
                    vibrationPattern = new long[]{0, strongInitialDelays};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.MEDIUM) {
                    vibrationPattern = new long[]{0, 15, 5, 15, 5};
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.VERY_WEAK) {
                    vibrationPattern = new long[]{0, 5, 15, 5, 15};
                } else {
                    vibrationPattern = new long[]{0, 10, 10, 10, 10};
                }
            }

            // One-shot amplitudes run 255, 192, 128, 64 from STRONG to VERY_WEAK; a null or
            // unmatched intensity leaves the effect null, so on O and later run does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrateIntensityConfig == VibrateIntensityConfig.STRONG) {
                    vibrationEffect = VibrationEffect.createOneShot(strongInitialDelays, 255);
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.MEDIUM) {
                    vibrationEffect = VibrationEffect.createOneShot(strongInitialDelays, 192);
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.WEAK) {
                    vibrationEffect = VibrationEffect.createOneShot(strongInitialDelays, 128);
                } else if (vibrateIntensityConfig == VibrateIntensityConfig.VERY_WEAK) {
                    vibrationEffect = VibrationEffect.createOneShot(strongInitialDelays, 64);
                }
            }
        }

        @Override
        public void run() {
            if (vibrator != null) {
                // With amplitude control the one-shot effect plays and the pattern is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()) {
                    if (vibrationEffect != null) {
                        vibrator.vibrate(vibrationEffect);
                    }
                } else {
                    // Below O the pattern always plays. On O and later without amplitude control
                    // it plays only if an effect was built, so an unmatched intensity is silent
                    // there too. The -1 stops it from repeating.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || vibrationEffect != null) {
                        vibrator.vibrate(vibrationPattern, -1);
                    }
                }
            }
        }
    }
}
