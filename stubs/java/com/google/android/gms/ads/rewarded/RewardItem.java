// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded): not Google's library.
// The reward granted when a rewarded ad has been watched; the app reads nothing from it.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
