// Stand-in for the Facebook SDK's Session: a plain local sign-in with only the members the app
// calls. Opening a session makes it OPENED with a fresh token and calls its callback; closing
// clears the token and makes it CLOSED. No Facebook service is asked.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Nothing saves a session into a Bundle here, so there is never one to restore.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUi, StatusCallback callback) {
		Session session = new Session(activeSession == null ? null : activeSession.applicationId);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Opens at once with a random token and calls the callback before returning; the SDK's
	 * openForRead shows Facebook's login and reports the state to the callback later.
	 */
	public void openForRead(OpenRequest request) {
		if (accessToken == null)
			accessToken = UUID.randomUUID().toString();
		state = SessionState.OPENED;
		request.callback.call(this, state, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
