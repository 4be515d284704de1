/*
 * Static helpers for the screens: downloads on worker threads, the cached app json file, device
 * registration, login and logout against the server, the inline login form, and checks for network
 * and Bluetooth. Every server call goes through getRemoteFile, whose listener runs off the UI
 * thread, so callbacks that touch views move back to the main thread. Login state lives in the
 * application object and its preferences: checkForAppAuth passes anyone whose
 * getTimeoutAuthentication is not -1, and logout removes the auth_timeout preference.
 */
package com.fendenex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fendenex.AppsBuilderApplication.ABResult;
import com.fendenex.AppsBuilderApplication.DownloadData;
import com.fendenex.AppsBuilderApplication.OnABAuthListener;
import com.fendenex.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fendenex.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

	/**
	 * A queue of file downloads, handed to OnAsyncDownloadQueueCompleteListener.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Sends the device id to the server and stores the id the server gives back.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The device's ANDROID_ID is the only form field, so the request is a POST.
		data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData download) {
				// A failed download leaves any earlier id in place; a returned body is stored as
				// it is, without checks.
				if (download._result != null)
					AppsBuilderApplication.setAppsBuilderId(activity, download._result);
			}
		}, false);
	}

	private static File cacheJsonFile(Context context) {
		// Uses one folder per app id under the cache dir, named by the path_cache format. mkdirs
		// does nothing when the folder exists, so every call can make sure of it.
		File folder = new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)));
		folder.mkdirs();
		return new File(folder, "app.json");
	}

	/**
	 * The app json last downloaded with the cache flag, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// When no download has been cached yet, the file is missing and the
			// FileNotFoundException is caught below.
			return read(new FileInputStream(cacheJsonFile(context)));
		} catch (IOException e) {
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks until -1, then decodes the whole body as UTF-8 at the end, so
		// multi-byte characters split across chunks stay intact.
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Returns the app json's mailing_list object, or null when it is absent or not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With nothing focused there is no window token to close the keyboard against, so nothing
		// is done.
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Downloads on a worker thread: a GET without data, a form POST with it. The listener is
	 * called from that thread, with a null _result when the download fails. With cache true the
	 * body is also written to the cached json file.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadData download = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						// Example: {email=a@b, password=x y} gives email=a%40b&password=x+y, with
						// the pairs in the HashMap's own order.
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							if (form.length() > 0)
								form.append('&');
							form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						// doOutput switches the request to POST, and the response is read only
						// after the whole form is written.
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					// An HTTP error status makes getInputStream throw, so _result stays null and
					// the cache file is left untouched.
					download._result = read(connection.getInputStream());
					// The cache is written only after a full body has been read, so a failed
					// download keeps the previous cached json.
					if (cache) {
						OutputStream out = new FileOutputStream(cacheJsonFile(context));
						out.write(download._result.getBytes("UTF-8"));
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// listener may be null for calls that don't need the answer.
				if (listener != null)
					listener.onAsyncDownloadComplete(download);
			}
		}).start();
	}

	/**
	 * Adds the login form to the activity's content the first time, and returns it.
	 */
	public static View inflateLoginView(Activity activity) {
		// The form is added over the content once; later calls reuse it, along with whatever its
		// fields still hold.
		if (activity.findViewById(R.id.login) == null)
			activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content));
		return activity.findViewById(R.id.login);
	}

	/**
	 * The small dialog form: a message and an email field, no password.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		// Only the password field is hidden; the message and email stay as the form already has
		// them.
		view.findViewById(R.id.password).setVisibility(View.GONE);
	}

	/**
	 * Shows the form. Yes runs yes; no hides the form and runs no. A home page has no way out, so
	 * its no button is hidden.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean isHome) {
		// Yes does not hide the form; the yes runnable must do that itself, as checkForAppAuth
		// does only after a good login.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(isHome ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form is hidden before no runs, so that runnable may show the form again.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
		view.setVisibility(View.VISIBLE);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// There is no active network when info is null; isConnected then tells whether it can
		// carry traffic now.
		return info != null && info.isConnected();
	}

	/**
	 * Calls back whether Bluetooth is there and on. When it is off, Android is asked to turn it on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The enable request is only started, not awaited, so the callback below still reports
		// false for an adapter that was off.
		if (adapter != null && !adapter.isEnabled())
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		// A device without a Bluetooth adapter gets false and no request.
		listener.callback(adapter != null && adapter.isEnabled());
	}

	/**
	 * Logs the user out on the server, then forgets the login here and calls back.
	 */
	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The device field carries the id from getAppsBuilderId, not ANDROID_ID as in
		// registerDevice.
		data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData download) {
				// Runs whatever the server answered, even when the call fails, so the login is
				// always forgotten here. commit writes at once on this worker thread.
				activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
				app.setButtonLogout(activity, false, false);
				app.setUserProfile(activity, "");
				// The caller gets the raw download, still on the worker thread.
				callback.onAsyncDownloadComplete(download);
			}
		}, false);
	}

	/**
	 * A user who logged in before passes at once. Otherwise the login form is shown and its
	 * email and password are checked by the server.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no login is stored; any other value passes without showing the form.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View form = inflateLoginView(activity);
		final EditText email = (EditText) form.findViewById(R.id.email);
		final EditText password = (EditText) form.findViewById(R.id.password);
		((TextView) form.findViewById(R.id.message)).setText("Please log in.");
		email.setHint("email@");
		// The dialog style hides the password field on this same form, so it is shown again here.
		password.setVisibility(View.VISIBLE);
		prepareRunnableAuth(activity, form, new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				// Field values are read when yes is pressed, not when the form is built.
				data.put("email", email.getText().toString());
				data.put("password", password.getText().toString());
				getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData download) {
						String profile;
						try {
							// A null body, non-JSON, or a reply without user_profile throws and
							// lands in the catch; profile is that object's JSON text.
							profile = new JSONObject(download._result).get("user_profile").toString();
						} catch (Exception e) {// no answer, or a refused login
							app.getAbMessageBar(activity, false).show("Wrong email or password.", "OK", -1, null);
							return;
						}
						// The login time, the logout button and the profile are all stored before
						// the form closes, so the listener sees a logged-in app.
						app.setTimeoutAuthentication(activity);
						app.setButtonLogout(activity, true, isHome);
						app.setUserProfile(activity, profile);
						// This callback runs on the download thread, so hiding the form and
						// reporting success go to the main thread.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								form.setVisibility(View.GONE);
								listener.onAuthListener(ABResult.SUCCESS);
							}
						});
					}
				}, false);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// No reports FAILED; prepareRunnableAuth has already hidden the form.
				listener.onAuthListener(ABResult.FAILED);
			}
		}, isHome);
	}
}
