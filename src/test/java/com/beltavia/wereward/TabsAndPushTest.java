/*
 * Robolectric tests of the main tab screen and the push service: opening on a requested tab, the
 * five tabs and their screens, the dialogs shown without network or location, and claim
 * notifications. storeAnn writes a patron id and key to preferences so that WeRewardMain starts
 * signed in. loaded waits for progress dialogs to close before the next step.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class TabsAndPushTest extends AppTestCase {

	@Test
	public void mainOpensOnTheRequestedTabAndEachTabHoldsItsScreen() throws Exception {
		storeAnn();
		// The index extra selects the starting tab; 3 is the Rewards tab.
		Intent intent = new Intent(app, WeRewardMain.class).putExtra("index", 3);
		WeRewardMain main = Robolectric.buildActivity(WeRewardMain.class, intent).setup().get();
		waitFor(() -> main.getTabHost().getCurrentTab() == 3);
		assertTrue(main.getCurrentActivity() instanceof RewardsScreen);
		loaded();

		// Parallel arrays: tags[i] is the tag and screens[i] the activity class of tab i.
		String[] tags = { "Places", "Products", "Tasks", "Rewards", "Accounts" };
		Class<?>[] screens = { HomeScreen.class, ProductListScreen.class, TaskListScreen.class, RewardsScreen.class, AccountsScreen.class };
		assertEquals(tags.length, main.getTabWidget().getTabCount());
		for (int i = 0; i < tags.length; i++) {
			main.getTabHost().setCurrentTab(i);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			// the Accounts page's dialog stays until its web page has loaded
			if (i < 4) {
				loaded();
			}
		}
	}

	@Test
	public void withoutNetworkOrLocationTheMainScreenStopsAtADialog() throws Exception {
		storeAnn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both connection types are marked disconnected, so no network at all is reported.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		WeRewardMain offline = Robolectric.buildActivity(WeRewardMain.class).setup().get();
		AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network is not available!", shadowOf(noNetwork).getMessage());
		// The positive button closes the main screen.
		noNetwork.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> offline.isFinishing());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// a device without mobile data hardware
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both location providers off, the screen asks to turn location on; it still loads
		// the patron but finds no nearby places.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		WeRewardMain main = Robolectric.buildActivity(WeRewardMain.class).setup().get();
		AlertDialog noLocation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Turn on location", shadowOf(noLocation).getTitle());
		waitFor(() -> app.getPatron() != null);
		assertTrue(Singleton.getInstance().getNearbyBusinesses().isEmpty());

		noLocation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !noLocation.isShowing());
		Intent settings = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// Coming back from settings with location still off shows the dialog again. Once the
		// network provider is on, the same result loads the nearby places and closes the dialog.
		shadowOf((Activity) main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(noLocation.isShowing());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((Activity) main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		waitFor(() -> !Singleton.getInstance().getNearbyBusinesses().isEmpty());
		assertFalse(noLocation.isShowing());
		assertEquals("Java Hut", Singleton.getInstance().getNearbyBusinesses().get(0).businessName);
	}

	@Test
	public void aClaimsNotificationShowsFromThePushServiceAndATabSwitchClearsIt() throws Exception {
		WeRewardMain main = signedInAnn();
		loaded();
		Business place = Singleton.getInstance().getNearbyBusinesses().get(0);
		// The first nearby place is set as the business parameter before the claim is created, so
		// the claim, and then the notification, name that place.
		Singleton.getInstance().setBusinessParm(place);
		assertNotNull(Singleton.getInstance().getWeRewardAPI().createTransaction("p-ann", "Push test", 0, false, false, false, null, true));

		// startCommand with flags 0 and start id 1 runs the service once.
		Robolectric.buildService(WeRewardPushService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String message = "We received your claim at " + place.businessName;
		waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> message.equals(text(n))));
		Notification shown = shadowOf(nm).getAllNotifications().stream().filter(n -> message.equals(text(n))).findFirst().get();
		// The notification opens the main screen on tab 3, Rewards.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(WeRewardMain.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("index", 0));

		// Switching tabs must cancel every notification, not only this one.
		main.getTabHost().setCurrentTab(4);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	private static String text(Notification n) {
		// String.valueOf turns missing text into "null", so a notification without text simply
		// fails to match.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void storeAnn() {
		// Writes the id and key directly, skipping the web sign-in.
		WeRewardPreferences prefs = new WeRewardPreferences(app);
		prefs.savePatronId("p-ann");
		prefs.saveAuthenticationKey("k-ann-5f2c9e");
	}

	/** Waits until every progress dialog shown so far is dismissed: the screens' loading has ended. */
	private static void loaded() throws Exception {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}
}
