/*
 * Shader configuration holding vsh and fsh strings, a scale value, two flags and a caller-supplied
 * type. getType returns that type, and uniform overrides come from ShaderConfigBase.
 */
package com.galdanix.runtime.model;

public class ShaderConfig extends ShaderConfigBase {

    private final String vsh;
    private final String fsh;
    private final int scaleRadio;
    private final boolean linerFilter;
    private final boolean isFile;
    private int type;

    public ShaderConfig(String vsh, String fsh, int scaleRadio, boolean linerFilter,
                            boolean isFile, int type) {
        this.vsh = vsh;
        this.fsh = fsh;
        this.scaleRadio = scaleRadio;
        this.linerFilter = linerFilter;
        this.isFile = isFile;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }
}
