/*
 * Stand-in for Firebase Storage's FileDownloadTask (com.google.firebase.storage, not served).
 * Written from the app's calls: addOnProgressListener { snapshot -> snapshot.bytesTransferred /
 * snapshot.totalByteCount }, addOnCompleteListener, addOnSuccessListener (and Task's addOnFailureListener).
 *
 * The copy runs on its own thread in chunks; every progress report, the outcome and every listener call
 * happen on the main looper. A listener added after completion is still called (posted to the main looper).
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    private static final int CHUNK_SIZE = 16 * 1024;

    /** How far a download got: bytes copied so far of the object's size. */
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    final StorageReference reference;
    private final File source;
    private final File destination;
    private final FirebaseStorage storage;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this; the outcome is set only on the main looper.
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final List<OnCompleteListener<TaskSnapshot>> completeListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TaskSnapshot result;
    private Exception exception;

    FileDownloadTask(StorageReference reference, File source, File destination, FirebaseStorage storage) {
        this.reference = reference;
        this.source = source;
        this.destination = destination;
        this.storage = storage;
    }

    /**
     * This stub copies a local file on a new thread, where Firebase Storage fetches the object
     * from the Cloud Storage service.
     */
    void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "storage-download " + reference);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs on the download thread. */
    private void copy() {
        // A missing object fails with FileNotFoundException in this stub, where Firebase Storage
        // fails its tasks with a StorageException.
        if (source == null || !source.isFile()) {
            postOutcome(null, new FileNotFoundException("no object at " + reference));
            return;
        }
        long total = source.length();
        long copied = 0;
        // Written beside the destination first, so a broken copy never leaves a partial file under its name.
        File partial = new File(destination.getPath() + ".part");
        try {
            File folder = destination.getAbsoluteFile().getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create folder " + folder);
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    copied += n;
                    postProgress(new TaskSnapshot(copied, total));
                }
            }
            if (!partial.renameTo(destination)) {
                throw new IOException("cannot move the download to " + destination);
            }
        } catch (IOException e) {
            partial.delete();
            postOutcome(null, e);
            return;
        }
        postOutcome(new TaskSnapshot(copied, total), null);
    }

    private void postProgress(final TaskSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnProgressListener<? super TaskSnapshot>> listeners;
                synchronized (FileDownloadTask.this) {
                    listeners = new ArrayList<>(progressListeners);
                }
                for (OnProgressListener<? super TaskSnapshot> listener : listeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }

    private void postOutcome(final TaskSnapshot snapshot, final Exception failure) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnSuccessListener<? super TaskSnapshot>> successes;
                List<OnFailureListener> failures;
                List<OnCompleteListener<TaskSnapshot>> completes;
                synchronized (FileDownloadTask.this) {
                    result = snapshot;
                    exception = failure;
                    complete = true;
                    successes = new ArrayList<>(successListeners);
                    failures = new ArrayList<>(failureListeners);
                    completes = new ArrayList<>(completeListeners);
                    progressListeners.clear();
                    successListeners.clear();
                    failureListeners.clear();
                    completeListeners.clear();
                }
                storage.downloadEnded(FileDownloadTask.this);
                for (OnSuccessListener<? super TaskSnapshot> listener : successes) notifySuccess(listener);
                for (OnFailureListener listener : failures) notifyFailure(listener);
                for (OnCompleteListener<TaskSnapshot> listener : completes) listener.onComplete(FileDownloadTask.this);
            }
        });
    }

    private void notifySuccess(OnSuccessListener<? super TaskSnapshot> listener) {
        if (exception == null) listener.onSuccess(result);
    }

    private void notifyFailure(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        synchronized (this) {
            if (!complete) progressListeners.add(listener);
        }
        return this;
    }

    @Override
    public FileDownloadTask addOnCompleteListener(final OnCompleteListener<TaskSnapshot> listener) {
        synchronized (this) {
            if (!complete) {
                completeListeners.add(listener);
                return this;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(FileDownloadTask.this);
            }
        });
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifySuccess(listener);
            }
        });
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(final OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFailure(listener);
            }
        });
        return this;
    }

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public synchronized TaskSnapshot getResult() {
        if (!complete) throw new IllegalStateException("download not complete");
        // A failed download throws IllegalStateException here, while Google Play services'
        // Task.getResult throws RuntimeExecutionException for a failed task.
        if (exception != null) throw new IllegalStateException("download failed", exception);
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }
}
