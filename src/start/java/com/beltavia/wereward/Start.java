/*
 * Boots the app under Robolectric from a plain main method: main runs the Device test through
 * JUnitCore, prints each failure's stack trace and exits with 0 on success, 1 otherwise. The test
 * finds the launcher activity from the manifest, brings it up and reports what it shows.
 */
package com.beltavia.wereward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a device would, with Robolectric as the Android host: the manifest's launcher
 * activity on a fresh install. Prints which screen is up and the address its WebView loads.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(HttpRunner.class)
	@Config(sdk = 35)
	public static class Device {

		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The class comes from the launcher intent's component, so whatever the manifest marks
			// as launcher is the one started.
			Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
			// Idling the main looper runs the work the screen posted during start-up before
			// anything is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen up: " + activity.getClass().getSimpleName());
			WebView webView = findWebView(activity.getWindow().getDecorView());
			if (webView != null) {
				System.out.println("Its WebView loads: " + shadowOf(webView).getLastLoadedUrl());
			}
		}

		/**
		 * Searches depth-first in child order; the first WebView found wins, null when there is
		 * none.
		 */
		private static WebView findWebView(View view) {
			if (view instanceof WebView) {
				return (WebView) view;
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					WebView found = findWebView(group.getChildAt(i));
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}
	}
}
