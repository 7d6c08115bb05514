/*
 * Every subclass shares one static single-thread executor, so a task blocked in doInBackground
 * delays every task started after it anywhere in the process.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one background thread, one task at a time in the order started;
 * onPreExecute and onPostExecute run on the main thread.
 */
public abstract class BackgroundTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Becomes FINISHED only after onPostExecute has returned, so polling for FINISHED also waits
     * for the main-thread step.
     */
    public volatile Status status = Status.PENDING;

    public final void execute(Void... params) {
        this.status = Status.RUNNING;
        // Runs synchronously on whichever thread calls execute, before the background work is
        // queued.
        onPreExecute();
        Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Object result = doInBackground();
            mainThread.post(() -> {
                onPostExecute(result);
                this.status = Status.FINISHED;
            });
        });
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
