/*
 * Drives AppsBuilderApplication's mailing-list, email login, logout and Facebook login flows
 * inside a Robolectric activity, against an AppServer that each test starts in setUp and stops in
 * tearDown. setUp loads the server's app json into the application before any flow runs, so the
 * category and login data come from stubs/app.properties. Every auth and job callback appends its
 * ABResult to the shared results list, and the tests assert on its contents and its size to learn
 * how often, and with what outcome, a flow reported back. Host reads and clicks the texts on
 * screen, and where a callback may come after the click, the test passes the list or a condition
 * through Host.arrives or Host.until before asserting.
 */
package com.fendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.fendenex.AppsBuilderApplication.ABResult;
import com.fendenex.AppsBuilderApplication.DownloadData;
import com.fendenex.AppsBuilderApplication.OnABAuthListener;
import com.fendenex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fendenex.AppsBuilderApplication.OnJobCompleteListener;
import com.fendenex.server.AppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private AppServer server;
	private Activity activity;
	private AppsBuilderApplication app;
	/**
	 * JUnit builds a new LoginTest for each test method, so this list starts empty every time;
	 * both authListener and the mailing-list callback append here, so its size counts callbacks.
	 */
	private final List<ABResult> results = new ArrayList<ABResult>();
	private final OnABAuthListener authListener = new OnABAuthListener() {
		@Override
		public void onAuthListener(ABResult result) {
			results.add(result);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
		// The "json" property is the same text the server returns on its json route, so the app
		// sees the data a real start would fetch.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(server.data.getProperty("json")));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * findViewById gives null for an id not in the activity's layout, so this throws rather than
	 * failing an assertion when a dialog field is absent.
	 */
	private void type(int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	@Test
	public void mailingListRefusesABadEmailAndTakesNoForAnAnswer() throws Exception {
		OnJobCompleteListener callback = new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				results.add(result);
			}
		};
		app.mailingList(activity, callback);
		assertTrue(Host.shows(activity, "Join our mailing list?"));
		type(R.id.email, "ann@");
		Host.click(activity, "Yes");
		// "ann@" has nothing after the @ and is refused: the error shows while the question stays
		// on screen, and the empty server.emails at the end shows no request was sent.
		assertTrue(Host.shows(activity, "Please insert a valid email."));
		assertTrue(Host.texts(activity).contains("Join our mailing list?"));
		Host.click(activity, "No");
		// Declining still reports SUCCESS, so a refusal counts as a finished job rather than a
		// failure.
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		app.mailingList(activity, callback);
		// After a No, a second mailingList call answers at once without a dialog, so results
		// reaches 2 synchronously.
		assertEquals(2, results.size());
		assertTrue(server.emails.isEmpty());
	}

	private void openMembersPage() {
		// Looks up the category at path [1] of the loaded app json; the tests treat it as a page
		// that needs a login before it opens.
		JSONObject members = AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1)));
		app.checkAuthApp(activity, null, members, authListener, false);
	}

	@Test
	public void loginWrongThenRightThenLogout() throws Exception {
		openMembersPage();
		type(R.id.email, "ann@example.com");
		type(R.id.password, "wrong");
		Host.click(activity, "Yes");
		assertTrue(Host.shows(activity, "Wrong email or password."));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		type(R.id.password, "secret");
		Host.click(activity, "Yes");
		assertTrue(Host.arrives(results));
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertEquals("Ann", new JSONObject(app.getUserProfile(activity)).optString("name"));

		openMembersPage();// logged in already
		// With a valid login, authListener is called straight away without the form, so the count
		// is already 2 when checkAuthApp returns.
		assertEquals(2, results.size());

		final List<DownloadData> loggedOut = new ArrayList<DownloadData>();
		app.logout(activity, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData download) {
				loggedOut.add(download);
			}
		});
		assertTrue(Host.arrives(loggedOut));
		// Logout resets the stored authentication timeout to -1 and turns off both the logout
		// button and the user profile.
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
		assertFalse(app.enabledUserProfile(activity));
	}

	@Test
	public void loginCancelledFails() throws Exception {
		openMembersPage();
		Host.click(activity, "No");
		assertEquals(Arrays.asList(ABResult.FAILED), results);
	}

	@Test
	public void facebookLoginRegistersTheTokenThenLogsOut() throws Exception {
		app.facebookLoginClicked(activity, "fb-app", null, authListener);
		// Session here opens synchronously with a random token, so SUCCESS is in results as soon
		// as the call returns.
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		final String token = Session.getActiveSession().getAccessToken();
		// Registering the token with facebook_register happens later; its answer is a profile
		// whose facebook_token is this token, so waiting for the token in the stored profile waits
		// for that round trip.
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getUserProfile(activity).contains(token);
			}
		}));
		assertEquals(Arrays.asList(token), server.facebookTokens);
		assertTrue(app.getFacebookAuthenticate());
		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void facebookLoginNeedsTheNetwork() throws Exception {
		// No active network makes the connectivity check fail, so the app only shows its message
		// and the listener is never called.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, authListener);
		assertTrue(Host.shows(activity, "Check your internet connection"));
		assertTrue(results.isEmpty());
	}
}
