/*
 * Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks, not served).
 * Written from the app's calls: addOnCompleteListener { task -> } on a Firebase Storage download.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
