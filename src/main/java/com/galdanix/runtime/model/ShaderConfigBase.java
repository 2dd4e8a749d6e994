/*
 * Base for shader configurations: each subclass reports a type, and all share uniform overrides
 * kept as parallel key and value arrays.
 */
package com.galdanix.runtime.model;

import java.util.Map;

public abstract class ShaderConfigBase {

    /**
     * Rebuilds both arrays on each call, pairing each key and value at the same index in map
     * iteration order; a null value throws NullPointerException when unboxed.
     */
    public void setUniformsOverride(Map<String, Float> items) {
        uniformsKeys = new String[items.size()];
        uniformsValues = new float[items.size()];
        int i = 0;
        for (Map.Entry<String, Float> entry : items.entrySet()) {
            uniformsKeys[i] = entry.getKey();
            uniformsValues[i] = entry.getValue();
            i ++;
        }
    }

    private String[] uniformsKeys;
    private float[] uniformsValues;

    public abstract int getType();
}
