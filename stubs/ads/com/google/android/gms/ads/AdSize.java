// Stand-in for the ad service's AdSize: a plain marker, no real ad sizes.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
