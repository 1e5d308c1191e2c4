// Stand-in for Play services' Task listener (push service, not rebuilt).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> { void onComplete(Task<T> task); }
