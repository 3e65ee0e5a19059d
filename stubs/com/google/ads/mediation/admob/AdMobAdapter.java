// Stand-in for Google's AdMob adapter: only its class is passed, as the key of the "npa" extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
