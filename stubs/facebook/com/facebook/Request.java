// Stand-in for the Facebook Android SDK's sign-in, written for this project (stubs/facebook).
// No Facebook code: only what facebookconnect calls, so the app can run without the SDK.
package com.facebook;

import com.facebook.model.GraphUser;

/**
 * The /me request: answers with the account the session signed in, or no user when the
 * session is not open or no account was set.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Unlike the SDK, this sends no network request: the user comes from the session's preset
	 * account.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		Session.mainHandler.post(new Runnable() {
			public void run() {
				GraphUser user = null;
				if (session != null && session.isOpened() && session.userId != null) {
					user = new GraphUser(session.userId, session.userName);
				}
				callback.onCompleted(user, new Response());
			}
		});
	}
}
