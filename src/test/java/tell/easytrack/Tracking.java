package tell.easytrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import hu.taltalia.defendlocator.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the tests share: the tracking server stand-in, started once with a copy of its example
 * data that a test may change, the host's clock, and a fresh start for Main's static state.
 */
final class Tracking {
	static final File DATA = new File("target/tracking-data/example.xml");
	private static Process server;

	/** Starts the stand-in server unless it runs; the first start copies its data. */
	static synchronized void startServer() throws Exception {
		if (server != null && server.isAlive()) return;
		if (server == null) {
			resetData();
			copyDir(new File("stubs/server/icons"), new File(DATA.getParentFile(), "icons"));
		}
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/TrackingServer.java", DATA.getPath(), "target/server.jks", "changeit")
				.redirectErrorStream(true).redirectOutput(new File("target/tracking-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!listening(14242) || !listening(80)) {
			if (!server.isAlive() || System.currentTimeMillis() > end) fail("the tracking server stand-in did not start: see target/tracking-server.log");
			Thread.sleep(100);
		}
	}

	static synchronized void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		while (listening(14242)) Thread.sleep(50);
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copyDir(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Puts the example data back, undoing what a test changed. */
	static void resetData() throws IOException {
		Files.createDirectories(DATA.toPath().getParent());
		Files.copy(new File("stubs/server/example.xml").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Replaces a text in the server's data, which it reads for each call. */
	static void changeData(String from, String to) throws IOException {
		String data = Files.readString(DATA.toPath());
		if (!data.contains(from)) fail("no " + from + " in the data");
		Files.writeString(DATA.toPath(), data.replace(from, to));
	}

	/**
	 * Main's state is static and outlives a test, so each test begins with a new CarUniverse and
	 * no activity counted as started. The view animation of the padlock never ends, so frames
	 * are not drawn.
	 */
	static void freshStart() throws Exception {
		ShadowChoreographer.setPaused(true);
		Main.easyCarUniverse = new CarUniverse();
		Field started = Main.class.getDeclaredField("isActivityStarted");
		started.setAccessible(true);
		started.set(null, false);
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** Stores a login and a current car, as a run before this one would have left them. */
	static void storeLogin(String user, String password, int currentCar) {
		settings().edit().putString("StoredServer", "localhost").putString("StoredUser", user)
				.putString("StoredPass", password).putInt("StoredCurrentCar", currentCar).commit();
	}

	static GoogleMap map(Main main) {
		return ((CustomMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The resource that a view's image was made from, 0 for none or a null bitmap. */
	static int image(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		if (drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null) return 0;
		return shadowOf(drawable).getCreatedFromResId();
	}

	static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Lets the main looper and the clock run, as a phone would, until done holds. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Runs what the main looper has due, with its clock held, until done holds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
