/*
 * Records the chosen shader for three slots (special effect, HQ, colour) as indices passed to
 * ShaderManager, along with a linear-filter value and uniform overrides. It is saved inside
 * EmuConfig's JSON. The same Gson form drives equals, hashCode and clone, so two configs match
 * exactly when their JSON text matches.
 */
package com.galdanix.main.config;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.utils.ShaderManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmuShaderConfig implements Serializable, Cloneable {
    private int specialEffectShaderIndex; //特效
    private int hqShaderIndex;   //高清
    private int lutShaderIndex; //色彩

    /**
     * Starts at -1, while the three indices start at 0; the getter and setter only store the
     * value.
     */
    private int shaderLinerFilter = -1;

    // shader参数.
    private List<List<ShaderManager.UniformEntry>>[] shaderUniformsOverride = new ArrayList[3] ;

    public EmuShaderConfig() {
    }

    public void setSpecialEffectShaderIndex(int specialEffectShaderIndex) {
        this.specialEffectShaderIndex = specialEffectShaderIndex;
    }

    public void setHqShaderIndex(int hqShaderIndex) {
        this.hqShaderIndex = hqShaderIndex;
    }

    public void setLutShaderIndex(int lutShaderIndex) {
        this.lutShaderIndex = lutShaderIndex;
    }

    public int getSpecialEffectShaderIndex() {
        return specialEffectShaderIndex;
    }

    public int getHqShaderIndex() {
        return hqShaderIndex;
    }
    public int getLutShaderIndex() {
        return lutShaderIndex;
    }

    public int getShaderLinerFilter() {
        return shaderLinerFilter;
    }

    public List<List<ShaderManager.UniformEntry>>[] getShaderUniformsOverride() {
        return shaderUniformsOverride;
    }

    public void setShaderUniformsOverride(List<List<ShaderManager.UniformEntry>>[] shaderUniformsOverride) {
        this.shaderUniformsOverride = shaderUniformsOverride;
    }

    public void setShaderLinerFilter(int shaderLinerFilter) {
        this.shaderLinerFilter = shaderLinerFilter;
    }

    /**
     * Depends only on the system id: it returns true for PS, PSP, DC, N64 and SS and false
     * otherwise. It neither reads nor sets shaderLinerFilter.
     */
    public boolean generateShaderLinearFilter(EmuSystem gameSystem){

        //ps psp dc n64 ss默认开了
        return gameSystem.getSystemId() == EmuSystemId.PS || gameSystem.getSystemId() == EmuSystemId.PSP
                || gameSystem.getSystemId() == EmuSystemId.DC || gameSystem.getSystemId() == EmuSystemId.N64 || gameSystem.getSystemId() == EmuSystemId.SS;
    }
    public String getDisplay(){
        String hqShaderName = ShaderManager.getInstance().getHQShaderName(hqShaderIndex);
        String specialEffectShaderName = ShaderManager.getInstance().getSpecialEffectShaderName(specialEffectShaderIndex);
        String lutShaderName = ShaderManager.getInstance().getLutShaderName(lutShaderIndex);
        hqShaderName = hqShaderName == null ? "" : hqShaderName;
        specialEffectShaderName = specialEffectShaderName == null ? "" : specialEffectShaderName;
        lutShaderName = lutShaderName == null ? "" : lutShaderName;

        // Empty names leave stray separators. For example, names A, null, C give A++C, which keeps
        // its inner ++, while null, X, null give +X+, which is trimmed to X.
        String display = hqShaderName + "+" + specialEffectShaderName + "+" + lutShaderName;

        // 去掉首尾多余的 '+'
        while (!TextUtils.isEmpty(display) && display.charAt(0) == '+'){
            display = display.substring(1);
        }

        while (!TextUtils.isEmpty(display) && display.charAt(display.length()-1) == '+'){
            display = display.substring(0, display.length() - 1);
        }

        // When all three names are null or empty, ++ is trimmed to nothing and 无 is returned.
        return TextUtils.isEmpty(display) ? "无" : display;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof EmuShaderConfig)){
            return false;
        }

        // Compares the JSON text of both objects, so every serialized field, including the uniform
        // override lists, counts.
        final Gson gson = new Gson();
        String json1 = gson.toJson(this);
        String json2 = gson.toJson(obj);
        return json1.equals(json2);

    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares, so equal objects get equal hashes.
        return new Gson().toJson(this).hashCode();
    }

    @Override
    public EmuShaderConfig clone(){
        // Uses a JSON round trip instead of super.clone, so the copy gets its own override array,
        // lists and entries.
        final Gson gson = new Gson();
        String json1 = gson.toJson(this);
        return gson.fromJson(json1, EmuShaderConfig.class);
    }

    public static EmuShaderConfig copyOf(EmuShaderConfig shaderConfig){
        // A null config gives null instead of an exception.
        if (shaderConfig == null)return null;
        return shaderConfig.clone();
    }
}
