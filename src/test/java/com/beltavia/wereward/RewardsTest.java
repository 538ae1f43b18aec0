/*
 * Robolectric tests of the Rewards tab: balances, the claim lists behind the pending, approved,
 * declined and referral buttons, claim detail with its Twitter follow and challenge actions, and
 * cash out. Most tests open the tab through rewardsTab, which waits for the loading dialog to
 * close. They then pick a claim by public id with detail and read list labels with rows. Failures
 * are simulated by installing a WeRewardAPI subclass with useAPI and later restoring the previous
 * API.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardsTest extends AppTestCase {

	@Test
	public void rewardsListTheClaimsAndFollowThePlaceOnTwitter() throws Exception {
		RewardsScreen rewards = rewardsTab(signedInAnn());
		Singleton s = Singleton.getInstance();
		// Points appear with US digit grouping, and cash is the same balance read as cents, so a
		// balance of 12345 shows as 12,345 and $123.45.
		assertEquals(String.format(Locale.US, "%,d", s.getCurrentBalance()), text(rewards, R.id.point_balance));
		assertEquals(String.format(Locale.US, "$%,.2f", s.getCurrentBalance() / 100.0), text(rewards, R.id.cash_balance));
		assertTrue(text(rewards, R.id.lifetime_points).startsWith(String.format(Locale.US, "%,d Lifetime Points Earned", s.getLifetimePoints())));

		// Each list button replaces the rows. Here the declined list holds two claims, each name
		// followed by a space as rows builds it.
		touch(rewards.findViewById(R.id.declined_button));
		assertEquals("Crunch Chips Park Grill ", rows(rewards.getListView()));
		touch(rewards.findViewById(R.id.referral_button));
		// Referral rows may come in either order, so the regex accepts either name in each place.
		assertTrue(rows(rewards.getListView()).matches("(Bob B\\.|Cara C\\.) (Bob B\\.|Cara C\\.) "));
		assertEquals(View.VISIBLE, rewards.findViewById(R.id.refer_empty).getVisibility());

		RewardDetailScreen detail = detail(rewards, R.id.approved_button, "t-a2");
		assertEquals("Fizz Cola 12-pack", text(detail, R.id.claim_description));
		assertEquals("Pack and receipt shown", text(detail, R.id.comment_description));
		View follow = detail.findViewById(R.id.twitter_follow_button);
		assertTrue(follow.isEnabled());
		follow.performClick();
		// The latest dialog after the click is the sending dialog. Once it closes the follow
		// request is over, and the API's relationship must show the follow.
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor(() -> !sending.isShowing());
		assertTrue(s.getWeRewardAPI().getTwitterRelationship("p-ann", 6101).m_target.m_followedBy);
	}

	@Test
	public void rewardDetailShowsPendingDeclinedAndUnfollowablePlaces() throws Exception {
		WeRewardMain main = signedInAnn();
		RewardsScreen rewards = rewardsTab(main);
		RewardDetailScreen pending = detail(rewards, R.id.pending_button, "t-p2");
		// The due date is read from the reward the detail screen was opened with, and the comment
		// must show it in the default locale's short date format.
		Date due = Singleton.getInstance().getRewardParm().auto_approve_on;
		assertEquals("Pending", text(pending, R.id.approved_description));
		assertTrue(text(pending, R.id.comment_description).contains(" by " + DateFormat.getDateInstance(DateFormat.SHORT).format(due) + "."));
		// A pending claim cannot be challenged; the declined one below can, and its follow button
		// is hidden.
		assertEquals(View.INVISIBLE, pending.findViewById(R.id.challenge_button).getVisibility());

		RewardDetailScreen declined = detail(rewards, R.id.declined_button, "t-d1");
		assertEquals("Declined!", text(declined, R.id.approved_description));
		assertEquals("The photo does not show the Park Grill sign", text(declined, R.id.comment_description));
		assertEquals(View.VISIBLE, declined.findViewById(R.id.challenge_button).getVisibility());
		assertEquals(View.INVISIBLE, declined.findViewById(R.id.twitter_follow_button).getVisibility());

		// t-p1 at Lake Books (no Twitter) is approved by the server's first request
		RewardDetailScreen noTwitter = detail(rewards, R.id.approved_button, "t-p1");
		assertFalse(noTwitter.findViewById(R.id.twitter_follow_button).isEnabled());

		// leaving the tab puts the list back to the pending claims, which open as pending
		main.getTabHost().setCurrentTab(0);
		main.getTabHost().setCurrentTab(3);
		// The check compares by identity, so the adapter must hold the Singleton's own pending
		// list, not a copy.
		waitFor(() -> rewards.getListAdapter().getItem(0) == Singleton.getInstance().getPendingRewards().get(0));
		rewards.getListView().performItemClick(null, 0, 0);
		assertEquals("Pending", text(next(rewards, RewardDetailScreen.class), R.id.approved_description));
	}

	@Test
	public void followIsDisabledForAPatronWithoutTwitter() throws Exception {
		// Signs in as the second test patron. The place below is Twitter-enabled, so a disabled
		// button can only come from the patron.
		signedIn("p-ben", "k-ben-7a1d3b");
		Reward reward = new Reward();
		reward.public_id = "t-none";
		reward.business = Singleton.getInstance().getNearbyBusinesses().get(0);
		assertTrue(reward.business.twitterEnabled);
		Singleton.getInstance().setRewardParm(reward);
		// The detail screen reads the reward parameter set just before it is built.
		RewardDetailScreen detail = Robolectric.buildActivity(RewardDetailScreen.class).setup().get();

		assertFalse(detail.findViewById(R.id.twitter_follow_button).isEnabled());
	}

	@Test
	public void challengeOfADeclinedRewardIsSent() throws Exception {
		RewardsScreen rewards = rewardsTab(signedInAnn());
		RewardDetailScreen declined = detail(rewards, R.id.declined_button, "t-d2");
		declined.findViewById(R.id.challenge_button).performClick();
		ChallengeScreen challenge = next(declined, ChallengeScreen.class);
		assertEquals("Crunch Chips Wrote:", text(challenge, R.id.biz_wrote_text));
		assertEquals("The receipt is not readable", text(challenge, R.id.biz_text));

		// with no network the challenge stays open and says so
		WeRewardAPI online = Singleton.getInstance().getWeRewardAPI();
		useAPI(new WeRewardAPI() {
			@Override
			public Boolean challenge(String rewardPublicId, String text) {
				return false;
			}
		});
		((TextView) challenge.findViewById(R.id.feedback_text)).setText("The receipt is in the second photo");
		challenge.findViewById(R.id.submit_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your challenge could not be sent."));
		assertFalse(challenge.isFinishing());
		useAPI(online);

		// The retry goes through the restored API and must succeed without adding to the API error
		// count.
		long errors = apiErrors();
		challenge.findViewById(R.id.submit_button).performClick();
		waitFor(challenge::isFinishing);
		assertEquals(errors, apiErrors());
	}

	@Test
	public void cashOutMovesAnnsBalanceIntoTheHistory() throws Exception {
		RewardsScreen rewards = rewardsTab(signedInAnn());
		Singleton s = Singleton.getInstance();
		// Cash out moves the whole balance into a new cash-out entry, which is listed first.
		long balance = s.getCurrentBalance();
		assertTrue(balance > 0);
		rewards.findViewById(R.id.cashout_paypal_button).performClick();
		assertEquals(0, s.getCurrentBalance());
		assertEquals("$0.00", text(rewards, R.id.cash_balance));
		long id = s.getCashOuts().get(0).cashOutId;
		assertEquals(balance, s.getCashOuts().get(0).amount_in_cents);

		// Refetching rewards must keep the zero balance and the same newest cash-out id, so the
		// refetch does not bring the old balance back.
		s.getWeRewardAPI().getRewards("p-ann");
		assertEquals(0, s.getCurrentBalance());
		assertEquals(id, s.getCashOuts().get(0).cashOutId);
		rewards.findViewById(R.id.cashout_history_button).performClick();
		CashOutHistoryScreen history = next(rewards, CashOutHistoryScreen.class);
		ListView list = history.getListView();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("" + id, ((TextView) row.findViewById(R.id.id_value)).getText().toString());
		assertEquals(String.format(Locale.US, "$%,.2f", balance / 100.0), ((TextView) row.findViewById(R.id.transaction_amount)).getText().toString());
	}

	@Test
	public void cashOutAsksForAnAddressThenForAPayPalAddress() throws Exception {
		WeRewardMain main = signedIn("p-ben", "k-ben-7a1d3b");
		RewardsScreen rewards = rewardsTab(main);
		// Without an address, cash out opens the tax info screen first.
		Singleton.getInstance().setHasAddress(false);
		rewards.findViewById(R.id.cashout_paypal_button).performClick();
		assertEquals(TaxInfoScreen.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());

		Singleton.getInstance().setHasAddress(true);
		// With an address on file and this patron set, the button asks through the PayPal dialog
		// instead.
		app.setPatron(new Patron("p-ben", "0", "0", "0", ""));
		rewards.findViewById(R.id.cashout_paypal_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PayPal Cash Out", shadowOf(dialog).getTitle().toString());
		// Confirming the dialog and idling the main looper ends on tab index 4, the Accounts tab
		// in TabsAndPushTest's order.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, main.getTabHost().getCurrentTab());
	}

	/** Opens the Rewards tab and waits until its rewards have loaded. */
	private static RewardsScreen rewardsTab(WeRewardMain main) throws Exception {
		main.getTabHost().setCurrentTab(3);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return (RewardsScreen) main.getCurrentActivity();
	}

	/** Touches a list button, then clicks the reward's row. */
	private static RewardDetailScreen detail(RewardsScreen rewards, int button, String publicId) {
		touch(rewards.findViewById(button));
		ListView list = rewards.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Reward) list.getAdapter().getItem(i)).public_id.equals(publicId)) {
				list.performItemClick(null, i, i);
				return next(rewards, RewardDetailScreen.class);
			}
		}
		throw new AssertionError(publicId + " is not listed");
	}

	/**
	 * Joins each row's toptext with a trailing space, so rows A and B give "A B ", the form the
	 * assertions compare against.
	 */
	private static String rows(ListView list) {
		StringBuilder names = new StringBuilder();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.toptext)).getText()).append(' ');
		}
		return names.toString();
	}

}
