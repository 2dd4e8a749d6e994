/*
 * Streams an HTTP GET made with CURL through an in-memory pipe. get builds the request and starts
 * the transfer on a shared pool thread that writes into a PipedOutputStream. It returns at once
 * with a stream that reads the other end. A failure on the transfer thread is stored and raised by
 * the reader's next read. cancel sets a permanent flag and closes the read end; only the transfer
 * started by the latest get is tracked for that.
 */
package com.galdanix.main.utils.glidehelp;

import com.galdanix.runtime.utils.CURL;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class LibCurlBackend implements HttpBackend{

    /**
     * At most 64 KiB of unread data sits in the pipe; when it is full the writing thread blocks,
     * so a slow reader slows the transfer.
     */
    private static final int PIPE_BUFFER_SIZE = 64 * 1024;

    // 线程池：最大并发为 POOL_SIZE，核心线程空闲超时后回收
    private static final int POOL_SIZE = 8;
    /**
     * The queue is unbounded, so submit never rejects; extra transfers wait and their readers
     * block until a thread frees up. The threads are daemons, so they do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "curl-stream");
                t.setDaemon(true);
                return t;
            }
    );

    static {
        ((ThreadPoolExecutor) EXECUTOR).allowCoreThreadTimeOut(true);
    }


    /**
     * Never reset, so after cancel every later get on this instance throws.
     */
    private volatile boolean cancelled = false;
    /**
     * Each get overwrites these two fields, so cancel reaches only the most recent transfer.
     */
    private volatile Future<?> activeFuture;
    private volatile PipedInputStream activePipedIn;

    @Override
    public InputStream get(String url, Map<String,String> headers, String referrer) throws IOException {
        if(cancelled) throw new IOException("Request cancelled: "+url);
        PipedInputStream pipedIn = new PipedInputStream(PIPE_BUFFER_SIZE);
        PipedOutputStream pipedOut = new PipedOutputStream(pipedIn);
        activePipedIn = pipedIn;

        // Hands an exception from the transfer thread to whichever thread reads the returned
        // stream.
        final AtomicReference<Exception> errorRef = new AtomicReference<>();

        CURL curl = new CURL.Builder()
                .setUrl(url)
                .addHeaders(headers)
                .setReferer(referrer)
                .build();

        // The transfer runs on a pool thread because the pipe's writer must not be the reader's
        // thread, or a full pipe would block that thread forever.
        activeFuture = EXECUTOR.submit(() -> {
            try {
                curl.get(pipedOut);
            } catch (Exception e) {
                errorRef.set(e);
            } finally {
                // Closing in every case lets the reader see end of stream instead of blocking.
                // Because errorRef is set before this close, a read that returns -1 always finds
                // the error.
                try { pipedOut.close(); } catch (IOException ignored){}
            }
        });
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // A transfer error or a cancel is raised even if bytes are still buffered in the
                // pipe, and at the end of the stream (an error that arrives during the read).
                checkError();
                return atEnd(pipedIn.read());
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                checkError();
                return atEnd(pipedIn.read(b, off, len));
            }

            // Checks again on -1 because the transfer may have failed and closed the pipe between
            // the first check and the read.
            private int atEnd(int read) throws IOException {
                if(read < 0) checkError();
                return read;
            }

            @Override
            public void close() throws IOException {
                // 关闭读端后，写线程中的 pipedOut.write 会抛出 IOException
                pipedIn.close();
            }

            private void checkError() throws IOException {
                if(cancelled) throw new IOException("Request cancelled");
                Exception e = errorRef.get();
                if(e != null) {
                    // Non-IO exceptions are wrapped so the stream keeps the IOException contract
                    // and their message and cause are kept.
                    throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public void cancel(){
        cancelled = true;
        cleanup();
    }

    private void cleanup(){
        Future<?> future = activeFuture;
        if(future != null){
            // cancel(false) does not interrupt a running transfer; closing the read end below is
            // what makes the writer's next write fail and end the task.
            future.cancel(false);
            activeFuture = null;
        }
        PipedInputStream pin = activePipedIn;
        if(pin != null){
            try {
                pin.close();
            } catch (IOException e) {
                // ignore
            }
            activePipedIn = null;
        }
    }


}
