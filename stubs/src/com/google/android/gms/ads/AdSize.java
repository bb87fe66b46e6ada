/*
 * Stand-in for the mobile ads SDK's AdSize: only the banner size that the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
