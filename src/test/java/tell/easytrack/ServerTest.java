package tell.easytrack;

import static tell.easytrack.Tracking.runUntil;
import static tell.easytrack.Tracking.text;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hu.taltalia.defendlocator.R;

/** Tests of the default brand's Main against the tracking server stand-in. */
@RunWith(BrandRunner.class)
public abstract class ServerTest {
	protected ActivityController<hu.taltalia.defendlocator.Main> controller;
	protected Main main;

	@Before
	public void startServer() throws Exception {
		Tracking.freshStart();
		Tracking.startServer();
		Tracking.resetData();
	}

	@After
	public void stopPolling() {
		Main.easyCarUniverse.Stop();
	}

	/** Starts Main as a run before left it: logged in with that account, on that car. */
	protected void start(String user, String password, int currentCar) {
		Tracking.storeLogin(user, password, currentCar);
		controller = Robolectric.buildActivity(hu.taltalia.defendlocator.Main.class).setup();
		main = controller.get();
	}

	protected void showsCar(String name) throws Exception {
		runUntil(() -> text(main, R.id.dash_carname).startsWith(name));
	}
}
