/*
 * Stand-in for Firebase Storage's OnProgressListener (com.google.firebase.storage, not served).
 * Written from the app's calls: addOnProgressListener { snapshot -> } on a download task.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
