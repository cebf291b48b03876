/*
 * Test support that starts the app under Robolectric with cleared static state, and pumps the main
 * looper while waiting for work on other threads. launch resets statics by reflection so each test
 * starts with fresh prefs and session manager. It then maps sprtService's binder so the activity's
 * bindService connects, and builds the activity through its lifecycle. await, setNetwork and
 * notification let tests wait for callbacks, simulate connectivity changes and record session
 * events.
 */
package com.fenlanix.android.esnuilib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenlanix.android.esnuilib.activities.SprtMainActivity;
import com.fenlanix.android.esnuilib.nexusSession.SprtNexusSessionManager;
import com.fenlanix.android.taskInfra.sprtService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Launches the app as Android would under Robolectric, and waits for its async work. */
public final class AppHarness {

	private AppHarness() {
	}

	/** Resets the program's statics, binds sprtService as the host would and starts the activity. */
	public static SprtMainActivity launch(SprtMainActivity.HelpMode mode) throws Exception {
		// These statics would otherwise keep values from an earlier launch in the same JVM, so a
		// test would see already-initialized prefs or an old session manager.
		setStatic(ESPrefs.class, "_isInitialized", false);
		setStatic(ESPrefs.class, "sIsIPBasedURL", false);
		setStatic(SprtNexusSessionManager.class, "sSprtNexusSessionManager", null);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SprtMainActivity.class).putExtra(SprtMainActivity.EXTRA_HELP_MODE, mode.name());
		sprtService service = Robolectric.setupService(sprtService.class);
		// Robolectric does not start bound services on its own. Mapping the component to this
		// service's binder lets the activity's bind connect to a real sprtService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, sprtService.class), service.onBind(intent));
		// setup() drives the activity through create, start and resume before it is returned.
		SprtMainActivity activity = Robolectric.buildActivity(SprtMainActivity.class, intent).setup().get();
		// Runs work posted during startup, such as service-connection callbacks, before the test
		// proceeds.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until cond holds; fails after 10 s. */
	public static void await(BooleanSupplier cond) {
		// The deadline is 10000 ms, with polls every 20 ms, so at most about 500 rounds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// The looper runs before the condition is checked, so callbacks that other threads
			// posted to the main thread have happened.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		fail("condition not met within 10 s");
	}

	/** Sets the active network and tells the app, as the system does. */
	public static void setNetwork(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported as WIFI type 0, either fully connected or disconnected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Receivers listening for CONNECTIVITY_ACTION react as they would to a real change; the
		// idle below delivers the broadcast.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static RecordingNotification notification() {
		return new RecordingNotification();
	}

	/**
	 * Passing null to Field.set targets the static field, and setAccessible allows private ones.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
