// Stand-in for Google Play services' tasks OnCompleteListener (not served here): told when a Task is done, for the app's own code to run.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
