/*
 * Shader configuration holding a lut path, a scale value, and a caller-supplied type that getType
 * returns unchanged.
 */
package com.galdanix.runtime.model;

public class LutShaderConfig extends ShaderConfigBase {

    private final String lutPath;
    private final int scaleRadio;
    private int type;

    public LutShaderConfig(String lutPath, int scaleRadio, int type) {
        this.lutPath = lutPath;
        this.scaleRadio = scaleRadio;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }
}
