/*
 * Tests the device-facing pieces on Robolectric: beacon sync into SQLite, the Bluetooth check, the
 * location client, image downloads through Volley and the byte-sized memory cache. results
 * collects what the callbacks report, in arrival order, and each test asserts on it. The image
 * test runs a local AppServer on the port of the baseurl resource and waits for the reply with
 * Host.arrives.
 */
package com.fendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fendenex.AppsBuilderApplication.ABResult;
import com.fendenex.AppsBuilderApplication.OnJobCompleteListener;
import com.fendenex.AppsBuilderApplication.OnSuccessListener;
import com.fendenex.server.AppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private Activity activity;
	private AppsBuilderApplication app;
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
	}

	/**
	 * Stores a json holding only the given beacons, runs the beacons job, and returns every stored
	 * row as id:enabled:message ordered by id, so one string shows adds, updates and disables.
	 */
	private String syncBeacons(String beacons) throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":" + beacons + "}"));
		app.beacons(activity, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				results.add(result);
			}
		});
		DBBeaconsAdapter adapter = new DBBeaconsAdapter(activity).open();
		Cursor cursor = adapter.getAllBeacons();
		String rows = "";
		while (cursor.moveToNext())
			rows += cursor.getInt(0) + ":" + cursor.getInt(cursor.getColumnIndex("enabled")) + ":" + cursor.getString(cursor.getColumnIndex("message")) + " ";
		cursor.close();
		adapter.close();
		return rows.trim();
	}

	@Test
	public void beaconsSyncAddsUpdatesAndDisables() throws Exception {
		assertEquals("1:1:Welcome in! 2:1:Offers here", syncBeacons("[{\"id\":1,\"enabled\":true,\"message\":\"Welcome in!\"},{\"id\":2,\"enabled\":true,\"message\":\"Offers here\"}]"));
		// Beacon 2 is missing from the second json, so its row keeps its old message but gets
		// enabled 0, while beacon 1 is updated in place.
		assertEquals("1:1:Moved 2:0:Offers here", syncBeacons("[{\"id\":1,\"enabled\":true,\"message\":\"Moved\"}]"));
		// The job must call back before returning, because results is read without waiting.
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.SUCCESS), results);
	}

	@Test
	public void bluetoothIsReportedAndAskedForWhenOff() {
		OnSuccessListener listener = new OnSuccessListener() {
			@Override
			public void callback(boolean enabled) {
				results.add(enabled);
			}
		};
		// Bluetooth off: an enable request is started and false is reported.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Utilities.verifyBluetooth(activity, listener);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Utilities.verifyBluetooth(activity, listener);
		// Bluetooth on: no request is started, so there is none to take.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Arrays.asList((Object) false, true), results);
	}

	@Test
	public void locationClientIsCreatedWhenThereIsNone() throws Exception {
		// With the static field cleared, the getter must build a client and connect it.
		Host.set(null, "mLocationClient", null);
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
	}

	@Test
	public void imageArrivesFromTheServerAndStaysInMemory() throws Exception {
		AppServer server = Host.startServer();
		String url = app.getString(R.string.baseurl) + "images/logo.png";
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		loader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				if (container.getBitmap() != null)
					results.add(container.getBitmap());
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				results.add(error);
			}
		});
		// Volley delivers its reply on the main looper, so arrives steps the looper until a bitmap
		// or an error lands, for up to 300 steps.
		assertTrue(Host.arrives(results));
		server.stop();
		// A width of 16 proves results[0] is the bitmap and not an error.
		assertEquals(16, ((Bitmap) results.get(0)).getWidth());
		// get(url, listener) uses 0 for both max width and max height, so this checks the same
		// cache key.
		assertTrue(loader.isCached(url, 0, 0));
	}

	@Test
	public void memoryCacheEvictsByBytes() {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// A 16x16 ARGB_8888 bitmap is 16*16*4 = 1024 bytes, so this cache holds 2048 bytes, room
		// for two.
		BitmapLruImageCache cache = new BitmapLruImageCache(2 * bitmap.getByteCount());
		cache.putBitmap("a", bitmap);
		cache.putBitmap("b", bitmap);
		// Adding c passes 2048 bytes, so a, the least recently used entry, is dropped.
		cache.putBitmap("c", bitmap);
		assertNull(cache.getBitmap("a"));
		assertEquals(bitmap, cache.getBitmap("c"));
	}
}
