// Stand-in for the J2ME engine (javax.microedition, not available here): posts engine events to the game screen's UI thread.
package javax.microedition.lcdui;

import javax.microedition.lcdui.event.SimpleEvent;
import javax.microedition.util.IJ2meGameActivity;

/**
 * Runs events on the UI thread of the game screen the MicroLoader was created with. It goes
 * through IJ2meGameActivity.runOnUiThread only (a plain Runnable), so no Android class is touched
 * here: the event is queued when posted from another thread and runs at once when posted from the
 * UI thread. With no game screen registered the event runs at once on the calling thread.
 */
public final class ViewHandler {

    private static IJ2meGameActivity activity;

    private ViewHandler() {
    }

    /**
     * Registers the game screen that events and displayable views belong to (the MicroLoader does
     * this when it is created).
     */
    public static synchronized void setActivity(IJ2meGameActivity gameActivity) {
        activity = gameActivity;
    }

    public static synchronized IJ2meGameActivity getActivity() {
        return activity;
    }

    public static void postEvent(SimpleEvent event) {
        if (event == null) {
            return;
        }
        IJ2meGameActivity target = getActivity();
        if (target != null) {
            target.runOnUiThread(event::process);
        } else {
            event.process();
        }
    }
}
