/*
 * Stand-in for Google's Mobile Ads SDK (an ad service, not rebuilt here): a request that no
 * server ever answers.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
