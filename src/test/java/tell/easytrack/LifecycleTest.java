/*
 * Tests Main across lifecycle and system events: following the phone's position, storing state on
 * pause and restoring it on resume, refreshing at once on reconnection, and keeping car icons on
 * external storage. Each test logs in through ServerTest and drives Android services through
 * Robolectric shadows. One test reads CarUniverse's private handler and task by reflection, so it
 * can wait until the next refresh is queued.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tell.easytrack.Tracking.map;
import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;
import static tell.easytrack.Tracking.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import hu.taltalia.defendlocator.R;

/** Phone position, pause and resume, reconnection and the car icons' store. */
public class LifecycleTest extends ServerTest {
	private void login(String user, String carName) throws Exception {
		start(user, user, 0);
		showsCar(carName);
	}

	private LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void unlockAccountMakesMainFollowThePhone() throws Exception {
		// With an account "unlock" / "UNLOCK" stored, isEnableLock is false and Main listens for
		// the phone's position.
		Tracking.settings().edit().putString("Accounts", "\"localhost\",\"unlock\",\"UNLOCK\";").commit();
		login("demo", "Guard car");
		assertFalse(Main.easyCarUniverse.isEnableLock);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.08);
		location.setLongitude(18.24);
		// A simulated GPS position adds a second marker, and that marker is first in the list.
		shadowOf(locationManager()).simulateLocation(location);
		runUntil(() -> map(main).markers.size() == 2);
		assertEquals(46.08, map(main).markers.get(0).position.latitude, 1e-6);
		assertEquals(18.24, map(main).markers.get(0).position.longitude, 1e-6);
	}

	@Test
	public void withoutUnlockAccountThePhoneIsNotFollowed() throws Exception {
		login("demo", "Guard car");
		assertTrue(Main.easyCarUniverse.isEnableLock);
		// With the lock on, no location listener was registered at all.
		assertTrue(shadowOf(locationManager()).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void pauseStoresTheStateAndResumePollsAgain() throws Exception {
		login("DEMO", "Car 3");
		// Right moves from Car 3 (index 0) to Truck 1 (index 1). Zoom in raises the camera zoom
		// from 15 to 17.
		main.findViewById(R.id.image_arrow_right).performClick();
		main.findViewById(R.id.image_zoom_in).performClick();
		// Pausing stops polling and stores server, user name, password, car index 1 and zoom 17 in
		// the settings.
		controller.pause();
		assertFalse(Main.easyCarUniverse.EnableRunning);
		assertEquals("localhost", Tracking.settings().getString("StoredServer", null));
		assertEquals("DEMO", Tracking.settings().getString("StoredUser", null));
		assertEquals("DEMO", Tracking.settings().getString("StoredPass", null));
		assertEquals(1, Tracking.settings().getInt("StoredCurrentCar", -1));
		assertEquals(17, Tracking.settings().getFloat("StoredZoom", 0), 0);

		// The camera is moved to zoom 5 while Main is paused. Resume must put back the stored 17.
		// The speed 57 belongs to Truck 1, so seeing 61 shows that polling resumed.
		map(main).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(5));
		Tracking.changeData("Speed=\"57\"", "Speed=\"61\"");
		controller.resume();
		assertEquals(17, map(main).getCameraPosition().zoom, 0);
		runUntil(() -> text(main, R.id.dash_speed).equals("61 km/h"));
	}

	@Test
	public void reconnectionAsksForAnUpdateAtOnce() throws Exception {
		login("demo", "Guard car");
		// A refresh still running would schedule the next one 3 s ahead when it ends and so undo
		// the update asked for below: with the clock held, wait until the next one is scheduled.
		Field handlerField = CarUniverse.class.getDeclaredField("mHandler");
		// Both fields are private, so they are made accessible and read from the live universe.
		Field taskField = CarUniverse.class.getDeclaredField("mUpdateTimeTask");
		handlerField.setAccessible(true);
		taskField.setAccessible(true);
		Handler handler = (Handler) handlerField.get(Main.easyCarUniverse);
		Runnable task = (Runnable) taskField.get(Main.easyCarUniverse);
		// hasCallbacks being true means the next refresh is already queued, so no running refresh
		// can queue another one after the update is asked for.
		waitUntil(() -> handler.hasCallbacks(task));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the broadcast tells Main that the connection is lost. idle()
		// lets the receiver run on the main looper.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Tracking.changeData("Speed=\"35\"", "Speed=\"44\"");
		// The network becomes connected again. The 200 ms of idling is far shorter than the 3 s
		// gap between refreshes, so 44 can only come from the update that reconnection asks for.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitUntil(() -> text(main, R.id.dash_speed).equals("44 km/h"));
		assertEquals("44 km/h", text(main, R.id.dash_speed));
	}

	@Test
	public void iconsAreStoredAndReadFromExternalStorage() throws Exception {
		// With storage mounted, icons are written under DEFEND/Defend Locator on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("demo", "Guard car");
		File stored = new File(Environment.getExternalStorageDirectory(), "DEFEND/Defend Locator/truck.png");
		assertTrue(stored.isFile());
		assertEquals(40, BitmapFactory.decodeFile(stored.getPath()).getWidth());

		// The stored icon is replaced with a 12-pixel one, which can be told apart from the served
		// 40-pixel icon.
		try (FileOutputStream out = new FileOutputStream(stored)) {
			Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Main.easyCarUniverse.RefreshAccount();
		Main.easyCarUniverse.ReLogin();
		// A width of 12 after logging in again shows that the icon was read from storage, not
		// fetched from the server.
		runUntil(() -> !Main.easyCarUniverse.Cars.isEmpty() && Main.easyCarUniverse.Cars.get(0).IconBitmap != null
				&& Main.easyCarUniverse.Cars.get(0).IconBitmap.getWidth() == 12);
	}
}
