/*
 * Holds the adjustable emulator settings as one mutable bean: screen orientation and aspect ratio,
 * sound, vibration in a down group and an up group plus a global switch, shader choice,
 * virtual-key visibility, rollback, full screen, the back-key menu, and the FPS and system-info
 * display. EmuConfigUtil stores it as Gson JSON, so field names and enum constant names make up
 * the saved format. Each field's initializer is its default, and the two nested enums supply the
 * labels for the orientation and aspect-ratio choices.
 */
package com.galdanix.main.config;

import com.galdanix.core.IConfig;
import com.galdanix.virtualpad.VibrateIntensityConfig;
import com.galdanix.virtualpad.VibrateLengthConfig;

import java.io.Serializable;

public class EmuConfig implements Serializable, Cloneable{

    private ScreenOrientationConfig screenOrientation = ScreenOrientationConfig.LANDSPACE;
    private boolean voiceEnable = true;
    /**
     * EmuConfigUtil replaces this down group (length, intensity, enable) and the up group below
     * with the global config's values whenever it loads a per-system config, so per-system values
     * for these six fields are never used.
     */
    private VibrateLengthConfig vibrateLengthDownConfig = VibrateLengthConfig.SHORT;
    private VibrateIntensityConfig vibrateIntensityDownConfig = VibrateIntensityConfig.VERY_WEAK;
    private boolean vibrationDownEnable = true;

    private VibrateLengthConfig vibrateLengthUpConfig = VibrateLengthConfig.SHORT;
    private VibrateIntensityConfig vibrateIntensityUpConfig = VibrateIntensityConfig.VERY_WEAK;
    /**
     * Unlike the down group, up vibration starts disabled.
     */
    private boolean vibrationUpEnable = false;

    /**
     * EmuConfigUtil does not copy this field from the global config, so a per-system config keeps
     * its own value.
     */
    private boolean vibrationEnable = true;  // 全局关闭震动

    /**
     * Saved as a nested object in the same JSON; clone() below shares this instance rather than
     * copying it.
     */
    private EmuShaderConfig shaderConfig = new EmuShaderConfig();

    private AspectRatioConfig aspectRatio = AspectRatioConfig.DEFAULT;

    private boolean virtualKeyEnabled = true;
    private boolean autoHideWithoutInput = true;
    private boolean autoHideWithPhysicalInputDevice = true;

    private boolean useRollBack = false;
    /**
     * The setters do no range checks, so zero or negative values are stored exactly as given.
     */
    private int maxRollBackLen = 500;
    private int rollBackFrameCount = 4;

    private boolean fullScreen = true;
    private boolean showGameMenuOnPressBack = true;

    private boolean showFps = true;
    private boolean showSystemInfo = false;

    /**
     * Gson builds objects through this no-argument constructor, so the field initializers also
     * fill any field that stored JSON lacks.
     */
    public EmuConfig() {
    }

