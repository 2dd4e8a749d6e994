// Stand-in for the J2ME engine (javax.microedition, not available here): the running MIDlet's life cycle, recorded as a state.
package javax.microedition.shell;

/**
 * Records which MIDlet was started and where it is in its life cycle; no MIDlet code runs here.
 * States: 0 none started, 1 running, 2 paused, 3 destroyed. Pausing works only while running and
 * resuming only while paused; destroying works from any state.
 */
public final class MidletThread {

    private static final int NONE = 0;
    public static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int DESTROYED = 3;

    private static int runningState = NONE;
    private static MicroLoader loader;
    private static String midletClassName;

    private MidletThread() {
    }

    /**
     * Starts the named MIDlet of the loader's game, replacing any MIDlet started before.
     */
    public static synchronized void create(MicroLoader microLoader, String className) {
        if (microLoader == null || className == null) {
            throw new IllegalArgumentException("loader and MIDlet class are required");
        }
        loader = microLoader;
        midletClassName = className;
        runningState = RUNNING;
    }

    public static synchronized void pauseApp() {
        if (runningState == RUNNING) {
            runningState = PAUSED;
        }
    }

    public static synchronized void resumeApp() {
        if (runningState == PAUSED) {
            runningState = RUNNING;
        }
    }

    /**
     * The MIDlet is destroyed whether or not unconditional is set.
     */
    public static synchronized void destroyApp(boolean unconditional) {
        runningState = DESTROYED;
    }

    /**
     * Called when the MIDlet has ended by itself.
     */
    public static synchronized void notifyDestroyed() {
        runningState = DESTROYED;
    }

    public static synchronized int getRunningState() {
        return runningState;
    }

    /**
     * The class of the MIDlet started last, or null when none was started.
     */
    public static synchronized String getMidletClassName() {
        return midletClassName;
    }
}
