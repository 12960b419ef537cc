/*
 * Tells apart the server codes whose message should be shown to the user as it is.
 */
package com.evsanor.pressreader.android.core;

/**
 * Server status codes. 202 (the service needs the domain of the user's library) and 203 (no account
 * is linked to the social network user) come with a message that is meant for the user.
 */
public final class ErrorCodes {
	private ErrorCodes() {}

	public static boolean isUserVisible(int code) {
		// Every other code, for example 100 or 200, gives false.
		return code == 202 || code == 203;
	}
}
