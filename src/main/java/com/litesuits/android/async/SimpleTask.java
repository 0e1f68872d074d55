/*
 * Runs doInBackground on a cached thread pool shared by every SimpleTask, then posts the outcome
 * to the main looper. The cancel flag is volatile because the caller's thread writes it and the
 * main thread reads it. It is read only in the posted runnable, after doInBackground has returned.
 */
package com.litesuits.android.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground() on a pool thread, then onPostExecute(result) on the main thread, or
 * onCancelled() there when cancel() was called.
 */
public abstract class SimpleTask<T> extends ThreadPoolTask {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private volatile boolean mCancelled;

    protected abstract T doInBackground();

    protected void onPostExecute(T result) {
    }

    protected void onCancelled() {
    }

    public void execute() {
        POOL.execute(this);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // Always returns true; the flag only chooses which callback the posted runnable calls, so
        // setting it after that runnable has run changes nothing.
        return true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void run() {
        final T result = doInBackground();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }
}
