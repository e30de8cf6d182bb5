package com.sollarix.utils.async;

/**
 * Background work for TaskScheduler: doInBackground runs on a worker thread, the other callbacks
 * on the main looper. An interrupted doInBackground marks the task cancelled.
 */
public abstract class Task<T> {

    private volatile boolean canceled;

    public abstract T doInBackground() throws InterruptedException;

    public abstract void onSuccess(T result);

    public abstract void onFail(Throwable t);

    public abstract void onCancel();

    public boolean isCanceled() {
        return canceled;
    }

    void setCanceled() {
        canceled = true;
    }
}
