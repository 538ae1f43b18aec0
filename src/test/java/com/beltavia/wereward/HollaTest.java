/*
 * Checks the holla and refer screens through a recording API. Each test signs in, swaps in
 * Recorder, fills and sends the screen's text, and then compares what tweetOut received with what
 * the screen showed. One patron has every network linked and the other has none, so the tests
 * cover posting to the chosen networks, the referral link, and a send with no networks and no
 * text.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HollaTest extends AppTestCase {

	static class Recorder extends WeRewardAPI {
		String text;
		boolean[] networks;
		/**
		 * Boxed so it stays null until tweetOut runs; the assertions unbox it and fail on null.
		 */
		Boolean reply;

		@Override
		public Boolean tweetOut(String patronId, String text, boolean twitter, boolean facebook, boolean foursquare, boolean referral) {
			this.text = text;
			// Flags in the order twitter, facebook, foursquare, referral; the holla screen sends
			// referral false and the refer screen sends it true.
			networks = new boolean[] { twitter, facebook, foursquare, referral };
			return reply = super.tweetOut(patronId, text, twitter, facebook, foursquare, referral);
		}
	}

	private HomeScreen home(String patronId, String key) throws Exception {
		// Signs in and returns the main screen's current tab as a HomeScreen.
		return (HomeScreen) signedIn(patronId, key).getCurrentActivity();
	}

	@Test
	public void hollaPostsTheTextToTheChosenNetworks() throws Exception {
		HomeScreen home = home("p-ann", "k-ann-5f2c9e");
		Recorder api = useAPI(new Recorder());
		home.findViewById(R.id.holla_button).performClick();
		HollaScreen holla = next(home, HollaScreen.class);
		((EditText) holla.findViewById(R.id.holla_text)).setText("Coffee at Java Hut");
		// Networks start chosen for this patron, so tapping facebook turns it off, giving true,
		// false, true, false.
		holla.findViewById(R.id.facebook_button).performClick();
		holla.findViewById(R.id.holla_button).performClick();
		waitFor(holla::isFinishing);

		// reply is what the real API returned, so true shows the post went through.
		assertTrue(api.reply);
		assertEquals("Coffee at Java Hut", api.text);
		assertArrayEquals(new boolean[] { true, false, true, false }, api.networks);
	}

	@Test
	public void referAFriendPostsTheReferralLink() throws Exception {
		HomeScreen home = home("p-ann", "k-ann-5f2c9e");
		Recorder api = useAPI(new Recorder());
		home.findViewById(R.id.refer_button).performClick();
		ReferScreen refer = next(home, ReferScreen.class);
		EditText text = (EditText) refer.findViewById(R.id.holla_text);
		// The refer screen opens with the referral message already filled in; it is kept so it can
		// be put back after the empty send.
		String referral = text.getText().toString();
		text.setText("");
		refer.findViewById(R.id.holla_button).performClick();
		// An empty referral is refused with a toast, and the screen stays open.
		waitFor(() -> ShadowToast.showedToast("Oh no! Your referral could not be sent."));
		assertFalse(refer.isFinishing());
		text.setText(referral);
		refer.findViewById(R.id.holla_button).performClick();
		waitFor(refer::isFinishing);

		assertTrue(api.reply);
		// The sent message ends with this patron's own referral link.
		assertTrue(api.text.endsWith(" https://wereward.com/r/ann"));
		assertArrayEquals(new boolean[] { true, true, true, true }, api.networks);
	}

	@Test
	public void hollaOffersOnlyLinkedNetworksAndAnEmptyTextIsRefused() throws Exception {
		HomeScreen home = home("p-ben", "k-ben-7a1d3b");
		Recorder api = useAPI(new Recorder());
		home.findViewById(R.id.holla_button).performClick();
		HollaScreen holla = next(home, HollaScreen.class);
		// With no linked networks, no check mark is shown and no network button can be tapped.
		for (int id : new int[] { R.id.twitter_check, R.id.facebook_check, R.id.foursquare_check }) {
			assertEquals(View.INVISIBLE, holla.findViewById(id).getVisibility());
		}
		for (int id : new int[] { R.id.twitter_button, R.id.facebook_button, R.id.foursquare_button }) {
			assertFalse(holla.findViewById(id).isEnabled());
		}
		// Sent with no text and no networks; tweetOut still runs and replies false, so the screen
		// says the holla failed and stays open.
		holla.findViewById(R.id.holla_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your holla could not be sent."));

		assertFalse(holla.isFinishing());
		assertFalse(api.reply);
		assertArrayEquals(new boolean[] { false, false, false, false }, api.networks);
	}
}
