/*
 * Checks the account screens against the running server: the tax-info form's field checks and
 * submission, the account page's WebView client, and the info screen's follow and feedback
 * buttons. Each test signs in through AppTestCase, acts through views and clients as a person or
 * page would, then checks the screens, the Patron and the server's later answers.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/**
	 * Base of the account page's address; loaded URLs and form posts are compared with it.
	 */
	static final String ACCOUNT = "https://api.rewards-service.example/webview/account";

	@Test
	public void taxInfoIsAcceptedByTheServer() throws Exception {
		signedIn("p-ben", "k-ben-7a1d3b");
		// Cleared first, so the true read at the end can only come from this submission.
		Singleton.getInstance().setHasAddress(false);
		TaxInfoScreen tax = Robolectric.buildActivity(TaxInfoScreen.class).setup().get();
		// The zip ends in a letter l, not a digit; the test expects this first send to fail with a
		// toast and the screen to stay open.
		fill(tax, "4 Elm St", "Orlando", "FL", "3280l", "123-45-6780");
		tax.findViewById(R.id.submit_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your tax info could not be sent."));
		assertFalse(tax.isFinishing());
		field(tax, R.id.zip_text).setText("32801");
		tax.findViewById(R.id.submit_button).performClick();
		waitFor(tax::isFinishing);

		assertTrue(Singleton.getInstance().getHasAddress());
		// Asks the server again through reauth, so the stored address is checked there and not
		// only in the Singleton.
		String reply = Singleton.getInstance().getWeRewardAPI().reAuthPatron(app, "p-ben", "k-ben-7a1d3b");
		assertTrue(new JSONObject(reply).getJSONObject("patron").getBoolean("has_address"));
	}

	@Test
	public void taxInfoChecksAddressThenZipThenSsnFeinBeforeSending() throws Exception {
		TaxInfoScreen tax = Robolectric.buildActivity(TaxInfoScreen.class).setup().get();
		// Address, zip and SSN/FEIN are all wrong, yet each click shows one error only: the first
		// failing check stops the rest.
		fill(tax, "", "Orlando", "FL", "3280", "123-45-678");
		tax.findViewById(R.id.submit_button).performClick();
		assertNotNull(field(tax, R.id.address_text).getError());
		assertNull(field(tax, R.id.zip_text).getError());
		assertNull(field(tax, R.id.ssnfein_text).getError());

		field(tax, R.id.address_text).setText("4 Elm St");
		tax.findViewById(R.id.submit_button).performClick();
		assertNotNull(field(tax, R.id.zip_text).getError());
		assertNull(field(tax, R.id.ssnfein_text).getError());

		field(tax, R.id.zip_text).setText("32801");
		tax.findViewById(R.id.submit_button).performClick();
		assertNotNull(field(tax, R.id.ssnfein_text).getError());
		// The screen neither opens a dialog nor finishes while a check fails.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(tax.isFinishing());
	}

	@Test
	public void accountPageSavesThePayPalAddressAndMailsInvites() throws Exception {
		WeRewardMain main = signedIn("p-ben", "k-ben-7a1d3b");
		// Tab 4 holds the accounts screen.
		main.getTabHost().setCurrentTab(4);
		AccountsScreen accounts = (AccountsScreen) main.getCurrentActivity();
		WebView page = (WebView) ((ViewGroup) accounts.findViewById(android.R.id.content)).getChildAt(0);
		// The trailing & shows further parameters follow the patron id.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ACCOUNT + "?patron_id=p-ben&"));
		WebViewClient client = shadowOf(page).getWebViewClient();

		// nanoTime makes the address new each run, so the check cannot pass on a value saved
		// earlier.
		String paypal = "ben" + System.nanoTime() + "@pay.example";
		// postForm returns the redirect the server sends after the post; handing it to
		// onPageFinished is what the WebView would report once it landed there.
		client.onPageFinished(page, postForm(ACCOUNT, "patron_id", "p-ben", "paypal_address", paypal));
		assertEquals(paypal, app.getPatron().getPaypalEmailAddress());
		client.onPageFinished(page, postForm(ACCOUNT, "patron_id", "p-ben", "paypal_address", ""));
		assertEquals("", app.getPatron().getPaypalEmailAddress());
		// a page without the patron block, or one that cannot be fetched, leaves the Patron as it was
		client.onPageFinished(page, ACCOUNT + "?patron_id=nobody");
		// An API whose scrapeJSON always gives null: the fetch fails and the Patron must keep the
		// empty address.
		useAPI(new WeRewardAPI() {
			@Override
			public String scrapeJSON(String url) {
				return null;
			}
		});
		client.onPageFinished(page, ACCOUNT + "?patron_id=p-ben");
		assertEquals("", app.getPatron().getPaypalEmailAddress());

		// true means the client handled the URL and the WebView does not load it.
		assertTrue(client.shouldOverrideUrlLoading(page, "wrmailto:invite"));
		Intent chooser = shadowOf(accounts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://wereward.com/r/ben"));
	}

	@Test
	public void infoShowsTheIdAndVersionFollowsWeRewardAndSendsFeedback() throws Exception {
		WeRewardMain main = signedInAnn();
		main.getTabHost().setCurrentTab(4);
		AccountsScreen accounts = (AccountsScreen) main.getCurrentActivity();
		WeRewardAPI api = Singleton.getInstance().getWeRewardAPI();
		// Read before the click, since an earlier run may already have left the follow on the
		// server.
		boolean followed = api.getTwitterRelationship("p-ann", 114923648L).m_target.m_followedBy;
		// Item id 1 opens the info screen.
		accounts.onOptionsItemSelected(new RoboMenuItem(1));
		InfoScreen info = next(accounts, InfoScreen.class);
		assertEquals("Your WeReward ID: CS-1001", text(info, R.id.customer_service_id));
		assertEquals("WeReward 1.5", text(info, R.id.version_name));
		assertEquals(!followed, info.findViewById(R.id.follow_wereward_button).isEnabled());

		info.findViewById(R.id.follow_wereward_button).performClick();
		assertTrue(api.getTwitterRelationship("p-ann", 114923648L).m_target.m_followedBy);
		// A freshly built screen reads the relationship anew, so it must now disable the button.
		InfoScreen again = Robolectric.buildActivity(InfoScreen.class).setup().get();
		assertFalse(again.findViewById(R.id.follow_wereward_button).isEnabled());

		info.findViewById(R.id.feedback_button).performClick();
		FeedbackScreen feedback = next(info, FeedbackScreen.class);
		// Sent with empty text, which fails; the errors are counted only after this so that the
		// second send is checked alone.
		feedback.findViewById(R.id.submit_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your feedback could not be sent."));
		assertFalse(feedback.isFinishing());
		long errors = apiErrors();
		((TextView) feedback.findViewById(R.id.feedback_text)).setText("Please add more coffee places");
		feedback.findViewById(R.id.submit_button).performClick();
		waitFor(feedback::isFinishing);
		// The accepted feedback adds no error log.
		assertEquals(errors, apiErrors());
	}

	@Test
	public void infoFollowButtonsAreDisabledWithoutTwitter() throws Exception {
		signedIn("p-ben", "k-ben-7a1d3b");
		InfoScreen info = Robolectric.buildActivity(InfoScreen.class).setup().get();

		assertFalse(info.findViewById(R.id.follow_izea_button).isEnabled());
		// The patron signed in here is expected to lack the link these buttons need, so both stay
		// disabled.
		assertFalse(info.findViewById(R.id.follow_wereward_button).isEnabled());
	}

	private static void fill(TaxInfoScreen tax, String address, String city, String state, String zip, String ssnfein) {
		field(tax, R.id.address_text).setText(address);
		field(tax, R.id.city_text).setText(city);
		Spinner states = (Spinner) tax.findViewById(R.id.state_text);
		// Picks the spinner item whose text equals state; with no match the selection stays as it
		// was.
		for (int i = 0; i < states.getCount(); i++) {
			if (states.getItemAtPosition(i).toString().equals(state)) {
				states.setSelection(i);
			}
		}
		field(tax, R.id.zip_text).setText(zip);
		field(tax, R.id.ssnfein_text).setText(ssnfein);
	}

	private static EditText field(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

}
