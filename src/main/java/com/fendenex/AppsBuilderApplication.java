/*
 * Holds app-wide state for a generated Android app. It picks the start mode, keeps the app's JSON
 * description and server URL in static and instance fields mirrored to one private
 * SharedPreferences file, and shares a Volley image queue and loader. init must run from the
 * launching activity before the calls that read the demo flag, server or app id, and it reports
 * PUSH, DEMO or RELEASE through its listener. Small getters and setters persist flags under fixed
 * keys. Longer flows (auth check, mailing-list dialog, promo popup, Facebook login, beacon sync)
 * finish by calling a listener, mostly with SUCCESS.
 */
package com.fendenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.fendenex.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Facebook session callback, so this same instance receives the state changes of
 * sessions opened in facebookLoginClicked.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = "AppsBuilderApplication";

	/**
	 * Name of the single private preferences file that every stored value in this class is read
	 * from and written to.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.fendenex.AB_SHARED_PREFERENCES";
	
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.fendenex.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.fendenex.intent.action.beacons_services";
	public static final String AB_BROADCAST = "com.fendenex.intent.action.broadcast";
	/**
	 * Intent extra key; init treats any non-null value under it as a launch from a push
	 * notification.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.fendenex.PUSH_INTENT";
	
	private String server;
	/**
	 * Parsed app description cached for the whole process; getJsonApp fills it lazily and
	 * setJsonApp replaces it.
	 */
	private static JSONObject jsonApp;
	/**
	 * Zero means not yet set; getAppId then parses the value from the app_id string resource.
	 */
	private static int APP_ID;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	/**
	 * Memory budget for the bitmap LRU cache: 1024 * 1024 * 4 = 4194304 bytes, i.e. 4 MiB.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	private static boolean demo;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean isLayoutFixedMenu;
	private boolean noLandscape;
	private static WebView advWebView;
	private MediaPlayer player;
	private boolean gpsEnabled;
	
	/**
	 * Read by getGoogleServicesLocationClient, which asks AppsBuilderExtra to set it up while it
	 * is still null.
	 */
	public static LocationClient mLocationClient;
	
	public static final int MENU_LOGOUT = 0x00FFFFF1;
	public static final int MENU_PROFILE = 0x00FFFFF2;
	
	/**
	 * Set to true once facebookLoginClicked starts opening a session with the network available.
	 */
	public boolean facebookSessionStarted = false;

	@Override
	public void onCreate() {
	    super.onCreate();       
	    // Runs once per process before any activity; it only reads the stored parse settings
	    // through getParseInfo and discards the result.
	    registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context context) {
		getParseInfo(context);
	}
	
	/**
	 * A push extra short-circuits everything: no flags are reset, no device registration runs, and
	 * only PUSH is reported. Otherwise the layout flags are cleared, the demo and gps flags are
	 * read from string resources where "1" means on, the server falls back to the baseurl
	 * resource, and Bluetooth notifications are switched on before DEMO or RELEASE is reported.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener){
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT)!=null){
			listener.callback(ABMode.PUSH);
		}else{
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null selects the baseurl resource and also stores it under the server
			// preference key.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);	
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
			
			if(isDemoApp())
				listener.callback(ABMode.DEMO);
			else{
				// Throws NumberFormatException if the app_id resource is not an integer; in demo
				// mode APP_ID is not set here and getAppId fills it later.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));					
				listener.callback(ABMode.RELEASE);
			}	
		}
	}
	
	/**
	 * True only when the app JSON has a beacons key holding an array with at least one element.
	 */
	public static boolean hasBeacons(Activity activity){
		boolean beacons = false;
		if(getJsonApp(activity).has("beacons")){			
			JSONArray beaconsArray = getJsonApp(activity).optJSONArray("beacons");
			if(beaconsArray.length()>0){
				beacons = true;
			}
		}
		return beacons;
	}
	
	/**
	 * Reuses the MessageBar from MessageBar.getInstance and re-initializes it for the given
	 * activity on every call; isRetry goes straight to init.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean isRetry){
		MessageBar mMessageBar = MessageBar.getInstance(activity);
	    mMessageBar.init(activity, isRetry);
	    return mMessageBar;
	}
	
	/**
	 * When the client is still null, AppsBuilderExtra.setUserLocationRetrieve is called first; the
	 * static field is returned whatever that call leaves in it.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context){
		if(mLocationClient==null){
			AppsBuilderExtra extra =  new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean mydemo) {
		demo = mydemo;
	}
	
	public static boolean isDemoApp(){
		return demo;
	}

	/**
	 * Created once per process and started at once. The disk cache lives under the activity's
	 * cache dir, in the path_cache resource formatted with the app id plus "/images". Later calls
	 * ignore the activity passed in.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {			
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), String.valueOf(activity.getString(R.string.app_id))) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest request) {
		getRequestImgQueue(activity).add(request);
	}

	/**
	 * On the first call this pairs the shared image queue with a 4 MiB in-memory bitmap cache;
	 * later calls return the same loader.
	 */
	public static ImageLoader getImageLoader(Activity activity){
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}
	
	private void setGpsEnabled(Boolean enabled){
		gpsEnabled = enabled;
	}
	
	public boolean getGpsEnabled(){
		return gpsEnabled;
	}
	
	/**
	 * Stores whether the logout menu item is shown and whether it belongs to the home screen;
	 * getButtonLogoutEnabled and isButtonMenuLogoutHome read these back, each defaulting to false.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean isHome){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * init calls this with true on every non-push start, so an earlier false is overwritten on
	 * each normal launch.
	 */
	public void enableBluetoothNotification(Context context, boolean enabled){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean fixedMenu){
		this.isLayoutFixedMenu = fixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean layoutTab) {
		this.isLayoutTab = layoutTab;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean layoutTabSlide) {
		this.isLayoutTabSlide = layoutTabSlide;
	}

	/**
	 * Stores the three values as one JSON string under urbanairship; JSONObject.put with a null
	 * value removes that key, so null arguments are left out of the stored object.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(gcmSender==null && appKey==null && appSecret==null){
			editor.remove("urbanairship").commit();
		}
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	/**
	 * A missing entry yields an empty JSONObject from the "{}" default; null is returned only when
	 * the stored text does not parse.
	 */
	public JSONObject getUrbanairshipInfo(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		try {
			return new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * When both values are null the stored entry is removed; otherwise it is replaced by a JSON
	 * object holding application_id and client_key.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(applicationId==null && clientKey==null){
			editor.remove("parse").commit();
		}else{
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}
	
	/**
	 * Never returns null: a missing entry parses the "{}" default, and unreadable stored text
	 * falls back to a new empty object.
	 */
	public JSONObject getParseInfo(Context context){
		JSONObject infos = null;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		try {
			infos = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			infos = new JSONObject();
		}
		return infos;
	}
	
	/**
	 * Stores the current time in milliseconds since the epoch under auth_timeout;
	 * getTimeoutAuthentication returns -1 when nothing was stored.
	 */
	public void setTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the first call against fresh preferences: that call writes false before
	 * returning, so every later call returns false until the app data is cleared.
	 */
	public boolean isFirstStart(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if(isFirstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return isFirstStart;
	}
	
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * The activity parameter is not used; only the static APP_ID changes.
	 */
	public void setAppId(Activity activity, int id){
		APP_ID = id;
	}
	
	/**
	 * Chooses baseurl when it is non-empty and the baseurl resource otherwise, then persists the
	 * choice so that getServer can read it back in demo mode when the field is null.
	 */
	public void setServer(Activity activity, String baseurl){
		
		if (baseurl != null && !TextUtils.isEmpty(baseurl)) {
			server = baseurl;
        }else{
        	server = activity.getString(R.string.baseurl);
        }
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();		
	}
	
	/**
	 * Outside demo mode the resource value always wins and overwrites the field, so a server set
	 * through setServer takes effect only in demo apps. In demo mode the order is the field if
	 * set, then the stored preference, then the resource.
	 */
	public String getServer(){
		if(!isDemoApp()){
			server = getString(R.string.baseurl);
		}else{
			if(server==null){//search for stored server preference
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
				server = settings.getString("server", getString(R.string.baseurl));
			}	//otherwise get server stored in singleton
		}
		return server;
	}
	
	/**
	 * Lazy: while APP_ID is still 0, for example after a demo start, it is parsed from the app_id
	 * resource, so a resource of "123" gives 123.
	 */
	public static int getAppId(Context context){
		if(APP_ID==0)
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));	
		
		return APP_ID;
	}
	
	private JSONObject feeds;
	/**
	 * Passes a JSON object to a later reader through preferences, keyed by the current time in
	 * milliseconds; the caller hands the returned key to getFeed. A second call within the same
	 * millisecond reuses the key and replaces the stored text.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds){
		String timestamp = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(timestamp, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}
	
	/**
	 * Reads the entry and then deletes it, so each key can be consumed only once. The result goes
	 * into the feeds field; if parsing fails the field keeps its earlier value and that value is
	 * returned.
	 */
	public JSONObject getFeed(Activity activity, String timestamp){
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(timestamp, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(timestamp).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}
	
	/**
	 * A null argument is ignored, leaving both the cache and the stored copy as they were;
	 * otherwise the static cache is replaced and the JSON text is saved under json.
	 */
	public static void setJsonApp(Context context, JSONObject json) {		
		if (json != null) {
			jsonApp = json;
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", json.toString()).commit();
		}
	}

	/**
	 * Sources in order: the static cache, the json preference, then Utilities.getCacheJsonFile. A
	 * parse failure is only printed, so the result can be null. When getAppId is non-zero, the
	 * loaded object is written back to preferences through setJsonApp, which skips null.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			String sJson = "";
			try {
				SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				sJson = settings.getString("json", "");
				if (TextUtils.isEmpty(sJson)) {// SharedPreference is empty, fall back to the cached json file
					sJson = Utilities.getCacheJsonFile(context);
				}
				jsonApp = new JSONObject(sJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (getAppId(context) != 0)
				setJsonApp(context, jsonApp);
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean auth){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		settings.edit().putBoolean("facebookAuth", auth).commit();
	}
	
	public boolean getFacebookAuthenticate(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		return settings.getBoolean("facebookAuth", false);
	}
	
	/**
	 * Set by the decline path of mailingList and by its accept path once a valid address is given;
	 * either way mailingList then stops offering the dialog.
	 */
	public void setMailingListRegistered(boolean auth) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		settings.edit().putBoolean("mailing_list", auth).commit();
	}
	
	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * One MediaPlayer per application instance, created on the first request and handed to every
	 * later caller.
	 */
	public MediaPlayer getMediaPlayer(){
		if(player ==  null)
			player = new MediaPlayer();
		return player;
	}
	
	/**
	 * FAILED when the JSON is null, has no categories key, or its categories array is empty; the
	 * activity parameter is not used.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
		if (jsonApp == null || !jsonApp.has("categories") || jsonApp.optJSONArray("categories").length() <= 0) {
			return ABResult.FAILED;
		} else {
			return ABResult.SUCCESS;
		}
	}
	
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback){
		Utilities.logout(activity, callback);
	}
	
	/**
	 * Auth applies only when the page JSON has a pageoption.auth object, and its enable flag
	 * defaults to true when missing. Without auth the listener gets SUCCESS at once on the calling
	 * thread; otherwise Utilities.checkForAppAuth runs on the UI thread and receives the listener.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject jsonPage, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean auth_enabled = false;
		try {
			if (jsonPage != null && jsonPage.has("pageoption")) {
				auth = jsonPage.optJSONObject("pageoption").optJSONObject("auth");
			}

			if (auth != null) auth_enabled = auth.optBoolean("enable", true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (auth == null || !auth_enabled) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		}
	}
	
	/**
	 * Does nothing when parent is null, so the task is then dropped without running.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable task) {
		if (parent != null) parent.runOnUiThread(task);
	}
	
	/**
	 * Turns the logout button off only when the app JSON has a pageoption object without an auth
	 * key; a missing pageoption leaves the stored setting unchanged.
	 */
	public void checkForAuth(Activity activity){
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if(pageoption!=null){
				if(!pageoption.has("auth"))
					setButtonLogout(activity, false, false);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Offers the dialog only when a mailing-list config exists, its enable flag is true and the
	 * registered flag is still false; otherwise SUCCESS is reported at once.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback){
		
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if(mailingList!=null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()){
			
			final String mailingListMessageThanks = mailingList.optString("message_thx","");
			final String mailingListMessage = mailingList.optString("message","");
			// An empty or invalid address shows a retry message and leaves the dialog open with
			// the callback pending. A valid one sets the registered flag, hides the login view,
			// posts the address to the mailing_list_register URL, and reports SUCCESS only when
			// the thank-you message is tapped.
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean error = false;
					EditText emailView = (EditText) activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					EmailValidator validator = EmailValidator.getInstance();
					if (TextUtils.isEmpty(emailSet) || !validator.isValid(emailSet)) {
						error = true;
					}
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if(error){
						// The click handler is empty, so the message only informs the user, and
						// the dialog stays open for another try.
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {	
							@Override
							public void onMessageClick() {}
						});
					}else{
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						// No listener is given, so registration is marked done without waiting for
						// the result of this request.
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {	
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			
			// Declining also sets the registered flag, so the dialog is not offered again.
			final Runnable noClick = new Runnable() {
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// Builds the dialog on the UI thread: the login view gets the configured message and
			// an empty email field, then goes to prepareRunnableAuth with the accept and decline
			// actions.
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);					
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});	
		}else{
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Fetches the get_promo_popup URL formatted with the app id. An empty message, or any failure
	 * while handling the response, reports SUCCESS immediately; otherwise the promopopup layout is
	 * added to the content view and SUCCESS waits for the OK tap.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener){
		Utilities.hideSoftwareKeyboard(activity);
		String sUrl = getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		
		Utilities.getRemoteFile(activity, sUrl, null, new OnAsyncDownloadCompleteListener() {	
			@Override
			public void onAsyncDownloadComplete(DownloadData download) {
				
				try {
					final String content = new JSONObject(download._result).optString("message");
			
					if(TextUtils.isEmpty(content))
						listener.callback(ABResult.SUCCESS);
					
					else{
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						// Posting to the view runs the inflation on the UI thread, whichever
						// thread delivered the download result.
						container.post(new Runnable() {
							@Override
							public void run() {
								LayoutInflater inflater = activity.getLayoutInflater();
								// inflate with a root attaches the layout to that root and returns
								// the root, hence the findViewById to reach the popup container.
								final View mContainer = inflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Hidden rather than removed, so the inflated layout stays
										// in the content view.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
							    // The server URL serves as the base for relative links and
							    // resources inside the HTML.
							    mWebView.loadDataWithBaseURL(getServer(), content ,"text/html","utf-8",null);
							}
						});
					}
				
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);	
				}
			}

		}, false);
	}
	
	/**
	 * Walks the category tree by index path: each index but the last selects a child array, and
	 * the last selects the object whose child array is replaced by abCategory. For the path [2, 0]
	 * it goes to categories[2].child and then sets child on element 0. Only the cached app JSON in
	 * memory changes; nothing is saved here.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> currentCategoryPosition, JSONArray abCategory){
		
		if(currentCategoryPosition!=null && currentCategoryPosition.size()!=0){
			try {	
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i;
				for(i =0; i<currentCategoryPosition.size()-1; i++){
					categories = categories.getJSONObject(currentCategoryPosition.get(i)).getJSONArray("child");
				}
				JSONObject object = categories.getJSONObject(currentCategoryPosition.get(i));
				object.put("child", abCategory);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same index-path walk as addContentToTree but returns the addressed category, so [1]
	 * gives categories[1]. A bad index or missing child array throws JSONException and a null app
	 * JSON throws NullPointerException; both yield null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> currentCategoryPosition){
		
		// without a position the whole app json is returned
		JSONObject jsonCategory = getJsonApp(activity);
		if(currentCategoryPosition!=null && currentCategoryPosition.size()!=0){
			try {	
				JSONArray categories = jsonCategory.getJSONArray("categories");
				int i;
				for(i =0; i<currentCategoryPosition.size()-1; i++){
					categories = categories.getJSONObject(currentCategoryPosition.get(i)).getJSONArray("child");
				}
				jsonCategory = categories.getJSONObject(currentCategoryPosition.get(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
				jsonCategory = null;
			} catch (JSONException e) {
				e.printStackTrace();
				jsonCategory = null;
			}
		}
			return jsonCategory;
	}
	
	/*
	 * Facebook Authentication
	 */
	
	private Activity activity;
	/**
	 * Kept together with the activity by facebookLoginClicked, so the session callback, which
	 * receives only the session, can reach the caller's listener and context.
	 */
	private OnABAuthListener authCallback;

	/**
	 * Restores a session from savedInstanceState when possible, otherwise builds one for
	 * facebookId, and makes it the active session. A cached token (CREATED_TOKEN_LOADED) is opened
	 * without asking. A new, closed or failed session is opened only when the network is
	 * available; otherwise a connection message is shown. State changes arrive through call.
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback){
		
        this.activity = activity;
        this.authCallback = callback;
        Session session = null;
        
        if (session == null){        	
        	 if (savedInstanceState != null) session = Session.restoreSession(activity, null, this, savedInstanceState);        
        	 if (session == null)session = new Session.Builder(activity).setApplicationId(facebookId).build();			
        	 Session.setActiveSession(session);	
             if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) { 		  
            	 session.openForRead(new Session.OpenRequest(activity).setCallback(this));
             }
        }
        
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
	        if(Utilities.isNetworkAvailable(activity)){
		        // A session that is neither open nor closed can be opened directly; a closed one
		        // goes through openActiveSession, which creates and opens a new active session
		        // with login UI allowed.
		        if (!session.isOpened() && !session.isClosed()){	
		        	facebookSessionStarted = true;
		        	session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		        }else {
		        	Session.openActiveSession(activity, true, this);
		        	facebookSessionStarted = true;
		        }
	        }else{
	        	getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
	        }
        }     
	}
	
	/**
	 * Every state change, failures included, is routed to facebookView; the exception argument is
	 * not inspected.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * With an open session, this marks Facebook auth in preferences, sends the access token to the
	 * facebook_register URL on a new thread and stores the user_profile from the reply. SUCCESS is
	 * reported without waiting for that request, and other states do nothing.
	 */
	private void facebookView(final Session session){
		if(session.isOpened()){					
			setFacebookPreferences(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					String sUrl = getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));

					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), sUrl, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// Any failure here, including a reply without user_profile, is
								// swallowed and the stored profile stays as it was.
								setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {}
						}
					}, false);	
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		}else if(facebookSessionStarted && session.isClosed()){//fb user clicks "Logout" on FB button
		}
	}
	
	/**
	 * Closes the active session and clears its cached token; the stored Facebook flag is reset
	 * only when the session was not already closed.
	 */
	public void onClickLogout(Activity activity){
		Session session = Session.getActiveSession();
	    if (!session.isClosed()) {
	        session.closeAndClearTokenInformation();
	    	setFacebookPreferences(false);
	    }	    
	}
	
	/*
	 * iBeacons
	 */
	
	public void beacons(final Activity activity, final OnJobCompleteListener callback){
		
		// With no beacons configured, the callback fires at once and no database work is done.
		if(!hasBeacons(activity))
			callback.callback(ABResult.SUCCESS);
		else{
			
			JSONObject jsonApp = getJsonApp(getApplicationContext());				
			JSONArray ibeacons = jsonApp.optJSONArray("beacons");
			if(ibeacons!=null && ibeacons.length()>0){
				/* Syncing */
				List<Integer> localIbeaconsIds = new ArrayList<Integer>();
				DBBeaconsAdapter mDBBeaconsAdapter = new DBBeaconsAdapter(this);
				mDBBeaconsAdapter.open();
				mDBBeaconsAdapter.disableAllBeacons();
				
				// Collects the ids of the stored rows so that each JSON beacon is updated in place
				// when its id is already present and inserted otherwise.
				Cursor cursor = mDBBeaconsAdapter.getAllBeacons();
				while(cursor.moveToNext()){
					localIbeaconsIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				for(int x=0; x<ibeacons.length(); x++){
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// Ids are compared as ints from the _id column; a JSON beacon without an id
					// gives 0 from optInt.
					if(localIbeaconsIds.contains(ibeacon.optInt("id"))){
						mDBBeaconsAdapter.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}else{
						mDBBeaconsAdapter.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				mDBBeaconsAdapter.close();			
			
				// SUCCESS is reported whether or not Bluetooth turns out to be enabled; the flag
				// passed to this callback is ignored.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean enabled) {
						callback.callback(ABResult.SUCCESS);	
					}
				});
			}
		}
		
	}
	
	public void setUserProfile(Context context, String profile){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		settings.edit().putString("user_profile", profile).commit();
	}
	
	/**
	 * Returns an empty string when no profile is stored.
	 */
	public String getUserProfile(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);	
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context){
		String profile = getUserProfile(context);
		// Counts a stored profile as present only when it is longer than three characters, so the
		// two-character "{}" counts as no profile.
		return profile.length()>3;
	}
	
	/*
	 * 
	 * INTERFACES
	 */
	
	public interface OnABAuthListener{
		public void onAuthListener(ABResult result);
	}
	
	/**
	 * Receives a DownloadData whose _result holds the response text, which promoPopup and
	 * facebookView parse as JSON.
	 */
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData downloadData);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
	}
	
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject result);
	}
	
	/**
	 * Given to verifyBluetooth in beacons, which passes a boolean that this class ignores.
	 */
	public interface OnSuccessListener {
		public void callback(boolean success);
	}
	
	/*
	 * 
	 *  CLASS
	 */
	
	static final class DownloadData {	
		public String _result;
		public Bundle _args;
	}
	
	/**
	 * In this class, FAILED is produced only by checkForIntegrity.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Chosen in init: PUSH when the activity was launched with the push extra, otherwise DEMO or
	 * RELEASE from the demo resource.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
}
