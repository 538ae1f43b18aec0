package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductsTest extends AppTestCase {

	private ProductListScreen productList() throws Exception {
		signedInAnn();
		ProductListScreen list = Robolectric.buildActivity(ProductListScreen.class).setup().get();
		waitFor(() -> list.getListAdapter().getCount() == 10);
		return list;
	}

	private static WebView adsPage(ProductListScreen list) {
		ListView rows = list.getListView();
		return (WebView) ((HeaderViewListAdapter) rows.getAdapter()).getView(0, null, rows);
	}

	private static String rowName(ProductListScreen list, int position) {
		return ((TextView) list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.toptext)).getText().toString();
	}

	@Test
	public void productsArePagedAndTheAdsPageOpensAProduct() throws Exception {
		ProductListScreen list = productList();
		assertEquals("Fizz Cola 12-pack", rowName(list, 0));
		list.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> list.getListAdapter().getCount() == 12);
		assertEquals("Spring Water 6-pack", rowName(list, 11));

		WebView ads = adsPage(list);
		assertEquals("https://api.rewards-app.example/webview/product_ads", shadowOf(ads).getLastLoadedUrl());
		assertTrue(shadowOf(ads).getWebViewClient().shouldOverrideUrlLoading(ads, "wra://pr-coffee"));
		ProductDetailScreen detail = next(list, ProductDetailScreen.class);
		assertEquals("pr-coffee", Singleton.getInstance().getBusinessParm().publicId);
		assertEquals("Morning Roast Coffee", ((TextView) detail.findViewById(R.id.biz_name)).getText().toString());
		assertEquals("40", ((TextView) detail.findViewById(R.id.pointstext)).getText().toString());
	}

	@Test
	public void aProductLinkWithErrorsShowsTheMessageAndOtherLinksStayInThePage() throws Exception {
		ProductListScreen list = productList();
		WebView ads = adsPage(list);
		WebViewClient client = shadowOf(ads).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(ads, "wra://pr-nope"));
		assertEquals("Product not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(client.shouldOverrideUrlLoading(ads, "https://wereward.com/products/pr-cola"));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void doneAfterMoreAndAClaimReloadsTheProductListFromItsFirstPage() throws Exception {
		ProductListScreen list = productList();
		list.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> list.getListAdapter().getCount() == 12);
		Singleton.getInstance().getActionBusinesses().get(0).businessName = "Old name";
		RewardSubmittedScreen submitted = Robolectric.buildActivity(RewardSubmittedScreen.class).setup().get();
		submitted.findViewById(R.id.done_button).performClick();
		assertTrue(submitted.isFinishing());
		waitFor(() -> list.getListAdapter().getCount() == 10 && rowName(list, 0).equals("Fizz Cola 12-pack"));
	}
}
