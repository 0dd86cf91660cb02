/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks, not served with Firebase Storage).
 * Written from the app's calls on Firebase Storage's download task: addOnCompleteListener and
 * addOnSuccessListener, plus what a complete listener reads (isComplete, isSuccessful, getResult,
 * getException) and addOnFailureListener.
 */
package com.google.android.gms.tasks;

/** The outcome of an asynchronous operation; listeners are called on the main thread. */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result of a successful task; throws IllegalStateException if the task has not succeeded. */
    public abstract TResult getResult();

    /** The failure of a failed task, or null. */
    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
