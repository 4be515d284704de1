/*
 * Starts a Google Play services location client when the app has GPS turned on. The client is kept
 * in the application's static field, and this object receives its connection callbacks, only
 * logging once connected.
 */
package com.fendenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}

	public void setUserLocationRetrieve(Context context) {
		// The new client replaces any earlier one in the shared static field; connect() returns at
		// once, and onConnected later arrives on this same object.
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("AppsBuilderExtra", "location client connected");
	}
}
