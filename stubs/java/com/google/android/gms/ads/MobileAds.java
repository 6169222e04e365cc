/*
 * Stand-in for the Google Mobile Ads SDK entry point (play-services-ads is not served here).
 * Initialising it does nothing: there is no ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String appId) {
    }
}
