/*
 * Robolectric tests of the widget receiver CallerIdWidget and of WidgetUpdateService. Each test
 * sends broadcasts or starts the service, then reads back four things: the stored state, the image
 * in the last RemoteViews pushed to the widget, and the ongoing notification's icon and text. A
 * custom AppWidgetManager shadow keeps those views in a static field that is cleared before every
 * test. Every check therefore sees only what that test pushed.
 */
package com.misatix.android.callerid;

import static com.misatix.android.callerid.SettingsActivityTest.PHONE;
import static com.misatix.android.callerid.SettingsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallerIdWidgetTest.RecordingAppWidgetManager.class)
public class CallerIdWidgetTest {

	/** Keeps the views the app gives its widget provider, which Robolectric itself drops. */
	@Implements(AppWidgetManager.class)
	public static class RecordingAppWidgetManager extends ShadowAppWidgetManager {
		/**
		 * Static because Robolectric creates the shadow instance itself; the test reads the views
		 * through the class instead.
		 */
		static RemoteViews views;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Only the latest views are kept, and the provider argument is ignored.
			RecordingAppWidgetManager.views = views;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void forgetViews() {
		RecordingAppWidgetManager.views = null;
	}

	private void send(String action) {
		// The explicit component sends the intent to the widget receiver alone. The idle call runs
		// whatever the receiver queued.
		app.sendBroadcast(new Intent(action, null, app, CallerIdWidget.class));
		idle();
	}

	private int widgetImage() {
		// Inflates the recorded views, whose root is an ImageView. Robolectric records which
		// drawable resource the image came from. If nothing was pushed, views is null and this
		// throws.
		ImageView image = (ImageView) RecordingAppWidgetManager.views.apply(app, null);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private Notification notification() {
		// Returns null when no notification with this id is posted, which the test for disabled
		// notifications relies on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13371337);
	}

	private void assertShows(int state) {
		// All three arrays are indexed by state: 0 shows the number, 1 hides it for unknown
		// callers and 2 hides it always.
		int[] images = { R.drawable.callid_on_256, R.drawable.callid_uoff_256, R.drawable.callid_off_256 };
		int[] icons = { R.drawable.callid_on_32, R.drawable.callid_uoff_32, R.drawable.callid_off_32 };
		int[] texts = { R.string.blockNone, R.string.blockUnknown, R.string.blockAll };
		assertEquals(state, SettingsActivity.getCallerIdState(app));
		assertEquals(images[state], widgetImage());
		assertEquals(icons[state], notification().getSmallIcon().getResId());
		assertEquals(app.getString(texts[state]), notification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void tapCyclesTheStateAndRedrawsWidgetAndNotification() {
		shadowOf(app).grantPermissions(PHONE);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		preferences.edit().putInt("callerIdState", 0).commit();
		// Cleared first, so the final assertion proves that the taps set it.
		SettingsActivity.needsToUpdate = false;
		// With both permissions granted, each tap moves to the next state and wraps from 2 back to
		// 0.
		for (int state : new int[] { 1, 2, 0 }) {
			send("ACTION_CLICK");
			assertShows(state);
		}
		assertTrue(SettingsActivity.needsToUpdate);
	}

	@Test
	public void tapWithoutPermissionForTheNextStateOpensTheSettings() {
		shadowOf(app).grantPermissions(PHONE);
		preferences.edit().putInt("callerIdState", 0).commit();
		send("ACTION_CLICK");
		// Moving from 0 to 1 needs contacts permission, which is missing here. The tap therefore
		// opens the settings screen and the stored state stays 0.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, SettingsActivity.getCallerIdState(app));
	}

	@Test
	public void enableAndUpdateRedrawWithoutCycling() {
		preferences.edit().putInt("callerIdState", 0).commit();
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		// The enable broadcast alone pushes no views.
		assertNull(RecordingAppWidgetManager.views);

		preferences.edit().putInt("callerIdState", 2).putBoolean("disableNotifications", true).commit();
		// With notifications disabled, the widget is still redrawn but no notification is posted.
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(R.drawable.callid_off_256, widgetImage());
		assertNull(notification());

		// State 1 without contacts permission is drawn and stored as 0.
		preferences.edit().putInt("callerIdState", 1).putBoolean("disableNotifications", false).commit();
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertShows(0);
	}

	@Test
	public void serviceRedrawsFromTheStoredStateAndFallsBackWithoutContacts() {
		preferences.edit().putInt("callerIdState", 2).commit();
		// Builds the service and calls onStartCommand directly, without going through a broadcast.
		Robolectric.buildService(WidgetUpdateService.class, new Intent()).create().startCommand(0, 1);
		assertShows(2);

		preferences.edit().putInt("callerIdState", 1).commit();
		Robolectric.buildService(WidgetUpdateService.class, new Intent()).create().startCommand(0, 1);
		// The stored state 1 is drawn and saved as 0, because this test never grants contacts
		// permission.
		assertShows(0);
	}
}
