// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): not Google's library.
// There is no ad network here, so initializing has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
