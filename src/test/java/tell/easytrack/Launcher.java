package tell.easytrack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import hu.taltalia.defendlocator.R;

/**
 * Starts the brand of the system property "brand" under Robolectric, the host here, as a phone
 * would: its App, then its Main; lets the main looper run for a while and prints what the screen
 * shows. Run by the README's start command, not by the plain test run.
 */
@RunWith(BrandRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Tracking.freshStart();
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Main main = (Main) Robolectric.buildActivity(Class.forName(app + ".Main").asSubclass(Main.class)).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		System.out.println("App: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Title: " + main.getTitle());
		Intent started = shadowOf(main).getNextStartedActivity();
		if (started != null) System.out.println("Opened: " + started.getComponent().getClassName());
		int[] ids = { R.id.dash_carname, R.id.dash_carid, R.id.dash_speed, R.id.dash_battery, R.id.dash_sat, R.id.dash_rfpower,
				R.id.dash_temperature1, R.id.dash_temperature2, R.id.dash_fuel, R.id.driver, R.id.supplementary1_title,
				R.id.supplementary1, R.id.supplementary2_title, R.id.supplementary2, R.id.dash_time };
		for (int id : ids) {
			TextView view = main.findViewById(id);
			if (view.isShown() && view.getText().length() > 0) {
				System.out.println("Dashboard " + main.getResources().getResourceEntryName(id) + ": " + view.getText());
			}
		}
		Main.easyCarUniverse.Stop();
	}
}
