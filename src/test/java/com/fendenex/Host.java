/*
 * Shares time between Robolectric's main looper and real threads. step advances the looper clock
 * and sleeps for the same time so server and download threads can run, and until polls a condition
 * with it. texts and click walk the visible view tree, and set writes fields of
 * AppsBuilderApplication by reflection.
 */
package com.fendenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fendenex.server.AppServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the tests and the launcher: starts the server stand-in, runs the main
 * looper while the server answers, and reads and clicks what is on screen.
 */
class Host {

	/**
	 * Gives the device the id a real one has.
	 */
	static void device() {
		// A fixed value, so every request that sends the device id sends the same one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	static AppServer startServer() throws Exception {
		device();
		// The server listens on the port of the baseurl resource, so the app's own URLs reach it.
		return new AppServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort());
	}

	/**
	 * Sets a field of the application (static when target is null), as a new process or another
	 * build would have it.
	 */
	static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField finds fields declared on AppsBuilderApplication itself, at any access
		// level, but none it inherits.
		Field field = AppsBuilderApplication.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Forgets the app json the process holds, as a new process would.
	 */
	static void newProcess() throws Exception {
		set(null, "jsonApp", null);
	}

	/**
	 * Lets 10 ms pass, on the main looper's clock and for the server's threads.
	 */
	static void step() throws Exception {
		// idleFor runs main-looper tasks due within 10 ms, and the sleep gives other threads real
		// time, since their work is not on the looper clock.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		Thread.sleep(10);
	}

	static boolean until(Callable<Boolean> condition) throws Exception {
		// 300 steps of 10 ms give a condition about three seconds. The condition is checked only
		// after a step, so at least one step always runs.
		for (int i = 0; i < 300; i++) {
			step();
			if (condition.call())
				return true;
		}
		return false;
	}

	static boolean arrives(final List<?> list) throws Exception {
		return until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !list.isEmpty();
			}
		});
	}

	static boolean shows(final Activity activity, final String text) throws Exception {
		return until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(activity).contains(text);
			}
		});
	}

	private static List<View> views(View view, List<View> out) {
		// A view that is gone or invisible is skipped with its whole subtree, so hidden bars and
		// forms don't count.
		if (view.getVisibility() == View.VISIBLE) {
			out.add(view);
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					views(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
			if (view instanceof TextView)
				texts.add(((TextView) view).getText().toString());
			// A WebView's text is the data of its last loadDataWithBaseURL, when there was one.
			if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
				texts.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		}
		return texts;
	}

	static void click(Activity activity, String text) {
		for (View view : views(activity.getWindow().getDecorView(), new ArrayList<View>())) {
			// Only Buttons count; the first visible one in tree order whose text matches exactly
			// is clicked.
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
		// The failure lists the visible texts, to show what was on screen instead.
		throw new AssertionError("no button " + text + " on screen: " + texts(activity));
	}
}
