/*
 * Start-up runs as a chain of callbacks. init reports the launch mode, loadApp downloads the app
 * json on a worker thread, and startJobs checks it on the UI thread. After a successful auth, the
 * next listener starts the promo popup, mailing list and beacons jobs in turn, then shows the
 * categories. Each job hands next back as its completion callback, and the shared step counter
 * decides which job runs on each call.
 */
package com.fendenex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.fendenex.AppsBuilderApplication.ABMode;
import com.fendenex.AppsBuilderApplication.ABResult;
import com.fendenex.AppsBuilderApplication.DownloadData;
import com.fendenex.AppsBuilderApplication.OnABAuthListener;
import com.fendenex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fendenex.AppsBuilderApplication.OnJobCompleteListener;
import com.fendenex.Other.MessageBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: sets the app up, loads the app json, runs the start-up jobs one after the other,
 * then lists the top categories.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;
	/**
	 * Index of the next start-up job; each run of next reads and then increments it. 0 runs the
	 * promo popup, 1 the mailing list, 2 the beacons, and 3 or more shows the categories.
	 */
	private int step;

	/**
	 * Each call, from any thread, runs the next start-up job on the UI thread.
	 */
	private final OnJobCompleteListener next = new OnJobCompleteListener() {
		@Override
		public void callback(ABResult result) {
			// Jobs may call back from worker threads; moving to the UI thread keeps step and the
			// views on one thread only.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (step++) {
					case 0:
						app.promoPopup(AppsBuilderMain.this, next);
						break;
					case 1:
						app.mailingList(AppsBuilderMain.this, next);
						break;
					case 2:
						app.beacons(AppsBuilderMain.this, next);
						break;
					// Reached on the fourth call; any further call shows the categories again.
					default:
						showCategories();
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				// A push launch first shows the notification text from the intent in a message
				// bar, with an OK button and no icon, then loads as usual.
				if (mode == ABMode.PUSH)
					app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				loadApp();
			}
		});
	}

	private void loadApp() {
		// The app id is formatted into the get_json resource, and the result is appended to the
		// server address.
		String url = app.getServer() + String.format(getString(R.string.get_json), AppsBuilderApplication.getAppId(this));
		// No form data makes this a GET, and true writes the body to the cached json file.
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData download) {
				try {
					// A null or non-JSON body throws here, so the json that setJsonApp last stored
					// stays in place.
					AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, new JSONObject(download._result));
				} catch (Exception e) {// no answer: the stored or cached json is used
					e.printStackTrace();
				}
				// The download callback runs on its worker thread, while startJobs touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startJobs();
					}
				});
			}
		}, true);
	}

	private void startJobs() {
		JSONObject json = AppsBuilderApplication.getJsonApp(this);
		// A failed integrity check stops start-up. RETRY hides the bar, then runs loadApp again,
		// which downloads afresh and repeats this check.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app could not be loaded.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
				@Override
				public void onMessageClick() {
					loadApp();
				}
			});
			return;
		}
		app.checkForAuth(this);
		// Only a SUCCESS result starts the job chain; FAILED leaves the launcher as it is. With
		// step at 0, the first call to next runs the promo popup.
		app.checkAuthApp(this, findViewById(R.id.categories), json, new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				if (result == ABResult.SUCCESS)
					next.callback(result);
			}
		}, true);
	}

	private void showCategories() {
		// Joins each top category's title with newlines and trims the last one; a category without
		// a title adds an empty line.
		JSONArray categories = AppsBuilderApplication.getJsonApp(this).optJSONArray("categories");
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < categories.length(); i++)
			titles.append(categories.optJSONObject(i).optString("title")).append('\n');
		((TextView) findViewById(R.id.categories)).setText(titles.toString().trim());
	}
}
