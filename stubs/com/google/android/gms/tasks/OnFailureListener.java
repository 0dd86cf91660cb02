/*
 * Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks, not served).
 * Written for Task.addOnFailureListener on a Firebase Storage download.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
