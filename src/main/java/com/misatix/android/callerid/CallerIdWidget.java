/*
 * Handles the widget's broadcasts and the custom ACTION_CLICK sent by its image. A click moves the
 * caller-id state through 0, 1 and 2, unless a needed permission is missing, in which case the
 * settings screen opens instead. For enable, disable, update and click, the state is then stored
 * in default shared preferences under callerIdState, SettingsActivity.needsToUpdate is set, and
 * the display is refreshed. From API 26 the widget image and a status notification are rebuilt
 * here; below that, the refresh is handed to WidgetUpdateService.
 */
package com.misatix.android.callerid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class CallerIdWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("CallerIdWidget", String.format("onReceive(), intent: %s", action));

        int state = SettingsActivity.getCallerIdState(context);

        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) || action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            // With state 0, enabling or disabling does nothing more; any other state falls through
            // and is stored and redrawn.
            if (state == 0) return;
        } else if (action.equals("ACTION_CLICK")) {
            // open the settings if a permission needed for the next state is missing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        ((state+1)%3 == 1 &&
                                context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED))) {
                // READ_PHONE_STATE is needed for every step, but READ_CONTACTS only when the next
                // state is 1, as on a click in state 0. The state is then left as it is, yet still
                // stored and redrawn below.
                Intent settingsIntent = new Intent(context, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
            } else {
                // Cycles 0 to 1, 1 to 2, and 2 back to 0.
                state = (state+1) % 3;
            }
        } else if (!action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Other actions keep the base AppWidgetProvider dispatch and skip the storing and
            // redrawing below.
            super.onReceive(context, intent);
            return;
        }

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.edit().putInt("callerIdState", state).apply();
        try { SettingsActivity.needsToUpdate = true; } catch (Exception ignore) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            Intent clickIntent = new Intent("ACTION_CLICK", null, context, CallerIdWidget.class);
            // Request code 0 with no flags gives the same PendingIntent each time, and the
            // notification and the widget click share it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);

            // State 1 without contacts permission is reset to 0 and stored, so the image and the
            // notification show that fallback.
            if (state == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    mSharedPreferences.edit().putInt("callerIdState", 0).apply();
                    state = 0;
                }
            }

            // callerIdStateImages and the arrays below are indexed by state, so the state must
            // stay within 0 to 2.
            views.setImageViewResource(R.id.callerIdState, SettingsActivity.callerIdStateImages[state]);

            int[] resPerState = new int[]{R.drawable.callid_on_32, R.drawable.callid_uoff_32, R.drawable.callid_off_32};
            int[] resTextPerState = new int[]{R.string.blockNone, R.string.blockUnknown, R.string.blockAll};
            String CHANNEL_ID = "CallerId state channel";
            String name = context.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating the channel on every broadcast is allowed; when the id already exists, the
            // platform keeps the existing channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(context, mChannel.getId());
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(resPerState[state])
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), new int[]{R.drawable.callid_on_256, R.drawable.callid_uoff_256, R.drawable.callid_off_256}[state]))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setTicker(context.getString(resTextPerState[state]))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(resTextPerState[state]))
                    .setSubText(context.getString(R.string.tapToCycle));
            Notification mNotification = builder.build();
            // Because the id is fixed, each post replaces the previous notification; setting
            // disableNotifications skips posting, but the widget is still updated.
            if (!mSharedPreferences.getBoolean("disableNotifications", false))
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(13371337, mNotification);

            views.setOnClickPendingIntent(R.id.callerIdState, pendingIntent);

            ComponentName widget = new ComponentName(context, CallerIdWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Passing the component name updates every placed instance of this widget with the
            // same views.
            manager.updateAppWidget(widget, views);
        } else context.startService(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, WidgetUpdateService.class));
    }
}
