/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks, not served).
 * Written from the app's calls: addOnSuccessListener { } on a Firebase Storage download.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
