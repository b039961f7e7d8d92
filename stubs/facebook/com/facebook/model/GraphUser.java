// Stand-in for the Facebook Android SDK's sign-in, written for this project (stubs/facebook).
// No Facebook code: only what facebookconnect calls, so the app can run without the SDK.
package com.facebook.model;

/**
 * The signed-in account, as /me gives it.
 */
public class GraphUser {
	/**
	 * Unlike the SDK's GraphUser interface, this holds only an id and a name.
	 */
	private final String id;
	private final String name;

	public GraphUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
