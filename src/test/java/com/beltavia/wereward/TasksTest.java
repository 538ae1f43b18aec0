/*
 * Robolectric tests of poll tasks shown in a web page. The page talks to TaskDetailScreen through
 * the HTMLOUT JavaScript interface: testREADY enables or disables the submit button, and showHTML
 * hands back the transaction id of a submitted answer. The screen polls the page with a Timer,
 * which a page reload or the screen's destruction must cancel.
 */
package com.beltavia.wereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TasksTest extends AppTestCase {

	/**
	 * Base URL of the poll page; the loaded URL adds public_id and patron_id.
	 */
	static final String POLL = "https://api.appservice.example/webview/poll";

	static class Recorder extends WeRewardAPI {
		/**
		 * Result of the last share call, null until share runs.
		 */
		Boolean shared;

		@Override
		public Boolean share(String transactionId, String text, boolean twitter, boolean facebook) {
			return shared = super.share(transactionId, text, twitter, facebook);
		}
	}

	private static TaskDetailScreen.MyJavaScriptInterface page(TaskDetailScreen detail) {
		// HTMLOUT is the name the page's JavaScript calls the screen by.
		return (TaskDetailScreen.MyJavaScriptInterface) shadowOf(detail.taskDetailWebView).getJavascriptInterface("HTMLOUT");
	}

	/** A cancelled Timer takes no more tasks. */
	private static boolean cancelled(Timer timer) {
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException; on a live timer this
			// leaves a no-op task that runs at once.
			timer.schedule(new TimerTask() { public void run() {} }, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void aTaskPollIsAnsweredSharedAndConfirmed() throws Exception {
		signedInAnn();
		TaskListScreen list = Robolectric.buildActivity(TaskListScreen.class).setup().get();
		waitFor(() -> list.getListAdapter().getCount() == 3);
		list.getListView().performItemClick(null, 0, 0);
		TaskDetailScreen detail = next(list, TaskDetailScreen.class);
		WebView web = detail.taskDetailWebView;
		assertEquals(POLL + "?public_id=k-poll1&patron_id=p-ann", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getWebViewClient().onPageFinished(web, POLL + "?public_id=k-poll1&patron_id=p-ann");
		// After the page loads, the submit button stays disabled until the page reports ready.
		assertFalse(detail.submitButton.isEnabled());
		page(detail).testREADY("true");
		assertTrue(detail.submitButton.isEnabled());
		detail.submitButton.performClick();
		// The form post gives the URL carrying the new transaction_id, which the page then passes
		// to showHTML, finishing the screen and storing the id.
		String submitted = postForm(POLL, "public_id", "k-poll1", "patron_id", "p-ann", "answer", "With milk");
		shadowOf(web).getWebViewClient().onPageFinished(web, submitted);
		String id = Uri.parse(submitted).getQueryParameter("transaction_id");
		page(detail).showHTML(id);
		assertEquals(id, Singleton.getInstance().getTaskTID());
		assertTrue(detail.isFinishing());

		TaskShareScreen share = next(detail, TaskShareScreen.class);
		// A failing share keeps the share screen open with a toast; the Recorder then lets the
		// real share through.
		useAPI(new WeRewardAPI() {
			@Override
			public Boolean share(String transactionId, String text, boolean twitter, boolean facebook) {
				return false;
			}
		});
		share.findViewById(R.id.holla_button).performClick();
		waitFor(() -> ShadowToast.showedToast("Oh no! Your share could not be sent."));
		assertFalse(share.isFinishing());
		Recorder api = useAPI(new Recorder());
		share.findViewById(R.id.holla_button).performClick();
		waitFor(share::isFinishing);
		assertTrue(api.shared);
		RewardSubmittedScreen done = next(share, RewardSubmittedScreen.class);
		assertEquals(id, done.getIntent().getStringExtra("transactionId"));
		done.findViewById(R.id.done_button).performClick();
		// Done empties the task list at once and then reloads it.
		assertEquals(0, list.getListAdapter().getCount());
		waitFor(() -> list.getListAdapter().getCount() == 3);

		api.getRewards("p-ann");
		Reward claim = Singleton.getInstance().getPendingRewards().stream().filter(r -> r.public_id.equals(id)).findFirst().get();
		// The pending claim made by the poll must carry the type and points the server gives this
		// task.
		assertEquals(2, claim.type);
		assertEquals(15, claim.point_value);
	}

	@Test
	public void thePollSubmitsOnceAndARejectedAnswerKeepsItOpen() throws Exception {
		signedInAnn();
		Task task = new Task();
		task.publicId = "k-poll2";
		Singleton.getInstance().setCurrentTask(task);
		TaskDetailScreen detail = Robolectric.buildActivity(TaskDetailScreen.class).setup().get();
		page(detail).testREADY("true");
		page(detail).testREADY("false");
		assertFalse(detail.submitButton.isEnabled());
		// Readiness follows the latest report until submit. After the click, a ready report no
		// longer enables the button, so the answer is sent once.
		page(detail).testREADY("true");
		detail.submitButton.performClick();
		page(detail).testREADY("true");
		assertFalse(detail.submitButton.isEnabled());

		String submitted = postForm(POLL, "public_id", "k-poll2", "patron_id", "p-ann", "answer", "Cake");
		// This answer is rejected, so the screen stays open, starts nothing and stores no task
		// transaction id.
		page(detail).showHTML(Uri.parse(submitted).getQueryParameter("transaction_id"));
		assertFalse(detail.isFinishing());
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertNull(Singleton.getInstance().getTaskTID());
	}

	@Test
	public void pollingStopsWhenThePageReloadsAndWhenTheScreenGoes() throws Exception {
		signedInAnn();
		Task task = new Task();
		task.publicId = "k-poll3";
		Singleton.getInstance().setCurrentTask(task);
		ActivityController<TaskDetailScreen> screen = Robolectric.buildActivity(TaskDetailScreen.class).setup();
		WebView web = screen.get().taskDetailWebView;
		shadowOf(web).getWebViewClient().onPageFinished(web, POLL + "?public_id=k-poll3&patron_id=p-ann");
		Timer first = screen.get().timer;
		// Loading the page again replaces the timer and must cancel the first one.
		shadowOf(web).getWebViewClient().onPageFinished(web, POLL + "?public_id=k-poll3&patron_id=p-ann");
		assertTrue(cancelled(first));
		// Polling loads a javascript: URL that calls testREADY through HTMLOUT.
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.testREADY("));
		// Destroying the screen must cancel the current timer as well.
		screen.pause().stop().destroy();
		assertTrue(cancelled(screen.get().timer));
	}
}
