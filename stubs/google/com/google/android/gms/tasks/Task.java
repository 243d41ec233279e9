/*
 * Stand-in for Google Play services' Task: here every task is already complete, so a listener is
 * called as soon as it is added.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
