/*
 * Tests each brand's start, the first start against later starts, and the info window's help page.
 * Each test starts from Tracking.freshStart(). A @Config manifest value picks the brand through
 * BrandRunner, and the qualifiers pick between the touch help and the key help. tearDown stops the
 * static Main.easyCarUniverse after each test.
 */
package tell.easytrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hu.taltalia.defendlocator.R;

/** Each brand's start and first start, and the info window. */
@RunWith(BrandRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Tracking.freshStart();
	}

	@After
	public void tearDown() {
		Main.easyCarUniverse.Stop();
	}

	/** Starts the brand's Main for the first time: it stores the demo account and opens the help. */
	private void firstStart(Class<? extends Main> mainClass, String title, String demo, Class<? extends Activity> infoWindow) {
		// After freshStart no account is stored, so Main stores a single account on "localhost"
		// whose name and password are both the brand's demo value. It then starts the brand's own
		// InfoWindow.
		Main main = Robolectric.buildActivity(mainClass).setup().get();
		assertEquals(title, main.getTitle().toString());
		AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(Tracking.settings());
		assertEquals(1, accounts.length);
		assertEquals("localhost", accounts[0].getServer());
		assertEquals(demo, accounts[0].getUsername());
		assertEquals(demo, accounts[0].getPassword());
		assertEquals(infoWindow.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(manifest = "hu.garvibex.easytrack")
	public void easyTrackStarts() {
		// The manifest named in @Config decides which App class runs and which product prefix
		// Constants holds.
		assertTrue(RuntimeEnvironment.getApplication() instanceof hu.garvibex.easytrack.App);
		firstStart(hu.garvibex.easytrack.Main.class, "EasyTrack", "DEMO", hu.garvibex.easytrack.InfoWindow.class);
		assertEquals("EASY", Constants.PRODUCT_PREFIX);
	}

	@Test
	@Config(manifest = "eu.prisavan.patroltrack")
	public void patrolTrackStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof eu.prisavan.patroltrack.App);
		firstStart(eu.prisavan.patroltrack.Main.class, "PatrolTrack", "patroldemo", eu.prisavan.patroltrack.InfoWindow.class);
		assertEquals("PATROL", Constants.PRODUCT_PREFIX);
	}

	@Test
	@Config(manifest = "hu.taltalia.defendlocator")
	public void defendLocatorStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof hu.taltalia.defendlocator.App);
		firstStart(hu.taltalia.defendlocator.Main.class, "Defend Locator", "demo", hu.taltalia.defendlocator.InfoWindow.class);
		assertEquals("DLC", Constants.PRODUCT_PREFIX);
	}

	@Test
	public void laterStartsKeepTheAccountsAndOpenNoHelp() {
		Tracking.storeLogin("DEMO", "DEMO", 0);
		Main main = Robolectric.buildActivity(hu.taltalia.defendlocator.Main.class).setup().get();
		// A stored login counts as a later start: the account list stays empty and no help is
		// opened.
		assertEquals(0, AccountAddOrEdit.getAccounts(Tracking.settings()).length);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	private InfoWindow infoWindow() {
		return Robolectric.buildActivity(hu.taltalia.defendlocator.InfoWindow.class, new Intent()).setup().get();
	}

	private String page(InfoWindow info) {
		// The help is loaded as HTML with a base URL, and the shadow returns the data of the last
		// such load.
		return shadowOf((WebView) info.findViewById(R.id.info_text)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	@Config(qualifiers = "nonav")
	public void touchHelpIsFilledInAndATapClosesIt() {
		// "nonav" gives a device without navigation keys, so the touch help is shown with its
		// version line and brand image filled in. A tap anywhere on the window finishes it.
		InfoWindow info = infoWindow();
		String page = page(info);
		assertTrue(page.contains("Drag the map"));
		assertTrue(page.contains("Version 1.0<br/>Taltalia"));
		assertTrue(page.contains("drawable/info_dashboard_defend.png"));
		assertFalse(info.isFinishing());
		info.findViewById(R.id.Info_Main_Window).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	@Config(qualifiers = "dpad")
	public void deviceWithNavigationKeysGetsTheButtonHelp() {
		// "dpad" gives the key help instead, and its "[VERSION]" placeholder has been replaced.
		String page = page(infoWindow());
		assertTrue(page.contains("Left and right"));
		assertFalse(page.contains("[VERSION]"));
	}
}
