// Stand-in for the GaldaNixUtils native library (ShaderManager's natives), as a Robolectric shadow: the HQ, special effect and LUT shader lists of stubs/data/shaders/shaders.json.
package shadows.galdanixutils;

import com.galdanix.runtime.model.LutShaderConfig;
import com.galdanix.runtime.model.ShaderConfig;
import com.galdanix.runtime.utils.ShaderManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app numbers each list from 1 and keeps 0 for "none" (GameShaderFragment puts "无" in
 * front of the names), so index i of getHQShader, getHQShaderName and getDefaultShaderUniforms
 * is entry i - 1 of the list; 0 or an index past the end answers null. Shader sources and LUT
 * images are handed over as file paths (isFile true) into the data folder.
 */
@Implements(ShaderManager.class)
public class ShadowShaderManager {

    static final int TYPE_HQ = 0;
    static final int TYPE_SPECIAL_EFFECT = 1;
    static final int TYPE_LUT = 2;

    private static Lists lists;

    @Implementation
    protected static long init(ShaderManager shaderManager) {
        lists();
        return 1;
    }

    @Implementation
    protected void destroy() {
        synchronized (ShadowShaderManager.class) {
            lists = null;
        }
    }

    @Implementation
    protected String[] getHQShaderNames() {
        return names(lists().hq);
    }

    @Implementation
    protected ShaderConfig getHQShader(int index) {
        return shader(lists().hq, index, TYPE_HQ);
    }

    @Implementation
    protected String getHQShaderName(int index) {
        Entry entry = entry(lists().hq, index);
        return entry == null ? null : entry.name;
    }

    @Implementation
    protected String[] getSpecialEffectShaderNames() {
        return names(lists().effect);
    }

    @Implementation
    protected ShaderConfig getSpecialEffectShader(int index) {
        return shader(lists().effect, index, TYPE_SPECIAL_EFFECT);
    }

    @Implementation
    protected String getSpecialEffectShaderName(int index) {
        Entry entry = entry(lists().effect, index);
        return entry == null ? null : entry.name;
    }

    @Implementation
    protected String[] getLutShaderNames() {
        return names(lists().lut);
    }

    @Implementation
    protected LutShaderConfig getLutShader(int index) {
        Entry entry = entry(lists().lut, index);
        if (entry == null || entry.lut == null) {
            return null;
        }
        return new LutShaderConfig(path(entry.lut), Math.max(1, entry.scale), TYPE_LUT);
    }

    @Implementation
    protected String getLutShaderName(int index) {
        Entry entry = entry(lists().lut, index);
        return entry == null ? null : entry.name;
    }

    @Implementation
    protected Map<String, Float> getDefaultShaderUniforms(int type, int shaderIndex) {
        List<Entry> list;
        if (type == TYPE_HQ) {
            list = lists().hq;
        } else if (type == TYPE_SPECIAL_EFFECT) {
            list = lists().effect;
        } else if (type == TYPE_LUT) {
            list = lists().lut;
        } else {
            return null;
        }
        Entry entry = entry(list, shaderIndex);
        if (entry == null || entry.uniforms == null || entry.uniforms.isEmpty()) {
            return null;
        }
        return new LinkedHashMap<>(entry.uniforms);
    }

    @Resetter
    public static void reset() {
        synchronized (ShadowShaderManager.class) {
            lists = null;
        }
    }

    // ---- helpers ----

    private static synchronized Lists lists() {
        if (lists == null) {
            JsonElement json = ShadowEmuSystemManager.readJson("shaders/shaders.json");
            Lists loaded = json == null ? null : new Gson().fromJson(json, Lists.class);
            if (loaded == null) {
                loaded = new Lists();
            }
            if (loaded.hq == null) {
                loaded.hq = new ArrayList<>();
            }
            if (loaded.effect == null) {
                loaded.effect = new ArrayList<>();
            }
            if (loaded.lut == null) {
                loaded.lut = new ArrayList<>();
            }
            lists = loaded;
        }
        return lists;
    }

    private static String[] names(List<Entry> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name;
        }
        return names;
    }

    private static Entry entry(List<Entry> list, int index) {
        return index < 1 || index > list.size() ? null : list.get(index - 1);
    }

    private static ShaderConfig shader(List<Entry> list, int index, int type) {
        Entry entry = entry(list, index);
        if (entry == null || entry.fsh == null) {
            return null;
        }
        return new ShaderConfig(path(entry.vsh), path(entry.fsh), Math.max(1, entry.scale), entry.linear, true, type);
    }

    private static String path(String relative) {
        if (relative == null) {
            return null;
        }
        return new File(ShadowEmuSystemManager.dataFile("shaders"), relative).getAbsolutePath();
    }

    static class Lists {
        List<Entry> hq;
        List<Entry> effect;
        List<Entry> lut;
    }

    static class Entry {
        String name;
        String vsh;
        String fsh;
        String lut;
        int scale;
        boolean linear;
        LinkedHashMap<String, Float> uniforms;
    }
}
