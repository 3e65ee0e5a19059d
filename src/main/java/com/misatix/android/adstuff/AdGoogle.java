/*
 * Builds an AdMob banner, inserts it hidden into a LinearLayout found by id, and starts an ad
 * request with the caller's keywords and a consent-dependent non-personalized flag. The banner is
 * placed after an anchor child or, failing that, after an earlier banner that shares the same view
 * id. The private listener is bound to that banner and to the index it was placed after. When an
 * ad loads, the listener makes the banner visible, removes the child at that recorded index and
 * detaches itself, so the removal happens at most once per banner; failures and other ad events
 * are only logged.
 */
package com.misatix.android.adstuff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.misatix.android.callerid.R;

import java.util.Set;

public class AdGoogle {

    // Kindle devices in landscape get a leaderboard banner instead of a smart banner
    @SuppressLint("NewApi")
    public static void createAndAddAdmobViewToLayout(Activity activity, String ADMOB_AD_UNIT_ID, int layout_id, int theViewIdGoAfter, Set<String> keywords, ConsentStatus consentStatus) {
        Log.d("AdGoogle", "createAndAddAdmobViewToLayout()");

        int screenWidth, screenHeight;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // From API 13 the size comes from getSize into a Point; older devices fall back to the
        // deprecated width and height getters. Only the comparison of the two values matters
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        AdView adView = new AdView(activity);

        adView.setAdUnitId(ADMOB_AD_UNIT_ID);

        // A width greater than the height means landscape: on a Kindle, 1280x800 picks LEADERBOARD
        // while 800x1280 keeps SMART_BANNER.
        if (Build.PRODUCT.startsWith("Kindle") && screenWidth > screenHeight) {
            adView.setAdSize(AdSize.LEADERBOARD);
        } else {
            adView.setAdSize(AdSize.SMART_BANNER);
        }

        // Every banner gets this same id, which lets a later call find the earlier banner as its
        // fallback anchor.
        adView.setId(R.id.admobAdViewId);

        LinearLayout contentView = activity.findViewById(layout_id);
        if (contentView != null) {
            // A value of -1 stands for no anchor and leads to appending at the end.
            int indexOfChildView = -1;
            if (theViewIdGoAfter != 0) {
                // fall back to a previously added ad view if the given view does not exist
                View viewGoAfter = activity.findViewById(theViewIdGoAfter);
                // indexOfChild gives -1 when the view is null or is not a direct child of this
                // layout, and the banner is then appended; with an anchor at index 2, the banner
                // goes in at index 3.
                indexOfChildView = contentView.indexOfChild(viewGoAfter == null ? activity.findViewById(R.id.admobAdViewId) : viewGoAfter);
            }
            // The listener gets the anchor's index rather than the banner's, because it removes
            // that child once an ad arrives.
            adView.setAdListener(new AdRequestListener(activity, layout_id, indexOfChildView, adView));
            // The banner stays GONE until onAdLoaded, so a failed or thrown request leaves no
            // visible space.
            adView.setVisibility(View.GONE);
            if (indexOfChildView != -1) contentView.addView(adView, indexOfChildView+1);
            else contentView.addView(adView);

            // The added keyword stays in the caller's set after this call returns.
            keywords.add("note");
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("78E2ED8EB64BD361EAD5CD2C8E4C6F18")
                    .addTestDevice("41E2FE6EA08B903CE75CACAB597DCD10")
                    .addTestDevice("942E07402F6CB0C8FFCB39D8CC65A692")
                    .addTestDevice("2D21762BFC462D0E1E2D5EB88D389910")
                    .addTestDevice("A4BF44C50DB8997F9DDFB7CD405220EA")
                    .addTestDevice("5934AAB9309DB632DD8177FF8C89F1F9")
                    .addTestDevice("BC502E7460056B3057B94E42ED6A7576")
                    .addTestDevice("C0239C883E707348DCB47D7032D28086")
                    .addTestDevice("EADC6F79B856071D9B3499C9A0A2F462")
                    .addTestDevice("14E1A5215976B1066C3BCA7D96775A25")
                    .addTestDevice("A19EC093D15864F250180ECC2CCF5E84")
                    .addTestDevice("51C4A337970948D63A845321E4822188")
                    .addTestDevice("9E91C4D1BF34A1E2C6BE30AECEB12DFE")
                    .addTestDevice("86CE4ABEB799C0CCF6484ED0FE9B8C67")
                    .addTestDevice("1FC197A52074BC2E1CA4EEBBEC0E26F6")
                    .addTestDevice("D8DC7DA9648510440FBF432EA8139C60")
                    .addTestDevice("F46D7944167FDDE1BAD271FF7E2CED46")
                    .addTestDevice("6CECD4440FA55A1EED6985892568430D")
                    .addTestDevice("715D65C88C4BC27D6ADB8BAF178DF476")
                    .addTestDevice("2A591C5331A1D277EC073F35B42C0A57")
                    .addKeyword("note");
            // Every entry of the set, including the one added above, becomes a request keyword.
            for (String keyword : keywords) adRequestBuilder.addKeyword(keyword);

            // request non-personalized ads unless personalized consent was given
            if (consentStatus != ConsentStatus.PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            AdRequest adRequest = adRequestBuilder.build();

            // Exceptions from loadAd are swallowed; the banner then stays in the layout but
            // invisible.
            try { adView.loadAd(adRequest); } catch (Exception e) {}
        }
    }

    /**
     * The listener is tied to one banner and keeps the activity and layout id so it can look the
     * layout up again once the ad loads.
     */
    private static class AdRequestListener extends AdListener {

        final Activity activity;
        final int layoutId;
        /**
         * Index of the child the banner was inserted after, or -1 when the banner was appended.
         */
        final int viewIndex;
        final AdView adView;

        public AdRequestListener(Activity activity, int layoutId, int viewIndex, AdView adView) {
            this.activity = activity;
            this.layoutId = layoutId;
            this.viewIndex = viewIndex;
            this.adView = adView;
        }

        /**
         * Only logs, so the banner keeps its GONE visibility and the listener stays attached for
         * later attempts. Known codes get a short label, and any other value is logged as its
         * number, e.g. 7 becomes "error #7".
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            String errorCodeDescription;
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR: errorCodeDescription = "Internal error"; break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST: errorCodeDescription = "Invalid request"; break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR: errorCodeDescription = "Network Error"; break;
                case AdRequest.ERROR_CODE_NO_FILL: errorCodeDescription = "No fill"; break;
                default: errorCodeDescription = "error #"+errorCode; break;
            }
            Log.d("AdGoogle$AdListener", String.format("onAdFailedToLoad(%s)", errorCodeDescription));
        }

        @Override
        public void onAdLoaded() {
            Log.d("AdGoogle$AdListener", "onAdLoaded()");
            // The banner that loaded is shown, not the first view with the shared id, which may be
            // an earlier banner that is removed below.
            if (adView != null) {
                adView.setVisibility(View.VISIBLE); // set visibility to show ad

                // The layout is fetched again by id; if it is no longer found, the listener stays
                // attached.
                LinearLayout contentView = activity.findViewById(layoutId);
                if (contentView != null) {
                    try {
                        // Removes the child at the recorded index, which at insertion time was the
                        // anchor or the earlier banner; any exception from the removal is ignored.
                        contentView.removeViewAt(viewIndex);
                    }
                    catch (Exception e) {}
                    // Detaching after the first load means later refreshes of the same banner do
                    // not remove another child at that index.
                    adView.setAdListener(null);
                }
            }
        }

        /**
         * This callback and the two below only log the event.
         */
        @Override
        public void onAdOpened() {
            Log.d("AdGoogle$AdListener", "onAdOpened()");
        }

        @Override
        public void onAdClosed() {
            Log.d("AdGoogle$AdListener", "onAdClosed()");
        }

        @Override
        public void onAdLeftApplication() {
            Log.d("AdGoogle$AdListener", "onAdLeftApplication()");
        }
    }
}
