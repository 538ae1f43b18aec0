/*
 * Exercises the Places tab and the place screens it opens, starting from a signed-in patron whose
 * nearby list has loaded. places signs in and waits, and loaded waits until every progress dialog
 * shown so far has closed. names, place, swipe and checkIn read or drive rows through the list
 * adapter and list view. The tests cover search, sort and refresh, the banner ad, check-in rows
 * opened by a swipe, the map and its pins, the detail segments, an enhanced profile, sign-off, and
 * screens opened directly from an intent.
 */
package com.beltavia.wereward;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PlacesTest extends AppTestCase {

	@Test
	public void placesListNearbyPlacesWithTheTotalsAndSearchSortAndRefreshReloadThem() throws Exception {
		HomeScreen home = places();
		// The five nearby places in the list's order after the first load.
		assertEquals(asList("Java Hut", "Park Grill", "Taco Star", "Lake Books", "Iron Gym"), names(home));
		// Refreshes the Singleton's totals from the API before they are compared with the header.
		Singleton.getInstance().getWeRewardAPI().getRewards("p-ann");
		Singleton s = Singleton.getInstance();
		// The balance is shown with grouping separators, for example 12,345 for 12345.
		assertEquals(String.format("%,d", s.getCurrentBalance()), text(home, R.id.points_text));
		assertEquals(s.getTotalApproved() + "/" + s.getTotalPending(), text(home, R.id.rewards_text));
		assertNotNull(((ImageView) home.findViewById(R.id.useravatar)).getDrawable());

		EditText search = (EditText) home.findViewById(R.id.search_text);
		search.setText("restaurant");
		// The keyboard's search action runs the query, and only the two places matching it remain.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded();
		assertEquals(asList("Park Grill", "Taco Star"), names(home));

		// The search text is cleared first, so the sort lists all five places again.
		search.setText("");
		// Menu item FIRST + 1 reorders the same five places.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		loaded();
		assertEquals(asList("Taco Star", "Park Grill", "Iron Gym", "Java Hut", "Lake Books"), names(home));

		// the device moves 1.5 miles north, near the deli
		Location north = new Location(LocationManager.NETWORK_PROVIDER);
		north.setLatitude(28.5600);
		north.setLongitude(LONGITUDE);
		// The refresh below picks up this new last known location, so the list becomes the four
		// places near it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, north);
		// while the search runs, the list's rows change only as the list is told
		int[] rows = { -1, -1 };
		useAPI(new WeRewardAPI() {
			@Override
			public void search(String patronId, ArrayList<Business> list, int count, int radius, String category, String query, boolean byPoints) {
				// Both counts are read just after the real search returns, while the refresh is
				// still running.
				super.search(patronId, list, count, radius, category, query, byPoints);
				rows[0] = home.getListAdapter().getCount();
				rows[1] = home.getListView().getCount();
			}
		});
		// Menu item FIRST + 2 refreshes the list from the current location.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		loaded();
		assertEquals(asList("Taco Star", "Park Grill", "Winter Park Deli", "Java Hut"), names(home));
		assertEquals(rows[1], rows[0]);
	}

	@Test
	public void theBannerAdOfTheLastSearchOpensTheAdvertisedPlace() throws Exception {
		HomeScreen home = places();
		ImageView banner = (ImageView) home.findViewById(R.id.bannerAd);
		// The banner comes from the last search and is shown once the first load ends.
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Touching it opens the advertised place's detail and stores that place as the Singleton's
		// business parm.
		touch(banner);
		assertEquals(EstablishmentDetailScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Taco Star", Singleton.getInstance().getBusinessParm().businessName);
	}

	@Test
	public void anOpenRowChecksInOnlyWithinAQuarterMileAndAClosedRowOpensThePlace() throws Exception {
		HomeScreen home = places();
		Business near = place(home, "Java Hut"), far = place(home, "Park Grill");
		// The rows are opened directly on the places rather than by a swipe.
		near.bCheckinWindowIsOpen = true;
		far.bCheckinWindowIsOpen = true;

		// The far place is outside a quarter mile, so an alert refuses the check-in and no screen
		// starts.
		checkIn(home, far);
		assertEquals("You are not close enough to this location to complete a simple checkin.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(home).getNextStartedActivity());

		checkIn(home, near);
		// A near place's check-in goes straight to the post screen as a geo check-in, with a photo
		// already held in the Singleton.
		Intent claim = shadowOf(home).getNextStartedActivity();
		assertEquals(PostClaimScreen.class.getName(), claim.getComponent().getClassName());
		assertEquals("yes", claim.getStringExtra("geoCheckin"));
		// assertSame: the very Business object from the list, not an equal copy.
		assertSame(near, Singleton.getInstance().getBusinessParm());
		assertNotNull(Singleton.getInstance().getJPEG());

		// A closed row's button opens the place instead of checking in.
		near.bCheckinWindowIsOpen = false;
		checkIn(home, near);
		assertEquals(EstablishmentDetailScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSwipeOpensARowAndClosesTheRowOpenBeforeAsAScrollDoes() throws Exception {
		HomeScreen home = places();
		Business first = place(home, "Java Hut"), second = place(home, "Park Grill"), fourth = place(home, "Lake Books");
		// Children 0 and 1 are the first two rows on screen. Opening the second closes the first,
		// so at most one row is open at a time.
		swipe(home, 0);
		swipe(home, 1);
		assertFalse(first.bCheckinWindowIsOpen);
		assertTrue(second.bCheckinWindowIsOpen);

		// Any scroll closes the open row.
		home.onScroll(null, null, 0, 10);
		assertFalse(second.bCheckinWindowIsOpen);
		home.getListView().setSelection(3);
		// setSelection settles later. After it, child 0 is position 3, so swiping child 0 opens
		// the fourth place.
		waitFor(() -> home.getListView().getFirstVisiblePosition() == 3);
		swipe(home, 0);
		assertTrue(fourth.bCheckinWindowIsOpen);
		home.onScroll(null, null, 0, 10);
		assertFalse(fourth.bCheckinWindowIsOpen);

		// a row is open when a search lists fewer places
		swipe(home, 0);
		EditText search = (EditText) home.findViewById(R.id.search_text);
		search.setText("restaurant");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded();
		// The open row was at position 3, past the end of the two-place list; the scroll must
		// still run and leave those two places listed.
		home.onScroll(null, null, 0, 10);
		assertEquals(asList("Park Grill", "Taco Star"), names(home));
	}

	@Test
	public void theMapPinsNearbyPlacesAndAPinsFlyoutOpensThePlace() throws Exception {
		HomeScreen home = places();
		// Menu item FIRST opens the map and passes the device's position as string extras.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		// Peeked, not taken, so next can still open the map from the same intent.
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals("" + LATITUDE, intent.getStringExtra("latitude"));
		assertEquals("" + LONGITUDE, intent.getStringExtra("longitude"));
		MapViewScreen map = next(home, MapViewScreen.class);
		// The overlays must be in exactly this order: green pins, orange pins, then the device's
		// own position.
		assertEquals(asList(map.greenPinOverlay, map.orangePinOverlay, map.whereAmI), map.mapView.getOverlays());
		// Four green pins and one orange pin, one for each nearby place; the orange pin is the
		// same place the banner ad opens.
		assertEquals(4, map.greenPinOverlay.size());
		assertEquals(1, map.orangePinOverlay.size());
		assertEquals("Taco Star", map.orangePinOverlay.createItem(0).getTitle());

		assertEquals("Park Grill", map.greenPinOverlay.createItem(1).getTitle());
		// onTap returns true when the pin handled the tap; index 1 is the second green pin.
		assertTrue(map.greenPinOverlay.onTap(1));
		MapTapDialog flyout = next(map, MapTapDialog.class);
		assertEquals("Park Grill", flyout.getTitle());
		assertEquals("200 Park Ave", text(flyout, R.id.text));
		// Touching the flyout closes it and opens that place's detail.
		touch(flyout.findViewById(R.id.flyout));
		assertTrue(flyout.isFinishing());
		EstablishmentDetailScreen detail = next(flyout, EstablishmentDetailScreen.class);
		assertEquals("Park Grill", text(detail, R.id.biz_name));
	}

	@Test
	public void placeDetailSwitchesSegmentsShowsThePhotoSharesAndDials() throws Exception {
		Singleton.getInstance().setBusinessParm(place(places(), "Java Hut"));
		EstablishmentDetailScreen detail = Robolectric.buildActivity(EstablishmentDetailScreen.class).setup().get();
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
		// Photos load in the background, and this place has two.
		waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		// A plain place shows no enhanced profile art.
		assertNotEquals(View.VISIBLE, detail.findViewById(R.id.ad_back).getVisibility());

		int[] buttons = { R.id.reward_button, R.id.about_button, R.id.people_button, R.id.shares_button };
		int[] segments = { R.id.reward_segment, R.id.about_segment, R.id.people_segment, R.id.shares_segment };
		// Visits the other segments before returning to 0, so every switch, the return included,
		// must leave only its own segment visible and the rest GONE.
		for (int b : new int[] { 1, 2, 3, 0 }) {
			touch(detail.findViewById(buttons[b]));
			for (int i = 0; i < segments.length; i++) {
				assertEquals(i == b ? View.VISIBLE : View.GONE, detail.findViewById(segments[i]).getVisibility());
			}
		}

		detail.findViewById(R.id.phone).performClick();
		AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dial Java Hut", shadowOf(dial).getTitle());
		// Confirming dials: the screen finishes and starts a VIEW intent on a tel URI made from
		// the place's number.
		dial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> detail.isFinishing());
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel://407-555-0101", call.getDataString());
	}

	@Test
	public void theEnhancedPlaceShowsItsProfileArtAndTermsInItsColour() throws Exception {
		Singleton.getInstance().setBusinessParm(place(places(), "Park Grill"));
		EstablishmentDetailScreen detail = Robolectric.buildActivity(EstablishmentDetailScreen.class).setup().get();
		ImageView art = (ImageView) detail.findViewById(R.id.ad_back);
		assertEquals(View.VISIBLE, art.getVisibility());
		assertNotNull(art.getDrawable());
		TextView terms = (TextView) detail.findViewById(R.id.terms_text);
		assertEquals("Show your plate and the Park Grill sign", terms.getText().toString());
		assertEquals(0xFF1A2B3C, terms.getCurrentTextColor());
		assertEquals(View.VISIBLE, terms.getVisibility());
		// This place has no gallery photos, so the empty message shows once loading ends.
		waitFor(() -> text(detail, R.id.emptygallery).startsWith("No photos to share"));

		// a colour too short opens the place with its terms in their plain colour
		Singleton.getInstance().getBusinessParm().wee_enhanced_profile_text_color = "1A2B";
		EstablishmentDetailScreen plain = Robolectric.buildActivity(EstablishmentDetailScreen.class).setup().get();
		// Only checks that the screen opens and still shows the terms.
		assertEquals(View.VISIBLE, plain.findViewById(R.id.terms_text).getVisibility());
	}

	@Test
	public void signOffFromThePlacesMenuForgetsThePatronAndOpensSignIn() throws Exception {
		HomeScreen home = places();
		// Menu item FIRST + 3 asks to sign off, and the positive button confirms it.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Sign-off clears the app's patron in the background, then both saved values, and then
		// starts login.
		waitFor(() -> app.getPatron() == null);
		assertNull(new WeRewardPreferences(app).getPatronId());
		assertNull(new WeRewardPreferences(app).getAuthenticationKey());
		assertEquals(LoginScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photoViewInstructionsAndMapPlaceDetailOpenFromAnIntent() throws Exception {
		String url = "https://api.rewards-service.example/images/claim_t-a1.jpg";
		PicViewScreen pic = Robolectric.buildActivity(PicViewScreen.class, new Intent(app, PicViewScreen.class).putExtra("url", url)).setup().get();
		// The url extra is loaded into the web view unchanged.
		assertEquals(url, shadowOf((WebView) pic.findViewById(R.id.webview)).getLastLoadedUrl());

		InstructionsScreen instructions = Robolectric.buildActivity(InstructionsScreen.class).setup().get();
		instructions.findViewById(R.id.cool_button).performClick();
		assertTrue(instructions.isFinishing());

		// places() signs in again, because the screens above were opened without a signed-in
		// patron.
		Singleton.getInstance().setBusinessParm(place(places(), "Lake Books"));
		MapEstablishmentDetailScreen detail = Robolectric.buildActivity(MapEstablishmentDetailScreen.class).setup().get();
		assertEquals("Lake Books", text(detail, R.id.biz_name));
	}

	/** The Places tab of a signed-in ann, once its list has loaded. */
	private HomeScreen places() throws Exception {
		WeRewardMain main = signedInAnn();
		loaded();
		return (HomeScreen) main.getCurrentActivity();
	}

	/** Waits until every progress dialog shown so far is dismissed: the screens' loading has ended. */
	private static void loaded() throws Exception {
		// Only dialogs already shown are checked, so if a load has not yet shown its dialog this
		// returns at once.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static List<String> names(HomeScreen home) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < home.getListAdapter().getCount(); i++) {
			// Reads in adapter order, not on-screen rows, so rows scrolled out of view are
			// included.
			names.add(((Business) home.getListAdapter().getItem(i)).businessName);
		}
		return names;
	}

	private static Business place(HomeScreen home, String name) {
		for (int i = 0; i < home.getListAdapter().getCount(); i++) {
			if (((Business) home.getListAdapter().getItem(i)).businessName.equals(name)) {
				return (Business) home.getListAdapter().getItem(i);
			}
		}
		// Fails the test when no listed place has that name.
		throw new AssertionError(name + " not listed");
	}

	/** A finger swiping the row at this place on screen from left to right. */
	private static void swipe(HomeScreen home, int child) {
		View row = home.getListView().getChildAt(child);
		// The vertical middle of the row; getHeight() / 2 is integer division before the addition.
		float y = row.getTop() + row.getHeight() / 2;
		// A 250-pixel rightward move, from x 10 to x 260, with x velocity 100 and no vertical
		// velocity.
		home.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 260, y, 0), 100, 0);
	}

	/** Taps the check-in button of the place's row, as the list shows it. */
	private static void checkIn(HomeScreen home, Business b) {
		ListAdapter adapter = home.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares by identity, so b must be the very object the adapter holds, as place
			// returns.
			if (adapter.getItem(i) == b) {
				// A fresh row view is built for position i and its button clicked; if b is not
				// listed, nothing is clicked.
				adapter.getView(i, null, home.getListView()).findViewById(R.id.geo_checkin_button).performClick();
			}
		}
	}

}
