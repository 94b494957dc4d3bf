/*
 * Checks what Main's dashboard and map show for each car of the served data, and how they change
 * after a data change, a failed login, an unreachable server and a lost session. Each test logs in
 * through ServerTest.start and waits for dashboard text rather than sleeping. Tracking.changeData
 * replaces text in the served data, so the next refresh must bring the new value. stopServer and
 * startServer take the server away and bring it back.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tell.easytrack.Tracking.background;
import static tell.easytrack.Tracking.image;
import static tell.easytrack.Tracking.map;
import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import hu.taltalia.defendlocator.R;

/** Login and the live dashboard, through the tracking server stand-in. */
public class DashboardTest extends ServerTest {
	@Test
	public void showsTheLiveDataOfTheCurrentCar() throws Exception {
		start("DEMO", "demo", 1);
		// Car index 1 of the "DEMO" account is Truck 1, shown with its plate in brackets.
		runUntil(() -> text(main, R.id.dash_carname).equals("Truck 1 (ABC-123)"));
		assertEquals("DLC1001", text(main, R.id.dash_carid));
		assertEquals("57 km/h", text(main, R.id.dash_speed));
		assertEquals("12.6V", text(main, R.id.dash_battery));
		assertEquals("9", text(main, R.id.dash_sat));
		assertEquals("80 %", text(main, R.id.dash_rfpower));
		assertEquals("4 \u00b0C", text(main, R.id.dash_temperature1));
		// Only one temperature is shown for this car: the second temperature panel stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.panel_temp2).getVisibility());
		assertEquals("120.5 L", text(main, R.id.dash_fuel));
		assertEquals("Kovacs Janos", text(main, R.id.driver));
		assertEquals("Cost centre:", text(main, R.id.supplementary1_title));
		assertEquals("Debrecen depot", text(main, R.id.supplementary1));
		assertEquals("Purpose:", text(main, R.id.supplementary2_title));
		assertEquals("Business", text(main, R.id.supplementary2));
		assertNotEquals(0xffff0000, ((TextView) main.findViewById(R.id.dash_time)).getCurrentTextColor());
		// the server sends the UTC time 20 s ago, with no fraction
		Date shown = new SimpleDateFormat("yyyy.MM.dd.  HH:mm:ss").parse(text(main, R.id.dash_time));
		// compared as doubles: a float holds such a time only to about two minutes
		assertEquals(System.currentTimeMillis() - 20000, shown.getTime(), 10000.0);
		// Fresh data shows a green LED and the normal dashboard background.
		assertEquals(R.drawable.led_green, image(main.findViewById(R.id.dash_led)));
		assertEquals(R.drawable.dashboardbackground, background(main, R.id.LinearLayoutDashBoard));

		GoogleMap map = map(main);
		// Only one marker is placed, the current car's.
		assertEquals(1, map.markers.size());
		Marker car = map.markers.get(0);
		assertEquals(47.4979, car.position.latitude, 1e-4);
		assertEquals(19.0402, car.position.longitude, 1e-4);
		assertEquals(40, car.icon.bitmap.getWidth());
		// storage is not mounted, so each car whose icon the stand-in serves fetched its own
		int served = 0;
		// Every car whose IconName is "truck" must hold a 40-pixel bitmap. The count of 2 shows
		// that both such cars got one.
		for (CarData c : Main.easyCarUniverse.Cars) {
			if ("truck".equals(c.IconName)) {
				assertEquals(c.ShortName, 40, c.IconBitmap.getWidth());
				served++;
			}
		}
		assertEquals(2, served);
		// The camera is centred on the car's marker.
		assertEquals(47.4979, map.getCameraPosition().target.latitude, 1e-4);

		// Only the speed changes in the served data, and the next refresh shows it.
		Tracking.changeData("Speed=\"57\"", "Speed=\"91\"");
		runUntil(() -> text(main, R.id.dash_speed).equals("91 km/h"));
	}

