/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the result
 * of an asynchronous call, as the app reads it.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    /** The listener is called on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
