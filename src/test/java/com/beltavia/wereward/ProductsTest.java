/*
 * Robolectric tests of the product list tab: paging through products, following links from the ads
 * web page at the top of the list, reloading after a claim, dropping photos when the tab is left,
 * and claiming a product with a camera photo. Most tests start from productList, which signs in
 * and waits for the first page. Rows are read with rowName and the header web page with adsPage.
 * Replacement API objects are installed with useAPI before the action that calls them.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProductsTest extends AppTestCase {

	/**
	 * The first page holds ten rows, and every test that pages or reloads counts from this ten.
	 */
	private ProductListScreen productList() throws Exception {
		signedInAnn();
		ProductListScreen list = Robolectric.buildActivity(ProductListScreen.class).setup().get();
		waitFor(() -> list.getListAdapter().getCount() == 10);
		return list;
	}

	/**
	 * Once a header is added, ListView.getAdapter wraps the list adapter in a
	 * HeaderViewListAdapter, so position 0 there is the header (the ads WebView), while
	 * getListAdapter positions start at the first product.
	 */
	private static WebView adsPage(ProductListScreen list) {
		ListView rows = list.getListView();
		return (WebView) ((HeaderViewListAdapter) rows.getAdapter()).getView(0, null, rows);
	}

	private static String rowName(ProductListScreen list, int position) {
		// Builds a fresh row view with nothing to reuse and reads its toptext label, so the text
		// reflects the adapter's current data rather than whatever the ListView last drew.
		return ((TextView) list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.toptext)).getText().toString();
	}

	@Test
	public void productsArePagedAndTheAdsPageOpensAProduct() throws Exception {
		ProductListScreen list = productList();
		assertEquals("Fizz Cola 12-pack", rowName(list, 0));
		// Menu item id 1 loads the next page, which adds two rows: 10 becomes 12, and the last
		// one, index 11, is new.
		list.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> list.getListAdapter().getCount() == 12);
		assertEquals("Spring Water 6-pack", rowName(list, 11));

		WebView ads = adsPage(list);
		assertEquals("https://api.rewards-app.example/webview/product_ads", shadowOf(ads).getLastLoadedUrl());
		// A one-element array lets the anonymous API record the thread that ran getProduct,
		// because the captured local itself must stay effectively final.
		Thread[] asked = new Thread[1];
		useAPI(new WeRewardAPI() {
			@Override
			public String getProduct(String patronId, String productId) {
				asked[0] = Thread.currentThread();
				return super.getProduct(patronId, productId);
			}
		});
		// The client takes over the wra scheme and returns true, and the product fetch it starts
		// must run off the main looper's thread, as checked below.
		assertTrue(shadowOf(ads).getWebViewClient().shouldOverrideUrlLoading(ads, "wra://pr-coffee"));
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertNotSame(Looper.getMainLooper().getThread(), asked[0]);
		ProductDetailScreen detail = next(list, ProductDetailScreen.class);
		// Opening the product stores it as the business parameter, with its photo scaled to a
		// width of at most 40 pixels.
		assertEquals("pr-coffee", Singleton.getInstance().getBusinessParm().publicId);
		assertTrue(Singleton.getInstance().getBusinessParm().photoBitmap.getWidth() <= 40);
		assertEquals("Morning Roast Coffee", ((TextView) detail.findViewById(R.id.biz_name)).getText().toString());
		assertEquals("40", ((TextView) detail.findViewById(R.id.pointstext)).getText().toString());
	}

	@Test
	public void aProductLinkWithErrorsShowsTheMessageAndOtherLinksStayInThePage() throws Exception {
		ProductListScreen list = productList();
		WebView ads = adsPage(list);
		WebViewClient client = shadowOf(ads).getWebViewClient();
		// An unknown product id shows the server's error text in an alert.
		assertTrue(client.shouldOverrideUrlLoading(ads, "wra://pr-nope"));
		waitFor(() -> "Product not found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// An ordinary https link returns false, so the WebView loads it itself and no product is
		// fetched.
		assertFalse(client.shouldOverrideUrlLoading(ads, "https://wereward.com/products/pr-cola"));
		useAPI(new WeRewardAPI() {
			@Override
			public String getProduct(String patronId, String productId) {
				return null; // no network
			}
		});
		// With getProduct returning null, the screen shows a toast and starts no detail screen.
		assertTrue(client.shouldOverrideUrlLoading(ads, "wra://pr-cola"));
		waitFor(() -> "Oh no! The product could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void doneAfterMoreAndAClaimReloadsTheProductListFromItsFirstPage() throws Exception {
		ProductListScreen list = productList();
		list.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> list.getListAdapter().getCount() == 12);
		// Renaming the cached first row shows whether the reload comes from the server: only fresh
		// data brings back the first page's name together with exactly ten rows.
		Singleton.getInstance().getActionBusinesses().get(0).businessName = "Old name";
		RewardSubmittedScreen submitted = Robolectric.buildActivity(RewardSubmittedScreen.class).setup().get();
		submitted.findViewById(R.id.done_button).performClick();
		assertTrue(submitted.isFinishing());
		waitFor(() -> list.getListAdapter().getCount() == 10 && rowName(list, 0).equals("Fizz Cola 12-pack"));
	}

	@Test
	public void leavingTheProductsTabClearsTheirImagesOnTheUiThread() throws Exception {
		WeRewardMain main = signedInAnn();
		// Tab index 1 is the products tab, and building row 0's view starts loading that product's
		// photo.
		main.getTabHost().setCurrentTab(1);
		ProductListScreen list = (ProductListScreen) main.getCurrentActivity();
		waitFor(() -> list.getListAdapter().getCount() == 10);
		rowName(list, 0);
		waitFor(() -> Singleton.getInstance().getActionBusinesses().get(0).photoBitmap != null);
		boolean[] offUi = { false };
		// The observer ORs in every change seen off the main looper, so a single change on another
		// thread fails the test even if later ones run on the UI thread.
		list.getListAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				offUi[0] |= Looper.myLooper() != Looper.getMainLooper();
			}
		});
		main.getTabHost().setCurrentTab(0);
		// The photo is dropped as soon as the tab is left; settle then lets any follow-up list
		// changes run before the thread check.
		assertNull(Singleton.getInstance().getActionBusinesses().get(0).photoBitmap);
		settle();
		assertFalse(offUi[0]);
	}

	@Test
	public void aPhotoTheDetailCannotReadIsToldAndOneTakenWhileTheDetailWasRecreatedIsClaimed() throws Exception {
		ProductListScreen list = productList();
		list.getListView().performItemClick(null, 1, 0);
		// The detail screen is built from the intent the list started, so it gets the same extras
		// as a real launch.
		ActivityController<ProductDetailScreen> detail = Robolectric.buildActivity(ProductDetailScreen.class, shadowOf(list).getNextStartedActivity()).setup();
		// Photos are looked up through ClaimTest.MediaStoreRow, registered under the media
		// authority; pointing it at a missing file makes the first claim fail to read.
		Robolectric.setupContentProvider(ClaimTest.MediaStoreRow.class, "media");
		ClaimTest.MediaStoreRow.photo = new File("no-such-photo.jpg");
		detail.get().findViewById(R.id.claim_button).performClick();
		Intent camera = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
		// The camera result carries no data intent. The screen reports the unreadable photo in a
		// toast and stays open for another try.
		shadowOf(detail.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("Oh no! Your photo could not be read. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.get().isFinishing());

		// A real 64x48 JPEG lets the second claim decode.
		ClaimTest.MediaStoreRow.photo = File.createTempFile("camera", ".jpg");
		try (FileOutputStream out = new FileOutputStream(ClaimTest.MediaStoreRow.photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		detail.get().findViewById(R.id.claim_button).performClick();
		camera = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
		// recreate replaces the detail instance between starting the camera and receiving its
		// result. The claim must still complete on the new instance, which finishes and starts the
		// post-claim screen.
		shadowOf(detail.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(detail.get().isFinishing());
		assertEquals(PostClaimScreen.class.getName(), shadowOf(detail.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
