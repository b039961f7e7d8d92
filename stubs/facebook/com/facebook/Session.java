// Stand-in for the Facebook Android SDK's sign-in, written for this project (stubs/facebook).
// No Facebook code: only what facebookconnect calls, so the app can run without the SDK.
// It shows no login screen: opening a session signs in the account set in accountId and
// accountName (both null: no account, and /me gives no user).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	/** The stand-in's account, set by the start and the tests; null means none. */
	public static String accountId = null;
	public static String accountName = null;

	static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	String userId, userName;

	/** Makes a new session the active one and signs it in; the callback hears each change. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// Ignores activity and allowLoginUI: unlike the SDK, which may show a login screen, this
		// opens at once with the preset account and a random UUID as token.
		Session session = new Session();
		activeSession = session;
		session.addCallback(callback);
		session.state = SessionState.OPENING;
		session.userId = accountId;
		session.userName = accountName;
		session.accessToken = UUID.randomUUID().toString();
		session.setState(SessionState.OPENED);
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public void close() {
		if (state != SessionState.CLOSED) {
			setState(SessionState.CLOSED);
		}
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		close();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/** Grants the asked permissions with a new token. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// Unlike the SDK, this grants every asked permission at once, with no dialog for the user.
		if (isOpened()) {
			for (String p : request.permissions) {
				if (!permissions.contains(p)) {
					permissions.add(p);
				}
			}
			accessToken = UUID.randomUUID().toString();
			setState(SessionState.OPENED_TOKEN_UPDATED);
		}
	}

	/** No login screen is started, so there is no result to take. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	private void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}
}
