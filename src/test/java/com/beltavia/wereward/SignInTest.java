/*
 * Robolectric tests of signing in through the login web page. postForm gives the landing page URL,
 * which is handed to the WebView client's onPageFinished as if that page had loaded. Only that
 * exact landing page may lead to scraping, storing the patron and opening the main screen.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

	@Test
	public void signInStoresThePatronAndOpensTheMainScreen() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		WebView page = login.mLoginView;
		String landing = postForm("https://api.rewards-service.example/webview/login",
				"email", "ann@example.com", "password", "ann-pass");
		// Finishing the landing page stores the patron id in preferences and in the app, then
		// starts the main screen, whose home list loads five rows.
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
		// Another host, another path and a URL with its query string cut off must each be ignored.
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replace("wereward.com", "xwereward.com"));
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replace("/landing", "/landing2"));
		shadowOf(page).getWebViewClient().onPageFinished(page, landing.replaceAll("\\?.*", ""));

		assertNull(new WeRewardPreferences(app).getPatronId());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aLandingPageWithoutThePatronDataSignsNobodyIn() throws Exception {
		String landing = postForm("https://api.rewards-service.example/webview/login",
				"email", "ann@example.com", "password", "ann-pass");
		// A fresh API scrapes the real landing page before the stub below replaces scrapeJSON.
		String real = new WeRewardAPI().scrapeJSON(landing);
		String[] scraped = { null };
		useAPI(new WeRewardAPI() {
			@Override
			public String scrapeJSON(String url) {
				return scraped[0];
			}
		});
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		WebViewClient client = shadowOf(login.mLoginView).getWebViewClient();
		// No data, plain text, and data whose patron id key is renamed must all leave nobody
		// signed in; only the last toast is checked.
		for (String page : new String[] { null, "Not found", real.replace("\"foursquare_user_id\"", "\"foursquare\"") }) {
			scraped[0] = page;
			client.onPageFinished(login.mLoginView, landing);
			assertNull(new WeRewardPreferences(app).getPatronId());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
		assertEquals("Oh no! Sign in failed.", ShadowToast.getTextOfLatestToast());

		// another code element before the patron block
		scraped[0] = "<p>Use <code>SAVE5</code> at checkout</p>" + real;
		client.onPageFinished(login.mLoginView, landing);
		// Sign-in succeeds here, so the patron block is found even when it is not the first code
		// element.
		assertEquals("p-ann", app.getPatron().getId());
	}
}
