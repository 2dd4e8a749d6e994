/*
 * Describes one emulator category for display: label, system id and icon resource name. It also
 * supplies the list of categories to show. loadDisplayList prefers a JSON list saved in MMKV and
 * falls back to a built-in list when nothing usable is stored.
 */
package com.galdanix.main.entitys;

import android.text.TextUtils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class EmuTypes {
    /**
     * Part of the MMKV key, so the stored key is "emu_type_display_1.2". Changing this value makes
     * lists saved under an older key be ignored.
     */
    public static final String VERSION = "1.2";
    /**
     * 显示名称
     */
    private String name;
    /**
     * 模拟器类型
     */
    private EmuSystemId systemID;
    /**
     * 资源名称
     */
    private String icon;

    /**
     * Returns the saved list only when it is non-empty text that parses to a non-empty list. A
     * missing or empty value, a null or empty parse result, or any parse exception falls through
     * to the defaults.
     */
    public static List<EmuTypes> loadDisplayList(){
        String emuTypeDisplayData = MMKVUtils.defaultMMKV().getString("emu_type_display_" + VERSION, null);
        List<EmuTypes> emuTypeList = null;
        if(!TextUtils.isEmpty(emuTypeDisplayData)){
            Gson gson = new Gson();
            try {
                // Gson needs the full generic type to build EmuTypes elements instead of raw maps,
                // so a TypeToken subclass carries List<EmuTypes>.
                emuTypeList = gson.fromJson(emuTypeDisplayData, new TypeToken<List<EmuTypes>>(){}.getType());
                if(emuTypeList != null && emuTypeList.size() > 0){
                    return emuTypeList;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The built-in list holds 20 entries in display order. It is returned but not written back
        // to MMKV, so the next call repeats the same lookup.
        emuTypeList = new ArrayList<>();
        emuTypeList.add(new EmuTypes("街机", EmuSystemId.ARCADE, "icon_start_type_arcade"));

        emuTypeList.add(new EmuTypes("3DS", EmuSystemId.CITRA, "icon_start_type_3ds"));

        emuTypeList.add(new EmuTypes("WII", EmuSystemId.WII, "icon_start_type_wii"));

        emuTypeList.add(new EmuTypes("PS2", EmuSystemId.PS2, "icon_start_type_ps2"));

        emuTypeList.add(new EmuTypes("NGC", EmuSystemId.NGC, "icon_start_type_ngc"));

        emuTypeList.add(new EmuTypes("DC", EmuSystemId.DC, "icon_start_type_dc"));

        emuTypeList.add(new EmuTypes("PSP", EmuSystemId.PSP, "icon_start_type_psp"));

        // The label "PS1" maps to EmuSystemId.PS and uses the psx icon resource.
        emuTypeList.add(new EmuTypes("PS1", EmuSystemId.PS, "icon_start_type_psx"));

        emuTypeList.add(new EmuTypes("FC", EmuSystemId.FC, "icon_start_type_fc"));

        emuTypeList.add(new EmuTypes("SFC", EmuSystemId.SFC, "icon_start_type_sfc"));

        emuTypeList.add(new EmuTypes("SS", EmuSystemId.SS, "icon_start_type_ss"));

        emuTypeList.add(new EmuTypes("DOS", EmuSystemId.DOS, "icon_start_type_dos"));

        emuTypeList.add(new EmuTypes("N64", EmuSystemId.N64, "icon_start_type_n64"));

        emuTypeList.add(new EmuTypes("MD", EmuSystemId.MD, "icon_start_type_md"));

        emuTypeList.add(new EmuTypes("GBA", EmuSystemId.GBA, "icon_start_type_gba"));

        emuTypeList.add(new EmuTypes("GBC", EmuSystemId.GBC, "icon_start_type_gbc"));

        emuTypeList.add(new EmuTypes("WSC", EmuSystemId.WSC, "icon_start_type_wsc"));

        emuTypeList.add(new EmuTypes("NDS", EmuSystemId.NDS, "icon_start_type_nds"));

        emuTypeList.add(new EmuTypes("JAVA", EmuSystemId.JAVA, "icon_start_type_java"));

        emuTypeList.add(new EmuTypes("PCE", EmuSystemId.PCE, "icon_start_type_pce"));

        return emuTypeList;
    }

    public EmuTypes(String name, EmuSystemId systemID, String icon) {
        this.systemID = systemID;
        this.name = name;
        this.icon = icon;
    }

    public EmuSystemId getSystemID() {
        return systemID;
    }

    public void setSystemID(EmuSystemId systemID) {
        this.systemID = systemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
