/*
 * Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage, not served).
 * Written from the app's calls: child(path), getActiveDownloadTasks(), getFile(File).
 * Objects are files in the folder FirebaseStorage names (see there).
 */
package com.google.firebase.storage;

import java.io.File;
import java.util.List;

public final class StorageReference {
    private final FirebaseStorage storage;
    final String bucket;
    /** Slash-separated path inside the bucket, without leading or trailing slash; "" is the root. */
    final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    /** The reference at pathString below this one ("a/b", slashes at either end ignored). */
    public StorageReference child(String pathString) {
        String childPath = normalize(pathString);
        // An empty child path gives back this reference in this stub; Firebase throws
        // IllegalArgumentException for it.
        if (childPath.isEmpty()) return this;
        return new StorageReference(storage, bucket, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** The downloads started from this reference, or from a reference under it, that have not completed. */
    public List<FileDownloadTask> getActiveDownloadTasks() {
        return storage.activeDownloadsUnder(bucket, path);
    }

    /**
     * Starts copying this object into destinationFile (its folder is created if missing) on a background
     * thread. The task reports progress and completes on the main looper; it fails when there is no object.
     */
    public FileDownloadTask getFile(File destinationFile) {
        File source = path.isEmpty() ? null : new File(storage.bucketDir(), path);
        FileDownloadTask task = new FileDownloadTask(this, source, destinationFile, storage);
        storage.downloadStarted(task);
        task.start();
        return task;
    }

    boolean isAtOrUnder(String ancestorPath) {
        return ancestorPath.isEmpty() || path.equals(ancestorPath) || path.startsWith(ancestorPath + "/");
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    /** Drops empty segments; rejects "." and ".." so a path cannot leave the bucket's folder. */
    static String normalize(String pathString) {
        StringBuilder out = new StringBuilder();
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("bad path segment in " + pathString);
            }
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return out.toString();
    }
}
