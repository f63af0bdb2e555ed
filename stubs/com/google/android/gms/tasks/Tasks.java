// Stands for Play services' com.google.android.gms.tasks.Tasks: makes finished tasks and reads their outcome.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {

    private Tasks() { }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** await: the task's result, or its failure wrapped in an ExecutionException. */
    public static <TResult> TResult a(Task<TResult> task) throws ExecutionException {
        if (task.exception != null) {
            throw new ExecutionException(task.exception);
        }
        return task.result;
    }
}
