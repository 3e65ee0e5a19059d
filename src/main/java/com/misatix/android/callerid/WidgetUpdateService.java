/*
 * Refreshes the caller-ID home-screen widget and status-bar notification each time it is started
 * with an intent. It reads the state through SettingsActivity.getCallerIdState and drops state 1
 * to 0 when contact access is missing. It then draws the state image on the widget and, unless
 * notifications are disabled, posts a notification with matching icons and text. Taps on both the
 * widget and the notification send an "ACTION_CLICK" broadcast to CallerIdWidget.
 */
package com.misatix.android.callerid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service can be handed a null intent. In that case nothing is redrawn.
		if (intent == null) {
			return START_STICKY_COMPATIBILITY;
		}

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);

		Log.d("WidgetUpdateService", String.format("onStartCommand(), intent: %s", intent.getAction()));

		Notification notification;
		// One broadcast intent to CallerIdWidget with action "ACTION_CLICK" serves both the
		// notification tap and the widget tap.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("ACTION_CLICK", null, this, CallerIdWidget.class), 0);

		int callerIdState = SettingsActivity.getCallerIdState(this);
		// State 1 needs READ_CONTACTS from Android M on. Without it the state is stored as 0, both
		// here and in the preferences.
		if ((callerIdState == 1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
			// Reset on permission problem.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("callerIdState", 0).apply();
			callerIdState = 0;
		}

		// The state must be 0, 1 or 2, since it indexes three-element arrays here and below.
		views.setImageViewResource(R.id.callerIdState, SettingsActivity.callerIdStateImages[callerIdState]);

		// All three arrays follow the state order of callerIdStateImages, so each index picks the
		// matching icon, large icon and text.
		int[] smallIcons = { R.drawable.callid_on_32, R.drawable.callid_uoff_32, R.drawable.callid_off_32 };
		int[] largeIcons = { R.drawable.callid_on_256, R.drawable.callid_uoff_256, R.drawable.callid_off_256 };
		int[] tickerResources = { R.string.blockNone, R.string.blockUnknown, R.string.blockAll };

		// From Android O a notification needs a channel. Creating one whose id already exists does
		// not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String appName = getResources().getString(R.string.app_name);
			String channelId = "CallerId state channel";
			NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);

			// Setup the notification to show in the status bar.
			Notification.Builder builder = new Notification.Builder(this, channel.getId());
			builder.setContentIntent(pendingIntent).setSmallIcon(smallIcons[callerIdState]).setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcons[callerIdState]))
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(getString(tickerResources[callerIdState])).setContentTitle(getString(R.string.app_name))
					.setContentText(getString(tickerResources[callerIdState])).setSubText(getString(R.string.tapToCycle));

			notification = builder.build();
		} else {
			// Setup the notification to show in the status bar.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentIntent(pendingIntent).setSmallIcon(smallIcons[callerIdState]).setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcons[callerIdState]))
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setTicker(getString(tickerResources[callerIdState])).setContentTitle(getString(R.string.app_name))
					.setContentText(getString(tickerResources[callerIdState])).setSubText(getString(R.string.tapToCycle));

			notification = builder.build();
		}

		// The notification is always built, but only posted while the "disableNotifications"
		// preference is false. SettingsActivity cancels it by the same id.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("disableNotifications", false)) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(13371337, notification);
		}

		views.setOnClickPendingIntent(R.id.callerIdState, pendingIntent);

		ComponentName widget = new ComponentName(this, CallerIdWidget.class);
		// Sends the same views to every widget instance of the CallerIdWidget provider.
		AppWidgetManager.getInstance(this).updateAppWidget(widget, views);

		return START_STICKY;
	}

}
