/*
 * Runs each Task's doInBackground on a shared thread pool. It then posts a single callback to the
 * main looper, depending on the outcome: onSuccess with the result, onCancel after an interrupt,
 * or onFail for any other throwable.
 */
package com.sollarix.utils.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskScheduler {

    /**
     * The cached pool creates threads on demand and reuses idle ones, so tasks are not queued
     * behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> void execute(final Task<T> task) {
        // Bound to the main looper explicitly, so callbacks reach the main thread whatever thread
        // calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.doInBackground();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onSuccess(result);
                        }
                    });
                } catch (InterruptedException e) {
                    // The flag is set on the worker before the post, so isCanceled is already true
                    // when onCancel runs.
                    task.setCanceled();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onCancel();
                        }
                    });
                } catch (final Throwable t) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onFail(t);
                        }
                    });
                }
            }
        });
    }
}
