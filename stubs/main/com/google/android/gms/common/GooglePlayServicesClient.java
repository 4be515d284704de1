// Stand-in for Google Play services' client callback types, as LocationClient's constructor takes
// them. Only the members the app calls.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		/**
		 * The Play services interface also declares onDisconnected(), absent here.
		 */
		void onConnected(Bundle connectionHint);
	}

	/** The stand-in's connect() cannot fail, so nothing is ever reported here. */
	interface OnConnectionFailedListener {
	}
}
