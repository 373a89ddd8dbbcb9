// Stand-in for Firebase Storage (com.google.firebase.storage): not Google's library. A transfer
// between the bucket folder and a local file. The bytes are copied when the task is made; progress,
// success and failure then reach the listeners on the main looper, as on a phone. It is a real
// gms Task (a TaskCompletionSource's task underneath), so await() and the Tasks utilities work.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Unlike the library's StorageTask, this one extends Task directly, so it has no cancel, pause or
 * resume. isCanceled stays false because the source is only ever given a result or an exception.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private static final int CHUNK = 256 * 1024;
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private ResultT latest;

    abstract ResultT snapshot(long transferred, long total);

    /** The byte counts that each task's TaskSnapshot reports. */
    public static class SnapshotBase {
        private final long transferred;
        private final long total;

        SnapshotBase(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    /** Copies the stream into target (through a .part file), then reports each chunk and the end. */
    void transfer(Callable<InputStream> open, File target) {
        List<Long> steps = new ArrayList<>();
        Exception error = null;
        File part = new File(target.getPath() + ".part");
        // The whole copy runs on the calling thread and blocks it until done, where the library
        // transfers in the background. Only the listener calls are put off to the main looper.
        try (InputStream in = open.call(); OutputStream out = new FileOutputStream(part)) {
            if (in == null) throw new IOException("Cannot open the source of " + target.getName());
            byte[] buffer = new byte[CHUNK];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                steps.add(done += n);
            }
        } catch (Exception e) {
            // The raw exception reaches failure listeners, not the StorageException the library
            // gives.
            error = e;
        }
        if (error == null && !part.renameTo(target)) error = new IOException("Cannot write " + target);
        part.delete();
        long total = steps.isEmpty() ? 0 : steps.get(steps.size() - 1);
        Exception failure = error;
        main.post(() -> {
            // Progress is replayed in one burst after the copy has ended, not while bytes move. An
            // empty source gives no progress report and a total of zero.
            for (long step : steps) progress(snapshot(step, total));
            if (failure == null) source.setResult(snapshot(total, total));
            else source.setException(failure);
        });
    }

    private void progress(ResultT snapshot) {
        List<OnProgressListener<? super ResultT>> listeners;
        synchronized (progressListeners) {
            latest = snapshot;
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super ResultT> listener : listeners) listener.onProgress(snapshot);
    }

    /** A listener added after some progress was reported gets the latest report at once. */
    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
            ResultT current = latest;
            if (current != null) main.post(() -> listener.onProgress(current));
        }
        return this;
    }

    /** Nothing pauses a transfer here, so a paused listener is never called. */
    public StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener) {
        return this;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public ResultT getResult() { return task.getResult(); }
    @Override public <X extends Throwable> ResultT getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) { task.addOnCompleteListener(l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(Activity a, OnCompleteListener<ResultT> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public <R> Task<R> continueWith(Continuation<ResultT, R> c) { return task.continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<ResultT, R> c) { return task.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> c) { return task.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<ResultT, Task<R>> c) { return task.continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> c) { return task.onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<ResultT, R> c) { return task.onSuccessTask(e, c); }
}
