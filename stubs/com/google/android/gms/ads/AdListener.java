/*
 * Stand-in for Google's Mobile Ads SDK (an ad service, not rebuilt here). Since no ad loads, no
 * ad is ever closed and this callback is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
