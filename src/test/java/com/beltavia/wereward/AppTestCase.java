/*
 * Gives every test a fresh Singleton, a located device and a bound push service, plus helpers that
 * step the app as a person would. The app works on real background threads, so tests poll a
 * condition with waitFor while idling the main looper, and settle uses it after each test until no
 * thread runs the app's code. useAPI and apiErrors let a test swap the API and count its logged
 * errors.
 */
package com.beltavia.wereward;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared set-up for the tests: a fresh Singleton, a device standing in Orlando (the seed data's
 * centre) with location on, and the patron and page steps a person or a web page would take.
 * The stand-in server (stubs/server) must be running.
 */
@RunWith(HttpRunner.class)
public abstract class AppTestCase {

	static final double LATITUDE = 28.5383, LONGITUDE = -81.3792;

	WeRewardApplication app;

	@Before
	public void freshDevice() throws Exception {
		// Clearing the private static _instance makes the next getInstance build a new Singleton,
		// so lists, totals and the API object do not carry over between tests.
		java.lang.reflect.Field instance = Singleton.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = (WeRewardApplication) RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(LATITUDE);
		here.setLongitude(LONGITUDE);
		// The network provider is switched on and given this point as its last fix, so a
		// last-known-location query on it returns these coordinates.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		WeRewardPushService service = Robolectric.buildService(WeRewardPushService.class).create().get();
		// Binding to the push service from the app now connects to this real instance's
		// LocalBinder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WeRewardPushService.class), service.onBind(null));
	}

	/** Lets the app's background work of this test end here, so none of it reaches into the next test. */
	@After
	public void settle() throws Exception {
		// Polls until no thread other than this one has a frame from the app's package on its
		// stack.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.beltavia.wereward."))));
	}

	/** Idles the main looper until the condition holds: AsyncTasks run on real threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s limit; each round sleeps 20 ms after idling.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs what the final step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a sign-in, opens the main screen and waits until its start-up loading has ended. */
	WeRewardMain signedIn(String patronId, String key) throws Exception {
		WeRewardPreferences prefs = new WeRewardPreferences(app);
		prefs.savePatronId(patronId);
		prefs.saveAuthenticationKey(key);
		final WeRewardMain main = Robolectric.buildActivity(WeRewardMain.class).setup().get();
		// Waits for both the Patron and at least one nearby place, so a search returning nothing
		// times out here.
		waitFor(() -> app.getPatron() != null && Singleton.getInstance().getNearbyBusinesses().size() > 0);
		return main;
	}

	WeRewardMain signedInAnn() throws Exception {
		return signedIn("p-ann", "k-ann-5f2c9e");
	}

	/** What the sign-in page's form does: posts the fields and returns where the server sends the browser. */
	static String postForm(String url, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Names go in raw, values URL-encoded; the first pair gets no &.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so the Location header stays readable; getResponseCode sends
		// the request, and a reply without Location gives null.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** Puts api in the Singleton's place for the app's calls, for the patron signed in. */
	static <T extends WeRewardAPI> T useAPI(T api) throws Exception {
		java.lang.reflect.Field field = Singleton.class.getDeclaredField("m_WeRewardAPI");
		field.setAccessible(true);
		// Copies m_userId from the API it replaces, because challenge, follow and share send that
		// field and not a passed id.
		api.m_userId = Singleton.getInstance().getWeRewardAPI().m_userId;
		field.set(Singleton.getInstance(), api);
		return api;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A finger down and up on the view, for the screens' OnTouchListeners. */
	static void touch(View view) {
		// Down then up at (0,0) with zero times, enough for listeners that react on the action
		// alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** How many errors WeRewardAPI has logged: every refusal by the server and every network failure. */
	static long apiErrors() {
		// Counts by the tag WeRewardAPI logs with, getClass().getName(), so errors logged by a
		// subclass put in with useAPI carry the subclass's name and are not counted.
		return ShadowLog.getLogsForTag(WeRewardAPI.class.getName()).stream().filter(l -> l.type == Log.ERROR).count();
	}

	/** The screen an activity opened last, as the system would start it. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Builds the activity from the intent the given screen started last; that intent is taken
		// off its list.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}
