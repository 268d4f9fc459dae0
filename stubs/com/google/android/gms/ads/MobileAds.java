/*
 * Stand-in for Google's Mobile Ads SDK (an ad service, not rebuilt here): it keeps the calls the
 * app makes so that its pages run. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
