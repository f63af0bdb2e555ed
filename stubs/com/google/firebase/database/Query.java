// Stands for the Realtime Database's Query: a path of the in-process tree, optionally limited to its first or last
// children by key; single-value listeners are told on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class Query {

    final String path;
    private final int first;
    private final int last;

    Query(String path, int first, int last) {
        this.path = path;
        this.first = first;
        this.last = last;
    }

    /**
     * Zero means no limit, and both limits may combine; Firebase rejects a limit below 1 and a
     * second limit.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, limit, last);
    }

    public Query limitToLast(int limit) {
        return new Query(path, first, limit);
    }

    /** The whole tree is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    /** The data as it is now, given to the listener on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(LocalTree.lastSegment(path),
                LocalTree.limit(LocalTree.read(path), first, last));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
