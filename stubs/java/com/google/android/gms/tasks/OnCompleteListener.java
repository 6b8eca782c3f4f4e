// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), which can't be had here: told when a task has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

	public void onComplete(Task<TResult> task);
}
