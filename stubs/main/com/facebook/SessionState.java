// Stand-in for the Facebook SDK's session states (a plain sign-in stand-in, see Session).
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING and OPENED_TOKEN_UPDATED, absent here.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED, CLOSED_LOGIN_FAILED
}
