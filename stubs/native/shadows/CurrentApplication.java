// Helper of the native stand-ins (Robolectric shadows): the running test's application, which scopes their process-wide state, since custom shadows' @Resetter is not run between tests.
package shadows;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

public final class CurrentApplication {

    private CurrentApplication() {
    }

    /** The running test's application, or null when there is none. */
    public static Application get() {
        try {
            return RuntimeEnvironment.getApplication();
        } catch (Throwable t) {
            return null;
        }
    }
}
