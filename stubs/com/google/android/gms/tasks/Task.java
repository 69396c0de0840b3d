// Stand-in for Google Play services (the client only talks to the Play services app on a device):
// a task that has already completed with its result. As Play services does, each listener is
// called later on the main thread, never inside addOnCompleteListener.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Always reports success and never holds an exception, unlike a Play services task, which can
 * fail.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
