/*
 * Instances of this type come back in arrays from NativeLibrary's pad and USB binding queries.
 */
package xyz.calvevia.android;

public class InputBindingInfo {
    public InputBindingInfo(String name, String viewName, int icon, int bindCount, int binds) {}
}
