/*
 * Contract for a host activity that holds the current Displayable, reports visibility, runs
 * UI-thread work and exposes its root view.
 */
package javax.microedition.util;

import android.app.Activity;
import android.widget.FrameLayout;

import javax.microedition.lcdui.Displayable;

public interface IJ2meGameActivity {
    void setCurrent(Displayable d);

    Displayable getCurrent();

    boolean isVisible();

    void runOnUiThread(Runnable r);

    FrameLayout getRootView();

    Activity getContext();
}