    public boolean isShowFps() {
        return showFps;
    }

    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
    }

    public int getMaxRollBackLen() {
        return maxRollBackLen;
    }

    public void setMaxRollBackLen(int maxRollBackLen) {
        this.maxRollBackLen = maxRollBackLen;
    }

    public boolean isShowGameMenuOnPressBack() {
        return showGameMenuOnPressBack;
    }

    public void setShowGameMenuOnPressBack(boolean showGameMenuOnPressBack) {
        this.showGameMenuOnPressBack = showGameMenuOnPressBack;
    }

    public ScreenOrientationConfig getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(ScreenOrientationConfig screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public AspectRatioConfig getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatioConfig aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isVoiceEnable() {
        return voiceEnable;
    }

    public void setVoiceEnable(boolean voiceEnable) {
        this.voiceEnable = voiceEnable;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public EmuShaderConfig getShaderConfig() {
        return shaderConfig;
    }

    public void setShaderConfig(EmuShaderConfig shaderConfig) {
        this.shaderConfig = shaderConfig;
    }

    public boolean isUseRollBack() {
        return useRollBack;
    }

    public void setUseRollBack(boolean useRollBack) {
        this.useRollBack = useRollBack;
    }

    public int getRollBackFrameCount() {
        return rollBackFrameCount;
    }

    public void setRollBackFrameCount(int rollBackFrameCount) {
        this.rollBackFrameCount = rollBackFrameCount;
    }

    public boolean isShowSystemInfo() {
        return showSystemInfo;
    }

    public void setShowSystemInfo(boolean showSystemInfo) {
        this.showSystemInfo = showSystemInfo;
    }

    public VibrateLengthConfig getVibrateLengthDownConfig() {
        return vibrateLengthDownConfig;
    }

    public void setVibrateLengthDownConfig(VibrateLengthConfig vibrateLengthDownConfig) {
        this.vibrateLengthDownConfig = vibrateLengthDownConfig;
    }

    public VibrateIntensityConfig getVibrateIntensityDownConfig() {
        return vibrateIntensityDownConfig;
    }

    public void setVibrateIntensityDownConfig(VibrateIntensityConfig vibrateIntensityDownConfig) {
        this.vibrateIntensityDownConfig = vibrateIntensityDownConfig;
    }

    public boolean isVibrationDownEnable() {
        return vibrationDownEnable;
    }

    public void setVibrationDownEnable(boolean vibrationDownEnable) {
        this.vibrationDownEnable = vibrationDownEnable;
    }

    public VibrateLengthConfig getVibrateLengthUpConfig() {
        return vibrateLengthUpConfig;
    }

    public void setVibrateLengthUpConfig(VibrateLengthConfig vibrateLengthUpConfig) {
        this.vibrateLengthUpConfig = vibrateLengthUpConfig;
    }

    public VibrateIntensityConfig getVibrateIntensityUpConfig() {
        return vibrateIntensityUpConfig;
    }

    public void setVibrateIntensityUpConfig(VibrateIntensityConfig vibrateIntensityUpConfig) {
        this.vibrateIntensityUpConfig = vibrateIntensityUpConfig;
    }

    public boolean isVibrationUpEnable() {
        return vibrationUpEnable;
    }

    public void setVibrationUpEnable(boolean vibrationUpEnable) {
        this.vibrationUpEnable = vibrationUpEnable;
    }

    public boolean isVibrationEnable() {
        return vibrationEnable;
    }

    public void setVibrationEnable(boolean vibrationEnable) {
        this.vibrationEnable = vibrationEnable;
    }

    @Override
    public EmuConfig clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares this object's EmuShaderConfig;
        // to change shader settings independently, set a copy made with EmuShaderConfig.copyOf.
        // Because the class implements Cloneable, CloneNotSupportedException is never thrown here.
        return (EmuConfig)super.clone();
    }

    public boolean isVirtualKeyEnabled() {
        return virtualKeyEnabled;
    }

    public void setVirtualKeyEnabled(boolean virtualKeyEnabled) {
        this.virtualKeyEnabled = virtualKeyEnabled;
    }

    public boolean isAutoHideWithoutInput() {
        return autoHideWithoutInput;
    }

    public void setAutoHideWithoutInput(boolean autoHideWithoutInput) {
        this.autoHideWithoutInput = autoHideWithoutInput;
    }

    public boolean isAutoHideWithPhysicalInputDevice() {
        return autoHideWithPhysicalInputDevice;
    }

    public void setAutoHideWithPhysicalInputDevice(boolean autoHideWithPhysicalInputDevice) {
        this.autoHideWithPhysicalInputDevice = autoHideWithPhysicalInputDevice;
    }


    /**
     * Gson writes enum constants by their constant names, including LANDSPACE, so renaming a
     * constant makes previously saved values for it read back as null.
     */
    public enum ScreenOrientationConfig implements IConfig {
        PORTRAIT("竖屏"),
        LANDSPACE("横屏"),
        REVERSE_LANDSCAPE("反向横屏"),
        AUTO("自动");

        private String name;

        /**
         * getName returns the label given with each constant, while getDisplay returns null for
         * every constant.
         */
        private ScreenOrientationConfig(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplay() {
            return null;
        }
    }

    /**
     * Saved by constant name like ScreenOrientationConfig; the label, not the constant name, holds
     * the ratio text.
     */
    public enum AspectRatioConfig implements IConfig {
        DEFAULT("自适应"),
        ASPECTRATIO_4_3("4:3"),
        ASPECTRATIO_16_9("16:9"),
        ASPECTRATIO_FULL("全屏");

        private String name;

        private AspectRatioConfig(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplay() {
            return null;
        }
    }
}
