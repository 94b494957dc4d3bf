/*
 * Tests the map controls in Main: zoom from buttons and the D-pad, switching the map type, and
 * following the car. Before each test Main logs in as "demo" on "Guard car". Touch events go
 * through CustomMapFragment's wrapper, whose drag callback stops following the car. The pin starts
 * following again.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static tell.easytrack.Tracking.map;
import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;

import hu.taltalia.defendlocator.R;

/** Zoom, map type, dragging the map and following the car again. */
public class MapControlsTest extends ServerTest {
	/**
	 * The map is read once at login, and every test checks the camera and type of that same
	 * GoogleMap.
	 */
	private GoogleMap map;

	@Before
	public void login() throws Exception {
		start("demo", "demo", 0);
		map = map(main);
		showsCar("Guard car");
	}

	private void key(int keyCode) {
		main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void buttonsAndDpadZoom() {
		// Zoom starts at 15 and each step moves it by 2: 15 to 17, then two steps out to 13, then
		// the D-pad up to 15 and down twice to 11.
		assertEquals(15, map.getCameraPosition().zoom, 0);
		main.findViewById(R.id.image_zoom_in).performClick();
		assertEquals(17, map.getCameraPosition().zoom, 0);
		main.findViewById(R.id.image_zoom_out).performClick();
		main.findViewById(R.id.image_zoom_out).performClick();
		assertEquals(13, map.getCameraPosition().zoom, 0);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(11, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void globeAndDpadCentreToggleSatellite() {
		// The globe toggles between normal and satellite maps, and the D-pad centre key toggles it
		// as well.
		main.findViewById(R.id.image_globe).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		main.findViewById(R.id.image_globe).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void draggingStopsFollowingAndThePinFollowsAgain() throws Exception {
		View root = main.findViewById(android.R.id.content);
		// Measuring and laying out the content gives the views a size before touch events are
		// dispatched to them.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View mapView = main.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
		long now = SystemClock.uptimeMillis();
		// ACTION_DOWN alone does nothing. The wrapper passes only ACTION_MOVE to the drag
		// listener, and the listener shows the pin.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		View pin = main.findViewById(R.id.image_pin);
		assertEquals(View.VISIBLE, pin.getVisibility());

		// The camera is moved away while following is off. After a refresh it must still be at
		// latitude 1.
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(1, 2)));
		Tracking.changeData("Speed=\"35\"", "Speed=\"36\"");
		runUntil(() -> text(main, R.id.dash_speed).equals("36 km/h"));
		assertEquals(1, map.getCameraPosition().target.latitude, 0);

		// Clicking the pin hides it and turns following back on, so the camera returns to the
		// car's latitude.
		pin.performClick();
		assertEquals(View.INVISIBLE, pin.getVisibility());
		runUntil(() -> map.getCameraPosition().target.latitude != 1);
		assertEquals(46.0727, map.getCameraPosition().target.latitude, 1e-4);
	}
}
