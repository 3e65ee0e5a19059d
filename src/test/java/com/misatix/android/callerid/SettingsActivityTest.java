/*
 * Robolectric tests of SettingsActivity, from first start to the support mail. They cover the
 * consent dialog, the two permission requests and their refusals, and consent look-ups or forms
 * that fail. They also cover the state boxes and images acting as one group, the suppress-code
 * spinner, the notification switch, polling of the widget state, the one-time move from old
 * settings and the support link. The file also supplies helpers that the other tests import: the
 * phone permission set, idle, and answerPermissions for replaying a permission answer.
 */
package com.misatix.android.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The permissions asked in the first request. Other tests grant them ahead so that startup
	 * skips that request.
	 */
	static final String[] PHONE = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS };

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<SettingsActivity> controller;

	static void idle() {
		// Runs every task due now without moving the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the activity's last permission request the way Android does, through its own
	 * onRequestPermissionsResult, granting those whose result is 0.
	 */
	static void answerPermissions(Activity activity, int... results) {
		// Answers only the latest request. results must not be longer than its permission list, or
		// the loop throws.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		for (int i = 0; i < results.length; i++) {
			// Only grants; a refusal leaves the permission as it was.
			if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
		}
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Activity.dispatchActivityResult routes this who-prefix to onRequestPermissionsResult,
		// which reads names and results from the two extras above.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
	}

	private SettingsActivity start() {
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		return controller.get();
	}

	@After
	public void stopPolling() {
		// Pausing clears the screen's polling, as openScreenFollowsTheWidgetUntilPaused shows, so
		// no work leaks into later tests.
		if (controller != null) controller.pause();
	}

	private boolean checked(int id) {
		return ((CheckBox) controller.get().findViewById(id)).isChecked();
	}

	private String supportLink() {
		Spanned text = (Spanned) ((TextView) controller.get().findViewById(R.id.explanationContact)).getText();
		// Takes the first SafeURLSpan in the contact hint and throws if there is none.
		return text.getSpans(0, text.length(), SafeURLSpan.class)[0].getURL();
	}

	@Test
	public void firstStartAsksConsentThenPhoneThenContactsPermissions() {
		SettingsActivity activity = start();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// In the consent stub, the negative button is the non-personalized option.
		form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(ConsentStatus.NON_PERSONALIZED, activity.mConsentStatus);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The consent choice leads on to the phone request, with both permissions from PHONE.
		assertEquals(1235934, request.requestCode);
		assertEquals(PHONE.length, request.requestedPermissions.length);

		answerPermissions(activity, 0, 0);
		// A fresh install is in state 1, which needs the contacts first; the banner waits.
		assertEquals(1235935, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(checked(R.id.callerIdState1Check));
		assertNull(activity.findViewById(R.id.admobAdViewId));
		assertTrue(supportLink().contains("appVersion%3D1.0"));
	}

	@Test
	public void refusedPhonePermissionFinishes() {
		ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
		SettingsActivity activity = start();
		// Refusing only the second phone permission is enough to finish the screen.
		answerPermissions(activity, 0, -1);
		assertTrue(activity.isFinishing());
	}

	/** A consent look-up that fails, as with no network. */
	@Implements(ConsentInformation.class)
	public static class OfflineConsentInformation {
		@Implementation
		protected void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
			// Fails synchronously, within the call itself.
			listener.onFailedToUpdateConsentInfo("offline");
		}
	}

	/** A consent form that fails to load. */
	@Implements(ConsentForm.class)
	public static class FailingConsentForm {
		@RealObject
		ConsentForm form;

		@Implementation
		protected void load() {
			// Reaches the listener through the private fields builder and listener, so it depends
			// on those names in ConsentForm.
			ConsentFormListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(form, "builder"), "listener");
			listener.onConsentFormError("offline");
		}
	}

	@Test
	@Config(shadows = OfflineConsentInformation.class, instrumentedPackages = "com.google.ads.consent")
	public void failedConsentLookUpStillAsksPermissions() {
		// Even when the consent step fails, the screen goes on to the phone request.
		assertEquals(1235934, shadowOf(start()).getLastRequestedPermission().requestCode);
	}

	@Test
	@Config(shadows = FailingConsentForm.class, instrumentedPackages = "com.google.ads.consent")
	public void failedConsentFormStillAsksPermissions() {
		assertEquals(1235934, shadowOf(start()).getLastRequestedPermission().requestCode);
	}

	@Test
	public void boxesAndImagesActAsOneRadioGroup() {
		preferences.edit().putInt("callerIdState", 2).commit();
		SettingsActivity activity = start();
		assertTrue(checked(R.id.callerIdState2Check));

		// Tapping the image acts like its box: it stores 0, checks only that box and starts
		// WidgetUpdateService.
		activity.findViewById(R.id.callerIdState0).performClick();
		assertEquals(0, SettingsActivity.getCallerIdState(app));
		assertTrue(checked(R.id.callerIdState0Check));
		assertFalse(checked(R.id.callerIdState2Check));
		assertEquals(WidgetUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// State 1 asks for the contacts; a refusal falls back to 2.
		activity.findViewById(R.id.callerIdState1Check).performClick();
		assertEquals(1235935, shadowOf(activity).getLastRequestedPermission().requestCode);
		answerPermissions(activity, -1);
		// The fallback is 2 even though the state before the click was 0.
		assertEquals(2, SettingsActivity.getCallerIdState(app));
		assertTrue(checked(R.id.callerIdState2Check));
		assertFalse(checked(R.id.callerIdState1Check));
	}

	@Test
	public void suppressCodeIsPreselectedStoredAndHeadlinesGoBack() {
		preferences.edit().putString("suppressCode", "*67").commit();
		Spinner spinner = start().findViewById(R.id.suppressCode);
		// Entries end with a tab and the code, and the stored code picks the preselected row.
		assertTrue(((String) spinner.getSelectedItem()).endsWith("\t*67"));

		spinner.setSelection(4); // United Kingdom, 141
		// Runs the queued selection callback, which stores the row's code.
		idle();
		assertEquals("141", preferences.getString("suppressCode", null));

		spinner.setSelection(0); // the headline Europe
		idle();
		// A headline is refused: the selection returns to row 4 and the stored code is unchanged.
		assertEquals(4, spinner.getSelectedItemPosition());
		assertEquals("141", preferences.getString("suppressCode", null));
	}

	@Test
	public void spinnerRowsShowTheirPartsAndHeadlinesAreDisabled() {
		Spinner spinner = start().findViewById(R.id.suppressCode);
		// A null convertView makes the adapter inflate a fresh row.
		View row = spinner.getAdapter().getDropDownView(4, null, spinner);
		assertEquals("United Kingdom", ((TextView) row.findViewById(R.id.country)).getText().toString());
		assertEquals("141", ((TextView) row.findViewById(R.id.code)).getText().toString());
		assertEquals("landline", ((TextView) row.findViewById(R.id.comment)).getText().toString());
		assertTrue(row.isEnabled());
		View headline = spinner.getAdapter().getDropDownView(0, null, spinner);
		assertEquals("Europe", ((TextView) headline.findViewById(R.id.headline)).getText().toString());
		assertFalse(headline.isEnabled());
	}

	@Test
	public void notificationsSwitchOffAndOn() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SettingsActivity activity = start();
		// The service posts the single notification.
		Robolectric.buildService(WidgetUpdateService.class, new Intent()).create().startCommand(0, 1);
		assertEquals(1, shadowOf(notifications).size());

		CheckBox disable = activity.findViewById(R.id.disableNotifications);
		// Disabling removes the notification at once, and the service then posts none.
		disable.performClick();
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(preferences.getBoolean("disableNotifications", false));
		Robolectric.buildService(WidgetUpdateService.class, new Intent()).create().startCommand(0, 1);
		assertEquals(0, shadowOf(notifications).size());

		disable.performClick();
		assertFalse(preferences.getBoolean("disableNotifications", true));
		// Enabling starts the service again; running that very intent brings the notification
		// back.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void openScreenFollowsTheWidgetUntilPaused() throws InterruptedException {
		preferences.edit().putInt("callerIdState", 2).commit();
		shadowOf(app).grantPermissions(PHONE);
		start();
		// The tap cycles the stored state from 2 to 0, wrapping around.
		app.sendBroadcast(new Intent("ACTION_CLICK", null, app, CallerIdWidget.class));
		idle();
		// Waits 1.5 seconds of wall time for the screen's polling, then runs whatever it queued on
		// the main looper.
		Thread.sleep(1500);
		idle();
		assertTrue(checked(R.id.callerIdState0Check));
		assertFalse(checked(R.id.callerIdState2Check));

		controller.pause();
		// Pausing clears keepRunning and starts WidgetUpdateService.
		assertFalse(controller.get().keepRunning);
		assertEquals(WidgetUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void oldSettingsBecomeOneStateOnce() {
		int[][] cases = { { 1, 0, 1, 2 }, { 0, 1, 0, 0 }, { 0, 0, 0, 1 } }; // suppressForUnknown, neverForKnown, suppressCallerId, state
		for (int[] c : cases) {
			// clear() drops the previous case's keys, so each case migrates from scratch.
			preferences.edit().clear().putBoolean("suppressForUnknown", c[0] == 1).putBoolean("neverForKnown", c[1] == 1).putBoolean("suppressCallerId", c[2] == 1).commit();
			// Row one, for unknown callers plus always hidden, gives 2. Known callers alone gives
			// 0. No old flag at all gives 1.
			assertEquals(c[3], SettingsActivity.getCallerIdState(app));
			// The old keys are removed and the state is stored, so the migration runs only once.
			assertFalse(preferences.contains("suppressForUnknown") || preferences.contains("neverForKnown") || preferences.contains("suppressCallerId"));
			assertEquals(c[3], preferences.getInt("callerIdState", -1));
		}
	}

	@Test
	public void supportMailCarriesDeviceDetailsAndSurvivesNoMailApp() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("0123456789");
		shadowOf(telephony).setSimOperator("26201");
		shadowOf(telephony).setNetworkOperator("26202");
		shadowOf(telephony).setSimCountryIso("de");
		shadowOf(app).grantPermissions(PHONE);
		SettingsActivity activity = start();
		// Rebuilds the link with device details. In the encoded body, %0A is a newline, %3D is "="
		// and %23 is "#".
		activity.improveSupportMail();
		String link = supportLink();
		assertTrue(link, link.startsWith("mailto:info@vendor.example?body=%0AphoneMcc%3D"));
		// The phone number is masked after its first five digits. lastCode appears even though
		// this test stores no suppress code.
		for (String detail : new String[] { "simOperator%3D26201", "networkOperator%3D26202", "lastCode%3D%2331%23", "simCountry%3Dde", "locale%3D", "phoneNumber%3D01234xxxxx", "appVersion%3D1.0" }) {
			assertTrue(detail, link.contains("%0A" + detail));
		}

		TextView explanation = activity.findViewById(R.id.explanationContact);
		Spanned text = (Spanned) explanation.getText();
		SafeURLSpan span = text.getSpans(0, text.length(), SafeURLSpan.class)[0];
		span.onClick(explanation);
		// While a mail app is assumed, the click starts an activity whose data is the link itself.
		assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
		// Starting an intent that no activity resolves now throws ActivityNotFoundException, which
		// SafeURLSpan catches, so nothing is started.
		shadowOf(app).checkActivities(true); // no mail app
		span.onClick(explanation);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
