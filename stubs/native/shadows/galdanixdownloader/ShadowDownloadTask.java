// Stand-in for the GaldaNixDownloader native library (DownloadTask's natives), as a Robolectric shadow: the settings of one task and its control (queue, start, startAndWait, stop, cancel, lines); the work is done by DownloaderEngine.
package shadows.galdanixdownloader;

import com.galdanix.runtime.downloader.DownloadTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Status reaches Java through DownloadTask's private onDownloadStatusChanged, called on the
 * engine's background event thread in the order of the state changes (see DownloaderEngine).
 * The setters take effect at the next start; start and queue on a task that already waits or
 * runs do nothing.
 */
@Implements(DownloadTask.class)
public class ShadowDownloadTask {

    @RealObject
    private DownloadTask real;

    private DownloaderEngine.TaskState state() {
        return DownloaderEngine.get().state(real);
    }

    /** Recorded (the record's thread count becomes 4); the transfer uses one connection. */
    @Implementation
    protected void enableMultiThread() {
        state().enableMultiThread();
    }

    /** Starts or resumes now, outside the queue's limit: WAITING, START, LOAD_URL, RUNNING..., FINISH. */
    @Implementation
    protected void start() {
        state().begin(true);
    }

    /** Like start, then blocks until the task has ended (FINISH, ERROR, PAUSE or CANCEL sent). */
    @Implementation
    protected void startAndWait() {
        state().beginAndWait();
    }

    /** WAITING now; starts when fewer than stubs.download.maxActive (3) transfers run. */
    @Implementation
    protected void queue() {
        state().begin(false);
    }

    /** Stops the transfer for good and deletes the partial file; CANCEL (only if a record exists). */
    @Implementation
    protected void cancel() {
        state().cancel();
    }

    /** Pauses: the connection is closed, the bytes stay on disk, PAUSE; returns once stopped. */
    @Implementation
    protected void stop() {
        state().stop();
    }

    /** Pauses like stop and drops the task object; the next getDownloadTask makes a new one. */
    @Implementation
    protected void destroy() {
        state().destroy();
    }

    @Implementation
    protected void setVerifyHash(String verifyHash) {
        state().setVerifyHash(verifyHash);
    }

    @Implementation
    protected void setDisplayName(String displayName) {
        state().setDisplayName(displayName);
    }

    @Implementation
    protected void setVerifySize(long size) {
        state().setVerifySize(size);
    }

    /** A bare file name (the downloader builds the URL) or a full http/https/file URL. */
    @Implementation
    protected void setUrl(String url) {
        state().setUrl(url);
    }

    @Implementation
    protected void setReferer(String referer) {
        state().setReferer(referer);
    }

    @Implementation
    protected void setSavePath(String path) {
        state().setSavePath(path);
    }

    @Implementation
    protected void setDownloadType(int downloadType) {
        state().setType(downloadType);
    }

    @Implementation
    protected int getCurrentDownloadChannel() {
        return state().currentLine();
    }

    /** 0 normal, 1 high speed; during a transfer: UPDATE_CHANNEL, then on from the bytes on disk. */
    @Implementation
    protected void setCurrentDownloadChannel(int channel) {
        state().setLine(channel);
    }

    /** 2 when the downloader builds the URL from a file name, 1 for a full URL. */
    @Implementation
    protected int getDownloadChannelCount() {
        return state().lineCount();
    }
}
