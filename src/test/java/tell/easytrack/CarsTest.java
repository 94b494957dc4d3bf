/*
 * Tests stepping between cars in Main, the car list activity with its search, and the locked view
 * of an account without access. login stores the user name as the password as well, starts on car
 * 0 and waits until the dashboard names the expected car. For "DEMO" the stored car order is Car
 * 3, Truck 1, Van 2 (indices 0 to 2), which every step and index below follows. The car list is
 * built directly, and its result intent is passed to Main through receiveResult.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tell.easytrack.Tracking.image;
import static tell.easytrack.Tracking.map;
import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import hu.taltalia.defendlocator.R;

/** Changing car, the car list and the locked view. */
public class CarsTest extends ServerTest {
	private void login(String user, String carName) throws Exception {
		start(user, user, 0);
		showsCar(carName);
	}

	@Test
	public void arrowsAndDpadStepThroughTheCarsWithWrapAround() throws Exception {
		// Trace from Car 3 at index 0: left wraps to index 2 (Van 2), right goes back to 0, and a
		// second right goes to 1 (Truck 1).
		login("DEMO", "Car 3");
		main.findViewById(R.id.image_arrow_left).performClick();
		showsCar("Van 2");
		main.findViewById(R.id.image_arrow_right).performClick();
		showsCar("Car 3");
		main.findViewById(R.id.image_arrow_right).performClick();
		showsCar("Truck 1");
		// D-pad right works like the right arrow: 1 to 2 (Van 2), then 2 wraps to 0 (Car 3). D-pad
		// left then wraps back to 2.
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		showsCar("Van 2");
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		showsCar("Car 3");
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		showsCar("Van 2");
		// The camera has followed the last car shown, Van 2, so its target is Van 2's latitude.
		assertEquals(47.5316, map(main).getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void dashboardAndMenuOpenTheCarList() throws Exception {
		login("DEMO", "Car 3");
		ShadowActivity shadow = shadowOf(main);
		main.findViewById(R.id.LinearLayoutDashBoard).performClick();
		assertEquals(hu.taltalia.defendlocator.Cars.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// Main is paused and resumed between the two paths, so the menu path is checked on an
		// activity that has been resumed again.
		controller.pause().resume();
		shadow.clickMenuItem(R.id.menu_cars);
		assertEquals(hu.taltalia.defendlocator.Cars.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	private Cars cars() {
		return Robolectric.buildActivity(hu.taltalia.defendlocator.Cars.class, new Intent()).setup().get();
	}

	/**
	 * Each car row is a layout, so the text is read from the child view with the given id.
	 */
	private String row(Activity cars, int position, int id) {
		ListView list = cars.findViewById(android.R.id.list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void carListFiltersIgnoringCaseAndAPickBecomesTheCurrentCar() throws Exception {
		login("DEMO", "Car 3");
		main.findViewById(R.id.LinearLayoutDashBoard).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		Cars cars = cars();
		ListView list = cars.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// The title is the short name with the plate in brackets. The subtitle is the model with
		// the device id in brackets.
		assertEquals("Truck 1 (ABC-123)", row(cars, 1, R.id.item_title));
		assertEquals("Volvo FH16 (DLC1001)", row(cars, 1, R.id.item_subtitle));
		// The green ignition LED belongs to Truck 1's row.
		assertEquals(R.drawable.led_green, image(list.getAdapter().getView(1, null, list).findViewById(R.id.ign_led)));

		((EditText) cars.findViewById(R.id.editSearch)).setText("dlc1002");
		// "dlc1002" matches Van 2's upper-case device id, so the search ignores case.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Van 2", row(cars, 0, R.id.item_title));
		((EditText) cars.findViewById(R.id.editSearch)).setText("fh16");
		// "fh16" matches the model in Truck 1's subtitle, so the search looks at the subtitle as
		// well as the title.
		assertEquals("Truck 1 (ABC-123)", row(cars, 0, R.id.item_title));

		shadowOf(list).performItemClick(0);
		// Row 0 of the filtered list is Truck 1, and the result carries its index in the full list
		// (1), not the filtered row.
		assertEquals(1, shadowOf(cars).getResultIntent().getIntExtra("CarIndex", -1));
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(cars).getResultIntent());
		showsCar("Truck 1");

		// an account that fails to log in leaves the old cars in an invalid list: a search finds none
		Tracking.settings().edit().putString("Accounts", "\"localhost\",\"DEMO\",\"wrong\";").commit();
		controller.pause().resume();
		main.findViewById(R.id.image_menu).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("AccountIndex", 0));
		// A failed login puts its message, with two leading spaces, where the car name goes.
		runUntil(() -> text(main, R.id.dash_carname).equals("  Invalid password"));
		cars = cars();
		((EditText) cars.findViewById(R.id.editSearch)).setText("truck");
		assertEquals(0, ((ListView) cars.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void accountWithoutAndroidAccessSeesTheLockedView() throws Exception {
		// "locked" logs in with password "locked" and shows "Locked van".
		login("locked", "Locked van");
		assertEquals(R.drawable.padlock48x48, image(main.findViewById(R.id.image_main_padlock)));
		assertEquals("0 km/h", text(main, R.id.dash_speed));
		assertEquals("0.0V", text(main, R.id.dash_battery));
		assertEquals("0 %", text(main, R.id.dash_rfpower));
		// In the locked view the readings are zero, the camera zooms out to 2 and the marker sits
		// at latitude 0.
		assertEquals(2, map(main).getCameraPosition().zoom, 0);
		assertEquals(0, map(main).markers.get(0).position.latitude, 0);

		Cars cars = cars();
		ListView list = cars.findViewById(android.R.id.list);
		android.view.View row = list.getAdapter().getView(0, null, list);
		// A locked car's list row shows the padlock, and its LED holds no image (the helper
		// returns 0).
		assertEquals(R.drawable.padlock, image(row.findViewById(R.id.padlock)));
		assertEquals(0, image(row.findViewById(R.id.ign_led)));
	}
}
