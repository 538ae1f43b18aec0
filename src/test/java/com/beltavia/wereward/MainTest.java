/*
 * Checks start-up from saved sign-in details. A stored valid key passes through login and splash
 * into the main screen's Places tab. A key the API rejects clears both saved values and goes back
 * to login.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestCase {

	@Test
	public void storedSignInGoesThroughSplashToTheMainScreen() throws Exception {
		// Saved before any screen is built, so the login screen finds them when it is set up.
		WeRewardPreferences prefs = new WeRewardPreferences(app);
		prefs.savePatronId("p-ann");
		prefs.saveAuthenticationKey("k-ann-5f2c9e");
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		SplashScreen splash = next(login, SplashScreen.class);
		assertTrue(splash.isFinishing());
		WeRewardMain main = next(splash, WeRewardMain.class);
		// Signing in and loading nearby places run in the background, and both must finish before
		// the checks.
		waitFor(() -> app.getPatron() != null && Singleton.getInstance().getNearbyBusinesses().size() > 0);

		assertEquals("p-ann", Singleton.getInstance().getWeRewardAPI().m_userId);
		assertEquals("CS-1001", Singleton.getInstance().getCustServiceId());
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(main.getCurrentActivity() instanceof HomeScreen);
	}

	@Test
	public void aRejectedKeyLogsOut() throws Exception {
		WeRewardPreferences prefs = new WeRewardPreferences(app);
		prefs.savePatronId("p-ann");
		prefs.saveAuthenticationKey("stolen");
		WeRewardMain main = Robolectric.buildActivity(WeRewardMain.class).setup().get();
		waitFor(() -> main.isFinishing());

		assertNull(prefs.getPatronId());
		assertNull(prefs.getAuthenticationKey());
		Intent next = shadowOf((Activity) main).getNextStartedActivity();
		// Main may start other screens before login; the loop skips to the first login intent.
		while (next != null && !next.getComponent().getClassName().equals(LoginScreen.class.getName())) {
			next = shadowOf((Activity) main).getNextStartedActivity();
		}
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
	}
}
