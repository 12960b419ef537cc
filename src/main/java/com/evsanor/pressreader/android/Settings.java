/*
 * Wraps the private settings preferences file, with one flag for whether internal memory may be
 * used.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences.
 */
public final class Settings {
	private final SharedPreferences preferences;

	Settings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public boolean isInternalMemoryAllowed() {
		// False until setInternalMemoryAllowed(true) has been applied; apply writes in the
		// background, but the in-memory value changes at once.
		return preferences.getBoolean("internal_memory_allowed", false);
	}

	public void setInternalMemoryAllowed(boolean allowed) {
		preferences.edit().putBoolean("internal_memory_allowed", allowed).apply();
	}
}
