/*
 * Bridges native shader storage to Java: native methods supply gradient, special-effect and LUT
 * shader configs plus their default uniforms, and buildShaderConfigs combines one shader of each
 * kind with uniform values. Uniform values come from a per-category array of per-shader
 * UniformEntry lists when one is present, otherwise from the native defaults. Both paths key the
 * result by the uniform name before "|". The single instance is created lazily through getInstance
 * and passes itself to native init on construction.
 */
package com.galdanix.runtime.utils;

import com.galdanix.runtime.model.LutShaderConfig;
import com.galdanix.runtime.model.ShaderConfig;
import com.galdanix.runtime.model.ShaderConfigBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShaderManager {

    /**
     * A uniform value chosen for a shader, with its name and display name split out of one
     * combined key.
     */
    public static class UniformEntry implements Serializable {
        public String name;          //uniform变量名称
        public float value;          //uniform值
        public String displayName;   //uniform显示名称

        public UniformEntry(String key, float value) {
            // The key must contain "|": "uBright|Brightness" gives name "uBright" and displayName
            // "Brightness". Parts after the second are ignored. A key without "|" leaves kv with
            // one element, and kv[1] then throws ArrayIndexOutOfBoundsException.
            String[] kv = key.split("\\|");
            this.name = kv[0];
            this.displayName = kv[1];
            this.value = value;
        }
    }

    private static class ShaderManagerHolder {
        private static final ShaderManager INSTANCE = new ShaderManager();
    }

    /**
     * Native setup that receives this instance; the returned long is not kept here.
     */
    public static native long init(ShaderManager shaderManager);

    public native void destroy();

    /**
     * Private, so the only instance is the one built by the holder class.
     */
    private ShaderManager() {
        init(this);
    }


    /**
     * 获取渐变shader列表
     */
    public native String[] getHQShaderNames();

    /**
     * 获取渐变shader
     */
    public native ShaderConfig getHQShader(int index);

    /**
     * 获取渐变shader名称
     */
    public native String getHQShaderName(int index);

    /**
     * 获取特效shader列表
     */
    public native String[] getSpecialEffectShaderNames();

    /**
     * 获取特效shader
     */
    public native ShaderConfig getSpecialEffectShader(int index);

    /**
     * 获取特效shader名称
     */
    public native String getSpecialEffectShaderName(int index);

    /**
     * 获取Lut shader列表
     */
    public native String[] getLutShaderNames();

    /**
     * 获取LutShader
     */
    public native LutShaderConfig getLutShader(int index);

    /**
     * 获取Lut shader名称
     */
    public native String getLutShaderName(int index);


    /**
     * 获取指定Shader中的默认uniform变量
     *
     * @param type    0:渐变 1：特效 2：Lut
     * @param shaderIndex shader索引
     * @return 该shader的默认uniform变量Map（key：变量名，value：变量值）
     */
    public native Map<String, Float> getDefaultShaderUniforms(int type, int shaderIndex);


    /**
     * 获取指定shader的uniform变量（默认值或者用户选择的值）
     * 如果参数列表存在，则优先取这里的
     * 如果不存在，则取默认值
     *
     * @param shaders 已选择的uniform变量集合
     * @param type    0:渐变 1：特效 2：Lut
     * @param index   shader索引值
     */
    public Map<String, Float> getShaderUniforms(List<List<UniformEntry>>[] shaders, int type, int index) {
        // Chosen values win; null here means there is no non-empty list for this type and index.
        Map<String, Float> result = getShaderUniformsInternal(shaders, type, index);
        if (result != null) {
            return result;
        } else {
            Map<String, Float> defaultUniforms = getDefaultShaderUniforms(type, index);
            if (defaultUniforms == null) {
                return null;
            }
            // Default keys may carry a display part after "|", and only the part before it is
            // kept: "uBright|Brightness" becomes "uBright", matching the names convertKey
            // produces. A key with no "|" is kept whole, and if two keys share a prefix the later
            // one in iteration order wins.
            Map<String, Float> uniforms = new HashMap<>();
            for (Map.Entry<String, Float> entry : defaultUniforms.entrySet()) {
                String[] kv = entry.getKey().split("\\|");
                uniforms.put(kv[0], entry.getValue());
            }
            return uniforms;
        }
    }


    /**
     * type picks the category slot (0 gradient, 1 effect, 2 LUT) and index picks the shader list
     * within it. A null array, missing slot or out-of-range index returns null, so the caller
     * falls back to defaults.
     */
    public Map<String, Float> getShaderUniformsInternal(List<List<UniformEntry>>[] shaders, int type, int index) {
        if (shaders == null) {
            return null;
        }
        // An array shorter than three holds no entries for the later categories.
        if (shaders.length <= type) {
            return null;
        }

        List<List<UniformEntry>> src = shaders[type];
        if (src == null || src.isEmpty()) {
            return null;
        }

        if (index < 0 || index >= src.size()) {
            return null;
        }
        List<UniformEntry> uniformList = src.get(index);
        return convertKey(uniformList);
    }


    /**
     * 构建Shader列表
     *
     * @param transShaderId          渐变的索引
     * @param speEffectShaderId      特效的索引
     * @param lutShaderId            lut的索引
     * @param paramList              shader的uniform变量集合
     */
    public List<ShaderConfigBase> buildShaderConfigs(int transShaderId, int speEffectShaderId,
                                                     int lutShaderId, List<List<UniformEntry>>[] paramList) {
        // Each category is fetched by its own id, and a null config is skipped, so the result
        // holds zero to three shaders.
        List<ShaderConfigBase> shaders = new ArrayList<>();
        ShaderConfigBase transShader = getHQShader(transShaderId);
        if (transShader != null) {
            // The override is set on the config object the getter returned, before that object is
            // added.
            Map<String, Float> pMap = getShaderUniforms(paramList, 0, transShaderId);
            if (pMap != null) {
                transShader.setUniformsOverride(pMap);
            }
            shaders.add(transShader);
        }
        ShaderConfigBase specialEffectShader = getSpecialEffectShader(speEffectShaderId);
        if (specialEffectShader != null) {
            Map<String, Float> pMap = getShaderUniforms(paramList, 1, speEffectShaderId);
            if (pMap != null) {
                specialEffectShader.setUniformsOverride(pMap);
            }
            shaders.add(specialEffectShader);
        }
        ShaderConfigBase lutShader = getLutShader(lutShaderId);
        if (lutShader != null) {
            Map<String, Float> pMap = getShaderUniforms(paramList, 2, lutShaderId);
            if (pMap != null) {
                lutShader.setUniformsOverride(pMap);
            }
            shaders.add(lutShader);
        }
        // Sorts ascending by getType rather than keeping insertion order; List.sort is stable, so
        // equal types keep the gradient, effect, LUT order.
        shaders.sort((shaderConfigBase, t1) -> Integer.compare(shaderConfigBase.getType(), t1.getType()));
        return shaders;
    }

    /**
     * A null or empty list gives null rather than an empty map, which sends getShaderUniforms to
     * the defaults. Duplicate names keep the last entry's value.
     */
    private Map<String, Float> convertKey(List<UniformEntry> uniformList) {
        if (uniformList == null) {
            return null;
        }
        if (uniformList.isEmpty()) {
            return null;
        }
        Map<String, Float> newMap = new HashMap<>();
        for (UniformEntry entry : uniformList) {
            newMap.put(entry.name, entry.value);
        }
        return newMap;
    }


    /**
     * The holder class is initialized on the first call, so the instance and its native init are
     * created then, and only once.
     */
    public static ShaderManager getInstance() {
        return ShaderManagerHolder.INSTANCE;
    }
}
