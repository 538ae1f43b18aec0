/*
 * Holds Robolectric shadow classes that let tab activities really launch in tests, plus one that
 * answers an SDK sandbox check with false. Each tab shadow extends the shadow of its framework
 * class's superclass and adds no methods, so nothing in the framework code is intercepted.
 */
package com.beltavia.wereward;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.content.Context;
import android.content.Intent;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric ships fake shadows for TabActivity/ActivityGroup/TabHost/TabSpec that never start the tab
 * activities. Registering these empty shadows for the same classes replaces them, so the real framework
 * code (TabHost.IntentContentStrategy -> LocalActivityManager.startActivity) runs.
 */
public final class RealTabShadows {
	/**
	 * Only a holder for the nested shadows; it cannot be instantiated from outside.
	 */
	private RealTabShadows() {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	/**
	 * Extends RealActivityGroup because TabActivity extends ActivityGroup.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	/**
	 * TabHost is a ViewGroup, so its shadow keeps ShadowViewGroup as its base.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** ActivityThread.performLaunchActivity (API 34+) asks this with ActivityThread.mSystemContext, which is null here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Answering false for every intent means no launch is treated as a sandbox launch, so the
		 * check never needs the missing context.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) { return false; }
	}
}
