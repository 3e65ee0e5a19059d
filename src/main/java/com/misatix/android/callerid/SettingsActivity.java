/*
 * Shows the caller-ID settings screen, where the user picks one of three caller-ID states (0, 1 or
 * 2) kept as the int "callerIdState" in the default shared preferences, picks a suppression code
 * from a spinner, and turns the status notification on or off. onCreate wires the views and then
 * asks for ad consent, whose callbacks lead into checkCallPermissions, then continueStartup, then
 * addAdview and improveSupportMail. Permission requests come back in through
 * onRequestPermissionsResult. Each state change, and each pause, starts WidgetUpdateService so the
 * widget and notification follow the stored state. While the screen is resumed, a background
 * thread checks needsToUpdate once a second and posts a checkbox refresh to the handler.
 */
package com.misatix.android.callerid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.misatix.android.adstuff.AdGoogle;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SettingsActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and again in continueStartup, then read by onClick, the spinner listener and
	 * improveSupportMail, so those rely on onCreate having run first.
	 */
	private static SharedPreferences preferences;
	/**
	 * Bound to the looper of the thread that loads this class. The delayed ad load and the
	 * checkbox refresh from the polling thread both run there.
	 */
	private static Handler myHandler = new Handler();

	/**
	 * Indexed by caller-ID state, so the order must stay 0, 1, 2. WidgetUpdateService also reads
	 * it for the widget image.
	 */
	static final int[] callerIdStateImages = { R.drawable.callid_on_256, R.drawable.callid_uoff_256, R.drawable.callid_off_256 };

	// Set from elsewhere to make the running update thread refresh the check boxes.
	static volatile boolean needsToUpdate = false;

	// Here we store the result from the consent request.
	ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;
	/**
	 * Replaced each time scheduleAd runs. AdRequestListener reads it to show the ad once it has
	 * loaded.
	 */
	private InterstitialAd interstitial;
	/**
	 * Held in a field so the form listener's onConsentFormLoaded can call show on the same form.
	 */
	ConsentForm form;
	/**
	 * Cleared in onPause and set again in onResume. The polling loop stops when it sees false.
	 */
	volatile boolean keepRunning = true;
	// Only the thread started by the latest onResume polls, so one left from an earlier resume ends.
	private volatile Thread pollingThread;

	/**
	 * Posted with a 45000 ms delay once consent is known. Any status other than PERSONALIZED adds
	 * the "npa"="1" network extra, so both NON_PERSONALIZED and UNKNOWN request non-personalized
	 * ads.
	 */
	private Runnable scheduleAd = new Runnable() {
		@Override
		public void run() {
			interstitial = new InterstitialAd(SettingsActivity.this);
			interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest.Builder builder = new AdRequest.Builder();
			if (mConsentStatus != ConsentStatus.PERSONALIZED) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			AdRequest adRequest = builder.build();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdRequestListener());
		}
	};

	/**
	 * Reads the stored state. Only when no state is stored (-1) does it derive one from three
	 * older boolean keys, store it and delete those keys, so later calls just read the int.
	 */
	public static int getCallerIdState(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		int callerIdState = preferences.getInt("callerIdState", -1);
		if (callerIdState == -1) {
			// Migrate the old boolean settings to the single state value.
			boolean suppressForUnknown = preferences.getBoolean("suppressForUnknown", false);
			boolean neverForKnown = preferences.getBoolean("neverForKnown", false);
			boolean suppressCallerId = preferences.getBoolean("suppressCallerId", false);
			// Worked cases: suppressForUnknown and suppressCallerId both true give 2,
			// neverForKnown true with suppressForUnknown false gives 0, and all three false give
			// 1.
			if (suppressForUnknown && suppressCallerId) {
				callerIdState = 2;
			} else if (neverForKnown && !suppressForUnknown) {
				callerIdState = 0;
			} else {
				callerIdState = 1;
			}
			// apply writes to disk asynchronously but updates the in-memory preferences at once,
			// so the next getInt already returns the new state.
			preferences.edit().remove("suppressForUnknown").remove("neverForKnown").remove("suppressCallerId").putInt("callerIdState", callerIdState).apply();
		}
		return callerIdState;
	}


	/**
	 * Handles clicks on both the checkboxes and their label rows. A view whose id matches neither
	 * keeps the stored state. Choosing state 1 on Android M or later without READ_CONTACTS also
	 * asks for it under code 1235935, whose refusal onRequestPermissionsResult turns back into
	 * state 2.
	 */
	@Override
	public void onClick(View item) {
		int callerIdState = getCallerIdState(this);

		if (item.getId() == R.id.callerIdState0Check || item.getId() == R.id.callerIdState0) {
			callerIdState = 0;
		} else if (item.getId() == R.id.callerIdState1Check || item.getId() == R.id.callerIdState1) {
			callerIdState = 1;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// Call for a permission check.
				String[] permissions = { Manifest.permission.READ_CONTACTS };
				requestPermissions(permissions, 1235935);
			}
		} else if (item.getId() == R.id.callerIdState2Check || item.getId() == R.id.callerIdState2) {
			callerIdState = 2;
		}

		// The state is saved before any permission answer arrives. All three boxes are then set
		// explicitly, so they act like a radio group and a box the user clicked off while already
		// checked is checked again.
		preferences.edit().putInt("callerIdState", callerIdState).apply();
		((CheckBox) findViewById(R.id.callerIdState0Check)).setChecked(callerIdState == 0);
		((CheckBox) findViewById(R.id.callerIdState1Check)).setChecked(callerIdState == 1);
		((CheckBox) findViewById(R.id.callerIdState2Check)).setChecked(callerIdState == 2);
		item.getParent().requestLayout();

		// Refreshes the widget and notification to the new state.
		startService(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetUpdateService.class));
	}


	/**
	 * Add the google ads view.
	 */
	public void addAdview() {
		// These keywords go to the banner request together with the current consent status.
		Set<String> keywords = new HashSet<>();
		keywords.add("caller");
		keywords.add("id");
		keywords.add("suppress");
		keywords.add("block");
		keywords.add("calling");
		keywords.add("line");
		keywords.add("identification");
		keywords.add("restriction");
		keywords.add("CLIR");

		AdGoogle.createAndAddAdmobViewToLayout(this, "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY", R.id.settingsLayout, R.id.adMobPlaceholder, keywords, mConsentStatus);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SettingsActivity", "onCreate()");
		setContentView(R.layout.settings);

		// Assigned before any listener below can fire, because those listeners write through it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int callerIdState = getCallerIdState(this);

		CheckBox check = findViewById(R.id.callerIdState0Check);
		check.setChecked(callerIdState == 0);
		check.setOnClickListener(this);
		check = findViewById(R.id.callerIdState1Check);
		check.setChecked(callerIdState == 1);
		check.setOnClickListener(this);
		check = findViewById(R.id.callerIdState2Check);
		check.setChecked(callerIdState == 2);
		check.setOnClickListener(this);

		findViewById(R.id.callerIdState0).setOnClickListener(this);
		findViewById(R.id.callerIdState1).setOnClickListener(this);
		findViewById(R.id.callerIdState2).setOnClickListener(this);

		final Spinner suppressCode = findViewById(R.id.suppressCode);
		// "#31#" is the default when no code has been stored yet.
		String lastCode = preferences.getString("suppressCode", "#31#");
		final MySpinnerAdapter myAdapter = new MySpinnerAdapter(this, R.layout.spinner_dropdown_item, getResources().getStringArray(R.array.code_entries));
		suppressCode.setAdapter(myAdapter);
		// Entries are tab-separated, as country, code and an optional comment, while headlines
		// have no tab. Matching "\t" plus the code selects the first entry with that code. With no
		// match, the spinner stays at position 0.
		for (int i = 0; i < myAdapter.getCount(); i++) {
			if (myAdapter.getItem(i).contains("\t" + lastCode)) {
				suppressCode.setSelection(i);
				break;
			}
		}
		suppressCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
				// Fewer than two fields means the row is a headline, not a code.
				String[] values = parent.getItemAtPosition(position).toString().split("\t");
				if (values.length < 2) {
					// A headline was selected, go back to the stored code.
					String lastCode = preferences.getString("suppressCode", "#31#");
					// If no entry holds the stored code, the selection stays on the headline and
					// nothing is written.
					for (int i = 0; i < myAdapter.getCount(); i++) {
						if (myAdapter.getItem(i).contains("\t" + lastCode)) {
							suppressCode.setSelection(i);
							return;
						}
					}
				} else {
					// Only the code field is stored, not the country or comment.
					String code = values[1];
					Log.d("SettingsActivity", "onItemSelected(): " + code);
					preferences.edit().putString("suppressCode", code).apply();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final CheckBox disableNotifications = findViewById(R.id.disableNotifications);
		disableNotifications.setChecked(preferences.getBoolean("disableNotifications", false));
		disableNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("SettingsActivity", "disableNotifications.onCheckedChanged()");
				// 13371337 is the id WidgetUpdateService posts its notification under, so checking
				// the box removes it. Unchecking starts the service to post it again.
				if (isChecked) {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(13371337);
				} else {
					startService(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, SettingsActivity.this, WidgetUpdateService.class));
				}
				preferences.edit().putBoolean("disableNotifications", isChecked).apply();
			}
		});

		TextView explanation = findViewById(R.id.explanationContact);
		// This is the plain hint. improveSupportMail later replaces it with a version that carries
		// device details.
		explanation.setText(SafeURLSpan.parseSafeHtml(getString(R.string.codeHint)));
		explanation.setMovementMethod(LinkMovementMethod.getInstance());

		// Google Ads consent handling.
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		// The consent status reported is known, UNKNOWN inside the EEA or an unknown location, or
		// UNKNOWN elsewhere. A known status schedules the ad, the EEA case loads a consent form
		// first, and the other cases go straight on to the permission check.
		String[] publisherIds = { "pub-XXXXXXXXXXXXXXXX" };
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				mConsentStatus = consentStatus;
				if (mConsentStatus != ConsentStatus.UNKNOWN) {
					myHandler.postDelayed(scheduleAd, 45000);
				}
				// User's consent status successfully updated.
				if (consentStatus == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(SettingsActivity.this).isRequestLocationInEeaOrUnknown()) {
					// Stays null if the URL cannot be built. The exception is only printed.
					URL privacyUrl = null;
					try {
						privacyUrl = new URL("https://policy-host.example/privacy-policy");
					} catch (Exception e) {
						e.printStackTrace();
					}
					form = new ConsentForm.Builder(SettingsActivity.this, privacyUrl).withListener(new ConsentFormListener() {
						@Override
						public void onConsentFormLoaded() {
							try {
								form.show();
							} catch (Exception ignore) {
							}
						}

						@Override
						public void onConsentFormOpened() {
						}

						@Override
						public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
							// The user's choice in the form becomes the consent status used for
							// later ad requests.
							mConsentStatus = consentStatus;
							if (mConsentStatus != ConsentStatus.UNKNOWN) {
								myHandler.postDelayed(scheduleAd, 45000);
							}
							checkCallPermissions();
						}

						@Override
						public void onConsentFormError(String errorDescription) {
							Log.d("SettingsActivity", "Consent form error.");
							checkCallPermissions();
						}
					}).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
					form.load();
				} else {
					checkCallPermissions();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// A failed consent lookup does not block startup. The status stays UNKNOWN, so no
				// interstitial is scheduled.
				checkCallPermissions();
			}
		});
	}


	/**
	 * On Android M or later, both READ_PHONE_STATE and PROCESS_OUTGOING_CALLS must be granted.
	 * Otherwise they are requested under code 1235934, and the result handler either continues or
	 * closes the screen. Below M they are granted at install, so startup continues at once.
	 */
	public void checkCallPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)) {
			// Call for a permission check.
			String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS };
			requestPermissions(permissions, 1235934);
			// We retry it again on a permission request result.
		} else {
			continueStartup();
		}
	}


	/**
	 * Re-reads the preferences, and while state 1 lacks READ_CONTACTS it asks for it instead of
	 * adding the banner. The support mail text is updated in both cases.
	 */
	public void continueStartup() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (getCallerIdState(this) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Call for a permission check.
			String[] permissions = { Manifest.permission.READ_CONTACTS };
			requestPermissions(permissions, 1235935);
		} else {
			addAdview();
		}

		improveSupportMail();
	}


	/**
	 * Builds diagnostic lines from the phone and app, including country code, stored code, locale,
	 * operators and app version, and puts them into the contact link of the hint text.
	 */
	public void improveSupportMail() {
		String text = getResources().getString(R.string.codeHint).replace("ü", "&uuml;");

		String lastCode = preferences.getString("suppressCode", "#31#");
		int phoneMcc = getResources().getConfiguration().mcc;

		String locale = getResources().getConfiguration().locale.toString();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Fallback used when no TelephonyManager is available, without operator or SIM country.
		String info = "\nphoneMcc=" + phoneMcc + "\nlastCode=" + lastCode + "\nlocale=" + locale;
		if (telephonyManager != null) {
			String networkOperator = telephonyManager.getNetworkOperator();
			// Used for SIM provider.
			String simOperator = telephonyManager.getSimOperator();
			// The country code.
			String simCountry = telephonyManager.getSimCountryIso();

			info = "\nphoneMcc=" + phoneMcc + "\nsimOperator=" + simOperator + "\nnetworkOperator=" + networkOperator + "\nlastCode=" + lastCode + "\nsimCountry=" + simCountry
					+ "\nlocale=" + locale;
		}

		// getLine1Number needs READ_PHONE_STATE from M on. Only numbers longer than five
		// characters are added, with their last five replaced, so "0123456789" becomes
		// "01234xxxxx".
		if (telephonyManager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
			String phoneNumber = telephonyManager.getLine1Number();
			if (phoneNumber != null && phoneNumber.length() > 5) {
				info += "\nphoneNumber=" + phoneNumber.substring(0, phoneNumber.length() - 5) + "xxxxx";
			}
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// An unknown package only leaves out the version line.
			info += "\nappVersion=" + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		try {
			// URLEncoder turns spaces into "+", which is then replaced with "%20". For example "a
			// b" becomes "a+b" and then "a%20b", and each newline becomes "%0A".
			info = URLEncoder.encode(info, "UTF-8").replace("+", "%20");
			// The encoded info goes in just before the '>' that precedes the support mail address
			// in the hint markup. If that marker is absent, the text stays unchanged.
			text = text.replace(">info@vendor.example", info + ">info@vendor.example");

			TextView explanation = findViewById(R.id.explanationContact);
			explanation.setText(SafeURLSpan.parseSafeHtml(text));
		} catch (Exception ignore) {
		}
	}


	/**
	 * Starts a new polling thread on each resume. An older thread leaves its loop as soon as
	 * pollingThread no longer points at it, or once keepRunning is false. A refresh is therefore
	 * seen within about one second.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		keepRunning = true;
		Log.d("SettingsActivity", "onResume()");
		super.onResume();
		pollingThread = new Thread(new Runnable() {
			public void run() {
				while (keepRunning && pollingThread == Thread.currentThread()) {
					if (needsToUpdate) {
						// The flag is cleared before posting, so a request set while the refresh
						// runs causes another refresh on a later pass.
						needsToUpdate = false;
						myHandler.post(new Runnable() {
							public void run() {
								int callerIdState = getCallerIdState(SettingsActivity.this);
								((CheckBox) findViewById(R.id.callerIdState0Check)).setChecked(callerIdState == 0);
								((CheckBox) findViewById(R.id.callerIdState1Check)).setChecked(callerIdState == 1);
								CheckBox check = findViewById(R.id.callerIdState2Check);
								check.setChecked(callerIdState == 2);
								check.getParent().requestLayout();
							}
						});
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		pollingThread.start();

		// onPause removed any pending ad, so a known consent status schedules it again 45 s after
		// each resume.
		if (mConsentStatus != ConsentStatus.UNKNOWN) {
			myHandler.postDelayed(scheduleAd, 45000);
		}
	}


	/**
	 * Code 1235934 is the phone permission pair: an empty result or any denied entry, such as
	 * {GRANTED, DENIED}, closes the screen, and otherwise startup continues. Code 1235935 is
	 * contacts: a refusal while state 1 is stored or its box is checked switches to state 2.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean permissionError = true;

		switch (requestCode) {
			case 1235934: {
				if ((grantResults != null) && (grantResults.length > 0)) {
					permissionError = false;
					for (int i = 0; i < grantResults.length; i++) {
						permissionError = permissionError || (grantResults[i] != PackageManager.PERMISSION_GRANTED);
					}
				}

				if (!permissionError) {
					continueStartup();
				} else {
					// Abort any further attempt.
					finish();
				}

				break;
			}

			case 1235935: {
				if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Nothing to do, the permission was granted.
				} else {
					// Reset setting if user has declined reading the contacts.
					int callerIdState = getCallerIdState(this);
					boolean contactAccessOption = ((CheckBox) findViewById(R.id.callerIdState1Check)).isChecked();
					if (contactAccessOption || callerIdState == 1) {
						preferences.edit().putInt("callerIdState", 2).apply();
						// Passing the state-2 checkbox makes onClick store 2 again, re-check the
						// boxes and refresh the widget and notification.
						onClick(findViewById(R.id.callerIdState2Check));
					}
				}
				break;
			}
		}
	}


	/**
	 * Stops the polling loop, drops any pending interstitial load, and refreshes the widget and
	 * notification with the current state.
	 */
	@Override
	public void onPause() {
		super.onPause();
		keepRunning = false;
		myHandler.removeCallbacks(scheduleAd);

		startService(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetUpdateService.class));
	}


	/**
	 * Shows the interstitial as soon as it has loaded. The other callbacks only log.
	 */
	public class AdRequestListener extends AdListener {

		@Override
		public void onAdLoaded() {
			Log.d("SettingsActivity", "onAdLoaded()");
			interstitial.show();
		}

		@Override
		public void onAdFailedToLoad(int reason) {
			// Codes not listed below are logged by number as "Error #n".
			String msg = "Error #" + reason;
			switch (reason) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					msg = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					msg = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					msg = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					msg = "No fill";
					break;
			}
			Log.d("SettingsActivity", String.format("onAdFailedToLoad(%s)", msg));
		}

		@Override
		public void onAdOpened() {
			Log.d("SettingsActivity", "onAdOpened()");
		}

		@Override
		public void onAdClosed() {
			Log.d("SettingsActivity", "onAdClosed()");
		}

		@Override
		public void onAdLeftApplication() {
			Log.d("SettingsActivity", "onAdLeftApplication()");
		}
	}


	/**
	 * Implements the special layout of the dropdown list.
	 */
	public class MySpinnerAdapter extends ArrayAdapter<String> {

		/**
		 * Kept so getCustomView can split the raw entry by position.
		 */
		private String[] strings = null;


		public MySpinnerAdapter(Context context, int textViewResId, String[] strings) {
			super(context, textViewResId, strings);
			this.strings = strings;
		}


		/**
		 * The closed spinner and its dropdown both use the same custom row, so a headline looks
		 * the same in either.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}


		/**
		 * Inflates a new row on each call instead of reusing itemView. Its tab-separated fields
		 * pick the layout, so "Country\t#31#\tnote" fills the country, code and comment views,
		 * while an entry without a tab becomes a headline.
		 */
		public View getCustomView(int position, View itemView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();

			String[] values = strings[position].split("\t");
			View row = inflater.inflate((values.length > 1) ? R.layout.spinner_dropdown_item : R.layout.spinner_dropdown_headline, parent, false);

			// Headline rows are disabled. The spinner listener also reverts any headline selection
			// to the stored code.
			row.setEnabled(values.length > 1);

			if (values.length > 1) {
				((TextView) row.findViewById(R.id.country)).setText(values[0]);
				if (values.length > 1) {
					((TextView) row.findViewById(R.id.code)).setText(values[1]);
				}
				if (values.length > 2) {
					((TextView) row.findViewById(R.id.comment)).setText(values[2]);
				}
			} else {
				((TextView) row.findViewById(R.id.headline)).setText(values[0]);
			}

			return row;
		}

	}

}
