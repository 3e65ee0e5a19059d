/*
 * Tests how the app rewrites an outgoing number. Each test sends the ordered outgoing-call
 * broadcast as the system does and reads the result data left for the last receiver. Before each
 * case it stores a state and a prefix code. State 0 leaves numbers unchanged and state 2 prefixes
 * every number. State 1 prefixes a number unless it is found among the contacts.
 */
package com.misatix.android.callerid;

import static com.misatix.android.callerid.SettingsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class OutCallReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Places a call as Android does and returns the number a receiver after the app's would dial. */
	private String dial(String number) {
		final String[] dialled = new String[1];
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// The result data starts as the number itself. The app's receiver may replace it, and this
		// final receiver runs after it to capture what would be dialled.
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialled[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		idle();
		// Stays null if the final receiver never ran, and is also null when the data was null.
		return dialled[0];
	}

	private void store(int state, String suppressCode) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("callerIdState", state).putString("suppressCode", suppressCode).commit();
	}

	@Test
	public void alwaysHiddenPutsTheCodeInFrontOnce() {
		store(2, "141");
		assertEquals("1415551234", dial("5551234"));
		// A number that already starts with the code gets no second copy.
		assertEquals("1415551234", dial("1415551234"));
	}

	@Test
	public void shownLeavesTheNumberAndHiddenForUnknownAsksTheContacts() {
		store(0, "#31#");
		assertEquals("5550001", dial("5550001"));

		store(1, "#31#");
		// Without READ_CONTACTS, state 1 treats every number as unknown.
		assertEquals("#31#5550001", dial("5550001")); // no contacts permission

		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The cursor is registered for the lookup URI of 5550001 only, so 5559999 is not found as
		// a contact.
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "5550001"), new BaseCursor() {
			boolean read;

			@Override
			public boolean moveToNext() {
				// Yields exactly one row: the first call sets read and returns true, and every
				// later call returns false.
				return !read && (read = true);
			}

			@Override
			public int getColumnIndex(String column) {
				// Every column resolves to index 0, and any read gives a name, so the single row
				// looks like a contact.
				return 0;
			}

			@Override
			public String getString(int column) {
				return "A contact";
			}

			@Override
			public void close() {
			}
		});
		assertEquals("5550001", dial("5550001"));
		assertEquals("#31#5559999", dial("5559999"));
	}

	@Test
	public void emergencyNumbersCodesAndMissingNumbersAreLeftAlone() {
		store(2, "#31#");
		assertEquals("112", dial("112"));
		assertEquals("*21#", dial("*21#"));
		assertEquals("#31#5551234", dial("#31#5551234"));
		assertNull(dial(null));
	}
}
