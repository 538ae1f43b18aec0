/*
 * Drives claims from start to end. A place's or product's claim button starts the camera, the
 * camera's result opens the post screen, and sending the post creates a transaction whose stars
 * and networks a recording API captures. MediaStoreRow answers for the media store through its
 * static photo file. Each test writes that file as a small JPEG before registering the provider,
 * so every screen that reads the captured row gets the same file. takePhoto plays the camera
 * between a screen's claim button and the post screen it opens.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ClaimTest extends AppTestCase {

	/** The media store: the row the screen inserts before the camera starts, holding the photo the camera wrote. */
	public static class MediaStoreRow extends ContentProvider {
		/**
		 * Shared by every registered instance and every test, and dereferenced by query and
		 * openFile, so it must be written before the provider is used.
		 */
		static File photo;

		public boolean onCreate() { return true; }
		/**
		 * Every insert gets row 1 under the given URI. That is why the camera's output extra is
		 * expected to be the images URI with 1 appended.
		 */
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Whatever columns are asked for, the single row holds the photo's path and then 0, so
			// a query must ask for exactly two columns.
			MatrixCursor row = new MatrixCursor(columns);
			row.addRow(new Object[] { photo.getPath(), 0 });
			return row;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens read-only and throws FileNotFoundException once the photo has been deleted;
			// the unreadable-photo case relies on that.
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Records the stars and networks of the last transaction, then lets the real call run, so the
	 * claim is still created.
	 */
	static class Recorder extends WeRewardAPI {
		/**
		 * Stays -1 until createTransaction runs, which tells a missing call apart from any real
		 * star count.
		 */
		int stars = -1;
		boolean[] networks;

		@Override
		public String createTransaction(String patronId, String text, int stars, boolean twitter, boolean facebook, boolean foursquare, byte[] jpeg, boolean geoCheckin) {
			this.stars = stars;
			// Flags in the fixed order twitter, facebook, foursquare, which is the order of the
			// arrays the tests compare.
			networks = new boolean[] { twitter, facebook, foursquare };
			return super.createTransaction(patronId, text, stars, twitter, facebook, foursquare, jpeg, geoCheckin);
		}
	}

	/** The camera's part: takes a photo into the media store row the screen made and hands back the screen it opens. */
	private Intent takePhoto(Activity screen) throws Exception {
		// A real 64x48 JPEG at quality 90 is written, so screens that decode the photo get valid
		// image bytes.
		MediaStoreRow.photo = File.createTempFile("camera", ".jpg");
		try (FileOutputStream out = new FileOutputStream(MediaStoreRow.photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registered under the media authority, so MediaStore content URIs resolve to
		// MediaStoreRow.
		Robolectric.setupContentProvider(MediaStoreRow.class, "media");
		// Clicking claim inserts the media store row and starts the camera for a result.
		screen.findViewById(R.id.claim_button).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The result carries no data, so the screen has to find the photo through the row it
		// inserted, not through the result intent.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		// The intent the screen started as it finished, which callers check or use to build the
		// post screen.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void aPhotoClaimIsConfirmedAndHeldPending() throws Exception {
		WeRewardMain main = signedInAnn();
		// Read before the claim so the header can later be expected to show exactly one more
		// pending.
		long pending = Singleton.getInstance().getTotalPending();
		HomeScreen home = (HomeScreen) main.getCurrentActivity();
		// the Tasks tab was opened last; Done is to refresh Places, where the claim was made
		main.getTabHost().setCurrentTab(2);
		main.getTabHost().setCurrentTab(0);
		// Position 0 opens the first listed place.
		home.getListView().performItemClick(null, 0, 0);
		EstablishmentDetailScreen detail = next(home, EstablishmentDetailScreen.class);
		assertEquals("Java Hut", text(detail, R.id.biz_name));
		// Built from the intent the detail screen started, so the post screen gets that screen's
		// extras.
		PostClaimScreen post = Robolectric.buildActivity(PostClaimScreen.class, takePhoto(detail)).setup().get();
		// Swapped in only after the post screen is set up, so only the send is recorded.
		Recorder api = useAPI(new Recorder());
		((EditText) post.findViewById(R.id.holla_text)).setText("Great cup");
		post.findViewById(R.id.star_2_button).performClick();
		// Stars are a choice, not a sum: tapping 2 and then 4 leaves 4.
		post.findViewById(R.id.star_4_button).performClick();
		post.findViewById(R.id.holla_button).performClick();
		// Sending runs in the background, and the screen finishes once the transaction is created.
		waitFor(post::isFinishing);
		assertEquals(4, api.stars);
		// All three flags are on though no network was tapped, unlike the claim of the unlinked
		// patron below.
		assertArrayEquals(new boolean[] { true, true, true }, api.networks);

		RewardSubmittedScreen submitted = next(post, RewardSubmittedScreen.class);
		// The new transaction's id; both the confirmation page and the pending reward are matched
		// by it.
		String id = submitted.getIntent().getStringExtra("transactionId");
		assertEquals("https://api.loyalty-app.example/webview/transaction_complete?public_id=" + id,
				shadowOf((WebView) submitted.findViewById(R.id.comeon)).getLastLoadedUrl());
		submitted.findViewById(R.id.done_button).performClick();
		assertTrue(submitted.isFinishing());
		// The rewards text reads approved/pending, so 2 pending before the claim means it must end
		// with /3 after Done.
		waitFor(() -> text(home, R.id.rewards_text).endsWith("/" + (pending + 1)));

		// Reloads rewards so the Singleton's pending list includes the new claim.
		Singleton.getInstance().getWeRewardAPI().getRewards("p-ann");
		// get() throws when no pending reward has the new id, which fails the test.
		Reward claim = Singleton.getInstance().getPendingRewards().stream().filter(r -> r.public_id.equals(id)).findFirst().get();
		assertEquals("b-java", claim.business.publicId);
		assertEquals(25, claim.point_value);
		assertTrue(claim.photo_url.endsWith("/images/claim_" + id + ".jpg"));
	}

	@Test
	public void aPlaceScreenTheSystemRestartsWhileTheCameraIsOpenStillClaimsAndAnUnreadablePhotoIsSaid() throws Exception {
		signedInAnn();
		// The detail screens are built with no intent, so the place they show comes from the
		// Singleton.
		Singleton.getInstance().setBusinessParm(Singleton.getInstance().getNearbyBusinesses().get(0));
		MediaStoreRow.photo = File.createTempFile("camera", ".jpg");
		try (FileOutputStream out = new FileOutputStream(MediaStoreRow.photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Robolectric.setupContentProvider(MediaStoreRow.class, "media");
		ActivityController<? extends Activity> screen = null;
		// Each screen type must keep its claim across recreation; screen ends holding the map
		// variant, which the unreadable-photo step uses.
		for (Class<? extends Activity> type : java.util.Arrays.asList(EstablishmentDetailScreen.class, MapEstablishmentDetailScreen.class)) {
			screen = Robolectric.buildActivity(type).setup();
			screen.get().findViewById(R.id.claim_button).performClick();
			Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
			// Recreates the screen between starting the camera and getting its result, as the
			// system may do, so the new instance must still know where the photo went.
			screen.recreate();
			shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
			// The recreated screen still turns the result into the post screen.
			assertEquals(PostClaimScreen.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
			// the system requeries a screen's managed cursors when the patron comes back to it
			assertTrue(shadowOf(screen.get()).getManagedCursors().stream().noneMatch(Cursor::isClosed));
		}
		// back on the map's place screen from the claim, whose next photo cannot be opened
		screen.get().findViewById(R.id.claim_button).performClick();
		// Deleting the file makes openFile throw, so the screen cannot read the photo.
		MediaStoreRow.photo.delete();
		shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("Oh no! Your photo could not be read. Please try again.", ShadowToast.getTextOfLatestToast());
		// After the toast the screen starts the camera again.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void aPatronWithNoLinksClaimsToNoNetwork() throws Exception {
		// A patron whose network buttons show as unlinked below.
		signedIn("p-ben", "k-ben-7a1d3b");
		Singleton.getInstance().setBusinessParm(Singleton.getInstance().getNearbyBusinesses().get(0));
		EstablishmentDetailScreen detail = Robolectric.buildActivity(EstablishmentDetailScreen.class).setup().get();
		PostClaimScreen post = Robolectric.buildActivity(PostClaimScreen.class, takePhoto(detail)).setup().get();
		// with no network the claim stays open and says so
		useAPI(new WeRewardAPI() {
			@Override
			public String createTransaction(String patronId, String text, int stars, boolean twitter, boolean facebook, boolean foursquare, byte[] jpeg, boolean geoCheckin) {
				// null marks a failed send; the post screen must stay open and show a toast.
				return null;
			}
		});
		post.findViewById(R.id.holla_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your claim could not be sent."));
		assertFalse(post.isFinishing());
		// Recording starts only after the failed attempt, so it sees the second send alone.
		Recorder api = useAPI(new Recorder());
		for (int id : new int[] { R.id.twitter_check, R.id.facebook_check, R.id.foursquare_check }) {
			assertEquals(View.INVISIBLE, post.findViewById(id).getVisibility());
		}
		for (int id : new int[] { R.id.twitter_button, R.id.facebook_button, R.id.foursquare_button }) {
			assertFalse(post.findViewById(id).isEnabled());
		}
		post.findViewById(R.id.star_3_button).performClick();
		post.findViewById(R.id.star_5_button).performClick();
		post.findViewById(R.id.holla_button).performClick();
		waitFor(post::isFinishing);

		assertEquals(5, api.stars);
		// Every flag is off, since none of this patron's networks could be chosen.
		assertArrayEquals(new boolean[] { false, false, false }, api.networks);
		assertEquals(RewardSubmittedScreen.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aProductRowOpensItsDetailWhoseClaimTakesAPhoto() throws Exception {
		signedInAnn();
		ProductListScreen list = Robolectric.buildActivity(ProductListScreen.class).setup().get();
		// Waits for the ten products to load before tapping row 1, the second one.
		waitFor(() -> list.getListAdapter().getCount() == 10);
		list.getListView().performItemClick(null, 1, 0);
		ProductDetailScreen detail = next(list, ProductDetailScreen.class);
		assertEquals("Fizz Cola 12-pack", text(detail, R.id.biz_name));
		assertEquals("30", text(detail, R.id.pointstext));
		assertEquals("Show the pack and the receipt", text(detail, R.id.terms_text));

		Intent post = takePhoto(detail);
		assertEquals(PostClaimScreen.class.getName(), post.getComponent().getClassName());
		// A product claim is never a geo check-in.
		assertEquals("no", post.getStringExtra("geoCheckin"));
		// The stored photo begins with 0xFF 0xD8, the JPEG start-of-image marker, which shows that
		// the camera's file was read into the Singleton.
		assertEquals((byte) 0xFF, Singleton.getInstance().getJPEG()[0]);
		assertEquals((byte) 0xD8, Singleton.getInstance().getJPEG()[1]);
	}
}
