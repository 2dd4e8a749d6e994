/*
 * Declares the callbacks a game operation dialog uses to send setting changes back to its host:
 * turbo keys, mouse speed, virtual pad, key theme, core settings, audio, shake, shader filters,
 * rollback, frame speed range, orientation and screen mode. It also covers actions such as
 * restart, screenshot, close and exit. getCurrentScreenMode is its only method that returns a
 * value, so the caller can read the mode before changing it through setScreenMode.
 */
package com.galdanix.main.dialogs.callback;

import com.galdanix.main.config.EmuConfig;
import com.galdanix.main.utils.TurboKeyUtil;
import com.galdanix.runtime.model.ShaderConfigBase;

import java.util.List;

public interface IOperationCommonCallback {
    void onTurboKeySet(TurboKeyUtil.TurboKeyConfig turboKeyConfig);

    void onMouseSpeedChange(int mouseSpeed);

    void refreshController();

    void onVirtualPadStatusChange(boolean enabled);

    void onKeyThemeChange();

    void onCoreSetting(Runnable gameResetRunnable);

    void onCoreSettingComplete();

    void onAudioSet(boolean enabled);

    void onShakeSet(boolean enabled);

    void onRestartGame();

    void onClose();

    void onFrameSpeedRangeChange(int[] speedRange);

    void setScreenMode(int screenMode);

    int getCurrentScreenMode();

    void exitGame();

    void onScreenShot();

    void onShaderFilterSet(List<ShaderConfigBase> shaderList, boolean enabled);

    void onRollBackSettingChange(boolean enabled, int firstValue, int secondValue);

    void onRotatingScreen(EmuConfig.ScreenOrientationConfig orientationConfig);
}
