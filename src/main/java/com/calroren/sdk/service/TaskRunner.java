/*
 * Runs a Task's execute on an AsyncTask background thread, then on the main thread passes a false
 * isSuccessful to LupoService.taskFailed. On success it does nothing more, because the GATT
 * callback advances the queue.
 */
package com.calroren.sdk.service;

import android.os.AsyncTask;

public class TaskRunner extends AsyncTask {
    private LupoService service;
    private Task task;

    public TaskRunner(LupoService service, Task _task) {
        this.service = service;
        this.task = _task;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runTask();
    }

    @Override
    protected void onPostExecute(Object s) {
        handleResult((Boolean)s);
    }

    protected Boolean runTask(Void... voids) {
        task.execute();
        return task.isSuccessful();
    }

    protected void handleResult(Boolean successful) {
        if ( !successful ) {
            service.taskFailed(task);
        }
    }
}