	@Test
	public void oldDataIsRedAndGreyAndACarWithoutIconGetsTheBrandIcon() throws Exception {
		// Index 2 is Van 2, whose data is old: red time, grey background, dim red LED, no driver
		// panel and the 32-pixel brand icon.
		start("DEMO", "DEMO", 2);
		runUntil(() -> text(main, R.id.dash_carname).equals("Van 2"));
		assertEquals(0xffff0000, ((TextView) main.findViewById(R.id.dash_time)).getCurrentTextColor());
		assertEquals(R.drawable.dashboardbackground_grey, background(main, R.id.LinearLayoutDashBoard));
		assertEquals(R.drawable.led_red_light, image(main.findViewById(R.id.dash_led)));
		assertEquals(View.GONE, main.findViewById(R.id.panel_driver).getVisibility());
		assertEquals(32, map(main).markers.get(0).icon.bitmap.getWidth());
	}

	@Test
	public void sleepingCarKeepsTheDashboardEnabled() throws Exception {
		// Car 3 at index 0 has an old time in red, yet it keeps the normal background and shows a
		// yellow LED instead of grey and red.
		start("DEMO", "DEMO", 0);
		runUntil(() -> text(main, R.id.dash_carname).equals("Car 3 (XYZ-789)"));
		assertEquals(0xffff0000, ((TextView) main.findViewById(R.id.dash_time)).getCurrentTextColor());
		assertEquals(R.drawable.dashboardbackground, background(main, R.id.LinearLayoutDashBoard));
		assertEquals(R.drawable.led_yellow, image(main.findViewById(R.id.dash_led)));
	}

	@Test
	public void wrongPasswordShowsInvalidPassword() throws Exception {
		start("DEMO", "wrong", 0);
		runUntil(() -> text(main, R.id.dash_carname).equals("  Invalid password"));
		// A failed login places no marker.
		assertTrue(map(main).markers.isEmpty());
	}

	@Test
	public void unreachableServerShowsNoConnectionThenLogsInAgain() throws Exception {
		// The server is down before Main starts. Main shows the connection message, then logs in
		// by itself once the server is back.
		Tracking.stopServer();
		start("demo", "demo", 0);
		runUntil(() -> text(main, R.id.dash_carname).equals("  No internet connection"));
		Tracking.startServer();
		runUntil(() -> text(main, R.id.dash_carname).equals("Guard car (DEF-321)"));
	}

	@Test
	public void supplementaryGroupsAreFetchedOncePerHourNotAtEachRefresh() throws Exception {
		start("DEMO", "DEMO", 1);
		runUntil(() -> text(main, R.id.supplementary1).equals("Debrecen depot"));
		long fetched = Main.easyCarUniverse.lastSupplementaryTime;
		Tracking.changeData("Debrecen depot", "Szeged depot");
		// The depot text and the speed change together. When the new speed shows, a refresh has
		// run, yet the old depot and the unchanged time show that the groups were not fetched
		// again.
		Tracking.changeData("Speed=\"57\"", "Speed=\"91\"");
		runUntil(() -> text(main, R.id.dash_speed).equals("91 km/h"));
		assertEquals("Debrecen depot", text(main, R.id.supplementary1));
		assertEquals(fetched, Main.easyCarUniverse.lastSupplementaryTime);
	}

	@Test
	public void changedDeviceListIsFetchedAgain() throws Exception {
		start("DEMO", "DEMO", 1);
		showsCar("Truck 1");
		// Renaming a car changes the device list, so the next refresh fetches the list again and
		// shows the new name.
		Tracking.changeData("ShortName=\"Truck 1\"", "ShortName=\"Truck 9\"");
		showsCar("Truck 9 (ABC-123)");
	}

	@Test
	public void lostSessionLogsInAgain() throws Exception {
		start("demo", "demo", 0);
		runUntil(() -> text(main, R.id.dash_speed).equals("35 km/h"));
		// The server goes away and comes back with a new speed, and the test's name describes this
		// as a lost session. Main must log in again before it can show 47.
		Tracking.stopServer();
		Tracking.changeData("Speed=\"35\"", "Speed=\"47\"");
		Tracking.startServer();
		runUntil(() -> text(main, R.id.dash_speed).equals("47 km/h"));
	}
}
