/*
 * Stand-in for the mobile ads SDK's AdListener: the one callback that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
