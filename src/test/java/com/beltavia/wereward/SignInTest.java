package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestCase {

	@Test
	public void signInStoresThePatronAndOpensTheMainScreen() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		WebView page = login.mLoginView;
		String landing = postForm("https://api.rewards-service.example/webview/login",
				"email", "ann@example.com", "password", "ann-pass");
		shadowOf(page).getWebViewClient().onPageFinished(page, landing);

		assertEquals("p-ann", new WeRewardPreferences(app).getPatronId());
		assertEquals("p-ann", app.getPatron().getId());
		assertEquals("ann@pay.example", app.getPatron().getPaypalEmailAddress());
		assertEquals(WeRewardMain.class.getName(), shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
		WeRewardMain main = next(login, WeRewardMain.class);
		waitFor(() -> ((HomeScreen) main.getCurrentActivity()).getListAdapter().getCount() == 5);
	}

	@Test
	public void onlyTheLandingPageIsScraped() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		WebView page = login.mLoginView;
		String landing = postForm("https://api.rewards-service.example/webview/login",
				"email", "ann@example.com", "password", "ann-pass");
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replace("wereward.com", "xwereward.com"));
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replace("/landing", "/landing2"));
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replaceAll("\\?.*", ""));

		assertNull(new WeRewardPreferences(app).getPatronId());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
