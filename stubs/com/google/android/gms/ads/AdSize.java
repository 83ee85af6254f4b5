/* Stand-in for the ads SDK, which is not rebuilt here: it lets the app's code run, with no network. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
