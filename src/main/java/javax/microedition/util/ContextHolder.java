package javax.microedition.util;

import android.app.Application;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the J2ME engine the application and the game screen it runs in, and passes activity
 * results on to whoever in the engine started an activity for one.
 */
public final class ContextHolder {

    /**
     * Gets the results of activities the engine started (file pickers, camera and the like).
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static Application application;
    // Weak, so a finished game screen is not kept alive by the engine.
    private static WeakReference<IJ2meGameActivity> currentActivity = new WeakReference<>(null);
    private static final List<ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();

    private ContextHolder() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static void setCurrentActivity(IJ2meGameActivity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * @return The game screen set last, or null once it is gone.
     */
    public static IJ2meGameActivity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void addActivityResultListener(ActivityResultListener listener) {
        if (listener != null && !resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    public static void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Called by the game screen's onActivityResult; every registered listener gets the result.
     */
    public static void notifyOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
