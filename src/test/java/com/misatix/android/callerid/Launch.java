/*
 * Drives two launches of the app through its launcher intent and prints what a user would see. The
 * printout takes the place of assertions. Both launches share one Robolectric application, so the
 * second start runs on the consent, permissions and state the first one stored.
 */
package com.misatix.android.callerid;

import static com.misatix.android.callerid.SettingsActivityTest.answerPermissions;
import static com.misatix.android.callerid.SettingsActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a new user would: mvn -B test -Dtest=Launch. No test:
 * it answers the consent form and the permission requests, prints the settings screen, lets 45
 * seconds pass, opens the app a second time and draws that screen into target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private ActivityController<? extends Activity> open() throws ClassNotFoundException {
		// The launcher's intent, resolved through the manifest.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.misatix.android.callerid");
		// Class.forName on the resolved component builds whichever activity the manifest names for
		// the launcher. setup carries it through create, start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		idle();
		return controller;
	}

	private static void print(Activity screen) {
		for (int id : new int[] { R.id.callerIdState0Check, R.id.callerIdState1Check, R.id.callerIdState2Check, R.id.disableNotifications }) {
			CheckBox box = screen.findViewById(id);
			// Prints each box with its checked mark, in the order of the three states and then the
			// notification switch.
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		}
		// Spinner entries hold tab-separated parts, which are printed with spaces instead.
		System.out.println("Suppress code: " + ((Spinner) screen.findViewById(R.id.suppressCode)).getSelectedItem().toString().replace('\t', ' '));
		Spanned hint = (Spanned) ((TextView) screen.findViewById(R.id.explanationContact)).getText();
		// Indexing [0] assumes the hint carries at least one SafeURLSpan and throws otherwise.
		System.out.println("Hint: " + hint + "\n  link: " + hint.getSpans(0, hint.length(), SafeURLSpan.class)[0].getURL());
		View banner = screen.findViewById(R.id.admobAdViewId);
		// A missing banner counts as not visible.
		System.out.println("Ad banner visible: " + (banner != null && banner.getVisibility() == View.VISIBLE));
	}

	@Test
	public void run() throws Exception {
		ActivityController<? extends Activity> first = open();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Consent form shown: " + form.isShowing() + ", choosing non-personalized ads");
		// In the consent stub, the negative button is the non-personalized option.
		form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// There are two rounds: first the phone permissions, then the contacts permission that
		// state 1 needs.
		for (int request = 0; request < 2; request++) {
			System.out.println("Permissions asked: " + String.join(", ", shadowOf(first.get()).getLastRequestedPermission().requestedPermissions) + ", allowed");
			// A fresh int array holds only zeros, which equal PERMISSION_GRANTED, so every
			// permission asked for is allowed.
			answerPermissions(first.get(), new int[shadowOf(first.get()).getLastRequestedPermission().requestedPermissions.length]);
			idle();
		}
		System.out.println("\n== First start ==");
		print(first.get());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
		// If no interstitial appeared, the form would still be the latest dialog, so comparing
		// against it tells the two apart.
		System.out.println("45 seconds on, interstitial ad shown: " + (interstitial != form && interstitial.isShowing()));
		interstitial.dismiss();
		// Tearing the first screen down fully makes the second open a fresh activity.
		first.pause().stop().destroy();

		ActivityController<? extends Activity> second = open();
		System.out.println("\n== Second start ==");
		print(second.get());
		View root = second.get().getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must have been laid out
		// by setup.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn into target/settings.png");
		second.pause();
	}
}
