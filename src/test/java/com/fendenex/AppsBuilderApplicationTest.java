/*
 * Checks the application's settings logic on Robolectric: server and app id lookups, the category
 * tree, the feed handoff, push-service settings and stored flags. Each test gets a fresh activity
 * and the app's shared preferences. Host.set rewrites private fields by reflection to act as
 * another build or a fresh process, and the after step puts demo back to false, so release
 * behaviour is the default for the next test.
 */
package com.fendenex;

import static com.fendenex.AppsBuilderApplication.getABCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

	private Activity activity;
	private AppsBuilderApplication app;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).get();
		app = (AppsBuilderApplication) activity.getApplication();
		settings = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	@After
	public void releaseBuild() throws Exception {
		Host.set(null, "demo", false);
	}

	/**
	 * Builds a mutable list of child indices, the form getABCategory and addContentToTree take.
	 */
	private static ArrayList<Integer> path(Integer... indices) {
		return new ArrayList<Integer>(Arrays.asList(indices));
	}

	@Test
	public void releaseServerIsAlwaysTheResource() {
		app.setServer(activity, "http://elsewhere/");
		// With demo false the override is ignored and the baseurl resource wins.
		assertEquals(app.getString(R.string.baseurl), app.getServer());
	}

	@Test
	public void demoServerIsMemoryThenStoredThenResource() throws Exception {
		Host.set(null, "demo", true);
		app.setServer(activity, "http://elsewhere/");
		assertEquals("http://elsewhere/", app.getServer());
		// Clearing the in-memory field shows that setServer also stored the value in preferences.
		Host.set(app, "server", null);
		assertEquals("http://elsewhere/", app.getServer());
		Host.set(app, "server", null);
		// With memory and preferences both cleared, only the resource is left.
		settings.edit().remove("server").commit();
		assertEquals(app.getString(R.string.baseurl), app.getServer());
	}

	@Test
	public void appIdIsPinnedElseReadFromTheResource() {
		app.setAppId(activity, 7);
		assertEquals(7, AppsBuilderApplication.getAppId(activity));
		// 0 pins nothing, so getAppId falls back to the app_id resource, which this test expects
		// to be 1.
		app.setAppId(activity, 0);
		assertEquals(1, AppsBuilderApplication.getAppId(activity));
	}

	@Test
	public void categoryTreeFollowsThePathThroughChild() throws Exception {
		// In this tree categories[1] is B, and its child[0] is B1.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{\"title\":\"A\"},{\"title\":\"B\",\"child\":[{\"title\":\"B1\"}]}]}"));
		assertTrue(getABCategory(activity, null).has("categories"));
		// null returns the whole json; path(1, 0) walks categories[1], then its child[0], to reach
		// B1.
		assertEquals("B1", getABCategory(activity, path(1, 0)).optString("title"));
		// A has no child array, so the second step finds nothing and null comes back.
		assertNull(getABCategory(activity, path(0, 0)));
		// The array becomes B1's children, reachable one index deeper.
		app.addContentToTree(activity, path(1, 0), new JSONArray("[{\"title\":\"B1a\"}]"));
		assertEquals("B1a", getABCategory(activity, path(1, 0, 0)).optString("title"));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		// setNextFeed returns a key; getFeed reads the feed by it, and the key is then gone from
		// preferences.
		String handle = app.setNextFeed(activity, new JSONObject("{\"title\":\"F\"}"));
		assertEquals("F", app.getFeed(activity, handle).optString("title"));
		assertFalse(settings.contains(handle));
	}

	@Test
	public void pushServiceSettings() {
		// An id with a null second value stores only application_id.
		AppsBuilderApplication.setParseInfo(app, "id", null);
		assertEquals("{\"application_id\":\"id\"}", app.getParseInfo(app).toString());
		// All nulls remove the stored key, and reading it afterwards gives an empty object.
		AppsBuilderApplication.setParseInfo(app, null, null);
		assertFalse(settings.contains("parse"));
		assertEquals(0, app.getParseInfo(app).length());
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
		assertEquals("key", app.getUrbanairshipInfo(app).optString("app_key"));
		// Unlike the setting above, all nulls here store an empty object instead of removing the
		// key.
		AppsBuilderApplication.setUrbanairshipInfo(app, null, null, null);
		assertEquals("{}", settings.getString("urbanairship", null));
	}

	@Test
	public void storedFlags() throws Exception {
		// The first call reports true and records it, so the second returns false.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		app.setUserProfile(app, "{}");
		// An empty JSON object counts as no profile.
		assertFalse(app.enabledUserProfile(app));
		app.setUserProfile(app, "{\"a\":1}");
		assertTrue(app.enabledUserProfile(app));
		app.setButtonLogout(app, true, true);
		// After checkForAuth on a json whose pageoption is empty, the logout button turned on
		// above must be off.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(app));
	}
}
