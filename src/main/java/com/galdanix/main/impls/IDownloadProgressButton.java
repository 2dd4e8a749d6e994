/*
 * The button contract the progress listeners drive: text, progress, and a tag for matching.
 */
package com.galdanix.main.impls;

public interface IDownloadProgressButton {
    void setCurrentText(CharSequence text);

    void setCurrentText(CharSequence text, String extra);

    void setProgress(float progress);

    Object getTag();
}
