// Stand-in for the J2ME engine (javax.microedition, not available here): a silent player that keeps its J2ME life-cycle state and volume.
package javax.microedition.media;

/**
 * Holds sound data and walks the J2ME states UNREALIZED -> REALIZED -> PREFETCHED -> STARTED,
 * back to PREFETCHED on stop, and CLOSED for good on close. Each step also does the ones before
 * it. While audio is disabled in Manager, start() stops at PREFETCHED; it still makes this the
 * current audio player, so enabling audio and starting it again plays on. Any call but close()
 * or getState() on a closed player throws IllegalStateException.
 */
public class Player {

    public static final int CLOSED = 0;
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    /** The sound data read by Manager.createPlayer; nothing decodes it here. */
    private final byte[] data;
    private final String contentType;
    private int state = UNREALIZED;
    private int volume = 100;

    Player(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (Manager.isAudioEnabled()) {
                state = STARTED;
            }
        }
        Manager.playerStarted(this);
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void close() {
        synchronized (this) {
            state = CLOSED;
        }
        Manager.playerClosed(this);
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        checkOpen();
        return contentType;
    }

    /**
     * Sets the volume, kept between 0 and 100, and returns the value set.
     */
    public synchronized int setVolume(int level) {
        checkOpen();
        volume = Math.max(0, Math.min(100, level));
        return volume;
    }

    public synchronized int getVolume() {
        checkOpen();
        return volume;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }
}
