// Stand-in for Play services' Task (push service, not rebuilt): an already finished result.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> done(T result) { return new Task<>(result); }

    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
