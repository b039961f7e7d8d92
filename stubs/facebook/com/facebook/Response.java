// Stand-in for the Facebook Android SDK's sign-in, written for this project (stubs/facebook).
// No Facebook code: only what facebookconnect calls, so the app can run without the SDK.
package com.facebook;

/**
 * Holds the answer to a stand-in request; the callers read nothing from it.
 */
public class Response {
	/**
	 * Unlike the SDK's Response, this carries no error or data.
	 */
	Response() {
	}
}
