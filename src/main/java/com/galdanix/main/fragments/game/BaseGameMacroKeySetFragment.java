/*
 * Reads the key configuration passed in the fragment arguments under "KeyConfiguration" so that
 * macro-key pages can check whether a custom key label is already taken and can build the list of
 * buttons a macro may use. obtainKeyProperties walks the original normal keys. A key with a
 * non-empty extra string adds every code/name pair it lists. Any other key is mapped through
 * obtainMacroKeyProperty from its first key code to a short button id, and keys with no mapping
 * are dropped.
 */
package com.galdanix.main.fragments.game;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.galdanix.main.dialogs.MacroKeyProperty;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGameMacroKeySetFragment extends BaseGameMenuFragment {

    /**
     * Null until setMacroKeySetCallback is called, so subclasses must check it before use.
     */
    protected IMacroKeySetCallback macroKeySetCallback;

    public void setMacroKeySetCallback(IMacroKeySetCallback macroKeySetCallback) {
        this.macroKeySetCallback = macroKeySetCallback;
    }

    /**
     * 判断是否自定义名称是否已经使用，防止冲突
     *
     * @param text 新设置的名称
     */
    protected EmuKeyProperties isKeyNameAlreadyInUse(String text) {
        // Needs arguments holding a BaseEmuKeysConfigure under "KeyConfiguration"; without
        // arguments getArguments() returns null and this line throws.
        BaseEmuKeysConfigure keysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        // Compares against getKeyInfoText, not getKeyText, and returns the first matching
        // property; null means the name is free.
        return keysConfigure.loadEmuKeyProperties().stream().filter(properties -> {
            return properties.getKeyInfoText().equals(text);
        }).findAny().orElse(null);
    }

    private MacroKeyProperty obtainMacroKeyProperty(EmuKeyProperties properties) {
        // Only the first key code decides the mapping, so a key bound to several codes is listed
        // under its first one; for example KEYCODE_BUTTON_THUMBL becomes "l3" with the key's own
        // text.
        switch (properties.getKeyCode()[0]) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return new MacroKeyProperty("a", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_B:
                return new MacroKeyProperty("b", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_X:
                return new MacroKeyProperty("x", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_Y:
                return new MacroKeyProperty("y", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_L1:
                return new MacroKeyProperty("l1", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_R1:
                return new MacroKeyProperty("r1", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_L2:
                return new MacroKeyProperty("l2", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_R2:
                return new MacroKeyProperty("r2", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return new MacroKeyProperty("l3", properties.getKeyText());
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return new MacroKeyProperty("r3", properties.getKeyText());

        }
        // D-pad, start, select and any other code fall through to null, which obtainKeyProperties
        // skips.
        return null;
    }

    protected List<MacroKeyProperty> obtainKeyProperties() {
        BaseEmuKeysConfigure keysConfigure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        List<EmuKeyProperties> props = keysConfigure.getOriginalNormalKeyProperties();
        List<MacroKeyProperty> macroKeyProperties = new ArrayList<>();
        for (EmuKeyProperties properties : props) {
            if (!TextUtils.isEmpty(properties.getExtra())) {
                // extra 格式: 键码列表|键名列表
                String[] str = properties.getExtra().split("\\|");
                // Codes and names are paired by index, so the name list needs at least as many
                // entries as the code list; for example "a,b|Jump,Kick" adds ("a","Jump") and
                // ("b","Kick").
                String[] keyCodes = str[0].split(",");
                String[] keyTexts = str[1].split(",");
                for (int i = 0; i < keyCodes.length; i++) {
                    macroKeyProperties.add(new MacroKeyProperty(keyCodes[i], keyTexts[i]));
                }
            } else {
                // Keys without extra data yield at most one entry each.
                MacroKeyProperty macroKeyProperty = obtainMacroKeyProperty(properties);
                if (macroKeyProperty == null) {
                    continue;
                }
                macroKeyProperties.add(macroKeyProperty);
            }
        }
        return macroKeyProperties;
    }

}
