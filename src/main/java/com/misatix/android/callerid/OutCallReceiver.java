/*
 * Rewrites the number of an outgoing call so the caller id can be hidden. The number comes from
 * the broadcast's result data, or from the phone-number extra when that is null, and emergency
 * numbers and codes starting with * or # pass unchanged. The stored state decides the rest: 0
 * leaves the number as it is, 2 prefixes the suppressCode preference, and 1 prefixes it only when
 * no contact matches the number.
 */
package com.misatix.android.callerid;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

/**
 * OutCallReceiver ist für das einlesen der Rufnummer zuständig.
 * 
 */
public class OutCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	   	String action = (intent==null)?null:intent.getAction();
    	if (action == null) return;
    	Log.d("OutCallReceiver", String.format("onReceive(), intent: %s", action));

    	SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    	if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
    		// The result data carries any change made by receivers that ran earlier in the ordered
    		// broadcast.
    		String nr = getResultData();
    		if(nr == null) nr = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		if(nr == null) {
    			Log.d("OutCallReceiver", "no number at all -> ignored");
    			return;
    		}
    		if(PhoneNumberUtils.isEmergencyNumber(nr) || nr.startsWith("*") || nr.startsWith("#")) {
    			Log.d("OutCallReceiver", "emergency/special number ("+nr+") left unchanged");
    			setResultData(nr);
    			return;
    		}

			// 0: caller id shown, 1: hidden for numbers not in contacts, 2: always hidden
			int state = SettingsActivity.getCallerIdState(context);

			// Without contacts permission, state 1 cannot look up contacts and is treated as 2,
			// which hides the caller id for every call.
			if (state == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
						state = 2;
					}
				}
			}

   	      	if(state == 1) {
				ContentResolver cr = context.getContentResolver();
				// Preset to 2 so that a query that throws still hides the caller id.
				state = 2;
    			Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(nr));
    			try {
    				Cursor cursor = cr.query(personUri, null, null, null, null);
    				// Any matching contact row counts; the first row's display name is only
    				// logged.
    				if(cursor != null && cursor.moveToNext()) {
    					Log.d("OutCallReceiver", "called number ("+nr+") owned by "+cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME))+" -> caller id not blocked");
    					state = 0;
    					cursor.close();
    				} else {
    					if (cursor != null) cursor.close();
    					state = 2;
    				}
    			} catch(Exception e) {
    				Log.d("OutCallReceiver", "" + e);
    			}
    		}

    		if(state == 2) {
				String suppressCode = mSharedPreferences.getString("suppressCode", "#31#");
				// With the default code, a dialed 5551234 becomes #31#5551234, and a number that
				// already starts with the code is not prefixed again. State 0 never reaches this
				// line, so its number is passed on untouched.
				if(!nr.startsWith(suppressCode)) nr = suppressCode + nr;
				Log.d("OutCallReceiver", String.format("suppressing callerId!: %s", nr));
   	          setResultData(nr);
   	      	}
    	}
	}
}
