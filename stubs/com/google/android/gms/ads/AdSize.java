// Stand-in for Google's ad SDK (not served here): a banner size, of which the stand-in AdView uses the height.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize LEADERBOARD = new AdSize(90);
    /**
     * Real smart banner height varies by screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    /** In dp. */
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
