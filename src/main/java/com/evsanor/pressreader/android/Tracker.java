/*
 * A plain stand-in: this is where an analytics service would be called. None exists here, so each
 * page is only logged under the tag "Tracker".
 */
package com.evsanor.pressreader.android;

import android.util.Log;

public final class Tracker {
	public void trackPage(String page) {
		// Harness.tracked reads back the last message logged under this tag.
		Log.i("Tracker", page);
	}
}
