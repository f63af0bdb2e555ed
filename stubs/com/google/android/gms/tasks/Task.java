// Stands for Play services' com.google.android.gms.tasks.Task: the outcome of a stand-in service call, which
// here is known when the task is made; listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    final TResult result;
    final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** As the other, but the listener is dropped if the activity stops before it is called. */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        final Application application = activity.getApplication();
        final ActivityStopWatch watch = new ActivityStopWatch(activity);
        application.registerActivityLifecycleCallbacks(watch);
        new Handler(Looper.getMainLooper()).post(() -> {
            application.unregisterActivityLifecycleCallbacks(watch);
            if (!watch.stopped) {
                listener.onComplete(this);
            }
        });
        return this;
    }

    /**
     * True whenever no exception was given, since every task here is finished and never cancelled.
     * Play services' Task also returns false while unfinished or after cancellation.
     */
    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    private static class ActivityStopWatch implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        boolean stopped;

        ActivityStopWatch(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityStopped(Activity stoppedActivity) {
            if (stoppedActivity == activity) {
                stopped = true;
            }
        }

        @Override public void onActivityCreated(Activity a, Bundle state) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
