/*
 * Robolectric tests of the ad banner and the delayed interstitial ad. The first test starts
 * SettingsActivity with consent, phone permissions and state already stored, so startup shows no
 * prompt. It then moves the main looper's clock to time the interstitial across a pause and a
 * resume. The second test calls AdGoogle.createAndAddAdmobViewToLayout directly on a bare activity
 * with the settings layout. It checks where each banner is inserted, which earlier view it
 * replaces and whether its request asks for non-personalized ads.
 */
package com.misatix.android.callerid;

import static com.misatix.android.callerid.SettingsActivityTest.PHONE;
import static com.misatix.android.callerid.SettingsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.misatix.android.adstuff.AdGoogle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static void passSeconds(int seconds) {
		// Advances the paused main looper's fake clock and runs every task that falls due, so
		// delayed posts fire without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String npa(View banner) {
		// AdMob marks a non-personalized request with npa set to "1" in the adapter's extras. With
		// no extras bundle this returns null, as the personalized case expects.
		Bundle extras = ((AdView) banner).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
		return extras == null ? null : extras.getString("npa");
	}

	@Test
	public void bannerReplacesThePlaceholderAndTheInterstitialFollows45SecondsAfterConsent() {
		ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		shadowOf(app).grantPermissions(PHONE);
		// State 2 is stored so that startup asks for no contacts permission, which would hold back
		// the banner on a fresh install.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("callerIdState", 2).commit();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		SettingsActivity activity = controller.get();
		LinearLayout layout = activity.findViewById(R.id.settingsLayout);
		View banner = activity.findViewById(R.id.admobAdViewId);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNull(activity.findViewById(R.id.adMobPlaceholder));
		// The placeholder is gone and the banner sits at the layout's end.
		assertEquals(layout.getChildCount() - 1, layout.indexOfChild(banner));
		assertEquals("1", npa(banner));

		// A pause drops the pending interstitial; the resume schedules it anew.
		passSeconds(30);
		controller.pause();
		passSeconds(30);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.resume();
		// The 30 seconds before the pause do not count. After the resume, 44 seconds still show
		// nothing and the 45th brings the dialog.
		passSeconds(44);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		passSeconds(1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Pausing stops the screen's timed work so that it does not run on after the test.
		controller.pause();
	}

	@Test
	public void bannerAnchorsAndPersonalization() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.settings);
		LinearLayout layout = activity.findViewById(R.id.settingsLayout);
		int anchor = layout.indexOfChild(activity.findViewById(R.id.adMobPlaceholder));
		// A PERSONALIZED status yields a request without npa extras.
		AdGoogle.createAndAddAdmobViewToLayout(activity, "unit", R.id.settingsLayout, R.id.adMobPlaceholder, new HashSet<String>(), ConsentStatus.PERSONALIZED);
		idle();
		View first = layout.getChildAt(anchor);
		assertNull(npa(first));

		// The placeholder is gone: the next banner goes after the earlier one and replaces it.
		AdGoogle.createAndAddAdmobViewToLayout(activity, "unit", R.id.settingsLayout, R.id.adMobPlaceholder, new HashSet<String>(), ConsentStatus.UNKNOWN);
		// Until the looper runs, the new banner stays hidden just after the old one. Idling then
		// shows it and removes the old one, so it moves into the old one's index.
		View second = layout.getChildAt(anchor + 1);
		assertEquals(View.GONE, second.getVisibility());
		idle();
		assertEquals(-1, layout.indexOfChild(first));
		assertEquals(second, layout.getChildAt(anchor));
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals("1", npa(second));

		// Without an anchor the banner goes at the end and nothing is removed.
		int count = layout.getChildCount();
		// An anchor id of 0 matches no view, so the banner is appended.
		AdGoogle.createAndAddAdmobViewToLayout(activity, "unit", R.id.settingsLayout, 0, new HashSet<String>(), ConsentStatus.UNKNOWN);
		idle();
		assertEquals(count + 1, layout.getChildCount());
		assertEquals(View.VISIBLE, layout.getChildAt(count).getVisibility());
		// The appended banner is a new view, not the one shown before.
		assertFalse(layout.getChildAt(count) == second);
	}
}
