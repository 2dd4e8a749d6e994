// Stand-in for Tencent COS XML SDK (not served): one running upload, copying on a background thread and reporting progress, state and result to its listeners.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The copy starts as soon as the task is made, which may be before the caller has set its
 * listeners (a small local copy can finish first). So every event (progress, state change,
 * outcome) is recorded, and each listener is handed, in order, all events it has not seen yet,
 * including ones from before it was set. Listeners are called on one background callback thread,
 * one event at a time.
 */
public class COSXMLUploadTask {

    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cos-local-upload-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cos-local-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    private final CosXmlService service;
    private final PutObjectRequest request;

    private final List<Object> events = new ArrayList<>();
    private CosXmlProgressListener progressListener;
    private int progressSeen;
    private CosXmlResultListener resultListener;
    private int resultSeen;
    private TransferStateListener stateListener;
    private int stateSeen;

    COSXMLUploadTask(CosXmlService service, PutObjectRequest request) {
        this.service = service;
        this.request = request;
        events.add(TransferState.WAITING);
    }

    void start() {
        workers.execute(this::run);
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        synchronized (this) {
            progressListener = listener;
            progressSeen = 0;
        }
        scheduleDelivery();
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            resultListener = listener;
            resultSeen = 0;
        }
        scheduleDelivery();
    }

    public void setTransferStateListener(TransferStateListener listener) {
        synchronized (this) {
            stateListener = listener;
            stateSeen = 0;
        }
        scheduleDelivery();
    }

    private void run() {
        record(TransferState.IN_PROGRESS);
        try {
            CosXmlResult stored = service.putObject(request, (complete, target) -> record(new long[]{complete, target}));
            COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
            result.accessUrl = stored.accessUrl;
            record(TransferState.COMPLETED);
            record(result);
        } catch (CosXmlClientException e) {
            record(TransferState.FAILED);
            record(e);
        } catch (RuntimeException e) {
            record(TransferState.FAILED);
            record(new CosXmlClientException(-1, "upload failed: " + e, e));
        }
    }

    private void record(Object event) {
        synchronized (this) {
            events.add(event);
        }
        scheduleDelivery();
    }

    private void scheduleDelivery() {
        callbacks.execute(this::deliver);
    }

    /**
     * Runs only on the callback thread, so deliveries never overlap or reorder.
     */
    private void deliver() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            final CosXmlProgressListener progress = progressListener;
            final CosXmlResultListener outcome = resultListener;
            final TransferStateListener state = stateListener;
            for (int i = 0; i < events.size(); i++) {
                final Object event = events.get(i);
                if (event instanceof long[]) {
                    if (progress != null && i >= progressSeen) {
                        final long[] values = (long[]) event;
                        calls.add(() -> progress.onProgress(values[0], values[1]));
                    }
                } else if (event instanceof TransferState) {
                    if (state != null && i >= stateSeen) {
                        calls.add(() -> state.onStateChanged((TransferState) event));
                    }
                } else if (outcome != null && i >= resultSeen) {
                    if (event instanceof COSXMLUploadTaskResult) {
                        calls.add(() -> outcome.onSuccess(request, (COSXMLUploadTaskResult) event));
                    } else {
                        calls.add(() -> outcome.onFail(request, (CosXmlClientException) event, null));
                    }
                }
            }
            if (progress != null) {
                progressSeen = events.size();
            }
            if (state != null) {
                stateSeen = events.size();
            }
            if (outcome != null) {
                resultSeen = events.size();
            }
        }
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (RuntimeException e) {
                // A throwing listener must not stop the other callbacks.
                e.printStackTrace();
            }
        }
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }
}
