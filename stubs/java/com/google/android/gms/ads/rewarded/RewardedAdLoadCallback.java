// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded): not Google's library.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}

    public void onRewardedAdFailedToLoad(int errorCode) {}
}
