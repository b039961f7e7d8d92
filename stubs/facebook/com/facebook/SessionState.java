// Stand-in for the Facebook Android SDK's sign-in, written for this project (stubs/facebook).
// No Facebook code: only what facebookconnect calls, so the app can run without the SDK.
package com.facebook;

/**
 * The states a stand-in Session passes through.
 */
public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED states.
	 */
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
