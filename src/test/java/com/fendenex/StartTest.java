/*
 * Launches the full AppsBuilderMain activity under Robolectric and checks its start-up sequence
 * against a local AppServer: promo popup, caching the app json in shared preferences, device
 * registration, location and Bluetooth set-up, the mailing list, and finally the category list.
 * setUp calls Host.newProcess before starting the server. Within one test, a second start() reuses
 * the same application and its preferences, which is how relaunches are checked. Other tests cover
 * a push-notification launch, a server that is down, and an empty promo.
 */
package com.fendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fendenex.server.AppServer;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The category titles joined by newlines, as the app's category list is expected to show them.
	 */
	private static final String CATEGORIES = "News\nMembers\nContacts";
	private AppServer server;
	private AppsBuilderApplication app;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		server = Host.startServer();
		// Every activity that start() builds shares this one application, so preferences written
		// by one start are seen by the next within a test.
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Stops whichever server the test started last, since noJsonAnywhereOffersARetry replaces
		// the one from setUp.
		server.stop();
	}

	private Activity start() {
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	@Test
	public void releaseStartRunsEveryJobInTurn() throws Exception {
		Activity activity = start();
		assertTrue(Host.shows(activity, server.data.getProperty("promo")));
		assertEquals(server.data.getProperty("json"), app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", ""));
		// The server answers register_device with the name-based UUID of the device field, so this
		// value shows the app registered as device-1 and stored the reply.
		assertEquals(UUID.nameUUIDFromBytes("device-1".getBytes("UTF-8")).toString(), AppsBuilderApplication.getAppsBuilderId(app));
		// LocationClient.connect() here marks the client connected before it returns, so start-up
		// alone makes this true.
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertTrue(app.isEnabledBluetoothNotification(app));

		Host.click(activity, "OK");
		assertTrue(Host.shows(activity, "Join our mailing list?"));
		((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
		Host.click(activity, "Yes");
		assertTrue(Host.shows(activity, "Thanks for joining!"));
		assertTrue(server.emails.contains("ann@example.com"));
		Host.click(activity, "OK");
		assertTrue(Host.shows(activity, CATEGORIES));

		// A relaunch with the preferences kept, so the mailing-list answer from the first start
		// still holds.
		activity = start();
		assertTrue(Host.shows(activity, server.data.getProperty("promo")));
		Host.click(activity, "OK");
		assertTrue(Host.shows(activity, CATEGORIES));// the mailing list is not asked again
	}

	@Test
	public void pushLaunchShowsTheMessageAndSkipsTheSetUp() throws Exception {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale ends today");
		Activity activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertTrue(Host.shows(activity, "Sale ends today"));
		assertTrue(Host.shows(activity, server.data.getProperty("promo")));
		// A push launch leaves Bluetooth notifications off, one of the set-up steps it skips.
		assertFalse(app.isEnabledBluetoothNotification(app));
	}

	@Test
	public void serverDownFallsBackToTheCachedJson() throws Exception {
		assertTrue(Host.shows(start(), server.data.getProperty("promo")));
		server.stop();
		Host.newProcess();
		// With the server down and the json preference removed, the app still reaches the mailing
		// list, so the first start must have kept the json somewhere else too; the promo is
		// skipped because no server answers.
		app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("json").commit();
		Activity activity = start();
		assertTrue(Host.shows(activity, "Join our mailing list?"));
		Host.click(activity, "No");
		assertTrue(Host.shows(activity, CATEGORIES));
	}

	@Test
	public void noJsonAnywhereOffersARetry() throws Exception {
		server.stop();
		Activity activity = start();
		assertTrue(Host.shows(activity, "The app could not be loaded."));
		// A new server before RETRY lets the retry load the json and reach the promo.
		server = Host.startServer();
		Host.click(activity, "RETRY");
		assertTrue(Host.shows(activity, server.data.getProperty("promo")));
	}

	@Test
	public void emptyPromoGoesStraightOn() throws Exception {
		// The server then returns an empty message, and the app skips the popup.
		server.data.setProperty("promo", "");
		assertTrue(Host.shows(start(), "Join our mailing list?"));
	}
}
