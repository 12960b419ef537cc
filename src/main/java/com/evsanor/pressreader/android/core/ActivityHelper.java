/*
 * Subclasses keep the Activity they were built for and define how their task starts and how it is
 * cancelled.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;

/**
 * Base of the helpers that run a task for an activity.
 */
public abstract class ActivityHelper {
	public final Activity activity;

	protected ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public abstract void startTask();

	public abstract void cancelTask();
}
