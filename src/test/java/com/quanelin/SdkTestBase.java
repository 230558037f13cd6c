/*
 * Before each test it clears the SDK's static singletons and push state through reflection or
 * direct assignment, starts a StubAdServer that sets itself as the JVM's HTTP proxy, and builds a
 * fresh activity; after each test it finishes the activity and stops the server, which clears the
 * proxy again. Subclasses use waitFor for work on background threads and idleFor for delayed
 * main-looper posts.
 */
package com.quanelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.StubAdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test: the ad-server stand-in as the JVM's proxy, a fresh activity, the SDK's singletons reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected StubAdServer server;
	protected Activity activity;

	@Before
	public void setUpSdk() throws Exception {
		// Without these resets a singleton built in an earlier test, holding that test's context
		// and settings, would carry into the next.
		setStatic(AppConnect.class, "instance", null);
		setStatic(AppConnect.class, "contactReceiver", null);
		setStatic(CacheInstance.class, "instance", null);
		setStatic(LocalCache.class, "localCache", null);
		LpContactReceiver.alarmManager = null;
		LpContactReceiver.pIntent = null;
		// Starting at 0 lets tests detect when a push answer sets the interval.
		LpContactReceiver.INTERVAL_TIME = 0L;
		server = new StubAdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDownSdk() {
		activity.finish();
		server.stop();
	}

	/**
	 * Writes a private static field by reflection; null makes the next getInstance build a new
	 * object.
	 */
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void startSdk() {
		AppConnect.getInstance("app1", "pid1", activity);
	}

	/** Lets the SDK's threads work and the main looper run what they post, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 500 rounds, about ten seconds, idling the main looper each
		// round; the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * Advances the paused main looper's clock by the given time and runs what falls due, so
	 * delayed posts fire without real waiting; 0 runs only what is due now.
	 */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
