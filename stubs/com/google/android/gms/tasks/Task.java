// Stand-in for Google Play services (the client only talks to the Play services app on a device):
// a task that has already completed with its result and calls each listener as it is added.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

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
        listener.onComplete(this);
        return this;
    }
}
