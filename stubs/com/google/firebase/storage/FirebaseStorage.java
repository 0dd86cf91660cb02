/*
 * Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase.storage, not served).
 * Written from the app's calls: FirebaseStorage.getInstance().getReferenceFromUrl("gs://bucket/path").
 *
 * No Firebase service can be reached from here: the bucket is a folder on this machine, named by the Java
 * system property "firebase.storage.dir" (default: "<user.dir>/storage-bucket"), read at each download.
 * The object at gs://<any bucket>/a/b is the file <dir>/a/b.
 */
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseStorage {
    /** The system property naming the folder that serves the bucket. */
    private static final String DIR_PROPERTY = "firebase.storage.dir";

    private static final String SCHEME = "gs://";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Downloads that have not completed yet, in start order; touched under its own lock. */
    private final List<FileDownloadTask> activeDownloads = new ArrayList<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The reference for a "gs://bucket/path" url; throws IllegalArgumentException for any other url. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not a gs:// url: " + url);
        }
        String rest = url.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException("no bucket in url: " + url);
        }
        return new StorageReference(this, bucket, slash < 0 ? "" : StorageReference.normalize(rest.substring(slash + 1)));
    }

    /** The folder that serves the bucket now. */
    File bucketDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("user.dir"), "storage-bucket");
    }

    void downloadStarted(FileDownloadTask task) {
        synchronized (activeDownloads) {
            activeDownloads.add(task);
        }
    }

    void downloadEnded(FileDownloadTask task) {
        synchronized (activeDownloads) {
            activeDownloads.remove(task);
        }
    }

    /** Running downloads of the object at path or of any object under it ("" for the whole bucket). */
    List<FileDownloadTask> activeDownloadsUnder(String bucket, String path) {
        List<FileDownloadTask> found = new ArrayList<>();
        synchronized (activeDownloads) {
            for (FileDownloadTask task : activeDownloads) {
                StorageReference ref = task.reference;
                if (ref.bucket.equals(bucket) && ref.isAtOrUnder(path)) found.add(task);
            }
        }
        return found;
    }
}
